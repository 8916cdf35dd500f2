package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.util.ArrayList;
import java.util.Vector;

public final class RowGroup extends TableChild {

    /**
     * Set initially and on every insert or remove so that the next read rebuilds the rows
     * cache from the children.
     */
    private boolean dirty = true;

    /**
     * Maintains the list of the embedded TableRow, thus it must be
     * kept consistent.
     */
    private ArrayList<TableRow> rows;

    public RowGroup(ContainerElement parent, CssStyle documentStyle, HtmlElement tag,
                       CssKeyword display, DocumentContext context, boolean implicit) {
        super(parent, documentStyle, tag, display, context, implicit);
    }

    /**
     * Inserts a new child element of type TableRow in front of the
     * existing TableRow at the given position.
     *
     * @param position position for the new row.
     * @return the new TableRow object, or null if there is no such position
     */
    TableRow insertRow(final int position) {
        // Positions count only TableRow children; a position equal to or beyond their
        // count inserts nothing and returns null.
        TableRow row = null;

        final Vector childList = getChildren();
        final int count = childList == null ? 0 : childList.size();
        for (int j = 0, i = 0; i < count; i++) {
            Object child = childList.get(i);

            if (child instanceof TableRow) {
                if (j++ == position) {
                    row = new TableRow(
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
        // Removes the position-th TableRow and ignores other children; an unmatched
        // position leaves the list unchanged.
        final Vector childList = getChildren();

        final int count = childList == null ? 0 : childList.size();
        for (int j = 0, i = 0; i < count; i++) {
            Object child = childList.get(i);

            if (child instanceof TableRow) {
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

    protected ArrayList<TableRow> getRows() {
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
            rows = new ArrayList<TableRow>();
        else
            rows.clear();

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            Object child = getChild(i);
            if (child instanceof TableRow)
                rows.add((TableRow) child);
        }

        dirty = false;
    }

}
