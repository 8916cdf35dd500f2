package com.melvatro.html.doc.render;

import java.io.IOException;

public final class BlankRenderer extends Box
{

	public BlankRenderer(final com.melvatro.html.doc.elements.Element element)
	{
		super(element);
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult render(LayoutPhase phase)
	{
		// Produces no layout result.
		return null;
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult renderBlock() throws IOException
	{
		((com.melvatro.html.doc.render.to.PageRenderer) getCanvas()).endDocument();
		// endDocument is called before the base block rendering runs.
		return super.renderBlock();
	}
}
