/*
 * Table-part node that tracks its TableCell children as page-break slots. insertPageBreakAt and
 * removePageBreakAt edit the child vector directly and mark the cached childBoxes list dirty;
 * refreshChildBoxes rebuilds that list only when dirty, and each accessor calls it first, so
 * readers see the current cells. The static helpers find the TextBlockElement holding a block,
 * looking through at most one GroupElement, and the sibling list it belongs to. Page-break-before
 * and page-break-after are read from the computed style once and cached, defaulting to auto.
 */
package com.melvatro.html.doc.elements;

import static com.melvatro.html.parser.Tags.TD;

import com.melvatro.css.CssName;
import com.melvatro.css.Term;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

import java.util.ArrayList;
import java.util.Vector;

public final class PagedBlockElement extends TablePart {

	private ArrayList<TableCell> childBoxes;
	/**
	 * Starts true so the first access builds the list.
	 */
	private boolean childBoxesDirty = true;

	private Term pageBreakBefore;
	private Term pageBreakAfter;

	public PagedBlockElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, CssName debugStyle, DocumentState context,
			boolean isNewNode) {
		super(parent, style, tag, debugStyle, context, isNewNode);
	}

	/**
	 * Null when neither the parent nor, through a GroupElement, the grandparent is a
	 * TextBlockElement.
	 */
	public static TextBlockElement getParentContainer(PagedBlockElement child) {
		ContainerNode parent = child.getParent();
		if (parent instanceof TextBlockElement) {
			return (TextBlockElement) parent;
		}

		if (parent instanceof GroupElement) {
			parent = parent.getParent();
			if (parent instanceof TextBlockElement) {
				return (TextBlockElement) parent;
			}
		}
		return null;
	}

	public static ArrayList<PagedBlockElement> getSiblingList(PagedBlockElement child) {
		ContainerNode parent = child.getParent();
		if (parent instanceof GroupElement) {
			return ((GroupElement) parent).getChildNodes();
		}

		if (parent instanceof TextBlockElement) {
			return ((TextBlockElement) parent).getChildBoxList();
		}

		return null;
	}

	/**
	 * Matches by identity and gives -1 when there is no container or no match; unlike
	 * getIndexInSiblings, it searches the TextBlockElement's list even when the direct parent is a
	 * GroupElement.
	 */
	public int getIndexInParent() {
		TextBlockElement container = getParentContainer(this);
		if (container == null) {
			return -1;
		}

		ArrayList<PagedBlockElement> children = container.getChildBoxList();
		int size = children.size();
		for (int i = 0; i < size; i++) {
			if (children.get(i) == this) {
				return i;
			}
		}
		return -1;
	}

	public int getIndexInSiblings() {
		ArrayList<PagedBlockElement> children = getSiblingList(this);
		if (children == null) {
			return -1;
		}

		int size = children.size();
		for (int i = 0; i < size; i++) {
			if (children.get(i) == this) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * index counts PagedBlockElement children only: the new cell goes just before the index-th one
	 * (0-based), so index 1 with children [cell, block, block] inserts at position 2. With fewer
	 * blocks nothing changes and null is returned.
	 */
	TableCell insertPageBreakAt(int index) {
		TableCell cell = null;
		Vector<DocElement> children = getChildren();
		int size = children.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			DocElement child = children.get(i);
			if (child instanceof PagedBlockElement) {
				count++;
				if (count - 1 == index) {
					// The new cell shares this element's style object and context.
					cell = new TableCell(this, this.style, TD, CssName.tableCell, this.getContext(), true);
					children.add(i, cell);
					childBoxesDirty = true;
					break;
				}
			}
		}

		refreshChildBoxes();
		return cell;
	}

	/**
	 * Here index counts TableCell children, so the index-th cell (0-based) is removed; with fewer
	 * cells nothing happens.
	 */
	void removePageBreakAt(int index) {
		Vector<DocElement> children = getChildren();
		int size = children.size();
		int count = 0;
		for (int i = 0; i < size; i++) {
			DocElement child = children.get(i);

			if (child instanceof TableCell) {
				if (count++ == index) {
					children.remove(i);
					childBoxesDirty = true;
					break;
				}
			}
		}
		refreshChildBoxes();
	}

	int getChildBoxCount() {
		refreshChildBoxes();
		return this.childBoxes.size();
	}

	protected ArrayList<TableCell> getChildBoxes() {
		refreshChildBoxes();
		return this.childBoxes;
	}

	private void refreshChildBoxes() {
		if (!childBoxesDirty) {
			return;
		}

		if (childBoxes == null) {
			childBoxes = new ArrayList<TableCell>();
		} else {
			this.childBoxes.clear();
		}

		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			DocElement child = getChild(i);
			if (child instanceof TableCell) {
				childBoxes.add((TableCell) child);
			}
		}
		childBoxesDirty = false;
	}

	@Override
	public Term getPageBreakBefore() {
		// Cached after the first read, so later changes to the computed style are not seen.
		if (pageBreakBefore == null) {
			pageBreakBefore = getComputedStyle().getCssName("page-break-before");
			if (pageBreakBefore == null) {
				pageBreakBefore = CssName.auto;
			}
		}
		return pageBreakBefore;
	}

	@Override
	public Term getPageBreakAfter() {
		if (pageBreakAfter == null) {
			pageBreakAfter = getComputedStyle().getCssName("page-break-after");
			if (pageBreakAfter == null) {
				pageBreakAfter = CssName.auto;
			}
		}
		return pageBreakAfter;
	}

	@Override
	public boolean isRightToLeft() {
		return false;
	}
}
