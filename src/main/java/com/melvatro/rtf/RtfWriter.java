/*
 * Turns a stream of layout calls (paragraphs, list items, tables, text runs, fonts, colors and
 * images) into one RTF document written to an output stream. Callers drive it in two passes. Calls
 * made while pass is 1 write no content but fill the color table, font table and list definitions.
 * beginPass(2) then prints the document header with those tables before any content. Text and
 * control words go to an in-memory buffer, or, while a table is open, to the current RtfBlock;
 * nested blocks fold their text into their parent, and a top-level block joins the buffer at
 * endTable. Flags such as needsSpace, atParagraphStart and lastFont are shared by all methods and
 * decide the spacing and repeated formatting of what is written next.
 */
package com.melvatro.rtf;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.MetafileEncoder;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.RectF;
import com.melvatro.util.TextUtil;

import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Begin and end methods must be called in matching pairs while the writer stays in the same
 * enabled state: endParagraph pops the indent entry beginParagraph pushed, endTable pops what a
 * nested beginTable pushed, and the braces each end method writes balance the groups its begin
 * method opened.
 */
public class RtfWriter {

    /**
     * Page dimensions in points; they are multiplied by 20 wherever they become twips.
     */
    private PageSize pageSize;

    /**
     * Base margins in points, written as document and section margins in beginPass.
     */
    private PageMargins margins;

    /**
     * Printable width in twips: page width minus the left and right margins, times 20.
     */
    private int contentWidth;

    /**
     * Scale from layout pixels to twips. For a 595 pt page with 50 pt side margins and a pixel
     * width of 800, contentWidth is 9900 and this is 12.375, so a 16 px value becomes 198 twips.
     */
    private double twipsPerPixel;

    private int lastLevel = -1;

    private int depth = 0;

    /**
     * Pass 2 output written outside any table; flushBuffer empties it into the stream.
     */
    private StringBuilder buffer = new StringBuilder();

    /**
     * Last color given to setColor or setBorderColor, returned by getCurrentColor.
     */
    private RgbaColor currentColor = null;

    /**
     * Highlight color in effect according to setHighlightColor, or null when none is set or after
     * a reset.
     */
    private RgbaColor pageColor = null;

    /**
     * Font whose controls were last written. It is set to null wherever a closing group discards
     * character formatting, so the next setFont writes its controls again.
     */
    private Font lastFont = null;

    /**
     * Controls of the current font, reused by restoreFont and embedded in list definitions and
     * list items; starts as \f1 to match the default font control in the header.
     */
    private String fontCode = "\\f1";

    /**
     * Color control from the last setColor, repeated at the start of each list item; empty until a
     * color is set.
     */
    private String textColorCode = "";

    private String title;

    private String author;

    /**
     * Entries of the RTF color table, one \red\green\blue; triple per color, in index order.
     */
    private String colorTable = "";

    /**
     * Maps a color's toString form to its 1-based color table index; index 0 belongs to the empty
     * first entry that the header writes before colorTable.
     */
    private HashMap colorIndex = new HashMap();

    /**
     * Font table entries, each {\fN name;}, with N matching fontIndex.
     */
    private String fontTable = "";

    /**
     * Maps a font family or face name to its 1-based font number.
     */
    private HashMap fontIndex = new HashMap();

    /**
     * List definitions built by defineList; the header prints them and their overrides only when
     * this is not empty.
     */
    private String listTable = "";

    private String listOverrideTable = "";

    /**
     * Left indent in twips for list levels 0 to 8: 720 plus 360 per level. beginListItem clamps
     * levels into this range.
     */
    private final static int[] indentSteps = {720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600};

    /**
     * Maps a list key, as a string, to the list id assigned in pass 1; created on first use.
     */
    private HashMap listIds;

    /**
     * Last list id handed out; ids start at 1.
     */
    private int listCounter = 0;

    /**
     * Table block receiving output, or null outside tables.
     */
    private RtfBlock currentBlock;

    /**
     * Enclosing blocks of the current nested table, restored one at a time by endTable.
     */
    private Stack blockStack = new Stack();

    /**
     * When false, most writing methods return without effect; set by enable and disable.
     */
    private boolean active = true;

    /**
     * True when the last thing written may end in a control word, so writeText puts a space first.
     * RTF takes a space after a control word as its delimiter and does not show it.
     */
    private boolean needsSpace = true;

    /**
     * True until the first visible text of a paragraph, list item or cell. While it holds, leading
     * spaces and whitespace-only text are dropped.
     */
    private boolean atParagraphStart = true;

    /**
     * True after a paragraph end, break or table end; writeText treats it like atParagraphStart.
     */
    private boolean afterBreak = false;

    /**
     * Set by markJustStarted and cleared by beginParagraph. While true, writeText keeps leading
     * spaces even at a paragraph start.
     */
    private boolean justStarted = false;

    /**
     * Emits \titlepg in the header, which makes RTF readers use the \headerf and \footerf groups
     * on the first page.
     */
    public boolean titlePage;

    /**
     * Lets only the first setMarginAdjust call set the extras.
     */
    private boolean marginsSet = false;

    /**
     * Extra margins in pixels, converted to twips and added to the base margins in beginPass.
     */
    private int marginLeftExtra = 0;

    private int marginTopExtra = 0;

    private int marginRightExtra = 0;

    private int marginBottomExtra = 0;

    /**
     * When true, drawImage converts every image to a metafile; otherwise it converts only images
     * drawn with asMetafile.
     */
    private boolean rasterImages;

    /**
     * Document-wide right-to-left flag. Paragraphs, cells and table rows add RTL controls when it
     * is set.
     */
    public boolean rtl;

    /**
     * Destination stream. As a PrintStream, it reports write errors through checkError instead of
     * throwing.
     */
    private PrintStream out;

    /**
     * Set by justified alignment and cleared by endParagraph. While set, lineBreak ends the
     * paragraph with \par\contextualspace instead of writing \line.
     */
    private boolean contextualSpacing;

    /**
     * Current pass number. Text is written only in pass 2; list ids and registered colors are
     * collected only in pass 1.
     */
    private int pass;

    /**
     * When true, a notice is added to the document footer and to the start of every footer group.
     */
    private boolean evaluation;

    /**
     * Receives log messages from the clip, image and string methods.
     */
    private FileCache fileCache;

    /**
     * One RectF of pixel insets per open paragraph. beginParagraph sums the left and right insets
     * of every entry to get the indent.
     */
    private Stack indentStack = new Stack();

    /**
     * Last rectangle passed to setClip; it is only returned by getClip.
     */
    private Bounds clip;
    /**
     * Derives the pixel-to-twip scale from the printable width. Math.max keeps a zero or negative
     * pixelWidth from dividing by zero or flipping the sign of the scale.
     */
    public RtfWriter(OutputStream stream, int pixelWidth, PageSize pageSize, PageMargins margins,
                     boolean titlePage, boolean evaluation, boolean rasterImages, FileCache cache) {
        this.pageSize = pageSize;
        this.margins = margins;
        this.titlePage = titlePage;
        contentWidth = (int) ((pageSize.width - margins.left - margins.right) * 20);
        twipsPerPixel = (double) contentWidth / Math.max(1, pixelWidth);
        out = new PrintStream(stream);
        this.evaluation = evaluation;
        this.rasterImages = rasterImages;
        fileCache = cache;
    }

    /**
     * Pass 1 only resets state. Pass 2 writes the document opening and all definition tables, so
     * every color, font and list meant for the tables must be recorded before beginPass(2).
     * lastFont is cleared on every pass, so the first setFont of each pass writes its controls.
     */
    public void beginPass(int pass) {
        this.pass = pass;
        lastFont = null;
        if (pass == 2) {
            // {\rtf1 opens the document group that close ends with its final brace. \title and
            // \author come from setTitle and setAuthor, which already escaped them.
            String s = "{\\rtf1\n" +
                    "{\\info" +
                    (title != null ? "\n{\\title " + title + "}" : "") +
                    (author != null ? "\n{\\author " + author + "}" : "") +
                    "\n}\n";
            s += titlePage ? "\\titlepg" : "";
            s += "\\sbkpage";

            if (pageSize.rotated) {
                s += "\\landscape";
            }
            // Page size and margins in twips, with the pixel extras from setMarginAdjust scaled
            // and rounded: a 50 pt left margin with 10 px extra at 12.375 twips per pixel gives
            // 1000 + 123.75 + 0.5, written as \margl1124. The header and footer offsets use the
            // base margins only. The default size is in half-points: 16 px times 12.375, divided
            // by 10, is 19.8, rounded to \fs20.
            s += "\\pgwsxn" + (int) (pageSize.width * 20) +
                    "\\pghsxn" + (int) (pageSize.height * 20) +
                    "\\paperw" + (int) (pageSize.width * 20) +
                    "\\paperh" + (int) (pageSize.height * 20) +
                    "\\headery" + (int) (margins.top * 20) +
                    "\\footery" + (int) (margins.bottom * 20) +
                    "\\margl" + ((int) (margins.left * 20 + marginLeftExtra * twipsPerPixel + 0.5)) +
                    "\\margr" + ((int) (margins.right * 20 + marginRightExtra * twipsPerPixel + 0.5)) +
                    "\\margt" + ((int) (margins.top * 20 + marginTopExtra * twipsPerPixel + 0.5)) +
                    "\\margb" + ((int) (margins.bottom * 20 + marginBottomExtra * twipsPerPixel + 0.5)) +
                    "\\marglsxn" + ((int) (margins.left * 20 + marginLeftExtra * twipsPerPixel + 0.5)) +
                    "\\margrsxn" + ((int) (margins.right * 20 + marginRightExtra * twipsPerPixel + 0.5)) +
                    "\\margtsxn" + ((int) (margins.top * 20 + marginTopExtra * twipsPerPixel + 0.5)) +
                    "\\margbsxn" + ((int) (margins.bottom * 20 + marginBottomExtra * twipsPerPixel + 0.5)) +
                    "\\widowctrl" +
                    "\\f1\\i0\\b0\\fs" + ((int) (16.0 * twipsPerPixel / 10.0 + 0.5));
            out.print(s);
            // Tables follow in the order fonts, colors, stylesheet, lists; each one is left out
            // while its text is empty.
            if (!"".equals(fontTable)) {
                out.print("{\\fonttbl" + fontTable + "\n}\n");
            }
            // The ';' before the entries is the empty first color table entry, which is why
            // colorIndexOf numbers colors from 1.
            if (!"".equals(colorTable)) {
                out.print("{\\colortbl;" + colorTable + "\n}\n");
            }
            out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");
            if (!"".equals(listTable)) {
                // The \* lets readers without list support skip the list table.
                out.print("{\\*\\listtable" + listTable + "}\n");
                out.print("{\\listoverridetable" + listOverrideTable + "}\n");
            }
            // With evaluation set, a document footer group holding a notice and a hyperlink field
            // follows the tables.
            if (evaluation) {
                out.print("{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://melvatro.com/\"}}{\\fldrslt{\\ul http://melvatro.com}}}\\par}");
            }
            // Sends anything already buffered after the header.
            flushBuffer();
        }
    }

    /**
     * Values are in pixels and take effect when beginPass(2) writes the margins, so a call made
     * after that changes nothing in the output.
     */
    public void setMarginAdjust(int left, int top, int right, int bottom) {
        if (!marginsSet) {
            marginLeftExtra = left;
            marginTopExtra = top;
            marginRightExtra = right;
            marginBottomExtra = bottom;
            marginsSet = true;
        }

    }

    /**
     * true opens the first-page header group \headerf, which readers use only when titlePage made
     * beginPass emit \titlepg; false opens the regular header. The group stays open until
     * endHeader.
     */
    public void beginHeader(boolean header) {
        if (header) {
            writeRaw("\n{\\headerf\\pard");
        } else {
            writeRaw("\n{\\header\\pard");
        }
    }

    public void endHeader() {
        writeRaw("}");
    }

    /**
     * Works like beginHeader but for footers. With evaluation set, the notice comes first and ends
     * with \line, so the footer content starts below it.
     */
    public void beginFooter(boolean header) {
        if (header) {
            writeRaw("\n{\\footerf\\pard");
        } else {
            writeRaw("\n{\\footer\\pard");
        }
        if (evaluation) {
            writeRaw("\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://melvatro.com/\"}}{\\fldrslt{\\ul http://melvatro.com}}}\\line\n");
        }
    }

    public void endFooter() {
        writeRaw("}");
    }

    /**
     * Writes the buffer and replaces it with a new empty one. Text held by an open table block is
     * not included until endTable adds it to the buffer.
     */
    public void flushBuffer() {
        out.print(buffer.toString());
        out.flush();
        buffer = new StringBuilder();
    }

    public void writeText(String text) {
        if (pass != 2 || !active || text == null || text.equals("")) {
            return;
        }
        text = escape(text);
        // trim removes spaces and the newlines escape keeps, so text made only of those counts as
        // empty.
        boolean emptyText = text.trim().equals("");
        // Strips leading spaces at a paragraph start or after a break, unless markJustStarted was
        // called: '  Hello' becomes 'Hello'. Since emptyText is false, the text holds a character
        // above space, so the loop always breaks at a non-space.
        if (!emptyText && !justStarted && (atParagraphStart || afterBreak) && text.startsWith(" ")) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != ' ') {
                    text = text.substring(i);
                    break;
                }
            }
        }
        // Separates this text from a control word written just before it. The space is consumed as
        // the delimiter, so 'x' after \b0 becomes ' x' and reads as \b0 followed by x.
        if (needsSpace) {
            text = " " + text;
        }
        // whitespace-only text is dropped at the start of a paragraph or after a break
        if ((atParagraphStart || afterBreak) && emptyText) ;
        else {
            // Any text that is kept clears the start and break flags and needsSpace, so following
            // text joins it without an added space.
            if (currentBlock != null) {
                currentBlock.appendText(text);
            } else {
                buffer.append(text);
            }
            atParagraphStart = false;
            afterBreak = false;
            needsSpace = false;
        }
    }


    /** The page-number field codes, in the markers for a backslash and braces. */
    private static final Pattern PAGE_FIELD = Pattern.compile(Pattern.quote("$[<]$[/]field $[<]$[/]*$[/]fldinst ")
            + "(PAGE|NUMPAGES|" + Pattern.quote("$[<]$[/]pgnstart") + "\\d+" + Pattern.quote(" PAGE$[>]") + ")"
            + Pattern.quote(" $[/]$[/]*MERGEFORMAT$[>]$[>]"));

    private String escape(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '{' || ch == '}' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch == 160) {
                out.append("\\~");
            } else if ((ch > 31 && ch < 128) || ch == 10) {
                out.append(ch);
            } else {
                out.append("\\u" + (ch & 0xFFFF) + "?");
            }
        }

        String res = out.toString();
        // Pageref markers become a field whose shown result is * until the reader updates fields:
        // '$[pageref intro pageref]$' becomes {\field{\*\fldinst { pageref intro }}{\fldrslt
        // {*}}}.
        if (res.indexOf("$[pageref ") >= 0) {
            res = TextUtil.replaceAll(res, "$[pageref ", "{\\field{\\*\\fldinst { pageref ");
            res = TextUtil.replaceAll(res, " pageref]$", " }}{\\fldrslt {*}}}");
        }
        // Tested on the unescaped input. $[/], $[<] and $[>] become a raw backslash and braces only
        // inside the PAGE and NUMPAGES field codes that the page-number boxes write; elsewhere they
        // stay literal text, so document text cannot carry RTF syntax.
        if (text.indexOf("$[/]") >= 0) {
            // Each match has its markers turned into a backslash and braces: '$[<]$[/]field
            // $[<]$[/]*$[/]fldinst PAGE $[/]$[/]*MERGEFORMAT$[>]$[>]' becomes '{\field {\*\fldinst
            // PAGE \\*MERGEFORMAT}}'. quoteReplacement is needed because replaceAll would
            // otherwise read the backslashes in the result as escapes.
            res = PAGE_FIELD.matcher(res).replaceAll(field -> {
                String rtf = TextUtil.replaceAll(field.group(), "$[/]", "\\");
                rtf = TextUtil.replaceAll(rtf, "$[<]", "{");
                return Matcher.quoteReplacement(TextUtil.replaceAll(rtf, "$[>]", "}"));
            });
        }
        return res;

    }

    /**
     * Appends RTF as given, with no escaping, to the current block or the buffer. It sets
     * needsSpace because the text may end in a control word.
     */
    public void writeRaw(String text) {
        if (pass != 2 || !active) {
            return;
        }

        if (currentBlock != null) {
            currentBlock.appendText(text);
        } else {
            buffer.append(text);
        }
        needsSpace = true;
    }

    /**
     * Same as writeRaw, except that inside a table the text goes through appendLineText, which
     * records it as a cell formatting control and does not mark the block as written.
     */
    public void writeControl(String text) {
        if (pass != 2 || !active) {
            return;
        }

        if (currentBlock != null) {
            currentBlock.appendLineText(text);
        } else {
            buffer.append(text);
        }
        needsSpace = true;
    }

    private boolean atParagraphStartFlag() {
        return atParagraphStart;
    }


    /**
     * True only inside a table when nothing but controls has been added since the current cell
     * began; outside tables it is false.
     */
    public boolean isBlockUnwritten() {
        if (currentBlock != null) {
            return !currentBlock.hasWritten();
        } else {
            return false;
        }
    }

    /**
     * Removes the last occurrence of str and everything after it, but only when only whitespace
     * follows. Inside a table only the block body is searched, which after compact holds the last
     * 10 characters plus anything added since. With the output ending in '\par}' and a newline,
     * removeTrailing with \par} cuts it at that backslash and returns true; output ending in
     * '\par} x' is left alone.
     */
    public boolean removeTrailing(String str) {
        if (str == null || str.equals("")) {
            return false;
        }
        StringBuilder buf;
        if (currentBlock != null) {
            buf = currentBlock.body;
        } else {
            buf = buffer;
        }
        if (buf.length() == 0) {
            return false;
        }
        int pos = buf.lastIndexOf(str);
        if (pos < 0) {
            return false;
        }
        for (int i = pos + str.length(); i < buf.length(); i++) {
            if (!Character.isWhitespace(buf.charAt(i))) {
                return false;
            }
        }
        if (currentBlock != null) {
            currentBlock.body.setLength(pos);
        } else {
            buffer.setLength(pos);
        }
        return true;
    }


    /**
     * Tells whether the output ends with \par} followed only by whitespace or more closing braces;
     * '...\par}}' with a newline after it gives true. Like removeTrailing, it reads only the block
     * body inside a table, and it never changes the output.
     */
    public boolean endsWithParGroup() {
        String ending = "\\par}";
        StringBuilder buf;
        if (currentBlock != null) {
            buf = currentBlock.body;
        } else {
            buf = buffer;
        }
        if (buf.length() == 0) {
            return false;
        }
        int pos = buf.lastIndexOf(ending);
        if (pos < 0) {
            return false;
        }
        for (int i = pos + ending.length(); i < buf.length(); i++) {
            if (!Character.isWhitespace(buf.charAt(i)) && buf.charAt(i) != '}') {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the end of the output with str. Inside a table it reads the whole block through
     * toString, which also compacts the block.
     */
    public boolean endsWith(String str) {
        if (str == null || str.equals("")) {
            return false;
        }
        if (currentBlock != null) {
            if (currentBlock.toString().lastIndexOf(str) == currentBlock.toString().length() - str.length()) {
                return true;
            }
        } else {
            if ((buffer.length() >= str.length()) && (str.equals(buffer.substring(buffer.length() - str.length())))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans back from the end and returns false at the first space or newline, and true at an
     * unescaped backslash or at the start: '\fs20' and 'hello' give true, 'hello world' and
     * anything ending in a space give false. Inside a table, toString compacts the block.
     */
    public boolean endsWithWord() {
        String str;
        if (currentBlock != null) {
            str = currentBlock.toString();
        } else {
            str = buffer.toString();
        }
        if (str.endsWith(" ")) {
            return false;
        }
        for (int i = str.length() - 1; i >= 0; i--) {
            if (str.charAt(i) == ' ') {
                return false;
            }
            if (str.charAt(i) == '\n') {
                return false;
            }
            if (str.charAt(i) == '\\' && (i == 0 || (str.charAt(i - 1) != '\\'))) {
                return true;
            }
        }
        return true;
    }

    /**
     * Writes a fixed placeholder picture scaled to width by height pixels in twips. Left, Right
     * and Center add an alignment control inside the picture group; other alignments add none
     * there.
     */
    public void writeImagePlaceholder(int width, int height, TextAlign alignment) {
        int w = (int) (width * twipsPerPixel + 0.5);
        int h = (int) (height * twipsPerPixel + 0.5);
        String alignStr = "";
        if (alignment == TextAlign.Left) {
            alignStr = "\\ql";
        } else if (alignment == TextAlign.Right) {
            alignStr = "\\qr";
        } else if (alignment == TextAlign.Center) {
            alignStr = "\\qc";
        }
        // Inside a table, \intbl\itapN follows the closing \pard, so the paragraph after the
        // picture stays in the current table at its nesting depth.
        String blockCode = "";
        if (currentBlock != null) {
            blockCode = "\\intbl\\itap" + currentBlock.getNestDepth();
        }
        // The picture is given twice: a \shppict version, and a \nonshppict metafile version for
        // readers that do not use the first. Both goal sizes come from w and h computed above.
        String preProcessImages =
                "" +
                        "{" +
                        "{\\line" + alignStr +  // on a new line, with given alignment
                        "{\\*\\shppict{\\pict{\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + h + "\\pichgoal" + w +
                        "\\jpegblip\n" +
                        "ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101\n" +
                        "01010101010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101\n" +
                        "01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000\n" +
                        "11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000\n" +
                        "00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9}}" +
                        "{\\nonshppict\n" +

                        "{\\pict" +
                        "\\picw26\\pich26" +
                        "\\picwgoal" + h + "\\pichgoal" + w +
                        "\\wmetafile8\\blipupi-96\n" +
                        "0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100\n" +
                        "00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000\n" +
                        "00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00\n" +
                        "0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440\n" +
                        "01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000\n" +
                        "0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064\n" +
                        "c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202\n" +
                        "03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303\n" +
                        "0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000\n" +
                        "000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840\n" +
                        "010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000\n" +
                        "803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400\n" +
                        "00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400\n" +
                        "0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff\n" +
                        "ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000\n" +
                        "0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000\n" +
                        "0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100\n" +
                        "0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100\n" +
                        "010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400\n" +
                        "00002701ffff030000000000}}\\par\\pard}}\\pard" +
                        blockCode +
                        "\\line";
        // setAlignment runs first, so its control, including \qj for Justify, comes before the
        // picture group.
        setAlignment(alignment);
        writeRaw(preProcessImages);
    }

    /**
     * Flushes the buffer, writes the brace that ends the {\rtf1 group opened in beginPass(2), then
     * closes the stream and the stream under it.
     */
    public void close() {
        flushBuffer();
        out.print("}\n");
        out.flush();
        out.close();
    }

    /**
     * Stored escaped; it appears in the document only if set before beginPass(2).
     */
    public void setTitle(String title) {
        this.title = escape(title);
    }

    /**
     * Stored escaped; it appears in the document only if set before beginPass(2).
     */
    public void setAuthor(String author) {
        this.author = escape(author);
    }

    /**
     * Bookmark names are escaped like text, so start and end must be given the same name to match.
     */
    public void startBookmark(String name) {
        writeRaw("{\\*\\bkmkstart " + escape(name) + "}");
    }

    public void endBookmark(String name) {
        writeRaw("{\\*\\bkmkend " + escape(name) + "}");
    }

    public void beginDecoration(int decoration) {
        if ((decoration & 1) > 0) {
            writeRaw("{\\ul1");
        }
        if ((decoration & 2) > 0) {
            writeRaw("{\\strike");
        }
        if ((decoration & 4) > 0) {
            writeRaw("{");
        }
    }

    public void endDecoration(int decoration) {
        if (decoration > 0) {
            // \plain resets character formatting before the groups close, one for each
            // decoration bit beginDecoration opened a group for.
            writeRaw("\\plain\\ulnone" + "}".repeat(Integer.bitCount(decoration)));
        }
    }

    /**
     * Opens a HYPERLINK field with the escaped URL as its instruction and leaves its result group
     * open, underlined when asked. Text written next becomes the visible link until endLink.
     */
    public void beginLink(String url, boolean underline) {
        if (underline) {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escape(url) + "\"}}{\\fldrslt{\\ul\n");
        } else {
            writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escape(url) + "\"}}{\\fldrslt{\n");
        }
    }

    /**
     * Closes the formatting group, the result group and the field, switching underline off first
     * when it was on. lastFont is cleared because a font set inside the closed groups no longer
     * applies.
     */
    public void endLink(boolean underline) {
        if (underline) {
            writeRaw("\\ul0}}} ");
        } else {
            writeRaw("}}} ");
        }
        lastFont = null;
    }

    /**
     * Builds one list definition and its override. Styles 0 to 6 map to RTF number format codes;
     * any other style leaves levelFormat null, so the ordered or unordered default below applies.
     */
    public void defineList(boolean ordered, int numberingStyle, int listKey) {
        if (!active) {
            return;
        }
        String prefix = "\\levelnfc";
        String levelFormat = null;
        switch (numberingStyle) {
            case 0:
                levelFormat = prefix + "255";
                break;
            case 1:
                levelFormat = prefix + "4";
                break;
            case 2:
                levelFormat = prefix + "3";
                break;
            case 3:
                levelFormat = prefix + "2";
                break;
            case 4:
                levelFormat = prefix + "1";
                break;
            case 5:
                levelFormat = prefix + "23";
                break;
            case 6:
                levelFormat = prefix + "18";
                break;
            default:
                break;
        }
        // Only pass 1 assigns ids: each call increments listCounter and stores the id under
        // listKey, so the first list gets id 1. In other passes listId stays 0 and listIds is left
        // unchanged.
        int listId = 0;
        // list ids are only assigned during the first pass
        if (pass == 1) {
            listCounter++;
            listId = listCounter;
            if (listIds == null) {
                listIds = new HashMap();
            }
            listIds.put("" + listKey, Integer.valueOf(listId));
        }
        if (!ordered) {
            if (levelFormat == null) {
                levelFormat = "\\levelnfc23";
            }
            listTable = listTable + "{\\list\\listtemplateid" + listId + "{\\listlevel" + levelFormat
                    + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[0]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[1]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[2]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[3]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[4]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[5]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[6]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[7]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontCode + "\\dbch\\fi-360\\li" + indentSteps[8]
                    + "}\\listid" + listId + "}\n";
            // The override number \lsN equals the list id, which is the number beginListItem
            // writes as \ls.
            listOverrideTable = listOverrideTable + "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
        // Ordered levels use \'02\'0N. as text: two characters, the number of level N and a
        // period, with \levelnumbers\'01 marking where that number sits. Each level therefore
        // shows only its own counter, such as '3.'.
        if (ordered) {
            if (levelFormat == null) {
                levelFormat = "\\levelnfc0";
            }
            listTable = listTable + "{\\list\\listtemplateid" + listId + "{\\listlevel" + levelFormat
                    + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[0]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[1]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[2]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[3]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[4]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[5]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[6]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[7]
                    + "}\n{\\listlevel" + levelFormat + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontCode
                    + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontCode + "\\fi-360\\li" + indentSteps[8]
                    + "}\\listid" + listId + "}\n";
            listOverrideTable = listOverrideTable + "{\\listoverride\\listid" + listId + "\\listoverridecount0\\ls" + listId + "}\n";
        }
    }

    /**
     * Opens a list item paragraph. level is clamped to 0..8 to index indentSteps, and a listKey
     * with no id from pass 1 falls back to list 1. Three groups stay open for the item's content,
     * and endListItem closes them.
     */
    public void beginListItem(int level, boolean ordered, String label, int listKey, boolean rightToLeft) {
        if (!active) {
            return;
        }
        if (level < 0) {
            level = 0;
        }
        if (level > 8) {
            level = 8;
        }
        int listId = 1;
        if (listIds != null) {
            Integer id = (Integer) listIds.get("" + listKey);
            if (id != null) {
                listId = id;
            }
        }
        String blockCode = "";
        if (currentBlock != null) {
            blockCode = "\\intbl\\itap" + currentBlock.getNestDepth();
        }
        // Direction controls for the paragraph and its characters; they are repeated in the list
        // text and content groups.
        String direction = rightToLeft ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch";
        if (ordered) {
            // The \listtext group carries the label as plain text for readers that do not build
            // numbers from the list table. \ilvl and \ls then tie the paragraph to the list, and
            // \li and \lin give the level's indent with a 360 twip hanging first line.
            writeRaw("{\\pard\n" + blockCode + "\\plain" + direction + " " + fontCode
                    + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + textColorCode
                    + "\\kerning1\\hich\\dbch\\loch{\\listtext\\pard" + direction + blockCode + fontCode + "\\plain  " + escape(label)
                    + "  }\\ilvl" + level + "\\ls" + listId + " \\li" + indentSteps[level] + "\\ri0\\lin" + indentSteps[level]
                    + "\\rin0\\fi-360{" + direction + "\\loch" + fontCode + " {\\pard" + direction);
        } else {
            // Unordered items put a fixed bullet in the \listtext group instead of the label.
            writeRaw("{\\pard\n" + blockCode + "\\plain" + direction + " " + fontCode
                    + "\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + textColorCode
                    + "\\kerning1\\hich\\dbch" + fontCode + "\\loch{\\listtext\\pard" + direction + blockCode + fontCode
                    + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + level + "\\ls" + listId + " \\li" + indentSteps[level]
                    + "\\ri0\\lin" + indentSteps[level] + "\\rin0\\fi-360{" + direction + "\\loch" + fontCode + " {\\pard" + direction);
        }
        // Leading spaces of the item's first text are dropped.
        atParagraphStart = true;
    }

    /**
     * Closes the three groups beginListItem left open. The alignment control is placed after the
     * inner groups close, and the last item omits \par.
     */
    public void endListItem(TextAlign alignment, boolean last) {
        if (!active) {
            return;
        }
        // When the content ended with the \par} of endParagraph, that paragraph mark is dropped
        // and only its brace is kept; the item's own \par, if any, is written below.
        if (removeTrailing("\n\\par}")) {
            writeRaw("\n}");
        }
        writeRaw("}}");
        if (alignment == TextAlign.Left) {
            writeRaw("\\ql");
        } else if (alignment == TextAlign.Right) {
            writeRaw("\\qr");
        } else if (alignment == TextAlign.Center) {
            writeRaw("\\qc");
        } else if (alignment == TextAlign.Justify) {
            writeRaw("\\qj");
        }
        if (last) {
            writeRaw("}");
        } else {
            writeRaw("\\par}");
        }
        lastFont = null;
    }

    /**
     * Starts a table block and converts the pixel indent and margins to twips. A table opened
     * inside another becomes a nested block, and the enclosing block is pushed so endTable can
     * return to it.
     */
    public void beginTable(RgbaColor background, boolean noBreak, int width, int indent, int marginTop, int marginRight,
                           int marginBottom) {
        if (!active) {
            return;
        }
        if (currentBlock == null) {
            currentBlock = new RtfBlock(null, this, (int) (indent * twipsPerPixel + 0.5), (int) (marginTop * twipsPerPixel + 0.5),
                    (int) (marginRight * twipsPerPixel + 0.5), (int) (marginBottom * twipsPerPixel + 0.5));
        } else {
            blockStack.push(currentBlock);
            currentBlock = currentBlock.createNested(noBreak, (int) (indent * twipsPerPixel + 0.5), (int) (marginTop * twipsPerPixel + 0.5),
                    (int) (marginRight * twipsPerPixel + 0.5), (int) (marginBottom * twipsPerPixel + 0.5));
        }
        // begin registers an opaque background and writes the opening braces, adding a \par unless
        // noBreak is set with no top margin.
        currentBlock.begin(background, noBreak);
        needsSpace = true;
    }

    /**
     * Converts the cells' geometry from pixels to twips in place before the block builds the row
     * definition, so a cells array must be passed only once. With no open table the call changes
     * nothing.
     */
    public void beginRow(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header) {
        if (!active) {
            return;
        }
        if (currentBlock != null) {
            needsSpace = true;
            // convert cell geometry from pixels to twips
            for (int i = 0; i < cells.length; i++) {
                // cellRight is the cell's right edge: 100 px at 12.375 twips per pixel gives
                // 1237.5 + 0.5, stored as 1238.
                cells[i].cellRight = (int) (twipsPerPixel * cells[i].cellRight + 0.5);
                cells[i].height = (int) (twipsPerPixel * cells[i].height + 0.5);
                cells[i].padding.left = (int) (twipsPerPixel * cells[i].padding.left + 0.5);
                cells[i].padding.right = (int) (twipsPerPixel * cells[i].padding.right + 0.5);
                cells[i].padding.top = (int) (twipsPerPixel * cells[i].padding.top + 0.5);
                cells[i].padding.bottom = (int) (twipsPerPixel * cells[i].padding.bottom + 0.5);
                cells[i].borderWidths.left = (int) (twipsPerPixel * cells[i].borderWidths.left + 0.5);
                cells[i].borderWidths.right = (int) (twipsPerPixel * cells[i].borderWidths.right + 0.5);
                cells[i].borderWidths.top = (int) (twipsPerPixel * cells[i].borderWidths.top + 0.5);
                cells[i].borderWidths.bottom = (int) (twipsPerPixel * cells[i].borderWidths.bottom + 0.5);
            }
            currentBlock.beginRow(cells, background, keepNext, keepTogether, header);
        }
    }

    /**
     * Starts a cell in the current block, after which leading spaces of its text are dropped.
     * lastFont is cleared whether or not a table is open, so the cell writes its font controls
     * again.
     */
    public void beginCell(boolean empty, float lineHeight, boolean rightToLeft) {
        if (!active) {
            return;
        }
        if (currentBlock != null) {
            currentBlock.beginCell(empty, lineHeight, rightToLeft);
            atParagraphStart = true;
        }
        lastFont = null;
    }

    /**
     * The next text drops leading spaces, as at a paragraph start.
     */
    public void markBreak() {
        afterBreak = true;
    }

    /**
     * With justified text this ends the paragraph with contextual spacing; otherwise it writes a
     * line break within the paragraph.
     */
    public void lineBreak() {
        if (contextualSpacing) {
            writeRaw("\\par\\contextualspace");
        } else {
            writeRaw("\\line");
        }
    }

    public void markJustStarted() {
        justStarted = true;
    }

    /**
     * Opens a paragraph group, with sizes converted from pixels to twips. Negative insets count as
     * 0, and the indent is the sum of the insets of every open paragraph, so nested paragraphs
     * carry all their parents' indents: outer left 20 px and inner left 10 px give 30 px, written
     * as \li371 at 12.375 twips per pixel.
     */
    public void beginParagraph(boolean inline, int left, int top, int right, int bottom, float lineHeight,
                               RgbaColor background, boolean rightToLeft, boolean continuation) {
        if (!active) {
            return;
        }
        int leftIndent = Math.max(left, 0);
        int rightIndent = Math.max(right, 0);
        int spaceBefore = Math.max(top, 0);
        int spaceAfter = Math.max(bottom, 0);
        RectF insets = new RectF(leftIndent, spaceBefore, rightIndent, spaceAfter);
        indentStack.push(insets);
        int totalLeft = 0;
        int totalRight = 0;
        // nested paragraphs accumulate the indents of their parents
        for (RectF outer : (Stack<RectF>) indentStack) {
            totalLeft = (int) (totalLeft + outer.left);
            totalRight = (int) (totalRight + outer.right);
        }
        justStarted = false;
        boolean blockUnwritten = isBlockUnwritten();
        // A block-level paragraph after written content first closes the previous paragraph with
        // {\par}, unless this is a continuation or a start or break is pending.
        if (!inline && !blockUnwritten && !atParagraphStartFlag()) {
            if (!continuation && !atParagraphStart && !afterBreak) {
                writeRaw("{\\par}");
            }
            // \pard resets paragraph properties, but it is not written inside a table of nesting
            // depth 2 or more.
            if (currentBlock == null || currentBlock.getNestDepth() < 2) {
                writeRaw("\\pard");
            }
            if (spaceAfter > 0) {
                writeRaw("\\sa" + (int) (spaceAfter * twipsPerPixel + 0.5));
            }
            if (spaceBefore > 0) {
                writeRaw("\\sb" + (int) (spaceBefore * twipsPerPixel + 0.5));
            }
            if (totalLeft >= 0) {
                writeRaw("\\li" + (int) (totalLeft * twipsPerPixel + 0.5));
            }
            if (totalRight >= 0) {
                writeRaw("\\ri" + (int) (totalRight * twipsPerPixel + 0.5));
            }
            // \sl gives the line height in twips, truncated rather than rounded; \slmult0 makes it
            // an absolute height instead of a multiple of single spacing.
            writeRaw("\\sl" + (int) (lineHeight * twipsPerPixel) + "\\slmult0");
            writeRaw("{");
        } else {
            if (spaceAfter > 0) {
                writeRaw("\\sa" + (int) (spaceAfter * twipsPerPixel + 0.5));
            }
            if ((blockUnwritten || atParagraphStartFlag()) && spaceBefore > 0) {
                writeRaw("\\sb" + (int) (spaceBefore * twipsPerPixel + 0.5));
            }
            if (totalLeft >= 0) {
                writeRaw("\\li" + (int) (totalLeft * twipsPerPixel + 0.5));
            }
            if (totalRight >= 0) {
                writeRaw("\\ri" + (int) (totalRight * twipsPerPixel + 0.5));
            }
            writeRaw("\\sl" + (int) (lineHeight * twipsPerPixel) + "\\slmult0");
            writeRaw("{");
        }
        // Only opaque backgrounds are shaded. writeControl records \cbpat with the cell's controls
        // when inside a table.
        if (background != null && background.alpha == 255) {
            int index = colorIndexOf(background);
            writeControl("\\cbpat" + index);
            needsSpace = true;
        }
        // A new paragraph sets widow control, table and direction controls, and drops leading
        // spaces; a continuation keeps its leading spaces.
        if (!continuation) {
            writeRaw("\\widctlpar\\dbch");
            if (currentBlock != null) {
                writeRaw("\\intbl\\itap" + currentBlock.getNestDepth());
            }
            if (rtl || rightToLeft) {
                writeRaw("\\rtlpar\\rtlch");
            }
            atParagraphStart = true;
        } else {
            atParagraphStart = false;
        }
        afterBreak = false;
    }

    /**
     * Returns the color's table index, adding an entry on first use: the first color gets 1, the
     * next new one 2, and a color with the same toString form gets the existing index. Unlike
     * registerColor, it adds colors in any pass and does not check alpha itself.
     */
    private int colorIndexOf(RgbaColor color) {
        int found = 0;
        Integer existing = (Integer) colorIndex.get(color.toString());
        int index;
        if (existing == null) {
            index = colorIndex.size() + 1;
            colorIndex.put(color.toString(), Integer.valueOf(index));
            colorTable = colorTable + "\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
        } else {
            index = existing;
        }
        return index;
    }

    /**
     * Accepts span boundaries without writing anything.
     */
    public void startSpan(boolean inline) {
        if (!active) {
            return;
        }
    }

    public void endSpan() {
        if (!active) {
            return;
        }
    }

    /**
     * Closes the group beginParagraph opened and pops its indent entry. If the output already ends
     * with a closed paragraph group, only a brace is added, so no second \par is written.
     * Compacting afterwards leaves the closing text in the block's 10-character tail, where
     * removeTrailing can still find it.
     */
    public void endParagraph() {
        if (!active) {
            return;
        }
        indentStack.pop();
        contextualSpacing = false;
        if (endsWithParGroup()) {
            writeRaw("}");
        } else {
            writeRaw("\n\\par}");
        }
        if (currentBlock != null) {
            currentBlock.compact();
        }
        needsSpace = true;
        atParagraphStart = false;
        afterBreak = true;
        lastFont = null;
    }

    /**
     * Writes one closing brace for a group the caller opened and clears lastFont, since formatting
     * set inside the group ends with it.
     */
    public void closeGroup() {
        if (!active) {
            return;
        }
        writeRaw("}");
        needsSpace = true;
        lastFont = null;
    }

    /**
     * simple adds a paragraph mark in place; otherwise an empty paragraph of its own is written,
     * kept in the table at the current depth.
     */
    public void paragraphBreak(boolean simple) {
        if (!active) {
            return;
        }
        if (simple) {
            writeRaw("\\par");
        } else {
            writeRaw("\n{\\pard" + (currentBlock != null ? "\\intbl\\itap" + currentBlock.getNestDepth() : "") + "\\par}\n");
        }
        needsSpace = true;
        afterBreak = true;
        lastFont = null;
    }

    /**
     * Tidies the end of the cell content before the block writes the cell end. Cutting and
     * rewriting \par} removes any whitespace after it, and a trailing \line\line plus newline
     * before a brace is reduced to the brace. Nothing happens when skip is set or the writer is
     * inactive.
     */
    public void endCell(boolean skip) {
        if (active && !skip) {
            if (removeTrailing("\\par}")) {
                writeRaw("\\par}");
            }
            if (removeTrailing("\\line\\line\n}")) {
                writeRaw("}");
            }
            if (currentBlock != null) {
                currentBlock.endCell();
            }
            needsSpace = true;
            lastFont = null;
        }
    }

    /**
     * Ends the current row in the block; outside a table only needsSpace changes.
     */
    public void endRow() {
        if (!active) {
            return;
        }
        needsSpace = true;
        if (currentBlock != null) {
            currentBlock.endRow();
        }
    }

    /**
     * A nested block's end copies its text into the parent, which becomes current again. A
     * top-level block's text, with the brace that closes its outer group, is added to the buffer
     * in pass 2 only, so tables built in pass 1 are discarded.
     */
    public void endTable() {
        if (!active) {
            return;
        }
        needsSpace = true;
        if (currentBlock != null) {
            currentBlock.end();
            if (blockStack.size() > 0) {
                currentBlock = (RtfBlock) blockStack.pop();
            } else {
                if (pass == 2) {
                    buffer.append(currentBlock.toString() + "}\n");
                }
                currentBlock = null;
            }
        }
        atParagraphStart = false;
        afterBreak = true;
        lastFont = null;
    }

    /**
     * Writes the paragraph alignment control. Justify also turns on contextual spacing for
     * lineBreak until endParagraph; null writes nothing.
     */
    public void setAlignment(TextAlign alignment) {
        if (active && alignment != null) {
            if (alignment == TextAlign.Left) {
                writeControl("\\ql");
            } else if (alignment == TextAlign.Right) {
                writeControl("\\qr");
            } else if (alignment == TextAlign.Center) {
                writeControl("\\qc");
            } else if (alignment == TextAlign.Justify) {
                writeControl("\\qj");
                contextualSpacing = true;
            }
        }
    }

    /**
     * sub, super and nosupsub set the character position. top, bottom, center and middle write
     * \tsvertal controls, with center and middle both giving \tsvertalc. Any other value writes
     * nothing.
     */
    public void setVerticalAlign(String align) {
        if (active && align != null) {
            if ("nosupsub".equals(align)) {
                writeControl("\\nosupersub");
            } else if ("sub".equals(align)) {
                writeControl("\\sub");
            } else if ("super".equals(align)) {
                writeControl("\\super");
            } else if (!align.equals("center") && !align.equals("middle")) {
                if (align.equals("top")) {
                    writeControl("\\tsvertalt");
                } else if (align.equals("bottom")) {
                    writeControl("\\tsvertalb");
                }
            } else {
                writeControl("\\tsvertalc");
            }
        }
    }

    public void enable() {
        active = true;
    }

    /**
     * While disabled, most calls are ignored until enable.
     */
    public void disable() {
        active = false;
    }

    public void beginPage() {}

    /**
     * Writes a hard page break.
     */
    public void pageBreak() {
        if (!active) {
            return;
        }
        needsSpace = false;
        writeRaw("\\page\n");
    }

    public int getLastLevel() {
        return lastLevel;
    }

    public int getDepth() {
        return depth;
    }

    public boolean isGraphicsMode() {
        return false;
    }

    public boolean isInTable() {
        return currentBlock != null;
    }

    public RgbaColor getCurrentColor() {
        return currentColor;
    }

    /**
     * Character background from an opaque color; null or transparent colors write nothing.
     */
    public void setBackgroundColor(RgbaColor color) {
        if (active && color != null && color.alpha == 255) {
            int index = colorIndexOf(color);
            writeControl("\\cb" + index);
            needsSpace = true;
        }
    }

    /**
     * Also keeps \cfN in textColorCode so list items repeat the color, and records the color for
     * getCurrentColor.
     */
    public void setColor(RgbaColor color) {
        if (active && color != null && color.alpha == 255) {
            int index = colorIndexOf(color);
            writeControl("\\cf" + index);
            textColorCode = "\\cf" + index;
            needsSpace = true;
            currentColor = color;
        }
    }

    /**
     * Border color control; it also replaces currentColor.
     */
    public void setBorderColor(RgbaColor color) {
        if (active && color != null && color.alpha == 255) {
            int index = colorIndexOf(color);
            writeControl("\\brdrcf" + index);
            needsSpace = true;
            currentColor = color;
        }
    }

    /**
     * Sets the document background shape, written only in pass 2. The fill packs red into the low
     * byte, as RTF shape colors expect: red 255, green 128, blue 0 gives 32768 + 255, written as
     * 33023.
     */
    public void setPageBackground(RgbaColor color) {
        if (color != null && pass == 2 && active) {
            int rgb = (color.blue << 16) + (color.green << 8) + color.red;
            writeControl("\\viewbksp1{\\*\\background{\\shp\n{\\sp{\\sn shapeType}{\\sv 1}}\n{\\sp{\\sn fillColor}{\\sv " + rgb
                    + "}}\n{\\sp{\\sn fBackground}{\\sv 1}}}}\n");
            needsSpace = true;
        }
    }

    /**
     * A null color after a highlight resets it to white and clears pageColor; a null color with no
     * highlight does nothing. A non-opaque color writes nothing but is stored as white. For
     * example, red writes \chcbpatN and stores red; a later null writes the white index and stores
     * null.
     */
    public void setHighlightColor(RgbaColor color) {
        if (!active) {
            return;
        }
        boolean reset = false;
        // a null color after a highlight switches it back to white
        if (color == null && pageColor != null) {
            color = RgbaColor.getNamedColor("white");
            reset = true;
        }
        if (color == null) {
            return;
        }
        if (color.alpha == 255) {
            int index = colorIndexOf(color);
            writeControl("\\chcbpat" + index);
            needsSpace = true;
        } else {
            color = RgbaColor.getNamedColor("white");
        }
        if (reset) {
            pageColor = null;
        } else {
            pageColor = color;
        }
    }

    /**
     * Pass 1 counterpart of colorIndexOf: it adds an opaque color to the table without returning
     * its index, so the table that beginPass(2) prints already holds it. Other passes, the
     * disabled state and transparent colors are ignored.
     */
    public void registerColor(RgbaColor color) {
        if (pass == 1 && active && color != null && color.alpha == 255) {
            Integer existing = (Integer) colorIndex.get(color.toString());
            int found = 0;
            if (existing == null) {
                int index = colorIndex.size() + 1;
                colorIndex.put(color.toString(), Integer.valueOf(index));
                colorTable = colorTable + "\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
            }
        }
    }

    /**
     * Writes the controls of the last font set, restoring it after a group has closed.
     */
    public void restoreFont() {
        if (!active) {
            return;
        }
        if (fontCode != null) {
            writeControl(fontCode);
        }
    }

    /**
     * Maps the logical serif and sans serif family names to Times New Roman and Arial, adds the
     * family to the font table on first use, and writes controls only when the font differs from
     * lastFont. fontCode collects the same controls for later reuse.
     */
    public void setFont(FontCacheEntry cachedFont) throws IOException {
        if (active && cachedFont != null) {
            Font font = cachedFont.getFont();
            String family = font.getFamily(Locale.ENGLISH);
            if (family.equalsIgnoreCase("serif")) {
                family = "Times New Roman";
            } else if (family.equalsIgnoreCase("sanserif") || family.equalsIgnoreCase("sansserif")) {
                family = "Arial";
            }
            int found = 0;
            Integer existing = (Integer) fontIndex.get(family);
            int index;
            if (existing == null) {
                index = fontIndex.size() + 1;
                fontIndex.put(family, Integer.valueOf(index));
                fontTable = fontTable + "{\\f" + index + " " + family + ";}";
            } else {
                index = existing;
            }
            if (lastFont == null || !lastFont.equals(font)) {
                writeControl("\\f" + index);
                fontCode = "\\f" + index;
                // Style values 0 to 3 set italic and bold off or on in the combinations shown;
                // other values leave both as they were.
                switch (cachedFont.style) {
                    case 0:
                        writeControl("\\i0\\b0");
                        fontCode = fontCode + "\\i0\\b0";
                        break;
                    case 1:
                        writeControl("\\b\\i0");
                        fontCode = fontCode + "\\i0\\b";
                        break;
                    case 2:
                        writeControl("\\i\\b0");
                        fontCode = fontCode + "\\i\\b0";
                        break;
                    case 3:
                        writeControl("\\b\\i");
                        fontCode = fontCode + "\\i\\b";
                        break;
                    default:
                        break;
                }
                // Font size in half-points: pixels become twips, dividing by 20 gives points,
                // which are truncated and then doubled. A 16 px font at 12.375 twips per pixel
                // gives 198 twips, 9.9 points, written as \fs18.
                writeControl("\\fs" + (int) (font.getSize() * twipsPerPixel / 20.0) * 2);
                fontCode = fontCode + "\\fs" + (int) (font.getSize() * twipsPerPixel / 20.0) * 2;
            }
            lastFont = font;
            needsSpace = true;
        }
    }

    /**
     * Works like the FontCacheEntry version, but is keyed by the face name rather than the family,
     * and styled from Font.getStyle, where 1 is bold and 2 italic. Only the names serif and
     * sanserif are mapped.
     */
    public void setFont(Font font) {
        if (!active) {
            return;
        }
        String fontName = font.getFontName(Locale.ENGLISH);
        if (fontName.equalsIgnoreCase("serif")) {
            fontName = "Times New Roman";
        } else if (fontName.equalsIgnoreCase("sanserif")) {
            fontName = "Arial";
        }
        if (font != null) {
            int found = 0;
            Integer existing = (Integer) fontIndex.get(fontName);
            int index;
            if (existing == null) {
                index = fontIndex.size() + 1;
                fontIndex.put(fontName, Integer.valueOf(index));
                fontTable = fontTable + "{\\f" + index + " " + fontName + ";}";
            } else {
                index = existing;
            }
            if (lastFont == null || !lastFont.equals(font)) {
                writeControl("\\f" + index);
                fontCode = "\\f" + index;
                switch (font.getStyle()) {
                    case 0:
                        writeControl("\\i0\\b0");
                        fontCode = fontCode + "\\i0\\b0";
                        break;
                    case 1:
                        writeControl("\\b\\i0");
                        fontCode = fontCode + "\\b\\i0";
                        break;
                    case 2:
                        writeControl("\\i\\b0");
                        fontCode = fontCode + "\\i\\b0";
                        break;
                    case 3:
                        writeControl("\\b\\i");
                        fontCode = fontCode + "\\b\\i";
                        break;
                    default:
                        break;
                }
                writeControl("\\fs" + (int) (font.getSize() * twipsPerPixel / 20.0) * 2);
                fontCode = fontCode + "\\fs" + (int) (font.getSize() * twipsPerPixel / 20.0) * 2;
            }
            lastFont = font;
            needsSpace = true;
        }
    }

    /**
     * Logs the clip and stores it in pixels.
     */
    public void setClip(double x, double y, double width, double height) {
        if (!active) {
            return;
        }
        fileCache.log(256, "set clip " + x + " " + y + " " + width + " " + height);
        clip = new Bounds((float) x, (float) y, (float) width, (float) height);
    }

    public Bounds getClip() {
        return clip;
    }

    /**
     * Embeds image bytes as hex \pict data, in pass 2 only. JPEG becomes a jpegblip, and PNG, PNGE
     * and GIF a pngblip; any other type returns false with nothing written.
     */
    public boolean embedImage(byte[] data, double x, double y, double width, double height, CachedImage.ImageType type) {
        fileCache.log(256, "embed PNG/JPG image " + width + " " + height);
        if (pass == 2 && active) {
            String fallback = "gif";
            String blipType;
            switch (type) {
                case GIF:
                    blipType = "png";
                    break;
                case JPEG:
                    blipType = "jpeg";
                    break;
                case PNG:
                case PNGE:
                    blipType = "png";
                    break;
                default:
                    return false;
            }
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // toHexString sign-extends negative bytes, so 0xAB gives ffffffab, which is cut to
                // its last two digits; one-digit results such as f get a leading zero.
                String digits = Integer.toHexString(data[i]);
                if (digits.length() == 1) {
                    digits = "0" + digits;
                }
                if (digits.length() > 2) {
                    digits = digits.substring(digits.length() - 2);
                }
                hex.append(digits);
                // A newline after every 64 bytes keeps lines short; RTF readers ignore newlines
                // inside picture data.
                if (i % 64 == 63) {
                    hex.append('\n');
                }
            }
            // \picw and \pich hold the pixel size, and the goal values the displayed size in
            // twips.
            writeRaw("\n{\\*\\shppict{\\pict\\" + blipType + "blip\\picw" + (int) width + "\\picwgoal"
                    + (int) (width * twipsPerPixel + 0.5) + "\\pich" + (int) height + "\\pichgoal" + (int) (height * twipsPerPixel + 0.5)
                    + "\n");
            writeRaw(hex.toString());
            writeRaw("}}\n");
            // Flushes the main buffer right after the picture; inside a table the picture went to
            // the block instead.
            flushBuffer();
            // The picture ends with closing braces, so text after it needs no delimiter space.
            needsSpace = false;
            return true;
        }
        return false;
    }

    /**
     * The original bytes are embedded unless rasterImages or asMetafile is set. Otherwise the
     * decoded image is re-encoded with MetafileEncoder and written as \wmetafile8 hex data.
     */
    public boolean drawImage(CachedImage image, double x, double y, double width, double height, boolean asMetafile)
            throws IOException {
        if (pass == 2 && active) {
            if (!rasterImages && !asMetafile) {
                return embedImage(image.getBytes(), x, y, width, height, image.getType());
            }
            try {
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                fileCache.log(256, "draw image " + imageWidth + " " + imageHeight);
                MetafileEncoder wmf = new MetafileEncoder();
                wmf.encode(image.loadImage(), imageWidth, imageHeight);
                byte[] data = wmf.getData();
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    String digits = Integer.toHexString(data[i]);
                    if (digits.length() == 1) {
                        digits = "0" + digits;
                    }
                    if (digits.length() > 2) {
                        digits = digits.substring(digits.length() - 2);
                    }
                    hex.append(digits);
                    if (i % 64 == 63) {
                        hex.append('\n');
                    }
                }
                // Here \picw and \pich are the image's own pixel size; the requested width and
                // height only set the goal size in twips.
                writeRaw("\n{{\\pict\\wmetafile8\\picw" + imageWidth + "\\picwgoal" + (int) (width * twipsPerPixel + 0.5) + "\\pich"
                        + imageHeight + "\\pichgoal" + (int) (height * twipsPerPixel + 0.5) + "\n");
                writeRaw(hex.toString());
                writeRaw("}}\n");
                flushBuffer();
                needsSpace = false;
            } catch (ImageLoadException ignored) {}
            return true;
        }
        return false;
    }

    /**
     * The text goes through writeText, where a trailing newline stays in the text and RTF readers
     * ignore it, so \line is added to show the break.
     */
    public void drawString(String text, int x, int y) {
        if (active && text != null && !"".equals(text)) {
            fileCache.log(256, "draw string [" + text + "] " + y);
            writeText(text);
            if (text.charAt(text.length() - 1) == '\n') {
                writeRaw("\\line");
            }
        }
    }

    /**
     * Unlike drawString, a trailing newline here adds no \line.
     */
    public void drawChars(char[] chars, int offset, int length, int x, int y) {
        if (!active) {
            return;
        }
        writeText(new String(chars, offset, length));
    }

    /**
     * Highlight color state kept by setHighlightColor.
     */
    public RgbaColor getPageColor() {
        return pageColor;
    }

    public boolean isVisible(int x, int y) {
        return true;
    }

    public int getOffset() {
        return 0;
    }

    /**
     * The page's size, headers and footers are ignored; a new page is only a page break.
     */
    public void newPage(int width, int height, String header, String footer, boolean firstPage, String headerFirst,
                        String footerFirst) {
        pageBreak();
    }

    public void setOffset(int offset) {}

    /**
     * Collects the RTF of one table, nested in its parent when parent is set. Text grows in body,
     * and compact moves all but a short tail into flushed, so checks on the end of the output look
     * only at body, while toString joins both parts.
     */
    public static class RtfBlock {
        private StringBuilder body = new StringBuilder();
        /**
         * Text already moved out of body by compact.
         */
        private StringBuilder flushed = new StringBuilder();
        private RtfBlock parent;
        /**
         * Number of ancestors: 0 for a top-level table, 1 for a table inside a top-level table.
         */
        private int nestLevel = 0;
        private RtfWriter writer;
        /**
         * Row properties of the current row; written into body at once for a top-level table, but
         * kept until endRow for a nested one.
         */
        private String rowDefinition = "";
        /**
         * Set on this block by createNested, and cleared by the next appendText or by endCell.
         */
        private boolean pendingNested = false;
        /**
         * Set by appendText and cleared when a non-empty cell begins; the writer reads it through
         * hasWritten.
         */
        private boolean written = false;
        /**
         * Controls written through appendLineText since the last endCell, or null.
         */
        private String lineControls;
        private RgbaColor tableColor;
        private boolean keepNext;
        private boolean keepTogether;
        private int indent = 0;
        private int marginTop = 0;
        private int marginBottom = 0;

        /**
         * Pending row properties; empty for a top-level block once beginRow has written them.
         */
        public String getRowDefinition() {
            return rowDefinition;
        }

        public boolean hasWritten() {
            return written;
        }

        /**
         * Value for \itap: 1 for a top-level table, 2 for a table nested once.
         */
        public int getNestDepth() {
            return nestLevel + 1;
        }

        /**
         * Counts the ancestors into nestLevel by following parent links: a parent with no parent
         * of its own gives 1.
         */
        public RtfBlock(RtfBlock parent, RtfWriter writer, int indent, int marginTop, int marginRight, int marginBottom) {
            this.parent = parent;
            this.indent = indent;
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
            this.writer = writer;
            if (parent != null) {
                nestLevel++;
                RtfBlock ancestor = parent;
                while ((ancestor = ancestor.getParent()) != null) {
                    nestLevel++;
                }
            }
        }

        /**
         * Registers an opaque background through the writer, which adds it only in pass 1, then
         * opens the block's groups. A top-level table opens two groups, the inner one closed by
         * end and the outer by the writer's endTable; a nested one opens one. Unless noBreak is
         * set with no top margin, \par is added inside, and a top-level table with a top margin
         * gets \line before its groups.
         */
        public void begin(RgbaColor tableColor, boolean noBreak) {
            if (tableColor != null && tableColor.alpha == 255) {
                this.tableColor = tableColor;
                writer.registerColor(tableColor);
            }
            if (nestLevel == 0) {
                if (noBreak && marginTop <= 0) {
                    body.append("{{\n");
                } else {
                    if (marginTop > 0) {
                        body.append("\\line");
                    }
                    body.append("{{\n\\par\n");
                }
            } else if (noBreak && marginTop <= 0) {
                body.append("{\n");
            } else {
                body.append("{\n\\par\n");
            }
        }

        /**
         * A nested block closes its group, adds the parent's pending row definition, and hands its
         * whole text to the parent through appendText. A top-level block only closes its inner
         * group and leaves its text for the writer. A bottom margin adds \line in both cases.
         */
        public void end() {
            if (nestLevel == 0) {
                body.append("\\pard}\n");
                if (marginBottom > 0) {
                    body.append("\\line");
                }
            } else {
                body.append("}").append(parent.getRowDefinition());
                if (marginBottom > 0) {
                    body.append("\\line");
                }
                parent.appendText(toString());
            }
        }

        /**
         * Builds the row definition; a null or empty cells array does nothing. The smallest cell
         * height becomes \trrh, left out when it is not below 32767 pixels converted to twips, and
         * the row alignment comes from the first cell.
         */
        public void beginRow(RtfCell[] cells, RgbaColor background, boolean keepNext, boolean keepTogether, boolean header) {
            if (cells != null && cells.length != 0) {
                this.keepNext = keepNext;
                this.keepTogether = keepTogether;
                int minHeight = cells[0].height;
                for (int i = 1; i < cells.length; i++) {
                    minHeight = Math.min(minHeight, cells[i].height);
                }
                if (background != null && background.alpha == 255) {
                    writer.registerColor(background);
                }
                rowDefinition = "";
                String rowAlign = "";
                if ("left".equals(cells[0].align)) {
                    rowAlign = "\\trql";
                } else if ("right".equals(cells[0].align)) {
                    rowAlign = "\\trqr";
                } else if ("center".equals(cells[0].align)) {
                    rowAlign = "\\trqc";
                }
                // Top-level rows start with \trowd, which clears earlier row properties, and the
                // definition is written into body at once.
                if (nestLevel == 0) {
                    rowDefinition = rowDefinition + "\\trowd" + rowAlign + (header ? "\\trhdr" : "");
                    if (writer.rtl) {
                        rowDefinition = rowDefinition + "\\rtlrow";
                    }
                    if (minHeight < (int) (32767.0 * writer.twipsPerPixel)) {
                        rowDefinition = rowDefinition + "\\trrh" + minHeight;
                    }
                    if (indent > 0) {
                        rowDefinition = rowDefinition + "\\tblindtype3\\tblind" + indent;
                    }
                    rowDefinition = rowDefinition + "\n";
                    for (int i = 0; i < cells.length; i++) {
                        // Spanned cells get no definition; every other cell is centered vertically
                        // unless it asks for top or bottom.
                        if (!cells[i].spanned) {
                            String verticalAlign = "\\clvertalc";
                            if (cells[i].verticalAlign != null) {
                                if (cells[i].verticalAlign.equals("top")) {
                                    verticalAlign = "\\clvertalt";
                                } else if (cells[i].verticalAlign.equals("bottom")) {
                                    verticalAlign = "\\clvertalb";
                                }
                            }
                            String merge = "";
                            if (cells[i].mergeFirst) {
                                merge = "\\clvmgf";
                            } else if (cells[i].mergeContinued) {
                                merge = "\\clvmrg";
                            }
                            // Shading comes from the cell background, else the row background,
                            // else the table color, each used only when opaque and already in the
                            // color table; otherwise the cell gets \clshdrawnil.
                            int shading = -1;
                            if (cells[i].background != null && cells[i].background.alpha == 255) {
                                Integer index = (Integer) writer.colorIndex.get(cells[i].background.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            } else if (background != null && background.alpha == 255) {
                                Integer index = (Integer) writer.colorIndex.get(background.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            } else if (tableColor != null && tableColor.alpha == 255) {
                                Integer index = (Integer) writer.colorIndex.get(tableColor.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            }
                            // Each side gets a single border of its width in twips, or \brdrnil
                            // for width 0, plus a color when one is given, which colorIndexOf may
                            // add to the table. The \clpadf*3 controls mark the padding values as
                            // twips, and \cellx, the right edge, is capped at 31500.
                            rowDefinition = rowDefinition + verticalAlign + merge + "\\clbrdrt" + (cells[i].borderWidths.top == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.top) + (cells[i].borderColors != null
                                    && cells[i].borderColors.top != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.top) : "") + "\\clbrdrb"
                                    + (cells[i].borderWidths.bottom == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.bottom) + (cells[i].borderColors != null
                                    && cells[i].borderColors.bottom != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.bottom) : "") + "\\clbrdrl"
                                    + (cells[i].borderWidths.left == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.left) + (cells[i].borderColors != null
                                    && cells[i].borderColors.left != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.left) : "") + "\\clbrdrr"
                                    + (cells[i].borderWidths.right == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.right) + (cells[i].borderColors != null
                                    && cells[i].borderColors.right != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.right) : "") + "\\clpadl"
                                    + (int) cells[i].padding.top + "\\clpadr" + (int) cells[i].padding.right
                                    + "\\clpadt" + (int) cells[i].padding.left + "\\clpadb"
                                    + (int) cells[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                                    + (shading < 0 ? "\\clshdrawnil" : "\\clcbpat" + shading + "\\clcbpatraw" + shading) + "\\cellx"
                                    + Math.min(cells[i].cellRight, 31500) + "\n";
                        }
                    }
                    body.append(rowDefinition);
                    rowDefinition = "";
                } else {
                    // Nested rows first reset the paragraph at their nesting level. nestLevel + 1
                    // is added before rowAlign is joined, so nestLevel 1 with right alignment
                    // writes \pard\itap2\trqr.
                    body.append("\\pard\\itap").append(nestLevel + 1 + rowAlign);
                    if (minHeight < (int) (32767.0 * writer.twipsPerPixel)) {
                        rowDefinition = rowDefinition + "\\trrh" + minHeight;
                    }
                    if (indent > 0) {
                        rowDefinition = rowDefinition + "\\tblindtype3\\tblind" + indent;
                    }
                    rowDefinition = rowDefinition + "\n";
                    for (int i = 0; i < cells.length; i++) {
                        if (!cells[i].spanned) {
                            String verticalAlign = "\\clvertalc";
                            if (cells[i].verticalAlign != null) {
                                if (cells[i].verticalAlign.equals("top")) {
                                    verticalAlign = "\\clvertalt";
                                } else if (cells[i].verticalAlign.equals("bottom")) {
                                    verticalAlign = "\\clvertalb";
                                }
                            }
                            // Unlike top-level rows, any non-null color is looked up here; a color
                            // missing from the table leaves shading at -1.
                            int shading = -1;
                            if (cells[i].background != null) {
                                Integer index = (Integer) writer.colorIndex.get(cells[i].background.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            } else if (background != null) {
                                Integer index = (Integer) writer.colorIndex.get(background.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            } else if (tableColor != null) {
                                Integer index = (Integer) writer.colorIndex.get(tableColor.toString());
                                if (index != null) {
                                    shading = index;
                                }
                            }
                            String merge = "";
                            if (cells[i].mergeFirst) {
                                merge = "\\clvmgf";
                            } else if (cells[i].mergeContinued) {
                                merge = "\\clvmrg";
                            }
                            rowDefinition = rowDefinition + verticalAlign + merge + "\\clbrdrt" + (cells[i].borderWidths.top == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.top) + (cells[i].borderColors != null
                                    && cells[i].borderColors.top != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.top) : "") + "\\clbrdrb"
                                    + (cells[i].borderWidths.bottom == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.bottom) + (cells[i].borderColors != null
                                    && cells[i].borderColors.bottom != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.bottom) : "") + "\\clbrdrl"
                                    + (cells[i].borderWidths.left == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.left) + (cells[i].borderColors != null
                                    && cells[i].borderColors.left != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.left) : "") + "\\clbrdrr"
                                    + (cells[i].borderWidths.right == 0.0F ? "\\brdrnil"
                                    : "\\brdrs\\brdrw" + (int) cells[i].borderWidths.right) + (cells[i].borderColors != null
                                    && cells[i].borderColors.right != null
                                    ? "\\brdrcf" + writer.colorIndexOf(cells[i].borderColors.right) : "") + "\\clpadl"
                                    + (int) cells[i].padding.top + "\\clpadr" + (int) cells[i].padding.right
                                    + "\\clpadt" + (int) cells[i].padding.left + "\\clpadb"
                                    + (int) cells[i].padding.bottom + "\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3"
                                    + (shading < 0 ? "\\clshdrawnil" : "\\clcbpat" + shading + "\\clcbpatraw" + shading) + "\\cellx"
                                    + Math.min(cells[i].cellRight, 31500) + "\n";
                        }
                    }
                }
            }
        }

        /**
         * A top-level row ends with \row. A nested row is ended by its properties in a
         * \nesttableprops group with \nestrow, followed by a \nonesttables paragraph for readers
         * without nested table support.
         */
        public void endRow() {
            if (nestLevel == 0) {
                body.append("\\pard\\intbl\\row\n");
            } else {
                body.append("{{\\*\\nesttableprops\\trowd ");
                if (writer.rtl) {
                    body.append("\\rtlrow");
                } else {
                    body.append("\\ltrrow");
                }
                body.append(rowDefinition).append("\\nestrow}{\\nonesttables\\par}");
                if (writer.rtl) {
                    body.append("\\rtlrow}\n");
                } else {
                    body.append("\\ltrrow}\n");
                }
                rowDefinition = "";
            }
        }

        /**
         * An empty cell is ended at once, with no content and no change to written. Any other cell
         * resets written, sets the line height, and re-enters a top-level table with \pard\intbl;
         * keepNext and keepTogether from the row become \keepn and \keep.
         */
        public void beginCell(boolean empty, float lineHeight, boolean rightToLeft) {
            if (empty) {
                if (nestLevel == 0) {
                    body.append("\\pard\\intbl\\cell\n");
                } else {
                    body.append("{}");
                    body.append("\\nestcell{\\nonesttables\\par}\n");
                }
                return;
            }
            written = false;
            body.append("\\sl" + (int) (lineHeight * writer.twipsPerPixel) + "\\slmult0");
            if (nestLevel == 0) {
                body.append("\\pard\\intbl" + (keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
            } else {
                body.append((keepNext ? "\\keepn" : "") + (keepTogether ? "\\keep" : ""));
            }
            if (writer.rtl || rightToLeft) {
                body.append("\\rtlpar\\rtlch");
            }
        }

        /**
         * A top-level cell whose pendingNested is still set ends with a fresh \pard\intbl and a
         * grouped \cell; otherwise \plain resets character formatting before \cell. Nested cells
         * end with \nestcell and a \nonesttables paragraph. The recorded line controls are dropped
         * before the next cell.
         */
        public void endCell() {
            if (nestLevel == 0) {
                if (pendingNested) {
                    body.append("\\pard\\intbl{\\cell}");
                    pendingNested = false;
                } else {
                    body.append("\\plain\\cell");
                }
            } else {
                body.append("\\nestcell{\\nonesttables\\par}");
            }
            body.append("\n");
            lineControls = null;
            compact();
        }

        /**
         * Marks the block as written. The first append after createNested, which is the nested
         * table's text handed up by end, is preceded by the controls recorded in this cell.
         */
        public void appendText(String text) {
            written = true;
            // after a nested table, repeat the formatting controls of the current cell
            if (pendingNested) {
                if (lineControls != null) {
                    body.append(lineControls);
                }
                pendingNested = false;
            }
            body.append(text);
        }

        /**
         * Records formatting controls so they can be repeated, then writes them; unlike
         * appendText, it leaves written unchanged.
         */
        public void appendLineText(String lineControls) {
            if (this.lineControls == null) {
                this.lineControls = lineControls;
            } else {
                this.lineControls = this.lineControls + lineControls;
            }
            body.append(lineControls);
        }

        /**
         * Marks this block so its cell controls are repeated ahead of the nested table's text, and
         * returns the child with this block as parent.
         */
        public RtfBlock createNested(boolean noBreak, int indent, int marginTop, int marginRight, int marginBottom) {
            pendingNested = true;
            return new RtfBlock(this, writer, indent, marginTop, marginRight, marginBottom);
        }

        // moves all but the last 10 characters of the body into the flushed part
        public void compact() {
            String current = body.toString();
            String tail = current.substring(Math.max(0, current.length() - 10));
            flushed.append(current.substring(0, current.length() - tail.length()));
            body = new StringBuilder();
            body.append(tail);
        }

        @Override
        public String toString() {
            // Compacts first, so calling toString also cuts body down to its last 10 characters.
            compact();
            return flushed.toString() + body.toString();
        }

        public RtfBlock getParent() {
            return parent;
        }
    }

}
