/*
 * Sizes and draws an image element, either a raster image or SVG data fetched from the document's
 * image cache by its src attribute. getMinWidth and getPreferredWidth report widths to the
 * caller's layout, renderTo resolves the box from the intrinsic size and the CSS width, height and
 * min/max limits, and render paints it at the offset renderTo stored. renderTo has to run before
 * render, since availableWidth, contentWidth, outerWidth, top and offset are all set there. A
 * RenderResult carrying a width instead of CONTINUE tells the caller the image needs more room
 * than the canvas allows.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.html.doc.util.Placement;
import com.melvatro.html.doc.util.Size;
import com.melvatro.html.doc.util.Cursor;

final public class ImageRenderer extends BaseRenderer implements FlexItem  {

    /**
     * Horizontal position set through setX and applied in render as a second move after the stored
     * offset.
     */
    private float xOffset;

    /**
     * Stays null when the element has no src attribute; sizing then treats the intrinsic size as
     * zero and render draws no image.
     */
    private ImageSource image;
    /**
     * Parsed SVG shared by getMinWidth and render; renderTo parses its own copy into a local
     * variable instead of filling this.
     */
    private CustomTag svgTag;

    /**
     * Negative means not yet read; getImageQuality fills it from the first canvas that supplies a
     * value and keeps it from then on.
     */
    protected int imageQuality=-1;

    /**
     * The image is fetched from the document's image cache here, once; sizing and drawing only
     * read the field.
     */
    public ImageRenderer(Element element) throws ForcedTerminationException {
        super(element);
        final String src = element.getAttributes().getAttribute("src" ,null);
        if(src != null) {
            this.image = element.getDocument().getImageCache().getImage(src);
        }
    }

    @Override
    public int getPreferredWidth(float documentWidth){
        // Preferred width is the minimum width plus the horizontal overhead from
        // computeTotalWidth.
        return getMinWidth(documentWidth) + computeTotalWidth(documentWidth);
    }

    @Override
    public int getMinWidth(float documentWidth){
        int minWidth = 0;
        if (image != null) {
            try {

               // The SVG tag is parsed once and cached in svgTag for later calls.
               if (image.getType() == ImageSource.ImageType.SVG){
                    if (this.svgTag == null) {
                        this.svgTag = image.getContext().tagHandlers.getTagHandler("svg")
                                .getInstance(new String(image.getData()), this.getElement().getDocument().getConfig() );
                    }
                    minWidth = svgTag.getWidth((int)documentWidth);
                }else {
                    minWidth = image.getWidth();
                }
            } catch (ForcedTerminationException ignore) {
                // the intrinsic width stays 0
            }
        }

        // Margins and padding resolve against the availableWidth field left by the last renderTo,
        // not against documentWidth.
        int horizontalMarginPlusPadding = 0;
        if (isInFlow()) {
            horizontalMarginPlusPadding = getHorizontalMarginsAndPadding(availableWidth);
        }
        CssLength length = this.getWidthLength();
        // An auto width replaces the intrinsic width with 1, so only an explicit width, min-width
        // or float width raises the minimum; a 300px image with width:auto reports 1 minus its
        // in-flow margins and padding.
        if (length.isAuto()) {
            minWidth = 1;
        } else if (!length.isNull() && !length.isAuto()) {
            minWidth = length.resolve(documentWidth, this.element.getContainerWidth(),
                    this.element.getContainerHeight());
        }
        length = this.getMinWidthLength();
        if (!(length.isNull() || length.isAuto())) {
            minWidth = Math.max(minWidth, length.resolve(documentWidth, this.element.getContainerWidth(),
                    this.element.getContainerHeight()));
        }
        // For left or right floats the declared width acts as a floor on the result.
        CssKeyword floatType = this.getFloat();
        if (floatType == CssKeyword.LEFT || floatType == CssKeyword.RIGHT) {
            length = this.getWidthLength();
            if (!length.isNull()) {
                minWidth = Math.max(minWidth,
                        length.resolve(documentWidth, this.element.getContainerWidth(), this.element.getContainerHeight()));
            }
        }
        // In-flow margins and padding are subtracted here; out-of-flow images return the width
        // unchanged.
        return minWidth - horizontalMarginPlusPadding;
    }

    /**
     * Lays out the image: resolves its box size from the intrinsic size and the
     * CSS width/height constraints, keeping the aspect ratio where only one side is given.
     */
    @Override
    public RenderResult renderTo(ElementRender.AlignMode mode, RenderCanvas canvas) throws ForcedTerminationException {
        // Stored for later getMinWidth calls and for every length resolved below.
        availableWidth = (int) canvas.getAvailableWidth();
        // Percentual alignment passes skip vertical layout and keep the earlier left value.
        if (mode != ElementRender.AlignMode.AlignPercentual) {
            left = (int) canvas.getPageHeight();
            layoutVertically(canvas);
        }
        int imageWidth;
        int imageHeight;
        int margins = computeTotalWidth(availableWidth);
        int verticalMargin = getVerticalOverhead(this.availableWidth);
        if (this.image == null) {
            imageWidth = imageHeight = 0;
        } else {
            // The SVG is parsed again on each layout pass; its width gets the space left after
            // horizontal overhead, its height the space left after vertical overhead.
            if (image.getType() == ImageSource.ImageType.SVG){
                CustomTag svgTag = image.getContext().tagHandlers.getTagHandler("svg")
                        .getInstance(new String(image.getData()), this.getElement().getDocument().getConfig() );
                imageWidth = svgTag.getWidth(availableWidth - margins);
                imageHeight = svgTag.getHeight(availableWidth - verticalMargin);
            }else {
                imageHeight = image.getHeight();
                imageWidth = image.getWidth();
            }
        }
        // Height-to-width ratio keeps the aspect when one side is scaled; a 200x100 image gives
        // 0.5. With zero intrinsic width it stays 1.
        float ratio = 1.0F;
        if (imageWidth > 0) {
            ratio = imageHeight / (float) imageWidth;
        }
        float width = imageWidth;
        float height = imageHeight;
        boolean autoHeight = true;
        boolean autoWidth = true;
        int widthBoxSize = getHorizontalMarginsAndPadding(this.availableWidth);
        int heightBoxSize = getVerticalMarginsAndPadding(this.availableWidth);
        // Out-of-flow boxes drop the box sizes so CSS lengths map straight to content size;
        // in-flow margins come from getWidthRange instead of computeTotalWidth.
        if (isInFlow()) {
            margins = getWidthRange(this.availableWidth);
        } else {
            widthBoxSize = 0;
            heightBoxSize = 0;
        }
        contentWidth = this.availableWidth - margins;
        float maxW = -1;
        float v;
        CssLength length = getWidthLength();
        if (!length.isNull()) {
            v = length.resolve(availableWidth, this.element.getContainerWidth(),
                    this.element.getContainerHeight());
            // A declared width that does not fit returns early with the width needed, unless the
            // canvas allows overflow, in which case that width is kept.
            if (v + margins > contentWidth) {
                if (!canvas.overflowAllowed) {
                    return new RenderResult(v + margins);
                }
                width = v - widthBoxSize;
            } else if (v > 0) {
                width = v - widthBoxSize;
            }
            if (v > 0) {
                autoWidth = false;
            }
            CssKeyword floatType = this.getFloat();
            if (floatType == CssKeyword.LEFT || floatType == CssKeyword.RIGHT) {
                // For floats the declared width also acts as the max-width limit used by the
                // min-width check below, unless an explicit max-width replaces it.
                maxW = (v - widthBoxSize);
            }
        }
        length = this.getMaxWidthLength();
        if (!length.isNull()) {
            maxW = length.resolve(availableWidth, this.element.getContainerWidth(),
                    this.element.getContainerHeight());
            if (maxW > 0) {
                if (width > maxW) {
                    width = (maxW - widthBoxSize);
                }
            }
        }
        float minW = -1;
        length = this.getMinWidthLength();
        // min-width raises the width and, like width, returns early with the needed width when it
        // exceeds contentWidth and overflow is not allowed.
        if (!length.isNull()) {
            if ((v = length.resolve(availableWidth, this.element.getContainerWidth(),
                    this.element.getContainerHeight())) > 0) {
                if (v > contentWidth) {
                    if (!canvas.overflowAllowed) {
                        return new RenderResult(v + margins);
                    }
                    width = v - widthBoxSize;
                }
                if (width < v) {
                    width = v - widthBoxSize;
                }
                if (maxW > 0 && v > maxW) {
                    v -= widthBoxSize;
                }
                autoWidth = false;
            }
        }
        // Any width change rescales the height; a 200x100 image with width:100px and no padding
        // gets height 50.
        if (width != imageWidth) {
            height = ratio * width;
        }
        float h = -1;
        float maxH;
        length = getHeightLength();
        // An explicit positive height overrides the scaled height and marks the height as not
        // auto.
        if (!length.isNull()) {
            v = length.resolve(availableWidth, this.element.getContainerWidth(), this.element.getContainerHeight());
            if (v > 0) {
                height = v - heightBoxSize;
                autoHeight = false;
                CssKeyword floatType = this.getFloat();
                if (floatType == CssKeyword.LEFT || floatType == CssKeyword.RIGHT) {
                    h = (v - heightBoxSize);
                }
            }
        }
        length = this.getMaxHeightLength();
        if (!length.isNull()) {
            maxH = length.resolve(availableWidth, this.element.getContainerWidth(), this.element.getContainerHeight());
            // max-height only applies when its content part is positive and the current height
            // exceeds it.
            if (!(maxH - heightBoxSize <= 0 || height <= maxH - heightBoxSize)) {
                height = maxH - heightBoxSize;
                autoHeight = false;
            }
        }
        length = this.getMinHeightLength();
        float minH = -1;
        if (!length.isNull()) {
            minH = length.resolve(availableWidth, this.element.getContainerWidth(), this.element.getContainerHeight());
            if (minH - heightBoxSize > 0) {
                if (minH - heightBoxSize > height) {
                    height = minH - heightBoxSize;
                }
                autoHeight = false;
            }
        }
        // Four cases set the final content box, with top holding the height. Both auto: an image
        // wider than contentWidth is scaled down, 800x400 into 500 giving 500x250; otherwise the
        // intrinsic size is kept. Only width given: height follows the ratio. Only height given:
        // width follows, height 50 at ratio 0.5 giving 100. Both given: used as they are, with no
        // aspect correction.
        if (autoHeight && autoWidth) {
            if (contentWidth < width) {
                top = (int) (ratio * contentWidth);
            } else {
                this.contentWidth = width;
                this.top = (int) height;
            }
        } else if (autoHeight && !autoWidth) {
            this.contentWidth = width;
            this.top = (int) (ratio * width);
        } else if (!autoHeight && autoWidth) {
            this.contentWidth = height / ratio;
            this.top = (int) height;
        } else {
            this.contentWidth = width;
            this.top = (int) height;
        }
        // outerWidth adds the margins back and is the value getWidth reports.
        this.outerWidth = ((int) this.contentWidth) + margins;
        // Left and max width are zeroed before computePlacement runs against the parent block,
        // then replaced with its result.
        setLeft(0);
        this.updateMaxWidth(0);
        Placement placement = computePlacement(this.getParentBlock(), this.availableWidth, this.getExtent());
        setLeft(placement.left);
        this.updateMaxWidth(placement.maxWidth);
        // render starts by moving to this cursor.
        this.offset = new Cursor(getMinWidthWithMargins(this.availableWidth), getMaxWidthWithMargins(this.availableWidth));

        // This last check also covers a width derived from the height in the third case above,
        // which the earlier width checks never saw.
        if (this.outerWidth > availableWidth && !canvas.overflowAllowed) {
            return new RenderResult(this.outerWidth);
        }
        renderPageBreaks(canvas);
        return RenderResult.CONTINUE;
    }

    @Override
    public RenderResult render(RenderOutput canvas) throws ForcedTerminationException {
        // Each moveTo in this method is matched by one restoreState on every exit path, so the
        // early returns restore exactly as many times as moves were made so far.
        canvas.moveTo(this.offset);
        // On an invisible pass an image starting below the page end is skipped.
        if(! canvas.isVisible() && (canvas.getCurrentY()+1 > canvas.getPageHeight())) {
            canvas.restoreState();
            return RenderResult.CONTINUE;
        }
        // The vertical shift aligns the image to the row baseline using the parent box's
        // objectPosition; with no parent box there is no shift.
        canvas.moveTo(new Cursor(this.xOffset, this.style!=null? this.style.objectPosition - this.getBaseline(canvas) : 0F));
        boolean isSchema = applyTransform(canvas);
        Cursor startPosition = canvas.getCursor();
        // An image whose bottom is at or above zero lies wholly above the drawing area and is
        // skipped, after undoing any transform.
        if (startPosition.getY() + this.getHeight() <= 0) {
            if (isSchema) {
                restoreGraphics(canvas);
            }
            canvas.restoreState();
            canvas.restoreState();
            return RenderResult.CONTINUE;
        }

        boolean isTranslucent=false;
        float alpha;
        if ((alpha = this.element.getAttributes().getStyle("opacity", 1F)) < 1){
            isTranslucent=true;
            canvas.setOpacity(alpha);
        }
        // paint runs before the image and paintBorders after it, so borders end up over the image.
        paint(canvas);

        if (this.image != null) {
            boolean linked = false;

            // alt wins over title as the text for the image and its link.
            String title = this.element.getAttributes().getAttribute("alt" ,
                    this.element.getAttributes().getAttribute("title" ,null));

            // A link is opened around the drawing and closed after it; a link title, when present,
            // overrides alt or title.
            if (isLinkable(canvas)) {
                CssValue value = this.element.getAttributes().getCssValue("href");
                if (value != null) {
                    String linkTitle = getLinkTitle(canvas);
                    canvas.addLink(value.toString(), true, linkTitle != null ?linkTitle : title, getWidth(), getOuterHeight(), -1 , getRenderFlags(), null);
                    linked = true;
                }
            }

            if (this.image.getType() == ImageSource.ImageType.SVG){
                if (this.svgTag == null) {
                    this.svgTag = image.getContext().tagHandlers.getTagHandler("svg")
                            .getInstance(new String(image.getData()), this.getElement().getContext().config);
                }
                // The SVG is laid out in a square of availableWidth per side and drawn at the
                // computed content width and height.
                canvas.drawSvg(new LayoutContext( startPosition, new Size(availableWidth, availableWidth)), this.svgTag, getExtent(), getHeight());
            }else {
                // data-rtf-convert is only read for RTF output and passed on to drawImage.
                String rtfConvert=null;
                if(canvas.isRtf()) {
                    CssValue valueConvert = this.element.getAttributes().getCssValue("data-rtf-convert");
                    if(valueConvert != null) {
                        rtfConvert = valueConvert.toString();
                    }
                }
                canvas.drawImage(this.image, (int) startPosition.getX(), (int) startPosition.getY(), (int) getExtent(), this.getHeight(), this.getImageQuality(canvas), this.getLinkTitle(canvas), title, this.getRenderFlags(), rtfConvert, isLinkable(canvas));
            }
            if (linked) {
                canvas.endLink(false, -1);
            }
        }
        canvas.lastY = -1;
        paintBorders(canvas);
        
        if (isTranslucent) {
            canvas.resetOpacity();
        }

        if (isSchema) {
            restoreGraphics(canvas);
        }
        canvas.restoreState();
        canvas.restoreState();
        return RenderResult.CONTINUE;
    }

    @Override
    public float getX() {
        return this.xOffset;
    }

    @Override
    public int getBaseline(RenderCanvas canvas) {
        // Without a parent box the image sits on its bottom edge.
        if(style == null) {
            return this.getOuterHeight();
        }
        String valign = this.element.getAttributes().getAttribute("vertical-align" ,null);
        float ascent;
        ElementRender row;
        // Ascent comes from the row box holding this image when one is found, otherwise from the
        // image's own context, both at the canvas font size.
        if(this.style!=null && (row = (ElementRender) this.style.findBox(this)) != null) {
             ascent = row.element.getContext().getAscentFor(canvas.getFontSize());
        } else {
             ascent = this.element.getContext().getAscentFor(canvas.getFontSize());
        }
        // middle centers between ascent and height: outer height 40 and ascent 10 give 25, and an
        // image not taller than the ascent gives half the ascent.
        if ("middle".equalsIgnoreCase(valign) || "absmiddle".equalsIgnoreCase(valign)) {
            if (this.getOuterHeight() > ascent) {
                return (int) ((this.getOuterHeight() + ascent) / 2);
            }
            return (int) (ascent / 2);
        } else if ("bottom".equalsIgnoreCase(valign)) {
            return this.getOuterHeight();
        } else if ("text-bottom".equalsIgnoreCase(valign)) {
            return this.getOuterHeight();
        } else if ("top".equalsIgnoreCase(valign)) {
            return (int) (ascent);
        } else if ("text-top".equalsIgnoreCase(valign)) {
            return (int) (ascent);
        }
        return this.getOuterHeight();
    }

    @Override
    public float getExtent() {
        return this.contentWidth;
    }

    @Override
    public float getWidth() {
        return this.outerWidth;
    }

    @Override
    public ElementRender createBox(ElementRender box) {
        // An image has no child boxes, so none is created.
        return null;
    }

    @Override
    public int getLayoutKind() {
        return 0;
    }

    @Override
    public StringBuilder describe(int elevel,int shift) {
        StringBuilder indent = getIndentation(shift);
        StringBuilder info = new StringBuilder(indent);
        info.append("<").append(element==null ? "anonymous" : element.getTag());
        // Position and size are only printed at detail levels above 4.
        if(elevel>4) {
            info.append("> ").append(this.offset.getX() + xOffset).append(", ").append(this.offset.getY()).append(" <-").append((int)this.contentWidth).append('x').append(this.top).append("->\n");
        } else {
            info.append(">\n");
        }
        return info;
    }

    @Override
    public void setX(float val) {
        this.xOffset = val;
    }


    @Override
    public void setParent(LayoutBox box) {
        // The parent box is kept in style, which render and getBaseline use for alignment.
        this.style = box;
    }


    /**
     * Canvases reporting hasNoFloat always get -1 and leave the cache untouched; otherwise the
     * first value read is cached and returned for all later canvases.
     */
    public int getImageQuality(RenderCanvas canvas){
        if (canvas.hasNoFloat()){
            return -1;
        }
        if (imageQuality <0 ){
            imageQuality = canvas.getFloatReturnValue();
        }
        return imageQuality;
    }
}
