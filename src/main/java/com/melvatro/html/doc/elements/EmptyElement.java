/*
 * A childless leaf of kind EMPTY that never floats and binds its style to itself each time the
 * style is read.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.ElementKind;

public final class EmptyElement extends LeafElement {

    public EmptyElement(ContainerElement parent, CssStyle documentStyle, DocumentContext context) {
        super(parent, documentStyle, ElementKind.EMPTY, context);
    }

    @Override
    public CssStyle getStyle() {
        style.setElement(this);
        return style;
    }

    @Override
    public boolean isFloating() {
        return false;
    }

}
