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

/**
 * Writes page content for PDF output: text, diagnostics and font selection. A "pdfa" profile sets
 * evaluationMode and a "pdfua" profile sets trialMode, and either one adds an output intent.
 */
public class TaggedPdfBuilder extends PdfContext {

    private static final String COMMENT_TAG = "PD4MLComment";

    private static final String ICON_PATH_PREFIX = "java:/resources/icons/";
    private static final String XMP_PACKET_HEADER = "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n";
    private static final String XMP_PACKET_TRAILER = "<?xpacket end=\"w\"?>";

    protected com.melvatro.pdf.builder.PageBuilder pdfWriter;

    private com.melvatro.fonts.FontCacheEntry currentFont;

    private HashMap<String, FontBuilder> fontBuilders;

    protected int fontCounter;
    protected int inputCounter;

    protected HashMap<String, com.melvatro.pdf.builder.ImageResource> namedFonts;

    protected HashMap stringMap;

    private HashMap<String, com.melvatro.pdf.builder.AlternativeRule> entriesByName;
    private HashMap<String, com.melvatro.pdf.parser.obj.PdfEntry> objectsByName;
    private ArrayList<com.melvatro.pdf.parser.obj.PdfDictionary> dictionaries;
    private HashSet<com.melvatro.html.doc.render.RenderBox> inlineBoxes;
    private Stack<com.melvatro.pdf.parser.obj.PdfDictionary> structStack;
    private com.melvatro.pdf.parser.obj.PdfNumber parentTreeNextKey;

    private com.melvatro.html.doc.RgbColor rgbColor;
    private int maxColorComponent;

    private com.melvatro.html.doc.render.to.BaseRenderer2 renderer;
    private com.melvatro.pdf.parser.obj.PdfDictionary currentObject;
    private GregorianCalendar calendar;
    private float currentScale = 1f;

    private HashMap<Integer, com.melvatro.pdf.parser.obj.PdfDictionary> gStateCache;

    private com.melvatro.svg.parser.SvgParser svgParser;
    private int objectIndex;

    public TaggedPdfBuilder(String filename, String pdfProfile,
                            FontCache fontCache, com.melvatro.html.doc.render.to.BaseRenderer2 renderer) {
        super(filename, fontCache);

        this.namedFonts = new HashMap<>();
        this.fontBuilders = new HashMap<>();
        this.fontCacheEnabled = true;
        this.maxColorComponent = 255;
        this.renderer = renderer;

        // The constant is on the left of equals, so a null profile matches neither branch and
        // leaves both modes off.
        if ("pdfa".equals(pdfProfile))
        {
            this.evaluationMode = true;
        } else if ("pdfua".equals(pdfProfile))
        {
            this.trialMode = true;
        }

        if(evaluationMode | trialMode)
        {
            ensureOutputIntent();
        }

    }

    /**
     * Requires a current page. Unlike writeDiagnostics, there is no null check here.
     */
    public final void writeNumbers(double[] numbers) {
        this.currentPage.appendNumbers(numbers);
    }

    public void writeDiagnostics(String diag)
    {
        // Does nothing when there is no page yet or the text is null or only whitespace.
        if (this.currentPage == null || diag == null || diag.trim().length() == 0)
        {
            return;
        }

        // emitted as PDF comment lines
        String text = "\nMELVATRO DIAGS\n\n" + diag.trim();

        // Every line break, including the leading one, is followed by "%  ", so each line becomes
        // a PDF comment. For example, "a\nb" becomes "\n%  MELVATRO DIAGS\n%  \n%  a\n%  b".
        text = text.replaceAll("\r\n|\r|\n", "\n%  ");
        text += "\n\n";

        this.currentPage.appendContent(text);
    }

    public final void drawText(float x,
                               float y,
                               String string) {

        // Strings that are blank or only whitespace draw nothing and add no content to the page.
        if (string == null || string.trim().length() == 0) {
            return;
        }

        StringBuilder sb_dt = new StringBuilder();

        // Unicode fonts write glyph hex through the TrueType font. Other fonts go through the
        // single-byte Windows-1252 branch below.
        if (this.currentFont.isUnicode()) {
            com.melvatro.fonts.TrueTypeFont ttf = this.currentFont.trueTypeFont;
            if (ttf != null && ttf.hasCharSubstitution()) {
                string = ttf.substituteChars(string);
            }

            StringBuilder stringLine = new StringBuilder();

            int[] kerningOffsets = null;
            com.melvatro.fonts.Glyph[] ligature = null;

            // Ligatures are looked up only when complex scripts are enabled. A load failure is
            // logged and leaves ligature null, so the text falls back to the character path.
            if(this.config.supportComplexScripts())
            try {
                ligature = this.currentFont.getLigatures(string);
            } catch (FontFormatException | IOException e) {
                log(8, "Failed to load ligatures from '" + this.currentFont.fontFile + "'");
            }

            if (ligature != null) {

                this.currentFont.markGlyphsUsed(ligature);

                stringLine.append("[<");

                for (int i = 0; i < ligature.length; i++) {
                    int offset = 0;
                    // A non-zero posX closes the hex string, writes the offset as a TJ number and
                    // opens a new string. For example, an offset of 50 gives [<0012>50<0034>].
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

                this.currentFont.markCharsUsed(string);

                kerningOffsets = this.currentFont.getKerning(string);

                // Kerning needs a TJ array. Each newline-separated part gets its own TJ, and TD
                // moves the next part by one font size.
                if (kerningOffsets != null && string.length() > 0) {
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
                        char[] chars = token.toCharArray();
                        String[] chunks = new String[chars.length * 4];
                        int chuckCounter = 0;
                        chunks[chuckCounter] = "<";
                        chuckCounter++;

                        // split the hex string wherever a kerning adjustment is needed
                        for (int i = 0; i < chars.length; i++) {
                            // The first character after an adjustment starts a new chunk, which is
                            // still null at this point.
                            if (chunks[chuckCounter] == null) {
                                chunks[chuckCounter] = "" + chars[i];
                            } else {
                                chunks[chuckCounter] += chars[i];
                            }

                            if (kerningOffsets[i] != 0) {
                                chunks[chuckCounter] = this.currentFont.trueTypeFont.encodeHex(chunks[chuckCounter]);

                                chuckCounter++;
                                // TJ numbers are subtracted from the horizontal position, so the
                                // sign is negated. A kerning value of -50 is written as 50, which
                                // pulls the next glyph left by 50/1000 of the font size.
                                chunks[chuckCounter] = ">" + (-kerningOffsets[i]) + "<";
                                chuckCounter++;
                            }
                        }
                        chunks[chuckCounter] = this.currentFont.trueTypeFont.encodeHex(chunks[chuckCounter]);
                        chuckCounter++;
                        chunks[chuckCounter] = ">";

                        // The loop runs to <= because chuckCounter ends on the closing ">" chunk.
                        for (int i = 0; i <= chuckCounter; i++) {
                            stringLine.append(chunks[i]);
                        }
                        notFirst = true;
                    }
                    stringLine.append("]");
                } else {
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

            // "1 0 0 -1 0 y" mirrors the y axis and moves the origin to y, so x alone goes into
            // Td. q and Q keep this transform and the text state below from affecting later
            // content.
            sb_dt.append("q\n\t").append("1 0 0 -1 0 ").append(y).
                    append(" cm\n\t").append("BT\n\t").append(formatFloat(x))
                    .append(" ").append("0").append(" Td\n\t").append("/").append(this.currentFont.getResourceName()).
                    append(" ").append(formatFloat(this.currentFont.size)).
                    append(" Tf\n\t");

            // simulated italic: skewed text matrix
            if (this.currentFont.isSimulatedItalic()) {
                // Tm replaces the matrix that Td set, so x is repeated here. The 0.21256 term
                // shifts each point by 0.21256 times its y coordinate.
                sb_dt.append("1 0 0.21256 1 " + x + " " + 0 + " Tm\n\t");
            }

            // simulated bold: fill and stroke the glyph outlines
            if (this.currentFont.isSimulatedBold()) {
                // With render mode 2 the glyphs are both filled and stroked. The stroke width is
                // size / 40, so a 12 pt font gets a 0.3 wide outline.
                float fb = this.currentFont.size;
                fb = fb / 40;
                sb_dt.append("2 Tr\n\t");
                sb_dt.append(formatFloat(fb));
                sb_dt.append(" w\n\t");
            }
            sb_dt.append(stringLine.toString());

            // A plain hex string is shown with Tj. Kerned and ligature output is an array and
            // needs TJ.
            if (kerningOffsets == null && ligature == null) {
                sb_dt.append(" Tj\n\t");
            } else {
                sb_dt.append(" TJ\n\t");
            }
            // The source text follows as a PDF comment. Each newline is followed by "% " again so
            // no line escapes the comment.
            sb_dt.append("% " + string.replaceAll("\r\n|\r|\n", "\n\t% ") + "\n\t");
            // Resets the render mode and line width that the simulated bold set.
            if (this.currentFont.isSimulatedBold()) {
                sb_dt.append("0 Tr\n\t1 w\n\t");
            }

            if (this.currentFont.isSimulatedItalic()) {
                sb_dt.append("1 0 0 1 0 0 Tm\n\t");
            }
            sb_dt.append("ET\n").append("Q\n");

        } else {

            // Single-byte fonts: every character must end up as one Windows-1252 byte.
            try {
                char[] chars = string.toCharArray();
                StringBuilder stringLine = new StringBuilder();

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

                        // Bytes of 0x80 and above are negative in Java. The character is replaced
                        // by that byte value so toHex sees one byte per character. Bytes below
                        // 0x80 leave the character unchanged.
                        byte[] bytes = inp.getBytes("WINDOWS-1252");
                        if (bytes.length > 0 && bytes[0] < 0) {
                            chars[i] = (char) (0xFF & bytes[0]);
                            reduced = true;
                        }
                    }

                    if (reduced) {
                        string = new String(chars);
                    }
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
                    // Without kerning, the text is written as a literal string. Characters are
                    // escaped first, so the octal escapes added below are not escaped again.
                    String target = com.melvatro.util.StringUtils.escapeString(string);

                    chars = target.toCharArray();

                    // characters outside WinAnsi are written as octal escapes or dropped
                    for (int i = 0; i < chars.length; i++) {
                        boolean matched = false;
                        int mapTo = 0;

                        switch (chars[i]) {
                            case 8470:
                                matched = true;
                                // 0xFF & -71 is 185, which is written as the octal escape \271.
                                mapTo = 0xFF & (-71);
                                break;
                            // These code points are matched with mapTo left at 0, so they are
                            // dropped from the output.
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

                        if (matched && mapTo != 0) {
                            stringLine.append("\\" + Integer.toOctalString(mapTo));
                        }

                        if (!matched) {
                            String inp = new String("" + chars[i]);

                            byte[] bytes = inp.getBytes("WINDOWS-1252");
                            if (bytes.length > 0 && bytes[0] < 0) {
                                // High bytes are written as three-digit octal escapes. For
                                // example, 0xE9 is written as \351.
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

                if (kerningOffsets != null && string.length() > 0) {
                    sb_dt.append(stringLine.toString()).append(" TJ\n\t");
                } else {
                    // stringLine may already hold ") Tj ... (" splices for line breaks. The
                    // parentheses here close the first and last parts.
                    sb_dt.append("(").append(stringLine.toString()).append(") Tj\n\t");
                }

                sb_dt.append("ET\n").append("Q\n");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace(System.err);
            }
        }

        this.currentPage.appendContent(sb_dt.toString());

    }

    /**
     * A null font is ignored and the current font stays as it was.
     */
    public void setFont(com.melvatro.fonts.FontCacheEntry font) {
        if (font == null) {
            return;
        }
        String fontKey = font.getResourceName();
        if (fontKey == null) {
            // Fonts without a resource name get sequential names such as f0 and f1. The name is
            // stored on the font, so later calls reuse it.
            fontKey = "f" + this.fontCounter++;
            font.setResourceName(fontKey);
        }

        FontBuilder fonBuilder = this.fontBuilders.get(fontKey);
        // Each resource name gets exactly one FontBuilder, which is created and added to the
        // document only on first use.
        if (fonBuilder == null) {
            if(font.isUnicode()) {
                fonBuilder = new CompositeFontBuilder(this.pdfDocument, this.config, font,
                        this.config.fontEmbedding, this.config.fontSubsetting, this.evaluationMode);
            } else {
                fonBuilder = new FontBuilder(this.pdfDocument, font);
                // In either profile mode, using a non-Unicode font records a status message.
                if (trialMode | evaluationMode) {
                    renderer.statusMessages.add(com.melvatro.StatusMessage.getMessage(2, null));
                }
            }

            this.pdfDocument.addObject(fonBuilder);
            this.fontBuilders.put(fontKey, fonBuilder);
        }
        this.currentFont = font;

        // The font is registered with the current page on every call, so the page knows about the
        // font resource it uses.
        this.currentPage.useFont(fonBuilder);
    }

}
