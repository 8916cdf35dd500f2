/*
 * Contract for a node in the render tree: it exposes its element, column and row counts, lays out
 * for one width pass or fully, and holds size, offset and children.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderResult;

import java.io.IOException;

public interface RenderObject {

    public int getColumnCount();

    public Element getElement();

    public int getRowCount();

    RenderResult layout(ElementRenderer.WidthPass widthCalculation) throws IOException;

    RenderResult layoutAll() throws IOException;

    void setSize(int width, int height);

    void addChild(SpacerItem renderer);

    SpacerItem getParentNode();

    void setOffset(int offset);

    int getOffset();
}
