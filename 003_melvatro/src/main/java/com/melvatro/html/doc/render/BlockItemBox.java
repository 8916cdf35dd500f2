/*
 * Lays out a block box that may hold one special child, the block-item element, apart from its
 * normal children, and draws the top border with a gap for it. attachChild keeps that element in
 * child and hands every other visible element to the parent class. layout lays the child out on a
 * narrowed canvas, reserves left and right space from its height, then runs the parent layout.
 * Layout must run before paint, since it sets offset, contentWidth and the reserved space that
 * paint and the insets read.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;

public final class BlockItemBox extends BoxRender {
	/**
	 * Keeps the largest left space requested so far; repeated calls never shrink it.
	 */
	public void reserveLeftSpace(final int l, final float width) {
		leftSpace = Math.max(leftSpace, l);
	}
	@Override
	public int getLeftInset(final float ref) {
		// Adds the reserved left space to the inherited inset, so the inset grows once layout has
		// reserved space for the child.
		return (int) (super.getLeftInset(ref) + leftSpace);
	}
	public void reserveRightSpace(final int r, final float width) {
		rightSpace = Math.max(rightSpace, r);
	}
	@Override
	public int getRightInset(final float ref) {
		return (int) (super.getRightInset(ref) + rightSpace);
	}
	private BaseRenderer child;
	/**
	 * Space given on each side of the child; layout, getMinWidth and paintBorder all add it twice.
	 */
	public static final int BORDER_WIDTH = 5;
	public int leftSpace;
	public int rightSpace;
	public BlockItemBox(final Element element) {
		super(element);
	}
	@Override
	public ElementRender attachChild(final ElementRender box) {
		// Boxes with no element or with display none are dropped with null. A tag name that is the
		// same object as the block-item tag becomes the single child, replacing any earlier one.
		if ((box == null) || (box.element == null) || 
				(box.element.getDisplay() == CssKeyword.NONE))
			return null;
		if ( box.element.getTagName() == ParserHandler.BLOCK_ITEM_TAG ) {
			box.setParent(this);
			child = (BaseRenderer) box;
			return box;
			
		} else {
			return super.attachChild(box);
		}
		
	}
	@Override
	public RenderResult layout(final ElementRender.AlignMode alignMode, final RenderCanvas canvas) throws IOException {
		float extent = 0f;
		float width = canvas.getAvailableWidth();
		if (child != null) {
			// Both border widths plus the box's total width are taken from the child's available
			// width; with a total of 20, the child gets the canvas width minus 30.
			int extraSpace = BORDER_WIDTH + BORDER_WIDTH;
			offset = new Cursor(getLeftOffset(availableWidth),
					getMaxWidthWithMargins( availableWidth));
			extraSpace += computeTotalWidth(width);
			canvas.setAvailableWidth (canvas.getAvailableWidth() - extraSpace);
			canvas.pushCursor(offset);
			RenderResult rr = child.layout(alignMode, canvas);
			// Cursor and width are restored in reverse order right after the child's layout, so
			// the parent layout below sees the original canvas.
			canvas.popCursor();
			canvas.restoreAvailableWidth();
			// An unfinished child aborts layout only on an unsplittable canvas.
			if ( (rr != RenderResult.COMPLETE) && (canvas.splittable == false) )
				return rr;
			
			
			int baseline = child.getOuterHeight();
			extent = child.getWidth() + 2 * BORDER_WIDTH;
			// Each side reserves half the child's height minus half the top margin, in integer
			// steps: height 20 and margin 7 give 10 - 3 = 7 on the right and 10 - 4 = 6 on the
			// left.
			reserveRightSpace( (int) (baseline/2 - getMarginTop(width)/2),width);
			reserveLeftSpace( (int) (baseline/2 - (1 + getMarginTop(width))/2), width);
		} 
		
		RenderResult rr = super.layout (alignMode, canvas);
		// The box is at least as wide as the child plus both borders.
		contentWidth = Math.max ( contentWidth, extent);
		return rr;
	}
	@Override
	public RenderResult paint(final RenderOutput output) throws IOException {
		float width = contentWidth;
		RenderResult result = super.paint(output);
		// The child is painted only after the box itself paints completely.
		if (result != RenderResult.COMPLETE) return result;
		
		if (child != null) {
			int baseline =  child.getOuterHeight();
			float opacity = element.getElement().getFloatProperty( "opacity", 1.0f);
			// Opacity below 1 applies to the child only; the transform is restored before the
			// alpha is reset.
			if ( opacity < 1.0f )
				output.setAlpha (opacity);
			output.pushCursor(offset);
			boolean modified = applyTransform(output);
			int border = BORDER_WIDTH;
			// Places the child one border width right of baseX and raises it from the parent's
			// height by the baseline, left inset, half the top margin and half its own height.
			output.pushCursor(new Cursor(baseX + border,
					style.height - getBaseline(output) 
					- getLeftInset(width) - getMarginTop(width)/2 - baseline/2));
			result = child.paint(output);
			if (modified) {
				restoreGraphics(output);
			}
			if ( opacity < 1.0f )
				output.resetAlpha ();
			output.popCursor();
			output.popCursor();
		}
		return result;
	}


	@Override
	public int getMinWidth(final float availTextWidth) throws ForcedTerminationException {
		// Rounds the larger of the parent's minimum and the child's preferred width plus both
		// borders.
		return  Math.round(Math.max(super.getMinWidth( availTextWidth),child == null ? 0 : child.getPreferredWidth(availTextWidth) + 2 * BORDER_WIDTH));
	}
	@Override
	protected void paintBorder(final int[] xPoints, final int[] yPoints, final RenderOutput output, final RgbColor color, final float width) {

		if (child == null) {
			super.paintBorder(xPoints, yPoints, output, color, width);
			return;
		}
		String bs = element.getElement().getProperty( "border-top-style", null);
		int  style = getBorderStyleCode( bs );
		if (color != null)
			output.setColor (color);
		int w2 = (int) child.getWidth();
		int ht = 1;
		int dx = 2;
		// The gap starts dx before the inner edge after border and padding and is dx wider than
		// the child on each side. For example, xPoints[1] 10, padding 4 and child width 50 give i
		// = 17 and k = 71.
		int i = (xPoints[1] + BORDER_WIDTH) - dx;
		i += getPaddingLeft(width);
		int k = i + w2 + dx * 2;
		// Border segments on both sides of the gap left for the child
		int[] xs = new int[] { xPoints[0], i, i, xPoints[1] };
		int[] ys = new int[] { yPoints[0], yPoints[0], yPoints[1], yPoints[1] };
		// A border one unit high becomes a single line, style code 0 a polygon, and any other
		// style two edge lines.
		if (yPoints[0] + ht == yPoints[1])
			output.drawLine( xs[0], ys[0], xs[2], ys[0]);
		else if ( style == 0)
			output.drawPolygon( xs, ys, 4);
		else {
			output.drawLine( xs[0], ys[0], xs[1], ys[1]);
			output.drawLine( xs[2], ys[2], xs[3], ys[3]);
		}
			
		// The right segment reuses ys and runs from k to the right-hand corners.
		xs = new int[] { k, xPoints[3], xPoints[2], k };
		
		if (yPoints[0] + ht == yPoints[1])
			output.drawLine( xs[0], ys[0], xs[2], ys[0]);
		else if ( style == 0)
			output.drawPolygon( xs, ys, 4);
		else {
			output.drawLine( xs[0], ys[0], xs[1], ys[1]);
			output.drawLine( xs[2], ys[2], xs[3], ys[3]);
		}
	}
}
