/*
 * Builds one horizontal row of cells, then measures it, splits it across pages and draws it.
 * addCell and placeBlock add cells from left to right: each cell takes its width from
 * remainingWidth, moves contentWidth forward, and may raise top (the row height) and maxBaseline
 * so that all cells share one baseline. alignCells reorders the cells once, for floating or
 * right-to-left containers, and reassigns their x positions. splitAcrossPages, getContentHeight
 * and draw each push the layout context's start cursor onto the output and pop it before
 * returning. They read and update the same top, maxBaseline and contentWidth fields that addCell
 * fills in.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RowBox extends BaseRenderer {

    /**
     * Cells in their current order; the x of each cell is the sum of the widths of the cells
     * before it, as set by addCell, alignCells and recalculateHeight.
     */
    protected ArrayList<FlexItem> children;
    /**
     * Gives the row's own left and top offsets, which getLeftInset, getTopOffset and dump read,
     * and the start cursor that the paging and drawing methods push.
     */
    public final LayoutContext layoutContext;

    /**
     * Width still free in the row, in whole units. It can go below zero when a fixed-width row
     * accepts a cell wider than availableWidth, because addCell still subtracts that width.
     */
    public int remainingWidth;
    /**
     * Starting available width; it caps contentWidth for fixed-width rows and is the alignment
     * width when no suitable container is set.
     */
    public int maxWidth3;
    /**
     * Largest baseline among the cells; the space below the baseline is worked out as top minus
     * this value.
     */
    public int maxBaseline;
    /**
     * Any value above zero makes isBlank return false, whatever the cells are.
     */
    protected int nestingLevel;
    public boolean wrapped;
    /**
     * When true, addCell accepts cells wider than availableWidth and clamps contentWidth to
     * maxWidth3.
     */
    protected boolean fixedWidth;
    /**
     * Set on the first alignCells call so that any later call returns at once.
     */
    protected boolean alignmentDone;

    public RowBox(BaseRenderer parent, LayoutContext layoutContext, boolean fixedWidth, int nestingLevel) {
        super(null);
        this.setParent(parent);
        this.layoutContext = layoutContext;
        this.fixedWidth = fixedWidth;
        this.contentWidth = 0;
        this.maxBaseline = 0;
        // Each width starts from the layout context's available width cut to int, so 300.7 becomes
        // 300 for maxWidth3, remainingWidth and availableWidth.
        this.maxWidth3 = (int) layoutContext.getAvailableWidth();
        remainingWidth = (int) layoutContext.getAvailableWidth();
        availableWidth = remainingWidth;
        this.nestingLevel = nestingLevel;
        children = new ArrayList<FlexItem>();
    }

    @Override
    public RenderResult renderTo(ElementRender.AlignMode align, RenderCanvas rc) {
        return RenderResult.EMPTY;
    }

    @Override
    public void renderChildren(RenderOutput rc, Map<String, ElementRender> rq2) {
        // Renders each cell and then that cell's own descendants before moving on to the next
        // cell, so the output follows depth-first order.
        if (children != null) {
            for (ElementRender child : (ArrayList<ElementRender>) (ArrayList) children) {
                renderChild(rc, rq2, child);
                child.renderChildren(rc, rq2);
            }
        }
    }

    /**
     * Returns a result that carries the cell's width when the cell does not fit, so the caller can
     * start a new row. It returns EMPTY when the cell was added, or when rb is neither a FlexItem
     * nor a TextNode.
     */
    public RenderResult addCell(ElementRender rb, RenderCanvas rc) {
        if (rb instanceof FlexItem) {
            FlexItem cell = (FlexItem) rb;
            float cpw = cell.getWidth();
            // Example with availableWidth 200: a 250-wide cell is rejected with 250 unless the row
            // is fixed-width, in which case it is accepted.
            if (cpw> this.availableWidth && !fixedWidth) {
                return new RenderResult(cpw);
            }

            // Example with availableWidth 200 and remainingWidth 50: an 80-wide cell passes the
            // first test but 80 > 50, so RenderResult(80) is returned.
            if(cpw < this.availableWidth) {
                if(cpw > remainingWidth) {
                    return new RenderResult(cpw);
                }
            }

            if(cell instanceof TableBox) {
                ((TableBox) cell).style = this;
            }

            if(cell instanceof AnchorBox) {
                ((AnchorBox) cell).style = this;
                // The row, not the cell, is registered with the canvas; the anchor flag is set
                // only when the cell has a non-null value.
                rc.registerAnchor(this);
                if (((AnchorBox) cell).getOfValue() != null) rc.setHasAnchor(true);
            }

            int ph = cell.getOuterHeight();
            int pb = cell.getBaseline(rc);
            // Worked merge: with top 20 and maxBaseline 15 the row has 5 below its baseline. A
            // cell 30 high with baseline 20 has 10 below, so maxBaseline becomes 20 and top
            // becomes 20 + 10 = 30.
            float bottomSpaceOfTheCurrentCell = top - maxBaseline;
            float bottomSpaceOfTheNewCell = ph - pb;
            if (pb > maxBaseline || ph > top || bottomSpaceOfTheNewCell > bottomSpaceOfTheCurrentCell) {
                maxBaseline = Math.max(maxBaseline, pb);
                if( bottomSpaceOfTheCurrentCell > bottomSpaceOfTheNewCell ) {
                    top = maxBaseline + (int) bottomSpaceOfTheCurrentCell;
                } else {
                    top = maxBaseline + (int) bottomSpaceOfTheNewCell;
                }
            }

            // The x is set before contentWidth grows, so the cell starts where the previous cells
            // end.
            cell.setX(contentWidth);
            this.remainingWidth -= cpw;
            contentWidth +=cpw;

            // A fixed-width row never reports more than maxWidth3 of content, even though
            // remainingWidth keeps shrinking.
            if( fixedWidth && contentWidth > maxWidth3) {
                contentWidth = maxWidth3;
            }

            // The row takes over as the cell's parent only once the cell has been accepted and
            // positioned.
            cell.setParent(this);
            children.add(cell);
        }
        else if (rb instanceof TextNode) {
            // Text is split into a LineBreak that fits the remaining width, starting at index 0.
            return placeBlock(rb, 0, rc);
        }
        return RenderResult.EMPTY;
    }

    /**
     * Проверяет есть ли для блока место и либо возвращает результат с требованием ( > 0 )
     *
     * @param index
     * @param rc
     */
    public RenderResult placeBlock(ElementRender tn, int index, RenderCanvas rc) {
        if(tn instanceof FlexItem) {
            return addCell(tn, rc);
        } else if(tn instanceof TextNode){
            // splitLine is given the free width, whether the row has no cells yet and whether the
            // canvas is at a line start; the piece it returns goes through addCell like any other
            // cell.
            LineBreak pb = ((TextNode) tn).splitLine(this, index, remainingWidth, children.isEmpty(), rc.isAtLineStart());
            RenderResult r = addCell(pb, rc);
            // A width request from addCell is passed back unchanged, so the caller can move the
            // text to a new row.
            if (r != RenderResult.EMPTY) return r;
            if(pb.stopped) {
                return RenderResult.EMPTY;
            }
            // Any other outcome reports the piece's advance, with the flag set to true to tell it
            // apart from the width requests that addCell returns.
            return new RenderResult(pb.advance, true);
        }
        return RenderResult.EMPTY;
    }

    public void alignCells(ElementRender end) {
        // Alignment happens at most once per row, so cells added after the first call are not
        // reordered.
        if (alignmentDone) {
            return;
        }

        alignmentDone = true;

        if (children == null || children.size() == 0) {
            return;
        }

        // A lone BoxRender with the WHILE_TAG tag is removed, and the int overload is called with
        // 0.
        if (children.size() == 1
                && (children.get(0) instanceof BoxRender)
                && ((BoxRender) children.get(0)).getStyle().getTag() == ParserHandler.WHILE_TAG) {
            children.remove(0);
            alignCells(0);
            return;
        } else if (children.size() == 1 && children.get(0) instanceof Placeholder) {
            // A lone Placeholder is given its own font height when there is no end element, or
            // when that element has no style. Otherwise it is given the end style's new value cut
            // to int.
            if(end == null || end.getStyle() == null) {
                alignCells(((Placeholder) children.get(0)).getFontHeight());
                ((Placeholder) children.get(0)).setUseFontHeight();
            } else {
                alignCells((int) end.getStyle().getNewValue());
            }
            return;
        }

        BaseRenderer containerElement = getParent();
        // In a non-floating container the only change is for right-to-left: a leading float or
        // placeholder moves to the end, and x is reassigned, so [F 20, A 50, B 30] becomes [A, B,
        // F] at x 0, 50, 80.
        if (!containerElement.getStyle().getBox().isFloating()) {

            if (children != null && children.size() > 0 && containerElement.getStyle().getBox().isRtl()) {
                FlexItem firstChild = children.get(0);
                if (firstChild instanceof FloatItem || firstChild instanceof Placeholder) {
                    children.remove(0);
                    children.add(firstChild);
                    float x = 0;
                    for (FlexItem child : children) {
                        child.setX(x);
                        x += child.getWidth();
                    }
                }
            }
            return;
        }

        // Each start cell is put at the front. Any other cell goes after the run of non-start
        // cells at the front of the list. For example, [A start, B not] becomes [B, A], and [B
        // not, D not, A start] becomes [A, B, D].
        ArrayList<FlexItem> newChildren = new ArrayList<FlexItem>(children.size());
        //calculate left floating elements first
        for (FlexItem child : children) {
            if (!child.isAtStart()) {
                int i = 0;
                while (i < newChildren.size() && newChildren.get(i).isAtStart() == false) {
                    i++;
                }
                newChildren.add(i, child);
            } else {
                newChildren.add(0, child);
            }
        }

        // In a floating right-to-left container the same move of a leading float or placeholder to
        // the end is applied after that reordering.
        if (containerElement.getStyle().getBox().isRtl()) {
            FlexItem firstChild = newChildren.get(0);
            if (firstChild instanceof FloatItem || firstChild instanceof Placeholder) {
                newChildren.remove(0);
                newChildren.add(firstChild);
            }
        }

        // Positions are rebuilt from zero in the new order before that order replaces the cell
        // list.
        float x = 0;
        for (FlexItem child : newChildren) {
            child.setX(x);
            x += child.getWidth();
        }
        children = newChildren;
    }

    @Override
    public int getTopOffset() {
        int offset = 0;
        if (layoutContext != null) {
            offset = (int) layoutContext.getTop();
        }
        if (getParent() != null) {
            return offset + getParent().getTopOffset();
        }
        return offset;
    }

    @Override
    public ElementRender createBox(ElementRender rb) {
        return rb;
    }

    @Override
    public int getCellCount() {
        return children.size();
    }

    public float getMaxBaseline() {
        return maxBaseline;
    }

    // takes the given width from the remaining row space if it fits
    public boolean reserveWidth(float width) {
        if (remainingWidth < width) {
            return false;
        }
        // The free width is cut to int after subtracting, so 100 minus 30.5 leaves 69.
        remainingWidth = (int) (remainingWidth - width);
        return true;
    }

    protected boolean isCellOwner() {
        // Assumes the parent is a BoxRender; any other parent type throws ClassCastException here.
        return ((BoxRender) getParent()).isInlineOwner(this);
    }

    @Override
    public String toString() {
        // Cell texts are joined with no separator, so a row whose cells print as "a" and "b" gives
        // "[ab]".
        StringBuilder sb = new StringBuilder("[");
        if (children != null) {
            for (FlexItem cell : children) {
                sb.append(cell.toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public StringBuilder dump(int yOffset, int depth) {
        StringBuilder tabs = dumpIndent(depth);
        StringBuilder prefix = new StringBuilder(tabs);
        prefix.append("<row> (").append((int) layoutContext.getLeft()).append(", ").append((int) layoutContext.getTop()).append(")\n");

        if (children != null) {
            for (FlexItem child : children) {
                prefix.append(child.dump(yOffset, depth + 1));
            }
        }

        return prefix;
    }

    @Override
    public int getLeftInset() {
        int inset = 0;
        if (layoutContext != null) {
            inset = (int) layoutContext.getLeft();
        }
        if (getParent() != null) {
            return inset + getParent().getLeftInset();
        }
        return inset;
    }

    /**
     * For cells [A, B, C], B gives A and A gives null. A cell that is not in the row gives C, the
     * last cell.
     */
    public FlexItem getPreviousCell(ElementRender rb) {
        if (children == null || children.size() == 0) {
            return null;
        }

        Iterator<FlexItem> i = children.iterator();

        FlexItem prev = i.next();
        if (prev == rb) {
            return null;
        }

        while (i.hasNext()) {
            FlexItem cell = i.next();
            if (cell == rb) {
                return prev;
            }
            prev = cell;
        }
        return prev;
    }

    /**
     * True only for exactly one cell that is a Placeholder printing as "". It also needs a
     * non-null nxt that is either not a ContinuationRow or is itself blank, so a null nxt always
     * gives false.
     */
    public boolean hasOnlyEmptyText(RowBox nxt) {

        if(children.size() == 0 ) {
            return false;
        }
        if (children.size() == 1) {
            FlexItem first = getLastCell();
            if (nxt != null && (!(nxt instanceof ContinuationRow) || nxt.isBlank())) {
                return first instanceof Placeholder && "".equals(first.toString());
            }
        }

         return false;
    }

    /**
     * Collects the AnchorBox cells in row order; the result is a new list even when there are
     * none.
     */
    public ArrayList<AnchorBox> getFloats() {
        ArrayList<AnchorBox> as = new ArrayList<>();
        if (children != null) {
            for (FlexItem fi : children) {
                if(fi instanceof AnchorBox) {
                    as.add((AnchorBox) fi);
                }
            }
        }

        return as;
    }

    public float measureSingleChild(float minWidth) {
        // Returns -1 unless the row holds exactly one cell and that cell is a BaseRenderer.
        if (children.size() == 1 && children.get(0) instanceof BaseRenderer) {
           return ((BaseRenderer) children.get(0)).computeMaxWidthChain(minWidth);
        }
        return -1;
    }

    public boolean hasSingleReplacedChild() {
        if(children.size() != 1) {
            return false;
        }
        ElementRender er = (ElementRender) children.get(0);
        // True only for a single cell that is a BoxRender or a TableBox.
        return (er instanceof BoxRender || er instanceof TableBox);
    }

    public FlexItem getLastCell() {
        if (children == null || children.size() == 0) {
            return null;
        }
        return children.get(children.size() - 1);
    }

    public BaseRenderer getNextBox2() {
        // Always null for a plain row.
        return null;
    }

    public boolean isEmpty() {
        return children.size() == 0;
    }

    public boolean isEmptyStart() {
        if (children.size() == 0) {
            return true;
        }

        // Casts the first cell to BaseRenderer. The row counts as starting empty when that cell
        // has no cells of its own and a zero minimum width, and is not a BlockBox.
        BaseRenderer first = (BaseRenderer) children.get(0);

        if (first.getCellCount() == 0
                && first.getMinWidthValue(0) == 0
                && !(first instanceof BlockBox)) {

            return true;
        }
        return false;
    }

    @Override
    public RenderResult splitAcrossPages(RenderOutput rc, List<RenderCanvas.ContextEntry> prs, int box2TopOffset, int pageHeight) throws IOException {
        RenderResult reslt = RenderResult.EMPTY;
        rc.pushOffset(layoutContext.getStartCursor());

        float y = rc.getCurrentY();
        // A row that ends above the window is skipped; with box2TopOffset 800, a row at y 700 of
        // height 50 ends at 750.
        if (y + getHeight() <= box2TopOffset) {
            rc.pop();
            return reslt;
        }

        // A row that starts below the window is also skipped; with pageHeight 800, y 1700 is past
        // 1600.
        if (y > box2TopOffset + pageHeight) {
            rc.pop();
            return reslt;
        }


        int placeholderFontHeight = 0; //collapsed text height
        // The extra font height is added to the fit test below only when the row is a single
        // Placeholder that is 1 high.
        if (children.size() == 1 && children.get(0) instanceof Placeholder && children.get(0).getHeight() == 1) {
            placeholderFontHeight = ((Placeholder) children.get(0)).getFontHeight();
        }



        // A row that may break inside, crosses the window's bottom and is shorter than a page is
        // broken as a whole at offset 0. The break belongs to the parent when the row is a cell
        // owner. It is queued only when the canvas refuses to place it.
        if (pageBreakInside && y + getHeight() > box2TopOffset + pageHeight && getHeight() < rc.getPageHeight()) {
            RenderCanvas.ContextEntry cx = (isCellOwner() ? getParent() : this).newBreakAt(true, 0);
            if(!rc.tryPlace(cx)) {
                prs.add(cx);
                reslt = new RenderResult(1, rc);
            }
        } else if (children!=null) {
            for (FlexItem child : children) {
                if(child instanceof InlineBox || child instanceof FormControlRenderer
                        || child instanceof TextAreaBox || child instanceof LineBreak
                        || child instanceof FloatItem || child instanceof Placeholder
                        || child instanceof BlockBox) {
                    // Inline-type cells are tested against the page bottom one by one; other cells
                    // work out their own breaks recursively.
                    int boxTopOffset = (int) y;

                    // An absolute row whose element's parent is not a first child is moved down by
                    // its top style offset, defaulting to 0.
                    if(isAbsolute() && !element.getParent().isFirstChild()) {
                        boxTopOffset += element.getStyle().getOffset("top", 0);
                    }

                    // Cell bottom is y + (maxBaseline - cell baseline) + outer height + the extra
                    // font height. With y 1550, maxBaseline 20, baseline 15 and height 40 the
                    // bottom is 1595, which fits a window ending at 1600; a height of 50 gives
                    // 1605, which breaks.
                    boolean placeCondition = ((boxTopOffset + maxBaseline - child.getBaseline(rc) + child.getOuterHeight() + placeholderFontHeight) > box2TopOffset + pageHeight);

                    if (placeCondition) {
                        int nextStart = box2TopOffset + pageHeight;
                        BaseRenderer breakOwner = isCellOwner() ? getParent() : (BaseRenderer) child;
                        RenderCanvas.ContextEntry context;
                        // A break owner taller than the page breaks at the distance from its top
                        // to the page end plus its break offset, e.g. 1600 - 1550 = 50 plus that
                        // offset.
                        if (breakOwner.getOuterHeight() > pageHeight) {
                            context = breakOwner.newBreakAt(true, nextStart - boxTopOffset + breakOwner.getBreakOffset());
                        } else {
                            context = breakOwner.newBreakAt(true, breakOwner.getBreakOffset());
                        }
                        if(!rc.tryPlace(context)) {
                            prs.add(context);
                            reslt = new RenderResult(1, rc);
                        }
                    }

                } else {
                    // Recursive results overwrite one another, so the last non-empty one is
                    // returned.
                    RenderResult r  = ((ElementRender) child).splitAcrossPages(rc, prs, box2TopOffset, pageHeight);
                    if(r != RenderResult.EMPTY) {
                        reslt = r;
                    }
                }
            }
        }
        rc.pop();
        return reslt;

    }

    @Override
    public int getMaxContentHeight(float x) throws ForcedTerminationException {
        String tag = getParent().element.getTagName();
        // For a parent tagged pre or pre-wrap the row's contentWidth is returned, and the cells
        // are not asked.
        if ("pre".equals(tag) || "pre-wrap".equals(tag)) {
            return (int) contentWidth;
        }
        float y = 0;
        if (children != null) {
            for (FlexItem cell : children) {
                // Otherwise the largest value reported by any cell is returned, cut to int.
                y = Math.max(y, ((ElementRender) cell).getMaxContentHeight(x));
            }
        }
        return (int) y;
    }

    @Override
    public int getContentHeight(RenderOutput rc, RenderCanvas.ContextEntry prs) throws IOException {
        if (children != null) {
            rc.pushOffset(layoutContext.getStartCursor());
            float position = rc.getCurrentY();
            int prsY = prs.getY();
            float needsRenewToBeOnTheSameY = 0;
            // When the break context applies to this row itself, the scan below is skipped.
            boolean isThisParseObj = prs.appliesTo(this);
            Iterator<FlexItem> i = children.iterator();
            while (!isThisParseObj && i.hasNext()) {
                FlexItem cell = i.next();
                if (cell instanceof InlineBox || cell instanceof FormControlRenderer
                        || cell instanceof TextAreaBox || cell instanceof LineBreak
                        || cell instanceof FloatItem || cell instanceof Placeholder
                        || cell instanceof BlockBox) {

                    // Finds the first inline-type cell whose span starts before the break y and
                    // ends after it; e.g. position 1000, break y 1012 and a measured bottom of
                    // 1030 give a shift of 12. Measuring also raises maxBaseline during this scan.
                    if (prsY > position) {
                        if (prsY < position + measureChild(cell, rc)) {
                            needsRenewToBeOnTheSameY = prsY - position;
                            break;
                        }
                    }
                }
            }
            // The row is moved down so that the cell starts at the break, the page is flushed, and
            // the method returns at once without measuring the height below.
            if (needsRenewToBeOnTheSameY > 0 && top < rc.getPageHeight()) {
                layoutContext.shiftBy(needsRenewToBeOnTheSameY);
                rc.pop();
                rc.flushPage();
                return rc.getEndHeight();
            }

            // top only grows here: it becomes the largest of its old value and each cell's bottom.
            // Non-inline cells first work out their own content height so that their outer height
            // is current.
            int nextTop = top;
            for (FlexItem child : children) {
                int baseline = child.getBaseline(rc);
                if (baseline > maxBaseline) {
                    maxBaseline = baseline;
                }

                if(child instanceof InlineBox || child instanceof FormControlRenderer
                        || child instanceof TextAreaBox || child instanceof LineBreak
                        || child instanceof FloatItem || child instanceof Placeholder
                        || child instanceof BlockBox) {

                    nextTop = Math.max(nextTop, measureChild(child, rc));
                } else {
                    ((BaseRenderer) child).getContentHeight(rc, prs);
                    nextTop = Math.max(nextTop, measureChild(child, rc));
                }
            }
            top = nextTop;
            rc.pop();
        }
        // The canvas end height is returned whether or not the row has cells.
        return rc.getEndHeight();
    }


    /**
     * Raises maxBaseline if needed and returns it plus the space below this cell's baseline;
     * height 30, baseline 20 and maxBaseline 25 give 35.
     */
    private int measureChild(FlexItem child, RenderCanvas rc) {
        int height = child.getOuterHeight();
        int baseline = child.getBaseline(rc);
        float bottomSpaceOfTheNewCell = height - baseline;
        float bottomSpaceOfTheCurrentCell = top - maxBaseline;
        if (baseline > maxBaseline ) {
            maxBaseline = baseline;
        }
        return maxBaseline + (int)bottomSpaceOfTheNewCell;
    }


    @Override
    public RenderResult draw(RenderOutput rc) throws IOException {
        RenderResult result = RenderResult.EMPTY;
        rc.pushOffset(layoutContext.getStartCursor());
        Cursor cursor = rc.getCursor();

        // On a canvas that cannot break, a cursor at or past the page height returns a result
        // built from the canvas rather than drawing.
        if(!rc.canBreak() && cursor.getY() >= rc.getPageHeight()) {
            RenderResult r = new RenderResult(rc);
            rc.pop();
            return r;
        }

        // A row that ends above the canvas origin draws nothing.
        if (cursor.getY() + top < 0) {
            rc.pop();
            return RenderResult.EMPTY;
        }

        boolean rtl = getParent().getStyle().isRtl();

        if (children != null) {
            CssValue align = getParent().element.getAlignValue();
            // Justify falls back to start alignment when the last cell is a LineBreak with a
            // leading space or a stop, or when the parent is pre or pre-wrap.
            if (align == CssKeyword.JUSTIFY) {
                FlexItem lastChild = getLastCell();
                if (lastChild instanceof LineBreak
                        && (((LineBreak) lastChild).leadingSpace || ((LineBreak) lastChild).stopped)) {
                    align = CssKeyword.START;
                } else {
                    String tag = getParent().element.getTagName();
                    if ("pre".equals(tag) || "pre-wrap".equals(tag)) {
                        align = CssKeyword.START;
                    }
                }
            }

            if (align != CssKeyword.JUSTIFY) {
                // The alignment width is the container's content width when the container has an
                // owner or sits inside a cell; otherwise it is maxWidth3.
                int w = (this.container != null && (this.container.getOwner() != null || this.container.isInsideCell()))
                        ? (int) this.container.contentWidth
                        : this.maxWidth3;
                if (align == CssKeyword.CENTER) {
                    // Centered example: width 400 and contentWidth 300 move the cells right by 50.
                    float pl = (w - contentWidth) / 2;
                    rc.pushOffset(new Cursor(pl, 0));
                } else if (align == CssKeyword.RIGHT || rtl) {
                    // Right-to-left also leaves room for the container's left padding: 400 - 300 -
                    // 10 gives 90, and the offset is 0 when the content does not leave room.
                    float paddingRight = rtl ? container.getPaddingLeft(w) : 0;

                    float pr = w > contentWidth + paddingRight ? w - contentWidth - paddingRight : 0;
                    rc.pushOffset(new Cursor(pr, 0));
                }

                for (FlexItem child : children) {
                    ElementRender childRender = (ElementRender) child;
                    // Cells with no element are neither drawn nor given destinations.
                    if (childRender.element == null) {
                        continue;
                    }
                    // An anchor name adds a named destination at the cursor y minus the top
                    // margin. When outlines are being collected it also adds an entry titled with
                    // the element's text, or with the anchor name if that text is blank.
                    CssValue anchorNameValue = childRender.element.getStyle().getProperty("melvatro-anchor-name");
                    if (anchorNameValue != null) {
                        rc.addNamedDestination(cursor.getY() - getMarginTop(availableWidth), anchorNameValue.toString());
                        if (rc.isCollectingOutlines()) {
                            String title = childRender.element.getText();
                            if (title.trim().length() == 0) {
                                title = anchorNameValue.toString();
                            }
                            rc.addOutline(1, title, "#" + anchorNameValue.toString(), this);
                        }
                    }

                    CssValue idValue = childRender.element.getStyle().getProperty("id");
                    if (idValue != null) {
                        rc.addNamedDestination(cursor.getY() - getMarginTop(availableWidth), idValue.toString());
                    }

                    // Drawing stops at the first cell that returns a non-empty result, and later
                    // cells are not drawn.
                    result = childRender.draw(rc);
                    if (result != RenderResult.EMPTY) {
                        break;
                    }
                }
                // Pops the alignment offset under the same conditions as the push above, because a
                // right-to-left centered row is pushed by the center branch.
                if (align == CssKeyword.RIGHT || align == CssKeyword.CENTER || rtl) {
                    rc.pop();
                }
            } else { // justify
                // The first pass draws nothing: it counts the space units in the LineBreaks, with
                // the last cell flagged, and adds the named destinations.
                Iterator<FlexItem> i = children.iterator();
                int spaceCount = 0;
                while (i.hasNext()) {
                    FlexItem child = i.next();
                    if (child instanceof LineBreak) {
                        spaceCount += ((LineBreak) child).getSpaceWidth(!i.hasNext());
                        continue;
                    }

                    ElementRender childRender = (ElementRender) child;
                    CssValue anchorNameValue = childRender.element.getStyle().getProperty("melvatro-anchor-name");
                    if (anchorNameValue != null) {
                        rc.addNamedDestination(cursor.getY() - getMarginTop(availableWidth), anchorNameValue.toString());
                        if (rc.isCollectingOutlines()) {
                            String title = childRender.element.getText();
                            if (title.trim().length() == 0) {
                                title = anchorNameValue.toString();
                            }
                            rc.addOutline(1, title, "#" + anchorNameValue.toString(), this);
                        }
                    }

                    CssValue idValue = childRender.element.getStyle().getProperty("id");
                    if (idValue != null) {
                        rc.addNamedDestination(cursor.getY() - getMarginTop(availableWidth), idValue.toString());
                    }
                }

                // Spare width is shared out per space, dividing by at least 1; with availableWidth
                // 400, contentWidth 370 and 6 spaces, each space gets 5.
                float spaceSize = (availableWidth - contentWidth) / Math.max(1, spaceCount);
                int j = 0;
                i = children.iterator();
                while (i.hasNext()) {
                    FlexItem line = i.next();
                    // Each cell is shifted by the spaces counted in the LineBreaks before it, so
                    // after a line with 3 spaces the next cell moves 15.
                    float px = j * spaceSize;
                    rc.pushOffset(new Cursor(px, 0));
                    if (line instanceof LineBreak) {
                        // A LineBreak also spreads spaceSize across its own inner gaps.
                        result = ((LineBreak) line).renderJustified(rc, spaceSize, !i.hasNext());
                        j += ((LineBreak) line).getSpaceWidth(!i.hasNext());
                    } else {
                        result = ((ElementRender) line).draw(rc);
                    }
                    rc.pop();
                    // On a non-empty result both the per-cell offset and the row's start offset
                    // are popped before returning.
                    if (result != RenderResult.EMPTY) {
                        rc.pop();
                        return result;
                    }
                }
            }
        }
        rc.pop();
        return result;
    }

    public int getAlignOffset(ElementRender cell) {
        int lax = 0;
        float bumpRight = 0;
        CssValue a = getParent().element.getAlignValue();
        // For right, center or right-to-left alignment, a trailing LineBreak that ends in a space
        // adds one space width, measured in the font of that LineBreak's parent.
        if (a == CssKeyword.RIGHT || a == CssKeyword.CENTER || getParent().element.isRtl()) {
            FlexItem ls = children != null && children.size() > 0 ? children.get(children.size() - 1) : null;
            if (ls != null && ls instanceof LineBreak && ((LineBreak) ls).endsWithSpace()) {
                ElementRender parent = ((ElementRender) ls).getParent();
                if (parent != null) {
                    bumpRight = parent.element.getFont().measureString(" ", cell.hasLeadingSpace());
                }
            }
        }
        // Unlike draw, any non-null container supplies the width here.
        int w = container != null ? (int) container.contentWidth : maxWidth3;
        if (a == CssKeyword.RIGHT || getParent().element.isRtl()) {
            // Right example: width 400, contentWidth 300 and a bump of 4 give 104; centered, (400
            // - 300 + 4) / 2 gives 52. The cell's left margin, cut to int, is then added.
            lax += w > contentWidth ? w - contentWidth + bumpRight : 0;
        } else if (a == CssKeyword.CENTER) {
            lax += (w - contentWidth + bumpRight) / 2;
        }
        return lax + (int) cell.getMarginLeft();
    }

    public void recalculateHeight() {

        // Only x positions and contentWidth are rebuilt from the cell widths; top and maxBaseline
        // are left unchanged.
        if(children != null) {
            float xpos = 0;
            for (FlexItem child : children) {
                child.setX(xpos);
                xpos += child.getWidth();
            }
            contentWidth = xpos;
        }

    }

    public boolean isBlank() {

        // A nested row never counts as blank.
        if (nestingLevel > 0) {
            return false;
        }

        if (children.size() == 0) {
            return true;
        }

        // Blank means that every cell is a non-Placeholder LineBreak printing as ""; any other
        // cell makes the row not blank.
        for(FlexItem fi : children) {
            if(!(fi instanceof Placeholder) && fi instanceof LineBreak && "".equals(fi.toString())) {
                continue;
            }
            return false;
        }

        return true;
    }
}
