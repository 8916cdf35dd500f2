/*
 * Layout box that creates a child box only when the parent has an element whose display is not
 * NONE, and returns null otherwise. Its other overrides pass straight to LayoutBox2.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public final class VisibleBox extends LayoutBox2 {
	public VisibleBox(Element element2) {
		super(element2);
	}

	@Override
	public RenderBox getChildBox(RenderBox parent) throws IOException {
		// A null parent or a parent without an element also yields null.
		return parent != null && parent.element != null 
				&& parent.element.getDisplay() != CssDisplay.NONE ? super.getChildBox(parent) : null;
	}

	@Override
	public LineBreakResult render(RenderBox.LayoutPhase lbd) throws IOException {
		return super.render(lbd);
	}

	@Override
	public LineBreakResult renderBlock() throws IOException {
		return super.renderBlock();
	}

	@Override
	public int computeWidth(float baseOffset) throws IOException {
		return super.computeWidth(baseOffset);
	}
}
