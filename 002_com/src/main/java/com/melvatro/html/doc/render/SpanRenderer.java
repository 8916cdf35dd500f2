/*
 * Groups table cells under a span element whose "span" attribute sets spanCount, defaulting to 1.
 * getChildBox accepts only CellRender boxes that are not display none, or that have no element.
 * For each one it records the cell, marks the owning table for a page break, rebuilds its row list
 * and reparents the cell to this span. Other boxes are rejected with null. getOwnerBox casts the
 * parent, so the parent must be a TableBox.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;

import java.io.IOException;
import java.util.ArrayList;

public class SpanRenderer extends LayoutBox {
    /**
     * Created lazily on the first accepted cell; null means no cells yet.
     */
    ArrayList<CellRender> cells;
    public int spanCount = 1;

    public SpanRenderer() throws IOException {
        this(null);
    }

    public SpanRenderer(final Element pel) throws IOException {
        super(pel);
        if (pel != null) {
            this.spanCount = pel.getDocument().getInt("span", 1);
        }
    }

    @Override
    public int getInlineOffset() {
        // The inline offset equals the number of cells held.
        return countChildren();
    }

    @Override
    public Box getChildBox(final Box pbox) throws IOException {
        if (pbox != null) {
            if (pbox.element == null || pbox.element.getCss() != CssDisplay.DISPLAY_NONE) {
                if (pbox instanceof CellRender) {
                    if (cells == null) {
                        cells = new ArrayList<CellRender>();
                    }
                    cells.add((CellRender) pbox);

                    // Each accepted cell triggers a fresh row-list build on the owning table.
                    getOwnerBox().pageBreak = true;
                    getOwnerBox().buildRowList(false);

                    pbox.setParent(this);
                    return pbox;
                } else {
                    return null;
                }
            }

        }
        return null;
    }

    public TableBox getOwnerBox() {
        // A parent of any other type throws ClassCastException here.
        return (TableBox) getParent();
    }

    public int countChildren() {
        return cells == null ? 0 : cells.size();
    }

    public CellRender getFirstChild() {
        if (cells == null || cells.size() == 0) {
            return null;
        }
        return cells.get(0);
    }

    @Override
    public StringBuilder describe(final int limit, final int level) throws IOException {
        StringBuilder sb = indent(level);
        StringBuilder rv = new StringBuilder(sb);
        // A span without an element is printed as anonymous, followed by each cell one level
        // deeper.
        rv.append("<").append(
                (element == null
                ? "anonymous"
                : (Object) element.getTag())
                ).append(">\n");
        if (cells != null) {
            for (CellRender r : cells) {
                rv.append(r.describe(limit, level + 1));
            }
        }
        return rv;
    }
}
