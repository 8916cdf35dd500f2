/*
 * A table child for captions. The short constructor passes false for the implicit flag, while the
 * long one lets the caller set it, and both hand everything else on to TableChild unchanged.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * The caption of a table, {@code <caption>} or display: table-caption.
 */
public class TableCaption extends TableChild {

	public TableCaption(ContainerElement parent, CssStyle style, HtmlElement tag, CssKeyword display, DocumentContext context) {
		this(parent, style, tag, display, context, false);
	}

	/**
	 * @param implicit true when the builder made the caption without a tag for it
	 */
	public TableCaption(ContainerElement parent, CssStyle style, HtmlElement tag, CssKeyword display, DocumentContext context,
			boolean implicit) {
		super(parent, style, tag, display, context, implicit);
	}
}
