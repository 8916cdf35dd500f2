package com.melvatro.pdf.builder;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.parser.PdfContext;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheEntry;
import com.melvatro.html.doc.render.to.DocumentInfo;
import com.melvatro.html.doc.util.RenderContext;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfGenerator;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfResolvable;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.XmlUtil;
import java.net.URL;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.util.HtmlDocumentContext;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.List;
import com.melvatro.html.doc.render.to.TransformDefaults;
import com.melvatro.util.FloatFormatter;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.net.MalformedURLException;
import com.melvatro.StatusMessage;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.svg.parser.SvgStroke;
import com.melvatro.util.StringUtils;
import java.awt.geom.PathIterator;
import java.util.Iterator;
import com.melvatro.PageSize;
import com.melvatro.cache.CachedItem;
import com.melvatro.html.doc.StyleDeclaration.TextAlign;
import com.melvatro.html.doc.render.to.PageLayout.StructureTag;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.rtf.CellDescriptor;

/**
 * The methods here write into currentPage and the catalog held by PdfContext. Drawing and tagging
 * need currentPage to be set before they are called; only some methods return early when it is
 * null instead of failing, among them setColor, applyGState, the line-style setters, drawImage and
 * the two pattern methods.
 */
public class TaggedPdfBuilder extends PdfContext {

    /**
     * Key that marks a structure element opened implicitly to host inline content. The methods
     * below use the same literal directly, and popStructElement, closeImplicitSpan and
     * closeInlineTag strip the key and pop the marked element when its child closes.
     */
    private static final String COMMENT_TAG = "PD4MLComment";

    private static final String ICON_PATH_PREFIX = "java:/resources/icons/";
    /**
     * Opening and closing processing instructions of an XMP packet; buildXmpPacket writes the same
     * text as inline literals.
     */
    private static final String XMP_PACKET_HEADER = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";
    private static final String XMP_PACKET_TRAILER = "<?xpacket end=\"w\"?>";

    /**
     * Page that addWatermark set aside while the watermark takes its place as currentPage;
     * endWatermark and restorePage put it back, so a second addWatermark before either call would
     * overwrite the saved page.
     */
    protected com.melvatro.pdf.builder.PageBuilder pdfWriter;

    /**
     * Font from the last non-null setFont call. drawText reads its encoding, size, resource name
     * and glyph data, so setFont has to come before any text is drawn.
     */
    private com.melvatro.fonts.FontCacheEntry currentFont;

    /**
     * Font objects already added to the document. setFont keys them by resource name and
     * getFontDict by font cache key, and createAppearance looks them up by resource name, so a
     * form field's font must pass through setFont before its appearance streams are made.
     */
    private HashMap<String, FontBuilder> fontBuilders;

    /**
     * Suffix for generated font resource names: the first font without a name becomes "f0", the
     * next "f1".
     */
    protected int fontCounter;
    /**
     * Counter shared by generated field names ("input"), image names ("img"), pattern names
     * ("Pat", "Grad") and watermark ids, so within one builder no two of these get the same
     * number.
     */
    protected int inputCounter;

    /**
     * Image resources and alpha masks keyed by their generated "img" names; addImage fills it, and
     * findImageResource and getImageResource search it by name or by source name.
     */
    protected HashMap<String, com.melvatro.pdf.builder.ImageResource> namedFonts;

    /**
     * Custom metadata properties from setMetadata. A non-null map alone is enough for
     * writeMetadata to emit XMP, and each entry becomes an element in the pdfx namespace unless
     * its key starts with "%%%".
     */
    protected HashMap stringMap;

    private HashMap<String, com.melvatro.pdf.builder.AlternativeRule> entriesByName;
    private HashMap<String, com.melvatro.pdf.parser.obj.PdfEntry> objectsByName;
    /**
     * Link annotation dictionaries in creation order; addLinkElement ties whichever one
     * addLinkAnnotation added last to the Link structure element it creates.
     */
    private ArrayList<com.melvatro.pdf.parser.obj.PdfDictionary> dictionaries;
    /**
     * Render boxes that already received an outline item; addOutlineItem skips a box found here,
     * so one box yields at most one entry even if it is laid out more than once.
     */
    private HashSet<com.melvatro.html.doc.render.RenderBox> inlineBoxes;
    /**
     * Open structure elements, root first. The StructTreeRoot and the Document element sit at the
     * bottom, and the top is the parent for the next element, MCID or object reference. It stays
     * null until ensureStructTree runs.
     */
    private Stack<com.melvatro.pdf.parser.obj.PdfDictionary> structStack;
    /**
     * The ParentTreeNextKey number object stored in the root. It starts at -1 and addMcidKid
     * raises its value in place, so the root entry changes without being put again.
     */
    private com.melvatro.pdf.parser.obj.PdfNumber parentTreeNextKey;

    private com.melvatro.html.doc.RgbColor rgbColor;
    /**
     * Alpha of the last color given to setColor, starting at 255. A graphics-state operator is
     * written only when the alpha changes, so a run of colors with the same alpha emits a single
     * gs.
     */
    private int maxColorComponent;

    /**
     * Renderer that answers link-target and anchor questions and holds the status-message lists;
     * the constructor also stores it as documentInfo.
     */
    private com.melvatro.html.doc.render.to.BaseRenderer2 renderer;
    /**
     * ParentTree dictionary of the structure root. Its Nums array alternates keys and values,
     * holding page indexes with their MCID parent arrays and StructParent keys with their
     * structure elements.
     */
    private com.melvatro.pdf.parser.obj.PdfDictionary currentObject;
    /**
     * Created on the first formatDate call and reused afterwards, so every date written by one
     * builder, XMP or PDF form, shows the same instant.
     */
    private GregorianCalendar calendar;
    private float currentScale = 1f;

    /**
     * Graphics-state dictionaries keyed by alpha and shared across pages; getGStateName still adds
     * the reference to each page's own ExtGState resources.
     */
    private HashMap<Integer, com.melvatro.pdf.parser.obj.PdfDictionary> gStateCache;

    /**
     * When set, drawShape turns every shape into its stroke outline through this object and fills
     * that outline instead of stroking.
     */
    private com.melvatro.svg.parser.SvgParser svgParser;
    /**
     * Number of q operators written by saveState minus Q operators written by restoreState. It is
     * a plain counter and goes negative if restores outnumber saves.
     */
    private int objectIndex;

    /**
     * The profile string chooses the conformance mode: "pdfa" sets evaluationMode and "pdfua" sets
     * trialMode. Any other value, null included, since equals is called on the literal, leaves
     * both off.
     */
    public TaggedPdfBuilder(String filename, String pdfProfile,
                            FontCache fontCache, com.melvatro.html.doc.render.to.BaseRenderer2 renderer) {
        super(filename, fontCache);

        this.namedFonts = new HashMap<>();
        this.fontBuilders = new HashMap<>();
        this.fontCacheEnabled = true;
        this.maxColorComponent = 255;
        this.renderer = renderer;
        // The renderer doubles as the source of the title, author, subject and description written
        // into the XMP packet.
        this.documentInfo = renderer;

        if ("pdfa".equals(pdfProfile))
        {
            this.evaluationMode = true;
        } else if ("pdfua".equals(pdfProfile))
        {
            this.trialMode = true;
        }

        // Either mode needs the output intent in the catalog from the start, before any page
        // content is written.
        if(evaluationMode | trialMode)
        {
            ensureOutputIntent();
        }

    }

    /**
     * Passes the numbers unchanged to the current page; there is no null guard, so a page must
     * exist.
     */
    public final void writeNumbers(double[] numbers) {
        this.currentPage.appendNumbers(numbers);
    }

    public void writeDiagnostics(String diag)
    {
        // Nothing is written without a page, and null or whitespace-only text is skipped, so no
        // empty comment block appears.
        if (this.currentPage == null || diag == null || diag.trim().length() == 0)
        {
            return;
        }

        // emitted as PDF comment lines
        String text = "\nMELVATRO DIAGS\n\n" + diag.trim();

        // Every line break, including the leading one, is followed by "%  ", so each line becomes
        // a PDF comment. For example, "a\nb" becomes "\n%  MELVATRO DIAGS\n%  \n%  a\n%  b".
        text = text.replaceAll("\r\n|\r|\n", "\n%  ");
        // The trailing line breaks end the last comment line; without them the next content
        // operator would land on that line and be ignored as part of the comment.
        text += "\n\n";

        this.currentPage.appendContent(text);
    }

    /**
     * Draws one run of text in currentFont at (x, y). Unicode fonts write glyph codes as hex
     * strings, with ligatures or kerning when available, while other fonts write single-byte
     * strings with characters mapped to windows-1252. Line breaks inside the string step down by
     * one font size with TD, and the whole run goes to the page in a single appendContent call
     * wrapped in q/Q and BT/ET.
     */
    public final void drawText(float x,
                               float y,
                               String string) {

        // Null, empty and whitespace-only strings produce no operators at all.
        if (string == null || string.trim().length() == 0) {
            return;
        }

        StringBuilder sb_dt = new StringBuilder();

        // Unicode fonts write hex glyph codes through the TrueType data; the else branch writes
        // WinAnsi bytes.
        if (this.currentFont.isUnicode()) {
            com.melvatro.fonts.TrueTypeFont ttf = this.currentFont.trueTypeFont;
            // Substitution runs first so the ligature lookup, kerning and used-character marks all
            // see the substituted characters.
            if (ttf != null && ttf.hasCharSubstitution()) {
                string = ttf.substituteChars(string);
            }

            StringBuilder stringLine = new StringBuilder();

            int[] kerningOffsets = null;
            com.melvatro.fonts.Glyph[] ligature = null;

            // Ligatures are looked up only with complex-script support on. A font read error is
            // logged at level 8 and leaves ligature null, so the text falls back to the kerning
            // path below.
            if(this.config.supportComplexScripts())
            try {
                ligature = this.currentFont.getLigatures(string);
            } catch (FontFormatException | IOException e) {
                log(8, "Failed to load ligatures from '" + this.currentFont.fontFile + "'");
            }

            // Ligature path: all glyphs go into one TJ array of hex strings. A glyph with a
            // non-zero posX closes the hex string, writes posX as a TJ adjustment and reopens it,
            // so glyphs g1 and g2 with posX 0 and 50 give "[<hex(g1)>50<hex(g2)>] ".
            if (ligature != null) {

                this.currentFont.markGlyphsUsed(ligature);

                stringLine.append("[<");

                for (int i = 0; i < ligature.length; i++) {
                    int offset = 0;
                    if (ligature[i].posX != 0) {
                        offset = ligature[i].posX;
                    }
                    if (offset != 0) {
                        stringLine.append(">");
                        stringLine.append(formatFloat(offset));
                        stringLine.append("<");
                    }

                    stringLine.append(com.melvatro.fonts.TrueTypeFont.glyphToHex(ligature[i].glyphId));
                }

                stringLine.append(">] ");

            } else {

                // Without ligatures the characters themselves are marked as used and kerning
                // offsets are requested, indexed by character position.
                this.currentFont.markCharsUsed(string);

                kerningOffsets = this.currentFont.getKerning(string);

                if (kerningOffsets != null && string.length() > 0) {
                    stringLine.append("[");
                    // Each newline-separated line becomes its own part: from the second line on,
                    // the array is closed with TJ and TD moves down by the font size.
                    // StringTokenizer returns no empty tokens, so consecutive newlines give a
                    // single line step.
                    java.util.StringTokenizer tk = new java.util.StringTokenizer(string, "\n");
                    boolean notFirst = false;
                    while (tk.hasMoreTokens()) {
                        if (notFirst) {
                            stringLine.append("] TJ\n\t0 -" + formatFloat(this.currentFont.size)).append(" TD\n\t[");
                        }
                        String token = tk.nextToken();
                        if (token.length() < 1) {
                            continue;
                        }
                        char[] chars = token.toCharArray();
                        // Each line is cut into chunks filled in order through chuckCounter: an
                        // opening "<", hex runs, ">adjust<" separators and a final ">".
                        String[] chunks = new String[chars.length * 4];
                        int chuckCounter = 0;
                        chunks[chuckCounter] = "<";
                        chuckCounter++;

                        // split the hex string wherever a kerning adjustment is needed
                        for (int i = 0; i < chars.length; i++) {
                            if (chunks[chuckCounter] == null) {
                                chunks[chuckCounter] = "" + chars[i];
                            } else {
                                chunks[chuckCounter] += chars[i];
                            }

                            // A non-zero offset after character i closes the current hex run and
                            // inserts the negated offset between strings. Tracing "AV" with
                            // offsets -80 and 0 gives chunks "<", hex("A"), ">80<", hex("V"), ">",
                            // and a positive TJ number moves the next glyph left by 80/1000 of the
                            // font size.
                            if (kerningOffsets[i] != 0) {
                                chunks[chuckCounter] = this.currentFont.trueTypeFont.encodeHex(chunks[chuckCounter]);

                                chuckCounter++;
                                chunks[chuckCounter] = ">" + (-kerningOffsets[i]) + "<";
                                chuckCounter++;
                            }
                        }
                        chunks[chuckCounter] = this.currentFont.trueTypeFont.encodeHex(chunks[chuckCounter]);
                        chuckCounter++;
                        chunks[chuckCounter] = ">";

                        // The bound is inclusive so the closing ">" at index chuckCounter is
                        // written too.
                        for (int i = 0; i <= chuckCounter; i++) {
                            stringLine.append(chunks[i]);
                        }
                        notFirst = true;
                    }
                    stringLine.append("]");
                } else {
                    // Without kerning each line is a single hex string shown with Tj, lines
                    // separated by "> Tj", a TD step and a new "<".
                    stringLine.append("<");
                    java.util.StringTokenizer tk = new java.util.StringTokenizer(string, "\n");
                    boolean notFirst = false;
                    while (tk.hasMoreTokens()) {
                        if (notFirst) {
                            stringLine.append("> Tj\n\t0 -" + formatFloat(this.currentFont.size)).append(" TD\n\t<");
                        }
                        String token = tk.nextToken();
                        if (token.length() < 1) {
                            continue;
                        }

                        stringLine.append(this.currentFont.trueTypeFont.encodeHex(token));

                        notFirst = true;
                    }
                    stringLine.append(">");
                }
            }

            // Operator header for the run: q saves state, "1 0 0 -1 0 y cm" moves the origin to
            // height y and negates the y axis, BT starts the text object, Td moves to x on the
            // baseline and Tf selects the font resource at its size. With y 700 the matrix reads
            // "1 0 0 -1 0 700.0 cm", since y is appended as a raw float while x and the size pass
            // through formatFloat.
            sb_dt.append("q\n\t").append("1 0 0 -1 0 ").append(y).
                    append(" cm\n\t").append("BT\n\t").append(formatFloat(x))
                    .append(" ").append("0").append(" Td\n\t").append("/").append(this.currentFont.getResourceName()).
                    append(" ").append(formatFloat(this.currentFont.size)).
                    append(" Tf\n\t");

            // simulated italic: skewed text matrix
            if (this.currentFont.isSimulatedItalic()) {
                // Tm replaces the text matrix set by Td, so x is repeated here together with the
                // shear; y stays 0 because the cm above already placed the origin.
                sb_dt.append("1 0 0.21256 1 " + x + " " + 0 + " Tm\n\t");
            }

            // simulated bold: fill and stroke the glyph outlines
            if (this.currentFont.isSimulatedBold()) {
                // Simulated bold uses render mode 2, fill and stroke, with a line width of one
                // fortieth of the font size, so 12-unit text gets a 0.3 unit outline.
                float fb = this.currentFont.size;
                fb = fb / 40;
                sb_dt.append("2 Tr\n\t");
                sb_dt.append(formatFloat(fb));
                sb_dt.append(" w\n\t");
            }
            sb_dt.append(stringLine.toString());

            // A plain hex string takes Tj, while a bracketed array from the ligature or kerning
            // path takes TJ; the operator has to match the operand form.
            if (kerningOffsets == null && ligature == null) {
                sb_dt.append(" Tj\n\t");
            } else {
                sb_dt.append(" TJ\n\t");
            }
            // The source text follows as a PDF comment, each of its lines prefixed with "% ", so
            // it sits in the stream without affecting rendering.
            sb_dt.append("% " + string.replaceAll("\r\n|\r|\n", "\n\t% ") + "\n\t");
            // Render mode and line width go back to 0 and 1 before ET, inside the same q/Q block.
            if (this.currentFont.isSimulatedBold()) {
                sb_dt.append("0 Tr\n\t1 w\n\t");
            }

            // The identity Tm undoes the italic shear before the text object ends.
            if (this.currentFont.isSimulatedItalic()) {
                sb_dt.append("1 0 0 1 0 0 Tm\n\t");
            }
            sb_dt.append("ET\n").append("Q\n");

        } else {

            // Single-byte path for fonts that are not Unicode; only windows-1252 encoding errors
            // are caught here.
            try {
                char[] chars = string.toCharArray();
                StringBuilder stringLine = new StringBuilder();

                // With kerning, characters are first mapped to single bytes so toHex and the
                // kerning offsets line up one char per position.
                int[] kerningOffsets = this.currentFont.getKerning(string);

                if (kerningOffsets != null && string.length() > 0) {
                    boolean reduced = false;

                    // map characters missing from WinAnsi to close equivalents
                    for (int i = 0; i < chars.length; i++) {
                        switch (chars[i]) {
                            case 8470:
                                chars[i] = 0xB9;
                                reduced = true;
                                break;
                            case 8194:
                                chars[i] = ' ';
                                reduced = true;
                                break;
                            case 8195:
                                chars[i] = ' ';
                                reduced = true;
                                break;
                            case 8201:
                                chars[i] = ' ';
                                reduced = true;
                                break;
                            case 8206:
                                chars[i] = ' ';
                                reduced = true;
                                break;
                            case 8207:
                                chars[i] = ' ';
                                reduced = true;
                                break;
                            case 1026:
                                chars[i] = 0x88;
                                reduced = true;
                                break;
                        }

                        String inp = new String("" + chars[i]);

                        // Characters that windows-1252 encodes above 127 come back as a negative
                        // byte and are replaced by that byte's unsigned value, so the euro sign
                        // becomes 0x80. Characters it cannot encode give '?', a positive byte, and
                        // are left as they were.
                        byte[] bytes = inp.getBytes("WINDOWS-1252");
                        if (bytes.length > 0 && bytes[0] < 0) {
                            chars[i] = (char) (0xFF & bytes[0]);
                            reduced = true;
                        }
                    }

                    // The string is rebuilt only when some character changed, so the tokenizer
                    // below works on the mapped characters.
                    if (reduced) {
                        string = new String(chars);
                    }
                    // Same chunking as the Unicode kerning path, but the hex comes from the font's
                    // toHex instead of the TrueType encoder.
                    stringLine.append("[");
                    java.util.StringTokenizer tk = new java.util.StringTokenizer(string, "\n");
                    boolean notFirst = false;
                    while (tk.hasMoreTokens()) {
                        if (notFirst) {
                            stringLine.append("] TJ\n\t0 -" + formatFloat(this.currentFont.size)).append(" TD\n\t[");
                        }
                        String token = tk.nextToken();
                        if (token.length() < 1) {
                            continue;
                        }
                        chars = token.toCharArray();
                        String[] chunks = new String[chars.length * 4];
                        int chuckCounter = 0;
                        chunks[chuckCounter] = "<";
                        chuckCounter++;

                        for (int i = 0; i < chars.length; i++) {
                            if (chunks[chuckCounter] == null) {
                                chunks[chuckCounter] = "" + chars[i];
                            } else {
                                chunks[chuckCounter] += chars[i];
                            }

                            if (kerningOffsets[i] != 0) {
                                chunks[chuckCounter] = this.currentFont.toHex(chunks[chuckCounter]);

                                chuckCounter++;
                                chunks[chuckCounter] = ">" + (-kerningOffsets[i]) + "<";
                                chuckCounter++;
                            }
                        }
                        chunks[chuckCounter] = this.currentFont.toHex(chunks[chuckCounter]);
                        chuckCounter++;
                        chunks[chuckCounter] = ">";

                        for (int i = 0; i <= chuckCounter; i++) {
                            stringLine.append(chunks[i]);
                        }
                        notFirst = true;
                    }
                    stringLine.append("]");
                } else {
                    // Without kerning a literal string in parentheses is built: escapeString
                    // handles the special characters first, then every character goes through the
                    // mapping below.
                    String target = com.melvatro.util.StringUtils.escapeString(string);

                    chars = target.toCharArray();

                    // characters outside WinAnsi are written as octal escapes or dropped
                    for (int i = 0; i < chars.length; i++) {
                        boolean matched = false;
                        int mapTo = 0;

                        switch (chars[i]) {
                            case 8470:
                                matched = true;
                                // 0xFF & (-71) is 185, written as the octal escape \271; the last
                                // case works the same way, 0xFF & (-120) giving 136, written as
                                // \210.
                                mapTo = 0xFF & (-71);
                                break;
                            case 8204:
                            case 8205:
                                matched = true;
                                break;
                            case 8194:
                            case 8195:
                            case 8201:
                            case 8206:
                            case 8207:
                                matched = true;
                                mapTo = 32;
                                break;
                            case 1026:
                                matched = true;
                                mapTo = 0xFF & (-120);
                                break;
                        }

                        // A matched code with mapTo 0, the two cases that only set matched, writes
                        // nothing, so that character is dropped from the output.
                        if (matched && mapTo != 0) {
                            stringLine.append("\\" + Integer.toOctalString(mapTo));
                        }

                        if (!matched) {
                            String inp = new String("" + chars[i]);

                            byte[] bytes = inp.getBytes("WINDOWS-1252");
                            // Other characters above 127 in windows-1252 become octal escapes, so
                            // é (0xE9) becomes \351. A newline closes the current string with Tj,
                            // steps down one font size with TD and opens a new string; anything
                            // else is copied as is.
                            if (bytes.length > 0 && bytes[0] < 0) {
                                stringLine.append("\\" + Integer.toOctalString(0xFF & bytes[0]));
                            } else if (bytes[0] == 10) {
                                stringLine.append(") Tj\n\t0 -" + formatFloat(this.currentFont.size)).append(" TD\n\t(");
                            } else {
                                stringLine.append(chars[i]);
                            }
                        }
                    }
                }

                sb_dt.append("q\n\t").append("1 0 0 -1 0 ").append(y).
                        append(" cm\n\t").append("BT\n\t").append(formatFloat(x))
                        .append(" ").append("0").append(" Td\n\t").append("/").append(this.currentFont.getResourceName()).
                        append(" ").append(formatFloat(this.currentFont.size)).
                        append(" Tf\n\t");

                // The kerning path already carries its brackets; the literal path is wrapped in
                // parentheses here and shown with Tj.
                if (kerningOffsets != null && string.length() > 0) {
                    sb_dt.append(stringLine.toString()).append(" TJ\n\t");
                } else {
                    sb_dt.append("(").append(stringLine.toString()).append(") Tj\n\t");
                }

                sb_dt.append("ET\n").append("Q\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace(System.err);
            }
        }

        // If the windows-1252 lookup throws, sb_dt is still empty, because the header is appended
        // only after the mapping loops, so an empty string is appended.
        this.currentPage.appendContent(sb_dt.toString());

    }

    /**
     * Makes font the current font and registers it on the page. A null font is ignored and the
     * previous font stays current. A font without a resource name gets "f" plus the next counter
     * value, and only the first use of a name creates and adds a builder, so later calls with the
     * same font reuse it.
     */
    public void setFont(com.melvatro.fonts.FontCacheEntry font) {
        if (font == null) {
            return;
        }
        String fontKey = font.getResourceName();
        if (fontKey == null) {
            fontKey = "f" + this.fontCounter++;
            font.setResourceName(fontKey);
        }

        FontBuilder fonBuilder = this.fontBuilders.get(fontKey);
        if (fonBuilder == null) {
            // Unicode fonts get a composite builder that reads the embedding and subsetting
            // settings. Other fonts get a plain builder, and in either conformance mode status
            // message 2 is added when such a font's builder is first created.
            if(font.isUnicode()) {
                fonBuilder = new CompositeFontBuilder(this.pdfDocument, this.config, font,
                        this.config.fontEmbedding, this.config.fontSubsetting, this.evaluationMode);
            } else {
                fonBuilder = new FontBuilder(this.pdfDocument, font);
                if (trialMode | evaluationMode) {
                    renderer.statusMessages.add(com.melvatro.StatusMessage.getMessage(2, null));
                }
            }

            this.pdfDocument.addObject(fonBuilder);
            this.fontBuilders.put(fontKey, fonBuilder);
        }
        this.currentFont = font;

        // useFont runs on every call, not only when the builder is created, so a font first used
        // on one page is registered again on each later page that selects it.
        this.currentPage.useFont(fonBuilder);
    }

/*
 * Responsible for creating PDF objects such as fonts, outlines and destinations.
 */
	private HashMap<String, PdfArray> destinations;

    /**
     * Builds an Encoding dictionary with a Differences array, registers it with the reader and
     * returns it; addFormField uses it as the AcroForm encoding. In a Differences array each
     * number sets the code for the next name, and each following name takes the next code.
     */
    private PdfDictionary createEncoding(PdfReader reader)
    {
        PdfDictionary enc = new PdfDictionary(reader);
        enc.put("Type", new PdfName("Encoding"));
        PdfArray diff = new com.melvatro.pdf.parser.obj.PdfArray(reader);

        diff.add(new PdfNumber(24)); // rest from there

        // So breve gets 24, caron 25 and so on up to tilde at 31; quotesingle then sits at 39 and
        // grave at 96.
        diff.add(new PdfName("breve"));
        diff.add(new PdfName("caron"));
        diff.add(new PdfName("circumflex"));
        diff.add(new PdfName("dotaccent"));
        diff.add(new PdfName("hungarumlaut"));
        diff.add(new PdfName("ogonek"));
        diff.add(new PdfName("ring"));
        diff.add(new PdfName("tilde"));

        diff.add(new PdfNumber(39)); // rest from there

        diff.add(new PdfName("quotesingle"));
        diff.add(new PdfNumber(96)); // from there
        diff.add(new PdfName("grave"));
        // The 31 names that follow take codes 128 to 158.
        diff.add( new PdfNumber(128)); // from there

        diff.add(new PdfName("bullet"));
        diff.add(new PdfName("dagger"));
        diff.add(new PdfName("daggerdbl"));
        diff.add(new PdfName("ellipsis"));
        diff.add(new PdfName("emdash"));
        diff.add(new PdfName("endash"));
        diff.add(new PdfName("florin"));
        diff.add(new PdfName("fraction"));
        diff.add(new PdfName("guilsinglleft"));
        diff.add(new PdfName("guilsinglright"));
        diff.add(new PdfName("minus"));
        diff.add(new PdfName("perthousand"));
        diff.add(new PdfName("quotedblbase"));
        diff.add(new PdfName("quotedblleft"));
        diff.add(new PdfName("quotedblright"));
        diff.add(new PdfName("quoteleft"));
        diff.add(new PdfName("quoteright"));
        diff.add(new PdfName("quotesinglbase"));
        diff.add(new PdfName("trademark"));
        diff.add(new PdfName("fi"));
        diff.add(new PdfName("fl"));
        diff.add(new PdfName("Lslash"));
        diff.add(new PdfName("OE"));
        diff.add(new PdfName("Scaron"));
        diff.add(new PdfName("Ydieresis"));
        diff.add(new PdfName("Zcaron"));
        diff.add(new PdfName("dotlessi"));
        diff.add(new PdfName("lslash"));
        diff.add(new PdfName("oe"));
        diff.add(new PdfName("scaron"));
        diff.add(new PdfName("zcaron "));

        diff.add(new PdfNumber(160)); // rest from there
        diff.add(new PdfName("Euro"));
        diff.add(new PdfNumber(164)); // rest from there
        diff.add(new PdfName("currency"));
        diff.add(new PdfNumber(166)); // rest from there
        diff.add(new PdfName("brokenbar"));
        diff.add(new PdfNumber(168)); // rest from there
        diff.add(new PdfName("dieresis"));
        diff.add(new PdfName("copyright"));
        diff.add(new PdfName("ordfeminine"));

        // logicalnot is 172 and .notdef 173, which leaves code 173 without a glyph; mu ends this
        // run at 181.
        diff.add(new PdfNumber(172)); // rest from there
        diff.add(new PdfName("logicalnot"));
        diff.add(new PdfName(".notdef"));
        diff.add(new PdfName("registered"));
        diff.add(new PdfName("macron"));
        diff.add(new PdfName("degree"));
        diff.add(new PdfName("plusminus"));
        diff.add(new PdfName("twosuperior"));
        diff.add(new PdfName("threesuperior"));
        diff.add(new PdfName("acute"));
        diff.add(new PdfName("mu"));

        diff.add(new PdfNumber(183)); // rest from there
        diff.add(new PdfName("periodcentered"));
        diff.add(new PdfName("cedilla"));
        diff.add(new PdfName("onesuperior"));
        diff.add(new PdfName("ordmasculine"));

        diff.add(new PdfNumber(188)); // rest from there
        diff.add(new PdfName("onequarter"));
        diff.add(new PdfName("onehalf"));
        diff.add(new PdfName("threequarters"));

        // The last run of 64 names fills codes 192 to 255.
        diff.add(new PdfNumber(192)); // rest from there
        diff.add(new PdfName("Agrave"));
        diff.add(new PdfName("Aacute"));
        diff.add(new PdfName("Acircumflex"));
        diff.add(new PdfName("Atilde"));
        diff.add(new PdfName("Adieresis"));
        diff.add(new PdfName("Aring"));
        diff.add(new PdfName("AE"));
        diff.add(new PdfName("Ccedilla"));
        diff.add(new PdfName("Egrave"));
        diff.add(new PdfName("Eacute"));
        diff.add(new PdfName("Ecircumflex"));
        diff.add(new PdfName("Edieresis"));
        diff.add(new PdfName("Igrave"));
        diff.add(new PdfName("Iacute"));
        diff.add(new PdfName("Icircumflex"));
        diff.add(new PdfName("Idieresis"));
        diff.add(new PdfName("Eth"));
        diff.add(new PdfName("Ntilde"));
        diff.add(new PdfName("Ograve"));
        diff.add(new PdfName("Oacute"));
        diff.add(new PdfName("Ocircumflex"));
        diff.add(new PdfName("Otilde"));
        diff.add(new PdfName("Odieresis"));
        diff.add(new PdfName("multiply"));
        diff.add(new PdfName("Oslash"));
        diff.add(new PdfName("Ugrave"));
        diff.add(new PdfName("Uacute"));
        diff.add(new PdfName("Ucircumflex"));
        diff.add(new PdfName("Udieresis"));
        diff.add(new PdfName("Yacute"));
        diff.add( new PdfName("Thorn"));
        diff.add(new PdfName("germandbls"));
        diff.add(new PdfName("agrave"));
        diff.add(new PdfName("aacute"));
        diff.add(new PdfName("acircumflex"));
        diff.add(new PdfName("atilde"));
        diff.add(new PdfName("adieresis"));
        diff.add(new PdfName("aring"));
        diff.add(new PdfName("ae"));
        diff.add(new PdfName("ccedilla"));
        diff.add(new PdfName("egrave"));
        diff.add(new PdfName("eacute"));
        diff.add(new PdfName("ecircumflex"));
        diff.add(new PdfName("edieresis"));
        diff.add( new PdfName("igrave"));
        diff.add(new PdfName("iacute"));
        diff.add(new PdfName("icircumflex"));
        diff.add(new PdfName("idieresis"));
        diff.add(new PdfName("eth"));
        diff.add(new PdfName("ntilde"));
        diff.add(new PdfName("ograve"));
        diff.add(new PdfName("oacute"));
        diff.add(new PdfName("ocircumflex"));
        diff.add(new PdfName("otilde"));
        diff.add(new PdfName("odieresis"));
        diff.add(new PdfName("divide"));
        diff.add(new PdfName("oslash"));
        diff.add(new PdfName("ugrave"));
        diff.add(new PdfName("uacute"));
        diff.add(new PdfName("ucircumflex"));
        diff.add(new PdfName("udieresis"));
        diff.add( new PdfName("yacute"));
        diff.add(new PdfName("thorn"));
        diff.add(new PdfName("ydieresis"));

        enc.put("Differences", diff);
        // Registering before returning gives the dictionary its objectNumber, which the caller
        // wraps in a PdfReference.
        reader.addNewObject(enc);
        return enc;
    }


	/**
	 * Returns the font dictionary for font, creating and registering it once per font cache key.
	 * Composite fonts get a CompositeFontBuilder with true and false in the places where setFont
	 * passes the embedding and subsetting settings; other fonts get a plain FontBuilder built from
	 * parentRef, which addFormField passes as the encoding reference.
	 */
	private PdfDictionary getFontDict(PdfReference parentRef, FontCacheEntry font)
	{
		FontBuilder fb = fontBuilders.get(font.getCacheKey());
		if(fb == null)
		{
			fb = font.isComposite()
					? new CompositeFontBuilder(pdfReader, ownerBuilder, font,true, false, evaluationMode)
					: new FontBuilder(pdfReader, parentRef);
			this.pdfReader.addNewObject(fb);
			fontBuilders.put(font.getCacheKey(), fb);
		}

		return fb;
	}
	
	/**
	 * Builds a Form XObject of size W by H that fills its whole box with one fixed color, with an
	 * identity Matrix and the proc-set resources, and registers it before returning. For W 20 and
	 * H 10 the content reads "0 0 20.0 10.0 re" then "f", since the floats are concatenated
	 * directly.
	 */
	private PdfStream2 createRectForm(float W, float H)
	{
		PdfStream2 form = new PdfStream2(this.pdfReader);
		String cm = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + W + " " + H + " re\nf\n";
		form.put("Subtype", new PdfName("Form"));
		form.put("FormType", new PdfNumber(1));
		form.put("Type", new PdfName("XObject"));
		
		PdfArray bbox = new PdfArray(pdfReader);
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfNumber(0));
		bbox.add(new PdfReal(W));
		bbox.add(new PdfReal(H));
		form.put("BBox", bbox);
		
		PdfArray matrix = new PdfArray(pdfReader);
		matrix.add(new PdfNumber(1));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(1));
		matrix.add(new PdfNumber(0));
		matrix.add(new PdfNumber(0));
		form.put("Matrix", matrix);
		
		form.put("Resources", createProcSetResources());

		form.setContent(cm);
		pdfReader.addNewObject(form);
		return form;
	}
	
	/**
	 * Shifts the save depth by len; saveState and restoreState pass 1 and -1 as they write q and
	 * Q, so the depth tracks the operators written by those two methods.
	 */
	private final void adjustSaveDepth(int len)
	{
		this.objectIndex += len;
	}

	/**
	 * Current q minus Q count as kept by saveState and restoreState; 0 means those calls are
	 * balanced.
	 */
	public final int getSaveDepth()
	{
		return this.objectIndex;
	}

	public final void saveState()
	{
		adjustSaveDepth(1);
		this.currentPage.appendContent("q\n");
	}

	public final void restoreState()
	{
		adjustSaveDepth(-1);
		this.currentPage.appendContent("Q\n");
	}

	/**
	 * Adds one outline entry. A null name returns only when the level is also below 1, because the
	 * test uses &&. The Outlines root is created on first use; level-1 items are appended as the
	 * last top-level sibling and the root Count is raised, while deeper items descend through the
	 * last child of each level, creating placeholder items where a level is missing.
	 */
	public void addOutlineItem(int outlineLevel, String outlineName, String anchorName, RenderBox forBox) throws PdfParseException {
		if (outlineName == null && outlineLevel < 1) {
			return;
		}
		if (inlineBoxes == null) {
			inlineBoxes = new HashSet<>();
		} else if (inlineBoxes.contains(forBox)) {
			return;
		}
		inlineBoxes.add(forBox);
		PdfDictionary dsts = null;
		PdfReference outlinesRef = (PdfReference) this.catalog.get("Outlines");
		// First outline entry: the root dictionary is created and registered, and the catalog gets
		// both Outlines and a UseOutlines page mode.
		if (outlinesRef == null) {
			dsts = new PdfDictionary(this.pdfReader);
			dsts.put("Type", new PdfName("Outlines"));
			dsts.put("Count", new PdfNumber(0));
			this.pdfReader.addNewObject(dsts);
			this.catalog.put("Outlines", new PdfReference(dsts.objectNumber, this.pdfReader));
			this.catalog.put("PageMode", new PdfName("UseOutlines"));
			outlinesRef = new PdfReference(dsts.objectNumber, this.pdfReader);
		} else {
			try {
				dsts = (PdfDictionary)this.pdfReader.resolve(outlinesRef);
			} catch (PdfParseException e) {
				e.printStackTrace();
			}
		}
		// The last top-level item is the anchor for both the level-1 sibling chain and the descent
		// for deeper levels.
		OutlineItem lastM = null;
		PdfReference lastRef =  (PdfReference)dsts.get("Last");
		if (lastRef != null)
			lastM = (OutlineItem) this.pdfReader.resolve(lastRef);
		OutlineItem item = new OutlineItem(this.pdfReader, this, anchorName, outlineName, outlineLevel);
		this.pdfReader.addNewObject(item);
		PdfReference itemRef = null;
		// A destination is attached only for anchors the renderer reports as linked;
		// getDestinationRef returns null for names without a leading '#', which leaves the item
		// without Dest.
		if (renderer.isLinkedAnchor(anchorName)) {
			itemRef = getDestinationRef(anchorName);
			if (itemRef != null)
				item.put("Dest", itemRef);
		}
		PdfReference mRef;
		// Level 1: the item is chained after the previous last item through Next and Prev, or
		// becomes First when the outline is empty, then Last and Count move to it; with two items
		// already present Count goes from 2 to 3.
		if (outlineLevel == 1) {
			if (lastM != null) {
				lastM.put("Next", new PdfReference(item.objectNumber, this.pdfReader));
				item.put("Prev", new PdfReference(lastM.objectNumber, this.pdfReader));
			} else {
				dsts.put("First", new PdfReference(item.objectNumber, this.pdfReader));
			}
			PdfNumber lmCount = (PdfNumber)dsts.get("Count");
			int lc = lmCount.value;
			dsts.put("Last", new PdfReference(item.objectNumber, this.pdfReader));
			dsts.put("Count", new PdfNumber(++lc));
			item.put("Parent", outlinesRef);
		} else {
			// Deeper levels without any top-level item get a placeholder level-1 item first.
			// Tracing a level-3 item on an empty outline: a level-1 placeholder becomes First and
			// Last with Count 1, the loop adds a level-2 container under it, and the item is
			// appended under that container.
			OutlineItem m = lastM;
			if (m == null) {
				m = new OutlineItem(this.pdfReader, this, 1);
				pdfReader.addNewObject(m);
				dsts.put("First", new PdfReference(m.objectNumber, this.pdfReader));
				dsts.put("Last", new PdfReference(m.objectNumber, this.pdfReader));
				dsts.put("Count", new PdfNumber(1));
				m.put("Parent", outlinesRef);
			}
			// walk down (or create) the intermediate levels via each level's last child
			for (int k = 2; k < outlineLevel; k++) {
				OutlineItem container = null;
				mRef =  (PdfReference)m.get("Last");
				if (mRef != null)
					container = (OutlineItem)this.pdfReader.resolve(mRef);
				if (container == null) {
					container = new OutlineItem(this.pdfReader, this, k);
					this.pdfReader.addNewObject(container);
					m.appendOutline(container);
				}
				m = container;
			}
			m.appendOutline(item);
		}
	}

	/**
	 * Returns a reference to the destination for an in-document anchor such as "#intro", stored
	 * under "intro". Names without a leading '#', and a bare "#", give null. The first request
	 * creates an empty destination array that addFitHDestination fills once the target is placed,
	 * so links and outline items can point at targets on later pages.
	 */
	PdfReference getDestinationRef(String anchorName)
	{
		if(destinations == null)
			destinations = new HashMap<>();
		
		if (!anchorName.startsWith("#"))
			return null;
		anchorName = anchorName.substring(1);
		if (anchorName.length() < 1)
			return null;
		PdfArray dest = destinations.get(anchorName);
		if (dest != null)
			return new PdfReference(dest.objectNumber, pdfReader);
		dest = createDestination(anchorName);
		return new PdfReference(dest.objectNumber, pdfReader);
	}

	/**
	 * Registers an empty destination array under anchorName; its contents are filled later by
	 * addFitHDestination.
	 */
	private PdfArray createDestination(String anchorName)
	{
		if (destinations == null)
			destinations = new HashMap<>();
		PdfArray dest = new PdfArray(this.pdfReader);
		this.pdfReader.addNewObject(dest);
		destinations.put(anchorName, dest);
		return dest;
	}

	/**
	 * Fills the destination for anchorName with page, /FitH and a top coordinate converted from dy
	 * by the current page. Only anchors the renderer lists as link targets are placed, and a
	 * non-empty array is left alone, so the first placement of a name wins. A placeholder from
	 * getDestinationRef is filled in place, so references already handed out stay valid.
	 */
	public void addFitHDestination(float dy, String anchorName)
	{
		if (!renderer.isLinkTarget(anchorName))
			return;
		if (destinations == null)
			destinations = new HashMap<String, PdfArray>();
		PdfArray dest = destinations.get(anchorName);
		if (dest != null) {
			if (dest.size() > 0)
				return;
		} else {
			dest = new PdfArray(this.pdfReader);
			this.pdfReader.addNewObject(dest);
		}
		dest.add(new PdfReference(this.currentPage.objectNumber,
				this.pdfReader));
		dest.add(new PdfName("FitH"));
		dest.add(new PdfReal(this.currentPage.toPdfY(dy)));
		this.destinations.put(anchorName, dest);
	}
  private DocumentInfo documentInfo;

  /**
   * Attaches an embedded file to the current page. A description ending in '/' or '\' is skipped,
   * and either conformance mode refuses the attachment with a level-32 log entry; otherwise the
   * file bytes are read from img using the owner's settings.
   */
  public void attachFile(RenderContext ctx, CacheEntry img, String fileName, String description)
          throws ForcedTerminationException
  {
    if ((description.endsWith("/")) || (description.endsWith("\\"))) {
      return;
    }
    if ((this.evaluationMode) || (this.trialMode)) {
      log(32, "PDF/A does not allow embedding of attachments. Attachment '" + fileName + "' ignored.");

      return;
    }
    this.currentPage.addAttachment(fileName, description, ctx, img.getBytes(this.owner.settings));
  }

  /**
   * Records the base URI in a catalog URI dictionary, except for file: URLs, which are left out; a
   * later call replaces the earlier dictionary.
   */
  public void setBaseUrl(URL baseUrl)
  {
    if (baseUrl.toString().startsWith("file:")) {
      return;
    }

    PdfDictionary uri = new PdfDictionary(this.document);

    uri.put("Base", new PdfString(baseUrl.toString()));

    this.catalog.put("URI", uri);
  }

  /**
   * Adds a JavaScript action. The catalog AA dictionary is created on first use, and when getType
   * reports 2 the stored entry is resolved through the document before entries are added.
   */
  public void addJavaScript(String onOpenOrSave, String script)
  {
    PdfDictionary aa = (PdfDictionary)this.catalog.get("AA");

    if (aa == null) {
      aa = new PdfDictionary(this.document);
      this.catalog.put("AA", aa);
    }
    else if (aa.getType() == 2)
      try {
        aa = (PdfDictionary)this.document.resolve((PdfResolvable)aa);
      }
      catch (PdfException e)
      {
        e.printStackTrace();
      }
    // "printdialog" and "silentprint" become print scripts run when the document opens
    String on;
    if (onOpenOrSave.indexOf("printdialog") >= 0) {
      on = "OpenAction";
      script = "this.print(true);";
    } else {
      if (onOpenOrSave.indexOf("silentprint") >= 0) {
        on = "OpenAction";
        script = "this.print({bUI: false, bSilent: true});";
      }
      else {
        // Any other event name is used as the AA key verbatim.
        on = onOpenOrSave;
      }

    }

    // The action is a direct dictionary with S /JavaScript and the script in JS. An OpenAction
    // replaces any earlier OpenAction in the catalog, so among several print requests the last one
    // wins; other event names replace an earlier action under the same key in AA.
    PdfDictionary newAction = new PdfDictionary(this.document);

    newAction.put("JS", new PdfString(script));
    newAction.put("S", new PdfName("JavaScript"));

    if ("OpenAction".equals(on)) {
      this.catalog.put(on, newAction);
    } else {
      aa.put(on, newAction);
    }
  }

  public void addAnchor(RenderContext ctx, String name)
  {
    this.currentPage.addAnchor(ctx, name);
  }

  /**
   * Tells whether the AcroForm Fields array already holds a field whose T text equals name and
   * whose FT prints as "/" plus type, such as T "email" with FT /Tx for type "Tx". A missing
   * AcroForm or Fields array gives false, and a field that fails to resolve is reported and
   * skipped.
   */
  private boolean hasFormField(String name, String type)
  {
    PdfReference acroFormPtr = (PdfReference)this.catalog.get("AcroForm");
    if (acroFormPtr == null) {
      return false;
    }
    PdfDictionary acroForm;
    try {
      acroForm = (PdfDictionary)this.document.resolve((PdfResolvable)acroFormPtr);
    }
    catch (PdfException e) {
      e.printStackTrace();
      return false;
    }
    PdfArray fields = (PdfArray)acroForm.get("Fields");
    if (fields == null) {
      return false;
    }
    for (int n = 0; n < fields.size(); n++) {
      PdfReference fieldPtr = (PdfReference)fields.get(n);
      try
      {
        PdfDictionary field = (PdfDictionary)this.document.resolve((PdfResolvable)fieldPtr);

        PdfObject ft = field.get("T");
        if ((ft != null) && ((ft instanceof PdfString)))
        {
          String strName = ((PdfString)ft).getText();

          // Name and type must both match, so a text field and a button may share a name without
          // counting as a clash.
          if (strName.equals(name))
          {
            ft = field.get("FT");
            if ((ft != null) && (ft.toString().equals('/' + type)))
            {
              return true;
            }
          }
        }
      } catch (PdfException e) {
        e.printStackTrace();
      }
    }
    return false;
  }

  /**
   * Stores the given map itself, so later changes to it show up in the XMP packet; a non-null map
   * also makes writeMetadata emit metadata outside the conformance modes.
   */
  public void setMetadata(HashMap properties) {
    this.stringMap = properties;
  }

  /**
   * Writes an XML metadata stream and points the catalog Metadata entry at it, only in a
   * conformance mode or when custom properties are set; otherwise the document gets no XMP. The
   * packet text comes from buildXmpPacket with the owner's setting properties, and the stream is
   * written out at once.
   */
  public void writeMetadata(String creator)
  {
    if ((this.evaluationMode) || (this.trialMode) || (this.stringMap != null)) {
      PdfStream meta = new PdfStream(this.document, false);
      this.document.addObject(meta);
      this.catalog.put("Metadata", new PdfReference(meta.objectNumber, this.document));
      meta.put("Subtype", new PdfName("XML"));
      meta.put("Type", new PdfName("Metadata"));
      meta.put("Count", new PdfNumber(0));

      meta.setContent(buildXmpPacket(this.owner.settings.settingProperties, creator));
      meta.writeTo(this);
    }
  }

  /**
   * Builds the XMP packet text. A system property can override the producer name, and any
   * Throwable from reading it, such as a SecurityException, keeps the default.
   */
  protected String buildXmpPacket(Properties settings, String creator) {
    String creator_ = creator;
    String producer = getProducerName();
    try {
      producer = System.getProperty("melvatro.producer.application", producer);
    } catch (Throwable t) {  }
    String custom_properties = null;
    // Each custom property becomes one element, and HashMap iteration order decides their order in
    // the packet.
    if (this.stringMap != null) {
      for (String key : (Set<String>) this.stringMap.keySet()) {
        String value = (String)this.stringMap.get(key);
        String nameSpace = "pdfx:";
        // A "%%%" prefix is removed and the element is written without a namespace prefix; other
        // keys go into the pdfx namespace. Either way the key passes through XmlUtil.toIdentifier
        // and the value is XML-escaped.
        if (key.startsWith("%%%")) {
          nameSpace = "";
          key = key.substring(3);
        }
        key = XmlUtil.toIdentifier(key);
        String property = new StringBuilder().append("<").append(nameSpace).append(key).append('>').append(XmlUtil.escapeXml(value)).append("</").append(nameSpace).append(key).append('>').append('\n').toString();

        if (custom_properties == null)
          custom_properties = "";
        custom_properties = new StringBuilder().append(custom_properties).append(property).toString();
      }
    }

    // Both lists are null when the field is null, but they are used only under a non-null check
    // below.
    String subjects = toXmpList(this.documentInfo.subject);
    String authors = toXmpList(this.documentInfo.author);

    // Packet layout: xmp CreateDate and MetadataDate, both from formatDate with the shared
    // calendar, and the creator tool; dc format, title, creator, subject and description, each
    // only when set; pdf Keywords repeating the subject, and the producer. trialMode then adds
    // PDF/A part 2 level A identification with the PDF/UA extension schema and pdfuaid part 1,
    // evaluationMode adds PDF/A part 1 level B identification, and custom properties follow in
    // their own description.
    return new StringBuilder().append("<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n").append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">\n").append("   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n").append("      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">\n").append("         <xmp:CreateDate>").append(formatDate(settings, true)).append("</xmp:CreateDate>\n").append("         <xmp:MetadataDate>").append(formatDate(settings, true)).append("</xmp:MetadataDate>\n").append("         <xmp:CreatorTool>").append(XmlUtil.escapeXml(creator_)).append("</xmp:CreatorTool>\n").append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n").append("         <dc:format>application/pdf</dc:format>\n").append(this.documentInfo.title == null ? "" : new StringBuilder().append("         <dc:title>\n").append("            <rdf:Alt>\n").append("               <rdf:li xml:lang=\"x-default\">").append(XmlUtil.escapeXml(this.documentInfo.title)).append("</rdf:li>\n").append("            </rdf:Alt>\n").append("         </dc:title>\n").toString()).append(this.documentInfo.author == null ? "" : new StringBuilder().append("         <dc:creator>\n").append("            <rdf:Seq>\n").append(authors).append("            </rdf:Seq>\n").append("         </dc:creator>\n").toString()).append(this.documentInfo.subject == null ? "" : new StringBuilder().append("         <dc:subject>\n").append("            <rdf:Bag>\n").append(subjects).append("            </rdf:Bag>\n").append("         </dc:subject>\n").toString()).append(this.documentInfo.description == null ? "" : new StringBuilder().append("         <dc:description>\n").append("            <rdf:Alt>\n").append("               <rdf:li xml:lang=\"x-default\">").append(XmlUtil.escapeXml(this.documentInfo.description)).append("</rdf:li>\n").append("            </rdf:Alt>\n").append("         </dc:description>\n").toString()).append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">\n").append(this.documentInfo.subject == null ? "" : new StringBuilder().append("         <pdf:Keywords>").append(XmlUtil.escapeXml(this.documentInfo.subject)).append("</pdf:Keywords>\n").toString()).append("         <pdf:Producer>").append(XmlUtil.escapeXml(producer)).append("</pdf:Producer>\n").append("      </rdf:Description>\n").append(this.trialMode ? new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n").append("         <pdfaid:part>2</pdfaid:part>\n").append("         <pdfaid:conformance>A</pdfaid:conformance>\n").append("      </rdf:Description>\n").append("      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">\r\n          <pdfaExtension:schemas>\r\n            <rdf:Bag>\r\n              <rdf:li rdf:parseType=\"Resource\">\r\n                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>\r\n                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>\r\n                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>\r\n                <pdfaSchema:property>\r\n                  <rdf:Seq>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>part</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>amd</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                    <rdf:li rdf:parseType=\"Resource\">\r\n                      <pdfaProperty:category>internal</pdfaProperty:category>\r\n                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>\r\n                      <pdfaProperty:name>corr</pdfaProperty:name>\r\n                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>\r\n                    </rdf:li>\r\n                  </rdf:Seq>\r\n                </pdfaSchema:property>\r\n              </rdf:li>\r\n            </rdf:Bag>\r\n          </pdfaExtension:schemas>\r\n        </rdf:Description>\r\n        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">\r\n          <pdfuaid:part>1</pdfuaid:part>\r\n        </rdf:Description>\r\n    ").toString() : "").append(this.evaluationMode ? new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">\n").append("         <pdfaid:part>1</pdfaid:part>\n").append("         <pdfaid:conformance>B</pdfaid:conformance>\n").append("      </rdf:Description>\n").toString() : "").append(custom_properties == null ? "" : new StringBuilder().append("      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">\n").append(custom_properties).append("      </rdf:Description>\n").toString()).append("   </rdf:RDF>\n").append("</x:xmpmeta>\n").append("<?xpacket end=\"w\"?>").toString();
  }

  // forDate selects the XMP date form; otherwise the PDF date form ("D:...") is built
  protected String formatDate(Properties settings, boolean forDate) {
    // Returns a date string in XMP form when forDate is true, otherwise in PDF form. A system
    // property, then a settings property, can supply the whole string; only when neither is set is
    // it built from the calendar.
    if (this.calendar == null)
      this.calendar = new GregorianCalendar();
    GregorianCalendar c = this.calendar;

    if (forDate) {
      String p1 = null;
      try {
        p1 = System.getProperty("melvatro.document.xmp.date");
        if (p1 != null)
          return p1;
      }
      catch (Throwable t) {
      }
      if (settings != null) {
        p1 = settings.getProperty("melvatro.document.xmp.date");
        if (p1 != null)
          return p1;
      }
    }
    else
    {
      String p1 = null;
      try {
        p1 = System.getProperty("melvatro.document.date");
        if (p1 != null)
          return p1;
      }
      catch (Throwable t) {
      }
      if (settings != null) {
        p1 = settings.getProperty("melvatro.document.date");
        if (p1 != null) {
          return p1;
        }
      }
    }
    // local offset from UTC, daylight saving time included
    int zone = c.get(15) + c.get(16);
    // Calendar fields by number: 2 is the zero-based month, hence the +1, 5 the day of month, 11
    // the hour of day, 12 minutes and 13 seconds; 15 and 16 above are the zone and daylight
    // offsets in milliseconds.
    int month = c.get(2) + 1;
    int day = c.get(5);
    int hour = c.get(11);
    int min = c.get(12);
    int sec = c.get(13);

    String result;
    if (forDate)
    {
      result = new StringBuilder().append(c.get(1)).append('-').append(month < 10 ? new StringBuilder().append("0").append(month).toString() : new StringBuilder().append("").append(month).toString()).append('-').append(day < 10 ? new StringBuilder().append("0").append(day).toString() : new StringBuilder().append("").append(day).toString()).append('T').append(hour < 10 ? new StringBuilder().append("0").append(hour).toString() : new StringBuilder().append("").append(hour).toString()).append(':').append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append(':').append(sec < 10 ? new StringBuilder().append("0").append(sec).toString() : new StringBuilder().append("").append(sec).toString()).toString();

      // Offset hours and minutes come from the zone in milliseconds, with min reused for the
      // offset minutes. A zone of 19800000 ms gives toff 5 and min 30, written "+05:30"; -12600000
      // gives "-03:30"; zero gives "Z" with nothing after it.
      int toff = Math.abs(zone / 3600000);
      min = Math.abs(zone / 60000 % 60);
      result = new StringBuilder().append(result).append(zone < 0 ? "-" : zone > 0 ? "+" : "Z").append(zone == 0 ? "" : new StringBuilder().append(toff < 10 ? new StringBuilder().append("0").append(toff).toString() : new StringBuilder().append("").append(toff).toString()).append(":").append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).toString()).toString();
    }
    else
    {
      result = new StringBuilder().append("D:").append(c.get(1)).append(month < 10 ? new StringBuilder().append("0").append(month).toString() : new StringBuilder().append("").append(month).toString()).append(day < 10 ? new StringBuilder().append("0").append(day).toString() : new StringBuilder().append("").append(day).toString()).append(hour < 10 ? new StringBuilder().append("0").append(hour).toString() : new StringBuilder().append("").append(hour).toString()).append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append(sec < 10 ? new StringBuilder().append("0").append(sec).toString() : new StringBuilder().append("").append(sec).toString()).toString();

      // The PDF form uses the same offset split, written as "+05'30'" with apostrophes, after "D:"
      // and the date and time fields run together.
      int toff = Math.abs(zone / 3600000);
      min = Math.abs(zone / 60000 % 60);
      result = new StringBuilder().append(result).append(zone < 0 ? "-" : zone > 0 ? "+" : "Z").append(zone == 0 ? "" : new StringBuilder().append(toff < 10 ? new StringBuilder().append("0").append(toff).toString() : new StringBuilder().append("").append(toff).toString()).append("'").append(min < 10 ? new StringBuilder().append("0").append(min).toString() : new StringBuilder().append("").append(min).toString()).append("'").toString()).toString();
    }
    return result;
  }

  // Lists comma- or semicolon-separated values as rdf:li items, stripping double quotes
  private String toXmpList(String values) {
    // Turns a list of values into rdf:li lines. Quotes are handled only when the text splits into
    // more than one token on ',' or ';': a token starting with a double quote emits the quoted
    // part as its own item and carries on with the rest, so "A"B gives items A and B. A single
    // value is written whole, quotes included, and spaces after separators are kept, so "a, b"
    // yields "a" and " b".
    if (values == null)
      return null;
    StringTokenizer st = new StringTokenizer(values, ",;");
    String items = "";
    if (st.countTokens() > 1) {
      while (st.hasMoreTokens()) {
        String item = st.nextToken();
        while (item.startsWith("\"")) {
          int p = item.indexOf('"', 1);
          if (p > 0) {
            items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(item.substring(1, p))).append("</rdf:li>\n").toString();

            item = item.substring(p + 1);
          } else {
            item = item.substring(1);
          }
        }
        if (item.length() != 0)
          items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(item)).append("</rdf:li>\n").toString();
      }
    }
    else {
      items = new StringBuilder().append(items).append("               <rdf:li>").append(XmlUtil.escapeXml(values)).append("</rdf:li>\n").toString();
    }

    return items;
  }


    /**
     * Adds an AcroForm field for one input in the cell rectangle. Names are defaulted and made
     * unique, and the AcroForm with its shared resources is created on first use. Then either a
     * radio group is set up (type 3, which recurses with type 10 for its widget) or a widget
     * annotation is built with the appearance streams and flags for its type, added to the page
     * annotations and tied into the structure tree through addFormElement.
     */
    public void addFormField(int type, HtmlDocumentContext cell, String value, String name, boolean selected, List<BaseRenderer2.SelectOption> opts, boolean islist, boolean readOnly, int selectedIndex, RgbColor textcolor, int align, AffineTransform baseTx, FontCacheEntry font, String label, String actionName, String altText) {

        // Unnamed fields get "input" plus the shared counter; images and patterns draw from the
        // same counter, so field numbers can skip.
        if (name == null || name.length() == 0) {
            name = "input" + inputCounter++;
        }

        if (label == null || label.trim().length() == 0) {
            label = name;
        }

        // type codes: 0, 7, 5 are text fields, 14 a signature, 8 and 9 choices, the rest buttons
        String ft = "Btn";
        if (type == 0 || type == 7 || type == 5) {
            ft = "Tx";
        } else if (type == 14) {
            ft = "Sig";
        } else if (type == 8 || type == 9) {
            ft = "Ch";
        }


        // a radio group (3) and its buttons (10) share one name; other fields get a unique one
        if (type != 10 && type != 3) {
            // "_1", "_2" and so on are appended until no field of the same type has the name: with
            // text fields "q" and "q_1" present, a new text field named "q" becomes "q_2".
            String candidate = name;
            int suffix = 0;
            while (hasFormField(candidate, ft)) {
                suffix++;
                candidate = name + "_" + suffix;
            }
            name = candidate;
        }


        PdfDictionary af = null;
        // The AcroForm dictionary is created and registered once per document and referenced from
        // the catalog.
        PdfReference afRef = (PdfReference) catalog.get("AcroForm");
        if (afRef == null) {
            af = new PdfDictionary(document);
            document.addNewObject(af);

            afRef = new PdfReference(af.objectNumber, document);
            catalog.put("AcroForm", afRef);
        } else {
            try {
                af = (PdfDictionary) document.resolve((PdfObject) afRef);
            } catch (PdfParseException e) {
                e.printStackTrace();
            } 
        }

        font.getFontMetrics();
        // setFont registers the builder under the font's resource name, which createAppearance
        // reads when it builds the appearance resources below.
        setFont(font);

        PdfArray fields = (PdfArray) af.get("Fields");

        // Shared form resources are written only with the first field: the encoding and the font
        // under its styled name in DR, and a default appearance DA; NeedAppearances asks the
        // viewer to regenerate field appearances. With size 10 and page scale 1.5, a bold font
        // gives DA "/Name,Bold 15.0 Tf 0 g".
        if (fields == null) {   
            fields = new PdfArray(document);
            af.put("Fields", fields);

            PdfReference encodingRef = new PdfReference(createEncoding(document).objectNumber, document);
            PdfReference fontRef = new PdfReference(getFontDict(encodingRef, font).objectNumber, document);

            PdfDictionary resources = new PdfDictionary(document);
            resources.put("PDFDocEncoding", encodingRef);
            PdfDictionary fontDict = new PdfDictionary(document);
            fontDict.put(getStyledFontName(font), fontRef);
            resources.put("Font", fontDict);

            af.put("DR", resources);
            af.put("DA", new PdfString("/" + getStyledFontName(font) + " " + font.size * currentPage.scale + " Tf 0 g"));
            af.put("NeedAppearances", new PdfBoolean(true));
        }


        PdfReference currentPageReference = new PdfReference(currentPage.objectNumber, document);

        // Bit 1 of the field flags is ReadOnly; the type-specific flags are added to this value.
        int fflags = 0;
        if (readOnly) fflags += 1;

        PdfDictionary group = null;

        // look for an existing radio group with the same name
        for (int index = 0; index < fields.size(); index++) {
            PdfReference fieldRef = (PdfReference) fields.get(index);
            try {
                PdfDictionary fld = (PdfDictionary) document.resolve((PdfObject) fieldRef);
                PdfBaseObject t = fld.get("T");
                PdfNumber fieldFlags = (PdfNumber) fld.get("Ff");

                // A match needs T equal to name, FT /Btn and a flag bit from 0xC000, the Radio and
                // NoToggleToOff bits set on groups below; the order of the tests keeps Ff from
                // being read on fields that are not buttons.
                if (t != null && t instanceof PdfString && ((PdfString) t).getValue().equals(name) &&
                        fld.get("FT") != null && fld.get("FT").toString().equals("/Btn") && (0xc000 & fieldFlags.value) > 0) {

                    group = fld;
                    break;
                }
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        }

        // A radio group is one parent field holding the name, the flags and the selected value;
        // its widgets are kids created by the recursive type-10 call, so options with the same
        // name land in the same group.
        if (type == 3) {
            if (group == null) {
                group = new PdfDictionary(document);
                document.addNewObject(group);
                group.put("FT", new PdfName(ft));
                group.put("F", new PdfNumber(4));
                group.put("P", currentPageReference);
                // Flags: ReadOnly when requested, plus Radio (1 << 15) and NoToggleToOff (1 <<
                // 14).
                group.put("Ff", new PdfNumber(fflags + (1 << 15) + (1 << 14)));
                group.put("T", new PdfString(name));
                group.put("TU", new PdfString(name));
                group.put("N", new PdfReference(createAppearance(cell.width, cell.height, 10, 1, false, null, null, font).objectNumber, document));
                PdfArray kids = new PdfArray(document);
                group.put("Kids", kids);

                fields.add(new PdfReference(group.objectNumber, document));
            }

            // A selected option sets both the current and the default value of the group to its
            // export value; when several options are selected, the last call wins.
            if (selected) {
                group.put("V", new PdfName(value));
                group.put("DV", new PdfName(value));
            }

            // The recursive call keeps the name unchanged and finds the group through the loop
            // above, because the group is already in Fields with its Radio flag.
            addFormField(10, cell, value, name, selected, opts, islist, readOnly, selectedIndex, textcolor, align, baseTx, font, label, actionName, altText);

        } else {

            PdfDictionary field = new PdfDictionary(document);
            document.addNewObject(field);
            // Text color comes from textcolor when given, otherwise black, and DA uses the field's
            // font at page scale.
            String col = "0 g";
            if (textcolor != null) {
               col = textcolor.toRgOperator();
            }
            PdfString DA1 = new PdfString(
                    "/" + getStyledFontName(font) + " " + (font.size * currentPage.scale) + " Tf " + col);
            field.put("DA", DA1);
            field.put("Type", new PdfName("Annot"));
            field.put("Subtype", new PdfName("Widget"));
            field.put("P", currentPageReference);
            field.put("F", new PdfNumber(4));

            // Rect corners are the cell corners converted to PDF coordinates by the current page.
            PdfArray rect = new PdfArray(document);
            rect.add(new PdfReal(currentPage.toPdfX(cell.x)));
            rect.add(new PdfReal(currentPage.toPdfY(cell.y)));
            rect.add(new PdfReal(currentPage.toPdfX(cell.x + cell.width)));
            rect.add(new PdfReal(currentPage.toPdfY(cell.y + cell.height)));

            field.put("Rect", rect);

            // Radio widget: the normal appearance shows type 10 state 1, an empty comment stream,
            // under Off and state 2, a filled dot, under the export value, and the down appearance
            // shows the dot for both; AS picks the state shown.
            if (type == 10) {
                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document);
                PdfReference choff = new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                field.put("AP", ap);

                PdfDictionary apN = new PdfDictionary(document);
                apN.put("Off", chon);
                apN.put(value, choff);

                PdfDictionary dOff = new PdfDictionary(document);
                dOff.put("Off", choff);
                dOff.put(value, choff);


                ap.put("N", apN);
                ap.put("D", dOff);
                ap.put("R", apN);

                if (selected) {
                    field.put("AS", new PdfName(value));
                } else {
                    field.put("AS", new PdfName("Off"));
                }

                // With a group the widget becomes one of its Kids and points back through Parent;
                // it has no T of its own, so it is known by the group's name.
                if (group != null) {
                    PdfArray f = (PdfArray) group.get("Kids");
                    f.add(new PdfReference(field.objectNumber, document));
                    field.put("Parent", new PdfReference(group.objectNumber, document));
                }

            } else {
                field.put("T", new PdfString(name));
                // Push buttons (types 1 and 12) get a filled box as down appearance, the double
                // outline as rollover appearance and type 10 state 1 as normal appearance.
                if (type == 1 || type == 12) {
                    PdfDictionary ap = new PdfDictionary(document);
                    field.put("AP", ap);

                    ap.put("D", new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document));
                    ap.put("R", new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document));
                    ap.put("N", new PdfReference(createAppearance(cell.width, cell.height, 10, 1, false, null, null, font).objectNumber, document));
                }
            }

            // Checkbox: the export value defaults to "On". AS, V and DV all name the same state,
            // the value when selected and Off otherwise, and the normal appearance maps Off to
            // state 1 and the value to the tick of state 2.
            if (type == 4) {
                if (value == null) {
                    value = "On";
                }

                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags));

                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 1, false, null, null, font).objectNumber, document);
                PdfReference choff = new PdfReference(createAppearance(cell.width, cell.height, type, 2, false, null, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                field.put("AP", ap);

                PdfDictionary apN = new PdfDictionary(document);
                apN.put("Off", chon);
                apN.put(value, choff);
                ap.put("N", apN);

                if (selected) {
                    field.put("AS", new PdfName(value));
                    field.put("V", new PdfName(value));
                    field.put("DV", new PdfName(value));
                } else {
                    field.put("AS", new PdfName("Off"));
                    field.put("V", new PdfName("Off"));
                    field.put("DV", new PdfName("Off"));
                }

            } else if (type == 1) {
                // Submit button: opts[0] gives the target URL and opts[1] the encoding type; with
                // fewer than two options the URL stays "not specified" and the type "post".
                String method = "not specified";
                String enctype = "post";
                if (opts != null && opts.size() > 1) {
                    method = opts.get(0).toString();
                    if (method == null) {
                        method = "";
                    }
                    enctype = opts.get(1).toString();
                }
                // SubmitForm flags: "get" gives 12 (ExportFormat plus GetMethod) and "post" 4
                // (ExportFormat), while "pdf" adds 256 (SubmitPDF) and "xfdf" 32 (XFDF). Since one
                // string decides both steps, "pdf" ends at 256 and "xfdf" at 32.
                int f = 0;
                if ("get".equalsIgnoreCase(enctype)) {
                    f = 12;
                } else if ("post".equalsIgnoreCase(enctype)) {
                    f = 4;
                }

                if ("fdf".equalsIgnoreCase(enctype)) {
                    f += 0;
                } else if ("pdf".equalsIgnoreCase(enctype)) {
                    f += (1 << 8);
                } else if ("xfdf".equalsIgnoreCase(enctype)) {
                    f += (1 << 5);
                }


                // Push highlighting and the Pushbutton flag (1 << 16); the action submits to the
                // URL given as a file specification with FS /URL.
                field.put("H", new PdfName("P"));
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags + (1 << 16)));

                PdfDictionary ac = new PdfDictionary(document);

                ac.put("Type", new PdfName("Action"));
                ac.put("S", new PdfName("SubmitForm"));
                ac.put("Flags", new PdfNumber(f));

                PdfDictionary f2 = new PdfDictionary(document);
                f2.put("FS", new PdfName("URL"));
                f2.put("F", new PdfString(method));

                ac.put("F", f2);
                field.put("A", ac);

            } else if (type == 12) {
                // Reset button: the same push-button setup with an empty DR and a ResetForm
                // action.
                PdfDictionary dr = new PdfDictionary(document);
                field.put("H", new PdfName("P"));
                field.put("DR", dr);
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags + (1 << 16)));

                PdfDictionary acte = new PdfDictionary(document);
                acte.put("Type", new PdfName("Action"));
                acte.put("S", new PdfName("ResetForm"));

                field.put("A", acte);

            } else if (type == 0 || type == 7 || type == 5) {

                // 7 is a multi-line field, 5 a password field
                if (type == 0) fflags += 0;
                else if (type == 7) fflags += (1 << 12);
                else fflags += (1 << 13);

                // Q sets the text alignment from align; V and DV are written only for a non-null
                // value.
                field.put("Q", new PdfNumber(align));
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(fflags));

                if (value != null) {
                    field.put("V", new PdfString(value));
                    field.put("DV", new PdfString(value));
                }

                // Text fields get a state-3 normal appearance built with the value.
                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 3, false, value, null, font).objectNumber, document);

                PdfDictionary ap = new PdfDictionary(document);
                ap.put("N", chon);

             
                field.put("AP", ap);

            } else if (type == 14) {
                // Signature field: only FT and a white MK background are set here.
                field.put("FT", new PdfName(ft));

                PdfDictionary mk = new PdfDictionary(document);
                PdfArray bg = new PdfArray(document);
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                mk.put("BG", bg);
                field.put("MK", mk);

            } else if (type == 8 || type == 9) {
                // Choice field flags: islist adds 1 << 21 (MultiSelect) and type 9 adds 1 << 17
                // (Combo).
                int choiceFlags = fflags + (islist ? (1 << 21) : 0);
                if (type == 9) {
                    choiceFlags += (1 << 17);
                }

                PdfArray selectedIndexes = new PdfArray(document);
                field.put("FT", new PdfName(ft));
                field.put("Ff", new PdfNumber(choiceFlags));

                PdfDictionary mk = new PdfDictionary(document);
                PdfArray bg = new PdfArray(document);
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                bg.add(new PdfNumber(1));
                mk.put("BG", bg);
                field.put("MK", mk);

                PdfArray opt = new PdfArray(document);
                field.put("Opt", opt);

                PdfBaseObject val = null;
                int firstSelected = -1;
                int optionIndex = 0;

                // Each option becomes an [export, display] pair in Opt, the export value falling
                // back to the display text.
                for (BaseRenderer2.SelectOption option : opts) {
                    String text = option.getText();
                    String exportValue = option.getValue();
                    if (exportValue == null) exportValue = text;

                    PdfArray optEntry = new PdfArray(document);

                    optEntry.add(new PdfString(exportValue));
                    optEntry.add(new PdfString(text));

                    opt.add((PdfObject) optEntry);

                    // Multi-select: every selected index goes into I, and V turns from a string
                    // into an array from the second selection on; single-select: only the first
                    // selected option counts. With options a, b, c and b and c selected, a list
                    // gives I [1 2] and V [(b) (c)], otherwise I [1] and V (b).
                    if (option.isSelected()) {
                        if (islist) {

                            selectedIndexes.add(new PdfNumber(optionIndex));

                            if (val == null) {
                                val = new PdfString(exportValue);
                            } else {
                                PdfArray valArr;
                                if (val instanceof PdfArray) {
                                    valArr = (PdfArray) val;
                                } else {
                                    valArr = new PdfArray(document);
                                    valArr.add(val);
                                }

                                valArr.add(new PdfString(exportValue));
                                val = valArr;
                            }

                        } else {
                            if (selectedIndexes.size() == 0) {
                                selectedIndexes.add(new PdfNumber(optionIndex));
                            }
                            if (val == null) {
                                val = new PdfString(exportValue);
                            }
                        }

                        if (firstSelected < 0) firstSelected = optionIndex;
                    }
                    optionIndex++;
                }

                if (val != null) {
                    field.put("V", val);
                    field.put("DV", val);
                }

                field.put("I", selectedIndexes);

                if (align != 0) {
                    field.put("Q", new PdfNumber(align));
                }

                // TI, the top visible index, is set only when the first selected option is past
                // index 0 and not below selectedIndex; with firstSelected 3 and selectedIndex 2 it
                // becomes 3.
                if (firstSelected > 0 && firstSelected >= selectedIndex) {
                    field.put("TI", new PdfNumber(firstSelected));
                }

                // The choice appearance is built with no lines, so it shows only the background
                // box.
                PdfReference chon = new PdfReference(createAppearance(cell.width, cell.height, type, 3, false, null, null, font).objectNumber, document);
                PdfDictionary apN = new PdfDictionary(document);
                apN.put("N", chon);
                field.put("AP", apN);

            }

            // The widget goes into Fields and the page annotations; StructParent must be set
            // before addFormElement, which reads it to key the parent-tree entry.
            fields.add(new PdfReference(field.objectNumber, document));
            currentPage.getAnnotations().add(new PdfReference(field.objectNumber, document));
            field.set("StructParent", new PdfNumber(structParentCounter++));

            addFormElement(field, label, null, actionName, cell.width, cell.height, altText);
        }



    }

    /**
     * Builds the name used for form fonts: the PostScript name plus ",Bold", ",Italic" or
     * ",BoldItalic" from the AWT font's style, so a bold face named Serif gives "Serif,Bold".
     */
    private String getStyledFontName(FontCacheEntry i1) {
        Font f = i1.getFontMetrics().getFont();
        String style = "";

        if (f.isBold() && f.isItalic()) {
            style += ",BoldItalic";
        } else if (f.isBold()) {
            style += ",Bold";
        } else if (f.isItalic()) {
            style += ",Italic";
        }

        return i1.getFontMetrics().getFont().getPSName() + style;
    }
    /**
     * Current stroke width, starting at 1; many drawing methods shift coordinates by half of it so
     * strokes fall inside the given box.
     */
    private float lineWidth = 1f;

    /**
     * Builds a Form XObject appearance of size w by h for a field type and state, registers it and
     * returns it. The font's builder is looked up by resource name, so setFont must already have
     * been called with f. States 1 and 2 are the off and on, or down and rollover, looks and state
     * 3 the value-bearing look; an unknown type returns null without registering the stream.
     */
    public PdfStream2 createAppearance(float w, float h, int type, int state, boolean ll, String value, List<BaseRenderer2.ListItem> lines, FontCacheEntry f)
    {
        PdfStream2 stream = new PdfStream2(document);
        stream.put("Subtype", new PdfName("Form"));

        PdfArray bBox = new PdfArray(document);
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfReal(w));
        bBox.add(new PdfReal(h));
        stream.put("BBox", bBox);

        PdfArray dashArray = new PdfArray(document);
        dashArray.add(new PdfNumber(1));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(1));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(10));


        PdfDictionary resources = new PdfDictionary(document);
        PdfDictionary fonts = new PdfDictionary(document);
        FontBuilder fontBuilder = fontBuilders.get(f.getResourceName());
        fonts.put(f.getResourceName(), new PdfReference(fontBuilder.objectNumber, document));
        resources.put("Font", fonts);


        stream.putValue("Resources", resources);

        if (type == 1 || type == 12) {
            // filled box for state 1, double-outlined box for state 2
            String content = "";
            // For w 60 and h 20, state 2 strokes an inner "1.5 1.5 57.0 17.0 re" and an outer "0.5
            // 0.5 59.0 19.0 re", each closed with s.
            switch (state) {
                case 1:
                    content = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n" +
                            "0 0 " + w + " " + h + " re\nf\n";
                    break;
                case 2:
                    content = "0.696 0.813 0.923 RG\n0.696 0.813 0.923 rg\n" +
                            "1.5 1.5 " + (w - 3) + " " + (h - 3) + " re\ns\n" +
                            "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n" +
                            "0.5 0.5 " + (w - 1) + " " + (h - 1) + " re\ns\n";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 4) {
            // tick mark stroked for state 2
            String content = "";
            switch (state) {
                case 2:
                    // For h 12 the tick runs from (3, 6) to (4, 2.4) to (9, 9.6) in black. State 1
                    // is a lone "%", a comment line that draws nothing.
                    float[] xArr = {h / 4, h * 4 / 12, h * 3 / 4};
                    float[] yArr = {h / 2, h / 5, h * 4 / 5};
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    xArr[0]+" "+yArr[0]+" m\n"+
                                    xArr[1]+" "+yArr[1]+" l\n"+
                                    xArr[2]+" "+yArr[2]+" l\n"+
                                    "S\n"+"Q\n";
                    break;
                case 1:
                    content = "%";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 10) {
            // filled unit circle scaled into the box for state 2
            String content = "";
            switch (state) {
                case 2:
                    // The cm scales the unit circle by w·2/9 and centres it, so an 18 by 18 box
                    // gets a dot of radius 4 at (9, 9).
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    "q\n" +
                                    "0.05 w\n" +
                                    (w*2/9)+" 0 0 "+(w*2/9 )+" "+(w / 2 )+" "+(h / 2 )+" cm\n"+
                                    "0 1 m\n"+
                                    ".5523 1  1 .5523  1 0 c\n" +
                                    "1 -.5523  .5523 -1  0 -1 c\n"+
                                    "-.5523 -1  -1 -.5523  -1 0 c\n"+
                                    "-1 .5523  -.5523 1  0 1 c\n"+
                                    "f\n"+
                                    "Q\n";

                    break;
                case 1:
                    content = "%";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 10) {
            String content = "";
            switch (state) {
                case 1:
                    content = "%";
                    break;
                case 2:
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    "q\n" +
                                    "0.05 w\n" +
                                    (w*2/9)+" 0 0 "+(w*2/9 )+" "+(w / 2 )+" "+(h / 2 )+" cm\n"+
                                    "0 1 m\n"+
                                    ".5523 1  1 .5523  1 0 c\n" +
                                    "1 -.5523  .5523 -1  0 -1 c\n"+
                                    "-.5523 -1  -1 -.5523  -1 0 c\n"+
                                    "-1 .5523  -.5523 1  0 1 c\n"+
                                    "f\n"+
                                    "Q\n";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 8 || type == 9) {
            String content = "";
            switch (state) {
                case 3:
                    // State 3: a background box, then one BT block per line in 12-unit steps. For
                    // h 40 the box starts at y 24 and the lines sit at 25, 13 and 1.
                    float h1 = 12;
                    StringBuilder sb1 = new StringBuilder(
                            "/Tx BMC\n" +
                                    "q\n" +
                                    "0.600006 0.756866 0.854904 rg\n" +
                                    "1 "+(h - h1 - 4)+" "+(w - 2)+" "+(h - 10)+" re\n" +
                                    "f\n" +
                                    "0 g\n"
                    );
                    float shift = h - 3 - h1;
                    for (int i = 0; lines != null && i < lines.size(); i++){
                        sb1.append(
                                "BT\n" +
                                        "/" + f.getResourceName() + " "+h1+" Tf\n"+
                                        "0 g\n"+
                                        "2 "+shift+" Td\n" +
                                        new PdfString(lines.get(i).getText()).toString()+" Tj\n" +
                                        "ET\n")
                        ;
                        shift -= h1;
                    }
                    sb1.append("" +
                            "Q\n" +
                            "EMC\n");
                    content = sb1.toString();
                    break;
                default:
                    content = "%";
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 0 || type == 7) {
            String content = "";
            switch (state) {
                case 3:
                    // State 3 shows the value once at (2, 2) with the field font at page scale;
                    // other states are empty comments.
                    content = "BT\n/" + f.getResourceName() + " " + f.size * currentPage.scale
                            + " Tf 0 g\n2 2 Td\n" + new PdfString(value).toString() + " Tj\nET\n";
                    break;
                default:
                    content = "%";
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 5) {
            // the text built here is not written into the stream
            String content = "";
            switch (state) {
                case 3:
                    String text = "/Tx BMC\nBT\n/" + f.getResourceName() + " 12.0 Tf 0 g\n2 2 Td\n"
                            + new PdfString(value).toString() + " Tj\nET\nEMC\n";
                    break;
                default:
                    String off = "%";
                    break;
            }
            document.addObject(stream);
            return stream;
        } else {
            return null;
        }
    }

    /**
     * Direct resources dictionary listing the procedure sets; it is not registered as an object of
     * its own.
     */
    private PdfDictionary createProcSetResources() {
        PdfDictionary pdfDictionary = new PdfDictionary(document);
        PdfArray pdfArray = new PdfArray(document);
        pdfDictionary.putValue("ProcSet", pdfArray);
        pdfArray.add(new PdfName("PDF"));
        pdfArray.add(new PdfName("Text"));
        pdfArray.add(new PdfName("ImageB"));
        pdfArray.add(new PdfName("ImageC"));
        pdfArray.add(new PdfName("ImageI"));
        return pdfDictionary;
    }

    /**
     * Adds a link annotation for area on the current page. A link into the base document is
     * reduced to its fragment; in-document anchors get a GoTo action and anything else a URI
     * action, resolved against an http or https base. The rectangle is the plain area under the
     * identity transform, otherwise QuadPoints plus the bounding box of the transformed corners.
     */
    public void addLinkAnnotation(HtmlDocumentContext area, String href, URL baseURL, String target, AffineTransform transform, boolean inline) {

        if (target != null && target != null) {
            // a link into the base document itself becomes a local anchor
            if (href.indexOf('#') > 0 && baseURL != null) {
                // href is split at the first '#': when the base URL ends with the part before it,
                // case ignored, only "#fragment" is kept, so "doc.html#top" under a base ending in
                // "doc.html" becomes "#top". An href starting with '#' is left as is.
                String[] fragments = href.split("#", 2);
                if (baseURL.toString().toLowerCase().endsWith(fragments[0].toLowerCase())) {
                    href = "#" + fragments[1];
                }
            }
            PdfDictionary pdfDictionary = new PdfDictionary(document);
            document.addObject(pdfDictionary);
            pdfDictionary.put("Subtype", new PdfName("Link"));
            // In the conformance modes the Print flag (F 4) is set; otherwise C gives the
            // highlight color [0 0 1].
            if (evaluationMode || trialMode) {
                pdfDictionary.put("F", new PdfNumber(4));
            } else {
                PdfArray pdfArray = new PdfArray(document);
                pdfArray.add(new PdfNumber(0));
                pdfArray.add(new PdfNumber(0));
                pdfArray.add(new PdfNumber(1));
                pdfDictionary.put("C", pdfArray);
            }

            // Border [0 0 0] means no visible border.
            PdfArray borderArray = new PdfArray(document);
            borderArray.add(new PdfNumber(0));
            borderArray.add(new PdfNumber(0));
            borderArray.add(new PdfNumber(0));
            pdfDictionary.put("Border", borderArray);

            PdfReference pdfReference;
            // getDestinationRef creates the destination on demand, so a GoTo can point at an
            // anchor placed later by addFitHDestination.
            if (renderer.containsAnchor(href) && (pdfReference = getDestinationRef(href)) != null) {

                PdfDictionary pdfDictionary2 = new PdfDictionary(document);
                pdfDictionary2.put("D", pdfReference);
                pdfDictionary2.put("S", new PdfName("GoTo"));
                pdfDictionary.put("A", pdfDictionary2);
            } else {
                Object value = null;
                String urlStr = href;
                // Relative hrefs are resolved only against http and https bases; a malformed
                // result keeps the raw href.
                if (baseURL != null) {
                    String baseUrlStr = baseURL.toString().toLowerCase();
                    if (baseUrlStr.startsWith("http:") || baseUrlStr.startsWith("https:")) {
                        try {
                            URL tmp = new URL(baseURL, href);
                            urlStr = tmp.toString();
                        } catch (MalformedURLException e) {
                            urlStr = href;
                        }
                    }
                }
                // The URI string goes in as bytes in the platform default charset.
                byte[] result = urlStr.getBytes();
                PdfDictionary pdfDictionary2 = new PdfDictionary(document);
                pdfDictionary2.put("S", new PdfName("URI"));
                if (result != null) {
                    pdfDictionary2.put("URI", new PdfString(result, false));
                } else {
                    pdfDictionary2.put("URI", new PdfString(urlStr));
                }
                pdfDictionary.put("A", pdfDictionary2);
            }

            float xFirst = area.x;
            float yFirst = area.y;
            float xLast = area.x + area.width;
            float yLast = area.y + area.height;

            // With the identity transform Rect is the area in page coordinates.
            if (transform.equals(TransformDefaults.IDENTITY)) {

                PdfArray pdfArray = new PdfArray(document);
                pdfArray.add(new PdfReal(currentPage.toPageX(area.x)));
                pdfArray.add(new PdfReal(currentPage.toPageY(area.y)));
                pdfArray.add(new PdfReal(currentPage.toPageX(area.x + area.width)));
                pdfArray.add(new PdfReal(currentPage.toPageY(area.y + area.height)));
                pdfDictionary.put("Rect", pdfArray);

            } else {
                Point pointO = new Point();
                Point pointA = new Point();
                Point pointB = new Point();
                Point pointC = new Point();
                // Corners are truncated to int before transforming and again after the page
                // conversion.
                transform.transform(new Point((int) xFirst, (int) yFirst), pointO);
                transform.transform(new Point((int) xLast, (int) yFirst), pointA);
                transform.transform(new Point((int) xLast, (int) yLast), pointB);
                transform.transform(new Point((int) xFirst, (int) yLast), pointC);

                pointO.x = (int) currentPage.toPageX(pointO.x);
                pointO.y = (int) currentPage.toPageY(pointO.y);
                pointA.x = (int) currentPage.toPageX(pointA.x);
                pointA.y = (int) currentPage.toPageY(pointA.y);
                pointB.x = (int) currentPage.toPageX(pointB.x);
                pointB.y = (int) currentPage.toPageY(pointB.y);
                pointC.x = (int) currentPage.toPageX(pointC.x);
                pointC.y = (int) currentPage.toPageY(pointC.y);

                PdfArray pdfArray = new PdfArray(document);

                // QuadPoints lists corners O, A, B, C, each coordinate clamped at 0.
                pdfArray.add(new PdfNumber(Math.max(0, pointO.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointO.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointA.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointA.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointB.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointB.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointC.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointC.y)));

                pdfDictionary.put("QuadPoints", pdfArray);

                GeneralPath generalPath = new GeneralPath();

                generalPath.moveTo(pointO.x, pointO.y);
                generalPath.lineTo(pointA.x, pointA.y);
                generalPath.lineTo(pointB.x, pointB.y);
                generalPath.lineTo(pointC.x, pointC.y);
                generalPath.lineTo(pointO.x, pointO.y);
                generalPath.closePath();

                // Rect is the integer bounding box of the quad, so it encloses the QuadPoints.
                Rectangle rectangle = generalPath.getBounds();

                pdfArray = new PdfArray(document);
                pdfArray = new PdfArray(document);
                pdfArray.add(new PdfReal(rectangle.x));
                pdfArray.add(new PdfReal(rectangle.y));
                pdfArray.add(new PdfReal(rectangle.x + rectangle.width));
                pdfArray.add(new PdfReal(rectangle.y + rectangle.height));
                pdfDictionary.put("Rect", pdfArray);
            }
            // StructParent comes from structParentIndex; addLinkElement later uses this key to map
            // the annotation to its Link element.
            pdfDictionary.putValue("StructParent", new PdfNumber(structParentIndex++));
            if (dictionaries == null) {
                dictionaries = new ArrayList<PdfDictionary>();
            }
            // Keeping the dictionary here lets addLinkElement find this latest annotation.
            dictionaries.add(pdfDictionary);
            currentPage.getAnnots().add(new PdfReference(pdfDictionary.objectNumber, document));
        }
    }

    /**
     * Appends a closed ellipse inscribed in the box as four Bezier quarters. Tracing x 0, y 0, w
     * 20, h 10: radii 10 and 5, centre (10, 5), control distances 5.52 and 2.76, and the path
     * starts at (10, 0).
     */
    public void drawEllipse(float x, float y, float w, float h, boolean fillMode, boolean lineMode) {
        // 8x8 marks are drawn as 4x4, centered in the same box
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            y += 2;
        }
        // A stroked-only ellipse is shifted by half the line width.
        if (lineMode && ! fillMode) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        w = w / 2;
        h = h / 2;
        x += w;
        y += h;
        // Bezier control point distance for a quarter ellipse
        float l = w * 0.5522422f;
        float n = h * 0.5522422f;

        StringBuilder oSB = new StringBuilder();
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - h)).append(" m\n");
        oSB.append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y - h)).append(' ').append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y)).append(" c\n");
        oSB.append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y + h)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + h)).append(" c\n");
        oSB.append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y + h)).append(' ').append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y)).append(" c\n");
        oSB.append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y - h)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - h)).append(" c\n");
        // b* closes, fills with the even-odd rule and strokes; s closes and strokes only.
        if (fillMode) {
            oSB.append("b*\n");
        } else {
            oSB.append("s\n");
        }
        currentPage.writeContent(oSB.toString());
    }

    private String formatFloat(float value) {
        return FloatFormatter.format(value);
    }

    /**
     * Strokes the rectangle outline with re and S; lineMode shifts the corner by half the line
     * width.
     */
    public final void strokeRect(float x, float y, float w, float h, boolean lineMode) {
        if (lineMode) {
            x = x + lineWidth / 2;
            y = y + lineWidth / 2;
        }
        StringBuilder oSB = new StringBuilder();
        oSB.append(formatFloat(x)).append(" ");
        oSB.append(formatFloat(y)).append(" ");
        oSB.append(formatFloat(w)).append(" ");
        oSB.append(formatFloat(h)).append(" re\nS\n");
        currentPage.writeContent(oSB.toString());
    }

    /**
     * Sets a clipping path without painting. The clip lasts until the enclosing Q, so callers wrap
     * it in saveState and restoreState as addGradientPattern does.
     */
    public final void clipRect(float x, float y, float w, float h) {
        StringBuilder oSB = new StringBuilder();
        oSB.append(formatFloat(x)).append(" ");
        oSB.append(formatFloat(y)).append(" ");
        oSB.append(formatFloat(w)).append(" ");
        oSB.append(formatFloat(h)).append(" re W n\n");
        currentPage.writeContent(oSB.toString());
    }

    /**
     * A null shape adds no clip.
     */
    public final void clipShape(Shape shape) {
        if (shape != null)
            appendShape(shape, false, true, false);
    }

    /**
     * Appends a rounded rectangle: straight edges joined by four quarter-arc Bezier corners with
     * radii arcWidth/2 and arcHeight/2. Tracing x 0, y 0, w 100, h 50 and arcs 20 by 10: start
     * (10, 0), line to (90, 0), corner to (100, 5), line to (100, 45), corner to (90, 50), line to
     * (10, 50), corner to (0, 45), line to (0, 5), corner back to (10, 0).
     */
    public void drawRoundedRect(float x, float y, float w, float h, float arcWidth, float arcHeight, boolean fillMode, boolean lineMode) {
        // 8x8 marks are drawn as 4x4, centered in the same box
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            y += 2;
        }
        // lineMode shifts the whole shape by half the line width, after the 8 by 8 reduction
        // above.
        if (lineMode) {
            x = x + lineWidth/2;
            y = y + lineWidth/2;
        }
        float x1 = arcWidth/2;
        float y1 = arcHeight/2;

        arcWidth =arcWidth/2;
        arcHeight = arcHeight/2;
        x += arcWidth;
        y += arcHeight;
        // Bezier control point distance for a quarter arc
        float l = arcWidth * 0.5522422f;
        float n = arcHeight * 0.5522422f;
        StringBuilder oSB = new StringBuilder();
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" m\n");
        // x and y step across the straight parts by the box size minus both radii, 80 and 40 in
        // the trace above.
        x += w - arcWidth*2;
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" l\n");
        oSB.append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y - y1)).append(' ').append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y)).append(" c\n");
        y+=h-arcHeight*2;
        oSB.append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y)).append(" l\n");
        oSB.append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y + y1)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + y1)).append(" c\n");
        x -= w - arcWidth*2;
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + y1)).append(" l\n");
        oSB.append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y + y1)).append(' ').append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y)).append(" c\n");
        y-=h-arcHeight*2;
        oSB.append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y)).append(" l\n");
        oSB.append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y - y1)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" c\n");
        if (fillMode) {
            oSB.append("b*\n");
        } else {
            oSB.append("s\n");
        }
        currentPage.writeContent(oSB.toString());
    }



    /**
     * Draws one border side or a whole border as a path of lines and corner curves. Going by the
     * inline labels, pattern 1 is the top with its corners, 2 the right side, 3 the bottom with
     * its corners, 4 the left side, 5 all four sides closed, and the 2xx and 4xx codes right- and
     * left-side variants with extra corners. widths and arcRad need four entries, indexed by
     * corner: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    public void drawBorder(
        float x1, float y1, int w, int h, int pattern, int[] widths, int[] arcRad,
        int marginLeft, int marginTop, boolean fill, int topWidth,
        int bottomWidth, boolean flatStart, boolean doClip) {
        // As in the other shape methods, an 8 by 8 box is drawn as 4 by 4 centred in it.
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x1 += 2;
            y1 += 2;
        }
        // A negative marginLeft asks for the half-line-width shift; positive margins move the
        // start right and down.
        if (marginLeft < 0) {
            x1 += lineWidth / 2;
            y1 += lineWidth / 2;
        }
        if (marginLeft > 0) {
            x1 += marginLeft;
        }
        if (marginTop > 0) {
            y1 += marginTop;
        }
        float px = x1 + widths[0];
        float py = y1;
        switch (pattern) {
        case 2:
        case 210:
            px = x1 + w;
            py = y1 + arcRad[1];
            break;
        case 4:
        case 410:
            px = x1;
            py = y1 + h - arcRad[3];
            break;
        case 1:
        case 5:
            px = x1;
            py = y1 + arcRad[0];
            break;
        case 400:
        case 401:
            px = x1 + widths[3];
            py = y1 + h;
            break;
        case 200:
        case 201:
            px = x1 + w - widths[1];
            py = y1;
            break;
        case 3:
            px = x1 + w;
            py = y1 + h - arcRad[2];
            break;
        }
        if (!flatStart) {
            // compensate the start point and the height for border and line widths
            if (pattern == 4 || pattern == 401) {
                // Integer division applies: with bottomWidth 3 and lineWidth 1.5 the shift is 3/2
                // + 1/2, which is 1 + 0 = 1.
                py -= bottomWidth / 2 + (int) lineWidth / 2;
            }
            if (pattern == 2 || pattern == 210) {
                py += topWidth / 2 + (int) lineWidth / 2;
                h = h - (int) lineWidth / 2;
            }
            if (pattern == 2 || pattern == 201) {
                h -= bottomWidth / 2;
            }
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(px)).append(' ').append(formatFloat(py)).
            append(" m\n");
        // Pattern 1 traced: start (x1, y1 + arcRad[0]), y-curve to (x1 + widths[0], y1), line to
        // (x1 + w − widths[1], y1), v-curve to (x1 + w, y1 + arcRad[1]), then S.
        if (pattern == 5 || pattern == 1) { //top left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + widths[0])).append(' ').append(formatFloat(y1)).
                append(" y\n");
        }
        if (pattern == 5 || pattern == 1) { //top side line
            contents.append(formatFloat(x1 + w - widths[1])).append(' ').
                append(formatFloat(y1)).append(" l\n");
        }
        if (pattern == 5 || pattern == 1 || pattern == 201 || pattern == 200) {//top right corner
            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + arcRad[1])).
                append(" v\n");
        }
        if (pattern == 5 || pattern == 2 || (pattern >= 200 && pattern < 400)) { //right side line

            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + h - arcRad[2])).
                append(" l\n");
        }
        if (pattern == 5 || pattern == 3 || pattern == 200 || pattern == 210) {//right bottom corner
            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + h)).
                append(' ').append(formatFloat(x1 + w - widths[2])).append(' ').
                append(formatFloat(y1 + h)).append(" y\n");
        }
        if (pattern == 5 || pattern == 3) { //bottom side line
            contents.append(formatFloat(x1 + widths[3])).append(' ').append(formatFloat(y1 + h)).
                append(" l\n");
        }
        if (pattern == 5 || pattern == 3 || pattern == 400 || pattern == 401) { //bottom left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1 + h)).
                append(' ').append(formatFloat(x1)).append(' ').append(formatFloat(y1 + h - arcRad[3])).
                append(" v\n");
        }
        if (pattern == 5 || pattern == 4 || pattern >= 400) { //left side line
            int iff2anyDepth = 0;
            if (!flatStart && (pattern == 4 || pattern == 410)) {
                iff2anyDepth = topWidth / 2 + (int) lineWidth / 2;
            }
            contents.append(formatFloat(x1)).append(' ').append(
                formatFloat(y1 + arcRad[0] + iff2anyDepth)).append(" l\n");
        }
        if (pattern == 410 || pattern == 400) { //top left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + widths[0])).append(' ').
                append(formatFloat(y1)).append(" y\n");
        }
        // A full border or a clip needs a closed path; fill takes priority over clip, clip over
        // stroking, and pattern 5 closes and strokes with s.
        if (pattern == 5 || doClip) {
            contents.append("h\n"); // path closer !
        }
        if (fill == true) {
            contents.append("f*\n");
        }
        else if (doClip) {
            contents.append("W n\n");
        }
        else if (pattern == 5) {
            contents.append("s\n");
        }
        else {
            contents.append("S\n");
        }
        currentPage.writeContent(contents.toString());

    }


    /**
     * Strokes or fills a polyline through the first n points, limited by the length of y; fewer
     * than two points draws nothing. The join is set to bevel (2 j) for the path and back to miter
     * (0 j) afterwards; filled uses b, which closes, fills and strokes, and close adds h before S.
     * Three points give "2 j x0 y0 m", two "l" lines, then " S 0 j".
     */
    public void drawPolyline(int[] x, int[] y, int n, boolean filled, boolean close) {
        int[] y0 = new int[y.length];
        int count;
        for (count = 0; count < n && count < y.length; count++) {
            y0[count] = y[count];
        }
        if (count < 2) {
            return;
        }
        StringBuilder contents = new StringBuilder("2 j ");
        contents.append(x[0]).append(" ").append(y0[0]).append(" ").append(
            "m\n");
        for (int i = 1; i < count; i++) {
            contents.append(x[i]).append(" ").append(y0[i]).append(" l\n");
        }
        if (filled) {
            contents.append(" b");
        } else {
            if (close) {
                contents.append(" h");
            }
            contents.append(" S");
        }
        contents.append(" 0 j\n");

        currentPage.writeContent(contents.toString());

    }


    /**
     * Fills the rectangle with the current fill color using re and f.
     */
    public final void fillRect(float x, float y, float w, float h, boolean retColor) {

        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).append(" ").
            append(formatFloat(w)).append(" ").append(formatFloat(h)).
            append(" re\nf\n");
        currentPage.writeContent(contents.toString());

    }

    public void setSvgParser(SvgStroke parser) {
        this.svgParser = parser;
    }

    /**
     * Appends a java.awt shape as a PDF path and paints it as a clip, a fill or a stroke. With
     * svgParser set the shape is replaced by its stroke outline and filled, and offset shifts
     * every point by half the line width. Quadratic segments become cubics with controls two
     * thirds of the way toward the quadratic control point: from (0, 0) over (3, 3) to (6, 0)
     * gives (2, 2) and (4, 2).
     */
    public final void drawShape(Shape shape, boolean filled, boolean clip,
        boolean offset) {

        float lastX = 0, lastY = 0;
        StringBuilder contents = new StringBuilder();
        boolean empty = true;
        if (svgParser != null) {
            shape = svgParser.createStrokedShape(shape);
            filled = true;
        }
        PathIterator path = shape.getPathIterator(null);

        while (path.isDone() == false) {
            double[] coords = new double[6];
            switch (path.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO: {
                float x = (float)coords[0];
                float y = (float)coords[1];
                if (offset) {
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" m\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_LINETO: {
                float x = (float)coords[0];
                float y = (float)coords[1];
                if (offset) {
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" l\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_QUADTO: { // convert the quadratic curve to a cubic one
                float cx = (float)coords[0];
                float cy = (float)coords[1];
                float x = (float)coords[2];
                float y = (float)coords[3];
                if (offset) {
                    cx += lineWidth / 2;
                    cy += lineWidth / 2;
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                float c2x = x + 0.6666667F * (cx - x);
                float c1x = lastX + 0.6666667F * (cx - lastX);
                float c2y = y + 0.6666667F * (cy - y);
                contents.append(StringUtils.formatNumber(c1x)).append(" ").
                    append(StringUtils.formatNumber(lastY + 0.6666667F * (cy - lastY))).append(" ");
                contents.append(StringUtils.formatNumber(c2x)).append(" ").
                    append(StringUtils.formatNumber(c2y)).append(" ");
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" ");
                contents.append("c\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_CUBICTO: {
                float c1x = (float)coords[0];
                float c1y = (float)coords[1];
                float c2x = (float)coords[2];
                float c2y = (float)coords[3];
                float x = (float)coords[4];
                float y = (float)coords[5];
                if (offset) {
                    c1x += lineWidth / 2;
                    c1y += lineWidth / 2;
                    c2x += lineWidth / 2;
                    c2y += lineWidth / 2;
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(c1x)).append(" ").
                    append(StringUtils.formatNumber(c1y)).append(" ");
                contents.append(StringUtils.formatNumber(c2x)).append(" ").
                    append(StringUtils.formatNumber(c2y)).append(" ");
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" ");
                contents.append("c\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_CLOSE:
                contents.append("h\n");
                break;
            }
            // Any segment, even a lone close, marks the path non-empty; a shape with no segments
            // writes nothing.
            empty = false;
            path.next();
        }
        if (empty) {
            return;
        }
        // Clip takes priority over fill. W* and f* are used only for a GeneralPath with the
        // even-odd rule, so other shape classes are painted with non-zero winding.
        if (clip) {
            contents.append("W");
            if (shape instanceof GeneralPath) {
                GeneralPath gp = (GeneralPath)shape;
                if (gp.getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    contents.append("*");
                }
            }
            contents.append(" n\n");
        } else if (filled) {
            contents.append("f");
            if (shape instanceof GeneralPath) {
                GeneralPath gp = (GeneralPath)shape;
                if (gp.getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    contents.append("*");
                }
            }
            contents.append("\n");
        } else {
            contents.append("S\n");
        }
        currentPage.writeContent(contents.toString());

    }


    /**
     * moveTo and lineTo each write their own part, and lineTo ends with S, so the segment is
     * stroked as soon as lineTo writes.
     */
    public final void strokeLine(float x1, float y1, float x2, float y2,
        boolean transparent) {
        moveTo(x1, y1, transparent);
        lineTo(x2, y2, transparent);

    }


    /**
     * transparent shifts the point by half the line width.
     */
    protected final void moveTo(float x, float y, boolean transparent) {
        if (transparent) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).append(" m\n");
        currentPage.writeContent(contents.toString());

    }


    protected final void lineTo(float x, float y, boolean transparent) {
        if (transparent) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).
            append(" l\nS\n");
        currentPage.writeContent(contents.toString());
    }

    /**
     * Sets stroke and fill color together. A change in alpha is handled first: back to 255 writes
     * the reset state, any other value the state for that alpha. Components go out as fractions of
     * 255, so red 255, green 128 and blue 0 give "1.0 0.5019608 0.0" for both RG and rg.
     */
    public final void setColor(RgbColor c) {
        if (c == null || currentPage == null) {
            return;
        }

        StringBuilder contents = new StringBuilder();
        if (c.alpha != maxColorComponent) {
            if (c.alpha == 255) {
                resetGState();
            }
            if (c.alpha != 255) {
                applyGState(c.alpha);
            }
            maxColorComponent = c.alpha;
        }
        contents.append((float) (c.red & 0xff) / 255).append(" ").
            append((float) (c.green & 0xff) / 255).append(" ").
            append((float) (c.blue & 0xff) / 255).append(" RG\n").
            append((float) (c.red & 0xff) / 255).append(" ").
            append((float) (c.green & 0xff) / 255).append(" ").
            append((float) (c.blue & 0xff) / 255).append(" rg\n");
        currentPage.writeContent(contents.toString());
        this.rgbColor = c;

    }


    public void resetGState() {
        applyGState(255);
    }


    /**
     * Writes a gs operator for the graphics state of the given alpha, registered on the page
     * through getGStateName. Partial transparency also adds status message 7 in a conformance
     * mode, marks the page and ensures the output intent.
     */
    public void applyGState(int alpha) {
        if (currentPage == null) {
            return;
        }
        String name = getGStateName(alpha);
        if (alpha < 255) {
            if (trialMode | evaluationMode) {
                StatusMessage.addUniqueMessage(renderer.statusMessages,
                                               StatusMessage.getMessage(7, null));
            }
            currentPage.annotationAdded = true;
            ensureOutputIntent();
        }
        currentPage.writeContent("/" + name + " gs\n");

    }


    /**
     * Non-positive widths keep the old value but the operator is still written, so setLineWidth(0)
     * after a width of 2 writes width 2 again.
     */
    public final void setLineWidth(float w) {
        if (w > 0) {
            lineWidth =  w;
        }
        if (currentPage == null) {
            return;
        }
        currentPage.writeContent(formatFloat(lineWidth) + " w\n");
    }


    /**
     * Solid lines reset the dash and use square caps. Dotted lines use round caps with near-zero
     * dashes spaced two widths apart, which round caps draw as dots; dashed lines use square caps
     * with dashes one width long and gaps of 2.5 widths. With width 2 this gives "[0.1 4.0] 0 d"
     * and "[2.0 5.0] 0 d".
     */
    public void setLineStyle(boolean dotted, boolean dashed) {
        if (currentPage == null) {
            return;
        }
        if (!dotted && !dashed) {
            setSquareCap();
            currentPage.writeContent("[] 0 d\n");
        } else {
            if (dotted) {
                setLineCap(1);
                currentPage.writeContent("[0.1 " + lineWidth * 2 + "] 0 d\n");
            } else {
                setSquareCap();
                currentPage.writeContent("[" + lineWidth + " " + lineWidth * 2.5 + "] 0 d\n");
            }
        }
    }


    /**
     * Cap style 2 is the projecting square cap.
     */
    public final void setSquareCap() {
        setLineCap(2);
    }


    /**
     * Writes the line cap operator J: 0 butt, 1 round, 2 projecting square.
     */
    public final void setLineCap(int cap) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(cap).append(" J\n");
        currentPage.writeContent(contents.toString());

    }


    /**
     * Writes the line join operator j: 0 miter, 1 round, 2 bevel.
     */
    public final void setLineJoin(int join) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(join).append(" j\n");
        currentPage.writeContent(contents.toString());

    }


    /**
     * Writes a dash pattern with lengths and phase truncated to integers; a null array gives "[]
     * phase d", a solid line. [3.7, 2.2] with phase 1.5 becomes "[3 2] 1 d".
     */
    public final void setDashArray(float[] dash, float phase) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append("[");
        if (dash != null) {
            for (int i = 0; i < dash.length; i++) {
                contents.append((int) dash[i]);
                if (i < dash.length - 1) {
                    contents.append(" ");
                }
            }
        }
        contents.append("] ").append((int) phase).append(" d\n");
        currentPage.writeContent(contents.toString());

    }


    /**
     * Fills a rectangle with a tiling pattern made from img. Nothing happens unless b and tr are
     * at least 1 and a page exists. The image is registered, a pattern named "Pat" plus the shared
     * counter is added to the page, and the rectangle at (r + tg, g + tb) of size b by tr is
     * filled in the Pattern color space inside q/Q. Returns whether the fill was written.
     */
    public final boolean addImagePattern(CachedImage img, int r,
        int g, int b, int tr, int tg, int tb, int unusedArg, boolean transparent) {
        if (b >= 1 && tr >= 1 && currentPage != null) {
           ImageResource res = findImageResource(
               addImage(img, img.getSourceName(), transparent), null, transparent);

            String patName = "Pat" + inputCounter++;

            currentPage.addTilingPattern(patName, res, r, g, tg, tb);

            StringBuilder contents = new StringBuilder();
            contents.append("q/Pattern cs \n/").append(patName).append(" scn\n").
                append("q\n").append("\n").append(r + tg).append(" ").append(g + tb).
                append(" ").append(b).append(" ").append(tr).
                append(" re f\nQ\nQ\n");
            currentPage.writeContent(contents.toString());
            return true;
        }
        return false;

    }


    /**
     * Fills the box at (x, y) of size cx by cy with a shading pattern built from grad; sizes below
     * 1 or no page return false. The box is clipped between saveState and restoreState, so the
     * clip ends with the fill.
     */
    public final boolean addGradientPattern(Gradient grad, int x,
        int y, int cx, int cy) {
        if (cx < 1 || cy < 1 || currentPage == null) {
            return false;
        }

        String name = "Grad" + inputCounter++;

        currentPage.addShadingPattern(name, grad, x, y, cx, cy);
        saveState();
        clipRect(x, y, cx, cy);

        StringBuilder contents = new StringBuilder();
        contents.append("q\n").append("/Pattern cs /").append(name).
            append(" scn\n").append("q\n").append("\n").append(x).append(" ").
            append(y).append(" ").append(cx).append(" ").append(cy).
            append(" re f\nQ\nQ\n");
        currentPage.writeContent(contents.toString());
        restoreState();

        return true;
    }

    /**
     * Opens a tagged figure: marked content with MCID uid, with altText going into its property
     * list under /Lang, then a Figure structure element with mcid as both T and Alt, altText as
     * Lang and summary passed as ref, and uid recorded as its marked-content kid. The result tells
     * endFigure whether a new element was pushed.
     */
    public boolean addFigure(String mcid, int uid, float imgOrigWidth, float imgOrigHeight, String altText, String summary) {
        int structId = 0;
        beginMarkedContent(PageLayout.StructureTag.Figure, uid, altText);
        boolean hasAltText = addStructElement(PageLayout.StructureTag.Figure, mcid, mcid, altText,
            imgOrigWidth, imgOrigHeight, summary);
        addMcidKid(uid, false);
        return hasAltText;
    }

    /**
     * Pops the Figure element only when addFigure pushed one; a figure merged into an enclosing
     * one pushed nothing. The marked content is closed either way.
     */
    public void endFigure(boolean hasAltText) {
        if (hasAltText) {
            popStructElement();
        }
        endTaggedSection(PageLayout.StructureTag.Figure);
    }

    /**
     * Draws an image scaled to imgWidth by imgHeight at (imgX, imgY), optionally tagged as a
     * Figure. A missing height becomes the original height, scaled down when a smaller width is
     * given, so a 400 by 300 image drawn 200 wide gets height 150. A load failure leaves the sizes
     * as given, and sizes below 1, imgY plus imgHeight below 0, or no page return false without
     * drawing.
     */
    public final boolean drawImage(
            CachedImage patFile, float imgX, float imgY, int imgWidth, int imgHeight, int imgMcid, String mcid, String role,
            String title, boolean fromStyleProp, String altText, boolean tagInto) {
        try {
            if (imgHeight <= 0) {
                imgHeight = patFile.getHeight();
                if (imgWidth > 0) {
                    int imgOrigWidth = patFile.getWidth();
                    if (imgOrigWidth > imgWidth) {
                        imgHeight = imgHeight * imgWidth / imgOrigWidth;
                    }
                }
            }
            if (imgWidth <= 0) {
                imgWidth = patFile.getWidth();
            }
        }
        catch (ImageLoadException ex) {
        }
        if (imgWidth < 1 || imgHeight < 1 || imgY + imgHeight < 0 || currentPage == null) {
            return false;
        }

        String varName = addImage(patFile, patFile.getSourceName(), fromStyleProp);

        boolean hasAlt = false;
        // Background images from style properties are not tagged; content images are tagged only
        // when tagInto is set, with the same open and close order as addFigure and endFigure.
        if (!fromStyleProp) {
            if (tagInto) {
                beginMarkedContent(PageLayout.StructureTag.Figure, imgMcid, altText);
                hasAlt = addStructElement(PageLayout.StructureTag.Figure, mcid, role, altText, imgWidth, imgHeight, title);
                addMcidKid(imgMcid, false);
            }
        }

        StringBuilder contents = new StringBuilder();
        // The cm maps the unit image square onto the box and flips it vertically: 200 by 150 at
        // (10, 20) gives "200 0 0 -150 10.0 170.0 cm".
        contents.append("q\n").append(imgWidth).append(" 0 0 ").append(-imgHeight).
            append(" ").append(imgX).append(" ").append(imgY + imgHeight).
            append(" cm\n");
        contents.append("\t").append("/").append(varName).append(" Do\n");

        contents.append("Q\n");

        currentPage.writeContent(contents.toString());

        if (!fromStyleProp) {
            if (tagInto) {
                if (hasAlt) {
                    popStructElement();
                }
                endTaggedSection(PageLayout.StructureTag.Figure);
            }
        }
        return true;
    }



    /**
     * Finds an image resource by source name, loading and registering the image when no resource
     * has that source yet. A null name or a load failure gives null. The search walks the whole
     * map, so its cost grows with the number of images.
     */
    final ImageResource getImageResource(String name, boolean transparent) throws
        ForcedTerminationException {
        if (name != null) {
            for (Iterator i = namedFonts.keySet().iterator(); i.hasNext(); ) {
                ImageResource ir = namedFonts.get(i.next());
                if (ir.source.getSourceName() != null &&
                    ir.source.getSourceName().equals(name)) {
                    return ir;
                }
            }
            try {
                return findImageResource(addImage(context.imageLoader.getImage(name), name, transparent), null,
                                         transparent);
            }
            catch (ImageLoadException ex) {
            }
        }
        return null;

    }


    /**
     * Looks up a resource first by generated name, then by source name, returning null when
     * neither matches.
     */
    public final ImageResource findImageResource(String varName, String clName,
                                                 boolean mayBeScaled) {
        if (varName != null) {
            ImageResource ir = namedFonts.get(varName);
            if (ir != null) {
                return ir;
            }
        }
        if (clName != null) {
            for (Iterator i = namedFonts.keySet().iterator(); i.hasNext();) {
                ImageResource ir = namedFonts.get(i.next());
                if (ir.source != null && ir.source.getSourceName() != null &&
                    ir.source.getSourceName().equals(clName)) {
                    return ir;
                }
            }
        }
        return null;

    }

/*
 * The {@code TaggedPdfBuilder} class builds the logical structure tree of a tagged PDF document.
 * It also places images with alpha masks, transparency graphics states and watermarks.
 */


    private final String addImage(CachedImage img, String elemId, boolean noCache) {
        // Registers img as an image resource on the current page and returns its name, or null
        // without a page or when the image cannot be loaded. A resource found by findImage is
        // reused; otherwise a new one is named from the shared counter, and outside evaluationMode
        // its alpha mask takes the next name, so with the counter at 0 the image becomes "img0"
        // and its mask "img1".
        if (currentPage == null)
            return null;


        String imgName;
        try {
            ImageResource image = findImage(null, elemId, noCache);

            if (image == null) {
                image = new ImageResource(pdfDocument, imgName = ("img" + inputCounter++), img, evaluationMode);
                pdfDocument.addObject(image);
                namedFonts.put(imgName, image);
                AlphaMaskImage amask = image.alphaMask;

                if (amask != null) {
                    // the image has an alpha mask, which is registered as an image of its own
                    if (evaluationMode) {
                        // evaluationMode records status message 1 instead of naming the mask and
                        // adding it to the map.
                        renderer.messages.add(StatusMessage.getMessage(1, null));
                    } else {
                        amask.setName(imgName = "img" + inputCounter++);
                        namedFonts.put(imgName, amask);
                        currentPage.annotationAdded = true;
                        ensureOutputIntent();
                    }
                }
            }
            // The page registration happens on every call, reused or new, so each page that draws
            // the image lists it in its resources; a mask also marks the page and ensures the
            // output intent.
            currentPage.addImage(image, image.objectRef, image.name);
            AlphaMaskImage amask = image.alphaMask;
            if (amask != null) {
                currentPage.addImage(amask, amask.objectRef, amask.name);
                currentPage.annotationAdded = true;
                ensureOutputIntent();
            }

            return image.name;

        } catch (ImageLoadException ignored) {
            return null;
        }
    }


    /**
     * Adds the catalog OutputIntents array once: one sRGB intent with subtype GTS_PDFA1 and an
     * embedded ICC profile stream of three components read from the resource cache. Later calls
     * find the entry and do nothing. A forced termination while reading the profile is swallowed
     * and leaves the stream without data.
     */
    public void ensureOutputIntent() {
        if (catalog.get("OutputIntents") == null) {
            PdfArray oiArr = new PdfArray(pdfDocument);
            catalog.put("OutputIntents", oiArr);
            PdfDictionary intent = new PdfDictionary(pdfDocument);
            oiArr.add(intent);
            intent.put("OutputCondition", new PdfString("sRGB"));
            intent.put("Type", new PdfName("OutputIntent"));
            intent.put("S", new PdfName("GTS_PDFA1"));
            intent.put("OutputConditionIdentifier", new PdfString("sRGB"));
            intent.put("Info", new PdfString("sRGB"));

            CachedItem result = converter.resourceCache.getItem("java:resources/srgb.icc");
            PdfStream2 stream = new PdfStream2(pdfDocument);
            pdfDocument.addObject(stream);
            stream.put("N", new PdfNumber(3));
            try {stream.setData(result.getBytes(converter.resourceCache));} catch (ForcedTerminationException ignored) {}
            intent.put("DestOutputProfile", new PdfReference(stream.objectRef, pdfDocument));
        }
    }

    /**
     * Returns the ExtGState resource name for alpha and makes sure the page lists it. The state
     * dictionary, with CA and ca set to alpha / 255 (128 gives 0.5019608), is created once per
     * alpha and shared; the name is "GStateReset" for 255 and "GState" plus the alpha otherwise.
     */
    private String getGStateName(int alpha) {
        String name;
        PdfDictionary dict = null;
        Integer a = new Integer(alpha);
        if (gStateCache == null) {
            gStateCache = new HashMap<Integer, PdfDictionary>();
        } else {
            dict = gStateCache.get(a);
        }

        // The first non-opaque state on a page also gives the page a transparency Group in
        // DeviceRGB, not isolated and not knockout; the check on the page keeps it from being
        // added twice.
        if ((alpha != 255) && (currentPage.get("Group") == null)) {
            PdfDictionary group = new PdfDictionary(pdfDocument);
            group.put("Type", new PdfName("Group"));
            group.put("S", new PdfName("Transparency"));
            group.put("I", new PdfBoolean(false));
            group.put("CS", new PdfName("DeviceRGB"));
            group.put("K", new PdfBoolean(false));
            currentPage.put("Group", group);
        }

        if (alpha == 255) {
            name = "GStateReset";
        } else {
            name = "GState" + alpha;
        }

        if (dict == null) {
            dict = new PdfDictionary(pdfDocument);
            PdfReal f = new PdfReal(alpha / 255f);
            dict.put("CA", f);
            dict.put("ca", f);
            pdfDocument.addObject(dict);
            gStateCache.put(a, dict);
        }
        // The reference is put into this page's ExtGState on every call, so pages that share an
        // alpha each get the entry.
        PdfDictionary xState = (PdfDictionary) currentPage.getResources().get("ExtGState");
        if (xState == null) {
            xState = new PdfDictionary(pdfDocument);
            currentPage.getResources().put("ExtGState", xState);
        }
        xState.put(name, new PdfReference(dict.objectRef, pdfDocument));
        return name;
    }


    /**
     * Starts a watermark: the current page is set aside and a new Watermark becomes currentPage,
     * so drawing calls up to endWatermark go into it. A second Watermark built with the flag true
     * is chained to it, and both are stored under the returned id, the second with "r" appended.
     * Opacity becomes an alpha rounded to the nearest integer, 0.5 giving 128.
     */
    public String addWatermark(float x, float y, PageSize size, float angle, float opacity,
                               float xsc, float ysc, boolean printable, boolean draft) {

        String id = "watermark" + inputCounter++;
        pdfWriter = currentPage;
        currentPage = new Watermark(pdfDocument, size, angle, false, x, y, ysc, xsc, printable, draft, this);
        pdfDocument.addObject(currentPage);

        Watermark shadow = new Watermark(pdfDocument, size, angle, true, x, y, ysc, xsc, printable, draft, this);
        pdfDocument.addObject(shadow);
        shadow.chainTo((Watermark) currentPage);

        if (watermarks == null)
            watermarks = new HashMap<String, com.melvatro.pdf.builder.Watermark>();
        watermarks.put(id, (Watermark) currentPage);
        watermarks.put(id + "r", shadow);

        applyAlpha((int) (255f * opacity + 0.5f));
        inWatermark = true;
        return id;
    }

    /**
     * Restores the saved page before flushing the watermark content, then clears inWatermark.
     */
    public void endWatermark() {
        currentPage = pdfWriter;
        flushWatermark();
        inWatermark = false;
    }

    /**
     * Puts the saved page back without flushing.
     */
    public void restorePage() {
        currentPage = pdfWriter;
    }


    /**
     * Places a copy of the stored watermark on the current page as an annotation; an unknown id,
     * or no watermarks at all, does nothing. Each placement is a separate object with its own
     * StructParent and Annot structure element, with reverse passed as its title.
     */
    public void placeWatermark(String id, String reverse) {
        if (watermarks == null) return;

        Watermark wm = watermarks.get(id);
        if (wm != null) {
            Watermark wmr = new Watermark(wm);
            pdfDocument.addObject(wmr);
            wmr.attachAppearance();
            currentPage.addAnnotation(wmr);
            wmr.setProperty("StructParent", new PdfNumber(structParentCounter++));
            addAnnotationElement(wmr, reverse, null, language, 0f, 0f, null);
        }
    }


    /**
     * Pushes a Table structure element with elemId as T, style as Lang and a Layout attribute from
     * width and height when both are positive; a close method pops it.
     */
    public void openTable(RgbColor bgrdColor, boolean onlyBottomBorder, float width, float height, int border, int verticalSpacing, int horizontalSpacing, int cellPadding, String elemId, String style, String originalTag) {
        addStructElement(StructureTag.Table, elemId, null, style, width, height, originalTag);
    }

    public void openTag(StructureTag tag, String elemId, float width, float height, String style, String originaltag) {
        addStructElement(tag, elemId, null, style, width, height, originaltag);
    }

    /**
     * Same as openTable for a TR element.
     */
    public void openTableRow(CellDescriptor[] structure, RgbColor bgrdColor, boolean hasCells, boolean headerRow, boolean footerRow, String elemId, float width, float height, String style, String originaltag) {
        addStructElement(StructureTag.TR, elemId, null, style, width, height, originaltag);
    }

    /**
     * Pushes an element of the given tag; height and topY fill the width and height places of the
     * Layout attribute.
     */
    public void openBlockTag(StructureTag tag, boolean verticalAlignmentBottom, float width, String elemId, float height, float topY, String style, String originalTag) {
        addStructElement(tag, elemId, null, style, height, topY, originalTag);
    }

    /**
     * The close methods pop one element through popStructElement, which may also pop a marked
     * implicit paragraph beneath it.
     */
    public void closeListTag(boolean b) {
        popStructElement();
    }

    public void closeElement() {popStructElement();}

    public void closeSpanTag() {popStructElement();}

    public void closeLinkTag() {popStructElement();}

    /**
     * Maps an HTML tag name, case ignored, to a structure type and pushes it with elemId as T,
     * styleId as Lang and x and y as the Layout size. P maps to Div, NAV and SECTION to Sect, MAIN
     * to Part, CAPTION and FIGCAPTION to Caption and MATH to Formula, while the markup paragraph
     * and text tags give P; anything else is Div.
     */
    public void openTaggedElement(boolean visible, int topPtr, int htmlPtr, int contentPtr, int stylePtr, float lineHeight, RgbColor captionsColor, String elemId, float x, float y, String styleId, String tag) {
        StructureTag structureTag = StructureTag.Div;

        if ("P".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Div;
        } else if ("NAV".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Sect;
        } else if ("MAIN".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Part;
        } else if ("SECTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Sect;
        } else if ("ARTICLE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Art;
        } else if ("CAPTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Caption;
        } else if ("FIGURE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Figure;
        } else if ("FIGCAPTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Caption;
        } else if ("BLOCKQUOTE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.BlockQuote;
        } else if ("H1".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H1;
        } else if ("H2".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H2;
        } else if ("H3".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H3;
        } else if ("H4".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H4;
        } else if ("H5".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H5;
        } else if ("H6".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H6;
        } else if ("MATH".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Formula;
        } else if (MarkupStrings.PARAGRAPH_TAG.toString().equalsIgnoreCase(tag)) {
            structureTag = StructureTag.P;
        } else if (MarkupStrings.TEXT_TAG.toString().equalsIgnoreCase(tag)) {
            structureTag = StructureTag.P;
        }

        addStructElement(structureTag, elemId, null, styleId, x, y, tag);
    }

    public void endStructureBlock() {popStructElement();}


    /**
     * Layout tags push no structure element, and endStructureBlockClose does nothing in turn.
     */
    public void openLayoutTag(boolean verticalAlignmentBottom, String elemId, float height, float bottomY, String styleId, String tag) {
    }

    public void endStructureBlockClose() {}


    /**
     * "TOC" opens a TOC element; any other tag opens a list element, where the tag string also
     * picks ListNumbering, so "lower-roman" or "i" gives LowerRoman.
     */
    public void openTocEntry(boolean verticalAlignmentBottom, int tocEntryLevel, int entryHeight, String elemId, float x, float y, String styleId, String tag) {
        addStructElement(("TOC".equals(tag)) ? StructureTag.TOC : StructureTag.L, elemId, null, styleId, x, y, tag);
    }

    /**
     * topPtr picks the element: -3 TOCI, -2 Lbl, -1 LBody, anything else LI. The other arguments
     * fill addStructElement's places as they stand: bulletText as T, the font name as Lang, the
     * bullet width and list counter as the Layout size and ref as the list style.
     */
    public void openListItemTag(int topPtr, boolean LIBodyNotLbl, String labelLevel, int tocPageNum, String bulletText, float listNumeralsOrBulletWidth, float listCounter, String listNumeralsOrBulletsFontName, String ref) {
        StructureTag structureTag;
        switch (topPtr) {
            case -3 :
                structureTag = StructureTag.TOCI;
                break;
            case -2 :
                structureTag = StructureTag.Lbl;
                break;
            case -1 :
                structureTag = StructureTag.LBody;
                break;
            default :
                structureTag = StructureTag.LI;
        }
        addStructElement(structureTag, bulletText, null, listNumeralsOrBulletsFontName, listNumeralsOrBulletWidth, listCounter, ref);
    }

    public void closeDocumentPart(TextAlign blockAlignment, boolean isDocMain) {
        popStructElement();
    }

    public void closeTocTag() {popStructElement();}

    /**
     * Opens marked content inside a paragraph-level element. When the current element is not P,
     * Link or a heading, an implicit P is pushed and marked; then a Span, or a Note for tag
     * "note", is begun with MCID verticalPosition and the MCID is recorded as a kid of the current
     * element.
     */
    public void openParagraphTag(String elemId, float width, float X, int verticalPosition, String styleId, String tag) {
        PdfDictionary parent = structStack.peek();
        String structName = parent.get("S").toString();
        if (!(
                structName.equals("/P") ||
                        structName.equals("/Link") ||
                        structName.startsWith("/H")
        )) { // implicit <P>
            addStructElement(StructureTag.P, elemId, null, styleId, width, X, tag);
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }

        // marked-content element inside the paragraph
        openMarkedTag(("note".equals(tag)) ? StructureTag.Note : StructureTag.Span, verticalPosition, styleId);
        // The MCID goes to the element on top of the stack, which is the paragraph, link or
        // heading the span sits in.
        addMcidKid(verticalPosition, false);
    }

    /**
     * Ends the span opened by openParagraphTag, then pops the paragraph if it was opened
     * implicitly, removing its marker first.
     */
    public void closeImplicitSpan(int verticalPosition) {
        closeMarkedTag(StructureTag.Span, verticalPosition);
        PdfDictionary parent = structStack.peek();
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popStructElement();
        }
    }

    /**
     * Opens an inline element. Outside a paragraph or a heading an implicit P is opened first.
     * A non-negative {@code verticalPosition} also opens a marked-content span.
     */
    public void openInlineTag(String elemId, boolean verticalAlignmentBottom, String styleId, float height, float topY, int verticalPosition, String style, String originalTag) {
        // Unlike openParagraphTag, Link does not count as a paragraph here, so an inline element
        // under a link gets its own implicit P.
        PdfDictionary parent = structStack.peek();
        String structName = parent.get("S").toString();
        if (!(
                structName.equals("/P") ||
                        structName.startsWith("/H")
        )) { // implicit <P>
            addStructElement(StructureTag.P, styleId, null, style, height, topY, originalTag);
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }

        // The Link element pushed here becomes the parent for the span, so openParagraphTag below
        // sees /Link on top and adds no second paragraph.
        addLinkElement(styleId, null, style, height, topY, originalTag);
        if (verticalPosition >= 0) {
            openParagraphTag(styleId, height, topY, verticalPosition, style, originalTag);
        }
    }

    /**
     * Mirrors openInlineTag: the span ends first, then the Link element is popped, then an element
     * left on top with the marker is unmarked and popped as well.
     */
    public void closeInlineTag(boolean spanTag, int verticalPosition) {
        if (verticalPosition >= 0) {
            closeImplicitSpan(verticalPosition);
        }
        // close the inline element and an implicit paragraph, if any
        popStructElement();
        PdfDictionary parent = structStack.peek();
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popStructElement();
        }
    }


    /**
     * Starts an artifact marked-content sequence: tags containing "background" become Page
     * artifacts, tags starting with "page" Pagination artifacts, everything else Layout. Nothing
     * is pushed on the structure stack.
     */
    public void openLayoutBlock(String elemId, float height, float topY, String styleId, String tag) {
        StructureTag structureTag = StructureTag.Layout;

        if (tag != null) {
            if (tag.indexOf("background") >= 0) {
                structureTag = StructureTag.Page;
            } else if (tag.startsWith("page")) {
                structureTag = StructureTag.Pagination;
            }
        }
        beginArtifact(structureTag);
    }

    /**
     * Hands the structure tree to completeStructTree once building is done.
     */
    public void finishStructure() {
        completeStructTree();
    }

    /**
     * @param tag       structure type
     * @param mcid      title (T)
     * @param elemId    alternate text (Alt)
     * @param styleId   language (Lang)
     * @param topY      width
     * @param X         height
     * @param ref       list style, or "colspan:rowspan" for table cells
     * @return false if the element was merged into an enclosing figure
     */
    private boolean addStructElement(StructureTag tag, String mcid, String elemId, String styleId, float topY, float X, String ref) {
        // The tree root and the Document element are created on first use, so there is a parent to
        // peek at.
        ensureStructTree();

        PdfDictionary parent = structStack.peek();


        if (tag == StructureTag.Figure && parent.get("S").toString().equals("/Figure")) {
            // no recursion in figures
            if (mcid != null && parent.get("T") == null) {
                // The outer figure keeps its own values; only entries it lacks are filled from the
                // inner one, and nothing is pushed.
                parent.put("T", new PdfString(mcid));
            }
            if (elemId != null && parent.get("Alt") == null) {
                parent.put("Alt", new PdfString(elemId));
            }
            if (styleId != null && parent.get("Lang") == null) {
                parent.put("Lang", new PdfString(styleId));
            }
            return false;
        }
        if (tag == StructureTag.Caption && parent.get("S").toString().equals("/Figure")) {
            // a figure caption becomes the figure's alternate text
            if (mcid != null) {
                parent.put("Alt", new PdfString(mcid));
            }
        }

        // Figures need a paragraph-level parent: when the current element is not P, Link or a
        // heading, an implicit P is pushed first with the same arguments and marked, and the
        // figure becomes its child.
        if (tag == StructureTag.Figure || tag == StructureTag.Figure) {
            String parentTag = parent.get("S").toString();
            if (parentTag.equals("/P") || parentTag.equals("/Link") || parentTag.startsWith("/H")) {
                // OK, we're inside P or Link or HX
            } else { // implicit <P>
                addStructElement(StructureTag.P, mcid, null, styleId, topY, X, ref);
                parent = structStack.peek();
                parent.put("PD4MLComment", new PdfName("ImplicitParagraph"));
            }
        }

        // The new element gets Type and S from the tag name, then the optional T, Alt and Lang.
        PdfDictionary newElemDict = new PdfDictionary(pdfDocument);
        pdfDocument.addObject(newElemDict);
        newElemDict.put("Type", new PdfName("StructElem"));
        newElemDict.put("S", new PdfName(tag.toString()));

        if (mcid != null) {
            newElemDict.put("T", new PdfString(mcid));
        }
        if (elemId != null) {
            newElemDict.put("Alt", new PdfString(elemId));
        }
        if (styleId != null) {
            newElemDict.put("Lang", new PdfString(styleId));
        }


        if (tag == StructureTag.L) {
            String numbering = "Decimal";
            if (ref != null) {
                String textLevel = ref.toString();
                if (textLevel.equals("a") || textLevel.equals("lower-alpha"))
                    numbering = "LowerAlpha";
                else if (textLevel.equals("A") || textLevel.equals("upper-alpha"))
                    numbering = "UpperAlpha";
                else if (textLevel.equals("i") || textLevel.equals("lower-roman"))
                    numbering = "LowerRoman";
                else if (textLevel.equals("I") || textLevel.equals("upper-roman"))
                    numbering = "UpperRoman";
                else if (textLevel.equalsIgnoreCase("disc"))
                    numbering = "Disc";
                else if (textLevel.equalsIgnoreCase("circle"))
                    numbering = "Circle";
                else if (textLevel.equalsIgnoreCase("square"))
                    numbering = "Square";
                else if (textLevel.equalsIgnoreCase("dash"))
                    numbering = "Disc";
                else if (textLevel.equalsIgnoreCase("none"))
                    numbering = "None";
            }
            PdfDictionary attrs = new PdfDictionary(pdfDocument);
            attrs.put("O", new PdfName("List"));
            attrs.put("ListNumbering", new PdfName(numbering));
            newElemDict.put("A", attrs);
        } else if (tag != StructureTag.P && tag != StructureTag.Link) {
            // Elements other than L, P and Link collect attribute dictionaries in an array, which
            // is written only when non-empty.
            PdfArray attrs = new PdfArray(pdfDocument);

            if ((tag == StructureTag.TH || tag == StructureTag.TD) && ref != null) {
                // Table cells read "cols:rows" from ref: "2:3" gives ColSpan 2 and RowSpan 3,
                // values below 1 become 1, and a non-numeric part throws NumberFormatException.
                if (ref.indexOf(':') > 0) {
                    String[] spans = ref.split(":");
                    PdfDictionary spanAttr = new PdfDictionary(pdfDocument);
                    spanAttr.put("O", new PdfName("Table"));
                    spanAttr.put("ColSpan", new PdfNumber(Math.max(1, Integer.parseInt(spans[0]))));
                    spanAttr.put("RowSpan", new PdfNumber(Math.max(1, Integer.parseInt(spans[1]))));
                    attrs.add(spanAttr);
                }
            }

            // The Layout attribute is added only when both sizes are positive, with a BBox from
            // the origin to (topY, X).
            if (topY > 0 && X > 0) {
                PdfDictionary layoutAttr = new PdfDictionary(pdfDocument);
                layoutAttr.put("O", new PdfName("Layout"));
                layoutAttr.put("Width", new PdfReal(topY));
                layoutAttr.put("Height", new PdfReal(X));
                PdfArray bbox = new PdfArray(pdfDocument);
                bbox.add(new PdfNumber(0));
                bbox.add(new PdfNumber(0));
                bbox.add(new PdfReal(topY));
                bbox.add(new PdfReal(X));
                layoutAttr.put("BBox", bbox);

                attrs.add(layoutAttr);

            }

            if (!attrs.isEmpty()) {
                newElemDict.put("A", attrs);
            }
        }

        // Pg is the page current when the element opens, even if its content continues on later
        // pages.
        newElemDict.put("Pg", new PdfReference(currentPage.objectRef, pdfDocument));

        newElemDict.put("P", new PdfReference(parent.objectRef, pdfDocument));

        // The element is appended to the parent's K array, created on demand, and pushed, so it is
        // the parent of what follows until a close method pops it.
        PdfArray parentKid = (PdfArray) parent.get("K");
        if (parentKid == null) { // plug it on the fly
            parentKid = new PdfArray(pdfDocument);
            parent.put("K", parentKid);
        }
        parentKid.add(new PdfReference(newElemDict.objectRef, pdfDocument));
        structStack.push(newElemDict);
        return true;
    }

    /**
     * Wraps a form widget in a Form structure element under the current paragraph-level element,
     * with an OBJR kid pointing at the widget and a parent-tree pair from the widget's
     * StructParent to the element. The widget must already carry StructParent. The element is not
     * pushed, so later content does not nest under it.
     */
    private void addFormElement(PdfDictionary element, String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();
        boolean paragraphAdded = false;

        String tag = tree.get("S").toString();
        // Form fields and dictionaries must sit inside a P or heading element. Otherwise a P is
        // opened here and popped at the end, so the stack depth is unchanged on return. Tag names
        // carry the leading slash, as in "/P".
        if (!tag.equals("/P") && !tag.startsWith("/H")) {
            addStructElement(PageLayout.StructureTag.P, title, null, lang, offsetLeft, offsetTop, altCss);
            paragraphAdded = true;
            tree = structStack.peek();
        }

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Form"));

        if (title != null) {
            structElem.put("T", new PdfString(title));
        }
        if (alt != null) {
            structElem.put("Alt", new PdfString(alt));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        // The page's parent-tree slot, a page-index key with an array, is added if missing, so
        // pages holding only annotations still get one.
        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));
        PdfArray kids = new PdfArray(privateObject);

        PdfDictionary formRef = new PdfDictionary(privateObject);
        formRef.put("Type", new PdfName("OBJR"));
        formRef.put("Pg", tree.get("Pg"));
        formRef.put("Obj", new PdfReference(element.objectId, privateObject));

        kids.add(formRef);
        // The title also becomes the widget's TU, its user-facing name.
        if (title != null) {
            element.put("TU", new PdfString(title));
        }

        // Key and value are appended as a pair, keeping the Nums array alternating.
        nums.add((PdfNumber) element.get("StructParent"));
        nums.add(new PdfReference(structElem.objectId, privateObject));

        structElem.put("K", kids);
        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        PdfArray treeKids = (PdfArray) tree.get("K");
        if (treeKids == null) {
            tree.put("K", treeKids = new PdfArray(privateObject));
        }
        treeKids.add(new PdfReference(structElem.objectId, privateObject));

        // Tabs /S sets the page's tab order to structure order.
        currentPage.put("Tabs", new PdfName("S"));

        if (paragraphAdded) {
            popStructElement();
        }
    }

    /**
     * Same wiring as addFormElement for an annotation, with S /Annot, the title written as both T
     * and Alt, no TU, and an untitled implicit paragraph when one is needed.
     */
    private void addAnnotationElement(PdfDictionary element, String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();
        boolean paragraphAdded = false;

        String tag = tree.get("S").toString();
        if (!tag.equals("/P") && !tag.startsWith("/H")) {
            addStructElement(PageLayout.StructureTag.P, null, null, lang, offsetLeft, offsetTop, altCss);
            paragraphAdded = true;
            tree = structStack.peek();
        }

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Annot"));

        if (title != null) {
            structElem.put("T", new PdfString(title));
            structElem.put("Alt", new PdfString(title));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));

        PdfArray kids = new PdfArray(privateObject);
        PdfDictionary formRef = new PdfDictionary(privateObject);
        formRef.put("Type", new PdfName("OBJR"));
        formRef.put("Pg", tree.get("Pg"));
        formRef.put("Obj", new PdfReference(element.objectId, privateObject));
        kids.add(formRef);

        nums.add((PdfNumber) element.get("StructParent"));
        nums.add(new PdfReference(structElem.objectId, privateObject));

        structElem.put("K", kids);
        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        PdfArray treeKids = (PdfArray) tree.get("K");
        if (treeKids == null) {
            tree.put("K", treeKids = new PdfArray(privateObject));
        }
        treeKids.add(new PdfReference(structElem.objectId, privateObject));

        currentPage.put("Tabs", new PdfName("S"));

        if (paragraphAdded) {
            popStructElement();
        }
    }

    /**
     * Creates a Link structure element, pushes it, and ties it to the most recent link annotation
     * through an OBJR kid, also filling the annotation's Contents from the title if empty. When
     * that annotation's StructParent key is not yet in the parent tree, the key and the new
     * element are added as a pair and the element is appended to the parent's K. When the key is
     * already mapped, the mapped element is resolved and pushed instead, so pieces of one link
     * share one element.
     */
    private void addLinkElement(String title, String alt, String lang, float offsetLeft, float offsetTop, String altCss) {
        ensureStructTree();
        PdfDictionary tree = structStack.peek();

        PdfDictionary structElem = new PdfDictionary(privateObject);
        privateObject.register(structElem);
        structElem.put("Type", new PdfName("StructElem"));
        structElem.put("S", new PdfName("Link"));
        if (title != null) {
            structElem.put("T", new PdfString(title));
        }
        if (alt != null) {
            structElem.put("Alt", new PdfString(alt));
        }
        if (lang != null) {
            structElem.put("Lang", new PdfString(lang));
        }

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageKey = new PdfNumber(currentPage.pageList);
        PdfArray parentDictList = (PdfArray) nums.find(pageKey);
        if (parentDictList == null) {
            nums.add(pageKey);
            nums.add((PdfObject) new PdfArray(privateObject));
        }

        boolean kidsAdded = true;

        structElem.put("P", new PdfReference(tree.objectId, privateObject));
        structElem.put("Pg", new PdfReference(currentPage.objectId, privateObject));

        PdfArray kids = new PdfArray(privateObject);
        structElem.put("K", kids);

        PdfNumber structParentKey;

        if (dictionaries != null) {
            PdfDictionary annotation = dictionaries.get(dictionaries.size() - 1);

            PdfReference fieldRef = new PdfReference(annotation.objectId, privateObject);

            PdfDictionary formRef = new PdfDictionary(privateObject);
            privateObject.register(formRef);
            formRef.put("Type", new PdfName("OBJR"));
            formRef.put("Pg", tree.get("Pg"));
            formRef.put("Obj", fieldRef);

            kids.add(new PdfReference(formRef.objectId, privateObject));

            if (title != null && annotation.get("Contents") == null) {
                annotation.put("Contents", new PdfString(title));
            }

            structParentKey = (PdfNumber) annotation.get("StructParent");
            PdfObject refObjects = nums.find(structParentKey);

            if (refObjects == null) {
                nums.add(structParentKey);
                nums.add(new PdfReference(structElem.objectId, privateObject));
                kidsAdded = false;
            } else {
                try {
                    structElem = (PdfDictionary) privateObject.resolve(refObjects);
                } catch (PdfParseException ex) {
                    // an unresolvable reference keeps the newly created element
                }
            }
        }

        if (!kidsAdded) {
            PdfArray treeKids = (PdfArray) tree.get("K");
            if (treeKids == null) {
                tree.put("K", treeKids = new PdfArray(privateObject));
            }
            treeKids.add(new PdfReference(structElem.objectId, privateObject));
        }

        currentPage.put("Tabs", new PdfName("S"));

        structStack.push(structElem);
    }

    /**
     * Records mcidKid as a kid of the current element and appends a reference to that element to
     * the page's parent-tree array. The array is indexed by MCID, so MCIDs on one page must reach
     * this method in order 0, 1, 2 and so on without gaps; a negative MCID is ignored.
     */
    private void addMcidKid(int mcidKid, boolean child) {
        if (mcidKid < 0)
            return;

        ensureStructTree();
        PdfDictionary tree = structStack.peek();

        PdfArray kids = (PdfArray) tree.get("K");
        if (kids == null) {
            kids = new PdfArray(privateObject);
            tree.put("K", kids);
        }
        kids.add(new PdfNumber(mcidKid));

        PdfArray nums = (PdfArray) currentObject.get("Nums");
        PdfNumber pageNum = new PdfNumber(currentPage.pageList);
        PdfArray list = (PdfArray) nums.find(pageNum);
        if (list == null) {
            nums.add(pageNum);
            list = new PdfArray(privateObject);
            nums.add((PdfObject) list);
        }
        // ParentTreeNextKey is raised to one past the highest page index seen: after a kid on page
        // index 3 it reads 4.
        if (currentPage.pageList + 1 > this.parentTreeNextKey.value) {
            this.parentTreeNextKey.value = currentPage.pageList + 1;
        }
        list.add(new PdfReference(tree.objectId, privateObject));
    }

    /**
     * Pops the current element; a null stack is ignored.
     */
    private void popStructElement() {
        if (structStack == null) {
            return;
        }
        // Opens and closes must balance: popping past the root, or peeking at an emptied stack,
        // throws EmptyStackException.
        structStack.pop();
        if (structStack == null) {
            return;
        }
        // elements marked as comment placeholders are popped along with their child
        PdfDictionary tree = structStack.peek();
        if (tree.get("PD4MLComment") != null) {
            tree.remove("PD4MLComment");
            popStructElement();
        }
    }

    /**
     * Builds the tree skeleton on first use: a StructTreeRoot referenced from the catalog,
     * MarkInfo with Marked true, an empty ParentTree, ParentTreeNextKey at -1 and a Document
     * element as the root's only kid. Both are pushed, root first, so the Document element is the
     * first parent; currentPage must exist because it becomes the Document's Pg.
     */
    protected void ensureStructTree() {
        if (structStack == null) {
            structStack = new Stack<>();
            PdfDictionary structTreeRoot;
            PdfDictionary structDoc;

            structTreeRoot = new PdfDictionary(privateObject);
            privateObject.register(structTreeRoot);
            structTreeRoot.put("Type", new PdfName("StructTreeRoot"));
            catalog.put("StructTreeRoot", new PdfReference(structTreeRoot.objectId, privateObject));

            PdfDictionary markInfo = new PdfDictionary(privateObject);
            markInfo.put("Marked", new PdfBoolean(true));
            markInfo.put("Suspects", new PdfBoolean(false));
            catalog.put("MarkInfo", markInfo);

            currentObject = new PdfDictionary(privateObject);
            PdfArray arrayObj = new PdfArray(privateObject);
            currentObject.put("Nums", arrayObj);
            structTreeRoot.put("ParentTree", currentObject);

            parentTreeNextKey = new PdfNumber(-1);
            structTreeRoot.put("ParentTreeNextKey", parentTreeNextKey);
            structDoc = new PdfDictionary(privateObject);
            privateObject.register(structDoc);
            structDoc.put("Type", new PdfName("StructElem"));
            structDoc.put("S", new PdfName("Document"));
            structDoc.put("P", new PdfReference(structTreeRoot.objectId, privateObject));
            structDoc.put("Pg", new PdfReference(currentPage.objectId, privateObject));

            PdfArray kids = new PdfArray(privateObject);
            kids.add(new PdfReference(structDoc.objectId, privateObject));
            structTreeRoot.put("K", kids);

            structStack.push(structTreeRoot);
            structStack.push(structDoc);
        }
    }

    /**
     * Opens a marked-content sequence only for Span, Figure, Note and Link; other tags write
     * nothing. A Span with MCID 4 writes "/Span<</MCID 4", then "/Lang" and the PdfString form of
     * lang when one is given, and ">>BDC".
     */
    private void beginMarkedContent(PageLayout.StructureTag tag, int mcid, String lang) {
        if (needsMarkedContent(tag)) {
            currentPage.append("/");
            currentPage.append(tag.toString());
            currentPage.append("<<");
            currentPage.append("/MCID " + mcid);
            if (lang != null) {
                currentPage.append("/Lang" + new PdfString(lang));
            }
            currentPage.append(">>BDC\n");
        }
    }

    /**
     * Writes an Artifact sequence whose Type is the tag's name, for example
     * "/Artifact<</Type/Pagination>>BDC".
     */
    private void beginArtifact(PageLayout.StructureTag tag) {
        currentPage.append("/");
        currentPage.append(PageLayout.StructureTag.Artifact.toString());
        currentPage.append("<<");
        currentPage.append("/Type/" + tag.toString());
        currentPage.append(">>BDC\n");
    }

    /**
     * Protected, so a subclass can override the set of tags that get BDC operators.
     */
    protected boolean needsMarkedContent(PageLayout.StructureTag tag) {
        return tag == PageLayout.StructureTag.Span ||
                tag == PageLayout.StructureTag.Figure ||
                tag == PageLayout.StructureTag.Note ||
                tag == PageLayout.StructureTag.Link;
    }

    /**
     * The text after EMC is a PDF comment, so the newline that follows is needed to end it before
     * the next operator.
     */
    private void endArtifact() {
        currentPage.append("EMC % Artifact");
        currentPage.append("\n");
    }

    /**
     * Same as endArtifact, with the MCID carried in the trailing comment.
     */
    private void endMarkedContent(PageLayout.StructureTag tag, int mcid) {
        currentPage.append("EMC % MCID:" + mcid);
        currentPage.append("\n");
    }

    /**
     * Writes a bare EMC closing the sequence begun by beginMarkedContent; the tag does not appear
     * in the output.
     */
    private void endTaggedSection(PageLayout.StructureTag tag){
        currentPage.append("EMC %");
        currentPage.append("\n");
    }
}
