/*
 * Base step of a table layout that keeps its owning TableBox, a minimum value and an offset. Each
 * method here is a no-op default that yields no extents, order 0 and an OK render result.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Extent;

import java.io.IOException;

public class RenderStep
{
	protected static final int LIMIT = 1000000;
	protected TableBox owner;
	/**
	 * Starts at Short.MIN_VALUE, -32768, held as a float.
	 */
	protected float minValue = Short.MIN_VALUE;
	protected float offset;

	public RenderStep(final TableBox owner)
	{
		this.owner = owner;
	}

	public void reset()
	{
	}

	public Extent getBox(final float maxHeight) throws IOException, ForcedTerminationException
	{
		return null;
	}

	public int getOrder()
	{
		return 0;
	}

	public Extent getBoxAt(final float width, final float height) throws IOException
	{
		return null;
	}

	public LineBreakResult render(final Box.LayoutPhase layout, final LayoutState state) throws IOException, ForcedTerminationException
	{
		return LineBreakResult.OK;
	}

	public void finish() throws IOException
	{
	}

	public void advance(final float offset) throws IOException, ForcedTerminationException
	{
	}
}
