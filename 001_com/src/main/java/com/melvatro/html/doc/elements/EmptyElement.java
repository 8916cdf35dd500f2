/*
 * Block box created with the EMPTY tag and no tag info, carrying only the given style and document
 * state.
 */
package com.melvatro.html.doc.elements;

import static com.melvatro.html.parser.Tags.EMPTY;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;

public final class EmptyElement extends BlockBox {

	public EmptyElement(ContainerNode parent, StyleDeclaration style, DocumentState context) {
		super(parent, style, EMPTY, null, context);
	}
}
