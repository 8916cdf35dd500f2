/*
 * Turns laid-out document content into RTF by forwarding the layout engine's renderer callbacks to
 * a single RtfWriter that the constructor creates. Text, tables, rows, cells, lists, RTF runs and
 * document start/end pass straight through to the writer. Lines, polygons, arcs, ovals and most
 * box-drawing callbacks are accepted but write nothing; filled rectangles and clip shapes become
 * clip regions on the writer. A suppress switch set at construction silences the graphics, font,
 * plain-text and image callbacks, while the structured callbacks still reach the writer. onFinish
 * and onRelease form a pair that swaps the page width and height, then restores them, in this
 * renderer and in the writer.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.CachedFont;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.TextFormat.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.Box;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.RectF;
import com.melvatro.rtf.RtfState;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.PdfSupport;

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

public class RtfRenderer extends PageRenderer
{
    /**
     * Last color passed to renderElement; getColor reports it, and it stays null until the first
     * call.
     */
    private Color2 color;
    /**
     * Copied from the constructor's suppress argument and never changed here; when true, the
     * guarded callbacks return before touching the writer.
     */
    private boolean suppressed;
    private boolean lastBold;
    private boolean italic;
    private RtfWriter rtfWriter;
    private float lastWidth;
    /**
     * Lets setTextFlags record the bold value into the writer just once per renderer.
     */
    private boolean flagSet;
    /**
     * Public copy of the constructor's title. setTitle forwards to the writer without updating
     * this field.
     */
    public String title;

    /**
     * The writer receives the first dpi entry, the page size and margins, a transposed flag of
     * false, turbo mode and the cache. Its boolean option is true when info is null or when
     * neither of its two flags is set.
     */
    public RtfRenderer(MELVATRO melvatro, BaseRenderer delegateRenderer, OutputStream os, float width, float height, PageSize pageSize, PageMargins pageMargins, String title, boolean suppress, Constants.LogLevel logLevel, Vector<StatusMessage> messages, PdfSupport.PdfInfo info, boolean turbo, FileCache cache) {
        super(melvatro, delegateRenderer, width, height, logLevel, messages);
        this.title = title;
        this.suppressed = suppress;
        this.currentOffset = 0.0f;
        this.pageHeight = height;
        this.baseHeight = height;
        // Raises the inherited nesting level once for this renderer.
        ++this.nestingLevel;
        boolean transposed = false;
        this.pageSize = pageSize;
        this.pageMargins = pageMargins;
        // Usable content height in layout units, less a fixed 50. For example, a page 842 high
        // with top and bottom margins of 72 and a scale of 1 gives (842 - 72 - 72) / 1 - 50 = 648.
        this.contentHeight = (this.pageSize.height - this.pageMargins.top - this.pageMargins.bottom) / this.scale - 50.0f;
        // A new writer is built only when none exists yet; otherwise the existing writer is
        // restarted with startDocument.
        if (this.rtfWriter == null) {
            this.rtfWriter = new RtfWriter(os, this.dpis.get(0).intValue(), this.pageSize, this.pageMargins, transposed, info == null || (!info.isFirstFlagSet() && !info.isSecondFlagSet()), turbo, cache);
        }
        else {
            this.rtfWriter.startDocument();
        }
    }
    
    /**
     * Exposes the blocks the writer has built so far, as the writer's getBlocks returns them.
     */
    public List<RtfWriter.Block> getElements() {
        return this.rtfWriter.getBlocks();
    }
    
    /**
     * Sets the writer's public outputFlag field directly, with no suppress check.
     */
    public void setOutputFlag(boolean flag) {
        this.rtfWriter.outputFlag = flag;
    }
    
    @Override
    public void beginPage(final int pageNo, final PageSize pageSize, final BaseRenderer baseRenderer, final float scale, final int arg1, final int arg2, final float moveX, final float moveY, final float arg3) {
    }
    
    @Override
    public void setKeepTogether(final boolean keep) {
        this.rtfWriter.setKeepTogether(keep);
    }
    
    @Override
    public void finishLine() {
        this.rtfWriter.finishLine();
    }
    
    @Override
    public void setFirstLine(final boolean first) {
        this.rtfWriter.setFirstLine(first);
    }
    
    @Override
    public void flushLine() {
        this.rtfWriter.flushLine();
    }
    
    /**
     * The RTF output can be split across pages.
     */
    @Override
    public boolean isSplittable() {
        return true;
    }
    
    @Override
    public boolean isFixed() {
        return true;
    }
    
    @Override
    public void beginInline() {
    }
    
    @Override
    public void endInline() {
    }
    
    /**
     * Padding is routed to setRowGap, which does nothing in this renderer, so neither value
     * reaches the writer.
     */
    @Override
    public void setPadding(final float padding) {
        this.setRowGap(padding);
    }
    
    @Override
    public void setRowGap(final float padding) {
    }
    
    @Override
    public void finishPage() {
    }
    
    /**
     * False, so content is rendered here and not handed to the delegate renderer passed to the
     * constructor.
     */
    @Override
    public boolean shouldDelegate() {
        return false;
    }
    
    @Override
    public void drawImageBox(final PlacedElement element, final double posX, final double posY, final double widthX, final double heightY) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawImage(final CachedImage image, final double posX, final double posY, final double widthX, final double heightY, final double pageOffset, final double arg3, final int arg4) {
    }
    
    /**
     * Returns a new black color when suppressed or before any renderElement call. Otherwise it
     * returns the stored instance.
     */
    @Override
    public Color2 getColor() {
        if (this.suppressed || this.color == null) {
            return new Color2(0, 0, 0);
        }
        return this.color;
    }
    
    /**
     * Records the color and sets it on the writer, so later text takes it and getColor reports it.
     */
    @Override
    public void renderElement(final Color2 color) {
        if (this.suppressed) {
            return;
        }
        this.color = color;
        this.rtfWriter.setColor(color);
    }
    
    /**
     * No fill is painted. The rectangle only becomes the writer's clip region, replacing any
     * earlier one.
     */
    @Override
    public void fillRectD(final double posX, final double posY, final double widthX, final double heightY) {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.setClip(posX, posY, widthX, heightY);
    }
    
    /**
     * A null shape is ignored. Otherwise the integer bounding rectangle from getBounds is used, so
     * a curved or rotated shape clips to its enclosing box.
     */
    @Override
    public void clipShape(final Shape shape) {
        if (this.suppressed || shape == null) {
            return;
        }
        final Rectangle rectangle = shape.getBounds();
        this.rtfWriter.setClip(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }
    
    /**
     * A zero-sized clip at the origin is how the clip is cleared; onEnd uses the same call.
     */
    @Override
    public void clearBreaks() {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.setClip(0.0, 0.0, 0.0, 0.0);
    }
    
    /**
     * No rendering hints are kept, so callers get null whether suppressed or not.
     */
    @Override
    public Object getHint(final RenderingHints.Key key) {
        if (this.suppressed) {
            return null;
        }
        return null;
    }
    
    @Override
    public void setHint(final RenderingHints.Key key, final Object o) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawElement(final Color2 color) {
        if (this.suppressed) {
            return;
        }
    }
    
    /**
     * Only a BasicStroke's width is recorded, into the inherited lineWidth. Any other Stroke type
     * leaves the previous width in place.
     */
    @Override
    public void setStroke(final Stroke stroke) {
        if (this.suppressed) {
            return;
        }
        if (stroke instanceof BasicStroke) {
            this.lineWidth = ((BasicStroke)stroke).getLineWidth();
        }
    }
    
    @Override
    public void setLeftMargin(final float leftMargin) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void flushTable() {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawRectD(final double posX, final double posY, final double widthX, final double heightY) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawShape(final Shape shape) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawLine(final double beginX, final double beginY, final double endX, final double endY) {
        if (this.suppressed) {
            return;
        }
        final double x1 = beginX + this.lineWidth / 2.0f;
        final double y1 = beginY + this.lineWidth / 2.0f;
    }
    
    @Override
    public void drawLineF(final float beginX, final float beginY, final float endX, final float endY) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawPolyline(final int[] arg0, final int[] arg1, final int lineCount) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawPolygon(final double posX, final double posY, final double widthX, final double heightY, final int[] xPositions, final int[] yPositions, final boolean arg6) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void fillPolygonD(final double posX, final double posY, final double widthX, final double heightY, final int[] xPositions, final int[] yPositions) {
    }
    
    @Override
    public void fillPolygon(final double posX, final double posY, final double widthX, final double heightY, final int[] xPositions, final int[] yPositions) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawArc(final double posX, final double posY, final double widthX, final double heightY, final int axis, final double arg5, final double arg6, final int[] xPositions, final int[] yPositions, final double arg7, final double arg8, final boolean arg9) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void drawOval(final double posX, final double posY, final double widthX, final double heightY) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void fillRectF(final float posX, final float posY, final float widthX, final float heightY) {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void setFont(final CachedFont font) throws IOException {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.setFont(font);
    }
    
    /**
     * Only the first unsuppressed call after construction stores bold into the writer's textFlag,
     * because flagSet is never cleared here. Every unsuppressed call still makes the writer apply
     * its text flags. The second argument is not forwarded.
     */
    @Override
    public void setTextFlags(final boolean bold, final boolean arg1) {
        if (this.suppressed) {
            return;
        }
        if (!this.flagSet) {
            this.flagSet = true;
            this.rtfWriter.textFlag = bold;
        }
        this.rtfWriter.applyTextFlags();
    }
    
    @Override
    public void endCell() {
        if (this.suppressed) {
            return;
        }
    }
    
    @Override
    public void clearLinks() {
        if (this.suppressed) {
            return;
        }
    }
    
    /**
     * Text goes to the writer at integer coordinates. The parameter called className carries the
     * text itself.
     */
    @Override
    public void drawText(final String className, final int posX, final int posY) {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.drawText(className, posX, posY);
    }
    
    /**
     * Float coordinates are cast to int, which truncates toward zero: 12.9 becomes 12 and -0.5
     * becomes 0.
     */
    @Override
    public void drawTextAt(final String className, final float posX, final float posY) {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.drawText(className, (int)posX, (int)posY);
    }
    
    /**
     * The image goes to the writer as WMF only when imgY is exactly "wmf", matched
     * case-sensitively; a null imgY counts as not WMF. A ForcedTerminationException from the
     * writer ends this call without drawing, while other IOExceptions reach the caller.
     */
    @Override
    public void drawImageLink(final CachedImage anchorName, final double posX, final double posY, final double widthX, final double heightY, final int alignValue, final String valignValue, final String lang, final String imgX, final String imgY, final boolean arg7) throws IOException {
        if (this.suppressed) {
            return;
        }
        try {
            this.rtfWriter.drawImage(anchorName, posX, posY, widthX, heightY, "wmf".equals(imgY));
        }
        catch (ForcedTerminationException ex) {}
    }
    
    @Override
    public void drawAnchor(final int posX, final String posY, final String font, final Box index) {
    }
    
    @Override
    public void drawLabel(final float width, final String label) {
    }
    
    @Override
    public void drawBox(final Bounds bounds, final String boxOrientation) {
    }
    
    @Override
    public void drawLinkBox(final Bounds bounds, final String linkType, final URL linkurl, final String target) {
    }
    
    @Override
    public void drawPair(final String arg0, final String arg1) {
    }
    
    @Override
    public void drawResource(final Bounds bounds, final CacheEntry uuid, final String format, final String logLabel) {
    }
    
    @Override
    public void onStart() {
    }
    
    /**
     * Clears the writer's clip region at the end of rendering, like clearBreaks, unless
     * suppressed.
     */
    @Override
    public void onEnd() {
        if (this.suppressed) {
            return;
        }
        this.rtfWriter.setClip(0.0, 0.0, 0.0, 0.0);
    }
    
    @Override
    public void drawTable(final Element element, final int optionNum, final Bounds bounds, final String context, final String margins, final boolean hao, final List<TextToken> textTokens, final boolean arg6, final boolean arg7, final int arg8, final int arg9, final String arg10, final float width, final String arg11, final String color, final String arg12, final String arg13) {
    }
    
    @Override
    public void drawCheckedText(final String text, final boolean checked, final String selected) {
    }
    
    /**
     * Returns null, so this renderer supplies no page layout result.
     */
    @Override
    public String layoutPage(final float height, final float arg1, final PageSize pageSize, final float arg2, final float arg3, final float lastContentY, final float pageHeaderHeight, final boolean flags, final boolean isFixed) {
        return null;
    }
    
    @Override
    public void endPage() {
    }
    
    @Override
    public void setFlags(final boolean italic, final boolean bold) {
        if (this.suppressed) {
            return;
        }
        if (italic != this.lastBold || bold != this.italic || this.lineWidth != this.lastWidth) {}
    }
    
    /**
     * Forwarded even when suppressed; the same holds for the structured callbacks that follow.
     */
    @Override
    public void drawBorder(final int xPos, final int yPos, final int width, final int height) {
        this.rtfWriter.drawBorder(xPos, yPos, width, height);
    }
    
    /**
     * n2 is truncated to int before reaching the writer. Color, flag, sizes and n6/n7 go as they
     * are.
     */
    @Override
    public void drawDecorated(final Color2 color, final boolean b0, final float n2, final float n3, final int width, final int height, final int n6, final int n7, final String imageUrls, final String tableUrl, final String tablePDF) {
        this.rtfWriter.drawDecorated(color, b0, (int)n2, width, height, n6, n7);
    }
    
    @Override
    public void drawRtfRuns(final RtfState[] rtfStates) {
        this.rtfWriter.drawRtfRuns(rtfStates);
    }
    
    /**
     * Only the states, color and three flags reach the writer; the string and float styling
     * arguments are not forwarded here.
     */
    @Override
    public void drawRtfRun(final RtfState[] rtfStates, final Color2 color, final boolean b0, final boolean renderer, final boolean sub, final String backgroundColor, final float borderWidth, final float borderRadius, final String trackingValue, final String fontSizeAdjustValue) {
        this.rtfWriter.drawRtfRun(rtfStates, color, b0, renderer, sub);
    }
    
    /**
     * Right-to-left is taken as true when fgColor is non-null and contains "rtl" anywhere, for
     * example "dir-rtl". A null value counts as left-to-right.
     */
    @Override
    public void drawFramed(final LayoutState.StructureType structureType, final boolean opentype, final float marginTop, final String panose, final float lastYPos, final float parentYPos, final String topMargin, final String fgColor) {
        this.rtfWriter.drawFramed(opentype, marginTop, fgColor != null && fgColor.contains("rtl"));
    }
    
    @Override
    public void setBold(final boolean bold) {
        this.rtfWriter.setBold(bold);
    }
    
    @Override
    public void clearStyle() {
        this.rtfWriter.clearStyle();
    }
    
    @Override
    public void flushBuffer() {
        this.rtfWriter.flushBuffer();
    }
    
    @Override
    public void drawHeader(final RectF rect) {
        this.rtfWriter.drawHeader(rect);
    }
    
    @Override
    public void drawRtfText(final RtfState rtfState, final CachedFont cachedFont, final boolean color) throws IOException {
        this.rtfWriter.drawRtfText(rtfState, cachedFont, color);
    }
    
    /**
     * Right-to-left is taken as true when xmlLang is non-null and contains "rtl". The separate dir
     * flag is forwarded alongside it.
     */
    @Override
    public void drawCell(final boolean optional, final int width, final int n2, final int column, final int rowspan, final float colspan, final Color2 cache, final String repeated, final float direction, final float lang, final String value, final String xmlLang, final boolean dir) {
        this.rtfWriter.drawCell(optional, width, n2, column, rowspan, colspan, cache, xmlLang != null && xmlLang.contains("rtl"), dir);
    }
    
    @Override
    public void beginRow() {
        this.rtfWriter.beginRow();
    }
    
    @Override
    public void endRow() {
        this.rtfWriter.endRow();
    }
    
    @Override
    public void setUnderline(final boolean bold) {
        this.rtfWriter.setUnderline(bold);
    }
    
    /**
     * Must be matched by onRelease. The zero check means a second onFinish before onRelease does
     * not swap the dimensions back. For example, a page 595 wide and 842 high is saved as 595/842,
     * and the widths are then reset to 842 wide and 595 high.
     */
    @Override
    public void onFinish() throws IOException {
        // Inline mode on and float mode off while the swapped dimensions are in force; onRelease
        // reverses both.
        this.inlineFlag = true;
        this.floatFlag = false;
        if (this.savedWidth == 0.0f && this.savedHeight == 0.0f) {
            this.savedWidth = this.pageSize.width;
            this.savedHeight = this.pageSize.height;
            // page dimensions are passed swapped
            this.resetWidths(this.pageSize.height, this.pageSize.width);
        }
    }
    
    /**
     * Restores the dimensions saved by onFinish only when both are positive. It then zeroes them
     * so the next onFinish can save and swap again. Without a preceding onFinish it only flips the
     * two mode flags.
     */
    @Override
    public void onRelease() {
        this.inlineFlag = false;
        this.floatFlag = true;
        if (this.savedWidth > 0.0f && this.savedHeight > 0.0f) {
            this.resetWidths(this.savedWidth, this.savedHeight);
            this.savedWidth = 0.0f;
            this.savedHeight = 0.0f;
        }
    }
    
    @Override
    public void onPageBreak(final int page) throws IOException {
    }
    
    @Override
    public void prepareLayout() {
    }
    
    /**
     * Updates the inherited widths and then the writer's, so the layout and the RTF page geometry
     * stay in step. onFinish and onRelease both go through this override.
     */
    @Override
    public void resetWidths(final float width, final float height) {
        super.resetWidths(width, height);
        this.rtfWriter.resetWidths(width, height);
    }
    
    @Override
    public void startRowGroup() {
        this.rtfWriter.startRowGroup();
    }
    
    @Override
    public void drawGroupText(final boolean b0, final String prefixIndentValue, final float width, final float height, final String textAlignAttr, final String fontAttr) {
        this.rtfWriter.drawGroupText(b0);
    }
    
    @Override
    public void endTableRow() {
        this.rtfWriter.endTableRow();
    }
    
    @Override
    public void startTable() {
        this.rtfWriter.startTable();
    }
    
    @Override
    public void drawPositioned(final String text, final float width, final float height, final int align, final String prefixIndentValue, final String textAlignAttr) {
        this.rtfWriter.drawPositioned(text, align, prefixIndentValue, textAlignAttr);
    }
    
    @Override
    public void setIndent(final int indent) {
        this.rtfWriter.setIndent(indent);
    }
    
    /**
     * Short form of drawColumn: it calls the full overload with orderValue -1 and an image size
     * coefficient of 40. The passed height becomes listTopMargin there.
     */
    @Override
    public void drawColumn(final boolean b0, final int n1, final int n2, final String prefixIndentValue, final float width, final float height, final String textAlignAttr, final String paddingAttr) {
        this.drawColumn(b0, n1, n2, -1, prefixIndentValue, width, height, 40.0f, textAlignAttr, paddingAttr);
    }
    
    /**
     * Width is truncated to int for the writer. bulletType and the before/after indent values are
     * not forwarded.
     */
    @Override
    public void drawColumn(final boolean b0, final int nestedLevel, final int orderedIndex, final int orderValue, final String bulletType, final float width, final float listTopMargin, final float imageSizeCoeff, final String beforeIndentValue, final String afterIndentValue) {
        this.rtfWriter.drawColumn(b0, nestedLevel, orderedIndex, orderValue, (int)width, listTopMargin, imageSizeCoeff);
    }
    
    @Override
    public void setBlockFlag(final boolean flagValue) {
        this.rtfWriter.setBlockFlag(flagValue);
    }
    
    /**
     * Right-to-left here requires afterIndentValue to equal "rtl" exactly. This is stricter than
     * the contains test in drawFramed and drawCell, and null gives false. The int width and the
     * float height are forwarded; width1 is not.
     */
    @Override
    public void drawListItem(final int orderValue, final boolean posInside, final String listStyleCode, final int width, final String textIndent, final float width1, final float height, final TextAlign paddingAttr, final String beforeIndentValue, final String afterIndentValue, final boolean dir) {
        this.rtfWriter.drawListItem(orderValue, posInside, listStyleCode, width, height, paddingAttr, "rtl".equals(afterIndentValue), dir);
    }
    
    @Override
    public void drawBlock(final TextAlign type, final boolean beforeIndentValue) {
        this.rtfWriter.drawBlock(type, beforeIndentValue);
    }
    
    /**
     * Only the first two arguments reach the writer.
     */
    @Override
    public void drawMarked(final String posInside, final boolean hiddenFlag, final String listStyleCode, final float width, final float height, final int width1, final String textIndent, final String paddingAttr) {
        this.rtfWriter.drawMarked(posInside, hiddenFlag);
    }
    
    /**
     * Only the hidden flag reaches the writer.
     */
    @Override
    public void drawIndexed(final boolean hiddenFlag, final int width) {
        this.rtfWriter.drawIndexed(hiddenFlag);
    }
    
    /**
     * Forwards to the writer only; the public title field set by the constructor is left
     * unchanged.
     */
    @Override
    public void setTitle(final String title) {
        this.rtfWriter.setTitle(title);
    }
    
    @Override
    public void setLang(final String lang) {
        this.rtfWriter.setLang(lang);
    }
    
    @Override
    public void setFontSize(final int fontSize) {
        this.rtfWriter.setFontSize(fontSize);
    }
    
    @Override
    public void setLineHeight(final int lineHeight) {
        this.rtfWriter.setLineHeight(lineHeight);
    }
    
    @Override
    public void drawStyle(final TextAlign type) {
        this.rtfWriter.drawStyle(type);
    }
    
    @Override
    public void writeText(final String text) {
        this.rtfWriter.writeText(text);
    }
    
    /**
     * The document-level calls here are pure pass-throughs, so any ordering of body, document and
     * output steps is enforced by the writer.
     */
    @Override
    public void endDocumentBody() {
        this.rtfWriter.endDocumentBody();
    }
    
    @Override
    public void startDocument() {
        this.rtfWriter.startDocument();
    }
    
    @Override
    public void endDocument() {
        this.rtfWriter.endDocument();
    }
    
    @Override
    public void startBody() {
        this.rtfWriter.startBody();
    }
    
    @Override
    public void finishOutput() {
        this.rtfWriter.finishOutput();
    }
    
    /**
     * startNode, openNode, getCurrentNode and closeNode pass the color straight through and return
     * the writer's own current node, so node nesting lives entirely in the writer.
     */
    @Override
    public void startNode(final Color2 color) {
        this.rtfWriter.startNode(color);
    }
    
    @Override
    public void openNode(final Color2 color) {
        this.rtfWriter.openNode(color);
    }
    
    @Override
    public Color2 getCurrentNode() {
        return this.rtfWriter.getCurrentNode();
    }
    
    @Override
    public void closeNode(final Color2 color) {
        this.rtfWriter.closeNode(color);
    }
    
    @Override
    public void setDepth(final int width) {
        this.rtfWriter.setDepth(width);
    }
    
    @Override
    public void drawNested(final int depth, final int posY, final TextAlign opentype) {
        this.rtfWriter.drawNested(depth, posY, opentype);
    }
    
    @Override
    public void drawRange(final int arg0, final int arg1, final int arg2, final TextAlign arg3, final Color2 arg4, final Color2 arg5) {
        this.rtfWriter.drawRange(arg0, arg1, arg2, arg3, arg4, arg5);
    }
    
    /**
     * Has the writer emit its accumulated output through writeOut.
     */
    public void writeTo(final OutputStream arg0) throws IOException {
        this.rtfWriter.writeOut();
    }
    
    /**
     * Each of these setters stores the value in the inherited field and also forwards it, so the
     * base renderer and the writer hold the same value.
     */
    @Override
    public void setElementId(final String elementId) {
        this.elementId = elementId;
        this.rtfWriter.setElementId(elementId);
    }
    
    @Override
    public void setLinkTarget(final String linkTarget) {
        this.linkTarget = linkTarget;
        this.rtfWriter.setLinkTarget(linkTarget);
    }
    
    @Override
    public void setMediaType(final String mediaType) {
        this.mediaType = mediaType;
        this.rtfWriter.setMediaType(mediaType);
    }
    
    @Override
    public void setStyleName(final String styleName) {
        this.styleName = styleName;
        this.rtfWriter.setStyleName(styleName);
    }
    
    @Override
    public void setAnchorName(final String anchorName) {
        this.anchorName = anchorName;
        this.rtfWriter.setAnchorName(anchorName);
    }
    
    /**
     * Public helper outside the overridden callbacks. It forwards the color to the writer without
     * updating the color field that getColor reports, and without a suppress check.
     */
    public void writeTextColor(final Color2 color) {
        this.rtfWriter.writeTextColor(color);
    }
}
