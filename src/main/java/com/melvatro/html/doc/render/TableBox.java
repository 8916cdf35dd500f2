/*
 * Builds and lays out a table render box: appendChild sorts incoming boxes into captions, one
 * header group, body groups, one footer group and column groups, and opens anonymous groups for
 * loose rows, cells and nested tables. Widths are measured lazily through the Renderer held in
 * layoutAlgorithm (fixed or auto) and cached in measuredMinWidth and maxWidth until both are reset
 * to -32768. layout stacks the groups vertically, hands spare height to the first body and then
 * lays out captions, while getPendingOffset and renderRange decide where pages break. paint draws
 * captions, groups, a repeated header and, for collapsed borders, one extra pass per collected
 * border width. The output's pushBox and popBox stack is shared with all children, so every path
 * pops exactly what it pushed.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FitResult;
import com.melvatro.html.doc.util.Span;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.LayoutState.StructureType;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Extent;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * A renderbox for HTML elements that represent a table.
 * <p>
 * A table holds its captions, an optional header group, a list of body
 * groups, an optional footer group and a list of column groups.
 *
 * @see RowBlock
 */
public class TableBox extends RenderBox2 implements LayoutItem {

    /**
     * Only captions that are not hidden are stored; the list stays null until the first one
     * arrives, so every reader checks for null.
     */
    private ArrayList<CaptionRender> captions;

    /**
     * The one header group. It can also be an anonymous group made for loose rows or TR cells, and
     * appendChild may replace it with such a group.
     */
    RowBlock headSection;
    /**
     * The body row groups
     */
    private ArrayList<RowBlock> bodies;
    /**
     * Assigned for every footer group appended, so the last footer group wins and earlier ones are
     * no longer reached.
     */
    private RowBlock footSection;

    /*
     * The body that is currently under construction.
     */
    private RowBlock currentBody;
    /**
     * The list of column groups
     */
    private ArrayList<ColumnGroupRenderer> columnGroups;
    /**
     * Receives loose ColumnBox children; it is null until the first such column and is reset to
     * null by every explicit ColumnGroupRenderer.
     */
    private ColumnGroupRenderer implicitColumnGroup;

    /**
     * Chosen once in the constructor; measure, computeSize, render, onReset, adjustBy and getDepth
     * are all called on it.
     */
    private Renderer layoutAlgorithm;

    /**
     * Width left for the columns after borders and spacing. setContentWidth, setOuterWidth,
     * setLayoutWidth and the collapse-extra growers recompute it; onLayoutEnd and a Special layout
     * set it to 0.
     */
    public int columnsWidth;

    /**
     * -32768 is the "not measured" marker. This field holds the minimum from the layout algorithm,
     * and maxWidth holds the maximum. Both must be the marker before getMinimumWidth or
     * getMaxWidth measure again.
     */
    public int measuredMinWidth = -32768;
    public int maxWidth = -32768;

    /**
     * Sum of outer heights of captions not at the bottom, from the last layout. It shifts the
     * table's offset down and adds to getOuterHeight.
     */
    private int captionsAboveHeight;
    /**
     * Sum of outer heights of bottom captions from the last layout; it adds to getOuterHeight and
     * places bottom captions in paint and needsPageBreak.
     */
    private int captionsBelowHeight;
    boolean needsRelayout;

    /**
     * Read once from border-collapse; isTableLayout returns it, and it switches spacing, padding,
     * insets and offsets to their collapsed forms.
     */
    private boolean borderCollapse;

    /**
     * Extra room on each side for collapsed cell borders. The values only grow, through the
     * growCollapseExtra methods; left and right enter widths and the left offset, while top and
     * bottom enter the vertical insets and the top offset.
     */
    protected int collapseExtraLeft;
    protected int collapseExtraRight;
    protected int collapseExtraTop;
    protected int collapseExtraBottom;

    /**
     * Sized to the column count plus one on the first setColumnOffset call and never resized
     * afterwards.
     */
    int[] columnOffsets;

    /**
     * Flat list of column boxes across all groups, rebuilt by setRebuild; it stays null while
     * there are no column groups, and getColumnCount then returns 0.
     */
    Vector<ColumnRef> columnRefs;

    /**
     * -1 means the column count must be summed again. setRebuild resets it.
     */
    int cachedColumnCount = -1;
    /**
     * Horizontal position set by setOffsetX. paint and needsPageBreak push it, together with
     * getFloatOffsetY, before the table offset.
     */
    private float positionX;
    public boolean clearLeft;
    public boolean clearRight;

    /**
     * Cached total of rows in all groups, where 0 means not yet counted. recountRows clears it
     * before counting.
     */
    private int cachedRowCount;
    /**
     * Cached first row outside the header. It is never cleared, so once a row has been cached,
     * rows added in front of it later are not seen.
     */
    private TableRowBox firstNonHeaderRow;
    /**
     * The start value lies far below ordinary offsets, so the first layout call always runs in
     * full.
     */
    float lastLayoutWidth = -163840.0F;

    /**
     * Creates a new table renderer instance.
     *
     * @param tag The representing HTML element.
     */
    public TableBox(DocElement tag) {
        super(tag);
        // Fixed column layout is only used when table-layout is fixed and the width is not auto.
        // Every other table uses AutoTableLayout.
        if (CssKeyword.fixed == tag.getStyle().getCssValue("table-layout") && !getContainerWidth().isAuto()) {
            layoutAlgorithm = new FixedTableLayout(this);
        } else {
            layoutAlgorithm = new AutoTableLayout(this);
        }
        // Collapsed borders zero cell spacing and table padding and count only half of each outer
        // border, see the inset methods below.
        borderCollapse = (tag.getStyle().getCssValue("border-collapse") == CssKeyword.collapse);
    }

    @Override
    public void onFloatLayout() {
        // Resets the measured extents through onLayoutEnd, so the next width query measures the
        // table again.
        onLayoutEnd();
    }

    @Override
    public void onLayoutEnd2() {
        // Visits the header, the bodies and the footer in that order through getAllRows.
        for (RowBlock section : getAllRows()) {
            section.onLayoutEnd2();
        }
    }

    @Override
    public int getOrder() {
        // The result is the largest group order, or 0 when there are no groups or every order is
        // negative. Example: orders 2, 5 and 3 give 5.
        int order = 0;
        for (RowBlock section : getAllRows()) {
            order = Math.max(order, section.getOrder());
        }
        return order;
    }

    @Override
    public void onLayoutEnd() {
        // Setting both extents back to -32768 is what makes getMinimumWidth and calculateWidth
        // call layoutTable again; resetting only one would keep returning the cached value.
        columnsWidth = 0;
        measuredMinWidth = -32768;
        maxWidth = -32768;
    }

    /**
     * Routes each child by type and returns the box that now stands for it: the child itself, the
     * existing header for a second header group, whatever the receiving group's appendChild
     * returns, or null when the child is refused. A caller can therefore get back a box that
     * differs from the argument.
     */
    @Override
    public RenderBox appendChild(RenderBox child) {
        // Null children and children with display none are rejected with null.
        if (child == null || child.element.getDisplay() == CssKeyword.none) {
            return null;
        }
        if (child instanceof CaptionRender) {
             // A hidden caption is not kept and gets no parent, yet it is still returned to the
             // caller.
             if (child.element.getStyle().getCssValue("visibility")  != CssKeyword.hidden) {
                if (captions == null) captions = new ArrayList<CaptionRender>();
                captions.add((CaptionRender) child);
                child.setParent(this);
            }
        } else if (child instanceof RowBlock) {
            // Only the first header group is kept, later ones resolve to it
            if (headSection != null && child.getElement().getDisplay() == CssKeyword.tableHeaderGroup)
                return headSection;

            RowBlock section = (RowBlock) child;
            // The owner value is the number of rows in the groups already attached, recounted
            // because the cache may be stale.
            section.setRowOffset(this.recountRows());
            section.setParent(this);
            if (section.getElement().getDisplay() == CssKeyword.tableHeaderGroup) {
                headSection = section;
            } else if (section.getElement().getDisplay() == CssKeyword.tableFooterGroup) {
                footSection = section;
            } else {
                if (bodies == null) bodies = new ArrayList<RowBlock>();
                bodies.add(section);
            }
            // Clearing currentBody makes the next loose row or cell start a new anonymous group
            // instead of joining this explicit one.
            currentBody = null;
        } else if (child instanceof TableRowBox) {
            // The hasToc result decides between header and body for an anonymous group. Example: a
            // row with hasToc true starts a group that becomes the header; a following row with
            // hasToc false finds bodies null and opens a new body group; later rows of either kind
            // then join that body.
            boolean isRow = ((TableRowBox) child).hasToc();
            // A loose row with no open group starts an anonymous group. That group becomes the
            // header when the child is a table row, and otherwise becomes a body.
            if (currentBody == null) {
                createBody();
                // We only create an implicit header when the first row is table-row
                if (isRow) {
                    // This replaces any header set earlier, including an explicit header group.
                    headSection = currentBody;
                } else {
                    if (bodies == null) bodies = new ArrayList<RowBlock>();
                    bodies.add(currentBody);
                }
            } else if (bodies == null && !isRow) {
                bodies = new ArrayList<RowBlock>();
                createBody();
                bodies.add(currentBody);
            } else if (bodies == null && headSection == null && isRow) {
                // If no header, we initialize the header to the body's
                createBody();
                headSection = currentBody;
            }
            // We add child at the current body
            child = currentBody.appendChild(child);
        } else if (child instanceof TableCellBox || child instanceof PageBreakRender) {
            // Loose cells and page-break boxes go through the same anonymous-group logic, keyed on
            // the element tag instead of hasToc.
            RenderBox tableCell = child;
            if (currentBody == null) {
                // Tag names are compared by reference, so this relies on them being the shared
                // MarkupStrings constants. A loose TR reuses an existing header group.
                if (tableCell.getElement().getTag() == ElementKind.TR && headSection != null) {
                    // Reusing the header as currentBody means that later loose cells also join the
                    // header until an explicit group clears currentBody.
                    currentBody = headSection;
                } else {
                    createBody();
                }
                // For a TR tag this assignment either keeps the reused header or makes the new
                // group the header; any other tag adds the group to bodies.
                if (tableCell.getElement().getTag() == ElementKind.TR) {
                    headSection = currentBody;
                } else {
                    if (bodies == null) bodies = new ArrayList<RowBlock>();
                    bodies.add(currentBody);
                }
            }
            child = currentBody.appendChild(child);
        } else if (child instanceof TableBox) {
            // A nested table without an open group is wrapped in a new anonymous body.
            if (currentBody == null) {
                createBody();
                if (bodies == null) bodies = new ArrayList<RowBlock>();
                bodies.add(currentBody);
            }
            child = currentBody.appendChild(child);
        } else if (child instanceof BaseRenderBox) {
            // Other block boxes and text inside a table are dropped, and null tells the caller
            // that nothing was attached.
            return null;
        } else if (child instanceof TextRender) {
            return null;
        } else if (child instanceof ColumnGroupRenderer) {
            ColumnGroupRenderer group = (ColumnGroupRenderer) child;
            group.setParent(this);
            if (columnGroups == null) columnGroups = new ArrayList<ColumnGroupRenderer>();
            columnGroups.add(group);
            // An explicit column group ends the implicit one, so later loose columns start a new
            // implicit group.
            implicitColumnGroup = null;
        } else if (child instanceof ColumnBox) {
            ColumnBox column = (ColumnBox) child;
            if (columnGroups == null) columnGroups = new ArrayList<ColumnGroupRenderer>();
            // Loose column boxes are collected into one implicit group until the next explicit
            // group appears.
            if (implicitColumnGroup == null) {
                implicitColumnGroup = new ColumnGroupRenderer();
                columnGroups.add(implicitColumnGroup);
                implicitColumnGroup.setParent(this);
            }
            child = implicitColumnGroup.appendChild(column);
        }
        return child;
    }

    /**
     * Makes currentBody a fresh anonymous group whose row offset is the current total row count,
     * but does not store it in headSection or bodies; every caller does that itself, otherwise
     * layout and paint never reach the group.
     */
    public void createBody() {
        currentBody = new RowBlock();
        currentBody.setRowOffset(this.recountRows());
        currentBody.setParent(this);
    }

    /**
     * Searches the footer, then the last body, then the header for a last row, then pads that
     * row's column slots and aligns its cells vertically. An empty table gets no work beyond
     * padColumns returning true for the null row.
     */
    public void finishLastCell() {
        TableRowBox lastRow = null;
        RowBlock section = null;
        if (footSection != null) {
            section = footSection;
            lastRow = section.getLastRow();
        }
        if ((lastRow == null) && (bodies != null)) {
            // bodies is only ever created together with an add, so it is never empty here.
            section = bodies.get(bodies.size() - 1);
            lastRow = section.getLastRow();
        }
        if ((lastRow == null) && (headSection != null)) {
            section = headSection;
            lastRow = section.getLastRow();
        }
        // padColumns returns true for a null row. A last row with no cells gets its column slots
        // filled and is then fetched again, since ensureRowSlots may replace it.
        if (!padColumns(lastRow) && lastRow != null && section != null &&
                (lastRow.children == null || lastRow.children.size() == 0)) {
            section.ensureRowSlots();
            lastRow = section.getLastRow();
        }
        if (lastRow != null) {
            lastRow.alignChildrenVertically();
        }
    }

    /**
     * Extends the group with empty rows so that every cell starting in the given row reaches its
     * full span, then corrects spans that end short of the new row count. It returns whether any
     * row was appended; a null row returns true, so finishLastCell skips its padding branch.
     */
    private boolean padColumns(TableRowBox row) {
        if (row == null) return true;
        boolean allRowsAdded = false;
        RowBlock section = row.getContainer();
        // rowIndex is the row's position inside its own group. Example: a row with index 7 in a
        // group whose rowOffset is 5 reads slot row 2.
        int rowIndex = row.index - section.rowOffset;
        // rowCount counts rows in all groups, as rowIndex does, not only in this group.
        int rowCount = recountRows();
        for (int column = 0; column < getColumnCount(); column++) {
            RowBlock.Cell cell = section.getCellSlot(rowIndex, column);
            TableCellBox cellBox = cell.getLastToken();
            if (cellBox != null && !cell.leftSpanned) {
                // A cell starting in this row whose rowspan reaches past the current row count
                // gets empty rows appended. The new rows share the last row's element. Example: 3
                // rows and a cell in row 2 with rowspan 3 give maxRow 5, so rows 3 and 4 are
                // added.
                int maxRow = ((TableRowBox) cellBox.getParent()).index + cellBox.getColspan();
                for (; rowCount < maxRow; rowCount++) {
                    TableRowBox newRow = new TableRowBox(row.element);
                    newRow.setParent(section);
                    newRow.setIndex(rowCount);
                    section.rows.add(newRow);
                    allRowsAdded = true;
                }
            }
        }
        // The second pass only runs when rows were appended. It adjusts cells whose span ends
        // before the new row count.
        if (allRowsAdded) {
            for (int column = 0; column < getColumnCount(); column++) {
                RowBlock.Cell cell = section.getCellSlot(rowIndex, column);
                TableCellBox cellBox = cell.getLastToken();
                if (cellBox != null && !cell.leftSpanned) {
                    // Example: 6 rows after padding and a cell in row 2 with getColspan 2 give
                    // maxRow 4, so setRowspan receives 2 + 6 - 4 = 4.
                    int maxRow = ((TableRowBox) cellBox.getParent()).index + cellBox.getColspan();
                    if (maxRow < rowCount) {
                        cellBox.setRowspan(cellBox.getColspan() + rowCount - maxRow);
                    }
                }
            }
        }
        return allRowsAdded;
    }

    /**
     * Never negative. With a total spacing of 12, a width of 100 gives 88 and a width of 5 gives
     * 0.
     */
    int contentWidthAt(int width) {
        return Math.max(0, width - getTotalSpacing());
    }

    /**
     * Measures the table and stores both extents. setRebuild(true) runs first so the column
     * references and the cached column count match the current column groups before the algorithm
     * measures. Example: a measured 200 to 400 with a spacing sum of 10 becomes 210 to 410 before
     * computeSize.
     */
    void layoutTable(float availableWidth) throws ForcedTerminationException {
        setRebuild(true);
        // The measure's minimum goes into measuredMinWidth and its maximum into maxWidth. Both grow
        // by the full horizontal spacing before the layout algorithm computes the final size.
        Extent measure = layoutAlgorithm.measure(availableWidth);
        maxWidth = (int) measure.getMax();
        measuredMinWidth = (int) measure.getMin();
        // add table padding and spacing 
        float spacing = getTotalSpacingSum();
        maxWidth += spacing;
        measuredMinWidth += spacing;
        Extent size = layoutAlgorithm.computeSize(maxWidth, measuredMinWidth);
        maxWidth = (int) size.getMax();
        measuredMinWidth = (int) size.getMin();
        CssStyle style = element.getStyle();
        // A positive absolute max-inline-size raises both values to at least its content width. An
        // absolute min-inline-size caps them, using contentWidthAt so that borders and padding are
        // excluded.
        if (style.getMaxInlineSize().isAbsolute()
                && style.getMaxInlineSize().resolveFloat(availableWidth, element) > 0.0F) {
            // Example: an absolute max-inline-size of 500 with a total spacing of 12 lifts any
            // extent below 488 to 488.
            measuredMinWidth = Math.max(measuredMinWidth, contentWidthAt(style.getMaxInlineSize().resolveInt(availableWidth, element)));
            maxWidth = Math.max(maxWidth, contentWidthAt(style.getMaxInlineSize().resolveInt(availableWidth, element)));
        }
        if (style.getMinInlineSize().isAbsolute()) {
            // Applied after the max-inline-size step, so when both are set this cap has the last
            // word.
            measuredMinWidth = Math.min(measuredMinWidth, contentWidthAt(style.getMinInlineSize().resolveInt(availableWidth, element)));
            maxWidth = Math.min(maxWidth, contentWidthAt(style.getMinInlineSize().resolveInt(availableWidth, element)));
        }
    }

    @Override
    public int getMinimumWidth(float availableWidth) throws ForcedTerminationException {
        // The first caller's width is used for the measurement; later calls with other widths get
        // the cached value until onLayoutEnd or a Special layout resets the markers.
        if (measuredMinWidth == -32768 && maxWidth == -32768) {
            layoutTable(availableWidth);
        }
        return measuredMinWidth;
    }

    @Override
    public int calculateWidth(float availableWidth) throws ForcedTerminationException {
        if (measuredMinWidth == -32768 && maxWidth == -32768) {
            layoutTable(availableWidth);
        }
        // Returns the measured maximum, not the width set by layout.
        return maxWidth;
    }

    /**
     * collapseExtraLeft and collapseExtraRight are 0 until the growCollapseExtra methods raise
     * them.
     */
    @Override
    public int getPreferredWidth(float parentContentWidth) throws ForcedTerminationException {
        // The preferred width is the maximum plus both margins and both spacing values.
        return calculateWidth(parentContentWidth) + getBorderLeft(parentContentWidth) + getBorderRight(parentContentWidth) + collapseExtraLeft + collapseExtraRight;
    }

    /**
     * Runs in this order: optional reset, content height, width resolution, measure and render on
     * the algorithm, group layout stacked top to bottom, remainder distribution, captions, child
     * token layout, page-break styles and bounds. Every pushBox on out is matched by a popBox
     * before any return.
     */
    @Override
    public LineBreakResult layout(LayoutPhase phase) throws IOException {
        LayoutState out = getOutput();
        int space = getRowSpacing();
        out.checkTermination();
        // The width is truncated to int, so availableWidth and lastLayoutWidth only ever hold
        // whole values.
        availableWidth = (int) out.currentWidth();
        // Special keeps the old columns width and passes it to the layout algorithm after the
        // reset. The measured minimum and maximum are set back to -32768, so the next query
        // measures again.
        if (phase == LayoutPhase.Special) {
            float oldColumnsWidth = getColumnsWidth();
            measuredMinWidth = -32768;
            maxWidth = -32768;
            contentWidth = 0.0F;
            outerWidth = 0;
            columnsWidth = 0;
            onLayoutEnd2();
            layoutAlgorithm.onReset();
            layoutAlgorithm.adjustBy(oldColumnsWidth);
        } else if (availableWidth == lastLayoutWidth && phase != LayoutPhase.ApplyComputed && phase != LayoutPhase.AlignPercentual) {
            return LineBreakResult.OK;
        }
        lastLayoutWidth = availableWidth;
        // resolveContentHeight fills resolvedHeight; a positive result gains two row spacings, so
        // 200 with spacing 2 becomes 204. measuredHeight keeps this value for the remainder step
        // below.
        resolvedHeight = 0;
        resolveContentHeight(out);
        if (resolvedHeight > 0) resolvedHeight += 2 * space;
        int measuredHeight = resolvedHeight;
        setRebuild(true);

        // With an auto margin, the stored side width is zeroed before widths are resolved.
        // updateBounds subtracts it from outerWidth again, so auto margins never count toward the
        // table's width.
        if (getElement().getStyle().getMarginLeftValue().isAuto())
            marginLeftOverride = 0;
        if (getElement().getStyle().getMarginRight().isAuto())
            marginRightOverride = 0;
        // TABLE elements resolve widths against 2 units less than the available width; other tags
        // use it unchanged.
        resolveWidths(availableWidth + (element.getTag() == ElementKind.TABLE ? -2 : 0));
        float parentWidth = availableWidth;
        float parentHeight = availableHeight;
        // captionsAboveHeight still holds the previous layout's value here, 0 on the first pass;
        // it is refreshed after the captions are laid out below.
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight) + captionsAboveHeight);
        // measure runs again at the parent width before render places the columns and fills
        // columnOffsets.
        layoutAlgorithm.measure(parentWidth);
        layoutAlgorithm.render(phase, out);
        out.pushBox(offset);
        int height = 0;
        if (headSection != null) {
            out.checkTermination();
            // The header always starts at y 0 inside the content box, and height then holds its
            // height plus one row spacing.
            headSection.offset = new FloatPoint(0, height);
            out.pushBox(headSection.offset);
            // Row groups are laid out in ApplyComputed unless the phase is MaxWidth or Special,
            // which pass through unchanged.
            LayoutPhase filter = phase;
            if (filter != LayoutPhase.MaxWidth && filter != LayoutPhase.Special) {
                filter = LayoutPhase.ApplyComputed;
            }
            headSection.layout(filter);
            out.popBox();
            height = height + headSection.getResolvedHeight() + space;
        }
        // The table offset is popped after the header and pushed again for the bodies and footer.
        // Each group's offset is relative to the content box, and height accumulates group heights
        // plus row spacing.
        out.popBox();
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight) + captionsAboveHeight);
        out.pushBox(offset);
        if (bodies != null) {
            for (RowBlock section : bodies) {
                out.checkTermination();
                section.offset = new FloatPoint(0, height);
                out.pushBox(section.offset);
                LayoutPhase filter = phase;
                if (filter != LayoutPhase.MaxWidth && filter != LayoutPhase.Special) {
                    filter = LayoutPhase.ApplyComputed;
                }
                section.layout(filter);
                out.popBox();
                height = height + section.getResolvedHeight() + space;
            }
        }
        if (footSection != null) {
            out.checkTermination();
            footSection.offset = new FloatPoint(0, height);
            out.pushBox(footSection.offset);
            LayoutPhase filter = phase;
            if (filter != LayoutPhase.MaxWidth && filter != LayoutPhase.Special) {
                filter = LayoutPhase.ApplyComputed;
            }
            footSection.layout(filter);
            out.popBox();
            height = height + footSection.getResolvedHeight() + space;
        }
        // This relies on layoutAlgorithm.render having filled columnOffsets through
        // setColumnOffset. The last entry is the right edge of the last column.
        setLayoutWidth(columnOffsets[columnOffsets.length - 1] + getColumnSpacing() * 2);
        // Any space that the measured extent exceeds the groups' height plus insets is handed to
        // the row groups. Example: measured height 300, height 250, insets 10 give a remainder of 40. If the
        // first body takes 30, newRemainder is 10 and the height becomes 250 + 30 + space. Offsets
        // are recomputed because group heights changed.
        if (measuredHeight > height + getVerticalInsets(parentWidth)) {
            int remainder = measuredHeight - height - getVerticalInsets(parentWidth);
            int newRemainder = distributeRemainder(remainder, out);
            // The return value is not used here; only the moved group offsets matter.
            computeOffsetsTotal();
            setResolvedHeight(height + remainder - newRemainder + space);
        } else {
            // Without spare space the height is the stacked groups plus one extra row spacing.
            setResolvedHeight(height + space);
        }
        out.popBox();
        // Captions are laid out with fitting forced on and the available width narrowed to the
        // table's outer width minus margins and spacing. Both settings are restored afterwards.
        // Bottom captions add to captionsBelowHeight, and the others add to captionsAboveHeight.
        if (captions != null) {
            boolean fitting = out.cannotStretch;
            out.cannotStretch = true;
            out.pushWidth(getOuterWidth() - getBorderLeft(parentWidth) - getBorderRight(parentWidth) - collapseExtraLeft - collapseExtraRight);
            captionsBelowHeight = 0;
            captionsAboveHeight = 0;
            for (CaptionRender captionBox : captions) {
                out.checkTermination();
                captionBox.layout(phase);
                if (captionBox.isCaptionAtBottom()) {
                    captionsBelowHeight += captionBox.getOuterHeight();
                } else {
                    captionsAboveHeight += captionBox.getOuterHeight();
                }
            }
            out.popWidth();
            out.cannotStretch = fitting;
        }
        // The offset is recomputed because captionsAboveHeight now includes the captions placed above the
        // table.
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight) + captionsAboveHeight);
        // When stretching is allowed and the table is wider than the available width, a result
        // carrying the outer width is returned before child layout, page-break styles and the
        // bounds update run.
        if (!out.cannotStretch && getOuterWidth() > availableWidth) {
            return new LineBreakResult(getOuterWidth());
        }
        // Percentual height alignment skips the final child layout
        if (phase != LayoutPhase.AlignPercentual)
            layoutChildren(out);
        handlePageBreakStyles(out);
        if (border != null) {
            border.ascent = getBaselineOffset(out);
        }
        // updateBounds changes the margin overrides, so the offset is computed again after it;
        // setLayoutWidth with the current width then recomputes outerWidth and columnsWidth from
        // the final insets.
        updateBounds(parentWidth);
        offset = new FloatPoint(computeLeftOffset(parentWidth), computeTopOffset(parentHeight) + captionsAboveHeight);
        setLayoutWidth((int) getLayoutWidth());
        return LineBreakResult.OK;
    }

    /**
     * The header keeps its offset. Each body and the footer are placed below the previous group
     * plus row spacing. Example: a header at 0 with height 20 and spacing 2 puts the first body at
     * 22.
     */
    public int computeOffsetsTotal() {
        // Returns the bottom of the last group plus one row spacing, or 0 for a table with no
        // groups. Only body and footer offsets are rewritten.
        int offset = 0;
        int space = getRowSpacing();
        if (headSection != null) {
            offset = (int) headSection.offset.getY() + headSection.getResolvedHeight() + space;
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                section.offset = new FloatPoint(0, offset);
                offset = (int) section.offset.getY() + section.getResolvedHeight() + space;
            }
        }
        if (footSection != null) {
            footSection.offset = new FloatPoint(0, offset);
            offset = (int) footSection.offset.getY() + footSection.getResolvedHeight() + space;
        }
        return offset;
    }


    @Override
    public int getBreakPenalty() {
        return 0;
    }

    /**
     * Repositions the groups for a pending break at limit and splits only the groups it crosses,
     * then records the new height and sets the flag when the limit cuts through the table. Every
     * return pops what was pushed and returns the output's top offset.
     */
    @Override
    public int getPendingOffset(Placement limit) throws IOException {
        PageRenderer out = (PageRenderer) getOutput();
        // There is nothing to split when there is no limit or the limit is this table's own break.
        if (limit == null || limit.box == this) {
            return (int) out.getTopOffset();
        }
        int space = getRowSpacing();
        // Captions are handed the limit first, and their return values are ignored.
        if (captions != null) {
            for (CaptionRender captionBox : captions) {
                out.checkTermination();
                captionBox.getPendingOffset(limit);
            }
        }
        out.pushBox(offset);
        int limitY = limit.getPosition();
        out.pushBox(new FloatPoint(0, space));
        // top is the page Y of the first group's top edge, after the table offset and one row
        // spacing.
        float top = out.getPosition().getY();
        int sectionY = 0;
        int height = 0;
        if (headSection != null) {
            out.checkTermination();
            // Keeps the header from being stranded at a page bottom. The first body row must be
            // keep-together, the limit must fall inside the header band, and header plus row must
            // fit within out.getWidth(). When all three hold, the whole table is moved just below
            // the limit, the two pushed items are popped, and pending output is discarded.
            int header = getHeaderHeight(false);
            // Heading section. We try to avoid the header to appear alone at the bottom of the page, if a break occurs later.
            if (!limit.containsBox(this)) {
                TableRowBox row = getFirstNonHeaderRow();
                boolean breakBefore = row == null ? false : row.isPageBreakInside();
                int rowBreak = row == null ? 0 : row.getOuterHeight();
                // Example: top 100, header 40, spacing 2 and a limit of 120 fall inside the band
                // from 100 to 142; with a first row of 30 and 70 below getAvailableWidth, the
                // table offset becomes 120 - 100 + 1 = 21.
                if (breakBefore && limitY > top && limitY < top + header + space && rowBreak < limitY && header + rowBreak < out.getAvailableWidth()) {
                    offset.setY(limitY - top + 1);
                    out.popBox();
                    out.popBox();
                    out.resetCurrentBox();
                    return (int) out.getTopOffset();
                }
            }
            headSection.getPendingOffset(limit);
            // header from getHeaderHeight(false) already holds one row spacing, and another is
            // added here. Example: header offset 0, header height 20 and spacing 2 put the first
            // body at 24.
            sectionY = (int) headSection.offset.getY() + header + space;
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                out.checkTermination();
                section.offset = new FloatPoint(0, sectionY);
                // A body group is only split when the limit's Y lies within its vertical span.
                // Every group is still repositioned, so later offsets remain consistent.
                boolean hit = (limitY >= top + section.offset.getY() && limitY <= top + section.offset.getY() + section.getResolvedHeight()) ? true : false;
                if (hit) {
                    section.getPendingOffset(limit);
                }
                sectionY = (int) section.offset.getY() + section.getResolvedHeight() + space;
            }
        }
        if (footSection != null) {
            out.checkTermination();
            footSection.offset = new FloatPoint(0, sectionY);
            // The footer is always given the limit, unlike the bodies, which only receive it when
            // hit.
            footSection.getPendingOffset(limit);
            sectionY = (int) footSection.offset.getY() + footSection.getResolvedHeight() + space;
        }
        out.popBox();
        out.popBox();
        // One trailing row spacing is added only when some group exists. An empty table gets
        // height 0.
        if (sectionY > 0) sectionY += space;
        setResolvedHeight(sectionY);
        // The flag is set only when the limit cuts through the table, not when it merely touches
        // the top or bottom edge.
        if (limitY > top && limitY < top + getOuterHeight()) {
            setFlag(true);
        }
        if (border != null) {
            // The baseline is handed to the container after the height change, as in layout.
            border.ascent = getBaselineOffset(out);
        }
        return (int) out.getTopOffset();
    }

    /**
     * Records page breaks for this table in pageBreaks and returns OK when the part from position
     * to position + lineWidth needs none; otherwise the first incomplete result, from a
     * table-level break, a caption or a group, is returned at once.
     */
    @Override
    public LineBreakResult renderRange(List<Placement> pageBreaks, int position, int lineWidth) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        PageRenderer out = (PageRenderer) getOutput();
        out.checkTermination();

        // A keep-together table that would overrun position + lineWidth gets a break before it,
        // but only if it fits within out.getWidth() at all. A table taller than that falls through
        // to the normal row-by-row split. The same break is not recorded twice.
        if (isPageBreakInside()) {
            out.pushBox(offset);
            if (out.getPosition().getY() + getOuterHeight() > position + lineWidth
                    && getOuterHeight() < out.getAvailableWidth()) {
                Placement item = createBreak(true, 0);
                // When the same break is already listed, the method still returns straight away
                // with OK, so a keep-together table never falls through to the row-by-row split
                // while it overruns.
                if (!out.containsEntry(item)) {
                    // A break before ourselves
                    pageBreaks.add(item);
                    result = new LineBreakResult(1, out);
                }
                out.popBox();
                return result;
            }
            out.popBox();
        }
        TableRowBox row = getFirstNonHeaderRow();
        int header = getHeaderHeight(true);
        if (header > 0 && row != null) {
            // The header and the first body row must start on the same page. When they do not fit
            // and would fit on a fresh page, a break before the table is requested. When the
            // header alone takes more than four fifths of the page, the break instead reserves the
            // space that remains on this page.
            int headerWithRow = header + row.getOuterHeight() + getRowSpacing();
            out.pushBox(offset);
            float breakY = out.getPosition().getY();
            // Example: header 40, first row 30 and spacing 2 need 72; at breakY 700 with a limit
            // of 750 they overrun. With getAvailableWidth 900 they fit a fresh page, so a break is
            // added; had the pair not fit in 900 and the header exceeded 720, the break would
            // reserve 50.
            if (breakY + headerWithRow >= position + lineWidth) {
                if (headerWithRow < out.getAvailableWidth()) {
                    // A break before ourselves
                    pageBreaks.add(createBreak(true, 0));
                    out.popBox();
                    return new LineBreakResult(1, out);
                } else if (header > out.getAvailableWidth() * 4f / 5) {
                    // try to reserve some space for the header if we can't fit anyway
                    pageBreaks.add(createBreak(true, (int) (position + lineWidth - breakY)));
                    out.popBox();
                    return new LineBreakResult(1, out);
                }
            }
            out.popBox();
        }
        if (captions != null) {
            for (CaptionRender captionBox : captions) {
                out.checkTermination();
                result = captionBox.renderRange(pageBreaks, position, lineWidth);
                // An incomplete caption stops the whole range at once. Below, each incomplete row
                // group first pops both pushed items before returning.
                if (result != LineBreakResult.OK) return result;
            }
        }
        out.pushBox(offset);
        // This row spacing push matches the one in getPendingOffset, so the groups render at the
        // positions computed there.
        out.pushBox(new FloatPoint(0, getRowSpacing()));
        if (headSection != null) {
            out.checkTermination();
            result = headSection.renderRange(pageBreaks, position, lineWidth);
            if (result != LineBreakResult.OK) {
                out.popBox();
                out.popBox();
                return result;
            }
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                out.checkTermination();
                result = section.renderRange(pageBreaks, position, lineWidth);
                if (result != LineBreakResult.OK) {
                    out.popBox();
                    out.popBox();
                    return result;
                }
            }
        }
        if (footSection != null) {
            out.checkTermination();
            result = footSection.renderRange(pageBreaks, position, lineWidth);
            if (result != LineBreakResult.OK) {
                out.popBox();
                out.popBox();
                return result;
            }
        }
        out.popBox();
        out.popBox();
        return result;
    }


    /**
     * Lays out the tokens of all row groups.
     */
    public void layoutChildren(LayoutState out) throws IOException {
        // Captions are not included here; layout lays them out itself.
        out.pushBox(offset);
        if (headSection != null) {
            headSection.layoutTokens(out);
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                section.layoutTokens(out);
            }
        }
        if (footSection != null) {
            footSection.layoutTokens(out);
        }
        out.popBox();
    }

    @Override
    public int getAbsoluteY() {
        if (getParent() != null) {
            // The value sums the owner's height, the table's own Y offset, the row spacing and the
            // parent's value. At the root, offset must already be set.
            return (border != null ? (int) border.dimensions.getOffset() : 0) +
            (offset != null ? (int) offset.getY() : 0) +
                    getRowSpacing() + getParent().getAbsoluteY();
        }
        return (int) offset.getY();
    }

    @Override
    public int getAbsoluteX() {
        // Mirrors getAbsoluteY horizontally: container start, table x offset, column spacing and
        // the parent's absolute x. At the root, offset must already be set.
        if (getParent() != null) {
            return (border != null ? (int) border.dimensions.getStart() : 0) +
            (offset != null ? (int) offset.getX() : 0)
                    + getColumnSpacing() + getParent().getAbsoluteX();
        }
        return (int) offset.getX();
    }

    /**
     * Hands the remainder to the first body, or else to the header or footer.
     *
     * @param remainder the space to distribute
     * @param p         the current layout
     * @return the part of the remainder that was not used
     */
    int distributeRemainder(int remainder, LayoutState p) {
        if (remainder <= 0) {
            return remainder;
        }
        // Only the first body receives the remainder. The header receives it when there are no
        // bodies, and the footer only when there is neither.
        if (bodies != null && bodies.size() > 0) {
            // Example: a remainder of 40 of which the first body's adjustHeight takes 30 leaves 10
            // for the caller.
            remainder -= bodies.get(0).adjustHeight(remainder);
        } else {
            if (headSection != null) {
                remainder -= headSection.adjustHeight(remainder);
            } else if (footSection != null) {
                remainder -= footSection.adjustHeight(remainder);
            }
        }
        return remainder;
    }

    /**
     * Returns true as a table is a table box.
     *
     * @return true
     */
    @Override
    public boolean isTableCell() {
        // Because this is always true, the four padding getters return 0 whenever borders are
        // collapsed.
        return true;
    }


    /**
     * Sets the content width for the available width, applies the max and min width lengths, marks
     * enclosing cells when any width is a percentage, and recomputes the margins through
     * updateBounds.
     */
    private void resolveWidths(int availableWidth) throws ForcedTerminationException {
        float availableSpace = availableWidth;
        boolean needsUpdate = false;
        Length capWidth = element.getWidth();
        // Only TD and TABLE tags size from their lengths and measured widths; any other tag takes
        // the whole available width.
        if (element.getTag() == ElementKind.TD || element.getTag() == ElementKind.TABLE) {
            int width = (int) resolveLength(capWidth, availableSpace);
            // A positive width length is used as is. Otherwise the width is the layout minimum
            // plus spacing, raised to the cell width limit and capped by the available space minus
            // margins and spacing. Example: available 500 and insets 20 give a cap of 480. A
            // minimum of 300 + 10 and a limit of 200 then give 310.
            if (width > 0) {
                // A positive resolved width is taken as the width inside the borders, since
                // setContentWidth adds the borders to form the outer width.
                setContentWidth(width);
            } else {
                // max is the available width less both borders and both collapse extras, floored
                // at 0.
                int max = Math.max(0, availableWidth - (getBorderLeft(availableSpace) + collapseExtraLeft + (getBorderRight(availableSpace) + collapseExtraRight)));
                setContentWidth(Math.min(max, calculateWidth(availableSpace)));
                int minForContent = calculateWidth(availableSpace);
                setContentWidth(Math.min(max, Math.max(layoutAlgorithm.getDepth() + getTotalSpacingSum(), minForContent)));
            }
        } else {
            setContentWidth((int) availableSpace);
        }
        // needsUpdate collects whether the width, the max width or the min width is a percentage.
        needsUpdate |= getContainerWidth().isPercent();
        Length left = getMaxWidth();
        // A positive left length caps the inner width, and a positive right length raises it.
        if (!left.isUndefined() && !left.isUndefined()) {
            int width = (int) resolveLength(left, availableSpace);
            if (width > 0) {
                // Example: an inner width of 600 and a max width of 450 give 450.
                setContentWidth(Math.min((int) getInnerWidth(), width));
            }
        }
        needsUpdate |= left.isPercent();
        Length right = getMinWidth();
        if (!right.isUndefined() && !right.isUndefined()) {
            int width = (int) resolveLength(right, availableSpace);
            if (width > 0) {
                // Example: an inner width of 300 and a min width of 400 give 400; min width is
                // applied after max width, so it wins when they conflict.
                setContentWidth(Math.max((int) getInnerWidth(), width));
            }
        }
        needsUpdate |= right.isPercent();
        // Percentage lengths mark enclosing table cells collapsible. The walk stops at a cell that
        // is already marked, since everything above it was marked before, or at a box without an
        // element.
        if (needsUpdate) {
            RenderBox parent = getParent();
            while (parent != null && parent.element != null) {
                if (parent instanceof TableCellBox) {
                    if (((TableCellBox) parent).collapsible) break;
                    ((TableCellBox) parent).collapsible = true;
                }
                parent = parent.getParent();
            }
        }
        updateBounds(availableSpace);
    }

    /**
     * Auto margins are taken out of outerWidth before computeMargins produces the new start and
     * end margins. Example: an auto left margin of 50 with outerWidth 600 leaves 550 and a zero
     * override until the new margins are stored.
     */
    private void updateBounds(float availableSpace) {
        Length w = getContainerWidth();
        if (getElement().getStyle().getMarginLeftValue().isAuto()) {
            outerWidth -= marginLeftOverride;
            marginLeftOverride = 0;
        }
        if (getElement().getStyle().getMarginRight().isAuto()) {
            outerWidth -= marginRightOverride;
            marginRightOverride = 0;
        }
        // An available width above 16383 counts as unbounded and is passed as 0.
        Span dim = computeMargins(getParent(), availableSpace > 16383.0F ? 0 : availableSpace, getInnerWidth());
        marginRightOverride = (int) dim.end;
        marginLeftOverride = (int) dim.start;
    }

    protected float resolveLength(Length length, float available) {
        // Widths above 16383 are treated as unbounded, so a percentage of them resolves to 0.
        // updateBounds passes 0 for the same threshold.
        if (!length.isUndefined() && length.isPercent() && available > 16383.0F) {
            return 0;
        }
        return length.resolveInt(available, element);
    }

    @Override
    public int getFloatOffsetY() {
        // Example: a container ascent of 30 and a baseline offset of 24 give 6; without a
        // container the shift is 0.
        return border == null ? 0 : border.ascent - getBaselineOffset(null);
    }

    /**
     * Paints the outer borders of the table.
     *
     * @param g The target output.
     */
    @Override
    protected void paintBorders(PageRenderer g) throws IOException {
        // Draws the table's outer border for the output's current borderWidthFilter pass. It
        // resolves each side's width and style, decides which sides the pass enables, computes the
        // outer and inner edge points, clips them to the page, and then draws either one shape for
        // four identical sides or each side on its own.
        if (!isVisible())
            return;

        // All widths and paddings below are resolved against the content width.
        float limit = contentWidth;

        float borderLeftWidthTmp = getBorderLeft(limit);
        float borderTopWidthTmp = super.getBorderTop(limit);
        float borderRightWidthTmp = getBorderRight(limit);
        float borderBottomWidthTmp = super.getBorderBottom(limit);

        // Styles are read as strings, and a missing style counts as none.
        String borderLeftStyle = element.getStyle().getStringOr("border-left-style", "none");
        String borderRightStyle = element.getStyle().getStringOr("border-right-style", "none");
        String borderTopStyle = element.getStyle().getStringOr("border-top-style", "none");
        String borderBottomStyle = element.getStyle().getStringOr("border-bottom-style", "none");

        // A border whose width is auto but whose style is set is drawn 1 unit wide. The checks for
        // "none" below run afterwards and set such sides back to 0, so this order matters.
        if (element.getBorder().left.isAuto() && element.getStyle().getCssValue("border-left-style") != null) {
            borderLeftWidthTmp = 1;
        }
        if (element.getBorder().top.isAuto() && element.getStyle().getCssValue("border-top-style") != null) {
            borderTopWidthTmp = 1;
        }
        if (element.getBorder().right.isAuto() && element.getStyle().getCssValue("border-right-style") != null) {
            borderRightWidthTmp = 1;
        }
        if (element.getBorder().bottom.isAuto() && element.getStyle().getCssValue("border-bottom-style") != null) {
            borderBottomWidthTmp = 1;
        }
        // set border width to zero if necessary
        if ("none".equals(borderLeftStyle)) {
            borderLeftWidthTmp = 0;
        }
        if ("none".equals(borderTopStyle)) {
            borderTopWidthTmp = 0;
        }
        if ("none".equals(borderRightStyle)) {
            borderRightWidthTmp = 0;
        }
        if ("none".equals(borderBottomStyle)) {
            borderBottomWidthTmp = 0;
        }
        // determine borders to use for rendering
        boolean borderLeftEnabled = false,
                borderTopEnabled = false,
                borderRightEnabled = false,
                borderBottomEnabled = false;

        // The border pass is chosen by g.borderWidth. A value of 0 marks the first collapsed pass:
        // it records all four widths in g.alphaValues for later passes and enables each side whose
        // width is exactly 1. A value of -1 marks separated borders, where each side
        // with a positive width is drawn. Any other value is a later collapsed pass, handled by
        // the checks below.
        if (g.borderWidthFilter == 0) {
            // The collected widths go into a set, so equal widths lead to a single later pass.
            if (g.pageBreaks == null) {
                g.pageBreaks = new HashSet<>();
            }
            // collect the border widths for later passes
            g.pageBreaks.add(new Float(borderTopWidthTmp));
            g.pageBreaks.add(new Float(borderBottomWidthTmp));
            g.pageBreaks.add(new Float(borderLeftWidthTmp));
            g.pageBreaks.add(new Float(borderRightWidthTmp));
            // Example: a left side of 1 and a top of 3 enable only the left side now; the top
            // waits for the pass whose filter is 3.
            borderLeftEnabled = borderLeftWidthTmp == 1;
            borderTopEnabled = borderTopWidthTmp == 1;
            borderRightEnabled = borderRightWidthTmp == 1;
            borderBottomEnabled = borderBottomWidthTmp == 1;
        } else if (g.borderWidthFilter == -1) {
            borderLeftEnabled = (borderLeftWidthTmp > 0);
            borderTopEnabled = (borderTopWidthTmp > 0);
            borderRightEnabled = (borderRightWidthTmp > 0);
            borderBottomEnabled = (borderBottomWidthTmp > 0);
        }

        // In a later collapsed pass, only the sides whose width equals the pass width are drawn.
        // Each width is painted once, in its own pass, and wider borders are painted over narrower
        // ones.
        if (g.borderWidthFilter == borderLeftWidthTmp && borderLeftWidthTmp > 0) {
            borderLeftEnabled = true;
        }
        if (g.borderWidthFilter == borderRightWidthTmp && borderRightWidthTmp > 0) {
            borderRightEnabled = true;
        }
        if (g.borderWidthFilter == borderTopWidthTmp && borderTopWidthTmp > 0) {
            borderTopEnabled = true;
        }
        if (g.borderWidthFilter == borderBottomWidthTmp && borderBottomWidthTmp > 0) {
            borderBottomEnabled = true;
        }
        // if no border is active -> return
        if (!borderLeftEnabled && !borderRightEnabled && !borderTopEnabled && !borderBottomEnabled) {
            return;
        }

        // collect the outer points of the outer rectangle (which are the
        // inner points in terms of border width)
        int[] x = new int[4];
        int[] y = new int[4];

        // tx and ty come from the output's current position; the paddings are subtracted from it
        // to reach the border edges.
        FloatPoint offset = g.getPosition();
        int tx = (int) offset.getX();
        int ty = (int) offset.getY();
        boolean collapsed = isTableLayout();

        // Two fixed colors feed selectBorderColor as fallbacks, and defBorderColor is the starting
        // fallback for the left side.
        RgbaColor gray = new RgbaColor(0xECE9D8);
        RgbaColor gray2 = new RgbaColor(0xACA899);
        RgbaColor defBorderColor = gray2;

        RgbaColor lc = g.getColor();
        int rw, rh;
        // rh is the measured content extent kept in resolvedHeight. Collapsed tables widen by one unit so
        // the right border meets the last cell's border.
        rw = (int) contentWidth + (collapsed ? 1 : 0);
        rh = resolvedHeight;
        // With collapsed borders the border straddles the box edge. The outer point moves half the
        // width outward (rounded up) and the inner point moves half inward (rounded down).
        // Example: a width of 3 gives 2 outward and 1 inward. Separated borders lie fully outside
        // the padding edge.
        x[0] = tx - getPaddingLeft(limit) - (int) (collapsed ? (borderLeftWidthTmp + 1) / 2 : borderLeftWidthTmp);
        x[1] = tx - getPaddingLeft(limit) + (int) (collapsed ? borderLeftWidthTmp / 2 : 0);
        x[2] = tx + rw + getPaddingRight(limit) - (int) (collapsed ? (borderRightWidthTmp + 1) / 2 : 0);
        x[3] = tx + rw + getPaddingRight(limit) + (int) (collapsed ? borderRightWidthTmp / 2 : borderRightWidthTmp);
        y[0] = ty - getPaddingTop(limit) - (int) (collapsed ? (borderTopWidthTmp + 1) / 2 : borderTopWidthTmp);
        y[1] = ty - getPaddingTop(limit) + (int) (collapsed ? borderTopWidthTmp / 2 : 0);
        y[2] = ty + rh + getPaddingBottom(limit) - (int) (collapsed ? (borderBottomWidthTmp + 1) / 2 : 0);
        y[3] = ty + rh + getPaddingBottom(limit) + (int) (collapsed ? borderBottomWidthTmp / 2 : borderBottomWidthTmp);
        // A negative top edge is pushed down by one, so a border starting just above the page
        // still shows its first line.
        if (y[0] < 0) {
            y[0]++;
            y[1]++;
        }

        // nothing to draw when the table starts below the page
        if (!g.isComplete() && y[0] >= g.getAvailableWidth() - 1)
            return;

        // nothing to draw when the table ends above the page
        if (!g.isComplete() && y[2] < 0)
            return;

        // When even the inner bottom edge lies past the page, the bottom is clamped to the last
        // line and the bottom border is turned off, since the table continues on the next page.
        // When only the outer edge overruns, the border is kept but moved up inside the page.
        if (g.getAvailableWidth() > 0 && y[2] > g.getAvailableWidth()) {
            // Example: a limit of 800 with an inner bottom of 810 pins both bottom points to 799.
            y[3] = (int) (g.getAvailableWidth() - 1);
            y[2] = y[3];
            borderBottomEnabled = false;
        } else if (g.getAvailableWidth() > 0 && y[3] > g.getAvailableWidth()) {
            // Example: a limit of 800, an outer bottom of 802 and a bottom width of 3 give 799 and
            // 796.
            y[3] = (int) (g.getAvailableWidth() - 1);
            y[2] = y[3] - (int) borderBottomWidthTmp;
        }

        // Radii are computed for the padding box; a null result selects the square-corner paths
        // below.
        int[][] corners = computeRadii(rw + getPaddingLeft(limit) + getPaddingRight(limit), rh + getPaddingTop(limit) + getPaddingBottom(limit));
        // Each side's fallback color is chained from the previous side's fallback: left, then
        // right, then top, then bottom. An explicit border-*-color always overrides it. Changing
        // this order changes the defaults of the later sides.
        RgbaColor blca = selectBorderColor(defBorderColor, gray, defBorderColor, "border-left-style", borderLeftStyle);
        RgbaColor lca = element.getStyle().getColor("border-left-color", blca);
        RgbaColor brca = selectBorderColor(defBorderColor, gray, blca, "border-right-style", borderRightStyle);
        RgbaColor bra = element.getStyle().getColor("border-right-color", brca);
        RgbaColor btca = selectBorderColor(defBorderColor, gray, brca, "border-top-style", borderTopStyle);
        RgbaColor bta = element.getStyle().getColor("border-top-color", btca);
        RgbaColor bbca = selectBorderColor(defBorderColor, gray, btca, "border-bottom-style", borderBottomStyle);
        RgbaColor bba = element.getStyle().getColor("border-bottom-color", bbca);
        float restore = g.getLineWidth();

        // The title background is opened before the borders and closed with endBackground at the
        // end of this method, so the borders are painted inside it.
        boolean hasTitle = isTitleVisible(g);
        if (hasTitle) {
            g.beginArtifact(this.getTitle(g), contentWidth, rh, getLanguage(), null);
        }
        boolean used = false;

        // Fast path for four equal sides, with the same color, same style string (compared by
        // reference) and same width. It draws one rounded rectangle, or one fillRect when there
        // are no corners and the style is neither dotted nor dashed. Otherwise each side is drawn
        // on its own below.
        if (borderLeftEnabled && borderTopEnabled && borderRightEnabled && borderBottomEnabled &&
                lca.equals(bra) && lca.equals(bta) && lca.equals(bba) &&
                borderLeftStyle == borderRightStyle && borderLeftStyle == borderTopStyle && borderLeftStyle == borderBottomStyle &&
                borderLeftWidthTmp == borderRightWidthTmp && borderLeftWidthTmp == borderTopWidthTmp &&
                borderLeftWidthTmp == borderBottomWidthTmp) {
            // The four sides share color, style and width, so one stroke and one dash setting
            // serve the whole shape.
            if (lca != null) g.setColor(lca);
            g.setStroke(new BasicStroke(borderLeftWidthTmp));
            g.setBorderDash("dotted".equals(borderLeftStyle), "dashed".equals(borderLeftStyle));
            int px = x[0];
            int py = y[0];
            if (corners != null) {
                // A double border is drawn as two 1-unit outlines. The inner one sits on the inner
                // points, with corners shrunk by half the widths. The outer one sits on the outer
                // points, with corners grown by half the widths rounded up.
                if (!"double".equals(borderLeftStyle)) {
                    // The shape runs from the outer top-left point to the inner bottom-right
                    // point.
                    g.drawPolygon(px, py, x[2] - px, y[2] - py, corners[0], corners[1], false);
                } else {
                    g.setStroke(new BasicStroke(1));
                    int[][] smaller = computeRadiusOffsets(corners,
                            -borderLeftWidthTmp / 2, -borderTopWidthTmp / 2, -borderRightWidthTmp / 2, -borderBottomWidthTmp / 2);
                    g.drawPolygon(x[1], y[1], x[2] - x[1], y[2] - y[1], smaller[0], smaller[1], true);

                    int[][] larger = computeRadiusOffsets(corners,
                            (borderLeftWidthTmp + 1) / 2, (borderTopWidthTmp + 1) / 2, (borderRightWidthTmp + 1) / 2, (borderBottomWidthTmp + 1) / 2);
                    g.drawPolygon(x[0], y[0], x[3] - x[0], y[3] - y[0], larger[0], larger[1], true);
                }
                used = true;
            } else if (!"dotted".equals(borderLeftStyle) && !"dashed".equals(borderLeftStyle)) {
                int mx = x[2] - px;
                // The filled height loses one unit for horizontal output with an odd bottom width,
                // so the fill does not pass the half-width bottom edge.
                int my = y[2] - py - (isFlagSet() && borderBottomWidthTmp % 2 != 0 ? 1 : 0);
                g.drawRectD(px, py, mx, my);
                used = true;
            }
        }

        // Each enabled side is drawn on its own, in the order left, right, top, bottom, each with
        // its own color, style and stroke.
        if (!used) {
            if (borderLeftEnabled) {
                if (corners == null) {
                    // Without radii each side goes to its own paint method with a 1-unit stroke,
                    // receiving the edge points, color, style and limit.
                    g.setStroke(new BasicStroke(1));
                    paintLeftBorder(x, y, g, lca, borderLeftStyle, limit);
                } else {
                    if (lca != null) {
                        g.setColor(lca);
                    }
                    // Corner code for the left side: 4, or 411 less 1 for a zero top width and
                    // less 10 for a zero bottom width. Example: a zero top gives 410, a zero
                    // bottom 401, both zero 400.
                    int corner = 4;
                    if (borderTopWidthTmp == 0 || borderBottomWidthTmp == 0) {
                        corner = 411 - (borderTopWidthTmp == 0 ? 1 : 0) - (borderBottomWidthTmp == 0 ? 10 : 0);
                    }

                    if (!"double".equals(borderLeftStyle)) {
                        g.setStroke(new BasicStroke(borderLeftWidthTmp));
                        g.setBorderDash("dotted".equals(borderLeftStyle), "dashed".equals(borderLeftStyle));
                        // The size is the outer extent less half of each inner step. Example: x
                        // points 0, 4, 96 and 100 give a width of 100 - 2 - 2 = 96, with an inset
                        // of 2 passed along.
                        g.drawBorderSegment(x[0], y[0],
                                x[3] - x[0] - (x[1] - x[0]) / 2 - (x[3] - x[2]) / 2,
                                y[3] - y[0] - (y[1] - y[0]) / 2 - (y[3] - y[2]) / 2,
                                corner,
                                (x[1] - x[0]) / 2, (y[1] - y[0]) / 2, corners[0], corners[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, "double".equals(borderLeftStyle));
                    } else {
                        // A double side is two 1-unit segments: one on the inner points with radii
                        // shrunk by half the widths, one on the outer points with radii grown by
                        // half the widths rounded up.
                        g.setStroke(new BasicStroke(1));
                        int[][] smaller = computeRadiusOffsets(corners,
                                -borderLeftWidthTmp / 2, -borderTopWidthTmp / 2, -borderRightWidthTmp / 2, -borderBottomWidthTmp / 2);
                        g.drawBorderSegment(x[1], y[1], x[2] - x[1], y[2] - y[1],
                                corner,
                                0, 0, smaller[0], smaller[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);

                        int[][] larger = computeRadiusOffsets(corners,
                                (borderLeftWidthTmp + 1) / 2, (borderTopWidthTmp + 1) / 2, (borderRightWidthTmp + 1) / 2, (borderBottomWidthTmp + 1) / 2);
                        g.drawBorderSegment(x[0], y[0], x[3] - x[0], y[3] - y[0],
                                corner,
                                0, 0, larger[0], larger[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);
                    }
                }
            }
            if (borderRightEnabled) {
                if (corners == null) {
                    g.setStroke(new BasicStroke(1));
                    paintRightBorder(x, y, g, bra, borderRightStyle, limit);
                } else {
                    if (bra != null) {
                        g.setColor(bra);
                    }
                    // Corner code for the right side: 2, or 211 less 1 for a zero bottom width and
                    // less 10 for a zero top width, so a zero top gives 201.
                    int corner = 2;
                    if (borderTopWidthTmp == 0 || borderBottomWidthTmp == 0) {
                        corner = 211 - (borderBottomWidthTmp == 0 ? 1 : 0) - (borderTopWidthTmp == 0 ? 10 : 0);
                    }
                    if (!"double".equals(borderRightStyle)) {
                        g.setStroke(new BasicStroke(borderRightWidthTmp));
                        g.setBorderDash("dotted".equals(borderRightStyle), "dashed".equals(borderRightStyle));
                        g.drawBorderSegment(x[0], y[0],
                                x[3] - x[0] - (x[1] - x[0]) / 2 - (x[3] - x[2]) / 2,
                                y[3] - y[0] - (y[1] - y[0]) / 2 - (y[3] - y[2]) / 2,
                                corner,
                                (x[1] - x[0]) / 2, (y[1] - y[0]) / 2, corners[0], corners[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, "double".equals(borderRightStyle));
                    } else {
                        g.setStroke(new BasicStroke(1));
                        int[][] smaller = computeRadiusOffsets(corners,
                                -borderLeftWidthTmp / 2, -borderTopWidthTmp / 2, -borderRightWidthTmp / 2, -borderBottomWidthTmp / 2);
                        g.drawBorderSegment(x[1], y[1], x[2] - x[1], y[2] - y[1],
                                corner,
                                0, 0, smaller[0], smaller[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);

                        int[][] larger = computeRadiusOffsets(corners,
                                (borderLeftWidthTmp + 1) / 2, (borderTopWidthTmp + 1) / 2, (borderRightWidthTmp + 1) / 2, (borderBottomWidthTmp + 1) / 2);
                        g.drawBorderSegment(x[0], y[0], x[3] - x[0], y[3] - y[0],
                                corner,
                                0, 0, larger[0], larger[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);
                    }
                }

            }
            if (borderTopEnabled) {
                if (corners == null) {
                    g.setStroke(new BasicStroke(1));
                    paintTopBorder(x, y, g, bta, borderTopStyle, limit);
                } else {
                    if (bta != null) {
                        g.setColor(bta);
                    }
                    // The top side passes the fixed code 1, and the bottom side below passes 3,
                    // whatever the other widths are.
                    if (!"double".equals(borderTopStyle)) {
                        g.setStroke(new BasicStroke(borderTopWidthTmp));
                        g.setBorderDash("dotted".equals(borderTopStyle), "dashed".equals(borderTopStyle));
                        g.drawBorderSegment(x[0], y[0],
                                x[3] - x[0] - (x[1] - x[0]) / 2 - (x[3] - x[2]) / 2,
                                y[3] - y[0] - (y[1] - y[0]) / 2 - (y[3] - y[2]) / 2,
                                1,
                                (x[1] - x[0]) / 2, (y[1] - y[0]) / 2, corners[0], corners[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, "double".equals(borderTopStyle));
                    } else {
                        g.setStroke(new BasicStroke(1));
                        int[][] smaller = computeRadiusOffsets(corners,
                                -borderLeftWidthTmp / 2, -borderTopWidthTmp / 2, -borderRightWidthTmp / 2, -borderBottomWidthTmp / 2);
                        g.drawBorderSegment(x[1], y[1], x[2] - x[1], y[2] - y[1],
                                1,
                                0, 0, smaller[0], smaller[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);

                        int[][] larger = computeRadiusOffsets(corners,
                                (borderLeftWidthTmp + 1) / 2, (borderTopWidthTmp + 1) / 2, (borderRightWidthTmp + 1) / 2, (borderBottomWidthTmp + 1) / 2);
                        g.drawBorderSegment(x[0], y[0], x[3] - x[0], y[3] - y[0],
                                1,
                                0, 0, larger[0], larger[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, false);
                    }
                }
            }
            if (borderBottomEnabled) {
                if (corners == null) {
                    g.setStroke(new BasicStroke(1));
                    paintBottomBorder(x, y, g, bba, borderBottomStyle, limit);
                } else {
                    if (bba != null) {
                        g.setColor(bba);
                    }
                    if (!"double".equals(borderBottomStyle)) {
                        g.setStroke(new BasicStroke(borderBottomWidthTmp));
                        g.setBorderDash("dotted".equals(borderBottomStyle), "dashed".equals(borderBottomStyle));
                        g.drawBorderSegment(x[0], y[0],
                                x[3] - x[0] - (x[1] - x[0]) / 2 - (x[3] - x[2]) / 2,
                                y[3] - y[0] - (y[1] - y[0]) / 2 - (y[3] - y[2]) / 2,
                                3,
                                (x[1] - x[0]) / 2, (y[1] - y[0]) / 2, corners[0], corners[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, "double".equals(borderBottomStyle));
                    } else {
                        g.setStroke(new BasicStroke(1));
                        int[][] smaller = computeRadiusOffsets(corners,
                                -borderLeftWidthTmp / 2, -borderTopWidthTmp / 2, -borderRightWidthTmp / 2, -borderBottomWidthTmp / 2);
                        g.drawBorderSegment(x[1], y[1], x[2] - x[1], y[2] - y[1],
                                3,
                                0, 0, smaller[0], smaller[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);

                        int[][] larger = computeRadiusOffsets(corners,
                                (borderLeftWidthTmp + 1) / 2, (borderTopWidthTmp + 1) / 2, (borderRightWidthTmp + 1) / 2, (borderBottomWidthTmp + 1) / 2);
                        g.drawBorderSegment(x[0], y[0], x[3] - x[0], y[3] - y[0],
                                3,
                                0, 0, larger[0], larger[1], (int) borderTopWidthTmp, (int) borderBottomWidthTmp, true);
                    }
                }
            }
        }
        // Stroke, dash and color are restored, so row groups painted after the outer border do not
        // inherit its settings.
        g.setStroke(new BasicStroke(restore));
        g.setBorderDash(false, false);
        g.setColor(lc);
        if (hasTitle) {
            g.endArtifact();
        }
    }

    /**
     * Returns true when the table has nothing to show at the current position and false as soon as
     * anything visible is found. isVisible returning true ends the check at once with false, so
     * the background, caption and group tests only run for boxes that isVisible rejects.
     */
    @Override
    public boolean needsPageBreak() throws IOException {
        PageRenderer out = (PageRenderer) getOutput();
        out.checkTermination();
        boolean nothing = true;
        // A box with neither width nor height has nothing to show.
        if (contentWidth < 1 && resolvedHeight < 1)
            return true;
        String visibility = element.getStyle().getStringOr("visibility", "visible");
        if ("hidden".equals(visibility))
            return true;
        // The table is empty here when it has no size, is hidden, lies fully above the output, or
        // starts past its end. Background color with alpha, a background image, a visible caption
        // or any non-empty group makes it non-empty. Pushes and pops must stay balanced across
        // every return.
        out.pushBox(new FloatPoint(positionX, getFloatOffsetY()));
        if (!out.isComplete() && out.getCurrentY() + getOuterHeight() < 0) {
            out.popBox();
            return true;
        }
        if (!out.isComplete() && out.getCurrentY() + 1 > out.getAvailableWidth()) {
            out.popBox();
            return true;
        }
        if (isVisible()) {
            out.popBox();
            return false;
        }
        out.pushBox(offset);
        boolean linked = applyTransform(out);
        RgbaColor backgroundColor = element.getStyle().getColor("background-color", null);
        if (backgroundColor != null && backgroundColor.alpha > 0) {
            out.popBox();
            out.popBox();
            return false;
        }
        if (element.getStyle().getCssValue("background-image") != null) {
            out.popBox();
            out.popBox();
            return false;
        }
        if (captions != null) {
            // Top captions are tested without the table offset, starting below the top border
            // value, each one below the previous.
            out.popBox();
            float offsetTop = getBorderTop(availableHeight);
            for (CaptionRender flowItem : captions) {
                if (flowItem.isCaptionAtBottom()) continue;
                out.pushBox(new FloatPoint(getBorderLeft(availableWidth) + collapseExtraLeft, offsetTop));
                if (!flowItem.needsPageBreak()) {
                    out.popBox();
                    nothing = false;
                    break;
                }
                out.popBox();
                offsetTop += flowItem.getOuterHeight();
            }
            out.pushBox(offset);
        }

        float offsetLeft = getColumnSpacing();
        float offsetTop = getRowSpacing();
        // Groups are tested with the column and row spacing pushed, as they are when painted.
        out.pushBox(new FloatPoint(offsetLeft, offsetTop));
        if (nothing && headSection != null && !headSection.needsPageBreak())
            nothing = false;
        if (nothing && bodies != null) {
            for (RowBlock section : bodies) {
                if (!section.needsPageBreak()) {
                    nothing = false;
                    break;
                }
            }
        }
        if (nothing && footSection != null && !footSection.needsPageBreak())
            nothing = false;
        out.popBox();
        out.popBox();
        if (captions != null) {
            // Bottom captions start at the outer height less the bottom captions and the bottom
            // border value.
            int captionOffsetY = getOuterHeight() - captionsBelowHeight - getBorderBottom(availableHeight);
            for (CaptionRender flowItem : captions) {
                if (flowItem.isCaptionAtBottom()) {
                    out.pushBox(new FloatPoint(getBorderLeft(availableWidth) + collapseExtraLeft, captionOffsetY));
                    if (!flowItem.needsPageBreak()) {
                        out.popBox();
                        nothing = false;
                        break;
                    }
                    out.popBox();
                    captionOffsetY += flowItem.getOuterHeight();
                }
            }
        }
        if (linked) {
            restoreGraphics(out);
        }
        out.popBox();
        return nothing;
    }

    /**
     * Paints the table, its captions and its row groups.
     *
     * @return always {@link LineBreakResult#COMPLETE}
     */
    @Override
    public LineBreakResult paint() throws IOException {
        // Paints in this order: base painting, outer borders for separated tables, captions above,
        // a repeated header when the table began above the page, header, bodies, footer, extra
        // collapsed-border passes, then bottom captions. The local paginate result only decides
        // which later parts are skipped; the method returns OK on every path.
        PageRenderer out = (PageRenderer) getOutput();
        LineBreakResult paginate = LineBreakResult.OK;
        String visibility = element.getStyle().getStringOr("visibility", "visible");
        if ("hidden".equals(visibility))
            return paginate;
        // The same vertical culling as paint() runs before anything is pushed, so these
        // returns need no endItem.
        if (out.getCurrentY() + getOuterHeight() < 0) {
            return paginate;
        }
        if (!out.isComplete() && out.getCurrentY() + 1 > out.getAvailableWidth()) {
            return paginate;
        }
        // Two pushes frame the rest of the method, the horizontal position with the float shift
        // and then the table offset, and both are popped before the return.
        out.pushBox(new FloatPoint(positionX, getFloatOffsetY()));
        out.pushBox(offset);
        boolean linked = applyTransform(out);

        // Set up alpha
        float alpha = element.getStyle().getFloat("opacity", 1f);
        // Opacity below 1 is set before any drawing and undone near the end with restoreOpacity.
        if (alpha < 1) {
            out.setOpacity(alpha);
        }
        paint(out);
        HashSet<Float> alphaValues = out.pageBreaks;
        float oldWidth = out.borderWidthFilter;
        // Collapsed tables start with an empty width set and borderWidth 0, so the first paint of
        // the row groups is the collecting pass. Separated tables use -1 and paint their own outer
        // borders right away. Both fields are restored from the saved copies before return, so an
        // enclosing table's passes are not disturbed.
        if (isTableLayout()) {
            out.pageBreaks = new HashSet<>();
            out.borderWidthFilter = 0;
        } else {
            out.borderWidthFilter = -1;
        }
        if (!isTableLayout()) {
            paintBorders(out);
        }
        // A TABLE element calls beginList with the label "TOC", any other element calls
        // beginTable; after the footer the same test picks setBlockFlag(false) or endSection.
        if (isTitleVisible(out)) {
            if (element.getTag() == ElementKind.TABLE) {
                out.beginList(false, -1, -1,
                        getTitle(out), getOuterWidth(), getOuterHeight(), getLanguage(), "TOC");
            } else {
                out.beginTable(null, false, getOuterWidth(), getOuterHeight(),
                        0, 0, 0, 0, getTitle(out), getLanguage(), null);
            }

        }
        // The table offset is popped while captions above the table are painted at the margin
        // position, then pushed again.
        if (captions != null) {
            out.popBox();
            float offsetTop = getBorderTop(availableHeight);
            for (CaptionRender flowItem : captions) {
                if (flowItem.isCaptionAtBottom()) continue;
                out.pushBox(new FloatPoint(getBorderLeft(availableWidth) + collapseExtraLeft, offsetTop));
                LineBreakResult result = flowItem.paint();
                // The first incomplete top caption ends the caption loop, and its result then
                // keeps the header, bodies and footer from painting.
                if (result != LineBreakResult.OK && paginate == LineBreakResult.OK) {
                    paginate = result;
                    out.popBox();
                    break;
                }
                out.popBox();
                offsetTop += flowItem.getOuterHeight();
            }
            out.pushBox(offset);
        }
        float offsetLeft = getColumnSpacing();
        float offsetTop = getRowSpacing();
        FloatPoint dim = new FloatPoint(offsetLeft, offsetTop);
        out.pushBox(dim);
        // The height reserved for a repeated header drops to 0 when the header is taller than four
        // fifths of out.getWidth(). Repeating it on every page would leave almost no room for
        // rows. With a height of 900, a header of 750 is repeated and one of 760 is not.
        int stickyOffset = getHeaderHeight(true);
        if (stickyOffset > out.getAvailableWidth() * 4f / 5) stickyOffset = 0;
        float thead = -1;
        // Check if the header has to be repeated on top
        if (stickyOffset > getRowSpacing()) {
            // This block only runs when the reserved header height exceeds one row spacing, and it
            // acts only when the spacing origin lies at a negative Y.
            float offsetY = out.getPosition().getY();
            if (offsetY < 0) {
                int height = 0;
                int extra = 0;
                if (bodies != null) {
                    for (RowBlock section : bodies) {
                        out.pushBox(section.offset);
                        // Rows are scanned in order for the first whose absolute Y is at least the
                        // header height plus one spacing, while height and extra keep the previous
                        // row's values.
                        for (int i = 0; i < section.countRows(); i++) {
                            TableRowBox row = section.rows.get(i);
                            out.pushBox(row.offset);
                            float bodyOffsetY = out.getPosition().getY();
                            out.popBox();
                            if (bodyOffsetY >= stickyOffset + getRowSpacing()) {
                                // When the row has no extra offset, the header goes directly above
                                // it. Otherwise the header is placed relative to the previous
                                // row's height and spanGrowth. Example: bodyOffsetY 120 and
                                // stickyOffset 40 give thead 80.
                                if (row.spanGrowth < 0) {
                                    thead = bodyOffsetY - stickyOffset;
                                } else {
                                    // Example: bodyOffsetY 120, a previous height of 30, extra 4
                                    // and stickyOffset 40 give 120 - 30 + 4 - 40 + 1 = 55.
                                    thead = bodyOffsetY - height + extra - stickyOffset + 1;
                                }
                                // A row that may be split across pages sets thead to -2. The
                                // header is then not repeated, and an empty header section is
                                // emitted instead at line 1349. A value of -1 means no row was
                                // found.
                                if (!row.isPageBreakInside()) {
                                    thead = -2;
                                }
                                break;
                            }
                            // Before the first row both height and extra are 0.
                            height = row.getResolvedHeight();
                            extra = row.spanGrowth;
                        }
                        out.popBox();
                        if (thead >= 0) break;
                    }
                }
                // The footer loop runs only when no body row qualified; it sets height and extra
                // but never thead.
                if (footSection != null && thead < 0) {
                    out.pushBox(footSection.offset);
                    for (int i = 0; i < footSection.countRows(); i++) {
                        TableRowBox row = footSection.rows.get(i);
                        out.pushBox(row.offset);
                        out.popBox();
                        height = row.getResolvedHeight();
                        extra = row.spanGrowth;
                    }
                    out.popBox();
                }
                if (thead >= 0) {
                    // The push moves from the current position to thead, so the header is painted
                    // at Y thead.
                    out.pushBox(new FloatPoint(0, thead - offsetY));
                    headSection.paint();
                    out.popBox();
                }
            }
        }
        // The header is painted in normal flow only when it was not already painted as a repeated
        // header at the page top.
        if (paginate == LineBreakResult.OK && headSection != null && thead < 0) {
            LineBreakResult result = headSection.paint();
            if (result != LineBreakResult.OK) {
               paginate = result;
            }
        }
        // thead of -2, set when the qualifying row's isPageBreakInside is false, draws an empty
        // frame of the header's section type, one unit high, in place of the header.
        if (thead < -1) {
            out.drawFrame(getSectionType(headSection),
                    getTitle(out), getOuterWidth(), 1, getLanguage(), null);
            out.resetStyle();
        }
        boolean isEmpty = true;
        if (paginate == LineBreakResult.OK && bodies != null) {
            for (RowBlock section : bodies) {
                LineBreakResult result = section.paint();
                // Painting stops at the first incomplete body, and each complete body clears
                // isEmpty.
                if (result != LineBreakResult.OK && paginate != LineBreakResult.NEW_ROW) {
                    if (paginate == LineBreakResult.OK) {
                        paginate = result;
                    }
                    break;
                } else {
                    isEmpty = false;
                }
            }
        }
        // When no body group was painted completely, an empty TBody section named "Dummy body" is
        // still emitted, so the output always holds a body section.
        if (isEmpty) {
            out.drawFrame(StructureType.TBody, "Dummy body",
                    getOuterWidth(), 1, getLanguage(), null);
            out.resetStyle();
        }
        if (paginate == LineBreakResult.OK && footSection != null) {
            LineBreakResult result = footSection.paint();
            if (result != LineBreakResult.OK && paginate == LineBreakResult.OK) {
                paginate = result;
            }
        }
        if (isTitleVisible(out)) {
            if (element.getTag() == ElementKind.TABLE)
                out.setBlockFlag(false);
            else
                out.endSection();
        }
        out.popBox();
        // One extra paint of all row groups runs per collected border width, sorted thinnest first
        // so wider borders land on top. Width 1 and below is skipped because the collecting pass
        // already enabled sides of width 1. For example, the widths {1, 3, 2} give passes for 2
        // and then 3.
        if (isTableLayout() && out.pageBreaks.size() > 0) {
            // Paint again for each collapsed border width, thinnest first
            List<Float> values = new ArrayList<Float>(out.pageBreaks);
            Collections.sort(values);
            for (Float newWidth : values) {
                if (newWidth > 1f) {
                    out.borderWidthFilter = newWidth;
                    // Each pass pushes the spacing offset again and paints every group with
                    // borderWidthFilter set to the pass width.
                    out.pushBox(dim);
                    if (headSection != null) {
                        headSection.paint();
                    }
                    if (bodies != null) {
                        for (RowBlock section : bodies) {
                            section.paint();
                        }
                    }
                    if (footSection != null) {
                        footSection.paint();
                    }
                    // The repeated header is repainted in every border pass as well, one unit
                    // above the page top, so its borders match the header drawn on this page.
                    if (thead >= 0 && stickyOffset > 0) {
                        float offsetY = out.getPosition().getY();
                        if (offsetY < 0) {
                            out.pushBox(new FloatPoint(0, -(offsetY + 1)));
                            headSection.paint();
                            out.popBox();
                        }
                    }
                    out.popBox();
                }
            }
        }
        out.pageBreaks = alphaValues;
        out.borderWidthFilter = oldWidth;
        out.popBox();
        // Bottom captions are painted after the table offset is popped, starting at the outer
        // height less the bottom captions and the bottom border value.
        if (captions != null) {
            int captionOffsetY = getOuterHeight() - captionsBelowHeight - getBorderBottom(availableHeight);
            for (CaptionRender flowItem : captions) {
                if (flowItem.isCaptionAtBottom()) {
                    out.pushBox(new FloatPoint(getBorderLeft(availableWidth) + collapseExtraLeft, captionOffsetY));
                    flowItem.paint();
                    out.popBox();
                    captionOffsetY += flowItem.getOuterHeight();
                }
            }
        }
        if (alpha < 1) {
            out.restoreOpacity();
        }
        if (linked) {
            restoreGraphics(out);
        }
        out.popBox();
        return LineBreakResult.OK;
    }

    /**
     * Rebuilds the column references from the column groups.
     */
    public void setRebuild(boolean rebuild) {
        // Without column groups the existing references and cached count are left untouched.
        if (columnGroups == null) {
            return;
        }
        if (columnRefs == null) {
            columnRefs = new Vector<ColumnRef>();
        } else {
            columnRefs.clear();
        }

        // Clearing the count here makes getColumnCount sum the new references on its next call.
        cachedColumnCount = -1;
        for (ColumnGroupRenderer group : columnGroups) {
            // A column group without column boxes gets one box built from its span, so every group
            // contributes at least one reference.
            if (group.getColumnBoxCount() == 0)
                group.appendChild(new ColumnBox(group.span, group.getContainerWidth()));
            // A default box appended above stays in its group, so later rebuilds find it and add
            // no second one.
            for (ColumnBox column : group.children) {
                columnRefs.add(new ColumnRef(column));
            }
        }
        if (rebuild) {
            // With rebuild set, trailing references to explicit columns are removed. Removal stops
            // at the last implicit column from the end, so implicit columns created for cells
            // survive.
            for (int i = columnRefs.size() - 1; i >= 0 && !columnRefs.get(i).cell.implicit; i--) {
                // Example: references implicit, explicit, explicit lose the last two; explicit,
                // implicit lose none; all explicit lose all. With rebuild false every reference
                // stays.
                columnRefs.remove(i);
            }
        }
    }

    /**
     * @return the column references of this table.
     */
    public Vector<ColumnRef> getColumnRefs() {
        return columnRefs;
    }

    public int getColumnBoxCount() {
        if (columnGroups == null)
            return 0;
        // Counts column boxes across groups, which can differ from getColumnCount because one box
        // may span several columns.
        int columnSize = 0;
        for (ColumnGroupRenderer group : columnGroups) {
            columnSize += group.getColumnBoxCount();
        }
        return columnSize;
    }

    /**
     * Returns the total number of columns in the table.
     *
     * @return count of columns of this table.
     */
    public int getColumnCount() {
        if (columnRefs == null)
            return 0;
        // Example: references spanning 2, 1 and 3 give 6, which stays cached until setRebuild
        // clears it.
        if (cachedColumnCount < 0) {
            int columnCount = 0;
            for (ColumnRef column : columnRefs) {
                columnCount += column.span;
            }
            cachedColumnCount = columnCount;
        }
        return cachedColumnCount;
    }

    /**
     * Returns the number of column groups in the table.
     *
     * @return count of column groups of this table.
     */
    @Override
    public int getChildCount() {
        // Only column groups are counted; captions and row groups take no part.
        if (columnGroups == null) return 0;
        return columnGroups.size();
    }

    public ColumnBox getColumnAt(int position) {
        if (columnGroups == null)
            return null;
        int column = 0;
        for (ColumnGroupRenderer group : columnGroups) {
            if (group.getColumnBoxCount() == 0)
                continue;
            for (ColumnBox col : group.children) {
                // getSpan is used as the number of columns a box covers. With boxes covering
                // 2 and 1, positions 0 and 1 map to the first box and position 2 to the second.
                if (position >= column && position < column + col.getSpan()) {
                    return col;
                }
                column += col.getSpan();
            }
        }
        return null;
    }

    public int getColumnSpanAt(int column) {
        ColumnBox col = getColumnAt(column);
        // Returns 0 when no column box covers the position.
        return col == null ? 0 : col.getSpan();
    }

    /**
     * Implicit columns land in the last group when it has no element, otherwise in a new group.
     * columnRefs is not touched, so they count only after the next setRebuild.
     */
    public void addImplicitColumn(int span) {
        if (columnGroups == null) {
            columnGroups = new ArrayList<ColumnGroupRenderer>();
        }
        ColumnGroupRenderer cg = null;
        ColumnBox cb;
        if (columnGroups.size() == 0) {
            cg = new ColumnGroupRenderer();
            cg.setParent(this);
            columnGroups.add(cg);
        } else {
            cg = columnGroups.get(columnGroups.size() - 1);
            // A new implicit column joins the last group only when that group has no element,
            // meaning it is itself implicit. An explicit group is never extended.
            if (cg.getElement() != null) {
                cg = new ColumnGroupRenderer();
                cg.setParent(this);
                columnGroups.add(cg);
            }
        }

        cb = new ColumnBox(span);
        cb.setParent(cg);
        cb.implicit = true;
        cg.appendChild(cb);
    }

    public int indexOfCell(TableRowBox row) {
        int index = 0;
        // The header and the footer count as one slot each, and only their first row matches.
        // Example: with a two-row header, the first body row gets index 1.
        if (headSection != null && headSection.countRows() > 0) {
            if (headSection.rows.get(0)  == row) {
                return index;
            } else index++;
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                for (int i = 0; i < section.countRows(); i++) {
                    // Body rows count one slot each, after the header's single slot.
                    if (section.rows.get(i) == row) {
                        return index;
                    }
                    index++;
                }
            }
        }
        // Header and footer rows after the first one give -1.
        if (footSection != null && footSection.countRows() > 0 && footSection.rows.get(0) == row) {
            return index;
        }
        return -1;
    }

    @Override
    public void collectAnchors(Map<String, RenderBox> anchors) {
        // Captions, header, bodies and footer are each registered before their own anchors are
        // collected; a footer without rows is skipped.
        if (captions != null) {
            for (CaptionRender captionBox : captions) {
                registerAnchor(anchors, captionBox);
                captionBox.collectAnchors(anchors);
            }
        }

        if (headSection != null) {
            registerAnchor(anchors, headSection);
            headSection.collectAnchors(anchors);
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                registerAnchor(anchors, section);
                section.collectAnchors(anchors);
            }
        }
        if (footSection != null && footSection.countRows() > 0) {
            registerAnchor(anchors, footSection);
            footSection.collectAnchors(anchors);
        }
    }

    /**
     * The header is previous to the first body, and the footer's previous is the last body, or the
     * header when there are no bodies. The header itself, and any unknown group, give null.
     */
    public RowBlock getPreviousSection(RowBlock section) {
        // Example: with a header and bodies b1 and b2, b1 gives the header, b2 gives b1 and the
        // footer gives b2.
        if (section == null) return null;
        RowBlock prev = null;
        if (headSection != null)
            prev = headSection;
        if (bodies != null) {
            for (RowBlock child : bodies) {
                if (child == section)
                    return prev;
                prev = child;
            }
        }
        if (footSection != null && footSection == section) {
            return prev;
        }
        return null;
    }

    /**
     * Indexes run across the header, then the bodies, then the footer. Example: with a 2-row
     * header and a 3-row body, index 3 is the body's second row.
     */
    public TableRowBox getRowAt(int index) {
        if (index < 0) return null;
        if (headSection != null) {
            if (index < headSection.countRows()) {
                return headSection.rows.get(index);
            } else {
                index = index - headSection.countRows();
            }
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                if (index < section.countRows()) {
                    return section.rows.get(index);
                } else {
                    index = index - section.countRows();
                }
            }
        }
        if (footSection != null) {
            if (index < footSection.countRows()) {
                return footSection.rows.get(index);
            } else {
                index = index - footSection.countRows();
            }
        }
        return null;
    }

    public TableRowBox getFirstNonHeaderRow() {
        // Header rows are skipped. A found row is cached for later calls, while a null result is
        // searched again on each call.
        if (firstNonHeaderRow != null)
            return firstNonHeaderRow;
        if (bodies != null && bodies.size() > 0) {
            for (RowBlock section : bodies) {
                if (section.countRows() > 0) {
                    firstNonHeaderRow = section.rows.get(0);
                    return firstNonHeaderRow;
                }
            }
        }
        if (footSection != null && footSection.countRows() > 0) {
            firstNonHeaderRow = footSection.rows.get(0);
            return firstNonHeaderRow;
        }
        return firstNonHeaderRow;
    }

    public RowBlock getFirstNonEmptySection() {
        // Unlike getFirstNonHeaderRow, the header counts here and nothing is cached.
        if (headSection != null && headSection.countRows() > 0) {
            return headSection;
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                if (section.countRows() > 0) {
                    return section;
                }
            }
        }
        if (footSection != null && footSection.countRows() > 0) {
            return footSection;
        }
        return null;
    }

    /**
     * Borders and paddings are resolved against 0, and column spacing is not included.
     */
    public int getTotalSpacing() {
        // horizontal borders and paddings of the table
        return getBorderLeft(0.0F) + getBorderRight(0.0F) + getPaddingLeft(0.0F) + getPaddingRight(0.0F);
    }

    public int getTotalSpacingSum() {
        // Separated borders add every column gap plus one outer gap. Example: 3 columns, spacing 2
        // and 1-unit borders give 2 + 8 = 10. Collapsed borders count only half of each outer
        // border, rounded up, so borders of 3 and 2 give 2 + 1 = 3.
        if (!borderCollapse)
        return getBorderLeft(0.0F) + getBorderRight(0.0F) + getColumnSpacing() * (getColumnCount() + 1) + getPaddingLeft(0.0F) + getPaddingRight(0.0F);
        else
        return (getBorderLeft(0.0F) + 1) / 2 + (getBorderRight(0.0F) + 1) / 2 ;
    }

    public int getColumnSpacing() {
        // Collapsed borders leave no spacing between columns or rows.
        if (borderCollapse) return 0;
        return getSpacingHorizontal(0.0F);
    }

    public int getRowSpacing() {
        if (borderCollapse) return 0;
        return getSpacingVertical(0.0F);
    }

    public void setColumnOffset(int column, float value) {
        // The array is sized once, from the column count at the first call. Later column indexes
        // must not exceed that count. Values are rounded to the nearest unit, so 12.5 gives 13.
        if (columnOffsets == null) {
            int columnCount = 0;
            if (columnRefs != null) {
                for (ColumnRef column2 : columnRefs) {
                    columnCount += column2.span;
                }
            }
            columnOffsets = new int[columnCount + 1];
        }
        columnOffsets[column] = (int)(value + 0.5);
    }

    public int[] getColumnOffsets() {
        return columnOffsets;
    }

    public Length getContainerLength() {
        return getContainerWidth();
    }

    public DocumentContext getDocument() {
        return element.getContext();
    }

    /**
     * A fresh list on each call, header then bodies then footer; changing it does not change the
     * table.
     */
    public ArrayList<RowBlock> getAllRows() {
        ArrayList<RowBlock> result = new ArrayList<>();
        if (headSection != null) result.add(headSection);
        if (bodies != null) result.addAll(bodies);
        if (footSection != null) result.add(footSection);
        return result;
    }

    /**
     * Flattens the rows of all groups in the same order, skipping groups whose row list is null.
     */
    public ArrayList<TableRowBox> getSections() {
        ArrayList<TableRowBox> result = new ArrayList<TableRowBox>();
        if (headSection != null && headSection.rows != null) {
            result.addAll(headSection.rows);
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                ArrayList<TableRowBox> rows = section.rows;
                if (rows != null)
                    result.addAll(rows);
            }
        }
        if (footSection != null && footSection.rows != null) {
            result.addAll(footSection.rows);
        }
        return result;
    }

    @Override
    public StringBuilder toTreeString(int level, int indent) {
        StringBuilder result = new StringBuilder();
        // Tables are only printed when bit 8 of level is set.
        if ((level & 8) == 0)
            return result;
        // Prints the table line, then captions, column groups and row groups one level deeper,
        // then the column offsets and the running row tops with the outer size. Example: row
        // heights 20 and 30 print (0)(20).
        result.append(indent(indent));
        result.append("<").append(element == null ? "anonymous" : (Object) element.getTagName()).append("> x=").append(offset.getX())
                .append(", y=").append(offset.getY()).append(", w=").append(outerWidth)
                .append(", h=").append(getOuterHeight()).append("\n");
        if (captions != null) {
            for (CaptionRender captionBox : captions) {
                result.append(captionBox.toTreeString(level, indent + 1));
            }
        }
        if (columnGroups != null) {
            for (ColumnGroupRenderer cg : columnGroups) {
                result.append(cg.toTreeString(level, indent + 1));
            }
        }
        if (headSection != null) {
            result.append(headSection.toTreeString(level, indent + 1));
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                result.append(section.toTreeString(level, indent + 1));
            }
        }
        if (footSection != null) {
            result.append(footSection.toTreeString(level, indent + 1));
        }
        if (columnOffsets != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            // The US symbols make the decimal separator a period whatever the default locale is.
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int i = 0; i < columnOffsets.length; i++) {
                result.append("[" + df.format(columnOffsets[i]) + "]");
            }
            result.append('\n');
        }
        ArrayList<TableRowBox> sections = getSections();
        if (sections != null) {
            {
                int y = 0;
                DecimalFormat df = new DecimalFormat("#.##");
                df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
                for (int i = 0; i < sections.size(); i++) {
                    result.append("(" + df.format(y) + ")");
                    y = y + sections.get(i).getResolvedHeight();
                }
                result.append("{" + (int) getOuterWidth() + "x" + getOuterHeight() + "}");
                result.append('\n');
            }
        }
        return result;
    }


    @Override
    public boolean isTableLayout() {
        // True only for collapsed borders; the padding, inset and offset methods switch on it.
        return borderCollapse;
    }

    /**
     * @return the width the column layout shares out among the columns.
     */
    public float getColumnsWidth() {
        return columnsWidth;
    }

    public float getLayoutWidth() {
        // Returns contentWidth, the value setLayoutWidth stores.
        return contentWidth;
    }

    public void setLayoutWidth(int value) {
        // Negative values are ignored. Outer width and columnsWidth are derived from the new
        // value, so all three stay consistent.
        if (value < 0) return;
        // Example: a value of 484 with a full width of 8 gives an outer width of 492.
        contentWidth = value;
        outerWidth = (int) contentWidth + getFullWidth(availableWidth);
        columnsWidth = outerWidth - getBorderLeft(availableWidth) - getBorderRight(availableWidth) - getTotalSpacingSum();
    }

    @Override
    public void setContentWidth(int value) {
        // value is the width inside the borders. Example: 500 with 1-unit borders, no padding, 3
        // columns and spacing 2 gives an outer width of 502, a full width of 4, content 498 and
        // columns 500 - 10 = 490.
        if (value < 0) return;
        outerWidth = value + getBorderLeft(availableWidth) + getBorderRight(availableWidth);
        contentWidth = outerWidth - getFullWidth(availableWidth);
        columnsWidth = value - getTotalSpacingSum();
    }

    @Override
    public void setOuterWidth(int value) {
        // Derives the content and column widths from the outer width in the same way as
        // setContentWidth.
        outerWidth = value;
        contentWidth = value - getFullWidth(availableWidth);
        columnsWidth = outerWidth - getBorderLeft(availableWidth) - getBorderRight(availableWidth) - getTotalSpacingSum();
    }

    public float getInnerWidth() {
        return outerWidth - getBorderLeft(availableWidth) - getBorderRight(availableWidth);
    }

    @Override
    protected int getPaddingLeft(float limit) {
        if (isTableLayout() && isTableCell()) return 0;
        return super.getPaddingLeft(limit);
    }

    @Override
    protected int getPaddingRight(float limit) {
        if (isTableLayout() && isTableCell()) return 0;
        return super.getPaddingRight(limit);
    }

    @Override
    protected int getPaddingTop(float limit) {
        if (isTableLayout() && isTableCell()) return 0;
        return super.getPaddingTop(limit);
    }

    @Override
    protected int getPaddingBottom(float limit) {
        if (isTableLayout() && isTableCell()) return 0;
        return super.getPaddingBottom(limit);
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    protected int getBorderTop(float parentHeight) {
        // The value comes from the element's top padding length. It is resolved against
        // contentWidth when parentHeight is negative, and a negative argument also skips the
        // zeroing below.
        int padding = ((BoxElement) element).getPadding().top.resolveInt(parentHeight < 0 ? contentWidth : parentHeight, element);
        if (parentHeight < 0) return padding;
        // Example: as the first child of a block with no top border and no top padding, the value
        // becomes 0.
        if (getParentBlock() != null && getParentBlock().isFirstChildBox(this) && getParentBlock().getBorderTop(parentHeight) == 0 && getParentBlock().getPaddingTop(parentHeight) == 0)
            padding = 0;
        return padding;
    }

    @Override
    protected int getBorderBottom(float parentWidth) {
        // Same rule as getBorderTop, applied to the bottom padding and the last child of the
        // parent block.
        int padding = ((BoxElement) element).getPadding().bottom.resolveInt(parentWidth < 0 ? contentWidth : parentWidth, element);
        if (parentWidth < 0) return padding;
        if (getParentBlock() != null && getParentBlock().isLastChildBox(this) && getParentBlock().getBorderBottom(parentWidth) == 0 &&
                getParentBlock().getPaddingBottom(parentWidth) == 0)
            padding = 0;
        return padding;
    }

    public void growCollapseExtraLeft(float value, float rowAvailableWidth) {
        // The extra only ever grows. Repeated calls keep the largest value, rounded to the
        // nearest unit.
        collapseExtraLeft = Math.max(collapseExtraLeft, (int)(value + 0.5f));
        contentWidth = outerWidth - getFullWidth(availableWidth);
        columnsWidth = (int)(contentWidth + 0.5f);
    }

    public void growCollapseExtraRight(float value, float rowAvailableWidth) {
        // Unlike the left side, the value is truncated, so 2.7 gives 2 rather than 3.
        collapseExtraRight = Math.max(collapseExtraRight, (int)value);
        contentWidth = outerWidth - getFullWidth(availableWidth);
        columnsWidth = (int)(contentWidth + 0.5f);
    }

    public void growCollapseExtraTop(int value, float rowAvailableWidth) {
        // Top and bottom take ints, so adding 0.5 before the cast leaves the value unchanged.
        collapseExtraTop = Math.max(collapseExtraTop, (int)(value + 0.5f));
    }

    public void growCollapseExtraBottom(int value, float rowAvailableWidth) {
        collapseExtraBottom = Math.max(collapseExtraBottom, (int)(value + 0.5f));
    }

    /**
     * The first cell's value is offset by the content top and the row spacing. A table without
     * cells falls back to its total height.
     */
    @Override
    public int getBaselineOffset(LayoutState out) {
        TableRowBox row = getRowAt(0);
        if (row != null && row.getChildBox(0) != null && row.getChildCount() >= 1) {
            // Example: a first cell baseline of 12, a top offset of 3 and a spacing of 2 give 17.
            return row.getChildBox(0).getBaselineOffset(out)
                    + computeTopOffset(contentWidth)
                    + getRowSpacing();
        }
        // Without a first row or a first cell, the baseline is the full outer height including
        // captions.
        return getOuterHeight();
    }

    @Override
    public float getOffset() {
        return positionX;
    }

    @Override
    public int getOuterHeight() {
        // Caption heights above and below the table are part of its total height, less one unit.
        return super.getOuterHeight() + captionsAboveHeight + captionsBelowHeight - 1;
    }

    @Override
    public void setOffsetX(float value) {
        this.positionX = value;
    }

    @Override
    public int getFullWidth(float parentHeight) {
        // Collapsed: borders plus half of each border rounded up plus the extras, so borders 3 and
        // 2 give 5 + 2 + 1 = 8. Separated: both borders twice plus padding, so 1-unit borders and
        // padding 4 give 12.
        if (isTableLayout()) {
           return getBorderLeft(parentHeight) + getBorderRight(parentHeight) + (getBorderLeft(parentHeight) + 1) / 2 + (getBorderRight(parentHeight) + 1) / 2
                   + collapseExtraLeft + collapseExtraRight;
        } else {
            return  getBorderLeft(parentHeight) + getBorderRight(parentHeight) + getPaddingLeft(parentHeight) + getPaddingRight(parentHeight)
                    + getBorderLeft(parentHeight) + getBorderRight(parentHeight);
        }
    }

    @Override
    protected int getVerticalInsets(float parentHeight) {
        if (isTableLayout()) {
            // The collapsed form adds half the base top border rounded up, half the base bottom
            // border rounded down, the extras, this class's padding-based top and bottom values,
            // and 1.
            return (super.getBorderTop(parentHeight) + 1) / 2 + super.getBorderBottom(parentHeight) / 2 + collapseExtraTop + collapseExtraBottom + getBorderTop(
                    parentHeight) + getBorderBottom(parentHeight) + 1;
        } else {
            // Separated: both base borders, both paddings, both padding-based values, and 1.
            return (super.getBorderTop(parentHeight) + super.getBorderBottom(parentHeight) + getPaddingTop(parentHeight) + getPaddingBottom(parentHeight)
                    + getBorderTop(parentHeight) + getBorderBottom(parentHeight)) + 1;
        }
    }

    @Override
    protected int computeLeftOffset(float parentHeight) {
        if (isTableLayout()) {
            // Example: a collapsed left border of 3 gives 3 + 2 = 5 plus collapseExtraLeft;
            // separated, a left border of 2 with padding 5 gives 9.
            return getBorderLeft(parentHeight) + (getBorderLeft(parentHeight) + 1) / 2 + collapseExtraLeft;
        } else {
            return getBorderLeft(parentHeight) + getBorderLeft(parentHeight) + getPaddingLeft(parentHeight);
        }
    }

    @Override
    protected int computeTopOffset(float parentHeight) {
        if (isTableLayout()) {
            // The collapsed top offset combines this class's padding-based top value with half the
            // base top border, rounded up, and collapseExtraTop.
            return  getBorderTop(parentHeight) + (super.getBorderTop(parentHeight) + 1) / 2 + collapseExtraTop;
        } else {
            // Separated: this class's padding-based top value, the base top border and the top
            // padding.
            return getBorderTop(parentHeight) + super.getBorderTop(parentHeight) + getPaddingTop(parentHeight);
        }
    }

    protected int getBottomInset(float parentHeight) {
        if (isTableLayout()) {
            int width = super.getBorderBottom(parentHeight);
            // A collapsed bottom border of width 1 counts fully. Wider ones count half, rounded
            // down, so a width of 3 counts 1.
            return (width == 1 ? 1 : width / 2) + collapseExtraBottom;
        } else {
            // Separated: the base bottom border, the bottom padding and one row spacing.
            return  super.getBorderBottom(parentHeight) + getPaddingBottom(parentHeight) + getRowSpacing();
        }
    }

    public int recountRows() {
        // Callers use this where rows may have been added since the last count.
        cachedRowCount = 0;
        return getRowCount();
    }

    public int getRowCount() {
        // The count is the number of rows in all groups. It is cached only while positive, so an
        // empty table counts again on every call.
        if (cachedRowCount > 0) {
            return cachedRowCount;
        }
        if (headSection != null && headSection.rows != null) {
            cachedRowCount += headSection.rows.size();
        }
        if (bodies != null) {
            for (RowBlock section : bodies) {
                cachedRowCount += section.rows == null ? 0 : section.rows.size();
            }
        }
        if (footSection != null && footSection.rows != null) {
            cachedRowCount += footSection.rows.size();
        }
        return cachedRowCount;
    }

    @Override
    public void setContainer(RowBox owner) {
        // The container read by getAbsoluteX, getAbsoluteY and getFloatOffsetY, and updated with
        // this table's baseline in layout and getPendingOffset.
        this.border = owner;
    }

    public int getHeaderHeight(boolean ignorePageBreakValue) {
        if (headSection == null) {
            return 0;
        }
        // When ignorePageBreakValue is true and the table-header-copy style is never, the header
        // reserves no space. This keeps it from being repeated on new pages.
        if (ignorePageBreakValue == false || element.getStyle().getCssValue("melvatro-new-page-table-header-copy") != CssKeyword.never) {
            // Example: a header of 30 with spacing 2 gives 32.
            return headSection.getResolvedHeight() + getRowSpacing();
        } else {
            return 0;
        }
    }

    public boolean isHeaderRow(TableRowBox row) {
        if (headSection == null) return false;
        // Without a header no row is a header row.
        return headSection.containsRow(row);
    }

    public StructureType getSectionType(RowBlock section) {
        if (headSection == section) return StructureType.THead;
        if (bodies != null && bodies.contains(section)) return StructureType.TBody;
        if (footSection == section) return StructureType.TFoot;
        // A group that belongs to none of the three is typed as TBody.
        return StructureType.TBody;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }

    /**
     * A reference to a column box together with the number of columns it spans.
     */
    public class ColumnRef {

        /**
         * The span value for this column.
         */
        public int span;

        /**
         * The column box carrying this reference.
         */
        public ColumnBox cell;

        /**
         * Creates a reference for the specified column box.
         *
         * @param cell The column box referenced.
         */
        public ColumnRef(ColumnBox cell) {
            super();
            // The span is copied when the reference is made, so later span changes on the box are
            // only seen after setRebuild builds new references.
            this.span = cell.getSpan();
            this.cell = cell;
        }

    }

    public class Rect {
        int column;
        int row;
        float width;
        float height;

        public Rect(int column, int row, float width, float height) {
            this.column = column;
            this.row = row;
            this.width = width;
            this.height = height;
        }
    }

}
