/*
 * An image container built with a null display and with isReplaced always true, so it is handled
 * wherever the code checks for replaced elements.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * An image: a replaced element whose content comes from the resource its "src" names.
 */
public class ImageElement extends ContainerElement {

	public ImageElement(ContainerElement parent, CssStyle style, HtmlElement tag, DocumentContext context) {
		// The display comes from the style, as for the other form and replaced elements.
		super(parent, style, tag, null, context);
	}

	@Override
	public boolean isReplaced() {
		return true;
	}
}
