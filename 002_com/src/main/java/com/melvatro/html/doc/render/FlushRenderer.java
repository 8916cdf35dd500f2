/*
 * Flushes the render context, cast to BaseRenderer2, before normal element rendering, and returns
 * null instead of an inline layout result.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

/**
 * Renderer that flushes the render context before rendering.
 */
public final class FlushRenderer extends ElementRenderer {

    public FlushRenderer(Element node) {
        super(node);
    }

    @Override
    public RenderResult layoutInline(WidthPass pass) {
        return null;
    }

    @Override
    public RenderResult render() throws IOException {
        ((BaseRenderer2) this.getRenderContext()).flush();
        // The flush comes first, so pending context output precedes this element's output.
        return super.render();
    }

}
