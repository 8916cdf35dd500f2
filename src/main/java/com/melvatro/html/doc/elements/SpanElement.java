package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

import java.io.IOException;

/**
 * Table child with a span count taken from the "span" value of its style.
 */
public final class SpanElement extends TableChild {

	/**
	 * Runs after the superclass constructor, so the style is already in place; "span" defaults to
	 * 1 and is taken as read.
	 */
	private int spanCount = getStyle().getInt("span", 1);

	/**
	 * @param parent 
	 * @param style 
	 * @param tag 
	 * @param cssDisplay 
	 * @param context 
	 * @param implicit 
	 * @throws IOException
	 */
	public SpanElement(final ContainerElement parent, final CssStyle style,
			final HtmlElement tag, final CssKeyword cssDisplay,
			final DocumentContext context, final boolean implicit)
			throws IOException {
		super(parent, style, tag, cssDisplay, context, implicit);
	}

	/**
	 * @return
	 */
	public final int getSpanCount() {
		return spanCount;
	}

	public void setSpanCount(int spanCount) {
		// Values below 1 become 1, so 0 or -3 both store 1.
		this.spanCount = Math.max(1, spanCount);
	}

}
