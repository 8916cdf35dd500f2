/*
 * An always-inline element that holds two links: the container it calls and a render box. Both are
 * set after construction through plain setters that do no checks, so null can be stored again at
 * any time. Nothing here records this call on the note, and nothing keeps the two links in step.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.parser.HtmlElement;

/**
 * Container element that keeps a reference to another container and a renderer box.
 */
public class NoteCallElement extends ContainerElement {
    
    /**
     * Reference and renderer are only stored here; both stay null until their setters are called.
     */
    private ContainerElement note;
    private RenderBox renderer;

    /**
     * @param parent
     * @param style
     * @param tag for element
     * @param context for styles
     */
    public NoteCallElement(final ContainerElement parent, 
            final CssStyle style, final HtmlElement tag, 
            final DocumentContext context) {
        // The display is always inline, whatever the style says.
        super(parent, style, tag, CssKeyword.inline, context);
    }
    
    public ContainerElement getNote() {
        return note;
    }

    /**
     * Replaces any earlier note and changes nothing on the note passed in, so its owner, if it has
     * one, is not set from here.
     */
    public void setNote(ContainerElement note) {
        this.note = note;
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
