/*
 * Turns column and cell width specs into pixel widths and running column offsets for the owning
 * table, par. distributeWidths resolves one SizeSpec per column once and caches it with widthSum.
 * It starts every column as auto, takes valid percent or fixed specs from the column definitions,
 * then fills columns that are still auto from the cells of the first row. getBox reports the
 * cached sum as its extent. render splits the content width across percent, fixed and auto
 * columns, rescales when nothing is auto, spreads any leftover evenly, and writes the offsets back
 * with setColumnOffset.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.Vector;

import com.melvatro.html.doc.util.Extent;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;

public final class ColumnLayout extends RenderStep {

    /**
     * One spec per column. It is null until the first distributeWidths call and then kept for the
     * life of the instance.
     */
    private SizeSpec[] cols;
    /**
     * Sum of the percent values and of the cell-derived widths set in distributeWidths. render
     * declares its own local widthSum, which shadows this field.
     */
    private float widthSum;

    public ColumnLayout(TableBox table) {
        super(table);
    }

    /**
     * Resolves the width spec of every column from the column definitions and
     * the cells of the first row; the result is cached.
     */
    private float distributeWidths(int cols_count) throws IOException {
        // Cached result. The cols_count passed on later calls is not used.
        if (cols != null) {
            return widthSum;
        }
        widthSum = 0;
        cols = new SizeSpec[cols_count];
        for (int i = 0; i < cols.length; ++i) {
            // Every column starts as auto, so columns with no usable spec are split in render's
            // auto branch.
            cols[i] = par.getSizeFactory().createAuto(-1.0f);
        }
        for (int i = 0; i < cols.length; ++i) {
            final SizeSpec colWidth = par.findSpanAt(i).getWidthSpec();
            float percentPlaceholder = 0.f;
            // Percents are resolved against 1, and only positive values are added to widthSum.
            if (colWidth.isPercent() && 0 < colWidth.resolve(1, par.getElement())) {
                percentPlaceholder = colWidth.resolve(1, par.getElement());
            }
            // A valid fixed spec also replaces the auto default, but adds nothing to widthSum
            // because its placeholder stays 0.
            if ((colWidth.isPercent()
                    || colWidth.isFixed()
            )
                    && colWidth.isValid()) {
                this.cols[i] = colWidth;
                widthSum += percentPlaceholder;
            }
        }

        final RowRenderer trs = par.getFirstNonEmptySection();

        // With no non-empty section, the specs from the column definitions are final.
        if (null == trs) {
            return widthSum;
        }

        //      first non-empty row
        final BlockBox tr = trs.firstCell();
        //         td elements within that row
        final int col2 = tr.getTotalSpan();
        float autoPlaceholder = 0;
        TableCellBox previousTd = null;
        for (int i = 0; i < col2; ++i) {
            final TableCellBox td = tr.getRowCell(i);

            float percentPlaceholder = 0.f;

            // A percent cell width is turned into a length through computeOffset; autoPlaceholder
            // is always 0 here.
            SizeSpec tdWidth = td.resolveWidth();

            if ((tdWidth.isPercent())
                    && (tdWidth.isValid())) {
                percentPlaceholder = td.computeOffset(tdWidth, autoPlaceholder);
            }

            // Skips a column that already has a spec, an auto cell, or a cell already seen at the
            // previous position, so a repeated cell is applied once.
            if (!cols[i].isAuto() || tdWidth.isAuto() || td == previousTd) {
                previousTd = td;
                continue;
            }

            // Both spans are floored at 1, which also rules out division by zero below.
            int mCol = Math.max(1, this.par.findSpanAt(i).getSpanCount());
            int mRow = Math.max(1, td.getRowSpan());

            // When the spans differ, the width is scaled by mCol/mRow: a placeholder of 60 with
            // mCol 2 and mRow 1 becomes a fixed 120.
            if (mCol != mRow) {
                percentPlaceholder = percentPlaceholder * mCol / mRow;

                cols[i] = par.getSizeFactory().create(SizeSpec.LengthUnit.Fixed, percentPlaceholder);
                widthSum += percentPlaceholder;
            } else if (tdWidth.isFixed()) {
                cols[i] = tdWidth;

            } else {
                // A non-percent cell leaves percentPlaceholder at 0, giving a fixed 0 width.
                cols[i] = par.getSizeFactory().create(SizeSpec.LengthUnit.Fixed, percentPlaceholder);
                widthSum += percentPlaceholder;
            }
            previousTd = td;
        }
        return widthSum;
    }

    @Override
    public Extent getBox(float aHeight) throws IOException {
        // Recomputes only when aHeight differs from the stored minValue. Since distributeWidths
        // caches, the value returned does not change after the first call.
        if (minValue != aHeight) {
            this.offset = distributeWidths(this.par.getColumnCount2());
            this.minValue = aHeight;
        }
        return new Extent(offset, offset);
    }

    @Override
    public Extent getBoxAt(float aHeight, float oldColWidth) throws IOException {
        SizeSpec table_width = par.getColumnWidth();

        // A percent table width raises the minimum to the resolved percent minus inner padding and
        // makes the maximum the same.
        if (table_width.isPercent() && table_width.isValid()) {
            aHeight = Math.max(aHeight, table_width.resolve(1, par.getElement()) - par.getInnerPadding());
            oldColWidth = aHeight;
        }
        // A fixed table width lifts the maximum to at least 1000000; a maximum of 500 becomes
        // 1000000.
        if (table_width.isFixed() && (oldColWidth < 1000000)) {
            oldColWidth = 1000000;
        }

        return new Extent(aHeight, oldColWidth);
    }

    @Override
    public LineBreakResult render(Box.LayoutPhase to, LayoutState  lTOs) throws IOException {
        float colWidth = par.getContentWidth();
        this.distributeWidths(this.par.getColumnCount2());
        final int cols_count = this.par.getColumnCount2();
        final Vector widthVector = new Vector(cols_count);
        int autoColsCount = 0;
        int autoColSpan = 0;
        float universalWidth, percentColWidth, fixedColWidth;
        percentColWidth = fixedColWidth = universalWidth = 0;
        float widthSum = 0;
        for (int i = 0; i < cols_count; ++i) {
            if (cols[i].isPercent()) {
                // Percents resolve against 1, while fixed widths resolve against colWidth.
                float pctWidth = cols[i].resolve(1, par.getElement());
                widthVector.add(new Float(pctWidth));
                percentColWidth += pctWidth;
            } else if (cols[i].isFixed()) {
                float fixedW = cols[i].resolve(colWidth, par.element);
                widthVector.add(new Float(fixedW));
                fixedColWidth += fixedW;
                // Flex weights are summed from fixed columns only.
                universalWidth += cols[i].getFlex();
            } else if (cols[i].isAuto()) {
                widthVector.add(new Float(0));
                ++autoColsCount;
                // Counts auto columns that report a span above 0.
                autoColSpan += par.getColumnSpan(i) > 0 ? 1 : 0;
            }
        }

        final float xSpace = par.getBorderSpacingX();
        widthSum = percentColWidth + fixedColWidth;
        // Auto branch: used when some columns are auto and the specified widths do not exceed
        // colWidth.
        if (autoColsCount != 0 && !(widthSum > colWidth)) {
            assert (autoColSpan >= autoColsCount);

            // Example: colWidth 600, percents 100, fixed 200, and three auto columns each with
            // span above 0 give 300, so each auto column gets 100.
            final float autoColWidth = (colWidth - percentColWidth - fixedColWidth)
                    - (autoColSpan - autoColsCount) * xSpace;

            int lastAutoCol;
            float remainingWidth = 0;
            remainingWidth = colWidth - percentColWidth - fixedColWidth
                    - xSpace * (autoColSpan - autoColsCount);
            lastAutoCol = 0;
            for (int i = 0; i < cols_count; ++i) {
                if (cols[i].isAuto()) {
                    final int colSpan = this.par.getColumnSpan(i);
                    final float eachWidth = autoColWidth / autoColSpan;

                    widthVector.set(i, new Float(eachWidth));
                    remainingWidth -= eachWidth;
                    // Stops once the remaining width, truncated after subtracting 0.5, is 0 or
                    // less; lastAutoCol then keeps the index set on the previous pass.
                    if ((int) (remainingWidth - 0.5) <= 0) {
                        break;
                    }
                    lastAutoCol = i;
                    --autoColsCount;
                    assert (autoColSpan >= colSpan);
                }
            }
            // Any whole leftover from the division goes to lastAutoCol.
            if ((int) remainingWidth > 0) {
                final Float lastColWidth = (Float) widthVector.get(lastAutoCol);
                final float correctedWidth = lastColWidth.floatValue() + remainingWidth;

                widthVector.set(lastAutoCol, new Float(correctedWidth));
            }
            // The sum now equals colWidth, so the final spread below is skipped.
            widthSum = colWidth;
        } else if (widthSum != colWidth) {
            // Under-filled percents are scaled in proportion. With colWidth 400 and two 50s as the
            // only columns, widthSum is 100 and each column becomes 200.
            if (percentColWidth != 0 && widthSum < colWidth) {
                percentColWidth = 0;
                for (int i = 0; i < cols_count; ++i) {
                    if (cols[i].isPercent()) {
                        final float pctW2 = cols[i].resolve(1, par.getElement());
                        final float colRatio = (colWidth * pctW2) / widthSum;

                        widthVector.set(i, new Float(colRatio));
                        percentColWidth += colRatio;
                    }
                }
            }
            // Flexible columns share colWidth minus percents by flex over universalWidth, with
            // negative results clamped to 0.
            if (universalWidth > 0) {
                fixedColWidth = 0;
                for (int i = 0; i < cols_count; ++i) {
                    if (cols[i].isFlexible()) {
                        float resizedSize = (colWidth-percentColWidth) * cols[i].getFlex() / universalWidth;
                        fixedColWidth += resizedSize = Math.max(resizedSize, 0);
                        widthVector.set(i, resizedSize);
                    }
                }
            }
            widthSum = fixedColWidth + percentColWidth;
        }
        // Any remaining shortfall is split evenly. Remaining 10 over 3 columns adds 3.333 to each,
        // and diff's float residue goes to the last column.
        if (!SizeSpec.almostEqual(widthSum, colWidth)) {
            final float remainingWidth = colWidth - widthSum;
            if (remainingWidth > 0) {
                float diff = remainingWidth;
                int col = cols_count;
                while (0 != col) {
                    final float nextOffset = remainingWidth / cols_count;
                    diff -= nextOffset;
                    widthVector.set(col - 1,
                            new Float(nextOffset + ((Float) widthVector.get(col - 1)).floatValue()));
                    --col;
                }
                if (cols_count > 0) {
                    final Float ow = (Float) widthVector.get(cols_count - 1);
                    widthVector.set(cols_count - 1,
                            new Float(ow.floatValue() + diff));
                }
            }
        }
        // Column i starts after the widths of earlier columns plus one xSpace each.
        float start = 0;

        for (int i = 0; i < cols_count; ++i) {
            this.par.setColumnOffset(i, start);
            start += ((Float) widthVector.get(i)).floatValue() + xSpace;
        }

        // The extra entry at cols_count is the right edge without trailing spacing. Widths 100 and
        // 200 with xSpace 2 give offsets 0, 102 and 302.
        this.par.setColumnOffset(cols_count, start - xSpace);
        return LineBreakResult.OK;
    }
}
