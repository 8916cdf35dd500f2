/*
 * A table child for columns that reads its span once, during construction, and keeps it fixed
 * afterwards.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

import java.io.IOException;

/**
 * A table column, {@code <col>} or display: table-column, covering "span" columns (at least 1).
 */
public class TableColumnElement extends TableChild {

	private final int spanCount;

	public TableColumnElement(ContainerElement parent, CssStyle style, HtmlElement tag, CssKeyword display, DocumentContext context)
			throws IOException {
		super(parent, style, tag, display, context, false);
		// A missing span defaults to 1, and zero or negative values are raised to 1: span 0 gives
		// 1, and span 3 stays 3.
		spanCount = Math.max(1, getStyle().getInt("span", 1));
	}

	public int getSpanCount() {
		return spanCount;
	}
}
