/*
 * Page-break element created with the none display name that records an owning container node and
 * that owner's RenderBox; both are plain fields, null until their setters are called.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.parser.TagInfo;

public class RendererContainer extends PageBreakElement {

	private ContainerNode owner;
	private RenderBox ownerRenderer;

	public RendererContainer(ContainerNode parent, StyleDeclaration style, TagInfo tag, DocumentState context) {
		super(parent, style, tag, CssName.none, context);
	}

	public ContainerNode getOwner() {
		return owner;
	}

	public void setOwner(ContainerNode owner) {
		this.owner = owner;
	}

	public RenderBox getOwnerRenderer() {
		return ownerRenderer;
	}

	public void setOwnerRenderer(RenderBox ownerRenderer) {
		this.ownerRenderer = ownerRenderer;
	}
}
