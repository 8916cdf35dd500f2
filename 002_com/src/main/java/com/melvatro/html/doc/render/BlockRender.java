/*
 * Renders a block element through the inherited ListItemRenderer2 logic and overrides only the
 * child-box lookup; the other overrides just delegate.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

public final class BlockRender extends ListItemRenderer2
{
	public BlockRender(final Element element)
	{
		super(element);
	}

	@Override
	public Box getChildBox(final Box parent) throws IOException
	{
		// No child box is built under a null parent, a parent without an element, or a parent
		// whose display is inline.
		if(parent == null || parent.element == null || parent.element.getDisplay() == CssDisplay.INLINE)
			return null;
		return super.getChildBox(parent);
	}

	@Override
	public LineBreakResult render(final Box.LayoutPhase phase) throws IOException
	{
		return super.render(phase);
	}

	@Override
	public LineBreakResult renderBlock() throws IOException
	{
		return super.renderBlock();
	}

	@Override
	public int computeWidth(final float x) throws IOException
	{
		return super.computeWidth(x);
	}
}
