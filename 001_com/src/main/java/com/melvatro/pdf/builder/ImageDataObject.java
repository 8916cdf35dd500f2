/*
 * Image stream object with static helpers that turn grabbed ARGB pixels into RGB bytes, into an
 * alpha class, and into hex text for alpha values or bit masks. Callers grab the pixels once with
 * grabPixels, classify them with classifyAlpha, and pass that class to encodeHex, which falls back
 * to encodeBitMask for masks that are only on or off. The inner IccColorSpace class wraps an ICC
 * profile as a stream.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStream2;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class ImageDataObject extends PdfStream2 implements ClassSelector {

    public String sourceName;
    private CachedImage imageSource;
    private int imageNumber;
    private boolean flipped = false;
    private boolean flag;
    private boolean hasAlpha;

    public ImageDataObject(PdfReader reader, CachedImage image, int imageNumber, boolean flag, int alphaPercent) {
        super(reader);
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Stands in for unusable image data: a 5x5 DeviceRGB picture in which all 75 bytes are 0xf9.
     */
    private void setPlaceholderData() {
        put("Width", new PdfNumber(5));
        put("Height", new PdfNumber(5));
        put("ColorSpace", new PdfName("DeviceRGB"));
        int ln = 3 * 5 * 5;
        rawData = new byte[ln];
        for (int i = 0; i < ln; i++) {
            rawData[i] = (byte)(0xf9);
        }
    }

    // 1: fully opaque, 2: only fully transparent pixels, 3: partially transparent pixels
    public static final int classifyAlpha(PixelGrabber pxg) {
        // Example: alphas 0, 255 and 128 give transp 1 and transl 1, so the result is 3; all 255
        // gives 1; 0 and 255 only gives 2.
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        short alpha = 0;
        int transp = 0;
        int transl = 0;
        for (int i = 0; i < pxc_cnt; i++) {
            alpha = (short)(0xff & (pxc[i] >> 24));
            if (alpha == 0) transp++;
            else if (alpha == 255) ;
            else transl++;
        }
        return (transp + transl == 0 ? 1 : (transl == 0 ? 2 : 3));
    }
    /**
     * Drops the alpha byte and writes R, G, B for each pixel, 3 bytes per pixel in row order.
     */
    public static final byte[] toRgbBytes(PixelGrabber pxg) throws IOException {
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        byte[] rgbs = new byte[pxc_cnt * 3];
        int[] pxc = (int[])pxg.getPixels();
        for (int i = 0; i < pxc_cnt; i++) {
            rgbs[i * 3] = (byte)(255 & (pxc[i] >> 16));
            rgbs[i * 3 + 1] = (byte)(255 & (pxc[i] >> 8));
            rgbs[i * 3 + 2] = (byte)(255 & pxc[i]);
        }
        return rgbs;
    }
    public static final StringBuilder encodeHex(PixelGrabber pxg, int alphaClass, int alpha100) throws IOException {
        // Opaque images need no mask, and a negative alpha100 with no partial transparency becomes
        // a hex bit mask.
        if (alphaClass == 1) return null;
        if ((alpha100 < 0) && (alphaClass != 3)) {
            return encodeBitMask(pxg);
        }
        StringBuilder alphas = new StringBuilder();
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        int cnt = 0;
        int wd = pxg.getWidth();
        // Partially transparent pixels keep their alpha, scaled by alpha100 percent when it is 0
        // or more. Example: alpha 200 at 50 percent gives 100, written as "64".
        if (alphaClass == 3) {
            for (int i = 0; i < pxc_cnt; i++) {
                byte b = (byte)(255 & (pxc[i] >> 24));
                if (alpha100 >= 0) {
                    b = (byte)(255 & ((255 & b) * alpha100 / 100));
                }
                alphas.append(String.format("%02x", 255 & b));
                // A newline ends each image row; whitespace is allowed inside a PDF hex string.
                if (i % wd == wd - 1) {
                    alphas.append("\n");
                }
            }
        } else {
            // Each alpha is scaled by alpha100 percent. Example: 255 at 80 percent gives 204,
            // written as "cc".
            for (int i = 0; i < pxc_cnt; i++) {
                alphas.append(String.format("%02x", 255 & (byte)(255 & (255 & (byte)(255 & (pxc[i] >> 24))) * alpha100 / 100)));
                if (i % wd == wd - 1) {
                    alphas.append("\n");
                }
            }
        }
        // Only the closing ">" is added, so the caller supplies the opening "<".
        alphas.append(">");
        return alphas;
    }

    // returns null when no pixel is fully transparent
    public static final StringBuilder encodeBitMask(PixelGrabber pxg) throws IOException {
        StringBuilder bits = new StringBuilder();
        int pxc_cnt = pxg.getHeight() * pxg.getWidth();
        int[] pxc = (int[])pxg.getPixels();
        int cnt = 0;
        int bit = 1;
        byte b = 0;
        boolean opaque = true;
        boolean isKeepPixel = true;
        boolean flushByte = false;
        int wd = pxg.getWidth();
        // The bits are packed just as in the byte-array bit mask: rows padded to a whole byte,
        // most significant bit first, 0 only for alpha 0.
        for (int i = 0; i < pxc_cnt; i++) {
            if (cnt % wd == 0) cnt = 0;
            isKeepPixel = ((pxc[i] >> 24) != 0);
            if (!isKeepPixel) {
                bit = 0;
                opaque = false;
            } else {
                bit = 1;
            }
            b |= (byte)(255 & ((bit << (7 - cnt % 8))));
            flushByte = (0 == 7 - cnt % 8) || (cnt % wd == wd - 1);//fill full byte or complete line
            cnt++;
            if (flushByte) {
                bits.append(String.format("%02x", 255 & b));
                b = 0;
            }
            // A newline goes in every 256 pixels, counted over the whole image rather than per
            // row.
            if (i % 256 == 255) bits.append("\n");
        }
        if (opaque) return null;
        bits.append(">");
        return bits;
    }

    public static final PixelGrabber grabPixels(Image im) throws IOException {
        // Width and height of -1 grab the whole image. With forceRGB true, each int comes back as
        // default-model ARGB, with alpha in the top byte.
        PixelGrabber pxg = new PixelGrabber(im, 0, 0, -1, -1, true);
        try {
            pxg.grabPixels();
        } catch (InterruptedException ure) {
            // An interrupted grab is reported as an IOException, which callers treat as unusable
            // pixels.
            throw new IOException("can not extract pixels!");
        }
        return pxg;
    }

    protected class IccColorSpace extends PdfStream2 {

        public IccColorSpace(PdfReader reader, ICC_Profile icc) {
            super(reader);
            // N gets the profile's component count. Only counts 1, 3 and 4 get an Alternate device
            // space, and the stream data is the profile's bytes.
            int nComponents = icc.getNumComponents();
            switch (nComponents) {
                case 1:
                    put("Alternate", new PdfName("DeviceGray"));
                    break;
                case 3:
                    put("Alternate", new PdfName("DeviceRGB"));
                    break;
                case 4:
                    put("Alternate", new PdfName("DeviceCMYK"));
                    break;
            }
            put("N", new PdfNumber(nComponents));
            rawData = icc.getData();
        }
    }
}
