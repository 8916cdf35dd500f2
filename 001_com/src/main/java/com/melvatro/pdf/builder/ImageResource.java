/*
 * Wraps a cached image as a PDF image XObject stream. The constructor sets Width, Height,
 * BitsPerComponent, the filter and the color space from the cache entry, and registers an
 * AlphaMaskImage as SMask or Mask when the image has transparency. write fills rawData just before
 * output, taking the encoded image data as is when the cache has it or else RGB bytes grabbed from
 * the decoded image, and then flushes the cache entry. The placeholder keeps output going when
 * pixel grabbing fails.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.MatchResult;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfOutputWrapper;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.pdf.parser.obj.PdfString;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.util.HashMap;

public class ImageResource extends PdfStream2 implements ClassSelector {
    /**
     * Source of the size, format, color data and pixels; AlphaMaskImage reads it through this
     * field.
     */
    public CachedImage cachedImage;
    public AlphaMaskImage smaskImage;
    protected String cacheName;

    public ImageResource(PdfReader reader) {
        super(reader);
    }
    /**
     * isAlphaMaskImage true stops a mask from being built for this image.
     */
    public ImageResource(PdfReader reader, String cacheName, CachedImage cachedImage, boolean isAlphaMaskImage) throws MatchResult {
        super(reader);
        this.cacheName = cacheName;
        this.cachedImage = cachedImage;
        int w, h;
        String cname = null;

        h = cachedImage.getHeight();
        w = cachedImage.getWidth();

        put("Width", new PdfNumber(w));
        put("Height", new PdfNumber(h));
        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));
        put("BitsPerComponent", new PdfNumber(cachedImage.getBitDepth()));
        // JPEG and PNGE data are already encoded, so compress is switched off to keep them from
        // being compressed a second time.
        if(cachedImage.format == CachedImage.ImageFormat.JPEG) {
            put("Filter", new PdfName("DCTDecode"));
            compress = false;
        }
        if(cachedImage.format == CachedImage.ImageFormat.PNGE) {
            PdfDictionary decoderParams = new PdfDictionary(reader);
            decoderParams.put("Colors", new PdfNumber(cachedImage.getPngColorType()));
            decoderParams.put("BitsPerComponent", new PdfNumber(cachedImage.getBitDepth()));
            // Predictor 15 marks PNG row predictors, and Columns is the pixel width.
            decoderParams.put("Predictor", new PdfNumber(15));
            decoderParams.put("Columns", new PdfNumber(w));
            put("DecodeParms", decoderParams);
            put("Filter", new PdfName("FlateDecode"));
            compress = false;
        }
        ICC_Profile icc = cachedImage.getIccProfile();
        // The ICC profile is used only when its component count matches what componentCount works
        // out; otherwise the device or indexed space below is used.
        if(icc != null && icc.getNumComponents() == componentCount()) {
            IdentRule iccSpace = new IdentRule(reader, icc);
            reader.addNewObject(iccSpace);
            PdfArray space = new PdfArray(reader);
            space.add(new PdfName("ICCBased"));
            space.add(new PdfReference(iccSpace.objectId, reader));
            put("ColorSpace", space);
        } else {
            if(cachedImage.getColorTable() != null) {
                PdfArray spec = new PdfArray(reader);
                spec.add(new PdfName("Indexed"));
                spec.add(new PdfName(cachedImage.getColorSpaceName()));
                // The highest palette index is entries minus one, for example 768 table bytes give
                // 3-byte entries and 255.
                spec.add(new PdfNumber(cachedImage.getColorTable().length / 3 - 1));
                spec.add(new PdfString(cachedImage.getColorTable(), false));
                put("ColorSpace", spec);
                put("Filter", new PdfName("FlateDecode"));
            } else {
                cname = cachedImage.getColorSpaceName();
                put("ColorSpace", (cname == null ? new PdfName("DeviceRGB") : new PdfName(cname)));
                // With the Adobe marker set, the Decode array [1 0] is given for four components,
                // reversing each one.
                if(cachedImage.isAdobeMarker()) {
                    PdfArray decodeArray = new PdfArray(reader);
                    decodeArray.add(new PdfNumber(1));
                    decodeArray.add(new PdfNumber(0));
                    decodeArray.add(new PdfNumber(1));
                    decodeArray.add(new PdfNumber(0));
                    decodeArray.add(new PdfNumber(1));
                    decodeArray.add(new PdfNumber(0));
                    decodeArray.add(new PdfNumber(1));
                    decodeArray.add(new PdfNumber(0));
                    put("Decode", decodeArray);
                }
            }
        }
        // Alpha images get a soft mask under SMask. Images with only transparent pixels get a
        // stencil mask under Mask.
        if(!isAlphaMaskImage && (cachedImage.hasAlpha || cachedImage.hasTransparentPixels) ) {
            smaskImage = new AlphaMaskImage(reader, this, isAlphaMaskImage);
            reader.addNewObject(smaskImage);
            if(cachedImage.hasAlpha) {
                put("SMask", new PdfReference(smaskImage.objectId, reader));
            } else {
                put("Mask", new PdfReference(smaskImage.objectId, reader));
            }
        }
    }

    @Override
    public void write(PdfOutputWrapper os, PdfContext context, HashMap<Integer, Long> xpointers, PdfEncryption.Decryptor userDecryption) throws IOException {
        if(cachedImage != null) {
            // Encoded image data goes out as stored, and the RGB path is used only when the cache
            // holds a decoded Image.
            if(cachedImage.hasImageData) {
                rawData = cachedImage.getImageData();
            } else if(cachedImage.getImage2() != null) {
                try {
                    rawData = toRgbBytes(grabPixels(cachedImage.getImage2()));
                    // Data shorter than 57 bytes is not compressed.
                    if(rawData == null || rawData.length < 57) {
                        compress = false;
                    }
                } catch(IOException ioe) {
                    setPlaceholderData();
                    ioe.printStackTrace();
                }
            }
            // The cache entry is flushed once the data is copied out, whether or not a grab
            // failed.
            cachedImage.flush();
        }
        super.write(os, context, xpointers, userDecryption);
    }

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

    public static final PixelGrabber grabPixels(Image im) throws IOException {
        PixelGrabber pxg = new PixelGrabber(im, 0, 0, -1, -1, true);
        try {
            pxg.grabPixels();
        } catch (InterruptedException ure) {
            throw new IOException("can not extract pixels!");
        }
        return pxg;
    }

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    private int componentCount() throws MatchResult {
        // A palette image has one component, the index. DeviceGray has 1, DeviceCMYK has 4, and
        // any other name, null included, counts as 3.
        if(cachedImage.getColorTable() != null) {
            return 1;
        }
        String name = cachedImage.getColorSpaceName();
        if("DeviceGray".equals(name)) {
            return 1;
        }
        if("DeviceCMYK".equals(name)) {
            return 4;
        }
        return 3;
    }

    /**
     * Replaces the header with a full 5x5 8-bit DeviceRGB image whose 75 bytes are all 0xf9.
     */
    protected void setPlaceholderData() {
        put("Width", new PdfNumber(5));
        put("Height", new PdfNumber(5));
        put("ColorSpace", new PdfName("DeviceRGB"));
        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));
        put("BitsPerComponent", new PdfNumber(8));

        int lengthOfArray = 3 * 5 * 5;
        rawData = new byte[lengthOfArray];
        for(int i = 0; i < lengthOfArray; i++) {
            rawData[i] = (byte)(0xf9);
        }
    }
}
