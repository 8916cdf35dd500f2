package com.melvatro.pdf.builder;

import com.melvatro.Constants;
import com.melvatro.PdfStandard;
import com.melvatro.StatusMessage;
import com.melvatro.fonts.CachedFont;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.GlyphEncoder;
import com.melvatro.fonts.ShapedGlyph;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.Box;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.svg.parser.TextOnPathStroke;
import com.melvatro.util.TrueTypeMetrics;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Writes text and diagnostics into the current page's content stream and keeps one font dictionary
 * per font object name.
 */
public class AcroFieldBuilder extends PdfDocument {

	private static final String commentMarker = "PD4MLComment";

	private static final String ICON_PATH = "java:/resources/icons/";

	private static final String XMP_PACKET_HEADER = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";

	private static final String xpacketEndFooter = "<?xpacket end=\"w\"?>";

	
	protected HashMap<String, ImageXObject> imagesByName = new HashMap<String, ImageXObject>();

	protected int entryCount;

	private HashMap<Integer, PdfDictionary2> alphaStates;

	private HashMap<String, InlineImage> entriesByKey;

	private HashMap<String, PdfArray> arraysByName;

	private ArrayList<PdfDictionary2> annotationParents;

	private CachedFont currentFont;

	private HashMap<String, FontDictionary> fontCache2 = new HashMap<String, FontDictionary>();


	protected int fontCounter; // running number of font references used

	private float lineWidth = 1;

	private int colorClass;
	private Color2 currentColor;
	private int counter;

	private PageRenderer renderTarget;

	protected PageWriter pageWriter;


	private GregorianCalendar calendar;

	protected HashMap extraMetadata;

	private HashSet<Box> outlinedBoxes;
	
	private Stack<PdfDictionary2> structStack;
	private PdfNumber catalog2;

	private PdfDictionary2 lastDictionary;
	
	private TextOnPathStroke stroke;


	public AcroFieldBuilder(String fileName, PdfStandard config, FontCache fontCache, PageRenderer renderTarget) throws IOException {
		super(fileName, config, fontCache);

		evaluation = true;

		colorClass = 255;

		this.renderTarget = renderTarget;

		// Output intents are added once, at construction, and only for PDF/A or PDF/UA
		// configurations.
		if(config.isPdfAOrUaAlt()) {
			addOutputIntents();
		}

	}

	public final void writeArray(double[] sets) {
		pageBuilder.concatMatrix(sets);
	}

	/**
	 * Does nothing without a page builder or for blank input.
	 */
	public void writeDiagnostics(String s) {
		if(pageBuilder == null || s == null || s.trim().length() == 0) {
			return;
		}
		s = "\n" + "MELVATRO DIAGS" + "\n\n" + s.trim();
		// Every line gets a "%" prefix so the diagnostics become PDF comments and are never read
		// as operators.
		s = s.replaceAll("\n", "\n" + "%" + "  ");
		s += "\n\n";
		pageBuilder.writeContent( s );
	}


	/**
	 * Blank or null text writes nothing. The y value is passed as given and mirrored by the cm
	 * matrix below.
	 */
	public final void writeText(float x, float y, String text) throws IOException {
		if(text == null || text.trim().length() == 0) {
			return;
		}
		StringBuilder buffer = new StringBuilder();
		if ( currentFont.isEmbedded() ){
			GlyphEncoder ttfMetrics = currentFont.trueTypeMetrics;
			if (ttfMetrics!=null && ttfMetrics.hasTextTransform()){
				text = ttfMetrics.transformText(text);
			}
			StringBuilder textToRender = new StringBuilder();
			int[] kerning = null;
			ShapedGlyph [] ligs = null;

			if(fontCache.supportComplexScripts()) {
				try {
					ligs = currentFont.getLigatures(text);
				} catch (FontFormatException | IOException e) {
					log(8, fontCache.settings.logChannel, Constants.LogLevel.STRICT, "Failed to load ligatures from '" +   currentFont.fontPath + "'");
				}
			}
			if(ligs!=null){
				currentFont.registerGlyphs(ligs);

				// Glyph IDs go into one hex string. A nonzero adjustment closes the string,
				// inserts the number into the TJ array and reopens the string.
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
					textToRender.append( GlyphEncoder.encodeGlyph(ligs[i].glyphId) );
				}
				textToRender.append(">] ");
			} else {
				// Characters are registered before encoding so the embedded subset contains them.
				currentFont.registerChars(text);
				kerning = currentFont.getKerning(text);
				if ( kerning!=null && text.length()>0 ){
					textToRender.append( "[" );
					StringTokenizer t = new StringTokenizer(text, "\n");
					boolean first = true;
					while (t.hasMoreTokens()){
						if(!first){
							// Each line after the first ends the TJ array, moves down by one font
							// size with TD and starts a new array. StringTokenizer skips empty
							// tokens, so consecutive newlines give a single step down.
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
								dst[j] = currentFont.trueTypeMetrics.encode(dst[j]); j++;
								// Kerning is written negated because a positive TJ number moves
								// the next glyph left. A kerning value of 20 becomes -20, which
								// widens the gap.
								dst[j] = ">"+-kerning[i]+"<"; j++;
							}
						}
						dst[j] = currentFont.trueTypeMetrics.encode(dst[j]); j++;
						dst[j] = ">";
						for(int i=0;i<=j;i++){
							textToRender.append(dst[i]);
						}
						first = false;
					}
					textToRender.append( "]" );
				} else {
					textToRender.append( "<" );
					StringTokenizer t = new StringTokenizer(text, "\n");
					boolean first = true;
					while (t.hasMoreTokens()){
						if(!first){
							textToRender.append( "> Tj\n\t0 -" + formatNumber(currentFont.size) ).append(" TD\n\t<");
						}
						String token = t.nextToken();
						if ( token.length()<1 ) continue;
						textToRender.append( currentFont.trueTypeMetrics.encode(token) );
						first = false;
					}
					textToRender.append( ">" );
				}
			}
			buffer.append("q\n\t");
			// Flips the y axis and moves the origin to y, so that y grows downward as in the
			// layout.
			buffer.append("1 0 0 -1 0 " + y + " cm\n\t");
			buffer.append("BT\n\t");
			buffer.append(formatNumber(x) + " "
					+ "0" + " Td\n\t");
			buffer.append("/" + currentFont.getObjectName() + " "
					+ formatNumber(currentFont.size) + " Tf\n\t");
			// shear matrix that slants the glyphs
			if(currentFont.isSkewed() ) {
				// Tm replaces the matrix that Td set, so x is given again here.
				buffer.append( new StringBuilder().append("1 0 0.21256 1 ").append(x).append(" ").append(0).append(" Tm\n\t").toString() );
			}
			// rendering mode 2 (fill and stroke) with a line width of size / 40
			if (currentFont.isItalic() ){
				float w = currentFont.size / 40f;
				buffer.append( "2 Tr\n\t" );
				buffer.append( formatNumber(w) );
				buffer.append( " w\n\t" );
			}
			buffer.append(textToRender.toString());
			
			// A single hex string is shown with Tj. Kerned or ligature output is an array and
			// needs TJ.
			if ( kerning==null && ligs==null){
				buffer.append(" Tj\n\t");
			} else {
				buffer.append(" TJ\n\t");
			}
			// line breaks inside the comment would leak the rest of the text into the content stream
			buffer.append("% " + text.replaceAll("[\r\n]", " ") + "\n\t");
			// Returns to fill-only rendering and unit line width before ET.
			if (currentFont.isItalic() ){
				buffer.append( "0 Tr\n\t" );
				buffer.append( "1 w\n\t" );
			}
			if( currentFont.isSkewed() ) {
				buffer.append( "1 0 0 1 0 0 Tm\n\t" );
			}
			buffer.append("ET\n");
			buffer.append("Q\n");
		} else {
			try {
				char chars[] = text.toCharArray();
				StringBuilder textToRender = new StringBuilder();
				int kerning[] = currentFont.getKerning(text);
				// Characters are rewritten in place to single-byte values: space-like marks become
				// a plain space, and any character that maps to a byte of 0x80 or above in
				// Windows-1252 becomes that byte.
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
						byte[] s = ("" + chars[i]).getBytes("WINDOWS-1252");
						// A negative byte is a Windows-1252 code of 0x80 or above. Masking gives 0
						// to 255, for example -128 becomes 0x80.
						if ( s.length>0 && s[0]<0 ) {
							chars[i] = (char) (0xFF & s[0]);
							needEnc = true;
						}
					}
					if(needEnc) {
						text = new String(chars);
					}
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
								dst[j] =  currentFont.encodeHex(dst[j]); j++;
								dst[j] = ">"+-kerning[i]+"<"; j++;
							}
						}
						dst[j] =  currentFont.encodeHex(dst[j]); j++;
						dst[j] = ">";
						for(int i=0;i<=j;i++){
							textToRender.append(dst[i]);
						}
						first = false;
					}
					textToRender.append( "]" );
				} else {
					chars = TrueTypeMetrics.normalize(text).toCharArray();
					for (int i = 0; i < chars.length; i++) {
						byte e = 0;
						boolean needEnc = false;
						switch (chars[i]) {
						
						// Zero-width joiners set needEnc while e stays 0, so they are dropped from
						// the output.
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
						
						if(needEnc && e != 0) {
							// High bytes are written as octal escapes inside the literal string,
							// for example 0xB9 becomes \271.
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
				buffer.append("/" + currentFont.getObjectName() + " "
						+ formatNumber(currentFont.size) + " Tf\n\t");
				// Without kerning the text is one literal string shown with Tj.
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
		pageBuilder.writeContent(buffer.toString());
	}

	/**
	 * A null font leaves the current font unchanged.
	 */
	public void setFont(CachedFont font) throws IOException {
		if (font == null) return;
		String fontRef = font.getObjectName();
		// Object names are handed out as f0, f1, ... on first use and stay with the font.
		if (fontRef == null) {
			// need new font entry
			fontRef = "f" + fontCounter++;
			font.setObjectName(fontRef);
		}

		FontDictionary current = fontCache2.get(fontRef);
		// Each name gets one dictionary object, so repeated calls reuse it. The page still
		// registers the font every time.
		if (current == null) {
			if(font.isEmbedded()){
				current = new EmbeddedFontRef(objects, fontCache, font, fontCache.subsetMode, fontCache.embedMode, config.isPdfA1Alt());
			} else {
				current = new FontDictionary(objects, font);
				if(config.requiresEmbeddedFonts()){
					// A non-embedded font under a standard that requires embedding only adds a
					// status message. The font is still used.
					renderTarget.statusMessages.add( StatusMessage.getMessage(2, null) );
				}
			}
			objects.addObject(current);
			fontCache2.put(fontRef, current);
		}
		this. currentFont = font;
		this.pageBuilder.addFont(current);
	}

}
