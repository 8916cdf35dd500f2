package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

/**
 * Contract for a box rendered in phases. Callers set its size and offset, attach child elements,
 * and read its baseline and level.
 */
public interface RenderBox {
    int getColumnIndex() throws IOException;

    Element getElement();

    int getLevel() throws IOException;

    LineBreakResult render(Box.LayoutPhase aPhase) throws IOException;

    LineBreakResult renderBlock() throws IOException;

    void setSize(int size, int extent);

    void addChild(ChildElement aChildElement);

    ChildElement getChildElement();

    void setOffset2(int i);

    int getBaseline();


}
