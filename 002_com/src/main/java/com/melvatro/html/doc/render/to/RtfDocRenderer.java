/*
 * Adapts the renderer interface to one RtfWriter that is created in the constructor. Text, images,
 * clipping, underline, font layout and the many RTF-specific calls are passed on to the writer.
 * Most generic drawing calls, such as shapes, colours, fills, links and metadata hooks, do nothing
 * beyond an early return. The disabled flag, fixed at construction, makes many generic methods
 * return at once. The RTF-specific methods ignore that flag and always reach the writer. Output is
 * produced through writeTo once the caller has driven all content through these methods.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.ImageData;
import com.melvatro.fonts.FontLayout;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.Styles.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.ElementRenderer;
import com.melvatro.html.doc.util.Attributes;
import com.melvatro.rtf.RtfSpan;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.RenderUtil;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Nearly every method is a direct one-line forward to rtfWriter or an empty body. The class keeps
 * only a little state of its own: the last position, whether underline has been set up, and a
 * stroke width inherited from the base class.
 */
public class RtfDocRenderer extends BaseRenderer2 {

    /**
     * Every forwarding method dereferences this writer, so it must be non-null after construction.
     * The constructor creates it when unset and otherwise restarts the existing one.
     */
    private RtfWriter rtfWriter;

    /**
     * Becomes true on the first setUnderline call that is not skipped by disabled. After that the
     * writer's underline field is no longer overwritten.
     */
    private boolean underlineInitialized;
    /**
     * Compared only in clipToBounds, together with firstFlag and lastLineWidth, against the
     * arguments and the current strokeWidth.
     */
    private boolean secondFlag;
    private boolean firstFlag;
    private float lastLineWidth;
    /**
     * Holds the last value given to setCurrentPosition. While it is null, getCurrentPosition
     * returns a fresh RgbaColor(0, 0, 0) instead.
     */
    private RgbaColor currentPosition;
    public String sourceName;

    /**
     * When true, many drawing and state methods return before touching the writer or local state.
     * The RTF-specific methods below still forward.
     */
    private boolean disabled;

    /**
     * Sets page geometry from the arguments before building the writer, because the writer
     * receives pageSize and pageMargins directly.
     */
    public RtfDocRenderer(MELVATRO melvatro, BaseRenderer parent, OutputStream os, float totalW, float totalH,
                          PageSize pageSize, PageMargins margins, String sourceName, boolean disabled,
                          Vector<StatusMessage> pendingMessages, RenderUtil.Listener listener, boolean disableImages, FileCache cache) {
        super(melvatro, parent, totalW, totalH, pendingMessages);

        this.sourceName = sourceName;
        this.disabled = disabled;
        // Resets the inherited line position, so a renderer always starts measuring lines from
        // zero.
        lastLinePosition = 0.0F;
        this.pageHeight = totalH;
        viewHeight = totalH;
        instanceCount++;

        this.pageSize = pageSize;
        pageMargins = margins;

        // Usable height is the page height minus top and bottom margins, divided by the inherited
        // scale, less a fixed 50. For example, height 800, margins 40 and 60, and scale 2 give
        // (800 - 100) / 2 - 50 = 300.
        usableHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / scale - 50.0F;

        // Always false here; it is passed to the writer as its fifth argument.
        boolean isPS = false;
        if (rtfWriter == null) {
            // The writer's starting page comes from pageNumbers.get(0), so that inherited list
            // must hold at least one entry or this throws. The boolean after isPS is true when
            // there is no listener, or when the listener is neither primary nor secondary.
            rtfWriter = new RtfWriter(os, pageNumbers.get(0).intValue(), this.pageSize, pageMargins, isPS
                  , (listener == null || (!listener.isPrimary() && !listener.isSecondary())), disableImages, cache);
        } else {
            rtfWriter.restart();
        }
    }

    /**
     * Returns the writer's own item list as the writer hands it back, without wrapping it.
     */
    public List<RtfWriter.Item> getPendingItems() {
        return this.rtfWriter.getItems();
    }

    /**
     * Writes the writer's public wrapEnabled field directly, so the change applies to everything
     * the writer produces afterwards.
     */
    public void setWrapEnabled(boolean wrapping) {
        rtfWriter.wrapEnabled = wrapping;
    }

    /**
     * Pages are not opened here. Page structure in this output comes from the RTF section and
     * block calls further down.
     */
    @Override
    public void beginPage(int pageNumber, PageSize pageSize, BaseRenderer orient, float heightLimit, int pageYOffset, int pos, float totalW, float totalH, float zoom)
    {
    }

    /**
     * Asks the writer to emit its accumulated content through write().
     */
    public void writeTo(OutputStream os) throws IOException {
        this.rtfWriter.write();
    }

    @Override
    public void setAntialias(boolean on) {
        this.rtfWriter.setAntialias(on);
    }

    @Override
    public void flushOutput() {
        this.rtfWriter.flush();
    }

    @Override
    public void setStrokeMode(boolean filled) {
        rtfWriter.setStrokeMode(filled);
    }

    @Override
    public void closeOutput() {
        this.rtfWriter.close();
    }

    /**
     * Both capability checks report true as constants, while hasClip below reports false.
     */
    @Override
    public boolean isRasterizing() {
        return true;
    }

    @Override
    public boolean isClipping() {
        return true;
    }

    @Override
    public void setFontSmoothing() {
    }

    @Override
    public void setRenderingPass() {
    }

    /**
     * Routes the scale value into setLineWidth, whose body is empty, so this call changes nothing.
     */
    @Override
    public void setScale(float lineWidth) {
        setLineWidth(lineWidth);
    }

    @Override
    public void setLineWidth(float width) {
    }

    @Override
    public void setDashPattern() {
    }

    @Override
    public boolean hasClip() {
        return false;
    }

    @Override
    public void drawImageBlock(GradientSpec gradient, int x, int y, int w, int h) {
        if (disabled)
            return;
    }

    @Override
    public void drawImageRect(ImageData imgSpec, int x, int y, int w, int h, int sx, int sy, int sw) {
    }

    @Override
    public RgbaColor getCurrentPosition() {
        // The disabled case also yields black zero, even when a position has been stored.
        if (disabled || this.currentPosition == null) {
            return new RgbaColor(0, 0, 0);
        }
        return this.currentPosition;
    }

    /**
     * Stores the value locally as well as in the writer, so getCurrentPosition can answer without
     * asking the writer.
     */
    @Override
    public void setCurrentPosition(RgbaColor rect) {
        if (disabled)
            return;
        this.currentPosition = rect;
        this.rtfWriter.setCurrentPosition(rect);
    }

    @Override
    public void setClipRect(int x, int y, int width, int height) {
        if (disabled)
            return;
        this.rtfWriter.setClip(x, y, width, height);
    }

    /**
     * Only the shape's integer bounding rectangle reaches the writer. For example, a circle of
     * radius 5 centred at (10, 10) clips to x 5, y 5, width 10, height 10. A null shape leaves the
     * clip unchanged.
     */
    @Override
    public void setClipShape(Shape s) {
        if (disabled)
            return;
        if (s == null) {
            return;
        }
        Rectangle bounds = s.getBounds();
        this.rtfWriter.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * A zero-sized rectangle serves as the reset value. endDocument sends the same call.
     */
    @Override
    public void resetClip() {
        if (disabled)
            return;
        this.rtfWriter.setClip(0, 0, 0, 0);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        if (disabled)
            return null;
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (disabled)
            return;
    }

    @Override
    public void setColor(RgbaColor c) {
        if (disabled)
            return;
    }

    /**
     * Only a BasicStroke updates strokeWidth. Any other Stroke leaves the previous width in place
     * for drawEllipse and clipToBounds.
     */
    @Override
    public void setStroke(Stroke s) {
        if (disabled)
            return;
        if ((s instanceof BasicStroke))
            this.strokeWidth = ((BasicStroke) s).getLineWidth();
    }

    @Override
    public void setOpacity(float opacity) {
        if (disabled)
            return;
    }

    @Override
    public void setTransform() {
        if (disabled)
            return;
    }

    @Override
    public void setFont(int dummy0, int dummy1, int dummy2, int dummy3) {
        if (disabled)
            return;
    }

    @Override
    public void fillShape(Shape s) {
        if (disabled)
            return;
    }

    @Override
    public void drawEllipse(int x, int y, int w, int h) {
        if (disabled)
            return;
        // Insets the origin by half the stroke width and truncates the result. With x = 10 and
        // strokeWidth 3, this gives (int) 11.5 = 11.
        int insetX = (int) (x + this.strokeWidth / 2.0F);
        int insetY = (int) (y + this.strokeWidth / 2.0F);
    }

    @Override
    public void drawArc(float x, float y, float w, float h) {
        if (disabled)
            return;
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int count) {
        if (disabled)
            return;
    }

    @Override
    public void drawPolygon(int x, int y, int w, int h, int[] xPoints, int[] yPoints, boolean bgOnly) {
        if (disabled)
            return;
    }

    @Override
    public void drawPolyline(int x, int y, int w, int h, int[] dashX, int[] dashY) {
    }

    @Override
    public void fillPolyline(int fillLevels, int x, int y, int w, int[] xPoints, int[] yPoints) {
        if (disabled)
            return;
    }

    @Override
    public void drawRoundRect(int x, int y, int x1, int x2, int gw, int r1, int r2, int[] r2o, int[] dx, int ox, int oy, boolean bgOnly) {
        if (disabled)
            return;
    }

    @Override
    public void fillRect(int x, int y, int w, int h) {
        if (disabled)
            return;
    }

    @Override
    public void drawLine(float x0, float y0, float x1, float y1) {
        if (disabled)
            return;
    }

    @Override
    public void addLinkTarget(int type, String name, String href, ElementRenderer g) {
    }

    @Override
    public void setFontLayout(FontLayout fl) {
        if (disabled)
            return;
        this.rtfWriter.setFontLayout(fl);
    }

    @Override
    public void addBookmark(float lineStart, String key) {
    }

    @Override
    public void addNamedDestination(Attributes a, String key) {
    }

    @Override
    public void addExternalLink(Attributes attr, String href, URL base, String value) {
    }

    @Override
    public void addMetadata(String name, String value) {
    }

    @Override
    public void addFontResource(Attributes a, CacheEntry fontData, String text, String mode) {
    }

    @Override
    public void endPage() {
    }

    @Override
    public void endDocument() {
        if (disabled)
            return;
        // Clears any clip still set when the document ends, using the same zero rectangle as
        // resetClip.
        this.rtfWriter.setClip(0, 0, 0, 0);
    }

    @Override
    public void setUnderline(boolean on, boolean angle) {
        if (disabled)
            return;
        // the writer takes its underline mode from the first call only
        if (!this.underlineInitialized) {
            this.underlineInitialized = true;
            this.rtfWriter.underline = on;
        }
        // Runs on every call that is not disabled, so later calls re-apply the mode stored at
        // first use. The angle argument is not used.
        this.rtfWriter.applyUnderline();
    }

    @Override
    public void beginText() {
        if (disabled)
            return;
    }

    @Override
    public void endText() {
        if (disabled)
            return;
    }

    @Override
    public void drawString(String text, int x, int y) {
        if (disabled)
            return;
        this.rtfWriter.drawString(text, x, y);
    }

    @Override
    public void drawStringAt(String text, float x, float y) {
        if (disabled)
            return;
        // The float coordinates are cast to int, which truncates toward zero. For example, x =
        // 12.9 becomes 12 and y = -0.7 becomes 0.
        this.rtfWriter.drawString(text, (int) x, (int) y);
    }

    @Override
    public void drawImageWmf(ImageData imgSpec, int x, int y, int w, int h, int sh, String type, String name, String flags, String id, boolean forBackground) {
        if (disabled)
            return;
        try {
            // The WMF flag depends only on id equalling "wmf" exactly, so "WMF" or a null id gives
            // false. The type argument plays no part.
            this.rtfWriter.drawImage(imgSpec, x, y, w, h, "wmf".equals(id));
        } catch (ForcedTerminationException e) { /* eat it */ }
    }

    @Override
    public void clipToBounds(boolean horizontal, boolean vertical) {
        // The early return happens when disabled, or when both flags and the stroke width match
        // the stored values.
        if (disabled || (horizontal == this.firstFlag && vertical == this.secondFlag && this.strokeWidth == this.lastLineWidth))
            return;
    }

    /**
     * This call reaches the writer's setFrame, not setClip. An RTF frame is therefore kept apart
     * from the clip set by setClipRect.
     */
    @Override
    public void setRtfClip(int x, int y, int width, int height) {
        this.rtfWriter.setFrame(x, y, width, height);
    }

    @Override
    public void drawRtfImage(RgbaColor imgSpec, boolean insideShape, float efx, float efy, int x, int y, int w, int h, String src, String align, String id) {
        // efx is truncated to int. efy, src, align and id are not passed to the writer.
        this.rtfWriter.drawRtfImage(imgSpec, insideShape, (int) efx, x, y, w, h);
    }

    @Override
    public void drawRtfSpans(RtfSpan[] spans) {
        this.rtfWriter.drawSpans(spans);
    }

    @Override
    public void drawRtfSpanGroup(RtfSpan[] spans, RgbaColor clip, boolean isBlock, boolean isReadingOrderRtl, boolean indentFirstLine, String align, float xOffset, float contentWidth, String bidiVal, String fontSize) {
        // Only the spans, clip, block flag, reading direction and first-line indent reach the
        // writer. The alignment, offset, width, bidi and size strings are dropped.
        this.rtfWriter.drawSpanGroup(spans, clip, isBlock, isReadingOrderRtl, indentFirstLine);
    }

    @Override
    public void drawRtfBlock(Pagination.PageItem item, boolean appearance, float factor, String align, float rowWidth, float tableWidth, String valign, String width) {
        // The right-to-left flag is read from the width argument: it is true when width contains
        // "rtl", and false when width is null. The item, row, table and valign arguments are not
        // used.
        this.rtfWriter.drawBlock(appearance, factor, (width != null) && (width.contains("rtl")));
    }

    @Override
    public void setRtfSpacing(boolean spacing) {
        this.rtfWriter.setSpacing(spacing);
    }

    @Override
    public void finishRtfWriter() {
        this.rtfWriter.finish();
    }

    @Override
    public void finishRtfSection() {
        this.rtfWriter.finishSection();
    }

    @Override
    public void drawRtfFrame(RtfSpan frameSpan, FontLayout currCell, boolean ignore) {
        this.rtfWriter.drawFrame(frameSpan, currCell, ignore);
    }

    @Override
    public void drawRtfTable(boolean insideTable, int tableDepth, int updateY, int interiorThickness, int exteriorThickness, float ccY, RgbaColor cy, String inheritedValue, float fontSize, float colorVal, String familyVal, String isRTL, boolean ignore) {
        // RTL is true when isRTL contains "rtl" anywhere, so "rtl-embed" also counts. A null value
        // gives false.
        this.rtfWriter.drawTable(insideTable, tableDepth, updateY, interiorThickness, exteriorThickness, ccY, cy, (isRTL != null) && (isRTL.contains("rtl")), ignore);
    }

    @Override
    public void flushRtfBuffer() {
        this.rtfWriter.flushBuffer();
    }

    @Override
    public void endRtfSection() {
        this.rtfWriter.endSection();
    }

    @Override
    public void setRtfFlag(boolean flag) {
        this.rtfWriter.setFlag(flag);
    }

    @Override
    public void beginRtfGroup() {
        this.rtfWriter.beginGroup();
    }

    @Override
    public void drawRtfCell(boolean isLast, String valign, float bgHeight, float colorVal, String cellWidth, String cellHeight) {
        // Only the last-cell flag is forwarded. The alignment, height, colour and size arguments
        // have no effect on the writer.
        this.rtfWriter.drawCell(isLast);
    }

    @Override
    public void resetRtfState() {
        this.rtfWriter.resetState();
    }

    @Override
    public void openRtfGroup() {
        this.rtfWriter.openGroup();
    }

    @Override
    public void drawRtfText(String text, float width, float size, int alignId, String fillColor, String dir) {
        // Width and size are dropped. The writer receives the text, alignment id, fill colour and
        // direction.
        this.rtfWriter.drawText(text, alignId, fillColor, dir);
    }

    @Override
    public void setRtfFontSize(int size) {
        this.rtfWriter.setFontSize(size);
    }

    @Override
    public void drawRtfParagraph(boolean rtl, int listPadding, int x, String str, float clipX, float clipY, String state, String reuseLastParams) {
        // Delegates with -1 as minRight. The paragraph text goes into the fillColor slot, which
        // drawRtfLine does not forward.
        drawRtfLine(rtl, listPadding, x, -1, str, clipX, clipY, state, reuseLastParams);
    }

    @Override
    public void drawRtfLine(boolean indentPreliminaryLine, int specWidth, int maxLeft, int minRight, String fillColor, float clipLeft, float clipRight, String state, String reuseLastSpacer) {
        // clipLeft is truncated to int, while clipRight stays a float. fillColor, state and
        // reuseLastSpacer do not reach the writer.
        this.rtfWriter.drawLine(indentPreliminaryLine, specWidth, maxLeft, minRight, (int) clipLeft, clipRight);
    }

    @Override
    public void drawRtfListItem(int innerWidth, boolean isRTL, String inheritedValue, int indentLastParagraph, String decorators, float clipLeft, float clipRight, String state, String reuseLastSpacer) {
        // Two direction values reach the writer: the isRTL argument, and whether reuseLastSpacer
        // equals "rtl" exactly.
        this.rtfWriter.drawListItem(innerWidth, isRTL, inheritedValue, indentLastParagraph, clipRight, "rtl".equals(reuseLastSpacer));
    }

    @Override
    public void setRtfTextAlign(TextAlign align, boolean isJustify) {
        this.rtfWriter.setTextAlign(align, isJustify);
    }

    @Override
    public void drawRtfHyperlink(String href, boolean indentPreliminaryLine, String str, float clipLeft, float clipRight, int wordSpacing, String state, String reuseLastSpacer) {
        this.rtfWriter.drawHyperlink(href, indentPreliminaryLine);
    }

    @Override
    public void setRtfBold(boolean isBold, int fontSize) {
        // The font size argument is not forwarded. Only the bold state changes in the writer.
        this.rtfWriter.setBold(isBold);
    }

    @Override
    public void setRtfAuthor(String aValue) {
        this.rtfWriter.setAuthor(aValue);
    }

    @Override
    public void setRtfCreator(String aValue) {
        this.rtfWriter.setCreator(aValue);
    }

    @Override
    public void setRtfSubject(int colorValue) {
        this.rtfWriter.setSubject(colorValue);
    }

    @Override
    public void setRtfKeywords(int colorValue) {
        this.rtfWriter.setKeywords(colorValue);
    }

    @Override
    public void setRtfTitle(TextAlign size) {
        this.rtfWriter.setTitle(size);
    }

    @Override
    public void setRtfProducer(String aValue) {
        this.rtfWriter.setProducer(aValue);
    }

    @Override
    public void setRtfDate() {
        this.rtfWriter.setDate();
    }

    @Override
    public void setRtfCount() {
        // Calls the writer's restart, the same call the constructor makes when a writer already
        // exists.
        this.rtfWriter.restart();
    }

    @Override
    public void setRtfPages() {
        this.rtfWriter.setPages();
    }

    @Override
    public void setRtfFonts() {
        this.rtfWriter.setFonts();
    }

    @Override
    public void setRtfColors() {
        this.rtfWriter.setColors();
    }

    @Override
    public void setRtfPosition(RgbaColor p) {
        this.rtfWriter.setPosition(p);
    }

    @Override
    public void setRtfBaseline(RgbaColor p) {
        this.rtfWriter.setBaseline(p);
    }

    @Override
    public RgbaColor getRtfPosition() {
        return this.rtfWriter.getPosition();
    }

    @Override
    public void setRtfMark(RgbaColor v) {
        this.rtfWriter.setMark(v);
    }

    @Override
    public void setRtfIndent(int indent) {
        this.rtfWriter.setIndent(indent);
    }

    @Override
    public void setRtfSpan(int width, int left, TextAlign align) {
        this.rtfWriter.setSpan(width, left, align);
    }

    @Override
    public void setRtfBox(int lineWidth, int x, int y, TextAlign align, RgbaColor color, RgbaColor bgcolor) {
        this.rtfWriter.setBox(lineWidth, x, y, align, color, bgcolor);
    }

    @Override
    public void setRtfTitleFont(String aValue) {
        // Keeps a copy in an inherited field before forwarding. The other four font setters below
        // follow the same pattern.
        this.titleFont = aValue;
        this.rtfWriter.setTitleFont(aValue);
    }

    @Override
    public void setRtfSubjectFont(String aValue) {
        this.subjectFont = aValue;
        this.rtfWriter.setSubjectFont(aValue);
    }

    @Override
    public void setRtfKeywordFont(String aValue) {
        this.keywordFont = aValue;
        this.rtfWriter.setKeywordFont(aValue);
    }

    @Override
    public void setRtfCreatorFont(String aValue) {
        this.creatorFont = aValue;
        this.rtfWriter.setCreatorFont(aValue);
    }

    @Override
    public void setRtfAuthorFont(String aValue) {
        this.authorFont = aValue;
        this.rtfWriter.setAuthorFont(aValue);
    }


    /**
     * Not an override, so it can be reached only through this class and not through the base
     * renderer type.
     */
    public void setRtfPositionFromRect(RgbaColor r) {
        this.rtfWriter.setPositionFromRect(r);
    }

    @Override
    public void drawElementBox(Element element, int refAlign, Attributes attr, String tag, String typeId, boolean isExternal, List<BoxEntry> elemBgColor, boolean isDefault, boolean isTextElem, int absStartX, int absStartY, String callChain, float bearing, String acceleration, String yPos, String elemBg, String elemColor) {}

    @Override
    public void drawRtfHeader() {}

    @Override
    public void addAnchorTarget(String id, boolean inside, String pageBreakType) {}

    /**
     * Always returns null, since this renderer builds no text string of its own.
     */
    @Override
    public String renderText(float lineStart, float width, PageSize size, float lineHeight, float lineDescent, float totalW, float totalH, boolean useSVG, boolean doLog) { return null; }

}
