/*
 * A box element with two mutable links, an owner container and a render box. Each is a plain field
 * with no checks, so either can be replaced or cleared to null at any time.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.parser.HtmlElement;

/**
 * Box element that stores an owner container and a renderer box.
 */
public class NoteElement extends BoxElement {
	
	
    /**
     * Both stay null until their setters are called.
     */
    private ContainerElement owner;
    private RenderBox renderer;

	/**
	 * @param parent
	 * @param style
	 * @param tag
	 * @param context
	 */
	public NoteElement(final ContainerElement parent,
			final CssStyle style, final HtmlElement tag,
			final DocumentContext context) {
		// The display is always block, whatever the style says: a note gets a box, which the page
		// layout places apart from the text flow.
		super(parent, style, tag, CssKeyword.block, context);
	}

    public ContainerElement getOwner() {
		return owner;
	}

	/**
	 * Only stores the reference: the owner's children are left unchanged and the owner is not
	 * told.
	 */
	public void setOwner(ContainerElement owner) {
		this.owner = owner;
	}

	/**
     * @return the stored renderer
     */
	public RenderBox getRenderer() {
		return renderer;
	}

    /**
     * @param renderer
     */
	public void setRenderer(final RenderBox renderer) {
		this.renderer = renderer;
	}

}
