/*
 * Acts as a fixed-width placeholder box with no padding, margins or children, so every box-model
 * query returns zero. The width given to the constructor is reported as both content and outer
 * width, and the px value is returned as border spacing. setWidth and getMinWidth share offsetX,
 * which the tree dump also prints as x.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;

public class AbsoluteItem extends LayoutBox implements Layoutable
{
    /**
     * Written by setWidth, returned by getMinWidth and printed as x by toTreeString; it starts at
     * 0.
     */
    public float offsetX;

    public int index;

    /**
     * Passes null to the superclass and then sets the given StyleInfo directly as parent. w
     * becomes contentWidth, and px is kept in positionX for getBorderSpacing.
     */
    public AbsoluteItem(StyleInfo mar, float w, int px)
    {
        super(null);
        parent = mar;
        contentWidth = w;
        positionX = px;
    }

    @Override
    public RenderResult layout(WidthPass widthPass)
    {
        // There is nothing to lay out, so a single pass always finishes.
        return RenderResult.COMPLETE;
    }

    @Override
    public int getBorderSpacing(Pagination context)
    {
        // Returns the constructor's px whatever the context is.
        return positionX;
    }

    @Override
    public float getContentWidth()
    {
        return contentWidth;
    }

    @Override
    public float getOuterWidth()
    {
        // Equals the content width because padding and margins are all zero.
        return contentWidth;
    }

    @Override
    public RenderResult getEmptyResult()
    {
        return RenderResult.COMPLETE;
    }

    @Override
    public String toString()
    {
        return "[ ]";
    }

    @Override
    public StringBuilder toTreeString(int level, int indent)
    {
        // Items appear in dumps only at level 5 or deeper; at shallower levels the method returns
        // an empty builder so callers can still append it.
        if (level < 5)
            return new StringBuilder();
        StringBuilder sb = createIndent(indent);
        String name = toString();
        // With offsetX 12 and contentWidth 40 this appends "[ ]" x=12.0, w=40.0 and a newline
        // after the indent.
        sb = new StringBuilder(sb).append("\"").append(name).
                append("\" x=")
                .append(offsetX).append(", w=").
                        append(contentWidth).append("\n");
        return sb;
    }

    @Override
    public ElementRenderer nextNode(ElementRenderer r)
    {
        // The item has no children to walk.
        return null;
    }

    @Override
    public int getLevel()
    {
        return 0;
    }

    @Override
    protected int getPaddingLeft(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getPaddingTop(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getPaddingRight(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getPaddingBottom(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMinContentWidth(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMaxContentWidth(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int computeMinWidth(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int computeMaxWidth(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMarginLeft(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMarginRight(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMarginTop(float availableWidth)
    {
        return 0;
    }

    @Override
    protected int getMarginBottom(float availableWidth)
    {
        return 0;
    }

    @Override
    public float getMinWidth()
    {
        // Returns whatever the last setWidth stored, not contentWidth.
        return offsetX;
    }

    @Override
    public void setWidth(float w)
    {
        // Only offsetX changes, so getContentWidth and getOuterWidth keep reporting the
        // constructor width.
        offsetX = w;
    }

    @Override
    public void setParent(StyleInfo newParent)
    {
        // Replaces the parent set by the constructor.
        parent = newParent;
    }

    @Override
    public char getMarker()
    {
        return ' ';
    }
}
