/*
 * Lays out and draws one element's inline text. measureWords caches per-word widths and start
 * offsets on the TextElement. computeHeightAt and getWordWidth read that cache to report the
 * widest unbreakable piece or the width of one word. breakLine then cuts the text into
 * InlineFragment pieces that fit a given width, taking CSS white-space, word-wrap/overflow-wrap
 * and word-break into account. getEmptyResult writes the text to the render context, along with
 * its links, anchors, colors, flags and clipping. The cached arrays are shared state: whichever
 * method fills them first decides their contents for the others.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontLayout;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.BoxElement2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.LinearOutput;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import java.io.IOException;
import java.util.StringTokenizer;

public class InlineBox
		extends ElementRenderer {

	/**
	 * Stays -1 until resolveLineIndex copies the render context's current line index. It is then
	 * kept until the context reports a reset.
	 */
	protected int lineIndex = -1;


	public InlineBox(Element node, boolean page) {
		super(node);
	}

	@Override
	public String toString() {
		return "[" + node.getText() + "]";
	}

	@Override
	public int computeHeight(float width) {
		// Offset 0 makes every word of the text count.
		return computeHeightAt(0, width);
	}

	public boolean isBlank() {
		return "".equals(node.getText().trim());
	}

	/**
	 * Fills wordWidths and wordOffsets once: a non-null wordWidths makes later calls return at
	 * once. It only measures when lines break at spaces, that is, when white-space is neither pre
	 * nor nowrap and either word-break is keep-all or neither break-word nor break-all is set.
	 */
	public void measureWords() {
   		if (!(node instanceof TextElement)) return;
		TextElement textNode = (TextElement) node;
		if (textNode.wordWidths != null) return;
   		String rawText = node.getText() ;
		if (rawText == null || rawText.length() == 0) return;

		FontLayout fontLayout = node.getFontLayout();
		if (fontLayout == null) return;

		// Fonts are measured precisely only with no container or an absolutely positioned one.
		boolean precise = getContainer() == null || getContainer().isAbsolutelyPositioned();
		CssStyle.WhiteSpace whiteSpace = node.getWhiteSpace();

		boolean ww = "break-word".equals(((BoxElement2) node).getWordWrap())
				|| "break-word".equals(((BoxElement2) node).getOverflowWrap());
		String wb = ((BoxElement2) node).getWordBreak();
		boolean bbw = "break-all".equals(wb);
		boolean nbw = "keep-all".equals(wb);

		if (whiteSpace == CssStyle.WhiteSpace.Pre || whiteSpace == CssStyle.WhiteSpace.Nowrap  ||
						!(nbw || (!ww && !bbw))) { // word widths are not needed
			return;
		}

		// The default StringTokenizer delimiters are space, tab, newline, carriage return and form
		// feed. Each word's offset is found with indexOf, searching from past the previous word.
		StringTokenizer st = new StringTokenizer(rawText);
		int tokensCount = st.countTokens();
		textNode.wordWidths = new float[tokensCount];
		textNode.wordOffsets = new int[tokensCount];
		int offset = 0;
		for (int i = 0; i < tokensCount; i++) {
			if (!st.hasMoreTokens()) break;
			String word = st.nextToken();
			// Each piece is measured with a slash appended, and the arrays grow by pieces minus
			// one, copying the earlier entries. For example, "usr/local/bin" gives widths for
			// "usr/", "local/" and "bin/" at offsets 0, 4 and 10.
			if (word.length() > 10 && word.indexOf('/') > 0) {
				// long path-like words are split after each slash
				StringTokenizer st1 = new StringTokenizer(word, "/");
				tokensCount += st1.countTokens() - 1;

				float[] wordWidths1 = new float[tokensCount];
				int[] wordOffsets1 = new int[tokensCount];
				for(int i1 = 0; i1 < i; i1++) {
					wordWidths1[i1] = textNode.wordWidths[i1];
					wordOffsets1[i1] = textNode.wordOffsets[i1];
				}
				textNode.wordWidths = wordWidths1;
				textNode.wordOffsets = wordOffsets1;
				while (st1.hasMoreTokens()) {
					String word1 = st1.nextToken();
					textNode.wordWidths[i] = fontLayout.measure(word1 + "/", precise);
					offset = rawText.indexOf(word1, offset);

					textNode.wordOffsets[i] = offset;
					offset += word1.length() + 1;
					i++;
				}
				// The inner loop has already moved i past the last piece, and the outer for will
				// add one more.
				i--; // will be incremented on next cycle
			} else {
				textNode.wordWidths[i] = fontLayout.measure(word, precise);
				offset = rawText.indexOf(word, offset);
				textNode.wordOffsets[i] = offset;
				// The search for the next token starts past this one and one separator.
				offset += word.length() + 1;
			}
		}
	}

	@Override
	public int computeHeightAt(int offset, float width) {
		String rawText = node.getText();
		if (rawText == null || rawText.length() == 0 || offset >= rawText.length()) return 0;
		FontLayout fontLayout = node.getFontLayout();
		if (fontLayout == null) return 0;

		boolean precise = getContainer() == null || getContainer().isAbsolutelyPositioned();

		// For elements that are not TextElements, the widest token in the whole text is used, and
		// offset is ignored.
		if (!(node instanceof TextElement)) {
			float r = 0;
			StringTokenizer st = new StringTokenizer(rawText);
			while (st.hasMoreTokens()) {
				String word = st.nextToken();
				if (word.length() > 10 && word.indexOf('/') > 0) {
					StringTokenizer st1 = new StringTokenizer(word, "/");
					while (st1.hasMoreTokens()) {
						String word1 = st1.nextToken();
						r = Math.max(r, fontLayout.measure(word1 + "/", precise));
					}
				} else {
					r = Math.max(r, fontLayout.measure(word, precise));
				}
			}
			r = (float)Math.ceil(r);
			return (int) r;

		}
		TextElement textNode = (TextElement) node;
		CssStyle.WhiteSpace whiteSpace = node.getWhiteSpace();

		boolean ww = "break-word".equals(node.getStyle().getResolvedString("overflow-wrap" , null))
				|   "break-word".equals(node.getStyle().getResolvedString("word-wrap" , null));
		String wb = ((BoxElement2) node).getWordBreak();
		boolean bbw = "break-all".equals(wb);
		boolean nbw = "keep-all".equals(wb);

		// When a line may break anywhere, the narrowest unit is a single character, estimated with
		// the width of "w".
		if (whiteSpace != CssStyle.WhiteSpace.Pre && whiteSpace != CssStyle.WhiteSpace.Nowrap  &&
				!nbw && (ww || bbw)) { // a line may break at any character
			float r = (float)Math.ceil(fontLayout.measure("w", precise));
			return (int) (r);
		}
		float lesser = 0;
		// Under pre or nowrap the whole text is one unit, cached as a single entry at offset 0.
		// getWordWidth and breakLine later see that same one-entry cache.
		if (whiteSpace == CssStyle.WhiteSpace.Pre || whiteSpace == CssStyle.WhiteSpace.Nowrap  ) {
			if (textNode.wordWidths == null) {
				textNode.wordWidths = new float[1];
				textNode.wordWidths[0] = fontLayout.measure(rawText, precise);
				textNode.wordOffsets = new int[1];
				textNode.wordOffsets[0] = 0;
			}
			lesser = textNode.wordWidths[0];
		} else {
			measureWords();
			for (int i = 0; i < textNode.wordOffsets.length; i++) {
				// Only words starting at or after offset count, so a word that offset falls inside
				// is left out.
				if (textNode.wordOffsets[i] >= offset) lesser = Math.max(lesser, textNode.wordWidths[i]);
			}
		}

		lesser = (float)Math.ceil(lesser);
		return (int) lesser;
	}

	/**
	 * Returns the width of the word starting at offset, plus one space unless it is the last word.
	 * If offset falls inside a word, it measures from offset up to the next word's start, which
	 * takes in the separator. With offsets [0,6] over "hello world", offset 2 measures "llo ". An
	 * offset that matches neither case gives 0.
	 */
	public int getWordWidth(int offset, boolean precise) {
		if (offset < 0 ) return 0;

		float widths[] = null;
		int offsets[] = null;

		if (node instanceof TextElement) {
			TextElement textNode = (TextElement) node;
			measureWords();
			widths = textNode.wordWidths;
			offsets = textNode.wordOffsets;
		}

		float spaceWidth = measureText(" ", precise);
		if (widths == null || offsets == null) {

			// Without a cache, leading spaces are skipped and characters are collected up to the
			// next space.
			String rawText = node.getText();
			if (offset < 0 || rawText == null || rawText.length() == 0 || offset >= rawText.length()) return 0;
			StringBuilder sb = new StringBuilder();
			for (int i = offset; i < rawText.length(); i++) {
					char c = rawText.charAt(i);
					if (c != ' ') sb.append(c);
					else if (sb.length() > 0) break;
			}

			String word = sb.toString();
			float r = node.getFontLayout().measure(word, precise);
			return (int) Math.ceil(r);
		}

		for (int i = 0; i < offsets.length; i++) {
			if (i < offsets.length - 1 && offsets[i] < offset && offsets[i + 1] > offset) {
				String rawText = node.getText();
				return (int) Math.ceil(node.getFontLayout().measure(rawText.substring(offset, offsets[i + 1]), precise));
			} else if (offsets[i] == offset) {
				float r = widths[i] + (i == widths.length - 1 ? 0 : spaceWidth);
				return (int) Math.ceil(r);
			}
		}
		return 0;
	}

	@Override
	public RenderResult layout(WidthPass pass) {
		return RenderResult.DONE;
	}

	private float measureText(String text, boolean precise) {
		// Any width measured without a font layout comes out as 0.
		if (node == null || node.getFontLayout() == null) return 0;
		return node.getFontLayout().measure(text, precise);
	}

	/**
	 * Returns a fragment made of the start, the visible end, the start of the next fragment, the
	 * width, whether the text ran to its end, and whether a newline ended it. The cached word
	 * arrays are read but not filled here.
	 */
	public InlineFragment breakLine(FlexContainer flexRenderer, int beginFrom, float width, boolean precise, Pagination pagination) {
		boolean usesFractionalWidths = pagination.usesFractionalWidths();


		boolean ww = "break-word".equals(((BoxElement2) node).getWordWrap())
				|| "break-word".equals(((BoxElement2) node).getOverflowWrap());
		String wb = ((BoxElement2) node).getWordBreak();
		boolean bbw = "break-all".equals(wb);
		boolean noWrap = false;

		CssStyle.WhiteSpace whiteSpace = node.getWhiteSpace();
		// The precise flag also decides whether spaces around a wrap are dropped, so the pre-style
		// modes turn it off.
		if (whiteSpace == CssStyle.WhiteSpace.Pre) {
			precise = false;
			noWrap = true; //breaking will be done by \n only
		} else if (whiteSpace == CssStyle.WhiteSpace.Nowrap) {
			noWrap = true;
		} else if (whiteSpace == CssStyle.WhiteSpace.PreWrap) {
			precise = false; //uncompress the spaces - disable removing begin and end spaces on wrap
		} else if (whiteSpace == CssStyle.WhiteSpace.PreLine) {
			precise = false; //uncompress the spaces - disable removing begin and end spaces on wrap
		}

		String part = null;
		float r = 0;

		int endAtIn = 0;
		String enteredText = node.getText();
		int len = enteredText.length();

		// A start at or past the end gives an empty, finished fragment.
		if (beginFrom >= len) {
			return new InlineFragment(node, getContainer(), flexRenderer, len, len, len, r, true, false);
		}

		char chars[] = enteredText.toCharArray();

		if (precise) {
			for (int i = beginFrom; i < chars.length; i++) {
				if (chars[i] == ' ') ++beginFrom; else break;
			}
		}

		float widths[] = null;
		int offsets[] = null;

		if (node instanceof TextElement) {
			TextElement textNode = (TextElement) node;
			widths = textNode.wordWidths;
			offsets = textNode.wordOffsets;
		}

		float spaceWidth = measureText(" ", usesFractionalWidths);
		boolean measurementMade = false;
		// A fast test using the cache. If a word starts before beginFrom and the next one after
		// it, the loop stops and the full measurement below runs. If the running total reaches the
		// width, the quick accept below is skipped. With widths [30,40,50], a space width of 5 and
		// a width of 80, the second word brings the total to 80 and stops.
		if (widths != null && offsets != null) {

			float cw = 0;
			for (int i = 0; i < widths.length; i++) {
				if (i < widths.length - 1 && offsets[i] < beginFrom && offsets[i+1] > beginFrom) {
					break;
				} else if (offsets[i] >= beginFrom) {
					cw += widths[i] + (i == widths.length - 1 ? 0 : spaceWidth);
					if (Math.ceil(cw) >= width) {
						measurementMade = true;
						break;
					}
				}
			}
		}

		String rest = null;
		// If the whole rest fits and holds no soft hyphen, it is returned at once: up to the first
		// newline, with the next fragment starting after it, or else to the end.
		if (!measurementMade) {
			rest = enteredText.substring(beginFrom);
			float restWidth = (float) Math.ceil(measureText(rest, usesFractionalWidths));
			if (restWidth <= width && rest.indexOf('\u00AD') < 0) {
				int n = rest.indexOf('\n');
				if (n >= 0) {
					return new InlineFragment(node, getContainer(), flexRenderer, beginFrom, beginFrom + n,
						beginFrom + n + 1, (float) Math.ceil(measureText(rest.substring(0, n), usesFractionalWidths)), false, true);
				} else {
					return new InlineFragment(node, getContainer(), flexRenderer, beginFrom, chars.length,
						chars.length, restWidth, true, false);
				}
			}
		}

		StringBuilder acc = null;
		int safePos = 0;

		// Builds a starting prefix of whole words that fit, so the character loop can resume after
		// it. This is only done when wrapping is allowed and no newline or soft hyphen lies ahead.
		if (!noWrap && enteredText.indexOf('\n',beginFrom) < 0 && enteredText.indexOf('\u00AD',beginFrom) < 0) {
			// precalculate initial acc, for word break styles
			acc = new StringBuilder();

			if (widths != null && offsets != null) {
				int lastSafePos = 0;
				int newPos = 0;

				r = 0;
				for (int i = 0; i < widths.length; i++) {
					if (i < widths.length - 1 && offsets[i] < beginFrom && offsets[i+1] > beginFrom) {
						r = (float) Math.ceil(measureText(enteredText.substring(beginFrom, offsets[i + 1]-1), usesFractionalWidths));
					} else if (offsets[i] >= beginFrom) {
						r = (float) Math.ceil(widths[i]);
					}

					if (r > 0) {
						// With offsets [0,4,9], widths [30,40,50], a space width of 5 and a width
						// of 100, the third word fails at 135. safePos then drops back from 8 to
						// 3, so the prefix is "abc" and the loop re-examines the second word.
						if (r + newPos + spaceWidth >= width) {
							break; //withal longer then the available width
						}
						lastSafePos = safePos;
						if (i < offsets.length -1) safePos = offsets[i+1] - beginFrom - 1;
						else safePos = len - beginFrom;
						newPos += r + spaceWidth; // accumulate width
						r = 0;
					}
				}
				safePos = lastSafePos;
				acc.append(enteredText.substring(beginFrom, beginFrom+safePos));

			} else {  //use the current spliting
				// Splits on single spaces, so safePos advances by word length plus one. After
				// dropping back one word, the trailing separator is removed.
				String text = rest == null ? enteredText.substring(beginFrom) : rest;
				String words[] = text.split(" ");
				int lastSafePos = 0;
				int newPos = 0;
				for (String word : words) {
					r = (float) Math.ceil(measureText(word, usesFractionalWidths));

					if (r + newPos + spaceWidth >= width) {
						break; //withal longer then the available width
					}
					lastSafePos = safePos;
					safePos += word.length() + 1;
					newPos += r + spaceWidth; // accumulate width
				}
				safePos = lastSafePos;
				if (safePos > 0) safePos--;
				acc.append(enteredText.substring(beginFrom, beginFrom+safePos));

			}
		} else acc = new StringBuilder();

		// A non-empty prefix counts as a started word, so the space right after it is a break
		// point. prev gives canBreakBetween the character before the resume point.
		boolean wordStarted = safePos > 0;
		boolean betweenWordsWrap = false;
		boolean lineBreak = false;
		char prev = safePos == 0 ? 0 : chars[beginFrom + safePos - 1];
		for (int i = beginFrom + safePos; i < chars.length; i++) {
			char current = chars[i];

			// Spaces after a word, newlines and soft hyphens are break points. If the text so far
			// is too wide, it is kept only when nothing has fitted yet (skipping the following
			// spaces when precise); otherwise the last part that fitted stands.
			if (current == ' ' && wordStarted || current == '\n' || current == '\u00AD') {
				String candidate = acc.toString();
				float partWidth = (float) Math.ceil(measureText(candidate, usesFractionalWidths));
				if (partWidth > width && !noWrap) {
					if (part == null) {
						++i;
						for (;  precise && i < chars.length; i++) {
							if (chars[i] != ' ') break;
						}
						part = candidate;
						r = partWidth;
						endAtIn = i - beginFrom;
					}
					break;
				}
				// A newline ends the line. The next fragment starts after it and, when precise,
				// after any spaces that follow.
				if (current == '\n') {
					++i;
					for (;  precise && i < chars.length; i++) {
						if (chars[i] != ' ') break;
					}
					part = candidate;
					r = partWidth;
					endAtIn = i - beginFrom;
					lineBreak = true;
					break;
				}
				part = candidate;
				if (i == chars.length - 1) betweenWordsWrap = true;
				// Soft hyphens are never added to the text, and a space that is the final
				// character is left out too.
				if (current != '\u00AD' && (current != ' ' || !betweenWordsWrap)) {
					acc.append(current);
				}
				r = (float) Math.ceil(measureText(acc.toString(), usesFractionalWidths));
				endAtIn = i - beginFrom + 1;
			} else if (i == chars.length - 1) {
				acc.append(current);
				String candidate = acc.toString();
				float partWidth = (float) Math.ceil(measureText(candidate, usesFractionalWidths));
				boolean nothingFitted = part == null;
				if (partWidth <= width || part == null || noWrap) {
					part = candidate;
					r = partWidth;
					endAtIn = i - beginFrom + 1;
					betweenWordsWrap = true;
				}
				if (i > beginFrom
						&& (bbw || (ww && nothingFitted))
						&&  partWidth > width && !noWrap
				) {
					r = (float) Math.ceil(measureText(candidate.substring(0, candidate.length() - 1), usesFractionalWidths));
					endAtIn = i - beginFrom;
					break;
				}

			} else if (TextElement.canBreakBetween(prev, current)) {
				String candidate = acc.toString();
				float partWidth = (float) Math.ceil(measureText(candidate, usesFractionalWidths));
				if (partWidth > width && !noWrap) {
					if (part == null) {
						++i;
						for (;  precise && i < chars.length; i++) {
							if (chars[i] != ' ') break;
						}
						part = candidate;
						r = partWidth;
						endAtIn = i - beginFrom;
					}
					break;
				}

				part = candidate;
				acc.append(current);
				r = (float) Math.ceil(measureText(acc.toString(), usesFractionalWidths));
				endAtIn = i - beginFrom;

			} else {
				acc.append(current);
				wordStarted = true;

				// Cuts before the character that overflows. With 6-pixel characters and a width of
				// 20, "abcd" reaches 24, so the fragment keeps "abc", 18 wide, with endAtIn 3.
				if (i > beginFrom && (bbw || (ww && part == null))) {
					String candidate = acc.toString();
					if ((float) Math.ceil(measureText(candidate, usesFractionalWidths)) > width && !noWrap) {
						r = (float) Math.ceil(measureText(candidate.substring(0, candidate.length() - 1), usesFractionalWidths));
						endAtIn = i - beginFrom;
						break;
					}
				}

			}
			prev = current;
		}

		// Keeps the end inside the text.
		if (beginFrom + endAtIn > chars.length) endAtIn = chars.length - beginFrom;

		// endAt holds the position before any trimming below and becomes the next fragment's
		// start.
		int endAt = beginFrom + endAtIn;
		// Unless the text ran to its end, one trailing whitespace character is left out of the
		// visible end and the width.
		if (!betweenWordsWrap
			&& beginFrom + endAtIn - 1>= 0
			&& Character.isWhitespace(chars[beginFrom + endAtIn - 1])) {

			r = (float) Math.ceil(measureText(
				enteredText.substring(beginFrom, beginFrom + endAtIn - 1), usesFractionalWidths));
			--endAtIn;
		}

		return new InlineFragment(node, getContainer(), flexRenderer, beginFrom, beginFrom + endAtIn,
				endAt, r, betweenWordsWrap, lineBreak);
	}


	@Override
	public StringBuilder toTreeString(int level, int indentSize) {
		// Levels below 5 print nothing.
		if (level < 5) return new StringBuilder();
		final StringBuilder indent = createIndent(indentSize);
		return new StringBuilder(indent).append("\"").append(node.getText()).append("\"\n");
	}

	@Override
	public RenderResult getEmptyResult()
			throws IOException {

		// When the context allows text, the text is emitted with its styling. Otherwise the
		// inherited result is used.
		BaseRenderer2 renderContext = (BaseRenderer2) getRenderContext();

		if (renderContext.isTextAllowed()) {
			String rawText = node.getText();
			CssStyle.WhiteSpace whiteSpace = getContainer().node.getWhiteSpace();
			if (node.isRightToLeft()) {
				// mirror brackets for right-to-left text
				char chars[] = rawText.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					switch (chars[i]) {
						case '(': chars[i]=')'; break;
						case ')': chars[i]='('; break;
						case '[': chars[i]=']'; break;
						case ']': chars[i]='['; break;
						case '{': chars[i]='}'; break;
						case '}': chars[i]='{'; break;
						default : break;
					}
				}
				rawText = new String(chars);
			}

			String href = null;
			CssValue cssHref = node.getStyle().getCssValue("href");
			if (cssHref != null) href = cssHref.toString();
			CssValue idName = node.getStyle().getCssValue("id");
			// An id is registered as an anchor and a destination only the first time it appears.
			if (idName != null && renderContext.isNewAnchor(idName.toString())) {
				renderContext.addAnchor(idName.toString());
				renderContext.addDestination(idName.toString());
			}
			// melvatro-destination-name wins over melvatro-anchor-name. Whichever is found is also
			// added as a destination after the text is written.
			CssValue melvatroName = null;
			melvatroName = node.getStyle().getCssValue("melvatro-destination-name");
			if (melvatroName != null) renderContext.addAnchor(melvatroName.toString());
			else {
				melvatroName = node.getStyle().getCssValue("melvatro-anchor-name");
				if (melvatroName != null) renderContext.addAnchor(melvatroName.toString());
			}

			RgbaColor lastRges = null;
			// The previous background is saved so it can be restored after the text when this node
			// set its own background outside a link.
			RgbaColor preBackground = renderContext.getColor();
			boolean wasALink = false;

			// Outside a link, a node with visible text opens its own link when it has an href, and
			// sets its text color.
			if (!renderContext.isInLink() && hasVisibleText(rawText)) {
				if (href != null) {
					renderContext.addLink(href, true, "", 0.0F, 0f, resolveLineIndex(renderContext), getLanguage(), null);
					wasALink = true;
				}
				RgbaColor color = node.getStyle().getColorOrDefault("color", null);
				renderContext.setTextColor(color);
			}

			// The child count is used as flag bits. When a link was opened, bit 0 and all bits
			// above bit 3 are cleared: 5 becomes 4. The same value is restored after the text.
			int lastValue = getChildCount();
			if (wasALink) {
				lastValue &= 0xE;
			}
			if (lastValue > 0) {
				renderContext.setFlags(lastValue);
			}
			if (renderContext.isInLink() && hasVisibleText(rawText)) {
				RgbaColor c = node.getStyle().getColorOrDefault("color", null);
				renderContext.setTextColor(c);
			}
			RgbaColor bg = node.getStyle().getColorInherited("background-color", null, true);
			renderContext.setBackground(bg);

			// The clip is started and ended under the same test, so the border style must not
			// change between the two.
			if (getLayoutState().getBorderStyle() != node.getInitialState().getInitialBorderStyle()) {
				renderContext.startClip();
			}

			renderContext.setBorderStyle(getLayoutState().getBorderStyle(), false);
			renderContext.setFontLayout(node.getFontLayout());

			if (renderContext.isInLink()) {
				CssKeyword value = node.getStyle().getCssName("vertical-align");
				if (value != null) renderContext.setVerticalAlign(value.toString());
			}

			if (hasVisibleText(rawText) && (renderContext.isInLink() && href != null)) {
				renderContext.addLink(href, true, "", 0.0F, 0f, resolveLineIndex(renderContext), getLanguage(), null);
				wasALink = true;
			}
			// Preformatted text with newlines goes out line by line. Inside a link each line gets
			// a trailing space and a newLine call. Other non-linear outputs join the lines with
			// spaces. LinearOutput takes the raw text. Empty lines are dropped.
			if ((whiteSpace == CssStyle.WhiteSpace.Pre || whiteSpace == CssStyle.WhiteSpace.PreWrap) && rawText.indexOf('\n') >= 0) {
				if (renderContext.isInLink()) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < rawText.length(); i++) {
						char c = rawText.charAt(i);
						if (c == '\n') {
							if (sb.length() > 0) {
								sb.append(" ");
								renderContext.addText(sb.toString(), 0, 0);
								renderContext.newLine();
							}
							sb.setLength(0);
						} else {
							sb.append(c);
						}
					}
					if (sb.length() > 0) {
						renderContext.addText(sb.toString(), 0, 0);
					}
				} else if (!(renderContext instanceof LinearOutput)){
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < rawText.length(); i++) {
						char c = rawText.charAt(i);
						if (c == '\n') {
							if (sb.length() > 0) {
								sb.append(" ");
								renderContext.addText(sb.toString(), 0, 0);
							}
							sb = new StringBuilder();
						} else {
							sb.append(c);
						}
					}
					if (sb.length() > 0) {
						renderContext.addText(sb.toString(), 0, 0);
					}
				} else {
					renderContext.addText(rawText, 0, 0);
				}
			} else {
				renderContext.addText(rawText, 0, 0);
			}

			if (getLayoutState().getBorderStyle() != node.getInitialState().getInitialBorderStyle()) {
				renderContext.endClip();
			}

			if (wasALink) {
				// Closes the link with the same cached line index used to open it.
				renderContext.endLink(true, resolveLineIndex(renderContext));
			}

			if (lastValue > 0) {
				renderContext.restoreFlags(lastValue);
			}
			if (melvatroName != null) renderContext.addDestination(melvatroName.toString());

			if (bg != null && preBackground != null && !renderContext.isInLink()) {
				renderContext.setBackground(preBackground);

			}


			return RenderResult.DONE;
		}

		return super.getEmptyResult();
	}

	private boolean hasVisibleText(String str) {
		// A no-break space counts as invisible, like whitespace.
		if (str == null) return false;
		str = str.trim();
		if (str.length() == 0) return false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c != '\u00A0' && !Character.isWhitespace(c)) return true;
		}
		return false;
	}

	public int resolveLineIndex(Pagination renderContext) {
		// A suppressed context gives -1 without touching the cached index.
		if (renderContext.isSuppressed()) return -1;
		if (lineIndex < 0 || renderContext.isReset()) {
			lineIndex = renderContext.getLineIndex();
		}
		return lineIndex;
	}

}
