/*
 * Renders a laid-out document as RTF in two passes chosen through writeHeader. Pass 1 only
 * registers colors, fonts and list definitions into tables. Pass 2 prints the header with those
 * tables and then the body. Body output flows through writeText, writeRaw and writeControl into
 * either a string buffer or the innermost RtfGroup, which models boxes and tables as nested brace
 * groups and merges into its parent or the buffer when its table ends. Shared flags such as
 * needsSpace, afterBreak and paragraphBreak decide where spaces and empty paragraphs go, so begin
 * and end calls must pair. Pixel sizes become twips through twipsPerPixel, and close ends the
 * document and the stream.
 */
package com.melvatro.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.cache.img.MetafileEncoder;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.util.BoxMargins;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.util.PdfTextUtils;

import java.awt.Font;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all state for one output stream; one instance serves both passes, so the tables gathered
 * in pass 1 are still present when writeHeader(2) prints them.
 */
public class RtfWriter {

	private int lastLevel = -1;
	private int levelCount = 0;

	private PageSize   pageSize;
	private PageMargins pageMargins;
	private int textWidth;
	/**
	 * Scale from layout pixels to twips, fixed in the constructor; margins, indents, cell sizes,
	 * images and font sizes are multiplied by it, mostly with +0.5 rounding.
	 */
	private double twipsPerPixel;
	/**
	 * Body output written outside any group; flushBuffer prints and replaces it, and endTable
	 * appends a finished top-level group here.
	 */
	private StringBuilder buffer = new StringBuilder();
	private RgbColor textColor = null;      // current font color
	private RgbColor cellBackground = null; // current cell background color
	private Font lastFont = null;
	/**
	 * Control words of the last font set, kept so list levels, list items and writeFontReset can
	 * restate the font in new groups; it starts as \f1, matching the \f1 in the header.
	 */
	private String fontControl = "\\f1";
	/**
	 * Last \cf control from writeTextColor, repeated in list item paragraphs, which begin with
	 * \plain.
	 */
	private String colorControl = "";
	private String docTitle;
	private String docAuthor;
	private String colorTable = "";
	/**
	 * Maps RgbColor.toString() to a 1-based index in colorTable; index 0 stays the default color
	 * because the header writes the table with a leading semicolon.
	 */
	private HashMap colorIndexes = new HashMap();
	private String fontTable = "";
	/**
	 * Maps a font name to its 1-based \f number in fontTable; setFont and setAwtFont share it, so
	 * both use one numbering.
	 */
	private HashMap fontIndexes = new HashMap();
	private String listTable = "";
	private String listOverrideTable = "";
	/**
	 * Left indents in twips for list levels 0 to 8, 360 twips apart; writeListItem clamps the
	 * level to this range before indexing.
	 */
	private static final int indentSteps[] = new int[] {
		720, 1080, 1440, 1800, 2160, 2520, 2880, 3240, 3600
	};

	/**
	 * Maps the caller's list id, as a string, to the number handed out in pass 1; created lazily,
	 * so it is null until a list is defined in that pass.
	 */
	private HashMap listIds;
	private int listCounter = 0;

	/**
	 * Innermost open box or table; while set, text goes into this group rather than buffer, and
	 * null means output is at document level.
	 */
	private RtfGroup currentGroup;
	/**
	 * Outer groups suspended by beginBox while a nested one is open; endTable pops back to them.
	 */
	private Stack  groupStack = new Stack();
	/**
	 * When false, nearly every writing method returns at once; toggled by enableOutput and
	 * disableOutput.
	 */
	private boolean enabled = true;
	/**
	 * Set after a control word is written so the next writeText puts a space first; the RTF reader
	 * consumes that space as the control word's delimiter, so text is not glued onto the control
	 * name.
	 */
	private boolean needsSpace = true;
	/**
	 * True at document start and after a paragraph, list item or table cell begins; leading spaces
	 * and blank text are dropped while it is set.
	 */
	private boolean afterBreak = true;
	/**
	 * Set when a box or table ends or by markParagraphBreak; like afterBreak it suppresses leading
	 * whitespace, and it keeps beginParagraph from adding another empty paragraph.
	 */
	private boolean paragraphBreak = false;
	/**
	 * Set by markNoBreak and cleared by beginParagraph; while set, writeText keeps leading spaces
	 * even right after a break.
	 */
	private boolean noBreak = false;
	public boolean titlePage;

	/**
	 * Makes setMarginOffsets accept only the first offsets it receives.
	 */
	private boolean clipSet = false;
	private int leftOffset = 0;
	private int topOffset = 0;
	private int rightOffset = 0;
	private int bottomOffset = 0;
	private boolean useImageBlocks;
	public boolean rtl;
	private PrintStream out;
	/**
	 * Set by justified alignment and cleared by endBox; while set, writeLineBreak ends the
	 * paragraph with \par\contextualspace instead of writing \line.
	 */
	private boolean contextualSpace;
	// 1: collecting pass (lists, colors), 2: output pass
	private int mode;
	private boolean evaluationCopy;
	private FileCache log;

	/**
	 * Margins of paragraphs opened by beginParagraph and not yet popped by endBox; beginParagraph
	 * sums their lefts and rights to get the total indent.
	 */
	private Stack tableStack = new Stack();


	/**
	 * Text width in twips is page width minus side margins, times 20, and twipsPerPixel spreads it
	 * over dpi pixels. A 612-wide page with 72 margins gives 468 * 20 = 9360 twips; dpi 780 then
	 * gives 12 twips per pixel. Math.max(1, dpi) turns zero or negative dpi into 1, so there is no
	 * division by zero or negative scale.
	 */
	public RtfWriter(OutputStream os, int dpi, PageSize sz, PageMargins margins, boolean title_page,
					 boolean evalCopy, boolean use_image_blocks, FileCache log) {
		this.pageSize = sz;
		this.pageMargins = margins;
		this.titlePage = title_page;
		this.textWidth = (int)((sz.width - margins.left - margins.right) * 20);
		this.twipsPerPixel = (double)textWidth / Math.max(1, dpi);
		out = new PrintStream(os);
		this.evaluationCopy = evalCopy;
		this.useImageBlocks = use_image_blocks;
		this.log = log;
	}

	/**
	 * Starts a pass by recording the mode that gates all later body output and clearing lastFont,
	 * so the pass's first setFont writes its controls. Only pass 2 prints; pass 1 leaves the
	 * stream untouched while colors, fonts and lists are collected.
	 */
	public void writeHeader(int iteration) {
		this.mode = iteration;
		this.lastFont = null;
		// The header is built from the tables filled so far, so colors, fonts and lists registered
		// after this call never appear in it.
		if (iteration == 2) {
			String result = "{\\rtf1\n";

			// set information
			result = result
				+ "{\\info"
				+ (this.docTitle!=null ? ("\n{\\title "+this.docTitle+"}") : "")
				+ (this.docAuthor!=null ? ("\n{\\author "+this.docAuthor+"}") : "")
				+ "\n}\n";

			// \titlepg lets the first page use the \headerf and \footerf groups written by
			// beginHeader(true) and beginFooter(true).
			if (this.titlePage)
				result = result + "\\titlepg";

			// Page size and margins go out in twips (value times 20), and each margin adds its
			// pixel offset from setMarginOffsets with +0.5 rounding: left 72 with offset 10 at 12
			// twips per pixel gives 1440 + 120 = 1560. The default \fs is 16 * twipsPerPixel / 10
			// rounded, 19 at 12 twips per pixel.
			result = result +
				"\\sbkpage" +
				"\\pgwsxn" + (int)(this.pageSize.width * 20) + "\\pghsxn" + (int)(this.pageSize.height * 20) +
				"\\paperw" + (int)(this.pageSize.width*20) + "\\paperh" + (int)(this.pageSize.height*20) +
				"\\headery" + (int)(this.pageMargins.top*20) + "\\footery" + (int)(this.pageMargins.bottom*20) +
				"\\margl" + (int)( this.pageMargins.left *20 + this.leftOffset * this.twipsPerPixel + 0.5) +
				"\\margr" + (int)( this.pageMargins.right*20 + this.rightOffset * this.twipsPerPixel + 0.5) +
				"\\margt" + (int)( this.pageMargins.top  *20 + this.topOffset * this.twipsPerPixel + 0.5)+
				"\\margb" + (int)( this.pageMargins.bottom *20 + this.bottomOffset* this.twipsPerPixel + 0.5)+
				"\\marglsxn" + (int)( this.pageMargins.left *20 + this.leftOffset * this.twipsPerPixel + 0.5) +
				"\\margrsxn" + (int)( this.pageMargins.right*20 + this.rightOffset * this.twipsPerPixel + 0.5) +
				"\\margtsxn" + (int)( this.pageMargins.top  *20 + this.topOffset * this.twipsPerPixel + 0.5 ) +
				"\\margbsxn" + (int)( this.pageMargins.bottom *20 + this.bottomOffset* this.twipsPerPixel + 0.5 ) +
				"\\widowctrl" +
				"\\f1" +
				"\\i0" +
				"\\b0" +
				"\\fs" + (int)(16 * this.twipsPerPixel / 10.0 +0.5);

			// The header goes straight to the stream, so it precedes anything later taken from
			// buffer.
			out.print(result);

			// font table
			if (! "".equals(this.fontTable))
				out.print("{\\fonttbl" + this.fontTable + "\n}\n");

			// color table
			if (! "".equals(this.colorTable))
				out.print("{\\colortbl;" + this.colorTable + "\n}\n");

			// stylesheet
			out.print("{\\stylesheet{\\s17\\snext17 Text body;}}\n");

			// list tables
			if (! "".equals(this.listTable)) {
				// The override table is written only together with the list table, because the \ls
				// numbers used by writeListItem refer to overrides defined with the lists.
				out.print("{\\*\\listtable" + this.listTable + "}\n");
				out.print("{\\listoverridetable" + this.listOverrideTable + "}\n");
			}

			// In evaluation mode a document-wide footer with a notice and hyperlink field is
			// printed before the body.
			if (this.evaluationCopy)
				out.print("{\\footer\\pard\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}\\par}");

			flushBuffer();
		}
	}

	/*
	 * store margin offsets for later
	 */
	public void setMarginOffsets(int left, int top, int right, int bottom) {
		// Offsets are in pixels and are applied only when writeHeader(2) builds the margins, so a
		// call after that has no effect on the output; clipSet turns later calls into no-ops even
		// in the next pass.
		if (! this.clipSet) {
			this.leftOffset = left;
			this.topOffset = top;
			this.rightOffset = right;
			this.bottomOffset = bottom;
			this.clipSet = true;
		}
	}

	/**
	 * Opens a header group left open until endHeader writes its brace; with first set it is the
	 * first-page header \headerf, which the reader uses only when titlePage is set.
	 */
	public void beginHeader(boolean first) {
		if (first)
			writeRaw("\n{\\headerf\\pard");
		else
			writeRaw("\n{\\header\\pard");
	}

	public void endHeader() {
		writeRaw("}");
	}

	/**
	 * Same as beginHeader for footers; in evaluation mode the notice and a \line go at the start
	 * of the group, before the caller's footer content.
	 */
	public void beginFooter(boolean first) {
		if (first)
			writeRaw("\n{\\footerf\\pard");
		else
			writeRaw("\n{\\footer\\pard");

		if (this.evaluationCopy)
			writeRaw("\\plain\\f0\\fs12 document produced by an evaluation copy of melvatro. more info: {\\field{\\*\\fldinst{HYPERLINK \"http://vendor.example/\"}}{\\fldrslt{\\ul http://vendor.example}}}\\line\n");
	}

	/**
	 * One closing brace through writeRaw, so it lands in the current group when one is open.
	 */
	public void endGroup() {
		writeRaw("}");
	}

	/**
	 * Prints and empties only the document-level buffer; text held in an open RtfGroup stays there
	 * until endTable moves the finished group into buffer.
	 */
	public void flushBuffer() {
		out.print(buffer.toString());
		out.flush();
		buffer = new StringBuilder();
	}

	/**
	 * Writes escaped text during pass 2 only. The text is escaped, leading spaces are cut at a
	 * paragraph start, a delimiter space is added after a control word, and blank text right after
	 * a break is dropped.
	 */
	public void writeText(String text) {
		if (mode != 2 || !enabled) return;
		if ( text==null || text.equals("") )
			return;

		text = escapeRtf(text);
		boolean blank = text.trim().equals("");
		// Leading spaces are cut only for non-blank text at a paragraph start and not after
		// markNoBreak; e.g. "  Hello" after a break becomes "Hello".
		if (!blank && !noBreak && (this.afterBreak || this.paragraphBreak) && text.startsWith(" ")) {	// skip space after
			for (int i = 0; i < text.length(); i++) {
				if (text.charAt(i) != ' ') {
					text = text.substring(i);
					break;
				}
			}
		}

		// With needsSpace set, the example becomes " Hello", and the reader drops that first space
		// as the delimiter of the preceding control word.
		if (this.needsSpace)
			text = (" " + text);


		// Text is kept when it has visible characters or when no break is pending; blank text
		// right after a break is discarded without touching the flags, so the next text is still
		// treated as a paragraph start.
		if (!this.afterBreak && !this.paragraphBreak || !blank) {		// skip whitespace after start / break
			if (currentGroup != null)
				currentGroup.appendText(text);
			else
				buffer.append(text);

			// Clearing the break flags lets beginParagraph see that text was written since the
			// last break.
			this.afterBreak = false;
			this.paragraphBreak = false;
			this.needsSpace = false;
		}
	}

	/** The page-number field codes, in the markers for a backslash and braces. */
	private static final Pattern PAGE_FIELD = Pattern.compile(Pattern.quote("$[<]$[/]field $[<]$[/]*$[/]fldinst ")
			+ "(PAGE|NUMPAGES|" + Pattern.quote("$[<]$[/]pgnstart") + "\\d+" + Pattern.quote(" PAGE$[>]") + ")"
			+ Pattern.quote(" $[/]$[/]*MERGEFORMAT$[>]$[>]"));

	private String escapeRtf(String str) {
		if (str==null || str.length()==0) return "";
		StringBuilder sb = new StringBuilder();
		for(int i=0; i< str.length();i++){
			char c = str.charAt(i);
			if (c=='{' || c=='}' || c=='\\'){
				sb.append('\\').append(c);
			}else if (c=='\u00A0'){
				sb.append("\\~");
			}else if (c>=0x20 && c<0x80 || c=='\n' ) {
				// A raw newline is kept, but RTF readers ignore it in body text, which is why
				// drawString adds an explicit \line for a trailing newline.
				sb.append(c);
			}else{
				sb.append("\\u"+(c&0xFFFF)+"?");
			}
		}
		String ret = sb.toString();

		// The marker pair wraps a bookmark name: "$[pageref intro pageref]$" becomes a field with
		// instruction "{ pageref intro }" and shown result PN until the reader updates fields.
		if (ret.indexOf("$[pageref ")>=0){
			ret = PdfTextUtils.replaceText(ret, "$[pageref ", "{\\field{\\*\\fldinst { pageref ");
			ret = PdfTextUtils.replaceText(ret, " pageref]$", " }}{\\fldrslt {PN}}}");
		}
		// The check runs on the unescaped input. The markers put in raw RTF characters after
		// escaping only inside the page-number field codes, so other text cannot carry RTF syntax.
		if (str.indexOf("$[/]")>=0){
			// Only exact PAGE_FIELD matches are rewritten, mapping $[/] to a backslash, $[<] to {
			// and $[>] to }; the PAGE form gives {\field {\*\fldinst PAGE \\*MERGEFORMAT}}.
			// quoteReplacement stops replaceAll from reading those backslashes as its own escapes.
			ret = PAGE_FIELD.matcher(ret).replaceAll(field -> {
				String rtf = PdfTextUtils.replaceText(field.group(), "$[/]", "\\");
				rtf = PdfTextUtils.replaceText(rtf, "$[<]", "{");
				return Matcher.quoteReplacement(PdfTextUtils.replaceText(rtf, "$[>]", "}"));
			});
		}
		return ret;
	}

	/**
	 * Appends text unescaped, into the current group or buffer, and sets needsSpace because
	 * callers pass control words; in a group it goes through appendText, which marks the group as
	 * having content.
	 */
	public void writeRaw(String text) {
		if (mode != 2 || !enabled) return;
		if (currentGroup != null)
			this.currentGroup.appendText(text);
		else
			buffer.append(text);
		this.needsSpace = true;
	}


	/**
	 * Like writeRaw, but inside a group the text also accumulates in the group's pendingText,
	 * which closeCell clears, and it does not mark the group as having content, so hasOpenTable
	 * stays true across formatting controls.
	 */
	public void writeControl(String text) {
		if (mode != 2 || !enabled) return;
		if (currentGroup != null)
			this.currentGroup.appendPending(text);
		else
			buffer.append(text);
		this.needsSpace = true;
	}

	private boolean isAfterBreak() {
		return this.afterBreak;
	}

	/**
	 * True inside a group whose cell has had no appendText since the group was made or since its
	 * endCell reset the flag; false at document level. beginParagraph uses it to write
	 * space-before even when no break is pending.
	 */
	public boolean hasOpenTable() {
		if (this.currentGroup != null)
			return ! this.currentGroup.hasContent();
		return false;
	}

	/**
	 * Deletes the last occurrence of text plus what follows, but only when what follows is
	 * whitespace; for a tail "x\n\par}\n " and text "\n\par}" everything after x is cut and true
	 * returned. In a group it searches content only, not the flushed part, so after flushToBuffer
	 * only the last 10 characters can be reached.
	 */
	public boolean removeTrailing(String text) {
		if (text==null ||  text.equals(""))
			return false;

		StringBuilder buf = (this.currentGroup!=null ? this.currentGroup.content : this.buffer);
		if (buf.length()==0)
			return false;

		int pos = buf.lastIndexOf(text);
		if (pos < 0)
			return false;

		for (int i = pos + text.length(); i < buf.length(); i++)
			if (! Character.isWhitespace(buf.charAt(i)))
				return false;

		if (this.currentGroup != null)
			this.currentGroup.content.setLength(pos);
		else
			this.buffer.setLength(pos);

		return true;
	}

	/**
	 * Suffix test compared by lastIndexOf position; in a group it goes through toString, which as
	 * a side effect moves all but the last 10 characters of content into the flushed part.
	 */
	public boolean endsWith(String text) {
		if ( text==null || text.equals("") )
			return false;

		if (this.currentGroup != null) {
			if (this.currentGroup.toString().lastIndexOf(text) == this.currentGroup.toString().length() - text.length())
				return true;
		} else if (this.buffer.length() >= text.length()) {
			if (text.equals(this.buffer.substring(this.buffer.length() - text.length())))
				return true;
		}

		return false;
	}

	/**
	 * Scans backward from the end: a trailing space gives false, the first space or newline met
	 * gives false, and the first backslash not preceded by another backslash gives true; text with
	 * neither also gives true. E.g. "word\b" gives true and "two words" gives false.
	 */
	public boolean canBreakLine() {
		String str;
		if (this.currentGroup != null)
			str = this.currentGroup.toString();
		else
			str = buffer.toString();

		if (str.endsWith(" "))		// no consecutive spaces
			return false;

		int pos = str.length() - 1;
		while (pos >= 0){
			if (str.charAt(pos)==' ' || str.charAt(pos)=='\n'){
				return false;
			}
			if (str.charAt(pos)=='\\' && (pos==0 || str.charAt(pos-1)!='\\')){
				return true;
			}

			pos--;
		}
		return true;
	}

	/**
	 * Writes a fixed placeholder picture stretched to the given pixel size in twips via \picwgoal
	 * and \pichgoal, with a second picture in \nonshppict as the fallback for readers that skip
	 * \shppict.
	 */
	public void writeAlignedImage(int height, int width, String alignment) {
		int heightTwips = (int)(height * this.twipsPerPixel + 0.5);
		int widthTwips = (int)(width * this.twipsPerPixel + 0.5);

		// An unknown or null alignment adds no token, so the paragraph keeps its current
		// alignment.
		String alignToken = "";
		if ("left".equals(alignment))
			alignToken = "\\ql";
		else if ("right".equals(alignment))
			alignToken = "\\qr";
		else if ("center".equals(alignment))
			alignToken = "\\qc";

		// Inside a table the \pard after the picture would take the paragraph out of the cell, so
		// \intbl and the nesting level are written again after it.
		String nestedHeader = "";
		if (this.currentGroup != null)
			nestedHeader = "\\intbl\\itap" + this.currentGroup.getNestLevel();

		// fixed placeholder picture scaled by picwgoal/pichgoal, with a metafile fallback
		String imgBlock =
			"{{\\line" + alignToken + "{\\*\\shppict{\\pict{" +

			"\\*\\picprop\\shplid1026}\\picw26\\pich26\\picwgoal" + widthTwips + "\\pichgoal" + heightTwips +
			"\\jpegblip\n" +

			"ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064c000000001ffdb00840001010101" + "\n" +
			"01010101010101010101010101010101010101010101010101010101010101010101010101010102020202020202020202020303030303030303030301010101" + "\n" +
			"01010102010102020201020203030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303030303ffc000" + "\n" +
			"11080001000103011100021101031101ffc4004a00010000000000000000000000000000000b0101000000000000000000000000000000001001000000000000" + "\n" +
			"00000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9" +

			"}}" +

			"{\\nonshppict\n" +

			"{\\pict\\picw26\\pich26\\picwgoal" + widthTwips + "\\pichgoal" + heightTwips +

			"\\wmetafile8\\blipupi-96\n" +

			"0100090000036602000000000a02000000000a02000026060f000a04574d46430100000000000100c51c0000000001000000e803000000000000e80300000100" + "\n" +
			"00006c000000000000000000000000000000000000000000000000000000130000001300000020454d4600000100e80300000c00000001000000000000000000" + "\n" +
			"00000000000040060000b004000040010000f000000000000000000000000000000000e2040080a90300460000002c00000020000000454d462b014001001c00" + "\n" +
			"0000100000000210c0db0100000060000000600000004600000000020000f4010000454d462b224004000c000000000000001e4009000c000000000000002440" + "\n" +
			"01000c000000000000003040020010000000040000000000803f214007000c0000000000000008400005580100004c0100000210c0db01000000000000000000" + "\n" +
			"0000000000000000000001000000ffd8ffe000104a46494600010200006400640000ffec00114475636b7900010004000000640000ffee000e41646f62650064" + "\n" +
			"c000000001ffdb008400010101010101010101010101010101010101010101010101010101010101010101010101010101010101010202020202020202020202" + "\n" +
			"03030303030303030303010101010101010201010202020102020303030303030303030303030303030303030303030303030303030303030303030303030303" + "\n" +
			"0303030303030303030303ffc00011080001000103011100021101031101ffc4004a00010000000000000000000000000000000b010100000000000000000000" + "\n" +
			"000000000000100100000000000000000000000000000000110100000000000000000000000000000000ffda000c03010002110311003f003ff07fffd9000840" + "\n" +
			"010824000000180000000210c0db01000000030000000000000000000000000000001b40004034000000280000000100000002000000000000bf000000bf0000" + "\n" +
			"803f0000803f030000000000000001000000000001002100000008000000620000000c00000001000000150000000c00000004000000150000000c0000000400" + "\n" +
			"00005100000084000000000000000000000000000000000000000000000000000000000000000000000001000000010000005000000030000000800000000400" + "\n" +
			"0000000000002000cc0001000000010000002800000001000000010000000100010000000000000000000000000000000000020000000000000000000000ffff" + "\n" +
			"ff0000f8ce0e4c0000006400000000000000000000000000000000000000000000000000000001000000010000002900aa0000000000000000000000803f0000" + "\n" +
			"0000000000000000803f0000000000000000000000000000000000000000000000000000000000000000220000000c000000ffffffff460000001c0000001000" + "\n" +
			"0000454d462b024000000c000000000000000e000000140000000000000010000000140000000400000003010800050000000b0200000000050000000c020100" + "\n" +
			"0100030000001e000400000007010400040000000701040027000000410b2000cc00010001000000000001000100000000002800000001000000010000000100" + "\n" +
			"010000000000000000000000000000000000020000000000000000000000ffffff0000f8ce0e0c00000040092900aa0000000000000001000100000000000400" + "\n" +
			"00002701ffff030000000000" +

			"}}";
        // Alignment goes out first as a control word; the block then closes its own two opening
        // braces after \par and reopens the line with \pard and \line.
        writeAlignment(alignment);
        writeRaw(
				imgBlock + "\\par\\pard}}\\pard" + nestedHeader + "\\line"
		);
    }

	/**
	 * Must come after all output: flushes buffer, writes the brace closing the {\rtf1 group from
	 * writeHeader and closes the stream; content still held in currentGroup is not written, so
	 * tables must be ended before this.
	 */
	public void close() {
		flushBuffer();
		out.print("}\n");
		out.flush();
		out.close();
	}

	/**
	 * Stored escaped and written into the info group only by writeHeader(2), so it must be set
	 * before that call.
	 */
	public void setTitle(String title) {
		this.docTitle = escapeRtf(title);
	}

	/**
	 * Same rule as setTitle: set before writeHeader(2) or it does not appear.
	 */
	public void setAuthor(String author) {
		this.docAuthor = escapeRtf(author);
	}

	/**
	 * The name is escaped like body text before going into the bookmark destination; bookmarkEnd
	 * must use the same name to close the range.
	 */
	public void bookmarkStart(String name) {
		writeRaw("{\\*\\bkmkstart " + escapeRtf(name) +"}");
	}

	public void bookmarkEnd(String name) {
		writeRaw("{\\*\\bkmkend " + escapeRtf(name) +"}");
	}

	/**
	 * The groups opened here must be closed by endFontStyle with the same style value.
	 */
	public void writeFontStyle(int style) {
		// Bit 1 opens an underline group and bit 2 a strike group; bit 4 opens a plain group.
		if ((style & 1) > 0) // underline
			writeRaw("{\\ul1");
		if ((style & 2) > 0) // line through
			writeRaw("{\\strike");
		if ((style & 4) > 0)
			writeRaw("{");
	}

	public void endFontStyle(int style) {
		if (style>0)
			writeRaw("\\plain\\ulnone" + "}".repeat(Integer.bitCount(style)));
	}

	/**
	 * Opens three groups, the field, its result and an inner group for the visible text, which
	 * writeLinkEnd closes; the uri is escaped and placed in quotes as the HYPERLINK target.
	 */
	public void writeLinkStart(String uri, boolean underline) {
		if (underline)
			writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(uri) + "\"}}{\\fldrslt{\\ul\n");
		else
			writeRaw("{\\field{\\*\\fldinst{HYPERLINK \"" + escapeRtf(uri) + "\"}}{\\fldrslt{\n");

   	}

	/**
	 * The space after the braces is literal text; clearing lastFont makes the next setFont write
	 * its controls again, since formatting set inside the closed groups no longer applies.
	 */
	public void writeLinkEnd(boolean underline) {
		if (underline)
			writeRaw("\\ul0}}} ");
		else
			writeRaw("}}} ");

		this.lastFont = null;
	}

	/** define list level */
	public void defineListLevels(boolean indent, int numType, int id) {
		// Defines a nine-level list template with a matching override. In pass 1 each call takes
		// the next listCounter value and records it under the caller's id for writeListItem;
		// outside pass 1 the number stays 0.
		if (! this.enabled) return;
		String nfcPrefix = "\\levelnfc";
		String nfc = null;
		// numType picks the \levelnfc code; values outside 0 to 6 leave nfc null, and each branch
		// below fills in its own default.
		if (numType == 0)
			nfc = nfcPrefix + "255";
		else if (numType == 1)
			nfc = nfcPrefix + "4";
		else if (numType == 2)
			nfc = nfcPrefix + "3";
		else if (numType == 3)
			nfc = nfcPrefix + "2";
		else if (numType == 4)
			nfc = nfcPrefix + "1";
		else if (numType == 5)
			nfc = nfcPrefix + "23";
		else if (numType == 6)
			nfc = nfcPrefix + "18";

		int mapedId = 0;
		if (this.mode == 1) {
			this.listCounter++;
			mapedId = this.listCounter;
			if (this.listIds == null)
				this.listIds = new HashMap();
			this.listIds.put(id + "", new Integer(mapedId));
		}

		// Bullet lists: every level shows one glyph, \'01 being the length of the level text,
		// three glyphs in turn across the levels, with a 360-twip hanging indent from \fi-360 at
		// that level's indentSteps entry.
		if (! indent){
			if (nfc == null)
				nfc = "\\levelnfc23";       // topic bullet

			listTable +=
				"{\\list\\listtemplateid" + mapedId +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[0] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[1] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[2] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[3] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[4] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[5] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u8226 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[6] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9702 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[7] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'01\\u9642 ?;}{\\levelnumbers;}" + fontControl + "\\dbch\\fi-360\\li" + indentSteps[8] + "}" +
					"\\listid" + mapedId + "}\n";

			// The override's \ls number equals its listid, which is why writeListItem can use the
			// mapped number for \ls directly.
			this.listOverrideTable +=
				"{\\listoverride\\listid" + mapedId + "\\listoverridecount0\\ls" + mapedId + "}\n";

		}

		// Numbered lists: \'02\'0N. is a two-character level text, the number of level N then a
		// period, and \levelnumbers\'01 marks position 1 as where the number goes; the two
		// branches test opposite values, so only one runs per call.
		if (indent) {
			if (nfc == null)
				nfc = "\\levelnfc0";

			this.listTable +=
				"{\\list\\listtemplateid" + mapedId +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'00.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[0] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'01.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[1] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'02.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[2] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'03.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[3] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'04.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[4] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'05.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[5] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'06.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[6] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'07.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[7] + "}\n" +
					"{\\listlevel" + nfc + "\\leveljc0\\levelstartat1\\levelfollow0{" + fontControl + "\\leveltext \\'02\\'08.;}{\\levelnumbers\\'01;}" + fontControl + "\\fi-360\\li" + indentSteps[8] + "}" +
					"\\listid" + mapedId + "}\n";

			this.listOverrideTable +=
				"{\\listoverride\\listid" + mapedId + "\\listoverridecount0\\ls" + mapedId + "}\n";

		}
	}

	/** list item */
	public void writeListItem(int level, boolean topic, String str, int listId, boolean rtl) {
		// Opens a paragraph for one list item and leaves three groups open for its text, which
		// endParagraph closes with }} and \par}; topic items show str as the label, others a
		// bullet.
		if (!enabled)
			return;
		// Clamping keeps indentSteps in range: level 12 is indented like level 8, at 3600 twips.
		if (level < 0)
			level = 0;
		if (level > 8)
			level = 8;

		// An id not in listIds, or any id when pass 1 defined no lists, falls back to \ls1.
		int forId = 1;
		if (this.listIds != null) {
			Integer id = (Integer)this.listIds.get(listId + "");
			if (id != null)
				forId = id.intValue();
		}

		// Inside a table each new \pard must restate \intbl and the nesting level, or the
		// paragraph leaves the cell.
		String sintbl = "";
		if (this.currentGroup != null) {
			sintbl = "\\intbl\\itap" + this.currentGroup.getNestLevel();
		}
		String direction = (rtl ? "\\rtlpar\\rtlch" : "\\ltrpar\\ltrch");

		if (topic) {
			writeRaw("{\\pard\n" +
				sintbl +
				"\\plain" + direction +
				" " + fontControl +
				"\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + colorControl +
				"\\kerning1\\hich\\dbch\\loch{\\listtext\\pard" + direction + sintbl + fontControl + "\\plain  " + escapeRtf(str) + "  }\\ilvl" + level +
				"\\ls" + forId +
				" \\li" + indentSteps[level] +
				"\\ri0\\lin" + indentSteps[level] + "\\rin0" +
				"\\fi-360{" + direction + "\\loch" + fontControl +
				" {\\pard" + direction);
		} else {
			writeRaw("{\\pard\n" +
				sintbl +
				"\\plain" + direction +
				" " + fontControl +
				"\\nowidctlpar{\\*\\hyphen2\\hyphlead2\\hyphtrail2\\hyphmax0}" + colorControl +
				"\\kerning1\\hich\\dbch" + fontControl + "\\loch{\\listtext\\pard" + direction + sintbl + fontControl + "\\plain \\hich\\dbch\\loch {\\u8226  } }\\ilvl" + level +
				"\\ls" + forId +
				" \\li" + indentSteps[level] +
				"\\ri0\\lin" + indentSteps[level] + "\\rin0" +
				"\\fi-360{" + direction + "\\loch" + fontControl +
				" {\\pard" + direction);
		}

		// Marks a paragraph start so leading spaces of the item text are dropped.
		this.afterBreak = true;
	}

	/**
	 * Closes the three groups left open by writeListItem: two braces, an alignment control, then
	 * \par} unless inline. A trailing \n\par} is first turned into \n}, so the item does not end
	 * with a second \par.
	 */
	public void endParagraph(String align, boolean inline) {
		if (!enabled)
			return;

		if (removeTrailing("\n\\par}"))
			writeRaw("\n}");

		writeRaw("}}");

		if ("left".equals(align))
			writeRaw("\\ql");
		else if ("right".equals(align)) {
			writeRaw("\\qr");
		} else if ("center".equals(align)) {
			writeRaw("\\qc");
		} else if ("justify".equals(align)) {
			writeRaw("\\qj");
		}

		if (inline)
			writeRaw("}");
		else
			writeRaw("\\par" + "}");

		this.lastFont = null;
	}

	/**
	 * Opens a box or table group with sizes converted from pixels to twips with rounding. At top
	 * level a root group is made; otherwise the current group is pushed and a child made through
	 * nest, which also marks the parent's cell as holding a nested group.
	 */
	public void beginBox(RgbColor bgcolor, boolean topless, int offset, int indent, int left, int right, int spacing) {
		if (!enabled)
			return;
		if (this.currentGroup == null) {
			this.currentGroup = new RtfGroup(
				null, this,
				(int)(indent * this.twipsPerPixel + 0.5), (int)(left * this.twipsPerPixel + 0.5), (int)(right * this.twipsPerPixel + 0.5),
				(int)(spacing * this.twipsPerPixel + 0.5));
		} else {
			this.groupStack.push(this.currentGroup);
			this.currentGroup = this.currentGroup.nest(
				topless,
				(int)(indent * this.twipsPerPixel + 0.5), (int)(left * this.twipsPerPixel + 0.5), (int)(right * this.twipsPerPixel + 0.5),
				(int)(spacing * this.twipsPerPixel + 0.5));
		}

		// beginGroup writes the opening braces; needsSpace keeps following text from joining a
		// control word.
		this.currentGroup.beginGroup(bgcolor, topless);
		this.needsSpace = true;
	}

	/*
	 * a table row is a container that contains cells only
	 */
	public void writeTable(RtfTableCell cells[], RgbColor borderColor, boolean keepWithNext, boolean keepTogether, boolean header) {
		// Converts each cell's size, padding and border from pixels to twips in place, e.g. width
		// 100 becomes 1200 at 12 twips per pixel, so the same cell objects must not be passed
		// twice; then the current group writes the row definition. Outside any group nothing
		// happens.
		if (!enabled)
			return;

		if (this.currentGroup != null) {
			this.needsSpace = true;

			// convert cell dimensions to twips
			for (int i=0; i<cells.length; i++){
				cells[i].width =(int)(this.twipsPerPixel * cells[i].width  + 0.5);
				cells[i].height=(int)(this.twipsPerPixel * cells[i].height + 0.5);

				cells[i].padding.left   = (int)(this.twipsPerPixel * cells[i].padding.left   + 0.5);
				cells[i].padding.right  = (int)(this.twipsPerPixel * cells[i].padding.right  + 0.5);
				cells[i].padding.top    = (int)(this.twipsPerPixel * cells[i].padding.top    + 0.5);
				cells[i].padding.bottom = (int)(this.twipsPerPixel * cells[i].padding.bottom + 0.5);
				cells[i].border.left   = (int)(this.twipsPerPixel * cells[i].border.left   + 0.5);
				cells[i].border.right  = (int)(this.twipsPerPixel * cells[i].border.right  + 0.5);
				cells[i].border.top    = (int)(this.twipsPerPixel * cells[i].border.top    + 0.5);
				cells[i].border.bottom = (int)(this.twipsPerPixel * cells[i].border.bottom + 0.5);
			}

			this.currentGroup.writeRow(cells, borderColor, keepWithNext, keepTogether, header);
		}
	}

	/**
	 * keepWithNext is the group's first endCell argument: when true the group writes a cell end
	 * and stops, otherwise it starts properties for the next cell paragraph and resets hasContent.
	 * afterBreak then drops leading spaces of the cell text.
	 */
	public void endTableBlock(boolean keepWithNext, float lineSpacing, boolean rtl) {
		if (!enabled)
			return;

		if (this.currentGroup != null) {
			this.currentGroup.endCell(keepWithNext, lineSpacing, rtl);
			this.afterBreak = true;
		}

		this.lastFont = null;
	}


	public void markParagraphBreak(){
		this.paragraphBreak = true;
	}

	public void writeLineBreak() {
		if (this.contextualSpace)
			writeRaw("\\par\\contextualspace");
		else
			writeRaw("\\line");
	}

	public void markNoBreak() {
		this.noBreak = true;
	}

	/**
	 * Opens a paragraph group with spacing, indents and line spacing in twips. Negative margins
	 * are clamped to 0, the margins are pushed onto tableStack, and the written indent sums all
	 * open entries: outer left 10 plus inner 5 gives 15 pixels, 180 twips at 12 per pixel. endBox
	 * pops the entry.
	 */
	public void beginParagraph(boolean noBreak, int il, int sb, int ir, int sa, float ls, RgbColor bgcolor, boolean rtl) {
		if (!enabled) return;
		il = Math.max(il, 0);
		ir = Math.max(ir, 0);
		sb = Math.max(sb, 0);
		sa = Math.max(sa, 0);
		BoxMargins box = new BoxMargins(il, sb, ir, sa);
		tableStack.push(box);
		int left = 0;
		int right = 0;
		Iterator itr = tableStack.iterator();
		while ( itr.hasNext() ){
			BoxMargins info = (BoxMargins)itr.next();
			left += info.left;
			right += info.right;
		}

		this.noBreak = false;
		boolean tableOpened = hasOpenTable();
		// No separator is needed when a table cell just opened, at a paragraph start or with
		// noBreak; space-before is written only in the first two cases, so a noBreak paragraph
		// gets no \sb.
		if (noBreak || tableOpened || isAfterBreak()) {
			if (sa > 0)	writeRaw("\\sa" + (int)(sa * this.twipsPerPixel + 0.5));
			if (tableOpened || isAfterBreak())
				if (sb > 0) writeRaw("\\sb" + (int)(sb * this.twipsPerPixel + 0.5));

			if (left  >= 0) writeRaw("\\li" + (int)(left  * this.twipsPerPixel + 0.5));
			if (right >= 0) writeRaw("\\ri" + (int)(right * this.twipsPerPixel + 0.5));
			// \sl is truncated, not rounded, and \slmult0 makes the reader take it as twips rather
			// than a multiple of single spacing.
			writeRaw("\\sl" +(int)(ls*twipsPerPixel) + "\\slmult0");

			writeRaw("{");
		} else {
			// Text was written since the last break, so an empty paragraph group separates it from
			// the new one.
			if (!this.afterBreak && !this.paragraphBreak)
				writeRaw("{\\par}");

			if (sa > 0) writeRaw("\\sa" + (int)(sa * this.twipsPerPixel + 0.5));
			if (sb > 0) writeRaw("\\sb" + (int)(sb * this.twipsPerPixel + 0.5));

			if (left  >= 0) writeRaw("\\li" + (int)(left  * this.twipsPerPixel + 0.5));
			if (right >= 0) writeRaw("\\ri" + (int)(right * this.twipsPerPixel + 0.5));
			writeRaw("\\sl" +(int)(ls*twipsPerPixel) + "\\slmult0");

			writeRaw("{");
		}
		// Only fully opaque colors are shaded; colorIndex adds the color to the table on first
		// use.
		if (bgcolor != null && bgcolor.alpha == 255){
			int index = colorIndex(bgcolor);
			writeControl("\\cbpat" + index);
			this.needsSpace = true;
		}

		writeRaw("\\widctlpar\\dbch");

		// \intbl with \itap keeps the paragraph inside the current cell at the right nesting
		// depth.
		if (this.currentGroup != null)
			writeRaw("\\intbl\\itap" + this.currentGroup.getNestLevel());

		// Either the writer-wide rtl flag or the argument turns on right-to-left.
		if (this.rtl || rtl)
			writeRaw("\\rtlpar\\rtlch");

		// The new paragraph counts as a break, so leading spaces of its first text are dropped.
		this.afterBreak = true;
		this.paragraphBreak = false;
	}

	/**
	 * Returns a color's 1-based index, keyed by toString, appending \redR\greenG\blueB; to
	 * colorTable on first sight; the first color gets 1 and the next distinct one 2. Colors first
	 * seen after writeHeader(2) get an index but are missing from the printed table.
	 */
	private int colorIndex(RgbColor color) {
		Integer i = (Integer)this.colorIndexes.get(color.toString());
		if (i == null) {
			int index = this.colorIndexes.size()+ 1;
			this.colorIndexes.put(color.toString(), new Integer(index));
			this.colorTable = this.colorTable + "\\red" + color.red +"\\green" + color.green + "\\blue" + color.blue + ";";
			return index;
		}
		return i.intValue();
	}

	public void setTableMode(boolean mode) {
		if (!enabled)
			return;
	}

	public void noOpMarker() {
		if (!enabled)
			return;
		//it does nothing
	}

	/**
	 * Closes the paragraph opened by beginParagraph: pops its margins, ends contextual spacing,
	 * turns a trailing \n\par} into \n} before writing its own \n\par}, so the box ends with one
	 * \par, then flushes the group's content down to its last 10 characters.
	 */
	public void endBox() {
		if (!enabled) return;
		tableStack.pop();
		this.contextualSpace = false;
		if (removeTrailing("\n\\par}"))
			writeRaw("\n}");
		writeRaw("\n\\par}");

		if (this.currentGroup != null) {
			this.currentGroup.flushToBuffer();
		}
		this.needsSpace = true;
		// Sets paragraphBreak rather than afterBreak, so the next beginParagraph writes
		// space-before and after but no extra empty paragraph.
		this.afterBreak = false;
		this.paragraphBreak = true;
		this.lastFont = null;
	}

	/**
	 * Closes one group; clearing lastFont makes the next setFont restate the font after the
	 * group's formatting ends.
	 */
	public void endCell() {
		if (!enabled)
			return;

		writeRaw("}");
		this.needsSpace = true;
		this.lastFont = null;
	}

	/**
	 * In a table only \par is written; elsewhere an empty paragraph group, tagged with \intbl and
	 * the nesting level when a group is open, adds a blank line.
	 */
	public void writeParagraphEnd(boolean inTable) {
		if (!enabled)
			return;

		if (inTable)
			writeRaw("\\par");
		else
			writeRaw("\n{\\pard" + (this.currentGroup != null ? "\\intbl\\itap" + this.currentGroup.getNestLevel() : "") + "\\par}\n");
		this.needsSpace = true;
		this.lastFont = null;
	}


	public void endDocumentBlock(boolean inTable) {
		// Skipped for table content. A trailing \par} is removed and written back, which drops
		// whitespace after it, and a trailing \line\line\n} loses its two \line; then the group's
		// cell is closed.
		if (! enabled || inTable) return;
		if (removeTrailing("\\par}"))
			writeRaw("\\par}");
		if (removeTrailing("\\line\\line\n}"))
			writeRaw("}");

		if (this.currentGroup != null) {
			this.currentGroup.closeCell();
		}
		this.needsSpace = true;
		this.lastFont = null;
	}

	/**
	 * Ends the current row through the group; outside a group only needsSpace changes.
	 */
	public void endRow() {
		if (!enabled)
			return;

		this.needsSpace = true;
		if (this.currentGroup != null) {
			this.currentGroup.endRow();
		}
	}

	/**
	 * Ends the current group. A nested group has already copied itself into its parent in
	 * endGroup, so the parent simply becomes current again; a root group is appended to buffer, in
	 * pass 2 only, with the brace closing the outer of its two opening braces.
	 */
	public void endTable() {
		if (!enabled)
			return;

		this.needsSpace = true;
		if (this.currentGroup != null) {
			this.currentGroup.endGroup();
			if (this.groupStack.size() > 0)
				this.currentGroup = (RtfGroup)this.groupStack.pop();
			else {
				if (this.mode == 2)
					buffer.append(this.currentGroup.toString() + "}\n");
				this.currentGroup = null;
			}
		}

		// Like endBox, this sets paragraphBreak rather than afterBreak.
		this.afterBreak = false;
		this.paragraphBreak = true;
		this.lastFont = null;
	}

	/**
	 * Writes the alignment as a control word; null or unknown values write nothing.
	 */
	public void writeAlignment(String alignment) {
		if (!enabled || alignment == null)
			return;
		if (alignment.equals("left")) {
			writeControl("\\ql");
		} else if (alignment.equals("right")) {
			writeControl("\\qr");
		} else if (alignment.equals("center")) {
			writeControl("\\qc");
		} else if (alignment.equals("justify")) {
			writeControl("\\qj");

			this.contextualSpace = true;
		}
	}

	/**
	 * Values other than center, middle, top and bottom write nothing.
	 */
	public void setVerticalAlign(String va) {
		if (!enabled || va==null) return;
		if (va.equals("center") || va.equals("middle"))
			writeControl("\\tsvertalc");
		else if (va.equals("top"))
			writeControl("\\tsvertalt");
		else if (va.equals("bottom"))
			writeControl("\\tsvertalb");
	}

	public void enableOutput() {
		this.enabled = true;
	}

	public void disableOutput() {
		this.enabled = false;
	}

	public void noOp() {
	}

	public void writePageBreak() {
		if (!enabled) return;
		this.needsSpace = false;
		writeRaw("\\page\n");
	}

	public int getLastLevel() {
		return this.lastLevel;
	}

	public int getLevelCount() {
		return this.levelCount;
	}


	public boolean isRtlDisabled() {
		return false;
	}


	public RgbColor getTextColor() {
		return this.textColor;
	}

	/* ************************************************************************************
		PAINTING
	 *************************************************************************************/
	public void writeBackground(RgbColor bgcolor) {
		// \cb sets the character background from the color table; null or non-opaque colors write
		// nothing.
		if (!enabled || bgcolor==null || bgcolor.alpha != 255)
			return;

		int index = colorIndex(bgcolor);
		writeControl("\\cb" + index);
		this.needsSpace = true;
	}

	public void writeTextColor(RgbColor color) {
		// Only opaque colors are written; besides \cf, the control is kept for list items and the
		// color for getTextColor.
		if (enabled && color != null && color.alpha == 255) {
			int index = colorIndex(color);
			writeControl("\\cf" + index);
			this.colorControl = "\\cf" + index;
			this.needsSpace = true;

			this.textColor = color;
		}
	}

	/** sets the border color for table borders */
	public void writeBorderColor(RgbColor color) {
		// Writes \brdrcf for table borders and also records the color as textColor, so
		// getTextColor returns it afterwards.
		if (enabled && color != null && color.alpha == 255) {
			int index = colorIndex(color);
			writeControl("\\brdrcf" + index);
			this.needsSpace = true;

			this.textColor = color;
		}
	}

	public void writeCellBackground(RgbColor color) {
		// A null color while a cell background is active substitutes white and then clears the
		// record; a non-opaque color writes nothing but is recorded as white. E.g. red then null
		// writes \chcbpat for red, then for white, and getCellBackground returns null again.
		if (!enabled)
			return;

		boolean cleanup = false;
		if (color == null && this.cellBackground != null) {
			color = RgbColor.forName("white");
			cleanup = true;
		}
		if (color == null)
			return;

		if (color.alpha == 255) {
			int index = colorIndex(color);
			writeControl("\\chcbpat" + index);
			this.needsSpace = true;
		} else {
			color = RgbColor.forName("white");
		}

		if (cleanup)
			this.cellBackground = null;
		else
			this.cellBackground = color;
	}


	public void registerColor(RgbColor color) {
		// Pass-1 counterpart of colorIndex: adds opaque colors to the table so the header lists
		// them. RtfGroup calls it for box and border colors, and writeRow later only reads
		// colorIndexes, so unregistered colors give no shading.
		if (this.mode != 1 || !enabled || color == null || color.alpha != 255)
			return;

		Integer i = (Integer)this.colorIndexes.get(color.toString());
		int index = 0;
		if (i == null) {
			index = this.colorIndexes.size() + 1;
			this.colorIndexes.put(color.toString(), new Integer(index));
			this.colorTable = this.colorTable + "\\red" + color.red + "\\green" + color.green + "\\blue" + color.blue + ";";
		}
	}

	/**
	 * Restates the font, style and size from the last setFont or setAwtFont call that changed the
	 * font.
	 */
	public void writeFontReset() {
		if (!enabled)
			return;
		if (this.fontControl != null)
			writeControl(this.fontControl);
	}

	/* FONT and STRING */
	public void setFont(FontHolder fh) {
		// Maps generic family names to concrete ones, numbers a new name in the font table, and
		// writes font, style and size controls only when the Font differs from lastFont; the same
		// controls are kept in fontControl.
		if (!enabled)
			return;

		java.awt.Font font = fh.getFont();
		String name = font.getFamily(Locale.ENGLISH);
		if (name.equalsIgnoreCase("serif"))
			name = "Times New Roman";
		else if (name.equalsIgnoreCase("sanserif") || name.equalsIgnoreCase("sansserif"))
			name = "Arial";

		Integer num = (Integer)this.fontIndexes.get(name);
		int index = 0;
		if (num == null) {
			index = this.fontIndexes.size() + 1;
			this.fontIndexes.put(name, new Integer(index));
			this.fontTable = this.fontTable + "{\\f" + index + " " + name + ";}";
		} else {
			index = num.intValue();
		}

		if (this.lastFont == null || ! this.lastFont.equals(font)) {
			writeControl("\\f" + index);
			this.fontControl = "\\f" + index;

			// fh.style 0 is plain, 1 bold, 2 italic and 3 both; any other value writes no style
			// control.
			switch (fh.style) {
				case 0:
					writeControl("\\i0\\b0");
					this.fontControl += "\\i0\\b0";
					break;
				case 1:
					writeControl("\\b\\i0");
					this.fontControl += "\\i0\\b";
					break;
				case 2:
					writeControl("\\i\\b0");
					this.fontControl += "\\i\\b0";
					break;
				case 3:
					writeControl("\\b\\i");
					this.fontControl += "\\i\\b";
					break;
			}
			// \fs takes half-points: twips / 20 is truncated to whole points and doubled, e.g.
			// size 16 at 12 twips per pixel is 192 twips, 9 points, \fs18.
			writeControl("\\fs" + ((int)((font.getSize() * this.twipsPerPixel) / 20)) * 2);
			this.fontControl += "\\fs" + ((int)((font.getSize() * this.twipsPerPixel) / 20)) * 2;
		}

		// Recorded even when unchanged; closing methods clear it so the font is restated after
		// their groups end.
		this.lastFont = font;
		this.needsSpace = true;
	}

	public void setAwtFont(Font font) {
		// Same flow as setFont for a plain Font, but the table key is the face name from
		// getFontName, only "serif" and "sanserif" are mapped, and the style comes from the Font
		// constants.
		if (! enabled) return;

		String name = font.getFontName(Locale.ENGLISH);
		if(name.equalsIgnoreCase("serif"))
			name = "Times New Roman";
		else if(name.equalsIgnoreCase("sanserif"))
			name = "Arial";

        if (font != null) {
            Integer num = (Integer)this.fontIndexes.get(name);
            int index = 0;
            if (num == null) {
                index = this.fontIndexes.size() + 1;
                this.fontIndexes.put(name, new Integer(index));
                this.fontTable = this.fontTable + "{\\f" + index + " " + name + ";}";
            } else {
                index = num.intValue();
            }

            if (this.lastFont == null || ! this.lastFont.equals(font)) {
                writeControl("\\f" + index);
                this.fontControl = "\\f" + index;

                switch (font.getStyle()) {
                    case Font.PLAIN:
                        writeControl("\\i0\\b0");
                        this.fontControl += "\\i0\\b0";
                        break;
                    case Font.BOLD:
                        writeControl("\\b\\i0");
                        this.fontControl += "\\b\\i0";
                        break;
                    case Font.ITALIC:
                        writeControl("\\i\\b0");
                        this.fontControl += "\\i\\b0";
                        break;
                    case Font.BOLD|Font.ITALIC:
                        writeControl("\\b\\i");
                        this.fontControl += "\\b\\i";
                        break;
                }
                writeControl("\\fs" + ((int)((font.getSize() * this.twipsPerPixel) / 20)) * 2);
                this.fontControl += "\\fs" + ((int)((font.getSize() * this.twipsPerPixel) / 20)) * 2;
            }

            this.lastFont = font;
            this.needsSpace = true;
        }
	}

	private Bounds clip;
	public void setClip(int x0, int y0, int width, int height) {
		// Only logs and stores the bounds; nothing is written to the RTF.
		if (!enabled)
			return;

		log.log((short) 256, "set clip "+x0+" "+y0+" "+width+" "+height);
		this.clip = new Bounds(x0, y0, width, height);
	}

	public Bounds getClip() {
		return this.clip;
	}

	public boolean writePngOrJpegImage(byte[] image, int xpos, int ypos, int width, int height, ImageSource.ImageType type) {
		// Embeds image bytes as hex in a \shppict picture, with pixel sizes in \picw and \pich and
		// twips in the goals. GIF, PNG and PNGE are labelled pngblip, JPEG jpegblip, and other
		// types return false; the log line is written before the pass check, so it also appears in
		// pass 1.
		log.log((short) 256, "embed PNG/JPG image "+width+" "+height);
		if (this.mode != 2 || ! this.enabled)
			return false;

		String isJpeg;
		switch (type) {
			case GIF:
				isJpeg = "png"; break;
			case JPEG:
				isJpeg = "jpeg"; break;
			case PNG:
			case PNGE:
				isJpeg = "png"; break;
			default:
				return false;
		}
		StringBuilder buf = new StringBuilder();
		// Integer.toHexString widens the signed byte, so -128 gives ffffff80 and only the last two
		// digits are kept; values below 16 get a leading zero, and a newline follows every 64
		// bytes (128 digits).
		for (int i = 0; i < image.length; i++){
			String s = Integer.toHexString(image[i]);
			if (s.length()==1) s = "0"+s;
			if (s.length()>2) s = s.substring(s.length()-2);
			buf.append(s);
			if (i%64 == 63){
				buf.append('\n');
			}
		}

		writeRaw("\n{\\*\\shppict{\\pict\\" + isJpeg + "blip" +
			"\\picw" + width + "\\picwgoal" + (int)(width * this.twipsPerPixel + 0.5) +
			"\\pich" + height + "\\pichgoal" + (int)(height * this.twipsPerPixel + 0.5) + "\n"
		);
		writeRaw(buf.toString());
		writeRaw("}}\n");
		// Only the document-level buffer is flushed; inside a group the picture stays in the
		// group.
		flushBuffer();

		// Cleared after writeRaw set it, because the picture ends with a brace and following text
		// needs no delimiter space.
		this.needsSpace = false;
		return true;
	}

	public boolean writeImage(ImageSource in, int xpos, int ypos, int width, int height, boolean isUrl)
			throws ForcedTerminationException {
		// With image blocks on or for URL images the raw data is re-encoded as a Windows metafile;
		// \picw and \pich carry the image's own size and the goals the requested size in twips, so
		// the reader scales it. Otherwise the original bytes go through writePngOrJpegImage.
		if (this.mode != 2 || ! this.enabled)
			return false;

		if (this.useImageBlocks || isUrl) {
			int iw = in.getWidth();
			int ih = in.getHeight();

			log.log((short) 256, "draw image "+iw+" "+ih);
			MetafileEncoder enc = new MetafileEncoder();
			enc.encode(in.getRawData(), iw, ih);
			byte bt[] = enc.getBytes();

			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < bt.length; i++){
				String s = Integer.toHexString(bt[i]);
				if (s.length()==1) s = "0"+s;
				if (s.length()>2) s = s.substring(s.length()-2);
				buf.append(s);
				if (i%64 == 63){
					buf.append('\n');
				}
			}

			writeRaw("\n{{\\pict\\wmetafile8" +
				"\\picw" + iw + "\\picwgoal" + (int)(width * this.twipsPerPixel + 0.5) +
				"\\pich" + ih + "\\pichgoal" + (int)(height * this.twipsPerPixel + 0.5) + "\n");
			writeRaw(buf.toString());
			writeRaw("}}\n");
			flushBuffer();

			this.needsSpace = false;
			return true;
		} else {
			return writePngOrJpegImage(in.getBytes(), xpos, ypos, width, height, in.getType());
		}
	}

	public void drawString(String str, int xpos, int ypos) {
		// Position is used only in the log; RTF text flows instead of being placed.
		if (!enabled || str ==null || "".equals(str)) return;
		log.log((short) 256, "draw string ["+str+"] "+ypos);
		writeText(str);

		// escapeRtf keeps the newline as is, which the reader ignores, so a trailing newline needs
		// an explicit \line.
		if (str.charAt(str.length() - 1) == '\n')
			writeRaw("\\line");
	}

	public void drawChars(char[] data, int offset, int length, int xpos, int ypos) {
		if (!enabled)
			return;

		// Writes only the slice from offset for length characters.
		writeText(new String(data, offset, length));
	}

	/** returns the currently set background color for cells */
	public RgbColor getCellBackground() {
		return this.cellBackground;
	}

	public boolean isSupported(int feature, int subcode) {
		return true;
	}

	public int noOpValue() {
		return 0;
	}

	public void writeAnnotation(int width, int height, String action, String uri, boolean selected, String bkgr, String name) {
		// Annotation data is not used; the call only emits a page break.
		writePageBreak();
	}

	public void noOpInt(int intvalue) {
	}

	/**
	 * Output of one box or table level. Text collects in content, flushToBuffer moves older text
	 * to flushed, and toString joins both. depth counts ancestors, so a root has depth 0 and \itap
	 * 1; for nested levels rowText holds the row definition until endRow because nested rows put
	 * their properties after the cells.
	 */
	public static class RtfGroup {
		private StringBuilder content = new StringBuilder();
		/**
		 * Output moved out of content by flushToBuffer; removeTrailing can no longer reach it.
		 */
		private StringBuilder flushed = new StringBuilder();
		private RtfGroup parent;
		private int depth = 0;
		private RtfWriter owner;
		/**
		 * Row definition from writeRow; at depth 0 it is emptied after use, when nested it waits
		 * for endRow, and a child's endGroup appends the parent's value.
		 */
		private String rowText = "";
		/**
		 * Set by nest when a child group opens in this cell; cleared by the next appendText or by
		 * closeCell.
		 */
		private boolean cellOpen = false;
		/**
		 * Set by appendText and reset by endCell; read by RtfWriter.hasOpenTable.
		 */
		private boolean hasContent = false;
		/**
		 * Control text written through appendPending since the last closeCell.
		 */
		private String pendingText;
		/**
		 * Box background from beginGroup, used as the last fallback shading for cells.
		 */
		private RgbColor borderColor;

		private boolean keepNext;
		private boolean keep;

		private int indent = 0;
		private int leftIndent = 0;
		private int spacing = 0;

		public String getRowText() {
			return this.rowText;
		}

		public boolean hasContent() {
			return this.hasContent;
		}

		public int getNestLevel() {
			return this.depth + 1;
		}

		/**
		 * Walks the parent chain to find depth: a root's child gets 1, its child 2.
		 */
		public RtfGroup(RtfGroup parent, RtfWriter owner, int indent, int left, int right, int spacing) {
			this.parent = parent;
			this.indent = indent;
			this.leftIndent = left;
			this.spacing = spacing;
			this.owner = owner;

			if (parent != null) {
				this.depth++;
				RtfGroup next = parent;
				while ((next = next.getParent()) != null)
					this.depth++;
			}
		}

		public void beginGroup(RgbColor bgcolor, boolean topless) {
			// The registration counts only in pass 1, because registerColor ignores other passes.
			if (bgcolor != null && bgcolor.alpha == 255) {
				this.borderColor = bgcolor;
				owner.registerColor(bgcolor);
			}

			// A root opens two braces, the outer closed by RtfWriter.endTable and the inner by
			// endGroup; a nested group opens one. Unless topless with no left indent, a \par comes
			// first, and a root with a left indent also gets a \line before its braces.
			if (this.depth == 0) {
				if (topless && this.leftIndent <= 0)
					content.append("{{\n");
				else {
					if (this.leftIndent > 0)
						content.append("\\line");
					content.append("{{\n\\par\n");
				}
			} else {
				if (topless && this.leftIndent <= 0) {
					content.append("{\n");
				} else {
					content.append("{\n\\par\n");
				}
			}
		}

		public void endGroup() {
			// A root closes its inner brace; a nested group closes its brace, appends the parent's
			// pending row text, then copies all its output into the parent through appendText,
			// which also marks the parent as having content.
			if (this.depth == 0) {
				content.append("\\pard}\n");
				if (this.spacing  > 0)
					content.append("\\line");
			} else {
				content.append("}").append(this.parent.getRowText());
				if (this.spacing > 0)
					content.append("\\line");
				this.parent.appendText(this.toString());
			}
		}

		/*
		 * A table row is a group which contains cells only
		 */
		public void writeRow(RtfTableCell[] cells, RgbColor borderColor, boolean keepWithNext, boolean keepTogether, boolean header) {
			// Builds the row definition. minHeight is the smallest cell height and row alignment
			// comes from the first cell. At depth 0 the definition goes straight into content;
			// nested, only \pard\itap and the alignment are written now and rowText waits for
			// endRow.
			if (cells == null || cells.length == 0)
				return;

			this.keepNext = keepWithNext;
			this.keep = keepTogether;
			int minHeight = cells[0].height;
			for (int i = 1; i < cells.length; i++)
				minHeight = Math.min(minHeight, cells[i].height);

			if (borderColor != null && borderColor.alpha == 255)
				owner.registerColor(borderColor);

			this.rowText = "";
			String alignStr = "";
			if ("left".equals(cells[0].align)){
				alignStr = "\\trql";				// alignment of table rows
			}else if ("right".equals(cells[0].align)) {
				alignStr = "\\trqr";				// alignment of table rows
			} else if ("center".equals(cells[0].align)) {
				alignStr = "\\trqc";				// alignment of table rows
			}

			if (this.depth == 0) {
				this.rowText += "\\trowd" + alignStr + (header ? "\\trhdr" : "");
				if (owner.rtl)
					this.rowText += "\\rtlrow";
				// Heights are already twips here, so the limit is 32767 pixels' worth: 393204 at
				// 12 twips per pixel.
				if (minHeight < (int)(32767*owner.twipsPerPixel))
                    this.rowText += "\\trrh" + minHeight ;
				if (this.indent > 0)
					this.rowText += "\\tblindtype3\\tblind" + this.indent;
				this.rowText += "\n";

				// Hidden cells get no cell definition at all.
				for (int i = 0; i < cells.length; i++) {
					if (cells[i].hidden)
						continue;

					String vertAlign = "\\clvertalc";
					if (cells[i].vAlign != null) {
						if (cells[i].vAlign.equals("top"))
							vertAlign = "\\clvertalt";
						else if (cells[i].vAlign.equals("bottom"))
							vertAlign = "\\clvertalb";
					}

					String merging = "";
					if (cells[i].mergeStart)
						merging = "\\clvmgf";
					else if (cells[i].mergeContinue)
						merging = "\\clvmrg";

					// Shading falls back from the cell's background to the row's borderColor to
					// the group's color, each only if opaque and already registered; otherwise
					// \clshdrawnil leaves the cell unshaded.
					int backgroundColorIndex=-1;
					if ( cells[i].background != null && cells[i].background.alpha == 255 ){
						Integer colori = (Integer)owner.colorIndexes.get( cells[i].background.toString() );
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					} else if (borderColor != null && borderColor.alpha == 255) {
						Integer colori = (Integer)owner.colorIndexes.get(borderColor.toString());
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					} else if (this.borderColor != null && this.borderColor.alpha == 255) {
						Integer colori = (Integer)owner.colorIndexes.get(this.borderColor.toString());
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					}

					// Width 0 becomes \brdrnil; \clpadf..3 marks paddings as twips, and \cellx,
					// capped at 31500, is read by RTF as the cell's right boundary.
					this.rowText += vertAlign + merging +
						"\\clbrdrt" + (cells[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.top) + ((cells[i].colors != null && cells[i].colors.topColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.topColor)) : "") +
						"\\clbrdrb" + (cells[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.bottom) + ((cells[i].colors != null && cells[i].colors.bottomColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.bottomColor)) : "") +
						"\\clbrdrl" + (cells[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.left) + ((cells[i].colors != null && cells[i].colors.leftColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.leftColor)) : "") +
						"\\clbrdrr" + (cells[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.right) + ((cells[i].colors != null && cells[i].colors.rightColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.rightColor)) : "") +
						"\\clpadl" + (int)cells[i].padding.left +  "\\clpadr" + (int)cells[i].padding.right +
						"\\clpadt" + (int)cells[i].padding.top +   "\\clpadb" + (int)cells[i].padding.bottom +
						"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +

						( backgroundColorIndex < 0 ? "\\clshdrawnil" :
							("\\clcbpat" + backgroundColorIndex + "\\clcbpatraw" + backgroundColorIndex))  +

						"\\cellx" + Math.min(cells[i].width, 31500) +
						"\n";
				}
				content.append(this.rowText);
				this.rowText = "";
            } else {
				// depth + 1 is computed before alignStr is appended, so a depth-1 group writes
				// \itap2 followed by the alignment.
				content.append("\\pard\\itap" ).append(this.depth + 1 + alignStr);
				if (minHeight < (int)(32767*owner.twipsPerPixel))
					this.rowText += "\\trrh" + minHeight;
				if (indent > 0)
					this.rowText += "\\tblindtype3\\tblind" + this.indent;
				this.rowText += "\n";

				for (int i = 0; i<cells.length; i++) {
					if (cells[i].hidden)
						continue;

					String vertAlign = "\\clvertalc";
					if (cells[i].vAlign != null) {
						if (cells[i].vAlign.equals("top"))
							vertAlign = "\\clvertalt";
						else if (cells[i].vAlign.equals("bottom"))
							vertAlign = "\\clvertalb";
					}

					// Unlike depth 0, these fallbacks test only for null, not opacity.
					int backgroundColorIndex=-1;
					if ( cells[i].background != null ){
						Integer colori = (Integer)owner.colorIndexes.get( cells[i].background.toString() );
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					} else if (borderColor != null) {
						Integer colori = (Integer)owner.colorIndexes.get(borderColor.toString());
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					} else if (this.borderColor != null) {
						Integer colori = (Integer)owner.colorIndexes.get(this.borderColor.toString());
						if (colori != null)
							backgroundColorIndex = colori.intValue();
					}

					String merging = "";
					if (cells[i].mergeStart)
						merging = "\\clvmgf";
					else if (cells[i].mergeContinue)
						merging = "\\clvmrg";

					this.rowText += vertAlign+merging +
						"\\clbrdrt" + (cells[i].border.top == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.top) + ((cells[i].colors != null && cells[i].colors.topColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.topColor)) : "") +
						"\\clbrdrb" + (cells[i].border.bottom == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.bottom) + ((cells[i].colors != null && cells[i].colors.bottomColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.bottomColor)) : "") +
						"\\clbrdrl" + (cells[i].border.left == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.left) + ((cells[i].colors != null && cells[i].colors.leftColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.leftColor)) : "") +
						"\\clbrdrr" + (cells[i].border.right == 0 ? "\\brdrnil" : "\\brdrs\\brdrw" + (int)cells[i].border.right) + ((cells[i].colors != null && cells[i].colors.rightColor != null) ? ("\\brdrcf" + owner.colorIndex(cells[i].colors.rightColor)) : "") +
						"\\clpadl" + (int)cells[i].padding.left +  "\\clpadr" + (int)cells[i].padding.right +
						"\\clpadt" + (int)cells[i].padding.top +   "\\clpadb" + (int)cells[i].padding.bottom +
						"\\clpadfl3\\clpadfr3\\clpadft3\\clpadfb3" +

						( backgroundColorIndex < 0 ? "\\clshdrawnil" :
							("\\clcbpat" + backgroundColorIndex + "\\clcbpatraw" + backgroundColorIndex))  +

						"\\cellx" + Math.min(cells[i].width, 31500) +
						"\n";
				}
			}
		}

		public void endRow() {
			// Root rows end with \row. Nested rows restate the definition inside \nesttableprops
			// after their cells, end with \nestrow and a \nonesttables paragraph, then clear
			// rowText for the next row.
			if (this.depth == 0) {
				content.append("\\pard\\intbl\\row\n");
			} else {
				content.append("{{\\*\\nesttableprops\\trowd ");
				if (owner.rtl)
					content.append("\\rtlrow");
				else
					content.append("\\ltrrow");

				content.append(this.rowText + "\\nestrow}{\\nonesttables\\par}");
				if (owner.rtl)
					content.append("\\rtlrow}\n");
				else
					content.append("\\ltrrow}\n");
				this.rowText = "";
			}
		}

		public void endCell(boolean topless, float lineSpacing, boolean rtl) {
			// With topless set the cell closes at once, \cell at root and \nestcell when nested,
			// and hasContent is left unchanged. Otherwise hasContent is reset and line spacing
			// plus the keep flags from the last writeRow start the next paragraph.
			if (topless) {
				if (this.depth == 0) {
					content.append("\\pard\\intbl\\cell\n");
				} else {
					content.append("{}");
					content.append("\\nestcell{\\nonesttables\\par}\n");
				}
				return;
			}
			this.hasContent = false;
			content.append("\\sl" + (int)(lineSpacing * owner.twipsPerPixel) + "\\slmult0");
			if (this.depth == 0)
				content.append("\\pard\\intbl" + (this.keepNext ? "\\keepn" : "") + (this.keep ? "\\keep" : ""));
			else
				content.append((this.keepNext ? "\\keepn" : "") + (this.keep ? "\\keep" : ""));

			if (owner.rtl || rtl) {
				content.append("\\rtlpar\\rtlch");
			}
		}

		public RtfGroup nest(boolean topless, int indent, int left, int right, int spacing) {
			// Marks this cell as holding a nested group; the first appendText afterwards adds
			// pendingText to content again before the text and clears the mark.
			this.cellOpen = true;
			return new RtfGroup(this, owner, indent, left, right, spacing);
		}

		public void closeCell() {
			// At root a cell still marked by nest ends with \pard\intbl{\cell}, otherwise
			// \plain\cell; nested cells end with \nestcell. pendingText is dropped and content
			// flushed down to its last 10 characters.
			if (this.depth == 0) {
				if (this.cellOpen) {
					content.append("\\pard\\intbl{\\cell}");
					this.cellOpen = false;
				} else {
					content.append("\\plain\\cell");
				}
			} else {
				content.append("\\nestcell{\\nonesttables\\par}");
			}
			content.append("\n");
			this.pendingText = null;
			flushToBuffer();
		}

		public void appendText(String text) {
			// Any text counts as content, which ends the empty state hasOpenTable reports.
			this.hasContent = true;
			if (this.cellOpen) {
				if (this.pendingText != null)
					content.append(this.pendingText);
				this.cellOpen = false;
			}

			content.append(text);
		}

		public void appendPending(String text) {
			if (this.pendingText == null)
				this.pendingText = text;
			else
				this.pendingText += text;
			// The text always reaches content; pendingText only keeps a second copy for the nest
			// case.
			content.append(text);
		}

		// moves all but the last 10 characters to the flushed part
		public void flushToBuffer() {
			// E.g. 15 characters of content leave the first 5 in flushed and the last 10 in
			// content, where removeTrailing can still cut them.
			String sbc = content.toString();
			String endPart = sbc.substring(Math.max(0, sbc.length() - 10));
			this.flushed.append(sbc.substring(0, sbc.length() - endPart.length()));
			this.content = new StringBuilder();
			content.append(endPart);
		}

		/**
		 * Flushes as a side effect, so after any call content holds at most 10 characters.
		 */
		@Override
		public String toString(){
			this.flushToBuffer();
			return this.flushed.toString() + this.content.toString();
		}

		public RtfGroup getParent() {
			return this.parent;
		}
	}
}
