/*
 * Marks the holder of ::after content; it behaves exactly as an InlineElement, whose constructor
 * fixes the display to inline.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * The inline holder of an element's ::after content, added as its last child.
 */
public class AfterContentElement extends InlineElement {

	public AfterContentElement(ContainerElement parent, CssStyle style, HtmlElement tag, DocumentContext context) {
		super(parent, style, tag, context);
	}
}
