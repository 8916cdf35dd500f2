/*
 * Describes a table cell box that has a column span and an optional width spec, either wrapping a
 * SpanElement or standing alone with a given span. Width and height queries fall back to
 * SizeSpec.DEFAULT when no element is attached.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.SpanElement;
import com.melvatro.html.doc.util.SizeSpec;

import java.io.IOException;

public final class CellRender extends LayoutBox
{
	private int span = 1;
	private SizeSpec type;
	public boolean collapsed;

	public CellRender(final SpanElement element)
	{
		super(element);
		// The element's span count replaces the default of 1.
		span = element.getSpanCount();
	}

	public CellRender(final int span)
	{
		super(null);
		this.span = span;
	}

	public CellRender(final int span, final SizeSpec type)
	{
		super(null);
		this.span = span;
		this.type = type;
	}

	@Override
	public Box getChildBox(final Box parent)
	{
		return null;
	}

	@Override
	public int getInlineOffset()
	{
		return 0;
	}

	public int getSpan()
	{
		return span;
	}

	public void reset2()
	{
	}

	public boolean isSpanning()
	{
		return false;
	}

	public SizeSpec getType() throws IOException
	{
		// A type passed to the constructor wins over the element's width.
		if(type != null)
			return type;
		if(element == null)
			return SizeSpec.DEFAULT;
		return ((SpanElement)element).getWidth();
	}

	@Override
	public SizeSpec getHeightStyle() throws IOException
	{
		if(element == null)
			return SizeSpec.DEFAULT;
		return ((SpanElement)element).getHeight();
	}

	public boolean isBlank()
	{
		return false;
	}

	public boolean isFixedWidth()
	{
		return false;
	}

	public CellRender newCell()
	{
		return null;
	}
}
