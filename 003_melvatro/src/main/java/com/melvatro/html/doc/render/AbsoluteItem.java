/*
 * A box that takes no part in layout or painting. It accepts no children, and every size, extent
 * and baseline it reports is 0. Its layout and paint return COMPLETE without doing anything, so
 * only its end space and its debug description carry anything.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;

public final class AbsoluteItem extends BoxRender {
	public AbsoluteItem(final Element element) {
		super(element);
	}

	@Override
	public ElementRender attachChild(final ElementRender box) {
		return null;
	}

	@Override
	public RenderResult layout(final ElementRender.AlignMode alignMode, final RenderCanvas canvas) {
		return RenderResult.COMPLETE;
	}

	@Override
	public RenderResult paint(final RenderOutput output) {
		return RenderResult.COMPLETE;
	}

	@Override
	public int getMinWidth(final float availTextWidth) {
		return 0;
	}

	@Override
	public float getExtent() {
		return 0f;
	}

	@Override
	public float getWidth() {
		return 0f;
	}

	@Override
	public int getExtraWidth() {
		return 0;
	}

	@Override
	public int getBaseline(final RenderCanvas canvas) {
		return 0;
	}

	@Override
	public int getOuterHeight() {
		return 0;
	}

	/**
	 * Adds the style's alignment offset for this box to the end space of the end box; with no
	 * style set, the result is the end box's value alone.
	 */
	@Override
	public int getEndSpace() {
		int dims = 0;
		dims += getEndBox().getEndSpace();

		if (style != null)
			dims += style.getAlignOffset(this);
		return dims;
	}

	/**
	 * Prints the same marker whatever the mask, indented by level.
	 */
	@Override
	public StringBuilder describe(final int mask, final int level) {
		StringBuilder sb = indent(level);
		StringBuilder msg = new StringBuilder(sb);
		msg.append("<markup-anchor>\n");
		return msg;
	}

}
