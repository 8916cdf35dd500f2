package com.melvatro.util;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codec.TIFFField;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.melvatro.html.doc.render.to.PagedImageRenderer;

public class ImageBytes {

    /**
     * Returns the page as PNG bytes for "png24" or "png8", and as TIFF bytes for any other
     * imageFormat. In multi-image mode pageImage is not used; the pages come from renderer.images.
     */
    public static byte[] encode(PagedImageRenderer renderer, String imageFormat,
            boolean compress, boolean multiImage, BufferedImage pageImage)
            throws
            IOException {

        if ("png24".equals(imageFormat) || "png8".equals(imageFormat)) {

            // Takes the first registered PNG writer. next() throws NoSuchElementException if there
            // is none. png24 and png8 share the default parameters, so the bit depth follows
            // pageImage.
            ImageWriter imageWriter = ImageIO.
                getImageWritersBySuffix("png").next();
            ImageWriteParam iwParam = imageWriter.getDefaultWriteParam();
            ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
            ImageOutputStream ios = ImageIO.createImageOutputStream(imageOut);
            try {
                imageWriter.setOutput(ios);
                imageWriter.write(null,
                    new IIOImage(pageImage, null, null), iwParam);
            } finally {
                ios.close();
                imageWriter.dispose();
            }
            return imageOut.toByteArray();

        } else if (!multiImage) { // single-image TIFF

            // Get an instance of TIFFEncodeParam
            TIFFEncodeParam param = new TIFFEncodeParam();

            // Write the TIFF file uncompressed
            param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // Encode the image in TIFF format
            ImageEncoder imageEncoder = ImageCodec.
                createImageEncoder("TIFF", outputStream, param);
            if (imageEncoder == null) {
                throw new IOException("no TIFF encoder available");
            }
            imageEncoder.encode(pageImage);

            return outputStream.toByteArray();

        } else { // multipage TIFF

            BufferedImage bimage;

            // Get an instance of TIFFEncodeParam
            TIFFEncodeParam param = new TIFFEncodeParam();

            // PackBits compression if requested, none otherwise
            if (!compress) {
                param.setCompression(TIFFEncodeParam.COMPRESSION_NONE);
            } else {
                param.setCompression(TIFFEncodeParam.COMPRESSION_PACKBITS);
            }

            // intel endian order
            param.setLittleEndian(true);
            // Strips rather than tiles, so the RowsPerStrip extra field below applies.
            param.setWriteTiled(false);

            // Inject all the required extra fields
            TIFFField[] extras = new TIFFField[7];
            // PhotometricInterpretation: WhiteIsZero
            extras[0] = new TIFFField(262,
                TIFFField.TIFF_SHORT, 1, new char[] {0});
            // ResolutionUnit: inch
            extras[1] = new TIFFField(296,
                TIFFField.TIFF_SHORT, 1, new char[] {2});
            // XResolution
            extras[2] = new TIFFField(282,
                TIFFField.TIFF_RATIONAL, 1, new long[][] {{200, 1}});
            // YResolution
            extras[3] = new TIFFField(283,
                TIFFField.TIFF_RATIONAL, 1, new long[][] {{200, 1}});
            // BitsPerSample
            extras[4] = new TIFFField(258,
                TIFFField.TIFF_SHORT, 1, new char[] {1});
            // FillOrder
            extras[5] = new TIFFField(266,
                TIFFField.TIFF_SHORT, 1, new char[] {1});

            // RowsPerStrip
            extras[6] = new TIFFField(278,
                TIFFField.TIFF_LONG, 1, new long[] {200 * 11});
            // RowsPerStrip is 200 * 11 = 2200 rows. All seven fields are written into every page's
            // directory.
            param.setExtraFields(extras);

            // Create a ByteArrayOutputStream
            ByteArrayOutputStream baosInfo =
                new ByteArrayOutputStream();

            // Get the encoder
            ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF",
                baosInfo, param);

            // The first page image is encoded directly, the rest go as extra images
            bimage = renderer.images.firstElement();
            // Consumes the caller's vector: afterwards renderer.images holds only the remaining
            // pages. firstElement() throws NoSuchElementException when it is empty.
            renderer.images.removeElementAt(0);
            // Must be set before encode(), which writes these images as further pages after
            // bimage.
            param.setExtraImages(renderer.images.iterator());

            encoder.encode(bimage);
            return baosInfo.toByteArray();
        }
    }
}
