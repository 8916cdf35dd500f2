/*
 * Computes the widths of a table's columns from its column boxes and cells, then places the
 * columns in the available width. layout seeds each column's specified width from single-span
 * column boxes, then measureColumn gathers min/max widths and width specs from single-span cells.
 * After that, distributeSpanWidths shares multi-span percent widths and collects the span cells,
 * sorted by span count. computeSpanHeight turns these into effective min/max widths; computeSize
 * sums them into the table's min/max and a percent-driven width. paint assigns final widths and
 * writes column offsets. The columns array, spanCells and the inherited lastValue/extent cache are
 * shared state, so layout must run before computeSpanHeight or paint, and release clears it all
 * for a fresh pass.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.PaintContext.WidthPass;
import com.melvatro.html.doc.render.TableRow2.CellRef;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Length.Type;
import com.melvatro.html.doc.util.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Holds per-column measurements between the sizing pass and the paint pass; most public methods
 * read or write the shared columns array.
 */
public class TableColumnLayout extends RenderStep {

    /**
     * One entry per table column; created in layout only when null and dropped by release, and
     * while it is non-null with a positive lastValue, layout does nothing.
     */
    private ColumnInfo[] columns;
    /**
     * Multi-span cells registered from their first column by distributeSpanWidths; layout sorts
     * them by ascending span count, so computeSpanHeight widens columns for narrow spans before
     * wide ones.
     */
    private Vector<TableCell> spanCells;
    /**
     * Set when a single-span cell has a percent width; layout resets it to false, and paint uses
     * it to decide whether percent columns may take leftover width.
     */
    private boolean percentSeen = true;
    /**
     * Width in which every percent column's share still holds its content; computed in
     * computeSize, capped at 1000000, and read back rounded through getSpan.
     */
    private float percentWidth;

    /**
     * Per-column data; the plain fields come from cells, and the eff fields are those values after
     * spanning cells have widened them.
     */
    private static class ColumnInfo {
        /**
         * Width asked for by the column box, by the strongest single-span cell, or a percent share
         * handed down by a spanning cell.
         */
        public Length specWidth = Length.auto();
        /**
         * Set to 1 once the column has a non-auto width of its own, so span distribution leaves it
         * alone; otherwise holds the span count of the cell that gave it a percent share.
         */
        public int spanCount;
        /**
         * Copy of specWidth made at the start of computeSpanHeight, which may reset it to auto or
         * give it a percent share; paint groups columns by this value.
         */
        public Length resolvedWidth = Length.auto();
        float minWidth;
        float maxWidth;
        float effMinWidth;
        float effMaxWidth;
        float finalWidth;
        /**
         * Cleared when a cell in the column counts as content in measureColumn, or when a span
         * covers only breakable columns; paint gives breakable auto columns none of the surplus in
         * most of its steps.
         */
        boolean breakable = true;
    }

    /**
     * Returns true if every ancestor of the block is a table cell.

     * @param block the block to check
     * @return true if all ancestors of the block are table cells
     */
    public static boolean isAllCells(BlockBox block) {
        // Walks the owner chain upward; a block with no owner at all also yields true.
        for (LayoutBox back = block.getOwnerPage(); back != null; back = back.getOwnerPage()) {
            if (back instanceof TableCell) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Climbs from a block through the cells and tables that hold it, as long as each block has an
     * auto or relative width and is not positioned. Returns false only if the climb reaches a cell
     * that spans more than one column or whose table is empty content; reaching any other stop
     * point returns true.
     */
    public static boolean isSingleSpanChain(BlockBox block) {
        boolean retval = true;
        while (block != null) {
            Length width = block.getWidth();
            if (!(width.isAuto() || width.isRelative()) || block.isPositioned()) {
                break;
            }
            LayoutBox back;
            // Skips empty, non-positioned wrappers that are not cells, so the nearest meaningful
            // ancestor is tested.
            for (back = block.getOwnerPage();
                 back != null && !(back instanceof TableCell)
                         && back.isEmptyContent() && !back.isPositioned();
                 back = back.getOwnerPage()) {
                // skip empty, non-positioned wrappers
            }
            // The climb goes on only through a cell that is empty content or has a relative width;
            // any other ancestor ends it with true.
            if (back instanceof TableCell && (back.isEmptyContent() || back.getWidthSpec().isRelative())) {
                TableCell cell = (TableCell) back;
                if (cell.getSpanCount() > 1 || cell.getTable().isEmptyContent()) {
                    retval = false;
                    break;
                }
                // The next round tests the cell's table with the same width rule.
                block = cell.getTable();
            } else {
                break;
            }
        }
        return retval;
    }

    @Override
    public int getSpan() {
        // Rounds half up for non-negative values: 12.5 becomes 13 and 12.4 becomes 12.
        return (int) (percentWidth + 0.5F);
    }

    @Override
    public String toString() {
        // Builds one line per column; it needs columns to be non-null, so it works only between
        // layout and release.
        String retval = "";
        for (int i = 0; i < columns.length; i++) {
            retval += "min/max: ";
            retval += columns[i].minWidth + "/";
            retval += columns[i].maxWidth + ",";
            retval += "eff min/max: ";
            retval += columns[i].effMinWidth + " ";
            retval += columns[i].effMaxWidth
                    + ", computed: "
                    + columns[i].finalWidth + "\n";
        }
        return retval;
    }

    public TableColumnLayout(BlockBox owner) {
        super(owner);
        percentSeen = false;
    }

    /**
     * Scans every row for cells in column col. Every visible cell lifts the minimum to at least 0
     * or 1 and the maximum to at least 1, while single-span cells also supply content widths and a
     * width spec. avail is the base for resolving percentages.
     */
    public void measureColumn(int col, float avail) throws ForcedTerminationException {
        TableCell maxC = null;
        ColumnInfo info = columns[col];
        boolean hasContents;
        for (TableRow2 row : owner.getRows()) {
            int len = row.getCellCount();
            for (int j = 0; j < len; j++) {
                CellRef ref = row.getCellRef(j, col);
                TableCell cell = ref.getCell();
                if (ref.hidden || cell == null) {
                    continue;
                }
                // determine occupied content
                hasContents = cell.isDisplayed()
                        || cell.isNewObject()
                        || cell.hasBackground()
                        || cell.isContentEmpty();

                // Any cell with content makes the whole column non-breakable, whatever the other
                // rows hold.
                if (hasContents) {
                    info.breakable = false;
                }
                info.minWidth = Math.max(info.minWidth, hasContents ? 1 : 0.0F);
                info.maxWidth = Math.max(info.maxWidth, 1f);

                // The value from computeHeightValue is used here as the cell's width spec; it is
                // clamped and sorted by type below.
                Length tx = cell.computeHeightValue(avail);
                if (cell.getSpanCount() == 1) {
                    info.minWidth = Math.max(cell.computeContentHeight(avail), info.minWidth);
                    float maxw = cell.computeMaxWidth(avail);
                    // maxC remembers the cell that set the largest max width; it breaks ties
                    // between equal fixed specs at the comparison below.
                    if (maxw > info.maxWidth) {
                        info.maxWidth = maxw;
                        maxC = cell;
                    }

                    float maxv = 32760.0F;
                    // A spec that resolves above 32760 is clamped to fixed 32760, and a negative
                    // one to fixed 0.
                    if (tx.resolve(avail, cell.node) > maxv) {
                        tx = Length.of(Type.Fixed, maxv);
                    }

                    if (tx.isNegative()) {
                        tx = Length.of(Type.Fixed, 0);
                    }

                    switch (tx.getType()) {
                        case Fixed:
                            // A fixed spec never replaces a percent spec already on the column.
                            // Between fixed specs the larger wins, and an equal one wins only if
                            // this cell also set the max width.
                            if (tx.isDefined() && !info.specWidth.isPercent()) {
                                float val2 = cell.resolveLength(tx, avail);
                                if (info.specWidth.isFixed()) {
                                    if (val2 > info.specWidth.resolve(avail, cell.node)
                                            || (info.specWidth.resolve(avail, cell.node) == val2 && maxC == cell)) {
                                        info.specWidth = Length.of(Type.Fixed, val2);
                                    }
                                } else {
                                    info.specWidth = Length.of(Type.Fixed, val2);
                                }
                            }
                            break;
                        case Percent:
                            // A percent spec replaces any non-percent spec and wins over a smaller
                            // percent: 20% then 35% leaves 35%.
                            percentSeen = true;
                            if (tx.isDefined()
                                    && (!info.specWidth.isPercent()
                                    || tx.getPercentValue() > info.specWidth.getPercentValue())) {
                                info.specWidth = tx;
                            }
                            break;
                        case Relative:
                            // A relative spec replaces the current one only when it resolves to a
                            // larger value.
                            if (tx.resolve(avail, cell.node)
                                    > info.specWidth.resolve(avail, cell.node)) {
                                info.specWidth = tx;
                            }
                            break;
                        default:
                            break;

                    }

                    if (info.specWidth != null && !info.specWidth.isAuto()) {
                        // Marks the column as carrying its own width, which distributeSpanWidths
                        // later checks so that it does not overwrite it.
                        info.spanCount = 1;
                    }

                }
            }
        }
        // Keeps the invariant maxWidth >= minWidth, which later proportional splits rely on.
        info.maxWidth = Math.max(info.maxWidth, info.minWidth);
    }

    /**
     * Handles cells that start in column col and span more than one column, in two passes per row.
     * The first pass sets len to 0 when such a cell covers a column with a fixed spec, so the
     * second pass skips that whole row. The second pass registers each span cell and splits its
     * percent width over the columns it covers. It assumes every span fits inside the columns
     * array.
     */
    public void distributeSpanWidths(int col, float avail) throws ForcedTerminationException {
        ColumnInfo info = columns[col];
        for (TableRow2 row : owner.getRows()) {
            int len = row.getCellCount();
            for (int j = 0; j < len; j++) {
                CellRef ref = row.getCellRef(j, col);
                TableCell cell = ref.getCell();
                if (ref.hidden || cell == null || cell.getSpanCount() == 1) {
                    continue;
                }
                // Skips a cell that is also in the previous column, so each span is handled only
                // once, from its first column.
                if (col > 0 && row.getCellAt(j, col - 1) == cell) {
                    continue; // not first column
                }

                for (int k = 0; k < cell.getSpanCount(); k++) {
                    if (columns[col + k].specWidth != null
                            && columns[col + k].specWidth.isFixed()) {
                        // a spanned column has a fixed width: skip this row
                        len = 0;
                        break;
                    }
                }
            }
            for (int j = 0; j < len; j++) {
                CellRef ref = row.getCellRef(j, col);
                TableCell cell = ref.getCell();
                if (ref.hidden || cell == null) {
                    continue;
                }
                // Read before the single-span test but used only for span cells below.
                Length specw = cell.computeHeightValue(avail);
                if (cell.getSpanCount() == 1) {
                    continue;
                }
                if (col > 0 && row.getCellAt(j, col - 1) == cell) {
                    continue; // not first column
                }
                addSpanCell(cell);

                // Only a percent spec that resolves larger than the column's own spec is shared
                // out.
                if (specw.resolve(avail, cell.node) > info.specWidth.resolve(avail, cell.node)
                        && specw.isPercent()) {
                    // The spanned columns' min widths are the weights for the split.
                    float sum = 0;
                    int n;
                    for (n = 0; n < cell.getSpanCount(); n++) {
                        sum += columns[col + n].minWidth;
                    }
                    for (n = 0; n < cell.getSpanCount(); n++) {
                        if (columns[col + n].spanCount == 1) {
                            // columns with their own single-cell width are left as they are
                            continue;
                        }
                        Length w;
                        // When every spanned min width is zero, the columns get auto instead of a
                        // share.
                        if (sum == 0) {
                            w = Length.of(Type.Auto, 0);
                        } else {
                            // Example: a 60% cell over columns with min widths 10 and 30 gives
                            // 10/40*60 = 15% and 30/40*60 = 45%.
                            w = Length.of(Type.Percent,
                                    columns[col + n].minWidth / sum * specw.getValue());
                        }
                        // Replaces the column spec when the old raw value is not larger than the
                        // share; the comparison uses getValue whatever the types are.
                        if (columns[col + n].specWidth == null
                                || !(columns[col + n].specWidth.getValue() > w.getValue())) {
                            columns[col + n].specWidth = w;
                            columns[col + n].spanCount = cell.getSpanCount();
                        }
                    }
                }
            }
        }
        info.maxWidth = Math.max(info.maxWidth, info.minWidth);
    }

    /**
     * Resets cached values for single span cells
     * @param col - column index (starts 0)
     */
    public void resetSpanCells(int col) {
        for (TableRow2 row : owner.getRows()) {
            int len = row.getCellCount();
            for (int j = 0; j < len; j++) {
                CellRef ref = row.getCellRef(j, col);
                TableCell cell = ref.getCell();
                if (ref.hidden || cell == null || cell.getSpanCount() != 1) {
                    continue;
                }
                // All four caches get the same value -32768.
                cell.cachedMaxWidth = -32768.0F;
                cell.cachedMinWidth = -32768.0F;
                cell.cachedMinHeight = -32768;
                cell.lastAlignedWidth = -32768.0F;
            }
        }

    }

    @Override
    public void layout(float availableWidth) throws ForcedTerminationException {
        if (lastValue > 0 && columns != null) {
            return;
        }

        percentSeen = false;
        int i, count = owner.getColumnCount();
        if (columns == null) {
            // Entries are created only when the array is missing; an array that already exists
            // keeps its earlier values.
            columns = new ColumnInfo[count];
            for (i = 0; i < count; i++) {
                columns[i] = new ColumnInfo();
            }
        }
        // Rebuilt on each full run so span cells are not listed twice across passes.
        spanCells = new Vector<>();

        for (i = 0; i < count; i++) {
            SpacerBox col = owner.getColumn(i);
            Length len = col.getLength();
            float fixw = 0;

            float v;
            // fixw holds a fixed column-box width only when it resolves to a positive value.
            if (len.isFixed() && (v = len.resolve(availableWidth, owner.node)) > 0) {
                fixw = v;
            }

            // A zero fixed or relative column-box width is treated as auto.
            if (len.isAuto() || ((len.isFixed() || len.isRelative())
                    && len.isZero())) {
                len = Length.auto();
            }

            // Only column boxes spanning one column seed a spec; a fixed one also raises maxWidth
            // to its resolved size.
            if (!len.isAuto() && col.getSpan() == 1) {
                columns[i].specWidth = len;
                if (len.isFixed()) {
                    if (columns[i].maxWidth < fixw) {
                        columns[i].maxWidth = fixw;
                    }
                }
            }
        }

        for (i = 0; i < count; i++) {
            measureColumn(i, availableWidth);
        }
        for (i = 0; i < count; i++) {
            distributeSpanWidths(i, availableWidth);
        }

        // Collections.sort is stable, so cells with equal span counts keep the order in which they
        // were found.
        Collections.sort(spanCells, new Comparator<TableCell>() {
            @Override
            public int compare(TableCell t, TableCell t1) {
                return (t.getSpanCount() - t1.getSpanCount());
            }
        });
    }

    @Override
    public Size computeSize(float avail) throws ForcedTerminationException {
        this.layout(avail - owner.getHorizontalPadding());
        float mmax = computeSpanHeight();

        // Stored after computeSpanHeight runs, so a later call with the same available width
        // reuses the cached extent.
        lastValue = avail;
        float min = 0;
        float max = 0;
        float mEff = 0;
        float maxEff = 0;
        boolean inSingleSpanChain = isSingleSpanChain(owner);

        // Percent not yet claimed by earlier columns; a column claims at most what is left.
        float remainingPercents = 100;
        // Small positive floor for divisors, so a 0% share or no remaining percent cannot divide
        // by zero.
        float appliedWidth = 0.0078125f;
        for (int i = 0; i < columns.length; i++) {
            min += columns[i].effMinWidth;
            max += columns[i].effMaxWidth;
            if (inSingleSpanChain) {
                if (columns[i].resolvedWidth.isPercent()) {
                    // width needed so that this column's percent share holds its max width
                    float applyHere = Math.min(columns[i].resolvedWidth
                                    .getPercentValue(),
                            remainingPercents);
                    // Width at which this share holds the column's max: a 25% column with
                    // effMaxWidth 50 needs 50*100/25 = 200.
                    mEff = Math.max(columns[i].effMaxWidth * 100
                            / Math.max(applyHere, appliedWidth), mEff);
                    // decrease remaining percents
                    remainingPercents -= applyHere;
                } else {
                    // from auto/fixed values
                    maxEff += Math.max(columns[i].effMaxWidth,
                            columns[i].resolvedWidth
                                    .resolve(avail, owner.node));
                }
            }
        }

        if (inSingleSpanChain) {
            // Non-percent columns must fit in the percent left over: maxEff 150 with 25% left
            // needs 150*100/25 = 600, capped at 1000000.
            percentWidth = Math.min(maxEff * 100
                            / Math.max(remainingPercents, appliedWidth), 1000000f);
            // percentWidth becomes the larger of the two demands.
            percentWidth = Math.max(percentWidth, Math.min(mEff, 1000000f));
            // the percent based width wins over the collected max size when larger
            if (percentWidth > max && isAllCells(owner)) {
                max = percentWidth;
            }
        }
        // The max is never below the percent-derived extent of span cells from computeSpanHeight.
        max = Math.max(max, mmax);
        return new Size(min, max);
    }

    @Override
    public Size getPreferred(float minw, float maxw) {
        Size sz;
        Length width = owner.getWidthSpec();
        if (width.isFixed() && width.isDefined()) {
            maxw = minw = Math.max(minw, width.resolve(1, owner.getResolveContext()));
        }
        sz = new Size(minw, maxw);
        return sz;
    }

    /**
     * Rebuilds effective widths from the base min/max and specs, then lets each span cell in
     * sorted order widen the columns it covers. Returns the widest width any percent span needs to
     * hold its max. The result is cached while the owner's available width equals lastValue, and
     * spanCells must already be built by layout.
     */
    public float computeSpanHeight() throws ForcedTerminationException {
        float avail = owner.getAvailableWidth();
        if (lastValue == avail) {
            return extent;
        }

        float result = 0;
        int len = columns.length;
        float spacing = this.owner.getSpacing();
        for (int i = 0; i < len; i++) {
            columns[i].resolvedWidth = columns[i].specWidth;
            columns[i].effMinWidth = columns[i].minWidth;
            columns[i].effMaxWidth = columns[i].maxWidth;
        }

        for (int c = 0; c < spanCells.size(); c++) {
            TableCell span = spanCells.get(c);
            // A null entry ends the scan of the span list.
            if (span == null) {
                break;
            }

            int spanCount = span.getSpanCount();
            boolean breakable = true;
            Length width = span.computeHeightValue(avail); // max span width
            // An unspecified zero width is treated as auto.
            if (!width.isSpecified() && width.isZero()) {
                width = Length.auto();
            }

            // checkPercent stays true only if every spanned column has a positive fixed spec, and
            // checkFixed only if every one has a percent spec or percent share; each decides the
            // branch used below.
            boolean checkPercent = true;
            boolean checkFixed = true;
            boolean unspecifiedFound = false;
            float fixedSpecWidth = 0;
            float specWidthSum = 0;
            float staticcache = 0; // static span cell min-width
            float effmaxcache = 0; // static effective-col-max-width
            int n, i;

            i = span.getColIndex();
            // a span starting in a fixed width column ends the processing
            if (columns[i].resolvedWidth.isFixed()) {
                // The list is sorted by span count, so this also skips every later span, not only
                // the current one.
                break;
            }
            n = i;
            // One spacing is added here because the loop subtracts one per spanned column; a
            // 200-wide cell over 3 columns with spacing 4 leaves 200+4-12 = 192 for the columns.
            float extraWidth = span.getExtraWidth(avail);
            float minFromWidth = span.computeCellWidth(avail) + extraWidth;
            float maxFromWidth = span.computeCellHeight(avail) + extraWidth;
            minFromWidth += spacing;
            maxFromWidth += spacing;
            // Stops at the last column even if the span claims more columns than remain.
            while (n < len && spanCount > 0) {
                ColumnInfo inf = columns[n];
                switch (inf.specWidth.getType()) {
                    // A positive fixed width is summed; a zero or negative one falls through into
                    // the Auto case.
                    case Fixed:
                        float val = inf.specWidth.resolve(1, owner.getResolveContext());
                        if (val > 0) {
                            fixedSpecWidth += val;
                            checkFixed = false;
                            break;
                        }
                    // Falls through to default, so auto and non-positive fixed columns share its
                    // handling.
                    case Auto:
                        unspecifiedFound = true;
                    default:
                        // A non-percent column is reset to auto, while a percent share from an
                        // earlier span is counted toward specWidthSum.
                        if (!inf.resolvedWidth.isPercent()) {
                            inf.resolvedWidth = Length.auto();
                            checkFixed = false;
                        } else { // already calculated on previous steps
                            specWidthSum += inf.resolvedWidth.getPercentValue();
                        }
                        checkPercent = false;
                        break;
                    case Percent:
                        specWidthSum += inf.specWidth.getPercentValue();
                        checkPercent = false;
                        break;
                }
                if (!inf.breakable) {
                    breakable = false;
                }
                spanCount--;
                // These hold the columns' current combined effective min and max for the checks
                // below.
                staticcache += inf.effMinWidth;
                effmaxcache += inf.effMaxWidth;
                n++;
                minFromWidth -= spacing;
                maxFromWidth -= spacing;
            }

            if (width.isPercent()) {
                // try to calculate maximum span width value
                if (specWidthSum > width.getPercentValue() || checkFixed) {
                    // greater than specified span spec width
                    width = Length.auto();
                } else {
                    // maximum span extent
                    result = Math.max(result, Math.max(effmaxcache, maxFromWidth) * 100
                                    / width.getPercentValue()
                    );

                    // Percent left after the columns' own percents; it is split over the
                    // non-percent columns by effMaxWidth.
                    float whole = width.getPercentValue() - specWidthSum;

                    // re-span for specified width
                    float checkWidthSum = 0;
                    for (int ni = i; ni < n; ni++) {
                        if (!columns[ni].resolvedWidth.isPercent()) {
                            checkWidthSum += columns[ni].effMaxWidth;
                        }
                    }
                    // remaining width distribution
                    for (int ni = i; ni < n && checkWidthSum > 0; ni++) {
                        if (!columns[ni].resolvedWidth.isPercent()) {
                            float inc = whole * (columns[ni].effMaxWidth)
                                    / checkWidthSum;
                            checkWidthSum -= columns[ni].effMaxWidth;
                            whole -= inc;
                            if (inc > 0) {
                                columns[ni].resolvedWidth = Length.of(Type.Percent, inc);
                            } else {
                                // A column whose share comes out at zero goes back to auto.
                                columns[ni].resolvedWidth = Length.auto();
                            }
                        }
                    }

                }
            }

            // check current level min width
            if (minFromWidth > staticcache && maxFromWidth > 0) {
                if (checkPercent) {
                    // all spanned columns have a fixed width: distribute by it
                    for (int ni = i; fixedSpecWidth > 0 && ni < n; ni++) {
                        float regTry = columns[ni].specWidth
                                .resolve(avail, span.node);
                        float max = Math.max(columns[ni].effMinWidth,
                                minFromWidth * regTry / fixedSpecWidth);
                        fixedSpecWidth -= regTry;
                        minFromWidth -= max;
                        columns[ni].effMinWidth = max;
                    }
                } else if (checkFixed) {
                    float maxSum = 0;
                    for (int ni = i; ni < n; ni++) {
                        // Holds because checkFixed stays true only when every spanned column was
                        // percent.
                        assert columns[ni].specWidth
                                .isPercent() || columns[ni].resolvedWidth.isPercent();
                        float specVal = columns[ni].specWidth.isPercent() ? columns[ni].specWidth.getPercentValue() : columns[ni].resolvedWidth.getPercentValue();
                        // Min and max are split by percentage: 25% and 75% of a 400 min give 100
                        // and 300. effMaxWidth is overwritten, not raised.
                        float val2 = specVal * minFromWidth / specWidthSum;
                        float val3 = specVal * maxFromWidth
                                / specWidthSum;
                        columns[ni].effMinWidth = Math.max(columns[ni].effMinWidth,
                                val2);
                        columns[ni].effMaxWidth = val3;
                        maxSum += val3;
                    }
                    // Keeps only what was not handed out, for the max step below.
                    maxFromWidth -= maxSum;
                } else {
                    float acc = effmaxcache;
                    float accMin = staticcache;
                    // First, when an auto column is present and the fixed total fits in the span's
                    // min, fixed columns get their fixed width but never less than their
                    // effMinWidth.
                    for (int ni = i; acc >= 0 && ni < n; ni++) {
                        if (columns[ni].specWidth.isFixed()
                                && unspecifiedFound && fixedSpecWidth <= minFromWidth) {
                            // allocate fixed widths first
                            float actual = columns[ni].specWidth
                                    .resolve(1,
                                            owner
                                                    .getResolveContext()
                                    );
                            float regTry = Math.max(columns[ni].effMinWidth,
                                    actual);
                            fixedSpecWidth -= actual;
                            accMin -= columns[ni].effMinWidth;
                            acc -= columns[ni].effMaxWidth;

                            minFromWidth -= regTry;
                            columns[ni].effMinWidth = regTry;
                        }
                    }
                    // Then the rest is split by effMaxWidth share, clamped between the column's
                    // min and its min plus the shortfall; it stops once the remaining mins already
                    // cover the rest.
                    for (int ni = i; acc >= 0 && ni < n && accMin < minFromWidth; ni++) {
                        if (columns[ni].specWidth.isFixed()
                                && unspecifiedFound && fixedSpecWidth <= minFromWidth) {
                            continue; // already processed
                        }
                        float regTry = acc > 0 ? (minFromWidth
                                * (columns[ni].effMaxWidth) / acc)
                                : minFromWidth;
                        regTry = Math.max(columns[ni].effMinWidth, regTry);
                        // Example: 300 over mins 50/50 and maxes 100/300 gives 75, then 225, which
                        // totals exactly 300.
                        float valth = columns[ni].effMinWidth
                                + (minFromWidth - accMin);
                        regTry = Math.min(valth, regTry);
                        acc -= columns[ni].effMaxWidth;

                        accMin -= columns[ni].effMinWidth;

                        minFromWidth -= regTry;
                        columns[ni].effMinWidth = regTry;
                    }
                }
            }

            if (width.isPercent()) {
                // keep max width at least at min width
                for (int ni = i; ni < n; ni++) {
                    columns[ni].maxWidth = Math.max(columns[ni].maxWidth,
                            columns[ni].minWidth);
                }
            } else {
                // A non-percent span whose max exceeds the columns' combined max grows each
                // effMaxWidth by share: maxes 100/300 with 800 give 200 and 600. With a zero sum
                // the first column takes everything.
                if (maxFromWidth > effmaxcache) {
                    for (int ni = i; effmaxcache >= 0 && ni < n; ni++) {
                        float regTry = Math.max(columns[ni].effMaxWidth,
                                effmaxcache > 0 ? (maxFromWidth
                                        * columns[ni].effMaxWidth)
                                        / effmaxcache : maxFromWidth);
                        effmaxcache -= columns[ni].effMaxWidth;

                        maxFromWidth -= regTry;
                        columns[ni].effMaxWidth = regTry;
                    }
                }
            }
            if (breakable) {
                // all spanned columns were breakable: mark them as non-breakable
                for (int ni = i; ni < n; ni++) {
                    columns[ni].breakable = false;
                }
            }
        }
        lastValue = avail;
        // Capped at 1000000, the same limit computeSize uses.
        extent = Math.min(result, 1000000f);
        return extent;
    }

    public void addSpanCell(TableCell span) {
        // Null and single-span cells are ignored, so the list holds only true spans.
        if (span == null || span.getSpanCount() == 1) {
            return;
        }
        spanCells.add(span);
    }

    @Override
    public void release() {
        columns = null;
        lastValue = -32768.0F;

        int i, count = owner.getColumnCount();
        for (i = 0; i < count; i++) {
            resetSpanCells(i);
        }
    }


    @Override
    public RenderResult paint(WidthPass pass, Pagination pag)
            throws ForcedTerminationException {

        // Every column starts at its effective min width; the remaining space
        // (positive or negative) is then distributed by column width type.

        float avail = owner.getAvailableWidth();
        // xavai is the width still free: positive for a surplus to hand out, negative for an
        // overflow to take back.
        float simple, xavai = avail;
        int i, len = owner.getColumnCount();

        int nonRelative = 0;
        // Makes the effective widths current; it reuses the cache when the available width has not
        // changed.
        computeSpanHeight();
        ColumnInfo col;

        int fixed = 0;
        int autoWidth = 0;
        float fixedAvailWidth = 0;
        float relative = 0;
        int percent = 0;
        float percentSum = 0;
        float unf = 0;
        float unw = 0;
        // Every column starts at its effective min, and the loop tallies each width type for the
        // steps below.
        for (i = 0; i < len; i++) {
            col = columns[i];
            simple = col.effMinWidth;
            col.finalWidth = simple;
            xavai -= simple;
            Length width = col.resolvedWidth;
            switch (width.getType()) {
                case Auto:
                case Undefined:
                    // Breakable auto columns are only counted; non-breakable ones add their max
                    // and min to unf and unw for proportional growth later.
                    if (col.breakable) {
                        autoWidth++;
                    } else {
                        nonRelative++;
                        unf += col.effMaxWidth;
                        unw += simple;
                    }
                    break;
                case Relative:
                    relative += width.resolve(avail, owner.node);
                    break;
                case Fixed:
                    fixed++;
                    fixedAvailWidth += col.effMaxWidth;
                    break;
                case Percent:
                    percent = 1;
                    percentSum += width.getPercentValue();
                    break;
                default:
                    break;
            }
        }

        // Percent columns get their percent of the available width, clamped to it and never below
        // effMinWidth: 30% of 1000 gives 300.
        if (xavai > 0 && percent != 0) {
            for (i = 0; i < len; i++) {
                col = columns[i];
                Length specWidth = col.resolvedWidth;
                if (!specWidth.isPercent() || specWidth.isEmpty()) {
                    continue;
                }
                float max = Math.max(col.effMinWidth, Math.min(specWidth.resolve(avail, owner.node), avail));
                xavai += col.finalWidth - max;
                col.finalWidth = max;
            }
            // Percents over 100 are taken back from the rightmost percent columns first: 60%+60%
            // of 1000 removes 200 from the last column.
            if (percentSum > 100) {
                float val = avail * (percentSum - 100) / 100.0f;
                for (i = len; i != 0; ) {
                    col = columns[--i];
                    if (!(col.resolvedWidth.isPercent())) {
                        continue;
                    }
                    float oldw = col.finalWidth;
                    float tmp = Math.min(oldw, val);
                    val -= tmp;
                    float max = Math.max(col.effMinWidth, oldw - tmp);
                    xavai += oldw - max;
                    col.finalWidth = max;
                }
            }
        }

        // Fixed columns grow to their fixed width, resolved against a base of 1.
        if (xavai > 0) {
            float max;
            for (i = 0; i < len; i++) {
                col = columns[i];
                Length width = col.resolvedWidth;
                if (!width.isFixed()) {
                    continue;
                }
                if ((max = width.resolve(1, owner.getResolveContext())) > col.finalWidth) {
                    xavai += col.finalWidth - max;
                    col.finalWidth = max;
                }
            }
        }

        // Only when relative widths exist, each specified column that resolves to a nonzero value
        // is set to it, up or down.
        if (xavai > 0) {
            float oldw, regWidth;
            for (i = 0; i < len; i++) {
                col = columns[i];
                Length width = col.resolvedWidth;
                regWidth = width.resolve(avail, owner.node);
                if (width.isSpecified() && !Length.isZeroValue(regWidth) && !Length.isZeroValue(relative)) {
                    oldw = regWidth;
                    xavai += col.finalWidth - oldw;
                    col.finalWidth = oldw;
                }
            }
        }

        // The non-breakable auto columns' mins go back into the pool, and each gets at least its
        // max share: a pool of 400 with maxes 100/300 gives 100, then 300.
        if (xavai > 0 && nonRelative != 0) {
            xavai += unw;
            float oldw;
            for (i = 0; i < len; i++) {
                col = columns[i];
                if (!col.resolvedWidth.isAuto()
                        || !(unf > 0)
                        || Length.isZeroValue(unf)
                        || col.breakable) {
                    continue;
                }
                oldw = col.finalWidth;
                oldw = Math.max(oldw, xavai * col.effMaxWidth / unf);
                xavai -= oldw;
                unf -= col.effMaxWidth;
                col.finalWidth = oldw;
            }
        }

        // Fixed columns share the surplus in proportion to their effective max.
        if (xavai > 0) {
            if (fixed != 0) {
                float oldw;
                for (i = 0; i < len; i++) {
                    col = columns[i];
                    if (!col.resolvedWidth.isFixed()
                            || Length.isZeroValue(xavai)
                            || Length.isZeroValue(fixedAvailWidth)) {
                        continue;
                    }
                    oldw = ((xavai * col.effMaxWidth) / fixedAvailWidth);
                    xavai -= oldw;
                    fixedAvailWidth -= col.effMaxWidth;
                    col.finalWidth += oldw;
                }
            }
        }


        if (xavai > 0) {
            // Percent columns take the rest by percentage only when a percent cell was seen and
            // the percents total under 100.
            if (percentSeen && percentSum < 100) {
                for (i = 0; i < len; i++) {
                    col = columns[i];
                    Length width = col.resolvedWidth;
                    if (!width.isPercent() || Length.isZeroValue(xavai) || Length.isZeroValue(percentSum)) {
                        continue;
                    }
                    float perc = width.getPercentValue();
                    float tmp = (xavai * perc) / percentSum;
                    xavai -= tmp;
                    percentSum -= perc;

                    col.finalWidth += tmp;
                    if (xavai == 0 || percentSum == 0) {
                        break;
                    }
                }
            }
        }

        // What is left is split evenly over the columns that are not breakable auto, from the last
        // one: 90 over 3 columns gives 30 each.
        if (xavai > 0 && len > autoWidth) {
            int clen = len - autoWidth;
            float oldw;
            for (i = len;
                 i != 0
                         && clen != 0; ) {
                col = columns[--i];
                if (col.resolvedWidth.isAuto()
                        && col.breakable) {
                    continue;
                }
                oldw = xavai / clen;
                xavai -= oldw;
                clen--;
                col.finalWidth += oldw;
            }
        }

        // An overflow is taken back from auto, then specified, then fixed, then percent columns.
        // Each group gives in proportion to its slack above effMinWidth, from the last column, and
        // stops once covered.
        if (xavai < 0) {
            float oldw;
            if (xavai < 0) {
                float reducible = 0;
                for (i = len; i != 0; i--) { // auto width calc
                    col = columns[i - 1];
                    if (col.resolvedWidth.isAuto()) {
                        reducible += col.finalWidth - col.effMinWidth;
                    }
                }
                for (i = len; i != 0 && reducible > 0; ) {
                    col = columns[--i];
                    if (col.resolvedWidth.isAuto()) {
                        float val = col.finalWidth - col.effMinWidth;
                        // Example: overflow 60 with slacks 40 and 80 takes 40 from the last
                        // column, then 20 from the one before.
                        oldw = (xavai * val) / reducible;
                        col.finalWidth += oldw;
                        xavai -= oldw;
                        reducible -= val;
                        if (xavai >= 0) {
                            break;
                        }

                    }
                }
            }
            if (xavai < 0) {
                float reducible = 0;
                for (i = len; i != 0; i--) { // spec width calculations
                    col = columns[i - 1];
                    if (col.resolvedWidth.isSpecified()) {
                        reducible += col.finalWidth - col.effMinWidth;
                    }
                }
                for (i = len; i != 0 && reducible > 0; ) {
                    col = columns[--i];
                    if (col.resolvedWidth.isSpecified()) {
                        float val = col.finalWidth - col.effMinWidth;
                        oldw = (xavai * val) / reducible;
                        col.finalWidth += oldw;
                        xavai -= oldw;
                        reducible -= val;
                        if (xavai >= 0) {
                            break;
                        }
                    }
                }
            }

            if (xavai < 0) {
                float reducible = 0;
                for (i = len; i != 0; i--) { // fixed width calc
                    col = columns[i - 1];
                    if (col.resolvedWidth.isFixed()) {
                        reducible += col.finalWidth - col.effMinWidth;
                    }
                }
                for (i = len; i != 0 && reducible > 0; ) { // reverse
                    // accum
                    col = columns[--i];
                    if (col.resolvedWidth.isFixed()) {
                        float val = col.finalWidth - col.effMinWidth;
                        oldw = (xavai * val) / reducible;
                        col.finalWidth += oldw;
                        xavai -= oldw;
                        reducible -= val;
                        if (xavai >= 0) {
                            break;
                        }
                    }
                }
            }

            // The percent step ignores overflows smaller than 0.00001.
            if (xavai < -0.00001) {
                float reducible = 0;
                for (i = len; i != 0; i--) { // percent width calc
                    col = columns[i - 1];
                    if (col.resolvedWidth.isPercent()) {
                        reducible += col.finalWidth - col.effMinWidth;
                    }
                }
                for (i = len; i != 0 && reducible > 0; ) {
                    col = columns[--i];
                    if (col.resolvedWidth.isPercent()) {
                        float val = col.finalWidth - col.effMinWidth;
                        oldw = (xavai * val) / reducible;
                        col.finalWidth += oldw;
                        xavai -= oldw;
                        reducible -= val;
                        if (xavai >= 0) {
                            break;
                        }
                    }
                }
            }
        }

        // Each offset is the sum of earlier widths plus one spacing each: widths 100 and 200 with
        // spacing 5 give 0 and 105.
        float acc = 0, spacingh = owner.getSpacing();
        for (i = 0; i < len; i++) {
            col = columns[i];
            owner.setColumnOffset(i, acc);
            // reset NaN widths
            if (col.finalWidth != col.finalWidth) {
                col.finalWidth = 0;
            }
            acc += col.finalWidth + spacingh;
        }
        // The last entry is the total width, without a trailing spacing: 305 in the example above.
        owner.setColumnOffset(len, acc - spacingh);
        return RenderResult.DONE;
    }

}
