/*
 * Lays out, paginates and paints one table row whose cells are LayoutBox2 boxes held in a grid
 * owned by the parent BlockRenderer. Each pass walks the row's grid line (rowIndex minus the
 * parent's baseIndex) column by column across getCachedWidthSum() slots, and skips slots that are
 * empty, owned by another row, or joined. renderTo sizes each cell from the table's
 * columnPositions and sets the row's top to the tallest single-span cell, and the align methods
 * then place cells vertically. getContentHeight and fitOrSplit move the row or register break
 * contexts when it crosses a page boundary, and render paints the cells at their column positions.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.BlockRenderer.LineCell;
import com.melvatro.html.doc.render.ElementRender.AlignMode;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.ParserHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RowBox extends BaseRenderer {
   /**
    * Cells in insertion order, filled by createBox; null until the first cell is added, and every
    * accessor treats null as "no cells".
    */
   ArrayList<LayoutBox2> children;
   /**
    * Absolute row index in the table; the parent's grid is addressed with rowIndex -
    * getParentBox().baseIndex, so this must be set before any layout pass.
    */
   int                   rowIndex;
   /**
    * Largest getColSpan() seen among spanning cells, raised only by alignSpannedCellsTo; render
    * uses a value above 1 to measure cells that may reach past the row.
    */
   int                   maxColSpan;

   public RowBox() {
      super(null);
   }

   public RowBox(Element el) {
      super(el);
   }

   @Override
   public RenderResult renderTo(AlignMode am, RenderCanvas c) throws IOException {
      // Subtracted from every cell width except the one ending at the table's last column
      // position.
      float verticalSpacing = getTable().getCellSpacing();
      // top is rebuilt here as the tallest single-span cell, so reset it before the loop.
      top = 0;
      layoutBox(c, 0f, 0f);
      // The number of break contexts before the cells render; growth past this count marks the
      // table with pageBreakAfter.
      int size1 = c.contexts == null ? 0 : c.contexts.size();
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         // Skips empty slots, cells belonging to another row, and joined slots, so each cell is
         // rendered once, by its owning row.
         if (child == null || child.getParent() != this || cell.leftJoined || cell.rightJoined) continue;
         int width = 0;
         // Width sums getRowSpan() adjacent column gaps, e.g. positions [0,100,250,400], i=0, span
         // 2: 100+150 = 250, then minus a spacing of 4 gives 246.
         for (int j = 0; j < child.getRowSpan(); j++) {
            width += getTable().columnPositions[i + 1 + j] - getTable().columnPositions[i + j];
         }
         if (i + child.getRowSpan() < getTable().columnPositions.length - 1) {
            width -= verticalSpacing;
         } else if (isCollapsedBorder()) {
            width += 1;
         }
         // Advances past the extra columns this cell covered; the loop's own i++ then lands on the
         // next unseen slot.
         i += child.getRowSpan() - 1;
         // rowMode and the row width are set only while the cell renders, and the caller's mode is
         // restored afterwards.
         boolean bSaveRowMode = c.rowMode;
         c.rowMode = true;
         c.setRowWidth(width);
         child.renderTo(am, c);
         c.endRow();
         c.rowMode = bSaveRowMode;
         child.setOuterWidth(width);
         // Only single-span cells set the row height; taller spanning cells are handled by
         // alignSpannedCellsTo.
         if (child.getColSpan() == 1) top = Math.max(top, child.getOuterHeight());
      }
      int size2 = c.contexts == null ? 0 : c.contexts.size();
      if (size2 > size1) getTable().pageBreakAfter = true;
      alignCells();
      renderPageBreaks(c);
      return RenderResult.CONTINUE;
   }

   @Override
   public void resolveLinks(RenderOutput c, Map<String, ElementRender> pbDests) {
      if (children == null) return;
      for (LayoutBox2 child : children) {
         resolveLink(c, pbDests, child);
         child.resolveLinks(c, pbDests);
      }
   }

   @Override
   protected RenderResult renderPageBreaks(RenderCanvas c) {
      if (element == null) return RenderResult.CONTINUE;
      RenderCanvas.ContextEntry breakAt = null;
      RowBox prov = getPreviousRow();
      int spBefore = getTable().isCollapsedBorder() ? (prov == null || prov.getMaxBottomExtent() <= 0 ? 0 : (int) (prov.getMaxBottomExtent() / 2)) : 0;
      int spAfter = getTable().isCollapsedBorder() ? (getMaxBottomExtent() <= 0 ? 0 : (int) (getMaxBottomExtent() / 2)) : 0;
      CssValue bb = element.getStyle().getValue("page-break-before");
      if (bb == CssKeyword.ALWAYS) {
         breakAt = newBreakAt(true, spBefore);
      } else if (bb == CssKeyword.AVOID) {
         breakAt = newBreakAt(true, spBefore);
      } else if (bb == CssKeyword.RIGHT) {
         breakAt = newBreakAt(true, spBefore);
      }
      CssValue ba = element.getStyle().getValue("page-break-after");
      if (ba == CssKeyword.ALWAYS) {
         breakAt = newBreakAt(false, spAfter);
      } else if (ba == CssKeyword.AVOID) {
         breakAt = newBreakAt(false, spAfter);
      } else if (ba == CssKeyword.RIGHT) {
         breakAt = newBreakAt(false, spAfter);
      }
      if (breakAt != null) c.addContext(breakAt);
      return RenderResult.CONTINUE;
   }

   /**
    * Running height change reported by cells during getContentHeight, or -1 after this row was
    * pushed onto a new page.
    */
   int   heightAdjust;

   @Override
   public int getContentHeight(RenderOutput c, RenderCanvas.ContextEntry entry) throws IOException {
      c.setCursor(offset);
      int saveTop = top;
      float yS = c.getY();
      int brA = entry.getPosition(), rowH = getSpanHeight();
      // Fast exit when the whole row (including rows joined below it) ends more than 20 units
      // above the break position.
      if (yS + rowH < brA - 20) {
         c.restoreCursor();
         return c.getAccumulatedHeight();
      }
      // Only rows that allow inner breaks, request a break before, or are BreakBox instances get
      // moved, and not when the entry already breaks for this row.
      if (((pageBreakInside || element.getStyle().getValue("page-break-before") == CssKeyword.ALWAYS)
         && !entry.hasBreakFor(this)) || this instanceof BreakBox) { // force break before me if the space is running out
         int cellSp = getTable().getBorderSpacing();
         int maxExt = getMaxTopExtent();
         int spU;
         if (isCollapsedBorder()) {
            // Collapsed spacing is half the top extent rounded up, e.g. 5 gives 3; small extents
            // are cut further and clamped, so 1 gives 1-2, clamped to 0.
            spU = (int) ((maxExt - 1) / 2 + 1);
            if (maxExt < 3) {
               spU -= 3 - (int) maxExt;
               if (spU < 0) spU = 0;
            }
         } else spU = cellSp;
         // Applies when the break falls between spU above the row's start and its end, and the row
         // is shorter than a page; otherwise the cells are measured below.
         if ((brA >= yS - spU) && (brA < yS + rowH) && rowH < c.getPageHeight()) {
            int spH = pageBreakInside && !hasForeignCell() ? getTable().getHeaderHeight(true) : 0;
            // Moves the row just past the break, adding header height only when inner breaks are
            // allowed and every slot belongs to this row.
            offset.setY(brA - yS + spU + spH);
            heightAdjust = -1;
            c.restoreCursor();
            c.newPage();
            return c.getAccumulatedHeight();
         }
      }
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child != null && child.getParent() == this && !cell.leftJoined && !cell.rightJoined) {
            int oldH = child.getOuterHeight();
            child.getContentHeight(c, entry);
            int newH = (int) child.getOuterHeight();
            if (newH != oldH) {
               // Accumulates relative to the earlier adjustment, e.g. heightAdjust 0, oldH 30,
               // newH 40 gives 10.
               heightAdjust = (int) (newH - (oldH - heightAdjust));
            }
            if (child.getColSpan() == 1) top = Math.max(top, newH);
         }
      }
      // Re-applies vertical offsets with preserve=true so the cells' existing alignOffset values
      // are kept.
      if (saveTop != top) alignCellsTo(true);
      c.restoreCursor();
      return c.getAccumulatedHeight();
   }

   /**
    * True when any slot is empty, owned by another row, or joined from the right; the loop stops
    * at the first such slot.
    */
   private boolean hasForeignCell() {
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child == null || child.getParent() != this || cell.rightJoined) return true;
      }
      return false;
   }

   public boolean ownsRow() {
      return getTable().ownsRow(this);
   }

   @Override
   public RenderCanvas.ContextEntry newBreakAt(boolean before, int extra) {
      if (!before) return super.newBreakAt(before, extra);
      RowBox prev = getPreviousRow();
      if (prev != null) {
         return prev.newBreakAt(false, extra);
      }
      return getParentBox().newBreakAt(before, extra);
   }

   /**
    * Height of this row plus every following row that some joined cell continues into. The scan
    * stops at the first grid line with a missing slot or with no rightJoined slot, and lastRow
    * holds an absolute index.
    */
   private int getSpanHeight() {
      int result = getHeight();
      int totalCols = getTable().getCachedWidthSum();
      int lastRow = rowIndex, candidate = rowIndex - getParentBox().baseIndex + 1;
      while (true) {
         boolean empty = false;
         boolean spanned = false;
         for (int i = 0; i < totalCols; i++) {
            LineCell cell = getParentBox().getCell(candidate, i);
            if (cell == null) {
               empty = true;
               break;
            } else if (cell.rightJoined) {
               spanned = true;
               lastRow = candidate + getParentBox().baseIndex;
               break;
            }
         }
         if (empty || !spanned) break;
         candidate++;
      }
      if (rowIndex != lastRow) {
         for (int i = rowIndex + 1; i <= lastRow; i++) {
            RowBox rb = getTable().getCellByIndex(i);
            if (rb != null) {
               result += rb.getHeight();
            }
         }
      }
      return result;
   }

   @Override
   public RenderResult fitOrSplit(RenderOutput c, List<RenderCanvas.ContextEntry> breaks, int prevY, int pageHeight) throws IOException {
      RenderResult result = RenderResult.CONTINUE;
      c.setCursor(offset);
      int rowH = getSpanHeight();
      float yS = c.getY();
      if (yS + rowH < prevY - 20) {
         c.restoreCursor();
         return result;
      }
      if (yS > prevY + c.getPageHeight()) {
         c.restoreCursor();
         return result;
      }
      if (pageBreakInside) { // force break before me if the space is running out
         RowBox prov = getPreviousRow();
         int ypb = prov == null ? 0 : prov.getMaxBottomExtent();
         // Collapsed spacing from the previous row's bottom extent, e.g. 5 gives (6)/2+1 = 4; 0
         // when the border is separated.
         int spU = getTable().isCollapsedBorder() ? (ypb <= 0 ? 0 : (ypb + 1) / 2 + 1) : 0;
         // Breaks only when the row overflows the page yet would fit on a fresh one; taller rows
         // fall through to cell splitting.
         if (yS + rowH > prevY + pageHeight && rowH < c.getPageHeight()) {
            RenderCanvas.ContextEntry cr = newBreakAt(true, spU);
            boolean existing = false;
            for (RenderCanvas.ContextEntry br : breaks) {
               // A break counts as existing when its leftJoined and rightJoined flags match those
               // of an entry already in breaks or in the canvas contexts.
               if (br.leftJoined == cr.leftJoined && br.rightJoined == cr.rightJoined) {
                  existing = true;
               }
            }
            if (!existing && c.contexts != null) {
               for (RenderCanvas.ContextEntry br : c.contexts) {
                  if (br.leftJoined == cr.leftJoined && br.rightJoined == cr.rightJoined) {
                     existing = true;
                  }
               }
            }
            if (!existing) {
               breaks.add(cr);
               c.restoreCursor();
               getTable().pageBreakBefore = true;
               // Stops the pass for this row after recording the new break, so the cells are not
               // split too.
               return new RenderResult(1, c);
            }
         }
      }
      int size1 = breaks.size();
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         // Unlike the other loops, this one does not check the cell's parent, so cells owned by
         // other rows are also asked to split.
         if (child == null || cell.leftJoined || cell.rightJoined) continue;
         RenderResult r = child.fitOrSplit(c, breaks, prevY, pageHeight);
         // The last non-CONTINUE result from the cells wins.
         if (r != RenderResult.CONTINUE) result = r;
      }
      int size2 = breaks.size();
      if (size2 > size1) getTable().pageBreakAfter = true;
      c.restoreCursor();
      return result;
   }

   @Override
   protected int getMaxWidthWithMargins(float availableWidthN) {
      // Half the largest top extent plus the row's top margin and top padding.
      return (int) (getMaxTopExtent() / 2 + getMarginTop(availableWidthN) + getPaddingTop(availableWidthN));
   }

   @Override
   public int getTop() {
      // Offsets are relative, so the absolute top adds the parent box's top; a row without an
      // offset sits at the parent's top.
      return (offset != null ? (int) offset.getY() : 0) + getParentBox().getTop();
   }

   @Override
   public int getEndSpace() {
      return (offset != null ? (int) offset.getX() : 0) + getParentBox().getEndSpace();
   }

   public void setRowIndex(int idx) {
      rowIndex = idx;
   }

   public void alignCells() { alignCellsTo(false); }

   /**
    * Gives each single-span cell the row height as its vertical offset. Unless preserve is set, it
    * recomputes alignOffset, e.g. top 60, height 20: centered 20, bottom-aligned 40.
    */
   public void alignCellsTo(boolean preserve) {
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child == null || child.getParent() != this || cell.leftJoined || cell.rightJoined) continue;
         if (child.getColSpan() == 1) {
            child.setVerticalOffset(top);
            if (!preserve) {
               if (child.isCentered()) {
                  child.alignOffset = (int) (child.top - child.height) / 2;
               } else if (child.isBottomAligned()) {
                  child.alignOffset = (int) (child.top - child.height);
               } // else top aligned
            }
         }
      }
   }

   public void alignSpannedCells() { alignSpannedCellsTo(false); }

   /**
    * For cells with colSpan of 2 or more, it measures from this row's top to the bottom of the
    * last covered row. When the cell is taller, the covered rows are extended by the shortfall
    * plus 1, e.g. rowTop 100, last row 140+30, cell 90: extend by 21.
    */
   public void alignSpannedCellsTo(boolean preserve) {
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child == null || child.getParent() != this || cell.leftJoined || cell.rightJoined) continue;
         if (child.getColSpan() >= 2) {
            maxColSpan = Math.max(maxColSpan, child.getColSpan());
            // last row covered by the spanning cell
            int lastIdx = Math.min(getParentBox().rowList.size() - 1, rowIndex - getParentBox().baseIndex + child.getColSpan() - 1);
            RowBox lastRow = getParentBox().rowList.get(lastIdx);
            int rowTop = getTop();
            int spanBottom = lastRow.getTop() + lastRow.getHeight();
            int spanHeight = spanBottom - rowTop;
            int cellHeight = child.getOuterHeight();
            if (spanHeight < cellHeight) {
               getParentBox().extendRows(rowIndex - getParentBox().baseIndex, lastIdx, cellHeight - spanHeight + 1);
               child.setVerticalOffset(lastRow.getTop() + lastRow.getHeight() - rowTop);
            } else {
               child.setVerticalOffset(spanBottom - rowTop);
               if (!preserve) {
                  if (child.isCentered()) {
                     child.alignOffset = (int) (child.top - child.height) / 2;
                  } else if (child.isBottomAligned()) {
                     child.alignOffset = (int) (child.top - child.height);
                  }
               }
            }
         }
      }
   }

   @Override
   public void shiftTop(int deltaY) {
      // Moving the row changes its height reference, so the cell alignment is recomputed without
      // preserving offsets.
      top += deltaY;
      alignCells();
   }

   /**
    * The largest top margin among all boxes of every filled, non-leftJoined slot, including
    * rightJoined ones, and the row's own top margin.
    */
   public int getMaxTopExtent() {
      int bt = 0;
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         if (cell.getContent() == null || cell.leftJoined) continue;
         for (LayoutBox2 bb : cell.contents) {
            bt = Math.max(bt, (int) bb.getMarginTop(contentWidth));
         }
      }
      bt = Math.max(bt, (int) getMarginTop(contentWidth));
      return bt;
   }

   /**
    * The same scan as getMaxTopExtent, using bottom margins instead.
    */
   public int getMaxBottomExtent() {
      int bt = 0;
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         if (cell.getContent() == null || cell.leftJoined) continue;
         for (LayoutBox2 bb : cell.contents) {
            bt = Math.max(bt, (int) bb.getMarginBottom(contentWidth));
         }
      }
      bt = Math.max(bt, (int) getMarginBottom(contentWidth));
      return bt;
   }

   @Override
   public RenderResult render(RenderOutput c) throws IOException {
      RenderResult result = RenderResult.CONTINUE;
      setOuterWidth((int) getTable().getContentWidth2());
      c.setCursor(offset);
      Cursor dim = c.getCursor();
      int tallestCell = 0;
      // Spanning cells may reach below the row, so the visibility test uses the tallest owned cell
      // when any exist.
      if (maxColSpan > 1) {
         for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
            LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
            LayoutBox2 child = cell.getContent();
            if (child != null && child.getParent() == this && !cell.leftJoined && !cell.rightJoined) {
               tallestCell = Math.max(tallestCell, (int) child.getHeight());
            }
         }
      }
      // The row lies entirely above the visible area.
      if (dim.getY() + Math.max(tallestCell, getHeight()) <= 0) {
         c.restoreCursor();
         return result;
      }
      // row opacity
      float opacity = element.getStyle().getFloat("opacity", 1f);
      if (opacity < 1f) c.setOpacity(opacity);
      // On a page that already has content, a row whose top extent crosses the page height is
      // deferred to a new page; the opacity is popped before returning.
      if (!c.isEmptyPage() && dim.getY() + getMaxTopExtent() >= c.getPageHeight()) {
         RenderResult newPageRes = new RenderResult(c);
         if (opacity < 1f) c.restoreOpacity();
         c.restoreCursor();
         return newPageRes;
      }
      // The row's top is above the area, and no spanning cell could still show, so nothing is
      // painted.
      if (dim.getY() + top < 0 && maxColSpan < 2) {
         if (opacity < 1f) c.restoreOpacity();
         c.restoreCursor();
         return result;
      }
      // paint anchor for the row
      if (children != null && !children.isEmpty() && needsAnchor((RenderCanvas) c) && c.anchorOffset <= 0) {
         if (getTable().getElement().getType() != ParserHandler.TOC) {
            c.addAnchor(null, null, false, false, ownsRow(), getAnchorX(c), getWidth(), getOuterHeight(), getAnchorY(), null);
         } else {
            c.addTocEntry(-3, false, "", -1, getAnchorX(c), getWidth(), getOuterHeight(), getAnchorY(), "TOC");
         }
      }
      boolean rtl = getElement().isRtl();
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child == null || child.getParent() != this || cell.leftJoined || cell.rightJoined) continue;
         if (dim.getY() + child.getHeight() < 0) {
            continue;
         } else {
            // In right-to-left tables the x position is mirrored, e.g. width 500, column 100, cell
            // offset 150 gives 250.
            float x = rtl ? getTable().getTableWidth() - getTable().columnPositions[i] - child.getCellOffset()
               : getTable().columnPositions[i];
            c.setCursor(new Cursor(x, 0));
            RenderResult r = child.render(c);
            c.restoreCursor();
            // The first non-CONTINUE result from the cells is kept.
            if (r != RenderResult.CONTINUE && result == RenderResult.CONTINUE) result = r;
         }
      }
      // cap the row anchor
      if (children != null && !children.isEmpty() && needsAnchor((RenderCanvas) c) && c.anchorOffset <= 0) {
         if (getTable().getElement().getType() != ParserHandler.TOC) {
            c.endAnchor();
         } else {
            c.endTocEntry(null, false);
         }
      }
      // row's own paint operations for the row!
      if (children != null) { paintDecorations(c); }
      if (opacity < 1f) c.restoreOpacity();
      c.restoreCursor();
      return result;
   }

   /**
    * Uses the same offset, visibility and opacity handling as render, but paints through paint(c),
    * with no anchors, no page check and no per-cell pass.
    */
   public RenderResult renderPlain(RenderOutput c) throws IOException {
      RenderResult result = RenderResult.CONTINUE;
      setOuterWidth((int) getTable().getContentWidth2());
      c.setCursor(offset);
      Cursor dim = c.getCursor();
      int tallestCell = 0;
      if (maxColSpan > 1) {
         for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
            LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
            LayoutBox2 child = cell.getContent();
            if (child != null && child.getParent() == this && !cell.leftJoined && !cell.rightJoined) {
               tallestCell = Math.max(tallestCell, (int) child.getHeight());
            }
         }
      }
      if (dim.getY() + Math.max(tallestCell, getHeight()) <= 0) {
         c.restoreCursor();
         return result;
      }
      // row opacity
      float opacity = element.getStyle().getFloat("opacity", 1f);
      if (opacity < 1f) c.setOpacity(opacity);
      if (children != null) { paint(c); }
      if (opacity < 1f) c.restoreOpacity();
      c.restoreCursor();
      return result;
   }

   @Override
   public ElementRender createBox(ElementRender body) {
      // Hidden or missing bodies produce no box.
      if (body == null || body.element.getDisplay() == CssKeyword.NONE) return null;
      if (children == null) children = new ArrayList<>();
      LayoutBox2 cell;
      if (body instanceof LayoutBox2) {
         cell = (LayoutBox2) body;
         children.add(cell);
         body.setParent(this);
         BlockRenderer b = getParentBox();
         if (b != null) b.registerChild((LayoutBox2) body, this);
      } else if (body instanceof TableBox) {
         cell = new LayoutBox2(body.element);
         cell.setParent(this);
         children.add(cell);
         body.setParent(cell);
         body = cell.createBox(body);
         BlockRenderer b = getParentBox();
         if (b != null) b.registerChild(cell, this);
      } else if (body instanceof InlineBlockBox) {
         // Inline blocks go to the parent box instead of becoming cells.
         getParentBox().addChild(body);
         getParentBox().moveLastLineUp();
         return body;
      } else {
         return null;
      }
      // Collapsed borders are reconciled with neighbours by giving the thinner side half the
      // difference rounded up, e.g. 5 against 2 adds 2.
      if (isCollapsedBorder()) {
         float availableWidthN = availableWidth;
         LayoutBox2 pSibling = cell.getPreviousSibling();
         LayoutBox2 nSibling = cell.getNextSibling();
         HashSet<LayoutBox2> lSibligs = cell.getSpannedCells();
         if (pSibling == null) {
            int tt = cell.getTopSpan(availableWidthN);
            int tbox = getTable().getTopSpan(availableWidthN);
            if (tbox > tt) {
               cell.addTopExtra((tbox - tt + 1) / 2, availableWidthN);
            } else if (tt > tbox) {
               int ib = (tt - tbox + 1) / 2;
               getTable().setLeftInset((float) ib, availableWidthN);
            }
         } else {
            int tt = cell.getTopSpan(availableWidthN);
            int tbox = pSibling.getMarginRight(availableWidthN);
            if (tbox > tt) {
               cell.addTopExtra((tbox - tt + 1) / 2, availableWidthN);
            } else if (tt > tbox) {
               pSibling.addBottomExtra((tt - tbox + 1) / 2, availableWidthN);
            }
         }
         if (nSibling != null) {
            int st = cell.getMarginRight(availableWidthN);
            int btNext = nSibling.getTopSpan(availableWidthN);
            if (btNext > st) {
               cell.addBottomExtra((btNext - st + 1) / 2, availableWidthN);
            } else if (st > btNext) {
               nSibling.addTopExtra((st - btNext + 1) / 2, availableWidthN);
            }
         }
         // Cells with a spanned-cell set are balanced against each of those cells; otherwise
         // against the table's own top margin.
         if (lSibligs != null) {
            int lt = cell.getMarginTop(availableWidthN);
            if (lSibligs != null && lSibligs.size() > 0) {
               for (LayoutBox2 sb : lSibligs) {
                  if (sb == null) continue;
                  int sbs = sb.getMarginBottom(availableWidthN);
                  if (sbs > lt) cell.addLeftExtra((sbs - lt + 1) / 2, availableWidthN);
                  else if (lt > sbs) sb.addRightExtra((lt - sbs + 1) / 2, availableWidthN);
               }
            }
         } else {
            int st = cell.getMarginTop(availableWidthN);
            int bt = getTable().getMarginTop(availableWidthN);
            if (bt > st) {
               cell.addLeftExtra((bt - st + 1) / 2, availableWidthN);
            } else if (st > bt) {
               int st2 = (st - bt + 1) / 2;
               getTable().setTopInset(st2, availableWidthN);
            }
         }
      }
      return body;
   };

   /**
    * Balances the last cell's right margin with the table's, widening whichever side is smaller by
    * half the gap rounded up.
    */
   public void alignLastRow() {
      if (children == null || children.size() == 0) return;
      if (!isCollapsedBorder()) return;
      float availableWidth2 = availableWidth;
      LayoutBox2 cell = children.get(children.size() - 1);
      int rt = cell.getMarginRight(availableWidth2);
      int bt = getTable().getMarginRight(availableWidth2);
      if (bt > rt) {
         cell.addBottomExtra((bt - rt + 1) / 2, availableWidth2);
      } else if (rt > bt) {
         int ib = (rt - bt + 1) / 2;
         getTable().setMinWidth(ib, availableWidth2);
      }
   }

   /**
    * Unlike createBox, the half difference here rounds down, e.g. 5 against 2 adds 1.
    */
   public void alignAllRows() {
      if (children == null || children.size() == 0) return;
      if (!isCollapsedBorder()) return;
      alignLastRow();
      for (int i = 0; i < getTable().getCachedWidthSum(); i++) {
         LineCell cell = getParentBox().getCell(rowIndex - getParentBox().baseIndex, i);
         LayoutBox2 child = cell.getContent();
         if (child == null || cell.leftJoined) continue;
         float availableWidth2 = left;
         int st = child.getMarginBottom(availableWidth2);
         int bt = getTable().getMarginBottom(availableWidth2);
         if (bt > st) {
            child.addRightExtra((bt - st) / 2, availableWidth2);
         } else if (st > bt) {
            int b2 = (st - bt) / 2;
            getTable().setBottomInset(b2, availableWidth2);
         }
      }
   }

   @Override
   public boolean isCollapsedBorder() {
      // With no table, the border does not count as collapsed.
      return getTable() == null ? false : getTable().isCollapsedBorder();
   }

   @Override
   public int getLayoutKind() {
      if (children == null) return 0;
      return children.size();
   }

   /**
    * The table is the grandparent when one exists, otherwise the direct parent; either is cast to
    * TableBox.
    */
   public TableBox getTable() {
      if (getParent() != null && getParent().getParent() != null)
         return (TableBox) getParent().getParent();
      return (TableBox) getParent();
   }

   public BlockRenderer getParentBox() {
      return (BlockRenderer) getParent();
   }

   /**
    * Rows before the parent's baseIndex are fetched from the table; later rows come from the
    * parent's rowList.
    */
   public RowBox getPreviousRow() {
      if (rowIndex <= 0) return null;
      RowBox result = null;
      if (rowIndex > 0) {
         if (rowIndex - 1 - getParentBox().baseIndex < 0) {
            result = getTable().getCellByIndex(rowIndex - 1);
         } else result = getParentBox().rowList.get(rowIndex - 1 - getParentBox().baseIndex);
      }
      return result;
   }

   public int getChildCount() {
      if (children == null) return 0;
      return children.size();
   }

   /**
    * Sum of the getRowSpan() values of all cells.
    */
   public int getTotalLines() {
      if (children == null) return 0;
      int result = 0;
      for (LayoutBox2 c : children) {
         result += c.getRowSpan();
      }
      return result;
   }

   public LayoutBox2 getChild(int idx) {
      if (children == null) return null;
      return children.get(idx);
   }

   public LayoutBox2 getCellContent(int column) {
      if (children == null) return null;
      return getParentBox().getCell(rowIndex - getParentBox().baseIndex, column).getContent();
   }

   public int getChildIndexForLine(int lineIdx) {
      if (children == null) return -1;
      int i = 0, curLine = 0;
      for (LayoutBox2 c : children) {
         if (lineIdx >= curLine && lineIdx < curLine + c.getRowSpan()) return i;
         i += 1;
         curLine += c.getRowSpan();
      }
      return -1;
   }

   public int getFirstLineOfChild(int child) {
      if (children == null) return -1;
      int i = 0, curLine = 0;
      for (LayoutBox2 c : children) {
         if ((child) == i) return curLine;
         i += 1;
         curLine += c.getRowSpan();
      }
      return -1;
   }

   public int getChildIndex(LayoutBox2 c2) {
      return c2.getColumn();
   }

   public int getChildOffset(LayoutBox2 c2) {
      return getTable().columnPositions[c2.getColumn()];
   }

   @Override
   public StringBuilder toDebugString(int breaks, int indent) {
      StringBuilder indt = indent(indent);
      StringBuilder str = new StringBuilder(indt);
      str.append("<").append(element == null ? "anonymous" : element.getType()).append(">\n");
      if (children != null) {
         for (LayoutBox2 child : children) {
            str.append(child.toDebugString(breaks, indent + 1));
         }
      }
      return str;
   }

   /**
    * Checks direct child elements only.
    */
   public boolean hasAnchorChild() {
      if (element != null && element.getChildren() != null) {
         for (Element e : element.getChildren()) {
            if (e.getType() == ParserHandler.ANCHOR) return true;
         }
      }
      return false;
   }

}
