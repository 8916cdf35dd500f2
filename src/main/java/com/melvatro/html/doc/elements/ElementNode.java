/*
 * Declares the minimal tree-node view: name, tag, parent, position and indexed child access.
 */
package com.melvatro.html.doc.elements;

public interface ElementNode {
    String getName();

    String getTagName();

    ElementNode getParent();

    int getIndex();

    int getChildCount();

    ElementNode getChild(int childIndex);
}
