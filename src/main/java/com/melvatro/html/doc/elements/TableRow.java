/*
 * Models one table row, a child of a table or a row group, and caches its TableCell children and
 * its page-break values. The static helpers find the owning table and the list of sibling rows,
 * reaching through at most one RowGroup. indexInParent searches the table's rows while
 * indexInSiblings searches the parent's own list, so a row inside a group can get different
 * answers from the two. Cell inserts and removes edit the child vector directly, set dirty, and
 * rebuild the cell cache before returning.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;

import java.util.ArrayList;
import java.util.Vector;

/**
 * {@link TableChild} placed in a table or column group.<br>
 * Keeps a cached list of its {@link TableCell} children and provides the
 * "page-break-before" and "page-break-after" values.
 */
public final class TableRow extends TableChild {
    /**
     * Cached TableCell children, rebuilt by refreshCells only while dirty is set; insertCell and
     * removeCell set it.
     */
    private ArrayList<TableCell> cells;
    /**
     * Starts true, so the first read builds the cache even if no cell was ever inserted or
     * removed; refreshCells clears it after each rebuild.
     */
    private boolean dirty = true;

    /**
     * page-break-before and page-break-after values, looked up once and then kept, so later style
     * changes are not seen.
     */
    private CssValue pageBreakBefore;
    private CssValue pageBreakAfter;

    /**
     * 
     * @param parent
     * @param style
     * @param tag
     * @param cssDisplay
     * @param context
     * @param inline
     */
    public TableRow(ContainerElement parent, CssStyle style,
            HtmlElement tag, CssKeyword cssDisplay,
            DocumentContext context, boolean inline) {
        super(parent, style, tag, cssDisplay,  context, inline);
    }
    
    /**
     * Finds parent TableElement, directly or through a RowGroup.
     * @param row
     * @return TABLE or null, if there is no one
     */
    public static TableElement findParentTable(final TableRow row) {
        ContainerElement parent = row.getParent();
        if (parent instanceof TableElement) {
            return (TableElement) parent;
        }
        // Only one RowGroup level is walked through; deeper nesting gives null.
        if (parent instanceof RowGroup) {
            // With table, then group, then row, this reaches the table. With table, group, group,
            // row, the parent found here is another group, and the method returns null.
            parent = ((RowGroup) parent).getParent();
            if (parent instanceof TableElement) {
                return (TableElement) parent;
            }
        }
        return null;
    }
    
    /**
     * Returns the list this element belongs to in its parent column group or table
     * @param row
     * @return the list, or null if the parent is neither
     */
    public static ArrayList<TableRow> siblings(final TableRow row ) {
    	// A row under a RowGroup is listed among the group's rows, one directly under a table among the table's rows.
    	ContainerElement parent = row.getParent();
        // Returns the group's cached list, built from its TableRow children, so children that are
        // not rows are never counted as siblings.
        if (parent instanceof RowGroup) {
            return ((RowGroup) parent).getRows();
        }
    	if (parent instanceof TableElement) {
            return ((TableElement) parent).getRows();
    	}
		return null;
    }


    /**
     * Position of this in the rows of the parent table
     * @return index, or -1
     */
    public int indexInParent() {
        TableElement table = findParentTable(this); 
        if (table == null) return -1;
        // Searches the list the table's getRows returns. For a row under a RowGroup this is not
        // the list siblings() uses, since that one comes from the group.
        ArrayList rows = table.getRows();
        int len = rows.size();
        for (int i = 0; i < len; i++) {
            // Identity match: an equal but distinct element is not found.
            if (rows.get(i) == this) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Position of this in the sibling list of the parent
     * @return index, or -1
     */
    public int indexInSiblings() {
    	// Compares by identity: with siblings [r0, r1, r2], calling this on r2 gives 2, and a row
    	// missing from the list gives -1.
    	ArrayList siblings = siblings(this);
    	if (siblings == null) return -1;
    	int len = siblings.size();
    	for (int i = 0; i < len; i++) {
    		if (siblings.get(i) == this) {
    			return i;
    		}
    	}
    	return -1;
    }

    /**
     * Inserts a new cell before the child container with the given position
     * among the child containers.
     * @return the new cell, or null if there is no such child
     */
    TableCell insertCell(int position) {
    	// Position counts only TableRow children, zero based; other children are
    	// skipped.
    	TableCell tc = null;
        Vector children = getChildren();
        // len is read before the add, and the break after the single insert keeps the loop from
        // running on with the list already grown.
        int len = children.size();
        int pos = 0;
        for (int i = 0; i < len; i++) {
            if (children.get(i) instanceof TableRow && pos++ == position) {
                // The new cell gets this row's style and context, and true as its final flag,
                // where RowGroup.insertRow passes false for a new row.
                tc = new TableCell(this, style, ElementKind.TABLE_CELL, CssKeyword.tableCell,
                        getContext(), true);
                // The new cell goes before the matching child, shifting it and the rest one place
                // later.
                children.add(i, tc);
                dirty = true;
                break;
            }
        }
        // Runs even when nothing was inserted; it returns at once unless dirty is set.
        refreshCells();
        return tc;
    }
    
    /**
     * Removes the cell with the given position among the cell children.
     * @param position
     */
    void removeCell(int position) {
    	// Position counts only TableCell children, zero based; a position past the last cell
    	// removes nothing.
    	int pos = 0;
        Vector children = getChildren();
        // size() is read on every pass, but the break right after the remove stops the loop before
        // it could visit shifted indexes.
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.get(i);
            if (child instanceof TableCell) {
                if (pos++ == position) {
                    children.remove(i);
                    dirty = true;
                    break;
                }
            }
        }
        refreshCells();
    }

    /**
     * @return number of cell children
     */
    int getCellCount() {
        // Rebuilds first if dirty, so a count taken right after removeCell already reflects the
        // change: three cells and removeCell(0) give 2.
        refreshCells();
        return cells.size();
    }
    
    /**
     * Returns the cached list itself, which is cleared and refilled in place on the next rebuild,
     * so a reference held from here changes after later edits.
     */
    protected ArrayList<TableCell> getCells() {
    	refreshCells();
    	return cells;
    }
    
    private void refreshCells() {
        if (!dirty) return;
        // Reusing one list object means references already handed out by getCells show the current
        // cells after a rebuild.
        if (cells ==null) {
            cells = new ArrayList<TableCell>();
        } else {
            cells.clear();
        }
        // Keeps TableCell children in child order.
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            Element child = getChild(i);
            if (child instanceof TableCell ) {
                cells.add((TableCell) child);
            }
        }
        dirty = false;
    }

    @Override
    public CssValue getPageBreakBefore() {
        // Unset values fall back to the page-break default.
        if (pageBreakBefore == null) {
            // The null check doubles as the not-yet-read marker. This works because a looked-up
            // null is replaced by auto before it is stored, so the field never holds null after
            // the first call.
            pageBreakBefore = getStyle().getCssValue("page-break-before");
            if (pageBreakBefore == null) {
                pageBreakBefore = CssKeyword.auto;
            }
        }
        return pageBreakBefore;
    }
    
    @Override
    public CssValue getPageBreakAfter() {
        // Defaulted the same way as page-break-before.
        if (pageBreakAfter == null) {
            pageBreakAfter = getStyle().getCssValue("page-break-after");
            if (pageBreakAfter == null) {
                pageBreakAfter = CssKeyword.auto;
            }
        }
        return pageBreakAfter;
    }
	
	/**
	 * Rows always report left-to-right text, whatever their style or content and whatever the base
	 * class would return.
	 */
	@Override
	public boolean isRtlText() {
		return false;
	}

}
