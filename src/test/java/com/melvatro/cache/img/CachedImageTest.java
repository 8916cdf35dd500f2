/*
 * Each test draws a small image in memory, encodes it with ImageIO or patches its bytes by hand,
 * writes it to a temporary folder, and loads it through a fresh FileCache's getImage. The
 * assertions then check the recognised ImageType, size, colour space and flags. A null from load
 * means the data was refused as an image.
 */
package com.melvatro.cache.img;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.cache.FileCache;
import com.melvatro.cache.img.CachedImage.ImageType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Images made by the test, loaded through FileCache.getImage and the project's readers. */
class CachedImageTest {

    static byte[] encode(BufferedImage im, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer accepts the format and image type, so this
        // check keeps a test from going on with empty bytes.
        assertTrue(ImageIO.write(im, format, out));
        return out.toByteArray();
    }

    static byte[] ccittTiff(BufferedImage im, String compression) throws Exception {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        // setCompressionType is allowed only in explicit mode, so the mode is set first; the image
        // is then written without stream metadata.
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionType(compression);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(im, null, null), p);
        }
        return out.toByteArray();
    }

    static BufferedImage image(int type, int w, int h, int argb) {
        // The left half gets the given colour and the right half opaque black; for w = 6, x from 0
        // to 2 takes argb and x from 3 to 5 is black.
        BufferedImage im = new BufferedImage(w, h, type);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                im.setRGB(x, y, x < w / 2 ? argb : 0xff000000);
        return im;
    }

    static CachedImage load(File dir, String name, byte[] data) throws Exception {
        Files.write(new File(dir, name).toPath(), data);
        FileCache fc = new FileCache(null, dir.toURI().toString(), null, new Properties(), (short) 0);
        return fc.getImage(name);
    }

    @Test
    void pngWithAlphaIsDecodedAndMarkedTranslucent(@TempDir File dir) throws Exception {
        // The half-transparent red (alpha 0x80) marks the image translucent, and such a PNG is not
        // embeddable, though it still decodes.
        CachedImage im = load(dir, "alpha.png", encode(image(BufferedImage.TYPE_INT_ARGB, 6, 4, 0x80ff0000), "png"));
        assertEquals(ImageType.PNG, im.getType());
        assertEquals(6, im.getWidth());
        assertEquals(4, im.getHeight());
        assertTrue(im.hasTranslucency);
        assertFalse(im.isEmbeddable());
        assertNotNull(im.loadImage());
    }

    @Test
    void opaquePngIsEmbeddedWithItsImageData(@TempDir File dir) throws Exception {
        CachedImage im = load(dir, "rgb.png", encode(image(BufferedImage.TYPE_INT_RGB, 5, 3, 0xff00ff00), "png"));
        // A PNG without alpha is typed PNGE and keeps its own image bytes.
        assertEquals(ImageType.PNGE, im.getType());
        assertTrue(im.isEmbeddable());
        assertEquals("DeviceRGB", im.getColorSpace());
        assertEquals(3, im.getColorType());
        assertTrue(im.getImageBytes().length > 0);
    }

    @Test
    void jpegSizeAndComponentsFromItsHeader(@TempDir File dir) throws Exception {
        CachedImage rgb = load(dir, "photo.jpg", encode(image(BufferedImage.TYPE_INT_RGB, 9, 7, 0xff336699), "jpeg"));
        assertEquals(ImageType.JPEG, rgb.getType());
        assertEquals(9, rgb.getWidth());
        assertEquals(7, rgb.getHeight());
        assertEquals("DeviceRGB", rgb.getColorSpace());
        CachedImage gray = load(dir, "gray.jpg", encode(image(BufferedImage.TYPE_BYTE_GRAY, 4, 4, 0xff808080), "jpeg"));
        // The gray JPEG reports DeviceGray where the RGB one reports DeviceRGB.
        assertTrue(gray.isGrayscale());
        assertEquals("DeviceGray", gray.getColorSpace());
    }

    @Test
    void jpegExifOrientationGivesTheTurn(@TempDir File dir) throws Exception {
        byte[] jpeg = encode(image(BufferedImage.TYPE_INT_RGB, 9, 7, 0xff336699), "jpeg");
        // APP1 "Exif": big-endian TIFF header, one IFD entry: orientation (274), SHORT, 1, value 6
        byte[] app1 = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 18, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        byte[] exif = new byte[jpeg.length + app1.length];
        // The APP1 segment is spliced in right after the two-byte start-of-image marker, ahead of
        // everything the encoder wrote.
        System.arraycopy(jpeg, 0, exif, 0, 2);
        System.arraycopy(app1, 0, exif, 2, app1.length);
        System.arraycopy(jpeg, 2, exif, 2 + app1.length, jpeg.length - 2);
        CachedImage im = load(dir, "turned.jpg", exif);
        // The width stays 9, and orientation 6 is reported as a 90 degree rotation without a flip.
        assertEquals(9, im.getWidth());
        assertEquals(90, im.getRotation());
        assertTrue(im.isRotated90());
        assertFalse(im.isFlipped());
    }

    @Test
    void bmpAndGifAreRecognisedAndDecoded(@TempDir File dir) throws Exception {
        CachedImage bmp = load(dir, "pic.bmp", encode(image(BufferedImage.TYPE_INT_RGB, 8, 5, 0xffff0000), "bmp"));
        assertEquals(ImageType.BMP, bmp.getType());
        assertEquals(8, bmp.getWidth());
        // x = 0 is red in every row, so the first grabbed pixel must be 0xffff0000 whatever the
        // row order.
        assertEquals(0xffff0000, BmpDecoder.grabPixels(bmp.loadImage(), 8, 5)[0]);
        CachedImage gif = load(dir, "pic.gif", encode(image(BufferedImage.TYPE_INT_RGB, 7, 3, 0xff0000ff), "gif"));
        assertEquals(ImageType.GIF, gif.getType());
        assertEquals(7, gif.getWidth());
        assertEquals(3, gif.getHeight());
    }

    @Test
    void bmpWithAV4InfoHeader(@TempDir File dir) throws Exception {
        byte[] v3 = encode(image(BufferedImage.TYPE_INT_RGB, 8, 5, 0xffff0000), "bmp");
        // the 40-byte info header grown to the 108 bytes of a V4 header; file size and pixel offset follow
        byte[] v4 = new byte[v3.length + 68];
        // The 14-byte file header and the 40-byte info header (54 bytes) are copied as they are.
        // The pixel data moves to 14 + 108 = 122, and the 68 new header bytes stay zero.
        System.arraycopy(v3, 0, v4, 0, 54);
        System.arraycopy(v3, 54, v4, 122, v3.length - 54);
        // These are little-endian header fields: offset 2 holds the file size, offset 10 the pixel
        // data offset, and offset 14 the info header size.
        ByteBuffer.wrap(v4).order(ByteOrder.LITTLE_ENDIAN).putInt(2, v4.length).putInt(10, 122).putInt(14, 108);
        assertEquals(0xffff0000, BmpDecoder.grabPixels(load(dir, "v4.bmp", v4).loadImage(), 8, 5)[0]);
    }

    @Test
    void ccittTiffIsAcceptedOtherTiffIsNot(@TempDir File dir) throws Exception {
        // TYPE_BYTE_BINARY holds only black and white, so the left half is white and the right
        // half black, which suits CCITT T.6 (Group 4) compression.
        BufferedImage bw = image(BufferedImage.TYPE_BYTE_BINARY, 16, 10, 0xffffffff);
        CachedImage g4 = load(dir, "fax.tif", ccittTiff(bw, "CCITT T.6"));
        assertEquals(ImageType.TIFF, g4.getType());
        assertEquals(16, g4.getWidth());
        assertEquals(10, g4.getHeight());
        assertEquals("DeviceGray", g4.getColorSpace());
        // An RGB TIFF written without CCITT compression is refused, so load returns null.
        assertNull(load(dir, "rgb.tif", encode(image(BufferedImage.TYPE_INT_RGB, 4, 4, 0xff00ff00), "tiff")));
    }

    @Test
    void svgImageIsKeptForItsRenderer(@TempDir File dir) throws Exception {
        CachedImage svg = load(dir, "logo.svg", "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>".getBytes());
        assertEquals(ImageType.SVG, svg.getType());
        // The mismatched closing tag makes this SVG malformed, so it is refused.
        assertNull(load(dir, "bad.svg", "<svg><g></svg>".getBytes()));
    }

    @Test
    void dataUrlImageAndBrokenImageData(@TempDir File dir) throws Exception {
        FileCache fc = new FileCache(null, dir.toURI().toString(), null, new Properties(), (short) 0);
        byte[] png = encode(image(BufferedImage.TYPE_INT_RGB, 2, 2, 0xffffffff), "png");
        // The PNG is given inline as a base64 data URL and still yields its 2 by 2 size.
        CachedImage im = fc.getImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        assertEquals(2, im.getWidth());
        byte[] broken = encode(image(BufferedImage.TYPE_INT_RGB, 2, 2, 0xffffffff), "bmp");
        // The BMP width is a little-endian int at offset 18, and a width of 2 sets only the low
        // byte, so zeroing that byte makes the width 0.
        broken[18] = 0; // width 0
        assertNull(load(dir, "broken.bmp", broken));
        // A .png name alone does not make plain text an image.
        assertNull(load(dir, "text.png", "not an image".getBytes()));
    }
}
