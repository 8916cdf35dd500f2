/*
 * Lays out, paginates and paints one table. createBox sorts incoming child renderers into three
 * kinds of section: one header, a list of bodies and one footer. Stray rows, line boxes and nested
 * tables go into an anonymous body. Cells and rows also go into a separate row list, which
 * buildCells flattens into the cell list that the fixed or auto TableLayout uses for column
 * widths. renderTo is the layout pass: it stacks the sections with row spacing, sizes the table
 * and measures float boxes. getContentHeight and findBreak handle page breaks, and render paints
 * the background, borders, sections, any repeated header and the floats. The width cache (the
 * -32768 sentinel), offset, floatExtent and rightFloatHeight are shared between these passes, so
 * renderTo must run before render.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.Extent;
import com.melvatro.html.doc.util.Size;
import com.melvatro.html.parser.ParserHandler;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class TableBox extends BaseRenderer implements FlexItem {

    // -32768 marks a width that is not computed yet
    public int minWidth = -32768;
    /**
     * Cached preferred width returned by getMaxWidth. It shares the sentinel with minWidth, and
     * the cache is only refilled when both fields hold it.
     */
    public int maxWidth2 = -32768;
    /**
     * Section built from the table-header-group. Only one is kept: a later header group handed to
     * createBox is swapped for this one.
     */
    BlockRenderer header;
    /**
     * Row renderers that own the cells. buildCells reads them for column layout, separately from
     * the row boxes held inside the sections.
     */
    private ArrayList<TableRowRender> rows;
    /**
     * Body sections in the order they were added; they paint and paginate between header and
     * footer. Once created, this list is filled straight away in every path of this class, so it
     * is never left empty.
     */
    private ArrayList<BlockRenderer> bodies;
    /**
     * Footer section; a later footer group replaces an earlier one.
     */
    private BlockRenderer footer;
    /**
     * Anonymous row that collects loose CellBox children. It is cleared when an explicit
     * TableRowRender arrives, so the next loose cell opens a new row.
     */
    private TableRowRender currentRow;
    /**
     * Anonymous body that receives loose rows, line boxes and nested tables. It is cleared when an
     * explicit section arrives, so later loose content goes to a fresh body.
     */
    private BlockRenderer currentBody;
    /**
     * Column-width algorithm, chosen once in the constructor and never replaced.
     */
    private TableLayout layout;
    /**
     * Set by the width setters to a width with spacing removed. In Special mode, renderTo reads it
     * back as the target width for layout.applyLayout.
     */
    public int pendingHeight;
    /**
     * Summed outer height of the non-floating float boxes measured in renderTo. It pushes the
     * content offset down and is added to getOuterHeight.
     */
    private int floatExtent;
    /**
     * Summed outer height of the floating float boxes. render places them in a band of this height
     * at the bottom of the outer box.
     */
    private int rightFloatHeight;
    /**
     * Visible float children gathered by createBox; stays null until the first one arrives.
     */
    private ArrayList<FloatBox> floatBoxes;
    boolean needsLayout;

    /**
     * Read once from style in the constructor. When true, cell spacing, row spacing and padding
     * become zero, and border widths count only half inside the box.
     */
    private boolean borderCollapse;
    /**
     * Only ever grows, through setLeftInset. It is added on the left in collapse-mode sizes and in
     * getOuterMaxWidth.
     */
    protected int leftInset;
    /**
     * Only ever grows, through setMinWidth. It is added next to the right margin in collapse-mode
     * sizes and in getOuterMaxWidth.
     */
    protected int minTableWidth;
    /**
     * Only ever grows; collapse-mode vertical sizes and content top add it.
     */
    protected int topInset;
    protected int bottomInset;
    /**
     * Column boundary x positions. The array length is the column-span total plus one, and
     * renderTo reads the last entry as the content width.
     */
    int[] columnPositions;
    /**
     * Flat cell list rebuilt by buildCells; each entry records its cell's column span.
     */
    Vector<CellEntry> cells;
    /**
     * Horizontal shift returned by getX and applied first in render.
     */
    private float scale;
    public boolean processed;
    public boolean rendered;

    public TableBox(Element element_) {
        super(element_);

        // A fixed layout is used only when table-layout is fixed and the table has no defined
        // height. Every other case falls back to the auto layout.
        if (CssKeyword.FIXED == element_.getStyle().getCssName("table-layout")
            &&
            !getHeightLength().isDefined()

            ) {
            layout = new FixedTableLayout(this);
        } else {
            layout = new AutoTableLayout(this);
        }
        borderCollapse = element_.getStyle().getCssName("border-collapse") == CssKeyword.COLLAPSE;

    }

    @Override
    public void resetState() {
        reset();
    }

    @Override
    public void resetChildren() {
        // getSections yields header, then bodies, then footer, so children reset in that order.
        for (BlockRenderer section : getSections()) {
            section.resetChildren();
        }
    }

    @Override
    public void reset() {
        // Clearing both widths to the sentinel makes the next getMinWidth or getMaxWidth call
        // recompute them.
        pendingHeight = 0;
        minWidth = -32768;
        maxWidth2 = -32768;
    }

    @Override
    public ElementRender createBox(ElementRender child) {
        // Null children and display:none children are dropped and reported as null.
        if (child == null) {
            return null;
        }

        // The type checks below run in this order, so a child that matches several types is
        // handled by the first match only.
        if (child.element.getDisplay() == CssKeyword.NONE) {
            return null;
        }

        if (child instanceof FloatBox) {
            // Hidden floats are not recorded, but the child is still returned unchanged.
            if (child.element.getStyle().getKeyword("visibility") != CssKeyword.HIDDEN) {
                if (floatBoxes == null) {
                    floatBoxes = new ArrayList<FloatBox>();
                }
                floatBoxes.add((FloatBox) child);
            }
        } else if (child instanceof BlockRenderer) {
            // A second header group is merged into the existing header: the existing header is
            // returned and nothing is registered again.
            if (header != null && child.getStyle().getDisplay() == CssKeyword.TABLE_HEADER_GROUP) {
                child = header;
            } else {
                BlockRenderer br = (BlockRenderer) child;
                // The base index is the number of rows already in all sections, so row numbering
                // continues across sections.
                br.setBaseIndex(countCells());

                br.setParent(this);
                if (br.getStyle().getDisplay() == CssKeyword.TABLE_HEADER_GROUP) {
                    header = br;
                } else if (br.getStyle().getDisplay() == CssKeyword.TABLE_FOOTER_GROUP) {
                    footer = br;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<BlockRenderer>();
                    }
                    bodies.add(br);
                }
                // After an explicit section, the next loose row starts a new anonymous body
                // instead of joining an earlier one.
                currentBody = null;
            }
        } else if (child instanceof RowBox) {
            boolean inHeader = ((RowBox) child).isHeader();

            // No open body: one is created and becomes the header when the row is a header row,
            // otherwise the next body.
            if (currentBody == null) {
                createBody();
                if (inHeader) {
                    header = currentBody;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<BlockRenderer>();
                    }
                    bodies.add(currentBody);
                }
            } else if (bodies == null && !inHeader) {
                bodies = new ArrayList<BlockRenderer>();
                createBody();
                bodies.add(currentBody);
            } else if (bodies == null && header == null && inHeader) {
                createBody();
                header = currentBody;

            }
            // The row itself is handed to whichever section is now current, and that section's
            // result is returned.
            child = currentBody.createBox(child);
        } else if (child instanceof LayoutBox2 || child instanceof LineBox) {
            ElementRender lineBox = child;

            if (currentBody == null) {
                // A THEAD line box reuses an existing header as its target. Otherwise a new
                // section is created, which becomes the header for THEAD and a body for anything
                // else.
                if (lineBox.getStyle().getTag() == ParserHandler.THEAD && header != null) {
                    currentBody = header;
                } else {
                    createBody();
                }
                if (lineBox.getStyle().getTag() == ParserHandler.THEAD) {
                    header = currentBody;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<BlockRenderer>();
                    }
                    bodies.add(currentBody);
                }
            }
            child = currentBody.createBox(child);
        } else if (child instanceof TableBox) {
            if (currentBody == null) {
                createBody();
                if (bodies == null) {
                    bodies = new ArrayList<BlockRenderer>();
                }
                bodies.add(currentBody);
            }
            child = currentBody.createBox(child);
        } else if (child instanceof BoxRender || child instanceof TextNode) {
            // Plain boxes and text directly inside the table are discarded.
            return null;
        } else if (child instanceof TableRowRender) {
            TableRowRender row = (TableRowRender) child;
            // Explicit rows join the row list used for column layout; clearing currentRow keeps
            // later loose cells out of this row.
            row.setParent(this);
            if (rows == null) {
                rows = new ArrayList<TableRowRender>();
            }
            rows.add(row);
            currentRow = null;
        } else if (child instanceof CellBox) {
            CellBox cell = (CellBox) child;

            if (rows == null) {
                rows = new ArrayList<TableRowRender>();
            }
            // The first loose cell, or the first one after an explicit row, opens an anonymous
            // row.
            if (currentRow == null) {
                currentRow = new TableRowRender();
                rows.add(currentRow);
                currentRow.setParent(this);
            }
            child = currentRow.createBox(cell);
        }

        return child;
    }

    /**
     * Creates an anonymous section whose base index continues the row count. The caller must still
     * register it as header or body.
     */
    public void createBody() {
        currentBody = new BlockRenderer();
        currentBody.setBaseIndex(countCells());
        currentBody.setParent(this);
    }

    /**
     * Lays out the last row of the table again. The search order is footer, then the last body,
     * then the header. If that row has no cells, the section is asked for float slots and the last
     * row is re-read before layoutRow.
     */
    public void collapseLastMargin() {
        RowBox child = null;
        BlockRenderer renderer = null;
        if (footer != null) {
            renderer = footer;
            child = renderer.getLastRow();
        }
        if (child == null && bodies != null) {
            // Safe to take the last element here, because the body list is filled whenever it is
            // created.
            renderer = bodies.get(bodies.size() - 1);
            child = renderer.getLastRow();
        }
        if (child == null && header != null) {
            renderer = header;
            child = renderer.getLastRow();
        }
        if (child != null && renderer != null && (child.cellList == null || child.cellList.size() == 0)) {
            renderer.ensureFloatSlots();
            child = renderer.getLastRow();
        }
        if (child != null)        {
            child.layoutRow();
        }
    }

    /**
     * Subtracts left and right border and padding, clamped at zero. For example, 300 with borders
     * 2+2 and padding 5+5 gives 286, and 10 gives 0.
     */
    int excludeBorder(int size) {
        return Math.max(0, size - getHorizontalBorderAndPadding());
    }

    /**
     * Fills the width cache. The cell list is rebuilt, the layout gives a first extent, spacing is
     * added and the layout refines both bounds. CSS max-width then caps both values and min-width
     * raises them. min-width is applied last, so it wins when the two conflict.
     */
    void computeWidths(float containingWidth) throws ForcedTerminationException {


        buildCells(true);

        Extent extent;

        extent = layout
                .computeExtent(containingWidth);
        // maxWidth2 takes the extent's min and minWidth takes its max, before total spacing is
        // added to both.
        maxWidth2 = extent.getMin();
        minWidth = extent.getMax();
        final float totalSpacing = getTotalSpacing();
        maxWidth2 += totalSpacing;
        minWidth += totalSpacing;
        // The layout is asked again with both bounds, now including spacing, and its answer
        // replaces both values.
        final Extent min1 = layout.computeExtentAt(maxWidth2, minWidth);
        maxWidth2 = min1.getMin();
        minWidth  = min1.getMax();

        CssStyle style = element.getStyle();
        // Only a positive max-width caps. For example, max-width 400 with borders 1+1 and padding
        // 4+4 caps both values at 390.
        if (style.getMaxWidth().isSet() && style.getMaxWidth().getFloatValue() > 0) {
            minWidth = Math.min(minWidth, excludeBorder(style.getMaxWidth().getValue()));
            maxWidth2 = Math.min(maxWidth2, excludeBorder(style.getMaxWidth().getValue()));
        }
        if (style.getMinWidth().isSet()) {
            minWidth = Math.max(minWidth, excludeBorder(style.getMinWidth().getValue()));
            maxWidth2 = Math.max(maxWidth2, excludeBorder(style.getMinWidth().getValue()));
        }
    }

    @Override
    public int getMinWidth(float width) throws ForcedTerminationException {
        // The width argument is not used; computeWidths gets the availableWidth field, and runs
        // only while both cached values are unset.
        if (minWidth == -32768 && maxWidth2 == -32768) {
            computeWidths(availableWidth);
        }

        return minWidth;
    }

    @Override
    public int getMaxWidth(float width) throws ForcedTerminationException {
        if (minWidth == -32768 && maxWidth2 == -32768) {
            computeWidths(availableWidth);
        }

        return maxWidth2;
    }

    @Override
    public int getOuterMaxWidth(float availableWidth) throws ForcedTerminationException {
        // Adds both margins plus both insets to the preferred width, so the result covers the
        // whole outer box.
        return getMaxWidth(availableWidth)
                + getMarginLeft(availableWidth)
                + getMarginRight(availableWidth)
                + leftInset + minTableWidth;
    }

    /**
     * Layout pass. It sets width and column positions, stacks the header, bodies and footer, and
     * sets the height, hands any extra declared height to a section and measures the floats. It
     * only draws section contents when the table fits or sits inside a flow.
     */
    @Override
    public RenderResult renderTo(AlignMode align, RenderCanvas canvas) throws IOException {

        // Row spacing also separates the sections from each other; it is zero under
        // border-collapse.
        int vertInset = getRowSpacing();
        canvas.save();
        boolean special = align == AlignMode.Special;
        if (special) {
            // The target width is read before pendingHeight is zeroed just below; reversing the
            // order would lay the columns out at width 0.
            float targetWidth = getPendingHeight();

            minWidth = -32768;
            maxWidth2 = -32768;
            contentWidth = 0;
            outerWidth = 0;
            pendingHeight = 0;
            resetChildren();
            layout.reset();
            layout.applyLayout(targetWidth);
        }


        this.top = 0;
        this.availableWidth = (int) canvas.getPageWidth();

        applyTransform(canvas);

        // When top is positive after the transform, room for two row spacings is added.
        if (top > 0) this.top += 2 * vertInset;

        // This value is the height the table must at least fill. If it exceeds the stacked
        // sections plus the vertical outer size, the surplus is distributed further down.
        int topRemainingHeight = top;
        // Cells are rebuilt before applyWidth and computeExtent so both see the current rows.
        buildCells(true);

        // TOC tables are laid out two pixels narrower than the page width.
        applyWidth(availableWidth + (element.getTag() == ParserHandler.TOC ? -2 : 0));
        float possibleWidth = availableWidth;
        float tableLeft = this.left;

        // The content origin sits below any non-floating floats. Note that the table's left
        // coordinate is what gets passed to getContentTop as its width argument.
        offset = new Cursor(getContentLeft(possibleWidth), getContentTop(tableLeft) + floatExtent);

        // Columns are positioned before the sections render, because the sections place their
        // cells at the column positions.
        layout.computeExtent(possibleWidth);
        layout.renderTo(align, canvas);

        canvas.moveTo(offset);

        int bodyHeight = 0;

        // Each section is placed at the running height and the total grows by its height plus
        // spacing. For example, with header 20, body 100 and spacing 2, the body sits at 22 and
        // the total becomes 124.
        if (header != null) {
            canvas.save();
            header.offset = new Cursor(0, bodyHeight);
            canvas.moveTo(header.offset);
            header.renderTo(AlignMode.Final, canvas);
            canvas.restore();
            bodyHeight += header.getHeight() + vertInset;
        }
        canvas.restore();

        // The offset is set again after the restore, so the bodies and footer move to the same
        // origin the header used.
        offset = new Cursor(getContentLeft(possibleWidth), getContentTop(tableLeft) + floatExtent);
        canvas.moveTo(offset);
        if (bodies != null) for (BlockRenderer bodiesRow : bodies) {
            canvas.save();
            bodiesRow.offset = new Cursor(0, bodyHeight);
            canvas.moveTo(bodiesRow.offset);
            bodiesRow.renderTo(AlignMode.Final, canvas);
            canvas.restore();
            bodyHeight += bodiesRow.getHeight() + vertInset;
        }
        if (footer != null) {
            canvas.save();
            footer.offset = new Cursor(0, bodyHeight);
            canvas.moveTo(footer.offset);
            footer.renderTo(AlignMode.Final, canvas);
            canvas.restore();
            bodyHeight += footer.getHeight() + vertInset;
        }

        // Content width is the last column boundary plus one cell spacing on each side. For
        // example, 480 plus 2×2 gives 484.
        setContentWidth2(columnPositions[columnPositions.length - 1] +
                        getCellSpacing() * 2
        );
        // For example, top 300, bodies 124 and vertical outer size 10 give 166 extra. If a section
        // absorbs 150, 16 is returned as the rest, positionRows restacks, and the height becomes
        // 124+166−16 plus spacing.
        if (topRemainingHeight > bodyHeight + this.getVerticalOuterSize(possibleWidth)) {
            int extraHeight = topRemainingHeight - bodyHeight - this.getVerticalOuterSize(possibleWidth);
            int rest = distributeExtraHeight(extraHeight, canvas);
            positionRows();
            setTop(bodyHeight + extraHeight - rest + vertInset);
        } else {
            setTop(bodyHeight + vertInset);
        }

        canvas.restore();

        // Floats render inside a flow, clipped to the table width minus margins and insets. Both
        // float totals are reset before summing, so repeated layout passes do not add up.
        if (floatBoxes  != null) {
            boolean old = canvas.insideFlow;
            canvas.insideFlow = true;
            canvas.setClipWidth(getWidth() - getMarginLeft(possibleWidth) - getMarginRight(possibleWidth) - leftInset - minTableWidth);
            rightFloatHeight = 0;
            floatExtent = 0;

            for(FloatBox fb: floatBoxes ) {
                canvas.save();
                fb.renderTo(align, canvas);
                // Floating boxes add to the bottom band; all others add to the band above the
                // content.
                if (fb.isFloating()) {
                    rightFloatHeight += fb.getOuterHeight();
                } else {
                    floatExtent += fb.getOuterHeight();
                }
            }
            canvas.endFlow();

            canvas.insideFlow = old;
        }
        // The offset is recomputed so the content starts below the float height just measured.
        offset = new Cursor(getContentLeft(possibleWidth), getContentTop(tableLeft) + floatExtent);
        if (!canvas.insideFlow) {
            // Outside a flow, a table wider than the space available returns its width as the
            // result, and its sections are not rendered in this pass.
            if (getWidth() > availableWidth) {
                return new RenderResult(this.getWidth());
            }
        }

        renderSections(canvas);
        restoreTransform(canvas);
        return RenderResult.NO_BREAK;
    }

    /**
     * Restacks bodies and footer directly under the header using their current heights; the header
     * keeps its own offset. renderTo calls it after distributeExtraHeight has grown a section.
     */
    public void positionRows() {
        int top = 0;
        int rowSpacing = getRowSpacing();
        if (header != null) {
            top = (int) header.offset.getY() + header.getHeight() + rowSpacing;
        }
        if (bodies != null) for(BlockRenderer body : bodies) {
            body.offset = new Cursor(0, top);
            top = (int) body.offset.getY() + body.getHeight() + rowSpacing;
        }
        if (footer != null) {
            footer.offset = new Cursor(0, top);
            top = (int) footer.offset.getY() + footer.getHeight() + rowSpacing;
        }

    }

    @Override
    public int getFlowIndex() {
        return 0;
    }

    /**
     * Lays out for a given page break. With no break, or a break owned by this table, it returns
     * the canvas position at once. Otherwise floats are measured and the sections are restacked.
     * The table is pushed below the break when the break would split the header from the first
     * row.
     */
    @Override
    public int getContentHeight(RenderOutput canvas, RenderCanvas.Break pageBreak_) throws IOException {

        if (pageBreak_ == null || pageBreak_.owner == this) {
            return canvas.getPosition();
        }
        int rowSpacing = getRowSpacing();

        float topCursor = canvas.getCurrentY();

        if (floatBoxes != null) {
            for(FloatBox fb: floatBoxes) {
                canvas.save();
                fb.getContentHeight(canvas, pageBreak_);
            }
        }
        canvas.moveTo(offset);

        int canvasY = pageBreak_.getOffset();
        canvas.moveTo(new Cursor(0, rowSpacing));
        int top = 0;
        if (header != null) {
            canvas.save();
            int headerHeight = getHeaderHeight(false);
            if (!pageBreak_.isOwnedBy(this)) {
                RowBox firstRow = getFirstCell();
                int firstRowHeight = firstRow == null ? 0 : firstRow.getOuterHeight();
                // The window runs from the table top to the end of the first body row. For
                // example, with cursor 700, header 30, row 20 and spacing 2, a break at 740 falls
                // inside 700–752 and the offset becomes 41.
                if (canvasY > topCursor && canvasY < topCursor + headerHeight + firstRowHeight + rowSpacing) {
                    // the break falls between the header and the first row: move the table below it
                    offset.setY(canvasY - topCursor + 1);
                    // The two restores balance the header save and the earlier move to offset
                    // before the canvas is finished.
                    canvas.restore();
                    canvas.restore();
                    canvas.finish();
                    return canvas.getPosition();
                }
            }
            header.getContentHeight(canvas, pageBreak_);
            // The header height used here already includes one row spacing.
            top = (int) header.offset.getY() + headerHeight;
        }

        if (bodies != null) for(BlockRenderer body : bodies) {
            canvas.save();
            body.offset = new Cursor(0, top);
            body.getContentHeight(canvas, pageBreak_);
            top = (int) body.offset.getY() + body.getHeight() + rowSpacing;
        }
        if (footer != null) {
            canvas.save();
            footer.offset = new Cursor(0, top);
            footer.getContentHeight(canvas, pageBreak_);
            top = (int) footer.offset.getY() + footer.getHeight() + rowSpacing;
        }
        canvas.restore();
        canvas.restore();

        // One more row spacing is added at the bottom, but only when something was laid out.
        if (top > 0) top += rowSpacing;
        setTop(top);
        // A break falling inside the table's outer height marks the table as continuing after a
        // page break; paintBorders reads this for the bottom edge.
        if (canvasY > topCursor && canvasY < topCursor + getOuterHeight()) {
            pageBreakAfter = true;
        }
        return canvas.getPosition();
    }

    /**
     * Searches for a page break in a fixed order: the whole table for page-break-before, then
     * header plus first row, then floats, then the header, each body and the footer. The first
     * check that proposes a break returns it.
     */
    @Override
    public RenderResult findBreak(RenderOutput canvas_, List<RenderCanvas.Break> oBreaks, int declaredTop, int declaredBreak) throws IOException {


        RenderResult result = RenderResult.NO_BREAK;
        canvas_.save();
        if (pageBreakBefore) {
            canvas_.moveTo(offset);
            // deltay is how far the table's bottom would pass the declared page end. A break at
            // the table top is proposed only when the table fits on one page and the canvas does
            // not already allow a break there.
            float deltay = canvas_.getCurrentY() + getOuterHeight() - (declaredTop + declaredBreak);
            if (deltay > 0) {
                if (getOuterHeight() < canvas_.getPageHeight()) { // fits
                    RenderCanvas.Break la = newBreakAt(true, 0);
                    if (!canvas_.canBreakAt(la)) {
                        oBreaks.add(la);
                        result = new RenderResult(1, canvas_);
                    }
                    canvas_.restore();
                    return result;
                }
            }
            canvas_.restore();
        }

        RowBox firstCell = getFirstCell();
        int headerHeightInc;
        if ((headerHeightInc = getHeaderHeight(true)) > 0 && firstCell != null) {
            // keep the header together with the first row
            headerHeightInc += firstCell.getOuterHeight() + getRowSpacing();
            canvas_.moveTo(offset);
            // deltaY of zero already counts, so a header and first row that end exactly at the
            // page end are also moved. For example, cursor 760 plus 52 against an end of 800 gives
            // 12, so a break goes at the table top.
            float deltaY = canvas_.getCurrentY() + headerHeightInc - (declaredTop + declaredBreak);
            if (deltaY >= 0) {
                // When header plus first row are taller than a page, no break is forced and the
                // search continues into the sections.
                if (headerHeightInc < canvas_.getPageHeight()) { // fits
                    oBreaks.add(newBreakAt(true, 0));
                    canvas_.restore();
                    return new RenderResult(1, canvas_);
                }
            }
            canvas_.restore();
        }

        if (floatBoxes != null) for (FloatBox fb : floatBoxes) {
            canvas_.save();
            result = fb.findBreak(canvas_, oBreaks, declaredTop, declaredBreak);
            if (result != RenderResult.NO_BREAK) {
                return result;
            }
        }

        canvas_.moveTo(offset);
        // Sections are searched from the content origin shifted down by one row spacing, matching
        // getContentHeight.
        canvas_.moveTo(new Cursor(0, getRowSpacing()));
        if (header != null) {
            canvas_.save();
            result = header.findBreak(canvas_, oBreaks, declaredTop, declaredBreak);
            if (result != RenderResult.NO_BREAK) {
                // The double restore undoes this section's save and the move to the content origin
                // before the result is returned.
                canvas_.restore();
                canvas_.restore();
                return result;
            }
        }
        if (bodies != null) for (BlockRenderer body : bodies) {
            canvas_.save();
            result = body.findBreak(canvas_, oBreaks, declaredTop, declaredBreak);
            if (result != RenderResult.NO_BREAK) {
                canvas_.restore();
                canvas_.restore();
                return result;
            }
        }

        if (footer != null) {
            canvas_.save();
            result = footer.findBreak(canvas_, oBreaks, declaredTop, declaredBreak);
            if (result != RenderResult.NO_BREAK) {
                canvas_.restore();
                canvas_.restore();
                return result;
            }
        }
        canvas_.restore();
        canvas_.restore();
        return result;
    }

    /**
     * Paints the contents of every section in header, bodies, footer order. The final restore
     * pairs with the move to offset at the start.
     */
    public void renderSections(RenderCanvas canvas) throws IOException {
        canvas.moveTo(offset);
        if (header != null) {
            header.renderContents(canvas);
        }
        if (bodies != null) for (BlockRenderer body : bodies) {
            body.renderContents(canvas);
        }
        if (footer != null) {
            footer.renderContents(canvas);
        }

        canvas.restore();
    }

    /**
     * Sums the parent's layout offset, this table's y offset and one row spacing, then recurses
     * into the parent. Without a parent block, only the y offset is returned.
     */
    @Override
    public int getTopOffset() {
        if (getParentBlock() != null) {
            return
                    (style != null ? (int) style.layoutInfo.getOffsetValue() : 0) +
                            (offset != null ? (int) offset.getY() : 0) + getRowSpacing() +
                            getParentBlock().getTopOffset();

        } else {
            return (int) offset.getY();
        }

    }

    @Override
    public int getEndSpace() {
        if (getParentBlock() != null) {
            // Same recursion as getTopOffset, along x: it adds the parent's baseline value, the x
            // offset and one cell spacing.
            return
                    (style != null ? (int) style.layoutInfo.getBaselineValue() : 0) +
                            (offset != null ? (int) offset.getX() : 0) + getCellSpacing() +
                            getParentBlock().getEndSpace();

        } else {
            return (int) offset.getX();
        }

    }

    /**
     * Hands extra height to a single section and returns the part that section did not absorb.
     * Zero or negative amounts come back unchanged. For example, 166 offered and 150 absorbed
     * returns 16.
     */
    int distributeExtraHeight(int extraHeight, RenderCanvas canvas) {
        if (extraHeight <= 0) {
            return extraHeight;
        }
        // the first body takes the extra height, else the header, else the footer
        if (bodies != null && bodies.size() > 0 ) {
            extraHeight -= bodies.get(0).placeFloat(extraHeight, canvas);
        } else
        if (header != null) {
            extraHeight -= header.placeFloat(extraHeight, canvas);
        } else
        if (footer != null) {
            extraHeight -= footer.placeFloat(extraHeight, canvas);

        }

        return extraHeight;
    }


    @Override
    public boolean isTable() {
        return true;
    }


    /**
     * Sets the table's own width. TABLE and TOC tags use the resolved CSS width when it is
     * positive. Otherwise they use the room left after margins and insets, held to the larger of
     * the layout's minimum spacing and the max content. Other tags take the target width as is.
     */
    void applyWidth(int targetWidth) throws ForcedTerminationException {
        BoxRender box = getContentBox();
        float tableWidth = targetWidth;
        CssLength width = element.getWidthLength();

        if (element.getTag() == ParserHandler.TABLE || element.getTag() == ParserHandler.TOC) {
            int width_ = resolveLength(width, tableWidth);
            if (width_ > 0) {
                setContentWidth(width_);
            } else {
                // For example, target 600 with margins 10+10 and no insets leaves 580.
                int contentWidth = Math.max(0,
                        targetWidth - (
                                getMarginLeft(tableWidth) + leftInset +
                                        (getMarginRight(tableWidth) + minTableWidth)
                        ));
                setContentWidth(Math.min(contentWidth, getMaxContent()));
                int maxContent = getMaxContent();
                // This call replaces the one above. The width is the smaller of the room left and
                // the larger of max content and the minimum spacing, so with max content 450 and a
                // spacing floor of 32, 580 becomes 450.
                setContentWidth(Math.min(contentWidth, Math.max(layout.getMinSpacing() + getTotalSpacing(), maxContent)));
            }
        } else {
            setContentWidth((int) tableWidth);
        }

        getHeightLength();

        CssLength maxWidthLength = getMaxWidthLength();
        // Only a positive, non-auto max-width narrows the current extent, and only a positive
        // min-width widens it. min-width runs second, so it wins.
        if (maxWidthLength.isSet() && !maxWidthLength.isAuto()) {
            int width_ = resolveLength(maxWidthLength, tableWidth);
            if (width_ > 0 ) {
                setContentWidth(Math.min((int) getExtent(), width_));
            }
        }

        CssLength minWidthLength = getMinWidthLength();
        if (minWidthLength.isSet() && !minWidthLength.isAuto()) {
            int width_ = resolveLength(minWidthLength, tableWidth);
            if (width_ > 0) {
                setContentWidth(Math.max((int) getExtent(), width_));
            }
        }

        // Spans are zeroed before layoutContent so the measured size does not include the old
        // values. A width above 16383 is passed as 0.
        setMinWidthSpan(0);
        setMinHeightSpan(0);
        Size size = layoutContent(box, (tableWidth > 16383.0F ? 0.0F : tableWidth), getExtent());
        setMinWidthSpan(size.width);
        setMinHeightSpan(size.height);
    }

    /**
     * Resolves a length against the given width and the element's containing box. A percentage of
     * a width above 16383 gives 0, which callers treat as no width because they only act on
     * positive results.
     */
    int resolveLength(CssLength containingWidth, float actualContainingWidth) {

        // percentages of an unbounded width resolve to nothing
        if (containingWidth.isSet()
                && containingWidth.isPercent()
                && actualContainingWidth > 16383.0F) {
            return 0;
        }
        return containingWidth.resolve(actualContainingWidth, element.getContainingWidth(), element.getContainingHeight());
    }

    @Override
    public int getRemainingWidth() {
        // The parent's content top minus this table's baseline, or 0 when there is no parent.
        // render uses it as its first vertical shift.
        return (style == null ? 0 : style.contentTop - getBaseline(null));
    }

    /**
     * Paints the table's own outer border. It works out each side's width and style, decides which
     * sides this pass paints according to the canvas width filter, builds outer and inner edge
     * coordinates, clips them to the page, and draws either one uniform outline or each side on
     * its own.
     */
    @Override
    protected void paintBorders(RenderOutput canvas) {
        if (!isVisible()) return;

        // All border widths resolve against the content width.
        float availableWidth_ = contentWidth;
        float lineWidth = getBorderLeftWidth(availableWidth_);
        float topWidth = getBorderTopWidth(availableWidth_);
        float rightWidth = getBorderRightWidth(availableWidth_);
        float bottomWidth = getBorderBottomWidth(availableWidth_);

        String leftStyle = element.getStyle().getStringOr("border-left-style", "none");
        String rightStyle = element.getStyle().getStringOr("border-right-style", "none");
        String topStyle = element.getStyle().getStringOr("border-top-style", "none");
        String bottomStyle = element.getStyle().getStringOr("border-bottom-style", "none");

        // A side with a defined border and any border style set is painted one pixel wide. The
        // "none" checks that follow run afterwards, so a "none" style still zeroes it.
        if (element.getBorders().left.isDefined() && element.getStyle().getCssName("border-left-style") != null) {
            lineWidth = 1;
        }

        if (element.getBorders().top.isDefined() && element.getStyle().getCssName("border-top-style") != null) {
            topWidth = 1;
        }
        if (element.getBorders().right.isDefined() && element.getStyle().getCssName("border-right-style") != null) {
            rightWidth = 1;

        }
        if (element.getBorders().bottom.isDefined() && element.getStyle().getCssName("border-bottom-style") != null) {
            bottomWidth = 1;

        }

        if ("none".equals(leftStyle)) {
            lineWidth = 0;
        }

        if ("none".equals(topStyle)) {
            topWidth = 0;
        }

        if ("none".equals(rightStyle)) {
            rightWidth = 0;

        }

        if ("none".equals(bottomStyle)) {
            bottomWidth = 0;

        }

        boolean paintLeft = false;
        boolean paintTop = false;
        boolean paintRight = false;
        boolean paintBottom = false;

        // filter 0 collects the border widths in use, -1 paints all, any other value paints only that width
        if (canvas.widthFilter == 0) {
            if (canvas.widths == null) {
                canvas.widths = new HashSet<Float>();
            }
            canvas.widths.add(new Float(topWidth));
            canvas.widths.add(new Float(bottomWidth));
            canvas.widths.add(new Float(lineWidth));
            canvas.widths.add(new Float(rightWidth));
            // In collection mode only one-pixel sides are painted now; every width, zero included,
            // goes into the set for the later per-width passes in render.
            paintLeft = lineWidth == 1;
            paintTop = topWidth == 1;
            paintRight = rightWidth == 1;
            paintBottom = bottomWidth == 1;

        } else
            if (canvas.widthFilter == -1) {
                paintLeft = lineWidth > 0;
                paintTop = topWidth > 0;
                paintRight = rightWidth > 0;
                paintBottom = bottomWidth > 0;
            }
        // A positive filter adds the sides whose width equals it.
        if (canvas.widthFilter == lineWidth && lineWidth > 0) {
            paintLeft = true;
        }

        if (canvas.widthFilter == rightWidth && rightWidth > 0) {
            paintRight = true;
        }

        if (canvas.widthFilter == topWidth && topWidth > 0) {
            paintTop = true;
        }

        if (canvas.widthFilter == bottomWidth && bottomWidth > 0) {
            paintBottom = true;
        }

        // The method returns before touching canvas state when no side is selected.
        if (!paintLeft && !paintRight && !paintTop && !paintBottom) {
            return;
        }
        // outer and inner edge of each side
        final int[] xbuf = new int[4];
        final int[] ybuf = new int[4];
        Cursor c = canvas.getCursor();
        int x0 = (int) c.getX();
        int y0 = (int) c.getY();
        RgbColor defaultColor = new RgbColor(0xECE9D8);
        RgbColor gray = new RgbColor(0xACA899);
        RgbColor darkColor = gray;
        RgbColor oldColor = canvas.getColor();
        // Under collapse the width gains a pixel. The height is the laid-out height held in top.
        int cw = (int) contentWidth + (isCollapsedBorder() ? 1 : 0);

        int ch = top;
        // In separate mode the outer edge sits a full border width outside the padding edge. In
        // collapse mode the border straddles the edge, rounded up outside and down inside. Left
        // width 3 at x0 100 gives 98 and 101 collapsed, and 97 and 100 separate.
        xbuf[0] = x0 - getPaddingLeft(availableWidth_) - (int) (isCollapsedBorder() ? (lineWidth + 1) / 2 : lineWidth);
        xbuf[1] = x0 - getPaddingLeft(availableWidth_) + (int) (isCollapsedBorder() ? (lineWidth) / 2 : 0);
        xbuf[2] = x0 + cw + getPaddingRight(availableWidth_) - (int) (isCollapsedBorder() ? (rightWidth + 1) / 2 : 0);
        xbuf[3] = x0 + cw + getPaddingRight(availableWidth_) + (int) (isCollapsedBorder() ? (rightWidth) / 2 : rightWidth);
        ybuf[0] = y0 - getPaddingTop(availableWidth_) - (int) (isCollapsedBorder() ? (topWidth + 1) / 2 : topWidth);
        ybuf[1] = y0 - getPaddingTop(availableWidth_) + (int) (isCollapsedBorder() ? (topWidth) / 2 : 0);
        ybuf[2] = y0 + ch + getPaddingBottom(availableWidth_) - (int) (isCollapsedBorder() ? (bottomWidth + 1) / 2 : 0);
        ybuf[3] = y0 + ch + getPaddingBottom(availableWidth_) + (int) (isCollapsedBorder() ? (bottomWidth) / 2 : bottomWidth);

        // When the outer top edge lies above the page, the outer and inner top edges both move
        // down one pixel.
        if (ybuf[0] < 0) {
            ybuf[0] = ybuf[0] + 1;
            ybuf[1] = ybuf[1] + 1;
        }


        // On screen, a border starting at or below the last page row, or ending above the page, is
        // skipped entirely.
        if (!canvas.isPrinting() && ybuf[0] >= canvas.getPageHeight() - 1) {
            return;
        }
        if (!canvas.isPrinting() && ybuf[2] < 0) {

            return;
        }
        // If the inner bottom edge lies below the page, both bottom edges clamp to the last row
        // and the bottom side is not painted. If only the outer edge overflows, it clamps and the
        // inner edge sits one border width above it.
        if (canvas.getPageHeight() > 0 &&
                ybuf[2] > canvas.getPageHeight()) {
            ybuf[3] = (int) (canvas.getPageHeight() - 1);
            ybuf[2] = ybuf[3];
            paintBottom = false;
        } else if (canvas.getPageHeight() > 0 &&
                ybuf[3] > canvas.getPageHeight()) {
            ybuf[3] = (int) (canvas.getPageHeight() - 1);
            ybuf[2] = (ybuf[3] - (int) bottomWidth);
        }
        // Corner radii for the padded box. Null means square corners, which take the fill and
        // per-side helper paths.
        int[][] arr = computeBorderRadii(cw + getPaddingLeft(availableWidth_) + getPaddingRight(availableWidth_),
                        ch + getPaddingTop(availableWidth_) + getPaddingBottom(availableWidth_));

        int[][] scalarr = null;

        // Each side's fallback colour chains from the previous side's base, and an explicit border
        // colour property overrides it.
        RgbColor leftBase = chooseBorderColor(gray, defaultColor, darkColor, "border-left-style", leftStyle);
        RgbColor leftColor = element.getStyle().getColorOr("border-left-color", leftBase);

        RgbColor rightBase = chooseBorderColor(gray, defaultColor, leftBase, "border-right-style", rightStyle);
        RgbColor rightColor = element.getStyle().getColorOr("border-right-color", rightBase);

        RgbColor topBase = chooseBorderColor(gray, defaultColor, rightBase, "border-top-style", topStyle);
        RgbColor topColor = element.getStyle().getColorOr("border-top-color", topBase);

        RgbColor bottomBase = chooseBorderColor(gray, defaultColor, topBase, "border-bottom-style", bottomStyle);
        RgbColor bottomColor = element.getStyle().getColorOr("border-bottom-color", bottomBase);


        final float oldLineWidth = canvas.getStrokeWidth();
        // When a layer is needed, all border drawing goes inside it, and the layer is closed at
        // the end of the method.
        boolean layer = needsLayerSave(canvas);
        if (layer) {
            canvas.beginLayer(getBorderBackground(canvas), contentWidth, top, getLinkTarget(), null);
        }
        // The combined path needs all four sides painted with equal colour, style and width.
        if (paintLeft && paintTop && paintRight && paintBottom &&
                leftColor.equals(rightColor) && leftColor.equals(topColor) && leftColor.equals(bottomColor)
                && leftStyle == rightStyle && leftStyle == topStyle && leftStyle == bottomStyle && lineWidth == rightWidth
                && lineWidth == topWidth && lineWidth == bottomWidth)
        {
            // all four sides alike: paint them at once

            if (leftColor != null) {
                canvas.setColor(leftColor);
            }
            canvas.setStroke(new BasicStroke(lineWidth));
            canvas.setDashed("dotted".equals(leftStyle), "dashed".equals(leftStyle));
            int routOffsetX = xbuf[0];
            int tr = ybuf[0];
            int routWidth = xbuf[2] - xbuf[0];
            int routHeight = ybuf[2] - ybuf[0];
            if (arr != null ) {
                // A rounded double border is drawn as two one-pixel outlines: one with the radii
                // shrunk by half the widths at the inner edge, and one with them grown at the
                // outer edge.
                if (!"double".equals(leftStyle)) {
                    canvas.drawBorderLine(routOffsetX, tr, routWidth, routHeight, arr[0], arr[1], false);
                } else {
                    canvas.setStroke(new BasicStroke(1));
                    scalarr = scaleRadii(arr, -lineWidth / 2, -topWidth / 2, -rightWidth / 2, -bottomWidth / 2);
                    canvas.drawBorderLine(xbuf[1], ybuf[1], xbuf[2] - xbuf[1], ybuf[2] - ybuf[1], scalarr[0], scalarr[1], true);
                    scalarr = scaleRadii(arr, (lineWidth + 1) / 2, (topWidth + 1) / 2, (rightWidth + 1) / 2, (bottomWidth + 1) / 2);
                    canvas.drawBorderLine(xbuf[0], ybuf[0], xbuf[3] - xbuf[0], ybuf[3] - ybuf[0], scalarr[0], scalarr[1], true);
                }
            } else {
                // Square corners fill one rectangle from outer top-left to inner bottom-right.
                // When the table continues after a page break and the bottom width is odd, it is
                // one pixel shorter.
                canvas.fillRect(routOffsetX, tr, routWidth, routHeight - (pageBreakAfter && bottomWidth % 2 != 0 ? 1 : 0));
            }

        } else {
            if (paintLeft) {
                if (arr == null) {
                    canvas.setStroke(new BasicStroke(1));
                    paintLeftBorder(xbuf, ybuf, canvas, leftColor, availableWidth_);
                } else {
                    // rounded corners
                    if (leftColor != null) {
                        canvas.setColor(leftColor);
                    }
                    // The quarter code tells drawBorderArc which side to draw, and is adjusted
                    // when the top or bottom border has zero width.
                    int quarter = 4;
                    if (topWidth == 0 || bottomWidth == 0) {
                        quarter = 411 - (topWidth == 0 ? 1 : 0) - (bottomWidth == 0 ? 10 : 0);
                    }
                    if (!"double".equals(leftStyle)) {
                        canvas.setStroke(new BasicStroke(lineWidth));
                        canvas.setDashed("dotted".equals(leftStyle), "dashed".equals(leftStyle));
                        // The box passed is the outer rectangle shrunk by half of each band, with
                        // half-band insets, so the stroke runs down the middle of the border. For
                        // example, edges 97, 100, 500 and 503 give width 404 and inset 1.
                        canvas.drawBorderArc(xbuf[0], ybuf[0], (xbuf[3] - xbuf[0]) - (xbuf[1] - xbuf[0]) / 2 - (xbuf[3] - xbuf[2]) / 2,
                                (ybuf[3] - ybuf[0]) - (ybuf[1] - ybuf[0]) / 2 - (ybuf[3] - ybuf[2]) / 2, quarter,
                                (xbuf[1] - xbuf[0]) / 2, (ybuf[1] - ybuf[0]) / 2, arr[0], arr[1], (int) topWidth, (int) bottomWidth, "double".equals(leftStyle));
                    } else {
                        canvas.setStroke(new BasicStroke(1));
                        scalarr = scaleRadii(arr, -lineWidth / 2, -topWidth / 2, -rightWidth / 2, -bottomWidth / 2);
                        canvas.drawBorderArc(xbuf[1], ybuf[1], xbuf[2] - xbuf[1], ybuf[2] - ybuf[1], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                        scalarr = scaleRadii(arr, (lineWidth + 1) / 2, (topWidth + 1) / 2, (rightWidth + 1) / 2, (bottomWidth + 1) / 2);
                        canvas.drawBorderArc(xbuf[0], ybuf[0], xbuf[3] - xbuf[0], ybuf[3] - ybuf[0], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
            if (paintRight) {
                if (arr == null) {
                    canvas.setStroke(new BasicStroke(1));
                    paintRightBorder(xbuf, ybuf, canvas, rightColor, availableWidth_);
                } else {
                    if (rightColor != null) {
                        canvas.setColor(rightColor);
                    }
                    // Same scheme as the left side, with its own quarter code for the right edge.
                    int quarter = 2;
                    if (topWidth == 0 || bottomWidth == 0) {
                        quarter = 211 - (bottomWidth == 0 ? 1 : 0) - (topWidth == 0 ? 10 : 0);
                    }
                    if (!"double".equals(rightStyle)) {
                        canvas.setStroke(new BasicStroke(rightWidth));
                        canvas.setDashed("dotted".equals(rightStyle), "dashed".equals(rightStyle));
                        canvas.drawBorderArc(xbuf[0], ybuf[0], (xbuf[3] - xbuf[0]) - (xbuf[1] - xbuf[0]) / 2 - (xbuf[3] - xbuf[2]) / 2,
                                (ybuf[3] - ybuf[0]) - (ybuf[1] - ybuf[0]) / 2 - (ybuf[3] - ybuf[2]) / 2, quarter,
                                (xbuf[1] - xbuf[0]) / 2, (ybuf[1] - ybuf[0]) / 2, arr[0], arr[1], (int) topWidth, (int) bottomWidth, "double".equals(rightStyle));
                    } else {
                        canvas.setStroke(new BasicStroke(1));
                        scalarr = scaleRadii(arr, -lineWidth / 2, -topWidth / 2, -rightWidth / 2, -bottomWidth / 2);
                        canvas.drawBorderArc(xbuf[1], ybuf[1], xbuf[2] - xbuf[1], ybuf[2] - ybuf[1], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                        scalarr = scaleRadii(arr, (lineWidth + 1) / 2, (topWidth + 1) / 2, (rightWidth + 1) / 2, (bottomWidth + 1) / 2);
                        canvas.drawBorderArc(xbuf[0], ybuf[0], xbuf[3] - xbuf[0], ybuf[3] - ybuf[0], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
            if (paintTop) {
                if (arr == null) {
                    canvas.setStroke(new BasicStroke(1));
                    paintTopBorder(xbuf, ybuf, canvas, topColor, availableWidth_);
                } else {
                    if (topColor != null) {
                        canvas.setColor(topColor);
                    }
                    // The top side always uses quarter code 1, with no zero-width adjustment.
                    int quarter = 1;
                    {
                        if (!"double".equals(topStyle)) {
                            canvas.setStroke(new BasicStroke(topWidth));
                            canvas.setDashed("dotted".equals(topStyle), "dashed".equals(topStyle));
                            canvas.drawBorderArc(xbuf[0], ybuf[0], (xbuf[3] - xbuf[0]) - (xbuf[1] - xbuf[0]) / 2 - (xbuf[3] - xbuf[2]) / 2,
                                    (ybuf[3] - ybuf[0]) - (ybuf[1] - ybuf[0]) / 2 - (ybuf[3] - ybuf[2]) / 2, quarter,
                                    (xbuf[1] - xbuf[0]) / 2, (ybuf[1] - ybuf[0]) / 2, arr[0], arr[1], (int) topWidth, (int) bottomWidth, true);
                        } else {
                            canvas.setStroke(new BasicStroke(1));
                            scalarr = scaleRadii(arr, -lineWidth / 2, -topWidth / 2, -rightWidth / 2, -bottomWidth / 2);
                            canvas.drawBorderArc(xbuf[1], ybuf[1], xbuf[2] - xbuf[1], ybuf[2] - ybuf[1], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                            scalarr = scaleRadii(arr, (lineWidth + 1) / 2, (topWidth + 1) / 2, (rightWidth + 1) / 2, (bottomWidth + 1) / 2);
                            canvas.drawBorderArc(xbuf[0], ybuf[0], xbuf[3] - xbuf[0], ybuf[3] - ybuf[0], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, false);
                        }
                    }
                }
            }
            if (paintBottom) {
                if (arr == null) {
                    canvas.setStroke(new BasicStroke(1));
                    paintBottomBorder(xbuf, ybuf, canvas, bottomColor, availableWidth_);
                } else {
                    if (bottomColor != null) {
                        canvas.setColor(bottomColor);
                    }
                    // The bottom side always uses quarter code 3.
                    int quarter = 3;
                    if (!"double".equals(bottomStyle)) {
                        canvas.setStroke(new BasicStroke(bottomWidth));
                        canvas.setDashed("dotted".equals(bottomStyle), "dashed".equals(bottomStyle));
                        canvas.drawBorderArc(xbuf[0], ybuf[0], (xbuf[3] - xbuf[0]) - (xbuf[1] - xbuf[0]) / 2 - (xbuf[3] - xbuf[2]) / 2,
                                (ybuf[3] - ybuf[0]) - (ybuf[1] - ybuf[0]) / 2 - (ybuf[3] - ybuf[2]) / 2, quarter,
                                (xbuf[1] - xbuf[0]) / 2, (ybuf[1] - ybuf[0]) / 2, arr[0], arr[1], (int) topWidth, (int) bottomWidth, "double".equals(bottomStyle));
                    } else {
                        canvas.setStroke(new BasicStroke(1));
                        scalarr = scaleRadii(arr, -lineWidth / 2, -topWidth / 2, -rightWidth / 2, -bottomWidth / 2);
                        canvas.drawBorderArc(xbuf[1], ybuf[1], xbuf[2] - xbuf[1], ybuf[2] - ybuf[1], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                        scalarr = scaleRadii(arr, (lineWidth + 1) / 2, (topWidth + 1) / 2, (rightWidth + 1) / 2, (bottomWidth + 1) / 2);
                        canvas.drawBorderArc(xbuf[0], ybuf[0], xbuf[3] - xbuf[0], ybuf[3] - ybuf[0], quarter, 0, 0, scalarr[0], scalarr[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
        }

        // Stroke, dash and colour are restored so later drawing on the shared canvas is
        // unaffected.
        canvas.setStroke(new BasicStroke(oldLineWidth));
        canvas.setDashed(false, false);


        canvas.setColor(oldColor);
        if (layer) {
            canvas.endLayer();
        }
    }


    /**
     * Paint pass that uses the offsets set by renderTo. It draws the background, the table
     * borders, floats above the content, the sections with any repeated header, extra passes for
     * collapsed borders and floats below. It returns the first break reported by a float or a
     * section.
     */
    @Override
    public RenderResult render(RenderOutput canvas) throws IOException {
        RenderResult result = RenderResult.NO_BREAK;
        String visibility = element.getStyle().getStringOr("visibility", "visible");
        if ("hidden".equals(visibility)) return result;

        // A table lying wholly above the page, or on screen starting below it, is skipped with no
        // break.
        if (
                canvas.getTop() + getOuterHeight()
                        <
                        0) {
            return result;
        } else

        if (!canvas.isPrinting() && canvas.getTop() + 1
                >
                canvas.getPageHeight()) {
            return result;
        }


        // The two moves shift by scale and remaining width, then by offset; later restores undo
        // them.
        canvas.moveTo(new Cursor(scale, getRemainingWidth()));
        canvas.moveTo(offset);

        boolean applied = applyTransform(canvas);

        // apply optional transparent opacity
        float opacity = element.getStyle().getFloatOr("opacity", 1 );
        if (opacity < 1) {
            canvas.setOpacity(opacity);
        }

        paint(canvas);

        // The canvas's width set and filter are saved and put back at the end, so nested tables do
        // not disturb the outer table's border passes.
        HashSet oldLines = canvas.widths;
        float oldFilter = canvas.widthFilter;
        // A collapsed table starts a fresh width set with filter 0, so sections collect widths; a
        // separate table uses -1 to paint everything.
        if (isCollapsedBorder()) {
            canvas.widths = new HashSet();
            canvas.widthFilter = 0;
        } else {
            canvas.widthFilter = -1;
        }

        // The table's own outer border is painted only in separate mode.
        if (!isCollapsedBorder()) {
            paintBorders(canvas);
        }

        // Content is wrapped in a link, or a TOC entry for TOC tables, and closed after the
        // footer.
        if (needsLayerSave(canvas)) {
            if (element.getTag() == ParserHandler.TOC) {
                canvas.addTocEntry(false, -1, -1, getBorderBackground(canvas), getWidth(), getOuterHeight(), getLinkTarget(), "TOC");

            } else {
                canvas.addLink(null, false, getWidth(), getOuterHeight(), 0, 0, 0, 0, getBorderBackground(canvas), getLinkTarget(), null);
            }
        }

        // non-floating boxes go above the table
        if (floatBoxes  != null) {
            // The restore leaves the offset, so these floats are placed from the outer box at the
            // top margin. The loop stops at the first float that reports a break.
            canvas.restore();
            float floatTop = getMarginTop((float) left);
            for (FloatBox fb : floatBoxes) {
                if (!fb.isFloating()) {
                    canvas.moveTo(new Cursor(getMarginLeft(availableWidth) + leftInset, floatTop));
                    RenderResult floatResult = fb.render(canvas);
                    if (floatResult != RenderResult.NO_BREAK && result == RenderResult.NO_BREAK) {
                        result = floatResult;
                        break;
                    }
                    canvas.restore();
                    floatTop += fb.getOuterHeight();
                }

            }
            canvas.moveTo(offset);
        }

        float cellSpacing = getCellSpacing();
        float tableTop = getRowSpacing();
        // Sections are drawn from one cell spacing in and one row spacing down; the same cursor is
        // reused by the collapsed-border passes.
        Cursor cursor = new Cursor(cellSpacing, tableTop);
        canvas.moveTo(cursor);
        int headerHeight = getHeaderHeight(true);

        // a header taller than 4/5 of the page is not repeated
        if (headerHeight > canvas.getPageHeight() * 4.0F / 5.0F) {
            headerHeight = 0;
        }
        float offsetTop = -1;
        // Repeating is only attempted when the header is taller than the row spacing.
        if (headerHeight > getRowSpacing()) {


            float top0 = canvas.getCursor().getY();


            // the table starts above the page: repeat the header above the first row on this page
            if (top0 < 0) {
                int i;
                int breakHeight = 0;
                int breakOffset = 0;
                if (bodies != null) for (BlockRenderer bodies_ : bodies) {

                    canvas.moveTo(bodies_.offset);
                    // Finds the first body row whose top leaves room for header plus spacing.
                    // offsetTop is that row's top minus the header height, adjusted for the
                    // previous row's break offset when this row has one. For example, row top 60
                    // and header 40 give 20.
                    for (i = 0; i < bodies_.rowCount(); i++) {
                        final RowBox row = bodies_.rowBoxes.get(i);
                        canvas.moveTo(row.offset);
                        float rowTop = canvas.getCursor().getY();

                        canvas.restore();

                        if (rowTop >= headerHeight + getRowSpacing()) {
                            if (row.breakOffset < 0) {
                                offsetTop = rowTop - headerHeight;
                            } else {
                                offsetTop = rowTop - breakHeight + breakOffset - headerHeight + 1;
                            }
                            break;
                        }
                        breakHeight = row.getHeight();
                        breakOffset = row.breakOffset;

                    }
                    canvas.restore();
                    if (offsetTop >= 0) {
                        break;
                    }
                }

                if (footer != null && offsetTop < 0) {

                    // Footer rows only update the break height and offset; offsetTop is not set
                    // from them.
                    canvas.moveTo(footer.offset);
                    for (i = 0; i < footer.rowCount(); i++) {
                        final RowBox row = footer.rowBoxes.get(i);
                        canvas.moveTo(row.offset);

                        canvas.restore();
                        breakHeight = row.getHeight();
                        breakOffset = row.breakOffset;

                    }
                    canvas.restore();
                }


                if (offsetTop >= 0) {
                    // The move is relative to the current cursor, so subtracting the negative top0
                    // lands the header at page y offsetTop.
                    canvas.moveTo(new Cursor(0, offsetTop - top0));
                    header.render(canvas);

                    canvas.restore();
                }
            }
        }

        // The header is drawn in its normal place only when it was not already repeated and no
        // float reported a break.
        if (result == RenderResult.NO_BREAK && header != null && offsetTop < 0) {
            final RenderResult renderResult = header.render(canvas);
            if (renderResult != RenderResult.NO_BREAK && result == RenderResult.NO_BREAK) {
                result = renderResult;
            }
        }


        // With its initial -1 this block is skipped. A value below -1 left by the scan draws a
        // repeated-header structure entry instead.
        if (offsetTop < -1) {
            canvas.drawRepeatedHeader(getSectionType(header),
                    getBorderBackground(canvas),
                    getWidth(), 1, getLinkTarget(), null);
            canvas.endRepeated();
        }

        if (result == RenderResult.NO_BREAK && bodies != null) {
            // Bodies render in order until one reports a break; the footer renders only if none
            // did.
            for (BlockRenderer body : bodies) {
                final RenderResult renderResult = body.render(canvas);
                if (renderResult != RenderResult.NO_BREAK) {
                    if (result == RenderResult.NO_BREAK) {
                        result = renderResult;
                        break;
                    }
                }
            }
        }
        if (result == RenderResult.NO_BREAK && footer != null) {
            final RenderResult renderResult = footer.render(canvas);
            if (renderResult != RenderResult.NO_BREAK && result == RenderResult.NO_BREAK) {
                result = renderResult;
            }
        }

        if (needsLayerSave(canvas)) {
            if (element.getTag() == ParserHandler.TOC) {
                canvas.endTocEntry();
            } else {
                canvas.endLink();
            }
        }

        canvas.restore();

        // collapsed borders: one more pass per border width, thinnest first
        if (isCollapsedBorder() && canvas.widths.size() > 0)  {
            // Widths are sorted ascending so thinner borders paint first. Width 1 is skipped
            // because those sides were painted in the collection pass.
            List lines = new ArrayList(canvas.widths);

            Collections.sort(lines);
            float width;
            for (int j = 0; j < lines.size(); j++) {
                width = (Float)lines.get(j);
                if (width > 1) {
                    // Each pass re-renders every section with the filter set to one width, so only
                    // sides of that width are drawn.
                    canvas.widthFilter = width;
                    canvas.moveTo(cursor);
                    if (header != null) {
                        header.render(canvas);
                    }
                    if (bodies != null) for (BlockRenderer body : bodies) {
                        body.render(canvas);
                    }
                    if (footer != null) {
                        footer.render(canvas);
                    }
                    if (headerHeight > 0) {
                        float top0 = canvas.getCursor().getY();
                        // When the table starts above the page, the header is drawn again just
                        // above the page top for this width too.
                        if (top0 < 0) {
                            canvas.moveTo(new Cursor(0, -(top0 + 1)));
                            header.render(canvas);
                            canvas.restore();
                        }
                    }
                    canvas.restore();
                }
            }
        }


        canvas.widths = oldLines;
        canvas.widthFilter = oldFilter;

        canvas.restore();


        // floating boxes go below the table
        if (floatBoxes  != null) {
            // Floating boxes stack in the bottom band reserved by rightFloatHeight. For example,
            // outer 500, band 80 and bottom margin 10 start them at 410.
            int floatTop = getOuterHeight() - rightFloatHeight - getMarginBottom((float) left);
            for (FloatBox fb : floatBoxes) {
                if (fb.isFloating()) {
                    canvas.moveTo(new Cursor(getMarginLeft(availableWidth) + leftInset, floatTop));
                    fb.render(canvas);
                    canvas.restore();
                    floatTop += fb.getOuterHeight();
                }
            }
        }


        // Opacity and the transform are undone only when they were applied, before the final
        // restore.
        if (opacity < 1) {
            canvas.endOpacity();
        }
        if (applied) {
            restoreTransform(canvas);
        }

        canvas.restore();
        return result;
    }



    /**
     * Walks the order header, bodies, footer. It returns the section before the given one, so a
     * first body gets the header and a footer gets the last body. The header itself, an unknown
     * section or null gives null.
     */
    public BlockRenderer getPreviousSection(BlockRenderer section) {
        if (section == null) {
            return null;
        }
        BlockRenderer prev = null;
        if (header != null) {
            prev  = header;
        }
        if (bodies != null) for (BlockRenderer sc : bodies) {
            if (sc == section) {
                return prev;
            }
            prev = sc;
        }
        if (footer != null) if (footer == section) {
            return prev;
        }
        return null;
    }

    /**
     * Rebuilds the flat cell list from the rows in order and invalidates the cached span total.
     * With trim, trailing cells not added by addCell are removed up to the last explicit one.
     */
    public void buildCells(boolean trim) {

        if (rows == null) {
            return;
        }
        if (cells == null) {
            cells = new Vector<CellEntry>();
        } else {
            cells.clear();
        }
        // The span total depends on the cell list, so it must be recomputed after a rebuild.
        cachedWidthSum = -1;

        for (TableRowRender row : rows)  {


            final int cellCount = row.getCellCount();

            // an empty row still takes one cell
            if (cellCount == 0) {
                // The placeholder cell stays in the row afterwards and is not explicit, so
                // trimming drops it when it is last.
                row.createBox(new CellBox(row.rowIndex, row.getSpan()));
            }

            for (CellBox entry : row.cellBoxes) {
                CellEntry entry2 = new CellEntry(entry);
                cells.add(entry2);

            }
        }

        // drop trailing cells that were not added explicitly
        if (trim) {
            // For example, explicit, implicit, implicit becomes just the explicit cell; with no
            // explicit cell at all the list ends empty.
            for(int j = cells.size() - 1; j >= 0; j--) {
                if (!cells.get(j).cell.explicitCell) {
                    cells.remove(j);
                } else {
                    break;
                }

            }
        }
    }

    public Vector<CellEntry> getCells() {
        return cells;
    }

    /**
     * Counts cells per row, not column spans.
     */
    public int countAllCells() {
        if (rows == null) return 0;
        int n =  0;
        for (TableRowRender row : rows) {
            n += row.getCellCount();

        }
        return n;
    }

    /**
     * Sum of column spans in the cell list; -1 means it must be recomputed.
     */
    int cachedWidthSum = -1;

    /**
     * Sums the column spans once and caches the result until buildCells resets it; 0 without a
     * cell list. getTotalSpacing uses it as the column count.
     */
    public int getCachedWidthSum() {
        if (cells == null) return 0;

        if (cachedWidthSum < 0) {
            int widthSum = 0;
            for(CellEntry cell : cells) {
                widthSum += cell.width;
            }
            cachedWidthSum = widthSum;
        }

        return cachedWidthSum;
    }

    @Override
    public int getLayoutKind() {
        // The row count of the column-layout row list, 0 with none.
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    /**
     * Treats all rows as one run of column spans and returns the cell covering a position. With
     * spans 2 and 1 in row one and 3 in row two, position 2 is the second cell and position 4 is
     * in row two.
     */
    public CellBox getCellAt(int fullIndex) {
        if (rows == null) return null;
        int position = 0;
        for (TableRowRender row : rows) {
            if (row.getCellCount() == 0) {
                continue;
            }
            for (CellBox cell : row.cellBoxes) {
                if (fullIndex >= position && fullIndex < position + cell.getColSpan()) {
                    return cell;
                }
                position += cell.getColSpan();
            }
        }
        return null;
    }

    /**
     * Returns the span of the covering cell, or 0 when the position lies past every cell.
     */
    public int getCellWidth(int column) {
        CellBox cell = getCellAt(column);
        if (cell == null) return 0;
        return cell.getColSpan();

    }

    /**
     * Appends a cell of the given span marked explicit, so buildCells' trim keeps it. It goes into
     * the last row while that row has no style, otherwise into a new anonymous row.
     */
    public void addCell(int span) {
        if (rows == null) {
            rows = new ArrayList<TableRowRender>();
        }
        TableRowRender lastRow;
        if (rows.size() == 0) {
            lastRow = new TableRowRender();
            lastRow.setParent(this);
            rows.add(lastRow);
        } else {
            lastRow = rows.get(rows.size() - 1);
            if (lastRow.getStyle() != null) {
                lastRow = new TableRowRender();
                lastRow.setParent(this);
                rows.add(lastRow);
            }
        }

        CellBox cell = new CellBox(span);
        cell.setParent(lastRow);
        cell.explicitCell = true;
        lastRow.createBox(cell);

    }

    /**
     * Numbers rows with the header counted once whatever its row count, then every body row, then
     * the footer's first row only. With a two-row header, the first body row is 1. A row not found
     * gives -1.
     */
    public int indexOfCell(RowBox cell) {
        int i = 0;

        if (header  != null && header.rowCount() > 0) {
            if (header.rowBoxes.get(0) == cell) {
                return i;
            } else {
                i++;
            }
        }

        if (bodies != null) for (BlockRenderer body : bodies) {
            for (int j = 0; j < body.rowCount(); j++) {
                if (body.rowBoxes.get(j) == cell) {
                    return i;
                } else {
                    i++;
                }

            }

        }

        if (footer != null && footer.rowCount() > 0) {
            if (footer.rowBoxes.get(0) == cell) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void collectAnchors(RenderOutput anchorScaner, Map<String, ElementRender> anchorMap_) {

        // Floats come first, then the sections in order. Each is registered before its own
        // contents are scanned, and the footer only when it has rows.
        if (floatBoxes != null) {
            for (FloatBox fb : floatBoxes) {
                collectAnchor(anchorScaner, anchorMap_, fb);
                fb.collectAnchors(anchorScaner, anchorMap_);
            }
        }

        if (header != null) {
            collectAnchor(anchorScaner, anchorMap_, header)
            ;
            header.collectAnchors(anchorScaner, anchorMap_)
            ;
        }

        if (bodies != null) for (BlockRenderer body : bodies) {
            collectAnchor(anchorScaner, anchorMap_, body);
            body.collectAnchors(anchorScaner, anchorMap_);
        }


        if (footer != null && footer.rowCount() > 0) {
            collectAnchor(anchorScaner, anchorMap_, footer);
            footer.collectAnchors(anchorScaner, anchorMap_);
        }


    }

    /**
     * Indexes all section rows consecutively: header, bodies, footer. With a two-row header, index
     * 3 is the second body row. Negative or past the end gives null.
     */
    public RowBox getRowByIndex(int index) {
        if (index < 0) return null;
        if (header  != null) {
            if (index < header.rowCount()) {
                return  header.rowBoxes.get(index);
            }
            index -= header.rowCount();
        }
        if (bodies != null) for (BlockRenderer body : bodies) {
            if (index < body.rowCount()) {
                return body.rowBoxes.get(index);
            }
            index -= body.rowCount();
        }
        if (footer != null && index < footer.rowCount()) {
            return footer.rowBoxes.get(index);
        }
        return null;
    }

    /**
     * First row of the first non-empty body, else the footer's first row. The header is skipped
     * because this row is the one kept together with the header.
     */
    public RowBox getFirstCell() {
        if (bodies != null && bodies.size() > 0) for (BlockRenderer bodiesRow : bodies) {
            if (bodiesRow.rowCount() > 0) {
                return bodiesRow.rowBoxes.get(0);
            }
        }
        if (footer != null && footer.rowCount() > 0) {
            return footer.rowBoxes.get(0);
        }
        return null;
    }

    /**
     * First section that has rows, header included, in header, bodies, footer order.
     */
    public BlockRenderer getFirstSection() {
        if (header != null&& header.rowCount() > 0) {
            return header;
        }
        if (bodies != null) for (BlockRenderer bodiesRow : bodies) {
            if (bodiesRow.rowCount() > 0) {
                return bodiesRow;
            }
        }
        if (footer != null && footer.rowCount() > 0) {
            return footer;
        }
        return null;
    }

    public int getHorizontalBorderAndPadding() {
        // All four terms are resolved with an available width of 0.
        return getBorderLeftWidth(0) + getBorderRightWidth(0) + getPaddingLeft(0) + getPaddingRight(0);
    }

    /**
     * Horizontal space around the columns. Collapsed, it is half of each side border rounded up: 3
     * and 4 give 2+2. Separate, it adds borders, padding and one cell spacing per column plus one:
     * borders 1+1, spacing 2 and three columns give 10.
     */
    public int getTotalSpacing() {
        if (borderCollapse) {
            return    (getBorderLeftWidth(0) + 1) / 2   + (getBorderRightWidth(0) + 1) / 2;
        } else {
            return  getBorderLeftWidth(0) + getBorderRightWidth(0) +
                    getCellSpacing() * (getCachedWidthSum() + 1) +
                    getPaddingLeft(0) +
                    getPaddingRight(0);
        }
    }

    public int getCellSpacing() {
        if (borderCollapse) {
            return 0;
        }
        return getBorderSpacingHorizontal(0);
    }

    public int getRowSpacing() {
        if (borderCollapse) {
            return 0;
        }
        return getBorderSpacingVertical(0);
    }

    /**
     * Stores a boundary rounded half up, so 12.5 becomes 13. The array is sized on the first call
     * from the span total plus one and never resized, so later indexes must stay within that size.
     */
    public void setColumnPosition(int i, float x) {
        if (columnPositions == null) {
            int size = 0;
            if (cells != null) for(CellEntry cell : cells) {
                size += cell.width;
            }
            columnPositions = new int[size + 1];
        }
        columnPositions[i] =(int) (x + 0.5);
    }

    public int[] getColumnPositions() {
        return columnPositions;
    }


    public CssLength getTableHeightLength() {
        return getHeightLength();
    }

    public Document getDocument() {
        return element.getDocument();
    }

    /**
     * Builds a new list on each call, so callers can change it without affecting the table.
     */
    public ArrayList<BlockRenderer> getSections() {
        ArrayList<BlockRenderer> sections = new ArrayList<BlockRenderer>();
        if (header != null) {
            sections.add(header);
        }
        if (bodies != null) {
            sections.addAll(bodies);
        }
        if (footer != null) {
            sections.add(footer);
        }
        return sections;
    }

    /**
     * Concatenates the row boxes of header, bodies and footer in paint order.
     */
    public ArrayList<RowBox> getRowBoxes() {
        ArrayList<RowBox> rows_ = new ArrayList<RowBox>();
        if (header != null && header.rowBoxes != null) {
            rows_.addAll(header.rowBoxes);
        }
        if (bodies != null) for(BlockRenderer bodiesRow : bodies) {
            ArrayList<RowBox> curr = bodiesRow.rowBoxes;
            if (curr != null) {
                rows_.addAll(curr);
            }
        }
        if (footer != null) {
            rows_.addAll(footer.rowBoxes);
        }

        return rows_;
    }

    /**
     * Produces output only when bit 8 of debug is set. It prints the table box, its children, the
     * column boundaries and each row's running top, followed by width by height.
     */
    @Override
    public StringBuilder toDebugString(int debug, int depth) {
        StringBuilder buf = new StringBuilder();
        if ((debug & 8)  == 0) {
            return buf;
        }
        buf.append(indent(depth));
        buf.append("<").append(element == null ? "anonymous" : (Object) element.getTag()).append(">");
        buf.append(" x=").append(offset.getX());
        buf.append(", y=").append(offset.getY());
        buf.append(", w=").append(outerWidth);
        buf.append(", h=").append(getOuterHeight());
        buf.append("\n");
        if (floatBoxes != null) for(FloatBox child : floatBoxes) {
            buf.append(child.toDebugString(debug, depth + 1));
        }
        if (rows != null) for(TableRowRender child : rows) {
            buf.append(child.toDebugString(debug, depth + 1));
        }
        if (header  != null) {
            buf.append(header.toDebugString(debug, depth + 1));
        }
        if (bodies != null) for (BlockRenderer body : bodies) {
            buf.append(body.toDebugString(debug, depth + 1));
        }

        if (footer != null) {
            buf.append(footer.toDebugString(debug, depth + 1));
        }
        if (columnPositions != null) {
            DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for(int j = 0; j < columnPositions.length; j++ ) {
                buf.append("[" + df.format(columnPositions[j]) + "]");
            }
            buf.append('\n');
        }
        ArrayList<RowBox> list = getRowBoxes();
        if (list != null) {
            int cursor = 0;
            DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int i = 0; i < list.size(); i++) {
                buf.append("(" + df.format(cursor) + ")");
                cursor += list.get(i).getHeight();
            }
            buf.append("{" + (int) getWidth() + "x" + getOuterHeight() + "}");
            buf.append('\n');

        }

        return buf;
    }

    /**
     * Holds a cell position, its span and measured size.
     */
    public class CellSpan {
        int index, span;
        float width, height;

        public CellSpan(int i, int span, float width, float height) {
            this.index = i;
            this.span = span;
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public boolean isCollapsedBorder() {
        return borderCollapse;
    }
    /**
     * Pairs a cell with its column span, copied when the entry is created.
     */
    public class CellEntry {
        public int width;
        public CellBox cell;

        public CellEntry(CellBox cell) {
            this.width = cell.getColSpan();
            this.cell = cell;
        }
    }

    public float getPendingHeight() {
        return pendingHeight;
    }

    public float getContentWidth() {
        return contentWidth;
    }

    /**
     * Takes a content width directly. The outer width is content plus the horizontal outer size,
     * and pendingHeight is outer minus margins minus total spacing. Negative values are ignored.
     * For example, 484 with outer size 24, margins 20 and spacing 10 gives 508 and 478.
     */
    public void setContentWidth2(int contentWidth_) {
        if (contentWidth_ < 0) return;
        contentWidth = contentWidth_;
        outerWidth = (int) contentWidth + getHorizontalOuterSize((float) availableWidth);
        pendingHeight = outerWidth - getMarginLeft(availableWidth) - getMarginRight((float) availableWidth) - getTotalSpacing();
    }


    @Override
    public void setContentWidth(int contentWidth_) {
        if (contentWidth_ < 0) return;
        outerWidth = contentWidth_ + getMarginLeft(availableWidth) + getMarginRight((float) availableWidth);
        contentWidth = outerWidth - getHorizontalOuterSize((float) availableWidth);
        pendingHeight = contentWidth_  - getTotalSpacing() ;
    }


    @Override
    public float getExtent() {
        // Outer width minus margins, which is the value setContentWidth takes, so clamps can feed
        // it straight back.
        return outerWidth - getMarginLeft(availableWidth) - getMarginRight((float) availableWidth);
    }

    @Override
    protected int getPaddingLeft(float availableContent) {
        // With collapsed borders all four paddings are zero, because isTable always returns true
        // here.
        return isCollapsedBorder() && isTable() ? 0 : super.getPaddingLeft(availableContent);
    }

    @Override
    protected int getPaddingRight(float availableContent) {
        return isCollapsedBorder() && isTable() ? 0 : super.getPaddingRight(availableContent);
    }

    @Override
    protected int getPaddingTop(float availableWidth_) {
        return (isCollapsedBorder() && isTable()) ? 0 : super.getPaddingTop(availableWidth_);
    }

    @Override
    protected int getPaddingBottom(float availableWidth_) {
        return (isCollapsedBorder() && isTable()) ? 0 : super.getPaddingBottom(availableWidth_);
    }

    @Override
    public float getWidth() {
        return outerWidth;
    }

    /**
     * Resolves the top margin against the available width, or against the content width when that
     * is negative, in which case it returns at once. Otherwise an active border model that reports
     * zero top and left borders drops the margin to 0. The element must be a TableElement.
     */
    @Override
    protected int getMarginTop(float availableWidth_) {
        int marginTop = ((TableElement) element)
                .getMargins().top.resolve(availableWidth_ < 0 ? contentWidth : availableWidth_, element == null ? 0 : element.getContainingWidth(), element == null ? 0 : element.getContainingHeight());
        if (availableWidth_ < 0) {
            return marginTop;
        }
        if (borderModel != null && borderModel.isActiveFor(this) && borderModel.getTopBorder(availableWidth_) == 0 && borderModel.getLeftBorder(availableWidth_) == 0) {
            marginTop = 0;
        }
        return marginTop;
    }

    @Override
    protected int getMarginBottom(float availableWidth_) {
        // Mirrors getMarginTop for the bottom, using the model's bottom and right borders.
        int marginBottom = ((TableElement) element)
                .getMargins().bottom.resolve(availableWidth_ < 0 ? contentWidth : availableWidth_, element == null ? 0 : element.getContainingWidth(), element == null ? 0 : element.getContainingHeight());

        if (availableWidth_ < 0) {
            return marginBottom;
        }

        if (borderModel != null && borderModel.isActiveForBottom(this) && borderModel.getBottomBorder(availableWidth_) == 0 && borderModel.getRightBorder(availableWidth_) == 0) {
            marginBottom = 0;
        }
        return marginBottom;
    }

    /**
     * The left inset only grows, rounded half up. Content width and pendingHeight are then derived
     * again from the current outer width.
     */
    public void setLeftInset(float inset, float repeatInc) {
        this.leftInset = Math.max(this.leftInset, (int)(inset + 0.5f));
        contentWidth = outerWidth - getHorizontalOuterSize((float) availableWidth);
        pendingHeight =  (int)(contentWidth + 0.5f);
    }

    /**
     * Like setLeftInset for the right side, but the value is truncated rather than rounded.
     */
    public void setMinWidth(float repeat, float fixedSpace) {
        this.minTableWidth = Math.max(minTableWidth, (int) repeat);
        contentWidth = outerWidth - getHorizontalOuterSize((float) availableWidth);
        pendingHeight =  (int)(contentWidth + 0.5f);
    }

    /**
     * The top inset only grows, rounded half up; the bottom inset below works the same way.
     */
    public void setTopInset(int totalFixedSpace, float contentShare) {
        this.topInset = Math.max(topInset, (int)(totalFixedSpace + 0.5f));
    }

    public void setBottomInset(int totalFixedSpace, float contentShare) {
        this.bottomInset = Math.max(bottomInset, (int)(totalFixedSpace + 0.5f));
    }

    /**
     * Uses the first row's first layout box baseline, shifted by content top and row spacing.
     * Without such a row, the outer height serves as the baseline.
     */
    @Override
    public int getBaseline(RenderCanvas canvas) {
        RowBox firstRow = getRowByIndex(0);
        if (firstRow != null && firstRow.getLayoutBoxes(0) != null && firstRow.getLayoutKind() >= 1) {
            return firstRow.getLayoutBoxes(0).getBaseline(canvas) + getContentTop(contentWidth) + getRowSpacing();
        }

        return getOuterHeight();
    }

    @Override
    public float getX() {
        return scale;
    }

    @Override
    public int getOuterHeight() {
        // Adds both float bands to the base height, less one pixel.
        return super.getOuterHeight() + floatExtent + rightFloatHeight - 1;
    }

    @Override
    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public int getHorizontalOuterSize(float availableWidth) {
        // Collapsed, this counts margins, half of each side border rounded up and both insets.
        // Separate, it counts full borders, padding and margins with no insets.
        if (isCollapsedBorder()) {
            return getMarginLeft(availableWidth) + getMarginRight(availableWidth) +
                    ((getBorderLeftWidth(availableWidth) + 1) / 2) +
                    ((getBorderRightWidth(availableWidth) + 1) / 2) +
                    leftInset + minTableWidth;
        }
        return getBorderLeftWidth(availableWidth) + getBorderRightWidth(availableWidth) + getPaddingLeft(availableWidth) + getPaddingRight(availableWidth)
                + getMarginLeft(availableWidth) + getMarginRight(availableWidth);
    }

    @Override
    protected int getVerticalOuterSize(float available) {
        // Collapsed, it adds half the top border rounded up, half the bottom rounded down, the
        // insets and margins; borders 3 and 3 give 2+1. Both branches add one extra pixel.
        if (isCollapsedBorder()) {
            return ((getBorderTopWidth(available) + 1) / 2)  + getBorderBottomWidth(available) / 2 +
                    topInset + bottomInset + getMarginTop(available) + getMarginBottom(available) + 1;
        }

        return getBorderTopWidth(available) + getBorderBottomWidth(available) + getPaddingTop(available) + getPaddingBottom(available) +
                getMarginTop(available) + getMarginBottom(available) + 1;
    }

    @Override
    protected int getContentLeft(float available) {
        // Collapsed, content starts after the margin, half the left border rounded up and the left
        // inset.
        if (isCollapsedBorder()) {
            return getMarginLeft(available) + (getBorderLeftWidth(available) + 1) / 2 + leftInset;
        }
        return getMarginLeft(available) + getBorderLeftWidth(available) + getPaddingLeft(available);
    }

    @Override
    protected int getContentTop(float available) {
        if (isCollapsedBorder()) {
            return getMarginTop(available) + (getBorderTopWidth(available) + 1) / 2 + topInset;
        }
        return getMarginTop(available) + getBorderTopWidth(available) + getPaddingTop(available);
    }

    /**
     * Space below the content. Collapsed, a one-pixel bottom border counts whole and wider ones
     * count half rounded down, so 3 gives 1 and 4 gives 2, plus the bottom inset. Separate, it
     * adds border, padding and one row spacing.
     */
    protected int  getInnerBottom(float available) {
        if (isCollapsedBorder())        {
            int bottomBorder = getBorderBottomWidth(available);
            return (bottomBorder == 1 ? 1 : bottomBorder/2) + bottomInset;
        }
        return getBorderBottomWidth(available) + getPaddingBottom(available) + getRowSpacing();
    }

    /**
     * Counts the row boxes in all sections; new sections take this as their base index.
     */
    public int countCells() {
        int spans = 0;
        if (header != null && header.rowBoxes != null) {
            spans += header.rowBoxes.size();
        }
        if (bodies != null) for (BlockRenderer body : bodies) {
            spans += body.rowBoxes == null ? 0 : body.rowBoxes.size();
        }
        if (footer != null && footer.rowBoxes != null) {
            spans += footer.rowBoxes.size();
        }
        return spans;
    }

    @Override
    public void setParent(LayoutBox parent_) {
        // The parent is kept in style, which getTopOffset, getEndSpace and getRemainingWidth read
        // as the parent.
        this.style = parent_;
    }

    /**
     * Header height plus one row spacing, or 0 without a header. When newPageOnly is set and the
     * new-page header-copy property is NEVER, it is 0, which stops header repeating and the
     * keep-with-first-row check.
     */
    public int getHeaderHeight(boolean newPageOnly) {
        if (header == null) {
            return 0;
        }
        if (newPageOnly && element.getStyle().getCssName("melvatro-new-page-table-header-copy") == CssKeyword.NEVER) {
            return 0;
        }
        return header.getHeight() + getRowSpacing();
    }

    public boolean isInHeader(RowBox row) {
        return header == null ? false : header.containsLine(row);
    }

    /**
     * Maps a section to its structure tag, with unknown sections tagged as bodies. A null section
     * matches a missing header and gives THead.
     */
    public RenderCanvas.StructureTag getSectionType(BlockRenderer section) {
        if (header == section) {
            return RenderCanvas.StructureTag.THead;
        }
        if (bodies != null && bodies.contains(section)) {
            return RenderCanvas.StructureTag.TBody;
        }
        if (footer == section) {
            return RenderCanvas.StructureTag.TFoot;
        }
        return RenderCanvas.StructureTag.TBody;
    }

}
