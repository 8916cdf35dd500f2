/*
 * Wraps one image, either bytes held by a file cache or an in-memory AWT Image, and answers
 * questions about its format, size, colour and orientation. For cached data the constructor runs
 * detectType, which sniffs the leading bytes, asks a format reader to confirm them and records
 * width, height and a PNG or JPEG reader. The constructor then derives embeddability, grayscale,
 * CMYK and a colour space name from those readers. Pixels are decoded lazily by loadImage and
 * dropped by flushImage or release. Width and height of -1 mean not yet known, and the PNGE
 * getters re-run detectType to rebuild a PNG reader that was dropped.
 */
package com.melvatro.cache.img;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.css.util.StderrRedirect;
import com.melvatro.plugins.SvgParserCustomTag;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.svg.parser.SvgParseException;
import com.melvatro.util.Base;
import com.melvatro.util.ByteArrayInput;
import com.melvatro.util.RandomAccessReader;

import java.awt.Image;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;

public class CachedImage extends Base
{
    public enum ImageType
    {
        PNGE, PNG, JPEG, GIF, BMP, NOTESBMP, SVG, TIFF, UNKNOWN, BUFFERED;
    }

    /**
     * The cache entry the bytes come from; null for an instance built from an Image, in which case
     * getBytes and getImageBytes return null.
     */
    private CachedItem cacheItem;
    public FileCache cache;
    private Image image;
    /**
     * Set by readPng, and cleared by release, by getImageBytes once it hands out the data, and
     * when parsing fails; the PNGE getters rebuild it through detectType when canReload is set.
     */
    private PngImage pngReader;
    /**
     * Set by readJpeg even when the reader marks the data invalid; the constructor reads its
     * component count and colour space, and getOrientation reads its orientation.
     */
    public JpegInfo jpegReader;
    public ImageType type;
    public boolean embeddable;
    public boolean hasTransparency;
    public boolean hasTranslucency;
    public boolean adobeCmyk;
    public boolean grayscale;
    public String colorSpace;
    /**
     * Set to -1 at the start of detectType and filled in by a format reader or by decodeImage; the
     * readers assign width and height side by side, and getHeight tests width for the sentinel.
     */
    private int width, height;
    private String sourceName;
    /**
     * True only for instances built from a cache item; the PNGE getters re-run detectType only
     * when it is set.
     */
    private boolean canReload;

    public CachedImage(FileCache cache, CachedItem source) throws IOException, ImageLoadException
    {
        super(cache.getLogLevel(), "IMAGE CACHE");
        this.cache = cache;
        // detectType assigns type itself and also fills width, height and the PNG or JPEG reader,
        // so it must run before the lines below that read those readers.
        this.type = detectType(source);
        // Only JPEG, the PNG kind that needs no conversion (PNGE) and TIFF count as embeddable;
        // GIF, converted PNG, BMP, SVG and the rest do not.
        this.embeddable = this.type == ImageType.JPEG || this.type == ImageType.PNGE || this.type == ImageType.TIFF;
        this.cacheItem = source;
        // TIFF counts as gray because readTiff accepts only CCITT fax compression, which is
        // bilevel; otherwise the image is gray when a JPEG reader exists and reports one
        // component.
        this.grayscale = this.type == ImageType.TIFF || jpegReader != null && jpegReader.components == 1;
        // Only a JPEG that its reader marks as Adobe CMYK sets this; every other case gives false.
        this.adobeCmyk = jpegReader == null || this.type != ImageType.JPEG ? false : jpegReader.isAdobeCmyk();
        if (pngReader != null && type == ImageType.PNGE)
            colorSpace = pngReader.getColorSpaceName();
        else if (jpegReader != null && type == ImageType.JPEG)
            colorSpace = jpegReader.getColorSpaceName();
        // Grayscale overrides any name a reader gave, and DeviceRGB is the fallback when no reader
        // named a colour space.
        if (grayscale)
            colorSpace = "DeviceGray";
        else if (colorSpace == null)
            colorSpace = "DeviceRGB";
        this.canReload = true;
    }

    /**
     * Wraps an image already in memory: with no cache item it is never reloadable or embeddable,
     * and the size comes straight from the Image, which reports -1 if it is not yet known.
     */
    public CachedImage(Image image, String name)
    {
        this.image = image;
        this.sourceName = name;
        this.width = image.getWidth(null);
        this.height = image.getHeight(null);
        this.embeddable = false;
        // A BufferedImage is marked translucent from its type alone, for the four ARGB types with
        // or without premultiplied alpha, without inspecting pixels; any other Image gets UNKNOWN,
        // which isInvalid reports as invalid.
        if (image instanceof BufferedImage) {
            this.type = ImageType.BUFFERED;
            BufferedImage bImg = (BufferedImage) this.image;
            if (bImg.getType() == BufferedImage.TYPE_4BYTE_ABGR
                    || bImg.getType() == BufferedImage.TYPE_4BYTE_ABGR_PRE
                    || bImg.getType() == BufferedImage.TYPE_INT_ARGB
                    || bImg.getType() == BufferedImage.TYPE_INT_ARGB_PRE)
                this.hasTranslucency = true;
        } else
            this.type = ImageType.UNKNOWN;
        this.canReload = false;
    }

    /**
     * Drops the decoded pixels and both readers to free memory; for a PNGE the getters later
     * rebuild pngReader via detectType when canReload is set, while the fields derived in the
     * constructor keep their values.
     */
    public void release()
    {
        if (image != null)
            image.flush();
        image = null;
        pngReader = null;
        jpegReader = null;
    }

    /**
     * Returns true whenever there is no cache item or the item reports it cannot be loaded from
     * the cache, and false otherwise.
     */
    public boolean needsReload() throws ForcedTerminationException
    {
        if (!canReload && (cacheItem == null || !cacheItem.isLoadable(cache)))
            return true;
        else if (cacheItem == null || !cacheItem.isLoadable(cache))
            return true;
        else
            return false;
    }

    public ImageType getType()
    {
        return type;
    }

    /**
     * True when the data gave no usable image: an unknown format, or no size once decoded (an SVG
     * image is sized by its renderer).
     */
    public boolean isInvalid() throws ImageLoadException
    {
        // The && short-circuit keeps SVG away from getWidth; for other types getWidth may decode
        // the image to learn the size.
        return type == ImageType.UNKNOWN || type != ImageType.SVG && (getWidth() <= 0 || getHeight() <= 0);
    }

    public int getWidth() throws ImageLoadException
    {
        // A size of -1 triggers one decode; decodeImage sets width and height only on its BMP and
        // Notes bitmap paths, and the pixels are flushed right after. A ForcedTerminationException
        // is swallowed, so the current value, possibly -1, is returned.
        if (width == -1)
        {
            try
            {
                loadImage();
                flushImage();
            }
            catch (ForcedTerminationException ignored)
            {}
        }
        return width;
    }

    public int getHeight() throws ImageLoadException
    {
        // Same lazy decode as getWidth.
        if (width == -1)
        {
            try
            {
                loadImage();
                flushImage();
            }
            catch (ForcedTerminationException ignored)
            {}
        }
        return height;
    }

    public String getSourceName()
    {
        // The cache item's URL when there is one, otherwise the name given to the Image
        // constructor.
        return cacheItem != null ? cacheItem.url : sourceName;
    }

    public Image loadImage() throws ForcedTerminationException, ImageLoadException
    {
        // Decodes from the cached bytes only when no image is held, so cacheItem must be present
        // then; TIFF, SVG and data the decoder rejects leave the result null.
        if (image == null)
            this.decodeImage(cacheItem, cacheItem.getBytes(cache));
        return image;
    }

    public CachedItem getSource()
    {
        return cacheItem;
    }

    public boolean isEmbeddable()
    {
        return embeddable;
    }

    public boolean isGrayscale()
    {
        return grayscale;
    }

    public byte[] getBytes() throws ForcedTerminationException
    {
        if (cacheItem == null)
            return null;
        return cacheItem.getBytes(cache);
    }

    public byte[] getImageBytes() throws ForcedTerminationException, ImageLoadException
    {
        if (cacheItem == null)
            return null;
        // Once pngReader has been dropped, detectType re-parses the cached bytes to rebuild it;
        // this also resets width, height and the type field.
        if (type == ImageType.PNGE && pngReader == null && canReload)
            try
            {
                detectType(cacheItem);
            }
            catch (IOException ioe)
            {
                log(LOG_WARN, "cannot re-read " + cacheItem.url);
                return null;
            }
        // A PNGE hands out the data its reader extracted rather than the whole file and drops the
        // reader afterwards, so the next call re-parses; every other type returns the raw cached
        // bytes.
        if (type == ImageType.PNGE && pngReader != null)
        {
            byte[] res = pngReader.getImageData();
            pngReader = null;
            return res;
        }
        else
            return cacheItem.getBytes(cache);
    }

    // recognizes the image format by its leading signature bytes
    private ImageType detectType(CachedItem source) throws IOException, ImageLoadException
    {
        // Serves both as the constructor's probe and as the re-parse that rebuilds pngReader;
        // besides returning the type it writes type, width, height and the readers as side
        // effects.
        height = width = -1;
        byte[] bytes = source.getBytes(cache);
        if (bytes == null)
            return ImageType.UNKNOWN;
        RandomAccessReader reader = new RandomAccessReader(bytes);
        log(LOG_CACHE, "image size: " + bytes.length);
        type = ImageType.UNKNOWN;
        // With fewer than two bytes the two signature reads below cannot run, so the data stays
        // UNKNOWN.
        if (bytes.length < 2)
            return type;
        try
        {
            int b0 = reader.readUnsignedByte();
            int b1 = reader.readUnsignedByte();
            // Each pair of leading bytes selects one format reader; type is set only when that
            // reader confirms the header, otherwise it stays UNKNOWN.
            if (b0 == 0x47 && b1 == 0x49)
            {
                if (readGif(reader))
                    type = ImageType.GIF;
            }
            else if (b0 == 0x89 && b1 == 0x50)
                type = readPng(bytes, source.shortName());
            else if (b0 == 0x49 && b1 == 0x49 || b0 == 0x4d && b1 == 0x4d)
            {
                if (readTiff(bytes))
                    type = ImageType.TIFF;
            }
            else if (b0 == 0x42 && b1 == 0x4d)
            {
                if (BmpDecoder.checkHeader(bytes, this)) {
                    type = ImageType.BMP;
                }
            }
            else if (b0 == 0x95 && b1 == 0x00)
            {
                if (NotesBitmapLoader.isNotesBitmap(bytes, this))
                    type = ImageType.NOTESBMP;
            }
            else if (b0 == 0xff && b1 == 0xd8)
            {
                if (readJpeg(bytes))
                    type = ImageType.JPEG;
            }
            else if (Character.isWhitespace((char)b0) || b0 == 0x3c || b0 == 0xef)
            {
                // skip a UTF-8 byte order mark
                int offset = 0;
                if ((0xFF & bytes[0]) == 0xef && (0xFF & bytes[1]) == 0xbb
                        && (0xFF & bytes[2]) == 0xbf)
                    offset = 3;
                // Skips leading whitespace after any byte order mark; only when the first other
                // character opens a tag is the data parsed as SVG, and any other character ends
                // the scan with UNKNOWN.
                for (int i = offset; i < bytes.length; i++)
                {
                    if (!Character.isWhitespace((char)bytes[i]))
                    {
                        if (bytes[i] == '<')
                        {
                            SvgDocument painter = SvgParserCustomTag.createFontMeasurer();
                            try
                            {
                                // A full parse from past the byte order mark is the test: success
                                // marks SVG, and a parse error returns UNKNOWN at once, skipping
                                // the decode step below.
                                painter.parse(new ByteArrayInputStream(bytes, offset, bytes.length - offset), 400, 400);
                                type = ImageType.SVG;
                            }
                            catch (SvgParseException e)
                            {
                                return ImageType.UNKNOWN;
                            }
                        }
                        break;
                    }
                }
            }
        }
        catch (IOException ignored)
        {}
        // GIF and the PNG kind that needs conversion are decoded here so updateTranslucency can
        // scan their alpha; the pixels are then freed, leaving only the two flags, and an
        // IOException from the scan propagates to the caller.
        if (type == ImageType.GIF || type == ImageType.PNG)
        {
            decodeImage(source, bytes);
            if (image != null)
            {
                updateTranslucency();
                image.flush();
                image = null;
            }
        }
        return type;
    }

    /**
     * Turns the bytes into an AWT Image according to type and downgrades type to UNKNOWN when
     * decoding fails; Notes bitmaps and BMP use their own loaders and record the size, while
     * UNKNOWN, TIFF and SVG return with image untouched.
     */
    private void decodeImage(CachedItem source, byte[] bytes) throws ImageLoadException
    {
        // decode NOTES bitmap
        if (type == ImageType.NOTESBMP)
        {
            image = NotesBitmapLoader.loadNotesBitmap(new ByteArrayInputStream(bytes),
                    source.shortName(), this);
            if (image == null)
                type = ImageType.UNKNOWN;
            else
            {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
            return;
        }
        // decode BMP
        if (type == ImageType.BMP)
        {
            image = BmpDecoder.loadBitmap(new ByteArrayInputStream(bytes), source.shortName(), this);
            if (image == null)
                type = ImageType.UNKNOWN;
            else
            {
                height = image.getHeight(null);
                width = image.getWidth(null);
            }
            return;
        }
        if (type == ImageType.UNKNOWN || type == ImageType.TIFF || type == ImageType.SVG)
            return;
        try
        {
            // Error output from the current thread during decoding is collected by StderrRedirect
            // and, if any text arrived, logged as an error with the source URL.
            StderrRedirect log = StderrRedirect.install(Thread.currentThread());
            image = new ImageIcon(bytes).getImage();
            // A negative size from ImageIcon means the bytes did not decode, which downgrades the
            // type to UNKNOWN.
            if (image == null || image.getHeight(null) < 0 || image.getWidth(null) < 0)
            {
                type = ImageType.UNKNOWN;
                image = null;
            }
            StringBuilder sb = StderrRedirect.restore(log);
            if (sb.length() > 0)
                log(LOG_ERROR, source.url + ": " + sb.toString());
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from decoding also downgrades to UNKNOWN; image keeps
            // whatever value it had.
            type = ImageType.UNKNOWN;
        }
    }

    /**
     * Frees the decoded pixel memory but keeps the Image reference, so loadImage returns the same
     * object.
     */
    public void flushImage()
    {
        if (image != null)
            image.flush();
    }

    private final void updateTranslucency() throws IOException
    {
        // forceRGB and the -1 width and height grab the whole image as default ARGB ints, so the
        // int[] cast below holds and alpha sits in the top byte.
        PixelGrabber pixelGrabber = new PixelGrabber(image,
                0, 0, -1, -1, true);
        try
        {
            pixelGrabber.grabPixels();
        }
        catch (InterruptedException ignored)
        {
            // An interrupt while waiting for pixels is reported as an IOException.
            throw new IOException("can not extract pixels!");
        }
        int size = pixelGrabber.getHeight()*pixelGrabber.getWidth();
        int opaqueCount = 0;
        int translucentCount = 0;
        int pixels[] = (int[])pixelGrabber.getPixels();
        // Any alpha strictly between 0 and 255 sets hasTranslucency; only when there is none does
        // a fully clear pixel (alpha 0) set hasTransparency. E.g. alphas {255, 0, 0} set
        // transparency, {255, 128, 0} set translucency only, and all 255 set neither.
        for (int i = 0; i < size; i++)
        {
            short alpha = (short)(0xFF & (pixels[i] >> 24));
            if (alpha == 0)
                opaqueCount++;
            else if (alpha != 0xFF)
                translucentCount++;
        }
        if (translucentCount > 0)
            hasTranslucency = true;
        else if (opaqueCount > 0)
            hasTransparency = true;
    }

    private boolean readGif(RandomAccessReader reader) throws IOException
    {
        byte sgn1[] = {0x46, 0x38, 0x39, 0x61};
        byte sgn2[] = {0x46, 0x38, 0x37, 0x61};
        // The four bytes after the first two must match one of the two signatures; the values at
        // offsets 6 and 8 then become width and height without decoding any pixels.
        if (reader.regionMatches(2, sgn1, 0, 4) || reader.regionMatches(2, sgn2, 0, 4))
        {
            width = reader.peekUnsignedShortLE(6);
            height = reader.peekUnsignedShortLE(8);
            return true;
        }
        else
            return false;
    }

    private boolean readTiff(byte[] bytes) throws IOException
    {
        try
        {
            ByteArrayInput in = new ByteArrayInput(bytes);
            TiffDirectory ifd = new TiffDirectory(in, 0);

            // Tiled images are rejected by throwing, which the catch below logs and turns into
            // false.
            if (ifd.hasTag(TiffDirectory.TILE_WIDTH))
                throw new IllegalArgumentException("Tiles are not supported.");

            int rowsStrip;
            // only CCITT T.4 and T.6 compression are accepted
            switch ((int)ifd.getLong(TiffDirectory.COMPRESSION))
            {
                case TiffDirectory.COMPRESSION_CCITT_T4:
                case TiffDirectory.COMPRESSION_CCITT_T6:
                    height = (int)ifd.getLong(TiffDirectory.IMAGE_LENGTH);
                    width = (int)ifd.getLong(TiffDirectory.IMAGE_WIDTH);
                    // Rows per strip defaults to the full height and falls back to it when it is
                    // zero, negative or larger than the image.
                    rowsStrip = height;

                    if (ifd.hasTag(TiffDirectory.ROWS_PER_STRIP))
                        rowsStrip = (int)ifd.getLong(TiffDirectory.ROWS_PER_STRIP);
                    if (rowsStrip <= 0 || rowsStrip > height)
                        rowsStrip = height;
                    long[] offsets = TiffDirectory.getLongs(ifd, TiffDirectory.STRIP_OFFSETS);
                    long[] sizes = TiffDirectory.getLongs(ifd, TiffDirectory.STRIP_BYTE_COUNTS);
                    // With one strip covering every row, a missing byte count, or a single count
                    // that is zero or runs past the data, is replaced by everything after the
                    // first offset: e.g. remaining 1000 and offset 200 give {800}.
                    if ((sizes == null
                            || sizes.length == 1 && (sizes[0] == 0 || sizes[0] + offsets[0] > in.remaining()))
                            && height == rowsStrip)
                        sizes = new long[]{ in.remaining() - (int)offsets[0] };
                    // Images split into several strips are not accepted.
                    if (sizes == null || rowsStrip != height)
                        return false;
                    // Reads the first strip in full; any exception here or above, including a
                    // missing tag, ends in the catch below, which logs it and returns false.
                    byte[] firstStrip = new byte[(int)sizes[0]];
                    in.seek(offsets[0]);
                    in.readFully(firstStrip);
                    return true;

                default:
                    return false;
            }
        }
        catch (Exception ignored)
        {
            log(LOG_WARN, ignored.getMessage());
            return false;
        }
    }

    private boolean readJpeg(byte[] bytes) throws IOException
    {
        // The reader is kept even when it marks the data invalid, and its width and height are
        // copied either way.
        jpegReader = new JpegInfo(bytes, this);
        width = jpegReader.width;
        height = jpegReader.height;
        return !jpegReader.invalid;
    }

    private ImageType readPng(byte[] bytes, String source) throws IOException
    {
        try
        {
            this.pngReader = new PngImage(bytes, source, logLevel, this);
            height = pngReader.getHeight();
            width = pngReader.getWidth();
            // A PNG whose reader says it needs conversion becomes PNG and is decoded by the
            // toolkit; otherwise PNGE, whose data and metadata come from the reader. Any parsing
            // exception clears the reader and gives UNKNOWN.
            if (pngReader.needsConversion)
                return ImageType.PNG;
            else
                return ImageType.PNGE;
        }
        catch (Exception e)
        {
            pngReader = null;
            return ImageType.UNKNOWN;
        }
    }

    public ICC_Profile getIccProfile() throws ImageLoadException
    {
        // PNG metadata is only available for PNGE; a dropped pngReader is rebuilt by re-running
        // detectType, and a read failure or a still missing reader yields null.
        if (type == ImageType.PNGE)
        {
            if (pngReader == null && canReload)
                try
                {
                    detectType(cacheItem);
                }
                catch (IOException ioe)
                {
                    log(LOG_WARN, "cannot re-read " + cacheItem.url);
                    return null;
                }
            return pngReader == null ? null : pngReader.iccProfile;
        }
        else
            return null;
    }

    public int getBitDepth() throws ImageLoadException
    {
        // Same rebuild as getIccProfile; 8 is returned for other types and whenever the reader
        // cannot be had.
        if (type == ImageType.PNGE)
        {
            if (pngReader == null && canReload)
                try
                {
                    detectType(cacheItem);
                }
                catch (IOException ioe)
                {
                    log(LOG_WARN, "cannot re-read " + cacheItem.url);
                    return 8;
                }
            return this.pngReader == null ? 8 : this.pngReader.bitDepth;
        }
        else
            return 8;
    }

    public int getColorType() throws ImageLoadException
    {
        // Same rebuild; returns the reader's colour component count, or 0 for other types or when
        // the reader cannot be had.
        if (type == ImageType.PNGE)
        {
            if (pngReader == null && canReload)
                try
                {
                    detectType(cacheItem);
                }
                catch (IOException ioe)
                {
                    log(LOG_WARN, "cannot re-read " + cacheItem.url);
                    return 0;
                }
            return this.pngReader == null ? 0 : this.pngReader.getColorComponents();
        }
        else
            return 0;
    }

    public boolean isAdobeCmyk()
    {
        return adobeCmyk;
    }

    public String getColorSpace()
    {
        return this.colorSpace;
    }

    public byte[] getTransparencyBytes() throws ImageLoadException
    {
        // Same rebuild; returns the reader's palette bytes, or null when there is no PNGE reader.
        if (type == ImageType.PNGE)
        {
            if (pngReader == null && canReload)
                try
                {
                    detectType(cacheItem);
                }
                catch (IOException ioe)
                {
                    log(LOG_WARN, "cannot re-read " + cacheItem.url);
                    return null;
                }
            return this.pngReader == null ? null : this.pngReader.palette;
        }
        else
            return null;
    }

    /** EXIF orientation of a JPEG, in tag order (tag value 1 = NORMAL ... 8 = ROT_90CCW). */
    public enum Orientation { NORMAL, FLIP_H, FLIP_HV, FLIP_V, FLIP_90CCW, ROT_90CW, FLIP_90CW, ROT_90CCW }

    /** The orientation the JPEG reader found (tag value less one); other images are NORMAL. */
    public Orientation getOrientation()
    {
        // Indexes the enum with the reader's value, so it must lie in 0 to 7; once release has
        // dropped jpegReader the answer is NORMAL.
        return jpegReader == null ? Orientation.NORMAL : Orientation.values()[jpegReader.orientation];
    }

    /** Quarter turns that show the image upright: 180, 90 (clockwise), -90, or 0. */
    public int getRotation()
    {
        switch (getOrientation())
        {
            case FLIP_HV: case FLIP_V: return 180;
            case ROT_90CW: case FLIP_90CW: return 90;
            case ROT_90CCW: case FLIP_90CCW: return -90;
            default: return 0;
        }
    }

    /** Whether the image is mirrored left to right (before any quarter turn). */
    public boolean isFlipped()
    {
        Orientation o = getOrientation();
        return o == Orientation.FLIP_H || o == Orientation.FLIP_V || o == Orientation.FLIP_90CCW || o == Orientation.FLIP_90CW;
    }

    public boolean isRotated90()
    {
        // True for the four orientations that map to a quarter turn: ROT_90CW, FLIP_90CW,
        // ROT_90CCW and FLIP_90CCW.
        return getRotation() == 90 || getRotation() == -90;
    }
}
