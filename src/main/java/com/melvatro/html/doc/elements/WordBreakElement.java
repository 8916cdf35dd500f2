/*
 * Represents a wbr element as a leaf of kind WBR that always reports itself as non-block, so
 * layout keeps it inline with the text around it.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.ElementKind;

/**
 * A line break opportunity, {@code <wbr>}: takes no room unless the line breaks there.
 */
public class WordBreakElement extends LeafElement {

	public WordBreakElement(ContainerElement parent, CssStyle style, DocumentContext context) {
		super(parent, style, ElementKind.WBR, context);
	}

	@Override
	public boolean isBlock() {
		return false;
	}
}
