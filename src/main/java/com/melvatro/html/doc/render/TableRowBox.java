/*
 * Lays out, page-breaks and paints one table row, reaching its cells through the parent RowBlock's
 * grid at grid row index minus rowOffset. A slot is acted on only when its last token belongs to
 * this row and is not a spanned continuation. layout sizes cells from the renderer's column
 * offsets and builds resolvedHeight, alignChildren stretches single-row cells, and
 * balanceChildren, adjustRowHeights and fitHeights fit row-spanning cells. getPendingOffset and
 * renderRange move the row or queue a break before it. needsPageBreak, paint and paintBackground
 * share visibility tests, and every pushBox on the output is popped on each return path.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.RowBlock.Cell;
import com.melvatro.html.doc.render.to.LineBreakResult;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TableRowBox extends RenderBox2 {
    /**
     * Absolute row index within the table; every grid lookup subtracts the container's rowOffset
     * from it, so it must be set before layout or painting.
     */
    int index;
    /**
     * Running height change of this row's cells during getPendingOffset, or -1 after the whole row
     * has been moved for a placement.
     */
    int spanGrowth;
    /**
     * Cells in the order they were appended, including anonymous cells that wrap nested tables; it
     * stays null until the first accepted child.
     */
    ArrayList<TableCellBox> children;

    /**
     * Filled lazily by getPreviousBox and never cleared in this class, so it keeps pointing at the
     * row found for the index in effect at the first call.
     */
    private TableRowBox previousBox;
    /**
     * -1 means not yet computed; nothing in this class sets it back, so getMaxSize keeps the first
     * children's maximum it finds.
     */
    private int cachedMax = -1;
    /**
     * -1 means not yet computed; like cachedMax it is never reset here, so border changes after
     * the first getMaxMargin call are not seen.
     */
    private int cachedMargin = -1;
    /**
     * -1 forces getSpanSize to recompute; layout and a height change in getPendingOffset set it
     * back to -1.
     */
    private int cachedSpanSize = -1;
    /**
     * Largest rowspan among this row's own cells, raised by balanceChildren and never lowered;
     * above 1 it makes the visibility tests use the tallest cell height rather than the row's own
     * height.
     */
    int maxRowspan;

    /**
     * Row without an element: toTreeString prints it as anonymous and handlePageBreakStyles
     * returns at once for it.
     */
    public TableRowBox() {
        super(null);
    }

    public TableRowBox(DocElement e) {
        super(e);
    }

    /**
     * Lays out each owned cell at the width of the columns it covers, then sets resolvedHeight to
     * the tallest single-row cell, realigns the cells and adds any page-break items. Returns OK
     * whether or not cells queued new entries; those only set the renderer's needsRelayout flag.
     */
    @Override
    public LineBreakResult layout(LayoutPhase phase) throws IOException {
        // Cell heights may change below, so the span size from an earlier pass must not be reused.
        cachedSpanSize = -1;
        LayoutState layout = getOutput();
        // Spacing is taken off every cell that does not reach the table's last column.
        float spacing = getRenderer().getColumnSpacing();
        // Rebuilt from zero so a row that shrank since the last pass is not held at its old
        // height.
        resolvedHeight = 0;

        resolveHorizontalLayout(layout, 0f, 0f, false);

        // Entry count before the cells are laid out; a larger count afterwards shows that a cell
        // added placements.
        int itemsCount = layout.entries == null ? 0 : layout.entries.size();
        for (int colIndex = 0; colIndex < getRenderer().getColumnCount(); colIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, colIndex);
            TableCellBox c = spannedCell.getLastToken();
            // Requiring this row as parent and excluding spanned slots makes a multi-column or
            // multi-row cell get laid out once, by its owning row, from its first column.
            if (c != null && c.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                int width = 0;
                // Width is the sum of the covered column widths. For example, with offsets 0, 100,
                // 250, 400 and a colspan 2 cell at column 0, width is 100 + 150 = 250; since 0 + 2
                // is less than 3 the spacing is then subtracted.
                for (int j = 0; j < c.getColspan(); j++)
                    width += getRenderer().columnOffsets[colIndex + j + 1] - getRenderer().columnOffsets[colIndex + j];
                if (colIndex + c.getColspan() < getRenderer().columnOffsets.length - 1)
                    width -= spacing;
                else if (isTableLayout())
                    width++;
                // Skips the rest of the columns this cell covers; together with the loop's own
                // increment this lands on the first column after the cell.
                colIndex += c.getColspan() - 1;

                // The cell is laid out at exactly the pushed width with stretching disabled; the
                // previous flag and width are restored afterwards so enclosing boxes are not
                // affected.
                boolean oldFlowing = layout.cannotStretch;
                layout.cannotStretch = true;
                layout.pushWidth(width);
                c.layout(phase);
                layout.popWidth();
                layout.cannotStretch = oldFlowing;

                // The outer width is set after layout so the cell ends up at the full column width
                // whatever its content measured.
                c.setOuterWidth(width);
                // A cell spanning several rows would inflate this row, so its height is left to
                // balanceChildren and fitHeights.
                if (c.getRowspan() == 1) {
                    resolvedHeight = Math.max(resolvedHeight, c.getOuterHeight());
                }
            }
        }
        int newItemsCount = layout.entries == null ? 0 : layout.entries.size();
        // A cell that added placements during layout makes the whole table lay out again.
        if (newItemsCount > itemsCount) {
            getRenderer().needsRelayout = true;
        }
        // Must follow the loop, because the single-row cells are stretched to the final
        // resolvedHeight.
        refreshAlignment();
        handlePageBreakStyles(layout);
        return LineBreakResult.OK;
    }

    /**
     * Uses the children list rather than the grid, so every appended cell registers its anchor and
     * then its descendants' anchors.
     */
    @Override
    public void collectAnchors(Map<String, RenderBox> anchors) {
        if (children == null) {
            return;
        }
        for (TableCellBox child : children) {
            registerAnchor(anchors, child);
            child.collectAnchors(anchors);
        }
    }

    /**
     * Maps page-break-before and page-break-after values always, left and right to the same kind
     * of break. When both sides ask for one, the after break replaces the before break, so at most
     * one item is added to the layout per call.
     */
    @Override
    protected LineBreakResult handlePageBreakStyles(LayoutState layout) throws IOException {
        if (element == null) {
            return LineBreakResult.OK;
        }
        Placement item = null;
        TableRowBox lastBox = getPreviousBox();
        // In table layout the before break sits half the previous row's largest bottom border
        // below that row, using integer division; for example a size of 7 gives 3. Outside table
        // layout it is 0.
        final int topOffset = getRenderer().isTableLayout() ? lastBox == null || lastBox.getMaxSize() <= 0 ? 0 : lastBox.getMaxSize() / 2 : 0;
        // Same rule using this row's own largest bottom border, for a break after the row.
        final int bottomOffset = getRenderer().isTableLayout() ? getMaxSize() <= 0 ? 0 : getMaxSize() / 2 : 0;

        final CssValue breakBefore = element.getPageBreakBefore();
        if (breakBefore == CssKeyword.always) {
            item = createBreak(true, topOffset);
        } else if (breakBefore == CssKeyword.left) {
            item = createBreak(true, topOffset);
        } else if (breakBefore == CssKeyword.right) {
            item = createBreak(true, topOffset);
        }

        // Checked after breakBefore on purpose: a matching value here overwrites item.
        final CssValue breakAfter = element.getPageBreakAfter();
        if (breakAfter == CssKeyword.always) {
            item = createBreak(false, bottomOffset);
        } else if (breakAfter == CssKeyword.left) {
            item = createBreak(false, bottomOffset);
        } else if (breakAfter == CssKeyword.right) {
            item = createBreak(false, bottomOffset);
        }

        if (item != null) {
            layout.addEntry(item);
        }

        return LineBreakResult.OK;
    }

    /**
     * Lets a pending placement move or resize this row and returns the output's top offset after
     * popping the row offset. Unsplittable rows near the item are shifted whole; otherwise each
     * owned cell is asked in turn and the row height is rebuilt from the results.
     */
    @Override
    public int getPendingOffset(Placement item) throws IOException {
        final PageRenderer out = (PageRenderer) getOutput();
        out.pushBox(offset);
        // Height before the cells react; compared at the end to decide whether caches and cell
        // heights must be refreshed.
        int lastMax = resolvedHeight;

        float outY = out.getCurrentY();
        int itemOffset = item.getPosition();
        // Includes the rows covered by this row's spanning cells, so a row is only skipped when
        // its tallest spanning cell also ends above the item.
        int spanHeight = getSpanSize();

        // Rows that end more than 20 units above the pending item's offset cannot be touched by
        // it, so they are skipped with only the output state restored.
        if (outY + spanHeight < itemOffset - 20) {
            out.popBox();
            return (int) out.getTopOffset();
        } else if (isPageBreakInside() || element.getStyle().getCssValue("page-break-before") == CssKeyword.always || this instanceof RootBox) {
            int freeSpace = getRenderer().getHeaderHeight(true);
            // Free space is only kept for an unsplittable row whose slots all hold its own cells,
            // and only while it is at most four fifths of the available height; otherwise the row
            // is moved without extra padding.
            if (!isPageBreakInside() || hasForeignChildren() || freeSpace > out.getAvailableWidth() * 4f / 5f) {
                freeSpace = 0;
            }

            // When the item reports that it contains this row, only a break at its end can trigger
            // the move; other items fall through to the per-cell pass.
            if (item.containsBox(this)) {
                if (item.isEnd
                        && freeSpace > 0
                        && (this != getRenderer().getFirstNonHeaderRow()))
                {
                    // A spanGrowth of -1 marks that the row was moved as a whole, so the per-cell
                    // height delta below is not accumulated for this pass.
                    spanGrowth = -1;
                    out.popBox();
                    out.resetCurrentBox();
                    // The item is invalidated after the row moved so it is not applied again.
                    item.invalidate();
                    return (int) out.getTopOffset();
                }
            } else {
                // Filled inside the second condition only, after the earlier tests pass, so
                // computeGap runs only when the item can actually fall inside the row.
                int gap = 0;
                // A non-break item attached to the previous row pushes this row straight under
                // that item, plus free space and the cell gap.
                if (!item.isEnd
                        && item.box == getPreviousBox()) {
                    out.popBox();
                    offset.translateY(itemOffset - outY + freeSpace + computeGap(item));
                    spanGrowth = -1;
                    out.resetCurrentBox();
                    return (int) out.getTopOffset();
                } else if (itemOffset < outY + spanHeight &&
                        spanHeight + freeSpace < out.getAvailableWidth()
                        && itemOffset >= (outY - (gap = computeGap(item)))) {
                    out.popBox();
                    offset.translateY(itemOffset - outY + freeSpace + gap);
                    spanGrowth = -1;
                    out.resetCurrentBox();
                    return (int) out.getTopOffset();
                }
            }
        }

        // Unlike layout, slots marked leftSpanned are still visited here; only spanned slots and
        // cells of other rows are left out.
        for (int colIndex = 0; colIndex < getRenderer().getColumnCount(); colIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, colIndex);
            TableCellBox c = spannedCell.getLastToken();
            if (c != null && c.getParent() == this && !spannedCell.spanned) {
                int oldHeight = c.getOuterHeight();
                // The cell's offset is computed for its side effect on the cell height; the
                // returned value is not used.
                c.getPendingOffset(item);
                int newHeight = c.getOuterHeight();
                if (newHeight != oldHeight) {
                    // spanGrowth keeps the running growth of the spanning cells. For example, if
                    // spanGrowth is 5 and a cell grows from 40 to 46, spanGrowth becomes 46 - (40 - 5) =
                    // 11.
                    spanGrowth = newHeight - (oldHeight - spanGrowth);
                }
                // Cells that span several rows are left out of this row's height; they are sized
                // against the whole span instead.
                if (c.getRowspan() == 1) {
                    resolvedHeight = Math.max(resolvedHeight, newHeight);
                }
            }
        }
        // When the row height changed, the cached span size is stale and the cells are stretched
        // to the new height.
        if (lastMax != resolvedHeight) {
            cachedSpanSize = -1;
            alignChildren(true);
        }

        out.popBox();
        return (int) out.getTopOffset();
    }

    /**
     * In table layout the gap is half the widest child margin, rounded up, minus whatever that
     * margin falls short of 3, and never below 0. For example, a margin of 5 gives (4 / 2) + 1 =
     * 3, and a margin of 1 gives 1 - 2, clamped to 0. Outside table layout the gap is the
     * renderer's cell spacing.
     */
    public int computeGap(Placement item) {
        int result = 0;
        int maxMargin;
        if (isTableLayout()) {
            maxMargin = getMaxMargin();
            // Integer division rounds half the margin up. For example, a margin of 2 gives 0 + 1 =
            // 1, then 1 - 1 = 0, which the test below may replace by 2.
            result = (maxMargin - 1) / 2 + 1;
            if (maxMargin < 3) {
                result -= 3 - maxMargin;
                if (result < 0) {
                    result = 0;
                }
            }
            // A zero gap is replaced by the full margin when the row follows the item's own row,
            // is not broken, and shares slots with cells from other rows.
            if (result == 0 && item.box == getPreviousBox() && !item.isEnd && hasForeignChildren()) {
                result = maxMargin;
            }
        } else {
            // Outside table layout the item argument is not used.
            result = getRenderer().getRowSpacing();
        }
        return result;
    }

    /**
     * cachedHasForeignChildren is -1 until computed, then 0 or 1; it is never reset, so the column slots must
     * not change after the first call.
     */
    private byte cachedHasForeignChildren = -1;

    // True if some column slot of this row is empty or occupied by a cell of another row.
    private boolean hasForeignChildren() {
        if (cachedHasForeignChildren >= 0) {
            return cachedHasForeignChildren > 0;
        }
        for (int colIndex = 0; colIndex < getRenderer().getColumnCount(); colIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, colIndex);
            TableCellBox c = spannedCell.getLastToken();
            // The first empty, foreign or spanned slot decides the answer and is cached at once.
            if (c == null || c.getParent() != this || spannedCell.spanned) {
                cachedHasForeignChildren = 1;
                return true;
            }
        }
        cachedHasForeignChildren = 0;
        return false;
    }

    /**
     * True when the renderer counts this row among its header rows; paint passes the result to
     * beginRow.
     */
    public boolean isClassified() {
        return getRenderer().isHeaderRow(this);
    }

    /**
     * A "before" break is expressed as an "after" break on the previous row, so both sides of a
     * row boundary produce the same item. The first row hands the request to its container.
     */
    @Override
    public Placement createBreak(boolean before, int offset) {
        if (!before) {
            return super.createBreak(before, offset);
        }
        TableRowBox previous = getPreviousBox();
        if (previous != null) {
            // Recursion goes at most one row back, because the previous row is asked for an after
            // break, which goes straight to super.
            return previous.createBreak(false, offset);
        }
        return getContainer().createBreak(before, offset);
    }

    // Height of this row plus the rows covered by its row-spanning cells.
    int getSpanSize() {
        if (cachedSpanSize >= 0) {
            return cachedSpanSize;
        }
        // The span starts with this row's own outer height; the heights of the rows covered by its
        // spanning cells are added below. The result stays cached until layout or a height change
        // sets cachedSpanSize back to -1.
        cachedSpanSize = getOuterHeight();

        int columnCount = getRenderer().getColumnCount();
        // last becomes the highest absolute row index reached by an owned cell. For example, index
        // 4 with a rowspan-3 cell gives last 6, so the heights of rows 5 and 6 are added.
        int last = index, i;
        int base = index - getContainer().rowOffset;
        for (i = 0; i < columnCount; i++) {
            Cell cell = getContainer().getCellSlot(base, i);
            // These null checks let a grid slot be missing here.
            if (cell != null && cell.getLastToken() != null && cell.getLastToken().getParent() == this) {
                last = Math.max(last, index + cell.getLastToken().getRowspan() - 1);
            }
        }
        if (index != last) {
            // A row index the renderer has no box for adds nothing, so the span can be shorter
            // than the rowspan suggests.
            for (i = index + 1; i <= last; i++) {
                TableRowBox coveredRow = getRenderer().getRowAt(i);
                if (coveredRow != null) {
                    cachedSpanSize += coveredRow.getOuterHeight();
                }
            }
        }
        return cachedSpanSize;
    }

    /**
     * Renders the row into the window starting at offset with the given height, queuing a page
     * break before the row when it must stay together and would be cut. Returns the result with
     * value 1 after queuing a break, the last non-OK cell result otherwise, and OK when the row
     * lies outside the window.
     */
    @Override
    public LineBreakResult renderRange(List<Placement> addTo, int offset, int height) throws IOException {

        LineBreakResult lr = LineBreakResult.OK;
        final PageRenderer out = (PageRenderer) getOutput();
        out.pushBox(this.offset);

        // The span size, not just the row height, decides visibility, so a short row with a tall
        // spanning cell is still rendered.
        int outHeight = getSpanSize();

        float outY = out.getCurrentY();
        // Only rows that overlap the window [offset - 20, offset + available height] are rendered;
        // all others return NONE untouched.
        if (outY + outHeight < offset - 20
                || outY > offset + out.getAvailableWidth()) {
            out.popBox();
            return lr;
        }
        // Splittable rows skip straight to rendering their cells, which then break inside
        // themselves.
        if (isPageBreakInside()) {
            TableRowBox last = getPreviousBox();
            // Unlike getPendingOffset this asks for the header height with false.
            int freeSpace = getRenderer().getHeaderHeight(false);
            // Free space above four fifths of the page is ignored, because keeping the row
            // together would leave the page nearly empty.
            if (freeSpace > out.getAvailableWidth() * 4f / 5f) {
                freeSpace = 0;
            }
            if (freeSpace > 0) {
                // Nonzero free space also keeps the row spacing below the header.
                freeSpace += getRenderer().getRowSpacing();
            }
            int lastMax = last != null ? last.getMaxSize() : 0;
            // Previous row height; used to tell whether this row starts in the window with the
            // previous row beginning above it.
            int lastHeight = last != null ? last.getOuterHeight() : 0;
            // In table layout the break sits in the middle of the previous row's largest child
            // size, rounded up and plus one. For example, a size of 7 gives 4 + 1 = 5.
            int middle = getRenderer().isTableLayout() ? lastMax <= 0 ? 0 : (lastMax + 1) / 2 + 1 : 0;
            // A row that shares slots with other rows' cells can only be kept together on its own
            // height, not on its full span.
            int size = (hasForeignChildren()) ? getOuterHeight() : outHeight + freeSpace;

            // The top row cannot be moved when it alone fills a page, so no break is requested for
            // it.
            if ((size >= out.getAvailableWidth() && this == getRenderer().getFirstNonHeaderRow()))
                ;
            else
            if ((outY + outHeight > offset + height || outY - lastHeight < offset && outY + size > offset + height)
                    && (!hasForeignChildren() || size < out.getAvailableWidth())) {

                Placement item = null;
                boolean added = false;
                // The first body row asks the table itself for a break at 0; other rows use
                // createBreak, which turns it into an after break on the previous row at the
                // middle offset.
                if (this == getRenderer().getFirstNonHeaderRow()) {
                    item = getRenderer().createBreak(true, 0);
                    // A break at offset 0 for the top row would move nothing, so it counts as
                    // already handled.
                    if (item.getPosition() == 0) {
                        added = true;
                    }
                } else {
                    item = createBreak(true, middle);
                }
                // The same break, meaning the same wrapped box and direction, must not be queued
                // twice, whether pending in addTo or already in the output items.
                for (Placement queued : addTo) {
                    if (queued.box == item.box && queued.isEnd == item.isEnd) {
                        added = true;
                    }
                }

                if (!added) {
                    for (Placement entry : out.entries) {
                        if (entry.box == item.box && entry.isEnd == item.isEnd) {
                            added = true;
                        }
                    }
                }
                if (!added) {
                    addTo.add(item);
                    out.popBox();
                    // The flag on the renderer is set only when a new break was actually queued.
                    getRenderer().setFlag(true);

                    // A result of 1 signals the caller to re-run after the queued page break; the
                    // cells are not rendered in this pass.
                    return new LineBreakResult(1, out);
                }
            }
        }
        // Queue length before the cells run, to detect items they add.
        final int childCount = addTo.size();
        for (int colIndex = 0; colIndex < getRenderer().getColumnCount(); colIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, colIndex);
            TableCellBox c = spannedCell.getLastToken();
            // No parent check here, so any slot that is neither leftSpanned nor spanned is
            // rendered by this row, including a cell whose parent is another row.
            if (c != null && !spannedCell.leftSpanned && !spannedCell.spanned) {
                LineBreakResult r = c.renderRange(addTo, offset, height);
                // A later non-OK cell result overwrites an earlier one, so the last such result is
                // returned.
                if (r != LineBreakResult.OK) {
                    lr = r;
                }
            }
        }
        // New items queued by the cells mark the renderer as changed, so another pass runs.
        if (addTo.size() > childCount) {
            getRenderer().needsRelayout = true;
        }
        out.popBox();
        return lr;
    }

    @Override
    protected int computeTopOffset(float endY) {
        // The baseline is half the widest child margin, plus this box's own minimum width and
        // descent at the given end position.
        return getMaxMargin() / 2 + getBorderTop(endY) + getPaddingTop(endY);
    }

    /**
     * Both coordinates add the row's own offset to the container's absolute position; a missing
     * offset counts as 0.
     */
    @Override
    public int getAbsoluteY() {
        return (offset != null ? (int) offset.getY() : 0) + getContainer().getAbsoluteY();
    }

    @Override
    public int getAbsoluteX() {
        return ((offset != null ? (int) offset.getX() : 0) + getContainer().getAbsoluteX());
    }

    /**
     * Changing the index does not clear previousBox, so a row re-indexed after getPreviousBox was
     * called keeps its old previous row.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Stretches single-row cells to resolvedHeight and also recomputes their vertical alignment
     * shift.
     */
    public void refreshAlignment() {
        alignChildren(false);
    }

    /**
     * With vertically true, cell heights are set but each alignShift keeps its earlier value;
     * getPendingOffset uses that form.
     */
    public void alignChildren(boolean vertically) {
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                // Only single-row cells take the row height here; spanning cells are sized by
                // balanceChildren and fitHeights.
                if (cell.getRowspan() == 1) {
                    cell.setOuterHeight(resolvedHeight);
                    if (!vertically) {
                        if (cell.isAlignedCenter()) {
                            // Centred cells are offset by half the spare height, and
                            // bottom-aligned cells by all of it.
                            cell.alignShift = (int) (cell.resolvedHeight - cell.contentHeight) / 2;
                        } else if (cell.isAlignedEnd()) {
                            cell.alignShift = (int) (cell.resolvedHeight - cell.contentHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to balanceChildren with alignment shifts recomputed.
     */
    public void balanceColumns() {
        balanceChildren(false);
    }

    /**
     * Makes each owned cell spanning two or more rows cover the full height of its rows. A first
     * pass finds the tallest cell per rowspan count; a second grows the spanned rows if needed and
     * sets each cell to the span height.
     */
    public void balanceChildren(boolean vertically) {
        // tallestBySpan links a rowspan count to the tallest span height among this row's cells with
        // that count, so cells of equal span end up the same height.
        HashMap tallestBySpan = null;

        int columnCount = getRenderer().getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                // Single-row cells are handled by alignChildren, not here.
                if (cell.getRowspan() >= 2) {
                    maxRowspan = Math.max(maxRowspan, cell.getRowspan());
                    if (tallestBySpan == null) {
                        tallestBySpan = new HashMap();
                    }
                    int h = cell.getOuterHeight();
                    Integer len = (Integer) tallestBySpan.get(cell.getRowspan());
                    if (len == null) {
                        len = 0;
                    }
                    int length = Math.max(len, h);
                    tallestBySpan.put(cell.getRowspan(), length);
                }
            }
        }

        for (int i = 0; i < columnCount; i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (cell.getRowspan() >= 2) {
                    maxRowspan = Math.max(maxRowspan, cell.getRowspan());
                    // The last spanned row is clamped to the container's last row, so a rowspan
                    // that runs past the table does not index out of range.
                    int rowIndex = Math.min(getContainer().rows.size() - 1, index - getContainer().rowOffset + cell.getRowspan() - 1);
                    TableRowBox end = getContainer().rows.get(rowIndex);
                    // y0 is this row's top and y the bottom of the last spanned row, both
                    // absolute, so height is the span as currently laid out.
                    int y0 = getAbsoluteY();
                    int y = end.getAbsoluteY() + end.getOuterHeight();
                    int height = y - y0;
                    // A non-null map always holds an entry for this rowspan, because the first
                    // pass visited the same cells.
                    int targetHeight = tallestBySpan == null ? 0 : (Integer) tallestBySpan.get(cell.getRowspan());

                    // For example, a target of 120 against a span of 100 resizes the rows by 21,
                    // and the cell then takes the recomputed span height.
                    if (height < targetHeight) {
                        // Rows in the span are stretched by the shortfall plus one, and the cell
                        // then takes the new span height.
                        getContainer().resizeRows(index - getContainer().rowOffset, rowIndex, targetHeight - height + 1);
                        cell.setOuterHeight(end.getAbsoluteY() + end.getOuterHeight() - y0);
                    } else {
                        cell.setOuterHeight(y - y0);
                    }
                    if (!vertically) {
                        if (cell.isAlignedCenter()) {
                            cell.alignShift = (int) (cell.resolvedHeight - cell.contentHeight) / 2;
                        } else if (cell.isAlignedEnd()) {
                            cell.alignShift = (int) (cell.resolvedHeight - cell.contentHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the grid slots of this row's own cells that span two or more rows and returns the
     * same list the caller passed in.
     */
    public ArrayList<Cell> collectSpanned(ArrayList<Cell> cells) {
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (cell.getRowspan() >= 2) {
                    cells.add(spannedCell);
                }
            }
        }
        return cells;
    }

    /**
     * Pushes down the last spanned row when a spanning cell is taller than its span, otherwise
     * stretches the cell to the span. An empty row finally takes the height of its tallest
     * spanning cell.
     */
    public void adjustRowHeights() {
        // Starts at -1, so a row without spanning cells keeps max at -1 and the final height step
        // does nothing.
        int max = -1;
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (cell.getRowspan() >= 2) {
                    max = Math.max(max, cell.getOuterHeight());
                    // The span's last row is clamped to the container's rows as in
                    // balanceChildren.
                    int rowIndex = Math.min(getContainer().rows.size() - 1, index - getContainer().rowOffset + cell.getRowspan() - 1);
                    TableRowBox end = getContainer().rows.get(rowIndex);
                    int y0 = getAbsoluteY();
                    int y = end.getAbsoluteY() + end.getOuterHeight();
                    int height = y - y0;
                    // A positive value is how much the cell's content exceeds the current span
                    // height; the end row is pushed down by that amount.
                    int excess = cell.getOuterHeight() - height;

                    if (excess > 0) {
                        end.offset.translateY(excess);
                        // After a push, earlier spanning cells in columns before i are revisited;
                        // any whose span now exceeds this row's height is stretched to that span.
                        // For example, a row height of 40 and a span of 90 give -50, so that cell
                        // becomes 90 tall.
                        for (int k = 0; k < i; k++) {
                            Cell kSpanned = getContainer().getCellSlot(index - getContainer().rowOffset, k);
                            TableCellBox kCell = kSpanned.getLastToken();
                            if (kCell == null || kCell.getParent() != this
                                    || kSpanned.leftSpanned || kSpanned.spanned) {
                                continue;
                            }
                            if (kCell.getRowspan() < 2) {
                                continue;
                            }
                            int kRowIndex = Math.min(getContainer().rows.size() - 1, index - getContainer().rowOffset + kCell.getRowspan() - 1);
                            TableRowBox kEnd = getContainer().rows.get(kRowIndex);
                            int ky0 = getAbsoluteY();
                            int ky = kEnd.getAbsoluteY() + kEnd.getOuterHeight();
                            int kHeight = ky - ky0;
                            int len = getOuterHeight() - kHeight;
                            if (len < 0) {
                                kCell.setOuterHeight(ky - ky0);
                            }
                        }
                    } else {
                        // When the cell fits, it is stretched to fill its span exactly.
                        cell.setOuterHeight(y - y0);
                    }
                }
            }
        }
        // Only an empty row takes its height from its spanning cells; the container grows by the
        // same amount first, so its total includes this row.
        if (resolvedHeight == 0 && max > resolvedHeight) {
            if (max - resolvedHeight > 0) {
                // The container grows by the same amount this row grows, so its height keeps
                // including the row.
                getContainer().setOuterHeight(getContainer().getOuterHeight() + max - resolvedHeight);
            }
            setOuterHeight(max);
        }

    }

    /**
     * Only grows spanning cells: a cell shorter than its span is set to the span height. For
     * example, a span of 120 and a cell of 100 give a shortfall of 20, so the cell becomes 120;
     * taller cells keep their height.
     */
    public void fitHeights() {
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            TableCellBox cell = spannedCell.getLastToken();

            if (cell != null && cell.getParent() == this
                    && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (cell.getRowspan() >= 2) {
                    int rowIndex = Math.min(getContainer().rows.size() - 1, index - getContainer().rowOffset + cell.getRowspan() - 1);
                    TableRowBox end = getContainer().rows.get(rowIndex);
                    int y0 = getAbsoluteY();
                    int y = end.getAbsoluteY() + end.getOuterHeight();
                    int height = y - y0;
                    int shortfall = height - cell.getOuterHeight();

                    if (shortfall > 0) {
                        cell.setOuterHeight(y - y0);
                    }
                }
            }
        }
    }


    /**
     * The shift may be negative; alignment is recomputed so cells and their alignment shifts
     * follow the new height.
     */
    @Override
    public void shiftResolvedHeight(int shift) {
        resolvedHeight += shift;
        refreshAlignment();
    }

    // The cached value holds the children's maximum only; this box's own value is added on each call.
    public int getMaxMargin() {
        if (cachedMargin >= 0) {
            return cachedMargin;
        }
        // If no slot yields a child, the cache stays at -1 and the next call scans again.
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell cell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
            if (cell.getLastToken() == null || cell.leftSpanned) {
                continue;
            }
            // Every token stacked in the slot counts, not only the last one, and slots owned by
            // other rows are included.
            for (TableCellBox child : cell.tokens) {
                cachedMargin = Math.max(cachedMargin, child.getBorderTop(availableWidth));
            }
        }
        return Math.max(cachedMargin, getBorderTop(availableWidth));
    }

    /**
     * Like getMaxMargin, the cache holds only the children's maximum of measured heights.
     */
    public int getMaxSize() {
        if (cachedMax >= 0) {
            return cachedMax;
        }
        // Same scan as getMaxMargin, using bottom borders; only leftSpanned and empty slots are
        // skipped.
        for (int i = 0; i < getRenderer().getColumnCount(); i++) {
            Cell cell = getContainer().getCellSlot(index - getContainer().rowOffset, i);

            if (cell.getLastToken() == null || cell.leftSpanned)
                continue;
            for (TableCellBox child : cell.tokens) {
                cachedMax = Math.max(cachedMax, child.getBorderBottom(availableWidth));
            }
        }
        return Math.max(cachedMax, getBorderBottom(availableWidth));
    }

    /**
     * Returns false as soon as the row or one of its visible cells has to be painted here, and
     * true when the whole row can be left to a page break. The row offset is pushed first and
     * popped on every return path.
     */
    @Override
    public boolean needsPageBreak() throws IOException {

        final PageRenderer out = (PageRenderer) getOutput();
        out.pushBox(offset);
        // Local name shadows the offset field; it holds the output position after the row offset
        // was pushed.
        final FloatPoint offset = out.getPosition();
        int extraOffset = 0;
        // A row with cells spanning several rows counts as visible while its tallest cell reaches
        // into view, not just while its own height does.
        if (maxRowspan > 1) {
            for (int i = 0; i < getRenderer().getColumnCount(); i++) {
                Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
                TableCellBox c = spannedCell.getLastToken();
                if (c != null && c.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                    extraOffset = Math.max(extraOffset, c.getOuterHeight());
                }
            }
        }

        // Rows that end entirely above the visible area need a page break.
        if (offset.getY() + Math.max(extraOffset, getOuterHeight()) <= 0) {
            out.popBox();
            return true;
        }

        // Outside a new super context, a row whose margin reaches past the available height needs
        // a break.
        if (!out.isComplete() && offset.getY() + getMaxMargin() >= out.getAvailableWidth()) {
            out.popBox();
            return true;
        }
        // With maxRowspan at 1 or 0 the extra height is 0, so this matches rows already caught by
        // the first test.
        if (offset.getY() + getOuterHeight() < 0 && maxRowspan < 2) {
            out.popBox();
            return true;
        }
        // A transparent row, or one with a visible background color or a background image, never
        // asks for a break, because it has to be painted.
        if (this.isTransparent()) {
            out.popBox();
            return false;
        }
        RgbaColor background = element.getStyle().getColor("background-color", (RgbaColor) null);
        if (background != null && background.alpha > 0) {
            out.popBox();
            return false;
        }
        if (element.getStyle().getCssValue("background-image") != null) {
            out.popBox();
            return false;
        }

        // Read once, since all cells of the row share the direction.
        boolean rightToLeft = getElement().isRtl();

        // Each owned cell that reaches into view is asked in turn; the first cell answering false
        // makes the row answer false. For example, in a right-to-left table 600 wide, a cell 150
        // wide at column offset 200 is placed at x = 250.
        for (int cellIndex = 0; cellIndex < getRenderer().getColumnCount(); cellIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, cellIndex);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (offset.getY() + cell.getOuterHeight() < 0) {
                    continue;
                }
                // In right-to-left tables the cell is placed mirrored from the table's right edge.
                float cellX = rightToLeft ?
                    getRenderer().getLayoutWidth() - getRenderer().columnOffsets[cellIndex] - cell.getOuterWidth()
                    : getRenderer().columnOffsets[cellIndex];
                out.pushBox(new FloatPoint(cellX, 0));
                // Each cell offset is restored before the result is checked, so the early return
                // below restores only the row offset.
                boolean r = cell.needsPageBreak();
                out.popBox();
                if (!r) {
                    out.popBox();
                    return false;
                }
            }
        }
        out.popBox();
        return true;
    }

    /**
     * Paints the row: its title box, each owned visible cell at its column position, then borders.
     * Returns the first non-OK cell result, or a result bound to the output when the row starts
     * past the available height.
     */
    @Override
    public LineBreakResult paint() throws IOException {

        LineBreakResult lr = LineBreakResult.OK;
        final PageRenderer out = (PageRenderer) getOutput();
        // The row always takes the table's full layout width before painting, whatever it was
        // given before.
        setOuterWidth((int) getRenderer().getLayoutWidth());
        out.pushBox(offset);
        final FloatPoint offset = out.getPosition();
        int extraHeight = 0;
        if (maxRowspan > 1) {
            for (int i = 0; i < getRenderer().getColumnCount(); i++) {
                Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
                TableCellBox c = spannedCell.getLastToken();
                if (c != null && c.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                    extraHeight = Math.max(extraHeight, c.getOuterHeight());
                }
            }
        }

        // The visibility tests match needsPageBreak, so a row that asks for a break is also
        // skipped here.
        if (offset.getY() + Math.max(extraHeight, getOuterHeight()) <= 0) {
            out.popBox();
            return LineBreakResult.OK;
        }
        // From here on every return restores the opacity it set; the earlier return exits before
        // any opacity change.
        float opacity = element.getStyle().getFloat("opacity", 1f);
        if (opacity < 1) {
            out.setOpacity(opacity);
        }

        // A row that overflows the page returns a result bound to the output, so the caller
        // carries it over to the next page.
        if (!out.isComplete() && offset.getY() + getMaxMargin() >= out.getAvailableWidth()) {
            // Returned without painting any cell, so the row is left whole for the next page.
            lr = new LineBreakResult(out);
            if (opacity < 1) {
                out.restoreOpacity();
            }
            out.popBox();
            return lr;
        }
        if (offset.getY() + getOuterHeight() < 0 && maxRowspan < 2) {
            if (opacity < 1) {
                out.restoreOpacity();
            }
            out.popBox();
            return LineBreakResult.OK;
        }

        // The title box is opened before the cells and closed after them with the same test, so
        // the two calls stay paired; the test must not change between them.
        if (children != null
                && !children.isEmpty()
                && isTitleVisible(out)
                && out.borderWidthFilter <= 0
                ) {
            // Tables whose element is a TOC are opened as a list item instead of a row; the
            // closing branch below uses the same test to pick the matching call.
            if (getRenderer().getElement().getType() != ElementKind.TOC) {
                out.beginRow(null, null, false, false, isClassified(), getTitle(out),
                        getOuterWidth(), getOuterHeight(), getLanguage(), null);
            } else {
                out.drawListItem(-3, false, "", -1, getTitle(out),
                        getOuterWidth(), getOuterHeight(), null, getLanguage(), "TOC", false);
            }
        }

        boolean rightToLeft = getElement().isRtl();

        for (int cellIndex = 0; cellIndex < getRenderer().getColumnCount(); cellIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, cellIndex);
            TableCellBox cell = spannedCell.getLastToken();
            if (cell != null && cell.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                if (offset.getY() + cell.getOuterHeight() < 0) {
                    continue;
                }
                // Cells are placed at their first column's offset, mirrored for right-to-left rows
                // as in needsPageBreak.
                float cellX = rightToLeft ?
                    getRenderer().getLayoutWidth() - getRenderer().columnOffsets[cellIndex] - cell.getOuterWidth()
                    : getRenderer().columnOffsets[cellIndex];
                out.pushBox(new FloatPoint(cellX, 0));
                LineBreakResult r = cell.paint();
                out.popBox();
                // The first non-NONE result from a cell is the one kept.
                if (r != LineBreakResult.OK && lr == LineBreakResult.OK) {
                    lr = r;
                }
            }
        }
        if (children != null
                && !children.isEmpty()
                && isTitleVisible(out)
                && out.borderWidthFilter <= 0
                ) {
            if (getRenderer().getElement().getType() != ElementKind.TOC) {
                out.clearStyle();
            } else {
                out.drawBlock(null, false);
            }
        }

        // Borders are drawn after the cells.
        if (children != null) {
            paintBorders(out);
        }

        if (opacity < 1) {
            out.restoreOpacity();
        }
        out.popBox();
        return lr;
    }

    /**
     * Paints only the row's own background through the paint(PageRenderer) overload, using the
     * same first visibility test as paint. Returns OK in every case.
     */
    public LineBreakResult paintBackground(PageRenderer out) throws IOException {
        LineBreakResult lr = LineBreakResult.OK;
        // Returns before pushing the row offset, so no pop is needed.
        if (out.borderWidthFilter > 1) {
            return lr;
        }
        // Same full-width sizing as paint.
        setOuterWidth((int) getRenderer().getLayoutWidth());
        out.pushBox(offset);
        final FloatPoint offset = out.getPosition();
        int extraHeight = 0;
        if (maxRowspan > 1) {
            for (int i = 0; i < getRenderer().getColumnCount(); i++) {
                Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, i);
                TableCellBox c = spannedCell.getLastToken();
                if (c != null && c.getParent() == this && !spannedCell.leftSpanned && !spannedCell.spanned) {
                    extraHeight = Math.max(extraHeight, c.getOuterHeight());
                }
            }
        }


        if (offset.getY() + Math.max(extraHeight, getOuterHeight()) <= 0) {
            out.popBox();
            return LineBreakResult.OK;
        }
        // No background is painted once the page is full, except in a new super context.
        if (!out.isComplete() && out.getTopOffset() + 1 > out.getAvailableWidth()) {
            out.popBox();
            return LineBreakResult.OK;
        }

        float opacity = element.getStyle().getFloat("opacity", 1f);
        if (opacity < 1) {
            out.setOpacity(opacity);
        }

        if (children != null) {
            paint(out);
        }

        if (opacity < 1) {
            out.restoreOpacity();
        }
        out.popBox();
        return lr;
    }

    /**
     * Accepts table cells directly, wraps a nested table in a new cell with the same element, and
     * hands page breaks to the container; other boxes are rejected with null. In table layout each
     * new cell's borders are balanced against its neighbours and the table edges by growing
     * padding.
     */
    @Override
    public RenderBox appendChild(RenderBox boxSource) {
        TableCellBox cellBox = null;
        // Boxes with display none are dropped, and the caller gets null.
        if (boxSource == null || boxSource.element.getDisplay() == CssKeyword.none) {
            return null;
        }
        if (children == null) {
            children = new ArrayList<TableCellBox>();
        }
        // A cell is both kept in children and entered into the container's grid, which every other
        // method here reads.
        if (boxSource instanceof TableCellBox) {
            cellBox = (TableCellBox) boxSource;
            children.add(cellBox);
            boxSource.setParent(this);
            RowBlock container = getContainer();
            if (container != null) {
                container.addTokenToGrid((TableCellBox) boxSource, this);
            }
        } else if (boxSource instanceof TableBox) {
            // The wrapping cell is added to children before the table is placed inside it, so the
            // row always owns the wrapper rather than the table.
            cellBox = new TableCellBox(boxSource.element);
            cellBox.setParent(this);
            children.add(cellBox);
            boxSource.setParent(cellBox);

            // The caller receives whatever the wrapper's appendChild returns for the nested table.
            boxSource = cellBox.appendChild(boxSource);

            RowBlock container = getContainer();
            if (container != null) {
                container.addTokenToGrid(cellBox, this);
            }
        } else if (boxSource instanceof PageBreakRender) {
            // Page breaks go to the container instead of this row, which then refreshes its
            // layout.
            getContainer().appendChild(boxSource);
            getContainer().ensureRowSlots();
            return boxSource;
        } else {
            return null;
        }
        // Each border gap is split between the two sides: the thinner side gains half the
        // difference, rounded up, as padding.
        if (isTableLayout()) {
            float availableWidth = this.availableWidth;
            TableCellBox prev = cellBox.getPreviousCell();
            TableCellBox next = cellBox.getNextCell();
            HashSet spannedCells = cellBox.getSpannedCells();
            // In table layout, each size gap is split in half, rounded up. For example, measures
            // of 10 and 15 add (5 + 1) / 2 = 3 to the smaller side.
            if (prev == null) {
                int w = cellBox.getBorderLeft(availableWidth);
                int cw = getRenderer().getBorderLeft(availableWidth);
                if (cw > w) {
                    cellBox.expandPaddingLeft((cw - w + 1) / 2, availableWidth);
                } else if (w > cw) {
                    int add = (w - cw + 1) / 2;
                    getRenderer().growCollapseExtraLeft(add, availableWidth);
                }
            } else {
                int w = cellBox.getBorderLeft(availableWidth);
                int pw = prev.getBorderRight(availableWidth);
                if (pw > w) {
                    cellBox.expandPaddingLeft((pw - w + 1) / 2, availableWidth);
                } else if (w > pw) {
                    prev.expandPaddingRight((w - pw + 1) / 2, availableWidth);
                }
            }
            if (next != null) {
                int w = cellBox.getBorderRight(availableWidth);
                int nw = next.getBorderLeft(availableWidth);
                if (nw > w) {
                    cellBox.expandPaddingRight((nw - w + 1) / 2, availableWidth);
                } else if (w > nw) {
                    next.expandPaddingLeft((w - nw + 1) / 2, availableWidth);
                }
            }
            // With no spanned cells the new cell is compared with the table's top border;
            // otherwise with the bottom border of each cell in the set.
            if (spannedCells == null) {
                int w = cellBox.getBorderTop(availableWidth);
                int cw = getRenderer().getBorderTop(availableWidth);
                if (cw > w) {
                    cellBox.expandPaddingTop((cw - w + 1) / 2, availableWidth);
                } else if (w > cw) {
                    int add = (w - cw + 1) / 2;
                    getRenderer().growCollapseExtraTop(add, availableWidth);
                }
            } else {
                int w = cellBox.getBorderTop(availableWidth);
                if (spannedCells.size() > 0) {
                    for (Object o : spannedCells) {
                        TableCellBox spannedCell = (TableCellBox) o;
                        if (spannedCell == null) {
                            continue;
                        }
                        // The new cell's top padding can grow once for every taller border above
                        // it, so several spanning cells can each add to it.
                        int cw = spannedCell.getBorderBottom(availableWidth);
                        if (cw > w) {
                            cellBox.expandPaddingTop((cw - w + 1) / 2, availableWidth);
                        } else if (w > cw) {
                            spannedCell.expandPaddingBottom((w - cw + 1) / 2, availableWidth);
                        }
                    }
                }
            }
        }
        return boxSource;
    }

    /**
     * Balances the last appended cell's right border against the table's right border, in table
     * layout only. For example, a cell border of 4 against a table border of 1 adds (3 + 1) / 2 =
     * 2 to the table.
     */
    public void alignLastChild() {
        if (children == null || children.size() == 0) {
            return;
        }
        if (!isTableLayout()) {
            return;
        }
        float availableWidth = this.availableWidth;
        TableCellBox tableCellBox = children.get(children.size() - 1);
        int w = tableCellBox.getBorderRight(availableWidth);
        int cw = getRenderer().getBorderRight(availableWidth);
        if (cw > w) {
            tableCellBox.expandPaddingRight((cw - w + 1) / 2, availableWidth);
        } else if (w > cw) {
            int add = (w - cw + 1) / 2;
            getRenderer().growCollapseExtraRight(add, availableWidth);
        }
    }

    /**
     * In table layout, balances the right edge first and then each slot's bottom border against
     * the table's bottom border.
     */
    public void alignChildrenVertically() {
        if (children == null || children.size() == 0) {
            return;
        }
        if (!isTableLayout()) {
            return;
        }
        alignLastChild();

        for (int colIndex = 0; colIndex < getRenderer().getColumnCount(); colIndex++) {
            Cell spannedCell = getContainer().getCellSlot(index - getContainer().rowOffset, colIndex);
            TableCellBox c = spannedCell.getLastToken();

            // No parent check here, so a cell owned by another row that reaches this slot is also
            // balanced.
            if (c != null && !spannedCell.leftSpanned) {
                float availableWidth = this.availableWidth;
                int w = c.getBorderBottom(availableWidth);
                int cw = getRenderer().getBorderBottom(availableWidth);
                if (cw > w) {
                    // The spacing here is rounded down, unlike the other balancing steps, which
                    // round up.
                    c.expandPaddingBottom((cw - w) / 2, availableWidth);
                } else if (w > cw) {
                    // For example, a cell border of 5 against a table border of 2 adds 3 / 2 = 1
                    // to the table.
                    int add = (w - cw) / 2;
                    getRenderer().growCollapseExtraBottom(add, availableWidth);
                }
            }
        }
    }

    @Override
    public boolean isTableLayout() {
        // A row not yet attached to a table is never in table layout.
        return getRenderer() == null ? false : getRenderer().isTableLayout();
    }

    @Override
    public int getChildCount() {
        // Counts appended cells, not columns; sumChildLength gives the column total.
        return children == null ? 0 : children.size();
    }

    /**
     * A row normally sits in a RowBlock inside a TableBox; without a grandparent the parent
     * itself is taken as the renderer.
     */
    public TableBox getRenderer() {
        // A row whose parent has no parent treats that parent as the table.
        if (getParent() == null || getParent().getParent() == null) {
            return (TableBox) getParent();
        }
        return (TableBox) getParent().getParent();
    }

    /**
     * The parent is cast directly, so a row placed directly under a TableBox has no RowBlock
     * container.
     */
    public RowBlock getContainer() {
        return (RowBlock) getParent();
    }

    public TableRowBox getPreviousBox() {
        // The first row has no predecessor, and nothing is cached for it.
        if (index <= 0) {
            return null;
        }
        // Rows before the container's rowOffset are looked up through the renderer; the rest come
        // from the container's rows list. The result is cached once found.
        if (previousBox == null && index > 0) {
            if (index - 1 - getContainer().rowOffset < 0) {
                previousBox = getRenderer().getRowAt(index - 1);
            } else {
                previousBox = getContainer().rows.get(index - 1 - getContainer().rowOffset);
            }
        }
        // A RootBox is skipped over, and the row before it is returned instead.
        if (previousBox instanceof RootBox) {
            previousBox = previousBox.getPreviousBox();
        }
        return previousBox;
    }

    public int countChildren() {
        return children == null ? 0 : children.size();
    }

    /**
     * Total columns covered by the appended cells; for example colspans 1, 2 and 1 give 4.
     */
    public int sumChildLength() {
        if (children == null) {
            return 0;
        }
        int length = 0;
        for (TableCellBox child : children) {
            length += child.getColspan();
        }
        return length;
    }

    /**
     * Indexes the children list by position, not by column; an out-of-range index raises the
     * list's usual exception.
     */
    public TableCellBox getChild(int index) {
        return children == null ? null : children.get(index);
    }

    /**
     * Looks the column up in the grid, so the result can be a cell of an earlier row that spans
     * down into this slot.
     */
    public TableCellBox getChildBox(int index) {
        if (children == null) {
            return null;
        }
        Cell spannedCell = getContainer().getCellSlot(this.index - getContainer().rowOffset, index);
        return spannedCell.getLastToken();
    }

    /**
     * Maps a column to the child that covers it, counting each child as getColspan() columns; a
     * column past the end gives -1.
     */
    public int indexOfChildAt(int index) {
        if (children == null) {
            return -1;
        }
        int childIndex = 0, colIndex = 0;
        for (TableCellBox child : children) {
            int rowspan = child.getColspan();
            // For example, with colspans 1, 2 and 1, column 2 falls in the second child and gives
            // 1.
            if (index >= colIndex && index < colIndex + rowspan) {
                return childIndex;
            } else {
                colIndex += rowspan;
                childIndex++;
            }
        }
        return -1;
    }

    /**
     * Inverse of indexOfChildAt: the first column of the given child, or -1 when the index is out
     * of range.
     */
    public int getColumnOf(int childIndex) {
        if (children == null) {
            return -1;
        }
        int i = 0, colIndex = 0;
        for (TableCellBox child : children) {
            // For example, with colspans 1, 2 and 1, child 2 starts at column 3.
            if (childIndex == i) {
                return colIndex;
            }
            i++;
            colIndex += child.getColspan();
        }
        return -1;
    }

    /**
     * Takes the cell's own column index, which need not match its position in children.
     */
    public int getIndexOf(TableCellBox child) {
        return child.getColIndex();
    }

    /**
     * The x offset of the cell's first column, taken from the table's column offsets.
     */
    public int getOffsetOf(TableCellBox child) {
        return getRenderer().columnOffsets[child.getColIndex()];
    }

    /**
     * Prints this row's tag one indent level deeper than its parent and each cell one level below
     * it; margin is passed through unchanged.
     */
    @Override
    public StringBuilder toTreeString(int margin, int level) {
        StringBuilder buf = indent(level);
        StringBuilder append = new StringBuilder(buf).append("<").append(element == null ? "anonymous" : (Object) element.getType()).append(">\n");
        if (children != null) {
            for (TableCellBox child : children) {
                append.append(child.toTreeString(margin, level + 1));
            }
        }
        return append;
    }

    /**
     * Only the element's direct children are checked, so a TOC nested deeper gives false.
     */
    public boolean hasToc() {
        if (element != null && element.getChildren() != null) {
            for (com.melvatro.html.doc.elements.Element childElement : element.getChildren()) {
                if (childElement.getType() == ElementKind.TOC) {
                    return true;
                }
            }
        }
        return false;
    }
}
