/*
 * A childless leaf box of fixed size: it renders nothing and reports OK, has zero padding, margins
 * and borders, and keeps the width passed in (stored as baseOffset) as both its base offset and
 * its height, with rowIndex returned as its measure.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;

public class Checkbox extends LayoutBox implements Renderer {
    public float xPosition;
    public int spanIndex;

    public Checkbox(final Row form, final float width, final int rowIndex) {
        super(null);
        this.form = form;
        // getHeight2 reuses this width as the height, so the box is as tall as it is wide.
        this.baseOffset = width;
        this.rowIndex = rowIndex;
    }

    @Override
    public LineBreakResult render(final LayoutPhase testOnly) {
        return LineBreakResult.OK;
    }

    @Override
    public LineBreakResult renderBlock() {
        return LineBreakResult.OK;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder describe(final int pseudo, final int level) {
        // The first argument gates output: below 5 it yields an empty builder. The second argument
        // sets the indent.
        if (pseudo < 5) {
            return new StringBuilder();
        }
        final StringBuilder indent = this.indent(level);
        final String string = this.toString();
        return new StringBuilder(indent).append("\"").append(string).append("\" x=").append(this.xPosition).append(", w=").append(this.baseOffset).append("\n");
    }

    @Override
    protected int getPaddingLeft() {
        return 0;
    }

    @Override
    protected int getPaddingRight() {
        return 0;
    }

    @Override
    protected int getPaddingTop() {
        return 0;
    }

    @Override
    protected int getPaddingBottom() {
        return 0;
    }

    @Override
    protected int getMarginTop() {
        return 0;
    }

    @Override
    protected int getMarginBottom() {
        return 0;
    }

    @Override
    protected int getMarginLeft() {
        return 0;
    }

    @Override
    protected int getOffsetTop() {
        return 0;
    }

    @Override
    protected int getMarginRight() {
        return 0;
    }

    @Override
    protected int getBorderRight() {
        return 0;
    }

    @Override
    protected int getBorderTop() {
        return 0;
    }

    @Override
    protected int getBorderBottom() {
        return 0;
    }

    /**
     * Returns the row index given at construction instead of measuring anything in the state.
     */
    @Override
    public int measure(final LayoutState state) {
        return this.rowIndex;
    }

    @Override
    public float getHeight2() {
        return this.baseOffset;
    }

    @Override
    public float getBaseOffset() {
        return this.baseOffset;
    }

    @Override
    public float getXPosition() {
        return this.xPosition;
    }

    /**
     * Stores the value as the horizontal position that describe prints as x and getXPosition
     * returns; baseOffset is left unchanged.
     */
    @Override
    public void setWidth(final float xPosition) {
        this.xPosition = xPosition;
    }

    @Override
    public void setForm(final Row form) {
        this.form = form;
    }

    /**
     * Reports a space as its first character.
     */
    @Override
    public char getFirstChar() {
        return ' ';
    }

    @Override
    public Box getChildBox(final Box assignAnchor) {
        return null;
    }

    @Override
    public String toString() {
        return "[ ]";
    }
}
