/*
 * Renders an element as a block by opening a block on the output and then handing the element's
 * rendering to the inherited element renderer.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import java.io.IOException;

public final class BlockRender extends ElementRender {


    public BlockRender(Element owner) {
        super(owner);
    }

    @Override
    public RenderResult layout(AlignMode mode, RenderCanvas out) {
        return null;
    }

    @Override
    public RenderResult render(RenderOutput out) throws IOException {
        // The block is opened first, so everything the inherited render writes falls inside it.
        out.startBlock();
        return super.render(out);
    }

}
