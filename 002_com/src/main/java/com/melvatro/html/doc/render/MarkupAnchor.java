/*
 * A zero-size placeholder box marking where positioned content belongs: it reports no width,
 * height, base offset, children or columns, and renders nothing itself. When content has been set
 * through setContent, its block render, child render and measure calls push the offset from
 * computeAnchorOffset on the canvas box stack, delegate to the content and pop. The offset follows
 * the same right and bottom rules as AbsoluteBox, but left and top are measured back from the
 * anchor's own shift and its form's height.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.List;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;

public final class MarkupAnchor extends LayoutBox2
{
	// === Fields ===
	
	private LayoutBox content;
	
	// === Methods ===

	public MarkupAnchor(final Element element) {
		super(element);
	}
	
	
	@Override
	public final Box getChildBox(final Box parent) {
		return null;
	}
	
	@Override
	public final boolean hasPositionedBox() {
		return false;
	}
	
	@Override
	public final LineBreakResult render(final LayoutPhase testOnly) {
		return LineBreakResult.OK;
	}
	
	@Override
	public final LineBreakResult renderBlock() throws IOException {
		// Without content there is nothing to place, so the offset is never computed;
		// computeAnchorOffset needs content to be set.
		if (this.content == null) return LineBreakResult.OK;

		final FloatPoint offset = this.computeAnchorOffset();
		final LayoutState canvas = this.getCanvas();
		canvas.pushBox(offset);
		
		LineBreakResult result = null;
		result = this.content.renderBlock();
		canvas.popBox();

		return result;
	}
	
	@Override
	public LineBreakResult renderChildren(final List<Placement> measures, final int measureLevel, final int offset) throws IOException {
		if (this.content == null) return LineBreakResult.OK;

		final FloatPoint offset2  = this.computeAnchorOffset();
		final LayoutState canvas = this.getCanvas();
		canvas.pushBox(offset2);
		
		LineBreakResult result = null;
		result = this.content.renderChildren(measures, measureLevel, offset);
		canvas.popBox();

		return result;
	}
	
	@Override
	public final int measureContent(final Placement checkMeasure) throws IOException {
		final LayoutState canvas = this.getCanvas();
		if (this.content == null) {
			// Returns the canvas's current entry count unchanged when there is no content.
			return canvas.entryCount();
		}

		canvas.pushBox(this.computeAnchorOffset());
		final int result = this.content.measureContent(checkMeasure);
		canvas.popBox();

		return result;
	}

	@Override
	public final int computeWidth(final float unconstraintWidth) {
		return 0;
	}
	
	@Override
	public final float getHeight2() {
		return 0.0f;
	}
	
	@Override
	public float getBaseOffset() {
		return 0.0f;
	}
	
	@Override
	public int measure(final LayoutState canvas) {
		return 0;
	}
	
	@Override
	public final int getLeftOffset() throws IOException {
		// Sums the parent's left offset and, when the anchor is inside a form, the form's measure
		// of this anchor; the parent is dereferenced, so it must be set.
		int n = 0;
		n += this.getParent().getLeftOffset();
		if (this.form != null) {
			n += this.form.measure(this);
		}
		return n;
	}
	
	@Override
	public int getMaxHeight2() {
		return 0;
	}
	
	@Override
	public final int getColumnCount() {
		return 0;
	}

	@Override
	public final StringBuilder describe(final int level, final int pseudo) {

        final StringBuilder indent = this.indent(pseudo);
		final StringBuilder sb = new StringBuilder(indent);
		sb.append("<markup-anchor>\n");
		return sb;
	}
	
	
	/**
	 * Computes offset of this anchor, based on content window and offset
	 * settings as "bottom/left/right/top" properties of CSS style.  
	 */
	public final FloatPoint computeAnchorOffset() throws IOException {
		// All lengths resolve against the content's container width. Right and bottom place the
		// content against the parent's far edge, and left and top, applied later, override them.
		final float maxWidth = this.content.containerWidth;
		float posX = 0.0f;
		float posY = 0.0f;
		
		SizeSpec spec1 = this.content.element.getDocument().getLength("right");
		if (!spec1.isAuto()) {
			posX = this.content.getParent().baseOffset + this.content.getParent().getPaddingLeft() + this.content.getParent().getPaddingRight();
			
			final int size1 = SizeSpec.resolve(spec1, maxWidth, this.content.element);
			posX -= this.content.getBaseOffset();
			posX -= size1;
		}
		
		spec1 = this.content.element.getDocument().getLength("bottom");
		if (!spec1.isAuto()) {
			posY = this.content.getParent().rowIndex + this.content.getParent().getPaddingTop() + this.content.getParent().getPaddingBottom();
			
			final int size2 = SizeSpec.resolve(spec1, maxWidth, this.content.element);
			posY -= this.content.getMaxHeight2();
			posY -= size2;
		}
		
		spec1 = this.content.element.getDocument().getLength("left");
		if (!spec1.isAuto()) {
			final int size3 = SizeSpec.resolve(spec1, maxWidth, this.content.element);
			// Subtracting shiftX cancels the anchor's own horizontal shift. Example: shiftX 30 and
			// left 10 give posX -20.
			posX = -this.shiftX + size3;
		}
		
		spec1 = this.content.element.getDocument().getLength("top");
		// Top applies only when the anchor sits in a form with bounds; the form's height is
		// subtracted before top is added.
		if (!spec1.isAuto() && this.form != null && this.form.bounds != null) {
			final int size4 = SizeSpec.resolve(spec1, maxWidth, this.content.element);
			posY = -this.form.bounds.getHeight() + size4;
		}
		
		return new FloatPoint(posX, posY);
	}
	
	public final LayoutBox getContent() {
		return this.content;
	}
	
	public final void setContent(final LayoutBox content) {
		this.content = content;
	}
}
