/*
 * Measures text width and ascent for a font from built-in per-family glyph width tables, ascender
 * and descender values and optional kerning tables. It uses AWT font metrics instead when the
 * caller prefers them and they can be loaded. setFamily must run before measuring, because it
 * picks the width table and vertical metrics that getStringWidth and getAscent read. loadMetrics
 * fills the inherited fontMetrics lazily on first use. Text is treated as Windows-1252, which
 * canShow tests and which width lookup uses for characters above U+00FF.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CacheItem;
import com.melvatro.fonts.kerning.KerningTables;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.TextUtil;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;

  public class FontItem extends FontLayout
  {
    /**
     * Per-character widths as fractions of the font size, indexed by Windows-1252 code and chosen
     * in setFamily. This stays null for MONO, which is measured without it.
     */
    private double[] glyphWidths;
    /**
     * Ascender and descender in thousandths of the font size; the descent is negative.
     */
    private int ascent;
    private int descent;
    private KerningTables.Table kerningTable;

    /**
     * Removes " bold" and " italic" from the name, so a name ending in " bold italic" loses both;
     * the style value alone carries weight and slant.
     */
    protected FontItem(String aName, int aStyle, float aSize, CacheItem aCacheItem, FontCache aCache)
    {
      super(aCache.fileCache.getLogLevel(), "FONT CACHE");
      fontName = TextUtil.replaceAll(TextUtil.replaceAll(aName, " bold", ""), " italic", "");
      style = aStyle;
      size = aSize;
      cacheItem = aCacheItem;
    }

    @Override
    public void loadMetrics()
    {
      // Metrics load at most once. The size is cut to whole points for the AWT font, so 10.8 is
      // measured as 10.
      if ((fontMetrics != null) || (cacheItem.getMimeType() != "application/x-font-type1")) return;
      Font font = new Font(fontName, style, (int)size);
      fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    }

    @Override
    public boolean isSubstituting()
    {
      return false;
    }

    @Override
    public String mapText(String aText)
    {
      return aText;
    }

    @Override
    public void setFamily(FontCache.Family aType, FontCache aCache)
    {
      super.setFamily(aType, aCache);
      // Kerning is picked only when the cache enables it. While kerningTable is null,
      // getCharKerning returns null and widths get no kerning.
      if (aCache.isApplyKerning())
        kerningTable = KerningTables.forFamily(aType, style);
      // Style values follow java.awt.Font: 1 bold, 2 italic, 3 bold italic, anything else regular.
      // Families other than SANS and MONO fall back to serif metrics.
      if (aType == FontCache.Family.SANS) {
        switch (style) {
        case 1:
          glyphWidths = StandardWidths.SANS_BOLD;
          break;
        case 2:
          glyphWidths = StandardWidths.SANS_ITALIC;
          break;
        case 3:
          glyphWidths = StandardWidths.SANS_BOLD_ITALIC;
          break;
        default:
          glyphWidths = StandardWidths.SANS;
        }

        ascent = 718;
        descent = -207;
      } else if (aType == FontCache.Family.MONO) {
        ascent = 629;
        descent = -157;
      } else {
        switch (style) {
        case 1:
          glyphWidths = StandardWidths.SERIF_BOLD;
          break;
        case 2:
          glyphWidths = StandardWidths.SERIF_ITALIC;
          break;
        case 3:
          glyphWidths = StandardWidths.SERIF_BOLD_ITALIC;
          break;
        default:
          glyphWidths = StandardWidths.SERIF;
        }

        ascent = 683;
        descent = -217;
      }
    }

    /**
     * Without usable AWT metrics, this centres a 1.2-em line on the glyph extents using integer
     * halving. For SANS (718, -207), the gap 1200-718-207=275 halves to 137, giving (137+718)/1000
     * = 0.855 of size, which is 8.55 at size 10.
     */
    @Override
    public float getAscent(boolean preferSuperMelvatro)
    {
      if (preferSuperMelvatro)
      {
        loadMetrics();
        if (fontMetrics != null) {
          float metricsAscent = fontMetrics.getAscent();
          if (metricsAscent > 0.0F) return metricsAscent;
        }
      }
      // fall back to the built-in ascender/descender values
      return size * ((1200 - ascent + descent) / 2 + ascent) / 1000.0F;
    }

    @Override
    public boolean canShow(String text)
    {
      // Null text counts as showable, as does any text when the encoding is unsupported.
      if (text == null) return true;
      try
      {
        byte[] bytes = text.getBytes("WINDOWS-1252");

        for (int i = 0; i < bytes.length; i++) {
          // getBytes replaces each unmappable character with '?', so a '?' byte where the text has
          // no '?' marks a character that Windows-1252 lacks.
          if ((bytes[i] == 63) && (text.charAt(i) != '?')) {
            log(512, "Type1 font '" + fontName + "' cannot show '" + text + "'");
            return false;
          }
        }
      }
      catch(UnsupportedEncodingException e) {}

      log(512, "Type1 font '" + fontName + "' can show '" + text + "'");
      return true;
    }

    /**
     * The result is in the same units as size.
     */
    @Override
    public float getStringWidth(String string, boolean preferSuperMelvatro)
    {
      if (string == null) return 0.0F;
      if ((charMap != null) && 
        (needsMapping(string)) && 
        (charMap.isEnabled())) {
        string = mapText(string);
      }

      if (preferSuperMelvatro) {
        loadMetrics();
        if (fontMetrics != null) {
          return fontMetrics.stringWidth(string);
        }

      }

      // MONO uses a fixed 0.6 em per character, so 5 characters at size 10 measure 30.
      if (family == FontCache.Family.MONO) {
        return size * string.length() * 0.6F;
      }

      double width = 0.0D;

      int i = string.length();

      for (int k = 0; k < i; k++) {
        char c = string.charAt(k);
        if ((glyphWidths == null) || (c < 0))
          width += 0.6D;
        else if (c > '\u00ff') {
          // Characters above U+00FF are mapped to their Windows-1252 byte; any with no code in
          // 0..255 take the 0.6 em default.
          int j = ColorUtil.toCp1252Byte(c);
          if ((j < 0) || (j > 255))
            width += 0.6D;
          else
            width += glyphWidths[j];
        }
        else {
          width += glyphWidths[c];
        }
      }
      int kerning = 0;
      if (kerningTable != null) {
        int[] kerns = getCharKerning(string);
        if (kerns != null)
          for (int n : kerns)
            kerning += n;
      }
      // Kerning values are thousandths of an em: a sum of -80 shortens the run by 0.08 em, which
      // is 0.8 at size 10.
      double total = width + kerning / 1000.0F;

      return (float)total * size;
    }

    /**
     * Pairs each character with the next one, and the last character gets -1 as its partner. The
     * array is as long as the string, or null when there is no table or every pair kerns to zero,
     * so callers must check for null.
     */
    @Override
    public int[] getCharKerning(String string)
    {
      int[] kerns = null;
      boolean hasKern = false;
      if (kerningTable != null) {
        char[] chars = string.toCharArray();
        int i = chars.length;
        kerns = new int[i];
        for (int k = 0; k < i; k++) {
          char c1 = chars[k];
          int c2 = -1;
          for (int j = k + 1; j < i; j++) {
            char c3 = chars[j];
            if (c3 >= 0) {
              c2 = c3;
              break;
            }
          }
          kerns[k] = kerningTable.getKerning(c1, c2);
          if (kerns[k] != 0)
            hasKern = true;
        }
      }
      if (!hasKern) kerns = null;
      return kerns;
    }
  }
