/*
 * Lays out and paints one run of an element's text, the characters from startIndex up to endIndex,
 * as a box inside a Row. getText slices and caches the run, and measure computes and caches its
 * width. renderText does the drawing. It pushes offsets onto the renderer, may hand the run to the
 * next page, and paints the background, color, link or footnote frames, the glyphs (word by word
 * when spacing is given), an ellipsis on overflow and the text decorations. Each return path pops
 * what it pushed, with one extra pop for a named target and one for a nonzero vertical-align
 * offset.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.StyleTypes.OverflowMode;
import com.melvatro.html.doc.StyleTypes.TextAlign;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.ImageRenderer;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementType;
import com.melvatro.util.TrueTypeMetrics;

import java.awt.BasicStroke;
import java.io.IOException;

public class TextBox extends BaseBox implements Renderer {
	/**
	 * containerWidth is read from the row's parent layer, so form must not be null.
	 */
	public TextBox(Element e, LayoutBox parent, Row form, int startIndex, int endIndex,
			int pos, float baseOffset, boolean spaceAfter, boolean lastInLine) throws IOException {
		super(e);
		setParent(parent);
		this.form = form;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.offset2 = pos;
		this.baseOffset = baseOffset;
		containerWidth = form.getParentLayer().containerWidth;
		this.spaceAfter = spaceAfter;
		this.lastInLine = lastInLine;
		// The CSS height value is rounded to the nearest int, for example 11.6 gives 12.
		rowIndex = (int) (e.getCss().getHeightValue() + 0.5f);
	}

	/**
	 * No indices are set here, so startIndex and endIndex both keep their default 0 and the run is
	 * empty until they are assigned.
	 */
	public TextBox(Element e, LayoutBox parent, Row form, float baseOffset) throws IOException {
		super(e);
		setParent(parent);
		this.form = form;
		this.baseOffset = baseOffset;
		containerWidth = form.getParentLayer().containerWidth;
		spaceAfter = true;
		rowIndex = (int) (e.getCss().getHeightValue() + 0.5f);
	}

	@Override
	public LineBreakResult render(RenderBox.LayoutPhase phase) {
		return LineBreakResult.OK;
	}

	@Override
	public float getXPos() {
		return xPos;
	}

	@Override
	public boolean isPositioned() throws IOException {
		// Empty runs and whitespace-only runs count as positioned.
		if (startIndex == endIndex)
			return true;

		final String text = toString();
		if (text == null || text.trim().length() == 0)
			return true;

		return false;
	}

	@Override
	public int measure(LayoutState state) throws IOException {
		if (element == null || element.getFont() == null)
			return 0;
		// A stored 0 means "not measured", so a run whose width really is 0 is measured again on
		// every call.
		if (cachedMeasure != 0)
			return cachedMeasure;

		// Both branches give the underline bit plus the element's height value, because
		// getColumnCount outside vertical mode computes that same sum.
		final int li = isVerticalMode() ? 
				((getBorderStyleCode() & 1) > 0 ? 1 : 0) + (int) element.getHeightValue()
				: getColumnCount();
		final double height = element.getFontSize() * 1.2;
		// The offset centers a line of 1.2 times the font size in li, for example li 20 and font
		// size 10 give (20 - 12) / 2 = 4.
		final int pos = (int) ((li - height) / 2f);
		return cachedMeasure = pos + (int) element.getFont().measureWidth(state.getFontRenderContext());
	}

	@Override
	public int getColumnCount() throws IOException {
		return isVerticalMode() ? rowIndex : (getBorderStyleCode() & 1) + (int) element.getHeightValue();
	}

	public LineBreakResult renderText(PageRenderer renderer, float spacing, boolean setOffset,
			float pos) throws IOException {
		String text = getText(renderer);
		if (text == null || text.trim().length()  == 0)
			return LineBreakResult.OK;

		// RTL text is reversed char by char, so "abc" becomes "cba", unless an ImageRenderer with
		// complex-script support will shape it.
		if (getElement().isRtl() && 
				(!(renderer instanceof  ImageRenderer) || !getElement().getDocument().getConfig().supportComplexScripts())) {
			int length = text.length();
			char[] array = new char[length];
			for (int i = 0; i < length; i++)
				array[i] = text.charAt(length - i - 1);
			text = new String(array);
		}

		boolean hasNamedTarget = false;
		// A non-inline named target is shifted by its CSS left and top, resolved against
		// containerWidth, and the local flag records that this push needs a matching pop.
		if (hasNamedTarget() && !element.getCss().isInline()) {
			final int left = element.getStyle().getLengthOr("left").resolveLength(containerWidth, element);
			final int top = element.getStyle().getLengthOr("top").resolveLength(containerWidth, element);
			renderer.setOffset(new FloatPoint(left, top));
			hasNamedTarget = true;
		}

		final float vao = getVerticalAlignOffset(renderer);
		boxOffset = new FloatPoint(getLeftExtent(), 0f);
		renderer.setOffset(boxOffset);
		// y is the row's getWidth minus this run's measured width.
		float y = form.getWidth() - measure(renderer);
		// the text does not fit below the current transform: hand it over to the next page
		if (!renderer.isBlank()) {
			// The run goes to the next page when its lower edge would pass the renderer's
			// transform Y. The offsets pushed so far are popped before returning the break result.
			if (getMaxHeight2() < renderer.getTransformY() && (int) (renderer.newOffsetBox().getY() + y - cachedMeasure + 1)
					> (int) renderer.getTransformY()) {

				LineBreakResult lineBreakResult = new LineBreakResult(1, renderer, 0);
				renderer.popBox();
				if (hasNamedTarget() && !element.getCss().isInline())
					renderer.popBox();
				if (vao != 0)
					renderer.popBox();

				return lineBreakResult;
			}
		}
		if (isVerticalMode())
			y = 0f;
		renderer.setOffset(new FloatPoint(0f, y));
		float offset = 0f;
		// The extra justification width is the spacing times the number of spaces, for example 3
		// spaces at spacing 2 give 6. It is added to baseOffset only while the background and the
		// borders are painted.
		if (spacing > 0f && !renderer.isSkipPainting()) {
			final int length = text.length();
			for (int i = 0; i < length; i++) {
				if (text.charAt(i) == ' ')
					offset += spacing;
			}
		}
		final FloatPoint savedOffset = new FloatPoint(xPos, 0f);
		// The background is painted here only when the CSS value is null or in vertical mode,
		// which matches the border getters that return 0 when that value is set.
		if ((element != null && element.getCss() != null && element.getCss().getCssValue() == null) 
				|| isVerticalMode()) {
			renderer.setOffset(savedOffset);
			baseOffset += offset;
			paintBox(renderer);
			baseOffset -= offset;
			renderer.popBox();
		}

		final Color2 color = element.getStyle().getColor2("color", null);
		Color2 cc = null;
		// The previous color is kept in cc so that it can be restored after the text.
		if (color != null) {
			cc = renderer.getColor();
			renderer.renderElement(color);
		}
		renderer.setFont(element.getFont());
		final CssDisplay style = element.getStyle().getCssName("vertical-align");
		if (style != null)
			renderer.setVerticalAlign(style.toString());

		if (renderer.isSkipPainting() || renderer.newOffsetBox().getY() >= vao
				|| renderer.getX() < 0 || getParentBox().isSelfPainted()) {

			float pageBottom = 0;
			if (form != null) {
				try {
					// pageBottom is the width limit for the ellipsis check. The row's checked base
					// offset is used, and the renderer's page bottom when that check throws
					// ForcedTerminationException.
					pageBottom = form.getBaseOffsetChecked();
				} catch (ForcedTerminationException ftx) {
					pageBottom = renderer.getPageBottom();
				}
			} else 
				pageBottom = renderer.getPageBottom();

			renderer.setOffset(new FloatPoint(0f, measure(renderer)));
			final FloatPoint textOffset = renderer.newOffsetBox();

			final int xright = (int) (textOffset.getX() + xPos + getHeight2());
			int linkAdded = 0;
			if (isDestination(renderer) || renderer.isSkipPainting()) {
				final AttributeValue linkTarget = element.getStyle().getAttribute("href");
				// In skip-painting mode a footnote or endnote parent gets only a reference frame
				// and returns early. Its index comes from the "nr" style, and when that is missing
				// the index becomes the negated "index" style, so 3 gives -3, with "Noref" added
				// to the label.
				if (renderer.isSkipPainting() && (getParentBox().getElement().getTag() == ElementType.ENDNOTE
						|| getParentBox().getElement().getTag() == ElementType.FOOTNOTE)) {
					int index = getFootnoteIndex(renderer);
					String note = "";
					if (renderer.isSkipPainting()) {
						index = getParentBox().getElement().getStyle().getInt("nr", -1);
						if (index < 0) {
							note = "Noref";
							index = -1 * getParentBox().getElement().getStyle().getInt("index", 1);
						}
					}
					final String prefix1 = getParentBox().getElement().getTag() == ElementType.ENDNOTE ? "endnoteRef" : "footnoteRef";
					final TextAlign hAlign = element.getAlign();
					final String prefix = prefix1 + (hAlign == null ? "" : " a:" + hAlign + " ");
					renderer.drawFrame(null, getPaint(), getMaxHeight2(), index, getForm(), prefix + note);
					renderer.popBox();
					renderer.popBox();
					renderer.popBox();
					if (hasNamedTarget)
						renderer.popBox();
					if (vao != 0)
						renderer.popBox();
					return LineBreakResult.OK;
				} else if (linkTarget != null && element.getTag() != ElementType.ANCHOR) {
					String title = getTitle((LayoutState) renderer);
					if (title == null)
						title = text;
					renderer.drawLinkBox(linkTarget.toString(), true, title, getPaint(),
							getMaxHeight2(), getFootnoteIndex(renderer), getForm(), null);
					linkAdded = 1;
				} else {
					if (!renderer.isSkipPainting()) {
						final String n = getParentBox().getElement().getTag() != ElementType.NOTE
								&& getParentBox().getElement().getTag() != ElementType.NOTE_BODY ? null : "note";
						renderer.drawFrame(null, getPaint(), getMaxHeight2(), getFootnoteIndex(renderer),
							getForm(), n);
					}
				}
			}
			int cuttoff = 0;
			// Truncation applies only when the width exceeds pageBottom, text-overflow is
			// "ellipsis" and overflow-x is not visible.
			if(getHeight2() > pageBottom) {
				boolean bla = "ellipsis".equals(element.getStyle().getStyle("text-overflow", null));
				if (bla && element.getStyle().getOverflowX() == OverflowMode.OVISIBLE)
					bla = false;
				if (bla) {
					float extra = element.getFont().measureWidth("...", renderer.getFontRenderContext());
					float cut = getHeight2() - pageBottom + extra;
					String chopped = "";
					final int length = text.length();
					// Characters are collected from the end until their width exceeds the overflow
					// plus the width of "...". For example, width 120, pageBottom 100 and an
					// ellipsis width of 9 give cut 29. At least one character is always kept.
					for (int i = length - 1; i >= 0; i--) {
						chopped = chopped + text.charAt(i);
						extra = element.getFont().measureWidth(chopped, renderer.getFontRenderContext());
						if (extra > cut)
							break;
					}
					cuttoff = chopped.length();
					if (cuttoff == length)
						cuttoff--;
				}
			}

			if (cuttoff > 0)
				text = text.substring(0, text.length() - cuttoff);
			int textEnd;
			if (spacing != 0f && !renderer.isSkipPainting()) {
				String temporary = "";
				float localOffset = xPos;
				boolean lastWord = true;
				// Each word is drawn at localOffset, which then moves on by the width of the word
				// plus a space plus spacing. A space at the very end stops the loop without
				// drawing.
				for (int i = 0; i < text.length(); i++) {
					final char c = text.charAt(i);
					if (c != ' ') {
						temporary = temporary + c;
					} else {
						if (i == text.length() - 1)
							break;

						renderer.drawText(temporary, (int) (textOffset.getX() + localOffset), (int) textOffset.getY());
						localOffset += element.getFont().measureWidth(temporary + ' ',
								renderer.getFontRenderContext()) + spacing;
						temporary = "";
						lastWord = false;
					}
				}
				float textIndentOffset;
				// When setOffset is set, pos is positive and there was more than one word, the
				// last word is right-aligned to end at pos, so pos 300 with a 40-wide word draws
				// it at 260.
				if (setOffset && pos > 0f && !lastWord) {
					final float wordWidth = element.getFont().measureWidth(temporary, renderer.getFontRenderContext());
					final float offsetX = pos - wordWidth;
					renderer.drawText(temporary, (int) (textOffset.getX() + offsetX), (int) textOffset.getY());
					textIndentOffset = offsetX + wordWidth;
				} else {
					renderer.drawText(temporary, (int) (textOffset.getX() + localOffset), (int) textOffset.getY());
					textIndentOffset = localOffset + element.getFont().measureWidth(temporary, renderer.getFontRenderContext());
				}
				textEnd = (int) (textOffset.getX() + textIndentOffset);
			} else {
				renderer.drawText(text, (int) (textOffset.getX() + xPos), (int) textOffset.getY());
				if (cuttoff > 0) {
					textEnd = (int) (textOffset.getX() + xPos + element.getFont().measureWidth(text, renderer.getFontRenderContext()));
					// The ellipsis is drawn one unit after the end of the shortened text.
					renderer.drawText("...", textEnd + 1, (int) textOffset.getY());
				} else
					textEnd = (int) (textOffset.getX() + xPos + getHeight2());
			}
			textEnd--;
			// The decoration end is pulled back by the spacing and by the width of a trailing
			// space, so lines do not run under trailing spacing.
			int bloody2 = textEnd - (setOffset && spaceAfter ? (int) spacing : 0);
			final boolean bloody3 = setOffset && text.endsWith(" ");
			if (bloody3)
				bloody2 -= element.getFont().measureWidth(" ", renderer.getFontRenderContext());
			final int borderStyle = getBorderStyleCode();
			// Border style bits are 1 for underline, 2 for line-through and 4 for overline, so
			// code 5 draws an underline and an overline.
			if (borderStyle > 0)
				renderer.setStroke(new BasicStroke(1f));
			// underline
			if ((borderStyle & 1) > 0 && textOffset.getY() > 2) {
				final int lineY = (int) (textOffset.getY() + 2f);
				renderer.drawLine((int) (textOffset.getX() + xPos), lineY, bloody2, lineY);
			}
			// line-through
			if ((borderStyle & 2) > 0) {
				// Line-through sits a third of the max height above the baseline, and overline
				// sits five sixths of it plus 1 above.
				final int lineY = (int) (textOffset.getY() - getMaxHeight() / 3f);
				renderer.drawLine((int) (textOffset.getX() + xPos), lineY, bloody2, lineY);
			}
			// overline
			if ((borderStyle & 4) > 0) {
				final int lineY = (int) (textOffset.getY() - getMaxHeight() * 5f / 6f - 1f);
				renderer.drawLine((int) (textOffset.getX() + xPos), lineY, bloody2, lineY);
			}

			renderer.popBox();
			if ((isDestination(renderer) || renderer.isSkipPainting())
					&& (!renderer.isSkipPainting() || (getParentBox().getElement().getTag() != ElementType.ENDNOTE &&
					getParentBox().getElement().getTag() != ElementType.FOOTNOTE))) {
				// A link opened above is closed here. Otherwise, when painting, the captured
				// footnote index is recorded as a link target.
				if (linkAdded != 0)
					renderer.drawLinkBox(false, getFootnoteIndex(renderer));
				else if (!renderer.isSkipPainting())
					renderer.setLinkTarget(getFootnoteIndex(renderer));
			}
		}
		if (renderer.isSkipPainting()) {
			// Skip-painting mode resets the color to Color2.of(0). Otherwise the color saved in cc
			// is restored.
			if (renderer.getColor() != null 
					&& !renderer.getColor().equals(Color2.of(0)))
				renderer.renderElement(Color2.of(0));
		} else if (cc != null)
			renderer.renderElement(cc);
		renderer.setOffset(savedOffset);
		baseOffset += offset;
		paintBorders(renderer);
		baseOffset -= offset;

		renderer.popBox();
		renderer.popBox();
		renderer.popBox();
		if (hasNamedTarget)
			renderer.popBox();
		if (vao != 0)
			renderer.popBox();
		// The footnote index is cleared so that the next render captures a fresh Y.
		savedFootnoteIndex = -1;
		return LineBreakResult.OK;
	}

	@Override
	public LineBreakResult renderBlock() throws IOException {

		return renderText((PageRenderer) getCanvas(), 0f, false, 0f);
	}

	@Override
	public String toString() {
		return getText(null);
	}

	/**
	 * The argument is not used. The end is clamped to the text length, so with length 5 and
	 * endIndex 8 the slice is substring(startIndex, 5).
	 */
	public String getText(LayoutState out) {
		String text = element.getText();
		if (text == null)
			return null;
		text = cachedText = startIndex == endIndex ? "" : 
			text.substring(startIndex, text.length() < endIndex ? text.length() : endIndex);
		return cachedText;
	}

	/**
	 * endIndex must not exceed the text length here, because unlike getText this method does not
	 * clamp it.
	 */
	public int countSpaces(boolean cutLeadingTrailing) {
		if (startIndex == endIndex)
			return 0;

		final String text = element.getText();
		if (text == null)
			return 0;
		final char[] cc = text.toCharArray();
		int count = 0;
		for (int i = startIndex; i < endIndex; i++) {
			if (cc[i] == ' ')
				count++;
		}
		// isEmpty returns the RTL flag. For RTL text leading spaces are removed from the count,
		// and otherwise trailing ones, so "a b  " counts 3 and becomes 1.
		if (cutLeadingTrailing) {
			if (isEmpty()) {
				for (int i = startIndex; i < endIndex; i++) {
					if (cc[i] == ' ')
						count--;
					else
						break;
				}
			} else {
				for (int i = endIndex - 1; i >= startIndex; i--) {
					if (cc[i] == ' ')
						count--;
					else
						break;
				}
			}
		}
		return count;
	}

	public boolean hasTrailingSpace() {
		final String text = toString();
		if (text == null || startIndex == endIndex)
			return false;

		// In RTL text the visually trailing space is the first character.
		if (element.isRtl())
			return text.startsWith(" ");

		return text.endsWith(" ");
	}

	public int countTrailingSpaces() {
		final String text = toString();
		if (text == null || startIndex == endIndex)
			return 0;

		// The loop counts spaces from the end, so "ab  " gives 2 and "   " gives 3.
		int i = text.length() - 1;
		int count = 0;
		while (i >= 0) {
			if (text.charAt(i--) != ' ')
				return count;
			else
				count++;
		}
		return count;
	}

	@Override
	public StringBuilder describe(int row, int col) {
		// Rows below 5 produce an empty description. Otherwise the quoted text, xPos and
		// baseOffset are appended after describe(col).
		if (row < 5)
			return new StringBuilder();

		final StringBuilder sb = describe(col);
		final String text = toString();
		return new StringBuilder(sb).append("\"").append(text).
				append("\" x=").append(xPos).append(", w=").append(baseOffset).append("\n");
	}

	@Override
	protected int getBorderLeft() throws IOException {
		return element.getCss().getCssValue() != null ? 0 : super.getBorderLeft();
	}

	@Override
	protected int getBorderRight() throws IOException {
		return element.getCss().getCssValue() != null ? 0 : super.getBorderRight();
	}

	@Override
	protected int getBorderTop() throws IOException {
		return element.getCss().getCssValue() != null ? 0 : super.getBorderTop();
	}

	@Override
	protected int getBorderBottom() throws IOException {
		return element.getCss().getCssValue() != null ? 0 : super.getBorderBottom();
	}

	@Override
	public void setWidth(float width) {
		// The given width becomes xPos, the horizontal start used for drawing and decorations.
		this.xPos = width;
	}

	@Override
	public void setForm(Row form) {
		this.form = form;
	}

	/**
	 * Strict mode always yields -1. Otherwise the first call stores the renderer's current Y, and
	 * later calls reuse it until renderText resets it.
	 */
	public int getFootnoteIndex(LayoutState renderer) {
		if (renderer.isStrictMode())
			return -1;

		if (savedFootnoteIndex < 0) 
			savedFootnoteIndex = renderer.getCurrentY();

		return savedFootnoteIndex;
	}

	@Override
	public boolean isEmpty() {
		return element.isRtl();
	}

	private boolean hasNamedTarget(LayoutState state, String text) {
		// && binds before ?:, so true only for a PageRenderer that knows the id.
		return text != null && state instanceof PageRenderer ? 
				((PageRenderer) state).hasId(text) : false;
	}

	@Override
	public boolean isNewPage() {
		final Element element = getElement();
		if (element == null)
			return false;

		// The anchor-name, id and destination-name attributes are checked in order, and the first
		// one the page renderer knows makes this true.
		final AttributeValue value = element.getStyle().getAttribute("melvatro-anchor-name");
		if (value != null && hasNamedTarget(getCanvas(), value.toString())) 
			return true;

		final AttributeValue id = element.getStyle().getAttribute("id");
		if (id != null && hasNamedTarget(getCanvas(), id.toString())) 
			return true;

		final AttributeValue value3 = element.getStyle().getAttribute("melvatro-destination-name");
		if (value3 != null && hasNamedTarget(getCanvas(), value3.toString())) 
			return true;

		return false;
	}

	public int removeSoftHyphen() {
		final String text = element.getText();
		// Only a run that ends in a soft hyphen (U+00AD) is shortened, by one char, and cachedText
		// is cleared. Both paths return 0.
		if (endIndex <= 0 || text.charAt(endIndex - 1) != '\u00ad')
			return 0;

		--endIndex;
		cachedText = null;
		return 0;
	}

	@Override
	public char getFirstChar() {
		String text = toString();
		if (text != null)
			text = text.trim();
		if (text == null || "".equals(text))
			return ' ';

		char c = text.charAt(0);
		// The first char that is not a soft hyphen, whitespace, digit, bracket, '-' or neutral is
		// returned. If there is none, the last char checked is returned, so "(12) abc" gives 'a'
		// and "(12)" gives ')'.
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			if (c != '\u00ad' && !Character.isWhitespace(c) && 
					!Character.isDigit(c) && c != '(' && c != ')' && c != '[' && 
					c != ']' && c != '{' && c != '}' && c != '-' && !TrueTypeMetrics.isNeutral(c))
				return c;
		}
		return c;
	}

	@Override
	public char getLastChar() {
		final String text = toString();
		if (text != null && !"".equals(text))
			return text.charAt(text.length() - 1);
		else
			return (char) -1;
	}

	/**
	 * startIndex and endIndex bound the run inside the element's text, with the start included and
	 * the end excluded.
	 */
	public int startIndex;

	public int endIndex;

	public int offset2;

	public float xPos;

	/**
	 * cachedMeasure is 0 until measure has stored a width.
	 */
	public int cachedMeasure;

	public boolean spaceAfter;

	public boolean lastInLine;

	/**
	 * savedFootnoteIndex is -1 when no index has been captured yet.
	 */
	protected int savedFootnoteIndex = -1;

	/**
	 * cachedText holds the last slice from getText, and removeSoftHyphen clears it.
	 */
	private String cachedText;
}
