/*
 * Table part whose column span is read from the computed style at construction, 1 when absent;
 * setSpan raises values below 1 to 1, so 0 becomes 1.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

public final class TableElement extends TablePart {

	private int span;

	public TableElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, CssName debugStyle, DocumentState context, boolean isNewNode) {
		super(parent, style, tag, debugStyle, context, isNewNode);
		this.span = getComputedStyle().getIntOr("span", 1);
	}

	public final int getSpan() {
		return this.span;
	}

	public void setSpan(int span) {
		this.span = Math.max(1, span);
	}
}
