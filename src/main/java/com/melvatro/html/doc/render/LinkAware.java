/*
 * Declares a box that is laid out for a RenderBox.LayoutPhase and painted, each step returning a
 * LineBreakResult and possibly throwing IOException. It also takes page-number updates and keeps a
 * PlaceholderItem next-block link and a float order through paired setters and getters.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.io.IOException;

/**
 * Contract for a box rendered in phases. Callers set its size and offset, attach child elements,
 * and read its baseline and level.
 */
public interface LinkAware {
    int getOwnContentHeight();

    DocElement getElement();

    int getAbsoluteY();

    LineBreakResult layout(RenderBox.LayoutPhase layoutPhase) throws IOException;

    LineBreakResult paint() throws IOException;

    void updatePageFields(int page, int total);

    void setNextBlock(PlaceholderItem anchor);

    PlaceholderItem getNextBlock();

    void setFloatOrder(int order);

    int getFloatOrder();


}
