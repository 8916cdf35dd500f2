/*
 * Lays out and paints a list item's marker, which is a numbered text label, a disc, circle or
 * square glyph, or a cached bullet image, beside the item's content. render resolves the image and
 * label and sizes markerWidth after the base layout. renderBlock reads that state (returnObject,
 * markerText, markerWidth) to draw the marker outside or inside the content, relative to an offset
 * box taken from the PageRenderer. AlphaNumeral and RomanNumeral turn a zero- or one-based list
 * number into letters or roman numerals, and describe prints a compact text form of the same
 * marker choice.
 */
package com.melvatro.html.doc.render;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;

/**
 * Marker state is set by render and only read by renderBlock and describe, so drawing reflects the
 * last render call.
 */
public final class ListItemRenderer extends LayoutBox2
{

	/**
	 * Language and alt/title text passed to drawImageLink for bullet images.
	 */
	private static final String LANGUAGE        = "en-US";
	private static final String BULLET_IMAGE_TEXT = "list bullet image";

	/**
	 * Label for numbered types, with a trailing dot (or a leading one in right-to-left roots); set
	 * only when no bullet image was resolved.
	 */
	public String markerText;
	/**
	 * Bullet image from list-style-image, kept only when the cache reports it as cached; when set
	 * it is drawn instead of a text or glyph marker.
	 */
	public com.melvatro.cache.img.CachedImage returnObject;
	/**
	 * Index taken from the layout state on first use in getStartIndex; -1 means none has been
	 * taken yet.
	 */
	protected int markerIndex = -1;

	public ListItemRenderer(com.melvatro.html.doc.elements.Element element)
	{
		super(element);
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult render(Box.LayoutPhase phase) throws IOException
	{
		String image = element == null ? null : element.getDocument().getStringValue("list-style-image", null);
		if (image != null) {
			// Image lookup failures are swallowed, so the item falls back to a text or glyph
			// marker.
			try {
				com.melvatro.cache.img.CachedImage ro = element.getContext().getImageCache().getImage(image);
				if (ro != null && !ro.isNotCached()) {
					returnObject = ro;
				}
			} catch (com.melvatro.cache.img.ImageException e) {}
		}
		com.melvatro.css.CssValue type = element == null ? null : element.getDocument().getAttributeValue("list-style-type");
		// Glyph types and none carry no numeric label; every other type, including an unset one,
		// is numbered.
		boolean markerless = type == com.melvatro.css.CssKeywords.DISC  || type == com.melvatro.css.CssKeywords.CIRCLE || type == com.melvatro.css.CssKeywords.SQUARE || type == com.melvatro.css.CssKeywords.NONE;
		if (!markerless) {
			// An explicit value attribute overrides the container's running number; nn is
			// zero-based, so value="3" gives nn 2 and the labels "3." for decimal, "c." for
			// lower-alpha and "iii." for lower-roman.
			int val = element.getDocument().getIntValue("value", -1);
			int nn = 0;
			if (val >= 0) {
				nn = (short) (val - 1);
			} else {
				// This cast requires a numbered item's element to be a ContainerElement.
				nn = ((com.melvatro.html.doc.elements.ContainerElement) element).getListNumber();
			}
			if (returnObject == null) {
				// An unset type is numbered like decimal.
				if (type == null) {
					markerText = "" + (nn + 1);
				} else if (type == com.melvatro.css.CssKeywords.LOWER_ALPHA || type == com.melvatro.css.CssKeywords.LOWER_LATIN) {
					markerText = new AlphaNumeral(nn, true).toString();
				} else if (type == com.melvatro.css.CssKeywords.UPPER_ALPHA || type == com.melvatro.css.CssKeywords.UPPER_LATIN) {
					markerText = new AlphaNumeral(nn, false).toString();
				} else if (type == com.melvatro.css.CssKeywords.LOWER_ROMAN || type == com.melvatro.css.CssKeywords.LOWER_ROMAN_ALT) {
					markerText = new RomanNumeral(nn + 1).toString().toLowerCase();
				} else if (type == com.melvatro.css.CssKeywords.UPPER_ROMAN || type == com.melvatro.css.CssKeywords.UPPER_ROMAN_ALT) {
					markerText = new RomanNumeral(nn + 1).toString();
				} else if (type == com.melvatro.css.CssKeywords.DECIMAL) {
					markerText = "" + (nn + 1);
				} else if (type == com.melvatro.css.CssKeywords.NONE) {
					markerText = null;
				}
				if (markerText != null) {
					// In right-to-left roots the dot is prefixed, so "3" becomes ".3".
					if (element.getRoot().isRtl()) {
						markerText = "." + markerText;
					} else {
						markerText += ".";
					}
				}
			}
		}
		// Base layout runs first; markerWidth is sized afterwards, and only while it is still
		// zero.
		com.melvatro.html.doc.render.to.LineBreakResult state = super.render(phase);
		if (markerWidth == 0 && getParent() != null) {
			LayoutBox box = getParent().getChildBox(this);
			// Width comes from the image height, a quarter of the content height for glyphs, or
			// the line height for text labels, and only when the parent has no box for this child
			// or that box is block-displayed; computeWidth runs in every case.
			if (box == null || box.getStyle().getDisplay() == com.melvatro.css.CssKeywords.BLOCK) {
				if (returnObject != null) {
					try {
						int height = returnObject.getHeight();
						markerWidth = Math.max(markerWidth, height);
					} catch (com.melvatro.cache.img.ImageException e) {
					}
				} else if (markerless) {
					markerWidth = Math.max(markerWidth, getContentHeight() / 4.0F);
				} else {
					markerWidth = Math.max(markerWidth, getStyle().getLineHeight());
				}
			}
			computeWidth((int) markerWidth);
		}
		return state;
	}

	@Override
	public com.melvatro.html.doc.render.to.LineBreakResult renderBlock() throws IOException
	{
		com.melvatro.html.doc.render.to.PageRenderer renderer = (com.melvatro.html.doc.render.to.PageRenderer) getCanvas();
		com.melvatro.css.CssValue type = null;
		com.melvatro.css.CssValue pos = null;
		// Detached items draw nothing and let layout continue.
		if (element == null || element.getParent() == null) {
			return com.melvatro.html.doc.render.to.LineBreakResult.CONTINUE_FROM;
		}
		renderer.setTextFlags(getElement().isPreformatted(), false);
		// An empty item is tagged "rtl" as well as a right-to-left one.
		String rtl = (isEmpty() || element.isRtl()) ? "rtl" : null;
		if (canShowTitle(renderer)) {
			type = element == null ? null : element.getDocument().getAttributeValue("list-style-type");
			// The second argument is true only for numbered types.
			renderer.drawListItem(0, (type == com.melvatro.css.CssKeywords.DISC || type == com.melvatro.css.CssKeywords.CIRCLE || type == com.melvatro.css.CssKeywords.SQUARE || type == com.melvatro.css.CssKeywords.NONE) == false, 
					null, 0, getTitle(renderer), baseOffset, markerWidth, null, getLang(), rtl, false);
		}
		com.melvatro.html.doc.render.to.LineBreakResult state = super.renderBlock();
		renderer.setStyleContext(styleContext);
		float h = 0;
		// h is the first row's height; it feeds the fit check below and offsets the text label's
		// y.
		if (lines != null && lines.isEmpty() == false) {
			h = lines.get(0).bounds.getHeight();
		}
		// If the renderer is not complete and the first row would run past the available width
		// from the current top offset, the item is dropped without a marker. Example: top offset
		// 100, h 20 and available 115 give 121 > 115.
		if (!renderer.isComplete() && renderer.getTopOffset() + h + 1 > renderer.getAvailableWidth()) {
			if (canShowTitle(renderer)) {
				renderer.closeBlock(null, false);
			}
			renderer.popBox();
			return com.melvatro.html.doc.render.to.LineBreakResult.OK;
		}
		// All marker coordinates below are relative to this offset box.
		final com.melvatro.html.doc.util.FloatPoint offset = renderer.newOffsetBox();
		final boolean rtl_cls = element.getRoot().isRtl();
		type = element == null ? null : element.getDocument().getAttributeValue("list-style-type");
		pos = element == null ? null : element.getDocument().getAttributeValue("list-style-position");
		boolean markerless = type == com.melvatro.css.CssKeywords.DISC || type == com.melvatro.css.CssKeywords.CIRCLE || type == com.melvatro.css.CssKeywords.SQUARE || type == com.melvatro.css.CssKeywords.NONE;
		if (canShowTitle(renderer)) {
			renderer.drawListItem(-2, !markerless, null, 0, getTitle(renderer), baseOffset, markerWidth, null, getLang(), rtl, false);
		}
		if (returnObject != null) {
			// Outside images are limited in height to the element's width value, keeping the
			// aspect ratio. Example: a 40x20 image with width value 10 gives ratio 0.5, h2 10 and
			// w 20. The image sits 6 pixels beyond border and padding on the leading side, centred
			// on the element's height.
			if (pos != com.melvatro.css.CssKeywords.INSIDE) try {
				int w = returnObject.getWidth(), h2 = returnObject.getHeight();
				float ratio = 1f;
				if (w > 0) {
					ratio = (float) h2 / w;
				}
				if (h2 > element.getWidthValue()) {
					h2 = (int) element.getWidthValue();
					w = (int) (h2 / ratio);
				}
				int x = rtl_cls ? (int) ((offset.getX()) + getHeight2() + 6 + getBorderRight() + getPaddingRight()) : (int) (offset.getX() - 6 - getBorderLeft() - getPaddingLeft() - w);
				int y = (int) (offset.getY() + (element.getHeight() - h2) / 2.0F);
				if (returnObject != null) {
					renderer.drawImageLink(returnObject, x, y, w, h2, getStartIndex(renderer), BULLET_IMAGE_TEXT, BULLET_IMAGE_TEXT, LANGUAGE, null, canShowTitle(renderer));
				}
			} catch (com.melvatro.cache.img.ImageException e) {}
		} else {
			int id2 = -1;
			if (canShowTitle(renderer)) {
				// The id reserved here is the one endBlock closes below.
				id2 = renderer.getNextIndex();
				renderer.openBlock(null, hasMarker(), getMaxHeight2(), id2, getLang(), rtl);
			}
			if (!markerless) {
				if (markerText != null && pos != com.melvatro.css.CssKeywords.INSIDE) {
					// y is the style width plus the first row's height below the offset top. In
					// LTR the label's right edge ends 7 pixels plus left border and padding before
					// the offset. Example: offset x 50, border 1, padding 2 and label width 12
					// give shift 10 and x 28.
					int w = (int) (element != null ? (int) element.getStyle().getWidth(renderer.getSectionWidth()) : 10);
					w += h;
					int mt = (int) element.getStyle().measureText(markerText, renderer.getSectionWidth());
					int shift = 7 + getBorderLeft() + getPaddingLeft();
					renderer.setFont(element.getStyle());
					renderer.drawTextAt(markerText, rtl_cls ? offset.getX() + getHeight2() + shift : offset.getX() - shift - mt, offset.getY() + w);
				}
			} else if (pos != com.melvatro.css.CssKeywords.INSIDE) {
				// Outside glyphs get no baseline shift.
				drawMarker(renderer, pos, offset, 0, type);
			}
			if (canShowTitle(renderer)) {
				renderer.endBlock(id2);
			}
		}
		if (pos == com.melvatro.css.CssKeywords.INSIDE) {
			// Inside markers are moved by the baseline row's offset, shs.
			float shs = 0;
			Row row = getBaselineBox();
			if (row != null) {
				shs = row.getOffset();
			}
			if (returnObject != null) try {
				int w = returnObject.getWidth(), h2 = returnObject.getHeight();
				float ratio = 1f;
				if (w > 0) {
					ratio = (float) h2 / w;
				}
				if (h2 > element.getWidthValue()) {
					h2 = (int) element.getWidthValue();
					w = (int) (h2 / ratio);
				}
				// Inside images start at text-indent plus shs in LTR, or end at getHeight2() less
				// left border, padding and indent in RTL.
				int indnt = element.getDocument().getIntValue("text-indent", 0);
				int x = rtl_cls ? (int) ((offset.getX()) + getHeight2() - 1 - getBorderLeft() - getPaddingLeft() - w - indnt) : (int) (offset.getX() + indnt + shs);
				int y = (int) (offset.getY() + (element.getHeight() - h2) / 2.0F);
				if (returnObject != null) {
					renderer.drawImageLink(returnObject, x, y, w, h2, getStartIndex(renderer), BULLET_IMAGE_TEXT, BULLET_IMAGE_TEXT, LANGUAGE, null, canShowTitle(renderer));
				}
			} catch (com.melvatro.cache.img.ImageException e) {}
			else if (!markerless && markerText != null) {
				// Inside text labels reuse the outside formula and add shs only in LTR.
				int w = (int) (element != null ? (int) element.getStyle().getWidth(renderer.getSectionWidth()) : 10);
				w += h;
				int mt = (int) element.getStyle().measureText(markerText, renderer.getSectionWidth());
				int shift = 7 + getBorderLeft() + getPaddingLeft();
				renderer.setFont(element.getStyle());
				renderer.drawTextAt(markerText, rtl_cls ? offset.getX() + getHeight2() + shift : offset.getX() - shift - mt + shs, offset.getY() + w);
			} else {
				// Glyphs, and numbered types without a label, go to drawMarker, which draws
				// nothing when getMarkerIndex gives -1.
				drawMarker(renderer, pos, offset, shs, type);
			}
		}
		renderer.popBox();
		// These two closeBlock calls run under the same canShowTitle test as the two drawListItem
		// calls.
		if (canShowTitle(renderer)) {
			renderer.closeBlock(null, false);
			renderer.closeBlock(null, false);
		}
		return state;
	}

	@Override
	public int measure(com.melvatro.html.doc.render.to.LayoutState renderer)
	{
		return 0;
	}

	private void drawMarker(com.melvatro.html.doc.render.to.PageRenderer renderer, com.melvatro.css.CssValue pos, com.melvatro.html.doc.util.FloatPoint offset, float shs, com.melvatro.css.CssValue type) throws IOException
	{
		int indnt = element.getDocument().getIntValue("text-indent", 0);
		
		// A choice of -1 draws nothing.
		final int choice = getMarkerIndex(type);
		final boolean rtl = element.getRoot().isRtl();
		if (choice >= 0) {
			// size is the glyph's vertical offset: two fifths of the element height in integer
			// arithmetic plus the first row's height. Example: height 25 and row 18 give 10 + 18 =
			// 28.
			float size = 9;
			if (element != null) {
				size = (int) element.getHeight();
				size = (int) size * 2 / 5;
			}
			if (lines != null && lines.isEmpty() == false) {
				final Row r = lines.get(0);
				size += r.bounds.getHeight();
			}
			// sz is the glyph side, a quarter of the content height. Outside glyphs sit 10 pixels
			// plus border and padding before the content, and inside ones sit sz plus text-indent
			// into it.
			int sz = (int) (getContentHeight() / 4.0F);
			int x = rtl ? (pos == com.melvatro.css.CssKeywords.INSIDE ? (int) (offset.getX() + getHeight2() - sz - indnt) : (int) (offset.getX() + getHeight2() + 10 + getBorderRight() + getPaddingRight())) :
				(pos == com.melvatro.css.CssKeywords.INSIDE ? (int) (offset.getX() + sz + indnt) : (int) (offset.getX() - 10 - getBorderLeft() - getPaddingLeft() - sz));
			int xx = (int) (x + shs);
			int yy = 0;
			if (pos == com.melvatro.css.CssKeywords.INSIDE) {
				yy +=3;
			}
			// The stroke width is saved and restored around a 1-pixel stroke, and the antialias
			// hint around the disc and circle draws, so later drawing keeps the renderer's
			// settings.
			float strokeW = renderer.getStrokeWidth();
			renderer.setStroke(new BasicStroke(1));
			if (choice == 0) {
				Object hints = renderer.getHint(RenderingHints.KEY_ANTIALIASING);
				renderer.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
				renderer.fillRectF(xx, (int) (offset.getY() + size + yy), sz, sz);
				
				renderer.setHint(RenderingHints.KEY_ANTIALIASING, hints);
			} else if (choice == 1) {
				Object hints = renderer.getHint(RenderingHints.KEY_ANTIALIASING);
				renderer.setHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				renderer.drawLineF(xx, (int) (offset.getY() + size + yy), sz, sz);
				renderer.setHint(RenderingHints.KEY_ANTIALIASING, hints);
			} else if (choice > 1) {
				// Squares are one pixel larger and drawn without changing antialiasing.
				sz++;
				renderer.fillRect(xx, (int) (offset.getY() + size + yy), sz, sz);
			}
			renderer.setStroke(new BasicStroke(strokeW));
		}
	}

	// 0 = disc, 1 = circle, 2 or more = square, -1 = no marker; without a type the list nesting depth decides
	private int getMarkerIndex(com.melvatro.css.CssValue type)
	{
		int n = -1;
		// Example: a parent ul gives 0 (disc), ul inside li inside ul gives 1, and three levels
		// give 2 (square). The walk stops at the first ancestor that is not li, ol or ul, and n
		// stays -1 if the parent itself is none of them.
		if (type == null) {
			com.melvatro.html.doc.elements.Element p = getParent().element;
			while (p != null) {
				com.melvatro.html.parser.ElementFlags e = p.getTag();
				if (e == com.melvatro.html.doc.css.Tags.LI || e == com.melvatro.html.doc.css.Tags.OL || e == com.melvatro.html.doc.css.Tags.UL) {
					if (e == com.melvatro.html.doc.css.Tags.UL || e == com.melvatro.html.doc.css.Tags.OL) {
						n++;
					}
				} else {
					break;
				}
				p = p.getParent();
			}
			return n;
		}
		if (type == com.melvatro.css.CssKeywords.DISC) {
			n = 0;
		} else if (type == com.melvatro.css.CssKeywords.CIRCLE) {
			n = 1;
		} else if (type == com.melvatro.css.CssKeywords.SQUARE) {
			n = 2;
		} else if (type == com.melvatro.css.CssKeywords.NONE) {
		}
		return n;
	}

	@Override
	public StringBuilder describe(int flags, int n) throws IOException
	{
		com.melvatro.css.CssValue type = element == null ? null : element.getDocument().getAttributeValue("list-style-type");
		com.melvatro.css.CssValue pos = element == null ? null : element.getDocument().getAttributeValue("list-style-position");
		boolean markerless = type == com.melvatro.css.CssKeywords.DISC || type == com.melvatro.css.CssKeywords.CIRCLE || type == com.melvatro.css.CssKeywords.SQUARE || type == com.melvatro.css.CssKeywords.NONE;
		// Bit 8 of flags puts a one-line marker summary before the inherited description: "|" in
		// front for inside, "%" for an image, the label for outside text markers, "*", "o" or "#"
		// for glyphs, and "|" after for outside. Example: an outside disc gives "*|".
		if ((flags & 8) > 0) {
			StringBuilder sb = indent(n);
			StringBuilder esb1 = new StringBuilder(sb);
			if (pos == com.melvatro.css.CssKeywords.INSIDE) {
				esb1.append("|");
			}
			if (returnObject != null) {
				esb1.append("%");
			} else if (!markerless) {
				if (markerText != null && pos != com.melvatro.css.CssKeywords.INSIDE) {
					esb1.append(markerText);
				}
			} else {
				int choice = getMarkerIndex(type);
				if (choice == 0) {
					esb1.append('*');
				} else if (choice == 1) {
					esb1.append('o');
				} else if (choice > 1) {
					esb1.append('#');
				}
			}
			if (pos == com.melvatro.css.CssKeywords.OUTSIDE) {
				esb1.append("|");
			}
			esb1.append('\n');
			esb1.append(super.describe(flags, n));
			return esb1;
		}
		return super.describe(flags, n);
	}

	@Override
	protected boolean hasOverflow()
	{
		return true;
	}

	public int getStartIndex(com.melvatro.html.doc.render.to.LayoutState state)
	{
		// In normal mode no index is used; otherwise the first call takes the next index and later
		// calls reuse it, so both image draws share one index.
		if (state.isNormalMode()) {
			return -1;
		}
		if (markerIndex < 0) {
			markerIndex = state.getNextIndex();
		}
		return markerIndex;
	}

	public static class AlphaNumeral
	{
		private final int value;

		private final boolean lowerCase;

		private static final int ALPHABET_SIZE = 'z' - 'a' + 1;

		public AlphaNumeral(int value, boolean lowerCase)
		{
			// The accepted range is 0 to 26^3 = 17576, with 0 meaning "a".
			if (value < 0) {
				throw new NumberFormatException("Value of AlphaNumeral must be positive.");
			}
			if (value > ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE) {
				throw new NumberFormatException("Maximum number of list items "
						+ (ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE) + " is exceeded.");
			}
			this.value = value;
			this.lowerCase = lowerCase;
		}

		@Override
		public String toString()
		{
			String result = "";

			// Bijective base 26: 0 to 25 give one letter, 26 to 701 give two (26 is "aa" and 701
			// is "zz"), and 702 upward gives three (702 is "aaa").
			if (value < ALPHABET_SIZE) {
				result += (char) ('a' + value);
			} else if (value < ALPHABET_SIZE * (ALPHABET_SIZE + 1)) {
				int last = value % ALPHABET_SIZE;
				int first = value / ALPHABET_SIZE - 1;
				result += (char) ('a' + first);
				result += (char) ('a' + last);
			} else {
				int last = value % ALPHABET_SIZE;
				int mid = (value / ALPHABET_SIZE - 1) % ALPHABET_SIZE;
				int first = (value - ALPHABET_SIZE) / (ALPHABET_SIZE * ALPHABET_SIZE) - 1;
				result += (char) ('a' + first);
				result += (char) ('a' + mid);
				result += (char) ('a' + last);
			}

			return !lowerCase ? result.toUpperCase() : result;
		}
	}

	public static class RomanNumeral
	{
		
		private final int value;
		/**
		 * Values and symbols in descending order, including subtractive pairs such as 900/CM, for
		 * greedy conversion.
		 */
		private static int[] VALUES;
		static {
			int[] list = {1000, 900, 500, 400, 100,90,50,40,10,9,5,4,1};
			VALUES = list;
		}
		private static String[] SYMBOLS ;
		static {
			String[] list = {
					"M","CM","D","CD","C","XC","L","XL","X","IX","V","IV","I"
					};
			SYMBOLS = list;
		}
		
		public RomanNumeral(int value) {
			// The accepted range is 1 to 3999.
			if (value < 1) {
				throw new NumberFormatException("Value of RomanNumeral must be positive.");
			}
			if (value > 3999) {
				throw new NumberFormatException("Maximum number of list items "
						+ 3999 + " is exceeded.");
			}
			this.value = value;
		}
		
		@Override
		public String toString() {
			String result="";
			int n = value;
			// Greedy subtraction: 1994 takes M, CM, XC and IV to give MCMXCIV.
			for(int i=0; i < VALUES.length; i++) {
				while(n >= VALUES[i]) {
					result += SYMBOLS[i];
					n -= VALUES[i];
				}
			}
			return result;
		}
		
	}
}
