/*
 * Lays out and measures one table cell, a RowBox child three levels below its TableBox. Width and
 * height sums combine edge spans and extras; in table-cell mode each span is halved, rounding up
 * on one side and down on the other, and cells on the table's outer edges take at least the
 * table's span and may hand edge-colour merging to it. Widths are computed lazily and cached, the
 * preferred one by running layout in PreferredWidth mode on a scratch canvas. Layout is skipped
 * once the box has finished in the canvas's current pass.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;

import java.io.IOException;
import java.util.HashSet;

public class LayoutBox2 extends BoxRender {

	// cached values, Short.MIN_VALUE while not computed yet
	float cachedMaxWidth = Short.MIN_VALUE;
	/**
	 * A computed value equal to Short.MIN_VALUE would look uncomputed and be recomputed on the
	 * next call.
	 */
	float cachedMinWidth = Short.MIN_VALUE;
	int cachedPreferredWidth = Short.MIN_VALUE;
	// extra space added to the sides of the box
	public int topExtra, bottomExtra, leftExtra, rightExtra;

	/**
	 * Pass number of the canvas on which layout last returned DONE; layout compares it with
	 * canvas.getPass() to skip repeated work.
	 */
	float renderedPass = Short.MIN_VALUE;
	/**
	 * cachedRowSpan stays 0 until getRowSpan first reads it, and any value below 1 makes it read
	 * again.
	 */
	private int row, column, cachedRowSpan;
	public boolean flagged;

	public LayoutBox2() {
		super(null);
	}

	public LayoutBox2(Element element) {
		super(element);
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * The column set here is what getHeightLength uses to look up the table layout's row box.
	 */
	public void setCell(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public RenderResult layout(final RenderNode.AlignMode alignMode, final RenderCanvas canvas) throws IOException {
		// Final and AlignPercentual always run again, even when this pass already finished the
		// box.
		if (renderedPass == canvas.getPass() && alignMode != RenderNode.AlignMode.Final
			&& alignMode != RenderNode.AlignMode.AlignPercentual) {
			return RenderResult.DONE;
		}
		// Captured before super.layout so that the AlignPercentual branch below applies the values
		// as they were before this call.
		final float width0 =getMinWidth0();
		final float height0 = getHeight0();
		final RenderResult result = super.layout(alignMode, canvas);
		// Only a DONE result records the pass, so an unfinished layout is repeated on the next
		// call in the same pass.
		if (result == RenderResult.DONE) {
			renderedPass = canvas.getPass();
		}
		if (alignMode == RenderNode.AlignMode.AlignPercentual) {
			setSize((int) width0);
			setVerticalOffset((int) height0);
		}

		return result;
	}

	@Override
	public RenderCanvas.BoxTag createPlacement(boolean inline, int emptyFlow) {
		// Only an inline placement with emptyFlow of zero or below and an existing parent row is
		// delegated; everything else gets its own BoxTag.
		if (inline && emptyFlow <= 0 && getParent() != null && getParentRow() != null) {
			// an empty inline flow is placed by the row
			return getParentRow().createPlacement(true, emptyFlow);
		}

		return new RenderCanvas.BoxTag(this, inline, emptyFlow);
	}

	@Override
	public int getHeight() {
		// Sums frame spacing, the before-offset, the row's offset for this cell, the parent's
		// height and offsetY; without a parent only the before-offset counts, so offsets must then
		// be non-null.
		if (getParent() != null) {
			return
				  (frame != null? (int)frame.spacing.getValue() : 0)
				+ (offsets != null? (int)offsets.getBefore(): 0)
				+ getParentRow().getCellOffset(this)
				+ getParent().getHeight() + (int)offsetY
				;
		}
		return (int)offsets.getBefore();
	}

	@Override
	public int getOuterHeight() {
		if (getParent() != null) {
			// Same shape as getHeight using the after-offset and extraHeight; offsets must be
			// non-null when there is no parent.
			return (offsets != null? (int)offsets.getAfter(): 0) + getParent().getOuterHeight() + extraHeight;
		}
		return (int)offsets.getAfter() + extraHeight;
	}

	/**
	 * A non-auto cell height is returned as is. Otherwise the row box for this column decides: an
	 * auto row length keeps the cell's auto length, a positive fixed one loses the spacing width
	 * and is clamped at zero (40 with spacing 6 gives 34, 4 with spacing 6 gives 0), and any other
	 * length is returned unchanged.
	 */
	public CssLength getHeightLength(float availableHeight) {
		if (element == null) {
			return CssLength.DEFAULT_LENGTH;
		}

		CssLength length = !(element instanceof TableCellElement) ? CssLength.createDefault()
						  : ((TableCellElement) element).getHeightValue();

		if (!length.isAuto()) {
			return length;
		}
		// take the length the table layout holds for this column
		final CellBox rowBox = getTableLayout().getRowBox(getColumn());
		
		if (rowBox != null) {
			CssLength aux = rowBox.getHeightLength();
			if (aux.isAuto()) {
				return length;
			} else if (aux.isFixed() && aux.isPositive()) {
				return CssLength.create(CssLength.Unit.Fixed, Math.max(0.0F, aux.getValue() - getSpacingWidth(availableHeight))); // exclude spacing from fixed height
			} else {
				return aux;
			}
		}

		return length;
	}

	/**
	 * A box not nested at that depth under a TableBox fails here with a ClassCastException or
	 * NullPointerException.
	 */
	private TableBox getTable() {
		// the table box is three levels up
		return (TableBox)getParent().getParent().getParent();
	}

	private RowBox getParentRow() {
		return (RowBox)getParent();
	}

	@Override
	protected boolean isLayoutBox() {
		return true;
	}

	/**
	 * These position tests decide which cells take the table's outer spans and edge merges.
	 */
	public boolean isLastInRow() {
		return getParentRow().getChildCount() - 1 == getParentRow().indexOf(this);
	}

	public boolean isFirstInRow() {
		return getParentRow().indexOf(this) == 0;
	}

	public LayoutBox2 getPreviousSibling() {
		final int index = getParentRow().indexOf(this);
		if (index > 0) {
			return getParentRow().getCell(index - 1);
		}

		return null;
	}

	public LayoutBox2 getNextSibling() {
		final int index = getParentRow().indexOf(this);
		// Returns null for the last cell, for a negative index, or when no table layout is
		// reachable.
		if (index >= 0 && getTableLayout() != null && index < getParentRow().getChildCount() - 1) {
			return getParentRow().getCell(index + 1);
		}

		return null;
	}

	/**
	 * Picks a previous row: when rowCount - 1 - lastRowIndex is negative it asks the row for its
	 * previous row, otherwise it indexes the table's rows list with that value (rowCount 3 and
	 * lastRowIndex 1 read rows.get(1)). It then collects that row's cells from this cell's index
	 * across getRowSpan() columns into a set, so repeated cells merge. It returns null when
	 * rowCount is 0, no previous row is found, or the index is negative.
	 */
	public HashSet<LayoutBox2> getSpannedCells() {
		final int index = getParentRow().indexOf(this);
		RowBox previousRow = null;

		if (getParentRow().rowCount > 0) {
			if (getParentRow().rowCount - 1 - getParentRow().getTable().lastRowIndex < 0) {
				previousRow = getParentRow().getPreviousRow();
			} else {
				previousRow = getParentRow().getTable().rows.get(getParentRow().rowCount - 1 - getParentRow().getTable().lastRowIndex);
			}
		}

		if (previousRow != null && index >= 0) {
			HashSet<LayoutBox2> result = new HashSet<LayoutBox2>();
			for(int i = 0; i < getRowSpan(); i++) {
				result.add(previousRow.getCell(index + i));
			}
			return result;
		} else {
			return null;
		}
	}

	@Override
	public int getHeight0() {
		return super.getHeight0();
	}

	/**
	 * In table-cell mode the top span rounds up and the right span rounds down, so top 5 and right
	 * 5 give 3 + 2; otherwise both count whole, and extras are always added whole. setSize
	 * subtracts this from the outer width.
	 */
	@Override
	public int computeTotalWidth(float availableWidth) {
		if (isTableCell()) {
			return (getTopSpan(availableWidth) + 1) / 2 + (getRightSpan(availableWidth) / 2)
						+ getTopExtra(availableWidth) + getRightExtra(availableWidth);
		}
		else {
			return getTopSpan(availableWidth) + getRightSpan(availableWidth)
						+ getTopExtra(availableWidth) + getRightExtra(availableWidth);
		}
	}

	/**
	 * Mirrors computeTotalWidth for bottom and left: in table-cell mode bottom rounds down and
	 * left rounds up. setVerticalOffset subtracts this sum.
	 */
	@Override
	protected int getBoxSpaceSum(float availableWidth) {
		if (isTableCell()) {
			return getBottomSpan(availableWidth) / 2 + (getLeftSpan(availableWidth) + 1) / 2 + getLeftExtra(availableWidth) +
						getBottomExtra(availableWidth);
		}
		else {
			return getBottomSpan(availableWidth) + getLeftSpan(availableWidth) + getLeftExtra(availableWidth) +
						getBottomExtra(availableWidth);
		}
	}

	@Override
	protected int getContentMinWidth(float availableWidth) {
		if (isTableCell()) {
			return getTopSpan(availableWidth) / 2 + getTopExtra(availableWidth);
		} else {
			return getTopSpan(availableWidth) + getTopExtra(availableWidth);
		}
	}

	@Override
	protected int getBorderWidth(float availableWidth) { 
		if (isTableCell()) {
		    return getBottomSpan(availableWidth) / 2 + getLeftExtra(availableWidth);
		} else {
		    return getBottomSpan(availableWidth) + getLeftExtra(availableWidth);
		}
    }

	/**
	 * Rounds the other way from getBoxSpaceSum, bottom up and left down, so for bottom 5 and left
	 * 5 it gives 3 + 2 instead of 2 + 3.
	 */
	@Override
	protected int getMaxOuterHeight(float availableWidth) { 
		if (isTableCell()) {
			return (getBottomSpan(availableWidth) + 1) / 2 + getLeftSpan(availableWidth) / 2
						+ getLeftExtra(availableWidth) 
						+ getBottomExtra(availableWidth);
		}
		else {
			return getBottomSpan(availableWidth) + getLeftSpan(availableWidth)
						+ getLeftExtra(availableWidth)
						+ getBottomExtra(availableWidth);
		}
    }

	@Override
	public void setVerticalOffset(int offset) {
		// Spans are measured against the table's availableHeight; offset 100 with a space sum of 8
		// stores 92.
		verticalOffset = offset - getBoxSpaceSum(getTable().availableHeight);
	}

	@Override
	public void setSize(final int outerWidth) {
		final float oldContentWidth = this.contentWidth;
		final float availableWidth = getTable().availableWidth;
		this.outerWidth = outerWidth;
		// Content width is the outer width less spans and extras, e.g. 120 - 10 = 110.
		this.contentWidth = outerWidth - computeTotalWidth(availableWidth);

		// Each float listener's box receives the change in content width, so going from 100 to 110
		// passes 10.
		if (floats != null) {
			for(ConstraintListener listener: floats) {
				listener.box.applyDelta(contentWidth - oldContentWidth);
			}
		}

	}

	protected float getMaxWidthOffset(float availableWidth) {
		return getMaxOuterHeight(availableWidth);
	}

	@Override
	public boolean isTableCell() {
		return getTable().isTableCell();
	}

	protected float getSpacingWidth(float availableWidth) {
		return computeMaxWidth(availableWidth);
	}

	protected float getInnerWidthHalf(float availableWidth) {
		if (isTableCell()) {
			return getTopSpan(availableWidth) / 2 + getTopExtra(availableWidth);
		} else {
			return getTopSpan(availableWidth) + getTopExtra(availableWidth);
		}
	}

	/**
	 * Each edge-merge override compares one span of the table layout with the same kind of span of
	 * this box, both measured at contentWidth, and hands the merge to the table only when the
	 * table's span is larger and the cell sits in the stated position; otherwise the inherited
	 * merge runs.
	 */
	@Override
	protected RgbColor mergeRightEdge(RgbColor parentColor) {
		int ourWidth = super.getLeftSpan(contentWidth);
		if (isTableCell()) {
			RowBox rowBox = getParentRow();
			int tableWidth = getTableLayout().getLeftSpan(contentWidth);
			// only for the last row of the table
			if (tableWidth > ourWidth && rowBox.getRowGroup().indexOf(rowBox) + 1 == rowBox.getRowGroup().getRowCount()) {
				return getTableLayout().mergeRightEdge(parentColor);
			}
		}
		return super.mergeRightEdge(parentColor);
	}

	@Override
	protected RgbColor mergeLeftEdge(RgbColor parentColor) {
		int leftWidth = super.getBottomSpan(contentWidth);
		if (isTableCell()) {
			int tableWidth = getTableLayout().getBottomSpan(contentWidth);
			// only when there is no previous row
			if (tableWidth > leftWidth && getParentRow().getPreviousRow() == null) {
				return getTableLayout().mergeLeftEdge(parentColor);
			}
		}
		return super.mergeLeftEdge(parentColor);
	}

	@Override
	protected RgbColor mergeBottomEdge(RgbColor parentColor) {
		int maxBottomWidth = super.getRightSpan(contentWidth);
		if (isTableCell()) {
			int tableWidth = getTableLayout().getRightSpan(contentWidth);
			// only for the last cell in the row
			if (tableWidth > maxBottomWidth && isLastInRow()) {
				return getTableLayout().mergeBottomEdge(parentColor);
			}
		}
		return super.mergeBottomEdge(parentColor);
	}

	@Override
	protected RgbColor mergeTopEdge(RgbColor parentColor) {
		int maxTopWidth = super.getTopSpan(contentWidth);
		if (isTableCell()) {
			int tableWidth = getTableLayout().getTopSpan(contentWidth);
			// only for the first cell in the row
			if (tableWidth > maxTopWidth && isFirstInRow()) {
				return getTableLayout().mergeTopEdge(parentColor);
			}
		}
		return super.mergeTopEdge(parentColor);
	}

	/**
	 * The span overrides give outer cells at least the table's own span, measured at the table's
	 * contentWidth rather than availableWidth: first cells widen the top, last cells the right,
	 * cells without spanned cells the bottom, and cells of the last row the left.
	 */
	@Override
	protected int getTopSpan(float availableWidth) {
		final int result = super.getTopSpan(availableWidth);
		if (isTableCell() && isFirstInRow()) {
			return Math.max(
				 result
				, getTableLayout().getTopSpan(getTableLayout().contentWidth));
		}
		return result;
	}

	@Override
	protected int getRightSpan(float availableWidth) {
		final int result = super.getRightSpan(availableWidth);
		if (isTableCell() && isLastInRow()) {

			return Math.max(
				  result
				, getTableLayout().getRightSpan(getTableLayout().contentWidth));
		}
		return result;
	}

	@Override
	protected int getBottomSpan(float availableWidth) {
		final int result = super.getBottomSpan(availableWidth);
		// getSpannedCells is null for a row with rowCount 0 or without a previous row, so only
		// such cells take the table's bottom span.
		if (isTableCell() && getSpannedCells() == null) {
			return Math.max(
				  result
				, getTableLayout().getBottomSpan(getTableLayout().contentWidth));
		}
		return result;
	}

	@Override
	protected int getLeftSpan(float availableWidth) {
		final int result = super.getLeftSpan(availableWidth);
		if (isTableCell()) {
			RowBox rowBox = getParentRow();
			// only for the last row of the table
			if (rowBox.rowCount + 1 == rowBox.getRowGroup().getRowCount()) {
				return Math.max(result, getTableLayout().getLeftSpan(getTableLayout().contentWidth));
			}
		}
		return result;
	}

	/**
	 * Extras only grow: each add keeps the larger of stored and offered value, so adding 3 then 2
	 * leaves 3. The matching getters add the stored extra to the inherited one.
	 */
	public void addTopExtra(int height, float owner) {
		topExtra = Math.max(topExtra, height);
	}

	@Override
	public int getTopExtra(float owner) {
		return super.getTopExtra(owner) + topExtra;
	}

	public void addRightExtra(int width, float owner) {
		rightExtra = Math.max(rightExtra, width);
	}

	@Override
	public int getRightExtra(float owner) {
		return super.getRightExtra(owner) + rightExtra;
	}

	public void addLeftExtra(int width, float owner) {
		leftExtra = Math.max(leftExtra, width);
	}

	@Override
	public int getLeftExtra(float owner) {
		return super.getLeftExtra(owner) + leftExtra;
	}

	public void addBottomExtra(int height, float owner) {
		bottomExtra  = Math.max(bottomExtra, height);
	}

	@Override
	public int getBottomExtra(float owner) {
		return super.getBottomExtra(owner) + bottomExtra;
	}

	@Override
	public CssLength getFixedLength() {
		return element != null && element instanceof TableCellElement ? ((TableCellElement) element).getWidthValue() :
			   CssLength.DEFAULT_LENGTH;
	}

	/**
	 * Cached after the first read; a value below 1 from the element is read again on every call.
	 */
	public int getRowSpan() {
		if (cachedRowSpan < 1) {
			cachedRowSpan = element != null && element instanceof TableCellElement ? ((TableCellElement) element).getRowSpanValue() : 1;
		}
		return cachedRowSpan;
	}

	/**
	 * Unlike the row span this is read from the element on every call.
	 */
	public int getColSpan() {
		return element != null && element instanceof TableCellElement ? ((TableCellElement) element).getColumnValue() : 1;
	}

	/**
	 * Requires a non-null element, as it reads its border and owner styles; the spacing width is
	 * added to the resolved value.
	 */
	public float resolveLength(CssLength value, float owner) {
		return   value.resolve(owner,
				  element.getStyleBorder(), element.getStyleOwner())
				+ getSpacingWidth(owner)
				;
	}

	/**
	 * Lays the box out once in PreferredWidth mode on a scratch canvas Short.MAX_VALUE wide, then
	 * caches the ceiling of the preferred width, so 80.2 becomes 81. An IOException is ignored and
	 * the preferred width read anyway; availableWidth does not affect the result.
	 */
	@Override
	public int getMinWidth(final float availableWidth) {
		if (cachedPreferredWidth == Short.MIN_VALUE) {
			float cellWidth0 = element.getLayoutStyle().getWidth();
			final RenderCanvas measureCanvas = new RenderCanvas(null, null, (float) Short.MAX_VALUE, cellWidth0, canvasMode);
			final RenderNode.AlignMode hiddenChain = RenderNode.AlignMode.PreferredWidth;
			try {
				layout(hiddenChain, measureCanvas);
			} catch (IOException exIgnore) {}
			cachedPreferredWidth = (int)Math.ceil(getPreferredWidthF());
		}
		return cachedPreferredWidth;
	}

	public float getMaxWidth(final float availableWidth)
		throws ForcedTerminationException {
		// Content minimum plus spacing, stored in cachedMinWidth on the first call and returned
		// unchanged afterwards.
		if (cachedMinWidth == Short.MIN_VALUE) {
			cachedMinWidth = getContentMinWidth0(availableWidth) + getSpacingWidth(availableWidth);
		}
		return cachedMinWidth;
	}

	public float getMaxOuterWidth(final float availableWidth) {
		// Built on getMinWidth, so the first call can trigger the measuring layout.
		if (cachedMaxWidth == Short.MIN_VALUE) {
			cachedMaxWidth = getMinWidth(availableWidth) + getSpacingWidth(availableWidth);
		}
		return cachedMaxWidth;
	}

	public TableBox getTableLayout() {
		return (TableBox) getParent().getParent().getParent();
	}

	public boolean isStartOfRowFlag() {
		return isFirstInRow();
	}

	public boolean hasContent() {
		return element != null && element.getChildCount() > 0;
	}

	/**
	 * Prints the tag name, or "anonymous" without an element, followed by the height.
	 */
	@Override
	public StringBuilder toDebugString(int whitespace, int level) {
		StringBuilder result = toDebugString(level);
		result = new StringBuilder(result).append("<")
					.append(element == null ? "anonymous" : (Object) element.getTagName()).append("> ");
		result.append("h=").append(getHeight0()).append("\n");
		return result;
	}
}
