package com.melvatro.fonts;

import com.melvatro.Constants;
import com.melvatro.cache.CacheEntry;
import com.melvatro.util.Base;
import com.melvatro.util.StringUtil;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class CachedFont extends Base {
	private long lastTouched = System.currentTimeMillis();

	/**
	 * The style flags are single bits (1, 2, 4, 8, 16), so they can be combined with |.
	 */
	public static final short ITALIC = 1;
	public static final short BOLD = 1 << 1;
	public static final short FLAG_4 = 1 << 2;
	public static final short FLAG_8 = 1 << 3;
	public static final short FLAG_16 = 1 << 4;

	public FontCache.CacheKey cacheKey;
	protected CacheEntry source;

	public short styleFlags;
	public FontCache owner;
	private boolean loadFailed;

	public FontMetrics metrics;
	public TrueTypeMetrics trueTypeMetrics;
	public String family;
	public int style;
	public float size;
	protected String objectName;
	protected boolean floating;
	private Character.UnicodeBlock[] unicodeBlocks;

	public CachedFont fallbackFont0, fallbackFont1, fallbackFont2, fallbackFont3;
	public Vector<FallbackEntry> fallbacks;

	private HashSet<Character> chars;
	private HashSet<Glyph> glyphs;
	
	private Font font;

	protected CachedFont(String family, int style, float size, CacheEntry source, FontCache owner) {
		super(owner.config.getLogLevel(), "FONT CACHE");
		// The style suffixes are removed so the family name is bare, and style is carried in its
		// own field; "Arial bold italic" becomes "Arial".
		family = StringUtil.replace(StringUtil.replace(family, " bold", ""), " italic", "");
		this.owner = owner;
		this.family = family;
		this.style = style;
		this.size = size;
		this.source = source;
		chars = new HashSet<Character>();
		glyphs = new HashSet<Glyph>();

	}

	public boolean matches(CacheEntry entrySource, float entrySize, int entryStyle, boolean entryFloating) {
		return entryFloating == this.floating &&
				source == entrySource &&
				size == entrySize &&
				style == entryStyle;
	}

	public CachedFont(short logLevel, String category) {
		super(logLevel, category);
		chars = new HashSet<Character>();
	}

	private void touch() {
		lastTouched = System.currentTimeMillis();
	}

	/**
	 * Nothing is released if the font was touched within the last 5 minutes (1000 * 60 * 5 =
	 * 300000 ms). A fallback that is this same font is skipped so the call does not recurse into
	 * itself.
	 */
	public boolean releaseIfIdle() throws IOException {
		if (lastTouched + (1000 * 60 * 5) > System.currentTimeMillis()) {
			return false;
		}
		
		metrics = null;
		source.evict();
		if (fallbackFont2 != null && fallbackFont2 != this) { fallbackFont2.releaseIfIdle(); }
		if (fallbackFont1 != null && fallbackFont1 != this) { fallbackFont1.releaseIfIdle(); }
		if (fallbackFont3 != null && fallbackFont3 != this) { fallbackFont3.releaseIfIdle(); }
		if (fallbackFont0 != null && fallbackFont0 != this) { fallbackFont0.releaseIfIdle(); }
		if (trueTypeMetrics != null) {
			trueTypeMetrics.evict(); 
			trueTypeMetrics = null;
		}
		
		return true;
		
	}
	
	@Override
	public String toString() {
		return FontCache.extendNameWithStyle(family, style) + " " + size;
	}


	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public boolean isBold() {
		// Bold and italic are reported only for a floating font.
		return floating && ((style & BOLD) > 0);
	}
	public boolean isItalic() {
		return floating && ((style & ITALIC) > 0);
	}

	public void setStyleFlags(short flags) {
		this.styleFlags = flags;
	}

	 
	/**
	 * Indexes outside 0 to 3 return null. The setter ignores such indexes.
	 */
	public CachedFont getFallbackFont(int index) {
		switch (index) {
			case 0: return fallbackFont0;
			case 1: return fallbackFont1;
			case 2: return fallbackFont2;
			case 3: return fallbackFont3;
		}
		return null;
	}
	
	public void setFallbackFont(int index, CachedFont fallback) {
		switch (index) {
			case 0: fallbackFont0 = fallback; break;
			case 1: fallbackFont1 = fallback; break;
			case 2: fallbackFont2 = fallback; break;
			case 3: fallbackFont3 = fallback; break;
		}
	}

	public void loadFont() throws IOException {
		
		// Any pending asynchronous fetch of the source must finish before its file or bytes are
		// read.
		source.waitForAsync();

		touch();

		// Reloading happens whenever either the TrueType metrics or the AWT font is missing. A
		// TrueType load failure sets loadFailed but still lets the AWT font be tried.
		if (trueTypeMetrics == null || font == null) {
			if (source.source != null) {
				try {
					trueTypeMetrics = owner.getTrueType(source.source);
				} catch (IOException e) {
					log(8, owner.config.logTarget, Constants.LogLevel.NORMAL, "failed to load TTF " + source.source + " (" + e.getMessage() + ")");
					loadFailed = true;
					
				}
			} else {
				log(8, owner.config.logTarget, Constants.LogLevel.NORMAL, "fontObj.uri is null");
			}

			// Type 1 fonts are not handed to AWT
			if (source.getMimeType() != "application/x-font-type1") { 
				try {
					// A match at index 0 is not counted, because indexOf must be greater than 0.
					// Every "woff2" also contains "woff", so woff2 is tested inside and then
					// excluded from plain woff.
					boolean woff = source.getMimeType() != null && source.getMimeType().indexOf("woff") > 0 ||
							source.source != null && source.source.indexOf("woff") > 0;
					boolean woff2 = false;
					if (woff) {
						woff2 = source.getMimeType() != null && source.getMimeType().indexOf("woff2") > 0 ||
								source.source != null && source.source.indexOf("woff2") > 0;
						woff &= !woff2;
					}

					woff &= owner.config.properties == null || owner.config.properties.getProperty("melvatro.disable.woff", "false").equalsIgnoreCase("false");
					woff2 &= owner.config.properties == null || owner.config.properties.getProperty("melvatro.disable.woff2", "false").equalsIgnoreCase("false");

					if (woff || woff2) {
						byte[] inData = source.getBytes(owner.config);

						// already a TrueType?
						if (inData != null  && inData.length >= 12 && inData[0] == 0 && inData[1] == 1) {
							// skip conversion
						} else {
							byte[] outData = FontConverter.convert(inData, woff2);
							if (outData != null) source.setData(outData);
						}

					}


					// If no local file exists yet, prepare() must produce one, because
					// Font.createFont here reads only from a file.
					File f = source.getLocalFile();
					if (f == null) {
						source.prepare(owner.config);

						f = source.getLocalFile();
					}

					font = Font.createFont(Font.TRUETYPE_FONT, f);
					
					// A created font has a size of 1 point, so the real style and size are applied
					// before the optional kerning and ligature attributes.
					font = font.deriveFont(style, size);
					
					if (owner.isApplyKerning()) {
						font = font.deriveFont(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
					}
					if (owner.supportComplexScripts()) {
						font = font.deriveFont(Collections.singletonMap(TextAttribute.LIGATURES,  TextAttribute.LIGATURES_ON));
					}
					metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
					
				} catch (FontFormatException e) {
					log(8, owner.config.logTarget, Constants.LogLevel.NORMAL, "invalid font entry " + source.source + " (" + e.getMessage() + ")");
					trueTypeMetrics = null;
					loadFailed = true;
				} catch (IOException e) {
					log(8, owner.config.logTarget, Constants.LogLevel.NORMAL, "invalid font entry " + source.source + " (" + e.getMessage() + ")");
					trueTypeMetrics = null;
					loadFailed = true;
				}
			}
			
		}
		
		if (metrics == null) {
			metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		}
	}

	public void setCacheKey(FontCache.CacheKey cacheKey, FontCache cache) {
		this.cacheKey = cacheKey;
	}

	
	

	public Font getFont2() throws IOException {
		loadFont();
		return getMetrics().getFont().deriveFont(style, size);
	}
	
	
	public FontMetrics getMetrics() throws IOException {
		loadFont();
		return metrics;
	}

	public int[] mapChars(String str) throws IOException {
		loadFont();
		if (trueTypeMetrics == null) return null;
		return trueTypeMetrics.mapChars(str);
	}

	public int[] mapCodePoints(int[] codePoints) throws IOException {
		loadFont();
		if (trueTypeMetrics == null) return null;
		return trueTypeMetrics.mapCodePoints(codePoints);
	}

	public void addFallback(CachedFont font, String string) {
		if (fallbacks == null) fallbacks = new Vector<CachedFont.FallbackEntry>();
		fallbacks.addElement(new FallbackEntry(font, string));
	}

	/**
	 * The first entry whose font has the exact requested style and can display the whole text
	 * wins. Null fonts and other styles are skipped.
	 */
	public CachedFont findFallback(String text, int style) throws IOException {
		if (fallbacks == null) return null;
		for (CachedFont.FallbackEntry f : fallbacks) {
			if (f.font == null) {
				continue;
				
			} else {
				if (f.font.style == style) {
					if (f.font.canDisplay(text)) {
						return f.font;
					} else {
						continue;
					}
				}
			}
		}
		
		return null;
	}

	public boolean getFloating() { return floating; }
	public CacheEntry getSource() { return source; }

	public void setFloating(boolean floating) {
		this.floating = floating;
	}

	public boolean canFloat() {
		return true;
	}

	public boolean canDisplay(String text) throws IOException {
		if (loadFailed) { return false; }
		if (text == null || text.length() == 0) return true;

		loadFont();

		final String checkString;
		boolean result = false;
		checkString = text;
		result = metrics.getFont().canDisplayUpTo(checkString) < 0;
		// symbol fonts keep their glyphs in the U+F000 private use range
		if (!result && trueTypeMetrics != null && trueTypeMetrics.isSymbolFont()) {
			// For a symbol font, each char is ORed with 0xF000 and tested again. For example, 'A'
			// (0x41) becomes 0xF041.
			char[] chars = checkString.toCharArray();
			for (int i = 0; i < chars.length; i++) chars[i] |= 0xf000;
			String checkString2 = new String(chars);
			
			result = metrics.getFont().canDisplayUpTo(checkString2) < 0;
		}

		return result;
	}


	public boolean canDisplayBlocks(FontCache.BlockSpec[] blockSpec) throws IOException {
		if (loadFailed) { return false; }
		if (blockSpec == null || blockSpec.length == 0) return true;
		Character.UnicodeBlock[] unicodeBlocks = getUnicodeBlocks();
		if (unicodeBlocks == null || unicodeBlocks.length == 0) {
			return false;
		}

		// Every requested block must appear in the font's block list. One missing block fails the
		// whole check.
		for (int i = 0; i < blockSpec.length; i++) {
			FontCache.BlockSpec c = blockSpec[i];
			boolean ok = false;
			for (int j = 0; j < unicodeBlocks.length; j++) {
				if (c.block == unicodeBlocks[j]) {
					ok = true;
					break;
				}
			}

			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public Character.UnicodeBlock[] getUnicodeBlocks()
			throws IOException {
		// The block list is computed once and then cached.
		if (loadFailed) { return null; }
		if (unicodeBlocks != null) {
			return unicodeBlocks;
		}

		loadFont();

		if (trueTypeMetrics != null) {
			unicodeBlocks = trueTypeMetrics.getUnicodeBlocks();
			// Fonts with glyphs beyond the BMP also report the surrogate blocks, so text
			// containing surrogate pairs passes canDisplayBlocks.
			if (trueTypeMetrics.hasSurrogateBlocks()) {
				Character.UnicodeBlock[] surrogates = {
						Character.UnicodeBlock.HIGH_PRIVATE_USE_SURROGATES,
						Character.UnicodeBlock.HIGH_SURROGATES,
						Character.UnicodeBlock.LOW_SURROGATES};
				Character.UnicodeBlock[] all = new Character.UnicodeBlock[unicodeBlocks.length + surrogates.length];
				System.arraycopy(unicodeBlocks, 0, all, 0, unicodeBlocks.length);
				System.arraycopy(surrogates, 0, all, unicodeBlocks.length, surrogates.length);
				unicodeBlocks = all;
			}
		}
		
		return unicodeBlocks;
	}

	public void addChars(String txt) {
		// The idle timer is refreshed even when the text is null.
		touch();
		if (txt == null) return;
		char[] chars = txt.toCharArray();
		for (int i = 0; i < txt.length(); i++) {
			Character ch = new Character(chars[i]);
			this.chars.add(ch);
		}
	}

	public void addGlyphs(Glyph[] glyphs) {
		touch();
		if (glyphs == null) return;
		if (this.glyphs == null) this.glyphs = new HashSet<Glyph>();
		for (int i = 0; i < glyphs.length; i++) {
			this.glyphs.add(glyphs[i]);
		}
	}

	/**
	 * Returns each recorded char once, in ascending order.
	 */
	public String getChars() {
		Object[] a = chars.toArray();
		Arrays.sort(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			sb.append(((Character) a[i]).charValue());
		}
		return sb.toString();
	}

	public HashMap<Integer, Glyph> getGlyphMap(boolean importantOnly) throws IOException {
		loadFont();
		return trueTypeMetrics.mapGlyphs(getChars(), glyphs, importantOnly);
	}

	
	/**
	 * Ascent, shifted to center the glyph box when ascent and descent exceed the font size.
	 */
	public float getAscent(boolean justifyPlease) throws IOException {
		loadFont();
		int ascent = metrics.getAscent();
		int descent = metrics.getDescent();
		
		if (ascent + descent > size) {
			// An oversized box is shifted by half its excess, plus one. Ascent 14, descent 4 and
			// size 12 give an excess of 6, so the result is 14 - 3 + 1 = 12.
			return (((float) ascent) - ((float) ((ascent + descent) - size) / 2f) + 1f);
		} else {
			return ascent;			
		}
	}
	/**
	 * A value of -1 means the space width has not been measured yet. The cached value comes from
	 * the step9 mode of the first call.
	 */
	public float spaceWidth = -1f;
	public float getSpaceWidth(boolean step9) throws IOException {
		if (spaceWidth >= 0) {
			return spaceWidth;
		}
		spaceWidth = measureWidth(" ", step9);
		return spaceWidth;
	}
	
	public float measureWidth(String text, boolean step9) throws IOException {
		
		if (text == null || "".equals(text)) return 0;
		
		loadFont();
		
		if (text.length() == 1 && text.charAt(0) == ' ') {
			if (spaceWidth >= 0) return spaceWidth;
		}
		
		if (step9 && metrics != null) {
			return (float) metrics.getStringBounds(text, null).getWidth();
		} else {
			if (trueTypeMetrics == null) loadFont();
			
			// TrueType widths are in thousandths of the font size. A width of 500 at size 12 gives
			// 500 * 12 / 1000 = 6.
			return (trueTypeMetrics.getStringWidth(owner, text, font) * size) / 1000f;
		}
	}


	public static boolean containsSurrogates(String text) {
		if (text == null) return false;
		for (int j = 0; j < text.length(); j++) {
			if (Character.isSurrogate(text.charAt(j))) {
				return true;
			}
		}
		return false;
	}
	

	public String mapText(String txt) {
		// Without TrueType metrics, the text is returned unchanged.
		return trueTypeMetrics != null ? trueTypeMetrics.mapText(txt) : txt;
	}

	public Glyph[] getGlyphs(String txt) throws FontFormatException, IOException {
		if (trueTypeMetrics != null) {
			touch();
			return trueTypeMetrics.getGlyphs(txt, font);
		}
		return null;
	}

 
	public String toHexCp1252(String text2) {
	     StringBuilder sb = new StringBuilder();
	     try {
	         byte[] bytes = text2.getBytes("WINDOWS-1252");
	         for (int i = 0; i < bytes.length; i++) {
	             // Each byte becomes two lowercase hex digits, so "A" gives "41". If the encoding
	             // is unavailable, the result is an empty string.
	             String hex = Integer.toHexString(0xFF & bytes[i]);
	             sb.append(hex.length() == 1 ? ("0" + hex) : hex);
	         }
	     } catch (UnsupportedEncodingException e) {
	     }
	     return sb.toString();
	}



	

	public class FallbackEntry {
		public CachedFont font; public String name;
		public FallbackEntry(CachedFont font, String name) {
			this.font = font; this.name = name;
		}
	}

	
}
