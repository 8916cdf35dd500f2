package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.Document2;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.util.ArrayList;
import java.util.Vector;

public final class ColumnGroup extends TableChild {

    /**
     * Set initially and on every insert or remove so that the next read rebuilds the rows
     * cache from the children.
     */
    private boolean dirty = true;

    /**
     * Maintains the list of the embedded PageBreakContainer, thus it must be
     * kept consistent.
     */
    private ArrayList<PageBreakContainer> rows;

    public ColumnGroup(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                       CssKeyword display, Document2 context, boolean implicit) {
        super(parent, documentStyle, tag, display, context, implicit);
    }

    /**
     * Inserts a new child element of type PageBreakContainer in front of the
     * existing PageBreakContainer at the given position.
     *
     * @param position position for the new row.
     * @return the new PageBreakContainer object, or null if there is no such position
     */
    PageBreakContainer insertRow(final int position) {
        // Positions count only PageBreakContainer children; a position equal to or beyond their
        // count inserts nothing and returns null.
        PageBreakContainer row = null;

        final Vector childList = getChildren();
        final int count = childList.size();
        for (int j = 0, i = 0; i < count; i++) {
            Object child = childList.get(i);

            if (child instanceof PageBreakContainer) {
                if (j++ == position) {
                    row = new PageBreakContainer(
                            this, style, ElementKind.ROW, CssKeyword.tableRow, getContext(), false);
                    childList.add(i, row);
                    dirty = true;
                    // Stop after the single insert, because the loop bound was taken before the
                    // list grew.
                    break;
                }
            }
        }

        refreshRows();

        return row;
    }

    void removeRow(final int position) {
        // Removes the position-th PageBreakContainer and ignores other children; an unmatched
        // position leaves the list unchanged.
        final Vector childList = getChildren();

        final int count = childList.size();
        for (int j = 0, i = 0; i < count; i++) {
            Object child = childList.get(i);

            if (child instanceof PageBreakContainer) {
                if (j++ == position) {
                    childList.remove(i);
                    dirty = true;
                    break;
                }
            }
        }

        refreshRows();
    }

    int getRowCount() {
        refreshRows();
        return rows.size();
    }

    protected ArrayList<PageBreakContainer> getRows() {
        refreshRows();
        return rows;
    }

    /**
     * Rebuilds only when dirty, and always into the same list object, which is cleared and
     * refilled in place.
     */
    private void refreshRows() {
        if (!dirty)
            return;

        if (rows == null)
            rows = new ArrayList<PageBreakContainer>();
        else
            rows.clear();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Object obj = getChild(i);
            if (obj instanceof PageBreakContainer)
                rows.add((PageBreakContainer) obj);
        }

        dirty = false;
    }

}
