/*
 * Parses a PNG held in memory chunk by chunk, keeps the compressed IDAT data unchanged and works
 * out whether that data can go into a PDF as a Flate image or needs conversion first. The
 * constructor runs parseChunks and then drops the source bytes, so readPos and the read helpers
 * work only during construction. Header, palette, profile, gamma and chromaticity chunks fill the
 * fields, and getPdfDictionary later combines them with the collected data length into a cached
 * image dictionary. inflate is a standalone zlib helper, used here for the iCCP profile.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

public class PngImageReader {
    public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Cursor into pngData; every read helper advances it, and the chunk handlers must leave it at
     * the end of each chunk's data.
     */
    private int readPos;
    private byte[] pngData;

    public int width;
    public int height;
    public int colorType;
    public int bitDepth;

    public ICC_Profile iccProfile;
    /**
     * Set by IHDR for depth above 8, color type above 3 or interlacing, and by tRNS and sRGB
     * chunks; while it is set no default color space entry is built.
     */
    public boolean needsConversion;

    private int outputOffset;
    /**
     * Text of the PDF /ColorSpace entry, either an indexed palette from PLTE or a device name
     * chosen after parsing; getPdfDictionary appends it last.
     */
    private byte[] colorSpaceEntry;
    public byte[] palette;

    private byte[] pdfDictionary;
    private byte[] imageData;
    private int imageLength;

    private short logLevel;
    private String imageName;

    private float gamma;           /// gamma info from gAMA and sRGB data chunks
    /**
     * Chromaticity values come from cHRM divided by 100000, or from the fixed values set by sRGB
     * and by gAMA when earlier chromaticity was invalid.
     */
    private float whitePointX;
    private float whitePointY;
    private float redX;
    private float redY;
    private float greenX;
    private float greenY;
    private float blueX;
    private float blueY;
    boolean hasValidChromaticity=true;  /// false when a cHRM data block holds zero values

    private CachedImage logger;

    /**
     * Errors in signature, chunk length or chunk type surface as ImageLoadException; pngData is
     * cleared afterwards, so only the parsed fields stay in memory.
     */
    public PngImageReader(byte[] pngData, String imageName, short logLevel, CachedImage logger) throws Exception {
        this.readPos = 0;
        this.outputOffset = -1;
        this.pngData = pngData;
        this.imageName = imageName;
        this.logLevel = logLevel;
        this.logger = logger;
        this.parseChunks();
        this.pngData = null;
    }

    /**
     * Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, which is skipped
     * but never checked; handlers that read fixed fields rely on the chunk having exactly that
     * size.
     */
    private final void parseChunks() throws ImageLoadException {
        for (int i = 0; i < PNG_SIGNATURE.length; ++i)
            if (PNG_SIGNATURE[i] != this.readByte())
                throw new ImageLoadException("file error 1."); //file type error
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int length;
        String chunkType;
        boolean done = false;
        int filteredLen;

        this.readPos = 8;
        while (!done) {
            length = this.readInt();
            chunkType = this.readChunkType();
            // Checked after the type is read, so readPos is at the data start: in a 100-byte file
            // with readPos 16 the length may be at most 84.
            if (length < 0 || length > this.pngData.length - this.readPos)
                throw new ImageLoadException("file error 2."); //file type error
            if ("IHDR".equals(chunkType)) {
                //IHDR

                this.width = this.readInt();
                this.height = this.readInt();
                this.bitDepth = this.readByte();
                this.colorType = this.readByte();
                this.readByte(); //compression method
                this.readByte(); //filter method
                int interlacing = this.readByte();
                // The three checks are chained on needsConversion, so at most one reason is
                // logged; color types above 3 and interlaced images cannot be embedded as they
                // are.
                if (this.bitDepth > 8) {
                    if (this.logLevel > 0)
                        logger.log(16, "Can not embed " + this.imageName.substring(0, Math.min(this.imageName.length(), 200)) +
                                " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    this.needsConversion = true;
                }
                if (!this.needsConversion && (this.colorType > 3)) {
                    if (this.logLevel > 0)
                        logger.log(16, "Can not embed " + this.imageName.substring(0, Math.min(this.imageName.length(), 200)) +
                                " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    this.needsConversion = true;
                }

                if (!this.needsConversion && (interlacing > 0)) {
                    if (this.logLevel > 0)
                        logger.log(16, "Can not embed " + this.imageName.substring(0, Math.min(this.imageName.length(), 200)) +
                                " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    this.needsConversion = true;
                }
            } else if ("IDAT".equals(chunkType)) {
                //IDAT
                stream.write(this.pngData, this.readPos, length);
                this.readPos += length;
            } else if ("iCCP".equals(chunkType)) {
                //iCCP
                //skip profile name and its terminating zero
                filteredLen = length;
                do
                    filteredLen--;
                while (this.pngData[this.readPos++] != 0);
                ++this.readPos; //Skip compression method
                filteredLen--;
                if (filteredLen < 0)
                    throw new ImageLoadException("file error 2."); //file type error

                byte[] profileData = new byte[filteredLen];
                System.arraycopy(this.pngData, this.readPos, profileData, 0, filteredLen);

                // Any RuntimeException from building the profile, whatever inflate returned,
                // leaves iccProfile null instead of failing the parse.
                byte[] zlibDecompressedProfileData = inflate(profileData, true);
                ICC_Profile profile = null;
                try {
                    profile = ICC_Profile.getInstance(zlibDecompressedProfileData);
                } catch (RuntimeException e) {
                    //unsupported or corrupt profile data
                    profile = null;
                }
                this.iccProfile = profile;
                this.readPos += filteredLen;
            } else if ("PLTE".equals(chunkType)) {
                //PLTE
                if (this.colorType == 3) {
                    // Only indexed images use the palette; the entry lists the highest index and
                    // the palette bytes as hex, so 768 bytes give 256 entries and a high index of
                    // 255.
                    this.palette = new byte[length];
                    System.arraycopy(this.pngData, this.readPos, this.palette, 0, length);
                    StringBuilder cs = new StringBuilder("/ColorSpace [/Indexed /DeviceRGB ");
                    cs.append(length / 3 - 1).append(" <");
                    for (byte b : this.palette)
                        cs.append(String.format("%02X", b & 0xFF));
                    cs.append(">]");
                    this.colorSpaceEntry = cs.toString().getBytes();
                    this.readPos += length;
                } else {
                    this.readPos += length;
                }
            } else if ("tRNS".equals(chunkType)) {
                //transparency palette in the chunk
                if (this.logLevel > 0)
                    logger.log(16, "can not embed " + this.imageName + " \"as is\". PNG should not be transparent. Reformatting image...");
                // Transparency cannot be carried over, so the chunk is skipped and conversion
                // forced.
                this.readPos += length;
                this.needsConversion = true;
            } else if ("sRGB".equals(chunkType)) {
                // sRGB implies the standard gamma and chromaticity values
                this.readByte(); //rendering intent
                this.gamma = 2.2f;
                this.whitePointX = 0.3127f;
                this.whitePointY = 0.329f;
                this.redX = 0.64f;
                this.redY = 0.33f;
                this.greenX = 0.3f;
                this.greenY = 0.6f;
                this.blueX = 0.15f;
                this.blueY = 0.06f;
                this.hasValidChromaticity=true;
                this.needsConversion = true;
            } else if("cHRM".equals(chunkType)) {
                // cHRM has WhiteX, WhiteY, RedX, RedY, GreenX, GreenY, BlueX, BlueY
                this.whitePointX = ((float) this.readInt()) / 100000.0f;
                this.whitePointY = ((float) this.readInt()) / 100000.0f;
                this.redX = ((float) this.readInt()) / 100000.0f;
                this.redY = ((float) this.readInt()) / 100000.0f;
                this.greenX = ((float) this.readInt()) / 100000.0f;
                this.greenY = ((float) this.readInt()) / 100000.0f;
                this.blueX = ((float) this.readInt()) / 100000.0f;
                this.blueY = ((float) this.readInt()) / 100000.0f;
                this.hasValidChromaticity= !(Math.abs(this.whitePointX) < 0.0001f || Math.abs(this.whitePointY) < 0.0001f ||
                        Math.abs(this.redX) < 0.0001f || Math.abs(this.redY) < 0.0001f || Math.abs(this.greenX) < 0.0001f ||
                        Math.abs(this.greenY) < 0.0001f || Math.abs(this.blueX) < 0.0001f || Math.abs(this.blueY) < 0.0001f);
            } else if ("pHYs".equals(chunkType)) {
                //physical pixel dimensions, read and ignored
                this.readInt();
                this.readInt();
                this.readByte();
            } else if ("gAMA".equals(chunkType)) {
                int gammaData=this.readInt();
                if(gammaData!=0) {
                    // gAMA stores the inverse gamma times 100000, so 45455 gives about 2.2; a zero
                    // value is ignored, and invalid chromaticity seen earlier is replaced by fixed
                    // values, which a later cHRM chunk can still overwrite.
                    this.gamma = (1e5f / gammaData);
                    if(!this.hasValidChromaticity) {
                        this.whitePointX = 0.3127f;
                        this.whitePointY = 0.329f;
                        this.redX = 0.64f;
                        this.redY = 0.33f;
                        this.greenX = 0.3f;
                        this.greenY = 0.6f;
                        this.blueX = 0.15f;
                        this.blueY = 0.06f;
                        this.hasValidChromaticity=true;
                    }
                }

            } else if ("IEND".equals(chunkType)) {
                // The end chunk stops the loop after its CRC is skipped; anything after it is
                // never read.
                done = true;
            } else {
                // Unrecognised chunks are logged at level 256 and skipped by their length.
                if (this.logLevel > 0)
                    logger.log(256, "PNG marker: " + chunkType);
                this.readPos += length;
            }
            this.readPos += 4; //skip CRC
        }
        // Color types 0, 2 and 3 get a device name here; type 3 keeps the indexed entry when a
        // PLTE chunk was seen.
        if (!this.needsConversion && (this.colorSpaceEntry == null))
            this.colorSpaceEntry = ("/ColorSpace /" + getColorSpaceName()).getBytes();
        // The data length is kept separately so /Length stays correct after releaseImageData
        // clears the bytes.
        this.imageData = stream.toByteArray();
        this.imageLength = this.imageData.length;
        this.pngData = null;
    }

    public final byte[] getImageData() {
        return this.imageData;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Built once and cached; Predictor 15 lets the PDF reader undo PNG row filtering, and Colors
     * comes from getComponentCount. Expects colorSpaceEntry to be set, which parseChunks does only
     * when no conversion is needed.
     */
    public final byte[] getPdfDictionary() throws Exception {
        if (this.pdfDictionary != null)
            return this.pdfDictionary;
        StringBuilder prefix = new StringBuilder();
        prefix.append("/Filter /FlateDecode\n");
        prefix.append("/Type /XObject\n");
        prefix.append("/Subtype /Image\n");
        prefix.append("/BitsPerComponent ").append(this.bitDepth).append("\n");
        prefix.append("/Length ").append(this.imageLength).append("\n");
        prefix.append("/Height ").append(this.height).append("\n");
        prefix.append("/Width ").append(this.width).append("\n");
        prefix.append("/DecodeParms <<\n");
        prefix.append("\t/BitsPerComponent ").append(this.bitDepth).append("\n");
        prefix.append("\t/Predictor 15\n");
        prefix.append("\t/Columns ").append(this.width).append("\n");
        prefix.append("\t/Colors ").append(getComponentCount()).append("\n");
        prefix.append(">>\n");
        byte[] buf = prefix.toString().getBytes();
        this.pdfDictionary = new byte[buf.length + this.colorSpaceEntry.length];
        System.arraycopy(buf, 0, this.pdfDictionary, 0, buf.length);
        this.outputOffset += buf.length;
        System.arraycopy(this.colorSpaceEntry, 0, this.pdfDictionary, buf.length, this.colorSpaceEntry.length);
        return this.pdfDictionary;
    }

    private final int readInt() {
        // Big-endian 32-bit read; masking each byte stops sign extension, so 00 00 00 0D gives 13,
        // while values above 2^31 - 1 turn negative and fail the chunk length check.
        int ret = 0 + ((0xFF & this.readByte()) << 24) +
                ((0xFF & this.readByte()) << 16) +
                ((0xFF & this.readByte()) << 8) +
                (0xFF & this.readByte());
        return ret;
    }

    private final byte readByte() {
        // No bounds check: reading past the end throws ArrayIndexOutOfBoundsException instead of
        // ImageLoadException.
        return this.pngData[this.readPos++];
    }

    private final String readChunkType() throws ImageLoadException {
        char[] chars = new char[4];
        chars[0] = (char) this.readByte();
        chars[1] = (char) this.readByte();
        chars[2] = (char) this.readByte();
        chars[3] = (char) this.readByte();
        // All four type bytes must be ASCII letters; anything else ends parsing with an
        // ImageLoadException.
        for (int i = 0; i < 4; ++i)
            if ((chars[i] < 'a' || chars[i] > 'z') &&
                    (chars[i] < 'A' || chars[i] > 'Z'))
                throw new com.melvatro.cache.img.ImageLoadException("file error 3."); //file type error
        return new String(chars);
    }

    public final String getColorSpaceName() {
        // Type 0 maps to gray, types 2 and 3 to RGB (3 as the base of the indexed palette), and
        // every other type to null.
        switch (this.colorType) {
            case 0:
                return "DeviceGray";
            case 2:
            case 3:
                return "DeviceRGB";
            default:
                return null;
        }
    }

    public final int getComponentCount() {
        // An indexed pixel is one palette index, hence one component for type 3; unknown types
        // return -1.
        switch (this.colorType) {
            case 0:
            case 3:
                return 1;
            case 2:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Reads the whole zlib stream into memory, 4092 bytes at a time when forcePad is set or one
     * byte at a time otherwise; on an error forcePad makes it return null, otherwise it returns
     * the bytes inflated up to that point.
     */
    public static final byte[] inflate(byte[] data, boolean forcePad) {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        InflaterInputStream decompressionStream = new InflaterInputStream(inStream);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[forcePad ? 4092 : 1];
        try {
            int offset;
            while ((offset = decompressionStream.read(block)) >= 0)
                buffer.write(block, 0, offset);
            decompressionStream.close();
            buffer.close();
            return buffer.toByteArray();
        } catch (Exception e) {
        }
        if (forcePad)
            return null;
        return buffer.toByteArray();
    }

    /**
     * After this, getImageData returns null, while imageLength keeps its value for the dictionary.
     */
    public final void releaseImageData() {
        this.imageData = null;
    }
}
