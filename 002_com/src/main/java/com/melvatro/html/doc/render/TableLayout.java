/*
 * Computes column widths for an automatic table layout and writes the resulting column offsets
 * back to the owning table. advance seeds each column from the column specs, measures single-span
 * cells column by column with measureColumn, then collects multi-column cells with
 * distributeSpanWidths and sorts them by their getRowSpan count. calcSpanningWidth copies the
 * measured values into the effective fields and spreads the spanning cells over the columns they
 * cover. getBox turns the effective widths into a minimum and preferred table width, and render
 * shares the content width out among the columns. The columns array, spanningCells, minValue and
 * offset are shared state: advance must have built columns before calcSpanningWidth or render
 * runs, and reset clears it so the next advance measures again.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Extent;
import com.melvatro.html.doc.util.SizeSpec;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

// Table layout strategy

public class TableLayout extends RenderStep {

    /**
     * Checks whether every ancestor of the table is a table cell.
     *
     * @param table a table to examine
     * @return true, if no ancestor other than a table cell was found
     */
    public static boolean isCellsOnly(final TableBox table) {
        // Walks the parent layers upward and stops at the first one that is not a TableCellBox; a
        // table with no parent layer yields true.
        boolean result = true;
        LayoutBox head = table.getParentLayer();
        while (head != null) {
            if (!(head instanceof TableCellBox)) {
                result = false;
                break;
            }
            head = head.getParentLayer();
        }
        return result;
    }

    /**
     * Follows auto or percentage widths through the enclosing single-span cells.
     *
     * @return false, if a multi-span cell is met on the way
     */
    public static boolean isWidthResolved(TableBox tb) throws IOException {
        // Each round looks at one table; any table with a set non-percent width, inline content,
        // or no qualifying enclosing cell ends the walk with true.
        boolean result = true;
        while (tb != null) {
            final SizeSpec spec = tb.getTableWidthSpec();
            if (spec.isAuto() || spec.isPercent()) {
                if (!tb.hasInlineContent()) {
                    // Climbs past parents that are not cells, are inline-empty and have no inline
                    // content, so the next box is the nearest cell or the first box that does not
                    // qualify.
                    LayoutBox parentBox = tb.getParentLayer();
                    while (
                        parentBox != null
                            &&
                            !(parentBox instanceof TableCellBox)
                            &&
                            parentBox.isInlineEmpty()
                            &&
                            !parentBox.hasInlineContent()
                        ) {
                        parentBox = parentBox.getParentLayer();
                    }
                    // Only an inline-empty or percent-width cell lets the walk go on; any other
                    // parent ends it with the current result.
                    if (parentBox instanceof TableCellBox && (parentBox.isInlineEmpty() || parentBox.getWidthSpec().isPercent())) {
                        TableCellBox tc = (TableCellBox) parentBox;
                        tb = null;
                        // The walk moves to the cell's nested table only for a getRowSpan count of
                        // 1 or less and a nested table that is not inline-empty; otherwise the
                        // result becomes false and the loop ends because tb is null.
                        if (tc.getRowSpan() <= 1 && !tc.getNestedTable().isInlineEmpty()) {
                            tb = tc.getNestedTable();
                        } else {
                            result = false;
                        }
                    } else {
                        tb = null;
                    }
                } else {
                    tb = null;
                }
            } else {
                tb = null;
            }
        }
        return result;
    }

    /**
     * Width state for one column; the plain min and max fields come from measuring, and the
     * effective ones are working copies that calcSpanningWidth rebuilds on every run.
     */
    private static class ColumnInfo {
        public SizeSpec specifiedWidth = SizeSpec.AUTO;
        /**
         * Set to 1 when a single-span cell gives the column a non-auto width, or to the span count
         * when distributeSpanWidths assigns the column a share of a spanning cell's width.
         */
        public int colspan; // column covered dimension
        public SizeSpec effectiveWidth = SizeSpec.AUTO;
        float minWidth; // Minimum content width
        float maxWidth; // Maximum content width
        float effectiveMinWidth;
        float effectiveMaxWidth;
        float computedWidth;
        /**
         * Cleared when a cell in the column is floated, selectable, has a background or isEmpty2,
         * and when a spanning cell covers only flexible columns; render treats flexible auto
         * columns differently from the rest.
         */
        boolean isFlexible = true;
    }

    /**
     * Null until advance runs and again after reset; every index from 0 to getColumnCount2 minus
     * one is filled when it is created.
     */
    private ColumnInfo[] columns; // Array of column layout information
    private float tableWidth;
    /**
     * Rebuilt on each measuring advance and sorted by ascending getRowSpan count, so narrower
     * spans are spread before wider ones.
     */
    private Vector<TableCellBox> spanningCells;
    /**
     * Set by measureColumn when a single-span cell has a percent width; render only gives leftover
     * width to percent columns when it is true.
     */
    private boolean hasPercentWidth = true;

    @Override
    public String toString() {
        // Builds one line per column with the base min/max, effective min/max and the computed
        // width.
        String s = "";
        for (int i = 0; i < columns.length; i++) {
            s += "min/max: ";
            s += columns[i].minWidth + "/";
            s += columns[i].maxWidth + ",";
            s += "eff min/max: ";
            s += columns[i].effectiveMinWidth + " ";
            s += columns[i].effectiveMaxWidth + ", ";
            s += "computed: " + columns[i].computedWidth + "\n";
        }
        return s;
    }

    @Override
    public int getOrder() {
        // Rounds tableWidth to the nearest whole number by adding one half before the cast, so
        // 12.6 gives 13 and 12.4 gives 12.
        return (int) (tableWidth + .5f);
    }

    public TableLayout(TableBox box) {
        super(box);
        // Starts cleared; measureColumn sets it again only when a percent cell is found.
        hasPercentWidth = false;
    }

    /**
     * Pass 1 through the table rows: determine the minimum and maximum widths and the specified width of column col.
     */
    public void measureColumn(int col, float availWidth) throws IOException {
        // Runs once per column in advance, before any spanning cell is looked at; minWidth and
        // maxWidth only grow here, so values left from an earlier pass on the same array are kept.
        ColumnInfo column = columns[col];
        // Remembers the single-span cell that last raised the column's maximum, so a fixed width
        // equal to the current one is taken again only from that cell.
        TableCellBox maxWidthCell = null;
        // First get the minimum and preferred widths without wrapping
        for (RowRenderer row : owner.getRowGroups()) {
            int ncells = row.countCells();
            for (int r = 0; r < ncells; r++) {
                RowRenderer.CellSlot cellSlot = row.slotAt(r, col);
                TableCellBox cell = cellSlot.getBox();
                // Continued slots and empty slots belong to a cell that is counted where it
                // starts, so they are skipped.
                if (!cellSlot.continued && cell != null) {
                    boolean killOriginalLayoutFlag = cell.isFloated() || cell.isSelectable() || cell.hasBackground() || cell.isEmpty2();
                    if (killOriginalLayoutFlag) {
                        column.isFlexible = false;
                    }
                    // Cells that set the flag force a minimum of at least 1, and every counted
                    // cell forces a maximum of at least 1, so such a column never measures as zero
                    // wide.
                    column.minWidth = Math.max(column.minWidth, killOriginalLayoutFlag ? 1 : 0);
                    column.maxWidth = Math.max(column.maxWidth, 1); // avoid zero width
                    SizeSpec width = cell.resolveWidth();
                    // Only cells whose getRowSpan count is 1 give their own min and max to the
                    // column; wider cells are handled in distributeSpanWidths.
                    if (cell.getRowSpan() == 1) {
                        column.minWidth = Math.max(cell.computeHeight(availWidth), column.minWidth);
                        float mw = cell.computeWidth2(availWidth);
                        if (mw > column.maxWidth) {
                            column.maxWidth = mw;
                            maxWidthCell = cell;
                        }
                        // A resolved width above 0x7FF8 is replaced by a fixed width of that size,
                        // and an invalid width becomes fixed 0, before the unit is checked.
                        final float max = 0x7FF8;
                        if (SizeSpec.resolve(width, availWidth, cell.fontSize) > max) {
                            width = owner.getSpecFactory().of(SizeSpec.Unit.Fixed, max);
                        }
                        if (width.isInvalid()) {
                            width = owner.getSpecFactory().of(SizeSpec.Unit.Fixed, 0);
                        }
                        switch (width.getUnit()) {
                            case Fixed:
                                // A fixed width is ignored when it is not set or when the column
                                // already has a width whose hasValue is true.
                                if (!width.isSet() || column.specifiedWidth.hasValue()) {
                                    break;
                                }
                                final float fv = cell.computeOffset(width, availWidth);
                                // Among fixed widths the largest wins; on a tie the spec is
                                // replaced only when this cell also holds the column maximum.
                                if (column.specifiedWidth.isFixed()) {
                                    if (
                                        fv > SizeSpec.resolve(column.specifiedWidth, availWidth, cell.fontSize)
                                            ||
                                            (SizeSpec.resolve(column.specifiedWidth, availWidth, cell.fontSize) == fv) && maxWidthCell == cell
                                        ) {
                                        column.specifiedWidth = owner.getSpecFactory().of(SizeSpec.Unit.Fixed, fv);
                                    }
                                } else {
                                    column.specifiedWidth = owner.getSpecFactory().of(SizeSpec.Unit.Fixed, fv);
                                }
                                break;
                            case Percent:
                                hasPercentWidth = true;
                                // Among percent widths the larger value wins, so cells of 20 and
                                // 35 leave the column at 35.
                                if (width.isSet() && (!column.specifiedWidth.hasValue() || width.getValue() > column.specifiedWidth.getValue())) {
                                    column.specifiedWidth = width;
                                }
                                break;
                            case Relative:
                                // A relative width replaces the column's spec only when it
                                // resolves to more than the current spec at the same available
                                // width.
                                if (SizeSpec.resolve(width, availWidth, cell.fontSize) > SizeSpec.resolve(column.specifiedWidth, availWidth, cell.fontSize)) {
                                    column.specifiedWidth = width;
                                }
                                break;
                            default:
                                break;
                        }
                        if (column.specifiedWidth != null && !column.specifiedWidth.isAuto()) {
                            column.colspan = 1;
                        }
                    }
                }
            }
        }
        // Keeps the maximum at least as large as the minimum, since computeHeight may have raised
        // the minimum past every measured maximum.
        column.maxWidth = Math.max(column.maxWidth, column.minWidth);
    }

    /**
     * Pass 2 through the table rows: distribute the widths of the spanning cells starting at column col.
     */
    public void distributeSpanWidths(int col, float availWidth) throws IOException {
        // Runs only after every column has been measured, because it reads minWidth and
        // specifiedWidth of the later columns that a cell covers.
        ColumnInfo column = columns[col];
        for (RowRenderer row : owner.getRowGroups()) {
            int ncells = row.countCells();
            // Collect the spanning cells that cover a fixed-width column
            final ArrayList<Integer> fixedRows = new ArrayList<Integer>();
            for (int r = 0; r < ncells; r++) {
                RowRenderer.CellSlot cellSlot = row.slotAt(r, col);
                TableCellBox cell = cellSlot.getBox();
                if (!cellSlot.continued && cell != null) {
                    if (cell.getRowSpan() == 1) {
                        continue;
                    }
                    // A cell also found at the previous column has already been handled where it
                    // starts, so it is counted only once.
                    if (col != 0 && row.getCellBox(r, col - 1) == cell) { // Duplicate colspan cell
                        continue;
                    }
                    // The covered columns are checked only when the span count is below the number
                    // of columns, which keeps col + i inside the array for spans that fit.
                    if (cell.getRowSpan() < columns.length) {
                        for (int i = 0; i < cell.getRowSpan(); ++i) {
                            if (columns[col + i].specifiedWidth.isFixed()) {
                                fixedRows.add(r);
                                break;
                            }
                        }
                    }
                }
            }
            for (int r = 0; r < ncells; r++) {
                RowRenderer.CellSlot cellSlot = row.slotAt(r, col);
                TableCellBox cell = cellSlot.getBox();
                if (!cellSlot.continued && cell != null && !fixedRows.contains(r)) {
                    SizeSpec width = cell.resolveWidth();
                    if (cell.getRowSpan() != 1) {
                        if (col != 0 && row.getCellBox(r, col - 1) == cell) { // Duplicate colspan cell
                            continue;
                        }
                        addSpanningCell(cell);
                        // The cell's width is shared out only if it resolves to more than this
                        // column's spec and the cell's width hasValue.
                        if (SizeSpec.resolve(width, availWidth, cell.fontSize) > SizeSpec.resolve(column.specifiedWidth, availWidth, cell.fontSize) && width.hasValue()) {
                            float minspan = 0;
                            for (int spanCol = 0; spanCol < cell.getRowSpan(); spanCol++) {
                                minspan += columns[col + spanCol].minWidth;
                            }
                            for (int spanCol = 0; spanCol < cell.getRowSpan(); spanCol++) {
                                if (columns[col + spanCol].colspan != 1) {
                                    // Each covered column whose colspan is not 1 gets a percent
                                    // share in proportion to its minimum; for a cell of 60 over
                                    // columns with minimums 30 and 10 the shares are 45 and 15,
                                    // and AUTO if all minimums are 0.
                                    SizeSpec w2 = minspan == 0 ? SizeSpec.AUTO :
                                        owner.getSpecFactory().of(SizeSpec.Unit.Percent, columns[col + spanCol].minWidth / minspan * width.getAmount());
                                    // A column whose current spec amount is already larger keeps
                                    // it, so the biggest share seen wins.
                                    if (columns[col + spanCol].specifiedWidth.getAmount() > w2.getAmount()) {
                                        continue;
                                    }
                                    columns[col + spanCol].specifiedWidth = w2;
                                    columns[col + spanCol].colspan = cell.getRowSpan();
                                }
                            }
                        }
                    }
                }
            }
        }
        column.maxWidth = Math.max(column.maxWidth, column.minWidth);
    }

    /**
     * Overwrites the four cached widths of every single-span cell starting in this column with
     * -0x8000, the same value reset stores into minValue; multi-span cells keep their caches.
     */
    public void resetSingleSpanCells(int col) throws IOException {
        for (RowRenderer row : owner.getRowGroups()) {
            int ncells = row.countCells();
            for (int r = 0; r < ncells; r++) {
                RowRenderer.CellSlot cellSlot = row.slotAt(r, col);
                TableCellBox cell = cellSlot.getBox();
                if (!cellSlot.continued && cell != null) {
                    if (cell.getRowSpan() != 1) {
                        continue;
                    }
                    cell.cachedMinWidth2 = -0x8000;
                    cell.cachedMaxWidth2 = -0x8000;
                    cell.cachedIntWidth = -0x8000;
                    cell.cachedComputedWidth = -0x8000;
                }
            }
        }
    }

    @Override
    public void advance(float availWidth) throws IOException {
        // minValue above 0 with columns present means the table was measured since the last reset,
        // so the work is skipped; reset sets minValue to -0x8000 and columns to null to force a
        // new pass.
        if (minValue > 0 && columns != null) {
            return;
        }
        hasPercentWidth = false;
        final int n = owner.getColumnCount2();
        // An existing array is reused, so its per-column values from an earlier pass are kept and
        // only raised further.
        if (columns == null) {
            columns = new ColumnInfo[n]; // Not created yet
            for (int i = 0; i < n; i++) {
                columns[i] = new ColumnInfo();
            }
        }
        spanningCells = new Vector<TableCellBox>();
        float w;
        for (int i = 0; i < n; i++) {
            final CellRender sh = owner.findSpanAt(i);
            SizeSpec width = sh.getType();
            float resolved;
            // Only a fixed column spec that resolves above 0 gives a minimum for the column's
            // maximum width.
            if (width.isFixed() && (resolved = SizeSpec.resolve(width, availWidth, owner.fontSize)) > 0) {
                w = resolved;
            } else {
                w = 0;
            }
            // Empty fixed or percent specs count as AUTO, and AUTO or multi-column specs leave the
            // column's specifiedWidth as it is.
            if (width.isAuto() || (width.isFixed() || width.isPercent()) && width.isEmpty()) {
                width = SizeSpec.AUTO;
            }
            if (width.isAuto() || sh.getSpan() != 1) {
                continue;
            }
            columns[i].specifiedWidth = width;
            if (width.isFixed() && columns[i].maxWidth < w) {
                columns[i].maxWidth = w;
            }
        }
        // All columns are measured before any spanning cell is distributed, because distribution
        // reads the minimum widths and fixed specs of every covered column.
        for (int i = 0; i < n; i++) {
            measureColumn(i, availWidth);
        }
        for (int i = 0; i < n; i++) {
            distributeSpanWidths(i, availWidth);
        }
        // Sorting by ascending getRowSpan count lets calcSpanningWidth settle narrow spans before
        // wide ones; an IOException while reading a count makes the pair compare as equal.
        Collections.sort(spanningCells, new Comparator<TableCellBox>() {
            @Override
            public int compare(TableCellBox a, TableCellBox b) {
                try {
                    return a.getRowSpan() - b.getRowSpan();
                } catch (IOException e) {
                }
                return 0;
            }
        });
    }

    @Override
    public Extent getBox(float availWidth) throws IOException {
        // Measures with the inner padding removed from the available width, then stores the full
        // available width in minValue so a later advance is skipped.
        advance(availWidth - owner.getInnerPadding());
        // The spanning-cell pass also returns the table width that its percent cells need; it
        // becomes the lower bound for the preferred width.
        float min = calcSpanningWidth();
        minValue = availWidth;
        float sumMinWidth = 0, sumMaxWidth = 0, maxWidth = min, prefWidth = 0;
        float minWidthSum = 0, minWidthAcc = 0;
        // Smallest divisor for a percentage, so a 0 share or an exhausted percentage budget cannot
        // divide by zero.
        float percFactor = 0.0078125F;
        // Percentage budget still free; each percent column takes its value out of it, capped at
        // what is left, so it never goes below 0.
        float percDen = 100;
        // The percentage-based table width is worked out only when isWidthResolved finds the width
        // can be followed up without a multi-span cell in the way.
        final boolean fullTable = isWidthResolved(owner);
        for (int i = 0; i < columns.length; i++) {
            sumMinWidth += columns[i].effectiveMinWidth;
            sumMaxWidth += columns[i].effectiveMaxWidth;
            if (!fullTable) {
                continue;
            }
            if (columns[i].effectiveWidth.hasValue()) {
                float c = Math.min(columns[i].effectiveWidth.getValue(), percDen);
                // The table width at which this column gets its maximum at its percentage; a
                // maximum of 50 at 25 percent needs 200.
                minWidthAcc = Math.max(columns[i].effectiveMaxWidth * 100 / Math.max(c, percFactor), minWidthAcc);
                percDen -= c;
            } else {
                // Non-percent columns add their maximum or their resolved width, whichever is
                // larger, to the width that must fit into the free percentage.
                minWidthSum += Math.max(columns[i].effectiveMaxWidth, SizeSpec.resolve(columns[i].effectiveWidth, availWidth, owner.fontSize));
            }
        }
        if (fullTable) {
            final float c = 1e6F;
            // If the percent columns use 60 percent, non-percent columns needing 100 require 100 *
            // 100 / 40 = 250; the result is capped at 1e6, and an exhausted budget gives that cap.
            tableWidth = Math.min(minWidthSum * 100 / Math.max(percDen, percFactor), c);
            tableWidth = Math.max(tableWidth, Math.min(minWidthAcc, c));
            // The percentage width raises the preferred width only when every ancestor of the
            // table is a table cell.
            if (tableWidth > sumMaxWidth && isCellsOnly(owner)) {
                sumMaxWidth = tableWidth;
            }
        }
        prefWidth = Math.max(sumMaxWidth, maxWidth);
        // The minimum is the sum of effective minimums; the preferred width is the larger of the
        // summed maximums and the spanning-cell requirement.
        return new Extent(sumMinWidth, prefWidth);
    }

    @Override
    public Extent getBoxAt(float minWidth, float prefWidth) throws IOException {
        // A set fixed table width replaces both values with the larger of it and the minimum, so
        // min 80, pref 300 and a fixed 120 give 120 and 120.
        final SizeSpec width = owner.getWidthSpec();
        if (width.isFixed() && width.isSet()) {
            minWidth = prefWidth = Math.max(minWidth, SizeSpec.resolve(width, 1f, owner.getFontSize()));
        }
        return new Extent(minWidth, prefWidth);
    }

    /**
     * Spreads the widths of the cells spanning several columns over those columns.
     *
     * @return the table width required by the percentage widths of the spanning cells
     */
    public float calcSpanningWidth() throws IOException {
        // The content width is the cache key: if it equals minValue, the offset from the last run
        // is returned without spreading again.
        final float offset1 = owner.getContentWidth();
        if (minValue == offset1) {
            return offset;
        }
        float maxWidth = 0;
        // Create local copies so we can modify them
        final int ncols = columns.length;
        final float borderSpacingX = owner.getBorderSpacingX();
        for (int i = 0; i < ncols; i++) {
            // Every run starts from the measured values, so spreads from an earlier run are not
            // applied twice.
            columns[i].effectiveWidth = columns[i].specifiedWidth;
            columns[i].effectiveMinWidth = columns[i].minWidth;
            columns[i].effectiveMaxWidth = columns[i].maxWidth;
        }
        for (int x = 0; x < spanningCells.size(); x++) {
            TableCellBox cell = spanningCells.get(x);
            // A null entry ends the pass over the sorted list.
            if (cell == null) {
                break;
            }
            int colspan = cell.getRowSpan();
            SizeSpec specifiedWidth = cell.resolveWidth();
            if (!specifiedWidth.isAbsolute()) {
                if (specifiedWidth.isEmpty()) {
                    specifiedWidth = SizeSpec.AUTO;
                }
            }
            int startingCol = cell.getColumnIndex();
            // A spanning cell that starts in a column whose effective width is fixed ends the
            // pass, so it and every later, wider cell are not spread.
            if (columns[startingCol].effectiveWidth.isFixed()) {
                break;
            }
            int ix = startingCol;
            float extraWidth = cell.getExtraWidth();
            // One border spacing is added here and one is taken off per covered column, so a cell
            // over 3 columns asks for its own width minus 2 spacings.
            float minpx = cell.computeWidth(offset1) + extraWidth + borderSpacingX;
            float prefpx = cell.computeMaxWidth(offset1) + extraWidth + borderSpacingX;
            float prefpc = 0;
            float minpx_1 = 0, prefpx_1 = 0, spanned_fixed_explicit_width = 0;
            // isAutonomous stays true only if every covered column already has a percentage,
            // isFixedWidth only if every covered column has a positive fixed width, and
            // isMixedWidth turns true when an auto column or a non-positive fixed one is met.
            boolean isAutonomous = true, isFixedWidth = true, isMixedWidth = false, isFlexible = true;
            int colsLeft = colspan;
            while (ix < ncols && colsLeft > 0) {
                final SizeSpec w = columns[ix].specifiedWidth;
                switch (w.getUnit()) {
                    case Fixed:
                        final float b = SizeSpec.resolve(w, 1f, owner.getFontSize());
                        if (b > 0) {
                            // A positive fixed column adds to the fixed total and leaves
                            // isFixedWidth true.
                            spanned_fixed_explicit_width += b; // Fixed

                            isAutonomous = false;
                            break;
                        }
                    // A fixed width that resolves to 0 or less falls through here and is handled
                    // as an auto column.
                    case Auto:
                        isMixedWidth = true;
                        // break omitted
                    default:
                        // Auto and any other unit continue here: a column with an effective
                        // percentage adds it to prefpc, and one without is reset to AUTO and
                        // leaves the cell not autonomous.
                        if (columns[ix].effectiveWidth.hasValue()) {
                            prefpc += columns[ix].effectiveWidth.getValue();
                        } else {
                            columns[ix].effectiveWidth = SizeSpec.AUTO;
                            isAutonomous = false;
                        }
                        isFixedWidth = false;
                        break;
                    case Percent:
                        prefpc += columns[ix].specifiedWidth.getValue();
                        isFixedWidth = false;
                        break;
                }
                if (!columns[ix].isFlexible) {
                    isFlexible = false;
                }
                colsLeft--;
                minpx_1 += columns[ix].effectiveMinWidth;
                prefpx_1 += columns[ix].effectiveMaxWidth;
                minpx -= borderSpacingX;
                prefpx -= borderSpacingX;
                ix++;
            }
            int endingCol = ix;
            cell.getRowSpan();
            if (specifiedWidth.hasValue()) {
                // The cell's percentage is dropped when the covered columns already ask for more,
                // or when all of them already have percentages.
                if (prefpc > specifiedWidth.getValue() || isAutonomous) {
                    specifiedWidth = SizeSpec.AUTO;
                } else {
                    // The table width at which the cell gets its preferred width at its
                    // percentage; 150 at 30 percent needs 500.
                    maxWidth = Math.max(maxWidth, 100 * Math.max(prefpx_1, prefpx) / specifiedWidth.getValue());
                    final float percentLeft = specifiedWidth.getValue() - prefpc;
                    float percentCapacity = 0;
                    for (int col = startingCol; col < endingCol; col++) {
                        if (!columns[col].effectiveWidth.hasValue()) {
                            percentCapacity += columns[col].effectiveMaxWidth;
                        }
                    }
                    // The percentage still free is shared among covered columns without one, in
                    // proportion to their maximum; with 30 left and maximums 100 and 50 they get
                    // 20 and 10 percent.
                    float assignedWidths = percentLeft;
                    for (int col = startingCol; col < endingCol && percentCapacity > 0; col++) {
                        if (!columns[col].effectiveWidth.hasValue()) {
                            float d = assignedWidths * columns[col].effectiveMaxWidth / percentCapacity;
                            percentCapacity -= columns[col].effectiveMaxWidth;
                            assignedWidths -= d;
                            // A share of 0 leaves the column AUTO rather than a zero percentage.
                            if (d > 0) {
                                columns[col].effectiveWidth = owner.getSpecFactory().of(SizeSpec.Unit.Percent, d);
                            } else {
                                columns[col].effectiveWidth = SizeSpec.AUTO;
                            }
                        }
                    }
                }
            }
            // Column minimums change only when the cell needs more than the covered columns'
            // summed minimum and its preferred width is positive.
            if (minpx > minpx_1 && prefpx > 0) {
                if (isFixedWidth) {
                    for (int col = startingCol; spanned_fixed_explicit_width > 0 && col < endingCol; col++) {
                        float percentageWidth = columns[col].specifiedWidth.resolve(offset1, cell.fontSize);
                        // With only fixed columns, the needed minimum is split by fixed width; 300
                        // over fixed 100 and 50 gives 200 and 100, never below a column's own
                        // minimum.
                        float v = Math.max(columns[col].effectiveMinWidth, minpx * percentageWidth / spanned_fixed_explicit_width);
                        spanned_fixed_explicit_width -= percentageWidth;
                        minpx -= v;
                        columns[col].effectiveMinWidth = v;
                    }
                } else if (isAutonomous) {
                    float assignedPercents = 0;
                    float suggestedMax = 0;
                    for (int col = startingCol; col < endingCol; col++) {
                        assert columns[col].specifiedWidth.hasValue() || columns[col].effectiveWidth.hasValue();
                        float v = columns[col].specifiedWidth.hasValue() ? columns[col].specifiedWidth.getValue()
                            : columns[col].effectiveWidth.getValue();
                        // With only percentage columns, each gets the share of the cell's minimum
                        // and preferred width that matches its percentage of prefpc; the maximum
                        // is replaced, not just raised.
                        float d = v * minpx / prefpc;
                        float maxd = v * prefpx / prefpc;
                        columns[col].effectiveMinWidth = Math.max(columns[col].effectiveMinWidth, d);
                        columns[col].effectiveMaxWidth = maxd;
                        assignedPercents += d;
                        suggestedMax += maxd;
                    }
                    float suggestedMin = minpx - assignedPercents;
                    // The preferred width the percentage columns took is removed, so only the rest
                    // can still raise maximums below.
                    prefpx -= suggestedMax;
                } else {
                    float percentCapacity = prefpx_1, width2 = minpx_1;
                    for (int col = startingCol; percentCapacity >= 0 && col < endingCol; col++) {
                        // First, when there are auto columns and the fixed total fits inside the
                        // needed width, each fixed column is raised to its fixed width and taken
                        // out of the sums the other columns share.
                        if (columns[col].specifiedWidth.isFixed() && isMixedWidth && spanned_fixed_explicit_width <= minpx) {
                            float percentageWidth = columns[col].specifiedWidth.resolve(1f, owner.getFontSize());
                            float v = Math.max(columns[col].effectiveMinWidth, percentageWidth);
                            spanned_fixed_explicit_width -= percentageWidth;
                            width2 -= columns[col].effectiveMinWidth;
                            percentCapacity -= columns[col].effectiveMaxWidth;
                            minpx -= v;
                            columns[col].effectiveMinWidth = v;
                        }
                    }
                    for (int col = startingCol; percentCapacity >= 0 && col < endingCol && width2 < minpx; col++) {
                        // Skips exactly the fixed columns that the loop above already handled.
                        if (!(!columns[col].specifiedWidth.isFixed() || !isMixedWidth || !(spanned_fixed_explicit_width <= minpx))) {
                            continue;
                        }
                        // Each remaining column gets a minimum in proportion to its maximum, but
                        // at most enough to close the gap; needing 200 from minimums 100 and 50
                        // with maximums 300 and 100 gives the first column 150 and stops, as the
                        // gap is then closed.
                        float v = Math.max(columns[col].effectiveMinWidth, percentCapacity > 0 ? minpx * columns[col].effectiveMaxWidth / percentCapacity : minpx);
                        float v1 = Math.min(columns[col].effectiveMinWidth + (minpx - width2), v);
                        percentCapacity -= columns[col].effectiveMaxWidth;
                        width2 -= columns[col].effectiveMinWidth;
                        minpx -= v1;
                        columns[col].effectiveMinWidth = v1;
                    }
                }
            }
            if (!specifiedWidth.hasValue()) {
                // A cell without a percentage raises the covered maximums in proportion to them
                // when its preferred width is larger; 300 over maximums 100 and 50 gives 200 and
                // 100, and if they sum to 0 the first column takes all of it.
                if (prefpx > prefpx_1) {
                    for (int col = startingCol; prefpx_1 >= 0 && col < endingCol; col++) {
                        float v = Math.max(columns[col].effectiveMaxWidth, prefpx_1 > 0 ? prefpx * columns[col].effectiveMaxWidth / prefpx_1 : prefpx);
                        prefpx_1 -= columns[col].effectiveMaxWidth;
                        prefpx -= v;
                        columns[col].effectiveMaxWidth = v;
                    }
                }
            } else {
                for (int col = startingCol; col < endingCol; col++) {
                    // A cell that keeps a percentage only restores maximum ≥ minimum on the base
                    // fields of the covered columns.
                    columns[col].maxWidth = Math.max(columns[col].maxWidth, columns[col].minWidth);
                }
            }
            // When every covered column was flexible, all of them are made non-flexible.
            if (isFlexible) {
                for (int col = startingCol; col < endingCol; col++) {
                    columns[col].isFlexible = false;
                }
            }
        }
        // Stores the content width as the cache key and the requirement, capped at 1e6, as the
        // cached result.
        minValue = offset1;
        offset = Math.min(maxWidth, 1e+6f);
        return offset;
    }

    public void addSpanningCell(TableCellBox cell) throws IOException {
        // Null cells and cells whose getRowSpan count is 1 are not spanning cells and are ignored.
        if (cell == null || cell.getRowSpan() == 1) {
            return;
        }
        spanningCells.add(cell);
    }

    @Override
    public void reset() throws IOException {
        // Dropping the array and setting minValue to -0x8000 makes the next advance measure from
        // scratch and the next calcSpanningWidth spread again unless the content width happens to
        // equal that value.
        columns = null;
        minValue = -0x8000;
        int numberOfColumns = owner.getColumnCount2();
        for (int i = 0; i < numberOfColumns; i++) {
            resetSingleSpanCells(i);
        }
    }

    /**
     * Computes the column widths and sets the column offsets of the table.
     */
    @Override
    public LineBreakResult render(Layout.Phase pass, LayoutState state) throws IOException {
        // Needs columns from an earlier advance; every column starts at its effective minimum, and
        // remaining_value is the content width left after all minimums, negative when they do not
        // fit.
        float totalWidth = owner.getContentWidth();
        float remaining_value = totalWidth;
        final int numberOfColumns = owner.getColumnCount2();
        calcSpanningWidth();
        boolean p = false;
        float percentageTotal = 0;
        float assignedWidth = 0;
        int autoFlexibleCells = 0, autoUnflexibleCells = 0, fixedCells = 0;
        float fixedCellsFixedTotal = 0;
        float autoCellsExplicitTotal = 0;
        float accumulator = 0;
        for (int col = 0; col < numberOfColumns; col++) {
            float ms = columns[col].effectiveMinWidth; // Start with minimum widths
            columns[col].computedWidth = ms;
            remaining_value -= ms;
            SizeSpec width = columns[col].effectiveWidth;
            // Sorts the columns into auto flexible, auto non-flexible, fixed, relative and percent
            // groups and sums what each later step needs.
            switch (width.getUnit()) {
                case Auto:
                case Undefined:
                    if (columns[col].isFlexible) {
                        ++autoFlexibleCells;
                        continue;
                    }
                    ++autoUnflexibleCells;
                    autoCellsExplicitTotal += columns[col].effectiveMaxWidth;
                    // The minimums of non-flexible auto columns are kept so they can be handed
                    // back before those columns are sized again.
                    accumulator += ms;
                    continue;
                case Fixed:
                    fixedCells++;
                    fixedCellsFixedTotal += columns[col].effectiveMaxWidth;
                    continue;
                case Relative:
                    assignedWidth += width.resolve(totalWidth, owner.fontSize);
                    continue;
                case Percent:
                    p = true;
                    percentageTotal += width.getValue();
                    continue;
                default:
                    break;
            }
        }
        // With room left and any percent column, each such column is set to its percentage of the
        // content width, capped at the content width and not below its minimum.
        if (remaining_value > 0 && p) {
            for (int col = 0; col < numberOfColumns; col++) {
                SizeSpec specifiedWidth = columns[col].effectiveWidth;
                if (!specifiedWidth.hasValue() || specifiedWidth.isSpecial()) {
                    continue;
                }
                float v = Math.max(columns[col].effectiveMinWidth, Math.min(specifiedWidth.resolve(totalWidth, owner.fontSize), totalWidth));
                remaining_value += columns[col].computedWidth - v;
                columns[col].computedWidth = v;
            }
            if (percentageTotal > 100) { // take the excess over 100% back from the percentage columns
                // Percentages above 100 are taken back as width from the last columns first; at
                // 500 wide, 80 and 40 percent give 100 to remove.
                float percentageLeft = totalWidth * (percentageTotal - 100) / 100;
                for (int col = numberOfColumns; col-- != 0; ) {
                    if (!columns[col].effectiveWidth.hasValue()) {
                        continue;
                    }
                    float v = columns[col].computedWidth;
                    float frac = Math.min(v, percentageLeft);
                    percentageLeft -= frac;
                    v = Math.max(columns[col].effectiveMinWidth, v - frac);
                    remaining_value += columns[col].computedWidth - v;
                    columns[col].computedWidth = v;
                }
            }
        }
        // Fixed columns still narrower than their fixed width are grown to it.
        if (remaining_value > 0) { // if there is a rest to distribute
            for (int col = 0; col < numberOfColumns; col++) {
                SizeSpec w = columns[col].effectiveWidth;
                if (!(
                    w.isFixed() &&
                        SizeSpec.resolve(w, 1, owner.getFontSize()) > columns[col].computedWidth
                    )) {
                    continue;
                }
                remaining_value += columns[col].computedWidth - w.resolve(1, owner.getFontSize());
                columns[col].computedWidth = w.resolve(1, owner.getFontSize());
            }
        }
        // assignedWidth is nonzero only when a relative column resolves to a nonzero width; then
        // absolute columns are set to their resolved width.
        if (remaining_value > 0) { // if there is a rest to distribute
            for (int col = 0; col < numberOfColumns; col++) {
                SizeSpec w = columns[col].effectiveWidth;
                float v = SizeSpec.resolve(w, totalWidth, owner.fontSize);
                if (!(
                    w.isAbsolute() &&
                        !SizeSpec.isZero(v) &&
                        !SizeSpec.isZero(assignedWidth)
                    )) {
                    continue;
                }
                remaining_value += columns[col].computedWidth - v;
                columns[col].computedWidth = v;
            }
        }
        if (remaining_value > 0 && autoUnflexibleCells != 0) {
            // Their minimums go back into the pool, as each column is then set to the larger of
            // its current width and its share by maximum width.
            remaining_value += accumulator;
            for (int col = 0; col < numberOfColumns; col++) {
                if (!columns[col].effectiveWidth.isAuto() || !(autoCellsExplicitTotal > 0) || SizeSpec.isZero(autoCellsExplicitTotal) || columns[col].isFlexible) {
                    continue;
                }
                float mv = Math.max(columns[col].computedWidth, remaining_value * columns[col].effectiveMaxWidth / autoCellsExplicitTotal);
                remaining_value -= mv;
                autoCellsExplicitTotal -= columns[col].effectiveMaxWidth;
                columns[col].computedWidth = mv;
            }
        }
        // Fixed columns share what is left in proportion to their maximum width, on top of their
        // current width.
        if (remaining_value > 0 && fixedCells != 0) {
            for (int col = 0; col < numberOfColumns; col++) {
                if (!(columns[col].effectiveWidth.isFixed() && !SizeSpec.isZero(remaining_value) && !SizeSpec.isZero(fixedCellsFixedTotal))) {
                    continue;
                }
                float mv = remaining_value * columns[col].effectiveMaxWidth / fixedCellsFixedTotal;
                remaining_value -= mv;
                fixedCellsFixedTotal -= columns[col].effectiveMaxWidth;
                columns[col].computedWidth += mv;
            }
        }
        // Percent columns share what is left in proportion to their percentage, but only when
        // their total is below 100 and a percent cell was measured.
        if (remaining_value > 0 && hasPercentWidth && percentageTotal < 100) {
            for (int col = 0; col < numberOfColumns; col++) {
                SizeSpec w = columns[col].effectiveWidth;
                if (!w.hasValue() || SizeSpec.isZero(remaining_value) || SizeSpec.isZero(percentageTotal)) {
                    continue;
                }
                float rv = remaining_value * w.getValue() / percentageTotal;
                remaining_value -= rv;
                percentageTotal -= w.getValue();
                columns[col].computedWidth += rv;
                // The loop ends as soon as either the leftover width or the percentage total
                // reaches exactly 0.
                if (remaining_value != 0 && percentageTotal != 0) {
                    continue;
                }
                break;
            }
        }
        // Any rest goes in equal parts to the columns that are not flexible auto, from the last
        // column backward; 90 over three columns gives 30 each, the last one taking what rounding
        // leaves.
        if (remaining_value > 0 && numberOfColumns > autoFlexibleCells) { // if there is still a rest to distribute
            int n = numberOfColumns - autoFlexibleCells;
            for (int col = numberOfColumns; col != 0; ) {
                col--;
                if (n == 0) {
                    break;
                }
                if (columns[col].effectiveWidth.isAuto() && columns[col].isFlexible) {
                    continue;
                }
                float rv = remaining_value / n--;
                remaining_value -= rv;
                columns[col].computedWidth += rv;
            }
        }
        // When the minimums plus grants exceed the content width, the deficit is taken back in
        // four passes, auto, absolute, fixed and then percentage columns, each only from width
        // above the column's effective minimum.
        if (remaining_value < 0) {
            if (remaining_value < 0) {
                float total = 0;
                for (int col = numberOfColumns; col-- != 0; ) { // first pass: take the shortage from auto-width columns
                    if (!columns[col].effectiveWidth.isAuto()) {
                        continue;
                    }
                    total += columns[col].computedWidth - columns[col].effectiveMinWidth;
                }
                for (int col = numberOfColumns; total > 0 && col-- != 0; ) {
                    if (!columns[col].effectiveWidth.isAuto()) {
                        continue;
                    }
                    float slack = columns[col].computedWidth - columns[col].effectiveMinWidth;
                    // The deficit is split by each column's slack; a deficit of 30 over slacks 20
                    // and 40 takes 10 from the first column handled and 20 from the next.
                    float share = remaining_value * slack / total;
                    columns[col].computedWidth += share;
                    remaining_value -= share;
                    total -= slack;
                    if (remaining_value >= 0) {
                        break;
                    }
                }
            }
            if (remaining_value < 0) {
                float total = 0;
                for (int col = numberOfColumns; col-- != 0; ) { // second pass: absolute-width columns
                    if (!columns[col].effectiveWidth.isAbsolute()) {
                        continue;
                    }
                    total += columns[col].computedWidth - columns[col].effectiveMinWidth;
                }
                for (int col = numberOfColumns; total > 0 && col-- != 0; ) {
                    if (!columns[col].effectiveWidth.isAbsolute()) {
                        continue;
                    }
                    float slack = columns[col].computedWidth - columns[col].effectiveMinWidth;
                    float share = remaining_value * slack / total;
                    columns[col].computedWidth += share;
                    remaining_value -= share;
                    total -= slack;
                    if (remaining_value >= 0) {
                        break;
                    }
                }
            }
            if (remaining_value < 0) {
                float total = 0;
                for (int col = numberOfColumns; col-- != 0; ) { // third pass: fixed-width columns
                    if (!columns[col].effectiveWidth.isFixed()) {
                        continue;
                    }
                    total += columns[col].computedWidth - columns[col].effectiveMinWidth;
                }
                for (int col = numberOfColumns; total > 0 && col-- != 0; ) {
                    if (!columns[col].effectiveWidth.isFixed()) {
                        continue;
                    }
                    float slack = columns[col].computedWidth - columns[col].effectiveMinWidth;
                    float share = remaining_value * slack / total;
                    columns[col].computedWidth += share;
                    remaining_value -= share;
                    total -= slack;
                    if (remaining_value >= 0) {
                        break;
                    }
                }
            }
            // The last pass only runs for deficits beyond 1e-5, so rounding leftovers do not
            // shrink percentage columns.
            if (remaining_value < -1e-5) {
                float total = 0;
                for (int col = numberOfColumns; col-- != 0; ) { // last pass: percentage-width columns
                    if (!columns[col].effectiveWidth.hasValue()) {
                        continue;
                    }
                    total += columns[col].computedWidth - columns[col].effectiveMinWidth;
                }
                for (int col = numberOfColumns; total > 0 && col-- != 0; ) {
                    if (!columns[col].effectiveWidth.hasValue()) {
                        continue;
                    }
                    float slack = columns[col].computedWidth - columns[col].effectiveMinWidth;
                    float share = remaining_value * slack / total;
                    columns[col].computedWidth += share;
                    remaining_value -= share;
                    total -= slack;
                    if (remaining_value >= 0) {
                        break;
                    }
                }
            }
        }
        float borderSpacing = owner.getBorderSpacingX();
        float xpos = 0; // position, starting from 0
        for (int col = 0; col < numberOfColumns; col++) {
            // Each column starts where the previous one ended plus the border spacing; the offset
            // is set before the width is checked.
            owner.setColumnOffset(col, xpos);
            // A NaN width fails the self-comparison and is set to 0, so later offsets stay
            // numbers.
            if (columns[col].computedWidth != columns[col].computedWidth) { // NaN
                columns[col].computedWidth = 0;
            }
            xpos += columns[col].computedWidth + borderSpacing;
        }
        // The extra offset marks the right edge of the last column, without trailing spacing;
        // widths 100 and 50 with spacing 4 give 0, 104 and 154.
        owner.setColumnOffset(numberOfColumns, xpos - borderSpacing);
        return LineBreakResult.OK;
    }

}
