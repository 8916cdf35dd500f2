/*
 * Computes column widths and offsets for a table whose widths come from column specs and its first
 * row. computeCellWidths fills and caches one Length per column, first from each column's width
 * spec and then, for columns still auto, from the matching cell of the first row of the first
 * non-empty section, summing absolute widths into fixedTotal. measure reports that total as both
 * sizes, and computeSize bounds the table by its container width. render turns the cached lengths
 * into widths against the parent's columns width, shares out any remaining room and writes
 * cumulative column offsets back to the parent. Because of the cache, the lengths always reflect
 * the first call.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Extent;

import java.util.Vector;

/**
 * Lays out table columns: fixed widths first, then percentages, then auto columns sharing what is
 * left, and it writes the resulting column offsets to the parent.
 */
public final class FixedTableLayout extends Renderer {
   /**
    * Sum of the absolute widths found by computeCellWidths, from column specs and from first-row
    * cells; percentage lengths add nothing.
    */
   private float fixedTotal;
   /**
    * One length per column; null until the first computeCellWidths call, which is what marks the
    * cache as filled.
    */
   private Length[] cellWidths;

   public FixedTableLayout(TableBox parent) {
      super(parent);
   }

   /**
    * The widths are computed once and cached; later calls return the stored fixed total and ignore
    * the new column count.
    */
   private float computeCellWidths(int columns) {
      if(this.cellWidths != null) {
         return this.fixedTotal;
      } else {
         // Every column starts auto, so a column that gets nothing from its spec or from the first
         // row stays auto.
         this.cellWidths = new Length[columns];

         int col;
         for(col = 0; col < columns; ++col) {
            this.cellWidths[col] = Length.ofAuto(-1.0F);
         }

         this.fixedTotal = 0.0F;

         Length columnWidth;
         float resolved;
         for(col = 0; col < columns; ++col) {
            columnWidth = this.parent.getColumnAt(col).getWidthSpec();
            resolved = 0.0F;
            // Only absolute widths above zero add to the fixed total; percentage columns keep
            // their length but add nothing.
            if(columnWidth.isAbsolute() && columnWidth.resolveFloat(1.0F, this.parent.element) > 0.0F) {
               resolved = columnWidth.resolveFloat(1.0F, this.parent.element);
            }

            // An absolute width of zero is still stored here, but it adds 0 to the total.
            if((columnWidth.isAbsolute() || columnWidth.isPercent()) && !columnWidth.isUndefined()) {
               this.cellWidths[col] = columnWidth;
               this.fixedTotal += resolved;
            }
         }

         RowBlock firstRow = this.parent.getFirstNonEmptySection();
         // With no non-empty section, the widths from column specs are final.
         if(firstRow == null) {
            return this.fixedTotal;
         } else {
            TableRowBox row = firstRow.getFirstRow();
            // resolved is reused as a zero width hint for resolving cell widths.
            resolved = 0.0F;
            int cellCount = row.sumChildLength();
            TableCellBox lastcell = null;

            // take widths of auto columns from the cells of the first row
            for(int i = 0; i < cellCount; ++i) {
               // Cell i is matched to column i by position, so cellWidths needs at least cellCount
               // entries.
               TableCellBox box = row.getChildBox(i);
               float w = 0.0F;
               Length length = box.resolveWidthSpec(resolved);
               // w stays 0 unless the cell's width is absolute and defined.
               if(length.isAbsolute() && !length.isUndefined()) {
                  w = box.resolveWidth(length, resolved);
               }

               // Only columns still auto take a width from the first row, and a cell identical to
               // the previous one is skipped.
               if(this.cellWidths[i].isAuto() && !length.isUndefined() && box != lastcell) {
                  int col_span = Math.max(1, this.parent.getColumnAt(i).getSpan());
                  int cell_span = Math.max(1, box.getColspan());
                  if(col_span != cell_span) {
                     // When the column's span and the cell's column span differ, the width is
                     // scaled by their ratio. Example: w 100, column span 2, cell span 1 gives 200.
                     float portion = w * (float)col_span / (float)cell_span;
                     this.cellWidths[i] = Length.of(Length.LengthType.Fixed, portion);
                     this.fixedTotal += portion;
                  } else if(length.isPercent()) {
                     // A percentage cell keeps its length and, as with column specs, adds nothing
                     // to fixedTotal.
                     this.cellWidths[i] = length;
                  } else {
                     this.cellWidths[i] = Length.of(Length.LengthType.Fixed, w);
                     this.fixedTotal += w;
                  }
               }

               lastcell = box;
            }

            return this.fixedTotal;
         }
      }
   }

   @Override
   public Extent measure(float availableWidth) {
      // Recomputed only when the available width changes; lastAvailableWidth holds the width the size was
      // last computed for.
      if(this.lastAvailableWidth != availableWidth) {
         // size becomes the fixed total, the sum of absolute widths only.
         this.size = this.computeCellWidths(this.parent.getColumnCount());
         this.lastAvailableWidth = availableWidth;
      }

      // The same value serves as both the minimum and the maximum width.
      return new Extent(this.size, this.size);
   }

   @Override
   public Extent computeSize(float widthHint, float heightHint) {
      Length length = this.parent.getContainerWidth();
      float width = widthHint;
      float height = heightHint;
      if(length.isAbsolute() && !length.isUndefined()) {
         // Example: hint 200, absolute container width 500 and total spacing 20 give width 480,
         // while a hint of 600 would win instead; the height bound takes the same value.
         width = Math.max(widthHint, length.resolveFloat(1.0F, this.parent.element) - this.parent.getTotalSpacing());
         height = width;
      }

      // A percentage container gets a very large height bound so it is never limited vertically.
      if(length.isPercent() && height < MAX_SIZE) {
         height = MAX_SIZE;
      }

      return new Extent(width, height);
   }

   @Override
   public LineBreakResult render(RenderBox.LayoutPhase phase, LayoutState pageLayout) {
      // The width to fill is the parent's columns width, not a value passed in.
      float availableWidth = this.parent.getColumnsWidth();
      // Fills the cache on first use; later calls only return the stored total.
      this.computeCellWidths(this.parent.getColumnCount());
      int columns = this.parent.getColumnCount();
      Vector widths = new Vector(columns);
      int autoCount = 0;
      int spannedAutoCount = 0;
      float fixedTotalWidth = 0.0F;
      float percentWidth = 0.0F;
      float percentTotal = 0.0F;

      int col;
      for(col = 0; col < columns; ++col) {
         float effectiveWidth;
         if(this.cellWidths[col].isAbsolute()) {
            effectiveWidth = this.cellWidths[col].resolveFloat(1.0F, this.parent.element);
            widths.add(new Float(effectiveWidth));
            fixedTotalWidth += effectiveWidth;
         } else if(this.cellWidths[col].isPercent()) {
            // Percentages resolve against the columns width, and percentTotal keeps their raw
            // values for rescaling later.
            effectiveWidth = this.cellWidths[col].resolveFloat(availableWidth, this.parent.element);
            widths.add(new Float(effectiveWidth));
            percentWidth += effectiveWidth;
            percentTotal += this.cellWidths[col].getValue();
         } else if(this.cellWidths[col].isUndefined()) {
            widths.add(new Float(0.0F));
            ++autoCount;
            // Counts undefined columns whose span is above zero; the assert below expects this to
            // cover every undefined column.
            spannedAutoCount += this.parent.getColumnSpanAt(col) > 0?1:0;
         }
      }

      float spacing = this.parent.getColumnSpacing();
      float rowWidth = fixedTotalWidth + percentWidth;
      if(autoCount != 0 && !(rowWidth > availableWidth)) {
         // share the width left by fixed and percentage columns among the auto columns
         assert spannedAutoCount >= autoCount;

         // Auto columns share the room left over after fixed and percent columns, less the spacing
         // absorbed by spanned columns.
         float autoWidth = availableWidth - fixedTotalWidth - percentWidth - spacing * (float)(spannedAutoCount - autoCount);
         float remainingWidth = autoWidth;
         int lastIndex = 0;

         for(int i = 0; i < columns; ++i) {
            if(this.cellWidths[i].isUndefined()) {
               int span = this.parent.getColumnSpanAt(i);
               // Every share is the same, autoWidth over spannedAutoCount. Example: width 600,
               // fixed 200, percent 100, spacing 10 and two spanned undefined columns give
               // autoWidth 300; the first takes 150 and leaves 150, and the second takes 150 and
               // leaves 0, which breaks before lastIndex moves to it.
               float share = autoWidth / (float)spannedAutoCount;
               widths.set(i, new Float(share));
               remainingWidth -= share;
               // The loop stops once less than about half a unit is left, so later auto columns
               // keep a zero width.
               if((int)(remainingWidth - 0.5) <= 0) {
                  break;
               }

               lastIndex = i;

               --autoCount;
               assert spannedAutoCount >= span;
            }
         }

         // Leftover width from rounding is added to the last auto column that was widened.
         if((int)remainingWidth > 0) {
            // In the example above remainingWidth is 0, so nothing is added.
            Float last = (Float)widths.get(lastIndex) + remainingWidth;
            widths.set(lastIndex, new Float(last.floatValue()));
         }

         // Setting rowWidth to the full width skips the even spread further down.
         rowWidth = availableWidth;
      } else if(rowWidth != availableWidth) {
         // When there are no auto columns and fixed widths fall short, the fixed widths are scaled
         // up in proportion to fill the row.
         if(fixedTotalWidth != 0.0F && rowWidth < availableWidth) {
            // This branch runs when there are no undefined columns, or when fixed and percentage
            // widths exceed the columns width; the fixed total is rebuilt from the scaled values.
            fixedTotalWidth = 0.0F;

            for(col = 0; col < columns; ++col) {
               if(this.cellWidths[col].isAbsolute()) {
                  // Example: fixed columns of 100 and 200 with a columns width of 600 give
                  // rowWidth 300, so they become 200 and 400.
                  float scaled = this.cellWidths[col].resolveFloat(1.0F, this.parent.element) * availableWidth;
                  scaled /= rowWidth;
                  widths.set(col, new Float(scaled));
                  fixedTotalWidth += scaled;
               }
            }
         }

         if(percentTotal > 0.0F) {
            percentWidth = 0.0F;

            for(col = 0; col < columns; ++col) {
               if(this.cellWidths[col].isRelative()) {
                  // Percent columns split the width left after the fixed ones by their share of
                  // the percent total, with a floor of zero.
                  float share = Math.max(this.cellWidths[col].getValue() * (availableWidth - fixedTotalWidth) / percentTotal, 0.0F);
                  // Example: percent values 20 and 30, with 500 left after the fixed columns, give
                  // 200 and 300.
                  widths.set(col, share);
                  percentWidth += share;
               }
            }
         }

         // rowWidth now holds the rescaled sum that is compared with the columns width below.
         rowWidth = fixedTotalWidth + percentWidth;
      }

      // A row wider than the columns width gives a negative extraWidth, and then no column is
      // narrowed.
      if(!Length.nearlyEquals(rowWidth, availableWidth)) {
         float extraWidth = availableWidth - rowWidth;
         if(extraWidth > 0.0F) {
            // spread what is left evenly over all columns
            float remainingWidth = extraWidth;
            int i = columns;
            // Any extra width is split evenly over the columns from last to first; leftover from
            // rounding goes to the last column.
            while(i != 0) {
               // Example: an extra 30 over 3 columns adds 10 to each, working from the last column
               // back to the first.
               float share = extraWidth / (float)columns;
               remainingWidth -= share;
               float widened = share + (Float)widths.get(i - 1);
               --i;
               widths.set(i, new Float(widened));
            }

            if(columns > 0) {
               Float last = (Float)widths.get(columns - 1);
               // remainingWidth holds only the float rounding left after the equal shares.
               widths.set(columns - 1, new Float(last.floatValue() + remainingWidth));
            }
         }
      }

      float columnOffset = 0.0F;

      for(col = 0; col < columns; ++col) {
         // Offsets accumulate width plus spacing: widths 100 and 200 with spacing 10 give offsets
         // 0 and 110 and a final edge of 310.
         this.parent.setColumnOffset(col, columnOffset);
         columnOffset += (Float)widths.get(col) + spacing;
      }

      // The final entry at index columns marks the right edge, without the trailing spacing.
      this.parent.setColumnOffset(columns, columnOffset - spacing);
      return LineBreakResult.OK;
   }
}
