/*
 * Wraps one image, either read from a file cache entry or supplied as an in-memory java.awt.Image,
 * and records its format, size, color space and transparency for later encoding. The entry
 * constructor calls detectFormat, which picks a format from the first two bytes and runs a
 * matching header reader that fills width, height and the pngData or jpegData parser. For GIF and
 * converted PNG it also decodes once to scan alpha. Decoded pixels are held in image only on
 * demand through getImage2 and getWidth/getHeight. release and getImageData drop parser state, and
 * the PNG accessors re-run detectFormat to rebuild pngData while canReread is set.
 */
package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.css.util.StderrRedirect;
import com.melvatro.plugins.PluginFactory;
import com.melvatro.svg.parser.ClassRule;
import com.melvatro.svg.parser.MatchResult;
import com.melvatro.util.Base;
import com.melvatro.util.ByteArrayDataInput;
import com.melvatro.util.RandomAccessReader;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

public class CachedImage extends Base {

    /**
     * PNG is returned by readPng when the parser reports needsConversion and PNGE otherwise;
     * BUFFERED marks a BufferedImage given to the second constructor, and UNKNOWN marks every
     * failed or unrecognised input.
     */
    public enum ImageFormat {
        PNGE, PNG, JPEG, GIF, BMP, NOTESBMP, SVG, TIFF, UNKNOWN, BUFFERED
    }


    private CachedItem item;
    public FileCache cache;
    private Image image;
    private PngImage pngData;
    public JpegImage jpegData;
    public ImageFormat format;
    /**
     * Set by the entry constructor for JPEG, PNGE and TIFF only; the Image constructor always
     * clears it.
     */
    public boolean directlyEncodable;
    /**
     * Set only by analyzeTransparency, and only when fully transparent pixels exist but no
     * partially transparent ones.
     */
    public boolean hasTransparentPixels;
    public boolean hasAlpha;
    public boolean hasAdobeMarker;
    public boolean grayscale;
    public String colorSpace;
    /**
     * -1 means not yet known; detectFormat resets both sizes to -1 before sniffing, so a failed
     * header read leaves them unknown.
     */
    private int width;
    private int height;
    private String sourceName;
    /**
     * True only for entry-backed images, whose bytes can be parsed again after parser state was
     * dropped.
     */
    private boolean canReread;

    public CachedImage(FileCache cache, CachedItem item) throws IOException, ImageException {
        super(cache.getLogLevel(), "IMAGE CACHE");
        this.cache = cache;
        // cache must already be assigned, because detectFormat reads the bytes through it; item is
        // passed in since this.item is not set until the next lines.
        this.format = detectFormat(item);
        this.directlyEncodable = this.format == ImageFormat.JPEG || this.format == ImageFormat.PNGE || this.format == ImageFormat.TIFF;
        this.item = item;
        // jpegData can be non-null while format is not JPEG (a progressive JPEG is rejected but
        // keeps its parser), so this test looks only at the component count.
        this.grayscale = format == ImageFormat.TIFF || (jpegData != null && jpegData.componentCount == 1);
        // The ternary binds after &&, so the marker is read only when jpegData exists and the
        // format is JPEG.
        this.hasAdobeMarker = jpegData != null && (format == ImageFormat.JPEG) ? this.jpegData.hasAdobeMarker() : false;

        if (pngData != null && format == CachedImage.ImageFormat.PNGE) {
            colorSpace = pngData.getColorSpaceName();
        } else if (jpegData != null && format == CachedImage.ImageFormat.JPEG) {
            colorSpace = jpegData.getColorSpaceName();
        }

        // Grayscale overrides any name taken from the parser, so a TIFF always ends up DeviceGray;
        // a missing name falls back to DeviceRGB.
        if (this.grayscale) {
            colorSpace = "DeviceGray";
        } else if (colorSpace == null) {
            colorSpace = "DeviceRGB";
        }

        canReread = true;
    }

    /**
     * No cache or entry is kept, so getRawBytes and getImageData return null and canReread is
     * false; the size is taken from the image right away.
     */
    public CachedImage(Image image, String name) {
        this.image = image;
        this.sourceName = name;
        width = image.getWidth(null);
        height = image.getHeight(null);
        directlyEncodable = false;
        if (image instanceof BufferedImage) {
            format = ImageFormat.BUFFERED;
            BufferedImage bImage = (BufferedImage) this.image;
            // Only these four ARGB types set hasAlpha; other BufferedImage types leave it false
            // without a pixel scan.
            if (bImage.getType() == BufferedImage.TYPE_4BYTE_ABGR ||
                    bImage.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE ||
                    bImage.getType() == BufferedImage.TYPE_INT_ARGB ||
                    bImage.getType() == BufferedImage.TYPE_INT_ARGB_PRE) {
                hasAlpha = true;
            }
        } else {
            format = ImageFormat.UNKNOWN;
        }
        canReread = false;
    }


    /**
     * Afterwards getImage2 decodes again from the entry, and the PNG accessors rebuild pngData via
     * detectFormat when canReread is set.
     */
    public void release() {
        if (image != null) {
            image.flush();
        }
        image = null;
        pngData = null;
        jpegData = null;
    }

    /**
     * The result is false exactly when an entry exists and reports itself loadable; every other
     * combination, including a missing entry, yields true.
     */
    public boolean needsReload() throws ForcedTerminationException {
        if (!canReread && (item == null || !item.isLoadable(cache))) {
            return true;
        }
        if (item != null && item.isLoadable(cache)) {
            return false;
        }
        return true;
    }

    public ImageFormat getFormat() {
        return format;
    }

    /**
     * When the size is still -1 (BMP and NOTESBMP headers give none; their sizes are set in
     * decodeImage) this decodes once and flushes the pixels again; a ForcedTerminationException is
     * swallowed and leaves -1.
     */
    public int getWidth() throws ImageException {
        if (width == -1) {
            try {
                getImage2();
                flush();
            } catch (ForcedTerminationException e) {
            }
        }
        return width;
    }

    /**
     * Tests the same width marker as getWidth before decoding.
     */
    public int getHeight() throws ImageException {
        if (width == -1) {
            try {
                getImage2();
                flush();
            } catch (ForcedTerminationException e) {
            }
        }
        return height;
    }

    public String getSourceName() {
        return item != null ? item.url : sourceName;
    }

    /**
     * Decodes from the entry bytes on each call while image is null; TIFF and SVG are not decoded
     * by decodeImage, and a failed decode sets format to UNKNOWN, so the result can stay null.
     */
    public Image getImage2() throws ForcedTerminationException, ImageException {
        if (image == null) {
            decodeImage(item, item.getBytes(cache));
        }
        return image;
    }

    public CachedItem getEntry() {
        return item;
    }

    public boolean isDirectlyEncodable() {
        return directlyEncodable;
    }

    public boolean isGrayscale() {
        return grayscale;
    }

    public byte[] getRawBytes() throws ForcedTerminationException {
        if (item == null) {
            return null;
        }
        return item.getBytes(cache);
    }

    /**
     * For PNGE the parser's image data is handed out once: pngData is cleared after the call, so
     * the next call parses the entry again. Every other format gets the raw entry bytes.
     */
    public byte[] getImageData() throws ForcedTerminationException, ImageException {
        if (item == null) {
            return null;
        }

        if (format == ImageFormat.PNGE && pngData == null && canReread) {
            try {
                // The return value is ignored because detectFormat assigns format, pngData and the
                // sizes itself.
                detectFormat(this.item);
            } catch (IOException e) {
                log(16, "cannot re-read " + item.url);
                return null;
            }
        }

        if (format == ImageFormat.PNGE && pngData != null) {
            byte[] result = pngData.getImageData();
            pngData = null;
            return result;
        }

        return item.getBytes(cache);
    }

    /**
     * Reads the entry bytes, chooses a format from the first two bytes, and lets the matching
     * reader confirm it; each reader also sets width and height where its header carries them.
     */
    private ImageFormat detectFormat(CachedItem item) throws IOException, ImageException {
        width = -1;
        height = -1;

        byte[] data = item.getBytes(cache);
        // A null result leaves the format field untouched and only returns UNKNOWN.
        if (data == null) {
            return ImageFormat.UNKNOWN;
        }
        RandomAccessReader reader = new RandomAccessReader(data);
        log(128, "image size: " + data.length);
        format = ImageFormat.UNKNOWN;

        if (data.length < 2) {
            return format;
        }

        // An IOException from any reader is swallowed, keeping whatever format was assigned before
        // it was thrown.
        try {
            int b1 = reader.readUnsignedByte();
            int b2 = reader.readUnsignedByte();

            if (b1 == 'G' && b2 == 'I') {
                if (readGifHeader(reader)) {
                    format = ImageFormat.GIF;
                }
            } else if (b1 == 0x89 && b2 == 0x50) {
                format = readPng(data, item.shortName());
            } else if ((b1 == 0x49 && b2 == 0x49) || (b1 == 0x4d && b2 == 0x4d)) {
                if (readTiff(data)) {
                    format = ImageFormat.TIFF;
                }
            } else if (b1 == 0x42 && b2 == 0x4d) {
                if (IdentRule.isValid(data, this)) {
                    format = ImageFormat.BMP;
                }
            } else if (b1 == 0x95 && b2 == 0x00) {
                if (NotesBmpReader.isValid(data, this)) {
                    format = ImageFormat.NOTESBMP;
                }
            } else if (b1 == 0xff && b2 == 0xd8) {
                if (readJpeg(data)) {
                    format = ImageFormat.JPEG;
                }
            } else if (Character.isWhitespace((char) b1) || b1 == '<' || b1 == 0xef) {
                int offset = 0;
                // skip a UTF-8 byte order mark
                if ((0xff & data[0]) == 0xef && (0xff & data[1]) == 0xbb && (0xff & data[2]) == 0xbf) {
                    offset = 3;
                }
                // Stops at the first non-whitespace byte; only '<' triggers a parse, anything else
                // leaves UNKNOWN.
                for (int i = offset; i < data.length; i++) {
                    if (Character.isWhitespace((char) data[i])) {
                        continue;
                    }
                    if (data[i] == '<') {
                        // The object from createFontMeasurer parses the bytes after any byte order
                        // mark; a successful parse alone marks the data as SVG, and a ClassRule
                        // failure returns UNKNOWN.
                        MatchResult p = PluginFactory.createFontMeasurer();
                        try {
                            p.parse(new ByteArrayInputStream(data, offset, data.length - offset), 400, 400);
                            format = ImageFormat.SVG;
                        } catch (ClassRule e) {
                            return ImageFormat.UNKNOWN;
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
        }

        // GIF and converted PNG are decoded once here only to fill the transparency flags, then
        // the pixels are dropped; PNGE is passed through and never decoded.
        if (format == ImageFormat.GIF || format == ImageFormat.PNG) {
            decodeImage(item, data);
            if (image != null) {
                analyzeTransparency();
                image.flush();
                image = null;
            }
        }
        return format;
    }

    /**
     * BMP and NOTESBMP use their own readers and set the size; other formats except UNKNOWN, TIFF
     * and SVG go through ImageIcon. Any failure sets format to UNKNOWN, so later calls skip
     * decoding.
     */
    private void decodeImage(CachedItem item, byte[] data) throws ImageException {
        if (format == ImageFormat.NOTESBMP) {
            image = NotesBmpReader.read(new ByteArrayInputStream(data), item.shortName(), this);
            if (image == null) {
                format = ImageFormat.UNKNOWN;
            } else {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
        } else if (format == ImageFormat.BMP) {
            image = IdentRule.read(new ByteArrayInputStream(data), item.shortName(), this);
            if (image == null) {
                format = ImageFormat.UNKNOWN;
            } else {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }

        } else if (format != ImageFormat.UNKNOWN && format != ImageFormat.TIFF && format != ImageFormat.SVG) {
            try {
                // Output written to stderr during the ImageIcon decode is captured and logged with
                // the entry url instead of reaching the console.
                StderrRedirect stderrHandle = StderrRedirect.install(Thread.currentThread());
                image = (new ImageIcon(data)).getImage();
                // A negative size from ImageIcon means the data could not be decoded.
                if (image == null || image.getHeight(null) < 0 || image.getWidth(null) < 0) {
                    format = ImageFormat.UNKNOWN;
                    image = null;
                }
                StringBuilder output = StderrRedirect.restore(stderrHandle);
                if (output.length() > 0) {
                    log(8, item.url + ": " + output.toString());
                }

            } catch (IllegalArgumentException e) {
                format = ImageFormat.UNKNOWN;
            }
        }
    }


    /**
     * Frees pixel resources but keeps the image reference, unlike release, so the next use can
     * decode again without re-reading bytes.
     */
    public void flush() {
        if (image != null) {
            image.flush();
        }
    }


    // Counts fully transparent and partially transparent pixels of the decoded image.
    private final void analyzeTransparency() throws IOException {
        // With -1 sizes the grab covers the whole image, and forceRGB yields default RGB ints with
        // alpha in the top byte.
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            throw new IOException("can not extract pixels!");
        }

        int square = grabber.getHeight() * grabber.getWidth();
        int[] pixels = (int[]) grabber.getPixels();

        short value;
        int transpCount = 0;
        int alphaCount = 0;
        for (int i = 0; i < square; i++) {
            // The shift runs before the mask, so this is the alpha byte: 0x80FF0000 gives 128 and
            // counts as partial, 0x00FF0000 gives 0 and counts as transparent.
            if ((value = (short) (0xff & pixels[i] >> 24)) == 0) {
                transpCount++;
            } else if (value != 255) {
                alphaCount++;
            }
        }
        // Partial alpha takes precedence, so at most one of the two flags is set.
        if (alphaCount > 0) {
            hasAlpha = true;
        } else if (transpCount > 0) {
            hasTransparentPixels = true;
        }
    }


    /**
     * Checks both signature variants at offsets 2 to 5, then reads the width and height as
     * little-endian shorts at 6 and 8; bytes 0x40 0x01 at 6 give a width of 320.
     */
    private boolean readGifHeader(RandomAccessReader reader) throws IOException {
        // "F87a" / "F89a" following the leading "GI"
        byte[] gif87a = {70, 56, 55, 97};
        if (!reader.regionMatches(2, new byte[]{70, 56, 57, 97}, 0, 4) && !reader.regionMatches(2, gif87a, 0, 4)) {
            return false;
        }
        width = reader.peekUnsignedShortLE(6);
        height = reader.peekUnsignedShortLE(8);
        return true;
    }


    /**
     * Accepts only untiled CCITT Group 3 or 4 images stored as one strip that covers every row;
     * any exception is logged and rejects the file.
     */
    private boolean readTiff(byte[] data) throws IOException {
        try {
            ByteArrayDataInput in = new ByteArrayDataInput(data);
            AlternativeRule rule = new AlternativeRule(in, 0);
            // TileWidth
            if (rule.hasTag(322)) {
                throw new IllegalArgumentException("Tiles are not supported.");
            }

            // Compression
            int compression = (int) rule.getLongTag(259);
            // CCITT Group 3 fax, CCITT Group 4 fax
            if (compression != 3 && compression != 4) {
                return false;
            }

            // ImageLength, ImageWidth
            height = (int) rule.getLongTag(257);
            width = (int) rule.getLongTag(256);

            int rowsPerStrip = height;

            // RowsPerStrip
            if (rule.hasTag(278)) {
                rowsPerStrip = (int) rule.getLongTag(278);
            }

            if (rowsPerStrip <= 0 || rowsPerStrip > height) {
                rowsPerStrip = height;
            }

            // StripOffsets, StripByteCounts
            long[] offsets = AlternativeRule.readLongs(rule, 273);
            long[] sizes = AlternativeRule.readLongs(rule, 279);

            // A single strip may omit its byte count or give an invalid one; use the rest of the data then.
            if ((sizes == null || (sizes.length == 1) && (sizes[0] == 0 || (sizes[0] + offsets[0] > in.remaining())))
                    && height == rowsPerStrip) {
                sizes = new long[]{in.remaining() - (int) offsets[0]};
            }
            // Several strips are rejected: height 100 with RowsPerStrip 25 gives four strips and
            // returns false.
            if (sizes == null || rowsPerStrip != height) {
                return false;
            }
            // Reading the first strip in full checks that it fits in the data; if that throws, the
            // catch below rejects the file.
            byte[] buffer = new byte[(int) sizes[0]];
            in.seek(offsets[0]);
            in.readFully(buffer);
            return true;
        } catch (Exception e) {
            log(16, e.getMessage());
            return false;
        }
    }


    /**
     * A progressive JPEG is rejected as UNKNOWN, but jpegData and the size stay set.
     */
    private boolean readJpeg(byte[] data) throws IOException {
        jpegData = new JpegImage(data, this);
        width = jpegData.width;
        height = jpegData.height;
        return !jpegData.progressive;
    }

    /**
     * A parse exception clears pngData and yields UNKNOWN.
     */
    private ImageFormat readPng(byte[] data, String sourceName) throws IOException {
        try {
            pngData = new PngImage(data, sourceName, logLevel, this);
            height = pngData.getHeight();
            width = pngData.getWidth();
            if (pngData.needsConversion) {
                return ImageFormat.PNG;
            }
            return ImageFormat.PNGE;
        } catch (Exception e) {
            pngData = null;
        }
        return ImageFormat.UNKNOWN;
    }

    /**
     * Only PNGE has a profile; when pngData was dropped it is parsed again first, and a failed
     * re-read returns null.
     */
    public ICC_Profile getIccProfile() throws ImageException {
        if (format == CachedImage.ImageFormat.PNGE) {
            if (pngData == null && canReread) {
                try {
                    detectFormat(this.item);
                } catch (IOException e) {
                    log(16, "cannot re-read " + item.url);
                    return null;
                }
            }
            return pngData != null ? pngData.iccProfile : null;
        }
        return null;
    }

    /**
     * Falls back to 8 for other formats, for a failed re-read and for a missing parser.
     */
    public int getBitDepth() throws ImageException {
        if (format == CachedImage.ImageFormat.PNGE) {
            if (pngData == null && canReread) {
                try {
                    detectFormat(this.item);
                } catch (IOException e) {
                    log(16, "cannot re-read " + item.url);
                    return 8;
                }
            }
            return pngData != null ? pngData.bitDepth : 8;
        }
        return 8;
    }

    /**
     * Falls back to 0 for other formats, for a failed re-read and for a missing parser.
     */
    public int getPngColorType() throws ImageException {
        if (format == CachedImage.ImageFormat.PNGE) {
            if (pngData == null && canReread) {
                try {
                    detectFormat(this.item);
                } catch (IOException e) {
                    log(16, "cannot re-read " + item.url);
                    return 0;
                }
            }
            return pngData != null ? pngData.getColorComponents() : 0;
        }
        return 0;
    }

    public boolean isAdobeMarker() {
        return hasAdobeMarker;
    }

    public String getColorSpace() {
        return colorSpace;
    }

    /**
     * Returns the PNG parser's palette field, parsing again first if pngData was dropped; other
     * formats get null.
     */
    public byte[] getPngAlphaData() throws ImageException {
        if (format == CachedImage.ImageFormat.PNGE) {
            if (pngData == null && canReread) {
                try {
                    detectFormat(this.item);
                } catch (IOException e) {
                    log(16, "cannot re-read " + item.url);
                    return null;
                }
            }
            return pngData != null ? pngData.palette : null;
        }
        return null;
    }
}
