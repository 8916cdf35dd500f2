/*
 * Makes a Type1 font dictionary that uses one of the standard base fonts. The first constructor
 * gives a Helvetica form font with a caller-supplied Encoding reference. The second maps a cached
 * font's family and style to a base font name with WinAnsiEncoding.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;

public class FontBuilder extends PdfDictionary {
    protected FontCacheEntry fontInfo;
    protected StringBuilder textBuffer = new StringBuilder();
    private String formFontName;

    public FontBuilder(PdfReader reader, PdfReference font) {
        super(reader);
        formFontName = "FormHelv";
        put("Subtype", new PdfName("Type1"));
        put("Type", new PdfName("Font"));
        put("BaseFont", new PdfName("Helvetica"));
        // The encoding is the given reference, not a name.
        put("Encoding", font);
    }

    public FontBuilder(PdfReader reader, FontCacheEntry ci) {
        super(reader);
        fontInfo = ci;
        // Serif and null families fall back to the Times names. Examples: SANS with style 3 gives
        // Helvetica-BoldOblique, MONO with style 1 gives Courier-Bold, and any style other than 1
        // to 3 keeps the regular name.
        String fn = "Times-Roman";
        if (ci.family == FontCache.FontFamily.SANS) fn = "Helvetica";
        else if (ci.family == FontCache.FontFamily.MONO) fn = "Courier";
        if (ci.style == 1) {
            if (ci.family == null || ci.family == FontCache.FontFamily.SERIF) {
                fn = "Times-Bold";
            } else {
                fn += "-Bold";
            }
        } else if (ci.style == 2) {
            if (ci.family == null || ci.family == FontCache.FontFamily.SERIF) {
                fn = "Times-Italic";
            } else {
                fn += "-Oblique";
            }
        } else if (ci.style == 3) {
            if (ci.family == null || ci.family == FontCache.FontFamily.SERIF) {
                fn = "Times-BoldItalic";
            } else {
                fn += "-BoldOblique";
            }
        }
        put("Subtype", new PdfName("Type1"));
        put("Type", new PdfName("Font"));
        put("BaseFont", new PdfName(fn));
        put("Encoding", new PdfName("WinAnsiEncoding"));
    }

    public String getBaseFontName() {
        // formFontName is set only by the reference constructor. Otherwise the cached entry's own
        // font name is returned, not the BaseFont chosen above.
        if (formFontName != null) return formFontName;
        return fontInfo.getFontName();
    }
}
