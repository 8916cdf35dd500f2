/*
 * Plain data holder for one cell of an RTF table row: its edges and sizes, padding, per-side
 * borders, vertical-merge flags, alignment and background, all set and read through public fields.
 * The nested classes group the per-side border values and the sizes of a block frame.
 */
package com.melvatro.rtf;

import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.util.RectF;

/**
 * One cell of a table row (or a bordered block drawn as a one-cell row) as RtfWriter.beginRow
 * writes it. Geometry is in pixels until beginRow turns it into twips in place.
 */
public class RtfCell {

    /** Border colours of the four sides; null means the default colour. */
    public static class BorderColors {
        public RgbaColor top;
        public RgbaColor bottom;
        public RgbaColor left;
        public RgbaColor right;
    }

    /** Border styles of the four sides ("single", "none", ...), read by the border-collapse pass. */
    public static class BorderStyles {
        public String top;
        public String bottom;
        public String left;
        public String right;
    }

    /** Size of a bordered block drawn as a one-cell row (its box widths and half spacings). */
    public static class Size {
        public int width;
        public int height;
        public int spacingX;
        public int spacingY;
    }

    /** Right edge of the cell (\cellx). */
    public int cellRight;
    /** Column width. */
    public int width;
    /** Row height; the row takes the smallest of its cells. */
    public int height;
    /**
     * Starts as an all-zero rectangle, so a cell that sets no padding adds none and the field is
     * never null.
     */
    public RectF padding = new RectF(0, 0, 0, 0);
    /**
     * Zero on every side until set, like padding.
     */
    public RectF borderWidths = new RectF(0, 0, 0, 0);
    /**
     * Unlike borderStyles and size, this holder is not created with the cell, so it stays null
     * until it is assigned.
     */
    public BorderColors borderColors;
    public BorderStyles borderStyles = new BorderStyles();
    /** Covered by a cell spanning from the left: no \cellx of its own. */
    public boolean spanned;
    /** Continues a vertical merge (\clvmrg). */
    public boolean mergeContinued;
    /** Starts a vertical merge (\clvmgf). */
    public boolean mergeFirst;
    /** "top", "bottom", else centred. */
    public String verticalAlign;
    public RgbaColor background;
    /** Row alignment, read on the first cell: "left", "right" or "center". */
    public String align;
    /** Text alignment inside the cell. */
    public CssStyle.TextAlign textAlign;
    public int span;
    public int cellSpan;
    /** Block frames only: the block's sizes and whether it is displayed as a block. */
    public Size size = new Size();
    /**
     * Defaults to false, as for any cell that is not a block frame.
     */
    public boolean blockDisplay;
}
