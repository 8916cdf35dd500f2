/*
 * A final renderer that screens boxes before BlockRenderer2 builds them: null boxes, boxes without
 * a source element and boxes whose display is none are rejected with null. Rendering to a canvas,
 * rendering to an output and pagination pass straight to the superclass unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public final class BoxRenderer extends BlockRenderer2 {
    public BoxRenderer(Element aSource) {
        super(aSource);
    }

    @Override
    public ElementRender createBox(ElementRender aBox) {
        // The source check comes first, so a sourceless box returns null before getDisplay is
        // called.
        if (aBox == null || aBox.source == null || aBox.source.getDisplay() == CssKeyword.NONE) return null;
        return super.createBox(aBox);
    }

    @Override
    public RenderResult renderTo(ElementRender.AlignMode aMode, RenderCanvas aTarget) throws IOException {
        return super.renderTo(aMode, aTarget);
    }

    @Override
    public RenderResult render(RenderOutput aTarget) throws IOException {
        return super.render(aTarget);
    }

    @Override
    public int paginate(float apageh) throws ForcedTerminationException {
        return super.paginate(apageh);
    }
}
