/*
 * Sizes and draws a custom tag, such as an embedded SVG, as a single inline box inside a row.
 * layout() starts from the tag's own width and height and applies CSS width, max-width, min-width,
 * height, max-height and min-height in that order. When the box would be wider than allowed and
 * the output can stretch, layout() returns a LineBreakResult carrying the needed width. Otherwise
 * it stores contentWidth, resolvedHeight and outerWidth and writes explicitly set sizes back to
 * the tag. paint() relies on those stored sizes, on the left offset from setOffsetX and on the row
 * from setContainer, so layout must run before paint.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.FloatSize;
import com.melvatro.CustomTag;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import javax.imageio.ImageIO;

/**
 * Lays out a CustomElement's custom tag as an inline block, sized from the tag's own width and
 * height and then adjusted by CSS width and height constraints.
 */
public final class InlineBlockRenderer extends RenderBox2 implements LayoutItem {
    /**
     * Horizontal position within the row, set by setOffsetX and returned by getOffset; paint
     * applies it as a second box on top of the layout offset.
     */
    private float leftOffset;

    public InlineBlockRenderer(DocElement element) {
        super(element);
    }

    @Override
    public int getPreferredWidth(float availableContentWidth) {
        // The content width from calculateWidth plus whatever getFullWidth adds outside the
        // content.
        return calculateWidth(availableContentWidth) + getFullWidth(availableContentWidth);
    }

    @Override
    public int calculateWidth(float availableContentWidth) {
        // The result is the larger of the tag's own width and a CSS width. A non-percent min-width
        // replaces a non-percent width rather than being compared with it; a floated box then
        // takes the max with width again, percent included. Example: tag 100, width 150px,
        // min-width 80px gives 80, then 150 if floated (result 150) or stays 80 if not (result
        // 100).
        int naturalWidth = 0;
        int imageWidth = ((CustomElement) element).getCustomTag().getWidth((int) availableContentWidth);
        Length widthLength = this.getContainerWidth();
        if (!widthLength.isUndefined() && !widthLength.isPercent()) {
            naturalWidth = widthLength.resolveInt(availableWidth, element);
        }

        Length minWidthLength = this.getMinWidth();
        if (!minWidthLength.isUndefined() && !minWidthLength.isPercent()) {
            naturalWidth = minWidthLength.resolveInt(availableContentWidth, element);
        }

        if (this.isFloated()) {
            widthLength = this.getContainerWidth();
            if (!widthLength.isUndefined()) {
                naturalWidth = Math.max(naturalWidth, widthLength.resolveInt(availableContentWidth, element));
            }
        }

        return Math.max(imageWidth, naturalWidth);
    }

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase mode) throws IOException {
        LayoutState output = this.getOutput();
        // Truncated to an int; every Length below resolves against this value.
        this.availableWidth = (int) output.getBaseWidth();
        offset = new FloatPoint(computeLeftOffset(availableWidth), computeTopOffset(availableWidth));
        // Space outside the content, added both to break results and to outerWidth.
        int boxExtra = getFullWidth(this.availableWidth);

        float boxWidth = ((CustomElement) element).getCustomTag().getWidth(this.availableWidth);
        float boxHeight = ((CustomElement) element).getCustomTag().getHeight(this.availableWidth);

        // These flags mark sizes set explicitly by CSS; only those are written back to the tag at
        // the end.
        boolean widthAuto = true;
        boolean heightAuto = true;
        this.contentWidth = ((CustomElement) element).getCustomTag().getWidth(this.availableWidth);

        // -1 means no maximum; a floated box takes its width as the maximum unless max-width
        // overrides it.
        float maxWidth = -1.0F;
        Length widthLength = getContainerWidth();
        if (!widthLength.isUndefined()) {
            float specifiedWidth = widthLength.resolveFloat(this.availableWidth, element);
            // A width wider than the tag stops layout when the output can stretch: tag 100, width
            // 150 and extra 10 return a LineBreakResult of 160. When it cannot stretch, the box
            // simply takes that width.
            if (specifiedWidth > this.contentWidth) {
                if (!output.cannotStretch) {
                    return new LineBreakResult(specifiedWidth + boxExtra);
                }

                boxWidth = specifiedWidth;
            } else if (specifiedWidth > 0.0F) {
                boxWidth = specifiedWidth;
            }

            // A zero or negative width leaves the width auto.
            if (specifiedWidth > 0.0F) {
                widthAuto = false;
            }

            if (this.isFloated()) {
                maxWidth = specifiedWidth;
            }
        }

        Length maxWidthLength = getMaxWidth();
        if (!maxWidthLength.isUndefined()) {
            maxWidth = maxWidthLength.resolveFloat(this.availableWidth, element);
            // Clamps only when positive. Width 300 with max-width 200 gives 200, but min-width
            // below can raise it again.
            if (maxWidth > 0.0F && boxWidth > maxWidth) {
                boxWidth = maxWidth;
            }
        }

        float minWidth = -1.0F;
        Length minWidthLength = getMinWidth();
        if (!minWidthLength.isUndefined()) {
            minWidth = minWidthLength.resolveFloat(this.availableWidth, element);
            if (minWidth > 0.0F) {
                // Same early return as for width, checked against the tag's own width.
                if (minWidth > this.contentWidth) {
                    if (!output.cannotStretch) {
                        return new LineBreakResult(minWidth + boxExtra);
                    }

                    boxWidth = minWidth;
                }

                // Applied after max-width, so min-width wins: max 200 and min 250 give 250.
                if (boxWidth < minWidth) {
                    boxWidth = minWidth;
                }

                widthAuto = false;
            }
        }

        float maxHeight = -1.0F;
        Length heightLength = getHeightLength();
        // With an undefined or auto height, the tag's own height is kept.
        if (!heightLength.isUndefined() && !heightLength.isAuto()) {
            float specifiedHeight = heightLength.resolveFloat(this.availableWidth, element);
            if (specifiedHeight > 0.0F) {
                boxHeight = specifiedHeight;
                heightAuto = false;
                if (this.isFloated()) {
                    maxHeight = specifiedHeight;
                }
            }
        }

        Length maxHeightLength = getMaxHeight();
        if (!maxHeightLength.isUndefined()) {
            maxHeight = maxHeightLength.resolveFloat(this.availableWidth, element);
            if (maxHeight > 0.0F && boxHeight > maxHeight) {
                // Clamping by max-height also counts as an explicit height.
                boxHeight = maxHeight;
                heightAuto = false;
            }
        }

        float minHeight = -1.0F;
        Length minHeightLength = getMinHeight();
        if (!minHeightLength.isUndefined()) {
            minHeight = minHeightLength.resolveFloat(this.availableWidth, element);
            if (minHeight > 0.0F) {
                // Only raises the height, but any positive min-height marks the height explicit
                // even when nothing changes.
                if (minHeight > boxHeight) {
                    boxHeight = minHeight;
                }

                heightAuto = false;
            }
        }

        this.contentWidth = boxWidth;
        // The resolved height is kept in resolvedHeight, truncated to an int. paint() draws the image
        // with it and it is written back to the tag.
        resolvedHeight = (int) boxHeight;

        // Truncated content width plus the outside space. If this exceeds the available width and
        // the output can stretch, the break result is returned and nothing is written to the tag.
        this.outerWidth = (int) this.contentWidth + boxExtra;
        if (this.outerWidth > this.availableWidth && !output.cannotStretch) {
            return new LineBreakResult(this.outerWidth);
        } else {
            handlePageBreakStyles(output);

            // Write explicitly resolved dimensions back to the tag
            CustomTag tag = ((CustomElement) element).getCustomTag();
            if (!widthAuto) {
                // Written as an int, so a fractional width is truncated in the tag.
                tag.setWidth((int) this.contentWidth);
            }

            if (!heightAuto) {
                tag.setHeight(resolvedHeight);
            }

            return LineBreakResult.OK;
        }
    }

    @Override
    public LineBreakResult paint() throws IOException {
        PageRenderer output = (PageRenderer) this.getOutput();
        // Two boxes are pushed and popped in reverse at the end. Inside a row, the second one also
        // shifts down by the row's ascent minus this box's baseline offset, so baselines line up.
        output.pushBox(offset);
        output.pushBox(new FloatPoint(this.leftOffset, this.border != null ? this.border.ascent - (float) this.getBaselineOffset(output) : 0.0F));
        FloatPoint position = output.getPosition();
        // The size is built from the position's own coordinates.
        FloatBox rect = new FloatBox(position, new FloatSize(output.getPosition().getX(), output.getPosition().getY()));

        paint(output);
        boolean linked = false;
        // alt is preferred over title; null when neither is set.
        String tooltip = element.getStyle().getAttribute("alt") != null ? element.getStyle().getAttribute("alt") : element.getStyle().getAttribute("title");
        // The figure wrap is only opened when the title is visible, and its returned flag is
        // handed back to endFigure.
        if (isTitleVisible(output)) {
            linked = output.beginFigure(tooltip, this.getOuterWidth(), this.getOuterHeight(), this.getLanguage(), null);
        }

        CustomTag tag = ((CustomElement) element).getCustomTag();
        if (output.isRtf() && element.getTag() == ElementKind.SVG) {
            // RTF and DOCX draw no vectors: the SVG is painted into a PNG and drawn as an image.
            // Load and termination failures are swallowed, so the title and borders still follow.
            try {
                // Math.max(1, ...) keeps the dimensions positive, which BufferedImage requires,
                // even for a zero-sized box.
                BufferedImage png = new BufferedImage(Math.max(1, (int) contentWidth), Math.max(1, resolvedHeight), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = png.createGraphics();
                tag.paint(0, 0, contentWidth, resolvedHeight, contentWidth, resolvedHeight, g);
                g.dispose();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                ImageIO.write(png, "png", data);
                // The PNG bytes become a base64 data URL loaded through the file cache, so the SVG
                // takes the same image path as any other image.
                output.drawImageLink(element.getContext().getFileCache().getImage("data:image/png;base64,"
                                + Base64.getEncoder().encodeToString(data.toByteArray())),
                        (int) position.getX(), (int) position.getY(), (int) contentWidth, resolvedHeight, 0,
                        getTitle(output), tooltip, getLanguage(), "", isTitleVisible(output));
            } catch (ImageLoadException | ForcedTerminationException ignored) {
            }
        } else {
            // The colour is saved and restored around the draw, so a tag that changes it does not
            // recolour later content.
            RgbaColor savedColor = output.getColor();
            output.onStart();
            output.drawCustomTag(rect, tag, contentWidth, resolvedHeight);
            output.onEnd();
            output.setColor(savedColor);
        }

        if (isTitleVisible(output)) {
            output.endFigure(linked);
        }

        // Borders are painted after the content and figure, before both boxes are popped.
        paintBorders(output);
        output.popBox();
        output.popBox();
        return LineBreakResult.OK;
    }


    @Override
    public float getOffset() {
        return this.leftOffset;
    }

    @Override
    public int getBaselineOffset(LayoutState output) {
        // Outside a row, the baseline sits at the bottom of the box.
        if (border == null) {
            return this.getOuterHeight();
        }
        // May be null; then every comparison below fails and the outer height is returned.
        String va = element.getStyle().getStringOr("vertical-align", null);
        RenderBox box;
        float ascent;
        // The ascent is taken from the previous sibling's font when one exists, otherwise from
        // this element's own font.
        if (this.border != null && (box = (RenderBox) this.border.getPreviousChild(this)) != null) {
            ascent = box.element.getFont().getAscent(output.isActive());
        } else {
            ascent = element.getFont().getAscent(output.isActive());
        }

        // Top and text-top align to the ascent. Bottom, text-bottom and any other value align
        // to the outer height.
        if (!"middle".equalsIgnoreCase(va) && !"absmiddle".equalsIgnoreCase(va)) {
            if ("bottom".equalsIgnoreCase(va)) {
                return this.getOuterHeight();
            } else if ("text-bottom".equalsIgnoreCase(va)) {
                return this.getOuterHeight();
            } else if ("top".equalsIgnoreCase(va)) {
                return (int) ascent;
            } else if ("text-top".equalsIgnoreCase(va)) {
                return (int) ascent;
            } else {
                return this.getOuterHeight();
            }
        } else if (this.getOuterHeight() > ascent) {
            // For middle, an outer height larger than the ascent is averaged with it: 30 and
            // 20 give 25. Otherwise the result is half the ascent, 20 giving 10.
            return (int) ((this.getOuterHeight() + ascent) / 2.0F);
        } else {
            return (int) (ascent / 2.0F);
        }
    }

    @Override
    public void setOffsetX(float offset) {
        this.leftOffset = offset;
    }

    @Override
    public void setContainer(RowBox container) {
        // This row supplies the ascent in paint and the previous sibling in getBaselineOffset.
        this.border = container;
    }


    @Override
    public float getContentWidth() {
        return this.contentWidth;
    }

    @Override
    public float getOuterWidth() {
        return outerWidth;
    }

    @Override
    public RenderBox appendChild(RenderBox box) {
        // Holds no children: appending returns null and the count is always 0.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public StringBuilder toTreeString(int detail, int indent) {
        // Above detail 4, the line also shows the position (layout x plus leftOffset, then y) and
        // the content size as width x height.
        StringBuilder prefix = indent(indent);
        StringBuilder ret = new StringBuilder(prefix);
        ret.append("<").append(element == null ? "anonymous" : element.getTagName());
        if (detail > 4) {
            ret.append("> ").append(offset.getX() + this.leftOffset).append(", ").append(offset.getY()).append(" <-").append((int) this.contentWidth).append("x").append(resolvedHeight).append("->\n");
        } else {
            ret.append(">\n");
        }
        return ret;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }
}
