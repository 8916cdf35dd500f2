/*
 * Declares the sizing and placement queries a box answers inside a row: baseline offset, heights,
 * outer width, a horizontal offset set and read in pairs, a containing RowBox, a fill character,
 * direction and a tree dump.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.elements.DocElement;

/**
 * Contract for layout nodes: measuring, sizing and content queries used while breaking content
 * into lines and pages.
 */
public interface LayoutItem
{
	int getBaselineOffset(LayoutState state);

	float getHeightValue();

	float getOuterWidth();

	int getResolvedHeight();

	int getOuterHeight();

	void setOffsetX(float x);

	float getOffset();

	void setContainer(RowBox row);

	StringBuilder toTreeString(int detail, int indent);

	boolean isElementRtl();

	char getFillChar();

	DocElement getElement();
}
