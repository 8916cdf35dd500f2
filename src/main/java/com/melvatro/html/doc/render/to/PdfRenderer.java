/*
 * Renders laid-out pages into a PDF by forwarding drawing, text, tagging, annotation and
 * form-field calls to one AcroFieldBuilder held in pdfBuilder. Alongside the builder it keeps a
 * little state of its own: the current color and font, an accumulated AffineTransform, the last
 * dash settings and an artifact flag. The builder is created lazily by beginPage or
 * beginWatermark, and most drawing methods use pdfBuilder directly, so one of those two must run
 * first. onStart and onEnd pair a builder save and restore with a push and pop of the transform on
 * graphicsStates. After the pages, write fills in document info and metadata and then writes the
 * file with the password and permissions set through setPassword and setEncryption.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageSize;
import com.melvatro.PdfStandard;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.to.LayoutState.StructureType;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatBox;
import com.melvatro.pdf.builder.AcroFieldBuilder;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.rtf.RtfCell;
import com.melvatro.svg.parser.TextOnPathStroke;
import com.melvatro.util.ProgressTracker;
import com.melvatro.util.LicenseSupport.License;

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
import java.util.Map;
import java.util.Vector;

public class PdfRenderer extends PageRenderer {

	/**
	 * Null until the first beginPage or beginWatermark; getPdfDocument hands out this same object
	 * typed as a PdfDocument.
	 */
	public AcroFieldBuilder pdfBuilder;
	/**
	 * The last value given to setColor, null included; finishPage resets the builder's color
	 * without touching this field.
	 */
	private RgbaColor currentColor = new RgbaColor(0, 0, 0);
	private FontCache fontCache;
	/**
	 * Tri-state cache for hasDocumentId: -1 not yet checked, 0 no document id property, 1 property
	 * present.
	 */
	private int documentIdState = -1;
	/**
	 * Created on the first removeId call with a non-empty name; acceptsId returns false while it
	 * is still null.
	 */
	private HashSet<String> namedTargets;
	private String password;
	/**
	 * Stays -1 unless setEncryption runs; write passes it to writeEncrypted together with
	 * password.
	 */
	private int permissions = -1;
	/**
	 * Remains 0 unless setEncryption sets it; write hands it to the builder before writing.
	 */
	private int keyLength;
	private boolean buffering;
	private boolean inline;
	/**
	 * lastDotted, lastDashed and lastLineWidth hold what setBorderDash last sent, so an unchanged
	 * pattern is not written again.
	 */
	private boolean lastDashed;
	private boolean lastDotted;
	private float lastLineWidth;
	private FontCacheEntry currentFont;
    /**
     * Accumulates every matrix from setTransform; beginWatermark, resetWatermark, restoreTransform
     * and onEnd replace it, and it is passed to link and field annotations.
     */
    private AffineTransform transform = new AffineTransform();
	private PdfStandard renderConfig;
	/**
	 * Set between beginArtifact and endArtifact and passed to the builder with pattern images,
	 * images and links.
	 */
	boolean inArtifact;
    public License pdfInfo;

	/**
	 * Stores the font cache, config and helper only; no builder exists yet, so calls that use
	 * pdfBuilder must wait for beginPage or beginWatermark.
	 */
	public PdfRenderer(MELVATRO builder, BaseRenderer rootRenderer, PdfStandard config, Constants.LogLevel logLevel, float zoom, float scale, boolean unicode, FontCache fontCache, Vector<StatusMessage> log, ProgressTracker elementUtils) {
		super(builder, rootRenderer, zoom, scale, 0, 0, logLevel, log);
		setPendingBreak(unicode);
		// The PDF draws the standard fonts itself, so text is measured with their width tables,
		// not with the AWT fonts that stand in for them.
		this.active = false;
		this.fontCache = fontCache;
		renderConfig = config;
        this.helper = elementUtils;
    }

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEncryption(int perms, int keyLength) {
		// When the config check fails, a status message is logged, but the permissions and key
		// length are stored anyway.
		if(!renderConfig.isNotPdfAAny()) {
			statusMessages.add(StatusMessage.getMessage(0, null));
		}
		this.permissions = perms;
		this.keyLength = keyLength;
		// A non-null default password is filled in only if none was set before; a later
		// setPassword call replaces it.
		if(password == null) {
			password = "empty";
		}
	}

	@Override
	public boolean hasPendingBreak() {
		// A pending break counts only when the config flag also allows it; drawFormField reads the
		// raw field instead.
		return hasPendingBreak && renderConfig.isNotPdfAAnyFlag();
	}

	@Override
	public void resetPage(int pageIndex, PageSize pgSize, BaseRenderer rootRenderer, float scale, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) throws IOException {

		// In landscape the header, footer and footnotes heights are ignored, and they also drop out of
		// the contentHeight below.
		if(landscape) {
			headerHeight = footerHeight = footnotesHeight = 0;
		}

		// resetState runs before super.beginPage, so the base class starts from cleared state.
		resetState();

		super.beginPage(pageIndex, pgSize, rootRenderer, scale, pageOffset, sliceHeight, headerHeight, footerHeight, footnotesHeight);

		this.sliceHeight = sliceHeight;

		// A null pgSize falls back to the root renderer's size for this page index and current
		// page.
		pageSize = pgSize != null ? pgSize : rootRenderer.pageSizeAt(pageIndex, getCurrentPage());
		scale2 = scale;
		setScale(scale);
		pageMargins = rootRenderer.marginsAt(pageIndex, getCurrentPage());

		if(landscape) {
			pageSize = pageSize.rotate();
			pageMargins = pageMargins.rotate();

			// contentHeight is in unscaled units. For example, with a page height of 842, top and
			// bottom margins of 36 and a scale of 1, it is 770. In portrait, the header, footer and
			// footnotes heights are then subtracted as well.
			contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
		} else {
			contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale - headerHeight - footerHeight - footnotesHeight;
		}
	}

	@Override
	public void beginPage(int pageIndex, PageSize pgSize, BaseRenderer rootRenderer, float scale, int pageOffset, int sliceHeight, float headerHeight, float footerHeight, float footnotesHeight) throws IOException {

		if(landscape) {
			headerHeight = footerHeight = footnotesHeight = 0;
		}

		resetState();

		// As in resetPage, landscape has already zeroed the three heights before the base class
		// sees them.
		super.beginPage(pageIndex, pgSize, rootRenderer, scale, pageOffset, sliceHeight, headerHeight, footerHeight, footnotesHeight);

		this.sliceHeight = sliceHeight;

		// The first page creates the builder, with the base URL added when one is known.
		if(pdfBuilder == null) {
			pdfBuilder = new AcroFieldBuilder("0.0.1", renderConfig, fontCache, this);
			if(getBaseUrl() != null) {
				pdfBuilder.addBaseUri(getBaseUrl());
			}
		}

		pageSize = pgSize != null ? pgSize : rootRenderer.pageSizeAt(pageIndex, getCurrentPage());
		scale2 = scale;
		// scale2 is assigned again inside setScale; because the builder now exists, the page scale
		// is forwarded to it too.
		setScale(scale);
		pageMargins = rootRenderer.marginsAt(pageIndex, getCurrentPage());

		if(landscape) {
			pageSize = pageSize.rotate();
			pageMargins = pageMargins.rotate();

			contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale;
		} else {
			// Same formula as in resetPage, for example a height of 842, margins of 36, a scale of
			// 2, a header of 10 and a footer of 10 give 770/2 - 20 = 365.
			contentHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scale - headerHeight - footerHeight - footnotesHeight;
		}

		// addPage comes after the size, margins and scale are final because it receives all of
		// them; a PdfParseException is only printed, and the method returns normally.
		try {
			pdfBuilder.addPage(pageSize, pageMargins, landscape, scale2, headerHeight, footerHeight, footnotesHeight);
		} catch(PdfParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void setTransform(AffineTransform at) {
		// concatenate multiplies the new matrix on the right, so its mapping applies before the
		// transform already held; the local copy is updated even when no builder exists.
		transform.concatenate(at);
		double[] matrix = new double[6];
		// getMatrix fills m00, m10, m01, m11, m02, m12, the six values the builder writes out.
		at.getMatrix(matrix);
        if (pdfBuilder == null) return;

        pdfBuilder.writeArray(matrix);
	}

	@Override
	public void drawCustomTag(FloatBox bounds, CustomTag elem, float left, float top) throws IOException {
		// Visibility is switched off while the custom tag paints through a RenderGraphics2D offset
		// by left and top, then switched back on.
		setVisible(false);

		RenderGraphics2D g2d = new RenderGraphics2D(this, fontCache, left, top);
		elem.paint(bounds.getX(), bounds.getY(), left, top, bounds.getWidth(), bounds.getHeight(), g2d);

		setVisible(true);
	}

	@Override
	public void beginInline() {
		// beginInline closes the builder page; endInline reapplies page options with the landscape
		// flag and marks a pending break.
		pdfBuilder.closePage();
	}

	@Override
	public void endInline() {
		pdfBuilder.applyPageOptions(true, landscape);
		setHasPendingBreak(true);
	}

	@Override
	public void setPadding(float padX) {
		this.availableWidth = padX;
		// Unlike endInline, this passes false for landscape; setRowGap passes false for the first
		// flag but keeps landscape.
		pdfBuilder.applyPageOptions(true, false);

		setHasPendingBreak(true);
	}

	@Override
	public void setRowGap(float padY) {
		this.availableWidth = padY;
		pdfBuilder.applyPageOptions(false, landscape);
		setHasPendingBreak(true);
	}

	@Override
	public void finishPage() throws IOException {
		if(pdfBuilder != null) {
			// After endPage, the builder's line width and color go back to 1 and black, so the
			// next page starts from those defaults.
			pdfBuilder.endPage();
			pdfBuilder.setLineWidth(1);
			pdfBuilder.setColor(RgbaColor.fromRgb(0));//reset stroke / fill
		}
		// The pending break is cleared even when no builder exists.
		setHasPendingBreak(false);
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		// Also overwrites scale2, so getScale returns the zoom until the next setScale; the
		// builder's page scale is not changed here.
		this.zoom = zoom;
		scale2 = zoom;
	}

	public void setScale(float scale) {
		// Without a builder only scale2 changes; beginPage calls this again after creating one.
		if(pdfBuilder != null)
			pdfBuilder.setPageScale(scale);
		scale2 = scale;
	}

	public float getScale() {
		return scale2;
	}

	public void write(OutputStream os) throws IOException {
		// Requires a builder, so at least one page or watermark must have begun. The creator is
		// the builder's default producer unless the system property overrides it.
		String creator = pdfBuilder.getDefaultProducer();
		try {
			// Any Throwable from reading the property, such as a SecurityException, leaves the
			// default creator in place.
			creator = System.getProperty("melvatro.creator.application", creator);
		} catch(Throwable me) {
		}
		// Document actions become JavaScript entries through drawPair before the metadata is
		// written.
		if (documentActions != null)
			for (Map.Entry<String, String> action : documentActions.entrySet())
				drawPair(action.getKey(), action.getValue());
		pdfBuilder.setExtraMetadata(attributes);
		pdfBuilder.setInfo("Author", author);
		pdfBuilder.setInfo("Title", title);
		pdfBuilder.setInfo("Keywords", keywords);
		// The Subject entry is filled from anchorName.
		pdfBuilder.setInfo("Subject", anchorName);
		pdfBuilder.setInfo("Creator", creator);
		pdfBuilder.writeMetadata(creator);
		pdfBuilder.setKeyLength(keyLength);
        pdfBuilder.scalePages(1.0, null, false);
        // With a null stream, metadata, key length and page scaling are still applied, but nothing
        // is written.
        if(os != null) {
			try {
				pdfBuilder.writeEncrypted(os, password, permissions);
			} catch(PdfEncryptionException e) {
				// Encryption failures reach callers as IOException, the only checked exception
				// write declares.
				throw new IOException(e);
			}
		}
	}

	public PdfDocument getPdfDocument() {
		return pdfBuilder;
	}

	@Override
	public RgbaColor getColor() {
		return currentColor;
	}

	@Override
	public void setColor(RgbaColor color) throws IOException {
		currentColor = color;

		// A null color is recorded as current but not sent, so the builder keeps drawing with its
		// previous color.
		if(color == null){
			return;
		}

		pdfBuilder.setColor(color);
	}

	@Override
	public void drawImageBox(RenderSegment gradient, double x, double y, double width, double height) {
		// Any exception from the gradient drawing is dropped and the box is left unpainted.
		try {
			pdfBuilder.drawGradient(gradient, x, y, width, height);
		} catch(Exception e) {
		}
	}

	/** Fills the area with the image tiled at the given tile size (the box's background-size). */
	public void drawImage(CachedImage image, double x, double y, double width, double height, double offsetX, double offsetY, int flags, int tileWidth, int tileHeight) {
		try {
			pdfBuilder.drawPatternImage(image, x, y, width, height, offsetX, offsetY, flags, inArtifact, tileWidth, tileHeight);
		} catch(Exception e) {
		}
	}

	@Override
	public void fillRectD(double x, double y, double width, double height) {
		// Forwards to the builder's clipRect rather than to its fillRect, which fillRect uses;
		// clearBreaks ends it through onEnd.
		pdfBuilder.clipRect(x, y, width, height);
	}

	@Override
	public void clipShape(Shape clip) {
		// A null clip is ignored; otherwise the shape goes with fill false and the second flag
		// true, the flag drawShape and fillShape leave false.
		if(clip != null) {
			pdfBuilder.drawShape(clip, false, true, useStroke);
		}
	}

	@Override
	public void clearBreaks() {
		// A PDF clip ends only with the graphics state saved by the onStart before it.
		onEnd();
	}

	@Override
	public void drawElement(RgbaColor color) throws IOException {
		pdfBuilder.setColor(color);
	}

	@Override
	public void setStroke(Stroke st) {
		// A BasicStroke clears any text-on-path stroke and sets the line width. A dash array
		// switches the dash flags on, none off. Stroke types that are neither are ignored.
		if(st instanceof BasicStroke) {
			// Passing a null TextOnPathStroke clears any text-on-path stroke left from before.
			pdfBuilder.setStroke((TextOnPathStroke) null);
			lineWidth = ((BasicStroke) st).getLineWidth();
			pdfBuilder.setLineWidth(lineWidth);
			if(((BasicStroke) st).getDashArray() != null) {
				// Only whether a dash array exists is passed on, not its values; the dotted flag
				// is always false from here.
				setBorderDash(false, true);
			} else {
				setBorderDash(false, false);
			}

		} else if(st instanceof TextOnPathStroke) {
			pdfBuilder.setStroke((TextOnPathStroke) st);
		}
	}

	@Override
	public void setBorderDash(boolean dotted, boolean dashed) {
		// The dash pattern is only sent again when the dotted flag, the dashed flag or the line
		// width has changed since the last call. Because of this, setStroke must update lineWidth
		// before calling here.
		if((dotted != lastDotted) || (dashed != lastDashed) || (lineWidth != lastLineWidth)) {
			lastDotted = dotted;
			lastDashed = dashed;
			lastLineWidth = lineWidth;
			pdfBuilder.setDashPattern(dotted, dashed);
		}
	}

	@Override
	public Object getHint(RenderingHints.Key key) {
		return null;
	}

	@Override
	public void setHint(RenderingHints.Key key, Object hint) {
	}

	@Override
	public boolean hasDocumentId() {
		// After the first call the cached answer is returned without looking at the properties
		// again.
		if(documentIdState >= 0) {
			return documentIdState != 0;
		}

		documentIdState = 0;
		// Any null along the font cache, file cache or properties chain leaves the state at 0.
		if(fontCache != null && fontCache.fileCache != null && fontCache.fileCache.properties != null && fontCache.fileCache.properties.getProperty("melvatro.document.id") != null) {
			documentIdState = 1;
		}
		return documentIdState != 0;
	}

	@Override
	public void setDiagnostics(String diagnostics) {
		// Diagnostics are written only when no document id property is configured.
		if(hasDocumentId()) {
			return;
		}
		pdfBuilder.writeDiagnostics(diagnostics);
	}

	@Override
	public void setOpacity(float alpha) throws IOException {
		// A negative alpha means fully opaque. The rounding makes 0.5 become 128 and 1 become 255,
		// while values above 1 pass unclamped, for example 2 gives 510.
		if(alpha < 0) {
			alpha = 1f;
		}
		pdfBuilder.setGraphicsState((int) (255f * alpha + 0.5f));
	}

	@Override
	public void restoreOpacity() throws IOException {
		pdfBuilder.resetGraphicsState();
	}

	@Override
	public void drawRectD(double x, double y, double width, double height) {
		pdfBuilder.strokeRect(x, y, width, height, useStroke);
	}

	@Override
	public void drawShape(Shape s) {
		pdfBuilder.drawShape(s, false, false, useStroke);
	}

	public void fillShape(Shape s) {
		pdfBuilder.drawShape(s, true, false, useStroke);
	}

	@Override
	public void drawLine(double x1, double y1, double x2, double y2) {
		pdfBuilder.strokeLine(x1, y1, x2, y2, useStroke);
	}

	@Override
	public void drawLineF(float x1, float y1, float x2, float y2) {
		// The four values reach drawEllipse in order with fill false; drawOval supplies x, y,
		// width and height, and fillRectF uses the same call with fill true.
		pdfBuilder.drawEllipse(x1, y1, x2, y2, false, useStroke);
	}

	/** The outline of an oval, as drawLineF draws it (the radio button's ring). */
	@Override
	public void drawOval(double x, double y, double width, double height) {
		drawLineF((float) x, (float) y, (float) width, (float) height);
	}


	@Override
	public void fillRect(double x, double y, double width, double height) {
		pdfBuilder.fillRect(x, y, width, height, useStroke);
	}


	public void strokePolyline(int[] x, int[] y, int n) {
		// The two flags tell the three polyline forms apart: strokePolyline uses false/true,
		// drawPolyline true/true and fillPolygon false/false.
		pdfBuilder.drawPolyline(x, y, n, false, true);
	}

	@Override
	public void drawPolyline(int[] x, int[] y, int n) {
		pdfBuilder.drawPolyline(x, y, n, true, true);
	}

	public void fillPolygon(int[] x, int[] y, int n) {
		pdfBuilder.drawPolyline(x, y, n, false, false);
	}

	@Override
	public void drawPolygon(double x, double y, double width, double height, int radiiX[], int radiiY[], boolean doubleBorder) {
		// Part 5 is used with offsets of -1; fillPolygon sends offsets of 0 with the fill flag,
		// and fillPolygonD uses the last flag instead.
		pdfBuilder.drawBorderSegment(x, y, width, height, 5, radiiX, radiiY, -1, -1, false, 0, 0, doubleBorder, false);
	}

	@Override
	public void fillPolygon(double x, double y, double width, double height, int radiiX[], int radiiY[]) {
		pdfBuilder.drawBorderSegment(x, y, width, height, 5, radiiX, radiiY, 0, 0, true, 0, 0, false, false);
	}

	@Override
	public void fillPolygonD(double x, double y, double width, double height, int radiiX[], int radiiY[]) {
		pdfBuilder.drawBorderSegment(x, y, width, height, 5, radiiX, radiiY, 0, 0, false, 0, 0, false, true);
	}

	@Override
	public void drawBorderSegment(double x, double y, double width, double height, int part, double offsetX, double offsetY, int[] radiiX, int[] radiiY, double topWidth, double bottomWidth, boolean doubleBorder) {
		// The builder takes the radii before the offsets, the reverse of this method's parameter
		// order.
		pdfBuilder.drawBorderSegment(x, y, width, height, part, radiiX, radiiY, offsetX, offsetY, false, topWidth, bottomWidth, doubleBorder, false);
	}

	@Override
	public void fillRectF(float x, float y, float width, float height) {
		pdfBuilder.drawEllipse(x, y, width, height, true, useStroke);
	}

	@Override
	public void setFont(final FontCacheEntry font) {
		// currentFont changes even if the builder throws, so text mapping in drawText follows the
		// requested font.
		currentFont = font;
		try {
			pdfBuilder.setFont(font);
		} catch(IOException ignore) {
		}
	}

	@Override
	public void drawText(String s, int x, int y) throws IOException {
		// Text with surrogate pairs is run through the current font's mapText; all other text, or
		// any text when no font is set, is sent as is.
		if(currentFont != null && FontCacheEntry.containsSurrogates(s)) {
			pdfBuilder.writeText(x, y, currentFont.mapText(s));
		} else {
			pdfBuilder.writeText(x, y, s);
		}
	}

	@Override
	public void drawTextAt(String s, float x, float y) throws IOException {
		// Same mapping as drawText, with float coordinates.
		if(currentFont != null && FontCacheEntry.containsSurrogates(s)) {
			pdfBuilder.writeText(x, y, currentFont.mapText(s));
		} else {
			pdfBuilder.writeText(x, y, s);
		}
	}

	@Override
	public void drawImageLink(CachedImage image, double x, double y, double width, double height, int structKey, String title, String alt, String lang, String hint, boolean titleVisible) {
		try {
			// The builder's argument order differs: hint comes before the artifact flag and lang
			// after it. An IOException drops the image.
			pdfBuilder.drawImage(image, x, y, width, height, structKey, title, alt, hint, inArtifact, lang, titleVisible);
		} catch(IOException e) {
		}
	}

	@Override
	public boolean isPaintingDisabled() {
		return false;
	}

	@Override
	public void drawAnchor(int level, String title, String destination, RenderBox target) {
		try {
			// Any exception while adding the outline entry is dropped and no entry is added.
			pdfBuilder.addOutline(level, title, destination, target);
		} catch(Exception e) {
		}
	}

	@Override
	public void drawLabel(float top, String id) {
		// A page paints every box that reaches into its slice, so only a mark inside the slice
		// places the destination.
		if (top < 0 || top >= getAvailableWidth()) return;
		pdfBuilder.addFitHDestination(top, id);
	}

	@Override
	public void drawBox(Bounds rect, String title) {
		try {
			pdfBuilder.addSquareAnnotation(rect, title);
		} catch(IOException e) {
		}
	}

	@Override
	public void drawLinkBox(Bounds rect, String href, URL baseUrl, String alt) {
		if(isInArtifact()) {
		}
		// The href is registered as an id before the link annotation is created.
		addId(href);
		// As with destinations, a link rectangle is placed only on the page whose slice holds it: its
		// middle, since a line's painted box reaches a unit or two past the row into the next slice.
		float middle = rect.y + rect.height / 2;
		if (middle < 0 || middle >= getAvailableWidth()) return;
		try {
			// The current transform and artifact flag go along with the rectangle, and an
			// IOException drops the link.
			pdfBuilder.addLinkAnnotation(rect, href, baseUrl, alt, transform, inArtifact);
		} catch(IOException e) {
		}
	}

	@Override
	public void drawPair(String type, String script) {
		try {
			// write also routes the document actions through here; an IOException drops the
			// script.
			pdfBuilder.addJavaScript(type, script);
		} catch(IOException e) {
		}
	}

	@Override
	public void drawResource(Bounds b, CachedItem entry, String description, String fileName) throws ForcedTerminationException {
		try {
			// An IOException drops the attachment without stopping rendering.
			pdfBuilder.addAttachment(b, entry, description, fileName);
		} catch(IOException e) {
		}
	}

	@Override
	public void onStart() {
		// Before the builder exists nothing is pushed, and onEnd likewise does nothing, so saves
		// and pushes stay matched.
		if(pdfBuilder == null){
			return;
		}
		pdfBuilder.saveState();
		// A clone is pushed because later setTransform calls change the live transform in place.
		graphicsStates.push(new GraphicsState(null, (AffineTransform) transform.clone(), null));
	}

	@Override
	public void onEnd() {
		if(pdfBuilder == null){
			return;
		}
		// With an empty stack, the transform falls back to identity.
		if(!graphicsStates.isEmpty()) {
			transform = graphicsStates.pop().transform;
		} else {
			transform = new AffineTransform();
		}
		// The dash flags are reset to solid, so the cached last values agree with what has been
		// sent before the restore.
		setBorderDash(false, false);

		pdfBuilder.restoreState();
	}

	@Override
	public AffineTransform getTransform() {
		// Callers get a copy, so changing it does not affect this renderer's transform.
		return transform == null ? new AffineTransform() : (AffineTransform) transform.clone();
	}

	@Override
	public void drawFormField(Element element, int fieldType, Bounds bounds, String value, String name, boolean checked, List<TextToken> options, boolean multiple, boolean readOnly, int topIndex, int alignment, String fontFamily, float fontSize, String usedChars, String title, String lang, String direction) {
		// Form fields are only added while a pending break is set. Any exception from the font
		// lookup or field creation drops this field and rendering goes on.
		// As with links, a field is added only on the page whose slice holds its middle.
		float middle = bounds.y + bounds.height / 2;
		// For example, bounds at y 100 with height 20 put the middle at 110, which passes when
		// getAvailableWidth() is above 110.
		if(hasPendingBreak && middle >= 0 && middle < getAvailableWidth()) {
			try {
				FontCacheEntry font = fontCache.getFontMetrics(new String[]{fontFamily}, 0, fontSize, usedChars);
				// Both the used characters and the capped value are marked on the font entry, so
				// every character the field may show is recorded.
				font.markUsed(usedChars);
				// cap the length of the field value
				if(value != null && value.length() > 8192) {
					value = value.substring(0, 8192);
				}
				font.markUsed(value);
				// textColor is null when the element style gives no color.
				RgbaColor textColor = element.getStyle().getColor("color", (RgbaColor) null);
				pdfBuilder.addField(fieldType, bounds, value, name, checked, options, multiple, readOnly, topIndex, textColor, alignment, transform, font, title, direction, lang);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public boolean acceptsId(String location) {
		if(namedTargets == null) {
			return false;
		}
		// A leading '#' is stripped, so "#top" and "top" both match a stored "top".
		if(location.startsWith("#")) {
			return namedTargets.contains(location.substring(1));
		} else {
			return namedTargets.contains(location);
		}
	}

	@Override
	public void removeId(String hashName) {
		// Despite the name, this adds the name to namedTargets; null or empty names are ignored,
		// and duplicates collapse in the set.
		if((hashName == null) || (hashName.length() == 0)) {
			return;
		}
		if(namedTargets == null) {
			namedTargets = new HashSet<String>();
		}
		namedTargets.add(hashName);
	}

	/** With outlines from anchors every named anchor is an outline target, linked to or not. */
	@Override
	public boolean hasId(String str) {
		// && binds tighter than ||, so the target set is consulted only when the inline flag is
		// on.
		return super.hasId(str) || inline && acceptsId(str);
	}

	@Override
	public boolean hasBookmark() {
		// hasBookmark reports the buffering flag and isRoot the inline flag; setInline also
		// enables the extra lookup in hasId.
		return buffering;
	}

	@Override
	public boolean isRoot() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public void setBuffering(boolean buffering) {
		this.buffering = buffering;
	}

	@Override
	public void drawCheckedText(String var, boolean location, String name) {
		try {
			// When location is true an "r" is appended to the key, so "wm" becomes "wmr".
			pdfBuilder.replayWatermark(var + (location ? "r" : ""), name);
		} catch(IOException e) {
		}
	}

	@Override
	public String beginWatermark(float x, float y, PageSize pageSize, float zoom, float opacity, float layerScale, float angle, boolean print,
	                         boolean screen) throws IOException {

		// The builder may be created here as well, so a watermark can begin before any page.
		if(pdfBuilder == null) {
			pdfBuilder = new AcroFieldBuilder("0.0.1", renderConfig, fontCache, this);
			if(getBaseUrl() != null) {
				pdfBuilder.addBaseUri(getBaseUrl());
			}
		}

		// Builds the watermark transform in this order: translate to x,y, scale by zoom, rotate
		// by angle degrees, then scale by layerScale. For example, angle 90 gives sin 1 and cos 0,
		// which is a quarter turn.
		double rad = Math.sin(Math.toRadians(angle));
		double cos = Math.cos(Math.toRadians(angle));
		// For angle 0 (cos 1, sin 0), zoom 2 and layerScale 0.5, the result is a translation with
		// a net scale of 1.
		transform = new AffineTransform();
		transform.translate(x, y);
		transform.scale(zoom, zoom);
		transform.concatenate(new AffineTransform(cos, rad, -rad, cos, 0, 0));
		transform.scale(layerScale, layerScale);

		// The local transform is replaced before this call, so it stays set even when the builder
		// fails and null is returned.
		try {
			return pdfBuilder.addWatermark(x, y, pageSize, zoom, opacity, layerScale, angle, print, screen);
		} catch(IOException e) {
			return null;
		}
	}

	@Override
	public void resetWatermark() {
        // The transform goes back to identity even without a builder; if endWatermark throws,
        // resetGraphicsState is skipped.
        transform = new AffineTransform();
        if (pdfBuilder == null) return;
        try {
			pdfBuilder.endWatermark();
			pdfBuilder.resetGraphicsState();
		} catch(IOException ignore) {
		}
	}

	@Override
	public void beginTable(RgbaColor background, boolean noBreak, float width, float height, int indent, int marginTop, int marginRight, int marginBottom, String title, String lang, String hint) {
		// This and the following tagging methods each make a single builder call; only the
		// artifact, figure, mcid and indent methods add checks or state here.
		pdfBuilder.addTableTag(background, noBreak, width, height, indent, marginTop, marginRight, marginBottom, title, lang, hint);
	}

	@Override
	public void drawFrame(StructureType type, String title, float width, float height, String lang, String hint) {
		pdfBuilder.addStructElement(type, title, width, height, lang, hint);
	}

	@Override
	public void beginRow(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header, String title, float width, float height, String lang, String hint) {
		pdfBuilder.addTableRowTag(cells, background, keepNext, keepTogether, header, title, width, height, lang, hint);
	}

	@Override
	public void beginCell(StructureType type, boolean empty, float lineHeight, String title, float width, float height, String lang, String hint) {
		pdfBuilder.addStructTag(type, empty, lineHeight, title, width, height, lang, hint);
	}

	@Override
	public void setBold(boolean skip) {
		pdfBuilder.endRegion(skip);
	}

	@Override
	public void clearStyle() {
		pdfBuilder.endElement();
	}

	@Override
	public void resetStyle() {
		pdfBuilder.endBlock();
	}

	@Override
	public void endSection() {
		pdfBuilder.endSection();
	}

	@Override
	public void beginParagraph(boolean inline, int left, int top, int right, int bottom, float lineHeight, RgbaColor background, String title, float width, float height, String lang, String hint, boolean blockDisplay) {
		pdfBuilder.addMappedTag(inline, left, top, right, bottom, lineHeight, background, title, width, height, lang, hint);
	}

	@Override
	public void endStructure() {
		pdfBuilder.endStructure();
	}

	@Override
	public void endCell() {
		// endCell and endStructure both end the builder's current structure element.
		pdfBuilder.endStructure();
	}

	@Override
	public void drawGroupText(boolean simple, String title, float width, float height, String lang, String hint) {
		pdfBuilder.skipTag(simple, title, width, height, lang, hint);
	}

	@Override
	public void noOp() {
		pdfBuilder.noOp();
	}

	@Override
	public void beginList(boolean ordered, int listStyle, int listKey, String title, float width, float height, String lang, String hint) {
		pdfBuilder.addTocTag(ordered, listStyle, listKey, title, width, height, lang, hint);
	}

	@Override
	public void drawListItem(int depth, boolean ordered, String label, int listKey, String title, float width, float height, TextAlign align, String lang, String direction, boolean open) {
		pdfBuilder.addListItemTag(depth, ordered, label, listKey, title, width, height, lang, direction);
	}

	@Override
	public void drawBlock(TextAlign important, boolean underline) {
		pdfBuilder.endBlockElement(important, underline);
	}

	@Override
	public void setBlockFlag(boolean block) {
		pdfBuilder.endTagScope();
	}

	@Override
	public void drawPositioned(String title, float width, float height, int mcid, String lang, String hint) {
		// Negative mcid values are skipped without any call to the builder.
		if(mcid >= 0) {
			pdfBuilder.addNoteTag(title, width, height, mcid, lang, hint);
		}
	}

	@Override
	public void setIndent(int pte) {
		// Negative values skip the closeSpan call entirely.
		if(pte >= 0) {
			pdfBuilder.closeSpan(pte);
		}
	}

	@Override
	public void beginLink(String url, boolean underline, String title, float width, float height, int mcid, String lang, String hint) {
		try {
			pdfBuilder.addTextTag(url, underline, title, width, height, mcid, lang, hint);
		} catch(IOException e) {
		}
	}

	@Override
	public void drawIndexed(boolean underline, int mcid) {
		pdfBuilder.closeTag(underline, mcid);
	}

	@Override
	public void beginArtifact(String title, float width, float height, String lang, String hint) {
		pdfBuilder.addLayoutTag(title, width, height, lang, hint);
       // inArtifact stays true until endArtifact. While it is set, isInArtifact is true,
       // beginFigure returns false and endFigure does nothing.
       inArtifact = true;
	}

	@Override
	public void endArtifact() {
		pdfBuilder.endArtifact();
		// There is no nesting count, so after two beginArtifact calls the first endArtifact
		// already clears the flag.
		inArtifact = false;
	}

	@Override
	public boolean beginFigure(String title, float width, float height, String lang, String hint) {
		if(isInArtifact()) {
			return false;
		}
		// nextIndex() is called only outside artifacts, so figures inside artifacts consume no
		// index.
		return pdfBuilder.drawTaggedFigure(title, nextIndex(), width, height, lang, hint);
	}

    @Override
    public void setDirection(boolean rtl, boolean paragraph) {
    }

    @Override
    public void endFigure(boolean tagged) {
		if(isInArtifact()) {
			return;
		}
		pdfBuilder.endFigure(tagged);
	}

	@Override
	public boolean isInArtifact() {
		return inArtifact;
	}

	@Override
	public void setLabel(String basePath) {
		// The basePath argument is passed to the builder as the document language.
		pdfBuilder.setLanguage(basePath);
	}

    public void setPdfInfo(License pdfInfo) {
        this.pdfInfo = pdfInfo;
    }

	/** Back to the untransformed page after a layer or a header, footer or background. */
	public void restoreTransform() {
		// Only the local transform is reset; graphicsStates and the builder's state are left as
		// they are.
		transform = new AffineTransform();
	}
}
