/*
 * Turns the renderer's callback stream into an RTF document by forwarding text, paragraph, table,
 * header/footer, font, colour and clip calls to a single RtfWriter that the constructor creates.
 * Most vector drawing callbacks (shapes, lines, fills, boxes, links, anchors) are accepted but
 * write nothing, and isTextOnly/isGraphical tell callers that only textual content is kept. While
 * the suppressed flag is set, the guarded methods return before touching the writer, but the
 * structural forwards from setPadding onward have no such guard. finish closes the writer, so it
 * must come after every other output call.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.HtmlDocumentContext;
import com.melvatro.rtf.RtfCell;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.Config;

import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class RtfDocumentRenderer extends BaseRenderer2 {

    /**
     * The page geometry, margins and combine flag are used only to set up the RtfWriter; output
     * goes to os through that writer, and author and title metadata are written as soon as the
     * writer is available.
     */
    public RtfDocumentRenderer(MELVATRO p, com.melvatro.html.doc.render.to.BaseRenderer parent,
                               OutputStream os, float width, float height, PageSize ps, PageMargins pm, String title,
                               boolean suppressed, Vector<StatusMessage> processingMessages,
                               Config.Flag combine, boolean embed, FileCache cache) {
        super(p, parent, width, height, processingMessages);
        this.title = title;
        this.suppressed = suppressed;
        pageOffset = 0;
        this.height = height;
        this.initialHeight = height;
        renderCount++;
        boolean autoHeight = false;
        pageSize = ps;
        margins = pm;
        // Usable vertical space in scaled units less a fixed 50, e.g. a 842-high page with 72 top
        // and bottom margins and a scale factor of 1 gives (842 - 144) / 1 - 50 = 648.
        maxBlockSize = (pageSize.height - margins.top - margins.bottom) / scaleFactor - 5 * 10;
        // A new writer is created when none exists; otherwise the existing one gets a page break
        // so the new content starts on a fresh page. The flag passed in is true when combine is
        // null or not set.
        if (rtfWriter == null)
            rtfWriter = new RtfWriter(os, indexes.get(0),
                    pageSize, margins, autoHeight, combine == null || !combine.isSet(), embed, cache);
        else
            rtfWriter.pageBreak();
        rtfWriter.setAuthor(author);
        rtfWriter.setTitle(documentTitle);
    }

    /**
     * Sets the writer's field directly, so this only works after the constructor has created the
     * writer.
     */
    public void setTitlePage(boolean titlePage) {
        rtfWriter.titlePage = titlePage;
    }

    @Override
    public void beginPage(int nextSeq, PageSize pageSize, com.melvatro.html.doc.render.to.BaseRenderer child,
                              float nextTextLineHeight, int left, int top, float zoom,
                              float preProcessingForced, float footnotesSize) {
    }

    @Override
    public void beginHeader(boolean parentFooterEnabled) {
        rtfWriter.beginHeader(parentFooterEnabled);
    }

    @Override
    public void endHeader() {
        rtfWriter.endHeader();
    }

    @Override
    public void beginFooter(boolean parentFooterEnabled) {
        rtfWriter.beginFooter(parentFooterEnabled);
    }

    @Override
    public void endFooter() {
        rtfWriter.endFooter();
    }

// ---------------------------------------------------------------

    public String title;
    /**
     * Last colour accepted by setCurrentArea; null until the first non-null colour arrives.
     */
    private RgbColor currentArea;

    private RtfWriter rtfWriter;
    /**
     * Becomes true on the first unsuppressed setDirection call so that only that call sets the
     * writer's rtl default.
     */
    private boolean directionWritten;

    /**
     * Suppresses output from every method that checks it; the table, paragraph and section
     * forwards further down do not check it.
     */
    private boolean suppressed;

    @Override
    public boolean isTextOnly() {
        return true;
    }

// ---------------------------------------------------------------

    @Override
    public void endFrame() {
    }

    @Override
    public void endBlock() {
    }

    /**
     * Delegates to applyIndent, which is empty here, so indentation has no effect on RTF output.
     */
    @Override
    public void setIndent(float maxNestingIndent) {
        applyIndent(maxNestingIndent);
    }

    @Override
    public void applyIndent(float value) {
    }

    @Override
    public void endLine() {
    }

    @Override
    public boolean isGraphical() {
        return false;
    }

    @Override
    public void drawSegment(RenderSegment renderSegment, int left, int top,
                                  int width, int height) {
        if (suppressed)
            return;
    }

    @Override
    public void drawImage(CachedImage image, int left, int top,
                                 int width, int height, int shiftTop, int shiftLeft, int type) {
    }

    /**
     * Falls back to a new black colour on each call when suppressed or before any area has been
     * set, so callers never receive null.
     */
    @Override
    public RgbColor getCurrentArea() {
        if (suppressed || currentArea == null)
            return new RgbColor(0, 0, 0);
        return currentArea;
    }

// ---------------------------------------------------------------

    @Override
    public void setCurrentArea(RgbColor color) {
        // A null colour is ignored, leaving both the stored area and the writer's area unchanged.
        if (suppressed || color == null)
            return;
        currentArea = color;
        rtfWriter.setArea(color);
    }

    @Override
    public void clipRect(int x1, int y1, int x2, int y2) {
        if (suppressed)
            return;
        rtfWriter.setClip(x1, y1, x2, y2);
    }

    @Override
    public void setClip(Shape clip) {
        if (suppressed || clip == null)
            return;
        // The shape's bounding rectangle is passed as origin plus width and height, whereas
        // clipRect passes its four coordinates as given.
        Rectangle r = clip.getBounds();
        rtfWriter.setClip(r.x, r.y, r.width, r.height);
    }

    @Override
    public void resetClip() {
        if (suppressed)
            return;
        // An all-zero clip is what this renderer sends to the writer as "no clip"; clearRect sends
        // the same.
        rtfWriter.setClip(0, 0, 0, 0);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        if (suppressed)
            return null;
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (suppressed)
            return;
    }

// ---------------------------------------------------------------

    @Override
    public void setColor(RgbColor color) {
        if (suppressed)
            return;
    }

// ---------------------------------------------------------------

    @Override
    public void setStroke(Stroke stroke) {
        if (suppressed)
            return;
        // Only a BasicStroke exposes a width; any other Stroke leaves lineWidth at its previous
        // value.
        if (stroke instanceof BasicStroke)
            lineWidth = ((BasicStroke) stroke).getLineWidth();
    }

    @Override
    public void setLineWidth(float width) {
        if (suppressed)
            return;

    }

// ---------------------------------------------------------------

    @Override
    public void endDrawing() {
        if (suppressed)
            return;
    }

// ---------------------------------------------------------------

    @Override
    public void drawEllipse(int x, int y, int width, int height) {
        if (suppressed)
            return;
    }

    @Override
    public void drawShape(Shape shape) {
        if (suppressed)
            return;
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        if (suppressed)
            return;
        // offsets by half the stroke width; the result is not used further
        x += lineWidth / 2;
        y += lineWidth / 2;
    }

    @Override
    public void drawLine(float _x0, float _y0, float _gap, float _length) {
        if (suppressed)
            return;
    }

// ---------------------------------------------------------------

    @Override
    public void drawPolyline(int[] x, int[] y, int lineWidth) {
        if (suppressed)
            return;
    }

    @Override
    public void drawStyledLine(int x0, int y0, int gap, int length,
            int[] pattern, int[] lineWidths, boolean forced) {
        if (suppressed)
            return;
    }

    @Override
    public void fillPolygon(int x0, int y0, int width, int length,
            int[] x, int[] y) {
    }

    @Override
    public void drawPolygon(int x, int y, int dx, int dy,
            int[] pattern, int[] lineWidths) {
        if (suppressed)
            return;
    }

    @Override
    public void drawCurve(int x0, int y0, int x1, int y1, int x2, int y2, int type,
            int[] pattern, int[] lineWidths, int from, int to, boolean forced) {
        if (suppressed)
            return;
    }

// ---------------------------------------------------------------

    @Override
    public void fillRect(int x0, int y0, int width, int height) {
        if (suppressed)
            return;
    }

    @Override
    public void fillRect(float _x0, float _y0, float _gap, float _length) {
        if (suppressed)
            return;
    }

    @Override
    public void setFont(FontCacheEntry font) {
        if (suppressed)
            return;
        rtfWriter.setFont(font);
    }

// ---------------------------------------------------------------

    @Override
    public void setDirection(boolean level, boolean direction) {
        // The direction state is only recorded and written when not suppressed, so a suppressed
        // pass cannot fix the document default.
        if (suppressed)
            return;
        // The first call decides the writer's rtl default; later calls with a different level only
        // emit control words.
        if (!directionWritten) {
            directionWritten = true;
            rtfWriter.rtl = level;
        }
        // Emits the standard RTF character direction word (\rtlch or \ltrch), and the matching
        // paragraph direction word too when direction is true; commitDirection is called after
        // both branches.
        if (level) {
            rtfWriter.write("\\rtlch");
            if (direction)
                rtfWriter.write("\\rtlpar");
        } else {
            rtfWriter.write("\\ltrch");
            if (direction)
                rtfWriter.write("\\ltrpar");
        }
        rtfWriter.commitDirection();
    }

    @Override
    public void openGroup() {
        if (suppressed)
            return;
        // Each group opened here must be closed by closeGroup, or the RTF braces end up
        // unbalanced.
        rtfWriter.write("{");
    }

    @Override
    public void closeGroup() {
        if (suppressed)
            return;
        rtfWriter.write("}");
    }

    private boolean lastFlag;
    private boolean lastDirection;
    private float lastWidth;

    @Override
    public void drawString(String text, int height, int fontVert) {
        if (suppressed)
            return;
        rtfWriter.drawString(text, height, fontVert);
    }

    @Override
    public void drawString(String text, float baseLength, float left) {
        if (suppressed)
            return;
        // The float positions are truncated toward zero, e.g. 12.9 becomes 12.
        rtfWriter.drawString(text, (int) baseLength, (int) left);
    }

    @Override
    public void drawImage(CachedImage image, int width, int height,
                                 int rotate, int descent, int gap, String wrapLevel, String targetId, String extImage,
                                 String anchor, boolean shapesInput) {
        if (suppressed)
            return;
        try {
            // The last flag is true only when anchor is exactly "wmf"; a null anchor gives false
            // without an exception.
            rtfWriter.drawImage(image, width, height, rotate, descent, "wmf".equals(anchor));
        } catch (ForcedTerminationException e) {
            // ignore ForcedTerminationException
        }
    }

    @Override
    public void drawBox(int start, String endcap, String joint, RenderBox borders) {
    }

    @Override
    public void markPosition(float width, String value) {
    }

    @Override
    public void addAnchor(HtmlDocumentContext cssSource, String panel) {
    }

    @Override
    public void addLink(HtmlDocumentContext cs, String bg,
                                 URL url, String pos) {
    }

    @Override
    public void setProperty(String color, String gradient) {
    }

    @Override
    public void addAttachment(HtmlDocumentContext lineString,
                                 CachedItem cachedItem, String padding, String direction) {
    }

    @Override
    public void onSeparator() {
    }

// ---------------------------------------------------------------

    @Override
    public void clearRect() {
        if (suppressed)
            return;
        rtfWriter.setClip(0, 0, 0, 0);
    }

    @Override
    public void drawTable(DocElement table, int startY,
            HtmlDocumentContext startContext,
            String headCaption, String headCaptionDir,
            boolean direction, List<Entry> fixedLayoutEntries,
            boolean collapsedBorders, boolean rtl, int removeHeight,
            int modify, String minWidth, float maxReplacement,
            String variant, String encryptionKey, String evaluation, String evaluationEngine) {
    }

    @Override
    public void writeMarker(String insets, boolean clearBefore, String clearAfter) {
    }

    @Override
    public String layoutPage(float minWidth,
                                       float maxWidth, PageSize pageSize, float clearX,
                                       float clearY, float marginWidth, float marginHeaders, boolean marginRequested,
                                       boolean checkPosition) {
        return null;
    }

    @Override
    public void onPageBreak() {
    }

    @Override
    public void checkState(boolean structKids, boolean fullColor) {
        if (!suppressed && (structKids != lastDirection || fullColor != lastFlag
                || lineWidth != lastWidth)) {
            return;
        }
    }

    /**
     * This and the structural methods after it forward to the writer without checking suppressed.
     */
    @Override
    public void setPadding(int edgeColor, int insetColor, int length, int wrapDirection) {
        rtfWriter.setPadding(edgeColor, insetColor, length, wrapDirection);
    }

    @Override
    public void beginCell(RgbColor bgColor, boolean maxDepth, float data,
                                  float nestingIndent, int docDir, int linkDepth, int page, int index,
                                  String name, String pattern, String defaultPattern) {
        // The float data is truncated to int; nestingIndent, name and both patterns are not passed
        // on.
        rtfWriter.beginCell(bgColor, maxDepth, (int) data, docDir, linkDepth, page, index);
    }

    @Override
    public void beginRow(RtfCell[] cells, RgbColor bgColor,
            boolean lineBreaks, boolean sized, boolean sized_clip, String alignH, float alignX,
            float alignY, String pageFooterRtfTemplate, String pageHeaderRtfTemplate) {
        rtfWriter.beginRow(cells, bgColor, lineBreaks, sized, sized_clip);
    }

    @Override
    public void beginTable(PageLayout.Section l, boolean isLandscape,
            float margin, String direction, float width, float height,
            String template, String ref) {
        // Right-to-left is inferred from ref containing "rtl" anywhere, e.g. "dir-rtl" gives true
        // and a null ref gives false; the direction parameter is not used.
        rtfWriter.beginTable(isLandscape, margin, ref != null && ref.contains("rtl"));
    }

    @Override
    public void endRow(boolean rtl) {
        rtfWriter.endRow(rtl);
    }

    @Override
    public void endTable() {
        rtfWriter.endTable();
    }

    @Override
    public void endCell() {
        rtfWriter.endCell();
    }

    @Override
    public void beginParagraph(boolean important, int firstLineIndent,
            int visibilityVisible, int indentLevel, int current, float size,
            RgbColor color, String u, float rtlRatio,
            float heightRatio, String key, String curve, boolean ltr) {
        // The right-to-left flag comes from curve containing "rtl", and null gives false; u,
        // rtlRatio, heightRatio and key are dropped.
        rtfWriter.beginParagraph(important, firstLineIndent, visibilityVisible,
                indentLevel, current, size, color, curve != null && curve.contains("rtl"), ltr);
    }

    @Override
    public void beginSection() {
        rtfWriter.beginSection();
    }

    @Override
    public void endSection() {
        rtfWriter.endSection();
    }

    @Override
    public void setPageBreakFlag(boolean breakFlag) {
        rtfWriter.setPageBreakFlag(breakFlag);
    }

    @Override
    public void endGroup() {
        rtfWriter.endGroup();
    }

    @Override
    public void beginBox(boolean rtl, String style, float line_center,
            float line_right, String padding, String color) {
        rtfWriter.beginBox(rtl);
    }


    @Override
    public void finishWriter() {
        rtfWriter.finish();
    }

    @Override
    public void resetWriter() {
        rtfWriter.reset();
    }

    @Override
    public void writeListTemplate(boolean autoSize, int leftPadding, int top,
            String listType, float left, float right, String leftMarginOfNumber, String charset) {
        rtfWriter.writeListTemplate(autoSize, leftPadding, top);
    }

    @Override
    public void drawParagraphStyle(int lineWidth, boolean disableAutoHeight, String top,
            int left, String right, float o, float firstWidth, String lastWidth, String segment) {
        // Unlike beginTable and beginParagraph, segment must equal "rtl" exactly to turn
        // right-to-left on.
        rtfWriter.writeParagraphStyle(lineWidth, disableAutoHeight, top, left, "rtl".equals(segment));
    }

    @Override
    public void endParagraph(StyleDeclaration.TextAlign summary, boolean title) {
        rtfWriter.endParagraph(summary, title);
    }

    @Override
    public void writeLinkStart(String text, boolean frame, String tag, float theta, float preprocessingOffset, int startHeight, String pos, String slope) {
        // Only the text and frame flag reach the writer; position, angle and offsets are dropped.
        rtfWriter.writeLinkStart(text, frame);
    }

    @Override
    public void writeLinkEnd(boolean y, int titleDepth) {
        rtfWriter.writeLinkEnd(y);
    }

    @Override
    public void writeLiteral(String frameTopAdjust) {
        rtfWriter.writeLiteral(frameTopAdjust);
    }

    @Override
    public void writeToken(String STYLE_BACKGROUND_COLOR) {
        rtfWriter.writeToken(STYLE_BACKGROUND_COLOR);
    }

    @Override
    public void setNestingLevel(int nestingLevel) {
        rtfWriter.setNestingLevel(nestingLevel);
    }

    @Override
    public void setIndentLevel(int times) {
        rtfWriter.setIndentLevel(times);
    }

    @Override
    public void setAlignment(StyleDeclaration.TextAlign justify) {
        rtfWriter.setAlignment(justify);
    }

    @Override
    public void writeText(String t) {
        rtfWriter.writeText(t);
    }

    @Override
    public void writePageBreak() {
        // Same writer call the constructor uses when reusing an existing writer.
        rtfWriter.pageBreak();
    }

    @Override
    public void writeParagraphBreak() {
        rtfWriter.writeParagraphBreak();
    }

    @Override
    public void enable() {
        rtfWriter.enable();
    }

    @Override
    public void disable() {
        rtfWriter.disable();
    }

    @Override
    public void setHighlightColor(RgbColor color) {
        rtfWriter.setHighlightColor(color);
    }

    @Override
    public RgbColor getWriterArea() {
        return rtfWriter.getArea();
    }

    @Override
    public void setBackgroundColor(RgbColor color) {
        rtfWriter.setBackgroundColor(color);
    }

    @Override
    public void writeHeader(int level) {
        rtfWriter.writeHeader(level);
    }

    @Override
    public void setCellAlignment(int familyId, int leafN, StyleDeclaration.TextAlign justify) {
        rtfWriter.setCellAlignment(familyId, leafN, justify);
    }

    /**
     * The stream argument is not used; the writer closes the stream it was built with, and no
     * further calls should reach the writer after this.
     */
    public void finish(java.io.OutputStream os) {
        rtfWriter.close();
    }

}
