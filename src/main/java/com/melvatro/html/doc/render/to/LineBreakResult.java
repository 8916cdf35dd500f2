/*
 * Carries the outcome of one line-break decision: three shared constants for the plain cases, and
 * constructors that fill in one of several field sets. These are a status with a continueFrom
 * position, a required width, or a new-row flag. The constructors that take a LayoutState also
 * move that state's currentX to the chosen continueFrom, so building one changes layout state.
 */
package com.melvatro.html.doc.render.to;

public class LineBreakResult {
    /**
     * These instances are shared and their fields are public and mutable, so any change to one is
     * seen by every user.
     */
    public static final LineBreakResult OK = new LineBreakResult();
    public static final LineBreakResult NEW_ROW = new LineBreakResult(true, false);
    public static final LineBreakResult CONTINUE_FROM = new LineBreakResult(false, true);
    public boolean fitsOnPage;
    public boolean forced;
    public int status;
    public int continueFrom;
    public float requiredWidth;
    public boolean needNewRow;

    public LineBreakResult() {
    }

    public LineBreakResult(boolean currentLineWidth, boolean availableWidth) {
        this.fitsOnPage = currentLineWidth;
        this.forced = availableWidth;
    }

    /**
     * lineOffset and the available width are cast to int separately: 10.7 and 200.4 give 10 + 200
     * = 210, not 211.
     */
    public LineBreakResult(LayoutState layoutState) {
        this.status = 1;
        this.continueFrom = (int) layoutState.lineOffset + (int) layoutState.getAvailableWidth();
        layoutState.currentX = this.continueFrom;
    }

    public LineBreakResult(int status, LayoutState layoutState) {
        this(status, layoutState, 0);
    }

    /**
     * The two-argument form passes 0 here, which sends the layout's currentX back to 0.
     */
    public LineBreakResult(int status, LayoutState layoutState, int offset) {
        this.status = status;
        this.continueFrom = offset;
        layoutState.currentX = this.continueFrom;
    }

    public LineBreakResult(int continueFrom) {
        this.continueFrom = continueFrom;
    }

    /**
     * needNewRow and forced are both set from the one flag.
     */
    public LineBreakResult(int continueFrom, boolean needNewRow) {
        this(continueFrom);
        this.needNewRow = this.forced = needNewRow;
    }

    public LineBreakResult(float requiredWidth) {
        this.requiredWidth = requiredWidth;
    }

    /**
     * OK is recognised by identity, so a new LineBreakResult() with default fields prints the long
     * form.
     */
    public String toString() {
        return this == OK ? "OK" : "continueFrom: " + this.continueFrom + ", requiredWidth: " + this.requiredWidth + ", needNewRow: " + this.needNewRow;
    }
}
