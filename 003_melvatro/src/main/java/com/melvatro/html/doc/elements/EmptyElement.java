/*
 * An element that cannot hold children: attached children are dropped, the child count is zero and
 * every index lookup returns null, while both isEmpty and isBlank report false.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.ParserContext;

public class EmptyElement extends BaseElement {
    public EmptyElement(ContainerElement aparent, CssStyle astyle, ParserContext handler, DocumentContext copier) {
        super(aparent, astyle, handler, copier);
    }

    @Override
    public void attachChild(Element achild) {}

    @Override
    public Element getChildAt(int aindex) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isBlank() {
        return false;
    }
}
