package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.PageSize;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

/**
 * Represents a page break rendering element.
 */
public final class PageBreakRender extends RenderBox2 implements LayoutItem{

    /**
     * <b>Local Field</b>
     * <p>Space below to break</p>
     */
    private int belowLimit;

    /**
     * <b>Local Field</b>
     * <p>Page break pending</p>
     */
    private boolean breakPending;

    /**
     * <b>Constructor</b>
     * <p>PageBreakRender</p>
     * <p>Create a page break renderer with a given document element</p>
     *
     * @param htmlelement html element which is a page break element
     */
    public PageBreakRender(DocElement htmlelement) {
        super(htmlelement);

        //Find break style attribute
        Length ifBelowLess = htmlelement.getStyle().getLengthOr("if-below-less", 0);

        //Find break style attribute
        Length ifSpaceBelowLessThan = htmlelement.getStyle().getLengthOr("ifspacebelowlessthan", 0);

        //Define limit as the maximal one
        belowLimit = (int) Math.max(ifBelowLess.resolveFloat(1.0F, htmlelement), ifSpaceBelowLessThan.resolveFloat(1.0F, htmlelement));

        //Set Page break pending
        breakPending = belowLimit > 0;
    }

    /**
     * <b>Overload<b>
     * <p>Layout body</p>
     * <p>Adds the page break to the page layout, applying the page format and html width.</p>
     *
     * @return {@link LineBreakResult#NONE}
     */
    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase layoutPhase) throws IOException {
        //Find associated page layout
        LayoutState pl = getOutput();

        //Reset Offset
        offset = new FloatPoint(0,0);

        //Find page style attribute
        String format = element.getStyle().getOwnStringOr("pageformat", "").toLowerCase();

        //Check whether reset style attribute is defined or htmlwidth has reset value
        if (format.indexOf(CssKeyword.reset.toString()) >= 0 || element.getStyle().getCssName("htmlwidth") == CssKeyword.reset) {
            // A reset format or htmlwidth emits an unconditional break with no page size and width
            // -1, starts a new page and finishes the layout, skipping the page size parsing below.
            pl.addEntry(createBreakFull(true, 0, null, false, false, false, Length.of(Length.LengthType.Fixed, -1), belowLimit));
            pl.onRelease();
            pl.removeDuplicateEntries();
            return LineBreakResult.OK;
        }

        //Find break style attribute
        Length htmlWidth = element.getStyle().getLength("htmlwidth");

        //Find page size
        PageSize pageSize = null;
        // Only the first two comma separated parts are tried as a page size; parts naming rotate,
        // landscape or portrait are orientation flags, not sizes.
        String[] pageParts = format.split(",");
        for(int i = 0; i < Math.min(2, pageParts.length); ++i){
            if(pageParts[i].indexOf(CssKeyword.rotate.toString()) >= 0) {
                continue;
            }
            if(pageParts[i].indexOf(CssKeyword.landscape.toString()) >= 0) {
                continue;
            }
            if(pageParts[i].indexOf(CssKeyword.portrait.toString()) >= 0) {
                continue;
            }
            try {
                // The first part that parses wins; a part that fails is reported and the next one
                // is tried, so pageSize stays null if none parses.
                pageSize = PageSize.getInstance(pageParts[i]);
                break;
            } catch (IllegalArgumentException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        //Check wheter page break is pending
        if(!breakPending){
            //Create full page break
            pl.addEntry(createBreakFull(true, 0, pageSize, format.indexOf(CssKeyword.rotate.toString()) >= 0
                    , format.indexOf(CssKeyword.landscape.toString()) >= 0, format.indexOf(CssKeyword.portrait.toString()) >= 0, htmlWidth, belowLimit));
        }

        //Check whether page rotate style attribute is defined
        if(format.indexOf(CssKeyword.rotate.toString()) >= 0){
            // Rotation is applied even when the break is pending, so the orientation change does
            // not wait for the space check.
            pl.onFinish();
        }

        //Check whether htmlwidth value is a width
        if(htmlWidth != null && !htmlWidth.isAuto()){
            //Check whether html width is a percentage value
            if(htmlWidth.isPercent()){
                // A percentage htmlwidth finishes the layout instead of setting a width, since no
                // fixed width can be resolved from it here.
                pl.removeDuplicateEntries();
            }else{
                // Resolved at scale 1.0, so the width is taken in the element's own units.
                pl.setMaxHeight(htmlWidth.resolveFloat(1.0F, element));
            }
        }
        return LineBreakResult.OK;
    }

    /**
     * <b>Overload</b>
     * <p>Append child</p>
     * <p>A page break takes no children</p>
     *
     * @return null
     */
    @Override
    public RenderBox appendChild(RenderBox ri) {
        return null;
    }

    /**
     * <b>Overload</b>
     * <p>Get child count</p>
     * <p>A page break has no children</p>
     *
     * @return {@code 0}
     */
    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * <b>Overload</b>
     * <p>Need page break check</p>
     *
     * @return {@code true}
     */
    @Override
    public boolean needsPageBreak() throws IOException {
        // Always reports that a break is needed, so the caller always consults this box when
        // paginating.
        return true;
    }

    /**
     * <b>Overload</b>
     * <p>Render nothing</p>
     * <p>Applies the page format and requests the next page if needed</p>
     *
     * @return processing result, none or page break
     */
    @Override
    public LineBreakResult paint() throws IOException {
        //Check whether we need a page break
        PageRenderer pl = (PageRenderer) getOutput();
        //Check whether the output flows without pages of its own (RTF, DOCX)
        if (pl.isSplittable()) {
            //Write the break into it and stop here
            pl.startDocument();
            // Such an output takes the break as written, and nothing more is requested from this break.
            return LineBreakResult.OK;
        }
        //We are at the top of the page, a new break is of no use
        if (pl.getTopOffset() <= 1) {
            // Used height of 1 or less counts as the top of the page, where a break would only
            // produce an empty page.
            return LineBreakResult.OK;
        }
        //Find page style attribute
        CssKeyword format = element.getStyle().getCssName("pageformat");
        //Check whether we need a rotation
        if (format == CssKeyword.rotate) {
            pl.onFinish();
        }
        //We want a new page
        if (format == CssKeyword.reset) {
            pl.onRelease();
        }
        //A pending break is handled by renderRange
        if (breakPending) {
            // A conditional break defers to renderRange, which decides once the remaining space is
            // known.
            return LineBreakResult.OK;
        } else {
            // An unconditional break asks for one more page from this output.
            return new LineBreakResult(1, pl);
        }
    }

    /**
     * <b>Overload</b>
     * <p>Render range</p>
     * <p>Adds a page break if the space below is less than the limit.</p>
     *  @param buffer   list of items
     * @param from   vertical position
     * @param to end of the range
     */
    @Override
    public LineBreakResult renderRange(List<Placement> buffer, int from, int to) throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        // Once the break has been placed, breakPending is cleared and later calls do nothing.
        if (breakPending) {
            PageRenderer pl = (PageRenderer) getOutput();
            pl.pushBox(offset);
            //Not enough space left below on the current page
            if (pl.getTopOffset() + belowLimit > from + pl.getAvailableWidth()){
                Placement b = null;
                if(belowLimit > 0 && getParent() != null){
                    // A pending sibling in the parent takes the break at its own break index, so
                    // the break lands before that content.
                    RenderBox2 nextSibling = getParent().getNextChildOf(this);
                    if(nextSibling != null) {
                        b = nextSibling.createBreak(true, nextSibling.getBreakOffset());
                    }
                }
                if(b == null){
                    b = createBreak(true, 0);
                }
                // The break only counts as taken when it cannot be placed on the current page;
                // then it is buffered and one more page is requested.
                if(!pl.containsEntry(b)){
                    buffer.add(b);
                    result = new LineBreakResult(1, pl);
                    breakPending = false;
                }
            }
            // Runs whether or not the break was taken, so the layout is closed on every pending
            // pass.
            pl.finishLayout();
        }
        return result;
    }

    /**
     * <b>Overload</b>
     * <p>Get pending offsets</p>
     *
     * @return offset in y axis
     */
    @Override
    public int getPendingOffset(Placement item) {
        return getOutput().entryCount();
    }

    /**
     * <b>Overload</b>
     * <p>Is zero height</p>
     * <p>If no limiting is provided</p>
     *
     * @return {@code true} for no limit
     */
    public boolean isZeroHeight() {
        // Zero height here means no space limit was configured, matching hasLimit returning false.
        return belowLimit == 0;
    }

    /**
     * <b>Overload</b>
     * <p>Get offset</p>
     *
     * @return {@code 0}
     */
    @Override
    public int getBaselineOffset(LayoutState to) {
        return 0;
    }

    /**
     * <b>Overload</b>
     * <p>Get minimum width</p>
     * <p>No width, as not visible</p>
     *
     * @return {@code 0}
     */
    @Override
    public int getMinimumWidthAvailable() {
        return 0;
    }

    /**
     * <b>Overload</b>
     * <p>Set left</p>
     * <p>Does nothing</p>
     *
     */
    @Override
    public void setOffsetX(float left) {
    }

    /**
     * <b>Overload</b>
     * <p>Set parent</p>
     *
     */
    @Override
    public void setContainer(RowBox parent) {
        // The parent row is kept in the border field, and getAbsoluteY reads it back, so
        // getAbsoluteY requires setParent to have run first.
        this.border = parent;
    }

    /**
     * <b>Method</b>
     * <p>Is limit</p>
     * <p>Has set limits for page break</p>
     *
     * @return {@code true} for limit set
     */
    public boolean hasLimit() {
        return belowLimit > 0;
    }

    /**
     * <b>Overload</b>
     * <p>Get fill character</p>
     *
     * @return fill character
     */
    @Override
    public char getFillChar() {
        return ' ';
    }

    /**
     * <b>Overload</b>
     * <p>Get page number</p>
     * <p>Same number as the one of its parent block</p>
     *
     * @return page number
     */
    @Override
    public int getAbsoluteY() {
        return this.border.getAbsoluteY();
    }
}
