package com.melvatro.html.doc.elements;

import com.melvatro.Constants;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Leaf element in DOM holding textual data.<br>
 * Text that mixes several language groups is split into several ContentElements
 * under the same parent.
 */
public final class ContentElement extends LeafElement {

	/*
	 * Placeholder in the text that is replaced by page references
	 */
	public static final String PLACEHOLDER = "XxYy84";

    private String text;
    public final String originalText;

    public float[] widths;
    public int[] offsets;
    private boolean rtl;

    /**
     * Constructs this, parsing style from context.<br>
     * This ContentElement becomes child of supplied element. 
     * @param parent element
     * @param tag
     * @param content
     * @param context for styles
     * @throws IOException
     */
    public ContentElement(final ContainerElement parent,
            final HtmlElement tag, final String content,
            final DocumentContext context, final ContentElement prevElement) throws IOException {
        this(parent, tag, null, content, context, prevElement);
    }

    /**
     * Constructs this, using supplied style.
     * This ContentElement becomes child of supplied element.
     * @param parent
     * @param tag
     * @param style
     * @param content
     * @param context
     * @throws IOException
     */
    public ContentElement(final ContainerElement parent,
            final HtmlElement tag, final CssStyle style,
            final String content, final DocumentContext context,
            final ContentElement prevElement) throws IOException {
    	this(parent, tag, style, content, context, prevElement, false);
    }

    public ContentElement(final ContainerElement parent,
    		final HtmlElement tag, final CssStyle newStyle,
    		final String content, final DocumentContext context,
    		ContentElement prevElement, boolean split) throws IOException {
    	super(parent, newStyle != null ? newStyle : parent.getStyleFor(context),
    			tag, context);

    	if (parent.getTag() == ElementKind.RAW) {
    		this.text = content;
    		originalText = content;
    		return;
    	}

    	final boolean rtlScript = FontCache.isRtlScript(content);
    	if (FontCache.hasMultipleLanguageGroups(content, rtlScript)) {
    		parent.removeChild(this);

    		// one sibling element per language group
    		for (FontCache.TextRun spec : FontCache
    				.splitStringByLanguageGroups(content, rtlScript)) {
    			prevElement = (new ContentElement(parent, ElementKind.CONTENT, spec.text, context,
					prevElement));
    		}
    		originalText = content;

    		return;
    	}

    	// apply 'text-transform', if specified
    	this.text = applyTextTransform(content);

    	if (!split) {
    		final List spcaps = splitSmallCaps();
    		if( spcaps != null && spcaps.size() > 1 ) {
    			originalText = content;
    			return;
    		}
    	}
    	
    	boolean leadingSpace = true;
    	if (prevElement != null) {
    		final String prevContent = prevElement.getText();
    		if (prevContent != null && prevContent.length() > 0
    				&& Character.isWhitespace(prevContent.charAt(prevContent.length() - 1))
    				&& prevElement.getWhiteSpace() != CssStyle.WhiteSpace.Pre && prevElement.getWhiteSpace() != CssStyle.WhiteSpace.PreWrap) {
    			leadingSpace = true;
    		} else {
    			leadingSpace = false;
    		}
    	}

    	collapseWhitespace(leadingSpace);

    	// skip invisible (empty) elements
    	if (getText().length() == 0) {
    		parent.removeChild(this);
    		originalText = null;
    		return;
    	}

    	rtl = rtlScript;
    	if (rtl || this.getRoot().isRtl()) {
    		getRoot().setRtlText(true);
    		BidiText bidiReorder = new BidiText(text, rtl);
    		text = bidiReorder.reorder();
    		if (rtl) {
    			// reverse visual order for single language RTL
    			int len = text.length();
    			char[] out = new char[len];
    			for (int i = 0; i < len; i++) {
    				out[i] = text.charAt(len - i - 1);
    			}
    			text = new String(out);
    		}
    	}

    	boolean rpl = false;
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    		case '\u0218':
    		case '\u0219':
    		case '\u021A':
    		case '\u021B':
    			rpl = true;
    			break;
    		}
    		if (rpl)
    			break;
    	}

    	// comma-below letters fall back to cedilla forms if the font lacks them
    	if (rpl && !getFont().canDisplay(text)) {
    		StringBuilder sb = new StringBuilder();
    		for (int i = 0; i < text.length(); i++) {
    			char c = text.charAt(i);
    			switch (c) {
    			case '\u0218':
    				sb.append('\u015E');    			
    				break;
    			case '\u0219':
    				sb.append('\u015F');    			
    				break;
    			case '\u021A':
    				sb.append('\u0162');    			
    				break;
    			case '\u021B':
    				sb.append('\u0163');    			
    				break;
    				default:
    					sb.append(c);
    			}    			
    		}
			text = sb.toString();
			font = null;
			getFont();
    	}
    	originalText = this.text;
    }

    /**
     * Gets border from the parent
     * @return
     */
    @Override
    public Edges getBorder() {
        return getParent().getBorder();
    }

    @Override
    public FontCacheEntry getFont() {
        if (font == null) {
            String[] fontFamily = getStyle()
                    .getStringArray("font-family");

            String fontStyle = getStyle().getStringOr("font-style", "normal");
            String weightStyle = getStyle().getStringOr("font-weight", "normal");

            // 1 = bold, 2 = italic
            int style = 0;
            if ("bold".equals(weightStyle) || "bolder".equals(weightStyle)) {
                style |= 1;
            } else if (!"normal".equals(weightStyle)) {
                try {
                    Integer w = Integer.parseInt(weightStyle);
                    if (w % 100 == 0 && w > 500) {
                        style |= 1;
                    }
                } catch (NumberFormatException e) {
                    // not a numeric weight
                }
            }

            if ("italic".equals(fontStyle) || "oblique".equals(fontStyle)) {
                style |= 2;
            }

            float fontSize = getFontSizeValue();
            try {
                font = getContext().getFontCache().getFontMetrics(fontFamily, style, fontSize,
                		text);
            } catch( Throwable th ) {
                getContext().getFontCache().log((short) 1024, "getFontMetrics() terminated: "+th.getMessage());
            }
        }
        return font;
    }

    @Override
    public String toString() {
        return "ContentElement [" + text + "] " + getStyle().toString();
    }
    
    public boolean hasNonWhitespace() {
    	for (int i = 0; i < text.length(); i++) {
    		if (!Character.isWhitespace(text.charAt(i)))
    			return true;
    	}
    	return false;
    }

    public RgbaColor getColor() {
        return getStyle().getColor2("color", RgbaColor.getNamedColor("black"));
    }
    
    /**
     * Gets the background color from the style
     * @return
     */
    public RgbaColor getBackgroundColor() {
        return getStyle().getColor2("background-color", null);
    }

    /**
     * Gets paint (PRE, NOWRAP etc) from the parent
     * @return
     */
    @Override
    public CssStyle.WhiteSpace getWhiteSpace() {
        return getParent().getWhiteSpace();
    }

    public static boolean canBreakBetween(char current, char next) {
        if (current == 0)
            return false;
        if (Character.isWhitespace(next) || next == '\u00AD') { // soft hyphen
            return true;
        }
        if ((current == '-' || current == '/' || current == '\\') &&
                (next == '\u00A0' // non-breaking space
        		|| next == '\u202F' // narrow no-break space
                || next == '\uFEFF'
                || Character.isDigit(next))) {
            // do not break before digits or no-break spaces
            return false;
        }
        if (current == '-' || current == '/' || current == '\\') {
            return true;
        }
        return false;
    }
    
    public static String normalizeWhitespace(String text, boolean preserveBreaks, boolean firstChunk) {
        if (text.length() < 1)
            return text;

        if (preserveBreaks) {
            if (text.indexOf('\u0009') >= 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '\u0009') // horizontal tab -> space
                        sb.append(' ');
                    else
                        sb.append(c);
                }
                text = sb.toString();
            }
            if (firstChunk) {
                int nonWsPos = 0;
                for (int i = 0; i < text.length(); i++) {
                    if (!Character.isWhitespace(text.charAt(i))) {
                        nonWsPos = i;
                        break;
                    }
                }
                if (nonWsPos > 0) {
                    text = text.substring(nonWsPos);
                }
            }
            return text;
        }

        /*
         * Else replace each run of whitespace with a single space.
         */
        StringBuilder sb = new StringBuilder(text.length());
        boolean changed = false;
        int mark = -1;
        boolean inWord = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\u3000' // ideographic space
                    && Character.isWhitespace(c)) {
                changed = true;
                if (i == 0) {
                    if (!firstChunk)
                        sb.append(' ');
                } else {
                    if (inWord)
                        sb.append(text.substring(mark, i)).append(' ');
                    inWord = false;
                }
            } else if (!inWord) {
                mark = i;
                inWord = true;
            }
        }

        if (mark < 0)
            return firstChunk ? "" : " ";
        if (!changed)
            return text;
        if (inWord)
            sb.append(text.substring(mark));
        return sb.toString();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getDisplayType() {
        return (text == null) ? 0 : text.trim().length();
    }

    @Override
    public void setText(String text, String total) {
		this.text = TextUtil.replaceAll(this.originalText, "$[page]", text);
		this.text = TextUtil.replaceAll(this.text, "$[total]", total);
		widths = null;
		offsets = null;
    }
    
	@Override
	public void render(LayoutState dc, Map<String, String> pageIndex) {
		String href = getStyle().getStringOr("href", null);
		if ((href != null) && href.startsWith("#")) {
			String key = href.substring(1);
			if (dc.isFixed()) {
				String pagesRef = pageIndex.get(key);
				text = TextUtil.replaceAll(originalText, "XxYy84", "$[pageref "+key+":"+pagesRef+" pageref]$");
			} else if (dc.isSplittable()) {
				text = TextUtil.replaceAll(originalText, "XxYy84", "$[pageref "+key+" pageref]$");
			} else {
				String pagesRef = pageIndex.get(key);
				text = TextUtil.replaceAll(originalText, "XxYy84", pagesRef);
			}
			widths = null;
			offsets = null;
		}
	}

	public ArrayList splitSmallCaps() throws IOException {
		if (text.length() == 0)
			return null;
		if (!"small-caps".equals(getStyle().getStringOr("font-variant", null)))
			return null;

		getParent().removeChild(this);
		
		// lower-case runs are upper-cased and set in a smaller font
		boolean up = Character.isUpperCase(text.charAt(0));
		String phrase = "";
		CssStyle highStyle = getStyle().cloneStyles(false);
		highStyle.removeStyle("font-variant");
		CssStyle smallStyle = highStyle.cloneStyles(false);
		smallStyle.putStyle("font-size", Length.of(Length.LengthType.Percent, 0.75));
		ArrayList words = new ArrayList();
		ContentElement prevElement = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (up != Character.isUpperCase(c)) {
				prevElement = new ContentElement(getParent(), ElementKind.CONTENT, up ? highStyle : smallStyle, phrase, getContext(), prevElement, true);
				words.add(prevElement);
				phrase = "";
                up = !up;
			}
			phrase += Character.toUpperCase(c);
		}
		words.add(new ContentElement(getParent(), ElementKind.CONTENT, up ? highStyle : smallStyle, phrase, getContext(), prevElement, true));
		return words;
	}
	
	private String applyTextTransform(String text) {
		String result = text;
		// flags: 1 = uppercase, 2 = lowercase, 4 = capitalize
		int transform = getParent().getTextTransformFlags();
		if (transform > 0) {
			if ((transform & 1) != 0) {
				result = text.toUpperCase();
			} else
			if ((transform & 2) != 0) {
				result = text.toLowerCase();
			} else
			if ((transform & 4) != 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (i == 0 || !Character.isLetter(text.charAt(i - 1))) {
						if (Character.isLetter(c))
							sb.append(Character.toUpperCase(c));
						else
							sb.append(c);
					} else
						sb.append(c);
				}
				result = sb.toString();
			}
		}
		return result;
	}

	private void collapseWhitespace(boolean leadingSpace) {
		CssStyle.WhiteSpace paint = getWhiteSpace();
		boolean fold = true, trim = true;
		if (paint == CssStyle.WhiteSpace.Pre) {
			fold = false;
			trim = false;
		} else
		if (paint == CssStyle.WhiteSpace.Nowrap) {
			;
		} else
		if (paint == CssStyle.WhiteSpace.PreWrap) {
			fold = false;
			trim = false;
			leadingSpace = false;
		} else
		if (paint == CssStyle.WhiteSpace.PreLine) {
			trim = false;
			leadingSpace = false;
		}
		boolean listPrefix = false;
		// Text that opens a pre keeps its leading spaces and drops the line break after the tag.
		if (getParent().getTag() == ElementKind.PRE && getParent().getChild(0) == this) {
			listPrefix = true;
			leadingSpace = false;
		}

		StringBuilder collapse = new StringBuilder();
		boolean lastIsSpace = leadingSpace;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (lastIsSpace) {
				if (c == '\n') {
					if (listPrefix) {
						listPrefix = false;
						collapse.setLength(0);
						continue;
					}
					if (trim || i == 0)
						continue;
				} else 
                if (Character.isWhitespace(c) && c != 0x3000)
					continue;
			}
			if (c == '\n' && listPrefix) {
				listPrefix = false;
				collapse.setLength(0);
				continue;
			}
			if (Character.isWhitespace(c) && c != 0x3000) {
				c = c == '\n' && !trim ? c : ' ';
				lastIsSpace = fold;
			} else {
				listPrefix = false;
				lastIsSpace = false;
			}
			collapse.append(c);
		}
		text = collapse.toString();
	}

	public void trimTrailingSpace(final Element element, final boolean force) {
		if (originalText == null) {
			ContentElement casttect = getParent().findText();
			if (casttect != null)
				casttect.trimTrailingSpace(element, force);
			return;
		}
		CssStyle.WhiteSpace paint = getWhiteSpace();
		if (paint == CssStyle.WhiteSpace.Pre || paint == CssStyle.WhiteSpace.PreWrap)
			return;
		if (force || element == null || element.getDisplay() == null) {
			if (text != null && text.length() > 0) {
				if (Character.isWhitespace(text.charAt(text.length() - 1)))
					text = text.substring(0, text.length() - 1);
				// a text left empty is dropped, as an empty one is when it is made
				if (text.length() == 0)
					getParent().removeChild(this);
			}
		}
	}

	private boolean isPrecededBySpace() {
		String previousText = null;
		Element previousElement = null;
		DocElement element = this;
		ContainerElement parent = getParent();
		while (parent != null) {
			previousElement = parent.getPreviousSibling2(element);
			if (previousElement != null)
				break;
			if (parent.getTag().isEmpty())
				return true;
			element = parent;
			parent = parent.getParent();
		}
		if (parent == null || previousElement == null || previousElement.getTag().isEmpty()) 
			return true;
		if (previousElement instanceof EmptyElement)
			return true;
		previousText = previousElement.getText();
		if (previousText == null || previousText.length() == 0) {
			while ( null != (previousElement = parent.getPreviousSibling2(previousElement))) {
				if (previousElement.getTag().isEmpty())
					return true;
				previousText = previousElement.getText();
				if (previousText != null && previousText.length() > 0)
					break;
			}
		}
		if (previousElement == null || previousText == null || previousText.length() == 0)
			return true;
		return Character.isWhitespace(previousText.charAt(previousText.length() - 1));
	}

	@Override
	public boolean isRtlText() {
		return rtl;
	}

	@Override
	public String getText(int offset) {
		return getText();
	}

}
