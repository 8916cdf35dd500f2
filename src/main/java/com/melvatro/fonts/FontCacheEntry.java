/*
 * Holds one font face at one style and size and loads it lazily: nearly every query calls load,
 * which waits for the cache item, reads the TrueType font through the owning FontCache, builds an
 * AWT font from the same bytes and takes its metrics. When no file can be used it falls back to
 * AWT metrics for the bare font name, and a failed load is remembered so it is not retried.
 * Queries refresh an idle time stamp, and clear drops the heavy objects only after five idle
 * minutes, so a later load rebuilds them. Code points and glyphs recorded by the mark methods feed
 * getGlyphs.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.util.Base;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.Vector;

/**
 * One resolved font at a style and size: AWT and TrueType metrics, widths, kerning, substitutes
 * for text it cannot show, style variants, and the characters and glyphs used for embedding.
 */
public class FontCacheEntry extends Base {
	/**
	 * Set at construction and refreshed by touch; clear compares it with the current time to
	 * decide whether the entry is idle.
	 */
	private long lastTouched = System.currentTimeMillis();

	public FontCache.FontFamily family;
	protected CachedItem cacheItem;

	public short rank;
	public FontCache owner;
	/**
	 * Once true, load no longer tries the file, canShowText and canDisplayBlocks return false and
	 * getUnicodeBlocks returns null; nothing shown sets it back to false.
	 */
	private boolean loadFailed;

	public FontMetrics fontMetrics;
	public TrueTypeFont trueTypeFont;
	/**
	 * Always assigned together with trueTypeFont, so both point to the same object or are both
	 * null.
	 */
	public TrueTypeFont font;
	/**
	 * Set by load only when the TrueType font reports character substitution; needsTransform and
	 * transformText go through it.
	 */
	public TrueTypeFont textTransform;
	public String fontFile;
	public String fontName;
	public int style;
	public float size;
	protected String resourceName;
	protected boolean synthetic;
	private Character.UnicodeBlock[] unicodeBlocks;

	/**
	 * Indexed by the AWT style value: 0 plain, 1 bold, 2 italic, 3 bold italic.
	 */
	public FontCacheEntry variant0, variant1, variant2, variant3;
	public Vector<SubstituteEntry> substitutes;

	/**
	 * Recorded code points; a sorted set keeps them unique and ascending for getChars.
	 */
	private TreeSet<Integer> chars;
	private HashSet<Glyph> glyphs;
	
	/**
	 * The AWT font built from the TrueType bytes, with the entry's style, size and optional
	 * kerning and ligature attributes; clear sets it to null, which makes load rebuild it.
	 */
	private Font awtFont;

	protected FontCacheEntry(String fontName, int style, float size, CachedItem cacheItem, FontCache owner) {
		// The owner must not be null, since its file cache supplies the log level.
		super(owner.fileCache.getLogLevel(), "FONT CACHE");
		// The style suffixes are removed so the family name is bare, and style is carried in its
		// own field; "Arial bold italic" becomes "Arial".
		fontName = fontName.replace(" bold", "").replace(" italic", "");
		this.owner = owner;
		this.fontName = fontName;
		this.style = style;
		this.size = size;
		this.cacheItem = cacheItem;
		// The file is the cache item's URL, or null when there is no item.
		this.fontFile = cacheItem == null ? null : cacheItem.url;
		chars = new TreeSet<Integer>();
		glyphs = new HashSet<Glyph>();

	}

	public boolean matches(CachedItem entrySource, float entrySize, int entryStyle, boolean entrySynthetic) {
		// The cache item is compared by identity and the size by exact float equality, so 12f and
		// 12.0001f are different entries.
		return entrySynthetic == this.synthetic &&
				cacheItem == entrySource &&
				size == entrySize &&
				style == entryStyle;
	}

	/**
	 * This constructor sets no owner and no cache item, so load finds no source, sets loadFailed
	 * and uses only AWT metrics.
	 */
	public FontCacheEntry(short logLevel, String category) {
		super(logLevel, category);
		chars = new TreeSet<Integer>();
		glyphs = new HashSet<Glyph>();
	}

	private void touch() {
		lastTouched = System.currentTimeMillis();
	}

	/**
	 * Nothing is released if the font was touched within the last 5 minutes (1000 * 60 * 5 =
	 * 300000 ms). A variant that is this same font is skipped so the call does not recurse into
	 * itself.
	 */
	public boolean clear() {
		if (lastTouched + (1000 * 60 * 5) > System.currentTimeMillis()) {
			return false;
		}
		
		// Only the metrics, the AWT font and the TrueType font are dropped; recorded chars and
		// glyphs, substitutes and loadFailed stay.
		fontMetrics = null;
		awtFont = null;
		// Each variant applies its own five-minute check, and its result does not change this
		// entry's return value.
		if (variant2 != null && variant2 != this) { variant2.clear(); }
		if (variant1 != null && variant1 != this) { variant1.clear(); }
		if (variant3 != null && variant3 != this) { variant3.clear(); }
		if (variant0 != null && variant0 != this) { variant0.clear(); }
		if (trueTypeFont != null) {
			trueTypeFont.evict(); 
			trueTypeFont = null;
			font = null;
		}
		
		return true;
		
	}
	
	@Override
	public String toString() {
		return FontCache.extendNameWithStyle(fontName, style) + " " + size;
	}

	public String getCacheKey() {
		// Adding the synthetic flag and the file keeps apart entries with the same name, style and
		// size from different sources; a missing file adds "null".
		return toString() + (synthetic ? " synthetic" : "") + " " + fontFile;
	}

	public String getFontName() { return fontName; }
	public int getStyle() { return style; }
	public float getSize() { return size; }

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public boolean isSimulatedBold() {
		// Bold and italic are reported only for a synthetic font.
		return synthetic && ((style & Font.BOLD) > 0);
	}
	public boolean isSimulatedItalic() {
		return synthetic && ((style & Font.ITALIC) > 0);
	}

	/** built-in Type1 fonts write single-byte text; TrueType fonts write glyph ids */
	public boolean isUnicode() {
		return !(cacheItem instanceof Type1CacheItem);
	}

	public boolean isComposite() {
		// Every non-Type1 font is written as a composite font.
		return isUnicode();
	}

	public void setPriority(short rank) {
		this.rank = rank;
	}

	 
	/**
	 * Styles outside 0 to 3 return null. The setter ignores such styles.
	 */
	public FontCacheEntry getVariant(int style) {
		switch (style) {
			case 0: return variant0;
			case 1: return variant1;
			case 2: return variant2;
			case 3: return variant3;
		}
		return null;
	}
	
	public void setVariant(int style, FontCacheEntry variant) {
		switch (style) {
			case 0: variant0 = variant; break;
			case 1: variant1 = variant; break;
			case 2: variant2 = variant; break;
			case 3: variant3 = variant; break;
		}
	}

	public void load() {
		
		// Any pending asynchronous fetch of the source must finish before its bytes are read.
		if (cacheItem != null) cacheItem.waitWhilePending();

		touch();

		// Reloading happens whenever either the TrueType font or the AWT font is missing. A
		// TrueType load failure sets loadFailed.
		if (!loadFailed && (trueTypeFont == null || awtFont == null)) {
			// The source is the cache item's URL, else the path of its local file, else nothing,
			// which marks the load as failed.
			String url = cacheItem == null ? null : cacheItem.url != null ? cacheItem.url : cacheItem.getLocalFile() != null ? cacheItem.getLocalFile().toString() : null;
			if (url != null) {
				try {
					// The owner reads the TrueType data; any I/O or runtime failure is logged at
					// level 8 and stops further attempts.
					trueTypeFont = owner.getTrueType(url);
					font = trueTypeFont;
					if (trueTypeFont.hasCharSubstitution()) textTransform = trueTypeFont;
				} catch (IOException | RuntimeException e) {
					log(8, "failed to load TTF " + url + " (" + e.getMessage() + ")");
					loadFailed = true;
					
				}
			} else {
				loadFailed = true;
			}

			// Type 1 fonts are not handed to AWT
			if (trueTypeFont != null) { 
				try {
					// WOFF and WOFF2 data were converted to sfnt bytes by the TrueType font.
					Font[] created = Font.createFonts(new ByteArrayInputStream(trueTypeFont.data));
					// The font's collection index picks the face, clamped to the last created
					// face: index 2 with one created font uses index 0.
					awtFont = created[Math.min(trueTypeFont.collectionIndex, created.length - 1)];
					
					// A created font has a size of 1 point, so the real style and size are applied
					// before the optional kerning and ligature attributes.
					awtFont = awtFont.deriveFont(style, size);
					
					// Kerning and ligatures are added only when the owning cache asks for them, so
					// widths from these metrics follow the same settings.
					if (owner.isApplyKerning()) {
						awtFont = awtFont.deriveFont(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
					}
					if (owner.supportComplexScripts()) {
						awtFont = awtFont.deriveFont(Collections.singletonMap(TextAttribute.LIGATURES,  TextAttribute.LIGATURES_ON));
					}
					fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(awtFont);
					
				} catch (FontFormatException | IOException e) {
					log(8, "invalid font entry " + url + " (" + e.getMessage() + ")");
					// A font AWT cannot read also drops the TrueType font, so widths and metrics
					// fall back to AWT metrics by name.
					trueTypeFont = null;
					font = null;
					loadFailed = true;
				}
			}
			
		}
		
		// Also reached after a failed load, so fontMetrics is set after load returns unless AWT
		// itself fails.
		if (fontMetrics == null) {
			loadFontMetrics();
		}
	}

	/** AWT metrics when no font file could be used */
	public void loadFontMetrics() {
		if (fontMetrics == null) {
			// The size is rounded and kept at least 1, so 0.4 becomes 1 and 11.6 becomes 12.
			fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(new Font(fontName, style, Math.max(1, Math.round(size))));
		}
	}

	public void ensureLoaded() {
		load();
	}

	public FontMetrics prepare() {
		load();
		return fontMetrics;
	}

	public void applyFamily(FontCache.FontFamily family, FontCache cache) {
		this.family = family;
	}

	public Font getFont() {
		load();
		// The font comes from the metrics, so it is the file-based AWT font when one was built and
		// a system font by name otherwise.
		return getMetrics().getFont().deriveFont(style, size);
	}
	
	
	public FontMetrics getMetrics() {
		load();
		return fontMetrics;
	}

	public FontMetrics getFontMetrics() {
		return getMetrics();
	}

	public CachedItem getCachedItem() { return cacheItem; }

	public int[] mapChars(String str) {
		load();
		// Null tells the caller that there is no TrueType font to map characters with.
		if (trueTypeFont == null) return null;
		return trueTypeFont.mapChars(str);
	}

	public int[] mapCodePoints(int[] codePoints) {
		load();
		if (trueTypeFont == null) return null;
		return trueTypeFont.mapCodePoints(codePoints);
	}

	public void addSubstitute(FontCacheEntry font, String string) {
		// The list is created on first use; findSubstitute searches it in the order the entries
		// were added.
		if (substitutes == null) substitutes = new Vector<FontCacheEntry.SubstituteEntry>();
		substitutes.addElement(new SubstituteEntry(font, string));
	}

	/**
	 * The first entry whose font has the exact requested style and can display the whole text
	 * wins. Null fonts and other styles are skipped.
	 */
	public FontCacheEntry findSubstitute(String text, int style) {
		if (substitutes == null) return null;
		for (FontCacheEntry.SubstituteEntry f : substitutes) {
			if (f.font == null) {
				continue;
				
			} else {
				if (f.font.style == style) {
					if (f.font.canShowText(text)) {
						return f.font;
					} else {
						continue;
					}
				}
			}
		}
		
		return null;
	}

	public boolean getSynthetic() { return synthetic; }

	public void setSynthetic(boolean synthetic) {
		this.synthetic = synthetic;
	}

	public boolean canDisplay(String text) {
		return canShowText(text);
	}

	public boolean canShowText(String text) {
		// The failure check comes before the empty check, so a failed font rejects even empty
		// text.
		if (loadFailed) { return false; }
		if (text == null || text.length() == 0) return true;

		load();
		if (trueTypeFont == null) { return false; }

		final String checkString;
		boolean result = false;
		checkString = text;
		// canDisplayUpTo returns -1 only when every char can be shown, so any other value is a
		// failure.
		result = awtFont.canDisplayUpTo(checkString) < 0;
		// symbol fonts keep their glyphs in the U+F000 private use range
		if (!result && trueTypeFont.isSymbolFont()) {
			// For a symbol font, each char is ORed with 0xF000 and tested again. For example, 'A'
			// (0x41) becomes 0xF041.
			char[] chars = checkString.toCharArray();
			for (int i = 0; i < chars.length; i++) chars[i] |= 0xf000;
			String checkString2 = new String(chars);
			
			result = awtFont.canDisplayUpTo(checkString2) < 0;
		}

		return result;
	}


	public boolean canDisplayBlocks(FontCache.TextRun[] blockSpec) {
		if (loadFailed) { return false; }
		// A null or empty spec passes before the block list is loaded; a font without blocks then
		// fails every non-empty spec.
		if (blockSpec == null || blockSpec.length == 0) return true;
		Character.UnicodeBlock[] unicodeBlocks = getUnicodeBlocks();
		if (unicodeBlocks == null || unicodeBlocks.length == 0) {
			return false;
		}

		// Every requested block must appear in the font's block list. One missing block fails the
		// whole check.
		for (int i = 0; i < blockSpec.length; i++) {
			FontCache.TextRun c = blockSpec[i];
			boolean ok = false;
			for (int j = 0; j < unicodeBlocks.length; j++) {
				// Unicode blocks are singletons, so identity comparison is enough.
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

	public Character.UnicodeBlock[] getUnicodeBlocks() {
		// The block list is computed once and then cached.
		if (loadFailed) { return null; }
		if (unicodeBlocks != null) {
			return unicodeBlocks;
		}

		load();

		// Without a TrueType font nothing is cached, and later calls run load again.
		if (trueTypeFont != null) {
			unicodeBlocks = trueTypeFont.getUnicodeBlocks();
			// Fonts with glyphs beyond the BMP also report the surrogate blocks, so text
			// containing surrogate pairs passes canDisplayBlocks.
			if (trueTypeFont.hasSurrogateBlocks()) {
				Character.UnicodeBlock[] surrogates = {
						Character.UnicodeBlock.HIGH_PRIVATE_USE_SURROGATES,
						Character.UnicodeBlock.HIGH_SURROGATES,
						Character.UnicodeBlock.LOW_SURROGATES};
				// The surrogate blocks are appended once, after the font's own blocks.
				Character.UnicodeBlock[] all = new Character.UnicodeBlock[unicodeBlocks.length + surrogates.length];
				System.arraycopy(unicodeBlocks, 0, all, 0, unicodeBlocks.length);
				System.arraycopy(surrogates, 0, all, unicodeBlocks.length, surrogates.length);
				unicodeBlocks = all;
			}
		}
		
		return unicodeBlocks;
	}

	public void markCharsUsed(String txt) {
		// The idle timer is refreshed even when the text is null.
		touch();
		if (txt == null) return;
		// Code points are stored, so a char beyond the BMP such as U+1F600 is one entry, not two
		// surrogates.
		txt.codePoints().forEach(chars::add);
	}

	public void markUsed(String txt) {
		markCharsUsed(txt);
	}

	public void markGlyphsUsed(Glyph[] glyphs) {
		touch();
		if (glyphs == null) return;
		// The set is created again if it is null, so glyphs can always be recorded.
		if (this.glyphs == null) this.glyphs = new HashSet<Glyph>();
		for (int i = 0; i < glyphs.length; i++) {
			this.glyphs.add(glyphs[i]);
		}
	}

	/**
	 * Returns each recorded char once, in ascending order.
	 */
	public String getChars() {
		StringBuilder sb = new StringBuilder();
		for (int c : chars) {
			sb.appendCodePoint(c);
		}
		return sb.toString();
	}

	public HashMap<Integer, Glyph> getGlyphs(boolean importantOnly) {
		load();
		if (trueTypeFont == null) return null;
		// The recorded chars in ascending order and the recorded glyphs go to the TrueType font,
		// which builds the map; importantOnly is passed through.
		return trueTypeFont.mapGlyphs(getChars(), glyphs, importantOnly);
	}

	
	/**
	 * Ascent, shifted to center the glyph box when ascent and descent exceed the font size.
	 */
	public float getAscent(boolean useMetrics) {
		load();
		int ascent = fontMetrics.getAscent();
		int descent = fontMetrics.getDescent();
		
		if (ascent + descent > size) {
			// An oversized box is shifted by half its excess, plus one. Ascent 14, descent 4 and
			// size 12 give an excess of 6, so the result is 14 - 3 + 1 = 12.
			return (((float) ascent) - (((ascent + descent) - size) / 2f) + 1f);
		} else {
			return ascent;			
		}
	}
	/**
	 * A value of -1 means the space width has not been measured yet. The cached value comes from
	 * the metrics mode of the first call.
	 */
	public float spaceWidth = -1f;
	public float getSpaceWidth(boolean useMetrics) {
		if (spaceWidth >= 0) {
			return spaceWidth;
		}
		spaceWidth = getStringWidth(" ", useMetrics);
		return spaceWidth;
	}

	public float measureText(String text, boolean useMetrics) {
		return getStringWidth(text, useMetrics);
	}
	
	public float getStringWidth(String text, boolean useMetrics) {
		
		// Null and empty text measure 0 without loading the font.
		if (text == null || "".equals(text)) return 0;
		
		load();
		
		// A single space uses the cached space width once getSpaceWidth has measured it; during
		// that first measurement spaceWidth is still -1, so the call does not loop.
		if (text.length() == 1 && text.charAt(0) == ' ') {
			if (spaceWidth >= 0) return spaceWidth;
		}
		
		// AWT bounds are used when metrics are requested or no TrueType font exists.
		if ((useMetrics || trueTypeFont == null) && fontMetrics != null) {
			return (float) fontMetrics.getStringBounds(text, null).getWidth();
		} else {
			// TrueType widths are in thousandths of the font size. A width of 500 at size 12 gives
			// 500 * 12 / 1000 = 6.
			return (trueTypeFont.getStringWidth(owner, text, awtFont) * size) / 1000f;
		}
	}

	/**
	 * Kerning after each character in 1/1000 em, or null when kerning is off or absent.
	 */
	public int[] getKerning(String text) {
		// The owner is checked first because an entry made with the public constructor has none.
		if (owner == null || !owner.isApplyKerning() || text == null) return null;
		load();
		return trueTypeFont == null ? null : trueTypeFont.getKerning(text);
	}


	public static boolean containsSurrogates(String text) {
		if (text == null) return false;
		for (int j = 0; j < text.length(); j++) {
			// Either half of a surrogate pair counts.
			if (Character.isSurrogate(text.charAt(j))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Quick test whether mapText can change the text: only characters below U+0100 are moved
	 * into a symbol font's private use range.
	 */
	public static boolean needsMapping(String text) {
		if (text == null) return false;
		for (int j = 0; j < text.length(); j++) {
			if (text.charAt(j) < 0x100) return true;
		}
		return false;
	}

	public String mapText(String txt) {
		// Without a TrueType font, the text is returned unchanged.
		return trueTypeFont != null ? trueTypeFont.mapText(txt) : txt;
	}

	public boolean needsTransform() {
		// Transformation needs both a substituting font and that font reporting itself enabled.
		return textTransform != null && textTransform.isEnabled();
	}

	public boolean containsTransformable(String text) {
		// Same test as needsMapping: any char below U+0100.
		return needsMapping(text);
	}

	public String transformText(String text) {
		return textTransform != null ? textTransform.substituteChars(text) : text;
	}

	public Glyph[] getLigatures(String txt) throws FontFormatException, IOException {
		load();
		if (trueTypeFont != null) {
			touch();
			// The AWT font is passed along, so ligature lookup sees the kerning and ligature
			// attributes set in load.
			return trueTypeFont.getGlyphs(txt, awtFont);
		}
		return null;
	}

 
	public String toHex(String text) {
	     StringBuilder sb = new StringBuilder();
	     // The text is first encoded as single bytes in WINDOWS-1252, so each char gives at most
	     // one byte and two hex digits.
	     byte[] bytes = FontStrings.getBytes(text, "WINDOWS-1252");
	     for (int i = 0; i < bytes.length; i++) {
	         // Each byte becomes two lowercase hex digits, so "A" gives "41".
	         String hex = Integer.toHexString(0xFF & bytes[i]);
	         sb.append(hex.length() == 1 ? ("0" + hex) : hex);
	     }
	     return sb.toString();
	}



	

	/**
	 * Pairs a substitute font with the text it was added for; findSubstitute looks only at the
	 * font.
	 */
	public class SubstituteEntry {
		public FontCacheEntry font; public String name;
		public SubstituteEntry(FontCacheEntry font, String name) {
			this.font = font; this.name = name;
		}
	}

	
}
