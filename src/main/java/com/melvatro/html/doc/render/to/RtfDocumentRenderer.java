/*
 * Adapts the page-renderer canvas interface to RTF output: instead of painting, most calls are
 * forwarded one to one to the single RtfWriter built in the constructor, and writeTo finishes it.
 * Rectangles, shapes, lines, polygons, borders, opacity and hints are accepted but produce no
 * output. Text, images, fonts, colours, direction words, clips and the structural calls for
 * paragraphs, tables, rows, cells, lists, links, bookmarks and decorations go to the writer. The
 * suppressed flag is fixed at construction and makes the graphics and text methods return early,
 * while the structural delegations do not check it.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.rtf.RtfCell;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.LicenseSupport;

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
 * Renderer that writes the laid out document as RTF through an {@link RtfWriter}.
 * Most graphics operations are ignored.
 */
public class RtfDocumentRenderer extends PageRenderer {
    public String documentName;
    /**
     * Last non-null colour accepted by setColor. It stays null until then, and getColor reports
     * black in that state.
     */
    private RgbaColor currentColor;
    private RtfWriter rtfWriter;
    /**
     * Set by the first unsuppressed setDirection call. Once it is true, later calls still write
     * direction words but no longer change the writer's rtl flag.
     */
    private boolean directionWritten;
    private boolean lastDashed;
    private boolean lastDotted;
    private float lastLineWidth;
    /**
     * Assigned only in the constructor. When it is true, the guarded methods return before
     * touching the writer, and getColor and getHint return their defaults.
     */
    private boolean suppressed;

    /**
     * Create a new RTF document renderer.
     */
    public RtfDocumentRenderer(MELVATRO melvatro, BaseRenderer renderer, OutputStream os,
                               float pageWidth, float pageHeight, PageSize pageSize, PageMargins pageMargins, String name,
                               boolean suppressedFl, Constants.LogLevel level, Vector<StatusMessage> log, LicenseSupport.License pdfInfo, boolean unicode, FileCache cache) {
        super(melvatro, renderer, pageWidth, pageHeight, level, log);
        documentName = name;
        suppressed = suppressedFl;
        lineOffset = 0.0F;
        this.pageHeight = pageHeight;
        availableWidth = pageHeight;
        // Raises the depth left by the base constructor by one.
        this.depth += 1;

        // Always false here, so the writer is always built in its normal mode.
        boolean fastMode = false;

        this.pageSize = pageSize;
        this.pageMargins = pageMargins;
        // Usable page height in canvas units: page height minus the top and bottom margins,
        // divided by the inherited scale, less a fixed 50. For example, with a height of 842,
        // margins of 72 each and a scale of 1, this gives (842 - 144) / 1 - 50 = 648.
        this.contentHeight = (this.pageSize.height - this.pageMargins.top - this.pageMargins.bottom) / this.scale - 50.0F;

        // A missing pdfInfo allows full output; otherwise the writer gets the negation of
        // allowsRtf(). The writer is built with the canvas width.
        if (rtfWriter == null)
            rtfWriter = new RtfWriter(os, (int) pageWidth, this.pageSize,
                    pageMargins, fastMode, pdfInfo == null ? true : !pdfInfo.allowsRtf(), unicode, cache);
        else
            rtfWriter.pageBreak();
    }

    /**
     * Writes straight to the writer's titlePage field, so it can only be called after the
     * constructor has created the writer.
     */
    public void setTitlePage(boolean titlePage) {
        rtfWriter.titlePage = titlePage;
    }

    @Override
    public void beginPage(int pageNumber, PageSize pageSize, BaseRenderer baseRenderer, float scale, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) {
    }

    @Override
    public void setKeepTogether(boolean flag) {
        // The flag goes to the writer's beginHeader. finishLine below makes the matching endHeader
        // call.
        rtfWriter.beginHeader(flag);
    }

    @Override
    public void finishLine() {
        rtfWriter.endHeader();
    }

    @Override
    public void setFirstLine(boolean flag) {
        // Opens a footer region through beginFooter with the flag. flushLine below makes the
        // matching endFooter call.
        rtfWriter.beginFooter(flag);
    }

    @Override
    public void flushLine() {
        rtfWriter.endFooter();
    }

    @Override
    public boolean isRtf() {
        return true;
    }

    /** Flowing output without pages of its own: a page-break box writes its break here (startDocument). */
    @Override
    public boolean isSplittable() {
        return true;
    }

    @Override
    public void beginInline() {
    }

    @Override
    public void endInline() {
    }

    @Override
    public void setPadding(float padding) {
        // setRowGap has an empty body, so padding has no effect on RTF output.
        setRowGap(padding);
    }

    @Override
    public void setRowGap(float padding) {
    }

    @Override
    public void finishPage() {
    }

    @Override
    public boolean isOverflowing() {
        // The RTF output flows without fixed pages, so this canvas never reports overflow.
        return false;
    }

    @Override
    public void drawImageBox(RenderSegment gradient, double x, double y, double width, double height) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawImage(CachedImage cachedimage, double xshift, double yshift, double s, double scale, double centerX, double centerY, int imageIndex) {
    }

    @Override
    public RgbaColor getColor() {
        // A new black colour is returned instead of null, so callers can always use the result.
        if (suppressed || currentColor == null) {
            return new RgbaColor(0, 0, 0);
        }
        return currentColor;
    }

    @Override
    public void setColor(RgbaColor color) {
        // A null colour is ignored and the previous colour stays current.
        if (suppressed || color == null) {
            return;
        }
        // The colour is cached and also sent to the writer, which keeps getColor consistent with
        // what was last written.
        currentColor = color;
        rtfWriter.setColor(color);
    }

    @Override
    public void fillRectD(double x, double y, double width, double height) {
        if (suppressed) {
            return;
        }
        // Nothing is painted. The rectangle is passed to the writer as its clip area instead.
        rtfWriter.setClip(x, y, width, height);
    }

    @Override
    public void clipShape(Shape s) {
        if (suppressed || s == null) {
            return;
        }
        // Only the integer bounding box of the shape is used. For example, an ellipse at (0, 0)
        // with a size of 20 by 20 becomes the clip rectangle 0, 0, 20, 20.
        Rectangle rect = s.getBounds();
        rtfWriter.setClip(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void clearBreaks() {
        if (suppressed) {
            return;
        }
        // An all-zero rectangle is sent as the clip, which is the same call onEnd makes.
        rtfWriter.setClip(0.0, 0.0, 0.0, 0.0);
    }

    @Override
    public Object getHint(RenderingHints.Key hintKey) {
        if (suppressed) {
            return null;
        }
        // Both branches return null, so no hint is ever reported.
        return null;
    }

    @Override
    public void setHint(RenderingHints.Key hintKey, Object hintValue) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawElement(RgbaColor color) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void setStroke(Stroke s) {
        if (suppressed) {
            return;
        }
        // Only a BasicStroke supplies a width. Any other stroke leaves the inherited lineWidth
        // unchanged.
        if ((s instanceof BasicStroke)) {
            lineWidth = ((BasicStroke) s).getLineWidth();
        }
    }

    @Override
    public void setOpacity(float alpha) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void restoreOpacity() {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawRectD(double x, double y, double width, double height) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawShape(Shape s) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawLine(double x1, double y1, double x2, double y2) {
        if (suppressed) {
            return;
        }
        // Only local copies of the coordinates are shifted, by half the stroke width. No line is
        // written.
        x1 += lineWidth / 2.0F;
        y1 += lineWidth / 2.0F;

    }

    @Override
    public void drawLineF(float x1, float y1, float x2, float y2) {
        if (suppressed) {
            return;
        }

    }

    @Override
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY, boolean doubleBorder) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void fillPolygonD(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
    }

    @Override
    public void fillPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void drawBorderSegment(double x, double y, double width, double height, int part, double offsetX, double offsetY, int[] radiiX, int[] radiiY, double topWidth, double bottomWidth, boolean doubleBorder) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void fillRect(double x, double y, double w, double h) {
        if (suppressed) {
            return;
        }
    }

    @Override
    public void fillRectF(float x, float y, float w, float h) {
        if (suppressed) {
            return;
        }
    }

    /**
     * Also reached from drawRtfText. When suppressed, that path still opens the paragraph but
     * skips the font change.
     */
    @Override
    public void setFont(FontCacheEntry cachedfont) throws IOException {
        if (suppressed) {
            return;
        }

        // Any IOException from the writer propagates to the caller.
        rtfWriter.setFont(cachedfont);
    }

    @Override
    public void setDirection(boolean rtl, boolean paragraph) {
        // Returns before directionWritten is set, so a suppressed renderer never fixes the
        // document direction.
        if (suppressed) {
            return;
        }

        // the document direction is taken from the first call only
        if (!directionWritten) {
            directionWritten = true;
            rtfWriter.rtl = rtl;
        }
        if (rtl) {
            // The character direction word always comes first. The paragraph word is added only
            // when paragraph is set.
            rtfWriter.writeRaw("\\rtlch");
            if (paragraph) {
                rtfWriter.writeRaw("\\rtlpar");
            }
        } else {
            rtfWriter.writeRaw("\\ltrch");
            if (paragraph) {
                rtfWriter.writeRaw("\\ltrpar");
            }
        }
        // Flushes the writer once per call, after the character word and the optional paragraph
        // word have been queued.
        rtfWriter.flushBuffer();
    }

    @Override
    public void endCell() {
        if (suppressed) {
            return;
        }
        // In RTF, an opening brace starts a group. clearLinks writes the closing brace, and the
        // two calls must balance for the output to be well formed.
        rtfWriter.writeRaw("{");
    }

    @Override
    public void clearLinks() {
        if (suppressed) {
            return;
        }
        rtfWriter.writeRaw("}");
    }

    @Override
    public void drawText(String text, int fromX, int fromY) {
        if (suppressed) {
            return;
        }
        rtfWriter.drawString(text, fromX, fromY);

    }

    @Override
    public void drawTextAt(String text, float fromX, float fromY) {
        if (suppressed) {
            return;
        }
        // The casts truncate toward zero. For example, 12.9 becomes 12 and -0.5 becomes 0.
        rtfWriter.drawString(text, (int) fromX, (int) fromY);
    }

    @Override
    public void drawImageLink(CachedImage cachedimage, double x, double y, double width, double height, int structKey, String title, String alt,
                              String lang, String hint, boolean titleVisible) {
        if (suppressed) {
            return;
        }
        try {
            // The writer's last flag is true only when hint is exactly "wmf", matched
            // case-sensitively.
            rtfWriter.drawImage(cachedimage, x, y, width, height, "wmf".equals(hint));
        } catch (IOException e) {
        }
    }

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

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd() {
        if (suppressed) {
            return;
        }
        rtfWriter.setClip(0.0, 0.0, 0.0, 0.0);
    }

    @Override
    public void drawFormField(Element element, int fieldType, Bounds bounds, String value, String name, boolean checked, List<TextToken> options, boolean multiple, boolean readOnly,
                          int topIndex, int alignment, String fontFamily, float fontSize, String usedChars, String title, String lang, String direction) {
    }

    @Override
    public void drawCheckedText(String spaceWidth, boolean fontSizeWrongYet, String paint_unrendered_tags) {
    }

    @Override
    public String beginWatermark(float x, float y, PageSize pageSize, float zoom, float opacity, float layerScale, float angle, boolean print, boolean screen) {
        return null;
    }

    @Override
    public void resetRow() {
    }

    @Override
    public void setBorderDash(boolean dotted, boolean dashed) {
        if (suppressed) {
            return;
        }
        if (dotted != lastDotted || dashed != lastDashed || lineWidth != lastLineWidth) {
        }
    }

    @Override
    public void drawBorder(int left, int top, int right, int bottom) {
        // Passes the four integers to the writer's setMarginAdjust. This call does not check the
        // suppressed flag.
        rtfWriter.setMarginAdjust(left, top, right, bottom);
    }

    @Override
    public void beginTable(RgbaColor background, boolean noBreak, float width, float height, int indent, int marginTop, int marginRight, int marginBottom, String title, String lang,
                              String hint) {
        // The width is truncated to an int, so 1.75 becomes 1.
        rtfWriter.beginTable(background, noBreak, (int) width, indent, marginTop, marginRight, marginBottom);
    }

    @Override
    public void beginRow(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header, String title, float width, float height, String lang, String hint) {
        // Only the cells, background and keep and header flags reach the writer. The title, size,
        // language and hint are dropped.
        rtfWriter.beginRow(cells, background, keepNext, keepTogether, header);
    }

    @Override
    public void beginCell(LayoutState.StructureType type, boolean empty, float lineHeight, String title, float width, float height, String lang, String hint) {
        // Right-to-left is chosen when hint contains "rtl" anywhere. A null value means
        // left-to-right.
        rtfWriter.beginCell(empty, lineHeight, hint != null && hint.contains("rtl"));
    }

    @Override
    public void setBold(boolean skip) {
        // Delegates to the writer's endCell, passing the flag as its skip argument.
        rtfWriter.endCell(skip);
    }

    @Override
    public void clearStyle() {
        // Ends the current row through the writer's endRow.
        rtfWriter.endRow();
    }

    @Override
    public void resetStyle() {
        // Closes the paragraph that beginParagraph or drawRtfText opened.
        rtfWriter.endParagraph();
    }

    /**
     * Opens the paragraph of a block from its frame record (side offsets, half the vertical spacing
     * before and after, background, text alignment) in the block's font; resetStyle closes it. Line spacing
     * stays automatic.
     */
    @Override
    public void drawRtfText(RtfCell cell, FontCacheEntry font, boolean rtl) throws IOException {
        // The frame fields map as follows: size.width is the left offset, size.height is the right
        // offset, and size.spacingY is used for both the top and bottom spacing. A line height of
        // 0 is passed.
        rtfWriter.beginParagraph(false, cell.size.width, cell.size.spacingY, cell.size.height, cell.size.spacingY, 0,
                cell.background, rtl, cell.blockDisplay);
        // Alignment is set after the paragraph is opened, so it applies to that paragraph.
        rtfWriter.setAlignment(cell.textAlign);
        setFont(font);
    }

    @Override
    public boolean hasBlock() {
        // Reports whether the writer still holds a block that has not been written yet.
        return rtfWriter.isBlockUnwritten();
    }

    @Override
    public void beginParagraph(boolean inline, int left, int top, int right, int bottom, float lineHeight, RgbaColor background, String title, float width,
                         float height, String lang, String hint, boolean blockDisplay) {
        // Right-to-left is chosen when hint contains "rtl" as a substring. A null value means
        // left-to-right.
        rtfWriter.beginParagraph(inline, left, top, right, bottom, lineHeight, background, hint != null && hint.contains("rtl"), blockDisplay);
    }

    @Override
    public void endIndent() {
        // Delegates to the writer's endSpan. setUnderline below opens the span with startSpan,
        // passing its inline flag.
        rtfWriter.endSpan();
    }

    @Override
    public void markBreak() {
        rtfWriter.markBreak();
    }

    @Override
    public void setUnderline(boolean inline) {
        rtfWriter.startSpan(inline);
    }

    @Override
    public void startRowGroup() {
        // Delegates to closeGroup. drawGroupText below calls paragraphBreak with its simple flag,
        // and its other arguments are ignored.
        rtfWriter.closeGroup();
    }

    @Override
    public void drawGroupText(boolean simple, String title, float width, float height, String lang, String hint) {
        rtfWriter.paragraphBreak(simple);
    }

    @Override
    public void startTableRow() {
        // Delegates to the writer's beginPage. startTable below delegates to endTable.
        rtfWriter.beginPage();
    }

    @Override
    public void startTable() {
        rtfWriter.endTable();
    }

    @Override
    public void beginList(boolean ordered, int listStyle, int listKey, String title, float width, float height, String lang, String hint) {
        // Defines the list under listKey. drawListItem passes the same key, so its items refer to
        // the list defined here.
        rtfWriter.defineList(ordered, listStyle, listKey);
    }

    @Override
    public void drawListItem(int depth, boolean ordered, String label, int listKey, String title, float width, float height, CssStyle.TextAlign align, String lang, String direction,
                             boolean open) {
        // Unlike the substring checks above, this needs direction to equal "rtl" exactly, so values
        // such as "RTL" count as left-to-right.
        rtfWriter.beginListItem(depth, ordered, label, listKey, "rtl".equals(direction));
    }

    @Override
    public void drawBlock(CssStyle.TextAlign align, boolean banner) {
        // Closes the current list item with the given alignment and banner flag.
        rtfWriter.endListItem(align, banner);
    }

    @Override
    public void beginLink(String url, boolean underline, String title, float width, float height, int mcid, String lang, String hint) {
        // Only the URL and underline flag reach the writer. drawIndexed below ends the link with
        // endLink, passing its own underline flag.
        rtfWriter.beginLink(url, underline);
    }

    @Override
    public void drawIndexed(boolean underline, int mcid) {
        rtfWriter.endLink(underline);
    }

    @Override
    public void setTitle(String title) {
        // The title becomes a bookmark name through startBookmark. setLang below ends a bookmark,
        // passing its name argument to endBookmark.
        rtfWriter.startBookmark(title);
    }

    @Override
    public void setLang(String name) {
        rtfWriter.endBookmark(name);
    }

    @Override
    public void setFontSize(int decoration) {
        // Opens a decoration with the given code. setLineHeight ends it by passing a code to
        // endDecoration.
        rtfWriter.beginDecoration(decoration);
    }

    @Override
    public void setLineHeight(int decoration) {
        rtfWriter.endDecoration(decoration);
    }

    @Override
    public void drawStyle(CssStyle.TextAlign alignment) {
        // Alignment is passed through as given, with no direction handling.
        rtfWriter.setAlignment(alignment);
    }

    @Override
    public void setVerticalAlign(String verticalAlign) {
        // The vertical alignment string is passed to the writer unchanged.
        rtfWriter.setVerticalAlign(verticalAlign);
    }

    @Override
    public void startDocument() {
        // Uses the same pageBreak call as the constructor's branch for an existing writer.
        rtfWriter.pageBreak();
    }

    @Override
    public void endDocument() {
        // Delegates to the writer's lineBreak.
        rtfWriter.lineBreak();
    }

    @Override
    public void startBody() {
        // startBody and endBody switch the writer on and off through enable and disable.
        rtfWriter.enable();
    }

    @Override
    public void endBody() {
        rtfWriter.disable();
    }

    @Override
    public void setNode(RgbaColor color) {
        // Adds the colour to the writer through registerColor without making it current.
        rtfWriter.registerColor(color);
    }

    @Override
    public void openNode(RgbaColor color) {
        // openNode and closeNode both set the highlight colour, each with the colour it is given.
        rtfWriter.setHighlightColor(color);
    }

    @Override
    public RgbaColor getCurrentNode() {
        // Returns the writer's page colour rather than any colour held by this class.
        return rtfWriter.getPageColor();
    }

    @Override
    public void closeNode(RgbaColor color) {
        rtfWriter.setHighlightColor(color);
    }

    @Override
    public void setDepth(int depth) {
        // The driver sets author and title after creating this canvas; the writer prints them when pass 2 begins.
        rtfWriter.setAuthor(this.author);
        rtfWriter.setTitle(this.title);
        // Starts the writer pass numbered by depth, after the author and title have been passed.
        rtfWriter.beginPass(depth);
    }

    @Override
    public void drawNested(int depth, int width, CssStyle.TextAlign align) {
        // Writes an image placeholder at the given depth, with the given width and alignment.
        rtfWriter.writeImagePlaceholder(depth, width, align);
    }

    public void writeTo(OutputStream os) {
        // Finishes the document by closing the writer, which writes to the stream given to the
        // constructor.
        rtfWriter.close();
    }

    /** True while the RTF driver (RtfOutputTarget) writes the header and footer boxes of the second pass. */
    private boolean overlay;

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }
}
