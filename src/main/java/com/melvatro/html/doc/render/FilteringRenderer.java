/*
 * Narrows which children a table-row box accepts by screening each one before handing it to
 * TableRowBox, whose child handling takes over from there; layout, width and paint only forward to
 * the superclass unchanged.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;

import java.io.IOException;

/**
 * Block box that rejects null children, children without an element, and children with
 * display:none; all other behaviour is inherited.
 */
public final class FilteringRenderer extends TableRowBox {
    public FilteringRenderer(com.melvatro.html.doc.elements.Element elem) {
        super((com.melvatro.html.doc.elements.DocElement) elem);
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // The null checks come first, so getDisplay is never called on a missing element, and a
        // null return tells the caller nothing was attached.
        if (child == null || child.element == null || child.element.getDisplay() == com.melvatro.css.CssKeyword.none) return null;

        return super.appendChild(child);
    }

    @Override
    public com.melvatro.html.doc.render.to.LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
        return super.layout(phase);
    }

    @Override
    public int calculateWidth(float availWidth) throws ForcedTerminationException {
        return super.calculateWidth(availWidth);
    }

    @Override
    public com.melvatro.html.doc.render.to.LineBreakResult paint() throws IOException {
        return super.paint();
    }

}
