/*
 * Lays out and draws a custom tag element, using the custom tag's own width and height as defaults
 * that width, height, min and max styles can override. render resolves these sizes, asks for a
 * line break when the box is too wide for a stretchable canvas, and writes style-derived sizes
 * back into the custom tag. renderBlock then draws the element, either as an SVG image built from
 * the tag's inner code when the canvas allows SVG, or through the canvas's custom-tag drawing
 * calls. measure gives the vertical offset from the "vertical-align" attribute and the font size
 * of the previous item in the row, and renderBlock uses it for positioning.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.FloatSize;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Rendered replaced object.
 * <p/>
 * Renders a custom tag element, or inline SVG when the renderer allows it.
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class ReplacedBox extends LayoutBox implements Renderer {

    // -1 until the first getBaseline call on a canvas without overflow; after that the cached
    // value is returned every time.
    protected int cachedBaseline = -1;
    private float width;

    public ReplacedBox(Element element) {
        super(element);
    }

    public int getPreferredWidth(float W) throws IOException {
        return computeWidth(W) + getHorizontalExtent();
    }

    // Takes the larger of the custom tag's width and the styled width. A non-relative min-width
    // replaces a non-relative width instead of being compared with it. For example, a tag width of
    // 120 and a width spec of 80 give 120. The first spec resolves against the containerWidth
    // field, which the last render stored.
    public int computeWidth(float W) throws IOException {
        int result = 0;
        int withCT =((CustomElement)element).getCustomTag().getWidth((int) W);
        SizeSpec spec;

        spec = getWidthSpec();
        if (!spec.isEmpty() && !spec.isRelative()) {
            result = spec.resolveInt(containerWidth, element);
        }

        spec = getMinWidthSpec();
        if (!spec.isEmpty() && !spec.isRelative()) {
            result = spec.resolveInt(W, element);
        }

        if (isWidthDefined()) {
            spec = getWidthSpec();
            if (!spec.isEmpty()) {
                result = Math.max(result, spec.resolveInt(W, element));
            }
        }
        
        return Math.max(withCT,result);
    }

    /**
     * A single iteration of the rendering process.
     *
     * @return rendering status
     */

    public LineBreakResult render(Box.LayoutPhase alloc) throws IOException {

        LayoutState doc = getCanvas();
        containerWidth = (int) doc.currentWidth();

        offset = new FloatPoint(getLeftExtent(), getExtraWidth());
        final int span = getHorizontalExtent();

        // The custom tag's own size is the starting point; the style specs below adjust it.
        float result = ((CustomElement)element).getCustomTag().getWidth( (int)containerWidth );
        float height = ((CustomElement)element).getCustomTag().getHeight((int)containerWidth);

        // These stay true only when no style fixes the width or height, and they decide whether
        // the resolved size is pushed back into the custom tag at the end.
        boolean snapToWidth = true;
        boolean contentForHeight=true;
        // Unlike AnnotationBox, the comparison base is the tag's preferred width, not the
        // container. For example, tag width 100 with width 150 returns a break request of 150 plus
        // the horizontal extent when the canvas can stretch.
        contentWidth = ((CustomElement)element).getCustomTag().getWidth( containerWidth);  // preferred width

        float maxHeight = -1.0f;

        SizeSpec spec = getWidthSpec();
        if (!spec.isEmpty()) {
            final float prefW = spec.resolve(containerWidth, element);
            if (prefW > contentWidth) {
                if (!doc.cannotStretch) {
                    return new LineBreakResult(prefW + span);
                }
                result = prefW;
            } else if (prefW > 0) {
                result = prefW;
            }
            if (prefW > 0) {
            	snapToWidth = false;
            }
            if (isWidthDefined())
                maxHeight = prefW;

        }

        // max-width clamps the result down, but it does not clear snapToWidth, so a width set only
        // by max-width is not written back to the tag.
        spec = getMaxWidthSpec();
        if (!spec.isEmpty()) {
            maxHeight = spec.resolve(containerWidth, element);
            if (maxHeight > 0 && result > maxHeight) {
                result = maxHeight;
            }
        }

        // A positive min-width both raises the result and marks the width as style-driven.
        spec = getMinWidthSpec();
        maxHeight = -1.0f;
        if (!spec.isEmpty()) {
            final float minW = spec.resolve(containerWidth, element);
            if (minW > 0) {
                if (minW > contentWidth) {
                    if (!doc.cannotStretch) {
                        return new LineBreakResult(minW + span);
                    }
                    result = minW;
                }
                if (result < minW) {
                    result = minW;
                }
                if (maxHeight > 0) {
                    if (minW > maxHeight) {
                        result = minW;
                    }
                }
                snapToWidth = false;

            }
        }

        float ypos = -1.0f;

        spec = getHeightSpec();
        // An "auto" height is skipped so that the tag's own height is kept.
        if (!spec.isEmpty() && !spec.isAuto()) {
            float prefH = spec.resolve(containerWidth, element);
            if (prefH > 0) {
                height = prefH;
                contentForHeight = false;
                if (isWidthDefined()) {
                    ypos = prefH;
                }
            }
        }

        // max-height only shrinks, and marks the height as style-driven only when it actually
        // clamps.
        spec = getMaxHeightSpec();
        ypos = -1.0f;
        if (!spec.isEmpty()) {
            final float prefH = spec.resolve(containerWidth, element);
            if (prefH > 0 && height > prefH) {
                height = prefH;
                contentForHeight = false;
            }
        }

        spec = getMinHeightSpec();
        ypos = -1.0f;
        if (!spec.isEmpty()) {
            final float minH = spec.resolve(containerWidth, element);
            if (minH > 0) {
                if (minH > height) {
                    height = minH;
                }
                contentForHeight = false;
            }
        }

        // Sizes are committed before the fit check, so an early break result still leaves the new
        // contentWidth and height stored.
        contentWidth = result;
        super.height = (int) height;
        super.outerSize = (int) contentWidth + span;
        // outerSize is the truncated content width plus the horizontal extent. An oversized box on
        // a stretchable canvas returns here, before page breaks and before the tag is updated.
        if (super.outerSize > containerWidth && !doc.cannotStretch) {
            return new LineBreakResult(super.outerSize);
        }

        handlePageBreaks(doc);
        final CustomTag custTag =((CustomElement)element).getCustomTag();
        // sizes taken from styles are passed on to the custom tag
        if(!snapToWidth) {
        	// Pushes the style width into the custom tag, so later getWidth calls on the tag see
        	// it.
        	custTag.setWidth((int)contentWidth);
        }
        
        if(!contentForHeight) {
        	custTag.setHeight(super.height);
        }
        return LineBreakResult.OK;
    }

    public int getBaseline(LayoutState doc) {
        if (!doc.hasOverflow()) {
            if (cachedBaseline < 0) {
                // Computed once per box; a canvas with overflow gets -1 and nothing is cached.
                cachedBaseline = doc.nextIndex();
            }
            return cachedBaseline;
        }
        return -1;
    }

    /**
     * This method does actual drawing.
     */
    public LineBreakResult renderBlock() throws IOException {

        PageRenderer doc = (PageRenderer) getCanvas();
        doc.setOffset(offset);
        {

            // Without a parent row the vertical offset is 0, so the box is placed at the layout
            // offset only.
            FloatPoint size = new FloatPoint(width, (parentBlock != null) ? parentBlock.usedHeight - measure(doc) : 0F);
            doc.setOffset(size);
        }
        
        FloatPoint offset = doc.newOffsetBox();
        // The box covers the canvas's whole current width and height from the new origin, and
        // drawCustomTag receives it.
        final FloatBox box = new FloatBox(offset, new FloatSize(doc.getWidth(), doc.getHeight()));
        paintBox(doc);
        boolean showTitle = false;
        // Uses the "alt" attribute, falling back to "title"; the result may be null.
        final String src = element.getDocument().getAttribute("alt", element.getDocument().getAttribute("title", null));

        if (canShowTitle(doc)) {
            // The pending-text check result is later passed to setItalic, but only when titles can
            // be shown.
            showTitle = doc.hasPendingText(src, getOuterSize(), getMaxHeight2(), getLang(), null);
        }

        final CustomTag ctag = ((CustomElement) element).getCustomTag();
        if (doc.isSvgAllowed() && (element.getTag() == ElementType.SVG)) {
            try {
	            // The tag's inner code is URL-encoded as UTF-8 and loaded from the cache as a
	            // "data:image/svg+xml," URI. Any image, termination or encoding exception is
	            // swallowed, so nothing is drawn for the SVG.
	            final String scode = URLEncoder.encode(ctag.getInnerCode(), "UTF8");
	            doc.drawImageLink(
		            	element.getMelvatro().getCache().getImage("data:image/svg+xml," + scode),
		                (int) offset.getX(), (int) offset.getY(), (int) getHeight2(), getBoxHeight(),
		                getBaseline(doc), getTitle(doc), src, getLang(), "",
		                canShowTitle(doc)
		            );
            } catch (BmpFormatException | ForcedTerminationException|UnsupportedEncodingException ignored) {
            }
        } else {
	        // The colour is saved before the custom tag is drawn and then handed to renderElement
	        // afterwards.
	        final Color2 oldCol = doc.getColor();

	        doc.beginCustomTag();
	        doc.drawCustomTag(box, ctag, contentWidth, height);
	        doc.endCustomTag();
	        doc.renderElement(oldCol);
        }
        if (canShowTitle(doc)) {
            doc.setItalic(showTitle);
        }

        paintBorders(doc);

        doc.finishBox();
        doc.finishBox();
        return LineBreakResult.OK;
    }

    public float getWidth() {
        return width;
    }

    public int measure(LayoutState doc) throws IOException {
        if (parentBlock == null) return getMaxHeight2();

        // The vertical alignment comes from the document attribute, not from a style spec.
        final String align = element.getDocument().getAttribute("vertical-align", null);
        Box before;
        float fontH2;
        // The font size of the item before this box in the row is preferred, falling back to the
        // element's own font.
        if (parentBlock != null && (before = parentBlock.getPreviousItem(this)) != null) {
            fontH2 = before.element.getFont().getSize(doc.isActive());
        } else {
            fontH2 = element.getFont().getSize(doc.isActive());
        }

        // For middle alignment, height 40 and font 12 give (40 + 12) / 2 = 26, while height 8 and
        // font 12 give 12 / 2 = 6. top and text-top give the font size; every other value,
        // including null, gives the full height.
        if ("middle".equalsIgnoreCase(align) || "absmiddle".equalsIgnoreCase(align)) {
            if (getMaxHeight2() > fontH2)
                return (int) ((getMaxHeight2() + fontH2) / 2);
            else
                return (int) (fontH2 / 2);
        } else if ("bottom".equalsIgnoreCase(align))
            return getMaxHeight2();
        else if ("text-bottom".equalsIgnoreCase(align))
            return getMaxHeight2();
        else if ("top".equalsIgnoreCase(align))
            return (int) fontH2;
        else if ("text-top".equalsIgnoreCase(align))
            return (int) fontH2;
        else
            return getMaxHeight2();
    }

    public float getHeight2() {
        // Returns contentWidth, which renderBlock passes to drawImageLink as the SVG image's size
        // argument.
        return contentWidth;
    }

    public float getOuterSize() {
        return super.outerSize;
    }

    public Box getChildBox(Box child) {
        return null;
    }

    public int getInlineOffset() {
        return 0;
    }

    public StringBuilder describe(int depth, int indent) {
        final StringBuilder iString = indent(indent);
        StringBuilder ret = new StringBuilder(iString);
        ret.append("<").append(element == null ? "anonymous" : element.getTag());
        if (depth > 4) {
            // Reads offset, so this is valid only after render has run.
            ret.append("> ").append(offset.getX() + width).append(", ").append(offset.getY())
                    .append(" <-").append((int) contentWidth).append("x").append(height).append("->\n");
        } else {
            ret.append(">\n");
        }
        return ret;
    }

    public void setWidth(float width) {
        // Set by the caller before renderBlock, which uses it as the horizontal offset.
        this.width = width;
    }

    public void setParentBlock(Row parentBlock) {
        // Without a parent row, measure returns the full height and renderBlock places the box at
        // vertical offset 0.
        this.parentBlock = parentBlock;
    }

    public char getFirstChar() {
        return ' ';
    }
}
