/*
 * Lays out, splits across pages and paints a group of table rows, and keeps a grid of slots that
 * maps each row and column position to the cells covering it. appendChild collects rows and
 * numbers them from rowOffset, and addTokenToGrid places each cell box into the grid, marking the
 * slots its rowspan or colspan reaches. layout stacks the rows with the table's row spacing, then
 * grows rows under multi-row cells through sizeCell, resizeRows and allocateHeight. allocateHeight
 * hands extra height to distributePercent, distributeAuto and distributeRemaining in turn, and
 * each of these shifts row offsets and rewrites resolvedHeight as it goes. The page-break and
 * paint methods push this group's offset onto the output, walk the rows and pop the offset before
 * returning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Models a group of table rows.
 */
public class RowBlock extends RenderBox2 {
    /**
     * One GridRow per row slot, indexed by row index minus rowOffset; layout, addTokenToGrid,
     * getCellSlot, indexOfToken and ensureRowSlots all pad it with empty GridRows on demand.
     */
    Vector<GridRow> gridRows = new Vector<GridRow>();
    /**
     * Index of this group's first row within the table; nextRowIndex adds the current row count to
     * it, so rows here are numbered rowOffset, rowOffset + 1 and so on.
     */
    public int rowOffset;
    boolean needsLayout;
    /**
     * Stays null until the first visible child is appended; most readers treat null as an empty
     * group.
     */
    ArrayList<TableRowBox> rows;
    /**
     * While set, addTokenToGrid returns without touching the grid.
     */
    private boolean gridFrozen;
    HashSet<TableCellBox> tokenSet;
    boolean autoWidth;

    /**
     * A group without an element prints as anonymous in toTreeString, paints no own background and
     * takes its title visibility from the table.
     */
    public RowBlock() {
        this(null);
    }

    public RowBlock(DocElement element) {
        super(element);
    }

    /**
     * Only moves the base; existing rows keep their indices until layout renumbers them from the
     * new value.
     */
    public void setRowOffset(int offset) {
        rowOffset = offset;
    }

    public boolean containsRow(TableRowBox row) {
        if (rows == null) return false;
        return rows.contains(row);
    }

    /**
     * The passes run in a fixed order: place rows top to bottom, grow rows under multi-row cells,
     * then balance columns, adjust heights and fit heights, each pass reading the heights left by
     * the one before. The group height ends as the row heights plus spacing between them, e.g.
     * rows of 20 and 30 with spacing 2 give 20 + 2 + 30 = 52.
     */
    @Override
    public LineBreakResult layout(LayoutPhase phase) throws IOException {
        LayoutState tc = getOutput();
        int spacing = getTable().getRowSpacing();
        // Restarting at zero keeps repeated layouts from adding to the previous height.
        resolvedHeight = 0;
        int y = rowOffset;
        if (rows != null) {
            for (TableRowBox row : rows) {
                // Rows are renumbered in list order, replacing the index given when they were
                // appended.
                row.index = y++;
                // Rows are indexed from rowOffset, so subtracting it gives a zero-based slot into
                // gridRows; a missing row of slots is added on the fly.
                int rowIndex = row.index - rowOffset;
                if (gridRows.size() < rowIndex + 1) {
                    gridRows.add(new GridRow());
                }
                gridRows.get(rowIndex).row = row;
                // The offset is set and pushed before the row lays out, so the row works in its
                // own frame; popBox returns to the group's frame for the next row.
                row.offset = new FloatPoint(0, resolvedHeight);
                tc.pushBox(row.offset);
                row.layout(phase);
                tc.popBox();
                resolvedHeight += row.getOuterHeight() + spacing;
            }
            // The loop adds spacing after every row, so the trailing one is taken back here.
            resolvedHeight -= spacing;
            {
                ArrayList<Cell> spannedCells = new ArrayList<Cell>();
                for (TableRowBox row : rows) {
                    // The list is passed into each row and the returned list kept, so spanned
                    // cells from all rows end in one list.
                    spannedCells = row.collectSpanned(spannedCells);
                }

                // Cells without a token compare as smaller and sort to the front; sizeCell returns
                // at once for them. Smaller rowspans sort first, so a wider span is sized against
                // rows already grown for the narrower spans inside it.
                Collections.sort(spannedCells, new Comparator<Cell>() {
                    @Override
                    public int compare(Cell a, Cell b) {
                        if (a == null || a.getLastToken() == null) {
                            return -1;
                        } else if (b == null || b.getLastToken() == null) {
                            return 1;
                        } else {
                            int aRowspan = a.getLastToken().getRowspan();
                            int bRowspan = b.getLastToken().getRowspan();
                            int diff = aRowspan - bRowspan;
                            if (diff == 0) {
                                // Equal rowspans are ordered by the row index of the cell's parent
                                // row, so narrower spans are sized first and ties keep document
                                // order.
                                diff = ((TableRowBox) a.getLastToken().getParent()).index - ((TableRowBox) b.getLastToken().getParent()).index;
                            }
                            return diff;
                        }
                    }
                });
                for (Cell cell : spannedCells) {
                    sizeCell(cell);
                }
            }
            // Each pass finishes over all rows before the next starts, so no row adjusts heights
            // while a neighbour still has unbalanced columns.
            for (TableRowBox row : rows) {
                row.balanceColumns();
            }
            for (TableRowBox row : rows) {
                row.adjustRowHeights();
            }
            for (TableRowBox row : rows) {
                row.fitHeights();
            }
        }
        // Page-break styles are handled only once every row height is final.
        handlePageBreakStyles(tc);
        return LineBreakResult.OK;
    }

    /**
     * Grows the rows under a multi-row cell until the cell fits, then sets the cell's outer height
     * to the span's full height and its vertical alignment shift.
     */
    public void sizeCell(Cell cell) {
        TableCellBox token = cell.getLastToken();
        // Only the top-left slot of a cell spanning two or more is sized; continuation slots
        // (leftSpanned or spanned) and single-span cells are skipped.
        if (token == null || cell.leftSpanned || cell.spanned || token.getRowspan() < 2) return;
        TableRowBox startRow = (TableRowBox) cell.getLastToken().getParent();
        int startRowIndex = startRow.index - this.rowOffset;
        // The span is clipped to the rows of this group, e.g. a cell in slot 1 with rowspan 5 in a
        // four-row group ends at slot min(3, 5) = 3.
        int endRowIndex = Math.min(rows.size() - 1, startRow.index - this.rowOffset + token.getRowspan() - 1);
        startRow = rows.get(startRowIndex);
        TableRowBox endRow = rows.get(endRowIndex);
        // Absolute positions are used, so spacing between the spanned rows counts towards the span
        // height.
        int y0 = startRow.getAbsoluteY();
        int y1 = endRow.getAbsoluteY() + endRow.getOuterHeight();
        int actualHeight = y1 - y0;
        int requiredHeight = (token.getOuterHeight());
        if (actualHeight < requiredHeight) {
            // One extra unit is added to the shortfall, e.g. a span of 40 under a cell needing 45
            // asks resizeRows for 6.
            int difference = (requiredHeight - actualHeight) + 1;
            this.resizeRows(startRowIndex, endRowIndex, difference);
            // The height is measured again after resizeRows, because the resize moves the rows
            // and changes the end row's position.
            token.setOuterHeight((endRow.getAbsoluteY() + endRow.getOuterHeight()) - y0);
        } else {
            token.setOuterHeight(y1 - y0);
        }
        // The shift is the spare height or half of it, e.g. resolvedHeight 60 and contentHeight 40
        // give 10 when centered and 20 at the end; other alignments leave alignShift as it was.
        if (token.isAlignedCenter()) {
            token.alignShift = (int) (token.resolvedHeight - token.contentHeight) / 2;
        } else if (token.isAlignedEnd()) {
            token.alignShift = (int) (token.resolvedHeight - token.contentHeight);
        }
    }

    /**
     * Each row is registered under its own anchor first and then asked to add the anchors inside
     * it.
     */
    @Override
    public void collectAnchors(Map<String, RenderBox> anchors) {
        if (rows != null) {
            for (TableRowBox row : rows) {
                registerAnchor(anchors, row);
                row.collectAnchors(anchors);
            }
        }
    }

    /**
     * Moves the whole group, or the rows a break falls into, further down so content clears the
     * break, and returns the output's top offset afterwards.
     */
    @Override
    public int getPendingOffset(Placement breakCandidate) throws IOException {
        PageRenderer tc = (PageRenderer) getOutput();
        tc.pushBox(this.offset);
        int breakY = breakCandidate.getPosition();
        // With page-break-inside set, a break strictly inside the group and not already holding it
        // moves the whole group, e.g. a group starting at 100 with a break at 130 moves down 30.
        if (isPageBreakInside() &&
                !breakCandidate.containsBox(this)
                ) {
            float y0 = tc.getCurrentY();
            if (breakY > y0 && breakY < y0 + getOuterHeight()) {
                tc.popBox();
                this.offset.translateY(breakY - y0);
                tc.resetCurrentBox();
                return (int) tc.getTopOffset();
            }
        }
        float cursorY = tc.getPosition().getY();
        if (rows != null) {
            int totalGrowth = 0;

            // Each row is first moved by the growth of all rows above it, so later rows keep their
            // place below the grown ones.
            for (TableRowBox row : rows) {
                row.offset.translateY(totalGrowth);
                // A row is handed the break when the break starts right after the row's previous
                // box and is not an end break, or when the break falls inside the row, not
                // counting its last unit.
                boolean shift = (breakCandidate.box == row.getPreviousBox() && !breakCandidate.isEnd) ||
                        (breakY > cursorY + row.offset.getY() &&
                                breakY < cursorY + row.offset.getY() + row.getOuterHeight() - 1);
                if (shift) {
                    int oldHeight = row.getOuterHeight();
                    float y0 = row.offset.getY();
                    row.getPendingOffset(breakCandidate);
                    // Growth counts both the row getting taller and the row being pushed down by
                    // its own getPendingOffset.
                    int growth = row.getOuterHeight() - oldHeight + (int) (row.offset.getY() - y0);
                    totalGrowth += growth;
                    this.resolvedHeight += growth;
                }
            }
            // Rows rebalance their children only when some row actually grew.
            if (totalGrowth > 0) {
                for (TableRowBox row : rows) {
                    row.balanceChildren(true);
                }
            }
        }
        tc.popBox();
        return (int) tc.getTopOffset();
    }

    @Override
    public Placement createBreak(boolean isParallel, int pageNumber) {
        // Non-parallel requests and pages after the first use the base break; a parallel
        // first-page request goes to the previous section with isParallel false, or to the table
        // with it unchanged when there is no previous section.
        if (!isParallel || pageNumber > 0)
            return super.createBreak(false, pageNumber);
        RowBlock parentRow = getParentRow();
        if (parentRow != null) {
            return parentRow.createBreak(false, pageNumber);
        } else {
            TableBox table = this.getTable();
            return table.createBreak(isParallel, pageNumber);
        }
    }

    @Override
    public LineBreakResult renderRange(List<Placement> breaks, int yMin, int yMax) throws IOException {
        // With page-break-inside set, a group that would end past yMin + yMax gets one break for
        // the whole group, provided its height plus the table's left border is below the output's
        // available width.
        if (isPageBreakInside()) {
            PageRenderer tc = (PageRenderer) getOutput();
            tc.pushBox(this.offset);
            float pos = tc.getCurrentY();
            int tableBorder = getTable().getBorderLeft(contentWidth);
            if (pos + getOuterHeight() + tableBorder > yMin + yMax
                    && this.getOuterHeight() + tableBorder < tc.getAvailableWidth()
                    ) {
                Placement sb = this.createBreak(true, 0);
                breaks.add(sb);
                tc.popBox();
                // The table flag is set and a result with code 1 returned, so the caller stops
                // rendering this range.
                getTable().setFlag(true);
                return new LineBreakResult(1, tc);
            }
            tc.popBox();
        }
        // Otherwise rows render in order and the first result other than OK is returned, leaving
        // the remaining rows unrendered.
        LineBreakResult res = LineBreakResult.OK;
        if (rows != null) {
            PageRenderer tc = (PageRenderer) getOutput();
            tc.pushBox(this.offset);
            for (TableRowBox row : rows) {
                LineBreakResult localResult = row.renderRange(breaks, yMin, yMax);
                if (localResult != LineBreakResult.OK) {
                    res = localResult;
                    break;
                }
            }
            tc.popBox();
            return res;
        } else {
            return res;
        }
    }

    /**
     * The section before this one in the table, or null when the table reports none.
     */
    private RowBlock getParentRow() {
        return this.getTable().getPreviousSection(this);
    }

    @Override
    public boolean needsPageBreak() throws IOException {
        // The group needs a break unless the output is complete or its top offset plus one is
        // within the available width, the group overlaps the window from 0 to the available width,
        // and it has a visible background or a row that fits.
        boolean needsPb = true;
        if (rows != null) {
            PageRenderer tc = (PageRenderer) getOutput();
            if (tc.isComplete() || tc.getTopOffset() + 1 <= tc.getAvailableWidth()) {
                tc.pushBox(this.offset);
                FloatPoint offset = tc.getPosition();
                if (!(offset.getY() + this.getOuterHeight() <= 0) && !(offset.getY() > tc.getAvailableWidth())) {
                    // A background color with alpha above zero, or any background image, clears
                    // the break need without asking the rows.
                    RgbaColor paintColor = (element == null) ? null : element.getStyle().getColor("background-color", (RgbaColor) null);
                    if (paintColor != null && paintColor.alpha > 0) {
                        tc.popBox();
                        return false;
                    } else if (element != null && element.getStyle().getStringOr("background-image", null) != null) {
                        tc.popBox();
                        return false;
                    }
                    for (TableRowBox row : rows) {
                        // One row that fits is enough to clear the flag; rows whose maxRowspan is
                        // above 1 are still checked, and the loop ends at the first fitting row
                        // with maxRowspan below 2.
                        if (!row.needsPageBreak() && (needsPb || row.maxRowspan > 1)) {
                            needsPb = false;
                            if (row.maxRowspan < 2) {
                                break;
                            }
                        }
                    }
                }
                tc.popBox();
            }
        }
        return needsPb;
    }

    /**
     * renders/paints the rows of this group
     */
    @Override
    public LineBreakResult paint() throws IOException {
        LineBreakResult res = LineBreakResult.OK;
        PageRenderer tc = (PageRenderer) getOutput();
        if (rows != null) {
            // An incomplete output whose top offset plus one exceeds the available width gets
            // nothing painted.
            if (!tc.isComplete() && tc.getTopOffset() + 1 > tc.getAvailableWidth()) {
                return res;
            }
            tc.pushBox(this.offset);
            FloatPoint offset = tc.getPosition();
            // A group ending at or above the window's top paints no content; a titled table layout
            // still draws and closes an empty frame for it.
            if (offset.getY() + this.getOuterHeight() <= 0) {
                if (this.isTitleVisible(tc) && tc.borderWidthFilter <= 0
                        && getTable().isTableLayout()) {
                    tc.drawFrame(
                            getTable().getSectionType(this),
                            getTitle((LayoutState) tc),
                            getOuterWidth(),
                            getOuterHeight(),
                            getLanguage(),
                            null
                    );
                    tc.endSection();
                }
                tc.popBox();
                return res;
            } else if (offset.getY() > tc.getAvailableWidth()) {
                tc.popBox();
                return LineBreakResult.NEW_ROW;
            } else {
                // Opacity below one is set before any drawing and restored after the rows, so it
                // covers the group's own background, its frame and all rows.
                float opacity = (element == null) ? 1.0F : element.getStyle().getFloat("opacity", 1.0F);
                if (opacity < 1) {
                    tc.setOpacity(opacity);
                }
                if (element != null) {
                    // The group's outer width is set to the table's layout width before its own
                    // background is painted.
                    this.setOuterWidth((int) this.getTable().getLayoutWidth());
                    paint(tc);
                }

                if (this.isTitleVisible(tc) && tc.borderWidthFilter <= 0
                        && getTable().isTableLayout()) {
                    tc.drawFrame(
                            getTable().getSectionType(this),
                            getTitle((LayoutState) tc),
                            getOuterWidth(),
                            getOuterHeight(),
                            getLanguage(),
                            null
                    );
                }
                // All row backgrounds are painted before any row content, so no background is
                // drawn over content of a neighbouring row.
                for (TableRowBox row : rows) {
                    row.paintBackground(tc);
                }
                for (TableRowBox row : rows) {
                    LineBreakResult localResult = row.paint();
                    // The first failing result is kept; later failures replace it only for rows
                    // whose maxRowspan is above 1, and a row with maxRowspan below 2 ends the loop.
                    if (localResult == LineBreakResult.OK ||
                            res != LineBreakResult.OK && row.maxRowspan <= 1)
                        continue;
                    res = localResult;
                    if (row.maxRowspan < 2) {
                        break;
                    }
                }
                // The frame opened before the rows is closed only after every row painted or the
                // loop stopped.
                if (this.isTitleVisible(tc) && tc.borderWidthFilter <= 0
                        && getTable().isTableLayout()) {
                    tc.endSection();
                }
                if (opacity < 1) {
                    tc.restoreOpacity();
                }
                tc.popBox();
            }
        }
        return res;
    }

    /**
     * Adds this group's own offset, counted as zero when none is set, to the parent's absolute
     * position.
     */
    @Override
    public int getAbsoluteY() {
        if (getParent() != null) {
            return getParent().getAbsoluteY() + (offset != null ? (int) offset.getY() : 0);
        } else {
            return (int) offset.getY();
        }
    }

    @Override
    public int getAbsoluteX() {
        if (getParent() != null) {
            return getParent().getAbsoluteX() + (offset != null ? (int) offset.getX() : 0);
        } else {
            return (int) offset.getX();
        }
    }

    /**
     * Moves the last row up one place and the two rows trade indices, e.g. rows indexed 4 and 5
     * end as the former last at 4 and the former second-to-last at 5.
     */
    public void swapLastTwoRows() {
        if (rows == null || rows.size() < 2)
            return;
        TableRowBox last = rows.remove(rows.size() - 1);
        last.index--;
        rows.add(rows.size() - 1, last);
        last = rows.get(rows.size() - 1);
        last.index = last.index + 1;
    }

    @Override
    public RenderBox appendChild(RenderBox child) {
        // A null child or one whose element has display none is not added and null is returned.
        if (child == null || child.element.getDisplay() == CssKeyword.none)
            return null;
        if (rows == null) {
            rows = new ArrayList<TableRowBox>();
        }
        if (child instanceof TableRowBox) {
            // Before a new row is added, an empty last row gets grid slots ensured for all rows,
            // and then the last row aligns its last child.
            if (rows.size() > 0) {
                TableRowBox lastRow = rows.get(rows.size() - 1);
                if (lastRow.children == null || lastRow.children.size() == 0) {
                    this.ensureRowSlots();
                    if (rows.size() > 0) {
                        lastRow = rows.get(rows.size() - 1);
                    } else {
                        lastRow = null;
                    }
                }
                if (lastRow != null) {
                    lastRow.alignLastChild();
                }
            }
            ((TableRowBox) child).setIndex(nextRowIndex());
            // The new row's index was taken from nextRowIndex before it was added, so it equals
            // rowOffset plus the number of rows before it.
            rows.add((TableRowBox) child);
            child.setParent(this);
        } else if (child instanceof TableCellBox) {
            // add child to last row
            TableRowBox lastRow = null;
            // A cell with no row to go into gets an anonymous row built on the cell's own element.
            if (rows.size() > 0) {
                lastRow = rows.get(rows.size() - 1);
            } else {
                lastRow = new TableRowBox(child.element);
                lastRow.setParent(this);
                lastRow.setIndex(nextRowIndex());
                rows.add(lastRow);
            }
            child = lastRow.appendChild(child);
        } else if (child instanceof TableBox) {
            // A nested table is wrapped in a new row of its own and that row's appendChild result
            // is returned.
            TableRowBox lastRow = new TableRowBox(child.element);
            lastRow.setParent(this);
            lastRow.setIndex(nextRowIndex());
            rows.add(lastRow);
            child = lastRow.appendChild(child);
        } else if (child instanceof PageBreakRender) {
            // A page break gets a RootBox row of its own, and the break itself is returned without
            // being appended anywhere.
            RootBox lastRow = new RootBox(child.element);
            lastRow.setParent(this);
            lastRow.setIndex(nextRowIndex());
            rows.add(lastRow);
        } else if (child instanceof BaseRenderBox || child instanceof TextRender) {
            return null;
        }
        return child;
    }

    /**
     * For example a group with rowOffset 3 holding 2 rows gives 5.
     */
    private int nextRowIndex() {
        return rowOffset + rows.size();
    }

    @Override
    public int getChildCount() {
        if (rows == null) return 0;
        return rows.size();
    }

    /**
     * Expects the parent to be a TableBox; the cast fails otherwise.
     */
    public TableBox getTable() {
        return (TableBox) getParent();
    }

    public boolean isGridFrozen() {
        return gridFrozen;
    }

    public void setGridFrozen(boolean gridFrozen) {
        this.gridFrozen = gridFrozen;
    }

    /**
     * One row of grid slots: cells is indexed by column, row is the box placed in this slot, and
     * heightSpec caches the row's height spec.
     */
    public static class GridRow {
        ArrayList<Cell> cells = new ArrayList<Cell>();
        TableRowBox row;
        float baseWidth;
        Length heightSpec;

        public Cell getCell(int y) {
            // The list is padded with empty slots up to index y, so any non-negative column can be
            // read; y here is a column index.
            for (int i = cells.size(); i < y + 1; i++) {
                cells.add(new Cell());
            }
            return cells.get(y);
        }

        /**
         * Pads like getCell and then replaces the slot at that column.
         */
        public void setCell(int y, Cell cell) {
            for (int i = cells.size(); i < y + 1; i++) {
                cells.add(new Cell());
            }
            cells.set(y, cell);
        }

        /**
         * The spec is computed once and cached: the first non-auto width of a cell's last token
         * wins, or else the last auto one met; with no such cell it stays Length.NORMAL (the Default type).
         */
        public Length getHeightSpec() {
            if (heightSpec == null) {
                heightSpec = Length.NORMAL;
                for (Cell cell : cells) {
                    // Only a cell with a last token that has a height is considered, and only
                    // while the spec so far is auto.
                    if ((heightSpec == null || heightSpec.isAuto())
                            && cell.getLastToken() != null
                            && cell.getLastToken().getHeight() != null
                            ) {
                        heightSpec = cell.getLastToken().getHeight();
                        if (!heightSpec.isAuto()) {
                            break;
                        }
                    }
                }
            }
            return heightSpec;
        }

        /**
         * True when there are no slots or no slot holds a token, so padding slots alone leave a
         * row empty.
         */
        public boolean isEmpty() {
            if (cells == null || cells.isEmpty()) return true;
            for (Cell cell : cells) {
                if (cell.hasTokens()) return false;
            }
            return true;
        }
    }

    private void assignRowHeight(GridRow gridRow, TableCellBox token) {
        // Only cells spanning one row affect a row height; a percent height replaces a smaller
        // percent or a non-percent height, and a fixed height replaces an auto, relative or smaller
        // fixed one.
        if (token.getRowspan() != 1) return;
        Length w = token.getHeight();
        // A height is used when it is defined, or when it is relative and resolves against 1 and
        // this element to zero or more.
        if (!w.isUndefined() || (w.isRelative() && w.resolveInt(1, this.element) >= 0)) {
            Length w0 = gridRow.heightSpec;
            // A row whose spec has not yet been computed is left unchanged.
            if (w0 == null) return;
            // Height types other than percent and fixed leave the row spec unchanged.
            switch (w.getType()) {
                case Percent:
                    if (!w0.isPercent() || w0.getPercentValue() < w.getPercentValue()) {
                        gridRow.heightSpec = w;
                    }
                    break;
                case Fixed:
                    if (w0.isAuto() || w0.isRelative()
                            || (w0.isFixed() && w0.resolveInt(1, this.element) < w.resolveInt(1, this.element))) {
                        gridRow.heightSpec = w;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void resizeRows(int rowIndex, int rowEndIndex, int extraHeight) {
        // A range that starts below zero or ends past the grid does nothing.
        if (rowIndex < 0 || rowEndIndex >= gridRows.size()) return;
        allocateHeight(rowIndex, rowEndIndex, extraHeight);
        int shift = 0;
        int spacing = getTable().getRowSpacing();
        // After allocation every row is placed again from the top with the table's spacing, e.g.
        // rows of 25 and 35 with spacing 2 sit at 0 and 27 and give a height of 62.
        for (TableRowBox row1 : rows) {
            row1.offset = new FloatPoint(0, shift);
            shift += row1.getOuterHeight() + spacing;
        }
        resolvedHeight = shift - spacing;
    }

    float adjustHeight(int dh) {
        // Negative or none amounts are returned unchanged; the return value is the part of dh that
        // was handed to the rows.
        if (Length.isNonNegativeNearZero(dh) || dh < 0) return dh;
        int rowCount = gridRows.size();
        if (rowCount == 0) return dh;
        // For example a height of 100 with dh 20 and a leftover of 5 becomes 115, and 15 is
        // returned.
        int newHeight = getOuterHeight() + dh;
        int leftover = allocateHeight(0, rowCount - 1, dh);
        this.setResolvedHeight(newHeight - leftover);
        for (TableRowBox row : rows) {
            row.balanceColumns();
        }
        return dh - leftover;
    }

    /**
     * Extra space goes first to percent rows, then is split among auto rows, and what is
     * left is shared out by current height.
     */
    int allocateHeight(int j0, int j1, int extraHeight) {
        // Returns the part of extraHeight that no pass handed out; a non-positive amount is
        // returned unchanged.
        if (Length.isNonNegativeNearZero(extraHeight) || extraHeight < 0) return extraHeight;
        // The end of the range is clipped to the last grid row.
        j1 = Math.min(gridRows.size() - 1, j1);
        int nAuto = 0;
        int percentTotal = 0;
        // Counts the auto rows and sums the percent values in the range, which decide whether the
        // percent and auto passes run at all.
        for (int j = j0; j <= j1; j++) {
            GridRow gridRow = gridRows.get(j);
            Length w = gridRow.getHeightSpec();
            if (w == null) continue;
            if (w.isAuto()) {
                nAuto++;
            } else if (w.isPercent()) {
                percentTotal += w.getPercentValue();
            }
        }
        // The percent pass runs first, so auto rows only receive what the percentages leave
        // over.
        extraHeight = distributeAuto(j0, j1, distributePercent(j0, j1, extraHeight, percentTotal), nAuto);
        return distributeRemaining(j0, j1, extraHeight);
    }

    int distributePercent(int j0, int j1, int extraHeight, int nPercent) {
        // With no percent rows, no rows, or nothing to share, the amount is returned untouched.
        if (nPercent == 0) return extraHeight;
        int shift = 0;
        if (rows == null) return extraHeight;
        else if (Length.isNonNegativeNearZero(extraHeight) || rows.size() == 0) return extraHeight;
        // percentages refer to the height before any distribution
        int total = resolvedHeight + extraHeight;
        // Percentages add up to at most 100, so over-specified rows cannot take more than the
        // whole.
        int percentLeft = Math.min(nPercent, 100);
        int j = 0;
        float gain;
        // j is the row's position in the list, used both to test the range and as the grid row
        // index.
        for (TableRowBox row : rows) {
            if (j >= j0 && j <= j1) {
                row.offset.translateY(shift);
                if (percentLeft > 0 && gridRows.get(j).heightSpec.isPercent()) {
                    // A percent row grows toward its share of the total, never shrinks and never
                    // takes more than is left, e.g. a 20% row of height 30 with a total of 200
                    // gains 10.
                    gain = Math.max(0f, Math.min(extraHeight, total * gridRows.get(j).heightSpec.getPercentValue() / 100F - row.getOuterHeight()));
                    row.shiftResolvedHeight((int) gain);
                    shift += gain;
                    extraHeight -= gain;
                    percentLeft -= gridRows.get(j).heightSpec.getPercentValue();
                }
                j++;
                // resolvedHeight is overwritten with the bottom of each row in range, so it ends
                // as the bottom of the last row in range.
                resolvedHeight = (int) row.offset.getY() + row.getOuterHeight();
                continue;
            }
            j++;
        }
        return extraHeight;
    }

    int distributeAuto(int j0, int j1, int extraHeight, int nAuto) {
        // Returns what is left after the auto rows; with no auto rows, no rows, or nothing to
        // share, the amount is returned untouched.
        if (nAuto == 0) return extraHeight;
        int shift = 0;
        if (rows == null) {
            return extraHeight;
        } else if (Length.isNonNegativeNearZero(extraHeight) || rows.size() == 0) {
            return extraHeight;
        }
        int j = 0;
        int diff;
        // Rows in range are moved down by what earlier auto rows gained, e.g. 10 over three auto
        // rows gives them 3, 3 and 4.
        for (TableRowBox row : rows) {
            if (j >= j0 && j <= j1) {
                row.offset.translateY(shift);
                if (nAuto > 0 && gridRows.get(j++).getHeightSpec().isAuto()) {
                    // Whatever is left is split evenly over the remaining auto rows; dividing
                    // by the shrinking count gives the last one the rounding remainder.
                    diff = extraHeight / nAuto;
                    row.shiftResolvedHeight(diff);
                    shift += diff;
                    extraHeight -= diff;
                    nAuto--;
                }
                resolvedHeight = (int) row.offset.getY() + row.getOuterHeight();
                continue;
            }
            j++;
        }
        return extraHeight;
    }

    int distributeRemaining(int j0, int j1, int extraHeight) {
        // Returns the amount not handed out, so it is all of extraHeight when the rows in range
        // have no height.
        int shift = 0;
        if (rows == null) return extraHeight;
        else if (Length.isNonNegativeNearZero(extraHeight) || rows.size() == 0) return extraHeight;
        int j = 0;
        // Only the heights of the rows in the range are summed, so the share follows only the
        // rows' own heights.
        int totalHeight = 0;
        for (int k = j0; k <= Math.min(j1, rows.size() - 1); k++) {
            totalHeight += rows.get(k).getOuterHeight();
        }
        // Rows are shifted by the gains of the rows above them, and each share is cut to a whole
        // number before it is applied.
        if (totalHeight > 0) {
            for (TableRowBox row : rows) {
                if (j >= j0 && j <= j1) {
                    j++;
                    row.offset.translateY(shift);
                    // Each row gets extra height in proportion to its height, e.g. 30 of 120 total height
                    // with 40 left gives 10.
                    float gain = extraHeight * row.getOuterHeight() / totalHeight;
                    row.shiftResolvedHeight((int) gain);
                    shift += gain;
                    resolvedHeight = (int) row.offset.getY() + row.getOuterHeight();
                    continue;
                }
                j++;
            }
        }
        return extraHeight - shift;
    }

    void addTokenToGrid(TableCellBox token, TableRowBox row) {
        // Places a cell in the grid: pads grid rows, applies the cell's height to its row, takes
        // the first free slot of the row and fills a rowspan by colspan block. For example a 2 by
        // 2 cell at column 1 fills slots (r, 1), (r, 2), (r+1, 1) and (r+1, 2), marking (r, 2)
        // leftSpanned, (r+1, 1) spanned and (r+1, 2) both.
        if (this.isGridFrozen()) return;
        int rowspan = token.getRowspan();
        int colspan = token.getColspan();
        int rowIndex = row.index - this.rowOffset;
        for (int i = gridRows.size(); i < rowIndex + 1; i++) {
            gridRows.add(new GridRow());
        }
        // The height is applied before the row box is recorded, using this row's current spec.
        assignRowHeight(gridRows.get(rowIndex), token);
        GridRow gridRow = gridRows.get(rowIndex);
        gridRow.row = row;
        // first free slot of this row
        int columnIndex = 0;
        int cellsBefore = 0;
        // The first slot without tokens is the cell's start; cellsBefore counts the filled slots
        // that do not continue a span from the left.
        for (; columnIndex < gridRow.cells.size(); columnIndex++) {
            // Slots filled by cells spanning down from earlier rows are already holding tokens, so
            // the new cell starts after them.
            Cell cell = gridRow.cells.get(columnIndex);
            if (!cell.hasTokens()) break;
            if (!cell.leftSpanned) cellsBefore++;
        }
        for (int j = 0; j < rowspan; j++) {
            for (int i = gridRows.size(); i < rowIndex + j + 1; i++) {
                gridRows.add(new GridRow());
            }
            GridRow spannedRow = gridRows.get(rowIndex + j);
            for (int i = 0; i < colspan; i++) {
                // A slot can collect several tokens where spans overlap; getLastToken reports the
                // one added last.
                Cell cell = spannedRow.getCell(columnIndex + i);
                cell.addToken(token);
                if (j > 0) {
                    // Slots after the first row of the span are marked spanned, and slots after
                    // the first column are marked leftSpanned, so only the top-left slot counts as the
                    // cell's origin.
                    cell.spanned = true;
                }
                if (i > 0) {
                    cell.leftSpanned = true;
                }
                // Every column the cell covers that the table already has is marked implicit.
                ColumnBox col = getTable().getColumnAt(columnIndex + i);
                if (col != null) {
                    col.implicit = true;
                }
            }
        }
        // Columns are added when the cell reaches past the table's count, e.g. a table of 2
        // columns gets 1 more for colspan 2 starting at column 1.
        if (getTable().getColumnCount() < columnIndex + colspan) {
            this.getTable().addImplicitColumn(columnIndex + colspan - this.getTable().getColumnCount());
        }
        // The cell learns both its position among cells that start a span in this row and its grid
        // column.
        token.setIndices(cellsBefore, columnIndex);
    }

    public int countRows() {
        if (rows == null) return 0;
        return rows.size();
    }

    public int indexOfRow(TableRowBox row) {
        return rows.indexOf(row);
    }

    public TableRowBox getFirstRow() {
        if (rows == null) return null;
        return rows.get(0);
    }

    /**
     * Pads grid rows up to i and columns up to j, so reading any non-negative slot grows the grid
     * instead of failing; i is the row slot and j the column.
     */
    public Cell getCellSlot(int i, int j) {
        for (int k = gridRows.size(); k < i + 1; k++) {
            gridRows.add(new GridRow());
        }
        return gridRows.get(i).getCell(j);
    }

    /**
     * Returns the first column in row slot i whose last token is the given one, or -1 when none
     * is; the grid rows are padded up to i first.
     */
    public int indexOfToken(int i, TableCellBox token) {
        for (int k = gridRows.size(); k < i + 1; k++) {
            gridRows.add(new GridRow());
        }
        GridRow gridRow = gridRows.get(i);
        for (int j = 0; j < gridRow.cells.size(); j++) {
            if (gridRow.cells.get(j).getLastToken() == token) return j;
        }
        return -1;
    }

    public TableCellBox getToken(int i, int j) {
        return getCellSlot(i, j).getLastToken();
    }

    /**
     * One grid slot; tokens keeps every cell box placed here in order, leftSpanned marks a slot
     * after the first column of a span and spanned one after its first row.
     */
    public static class Cell {
        public Vector<TableCellBox> tokens;
        public boolean leftSpanned;
        public boolean spanned;

        public void addToken(TableCellBox token) {
            if (tokens == null) {
                tokens = new Vector<TableCellBox>();
            }
            tokens.add(token);
        }

        public boolean containsToken(TableCellBox token) {
            return tokens != null && tokens.contains(token);
        }

        public TableCellBox getLastToken() {
            return (!hasTokens()) ? null : tokens.get(tokens.size() - 1);
        }

        boolean hasTokens() {
            return tokens != null && tokens.size() > 0;
        }

        public int getTokenCount() {
            return tokens == null ? 0 : tokens.size();
        }

        @Override
        public String toString() {
            // Three characters per slot: blanks for an ordinary slot, R for a spanned slot with
            // one token, the token count for a spanned slot with several, and X for an empty slot,
            // after a bar for a slot that starts a cell or a space for a leftSpanned one.
            String str = spanned ? (tokens.size() > 1) ? " " + tokens.size() + " " : " R " : "   ";
            str = !hasTokens() ? " X " : str;
            return (leftSpanned ? " " : "|") + str;
        }
    }

    @Override
    public StringBuilder toTreeString(int gLevel, int level) {
        StringBuilder bf = indent(level);
        StringBuilder attrs = new StringBuilder(bf);
        // Prints the tag name, or anonymous when there is no element, then each row one level
        // deeper, then a text grid of the non-empty grid rows between rules.
        attrs.append("<").append(element == null ? "anonymous" : element.getTagName()).append(">\n");
        if (rows != null) {
            for (TableRowBox row : rows) {
                attrs.append(row.toTreeString(gLevel, level + 1));
            }
            appendRule(attrs);
            for (GridRow gridRow : gridRows) {
                if (gridRow.isEmpty()) continue;
                // Columns beyond the table's column count are not printed.
                int nColumns = Math.min(gridRow.cells.size(), getTable().getColumnCount());
                for (int j = 0; j < nColumns; j++) {
                    attrs.append(gridRow.cells.get(j).toString());
                }
                attrs.append("|\n");
                appendRule(attrs);
            }
        }
        return attrs;
    }

    private void appendRule(StringBuilder sb) {
        // Nothing is appended when the table has no column references.
        if (getTable().columnRefs == null) return;
        for (TableBox.ColumnRef colSpec : getTable().columnRefs) {
            sb.append("+---");
            // Each column reference adds "+---" plus "----" for each extra spanned column, e.g.
            // span 2 gives "+-------".
            for (int j = 1; j < colSpec.span; j++) {
                sb.append("----");
            }
        }
        sb.append("+\n");
    }

    public void ensureRowSlots() {
        // Adds grid rows until there is one per row in the list; rows must not be null here.
        for (int i = gridRows.size(); i < rows.size(); i++) {
            gridRows.add(new GridRow());
        }
    }

    public TableRowBox getLastRow() {
        if (rows == null || rows.size() == 0) return null;
        return rows.get(rows.size() - 1);
    }

    /**
     * Lays out every cell whose slot starts it and which is collapsible, in the AlignPercentual
     * phase within the cell's own outer width.
     */
    public void layoutTokens(LayoutState tc) throws IOException {
        if (rows != null) {
            for (GridRow gridRow : gridRows) {
                int nColumns = Math.min(gridRow.cells.size(), getTable().getColumnCount());
                for (int j = 0; j < nColumns; j++) {
                    Cell cell = gridRow.cells.get(j);
                    // Continuation slots are skipped, so each spanning cell is laid out once, from
                    // its top-left slot.
                    if (cell.leftSpanned || cell.spanned) continue;
                    TableCellBox token = cell.getLastToken();
                    if (token == null || !token.collapsible) continue;
                    // The cell's width is pushed for its layout and popped straight after.
                    tc.pushWidth(token.getOuterWidth());
                    token.layout(LayoutPhase.AlignPercentual);
                    tc.popWidth();
                }
            }
        }
    }

    /**
     * An anonymous group takes the table's answer; otherwise the tag flag of the parent element's
     * context decides.
     */
    @Override
    public boolean isTitleVisible(LayoutState tc) {
        return element == null ? getTable().isTitleVisible(tc) : element.getParent().getContext().isTagged();
    }

    @Override
    public void onLayoutEnd2() {
        if (rows != null) {
            // List positions are used directly as grid row slots and each row's child count bounds
            // the columns read; a spanned slot yields the spanning cell's token, so one cell can
            // be visited more than once.
            for (int i = 0; i < rows.size(); i++) {
                for (int j = 0; j < rows.get(i).getChildCount(); j++) {
                    Cell cell = this.getCellSlot(i, j);
                    TableCellBox token = cell.getLastToken();
                    token.onLayoutEnd2();
                }
            }
        }
    }

    @Override
    public int getOrder() {
        int order = 0;
        if (rows != null) {
            // Returns the highest order among the slot tokens read the same way as onLayoutEnd2,
            // or 0 when there are no rows.
            for (int i = 0; i < rows.size(); i++) {
                for (int j = 0; j < rows.get(i).getChildCount(); j++) {
                    Cell cell = this.getCellSlot(i, j);
                    TableCellBox token = cell.getLastToken();
                    order = Math.max(order, token.getOrder());
                }
            }

        }
        return order;
    }

}
