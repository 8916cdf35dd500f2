/*
 * Models a table cell whose parent is its row and whose table sits three parents up; row and table
 * drive navigation, border merging and width lookups. Layout is skipped when the output width is
 * unchanged, except for a few phases, and the width measures used for column sizing are cached in
 * fields holding Short.MIN_VALUE until computed. In table layout each border counts half toward
 * the cell's spacing, and edge cells take the table's border and color when that is wider.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.TableCell;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;

public class TableCellBox extends BaseRenderBox {

    /**
     * Row and column position, set only by setIndices; resolveWidthSpec uses colIndex to pick the
     * ColumnBox whose width the cell inherits.
     */
    private int rowIndex;
    private int colIndex;

    // Short.MIN_VALUE marks a cached value that has not been computed yet
    float cachedCellMaxWidth = Short.MIN_VALUE;
    float cachedCellMinWidth = Short.MIN_VALUE;
    int cachedMinWidth = Short.MIN_VALUE;
    /**
     * Extra padding added on top of the style padding by the getPadding methods; the expand
     * methods only raise these, so the largest requested value is kept.
     */
    public int extraPaddingLeft;
    public int extraPaddingRight;
    public int extraPaddingTop;
    public int extraPaddingBottom;
    /**
     * Output width at the last layout that returned OK, compared exactly with the current width in
     * layout to skip repeated passes.
     */
    float lastLayoutWidth = Short.MIN_VALUE;
    /**
     * Column span cache, 0 until getColspan stores the element's value; isLastInRow reads it
     * directly.
     */
    private int colspanCache;
    private byte emptyFlag = -1;
    public boolean collapsible;
    /**
     * Set by an AlignPercentual call at an unchanged width and cleared by an AlignPercentual call
     * at a new width.
     */
    private boolean percentualPass;


    public TableCellBox(DocElement tag) {
        super(tag);
    }

    public TableCellBox() {
        super(null);
    }

    public int getRowIndex() {
        return rowIndex;

    }

    public int getColIndex() {
        return colIndex;
    }

    public void setIndices(int row, int col) {
        rowIndex = row;
        colIndex = col;
    }

    /**
     * The result is computed once and kept in emptyFlag (-1 unknown, 1 for no children that count,
     * 0 otherwise), so children added later do not change it. Hidden inputs and blank text boxes
     * are skipped, and any other child sets the flag to 0; isEmpty returns true only when the
     * flag is 0.
     */
    public boolean isEmpty() {
        if (emptyFlag < 0) {
            emptyFlag = 1;
            if (childRenders != null && !childRenders.isEmpty()) {
                for (RenderBox child : childRenders) {
                    if (child instanceof InputRenderer && ((InputRenderer) child).isHidden()) {
                        continue;
                    } else if (child instanceof TextRender && ((TextRender) child).isBlank()) {
                        continue;
                    } else {
                        emptyFlag = 0;
                        break;
                    }
                }
            }
        }
        return emptyFlag == 0;
    }

    @Override
    public LineBreakResult layout(LayoutPhase layoutPhase) throws IOException {
        LayoutState actualLayout = getOutput();

        // A cell already laid out at the current output width only reruns for the ApplyComputed,
        // AlignPercentual and Special phases; AlignPercentual runs at most once per width, guarded
        // by percentualPass.
        if (lastLayoutWidth == actualLayout.currentWidth()) {
            if (percentualPass && layoutPhase == LayoutPhase.AlignPercentual) {
                return LineBreakResult.OK;
            }
            else if (layoutPhase == LayoutPhase.ApplyComputed || layoutPhase == LayoutPhase.AlignPercentual || layoutPhase == LayoutPhase.Special) {
                if (layoutPhase == LayoutPhase.AlignPercentual) percentualPass = true;
            } else return LineBreakResult.OK;
        }
        else if (layoutPhase == LayoutPhase.AlignPercentual) percentualPass = false;

        // The outer size is saved so an AlignPercentual pass can put it back afterwards, truncated
        // to int; setOuterWidth then also shifts right floats by any content width change.
        float w = getOuterWidth();
        float h = getOuterHeight();

        LineBreakResult lr = super.layout(layoutPhase);
        if (lr == LineBreakResult.OK) {
            // Only a DONE result records the width, so an unfinished layout is retried on the next
            // call.
            lastLayoutWidth = actualLayout.currentWidth();
        }

        if (layoutPhase == LayoutPhase.AlignPercentual) {
            setOuterWidth((int)w);
            setOuterHeight((int)h);
        }
        return lr;
    }

    @Override
    public Placement createBreak(boolean forced, int penalty) {
        // Unforced breaks, positive penalties and cells outside a row get a Placement at this
        // cell; a forced break with penalty 0 or less is handed to the row's createBreak.
        if (!forced || penalty > 0 || getParent() == null || getParentBlock() == null) {
            return new Placement(this, forced, penalty);

        }

        return getParentBlock().createBreak(forced,  penalty);

    }


    @Override
    public int getAbsoluteX() {
        // Adds the left border start, the cell's own offset, the row's offset for this cell and
        // the row's absolute X; a missing border or offset counts as 0.
        if (getParent() != null) {
            return (border != null ? (int)border.dimensions.getStart() : 0) + (offset != null ? (int)offset.getX() : 0)
                    + getParentBlock().getOffsetOf(this) + getParent().getAbsoluteX();
        }
        return (int)offset.getX();
    }


    @Override
    public int getAbsoluteY() {
        if (getParent() != null) {
            // Y leaves out the row's per-cell offset and the border, adding only the own offset,
            // the parent's absolute Y and alignShift.
            return (offset != null ? (int)offset.getY() : 0) + getParent().getAbsoluteY() + alignShift;
        }
        return (int)offset.getY() + alignShift;
    }

    /**
     * A non-auto width on the cell wins; otherwise the column at colIndex decides. A positive
     * fixed column width becomes a content width: where resolveFloat gives 100 and spacing is 12
     * the result is Fixed 88, never below 0. An auto column, or no column, gives back the cell's
     * own spec.
     */
    public Length resolveWidthSpec(float limit) {
        if (element == null) return Length.ofAuto(0.0F);
        Length computed = element instanceof TableCell ? element.getWidth() : Length.UNDEFINED;
        if (!computed.isAuto()) {
            return computed;
        }
        // getTableOrNull may return null here, in which case getColumnAt throws.
        TableBox table = getTableOrNull();
        ColumnBox column = table.getColumnAt(getColIndex());
        if (column != null) {
            Length inherit = column.getWidthSpec();
            if (inherit.isAuto()) return computed;
            if (inherit.isFixed() && !inherit.isNegative() && !inherit.isZero()) {
                return Length.of(Length.LengthType.Fixed, Math.max(0, inherit.resolveFloat(1f, element) - getPaddingOffset(limit)));
            }
            return inherit;
        }
        return computed;
    }


    /**
     * Walks three parents up, from row to table, returning null when the parent or grandparent is
     * missing; getTableOrNull does the same walk.
     */
    private TableBox getTable() {
        return getParent() == null || getParent().getParent() == null ? null
                : (TableBox) getParent().getParent().getParent();
    }

    public TableRowBox getParentBlock() {
        return (TableRowBox) getParent();
    }

    @Override
    protected boolean allowsSplit() {
        return true;
    }

    public boolean isInFirstRow() {
        return getParentBlock().index == 0;
    }

    /**
     * True when the row's index is the table's last, e.g. index 4 in a table of 5 rows.
     */
    public boolean isInLastRow() {
        return getParentBlock().index + 1 == getTableOrNull().getRowCount();
    }

    public boolean startsRow() {
        return isFirstInRow();
    }

    public boolean endsRow() {
        return isLastInRow();
    }

    /**
     * Example: in a 6-column table a cell at child index 4 with cached colspan 2 ends the row, but
     * before getColspan has run the sum is 4 and the result is false.
     */
    public boolean isLastInRow() {
        // True when this cell's index plus its cached column span equals the table's column count;
        // colspanCache is 0 until getColspan has run.
        return getTableOrNull().getColumnCount() == getParentBlock().getIndexOf(this) + colspanCache;
    }

    public boolean isFirstInRow() {
        return getParentBlock().getIndexOf(this) == 0;
    }

    public TableCellBox getPreviousCell() {
        final int index = getParentBlock().getIndexOf(this);
        return index > 0 ? getParentBlock().getChildBox(index - 1) : null;
    }

    public TableCellBox getNextCell() {
        final int index = getParentBlock().getIndexOf(this);
        // Returns null on the last column, when the table is missing, or when this cell
        // is not found in its row.
        return index < 0 || getTableOrNull()  == null || index >= getTableOrNull().getColumnCount() - 1 ? null
                : getParentBlock().getChildBox(index + 1);
    }

    /**
     * Example: a cell at child index 3 with colspan 2 collects children 3 and 4 of the previous
     * row. A null result makes getBorderTop take the table's top border.
     */
    public HashSet<TableCellBox> getSpannedCells() {
        final int index = getParentBlock().getIndexOf(this);
        // Only rows after the first have a previous row; the cells read there start at the same
        // index and cover getColspan() positions.
        TableRowBox prevRow = getParentBlock().index > 0 ? getParentBlock().getPreviousBox() : null;
        if (prevRow != null && index >= 0) {
            HashSet<TableCellBox> out = new HashSet<TableCellBox>();
            for (int i = 0; i < getColspan(); i++) {
                out.add(prevRow.getChildBox(index + i));
            }
            return out;
        }
        return null;
    }

    @Override
    public int getResolvedHeight() {
        return super.getResolvedHeight();
    }

    @Override
    public int getHorizontalSpacing(float limit) {
        // In table layout a border is shared with the neighbour, so each side counts half: left
        // rounds up, right rounds down, so a 3-wide border between two cells costs the right cell
        // 2 and the left cell 1, together 3.
        return isTableLayout() ? (getBorderLeft(limit) + 1) / 2 + getBorderRight(limit) / 2 + getPaddingLeft(limit) + getPaddingRight(limit)
                : getBorderLeft(limit) + getBorderRight(limit) + getPaddingLeft(limit) + getPaddingRight(limit);
    }

    @Override
    protected int getVerticalSpacing(float limit) {
        // Vertically the rounding is reversed from getVerticalInsets: here the top half rounds
        // down and the bottom half up; setOuterHeight uses this sum.
        return isTableLayout() ? getBorderTop(limit) / 2 + (getBorderBottom(limit) + 1) / 2 + getPaddingTop(limit) + getPaddingBottom(limit)
                : getBorderTop(limit) + getBorderBottom(limit) + getPaddingTop(limit) + getPaddingBottom(limit);
    }

    @Override
    protected int computeLeftOffset(float limit) {
        // Content starts after half the left border, rounded down, plus padding; getOuterMaxWidth
        // returns the same value.
        return isTableLayout() ? getBorderLeft(limit) / 2 + getPaddingLeft(limit)
                : getBorderLeft(limit) + getPaddingLeft(limit);
    }

    @Override
    protected int computeTopOffset(float limit) {
        if (isTableLayout()) return getBorderTop(limit) / 2 + getPaddingTop(limit);
        return getBorderTop(limit) + getPaddingTop(limit);
    }

    @Override
    protected int getVerticalInsets(float limit) {
        return isTableLayout() ? (getBorderTop(limit) + 1) / 2 + getBorderBottom(limit) / 2 + getPaddingTop(limit) + getPaddingBottom(limit)
                : getBorderTop(limit) + getBorderBottom(limit) + getPaddingTop(limit) + getPaddingBottom(limit);
    }

    @Override
    public void setOuterHeight(int outerHeight) {
        // Border and padding are resolved against the table's availableWidth, so the cell must
        // already sit in a table.
        float limit = getTable().availableWidth;
        // Example: with 10 of spacing an outer height of 80 gives 70; a spanning cell later given
        // 50 keeps 70.
        if (getRowspan() > 1) {
            // A cell spanning several rows keeps its largest height so that the shorter
            // rows do not shrink it.
            resolvedHeight = Math.max(resolvedHeight, outerHeight - getVerticalSpacing(limit));
        } else {
            resolvedHeight = outerHeight - getVerticalSpacing(limit);
        }
    }

    @Override
    public void setOuterWidth(int outerWidth) {
        // Right floats are shifted by the change in content width so they keep their distance from
        // the right edge: shrinking content from 200 to 180 moves each by -20.
        float previousWidth = this.contentWidth;
        float limit = getTable().availableWidth;
        this.outerWidth = outerWidth;
        contentWidth = outerWidth - getHorizontalSpacing(limit);
        if (rightFloats != null) {
            for (InnerBox innerBox : rightFloats) {
                innerBox.offset.translateX(contentWidth - previousWidth);
            }
        }
    }

    protected float getHeightFloat(float limit) {
        return getVerticalInsets(limit);
    }

    @Override
    public boolean isTableLayout() {
        return getTable() == null ? false : getTable().isTableLayout();
    }

    @Override
    public boolean isTableCell() {
        return getTable() != null && getTable().isTableCell();
    }


    protected float getPaddingOffset(float limit) {
        return getHorizontalSpacing(limit);
    }



    protected float getOuterMaxWidth(float limit) {
        return isTableLayout() ? getBorderLeft(limit) / 2 + getPaddingLeft(limit)
                : getBorderLeft(limit) + getPaddingLeft(limit);
    }

    @Override
    protected RgbaColor getBottomBorderColor(RgbaColor color) {
        // The table's color is used only in table layout, when the renderer places the row last,
        // and when the table's bottom border is wider than the cell's own unmerged one, matching
        // the width getBorderBottom picks.
        int own = super.getBorderBottom(contentWidth);
        if (isTableLayout()) {
            TableRowBox row = getParentBlock();
            if (getTableOrNull().getBorderBottom(contentWidth) > own && row.getRenderer().indexOfCell(row) + 1 == row.getRenderer().getRowCount()) {
                return getTableOrNull().getBottomBorderColor(color);
            }
        }
        return super.getBottomBorderColor(color);
    }

    @Override
    protected RgbaColor getTopBorderColor(RgbaColor color) {
        // Same rule for the top: the row must have no previous box.
        int own = super.getBorderTop(contentWidth);
        if (isTableLayout() && getTableOrNull().getBorderTop(contentWidth) > own && getParentBlock().getPreviousBox() == null) {
            return getTableOrNull().getTopBorderColor(color);
        }
        return super.getTopBorderColor(color);
    }

    @Override
    protected RgbaColor getRightBorderColor(RgbaColor color) {
        // Same rule for the right edge, limited to the last cell in the row.
        int own = super.getBorderRight(contentWidth);
        if (isTableLayout() && getTableOrNull().getBorderRight(contentWidth) > own && isLastInRow()) {
            return getTableOrNull().getRightBorderColor(color);
        }
        return super.getRightBorderColor(color);
    }

    @Override
    protected RgbaColor getLeftBorderColor(RgbaColor color) {
        // Same rule for the left edge, limited to the first cell in the row.
        int own = super.getBorderLeft(contentWidth);
        if (isTableLayout() && getTableOrNull().getBorderLeft(contentWidth) > own && isFirstInRow()) {
            return getTableOrNull().getLeftBorderColor(color);
        }
        return super.getLeftBorderColor(color);
    }

    @Override
    protected int getBorderLeft(float limit) {
        int own = super.getBorderLeft(limit);
        // In table layout the first cell of a row takes the table's own part when that is
        // larger.
        if (isTableLayout() && isFirstInRow()) {
            return Math.max(own, getTableOrNull().getBorderLeft(getTableOrNull().contentWidth));
        }
        return own;
    }

    @Override
    protected int getBorderRight(float limit) {
        // The last cell of a row takes the table's right border when that is wider, resolved
        // against the table's contentWidth rather than limit.
        int own = super.getBorderRight(limit);
        if (isTableLayout() && isLastInRow()) {
            return Math.max(own, getTableOrNull().getBorderRight(getTableOrNull().contentWidth));
        }
        return own;
    }

    @Override
    protected int getBorderTop(float limit) {
        // Any cell with no previous-row cells, as reported by getSpannedCells, takes the table's
        // top border when that is wider.
        int own = super.getBorderTop(limit);
        if (isTableLayout() && getSpannedCells() == null) {
            return Math.max(own, getTableOrNull().getBorderTop(getTableOrNull().contentWidth));
        }
        return own;
    }

    @Override
    protected int getBorderBottom(float limit) {
        // Only cells whose row index is the last of the renderer's rows take the table's bottom
        // border.
        int own = super.getBorderBottom(limit);
        if (isTableLayout()) {
            TableRowBox row = getParentBlock();
            if (row.index + 1 == row.getRenderer().getRowCount()) {
                return Math.max(own, getTableOrNull().getBorderBottom(getTableOrNull().contentWidth));
            }
        }
        return own;
    }

    public void expandPaddingLeft(int value, float limit) {
        extraPaddingLeft = Math.max(extraPaddingLeft, value);
    }

    /**
     * The extra padding feeds every spacing and offset sum above, so raising left or right padding
     * narrows contentWidth on the next setOuterWidth.
     */
    @Override
    public int getPaddingLeft(float limit) {
        return super.getPaddingLeft(limit) + extraPaddingLeft;
    }

    public void expandPaddingRight(int value, float limit) {
        extraPaddingRight = Math.max(extraPaddingRight, value);
    }

    @Override
    public int getPaddingRight(float limit) {
        return super.getPaddingRight(limit) + extraPaddingRight;
    }

    public void expandPaddingTop(int value, float limit) {
        extraPaddingTop = Math.max(extraPaddingTop, value);
    }

    @Override
    public int getPaddingTop(float limit) {
        return super.getPaddingTop(limit) + extraPaddingTop;
    }

    public void expandPaddingBottom(int value, float limit) {
        extraPaddingBottom = Math.max(extraPaddingBottom, value);
    }

    @Override
    public int getPaddingBottom(float limit) {
        return super.getPaddingBottom(limit) + extraPaddingBottom;
    }

    @Override
    public Length getMinWidth() {
        return element != null && element instanceof TableCell
                ? super.getMinWidth() : Length.ofAuto(0.0F);
    }

    public int getColspan() {
        // A cached column span below 1 is read again from the element; a cell with no TableCell gets 1.
        if (colspanCache < 1) {
            colspanCache = element != null && element instanceof TableCell
                    ? ((TableCell) element).getColspan() : 1;
        }
        return colspanCache;
    }

    /**
     * Not cached, so a change made through setRowspan is seen by the next setOuterHeight.
     */
    public int getRowspan() {
        return element != null && element instanceof TableCell
                ? ((TableCell) element).getRowspan() : 1;
    }

    public void setRowspan(int count) {
        if (element instanceof TableCell) {
            ((TableCell) element).setRowspan(count);
        }
    }

    /**
     * Turns a content length into an outer width by adding the horizontal spacing to what
     * resolveFloat gives for limit, e.g. 200 plus 12 gives 212.
     */
    public float resolveWidth(Length length, float limit) {
        return length.resolveFloat(limit, element) + getPaddingOffset(limit);
    }


    @Override
    public int getMinimumWidth(float limit) {
        // The caller's layout is swapped out for a temporary LayoutState of width Short.MAX_VALUE
        // during a MaxWidth pass and is pushed back afterwards. An IOException from that pass is
        // ignored.
        if (cachedMinWidth == Short.MIN_VALUE) {
            // Cells failing all four tests cache 0 without measuring; the same test guards
            // getCellMinWidth and getCellMaxWidth.
            if (isEmpty() || isVisible() || element.isBorderVisible() || hasBackground()) {
                float pageHeight = getOutput().getPageHeight();
                LayoutState actualLayout = getOutput();
                LayoutState measureLayout = new LayoutState(null, null, Short.MAX_VALUE, pageHeight, availableWidth);
                element.getContext().setLayoutState(measureLayout);
                try {
                    layout(LayoutPhase.MaxWidth);
                } catch (IOException e) {
                }
                mergeItems(actualLayout, measureLayout);
                element.getContext().setLayoutState(actualLayout);
                // The measured content width is rounded up, e.g. 120.3 to 121; with limit 0 or
                // below it is returned without caching, so the next call measures again.
                int out = (int)Math.ceil(getContentWidthValue());
                if (limit <= 0) return out;
                cachedMinWidth = out;
            } else {
                cachedMinWidth = 0;
            }
        }
        return cachedMinWidth;

    }
    /**
     * This measure caches for any w: content is measured by calculateWidth at w less spacing and
     * the spacing added back, so w 300 with 10 of spacing gives calculateWidth(290) plus 10.
     */
    public float getCellMinWidth(float w) throws ForcedTerminationException {
        if (cachedCellMinWidth == Short.MIN_VALUE) {
            if (isEmpty() || isVisible() || element.isBorderVisible() || hasBackground()) {
                cachedCellMinWidth = calculateWidth(w - getHorizontalSpacing(w)) + getPaddingOffset(w);
            }
            else {
                cachedCellMinWidth = 0;
            }
        }
        return cachedCellMinWidth;
    }


    /**
     * Adds the horizontal spacing to getMinimumWidth; a limit of 0 or below skips the cache here
     * as well.
     */
    public float getCellMaxWidth(float limit) {
        if (cachedCellMaxWidth == Short.MIN_VALUE) {
            if (isEmpty() || isVisible() || element.isBorderVisible() || hasBackground()) {
                float out = getMinimumWidth(limit) + getPaddingOffset(limit);
                if (limit <= 0) return out;
                cachedCellMaxWidth = out;
            } else {
                cachedCellMaxWidth = 0;
            }
        }
        return cachedCellMaxWidth;
    }

    public TableBox getTableOrNull() {
        return (getParent() == null || getParent().getParent() == null) ? null
                       : (TableBox) getParent().getParent().getParent();
    }

    public boolean isHiddenOrEmpty() {
        return isFirstInRow();
    }


    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        StringBuilder sb = indent(indent);
        sb = new StringBuilder(sb).append("<").append(element == null ? "anonymous" : element.getName()).append("> ");
        sb.append("h=").append(getHeight()).append("\n");
        sb.append(super.toTreeString(detail, indent + 2));
        return sb;
    }
}
