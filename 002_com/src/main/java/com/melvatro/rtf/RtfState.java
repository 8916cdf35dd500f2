/*
 * Holds mutable RTF formatting state in public fields and has no behaviour of its own. The fields
 * cover character flags and sizes, indents and anchors, box rectangles, borders, and table and
 * list context.
 */
package com.melvatro.rtf;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.util.RectF;

public class RtfState {

    public static class CellBorders {
        public Color2 top;
        public Color2 bottom;
        public Color2 left;
        public Color2 right;
    }
    public static class FontSpec {
        public String family;
        public String name;
        public String charset;
        public String color;
    }
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public RectF margin = new RectF(0, 0, 0, 0);
    public RectF padding = new RectF(0, 0, 0, 0);
    public RectF frame = new RectF(0,0,0,0);
    public int fontSize;
    public int lineSpacing;
    public int leftIndent;
    public int rightIndent;
    public CssStyle.TextAlign startAnchor;
    public CssStyle.TextAlign endAnchor;
    public boolean hidden;
    public FontSpec font = new FontSpec();
    public String fontName;
    public int colorIndex;
    public CellBorders borders;
    public boolean inParagraph;
    public boolean inTable;
    /**
     * Starts at -1, while the other int fields start at 0. The three rectangles and the font spec
     * are created up front, whereas borders and node stay null until assigned.
     */
    public int listIndex = -1;
    public Color2 node;
    public boolean pendingBreak;
}
