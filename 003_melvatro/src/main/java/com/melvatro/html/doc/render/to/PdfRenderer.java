/*
 * Turns the generic render calls into PDF output by forwarding drawing, text, link, form and
 * document-structure calls to one PdfPageWriter held in the public builder field. startPage
 * creates that writer on first use, works out the page size, margins and content height, and opens
 * the page; beginTemplate can also create it. Most other methods expect it to exist already. A
 * local AffineTransform follows the matrices sent to the writer, is saved and restored alongside
 * the writer's own state, and goes along with links and form fields. write fills in metadata,
 * finishes the document and writes it using the stored password and encryption level.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedResource;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.render.ElementRender;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.LayoutContext;
import com.melvatro.pdf.builder.PdfPageWriter;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfWriterBase;
import com.melvatro.rtf.RtfTableCell;
import com.melvatro.util.RenderSettings;
import com.melvatro.util.TextStyles;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Render output that writes a PDF document.
 */

public class PdfRenderer extends RenderOutput {
	
	/**
	 * The writer that receives all output. It stays null until startPage or beginTemplate creates
	 * it, and getPdfWriter returns this same object.
	 */
	public PdfPageWriter builder;
	
    /**
     * Last value given to setColor. It starts as black and may be set to null, in which case the
     * writer is not updated.
     */
    private RgbColor color = new RgbColor(0,0,0);
    private FontCache fontCache;
    
    // link target names referenced in the document
    private HashSet<String> anchorNames;
    
    // named locations registered in the document
    private HashSet<String> bookmarkNames;
    
    /**
     * Both values are handed to writeTo. The level stays -1 unless setEncryptionLevel is called.
     */
    private String userPassword;
    private int encryptionLevel = -1;
    private boolean inlineMode, debugMode;
    /**
     * These hold the last style and width that were actually forwarded, so setLineStyle can skip
     * calls that would change nothing.
     */
    private boolean rounded,dashed;
    private float lastLineWidth;
    /**
     * Font used by drawString to map text before it is written.
     */
    private FontHolder currentFont;
    /**
     * Product of every matrix applied through applyTransform since the last reset. beginTemplate
     * and endTemplate replace it, and saveState/restoreState push and pop copies of it.
     */
    private AffineTransform transform=new AffineTransform();
    private String format;
    /**
     * True only when the format is exactly "pdfa". In that mode form fields are disabled and
     * setEncryptionLevel adds a status message.
     */
    private boolean pdfaMode;
    
	/**
	 * No writer is created here, so nothing that touches builder may be called before startPage or
	 * beginTemplate.
	 */
	public PdfRenderer(MELVATRO pd4, PageLayout layout, String format, 
			float pageHeight, float pageWidth, boolean latinFirst, 
			FontCache hfCache, Vector<StatusMessage> messages,
			RenderSettings settings) {
		super(pd4, layout, pageHeight, pageWidth, 0, 0, messages);
		setLatinFirst(latinFirst);
		this.fontCache = hfCache;
		this.format = format;
		pdfaMode = "pdfa".equals(format);
		this.settings = settings;

	}

	public void setUserPassword(String password) {
		this.userPassword = password;
		
	}

	public void setEncryptionLevel(int mode) {
		
		// In PDF/A mode a status message is added, but the level is still stored and used by
		// write.
		if(pdfaMode)
			messages.add(StatusMessage.getMessage(0, null));
		encryptionLevel = mode;		
		// When encryption is requested without a password, a fixed default is stored so writeTo
		// always gets a non-null user password.
		if (userPassword == null) {
			userPassword = "empty";
		}
	}

	@Override
	public boolean isFormsEnabled() {
		// PDF/A output gets no form fields
		return formsEnabled && !pdfaMode; 
	}

	@Override
	public void startPage(int page, PageSize size, PageLayout layout, float scale,
                                  int pxShiftX, int pxShiftY, float fixedTableHeaderOffset, float fixedTableFooterOffset, float fixedTableFooterOffsetReversed) {
		// On rotated pages the fixed table header and footer offsets are zeroed, so
		// super.startPage, builder.startPage and the content height all ignore them.
		if(rotated) {
			fixedTableHeaderOffset = 0f;
			fixedTableFooterOffset = 0f;
			fixedTableFooterOffsetReversed = 0f;
		}
		resetPageState();
		super.startPage(page, size, layout, scale, pxShiftX, pxShiftY, fixedTableHeaderOffset, fixedTableFooterOffset, fixedTableFooterOffsetReversed);
		
        shiftY = pxShiftY;
        // The writer is created once and reused for later pages. Output options are copied into it
        // only at creation time.
        if(builder == null){
    		builder = new PdfPageWriter("0.0.1", format, fontCache, this);
    		if(getOutputOptions() != null) {
    			builder.setOutputOptions(getOutputOptions());
    		}
    	}
		// An explicit size takes precedence over the layout's size for this page.
		pageSize = size != null ? size : layout.getPageSize(page);
		this.scale = scale;
		// This must come after the writer is created, because setScale forwards the value to the
		// writer.
		setScale(scale);
        margins = layout.getMargins(page);
        // For rotated pages both page size and margins are rotated, and only the margins reduce
        // the height. Example: height 842, top and bottom margins 36, scale 0.5 gives (842-72)/0.5
        // = 1540. On an unrotated page with header offset 40 and footer offset 30, the height
        // becomes 1540-70 = 1470.
        if(rotated) {
        	pageSize = pageSize.rotate();
        	margins = margins.rotate();//left<->top etc
        	contentHeight = (pageSize.height - margins.top - margins.bottom) / scale;
        } else {        	
        	contentHeight = (pageSize.height - margins.top - margins.bottom) / scale - fixedTableHeaderOffset - fixedTableFooterOffset - fixedTableFooterOffsetReversed;
        }
        // A PdfException while starting the page is printed and not passed on, so rendering
        // carries on.
        try {
			builder.startPage(pageSize, margins, rotated, scale, fixedTableHeaderOffset, fixedTableFooterOffset, fixedTableFooterOffsetReversed);
		} catch (PdfException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public final void applyTransform(AffineTransform at) {
		// The local transform is kept in step with the writer. getMatrix fills the six entries in
		// the order m00, m10, m01, m11, m02, m12, and concatMatrix is sent that array.
		transform.concatenate(at);
		double[] data = new double[6];
		at.getMatrix(data);
		builder.concatMatrix(data);
		
		
	}
	
	@Override
	public void paintCustomTag(LayoutContext rectCtx, CustomTag customTag, float canvas_x, float canvas_y) {
		// Tracking is switched off while the custom tag paints through the TransformConstants
		// wrapper, and switched back on afterwards.
		setTrackingEnabled(false);
		TransformConstants graphics = new TransformConstants(this, fontCache, canvas_x, canvas_y);
		customTag.paint(rectCtx.getAttributes(), rectCtx.getContent(), canvas_x, canvas_y, rectCtx.getWidth(), rectCtx.getHeight(), graphics);
		setTrackingEnabled(true);		
	}
	

	@Override
	public void finishContent() {
		builder.finishContent();
		
		
	}

	@Override
	public void openContent() {
		// The three open methods differ only in the flags passed. openContent uses rotated as the
		// second flag, openContentAt always passes false for it, and openBackgroundAt passes false
		// as the first flag. The last two also record the vertical shift.
		builder.openContentStream(true, rotated);
		setContentOpen(true);
	}

	@Override
	public void openContentAt(float rise) {
		shiftY = rise;
		builder.openContentStream(true, false);
		setContentOpen(true);
	}
	
	@Override
	public void openBackgroundAt(float rise) {
		shiftY = rise;
		builder.openContentStream(false, rotated);
		setContentOpen(true);
	}

	@Override
	public void resetGraphics() {
		// Sets the writer back to a line width of 1.0 and black, and marks the content as closed.
		builder.resetState();
		builder.setLineWidth(1.0f);
		builder.setColor(RgbColor.fromRgb(0));
		setContentOpen(false);
	}

	public float getSpacing() {
		return spacing;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	/**
	 * Forwards to the writer before storing, so the writer must already exist.
	 */
	public void setScale(float scale) {
		builder.setScale(scale);
		this.scale=scale;
	}

	public float getScale() {
		return scale;
	}


	/**
	 * The creator name can be overridden with the melvatro.creator.application system property. Any
	 * failure reading the property, such as a security restriction, keeps the builder's default.
	 */
	public void write(OutputStream out) throws IOException {
		String app = builder.getCreatorName();
		try {
			app = System.getProperty("melvatro.creator.application", app);
		} catch (Throwable t) {}
		
		// All metadata and info entries must be set before finishDocument. Output is written only
		// when out is non-null, so passing null finishes the document without writing it.
		builder.setMetadata(documentMetadata);
		builder.setInfo("Author", author);
		builder.setInfo("Title", title);
		builder.setInfo("Keywords", keywords);
		builder.setInfo("Subject", subject);
		builder.setInfo("Creator", app);
		builder.setCreatorTool(app);
		builder.finishDocument(1.0, null, false);

		
		if(out!=null) {
			builder.writeTo(out, userPassword, encryptionLevel);
		}

	}
		
    public PdfWriterBase getPdfWriter()
    {
        return builder;
    }

	
	@Override
	public RgbColor getColor() {
		return color;
	}

	@Override
	public void setColor(RgbColor char1) {
		// A null color is stored but not sent, so the writer keeps drawing with its previous
		// color.
		color = char1;
        if (color == null) {
            return;
        }
        builder.setColor(char1);
	}

	@Override
	public void fillGradient(GradientFill gf, int x, int y, int w, int h) {
		builder.fillGradient(gf, x,y,w,h);
	}

	@Override
	public void drawImage(ImageSource imageSource, int x, int y, int line_start, int h,
                          int pageWidth, int pageStart, int pageEnd) {
	
		builder.drawImage(imageSource, x, y, line_start, h, pageWidth, pageStart, pageEnd, textOpen);
		
	}

	@Override
	public void clipRect(int x, int y, int w, int h) {
		builder.clipRect(x,y,w,h);
	}
	@Override
	public void clip(Shape shape) {
		if (shape != null) {
			builder.paintShape(shape, false, true, antialias);
		}
	}

	@Override
	public void resetClip() {
		builder.setClip((Shape)null);
		
	}

	@Override
	public void applyColor(RgbColor clr) {
		builder.setColor(clr);
	}

	@Override
	public void setStroke(BasicStroke bs) {
        // The width always goes to the writer. setLineStyle is called only when the stroke has a
        // dash array, with the arguments shown. A stroke without a dash array leaves the earlier
        // style as it was.
        lineWidth = bs.getLineWidth();
        builder.setLineWidth(lineWidth);
        if (bs.getDashArray() != null) {
            setLineStyle(false,true);
        }
	}
	
	@Override
	public void setLineStyle(boolean dashed, boolean rounded) {
		// Forwards only when either flag or the current lineWidth differs from what was last sent.
		// Example: width 2 with the same flags twice sends one call, and a later width of 3 sends
		// another.
		if (dashed != this.dashed || rounded != this.rounded 
				|| lineWidth != lastLineWidth
		) {
			this.dashed = dashed;
			this.rounded = rounded;
			lastLineWidth = lineWidth;
            builder.setLineStyle(dashed, rounded);
		}
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key key) {
		// Rendering hints are not kept here. Setting one does nothing and reading one always
		// returns null.
		return null;
	}
	@Override
	public void setRenderingHint(RenderingHints.Key key, Object value) {
	}
	
	@Override
	public void setBlendMode(String string) {
		builder.setBlendMode(string);
		
	}
	@Override
	public void setAlpha(float ac) {
		// A negative alpha counts as fully opaque. The value is scaled to 0–255 with rounding: 0.5
		// gives (int)(127.5+0.5) = 128, and 1 gives 255.
		if (ac < 0) {
			ac = 1;
		}
		builder.setOpacity((int) (ac * 255.0f + 0.5f));
	}

	@Override
	public void flushGraphicsState() {
		builder.flushGraphicsState();

	}

	@Override
	public void fillRect(int x, int y, int w, int h) {
		builder.fillRect(x, y, w, h, antialias);
	}

	@Override
	public void draw(Shape sh) {
		builder.paintShape(sh, false, false, antialias);
	}
	
	public void fill(Shape sh) {
		builder.paintShape(sh, true, false, antialias);
	}
	@Override
	public void drawRect(int x, int y, int w, int h) {
		builder.drawRect(x, y, w, h, antialias);
	}

	@Override
	public void drawLine(float x0, float y0, float x1, float y1) {
		builder.drawLine(x0, y0, x1, y1, false, antialias);
	}

	@Override
	public void drawOval(int x, int y, int w, int h) {
		builder.drawOval(x, y, w, h, antialias);
	}

	public void drawPolygon(int[] xx, int[] yy, int np) {
		
		// drawPolygon, drawPolyline and fillPolygon share one writer call and differ only in the
		// two trailing flags: (false,true), (false,false) and (true,true).
		builder.drawPolygon(xx, yy, np, false, true);
	}

	public void drawPolyline(int[] xx, int[] yy, int np) {
		builder.drawPolygon(xx, yy, np, false, false);
	}

	@Override
	public void fillPolygon(int[] xx, int[] yy, int np) {
		builder.drawPolygon(xx, yy, np, true, true);
	}

	@Override
	public void fillPathArea(int x, int y, int w, int h, int[] xx, int[] yy, boolean nonZeroWinding) {
		// The three path-area methods share drawFigure with the same fixed fifth argument. The
		// fill passes -1,-1 and the winding rule, the stroke sets the tenth flag, and the clip
		// sets the last flag.
		builder.drawFigure(x, y, w, h, 5, xx, yy, -1, -1, false, 0, 0, nonZeroWinding, false);		
	}

	@Override
	public void strokePathArea(int x, int y, int w, int h, int[] xx, int[] yy) {
		builder.drawFigure(x, y, w, h, 5, xx, yy, 0, 0, true, 0, 0, false, false);
	}
	
	@Override
	public void clipPathArea(int x, int y, int w, int h, int[] xx, int[] yy) {
		builder.drawFigure(x, y, w, h, 5, xx, yy, 0, 0, false, 0, 0, false, true);
	}

	@Override
	public void paintArc(int x, int y, int w, int h, int endAngle, int startAngle, int openKind, int[] xx, int[] yy, int refX, int refY, boolean nonZeroWinding) {
		// Unlike the path-area calls, the arc forwards its own angle, kind and reference-point
		// values into the same drawFigure slots.
		builder.drawFigure(x, y, w, h, endAngle, xx, yy, startAngle, openKind, false, refX, refY, nonZeroWinding, false);		
	}

	
	@Override
	public void drawBox(float llx, float lly, float urx, float ury) {
		builder.drawLine(llx, lly, urx, ury, true, antialias);
		
	}
	@Override
	public void setFont(FontHolder font) {
		currentFont = font;
		builder.setFont(font);		
	}
	@Override
	public void drawString(String text, int x, int y) {
		// Text is mapped through the current font only when FontHolder.needsMapping says so. With
		// no font set, the raw text is written.
		if (currentFont != null && FontHolder.needsMapping(text)) {
			text = currentFont.mapText(text);  
		}
		builder.drawString(x,y,text);
	}
	@Override
	public void drawString(String text, float x, float y) {
		if (currentFont != null && FontHolder.needsMapping(text)) {
			text = currentFont.mapText(text);  
		}
		builder.drawString(x,y,text);
	}

	@Override
	public void drawLinkedImage(ImageSource imgSrc, int x, int y, int line_start, int h, int stroke_style_color, String path, String uri, String onclick,
			String outlines, boolean latinFirst) {
		// The writer's argument order differs from this method's: onclick comes after textOpen.
		// textOpen tells the writer whether a link is currently open.
		builder.drawLinkedImage(imgSrc, x, y, line_start, h, stroke_style_color, path, uri, outlines, textOpen, onclick, latinFirst);
	}

	@Override
	public boolean isRaster() {
		return false;
	}

	@Override
	public void addPageLabel(int page, String pageLabel, String format, ElementRender parlay) {
		// As in startPage, a failure adding a page label is printed and not thrown.
		try {
			builder.addPageLabel(page, pageLabel, format, parlay);
		} catch (PdfException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void addNamedDestination(float PX_levelAdvance, String document) {
		builder.addNamedDestination(PX_levelAdvance, document);
	}
	
	@Override
	public void addAnchor(Bounds bounds, String bold) {		
        builder.addAnchor(bounds, bold);
	}
	
	@Override
	public void addLink(Bounds bounds, String pageName, URL matrix, String target) {
		if(isNested()) {
		}
		// The link target is recorded in anchorNames with any leading '#' removed, so
		// hasAnchorName can report it later. The current transform and textOpen are passed along
		// with the link.
		addAnchorName(pageName);
		builder.addLink(bounds, pageName, matrix, target, transform, textOpen);		
	}

	@Override
	public void addJavaScript(String jsScript, String baseURI) {
		builder.addJavaScript(jsScript,baseURI);
	}
	
	@Override
	public void embedMedia(Bounds bounds, CachedResource flash, String backUrl, String baseURI) throws ForcedTerminationException {
		builder.embedMedia(bounds, flash, backUrl, baseURI);
	}
	
	@Override
	public void saveState() {
		builder.saveState();
		// A clone is pushed, so later applyTransform calls do not change the saved copy.
		stateStack.push(new GraphicsState(null, (AffineTransform) transform.clone(), null));
		
	}
	
	@Override
	public void restoreState() {
	
		// With an empty stack the transform falls back to identity. The writer's restoreState is
		// called in both cases.
		if (!stateStack.isEmpty()) {
			transform = stateStack.pop().transform;
		} else {
			transform = new AffineTransform();
		}
		builder.restoreState();
	}

	@Override
	public AffineTransform getTransform() {
		// Callers receive a copy, so changing it does not affect the renderer. A null transform is
		// returned as identity.
		return (AffineTransform) (transform== null ? new AffineTransform() : transform.clone());
	}

	@Override  
	public void addFormField(int structType, Bounds bounds, String content, String title, boolean kerned,
            List<ListOption> list, boolean rightAligned, boolean fontsToShowUnsupportedChar, int delta, int topPadding,
			String styledFontName, String styledContent,
			String effect, String color,
			String link) {
		// Fields are added only when forms are enabled and the output is not PDF/A. Font metrics
		// for the styled font are looked up at 12, and both the styled content and the plain
		// content are marked as used characters. A ForcedTerminationException is swallowed, so
		// that field is simply not added.
		if (isFormsEnabled()) {
			try {
				FontHolder fontHolder = fontCache.getFontMetrics(new String[]{styledFontName}, 0, 12f, styledContent);
				fontHolder.addUsedChars(styledContent);
				fontHolder.addUsedChars(content);
				builder.addFormField(structType, bounds, content, title, kerned, list, rightAligned, fontsToShowUnsupportedChar, delta, topPadding, transform, fontHolder, 
						effect, link, color);
			} catch (ForcedTerminationException e) { }
		}
	}
	
	@Override
	public void addAnchorName(String anchorName) {
        // Null and empty names are ignored. One leading '#' is removed, so "#top" is stored as
        // "top". Because hasAnchorName does not remove it, lookups must pass the name without '#'.
        if (anchorName == null || anchorName.length()==0 ) return;
		if (anchorNames == null) {
			anchorNames = new HashSet<String>();
		}
		if(anchorName.startsWith("#")){
			anchorName = anchorName.substring(1);
		}
		anchorNames.add(anchorName);
	}

	@Override
	public boolean hasBookmarkName(String anchorName) {
		if (bookmarkNames == null) {
			return false;
		}

		// Only the query has its '#' removed. addBookmarkName stores names exactly as given, so a
		// bookmark stored as "#top" is not found by either "#top" or "top".
		if(anchorName.startsWith("#")){
			anchorName = anchorName.substring(1);
		}

		return bookmarkNames.contains(anchorName);
	}

	@Override
	public void addBookmarkName(String anchorName) {
        if (anchorName == null || anchorName.length()==0 ) return;
		if (bookmarkNames == null) {
			bookmarkNames = new HashSet<String>();
		}
		bookmarkNames.add(anchorName);
	}

	@Override
	public boolean hasAnchorName(String anchorName) {
		if (anchorNames == null) {
			return false;
		}
		return anchorNames.contains(anchorName);
	}

	@Override
	public boolean isInlineMode() {
		return this.inlineMode;
	}

	@Override
	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean latinFirst) {
		this.debugMode = latinFirst;		
	}
	
	public void setInlineMode(boolean b) {
		this.inlineMode = b;
	}

	@Override
	public void setLabelStyle(String pageLabel, boolean simpleSymbols, String demoText) {
		// When simpleSymbols is set, "r" is added to the style, so "A" becomes "Ar".
		builder.setLabelStyle(pageLabel+(simpleSymbols?"r":""), demoText);		
	}

	@Override 
	public String beginTemplate(float cellSizeX, float y, PageSize pageSize, float scale, float fixedTableHeaderOffset,
			float fixedTableFooterOffset, float fixedTableFooterOffsetReversed, boolean isMirsel, boolean ob) {
		// The writer may be created here as well, which allows a template to come before the first
		// page.
		if(builder == null) {
			builder = new PdfPageWriter("0.0.1",format, fontCache,this);
		}
        // The transform is built as a translate, then a uniform scale, then a rotation by the
        // angle in degrees taken from the last offset argument, then a scale by the footer-offset
        // argument. For 90 degrees, sin is 1 and cos is about 0, so the matrix (0,1,-1,0) turns by
        // a quarter.
        double angle = fixedTableFooterOffsetReversed;
        double skewX = Math.sin(Math.toRadians(angle));
        double skewY = Math.cos(Math.toRadians(angle));
        transform = new AffineTransform();
        transform.translate(cellSizeX, y);
        transform.scale(scale, scale);
        transform.concatenate(new AffineTransform(skewY, skewX, -skewX, skewY, 0, 0));
        transform.scale(fixedTableFooterOffset, fixedTableFooterOffset);

		return builder.beginTemplate(cellSizeX, y, pageSize, scale, fixedTableHeaderOffset, fixedTableFooterOffset, fixedTableFooterOffsetReversed, isMirsel, ob);				
	}
	

	@Override
	public void endTemplate() {
		// Ending a template resets the transform to identity rather than restoring the one in use
		// before beginTemplate. The graphics state is flushed after the writer closes the
		// template.
		transform = new AffineTransform();
		builder.endTemplate();
		builder.flushGraphicsState();
	}

	@Override
	public void paintBackground(RgbColor clr, boolean width, float op, float opacity, int vertAlign, int roundRadius,
						  int arcAngle, int fillType, String shadingState, String fillUrl, String isWeb) {
		builder.paintBackground(clr, width, op, opacity, vertAlign,roundRadius,arcAngle,fillType,shadingState,fillUrl,isWeb);
	}

	@Override
	public void paintBorder(Borders.Edge stroke_style_color, String backUrl, float op, float state, String shadingState, String hRef) {
		builder.paintBorder(stroke_style_color,backUrl,op,state,shadingState,hRef);
	}

	@Override
	public void paintCellBorders(RtfTableCell[] segments, RgbColor clr, boolean isInset, boolean hasUncoveredBg, boolean isClosed,
						  String textStyle, float strokeWidth, float lineSpanX, String color, String styleBorder) {
		builder.paintCellBorders(segments, clr, isInset,hasUncoveredBg,isClosed,textStyle,strokeWidth,lineSpanX,color,styleBorder);
	}

	@Override
	public void paintBorderSide(Borders.Edge style, boolean isInset, float appearance, String line_style, float strokeWidth
                                  , float lineSpanX, String color, String styleBorder) {
		builder.paintBorderSide(style,isInset,appearance,line_style,strokeWidth,lineSpanX,color,styleBorder);

	}

	@Override
	public void beginTable(boolean isRte) {
		builder.beginTable(isRte);
	}
	
	@Override
	public void endTable() {
		builder.endTable();
	}

	@Override
	public void beginTableRow() {
		builder.beginTableRow();
	}

	@Override
	public void endTableRow() {
		builder.endTableRow();
	}

	/**
	 * True between beginLink and endLink. drawImage, drawLinkedImage and addLink pass it to the
	 * writer.
	 */
	boolean textOpen;
	
	@Override
	public void beginLink(String href, float state, float height, String backUrl, String linkType) {
		builder.beginLink(href, state, height, backUrl, linkType);
		textOpen = true;
	}
	
	@Override
	public void endLink() {
		builder.endLink();
		textOpen = false;
	}
	
	@Override
	public boolean isTextOpen() {
		return textOpen;
	}

	@Override
	public void addText(String text) {
		builder.addText(text);
	}

	public void setTextEntry(TextStyles.Entry sf) {
		this.textEntry = sf;
	}
	
	public TextStyles.Entry textEntry;

	@Override
	public void setListStyle(boolean isNumberedList, boolean continuousStyle) {
		
	}

	@Override
	public void beginTableCell(boolean predef, int line_style_color, int axisLength, int startDelta, int arcAngle, float len, RgbColor lineWidth
                                  , String styleBorder, float appearance, float lineSpanX, String color, String style) {
		builder.beginTableCell(predef,line_style_color,axisLength,startDelta,arcAngle,len,lineWidth,styleBorder,appearance,lineSpanX,color,style);
	}

	@Override
	public void endTableCell() {
		builder.endTableCell();		
	}

	@Override
	public void beginParagraph(boolean predef, String contents, float opacity, float op, String color, String style) {
		builder.beginParagraph(predef, contents,opacity,op,color,style);
	}

	@Override
	public void endParagraph() {
		builder.endParagraph();		
	}

	@Override
	public void beginList(boolean invisible, int control_points, int op, String shadingType, float angle, float strokeBorder, String styleBorder, String color) {
		builder.beginList(invisible,control_points,op,shadingType,angle,strokeBorder,styleBorder,color);		
	}

	@Override
	public void beginListItem(int ceiling_area, boolean ceiling_area_dominant
                                  , String fontName, int shadingType, String backUrl, float strokeWidth, float lineSpanX, String shadingState, String isWeb) {
		builder.beginListItem(ceiling_area,ceiling_area_dominant,fontName,shadingType,backUrl,strokeWidth,lineSpanX,shadingState,isWeb);
	}

	@Override
	public void beginSpan(String state, boolean predef) {
		builder.beginSpan(state, predef);
	}

	@Override
	public void endSpan() {
		builder.endSpan();
	}

	@Override
	public void beginHeading(String jsEntity, float v, float v1, int level, String linkType, String infoLabel) {
		// A negative level skips both the begin and the end call, so headings that are skipped
		// stay paired.
		if(level >=0) {
			builder.beginHeading(jsEntity,v,v1,level,linkType,infoLabel);
		}
	}
	
	@Override
	public void endHeading(int level) {
		if(level >=0) {
			builder.endHeading(level);			
		}		
	}

	@Override
	public void addListLabel(String jsEntity, boolean rewind, String state, float op, float v1,int toolfi, String linkType, String infoLabel) {
		builder.addListLabel(jsEntity,rewind,state,op,v1,toolfi,linkType,infoLabel);
		
	}

	@Override
	public void endListItem(boolean pageSize, int line_style) {
		builder.endListItem(pageSize,line_style);		
	}

}
