/*
 * A render box whose layout yields null and whose paint calls endDocument on the PageRenderer
 * output before running the base RenderBox painting.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;

public final class PageBreakBoxRenderer extends RenderBox
{

	public PageBreakBoxRenderer(final com.melvatro.html.doc.elements.DocElement element)
	{
		super(element);
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult layout(LayoutPhase phase)
	{
		// Produces no layout result.
		return null;
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult paint() throws IOException
	{
		((com.melvatro.html.doc.render.to.PageRenderer) getOutput()).endDocument();
		// endDocument is called before the base block rendering runs.
		return super.paint();
	}
}
