/*
 * Lays out one table row section as a vertical stack of cell blocks. For each cell position it
 * keeps a Column of CellSlots that records which TableCellBox sits in each slot, including slots
 * reached by col- or row-spanning boxes. Children come in through getChildBox, which numbers cells
 * from startIndex, and addBox then places each TableCellBox into the slot grid. render stacks the
 * cells and stretches cell ranges so multi-span boxes fit, using the percent, auto and
 * proportional distribution helpers; measureContent, renderChildren, isPositioned and renderBlock
 * handle pagination and painting. Every canvas setOffset is matched by a popState on each return
 * path.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Box.LayoutPhase;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

/**
 * A cell's index in both cells and columns equals its rowIndex2 minus startIndex.
 */
public class RowRenderer extends LayoutBox {

	public RowRenderer() {
		this(null);
	}
	public RowRenderer(Element e) {
		super(e);
	}

	/**
	 * Set this before children are added, because getNextIndex and every rowIndex2 derive from it;
	 * changing it later leaves existing cells numbered from the old value.
	 */
	public void setStartIndex(int rowIndex) {
		this.startIndex = rowIndex;
	}

	public boolean hasCell(BlockBox cell) {
		if(cells == null) {
			return false;
		} else {
			return cells.contains(cell);
		}
	}

	/**
	 * Stacks the cells top to bottom with cellSpacing between them, then sizes multi-span boxes,
	 * then runs three separate passes over all cells. Example: heights 20 and 30 with spacing 2
	 * give offsets 0 and 22 and totalHeight 52.
	 */
	@Override
	public LineBreakResult render(LayoutPhase phase) throws IOException {
		LayoutState canvas = getCanvas();

		int cellSpacing = getTable().getCellSpacing();
		totalHeight = 0;
		int ri = startIndex;
		if(cells != null) {
			for(BlockBox cell : cells) {
				cell.rowIndex2 = ri++;
				int ci = cell.rowIndex2 - startIndex;
				// Because ci rises by one per cell, adding a single Column is enough to reach
				// index ci.
				if(columns.size() < ci + 1) {
					columns.add(new RowRenderer.Column());
				}
				columns.get(ci).owner = cell;
				cell.offset = new FloatPoint(0, totalHeight);
				// The cell renders with its own top pushed as the canvas offset, which is popped
				// straight after.
				canvas.setOffset(cell.offset);
				cell.render(phase);
				canvas.popState();

				totalHeight += cell.getHeight() + cellSpacing;
			}
			// Removes the spacing added after the last cell; with one cell this leaves just its
			// height.
			totalHeight -= cellSpacing;

// update heights
			ArrayList<CellSlot> cs = new ArrayList<CellSlot>();
			// The list is passed through every cell's collectMultiSpanCells, and the returned list
			// is used for the next cell.
			for(BlockBox cell : cells) {
				cs = cell.collectMultiSpanCells(cs);
			}

			// Narrower spans are adjusted first, with ties going to the lower parent rowIndex2, so
			// a wider box sees heights already stretched by narrower ones. Null slots and slots
			// without a box sort first.
			Collections.sort(cs, new Comparator<CellSlot>() {
				@Override
				public int compare(CellSlot o1, CellSlot o2) {
					if(o1 == null || o1.getBox() == null) {
						return -1;
					}
					if(o2 == null || o2.getBox() == null) {
						return 1;
					}

					int result = 0;
					try {
						// A failed getColSpan leaves result at zero, so the pair falls back to the
						// rowIndex2 comparison.
						result = o1.getBox().getColSpan() - o2.getBox().getColSpan();
					} catch(IOException e) {
						// spans that cannot be read are treated as equal
					}
					if(result == 0) {
						result = ((BlockBox) o1.getBox().getParent()).rowIndex2 - ((BlockBox) o2.getBox().getParent()).rowIndex2;
					}

					return result;
				}
			});

			for(CellSlot slot : cs) {
				adjustCell(slot);
			}

			// Three full passes rather than one loop: every cell finishes updateLayout before any
			// cell distributes extra height, and all cells distribute before row spans grow.
			for(BlockBox cell : cells) {
				cell.updateLayout();
			}
			for(BlockBox cell : cells) {
				cell.distributeExtraHeight();
			}
			for(BlockBox cell : cells) {
				cell.growRowSpans();
			}
		}

		popBox(canvas);

		return LineBreakResult.OK;
	}

	/**
	 * Makes the run of cells covered by a box with colspan two or more at least as tall as its
	 * getMaxHeight2, then sets the box height to that run. Example: colspan 3 starting at position
	 * 1 covers cells 1 to 3; if they span 50 and the box wants 70, resizeRange adds 21. Continued
	 * and spanned slots are skipped, so each box is handled once, from its first slot.
	 */
	public void adjustCell(CellSlot slot) throws IOException {
		TableCellBox secondCell2 = slot.getBox();
		if(secondCell2 == null || slot.continued || slot.spanned) {
			return;
		}
		if(secondCell2.getColSpan() < 2) {
			return;
		}

		int firstIndex = ((BlockBox) slot.getBox().getParent()).rowIndex2;
		int min = firstIndex - startIndex;
		// Clamped to the last cell, so a span running past the row covers only the cells that
		// exist.
		int max = Math.min(cells.size() - 1, (firstIndex - startIndex) + secondCell2.getColSpan() - 1);

		BlockBox startCell = cells.get(min);
		BlockBox endCell = cells.get(max);

		int start = startCell.getLevel();
		int end = endCell.getLevel() + endCell.getHeight();
		int currentSpan = end - start;

		int desiredHeight = secondCell2.getMaxHeight2();
		if(currentSpan < desiredHeight) {
			int delta = (desiredHeight - currentSpan);
			resizeRange(min, max, delta + 1);
			// The end cell is read again because resizeRange has recomputed every offset.
			secondCell2.setHeight((endCell.getLevel() + endCell.getHeight()) - start);
		} else {
			secondCell2.setHeight(end - start);
		}
		// The free space is stored in cellWidth: half of it for centred content, all of it for
		// bottom alignment, and nothing otherwise.
		if(secondCell2.isCentered()) {
			secondCell2.cellWidth = (int) (secondCell2.totalHeight - secondCell2.contentHeight) / 2;
		} else if(secondCell2.isBottomAligned()) {
			secondCell2.cellWidth = (int) (secondCell2.totalHeight - secondCell2.contentHeight);
		}
	}

	@Override
	public void collectAnchors(Map<String, Box> anchors) {
		if(cells == null) {
			return;
		}

		for(BlockBox cell : cells) {
			collectAnchor(anchors, cell);
			cell.collectAnchors(anchors);
		}
	}

	/**
	 * Re-measures only the cells hit by placement p, pushes later cells down by however much
	 * earlier ones grew, and keeps totalHeight in step. A floating row that p does not yet
	 * contain, and whose span covers the level, is shifted instead: level 130 with rowBottom 100
	 * and height 50 moves it down 30.
	 */
	@Override
	public int measureContent(Placement p) throws IOException {
		PageRenderer canvas = (PageRenderer) getCanvas();
		canvas.setOffset(offset);
		int level = p.getPosition();

		if(isFloatingRow() && !p.containsBox(this)) {
			float rowBottom = canvas.getRowBottom();
			if(level > rowBottom) {
				if(level < rowBottom + getHeight()) {
					offset.translateY(level - rowBottom);
					canvas.popState();
					canvas.resetCurrentBox();
					return canvas.getState();
				}
			}
		}

		float startY = canvas.getCurrentY();

		if(cells != null) {
			int dY = 0;
			for(BlockBox cell : cells) {
				cell.offset.translateY(dY);
				// A cell is hit when p continues right after its previous box, or when level lies
				// strictly inside the cell's extent measured from startY.
				boolean found = (p.box == cell.getPreviousBox() && !p.isEnd)
						|| level > startY + cell.offset.getY() && level < startY + cell.offset.getY() + cell.getBottomOffset() - 1;
				if(found) {
					int origHeight = cell.getHeight();
					float origDY = cell.offset.getY();
					cell.measureContent(p);
					// The change counts both the cell's height growth and any shift of its own
					// offset.
					int detalHeight = cell.getHeight() - origHeight + (int) (cell.offset.getY() - origDY);
					dY += detalHeight;
					totalHeight += detalHeight;
				}
			}
			// Row heights are reset only when something grew.
			if(dY > 0) {
				for(BlockBox cell : cells) {
					cell.setRowHeights(true);
				}
			}
		}

		canvas.popState();

		return canvas.getState();
	}

	/**
	 * A forced advance at level zero or below goes to the section before this one, or to the table
	 * if there is none. The forwarded call to a section clears mustGoNext, so that section
	 * resolves it through super.
	 */
	@Override
	public Placement createCursorAt(boolean mustGoNext, int level) throws IOException {
		if(mustGoNext && level <= 0) {
			RowRenderer parent = parentRow();
			if(parent != null) {
				return parent.createCursorAt(false, level);
			} else {
				return getTable().createCursorAt(mustGoNext, level);
			}
		} else {
			return super.createCursorAt(false, level);
		}
	}

	/**
	 * A floating row that would not fit above the table's minimum content, yet whose height plus
	 * that content is less than the page bottom, queues a cursor, sets forcePageBreak and returns
	 * a result of 1. Otherwise each cell renders its children, and the first non-OK result ends
	 * the loop.
	 */
	@Override
	public LineBreakResult renderChildren(List<Placement> l, int pageTop, int pageBottom) throws IOException {
		if(isFloatingRow()) {
			PageRenderer canvas = (PageRenderer) getCanvas();
			canvas.setOffset(offset);
			float rowBottom = canvas.getCurrentY();
			int minContentWidth = getTable().getMinContentWidth(baseOffset);
			if(rowBottom + getHeight() + minContentWidth > pageTop + pageBottom && getHeight() + minContentWidth < canvas.getPageBottom()) {
				l.add(createCursorAt(true, 0));
				canvas.popState();
				getTable().forcePageBreak = true;
				return new LineBreakResult(1, canvas);
			} else {
				canvas.popState();
			}
		}

		LineBreakResult result = LineBreakResult.OK;

		if(cells != null) {
			PageRenderer canvas = (PageRenderer) getCanvas();
			canvas.setOffset(offset);
			for(BlockBox cell : cells) {
				LineBreakResult res = cell.renderChildren(l, pageTop, pageBottom);
				if(res != LineBreakResult.OK) {
					result = res;
					break;
				}
			}
			canvas.popState();
			return result;
		} else {
			return result;
		}
	}

	private RowRenderer parentRow() {
		return getTable().findSectionBefore(this);
	}

	/**
	 * Stays true when there are no cells, the canvas check fails, or the row lies wholly above or
	 * below the page. A visible row with a background colour of nonzero alpha or a background
	 * image returns false; otherwise any cell that is not positioned makes it false.
	 */
	@Override
	public boolean isPositioned() throws IOException {
		boolean result = true;

		if(cells != null) {
			PageRenderer canvas = (PageRenderer) getCanvas();
			if(canvas.isComplete() || canvas.getTopOffset() + 1 <= canvas.getPageBottom()) {
				canvas.setOffset(offset);
				FloatPoint r2 = canvas.newOffsetBox();
				if(r2.getY() + getHeight() <= 0) {
// above page boundaries
				} else {
					if(r2.getY() > canvas.getPageBottom()) {
// below page boundaries
					} else {
						Color background = element == null
								? null
								: element.getStyle().getColor("background-color", (Color) null);
						if(background != null && background.alpha > 0) {
// has background color
							canvas.popState();
							return false;
						}

						if(element != null && element.getStyle().getImage("background-image") != null) {
// has background image
							canvas.popState();
							return false;
						}

						for(BlockBox cell : cells) {
							// After a failure, further single-span cells are ignored; a
							// single-span failure ends the loop, while a multi-span failure keeps
							// scanning.
							if(cell.isPositioned() || !result && cell.maxSpan <= 1) {
							} else {
								result = false;
								if(cell.maxSpan < 2) {
									break;
								}
							}
						}
					}
				}

				canvas.popState();
			}
		}

		return result;
	}

	/**
	 * A row above the page only draws its frame, a row below the page returns NEW_ROW, and a
	 * visible row applies opacity and style, draws its frame, paints every cell directly and then
	 * renders each cell block.
	 */
	@Override
	public LineBreakResult renderBlock() throws IOException {
		LineBreakResult result = LineBreakResult.OK;

		PageRenderer canvas = (PageRenderer) getCanvas();
		if(cells != null) {
			if(canvas.isComplete() || canvas.getTopOffset() + 1 <= canvas.getPageBottom()) {
				canvas.setOffset(offset);
				FloatPoint r2 = canvas.newOffsetBox();
				if(r2.getY() + getHeight() <= 0) {
// above page boundaries
					if(canShowTitle(canvas) && canvas.rowHeightOverride <= 0) {
						if(getTable().getElement().getTag() != ElementType.NO_FRAME) {
							canvas.drawFrame(getTable().getRowFrame(this), getTitle(canvas), getCellWidth(), getMaxHeight2(), getLang(), null);
							canvas.setFlags();
						}
					}
				} else {
					if(r2.getY() > canvas.getPageBottom()) {
// below page boundaries
						canvas.popState();
						return LineBreakResult.NEW_ROW;
					}

					float opacity = element == null
							? 1f
							: element.getStyle().getFloat("opacity", 1f);
					// Partial opacity is set before anything is painted and is flushed with
					// flushTable after the cells are done.
					if(opacity < 1) {
						canvas.setLeftMargin(opacity);
					}

					if(element != null) {
						setReferenceHeight((int) getTable().getContentHeight2());
						applyStyle(canvas);
					}

					if(canShowTitle(canvas) && canvas.rowHeightOverride <= 0) {
						if(getTable().getElement().getTag() != ElementType.NO_FRAME) {
							canvas.drawFrame(getTable().getRowFrame(this), getTitle(canvas), getCellWidth(), getMaxHeight2(), getLang(), null);
						}
					}

					for(BlockBox cell : cells) {
						cell.paintDirect(canvas);
					}

					for(BlockBox cell : cells) {
						LineBreakResult res = cell.renderBlock();
						if(res != LineBreakResult.OK) {
							// The first failing cell sets the result, and later failures replace
							// it only for cells with maxSpan over one. A single-span cell stops
							// the loop only if it is the first to fail.
							if(result == LineBreakResult.OK || cell.maxSpan > 1) {
								result = res;
								if(cell.maxSpan < 2) {
									break;
								}
							}
						}
					}

					if(canShowTitle(canvas) && canvas.rowHeightOverride <= 0) {
						if(getTable().getElement().getTag() != ElementType.NO_FRAME) {
							canvas.setFlags();
						}
					}

					if(opacity < 1) {
						canvas.flushTable();
					}
				}

				canvas.popState();
			}
		}

		return result;
	}

	/**
	 * Sums y offsets up the parent chain; a null offset counts as zero when there is a parent.
	 */
	@Override
	public int getLevel() throws IOException {
		if(getParent() != null) {
			return getParent().getLevel() + (offset != null ? (int) offset.getY() : 0);
		} else {
			return (int) offset.getY();
		}
	}

	/**
	 * Same walk as getLevel, summing x offsets.
	 */
	@Override
	public int getLeft() throws IOException {
		if(getParent() != null) {
			return getParent().getLeft() + (offset != null ? (int) offset.getX() : 0);
		} else {
			return (int) offset.getX();
		}
	}

	/**
	 * Swaps the last two cells and their rowIndex2 values: [A at 5, B at 6] becomes [B at 5, A at
	 * 6]. Columns are not touched.
	 */
	public void moveLastCellUp() {
		if(cells == null || cells.size() < 2) {
			return;
		}

		BlockBox lastCell = cells.remove(cells.size() - 1);
		lastCell.rowIndex2--;
		cells.add(cells.size() - 1, lastCell);
		cells.get(cells.size() - 1).rowIndex2++;
	}

	/**
	 * Returns the box the caller should continue with, or null to drop the child. A BlockBox
	 * becomes a cell. A TableCellBox goes into the last cell or a new anonymous BlockBox. A
	 * TableBox always gets a new wrapper. A page break adds a PlaceholderRender cell but is itself
	 * returned. Layout and text boxes are dropped, and any other box is returned without being
	 * added.
	 */
	@Override
	public Box getChildBox(Box child) throws IOException {
		BlockBox c;
		if(child == null || child.element.getCss() == CssDisplay.NONE) {
			return null;
		}

		if(cells == null) {
			cells = new ArrayList<BlockBox>();
		}


		if(child instanceof BlockBox) {
			if(cells.size() > 0) {
				BlockBox prevCell = cells.get(cells.size() - 1);

				// When the previous cell holds no multi-span slots, columns are grown to one per
				// cell first; in every case the previous cell's right border is then adjusted.
				if(prevCell.multiSpanCells == null || prevCell.multiSpanCells.size() == 0) {
					ensureColumns();

					prevCell = cells.size() > 0 ? cells.get(cells.size() - 1) : null;
				}
				if(prevCell != null) {
					prevCell.adjustRightBorder();
				}
			}

			((BlockBox) child).setRowIndex2(getNextIndex());
			// setRowIndex2 runs before the add, so the index equals startIndex plus the new cell's
			// list position.
			cells.add((BlockBox) child);
			child.setParent(this);
		} else if(child instanceof TableCellBox) {
			c = null;
			if(cells.size() > 0) {
				c = cells.get(cells.size() - 1);
			} else {
				c = new BlockBox(child.element);
				c.setParent(this);
				c.setRowIndex2(getNextIndex());
				cells.add(c);
			}
			child = c.getChildBox(child);
		} else if(child instanceof TableBox) {
			c = new BlockBox(child.element);
			c.setParent(this);
			c.setRowIndex2(getNextIndex());
			cells.add(c);
			child = c.getChildBox(child);
		} else if(child instanceof PageBreakRenderer) {
			PlaceholderRender cell = new PlaceholderRender(child.element);
			cell.setParent(this);

			cell.setRowIndex2(getNextIndex());
			cells.add(cell);
		} else if(child instanceof LayoutBox2 || child instanceof TextRenderer) {
			return null;
		}
		return child;
	}

	/**
	 * Correct only before the append: with startIndex 4 and three cells it yields 7.
	 */
	private int getNextIndex() {
		return startIndex + cells.size();
	}

	@Override
	public int countCellsInternal() {
		if(cells == null) {
			return 0;
		}

		return cells.size();
	}

	/**
	 * A parent that is not a TableBox throws ClassCastException.
	 */
	public TableBox getTable() {
		return (TableBox) getParent();
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}

	/**
	 * Only colspan-1 boxes whose spec passes isFloat, or is relative with a nonnegative value, can
	 * change a column spec, and only a spec that is already set is changed. A percent replaces a
	 * non-percent or a smaller percent (20% becomes 30%). A fixed spec replaces auto, relative or
	 * a smaller fixed spec.
	 */
	private void updateColumnSpec(Column column, TableCellBox child) throws IOException {
		if(child.getColSpan() != 1) {
			return;
		}

		SizeSpec newSpec = child.getDeclaredWidthSpec();
		if(newSpec.isFloat() || newSpec.isRelative() && newSpec.getValue(1, element) >= 0f) {
		} else {
			return;
		}
		SizeSpec prevSpec = column.widthSpec;
		if(prevSpec == null) {
			return;
		}
		switch(newSpec.getType()) {
			case Percent:
				if(!prevSpec.isPercent() || prevSpec.getPercent() < newSpec.getPercent()) {
					column.widthSpec = newSpec;
				}
				break;
			case Fixed:
				if(prevSpec.isAuto() || prevSpec.isRelative() || prevSpec.isFixed() && prevSpec.getValue(1, element) < newSpec.getValue(1, element)) {
					column.widthSpec = newSpec;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The distribution passes shift only cells inside the range, so afterwards every cell is
	 * restacked from 0 with cellSpacing and totalHeight is reset. Indices outside the cells make
	 * this a no-op.
	 */
	public void resizeRange(int startColumn, int endColumn, int extraWidth) throws IOException {
		if(startColumn < 0 || endColumn >= cells.size()) {
			return;
		}

		distributeExtra(startColumn, endColumn, extraWidth);
		int rh = 0;
		int cellSpacing = getTable().getCellSpacing();
		for(BlockBox cell : cells) {
			cell.offset = new FloatPoint(0, rh);
			rh += cell.getHeight() + cellSpacing;
		}

		totalHeight = rh - cellSpacing;
	}

	/**
	 * Returns the amount used: with 100 available and 10 left by distributeExtra, it passes the
	 * old height plus 90 to adjustHeight and returns 90. Auto or negative input, or no columns,
	 * returns the input.
	 */
	float fitWidth(int availableWidth) throws IOException {
		if(SizeSpec.isAuto(availableWidth) || availableWidth < 0) {
			return availableWidth;
		}
		int columnCount = columns.size();
		if(columnCount == 0) {
			return availableWidth;
		}

		int maxWidth = getHeight();
		maxWidth += availableWidth;

		int width = distributeExtra(0, columnCount - 1, availableWidth);
		adjustHeight(maxWidth - width);

		for(BlockBox cell : cells) {
			cell.updateLayout();
		}
		return availableWidth - width;
	}

	/**
	 * Each of the three passes takes from what the previous one left: percent columns up to their
	 * share, then auto columns in equal parts, then cells in proportion to height. The counting
	 * loop calls getWidthSpec, which caches each column spec for the passes to read.
	 */
	int distributeExtra(int start, int end, int extra) throws IOException {
		if(SizeSpec.isAuto(extra) || extra < 0) {
			return extra;
		}

		end = Math.min(columns.size() - 1, end);
		int totalPercent = 0;
		int countFixedCells = 0;
		for(int i = start; i <= end; i++) {
			SizeSpec widthSpec = columns.get(i).getWidthSpec();
			if(widthSpec != null) {
				if(widthSpec.isAuto()) {
					countFixedCells++;
				} else if(widthSpec.isPercent()) {
					totalPercent += widthSpec.getPercent();
				}
			}
		}

		extra = distributePercent(start, end, extra, totalPercent);
		extra = distributeFixed(start, end, extra, countFixedCells);
		extra = distributeProportional(start, end, extra);

		return extra;
	}

	/**
	 * The target total is totalHeight plus extra. Each percent column grows toward its share of
	 * that total, capped by what is left: totalHeight 200 and extra 100 give 300, so a 30% cell
	 * that is 60 high gets 30.
	 */
	int distributePercent(int start, int end, int extra, int totalPercent) throws IOException {
		if(totalPercent == 0) {
			return extra;
		}

		int dX = 0;
		if(cells != null) {
			if(SizeSpec.isAuto(extra) || cells.size() == 0) {
				return extra;
			}

			int centre = totalHeight + extra;

			// Percentages are capped at 100; once the running total is spent, later percent
			// columns get nothing.
			totalPercent = Math.min(totalPercent, 100);
			int i = 0;
			for(BlockBox cell : cells) {
				if(i >= start && i <= end) {
					cell.offset.translateY(dX);
					if(totalPercent > 0 && columns.get(i).widthSpec.isPercent()) {
						float delta = Math.max(0, Math.min(extra, centre * columns.get(i).widthSpec.getPercent() / 100f - cell.getHeight()));
						cell.addOffset((int) delta);
						dX += delta;
						extra -= delta;
						totalPercent -= columns.get(i).widthSpec.getPercent();
					}
					i++;
					totalHeight = (int) cell.offset.getY() + cell.getHeight();
				} else {
					i++;
				}
			}
		}

		return extra;
	}

	/**
	 * Each auto column gets extra divided by the auto columns still waiting, so the last takes the
	 * remainder: 10 over three gives 3, 3 and 4.
	 */
	int distributeFixed(int start, int end, int extra, int countFixedCells) throws IOException {
		if(countFixedCells == 0) {
			return extra;
		}

		int dX = 0;
		if(cells != null) {
			if(SizeSpec.isAuto(extra) || cells.size() == 0) {
				return extra;
			}

			int i = 0;
			for(BlockBox cell : cells) {
				if(i >= start && i <= end) {
					cell.offset.translateY(dX);
					if(countFixedCells > 0 && columns.get(i++).getWidthSpec().isAuto()) {
						int delta = extra / countFixedCells;
						cell.addOffset(delta);
						dX += delta;
						extra -= delta;
						countFixedCells--;
					}
					totalHeight = (int) cell.offset.getY() + cell.getHeight();
				} else {
					i++;
				}
			}
		}

		return extra;
	}

	/**
	 * Shares use the original extra and integer division, and the rounding loss is returned: extra
	 * 10 over heights 1 and 2 gives 3 and 6 and returns 1. A zero total height returns all of
	 * extra.
	 */
	int distributeProportional(int start, int end, int extra) throws IOException {
		int dX = 0;
		if(cells != null) {
			if(SizeSpec.isAuto(extra) || cells.size() == 0) {
				return extra;
			}

			int sizeSum = 0;
			int i = 0;
			for(BlockBox cell : cells) {
				if(i >= start && i <= end) {
					i++;
					sizeSum += cell.getHeight();
				} else {
					i++;
				}
			}

			if(sizeSum > 0) {
				int k = 0;
				for(BlockBox cell : cells) {
					if(k >= start && k <= end) {
						k++;
					} else {
						k++;
						continue;
					}
					cell.offset.translateY(dX);
					float delta = extra * cell.getHeight() / sizeSum;
					cell.addOffset((int) delta);
					dX += delta;
					totalHeight = (int) cell.offset.getY() + cell.getHeight();
				}
			}
		}

		return extra - dX;
	}

	/**
	 * Places a TableCellBox at the first empty slot of its block's Column and fills colSpan
	 * columns by rowSpan slots from there. Example: colspan 2, rowspan 2 at slot 1 of column 0
	 * fills slots 1 and 2 of columns 0 and 1; slot 2 is marked continued and column 1 is marked
	 * spanned.
	 */
	void addBox(TableCellBox child, BlockBox blockBox) throws IOException {
		if(isSuppressed()) {
			return;
		}

		int colSpan = child.getColSpan();
		int rowSpan = child.getRowSpan();
		int rowIndex = blockBox.rowIndex2;

		int ci = rowIndex - startIndex;
		for(int i = columns.size(); i < ci + 1; i++) {
			columns.add(new Column());
		}

		updateColumnSpec(columns.get(ci), child);

		Column col = columns.get(ci);
		col.owner = blockBox;
		int i = 0;
		int visibleIndex = 0;
		// visibleIndex counts the filled slots before the first empty one that are not
		// continuations.
		for(; i < col.cells.size(); i++) {
			CellSlot slot = col.cells.get(i);
			if(slot.hasBoxes()) {
				if(!slot.continued) {
					visibleIndex++;
				}
			} else {
				break;
			}
		}

		for(int j = 0; j < colSpan; j++) {
			for(int i1 = columns.size(); i1 < ci + j + 1; i1++) {
				columns.add(new Column());
			}
			col = columns.get(ci + j);
			for(int k = 0; k < rowSpan; k++) {
				CellSlot slot = col.cellAt(i + k);
				slot.addBox(child);
				if(j > 0) {
					slot.spanned = true;
				}
				if(k > 0) {
					slot.continued = true;
				}
				TableColumn multiRowSpan = getTable().findSpanAt(i + k);
				if(multiRowSpan != null) {
					multiRowSpan.hasSpans = true;
				}
			}
		}

		// A table count of 3, with the box starting at slot 3 and spanning two rows, is raised by
		// 2.
		if(getTable().getColumnCount2() < i + rowSpan) {
			getTable().addRowItem(i + rowSpan - getTable().getColumnCount2());
		}

		child.setPosition(visibleIndex, i);
	}

	public int countCells() {
		if(cells == null) {
			return 0;
		}

		return cells.size();
	}

	public int indexOfCell(BlockBox cell) {
		return cells.indexOf(cell);
	}

	public BlockBox firstCell() {
		if(cells == null || cells.isEmpty()) {
			return null;
		}

		return cells.get(0);
	}

	/**
	 * Missing columns and slots are created as empty entries, so even a read can enlarge the grid.
	 */
	public CellSlot slotAt(int row, int column) {
		for(int i = columns.size(); i < row + 1; i++) {
			columns.add(new Column());
		}

		return columns.get(row).cellAt(column);
	}

	/**
	 * Matches against each slot's last box; -1 when none matches.
	 */
	public int indexOfBox(int row, TableCellBox box) {
		for(int i = columns.size(); i < row + 1; i++) {
			columns.add(new Column());
		}
		Column col = columns.get(row);
		for(int i = 0; i < col.cells.size(); i++) {
			if(col.cells.get(i).getBox() == box) {
				return i;
			}
		}
		return -1;
	}

	public TableCellBox getCell(int row, int column) {
		return slotAt(row, column).getBox();
	}

	/**
	 * Dumps the tag (or anonymous), each cell's description, and one line of slot markers per
	 * non-empty Column, capped at getColumnCount2 and framed by border lines.
	 */
	@Override
	public StringBuilder describe(int level, int indent) throws IOException {
		StringBuilder result = describe(indent);
		result = new StringBuilder(result);
		result.append("<").append(element == null ? "anonymous" : (Object) element.getTag()).append(">\n");
		if(cells == null) {
			return result;
		}

		for(BlockBox cell : cells) {
			result.append(cell.describe(level, indent + 1));
		}
		appendBorder(result);

		for(Column col : columns) {
			if(col.isEmpty()) {
				continue;
			}
			for(int i = 0, n = Math.min(col.cells.size(), getTable().getColumnCount2()); i < n; i++) {
				result.append(col.cells.get(i).toString());
			}
			result.append("|\n");
			appendBorder(result);
		}

		return result;
	}

	/**
	 * Each column ref draws +--- plus four dashes per unit of height above one, so height 2 gives
	 * +-------.
	 */
	private void appendBorder(StringBuilder result) {
		if(getTable().columnRefs == null)
			return;
		for(TableBox.ColumnRef col : getTable().columnRefs) {
			result.append("+---");
			for(int i = 1; i < col.height; i++) {
				result.append("----");
			}
		}
		result.append("+\n");
	}

	public void ensureColumns() {
		for(int i = columns.size(); i < cells.size(); i++) {
			columns.add(new Column());
		}
	}

	public BlockBox lastCell() {
		if(cells == null || cells.size() == 0) {
			return null;
		}
		return cells.get(cells.size() - 1);
	}

	/**
	 * Only a box's first slot is used, so each flagged box is re-rendered once, with its cell
	 * width pushed for the call.
	 */
	public void collectCellsForTitle(LayoutState canvas) throws IOException {
		if(cells == null) {
			return;
		}

		for(Column col : columns) {
			for(int i = 0, n = Math.min(col.cells.size(), getTable().getColumnCount2()); i < n; i++) {
				CellSlot slot = col.cells.get(i);
				if(slot.continued || slot.spanned) {
					continue;
				}
				TableCellBox box = slot.getBox();
				if(box != null && box.flagged) {
					canvas.pushWidth(box.getCellWidth());
					box.render(LayoutPhase.AlignPercentual);
					canvas.popWidth();
				}
			}
		}
	}

	@Override
	public boolean canShowTitle(LayoutState canvas) {
		if(element == null)
			return getTable().canShowTitle(canvas);
		return element.getVisibility().isVisible();
	}

	@Override
	public void onLayoutDone() {
		if(cells != null) {
			for(int j = 0; j < cells.size(); j++) {
				for(int i = 0; i < cells.get(j).countCellsInternal(); i++) {
					slotAt(j, i).getBox().onLayoutDone();
				}
			}
		}
	}

	@Override
	public int getBorderWidth() throws IOException {
		int result = 0;
		if(cells != null) {
			for(int j = 0; j < cells.size(); j++) {
				for(int i = 0; i < cells.get(j).countCellsInternal(); i++) {
					result = Math.max(result, slotAt(j, i).getBox().getBorderWidth());
				}
			}
		}
		return result;
	}

	/**
	 * The rowIndex2 of the first cell.
	 */
	public int startIndex;
	Vector<Column> columns = new Vector<Column>();
	private boolean suppressed;
	HashSet<TableCellBox> cellSet;
	boolean flagA, returnFlag;
	/**
	 * Null until getChildBox accepts a child; list order matches rowIndex2 order.
	 */
	ArrayList<BlockBox> cells;

	/**
	 * Slots for one cell position, the block that owns them, and a width spec.
	 */
	static public class Column {
		ArrayList<CellSlot> cells = new ArrayList<CellSlot>();
		BlockBox owner;
		float width;
		SizeSpec widthSpec;

		public CellSlot cellAt(int column) {
			for(int i = cells.size(); i < column + 1; i++) {
				cells.add(new CellSlot());
			}
			return cells.get(column);
		}

		public void setCell(int column, CellSlot next) {
			for(int i = cells.size(); i < column + 1; i++) {
				cells.add(new CellSlot());
			}
			cells.set(column, next);
		}

		/**
		 * Computed once: starts as AUTO and takes the first non-null box spec, stopping at the
		 * first one that is not auto. Later, only updateColumnSpec changes it.
		 */
		public SizeSpec getWidthSpec() throws IOException {
			if(widthSpec == null) {
				widthSpec = SizeSpec.AUTO;
				for(CellSlot slot : cells) {
					if(widthSpec == null || widthSpec.isAuto()) {
						if(slot.getBox() != null && slot.getBox().getWidthSpec() != null) {
							widthSpec = slot.getBox().getWidthSpec();
							if(!widthSpec.isAuto()) {
								break;
							}
						}
					}
				}
			}
			return widthSpec;
		}

		/**
		 * Empty when there are no slots or no slot holds a box.
		 */
		public boolean isEmpty() {
			if(cells == null || cells.isEmpty()) {
				return true;
			}

			for(CellSlot slot : cells) {
				if(slot.hasBoxes()) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * getBox returns the last box added. continued marks slots past a box's first row, and spanned
	 * marks slots past its first column.
	 */
	public static class CellSlot {
		public void addBox(TableCellBox child) {
			if(boxes == null) {
				boxes = new Vector<TableCellBox>();
			}
			boxes.add(child);
		}

		public boolean containsBox(TableCellBox box) {
			if(boxes == null) {
				return false;
			}

			return boxes.contains(box);
		}

		public TableCellBox getBox() {
			if(!hasBoxes()) {
				return null;
			}

			return boxes.get(boxes.size() - 1);
		}

		boolean hasBoxes() {
			return boxes != null && boxes.size() > 0;
		}

		public int countBoxes() {
			return boxes == null ? 0 : boxes.size();
		}

		/**
		 * A leading | starts a slot and a space continues one. X means empty, R a spanned slot
		 * with one box, and a number the box count of a spanned slot.
		 */
		@Override
		public String toString() {
			String lamp = "   ";
			if(spanned) {
				if(boxes.size() > 1) {
					lamp = " " + boxes.size() + " ";
				} else {
					lamp = " R ";
				}
			}
			if(!hasBoxes()) {
				lamp = " X ";
			}
			return (continued ? " " : "|") + lamp;
		}

		public boolean continued, spanned;
		public Vector<TableCellBox> boxes;
	}
}
