/*
 * Lays out one row of a flex container. Items are added one at a time through placeChild and
 * placeItem, which measure each item and ask for a line break when it does not fit or, in a column
 * direction, when the row already holds an item. layoutChildren then runs once: it calls
 * resolveFlexLengths to share out the free width, set item widths and offsets and compute the row
 * height and ascent, and canBreakAt stretches items to that height. Afterwards layoutChildren
 * reorders items for reverse flow and positions them for justify-content. remainingWidth,
 * contentWidth, resolvedHeight and ascent are shared fields that these steps read and overwrite in
 * turn, and paint draws the children in their final order.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle.BoxAlign;
import com.melvatro.html.doc.CssStyle.ContentPosition;
import com.melvatro.html.doc.CssStyle.FlexDirection;
import com.melvatro.html.doc.CssStyle.FlexWrap;
import com.melvatro.html.doc.CssStyle.ItemPosition;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Dimensions;

import java.io.IOException;
import java.util.ArrayList;

public class FlexRow extends RowBox {

    public FlexRow(RenderBox2 parent, Dimensions pageSize, boolean floatsBlocked, int availableWidth) {
        super(parent, pageSize, floatsBlocked, availableWidth);
    }


    /**
     * Finishes the row after all items were placed: the flex pass runs first, then alignment
     * stretch. In a horizontal writing mode the method stops early and keeps the packed offsets
     * unless the direction is row-reverse or justify-content is not normal. A vertical writing
     * mode always goes on to reorder and reposition the items.
     */
    @Override
    public void layoutChildren(RenderBox openBox) {
        if (layoutDone) {
            return;
        }
        // The flag is set before the checks below, so every early return still marks the row as
        // done.
        layoutDone = true;

        if (children == null || children.size() == 0) {
            return;
        }

        // A row holding only a line-break (BR) box has nothing to lay out, so the break is dropped and
        // layout restarts from index 0.
        if (children.size() == 1 && children.get(0) instanceof BaseRenderBox) {
            // When that single box is a BR element, it is removed, the row's height is set to 0
            // and the method returns, so the row takes no vertical space.
            if ((((RenderBox2) children.get(0)).getElement().getTag() == ElementKind.BR)) {
                children.remove(0);
                setResolvedHeight(0);
                return;
            }
        }
        // A line holding only a marker (a line break) is one line high: the marker's font height
        // when nothing follows, otherwise the next element's line height.
        if (children.size() == 1 && children.get(0) instanceof FlexMarker) {
            // Without an open box, or when it has no element, the marker's own font height is used
            // and the marker is collapsed. Otherwise the height is the open box element's line
            // height, truncated to int.
            if (openBox == null || openBox.getElement() == null) {
                setResolvedHeight(((FlexMarker) children.get(0)).getFontHeight());
                ((FlexMarker) children.get(0)).collapse();
            } else {
                setResolvedHeight((int) openBox.getElement().getLineHeight());
            }
            return;
        }

        // An IOException from the flex pass is printed, and layout continues with whatever sizes
        // were already set.
        try {
            resolveFlexLengths();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ItemPosition alignItems = getParent().getStyle().getAlignItems();

        // Stretch and normal alignment give every real item the row height just computed;
        // placeholders keep their own height.
        if (alignItems == ItemPosition.ItemPositionStretch || alignItems == ItemPosition.ItemPositionNormal) {
            int h = resolvedHeight;
            for (LayoutItem item : children) {
                if (item instanceof RenderBox2 && !(item instanceof PlaceholderItem)) {
                    ((RenderBox2) item).setOuterHeight(h);
                }
            }
        }

        boolean flowing = getParent().getElement().isVerticalWritingMode();
        FlexDirection direction = getParent().getStyle().getFlexDirection();
        ContentPosition justifyContent = getParent().getStyle().getJustifyContent();

        if (!flowing) {
            // Under reverse flow a leading break item or marker is moved to the end, and all
            // children are packed again from x 0 by their outer widths, so the break follows the
            // items.
            if (children != null && children.size() > 0 && getParent().getStyle().isReverseFlow()) {
                LayoutItem first = children.get(0);
                if (first instanceof BreakItem || first instanceof FlexMarker) {
                    children.remove(0);
                    children.add(first);

                    float pos = 0;
                    for (LayoutItem child : children) {
                        child.setOffsetX(pos);
                        pos += child.getOuterWidth();
                    }
                }
            }
            // For an ordinary row the offsets from resolveFlexLengths are final, so nothing more
            // is done.
            if (direction != FlexDirection.FlowRowReverse && justifyContent == ContentPosition.ContentPositionNormal) {
                return;
            }
        }

        // itemCount counts only non-placeholder items and is the divisor for the space-around and
        // space-between intervals below.
        int itemCount = 0;
        // items with void content go first, the others keep their order behind them
        ArrayList<LayoutItem> ordered = new ArrayList<>(children.size());
        for (final LayoutItem p : children) {
            if (!(p instanceof PlaceholderItem)) {
                itemCount++;
            }
            // Items reporting isElementRtl are inserted at the front, so among themselves they
            // come out reversed. Every other item goes just before the first such item found from
            // the front, or at the end when there is none. With A, B (RTL), C this gives C, B, A;
            // with no RTL items the order is kept.
            if (p.isElementRtl()) {
                ordered.add(0, p);
                continue;
            }
            int insertAt = 0;
            while (insertAt < ordered.size() && !ordered.get(insertAt).isElementRtl()) {
                insertAt++;
            }
            ordered.add(insertAt, p);
        }

        // The same move of a leading break or marker to the end is applied to the new order;
        // ordered holds every child, so it is not empty here.
        if (getParent().getStyle().isReverseFlow()) {
            LayoutItem first = ordered.get(0);
            if (first instanceof BreakItem || first instanceof FlexMarker) {
                ordered.remove(0);
                ordered.add(first);
            }
        }

        // Row-reverse flips the order, and start-like justification (normal, left, flex-start) is
        // turned into right so the reversed items are packed against the far end.
        if (direction == FlexDirection.FlowRowReverse) {
            ArrayList<LayoutItem> reversed = new ArrayList<>(children.size());
            for (LayoutItem item : ordered) {
                reversed.add(0, item);
            }
            ordered = reversed;

            if (justifyContent == ContentPosition.ContentPositionNormal
                    || justifyContent == ContentPosition.ContentPositionLeft
                    || justifyContent == ContentPosition.ContentPositionFlexStart) {
                justifyContent = ContentPosition.ContentPositionRight;
            }
        }

        float pos = 0;
        float interval = 0;

        // remainingWidth is the width left after the flex pass. With 90 left and 3 items, center
        // starts at 45; space-around uses an interval of 30 starting at 15; space-between uses an
        // interval of 45 starting at 0; flex-end or right starts at 90. Any other value starts at
        // 0 with no gap.
        switch (justifyContent) {
            case ContentPositionCenter:
                pos = remainingWidth / 2;
                break;
            case ContentDistributionSpaceAround:
                interval = remainingWidth / itemCount;
                pos = interval / 2;
                break;
            case ContentDistributionSpaceBetween:
                // With a single item, space-between leaves the interval at 0, which also keeps the
                // division by itemCount - 1 from dividing by zero.
                if (itemCount > 1) {
                    interval = remainingWidth / (itemCount - 1);
                }
                break;
            case ContentPositionFlexEnd:
            case ContentPositionRight:
                pos = remainingWidth;
                break;
        }

        // Placeholders are skipped and keep their previous offset; each real item starts where the
        // previous one ended, plus the interval.
        for (LayoutItem child : ordered) {
            if (!(child instanceof PlaceholderItem)) {
                child.setOffsetX(pos);
                pos += child.getOuterWidth() + interval;
            }
        }

        // The reordered list replaces children, so painting and later reads follow the visual
        // order.
        children = ordered;
    }


    /**
     * Tries to add one item to the row. It returns LineBreakResult.OK when the item was added, or
     * a break result when the caller has to start a new row. A column direction allows one item
     * per row, so any item after the first asks for a break. Text is handed to placeItem to be
     * split.
     */
    @Override
    public LineBreakResult placeChild(RenderBox inner, LayoutState pl) {

        FlexDirection direction = getParent().getStyle().getFlexDirection();
        if (!children.isEmpty() && (direction == FlexDirection.FlowColumn || direction == FlexDirection.FlowColumnReverse)) {
            return new LineBreakResult(0, true);
        }

        int visible = availableWidth;

        if (inner instanceof LayoutItem) {
            LayoutItem p = (LayoutItem) inner;
            RenderBox2 rb = (RenderBox2) p;

            // margin holds getFullWidth of the row width and is added to the item's own width to
            // get the space the item takes in the row.
            float margin = rb.getFullWidth(visible);
            float itemWidth;

            try {
                // Items with visible content take their width from computeFlexBasis, which is
                // never below calculateWidth; other items use their preferred width. Any exception
                // while measuring falls back to the item's current outer width.
                if (rb.hasVisibleContent()) {
                    float minWidth = rb.hasVisibleContent() ? rb.getOuterWidth() - margin : rb.getMinimumWidth(visible);
                    float result = rb.calculateWidth(visible);
                    float w2 = computeFlexBasis(rb, result, minWidth, visible);
                    itemWidth = margin + w2;

                } else {
                    float color = rb.getPreferredWidth(visible);
                    itemWidth = margin + color;
                }

            } catch (Exception e) {
                itemWidth = p.getOuterWidth();
            }

            // An item wider than the whole row breaks unless the row is floating. Because this
            // returns first, the second half of the next test only sees widths equal to the row
            // width, or floating rows.
            if (itemWidth > visible && !floating) {
                return new LineBreakResult(itemWidth);
            }

            // Wrapping is asked for when the item fits the row but exceeds the remaining space by
            // more than 2 pixels, or when it fills the row while items are already in it. With 100
            // left, a width of 103 breaks, but 102 is still placed. With nowrap the item is placed
            // anyway.
            if ((itemWidth <= visible && itemWidth > remainingWidth + 2) || (itemWidth >= visible
                    && contentWidth > 0)) {
                if (getParent().getStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
                    return new LineBreakResult(itemWidth);
                }
            }
            if (p instanceof TableBox) {
                ((TableBox) p).setContainer(this);
            }
            // A reference box gets this row as its border, and the row is registered with the
            // layout state as pending; a counter scope on the box also sets the layout state
            // visible.
            if (p instanceof ReferenceBox) {
                ((ReferenceBox) p).border = this;
                pl.addPendingItem(this);
                if (((ReferenceBox) p).getCounterScope() != null) {
                    pl.setVisible(true);
                }
            }

            ((LayoutItem) rb).setOffsetX(contentWidth);

            // The item starts at the current contentWidth. remainingWidth drops by the truncated
            // width while contentWidth keeps the fraction, so remainingWidth can end slightly
            // above availableWidth minus contentWidth.
            remainingWidth -= (int) itemWidth;
            contentWidth += itemWidth;

            ((LayoutItem) rb).setContainer(this);
            children.add(p);

        } else if (inner instanceof TextRender) {
            return placeItem(inner, 0, pl);
        }

        return LineBreakResult.OK;
    }


    /**
     * Layout items go straight to placeChild, and blank text adds nothing. Other text is broken to
     * fit remainingWidth, starting at from; the last flag tells breakLine whether the row is still
     * empty. The resulting piece is then placed like an item.
     */
    @Override
    public LineBreakResult placeItem(RenderBox current, int from, LayoutState pl) {

        if (current instanceof LayoutItem) {
            return placeChild(current, pl);
        }

        if (current instanceof TextRender) {
            final TextRender tr = (TextRender) current;
            if (tr.isBlank()) {
                return LineBreakResult.OK;
            }

            TextRenderBox rbx = tr.breakLine(this, from, remainingWidth, children.isEmpty(), pl);

            LineBreakResult placed = placeChild(rbx, pl);
            // A break result from placing the piece is passed up unchanged.
            if (placed != LineBreakResult.OK) {
                return placed;
            }
            // When the piece is marked fullWidth the text counts as placed. Otherwise the result
            // carries the piece's span index and the break flag, so the caller continues the text
            // from there on a new row.
            if (rbx.fullWidth) {
                return LineBreakResult.OK;
            }
            return new LineBreakResult(rbx.spanIndex, true);
        }

        return LineBreakResult.OK;
    }

    /**
     * Draws the children between pushBox and popBox, and every return path pops the box it pushed.
     * The first child whose paint result is not OK stops the loop, and that result is returned so
     * the caller can resume from it.
     */
    @Override
    public LineBreakResult paint() throws IOException {
        LineBreakResult result = LineBreakResult.OK;
        PageRenderer renderer = (PageRenderer) getOutput();

        renderer.pushBox(dimensions.getPosition());

        FloatPoint position = renderer.getPosition();

        // While the renderer is not complete, a y position at or past renderer.getAvailableWidth()
        // returns a break result built from the renderer, and no child is painted.
        if (!renderer.isComplete() && position.getY() >= renderer.getAvailableWidth()) {
            result = new LineBreakResult(renderer);
            renderer.popBox();
            return result;
        }

        // When the row's y plus the parent's resolved height is below 0, nothing is painted and
        // the row reports OK.
        if (position.getY() + getParent().resolvedHeight < 0.0f) {
            renderer.popBox();
            return LineBreakResult.OK;
        }

        if (children != null) {
            for (LayoutItem pi : children) {
                // Placeholders and boxes without an element are not painted.
                if (pi instanceof PlaceholderItem || ((RenderBox) pi).element == null) {
                    continue;
                }
                // A melvatro-anchor-name property draws a label at the row's y less its top
                // padding. On the root renderer it also draws a link to #name, whose text is the
                // element's text, or the name when that text is blank.
                CssValue name = ((RenderBox) pi).element.getStyle().getCssName("melvatro-anchor-name");

                if (name != null) {
                    renderer.drawLabel(position.getY() - getPaddingTop(availableWidth), name.toString());

                    if (renderer.isRoot()) {
                        String ancr = ((RenderBox) pi).element.getText();
                        if (ancr.trim().length() == 0) {
                            ancr = name.toString();
                        }
                        renderer.drawAnchor(1, ancr, "#" + name.toString(), this);
                    }
                }

                // An id draws a label at the same place, for every renderer.
                name = ((RenderBox) pi).element.getStyle().getCssName("id");
                if (name != null) {
                    renderer.drawLabel(position.getY() - getPaddingTop(availableWidth), name.toString());
                }
                LineBreakResult childResult = ((RenderBox) pi).paint();

                if (childResult != LineBreakResult.OK) {
                    result = childResult;
                    break;
                }
            }
        }

        renderer.popBox();
        return result;

    }

    public class ItemEntry {
        public RenderBox2 item;
        public float weight;

        public ItemEntry(RenderBox2 item, float weight) {
            this.item = item;
            this.weight = weight;
        }

    }


    /**
     * Returns the width an item takes in the row and never returns less than width. Only
     * BaseRenderBox and CaptionRender items are resolved; others get width back. A non-auto flex
     * basis replaces the item's own width length. The length is resolved against containerWidth,
     * capped by max-width and truncated to int, then reduced by the horizontal spacing for
     * border-box items. Width 80, basis 200px, max-width 150 and spacing 20 give max(80, 130) =
     * 130.
     */
    public float computeFlexBasis(RenderBox2 item, float width, float basis, float containerWidth) throws ForcedTerminationException {
        if (!(item instanceof BaseRenderBox) && !(item instanceof CaptionRender)) {
            return width;
        }

        int inset = item.isBorderBox() ? item.getHorizontalSpacing(containerWidth) : 0;

        float result = 0;

        Length length = item.getContainerWidth();
        Length flexBasis = item.getStyle().getFlexBasis();

        if (!flexBasis.isAuto()) {
            // A zero basis is replaced by a fixed 0.001, so the resolved result is 0.001 rather
            // than 0.
            if (flexBasis.isZero()) {
                flexBasis = Length.of(Length.LengthType.Fixed, 0.001f);
            }
            length = flexBasis;
        }

        // An auto length leaves result at 0, so the method returns the larger of width and minus
        // the inset.
        if (!length.isAuto()) {
            result = length.resolveFloat(containerWidth, item.element);
        }

        Length maxWidth = item.getMaxWidth();
        if (!maxWidth.isAuto()) {
            result = (int) Math.min(result, maxWidth.resolveFloat(containerWidth, item.element));
        }

        return Math.max(width, result - inset);
    }


    /**
     * Per-item working values of resolveFlexLengths. From hypotheticalSize onward, each size
     * includes the item's margin (getFullWidth).
     */
    public class ItemMetrics {
        /**
         * The item's preferred width, without margin.
         */
        public float basis;
        /**
         * Starting size in the row: the basis, or less for visible content, sometimes raised to
         * clampedSize, and never below 1.
         */
        public float hypotheticalSize;
        /**
         * calculateWidth plus margin; finalSize never goes below it.
         */
        public float baseSize;
        /**
         * The computeFlexBasis result plus margin.
         */
        public float clampedSize;
        /**
         * Set when the item's container width, max height and flex basis are all undefined; such
         * items take part in growing and shrinking even without factors.
         */
        public boolean frozen;
        /** In a column, the item is stretched across it (its alignment is stretch or normal). */
        public boolean stretched;
        /**
         * Holds the value resolved from the flex-shrink property and decides the item's share of
         * negative free space.
         */
        public float flexGrow;
        /**
         * Holds the value resolved from the flex-grow property and decides the share of positive
         * free space; it is set to 1 for frozen items that grow without one.
         */
        public float flexShrink;
        public int margin;
        /**
         * The width given to the item, never below baseSize.
         */
        public float finalSize;
    }


    // distributes the free space of the row among the items, then places them and computes the row height
    private void resolveFlexLengths() throws IOException {
        double sumFlexGrow = 0.0d;
        double sumFlexShrink = 0.0d;

        FlexDirection direction = getParent().getStyle().getFlexDirection();
        boolean isColumn = direction == FlexDirection.FlowColumn || direction == FlexDirection.FlowColumnReverse;
        // dropFrozen is true only for justify-content values outside this list, such as left or
        // right; then no positive free space is added to any item.
        boolean dropFrozen = getParent().getStyle().getJustifyContent() != ContentPosition.ContentPositionNormal
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentDistributionStretch
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentPositionCenter
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentPositionFlexStart
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentPositionFlexEnd
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentDistributionSpaceBetween
                && getParent().getStyle().getJustifyContent() != ContentPosition.ContentDistributionSpaceAround;

        // One entry per child at the same index; placeholders get null and are skipped in every
        // later loop.
        ItemMetrics[] metrics = new ItemMetrics[children.size()];
        float sumSizes = 0.0f;
        for (int i = 0; i < children.size(); i++) {
            RenderBox2 item = (RenderBox2) children.get(i);
            if (item instanceof PlaceholderItem) {
                metrics[i] = null;
                continue;
            }
            metrics[i] = new ItemMetrics();

            metrics[i].frozen = item.getContainerWidth().isUndefined()
                    && item.getMaxHeight().isUndefined()
                    && item.getStyle().getFlexBasis().isUndefined();
            ItemPosition align = item.getStyle().getAlignSelf();
            if (align == ItemPosition.ItemPositionAuto)
                align = getParent().getStyle().getAlignItems();
            metrics[i].stretched = isColumn && (align == ItemPosition.ItemPositionStretch || align == ItemPosition.ItemPositionNormal);
            // flexGrow and flexShrink are filled from the flex-shrink and flex-grow properties
            // respectively, each resolved with a base of 1.
            metrics[i].flexGrow = item.getStyle().getFlexShrink().resolveFloat(1, element);
            metrics[i].flexShrink = item.getStyle().getFlexGrow().resolveFloat(1, element);

            metrics[i].margin = item.getFullWidth(availableWidth);
            metrics[i].basis = item.getPreferredWidth(availableWidth);
            metrics[i].hypotheticalSize = metrics[i].basis;
            // An input element starts from its current outer width less margin; an item with
            // visible content starts from the smaller of its basis and calculateWidth.
            if (item.getElement().getTag() == ElementKind.INPUT) {
                metrics[i].hypotheticalSize = item.getOuterWidth() - metrics[i].margin;
            } else if (item.hasVisibleContent()) {
                metrics[i].hypotheticalSize = Math.min(metrics[i].basis, item.calculateWidth(availableWidth));
            }
            metrics[i].baseSize = item.calculateWidth(availableWidth);
            metrics[i].clampedSize = computeFlexBasis(item, metrics[i].baseSize, metrics[i].hypotheticalSize, availableWidth)
                    + metrics[i].margin;

            metrics[i].hypotheticalSize += metrics[i].margin;
            metrics[i].baseSize += metrics[i].margin;
            // Items with visible content whose clampedSize is under 0x3fff, and input elements,
            // start at no less than clampedSize, so a flex basis above the starting size takes
            // effect.
            if ((metrics[i].clampedSize < 0x3fff && item.hasVisibleContent())
                    || item.getElement().getTag() == ElementKind.INPUT) {
                metrics[i].hypotheticalSize = Math.max(metrics[i].hypotheticalSize, metrics[i].clampedSize);
            }
            // The floor of 1 keeps every item's weight in the negative-space split above zero.
            metrics[i].hypotheticalSize = Math.max(1.0f, metrics[i].hypotheticalSize);

            // sumFlexShrink weighs the shrink value by size and counts only items that start above
            // their base size. sumFlexGrow adds grow values, counting 1 for frozen items that need
            // to grow or are stretched.
            if (metrics[i].hypotheticalSize > metrics[i].baseSize) {
                if (metrics[i].flexGrow > 0) {
                    sumFlexShrink += item.getStyle().getFlexShrink().resolveFloat(1, element) * metrics[i].hypotheticalSize;
                } else if (metrics[i].frozen) {
                    sumFlexShrink += metrics[i].hypotheticalSize;
                }
            }
            if (metrics[i].flexShrink > 0) {
                sumFlexGrow += metrics[i].flexShrink;
            } else if (metrics[i].frozen && (metrics[i].clampedSize > metrics[i].baseSize || metrics[i].stretched)) {
                sumFlexGrow += 1;
            }
            sumSizes += metrics[i].hypotheticalSize;
        }

        boolean switchToWrap = false;
        // When the row overflows by more than the shrink weight allows and wrapping is on, the
        // sums are rebuilt. Every item without a shrink value now adds its full size to
        // sumFlexShrink, and the start-above-base condition is dropped. Only frozen or stretched
        // items with clampedSize above baseSize add 1 to sumFlexGrow.
        if (sumSizes - sumFlexShrink > availableWidth && getParent().getStyle().getFlexWrap() != FlexWrap.FlexNoWrap) {
            switchToWrap = true;
            sumFlexShrink = 0.0d;
            sumFlexGrow = 0.0d;
            sumSizes = 0;
            for (int i = 0; i < children.size(); i++) {
                RenderBox2 item = (RenderBox2) children.get(i);
                if (metrics[i] == null) {
                    continue;
                }

                if (metrics[i].flexGrow > 0) {
                    sumFlexShrink += item.getStyle().getFlexShrink().resolveFloat(1, element) * metrics[i].hypotheticalSize;
                } else if (metrics[i].frozen || switchToWrap) {
                    sumFlexShrink += metrics[i].hypotheticalSize;
                }
                if (metrics[i].flexShrink > 0) {
                    sumFlexGrow += metrics[i].flexShrink;
                } else if ((metrics[i].frozen || metrics[i].stretched) && metrics[i].clampedSize > metrics[i].baseSize) {
                    sumFlexGrow += 1;
                }
                sumSizes += metrics[i].hypotheticalSize;

            }
        }


        // Free space is positive when the starting sizes leave room and negative when they
        // overflow. remainingWidth is truncated to int, and containerWidth copies it.
        remainingWidth = (int) (availableWidth - sumSizes);
        float containerWidth = remainingWidth;

        for (int i = 0; i < children.size(); i++) {
            if (metrics[i] == null) {
                continue;
            }
            boolean scaleUp = false;
            boolean scaleDown = false;
            // Under wrap every item may shrink, and frozen items may shrink too. Frozen items that
            // need to grow or are stretched may grow, with a factor of 1.
            if (metrics[i].flexGrow > 0 || metrics[i].frozen || switchToWrap) {
                scaleUp = true;
            }
            if (metrics[i].flexShrink > 0) {
                scaleDown = true;
            } else if (metrics[i].frozen && (metrics[i].clampedSize > metrics[i].baseSize || metrics[i].stretched)) {
                scaleDown = true;
                metrics[i].flexShrink = 1;
            }
            double f = metrics[i].hypotheticalSize;

            // Free space is split in proportion to each item's factor. For example, 120 spare
            // pixels with factors 1 and 2 (sum 3) add 40 and 80. When dropFrozen is set, no growth
            // is added at all. An overflow is taken in proportion to shrink factor times size, so
            // items of 100 and 200 share 90 missing pixels as 30 and 60; no item ends below its
            // narrowest width.
            if (containerWidth > 0 && scaleDown && sumFlexGrow > 0) {
                if (!dropFrozen) {
                    f += containerWidth * metrics[i].flexShrink / sumFlexGrow;
                }
            } else if (containerWidth < 0 && scaleUp && sumFlexShrink > 0) {
                if (metrics[i].flexGrow > 0) {
                    // An item whose starting size is not above its base size keeps that size
                    // unless the row switched to wrap.
                    f += (!switchToWrap && metrics[i].hypotheticalSize <= metrics[i].baseSize) ? 0.0d : (containerWidth
                            * metrics[i].hypotheticalSize * metrics[i].flexGrow / sumFlexShrink);
                } else if (metrics[i].frozen || switchToWrap) {
                    f += containerWidth * metrics[i].hypotheticalSize / sumFlexShrink;
                }
            }
            // Because finalSize never drops below baseSize, a row can still end wider than
            // availableWidth.
            metrics[i].finalSize = (float) Math.max(f, metrics[i].baseSize);
        }

        // Second pass: widths are applied and items are packed from x 0, with acc as the running
        // offset. resolvedHeight starts from the value it held before this pass.
        float acc = 0;
        ascent = 0;

        ItemPosition alignItems = getParent().getStyle().getAlignItems();
        for (int i = 0; i < children.size(); i++) {
            LayoutItem item = children.get(i);
            RenderBox2 rb = (RenderBox2) item;

            if (rb instanceof PlaceholderItem) {
                continue;
            }

            int w = (int) metrics[i].finalSize;
            rb.applyWidth(w);

            // Frozen items keep at least their current outer width after applyWidth.
            if (metrics[i].frozen) {
                w = Math.max((int) rb.getOuterWidth(), w);
            }
            rb.setOuterWidth(w);

            item.setOffsetX(acc);
            acc += w;
            int h = item.getOuterHeight();

            // Baseline alignment tracks the largest ascent and the largest part below the
            // baseline, and the row height is their sum. With a row ascent of 10 and height 30 (20
            // below), an item with ascent 15 and height 25 (10 below) gives ascent 15 and height
            // 35.
            if (alignItems == ItemPosition.ItemPositionBaseline) {
                int ascent = item.getBaselineOffset(rb.getOutput());
                float rowBelow = (float) (resolvedHeight - this.ascent);
                float itemBelow = h - ascent;
                if (ascent > this.ascent || h > resolvedHeight || itemBelow > rowBelow) {
                    this.ascent = Math.max(this.ascent, ascent);
                    resolvedHeight = itemBelow > rowBelow ? this.ascent + (int) itemBelow : this.ascent + (int) rowBelow;
                }
            } else {
                // Other alignments take the tallest item as the height and use it as the ascent as
                // well.
                resolvedHeight = Math.max(resolvedHeight, h);
                this.ascent = resolvedHeight;
            }
        }

        // contentWidth, totalSize and remainingWidth are reset from the packed widths, so
        // justification in layoutChildren uses the space left after growth.
        contentWidth = acc;
        totalSize = (int) acc;
        remainingWidth = (int) (availableWidth - totalSize);

        // Stretches items to the final row height where the alignment allows it; the return value
        // is not used here.
        canBreakAt(resolvedHeight);
    }


    /**
     * Every item starts at the row's top, so an item's bottom is just its outer height.
     */
    @Override
    protected int computeItemBottom(LayoutItem child, LayoutState callback) {
        return child.getOuterHeight();
    }


    /**
     * Stretches items to newHeight and reports whether any item was changed; nothing happens
     * unless the parent's box-align is BSTRETCH. Inline-block items are stretched only when
     * align-content and align-items are both stretch or normal. Every stretched item needs an auto
     * block size and a max block size that is auto or at least newHeight, so a max of 30 keeps an
     * item from reaching 40.
     */
    @Override
    public boolean canBreakAt(int newHeight) {
        if (getParent().getStyle().getBoxAlign() != BoxAlign.BSTRETCH) {
            return false;
        }

        ItemPosition alignContent = getParent().getStyle().getAlignContent();
        ItemPosition alignItems = getParent().getStyle().getAlignItems();
        boolean forceStretch = alignContent == ItemPosition.ItemPositionStretch
                || alignContent == ItemPosition.ItemPositionNormal;
        if (!(alignItems == ItemPosition.ItemPositionStretch || alignItems == ItemPosition.ItemPositionNormal)) {
            forceStretch = false;
        }
        boolean result = false;

        if (children != null) {
            for (LayoutItem item : children) {
                if (item instanceof RenderBox2 && !(item instanceof PlaceholderItem)) {
                    if (forceStretch || ((RenderBox2) item).getDisplay() != CssKeyword.inlineBlock) {
                        CssStyle decl = ((RenderBox2) item).getStyle();
                        if (decl.getBlockSize().isAuto() && (decl.getMaxBlockSize().isAuto()
                                || decl.getMaxBlockSize().resolveFloat(availableHeight, getParent().getElement()) >= newHeight)) {
                            ((RenderBox2) item).setOuterHeight(newHeight);
                            result = true;
                        }
                    }
                }
            }
            // After a stretch, the ascent is taken again as the largest baseline offset over all
            // children, and newHeight becomes the row height.
            if (result) {
                ascent = 0;
                for (LayoutItem item : children) {
                    int ascent = item.getBaselineOffset(getParent().getOutput());
                    this.ascent = Math.max(this.ascent, ascent);
                }
                resolvedHeight = newHeight;
            }
        }
        return result;
    }


    /**
     * Debug dump: a flexrow line with the row's width and height, then for each child a line with
     * its x offset and the row height, followed by the child's own tree one level deeper.
     */
    @Override
    public StringBuilder toTreeString(int indent, int depth) {
        StringBuilder iss = indent(depth);
        StringBuilder s = new StringBuilder(iss);
        s.append("<flexrow> (").append((int) dimensions.getWidth()).append(", ").append((int) dimensions.getHeight()).append(
                ")\n");
        if (children != null) {
            for (LayoutItem item : children) {
                s.append(iss);
                s.append("  x:" + (int) item.getOffset() + " h:" + getResolvedHeight() + "\n");
                s.append(item.toTreeString(indent, depth + 1));
            }
        }
        return s;
    }


    /** The width of the packed items, kept after the flex pass (what remainingWidth is computed from). */
    int totalSize;
}
