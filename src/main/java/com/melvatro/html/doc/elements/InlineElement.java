/*
 * Fixes the display keyword to inline for every instance, whatever the style gives.
 * AfterContentElement extends it, so ::after holders get the same handling.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * An inline container such as {@code <a>} or {@code <span>}, and the holder of ::before content. Layout
 * takes its children into the line of its parent.
 */
public class InlineElement extends ContainerElement {

	public InlineElement(ContainerElement parent, CssStyle style, HtmlElement tag, DocumentContext context) {
		super(parent, style, tag, CssKeyword.inline, context);
	}
}
