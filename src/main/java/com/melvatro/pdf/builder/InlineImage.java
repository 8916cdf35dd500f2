/*
 * Collects static helpers that turn PixelGrabber pixels into PDF image data: RGB bytes, a
 * classification of the alpha channel, and alpha as hex text, either one byte per pixel or a
 * one-bit mask. An inner stream class wraps an ICC profile the same way IccProfileStream does.
 * initPlaceholder writes a 5x5 RGB image's size, color space and bytes into this stream's
 * dictionary.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;

public class InlineImage extends ContentStream implements ImageDataProvider {
    private CachedImage image;

    private int colorCount;

    private boolean flipped = false;

    private boolean interpolate;

    private boolean compressed;

    protected class InlineIccProfileStream extends ContentStream {
        public InlineIccProfileStream(CrossRefTable xref, ICC_Profile profile) {
            super(xref);
            int n = profile.getNumComponents();
            switch (n) {
                case 1: {
                    put("Alternate", new PdfName("DeviceGray"));
                    break;
                }
                case 3: {
                    put("Alternate", new PdfName("DeviceRGB"));
                    break;
                }
                case 4: {
                    put("Alternate", new PdfName("DeviceCMYK"));
                    break;
                }
                default: {
                    break;
                }
            }
            put("N", new PdfNumber(n));

            rawBytes = profile.getData();
        }
    }

    public InlineImage(CrossRefTable xref, CachedImage image2, int color, boolean fliped, int q) {
        super(xref);
    }

    public String getName() {
        return name;
    }

    // 5x5 RGB placeholder image
    private void initPlaceholder() {
        put("Width", new PdfNumber(5));
        put("Height", new PdfNumber(5));
        put("ColorSpace", new PdfName("DeviceRGB"));
        rawBytes = new byte[75];
        for (int i = 0; i < 75; i++)
            rawBytes[i] = -7;

    }

    public String name;

    // 1: fully opaque, 2: only fully transparent pixels, 3: partially transparent pixels
    public static final int classifyAlpha(final PixelGrabber pixelGrabber) {
        final int isize = pixelGrabber.getHeight() * pixelGrabber.getWidth();
        int[] v = (int[]) pixelGrabber.getPixels();
        int transparent = 0, partial = 0;
        short pix;
        for (int i = 0; i < isize; i++) {
            // Alpha is the top byte of each ARGB int.
            pix = (short) (0xFF & v[i] >> 24);
            if (pix == 0) {
                transparent++;
            } else if (pix != 0xff) {
                partial++;
            }
        }
        // An image with zero pixels counts no transparent or partial pixels, so it is classed as
        // fully opaque.
        if ((transparent + partial) == 0) {
            return 1;
        } else if (partial == 0) {
            return 2;
        }
        return 3;
    }

    public static final byte[] toRgbBytes(PixelGrabber pg) throws IOException {
        int isize = pg.getHeight() * pg.getWidth();
        byte[] r = new byte[3 * isize];
        int[] v = (int[]) pg.getPixels();
        for (int i = 0; i < isize; i++) {
            r[i * 3] = (byte) (v[i] >> 16 & 0xFF); // red
            r[i * 3 + 1] = (byte) (v[i] >> 8 & 0xFF); // green
            r[i * 3 + 2] = (byte) (v[i] & 0xFF); //blue
        }
        return r;
    }

    public static final StringBuilder toAsciiHex(PixelGrabber pg, int apxcode, int alpha) throws IOException {
        // Code 1 means there is nothing to mask, so null is returned. A negative alpha with code 2
        // falls back to the one-bit mask.
        if (apxcode == 1) return null;
        if ((alpha < 0) && (apxcode != 3)) {
            return toBitmask(pg);
        }
        // Writes two hex digits per pixel and a newline after each row, then ends with the
        // ASCIIHex end-of-data marker.
        final StringBuilder aaj = new StringBuilder();
        final int isize = pg.getHeight() * pg.getWidth();
        int[] v = (int[]) pg.getPixels();
        byte b;
        int j = 0;
        final int ww = pg.getWidth();
        if (apxcode == 3) {
            for (int i = 0; i < isize; i++) {
                b = (byte) (v[i] >> 24 & 0xFF);
                if (alpha >= 0) {
                    // alpha is a percentage: pixel alpha 200 at 50 gives 100, written as 64.
                    // Values over 100 can exceed 255, and then only the low 8 bits are kept.
                    b = (byte) (0xFF & (b & 0xFF) * alpha / 100);
                }
                aaj.append(String.format("%02x", b & 0xFF));
                if (i % ww == ww - 1) {
                    aaj.append("\n");
                }
            }
        } else {
            for (int i = 0; i < isize; i++) {
                // Reached only with alpha of 0 or more, so the same percentage scaling always
                // applies here.
                aaj.append(String.format("%02x", (byte) (0xFF & ((byte) (v[i] >> 24 & 0xFF) & 0xFF) * alpha / 100) & 0xFF));
                if (i % ww == ww - 1) {
                    aaj.append("\n");
                }
            }
        }

        aaj.append(">");
        return aaj;
    }

    // one bit per pixel, set for non-transparent pixels; null if the image is fully opaque
    public static final StringBuilder toBitmask(PixelGrabber pg) throws IOException {
        StringBuilder aaj = new StringBuilder();
        final int isize = pg.getHeight() * pg.getWidth();
        int num = 0;

        int[] v = (int[]) pg.getPixels();
        int i, x;
        boolean opaq = true;
        final int ww = pg.getWidth();
        byte b = 0;
        x = 0;
        for (i = 0; i < isize; i++) {
            // x is the column within the current row and resets each time it reaches the width.
            if (x % ww == 0) {
                x = 0;
            }
            // Any nonzero alpha sets the bit, so partly transparent pixels count as opaque here.
            boolean opaque = (v[i] >> 24) != 0;
            if (!opaque) {
                opaq = false;
            }
            // Bits fill from the most significant bit down, one per pixel.
            int sbit = 7 - x % 8;

            b |= (byte) ((byte) (((opaque ? 1 : 0) << sbit) & 0xFF));

            // A byte is written when eight bits are filled or the row ends, so each row is padded
            // to whole bytes. A width of 10 gives 2 bytes per row, with 2 bits used in the second.
            if (sbit == 0 || (x % ww == ww - 1)) {
                aaj.append(String.format("%02x", b & 0xFF));
                b = 0;
            }
            // Line breaks come every 256 pixels, whatever the row width.
            if (num % 256 == 255) {
                aaj.append("\n");
            }

            num++;
            x++;
        }

        // The hex text is discarded if no pixel was transparent; an image with zero pixels also
        // returns null.
        if (opaq) return null;

        aaj.append(">");
        return aaj;
    }

    public static final PixelGrabber grabPixels(Image image) throws IOException {
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
        return pixelGrabber;
    }

}
