/*
 * Computes column widths for a table laid out automatically. adjustBy gathers each column's width
 * spec from the column boxes and cells: measureColumn handles single-span cells, then
 * distributePercent handles spanning ones and collects them. computeSpanLayout copies those
 * measurements into the resolved fields and widens columns for each spanning cell, and measure
 * sums them into a minimum and maximum extent. render then gives every column a finalWidth by
 * sharing out the available width in fixed passes, shrinks columns when the table is too wide, and
 * writes the column offsets to the table. The columns and lastAvailableWidth act as a cache shared
 * by these methods until afterLayout drops them, so adjustBy must run before computeSpanLayout or
 * render.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Extent;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class AutoTableLayout extends Renderer {

	public AutoTableLayout(TableBox parent) {
        	super(parent);
		// The field initializer sets true; the constructor clears it, and adjustBy clears it again
		// before each measurement.
		percentPresent = false;
    	}
	
    	/**
    	 * Per-column state: the measured values live in width, minContent and maxContent, and
    	 * computeSpanLayout works on copies of them in the resolved fields.
    	 */
    	private static class Column {
        		public Column() {
            		width = Length.ofAuto(0.0F);
            		resolvedWidth = Length.ofAuto(0.0F);
        		}
        
		/**
		 * Spec taken from the column box and from single-span cells; distributePercent may turn it
		 * into a percent share.
		 */
		public Length width;
        	/**
        	 * Copy of width for each computeSpanLayout pass, which spanning cells may change to a
        	 * percent or auto value.
        	 */
        	public Length resolvedWidth;
        
        	/**
        	 * Largest minimum and maximum widths of the single-span cells in this column;
        	 * maxContent is raised to at least minContent at the end of measuring.
        	 */
        	float minContent;
        	float maxContent;
        
		/**
		 * minContent and maxContent after spanning cells have spread their needs over the columns;
		 * render starts from these.
		 */
		float resolvedMin;
        	float resolvedMax;
        
		/**
		 * Width chosen by render, starting at resolvedMin.
		 */
		float finalWidth;
        
		/**
		 * Cleared when the column holds a visible cell. render counts wrappable auto columns apart
		 * from the others and leaves them out of the even share.
		 */
		boolean wrappable = true;
    	}

	/**
	 * Null until adjustBy runs, and set back to null by afterLayout.
	 */
	private Column[] columns;
    	/**
    	 * Cells spanning more than one column, rebuilt by each full adjustBy run and sorted by
    	 * colspan.
    	 */
    	private Vector<TableCellBox> spanCells;

	/**
	 * Set when any cell has a percent width; render uses it to allow the percent-share pass.
	 */
	private boolean percentPresent = true;

	/**
	 * Estimate of the table width that honours the percents, set by measure only when
	 * canUseFastLayout holds; getDepth returns it rounded.
	 */
	private float computedMinWidth;

	/**
	 * This is true only when every ancestor block is a table cell, and also when there is none.
	 */
	public static boolean allAncestorsAreCells(TableBox table) {
		// For example, a table inside a cell inside a non-cell block returns false.
		RenderBox2 parent = table.getParentBlock();
		while (parent != null) {
			if (!(parent instanceof TableCellBox)) {
				return false;
			}
			parent = parent.getParentBlock();
		}
		return true;
	}

	/**
	 * This walks outward through nested tables with an auto width. It returns false only when an
	 * enclosing cell spans more than one column or sits in a collapsible table. A declared width
	 * or positioning ends the walk with true.
	 */
	public static boolean canUseFastLayout(TableBox table) {
        boolean result = true;
        while (table != null) {
			Length spec = table.getContainerWidth();
			// A table with a non-auto width, or one that is out of flow, ends the walk and keeps
			// the current result.
			if (!(spec.isAuto() || spec.isUndefined()) || table.isOutOfFlow()) {
				table = null;
				continue;
			}
			RenderBox2 parent = table.getParentBlock();

			// skip collapsible, non-positioned boxes up to the enclosing cell
			while (parent != null) {
				if (parent instanceof TableCellBox) {
					break;
				}
				if (!parent.isCollapsible() || parent.isOutOfFlow()) {
					break;
				}
				parent = parent.getParentBlock();
			}
			table = null;
			// The walk continues outward only when the enclosing cell is collapsible or has an
			// undefined width.
			if (parent instanceof TableCellBox && (parent.isCollapsible() || parent.getContainerWidth().isUndefined())) {
				TableCellBox cell = (TableCellBox)parent;
				if (cell.getColspan() > 1 || cell.getTableOrNull().isCollapsible()) {
					result = false;
				} else {
					// The next round examines the table that holds this cell.
					table = cell.getTableOrNull();
				}
			}
		}
		return result;
	}

	@Override
	public int getDepth() {
		// The depth is computedMinWidth rounded to the nearest integer: 12.5 gives 13.
		return (int) (0.5f + computedMinWidth);
	}
	
	@Override
	public String toString() {
		// Gives one line per column with its measured, resolved and final values; columns must be
		// non-null, or this throws NullPointerException.
		String string = "";
		for (int i = 0; i < columns.length; i++) {
			string+=("min/max: ");
			string+=(columns[i].minContent);
			string+=("/");
			string+=(columns[i].maxContent);
			string+=(",");
			string+=("eff min/max: ");
			string+=(columns[i].resolvedMin);
			string+=(" ");
			string+=(columns[i].resolvedMax);
			string+=(", computed: ");
			string+=(columns[i].finalWidth);
			string+=("\n");
		}
		return string;
	}

	/**
	 * Scans every row of every row group at this column. Each cell raises minContent and
	 * maxContent, and single-span cells also set the column width from their spec. widener is the
	 * cell that last raised maxContent, and it decides ties between equal fixed widths.
	 */
	public void measureColumn(int column, float availableWidth) throws ForcedTerminationException {
		Column col = columns[column];
		TableCellBox widener = null;
        for (RowBlock row : parent.getAllRows()) {
			int rowCount = row.countRows();
			for (int rowID = 0; rowID < rowCount; rowID++) {
				RowBlock.Cell cellSlot = row.getCellSlot(rowID, column);

				TableCellBox cell = cellSlot.getLastToken();
				// Empty slots and slots flagged leftSpanned add nothing to this column.
				if (cellSlot.leftSpanned || cell == null) {
					continue;
				}

				boolean visible = cell.isVisible() || cell.element.isBorderVisible() || cell.hasBackground() || cell.isEmpty();
				if (visible) {
					col.wrappable = false;
				}
				// A visible cell forces the column's min to at least 1 and its max to at least 1,
				// and makes the column non-wrappable.
				col.minContent = Math.max(col.minContent, visible ? 1 : 0);
				col.maxContent = Math.max(col.maxContent, 1);

				// The spec is resolved for every cell, but only single-span cells use it here.
				Length cellSpec = cell.resolveWidthSpec(availableWidth);
                if (cell.getColspan() == 1) {
			            float minWidth = cell.getCellMinWidth(availableWidth);
						col.minContent = Math.max(minWidth, col.minContent);
			            float maxWidth = cell.getCellMaxWidth(availableWidth);
						if (maxWidth > col.maxContent) {
							col.maxContent = maxWidth;
							widener = cell;
						}
			            // width specified by the user, clamped to a sane range
			            float limit = 32760f;
			            // A resolved spec above 32760 becomes a fixed 32760, and a negative one
			            // becomes a fixed 0, before the type switch.
			            if (cellSpec.resolveFloat(availableWidth, cell.parent.element) > limit) {
                            cellSpec = Length.of(Length.LengthType.Fixed, limit);
			            }
						if (cellSpec.isNegative()) {
							cellSpec = Length.of(Length.LengthType.Fixed, 0);
						}

						switch (cellSpec.getType()) {
							case Fixed:
								// A fixed spec is ignored once the column already has a percent
								// width.
								if (!cellSpec.isUndefined() && !col.width.isPercent()) {
                                    float resolvedCellSpecWidth = cell.resolveWidth(cellSpec, availableWidth);

				                if (col.width.isFixed()) {
								// An equal fixed width replaces the current one only when this
								// same cell also set the column's max content.
								if (resolvedCellSpecWidth > col.width.resolveFloat(availableWidth, cell.parent.element) || col.width.resolveFloat(availableWidth, cell.parent.element) == resolvedCellSpecWidth && widener == cell) {
				                        col.width = Length.of(Length.LengthType.Fixed, resolvedCellSpecWidth);
				                    }
				                } else {
                                    col.width = Length.of(Length.LengthType.Fixed, resolvedCellSpecWidth);
				                }
				            }
						break;
							case Percent:
								percentPresent = true;
								// The largest percent wins, and a fixed width never replaces a
								// percent one.
								if (!cellSpec.isUndefined() && (!col.width.isPercent() || cellSpec.getPercentValue() > col.width.getPercentValue())) {
									col.width = cellSpec;
								}
							break;
							case Relative:
								// A relative spec replaces the column width when it resolves
								// larger.
								if (cellSpec.resolveFloat(availableWidth, cell.parent.element) > col.width.resolveFloat(availableWidth, cell.parent.element)) {
									col.width = cellSpec;
								}
							break;
							default:
							break;
						}
                }
			}
		}
		col.maxContent = Math.max(col.maxContent, col.minContent);
	}

	public void distributePercent(int c, float availableWidth) throws ForcedTerminationException {
		// Only cells spanning more than one column are handled here, at the column where they
		// start. Each one is collected for computeSpanLayout, and a percent spec wider than the
		// column's width is shared out over the auto columns it covers.
		Column col = columns[c];
        for (RowBlock row : parent.getAllRows()) {
			int rowCount = row.countRows();
			for (int rowID = 0; rowID < rowCount; rowID++) {

				RowBlock.Cell cellSlot = row.getCellSlot(rowID, c);
				TableCellBox cell = cellSlot.getLastToken();

				if (cellSlot.leftSpanned || cell == null) {
					continue;
				}

				Length spec = cell.resolveWidthSpec(availableWidth);
                if (cell.getColspan() != 1) {
					// a spanning cell is handled only at its first column
					if (c !=0 && row.getToken(rowID, c - 1) == cell) {
						continue;
					}

                    addSpanCell(cell);
					if (spec.resolveFloat(availableWidth, cell.parent.element) > col.width.resolveFloat(availableWidth, cell.parent.element) && spec.isPercent()) {
						float allMinWidths = 0;
						for (int i = 0; i < cell.getColspan(); i++) {
							// A null width is treated the same as auto.
							if (columns[c + i].width == null || columns[c + i].width.isAuto()) {
								allMinWidths += columns[c + i].minContent;
							}
						}
						for (int i = 0; i < cell.getColspan(); i++) {
							if ((columns[c + i].width == null) || columns[c + i].width.isAuto()) {
								// The cell's percent is split over the auto columns in proportion
								// to their minContent. With a 60% cell over auto columns of min 30
								// and 10, they get 45% and 15%. When all mins are zero they stay
								// auto. Columns c through c + span - 1 must exist.
								columns[c + i].width =
									(allMinWidths == 0)?
										Length.of(Length.LengthType.Auto, 0)
									:
										Length.of(Length.LengthType.Percent, columns[c + i].minContent / allMinWidths * spec.getValue());
							}
							// Splitting stops at the first fixed column, so columns after it keep
							// their width.
							if (columns[c + i].width.isFixed()) {
								break;
							}
						}
					}
				}
			}
		}
		// Keeps maxContent at least minContent, as measureColumn does.
		col.maxContent = Math.max(col.maxContent, col.minContent);
	}

	/**
	 * This clears the cached sizes of single-span cells in column c, so they are measured again.
	 */
	public void resetSpanCells(int c) {
        for (RowBlock row : parent.getAllRows()) {
			int rowCount = row.countRows();
			for (int rowID = 0; rowID < rowCount; rowID++) {
				RowBlock.Cell cellSlot = row.getCellSlot(rowID, c);
				TableCellBox cell = cellSlot.getLastToken();
				if (cellSlot.leftSpanned || cell == null) {
					continue;
				}
				if (cell.getColspan() != 1) {
					continue;
				}
				cell.cachedCellMinWidth = Short.MIN_VALUE;
				cell.cachedCellMaxWidth = Short.MIN_VALUE;
				cell.cachedMinWidth = Short.MIN_VALUE;
				cell.lastLayoutWidth = Short.MIN_VALUE;
			}
		}
	}

    @Override
	public void adjustBy(float availableWidth) throws ForcedTerminationException {
		// A cached measurement (lastAvailableWidth > 0) is reused until afterLayout clears columns and
		// lastAvailableWidth.
		if (lastAvailableWidth > 0 && columns != null) {
			return;
		}
        // Cleared so that only the cells seen in this pass set it again.
        percentPresent = false;
		int columnCount = parent.getColumnCount();
		// When the array already exists, the old Column objects are kept and their values are only
		// ever raised by the max operations below.
		if (columns == null) {
			columns = new Column[columnCount];
			for (int i = 0; i < columnCount; i++) {
				columns[i] = new Column();
			}
		}
		spanCells = new Vector<>();
        for (int i = 0; i < columnCount; i++) {
			ColumnBox colBox = parent.getColumnAt(i);
			Length spec = colBox.getWidthSpec();
			float minFromSpec = 0;
			float resolvedValue;
			// Only a fixed column spec that resolves positive gives a minimum for that column.
			if (spec.isFixed() && (resolvedValue = spec.resolveFloat(availableWidth, parent.parent.element)) > 0) {
				minFromSpec = resolvedValue;
			}

			// A zero fixed or undefined column spec, and any column box spanning more than one
			// column, leave the column auto.
			if (spec.isAuto() || (spec.isFixed() || spec.isUndefined()) && spec.isZero()) {
				spec = Length.ofAuto(0.0F);
			}
            if (spec.isAuto() || colBox.getSpan() != 1) {
                continue;
            }
            columns[i].width = spec;

			// A positive fixed column spec raises maxContent to that width.
			if (spec.isFixed() && columns[i].maxContent < minFromSpec) {
				columns[i].maxContent = minFromSpec;
			}
		}

		for (int i = 0; i < columnCount; i++) {
			measureColumn(i, availableWidth);
		}
		for (int i = 0; i < columnCount; i++) {
			// This runs only after every column is measured, because a spanning cell reads the
			// minContent of the later columns it covers.
			distributePercent(i, availableWidth);
		}

		// try to resolve cells with shortest colspan first
		Collections.sort(spanCells, new Comparator<TableCellBox>() {
				@Override public int compare(TableCellBox tb1, TableCellBox tb2) {
					return tb1.getColspan() - tb2.getColspan();
				}
			});
	}

    @Override
	public Extent measure(float availableWidth) throws ForcedTerminationException {
		// Cells are measured against the width left after the table's total spacing.
		adjustBy(availableWidth - parent.getTotalSpacingSum());

		float maxWidth = computeSpanLayout();

        // Stored after computeSpanLayout. From now on adjustBy returns early until afterLayout
        // resets this value to a negative one.
        lastAvailableWidth = availableWidth;
        
		float minSum = 0;
		float maxSum = 0;
		float percentTableWidth = 0;
		float otherMaxSum = 0;
        
		boolean usePercentEstimate = canUseFastLayout(parent);
		float minPercent = 1f / 128;
        // Percent still unclaimed. With a 70% column followed by a 50% one, the second is clamped
        // to 30.
        float percentMax = 100;
        
		for (int i = 0; i < columns.length; i++) {
			minSum += columns[i].resolvedMin;
			maxSum += columns[i].resolvedMax;

			if (usePercentEstimate) {
				if (columns[i].resolvedWidth.isPercent()) {
					float percent = Math.min(columns[i].resolvedWidth.getPercentValue(), percentMax);
					float proportional = columns[i].resolvedMax * 100 / Math.max(percent, minPercent);
					percentTableWidth = Math.max(proportional, percentTableWidth);
					percentMax -= percent;
				} else {
					// A non-percent column contributes the larger of its resolved maximum and its
					// resolved width spec.
					otherMaxSum += Math.max(columns[i].resolvedMax, columns[i].resolvedWidth.resolveFloat(availableWidth, parent.parent.element));
				}
			}
		}

		if (usePercentEstimate) {
			// This estimates the table width that honours the percents. A 50% column with max 100
			// needs 200. Non-percent max widths of 150 sharing the remaining 50% need 300, so the
			// result is 300. Percents are clamped so their total never passes 100, and the 1/128
			// floor keeps the divisions finite. Both terms are capped at 1,000,000.
			computedMinWidth = Math.min(otherMaxSum * 100 / Math.max(percentMax, minPercent), MAX_SIZE);

			computedMinWidth = Math.max(computedMinWidth, Math.min(percentTableWidth, MAX_SIZE));
			// The estimate raises the maximum only when allAncestorsAreCells holds.
			if (computedMinWidth > maxSum && allAncestorsAreCells(parent)) {
					maxSum = computedMinWidth;
			}
		}

		maxWidth = Math.max(maxSum, maxWidth);
		return new Extent(minSum, maxWidth);
	}

	@Override
	public Extent computeSize(float minWidth, float maxWidth) {
		Length widthSpec = parent.getContainerWidth();
		if (widthSpec.isFixed() && !widthSpec.isUndefined()) {
			maxWidth = minWidth = Math.max(minWidth, widthSpec.resolveFloat(1, parent.element));
		}
		return new Extent(minWidth, maxWidth);
	}

	/**
	 * Starts each pass from the measured values, then lets each spanning cell, in order of
	 * colspan, widen the minimums and maximums of the columns it covers. Returns the widest table
	 * width needed by a percent cell.
	 */
	public float computeSpanLayout() throws ForcedTerminationException {
		float availableWidth = parent.getColumnsWidth();
		// The result is cached per available width, which measure, this method and afterLayout
		// keep in lastAvailableWidth.
		if (lastAvailableWidth == availableWidth) {
			return size;
		}
		float maxWidth = 0;
		
		int columnCount = columns.length;

		float spacing = parent.getColumnSpacing();
		for (int i = 0; i < columnCount; i++) {
			// Resetting from the measured values each pass keeps span adjustments from building up
			// across passes.
			columns[i].resolvedWidth = columns[i].width;
			columns[i].resolvedMin = columns[i].minContent;
			columns[i].resolvedMax = columns[i].maxContent;
		}

		for (int i = 0; i < spanCells.size(); i++) {
			TableCellBox spanCell = spanCells.get(i);
			// A null entry ends the pass; no later cells are handled.
			if (spanCell == null) {
				break;
			}
			int span = spanCell.getColspan();
			Length cellWidth = spanCell.resolveWidthSpec(availableWidth);
			// A zero undefined width counts as auto.
			if (cellWidth.isUndefined() && cellWidth.isZero()) {
				cellWidth = Length.ofAuto(0.0F);
			}
			int col = spanCell.getColIndex();
			// A spanning cell whose first column has resolved to fixed is skipped for this pass;
			// later cells in the sorted list are still handled.
			if (columns[col].resolvedWidth.isFixed()) {
				continue;
			}

			// compute the needed width over the spanned columns
			int end = col;
			float cellSize = spanCell.getPaddingOffset(availableWidth);
			// Each spanned column subtracts one spacing below, so the cell's need ends up as
			// offset plus cell spacing minus (span - 1) spacings. The spacing between spanned
			// columns is counted toward the cell: with span 3 and spacing 2, the need shrinks by
			// 4.
			float minWidthCell = spanCell.calculateWidth(availableWidth - spanCell.getHorizontalSpacing(availableWidth)) + cellSize + spacing;
			float maxWidthCell = spanCell.getMinimumWidth(availableWidth) + cellSize + spacing;
			float percentMin = 0;
			float minSum = 0;
			float maxSum = 0;
			// true while every spanned column has a percent width
			boolean belowFlip = true;
			// true while every spanned column has a fixed width
			boolean allFixed = true;
			boolean fixedTrap = false;
			boolean wrappable = true;
			float fixedSize = 0;
			// Stops at the last table column if the colspan reaches past it.
			while (end < columnCount && span > 0) {
				Column tallColumn = columns[end];
				// The fall-through is deliberate. A fixed width of zero or less drops into Auto
				// and then default, so it counts as auto, sets fixedTrap and clears belowFlip. The
				// Percent case sits after default so that it is not reached by falling through.
				switch(tallColumn.width.getType()) {
					case Fixed:
						float addSpan = tallColumn.width.resolveFloat(1, parent.element);
						if (addSpan > 0) {
							fixedSize += addSpan;
							belowFlip = false;
							break;
						} // a non-positive fixed width is treated as auto
					case Auto:
						fixedTrap = true;
					default:
						if (!tallColumn.resolvedWidth.isPercent()) {
							tallColumn.resolvedWidth = Length.ofAuto(0.0F);
							belowFlip = false;
						} else {
							percentMin += tallColumn.resolvedWidth.getPercentValue();
						}
						allFixed = false;
					break;
					case Percent:
						percentMin += tallColumn.width.getPercentValue();
						allFixed = false;
					break;
				}

				if (!tallColumn.wrappable) {
					wrappable = false;
				}
				span--;
				minSum += tallColumn.resolvedMin;
				maxSum += tallColumn.resolvedMax;
				end++;
				minWidthCell -= spacing;
				maxWidthCell -= spacing;
			}
			// The loop counted span down, so it is restored for the uses below.
			span = spanCell.getColspan();

			// A percent cell needs a table width of max(maxSum, maxWidthCell) * 100 / percent. The
			// percent left over beyond the spanned percent columns is split over the other columns
			// by resolvedMax. For a 60% cell over one 20% column and columns of max 30 and 10, the
			// shares are 30% and 10%. If the spanned percents already exceed the cell's percent,
			// or all columns are percent, the cell is treated as auto.
			if (cellWidth.isPercent()) {
				if (!(percentMin > cellWidth.getPercentValue()) && !belowFlip) {
					float maybeSize = Math.max(maxSum, maxWidthCell) * 100 / cellWidth.getPercentValue();
					maxWidth = Math.max(maxWidth, maybeSize);
					float remPercent = cellWidth.getPercentValue() - percentMin;
					float remSum = 0;
					for (int c = col; c < end; c++) {
						if (!columns[c].resolvedWidth.isPercent()) {
							remSum += columns[c].resolvedMax;
						}
					}
					// remSum and remPercent shrink as the loop goes, so the last column spanned
					// takes whatever percent is left.
					for (int c = col; c < end && remSum > 0; c++) {
						if (!columns[c].resolvedWidth.isPercent()) {
							float newMaxWidth = remPercent * columns[c].resolvedMax / remSum;
							remSum -= columns[c].resolvedMax;
							remPercent -= newMaxWidth;
							if (newMaxWidth > 0) {
								columns[c].resolvedWidth = Length.of(Length.LengthType.Percent, newMaxWidth);
							} else {
								columns[c].resolvedWidth = Length.ofAuto(0.0F);
							}
						}
					}
				} else {
					cellWidth = Length.ofAuto(0.0F);
				}
			}

			// re-distribute min constraints in order to comply with a larger width
			if (minWidthCell > minSum && maxWidthCell > 0) {
				// Minimums are split by each column's share of the fixed total. A need of 90 over
				// fixed widths 20 and 40 gives 30 and 60, unless a column's minimum is already
				// larger.
				if (allFixed) {
					for (int c = col; fixedSize > 0 && c < end; c++) {
						float fixedSpan = columns[c].width.resolveFloat(availableWidth, spanCell.parent.element);
						// Min widths are spread by each column's share of the fixed total, and
						// never drop below a column's current minimum.
						float adjustedSpan = Math.max(columns[c].resolvedMin, minWidthCell * fixedSpan / fixedSize);
						fixedSize -= fixedSpan;
						minWidthCell -= adjustedSpan;
						columns[c].resolvedMin = adjustedSpan;
					}
				} else if (belowFlip) {
					float maxMinCell = 0;
					float maxWidthSum = 0;
					for (int c = col; c < end; c++) {
						assert columns[c].width.isPercent() || columns[c].resolvedWidth.isPercent();
						float percentValue = columns[c].width.isPercent()? columns[c].width.getPercentValue() : columns[c].resolvedWidth.getPercentValue();

						float maybeMinWidth = percentValue * minWidthCell / percentMin;
						float maybeMaxWidth = percentValue * maxWidthCell / percentMin;

						columns[c].resolvedMin = Math.max(columns[c].resolvedMin, maybeMinWidth);
						columns[c].resolvedMax = maybeMaxWidth;
						maxMinCell += maybeMinWidth;
						maxWidthSum += maybeMaxWidth;
					}
					minWidthCell -= maxMinCell;
					maxWidthCell -= maxWidthSum;
				} else {
					// Mixed columns: the running totals drop as each column is settled, so later
					// shares are taken from what remains.
					float tallCellMaxWidth = maxSum;
					float tallCellMaxMinWidth = minSum;

					// fixed columns take their specified width first
					for (int c = col; tallCellMaxWidth >= 0 && c < end; c++) {
						// Fixed columns claim their specified width first, but only when an auto
						// column is spanned and the fixed total fits in the need.
						if (columns[c].width.isFixed() && fixedTrap && fixedSize <= minWidthCell) {
							float fixedSpan = columns[c].width.resolveFloat(1, parent.element);
							float newSize = Math.max(columns[c].resolvedMin, fixedSpan);
							fixedSize -= fixedSpan;
							tallCellMaxMinWidth -= columns[c].resolvedMin;
							tallCellMaxWidth -= columns[c].resolvedMax;
							minWidthCell -= newSize;
							columns[c].resolvedMin = newSize;
						}
					}

					// the rest is spread in proportion to the max widths
					for (int c = col; tallCellMaxWidth >= 0 && c < end && tallCellMaxMinWidth < minWidthCell; c++) {
						if (!columns[c].width.isFixed() || !fixedTrap || !(fixedSize <= minWidthCell)) {
							// Each column gets a share proportional to its max width, capped at
							// its min plus the remaining deficit.
							float newSize = Math.min(columns[c].resolvedMin + (minWidthCell - tallCellMaxMinWidth),
								Math.max(columns[c].resolvedMin, tallCellMaxWidth > 0? minWidthCell * columns[c].resolvedMax / tallCellMaxWidth : minWidthCell));
							tallCellMaxWidth -= columns[c].resolvedMax;
							tallCellMaxMinWidth -= columns[c].resolvedMin;
							minWidthCell -= newSize;
							columns[c].resolvedMin = newSize;
						}
					}
				}
			}

			if (!cellWidth.isPercent()) {
				if (maxWidthCell > maxSum) {
					for (int c = col; maxSum >= 0 && c < end; c++) {
						// The max need is spread by resolvedMax. A need of 120 over maxes 20 and
						// 40 gives 40 and 80.
						float newSize = Math.max(columns[c].resolvedMax,
							maxSum > 0? maxWidthCell * columns[c].resolvedMax / maxSum : maxWidthCell);
						maxSum -= columns[c].resolvedMax;
						maxWidthCell -= newSize;
						columns[c].resolvedMax = newSize;
					}
				}
			} else {
				// For a percent cell the maximums are not spread; each column's maxContent is only
				// raised to its minContent.
				for (int c = col; c < end; c++) {
					columns[c].maxContent = Math.max(columns[c].maxContent, columns[c].minContent);
				}
			}

			// When no spanned column held a visible cell, all of them are marked non-wrappable.
			if (wrappable) {
				for (int c = col; c < end; c++) {
					columns[c].wrappable = false;
				}
			}
		}

		lastAvailableWidth = availableWidth;
		// The returned width is capped at 1,000,000.
		size = Math.min(maxWidth, MAX_SIZE);
		return size;
	}

	/**
	 * Only cells spanning more than one column are kept; null and single-span cells are ignored.
	 */
	public void addSpanCell(TableCellBox cell) {
		if (cell == null || cell.getColspan() == 1) {
			return;
		}
		spanCells.add(cell);
	}

    /**
     * This drops the column state and the cached cell measurements, so the next measure starts
     * over.
     */
    @Override
	public void afterLayout() {
		columns = null;
		// A negative value fails the early-return check in adjustBy and misses the width cache in
		// computeSpanLayout.
		lastAvailableWidth = -32768f;
		int columnCount = parent.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			resetSpanCells(i);
		}
	}

    @Override
	public LineBreakResult render(RenderBox.LayoutPhase phase, LayoutState ws) throws ForcedTerminationException {
		float availableWidth = parent.getColumnsWidth();
		float availableRest = availableWidth;

		int columnCount = parent.getColumnCount();

		// Refreshes the resolved values when the columns width changed since the last pass.
		computeSpanLayout();

		boolean hasPercent = false;
		float relativeSum = 0;
		int noWrapCount = 0;
		int fixedCount = 0;
		float noWrapMaxSum = 0;
		float fixedSum = 0;
		float percentSum = 0;
		float noWrapMinSum = 0;
		int autoCount = 0;
		int i = 0;
		while (i < columnCount) {
			Column column = columns[i];
			float minWidth = column.resolvedMin;
			column.finalWidth = minWidth;
			// After this loop availableRest is the width left once every minimum is met: 300 wide
			// with minimums 50 and 80 leaves 170.
			availableRest -= minWidth;
			Length spec = column.resolvedWidth;

			switch (spec.getType()) {
				case Fixed:
				fixedCount++;
				fixedSum += column.resolvedMax;
				break;
				case Percent:
				hasPercent = true;
				percentSum += spec.getPercentValue();
				break;
				case Relative:
				relativeSum += spec.resolveFloat(availableWidth, parent.parent.element);
				break;
				case Auto:
				case Undefined:
					// Wrappable auto columns are only counted; the others add to the non-wrapping
					// sums used later.
					if (column.wrappable) {
						autoCount++;
						break;
					}
					noWrapCount++;
					noWrapMaxSum += column.resolvedMax;
					noWrapMinSum += minWidth;
				break;
				default:
				break;
			}
			i++;
		}
		
		// A percent column takes its percent of the available width, clamped between its minimum
		// and the full width.
		if (availableRest > 0 && hasPercent) {
			i = 0;
			while (i < columnCount) {
				Length spec = columns[i].resolvedWidth;
				if (spec.isPercent() && !spec.isUndefined()) {
					float resolvedWidth = Math.max(columns[i].resolvedMin, Math.min(spec.resolveFloat(availableWidth, parent.parent.element), availableWidth));
					// The change from the minimum is charged to the rest: with a minimum of 30 and
					// 25% of 400, the column becomes 100 and the rest drops by 70.
					availableRest += columns[i].finalWidth - resolvedWidth;
					columns[i].finalWidth = resolvedWidth;
				}
				i++;
			}
			// The overflow above 100% is taken back from the last percent columns first, never
			// below their minimum. For example, 120% at width 500 removes 100.
			if (percentSum > 100) {
				float rest = availableWidth * (percentSum - 100) / 100;
				i = columnCount;
				while (i-- != 0) {
					if (columns[i].resolvedWidth.isPercent()) {
						float max = columns[i].finalWidth;
						float getRest = Math.min(max, rest);
						rest -= getRest;
						float oldMax = max;
						max = Math.max(columns[i].resolvedMin, max - getRest);
						availableRest += oldMax - max;
						columns[i].finalWidth = max;
					}
				}
			}
		}

		if (availableRest > 0) {
			i = 0;
			while (i < columnCount) {
				Length spec = columns[i].resolvedWidth;
				// Fixed columns grow to their spec, resolved against 1 since a fixed length needs
				// no base. This can push availableRest below zero, which the shrinking passes at
				// the end deal with.
				if (spec.isFixed() && spec.resolveFloat(1, parent.element) > columns[i].finalWidth) {
					availableRest += columns[i].finalWidth - spec.resolveFloat(1, parent.element);
					columns[i].finalWidth = spec.resolveFloat(1, parent.element);
				}
				i++;
			}
		}

		if (availableRest > 0) {
			i = 0;
			while (i < columnCount) {
				Length spec = columns[i].resolvedWidth;
				float px = spec.resolveFloat(availableWidth, parent.parent.element);
				// When any relative width is present, every column whose spec resolves to a width
				// that is not near zero is set to that width, and the difference is charged to
				// availableRest.
				if (!spec.isUndefined() && !Length.isNonNegativeNearZero(px) && !Length.isNonNegativeNearZero(relativeSum)) {
					float oldWidth = px;
					float maxLeft = columns[i].finalWidth;
					availableRest += maxLeft - oldWidth;
					columns[i].finalWidth = oldWidth;
				}
				i++;
			}
		}
		// spread the rest over auto columns that do not wrap
		if (availableRest > 0 && noWrapCount != 0) {
			// The minimum widths of these columns were already subtracted from availableRest, so
			// they are added back. Each column then gets the larger of its current width and its
			// share of the whole, proportional to resolvedMax.
			availableRest += noWrapMinSum;
			i = 0;
			while (i < columnCount) {
				if (columns[i].resolvedWidth.isAuto() && noWrapMaxSum > 0 && !Length.isNonNegativeNearZero(noWrapMaxSum) && !columns[i].wrappable) {
					float max = columns[i].finalWidth;
					float grow = availableRest * columns[i].resolvedMax / noWrapMaxSum;
					max = Math.max(max, grow);
					// The whole new width is subtracted, not just the growth, because the minimums
					// were added back above.
					availableRest -= max;
					noWrapMaxSum -= columns[i].resolvedMax;
					columns[i].finalWidth = max;
				}
				i++;
			}
		}

		if (availableRest > 0 && fixedCount != 0) {
			i = 0;
			while (i < columnCount) {
				if (columns[i].resolvedWidth.isFixed() && !Length.isNonNegativeNearZero(availableRest) && !Length.isNonNegativeNearZero(fixedSum)) {
					// The rest is split over fixed columns by resolvedMax; fixedSum shrinks as the
					// loop goes, so the last fixed column takes what remains.
					float minWidth = availableRest * columns[i].resolvedMax / fixedSum;
					availableRest -= minWidth;
					fixedSum -= columns[i].resolvedMax;
					columns[i].finalWidth += minWidth;
				}
				i++;
			}
		}

		if (availableRest > 0 && (percentPresent || hasPercent) && percentSum < 100) {
			i = 0;
			while (i < columnCount) {
				Length percent = columns[i].resolvedWidth;
				if (percent.isPercent() && !Length.isNonNegativeNearZero(availableRest) && !Length.isNonNegativeNearZero(percentSum)) {
					// The rest is split over percent columns by their percent values, and the loop
					// stops once the rest or the percent total is used up.
					float minWidth = availableRest * percent.getPercentValue() / percentSum;
					availableRest -= minWidth;
					percentSum -= percent.getPercentValue();
					columns[i].finalWidth += minWidth;
					if (availableRest == 0 || percentSum == 0) {
						break;
					}
				}
				i++;
			}
		}

		if (availableRest > 0 && columnCount > autoCount) {
			// spread the rest evenly over all columns except wrappable auto ones
			i = columnCount;
			int notAutoCount = columnCount - autoCount;
			// Columns are visited from the last one. Dividing the rest by the number of columns
			// still to visit gives even shares, and the final share takes whatever is left: 30
			// over 3 columns gives 10 each.
			while (i != 0 && notAutoCount != 0) {
				i--;
				if (columns[i].resolvedWidth.isAuto() && columns[i].wrappable) {
					continue;
				}
				float minWidth = availableRest / notAutoCount;
				availableRest -= minWidth;
				notAutoCount--;
				columns[i].finalWidth += minWidth;
			}
		}

		// shrink columns towards their minimum widths when the table is too wide
		if (availableRest < 0) {
			if (availableRest < 0) {
				// Each pass visits columns from the last and removes the deficit in proportion to
				// each column's room above resolvedMin: a deficit of 30 over auto columns with
				// room 40 and 20 takes 10 from the last and 20 from the first. Auto columns give
				// way first, then every defined column, then fixed and then percent columns.
				float totalAx = 0;
				i = columnCount;
				while (i-- != 0) {
					if (columns[i].resolvedWidth.isAuto()) {
						totalAx += columns[i].finalWidth - columns[i].resolvedMin;
					}
				}
				i = columnCount;
				while (i-- != 0 && totalAx > 0) {
					if (columns[i].resolvedWidth.isAuto()) {
						float accessible = columns[i].finalWidth - columns[i].resolvedMin;
						float minWidth = availableRest * accessible / totalAx;
						columns[i].finalWidth += minWidth;
						availableRest -= minWidth;
						totalAx -= accessible;
						if (availableRest >= 0) {
							break;
						}
					}
				}
			}
			if (availableRest < 0) {
				float totalBx = 0;
				i = columnCount;
				while (i-- != 0) {
					if (!columns[i].resolvedWidth.isUndefined()) {
						totalBx += columns[i].finalWidth - columns[i].resolvedMin;
					}
				}
				i = columnCount;
				while (i-- != 0 && totalBx > 0) {
					if (!columns[i].resolvedWidth.isUndefined()) {
						float accessible = columns[i].finalWidth - columns[i].resolvedMin;
						float minWidth = availableRest * accessible / totalBx;
						columns[i].finalWidth += minWidth;
						availableRest -= minWidth;
						totalBx -= accessible;
						if (availableRest >= 0) {
							break;
						}
					}
				}
			}
			
			if (availableRest < 0) {
				float totalBFixed = 0;
				i = columnCount;
				while (i-- != 0) {
					if (columns[i].resolvedWidth.isFixed()) {
						totalBFixed += columns[i].finalWidth - columns[i].resolvedMin;
					}
				}
				i = columnCount;
				while (i-- != 0 && totalBFixed > 0) {
					if (columns[i].resolvedWidth.isFixed()) {
						float accessible = columns[i].finalWidth - columns[i].resolvedMin;
						float minWidth = availableRest * accessible / totalBFixed;
						columns[i].finalWidth += minWidth;
						availableRest -= minWidth;
						totalBFixed -= accessible;
						if (availableRest >= 0) {
							break;
						}
					}
				}
			}
			// A tiny tolerance keeps rounding leftovers from shrinking the percent columns.
			if (availableRest < -0.00001) {
				float totalPercent = 0;
				i = columnCount;
				while (i-- != 0) {
					if (columns[i].resolvedWidth.isPercent()) {
						totalPercent += columns[i].finalWidth - columns[i].resolvedMin;
					}
				}
				i = columnCount;
				while (i-- != 0 && totalPercent > 0) {
					if (columns[i].resolvedWidth.isPercent()) {
						float accessible = columns[i].finalWidth - columns[i].resolvedMin;
						float minWidth = availableRest * accessible / totalPercent;
						columns[i].finalWidth += minWidth;
						availableRest -= minWidth;
						totalPercent -= accessible;
						if (availableRest >= 0) {
							break;
						}
					}
				}
			}
		}

		float totalWidth = 0;
		float spacingWidth = parent.getColumnSpacing();
		i = 0;
		while (i < columnCount) {
			// Each column's offset is the sum of the earlier widths, each plus one spacing.
			parent.setColumnOffset(i, totalWidth);
			// Only NaN compares unequal to itself. NaN can arise from the zero-over-zero shares
			// computed above.
			if (columns[i].finalWidth != columns[i].finalWidth) { // NaN
				columns[i].finalWidth = 0;
			}
			totalWidth += columns[i].finalWidth + spacingWidth;
			i++;
		}
		// The closing offset leaves out the trailing spacing. Widths 100 and 50 with spacing 2
		// give offsets 0 and 102, and 150 at index columnCount.
		parent.setColumnOffset(columnCount, totalWidth - spacingWidth);
		return LineBreakResult.OK;
	}

}
