/*
 * Base for elements that cannot hold children: each child query reports none, addChild discards
 * its argument, and text is empty. Leaves report themselves as blocks.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.parser.HtmlElement;

import java.util.Vector;

public class LeafElement extends DocElement {
    public LeafElement(ContainerElement parent, CssStyle documentStyle, HtmlElement tag, DocumentContext context) {
        super(parent, documentStyle, tag, context);
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    @Override
    public Element getChild(int index) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Vector getChildren() {
        // Returns null rather than an empty vector, the same answer a ContainerElement gives
        // before its first child is added.
        return null;
    }


    /**
     * Elements passed here are dropped without error.
     */
    @Override
    public void addChild(Element element) {
    }

    @Override
    public String getText() {
        return "";
    }
}
