/*
 * Turns the layout engine's rendering calls into RTF by passing them to a single RtfWriter that
 * the constructor creates. Text, block, table, section, form-field, image and document-metadata
 * calls go to the writer, mostly with some arguments dropped or narrowed. Most vector-graphics
 * calls produce no output. Rectangles and shape bounds go out as writer fill calls. The skipOutput
 * flag is fixed at construction from skipInitialPage. It makes the drawing, font and string
 * methods return early, but the text-layout methods from drawTextRect onward ignore it. State
 * shared across calls is the last position, the recorded stroke width and a one-time latch for the
 * writer's text flag.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.ImageData;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.DocNode;
import com.melvatro.rtf.RtfRun;
import com.melvatro.rtf.RtfWriter;
import com.melvatro.util.Utils;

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
 * Renderer variant that writes through RtfWriter; it inherits the page geometry, scale, stroke
 * width and metadata fields it sets from BaseRenderer2.
 */
public class RtfRenderer extends BaseRenderer2
{

    /**
     * Receives the fileName constructor argument unchanged.
     */
    public String documentTitle;

    /**
     * Last position accepted by setPosition; stays null until then, and getCurrentPosition
     * substitutes a new RgbColor(0, 0, 0) while it is null.
     */
    private RgbColor currentPosition;
    /**
     * Target of every forwarded call; built once in the constructor, so all methods assume it is
     * non-null.
     */
    private RtfWriter rtfWriter;

    /**
     * Latches on the first beginText that runs with output enabled, so only that call's flag
     * reaches the writer's textFlag field.
     */
    private boolean textFlagApplied;
    /**
     * Compared against the solid argument in updateState.
     */
    private boolean dashed;
    /**
     * Compared against the doDashed argument in updateState.
     */
    private boolean lastDashed;

    /**
     * Compared against the inherited strokeWidth in updateState.
     */
    private float lineWidth;
    /**
     * When true, the graphics, font and string methods return before reaching the writer; it is
     * assigned only in the constructor.
     */
    private boolean skipOutput;

    /**
     * Sets up page geometry, then creates the writer with the caller's stream, the first default
     * font size, page size, margins and cache.
     */
    public RtfRenderer(MELVATRO melvatro, BaseRenderer prev, OutputStream outStr, float deviceWidth,
                       float deviceHeight, PageSize pageSize, PageMargins margins, String fileName,
                       boolean skipInitialPage, Vector<StatusMessage> statusMessages, Utils.Mode mode,
                       boolean debugMode, FileCache fileCache)
    {
        // The superclass receives the device size and the shared status message list; the
        // RTF-specific geometry is filled in below.
        super(melvatro, prev, deviceWidth, deviceHeight, statusMessages);

        this.documentTitle = fileName;

        // A renderer built with skipInitialPage true keeps skipOutput for its whole life, because
        // no method clears it.
        this.skipOutput = skipInitialPage;

        offset = 0;
        originalHeight = deviceHeight;
        this.deviceHeight = deviceHeight;
        // Each constructed renderer advances the inherited page counter by one.
        pageCounter++;

        // Always false here, so the writer is never created in compact mode by this constructor.
        boolean compactMode = false;
        this.pageSize = pageSize;

        this.margins = margins;
        // Usable height in layout units: page height minus top and bottom margins, divided by
        // scale, less a fixed 50; for example a height of 842, margins of 72 and 72 and scale 1
        // give (842 - 144) / 1 - 50 = 648.
        usableHeight = (this.pageSize.height - this.margins.top - this.margins.bottom) / scale - 50;

        // The writer flag is true when mode is null or when mode is neither enabled nor forced; an
        // enabled or a forced mode gives false.
        if (rtfWriter == null)
            rtfWriter = new RtfWriter(
                    outStr,
                    defaultFontSizes.get(0),
                    pageSize,
                    margins,
                    compactMode,
                    mode == null || (!mode.isEnabled() && !mode.isForced()),
                    debugMode,
                    fileCache
            );
        else rtfWriter.reset();

    }

    /**
     * Returns whatever list the writer holds.
     */
    public List<RtfWriter.Item> getItems()
    {
        return this.rtfWriter.getItems();
    }

    /**
     * Writes the writer's rtfFlag field directly rather than through a setter.
     */
    public void setRtfFlag(boolean b)
    {
        rtfWriter.rtfFlag = b;
    }

    /**
     * Has no body, so page starts never reach the writer; only endPage marks page boundaries in
     * the output.
     */
    @Override
    public void beginPage(int i, PageSize pageSize, BaseRenderer prev, float zoom, int pageIndex, int pageCount, float width, float height, float totalTime)
    {

    }

    @Override
    public void setTextFlag(boolean b)
    {
        rtfWriter.setTextFlag(b);
    }

    @Override
    public void endPage()
    {
        rtfWriter.endPage();
    }

    @Override
    public void setItalic(boolean italic)
    {
        rtfWriter.setItalic(italic);

    }

    @Override
    public void endDocument()
    {
        rtfWriter.closeDocument();
    }

    @Override
    public boolean supportsText()
    {
        return true;
    }

    @Override
    public boolean supportsGraphics()
    {
        return true;
    }

    @Override
    public void endRow()
    {
    }

    @Override
    public void reset()
    {
    }

    /**
     * Routes to onScale, which has an empty body, so font scaling has no effect on the RTF output.
     */
    @Override
    public void setFontScale(float factor)
    {
        onScale(factor);
    }

    @Override
    public void onScale(float factor)
    {
    }

    @Override
    public void flushPending()
    {

    }

    @Override
    public boolean isInteractive()
    {
        return false;
    }

    /**
     * Produces no output whether or not skipOutput is set.
     */
    @Override
    public void drawPathArea(RgbColor color, int x1, int y1, int x2, int y2)
    {
        if (skipOutput)
            return;
    }

    /**
     * Has no body; embedded images are written only through drawEmbeddedImage.
     */
    @Override
    public void drawImage(ImageData imageData, int i, int j, int w, int h, int m, int imageX, int imageY)
    {

    }

    @Override
    public RgbColor getCurrentPosition()
    {
        // A stored position is returned only while output is enabled; otherwise the caller gets a
        // fresh RgbColor(0, 0, 0).
        if (!skipOutput && currentPosition != null)
            return currentPosition;
        return new RgbColor(0, 0, 0);
    }

    /**
     * Stores the position and moves the writer to it; with skipOutput set neither happens, so
     * currentPosition stays null.
     */
    @Override
    public void setPosition(RgbColor position)
    {
        if (skipOutput)
            return;
        currentPosition = position;
        rtfWriter.moveTo(position);
    }

    @Override
    public void fillRect(int x, int y, int w, int h)
    {
        if (skipOutput)
            return;
        rtfWriter.fillRect(x, y, w, h);

    }

    /**
     * Writes the shape as its integer bounding box, so an ellipse at (5, 5) sized 10 by 10 becomes
     * a filled rectangle 5, 5, 10, 10; a null shape writes nothing.
     */
    @Override
    public void fillShape(Shape shape)
    {
        if (skipOutput)
            return;
        if (shape != null)
        {
            Rectangle bounds = shape.getBounds();
            rtfWriter.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * Sends the writer a fill with zero position and zero size; clearRect below sends the same
     * call.
     */
    @Override
    public void resetClip()
    {
        if (skipOutput)
            return;
        rtfWriter.fillRect(0, 0, 0, 0);
    }

    @Override
    public Object getHint(RenderingHints.Key key)
    {
        if (skipOutput)
            return null;
        return null;
    }

    @Override
    public void setHint(RenderingHints.Key key, Object value)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void moveTo(RgbColor position)
    {
        if (skipOutput)
            return;
    }

    /**
     * Only a BasicStroke updates the inherited strokeWidth; any other Stroke implementation leaves
     * the previous width in place.
     */
    @Override
    public void setStroke(Stroke stroke)
    {
        if (skipOutput)
            return;
        if (stroke instanceof BasicStroke)
            strokeWidth = ((BasicStroke) stroke).getLineWidth();
    }

    @Override
    public void setMiterLimit(float limit)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void closePath()
    {
        if (skipOutput)
            return;
    }

    @Override
    public void clipRect(int x, int y, int w, int h)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void clipShape(Shape shape)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawOval(int x, int y, int w, int h)
    {
        if (skipOutput)
            return;
        // outline inset by half the stroke width; not rendered to RTF
        int insetX = (int) (x + strokeWidth / 2);
        // The float sum is truncated when cast to int, so x = 10 with strokeWidth 3 gives 11
        // rather than 11.5.
        int insetY = (int) (y + strokeWidth / 2);
    }

    @Override
    public void drawFloatRect(float x, float y, float w, float h)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawPolygon(int[] polyx, int[] polyy, int n)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawPolyline(int minx, int miny, int w, int h, int[] polyx, int[] polyy, boolean limitNodes)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawPolygonOutline(int minx, int miny, int w, int h, int[] polyx, int[] polyy)
    {
    }

    @Override
    public void fillPolygon(int x, int y, int w, int h, int[] polyx, int[] polyy)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawCurve(int startx, int starty, int controlx1,
                          int controly1, int controlx2, int controly2,
                          int endx, int[] xPoints, int[] yPoints,
                          int x, int y, boolean fill)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void fillOval(int x, int y, int w, int h)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void fillFloatRect(float x, float y, float w, float h)
    {
        if (skipOutput)
            return;
    }

    @Override
    public void setFont(FontCacheEntry font)
    {
        if (skipOutput)
            return;
        rtfWriter.setFont(font);
    }

    /**
     * The secondary argument is not used.
     */
    @Override
    public void beginText(boolean b, boolean secondary)
    {
        if (skipOutput)
            return;

        // the text flag is passed to the writer only on the first call
        if (!textFlagApplied)
        {
            textFlagApplied = true;
            rtfWriter.textFlag = b;
        }
        // Runs on every enabled call, including the calls after the text flag has latched.
        rtfWriter.updateState();
    }

    @Override
    public void flushText()
    {
        if (skipOutput)
            return;
    }

    @Override
    public void endTextBlock()
    {
        if (skipOutput)
            return;
    }

    @Override
    public void drawString(String s, int i, int j)
    {
        if (skipOutput)
            return;
        rtfWriter.drawString(s, i, j);
    }

    /**
     * Casting truncates toward zero, so a position of (12.9, -0.5) reaches the writer as (12, 0).
     */
    @Override
    public void drawStringF(String s, float i, float j)
    {
        if (skipOutput)
            return;
        rtfWriter.drawString(s, (int) i, (int) j);
    }

    /**
     * Only position, extent, the image data and a WMF flag reach the writer; cls, id, src, style
     * and the link flag are dropped.
     */
    @Override
    public void drawEmbeddedImage(ImageData imageData, int x, int y, int r, int b, int cls,
                                  String id, String src, String style, String type, boolean hasLinkString)
    {
        if (skipOutput)
            return;
        try
        {
            // The type test is an exact, case-sensitive match on "wmf", and a null type gives
            // false.
            rtfWriter.drawEmbeddedImage(imageData, x, y, r, b, "wmf".equals(type));
        } catch (ForcedTerminationException ignore)
        {

        }
    }

    @Override
    public void drawFormField(int type, String name, String value, RenderBox renderBox)
    {

    }

    @Override
    public void setRotation(float angle, String align)
    {
    }

    @Override
    public void addLink(DocNode node, String s)
    {

    }

    @Override
    public void addUrlLink(DocNode node, String s, URL targetURL, String target)
    {

    }

    @Override
    public void addAnchor(String name, String ext)
    {
    }

    @Override
    public void addImageLink(DocNode node, CachedItem cachedItem, String target, String targetURL)
    {
    }

    @Override
    public void beginLinks()
    {
    }

    @Override
    public void clearRect()
    {
        if (skipOutput)
            return;
        rtfWriter.fillRect(0, 0, 0, 0);
    }

    @Override
    public void drawElementBox(DocElement docElement, int i, DocNode node,
                               String backgroundColor, String backgroundImageURI, boolean separatedBorders,
                               List<BaseRenderer2.Marker> markers, boolean mirror, boolean addBorder, int x, int y, String cls,
                               float scale, String style, String id, String linkString, String offset)
    {
    }

    @Override
    public void addBookmark(String title, boolean withinSeqment, String targetY)
    {

    }

    @Override
    public String beginFormField(float x, float y, PageSize pageSize, float w, float h, float m,
                                 float margin, boolean withinSequent, boolean textArea)
    {
        return null;
    }

    @Override
    public void endFrame()
    {

    }

    @Override
    public void updateState(boolean doDashed, boolean solid)
    {
        if (skipOutput)
            return;
        if (doDashed != lastDashed ||
                solid != dashed ||
                strokeWidth != lineWidth)
        {

        }
    }

    /**
     * From here to the end of the class no method checks skipOutput, so text, block, table and
     * section calls reach the writer even when drawing is suppressed.
     */
    @Override
    public void drawTextRect(int x, int y, int r, int b)
    {
        rtfWriter.drawTextRect(x, y, r, b);
    }

    /**
     * The height is cast to int, and asc, textAlign, backgroundColor and verticalAlign are not
     * forwarded.
     */
    @Override
    public void drawTextLine(RgbColor position, boolean endOfLine, float h, float asc, int idl,
                             int prevFlag, int wordSpacing, int letterSpacing, String textAlign, String backgroundColor,
                             String verticalAlign)
    {
        rtfWriter.drawTextLine(position, endOfLine, (int) h, idl, prevFlag, wordSpacing, letterSpacing);
    }

    @Override
    public void drawRtfRuns(RtfRun[] runs)
    {
        rtfWriter.drawRtfRuns(runs);
    }

    /**
     * Only the runs, position and the three flags are passed on; alignment, spacing, height and
     * vertical alignment are dropped.
     */
    @Override
    public void drawRtfText(RtfRun[] runs, RgbColor position, boolean text, boolean last, boolean forNumber, String textAlign, float letterSpacing, float wordSpacing, String height, String verticalAlign)
    {
        rtfWriter.drawRtfText(runs, position, text, last, forNumber);
    }

    @Override
    public void drawBlock(PageLayout.StructureTag tag, boolean block, float indent, String align,
                          float blockIndent, float f, String textAlign, String direction)
    {
        // The right-to-left flag is a case-sensitive substring test, so "rtl" gives true, "ltr"
        // gives false and a null direction gives false.
        rtfWriter.drawBlock(block, indent, direction != null && direction.contains("rtl"));
    }

    @Override
    public void setUnderlineFlag(boolean b)
    {
        rtfWriter.setUnderlineFlag(b);
    }

    @Override
    public void finishPrivate()
    {
        rtfWriter.finishPrivate();
    }

    @Override
    public void closeStream()
    {
        rtfWriter.closeStream();
    }

    @Override
    public void setRtfFont(RtfRun run, FontCacheEntry font, boolean forTaa)
    {
        rtfWriter.setRtfFont(run, font, forTaa);
    }

    /**
     * Passes the same substring-based right-to-left flag as drawBlock and drops style, left, right
     * and textAlign.
     */
    @Override
    public void drawRtfBox(boolean block, int number, int width, int space, int indent, float f,
                           RgbColor position, String style, float left, float right, String textAlign,
                           String direction, boolean forList)
    {
        rtfWriter.drawRtfBox(block, number, width, space, indent, f, position, direction != null && direction.contains("rtl"), forList);
    }

    @Override
    public void flushOutput()
    {
        rtfWriter.flushOutput();
    }

    @Override
    public void closeOutput()
    {
        rtfWriter.closeOutput();
    }

    @Override
    public void setTableFlag(boolean b)
    {
        rtfWriter.setTableFlag(b);
    }

    @Override
    public void endBlock()
    {
        rtfWriter.endBlock();
    }

    @Override
    public void setSectionFlag(boolean b, String colCount, float colPad, float colHeight,
                               String justification, String direction)
    {
        // Only the on/off flag is forwarded; column count, padding, height, justification and
        // direction are not.
        rtfWriter.setSectionFlag(b);
    }

    @Override
    public void endSection()
    {
        rtfWriter.endSection();
    }

    @Override
    public void finishSection()
    {
        rtfWriter.finishSection();
    }

    @Override
    public void drawTextField(String id, float width, float height, int type, String value, String viewable)
    {
        // Width and height are not forwarded to the writer.
        rtfWriter.drawTextField(id, type, value, viewable);
    }

    @Override
    public void setColumnCount(int i)
    {
        rtfWriter.setColumnCount(i);
    }

    @Override
    public void drawImageBox(boolean notEmpty, int w, int h, String target, float lSpace, float rSpace, String align, String verticalAlign)
    {
        // Uses -1 as the index when the caller supplies none.
        drawImageBoxIndexed(notEmpty, w, h, -1, target, lSpace, rSpace, align, verticalAlign);
    }

    @Override
    public void drawImageBoxIndexed(boolean notEmpty, int w, int h, int i, String target, float lSpace, float rSpace, String align, String verticalAlign) {
        // The left space is truncated to int while the right space stays a float, and target,
        // align and verticalAlign are dropped.
        rtfWriter.drawImageBox(notEmpty, w, h, i, (int) lSpace, rSpace);
    }

    @Override
    public void drawCellBox(int i, boolean s, String textAlign, int x, String verticalAlign,
                            float width, float height, String backgroundColor, String direction)
    {
        // This test requires direction to equal "rtl" exactly, so "rtl " gives false here although
        // drawBlock's substring test would give true.
        rtfWriter.drawCellBox(i, s, textAlign, x, height, "rtl".equals(direction));
    }

    @Override
    public void drawRowBox(StyleDeclaration.TextAlign align, boolean b)
    {
        rtfWriter.drawRowBox(align, b);
    }

    @Override
    public void drawNamedBox(String title, boolean first_line, String id, float indent,
                             float tab_indent, int width, String style, String mode)
    {
        // The box is sent as the writer's beginText with the title and first-line flag; the other
        // arguments are dropped.
        rtfWriter.beginText(title, first_line);
    }

    @Override
    public void setStatus(boolean truncate, int position)
    {
        // The position argument is not forwarded.
        rtfWriter.setStatus(truncate);
    }

    @Override
    public void setSourceName(String sourceName)
    {
        rtfWriter.setSourceName(sourceName);
    }

    @Override
    public void setFileName(String fileName)
    {
        rtfWriter.setFileName(fileName);
    }

    @Override
    public void setPageNumber(int pageNumber)
    {
        rtfWriter.setPageNumber(pageNumber);
    }

    @Override
    public void setPageCount(int pageCount)
    {
        rtfWriter.setPageCount(pageCount);
    }

    @Override
    public void drawGroup(StyleDeclaration.TextAlign textAlign)
    {
        rtfWriter.drawGroup(textAlign);
    }

    @Override
    public void drawLabel(String s)
    {
        rtfWriter.drawLabel(s);
    }

    @Override
    public void beginRtf()
    {
        // Passes through to the writer's resetRtf.
        rtfWriter.resetRtf();
    }

    @Override
    public void commitFor()
    {
        // Calls the same writer reset that the constructor's reuse branch calls.
        rtfWriter.reset();
    }

    @Override
    public void flushBlock()
    {
        rtfWriter.flushBlock();
    }

    @Override
    public void flushRuns()
    {
        rtfWriter.flushRuns();
    }

    @Override
    public void moveToPoint(RgbColor position)
    {
        rtfWriter.moveToPoint(position);
    }

    @Override
    public void drawFromPoint(RgbColor position)
    {
        rtfWriter.drawFromPoint(position);
    }

    @Override
    public RgbColor getEndPosition()
    {
        return rtfWriter.getEndPosition();
    }

    @Override
    public void setEndPosition(RgbColor position)
    {
        rtfWriter.setEndPosition(position);
    }

    @Override
    public void setColumn(int columnNumber)
    {
        rtfWriter.setColumn(columnNumber);
    }

    @Override
    public void drawPair(int start, int end, StyleDeclaration.TextAlign first)
    {
        rtfWriter.drawPair(start, end, first);
    }

    @Override
    public void drawTriple(int start, int end, int count, StyleDeclaration.TextAlign first,
                           RgbColor margins, RgbColor padding)
    {
        rtfWriter.drawTriple(start, end, count, first, margins, padding);
    }

    public void writeTo(OutputStream outputStream) throws IOException
    {
        // Output goes through the writer, which received its stream at construction.
        rtfWriter.writeTo();
    }

    /**
     * This and the four metadata setters below store the value in the inherited field and also
     * hand it to the writer.
     */
    @Override
    public void setSubject(String subject)
    {
        this.subject = subject;
        rtfWriter.setSubject(subject);
    }

    @Override
    public void setAuthor(String author)
    {
        this.author = author;
        rtfWriter.setAuthor(author);
    }

    @Override
    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
        rtfWriter.setKeywords(keywords);
    }

    @Override
    public void setCreator(String creator)
    {
        this.creator = creator;
        rtfWriter.setCreator(creator);
    }

    @Override
    public void setProducer(String producer)
    {
        this.producer = producer;
        rtfWriter.setProducer(producer);
    }

    /**
     * Declared only on this class rather than as an override, so callers need an RtfRenderer
     * reference to use it.
     */
    public void setOrigin(RgbColor origin)
    {
        rtfWriter.setOrigin(origin);
    }
}
