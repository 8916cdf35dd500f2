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
public final class TableColumnLayout extends Renderer {
   private float fixedTotal;
   private Length[] cellWidths;

   public TableColumnLayout(BoxRenderer parent) {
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
         this.cellWidths = new Length[columns];

         int rptr;
         for(rptr = 0; rptr < columns; ++rptr) {
            this.cellWidths[rptr] = Length.ofAuto(-1.0F);
         }

         this.fixedTotal = 0.0F;

         Length rowBlock;
         float resolved;
         for(rptr = 0; rptr < columns; ++rptr) {
            rowBlock = this.parent.getColumnAt(rptr).getWidthSpec();
            resolved = 0.0F;
            // Only absolute widths above zero add to the fixed total; percentage columns keep
            // their length but add nothing.
            if(rowBlock.isAbsolute() && rowBlock.resolveFloat(1.0F, this.parent.element) > 0.0F) {
               resolved = rowBlock.resolveFloat(1.0F, this.parent.element);
            }

            if((rowBlock.isAbsolute() || rowBlock.isPercent()) && !rowBlock.isUndefined()) {
               this.cellWidths[rptr] = rowBlock;
               this.fixedTotal += resolved;
            }
         }

         RowBlock firstRow = this.parent.getFirstNonEmptySection();
         if(firstRow == null) {
            return this.fixedTotal;
         } else {
            BlockBox row = firstRow.getFirstRow();
            resolved = 0.0F;
            int cell = row.sumChildLength();
            TableCellBox lastcell = null;

            // take widths of auto columns from the cells of the first row
            for(int i = 0; i < cell; ++i) {
               TableCellBox box = row.getChildBox(i);
               float w = 0.0F;
               Length length = box.resolveWidthSpec(resolved);
               if(length.isAbsolute() && !length.isUndefined()) {
                  w = box.resolveWidth(length, resolved);
               }

               // Only columns still auto take a width from the first row, and a cell identical to
               // the previous one is skipped.
               if(this.cellWidths[i].isAuto() && !length.isUndefined() && box != lastcell) {
                  int col_span = Math.max(1, this.parent.getColumnAt(i).getSpan());
                  int row_span = Math.max(1, box.getRowspan());
                  if(col_span != row_span) {
                     // When the column span and row span differ, the width is scaled by their
                     // ratio. Example: w 100, colspan 2, rowspan 1 gives 200.
                     float portion = w * (float)col_span / (float)row_span;
                     this.cellWidths[i] = Length.of(Length.LengthType.Fixed, portion);
                     this.fixedTotal += portion;
                  } else if(length.isPercent()) {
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
      // Recomputed only when the available width changes; unsetSize holds the width the size was
      // last computed for.
      if(this.unsetSize != availableWidth) {
         this.size = this.computeCellWidths(this.parent.getColumnCount());
         this.unsetSize = availableWidth;
      }

      return new Extent(this.size, this.size);
   }

   @Override
   public Extent computeSize(float widthHint, float heightHint) {
      Length length = this.parent.getContainerWidth();
      float width = widthHint;
      float height = heightHint;
      if(length.isAbsolute() && !length.isUndefined()) {
         width = Math.max(widthHint, length.resolveFloat(1.0F, this.parent.element) - this.parent.getTotalSpacing());
         height = width;
      }

      // A percentage container gets a very large height bound so it is never limited vertically.
      if(length.isPercent() && height < 1000000.0F) {
         height = 1000000.0F;
      }

      return new Extent(width, height);
   }

   @Override
   public LineBreakResult render(RenderBox.LayoutPhase phase, LayoutState pageLayout) {
      float availableWidth = this.parent.getComputedHeight();
      this.computeCellWidths(this.parent.getColumnCount());
      int columns = this.parent.getColumnCount();
      Vector widths = new Vector(columns);
      int autoCount = 0;
      int spannedAutoCount = 0;
      float trueTotalWidth = 0.0F;
      float outerWidth = 0.0F;
      float percentTotal = 0.0F;

      int iterations;
      for(iterations = 0; iterations < columns; ++iterations) {
         float effectiveWidth;
         if(this.cellWidths[iterations].isAbsolute()) {
            effectiveWidth = this.cellWidths[iterations].resolveFloat(1.0F, this.parent.element);
            widths.add(new Float(effectiveWidth));
            trueTotalWidth += effectiveWidth;
         } else if(this.cellWidths[iterations].isPercent()) {
            effectiveWidth = this.cellWidths[iterations].resolveFloat(availableWidth, this.parent.element);
            widths.add(new Float(effectiveWidth));
            outerWidth += effectiveWidth;
            percentTotal += this.cellWidths[iterations].getValue();
         } else if(this.cellWidths[iterations].isUndefined()) {
            widths.add(new Float(0.0F));
            ++autoCount;
            spannedAutoCount += this.parent.getCellWidth(iterations) > 0?1:0;
         }
      }

      float spacing = this.parent.getColumnSpacing();
      float rowWidth = trueTotalWidth + outerWidth;
      if(autoCount != 0 && !(rowWidth > availableWidth)) {
         // share the width left by fixed and percentage columns among the auto columns
         assert spannedAutoCount >= autoCount;

         // Auto columns share the room left over after fixed and percent columns, less the spacing
         // absorbed by spanned columns.
         float autoWidth = availableWidth - trueTotalWidth - outerWidth - spacing * (float)(spannedAutoCount - autoCount);
         float remainingWidth = autoWidth;
         int lastIndex = 0;

         for(int i = 0; i < columns; ++i) {
            if(this.cellWidths[i].isUndefined()) {
               int span = this.parent.getCellWidth(i);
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
            Float last = (Float)widths.get(lastIndex) + remainingWidth;
            widths.set(lastIndex, new Float(last.floatValue()));
         }

         rowWidth = availableWidth;
      } else if(rowWidth != availableWidth) {
         // When there are no auto columns and fixed widths fall short, the fixed widths are scaled
         // up in proportion to fill the row.
         if(trueTotalWidth != 0.0F && rowWidth < availableWidth) {
            trueTotalWidth = 0.0F;

            for(iterations = 0; iterations < columns; ++iterations) {
               if(this.cellWidths[iterations].isAbsolute()) {
                  float scaled = this.cellWidths[iterations].resolveFloat(1.0F, this.parent.element) * availableWidth;
                  scaled /= rowWidth;
                  widths.set(iterations, new Float(scaled));
                  trueTotalWidth += scaled;
               }
            }
         }

         if(percentTotal > 0.0F) {
            outerWidth = 0.0F;

            for(iterations = 0; iterations < columns; ++iterations) {
               if(this.cellWidths[iterations].isRelative()) {
                  // Percent columns split the width left after the fixed ones by their share of
                  // the percent total, with a floor of zero.
                  float share = Math.max(this.cellWidths[iterations].getValue() * (availableWidth - trueTotalWidth) / percentTotal, 0.0F);
                  widths.set(iterations, share);
                  outerWidth += share;
               }
            }
         }

         rowWidth = trueTotalWidth + outerWidth;
      }

      if(!Length.nearlyEquals(rowWidth, availableWidth)) {
         float extraWidth = availableWidth - rowWidth;
         if(extraWidth > 0.0F) {
            // spread what is left evenly over all columns
            float remainingWidth = extraWidth;
            int i = columns;
            // Any extra width is split evenly over the columns from last to first; leftover from
            // rounding goes to the last column.
            while(i != 0) {
               float share = extraWidth / (float)columns;
               remainingWidth -= share;
               float widened = share + (Float)widths.get(i - 1);
               --i;
               widths.set(i, new Float(widened));
            }

            if(columns > 0) {
               Float last = (Float)widths.get(columns - 1);
               widths.set(columns - 1, new Float(last.floatValue() + remainingWidth));
            }
         }
      }

      float columnOffset = 0.0F;

      for(iterations = 0; iterations < columns; ++iterations) {
         this.parent.setColumnOffset(iterations, columnOffset);
         columnOffset += (Float)widths.get(iterations) + spacing;
      }

      // The final entry at index columns marks the right edge, without the trailing spacing.
      this.parent.setColumnOffset(columns, columnOffset - spacing);
      return LineBreakResult.OK;
   }
}
