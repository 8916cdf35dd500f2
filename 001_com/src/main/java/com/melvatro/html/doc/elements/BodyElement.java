/*
 * Builds a text leaf from a run of source text and prepares it for layout. Text under a TEXT
 * parent is kept as is; text mixing scripts is split into a chain of TEXT_RUN siblings;
 * single-script text gets text-transform, whitespace collapsing by the parent's white-space mode,
 * bidi reordering and a Romanian glyph fallback before being snapshotted in originalText. Later
 * page-numbering passes rebuild text from originalText and drop the cached glyph arrays so
 * measurement is redone. Font lookup is lazy and cached, and the public static helpers judge break
 * opportunities and normalize whitespace without touching element state.
 */
package com.melvatro.html.doc.elements;

import static com.melvatro.html.parser.Tags.TEXT;
import static com.melvatro.html.parser.Tags.TEXT_RUN;

import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration.WhiteSpaceMode;
import com.melvatro.html.doc.bidi.BidiProcessor;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.parser.TagInfo;
import com.melvatro.util.StringUtils;

import java.util.Map;

public final class BodyElement extends TextElement {

	/**
	 * Marker in originalText that resolvePageReference replaces with the target page number, or
	 * with a deferred pageref token while the page count is not yet known.
	 */
	public static final String PLACEHOLDER = "XxYy84";
	/**
	 * Text as currently rendered; it departs from originalText once page placeholders or page
	 * references are substituted.
	 */
	private String text;
	/**
	 * Snapshot taken after transform, collapsing, bidi and glyph fallback; the substitution
	 * methods always start from it, so repeated passes don't build on earlier results.
	 */
	public String originalText;
	private boolean rightToLeft;
	/**
	 * Not filled here; both arrays are reset to null whenever text is rebuilt, so measurements of
	 * the old string are not reused.
	 */
	public float[] glyphWidths;
	public int[] glyphPositions;

	/**
	 * previous is the text element before this one and decides whether leading whitespace may be
	 * dropped; when the text is split, each new run receives the run created just before it.
	 */
	public BodyElement(ContainerNode parent, TagInfo tag, String text, DocumentState context, BodyElement previous) {
		super(parent, parent.computeStyle(context), tag, context);

		if (parent.getTagName2() == TEXT) {
			// text below a TEXT node is kept as it is
			this.text = text;
			this.originalText = text;
			// Returning here leaves rightToLeft false and skips transform, collapsing and bidi.
			return;
		}

		// check if we can create a sequence of ContentElements, one for each portion of text
		// requiring a different language group. 
		boolean isRightToLeft = FontCache.isRtlScript(text);
		// Mixed-script text is not kept on this element: one BodyElement per language-group run is
		// created under the same parent, each chained to its predecessor so it sees that run's
		// trailing whitespace.
		if (FontCache.hasMultipleLanguageGroups(text, isRightToLeft)) {
			parent.detach();
			for (FontCache.TextRun portion : FontCache.splitStringByLanguageGroups(text, isRightToLeft)) {
				previous = new BodyElement(parent, TEXT_RUN, portion.text, context, previous);
			}
			// This element's own text stays null on this path.
			return;
		}

		// if here we have a single language group.
		this.text = applyTextTransform(text);

		// True by default so the first text element drops its leading whitespace.
		boolean trimStart = true;

		// Leading whitespace is dropped at the start and after text ending in whitespace, but not
		// after preformatted text, whose spaces do not collapse.
		if (previous != null) {
			String prevText = previous.getText();
			// For example, previous text "Hello " in normal mode gives true, so " world" becomes
			// "world"; previous text "Hello" gives false and " world" keeps its space.
			trimStart = (prevText != null) && prevText.length() > 0 && Character.isWhitespace(prevText.charAt(prevText.length() - 1))
					&& previous.getWhiteSpace() != WhiteSpaceMode.Pre && previous.getWhiteSpace() != WhiteSpaceMode.PreWrap;
		}

		collapseWhitespace(trimStart);

		// Checked after collapsing, so text that was only whitespace and got trimmed away ends
		// here.
		if (getText().length() == 0) {
			// nothing retained, discard this element.  
			parent.detach();
			return;
		}

		this.rightToLeft = isRightToLeft;

		// Reordering runs for right-to-left text and also whenever getElement() reports hidden;
		// the bidi flag is set on the element before reordering.
		if (isRightToLeft || getElement().isHidden()) {
			// run the bidi-algorithm to reorder right-to-left character sequences in the string.
			getElement().setBidiApplied(true);
			this.text = new BidiProcessor(this.text, isRightToLeft).reorder();

			if (isRightToLeft) {
				// then reverse it.
				int length = this.text.length();
				// Reverses the reordered string character by character, so "abc" becomes "cba";
				// this step runs only for right-to-left text.
				char result[] = new char[length];
				for (int i = 0; i < length; i++) {
					result[i] = this.text.charAt(length - i - 1);
				}
				this.text = new String(result);
			}
		}

		// swap Romanian comma-below letters for their cedilla forms if the font can't display them.
		boolean hasRomanian = false;
		// A quick scan so the font check and rebuild below happen only when one of the four
		// comma-below letters is present.
		for (int i = 0; i < this.text.length(); i++) {
			char ch = this.text.charAt(i);
			if (ch == '\u0218' || ch == '\u0219' || ch == '\u021a' || ch == '\u021b') {
				hasRomanian = true;
				break;
			}
		}

		if (hasRomanian && !getFont().canDisplay(this.text)) {
			// we got ourselves some unknown characters, replace them
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < this.text.length(); i++) {
				char ch = this.text.charAt(i);
				// Each comma-below letter maps to its cedilla counterpart (capital and small S,
				// capital and small T); every other character is copied unchanged.
				switch (ch) {
				case '\u0218':
					output.append('\u015E');
					break;
				case '\u0219':
					output.append('\u015F');
					break;
				case '\u021A':
					output.append('\u0162');
					break;
				case '\u021B':
					output.append('\u0163');
					break;
				default:
					output.append(ch);
					break;
				}
			}
			this.text = output.toString();
			// Clearing the cached font and calling getFont() again makes the lookup see the
			// replaced text, because getFontMetrics receives the current text.
			this.font = null;
			getFont();
		}

		// Only the single-script path reaches here; the TEXT path sets originalText earlier, and
		// the split and empty paths leave it null.
		this.originalText = this.text;
	}

	@Override
	public Edges getLayoutBox() {
		// Text has no box of its own, so the parent's layout box is used.
		return getParent().getLayoutBox();
	}

	@Override
	public FontCacheEntry getFont() {
		// Resolved once and cached in font; if getFontMetrics throws, the failure is logged and
		// font stays null, so the next call tries again.
		if (this.font == null) {
			String family[] = getComputedStyle().getStringArray("font-family");
			String fontStyle = getComputedStyle().getStringOr("font-style", "normal");
			String fontWeight = getComputedStyle().getStringOr("font-weight", "normal");

			int style = 0;

			// Bold sets bit 1 and italic bit 2 of the style mask passed to getFontMetrics.
			if (fontWeight.equals("bold") || fontWeight.equals("bolder")) {
				style |= 1;
			} else {
				// if numeric try parsing it:
				try {
					Integer weightNumeric = Integer.parseInt(fontWeight);
					// Numeric weights count as bold only when they are whole hundreds above 500:
					// 600 and 700 set the bit, 500 and 650 do not.
					if (weightNumeric % 100 == 0 && weightNumeric > 500) {
						style |= 1;
					}
				} catch (NumberFormatException e) {
					// not a number, ignored
				}
			}

			if (fontStyle.equals("italic") || fontStyle.equals("oblique")) {
				style |= 2;
			}

			float fontSize = getFontSize();
			try {
				font = getContext().getFontCache().getFontMetrics(family, style, fontSize, text);
			} catch (Throwable t) {
				getContext().getFontCache().log((short) 1024, "getFontMetrics() terminated: " + t.getMessage());
			}
		}
		return font;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ContentElement [").append(text).append("] ").append(getComputedStyle().toString());
		return b.toString();
	}

	/**
	 * False for empty text; text must be non-null here.
	 */
	public boolean hasNonWhitespace() {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	public RgbColor getColor() {
		// Falls back to black when no color is set, whereas the background color has no fallback
		// and may be null.
		return getComputedStyle().getRgbaOr("color", RgbColor.fromName("black"));
	}

	public RgbColor getBackgroundColor() {
		return getComputedStyle().getRgbaOr("background-color", null);
	}

	@Override
	public WhiteSpaceMode getWhiteSpace() {
		// White-space mode always comes from the parent, not from this element's own style.
		return getParent().getWhiteSpace();
	}

	/**
	 * Decides whether a line may break between prevChar and curChar: never at the start (prevChar
	 * 0), always before whitespace, never after an opening quote or bracket, never before a digit,
	 * U+202F or U+FEFF, and otherwise only after a hyphen, slash or backslash. For example ('-',
	 * 'a') gives true and ('-', '1') gives false.
	 */
	public static boolean isBreakOpportunity(char prevChar, char curChar) {
		if (prevChar == 0) {
			return false;
		}

		if (Character.isWhitespace(curChar)) {
			return true;
		}

		if (prevChar == '"' || prevChar == '(' || prevChar == '<' || prevChar == '\'' || prevChar == '{' || prevChar == '[') {
			return false;
		}

		if (((prevChar == ',' || prevChar == '.' || prevChar == '-' || prevChar == ':' || prevChar == '/' || prevChar == '\\')
				&& curChar == '\u00A0')
				|| curChar == '\u202F' || curChar == '\uFEFF' || Character.isDigit(curChar)) {
			return false;
		}

		if (prevChar == '-' || prevChar == '/' || prevChar == '\\' || prevChar == '{' || prevChar == '[') {
			return true;
		}

		return false;
	}

	/**
	 * With preserveTabs, tabs become single spaces and runs are kept; otherwise each whitespace
	 * run collapses to one space and U+3000 counts as a word character. For example " a  b " with
	 * trimLeading false gives " a b ", and with trimLeading true gives "a b ".
	 */
	public static String normalizeWhitespace(String str, boolean preserveTabs, boolean trimLeading) {
		// An empty string is returned as is.
		if (str.length() < 1) {
			return str;
		}

		if (preserveTabs) {
			if (str.indexOf('\t') >= 0) {
				StringBuilder output = new StringBuilder();
				for (int i = 0; i < str.length(); i++) {
					char ch = str.charAt(i);
					if (ch == '\t') {
						output.append(' ');
					} else {
						output.append(ch);
					}
				}
				str = output.toString();
			}

			if (trimLeading) {
				int len = 0;
				for (int i = 0; i < str.length(); i++) {
					if (!Character.isWhitespace(str.charAt(i))) {
						len = i;
						break;
					}
				}
				if (len > 0) {
					str = str.substring(len);
				}
			}
			return str;
		}

		// Words are copied whole into dst, each followed by one space; a leading whitespace run
		// yields a single space unless trimLeading is set.
		StringBuilder dst = new StringBuilder(str.length());
		boolean normalized = false;
		boolean inword = false;
		int wordPos = -1;

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);

			if (ch == '\u3000' || !Character.isWhitespace(ch)) {
				// regular character
				if (!inword) {
					inword = true;
					wordPos = i;
				}
				continue;
			}

			if (inword || ch != '\u3000' && Character.isWhitespace(ch)) {
				// word-break or duplicate space
				normalized = true;
				if (i == 0) {
					if (!trimLeading) {
						dst.append(' ');
					}
				} else {
					if (inword) {
						dst.append(str.substring(wordPos, i)).append(' ');
						inword = false;
					}
				}
			}
		}

		// No word character was seen, so the whole input was whitespace.
		if (wordPos < 0) {
			// it all whitespace - reduce to single space
			return trimLeading ? "" : " ";
		}

		// A string containing no whitespace comes back as the same instance.
		if (!normalized) {
			// nothing to do
			return str;
		}

		// The final word is appended without a trailing space.
		if (inword) {
			dst.append(str.substring(wordPos));
		}
		return dst.toString();
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getTrimmedLength() {
		// Length without surrounding whitespace; 0 when text is null, as on the mixed-script and
		// empty paths.
		return text == null ? 0 : text.trim().length();
	}

	@Override
	public void replacePlaceholders(String page, String total) {
		// Both substitutions start from originalText rather than the current text, so calling this
		// again for another page does not build on the previous page's values.
		text = StringUtils.replace2(originalText, "$[page]", page);
		text = StringUtils.replace2(text, "$[total]", total);
		// Cached glyph measurements belong to the old string and are dropped.
		glyphWidths = null;
		glyphPositions = null;
	}

	@Override
	public void resolvePageReference(PageLayout layout, Map<String, String> pageDestinations) {
		String pageReference = getComputedStyle().getStringOr("href", null);
		if (pageReference == null || !pageReference.startsWith("#")) {
			return;
		}

		String anchor = pageReference.substring(1);
		if (layout.isPageCountDeferred()) {
			text = StringUtils.replace2(originalText, PLACEHOLDER, "$[pageref " + anchor + " pageref]$");
		} else {
			String pageNumber = pageDestinations.get(anchor);
			text = StringUtils.replace2(originalText, PLACEHOLDER, pageNumber);
		}
		glyphWidths = null;
		glyphPositions = null;
	}

	/**
	 * The parent supplies a bit mask: bit 1 upper-cases, else bit 2 lower-cases, else bit 4
	 * capitalizes each letter that follows a non-letter, so only the lowest set bit takes effect.
	 * With bit 4, "o'neil-smith" becomes "O'Neil-Smith".
	 */
	private String applyTextTransform(String str) {
		String dst = str;
		int xform = getParent().getTextTransformValue();
		if (xform > 0) {
			if ((xform & 1) != 0) {
				dst = str.toUpperCase();
			} else if ((xform & 2) != 0) {
				dst = str.toLowerCase();
			} else if ((xform & 4) != 0) {
				StringBuilder output = new StringBuilder();
				for (int i = 0; i < str.length(); i++) {
					char ch = str.charAt(i);
					if ((i == 0 || !Character.isLetter(str.charAt(i - 1))) && Character.isLetter(ch)) {
						output.append(Character.toUpperCase(ch));
					} else {
						output.append(ch);
					}
				}
				dst = output.toString();
			}
		}
		return dst;
	}

	/**
	 * One pass over text, where trimStart means whitespace is being swallowed: it starts as passed
	 * in, turns off at the first visible character and, when spaces are not preserved, turns back
	 * on after each emitted space, so "a   b" becomes "a b".
	 */
	private void collapseWhitespace(boolean trimStart) {
		boolean preserveSpaces = false;
		boolean preserveNewlines = false;
		WhiteSpaceMode wsmode = getWhiteSpace();

		// Pre and PreWrap keep spaces and newlines, PreLine keeps only newlines, and Nowrap or any
		// other mode keeps neither; PreWrap and PreLine also ignore the trimStart argument.
		if (wsmode == WhiteSpaceMode.Pre) {
			preserveSpaces = true;
			preserveNewlines = true;
		} else if (wsmode == WhiteSpaceMode.Nowrap) {
			preserveSpaces = false;
			preserveNewlines = false;
		} else if (wsmode == WhiteSpaceMode.PreWrap) {
			preserveSpaces = true;
			preserveNewlines = true;
			trimStart = false;
		} else if (wsmode == WhiteSpaceMode.PreLine) {
			preserveSpaces = false;
			preserveNewlines = true;
			trimStart = false;
		}

		boolean trimLN = false;
		// Inside an InlineBox the initial trim is off; instead, output gathered up to and
		// including the first newline before any visible character is discarded, so "  \n  x" in
		// normal mode becomes "x".
		if (getParent() instanceof InlineBox) {
			trimLN = true;
			trimStart = false;
		}

		StringBuilder o = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (trimStart) {
				if (ch == '\n') {
					if (trimLN) {
						trimLN = false;
						o.setLength(0);
						continue;
					}
					if (!preserveNewlines || i == 0) {
						// skip the line feed when collapsing them or at the very start
						continue;
					}
				} else if (Character.isWhitespace(ch) && ch != '\u3000') {
					continue;
				}
			}

			if (ch == '\n' && trimLN) {
				trimLN = false;
				o.setLength(0);
				continue;
			}

			if (!Character.isWhitespace(ch) || ch == '\u3000') {
				trimStart = false;
				trimLN = false;
			} else {
				// other whitespace becomes a plain space
				if (ch != '\n' || !preserveNewlines) {
					ch = ' ';
				}
				trimStart = !preserveSpaces;
			}
			o.append(ch);
		}

		text = o.toString();
	}

	/**
	 * Removes a single trailing whitespace character, outside Pre and PreWrap, only at a cell
	 * boundary or when previous is null or has no style; "word " becomes "word", but "word  "
	 * keeps one space.
	 */
	public void trimTrailingSpace(DocElement previous, boolean cellBoundary) {
		WhiteSpaceMode wsmode = getWhiteSpace();
		if (wsmode == WhiteSpaceMode.Pre || wsmode == WhiteSpaceMode.PreWrap) {
			return;
		}

		if (cellBoundary || previous == null || previous.getStyle() == null) {
			// drop a single trailing whitespace character
			if (text != null && text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
				text = text.substring(0, text.length() - 1);
			}
		}
	}

	/**
	 * Climbs from this element until some ancestor has a child before the current node, then scans
	 * that parent's earlier children for the nearest non-empty text. It reports a word boundary
	 * when nothing precedes, when a node with an empty tag name is met, when the first preceding
	 * sibling is a BreakElement, or when no earlier text exists; otherwise it checks whether that
	 * text ends in whitespace.
	 */
	private boolean isPrecededBySpace() {
		// look for the nearest preceding sibling's contents up the parent chain
		DocElement anchor = null;
		CellElement node = this;
		ContainerNode parent = getParent();

		while (parent != null) {
			anchor = parent.getChildBefore(node);
			if (anchor != null) {
				break;
			}
			if (parent.getTagName2().isEmpty()) {
				// consider this a word boundary
				return true;
			}
			node = parent;
			parent = parent.getParent();
		}

		if (parent == null || anchor == null || anchor.getTagName2().isEmpty()) {
			return true;
		}

		if (anchor instanceof BreakElement) {
			return true;
		}

		String anchorString = anchor.getText();
		if (anchorString == null || anchorString.length() == 0) {
			// anchor has no text, try the siblings before it
			while ((anchor = parent.getChildBefore(anchor)) != null) {
				if (anchor.getTagName2().isEmpty()) {
					// consider this a word boundary
					return true;
				}
				anchorString = anchor.getText();
				if (anchorString != null && anchorString.length() > 0) {
					// we got our anchor
					break;
				}
			}
		}

		if (anchor == null || anchorString == null || anchorString.length() == 0) {
			return true;
		}

		return Character.isWhitespace(anchorString.charAt(anchorString.length() - 1));
	}

	@Override
	public boolean isRightToLeft() {
		// Set only on the single-script path that survives collapsing; false for TEXT-parent text,
		// split text and discarded elements.
		return this.rightToLeft;
	}

	@Override
	public String getTextAt(int charPos) {
		// charPos is ignored and the whole text is returned.
		return getText();
	}
}
