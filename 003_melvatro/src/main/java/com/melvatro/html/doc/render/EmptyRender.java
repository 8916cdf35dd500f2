/*
 * Renderer that takes no space: layout zeroes top and pushes a break marker onto the canvas, and
 * painting does nothing.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;

public final class EmptyRender extends RowBox {
    public EmptyRender() {
    }

    public EmptyRender(Element element) {
        super(element);
    }

    @Override
    public RenderResult renderTo(ElementRender.AlignMode mode, RenderCanvas canvas) {
        top = 0;
        // The marker comes from newBreakAt(true, 0), the same call InlineBlockBox uses.
        canvas.push(newBreakAt(true, 0));
        return RenderResult.OK;
    }

    @Override
    public RenderResult renderStart(RenderOutput renderOutput) {
        return RenderResult.OK;
    }
}
