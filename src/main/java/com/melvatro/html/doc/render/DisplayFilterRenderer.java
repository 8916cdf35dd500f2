/*
 * Render box that accepts only children that have an element whose display is not none. Layout,
 * paint and minimum width pass straight through to BaseRenderBox.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public final class DisplayFilterRenderer extends BaseRenderBox {

	public DisplayFilterRenderer(DocElement e) {
		super(e);
	}

	@Override
	public RenderBox appendChild(RenderBox child) {
			// A null child, a child without an element, or one whose display is none is not added,
			// and the caller gets null back instead of a box.
			if (child != null && child.element!=null && child.element.getDisplay() != CssKeyword.none)
			return super.appendChild(child);
		else
			return null;
	}

	@Override
	public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
		return super.layout(phase);
	}

	@Override
	public LineBreakResult paint() throws IOException {
		return super.paint();
	}

	@Override
	public int getMinimumWidth(float maxWidth) throws ForcedTerminationException {
		return super.getMinimumWidth(maxWidth);
	}

}
