/*
 * Builds a PDF image XObject from a CachedImage. The constructor fills the dictionary at once:
 * size, bit depth, a filter chosen by image type, and a color space that is ICC-based, a named
 * device space or an indexed palette. An image with transparency or translucency also gets a
 * MaskImageXObject, which is registered in the cross-reference table and linked as Mask or SMask.
 * Pixel data is attached only in writeTo, just before the base stream serializes, after which the
 * cached image is flushed.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.HashMap;

public class ImageXObject extends ContentStream implements ImageDataProvider {

    public CachedImage imageData;
    protected String resourceName;

    public ImageXObject(CrossRefTable xref) {
        super(xref);
    }

    /**
     * Stays null unless the constructor created a mask for this image.
     */
    public MaskImageXObject maskImage;

    /**
     * When mask is true, no further mask image is made for this object.
     */
    public ImageXObject(CrossRefTable xref, String resName, CachedImage imageData, boolean mask) throws IOException {
        super(xref);
        resourceName = resName;
        this.imageData = imageData;
        int h = imageData.getHeight();
        int w = imageData.getWidth();
        int bits;
        put("Width", new PdfNumber(w));
        put("Height", new PdfNumber(h));
        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));
        bits = imageData.getBitDepth();
        put("BitsPerComponent", new PdfNumber(bits));

        // JPEG bytes are already DCT-encoded, so compress is cleared along with naming the filter.
        if (imageData.type == CachedImage.ImageType.JPEG) {
            put("Filter", new PdfName("DCTDecode"));
            compress = false;
        }

        // PNG data is passed on Flate-encoded with PNG predictors: Predictor 15, with Colors taken
        // from the image's color type and Columns set to the pixel width.
        if (imageData.type == CachedImage.ImageType.PNGE) {

            PdfDictionary2 params = new PdfDictionary2(xref);
            params.put("Colors", new PdfNumber(imageData.getColorType()));
            params.put("BitsPerComponent", new PdfNumber(imageData.getBitDepth()));
            params.put("Predictor", new PdfNumber(15));
            params.put("Columns", new PdfNumber(w));
            put("DecodeParms", params);
            put("Filter", new PdfName("FlateDecode"));
            compress = false;
        }

//------------------------------------ Icc profile for image -----------------------------------------------------//
        ICC_Profile iccp = imageData.getIccProfile();

        // The profile is used only when its component count equals getColorType. For example, a
        // 3-component profile with color type 1 falls through to the else branch.
        if (iccp != null && iccp.getNumComponents() == imageData.getColorType()) {
            // The profile stream is added to xref first, and its objectId is then referenced from
            // the ColorSpace array.
            IccProfileStream iccps = new IccProfileStream(xref, iccp);
            xref.addNewObject(iccps);
            PdfArray csa = new PdfArray(xref);
            csa.addItem(new PdfName("ICCBased"));
            csa.addItem(new PdfReference(iccps.objectId, xref));
            put("ColorSpace", csa);
        } else {
            if (imageData.getTransparencyBytes() == null) {
                String cs = imageData.getColorSpace();
                if (cs == null) {
                    // DeviceRGB is the default when the image reports no color space.
                    put("ColorSpace", new PdfName("DeviceRGB"));
                } else {
                    put("ColorSpace", new PdfName(cs));

                }

                if (imageData.isAdobeCmyk()) {
                    // One 1, 0 pair for each of the four CMYK components, which inverts every
                    // channel on decode.
                    PdfArray decodeArray = new PdfArray(xref);
                    decodeArray.addItem(new PdfNumber(1));
                    decodeArray.addItem(new PdfNumber(0));
                    decodeArray.addItem(new PdfNumber(1));
                    decodeArray.addItem(new PdfNumber(0));
                    decodeArray.addItem(new PdfNumber(1));
                    decodeArray.addItem(new PdfNumber(0));
                    decodeArray.addItem(new PdfNumber(1));
                    decodeArray.addItem(new PdfNumber(0));
                    put("Decode", decodeArray);
                }
            } else {
                // indexed color space with the palette as lookup table
                PdfArray csa = new PdfArray(xref);
                csa.addItem(new PdfName("Indexed"));
                csa.addItem(new PdfName(imageData.getColorSpace()));
                // The highest palette index is the byte count divided by 3, minus 1: for example,
                // 768 bytes give 255.
                csa.addItem(new PdfNumber(imageData.getTransparencyBytes().length / 3 - 1));
                csa.addItem(new PdfString(imageData.getTransparencyBytes(), false));
                put("ColorSpace", csa);
                put("Filter", new PdfName("FlateDecode"));
            }

        }

        // Only a non-mask image with some transparency gets a mask.
        if (!mask && (imageData.hasTranslucency || imageData.hasTransparency)) {
            maskImage = new MaskImageXObject(xref, this, mask);
            xref.addNewObject(maskImage);

            // Translucency, meaning graded alpha, uses a soft mask (SMask); plain transparency
            // uses a hard Mask.
            if (imageData.hasTranslucency) {
                put("SMask", new PdfReference(maskImage.objectId, xref));
            } else {
                put("Mask", new PdfReference(maskImage.objectId, xref));
            }
        }


    }

    @Override
    public void writeTo(PdfSerializable writer, PdfDocument ctx, HashMap<Integer, Long> objPositions, int sel, int usr) throws IOException, PdfEncryptionException {

        // rawBytes must be set before super.writeTo at the end, which writes the stream.
        // Embeddable images use their cached bytes, while others are decoded and converted to RGB.
        // If loadImage returns null, rawBytes is left unchanged.
        if (imageData != null) {
            if (imageData.embeddable) {
                rawBytes = imageData.getImageBytes();
            } else if (imageData.loadImage() != null) {
                try {
                    rawBytes = toRgbBytes(grabPixels(imageData.loadImage()));
                    // Short data is left uncompressed: a 4x4 image gives 48 bytes, below 57, while
                    // 5x5 gives 75.
                    if (rawBytes == null || rawBytes.length < 57) {
                        compress = false;
                    }

                } catch (IOException e) {
                    // On a pixel-grab failure, the dictionary and bytes are overwritten with the
                    // placeholder and writing goes on.
                    makePlaceholder();
                    e.printStackTrace();
                }
            }

            // Flushed on every path once imageData is present, including after a failure.
            imageData.flushImage();
        }
        super.writeTo(writer, ctx, objPositions, sel, usr);
    }

    public static final byte[] toRgbBytes(PixelGrabber pg) throws IOException {
        // Pixels arrive as ARGB ints, and alpha is dropped, leaving 3 bytes per pixel: 0x80FF8040
        // becomes FF 80 40.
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

    public static final PixelGrabber grabPixels(Image image) throws IOException {
        // Width and height of -1 grab the whole image, and true forces default RGB ints. An
        // interrupt is reported as an IOException.
        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            pixelGrabber.grabPixels();
        } catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }
        return pixelGrabber;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    // 5x5 RGB placeholder image
    protected void makePlaceholder() {
        put("Width", new PdfNumber(5));
        put("Height", new PdfNumber(5));
        put("ColorSpace", new PdfName("DeviceRGB"));
        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));
        put("BitsPerComponent", new PdfNumber(8));

        // 75 bytes are 5 by 5 pixels times 3 components, all set to the same value, so the image
        // is one uniform color.
        rawBytes = new byte[75];
        for (int i = 0; i < 75; i++)
            rawBytes[i] = -7;
    }

}
