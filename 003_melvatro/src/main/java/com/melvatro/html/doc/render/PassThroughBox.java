/*
 * Box that passes measurement, layout and painting straight to BoxRender, and differs only in
 * refusing to create a box in some cases.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutContext;
import com.melvatro.html.doc.render.to.PaintContext;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public final class PassThroughBox extends BoxRender {

    public PassThroughBox(Element e) {
        super(e);
    }

    @Override
    public ElementRender createBox(ElementRender parent) {
        // No box is created without a parent, without a parent element, or when the parent
        // element's display is none. createBox returns null in those cases and otherwise
        // delegates.
        if (parent == null || parent.element == null || parent.element.getDisplay() == CssKeyword.NONE) {
            return null;
        }
        return super.createBox(parent);
    }

    @Override
    public int getMinWidth(float ww) throws ForcedTerminationException {
        return super.getMinWidth(ww);
    }

    @Override
    public RenderResult renderTo(ElementRender.AlignMode alignMode, LayoutContext ctx) throws IOException {
        return super.renderTo(alignMode, ctx);
    }

    @Override
    public RenderResult paint(PaintContext ctx) throws IOException {
        return super.paint(ctx);
    }
}
