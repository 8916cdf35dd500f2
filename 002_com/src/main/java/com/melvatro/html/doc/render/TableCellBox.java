/*
 * Lays out and measures a single table cell whose parent is a RowBox and whose parent's
 * grandparent is the TableBox. Several measured widths are cached, with -32768 marking "not
 * computed". A render that goes past the early-return checks clears the horizontal extent cache.
 * Width measurements run a separate MaxWidth pass against a fresh, very wide LayoutState and then
 * restore the caller's state. When the owning table reports isSelfPainted, the cell halves its
 * border sizes, and on the table's outer edges it takes the table's border sizes and colors.
 * Position queries walk up through the row and table, adding each level's offset.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;

public class TableCellBox extends LayoutBox2 {

    private int row;
    private int column;

    // -32768 marks a value that has not been computed yet
    float cachedMaxWidth2 = (float) -32768;
    /**
     * Filled by computeHeight, while cachedMaxWidth2 above is filled by computeWidth2. Both hold 0
     * when none of isEmpty2, isPercentWidth, isReplaced or isFloated is true.
     */
    float cachedMinWidth2 = (float) -32768;
    /**
     * Result of getMaxWidthValue. It is stored only when that call's effectiveWidth is positive.
     */
    int cachedIntWidth = -32768;
    /**
     * Read and filled by getHorizontalExtent. It is reset in render so the next read reflects the
     * current padding and border sizes.
     */
    private int cachedHorizontalExtent = -32768;

    /**
     * These four spacings only grow, through the add* methods, and are added to the matching
     * padding getters.
     */
    public int leadingSpace;
    public int trailingSpace;
    public int topSpace;
    public int bottomSpace;
    /**
     * Canvas width at the last render that returned OK. render compares against it to skip passes
     * whose input width has not changed.
     */
    float cachedComputedWidth = (float) -32768;

    /**
     * Zero until getRowSpan loads it. isRowEnd falls back to this field if getRowSpan throws.
     */
    private int rowSpan;

    /**
     * -1 means not yet checked, 1 means no visible content was found, 0 means visible content
     * exists. It is computed once and never reset.
     */
    private byte emptyState = -1;

    public boolean flagged;
    /**
     * Set once an AlignPercentual pass has run at the unchanged width, so a repeat of that pass
     * returns at once.
     */
    private boolean percentAligned;

    /**
     * Without an element, the element-based getters fall back to Length.UNDEFINED or a span of 1.
     */
    public TableCellBox() {
        super(null);
    }

    public TableCellBox(Element element) {
        super(element);
    }

    public int getRow() {
        return this.row;
    }

    public int getColumn() {
        return this.column;
    }

    public void setPosition(int i, int i2) {
        this.row = i;
        this.column = i2;
    }

    /**
     * Returns true when the cell has at least one visible child, despite the name. Children that
     * are display-none form controls are skipped, and blank TextRenderers do not count. For
     * example, a cell holding only whitespace text and a hidden form control leaves emptyState at
     * 1 and returns false.
     */
    public boolean isEmpty2() {
        if (this.emptyState < (byte) 0) {
            this.emptyState = (byte) 1;
            if (!(this.children == null || this.children.isEmpty())) {
                for (Box child : this.children) {
                    if (!((child instanceof FormControlRender) && ((FormControlRender) child).isDisplayNone())) {
                        if (!(child instanceof TextRenderer)) {
                            this.emptyState = (byte) 0;
                            break;
                        } else if (!((TextRenderer) child).isBlank()) {
                            this.emptyState = (byte) 0;
                            break;
                        }
                    }
                }
            }
        }
        return this.emptyState == (byte) 0;
    }

    @Override
    public LineBreakResult render(Box.LayoutPhase phase) throws IOException {
        LayoutState os = getCanvas();

        // If the width is the same as at the last OK render, only the ApplyComputed,
        // AlignPercentual and Special phases do work. Every other phase returns OK immediately.
        if (this.cachedComputedWidth == os.currentWidth()) {
            if (this.percentAligned) {
                if (Box.LayoutPhase.AlignPercentual == phase) {
                    return LineBreakResult.OK;
                }

            }
            if (Box.LayoutPhase.ApplyComputed == phase ||
                    Box.LayoutPhase.AlignPercentual == phase ||
                    Box.LayoutPhase.Special == phase) {
                if (Box.LayoutPhase.AlignPercentual == phase) {
                    this.percentAligned = true;
                }
            } else {
                return LineBreakResult.OK;
            }

        } else if (Box.LayoutPhase.AlignPercentual == phase) {
            this.percentAligned = false;
        }
        this.cachedHorizontalExtent = -32768;

        // Both values are taken before super.render runs and are applied only in the
        // AlignPercentual phase below.
        float resolvedWidth = computeBaseWidth();
        float availableWidth = (float) getMaxHeight2();
        LineBreakResult resultType = super.render(phase);

        if (resultType == LineBreakResult.OK) {

            // Only an OK result records the width. After any other result, the next call does the
            // full work again.
            this.cachedComputedWidth = os.currentWidth();
        }
        if (Box.LayoutPhase.AlignPercentual == phase) {
            setWidth((int) resolvedWidth);
            setAvailableWidth((int) availableWidth);
        }

        // shift the content inside the available space according to its alignment
        if (this.availableWidth > this.baseWidth) {
            if (isCentered()) {
                this.shiftY = (int) (this.availableWidth - this.baseWidth) / 2;
            } else if (isBottomAligned()) {
                this.shiftY = (int) (this.availableWidth - this.baseWidth);
            }
        }


        return resultType;
    }

    @Override
    public LayoutState.Placement createCursorAt(boolean before, int index) throws IOException {
        // A cursor before the cell's first position is handed to the row, so it is placed relative
        // to the row rather than inside the cell.
        if (before && index <= 0 && getParent() != null && getRowBox() != null) {
            return getRowBox().createCursorAt(true, index);
        }
        return new LayoutState.Placement(this, before, index);
    }

    @Override
    public int getOuterExtent() throws IOException {

        // Sums the form bounds size, this box's X offset, the row's countChildren value for this
        // cell, the parent's own outer extent and rightFloats. Without a parent only the X offset
        // is used, so offsetBox must then be non-null.
        if (getParent() != null) {
            return ((this.form == null ? 0 : (int) this.form.bounds.size()) +
                    (this.offsetBox == null ? 0 : (int) this.offsetBox.getX())) +
                    (this.getRowBox().countChildren(this) + getParent().getOuterExtent() +
                            ((int) this.rightFloats));
        }
        return (int) this.offsetBox.getX();

    }

    @Override
    public int getLevel() throws IOException {

        // Accumulates Y offsets up the parent chain and adds shiftY, so the vertical alignment
        // from render is included.
        if (getParent() != null) {
            return ((this.offsetBox == null ? 0 : (int) this.offsetBox.getY()) +
                    getParent().getLevel()) +
                    this.shiftY;
        }
        return ((int) this.offsetBox.getY()) + this.shiftY;

    }

    /**
     * The cell element's own width wins. Otherwise the table's span information at this column is
     * used. A fixed absolute column width has the horizontal offset subtracted and is clamped at
     * 0. For example, a fixed 120 with an offset of 10 resolves to 110.
     */
    public Length resolveWidth() throws IOException {
        if (element == null) {
            return Length.UNDEFINED;
        }
        Length mWidth = !(this.element instanceof CellElement) ? Length.UNDEFINED
                : ((CellElement) this.element).getWidth();
        if (!mWidth.isUndefined()) {
            return mWidth;
        }
        CellRender remote = getTableBox().findSpanAt(getColumn());

        if (remote != null) {
            Length inWidth = remote.getType();
            if (inWidth.isUndefined()) {
                return mWidth;
            }
            if (inWidth.isFixed() && inWidth.isAbsolute()) {
                return getOuterBox().resolveLength(Length.LengthUnit.Fixed, Math.max(0.0F, inWidth.resolve(1.0F, this.element) - getHorizontalOffset()));
            }
            return inWidth;
        }
        return mWidth;
    }

    /**
     * Returns null if the row or the row's parent is missing. Otherwise it casts the row's
     * grandparent to TableBox.
     */
    private TableBox findTable() {
        if (getParent() == null || getParent().getParent() == null) {
            return null;
        }
        return (TableBox) getParent().getParent().getParent();
    }

    private RowBox getRowBox() {
        return (RowBox) getParent();
    }

    @Override
    protected boolean isCell() {
        return true;
    }

    /**
     * Tests the row's index, not the cell's place: true for every cell of the first row.
     */
    public boolean isFirstInRow() {
        return getRowBox().rowIndex2 == 0;
    }

    /**
     * True for every cell of the row whose index is the table's last row.
     */
    public boolean isLastInRow() {
        return getRowBox().rowIndex2 + 1 == getTableBox().getRowCount();
    }

    public boolean isLeftmost() {
        return isFirstColumn();
    }

    public boolean isLastOfRow() {
        return isRowEnd();
    }

    /**
     * Example: with 4 columns, a cell at index 2 with span 2 gives 2 + 2 = 4, so it ends the row.
     */
    public boolean isRowEnd() {
        int span;
        try {
            span = getRowSpan();
        } catch (IOException e) {
            span = this.rowSpan;
        }
        return getTableBox().getColumnCount2() == getRowBox().indexOfCell(this) + span;
    }

    public boolean isFirstColumn() {
        return getRowBox().indexOfCell(this) == 0;
    }

    public TableCellBox getPreviousCell() {
        int i = getRowBox().indexOfCell(this);

        if (i > 0) {
            return getRowBox().getRowCell(i - 1);
        }
        return null;
    }

    public TableCellBox getNextCell() {
        int i = getRowBox().indexOfCell(this);
        // Null when the cell is not in its row, when there is no table, or when the cell sits at
        // or beyond the last column index.
        if (i < 0 || getTableBox() == null || i >= getTableBox().getColumnCount2() - 1) {
            return null;
        }
        return getRowBox().getRowCell(i + 1);
    }

    /**
     * Collects the cells of the previous row at columns col through col + span - 1. For example,
     * col 1 with span 2 collects cells 1 and 2. Returns null for the first row or when the cell is
     * not found, and getMaxHeightInt relies on that null.
     */
    public HashSet<TableCellBox> getSpannedCells() throws IOException {
        RowBox prevRow;
        int col = getRowBox().indexOfCell(this);
        if (getRowBox().rowIndex2 > 0) {
            prevRow = getRowBox().getPreviousBox();
        } else {
            prevRow = null;
        }
        if (prevRow == null || col < 0) {
            return null;
        }
        HashSet<TableCellBox> held = new HashSet<>();
        for (int i = 0; i < getRowSpan(); i++) {
            held.add(prevRow.getRowCell(col + i));
        }
        return held;
    }

    @Override
    public int getMaxHeight2() throws IOException {
        return super.getMaxHeight2();
    }

    @Override
    public int getHorizontalExtent() throws IOException {
        // When self-painted, min and max are halved, rounding min up and max down. For example,
        // min 3 and max 5 give 2 + 2 = 4 instead of 8, before padding is added.
        if (this.cachedHorizontalExtent == -32768) {
            if (isSelfPainted()) {
                this.cachedHorizontalExtent = (getMinWidthInt() + 1) / 2 + getMaxWidthInt() / 2 + getPaddingLeft() + getPaddingRight();
            } else {
                this.cachedHorizontalExtent = (getMinWidthInt() + getMaxWidthInt() + getPaddingLeft() + getPaddingRight());
            }
        }
        return this.cachedHorizontalExtent;
    }

    @Override
    protected int getMbpWidth() throws IOException {
        // Vertical counterpart of getHorizontalExtent, using max and min heights and top and
        // bottom padding. setAvailableWidth subtracts it.
        if (isSelfPainted()) {
            return (getMaxHeightInt() / 2) + ((getMinHeightInt() + 1) / 2) + getPaddingTop() + getPaddingBottom();
        }
        return ((getMaxHeightInt() + getMinHeightInt()) + getPaddingTop()) + getPaddingBottom();
    }

    @Override
    protected int getIntrinsicWidth() throws IOException {
        if (isSelfPainted()) {
            return getMinWidthInt() / 2 + getPaddingLeft();
        }
        return getMinWidthInt() + getPaddingLeft();
    }

    @Override
    public int getExtraWidth() throws IOException {
        if (isSelfPainted()) {
            return getMaxHeightInt() / 2 + getPaddingTop();
        }
        return getMaxHeightInt() + getPaddingTop();
    }

    @Override
    protected int getMinContentWidth() throws IOException {
        // Rounds opposite to getMbpWidth: max is rounded up and min down. With max 3 and min 4,
        // getMbpWidth gives 1 + 2 = 3 but this gives 2 + 2 = 4.
        if (isSelfPainted()) {
            return (((getMaxHeightInt() + 1) / 2) + (getMinHeightInt() / 2)) + getPaddingTop() + getPaddingBottom();
        }
        return ((getMaxHeightInt() + getMinHeightInt()) + getPaddingTop()) + getPaddingBottom();
    }

    @Override
    public void setAvailableWidth(int i) throws IOException {
        // A cell spanning several columns keeps the largest value seen across calls, while a
        // single-span cell is overwritten. For example, i = 80 with getMbpWidth 6 gives 74.
        if (getColSpan() > 1) {
            this.availableWidth = Math.max(this.availableWidth, i - getMbpWidth());
        } else {
            this.availableWidth = i - getMbpWidth();
        }
    }

    @Override
    public void setWidth(int width) throws IOException {
        // Child spans move by the change in baseOffset so content follows the new width. For
        // example, with an extent of 10, going from width 50 to 70 moves baseOffset from 40 to 60,
        // and the spans shift by 20.
        float oldBaseOffset = this.baseOffset;
        this.width = width;
        this.baseOffset = (float) (width - getHorizontalExtent());
        if (this.spans != null) {
            for (ChildSpan span : this.spans) {
                span.offsetBox.addOffset(this.baseOffset - oldBaseOffset);
            }
        }
    }

    protected float computeMinHeight() throws IOException {
        return getMinContentWidth();
    }

    @Override
    public boolean isSelfPainted() {
        // False for a detached cell. Otherwise the owning table's setting applies.
        return findTable() == null ? false : findTable().isSelfPainted();
    }

    protected float getHorizontalOffset() throws IOException {
        return computeHorizontalOffset();
    }

    /**
     * Float form of getIntrinsicWidth, with the same halving when self-painted.
     */
    protected float computeLeftExtent() throws IOException {
        if (isSelfPainted()) {
            return ((getMinWidthInt() / 2) + getPaddingLeft());
        }
        return ((float) this.getMinWidthInt() + getPaddingLeft());
    }

    @Override
    protected Color getLeftColor(Color color) throws IOException {
        // When self-painted, the table's left color is used only if the table's min-height border
        // is larger than the cell's own and the row is the table's last.
        int minHeight = super.getMinHeightInt();
        if (isSelfPainted()) {
            RowBox rowBox = getRowBox();
            if (getTableBox().getMinHeightInt() <= minHeight) {
                return super.getLeftColor(color);
            }
            if (rowBox.getTableBox().indexOfRow(rowBox) + 1 == rowBox.getTableBox().getRowCount()) {
                return getTableBox().getLeftColor(color);
            }
            return super.getLeftColor(color);
        }
        return super.getLeftColor(color);
    }

    @Override
    protected Color getTopColor(Color color) throws IOException {
        // When self-painted, the table's top color is used only for the first row and only if the
        // table's max-height border exceeds the cell's own.
        int i = super.getMaxHeightInt();
        if (isSelfPainted()) {
            if (getTableBox().getMaxHeightInt() <= i) {
                return super.getTopColor(color);
            }
            if (getRowBox().getPreviousBox() != null) {
                return super.getTopColor(color);
            }
            return getTableBox().getTopColor(color);
        }
        return super.getTopColor(color);
    }

    @Override
    protected Color getRightColor(Color color) throws IOException {
        // When self-painted, the table's right color applies to row-end cells whose own max-width
        // border is smaller than the table's.
        int i = super.getMaxWidthInt();
        if (isSelfPainted()) {
            if (getTableBox().getMaxWidthInt() <= i) {
                return super.getRightColor(color);
            }
            if (isRowEnd()) {
                return getTableBox().getRightColor(color);
            }
            return super.getRightColor(color);
        }
        return super.getRightColor(color);
    }

    @Override
    protected Color getBottomColor(Color color) throws IOException {
        // When self-painted, the table's bottom color applies to first-column cells whose own
        // min-width border is smaller than the table's.
        int i = super.getMinWidthInt();
        if (isSelfPainted()) {
            if (getTableBox().getMinWidthInt() <= i) {
                return super.getBottomColor(color);
            }
            if (isFirstColumn()) {
                return getTableBox().getBottomColor(color);
            }
            return super.getBottomColor(color);
        }
        return super.getBottomColor(color);
    }

    @Override
    protected int getMinWidthInt() throws IOException {
        int i = super.getMinWidthInt();
        // On a self-painted table's outer edges, the larger of the cell's and the table's value is
        // used. The three getters below follow the same rule.
        if (isSelfPainted() && isFirstColumn()) {
            return Math.max(i, getTableBox().getMinWidthInt());
        }
        return i;
    }

    @Override
    protected int getMaxWidthInt() throws IOException {
        int i = super.getMaxWidthInt();
        if (isSelfPainted() && isRowEnd()) {
            return Math.max(i, getTableBox().getMaxWidthInt());
        }
        return i;
    }

    @Override
    protected int getMaxHeightInt() throws IOException {
        int i = super.getMaxHeightInt();
        // A null getSpannedCells means the cell is in the first row or was not found in its row.
        if (isSelfPainted() && getSpannedCells() == null) {
            return Math.max(i, getTableBox().getMaxHeightInt());
        }
        return i;
    }

    @Override
    protected int getMinHeightInt() throws IOException {
        int i = super.getMinHeightInt();
        if (isSelfPainted()) {
            RowBox r = getRowBox();
            if (r.rowIndex2 + 1 == r.getTableBox().getRowCountInt()) {
                return Math.max(i, getTableBox().getMinHeightInt());
            }
            return i;
        }
        return i;
    }

    /**
     * The float argument is ignored, and the largest value wins. Adding 4 and then 2 keeps 4.
     */
    public void addLeadingSpace(int i, float f) {
        this.leadingSpace = Math.max(this.leadingSpace, i);
    }

    @Override
    public int getPaddingLeft() throws IOException {
        // Each extent computation that reads padding includes the added spacing.
        return super.getPaddingLeft() + this.leadingSpace;
    }

    public void addTrailingSpace(int i, float f) {
        this.trailingSpace = Math.max(this.trailingSpace, i);
    }

    @Override
    public int getPaddingRight() throws IOException {
        return super.getPaddingRight() + this.trailingSpace;
    }

    public void addTopSpace(int i, float f) {
        this.topSpace = Math.max(this.topSpace, i);
    }

    @Override
    public int getPaddingTop() throws IOException {
        return super.getPaddingTop() + this.topSpace;
    }

    public void addBottomSpace(int i, float f) {
        this.bottomSpace = Math.max(this.bottomSpace, i);
    }

    @Override
    public int getPaddingBottom() throws IOException {
        return super.getPaddingBottom() + this.bottomSpace;
    }

    @Override
    public Length getHeightStyle() throws IOException {
        return (this.element == null || !(this.element instanceof CellElement)) ? Length.UNDEFINED : ((CellElement) this.element).getHeightStyle();
    }

    /**
     * Loaded lazily from the element's getColspan, or 1 without a CellElement. A value below 1 is
     * not kept, so it is read again on every call.
     */
    public int getRowSpan() throws IOException {
        if (this.rowSpan < 1) {
            this.rowSpan = (this.element == null || !(this.element instanceof CellElement)) ? 1 : ((CellElement) this.element).getColspan();
        }
        return this.rowSpan;
    }

    public int getColSpan() throws IOException {
        // Reads the element's getRowspan on every call without caching. setColSpan below writes
        // through setRowspan and does nothing for other element types.
        return (this.element == null || !(this.element instanceof CellElement)) ? 1 : ((CellElement) this.element).getRowspan();
    }

    public void setColSpan(int cs) {
        if (this.element instanceof CellElement) {
            ((CellElement) this.element).setRowspan(cs);
        }
    }

    public float computeOffset(Length length, float reference) throws IOException {
        return Length.resolve(length, reference, this.element) + getHorizontalOffset();
    }

    @Override
    public int getMaxWidthValue(float effectiveWidth) throws ForcedTerminationException {
        if (this.cachedIntWidth != -32768) {
            return this.cachedIntWidth;
        } else if (isEmpty2() || isPercentWidth() || isReplaced() || isFloated()) {
            float currentCellWidth = this.element.getContext().getWidth();
            LayoutState currentState = getCanvas();
            LayoutState cleanState = new LayoutState(currentState.melvatro, null, 32767.0f, currentCellWidth, this.layoutContext);
            getElement().getContext().pushState(cleanState);

            Box.LayoutPhase op = Box.LayoutPhase.MaxWidth;
            try {
                render(op);
            } catch (ForcedTerminationException cfte) {
                throw cfte;
            } catch (IOException igone) {
            }

            render(currentState, cleanState);

            getElement().getContext().pushState(currentState);

            // Rounds up, so a width of 120.2 becomes 121. The value is cached only when
            // effectiveWidth is positive, so a zero or negative input repeats the measurement on
            // every call.
            int theWidth = (int) Math.ceil(getMaxWidth());
            if (effectiveWidth <= 0.0f) {
                return theWidth;
            }
            return this.cachedIntWidth = theWidth;
        } else {
            return this.cachedIntWidth = 0;
        }
    }

    public float computeHeight(float effectiveWidth) throws IOException {
        if (this.cachedMinWidth2 != -32768.0f) {
            return this.cachedMinWidth2;
        } else if (isEmpty2() || isPercentWidth() || isReplaced() || isFloated()) {
            // Example: with effectiveWidth 200 and a horizontal extent of 20, the result is
            // computeWidth(180) plus the horizontal offset.
            return this.cachedMinWidth2 = computeWidth(effectiveWidth - getHorizontalExtent()) + getHorizontalOffset();
        } else {
            return this.cachedMinWidth2 = 0.0f;
        }
    }

    public float computeWidth2(float effectiveWidth) throws IOException {
        if (this.cachedMaxWidth2 != -32768.0f) {
            return this.cachedMaxWidth2;
        } else if (isEmpty2() || isPercentWidth() || isReplaced() || isFloated()) {
            // Measured max width plus horizontal offset. As in getMaxWidthValue, it is cached only
            // for a positive effectiveWidth.
            float maxW = getMaxWidthValue(effectiveWidth) + getHorizontalOffset();
            if (effectiveWidth <= 0.0f) {
                return maxW;
            }
            return this.cachedMaxWidth2 = maxW;
        } else {
            return this.cachedMaxWidth2 = 0.0f;
        }
    }

    public TableBox getTableBox() {
        // Same walk as findTable.
        return (getParent() == null || getParent().getParent() == null) ? null : (TableBox) getParent().getParent().getParent();
    }

    /**
     * True exactly for cells in the first column.
     */
    public boolean isCentered2() {
        return isFirstColumn();
    }


    @Override
    public StringBuilder describe(int mask, int level) throws IOException {
        // Prints the tag, or "anonymous" without an element, then h= and the getMaxHeight2 value,
        // then the superclass description indented two levels deeper.
        StringBuilder tab = indent(level);
        StringBuilder b2 = new StringBuilder(tab).append("<").append(this.element == null ? "anonymous" : this.element.getTag()).append("> ");
        b2.append("h=").append(getMaxHeight2()).append("\n");
        b2.append(super.describe(mask, level + 2));
        return b2;
    }


}
