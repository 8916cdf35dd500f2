/*
 * Lays out and draws a vertical run of table rows. createBox turns incoming boxes into RowBox
 * entries, registerCell records in floatSlots which grid positions each cell box covers, and
 * renderTo stacks the rows top to bottom, numbering them from baseIndex. The rows list and
 * floatSlots match by position, one LineBox per row holding one LineCell per column, and several
 * methods pad floatSlots on demand. Extra height from placeFloat is shared in three passes:
 * percent-sized rows, then auto-sized rows, then all rows by height. Pagination keeps a
 * pageBreakInside block whole when it fits on a page, and otherwise asks each row.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BlockRenderer extends BaseRenderer {
    /**
     * One row of the cell grid kept in floatSlots: cells is indexed by grid column, and
     * lengthValue caches the row size that the height-sharing passes read.
     */
    public static class LineBox {
        ArrayList<LineCell> cells;
        /**
         * The RowBox this grid row describes, set by registerCell.
         */
        RowBox line;
        float floatHeight;
        /**
         * Null until getLength scans the cells or applyCellWidth stores a width; once set,
         * getLength returns it without rescanning.
         */
        CssLength lengthValue;

        public LineBox() {
            this.cells = new ArrayList();
        }

        /**
         * Pads cells with empty LineCell objects up to index i, so reading any column never runs
         * off the list; for example size 2 and i = 4 adds three cells.
         */
        public LineCell getCell(int i) {
            for (int j = this.cells.size(); j < i + 1; j++) {
                this.cells.add(new LineCell());
            }
            return (LineCell)this.cells.get(i);
        }

        /**
         * Pads the same way as getCell, then replaces the cell at index.
         */
        public void setCell(int index, LineCell cell) {
            for (int i = this.cells.size(); i < index + 1; i++) {
                this.cells.add(new LineCell());
            }
            this.cells.set(index, cell);
        }

        /**
         * Starts from AUTO and takes, in column order, the preferred length of each cell's latest
         * content; the first non-auto length ends the scan, and if all are null or auto the result
         * stays auto. The result is cached, so later cell changes are not seen.
         */
        public CssLength getLength() {
            if (this.lengthValue == null) {
                this.lengthValue = CssLength.AUTO;
                Iterator localIterator = this.cells.iterator();
                while (localIterator.hasNext()) {
                    LineCell cell = (LineCell)localIterator.next();
                    if (((this.lengthValue == null) || (this.lengthValue.isAuto())) &&
                            (cell.getContent() != null) && (cell.getContent().getPreferredLength() != null)) {
                        this.lengthValue = cell.getContent().getPreferredLength();
                        if (!this.lengthValue.isAuto()) {
                            break;
                        }
                    }
                }
            }
            return this.lengthValue;
        }

        /**
         * A line with no cells, or only cells without content, counts as empty; describe skips
         * such lines.
         */
        public boolean isEmptyBox() {
            if ((this.cells == null) || (this.cells.isEmpty())) {
                return true;
            }
            Iterator localIterator = this.cells.iterator();
            while (localIterator.hasNext()) {
                LineCell item = (LineCell)localIterator.next();
                if (item.hasContent()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One grid position: contents lists every cell box registered here in order, and getContent
     * reports the latest one.
     */
    public static class LineCell {
        public Vector<LayoutBox2> contents;
        /**
         * leftJoined marks a position continuing a cell from the column before it and rightJoined
         * one continuing a cell from an earlier grid row, both set by registerCell.
         */
        public boolean leftJoined;
        public boolean rightJoined;

        public void addContent(LayoutBox2 cell) {
            if (this.contents == null) {
                this.contents = new Vector();
            }
            this.contents.add(cell);
        }

        public boolean containsContent(LayoutBox2 cell) {
            return (this.contents != null) && (this.contents.contains(cell));
        }

        /**
         * Returns the most recently added content, or null when nothing was added.
         */
        public LayoutBox2 getContent() {
            return hasContent() ? (LayoutBox2)this.contents.get(this.contents.size() - 1) : null;
        }

        boolean hasContent() {
            return (this.contents != null) && (this.contents.size() > 0);
        }

        public int getContentCount() {
            return this.contents == null ? 0 : this.contents.size();
        }

        @Override
        public String toString() {
            // Builds a four-character glyph for describe: a space for a left-joined position or a
            // bar otherwise, then X when empty, the content count when a right-joined position
            // holds several boxes, R for one, and blanks otherwise.
            String content = this.rightJoined ? this.contents.size() > 1 ? " " + this.contents.size() + " " : " R " : "   ";
            if (!hasContent()) {
                content = " X ";
            }
            return (this.leftJoined ? " " : "|") + content;
        }
    }

    /**
     * Row number of the first row here; rows get baseIndex plus their list position, and
     * registerCell subtracts it to find the grid row.
     */
    public int baseIndex;
    /**
     * A null source makes an anonymous block: render then skips painting and isStructureTagged
     * asks the table.
     */
    public BlockRenderer() { this(null); }

    public BlockRenderer(Element aSource)
    {
        super(aSource);
        // Only floatSlots is created here; rows stays null until createBox adds the first box,
        // which is why most methods check it.
        this.floatSlots = new Vector();
    }

    public void setBaseIndex(int baseIndex)
    {
        this.baseIndex = baseIndex;
    }

    public boolean containsLine(RowBox row)
    {
        if (this.rows == null) {
            return false;
        }
        return this.rows.contains(row);
    }

    /**
     * Places each row at the running top and renders it with that offset pushed. Example with
     * heights 10 and 20 and spacing 2: offsets 0 and 12, top reaches 34, and removing the last gap
     * leaves 32 as the block height.
     */
    @Override
    public RenderResult renderTo(ElementRender.AlignMode amode, RenderCanvas target)
            throws IOException
    {
        int rowSpacing = getTable().getRowSpacing();
        this.top = 0;
        int i = this.baseIndex;
        if (this.rows != null) {
            Iterator localIterator = this.rows.iterator();
            while (localIterator.hasNext()) {
                RowBox row = (RowBox)localIterator.next();

                // Rows are renumbered from baseIndex on every call, so indices match list order.
                row.rowIndex = (i++);
                row.offset = new Cursor(0.0F, this.top);
                target.pushOffset(row.offset);
                row.renderTo(amode, target);
                target.popOffset();
                this.top += row.getHeight() + rowSpacing;
            }
            this.top -= rowSpacing;
            // finishLayout runs only after every row has been placed and rendered.
            localIterator = this.rows.iterator();
            while (localIterator.hasNext()) {
                RowBox row = (RowBox)localIterator.next();

                row.finishLayout();
            }
        }
        renderPageBreaks(target);
        return RenderResult.DONE;
    }

    @Override
    public void collectAnchors(RenderOutput aTarget, Map<String, ElementRender> aAnchors)
    {
        if (this.rows != null) {
            Iterator localIterator = this.rows.iterator();
            while (localIterator.hasNext()) {
                RowBox row = (RowBox)localIterator.next();

                // Each row's anchor is registered before the anchors inside that row.
                registerAnchor(aTarget, aAnchors, row);
                row.collectAnchors(aTarget, aAnchors);
            }
        }
    }

    /**
     * Re-measures rows for the current canvas position and pushes later rows down by any growth.
     * With pageBreakInside set and the position outside this block's own breaks, a position
     * strictly inside the block's vertical extent moves the whole block down to it and starts a
     * new page instead.
     */
    @Override
    public int getContentHeight(RenderOutput ri, RenderCanvas.CanvasPosition position) throws IOException
    {
        ri.pushOffset(this.offset);
        int relativeTop = position.getRelativeTop();
        if ((this.pageBreakInside) && (!position.belongsTo(this))) {
            float absoluteTop = ri.getAbsoluteTop();
            // Example: a block at absolute top 700, height 80, and a position at 740: the block
            // shifts down 40 and a new page begins.
            if ((relativeTop > absoluteTop) && (relativeTop < absoluteTop + getHeight())) {
                this.offset.shiftY(relativeTop - absoluteTop);
                ri.popOffset();
                ri.startNewPage();
                return ri.getCurrentHeight();
            }
        }
        if (this.rows != null) {
            // Rows are re-measured only up to the first one whose height or offset changes; after
            // that totalShift is nonzero and the remaining rows are only moved down by it.
            int totalShift = 0;
            Iterator rowIterator = this.rows.iterator();
            while (rowIterator.hasNext()) {
                RowBox rowBox = (RowBox)rowIterator.next();

                rowBox.offset.shiftY(totalShift);
                if (totalShift == 0) {
                    int oldHeight = rowBox.getHeight();
                    float oldY = rowBox.offset.getY();
                    rowBox.getContentHeight(ri, position);
                    // Growth counts both the height change and how far the row itself moved: a row
                    // going from 10 to 14 high that moved 3 down yields 7, and each later row
                    // shifts by 7.
                    int cellShift = rowBox.getHeight() - oldHeight + (int)(rowBox.offset.getY() - oldY);

                    totalShift += cellShift;
                    this.top += cellShift;
                }
            }
            rowIterator = this.rows.iterator();
            while (rowIterator.hasNext()) {
                RowBox rowBox = (RowBox)rowIterator.next();

                // All rows are flagged as measured, including those only shifted.
                rowBox.setHeightComputed(true);
            }
        }
        ri.popOffset();
        return ri.getCurrentHeight();
    }

    /**
     * Explicit breaks, or any alignment above zero, use the base behaviour with autopage off. An
     * automatic break is placed by the previous block of the table with autopage off, or by the
     * table itself when there is none.
     */
    @Override
    public RenderCanvas.CanvasPosition newBreakAt(boolean autopage, int algn)
    {
        if ((!autopage) || (algn > 0)) {
            return super.newBreakAt(false, algn);
        }
        BlockRenderer prevBlock = getPreviousBlock();
        if (prevBlock != null) {
            return prevBlock.newBreakAt(false, algn);
        }
        return getTable().newBreakAt(autopage, algn);
    }

    /**
     * With pageBreakInside set, a block that would cross the page end but fits on one page gets
     * one break before it and collection stops. Otherwise, or when it is taller than a page, each
     * row collects its own breaks and the first unfinished row ends the scan.
     */
    @Override
    public RenderResult collectPageBreaks(RenderOutput ri, List<RenderCanvas.CanvasPosition> allBreaks, int pageTop, int pageHeight) throws IOException
    {
        if (this.pageBreakInside) {
            ri.pushOffset(this.offset);
            float t = ri.getPageY();

            int s = getTable().getSpacingAt(this.position);

            // Example: page 0 to 800, block at page Y 760, height 60, spacing 4: 824 passes 800,
            // and since 64 is below the page height the break is added.
            if (t + getHeight() + s > pageTop + pageHeight) {
                if (getHeight() + s < ri.getPageHeight()) {
                    allBreaks.add(newBreakAt(true, 0));
                    ri.popOffset();
                    // Marks on the table that a break is waiting, then reports an unfinished
                    // result of 1.
                    getTable().pageBreakPending = true;

                    return new RenderResult(1, ri);
                }
            }
            ri.popOffset();
        }
        RenderResult accumulated = RenderResult.DONE;
        if (this.rows != null) {
            ri.pushOffset(this.offset);
            Iterator localIterator = this.rows.iterator();
            while (localIterator.hasNext()) {
                RowBox rb = (RowBox)localIterator.next();

                RenderResult current = rb.collectPageBreaks(ri, allBreaks, pageTop, pageHeight);
                if (current != RenderResult.DONE) {
                    accumulated = current;
                    break;
                }
            }
            ri.popOffset();
        }
        return accumulated;
    }

    private BlockRenderer getPreviousBlock()
    {
        return getTable().getBlockBefore(this);
    }

    /**
     * Draws the block on an output page: paints the block, opens a structure tag, prepares every
     * row and then renders them. DONE is returned without drawing when the page is already full or
     * the block lies wholly above or below it.
     */
    @Override
    public RenderResult render(RenderOutput aTarget)
            throws IOException
    {
        RenderResult rc = RenderResult.DONE;

        if (this.rows != null) {
            // The +1 keeps a page with less than one unit left from starting this block.
            if ((!aTarget.isUnbounded()) && (aTarget.getUsedHeight() + 1.0F > aTarget.getPageHeight())) {
                return rc;
            }
            aTarget.pushOffset(this.offset);
            Cursor cursor = aTarget.getCursor();
            // After the push the cursor is in block coordinates: a bottom at or above zero means
            // above the page, a Y past the page height means below it.
            if ((cursor.getY() + getHeight() <= 0.0F) || (cursor.getY() > aTarget.getPageHeight())) {
                aTarget.popOffset();
                return rc;
            }
            // An anonymous block uses full opacity; a value below 1 wraps all drawing and is
            // popped after the rows.
            float opacity = this.source == null ? 1.0F : this.source.getStyle().getFloat("opacity", 1.0F);
            if (opacity < 1.0F) {
                aTarget.pushOpacity(opacity);
            }
            if (this.source != null) {
                // The block is stretched to the table's inner width before painting.
                setOuterWidth((int)getTable().getInnerWidth());
                paint(aTarget);
            }
            // Tags are written only for tagged output, while structureDepth is not positive, and
            // when the table's element is not UNTAGGED; the same test guards endStructure.
            if ((isStructureTagged((RenderCanvas)aTarget)) && (aTarget.structureDepth <= 0.0F) && (getTable().getSourceElement().getTag() != ParserHandler.UNTAGGED))
                aTarget.beginStructure(this.getTable().getStructureType(this), getStructureParent(aTarget), getWidth(), getOuterHeight(), getStructureId(), null);
            Iterator localIterator;
            // Every row is prepared before any row renders.
            for (localIterator = this.rows.iterator(); localIterator.hasNext(); ) {
                RowBox row = (RowBox)localIterator.next();

                row.prepareRender(aTarget);
            }
            for (localIterator = this.rows.iterator(); localIterator.hasNext(); ) {
                RowBox row = (RowBox)localIterator.next();

                RenderResult rrow = row.render(aTarget);
                // Finished rows are passed over. The first unfinished row sets rc and stops the
                // loop if its spanDepth is below 2; with a deeper span rendering continues, later
                // unfinished rows with spanDepth 1 or less leave rc alone, and deeper-spanning
                // ones replace it.
                if ((rrow == RenderResult.DONE) || ((rc != RenderResult.DONE) && (row.spanDepth <= 1)))
                    continue;
                rc = rrow;
                if (row.spanDepth < 2)
                    break;
            }
            if ((isStructureTagged((RenderCanvas)aTarget)) && (aTarget.structureDepth <= 0.0F) && (getTable().getSourceElement().getTag() != ParserHandler.UNTAGGED))
                aTarget.endStructure();
            if (opacity < 1.0F) {
                aTarget.popOpacity();
            }
            aTarget.popOffset();
        }
        return rc;
    }

    /**
     * Sums offset Y up the parent chain; a missing offset adds zero, but at the root the offset is
     * read directly.
     */
    @Override
    public int getTotalY()
    {
        if (getParent() != null) {
            return getParent().getTotalY() + (this.offset != null ? (int)this.offset.getY() : 0);
        }
        return (int)this.offset.getY();
    }

    /**
     * Same walk as getTotalY, summing offset X values.
     */
    @Override
    public int getEndSpace()
    {
        if (getParent() != null) {
            return getParent().getEndSpace() + (this.offset != null ? (int)this.offset.getX() : 0);
        }
        return (int)this.offset.getX();
    }

    /**
     * Swaps the last two rows and their indices: rows X, A, B with indices 4, 5, 6 become X, B, A
     * with B at 5 and A at 6. Fewer than two rows are left unchanged.
     */
    public void moveLastLineUp() {
        if ((this.rows == null) || (this.rows.size() < 2))
            return;
        RowBox lastLine = (RowBox)this.rows.remove(this.rows.size() - 1);
        lastLine.rowIndex -= 1;
        this.rows.add(this.rows.size() - 1, lastLine);
        ((RowBox)this.rows.get(this.rows.size() - 1)).rowIndex += 1;
    }

    /**
     * Grid rows matching rows by position relative to baseIndex; padded lazily by several methods,
     * so its size can differ from the row count.
     */
    Vector<LineBox> floatSlots;
    /**
     * Rows in top-to-bottom order; null until createBox adds one.
     */
    ArrayList<RowBox> rows;
    HashSet<LayoutBox2> pendingContents;
    /**
     * When set, registerCell leaves the grid untouched.
     */
    private boolean hasFloat;
    boolean needsLayout;
    boolean dirty;

    /**
     * Files an incoming box into the rows and returns the box the caller continues with, or null
     * to drop it. A RowBox is appended after finishing the previous row; a LayoutBox2 goes into
     * the last row, creating one if needed; a TableBox gets a new wrapping row; a RowSourceBox
     * adds a GeneratedRowBox. BoxRender and TextNode give null; other types return unchanged and
     * unadded.
     */
    @Override
    public ElementRender createBox(ElementRender aBox)
    {
        // A null box or one whose display is none is dropped before rows is created.
        if ((aBox == null) || (aBox.source.getDisplay() == CssKeyword.NONE)) {
            return null;
        }
        if (this.rows == null) {
            this.rows = new ArrayList();
        }
        if ((aBox instanceof RowBox)) {
            // If the previous row has no cell boxes, floatSlots first catches up to one slot per
            // row; the previous row is then finished before the new one is added.
            if (this.rows.size() > 0) {
                RowBox pLineBox = (RowBox)this.rows.get(this.rows.size() - 1);
                if ((pLineBox.cellBoxes == null) || (pLineBox.cellBoxes.size() == 0)) {
                    ensureFloatSlots();
                    pLineBox = this.rows.size() > 0 ? (RowBox)this.rows.get(this.rows.size() - 1) : null;
                }
                if (pLineBox != null) {
                    pLineBox.finishRow();
                }
            }
            ((RowBox)aBox).setRowIndex(nextRowIndex());
            // The index set just above equals baseIndex plus the position this add gives the row.
            this.rows.add((RowBox)aBox);
            aBox.setParent(this);
        } else if ((aBox instanceof LayoutBox2)) {
            RowBox te = null;

            // Cell content joins the current last row; the first content of an empty block gets a
            // row built from its own source.
            if (this.rows.size() > 0) {
                te = (RowBox)this.rows.get(this.rows.size() - 1);
            } else {
                te = new RowBox(aBox.source);
                te.setParent(this);
                te.setRowIndex(nextRowIndex());
                this.rows.add(te);
            }
            // The row's own createBox decides which box is returned.
            aBox = te.createBox(aBox);
        } else if ((aBox instanceof TableBox))
        {
            RowBox te = new RowBox(aBox.source);
            te.setParent(this);
            te.setRowIndex(nextRowIndex());
            this.rows.add(te);

            aBox = te.createBox(aBox);
        } else if ((aBox instanceof RowSourceBox)) {
            GeneratedRowBox rb = new GeneratedRowBox(aBox.source);
            rb.setParent(this);
            rb.setRowIndex(nextRowIndex());
            this.rows.add(rb);
        } else if (((aBox instanceof BoxRender)) || ((aBox instanceof TextNode))) {
            return null;
        }
        return aBox;
    }

    /**
     * Index the next appended row will get; rows must already exist.
     */
    private int nextRowIndex() {
        return this.baseIndex + this.rows.size();
    }

    /**
     * Reports the row count, zero before any row exists.
     */
    @Override
    public int getLayoutKind() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    /**
     * The parent is expected to be a TableBox; any other parent type throws ClassCastException.
     */
    public TableBox getTable()
    {
        return (TableBox)getParent();
    }

    public boolean isHasFloat()
    {
        return this.hasFloat;
    }

    public void setHasFloat(boolean hasFloat)
    {
        this.hasFloat = hasFloat;
    }

    /**
     * Passes an even share of extraWidth to shiftTop on rows a through b, then restacks every row
     * from zero with the table's row spacing and sets top to the stacked height. Example: 11 over
     * three rows gives each (int)(11 / 3 + 0.5) = 4. Out-of-range bounds do nothing.
     */
    public void distributeWidth(int a, int b, int extraWidth) {
        if ((a < 0) || (b >= this.rows.size())) {
            return;
        }
        int widthWOBoxes = (int)((float)extraWidth / (b - a + 1) + 0.5D);
        int t;
        for (int i = a; i <= b; i++) {
            ((RowBox)this.rows.get(i)).shiftTop(widthWOBoxes);
        }
        int lineSpacing = getTable().getRowSpacing();
        t = 0;
        for (RowBox row : this.rows) {
            row.offset = new Cursor(0.0F, t);
            t += row.getHeight() + lineSpacing;
        }
        this.top = (t - lineSpacing);
    }

    /**
     * Records the largest explicit size of single-span cells on their grid row. A percent replaces
     * the row's length unless it already holds an equal or larger percent; a fixed size replaces
     * auto, relative or smaller fixed lengths. Other spans, and widths neither definite nor
     * non-negative relative, are ignored.
     */
    private void applyCellWidth(LineBox lb, LayoutBox2 anSource) {
        if (anSource.getColSpan() != 1) {
            return;
        }
        CssLength wd = anSource.getFixedLength();
        if ((wd.isDefinite()) || ((wd.isRelative()) && (wd.getFixedValue() >= 0.0F))) {
            CssLength currLen;
            // A row with no recorded length compares as auto.
            if ((currLen = lb.lengthValue) == null) {
                currLen = CssLength.AUTO;
            }
            switch (wd.getUnit()) {
                case Percent:
                    if ((!currLen.isPercent()) || (currLen.getPercentValue() < wd.getPercentValue()))
                        lb.lengthValue = wd;
                    break;
                case Fixed:
                    if ((currLen.isAuto()) || (currLen.isRelative()) || ((currLen.isFixed()) && (currLen.getFixedValue() < wd.getFixedValue()))) {
                        lb.lengthValue = wd;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shares s units of extra height among the rows and returns how much was placed. Undefined or
     * negative s, or an empty grid, return s unchanged.
     */
    float placeFloat(int s, RenderCanvas canvas) {
        if ((CssLength.isUndefined(s)) || (s < 0)) {
            return s;
        }
        int z = this.floatSlots.size();
        if (z == 0) {
            return s;
        }

        // Target height: the current height plus s.
        int y = getHeight() + s;

        int countAuto = 0;
        int countPercents = 0;
        // Counts auto rows and sums percent values; rows with other lengths count toward neither.
        for (int i = 0; i < z; i++) {
            if ((this.floatSlots.get(i)).getLength() == null)
                continue;
            if (((LineBox)this.floatSlots.get(i)).getLength().isAuto())
                countAuto += 1;
            else if (((LineBox)this.floatSlots.get(i)).getLength().isPercent()) {
                countPercents = (int)(countPercents + ((LineBox)this.floatSlots.get(i)).getLength().getPercentValue());
            }
        }
        int rest = distributePercentWidth(s, countPercents);
        rest = distributeFixedWidth(rest, countAuto);

        rest = distributeRemainingWidth(rest);

        // y - rest equals the old height plus the part of s that was placed.
        setTop(y - rest);
        for (RowBox row : this.rows) {
            row.finishLayout();
        }
        return s - rest;
    }

    /**
     * Grows each percent row toward its percent of the target height top + s, never by more than
     * what remains of s, and pushes later rows down by the growth. Example: top 100, s 50, a 20%
     * row of height 10 grows by 150 * 20 / 100 - 10 = 20, leaving 30. The percent sum is capped at
     * 100 and growth stops once it reaches zero. Expects a float slot for every row.
     */
    int distributePercentWidth(int s, int countPercents)
    {
        if (countPercents == 0) {
            return s;
        }
        int cumulAdded = 0;
        if (this.rows != null) {
            if ((CssLength.isUndefined(s)) || (this.rows.size() == 0)) {
                return s;
            }
            int depth = this.top + s;
            countPercents = Math.min(countPercents, 100);
            int index = 0;
            for (RowBox row : this.rows) {
                row.offset.shiftY(cumulAdded);
                if ((countPercents > 0) &&
                        (((LineBox)this.floatSlots.get(index)).lengthValue.isPercent())) {
                    float rowAdd = Math.max(0.0F,
                            Math.min(s, depth * ((LineBox)this.floatSlots.get(index)).lengthValue.getPercentValue() / 100.0F - row.getHeight()));
                    row.shiftTop((int)rowAdd);
                    cumulAdded = (int)(cumulAdded + rowAdd);
                    s = (int)(s - rowAdd);
                    countPercents = (int)(countPercents - ((LineBox)this.floatSlots.get(index)).lengthValue.getPercentValue());
                }
                index++;
                // top follows the bottom of the last visited row.
                this.top = ((int)row.offset.getY() + row.getHeight());
            }
        }
        return s;
    }
    /**
     * Splits s among auto rows, each taking an even share of what remains, so integer remainders
     * go to the last auto row: s 10 over three auto rows gives 3, 3 and 4. Later rows are pushed
     * down by the growth so far.
     */
    int distributeFixedWidth(int s, int countAuto) {
        if (countAuto == 0) {
            return s;
        }
        int cumulAdded = 0;
        if (this.rows != null) {
            if ((CssLength.isUndefined(s)) || (this.rows.size() == 0)) {
                return s;
            }
            int index = 0;
            for (RowBox row : this.rows) {
                row.offset.shiftY(cumulAdded);
                // index advances only while auto rows remain, which suffices because no slot is
                // read after the count reaches zero.
                if ((countAuto > 0) &&
                        (((LineBox)this.floatSlots.get(index++)).getLength().isAuto())) {
                    int rowAdd = s / countAuto;
                    row.shiftTop(rowAdd);
                    cumulAdded += rowAdd;
                    s -= rowAdd;
                    countAuto--;
                }

                this.top = ((int)row.offset.getY() + row.getHeight());
            }
        }
        return s;
    }

    /**
     * Shares s among all rows by height and returns what integer division leaves: heights 30 and
     * 70 with s 10 add 3 and 7, while s 5 adds 1 and 3 and returns 1.
     */
    int distributeRemainingWidth(int s) {
        int cumulAdded = 0;
        if (this.rows != null) {
            if ((CssLength.isUndefined(s)) || (this.rows.size() == 0)) {
                return s;
            }
            int lineSpacing = getTable().getRowSpacing();
            // top minus the gaps between rows is the rows' combined height when the first row
            // starts at zero; a non-positive total distributes nothing.
            int totalHeight = this.top - (this.rows.size() - 1) * lineSpacing;
            if (totalHeight > 0)
                for (RowBox row : this.rows) {
                    row.offset.shiftY(cumulAdded);

                    // Each share is taken from the full s, not from what is left.
                    float rowAdd = s * row.getHeight() / totalHeight;
                    row.shiftTop((int)rowAdd);
                    cumulAdded = (int)(cumulAdded + rowAdd);
                    this.top = ((int)row.offset.getY() + row.getHeight());
                }
        }
        return s - cumulAdded;
    }

    /**
     * Places a cell box at its row's grid row and first free column, marks every position it
     * covers, and tells the box its grid position. The colSpan loop walks down successive grid
     * rows and the rowSpan loop walks across columns, with continuation positions flagged as
     * joined.
     */
    void registerCell(LayoutBox2 cellRenderer, RowBox row) {
        if (isHasFloat())
            return;
        int colSpan = cellRenderer.getColSpan();
        int rowSpan = cellRenderer.getRowSpan();

        // Grid rows count from baseIndex, so the block's first row is grid row 0.
        int rowIndex = row.rowIndex - this.baseIndex;
        for (int i = this.floatSlots.size(); i < rowIndex + 1; i++) {
            this.floatSlots.add(new LineBox());
        }
        applyCellWidth((LineBox)this.floatSlots.get(rowIndex), cellRenderer);
        LineBox lineBox = (LineBox)this.floatSlots.get(rowIndex);
        lineBox.line = row;
        // find the first free grid column in this row
        int column = 0;
        int columng = 0;
        while (column < lineBox.cells.size()) {
            LineCell lc = (LineCell)lineBox.cells.get(column);
            if (!lc.hasContent()) {
                break;
            }
            // columng counts positions that start a cell, giving the logical column: cells A,
            // joined A, B give column 3 and columng 2.
            if (!lc.leftJoined) {
                columng++;
            }
            column++;
        }

        // Missing grid rows for the span are created before use.
        for (int i = 0; i < colSpan; i++) {
            for (int j = this.floatSlots.size(); j < rowIndex + i + 1; j++) {
                this.floatSlots.add(new LineBox());
            }
            LineBox lb = (LineBox)this.floatSlots.get(rowIndex + i);

            for (int h = 0; h < rowSpan; h++) {
                LineCell lc = lb.getCell(column + h);
                lc.addContent(cellRenderer);
                if (i > 0) {
                    lc.rightJoined = true;
                }
                if (h > 0) {
                    lc.leftJoined = true;
                }
                // The table's column cell at each covered column is marked occupied when it
                // exists.
                CellBox cb = getTable().getCellAt(column + h);
                if (cb != null) {
                    cb.occupied = true;
                }
            }
        }
        // The table grows by rowSpan columns when this cell reaches past its cached column count.
        if (getTable().getCachedWidthSum() < column + rowSpan) {
            this.getTable().addCell(rowSpan);
        }
        cellRenderer.setGridPosition(columng, column);
    }

    public int getRowCount() {
        if (null == this.rows) {
            return 0;
        }
        return this.rows.size();
    }

    public int indexOfRow(RowBox row) {
        return this.rows.indexOf(row);
    }

    public RowBox getFirstRow() {
        if (null == this.rows) {
            return null;
        }
        return (RowBox)this.rows.get(0);
    }

    /**
     * Reads pad floatSlots and the row's cells, so asking for any position creates empty slots
     * instead of failing.
     */
    public LineCell getCell(int row, int column) {
        int j = this.floatSlots.size();
        for (int i = j; i < row + 1; i++) {
            this.floatSlots.add(new LineBox());
        }
        return ((LineBox)this.floatSlots.get(row)).getCell(column);
    }

    /**
     * Returns the first column whose latest content is this box by identity, or -1; a missing grid
     * row is created.
     */
    public int indexOfContent(int row, LayoutBox2 content) {
        for (int i = this.floatSlots.size(); i < row + 1; i++) {
            this.floatSlots.add(new LineBox());
        }
        LineBox lb = (LineBox)this.floatSlots.get(row);
        for (int col = 0; col < lb.cells.size(); col++) {
            if (((LineCell)lb.cells.get(col)).getContent() == content) {
                return col;
            }
        }
        return -1;
    }

    public LayoutBox2 getContent(int row, int column) {
        return getCell(row, column).getContent();
    }

    /**
     * Writes the tag or anonymous, each row one level deeper, then an ASCII picture of the grid:
     * one line per non-empty grid row, clipped to the table's cached column count, between column
     * rules.
     */
    @Override
    public StringBuilder describe(int showAnchors, int level) {
        StringBuilder gen = indent(level);
        StringBuilder buff = new StringBuilder(gen);
        buff.append("<").append(this.source == null ? "anonymous" : this.source.getTag()).append(">\n");
        if (null != this.rows) {
            for (RowBox row : this.rows) {
                buff.append(row.describe(showAnchors, level + 1));
            }

            appendGridRule(buff);
            for (LineBox lb : this.floatSlots) {
                if (lb.isEmptyBox()) {
                    continue;
                }
                int next = Math.min(lb.cells.size(), getTable().getCachedWidthSum());
                for (int column = 0; column < next; column++) {
                    buff.append(((LineCell)lb.cells.get(column)).toString());
                }
                buff.append("|\n");
                appendGridRule(buff);
            }
        }
        return buff;
    }

    /**
     * Each column entry adds +--- plus four dashes per extra unit of width, so width 2 gives
     * +------- and the rule lines up with the four-character cell glyphs. No table columns write
     * nothing.
     */
    private void appendGridRule(StringBuilder buff) {
        if (this.getTable().columns == null) {
            return;
        }
        for (TableBox.CellEntry ce : this.getTable().columns) {
            buff.append("+---");
            for (int i = 1; i < ce.width; i++) {
                buff.append("----");
            }
        }
        buff.append("+\n");
    }

    /**
     * Pads floatSlots to at least one slot per row, keeping existing slots.
     */
    public void ensureFloatSlots() {
        for (int i = this.floatSlots.size(); i < this.rows.size(); i++) {
            this.floatSlots.add(new LineBox());
        }
    }

    public RowBox getLastRow() {
        if ((this.rows == null) || (this.rows.size() == 0)) {
            return null;
        }
        return (RowBox)this.rows.get(this.rows.size() - 1);
    }

    /**
     * Renders detached contents inside bounds set to their own width, skipping positions flagged
     * as joined so a spanning box is drawn only from its origin position.
     */
    public void renderContents(RenderCanvas target) throws IOException {
        if (this.rows != null) {
            for (LineBox lb : this.floatSlots) {
                int next = Math.min(lb.cells.size(), getTable().getCachedWidthSum());
                for (int column = 0; column < next; column++) {
                    LineCell cell = (LineCell)lb.cells.get(column);
                    if ((!cell.leftJoined) && (!cell.rightJoined)) {
                        LayoutBox2 cr = cell.getContent();
                        if ((cr != null) && (cr.detached)) {
                            target.pushBounds(cr.getWidth());

                            cr.renderTo(ElementRender.AlignMode.AlignPercentual, target);
                            target.popBounds();
                        }
                    }
                }
            }
        }
    }

    /**
     * An anonymous block follows the table's setting; otherwise the source element's output
     * options decide.
     */
    @Override
    public boolean isStructureTagged(RenderCanvas target) {
        if (this.source == null) {
            return getTable().isStructureTagged(target);
        }
        return this.source.getOutputOptions().isTagged();
    }

    /**
     * Invalidates the latest content at each grid position, using each row's getLayoutKind as its
     * column count; rows are addressed by list position, and the lookup pads floatSlots as getCell
     * does.
     */
    @Override
    public void invalidate() {
        if (this.rows == null) {
            return;
        }
        for (int rowIndex = 0; rowIndex < this.rows.size(); rowIndex++)
            for (int columnIndex = 0; columnIndex < ((RowBox)this.rows.get(rowIndex)).getLayoutKind(); columnIndex++) {
                LayoutBox2 content = getCell(rowIndex, columnIndex).getContent();
                if (content != null) {
                    content.invalidate();
                }
            }
    }
}
