/*
 * A spacer item in a row that takes width but draws nothing: layout and paint return OK without
 * output, and every padding, border and margin getter returns 0. Its stored width is used both as
 * its outer width and as its minimum width, and its stored baseline is reported as its baseline
 * offset. The row positions it through setOffsetX and reads the position back through getOffset.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;

public class BreakItem extends RenderBox2 
        implements LayoutItem  
{
    /**
     * Horizontal position inside the row; written by setOffsetX, returned by getOffset and printed
     * in the tree dump.
     */
    public float posX;
    public int height;
    
    /**
     * Inherited fields are reused: border holds the containing row, contentWidth the width and
     * resolvedHeight the baseline.
     */
    public BreakItem(RowBox container, float width, int baseLine) {
        // No element is passed, so none of the style-based getters below may rely on one; they
        // return fixed zeros.
        super(null);
        border = container; 
        contentWidth = width;
        resolvedHeight = baseLine;
    }
    
    @Override public LineBreakResult layout(LayoutPhase mode) {
        return LineBreakResult.OK;
    } 

    @Override public int getBaselineOffset(LayoutState r) {
        return resolvedHeight;
    }
    
    @Override public int getMinimumWidthAvailable() {
        // Truncates the stored width, e.g. 12.7 gives 12.
        return (int) contentWidth;
    } 
    
    @Override public float getOuterWidth() {
        return contentWidth;
    }
    
    @Override public LineBreakResult paint() {
        return LineBreakResult.OK;
    }

    @Override public String toString() {
        return "[ ]";
    }

    @Override public StringBuilder toTreeString(int onlyVisible, int ofs) {
        // Detail levels below 5 omit this item from the tree dump entirely.
        if (onlyVisible < 5) {
            return new StringBuilder();
        }
        StringBuilder r = indent(ofs);
        String s = toString();
        return new StringBuilder(r).append("\"").append(s)
                .append("\" x=").append(posX).append(", w=").append(contentWidth).append("\n")
                ;
    }

    @Override public RenderBox appendChild(RenderBox box) {
        // Accepts no children; the box is always a leaf, which getChildCount also reports.
        return null;
    }

    @Override public int getChildCount() {
        return 0;
    }

    @Override protected int getPaddingTop(float wi) {
        return 0;
    }

    @Override protected int getPaddingBottom(float wi) {
        return 0;
    }

    @Override protected int getBorderTop(float wi) {
        return 0;
    }

    @Override protected int getBorderBottom(float wi) {
        return 0;
    }

    @Override protected int resolveMarginLeft(float wi) {
        return 0;
    }

    @Override protected int resolveMarginRight(float wi) {
        return 0;
    }

    @Override protected int resolveCollapsedMarginTop(float wi) {
        return 0;
    }

    @Override protected int resolveCollapsedMarginBottom(float wi) {
        return 0;
    }

    @Override protected int getBorderLeft(float wi) {
        return 0;
    }

    @Override protected int getBorderRight(float wi) {
        return 0;
    }

    @Override protected int getPaddingLeft(float wi) {
        return 0;
    }

    @Override protected int getPaddingRight(float wi) {
        return 0;
    }

    @Override public float getOffset() {
        return posX;
    }

    @Override public void setOffsetX(float pos) {
        posX = pos;
    }

    @Override public void setContainer(RowBox container) {
        // Reuses the inherited border field for the row, as the constructor does.
        border = container;
    }

    @Override public char getFillChar() {
        // Blank fill, matching the "[ ]" text of toString.
        return ' ';
    }
}
