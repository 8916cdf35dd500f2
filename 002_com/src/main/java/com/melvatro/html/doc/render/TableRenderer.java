/*
 * Renders a table element to a page renderer. It first builds a rows-by-columns grid of cell boxes
 * and fills any gaps with generated cells. It then turns each cell's CSS borders, padding, spans,
 * alignment and background into an RtfState, collapses the borders shared by neighbouring cells,
 * and emits the rows in order. renderBlock drives the whole sequence: drawDecorated for the frame,
 * drawRtfRuns once before the first row, drawRtfRun for each row, then renderBlock or drawFramed
 * for each cell, and finishTable at the end. The table and every row are each wrapped in a pair of
 * applyPageBreak calls. createCell builds the filler cells, and isDefaultBorderColor tests for the
 * same default colour used as the border fallback.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssProperties;
import com.melvatro.html.doc.CssProperties.TextAlign;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementType;
import com.melvatro.rtf.RtfState;

public final class TableRenderer extends TableBox {
    public TableRenderer(final TableElement element) throws IOException {
        super(element);
    }

    /**
     * Every path returns OK. A table whose visibility is "hidden" returns before anything is
     * drawn, page breaks included.
     */
    @Override
    public LineBreakResult renderBlock() throws IOException {
        final PageRenderer renderer = (PageRenderer) getCanvas();
        if ("hidden".equals(element.getDocument().getStringOr("visibility", "visible"))) {
            return LineBreakResult.OK;
        }

        // Each entry of rows is a BlockBox. In c, a spanning cell can occupy several slots with
        // the same box reference, and the later loops detect spans by comparing these references
        // with ==.
        final ArrayList rows = getAllCells();
        final TableCellBox[][] c = new TableCellBox[rows.size()][];

        int ir = 0;
        final Iterator i = rows.iterator();
        // Every row gets the same column count, so rows with fewer cells are padded out to it.
        final int ncols = getColumnCount2();
        while (i.hasNext()) {
            final BlockBox row = (BlockBox) i.next();
            c[ir] = new TableCellBox[ncols];
            for (int k = 0; k < ncols; k++) {
                c[ir][k] = row.getRowCell(k);
                // An empty slot gets a generated cell with display NONE, so no slot stays null.
                // The loops below dereference c[r][k] without null checks.
                if (c[ir][k] == null) {//append TD for row
                    c[ir][k] = createCell(row);
                }

            }
            ir++;
        }
        // When the table avoids breaks inside itself, drawRtfRun is later told to keep every row
        // except the last together with what follows.
        final boolean rowsNoBreak = "avoid".equalsIgnoreCase(element.getDocument().getStringOr("page-break-inside", "auto"));
        applyPageBreak(renderer, element, true);
        final TextAlign hPos = element.getTextAlign();

        boolean atBlockStart = true;

        final ContainerElement par = element.getParent();

        // Finds the table's index among its parent's children, then scans backwards from it. For
        // children [text "  ", table], atBlockStart stays true; for [text "Hi", table] it becomes
        // false. An EmptyElement just before the table also sets it false, and any other element
        // ends the scan with it still true.
        if (par != null) {
            int kEl = 0;
            for (; kEl < par.getChildCount(); kEl++) {
                final Element child = par.getChild(kEl);
                if (element == child) {
                    break;
                }
            }

            // the table is at block start only if preceded by blank text
            for (int k = kEl - 1; k >= 0; k--) {
                final Element child = par.getChild(k);
                if (child instanceof ContentElement) {
                    final ContentElement dt = (ContentElement) child;
                    if (!"".equals(dt.getText().trim())) {
                        atBlockStart = false;
                        break;
                    }
                } else {
                    if (child instanceof EmptyElement) {
                        atBlockStart = false;
                    }
                    break;
                }
            }
        }

        // Applies only when the parent box's element is a CELL. The loop climbs every ancestor
        // until getParent returns null, because instanceof is false for null. For each ancestor
        // that has an element it adds right padding plus right margin in rtl, and otherwise
        // getPaddingLeft plus getMarginTop.
        int compensateToppart = 0;
        if (getParent().getElement().getTag() == ElementType.CELL) {
            boolean rtl = element.isRtl();
            LayoutBox p = getParent();
            //cumulative offset of the enclosing boxes
            while (p instanceof LayoutBox) {
                if (p.getElement() != null) {
                    if (rtl) {
                        compensateToppart += (p.getPaddingRight() + p.getMarginRight());
                    } else {
                        compensateToppart += (p.getPaddingLeft() + p.getMarginTop());
                    }
                }
                p = p.getParent();
            }

        }

        // When the renderer already knows this id, the id string is passed to both setTitle and
        // setLang.
        final AttributeValue idInfo = element.getDocument().getCssValue("id");
        if (idInfo != null && renderer.hasId(idInfo.toString())) {
            renderer.setTitle(idInfo.toString());
            renderer.setLang(idInfo.toString());
        }

        final Color2 nodeInfo = element.getDocument().getColor2("background-color", null);

        // toppart is the larger of the table's left margin and the offset top of the box that
        // getParentBox returns. For example, margin 4 and offset 12 give 12.
        int toppart = getMarginLeft();

        final LayoutBox b = getParent().getParentBox(this);
        if (b != null) {
            toppart = Math.max(toppart, b.getOffsetTop());
        }

        final int bottompart = getOffsetTop();
        // The frame width is the container width minus the top and right margins, so 600, 10 and
        // 20 give 570. compensateToppart from the ancestor walk is added to the top margin
        // argument.
        renderer.drawDecorated(nodeInfo, atBlockStart,
                getContainerWidth() - getMarginTop() - getMarginRight(),
                0,
                getMarginTop() + compensateToppart,
                toppart, getMarginRight(),
                bottompart, null, getLang(), null);

        // When the table has a positive height, every cell takes getMaxHeight2 as its rightIndent,
        // whatever the cell's own height is.
        final boolean fixedTotalColwidth = element.getDocument().getInt("height", -1) > 0;

        // This value is the fallback for all four table border colours, and isDefaultBorderColor
        // compares against the same number. Changing one without the other changes how borders
        // collapse.
        final Color2 defColor = new Color2(0xECE9D8);

        final Color2 cellBorderLcolor = getStyle().getColor2("border-left-color", defColor);
        final Color2 cellBorderRcolor = getStyle().getColor2("border-right-color", defColor);
        final Color2 cellBorderTcolor = getStyle().getColor2("border-top-color", defColor);
        final Color2 cellBorderBcolor = getStyle().getColor2("border-bottom-color", defColor);

        final RtfState[][] rtf = new RtfState[c.length][];

        for (int r = 0; r < c.length; r++) {

            final RtfState[] rtfRowState = new RtfState[c[r].length];
            rtf[r] = rtfRowState;
            final BlockBox row = (BlockBox) rows.get(r);

            Color2 bgrColor = null;
            Color2 txtColor = null;
            String fontFamily = null;
            String fontFormatFlags = null;

            // These four values come from the table style and do not depend on r. Each one is used
            // only as the fallback for cells on the matching outer edge. topBorderPattern, read
            // from border-left-style, serves column 0's left side, and leftBorderPattern, read
            // from border-top-style, serves row 0's top side.
            final String topBorderPattern = getStyle().getStringOr("border-left-style", "none");
            final String bottomBorderPattern = getStyle().getStringOr("border-right-style", "none");
            final String leftBorderPattern = getStyle().getStringOr("border-top-style", "none");
            final String rightBorderPattern = getStyle().getStringOr("border-bottom-style", "none");

            for (int k = 0; k < c[r].length; k++) {

                renderer.startCell();
                // The index is clamped to the last offset. With 4 offsets (3 columns), k=2 and a
                // row span of 2 give min(3, 4) = 3.
                int width = columnOffsets[Math.min(columnOffsets.length - 1, k + c[r][k].getRowSpan())];

                rtfRowState[k] = new RtfState();

                rtfRowState[k].endAnchor = hPos;
                rtfRowState[k].lineSpacing = width;

                // leftIndent is -1 for a TABLE tag. Otherwise it is the width of column k, taken
                // as the difference of two adjacent offsets.
                rtfRowState[k].leftIndent = (element.getTag() == ElementType.TABLE)
                        ? -1 : columnOffsets[k + 1] - columnOffsets[k];

                if (fixedTotalColwidth || c[r][k].element.getDocument().getInt("height", -1) > 0) {
                    int maxHeight = c[r][k].getMaxHeight2();
                    rtfRowState[k].rightIndent = maxHeight;
                } else {
                    // When neither the table nor the cell sets a positive height, rightIndent gets
                    // 32767.
                    rtfRowState[k].rightIndent = 32767;
                }


                float bcleft = c[r][k].getBorderLeft();
                float bctop = c[r][k].getBorderTop();
                float bcright = c[r][k].getBorderRight();
                float bcbottom = c[r][k].getBorderBottom();

                // Each side uses the cell's own style first. Failing that, an outer-edge cell
                // falls back to the table pattern and an inner cell falls back to "none".
                String leftBorderStyle = c[r][k].getStyle().getStringOr("border-left-style", k == 0 ? topBorderPattern : "none");
                String topBorderStyle = c[r][k].getStyle().getStringOr("border-top-style", r == 0 ? leftBorderPattern : "none");
                String rightBorderStyle = c[r][k].getStyle().getStringOr("border-right-style", k == c[r].length - 1 ? bottomBorderPattern : "none");
                String bottomBorderStyle = c[r][k].getStyle().getStringOr("border-bottom-style", r == c.length - 1 ? rightBorderPattern : "none");

                // "solid" is stored as "single", and other names pass through unchanged. When a
                // style is null, the borderStyles default already in the RtfState is kept.
                if ("solid".equals(leftBorderStyle)) {
                    leftBorderStyle = "single";
                }
                if (leftBorderStyle != null) {
                    rtfRowState[k].borderStyles.left = leftBorderStyle;
                }

                if ("solid".equals(topBorderStyle)) {
                    topBorderStyle = "single";
                }
                if (topBorderStyle != null) {
                    rtfRowState[k].borderStyles.top = topBorderStyle;
                }

                if ("solid".equals(rightBorderStyle)) {
                    rightBorderStyle = "single";
                }
                if (rightBorderStyle != null) {
                    rtfRowState[k].borderStyles.right = rightBorderStyle;
                }

                if ("solid".equals(bottomBorderStyle)) {
                    bottomBorderStyle = "single";
                }
                if (bottomBorderStyle != null) {
                    rtfRowState[k].borderStyles.bottom = bottomBorderStyle;
                }

                // A border width becomes 1 when the element marks that border side as set and the
                // style has a CSS name for it. This overrides the width the box computed.
                if (c[r][k].element.getBorder().left.isSet() && c[r][k].getStyle().getCssName("border-left-style") != null) {
                    bcleft = 1;
                }
                if (c[r][k].element.getBorder().top.isSet() && c[r][k].getStyle().getCssName("border-top-style") != null) {
                    bctop = 1;
                }
                if (c[r][k].element.getBorder().right.isSet() && c[r][k].getStyle().getCssName("border-right-style") != null) {
                    bcright = 1;
                }
                if (c[r][k].element.getBorder().bottom.isSet() && c[r][k].getStyle().getCssName("border-bottom-style") != null) {
                    bcbottom = 1;
                }

                // This runs after the forced widths above, so a resolved style of "none" combined
                // with a "none" or null table pattern still zeroes the side.
                if ("none".equals(leftBorderStyle) && (topBorderPattern == null || "none".equals(topBorderPattern))) {
                    bcleft = 0;
                }
                if ("none".equals(topBorderStyle) && (leftBorderPattern == null || "none".equals(leftBorderPattern))) {
                    bctop = 0;
                }
                if ("none".equals(rightBorderStyle) && (bottomBorderPattern == null || "none".equals(bottomBorderPattern))) {
                    bcright = 0;
                }
                if ("none".equals(bottomBorderStyle) && (rightBorderPattern == null || "none".equals(rightBorderPattern))) {
                    bcbottom = 0;
                }

                // Generated filler cells have display NONE, so every border on them is drawn with
                // width 0.
                if (c[r][k].getDisplay() == CssDisplay.NONE) {
                    bcbottom = bctop = bcright = bcleft = 0;
                }

                // cellPadding holds the CSS padding, while padding holds the border widths
                // computed above. The collapse pass below compares and copies only padding.
                rtfRowState[k].cellPadding.left = c[r][k].getPaddingLeft();
                rtfRowState[k].cellPadding.right = c[r][k].getPaddingRight();
                rtfRowState[k].cellPadding.top = c[r][k].getPaddingTop();
                rtfRowState[k].cellPadding.bottom = c[r][k].getPaddingBottom();

                rtfRowState[k].padding.left = bcleft;
                rtfRowState[k].padding.right = bcright;
                rtfRowState[k].padding.top = bctop;
                rtfRowState[k].padding.bottom = bcbottom;

                rtfRowState[k].borders = new RtfState.CellBorders();

                // Each border colour comes from the cell first and falls back to the table's
                // colour. With both unset it ends up as the default colour.
                Color2 cellBorderTcolor2 = c[r][k].element.getDocument().getColor2("border-top-color", cellBorderTcolor);
                if (cellBorderTcolor2 != null) {
                    rtfRowState[k].borders.top = cellBorderTcolor2;
                }
                Color2 cellBorderLcolor2 = c[r][k].element.getDocument().getColor2("border-left-color", cellBorderLcolor);
                if (cellBorderLcolor2 != null) {
                    rtfRowState[k].borders.left = cellBorderLcolor2;
                }
                Color2 cellBorderBcolor2 = c[r][k].element.getDocument().getColor2("border-bottom-color", cellBorderBcolor);
                if (cellBorderBcolor2 != null) {
                    rtfRowState[k].borders.bottom = cellBorderBcolor2;
                }
                Color2 cellBorderRcolor2 = c[r][k].element.getDocument().getColor2("border-right-color", cellBorderRcolor);
                if (cellBorderRcolor2 != null) {
                    rtfRowState[k].borders.right = cellBorderRcolor2;
                }

                // fontSize carries the row span and colorIndex carries the column span.
                rtfRowState[k].fontSize = c[r][k].getRowSpan();
                rtfRowState[k].colorIndex = c[r][k].getColSpan();

                // For a TABLE tag the anchor is always Left. Otherwise rtl forces Right, and if
                // not rtl the cell's own position is resolved from the row's.
                if (element.getTag() == ElementType.TABLE) {
                    rtfRowState[k].startAnchor = TextAlign.Left;
                } else {
                    rtfRowState[k].startAnchor = element.isRtl() ? TextAlign.Right
                            : c[r][k].element.resolvePosition(row.element.resolvePosition(null));
                }

                // vertical-align comes from the cell, else from the row, else is null; the result
                // is stored in fontName.
                String vPos = c[r][k].element.getDocument().getStringOr("vertical-align", row.element.getDocument().getStringOr("vertical-align", null));
                rtfRowState[k].fontName = vPos;

                // A cell without its own background inherits the table's background-color.
                rtfRowState[k].node = c[r][k].element.getDocument().getColor2("background-color", nodeInfo);
                // bold marks a slot holding the same box as its left neighbour, that is, a
                // horizontal span continuation. italic marks the same box as the slot above.
                // spansBelow is set only when italic is not and the slot below holds the same box,
                // which is the first slot of a vertical span.
                if (k > 0 && c[r][k] == c[r][k - 1]) {
                    rtfRowState[k].bold = true;
                }
                if (r > 0 && c[r][k] == c[r - 1][k]) {
                    rtfRowState[k].italic = true;
                } else if (r < c.length - 1 && c[r][k] == c[r + 1][k]) {
                    rtfRowState[k].spansBelow = true;
                }

                final CssProperties style = c[r][k].getStyle();
                // inTable records whether the cell style uses a vertical writing mode.
                rtfRowState[k].inTable = style.isVerticalWritingMode();
            }
        }

        // collapse the borders shared by neighbouring cells
        for (int r = 0; r < c.length; r++) {
            for (int k = 0; k < c[r].length; k++) {

                if (r > 0) {
                    if (!(rtf[r][k].padding.top < rtf[r - 1][k].padding.bottom)
                            && ("solid".equals(rtf[r - 1][k].borderStyles.bottom) || !"solid".equals(rtf[r][k].borderStyles.top))
                            && (isDefaultBorderColor(rtf[r - 1][k].borders.bottom) || !isDefaultBorderColor(rtf[r][k].borders.top))) {
                        rtf[r - 1][k].padding.bottom = rtf[r][k].padding.top;
                        rtf[r - 1][k].borderStyles.bottom = rtf[r][k].borderStyles.top;
                        rtf[r - 1][k].borders.bottom = rtf[r][k].borders.top;
                    } else {
                        rtf[r][k].padding.top = rtf[r - 1][k].padding.bottom;
                        rtf[r][k].borderStyles.top = rtf[r - 1][k].borderStyles.bottom;
                        rtf[r][k].borders.top = rtf[r - 1][k].borders.bottom;
                    }
                }
                if (k > 0) {
                    if (!(rtf[r][k].padding.left < rtf[r][k - 1].padding.right)
                            && ("solid".equals(rtf[r][k - 1].borderStyles.right) || !"solid".equals(rtf[r][k].borderStyles.left))
                            && (isDefaultBorderColor(rtf[r][k - 1].borders.right) || !isDefaultBorderColor(rtf[r][k].borders.left))) {
                        rtf[r][k - 1].padding.right = rtf[r][k].padding.left;
                        rtf[r][k - 1].borderStyles.right = rtf[r][k].borderStyles.left;
                        rtf[r][k - 1].borders.right = rtf[r][k].borders.left;
                    } else {
                        rtf[r][k].padding.left = rtf[r][k - 1].padding.right;
                        rtf[r][k].borderStyles.left = rtf[r][k - 1].borderStyles.right;
                        rtf[r][k].borders.left = rtf[r][k - 1].borders.right;
                    }
                }
            }
        }

        for (int r = 0; r < c.length; r++) {
            RtfState[] rtfRowState = rtf[r];
            BlockBox row = (BlockBox) rows.get(r);
            // A header copy is repeated only for rows with page-break-inside avoid, a header with
            // a root, and melvatro-new-page-table-header-copy other than AUTO.
            boolean noBreak = "avoid".equalsIgnoreCase(row.getStyle().getStringOr("page-break-inside", "auto"));
            final boolean repeatRowHeader;

            if (noBreak && header != null && header.root != null && element.getDocument().getCssName("melvatro-new-page-table-header-copy") != CssDisplay.AUTO) {
                repeatRowHeader = true;
            } else {
                repeatRowHeader = false;
            }

            // drawRtfRuns receives only the first row's states, and is called once before any row
            // is emitted.
            if (r == 0) {
                renderer.drawRtfRuns(rtfRowState);
            }

            // Each row is wrapped in applyPageBreak(true) and applyPageBreak(false), the same
            // pattern used for the whole table.
            applyPageBreak(renderer, row.element, true);


            // The first boolean keeps every row except the last with the next row when the table
            // avoids breaks. The second and third come from this row's own page-break-inside and
            // the header-copy test above.
            renderer.drawRtfRun(rtfRowState,
                    row.element.getDocument().getColor2("background-color", null), rowsNoBreak && r < c.length - 1, noBreak, repeatRowHeader,
                    null, 0, 0, getLang(), null);

            // A slot that continues a vertical span, but not a horizontal one, draws a framed TD
            // placeholder with the span height, tagged "notlastrowspan" while the span continues
            // below, and then calls setBold(true). Horizontal continuations draw nothing. Every
            // other slot renders its box, so a spanning box is rendered only from its top-left
            // slot.
            for (int k = 0; k < c[r].length; k++) {
                if (r > 0 && c[r][k] == c[r - 1][k]) {
                    if (rtfRowState[k].bold) {
                    } else {
                        renderer.drawFramed(LayoutState.StructureType.TD, true,
                                c[r][k].element.getSpanHeight(), null, 0, 0, getLang(),
                                r < c.length - 1 && c[r][k] == c[r + 1][k] ? "notlastrowspan" : null);
                        renderer.setBold(true);
                    }
                } else if (rtfRowState[k].bold) {
                } else {
                    c[r][k].renderBlock();
                }
            }

            // Called after every row's cells, before the row's closing page-break call.
            renderer.clearStyle();
            applyPageBreak(renderer, row.element, false);
        }

        // finishTable runs once after the last row and before the table's closing applyPageBreak.
        renderer.finishTable();

        applyPageBreak(renderer, element, false);

        return LineBreakResult.OK;
    }


    /**
     * Builds a fresh Color2 from the same value as the border fallback and relies on Color2.equals
     * to compare by value.
     */
    private boolean isDefaultBorderColor(final Color2 color) {
        return new Color2(0xECE9D8).equals(color);
    }

    /**
     * Creates an empty style. The new element's parent is the row's element when that is a
     * container, and otherwise the element's parent. The tag is TH for a top-level box and TD
     * otherwise. Display NONE is what later zeroes this cell's borders. The cell is rendered
     * against the row before it is returned, so it is laid out before the grid loop uses it.
     */
    private TableCellBox createCell(BlockBox box) {
        final CssProperties style = new CssProperties();
        TableCell res = new TableCell(
                new TableCellElement(box.element instanceof ContainerElement ? (ContainerElement) box.element : box.element.getParent(),
                        style,
                        box.isTopLevel() ? ElementType.TH : ElementType.TD,
                        CssDisplay.NONE, element.getStyleSheet(), true)
        );
        res.render(box);
        return res;
    }
}
