/*
 * Works out table column widths for a BlockBox owner and writes the resulting column positions
 * back to it. computeFixedWidths builds the per-column size list on its first call and afterwards
 * only returns the cached total. The list starts from each column child's declared width, and
 * first-row cells then fill the columns still sized by content. layout reports that fixed total as
 * both ends of a range. paint shares out the owner's available width by column kind, spreads any
 * shortfall over all columns, and ends by setting cumulative positions.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Range;

import java.util.Vector;

public final class ColumnWidthLayout extends RenderStep {
    /**
     * One size per column, built on the first computeFixedWidths call and reused afterwards.
     */
    private Length columnSizes[];
    /**
     * Sum of the resolved relative widths picked up while building columnSizes; auto widths add
     * nothing to it.
     */
    private float fixedTotal;

    public ColumnWidthLayout(BlockBox owner) {
        super(owner);
    }

    private float computeFixedWidths(int columnCount) {
        if (columnSizes != null) {
            return fixedTotal;
        }
        columnSizes = new Length[columnCount];
        // Every column starts at this default, and entries that nothing below replaces keep it.
        for (int i = 0; i < columnCount; ++i) {
            columnSizes[i] = Length.ofValue(-1);
        }
        fixedTotal = 0;
        for (int i = 0; i < columnCount; ++i) {
            Length width = owner.getChild(i).getWidth();
            float percentValue = 0;
            //NOTE: the cell width should take in account percentage of
            // the table containers and not the inner table width
            if (width.isRelative() && width.resolve(1, owner.getContainerWidth()) > 0)
                percentValue = width.resolve(1, owner.getContainerWidth());
            if (width.isRelative() || width.isAuto()) {
                if (width.isDefined()) {
                    columnSizes[i] = width;
                    fixedTotal += percentValue;
                }
            }
        }

        TableBox table = owner.getTable();
        // Without a table, only the column children's widths count.
        if (table == null) {
            return fixedTotal;
        }
        // cell widths are a mix between col widths and the first row of cells
        TableRow firstRow = table.getFirstRow();
        int firstRowCells = firstRow.getCellCount();
        // Holds the previous cell, so a cell that is the same object as the one before it is
        // skipped.
        TableCell mule = null;
        for (int i = 0; i < firstRowCells; ++i) {
            TableCell cell = firstRow.getCell(i);
            float percentValue = 0;
            float percentBase = 0;
            Length width = cell.getWidth(percentBase);
            if (width.isRelative()) {
                if (width.isDefined())
                    percentValue = cell.resolveWidth(width, percentBase);
            }
            // A first-row cell fills only a column that is still content-based, and only when the
            // cell's own width is not content-based.
            if (columnSizes[i].isContentBased()) {
                if (!width.isContentBased() && cell != mule) {
                    int colIndexSpan = Math.max(1, owner.getChild(i).getColSpan());
                    int colSpan = Math.max(1, cell.getColSpan());
                    // Spans that differ rescale the value: 30 for a cell spanning 3 placed on a
                    // column spanning 1 becomes 10.
                    if (colIndexSpan != colSpan) {
                        percentValue *= colIndexSpan;
                        percentValue /= colSpan;
                        columnSizes[i] = Length.of(Length.Unit.Fixed, percentValue);
                        fixedTotal += percentValue;
                    } else if (width.isAuto()) {
                        // An auto cell width is stored without adding to the fixed total.
                        columnSizes[i] = width;
                    } else {
                        columnSizes[i] = Length.of(Length.Unit.Fixed, percentValue);
                        fixedTotal += percentValue;
                    }
                }
            }
            mule = cell;
        }
        return fixedTotal;
    }

    @Override
    public Range layout(float avail) {
        // The cached extent is refreshed only when the available width changes; the column sizes
        // themselves are reused from the first call.
        if (lastValue != avail) {
            int columnCount = owner.getChildCount();
            extent = computeFixedWidths(columnCount);
            lastValue = avail;
        }
        return new Range(extent, extent);
    }

    @Override
    public Range getPreferred(float min, float max) {
        float base = 1e6f;
        Length width = owner.getWidth();
        if (width.isRelative() && width.isDefined()) {
            // A defined relative width fixes both bounds to the resolved width minus padding,
            // never below min. With min 100, resolved width 300 and padding 20, both become 280.
            min = max = Math.max(min, width.resolve(1, owner.getContainerWidth()) - owner.getPaddingTotal());
        }
        // NOTE: width:auto should mean nearly infinite availability
        if (width.isAuto() && max < base) {
            max = base;
        }
        return new Range(min, max);
    }

    @Override
    public RenderResult paint(ElementRenderer.WidthPass widthPass, Pagination ctx) {
        // width assigned to the row has to be distributed to columns
        float avail = owner.getAvailableWidth();
        int columnCount = owner.getChildCount();
        // Makes sure columnSizes exists before it is indexed below.
        computeFixedWidths(columnCount);
        columnCount = owner.getChildCount();
        Vector<Float> columnWidths = new Vector<Float>(columnCount);
        float fixedTotal = 0;
        int columnCountAuto = 0;
        int spanAuto = 0;
        float autoTotal = 0, flexTotal = 0;
        for (int i = 0; i < columnCount; ++i) {
            if (columnSizes[i].isRelative()) {
                float value = columnSizes[i].resolve(1, owner.getContainerWidth());
                columnWidths.add(new Float(value));
                fixedTotal += value;
            } else if (columnSizes[i].isAuto()) {
                // Auto columns resolve against the available width, and their flex factors are
                // summed for the flex split further down.
                float value =columnSizes[i].resolve(avail, owner.percentBase);
                columnWidths.add(new Float(value));
                autoTotal += value;
                flexTotal += columnSizes[i].getFlexFactor();
            } else if (columnSizes[i].isContentBased()) {
                columnWidths.add(new Float(0));
                ++columnCountAuto;
                // spanAuto counts content-based columns whose auto-column value is positive; it is
                // the divisor used when sharing the leftover width.
                spanAuto += owner.getAutoColumn(i) > 0 ? 1 : 0;
            }
        }
        float spacing = owner.getSpacing();
        float width0 = fixedTotal + autoTotal;
        // Content-based columns share what is left only when the fixed and auto widths do not
        // already overflow the available width.
        if (columnCountAuto != 0 && !(width0 > avail)) {
            // there exist columns with content widths
            assert spanAuto >= columnCountAuto;
            float colWidth = avail;
            colWidth -= fixedTotal;
            colWidth -= autoTotal;
            colWidth -= spacing * (spanAuto - columnCountAuto);
            float available = colWidth;

            // give the rest of it back to the last column
            int columnLast = 0;
            for (int i = 0; i < columnCount; ++i) {
                // last column to absorb the rest should be an auto column
                if (columnSizes[i].isContentBased()) {
                    int autoSpan = owner.getAutoColumn(i);
                    // Each content column gets an equal share, and the loop stops once less than
                    // 1.5 remains. With 300 over 3 columns, each gets 100 and the break comes
                    // after the third, leaving columnLast at the second.
                    float w = colWidth / spanAuto;
                    columnWidths.set(i, new Float(w));
                    available -= w;
                    if ((int) (available - .5) > 0) {
                        columnCountAuto--;
                        columnLast = i;
                        assert spanAuto >= autoSpan;
                    } else {
                        break;
                    }
                }
            }
            // Any whole-pixel remainder goes to the last content column that was given a share
            // before the loop stopped.
            if ((int) available > 0) {
                Float tail = columnWidths.get(columnLast);
                columnWidths.set(columnLast, new Float(tail.floatValue() + available));
            }
            width0 = avail;
        } else if (width0 != avail) {
            // Relative columns that fall short are scaled up in proportion. With avail 600 and a
            // total of 400, a column of 100 becomes 150.
            if (fixedTotal != 0 && width0 < avail) {
                fixedTotal = 0;
                for (int i = 0; i < columnCount; ++i) {
                    if (columnSizes[i].isRelative()) {
                        float w = columnSizes[i].resolve(1, owner.getContainerWidth()) * avail / width0;
                        columnWidths.set(i, new Float(w));
                        fixedTotal += w;
                    }
                }
            }
            if (flexTotal > 0) {
                autoTotal = 0;
                for (int i = 0; i < columnCount; ++i) {
                    if (columnSizes[i].isFlex()) {
                        // Flex columns split what relative columns leave by their factors, clamped
                        // at zero. Factors 1 and 2 over 300 give 100 and 200.
                        float w = columnSizes[i].getFlexFactor() * (avail - fixedTotal) / flexTotal;
                        w = Math.max(w, 0);
                        columnWidths.set(i, w);
                        autoTotal += w;
                    }
                }
            }
            width0 = fixedTotal + autoTotal;
        }
        // then give the rest of it to the rest
        if (!Length.nearlyEqual(width0, avail)) {
            float extra = avail - width0;
            // Only a shortfall is spread out: an extra 90 over 3 columns adds 30 to each, from
            // last to first. Any rounding remainder then goes to the last column.
            if (extra > 0) {
                float colWidth = avail - width0;
                float available = colWidth;
                for (int i = columnCount; i != 0; ) {
                    float rem = colWidth / columnCount;
                    available -= rem;
                    float w = columnWidths.get(--i).floatValue() + rem;
                    columnWidths.set(i, new Float(w));
                }
                if (columnCount > 0) {
                    Float tail = columnWidths.get(columnCount - 1);
                    columnWidths.set(columnCount - 1, new Float(tail.floatValue() + available));
                }
            }
        }
        float x = 0;
        for (int i = 0; i < columnCount; ++i) {
            // Each column starts at the sum of the earlier widths plus spacing. Widths 100 and 200
            // with spacing 10 give 0 and 110, and the end entry is 310.
            owner.setColumnPosition(i, x);
            x += (columnWidths.get(i)).floatValue() + spacing;
        }
        owner.setColumnPosition(columnCount, x - spacing);
        return RenderResult.COMPLETE;
    }
}
