/*
 * Holds one glyph's id, position adjustment, width, code point and text, plus the Unicode values
 * mapped to it; addChar grows chars by one slot per call by copying the old array, and chars stays
 * null until the first call.
 */
package com.melvatro.fonts;

public class Glyph {

    public int glyphId;

    public int adjustment;
    public int width;
    public int codePoint;

    public String text;

    public int chars[];

    public void addChar( int unicode) {
        if(chars==null) {
            chars = new int[1];
            chars[0] = unicode;
        } else {
            int[] cc = new int[chars.length+1];
            System.arraycopy( chars, 0, cc, 0, chars.length);
            cc[chars.length] = unicode;
            chars = cc;
        }
    }

    @Override
    public String toString() {
        return "glyph: "+glyphId+", posx: "+adjustment+", width: "+width+", chars: "+(chars==null? "null" : ""+chars[0] + (chars.length>1? ""+chars[1] : ""));
    }

}
