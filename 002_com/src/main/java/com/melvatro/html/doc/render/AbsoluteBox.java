/*
 * Places an absolutely positioned layout box: the wrapped content is rendered, measured and
 * painted inside a canvas offset computed from its right, bottom, left and top lengths, optionally
 * starting from a markup anchor's position. Every rendering path pushes one or more offsets on the
 * shared canvas before delegating to the content, and pops the same number afterwards, so the
 * canvas stack is balanced on normal return. getLevel and getLeftOffset expose the computed
 * position, and render records the content's z-index.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.List;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;

public class AbsoluteBox extends Box
{
	// === Fields ===
	
	public LayoutBox content;
	public MarkupAnchor anchor;
	public int zIndex;
	
	// === Methods ===
	
	public AbsoluteBox(final LayoutBox inlineBox, final LayoutBox parentBox) {
		// There is no element of its own; both this box and the wrapped content are attached to
		// the given parent, and the content's owner points back here.
		super(null);
		this.setParent(parentBox);
		inlineBox.setParent(parentBox);
		inlineBox.owner = this;
		this.content = inlineBox;
	}
	
	
	@Override
	public final LineBreakResult renderBlock() throws IOException {
		final PageRenderer renderer = (PageRenderer) this.getCanvas();
		// applyPosition pushes the computed offset, and the popBox after rendering undoes it, so
		// the two calls must stay paired.
		this.applyPosition();
		final LineBreakResult result = this.content.renderBlock();
		renderer.popBox();
		return result;
	}

	@Override
	public final boolean isPositioned() throws IOException {

        final LayoutState canvas = this.getCanvas();
		if (this.content == null) return true;
		
        final float offset = this.getLevel();
		final float currentY = canvas.getCurrentY();
		// Shifts by the computed level relative to the current Y; applyPosition then pushes a
		// second box, hence the two pops below.
		canvas.pushBox(new FloatPoint(0.0f, offset - currentY));

        this.applyPosition();
		final boolean positioned = this.content.isPositioned();
		canvas.popBox();
		canvas.popBox();
		return positioned;
	}

	@Override
	public final LineBreakResult render(final LayoutPhase testOnly) throws IOException {

        final LineBreakResult result = this.content.render(testOnly);
		// Read after the content has rendered; an absent z-index gives 0.
		this.zIndex = this.content.element.getDocument().getInt("z-index", 0);
		return result;
	}
	
	@Override
	public final LineBreakResult renderChildren(final List<Placement> measures, final int measureLevel, final int offset) throws IOException {

        final LayoutState canvas = this.getCanvas();
		final float offset2 = this.getLevel();
		final float currentY = canvas.getCurrentY();
		final boolean b = this.anchor == null;
		// With no anchor the horizontal shift is zero; with an anchor it cancels the X of the
		// canvas's current offset box.
		canvas.pushBox(new FloatPoint(b ? 0.0f : (-canvas.newOffsetBox().getX()), offset2 - currentY));

		final LineBreakResult result = this.content.renderChildren(measures, measureLevel, offset);
		canvas.popBox();
		return result;
	}
	
	private void applyPosition() throws IOException {
		this.getCanvas().pushBox(this.computePosition());
	}
	
	/**
	 * Later properties win: a non-auto left replaces any X from right or the anchor, and top
	 * replaces any Y from bottom. Example for right: parent baseOffset 200, paddings 5 and 5,
	 * content baseOffset 50 and right 10 give 200+5+5-50-10 = 150. All lengths, vertical ones
	 * included, resolve against the canvas's current width.
	 */
	private FloatPoint computePosition() throws IOException {
        final LayoutState canvas = this.getCanvas();
        float posX = 0.0f;
		float posY = 0.0f;
		
        final float maxWidth = canvas.currentWidth();
		// Only an anchor that sits in a form contributes a starting position.
		if (this.anchor != null && this.anchor.form != null) {
			posY = this.anchor.getLevel() - canvas.getCurrentY();
			posX = this.anchor.shiftX;
		}
		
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
			posX = SizeSpec.resolve(spec1, maxWidth, this.content.element);
		}
		
		spec1 = this.content.element.getDocument().getLength("top");
		if (!spec1.isAuto()) {
			posY = SizeSpec.resolve(spec1, maxWidth, this.content.element);
		}
		
		return new FloatPoint(posX, posY);
	}
	
	@Override
	public int getLevel() throws IOException {
		
		// Fractional positions are truncated toward zero by the int cast.
		return (int)(this.computePosition()).getY();
	}
	
	@Override
	public int getLeftOffset() throws IOException {
		
		return (int)(this.computePosition()).getX();
	}
	
	@Override
	public final StringBuilder describe(final int level, final int pseudo) throws IOException {

        final StringBuilder indent = this.indent(pseudo);
		// Resolved against a width of 0, so these values serve only this textual description.
		final int left = SizeSpec.resolve(this.content.element.getDocument().getLength("left"), 0.0f, this.content.element);
		final int top = SizeSpec.resolve(this.content.element.getDocument().getLength("top"), 0.0f, this.content.element);
		final StringBuilder sb = new StringBuilder(indent);
		sb.append("<abs " + left + ", " + top + ">\n");
		sb.append(this.content.describe(level, pseudo + 1));
		return sb;
	}
	
	@Override
	public String toString() {
		
		return "[abs " + this.content.toString() + "]";
	}

	public final void setAnchor(final MarkupAnchor anchor) {
		this.anchor = anchor;
	}
	
	public final void paint(final Placement checkMeasure) throws IOException {

        final PageRenderer canvas = (PageRenderer) this.getCanvas();
		final float offset = this.getLevel();
		final float currentY = canvas.getCurrentY();
		// Uses the offset stack rather than the box stack, and pops it after measuring.
		canvas.pushOffset(new FloatPoint(0.0f, offset - currentY));
		this.content.measureContent(checkMeasure);
		canvas.popOffset();
	}
}
