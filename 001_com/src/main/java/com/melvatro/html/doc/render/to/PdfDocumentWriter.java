/*
 * Adapts the renderer's drawing, page and structure-tagging calls to a TaggedPdfBuilder, which it
 * creates lazily in the first startPage or beginWatermark. Most methods forward to that builder,
 * so they need one of those two calls to have run first. The writer keeps its own state beside the
 * builder: the current color, an AffineTransform that is saved and restored with the base
 * stateStack, a cache of the last line style, a linkActive flag that suppresses marked content,
 * and a set of declared ids. Pages run through startPage, the breakPage variants and finishPage,
 * and writeTo fills the document info and writes the bytes with the password and permissions.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.util.HtmlDocumentContext;
import com.melvatro.html.doc.util.Rect;
import com.melvatro.pdf.builder.TaggedPdfBuilder;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.svg.parser.SvgStroke;
import com.melvatro.util.ParameterSet;
import com.melvatro.util.RenderHooks;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Renderer that turns layout output into a tagged PDF through TaggedPdfBuilder; geometry fields
 * such as pageSize, pageInsets, contentHeight, scale and nextOffset come from the base class.
 */
public class PdfDocumentWriter extends BaseRenderer2 {

    /**
     * Null until startPage or beginWatermark creates it; getPdfBuilder exposes the same object
     * typed as PdfContext.
     */
    public TaggedPdfBuilder pdfBuilder;
    /**
     * Starts as black; setColor stores any value here, including null.
     */
    private RgbColor color = new RgbColor(0, 0, 0);

    /**
     * Passed to the builder on creation, used by writeText to resolve font metrics and by
     * isDocumentIdSet to read context properties.
     */
    private FontCache fontCache;

    // -1: not checked yet, 0: no document id, 1: document id present
    private int documentIdState = -1;

    /**
     * Created on the first non-empty addId; while it is null, isIdDefined answers false for every
     * selector.
     */
    private HashSet<String> ids;

    /**
     * Null until set; setPermissions substitutes the literal "empty" when no password was given,
     * and writeTo hands this value to the builder.
     */
    private String userPassword;
    /**
     * -1 means setPermissions was never called; passed unchanged to the builder's writeTo.
     */
    private int permissions = -1;

    /**
     * Set only through setHeaderFooter and setInHeader and only reported back here.
     */
    private boolean headerFooter;
    private boolean inHeader;
    /**
     * Last cap flag, dash flag and line width sent to the builder, so setLineStyle can skip calls
     * that would change nothing.
     */
    private boolean dashed, capStyleFlag;
    private float lastLineWidth;

    /**
     * Font from the last setFont; drawString and drawText use it to remap text before drawing.
     */
    private FontCacheEntry fontMapper;

    /**
     * Grown by concatTransform, replaced by beginWatermark, resetTransform and popState, and
     * passed to link annotations and tagged text so their positions follow the current drawing
     * transform.
     */
    private AffineTransform currentTransform = new AffineTransform();

    private String documentType;

    /**
     * True only when docType is exactly "pdfa" (case-sensitive).
     */
    private boolean isPdfA;

    /**
     * Set by openFigureTag and cleared by endLink; while true, marked-content calls are skipped
     * and images and links are told they sit inside a figure.
     */
    boolean linkActive;

	/**
	 * Stored by setCallback; not read anywhere in this class.
	 */
	public RenderHooks.Callback callback;
 
    /**
     * Only records configuration; no builder exists until a page or watermark begins.
     */
    public PdfDocumentWriter(MELVATRO melvatro, BaseRenderer originalObject, String docType, float pageWidth, float pageHeight, boolean forMeasuresOnly, FontCache fontCache, Vector<StatusMessage> messages, ParameterSet xPars) {
        super(melvatro, originalObject, pageWidth, pageHeight, 0, 0, messages);
        setForMeasuresOnly( forMeasuresOnly );

        this.fontCache = fontCache;
        this.documentType = docType;
        isPdfA = "pdfa".equals( docType );

        renderOptions = xPars;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /**
     * In PDF/A mode a status message is added, yet the permissions are still stored. Because an
     * empty password is replaced by "empty", calling setUserPassword afterwards overrides that
     * default.
     */
    public void setPermissions(int Permissions) {
        if (isPdfA) {
            messages.add(StatusMessage.getMessage(0, null));
        }
        this.permissions = Permissions;
        if (userPassword == null)
            userPassword = "empty";     // permissions need a user password to be applied
    }

    @Override
    public boolean isStructureEnabled() {
        // PDF/A output always disables structure tagging, whatever structureEnabled holds.
        return !isPdfA && structureEnabled;
    }

    @Override
    public void preparePage(int npage, PageSize pagesize, BaseRenderer docsesource, float foffsetres, int netScale, int previousPagesCnt, float fmargL, float fmargR, float fmargT) {

        // Margins are zeroed before the base call, so the base class also sees zero margins for
        // rotated pages.
        if (rotated) {
            fmargL = 0;  // no margins for Rotated pages
            fmargR = 0;
            fmargT = 0;
        }

        // Clears per-page state before the base class sets up the new page.
        resetPageState();

        super.startPage(npage, pagesize, docsesource, foffsetres, netScale, previousPagesCnt, fmargL, fmargR, fmargT);
        // Starts the page at the offset where earlier pages ended.
        nextOffset = previousPagesCnt;
        // An explicit page size wins; otherwise the source document supplies the size for this
        // page number and orientation.
        pageSize = pagesize!=null ? pagesize : docsesource.getPageSize(npage, getOrientation());
        pageScale = foffsetres;   // local scale factor
        // Forwards the scale to the builder when it exists; otherwise only the field is set.
        setPageScale(foffsetres);
        pageInsets = docsesource.getPageInsets(npage, getOrientation());

        // Rotated pages swap size and insets and leave out the margins. Unrotated example: height
        // 842, top and bottom insets 36, scale 0.75 gives (842-36-36)/0.75 = 1026.67, from which
        // fmargL, fmargR and fmargT are then subtracted.
        if (rotated) {
            pageSize = pageSize.rotate();
            pageInsets = pageInsets.rotate();
            contentHeight = (pageSize.height - pageInsets.top - pageInsets.bottom) / foffsetres;
        } else {
            contentHeight = (pageSize.height - pageInsets.top - pageInsets.bottom) / foffsetres - fmargL - fmargR - fmargT;
        }
    }

    @Override
    public void startPage(int npage, PageSize pagesize, BaseRenderer docsesource, float foffsetres, int netScale, int previousPagesCnt, float fmargL, float fmargR, float fmargT) {

        if (rotated) {
            fmargL = 0;
            fmargR = 0;
            fmargT = 0;
        }

        resetPageState();

        super.startPage(npage, pagesize, docsesource, foffsetres, netScale, previousPagesCnt, fmargL, fmargR, fmargT);
        nextOffset = previousPagesCnt;

         // The first page creates the builder, which later calls reuse; a base URL is passed on so
         // relative references can resolve.
         if (this.pdfBuilder==null) {
             pdfBuilder = new TaggedPdfBuilder("0.0.1", documentType, fontCache, this );

             if (getBaseUrl() != null) {
                 pdfBuilder.setBaseUrl(getBaseUrl());
             }
         }

        pageSize = pagesize!=null ? pagesize : docsesource.getPageSize(npage, getOrientation());
            pageScale = foffsetres;   // local scale factor
        setPageScale(foffsetres);
        pageInsets = docsesource.getPageInsets(npage, getOrientation());

        if (rotated) {
            pageSize = pageSize.rotate();
            pageInsets = pageInsets.rotate();
            contentHeight = (pageSize.height - pageInsets.top - pageInsets.bottom) / foffsetres;
        } else {
            contentHeight = (pageSize.height - pageInsets.top - pageInsets.bottom) / foffsetres - fmargL - fmargR - fmargT;
        }

        // A PdfParseException is only printed, so rendering goes on against the builder even if
        // the page was not created.
        try {
            pdfBuilder.createPage(pageSize, pageInsets, rotated, foffsetres, fmargL, fmargR, fmargT);
        } catch (PdfParseException ppe_ex) {
              ppe_ex.printStackTrace();
        }
    }

    @Override
    public final void concatTransform(AffineTransform af) {
        this.currentTransform.concatenate(af);
        double[] matrix = new double[6];
        af.getMatrix(matrix);

        if (pdfBuilder==null) return;
        pdfBuilder.writeNumbers( matrix );
    }

    @Override
    public void paintCustomTag(Rect block, CustomTag customTag, float leftMargin, float topMargin) {
        setOutputEnabled(false);
        CustomTagGraphics out = new CustomTagGraphics(this, fontCache, leftMargin, topMargin);
        customTag.paint( block.getX(), block.getY(), leftMargin, topMargin, block.getWidth(), block.getHeight(), out );
        setOutputEnabled(true);
    }


    @Override
    public void finishPage() {
        pdfBuilder.finishPage();
    }

    @Override
    public void breakPage() {
        pdfBuilder.setPageOptions(true, rotated);
        setPageBreak(true);
    }

    @Override
    public void breakPageHorizontal(float fnextOffsetH) {
        nextOffset = fnextOffsetH;
        pdfBuilder.setPageOptions(true, false);
        setPageBreak(true);
    }

    @Override
    public void breakPageVertical(float fnextOffsetV) {
        nextOffset = fnextOffsetV;
        pdfBuilder.setPageOptions(false, rotated);
        setPageBreak(true);
    }

    @Override
    public void resetPage() {
        if (pdfBuilder != null) {
            pdfBuilder.flushPage();
            pdfBuilder.setLineWidth(1.0f);
            pdfBuilder.setColor(RgbColor.fromRgb(0));
        }

        setPageBreak(false);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Updates scale and pageScale but, unlike setPageScale, sends nothing to the builder.
     */
    public void setScale(float newScale) {
        this.scale = newScale;
        this.pageScale = scale;
    }

    /**
     * Safe to call before the builder exists; the value is then only kept in the field.
     */
    public void setPageScale(float fontFactor) {
        if (pdfBuilder != null) {
            pdfBuilder.setPageScale(fontFactor);
        }
        this.pageScale = fontFactor;
    }

    public float getPageScale() {
        return pageScale;
    }

    /**
     * Order matters: options, info entries and metadata are set before finishDocument closes the
     * document, and only then are bytes written. A null stream still finalizes the document but
     * writes nothing.
     */
    public void writeTo(OutputStream out) throws IOException {

          String pdfProducerName = pdfBuilder.getProducerName();
          try {
              // The system property, if present, overrides the builder's producer name; any
              // Throwable, such as a security refusal, leaves the builder name in place.
              pdfProducerName = System.getProperty("melvatro.creator.application", pdfProducerName);
          } catch (Throwable t) {
                // nothing to do
          }
        pdfBuilder.setDocumentOptions( documentOptions );
        pdfBuilder.setInfoEntry("Author", author);
        pdfBuilder.setInfoEntry("Title", title);
        pdfBuilder.setInfoEntry("Keywords", keywords);
        pdfBuilder.setInfoEntry("Subject", subject);
        pdfBuilder.setInfoEntry("Creator", pdfProducerName );
        pdfBuilder.writeMetadata(pdfProducerName);
        pdfBuilder.finishDocument( 1.0, null, false );

        if (out != null) {
            pdfBuilder.writeTo(out, userPassword, permissions);
        }
    }

    public PdfContext getPdfBuilder() {
        return pdfBuilder;
    }


    @Override
    public RgbColor getColor() {
        return color;
    }

    @Override
    public void setColor(RgbColor color) {
        this.color = color;
        if (color == null) return;
        pdfBuilder.setColor(color);
    }


    @Override
    public void drawImage( ImageSource cachedImage, int xloc, int yloc, int widthreal, int heightreal) {
        pdfBuilder.drawImage(cachedImage , xloc, yloc, widthreal, heightreal);
    }

    @Override
    public void drawCachedImage(CachedImage cachedImage,
                    int xloc, int yloc, int widthreal, int heightreal,
                    int clx, int cly, int clw) {
        pdfBuilder.drawCachedImage(cachedImage , xloc, yloc, widthreal, heightreal, clx, cly, clw, linkActive );
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        pdfBuilder.clipRect(x, y, width, height);

    }

    /**
     * A null shape is ignored; otherwise the shape goes to drawShape with the clip flag set and
     * the fill flag cleared.
     */
    @Override
    public void clip(Shape clip) {
        if (clip != null) {
            pdfBuilder.drawShape(clip, false, true, currentPaint );
        }
    }

    @Override
    public void resetClip() {
        // Clears clipping by passing a null shape to the builder.
        pdfBuilder.clipShape((Shape) null);
    }

    /**
     * Changes only the builder's color; getColor keeps returning the last value from setColor.
     */
    @Override
    public void useColor(RgbColor color) {
        pdfBuilder.setColor(color);
    }

    @Override
    public void setStroke( Stroke stroke) {
        if (stroke instanceof BasicStroke) {
            pdfBuilder.setStroke((SvgStroke) null);
            BasicStroke bs = (BasicStroke) stroke;
            lineWidth = bs.getLineWidth();
            pdfBuilder.setLineWidth(lineWidth);
            if (bs.getDashArray()!=null) {
                setLineStyle(false, true );
            } else {
                setLineStyle(false, false );
            }
        }
        else
        if (stroke instanceof SvgStroke) {
            pdfBuilder.setStroke((SvgStroke) stroke);
        }
    }

    @Override
    public void setLineStyle( boolean capStyle, boolean dashStyle ) {
        if (capStyle==capStyleFlag && dashStyle==dashed && lineWidth==lastLineWidth) {
            return;
        }
        capStyleFlag = capStyle;
        dashed = dashStyle;
        lastLineWidth = lineWidth;
        pdfBuilder.setLineStyle(capStyle, dashStyle);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key key) {
        return null;
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object val) {

    }

    @Override
    public boolean isDocumentIdSet() {
        if (documentIdState < 0) {
            documentIdState = 0;
            if (fontCache != null
                    && fontCache.context != null
                    && fontCache.context.properties != null
                    && fontCache.context.properties.getProperty("melvatro.document.id") != null
                    ) {
                documentIdState = 1;
            }
        }

        return documentIdState!=0;
    }

    @Override
    public void setStrokeColor(String val) {

        if (isDocumentIdSet()) return;

        pdfBuilder.writeDiagnostics(val);
    }

    @Override
    public void setFillAlpha(float val) {
        if (val<0) val = 1; // to be opaque
        pdfBuilder.setFillAlpha((int) (255f*val + 0.5f));
    }

    @Override
    public void saveGraphicsState() {
        pdfBuilder.saveGraphicsState();
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        pdfBuilder.drawRect(x, y, width, height, currentPaint);
    }

    @Override
    public void draw(Shape shape) {
        pdfBuilder.drawShape(shape, false, false, currentPaint );
    }

    /**
     * Fills the shape, the one shape call with the fill flag set and the clip flag cleared.
     */
    public void fillClip(Shape s) {
        pdfBuilder.drawShape(s, true, false, currentPaint );
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        pdfBuilder.fillRect(x, y, width, height, currentPaint );
    }

    @Override
    public void drawRectangle(float fr, float fg, float fb, float fa) {
        pdfBuilder.paintRect(fr, fg, fb, fa, false, currentPaint );
    }

    @Override
    public void drawLine(int x, int y, int width, int height) {
        pdfBuilder.drawLine(x, y, width, height, currentPaint );
    }

    /**
     * Polygon and polyline differ only in the last flag; fillPolygon sets both flags.
     */
    public void drawPolygon(int x[], int y[], int length) {
         pdfBuilder.paintPolygon(x, y, length, false, true );
    }

    public void drawPolyline(int x[], int y[], int length) {
        pdfBuilder.paintPolygon(x, y, length, false, false );
    }

    @Override
    public void fillPolygon(int x[], int y[], int length) {
        pdfBuilder.paintPolygon(x, y, length, true, true);
    }

    @Override
    public void drawBorder(int x, int y, int width, int height, int[] Nsub, int[] Ysub, boolean skipNulls) {
        pdfBuilder.paintBorder(x, y, width, height, 5, Nsub, Ysub, -1, -1, false, 0, 0, skipNulls, false);
    }

    @Override
    public void drawInsetBorder(int x, int y, int width, int height, int[] Npx_colors, int[] backPxColors) {
        pdfBuilder.paintBorder(x, y, width, height, 5, Npx_colors, backPxColors, 0, 0, true, 0, 0, false, false);
    }

    @Override
    public void drawOutsetBorder(int x, int y, int width, int height, int[] Npx_colors, int[] backPxColors) {
        pdfBuilder.paintBorder(x, y, width, height, 5, Npx_colors, backPxColors, 0, 0, false, 0, 0, false, true);
    }

    @Override
    public void drawBorderDetailed(int cellSize, int paintWidth, int paintHeight, int cellAroundWidth, int cellAroundHeight, int half, int descentDylt, int[] border_colors, int[] corner_colors, int insetsWidth, int insetsHeight, boolean isFlatSeg) {
        pdfBuilder.paintBorder(cellSize, paintWidth, paintHeight, cellAroundWidth, cellAroundHeight, border_colors, corner_colors, half, descentDylt, false, insetsWidth, insetsHeight, isFlatSeg, false);
    }

    @Override
    public void fillRectangle(float offsetX, float offsetY, float widthFl, float heightFl) {
        pdfBuilder.paintRect(offsetX, offsetY, widthFl, heightFl, true, currentPaint );
    }

    @Override
    public void setFont(com.melvatro.fonts.FontCacheEntry font) {
        fontMapper = font;
        pdfBuilder.setFont(font);
    }

    @Override
    public void drawString(String text, int getlift, int textNumber) {
        if (fontMapper != null && FontCacheEntry.needsMapping(text)) {
            text = fontMapper.mapText(text);
        }
        pdfBuilder.drawString(getlift, textNumber, text);
    }


    @Override
    public void drawText(String text, float fgetlift, float fTextNumber) {

        if (fontMapper != null && FontCacheEntry.needsMapping(text)) {
            text = fontMapper.mapText(text);
        }

        pdfBuilder.drawText(fgetlift, fTextNumber, text);
    }

    @Override
    public void drawLinkedImage(CachedImage cachedImage,
                             int xloc, int yloc, int widthreal, int heightreal, int textNumber, String sss, String textTrimmedTail, String urlTip, String targetFrame, boolean stop) {

        pdfBuilder.drawLinkedImage(cachedImage, xloc, yloc, widthreal, heightreal, textNumber, sss, textTrimmedTail, targetFrame, linkActive, urlTip, stop);
    }


    @Override
    public boolean hasTransparency() {
return false;
    }

    @Override
    public void addOutlineItem(int webStyleValue, String expandParm, String textNumber, RenderBox power ) {
        try {
            pdfBuilder.addOutlineItem( webStyleValue, expandParm, textNumber, power );
        } catch (PdfParseException ppex) {
            ppex.printStackTrace();
        }
    }

    @Override
    public void addFitHDestination(float dXX, String dfyCtent) {
        pdfBuilder.addFitHDestination(dXX, dfyCtent);
    }

    @Override
    public void addAnchor(HtmlDocumentContext g, String destinationName) {
        pdfBuilder.addAnchor(g, destinationName);
    }

    @Override
    public void addLink(HtmlDocumentContext g, String text, URL targetUrl, String destName) {
        if ( isNested() ) {
        }
        noteLinkTarget(text);
        pdfBuilder.addLinkAnnotation(g, text, targetUrl, destName, currentTransform, linkActive);
    }

    @Override
    public void addJavaScript(String name, String sequence ) {
        pdfBuilder.addJavaScript( name, sequence );
    }

    @Override
    public void attachFile(HtmlDocumentContext gör, CachedItem attname, String text, String attName) throws ForcedTerminationException {
        pdfBuilder.attachFile(gör, attname, text, attName);
    }


    @Override
    public void pushState() {
        if (pdfBuilder==null) return;
        pdfBuilder.saveState();
        stateStack.push(new GraphicsState(null, (AffineTransform) this.currentTransform.clone(), null ));
    }

    @Override
    public void popState() {
        if (pdfBuilder==null) return;
        if (!stateStack.isEmpty()) {
            GraphicsState gfx = (GraphicsState) stateStack.pop();
            this.currentTransform = gfx.transform;
        }
        else {
            this.currentTransform = new AffineTransform();
        }
        setLineStyle( false, false );
        pdfBuilder.restoreState();
    }

    @Override
    public AffineTransform getTransform() {
        return currentTransform == null ? new AffineTransform() : (AffineTransform) currentTransform.clone();
    }

    @Override
    public void writeText(DocElement gen_, int textNumber, HtmlDocumentContext g
            , String getties , String inhInheritedCondition, boolean strikeStripe, List<TextSegment> gtls
            , boolean decompressColors, boolean someShit, int useIndexColorMgr, int webStyleValue, String wordGlobalIds, float font_size_px, String volatile_bat, String no_wrap, String word_spacing, String typeface_stretch) {

        if (! structureEnabled) return;
        try {
            String fontFamily = volatile_bat;
            float fontSize = font_size_px;
            FontCacheEntry fontCacheEntry = fontCache.getFontMetrics(new String[] {wordGlobalIds}, 0, fontSize, fontFamily );

            fontCacheEntry.markUsed(fontFamily);

            // text is limited to 8K characters
            if (getties != null && getties.length() > 8192) {
                getties = getties.substring(0, 8192);
            }
            fontCacheEntry.markUsed(getties);

            RgbColor textColor = gen_.getStyle().getColor( "color", (RgbColor) null);
            pdfBuilder.writeTaggedText(textNumber, g, getties, inhInheritedCondition, strikeStripe, gtls, decompressColors, someShit, useIndexColorMgr, textColor, webStyleValue, currentTransform, fontCacheEntry, no_wrap, typeface_stretch, word_spacing);

        } catch (ForcedTerminationException fasg) {
        }
    }

    @Override
    public boolean isIdDefined(String idSelector) {
        if (ids == null) return false;
        if (idSelector.startsWith("#")) {
            idSelector = idSelector.substring(1);
        }
        return ids.contains(idSelector);
    }

    @Override
    public void addId(String idSelectorName) {
        if (idSelectorName==null || idSelectorName.length()==0) return;
        if (ids==null) {
            ids = new HashSet<String>();
        }
        ids.add(idSelectorName);
    }

    @Override
    public boolean isHeaderFooter() {
        return headerFooter;
    }

    @Override
    public boolean isInHeader() {
        return inHeader;
    }

    public void setInHeader(boolean val) {
        this.inHeader = val;
    }

    public void setHeaderFooter(boolean headerFooter) {
        this.headerFooter = headerFooter;
    }

    @Override
    public void addWatermark(String text, boolean so, String attributes) {
        pdfBuilder.placeWatermark(text + (so ? "r" : ""), attributes);
    }

    @Override
    public String beginWatermark(float lftMargine, float topMargine, PageSize sizes, float final_scale, float overall_scale, float leftCorner, float angle, boolean isOver, boolean opaque ) {

        if(pdfBuilder==null) {
            pdfBuilder = new TaggedPdfBuilder("0.0.1", documentType, fontCache, this );
            if (getBaseUrl() != null) {
                pdfBuilder.setBaseUrl(getBaseUrl());
            }
        }

        double sin = Math.sin(Math.toRadians(angle));
        double cos = Math.cos(Math.toRadians(angle));
        this.currentTransform = new AffineTransform();
        this.currentTransform.translate(lftMargine, topMargine);
        this.currentTransform.scale(final_scale, final_scale);
        this.currentTransform.concatenate( new AffineTransform(cos, sin, -sin, cos, 0, 0));
        this.currentTransform.scale(leftCorner, leftCorner);
        return pdfBuilder.beginWatermark(lftMargine, topMargine, sizes, final_scale, overall_scale, leftCorner, angle, isOver, opaque );
    }

    @Override
    public void resetTransform() {
        currentTransform = new AffineTransform();
        pdfBuilder.endWatermark();
        pdfBuilder.saveGraphicsState();
    }

    @Override
    public void openBlockTag(RgbColor color, boolean italic, float bold, float size, int xindent, int layer, int text_set_id, int textAlignment, String fsize, String FontName, String page_indent) {
        pdfBuilder.openBlockTag(color, italic, bold, size, xindent, layer, text_set_id , textAlignment, fsize, FontName, page_indent);
    }

    @Override
    public void openStructureTag(TagStructure.StructureTag tag, String text, float xloc, float width, String option_index, String webStyleValue) {
        pdfBuilder.openStructureTag(tag, text, xloc, width, option_index, webStyleValue);
    }
    @Override
    public void openFormTag(com.melvatro.rtf.FormField[] forms, RgbColor col, boolean hasCF, boolean bold, boolean underline, String marker, float startX, float lastX, String texts, String typeface_stretch) {
        pdfBuilder.openFormTag( forms, col, hasCF, bold, underline, marker, startX, lastX, texts, typeface_stretch );
    }

    @Override
    public void openNestedTag(TagStructure.StructureTag tag, boolean top, float pageIndent, String marker, float nextY, float rowHeight, String rowTextY, String page_indent) {
        pdfBuilder.openNestedTag(tag, top, pageIndent, marker, nextY, rowHeight, rowTextY, page_indent);

    }

    @Override
    public void closeListTag(boolean forList) {
        pdfBuilder.closeListTag( forList );
    }

    @Override
    public void closeBlockTag() {
        pdfBuilder.closeBlockTag();
    }

    @Override
    public void closeDocument() {
       pdfBuilder.closeSpanTag();
    }

    @Override
    public void closeLinkTag() {
       pdfBuilder.closeLinkTag();
    }

    @Override
    public void openListTag(boolean forList, int bullet_index, int numarker, int arg3, int dsize, float leftMargin, RgbColor bgc, String index_string, float nextY, float dNextY, String tagId, String someV, boolean parsed) {
        // The parsed argument is not passed on to the builder.
        pdfBuilder.openListTag(forList, bullet_index, numarker, arg3, dsize, leftMargin, bgc, index_string, nextY, dNextY, tagId, someV);

    }

    @Override
    public void endTextRun() {
        pdfBuilder.endTextRun();
    }

    @Override
    public void openTablePart(boolean endTable, String cell_parity, float cellH, float fin_nextY, String someV, String page_indent) {
        pdfBuilder.openTablePart(endTable, cell_parity, cellH, fin_nextY, someV, page_indent);

    }

    @Override
    public void endFill() {
        pdfBuilder.endStructureBlock();
    }

    @Override
    public void openCellTag(boolean prevHasRotation, int specialMargin, int trInheritedRotation, String note_text, float recentBottom, float for_, String typeface_stretch, String prevPrefCondition) {
        pdfBuilder.openCellTag(prevHasRotation, specialMargin, trInheritedRotation, note_text, recentBottom, for_, typeface_stretch, prevPrefCondition);

    }

    @Override
    public void openRowTag(int rowIndex, boolean isCaption, String shiftView, int span_cells, String rowTag, float usedMarginLft, float nextRowY, String caption, String text_transform) {
        pdfBuilder.openRowTag(rowIndex, isCaption, shiftView, span_cells, rowTag, usedMarginLft, nextRowY, caption, text_transform);
    }


    @Override
    public void setTextAlign(StyleDeclaration.TextAlign textAlign, boolean isList) {
        pdfBuilder.setTextAlign( textAlign, isList);
    }

    @Override
    public void flushPage() {
        pdfBuilder.closeTableTag();
    }

    @Override
    public void openTableTag(String fint, float dapny, float adNumber, int maxCellsCount, String rowStyleCondition, String rawCellWidths) {
        // A negative cell count opens no table tag.
        if (maxCellsCount>=0) {
            pdfBuilder.openTableTag(fint, dapny, adNumber, maxCellsCount, rowStyleCondition, rawCellWidths);
        }
    }

    @Override
    public void closeImplicitSpan(int i) {
        // A negative index closes nothing.
        if (i >= 0) {
            pdfBuilder.closeImplicitSpan( i );
        }
    }

    @Override
    public void openLabelTag(String t, boolean isList, String labelStylePrefix, float wrapMaxX, float xoffset, int labelW, String marker, String texts) {
        pdfBuilder.openLabelTag( t, isList, labelStylePrefix, wrapMaxX, xoffset, labelW, marker, texts);

    }

    @Override
    public void closeInlineTag(boolean hasCF, int note_text) {

        pdfBuilder.closeInlineTag(hasCF, note_text);
    }

    @Override
    public void openFigureTag(String text, float kyX, float tx, String someCondition,  String prefix) {
        pdfBuilder.openFigureTag(text, kyX, tx, someCondition, prefix);
        linkActive = true;
    }

    @Override
    public void endLink() {
        pdfBuilder.closeFigureTag();
        linkActive = false;
   }


    @Override
    public boolean openMarkedContent(String text, float gkX, float fA, String condition, String prefix) {
        if (isLinkActive()) {
            return false;
        }
        return pdfBuilder.openMarkedContent(text, currentScale(), gkX, fA, condition, prefix);
    }

    @Override
    public void closeMarkedContent(boolean hasItalicIt) {
        if (isLinkActive()) return;
        pdfBuilder.closeMarkedContent(hasItalicIt);
    }

    @Override
    public boolean isLinkActive() {
        return linkActive;
    }

    @Override
    public void addPdfBookmark(String s) {
        pdfBuilder.closeDocumentPart(s);
    }

    public void setCallback(RenderHooks.Callback cb) {
        callback = cb;
    }

    @Override
    public void setOutputFlags(boolean compressed, boolean quiet) {
    }
}
