/*
 * A box element for frames whose display keyword is passed in by the caller unchanged. isReplaced
 * always returns true, so any code that checks it treats the frame as replaced content.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

/**
 * An inline frame, {@code <iframe>}: a replaced box that shows the page its "src" names.
 */
public class IFrameElement extends BoxElement {

	public IFrameElement(ContainerElement parent, CssStyle style, HtmlElement tag, CssKeyword display, DocumentContext context) {
		super(parent, style, tag, display, context);
	}

	@Override
	public boolean isReplaced() {
		return true;
	}
}
