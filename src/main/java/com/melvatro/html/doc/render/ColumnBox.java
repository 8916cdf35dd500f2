/*
 * Describes one table column, or a run of span columns, as a render box that keeps a span and an
 * optional explicit width and takes no children. It is built either from a column element, whose
 * span count it copies, or anonymously from a span alone or a span and a width; table code reads
 * it through getSpan and getWidthSpec.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.util.Length;

public final class ColumnBox extends RenderBox2 {

    private int span;
    private Length width;
    public boolean implicit;
    public boolean hidden;

    public ColumnBox(com.melvatro.html.doc.elements.TableColumnElement element) {
        super(element);
        span = 1;
        span = element.getSpanCount();
    }

    public ColumnBox(int span) {
        super(null);
        this.span = span;
    }

    public ColumnBox(int span, Length width) {
        super(null);
        this.span = span;
        this.width = width;
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // Children are refused, so appendChild always returns null.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    public int getSpan() {
        return span;
    }

    public void layoutEmpty() {
    }

    public boolean isSpanned() {
        return false;
    }

    /**
     * An explicit constructor width wins; an anonymous column without one yields auto 0, and only
     * then is the column element's width read.
     */
    public Length getWidthSpec() {
        if (width != null) return width;
        if (element == null) return Length.ofAuto(0);
        return ((TableColumnElement)element).getWidth();
    }

    @Override
    public Length getMinWidth() {
        if (element == null) return Length.ofAuto(0);
        return super.getMinWidth();
    }

    public boolean isCollapsed() {
        return false;
    }

    public boolean isVisible2() {
        return false;
    }

    public ColumnBox getNextColumn() {
        return null;
    }
}
