package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.ObjectId;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfReference;
import java.io.IOException;
import java.util.HashMap;

public class FontDictionary 
        extends com.melvatro.pdf.parser.obj.PdfDictionary2 

{

    protected StringBuilder textBuffer = new StringBuilder();
    protected FontCacheEntry font;
    private String fallbackName;
    // set once the objects of this font (and a subclass's font file and descendants) are numbered
    protected boolean written;


    public FontDictionary(CrossRefTable xref, PdfReference encoding)

    {
        super(xref);
        this.fallbackName = "FormHelv";

        put ("Subtype", new PdfName("Type1"));
        put ("Type", new PdfName("Font"));
        put ("BaseFont", new PdfName("Helvetica"));
        put ("Encoding", encoding);
    }


    public FontDictionary (CrossRefTable xref, FontCacheEntry font)
    
    {
        super (xref);

    this.font = font;

    String baseFont = "Times-Roman";

    // A null family and SERIF both keep the Times-Roman default.
    if (font.family == FontCache.FontFamily.SANS)

      baseFont = "Helvetica";
    else if (font.family == FontCache.FontFamily.MONO) {

      baseFont = "Courier";
    }


    // CssStyle 1 adds bold, 2 adds slant and 3 adds both. For example, SANS with style 3 gives
    // "Helvetica-BoldOblique".
    if (font.style == 1) {

      if ((font.family != null) && (font.family != FontCache.FontFamily.SERIF) )
      {baseFont = baseFont + "-Bold";}
      else{

        // Serif or a null family takes the Times names, which use "Italic" where the Helvetica
        // and Courier names use "Oblique".
        baseFont = "Times-Bold";
      }

    } else if (font.style == 2) {

      if ((font.family != null) && (font.family != FontCache.FontFamily.SERIF) ){

        baseFont = baseFont + "-Oblique";
      } else
        baseFont = "Times-Italic";

    } else if (font.style == 3) {

      if ((font.family != null) && (font.family != FontCache.FontFamily.SERIF) ) {

        baseFont = baseFont + "-BoldOblique";
      }  else  {

        baseFont = "Times-BoldItalic";
      }
    }

    put("Subtype", new PdfName("Type1"));
    put("Type"   , new PdfName("Font"));
    put("BaseFont", new PdfName(baseFont));
    put("Encoding", new PdfName("WinAnsiEncoding"));
  }


    public String getFontName() {

        // Only the encoding constructor sets fallbackName, so a font-backed dictionary always
        // answers with its font's object name.
        if (this.fallbackName != null) {

            return this.fallbackName;
        }

        return this.font.getResourceName();

    }

    @Override
    public void traverse(HashMap<ObjectId, PdfReference> refMap) throws IOException {
        written = true;
        super.traverse(refMap);
    }

}
