/*
 * Row-level render node that collects CellBox children in insertion order and marks its parent
 * TableBox for a column recount and relayout whenever one is added. span defaults to 1 and is read
 * from the element's "span" style.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;

import java.util.ArrayList;

public class TableRowRender extends BaseRenderer {

	ArrayList<CellBox> rows;
	public int span = 1;

	public TableRowRender() {
		this(null);
	}

	public TableRowRender(Element owner) {
		super(owner);
		if (owner != null) {
			span = owner.getStyle().getIntValue("span", 1);
		}
	}

	@Override
	public RenderNode createBox(RenderNode box) {
		// Null boxes, boxes whose element has display none, and boxes that are not CellBox are
		// refused with null; only accepted boxes are reparented to this row.
		if (box == null || (box.element != null && box.element.getDisplay() == CssKeyword.NONE)) {
			return null;
		} else if (box instanceof CellBox){
			if (rows == null) {
				rows = new ArrayList<CellBox>();
			}
			rows.add((CellBox)box);
			getTableBox().columnsChanged = true; 
			getTableBox().setLayoutValid(false);
			box.setParent(this);
			return box;
		} else {
			return null;
		}
	}

	public TableBox getTableBox() {
		return (TableBox) getParent();
	}

	public int getRowCount() {
		return rows == null? 0: rows.size();
	}

	/**
	 * The layout kind is the number of collected cells, 0 before any is added.
	 */
	@Override
	public int getLayoutKind() {
		return getRowCount();
	}

	public CellBox getFirstCell() {
		if (rows == null || rows.size() == 0) {
			return null;
		} else {
			return rows.get(0);
		}
	}

	@Override
	public StringBuilder toDebugString(int whitespace, int level) {
		StringBuilder result = toDebugString(level);
		result = new StringBuilder(result).append("<")
					.append(element == null ? "anonymous" : (Object) element.getTagName()).append(">\n");

		if (rows != null) {
			for(CellBox row: rows) {
				result.append(row.toDebugString(whitespace, level + 1));
			}
		}

		return result;
	}

}
