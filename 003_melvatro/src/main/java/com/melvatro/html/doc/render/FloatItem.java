/*
 * A fixed-size item with no element of its own. The constructor takes its width and height
 * directly and stores the given parent box in style, and layout and paint do nothing. Every
 * padding, margin, inset and width computation returns 0, so the item's size is only what it was
 * built with. Callers move it horizontally with setX and read the position back with getX.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;

public class FloatItem  extends BaseRenderer implements FlexItem {

	public float x;
	public int spacing;
	
	@Override
	public int getLayoutKind() {
		return 0;
	}
	@Override
	public ElementRender attachChild(final ElementRender box) {
		return null;
	}
	@Override
	protected int getPaddingLeft(final float width) {
		return 0;
	}
	@Override
	protected int getPaddingRight(final float width) {
		return 0;
	}
	@Override
	protected int getLeftInset(final float width) {
		return 0;
	}
	@Override
	protected int getPaddingBottom(final float width) {
		return 0;
	}
	@Override
	protected int computeMinWidth(final float availWidth) {
		return 0;
	}
	@Override
	protected int computeMaxWidth(final float availableWidth) {
		return 0;
	}
	@Override
	protected int getRightInset(final float width) {
		return 0;
	}
	@Override
	protected int computeMaxWidthChain(final float availableWidth) {
		return 0;
	}
	@Override
	protected int getMarginLeft(final float width) {
		return 0;
	}
	@Override
	protected int getMarginRight(final float width) {
		return 0;
	}
	@Override
	protected int getMarginTop(final float width) {
		return 0;
	}
	@Override
	protected int getMarginBottom(final float width) {
		return 0;
	}
	/**
	 * Passes null as the element; the height is kept in top, which getBaseline returns as the
	 * baseline.
	 */
	public FloatItem(final LayoutBox parent, final float width, final int height) {
		super (null);
		style = parent;
		contentWidth = width;
		top = height;
	}
	@Override
	public RenderResult layout(final ElementRender.AlignMode alignMode, final RenderCanvas canvas) {
		return RenderResult.COMPLETE;
	}
	@Override
	public int getBaseline(final RenderCanvas canvas) {
		return top;
	}
	@Override
	public float getExtent() {
		return contentWidth;
	}
	@Override
	public float getWidth() {
		return contentWidth;
	}
	@Override
	public RenderResult paint(final RenderOutput output) {
		return RenderResult.COMPLETE;
	}
	@Override
	public float getX() {
		return x;
	}
	@Override
	public void setX(final float x0) {
		x = x0;
	}
	@Override
	public void setParent(final LayoutBox p) {
		style = p;
	}
	@Override
	public String toString() {
		return "[ ]";
	}
	@Override
	public StringBuilder describe(final int mask, final int level) {
		// Masks below 5 print nothing. Otherwise it prints one line: x 12 and width 40 give "[ ]"
		// x=12.0, w=40.0.
		if (mask < 5)
			return new StringBuilder();
		StringBuilder sb = indent(level);
		String msg = toString();
		msg = new StringBuilder(sb)
				.append("\"")
				.append(msg)
				.append( "\" x=")
				.append(x)
				.append(", w=")
				.append(contentWidth)
				.append("\n")
				.toString();
		return new StringBuilder(msg);
	}

}
