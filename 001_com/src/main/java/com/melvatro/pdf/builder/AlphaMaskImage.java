/*
 * Builds the mask image that goes with another image resource, either a soft mask of gray levels
 * or a one-bit stencil mask. The constructor fills in the header entries from the source's cached
 * image. write then grabs the source pixels again, picks an encoding from the source's alpha flags
 * and the invert setting, and stores the bytes in rawData before the parent class writes the
 * stream. The static helpers turn the ARGB ints from a PixelGrabber into one-byte-per-pixel or
 * packed one-bit rows.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.MatchResult;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class AlphaMaskImage extends ImageResource {

    /**
     * Image whose pixels are read again in write; the mask keeps no pixel data of its own until
     * then.
     */
    public ImageResource sourceImage;
    public boolean invertMask;

    /**
     * A MatchResult thrown while reading the size leaves Width and Height unset here; write sets
     * them again later.
     */
    public AlphaMaskImage(PdfReader reader, ImageResource originalImageDataObject, boolean invert) {
        super(reader);
        this.sourceImage = originalImageDataObject;
        invertMask = invert;
        int w = 0, h = 0;
        try {
            h = originalImageDataObject.cachedImage.getHeight();
            w = originalImageDataObject.cachedImage.getWidth();
            put("Width", new PdfNumber(w));
            put("Height", new PdfNumber(h));
        } catch(MatchResult mr) {}
        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));
        // An alpha source gets an 8-bit DeviceGray soft mask. Any other source gets a 1-bit
        // stencil mask, and its Decode array [1 0] reverses how sample values are read.
        if(originalImageDataObject.cachedImage.hasAlpha) {
            put("BitsPerComponent", new PdfNumber(8));
            put("ColorSpace", new PdfName("DeviceGray"));
        } else {
            put("BitsPerComponent", new PdfNumber(1));
            put("ImageMask", new PdfBoolean(true));
            PdfArray decode = new PdfArray(reader);
            decode.add(new PdfNumber(1));
            decode.add(new PdfNumber(0));
            put("Decode", decode);
        }

    }

    @Override
    public void write(PdfOutputWrapper os, PdfContext context, HashMap<Integer, Long> xpointers, PdfEncryption.Decryptor userDecryption) throws IOException {
        int height = sourceImage.cachedImage.getHeight();
        int width = sourceImage.cachedImage.getWidth();
        PixelGrabber pxg = null;
        try {
            // If the pixels cannot be grabbed, the 5x5 placeholder is written in place of the
            // mask.
            pxg = grabPixels(sourceImage.cachedImage.getImage2());
        } catch(IOException ioe) {
            setPlaceholderData();
            ioe.printStackTrace();
            super.write(os, context, xpointers, userDecryption);
            return;
        }
        boolean leaveTransparent = sourceImage.cachedImage.hasTransparentPixels;
        boolean hasalpha = sourceImage.cachedImage.hasAlpha;
        // An inverted alpha mask is written as a two-level mask instead of alpha bytes.
        if(invertMask && hasalpha) {
            hasalpha = false;
            leaveTransparent = true;
        }
        try {
            // An alpha source has an 8-bit DeviceGray header, so its two-level mask takes one byte per pixel.
            byte[] maskBytes = (sourceImage.cachedImage.hasAlpha && leaveTransparent)
                    ? toByteMaskBytes(pxg) : encodeMask(pxg, leaveTransparent, hasalpha);
            // maskBytes is null when there is nothing to mask: encodeMask got both flags false, or
            // no pixel is fully transparent. A single 255 byte then stands for a 1x1 fully kept
            // mask.
            if(maskBytes == null) {
                put("Width", new PdfNumber(1));  // image is opaque
                put("Height", new PdfNumber(1));  // image is opaque
                rawData = new byte[1];
                rawData[0] = (byte)(255);
                compress = false;
            } else {
                put("Width", new PdfNumber(width));
                put("Height", new PdfNumber(height));
                rawData = maskBytes;
            }
            // Streams shorter than 57 bytes are stored uncompressed, and this includes the 1-byte
            // opaque case.
            if(rawData.length < 57) {
                compress = false;
            }
        } catch(IOException ioe) {
            setPlaceholderData();
            ioe.printStackTrace();
        }
        super.write(os, context, xpointers, userDecryption);
    }
    /**
     * With bitmask set, the packed 1-bit rows are returned. With only alphamask set, one byte per
     * pixel is returned, holding the alpha value 0 to 255 from the top byte of each ARGB int. With
     * neither flag set, the result is null.
     */
    public static final byte[] encodeMask(PixelGrabber pxg, boolean bitmask, boolean alphamask) throws IOException {
        if(!bitmask && !alphamask) return null;
        if(bitmask) return toBitMaskBytes(pxg);
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if(alphamask) {
            for(int i = 0; i < pxc_cnt; i++) {
                bos.write(255 & (pxc[i] >> 24));
            }
        } else {
            for(int i = 0; i < pxc_cnt; i++) {
                bos.write((byte)(255 & (255 & (byte)(255 & (pxc[i] >> 24)))));
            }
        }
        return bos.toByteArray();
    }
    // one byte per pixel, 255 kept and 0 fully transparent; returns null when no pixel is fully transparent
    private static byte[] toByteMaskBytes(PixelGrabber pxg) {
        // Pixels are taken in row order, width times height of them; those left at 0 in out are
        // the fully transparent ones.
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        byte[] out = new byte[pxc_cnt];
        boolean opaque = true;
        for(int i = 0; i < pxc_cnt; i++) {
            if((pxc[i] >> 24) != 0) {
                out[i] = (byte)255;
            } else {
                opaque = false;
            }
        }
        return opaque ? null : out;
    }
    // returns null when no pixel is fully transparent
    public static final byte[] toBitMaskBytes(PixelGrabber pxg) throws IOException {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        int cnt = 0;
        int bit = 1;
        int b = 0;
        boolean opaque = true;
        boolean isKeepPixel = true;
        boolean flushByte = false;
        int wd = pxg.getWidth();
        // Rows are packed most significant bit first, and a byte is flushed at every 8th pixel or
        // at the end of a row, so each row is padded. Example: width 10 gives pixels 0 to 7 in
        // byte one and pixels 8 and 9 in the top two bits of byte two, which is 2 bytes per row.
        for(int i = 0; i < pxc_cnt; i++) {
            if(cnt % wd == 0) cnt = 0; //count within line
            // A pixel is kept when its alpha is anything but 0, so only fully transparent pixels
            // give a 0 bit.
            isKeepPixel = ((pxc[i] >> 24) != 0);
            if(!isKeepPixel) {
                bit = 0;
                opaque = false;
            } else {
                bit = 1;
            }
            b |= (byte)(255 & ((bit << (7 - cnt % 8))));
            flushByte = (0 == 7 - cnt % 8) || (cnt % wd == wd - 1); //fill full byte or complete line
            cnt++;
            if(flushByte) {
                bits.write(b);
                b = 0;
            }
        }
        if(opaque) return null;
        return bits.toByteArray();
    }
}
