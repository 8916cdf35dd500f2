/*
 * Lays out one flex row. addItem and addInlineItem accept children while they fit, tracking row
 * height in top, baseline in maxBaseline, provisional x in contentWidth and remaining room in
 * freeSpace. layout then runs resolveFlexLengths to grow or shrink item widths, stretches heights,
 * reorders items for reversed flow and at-start items, and sets final x offsets from the content
 * alignment. render draws children in stored order, registering anchors and outline entries, and
 * stops at the first child that returns a result. layout must follow the adds, since it relies on
 * the accumulated freeSpace and top, and it returns at once when laidOut is already set.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.CssStyle.BoxAlignment;
import com.melvatro.html.doc.CssStyle.ContentAlignment;
import com.melvatro.html.doc.CssStyle.FlexDirection;
import com.melvatro.html.doc.CssStyle.FlexWrap;
import com.melvatro.html.doc.CssStyle.ItemAlignment;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;
import java.util.ArrayList;

public class FlexRow extends LayoutBox {

    public FlexRow(BaseRenderer render, LayoutContext context, boolean fill, int width) {
        super(render, context, fill, width);
    }

    /**
     * The order of steps matters here: sizing comes first, then the height stretch, then
     * reordering and x placement, all based on values gathered by addItem.
     */
    @Override
    public void layout(ElementRender next) {
        if (laidOut)
            return;
        laidOut = true;

        // An empty row has nothing to size, so laidOut stays true and the row keeps its current
        // height.
        if (children == null || children.size() == 0)
            return;

        // A row holding only one anonymous box is emptied and given a top of 0.
        if (children.size() == 1
                && children.get(0) instanceof BoxRender
                && (((BoxRender) children.get(0)).getStyle().getTagName() == ParserHandler.ANONYMOUS))
        {
            children.remove(0); // drop a single anonymous box
            setTop(0);
            return;
        }

        // A row holding only a placeholder passes the placeholder's top offset to setTop and
        // releases it; when a styled next element exists, setTop receives that element's order
        // value cast to int instead.
        if (children.size()==1
                && children.get(0) instanceof Placeholder)
        {
            if (next == null || next.getStyle() == null) {
                setTop(((Placeholder)children.get(0)).getTopOffset());
                ((Placeholder)children.get(0)).release();
            } else {
                setTop((int)next.getStyle().getOrder());
            }
            return;
        }


        // Distributes free space into item widths and assigns first x positions; an IOException is
        // printed and layout continues with whatever widths were set.
        try {
            resolveFlexLengths();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With stretch or normal align-items, each in-flow renderer item has its bottom set to the
        // row height top, so shorter items fill the row.
        ItemAlignment align = getRender().getCssStyle().getAlignItems();
        if (align==ItemAlignment.ItemPositionStretch || align==ItemAlignment.ItemPositionNormal) {
            int height = top;
            for (FlexItem item : children) {
                if (item instanceof BaseRenderer && !(item instanceof AbsoluteItem)) {
                    ((BaseRenderer)item).setBottom(height);
                }
            }
        }

        // Without flex enabled, the positions from addItem are kept, except that a reversed row
        // moves a leading float or placeholder to the end and repacks x from 0 by widths; only
        // row-reverse or a non-normal content alignment goes on to the reordering below.
        boolean flex = getRender().getStyle().getFlexSettings().isFlexEnabled();
        FlexDirection flow = getRender().getCssStyle().getFlexDirection();
        ContentAlignment contentAlign =  getRender().getCssStyle().getContentAlignment();
        if (!flex) {
            if (children!=null && children.size()>0 && getRender().getStyle().getFlexSettings().isReversed()) {
                FlexItem fi = children.get(0);
                if (fi instanceof FloatItem || fi instanceof Placeholder) {
                    children.remove(0);
                    children.add(fi);
                    float x = 0;
                    for (FlexItem item : children) {
                        item.setX(x);
                        x += item.getWidth();
                    }
                }
            }
            if (flow!=FlexDirection.FlowRowReverse && contentAlign==ContentAlignment.ContentPositionNormal) {
                return;
            }
        }

        // maxItemCount counts only in-flow items, so space-around and space-between divide by the
        // number of items that get a position.
        int maxItemCount = 0;
        ArrayList<FlexItem> flipped = new ArrayList<FlexItem>(children.size());
        for (FlexItem item : children) {
            if (!(item instanceof AbsoluteItem)) {
                maxItemCount += 1;
            }
            // At-start items are pushed to the front, and other items go before the first at-start
            // item found from the left. Example: B, D, A(start), E gives [B], then [B, D], then
            // [A, B, D], and finally E lands at index 0, giving [E, A, B, D].
            if (item.isAtStart()) {
                flipped.add(0, item);
            } else {
                int i=0;
                while (i<flipped.size() && !flipped.get(i).isAtStart()) {
                    i += 1;
                }
                flipped.add(i, item);
            }
        }
        // A reversed row moves a leading float or placeholder to the end; flipped is non-empty
        // here because an empty row returned earlier.
        if (getRender().getStyle().getFlexSettings().isReversed()) {
            FlexItem fi = flipped.get(0);
            if (fi instanceof FloatItem || fi instanceof Placeholder) {
                flipped.remove(0);
                flipped.add(fi);
            }
        }

        // Row-reverse inverts the order and turns start-side alignment into right alignment, so
        // the reversed items pack against the far edge.
        if (flow == FlexDirection.FlowRowReverse) {
            ArrayList<FlexItem> flipped1 = new ArrayList<FlexItem>(children.size());
            for (FlexItem item : flipped) {
                flipped1.add(0, item);
            }
            flipped = flipped1;
            if (contentAlign == ContentAlignment.ContentPositionNormal || contentAlign == ContentAlignment.ContentPositionLeft
                    || contentAlign == ContentAlignment.ContentPositionFlexStart) {
                contentAlign = ContentAlignment.ContentPositionRight;
            }
        }

        // x is the first item's offset and gap is the extra space after each item, both taken from
        // the freeSpace left after sizing. Example: freeSpace 60 with 3 items gives x 30 for
        // center, x 60 for end, gap 20 with x 10 for space-around, and gap 30 with x 0 for
        // space-between. Other alignments keep x and gap at 0.
        float x=0;
        float gap=0;
        switch (contentAlign) {
            case ContentPositionCenter:
                x = freeSpace / 2;
                break;
            case ContentPositionRight:
            case ContentPositionFlexEnd:
                x = freeSpace;
                break;
            case ContentDistributionSpaceAround:
                gap = freeSpace / maxItemCount;
                x = gap / 2;
                break;
            case ContentDistributionSpaceBetween:
                if (flipped.size() > 1) {
                    gap = freeSpace / (maxItemCount - 1);
                }
                break;
        }
        // Absolute items keep their x and add no width; the reordered list replaces children, so
        // render draws in this order.
        for (FlexItem item : flipped) {
            if (item instanceof AbsoluteItem) {
                continue;
            }
            item.setX(x);
            x += item.getWidth() + gap;
        }
        children = flipped;

    }


    /**
     * Places r in the row if it fits, updating height, baseline, x and free space, then returns
     * NOT_HANDLED. The column-flow and width-based refusals are returned before anything is added.
     */
    @Override
    public RenderResult addItem(ElementRender r, RenderCanvas canvas) {
        FlexDirection flow = getRender().getCssStyle().getFlexDirection();
        // In column flow a row holds a single item, and any further item is refused with a
        // zero-width result.
        if (!children.isEmpty() && (flow == FlexDirection.FlowColumn || flow == FlexDirection.FlowColumnReverse)) {
            return new RenderResult(0, true);
        }
        if (r instanceof FlexItem) {
            FlexItem item = (FlexItem) r;
            float width;
            // The outer width is the min width plus margins and padding; if computing it throws,
            // for example for an item that is not a BaseRenderer, the item's own getWidth is used.
            try {
                width = ((BaseRenderer)item).computeMinWidth(availableWidth) + ((BaseRenderer)item).computeTotalWidth(availableWidth);
            } catch (Exception e) {
                width = item.getWidth();
            }
            // An item wider than the whole row is refused unless overflow is allowed. With
            // wrapping on, an item that would fit an empty row but not the remaining freeSpace is
            // refused so it can start a new row.
            if (width > availableWidth && !allowOverflow) {
                 return new RenderResult(width);
            } else if (width < availableWidth && width > freeSpace && getRender().getCssStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
                return new RenderResult(width);
            }
            if (item instanceof TableBox) {
                ((TableBox)item).owner = this;
            }
            // Anchor boxes are attached to this row on the canvas, and one with an href marks the
            // canvas dirty.
            if (item instanceof AnchorBox) {
                ((AnchorBox)item).owner = this;
                canvas.attachTo(this);
                if (((AnchorBox)item).getHref() != null) {
                    canvas.setDirty(true);
                }
            }

            int height = item.getOuterHeight();
            // For baseline alignment the row height is the largest ascent plus the largest
            // descent. Example: with top 20 and maxBaseline 15 (descent 5), an item of height 30
            // and baseline 10 has descent 20, so maxBaseline stays 15 and top becomes 20 + 15 =
            // 35.
            if (getRender().getCssStyle().getAlignItems() == ItemAlignment.ItemPositionBaseline) {
                int baseline = ((FlexItem) item).getBaseline(canvas);
                float oldTraill = top - maxBaseline;
                float newTraill = height - baseline;

                if (baseline > maxBaseline || height > top || newTraill>oldTraill) {
                    maxBaseline = Math.max(maxBaseline, baseline);
                    if (oldTraill > newTraill) {
                        top = (int) oldTraill + maxBaseline;
                    } else {
                        top = (int) newTraill + maxBaseline;
                    }
                }
            } else {
                // Otherwise the row is as tall as its tallest item, and the baseline sits at the
                // bottom.
                top = Math.max(top, height);
                maxBaseline = top;
            }

            ((FlexItem) item).setX(contentWidth);
            freeSpace -= width;
            contentWidth += width;
            ((FlexItem) item).setParent(this);
            children.add(item);

            return RenderResult.NOT_HANDLED;
        } else if (r instanceof TextNode) {
            return addInlineItem(r, 0, canvas);
        }
        return RenderResult.NOT_HANDLED;
    }

    /**
     * Whitespace-only text adds nothing. Other text is laid out into the remaining freeSpace and
     * is told whether it starts the row. A refusal from addItem is returned as is, and if only
     * part of the text was placed, its used width is returned with the true flag so the caller can
     * handle the remainder.
     */
    @Override
    public RenderResult addInlineItem(ElementRender r, int offset, RenderCanvas canvas) {
        if (r instanceof FlexItem) {
            return addItem(r, canvas);
        } else if (r instanceof TextNode) {
            TextNode node = (TextNode) r;
            if (node.getStyle().getText().trim().length() == 0) {
                return RenderResult.NOT_HANDLED;
            } else {
                TextLayout item = node.layoutText(this, offset, freeSpace, children.isEmpty(), canvas.getLineContext());
                RenderResult result = addItem(item, canvas);
                if (result != RenderResult.NOT_HANDLED) {
                    return result;
                } else if (item.finished) {
                    return RenderResult.NOT_HANDLED;
                } else {
                    return new RenderResult(item.usedWidth, true);
                }
            }
        }
        return RenderResult.NOT_HANDLED;
    }


    /**
     * Draws children under the row's clip rectangle, and canvas.restore is called on every exit
     * path after setClipRect.
     */
    @Override
    public RenderResult render(RenderOutput canvas) throws IOException {
        RenderResult result = RenderResult.NOT_HANDLED;
        canvas.setClipRect(boxSize.getBounds());

        Cursor cursor = canvas.getCursor();
        // Past the page bottom on an unrestricted canvas, the row draws nothing and returns a
        // result built from the canvas.
        if (!canvas.isRestricted() && cursor.getY() >= canvas.getPageBottom()) {
            result = new RenderResult(canvas);
            canvas.restore();
            return result;
        }

        // A row whose cursor y plus render top is negative is skipped without drawing.
        if (cursor.getY() + getRender().top < 0) {
            canvas.restore();
            return RenderResult.NOT_HANDLED;
        }
        getRender().getStyle().resetLayout();
        if (children != null) {
            getRender().element.resetAnchors();
            for (FlexItem node : children) {

                // Each in-flow child with an element registers its melvatro-anchor-name and its id
                // as anchors at the cursor y less the top padding. In outline mode the anchor name
                // also adds a level 1 entry, titled by the element text or by the name when the
                // text is blank.
                if (!(node instanceof AbsoluteItem) && ((ElementRender) node).element!=null) {
                    CssValue cssValue = ((ElementRender)node).element.getStyle().getValue("melvatro-anchor-name");
                    if (cssValue != null) {
                        canvas.addAnchor(cursor.getY() - getPaddingTop(availableWidth),  cssValue.toString());
                        if (canvas.isOutlining()) {
                            String text = ((ElementRender) node).element.getText();
                            if (text.trim().length() == 0) {
                                text = cssValue.toString();
                            }
                            canvas.addOutlineEntry(1, text, "#"+cssValue.toString(), this);
                        }

                    }
                    cssValue = ((ElementRender)node).element.getStyle().getValue("id");
                    if (cssValue!=null) {
                        canvas.addAnchor(cursor.getY() - getPaddingTop(availableWidth),  cssValue.toString());
                    }


                    // The first child returning anything other than NOT_HANDLED ends drawing, and
                    // its result is passed up, so later children stay undrawn.
                    RenderResult l = ((ElementRender) node).render(canvas);
                    if (l != RenderResult.NOT_HANDLED) {
                        result = l;
                        break;
                    }
                }


            }
        }

        canvas.restore();
        return result;
    }


    public class ItemSize {
        public ItemSize(BaseRenderer item, float size) {
            this.item = item;
            this.size = size;
        }

        public BaseRenderer item;
        public float size;
    }

    /**
     * Returns the width for a box item: flex-basis, if set, overrides width, the value is capped
     * by max-width and reduced by horizontal margins and padding, and the result never drops below
     * the given width; non-box items get width back unchanged. Example: width 80, a length
     * resolving to 150, max-width 120 and spacing 10 give min(150, 120) = 120, minus 10 = 110, so
     * 110 is returned.
     */
    public float constrainWidth(BaseRenderer item, float width, float minWidth, float pixelsPerEm) throws ForcedTerminationException {
        if (!(item instanceof BoxRender)) {
            return width;
        }
        int totalSpacing = 0;
        if (item.hasHorizontalSpacing()) {
            totalSpacing = item.getHorizontalMarginsAndPadding(pixelsPerEm);
        }
        float widthValue = 0;
        CssLength widthLength = item.getWidthLength();
        CssLength basisLength = item.getCssStyle().getFlexBasisLength();
        if (!basisLength.isAuto()) {
            // A zero basis becomes a tiny non-zero length, so it still replaces width but resolves
            // to about 0.
            if (basisLength.isZero()) {
                basisLength = CssLength.ofValue(0.001f);
            }
            widthLength = basisLength;
        }
        // An auto length leaves widthValue at 0, so the result is just width unless max-width
        // changes nothing either.
        if (!widthLength.isAuto()) {
            widthValue = widthLength.resolve(pixelsPerEm, item.element.getBaseWidth(), item.element.getBaseHeight());
        }

        CssLength maxLength = item.getMaxWidthLength();
        if (!maxLength.isAuto()) {
            widthValue = Math.min(widthValue, maxLength.resolve(pixelsPerEm, item.element.getBaseWidth(), item.element.getBaseHeight()));
            // The capped value is truncated to a whole pixel.
            widthValue = (int)widthValue;
        }
        return Math.max(width, widthValue - totalSpacing);
    }

    // distributes the free space among the items by their flex-grow / flex-shrink factors
    private void resolveFlexLengths() throws IOException {
        // The first pass sums the weights. shrinkM adds flex-shrink times each item's min width
        // plus spacing, or that width alone for auto-sized items without shrink. growM adds
        // flex-grow, or 1 for auto-sized items whose constrained width exceeds it. totalSizes sums
        // those widths, and minSizes sums content widths plus spacing.
        double shrinkM = 0;
        double growM = 0;
        ArrayList<Float> items = new ArrayList<Float>();
        float totalSizes = 0;
        float minSizes = 0;
        float minExtSizes = 0;
        for (int i = 0; i < children.size(); i++) {
            BaseRenderer item = (BaseRenderer) children.get(i);
            if (item instanceof AbsoluteItem)
                continue;

            int totalSpacing = item.computeTotalWidth(availableWidth);

            float minWidth = item.contentWidth + totalSpacing;
            float maxWidth = item.computeMinWidth(availableWidth) + totalSpacing;
            float basisWidth = constrainWidth(item, maxWidth - totalSpacing, minWidth - totalSpacing, availableWidth) + totalSpacing;

            boolean autoSize = item.getWidthLength().isAuto() && item.getHeightLength().isAuto() && item.getCssStyle().getFlexBasisLength().isAuto();

            if (item.getCssStyle().getFlexShrink().getValue() > 0) {
                shrinkM += item.getCssStyle().getFlexShrink().getValue() * maxWidth;
            } else if (autoSize) {
                shrinkM += maxWidth;
            }
            float flexGrow = item.getCssStyle().getFlexGrow().getValue();
            if (flexGrow > 0) {
                growM += flexGrow;
            } else if (autoSize && basisWidth > maxWidth) {
                growM++;
            }

            totalSizes += maxWidth;
            minSizes += minWidth;
            minExtSizes += minWidth;
        }

        // explicitSize switches each basis to content width plus spacing and charges the
        // difference to freeSpace. Example: content widths totalling 300, min widths totalling 200
        // and freeSpace 150 give 100 <= 150, so freeSpace drops to 50.
        boolean explicitSize =  (minSizes - totalSizes <= freeSpace)
                || (minSizes - 1 <= tolerance)
                || (minExtSizes > availableWidth);

        if (explicitSize)
            freeSpace -= (minSizes - totalSizes);


        // space is fixed before the loop, so every item's share comes from the same free space.
        float space = freeSpace;
        float totalF = 0;

        for (int i = 0; i < children.size(); i++) {
            BaseRenderer item = (BaseRenderer) children.get(i);
            // Absolute items get a -1 entry so that items stays index-aligned with children for
            // the final pass.
            if (item instanceof AbsoluteItem){
                items.add(-1f);
                continue;
            }
            int totalSpacing = item.computeTotalWidth(availableWidth);

            boolean minGrow = false;
            boolean minShrink = false;
            boolean autoSize = item.getWidthLength().isAuto() && item.getHeightLength().isAuto() && item.getCssStyle().getFlexBasisLength().isAuto();

            float minWidth = item.computeMinWidth(availableWidth) + totalSpacing;
            float maxWidth = constrainWidth(item, minWidth, item.contentWidth + totalSpacing, availableWidth) + totalSpacing;
            float shrink = item.getCssStyle().getFlexShrink().getValue();
            float grow = item.getCssStyle().getFlexGrow().getValue();
            if (shrink > 0 || autoSize) {
                minShrink = true;
            }
            if (grow > 0) {
                minGrow = true;
            } else if (autoSize && maxWidth > minWidth) {
                minGrow = true;
                grow = 1;
            }

            float basis = explicitSize? item.contentWidth + totalSpacing : minWidth;

            // Positive space grows items by grow / growM, and negative space shrinks them by
            // shrink times min width over shrinkM. Example: space 60 with grows 1 and 2 gives 20
            // and 40; space -30 with shrink 1 and min widths 100 and 200 (shrinkM 300) gives -10
            // and -20.
            double resize = 0;
            if (space > 0 && minGrow && growM > 0) {
                resize = space * grow / growM;
            } else if (space < 0 && minShrink && shrinkM > 0) {
                resize = space * (shrink > 0 ? shrink : 1) * minWidth / shrinkM;
            }
            totalF += resize;
            float finalSize = (float) (basis + resize);
            items.add(finalSize);
        }

        // The final pass truncates each size to int, sets the width (the full available width for
        // fixed-size items) and the outer width, raises top to the tallest outer height, and packs
        // x from 0 left to right.
        float x = 0;
        for (int i = 0; i < children.size(); i++) {
            FlexItem item = children.get(i);
            BaseRenderer baseRenderer = (BaseRenderer) item;
            if (baseRenderer instanceof AbsoluteItem) {
                continue;
            }
            int width = (items.get(i)).intValue();
            baseRenderer.setWidth(baseRenderer.getCssStyle().isFixedSize()? (float) availableWidth : width);
            baseRenderer.setOuterWidth(width);
            top = Math.max(top, baseRenderer.getOuterHeight());


            item.setX(x);
            x += width;
        }
        // The row width becomes the packed total, freeSpace loses the distributed amount, and
        // items are stretched to the new height.
        contentWidth = x;
        outerWidth = (int) x;
        freeSpace -= (int) totalF;
        stretchToHeight(top);
    }

    /**
     * Applies only with stretch box alignment. Items stretch when align-content and align-items
     * are both stretch or normal, or when they are not inline-block. An auto-height item is set to
     * minHeight if its main size is auto or resolves to at least minHeight, and if any item
     * stretched, the row height and baseline become minHeight and true is returned.
     */
    @Override
    public boolean stretchToHeight(int minHeight) {
        if (getRender().getCssStyle().getBoxAlignment()!=BoxAlignment.BSTRETCH) {
            return false;
        }
        boolean stretched = false;
        boolean stretchItems = false;
        ItemAlignment align = getRender().getCssStyle().getAlignContent();
        ItemAlignment alignItems = getRender().getCssStyle().getAlignItems();
        stretchItems = align == ItemAlignment.ItemPositionStretch || align == ItemAlignment.ItemPositionNormal;
        stretchItems = stretchItems && (alignItems == ItemAlignment.ItemPositionStretch || alignItems == ItemAlignment.ItemPositionNormal);
        if (children != null) {
            for (FlexItem item : children) {
                if (item instanceof BaseRenderer && !(item instanceof AbsoluteItem)
                        && (stretchItems || ((BaseRenderer)item).getDisplay()!=CssKeyword.INLINE_BLOCK))
                {
                    CssStyle style = ((BaseRenderer) item).getCssStyle();
                    if (style.getHeightLength().isAuto() && (style.getMainSizeLength().isAuto() ||
                                style.getMainSizeLength().resolve(referenceSize,
                                                                getRender().getStyle().getBaseWidth(),
                                                                getRender().getStyle().getBaseHeight())>=minHeight))
                    {
                        ((BaseRenderer) item).setBottom(minHeight);
                        stretched = true;
                    }
                }
            }
        }
        if (stretched) {
            top = minHeight;
            maxBaseline = minHeight;
        }
        return stretched;
    }

    /**
     * Prints the row size, then for each child its x and the row's height, followed by the child's
     * own description one level deeper.
     */
    @Override
    public StringBuilder describe(int options, int margin) {
        StringBuilder out = indentation(margin);
        StringBuilder result = new StringBuilder(out);
        result.append("<flexrow> (").append((int) boxSize.getWidth()).append(", ").append((int) boxSize.getHeight()).append(")\n");
        if (children != null) {
            for (FlexItem node : children) {
                result.append(out);
                result.append("  x:" + (int) node.getX() + " h:" + getHeight()+"\n");
                result.append(node.describe(options, margin + 1));
            }
        }
        return result;
    }

}
