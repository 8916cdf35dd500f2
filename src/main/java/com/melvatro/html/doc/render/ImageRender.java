/*
 * Lays out and paints a replaced image box. The constructor loads the image named by the src
 * attribute through the file cache. calculateWidth and getPreferredWidth report widths for line
 * fitting. layout turns the intrinsic size, its aspect ratio and the CSS width, height and min/max
 * limits into contentWidth, resolvedHeight, outerWidth, margins and offset. needsPageBreak and
 * paint read those values: each pushes the box offset and then a row-relative offset onto the
 * PageRenderer, and pops every box it pushed before returning. paint draws either an SVG through a
 * handler or a raster image, optionally wrapped in a link. Row placement comes in through
 * setContainer (border) and setOffsetX (leftOffset).
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Span;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.FloatSize;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;

/**
 * &lt;img&gt; tag handler class
 *
 */
public final class ImageRender extends RenderBox2 implements LayoutItem {
    /**
     * Horizontal position inside the row, set by setOffsetX and returned by getOffset;
     * needsPageBreak and paint push it together with the vertical row offset.
     */
    private float leftOffset;
    /**
     * Stays null when src is missing or loading fails; paint tries to load it again, and releases
     * and clears it after painting when the output is not complete.
     */
    private CachedImage image;
    /**
     * SVG handler built from the image bytes, created on first need by calculateWidth or paint and
     * then reused.
     */
    private com.melvatro.CustomTag svgTag;
    // line index resolved from the output, -1 while not yet resolved
    protected int cachedLine = -1;

    /**
     * Loads the image referenced by the element's src attribute.
     *
     * @param element the image element
     * @throws ForcedTerminationException if processing is terminated
     */
    public ImageRender(DocElement element) throws ForcedTerminationException {
        // An ImageLoadException leaves image null, and the box is then sized from CSS alone.
        super(element);
        String src = element.getStyle().getStringOr("src", null);
        if (src != null) {
            try {
                image = element.getContext().getFileCache().getImage(src);
            } catch (ImageLoadException e) {
                /*ignore*/
            }
        }
    }

    @Override
    public int getPreferredWidth(float totalWidth) {
        // Preferred width is the content width from calculateWidth plus getFullWidth for the same
        // total width.
        return calculateWidth(totalWidth) + getFullWidth(totalWidth);
    }

    @Override
    public int calculateWidth(float totalWidth) {
        // Stays 0 when there is no image or when reading its size throws.
        int width = 0;
        if (image != null) {
            try {
                // The SVG handler is created once and kept in svgTag, so later calls and paint
                // reuse it; the intrinsic width always comes from that handler.
                if (image.getType() == CachedImage.ImageType.SVG) {
                    if (svgTag == null) {
                        svgTag = image.cache.getTagHandler("svg").getInstance(new String(image.getBytes()), getElement().getContext().getFontCache());
                    }
                    width = svgTag.getWidth((int) totalWidth);
                } else {
                    width = image.getWidth();
                }
            } catch (ForcedTerminationException | ImageLoadException ignore) {
                /*ignore*/
            }
        }
        // For border-box sizing the horizontal spacing is subtracted at the end, for example width
        // 200 with spacing 20 returns 180; it is measured against the availableWidth field from
        // the last layout, not totalWidth.
        int borderWidth = 0;
        if (isBorderBox()) {
            borderWidth = getHorizontalSpacing(availableWidth);
        }
        //width
        Length l = getContainerWidth();
        // An auto width replaces the intrinsic width with 1, and any other defined width replaces
        // it with its resolved value.
        if (l.isAuto()) {
            width = 1;
        } else if (!l.isUndefined() && !l.isAuto()) {
            width = l.resolveInt(totalWidth, element);
        }
        //min width
        l = getMinWidth();
        // min-width only raises the width, for example 80 with min-width 120 gives 120.
        if (!l.isUndefined() && !l.isAuto()) {
            width = Math.max(width, l.resolveInt(totalWidth, element));
        }
        // For floated boxes the declared width is applied once more as a lower bound.
        if (isFloated()) {
            l = getContainerWidth();
            if (!l.isUndefined()) {
                width = Math.max(width, l.resolveInt(totalWidth, element));
            }
        }
        return width - borderWidth;
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase phase) throws ForcedTerminationException, IOException {
        LayoutState output = getOutput();

        // The available width (the pushed container width; percent widths resolve against it) is
        // refreshed in every phase, while the available height (the page height; percent heights
        // resolve against it) and resolveContentHeight run only outside the AlignPercentual pass.
        availableWidth = (int) output.currentWidth();
        if (phase != LayoutPhase.AlignPercentual) {
            availableHeight = (int) output.getPageHeight();
            resolveContentHeight(output);
        }

        // margW and margH are the full outer extents at first; for border-box margW is narrowed to
        // the margins alone below.
        int margW = getFullWidth(availableWidth);
        int margH = getVerticalExtent(availableWidth);

        try {
            int imageWidth = 0, imageHeight = 0;
            float aspectRatio = 1;

            // layout builds a fresh SVG handler here rather than reusing svgTag.
            if (image != null) {
                if (image.getType() == CachedImage.ImageType.SVG) {
                    CustomTag tag = image.cache.getTagHandler("svg").getInstance(new String(image.getBytes()), getElement().getContext().getFontCache());
                    imageWidth = tag.getWidth(availableWidth - margW);
                    imageHeight = tag.getHeight(availableWidth - margH);
                } else {
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                }
            }

            // aspectRatio is height over width, for example 200x100 gives 0.5, and it stays 1 when the
            // width is zero so there is no division by zero.
            if (imageWidth > 0) {
                aspectRatio = (float) imageHeight / (float) imageWidth;
            }
            float width = imageWidth;
            float height = imageHeight;
            boolean autoWidth = true;
            boolean autoHeight = true;

            // For border-box the padding and border spacing are taken off declared sizes, for
            // example width 200 with spacing 20 leaves 180 of content; otherwise the extras are
            // zero and declared sizes are content sizes.
            int extraWidth = getHorizontalSpacing(availableWidth);
            int extraHeight = getVerticalSpacing(availableHeight);
            if (isBorderBox()) {
                margW = getHorizontalMargins(availableWidth);
            } else {
                extraWidth = 0;
                extraHeight = 0;
            }
            // The larger of the intrinsic width and the room left after margins is the limit that
            // declared widths are checked against.
            contentWidth = Math.max(imageWidth, availableWidth - margW);
            float wMax = -1, wNew = -1;

            Length l = getContainerWidth();
            if (!l.isUndefined()) {
                wNew = l.resolveFloat(availableWidth, element);
                // A declared width that does not fit asks the caller for a wider line, for example
                // 500 plus margins 10 against room 400 returns a result of 510; when the output
                // cannot stretch the width is kept anyway.
                if (wNew + margW > contentWidth) {
                    if (!output.cannotStretch) {
                        return new LineBreakResult(wNew + margW);
                    } else {
                        width = wNew - extraWidth;
                    }
                } else if (wNew > 0) {
                    width = wNew - extraWidth;
                }
                if (wNew > 0) {
                    autoWidth = false;
                }
                // For floats the declared width also becomes the upper bound wMax checked by
                // min-width below.
                if (isFloated()) {
                    wMax = wNew - extraWidth;
                }
            }

            // max-width clamps the width only when it is larger and records the bound in wMax.
            l = getMaxWidth();
            if (!l.isUndefined()) {
                wNew = l.resolveFloat(availableWidth, element);
                if (wNew > 0) {
                    if (width > wNew) {
                        width = wNew - extraWidth;
                    }
                    wMax = wNew;
                }
            }

            // min-width works like width: it may ask for a wider line, it raises a smaller width,
            // and wMin is set only when it exceeds wMax.
            float wMin = -1;
            l = getMinWidth();
            if (!l.isUndefined()) {
                wNew = l.resolveFloat(availableWidth, element);
                if (wNew > 0) {
                    if (wNew > contentWidth) {
                        if (!output.cannotStretch) {
                            return new LineBreakResult(wNew + margW);
                        } else {
                            width = wNew - extraWidth;
                        }
                    }
                    if (width < wNew) {
                        width = wNew - extraWidth;
                    }
                    if (wMax > 0 && wNew > wMax) {
                        wMin = wNew - extraWidth;
                    }
                    autoWidth = false;
                }
            }
            // A changed width rescales the height, for example width 300 with aspectRatio 0.5 gives
            // height 150.
            if (width != imageWidth) {
                height = aspectRatio * width;
            }

            // A positive declared height overrides the derived height and stops it from following
            // the ratio.
            l = getHeight();
            if (!l.isUndefined()) {
                float hNew = l.resolveFloat(availableHeight, element);
                if (hNew > 0) {
                    height = hNew - extraHeight;
                    autoHeight = false;
                    if (isFloated()) {
                        hNew = hNew - extraHeight;
                    }
                }
            }
            // max-height lowers a larger height, for example 300 with max-height 200 and no extra
            // spacing gives 200.
            l = getMaxHeight();
            if (!l.isUndefined()) {
                float hNew = l.resolveFloat(availableHeight, element);
                if (hNew - extraHeight > 0) {
                    if (height > hNew - extraHeight) {
                        height = hNew - extraHeight;
                        autoHeight = false;
                    }
                }
            }
            // min-height raises a smaller height and also marks the height as fixed.
            float hMin = -1;
            l = getMinHeight();
            if (!l.isUndefined()) {
                float hNew = l.resolveFloat(availableHeight, element);
                if (hNew - extraHeight > 0) {
                    if (hNew - extraHeight > height) {
                        height = hNew - extraHeight;
                    }
                    autoHeight = false;
                }
            }

            // The four branches choose which side is derived from the ratio.
            if (autoHeight && autoWidth) {
                // With both sides auto and the room narrower than the width, the room wins and the
                // height follows the ratio, for example room 300, width 600 and ratio 0.5 give
                // height 150.
                if (contentWidth < width) {
                    resolvedHeight = (int) (aspectRatio * contentWidth);
                } else {
                    contentWidth = width;
                    resolvedHeight = (int) height;
                }
            } else if (autoHeight && !autoWidth) {
                // Only the width is fixed, so the height follows the ratio.
                contentWidth = width;
                resolvedHeight = (int) (aspectRatio * width);
            } else if (!autoHeight && autoWidth) {
                // Only the height is fixed here, so the width follows from it, for example height
                // 150 with aspectRatio 0.5 gives width 300.
                contentWidth = height / aspectRatio;
                resolvedHeight = (int) height;
            } else {
                // Both sides fixed: the ratio is ignored and the image may be stretched.
                contentWidth = width;
                resolvedHeight = (int) height;
            }

            // On paged output the image is capped at 90% of a page-shaped height for the current
            // width, so it always fits on one page. For example, width 500 on a page with a 1.414
            // ratio gives a cap of about 636. The cap is never below the page height of the layout
            // state (0 in the body; the whole page for the page background, whose 100% fits).
            if (output instanceof PageRenderer) {
                // Page height over page width, the same shape as the aspect ratio.
                float pageScale = ((PageRenderer) output).pageSize.height / ((PageRenderer) output).pageSize.width;
                float maxHeight = Math.max(availableWidth * pageScale * .9f, availableHeight);
                // A capped height recomputes the width from the ratio; otherwise a width beyond
                // the available width is narrowed to it, keeping the ratio.
                if (resolvedHeight > maxHeight) {
                    resolvedHeight = (int) (maxHeight);
                    contentWidth = maxHeight / aspectRatio;
                } else if (contentWidth > availableWidth) {
                    contentWidth = availableWidth;
                    resolvedHeight = (int) (aspectRatio * contentWidth);
                }
            }

            // The content width is truncated before the margins are added.
            outerWidth = (int) contentWidth + margW;

            // The overrides are cleared before computeMargins runs and then set from the span it
            // returns, start for the left margin and end for the right.
            marginLeftOverride = 0;
            marginRightOverride = 0;
            Span bound = computeMargins(getParent(), availableWidth, getContentWidth());
            marginLeftOverride = (int) bound.start;
            marginRightOverride = (int) bound.end;
            offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset(availableWidth));

            // Even after all clamping, a box wider than the line asks for a wider line unless the
            // output cannot stretch.
            if (outerWidth > availableWidth && !output.cannotStretch) {
                return new LineBreakResult(outerWidth);
            }
        } catch (ImageLoadException e) {
            //ignore
        }
        // Also reached after an ImageLoadException, with whatever sizes were set before it was
        // thrown.
        handlePageBreakStyles(output);

        return LineBreakResult.OK;
    }

    /**
     * Returns true when the box fails the first position check, ends at or above y 0, or has no
     * visible background colour, no background image, is not visible and has no image; it returns
     * false in every other case, and each path pops the boxes it pushed.
     */
    @Override
    public boolean needsPageBreak() throws IOException {
        PageRenderer output = (PageRenderer) getOutput();
        output.pushBox(offset);
        boolean pos = output.isComplete() || output.getCurrentY() + 1f <= output.getAvailableWidth();
        if (!pos) {
            output.popBox();
            return true;
        }
        // Vertical place in the row is the row ascent minus the baseline offset, or 0 outside a
        // row.
        float currentY = border == null ? 0 : border.ascent - getBaselineOffset(output);
        output.pushBox(new FloatPoint(leftOffset, currentY));
        boolean pos2 = !(output.getPosition().getY() + getResolvedHeight() <= 0);
        if (!pos2) {
            output.popBox();
            output.popBox();
            return true;
        }

        RgbaColor background = element.getStyle().getColor("background-color", null);
        if (background != null && background.alpha > 0) {
            output.popBox();
            output.popBox();
            return false;
        }

        boolean backImage = element.getStyle().getCssValue("background-image") != null;
        if (backImage) {
            output.popBox();
            output.popBox();
            return false;
        }

        if (isVisible())
        {
            output.popBox();
            output.popBox();
            return false;
        } else if (image != null)
        {
            output.popBox();
            output.popBox();
            return false;
        } else {
            output.popBox();
            output.popBox();
            return true;
        }
    }

    /**
     * Uses the same two pushes and position checks as needsPageBreak, then draws the image over
     * whatever paint(output) draws, and finally borders.
     */
    @Override
    public LineBreakResult paint() throws ForcedTerminationException, IOException {
        PageRenderer output = (PageRenderer) getOutput();
        output.pushBox(offset);
        boolean pos = output.isComplete() || output.getCurrentY() + 1f <= output.getAvailableWidth();
        if (!pos) {
            output.popBox();
            return LineBreakResult.OK;
        }
        float currentY = border == null ? 0 : border.ascent - getBaselineOffset(output);
        output.pushBox(new FloatPoint(leftOffset, currentY));

        // The transform is applied after both pushes and restored at the end, before the pops.
        boolean transformed = applyTransform(output);

        FloatPoint position = output.getPosition();

        boolean pos2 = !(position.getY() + getResolvedHeight() <= 0);
        if (!pos2) {
            output.popBox();
            output.popBox();
            return LineBreakResult.OK;
        }
        float opacity = element.getStyle().getFloat("opacity", 1f);

        // Opacity is set only below 1 and restored under the same condition, so layers stay
        // paired.
        if (opacity < 1) {
            output.setOpacity(opacity);
        }
        paint(output);

        // The image may have been released by an earlier incomplete paint, so it is loaded again
        // here.
        if (image == null) {
            String src = element.getStyle().getStringOr("src", null);
            if (src != null) {
                try {
                    image = element.getContext().getFileCache().getImage(src);
                } catch (ImageLoadException e) {
                    /*ignore*/
                }
            }
        }
        if (image != null) {
            boolean linked = false;
            // alt falls back to the title attribute when absent.
            String alt = element.getStyle().getStringOr("alt", element.getStyle().getStringOr("title", null));

            // A link is opened only when the title is visible and href is set; linked then
            // triggers the closing drawIndexed call.
            if (isTitleVisible(output)) {
                CssValue href = element.getStyle().getCssValue("href");
                if (href != null) {
                    linked = true;

                    String title = getTitle((LayoutState) output);
                    if (title == null) {
                        title = alt;
                    }

                    output.beginLink(href.toString(), true, title, getOuterWidth(), getOuterHeight(), -1, getLanguage(), null);
                }
            }

            if (image.getType() == CachedImage.ImageType.SVG) {
                try {
                    if (svgTag == null) {
                        svgTag = image.cache.getTagHandler("svg").getInstance(new String(image.getBytes()), getElement().getContext().getFontCache());
                    }
                    // The SVG gets a square box of availableWidth at the current position and is
                    // drawn at the content width and resolved height.
                    output.drawCustomTag(new FloatBox(position, new FloatSize(availableWidth, availableWidth)), svgTag, getContentWidth(), getResolvedHeight());
                } catch (ImageLoadException e) {
                    // ignore incorrect svg data
                }
            } else {
                String tagSrc = null;
                // For RTF output a data-rtf-convert value is passed along as tagSrc.
                if (output.isRtf()) {
                    CssValue term = element.getStyle().getCssValue("data-rtf-convert");
                    if (term != null) {
                        tagSrc = term.toString();
                    }
                }
                // Position is truncated to whole units, and getCachedLine gives the image its
                // index on this pass.
                output.drawImageLink(image, (int) position.getX(), (int) position.getY(),
                        (int) getContentWidth(), getResolvedHeight(), getCachedLine(output),
                        getTitle((LayoutState) output), alt,
                        getLanguage(), tagSrc, isTitleVisible(output));
            }

            if (linked) {
                output.drawIndexed(false, -1);
            }
        }

        // The index is reset so the next paint takes a fresh one from the output.
        cachedLine = -1;

        paintBorders(output);

        if (opacity < 1) {
            output.restoreOpacity();
        }

        if (transformed) {
            restoreGraphics(output);
        }
        output.popBox();
        output.popBox();

        // When the output is not complete the image is released and cleared, which is why paint
        // reloads it above.
        if (!output.isComplete()) {
            if (image != null) {
                image.release();
            }
            image = null;
        }
        cachedLine = -1;
        return LineBreakResult.OK;
    }

    @Override
    public float getOffset() {
        return leftOffset;
    }

    /**
     * Returns the baseline shift for the vertical-align keyword, measured against the ascent of
     * the previous sibling's font, or this element's font when there is none. Unknown values,
     * bottom and text-bottom all use the outer height.
     */
    @Override
    public int getBaselineOffset(LayoutState output) {
        // Without a row container the whole outer height lies above the baseline.
        if (border == null) {
            return getOuterHeight();
        }
        String s = element.getStyle().getStringOr("vertical-align", null);
        float ascent;
        // The previous sibling in the row supplies the font ascent, so the image lines up with the
        // text before it.
        RenderBox child = null;
        if (border != null) {
            child = (RenderBox) border.getPreviousChild(this);
        }
        if (child != null) {
            ascent = child.element.getFont().getAscent(output != null && output.isActive());
        } else {
            ascent = element.getFont().getAscent(output != null && output.isActive());
        }
        int offset = 0;
        if ("middle".equalsIgnoreCase(s) || "absmiddle".equalsIgnoreCase(s)) {
            // The middle alignment averages the outer height and the ascent when the height is
            // larger; otherwise it uses half the ascent.
            if (getOuterHeight() > ascent) {
                // For example outer height 40 with ascent 10 gives (40 + 10) / 2 = 25.
                offset = (int) ((getOuterHeight() + ascent) / 2);
            } else {
                offset = (int) (ascent / 2);
            }
        } else if ("bottom".equalsIgnoreCase(s)) {
            offset = getOuterHeight();
        } else if ("text-bottom".equalsIgnoreCase(s)) {
            offset = getOuterHeight();
        } else if ("top".equalsIgnoreCase(s)) {
            offset = (int) ascent;
        } else if ("text-top".equalsIgnoreCase(s)) {
            offset = (int) ascent;
        } else {
            offset = getOuterHeight();
        }
        return offset;
    }

    @Override
    public int getAbsoluteX() {
        // Sums the row start, the layout offset, the float offset from the box state when floated
        // and the parent's absolute x; leftOffset is not included.
        PageRenderer p = (PageRenderer) getOutput();
        AbsoluteBox ctx = isFloated2() ? p.getBoxState(this) : null;
        return (border != null ? (int) border.dimensions.getStart() : 0) +
                (offset != null ? (int) offset.getX() : 0) + (ctx == null ? 0 : (int) ctx.getOffset()) +
                getParent().getAbsoluteX();
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public RenderBox appendChild(RenderBox box) {
        // Images take no children: appendChild returns null and the count is 0.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        StringBuilder indentation = indent(indent);
        StringBuilder sB = new StringBuilder(indentation);
        sB.append("<").append(element == null ? "anonymous" : element.getTag());
        // Above detail 4 the dump adds the x position (offset x plus leftOffset), y, and content
        // width by resolved height, so layout must have set offset.
        if (detail > 4) {
            sB.append("> ").append(offset.getX() + leftOffset).append(", ").append(offset.getY()).append(" <-").append((int) contentWidth).append("x").append(resolvedHeight).append("->\n");
        } else {
            sB.append(">\n");
        }
        return sB;
    }

    @Override
    public void setOffsetX(float offset) {
        leftOffset = offset;
    }

    @Override
    public void setContainer(RowBox row) {
        border = row;
    }

    /**
     * Inside artifacts no index is used; otherwise the first call takes the output's next index
     * and keeps it until paint resets cachedLine, so repeated calls in one paint share it.
     */
    public int getCachedLine(LayoutState output) {
        if (output.isInArtifact()) {
            return -1;
        }
        if (cachedLine < 0) {
            cachedLine = output.nextIndex();
        }
        return cachedLine;
    }

    @Override
    public char getFillChar() {
        // A space stands in for the image where a fill character is needed.
        return 0x20;
    }
}
