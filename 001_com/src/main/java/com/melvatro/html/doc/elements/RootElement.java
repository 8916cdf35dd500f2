/*
 * A final block box for the root tag that sets its style's owner to itself rather than to its
 * parent, unlike other cells.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.MarkupStrings;

public final class RootElement extends BlockBox {

	public RootElement(ContainerNode parent, StyleDeclaration style, DocumentState context) {
		super(parent, style, MarkupStrings.ROOT, null, context);
	}

	@Override
	public StyleDeclaration getComputedStyle() {
		style.setOwner(this);
		return style;
	}

}
