/*
 * Represents a textarea as a container element built from its parsed tag, passing null as the
 * fourth superclass argument and adding no behaviour of its own.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * A multi-line text field, {@code <textarea>}; its text children are the field's value.
 */
public class TextAreaElement extends ContainerElement {

	public TextAreaElement(ContainerElement parent, CssStyle style, HtmlElement tag, DocumentContext context) {
		super(parent, style, tag, null, context);
	}
}
