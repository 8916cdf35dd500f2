/*
 * A leaf for br that is built with the BR kind and no HtmlElement of its own. isBlock is
 * overridden to return false, so it is never counted as a block.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.ElementKind;

/**
 * A forced line break, {@code <br>}.
 */
public class LineBreakElement extends LeafElement {

	public LineBreakElement(ContainerElement parent, CssStyle style, DocumentContext context) {
		super(parent, style, ElementKind.BR, context);
	}

	@Override
	public boolean isBlock() {
		return false;
	}
}
