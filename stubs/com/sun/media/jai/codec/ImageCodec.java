/*
 * Only TIFF gets an encoder here; JAI also encodes PNG and BMP.
 */
package com.sun.media.jai.codec;

import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the JAI image codec registry (not served by any package registry): only the TIFF
 * encoder that the library calls, handed on to the TIFF writer of javax.imageio.
 */
public abstract class ImageCodec {

    /**
     * @return the encoder, or null when the format is not "TIFF" or no TIFF writer is installed
     */
    public static ImageEncoder createImageEncoder(String name, OutputStream output, TIFFEncodeParam param) {
        if (!"TIFF".equalsIgnoreCase(name) || !ImageIO.getImageWritersByFormatName("TIFF").hasNext()) {
            return null;
        }
        return new ImageEncoder(output, param);
    }
}
