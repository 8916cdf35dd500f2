/*
 * Models an input as a container element that reads its type and checked state from its own style
 * values, passing a null display argument up to the container constructor.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssValue;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

public class InputElement extends ContainerElement {
	
	public InputElement(final ContainerElement parent,
			final CssStyle style, final HtmlElement tag,
			final DocumentContext context) {
		super(parent, style, tag, null, context);
	}
	
	public CssValue getInputType() {
		CssValue type = style.getCssValue("type");
		// With no type value given, the text keyword is used.
		if (type == null) {
			type = CssKeyword.text;
		}
		return type;
	}
	
	public boolean isChecked() {
		CssValue checked = style.getCssValue("checked");
		// Only presence counts, so any value under checked, whatever it says, makes this true.
		return (checked != null);
	}

}
