/*
 * Any compression value other than PackBits is written uncompressed in this stub, whereas JAI's
 * TIFF encoder also writes Deflate and JPEG compression.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the JAI TIFF encoder (see {@link ImageCodec}): writes the image, and the extra
 * images of the parameters as further pages, with the TIFF writer of javax.imageio. The fields
 * that describe the pixel data (size, samples, bits, photometric, compression, strips and tiles,
 * fill order) come from the image itself; the other extra fields, such as the resolution, are
 * written as given.
 */
public class ImageEncoder {

    private static final Set<Integer> LAYOUT_TAGS = new HashSet<Integer>(Arrays.asList(256, 257, 258, 259,
        262, 266, 273, 277, 278, 279, 284, 317, 322, 323, 324, 325, 338, 339));

    private final OutputStream output;
    private final TIFFEncodeParam param;

    ImageEncoder(OutputStream output, TIFFEncodeParam param) {
        this.output = output;
        this.param = param == null ? new TIFFEncodeParam() : param;
    }

    public void encode(RenderedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
        ImageOutputStream stream = ImageIO.createImageOutputStream(output);
        try {
            writer.setOutput(stream);
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            if (param.getCompression() == TIFFEncodeParam.COMPRESSION_PACKBITS) {
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionType("PackBits");
            } else {
                writeParam.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            }
            writeParam.setTilingMode(param.getWriteTiled() ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);

            IIOMetadata streamData = writer.getDefaultStreamMetadata(writeParam);
            String format = streamData.getNativeMetadataFormatName();
            IIOMetadataNode root = new IIOMetadataNode(format);
            IIOMetadataNode byteOrder = new IIOMetadataNode("ByteOrder");
            byteOrder.setAttribute("value", param.getLittleEndian() ? "LITTLE_ENDIAN" : "BIG_ENDIAN");
            root.appendChild(byteOrder);
            streamData.setFromTree(format, root);

            writer.prepareWriteSequence(streamData);
            writePage(writer, image, writeParam);
            Iterator more = param.getExtraImages();
            while (more != null && more.hasNext()) {
                writePage(writer, (RenderedImage) more.next(), writeParam);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
            stream.close();
        }
    }

    private void writePage(ImageWriter writer, RenderedImage image, ImageWriteParam writeParam) throws IOException {
        IIOMetadata pageData = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writeParam);
        TIFFField[] extra = param.getExtraFields();
        if (extra != null) {
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(pageData);
            BaselineTIFFTagSet baseline = BaselineTIFFTagSet.getInstance();
            for (TIFFField field : extra) {
                if (field == null || LAYOUT_TAGS.contains(field.getTag())) {
                    continue;
                }
                TIFFTag tag = baseline.getTag(field.getTag());
                if (tag == null) {
                    tag = new TIFFTag("Tag" + field.getTag(), field.getTag(), 1 << field.getType());
                }
                directory.addTIFFField(new javax.imageio.plugins.tiff.TIFFField(tag, field.getType(), field.getCount(), field.getData()));
            }
            pageData = directory.getAsMetadata();
        }
        writer.writeToSequence(new IIOImage(image, null, pageData), writeParam);
    }
}
