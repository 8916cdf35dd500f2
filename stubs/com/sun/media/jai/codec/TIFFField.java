/*
 * Only SHORT, LONG and RATIONAL are defined here; JAI's class has BYTE, ASCII and more.
 */
package com.sun.media.jai.codec;

/**
 * Stand-in for a JAI TIFF directory field (see {@link ImageCodec}). The data is an array of the
 * type's Java form: char[] for SHORT, long[] for LONG, long[][] of {numerator, denominator} for
 * RATIONAL.
 */
public class TIFFField {

    /** Field types as TIFF numbers them. */
    public static final int TIFF_SHORT = 3;
    public static final int TIFF_LONG = 4;
    public static final int TIFF_RATIONAL = 5;

    private final int tag;
    private final int type;
    private final int count;
    private final Object data;

    public TIFFField(int tag, int type, int count, Object data) {
        this.tag = tag;
        this.type = type;
        this.count = count;
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public Object getData() {
        return data;
    }
}
