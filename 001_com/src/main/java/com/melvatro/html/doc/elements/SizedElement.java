/*
 * Adds a width accessor to BaseElement that returns the computed width as a string; every
 * constructor argument is passed straight to the superclass.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

public final class SizedElement extends BaseElement {

    public SizedElement(ContainerNode parent, StyleDeclaration style, TagInfo tagName, CssName css, DocumentState context, boolean implied) {
        super(parent, style, tagName, css, context, implied);
    }

    public String getWidth() {
        return getComputedStyle().getComputedString("width");
    }
}
