/*
 * Measures text for built-in Type1 fonts without loading font files. applyFamily picks a standard
 * width table, ascent and descent for the sans, serif or mono family and the style, and may attach
 * a kerning table. getStringWidth then sums per-character widths, adds summed kerning and scales
 * by the size, unless AWT metrics are requested and available. getAscent makes the same choice
 * between AWT metrics and the stored ascent and descent.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.fonts.kerning.BuiltInKerning;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.TextUtil;

import java.awt.Font;
import java.awt.Toolkit;
import java.io.UnsupportedEncodingException;

/**
 * Built-in Type1 font, measured with the standard character width tables.
 */
public class Type1Font extends FontCacheEntry {
    
    //--- specific Type1 font
    
    private double[] charWidths;
    private int ascent, descent;
    
    private BuiltInKerning.KerningData kerning;

    
    protected Type1Font( String fontName, int style, float baseSize, CachedItem font, FontCache fontCache) {
        super(fontCache.fileCache.getLogLevel(), "FONT CACHE");
        // Bold and italic are carried by style, so the words " bold" and " italic" are removed
        // from the name.
        this.fontName = TextUtil.replaceAll( TextUtil.replaceAll(fontName, " bold", ""), " italic", "");
        this.style = style;
        this.size = baseSize;
        this.cacheItem = font;
    }

    @Override
    public void loadFontMetrics() {
        // The mime is compared by reference, so only a string that is the same object as the
        // constant, as Type1CacheItem assigns, selects AWT metrics.
        if(fontMetrics==null && cacheItem.getMime() == Type1CacheItem.FONT_TYPE1_MIME ) {
            // no metrics, so use Java defaults
            Font jFont = new Font( fontName, style, (int)size);
            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(jFont);
        }
    }

    
    @Override
    public void applyFamily( FontCache.FontFamily family, FontCache fontCache) {
        
        super.applyFamily( family,  fontCache);

        if( fontCache.isApplyKerning()) {
            // Kerning stays null when the cache does not apply kerning, which turns off pair
            // adjustment in getKerning and getStringWidth.
            kerning = BuiltInKerning.findTable( family, style);
        }
        
        if( family == FontCache.FontFamily.SANS) {
            switch(style) {
                case Font.BOLD: this.charWidths = StandardFontWidths.SANS_BOLD; break;
                case Font.ITALIC: this.charWidths = StandardFontWidths.SANS_ITALIC; break;
                case Font.BOLD|Font.ITALIC: this.charWidths = StandardFontWidths.SANS_BOLD_ITALIC; break;
                case Font.PLAIN: default: this.charWidths = StandardFontWidths.SANS_REGULAR;
            }
        
            // Ascent and descent are in thousandths of the em.
            ascent  = 718;
            descent = -207;
        } else {
            // Mono leaves charWidths unset; getStringWidth measures mono text with a fixed advance
            // instead.
            if( family == FontCache.FontFamily.MONO) {
                ascent  = 629;
                descent = -157;
            } else {
                switch(style) {
                    case Font.BOLD: this.charWidths = StandardFontWidths.SERIF_BOLD; break;
                    case Font.ITALIC: this.charWidths = StandardFontWidths.SERIF_ITALIC; break;
                    case Font.BOLD|Font.ITALIC: this.charWidths = StandardFontWidths.SERIF_BOLD_ITALIC; break;
                    case Font.PLAIN: default: this.charWidths = StandardFontWidths.SERIF_REGULAR; 
                }
                ascent  = 683;
                descent = -217;
            }
        }
     
    }

    @Override
    public boolean canShowText( String text) {
        if( text == null) return true;
        try {
            byte bytes[] = text.getBytes("WINDOWS-1252");
            for(int i=0; i<bytes.length; i++) {
                // Characters outside Windows-1252 encode as '?', so a '?' byte where the source
                // char is not '?' marks one; this relies on one byte per char at the same index.
                if(bytes[i]=='?') {
                    char ch = text.charAt(i);
                    if(ch != '?') {
                        log( 512, "Type1 font '" + fontName + "' cannot show '" + text + "'");
                        return false;// must have been taken from unicode, unsupported
                    }
                }
            }
        } catch (UnsupportedEncodingException ex) {
        }
        log( 512, "Type1 font '" + fontName + "' can show '" + text + "'");
        return true;
    }


    @Override
    public float getAscent( boolean useMetrics) {
        if(useMetrics) {
            this.loadFontMetrics();
            if(fontMetrics!=null) {
                float metricsAscent = fontMetrics.getAscent();
                if( metricsAscent > 0)  return metricsAscent;
            }
        }
        // Integer arithmetic runs before the float division: for sans, (1200-718-207)/2 = 137,
        // plus 718 gives 855, so size 10 yields 8.55; serif gives 833.
        return size * ((1200-ascent + descent)/2 + ascent)/1000f;
    }
    
    
    @Override
    public int[] getKerning( String text) {
        // return non-null array if at least one char has kerning
        int[] kern = null;
        if(kerning != null) { //just check the table 
            boolean notZero = false;
            char[] arr = text.toCharArray();
            int len = arr.length;
            kern = new int[len];// zero by default
            
            for(int i=0; i<len; i++) {
                char ch = arr[i];
                // A char is never negative, so next is simply the following character, or -1 after
                // the last one.
                int next = -1;
                for(int j=i+1; j<len; j++) {
                    char c = arr[j];
                    if(c>=0) {
                        next = c;
                        break;
                    }
                }
                kern[i] = kerning.lookupPair( ch, next);
                notZero|= (kern[i]!=0);
            }
            // Null signals that no pair in the text is kerned, letting callers skip adjustment.
            if(!notZero) kern = null;
        }
        return kern;
    }
    
    
    @Override
    public float getStringWidth( String text, boolean useMetrics) {
        if(text==null) return 0f;
        
        // apply the text transform before measuring
        if( textTransform != null && this.containsTransformable( text) && textTransform.isEnabled()) {
            // transformText below returns the text unchanged, so in this class this step leaves
            // the text as is.
            text = this.transformText(text);
        }
        
        if(useMetrics) {
            this.loadFontMetrics();
            if(fontMetrics!=null) {
                return fontMetrics.stringWidth(text);
            }
        }
        
        
        // Each character advances 0.6 of the size, e.g. 5 characters at size 10 measure 30.
        if(this.family==FontCache.FontFamily.MONO) return text.length()* size * 0.6f;// empirical magic number
        
        double w = 0;

        int length = text.length();
        for(int i=0; i<length; i++) {
            char ch = text.charAt(i);
            if(charWidths != null && ch>=0) { // defined, can take from table
                if( ch > 255) {
                    // Characters above 255 are mapped to their Windows-1252 code; those with no
                    // code in 0..255 get the 0.6 fallback width.
                    int cp1252 = ColorUtil.toCp1252Byte(ch);
                    int code = 0;
                    if( cp1252 >=0 && cp1252<=255) {
                        code = cp1252;
                        w += charWidths[code];
                    } else {
                        w += 0.6;// empirical magic number
                    }
                } else { // use char code
                    w += charWidths[ch];
                }
            } else { // for some reason, it is not defined
                w += 0.6;// empirical magic number
            }
        }
        // do 'kerning' if needed and if the table is present for this style
        int kern = 0;
        if(kerning != null) {
            int[] pairKerning = this.getKerning(text);
            if(pairKerning != null) {
                for(int i : pairKerning) kern+=i;
            }
        }
        // Kerning values are in thousandths of the em: a total of -80 removes 0.08 before scaling,
        // i.e. 0.8 at size 10.
        w+= kern /1000f;
         
        return (float)w * size;
    }
    
    
    
    //--- overrides from FontCacheEntry
    @Override
    public boolean needsTransform() {
        // Text is measured as given, with no transformation applied.
        return false;
    }

    @Override
    public String transformText(String text) {
        return text;
    }

}
