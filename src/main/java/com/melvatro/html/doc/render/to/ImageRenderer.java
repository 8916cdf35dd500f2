/*
 * Paints document pages into a BufferedImage through Java2D, one new image per page. beginPage
 * sizes the image from the page size, displayFactor and a 1.35 factor, paints the content area
 * white, moves the origin to the content's top-left corner and clips to that area. It keeps the
 * transform from before and after that move so later calls can reset to either. Most drawing calls
 * forward to the Graphics2D, returning at once when skipPainting is set or no page has begun. Two
 * stacks hold nested state: onStart and onEnd save and restore clip, transform and paint, while
 * setOpacity and restoreOpacity do the same for the composite.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * Fields such as renderer, pageSize, pageMargins, scale, contentHeight, lineWidth, availableWidth
 * and graphicsStates are inherited from PageRenderer. The inner BorderPath also reads lineWidth.
 */
public class ImageRenderer extends PageRenderer {

    /**
     * Passed unchanged to the BufferedImage constructor for each page, so it must be one of
     * BufferedImage's TYPE_ constants.
     */
    public int imageType;
    /**
     * Replaced by a fresh image on each beginPage that paints, so it holds the most recent page.
     */
    public BufferedImage image;
    /**
     * Stays null until a beginPage runs with painting on, which is why nearly every method checks
     * it before drawing.
     */
    protected Graphics2D graphics;
    /**
     * Last colour given to setColor. getColor falls back to black while this is null.
     */
    private RgbaColor currentColor;
    /**
     * Composites saved by setOpacity and restored in order by restoreOpacity.
     */
    private Stack<Composite> compositeStack;
    /**
     * Last dash flags and width seen by setBorderDash.
     */
    private boolean lastDashed;
    private boolean lastDotted;
    /**
     * beginPage resets this to NaN. NaN never equals a float, so the first setBorderDash on a page
     * always builds a new stroke.
     */
    private float lastLineWidth;
    /**
     * When true, beginPage still computes sizes but creates no image, and drawing calls return at
     * once.
     */
    private boolean skipPainting;
    /**
     * Transform at the image's top-left pixel, taken before the margin translation. endInline,
     * enterPageArea and beginWatermark return to it.
     */
    private AffineTransform savedTransform;
    /**
     * Transform at the content area's top-left corner. finishPage restores it, and drawCustomTag
     * adds its translation to turn content coordinates into image pixels.
     */
    private AffineTransform baseTransform;
    /** Vertical offset of the current drawing; a watermark starts at 0. */
    private float currentOffset;
    public Rectangle clipRect;
    /**
     * Applied to each new page's Graphics2D, but only when non-null.
     */
    private Map renderingHints;

    /**
     * No image exists after construction; the first beginPage creates it.
     */
    public ImageRenderer(MELVATRO melvatro, BaseRenderer baseRenderer, float width, float height, int imageType, Map renderingHints, boolean skipPainting, Constants.LogLevel logLevel, Vector<StatusMessage> logMessages) {
        super(melvatro, baseRenderer, width, height, logLevel, logMessages);
        this.imageType = imageType;
        this.skipPainting = skipPainting;
        this.renderingHints = renderingHints;
    }

    /**
     * Drawing also needs graphics, and only a beginPage run with painting on creates it.
     */
    public void setSkipPainting(boolean skip) {
        skipPainting = skip;
    }

    @Override
    public void resetPage(int pageIndex, PageSize pageSize, BaseRenderer baseRenderer, float displayFactor, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) {
        try {
            // An IOException from the superclass is ignored, so the sizes below are still
            // computed. This method creates no image and does not touch graphics.
            super.beginPage(pageIndex, pageSize, renderer, displayFactor, pageOffset, sliceHeight, headerHeight, footerHeight, footnotesHeight);
        } catch (IOException e) {
        }
        pageSize = renderer.pageSizeAt(pageIndex, getCurrentPage());
        pageMargins = renderer.marginsAt(pageIndex, getCurrentPage());
        this.scale = displayFactor;
        // Height between the margins, scaled by displayFactor and 1.35 and rounded by adding 0.5
        // before the int cast, then reduced by the bands. For example, height 800 with margins 50
        // and 50 at factor 1 gives 700 * 1.35 = 945.0, which rounds to 945; minus header 20,
        // footer 20 and footnotes 0, this leaves 905.
        this.contentHeight = (int) ((pageSize.height - pageMargins.top - pageMargins.bottom) * displayFactor * 1.35F + 0.5F) - headerHeight - footerHeight - footnotesHeight;
    }

    @Override
    public void beginPage(int pageIndex, PageSize pageSize, BaseRenderer baseRenderer, float displayFactor, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) {
        try {
            super.beginPage(pageIndex, pageSize, baseRenderer, displayFactor, pageOffset, sliceHeight, headerHeight, footerHeight, footnotesHeight);
        } catch (IOException e) {
        }
        pageSize = renderer.pageSizeAt(pageIndex, getCurrentPage());
        pageMargins = renderer.marginsAt(pageIndex, getCurrentPage());
        this.scale = displayFactor;
        // Same rounding as contentHeight. For example, width 600 at factor 1 gives 810.0 + 0.5,
        // which truncates to 810 pixels.
        int width = (int) (pageSize.width * displayFactor * 1.35F + 0.5F);
        int height = (int) (pageSize.height * displayFactor * 1.35F + 0.5F);
        this.contentHeight = (int) ((pageSize.height - pageMargins.top - pageMargins.bottom) * displayFactor * 1.35F + 0.5F) - headerHeight - footerHeight - footnotesHeight;
        if (skipPainting) {
            return;
        }

        // A new image per page, so nothing painted on one page carries over to the next.
        image = new BufferedImage(width, height, imageType);
        graphics = image.createGraphics();
        lastLineWidth = Float.NaN;

        if (renderingHints != null) graphics.setRenderingHints(renderingHints);

        // Only the content area between the margins and below the header is filled white. The rest
        // of the image is left as the new BufferedImage created it.
        graphics.setColor(Color.WHITE);
        graphics.fillRect((int) (pageMargins.left * scale * 1.35F + 0.5F), (int) (pageMargins.top * scale * 1.35F + 0.5F + headerHeight), (int) ((pageSize.width - pageMargins.left - pageMargins.right) * scale * 1.35F + 0.5F), (int) contentHeight);

        graphics.setColor(Color.BLACK);

        savedTransform = graphics.getTransform();
        // The header height is added below the top margin, so content coordinates start under the
        // header band.
        graphics.translate((int) (pageMargins.left * scale * 1.35F + 0.5F), (int) (pageMargins.top * scale * 1.35F + 0.5F + headerHeight));

        // clipRect is in content coordinates. fillRectD intersects with it, so later clips never
        // reach past the content area.
        clipRect = new Rectangle(0, 0, (int) ((pageSize.width - pageMargins.left - pageMargins.right) * scale * 1.35F + 0.5F), (int) contentHeight);

        clipShape(clipRect);

        // Taken after the clip is set. The clip is not part of an AffineTransform, so finishPage
        // sets the clip again by itself.
        baseTransform = graphics.getTransform();
    }

    @Override
    public void beginInline() {
    }

    /**
     * Saves state, then draws with the identity transform, so the tag paints in image pixels. The
     * region's content coordinates are shifted by baseTransform's translation. onEnd brings back
     * the saved clip, transform and paint.
     */
    @Override
    public void drawCustomTag(FloatBox region, CustomTag tag, float x, float y) throws IOException {
        if (skipPainting || graphics == null) return;

        onStart();

        graphics.setTransform(new AffineTransform());
        tag.paint((int) (region.getX() + baseTransform.getTranslateX()), (int) (region.getY() + baseTransform.getTranslateY()), x, y, region.getWidth(), region.getHeight(), graphics);

        onEnd();
    }

    /**
     * Marks a pending break and returns to the image-origin transform. The clip is left as it was.
     */
    @Override
    public void endInline() {
        if (skipPainting || graphics == null) return;
        setHasPendingBreak(true);
        graphics.setTransform(savedTransform);
    }

    @Override
    public void setRowGap(float growth) {
        enterPageArea(growth);
    }

    // Switches to the whole page area inside the margins, header and footer included
    public void enterPageArea(float offset) {
        // the page area's height is the paint limit, so a table in the footer band is painted
        this.availableWidth = offset;
        // Unlike beginPage, the origin skips the header offset and the clip covers the full height
        // between the margins. For example, height 800, margins 50 and 50 at scale 1 give a clip
        // 945 pixels high instead of contentHeight.
        if (skipPainting || graphics == null) return;

        graphics.setTransform(savedTransform);
        graphics.translate((int) (pageMargins.left * scale * 1.35F + 0.5F), (int) (pageMargins.top * scale * 1.35F + 0.5F));
        clipShape(new Rectangle(0, 0, (int) ((pageSize.width - pageMargins.left - pageMargins.right) * scale * 1.35F + 0.5F), (int) ((pageSize.height - pageMargins.top - pageMargins.bottom) * scale * 1.35F + 0.5F)));

        setHasPendingBreak(true);
    }

    /**
     * Returns to the content-area transform and clip set up by beginPage, and clears the pending
     * break flag.
     */
    @Override
    public void finishPage() {
        if (skipPainting || graphics == null) return;

        graphics.setTransform(baseTransform);

        setHasPendingBreak(false);

        clipShape(new Rectangle(0, 0, (int) ((pageSize.width - pageMargins.left - pageMargins.right) * scale * 1.35F + 0.5F), (int) contentHeight));
    }

    @Override
    public boolean isPaintingDisabled() {
        // Returns false whatever skipPainting holds.
        return false;
    }

    /**
     * Fills the box with a two-colour linear gradient between the segment's start and end points.
     * This GradientPaint constructor is acyclic, so colours beyond either point stay at that
     * point's colour. The earlier paint is put back so later fills are not tinted.
     */
    @Override
    public void drawImageBox(RenderSegment gradient, double x, double y, double width, double height) {
        if (skipPainting || graphics == null) return;

        RgbaColor cStart = gradient.startColor;
        RgbaColor cEnd = gradient.endColor;
        PointF r1 = gradient.startPoint;
        PointF r2 = gradient.endPoint;

        GradientPaint gradientPaint = new GradientPaint(r1.x, r1.y, cStart.toAwtColor(), r2.x, r2.y, cEnd.toAwtColor());
        Paint oldPaint = graphics.getPaint();
        graphics.setPaint(gradientPaint);
        fillRect(x, y, width, height);
        graphics.setPaint(oldPaint);
    }

    @Override
    public void drawImage(CachedImage img, double startX, double startY, double width, double height, double pX, double pY, int boxType) {

    }

    @Override
    public RgbaColor getColor() {

        // While painting is skipped, setColor records nothing, so callers get black here.
        if (skipPainting || currentColor == null) return new RgbaColor(0, 0, 0);
        return currentColor;
    }

    @Override
    public void setColor(RgbaColor color) {
        // A null colour is ignored and the previous colour stays in force.
        if (skipPainting || graphics == null || color == null) return;
        currentColor = color;

        graphics.setColor(color.toAwtColor());
    }

    /**
     * Fills nothing. It narrows the current clip to the box, truncated to ints and intersected
     * with clipRect. If the box misses clipRect, the intersection is empty and nothing paints
     * until the clip is replaced, for example by onEnd or clipShape.
     */
    @Override
    public void fillRectD(double x, double y, double width, double height) {
        if (skipPainting || graphics == null) return;

        Rectangle newClip = new Rectangle((int) x, (int) y, (int) width, (int) height);
        Rectangle intersection = clipRect.intersection(newClip);

        // within the clip already in force, as a PDF clip is, so a box keeps to its page's slice
        graphics.clip(intersection);
    }

    /**
     * Replaces the clip outright, unlike fillRectD and fillPolygonD, which intersect with it. The
     * shape is read in the current user space.
     */
    @Override
    public void clipShape(Shape clip) {

        if (skipPainting || graphics == null) return;


        graphics.setClip(clip);
    }

    @Override
    public void clearBreaks() {
        // A clip ends with the state saved by the onStart before it, so the page's own clip stays.
        onEnd();
    }

    @Override
    public Object getHint(RenderingHints.Key key){
        // Returns null, not a default value, when no page is being painted.
        if(skipPainting || graphics == null) return null;
        return graphics.getRenderingHint(key);
    }

    @Override
    public void setHint(RenderingHints.Key key, Object hint){
        if(skipPainting || graphics == null) return;
        graphics.setRenderingHint(key, hint);
    }

    /**
     * Sets the paint only. currentColor is not updated, so getColor still returns the last colour
     * passed to setColor.
     */
    @Override
    public void drawElement(RgbaColor color) {
        if (skipPainting || graphics == null) return;
        graphics.setPaint(color.toAwtColor());
    }

    @Override
    public void setStroke(Stroke stroke) {
        if(skipPainting || graphics == null) return;
        // lineWidth feeds drawRectD, BorderPath and setBorderDash. A stroke of another class keeps
        // the previous width.
        if(stroke instanceof BasicStroke)
            lineWidth = ((BasicStroke)stroke).getLineWidth();
        graphics.setStroke(stroke);
    }

    /**
     * Each call pushes the composite in force, so calls nest. The new alpha replaces the old one
     * rather than multiplying it: setOpacity(0.5) then setOpacity(0.8) paints at 0.8.
     */
    @Override
    public void setOpacity(float alpha) {
        if (skipPainting || graphics == null) return;
        if (compositeStack == null) compositeStack = new Stack<Composite>();

        int rule = AlphaComposite.SRC_OVER;
        Composite currentComposite = graphics.getComposite();
        if (currentComposite == null) {
            currentComposite = AlphaComposite.getInstance(rule, 1);
        }
        // A negative alpha means fully opaque. AlphaComposite.getInstance rejects values above 1,
        // so alpha must not exceed 1.
        if (alpha < 0) alpha = 1;
        compositeStack.push(currentComposite);

        AlphaComposite newComposite = AlphaComposite.getInstance(rule, alpha);
        graphics.setComposite(newComposite);
    }

    @Override
    public void restoreOpacity() {
        if (skipPainting || graphics == null) return;
        // Each call must follow a matching setOpacity, or the stack is null or empty and pop
        // throws.
        graphics.setComposite(compositeStack.pop());
    }

    /**
     * Coordinates are truncated to ints, so fractional positions snap toward zero.
     */
    @Override
    public void drawLine(double compensatedX1, double compensatedY1, double compensatedX2, double compensatedY2) {
        if (skipPainting || graphics == null) return;
        graphics.drawLine((int) compensatedX1, (int) compensatedY1, (int) compensatedX2, (int) compensatedY2);
    }

    @Override
    public void drawShape(Shape shape) {
        if (skipPainting || graphics == null) return;
        graphics.draw(shape);
    }

    /** The outline of an oval, as drawOval draws it (the circle list marker, the radio button's ring). */
    @Override
    public void drawLineF(float x, float y, float w, float h) {
        drawOval(x, y, w, h);
    }

    @Override
    public void fillShape(Shape shape) {
        if (skipPainting || graphics == null) return;
        graphics.fill(shape);
    }

    /**
     * Moves the corner in by half the current line width so a centred stroke stays inside the box.
     * For example, lineWidth 3 gives an offset of 1.5, and x 10 becomes 11.5, truncated to 11. The
     * width and height are not reduced.
     */
    @Override
    public void drawRectD(double compensatedX, double compensatedY, double w, double h) {
        if (skipPainting || graphics == null) return;
        double offset = lineWidth / 2F;
        double v1 = compensatedX + offset;
        double v2 = compensatedY + offset;
        graphics.drawRect((int) v1, (int) v2, (int) w, (int) h);
    }

    @Override
    public void drawOval(double mX, double mY, double w, double h) {
        if (skipPainting || graphics == null) return;
        graphics.drawOval((int) mX, (int) mY, (int) w, (int) h);
    }

    /**
     * Fills a closed polygon through the first length points of both arrays, rather than stroking
     * an open line.
     */
    @Override
    public void drawPolyline(int[] pointX, int[] pointY, int length) {
        if (skipPainting || graphics == null) return;
        graphics.fillPolygon(pointX, pointY, length);
    }

    @Override
    public void drawPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY, boolean doubleBorder) {
        if (skipPainting || graphics == null) return;
        // An offsetX of -1 makes BorderPath move in by half the line width. Type 5 traces all four
        // sides.
        graphics.draw(new BorderPath(x, y, width, height, -1, -1, 5, radiiX, radiiY, 0, 0, doubleBorder));
    }

    @Override
    public void fillPolygonD(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
        if (skipPainting || graphics == null) return;
        // clips to the rounded outline, as the PDF canvas does, so a background image keeps the corners
        graphics.clip(new BorderPath(x, y, width, height, 0, 0, 5, radiiX, radiiY, 0, 0, false));
    }

    /**
     * Fills the whole rounded outline with no line-width inset, so it covers the same area that
     * fillPolygonD clips to.
     */
    @Override
    public void fillPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
        if (skipPainting || graphics == null) return;
        graphics.fill(new BorderPath(x, y, width, height, 0, 0, 5, radiiX, radiiY, 0, 0, false));
    }

    /**
     * part chooses which sides and corners are traced. offsetX, offsetY, topWidth and bottomWidth
     * shift the outline as the BorderPath constructor describes.
     */
    @Override
    public void drawBorderSegment(double x, double y, double width, double height, int part, double offsetX, double offsetY, int[] radiiX, int[] radiiY, double topWidth, double bottomWidth, boolean doubleBorder) {
        if (skipPainting || graphics == null) return;
        graphics.draw(new BorderPath(x, y, width, height, offsetX, offsetY, part, radiiX, radiiY, topWidth, bottomWidth, doubleBorder));
    }

    @Override
    public void fillRect(double compensatedX, double compensatedY, double w, double h) {
        if (skipPainting || graphics == null) return;
        graphics.fillRect((int) compensatedX, (int) compensatedY, (int) w, (int) h);
    }

    /**
     * Fills the oval inscribed in the box, using the same int truncation as the other fills.
     */
    @Override
    public void fillRectF(float compensatedXf, float compensatedYf, float w, float h) {
        if (skipPainting || graphics == null) return;
        graphics.fillOval((int) compensatedXf, (int) compensatedYf, (int) w, (int) h);
    }

    @Override
    public void setFont(FontCacheEntry font) throws IOException {
        // A null font is ignored and the previous font stays.
        if (skipPainting || graphics == null || font == null) return;
        graphics.setFont(font.getFont());
    }

    /**
     * Following Graphics.drawString, startY is the text baseline, not the top of the glyphs.
     */
    @Override
    public void drawText(String text, int startX, int startY) {
        if (skipPainting || graphics == null) return;
        graphics.drawString(text, startX, startY);
    }

    /**
     * The float overload keeps sub-pixel positions instead of truncating them.
     */
    @Override
    public void drawTextAt(String text, float startX, float startY) {
        if (skipPainting || graphics == null) return;
        graphics.drawString(text, startX, startY);
    }

    /**
     * Loads the image, turns it 180 degrees and then mirrors it as the cached image asks, and
     * draws it into the w by h box. A 90-degree turn is done by rotating the graphics around the
     * box and undoing that rotation afterwards.
     */
    @Override
    public void drawImageLink(CachedImage src, double posX, double posY, double w, double h, int structKey, String title, String alt, String lang, String hint, boolean titleVisible) throws IOException {
        if (skipPainting || graphics == null) return;

        try {
            Image image = src.loadImage();

            if(src.getRotation() == 180) {
                // The copy is TYPE_INT_RGB, so any alpha in the source is dropped before the flip.
                BufferedImage image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
                Graphics g = image2.getGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();

                // The scale by -1,-1 followed by the translate maps a point (px,py) to (width-px,
                // height-py). The flipped image therefore lands on the same bounds.
                AffineTransform at = AffineTransform.getScaleInstance(-1, -1);

                at.translate(-image.getWidth(null), -image.getHeight(null));
                AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

                image = op.filter(image2, null);
            }

            if(src.isFlipped()) {
                BufferedImage image2 = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
                Graphics g = image2.getGraphics();
                g.drawImage(image, 0, 0, null);
                g.dispose();

                // horizontal mirror
                AffineTransform at = AffineTransform.getScaleInstance(-1, 1);

                // Maps px to width-px while leaving y alone, which keeps the mirrored image inside
                // its original bounds.
                at.translate(-image.getWidth(null), 0 );
                AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

                image = op.filter(image2, null);
            }

            if(src.isRotated90()) {
                // The image is drawn with w and h swapped and then rotated into place. For
                // rotation 90 with w 200, h 100 and pos (0,0), the turn is about (50,100). The 100
                // by 200 image drawn at (-50,-50) has its centre at (0,50), which rotates to
                // (100,50). The result fills x 0 to 200 and y 0 to 100, which is the w by h box.
                graphics.rotate( Math.toRadians(src.getRotation()), posX + h / 2.0, posY + w / 2.0);
                if(src.getRotation() > 0) {
                    graphics.drawImage(image, (int) ( posX - (w / 2.0 - h / 2.0) ) , (int) ( posY - (w / 2.0 - h / 2.0) ), (int) h, (int) w, null);
                } else if(src.getRotation() < 0) {
                    graphics.drawImage(image, (int) ( posX + (w / 2.0 - h / 2.0) ) , (int) ( posY + (w / 2.0 - h / 2.0) ), (int) h, (int) w, null);
                }

                // The opposite rotation about the same point cancels the first, so later drawing
                // is unaffected.
                graphics.rotate( Math.toRadians(-src.getRotation()), posX + h / 2.0, posY + w / 2.0);
            } else {
                graphics.drawImage(image, (int)posX, (int)posY, (int)w, (int)h, null);
            }
        } catch (ForcedTerminationException e) {
        } catch (ImageLoadException e) {
        }
    }


    /**
     * These hooks, through drawResource, leave no mark on the raster image.
     */
    @Override
    public void drawAnchor(int level, String title, String destination, RenderBox target) {
    }

    @Override
    public void drawLabel(float top, String id) {
    }

    @Override
    public void drawBox(Bounds bounds, String title) {
    }

    @Override
    public void drawLinkBox(Bounds bounds, String href, URL baseUrl, String alt) {
    }

    @Override
    public void drawPair(String type, String script) {

    }

    @Override
    public void drawResource(Bounds bounds, CachedItem entry, String description, String fileName) {
    }

    /**
     * Concatenates onto the current transform instead of replacing it. To get the earlier
     * transform back, a caller needs onStart before and onEnd after.
     */
    @Override
    public final void setTransform(AffineTransform transform) {
        if (skipPainting || graphics == null) return;
        graphics.transform(transform);
    }

    @Override
    public void onStart() {
        if (skipPainting || graphics == null) return;
        // Only clip, transform and paint are saved. Composite, stroke and font changes made
        // afterwards survive the matching onEnd.
        graphicsStates.push(new PageRenderer.GraphicsState(graphics.getClip(), graphics.getTransform(), graphics.getPaint()));
    }

    @Override
    public void onEnd() {
        if (skipPainting || graphics == null) return;
        // An empty stack is ignored, so an onEnd with no matching onStart, as from clearBreaks,
        // does nothing.
        if (!graphicsStates.isEmpty()) {
            graphicsStates.pop().apply(graphics);
        }
    }

    @Override
    public void drawFormField(Element element, int fieldType, Bounds bounds, String value, String name, boolean checked, List<PageRenderer.TextToken> options, boolean multiple, boolean readOnly, int topIndex, int alignment, String fontFamily, float fontSize, String usedChars, String title, String lang, String direction) {
    }

    @Override
    public void drawCheckedText(String title, boolean open, String target) {
    }

    @Override
    public String beginWatermark(float x, float y, PageSize pageSize, float zoom, float opacity, float layerScale, float angle, boolean print, boolean screen) {
        // Returns null on every path. The caller is left in the watermark space until it sets
        // another transform.
        if (skipPainting || graphics == null || !screen) return null;

        // With screen false nothing changes and the caller stays in its current space.
        currentOffset = 0.0F;
        graphics.setTransform(savedTransform);
        // savedTransform is the image origin, so this clip covers the whole page in pixels,
        // margins included. For example, width 600 at scale 1 gives 810.
        clipShape(new Rectangle(0, 0, (int) (pageSize.width * scale * 1.35F + 0.5F), (int) (pageSize.height * scale * 1.35F + 0.5F)));

        // This transform replaces savedTransform instead of composing with it. It rotates about
        // (x,y) and scales by zoom / 1.35F, so a zoom of 1.35 draws at unit scale.
        AffineTransform transform = new AffineTransform();
        transform.translate(x, y);
        transform.rotate(Math.toRadians(angle));
        transform.scale(zoom / 1.35F, zoom / 1.35F);
        graphics.setTransform(transform);
        return null;
    }

    @Override
    public void resetWatermark() {
    }

    // Rebuilds the stroke only when the dash style or the line width changed
    @Override
    public void setBorderDash(boolean dotted, boolean dashed) {
        if (skipPainting || graphics == null) return;
        // Leaves whatever stroke is in force when nothing changed.
        if (dotted == lastDotted && dashed == lastDashed && lineWidth == lastLineWidth) return;

        lastDotted = dotted;
        lastDashed = dashed;
        lastLineWidth = lineWidth;

        float[] dash = null;
        float phase = 0.0F;
        int cap = BasicStroke.CAP_SQUARE;
        int join = BasicStroke.JOIN_MITER;
        // Dotted lines use 0.6-unit dashes with round caps, so each dash grows into a dot about as
        // wide as the line. Gaps are twice the width: lineWidth 2 gives {0.6, 4}. Dashed gives {2,
        // 5} for the same width. Solid keeps a null dash and square caps. The miter limit is 10 in
        // every case.
        if (dotted || dashed) {
            if (dotted) {
                cap = BasicStroke.CAP_ROUND;
                dash = new float[]{0.6F, lineWidth * 2.0F};
            } else {
                dash = new float[]{lineWidth, lineWidth * 2.5F};
            }
        }
        graphics.setStroke(new BasicStroke(lineWidth, cap, join, 10.0F, dash, phase));
    }

    @Override
    public void setDirection(boolean rtl, boolean paragraph) {
    }


    /**
     * A non-static inner class, so each instance reads the renderer's current lineWidth while it
     * is built.
     */
    public class BorderPath extends Path2D.Float {
        /**
         * Corners are quadratic curves whose control point is the box corner. radiiX gives
         * horizontal extents and radiiY vertical ones, both indexed 0 top-left, 1 top-right, 2
         * bottom-right, 3 bottom-left.
         */
        public BorderPath(float startX, float startY, float w, float h, int[] radiiX, int[] radiiY) {

            // Runs clockwise from the end of the top-left corner and finishes with that corner's
            // curve. With radii 10 and width 100, the top edge runs from startX+10 to startX+90.
            moveTo(startX + radiiX[0], startY);
            lineTo(startX + w - radiiX[1], startY);

            quadTo(startX + w, startY, startX + w, startY + radiiY[1]);
            lineTo(startX + w, startY + h - radiiY[2]);
            quadTo(startX + w, startY + h, startX + w - radiiX[2], startY + h);
            lineTo(startX + radiiX[3], startY + h);
            quadTo(startX, startY + h, startX, startY + h - radiiY[3]);
            lineTo(startX, startY + radiiY[0]);

            quadTo(startX, startY, startX + radiiX[0], startY);

            closePath();
        }

        // Traces the whole rounded border (part 5) or the piece of it that part selects
        public BorderPath(
                double startX,
                double startY,
                double width,
                double height,
                double offsetX,
                double offsetY,
                int part,
                int[] radiiX,
                int[] radiiY, double topWidth,
                double bottomWidth,
                boolean doubleBorder) {
            // A negative offsetX moves the whole outline in by half the current line width, so a
            // centred stroke stays inside the box. Positive offsetX and offsetY shift x and y instead.
            if (offsetX < 0) {
                // A negative offsetY does nothing on its own, because only offsetX chooses the
                // inset.
                startX += lineWidth / 2F;
                startY += lineWidth / 2F;
            }

            if (offsetX > 0)
                startX += offsetX;

            if (offsetY > 0)
                startY += offsetY;

            // Both radius arrays need at least four entries; part 5 reads every one.
            double x = startX + radiiX[0];
            double y = startY;

            // Each part starts at the point where its first segment begins. Unlisted parts keep
            // the default start on the top edge.
            switch (part) {
                case 1:
                    x = startX;
                    y = startY + radiiY[0];
                    break;
                case 2:
                case 210:
                    x = startX + width;
                    y = startY + radiiY[1];
                    break;
                case 3:
                    x = startX + width;
                    y = startY + height - radiiY[2];
                    break;
                case 4:
                case 410:
                    x = startX;
                    y = startY + height - radiiY[3];
                    break;
                case 5:
                    x = startX;
                    y = startY + radiiY[0];
                    break;
                case 200:
                case 201:
                    x = startX + width - radiiX[1];
                    y = startY;
                    break;
                case 400:
                case 401:
                    x = startX + radiiX[3];
                    y = startY + height;
                    break;
            }

            // Outside a double border the start point moves by half the border width and half the line
            // width, each truncated first. For example, bottomWidth 5 and lineWidth 3 give 5/2 +
            // 3/2 = 2 + 1 = 3.
            if (!doubleBorder) {

                if (part == 4 || part == 401) {
                    y -= (int) bottomWidth / 2 + (int) lineWidth / 2;
                }
                if (part == 2 || part == 210) {
                    y += (int) topWidth / 2 + (int) lineWidth / 2;
                    height -= (int) (lineWidth + 0);
                }
                // Type 2 also matched the block above, so it loses height to both line width and
                // bottom width. With bottomWidth 5, this block takes (int) 6 / 2 = 3.
                if (part == 2 || part == 201) {
                    height -= (int) (bottomWidth + 1) / 2;
                }
            }

            // x and y already hold the shifted start. The height changes above only shorten the
            // segments drawn after this point.
            moveTo(x, y);

            // Part 5 traces every corner and edge clockwise from the lower end of the top-left
            // curve. Part 1 traces the top-left curve, the top edge and the top-right curve. Part
            // 2 traces only the right edge, 210 adds the bottom-right curve, 201 is the top-right
            // curve and right edge, and 200 adds the bottom-right curve. Part 3 traces the
            // bottom-right curve, the bottom edge and the bottom-left curve.
            if (part == 5 || part == 1)
                quadTo(startX, startY, startX + radiiX[0], startY);
            if (part == 5 || part == 1)
                lineTo(startX + width - radiiX[1], startY);
            if (part == 5 || part == 1 || part == 201 || part == 200)
                quadTo(startX + width, startY, startX + width, startY + radiiY[1]);
            if (part == 5 || part == 2 || (part >= 200 && part < 400))
                lineTo(startX + width, startY + height - radiiY[2]);
            if (part == 5 || part == 3 || part == 200 || part == 210)
                quadTo(startX + width, startY + height, startX + width - radiiX[2], startY + height);
            if (part == 5 || part == 3)
                lineTo(startX + radiiX[3], startY + height);
            // Parts 400 and 401 trace the bottom-left curve and the left edge, and 400 also the
            // top-left curve. Part 4 traces only the left edge, and 410 is the left edge plus the
            // top-left curve.
            if (part == 5 || part == 3 || part == 400 || part == 401)
                quadTo(startX, startY + height, startX, startY + height - radiiY[3]);
            if (part == 5 || part == 4 || part >= 400) {
                // The left edge stops short by the same truncated half widths that part 2 adds at
                // its start. For example, topWidth 4 and lineWidth 2 give 2 + 1 = 3.
                int ccv = 0;
                if (!doubleBorder && (part == 4 || part == 410))
                    ccv = (int) topWidth / 2 + (int) lineWidth / 2;

                lineTo(startX, startY + radiiY[0] + ccv);
            }
            if (part == 410 || part == 400)
                quadTo(startX, startY, startX + radiiX[0], startY);

            // Only the full outline is closed. Every other part stays an open path for stroking.
            if (part == 5)
                closePath();
        }
    }

}
