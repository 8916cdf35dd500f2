package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedResource;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontEncoding;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.render.ElementRender;
import com.melvatro.html.doc.render.to.GradientFill;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.TransformConstants;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfWriterBase;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfItem;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.rtf.RtfTableCell;
import com.melvatro.util.PdfTextUtils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Holds writer-wide state on top of PdfWriterBase. The caches below belong to the writer, not to a
 * page, so resources made for one page are reused later, while registerImage and getGStateName add
 * them again to each page's resources. Most methods assume currentPage is set; writeDiagnostics
 * and setOpacity are the ones that check it for null.
 */
public class PdfPageWriter
        extends PdfWriterBase {
    private static final String resourcesIconPath = "java:/resources/icons/";
    /**
     * Opening xpacket processing instruction; buildXmpMetadata puts it before the x:xmpmeta
     * element and metaClose after it, so the generated XMP sits inside one packet.
     */
    private static final String metaHeader = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";
    /**
     * Closing packet marker, appended as the last text of the generated metadata.
     */
    private static final String metaClose = "<?xpacket end=\"w\"?>";
    private static final String customKey = "PD4MLComment";

    /**
     * Supplies the embedFonts and subsetFonts switches that setFont passes to new standard-font
     * resources, and the resourceLoader that loadImage uses for images and addMetadata for its
     * properties.
     */
    public FontCache fontCache;
    /**
     * Image XObjects keyed by generated resource name ("img" plus resourceCounter); registerImage
     * also stores soft masks here under their own names, so a lookup by name can return either
     * kind.
     */
    protected HashMap<String, ImageResource> imageResources;
    /**
     * Shared counter behind generated names for images, soft masks, patterns, gradients,
     * watermarks and unnamed form fields; every use post-increments it, so no generated name
     * repeats within one writer.
     */
    protected int resourceCounter;
    /**
     * One ExtGState dictionary per alpha value, created on first use by getGStateName and shared
     * by every later page that uses the same alpha; null until the first opacity change.
     */
    private HashMap<Integer, PdfDictionary2> graphicsStates;
    /**
     * Destination arrays keyed by anchor name without the leading '#'. getDestination may create
     * an empty array when a link or outline refers to an anchor before it is placed;
     * addFitDestination fills that same array later, so references made earlier reach the final
     * target.
     */
    private HashMap<String, PdfArray> destinations;
    /**
     * Link annotations in creation order; beginLink always connects the newest one to its Link
     * structure element, so addLinkAnnotation has to run before the matching beginParagraphSpan.
     */
    private ArrayList<PdfDictionary2> linkAnnotations;
    /**
     * Font last passed to setFont; drawText reads its encoding, size, style flags and kerning from
     * here, so setFont has to be called before the first drawText.
     */
    private FontHolder currentFont;
    /**
     * Font resource dictionaries keyed by font name; setFont and getFontRef create each one once,
     * and createWidgetAppearance expects the form font to be present here.
     */
    private HashMap<String, FontResource> fontResources;
    /**
     * Suffix counter for fonts that arrive without a name; setFont names them f0, f1 and so on.
     */
    protected int fontCounter;
    /**
     * Last positive width given to setLineWidth. Stroked shapes are shifted by half of it,
     * drawBorderPath uses its integer half, and setDashStyle derives dash lengths from it.
     */
    private float lineWidth = 1.0f;
    /**
     * Alpha last applied through setColor; it starts at 255, so opaque colors write no graphics
     * state until a translucent one has been used.
     */
    private int currentAlpha;
    /**
     * Most recent color passed to setColor; stored after its operators are written.
     */
    private RgbColor currentColor;
    /**
     * Count of q operators minus Q operators written through saveGraphicsState and
     * restoreGraphicsState; q/Q pairs written directly into content by other methods are not
     * counted.
     */
    private int saveDepth;
    /**
     * Renderer that owns this writer: its messages list receives conformance notices, its
     * hasBookmark and hasAnchor decide whether destinations are built, and its title, authors,
     * keywords and description feed the XMP metadata.
     */
    private PdfRenderer renderer;
    /**
     * Content that currentPage pointed to before beginWatermark redirected it; endWatermark and
     * restoreContent put it back. Only one level is kept, so watermark sections must not be
     * nested.
     */
    protected PageContent savedStream;
    /**
     * Created on the first formatPdfDate call and reused, so every date this writer formats shows
     * the same instant.
     */
    private GregorianCalendar calendar;
    /**
     * Map of custom document properties with String keys and values, which buildXmpMetadata casts;
     * when non-null, addMetadata writes a metadata stream even outside PDF/A and PDF/UA modes.
     */
    protected HashMap customInfo;
    /**
     * Elements that already received an outline entry; addOutline skips an element the second
     * time, using the element's equals and hashCode.
     */
    private HashSet<ElementRender> renderedElements;
    /**
     * Open structure elements: StructTreeRoot at the bottom, the Document element above it, and
     * the element that new kids attach to at the top. Null until ensureStructTree runs.
     */
    private Stack<PdfDictionary2> structStack;
    /**
     * The same PdfNumber object stored in the structure tree root, so changing its value in
     * addMarkedContent updates the root entry without storing it again.
     */
    private PdfNumber parentTreeNextKey;
    /**
     * Parent tree dictionary whose Nums array alternates integer keys and values: page keys map to
     * arrays of elements indexed by marked-content ID, and annotation StructParent keys map
     * directly to one element.
     */
    private PdfDictionary2 parentTree;

    /**
     * Compression is switched on and the tracked alpha starts opaque. The mode string is compared
     * case-sensitively: "pdfa" sets pdfA, "pdfua" sets pdfUa, and any other value, including null,
     * leaves both false, so the constructor sets at most one of the two flags.
     */
    public PdfPageWriter(String objectKey, final String inMode, FontCache inFontCache, final PdfRenderer inPdfRenderer) {
        super(objectKey);
        imageResources = new HashMap<String, ImageResource>();
        fontResources = new HashMap<String, FontResource>();
        compressed = true;
        currentAlpha = 255;
        fontCache = inFontCache;
        renderer = inPdfRenderer;
        if ("pdfa".equals(inMode)) {
            pdfA = true;
        } else {
            if ("pdfua".equals(inMode)) {
                pdfUa = true;
            }
        }
    }

    /**
     * Hands the matrix to currentPage.concatMatrix, so it goes into whatever content currentPage
     * is at the time, including a watermark form.
     */
    public final void transform(final double[] m) {
        currentPage.concatMatrix(m);
    }

    /**
     * Embeds free text in the page content as PDF comment lines, which viewers skip. Null or blank
     * input, or no open page, writes nothing.
     */
    public void writeDiagnostics(String s) {
        if (currentPage != null) {
            if (s != null) {
                if (s.trim().length() != 0) {
                    s = "\nMELVATRO DIAGS" + "\n" + "\n" + s.trim();
                    // Every line break becomes a break followed by "%  ", so each line starts a
                    // comment: input "a\nb" becomes a break, then "%  " plus the header, a "%  "
                    // blank line, "%  a" and "%  b"; the two breaks added next end the last
                    // comment before later operators.
                    s = s.replaceAll("\n", "\n%  ");
                    s = s + "\n" + "\n";
                    currentPage.writeContent(s);
                }
            }
        }
    }

    /**
     * Writes one text object for text at (x, y), splitting it at line breaks into successive
     * lines. Standard fonts go through the font's encoding and are written as hex strings; other
     * fonts are first mapped to single-byte codes and written as hex when kerned or as a literal
     * string when not. Null or whitespace-only text writes nothing.
     */
    public final void drawText(float x, final float y, String text) {
        if (text != null) {
            if (text.trim().length() != 0) {
                StringBuilder pdfCmd = new StringBuilder();
                // Standard fonts: the text is converted by the font encoding when that encoding
                // asks for conversion, and passed to markUsed before any string is built.
                if (currentFont.isStandard()) {
                    FontEncoding fontEncoding = currentFont.encoding;
                    if (fontEncoding != null && fontEncoding.needsConversion()) {
                        text = fontEncoding.convert(text);
                    }
                    currentFont.markUsed(text);
                    StringBuilder buf = new StringBuilder();
                    // Kerning adjustments per character index; null means the font supplies none
                    // for this text and the plain Tj form is used.
                    int[] kern = currentFont.getKerning(text);
                    if (kern == null || text.length() <= 0) {
                        buf.append("<");
                        // StringTokenizer never returns empty tokens, so several consecutive
                        // breaks move down only one line rather than one per break.
                        StringTokenizer tok = new StringTokenizer(text, "\n");
                        boolean first = true;
                        String currentLine;
                        while (tok.hasMoreTokens()) {
                            if (!first) {
                                // Before every line except the first, the open string is shown and
                                // TD moves to a new line fontSize away, e.g. 0 and minus 12 for a
                                // 12-unit font, before the next string opens.
                                buf.append("> Tj\n\t0 -" + formatFloat(currentFont.fontSize)).append(" TD\n\t<");
                            }
                            currentLine = tok.nextToken();
                            if (currentLine.length() < 1) {
                                continue;
                            }
                            buf.append(currentFont.encoding.encodeHex(currentLine));
                            first = false;
                        }
                        buf.append(">");
                    } else {
                        // Kerned form: each line becomes a TJ array in which hex runs alternate
                        // with numeric adjustments.
                        buf.append("[");
                        StringTokenizer tok = new StringTokenizer(text, "\n");
                        boolean first = true;
                        while (tok.hasMoreTokens()) {
                            if (!first) {
                                buf.append("] TJ\n\t0 -" + formatFloat(currentFont.fontSize)).append(" TD\n\t[");
                            }
                            final String currentLine = tok.nextToken();
                            if (currentLine.length() < 1) {
                                continue;
                            }
                            final char[] ca = currentLine.toCharArray();
                            // Sized at four slots per character to hold the opening bracket, the
                            // hex runs, the kern numbers and the closing bracket.
                            final String[] pieces = new String[ca.length * 4];
                            int n = 0;
                            pieces[n] = "<";
                            n++;
                            for (int i = 0; i < ca.length; ++i) {
                                // A null slot means a new run starts with this character;
                                // otherwise the character extends the open run.
                                if (pieces[n] == null) {
                                    pieces[n] = "" + ca[i];
                                } else {
                                    final String[] array = pieces;
                                    final int n2 = n;
                                    array[n2] += ca[i];
                                }
                                // A non-zero kern after character i closes the run as hex and
                                // inserts the negated value between brackets. Trace "AV" with kern
                                // {80, 0}: "<", hex(A), ">-80<", then hex(V) and ">" give
                                // <hex(A)>-80<hex(V)>.
                                if (kern[i] != 0) {
                                    pieces[n] = currentFont.encoding.encodeHex(pieces[n]);
                                    ++n;
                                    pieces[n] = ">" + -kern[i] + "<";
                                    ++n;
                                }
                            }
                            // The trailing run is encoded and the closing bracket added; the copy
                            // loop includes index n because that bracket sits at n.
                            pieces[n] = currentFont.encoding.encodeHex(pieces[n]);
                            ++n;
                            pieces[n] = ">";
                            for (int i = 0; i <= n; ++i) {
                                buf.append(pieces[i]);
                            }
                            first = false;
                        }
                        buf.append("]");
                    }
                    // The cm with a y scale of -1 and offset y mirrors the vertical axis about y,
                    // the same way drawImage uses a negative height, and Td then sets x on that
                    // baseline. Everything sits inside q/Q, so matrix, font and render settings
                    // made here do not reach later drawing.
                    pdfCmd
                            .append("q\n\t")
                            .append("1 0 0 -1 0 ")
                            .append(y)
                            .append(" cm\n\t")
                            .append("BT\n\t")
                            .append(x)
                            .append(" ")
                            .append(0)
                            .append(" Td\n\t")
                            .append("/")
                            .append(currentFont.getName())
                            .append(" ")
                            .append(formatFloat(currentFont.fontSize))
                            .append(" Tf\n\t");
                    // Synthetic italic: Tm with a horizontal shear of 0.21256 per unit of height
                    // slants the glyphs; since Tm replaces the text matrix, x is given again in
                    // it.
                    if (currentFont.italic) {
                        pdfCmd.append("1 0 0.21256 1 " + x + " " + 0 + " Tm\n\t");
                    }
                    // Synthetic bold: render mode 2 fills and strokes the glyph outlines with a
                    // stroke width of fontSize/40, e.g. 0.3 for size 12, which thickens the
                    // letters.
                    if (currentFont.bold) {
                        float lineWidth = currentFont.fontSize / 40.0f;
                        pdfCmd.append("2 Tr\n\t");
                        pdfCmd.append(formatFloat(lineWidth));
                        pdfCmd.append(" w\n\t");
                    }
                    pdfCmd.append(buf.toString());
                    // A non-null kern means buf holds bracketed TJ arrays; otherwise it holds
                    // angle-bracket strings shown with Tj.
                    if (kern != null) {
                        pdfCmd.append(" TJ\n\t");
                    } else {
                        pdfCmd.append(" Tj\n\t");
                    }
                    // line breaks would end the content stream comment
                    pdfCmd.append("% " + text.replace('\n', ' ').replace('\r', ' ') + "\n\t");
                    // Undoes the bold and italic settings inside the text object; the outer Q then
                    // restores the graphics state as a whole.
                    if (currentFont.bold) {
                        pdfCmd.append("0 Tr\n\t1 w\n\t");
                    }
                    if (currentFont.italic) {
                        pdfCmd.append("1 0 0 1 0 0 Tm\n\t");
                    }
                    pdfCmd.append("ET\n").append("Q\n");
                } else {
                    // Non-standard fonts: characters are mapped to single-byte codes before being
                    // written, either as hex runs through the font or as a literal string.
                    try {
                        char[] ca = text.toCharArray();
                        StringBuilder textBuf = new StringBuilder();
                        final int[] kern = currentFont.getKerning(text);
                        // Kerned path: first rewrites the characters in place, then builds TJ
                        // arrays the same way as the standard branch but with the font's own
                        // encodeHex.
                        if (kern != null && text.length() > 0) {
                            boolean changed = false;
                            // Per character: U+0402 becomes 0x88, the listed space and
                            // direction-mark characters become a plain space, and the numero sign
                            // becomes superscript one.
                            for (int i = 0; i < ca.length; ++i) {
                                switch (ca[i]) {
                                    case '\u0402': {
                                        ca[i] = (char) 0x88;
                                        changed = true;
                                        break;
                                    }
                                    case '\u2002':
                                    case '\u2003':
                                    case '\u2009':
                                    case '\u200E':
                                    case '\u200F': {
                                        ca[i] = ' ';
                                        changed = true;
                                        break;
                                    }
                                    case '\u2116': {
                                        ca[i] = '\u00b9'; // numero sign replaced with superscript 1
                                        changed = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // Any character that windows-1252 encodes as one byte of 0x80 or
                                // above, a negative Java byte, is replaced by that byte value,
                                // e.g. the euro sign becomes 0x80; characters windows-1252 cannot
                                // encode come back as a positive replacement byte and stay
                                // unchanged.
                                final byte[] bb = new String("" + ca[i]).getBytes("WINDOWS-1252");
                                if (bb.length > 0 && bb[0] < 0) {
                                    ca[i] = (char) (0xFF & bb[0]);
                                    changed = true;
                                }
                            }
                            // Every replacement above swaps one character for one, so the kerning
                            // array computed from the original text still lines up index for index
                            // with the rewritten text.
                            if (changed) {
                                text = new String(ca);
                            }
                            textBuf.append("[");
                            StringTokenizer tok = new StringTokenizer(text, "\n");
                            boolean first = true;
                            while (tok.hasMoreTokens()) {
                                if (!first) {
                                    textBuf.append("] TJ\n\t0 -" + formatFloat(currentFont.fontSize)).append(" TD\n\t[");
                                }
                                final String currentLine = tok.nextToken();
                                if (currentLine.length() < 1) {
                                    continue;
                                }
                                final char[] array2 = currentLine.toCharArray();
                                final String[] pieces = new String[array2.length * 4];
                                int n = 0;
                                pieces[n] = "<";
                                ++n;
                                for (int i = 0; i < array2.length; ++i) {
                                    if (pieces[n] == null) {
                                        pieces[n] = "" + array2[i];
                                    } else {
                                        final String[] array3 = pieces;
                                        final int n2 = n;
                                        array3[n2] += array2[i];
                                    }
                                    if (kern[i] != 0) {
                                        pieces[n] = currentFont.encodeHex(pieces[n]);
                                        ++n;
                                        pieces[n] = ">" + -kern[i] + "<";
                                        ++n;
                                    }
                                }
                                pieces[n] = currentFont.encodeHex(pieces[n]);
                                ++n;
                                pieces[n] = ">";
                                for (int i = 0; i <= n; ++i) {
                                    textBuf.append(pieces[i]);
                                }
                                first = false;
                            }
                            textBuf.append("]");
                        } else {
                            // Unkerned path: the text is converted to PDFDocEncoding and written
                            // as one literal string, with bytes of 0x80 and above written as octal
                            // escapes.
                            final char[] array2 = PdfTextUtils.toPdfDocEncoding(text).toCharArray();
                            for (int i = 0; i < array2.length; ++i) {
                                // limp marks characters handled by the switch; b holds the byte to
                                // write for them, and 0 means write nothing.
                                boolean limp = false;
                                int b = 0;
                                switch (array2[i]) {
                                    case '\u0402': {
                                        b = 0x88;
                                        limp = true;
                                        break;
                                    }
                                    case '\u2002':
                                    case '\u2003':
                                    case '\u2009':
                                    case '\u200E':
                                    case '\u200F': {
                                        // No break here: the space characters fall through into
                                        // the next cases and also set limp, so they are written as
                                        // byte 32.
                                        b = 32;
                                    }
                                    // Zero-width non-joiner and joiner keep b at 0, so they are
                                    // dropped from the output.
                                    case '\u200C':
                                    case '\u200D': {
                                        limp = true;
                                        break;
                                    }
                                    case '\u2116': {
                                        b = 0xB9; // numero sign replaced with superscript 1
                                        limp = true;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // Writes the mapped byte as an octal escape: 32 becomes \40, 0x88
                                // becomes \210 and 0xB9 becomes \271.
                                if (limp && b != 0) {
                                    textBuf.append("\\" + Integer.toOctalString(0xFF & b));
                                }
                                if (!limp) {
                                    // Characters not handled by the switch: a windows-1252 byte of
                                    // 0x80 or above is escaped the same way (the euro sign gives
                                    // \200); a line feed, byte 10, closes the string, moves down
                                    // fontSize and opens a new one; anything else is copied as it
                                    // is.
                                    byte[] bb = new String("" + array2[i]).getBytes("WINDOWS-1252");
                                    if (bb.length > 0 && bb[0] < 0) {
                                        textBuf.append("\\" + Integer.toOctalString(0xFF & bb[0]));
                                    } else {
                                        if (bb[0] == 10) {
                                            textBuf.append(") Tj\n\t0 -" + formatFloat(currentFont.fontSize)).append(" TD\n\t(");
                                        } else {
                                            textBuf.append(array2[i]);
                                        }
                                    }
                                }
                            }
                        }
                        pdfCmd
                                .append("q\n\t")
                                .append("1 0 0 -1 0 ")
                                .append(y)
                                .append(" cm\n\t")
                                .append("BT\n\t")
                                .append(x)
                                .append(" ")
                                .append(0)
                                .append(" Td\n\t")
                                .append("/")
                                .append(currentFont.getName())
                                .append(" ")
                                .append(formatFloat(currentFont.fontSize))
                                .append(" Tf\n\t");
                        // The kerned text already carries its brackets; the literal text gets its
                        // parentheses here.
                        if (kern != null && text.length() > 0) {
                            pdfCmd.append(textBuf.toString()).append(" TJ\n\t");
                        } else {
                            pdfCmd.append("(").append(textBuf.toString()).append(") Tj\n\t");
                        }
                        pdfCmd.append("ET\n").append("Q\n");
                    } catch (UnsupportedEncodingException err) {
                        err.printStackTrace(System.err);
                    }
                }
                // One write per call keeps the whole q ... Q block together in the page content.
                currentPage.writeContent(pdfCmd.toString());
            }
        }
    }

    /**
     * Makes inFont the current font and selects its resource on the current page, creating and
     * registering that resource the first time a font name is seen. A null font is ignored and the
     * previous current font stays.
     */
    public void setFont(final FontHolder inFont) {
        if (inFont == null) {
            return;
        }
        String key = inFont.getName();
        if (key == null) {
            // Unnamed fonts get f0, f1 and so on; the name is stored back into the FontHolder so
            // later calls with the same holder find its resource.
            key = "f" + fontCounter++;
            inFont.setName(key);
        }
        // Resources are keyed by name only, so a second FontHolder with an existing name reuses
        // the first holder's resource.
        FontResource fontResource = fontResources.get(key);
        if (fontResource == null) {
            // Standard fonts take the fontCache embed and subset switches; other fonts get a plain
            // FontResource, and in PDF/A or PDF/UA mode status message 2 is added each time such a
            // font is first registered.
            if (inFont.isStandard()) {
                final Type1FontResource stdFontResource = new Type1FontResource(objectStore, inFont, fontCache.embedFonts, fontCache.subsetFonts);
                fontResource = stdFontResource;
            } else {
                final FontResource nonStdFontResource = new FontResource(objectStore, inFont);
                if (pdfUa | pdfA) {
                    renderer.messages.add(StatusMessage.getMessage(2, null));
                }
                fontResource = nonStdFontResource;
            }
            objectStore.addObject(fontResource);
            fontResources.put(key, fontResource);
        }
        // currentFont changes even when the resource came from the cache, and the page is told to
        // use that resource.
        currentFont = inFont;
        currentPage.setFont(fontResource);
    }

    /**
     * Builds an Encoding dictionary whose Differences array assigns glyph names to codes, and
     * registers it as an indirect object. In a Differences array a number sets the code of the
     * name right after it and each further name takes the next code: 24 is breve, 25 caron, up to
     * 31 tilde; then 39 quotesingle, 96 grave, and from 128 bullet onward. addFormField uses it
     * once per document for the AcroForm default resources.
     */
    private PdfDictionary2 createEncodingDictionary(ObjectStore objectStore) {
        final PdfDictionary2 encoding = new PdfDictionary2(objectStore);
        encoding.put("Type", new PdfName("Encoding"));
        final PdfArray differences = new PdfArray(objectStore);
        differences.add(new PdfNumber(24));
        differences.add(new PdfName("breve"));
        differences.add(new PdfName("caron"));
        differences.add(new PdfName("circumflex"));
        differences.add(new PdfName("dotaccent"));
        differences.add(new PdfName("hungarumlaut"));
        differences.add(new PdfName("ogonek"));
        differences.add(new PdfName("ring"));
        differences.add(new PdfName("tilde"));
        differences.add(new PdfNumber(39));
        differences.add(new PdfName("quotesingle"));
        differences.add(new PdfNumber(96));
        differences.add(new PdfName("grave"));
        differences.add(new PdfNumber(128));
        differences.add(new PdfName("bullet"));
        differences.add(new PdfName("dagger"));
        differences.add(new PdfName("daggerdbl"));
        differences.add(new PdfName("ellipsis"));
        differences.add(new PdfName("emdash"));
        differences.add(new PdfName("endash"));
        differences.add(new PdfName("florin"));
        differences.add(new PdfName("fraction"));
        differences.add(new PdfName("guilsinglleft"));
        differences.add(new PdfName("guilsinglright"));
        differences.add(new PdfName("minus"));
        differences.add(new PdfName("perthousand"));
        differences.add(new PdfName("quotedblbase"));
        differences.add(new PdfName("quotedblleft"));
        differences.add(new PdfName("quotedblright"));
        differences.add(new PdfName("quoteleft"));
        differences.add(new PdfName("quoteright"));
        differences.add(new PdfName("quotesinglbase"));
        differences.add(new PdfName("trademark"));
        differences.add(new PdfName("fi"));
        differences.add(new PdfName("fl"));
        differences.add(new PdfName("Lslash"));
        differences.add(new PdfName("OE"));
        differences.add(new PdfName("Scaron"));
        differences.add(new PdfName("Ydieresis"));
        differences.add(new PdfName("Zcaron"));
        differences.add(new PdfName("dotlessi"));
        differences.add(new PdfName("lslash"));
        differences.add(new PdfName("oe"));
        differences.add(new PdfName("scaron"));
        differences.add(new PdfName("zcaron "));
        differences.add(new PdfNumber(160));
        differences.add(new PdfName("Euro"));
        differences.add(new PdfNumber(164));
        differences.add(new PdfName("currency"));
        differences.add(new PdfNumber(166));
        differences.add(new PdfName("brokenbar"));
        differences.add(new PdfNumber(168));
        differences.add(new PdfName("dieresis"));
        differences.add(new PdfName("copyright"));
        differences.add(new PdfName("ordfeminine"));
        differences.add(new PdfNumber(172));
        differences.add(new PdfName("logicalnot"));
        // .notdef takes code 173: 172 is logicalnot, so it falls between logicalnot and registered
        // at 174.
        differences.add(new PdfName(".notdef"));
        differences.add(new PdfName("registered"));
        differences.add(new PdfName("macron"));
        differences.add(new PdfName("degree"));
        differences.add(new PdfName("plusminus"));
        differences.add(new PdfName("twosuperior"));
        differences.add(new PdfName("threesuperior"));
        differences.add(new PdfName("acute"));
        differences.add(new PdfName("mu"));
        differences.add(new PdfNumber(183));
        differences.add(new PdfName("periodcentered"));
        differences.add(new PdfName("cedilla"));
        differences.add(new PdfName("onesuperior"));
        differences.add(new PdfName("ordmasculine"));
        differences.add(new PdfNumber(188));
        differences.add(new PdfName("onequarter"));
        differences.add(new PdfName("onehalf"));
        differences.add(new PdfName("threequarters"));
        differences.add(new PdfNumber(192));
        differences.add(new PdfName("Agrave"));
        differences.add(new PdfName("Aacute"));
        differences.add(new PdfName("Acircumflex"));
        differences.add(new PdfName("Atilde"));
        differences.add(new PdfName("Adieresis"));
        differences.add(new PdfName("Aring"));
        differences.add(new PdfName("AE"));
        differences.add(new PdfName("Ccedilla"));
        differences.add(new PdfName("Egrave"));
        differences.add(new PdfName("Eacute"));
        differences.add(new PdfName("Ecircumflex"));
        differences.add(new PdfName("Edieresis"));
        differences.add(new PdfName("Igrave"));
        differences.add(new PdfName("Iacute"));
        differences.add(new PdfName("Icircumflex"));
        differences.add(new PdfName("Idieresis"));
        differences.add(new PdfName("Eth"));
        differences.add(new PdfName("Ntilde"));
        differences.add(new PdfName("Ograve"));
        differences.add(new PdfName("Oacute"));
        differences.add(new PdfName("Ocircumflex"));
        differences.add(new PdfName("Otilde"));
        differences.add(new PdfName("Odieresis"));
        differences.add(new PdfName("multiply"));
        differences.add(new PdfName("Oslash"));
        differences.add(new PdfName("Ugrave"));
        differences.add(new PdfName("Uacute"));
        differences.add(new PdfName("Ucircumflex"));
        differences.add(new PdfName("Udieresis"));
        differences.add(new PdfName("Yacute"));
        differences.add(new PdfName("Thorn"));
        differences.add(new PdfName("germandbls"));
        differences.add(new PdfName("agrave"));
        differences.add(new PdfName("aacute"));
        differences.add(new PdfName("acircumflex"));
        differences.add(new PdfName("atilde"));
        differences.add(new PdfName("adieresis"));
        differences.add(new PdfName("aring"));
        differences.add(new PdfName("ae"));
        differences.add(new PdfName("ccedilla"));
        differences.add(new PdfName("egrave"));
        differences.add(new PdfName("eacute"));
        differences.add(new PdfName("ecircumflex"));
        differences.add(new PdfName("edieresis"));
        differences.add(new PdfName("igrave"));
        differences.add(new PdfName("iacute"));
        differences.add(new PdfName("icircumflex"));
        differences.add(new PdfName("idieresis"));
        differences.add(new PdfName("eth"));
        differences.add(new PdfName("ntilde"));
        differences.add(new PdfName("ograve"));
        differences.add(new PdfName("oacute"));
        differences.add(new PdfName("ocircumflex"));
        differences.add(new PdfName("otilde"));
        differences.add(new PdfName("odieresis"));
        differences.add(new PdfName("divide"));
        differences.add(new PdfName("oslash"));
        differences.add(new PdfName("ugrave"));
        differences.add(new PdfName("uacute"));
        differences.add(new PdfName("ucircumflex"));
        differences.add(new PdfName("udieresis"));
        differences.add(new PdfName("yacute"));
        differences.add(new PdfName("thorn"));
        differences.add(new PdfName("ydieresis"));
        encoding.put("Differences", differences);
        objectStore.addObject(encoding);
        return encoding;
    }

    /**
     * Returns the font resource registered under inFont's name, creating one only when missing: a
     * standard font gets an embedded, non-subset Type1 resource, any other font a FontResource
     * built from encRef. In addFormField setFont has already registered the font under the same
     * name, so there the cached entry is what comes back.
     */
    private PdfDictionary2 getFontRef(final PdfIndirectReference encRef, final FontHolder inFont) {
        FontResource fontResource = fontResources.get(inFont.getName());
        if (fontResource == null) {
            if (inFont.isStandard()) {
                final Type1FontResource stdFontResource = new Type1FontResource(objectStore, inFont, true, false);
                fontResource = stdFontResource;
            } else {
                fontResource = new FontResource(objectStore, encRef);
            }
            objectStore.addObject(fontResource);
            fontResources.put(inFont.getName(), fontResource);
        }
        return fontResource;
    }

    /**
     * Builds a Form XObject of width by height whose content sets one fixed RGB color for stroke
     * and fill and fills the whole bounding box, with an identity matrix and the procedure-set
     * resources; the stream is registered in objectStore before it is returned.
     */
    private PdfStream createFillForm(final float width, final float height) {
        final PdfStream result = new PdfStream(objectStore);
        final String pdfCmd = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + width + " " + height + " re\nf\n";
        result.put("Subtype", new PdfName("Form"));
        result.put("FormType", new PdfNumber(1));
        result.put("Type", new PdfName("XObject"));
        final PdfArray bbox = new PdfArray(objectStore);
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfReal(width));
        bbox.add(new PdfReal(height));
        result.put("BBox", bbox);
        final PdfArray matrix = new PdfArray(objectStore);
        matrix.add(new PdfNumber(1));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfNumber(1));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfNumber(0));
        result.put("Matrix", matrix);
        result.put("Resources", createProcSet());
        result.setContent(pdfCmd);
        objectStore.addObject(result);
        return result;
    }

    private final void adjustSaveDepth(final int inAdj) {
        saveDepth += inAdj;
    }

    /**
     * Number of saveGraphicsState calls not yet restored; 0 means balanced.
     */
    public final int getSaveDepth() {
        return saveDepth;
    }

    /**
     * The counter and the q operator move together, so getSaveDepth reflects the content; each
     * call needs a matching restoreGraphicsState.
     */
    public final void saveGraphicsState() {
        adjustSaveDepth(1);
        currentPage.writeContent("q\n");
    }

    public final void restoreGraphicsState() {
        adjustSaveDepth(-1);
        currentPage.writeContent("Q\n");
    }

    /**
     * Adds one outline entry at the given level below the Outlines root, creating the root on
     * first use. Level 1 entries become siblings after the root's Last entry; deeper entries hang
     * under the last top-level entry and then, level by level, under its last child, so they nest
     * under whatever was added most recently. Nothing is added for a null title below level 1 or
     * for an element that already has an entry.
     */
    public void addOutline(final int level, final String title, final String key, final ElementRender er) throws PdfException {
        if (title == null && level < 1) {
            return;
        }
        if (renderedElements == null) {
            renderedElements = new HashSet<>();
        } else {
            if (renderedElements.contains(er)) {
                return;
            }
        }
        renderedElements.add(er);
        PdfDictionary2 outlines = null;
        PdfIndirectReference outlinesKey = (PdfIndirectReference) catalog.get("Outlines");
        // First outline entry: the root starts with Count 0, is referenced from the catalog, and
        // PageMode UseOutlines asks viewers to show the outline panel on opening.
        if (outlinesKey == null) {
            outlines = new PdfDictionary2(objectStore);
            outlines.put("Type", new PdfName("Outlines"));
            outlines.put("Count", new PdfNumber(0));
            objectStore.addObject(outlines);
            catalog.put("Outlines", new PdfIndirectReference(outlines.objectNumber, objectStore));
            catalog.put("PageMode", new PdfName("UseOutlines"));
            outlinesKey = new PdfIndirectReference(outlines.objectNumber, objectStore);
        } else {
            try {
                outlines = (PdfDictionary2) objectStore.resolve(outlinesKey);
            } catch (PdfException err) {
                err.printStackTrace();
            }
        }
        OutlineItem prevItem = null;
        // The root's Last entry is the most recent level-1 item; new level-1 items link after it,
        // and deeper ones start their descent from it.
        final PdfIndirectReference prevKey = (PdfIndirectReference) outlines.get("Last");
        if (prevKey != null) {
            prevItem = (OutlineItem) objectStore.resolve(prevKey);
        }
        final OutlineItem item = new OutlineItem(objectStore, this, key, title, level);
        objectStore.addObject(item);
        PdfIndirectReference destination;
        // Dest is attached only when the renderer knows the bookmark and the key has the "#name"
        // form; the destination array may still be empty until addFitDestination places the
        // anchor.
        if (renderer.hasBookmark(key) && (destination = getDestination(key)) != null) {
            item.put("Dest", destination);
        }
        // Level 1: the item is linked after the previous one, or becomes First, Last moves to it
        // and Count rises by one, e.g. the third top-level item brings Count from 2 to 3.
        if (level == 1) {
            if (prevItem != null) {
                prevItem.put("Next", new PdfIndirectReference(item.objectNumber, objectStore));
                item.put("Prev", new PdfIndirectReference(prevItem.objectNumber, objectStore));
            } else {
                outlines.put("First", new PdfIndirectReference(item.objectNumber, objectStore));
            }
            int count = ((PdfNumber) outlines.get("Count")).value;
            outlines.put("Last", new PdfIndirectReference(item.objectNumber, objectStore));
            outlines.put("Count", new PdfNumber(++count));
            item.put("Parent", outlinesKey);
        } else {
            // Deeper level with no top-level item yet: an untitled level-1 placeholder is created
            // and made the only root entry.
            OutlineItem root = prevItem;
            if (root == null) {
                root = new OutlineItem(objectStore, this, 1);
                objectStore.addObject(root);
                outlines.put("First", new PdfIndirectReference(root.objectNumber, objectStore));
                outlines.put("Last", new PdfIndirectReference(root.objectNumber, objectStore));
                outlines.put("Count", new PdfNumber(1));
                root.put("Parent", outlinesKey);
            }
            // Walks down from level 2 to level - 1 through each node's Last child, creating an
            // untitled placeholder where a level is missing. Trace level 3 on an empty outline:
            // placeholder 1 is made above, the loop runs once for i = 2 and creates placeholder 2,
            // and the item is appended to it.
            for (int i = 2; i < level; ) {
                OutlineItem child = null;
                final PdfIndirectReference childKey = (PdfIndirectReference) root.get("Last");
                if (childKey != null) {
                    child = (OutlineItem) objectStore.resolve(childKey);
                }
                if (child == null) {
                    child = new OutlineItem(objectStore, this, i);
                    objectStore.addObject(child);
                    root.appendChild(child);
                }
                ++i;
                root = child;
            }
            root.appendChild(item);
        }
    }

    /**
     * Maps an internal link key "#name" to an indirect reference to the destination array stored
     * under "name", creating an empty array when none exists yet so links can be built before
     * their target is placed. Keys without '#' or with nothing after it give null, which callers
     * take as not an internal target.
     */
    PdfIndirectReference getDestination(final String key) {
        if (destinations == null) {
            destinations = new HashMap<>();
        }
        if (!key.startsWith("#")) {
            return null;
        }
        final String dest = key.substring(1);
        if (dest.length() < 1) {
            return null;
        }
        PdfArray destRef = destinations.get(dest);
        if (destRef != null) {
            return new PdfIndirectReference(destRef.objectNumber, objectStore);
        }
        destRef = createDestination(dest);
        return new PdfIndirectReference(destRef.objectNumber, objectStore);
    }

    /**
     * Registers a new, still empty destination array as an indirect object under key;
     * addFitDestination fills it later.
     */
    private PdfArray createDestination(final String key) {
        if (destinations == null) {
            destinations = new HashMap<>();
        }
        final PdfArray result = new PdfArray(objectStore);
        objectStore.addObject(result);
        destinations.put(key, result);
        return result;
    }

    /**
     * Places anchor key on the current page: the destination becomes [page /FitH top]. Anchors the
     * renderer does not know are ignored, and an already filled array is kept, so the first
     * placement of an anchor wins. An empty array created earlier by getDestination is filled in
     * place, so references made before now see the target.
     */
    public void addFitDestination(final float y, final String key) {
        if (!renderer.hasAnchor(key)) {
            return;
        }
        if (destinations == null) {
            destinations = new HashMap<>();
        }
        PdfArray dest = destinations.get(key);
        if (dest != null) {
            if (dest.size() > 0) {
                return;
            }
        } else {
            dest = new PdfArray(objectStore);
            objectStore.addObject(dest);
        }
        dest.add(new PdfIndirectReference(currentPage.objectNumber, objectStore));
        dest.add(new PdfName("FitH"));
        // FitH takes a PDF y coordinate, so the layout y is converted by toPdfY first.
        dest.add(new PdfReal(currentPage.toPdfY(y)));
        destinations.put(key, dest);
    }

    /**
     * Embeds the data loaded from cres as a file attachment on the current page within bounds.
     * URLs ending in a slash or backslash are skipped without notice; in PDF/A or PDF/UA mode the
     * attachment is skipped and the same PDF/A message is logged for both modes.
     */
    public void addAttachment(final Bounds bounds, final CachedResource cres, final String fileName, final String url) throws ForcedTerminationException {
        if (!url.endsWith("/") && !url.endsWith("\\")) {
            if (pdfA | pdfUa) {
                log(32, "PDF/A does not allow embedding of attachments. Attachment '" + fileName + "' ignored.");
            } else {
                currentPage.addFileAttachment(fileName, url, bounds, cres.loadData());
            }
        }
    }

    /**
     * Sets the catalog URI dictionary's Base entry, against which relative URI actions are
     * resolved; file: URLs are skipped and leave any earlier entry in place.
     */
    public void addBaseUri(final URL url) {
        if (url.toString().startsWith("file:")) {
            return;
        }
        final PdfDictionary2 uriDict = new PdfDictionary2(objectStore);
        uriDict.put("Base", new PdfString(url.toString()));
        catalog.put("URI", uriDict);
    }

    /**
     * Stores a JavaScript action directly in the catalog under the key given by mode. A mode
     * containing "printdialog" or "silentprint" replaces both script and key with an OpenAction
     * that calls print, with or without the dialog. Other modes are used as the catalog key
     * unchanged, so the caller has to pass a valid catalog entry name.
     */
    public void addJavaScriptAction(String mode, String script) {
        // An AA entry is created when missing; an existing one that is an indirect reference (type
        // 2) is resolved into aa, while the action itself is written to the catalog below rather
        // than into AA.
        PdfDictionary2 aa = (PdfDictionary2) catalog.get("AA");
        if (aa == null) {
            final PdfDictionary2 action = new PdfDictionary2(objectStore);
            catalog.put("AA", action);
        } else {
            if (aa.getType() == 2) {
                try {
                    aa = (PdfDictionary2) objectStore.resolve(aa);
                } catch (PdfException er) {
                    er.printStackTrace();
                }
            }
        }
        if (mode.indexOf("printdialog") >= 0) {
            script = "this.print(true);";
            mode = "OpenAction";
        } else {
            if (mode.indexOf("silentprint") >= 0) {
                script = "this.print({bUI: false, bSilent: true});";
                mode = "OpenAction";
            }
        }
        final PdfDictionary2 action = new PdfDictionary2(objectStore);
        action.put("JS", new PdfString(script));
        action.put("S", new PdfName("JavaScript"));
        catalog.put(mode, action);
    }

    /**
     * Delegates to the current page, which receives a named annotation over bounds.
     */
    public void addNamedAnnotation(final Bounds bounds, final String name) {
        currentPage.addNamedAnnotation(bounds, name);
    }

    /**
     * Reports whether the AcroForm Fields array already holds a field whose T equals name and
     * whose FT prints as "/" plus type, e.g. "/Tx". A missing or unresolvable AcroForm or a
     * missing Fields array gives false; a field that fails to resolve is skipped.
     */
    private boolean hasFormField(final String name, final String type) {
        final PdfIndirectReference rootKey = (PdfIndirectReference) catalog.get("AcroForm");
        if (rootKey == null) {
            return false;
        }
        PdfDictionary2 acroForm;
        try {
            acroForm = (PdfDictionary2) objectStore.resolve(rootKey);
        } catch (PdfException err) {
            err.printStackTrace();
            return false;
        }
        final PdfArray fields = (PdfArray) acroForm.get("Fields");
        if (fields == null) {
            return false;
        }
        for (int i = 0; i < fields.size(); ++i) {
            final PdfIndirectReference fieldKey = (PdfIndirectReference) fields.get(i);
            try {
                final PdfDictionary2 field = (PdfDictionary2) objectStore.resolve(fieldKey);
                final PdfItem objectName = field.get("T");
                if (objectName != null && objectName instanceof PdfString && ((PdfString) objectName).getValue().equals(name) && field.get("FT") != null && field.get("FT").toString().equals("/" + type)) {
                    return true;
                }
            } catch (PdfException err) {
                err.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Replaces the custom property map read by buildXmpMetadata; passing null turns off both the
     * custom section and the forced metadata stream.
     */
    public void setCustomInfo(final HashMap info) {
        customInfo = info;
    }

    /**
     * Adds a Metadata stream to the catalog only in PDF/A or PDF/UA mode or when custom properties
     * were set; title becomes the XMP CreatorTool. The stream is registered and referenced before
     * its content is set, and dates are taken from the resource loader's properties.
     */
    public void addMetadata(final String title) {
        if (pdfA | pdfUa | customInfo != null) {
            final PdfStream meta = new PdfStream(objectStore, false);
            objectStore.addObject(meta);
            catalog.put("Metadata", new PdfIndirectReference(meta.objectNumber, objectStore));
            meta.put("Subtype", new PdfName("XML"));
            meta.put("Type", new PdfName("Metadata"));
            meta.put("Count", new PdfNumber(0));
            meta.setContent(buildXmpMetadata(fontCache.resourceLoader.properties, title));
            meta.put(this);
        }
    }

    /**
     * Builds the XMP packet text: creation and metadata dates, creator tool, Dublin Core title,
     * creators, subjects and description, PDF keywords and producer, the identification for the
     * active conformance mode, and custom properties. Each optional block appears only when its
     * source value is non-null.
     */
    protected String buildXmpMetadata(final Properties info, final String title) {
        final String creatorTool = title;
        String version = getVersion();
        try {
            // A system property can override the producer string; Throwable is swallowed so that,
            // where reading properties is forbidden, the default version stays.
            version = System.getProperty("melvatro.producer.application", version);
        } catch (Throwable t) {
        }
        String xcomment = null;
        if (customInfo != null) {
            // Each custom entry becomes an element in the pdfx namespace: key K and value V give
            // <pdfx:K'>V'</pdfx:K'>, with K' the sanitized key and V' the XML-escaped value. A key
            // starting with "%%%" loses those three characters and gets no prefix at all.
            for (final Object okey : customInfo.keySet()) {
                String k = (String) okey;
                final String v = (String) customInfo.get(k);
                String prefix = "pdfx:";
                if (k.startsWith("%%%")) {
                    k = k.substring(3);
                    prefix = "";
                }
                final String vk = PdfTextUtils.sanitizeTagName(k);
                final String s = "<" + prefix + vk + ">" + PdfTextUtils.escapeXml(v) + "</" + prefix + vk + ">\n";
                if (xcomment == null) {
                    xcomment = "";
                }
                xcomment += s;
            }
        }
        // formatXmpList splits keywords and authors into rdf:li lines and returns null for null
        // input, which lines up with the null checks that leave the blocks out.
        final String key = this.formatXmpList(renderer.keywords);
        final String el = this.formatXmpList(renderer.authors);
        // Both dates come from formatPdfDate with the same calendar, so CreateDate and
        // MetadataDate match. Keywords appear twice: split as dc:subject and unsplit as
        // pdf:Keywords. PDF/UA mode adds pdfaid part 2 conformance A, the PDF/UA extension schema
        // and pdfuaid part 1; PDF/A mode adds pdfaid part 1 conformance B.
        return metaHeader + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"Adobe XMP Core 5.2-c001 63.139439, 2010/09/27-13:37:26        \">" + "\n" + "   <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" + "\n" + "      <rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">" + "\n" + "         <xmp:CreateDate>" + formatPdfDate(info, true) + "</xmp:CreateDate>" + "\n" + "         <xmp:MetadataDate>" + formatPdfDate(info, true) + "</xmp:MetadataDate>" + "\n" + "         <xmp:CreatorTool>" + PdfTextUtils.escapeXml(creatorTool) + "</xmp:CreatorTool>" + "\n" + "      </rdf:Description>" + "\n" + "      <rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + "\n" + "         <dc:format>application/pdf</dc:format>" + "\n" + ((renderer.title == null) ? "" : ("         <dc:title>" + "\n" + "            <rdf:Alt>" + "\n" + "               <rdf:li xml:lang=\"x-default\">" + PdfTextUtils.escapeXml(renderer.title) + "</rdf:li>" + "\n" + "            </rdf:Alt>" + "\n" + "         </dc:title>" + "\n")) + ((renderer.authors == null) ? "" : ("         <dc:creator>" + "\n" + "            <rdf:Seq>" + "\n" + el + "            </rdf:Seq>" + "\n" + "         </dc:creator>" + "\n")) + ((renderer.keywords == null) ? "" : ("         <dc:subject>" + "\n" + "            <rdf:Bag>" + "\n" + key + "            </rdf:Bag>" + "\n" + "         </dc:subject>" + "\n")) + ((renderer.description == null) ? "" : ("         <dc:description>" + "\n" + "            <rdf:Alt>" + "\n" + "               <rdf:li xml:lang=\"x-default\">" + PdfTextUtils.escapeXml(renderer.description) + "</rdf:li>" + "\n" + "            </rdf:Alt>" + "\n" + "         </dc:description>" + "\n")) + "      </rdf:Description>" + "\n" + "      <rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">" + "\n" + ((renderer.keywords == null) ? "" : ("         <pdf:Keywords>" + PdfTextUtils.escapeXml(renderer.keywords) + "</pdf:Keywords>" + "\n")) + "         <pdf:Producer>" + PdfTextUtils.escapeXml(version) + "</pdf:Producer>" + "\n" + "      </rdf:Description>" + "\n" + (!pdfUa ? "" : ("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">" + "\n" + "         <pdfaid:part>2</pdfaid:part>" + "\n" + "         <pdfaid:conformance>A</pdfaid:conformance>" + "\n" + "      </rdf:Description>" + "\n" + "      <rdf:Description rdf:about=\"\" xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\" xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\" xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">" + "\r\n" + "          <pdfaExtension:schemas>" + "\r\n" + "            <rdf:Bag>" + "\r\n" + "              <rdf:li rdf:parseType=\"Resource\">" + "\r\n" + "                <pdfaSchema:namespaceURI>http://www.aiim.org/pdfua/ns/id/</pdfaSchema:namespaceURI>" + "\r\n" + "                <pdfaSchema:prefix>pdfuaid</pdfaSchema:prefix>" + "\r\n" + "                <pdfaSchema:schema>PDF/UA identification schema</pdfaSchema:schema>" + "\r\n" + "                <pdfaSchema:property>" + "\r\n" + "                  <rdf:Seq>" + "\r\n" + "                    <rdf:li rdf:parseType=\"Resource\">" + "\r\n" + "                      <pdfaProperty:category>internal</pdfaProperty:category>" + "\r\n" + "                      <pdfaProperty:description>PDF/UA version identifier</pdfaProperty:description>" + "\r\n" + "                      <pdfaProperty:name>part</pdfaProperty:name>" + "\r\n" + "                      <pdfaProperty:valueType>Integer</pdfaProperty:valueType>" + "\r\n" + "                    </rdf:li>" + "\r\n" + "                    <rdf:li rdf:parseType=\"Resource\">" + "\r\n" + "                      <pdfaProperty:category>internal</pdfaProperty:category>" + "\r\n" + "                      <pdfaProperty:description>PDF/UA amendment identifier</pdfaProperty:description>" + "\r\n" + "                      <pdfaProperty:name>amd</pdfaProperty:name>" + "\r\n" + "                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>" + "\r\n" + "                    </rdf:li>" + "\r\n" + "                    <rdf:li rdf:parseType=\"Resource\">" + "\r\n" + "                      <pdfaProperty:category>internal</pdfaProperty:category>" + "\r\n" + "                      <pdfaProperty:description>PDF/UA corrigenda identifier</pdfaProperty:description>" + "\r\n" + "                      <pdfaProperty:name>corr</pdfaProperty:name>" + "\r\n" + "                      <pdfaProperty:valueType>Text</pdfaProperty:valueType>" + "\r\n" + "                    </rdf:li>" + "\r\n" + "                  </rdf:Seq>" + "\r\n" + "                </pdfaSchema:property>" + "\r\n" + "              </rdf:li>" + "\r\n" + "            </rdf:Bag>" + "\r\n" + "          </pdfaExtension:schemas>" + "\r\n" + "        </rdf:Description>" + "\r\n" + "        <rdf:Description rdf:about=\"\" xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\">" + "\r\n" + "          <pdfuaid:part>1</pdfuaid:part>" + "\r\n" + "        </rdf:Description>" + "\r\n" + "    ")) + (!pdfA ? "" : ("      <rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">" + "\n" + "         <pdfaid:part>1</pdfaid:part>" + "\n" + "         <pdfaid:conformance>B</pdfaid:conformance>" + "\n" + "      </rdf:Description>" + "\n")) + ((xcomment == null) ? "" : ("      <rdf:Description rdf:about=\"\" xmlns:pdfx=\"http://ns.adobe.com/pdfx/1.3/\">" + "\n" + xcomment + "      </rdf:Description>" + "\n")) + "   </rdf:RDF>" + "\n" + "</x:xmpmeta>" + "\n" + metaClose;
    }

    /**
     * Formats the document date as an XMP date when xmp is true, otherwise as a PDF date string.
     * For each form a system property and then a property in info can supply the final text
     * verbatim; only when neither is set is the writer's calendar used.
     */
    protected String formatPdfDate(final Properties info, final boolean xmp) {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        final GregorianCalendar cal = calendar;
        if (xmp) {
            try {
                String sdv = System.getProperty("melvatro.document.xmp.date");
                if (sdv != null) {
                    return sdv;
                }
            } catch (Throwable t) {
            }
            if (info != null) {
                String sdv = info.getProperty("melvatro.document.xmp.date");
                if (sdv != null) {
                    return sdv;
                }
            }
        } else {
            try {
                String sdv = System.getProperty("melvatro.document.date");
                if (sdv != null) {
                    return sdv;
                }
            } catch (Throwable t) {
            }
            if (info != null) {
                String sdv = info.getProperty("melvatro.document.date");
                if (sdv != null) {
                    return sdv;
                }
            }
        }
        // Field numbers are java.util.Calendar constants: 15 ZONE_OFFSET (raw offset in
        // milliseconds, without daylight saving), 2 MONTH (zero-based, hence + 1), 5 DAY_OF_MONTH,
        // 11 HOUR_OF_DAY, 12 MINUTE, 13 SECOND, and 1 YEAR below.
        final int td = cal.get(15);
        final int m = cal.get(2) + 1;
        final int d = cal.get(5);
        final int h = cal.get(11);
        final int mi = cal.get(12);
        final int s = cal.get(13);
        String result;
        if (xmp) {
            // XMP form YYYY-MM-DDThh:mm:ss with two-digit padding, followed by +hh:mm, -hh:mm or Z
            // for a zero offset. For 19800000 ms, 19800000/3600000 = 5 and 19800000/60000 % 60 =
            // 30, giving +05:30.
            result = cal.get(1) + "-" + ((m < 10) ? ("0" + m) : ("" + m)) + "-" + ((d < 10) ? ("0" + d) : ("" + d)) + "T" + ((h < 10) ? ("0" + h) : ("" + h)) + ":" + ((mi < 10) ? ("0" + mi) : ("" + mi)) + ":" + ((s < 10) ? ("0" + s) : ("" + s));
            final int tdh = Math.abs(td / 3600000);
            final int tdm = Math.abs(td / 60000 % 60);
            result += ((td < 0) ? "-" : ((td > 0) ? "+" : "Z")) + ((td == 0) ? "" : (((tdh < 10) ? ("0" + tdh) : ("" + tdh)) + ":" + ((tdm < 10) ? ("0" + tdm) : ("" + tdm))));
        } else {
            // PDF form D:YYYYMMDDhhmmss followed by +hh'mm', -hh'mm' or Z. For -18000000 ms, abs()
            // turns -5 and 0 into 05 and 00 and the sign comes from td, giving -05'00'.
            result = "D:" + cal.get(1) + ((m < 10) ? ("0" + m) : ("" + m)) + ((d < 10) ? ("0" + d) : ("" + d)) + ((h < 10) ? ("0" + h) : ("" + h)) + ((mi < 10) ? ("0" + mi) : ("" + mi)) + ((s < 10) ? ("0" + s) : ("" + s));
            final int tdh = Math.abs(td / 3600000);
            final int tdm = Math.abs(td / 60000 % 60);
            result += ((td < 0) ? "-" : ((td > 0) ? "+" : "Z")) + ((td == 0) ? "" : (((tdh < 10) ? ("0" + tdh) : ("" + tdh)) + "'" + ((tdm < 10) ? ("0" + tdm) : ("" + tdm)) + "'"));
        }
        return result;
    }

    /**
     * Turns a comma- or semicolon-separated list into rdf:li lines for a Seq or Bag. A single item
     * gives one line holding the whole text unsplit; tokens are not trimmed, so spaces after
     * separators stay in the values.
     */
    private String formatXmpList(final String text) {
        if (text == null) {
            return null;
        }
        final StringTokenizer st = new StringTokenizer(text, ",;");
        if (st.countTokens() > 1) {
            final StringBuilder result = new StringBuilder("");
            while (st.hasMoreTokens()) {
                String item;
                // Leading quoted parts are emitted separately (34 is the code of the double quote,
                // searched from index 1): "x"y;z gives x, y and z as three items, and a quote with
                // no partner is dropped. The tokenizer splits before this step, so quotes do not
                // keep a comma inside one value.
                for (item = st.nextToken(); item.startsWith("\""); ) {
                    final int i = item.indexOf(34, 1);
                    if (i <= 0) {
                        item = item.substring(1);
                    } else {
                        result.append("               <rdf:li>").append(PdfTextUtils.escapeXml(item.substring(1, i))).append("</rdf:li>").append("\n");
                        item = item.substring(i + 1);
                    }
                }
                // A token that consisted only of quoted parts leaves an empty remainder, which is
                // skipped.
                if (item.length() == 0) {
                    continue;
                }
                result.append("               <rdf:li>").append(PdfTextUtils.escapeXml(item)).append("</rdf:li>").append("\n");
            }
            return result.toString();
        }
        return "               <rdf:li>" + PdfTextUtils.escapeXml(text) + "</rdf:li>" + "\n";
    }

    /**
     * Creates an AcroForm field for a form control on the current page, with its widget
     * annotation, appearance streams and structure element. formFieldsType selects the field type
     * and flags; type 3 creates or reuses a radio group and then calls this method again with type
     * 10 to add one button under it. The form font is prepared and made current first, so
     * fontResources holds it when resources and appearances are built.
     */
    public void addFormField(final int formFieldsType, final Bounds bounds, final String formFieldsValue, String formFieldsName, final boolean createWidgetAppearance, final List<RenderOutput.ListOption> options, final boolean multiSelect, final boolean readOnly, final int pdMaxlength, final int align, final AffineTransform at, final FontHolder fontHolder, String description, final String language, final String structInfo) {
        // Unnamed fields get "input" plus the shared counter, and description falls back to the
        // field name, so the structure element always gets a title.
        if (formFieldsName == null || formFieldsName.length() == 0) {
            formFieldsName = "input" + resourceCounter++;
        }
        if (description == null || description.trim().length() == 0) {
            description = formFieldsName;
        }
        // FT by type: 0, 7 and 5 are text (Tx), 14 signature (Sig), 8 and 9 choice (Ch), and every
        // other type a button (Btn).
        String formFieldsFT = "Btn";
        if (formFieldsType == 0 || formFieldsType == 7 || formFieldsType == 5) {
            formFieldsFT = "Tx";
        } else {
            if (formFieldsType == 14) {
                formFieldsFT = "Sig";
            } else {
                if (formFieldsType == 8 || formFieldsType == 9) {
                    formFieldsFT = "Ch";
                }
            }
        }
        // Names are made unique per FT except for types 10 and 3, whose buttons share the group
        // name; a second text field "email" becomes "email_1", a third "email_2".
        if (formFieldsType != 10 && formFieldsType != 3) {
            String fullName = formFieldsName;
            int testSuffix = 0;
            while (hasFormField(fullName, formFieldsFT)) {
                ++testSuffix;
                fullName = formFieldsName + "_" + testSuffix;
            }
            formFieldsName = fullName;
        }
        PdfDictionary2 acroForm = null;
        // The AcroForm dictionary is created once per document and referenced from the catalog.
        final PdfIndirectReference rootKey = (PdfIndirectReference) catalog.get("AcroForm");
        if (rootKey == null) {
            acroForm = new PdfDictionary2(objectStore);
            objectStore.addObject(acroForm);
            catalog.put("AcroForm", new PdfIndirectReference(acroForm.objectNumber, objectStore));
        } else {
            try {
                acroForm = (PdfDictionary2) objectStore.resolve(rootKey);
            } catch (PdfException err) {
                err.printStackTrace();
            }
        }
        // Font preparation and setFont must come before the default resources and appearance
        // streams are built, because getFontRef and createWidgetAppearance look the font up in
        // fontResources.
        fontHolder.prepareFormFont();
        setFont(fontHolder);
        // First field in the document: creates Fields and the default resources with the encoding
        // and the form font, the default appearance "/name 12 Tf 0 g" (12-unit font, black fill),
        // and NeedAppearances true so viewers regenerate the appearances.
        PdfArray fields = (PdfArray) acroForm.get("Fields");
        if (fields == null) {
            fields = new PdfArray(objectStore);
            acroForm.put("Fields", fields);
            final PdfDictionary2 aDict = createEncodingDictionary(objectStore);
            final PdfIndirectReference param = new PdfIndirectReference(aDict.objectNumber, objectStore);
            final PdfIndirectReference fontRef = new PdfIndirectReference(getFontRef(param, fontHolder).objectNumber, objectStore);
            final PdfDictionary2 drDict = new PdfDictionary2(objectStore);
            drDict.put("PDFDocEncoding", param);
            final PdfDictionary2 fontDict = new PdfDictionary2(objectStore);
            fontDict.put(fontHolder.getName(), fontRef);
            drDict.put("Font", fontDict);
            acroForm.put("DR", drDict);
            acroForm.put("DA", new PdfString("/" + fontHolder.getName() + " 12 Tf 0 g"));
            acroForm.put("NeedAppearances", new PdfBoolean(true));
        }
        final PdfIndirectReference pageKey = new PdfIndirectReference(currentPage.objectNumber, objectStore);
        // Ff value 1 is the PDF ReadOnly flag; later branches add the type-specific bits to it.
        int ff = 0;
        if (readOnly) {
            ++ff;
        }
        PdfDictionary2 radios = null;
        // Looks for an existing radio group with this name: a Btn field whose Ff has bit 0x8000
        // (Radio) or 0x4000 (NoToggleToOff) set, 0xC000 masking both.
        for (int i = 0; i < fields.size(); ++i) {
            final PdfIndirectReference fieldKey = (PdfIndirectReference) fields.get(i);
            try {
                final PdfDictionary2 el = (PdfDictionary2) objectStore.resolve(fieldKey);
                final PdfItem objectName = el.get("T");
                final PdfNumber ffVal = (PdfNumber) el.get("Ff");
                if (objectName != null && objectName instanceof PdfString && ((PdfString) objectName).getValue().equals(formFieldsName) && el.get("FT") != null) {
                    if (!el.get("FT").toString().equals("/Btn")) {
                        continue;
                    }
                    if ((0xC000 & ffVal.value) <= 0) {
                        continue;
                    }
                    radios = el;
                    break;
                }
            } catch (PdfException err) {
                err.printStackTrace();
            }
        }
        // Type 3: on first use creates the group with Ff ReadOnly plus Radio (32768) plus
        // NoToggleToOff (16384), print flag F 4 and an empty Kids array, then recurses with type
        // 10. The recursive call keeps the name, finds this group in Fields and attaches its new
        // widget to Kids.
        if (formFieldsType == 3) {
            if (radios == null) {
                radios = new PdfDictionary2(objectStore);
                objectStore.addObject(radios);
                radios.put("FT", new PdfName(formFieldsFT));
                radios.put("F", new PdfNumber(4));
                radios.put("P", pageKey);
                radios.put("Ff", new PdfNumber(ff + 32768 + 16384));
                radios.put("T", new PdfString(formFieldsName));
                radios.put("TU", new PdfString(formFieldsName));
                final PdfStream widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, 10, 1, false, null, null, fontHolder);
                radios.put("N", new PdfIndirectReference(widgetAppearance.objectNumber, objectStore));
                radios.put("Kids", new PdfArray(objectStore));
                fields.add(new PdfIndirectReference(radios.objectNumber, objectStore));
            }
            // When createWidgetAppearance is true the group's value and default value become this
            // button's export value, so a later checked button replaces an earlier one.
            if (createWidgetAppearance) {
                radios.put("V", new PdfName(formFieldsValue));
                radios.put("DV", new PdfName(formFieldsValue));
            }
            this.addFormField(10, bounds, formFieldsValue, formFieldsName, createWidgetAppearance, options, multiSelect, readOnly, pdMaxlength, align, at, fontHolder, description, language, structInfo);
        } else {
            // Every other type gets a widget annotation with the default appearance string, the
            // print flag F 4 and a rectangle converted corner by corner to PDF coordinates.
            final PdfDictionary2 widget = new PdfDictionary2(objectStore);
            objectStore.addObject(widget);
            widget.put("DA", new PdfString("/" + fontHolder.getName() + " 12 Tf 0 g"));
            widget.put("Type", new PdfName("Annot"));
            widget.put("Subtype", new PdfName("Widget"));
            widget.put("P", pageKey);
            widget.put("F", new PdfNumber(4));
            final PdfArray rect = new PdfArray(objectStore);
            rect.add(new PdfReal(currentPage.toPdfX(bounds.x)));
            rect.add(new PdfReal(currentPage.toPdfY(bounds.y)));
            rect.add(new PdfReal(currentPage.toPdfX(bounds.x + bounds.width)));
            rect.add(new PdfReal(currentPage.toPdfY(bounds.y + bounds.height)));
            widget.put("Rect", rect);
            // Type 10, the button type 3 adds under a group: the normal appearance has an Off
            // state (empty) and an on state named after the value (a filled dot); the down
            // appearance uses the dot for both, and rollover reuses normal. AS picks the initial
            // state; without a group the widget stays standalone.
            if (formFieldsType == 10) {
                PdfStream widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 1, false, null, null, fontHolder);
                final PdfIndirectReference omsk = new PdfIndirectReference(widgetAppearance.objectNumber, objectStore);
                widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 2, false, null, null, fontHolder);
                final PdfIndirectReference hmsk = new PdfIndirectReference(widgetAppearance.objectNumber, objectStore);
                final PdfDictionary2 ap = new PdfDictionary2(objectStore);
                widget.put("AP", ap);
                final PdfDictionary2 apn = new PdfDictionary2(objectStore);
                apn.put("Off", omsk);
                apn.put(formFieldsValue, hmsk);
                final PdfDictionary2 apd = new PdfDictionary2(objectStore);
                apd.put("Off", hmsk);
                apd.put(formFieldsValue, hmsk);
                ap.put("N", apn);
                ap.put("D", apd);
                ap.put("R", apn);
                if (createWidgetAppearance) {
                    widget.put("AS", new PdfName(formFieldsValue));
                } else {
                    widget.put("AS", new PdfName("Off"));
                }
                if (radios != null) {
                    final PdfArray kids = (PdfArray) radios.get("Kids");
                    kids.add(new PdfIndirectReference(widget.objectNumber, objectStore));
                    widget.put("Parent", new PdfIndirectReference(radios.objectNumber, objectStore));
                }
            } else {
                // Every widget other than type 10 is also its own field and carries the name.
                widget.put("T", new PdfString(formFieldsName));
                // Types 1 and 12 get push-button appearances: down is a filled box, rollover a
                // double frame, and normal the empty stream from type 10 state 1.
                if (formFieldsType == 1 || formFieldsType == 12) {
                    final PdfDictionary2 ap2 = new PdfDictionary2(objectStore);
                    widget.put("AP", ap2);
                    PdfStream widgetAppearance2 = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 1, false, null, null, fontHolder);
                    ap2.put("D", new PdfIndirectReference(widgetAppearance2.objectNumber, objectStore));
                    widgetAppearance2 = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 2, false, null, null, fontHolder);
                    ap2.put("R", new PdfIndirectReference(widgetAppearance2.objectNumber, objectStore));
                    widgetAppearance2 = createWidgetAppearance(bounds.width, bounds.height, 10, 1, false, null, null, fontHolder);
                    ap2.put("N", new PdfIndirectReference(widgetAppearance2.objectNumber, objectStore));
                }
            }
            // Type 4, a button without radio or push-button flags, i.e. a check box: the export
            // value defaults to On, the normal appearance has Off and the value state, and
            // createWidgetAppearance decides whether AS, V and DV start on the value or on Off.
            if (formFieldsType == 4) {
                String value = formFieldsValue;
                if (value == null) {
                    value = "On";
                }
                widget.put("FT", new PdfName(formFieldsFT));
                widget.put("Ff", new PdfNumber(ff));
                PdfStream widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 1, false, null, null, fontHolder);
                final PdfIndirectReference omsk2 = new PdfIndirectReference(widgetAppearance.objectNumber, objectStore);
                widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 2, false, null, null, fontHolder);
                final PdfIndirectReference hmsk2 = new PdfIndirectReference(widgetAppearance.objectNumber, objectStore);
                final PdfDictionary2 ap2 = new PdfDictionary2(objectStore);
                widget.put("AP", ap2);
                final PdfDictionary2 apn2 = new PdfDictionary2(objectStore);
                apn2.put("Off", omsk2);
                apn2.put(value, hmsk2);
                ap2.put("N", apn2);
                if (createWidgetAppearance) {
                    widget.put("AS", new PdfName(value));
                    widget.put("V", new PdfName(value));
                    widget.put("DV", new PdfName(value));
                } else {
                    widget.put("AS", new PdfName("Off"));
                    widget.put("V", new PdfName("Off"));
                    widget.put("DV", new PdfName("Off"));
                }
            } else {
                // Type 1: push button (Ff 65536) with a SubmitForm action; options, when at least
                // two are given, supply the target URL first and then the method or format.
                if (formFieldsType == 1) {
                    String postStr = "not specified";
                    String enctype = "post";
                    if (options != null && options.size() > 1) {
                        postStr = options.get(0).toString();
                        if (postStr == null) {
                            postStr = "";
                        }
                        enctype = options.get(1).toString();
                    }
                    // SubmitForm flags from the PDF standard: 4 ExportFormat (HTML form data), 8
                    // GetMethod, 32 XFDF, 256 SubmitPDF. enctype is one string, so it matches a
                    // method or a format, not both: "get" gives 12, "post" 4, "xfdf" 32, "pdf"
                    // 256, and "fdf" or anything unknown 0.
                    int flags = 0;
                    if ("get".equalsIgnoreCase(enctype)) {
                        flags = 12;
                    } else {
                        if ("post".equalsIgnoreCase(enctype)) {
                            flags = 4;
                        }
                    }
                    if ("fdf".equalsIgnoreCase(enctype)) {
                        // FDF needs no flag bit, so nothing is added.
                        flags += 0;
                    } else {
                        if ("pdf".equalsIgnoreCase(enctype)) {
                            flags += 256;
                        } else {
                            if ("xfdf".equalsIgnoreCase(enctype)) {
                                flags += 32;
                            }
                        }
                    }
                    // Highlight mode P shows the down appearance while the button is pressed.
                    widget.put("H", new PdfName("P"));
                    widget.put("FT", new PdfName(formFieldsFT));
                    widget.put("Ff", new PdfNumber(ff + 65536));
                    final PdfDictionary2 a = new PdfDictionary2(objectStore);
                    a.put("Type", new PdfName("Action"));
                    a.put("S", new PdfName("SubmitForm"));
                    a.put("Flags", new PdfNumber(flags));
                    final PdfDictionary2 f = new PdfDictionary2(objectStore);
                    f.put("FS", new PdfName("URL"));
                    f.put("F", new PdfString(postStr));
                    a.put("F", f);
                    widget.put("A", a);
                } else {
                    // Type 12: push button with a ResetForm action and an empty DR dictionary.
                    if (formFieldsType == 12) {
                        final PdfDictionary2 drDict2 = new PdfDictionary2(objectStore);
                        widget.put("H", new PdfName("P"));
                        widget.put("DR", drDict2);
                        widget.put("FT", new PdfName(formFieldsFT));
                        widget.put("Ff", new PdfNumber(ff + 65536));
                        final PdfDictionary2 a2 = new PdfDictionary2(objectStore);
                        a2.put("Type", new PdfName("Action"));
                        a2.put("S", new PdfName("ResetForm"));
                        widget.put("A", a2);
                    } else {
                        // Text types: Q takes the alignment passed in; type 7 adds Multiline
                        // (4096), type 5 Password (8192) and type 0 nothing. V and DV are set only
                        // when a value is given.
                        if (formFieldsType == 0 || formFieldsType == 7 || formFieldsType == 5) {
                            if (formFieldsType == 0) {
                                ff += 0;
                            } else {
                                if (formFieldsType == 7) {
                                    ff += 4096;
                                } else {
                                    ff += 8192;
                                }
                            }
                            widget.put("Q", new PdfNumber(align));
                            widget.put("FT", new PdfName(formFieldsFT));
                            widget.put("Ff", new PdfNumber(ff));
                            String def = formFieldsValue;
                            if (def != null) {
                                widget.put("V", new PdfString(def));
                                widget.put("DV", new PdfString(def));
                            }
                            PdfStream widgetAppearance = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 3, false, formFieldsValue, null, fontHolder);
                            final PdfIndirectReference msk = new PdfIndirectReference(widgetAppearance.objectNumber, objectStore);
                            final PdfDictionary2 ap3 = new PdfDictionary2(objectStore);
                            ap3.put("N", msk);
                            widget.put("AP", ap3);
                        } else {
                            // Type 14: signature field with a white background (MK BG 1 1 1) and
                            // no Ff.
                            if (formFieldsType == 14) {
                                widget.put("FT", new PdfName(formFieldsFT));
                                final PdfDictionary2 mk = new PdfDictionary2(objectStore);
                                final PdfArray mk2 = new PdfArray(objectStore);
                                mk2.add(new PdfNumber(1));
                                mk2.add(new PdfNumber(1));
                                mk2.add(new PdfNumber(1));
                                mk.put("BG", mk2);
                                widget.put("MK", mk);
                            } else {
                                // Choice types: MultiSelect (2097152) when requested, and type 9
                                // adds Combo (131072). Opt holds [export, label] pairs, with the
                                // label reused as export value when none is given.
                                if (formFieldsType == 8 || formFieldsType == 9) {
                                    int ff2 = ff + (multiSelect ? 2097152 : 0);
                                    if (formFieldsType == 9) {
                                        ff2 += 131072;
                                    }
                                    PdfArray sel = new PdfArray(objectStore);
                                    widget.put("FT", new PdfName(formFieldsFT));
                                    widget.put("Ff", new PdfNumber(ff2));
                                    final PdfDictionary2 mk3 = new PdfDictionary2(objectStore);
                                    final PdfArray mk4 = new PdfArray(objectStore);
                                    mk4.add(new PdfNumber(1));
                                    mk4.add(new PdfNumber(1));
                                    mk4.add(new PdfNumber(1));
                                    mk3.put("BG", mk4);
                                    widget.put("MK", mk3);
                                    final PdfArray opt = new PdfArray(objectStore);
                                    widget.put("Opt", opt);
                                    PdfItem selVal = null;
                                    int ti = -1;
                                    int count = 0;
                                    for (final RenderOutput.ListOption op : options) {
                                        final String label = op.getLabel();
                                        String value2 = op.getExportValue();
                                        if (value2 == null) {
                                            value2 = label;
                                        }
                                        final PdfArray pair = new PdfArray(objectStore);
                                        pair.add(new PdfString(value2));
                                        pair.add(new PdfString(label));
                                        opt.add(pair);
                                        if (op.isSelected()) {
                                            if (multiSelect) {
                                                sel.add(new PdfNumber(count));
                                                if (selVal == null) {
                                                    selVal = new PdfString(value2);
                                                } else {
                                                    final PdfArray va = new PdfArray(objectStore);
                                                    va.add(selVal);
                                                    va.add(new PdfString(value2));
                                                    selVal = va;
                                                }
                                            } else {
                                                if (sel.size() == 0) {
                                                    sel.add(new PdfNumber(count));
                                                }
                                                if (selVal == null) {
                                                    selVal = new PdfString(value2);
                                                }
                                            }
                                            if (ti < 0) {
                                                ti = count;
                                            }
                                        }
                                        ++count;
                                    }
                                    if (selVal != null) {
                                        widget.put("V", selVal);
                                        widget.put("DV", selVal);
                                    }
                                    widget.put("I", sel);
                                    // TI is written only when the first selection is past index 0
                                    // and not below pdMaxlength; e.g. first selected index 3 with
                                    // pdMaxlength 0 gives TI 3.
                                    if (ti > 0 && ti >= pdMaxlength) {
                                        widget.put("TI", new PdfNumber(ti));
                                    }
                                    final PdfStream widgetAppearance4 = createWidgetAppearance(bounds.width, bounds.height, formFieldsType, 3, false, null, options, fontHolder);
                                    final PdfIndirectReference msk2 = new PdfIndirectReference(widgetAppearance4.objectNumber, objectStore);
                                    final PdfDictionary2 ap4 = new PdfDictionary2(objectStore);
                                    ap4.put("N", msk2);
                                    widget.put("AP", ap4);
                                }
                            }
                        }
                    }
                }
            }
            // The widget joins Fields and the page annotations (radio kids end up in both Fields
            // and their group's Kids), gets the next StructParent key and is tied into the
            // structure tree. StructParent must be set first because addStructElement reads it as
            // its parent-tree key.
            fields.add(new PdfIndirectReference(widget.objectNumber, objectStore));
            currentPage.getAnnotations().add(new PdfIndirectReference(widget.objectNumber, objectStore));
            widget.putDirect("StructParent", new PdfNumber(structParentCounter++));
            this.addStructElement(widget, description, null, language, bounds.width, bounds.height, structInfo);
        }
    }

    /**
     * Builds a Form XObject appearance of w by h with color-space and font resources and returns
     * it registered in objectStore. For types 10 and 4, state 1 is a comment-only stream and state
     * 2 a dot or check mark; for types 1 and 12, state 1 fills the box and state 2 draws a frame.
     * Types 0, 7, 5, 8 and 9 return a stream without content, other types null. The font must
     * already be in fontResources, since its object number is read directly.
     */
    public PdfStream createWidgetAppearance(final float w, final float h, final int type, final int state, final boolean ok, final String val, final List<RenderOutput.ListOption> options, final FontHolder font) {
        final PdfStream form = new PdfStream(objectStore);
        form.put("Subtype", new PdfName("Form"));
        final PdfArray bbox = new PdfArray(objectStore);
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfReal(w));
        bbox.add(new PdfReal(h));
        form.put("BBox", bbox);
        final PdfArray matrix = new PdfArray(objectStore);
        matrix.add(new PdfNumber(1));
        matrix.add(new PdfNumber(10));
        matrix.add(new PdfNumber(10));
        matrix.add(new PdfNumber(1));
        matrix.add(new PdfNumber(10));
        matrix.add(new PdfNumber(10));
        final PdfDictionary2 resources = new PdfDictionary2(objectStore);
        resources.putDirect("ColorSpace", createColorSpace(objectStore));
        final PdfDictionary2 fontResources = new PdfDictionary2(objectStore);
        String pdfCmds = null;
        final FontResource res = this.fontResources.get(font.getName());
        fontResources.put(font.getName(), new PdfIndirectReference(res.objectNumber, objectStore));
        resources.put("Font", fontResources);
        form.putDirect("Resources", resources);
        if (type == 10) {
            pdfCmds = "";
            switch (state) {
                case 1: {
                    pdfCmds = "%";
                    break;
                }
                case 2: {
                    // On-state dot: a unit circle made of four Bézier arcs (0.5523 is the control
                    // distance for a quarter circle), scaled by 2w/9 and moved to the box center;
                    // w = 18 gives radius 4 centered at (9, h/2).
                    pdfCmds = "0 0 0 RG\n0 0 0 rg\nq\n0.05 w\n" + w * 2.0f / 9.0f + " 0 0 " + w * 2.0f / 9.0f + " " + w / 2.0f + " " + h / 2.0f + " cm\n0 1 m\n.5523 1  1 .5523  1 0 c\n1 -.5523  .5523 -1  0 -1 c\n-.5523 -1  -1 -.5523  -1 0 c\n-1 .5523  -.5523 1  0 1 c\nf\nQ\n";
                    break;
                }
            }
        } else {
            if (type == 4) {
                pdfCmds = "";
                switch (state) {
                    case 1: {
                        pdfCmds = "%";
                        break;
                    }
                    case 2: {
                        // Check mark through three points scaled by h; for h = 12 they are (3, 6),
                        // (4, 2.4) and (9, 9.6), stroked in black.
                        final float[] x = {h / 4.0f, h * 4.0f / 12.0f, h * 3.0f / 4.0f};
                        final float[] y = {h / 2.0f, h / 5.0f, h * 4.0f / 5.0f};
                        pdfCmds = "0 0 0 RG\n0 0 0 rg\n" + x[0] + " " + y[0] + " m\n" + x[1] + " " + y[1] + " l\n" + x[2] + " " + y[2] + " l\n" + "S\n" + "Q\n";
                        break;
                    }
                }
            } else {
                if (type == 1 || type == 12) {
                    pdfCmds = "";
                    switch (state) {
                        case 1: {
                            // State 1 fills the whole box; state 2 strokes a closed frame inset
                            // 1.5 in a lighter color and another inset 0.5, each with s (close and
                            // stroke).
                            pdfCmds = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0 0 " + w + " " + h + " re\n" + "f\n";
                            break;
                        }
                        case 2: {
                            pdfCmds = "0.696 0.813 0.923 RG\n0.696 0.813 0.923 rg\n1.5 1.5 " + (w - 3.0f) + " " + (h - 3.0f) + " re\n" + "s\n" + "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n0.5 0.5 " + (w - 1.0f) + " " + (h - 1.0f) + " re\n" + "s\n";
                            break;
                        }
                    }
                } else {
                    if (type == 10) {
                        pdfCmds = "";
                        switch (state) {
                            case 1: {
                                pdfCmds = "%";
                                break;
                            }
                            case 2: {
                                pdfCmds = "0 0 0 RG\n0 0 0 rg\nq\n0.05 w\n" + w * 2.0f / 9.0f + " 0 0 " + w * 2.0f / 9.0f + " " + w / 2.0f + " " + h / 2.0f + " cm\n0 1 m\n.5523 1  1 .5523  1 0 c\n1 -.5523  .5523 -1  0 -1 c\n-.5523 -1  -1 -.5523  -1 0 c\n-1 .5523  -.5523 1  0 1 c\nf\nQ\n";
                                break;
                            }
                        }
                    } else {
                        // text and choice appearances are built, but the stream is left without content
                        if (type != 8 && type != 9) {
                            if (type == 0 || type == 7) {
                                pdfCmds = "";
                                switch (state) {
                                    case 3: {
                                        pdfCmds = "BT\n/" + font.getName() + " 12.0 Tf 0 g\n2 2 Td\n" + new PdfString(val).toString() + " Tj\n" + "ET\n";
                                        break;
                                    }
                                }
                                objectStore.addObject(form);
                                return form;
                            } else {
                                if (type == 5) {
                                    pdfCmds = "";
                                    switch (state) {
                                        case 3: {
                                            pdfCmds = "/Tx BMC\n" + "BT\n" + "/" + font.getName() + " 12.0 Tf 0 g\n" + "2 2 Td\n" + new PdfString(val).toString() + " Tj\n" + "ET\n" + "EMC\n";
                                            break;
                                        }
                                    }
                                    objectStore.addObject(form);
                                    return form;
                                }
                                // Types not handled by any branch above get null.
                                return null;
                            }
                        } else {
                            pdfCmds = "";
                            switch (state) {
                                case 3: {
                                    final float optionHeight = 12.0f;
                                    // Choice content: a filled highlight bar near the top, then
                                    // one 12-unit line per option label, each 12 units lower than
                                    // the last; h = 40 puts the first label at y 25 and the second
                                    // at 13.
                                    pdfCmds = "/Tx BMC\n" + "q\n" + "0.600006 0.756866 0.854904 rg\n" + 1 + " " + (h - optionHeight - 4.0f) + " " + (w - 2.0f) + " " + (h - 10.0f) + " re\n" + "f\n" + "0 g\n";
                                    float y2 = h - 3.0f - optionHeight;
                                    for (int i = 0; i < options.size(); ++i) {
                                        pdfCmds += "BT\n" + "/" + font.getName() + " " + optionHeight + " Tf\n" + "0 g\n" + "2 " + y2 + " Td\n" + new PdfString(options.get(i).getLabel()).toString() + " Tj\n" + "ET\n";
                                        y2 -= optionHeight;
                                    }
                                    pdfCmds += "Q\n";
                                    pdfCmds += "EMC\n";
                                    break;
                                }
                            }
                            objectStore.addObject(form);
                            return form;
                        }
                    }
                }
            }
        }
        form.setContent(pdfCmds);
        objectStore.addObject(form);
        return form;
    }

    /**
     * Builds a resource dictionary holding only a ProcSet array listing the PDF, Text and image
     * procedure sets; the dictionary is not registered in objectStore.
     */
    private PdfDictionary2 createProcSet() {
        final PdfDictionary2 resources = new PdfDictionary2(objectStore);
        final PdfArray procsets = new PdfArray(objectStore);
        resources.putDirect("ProcSet", procsets);
        procsets.add(new PdfName("PDF"));
        procsets.add(new PdfName("Text"));
        procsets.add(new PdfName("ImageB"));
        procsets.add(new PdfName("ImageC"));
        procsets.add(new PdfName("ImageI"));
        return resources;
    }

    /**
     * Adds a Link annotation over inBounds on the current page and records it for beginLink.
     * Internal references with a known bookmark become GoTo actions to a named destination;
     * everything else becomes a URI action, made absolute against an http or https base. A null
     * ref or fullyQualifiedRef adds nothing.
     */
    public void addLinkAnnotation(final Bounds inBounds, final String ref, final URL baseUrl, final String fullyQualifiedRef, final AffineTransform at, final boolean enableAccessibility) {
        if (fullyQualifiedRef == null || ref == null) {
            return;
        }
        final PdfDictionary2 an = new PdfDictionary2(objectStore);
        objectStore.addObject(an);
        an.put("Subtype", new PdfName("Link"));
        // Outside PDF/A and PDF/UA a blue C color is set; in those modes the print flag F 4 is set
        // instead. Border [0 0 0] hides the border in every case.
        if (!pdfA && !pdfUa) {
            final PdfArray color = new PdfArray(objectStore);
            color.add(new PdfNumber(0));
            color.add(new PdfNumber(0));
            color.add(new PdfNumber(1));
            an.put("C", color);
        } else {
            an.put("F", new PdfNumber(4));
        }
        final PdfArray bdr = new PdfArray(objectStore);
        bdr.add(new PdfNumber(0));
        bdr.add(new PdfNumber(0));
        bdr.add(new PdfNumber(0));
        an.put("Border", bdr);
        PdfIndirectReference destination;
        if (renderer.hasBookmark(ref) && (destination = getDestination(ref)) != null) {
            final PdfDictionary2 action = new PdfDictionary2(objectStore);
            action.put("D", destination);
            action.put("S", new PdfName("GoTo"));
            an.put("A", action);
        } else {
            String urlString = ref;
            // Only http and https bases are used for resolving, through java.net.URL; a
            // MalformedURLException keeps ref as written.
            if (baseUrl != null) {
                final String base = baseUrl.toString().toLowerCase();
                if (base.startsWith("http:") || base.startsWith("https:")) {
                    try {
                        final URL absUrl = new URL(baseUrl, ref);
                        urlString = absUrl.toString();
                    } catch (MalformedURLException err) {
                        urlString = ref;
                    }
                }
            }
            // The URI is stored from the string's bytes in the platform default charset.
            final byte[] bb = urlString.getBytes();
            final PdfDictionary2 action2 = new PdfDictionary2(objectStore);
            action2.put("S", new PdfName("URI"));
            if (bb != null) {
                action2.put("URI", new PdfString(bb, false));
            } else {
                action2.put("URI", new PdfString(urlString));
            }
            an.put("A", action2);
        }
        final float lx = inBounds.x;
        final float ty = inBounds.y;
        final float rx = inBounds.x + inBounds.width;
        final float by = inBounds.y + inBounds.height;
        // Untransformed links use the bounds directly. Under any other transform the four corners
        // are transformed and converted to PDF coordinates, written as QuadPoints with negative
        // values raised to 0, and Rect becomes the integer bounding box of that quadrilateral.
        if (at.equals(TransformConstants.IDENTITY)) {
            final PdfArray rect = new PdfArray(objectStore);
            rect.add(new PdfReal(currentPage.toPdfX(inBounds.x)));
            rect.add(new PdfReal(currentPage.toPdfY(inBounds.y)));
            rect.add(new PdfReal(currentPage.toPdfX(inBounds.x + inBounds.width)));
            rect.add(new PdfReal(currentPage.toPdfY(inBounds.y + inBounds.height)));
            an.put("Rect", rect);
        } else {
            final Point p1 = new Point();
            final Point p2 = new Point();
            final Point p3 = new Point();
            final Point p4 = new Point();
            // Corners are truncated to int before transforming, the transformed values are rounded
            // when stored into the int Points, and the PDF conversion truncates again.
            at.transform(new Point((int) lx, (int) ty), p1);
            at.transform(new Point((int) rx, (int) ty), p2);
            at.transform(new Point((int) rx, (int) by), p3);
            at.transform(new Point((int) lx, (int) by), p4);
            p1.x = (int) currentPage.toPdfX(p1.x);
            p1.y = (int) currentPage.toPdfY(p1.y);
            p2.x = (int) currentPage.toPdfX(p2.x);
            p2.y = (int) currentPage.toPdfY(p2.y);
            p3.x = (int) currentPage.toPdfX(p3.x);
            p3.y = (int) currentPage.toPdfY(p3.y);
            p4.x = (int) currentPage.toPdfX(p4.x);
            p4.y = (int) currentPage.toPdfY(p4.y);
            final PdfArray quadPoints = new PdfArray(objectStore);
            quadPoints.add(new PdfNumber(Math.max(0, p1.x)));
            quadPoints.add(new PdfNumber(Math.max(0, p1.y)));
            quadPoints.add(new PdfNumber(Math.max(0, p2.x)));
            quadPoints.add(new PdfNumber(Math.max(0, p2.y)));
            quadPoints.add(new PdfNumber(Math.max(0, p3.x)));
            quadPoints.add(new PdfNumber(Math.max(0, p3.y)));
            quadPoints.add(new PdfNumber(Math.max(0, p4.x)));
            quadPoints.add(new PdfNumber(Math.max(0, p4.y)));
            an.put("QuadPoints", quadPoints);
            final GeneralPath path = new GeneralPath();
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
            path.lineTo(p3.x, p3.y);
            path.lineTo(p4.x, p4.y);
            path.lineTo(p1.x, p1.y);
            path.closePath();
            final Rectangle b = path.getBounds();
            final PdfArray bbox = new PdfArray(objectStore);
            final PdfArray rect = new PdfArray(objectStore);
            rect.add(new PdfReal(b.x));
            rect.add(new PdfReal(b.y));
            rect.add(new PdfReal(b.x + b.width));
            rect.add(new PdfReal(b.y + b.height));
            an.put("Rect", rect);
        }
        // StructParent is assigned here so beginLink can register this annotation in the parent
        // tree.
        an.putDirect("StructParent", new PdfNumber(structParentCounter++));
        if (linkAnnotations == null) {
            linkAnnotations = new ArrayList<PdfDictionary2>();
        }
        linkAnnotations.add(an);
        currentPage.getAnnotations().add(new PdfIndirectReference(an.objectNumber, objectStore));
    }

    /**
     * Appends an ellipse inside the box x, y, w, h as four cubic arcs and paints it: cF fills
     * (even-odd) and strokes, otherwise the path is closed and stroked. Control points sit at
     * 0.5522422 of each radius, the common cubic approximation of a quarter ellipse.
     */
    public void drawEllipse(float x, float y, float w, float h, final boolean cF, final boolean oF) {
        // An 8 by 8 box is drawn as a 4 by 4 ellipse with the same center, x and y moving by 2.
        if (w == 8.0f && h == 8.0f) {
            w = 4.0f;
            h = 4.0f;
            x += 2.0f;
            y += 2.0f;
        }
        // Outline-only ellipses move by half the line width.
        if (oF && !cF) {
            x += lineWidth / 2.0f;
            y += lineWidth / 2.0f;
        }
        final float hrx = w / 2.0f;
        final float hry = h / 2.0f;
        final float cx = x + hrx;
        final float cy = y + hry;
        final float cpRx = 0.5522422f * hrx;
        final float cpRy = 0.5522422f * hry;
        final StringBuilder sb = new StringBuilder();
        // The path starts at the middle of the edge at y and passes x + w, y + h and x; box 0, 0,
        // 10, 10 gives center (5, 5), start (5, 0) and control offset about 2.761.
        sb.append(formatFloat(cx)).append(' ').append(formatFloat(cy - hry)).append(" m\n");
        sb.append(formatFloat(cx + cpRx)).append(' ').append(formatFloat(cy - hry)).append(' ').append(formatFloat(cx + hrx)).append(' ').append(formatFloat(cy - cpRy)).append(' ').append(formatFloat(cx + hrx)).append(' ').append(formatFloat(cy)).append(" c\n");
        sb.append(formatFloat(cx + hrx)).append(' ').append(formatFloat(cy + cpRy)).append(' ').append(formatFloat(cx + cpRx)).append(' ').append(formatFloat(cy + hry)).append(' ').append(formatFloat(cx)).append(' ').append(formatFloat(cy + hry)).append(" c\n");
        sb.append(formatFloat(cx - cpRx)).append(' ').append(formatFloat(cy + hry)).append(' ').append(formatFloat(cx - hrx)).append(' ').append(formatFloat(cy + cpRy)).append(' ').append(formatFloat(cx - hrx)).append(' ').append(formatFloat(cy)).append(" c\n");
        sb.append(formatFloat(cx - hrx)).append(' ').append(formatFloat(cy - cpRy)).append(' ').append(formatFloat(cx - cpRx)).append(' ').append(formatFloat(cy - hry)).append(' ').append(formatFloat(cx)).append(' ').append(formatFloat(cy - hry)).append(" c\n");
        if (cF) {
            sb.append("b*\n");
        } else {
            sb.append("s\n");
        }
        currentPage.writeContent(sb.toString());
    }

    /**
     * Coordinates written through here share PdfTextUtils' number formatting.
     */
    private String formatFloat(final float inVal) {
        return PdfTextUtils.formatFloat(inVal);
    }

    /**
     * Strokes a rectangle; isStroked only shifts the origin by half the line width, and S is
     * written either way.
     */
    public final void drawRect(float x, float y, final float width, final float height, final boolean isStroked) {
        if (isStroked) {
            x += lineWidth / 2.0f;
            y += lineWidth / 2.0f;
        }
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(formatFloat(x)).append(" ");
        pdfCmd.append(formatFloat(y)).append(" ");
        pdfCmd.append(formatFloat(width)).append(" ");
        pdfCmd.append(formatFloat(height));
        pdfCmd.append(" re\nS\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Intersects the clipping path with the rectangle without painting (W n); the clip lasts until
     * the enclosing graphics state is restored, so callers wrap it in save and restore as
     * drawGradient does.
     */
    public final void clipRect(final float x, final float y, final float width, final float height) {
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(formatFloat(x)).append(" ");
        pdfCmd.append(formatFloat(y)).append(" ");
        pdfCmd.append(formatFloat(width)).append(" ");
        pdfCmd.append(formatFloat(height));
        pdfCmd.append(" re W n\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Passes the shape to drawPath with clip set, so the shape becomes a clipping path and nothing
     * is painted; null is ignored.
     */
    public final void drawShape(final Shape inShape) {
        if (inShape != null) {
            drawPath(inShape, false, true, false);
        }
    }

    /**
     * Appends a rounded rectangle: arcWidth and arcHeight are full corner diameters, halved to
     * radii, and each corner is one cubic arc. cornersOnly fills (even-odd) and strokes, otherwise
     * the path is closed and stroked; isPdf moves the origin by half the line width.
     */
    public void drawRoundedRect(float x, float y, float width, float height, float arcWidth, float arcHeight, final boolean cornersOnly, final boolean isPdf) {
        // An 8 by 8 box becomes 4 by 4 with the same center, as in drawEllipse.
        if (width == 8.0f && height == 8.0f) {
            width = 4.0f;
            height = 4.0f;
            x += 2.0f;
            y += 2.0f;
        }
        if (isPdf) {
            x += lineWidth / 2.0f;
            y += lineWidth / 2.0f;
        }
        arcWidth /= 2.0f;
        arcHeight /= 2.0f;
        final StringBuilder pdfCmd = new StringBuilder();
        final float k = 0.5522422f;
        final float tx = x + arcWidth;
        final float ty = y + arcHeight;
        final float ox = arcWidth * k;
        final float oy = arcHeight * k;
        pdfCmd.append(formatFloat(tx)).append(' ').append(formatFloat(ty - arcHeight)).append(" m").append("\n");
        // width and height shrink to the straight-edge lengths. Trace 0, 0, 100, 50 with arcs 20:
        // radii 10, tx = ty = 10, straight lengths 80 and 30; the path runs (10,0), (90,0), arc to
        // (100,10), (100,40), arc to (90,50), (10,50), arc to (0,40), (0,10), arc back to (10,0).
        width -= arcWidth * 2.0f;
        pdfCmd.append(formatFloat(tx + width)).append(' ').append(formatFloat(ty - arcHeight)).append(" l").append("\n");
        pdfCmd.append(formatFloat(tx + width + ox)).append(' ').append(formatFloat(ty - arcHeight)).append(' ').append(formatFloat(tx + width + arcWidth)).append(' ').append(formatFloat(ty - oy)).append(' ').append(formatFloat(tx + width + arcWidth)).append(' ').append(formatFloat(ty)).append(" c").append("\n");
        height -= arcHeight * 2.0f;
        pdfCmd.append(formatFloat(tx + width + arcWidth)).append(' ').append(formatFloat(ty + height)).append(" l").append("\n");
        pdfCmd.append(formatFloat(tx + width + arcWidth)).append(' ').append(formatFloat(ty + height + oy)).append(' ').append(formatFloat(tx + width + ox)).append(' ').append(formatFloat(ty + height + arcHeight)).append(' ').append(formatFloat(tx + width)).append(' ').append(formatFloat(ty + height + arcHeight)).append(" c").append("\n");
        pdfCmd.append(formatFloat(tx + width - width)).append(' ').append(formatFloat(ty + height + arcHeight)).append(" l").append("\n");
        pdfCmd.append(formatFloat(tx + width - width - ox)).append(' ').append(formatFloat(ty + height + arcHeight)).append(' ').append(formatFloat(tx + width - width - arcWidth)).append(' ').append(formatFloat(ty + height + oy)).append(' ').append(formatFloat(tx + width - width - arcWidth)).append(' ').append(formatFloat(ty + height)).append(" c").append("\n");
        pdfCmd.append(formatFloat(tx + width - width - arcWidth)).append(' ').append(formatFloat(ty + height - height)).append(" l").append("\n");
        pdfCmd.append(formatFloat(tx + width - width - arcWidth)).append(' ').append(formatFloat(ty + height - height - oy)).append(' ').append(formatFloat(tx + width - width - ox)).append(' ').append(formatFloat(ty + height - height - arcHeight)).append(' ').append(formatFloat(tx + width - width)).append(' ').append(formatFloat(ty + height - height - arcHeight)).append(" c").append("\n");
        if (cornersOnly) {
            pdfCmd.append("b*\n");
        } else {
            pdfCmd.append("s\n");
        }
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Draws all or part of a box outline with curved corners. corners[i] and centers[i] are the
     * horizontal and vertical extents of corner i, ordered from the corner at (x, y) round through
     * x + w and y + h. edge 5 is the full closed outline; 1 and 3 are the sides at y and y + h
     * with their corners, 2 and 4 the straight sides at x + w and x; 200, 201, 210, 400, 401 and
     * 410 combine a straight side with one or two corners.
     */
    public void drawBorderPath(int x, int y, int w, int h, final int edge, final int[] corners, final int[] centers, final int dx, final int dy, final boolean cornersOnly, final int nullRadius, final int nullBorder, final boolean isDashed, final boolean isNested) {
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            y += 2;
        }
        // Negative dx selects the half-line-width shift; positive dx and dy are added as offsets.
        if (dx < 0) {
            x = (int) (x + lineWidth / 2.0f);
            y = (int) (y + lineWidth / 2.0f);
        }
        if (dx > 0) {
            x += dx;
        }
        if (dy > 0) {
            y += dy;
        }
        // Start point per edge; the default (x + corners[0], y) applies only to codes not listed
        // below, while 5 starts at (x, y + centers[0]).
        int firstX = x + corners[0];
        int firstY = y;
        if (edge == 1) {
            firstX = x;
            firstY = y + centers[0];
        } else {
            if (edge == 2 || edge == 210) {
                firstX = x + w;
                firstY = y + centers[1];
            } else {
                if (edge == 3) {
                    firstX = x + w;
                    firstY = y + h - centers[2];
                } else {
                    if (edge == 4 || edge == 410) {
                        firstX = x;
                        firstY = y + h - centers[3];
                    } else {
                        if (edge == 5) {
                            firstX = x;
                            firstY = y + centers[0];
                        } else {
                            if (edge == 200 || edge == 201) {
                                firstX = x + w - corners[1];
                                firstY = y;
                            } else {
                                if (edge == 400 || edge == 401) {
                                    firstX = x + corners[3];
                                    firstY = y + h;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Solid borders shorten or shift the vertical runs by half of nullBorder, nullRadius and
        // the line width, using integer halves: lineWidth 3 and nullRadius 4 move edge 2's start
        // by 4/2 + 3/2 = 2 + 1 = 3.
        if (!isDashed) {
            if (edge == 4 || edge == 401) {
                firstY -= nullBorder / 2 + (int) lineWidth / 2;
            }
            if (edge == 2 || edge == 210) {
                firstY += nullRadius / 2 + (int) lineWidth / 2;
                h -= (int) lineWidth / 2;
            }
            if (edge == 2 || edge == 201) {
                h -= nullBorder / 2;
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(formatFloat(firstX)).append(' ').append(formatFloat(firstY)).append(" m\n");
        // In PDF, y curves use the end point as second control point and v curves use the current
        // point as first control, so each corner needs only its far point and one control point.
        if (edge == 5 || edge == 1) {
            sb.append(formatFloat(x)).append(' ').append(formatFloat(y)).append(' ').append(formatFloat(x + corners[0])).append(' ').append(formatFloat(y)).append(" y\n");
        }
        if (edge == 5 || edge == 1) {
            sb.append(formatFloat(x + w - corners[1])).append(' ').append(formatFloat(y)).append(" l\n");
        }
        if (edge == 5 || edge == 1 || edge == 201 || edge == 200) {
            sb.append(formatFloat(x + w)).append(' ').append(formatFloat(y)).append(' ').append(formatFloat(x + w)).append(' ').append(formatFloat(y + centers[1])).append(" v\n");
        }
        if (edge == 5 || edge == 2 || (edge >= 200 && edge < 400)) {
            sb.append(formatFloat(x + w)).append(' ').append(formatFloat(y + h - centers[2])).append(" l\n");
        }
        if (edge == 5 || edge == 3 || edge == 200 || edge == 210) {
            sb.append(formatFloat(x + w)).append(' ').append(formatFloat(y + h)).append(' ').append(formatFloat(x + w - corners[2])).append(' ').append(formatFloat(y + h)).append(" y\n");
        }
        if (edge == 5 || edge == 3) {
            sb.append(formatFloat(x + corners[3])).append(' ').append(formatFloat(y + h)).append(" l\n");
        }
        if (edge == 5 || edge == 3 || edge == 400 || edge == 401) {
            sb.append(formatFloat(x)).append(' ').append(formatFloat(y + h)).append(' ').append(formatFloat(x)).append(' ').append(formatFloat(y + h - centers[3])).append(" v\n");
        }
        if (edge == 5 || edge == 4 || edge >= 400) {
            int k = 0;
            if (!isDashed && (edge == 4 || edge == 410)) {
                k = nullRadius / 2 + (int) lineWidth / 2;
            }
            sb.append(formatFloat(x)).append(' ').append(formatFloat(y + centers[0] + k)).append(" l\n");
        }
        if (edge == 410 || edge == 400) {
            sb.append(formatFloat(x)).append(' ').append(formatFloat(y)).append(' ').append(formatFloat(x + corners[0])).append(' ').append(formatFloat(y)).append(" y\n");
        }
        // Full outlines and nested paths are closed; a nested path then becomes a clip (W n)
        // instead of being painted.
        if (edge == 5 || isNested) {
            sb.append("h\n");
        }
        // Painting: cornersOnly fills (even-odd) and strokes, nested paths clip, edge 5 closes and
        // strokes, and partial runs only stroke.
        if (cornersOnly) {
            sb.append("b*\n");
        } else {
            if (isNested) {
                sb.append("W n\n");
            } else {
                if (edge == 5) {
                    sb.append("s\n");
                } else {
                    sb.append("S\n");
                }
            }
        }
        currentPage.writeContent(sb.toString());
    }

    /**
     * Strokes a polyline through integer points with bevel joins (2 j) for this path and resets
     * the join to miter (0 j) afterwards. At most nPoints points are used, and no more than
     * yPoints holds; fewer than two leave the content untouched.
     */
    public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints, final boolean cornersOnly, final boolean closedPath) {
        final int[] x = xPoints;
        int n;
        final int[] y = new int[yPoints.length];
        // y is copied while x is read directly, so xPoints must hold at least as many values;
        // nPoints 3 with a two-entry yPoints uses two points.
        for (n = 0; n < nPoints && n < yPoints.length; ++n) {
            y[n] = yPoints[n];
        }
        if (n < 2) {
            return;
        }
        final StringBuilder sb = new StringBuilder("2 j ");
        sb.append(x[0]).append(" ");
        sb.append(y[0]).append(" m" + "\n");
        for (int i = 1; i < n; ++i) {
            sb.append(x[i]).append(" ");
            sb.append(y[i]).append(" l" + "\n");
        }
        // cornersOnly closes, fills and strokes with b; otherwise closedPath adds h before S.
        if (cornersOnly) {
            sb.append(" b");
        } else {
            if (closedPath) {
                sb.append(" h");
            }
            sb.append(" S");
        }
        sb.append(" 0 j\n");
        currentPage.writeContent(sb.toString());
    }

    /**
     * Fills the rectangle with the current fill color using the nonzero rule; isClip is not read.
     */
    public final void fillRect(final float x, final float y, final float width, final float height, final boolean isClip) {
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(formatFloat(x)).append(" ");
        pdfCmd.append(formatFloat(y)).append(" ");
        pdfCmd.append(formatFloat(width)).append(" ");
        pdfCmd.append(formatFloat(height));
        pdfCmd.append(" re\nf\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Converts a Java2D shape into PDF path operators by walking its PathIterator, then ends the
     * path as a clip, a fill or a stroke, clip taking precedence over fill. A GeneralPath with the
     * even-odd rule gets the starred W* or f*, any other shape the nonzero form. A shape with no
     * segments writes nothing.
     */
    public final void drawPath(final Shape inShape, final boolean fill, final boolean clip, final boolean isStroked) {
        final StringBuilder pdfCmd = new StringBuilder();
        float ax = 0.0f;
        float ay = 0.0f;
        boolean isFirst = true;
        final PathIterator pi = inShape.getPathIterator(null);
        while (!pi.isDone()) {
            final double[] pathCoord = new double[6];
            // Segment codes are the PathIterator constants 0 MOVETO, 1 LINETO, 2 QUADTO, 3 CUBICTO
            // and 4 CLOSE; ax and ay track the current point, which the quadratic conversion
            // needs.
            switch (pi.currentSegment(pathCoord)) {
                case 0: {
                    float x = (float) pathCoord[0];
                    float y = (float) pathCoord[1];
                    if (isStroked) {
                        x += lineWidth / 2.0f;
                        y += lineWidth / 2.0f;
                    }
                    pdfCmd.append(PdfTextUtils.formatFloat(x)).append(" ").append(PdfTextUtils.formatFloat(y)).append(" m\n");
                    ax = x;
                    ay = y;
                    break;
                }
                case 1: {
                    float x = (float) pathCoord[0];
                    float y = (float) pathCoord[1];
                    if (isStroked) {
                        x += lineWidth / 2.0f;
                        y += lineWidth / 2.0f;
                    }
                    pdfCmd.append(PdfTextUtils.formatFloat(x)).append(" ").append(PdfTextUtils.formatFloat(y)).append(" l\n");
                    ax = x;
                    ay = y;
                    break;
                }
                case 2: {
                    float qx = (float) pathCoord[0];
                    float qy = (float) pathCoord[1];
                    float x2 = (float) pathCoord[2];
                    float y2 = (float) pathCoord[3];
                    if (isStroked) {
                        qx += lineWidth / 2.0f;
                        qy += lineWidth / 2.0f;
                        x2 += lineWidth / 2.0f;
                        y2 += lineWidth / 2.0f;
                    }
                    // quadratic segment converted to a cubic one
                    float x3 = x2 + 0.6666667f * (qx - x2);
                    // Control points lie 2/3 of the way from each end toward the quadratic control
                    // point: start (0,0), control (3,3) and end (6,0) give controls (2,2) and
                    // (4,2).
                    float x4 = ax + 0.6666667f * (qx - ax);
                    float y3 = y2 + 0.6666667f * (qy - y2);
                    float y4 = ay + 0.6666667f * (qy - ay);
                    pdfCmd.append(PdfTextUtils.formatFloat(x4)).append(" ").append(PdfTextUtils.formatFloat(y4)).append(" ");
                    pdfCmd.append(PdfTextUtils.formatFloat(x3)).append(" ").append(PdfTextUtils.formatFloat(y3)).append(" ");
                    pdfCmd.append(PdfTextUtils.formatFloat(x2)).append(" ").append(PdfTextUtils.formatFloat(y2)).append(" ");
                    pdfCmd.append("c\n");
                    ax = x2;
                    ay = y2;
                    break;
                }
                case 3: {
                    float qx = (float) pathCoord[0];
                    float qy = (float) pathCoord[1];
                    float x2 = (float) pathCoord[2];
                    float y2 = (float) pathCoord[3];
                    float x3 = (float) pathCoord[4];
                    float y3 = (float) pathCoord[5];
                    if (isStroked) {
                        qx += lineWidth / 2.0f;
                        qy += lineWidth / 2.0f;
                        x2 += lineWidth / 2.0f;
                        y2 += lineWidth / 2.0f;
                        x3 += lineWidth / 2.0f;
                        y3 += lineWidth / 2.0f;
                    }
                    pdfCmd.append(PdfTextUtils.formatFloat(qx)).append(" ").append(PdfTextUtils.formatFloat(qy)).append(" ");
                    pdfCmd.append(PdfTextUtils.formatFloat(x2)).append(" ").append(PdfTextUtils.formatFloat(y2)).append(" ");
                    pdfCmd.append(PdfTextUtils.formatFloat(x3)).append(" ").append(PdfTextUtils.formatFloat(y3)).append(" ");
                    pdfCmd.append("c\n");
                    ax = x3;
                    ay = y3;
                    break;
                }
                case 4: {
                    pdfCmd.append("h\n");
                    break;
                }
            }
            isFirst = false;
            pi.next();
        }
        // isFirst stays true only when the iterator had no segments at all.
        if (isFirst) {
            return;
        }
        if (clip) {
            pdfCmd.append("W");
            // Winding rule 0 is WIND_EVEN_ODD.
            if (inShape instanceof GeneralPath && ((GeneralPath) inShape).getWindingRule() == 0) {
                pdfCmd.append("*");
            }
            pdfCmd.append(" n\n");
        } else {
            if (fill) {
                pdfCmd.append("f");
                if (inShape instanceof GeneralPath && ((GeneralPath) inShape).getWindingRule() == 0) {
                    pdfCmd.append("*");
                }
                pdfCmd.append("\n");
            } else {
                pdfCmd.append("S\n");
            }
        }
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Draws one stroked segment: moveTo starts the path and lineTo adds the end point and strokes
     * right away.
     */
    public final void drawLine(final float x1, final float y1, final float x2, final float y2, final boolean isStroked) {
        moveTo(x1, y1, isStroked);
        lineTo(x2, y2, isStroked);
    }

    protected final void moveTo(float x, float y, final boolean isStroked) {
        if (isStroked) {
            x += lineWidth / 2.0f;
            y += lineWidth / 2.0f;
        }
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(formatFloat(x)).append(" ");
        pdfCmd.append(formatFloat(y));
        pdfCmd.append(" m\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Writes the line and S together, so every lineTo ends the path and a following lineTo needs
     * its own moveTo first.
     */
    protected final void lineTo(float x, float y, final boolean isStroked) {
        if (isStroked) {
            x += lineWidth / 2.0f;
            y += lineWidth / 2.0f;
        }
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(formatFloat(x)).append(" ");
        pdfCmd.append(formatFloat(y));
        pdfCmd.append(" l\n");
        pdfCmd.append("S\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Sets both stroke (RG) and fill (rg) color from 0-255 channels as fractions, e.g. 128 becomes
     * 0.5019608. A change of alpha writes an opacity state first: 255 switches to the reset state,
     * any other value to the state for that alpha. Null is ignored.
     */
    public final void setColor(final RgbColor color) {
        if (color == null) {
            return;
        }
        final StringBuilder pdfCmd = new StringBuilder();
        // currentAlpha is updated even when setOpacity wrote nothing because no page was open.
        if (color.alpha != currentAlpha) {
            if (color.alpha == 255) {
                resetOpacity();
            }
            if (color.alpha != 255) {
                setOpacity(color.alpha);
            }
            currentAlpha = color.alpha;
        }
        pdfCmd.append((color.red & 0xFF) / 255.0f).append(" ");
        pdfCmd.append((color.green & 0xFF) / 255.0f).append(" ");
        pdfCmd.append((color.blue & 0xFF) / 255.0f).append(" ");
        pdfCmd.append("RG\n");
        pdfCmd.append((color.red & 0xFF) / 255.0f).append(" ");
        pdfCmd.append((color.green & 0xFF) / 255.0f).append(" ");
        pdfCmd.append((color.blue & 0xFF) / 255.0f).append(" ");
        pdfCmd.append("rg\n");
        currentPage.writeContent(pdfCmd.toString());
        currentColor = color;
    }

    /**
     * Selects the GStateReset state, whose CA and ca are 1.0.
     */
    public void resetOpacity() {
        setOpacity(255);
    }

    /**
     * Writes a gs operator selecting the cached ExtGState for alpha, which getGStateName also
     * lists in the page resources. A translucent alpha adds status message 7 once in PDF/A or
     * PDF/UA mode, flags the page through hasAnnotations and calls onResourcesChanged. Alpha 128
     * writes /GState128 gs with CA and ca of 128/255, about 0.502.
     */
    public void setOpacity(final int alpha) {
        if (currentPage == null) {
            return;
        }
        final String opacity = getGStateName(alpha);
        if (alpha < 255) {
            if (pdfUa | pdfA) {
                StatusMessage.addUniqueMessage(renderer.messages, StatusMessage.getMessage(7, null));
            }
            currentPage.hasAnnotations = true;
            onResourcesChanged();
        }
        currentPage.writeContent("/" + opacity + " gs\n");
    }

    /**
     * Non-positive widths keep the previous width, but w is written either way, restating the
     * current value.
     */
    public final void setLineWidth(final float inWidth) {
        if (inWidth > 0.0f) {
            lineWidth = inWidth;
        }
        currentPage.writeContent(formatFloat(lineWidth) + " w" + "\n");
    }

    /**
     * Writes a dash pattern derived from lineWidth: dash uses round caps, dot alone the default
     * projecting caps, neither a solid line. Math.max with a double prints the on length as a
     * double: lineWidth 2 gives [0.01 4] for dash, [2.0 6] for dash with dot and [2.0 4] for dot;
     * with round caps a 0.01 dash shows as a round dot.
     */
    public void setDashStyle(final boolean dash, final boolean dot) {
        final int dscale = dot ? 2 : 1;
        final float wb = lineWidth;
        if (dash || dot) {
            if (dash) {
                setLineCap(1);
                currentPage.writeContent("[" + Math.max(0.01, (int) (lineWidth * dscale - wb)) + " " + (int) (lineWidth * dscale + lineWidth) + "] 0 d\n");
            } else {
                setDefaultLineCap();
                currentPage.writeContent("[" + Math.max(0.01, (int) (lineWidth * dscale - wb)) + " " + (int) (lineWidth * dscale / 2.0f + lineWidth) + "] 0 d\n");
            }
            return;
        }
        setDefaultLineCap();
        currentPage.writeContent("[] 0 d\n");
    }

    /**
     * Line cap 2 is the projecting square cap.
     */
    public final void setDefaultLineCap() {
        setLineCap(2);
    }

    /**
     * Writes the cap style unchanged: 0 butt, 1 round, 2 projecting square.
     */
    public final void setLineCap(final int style) {
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(style).append(" J\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Join style 0 is miter, 1 round, 2 bevel.
     */
    public final void setLineJoin(final int style) {
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append(style).append(" j\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Writes a dash array with values and phase truncated to integers, e.g. {3.7, 2} with phase
     * 1.5 gives [3 2] 1 d; a null array gives a solid line.
     */
    public final void setDashPattern(final float[] dashArray, final float dashPhase) {
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append("[");
        if (dashArray != null) {
            for (int i = 0; i < dashArray.length; ++i) {
                pdfCmd.append((int) dashArray[i]);
                if (i < dashArray.length - 1) {
                    pdfCmd.append(" ");
                }
            }
        }
        pdfCmd.append("] ");
        pdfCmd.append((int) dashPhase).append(" d\n");
        currentPage.writeContent(pdfCmd.toString());
    }

    /**
     * Fills the destination rectangle with the image repeated as a tiling pattern. The image is
     * registered on the current page, a pattern named "Pat" plus the counter is added, and the
     * rectangle is filled in the Pattern color space inside two q/Q pairs so the color selection
     * does not outlast it. The rectangle origin is shifted by srcX and srcY; an empty area returns
     * false.
     */
    public final boolean drawTiledPattern(final ImageSource inImageSource, final int destX, final int destY, final int destWidth, final int destHeight, final int srcX, final int srcY, final int srcSize, final boolean compress) {
        if (destWidth < 1 || destHeight < 1) {
            return false;
        }
        final ImageResource img = findImage(registerImage(inImageSource, inImageSource.getKey(), compress), null, compress);
        final String patternName = "Pat" + resourceCounter++;
        currentPage.addImagePattern(patternName, img, destX, destY, srcX, srcY);
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append("q").append("/Pattern cs ").append("\n");
        pdfCmd.append("/").append(patternName).append(" ").append("scn").append("\n");
        pdfCmd.append("q").append("\n");
        pdfCmd.append("\n");
        pdfCmd.append(destX + srcX).append(" ");
        pdfCmd.append(destY + srcY).append(" ");
        pdfCmd.append(destWidth).append(" ");
        pdfCmd.append(destHeight).append(" ");
        pdfCmd.append("re f").append("\n");
        pdfCmd.append("Q").append("\n");
        pdfCmd.append("Q").append("\n");
        currentPage.writeContent(pdfCmd.toString());
        return true;
    }

    /**
     * Fills the destination with a gradient pattern named "Grad" plus the counter. The rectangle
     * is also set as a clip inside saveGraphicsState and restoreGraphicsState, so the fill stays
     * within it and the clip ends afterwards. An empty area returns false.
     */
    public final boolean drawGradient(final GradientFill grad, final int destX, final int destY, final int destWidth, final int destHeight) {
        if (destWidth < 1 || destHeight < 1) {
            return false;
        }
        final String gradName = "Grad" + resourceCounter++;
        currentPage.addGradientPattern(gradName, grad, destX, destY, destWidth, destHeight);
        saveGraphicsState();
        clipRect(destX, destY, destWidth, destHeight);
        final StringBuilder pdfCmd = new StringBuilder();
        pdfCmd.append("q").append("\n");
        pdfCmd.append("/Pattern cs ").append("/").append(gradName).append(" ").append("scn").append("\n");
        pdfCmd.append("q").append("\n");
        pdfCmd.append("\n");
        pdfCmd.append(destX).append(" ");
        pdfCmd.append(destY).append(" ");
        pdfCmd.append(destWidth).append(" ");
        pdfCmd.append(destHeight).append(" ");
        pdfCmd.append("re f").append("\n");
        pdfCmd.append("Q").append("\n");
        pdfCmd.append("Q").append("\n");
        currentPage.writeContent(pdfCmd.toString());
        restoreGraphicsState();
        return true;
    }

    /**
     * Draws a registered image XObject into the destination box, optionally wrapped in Figure
     * marked content and a structure element. Negative sizes fall back to the image's own; boxes
     * with no area or lying entirely at negative y are skipped and return false.
     */
    public final boolean drawImage(ImageSource inImageSource, final float destX, final float destY, int destWidth, int destHeight, final int nodeNum, final String elementName, final String elementId, final String alternative, final boolean inlineImages, final String styleName, final boolean enableAccessibility) {
        // A negative height takes the natural height, scaled down when a smaller positive width is
        // given: a 400 by 300 image with width 200 gets 300 * 200 / 400 = 150, while a larger
        // width keeps 300.
        if (destHeight < 0) {
            destHeight = inImageSource.getHeight();
            if (destWidth > 0) {
                final int iw = inImageSource.getWidth();
                if (iw > destWidth) {
                    destHeight = destHeight * destWidth / iw;
                }
            }
        }
        if (destWidth < 0) {
            destWidth = inImageSource.getWidth();
        }
        if (destWidth < 1 || destHeight < 1) {
            return false;
        }
        if (destY + destHeight < 0.0f) {
            return false;
        }
        final String imageName = registerImage(inImageSource, inImageSource.getKey(), inlineImages);
        boolean pushedElement = false;
        // Tagging applies only to non-inline images with accessibility on. beginElement takes its
        // arguments by position, so elementName becomes T, elementId Alt, styleName Lang (also
        // written as Lang in the BDC) and alternative the num value; it returns false when merged
        // into an enclosing Figure, and then nothing is popped.
        if (!inlineImages && enableAccessibility) {
            this.beginMarkedContent(RenderCanvas.StructureTag.Figure, nodeNum, styleName);
            pushedElement = this.beginElement(RenderCanvas.StructureTag.Figure, elementName, elementId, styleName, destWidth, destHeight, alternative);
            this.addMarkedContent(nodeNum, false);
        }
        final StringBuilder pdfCmd = new StringBuilder();
        // The cm maps the image's unit square onto the box with a negative height, so the image's
        // top row lands at destY and its bottom at destY + destHeight.
        pdfCmd.append("q\n").append(destWidth).append(" 0 0 ").append(-destHeight).append(" ").append(destX).append(" ").append(destY + destHeight).append(" cm\n").append("\t/").append(imageName).append(" Do\n").append("Q\n");
        currentPage.writeContent(pdfCmd.toString());
        if (!inlineImages && enableAccessibility) {
            if (pushedElement) {
                this.popStructure();
            }
            this.endArtifactMarker(RenderCanvas.StructureTag.Figure);
        }
        return true;
    }

    /**
     * Returns the image whose source key equals name, loading it through the resource loader and
     * registering it on the current page when no cached image matches. A cached hit is returned
     * without being added to the current page. A null name gives null.
     */
    final ImageResource loadImage(final String name, final boolean compress) throws ForcedTerminationException {
        if (name != null) {
            for (final Object imgKey : imageResources.keySet()) {
                final ImageResource imageResource = imageResources.get(imgKey);
                if (imageResource.source.getKey() != null && imageResource.source.getKey().equals(name)) {
                    return imageResource;
                }
            }
            final ImageSource img = fontCache.resourceLoader.getImage(name);
            return findImage(registerImage(img, name, compress), null, compress);
        }
        return null;
    }

    /**
     * Looks up by resource name first, then scans for a source whose key equals originalPath;
     * compress plays no part. Returns null when neither matches or both arguments are null.
     */
    public final ImageResource findImage(final String name, final String originalPath, final boolean compress) {
        if (name != null) {
            final ImageResource imageResource = imageResources.get(name);
            if (imageResource != null) {
                return imageResource;
            }
        }
        if (originalPath != null) {
            for (final Object imgKey : imageResources.keySet()) {
                final ImageResource imageResource2 = imageResources.get(imgKey);
                if (imageResource2.source != null && imageResource2.source.getKey() != null && imageResource2.source.getKey().equals(originalPath)) {
                    return imageResource2;
                }
            }
        }
        return null;
    }

    /**
     * Returns the XObject name for the image, creating the resource once per source key and adding
     * it to the current page's XObjects on every call, so each page that uses it lists it. A null
     * key never matches, so such images get a new resource each time.
     */
    private final String registerImage(final ImageSource inImageSource, final String imageKey, final boolean compress) {
        ImageResource imageResource = findImage(null, imageKey, compress);
        if (imageResource == null) {
            final String imageName = "img" + resourceCounter++;
            imageResource = new ImageResource(objectStore, imageName, inImageSource, pdfA);
            objectStore.addObject(imageResource);
            imageResources.put(imageName, imageResource);
            final SoftMaskResource smask = imageResource.softMask;
            // A soft mask in PDF/A mode adds status message 1 and gets no name of its own;
            // otherwise it is named with the next counter value, stored beside the image, and the
            // page is flagged.
            if (smask != null) {
                if (pdfA) {
                    renderer.messages.add(StatusMessage.getMessage(1, null));
                } else {
                    final String smname = "img" + resourceCounter++;
                    smask.setName(smname);
                    imageResources.put(smname, smask);
                    currentPage.hasAnnotations = true;
                    onResourcesChanged();
                }
            }
        }
        // Runs for new and cached images alike, and any soft mask of the resource is added to the
        // page as well.
        currentPage.addXObject(imageResource, imageResource.objectNumber, imageResource.xObject);
        final SoftMaskResource smask = imageResource.softMask;
        if (smask != null) {
            currentPage.addXObject(smask, smask.objectNumber, smask.xObject);
            currentPage.hasAnnotations = true;
            onResourcesChanged();
        }
        return imageResource.xObject;
    }

    /**
     * Empty hook called whenever transparency or a soft mask is added to a page; subclasses can
     * override it.
     */
    public void onResourcesChanged() {
    }

    /**
     * Returns the resource name of an opacity state and lists it under ExtGState on the current
     * page. The dictionary is cached per alpha across pages; 255 is named GStateReset and others
     * GState plus alpha. The first translucent state on a page also adds a transparency group
     * (non-isolated, non-knockout, DeviceRGB) and a ColorSpace resource.
     */
    private String getGStateName(final int alpha) {
        final Integer ak = alpha;
        PdfDictionary2 gState = null;
        if (graphicsStates == null) {
            graphicsStates = new HashMap<Integer, PdfDictionary2>();
        } else {
            gState = graphicsStates.get(ak);
        }
        // The Group check reads the page's own resource, so each page gets its group once.
        if (alpha != 255 && currentPage.getResource("Group") == null) {
            final PdfDictionary2 group = new PdfDictionary2(objectStore);
            group.put("Type", new PdfName("Group"));
            group.put("S", new PdfName("Transparency"));
            group.put("I", PdfBoolean.FALSE);
            group.put("CS", new PdfName("DeviceRGB"));
            group.put("K", PdfBoolean.FALSE);
            currentPage.writeResource("Group", group);
            final PdfDictionary2 colorSpaces = createColorSpace(objectStore);
            currentPage.getResources().putDirect("ColorSpace", colorSpaces);
        }
        String gName;
        if (alpha == 255) {
            gName = "GStateReset";
        } else {
            gName = "GState" + alpha;
        }
        if (gState == null) {
            gState = new PdfDictionary2(objectStore);
            // CA and ca share one value, alpha/255: 255 gives 1.0 and 64 about 0.251.
            final PdfReal val = new PdfReal(alpha / 255.0f);
            gState.put("CA", val);
            gState.put("ca", val);
            objectStore.addObject(gState);
            graphicsStates.put(ak, gState);
        }
        PdfDictionary2 extgstate = (PdfDictionary2) currentPage.getResources().get("ExtGState");
        if (extgstate == null) {
            extgstate = new PdfDictionary2(objectStore);
            currentPage.getResources().put("ExtGState", extgstate);
        }
        extgstate.put(gName, new PdfIndirectReference(gState.objectNumber, objectStore));
        return gName;
    }

    /**
     * Redirects drawing into a new watermark form and returns its name, "watermark" plus the
     * counter. A second form built with the reverse flag is linked to it and stored under the name
     * plus "r". Opacity is rounded and written into the form because currentPage was switched
     * first: 0.3 gives (int)(76.5 + 0.5) = 77. endWatermark has to follow before another
     * beginWatermark.
     */
    public String beginWatermark(final float offsetX, final float offsetY, final PageSize pageSize, final float width, final float opacity, final float angle, final float height, final boolean zoom, final boolean horizontal) {
        final String name = "watermark" + resourceCounter++;
        savedStream = currentPage;
        currentPage = new WatermarkForm(objectStore, pageSize, width, false, offsetX, offsetY, height, angle, zoom, horizontal, this);
        objectStore.addObject(currentPage);
        final WatermarkForm rev = new WatermarkForm(objectStore, pageSize, width, true, offsetX, offsetY, height, angle, zoom, horizontal, this);
        objectStore.addObject(rev);
        rev.linkTo((WatermarkForm) currentPage);
        if (watermarks == null) {
            watermarks = new HashMap<String, WatermarkForm>();
        }
        watermarks.put(name, (WatermarkForm) currentPage);
        watermarks.put(name + "r", rev);
        setOpacity((int) (255.0f * opacity + 0.5f));
        watermarkActive = true;
        return name;
    }

    /**
     * Switches back to the saved content and then resets opacity, so the GStateReset operator goes
     * into the page content, not the form.
     */
    public void endWatermark() {
        currentPage = savedStream;
        resetOpacity();
        watermarkActive = false;
    }

    /**
     * Switches back as endWatermark does, but writes no opacity reset and leaves watermarkActive
     * as it is.
     */
    public void restoreContent() {
        currentPage = savedStream;
    }

    /**
     * Places a fresh copy of the named watermark form on the current page, so each use is its own
     * object, and tags it as an Annot structure element with href as its text. An unknown name, or
     * no watermark registered yet, adds nothing.
     */
    public void applyWatermark(final String name, final String href) {
        if (watermarks == null) {
            return;
        }
        final WatermarkForm wf = watermarks.get(name);
        if (wf != null) {
            final WatermarkForm form = new WatermarkForm(wf);
            objectStore.addObject(form);
            form.prepareCopy();
            currentPage.addXObject(form);
            form.putDirect("StructParent", new PdfNumber(structParentCounter++));
            this.addAnnotStructElement(form, href, null, documentLanguage, 0.0f, 0.0f, null);
        }
    }

    /**
     * Formats with at most five decimals and no grouping, e.g. 1234.567891 gives 1234.56789; the
     * replacements turn a locale's decimal comma and Unicode minus sign into PDF number syntax.
     */
    public static String formatNumber(final double val) {
        return new DecimalFormat("###.#####").format(val).replace(',', '.').replace('\u2212', '-');
    }

    /**
     * Opens a Table element; elementName becomes T, elementId Lang and alternative the num value,
     * and the layout arguments do not reach the tagging.
     */
    public void beginTable(final RgbColor bkg, final boolean byRows, final float width, final float height, final int colWidth, final int padding, final int borders, final int spacing, final String elementName, final String elementId, final String alternative) {
        this.beginElement(RenderCanvas.StructureTag.Table, elementName, null, elementId, width, height, alternative);
    }

    /**
     * styleName becomes T, elementName Lang and elementId the num value used for list numbering or
     * table spans.
     */
    public void beginElement(final RenderCanvas.StructureTag wrapTag, final String styleName, final float width, final float height, final String elementName, final String elementId) {
        this.beginElement(wrapTag, styleName, null, elementName, width, height, elementId);
    }

    /**
     * Opens a TR element; the cell and border arguments do not reach the tagging.
     */
    public void beginTableRow(final RtfTableCell[] rowCells, final RgbColor rowBkg, final boolean columnsOn, final boolean rowsOn, final boolean header, final String styleName, final float width, final float height, final String elementName, final String elementId) {
        this.beginElement(RenderCanvas.StructureTag.TR, styleName, null, elementName, width, height, elementId);
    }

    public void beginTypedElement(final RenderCanvas.StructureTag tag, final boolean bold, final float size, final String styleName, final float width, final float height, final String elementName, final String elementId) {
        this.beginElement(tag, styleName, null, elementName, width, height, elementId);
    }

    /**
     * Closes the element opened by beginTableRow, together with any implicit paragraph the pop
     * exposes.
     */
    public void endTableRow(final boolean inline) {
        this.popStructure();
    }

    /**
     * Closes the current element; popStructure also closes implicit paragraphs exposed by the pop.
     */
    public void endParagraphTag() {
        this.popStructure();
    }

    public void endTable() {
        this.popStructure();
    }

    public void endCell() {
        this.popStructure();
    }

    /**
     * Maps the element id, compared case-insensitively, to a structure tag and opens it; unmatched
     * ids, and "P" itself, open a Div. The ParserHandler paragraph constants map to P and are
     * checked after all listed names.
     */
    public void beginStructure(final boolean bold, final int border, final int topSpace, final int rightSpace, final int bottomSpace, final float indent, final RgbColor color, final String styleName, final float width, final float height, final String elementName, final String elementId) {
        RenderCanvas.StructureTag tag;
        tag = RenderCanvas.StructureTag.Div;
        if ("P".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Div;
        } else if ("NAV".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Sect;
        } else if ("MAIN".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Part;
        } else if ("SECTION".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Sect;
        } else if ("ARTICLE".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Art;
        } else if ("CAPTION".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Caption;
        } else if ("FIGURE".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Figure;
        } else if ("FIGCAPTION".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Caption;
        } else if ("BLOCKQUOTE".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.BlockQuote;
        } else if ("H1".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H1;
        } else if ("H2".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H2;
        } else if ("H3".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H3;
        } else if ("H4".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H4;
        } else if ("H5".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H5;
        } else if ("H6".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.H6;
        } else if ("MATH".equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.Formula;
        } else if (ParserHandler.PARAGRAPH_TAG.toString().equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.P;
        } else if (ParserHandler.PARAGRAPH_TAG_ALT.toString().equalsIgnoreCase(elementId)) {
            tag = RenderCanvas.StructureTag.P;
        }
        this.beginElement(tag, styleName, null, elementName, width, height, elementId);
    }

    public void endStructure() {
        this.popStructure();
    }

    /**
     * Opens nothing, so no pop belongs to it.
     */
    public void beginEmptyElement(final boolean inline, final String styleName, final float width, final float height, final String elementName, final String elementId) {
    }

    /**
     * Writes nothing and opens no element.
     */
    public void beginGroup() {
    }

    /**
     * Opens TOC for an element id of exactly "TOC", otherwise L; elementId is also passed as num,
     * which beginElement turns into the ListNumbering attribute, e.g. "lower-roman" gives
     * LowerRoman.
     */
    public void beginList(final boolean ordered, final int listType, final int wdt, final String styleName, final float width, final float height, final String elementName, final String elementId) {
        this.beginElement("TOC".equals(elementId) ? RenderCanvas.StructureTag.TOC : RenderCanvas.StructureTag.L, styleName, null, elementName, width, height, elementId);
    }

    /**
     * placement picks the tag: -1 LBody, -2 Lbl, -3 TOCI, anything else LI. Arguments go by
     * position: siblingsSeparator becomes T, styleName Lang, referencedListWidth and width the
     * layout width and height, and elementId the num value.
     */
    public void beginListItem(final int placement, final boolean group, final String value, final int wSiblings, final String siblingsSeparator, final float referencedListWidth, final float width, final String styleName, final String elementId) {
        RenderCanvas.StructureTag tag;
        switch (placement) {
            case -1: {
                tag = RenderCanvas.StructureTag.LBody;
                break;
            }
            case -2: {
                tag = RenderCanvas.StructureTag.Lbl;
                break;
            }
            case -3: {
                tag = RenderCanvas.StructureTag.TOCI;
                break;
            }
            default: {
                tag = RenderCanvas.StructureTag.LI;
                break;
            }
        }
        this.beginElement(tag, siblingsSeparator, null, styleName, referencedListWidth, width, elementId);
    }

    /**
     * Closes one structure element; the style name and flag are not read.
     */
    public void endSpan(final String styleName, final boolean wascorresponding) {
        this.popStructure();
    }

    public void endLink() {
        this.popStructure();
    }

    /**
     * Opens Span marked content (Note for element id "note") with MCID spanId and records that ID
     * on the current element. When the current element is not a P, Link or heading, an implicit P
     * is opened first and flagged with the marker entry so endSpanById can close it.
     */
    public void beginSpan(final String linkRef, final float left, final float width, final int spanId, final String elementName, final String elementId) {
        final String tagValue = structStack.peek().get("S").toString();
        // Tags are compared in their printed form such as "/P"; the "/H" prefix covers the heading
        // tags.
        if (!tagValue.equals("/P") && !tagValue.equals("/Link") && !tagValue.startsWith("/H")) {
            this.beginElement(RenderCanvas.StructureTag.P, linkRef, null, elementName, left, width, elementId);
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }
        this.beginMarkedContent("note".equals(elementId) ? RenderCanvas.StructureTag.Note : RenderCanvas.StructureTag.Span, spanId, elementName);
        this.addMarkedContent(spanId, false);
    }

    /**
     * Ends the marked content, then closes the implicit paragraph beginSpan may have opened,
     * removing its marker before the pop.
     */
    public void endSpanById(final int spanId) {
        this.endMarkedContent(RenderCanvas.StructureTag.Span, spanId);
        final PdfDictionary2 t = structStack.peek();
        if (t.get("PD4MLComment") != null) {
            t.remove("PD4MLComment");
            this.popStructure();
        }
    }

    /**
     * Opens a linked span: ensures a P or heading parent, opening an implicit one if needed,
     * pushes a Link element tied to the newest link annotation, then opens the span itself when
     * spanId is not negative. With Link on top, beginSpan opens no second paragraph.
     */
    public void beginParagraphSpan(final String linkRef, final boolean floating, final String styleName, final float width, final float height, final int spanId, final String elementName, final String elementId) {
        final String tagValue = structStack.peek().get("S").toString();
        if (!tagValue.equals("/P") && !tagValue.startsWith("/H")) {
            this.beginElement(RenderCanvas.StructureTag.P, styleName, null, elementName, width, height, elementId);
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }
        this.beginLink(styleName, null, elementName, width, height, elementId);
        if (spanId >= 0) {
            this.beginSpan(styleName, width, height, spanId, elementName, elementId);
        }
    }

    /**
     * Reverses beginParagraphSpan: ends the span content, then pops the Link; popStructure also
     * closes an implicit paragraph that the pop exposes.
     */
    public void endSpanWithId(final boolean inline, final int id) {
        if (id >= 0) {
            this.endSpanById(id);
        }
        this.popStructure();
        final PdfDictionary2 t = structStack.peek();
        if (t.get("PD4MLComment") != null) {
            t.remove("PD4MLComment");
            this.popStructure();
        }
    }

    /**
     * Opens Artifact marked content rather than a structure element: ids containing "background"
     * give type Page, ids starting with "page" give Pagination, anything else Layout. endArtifact
     * closes it.
     */
    public void beginLayout(final String wrapHtml, final float width, final float height, final String elementName, final String elementId) {
        RenderCanvas.StructureTag tag = RenderCanvas.StructureTag.Layout;
        if (elementId != null) {
            if (elementId.indexOf("background") >= 0) {
                tag = RenderCanvas.StructureTag.Page;
            } else {
                if (elementId.startsWith("page")) {
                    tag = RenderCanvas.StructureTag.Pagination;
                }
            }
        }
        this.beginMarkedContent(tag);
    }

    /**
     * Closes the artifact section opened by beginLayout.
     */
    public void endArtifact() {
        this.writeEndArtifact();
    }

    /**
     * Creates a StructElem for tag under the element on top of the stack and pushes it, returning
     * true; altText becomes T, actualText Alt and def Lang. A Figure directly inside a Figure is
     * merged into that parent instead, filling only missing T, Alt and Lang, and false is returned
     * so the caller must not pop. A Figure outside a P, Link or heading first opens an implicit P
     * flagged with the marker entry.
     */
    private boolean beginElement(final RenderCanvas.StructureTag tag, final String altText, final String actualText, final String def, final float width, final float height, final String num) {
        this.ensureStructTree();
        PdfDictionary2 parent = structStack.peek();
        if (tag == RenderCanvas.StructureTag.Figure && parent.get("S").toString().equals("/Figure")) {
            if (altText != null && parent.get("T") == null) {
                parent.put("T", new PdfString(altText));
            }
            if (actualText != null && parent.get("Alt") == null) {
                parent.put("Alt", new PdfString(actualText));
            }
            if (def != null && parent.get("Lang") == null) {
                parent.put("Lang", new PdfString(def));
            }
            return false;
        }
        // A Caption under a Figure copies its altText into the Figure's Alt, replacing any earlier
        // value.
        if (tag == RenderCanvas.StructureTag.Caption && parent.get("S").toString().equals("/Figure") && altText != null) {
            parent.put("Alt", new PdfString(altText));
        }
        if (tag == RenderCanvas.StructureTag.Figure || tag == RenderCanvas.StructureTag.Figure) {
            final String tagValue = parent.get("S").toString();
            if (!tagValue.equals("/P") && !tagValue.equals("/Link") && !tagValue.startsWith("/H")) {
                this.beginElement(RenderCanvas.StructureTag.P, altText, null, def, width, height, num);
                parent = structStack.peek();
                parent.put("PD4MLComment", new PdfName("ImplicitParagraph"));
            }
        }
        final PdfDictionary2 rec = new PdfDictionary2(objectStore);
        objectStore.addObject(rec);
        rec.put("Type", new PdfName("StructElem"));
        rec.put("S", new PdfName(tag.toString()));
        if (altText != null) {
            rec.put("T", new PdfString(altText));
        }
        if (actualText != null) {
            rec.put("Alt", new PdfString(actualText));
        }
        if (def != null) {
            rec.put("Lang", new PdfString(def));
        }
        if (tag == RenderCanvas.StructureTag.L) {
            String key = "Decimal";
            if (num != null) {
                final String value = num.toString();
                if (value.equals("a") || value.equals("lower-alpha")) {
                    key = "LowerAlpha";
                } else {
                    if (value.equals("A") || value.equals("upper-alpha")) {
                        key = "UpperAlpha";
                    } else {
                        if (value.equals("i") || value.equals("lower-roman")) {
                            key = "LowerRoman";
                        } else {
                            if (value.equals("I") || value.equals("upper-roman")) {
                                key = "UpperRoman";
                            } else {
                                if (value.equalsIgnoreCase("disc")) {
                                    key = "Disc";
                                } else {
                                    if (value.equalsIgnoreCase("circle")) {
                                        key = "Circle";
                                    } else {
                                        if (value.equalsIgnoreCase("square")) {
                                            key = "Square";
                                        } else {
                                            if (value.equalsIgnoreCase("dash")) {
                                                key = "Disc";
                                            } else {
                                                if (value.equalsIgnoreCase("none")) {
                                                    key = "None";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            final PdfDictionary2 a = new PdfDictionary2(objectStore);
            a.put("O", new PdfName("List"));
            a.put("ListNumbering", new PdfName(key));
            rec.put("A", a);
        } else {
            // Tags other than P and Link may get attributes: a Table object for TH or TD when num
            // has a colon after its first character, and a Layout object with Width, Height and a
            // BBox from the origin when both sizes are positive.
            if (tag != RenderCanvas.StructureTag.P && tag != RenderCanvas.StructureTag.Link) {
                final PdfArray attributes = new PdfArray(objectStore);
                // 58 is the code of ':'.
                if ((tag == RenderCanvas.StructureTag.TH || tag == RenderCanvas.StructureTag.TD) && num != null && num.indexOf(58) > 0) {
                    // "colspan:rowspan"
                    final String[] values = num.split(":");
                    final PdfDictionary2 a2 = new PdfDictionary2(objectStore);
                    a2.put("O", new PdfName("Table"));
                    // Spans below 1 are raised to 1, e.g. "0:3" gives ColSpan 1 and RowSpan 3.
                    a2.put("ColSpan", new PdfNumber(Math.max(1, Integer.parseInt(values[0]))));
                    a2.put("RowSpan", new PdfNumber(Math.max(1, Integer.parseInt(values[1]))));
                    attributes.add(a2);
                }
                if (width > 0.0f && height > 0.0f) {
                    final PdfDictionary2 a2 = new PdfDictionary2(objectStore);
                    a2.put("O", new PdfName("Layout"));
                    a2.put("Width", new PdfReal(width));
                    a2.put("Height", new PdfReal(height));
                    final PdfArray bbox = new PdfArray(objectStore);
                    bbox.add(new PdfNumber(0));
                    bbox.add(new PdfNumber(0));
                    bbox.add(new PdfReal(width));
                    bbox.add(new PdfReal(height));
                    a2.put("BBox", bbox);
                    attributes.add(a2);
                }
                if (!attributes.isEmpty()) {
                    rec.put("A", attributes);
                }
            }
        }
        // Pg names the page open now; the element is appended to the parent's K array, created on
        // first use.
        rec.put("Pg", new PdfIndirectReference(currentPage.objectNumber, objectStore));
        rec.put("P", new PdfIndirectReference(parent.objectNumber, objectStore));
        PdfArray kids = (PdfArray) parent.get("K");
        if (kids == null) {
            kids = new PdfArray(objectStore);
            parent.put("K", kids);
        }
        kids.add(new PdfIndirectReference(rec.objectNumber, objectStore));
        structStack.push(rec);
        return true;
    }

    /**
     * Tags a form field widget: a Form StructElem whose only kid is an OBJR pointing at the
     * widget, registered in the parent tree under the widget's StructParent. A parent that is not
     * a P or heading gets an implicit P that is popped again at the end without a marker. The
     * field's TU tooltip is set from altText, and Tabs S makes the page's tab order follow the
     * structure.
     */
    private void addStructElement(final PdfDictionary2 field, final String altText, final String actualText, final String def, final float width, final float height, final String num) {
        this.ensureStructTree();
        PdfDictionary2 parent = structStack.peek();
        boolean implicitParagraph = false;
        final String tagValue = parent.get("S").toString();
        if (!tagValue.equals("/P") && !tagValue.startsWith("/H")) {
            this.beginElement(RenderCanvas.StructureTag.P, altText, null, def, width, height, num);
            implicitParagraph = true;
            parent = structStack.peek();
        }
        final PdfDictionary2 rec = new PdfDictionary2(objectStore);
        objectStore.addObject(rec);
        rec.put("Type", new PdfName("StructElem"));
        rec.put("S", new PdfName("Form"));
        if (altText != null) {
            rec.put("T", new PdfString(altText));
        }
        if (actualText != null) {
            rec.put("Alt", new PdfString(actualText));
        }
        if (def != null) {
            rec.put("Lang", new PdfString(def));
        }
        // The page key gets an empty array in Nums the first time any tagging touches this page.
        final PdfArray nums = (PdfArray) parentTree.get("Nums");
        final PdfNumber pageKey = new PdfNumber(currentPage.structParents);
        // parent tree entry of the current page
        if ((PdfArray) nums.findValue(pageKey) == null) {
            nums.add(pageKey);
            nums.add(new PdfArray(objectStore));
        }
        rec.put("Pg", new PdfIndirectReference(currentPage.objectNumber, objectStore));
        final PdfArray kids = new PdfArray(objectStore);
        final PdfDictionary2 objr = new PdfDictionary2(objectStore);
        objr.put("Type", new PdfName("OBJR"));
        // OBJR Pg is copied from the parent element's Pg.
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfIndirectReference(field.objectNumber, objectStore));
        kids.add(objr);
        if (altText != null) {
            field.put("TU", new PdfString(altText));
        }
        // Nums grows by the pair StructParent to this element, using the widget's own PdfNumber as
        // key.
        nums.add((PdfNumber) field.get("StructParent"));
        nums.add(new PdfIndirectReference(rec.objectNumber, objectStore));
        rec.put("K", kids);
        rec.put("P", new PdfIndirectReference(parent.objectNumber, objectStore));
        PdfArray parentKids = (PdfArray) parent.get("K");
        if (parentKids == null) {
            parentKids = new PdfArray(objectStore);
            parent.put("K", parentKids);
        }
        parentKids.add(new PdfIndirectReference(rec.objectNumber, objectStore));
        currentPage.writeResource("Tabs", new PdfName("S"));
        if (implicitParagraph) {
            this.popStructure();
        }
    }

    /**
     * Tags a non-field annotation, such as a placed watermark form, the same way as
     * addStructElement: an Annot element with an OBJR kid and altText as both T and Alt, but no
     * tooltip on the annotation. The implicit P opened here gets no title.
     */
    private void addAnnotStructElement(final PdfDictionary2 annot, final String altText, final String actualText, final String def, final float width, final float height, final String num) {
        this.ensureStructTree();
        PdfDictionary2 parent = structStack.peek();
        boolean implicitParagraph = false;
        final String tagValue = parent.get("S").toString();
        if (!tagValue.equals("/P") && !tagValue.startsWith("/H")) {
            this.beginElement(RenderCanvas.StructureTag.P, null, null, def, width, height, num);
            implicitParagraph = true;
            parent = structStack.peek();
        }
        final PdfDictionary2 rec = new PdfDictionary2(objectStore);
        objectStore.addObject(rec);
        rec.put("Type", new PdfName("StructElem"));
        rec.put("S", new PdfName("Annot"));
        if (altText != null) {
            rec.put("T", new PdfString(altText));
            rec.put("Alt", new PdfString(altText));
        }
        if (def != null) {
            rec.put("Lang", new PdfString(def));
        }
        final PdfArray nums = (PdfArray) parentTree.get("Nums");
        final PdfNumber pageKey = new PdfNumber(currentPage.structParents);
        if ((PdfArray) nums.findValue(pageKey) == null) {
            nums.add(pageKey);
            nums.add(new PdfArray(objectStore));
        }
        rec.put("Pg", new PdfIndirectReference(currentPage.objectNumber, objectStore));
        final PdfArray kids = new PdfArray(objectStore);
        final PdfDictionary2 objr = new PdfDictionary2(objectStore);
        objr.put("Type", new PdfName("OBJR"));
        objr.put("Pg", parent.get("Pg"));
        objr.put("Obj", new PdfIndirectReference(annot.objectNumber, objectStore));
        kids.add(objr);
        nums.add((PdfNumber) annot.get("StructParent"));
        nums.add(new PdfIndirectReference(rec.objectNumber, objectStore));
        rec.put("K", kids);
        rec.put("P", new PdfIndirectReference(parent.objectNumber, objectStore));
        PdfArray parentKids = (PdfArray) parent.get("K");
        if (parentKids == null) {
            parentKids = new PdfArray(objectStore);
            parent.put("K", parentKids);
        }
        parentKids.add(new PdfIndirectReference(rec.objectNumber, objectStore));
        currentPage.writeResource("Tabs", new PdfName("S"));
        if (implicitParagraph) {
            this.popStructure();
        }
    }

    /**
     * Pushes a Link StructElem for the newest link annotation. When that annotation's StructParent
     * has no parent-tree entry yet, the new Link is registered under it and added to the parent's
     * K; otherwise the element already registered is resolved and pushed instead, so several spans
     * over one annotation share one Link. With no link annotations at all, the Link is pushed
     * without being added to the parent.
     */
    private void beginLink(final String altText, final String actualText, final String def, final float width, final float height, final String num) {
        this.ensureStructTree();
        final PdfDictionary2 parent = structStack.peek();
        PdfDictionary2 link = new PdfDictionary2(objectStore);
        objectStore.addObject(link);
        link.put("Type", new PdfName("StructElem"));
        link.put("S", new PdfName("Link"));
        if (altText != null) {
            link.put("T", new PdfString(altText));
        }
        if (actualText != null) {
            link.put("Alt", new PdfString(actualText));
        }
        if (def != null) {
            link.put("Lang", new PdfString(def));
        }
        final PdfArray nums = (PdfArray) parentTree.get("Nums");
        final PdfNumber pageKey = new PdfNumber(currentPage.structParents);
        if ((PdfArray) nums.findValue(pageKey) == null) {
            nums.add(pageKey);
            nums.add(new PdfArray(objectStore));
        }
        boolean registered = false;
        link.put("P", new PdfIndirectReference(parent.objectNumber, objectStore));
        link.put("Pg", new PdfIndirectReference(currentPage.objectNumber, objectStore));
        final PdfArray kids = new PdfArray(objectStore);
        link.put("K", kids);
        if (linkAnnotations != null) {
            final PdfDictionary2 annot = linkAnnotations.get(linkAnnotations.size() - 1);
            final PdfIndirectReference annotRef = new PdfIndirectReference(annot.objectNumber, objectStore);
            final PdfDictionary2 objr = new PdfDictionary2(objectStore);
            // Here the OBJR is its own indirect object and K holds a reference to it, unlike in
            // addStructElement.
            objectStore.addObject(objr);
            objr.put("Type", new PdfName("OBJR"));
            objr.put("Pg", parent.get("Pg"));
            objr.put("Obj", annotRef);
            kids.add(new PdfIndirectReference(objr.objectNumber, objectStore));
            // altText becomes the annotation's Contents only when none is present.
            if (altText != null && annot.get("Contents") == null) {
                annot.put("Contents", new PdfString(altText));
            }
            final PdfNumber structParent = (PdfNumber) annot.get("StructParent");
            final PdfObject existing = nums.findValue(structParent);
            if (existing == null) {
                nums.add(structParent);
                nums.add(new PdfIndirectReference(link.objectNumber, objectStore));
                registered = true;
            } else {
                // the annotation already has a structure element: continue with that one
                try {
                    // When resolving fails, the new, unregistered Link is pushed instead.
                    link = (PdfDictionary2) objectStore.resolve(existing);
                } catch (PdfException ignored) {
                }
            }
        }
        if (registered) {
            PdfArray parentKids = (PdfArray) parent.get("K");
            if (parentKids == null) {
                parentKids = new PdfArray(objectStore);
                parent.put("K", parentKids);
            }
            parentKids.add(new PdfIndirectReference(link.objectNumber, objectStore));
        }
        currentPage.writeResource("Tabs", new PdfName("S"));
        structStack.push(link);
    }

    /**
     * Links marked-content ID mcid on the current page to the element on top of the stack: the
     * number joins the element's K, and a reference to the element is appended to the page's
     * parent-tree array. That array is read by position, so the MCIDs of a page must be added in
     * ascending order from 0 without gaps. Negative IDs are ignored.
     */
    private void addMarkedContent(final int mcid, final boolean inline) {
        if (mcid < 0) {
            return;
        }
        this.ensureStructTree();
        final PdfDictionary2 top = structStack.peek();
        PdfArray kids = (PdfArray) top.get("K");
        if (kids == null) {
            kids = new PdfArray(objectStore);
            top.put("K", kids);
        }
        kids.add(new PdfNumber(mcid));
        final PdfArray nums = (PdfArray) parentTree.get("Nums");
        final PdfNumber pageKey = new PdfNumber(currentPage.structParents);
        PdfArray pageEntries = (PdfArray) nums.findValue(pageKey);
        if (pageEntries == null) {
            nums.add(pageKey);
            pageEntries = new PdfArray(objectStore);
            nums.add(pageEntries);
        }
        // ParentTreeNextKey stays one above the highest page key used; a page with structParents 4
        // raises it to 5. The PdfNumber is shared with the root, so assigning value is enough.
        if (currentPage.structParents + 1 > parentTreeNextKey.value) {
            parentTreeNextKey.value = currentPage.structParents + 1;
        }
        pageEntries.add(new PdfIndirectReference(top.objectNumber, objectStore));
    }

    /**
     * Pops the current element and, while the newly exposed element carries the implicit-paragraph
     * marker, removes the marker and pops that element too. Stack.pop and peek throw
     * EmptyStackException on an empty stack, so every pop needs an earlier push.
     */
    private void popStructure() {
        if (structStack == null) {
            return;
        }
        structStack.pop();
        if (structStack == null) {
            return;
        }
        final PdfDictionary2 top = structStack.peek();
        if (top.get("PD4MLComment") != null) {
            top.remove("PD4MLComment");
            popStructure();
        }
    }

    /**
     * Builds the tagging skeleton on first use: StructTreeRoot and MarkInfo (Marked true) in the
     * catalog, an empty parent tree, ParentTreeNextKey starting at -1, and a Document element
     * whose Pg is the page open at that moment. Root and Document are pushed, so Document is the
     * parent of every top-level element; later calls do nothing.
     */
    protected void ensureStructTree() {
        if (structStack == null) {
            structStack = new Stack<>();
            final PdfDictionary2 root = new PdfDictionary2(objectStore);
            objectStore.addObject(root);
            root.put("Type", new PdfName("StructTreeRoot"));
            catalog.put("StructTreeRoot", new PdfIndirectReference(root.objectNumber, objectStore));
            final PdfDictionary2 markInfo = new PdfDictionary2(objectStore);
            markInfo.put("Marked", new PdfBoolean(true));
            markInfo.put("Suspects", new PdfBoolean(false));
            catalog.put("MarkInfo", markInfo);
            parentTree = new PdfDictionary2(objectStore);
            final PdfArray nums = new PdfArray(objectStore);
            parentTree.put("Nums", nums);
            root.put("ParentTree", parentTree);
            parentTreeNextKey = new PdfNumber(-1);
            root.put("ParentTreeNextKey", parentTreeNextKey);
            final PdfDictionary2 document = new PdfDictionary2(objectStore);
            objectStore.addObject(document);
            document.put("Type", new PdfName("StructElem"));
            document.put("S", new PdfName("Document"));
            document.put("P", new PdfIndirectReference(root.objectNumber, objectStore));
            document.put("Pg", new PdfIndirectReference(currentPage.objectNumber, objectStore));
            final PdfArray kids = new PdfArray(objectStore);
            kids.add(new PdfIndirectReference(document.objectNumber, objectStore));
            root.put("K", kids);
            structStack.push(root);
            structStack.push(document);
        }
    }

    /**
     * Writes a BDC with MCID count and an optional Lang for Span, Figure, Note and Link; other
     * tags write nothing. Span, 3 and "en" write /Span<</MCID 3/Lang(en)>>BDC.
     */
    private void beginMarkedContent(final RenderCanvas.StructureTag eo, final int count, final String language) {
        if (isTaggable(eo)) {
            currentPage.writeContent("/");
            currentPage.writeContent(eo.toString());
            currentPage.writeContent("<<");
            currentPage.writeContent("/MCID " + count);
            if (language != null) {
                currentPage.writeContent("/Lang(" + language + ")");
            }
            currentPage.writeContent(">>BDC\n");
        }
    }

    /**
     * Opens Artifact marked content whose Type entry is the given tag's name, e.g. Pagination for
     * page furniture.
     */
    private void beginMarkedContent(final RenderCanvas.StructureTag eo) {
        currentPage.writeContent("/");
        currentPage.writeContent(RenderCanvas.StructureTag.Artifact.toString());
        currentPage.writeContent("<<");
        currentPage.writeContent("/Type/" + eo.toString());
        currentPage.writeContent(">>BDC\n");
    }

    /**
     * Tags that get MCID marked content; protected so a subclass can change the set.
     */
    protected boolean isTaggable(final RenderCanvas.StructureTag eo) {
        return eo == RenderCanvas.StructureTag.Span || eo == RenderCanvas.StructureTag.Figure || eo == RenderCanvas.StructureTag.Note || eo == RenderCanvas.StructureTag.Link;
    }

    /**
     * The % starts a content-stream comment, and the separate line break ends it so the next
     * operator is not swallowed.
     */
    private void writeEndArtifact() {
        currentPage.writeContent("EMC % Artifact");
        currentPage.writeContent("\n");
    }

    /**
     * The comment after EMC records the MCID for anyone reading the raw stream; the line break
     * written next ends that comment.
     */
    private void endMarkedContent(final RenderCanvas.StructureTag eo, final int count) {
        currentPage.writeContent("EMC % MCID:" + count);
        currentPage.writeContent("\n");
    }

    /**
     * Closes the Figure marked content from drawImage with an empty comment after EMC, again ended
     * by the line break.
     */
    private void endArtifactMarker(final RenderCanvas.StructureTag eo) {
        currentPage.writeContent("EMC %");
        currentPage.writeContent("\n");
    }
}
