/*
 * Answers AWT font-metric queries from a FontCacheEntry. Ascent and widths come from the entry's
 * own calculations, descent and leading come from the entry's AWT metrics with fixed fallbacks,
 * and single chars or char ranges are turned into strings and measured whole.
 */
package com.melvatro.fonts;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * AWT FontMetrics that measure with a font entry, so drawing code (SVG text) gets the same widths
 * as the PDF output.
 */
public class CachedFontMetrics extends FontMetrics {

    private final FontCacheEntry fontInfo;

    public CachedFontMetrics(Font font, FontCacheEntry fontInfo) {
        super(font);
        this.fontInfo = fontInfo;
    }

    public FontCacheEntry getFontInfo() {
        return fontInfo;
    }

    @Override
    public int getAscent() {
        // Passing false lets the entry use its TrueType widths when it has them; the float is
        // rounded to the nearest int.
        return Math.round(fontInfo.getAscent(false));
    }

    @Override
    public int getDescent() {
        FontMetrics fm = fontInfo.getMetrics();
        // Without AWT metrics the descent is 20% of the size, so size 10 gives 2.
        return fm == null ? Math.round(fontInfo.size * 0.2f) : fm.getDescent();
    }

    @Override
    public int getLeading() {
        FontMetrics fm = fontInfo.getMetrics();
        return fm == null ? 0 : fm.getLeading();
    }

    @Override
    public int charWidth(char ch) {
        return stringWidth(String.valueOf(ch));
    }

    @Override
    public int charsWidth(char[] data, int off, int len) {
        return stringWidth(new String(data, off, len));
    }

    @Override
    public int stringWidth(String str) {
        // Math.round rounds halves up, so a width of 6.5 becomes 7.
        return Math.round(fontInfo.getStringWidth(str, false));
    }
}
