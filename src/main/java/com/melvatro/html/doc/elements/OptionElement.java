package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

public class OptionElement extends ContainerElement {

	public OptionElement(ContainerElement parent, CssStyle style, HtmlElement tag, DocumentContext context) {
		super(parent, style, tag, null, context);
	}

	/**
	 * Unlike InputElement.getInputType there is no default, so this returns null when "type" is absent.
	 */
	public CssValue getInputType() {
		return style.getCssValue("type");
	}

	/**
	 * Presence of "selected" is enough; its value is not read.
	 */
	public boolean isSelected() {
		return style.getCssValue("selected") != null;
	}
}
