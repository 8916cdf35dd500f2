/*
 * Turns text, shape, image and form calls into PDF content and objects. Content-stream operators
 * go to the current pageBuilder. Fonts, images, alpha states, AcroForm fields, annotations,
 * outlines, destinations, XMP metadata and the tagged structure tree become objects in the shared
 * object table. Fonts, images and alpha levels are cached in maps, so each is written once and
 * only added to the pages that use it. Drawing state such as currentFont, lineWidth, currentAlpha
 * and stroke lives in fields, so setters must run before the calls that read them. Structure
 * elements sit on structStack: create methods push, end methods pop, and a marker key lets an
 * implicit paragraph close together with its child.
 */
package com.melvatro.pdf.builder;

import com.melvatro.Constants;
import com.melvatro.PdfStandard;
import com.melvatro.StatusMessage;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.fonts.Glyph;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.svg.parser.TextOnPathStroke;
import com.melvatro.util.TextUtil;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.StringTokenizer;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.cache.CachedItem;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfString;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfObject2;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.List;
import com.melvatro.html.doc.render.to.RenderGraphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.net.MalformedURLException;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.RenderSegment;
import java.awt.geom.PathIterator;
import java.util.Iterator;
import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.rtf.RtfCell;
import com.melvatro.html.doc.render.to.LayoutState.StructureType;

public class AcroFieldBuilder extends PdfDocument {

	private static final String commentMarker = "PD4MLComment";

	private static final String ICON_PATH = "java:/resources/icons/";

	private static final String XMP_PACKET_HEADER = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";

	private static final String xpacketEndFooter = "<?xpacket end=\"w\"?>";

	
	/**
	 * Image and mask XObjects keyed by resource name ("img" plus entryCount). findPattern and
	 * getOrLoadPattern also search it by source name, so an image loaded from the same source is
	 * embedded once and reused on later pages.
	 */
	protected HashMap<String, ImageXObject> imagesByName = new HashMap<String, ImageXObject>();

	/**
	 * Shared running counter for generated names. Unnamed fields ("input"), images ("img"), tiling
	 * patterns ("Pat"), gradients ("Grad") and watermarks all take the next value, so names stay
	 * distinct across kinds within this builder.
	 */
	protected int entryCount;

	/**
	 * Graphics-state dictionaries keyed by alpha level 0..255. Each is created once by
	 * addAlphaState and reused by any later page that sets the same level.
	 */
	private HashMap<Integer, PdfDictionary2> alphaStates;

	private HashMap<String, InlineImage> entriesByKey;

	/**
	 * Destination arrays keyed by element id without the leading '#'. A link may create an empty
	 * array before its target is laid out; addFitHDestination fills it in later, and a filled
	 * array is never overwritten.
	 */
	private HashMap<String, PdfArray> arraysByName;

	/**
	 * Link annotations in creation order. addLinkElement reads the newest one to attach it to the
	 * Link structure element being opened.
	 */
	private ArrayList<PdfDictionary2> annotationParents;

	/**
	 * Font last chosen through setFont. writeText reads its size, resource name, encoding and
	 * simulated styles, so setFont must have run before any text is written.
	 */
	private FontCacheEntry currentFont;

	/**
	 * Font dictionaries keyed by resource name, so each font is written once however many pages,
	 * fields or appearance streams refer to it.
	 */
	private HashMap<String, FontDictionary> fontCache2 = new HashMap<String, FontDictionary>();


	protected int fontCounter; // running number of font references used

	/**
	 * Last positive width given to setLineWidth. Half of it is the halfLineShift offset, and the
	 * dash patterns in setDashPattern are scaled by it.
	 */
	private float lineWidth = 1;

	/**
	 * Alpha of the last colour set, 0..255, compared in setColor so a graphics state is written
	 * only when the alpha actually changes.
	 */
	private int currentAlpha;
	private RgbaColor currentColor;
	/**
	 * Number of q operators written through saveState that restoreState has not yet matched.
	 */
	private int counter;

	/**
	 * Source of document title, author, keywords and description, of id checks for links and
	 * destinations, and of the status message list.
	 */
	private PageRenderer renderTarget;

	/**
	 * Page builder saved by addWatermark while drawing goes to the watermark annotation;
	 * endWatermark and restoreMainStream put it back.
	 */
	protected PageWriter pageWriter;


	/**
	 * Made on first date request and then kept, so the creation and metadata dates in one packet
	 * come from the same instant.
	 */
	private GregorianCalendar calendar;

	/**
	 * Extra key/value pairs for the pdfx XMP block. Having a map at all also makes writeMetadata
	 * write a metadata stream for output that is not PDF/A or PDF/UA.
	 */
	protected HashMap extraMetadata;

	/**
	 * Boxes that already got an outline entry, so a box reached twice is outlined only once.
	 */
	private HashSet<RenderBox> outlinedBoxes;
	
	/**
	 * Open structure elements, the top being the current parent. It stays null until
	 * ensureStructTree first runs.
	 */
	private Stack<PdfDictionary2> structStack;
	/**
	 * The ParentTreeNextKey number held by the structure tree root; registerParentTreeKey raises
	 * its value in place.
	 */
	private PdfNumber catalog2;

	/**
	 * The ParentTree dictionary; its Nums array pairs each parent-tree key with the element or
	 * element array for that key.
	 */
	private PdfDictionary2 lastDictionary;
	
	/**
	 * When set, drawShape replaces every shape by this stroke's outline and fills it.
	 */
	private TextOnPathStroke stroke;

	private int root;


	/**
	 * Creates the builder for one output file. currentAlpha starts at 255 so opaque colours write
	 * no graphics state, and PDF/A or PDF/UA variants get the sRGB output intent at once.
	 */
	public AcroFieldBuilder(String fileName, PdfStandard standard, FontCache fontCache, PageRenderer renderTarget) throws IOException {
		super(fileName, standard, fontCache);

		evaluation = true;

		currentAlpha = 255;

		this.renderTarget = renderTarget;

		if(standard.isPdfAOrUaAlt()) {
			addOutputIntents();
		}

	}

	public final void writeArray(double[] sets) {
		pageBuilder.concatMatrix(sets);
	}

	/**
	 * Writes text as PDF comment lines in the content stream, so it has no visual effect. Null,
	 * blank text or no page writes nothing.
	 */
	public void writeDiagnostics(String s) {
		if(pageBuilder == null || s == null || s.trim().length() == 0) {
			return;
		}
		s = "\n" + "MELVATRO DIAGS" + "\n\n" + s.trim();
		// Every newline, including the leading one, is followed by "%  ", so "a\nb" ends up as a
		// heading line, an empty "%  " line and the lines "%  a" and "%  b". The leading newline
		// keeps the heading off any line written before.
		s = s.replaceAll("\n", "\n" + "%" + "  ");
		s += "\n\n";
		pageBuilder.writeContent( s );
	}


	/**
	 * Writes one text run at x, y in currentFont, which setFont must have set. Unicode fonts write
	 * two-byte codes as hex strings, from ligature glyphs or encoded characters; other fonts write
	 * single-byte Windows-1252 codes. Newlines in the text start new lines one font size lower.
	 * Everything is wrapped in q/Q and BT/ET and written to the page in one call.
	 */
	public final void writeText(float x, float y, String text) throws IOException {
		// Null, empty or whitespace-only text writes nothing, not even an empty BT/ET block.
		if(text == null || text.trim().length() == 0) {
			return;
		}
		StringBuilder buffer = new StringBuilder();
		if ( currentFont.isUnicode() ){
			TrueTypeFont ttfMetrics = currentFont.font;
			// Characters the font substitutes are replaced first, so ligature lookup, kerning and
			// encoding all see the substituted text.
			if (ttfMetrics!=null && ttfMetrics.hasCharSubstitution()){
				text = ttfMetrics.substituteChars(text);
			}
			StringBuilder textToRender = new StringBuilder();
			int[] kerning = null;
			Glyph [] ligs = null;

			// Ligatures are looked up only when complex-script support is on. A load failure is
			// logged and ligs stays null, so the text falls back to per-character encoding below.
			if(fontCache.supportComplexScripts()) {
				try {
					ligs = currentFont.getLigatures(text);
				} catch (FontFormatException | IOException e) {
					log(8, "Failed to load ligatures from '" +   currentFont.fontFile + "'");
				}
			}
			// With ligatures, all glyph ids go into one TJ array as hex. A nonzero adjustment
			// closes the hex string, writes the number and reopens it, so glyphs A and B with -50
			// on B give "[<A>-50<B>] " with A and B as glyph hex codes. Newlines are not split
			// into lines on this path.
			if(ligs!=null){
				currentFont.markGlyphsUsed(ligs);

				textToRender.append("[<");
				for (int i=0; i<ligs.length; i++){
					int adjustment = 0;
					if(ligs[i].adjustment!=0){
						adjustment = ligs[i].adjustment;
					}
					if(adjustment!=0){
						textToRender.append( ">" );
						textToRender.append( formatNumber(adjustment) );
						textToRender.append( "<" );
				}
					textToRender.append( TrueTypeFont.glyphToHex(ligs[i].glyphId) );
				}
				textToRender.append(">] ");
			} else {
				currentFont.markCharsUsed(text);
				// With kerning, each line becomes a TJ array. Characters collect into one hex
				// chunk until one has a nonzero kerning value, which closes the chunk and inserts
				// the negated value. For "AV" with kerning {80, 0} the line is "<A>-80<V>", with A
				// and V hex-encoded.
				kerning = currentFont.getKerning(text);
				if ( kerning!=null && text.length()>0 ){
					textToRender.append( "[" );
					StringTokenizer t = new StringTokenizer(text, "\n");
					boolean first = true;
					while (t.hasMoreTokens()){
						if(!first){
							// Between lines the open array is ended with TJ, TD moves down by the
							// font size and a new array opens; for size 12 that writes "] TJ 0 -12
							// TD [". The closing "]" and TJ of the last line are added after the
							// loop.
							textToRender.append( "] TJ\n\t0 -" + formatNumber(currentFont.size) ).append(" TD\n\t[");
						}
						String token = t.nextToken();
						if ( token.length()<1 ) continue;
						char pan[] = token.toCharArray();
						String dst[] = new String[ pan.length*4 ];
						int j = 0;
						dst[j] = "<"; j++;
						for(int i=0;i<pan.length;i++){
							if( dst[j]==null ) dst[j] = ""+pan[i]; else dst[j] += pan[i];
							if( kerning[i]!=0 ){
								dst[j] = currentFont.font.encodeHex(dst[j]); j++;
								dst[j] = ">"+-kerning[i]+"<"; j++;
							}
						}
						dst[j] = currentFont.font.encodeHex(dst[j]); j++;
						dst[j] = ">";
						// Slots 0 to j are exactly the ones filled for this line: the opening "<",
						// the chunks and kerning entries, and the closing ">".
						for(int i=0;i<=j;i++){
							textToRender.append(dst[i]);
						}
						first = false;
					}
					textToRender.append( "]" );
				} else {
					// Without kerning each line is one hex string for Tj. Lines are separated by
					// "> Tj", a TD move down by the font size and a new "<", so the last line's Tj
					// is added after the string closes.
					textToRender.append( "<" );
					StringTokenizer t = new StringTokenizer(text, "\n");
					boolean first = true;
					while (t.hasMoreTokens()){
						if(!first){
							textToRender.append( "> Tj\n\t0 -" + formatNumber(currentFont.size) ).append(" TD\n\t<");
						}
						String token = t.nextToken();
						if ( token.length()<1 ) continue;
						textToRender.append( currentFont.font.encodeHex(token) );
						first = false;
					}
					textToRender.append( ">" );
				}
			}
			buffer.append("q\n\t");
			// The matrix 1 0 0 -1 0 y mirrors the y axis and moves the origin to y, so the point
			// (x, 0) placed by Td below lands at x, y in the caller's coordinates.
			buffer.append("1 0 0 -1 0 " + y + " cm\n\t");
			buffer.append("BT\n\t");
			buffer.append(formatNumber(x) + " "
					+ "0" + " Td\n\t");
			// Tf uses the resource name that setFont assigned and added to the page, at the
			// entry's own size.
			buffer.append("/" + currentFont.getResourceName() + " "
					+ formatNumber(currentFont.size) + " Tf\n\t");
			// shear matrix that slants the glyphs
			if(currentFont.isSimulatedItalic() ) {
				// 0.21256 is the shear factor. Tm sets the whole text matrix and replaces the Td
				// position, so x is repeated here as the translation.
				buffer.append( new StringBuilder().append("1 0 0.21256 1 ").append(x).append(" ").append(0).append(" Tm\n\t").toString() );
			}
			// rendering mode 2 (fill and stroke) with a line width of size / 40
			if (currentFont.isSimulatedBold() ){
				// For a 12-point font the stroke width is 0.3.
				float w = currentFont.size / 40f;
				buffer.append( "2 Tr\n\t" );
				buffer.append( formatNumber(w) );
				buffer.append( " w\n\t" );
			}
			buffer.append(textToRender.toString());
			
			// Plain hex strings were built for Tj; kerned lines and ligature arrays are TJ arrays.
			if ( kerning==null && ligs==null){
				buffer.append(" Tj\n\t");
			} else {
				buffer.append(" TJ\n\t");
			}
			// line breaks inside the comment would leak the rest of the text into the content stream
			buffer.append("% " + text.replaceAll("[\r\n]", " ") + "\n\t");
			if (currentFont.isSimulatedBold() ){
				buffer.append( "0 Tr\n\t" );
				buffer.append( "1 w\n\t" );
			}
			if( currentFont.isSimulatedItalic() ) {
				buffer.append( "1 0 0 1 0 0 Tm\n\t" );
			}
			buffer.append("ET\n");
			buffer.append("Q\n");
		} else {
			try {
				char chars[] = text.toCharArray();
				StringBuilder textToRender = new StringBuilder();
				int kerning[] = currentFont.getKerning(text);
				if ( kerning!=null && text.length()>0 ){
					boolean needEnc = false;
					for(int i=0; i < chars.length; i++) {
						switch (chars[i]) {

						case (char) 0x2009 : //thinsp
						case (char) 0x2002 : //ensp
						case (char) 0x2003 : //emsp
						case (char) 0x200E : //lrm
						case (char) 0x200F : //rlm
							chars[i] = (char) ' ';
							needEnc = true;
							break;

						case (char) 0x2116 : //numero sign
							chars[i] = (char) '¹'; //0xB9
							needEnc = true;
							break;
						case (char) 0x0402 : //cyrillic capital dje
							chars[i] = (char) 0x88;
							needEnc = true;
							break;
						}
						// Any character whose Windows-1252 byte is 0x80 or above (a negative Java
						// byte) is replaced by the char with that byte value, so toHex later sees
						// single-byte codes. For example the euro sign encodes as 0x80 and becomes
						// char 0x80.
						byte[] s = ("" + chars[i]).getBytes("WINDOWS-1252");
						if ( s.length>0 && s[0]<0 ) {
							chars[i] = (char) (0xFF & s[0]);
							needEnc = true;
						}
					}
					if(needEnc) {
						text = new String(chars);
					}
					// Same TJ layout as the Unicode kerning path, but chunks are encoded with
					// currentFont.toHex instead of the font's encodeHex.
					textToRender.append( "[" );
					StringTokenizer t = new StringTokenizer(text, "\n");
					boolean first = true;
					while (t.hasMoreTokens()){
						if(!first){
							textToRender.append( "] TJ\n\t0 -" + formatNumber(currentFont.size) ).append(" TD\n\t[");
						}
						String token = t.nextToken();
						if ( token.length()<1 ) continue;
						char pan[] = token.toCharArray();
						String dst[] = new String[ pan.length*4 ];
						int j = 0;
						dst[j] = "<"; j++;
						for(int i=0;i<pan.length;i++){
							if( dst[j]==null ) dst[j] = ""+pan[i]; else dst[j] += pan[i];
							if( kerning[i]!=0 ){
								dst[j] =  currentFont.toHex(dst[j]); j++;
								dst[j] = ">"+-kerning[i]+"<"; j++;
							}
						}
						dst[j] =  currentFont.toHex(dst[j]); j++;
						dst[j] = ">";
						for(int i=0;i<=j;i++){
							textToRender.append(dst[i]);
						}
						first = false;
					}
					textToRender.append( "]" );
				} else {
					// Without kerning the text is escaped for a literal (...) string and then
					// copied char by char. Zero-width joiners are dropped, the listed spaces
					// become "\40", a character whose Windows-1252 byte is 0x80 or above becomes
					// an octal escape (é, 0xE9, writes "\351"), and a raw newline closes the
					// string, moves down one font size and reopens it.
					chars = TextUtil.escapePdfString(text).toCharArray();
					for (int i = 0; i < chars.length; i++) {
						byte e = 0;
						boolean needEnc = false;
						switch (chars[i]) {
						
						case (char) 0x200C : //zwnj
						case (char) 0x200D : //zwj
							needEnc = true;
							break;
						
						case (char) 0x2009 : //thinsp
						case (char) 0x2002 : //ensp
						case (char) 0x2003 : //emsp
						case (char) 0x200E : //lrm
						case (char) 0x200F : //rlm
							e = (byte) 0x20;
							needEnc = true;
							break;

						case (char) 0x2116 : //numero sign
							e = (byte) 0xB9;
							needEnc = true;
							break;
						case (char) 0x0402 : //cyrillic capital dje
							e = (byte) 0x88;
							needEnc = true;
							break;
						}
						
						// A mapped char writes its fixed byte as an octal escape. For the
						// zero-width joiners e stays 0, so nothing at all is written for them.
						if(needEnc && e != 0) {
							textToRender.append("\\" + Integer.toOctalString(0xFF & e));
						}
						if(!needEnc) {
							byte[] s = ("" + chars[i] ).getBytes("WINDOWS-1252");
							if ( s.length>0 && s[0]<0 ) {
								textToRender.append("\\" + Integer.toOctalString(0xFF & s[0]));
							} else if(s[0] == 10){
								textToRender.append(") Tj\n\t0 -" + formatNumber(currentFont.size) ).append(" TD\n\t(");
								
							} else {
								textToRender.append(chars[i]);
							}
						}
					}
				}
				buffer.append("q\n\t");
				buffer.append("1 0 0 -1 0 " + y + " cm\n\t");
				buffer.append("BT\n\t");
				buffer.append(formatNumber(x) + " "
						+ "0" + " Td\n\t");
				buffer.append("/" + currentFont.getResourceName() + " "
						+ formatNumber(currentFont.size) + " Tf\n\t");
				// The literal string form takes Tj; the kerned array form was already built with
				// brackets and takes TJ.
				if ( kerning==null || text.length()<=0 ){
					buffer.append("(").append(textToRender.toString()).append(") Tj\n\t");
				} else {
					buffer.append(textToRender.toString()).append(" TJ\n\t");
				}
				buffer.append("ET\n");
				buffer.append("Q\n");
			} catch (UnsupportedEncodingException uex) {
				uex.printStackTrace(System.err);
			}
		}
		// All operators of the run go to the page in one write.
		pageBuilder.writeContent(buffer.toString());
	}

	/**
	 * Makes font current and makes sure it has a font dictionary and a page resource. A font
	 * without a resource name gets the next "f" name from fontCounter, e.g. "f0", then "f1". The
	 * dictionary is built once per name: Type0 for Unicode entries, a simple font otherwise, which
	 * under PDF/A or PDF/UA checking also adds status message 2. A null font leaves the current
	 * font unchanged.
	 */
	public void setFont(FontCacheEntry font) throws IOException {
		if (font == null) return;
		String fontRef = font.getResourceName();
		// The name is stored on the entry, so later calls with the same entry reuse it and share
		// one dictionary.
		if (fontRef == null) {
			// need new font entry
			fontRef = "f" + fontCounter++;
			font.setResourceName(fontRef);
		}

		FontDictionary current = fontCache2.get(fontRef);
		if (current == null) {
			if(font.isUnicode()){
				current = new Type0FontWriter(objects, fontCache, font, fontCache.hasUserFonts, fontCache.strictMatching, standard.isPdfA1Alt());
			} else {
				current = new FontDictionary(objects, font);
				if(standard.isPdfAOrUaCheck()){
					renderTarget.statusMessages.add( StatusMessage.getMessage(2, null) );
				}
			}
			objects.addNewObject(current);
			fontCache2.put(fontRef, current);
		}
		this. currentFont = font;
		// addFont runs on every call, so the font is added to whichever page builder is current at
		// that moment.
		this.pageBuilder.addFont(current);
	}


    /** Builds an /Encoding dictionary with a /Differences array of Windows-1252 glyph names. */
    private PdfDictionary2 buildDifferencesEncoding(CrossRefTable xref) {
        PdfDictionary2 dict = new PdfDictionary2(xref);
        dict.put("Type", new PdfName("Encoding"));
        PdfArray enc = new PdfArray(xref);
        // A Differences array is a start code followed by names for consecutive codes, and each
        // number restarts the count. Here breve lands on 24 and tilde on 31, quotesingle on 39,
        // grave on 96, and the names from bullet through zcaron fill 128 to 158.
        enc.addItem(new PdfNumber(24));
        enc.addItem(new PdfName("breve"));
        enc.addItem(new PdfName("caron"));
        enc.addItem(new PdfName("circumflex"));
        enc.addItem(new PdfName("dotaccent"));
        enc.addItem(new PdfName("hungarumlaut"));
        enc.addItem(new PdfName("ogonek"));
        enc.addItem(new PdfName("ring"));
        enc.addItem(new PdfName("tilde"));
        enc.addItem(new PdfNumber(39));
        enc.addItem(new PdfName("quotesingle"));
        enc.addItem(new PdfNumber(96));
        enc.addItem(new PdfName("grave"));
        enc.addItem(new PdfNumber(128));
        enc.addItem(new PdfName("bullet"));
        enc.addItem(new PdfName("dagger"));
        enc.addItem(new PdfName("daggerdbl"));
        enc.addItem(new PdfName("ellipsis"));
        enc.addItem(new PdfName("emdash"));
        enc.addItem(new PdfName("endash"));
        enc.addItem(new PdfName("florin"));
        enc.addItem(new PdfName("fraction"));
        enc.addItem(new PdfName("guilsinglleft"));
        enc.addItem(new PdfName("guilsinglright"));
        enc.addItem(new PdfName("minus"));
        enc.addItem(new PdfName("perthousand"));
        enc.addItem(new PdfName("quotedblbase"));
        enc.addItem(new PdfName("quotedblleft"));
        enc.addItem(new PdfName("quotedblright"));
        enc.addItem(new PdfName("quoteleft"));
        enc.addItem(new PdfName("quoteright"));
        enc.addItem(new PdfName("quotesinglbase"));
        enc.addItem(new PdfName("trademark"));
        enc.addItem(new PdfName("fi"));
        enc.addItem(new PdfName("fl"));
        enc.addItem(new PdfName("Lslash"));
        enc.addItem(new PdfName("OE"));
        enc.addItem(new PdfName("Scaron"));
        enc.addItem(new PdfName("Ydieresis"));
        enc.addItem(new PdfName("Zcaron"));
        enc.addItem(new PdfName("dotlessi"));
        enc.addItem(new PdfName("lslash"));
        enc.addItem(new PdfName("oe"));
        enc.addItem(new PdfName("scaron"));
        enc.addItem(new PdfName("zcaron"));
        enc.addItem(new PdfNumber(160));
        enc.addItem(new PdfName("Euro"));
        enc.addItem(new PdfNumber(164));
        enc.addItem(new PdfName("currency"));
        enc.addItem(new PdfNumber(166));
        enc.addItem(new PdfName("brokenbar"));
        enc.addItem(new PdfNumber(168));
        enc.addItem(new PdfName("dieresis"));
        enc.addItem(new PdfName("copyright"));
        enc.addItem(new PdfName("ordfeminine"));
        // logicalnot takes 172, .notdef 173, registered 174, and the following names run to mu at
        // 181.
        enc.addItem(new PdfNumber(172));
        enc.addItem(new PdfName("logicalnot"));
        enc.addItem(new PdfName(".notdef"));
        enc.addItem(new PdfName("registered"));
        enc.addItem(new PdfName("macron"));
        enc.addItem(new PdfName("degree"));
        enc.addItem(new PdfName("plusminus"));
        enc.addItem(new PdfName("twosuperior"));
        enc.addItem(new PdfName("threesuperior"));
        enc.addItem(new PdfName("acute"));
        enc.addItem(new PdfName("mu"));
        enc.addItem(new PdfNumber(183));
        enc.addItem(new PdfName("periodcentered"));
        enc.addItem(new PdfName("cedilla"));
        enc.addItem(new PdfName("onesuperior"));
        enc.addItem(new PdfName("ordmasculine"));
        enc.addItem(new PdfNumber(188));
        enc.addItem(new PdfName("onequarter"));
        enc.addItem(new PdfName("onehalf"));
        enc.addItem(new PdfName("threequarters"));
        // From 192 the names run without a gap, Agrave first, to ydieresis at 255.
        enc.addItem(new PdfNumber(192));
        enc.addItem(new PdfName("Agrave"));
        enc.addItem(new PdfName("Aacute"));
        enc.addItem(new PdfName("Acircumflex"));
        enc.addItem(new PdfName("Atilde"));
        enc.addItem(new PdfName("Adieresis"));
        enc.addItem(new PdfName("Aring"));
        enc.addItem(new PdfName("AE"));
        enc.addItem(new PdfName("Ccedilla"));
        enc.addItem(new PdfName("Egrave"));
        enc.addItem(new PdfName("Eacute"));
        enc.addItem(new PdfName("Ecircumflex"));
        enc.addItem(new PdfName("Edieresis"));
        enc.addItem(new PdfName("Igrave"));
        enc.addItem(new PdfName("Iacute"));
        enc.addItem(new PdfName("Icircumflex"));
        enc.addItem(new PdfName("Idieresis"));
        enc.addItem(new PdfName("Eth"));
        enc.addItem(new PdfName("Ntilde"));
        enc.addItem(new PdfName("Ograve"));
        enc.addItem(new PdfName("Oacute"));
        enc.addItem(new PdfName("Ocircumflex"));
        enc.addItem(new PdfName("Otilde"));
        enc.addItem(new PdfName("Odieresis"));
        enc.addItem(new PdfName("multiply"));
        enc.addItem(new PdfName("Oslash"));
        enc.addItem(new PdfName("Ugrave"));
        enc.addItem(new PdfName("Uacute"));
        enc.addItem(new PdfName("Ucircumflex"));
        enc.addItem(new PdfName("Udieresis"));
        enc.addItem(new PdfName("Yacute"));
        enc.addItem(new PdfName("Thorn"));
        enc.addItem(new PdfName("germandbls"));
        enc.addItem(new PdfName("agrave"));
        enc.addItem(new PdfName("aacute"));
        enc.addItem(new PdfName("acircumflex"));
        enc.addItem(new PdfName("atilde"));
        enc.addItem(new PdfName("adieresis"));
        enc.addItem(new PdfName("aring"));
        enc.addItem(new PdfName("ae"));
        enc.addItem(new PdfName("ccedilla"));
        enc.addItem(new PdfName("egrave"));
        enc.addItem(new PdfName("eacute"));
        enc.addItem(new PdfName("ecircumflex"));
        enc.addItem(new PdfName("edieresis"));
        enc.addItem(new PdfName("igrave"));
        enc.addItem(new PdfName("iacute"));
        enc.addItem(new PdfName("icircumflex"));
        enc.addItem(new PdfName("idieresis"));
        enc.addItem(new PdfName("eth"));
        enc.addItem(new PdfName("ntilde"));
        enc.addItem(new PdfName("ograve"));
        enc.addItem(new PdfName("oacute"));
        enc.addItem(new PdfName("ocircumflex"));
        enc.addItem(new PdfName("otilde"));
        enc.addItem(new PdfName("odieresis"));
        enc.addItem(new PdfName("divide"));
        enc.addItem(new PdfName("oslash"));
        enc.addItem(new PdfName("ugrave"));
        enc.addItem(new PdfName("uacute"));
        enc.addItem(new PdfName("ucircumflex"));
        enc.addItem(new PdfName("udieresis"));
        enc.addItem(new PdfName("yacute"));
        enc.addItem(new PdfName("thorn"));
        enc.addItem(new PdfName("ydieresis"));
        dict.put("Differences", enc);
        // Registered as its own object so the AcroForm resources can point at it by reference.
        xref.addNewObject(dict);
        return dict;
    }

    /**
     * Returns the dictionary cached under f's resource name, or builds one and caches it. A new
     * simple font here receives ref, the encoding reference, and a new Type0 font gets the flags
     * true and false. In addField setFont runs first, so this normally returns the entry setFont
     * already made.
     */
    private PdfDictionary2 getOrCreateFont(PdfReference ref, FontCacheEntry f) throws IOException {
        FontDictionary fd = fontCache2.get(f.getResourceName());
        if (fd == null) {
            if (f.isUnicode())
                fd = new Type0FontWriter(objects, fontCache, f, true, false, standard.isPdfA1Alt());
            else
                fd = new FontDictionary(objects, ref);
            objects.addNewObject(fd);
            fontCache2.put(f.getResourceName(), fd);
        }
        return fd;
    }

    /**
     * Builds a form XObject of size w by h that fills its whole box with one fixed colour, with an
     * identity matrix and a resource dictionary holding only the ProcSet list.
     */
    private ContentStream createFormXObject(float w, float h) {
        ContentStream ref = new ContentStream(objects);
        String cont = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + w + " " + h + " re\nf\n";
        ref.put("Subtype", new PdfName("Form"));
        ref.put("FormType", new PdfNumber(1));
        ref.put("Type", new PdfName("XObject"));

        PdfArray bbox = new PdfArray(objects);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfReal(w));
        bbox.addItem(new PdfReal(h));
        ref.put("BBox", bbox);
        PdfArray matrix = new PdfArray(objects);
        matrix.addItem(new PdfNumber(1));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(1));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(0));

        ref.put("Matrix", matrix);
        ref.put("Resources", this.createProcSet());
        ref.appendContent(cont);
        objects.addNewObject(ref);
        return ref;
    }

    private final void addDepth(int depthDelta) {
        counter += depthDelta;
    }

    public final int getDepth() {
        return counter;
    }

    /**
     * Each q must be matched by a later restoreState. getDepth reports how many are still open, so
     * two saves and one restore give 1.
     */
    public final void saveState() {
        addDepth(1);
        pageBuilder.writeContent("q\n");
    }

    public final void restoreState() {
        addDepth(-1);
        pageBuilder.writeContent("Q\n");
    }

    /**
     * Adds an outline entry for target at level, 1 being the top. The first call creates the
     * Outlines root, links it from the catalog and sets the page mode to show outlines. Level-1
     * entries chain after the root's Last; deeper entries go under the last entry of each level
     * above, with empty entries made where a level is missing. A box that already has an entry
     * adds nothing.
     */
    public void addOutline(int level, String title, String destination, RenderBox target) throws PdfEncryptionException, IOException {
        // A missing title returns early only at level 0 or below; a null title at level 1 or
        // deeper still adds an entry.
        if (title == null && level < 1) return;
        if (outlinedBoxes == null) outlinedBoxes = new HashSet<RenderBox>();
        else {
            if (outlinedBoxes.contains(target)) {
                return;
            }
        }
        outlinedBoxes.add(target);
        PdfDictionary2 parent = null;
        // The Outlines entry is read as a reference; the cast fails for any other object kind.
        PdfReference outlines = (PdfReference) catalog.get("Outlines");
        if (outlines == null) {
            parent = new PdfDictionary2(objects);
            parent.put("Type", new PdfName("Outlines"));
            parent.put("Count", new PdfNumber(0));
            objects.addNewObject(parent);
            catalog.setValue("Outlines", new PdfReference(parent.objectId, objects));
            catalog.setValue("PageMode", new PdfName("UseOutlines"));
            outlines = new PdfReference(parent.objectId, objects);
        } else {
            try {
                parent = (PdfDictionary2) objects.resolve(outlines);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        OutlineItem siblingLast = null;
        // Last of the root is the most recent level-1 entry, and it becomes the parent of deeper
        // entries.
        PdfReference last = (PdfReference) parent.get("Last");
        if (last != null) {
            siblingLast = (OutlineItem) objects.resolve(last);
        }
        // Registered before any reference to its objectId is built.
        OutlineItem o = new OutlineItem(objects, this, destination, title, level);

        objects.addNewObject(o);
        PdfReference dest;
        // A Dest is set only for ids the render target accepts. createDestinationRef gives null
        // for ids without a leading '#', and the entry then has no destination.
        if (renderTarget.acceptsId(destination)) {
            dest = createDestinationRef(destination);
            if (dest != null)
                o.put("Dest", dest);
        }
        if (level == 1) {
            if (siblingLast != null) {
                siblingLast.put("Next", new PdfReference(o.objectId, objects));
                o.put("Prev", new PdfReference(siblingLast.objectId, objects));
            } else {
                parent.put("First", new PdfReference(o.objectId, objects));
            }
            // Count on the root counts only level-1 entries, so the third level-1 entry sets it to
            // 3.
            int oc = ((PdfNumber) parent.get("Count")).value;
            parent.put("Last", new PdfReference(o.objectId, objects));
            parent.put("Count", new PdfNumber(++oc));
            o.put("Parent", outlines);
        } else {
            // Deeper levels hang under the last item of each level; missing intermediate levels are created empty
            OutlineItem parentItem = siblingLast;
            if (parentItem == null) {
                parentItem = new OutlineItem(objects, this, 1);
                objects.addNewObject(parentItem);
                parent.put("First", new PdfReference(parentItem.objectId, objects));
                parent.put("Last", new PdfReference(parentItem.objectId, objects));

                parent.put("Count", new PdfNumber(1));
                parentItem.put("Parent", outlines);
            }
            // j walks the levels between 1 and level. Each step goes into the current item's last
            // child or makes an empty one, so level 2 attaches straight under the last level-1
            // entry and level 3 descends once.
            for (int j = 2; j < level; j++) {

                OutlineItem sibling = null;
                PdfReference siblingRef = (PdfReference) parentItem.get("Last");

                if (siblingRef != null) {
                    sibling = (OutlineItem) (objects.resolve(siblingRef));
                }

                OutlineItem item = null;
                if (sibling == null) {
                    item = new OutlineItem(objects, this, j);
                    objects.addNewObject(item);
                    parentItem.addOutlineItem(item);

                } else {
                    item = sibling;
                }
                parentItem = item;

            }
            parentItem.addOutlineItem(o);
        }

    }

    /**
     * Turns an href like "#intro" into a reference to the destination array kept for "intro". An
     * unseen id gets a new empty array that addFitHDestination fills when the target is laid out.
     * An href without a leading '#', and the bare "#", give null.
     */
    PdfReference createDestinationRef(String id) {
        if (arraysByName == null) {
            arraysByName = new HashMap<String, PdfArray>();
        }
        if (!id.startsWith("#")) {
            return null;
        }
        id = id.substring(1);
        if (id.length() < 1) return null;
        PdfArray destArray = arraysByName.get(id);
        if (destArray != null) {
            return new PdfReference(destArray.objectId, objects);
        } else {
            destArray = createDestination(id);
            return new PdfReference(destArray.objectId, objects);

        }
    }


    private PdfArray createDestination(String id) {
        if (arraysByName == null) {
            arraysByName = new HashMap<String, PdfArray>();
        }
        PdfArray dest = new PdfArray(objects);
        objects.addNewObject(dest);
        arraysByName.put(id, dest);
        return dest;
    }

    /**
     * Points the destination for id at the current page with a FitH view at top. Ids the render
     * target does not know are ignored. An empty array made earlier by a link is filled in place,
     * which keeps that link's reference valid; an array already filled is left alone, so the first
     * position recorded for an id wins.
     */
    public void addFitHDestination(float top, String id) {
        if (!renderTarget.hasId(id)) return;
        if (arraysByName == null) {
            arraysByName = new HashMap<String, PdfArray>();
        }

        PdfArray dest = arraysByName.get(id);
        String rest = "FitH";
        if (dest != null) {
            if (dest.size() > 0) {
                return;
            }
        } else {
            dest = new PdfArray(objects);
            objects.addNewObject(dest);
        }
        dest.addItem(new PdfReference(pageBuilder.objectId, objects));
        dest.addItem(new PdfName(rest));
        // The FitH value is top converted to page y by pageBuilder.toPdfY.
        dest.addItem(new PdfReal((float) pageBuilder.toPdfY(top)));
        arraysByName.put(id, dest);
    }

    /**
     * Embeds the bytes of entry as a file attachment annotation at bounds on the current page.
     * File names ending in '/' or '\' are skipped, and PDF/A-1 or PDF/A-2 output logs message 32
     * and skips the attachment.
     */
    public void addAttachment(Bounds bounds, CachedItem entry, String description, String fileName) throws IOException {
        if (fileName.endsWith("/") || fileName.endsWith("\\")) {
            return;
        }
        if (this.standard.isPdfA1Or2()) {
            this.log(
                    32,
                    "PDF/A-1 and PDF/A-2 do not allow embedding of attachments. Attachment '" + description + "' ignored."
            );
            return;
        }
        this.pageBuilder.addFileAttachment(description, fileName, bounds, entry.fetchBytes(this.fontCache.fileCache, false));
    }

    /**
     * Sets Base in the catalog URI dictionary to the page URL, so relative URI actions resolve
     * against it. file: URLs are not recorded, and each call replaces the previous dictionary.
     */
    public void addBaseUri(URL pageUrl) {
        if (pageUrl.toString().startsWith("file:")) {
            return;
        }
        PdfDictionary2 pdfDictionary = new PdfDictionary2(this.objects);
        pdfDictionary.put("Base", new PdfString(pageUrl.toString()));
        this.catalog.setValue("URI", pdfDictionary);
    }

    /**
     * Attaches a script action to the document: OpenAction goes into the catalog, every other type
     * into the AA dictionary. The AA dictionary is created on first use even when the action goes
     * to OpenAction.
     */
    public void addJavaScript(String type, String script) throws IOException {
        PdfDictionary2 pdfDictionary2 = (PdfDictionary2) this.catalog.get("AA");
        if (pdfDictionary2 == null) {
            pdfDictionary2 = new PdfDictionary2(this.objects);
            this.catalog.setValue("AA", pdfDictionary2);
        } else if (pdfDictionary2.getType() == PdfObject2.TYPE_REFERENCE) {
            try {
                pdfDictionary2 = (PdfDictionary2) this.objects.resolve((PdfObject2) pdfDictionary2);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        // Matching is by substring, so any type containing "printdialog" or "silentprint" has its
        // script replaced by a fixed print call, and "printdialog" is checked first.
        if (type.indexOf("printdialog") >= 0) {
            script = "this.print(true);";
            type = "OpenAction";
        } else if (type.indexOf("silentprint") >= 0) {
            script = "this.print({bUI: false, bSilent: true});";
            type = "OpenAction";
        }
        // A fresh action dictionary is always built and put under the type key, in the catalog for
        // OpenAction and in AA otherwise. A second call with the same type replaces the first.
        PdfDictionary2 action = new PdfDictionary2(this.objects);
        action.put("JS", new PdfString(script));
        action.put("S", new PdfName("JavaScript"));
        if ("OpenAction".equals(type)) this.catalog.setValue(type, action); else pdfDictionary2.setValue(type, action);
    }

    public void addSquareAnnotation(Bounds bounds, String title) throws IOException {
        this.pageBuilder.addSquareAnnotation(bounds, title);
    }

    /**
     * True only when a top-level entry of the AcroForm Fields array has a string T equal to name and
     * an FT of "/" + fieldType. Child fields under Kids are not searched. The AcroForm entry and each
     * Fields item must be references, or the casts fail.
     */
    private boolean hasFormField(final String name, final String fieldType) throws IOException {
        PdfReference pdfReference2 = null;
        final PdfReference pdfReference = (PdfReference) this.catalog.get("AcroForm");
        if (pdfReference == null) {
            return false;
        }
        PdfDictionary2 acroForm = null;
        try {
            acroForm = (PdfDictionary2) this.objects.resolve((PdfObject2) pdfReference);
        }
        catch (PdfParseException ex) {
            ex.printStackTrace();
            return false;
        }
        final PdfArray fields = (PdfArray) acroForm.get("Fields");
        if (fields == null) {
            return false;
        }
        // A field that fails to resolve is printed and skipped, and the scan goes on with the next
        // one.
        for (int i = 0; i < fields.size(); ++i) {
            final PdfReference fieldReference = (PdfReference) fields.getItem(i);
            try {
                final PdfDictionary2 field = (PdfDictionary2) this.objects.resolve((PdfObject2) fieldReference);
                final PdfObject o = field.get("T");
                if (o != null && o instanceof PdfString && ((PdfString)o).getValue().equals(name) && field.get("FT") != null && field.get("FT").toString().equals("/" + fieldType)) {
                    return true;
                }
            }
            catch (PdfParseException loe) {
                loe.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The map itself is stored, not copied, so changes made to it before writeMetadata still show
     * up in the packet.
     */
    public void setExtraMetadata(final HashMap extraMetadata) {
        this.extraMetadata = extraMetadata;
    }

    /**
     * Adds the XMP metadata stream and links it from the catalog, with s as the CreatorTool.
     * Nothing is written unless PDF/A or PDF/UA checking is on or extra metadata was given. The
     * stream is compressed after its content is complete.
     */
    public void writeMetadata(final String s) {
        if (!this.standard.isPdfAOrUaCheck() && this.extraMetadata == null) {
            return;
        }
        final ContentStream metadataStream = new ContentStream(this.objects, false);
        this.objects.addNewObject(metadataStream);
        this.catalog.setValue("Metadata", new PdfReference(metadataStream.objectId, this.objects));
        metadataStream.put("Subtype", new PdfName("XML"));
        metadataStream.put("Type", new PdfName("Metadata"));
        metadataStream.put("Count", new PdfNumber(0));
        metadataStream.appendContent(this.buildXmpPacket(this.fontCache.fileCache.properties, s));
        metadataStream.compressContent(this);
    }

    /**
     * Assembles the XMP packet text. Blocks appear in a fixed order: xmp dates and creator tool,
     * Dublin Core, pdf keywords and producer, PDF/A parts of level A, the PDF/UA extension schema
     * and part ids, PDF/A parts of level B, PDF/A-4, level U parts, and last the pdfx block for
     * extra metadata. Every text value is XML-escaped.
     */
    protected String buildXmpPacket(final Properties properties, final String creatorTool) {
        String producer = getDefaultProducer();
        try {
            // A system property can override the producer; any Throwable from the lookup, such as
            // a denied property read, keeps the default.
            producer = System.getProperty("melvatro.producer.application", producer);
        } catch (Throwable t) {}
        String extraXml = null;
        if (this.extraMetadata != null) {
            // Values are cast to String, so a non-string value in the map throws
            // ClassCastException.
            for (String key : (Set<String>) this.extraMetadata.keySet()) {
                final String value = (String) this.extraMetadata.get(key);
                String prefix = "pdfx:";
                // Keys starting with "%%%" lose the prefix and are written without a namespace, so
                // "%%%Dept" gives an unprefixed element and "Dept" a pdfx: one, both named by
                // TextUtil.toIdentifier.
                if (key.startsWith("%%%")) {
                    key = key.substring(3);
                    prefix = "";
                }
                final String tagName = TextUtil.toIdentifier(key);
                final String element = "<" + prefix + tagName + ">" + TextUtil.escapeXmlText(value) + "</" + prefix + tagName + ">\n";
                // extraXml stays null for an empty map, so no pdfx Description block is emitted.
                if (extraXml == null) {
                    extraXml = "";
                }
                extraXml += element;
            }
        }
        // keywords feeds both dc:subject, as a list, and pdf:Keywords, verbatim. author
        // becomes dc:creator, title becomes dc:title, anchorName becomes dc:description. Each is
        // left out when null.
        final String keywordsList = toRdfList(this.renderTarget.keywords);
        final String authorList = toRdfList(this.renderTarget.author);
        String xmp = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">\n   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n         <xmp:CreateDate>" + this.formatPdfDate(properties, true) + "</xmp:CreateDate>\n         <xmp:MetadataDate>" + this.formatPdfDate(properties, true) + "</xmp:MetadataDate>\n         <xmp:CreatorTool>" + TextUtil.escapeXmlText(creatorTool) + "</xmp:CreatorTool>\n      </rdf:Description>\n      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n         <dc:format>application/pdf</dc:format>\n" + ((this.renderTarget.title == null) ? "" : ("         <dc:title>\n            <rdf:Alt>\n               <rdf:li xml:lang=\"x-default\">" + TextUtil.escapeXmlText(this.renderTarget.title) + "</rdf:li>\n            </rdf:Alt>\n         </dc:title>\n")) + ((this.renderTarget.author == null) ? "" : ("         <dc:creator>\n            <rdf:Seq>\n" + authorList + "            </rdf:Seq>\n" + "         </dc:creator>\n")) + ((this.renderTarget.keywords == null) ? "" : ("         <dc:subject>\n            <rdf:Bag>\n" + keywordsList + "            </rdf:Bag>\n" + "         </dc:subject>\n")) + ((this.renderTarget.anchorName == null) ? "" : ("         <dc:description>\n            <rdf:Alt>\n               <rdf:li xml:lang=\"x-default\">" + TextUtil.escapeXmlText(this.renderTarget.anchorName) + "</rdf:li>\n            </rdf:Alt>\n" + "         </dc:description>\n")) + "      </rdf:Description>\n" + "      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n" + ((this.renderTarget.keywords == null) ? "" : ("         <pdf:Keywords>" + TextUtil.escapeXmlText(this.renderTarget.keywords) + "</pdf:Keywords>\n")) + "         <pdf:Producer>" + TextUtil.escapeXmlText(producer) + "</pdf:Producer>\n" + "      </rdf:Description>\n";
        // Bit i of standard.features marks standard code i for codes 1 to 21, and each set bit is
        // resolved through PdfStandard.fromCode. Features with bits 2 and 5 set visit only codes 2
        // and 5.
        for (int i = 1; i < 22; ++i) {
            if ((this.standard.features & 1 << i) != 0x0) {
                final PdfStandard fromCode = PdfStandard.fromCode(i);
                if (fromCode.isLevelAOf123()) {
                    xmp = xmp + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>A</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        // Each set bit whose standard is PDF/UA appends the extension schema block, once per such
        // bit.
        for (int j = 1; j < 22; ++j) {
            if ((this.standard.features & 1 << j) != 0x0 && PdfStandard.fromCode(j).isPdfUA()) {
                xmp += "      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\r\n          <pdfaExtension:schemas>\r\n            <rdf:Bag>\r\n              <rdf:li rdf:parseType=\"Resource\">\r\n                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>\r\n                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>\r\n                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>\r\n                <pdfaSchema:property>\r\n                  <rdf:Seq>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>part</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>amd</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>corr</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                  </rdf:Seq>\r\n                </pdfaSchema:property>\r\n              </rdf:li>\r\n            </rdf:Bag>\r\n          </pdfaExtension:schemas>\r\n        </rdf:Description>\r\n";
            }
        }

        // The PDF/UA part numbers come from isPdfUA1 and isPdfUA2 on the combined standard, not
        // from the bits.
        if(this.standard.isPdfUA1()){
            xmp += "        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>1</pdfuaid:part>\r\n        </rdf:Description>\r\n    ";
        }

        if(this.standard.isPdfUA2()){
            xmp += "        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>2</pdfuaid:part>\r\n        </rdf:Description>\r\n";
        }

        // Standards of level B in parts 1 to 3 write conformance B with their part number.
        for (int k = 1; k < 22; ++k) {
            if ((this.standard.features & 1 << k) != 0x0) {
                final PdfStandard fromCode2 = PdfStandard.fromCode(k);
                if (fromCode2.isLevelBOf1_2_3()) {
                    xmp = xmp + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode2.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>B</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        // PDF/A-4 writes part 4 and a rev element, plus conformance E or F only for those
        // variants.
        for (int l = 1; l < 22; ++l) {
            if ((this.standard.features & 1 << l) != 0x0) {
                final PdfStandard fromCode3 = PdfStandard.fromCode(l);
                if (fromCode3.isPdfA4()) {
                    xmp = xmp + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>4</pdfaid:part>\n         <pdfaid:rev>2020</pdfaid:rev>\n" + (fromCode3.isPdfA4e() ? "         <pdfaid:conformance>E</pdfaid:conformance>\n" : "") + (fromCode3.isPdfA4f() ? "         <pdfaid:conformance>F</pdfaid:conformance>\n" : "") + "      </rdf:Description>\n";
                }
            }
        }
        // Level U standards of parts 2 and 4 write conformance U with their part number.
        for (int n = 1; n < 22; ++n) {
            if ((this.standard.features & 1 << n) != 0x0) {
                final PdfStandard fromCode4 = PdfStandard.fromCode(n);
                if (fromCode4.isLevelBOf24()) {
                    xmp = xmp + "      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n         <pdfaid:part>" + fromCode4.getPdfAPart() + "</pdfaid:part>\n         <pdfaid:conformance>U</pdfaid:conformance>\n" + "      </rdf:Description>\n";
                }
            }
        }
        // The optional pdfx block is the last Description; the RDF and xmpmeta elements close
        // after it, and the end marker finishes the packet.
        return xmp + ((extraXml == null) ? "" : ("      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n" + extraXml + "      </rdf:Description>\n")) + "   </rdf:RDF>\n" + "</x:xmpmeta>\n" + "<?xpacket end=\"w\"?>";
    }

    /**
     * Formats the builder's calendar instant. With b true the XMP form is YYYY-MM-DDThh:mm:ss
     * followed by +hh:mm, -hh:mm or Z; with b false the PDF form is D:YYYYMMDDhhmmss followed by
     * +hh'mm', -hh'mm' or Z. A system property, then a value in properties, overrides either form
     * verbatim.
     */
    protected String formatPdfDate(final Properties properties, final boolean b) {
        if (this.calendar == null) {
            this.calendar = new GregorianCalendar();
        }
        final GregorianCalendar calendar = this.calendar;
        if (b) {
            String property = null;
            try {
                property = System.getProperty("melvatro.document.xmp.date");
            }
            catch (Throwable t2) {}
            if (property != null) {
                return property;
            }
            if (properties != null) {
                property = properties.getProperty("melvatro.document.xmp.date");
                if (property != null) {
                    return property;
                }
            }
        }
        else {
            String property = null;
            try {
                property = System.getProperty("melvatro.document.date");
            }
            catch (Throwable t3) {}
            if (property != null) {
                return property;
            }
            if (properties != null) {
                property = properties.getProperty("melvatro.document.date");
                if (property != null) {
                    return property;
                }
            }
        }
        // UTC offset of the local time, daylight saving included
        final int value = calendar.get(15) + calendar.get(16);
        // Calendar field numbers: 2 is MONTH, counted from 0 and hence + 1, 5 DAY_OF_MONTH, 11
        // HOUR_OF_DAY, 12 MINUTE, 13 SECOND, and 1 below is YEAR. Each part below 10 is padded to
        // two digits.
        final int n = calendar.get(2) + 1;
        final int value2 = calendar.get(5);
        final int value3 = calendar.get(11);
        final int value4 = calendar.get(12);
        final int value5 = calendar.get(13);
        String s;
        if (b) {
            s = calendar.get(1) + "-" + ((n < 10) ? ("0" + n) : ("" + n)) + "-" + ((value2 < 10) ? ("0" + value2) : ("" + value2)) + "T" + ((value3 < 10) ? ("0" + value3) : ("" + value3)) + ":" + ((value4 < 10) ? ("0" + value4) : ("" + value4)) + ":" + ((value5 < 10) ? ("0" + value5) : ("" + value5));
            final int abs = Math.abs(value / 3600000);
            final int abs2 = Math.abs(value / '\uea60' % 60);
            s = s + ((value < 0) ? "-" : ((value > 0) ? "+" : "Z")) + ((value == 0) ? "" : (((abs < 10) ? ("0" + abs) : ("" + abs)) + ":" + ((abs2 < 10) ? ("0" + abs2) : ("" + abs2))));
        }
        else {
            // The PDF form puts an apostrophe after hours and after minutes, so UTC+1:30 writes
            // "+01'30'", and a zero offset writes only "Z".
            s = "D:" + calendar.get(1) + ((n < 10) ? ("0" + n) : ("" + n)) + ((value2 < 10) ? ("0" + value2) : ("" + value2)) + ((value3 < 10) ? ("0" + value3) : ("" + value3)) + ((value4 < 10) ? ("0" + value4) : ("" + value4)) + ((value5 < 10) ? ("0" + value5) : ("" + value5));
            final int abs3 = Math.abs(value / 3600000);
            final int abs4 = Math.abs(value / '\uea60' % 60);
            s = s + ((value < 0) ? "-" : ((value > 0) ? "+" : "Z")) + ((value == 0) ? "" : (((abs3 < 10) ? ("0" + abs3) : ("" + abs3)) + "'" + ((abs4 < 10) ? ("0" + abs4) : ("" + abs4)) + "'"));
        }
        return s;
    }

    /**
     * Turns a comma- or semicolon-separated list into escaped rdf:li lines. A token starting with
     * a double quote writes the quoted part as one item and the rest as another. Spaces are kept,
     * so "a, b" gives items "a" and " b". Input with one token or none becomes a single item
     * holding the whole string, and null gives null.
     */
    private String toRdfList(final String s) {
        if (s == null) {
            return null;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(s, ",;");
        if (stringTokenizer.countTokens() > 1) {
            String s2 = "";
            while (stringTokenizer.hasMoreTokens()) {
                String nextToken = stringTokenizer.nextToken();
                // 34 is the '"' character. A token with an opening quote but no closing one just
                // loses that quote and is tried again.
                while (nextToken.startsWith("\"")) {
                    final int index = nextToken.indexOf(34, 1);
                    if (index > 0) {
                        s2 = s2 + "               <rdf:li>" + TextUtil.escapeXmlText(nextToken.substring(1, index)) + "</rdf:li>\n";
                        nextToken = nextToken.substring(index + 1);
                    }
                    else {
                        nextToken = nextToken.substring(1);
                    }
                }
                if (nextToken.length() == 0) {
                    continue;
                }
                s2 = s2 + "               <rdf:li>" + TextUtil.escapeXmlText(nextToken) + "</rdf:li>\n";
            }
            return s2;
        }
        return "               <rdf:li>" + TextUtil.escapeXmlText(s) + "</rdf:li>\n";
    }


    /**
     * Adds one AcroForm field on the current page. type picks the kind: 0, 5 and 7 text, 8 and 9
     * choice, 14 signature, and the rest buttons, namely 1 submit, 12 reset, 4 checkbox, 3 radio
     * group and 10 radio option. Type 3 finds or makes the group and recurses with type 10 for the
     * option widget. Every other type builds a widget dictionary with Rect and appearance, lists
     * it in Fields and the page annotations, and adds an Annot structure element. Nothing is
     * written unless standard.isAlwaysSupported().
     */
    public void addField(
            final int type,
            final Bounds bounds,
            String value,
            String name,
            final boolean checked,
            final List<PageRenderer.TextToken> tt,
            final boolean multiselect,
            final boolean readonly,
            final int topIndex,
            final RgbaColor background,
            final int alignment,
            final AffineTransform transform,
            final FontCacheEntry cf,
            String tu,
            final String tm,
            final String af
    )
            throws PdfEncryptionException, IOException {
        if (!standard.isAlwaysSupported()) {
            return;
        }
        // Unnamed fields get "input" plus entryCount, such as "input7".
        if (name == null || name.length() == 0) {
            name = "input" + entryCount++;
        }
        // tu is taken from the name before any "_n" suffix is added below.
        if (tu == null || tu.trim().isEmpty()) {
            tu = name;
        }
        String ft = "Btn";
        switch (type) {
            case 0:
            case 7:
            case 5:
                ft = "Tx";
                break;
            case 8:
            case 9:
                ft = "Ch";
                break;
            case 14:
                ft = "Sig";
                break;
            default:
                break;
        }
        //check if field exists
        if (type != 10 && type != 3) {
            // Radio groups and options keep their name so options join one group. Other kinds try
            // "_1", "_2" and so on until no top-level field of the same type has the name, so a
            // second text field "email" becomes "email_1".
            int cnt = 0;
            String tmpName = name;
            while (hasFormField(tmpName, ft)) {
                tmpName = name + "_" + ++cnt;
            }
            name = tmpName;
        }

        PdfDictionary2 acroFormDictionary = null;
        // The first field creates the AcroForm dictionary and links it from the catalog.
        PdfReference ref = (PdfReference) catalog.get("AcroForm");
        if (ref == null) {
            acroFormDictionary = new PdfDictionary2(objects);
            objects.addNewObject(acroFormDictionary);
            catalog.setValue("AcroForm", new PdfReference(acroFormDictionary.objectId, objects));
        } else {
            try {
                acroFormDictionary = (PdfDictionary2) objects.resolve((PdfObject2) ref);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        // Metrics are loaded and the font registered through setFont before its resource name and
        // dictionary are read below.
        cf.getMetrics();
        setFont(cf);

        // The Fields array is created with the first field, together with the form defaults: DR
        // holding the encoding and the field font, DA with that font at its size times the page
        // scale, and NeedAppearances true. Later fields reuse these, so the first field's font
        // becomes the form default.
        PdfArray fieldsArray = (PdfArray) acroFormDictionary.get("Fields");
        if (fieldsArray == null) {
            fieldsArray = new PdfArray(objects);
            acroFormDictionary.put("Fields", fieldsArray);
            PdfReference enc = new PdfReference(buildDifferencesEncoding(objects).objectId, objects);
            PdfReference font = new PdfReference(getOrCreateFont(enc, cf).objectId, objects);
            PdfDictionary2 res = new PdfDictionary2(objects);
            res.put("PDFDocEncoding", enc);
            PdfDictionary2 fres = new PdfDictionary2(objects);
            fres.put(cf.getResourceName(), font);
            res.put("Font", fres);
            acroFormDictionary.put("DR", res);
            acroFormDictionary.put("DA",
                    new PdfString("/" + cf.getResourceName() + " " + (cf.size * pageBuilder.scale) + " Tf 0 g"));
            acroFormDictionary.put("NeedAppearances", new PdfBoolean(true));
        }
        PdfReference page = new PdfReference(pageBuilder.objectId, objects);
        int flags = (readonly) ? 1 : 0;
        PdfDictionary2 parentDictionary = null;
        // Looks for an existing radio group with this name: a top-level Btn field whose Ff has the
        // radio bit 32768 or the no-toggle-to-off bit 16384 (mask 0xC000). The first match becomes
        // the parent.
        for (int i = 0; i < fieldsArray.size(); i++) {
            PdfReference fieldRef = (PdfReference) fieldsArray.getItem(i);
            try {
                PdfDictionary2 dict = (PdfDictionary2) objects.resolve((PdfObject2) fieldRef);
                PdfObject fieldName = dict.get("T");
                PdfNumber ffn = (PdfNumber) dict.get("Ff");

                // an existing radio button group with the same name
                if (fieldName != null && fieldName instanceof PdfString) {
                    if (((PdfString) fieldName).getValue().equals(name) &&
                            dict.get("FT") != null &&
                            dict.get("FT").toString().equals("/Btn") &&
                            ((0xc000 & ffn.value) > 0)) {
                        parentDictionary = dict;
                        break;
                    }
                }
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }
        // A new group gets Ff = read-only bit + 32768 + 16384, so 49152 or 49153 when read-only,
        // and an empty Kids array that each option joins.
        if (type == 3) {
            if (parentDictionary == null) {
                parentDictionary = new PdfDictionary2(objects);
                objects.addNewObject(parentDictionary);
                parentDictionary.put("FT", new PdfName(ft));
                parentDictionary.put("F", new PdfNumber(4));
                parentDictionary.put("P", page);
                parentDictionary.put("Ff", new PdfNumber(flags + 32768 + 16384));
                parentDictionary.put("T", new PdfString(name));
                parentDictionary.put("TU", new PdfString(name));
                parentDictionary.put("N", new PdfReference(
                        createAppearanceForm(bounds.width, bounds.height, 10, 1, false, null, null, cf).objectId,
                        objects));
                PdfArray kids = new PdfArray(objects);
                parentDictionary.put("Kids", kids);
                fieldsArray.addItem(new PdfReference(parentDictionary.objectId, objects));
            }
            // V and DV on the group name the checked option's export value, the same name the
            // option widget uses for its AS.
            if (checked) {
                parentDictionary.put("V", new PdfName(value));
                parentDictionary.put("DV", new PdfName(value));
            }
            // The recursive call with type 10 builds the option widget; the name check is skipped
            // for type 10, so the widget finds the group by its exact name.
            addField(
                    10,
                    bounds,
                    value,
                    name,
                    checked,
                    tt,
                    multiselect,
                    readonly,
                    topIndex,
                    background,
                    alignment,
                    transform,
                    cf,
                    tu,
                    tm,
                    af
            );
        } else {
            // Each non-group type builds one widget annotation that also carries the field
            // entries, except radio options, which get no T or FT and take their field data from
            // Parent.
            PdfDictionary2 dctValue = new PdfDictionary2(objects);
            objects.addNewObject(dctValue);
            String colorStr = "0 g";
            // DA uses black fill "0 g" unless a background colour is given, whose PDF colour
            // string replaces it.
            if (background != null) colorStr = background.toPdfColorString();
            PdfString da = new PdfString(
                    "/" +
                            getFontName(cf) +
                            " " + (cf.size * pageBuilder.scale) + " Tf " +
                            colorStr
            );
            dctValue.put("DA", da);
            dctValue.put("Type", new PdfName("Annot"));
            dctValue.put("Subtype", new PdfName("Widget"));
            dctValue.put("P", page);
            dctValue.put("F", new PdfNumber(4));
            PdfArray arr = new PdfArray(objects);
            // The Rect corners come from the top-left and bottom-right of bounds through toPdfX
            // and toPdfY.
            arr.addItem(new PdfReal(pageBuilder.toPdfX(bounds.x)));
            arr.addItem(new PdfReal(pageBuilder.toPdfY(bounds.y)));
            arr.addItem(new PdfReal(pageBuilder.toPdfX(bounds.x + bounds.width)));
            arr.addItem(new PdfReal(pageBuilder.toPdfY(bounds.y + bounds.height)));
            dctValue.put("Rect", arr);
            // A radio option's appearance states are named Off and the export value. N and R use
            // the off and on streams; D maps both names to the on stream. AS picks the state
            // shown.
            if (type == 10) {
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        1,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectId, objects);
                PdfReference onAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        2,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectId, objects);
                PdfDictionary2 appearance = new PdfDictionary2(objects);
                dctValue.put("AP", appearance);
                PdfDictionary2 onOffStates = new PdfDictionary2(objects);
                onOffStates.put("Off", offAppRef);
                onOffStates.put(value, onAppRef);
                PdfDictionary2 onStates = new PdfDictionary2(objects);
                onStates.put("Off", onAppRef);
                onStates.put(value, onAppRef);
                appearance.put("N", onOffStates);
                appearance.put("D", onStates);
                appearance.put("R", onOffStates);
                if (checked) dctValue.put("AS", new PdfName(value));
                else dctValue.put("AS", new PdfName("Off"));
                // An option whose group was not found stays without Parent and Kids entry; this
                // happens only when addField is called with type 10 directly.
                if (parentDictionary != null) {
                    PdfArray arr4 = (PdfArray) parentDictionary.get("Kids");
                    arr4.addItem(new PdfReference(dctValue.objectId, objects));
                    dctValue.put("Parent", new PdfReference(parentDictionary.objectId, objects));
                }
            } else {
                dctValue.put("T", new PdfString(name));
                // Submit and reset buttons get three streams: D uses style 1, R style 2, and N the
                // type 10 style 1 stream, which holds only "%".
                if (type == 1 || type == 12) {
                    PdfDictionary2 appearance = new PdfDictionary2(objects);
                    dctValue.put("AP", appearance);
                    appearance.put("D", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    type,
                                    1,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectId, objects));
                    appearance.put("R", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    type,
                                    2,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectId, objects));

                    appearance.put("N", new PdfReference(
                            createAppearanceForm(
                                    bounds.width,
                                    bounds.height,
                                    10,
                                    1,
                                    false,
                                    null,
                                    null,
                                    cf
                            ).objectId, objects));
                }
            }
            // An empty value becomes "On" so the checked state has a name. AS, V and DV all name
            // the same state, so a checked "yes" writes /yes for each and an unchecked one /Off.
            if (type == 4) {
                if (value == null || value.isEmpty()) {
                    value = "On";
                }
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags));
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        1,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectId, objects);
                PdfReference onAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        2,
                                        false,
                                        null,
                                        null,
                                        cf
                                ).objectId, objects);
                PdfDictionary2 appearance = new PdfDictionary2(objects);
                dctValue.put("AP", appearance);
                PdfDictionary2 onOffStates = new PdfDictionary2(objects);
                onOffStates.put("Off", offAppRef);
                onOffStates.put(value, onAppRef);
                appearance.put("N", onOffStates);
                if (checked) {
                    dctValue.put("AS", new PdfName(value));
                    dctValue.put("V", new PdfName(value));
                    dctValue.put("DV", new PdfName(value));
                } else {
                    dctValue.put("AS", new PdfName("Off"));
                    dctValue.put("V", new PdfName("Off"));
                    dctValue.put("DV", new PdfName("Off"));
                }
            } else if (type == 1) {
                // tt carries the target URL as its first token and the method as its second; with
                // fewer than two tokens the URL is "not specified" and the mode post.
                String url = "not specified";
                String mode = "post";
                if (tt != null && tt.size() > 1) {
                    url = tt.get(0).toString();
                    if (url == null) url = "";
                    mode = tt.get(1).toString();
                }
                // Flags add a method value (get 12, post 4) or a format value (pdf 256, xfdf 32,
                // fdf 0). mode is one word, so "get" writes 12 and "pdf" writes 256.
                int modes = 0;
                if ("get".equalsIgnoreCase(mode)) {
                    modes = 12;
                } else if ("post".equalsIgnoreCase(mode)) {
                    modes = 4;
                }
                if ("fdf".equalsIgnoreCase(mode)) {
                    modes += 0;
                } else if ("pdf".equalsIgnoreCase(mode)) {
                    modes += 256;
                } else if ("xfdf".equalsIgnoreCase(mode)) {
                    modes += 32;
                }

                dctValue.put("H", new PdfName("P"));
                dctValue.put("FT", new PdfName(ft));
                // 65536 is the pushbutton field flag, with the read-only bit 1 added when set.
                dctValue.put("Ff", new PdfNumber(flags + 65536));

                PdfDictionary2 d = new PdfDictionary2(objects);
                d.put("Type", new PdfName("Action"));
                d.put("S", new PdfName("SubmitForm"));
                d.put("Flags", new PdfNumber(modes));

                PdfDictionary2 u = new PdfDictionary2(objects);
                u.put("FS", new PdfName("URL"));
                u.put("F", new PdfString(url));

                d.put("F", u);
                dctValue.put("A", d);
            } else if (type == 12) {
                // A reset button gets an empty DR, the pushbutton flag and a ResetForm action with
                // no field list.
                PdfDictionary2 dr = new PdfDictionary2(objects);
                dctValue.put("H", new PdfName("P"));
                dctValue.put("DR", dr);
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags + 65536));
                PdfDictionary2 dd = new PdfDictionary2(objects);
                dd.put("Type", new PdfName("Action"));
                dd.put("S", new PdfName("ResetForm"));
                dctValue.put("A", dd);
            } else if (type == 0 || type == 7 || type == 5) {
                // Text fields add the multiline flag 4096 for type 7 or the password flag 8192 for
                // type 5; type 0 stays single line.
                if (type == 0) {
                    flags += 0;
                } else if (type == 7) {
                    flags += 4096;
                } else {
                    flags += 8192;
                }
                // Q is the field's text alignment as given: 0 left, 1 centred, 2 right.
                dctValue.put("Q", new PdfNumber(alignment));
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(flags));
                if (value != null) {
                    dctValue.put("V", new PdfString(value));
                    dctValue.put("DV", new PdfString(value));
                }
                // The normal appearance writes value as text, built with style 3.
                PdfReference offAppRef =
                        new PdfReference(
                                createAppearanceForm(
                                        bounds.width,
                                        bounds.height,
                                        type,
                                        3,
                                        false,
                                        value,
                                        null,
                                        cf
                                ).objectId, objects);
                PdfDictionary2 appearance = new PdfDictionary2(objects);
                appearance.put("N", offAppRef);
                dctValue.put("AP", appearance);
            } else if (type == 14) {
                // A signature field gets only its type and a white MK background; no appearance
                // stream is built.
                dctValue.put("FT", new PdfName(ft));
                PdfDictionary2 mk = new PdfDictionary2(objects);
                PdfArray bg = new PdfArray(objects);
                bg.addItem(new PdfNumber(1));  // white background
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                mk.put("BG", bg);
                dctValue.put("MK", mk);
            } else if (type == 8 || type == 9) {
                // Choice fields add the multi-select flag 2097152 when multiselect is set and the
                // combo flag 131072 for type 9.
                int mm = flags;
                if (multiselect) mm += 2097152;
                if (type == 9) mm += 131072;
                PdfObject v = null;
                PdfArray arri = new PdfArray(objects);
                dctValue.put("FT", new PdfName(ft));
                dctValue.put("Ff", new PdfNumber(mm));
                PdfDictionary2 mk = new PdfDictionary2(objects);
                PdfArray bg = new PdfArray(objects);
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                bg.addItem(new PdfNumber(1));
                mk.put("BG", bg);
                dctValue.put("MK", mk);
                PdfArray opt = new PdfArray(objects);
                dctValue.put("Opt", opt);
                int ii = 0;
                int firstIndex = -1;
                for (PageRenderer.TextToken token : tt) {
                    String op = token.getText();
                    String ov = token.getValue();
                    if (ov == null) ov = op;
                    PdfArray optionArr = new PdfArray(objects);
                    optionArr.addItem(new PdfString(ov));
                    optionArr.addItem(new PdfString(op));
                    opt.addItem((PdfObject2) optionArr);
                    if (token.isMarked()) {
                        if (multiselect) {
                            arri.addItem(new PdfNumber(ii));
                            if (v == null)
                                v = new PdfString(ov);
                            else {
                                PdfArray vv = new PdfArray(objects);
                                vv.addItem(v);
                                vv.addItem(new PdfString(ov));
                                v = vv;
                            }
                        } else {
                            if (arri.size() == 0) {
                                arri.addItem(new PdfNumber(ii));
                            }
                            if (v == null) {
                                v = new PdfString(ov);
                            }
                        }
                        if (firstIndex < 0) firstIndex = ii;
                    }
                    ii++;
                }
                if (v != null) {
                    dctValue.put("V", v);
                    dctValue.put("DV", v);
                }
                dctValue.put("I", arri);
                if (alignment != 0) {
                    dctValue.put("Q", new PdfNumber(alignment));
                }
                // TI is written only when the first marked index is above 0 and at least topIndex;
                // first marked 5 with topIndex 3 writes TI 5.
                if (firstIndex > 0 && firstIndex >= topIndex)
                    dctValue.put("TI", new PdfNumber(firstIndex));
                PdfReference appValue = new PdfReference(createAppearanceForm(bounds.width, bounds.height, type, 3, false, null, tt, cf).objectId, objects);
                PdfDictionary2 appearance = new PdfDictionary2(objects);
                appearance.put("N", appValue);
                dctValue.put("AP", appearance);
            }
            // The widget is listed in Fields and the page Annots, then takes the next StructParent
            // key, which addAnnotationElement maps to the widget's Annot structure element.
            fieldsArray.addItem(new PdfReference(dctValue.objectId, objects));
            pageBuilder.getAnnotations().addItem(new PdfReference(dctValue.objectId, objects));
            dctValue.put("StructParent", new PdfNumber(pageCounter++)); // StructParent for Tagged PDF
            addAnnotationElement(dctValue, tu, null, tm, bounds.width, bounds.height, af);
        }
    }

    /**
     * Builds the font name for a widget DA from the PostScript name plus a style suffix: ",Bold",
     * ",Italic" or ",BoldItalic". The form-wide DA uses cf.getResourceName() instead.
     */
    private String getFontName(final FontCacheEntry cf) throws IOException {
        Font f = cf.getMetrics().getFont();
        String suffix = "";
        if (f.isBold() && f.isItalic()) {
            suffix += ",BoldItalic";
        } else if (f.isBold()) {
            suffix += ",Bold";
        } else if (f.isItalic()) {
            suffix += ",Italic";
        }
        return cf.getMetrics().getFont().getPSName() + suffix;
    }


  /**
   * Builds a form XObject of width by height used as a widget appearance, with the field font from
   * fontCache2 as its only resource, so setFont must have registered font first. type selects the
   * drawing and style the state: radio options draw nothing (1) or a dot (2), checkboxes a tick
   * (2), buttons a fill (1) or two frames (2), choice lists and text fields their text (3). Each
   * stream is added to the object table before return; other types return null.
   */
  public ContentStream createAppearanceForm(double width, double height, int type, int style, boolean pressed, String value, List<PageRenderer.TextToken> lines, FontCacheEntry font) {
    ContentStream contentStream = new ContentStream(objects);
    contentStream.put("Subtype", new PdfName("Form"));
    PdfArray bbox = new PdfArray(objects);
    bbox.addItem(new PdfNumber(0));
    bbox.addItem(new PdfNumber(0));
    bbox.addItem(new PdfReal((float) width));
    bbox.addItem(new PdfReal((float) height));
    contentStream.put("BBox", bbox);
    PdfArray matrix = new PdfArray(objects);
    matrix.addItem(new PdfNumber(1));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(1));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(10));
    PdfDictionary2 resourcesDictionary = new PdfDictionary2(objects);
    PdfDictionary2 fontsDictionary = new PdfDictionary2(objects);
    // The lookup is by resource name, so the font entry must already have its name from setFont.
    FontDictionary fontDictionary = fontCache2.get(font.getResourceName());
    fontsDictionary.put(font.getResourceName(), new PdfReference(fontDictionary.objectId, objects));
    resourcesDictionary.put("Font", fontsDictionary);
    contentStream.putEntry("Resources", resourcesDictionary);
    if (type == 10) {
      String content = "";
      switch (style) {
        case 1:
          content = "%";
          break;
        // A filled circle of radius width*2/9 centred in the box: a unit circle of four Bézier
        // arcs with control distance 0.5523, scaled and moved by cm. Width and height 18 give
        // radius 4 centred at 9, 9.
        case 2:
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + "q\n"
              + "0.05 w\n"
              + width*2/9 + " 0 0 "+width*2/9+" " + width/2 + " " + height/2 + " cm\n"
              + "0 1 m\n"
              + ".5523 1  1 .5523  1 0 c\n"
              + "1 -.5523  .5523 -1  0 -1 c\n"
              + "-.5523 -1  -1 -.5523  -1 0 c\n"
              + "-1 .5523  -.5523 1  0 1 c\n"
              + "f\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 4) {
      String content = "";
      switch (style) {
        case 1:
          content = "%";
          break;
        case 2:
          // The tick is a stroked polyline through three points scaled from height only; height 12
          // gives (3, 6), (4, 2.4) and (9, 9.6).
          double[] x = new double[]{height/4, height*4 / 12d, height*3 / 4d};
          double[] y = new double[]{height/2, height/5, height*4 / 5d};
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + x[0] + " " + y[0] + " m\n"
              + x[1] + " " + y[1] + " l\n"
              + x[2] + " " + y[2] + " l\n"
              + "S\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 1 || type == 12) {
      String content = "";
      switch (style) {
        case 1:
          // CssStyle 1 fills the whole box. CssStyle 2 draws a lighter rectangle inset by 1.5 and then a
          // darker one inset by 0.5. With the default 1-unit line width, the outer stroke covers 0
          // to 1, so it stays inside the BBox. For example, 100 x 20 gives rectangles 1.5 1.5 97
          // 17 and 0.5 0.5 99 19.
          content = "0.496 0.613 0.723 RG\n" //set stroke color
              + "0.496 0.613 0.723 rg\n" //set fill color
              + "0 0 " + width + " " + height + " re\n"
              + "f\n";
          break;
        case 2:
          content = "0.696 0.813 0.923 RG\n" //set stroke color
              + "0.696 0.813 0.923 rg\n" //set fill color
              + "1.5 1.5 " + (width - 3) + " " + (height - 3) + " re\ns\n"
              + "0.496 0.613 0.723 RG\n" //set stroke color
              + "0.496 0.613 0.723 rg\n" //set fill color
              + "0.5 0.5 " + (width - 1) + " " + (height - 1) + " re\ns\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 10) {
      String content = "";
      switch (style) {
        case 1:
          content = "%";
          break;
        case 2:
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + "q\n"
              + "0.05 w\n"
              + width*2/9 + " 0 0 "+width*2/9+" " + width/2 + " " + height/2 + " cm\n"
              + "0 1 m\n"
              + ".5523 1  1 .5523  1 0 c\n"
              + "1 -.5523  .5523 -1  0 -1 c\n"
              + "-.5523 -1  -1 -.5523  -1 0 c\n"
              + "-1 .5523  -.5523 1  0 1 c\n"
              + "f\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 8 || type == 9) {
      String content = "";
      switch (style) {
        // Option text uses a fixed size of 12, not the field font size. A light blue bar is filled
        // near the top, then each token value is written on its own line, one size lower each
        // time.
        case 3:
          float fontSize = 12f;
          StringBuilder valueBuilder = new StringBuilder("/Tx BMC\n" //begin marked content
              + "q\n" //push graphics state
              + "0.600006 0.756866 0.854904 rg\n" //set fill color light blue
              + "1 " + (height - fontSize - 4) + " " + (width - 2) + " " + (height - 10) + " re\nf\n"
              + "0 g\n"); //set fill color black
          // The first line sits at height - 15, so height 40 puts lines at 25, 13 and 1.
          double yPos = height - 3 - fontSize;
          for (int i = 0; i < lines.size(); i++) {
            valueBuilder.append("BT\n"
                + "/" + font.getResourceName() + " " + fontSize + " Tf\n"
                + "0 g\n"
                + "2 " + yPos + " Td\n"
                + new PdfString(lines.get(i).getValue()).toString() + " Tj\n"
                + "ET\n");
            yPos -= fontSize;
          }
          valueBuilder.append("Q\n" //pop graphics state
              + "EMC\n"); //end marked content
          content = valueBuilder.toString();
          break;
        default:
          content = "%";
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 5) {
      String content = "";
      switch (style) {
        case 3:
          String s = "/Tx BMC\n" //begin marked content
              + "BT\n"
              + "/" + font.getResourceName() + " 12.0 Tf 0 g\n"
              + "2 2 Td\n"
              + new PdfString(value).toString() + " Tj\n"
              + "ET\n"
              + "EMC\n";
          content = s;
          break;
        default:
          content = "%";
      }
      objects.addNewObject(contentStream);
      return contentStream;
    } else if (type == 0 || type == 7) {
      String content = "";
      switch (style) {
        case 3:
          // Single-line and multiline text is written once at 2, 2 with the field font at its size
          // times the page scale.
          String s = "BT\n"
              + "/" + font.getResourceName() + " " + font.size * pageBuilder.scale + " Tf 0 g\n"
              + "2 2 Td\n"
              + new PdfString(value).toString() + " Tj\n"
              + "ET\n";
          content = s;
          break;
        default:
          content = "%";
      }
      contentStream.appendContent(content);
      objects.addNewObject(contentStream);
      return contentStream;
    }
    return null;
  }

  /**
   * Resource dictionary with only the ProcSet list; it names no fonts, images or other resources.
   */
  private PdfDictionary2 createProcSet() {
    PdfDictionary2 procSet = new PdfDictionary2(objects);
    PdfArray objectsSubset = new PdfArray(objects);
    procSet.putEntry("ProcSet", objectsSubset);
    objectsSubset.addItem(new PdfName("PDF"));
    objectsSubset.addItem(new PdfName("Text"));
    objectsSubset.addItem(new PdfName("ImageB"));
    objectsSubset.addItem(new PdfName("ImageC"));
    objectsSubset.addItem(new PdfName("ImageI"));
    return procSet;
  }

  /**
   * Adds a Link annotation over bounds. An href whose part before '#' matches the end of baseURL,
   * ignoring case, is cut to its fragment, so "page.html#top" on a base ending in "page.html"
   * becomes "#top". Internal ids the render target accepts get a GoTo action; anything else a URI
   * action. Links without href or alt add nothing.
   */
  public void addLinkAnnotation(Bounds bounds, String href, URL baseURL,
                                String alt, AffineTransform transform, boolean inArtifact) throws IOException {
    if ((href == null) || (alt == null)) {
      return;
    }
    // indexOf must be above 0: an href that already starts with '#' is internal and is not
    // changed.
    if (href.indexOf('#') > 0 && baseURL != null) {
      final String[] parts = href.split("#", 2);
      if (baseURL.toString().toLowerCase().endsWith(parts[0].toLowerCase())) {
        href = '#' + parts[1];
      }
    }
    PdfDictionary2 annotation = new PdfDictionary2(objects);
    objects.addNewObject(annotation);
    annotation.put("Subtype", new PdfName("Link"));
    // PDF/A and PDF/UA output sets the Print flag and no colour; other output sets a blue C
    // colour. Border 0 0 0 gives both no visible border.
    if (standard.isPdfAOrUaCheck()) {
      annotation.put("F", new PdfNumber(4)); // Print flag
    } else {
      PdfArray aarrayColor = new PdfArray(objects);
      aarrayColor.addItem(new PdfNumber(0));
      aarrayColor.addItem(new PdfNumber(0));
      aarrayColor.addItem(new PdfNumber(1));
      annotation.put("C", aarrayColor);
    }
    PdfArray aarrayBorder = new PdfArray(objects);
    aarrayBorder.addItem(new PdfNumber(0));
    aarrayBorder.addItem(new PdfNumber(0));
    aarrayBorder.addItem(new PdfNumber(0));
    annotation.put("Border", aarrayBorder);
    PdfReference destinationReference = null;
    if (renderTarget.acceptsId(href) &&
        (destinationReference = createDestinationRef(href)) != null) {
      PdfDictionary2 destinationDictionary = new PdfDictionary2(objects);
      destinationDictionary.put("D", destinationReference);
      destinationDictionary.put("S", new PdfName("GoTo"));
      annotation.put("A", destinationDictionary);
    } else {
      // Only an http or https base resolves href against it; other bases, such as file:, and a
      // malformed combination keep href as it is.
      String uri = href;
      if (null != baseURL) {
        String baseUrlString = baseURL.toString().toLowerCase();
        if (baseUrlString.startsWith("http:") || baseUrlString.startsWith("https:")) {
          try {
            uri = new URL(baseURL, href).toString();
          } catch (MalformedURLException e) {
            uri = href;
          }
        }
      }
      // The URI string is stored from the bytes of uri in the platform default charset.
      byte[] array = uri.getBytes();

      PdfDictionary2 actionDictionary = new PdfDictionary2(objects);
      actionDictionary.put("S", new PdfName("URI"));
      if (array != null) {
        actionDictionary.put("URI", new PdfString(array, false));
      } else {
        actionDictionary.put("URI", new PdfString(uri));
      }
      annotation.put("A", actionDictionary);
    }
    double leftX = bounds.x;
    double topY = bounds.y;
    double rightX = bounds.x + bounds.width;
    double bottomY = bounds.y + bounds.height;
    // An identity transform writes Rect from bounds directly. Otherwise each corner is
    // transformed, converted to page space and truncated to whole units; the corners go to
    // QuadPoints with negatives clamped to 0, and Rect becomes their bounding box.
    if (transform.equals(RenderGraphics2D.IDENTITY)) {
      PdfArray rect = new PdfArray(objects);
      rect.addItem(new PdfReal((float) pageBuilder.toPdfX(bounds.x)));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfY(bounds.y)));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfX((bounds.x + bounds.width))));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfY(bounds.y + bounds.height)));
      annotation.put("Rect", rect);
    } else {
      final Point leftTopResult = new Point();
      final Point rightTopResult = new Point();
      final Point rightBottomResult = new Point();
      final Point leftBottomResult = new Point();

      // Corners are truncated to int before transforming, so 10.7 becomes 10.
      transform.transform(new Point((int) leftX, (int) topY), leftTopResult);
      transform.transform(new Point((int) rightX, (int) topY), rightTopResult);
      transform.transform(new Point((int) rightX, (int) bottomY), rightBottomResult);
      transform.transform(new Point((int) leftX, (int) bottomY), leftBottomResult);


      leftTopResult.x = (int)pageBuilder.toPdfX(leftTopResult.x);
      leftTopResult.y = (int)pageBuilder.toPdfY(leftTopResult.y);
      rightTopResult.x = (int)pageBuilder.toPdfX(rightTopResult.x);
      rightTopResult.y = (int)pageBuilder.toPdfY(rightTopResult.y);
      rightBottomResult.x = (int)pageBuilder.toPdfX(rightBottomResult.x);
      rightBottomResult.y = (int)pageBuilder.toPdfY(rightBottomResult.y);
      leftBottomResult.x = (int)pageBuilder.toPdfX(leftBottomResult.x);
      leftBottomResult.y = (int)pageBuilder.toPdfY(leftBottomResult.y);

      PdfArray quadPoints = new PdfArray(objects);
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftTopResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftTopResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightTopResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightTopResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightBottomResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightBottomResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftBottomResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftBottomResult.y)));
      annotation.put("QuadPoints", quadPoints);

      GeneralPath path = new GeneralPath();
      path.moveTo(leftTopResult.x, leftTopResult.y);
      path.lineTo(rightTopResult.x, rightTopResult.y);
      path.lineTo(rightBottomResult.x, rightBottomResult.y);
      path.lineTo(leftBottomResult.x, leftBottomResult.y);
      path.lineTo(leftTopResult.x, leftTopResult.y);
      path.closePath();

      Rectangle rect = path.getBounds();

      new PdfArray(objects);
      PdfArray rect2 = new PdfArray(objects);
      rect2.addItem(new PdfReal(rect.x));
      rect2.addItem(new PdfReal(rect.y));
      rect2.addItem(new PdfReal(rect.x + rect.width));
      rect2.addItem(new PdfReal(rect.y + rect.height));
      annotation.put("Rect", rect2);
    }
    // The annotation takes the next StructParent key and joins annotationParents, where the next
    // addLinkElement picks it up as its OBJR kid.
    annotation.putEntry("StructParent", new PdfNumber(pageCounter++));

    if (annotationParents == null) {
      annotationParents = new ArrayList<>();
    }
    annotationParents.add(annotation);

    pageBuilder.getAnnotations().addItem(new PdfReference(annotation.objectId, objects));
  }

  /**
   * Writes an ellipse in the box x, y, w, h as four cubic Bézier quarters, starting at the centre
   * of the edge at y. An 8 by 8 box shrinks to 4 by 4 around the same centre. halfLineShift moves
   * the box only when not filling. fill writes b*, which closes, fills even-odd and strokes;
   * otherwise s closes and strokes.
   */
  public void drawEllipse(float x, float y, float w, float h, boolean fill, boolean halfLineShift) {
    if (w == 8 && h == 8) {
      w = 4;
      h = 4;
      x += 2;
      y += 2;
    }
    if (halfLineShift && !fill) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    float qw = w / 2;
    float qh = h / 2;
    float xc = x + qw;
    float yc = y + qh;
    // Control points sit 0.5522422 of the radius from each arc end. A box 0, 0, 20, 10 has centre
    // 10, 5, radii 10 and 5, and control offsets of about 5.52 and 2.76.
    final float gamma = 0.5522422f;
    float kw = gamma * qw;
    float kh = gamma * qh;

    StringBuilder sb = new StringBuilder();

    sb
        .append(formatNumber(xc)).append(' ').append(formatNumber(yc - qh))
        .append(" m").append('\n')
        .append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc - qh))
        .append(' ').append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc))
        .append(" c").append('\n')
        .append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc + qh))
        .append(' ').append(formatNumber(xc)).append(' ').append(formatNumber(yc + qh))
        .append(" c").append('\n')
        .append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc + qh))
        .append(' ').append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc))
        .append(" c").append('\n')
        .append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc - qh))
        .append(' ').append(formatNumber(xc)).append(' ').append(formatNumber(yc - qh))
        .append(" c").append('\n');
    if (fill) {
      sb.append("b*").append('\n');
    } else {
      sb.append("s").append('\n');
    }

    pageBuilder.writeContent(sb.toString());
  }

  private String formatNumber(double num) {
    return TextUtil.formatNumber(num);
  }

  /**
   * Strokes the rectangle with re and S. halfLineShift moves x and y by half the line width, so a
   * width of 2 moves both by 1 and that side of the stroke starts at the given x and y; width and
   * height stay the same.
   */
  public final void strokeRect(double x, double y, double width, double height,
                               boolean halfLineShift) {
    if (halfLineShift) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(x)).append(" ");
    sb.append(formatNumber(y)).append(" ");
    sb.append(formatNumber(width)).append(" ");
    sb.append(formatNumber(height)).append(" re").append('\n');
    sb.append('S').append('\n');

    pageBuilder.writeContent(sb.toString());
  }

  /**
   * Intersects the clip with the rectangle; W n sets the clip without painting. The clip lasts
   * until the enclosing Q, so callers wrap it in saveState and restoreState as drawGradient does.
   */
  public final void clipRect(double x, double y, double width, double height) {
    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(x)).append(" ");
    sb.append(formatNumber(y)).append(" ");
    sb.append(formatNumber(width)).append(" ");
    sb.append(formatNumber(height)).append(" re W n").append('\n');

    pageBuilder.writeContent(sb.toString());
  }

  /**
   * A null shape leaves the clip as is. A set stroke applies here too, so the stroked outline
   * becomes the clip.
   */
  public final void clipShape(Shape shape) {
    if (shape != null) {
      drawShape(shape, false, true, false);
    }
  }

  /**
   * Draws a rounded rectangle from four quarter arcs joined by lines, using the same 0.5522422
   * factor as drawEllipse; arcwidth and archeight are full diameters. For 0, 0, 100, 50 with arcs
   * 20 the path starts at 10, 0, lines to 90, 0, arcs to 100, 10, then lines to 100, 40. An 8 by 8
   * box shrinks to 4 by 4, and isAbsoluteSize shifts by half the line width.
   */
  public void drawRoundedRect(float x, float y, float w, float h, float arcwidth,
                              float archeight, boolean fill, boolean isAbsoluteSize) {
    if (w == 8 && h == 8) {
      w = 4;
      h = 4;
      x += 2;
      y += 2;
    }
    if (isAbsoluteSize) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    float arcWidth = arcwidth / 2;
    float arcHeight = archeight / 2;
    float xc = x + arcWidth;
    float yc = y + arcHeight;
    final float gamma = 0.5522422f;
    float kw = gamma * arcWidth;
    float kh = gamma * arcHeight;

    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(xc)).append(' ').append(formatNumber(yc - arcHeight))
        .append(" m").append('\n');
    // xc jumps from the first arc centre to the opposite one; the line between them is w -
    // arcwidth long, 80 in the example.
    xc += (w - arcWidth * 2f);
    sb.append(formatNumber(xc)).append(' ').append(formatNumber(yc - arcHeight))
        .append(" l").append('\n');
    sb.append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc - arcHeight))
        .append(' ').append(formatNumber(xc + arcWidth)).append(' ')
        .append(formatNumber(yc - kh)).append(' ').append(formatNumber(xc + arcWidth))
        .append(' ').append(formatNumber(yc))
        .append(" c").append('\n');
    yc += (h - arcHeight * 2f);
    sb.append(formatNumber(xc + arcWidth)).append(' ').append(formatNumber(yc))
        .append(" l").append('\n');
    sb.append(formatNumber(xc + arcWidth)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc + kw)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(' ').append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(" c").append('\n');
    xc -= (w - arcWidth * 2f);
    sb.append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(" l")
        .append('\n');
    sb.append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc + arcHeight))
        .append(' ').append(formatNumber(xc - arcWidth)).append(' ')
        .append(formatNumber(yc + kh)).append(' ').append(formatNumber(xc - arcWidth))
        .append(' ').append(formatNumber(yc)).append(" c").append('\n');
    yc -= (h - arcHeight * 2f);
    sb.append(formatNumber(xc - arcWidth)).append(' ')
        .append(formatNumber(yc)).append(" l").append('\n');
    sb.append(formatNumber(xc - arcWidth)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc - kw)).append(' ')
        .append(formatNumber(yc - arcHeight)).append(' ').append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc - arcHeight)).append(" c").append('\n');

    if (fill) {
      sb.append("b*").append('\n');
    } else {
      sb.append("s").append('\n');
    }
    pageBuilder.writeContent(sb.toString());
  }

    /**
     * Emits one PDF path for a rounded box outline. radiiX holds the horizontal and radiiY the
     * vertical corner radius for the corners at (x, y), (x + w, y), (x + w, y + h) and (x, y + h),
     * in that index order, so both need four entries. Zero radii collapse the curves to points and
     * the edges meet square.
     */
    public void drawBorderSegment(double x, double y, double width, double height, int part, int[] radiiX, int[] radiiY, double offsetX, double offsetY, boolean evenOddFill, double topWidth, double bottomWidth, boolean doubleBorder, boolean clip)
    {
        // An 8 by 8 box shrinks to 4 by 4 around the same centre, as in drawEllipse.
        if ((width == 8.0D) && (height == 8.0D))
        {
            x += 2.0D;
            y += 2.0D;
            width = 4.0D;
            height = 4.0D;
        }
        // A negative offsetX shifts the box by half the line width instead of by an offset.
        if (offsetX < 0.0D)
        {
            x += this.lineWidth / 2.0F;
            y += this.lineWidth / 2.0F;
        }

        if (offsetX > 0.0D)
        {
            x += offsetX;
        }
        if (offsetY > 0.0D)
        {
            y += offsetY;
        }

        // The default start is the end of the corner arc at (x, y) on the y edge; each part below
        // picks its own start.
        double startX = x + radiiX[0];
        double startY = y;
        // part picks which part of the rounded outline is drawn and where the path starts. 1 is
        // the y edge with both its corners. 2 is the x + width edge alone; 200 adds
        // both its corners, 201 only the corner at y and 210 only the one at y +
        // height. 3 is the y + height edge with its corners. 4 is the x edge alone;
        // 400 adds both its corners, 401 only the one at y + height and 410 only the one at
        // y. 5 is the whole closed outline.
        switch (part)
        {
            case 1:
                startX = x;
                startY = y + radiiY[0];
                break;
            case 5:
                startX = x;
                startY = y + radiiY[0];
                break;
            case 2:
            case 210:
                startX = x + width;
                startY = y + radiiY[1];
                break;
            case 200:
            case 201:
                startX = x + width - radiiX[1];
                startY = y;
                break;
            case 3:
                startX = x + width;
                startY = y + height - radiiY[2];
                break;
            case 4:
            case 410:
                startX = x;
                startY = y + height - radiiY[3];
                break;
            case 400:
            case 401:
                startX = x + radiiX[3];
                startY = y + height;
                break;
            default:
                break;
        }

        // These shifts use integer halves, so a line width of 1 adds nothing and 3 adds 1. For
        // example, bottomWidth 5 with width 3 moves startY up by 2 + 1 = 3.
        if (!doubleBorder)
        {
            if ((part == 4) || (part == 401))
            {
                startY -= (int) bottomWidth / 2 + (int) this.lineWidth / 2;
            }
            if ((part == 2) || (part == 210))
            {
                startY += (int) topWidth / 2 + (int) this.lineWidth / 2;
                height -= (int) this.lineWidth / 2;
            }
            if ((part == 2) || (part == 201))
            {
                height -= (int) bottomWidth / 2;
            }
        }

        StringBuilder bS = new StringBuilder();

        bS.append(formatNumber(startX)).append(' ').append(formatNumber(startY)).append(" m\n");

        // Each block adds one piece when part needs it. The y operator is a curve whose second
        // control point is its end, v one whose first control point is the current point, so each
        // corner uses the box corner as its one control point.
        if ((part == 5) || (part == 1))
        {
            bS.append(formatNumber(x))
                    .append(' ')
                    .append(formatNumber(y))
                    .append(' ')
                    .append(formatNumber(x + radiiX[0]))
                    .append(' ')
                    .append(formatNumber(y))
                    .append(" y\n");
        }

        if ((part == 5) || (part == 1))
        {
            bS.append(formatNumber(x + width - radiiX[1])).append(' ').append(formatNumber(y)).append(" l\n");
        }

        // Corner at (x + width, y), from the y edge down to y + radiiY[1] on the x + width edge.
        if ((part == 5) || (part == 1) || (part == 201) || (part == 200))
        {
            bS.append(formatNumber(x + width))
                    .append(' ')
                    .append(formatNumber(y))
                    .append(' ')
                    .append(formatNumber(x + width))
                    .append(' ')
                    .append(formatNumber(y + radiiY[1]))
                    .append(" v\n");
        }

        if ((part == 5) || (part == 2) || ((part >= 200) && (part < 400)))
        {
            bS.append(formatNumber(x + width)).append(' ').append(formatNumber(y + height - radiiY[2])).append(" l\n");
        }

        if ((part == 5) || (part == 3) || (part == 200) || (part == 210))
        {
            bS.append(formatNumber(x + width))
                    .append(' ')
                    .append(formatNumber(y + height))
                    .append(' ')
                    .append(formatNumber(x + width - radiiX[2]))
                    .append(' ')
                    .append(formatNumber(y + height))
                    .append(" y\n");
        }

        if ((part == 5) || (part == 3))
        {
            bS.append(formatNumber(x + radiiX[3])).append(' ').append(formatNumber(y + height)).append(" l\n");
        }

        if ((part == 5) || (part == 3) || (part == 401) || (part == 400))
        {
            bS.append(formatNumber(x))
                    .append(' ')
                    .append(formatNumber(y + height))
                    .append(' ')
                    .append(formatNumber(x))
                    .append(' ')
                    .append(formatNumber(y + height - radiiY[3]))
                    .append(" v\n");
        }

        // The x edge runs back toward y and stops at the start of the first corner. For parts 4
        // and 410 without a double border it ends extraY further from y: half the top width plus
        // half the line width, in integer halves.
        if ((part == 5) || (part == 4) || (part >= 400))
        {
            int extraY = 0;
            if ((!doubleBorder) && ((part == 4) || (part == 410)))
            {
                extraY = (int) topWidth / 2 + (int) this.lineWidth / 2;
            }

            bS.append(formatNumber(x))
                    .append(' ')
                    .append(formatNumber(y + radiiY[0] + extraY))
                    .append(" l\n");
        }

        if ((part == 410) || (part == 400))
        {
            bS.append(formatNumber(x))
                    .append(' ')
                    .append(formatNumber(y))
                    .append(' ')
                    .append(formatNumber(x + radiiX[0]))
                    .append(' ')
                    .append(formatNumber(y))
                    .append(" y\n");
        }

        // Only the whole outline and clip paths are closed with h. One paint follows: evenOddFill
        // gives f* and wins over clip, clip gives W n, the whole outline gives s, and a single
        // part a plain S.
        if ((part == 5) || clip)
            bS.append("h\n");
        if (evenOddFill)
            bS.append("f*\n");
        else if (clip)
            bS.append("W n\n");
        else if (part == 5)
            bS.append("s\n");
        else {
            bS.append("S\n");
        }
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Draws the first pointCount points, capped by the length of yPoints, as one path, so xPoints must
     * hold at least that many entries. Fewer than two points draw nothing.
     */
    public void drawPolyline(int[] xPoints, int[] yPoints, int pointCount, boolean fill, boolean close)
    {
        int[] xs = xPoints;
        int[] ys = new int[yPoints.length];
        int count;
        for (count = 0; (count < pointCount) && (count < yPoints.length); count++)
        {
            ys[count] = yPoints[count];
        }
        if (count < 2)
            return;
        StringBuilder bS = new StringBuilder();
        // Bevel joins (2 j) are set for this path and reset to miter joins (0 j) after it, so the
        // join style does not carry into later drawing. Coordinates are written as the given
        // integers.
        bS.append("2 j ");
        bS.append(xs[0]).append(" ");
        bS.append(ys[0]).append(" m\n");

        for (int index = 1; index < count; index++)
        {
            bS.append(xs[index]).append(" ");
            bS.append(ys[index]).append(" l\n");
        }
        // A fill closes the path implicitly; when stroking, close closes it first with "h".
        if (fill)
            bS.append(" f");
        else
        {
            if (close)
                bS.append(" h");
            bS.append(" S");
        }
        bS.append(" 0 j\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Fills the rectangle with re and f in the current fill colour; the position is used as given.
     */
    public final void fillRect(double x, double y, double width, double height, boolean halfLineShift)
    {
        StringBuilder bS = new StringBuilder();
        bS.append(formatNumber(x)).append(" ");
        bS.append(formatNumber(y)).append(" ");
        bS.append(formatNumber(width)).append(" ");
        bS.append(formatNumber(height)).append(" re\nf\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    public void setStroke(TextOnPathStroke aStroke)
    {
        this.stroke = aStroke;
    }

    /**
     * Writes the shape as one PDF path. With a stroke set, the shape is replaced by its stroked
     * outline and filled, so fill has no effect. clip makes it a clip path, which
     * wins over filling, and halfLineShift shifts every point by half the line width. A shape with no
     * segments writes nothing.
     */
    public final void drawShape(Shape shape, boolean fill, boolean clip, boolean halfLineShift)
    {
        StringBuilder bS = new StringBuilder();
        float lastX = 0.0F;
        float lastY = 0.0F;
        int isEmpty = 1;
        // With a stroke set, the outline it produces replaces the shape and is filled, so dashed
        // or wide strokes become filled areas.
        if (this.stroke != null)
        {
            shape = this.stroke.createStrokedShape(shape);
            fill = true;
        }
        // Segment codes follow PathIterator: 0 move, 1 line, 2 quadratic, 3 cubic, 4 close.
        PathIterator pathIterator = shape.getPathIterator(null);
        while (!pathIterator.isDone())
        {
            double[] coords = new double[6];
            switch (pathIterator.currentSegment(coords))
            {
                case 3:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    float x2 = (float) coords[2];
                    float y2 = (float) coords[3];
                    float x3 = (float) coords[4];
                    float y3 = (float) coords[5];
                    if (halfLineShift)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                        x2 += this.lineWidth / 2.0F;
                        y2 += this.lineWidth / 2.0F;
                        x3 += this.lineWidth / 2.0F;
                        y3 += this.lineWidth / 2.0F;
                    }
                    bS.append(TextUtil.formatNumber(x1)).append(" ").append(TextUtil.formatNumber(y1)).append(" ");
                    bS.append(TextUtil.formatNumber(x2)).append(" ").append(TextUtil.formatNumber(y2)).append(" ");
                    bS.append(TextUtil.formatNumber(x3)).append(" ").append(TextUtil.formatNumber(y3)).append(" ");
                    bS.append("c\n");
                    lastX = x3;
                    lastY = y3;
                    break;
                }
                case 2:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    float x2 = (float) coords[2];
                    float y2 = (float) coords[3];
                    if (halfLineShift)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                        x2 += this.lineWidth / 2.0F;
                        y2 += this.lineWidth / 2.0F;
                    }
                    // PDF has no quadratic curves: convert to an equivalent cubic one
                    float ctrl2X = x2 + 0.6666667F * (x1 - x2);
                    // Each cubic control point lies two thirds of the way from an end point toward
                    // the quadratic control point. From (0, 0) with control (3, 3) to (6, 0) the
                    // controls are (2, 2) and (4, 2).
                    float ctrl1X = lastX + 0.6666667F * (x1 - lastX);
                    float ctrl2Y = y2 + 0.6666667F * (y1 - y2);
                    float ctrl1Y = lastY + 0.6666667F * (y1 - lastY);
                    bS.append(TextUtil.formatNumber(ctrl1X)).append(" ").append(TextUtil.formatNumber(ctrl1Y)).append(" ");
                    bS.append(TextUtil.formatNumber(ctrl2X)).append(" ").append(TextUtil.formatNumber(ctrl2Y)).append(" ");
                    bS.append(TextUtil.formatNumber(x2)).append(" ").append(TextUtil.formatNumber(y2)).append(" ");
                    bS.append("c\n");
                    lastX = x2;
                    lastY = y2;
                    break;
                }
                case 1:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    if (halfLineShift)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                    }
                    bS.append(TextUtil.formatNumber(x1)).append(" ").append(TextUtil.formatNumber(y1)).append(" l\n");
                    lastX = x1;
                    lastY = y1;
                    break;
                }
                case 0:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    if (halfLineShift)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                    }
                    bS.append(TextUtil.formatNumber(x1)).append(" ").append(TextUtil.formatNumber(y1)).append(" m\n");
                    lastX = x1;
                    lastY = y1;
                    break;
                }
                case 4:
                    bS.append("h\n");
                    break;
            }
            // Any segment, even a lone close, marks the path as not empty.
            isEmpty = 0;
            pathIterator.next();
        }

        if (isEmpty != 0)
            return;
        if (clip)
        {
            bS.append("W");
            // Winding rule 0 is GeneralPath.WIND_EVEN_ODD, which selects the starred even-odd
            // operators W* and f*; other shapes use nonzero winding.
            if (((shape instanceof GeneralPath)) && (((GeneralPath) shape).getWindingRule() == 0)) bS.append("*");
            bS.append(" n\n");
        }
        else if (fill)
        {
            bS.append("f");
            if (((shape instanceof GeneralPath)) && (((GeneralPath) shape).getWindingRule() == 0)) bS.append("*");
            bS.append("\n");
        }
        else
        {
            bS.append("S\n");
        }
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * lineTo also writes S, so this strokes exactly one segment and the path ends there.
     */
    public final void strokeLine(double x1, double y1, double x2, double y2, boolean halfLineShift)
    {
        moveTo(x1, y1, halfLineShift);
        lineTo(x2, y2, halfLineShift);
    }

    protected final void moveTo(double x, double y, boolean halfLineShift)
    {
        if (halfLineShift)
        {
            x += this.lineWidth / 2.0F;
            y += this.lineWidth / 2.0F;
        }
        StringBuilder bS = new StringBuilder();
        bS.append(formatNumber(x)).append(" ");
        bS.append(formatNumber(y)).append(" m\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Each call ends with S, which paints and clears the path, so every lineTo needs a moveTo
     * before it.
     */
    protected final void lineTo(double x, double y, boolean halfLineShift)
    {
        if (halfLineShift)
        {
            x += this.lineWidth / 2.0F;
            y += this.lineWidth / 2.0F;
        }

        StringBuilder sS = new StringBuilder();
        sS.append(formatNumber(x)).append(" ");
        sS.append(formatNumber(y)).append(" l\n");
        sS.append("S\n");
        this.pageBuilder.writeContent(sS.toString());
    }

    /**
     * Sets the stroke and fill colour to the same RGB. The alpha state is written only when alpha
     * differs from the last one set here. currentAlpha starts at 255 (set in the constructor), so
     * an opaque colour writes no state until a translucent one was set. Each channel is masked to 0..255 and scaled, e.g. 128 becomes
     * 0.5019608.
     */
    public final void setColor(RgbaColor color)
            throws IOException
    {
        if ((color == null) || (this.pageBuilder == null)) return;
        StringBuilder bS = new StringBuilder();
        // Going back to opaque writes the reset state; any other change writes the state for the
        // new alpha. The RGB operators are written either way.
        if (color.alpha != this.currentAlpha)
        {
            if (color.alpha == 255) {
                resetGraphicsState();
            }
            if (color.alpha != 255) {
                setGraphicsState(color.alpha);
            }
            this.currentAlpha = color.alpha;
        }
        bS.append((color.red & 0xFF) / 255.0F).append(" ");
        bS.append((color.green & 0xFF) / 255.0F).append(" ");
        bS.append((color.blue & 0xFF) / 255.0F).append(" RG\n");
        bS.append((color.red & 0xFF) / 255.0F).append(" ");
        bS.append((color.green & 0xFF) / 255.0F).append(" ");
        bS.append((color.blue & 0xFF) / 255.0F).append(" rg\n");
        this.pageBuilder.writeContent(bS.toString());
        this.currentColor = color;
    }

    public void resetGraphicsState()
            throws IOException
    {
        setGraphicsState(255);
    }

    /**
     * Adds or reuses the ExtGState for alpha and selects it with gs. A level below 255 also sets
     * pageBuilder.annotationsAdded, adds the sRGB output intent, and under PDF/A-1 records status
     * message 7 once. Without a page nothing happens.
     */
    public void setGraphicsState(int alpha)
            throws IOException {
        if (this.pageBuilder == null) return;
        String stateName = addAlphaState(alpha);
        if (alpha < 255)
        {
            if (standard.isPdfA1())
            {
                StatusMessage.addUniqueMessage(this.renderTarget.statusMessages, StatusMessage.getMessage(7, null));
            }
            this.pageBuilder.annotationsAdded = true;
            addOutputIntents();
        }

        this.pageBuilder.writeContent("/" + stateName + " gs\n");
    }

    /**
     * Zero or negative widths keep the previous width but still write it, so the w operator is
     * written on every call that has a page. A positive width is kept even without a page.
     */
    public final void setLineWidth(float width)
    {
        if (width > 0.0F) {
            this.lineWidth = width;
        }
        if (this.pageBuilder == null) return;
        String command = formatNumber((double) this.lineWidth) + " w\n";
        this.pageBuilder.writeContent(command);
    }

    /**
     * dotted gives dots: round caps on a 0.1 dash turn each dash into a dot, with a gap of twice
     * the line width, e.g. width 2 writes "[0.1 4.0] 0 d". dashed alone gives dashes as long as
     * the line width with gaps 2.5 times it, e.g. "[2.0 5.0] 0 d". Dots win when both are set, and
     * only both false restores a solid line.
     */
    public void setDashPattern(boolean dotted, boolean dashed)
    {
        if (this.pageBuilder == null) return;
        if ((!dotted) && (!dashed))
        {
            resetLineCap();
            this.pageBuilder.writeContent("[] 0 d\n");
        }
        else
        {
            if (dotted)
            {
                setLineCap(1);
                this.pageBuilder.writeContent("[0.1 " + this.lineWidth * 2.0F + "] 0 d\n");
            } else {
                resetLineCap();
                this.pageBuilder.writeContent("[" + this.lineWidth + " " + this.lineWidth * 2.5D + "] 0 d\n");
            }
        }
    }

    /**
     * Cap style 2 is the projecting square cap, which extends each line end by half the line
     * width.
     */
    public final void resetLineCap()
    {
        setLineCap(2);
    }

    public final void setLineCap(int cap)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append(cap).append(" J\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    public final void setLineJoin(int join)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append(join).append(" j\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Dash lengths and phase are truncated to integers, so {3.7, 1.2} with phase 0.5 writes "[3 1]
     * 0 d"; null writes "[] 0 d", a solid line.
     */
    public final void setDashArray(float[] dashes, float phase)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append("[");
        if (dashes != null)
        {
            for (int i = 0; i < dashes.length; i++)
            {
                bS.append((int) dashes[i]);
                if (i < dashes.length - 1) bS.append(" ");
            }
        }
        bS.append("] ");
        bS.append((int) phase).append(" d\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Fills a rectangle with the image as a tiling pattern. Nothing is drawn if either size is
     * under 1 or there is no page. The rectangle is shifted by the same offsetX and offsetY
     * given to the pattern.
     */
    public final boolean drawPatternImage(CachedImage image, double x, double y, double width, double height, double offsetX, double offsetY, int flags, boolean inArtifact, int tileWidth, int tileHeight)
            throws PdfEncryptionException, IOException
    {
        if ((width < 1.0D) || (height < 1.0D)) return false;

        if (this.pageBuilder == null) return false;
        // The image is registered on the page first, or found by its source name, and its XObject
        // is then looked up by the returned resource name.
        ImageXObject pattern = findPattern(registerImage(image, image.getSourceName(), inArtifact), null, inArtifact);
        // entryCount is shared with gradients and grows on every call, so no pattern name
        // repeats within this builder.
        String patternName = "Pat" + this.entryCount++;
        this.pageBuilder.addTilingPattern(patternName, pattern, x, y, offsetX, offsetY, tileWidth, tileHeight);
        StringBuilder bS = new StringBuilder();
        // The pattern colour space is set inside q and the fill sits in a nested q/Q, so after
        // both Q operators the previous fill colour is back.
        bS.append("q").append("/Pattern cs \n/").append(patternName).append(" scn\nq\n");
        bS.append("\n");

        bS.append(x + offsetX).append(" ").append(y + offsetY).append(" ").append(width).append(" ").append(height).append(" re f\nQ\nQ\n");
        this.pageBuilder.writeContent(bS.toString());

        return true;
    }

    /**
     * Fills the rectangle with a shading pattern named "Grad" plus entryCount. The fill is clipped
     * to the same rectangle inside saveState and restoreState, so the clip ends with the call.
     * Boxes under 1 unit in either size, or no page, return false.
     */
    public final boolean drawGradient(RenderSegment gradient, double x, double y, double width, double height)
            throws PdfEncryptionException, IOException
    {
        if ((width < 1.0D) || (height < 1.0D)) return false;

        if (this.pageBuilder == null) return false;
        String patternName = "Grad" + this.entryCount++;
        this.pageBuilder.addShadingPattern(patternName, gradient, x, y, width, height);
        saveState();
        clipRect(x, y, width, height);
        StringBuilder bS = new StringBuilder();
        bS.append("q\n").append("/Pattern cs /").append(patternName).append(" scn\nq\n");
        bS.append("\n");
        bS.append(x).append(" ").append(y).append(" ").append(width).append(" ").append(height).append(" re f\nQ\nQ\n");
        this.pageBuilder.writeContent(bS.toString());
        restoreState();

        return true;
    }

    /**
     * Opens Figure marked content with MCID structKey, adds a Figure element or fills in the open
     * one, and records the key in the parent tree. The returned flag must be passed to endFigure,
     * since only a new element was pushed.
     */
    public boolean drawTaggedFigure(String title, int structKey, float width, float height, String lang, String hint) {
        boolean tagged = false;

        openMarkedContent(LayoutState.StructureType.Figure, structKey, lang);
        tagged = createStructElement(LayoutState.StructureType.Figure, title, title, lang, width, height, hint);
        registerParentTreeKey(structKey, false);
        return tagged;
    }

    /**
     * The element is popped only when one was pushed; the marked content is closed either way.
     */
    public void endFigure(boolean tagged)
    {
        if (tagged)
        {
            popElement();
        }
        closeUntaggedMarkedContent(LayoutState.StructureType.Figure);
    }

    /**
     * Draws image into x, y, width, height through its image XObject with cm and Do. A height of 0
     * or less takes the image height, scaled down when a given width is smaller than the image
     * width; a width of 0 or less takes the image width. A 200 by 100 image with width 50 and
     * height 0 gets height 25. Images that fail to load keep the given sizes.
     */
    public final boolean drawImage(CachedImage image, double x, double y, double width, double height, int structKey, String title, String alt, String hint, boolean inArtifact, String lang, boolean titleVisible)
            throws IOException
    {
        boolean tagged = false;
        try
        {
            if (height <= 0.0D)
            {
                height = image.getHeight();
                if (width > 0.0D)
                {
                    int imageWidth = image.getWidth();
                    if (imageWidth > width)
                    {
                        height = height * width / imageWidth;
                    }
                }
            }

            if (width <= 0.0D) width = image.getWidth();
        }
        catch (ImageLoadException e)
        {
        }
        if ((width < 1.0D) || (height < 1.0D)) return false;
        // Boxes under 1 unit, boxes that end before 0 on the y axis, and a missing page draw
        // nothing and return false.
        if (y + height < 0.0D) return false;
        if (this.pageBuilder == null) return false;
        String imageName = registerImage(image, image.getSourceName(), inArtifact);
        // Tagging happens only when inArtifact is false and titleVisible is set; the same
        // condition closes the section after drawing.
        if ((!inArtifact) && (titleVisible))
        {
            tagged = false;
            openMarkedContent(LayoutState.StructureType.Figure, structKey, lang);
            tagged = createStructElement(LayoutState.StructureType.Figure, title, alt, lang, (float) width, (float) height, hint);
            registerParentTreeKey(structKey, false);
        }

        // Transformation matrix "a b c d e f" for the image orientation
        double scaleX = width;
        double shearY = 0.0D;
        double shearX = 0.0D;
        // The default maps the unit image square with y flipped: a = width, d = -height, f = y +
        // height, so a 100 by 50 image at 10, 20 writes "100 0 0 -50 10 70 cm".
        double scaleY = -height;
        double translateX = x;
        double translateY = y + height;
        switch (image.getOrientation())
        {
            case FLIP_H:
                scaleX = -width;
                translateX = x + width;
                break;
            case FLIP_V:
                scaleY = height;
                translateY = y;
                break;
            case FLIP_HV:
                scaleX = -width;
                scaleY = height;
                translateX = x + width;
                translateY = y;
                break;
            // Quarter turns swap the roles: both scale terms become 0, the shear terms carry the
            // sizes with signs for the direction, and the translation moves to the corner where
            // the image origin lands.
            case FLIP_90CCW:
                shearY = height;
                shearX = -width;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateX = x + width;
                translateY = y;
                break;
            case ROT_90CCW:
                shearY = height;
                shearX = width;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateY = y;
                break;
            case FLIP_90CW:
                shearY = -height;
                shearX = width;
                scaleX = 0.0D;
                scaleY = 0.0D;
                break;
            case ROT_90CW:
                shearY = -height;
                shearX = -width;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateX = x + width;
                break;
        }

        StringBuilder bS = new StringBuilder();
        bS.append("q\n").append(formatNumber(scaleX)).append(" ").append(formatNumber(shearY)).append(" ");
        bS.append(formatNumber(shearX)).append(" ").append(formatNumber(scaleY)).append(" ");
        bS.append(formatNumber(translateX)).append(" ").append(formatNumber(translateY)).append(" cm\n");
        bS.append("\t/").append(imageName).append(" Do\n");
        bS.append("Q\n");
        this.pageBuilder.writeContent(bS.toString());

        if ((!inArtifact) && (titleVisible))
        {
            if (tagged == true)
            {
                popElement();
            }
            closeUntaggedMarkedContent(LayoutState.StructureType.Figure);
        }

        return true;
    }

    /**
     * Returns the registered image whose source name matches, or loads sourceName through the file
     * cache, registers it on the current page and returns it. A null name or a load failure gives
     * null.
     */
    final ImageXObject getOrLoadPattern(String sourceName, boolean inArtifact)
            throws PdfEncryptionException, IOException
    {
        if (sourceName == null) return null;
        Iterator iterator = this.imagesByName.keySet().iterator();
        while (iterator.hasNext())
        {
            ImageXObject pattern = (ImageXObject) this.imagesByName.get(iterator.next());
            if ((pattern.imageData.getSourceName() != null) && (pattern.imageData.getSourceName().equals(sourceName))) {
                return pattern;
            }
        }
        try
        {
            return findPattern(registerImage(this.fontCache.fileCache.getImage(sourceName), sourceName, inArtifact), null, inArtifact);
        }
        catch (ImageLoadException e) {
        }
        return null;
    }

    /**
     * Tries resourceName as a key first, then scans for an image named sourceName, and returns null when
     * both miss.
     */
    public final ImageXObject findPattern(String resourceName, String sourceName, boolean inArtifact)
    {
        ImageXObject pattern = null;
        if (resourceName != null) {
            pattern = (ImageXObject) this.imagesByName.get(resourceName);
            if (pattern != null) {
                return pattern;
            }
        }
        // Entries are compared by the source name of their image data, and entries without image
        // data are skipped.
        if (sourceName != null) {
            Iterator iterator = this.imagesByName.keySet().iterator();
            while (iterator.hasNext()) {
                pattern = (ImageXObject) this.imagesByName.get(iterator.next());
                if ((pattern.imageData != null) && (pattern.imageData.getSourceName() != null) && (pattern.imageData.getSourceName().equals(sourceName)))
                {
                    return pattern;
                }
            }
        }
        return null;
    }

// PDF document builder: output intents, watermark and alpha-state resources,
// and the structure-tree tagging helpers.

	private final String registerImage(CachedImage image, String sourceName, boolean inArtifact) throws IOException {
		// Without a page nothing is registered and null comes back.
		if (pageBuilder == null)
			return null;

		try {
			String resName;
			// An image whose source name is already known reuses its XObject; otherwise a new one
			// is named "img" plus entryCount, such as "img3".
			ImageXObject ix = findPattern(null, sourceName, inArtifact);
			if (ix == null) {
				resName = "img" + entryCount++;
				ix = new ImageXObject(objects, resName, image, standard.isPdfA1());
				objects.addNewObject(ix);
				imagesByName.put(resName, ix);
				MaskImageXObject maskImg = ix.maskImage;
				// A mask image under PDF/A-1 only adds status message 1 and gets no name of its
				// own. Other standards give it the next "img" name, keep it in the map, and add
				// the sRGB output intent.
				if (maskImg != null) {
					if (standard.isPdfA1())
						renderTarget.statusMessages.add(StatusMessage.getMessage(1, null));
					else {
						resName = "img" + entryCount++;
						maskImg.setResourceName(resName);
						imagesByName.put(resName, maskImg);
						pageBuilder.annotationsAdded = true;
						addOutputIntents();
					}
				}
			}
			// The XObject, and its mask if any, are added to the current page's resources on every
			// call, so an image reused on another page is available there too.
			pageBuilder.addXObject(ix, ix.objectId, ix.resourceName);
			MaskImageXObject maskImg = ix.maskImage;
			if (maskImg != null) {
				pageBuilder.addXObject(maskImg, maskImg.objectId, maskImg.resourceName);
				pageBuilder.annotationsAdded = true;
				addOutputIntents();
			}

			return ix.resourceName;
		} catch (ImageLoadException e) {
			return null;
		}
	}


	/**
	 * Adds one sRGB output intent with the profile stream, only when the catalog has none yet, so
	 * repeated calls add nothing. The profile is read through the file cache; a forced termination
	 * while reading leaves the stream without bytes.
	 */
	public final void addOutputIntents() throws IOException {
		if (catalog.get("OutputIntents") == null) {
			PdfArray items = new PdfArray(objects);
			catalog.setValue("OutputIntents", items);
			PdfDictionary2 item = new PdfDictionary2(objects);
			items.addItem(item);
			item.put("OutputCondition", new PdfString("sRGB"));

			item.put("Type", new PdfName("OutputIntent"));
			item.put("S", new PdfName("GTS_PDFA1"));
			item.put("OutputConditionIdentifier", new PdfString("sRGB"));
			item.put("Info", new PdfString("sRGB"));
			CachedItem item2 = fontCache.fileCache.getItem("java:resources/srgb.icc");
			ContentStream stream = new ContentStream(objects);
			objects.addNewObject(stream);
			// N 3 is the number of colour components of the RGB profile.
			stream.put("N", new PdfNumber(3));
			try {
				stream.setRawBytes(item2.fetchBytes(fontCache.fileCache, false));
			} catch (ForcedTerminationException e) {
			}
			item.put("DestOutputProfile", new PdfReference(stream.objectId, objects));
		}

	}

	/**
	 * Returns the ExtGState name for alpha, "GStateReset" for 255 and "GState" plus alpha
	 * otherwise, such as "GState128". The state dictionary is created once per level, and the name
	 * is added to the current page's ExtGState resources on every call.
	 */
	private String addAlphaState(int alpha) {
		Integer key = new Integer(alpha);
		PdfDictionary2 dictionary = null;
		if (alphaStates == null)
			alphaStates = new HashMap<>();
		else
			dictionary = alphaStates.get(key);

		// The first translucent state on a page gives that page a transparency group.
		if (alpha != 255 && pageBuilder.get("Group") == null) { // the reset state doesn't need the groupDict
			// create a new grouping state only once
			PdfDictionary2 groupDict = new PdfDictionary2(objects);
			groupDict.put("Type", new PdfName("Group"));
			groupDict.put("S", new PdfName("Transparency"));
			groupDict.put("I", new PdfBoolean(false));
			groupDict.put("CS", new PdfName("DeviceRGB"));
			groupDict.put("K", new PdfBoolean(false));
			pageBuilder.put("Group", groupDict);
		}

		String stateId;
		if (alpha == 255) // the "reset" state
			stateId = "GStateReset";
		else
			stateId = "GState" + alpha;

		if (dictionary == null) { // no such state yet, create one
			dictionary = new PdfDictionary2(objects);
			// CA and ca set stroke and fill alpha to alpha / 255, so 128 gives about 0.502 and 255
			// gives 1.
			PdfReal alph = new PdfReal(alpha / 255f);
			dictionary.put("CA", alph);
			dictionary.put("ca", alph);
			objects.addNewObject(dictionary);
			alphaStates.put(key, dictionary);
		}

		PdfDictionary2 rsrcDict = (PdfDictionary2) pageBuilder.getResources().get("ExtGState");
		if (rsrcDict == null) {
			rsrcDict = new PdfDictionary2(objects);
			pageBuilder.getResources().put("ExtGState", rsrcDict);
		}
		rsrcDict.put(stateId, new PdfReference(dictionary.objectId, objects));

		return stateId;
	}

	/**
	 * Redirects drawing into a new watermark annotation until endWatermark. The page builder is
	 * saved in pageWriter and replaced by the annotation, so later content calls draw into it. A
	 * second annotation made with the flag true is linked to it, and both are stored in
	 * extraBuilders under name and name + "r" for replayWatermark. Returns the name, such as
	 * "watermark4".
	 */
	public String addWatermark(float x, float y, PageSize pageSize,
							   float zoom, float opacity, float layerScale, float angle, boolean print, boolean screen)
		throws IOException {
		String name = "watermark" + entryCount++;
		pageWriter = pageBuilder;
		pageBuilder = new WatermarkAnnotation(objects, pageSize, zoom, false, x, y, angle, layerScale, print, screen, this);
		objects.addNewObject(pageBuilder);
		WatermarkAnnotation ghostAnnotation = new WatermarkAnnotation(objects, pageSize, zoom, true, x, y, angle, layerScale, print, screen, this);
		objects.addNewObject(ghostAnnotation);
		ghostAnnotation.linkTo((WatermarkAnnotation)pageBuilder);
		if (extraBuilders == null)
			extraBuilders = new HashMap<>();
		extraBuilders.put(name, (WatermarkAnnotation)pageBuilder);
		extraBuilders.put(name + "r", ghostAnnotation);
		// Rounds to the nearest integer level before lookup. For example, opacity 0.5 gives 255 *
		// 0.5 + 0.5 = 128, and opacity 1.0 gives 255, which is the reset state.
		setGraphicsState((int) (255f * opacity + 0.5f));

		closed = true;
		return name;
	}

	/**
	 * resetGraphicsState writes the opaque state to whichever builder is current after the
	 * hand-back.
	 */
	public void endWatermark() throws IOException {
		// Only an open watermark hands the page writer back; otherwise the page stays current.
		if (closed) pageBuilder = pageWriter;
		resetGraphicsState();

		closed = false;
	}

	/**
	 * Switches back to the saved page builder without touching the graphics state or the open
	 * flag; addWatermark must have set pageWriter first.
	 */
	public void restoreMainStream() {
		pageBuilder = pageWriter;
	}

	/**
	 * Places a copy of the watermark stored under prefix on the current page as an annotation with
	 * a fresh StructParent key and an Annot structure element titled sectionName. An unknown
	 * prefix or no stored watermarks do nothing.
	 */
	public void replayWatermark(String prefix, String sectionName) throws IOException {
		if (extraBuilders == null)
			return;
		WatermarkAnnotation src = extraBuilders.get(prefix);
		if (src != null) {
			WatermarkAnnotation copy = new WatermarkAnnotation(src);
			objects.addNewObject(copy);
			copy.finishAppearance();
			pageBuilder.addAnnotation(copy);

			copy.put2("StructParent", new PdfNumber(pageCounter++));

			addAnnotationElement(copy, sectionName, null, language, 0f, 0f, null);
		}
	}

  /**
   * Opens a Table structure element with title, lang, size and hint; it stays current until a
   * matching end call pops it.
   */
  public void addTableTag(RgbaColor background, boolean noBreak, float width, float height, int indent, int marginTop, int marginRight,
                            int marginBottom, String title, String lang, String hint) {
    createStructElement(StructureType.Table, title, null, lang, width, height, hint);
  }

  /**
   * Opens an element of the given type under the current one and makes it current.
   */
  public void addStructElement(StructureType type, String title, float width, float height, String lang, String hint) {
    createStructElement(type, title, null, lang, width, height, hint);
  }

  public void addTableRowTag(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header, String title, float width, float height, String lang, String hint) {
    createStructElement(StructureType.TR, title, null, lang, width, height, hint);
  }

  public void addStructTag(StructureType type, boolean empty, float lineHeight, String title, float width, float height, String lang, String hint) {
    createStructElement(type, title, null, lang, width, height, hint);
  }

  /**
   * Each end method pops one element; popElement then also closes parents carrying the marker key.
   */
  public void endRegion(boolean skip) {
    popElement();
  }

  public void endElement() {
    popElement();
  }

  public void endBlock() {
    popElement();
  }

  public void endSection() {
    popElement();
  }

  /**
   * Maps an HTML-like hint, ignoring case, to a structure type; the first match wins. "section"
   * gives Sect and "figcaption" Caption, while "P" and unknown or null hints give Div.
   */
  public void addMappedTag(boolean inline, int left, int top, int right, int bottom, float lineHeight, RgbaColor background, String title, float width, float height, String lang, String hint) {
    StructureType type = StructureType.Div;
    if ("P".equalsIgnoreCase(hint))
      type = StructureType.Div;
    else if ("NAV".equalsIgnoreCase(hint))
      type = StructureType.Sect;
    else if ("MAIN".equalsIgnoreCase(hint))
      type = StructureType.Part;
    else if ("SECTION".equalsIgnoreCase(hint))
      type = StructureType.Sect;
    else if ("ARTICLE".equalsIgnoreCase(hint))
      type = StructureType.Art;
    else if ("CAPTION".equalsIgnoreCase(hint))
      type = StructureType.Caption;
    else if ("FIGURE".equalsIgnoreCase(hint))
      type = StructureType.Figure;
    else if ("FIGCAPTION".equalsIgnoreCase(hint))
      type = StructureType.Caption;
    else if ("BLOCKQUOTE".equalsIgnoreCase(hint))
      type = StructureType.BlockQuote;
    else if ("H1".equalsIgnoreCase(hint))
      type = StructureType.H1;
    else if ("H2".equalsIgnoreCase(hint))
      type = StructureType.H2;
    else if ("H3".equalsIgnoreCase(hint))
      type = StructureType.H3;
    else if ("H4".equalsIgnoreCase(hint))
      type = StructureType.H4;
    else if ("H5".equalsIgnoreCase(hint))
      type = StructureType.H5;
    else if ("H6".equalsIgnoreCase(hint))
      type = StructureType.H6;
    else if ("MATH".equalsIgnoreCase(hint))
      type = StructureType.Formula;
    else if (ElementKind.P.toString().equalsIgnoreCase(hint))
      type = StructureType.P;
    else if (ElementKind.TEXT.toString().equalsIgnoreCase(hint))
      type = StructureType.P;
    createStructElement(type, title, null, lang, width, height, hint);
  }

  public void endStructure() {
    popElement();
  }

  public void skipTag(boolean simple, String title, float width, float height, String lang, String hint) {
  }

  public void noOp() {
  }

  /**
   * A hint of exactly "TOC" opens TOC; anything else opens a list L whose numbering
   * createStructElement takes from the hint.
   */
  public void addTocTag(boolean ordered, int listStyle, int listKey, String title, float width, float height, String lang, String hint) {
    createStructElement("TOC".equals(hint) ? StructureType.TOC : StructureType.L, title, null, lang, width, height, hint);
  }

  /**
   * itemType -3, -2 and -1 give TOCI, Lbl and LBody; any other value gives LI.
   */
  public void addListItemTag(int itemType, boolean ordered, String label, int listKey, String title, float width, float height, String lang, String hint) {
    StructureType t;
    switch (itemType) {
      case -3:
        t = StructureType.TOCI;
        break;
      case -2:
        t = StructureType.Lbl;
        break;
      case -1:
        t = StructureType.LBody;
        break;
      default:
        t = StructureType.LI;
    }
    createStructElement(t, title, null, lang, width, height, hint);
  }

  public void endBlockElement(CssStyle.TextAlign align, boolean addRestIndent) {
    popElement();
  }

  public void endTagScope() {
    popElement();
  }

  /**
   * Opens Note or Span marked content for mcid and registers it under the current element. Outside
   * P, Link or a heading an implicit P is opened first and marked, so closing the span closes it
   * too.
   */
  public void addNoteTag(String title, float width, float height, int mcid, String lang, String hint) {
    ensureStructTree();
    String s = structStack.peek().get("S").toString();
    if (!s.equals("/P") && !s.equals("/Link") && !s.startsWith("/H")) {
      createStructElement(StructureType.P, title, null, lang, width, height, hint);
      structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
    }
    // Only the hint "note" gives Note; every other hint gives Span.
    openMarkedContent("note".equals(hint) ? StructureType.Note : StructureType.Span, mcid, lang);
    registerParentTreeKey(mcid, false);
  }

  public void closeSpan(int mcid) {
    closeMarkedContent(StructureType.Span, mcid);
    PdfDictionary2 elem = structStack.peek();
    // The implicit paragraph opened with the span gets a second popElement call, and its marker
    // is removed so this happens only once.
    if (elem.get("PD4MLComment") != null) {
      elem.remove("PD4MLComment");
      popElement();
    }
  }

  /**
   * Opens a Link structure element inside a paragraph or heading, opening a marked implicit P when
   * needed, and for mcid 0 or more a Span or Note inside the link. closeTag undoes these steps in
   * reverse order.
   */
  public void addTextTag(String url, boolean underline, String title, float width, float height, int mcid, String lang, String hint)
    throws IOException {
    ensureStructTree();
    String s = structStack.peek().get("S").toString();
    if (!s.equals("/P") && !s.startsWith("/H")) {
      createStructElement(StructureType.P, title, null, lang, width, height, hint);
      structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
    }
    // The Link is pushed before addNoteTag runs, so the span sees Link as its parent and opens no
    // second paragraph.
    addLinkElement(title, null, lang, width, height, hint);
    if (mcid >= 0) {
      addNoteTag(title, width, height, mcid, lang, hint);
    }
  }

  /**
   * The span closes before the Link is popped, matching the order in which addTextTag opened them.
   */
  public void closeTag(boolean underline, int mcid) {
    if (mcid >= 0)
      closeSpan(mcid);
    popElement();
    PdfDictionary2 elem = structStack.peek();
    if (elem.get("PD4MLComment") != null) {
      elem.remove("PD4MLComment");
      popElement();
    }
  }

  /**
   * Opens an Artifact marked-content section: hints containing "background" give type Page, hints
   * starting with "page" give Pagination, and others Layout. Artifacts get no structure element,
   * and endArtifact closes the section.
   */
  public void addLayoutTag(String title, float width, float height, String lang, String hint) {
    StructureType t = StructureType.Layout;
    if (hint != null)
      if (hint.indexOf("background") >= 0)
        t = StructureType.Page;
      else if (hint.startsWith("page"))
        t = StructureType.Pagination;
    openArtifact(t);
  }

  public void endArtifact() {
    closeArtifact();
  }

  /**
   * Creates a structure element of type under the current element, adds it to the parent's K,
   * pushes it and returns true. A Figure inside a Figure is merged instead: the open one gets any
   * missing T, Alt and Lang, nothing is pushed and false comes back. A Figure outside P, Link or a
   * heading first opens a marked implicit P. Lists get numbering attributes; other types except P
   * and Link get table span and layout attributes.
   */
  private boolean createStructElement(StructureType type, String title, String alt, String lang, double width, double height, String hint) {
    ensureStructTree();
    PdfDictionary2 parent = structStack.peek();
    if (type == StructureType.Figure && parent.get("S").toString().equals("/Figure")) {
      if (title != null && parent.get("T") == null)
        parent.put("T", new PdfString(title));
      if (alt != null && parent.get("Alt") == null)
        parent.put("Alt", new PdfString(alt));
      if (lang != null && parent.get("Lang") == null)
        parent.put("Lang", new PdfString(lang));
      return false;
    }
    // A Caption directly inside a Figure copies its title into the figure's Alt.
    if (type == StructureType.Caption && parent.get("S").toString().equals("/Figure"))
      if (title != null) {
        parent.put("Alt", new PdfString(title));
      }
    // The implicit P gets the figure's title and is marked, so popping the figure later also pops
    // the paragraph.
    if (type == StructureType.Figure || type == StructureType.Figure) {
      String s = parent.get("S").toString();
      if (!s.equals("/P") && !s.equals("/Link") && !s.startsWith("/H")) {
        createStructElement(StructureType.P, title, null, lang, width, height, hint);
        parent = structStack.peek();
        parent.put("PD4MLComment", new PdfName("ImplicitParagraph"));
      }
    }
    PdfDictionary2 newElem = new PdfDictionary2(objects);
    objects.addNewObject(newElem);
    newElem.put("Type", new PdfName("StructElem"));
    newElem.put("S", new PdfName(type.toString()));
    if (title != null)
      newElem.put("T", new PdfString(title));
    if (alt != null)
      newElem.put("Alt", new PdfString(alt));
    if (lang != null)
      newElem.put("Lang", new PdfString(lang));
    // The hint picks ListNumbering: "i" or "lower-roman" give LowerRoman, "dash" gives Disc, and
    // null or unknown hints keep Decimal. Letter forms match exactly, the disc, circle, square,
    // dash and none words ignore case.
    if (type == StructureType.L) {
      Object numb = null;
      String bullet = "Decimal";
      if (hint != null) {
        String num = hint.toString();
        if (num.equals("a") || num.equals("lower-alpha"))
          bullet = "LowerAlpha";
        else if (num.equals("A") || num.equals("upper-alpha"))
          bullet = "UpperAlpha";
        else if (num.equals("i") || num.equals("lower-roman"))
          bullet = "LowerRoman";
        else if (num.equals("I") || num.equals("upper-roman"))
          bullet = "UpperRoman";
        else if (num.equalsIgnoreCase("disc"))
          bullet = "Disc";
        else if (num.equalsIgnoreCase("circle"))
          bullet = "Circle";
        else if (num.equalsIgnoreCase("square"))
          bullet = "Square";
        else if (num.equalsIgnoreCase("dash"))
          bullet = "Disc";
        else if (num.equalsIgnoreCase("none"))
          bullet = "None";
      }
      PdfDictionary2 listAttr = new PdfDictionary2(objects);
      listAttr.put("O", new PdfName("List"));
      listAttr.put("ListNumbering", new PdfName(bullet));
      newElem.put("A", listAttr);
    }
    else if (!(type == StructureType.P || type == StructureType.Link)) {
      PdfArray attrs = new PdfArray(objects);
      // table cells carry their extent as "colspan:rowspan"
      if ((type == StructureType.TH || type == StructureType.TD) && hint != null && hint.indexOf(':') > 0) {
        // A hint "2:1" gives ColSpan 2 and RowSpan 1; values below 1 are raised to 1, and a part
        // that is not a number throws NumberFormatException.
        String[] cellExtent = hint.split(":");
        PdfDictionary2 tableAttr = new PdfDictionary2(objects);
        tableAttr.put("O", new PdfName("Table"));
        tableAttr.put("ColSpan", new PdfNumber(Math.max(1, Integer.parseInt(cellExtent[0]))));
        tableAttr.put("RowSpan", new PdfNumber(Math.max(1, Integer.parseInt(cellExtent[1]))));
        attrs.addItem(tableAttr);
      }
      // A Layout attribute with Width, Height and a BBox from the origin is added only when both
      // sizes are positive; an empty attribute array is left out.
      if (width > 0 && height > 0) {
        PdfDictionary2 layoutAttr = new PdfDictionary2(objects);
        layoutAttr.put("O", new PdfName("Layout"));
        layoutAttr.put("Width", new PdfReal((float) width));
        layoutAttr.put("Height", new PdfReal((float) height));
        PdfArray bbox = new PdfArray(objects);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfReal((float) width));
        bbox.addItem(new PdfReal((float) height));
        layoutAttr.put("BBox", bbox);
        attrs.addItem(layoutAttr);
      }
      if (!attrs.isEmpty())
        newElem.put("A", attrs);
    }
    // Pg is the page current at creation time.
    newElem.put("Pg", new PdfReference(pageBuilder.objectId, objects));
    newElem.put("P", new PdfReference(parent.objectId, objects));
    PdfArray kids = (PdfArray) parent.get("K");
    if (kids == null) {
      kids = new PdfArray(objects);
      parent.put("K", kids);
    }
    kids.addItem(new PdfReference(newElem.objectId, objects));
    structStack.push(newElem);
    return true;
  }

// Builds the tagged-PDF structure tree and writes the marked-content operators.

    private void addObjectElement(PdfDictionary2 object, String title, String alt, String lang, double x, double y, String comment) {
        // Wraps an object such as a form field in a Form structure element. An implicit P is
        // opened when the current element is not P or a heading, and popped again at the end.
        ensureStructTree();


        // Set when this method opened the implicit paragraph, so the same call pops it before
        // returning.
        boolean barrier = false;

        // ensure the element sits inside a paragraph or a heading
        PdfDictionary2 parent = structStack.peek();
        String type = parent.get("S").toString();
        if ( !type.equals("/P") && !type.startsWith("/H") ) {
            createStructElement(StructureType.P, title, null, lang, x, y, comment);
            barrier = true;
            parent = structStack.peek();
        }

        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addNewObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Form"));

        if (title != null)
            structTree.put("T", new PdfString(title));

        if (alt != null)
            structTree.put("Alt", new PdfString(alt));

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        // When getNext finds no entry for the page's structParents key, the key and a new empty
        // array are appended to Nums as a pair.
        PdfArray chunks = (PdfArray) lastDictionary.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.structParents);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("Pg", new PdfReference(pageBuilder.objectId, objects));

        PdfArray objrKids = new PdfArray(objects);
        PdfDictionary2 objr = new PdfDictionary2(objects);
        objr.put("Type", new PdfName("OBJR"));
        // The OBJR takes its Pg from the parent element.
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfReference(object.objectId, objects));
        objrKids.addItem(objr);

        if (title != null) {
            object.put("TU", new PdfString(title));
        }

        // The object's own StructParent key maps straight to the new element, so the object must
        // carry a PdfNumber StructParent before this call.
        chunks.addItem((PdfNumber)object.get("StructParent")); // StructParentKey
        chunks.addItem(new PdfReference(structTree.objectId, objects));

        structTree.put("K", objrKids);
        structTree.put("P", new PdfReference(parent.objectId, objects));

        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        kids.addItem(new PdfReference(structTree.objectId, objects));

        // Tabs S sets this page's tab order to follow the structure.
        pageBuilder.put("Tabs", new PdfName("S"));

        if (barrier) {
            popElement();
        }
    }


    /**
     * Wraps an annotation in an Annot structure element. An implicit P is opened when the current
     * element is not P or a heading and popped again at the end. An OBJR kid points at the
     * annotation, and its StructParent key, which must already be set, maps to the new element in
     * the parent tree. title becomes both T and Alt.
     */
    private void addAnnotationElement(PdfDictionary2 object, String title, String alt, String lang, float x, float y, String comment) {
        ensureStructTree();

        boolean barrier = false;

        // ensure the element sits inside a paragraph or a heading
        PdfDictionary2 parent = structStack.peek();

        String type = parent.get("S").toString();
        if ( !type.equals("/P") && !type.startsWith("/H") ) {
            // Unlike in addObjectElement, the implicit paragraph gets no title.
            createStructElement(StructureType.P, null, null, lang, x, y, comment);
            barrier = true;
            parent = structStack.peek();
        }

        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addNewObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Annot"));

        if (title != null) {
            structTree.put("T", new PdfString(title));
            structTree.put("Alt", new PdfString(title)); // tip-tag for screen-reader
        }

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        // Same page key handling as in addObjectElement: a missing key is appended with an empty
        // array as its value.
        PdfArray chunks = (PdfArray) lastDictionary.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.structParents);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("Pg", new PdfReference(pageBuilder.objectId, objects));

        PdfArray objrKids = new PdfArray(objects);
        PdfDictionary2 objr = new PdfDictionary2(objects);
        objr.put("Type", new PdfName("OBJR"));
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfReference(object.objectId, objects));
        objrKids.addItem(objr);

        chunks.addItem((PdfNumber)object.get("StructParent")); // StructParentKey
        chunks.addItem(new PdfReference(structTree.objectId, objects));

        structTree.put("K", objrKids);
        structTree.put("P", new PdfReference(parent.objectId, objects));

        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        kids.addItem(new PdfReference(structTree.objectId, objects));

        pageBuilder.put("Tabs", new PdfName("S"));

        if (barrier) {
            popElement();
        }
    }

    /**
     * Creates a Link structure element under the current element and pushes it, so a later pop
     * closes it. When link annotations exist, the newest one becomes its OBJR kid, gets the title
     * as Contents if it has none, and has its StructParent key looked up in the parent tree.
     */
    private void addLinkElement(String title, String alt, String lang, float x, float y, String comment) throws IOException {
        ensureStructTree();

        // cleared when the link element is registered in the parent tree and must be attached to its parent
        boolean anchor = true;

        PdfDictionary2 parent = structStack.peek();
        PdfDictionary2 structTree = new PdfDictionary2(objects);
        objects.addNewObject(structTree);

        structTree.put("Type", new PdfName("StructElem"));
        structTree.put("S", new PdfName("Link"));

        if (title != null)
            structTree.put("T", new PdfString(title));

        if (alt != null)
            structTree.put("Alt", new PdfString(alt));

        if (lang != null)
            structTree.put("Lang", new PdfString(lang));

        // A page key without an entry is appended with an empty array as its value, as in the
        // other element builders.
        PdfArray chunks = (PdfArray) lastDictionary.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.structParents);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            chunks.addItem((PdfObject2) new PdfArray(objects));
        }

        structTree.put("P", new PdfReference(parent.objectId, objects));
        structTree.put("Pg", new PdfReference(pageBuilder.objectId, objects));

        PdfArray kids = new PdfArray(objects);
        structTree.put("K", kids);

        // Only the most recent link annotation is attached, so this must run right after its
        // addLinkAnnotation.
        if (annotationParents != null) {
            // case: link in form of annotation
            PdfDictionary2 annotation = annotationParents.get(annotationParents.size()-1);
            PdfReference annot = new PdfReference(annotation.objectId, objects);
            // add annotation kid
            PdfDictionary2 objr = new PdfDictionary2(objects);
            objects.addNewObject(objr);
            objr.put("Type", new PdfName("OBJR"));
            objr.put("Pg", parent.get("Pg"));
            objr.put("Obj", annot);
            kids.addItem(new PdfReference(objr.objectId, objects));
            // patch annotation content
            if (title != null) {
                PdfObject2 contents = annotation.get("Contents");
                if (contents==null) {
                    annotation.put("Contents", new PdfString(title));
                }
            }
            // patch annotation structParents entry in nums
            PdfNumber oldStructParentsKey = (PdfNumber)annotation.get("StructParent");
            // If the annotation's key is already mapped to an element, that element is resolved
            // and pushed instead of the one just created.
            PdfObject2 value = chunks.getNext(oldStructParentsKey);
            if (!(value instanceof PdfReference)) {
                // add as is
                chunks.addItem(oldStructParentsKey);
                chunks.addItem(new PdfReference(structTree.objectId, objects));
                anchor = false;
            } else {
                try {
                    structTree = (PdfDictionary2)objects.resolve(value);
                } catch (PdfParseException e) {
                    // keep the newly created element
                }
            }
        }

        // The element joins the parent's K only after it was mapped in the parent tree here.
        if (!anchor) {
            PdfArray anchorKids = (PdfArray) parent.get("K");
            if (anchorKids == null) {
                anchorKids = new PdfArray(objects);
                parent.put("K", anchorKids);
            }
            anchorKids.addItem(new PdfReference(structTree.objectId, objects));
        }

        pageBuilder.put("Tabs", new PdfName("S"));

        // The pushed element is either the new Link or the element the annotation's key already
        // mapped to.
        structStack.push(structTree);
    }

    /**
     * Records marked-content number structParentKey as a kid of the current element, and appends
     * that element to this page's array in the parent tree. Negative keys do nothing. Entries are
     * appended, so a position in the page array follows call order; the parent tree reads that
     * position as the MCID, so keys for a page must arrive as 0, 1, 2 and so on.
     */
    private void registerParentTreeKey(int structParentKey, boolean anchor) {
        if (structParentKey < 0) return;

        ensureStructTree();

        PdfDictionary2 parent = structStack.peek();
        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objects);
            parent.put("K", kids);
        }
        kids.addItem(new PdfNumber(structParentKey)); // StructParentKey

        PdfArray chunks = (PdfArray) lastDictionary.get("Nums");
        PdfNumber pageKey = new PdfNumber(pageBuilder.structParents);
        PdfArray page = (PdfArray) chunks.getNext(pageKey);
        if (page == null) {
            chunks.addItem(pageKey);
            page = new PdfArray(objects);
            chunks.addItem((PdfObject2) page);
        }

        // ParentTreeNextKey starts at -1 and rises to the page key + 1, so a page with
        // structParents 4 raises it to 5 unless it is already higher.
        if (pageBuilder.structParents + 1 > catalog2.value) {
            catalog2.value = pageBuilder.structParents + 1;
        }

        // The page array holds a reference to the element that owns the marked content.
        page.addItem(new PdfReference(parent.objectId, objects));
    }

    private void popElement() {
        // Before ensureStructTree runs there is nothing to pop.
        if (structStack == null) return;
        structStack.pop();
        if (structStack == null) return;
        PdfDictionary2 parent = structStack.peek();
        // An element marked with MELVATROComment is closed together with the element above it. The
        // marker is removed and popping repeats, so chained marked elements close in one call.
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popElement();
        }
    }

    /**
     * On first use builds StructTreeRoot in the catalog with MarkInfo Marked true, an empty
     * ParentTree Nums array and ParentTreeNextKey -1. One Document element is the root's only kid.
     * The stack starts with the root and the Document, so the Document is the current element.
     */
    protected void ensureStructTree() {
        if (structStack==null) {
            structStack = new Stack<>();

            Object obj = null;

            PdfDictionary2 structTree = new PdfDictionary2(objects);
            objects.addNewObject(structTree);

            structTree.put("Type", new PdfName("StructTreeRoot"));
            catalog.setValue("StructTreeRoot", new PdfReference(structTree.objectId, objects));

            PdfDictionary2 markInfo = new PdfDictionary2(objects);
            markInfo.put("Marked", new PdfBoolean(true));
            markInfo.put("Suspects", new PdfBoolean(false));
            catalog.setValue("MarkInfo", markInfo);

            lastDictionary = new PdfDictionary2(objects);
            PdfArray chunks = new PdfArray(objects);
            lastDictionary.put("Nums", chunks);
            structTree.put("ParentTree", lastDictionary);
            // The same PdfNumber object sits in the tree root, so raising its value later changes
            // the written key.
            catalog2 = new PdfNumber(-1);
            structTree.put("ParentTreeNextKey", catalog2);

            PdfDictionary2 structTreeRoot = new PdfDictionary2(objects);
            objects.addNewObject(structTreeRoot);

            structTreeRoot.put("Type", new PdfName("StructElem"));
            structTreeRoot.put("S", new PdfName("Document"));
            structTreeRoot.put("P", new PdfReference(structTree.objectId, objects));
            structTreeRoot.put("Pg", new PdfReference(pageBuilder.objectId, objects));

            PdfArray kids = new PdfArray(objects);
            kids.addItem(new PdfReference(structTreeRoot.objectId, objects));
            structTree.put("K", kids);

            structStack.push(structTree);
            structStack.push(structTreeRoot);
        }
    }

    /**
     * Writes BDC only for inline tags (Span, Figure, Note, Link), with MCID structKey and an
     * optional Lang, such as "/Span<</MCID 3>>BDC". The matching EMC comes from closeMarkedContent
     * or closeUntaggedMarkedContent.
     */
    private void openMarkedContent(StructureType tag, int structKey, String lang) {
        if ( isInlineTag(tag) ) {
            pageBuilder.writeContent("/");
            pageBuilder.writeContent(tag.toString());
            pageBuilder.writeContent("<<");
            pageBuilder.writeContent("/MCID "+structKey);
            if (lang != null) {
                pageBuilder.writeContent("/Lang"+new PdfString(lang));
            }
            pageBuilder.writeContent(">>BDC\n");
        }
    }

    /**
     * Type Pagination writes "/Artifact<</Type/Pagination>>BDC"; closeArtifact writes the matching
     * EMC.
     */
    private void openArtifact(StructureType type) {
        pageBuilder.writeContent("/");
        pageBuilder.writeContent(StructureType.Artifact.toString());
        pageBuilder.writeContent("<<");
        pageBuilder.writeContent("/Type/"+type.toString());
        pageBuilder.writeContent(">>BDC\n");
    }


    protected boolean isInlineTag(LayoutState.StructureType tag) {
        return tag == StructureType.Span
                || tag == StructureType.Figure
                || tag == StructureType.Note
                || tag == StructureType.Link;
    }

    private void closeArtifact() {
        pageBuilder.writeContent("EMC % Artifact");
        pageBuilder.writeContent("\n");
    }

    /**
     * Everything after "%" is a PDF comment up to the line end, so only EMC takes effect and the
     * MCID note only helps reading the stream.
     */
    private void closeMarkedContent(StructureType tag, int structKey) {
        pageBuilder.writeContent("EMC % MCID:"+structKey);
        pageBuilder.writeContent("\n");
    }

    /**
     * Ends the innermost open marked-content section, with an empty comment after EMC.
     */
    private void closeUntaggedMarkedContent(StructureType tag) {
        pageBuilder.writeContent("EMC %");
        pageBuilder.writeContent("\n");
    }

    public void setRoot(int root) {
        this.root = root;
    }
}
