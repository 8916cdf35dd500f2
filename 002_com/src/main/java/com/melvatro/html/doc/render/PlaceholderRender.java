/*
 * Block box that takes no height and paints nothing: render zeroes rowIndex and pushes a cursor
 * box at position 0 onto the canvas, and renderBlock returns at once.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;

public final class PlaceholderRender extends BlockBox {

    public PlaceholderRender(){}

    public PlaceholderRender(final com.melvatro.html.doc.elements.Element el){
        super(el);
    }

    @Override
    public LineBreakResult render(final Box.LayoutPhase state) throws IOException {
        final LayoutState g = getCanvas();
        this.rowIndex = 0;
        // The cursor at 0 marks this position for later layout without adding size.
        g.pushBox(createCursorAt(true, 0));
        
        return LineBreakResult.OK;
    }

    @Override
    public LineBreakResult renderBlock() {
        return LineBreakResult.OK;
    }
}
