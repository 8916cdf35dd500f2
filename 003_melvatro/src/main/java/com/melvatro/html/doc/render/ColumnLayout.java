/*
 * Works out the widths and x positions of a table's columns. computeColumnWidths fills a length
 * per column once, from the cell width lengths and then from the boxes of the first line of the
 * first section. Later calls return the cached total. layout reports that total as the preferred
 * width. render shares the table's content width among fixed, percentage and auto columns, then
 * stores each column's start with setColumnPosition, with cell spacing between columns.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Box;
import com.melvatro.html.doc.util.CssLength;

import java.util.Vector;

public final class ColumnLayout extends BaseRender {

    /**
     * One length per column, null until the first computeColumnWidths call; after that it is never
     * rebuilt, even for a different column count.
     */
    private CssLength[] columns;
    /**
     * Sum of the fixed widths taken into the columns.
     */
    private float totalWidth;

    public ColumnLayout(TableBox table) {
        super(table);
    }

    private float computeColumnWidths(int colCount) {

        if (columns != null) {
            // already computed
            return totalWidth;
        }

        LayoutBox2 prevBox = null;

        columns = new CssLength[colCount];
        for (int c = 0; c < colCount; c++) {
            // Every column starts with a length of -1 until a cell or first-line box supplies one.
            columns[c] = CssLength.valueOf(-1f);
        }
        totalWidth = 0f;

        CssLength cl;
        for (int i = 0; i < colCount; ++i) {
            cl = element.getCellAt(i).getWidthLength();
            float wd = 0f;

            // Only positive fixed widths add to the total; relative lengths are stored but add
            // nothing.
            if (cl.isFixed() && cl.getValue() > 0f) {
                wd = cl.getValue();
            }
            if ((cl.isFixed() || cl.isRelative()) && cl.isSpecified()) {
                columns[i] = cl;
                totalWidth += wd;
            }
        }

        // columns still without a width take it from the boxes of the first line
        BlockRenderer section = element.getFirstSection();
        if (section == null) {
            // With no section, only the widths from the cells are used.
            return totalWidth;
        }

        RowBox curRow = section.getFirstLine();

        // Box n of the first line fills column n, so the line must not have more boxes than there
        // are columns.
        int cnt = curRow.getBoxCount();
        for (int n = 0; n < cnt; ++n) {

            LayoutBox2 box = curRow.getBox(n);
            float value = 0f;
            cl = box.getHeightLength(0);
            if (cl.isFixed() && cl.isSpecified()) {
                value = box.resolveWidth(cl, 0);
            }
            // Only auto columns are filled, and a box seen just before is skipped so it is not
            // counted twice.
            if (columns[n].isAuto() && !cl.isAuto() && (box != prevBox)) {

                int sc = Math.max(1, element.getCellAt(n).getSpan());

                int bsc = Math.max(1, box.getRowSpan());

                if (sc != bsc) {
                    // When the spans differ, the width is scaled by the cell span over the box
                    // span: 120 with spans 2 and 3 gives 80.
                    value = (value * sc) / bsc;
                    cl = CssLength.create(CssLength.Type.Fixed, value);
                    columns[n] = cl;
                    totalWidth += value;
                } else if (cl.isPercent()) {
                    // A percentage is stored without adding to the total, since it only resolves
                    // once the container width is known.
                    columns[n] = cl;
                } else {
                    cl = CssLength.create(CssLength.Type.Fixed, value);
                    columns[n] = cl;
                    totalWidth += value;
                }
            }

            prevBox = box;

        }
        return totalWidth;
    }

    @Override
    public Box layout(float availableWidth) {
        // Recomputed only when the available width changes; the preferred width is returned as
        // both box dimensions.
        if (width != availableWidth) {
            preferredWidth = computeColumnWidths(element.getCachedWidthSum());
            width = availableWidth;
        }
        return new Box(preferredWidth, preferredWidth);
    }

    @Override
    public Box createBox(float width, float height) {
        CssLength l = element.getTableWidth();
        // A fixed table width, minus the total spacing, is a lower bound; the height is then set
        // to that width.
        if (l.isFixed() && l.isSpecified()) {
            width = Math.max(width, l.getValue() - element.getTotalSpacing());
            height = width;
        }

        // A relative table width raises the height to at least 1E06.
        if (l.isRelative() && height < 1E06F) {
            height = 1E06F;
        }

        return new Box(width, height);
    }

    @Override
    public RenderResult render(ElementRender.AlignMode alignMode, RenderCanvas g) {

        final float containerWidth = element.getContentWidth();

        computeColumnWidths(element.getCachedWidthSum());

        int columnCount = element.getCachedWidthSum();

        Vector<Float> w_vector = new Vector<Float>(columnCount);
        float width;
        int autoColCount = 0;    // columns with auto width
        int autoColSpanCount = 0; // auto columns with a positive span

        // reserve space for fixed and percentage columns first
        float totalFixedWidth = 0f;  // width used by fixed lengths
        float totalRelWidth = 0f;    // ... by percentage lengths

        float totalRel = 0f;

        for (int k = 0; k < columnCount; ++k) {

            if (columns[k].isFixed()) {
                width = columns[k].getValue();
                w_vector.add(new Float(width));
                totalFixedWidth += width;
            } else if (columns[k].isPercent()) {
                width = columns[k].resolve(containerWidth, element.element.getFontSize(), element.element.getBaseFontSize());
                w_vector.add(new Float(width));
                totalRelWidth += width;
                totalRel += columns[k].getRelativeValue();
            } else if (columns[k].isAuto()) {
                // Auto columns get 0 for now and are sized in the next step.
                w_vector.add(new Float(0f));
                autoColCount++;
                int scSpan = element.getColumnSpan(k);
                // Counts only auto columns whose span is positive.
                autoColSpanCount += scSpan > 0 ? 1 : 0;
            }
        }

        final float spacing = element.getCellSpacing();

        float totalAbs = totalFixedWidth + totalRelWidth;

        // Auto columns share what is left only when the fixed and percentage columns fit in the
        // container.
        if (autoColCount != 0 && !(totalAbs > containerWidth)) {

            float availableWidth = containerWidth;
            availableWidth -= totalFixedWidth;
            availableWidth -= totalRelWidth;

            // Spacing is adjusted by the difference between the two auto counts, which the assert
            // expects to be non-negative.
            availableWidth -= (spacing * (autoColSpanCount - autoColCount));
            float remainingWidth = availableWidth;
            int recipient = 0;

            assert autoColSpanCount >= autoColCount;

            for (int i = 0; i < columnCount; ++i) {
                if (columns[i].isAuto()) {
                    int scSpan = element.getColumnSpan(i);
                    // Each auto column gets an equal share: container 600 with 200 fixed and two
                    // auto columns gives 200 each.
                    width = availableWidth / autoColSpanCount;
                    w_vector.set(i, new Float(width));
                    remainingWidth -= width;
                    // Sharing stops once less than half a pixel is left.
                    int x = (int) (remainingWidth - 0.5);
                    if (x <= 0) {
                        break;
                    }
                    recipient = i;
                    autoColCount--;
                    assert autoColSpanCount >= scSpan;
                }
            }

            // Any whole pixels left go to the last auto column that was sized, or to column 0 if
            // none was.
            if ((int) remainingWidth > 0) {
                Float f = (Float) w_vector.get(recipient);
                f = new Float(f + remainingWidth);
                w_vector.set(recipient, new Float(f));
            }

            // The auto columns have taken all the space, so the container counts as filled.
            totalAbs = containerWidth;

        } else if (totalAbs != containerWidth) {
            // stretch the fixed columns, then share the rest among percentage columns

            if (totalFixedWidth != 0 && totalAbs < containerWidth) {
                totalFixedWidth = 0f;

                for (int a = 0; a < columnCount; ++a) {
                    if (columns[a].isFixed()) {
                        // Fixed columns are scaled in proportion to fill the container: two
                        // 100-pixel columns in a 400-pixel container with no percentages become
                        // 200 each.
                        width = columns[a].getValue() * containerWidth / totalAbs;
                        w_vector.set(a, new Float(width));
                        totalFixedWidth += width;
                    }
                }
            }

            if (totalRel > 0) {
                totalRelWidth = 0;

                for (int a = 0; a < columnCount; ++a) {
                    if (columns[a].isPercent()) {
                        // Percentage columns share the width left after the fixed columns, in
                        // proportion to their relative values, and never go below 0.
                        width = columns[a].getRelativeValue() * (containerWidth - totalFixedWidth) / totalRel;
                        width = Math.max(width, 0);
                        w_vector.set(a, new Float(width));
                        totalRelWidth += width;
                    }
                }
            }

            totalAbs = totalFixedWidth + totalRelWidth;
        }

        // Any remaining shortfall is spread evenly over all columns; an excess leaves the widths
        // unchanged.
        if (!CssLength.approximatelyEqual(totalAbs, containerWidth)) {
            float delta = containerWidth - totalAbs;
            float deltaRemained = delta;
            if (delta > 0) {
                int i = columnCount;

                // spread the missing width evenly over all columns
                while (i != 0) {
                    float f = w_vector.get(--i);
                    float dx = delta / columnCount;
                    deltaRemained -= dx;
                    f += dx;
                    w_vector.set(i, new Float(f));
                }

                if (columnCount > 0) {
                    // add the remainder to the last column
                    float f = w_vector.get(columnCount - 1);
                    f += deltaRemained;
                    w_vector.set(columnCount - 1, new Float(f));
                }
            }
        }

        // Positions add up widths plus spacing, and an extra entry marks the end without trailing
        // spacing: widths 100 and 200 with spacing 5 give 0, 105 and 305.
        float pos = 0;
        for (int n = 0; n < columnCount; ++n) {
            element.setColumnPosition(n, pos);

            pos += w_vector.get(n) + spacing;
        }
        element.setColumnPosition(columnCount, pos - spacing);

        return RenderResult.COMPLETE;
    }

}
