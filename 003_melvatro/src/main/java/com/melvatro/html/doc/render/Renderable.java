/*
 * Contract for render-tree nodes: a layout phase against a canvas returning a RenderResult, a
 * render phase writing to a RenderOutput, plus level, element, outer height, position and
 * absolute-item access.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public interface Renderable {

	public int getLevel();
	public Element getElement();
	public int getOuterHeight();

	// rendering phases
	public RenderResult layout(RenderNode.AlignMode alignMode, RenderCanvas canvas) throws IOException;
	// writes out to the output
	public RenderResult render(RenderOutput output) throws IOException;
	void setPosition(int x, int y);
	public void addChild(AbsoluteItem item);
	public AbsoluteItem getStyle();
}
