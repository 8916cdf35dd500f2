/*
 * Defines an inline, childless box: children passed to addChild are dropped, getChild returns
 * null, getIndex is 0 and hasChildren is false, with everything else inherited from CellElement.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.parser.TagInfo;

public class NullBox extends CellElement {

    public NullBox(ContainerNode parent, StyleDeclaration computedStyle, TagInfo tagName, DocumentState ctx) {
        super(parent, computedStyle, tagName, ctx);
    }

    @Override
    public void addChild(DocElement d) {
    }

    @Override
    public DocElement getChild(int childIndex) {
        return null;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public boolean isBlock() {
        return false;
    }
}
