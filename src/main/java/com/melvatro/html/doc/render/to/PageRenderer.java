/*
 * Serves as a base canvas for layout and painting. It extends LayoutState with document metadata
 * (title, author, keywords, ids, actions), pagination state set by the drivers, and many drawing,
 * structure and text hooks that do nothing here or return null, false or a default unless
 * overridden. The vertical position comes from a point built over boxStack and cached in
 * currentBox until beginPage, resetPage or resetCurrentBox drop it. onFinish/onRelease and
 * onPosition/onSplit are save-and-restore pairs over the widths. Each pair saves only when its two
 * fields are zero and restores only when both are positive.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.RectF;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.ProgressTracker;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

public class PageRenderer extends LayoutState {
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
    public static final int STATE_5 = 5;
    public static final int STATE_6 = 6;
    public static final int STATE_7 = 7;
    public static final int STATE_8 = 8;
    public static final int STATE_9 = 9;
    public static final int STATE_10 = 10;
    public static final int STATE_12 = 12;
    public static final int STATE_14 = 14;
    /**
     * Being a set of Float, it holds each distinct border width once, however many sides share it.
     */
    public HashSet<Float> pageBreaks;
    /**
     * Only the second constructor sets this to -1; the first leaves it at 0.
     */
    public float rowHeightOverride;
    public String keywords;
    public String anchorName;
    public String author;
    public String linkTarget;
    public String mediaType;
    protected HashMap<String, String> attributes;
    protected int columnIndex;
    protected boolean hasPendingBreak;
    protected boolean visible;
    public PageSize pageSize;
    public PageMargins pageMargins;
    protected float sliceHeight;
    // the page being drawn: orientation, printable height in layout units, scale, zoom, stroke
    protected boolean landscape;
    protected float contentHeight;
    protected float scale2 = 1f;
    protected float zoom = 1f;
    protected boolean useStroke;
    protected float lineWidth = 1f;
    // the document title, written to the Info dictionary and the XMP packet
    public String title;
    // background of the Graphics2D that custom tags draw through (a page is white)
    protected RgbaColor backgroundColor = new RgbaColor(255, 255, 255);
    /**
     * Tri-state cache for keepTrailingBlankPages: -1 not yet read, 1 when the property is not
     * "true", 0 when it is.
     */
    protected int trailingBlankPagesState = -1;
    /**
     * Both constructors truncate the float height here, so a height of 841.9 gives 841.
     */
    public int startRow;
    protected Stack<GraphicsState> graphicsStates = new Stack<>();
    public Vector<StatusMessage> statusMessages;
    private URL baseUrl;
    /**
     * Stays null until addId receives its first non-empty id.
     */
    protected HashSet<String> ids;

    /**
     * This constructor passes no page index to LayoutState and leaves lineOffset and
     * rowHeightOverride at their defaults.
     */
    public PageRenderer(MELVATRO melvatro, BaseRenderer baseRenderer, float width, float height, Constants.LogLevel logLevel, Vector<StatusMessage> statusMessages) {
        super(melvatro, baseRenderer, width, height);
        this.statusMessages = statusMessages;
        this.visible = true;
        this.startRow = (int) height;
        this.mode = logLevel;
    }

    public PageRenderer(MELVATRO melvatro, BaseRenderer baseRenderer, float width, float height, int pageIndex, int lineOffset, Constants.LogLevel logLevel, Vector<StatusMessage> statusMessages) {
        super(melvatro, baseRenderer, width, height, pageIndex);
        this.lineOffset = lineOffset;
        this.statusMessages = statusMessages;
        this.rowHeightOverride = -1.0f;
        this.visible = true;
        this.startRow = (int) height;
        this.mode = logLevel;
    }

    public boolean isSplittable() {
        return false;
    }

    public void setStyleContext(ProgressTracker elementUtils) {
        this.helper = elementUtils;
    }

    /**
     * Only pageOffset, footnotesHeight and sliceHeight are used; the page number, size, renderer,
     * scale and header and footer heights are ignored. Clearing currentBox makes the next
     * getCurrentY rebuild the position, and nodeIndex grows by one on every call.
     */
    public void beginPage(int pageNumber, PageSize pageSize, BaseRenderer baseRenderer, float scale, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) throws IOException {
        this.lineOffset = pageOffset;
        this.footnotesHeight = footnotesHeight;
        // The current X starts at the slice height, not at 0.
        this.currentX = sliceHeight;
        this.availableWidth = sliceHeight;
        this.currentBox = null;
        this.nodeIndex++;
    }

    /**
     * Does exactly what beginPage does, including the nodeIndex increment, so each reset also
     * counts as a new node.
     */
    public void resetPage(int pageNumber, PageSize pageSize, BaseRenderer baseRenderer, float scale, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) throws IOException {
        this.lineOffset = pageOffset;
        this.footnotesHeight = footnotesHeight;
        this.currentX = sliceHeight;
        this.availableWidth = sliceHeight;
        this.currentBox = null;
        this.nodeIndex++;
    }

    /**
     * Empty hooks such as this one do nothing in this class; a call has effect only where a
     * subclass overrides it.
     */
    public void setKeepTogether(boolean keepTogether) {
    }

    public void finishLine() {
    }

    public void setFirstLine(boolean firstLine) {
    }

    public void flushLine() {
    }

    public void beginInline() {
    }

    public void endInline() {
    }

    public void setPadding(float padding) {
    }

    public void setRowGap(float gap) {
    }

    public void finishPage() throws IOException {
    }

    /**
     * A negative top offset means the content has run past the top of the remaining space.
     */
    public boolean isOverflowing() {
        return getTopOffset() < 0.0f;
    }

    /**
     * The point is built once from boxStack and then reused. Boxes pushed afterwards are not
     * reflected until beginPage, resetPage or resetCurrentBox clears the cache. The lineOffset
     * subtracted when the point is built is added back here.
     */
    @Override
    public float getCurrentY() {
        if (this.currentBox == null) {
            this.currentBox = computeBounds();
        }
        return this.currentBox.getY() + this.lineOffset;
    }

    /**
     * Returns 1, not 0, when there is no pending list, but 0 for an empty list. Otherwise it
     * returns one past the first item whose resolved height exceeds the current Y, or the list
     * size. For heights 10, 40 and 90, a current Y of 5 gives 1, 50 gives 3, and 100 gives 3.
     */
    public int findInsertIndex() throws IOException {
        if (this.pendingItems == null) {
            return 1;
        }
        float currentY = getCurrentY();
        for (int index = 0; index < this.pendingItems.size(); index++) {
            if (currentY < this.pendingItems.get(index).getResolvedHeight()) {
                return index + 1;
            }
        }
        return this.pendingItems.size();
    }

    @Override
    public FloatPoint newOffsetBox() {
        return this.currentBox == null ? new FloatPoint(0.0f, -this.lineOffset) : this.currentBox;
    }

    @Override
    public void resetCurrentBox() {
        if (!isComplete()) {
            this.currentBox = null;
            getCurrentY();
        }
    }

    /**
     * Starts from (0, -lineOffset) and adds every stacked box in order from the bottom of the
     * stack.
     */
    private FloatPoint computeBounds() {
        FloatPoint bounds = new FloatPoint(0.0f, -this.lineOffset);
        for (int index = 0; index < this.boxStack.size(); index++) {
            bounds.add(this.boxStack.get(index));
        }
        return bounds;
    }

    @Override
    public String toString() {
        // Uses newOffsetBox, so printing never fills the currentBox cache.
        return super.toString() + ", (" + newOffsetBox() + ")";
    }

    @Override
    public boolean hasPendingBreak() {
        // Only setPendingBreak writes this flag; setHasPendingBreak writes the inherited complete
        // flag instead.
        return this.hasPendingBreak;
    }

    public final void setPendingBreak(boolean hasPendingBreak) {
        this.hasPendingBreak = hasPendingBreak;
    }

    public boolean isVisible2() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns null here, so callers must handle a missing colour.
     */
    public RgbaColor getColor() {
        return null;
    }

    public void setColor(RgbaColor color) throws IOException {
    }

    public void fillRectD(double x, double y, double width, double height) {
    }

    public void clipShape(Shape shape) {
    }

    public void clearBreaks() {
    }

    /**
     * Returns null here; callers cannot assume a transform exists.
     */
    @Override
    public AffineTransform getTransform() {
        return null;
    }

    public void drawElement(RgbaColor color) throws IOException {
    }

    public void setStroke(Stroke stroke) {
    }

    public RgbaColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(RgbaColor color) {
        this.backgroundColor = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setContentHeight(float contentHeight) {
        this.contentHeight = contentHeight;
    }

    public float getContentHeight() {
        return contentHeight;
    }

    /**
     * This is the setter that stores the document title; setTitle below is an empty hook and
     * leaves the field unchanged.
     */
    public void setDocumentTitle(String title) {
        this.title = title;
    }

    /**
     * The page count the driver worked out, for page sizes and margins that depend on it.
     */
    public int getCurrentPage() {
        // Without a renderer this answers 0, so sizes that depend on the page count see zero
        // pages.
        return renderer == null ? 0 : renderer.totalPages;
    }

    public boolean hasDocumentId() {
        return false;
    }

    public boolean isPaintingDisabled() {
        return false;
    }

    public void fillRect(double x, double y, double width, double height) {
    }

    public void resetWatermark() {
    }

    public void endSection() {
    }

    public void endStructure() {
    }

    public void noOp() {
    }

    /**
     * beginPage and resetPage do not update this field; they take their slice height as a
     * parameter instead.
     */
    public float getSliceHeight() {
        return this.sliceHeight;
    }

    public void setBorderDash(boolean dotted, boolean dashed) {
    }

    public Object getHint(RenderingHints.Key key) {
        return null;
    }

    public void setHint(RenderingHints.Key key, Object value) {
    }

    public void drawRectD(double x, double y, double width, double height) {
    }

    public void drawShape(Shape shape) {
    }

    public void fillShape(Shape shape) {
    }

    public void drawLine(double x1, double y1, double x2, double y2) {
    }

    public void drawLineF(float x1, float y1, float x2, float y2) {
    }

    public void drawPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY, boolean doubleBorder) {
    }

    public void drawBorderSegment(double x, double y, double width, double height, int part, double offsetX, double offsetY, int[] radiiX, int[] radiiY, double topWidth, double bottomWidth, boolean doubleBorder) {
    }

    public void drawOval(double x, double y, double width, double height) {
    }

    public void drawImageBox(RenderSegment gradient, double x, double y, double width, double height) {
    }

    public void drawImage(CachedImage cachedImage, double x, double y, double width, double height, double scale, double scale1, int flags) {
    }

    public void drawPolyline(int[] xCoords, int[] yCoords, int count) {
    }

    public void fillPolygon(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
    }

    public void fillPolygonD(double x, double y, double width, double height, int[] radiiX, int[] radiiY) {
    }

    public void fillRectF(float x, float y, float width, float height) {
    }

    public void setFont(FontCacheEntry cachedFont) throws IOException {
    }

    public void drawText(String text, int counts, int values) throws IOException {
    }

    public void setDirection(boolean rtl, boolean paragraph) {
    }

    public void drawTextAt(String text, float size, float ignored) throws IOException {
    }

    public void setDiagnostics(String diagnostics) {
    }

    public void drawImageLink(CachedImage cachedImage, double x, double y, double width, double height, int structKey, String title, String alt, String lang, String hint, boolean titleVisible) throws IOException {
    }

    public void drawAnchor(int level, String title, String destination, RenderBox target) {
    }

    public void drawLabel(float top, String id) {
    }

    public void drawBox(Bounds bounds, String title) {
    }

    public void drawLinkBox(Bounds bounds, String href, URL baseUrl, String alt) {
    }

    public void drawPair(String type, String script) {
    }

    public void drawResource(Bounds bounds, CachedItem entry, String description, String fileName) throws ForcedTerminationException {
    }

    /**
     * Returns null here, meaning no watermark was begun.
     */
    public String beginWatermark(float x, float y, PageSize pageSize, float zoom, float opacity, float layerScale, float angle, boolean print, boolean screen) throws IOException {
        return null;
    }

    public void resetRow() {
    }

    public void drawCheckedText(String value, boolean textSize, String value2) {
    }

    public void drawFormField(Element element, int fieldType, Bounds bounds, String value, String name, boolean checked, List<TextToken> options, boolean multiple, boolean readOnly, int topIndex, int alignment, String fontFamily, float fontSize, String usedChars, String title, String lang, String direction) {
    }

    public void setOpacity(float alpha) throws IOException {
    }

    public void restoreOpacity() throws IOException {
    }

    /**
     * Null and empty ids are ignored, and one leading '#' is stripped, so "#top" and "top"
     * register the same entry. A lone "#" stores the empty string, which hasId never matches.
     */
    public void addId(String id) {
        if (id == null || id.length() == 0) {
            return;
        }
        if (this.ids == null) {
            this.ids = new HashSet<>();
        }
        if (id.startsWith("#")) {
            id = id.substring(1);
        }
        this.ids.add(id);
    }

    public boolean acceptsId(String str) {
        // Accepts any id, including null.
        return true;
    }

    /**
     * Does nothing, so registered ids are never removed.
     */
    public void removeId(String str) {
    }

    /**
     * str must not be null. Blank input answers false, and the lookup does not strip '#', so
     * hasId("#top") is false even after addId("#top").
     */
    public boolean hasId(String str) {
        if (this.ids == null || "".equals(str.trim())) {
            return false;
        }
        return this.ids.contains(str);
    }

    public boolean isEmpty() {
        return false;
    }

    /** Outline entries are made from the headings (the anchors' test is isRoot). */
    public boolean hasBookmark() {
        return false;
    }

    public boolean isRoot() {
        return false;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLinkTarget(String target) {
        this.linkTarget = target;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public void setColumnIndex(int index) {
        this.columnIndex = index;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setAnchorName(String name) {
        this.anchorName = name;
    }

    /**
     * Writes the inherited complete flag, which resetCurrentBox checks, not the flag that
     * hasPendingBreak reads.
     */
    public void setHasPendingBreak(boolean hasPendingBreak) {
        this.complete = hasPendingBreak;
    }

    /**
     * Saves baseWidth and availableWidth into spacing and minSpacing only when nothing is saved
     * yet, so nested calls keep the first saved pair. The narrowed width subtracts the renderer's
     * element height at the current offset, or 0 without a renderer. The offset is truncated to
     * int before use.
     */
    @Override
    public void onFinish() throws IOException {
        this.inlineFlag = true;
        this.floatFlag = false;
        if (this.spacing == 0.0f && this.minSpacing == 0.0f) {
            int pageNumber = size();
            this.spacing = this.baseWidth;
            this.minSpacing = this.availableWidth;
            int offsetY = (int) (newOffsetBox().getY() + getTopOffset());
            this.resetWidths(this.availableWidth - (this.renderer == null ? 0 : this.renderer.computeElementHeight(this, nextEntryPosition(offsetY), pageNumber, offsetY, 0, (int) this.availableWidth)), 0.0f);
            this.availableWidth = this.baseWidth - this.maxHeight;
        }
    }

    @Override
    public void onRelease() {
        this.inlineFlag = false;
        this.floatFlag = true;
        if (this.spacing > 0.0f && this.minSpacing > 0.0f) {
            resetWidths(this.spacing, this.minSpacing);
            this.spacing = 0.0f;
            this.minSpacing = 0.0f;
        }
    }

    @Override
    public void onPosition(int pageIndex) throws IOException {
        if (this.rawHeight == 0.0f && this.pageFlow == 0.0f) {
            int pageNumber = size();
            float scale = this.baseWidth / pageIndex;
            this.rawHeight = this.baseWidth;
            this.pageFlow = this.availableWidth;
            int offsetY = (int) (newOffsetBox().getY() + getTopOffset());
            resetWidths(pageIndex - (this.renderer == null ? 0 : this.renderer.computeElementHeight(this, nextEntryPosition(offsetY), pageNumber, offsetY, 0, (int) this.availableWidth)), (this.availableWidth / scale) - this.maxHeight);
        }
    }

    @Override
    public void onSplit() {
        // This undoes onPosition and clears the fields so that the next call can save again.
        if (this.rawHeight > 0.0f && this.pageFlow > 0.0f) {
            resetWidths(this.rawHeight, this.pageFlow);
            this.rawHeight = 0.0f;
            this.pageFlow = 0.0f;
        }
    }

    public void beginArtifact(String title, float width, float height, String lang, String hint) {
    }

    public void endArtifact() {
    }

    public void drawBorder(int left, int top, int right, int bottom) {
    }

    public void beginTable(RgbaColor background, boolean noBreak, float width, float height, int indent, int marginTop, int marginRight, int marginBottom, String title, String lang, String hint) {
    }

    public void drawFrame(StructureType type, String title, float width, float height, String lang, String hint) {
    }

    public void beginRow(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header, String title, float width, float height, String lang, String hint) {
    }

    public void beginCell(StructureType type, boolean empty, float lineHeight, String title, float width, float height, String lang, String hint) {
    }

    public void setBold(boolean skip) {
    }

    public void clearStyle() {
    }

    public void resetStyle() {
    }

    public void flushPending() {
    }

    public void drawRtfText(RtfCell rtfState, FontCacheEntry baseFont, boolean currentLineWidth) throws IOException {
    }

    public void drawHeader(RectF rectF) {
    }

    public void beginParagraph(boolean inline, int left, int top, int right, int bottom, float lineHeight, RgbaColor background, String title, float width, float height, String lang, String hint, boolean blockDisplay) {
    }

    public void endCell() {
    }

    public boolean beginFigure(String title, float width, float height, String lang, String hint) {
        return false;
    }

    public void endFigure(boolean tagged) {
    }

    public void clearLinks() {
    }

    public void resetInline() {
    }

    public void endHeader() {
    }

    public void setUnderline(boolean inline) {
    }

    public void startRowGroup() {
    }

    public void drawGroupText(boolean simple, String title, float width, float height, String lang, String hint) {
    }

    public void startTableRow() {
    }

    public void startTable() {
    }

    public void drawColumn(boolean isTrue, int end, int start, int indent, String styleClass, float aligned, float baseY, float endY, String fontPath, String startX) {
    }

    public void beginList(boolean ordered, int listStyle, int listKey, String title, float width, float height, String lang, String hint) {
    }

    public void drawListItem(int depth, boolean ordered, String label, int listKey, String title, float width, float height, CssStyle.TextAlign align, String lang, String direction, boolean open) {
    }

    public void drawBlock(CssStyle.TextAlign x, boolean nl) {
    }

    public void setBlockFlag(boolean b) {
    }

    public void drawPositioned(String title, float width, float height, int mcid, String lang, String hint) {
    }

    public void setIndent(int shift) {
    }

    public void beginLink(String url, boolean underline, String title, float width, float height, int mcid, String lang, String hint) {
    }

    public void drawIndexed(boolean underline, int mcid) {
    }

    public void setTitle(String title) {
    }

    public void setLang(String name) {
    }

    public void setFontSize(int decoration) {
    }

    public void setLineHeight(int decoration) {
    }

    public void drawStyle(CssStyle.TextAlign alignment) {
    }

    public void setVerticalAlign(String verticalAlign) {
    }

    public void startDocument() {
    }

    public void endDocument() {
    }

    public void startBody() {
    }

    public void endBody() {
    }

    public void setNode(RgbaColor color) {
    }

    public void openNode(RgbaColor color) {
    }

    public RgbaColor getCurrentNode() {
        return null;
    }

    public void closeNode(RgbaColor color) {
    }

    public void setDepth(int depth) {
    }

    public void drawNested(int baseX, int baseY, CssStyle.TextAlign align) {
    }

    public void drawRange(int rowCount, int columnCount, int startY, CssStyle.TextAlign align, RgbaColor color2, RgbaColor color22) {
    }

    /**
     * Null until setBaseUrl is called; isLocalAnchor reads it for anchors with text before the
     * '#'.
     */
    public URL getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(URL url) {
        this.baseUrl = url;
    }

    public void drawCustomTag(FloatBox floatBox, CustomTag customTag, float x, float y) throws IOException {
    }

    public void resetTables() {
    }

    public boolean isLocalAnchor(String anchor) {
        // 35 is the character code of '#'. An anchor starting with '#' is local. With text before
        // it, that text must match the end of the base URL, ignoring case: a base URL ending in
        // "doc.html" accepts "DOC.HTML#top". An anchor without '#' is not local.
        int indexOf = anchor.indexOf(35);
        if (indexOf == 0) {
            return true;
        }
        if (indexOf > 0) {
            String[] nodeList2 = anchor.split("#", 2);
            if (this.baseUrl.toString().toLowerCase().endsWith(nodeList2[0].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // Returns true unless the document property asks to keep trailing blank pages.
    public boolean keepTrailingBlankPages(DocumentContext documentContext) {
        if (this.trailingBlankPagesState < 0) {
            if (!"true".equalsIgnoreCase(documentContext.getProperty("melvatro.keep.trailing.blank.pages"))) {
                this.trailingBlankPagesState = 1;
            } else {
                this.trailingBlankPagesState = 0;
            }
        }
        return this.trailingBlankPagesState > 0;
    }

    public void drawRtfRuns(RtfCell[] runs) {
    }

    public void endDocumentBody() {
    }

    /**
     * A display text paired with a value. When no value is given, the value follows the text
     * through every appendText.
     */
    public static class TextToken {
        private String text;
        private String appendable;
        private boolean marked;
        private boolean followText;

        /**
         * A null text becomes "", but the value is copied from the text parameter itself, so with
         * both arguments null the value stays null until appendText runs.
         */
        public TextToken(String text, String appendable, boolean marked) {
            this.text = text;
            this.appendable = appendable;
            this.marked = marked;
            if (text == null) {
                this.text = "";
            }
            if (appendable == null) {
                this.followText = true;
                this.appendable = text;
            }
        }

        /**
         * Joins with one space: a token "Yes" with no value, after appendText("please"), has text
         * and value "Yes please". An explicit value stays unchanged.
         */
        public void appendText(String text) {
            if (this.text == null) {
                this.text = text;
            } else {
                this.text += " " + text;
            }
            if (this.followText) {
                this.appendable = this.text;
            }
        }

        public String getText() {
            return this.text;
        }

        /**
         * Does not update a following value; only appendText keeps the value in step.
         */
        public void setText(String text) {
            this.text = text;
        }

        public String getValue() {
            return this.appendable;
        }

        public void setValue(String value) {
            this.appendable = value;
        }

        public boolean isMarked() {
            return this.marked;
        }

        public String toString() {
            return this.text;
        }
    }

    /**
     * A saved clip, transform and paint of a Graphics2D.
     */
    public static class GraphicsState {
        Shape clip;
        AffineTransform transform;
        Paint paint;

        public GraphicsState(Shape shape, AffineTransform transform, Paint paint) {
            this.clip = shape;
            this.transform = transform;
            this.paint = paint;
        }

        /**
         * Only the non-null parts are applied; a null part leaves the Graphics2D's current setting
         * in place. The transform is set before the clip, so the clip is interpreted in the
         * restored coordinate system.
         */
        public void apply(Graphics2D graphics2D) {
            if (this.transform != null) {
                graphics2D.setTransform(this.transform);
            }
            if (this.clip != null) {
                graphics2D.setClip(this.clip);
            }
            if (this.paint != null) {
                graphics2D.setPaint(this.paint);
            }
        }
    }

    // ---- pagination state and hooks the drivers use ----
    /** Set while a preferred-width pass is repeated at the width the last pass asked for. */
    public boolean forcedLayout;
    /** The break being placed; cleared when the known breaks are applied again. */
    public Placement pendingBox;
    /** Position of the last break applied, and start and height of the last page slice measured. */
    public int lastBreakOffset, lastBreakStart, lastBreakHeight;
    /** A wrapped break zooms its page so that the whole slice fits. */
    public boolean zoomed;
    protected float horizontalPadding;
    /** True while candidate breaks are collected, between clearPageCache and sync. */
    protected boolean measuring;

    /** The layout width: the viewport during width passes, the page content width when paginating. */
    public void setWidthLimit(float width) {
        resetWidths(width, getAvailableWidth());
    }

    public void setHorizontalPadding(float padding) {
        horizontalPadding = padding;
    }

    public void enablePageZoom() {
        zoomed = true;
    }

    public void resetPageZoom() {
        zoomed = false;
    }

    /**
     * Starts the measuring span that sync ends; isMeasuring reports it to the boxes.
     */
    public void clearPageCache() {
        measuring = true;
    }

    public void sync() {
        measuring = false;
    }

    /** Boxes skip drawing-only work (ids, anchors) while breaks are only being measured. */
    public boolean isMeasuring() {
        return measuring;
    }

    /** Drops breaks that fall on the position of the one before, once pagination is done. */
    public void finishLayout() throws IOException {
        // entries must not be empty here. The walk climbs from the break's box to its parent while
        // the break lies at or above the parent's top. Each step moves the test position to the
        // box's top minus its top offset. Reaching the root means only margins stand above the
        // content.
        removeDuplicateEntries();
        // A forced break before content that stands at the top of the first page, with only the
        // margins of its boxes above it, makes no empty first page (PDF and page images alike).
        Placement firstBreak = entries.get(0);
        com.melvatro.html.doc.render.RenderBox2 atTop = firstBreak.forced ? firstBreak.box : null;
        for (int top = firstBreak.getPosition(); atTop != null && atTop.getParent() != null
                && top <= atTop.getParent().getAbsoluteY(); top = atTop.getAbsoluteY() - atTop.getTopOffset())
            atTop = atTop.getParent();
        if (atTop != null && atTop.getParent() == null)
            entries.remove(0);
        // Nor does a forced break after the content at the bottom of the last page, with only the
        // bottom margins (and paddings) of its boxes below it, make an empty last page.
        Placement lastBreak = entries.size() > 1 ? entries.get(entries.size() - 2) : null;
        com.melvatro.html.doc.render.RenderBox2 atEnd = lastBreak != null && lastBreak.forced ? lastBreak.box : null;
        // Climbs while the break lies at or below the parent's bottom (its top plus resolved
        // height). Each step moves the test position to the box's bottom edge including its
        // offsets.
        for (int bottom = atEnd == null ? 0 : lastBreak.getPosition(); atEnd != null && atEnd.getParent() != null
                && bottom >= atEnd.getParent().getAbsoluteY() + atEnd.getParent().getResolvedHeight();
                bottom = atEnd.getAbsoluteY() - atEnd.getTopOffset() + atEnd.getOuterHeight())
            atEnd = atEnd.getParent();
        if (atEnd != null && atEnd.getParent() == null)
            entries.remove(lastBreak);
    }

    /** Anchor boxes are looked up only when ids were registered. */
    public boolean needsAnchorMap() {
        // True after any addId call with a non-empty id, including a lone "#", which stores the
        // empty string.
        return ids != null && !ids.isEmpty();
    }

    /** Document actions (type, JavaScript) the output adds through drawPair when it is written. */
    protected Map<String, String> documentActions;

    public void setProperties(Map<String, String> actions) {
        documentActions = actions;
    }

    /** One entry of the document metadata, written with the document information. */
    public void addMetadata(String key, String value) {
        // Writes into the same map that setAttributes stored, so the caller's map is changed too;
        // a repeated key replaces the earlier value.
        if (attributes == null)
            attributes = new HashMap<String, String>();
        attributes.put(key, value);
    }

    /**
     * Border pass filter of the collapsed-border painting: 0 marks the first pass, which records
     * the border widths in pageBreaks; -1 paints every side with a width; any other value paints
     * only the sides of exactly that width.
     */
    public float borderWidthFilter;

    /** Number of the first page (MELVATRO's initial page number); the drivers number pages from it. */
    protected int firstPageNumber = 1;

    public void setInitialPageNumber(int firstPageNumber) {
        this.firstPageNumber = firstPageNumber;
    }

    /** The height of the page's footnotes, as beginPage or resetPage last received it. */
    protected float footnotesHeight;

    public float getFootnotesHeight() {
        return footnotesHeight;
    }

    /** Anchor name to box, filled by the root box before the bookmarks are laid out. */
    protected Map anchorMap;

    public void collectPageMap(Map anchors) {
        anchorMap = anchors;
    }

    /** Output-kind and paragraph hooks the RTF canvas overrides; other outputs have no paragraphs to end. */
    public boolean isRtf() {
        return false;
    }

    public boolean hasBlock() {
        return false;
    }

    public void endIndent() {
    }

    public void markBreak() {
    }

    /** The document has a bookmarks tree, whose entries are written after pagination. */
    protected boolean outlines;

    /**
     * Stores the value in the outlines field.
     */
    public void setDebug(boolean outlines) {
        this.outlines = outlines;
    }

    /** Stable output: dash gaps are spread from the middle instead of a random dash (RenderBox2). */
    public boolean isPrintingMode() {
        return false;
    }

    /** The text run writes its own text only on flowing-text canvases (RTF). */
    public boolean canRenderText() {
        return isRtf();
    }
}
