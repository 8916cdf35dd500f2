/*
 * Represents one table row: it sizes, measures for page breaks, tests for blankness and paints the
 * cells that the parent group's slot grid gives to this row. Each pass walks the columns, looks up
 * the slot at (rowIndex2 - startIndex, x), and usually acts only on cells whose parent is this row
 * and whose slot is neither continued nor spanned. render gives each cell its summed column width
 * and sets boxHeight from the tallest single-row cell, and setRowHeights then passes that height
 * back to the cells. equalizeColumns, distributeExtraHeight and growRowSpans fit multi-row cells
 * to the rows they cover. measureContent and renderChildren decide whether the row moves to a new
 * page, and renderBlock and paintDirect draw it. Several lookups are cached in fields, and only
 * the bottom-offset cache is cleared again, by render and by measureContent.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementType;

public class BlockBox extends LayoutBox {

    /**
     * Cells accepted by getChildBox, in the order they were added. The list stays null until
     * getChildBox gets past its display check, and most accessors return 0, null or -1 while it is
     * null.
     */
    ArrayList<TableCellBox> cellBoxes;
    /**
     * Row index within the whole table. Subtracting the parent group's startIndex gives this row's
     * index in the group's slot grid and cells list.
     */
    int rowIndex2;
    /**
     * Largest rowspan seen among this row's own multi-row cells, raised by equalizeColumns. When
     * it is above 1, isBlank, renderBlock and paintDirect also weigh the cells' own heights before
     * skipping the row as off-page.
     */
    int maxSpan;
    /**
     * Adjusted in measureContent when a cell's measured height changes, and set to -1 whenever the
     * row is pushed onto a new page.
     */
    int breakOffset;

    /**
     * Cache for getMaxWidth, holding the largest cell bottom spare found; -1 means not computed
     * yet.
     */
    private int cachedMaxWidth = -1;

    /**
     * Cache for getMaxHeight3, holding the largest cell top spare found; -1 means not computed
     * yet.
     */
    private int cachedMaxHeight = -1;

    /**
     * Cache for getBottomOffset; -1 means stale. It is cleared at the start of render and when
     * measureContent changes boxHeight.
     */
    private int cachedBottomOffset = -1;

    /**
     * Three-state cache for hasForeignChildren: -1 unknown, 0 false, 1 true. Nothing in this class
     * resets it once it is set.
     */
    private byte foreignCache = -1;

    /**
     * Memo for getPreviousBox, filled on the first lookup and replaced when it resolves to a
     * placeholder row.
     */
    private BlockBox previousBox;

    /**
     * Anonymous row with no element; handlePageBreaks returns straight away for such a row.
     */
    public BlockBox() {
        super(null);
    }

    public BlockBox(Element element) {
        super(element);
    }

    @Override
    public LineBreakResult render(Box.LayoutPhase renderOnly) throws IOException {
        cachedBottomOffset = -1;
        LayoutState canvas = getCanvas();
        // Horizontal border spacing, taken off every cell that does not reach the table's last
        // column.
        float cellSpacing = getTable().getBorderSpacingX();
        int firstRow = 0;
        // Reset so that the loop below can take the maximum height afresh.
        boxHeight = 0;
        layoutContent(canvas, 0, 0, false);
        // The box count before the cells render; if it grows, the table is told to keep its
        // content together.
        int preBoxCount = ((canvas.renderedBoxes == null) ? 0 : canvas.renderedBoxes.size());
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned) {
                int w = 0;
                // Sums the widths of the spanned columns. With offsets [0,50,120,200], a colspan-2
                // cell at x=1 gets (120-50)+(200-120)=150.
                for (int ix = 0; ix < cBox.getColSpan(); ix++) {
                    w += getTable().columnOffsets[x + ix + 1] - getTable().columnOffsets[x + ix];
                }
                // The cell ends before the last column, so spacing is subtracted and the int cast
                // truncates: 150 - 4.5 gives 145. A cell in the last column of a self-painted
                // table gets one extra unit instead.
                if (x + cBox.getColSpan() < getTable().columnOffsets.length - 1) {
                    w = (int) (w - cellSpacing);
                } else {
                    if (isSelfPainted()) {
                        w++;  // this adjusts the table boundaries
                    }
                }
                // Moves x past the spanned columns, so the loop's increment lands on the first
                // column after this cell.
                x += (cBox.getColSpan() - 1);
                // we pass full allocated cell width here
                boolean oldStretchValue = canvas.cannotStretch;
                canvas.cannotStretch = true;
                canvas.pushWidth(w);
                cBox.render(renderOnly);
                canvas.popWidth();
                canvas.cannotStretch = oldStretchValue;
                // now we have to save the size of the whole cell
                cBox.setWidth(w);
                // Only single-row cells set the row height; multi-row cells are fitted later by
                // equalizeColumns and related passes.
                if (cBox.getRowSpan() == 1) {
                    boxHeight = Math.max(boxHeight, cBox.getMaxHeight2());
                }
            }
        }
        int postBoxCount = ((canvas.renderedBoxes == null) ? 0 : canvas.renderedBoxes.size());
        if (postBoxCount > preBoxCount) {
            getTable().keepTogether = true;
        }
        // Heights are pushed to the cells only after every cell has been measured, so all of them
        // get the final boxHeight.
        setRowHeights();
        handlePageBreaks(canvas);
        return LineBreakResult.OK;
    }

    @Override
    public void collectAnchors(Map<String, Box> anchors) {
        if (cellBoxes == null) {
            return;
        }
        for (TableCellBox cb : cellBoxes) {
            collectAnchor(anchors, cb);
            cb.collectAnchors(anchors);
        }
    }

    @Override
    protected LineBreakResult handlePageBreaks(LayoutState canvas) throws IOException {
        if (element == null) {
            return LineBreakResult.OK;
        }
        LayoutState.Placement b = null;

        BlockBox pRow = getPreviousBox();
        // For self-painted tables the start cursor is shifted by half the previous row's
        // getMaxWidth, using integer division (7 gives 3). Other tables use 0.
        int pShift = (getTable().isSelfPainted()
                ? ((pRow != null && pRow.getMaxWidth() > 0) ? pRow.getMaxWidth() / 2 : 0)
                : 0);

        // The same half-value shift, taken from this row, applies to the end cursor.
        int tShift = (getTable().isSelfPainted()
                ? ((getMaxWidth() > 0) ? getMaxWidth() / 2 : 0)
                : 0);

        AttributeValue cssVal = element.getBorderStyle();
        if (cssVal == CssDisplay.ALWAYS) {
            b = createCursorAt(true, pShift);
        } else if (cssVal == CssDisplay.LEFT) {
            b = createCursorAt(true, pShift);
        } else if (cssVal == CssDisplay.RIGHT) {
            b = createCursorAt(true, pShift);
        }
        AttributeValue cssVal2 = element.getMargin();
        if (cssVal2 == CssDisplay.ALWAYS) {
            b = createCursorAt(false, tShift);
        } else if (cssVal2 == CssDisplay.LEFT) {
            b = createCursorAt(false, tShift);
        } else if (cssVal2 == CssDisplay.RIGHT) {
            b = createCursorAt(false, tShift);
        }
        if (b != null) {
            canvas.addEntry(b);
        }
        return LineBreakResult.OK;
    }

    @Override
    public int measureContent(LayoutState.Placement cursor) throws IOException {

        PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.setOffset(offset);
        int mh = boxHeight;
        float y = canvas.getCurrentY();

        int cp = cursor.getPosition();
        int bottom = getBottomOffset();
        // The row ends more than 20 units above the cursor, so there is nothing to do. With y=100,
        // bottom=30 and cp=160, 130 < 140 skips the row.
        if (y + bottom < cp - 20) {
            canvas.resetCurrentBox();
            return canvas.getPageShift();
        }

        // A break before the row is considered when breaks are allowed, when page-break-before is
        // always, or for a placeholder row.
        if (allowsBreakBefore() || element.getStyle().getCssValue("page-break-before") == CssDisplay.ALWAYS
                || this instanceof PlaceholderRender) {
            int headerHeight = getTable().getHeaderHeight(true);
            // A repeated header is kept only if breaks are allowed, every column holds a cell that
            // starts in this row, and the header fits in 4/5 of the page. On a 1000-unit page a
            // header taller than 800 is dropped.
            if (!allowsBreakBefore() || hasForeignChildren() || headerHeight > canvas.getPageHeight() * 4F / 5F) {
                headerHeight = 0;
            }
            if (cursor.containsBox(this)) {
                // The cursor already sits at this row's end while a header repeats, so the break
                // offset is cleared and the cursor is invalidated instead of moving the row.
                if (cursor.isEnd && headerHeight > 0 && this != getTable().getFirstCell()) {
                    breakOffset = -1;
                    canvas.resetCurrentBox();
                    canvas.setFirstLine();
                    cursor.invalidate();
                    return canvas.getPageShift();
                }
            } else {
                int ts = 0;
                // The cursor marks the end of the previous row, so this row is moved to start at
                // the cursor, below any repeated header and top spacing.
                if (!cursor.isEnd && cursor.box == getPreviousBox()) {
                    offset.setPosition(cp - y + headerHeight + computeTopSpacing(cursor));
                    breakOffset = -1;
                    canvas.resetCurrentBox();
                    canvas.setFirstLine();
                    return canvas.getPageShift();
                } else if (cp < y + bottom && bottom + headerHeight < canvas.getPageHeight()
                        && cp >= y - (ts = computeTopSpacing(cursor))) {
                    offset.setPosition(cp - y + headerHeight + ts);
                    breakOffset = -1;
                    canvas.resetCurrentBox();
                    canvas.setFirstLine();
                    return canvas.getPageShift();
                }
            }
        }
        // Re-measures each non-spanned cell owned by this row. Unlike render, this pass also
        // includes continued slots.
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.spanned) {
                int oh = cBox.getMaxHeight2();
                cBox.measureContent(cursor);
                int nh = cBox.getMaxHeight2();
                if (nh != oh) {
                    // Keeps breakOffset at the same distance from the cell's bottom: oh=100,
                    // breakOffset=60 and nh=130 give 90.
                    breakOffset = nh - (oh - breakOffset);
                }
                if (cBox.getRowSpan() == 1) {
                    boxHeight = Math.max(boxHeight, nh);
                }
            }
        }
        // When the height changed, the bottom-offset cache is cleared and heights are reapplied,
        // leaving the cells' vertical alignment offsets unchanged.
        if (mh != boxHeight) {
            cachedBottomOffset = -1;
            setRowHeights(true);
        }
        canvas.resetCurrentBox();
        return canvas.getPageShift();
    }

    /**
     * For self-painted tables the spacing is half of the largest top spare, rounded up, with small
     * values pulled down. mh=5 gives 3 and mh=4 gives 2. mh=2 gives 1-1=0, and mh=0 gives 1-3,
     * clamped to 0. Other tables use the table's cell spacing.
     */
    public int computeTopSpacing(LayoutState.Placement cursor) throws IOException {
        int ts = 0;
        int mh = getMaxHeight3();
        int s;
        if (isSelfPainted()) {
            s = ((mh - 1) / 2) + 1;
            if (mh < 3) {
                s = s - (3 - mh);
                if (s < 0) {
                    s = 0;
                }
            }
            // A zero spacing is widened to the whole top spare when the cursor ends the previous
            // row and the row contains slots it does not own.
            if (s == 0 && cursor.box == getPreviousBox() && !cursor.isEnd && hasForeignChildren()) {
                s = mh;
            }
        } else {
            s = getTable().getCellSpacing();
        }
        return s;
    }

    /**
     * True when any column's slot is empty, owned by another row, or spanned, that is, when not
     * every column holds a cell starting in this row. The first answer is memoized in
     * foreignCache.
     */
    private boolean hasForeignChildren() {
        if (foreignCache >= 0) {
            return foreignCache > 0;
        }
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox == null || cBox.getParent() != this || cSlot.spanned) {
                foreignCache = 1;
                return true;
            }
        }
        foreignCache = 0;
        return false;
    }

    /**
     * Delegates to the table's isHeaderCell; renderBlock passes the result to drawBlock.
     */
    public boolean isTopLevel() {
        return getTable().isHeaderCell(this);
    }

    @Override
    public LayoutState.Placement createCursorAt(boolean start, int offset) throws IOException {
        if (start == false) {
            LayoutState.Placement b
                    = super.createCursorAt(start, offset);
            return b;
        }
        BlockBox cc = getPreviousBox();
        if (cc != null) {
            return cc.createCursorAt(false, offset);
        }
        return getParentGroup().createCursorAt(start, offset);
    }

    /**
     * True when any slot in this row is spanned or holds a cell with rowspan above 1, whichever
     * row owns that cell. renderBlock skips drawDecorated in that case.
     */
    boolean hasMultiRowChild() throws IOException {
        int cs = getTable().getColumnCount2();
        int r1 = rowIndex2 - getParentGroup().startIndex;
        RowRenderer.CellSlot s;
        for (int i = 0; i < cs; i++) {
            s = getParentGroup().slotAt(r1, i);
            if (s != null && (s.spanned || s.getBox() != null && s.getBox().getRowSpan() > 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance from this row's top to the bottom of its deepest own cell: its own height plus the
     * heights of every further row that its cells span. At rowIndex2=3 with a rowspan-3 cell, rows
     * 4 and 5 are added. A row the table returns as null adds nothing.
     */
    int getBottomOffset() throws IOException {
        if (cachedBottomOffset >= 0) {
            return cachedBottomOffset;
        }
        cachedBottomOffset = getHeight2();
        int cs = getTable().getColumnCount2();
        int mb = rowIndex2;
        int r1 = rowIndex2 - getParentGroup().startIndex;
        RowRenderer.CellSlot s;
        for (int i = 0; i < cs; i++) {
            s = getParentGroup().slotAt(r1, i);
            if (s != null && s.getBox() != null && s.getBox().getParent() == this) {
                mb = Math.max(mb, (rowIndex2 + s.getBox().getRowSpan() - 1));
            }
        }
        if (rowIndex2 != mb) for (int i = rowIndex2 + 1; i <= mb; i++) {
            BlockBox rbx = getTable().getRow(i);
            if (rbx != null) {
                cachedBottomOffset += rbx.getHeight2();
            }
        }
        return cachedBottomOffset;
    }

    @Override
    public LineBreakResult renderChildren(List<LayoutState.Placement> boxes, int fy, int height) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.setOffset(offset);

        int bottom = getBottomOffset();
        float y = canvas.getCurrentY();
        // Skips a row that ends more than 20 units above the slice or starts more than a page
        // below it.
        if (y + bottom < fy - 20 || y > fy + canvas.getPageHeight()) {
            canvas.resetCurrentBox();
            return result;
        }

        if (allowsBreakBefore()) {
            BlockBox pRow = getPreviousBox();
            int headerHeight = getTable().getHeaderHeight(false);
            // As in measureContent, a header taller than 4/5 of the page is not repeated. A kept
            // header also counts the spacing under its last line.
            if (headerHeight > canvas.getPageHeight() * 4F / 5F) {
                headerHeight = 0;
            }
            if (headerHeight > 0) {
                headerHeight += getTable().getCellSpacing();  // last line + spacing
            }
            int prMaxWidth = (pRow != null) ? pRow.getMaxWidth() : 0;
            int prHeight = (pRow != null) ? pRow.getHeight2() : 0;
            // Break shift for self-painted tables, rounded up and plus one: prMaxWidth 7 gives
            // (8/2)+1 = 5.
            int pShift = (getTable().isSelfPainted()
                    ? (prMaxWidth > 0) ? (((prMaxWidth + 1) / 2) + 1) : 0
                    : 0);
            // With foreign slots only this row's own height is counted; otherwise the full span
            // plus the repeated header must fit.
            int mh = ((hasForeignChildren()) ? getHeight2() : bottom + headerHeight);
            // A break is needed unless the first row is itself taller than a page. It applies when
            // the row overflows the slice, or when it starts near the slice top and overflows with
            // its span, and rows with foreign slots break only if they fit on a page.
            if (!(mh >= canvas.getPageHeight() && this == getTable().getFirstCell())
                    && ((y + bottom > fy + height || y - prHeight < fy && y + mh > fy + height))
                    && (!hasForeignChildren() || mh < canvas.getPageHeight())) {
                boolean alreadyBroken = false;
                LayoutState.Placement cursor = null;
                // The first row breaks at the table's start. A cursor already at position 0 means
                // the table begins the page, so no break is added.
                if (this == getTable().getFirstCell()) {
                    cursor = getTable().createCursorAt(true, 0);
                    if (cursor.getPosition() == 0) {
                        alreadyBroken = true;
                    }
                } else {
                    cursor = createCursorAt(true, pShift);
                }
                // The cursor is compared with the queued and the already rendered placements, so
                // the same break is requested only once.
                for (LayoutState.Placement p : boxes) {
                    if (p.box == cursor.box && p.isEnd == cursor.isEnd) {
                        alreadyBroken = true;
                    }
                }
                if (!alreadyBroken) {
                    for (LayoutState.Placement p : canvas.renderedBoxes) {
                        if (p.box == cursor.box && p.isEnd == cursor.isEnd) {
                            alreadyBroken = true;
                        }
                    }
                }
                if (!alreadyBroken) {
                    // Queues the break, forces a table page break and returns a non-OK result
                    // without rendering the cells.
                    boxes.add(cursor);
                    canvas.resetCurrentBox();
                    getTable().forcePageBreak = true;
                    return new LineBreakResult(1, canvas);
                }
            }
        }
        int pc = boxes.size();
        RowRenderer.CellSlot s;
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            s = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = s.getBox();
            // Each non-continued, non-spanned cell adds its own placements. Here the last non-OK
            // result returned by a cell becomes the row's result.
            if (cBox != null && !s.continued && !s.spanned) {
                LineBreakResult nr = cBox.renderChildren(boxes, fy, height);
                if (nr != LineBreakResult.OK) {
                    result = nr;
                }
            }
        }
        int npc = boxes.size();
        // The same keep-together rule as in render: if cells added placements, the table keeps
        // together.
        if (npc > pc) {
            getTable().keepTogether = true;
        }
        canvas.resetCurrentBox();
        return result;
    }

    @Override
    public int getExtraWidth() throws IOException {
        return getMaxHeight3() / 2 + getTopSpare() + getTopOffset();
    }

    @Override
    public int getLevel() throws IOException {
        return ((offset != null) ? (int)offset.getX(): 0) + getParentGroup().getLevel();
    }

    @Override
    public int getAbsoluteY() throws IOException {
        return ((offset != null) ? (int)offset.getY(): 0) + getParentGroup().getAbsoluteY();
    }

    public void setRowIndex2(int rowIndex2) {
        this.rowIndex2 = rowIndex2;
    }


    public void setRowHeights() throws IOException {
        setRowHeights(false);
    }

    /**
     * Gives every single-row cell owned by this row the row's boxHeight. Unless leaveOffset is
     * set, it also recomputes breakOffsetY for alignment. An auto cell is centred (boxHeight 60
     * and content 40 give 10), and a bottom-aligned cell gets the full gap of 20. Other alignments
     * keep their offset.
     */
    public void setRowHeights(boolean leaveOffset) throws IOException {
        RowRenderer.CellSlot s;
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            s = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = s.getBox();
            if (cBox != null && cBox.getParent() == this && !s.continued && !s.spanned && cBox.getRowSpan() == 1) {
                cBox.setHeight(boxHeight);
                if (!leaveOffset) {
                    if (cBox.isAutoValue()) {
                        cBox.breakOffsetY = (int)(cBox.boxHeight - cBox.contentHeight) / 2;
                    } else if (cBox.isBottomAligned()) {
                        cBox.breakOffsetY = (int)(cBox.boxHeight - cBox.contentHeight);
                    }
                }
            }
        }
    }

    public void equalizeColumns() throws IOException {
        equalizeColumns(false);
    }

    /**
     * Fits this row's multi-row cells in two passes. The first pass records, for each rowspan
     * value, the tallest max height among cells with that span. The second pass makes the spanned
     * rows tall enough and sets each cell to the span height.
     */
    public void equalizeColumns(boolean leaveOffset) throws IOException {
        Map<Integer,Integer> multiSpans = null;
        int cs = getTable().getColumnCount2();
        for (int x = 0; x < cs; x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned && cBox.getRowSpan() >= 2) {
                maxSpan = Math.max(maxSpan, cBox.getRowSpan());
                if (multiSpans == null) {
                    multiSpans = new HashMap<>();
                }
                int bh = cBox.getMaxHeight2();
                Integer mb = multiSpans.get(cBox.getRowSpan());
                if (mb == null) {
                    mb = 0;
                }
                bh = Math.max(mb, bh);
                multiSpans.put(cBox.getRowSpan(), bh);
            }
        }
        for (int x = 0; x < cs; x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned && cBox.getRowSpan() >= 2) {
                maxSpan = Math.max(maxSpan, cBox.getRowSpan());
                // The span's last row is clamped to the group's last row, so a rowspan that
                // reaches past the group ends at the group's end.
                int rspan = Math.min(getParentGroup().cells.size() - 1,
                        rowIndex2 - getParentGroup().startIndex + cBox.getRowSpan() - 1);
                BlockBox lastBox = getParentGroup().cells.get(rspan);
                // offset X serves as the vertical position here: the span runs from this row's X
                // to the last row's X plus its height.
                int fy = (int)offset.getX();
                int ly = (int)lastBox.offset.getX() + lastBox.getHeight2();
                int ch = ly - fy;
                // Any cell that reaches this line was recorded in the first pass, so the map
                // lookup finds its rowspan key.
                int bh = ((multiSpans == null) ? 0 : multiSpans.get(cBox.getRowSpan()));
                // A span that is too short is grown by the deficit plus one: fy=0, ly=80 and
                // bh=100 resize the range by 21. The span is then measured again.
                if (ch < bh) {
                    getParentGroup().resizeRange(rowIndex2 - getParentGroup().startIndex, rspan,
                            bh - ch + 1);
                    ly = (int)lastBox.offset.getX() + lastBox.getHeight2();
                    ch = ly - fy;
                }
                cBox.setHeight(ch);
                if (!leaveOffset) {
                    if (cBox.isAutoValue()) {
                        cBox.breakOffsetY = (int)(cBox.boxHeight - cBox.contentHeight) / 2;
                    } else if (cBox.isBottomAligned()) {
                        cBox.breakOffsetY = (int)(cBox.boxHeight - cBox.contentHeight);
                    }
                }
            }
        }
    }

    /**
     * Appends the slots of this row's own multi-row cells to the caller's list and returns that
     * same list.
     */
    public ArrayList<RowRenderer.CellSlot> collectMultiSpanCells(ArrayList<RowRenderer.CellSlot> cells)
            throws IOException {
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned
                    && cBox.getRowSpan() >= 2) {
                cells.add(cSlot);
            }
        }
        return cells;
    }

    /**
     * For each multi-row cell of this row, compares the cell's max height with the height its rows
     * currently cover. A shortfall moves the last spanned row, and a cell that already fits takes
     * the covered height.
     */
    public void distributeExtraHeight() throws IOException {
        int rspan;
        TableCellBox cBox;
        BlockBox lastBox;
        int ch, ly, fy;
        int maxY = -1;
        RowRenderer.CellSlot s;
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            s = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            cBox = s.getBox();
            if (cBox != null && cBox.getParent() == this && !s.continued && !s.spanned
                    && cBox.getRowSpan() >= 2) {
                maxY = Math.max(maxY, cBox.getMaxHeight2());
                rspan = Math.min(getParentGroup().cells.size() - 1,
                        rowIndex2 - getParentGroup().startIndex + cBox.getRowSpan() - 1);
                lastBox = getParentGroup().cells.get(rspan);
                fy = (int)offset.getX();
                ly = (int)lastBox.offset.getX() + lastBox.getHeight2();
                // The shortfall: a max height of 120 over rows covering 90 gives 30.
                int ch2 = cBox.getMaxHeight2() - (ly - fy);  // missing height
                if (ch2 > 0) {
                    // After the last row moves, earlier multi-row cells in this row (columns
                    // before x) whose span now exceeds boxHeight are set to their span height.
                    lastBox.offset.setPosition(ch2);
                    int n;

                    RowRenderer.CellSlot s2;
                    TableCellBox cBox2;
                    BlockBox lastBox2;
                    for (n = 0; n < x; n++) {
                        s2 = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, n);
                        cBox2 = s2.getBox();
                        if (cBox2 != null && cBox2.getParent() == this && !s2.continued && !s2.spanned
                                && cBox2.getRowSpan() >= 2) {
                            rspan = Math.min(getParentGroup().cells.size() - 1,
                                    rowIndex2 - getParentGroup().startIndex + cBox2.getRowSpan() - 1);
                            lastBox2 = getParentGroup().cells.get(rspan);
                            fy = (int)offset.getX();
                            ly = (int)lastBox2.offset.getX() + lastBox2.getHeight2();
                            ch = boxHeight - (ly - fy);
                            if (ch < 0) {
                                cBox2.setHeight(ly - fy);
                            }
                        }
                    }
                } else {
                    cBox.setHeight(ly - fy);
                }
            }
        }
        // A row of zero height with taller multi-row cells is grown to the tallest one, and the
        // group grows by the same amount.
        if (boxHeight == 0 && maxY > boxHeight) {
            if (maxY - boxHeight > 0) {
                getParentGroup().resizeTo(getParentGroup().getHeight2() + maxY - boxHeight);
            }
            resizeTo(maxY);
        }
    }

    /**
     * Stretches each multi-row cell of this row to its span height when the span is taller than
     * the cell's max height. A cell is never shrunk here.
     */
    public void growRowSpans() throws IOException {
        BlockBox lowerBox;
        RowRenderer.CellSlot cSlot;
        TableCellBox cBox;
        int rspan,ly,fy,ch;
        FloatPoint lowerPoint;
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            cSlot = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned
                    && cBox.getRowSpan() >= 2) {
                rspan = Math.min(getParentGroup().cells.size() - 1,
                        rowIndex2 - getParentGroup().startIndex + cBox.getRowSpan() - 1);
                lowerBox = getParentGroup().cells.get(rspan);
                lowerPoint = lowerBox.offset;
                fy = (int)offset.getX();
                ly = (int)lowerPoint.getX() + lowerBox.getHeight2();
                ch = ly - fy - cBox.getMaxHeight2();
                if (ch > 0) {
                    cBox.setHeight(ly - fy);
                }
            }
        }
    }

    @Override
    public void addOffset(int offset) throws IOException {
        boxHeight += offset;
        setRowHeights();
    }

    /**
     * Largest top spare among all boxes in occupied, non-continued slots, including spanned slots
     * and cells of other rows, compared with the row's own. The cache excludes the row's own
     * spare, which is applied on each return.
     */
    public int getMaxHeight3() throws IOException {
        if (cachedMaxHeight >= 0) {
            return cachedMaxHeight;
        }
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            if (cSlot.getBox() != null && !cSlot.continued) {
                for (TableCellBox cb : cSlot.boxes) {
                    cachedMaxHeight = Math.max(cachedMaxHeight, cb.getTopSpare());
                }
            }
        }
        return Math.max(cachedMaxHeight, getTopSpare());
    }

    /**
     * The same scheme as getMaxHeight3, but over bottom spares.
     */
    public int getMaxWidth() throws IOException {
        if (cachedMaxWidth >= 0) {
            return cachedMaxWidth;
        }
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            if (cSlot.getBox() != null && !cSlot.continued) {
                for (TableCellBox cb : cSlot.boxes) {
                    cachedMaxWidth = Math.max(cachedMaxWidth, cb.getBottomSpare());
                }
            }
        }
        return Math.max(cachedMaxWidth, getBottomSpare());
    }

    @Override
    public boolean isBlank() throws IOException {
        boolean blank = true;
        PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.setOffset(offset);
        FloatPoint op = canvas.newOffsetBox();
        int mh = 0;
        // With multi-row cells the tallest cell is used, so a row starting above the page still
        // counts if its span reaches into the page.
        if (maxSpan > 1) {
            for (int x = 0; x < getTable().getColumnCount2(); x++) {
                RowRenderer.CellSlot cSlot
                        = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
                TableCellBox cBox = cSlot.getBox();
                if (cBox != null && cBox.getParent() == this && !cSlot.continued
                        && !cSlot.spanned) {
                    mh = Math.max(mh, cBox.getHeight2());
                }
            }
        }
        if (op.getX() + Math.max(mh, getHeight2()) <= 0) {
            canvas.resetCurrentBox();
            return blank;
        }

        // Outside strict mode, a row whose top plus largest top spare reaches the page bottom is
        // treated as blank.
        if (!canvas.isStrictMode() && op.getX() + getMaxHeight3() >= canvas.getPageHeight()) {
            canvas.resetCurrentBox();
            return blank;
        }

        if (op.getX() + boxHeight < 0 && maxSpan < 2) {
            canvas.resetCurrentBox();
            return blank;
        }

        if (hasDecoration()) {
            canvas.resetCurrentBox();
            return false;
        }

        // Only a background colour with non-zero alpha makes the row non-blank.
        Color2 bg = element.getStyle().getColor("background-color", (Color2) null);
        if (bg != null && bg.alpha > 0) {
            canvas.resetCurrentBox();
            return false;
        }

        if (element.getStyle().getCssValue("background-image") != null) {
            canvas.resetCurrentBox();
            return false;
        }

        boolean rtl = (getElement2().isRtl());
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned) {
                if (op.getX() + cBox.getHeight2() < 0) {
                    continue;
                }
                // Right-to-left tables mirror the column position by subtracting the cell's
                // getHeight: contentWidth 500, offset 100 and getHeight 80 give 320.
                float of = (rtl) ? getTable().getContentWidth() - getTable().columnOffsets[x] - cBox.getHeight()
                        : getTable().columnOffsets[x];
                canvas.setOffset(new FloatPoint(of, 0));
                boolean bb = cBox.isBlank();
                canvas.resetCurrentBox();
                if (!bb) {
                    // The first non-blank cell decides the answer and stops the scan.
                    blank = bb;
                    break;
                }
            }
        }
        canvas.resetCurrentBox();
        return blank;
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        LineBreakResult result = LineBreakResult.OK;

        PageRenderer canvas = (PageRenderer) getCanvas();
        // The row takes the table's total width, truncated to int.
        int contentWidth = (int)getTable().getTotalWidth();
        setWidth(contentWidth);

        canvas.setOffset(offset);
        FloatPoint op = canvas.newOffsetBox();

        int mh = 0;
        if (maxSpan > 1) {
            for (int x = 0; x < getTable().getColumnCount2(); x++) {
                RowRenderer.CellSlot cSlot = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
                TableCellBox cBox = cSlot.getBox();
                if (cBox != null && cBox.getParent() == this && !cSlot.continued
                        && !cSlot.spanned) {
                    mh = Math.max(mh, cBox.getHeight2());
                }
            }
        }
        if (op.getX() + Math.max(mh, getHeight2()) <= 0) {
            canvas.resetCurrentBox();
            return result;
        }

        float opacity = element.getStyle().getFloat("opacity", 1);
        if (opacity < 1) {
            canvas.setOpacity(opacity);
        }

        // Outside strict mode, a row that reaches the page bottom returns a break result built
        // from the canvas instead of painting.
        if (!canvas.isStrictMode() && op.getX() + getMaxHeight3() >= canvas.getPageHeight()) {
            LineBreakResult nbrResult = new LineBreakResult(canvas);
            if (opacity < 1) {
                canvas.flushTable();
            }
            canvas.resetCurrentBox();
            return nbrResult;
        }

        if (op.getX() + boxHeight < 0 && maxSpan < 2) {
            if (opacity < 1) {
                canvas.flushTable();
            }
            canvas.resetCurrentBox();
            return result;
        }

        // before drawing the block itself
        if (cellBoxes != null && !cellBoxes.isEmpty()) {  // both conditions have to be checked
            // The border box opens only in render passes up to 0. TOC tables use the other
            // drawBlock overload, and the closing step below mirrors this choice.
            if (isBorderBox(canvas) && canvas.renderPass <= 0) {
                if (getTable().getElement2().getTag() != ElementType.TOC) {
                    canvas.drawBlock(null, null, false, false, isTopLevel(),
                            computeDashPositions(canvas), getBoxWidth(), getMaxHeight2(),
                            getLang(), null);
                } else {
                    canvas.drawBlock(-3, false, "", -1, computeDashPositions(canvas),
                            getBoxWidth(), getMaxHeight2(),
                            null, getLang(), "TOC", false);
                }
            }
        }

        LineBreakResult inner = null;
        boolean rtl = (getElement2().isRtl());
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cSlot = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox cBox = cSlot.getBox();
            if (cBox != null && cBox.getParent() == this && !cSlot.continued && !cSlot.spanned) {
                // Cells that end above the page are skipped; the first non-OK cell result becomes
                // the row's result.
                if (op.getX() + cBox.getHeight2() < 0) {
                    continue;
                }
                float of = (rtl) ? getTable().getContentWidth() - getTable().columnOffsets[x] - cBox.getHeight()
                        : getTable().columnOffsets[x];
                canvas.setOffset(new FloatPoint(of, 0));

                inner = cBox.renderBlock();
                canvas.resetCurrentBox();

                if (inner != LineBreakResult.OK) {
                    if (result == LineBreakResult.OK) {
                        result = inner;
                    }
                }
            }
        }

        if (cellBoxes != null && !cellBoxes.isEmpty()) {
            // after drawing the cell content - simply close border box
            if (isBorderBox(canvas) && canvas.renderPass <= 0) {
                if (getTable().getElement2().getTag() != ElementType.TOC) {
                    canvas.finishInlineBox();
                } else {
                    canvas.drawBlock(null, false);
                }
            }
        }
        // continue with border decorations
        if (cellBoxes != null && !hasMultiRowChild()) {
            drawDecorated(canvas);
        }

        if (opacity < 1) {
            canvas.flushTable();
        }
        canvas.resetCurrentBox();
        return result;
    }

    /**
     * A borders-only paint pass that does nothing after render pass 1. It uses the same off-page
     * and opacity rules as renderBlock, except that overflow is judged from the canvas cursor.
     */
    public LineBreakResult paintDirect(PageRenderer canvas) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        if (canvas.renderPass > 1) {
            return result;
        }
        int contentWidth = (int)getTable().getTotalWidth();
        setWidth(contentWidth);

        canvas.setOffset(offset);
        FloatPoint op = canvas.newOffsetBox();

        int mh = 0;
        if (maxSpan > 1) {
            for (int x = 0; x < getTable().getColumnCount2(); x++) {
                RowRenderer.CellSlot cSlot
                        = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
                TableCellBox cBox = cSlot.getBox();
                if (cBox != null && cBox.getParent() == this && !cSlot.continued
                        && !cSlot.spanned) {
                    mh = Math.max(mh, cBox.getHeight2());
                }
            }
        }
        if (op.getX() + Math.max(mh, getHeight2()) <= 0) {
            canvas.resetCurrentBox();
            return result;
        }

        if (!canvas.isStrictMode() && canvas.getCursorY() + 1 > canvas.getPageHeight()) {
            canvas.resetCurrentBox();
            return result;
        }

        float opacity = element.getStyle().getFloat("opacity", 1);
        if (opacity < 1) {
            canvas.setOpacity(opacity);
        }

        // continue with border decorations
        if (cellBoxes != null) {
            drawBorders(canvas);
        }

        if (opacity < 1) {
            canvas.flushTable();
        }
        canvas.resetCurrentBox();
        return result;
    }

    @Override
    public Box getChildBox(Box box) throws IOException {
        if (box == null) {
            return null;
        }
        if (box.element.getDisplay() == CssDisplay.NONE) {
            return null;
        }
        TableCellBox tc;
        // Created after the null and display checks, so a later rejected box can leave a non-null
        // but empty list.
        if (cellBoxes == null) {
            cellBoxes = new ArrayList<>();
        }
        if (box instanceof TableCellBox) {
            tc = (TableCellBox)box;
            cellBoxes.add(tc);
            box.setParent(this);
            RowRenderer parent2 = getParentGroup();
            if (parent2 != null) {
                parent2.addBox((TableCellBox)box, this);
            }
        } else if (box instanceof TableBox) {
            // The wrapper cell reuses the nested table's element and becomes that table's parent
            // before it adopts it.
            tc = new TableCellBox(box.element);  // auto-generated table cell...
            tc.setParent(this);
            cellBoxes.add(tc);
            box.setParent(tc);  // borders/padding should start at the border correctly
            box = tc.getChildBox(box);
            RowRenderer parent2 = getParentGroup();
            if (parent2 != null) {
                parent2.addBox(tc, this);
            }
        } else if (box instanceof PageBreakRenderer) {
            getParentGroup().getChildBox(box);
            getParentGroup().invalidateLayout();
            return box;
        } else {
            return null;
        }
        // balance border spares with the neighbouring cells - only for self-painted tables
        if (isSelfPainted()) {
            float containerW = availableWidth;
            TableCellBox tLeft = tc.getPreviousCell();
            TableCellBox tRight = tc.getNextCell();
            HashSet hs = tc.getSpannedCells();
            if (tLeft == null) {  // first cell, check the left
                int leftSpareB = tc.getLeftSpare();
                int leftSpareT = getTable().getLeftSpare();
                if (leftSpareT > leftSpareB) {  // neighbour's spare is greater, adjust
                    tc.addLeadingSpace((leftSpareT - leftSpareB + 1) / 2, containerW);
                } else if (leftSpareB > leftSpareT) {
                    int spare = (leftSpareB - leftSpareT + 1) / 2;
                    getTable().growLeftSpace((float) spare, containerW);
                }
            } else {
                int leftSpareB = tc.getLeftSpare();
                int leftSpareT = tLeft.getRightSpare();
                if (leftSpareT > leftSpareB) {  // neighbour's spare is greater, adjust
                    tc.addLeadingSpace((leftSpareT - leftSpareB + 1) / 2, containerW);
                } else if (leftSpareB > leftSpareT) {
                    tLeft.addTrailingSpace((leftSpareB - leftSpareT + 1) / 2, containerW);
                }
            }
            if (tRight != null) {
                int rightSpareB = tc.getRightSpare();
                int rightSpareT = tRight.getLeftSpare();
                if (rightSpareT > rightSpareB) {  // neighbour's spare is greater, adjust
                    tc.addTrailingSpace((rightSpareT - rightSpareB + 1) / 2, containerW);
                } else if (rightSpareB > rightSpareT) {
                    tRight.addLeadingSpace((rightSpareB - rightSpareT + 1) / 2, containerW);
                }
            }
            // With a spanned-cell set, the top spare is balanced against each spanned cell's
            // bottom spare. Without one, it is balanced against the table's top spare.
            if (hs != null) {
                int topSpareB = tc.getTopSpare();
                if (hs != null && hs.size() > 0) {
                    for (TableCellBox tcx : (HashSet<TableCellBox>) hs) {
                        if (tcx == null) {
                            continue;
                        }
                        int tMostSpareT = tcx.getBottomSpare();
                        if (tMostSpareT > topSpareB) {
                            tc.addTopSpace((tMostSpareT - topSpareB + 1) / 2, containerW);
                            continue;
                        }
                        if (topSpareB > tMostSpareT) {
                            tcx.addBottomSpace((topSpareB - tMostSpareT + 1) / 2, containerW);
                        }
                    }
                }
            } else {
                int topSpareB = tc.getTopSpare();
                int topSpareT = getTable().getTopSpare();
                if (topSpareT > topSpareB) {
                    tc.addTopSpace((topSpareT - topSpareB + 1) / 2, containerW);
                } else if (topSpareB > topSpareT) {
                    int spare = (topSpareB - topSpareT + 1) / 2;
                    getTable().growTopSpace(spare, containerW);
                }
            }
        }
        return box;
    }

    /**
     * Balances the last added cell's right spare against the table's right spare on self-painted
     * tables. A double right border adds the larger spare as an extra gap: a cell spare of 2
     * against a table spare of 6 gives (6-2+1)/2 + 6 = 8.
     */
    public void adjustRightBorder() throws IOException {
        if (cellBoxes == null || cellBoxes.size() == 0) {
            return;
        }
        if (!isSelfPainted()) {
            return;
        }
        float containerW = availableWidth;
        TableCellBox last = cellBoxes.get(cellBoxes.size() - 1);
        int rSpareB = last.getRightSpare();
        int rSpareT = getTable().getRightSpare();
        int doubleGap = 0;
        String rStyle = last.getComputedStyle().getString(
                "border-right-style", "none");
        if ("double".equals(rStyle)) {
            doubleGap = Math.max(rSpareB, rSpareT);
        }
        if (rSpareT > rSpareB) {  // table's spare is greater, adjust
            last.addTrailingSpace((rSpareT - rSpareB + 1) / 2
                + doubleGap, containerW);
        } else if (rSpareB > rSpareT) {
            int spare = (rSpareB - rSpareT + 1) / 2 + doubleGap;
            getTable().growRightSpace(spare, containerW);
        }
    }

    /**
     * Applies adjustRightBorder first. It then balances each occupied, non-continued slot's bottom
     * spare against the table's, here rounding half the difference down: 5 against 2 gives 1.
     */
    public void adjustBottomBorders() throws IOException {
        if (cellBoxes == null || cellBoxes.size() == 0) {
            return;
        }
        if (!isSelfPainted()) {
            return;
        }
        adjustRightBorder();
        for (int x = 0; x < getTable().getColumnCount2(); x++) {
            RowRenderer.CellSlot cellSlot
                    = getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, x);
            TableCellBox tc = cellSlot.getBox();
            if (tc == null || cellSlot.continued) {
                continue;
            }
            float containerH = availableHeight;
            int bSpareC = tc.getBottomSpare();
            int bSpareT = getTable().getBottomSpare();
            if (bSpareT > bSpareC) {
                tc.addBottomSpace((bSpareT - bSpareC) / 2, containerH);
            } else if (bSpareC > bSpareT) {
                int spare = (bSpareC - bSpareT) / 2;
                getTable().growBottomSpace(spare, containerH);
            }
        }
    }

    @Override
    public boolean isSelfPainted() {
        // A row that is not attached to a table is never self-painted.
        return getTable() == null ? false : getTable().isSelfPainted();
    }

    @Override
    public int getInlineOffset() {
        if (cellBoxes == null) {
            return 0;
        }
        return cellBoxes.size();
    }

    /**
     * The parent is the row group. The table is the group's parent, or the parent itself when that
     * has no parent of its own; the casts assume this nesting.
     */
    public TableBox getTable() {
        if (getParent() == null) {
            return null;
        }
        if (getParent().getParent() == null) {
            return (TableBox)getParent();
        }
        return (TableBox)getParent().getParent();
    }

    public RowRenderer getParentGroup() {
        return (RowRenderer)getParent();
    }

    /**
     * The first row has none. A previous row outside this group is fetched from the table.
     * Placeholder rows are skipped by walking back further, and the resolved row replaces the
     * memo.
     */
    public BlockBox getPreviousBox() {
        if (rowIndex2 <= 0) {
            return null;
        }
        if (previousBox == null && rowIndex2 > 0) {
            if (rowIndex2 - 1 - getParentGroup().startIndex < 0) {
                previousBox = getTable().getRow(rowIndex2 - 1);
            } else {
                previousBox = getParentGroup().cells.get(rowIndex2 - 1
                        - getParentGroup().startIndex);
            }
        }
        if (previousBox instanceof PlaceholderRender) {
            previousBox = previousBox.getPreviousBox();
        }
        return previousBox;
    }

    public int getChildCount() {
        if (cellBoxes == null) {
            return 0;
        }
        return cellBoxes.size();
    }

    /**
     * Sum of the cells' colspans: spans 1, 2 and 1 give 4.
     */
    public int getTotalSpan() throws IOException {
        if (cellBoxes == null) {
            return 0;
        }
        int span = 0;
        for (TableCellBox cellBox : cellBoxes) {
            span = span + cellBox.getColSpan();
        }
        return span;
    }

    /**
     * Index into the added cells; the index is not range-checked.
     */
    public TableCellBox getChild(int index) {
        if (cellBoxes == null) {
            return null;
        }
        return cellBoxes.get(index);
    }

    /**
     * Reads the grid slot at that column, so the cell returned may belong to another row or span
     * into this one.
     */
    public TableCellBox getRowCell(int index) {
        if (cellBoxes == null) {
            return null;
        }
        return getParentGroup().slotAt(rowIndex2 - getParentGroup().startIndex, index).getBox();
    }

    /**
     * Maps a column to the position of the added cell that covers it. With colspans [1,2,1],
     * column 2 gives 1 and column 4 gives -1.
     */
    public int findChildIndex(int column) throws IOException {
        if (cellBoxes == null) {
            return -1;
        }
        int i = 0;
        int p = 0;
        for (TableCellBox c : cellBoxes) {
            if (column >= p && column < p + c.getColSpan()) {
                return i;
            }
            i++;
            p += c.getColSpan();
        }
        return -1;
    }

    /**
     * The reverse of findChildIndex: the starting column of the index-th cell. With colspans
     * [1,2,1], index 2 gives 3.
     */
    public int getChildRowStart(int index) throws IOException {
        if (cellBoxes == null) {
            return -1;
        }
        int i = 0;
        int r = 0;
        for (TableCellBox c : cellBoxes) {
            if (index == i) {
                return r;
            }
            i++;
            r += c.getColSpan();
        }
        return -1;
    }

    /**
     * Returns the cell's column index, not its position in cellBoxes.
     */
    public int indexOfChild(TableCellBox cellBox) {
        return cellBox.getColumnIndex();
    }

    public int getChildOffset(TableCellBox cellBox) {
        return getTable().columnOffsets[cellBox.getColumnIndex()];
    }

    // Debugging

    @Override
    public StringBuilder describe(int row, int colIndex) throws IOException {
        // Writes an indented tag line, then each cell's description one level deeper.
        StringBuilder sb2 = indent(colIndex);
        StringBuilder sb = new StringBuilder(sb2);
        sb.append("<")
                .append((element == null) ? "anonymous" : (Object) element.getTag())
                .append(">\n");
        if (cellBoxes != null) {
            for (TableCellBox tb : cellBoxes) {
                sb.append(tb.describe(row, colIndex + 1));
            }
        }
        return sb;
    }

    /**
     * True when any child element carries the EMPTY tag; a row without an element or children
     * gives false.
     */
    public boolean hasEmptyElement() {
        if (element == null || element.getChildren() == null) {
            return false;
        }
        for (Element c : element.getChildren()) {
            if (c.getTag() == ElementType.EMPTY) {
                return true;
            }
        }
        return false;
    }
}
