/*
 * Builds a mask image for another image XObject. The constructor writes the dictionary header from
 * the source's translucency flag alone: 8-bit DeviceGray when the source is translucent, otherwise
 * a 1-bit ImageMask with a [1 0] Decode array. writeTo runs when the document is serialized. It
 * grabs the source's pixels, encodes them through encodePixels or encodeBitmask, sets Width,
 * Height, rawBytes and compress, and then hands off to ImageXObject.writeTo. A failure to load or
 * encode calls makePlaceholder and still writes the object.
 */
package com.melvatro.pdf.builder;

import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfSerializable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;

import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Derives a mask image from the pixels of another image. It writes either 8-bit alpha as
 * DeviceGray or a 1-bit stencil mask.
 */
public class MaskImageXObject
        extends ImageXObject
{

    /**
     * The image whose pixels supply the mask. The constructor reads it for the size, and writeTo
     * reads it again for the pixels.
     */
    public ImageXObject source;
    /**
     * Matters only for a translucent source. There it forces every non-zero alpha byte to 255,
     * which gives a two-level mask.
     */
    public boolean alphaMask;


    public MaskImageXObject(CrossRefTable xref, ImageXObject source, boolean alphaMask)
            throws IOException
    {
        super(xref);
        this.source = source;
        this.alphaMask = alphaMask;


        // Reading the size can fail with ImageLoadException here. writeTo sets Width and Height
        // again from the same source.
        try {

            int h = source.imageData.getHeight();
            int w = source.imageData.getWidth();

            put("Width", new PdfNumber(w));
            put("Height", new PdfNumber(h));

        } catch (ImageLoadException ignore) {

            // dimensions are set again when the object is written
        }

        put("Subtype", new PdfName("Image"));
        put("Type", new PdfName("XObject"));

        // This header must agree with the encoding writeTo picks from the same flags: a
        // translucent source gets one byte per pixel, and any other source gets a packed bitmask
        // or the 1x1 fallback.
        if (source.imageData.hasTranslucency) {

            put("BitsPerComponent", new PdfNumber(8));
            put("ColorSpace", new PdfName("DeviceGray"));
        } else {

            // The Decode array [1 0] makes a sample of 1 paint. encodeBitmask writes 1 for opaque
            // pixels, so the opaque area is what shows.
            put("BitsPerComponent", new PdfNumber(1));
            put("ImageMask", new PdfBoolean(true));

            PdfArray decode = new PdfArray(xref);
            decode.addItem(new PdfNumber(1));
            decode.addItem(new PdfNumber(0));
            put("Decode", decode);
        }
    }


    @Override
    public void writeTo(PdfSerializable printer, PdfDocument doc, HashMap<Integer, Long> idx, int gen, int count)
            throws IOException, PdfEncryptionException
    {
        // These reads are not guarded here, unlike in the constructor, so a failure to read the
        // size leaves this method.
        int height = source.imageData.getHeight();
        int width = source.imageData.getWidth();
        PixelGrabber grabber = null;

        try {
            // Only an IOException from loading or grabbing is caught. The placeholder is then
            // written and the method returns early, so the encoding below never sees a null
            // grabber.
            grabber = grabPixels(source.imageData.loadImage());

        } catch (IOException e) {

            makePlaceholder();
            e.printStackTrace();
            super.writeTo(printer, doc, idx, gen, count);
            return;
        }

        // grey wins over bit: encodePixels receives bit only when the source is not translucent.
        boolean bit = source.imageData.hasTransparency;
        boolean grey = source.imageData.hasTranslucency;

        // A translucent source has an 8-bit DeviceGray header, so a two-level mask over it (an alpha
        // mask, or fully transparent pixels) takes one byte per pixel, 0 or 255.
        boolean twoLevel = grey && (alphaMask || bit);

        try {
            byte[] rawBytes = encodePixels(grabber, bit && !grey, grey);
            // twoLevel implies grey, so encodePixels took the one-byte-per-pixel path and rawBytes
            // is not null here. Example: alpha bytes 00 40 FF become 00 FF FF.
            for (int i = 0; twoLevel && i < rawBytes.length; i++) {
                if (rawBytes[i] != 0) rawBytes[i] = -1;
            }

            // Null comes back when neither bit nor grey applies, or when the bitmask has no
            // transparent pixel. The image then becomes 1x1 with the single byte 0xFF,
            // uncompressed.
            if (rawBytes == null) {
                // This replaces the Width and Height set by the constructor, so the header matches
                // the one-byte payload.
                put("Width", new PdfNumber(1));
                put("Height", new PdfNumber(1));
                this.rawBytes = new byte[1];
                this.rawBytes[0] = -1;
                this.compress = false;
            } else {

                put("Width", new PdfNumber(width));
                put("Height", new PdfNumber(height));
                this.rawBytes = rawBytes;
            }

            // Payloads shorter than 57 bytes are always stored uncompressed.
            if (this.rawBytes.length < 57) {

                this.compress = false;
            }

        } catch (IOException e) {

            // If encoding fails, the placeholder replaces whatever was set above, and the write
            // below still runs.
            makePlaceholder();
            e.printStackTrace();
        }

        super.writeTo(printer, doc, idx, gen, count);
    }



    /**
     * Gives one alpha byte per pixel in row order, or delegates to encodeBitmask when bit is set.
     */
    public static final byte[] encodePixels(PixelGrabber pg, boolean bit, boolean grey)

            throws IOException {

        // With neither flag there is nothing to mask, and writeTo turns the null into its 1x1
        // fallback.
        if (!bit && !grey) {

            return null;
        }

        // bit takes precedence when both flags are set, although writeTo never passes both.
        if (bit)

            return encodeBitmask(pg);

        // n is the pixel count. The cast requires the grabber to hold an int[] buffer, because
        // getPixels returns a byte array for byte-based sources and the cast would then fail.
        int n = pg.getHeight() * pg.getWidth();

        int[] pixel = (int[])pg.getPixels();

        ByteArrayOutputStream quick = new ByteArrayOutputStream();


        if (grey)

        {

            for (int i = 0; i < n; i++) {

                // Here >> binds tighter than &, so this takes the top byte. For example,
                // 0x80FF0000 gives 0x80.
                int grayscale = 0xFF & pixel[i] >> 24 & 0xFF;
                // ByteArrayOutputStream.write keeps only the low 8 bits, so each value from 0 to
                // 255 becomes one byte.
                quick.write(grayscale);
            }
        }

        else

        {
            for (int index = 0; index < n; index++) {

                int packColor = pixel[index];

                int packed = 0xFF & (packColor >> 24 & 0xFF);
                packed &= 0xFF;

                quick.write((byte)packed);
            }
        }

        // The result always has width times height bytes, one per pixel, in the grabber's row
        // order.
        return quick.toByteArray();
    }

    // one bit per pixel, rows padded to whole bytes; null when no pixel is transparent
    public static final byte[] encodeBitmask(PixelGrabber pg) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // n drives the loop over pixels, and width drives the flush at each row end.
        int n = pg.getHeight() * pg.getWidth();

        int[] pixels = (int[])pg.getPixels();

        // visible_flag is the bit for the current pixel. invisible stays true until a transparent
        // pixel is seen, and only after that is a bitmask returned.
        boolean visible_flag = false;

        boolean invisible = true;

        int packed = 0;

        int packRes = 0;

        int width = pg.getWidth();

        int i = 0;

        while (i < n)
        {
            // The column counter restarts at each row so that bit packing begins fresh per row.
            if (packRes % width == 0) {

                packRes = 0;
            }

            // The shift is signed, so only alpha 0 yields 0. Any other alpha, including 0x80 and
            // above, counts as opaque.
            boolean transparent = pixels[i] >> 24 == 0;

            if (transparent) {

                invisible = false;
                visible_flag = false;

            } else

                visible_flag = true;

            // Pixels fill each byte from the most significant bit down.
            int rs = 7 - packRes % 8;

            // rs1 is this pixel's bit at its position, and ORing it into packed builds the byte
            // from left to right.
            int rs1 = (visible_flag ? 1 : 0) << rs;

            packed = (packed | rs1 & 0xFF);

            // A byte is flushed after its eighth bit or at a row's last column. For example, width
            // 10 gives two bytes per row, and the second byte holds 2 bits in its high positions.
            if ((rs != 0) && (packRes % width != width - 1))

            {
            }

            else
            {

                // packed is cleared after each flush, so the next byte, or the next row, starts
                // with all bits off.
                bos.write(packed);

                packed = 0;
            }

            packRes++;

            i++;
        }

        // Example: a 2x1 image with alphas 00 and FF gives the single byte 0x40, while an image
        // with no alpha of 0 gives null.
        if (invisible)

            return null;

        return bos.toByteArray();
    }
}
