/*
 * Inline container node that can be linked to a separate parent element and to a RenderBox; both
 * links are plain settable fields, null until set, with no logic around them.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.parser.TagInfo;

public class ContainerElement extends ContainerNode {

	private ContainerNode parentElement;
	private RenderBox renderer;

	public ContainerElement(ContainerNode parent, StyleDeclaration style, TagInfo tag, DocumentState context) {
		// Passes CssName.inline as the display argument for every instance.
		super(parent, style, tag, CssName.inline, context);
	}

	public ContainerNode getParentElement() {
		return parentElement;
	}

	public void setParentElement(ContainerNode parentElement) {
		this.parentElement = parentElement;
	}

	public RenderBox getRenderer() {
		return renderer;
	}

	public void setRenderer(RenderBox renderer) {
		this.renderer = renderer;
	}
}
