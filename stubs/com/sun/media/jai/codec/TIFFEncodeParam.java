/*
 * Only NONE and PACKBITS are defined in this stub, while JAI's class also has Deflate and JPEG
 * compression constants.
 */
package com.sun.media.jai.codec;

import java.util.Iterator;

/**
 * Stand-in for the JAI TIFF encoding parameters (see {@link ImageCodec}): compression, byte order,
 * strips or tiles, extra directory fields and the further pages of a multi-page file.
 */
public class TIFFEncodeParam {

    /** Compression values as the TIFF Compression field has them. */
    public static final int COMPRESSION_NONE = 1;
    public static final int COMPRESSION_PACKBITS = 32773;

    private int compression = COMPRESSION_NONE;
    private boolean littleEndian;
    private boolean writeTiled;
    private TIFFField[] extraFields;
    private Iterator extraImages;

    public void setCompression(int compression) {
        this.compression = compression;
    }

    public int getCompression() {
        return compression;
    }

    public void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    public boolean getLittleEndian() {
        return littleEndian;
    }

    public void setWriteTiled(boolean writeTiled) {
        this.writeTiled = writeTiled;
    }

    public boolean getWriteTiled() {
        return writeTiled;
    }

    public void setExtraFields(TIFFField[] extraFields) {
        this.extraFields = extraFields;
    }

    public TIFFField[] getExtraFields() {
        return extraFields;
    }

    /**
     * Images written as further pages after the one passed to encode().
     */
    public void setExtraImages(Iterator extraImages) {
        this.extraImages = extraImages;
    }

    public Iterator getExtraImages() {
        return extraImages;
    }
}
