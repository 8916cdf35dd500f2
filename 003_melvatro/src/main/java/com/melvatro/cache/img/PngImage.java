/*
 * Parses an in-memory PNG once, from the constructor, walking its chunks and keeping the header
 * fields, the palette, an ICC profile and the still-compressed IDAT bytes joined in order. Along
 * the way it sets needsConversion when the image cannot be passed on unchanged: depth above 8,
 * colour type above 3, interlacing, a tRNS chunk or an sRGB chunk. When no conversion is needed it
 * prepares a /ColorSpace entry, which getDictionary appends to a PDF image dictionary built once
 * with FlateDecode and a PNG predictor. The source array is dropped after parsing, so only
 * getImageData and the parsed fields remain.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

public class PngImage {
    /**
     * Compared byte by byte against the first eight bytes of the data in parseChunks.
     */
    public static final byte[] PNG_SIGNATURE = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};

    private byte[] pngData;
    /**
     * Single cursor shared by readByte, readInt, readChunkType and the direct array copies in
     * parseChunks; each chunk handler must leave it at the chunk's CRC.
     */
    private int readPos = 0;

    public int width;
    public int height;
    public int colorType;
    public int bitDepth;

    public ICC_Profile iccProfile;
    public boolean needsConversion;


    private int dataLength;

    private int dictionaryOffset=-1;
    /**
     * Built only when needsConversion is false; getDictionary reads its length, so it expects this
     * to be set.
     */
    private byte[] colorSpaceEntry;

    /**
     * Raw PLTE bytes, three per entry, kept only for colour type 3.
     */
    public byte[] palette;

    private byte[] cachedDictionary;
    private byte[] imageData;
    private short logLevel;
    private String imageName;
    private float gamma;
    private float whitePointX;
    private float whitePointY;
    private float redX;
    private float redY;
    private float greenX;
    private float greenY;
    private float blueX;
    private float blueY;
    boolean hasColorimetry = true;
    private int renderingIntent;
    private int physDpiX;
    private int physDpiY;
    private float pixelAspect;
    private ImageSource logger;


    /**
     * Parsing runs here; a signature mismatch, a negative chunk length or a chunk type that is not
     * four letters throws, and truncated data ends in an array index exception from readByte.
     */
    public PngImage(byte[] pngData, String imageName, short logLevel, ImageSource logger) throws Exception {
        this.pngData = pngData;
        this.imageName = imageName;
        this.logLevel = logLevel;
        this.logger = logger;
        parseChunks();
    }

    private void parseChunks() throws Exception {
        // i advances only on a match; the first mismatch throws.
        for(int i = 0; i < PNG_SIGNATURE.length;) {
            if(PNG_SIGNATURE[i] != readByte()){
                throw new Exception("file error 1.");
            } else {
                i++;
            }
        }
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        boolean finish = false;
        readPos = 8;
        while(!finish) {
            // The length is read before the type but checked after it, so a bad type throws "file
            // error 3." first.
            int i1 = readInt();
            String s = readChunkType();
            if(i1 < 0)
                throw new Exception("file error 2.");
            if("IHDR".equals(s)) {
                width = readInt();
                height = readInt();
                // IHDR fields in order: depth, colour type, two bytes passed over, then the
                // interlace byte as b2.
                bitDepth = readByte();
                colorType = readByte();
                readByte();
                readByte();
                byte b2 = readByte();
                // Each later check requires needsConversion to be false, so only the first reason
                // found is logged.
                if(bitDepth > 8) {
                    if (logLevel > 0) {
                        logger.log(16, "Can not embed " + imageName.substring(0,Math.min(imageName.length(),200)) + " \"as is\". PNG should not have more than 256 colors. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }
                if (!needsConversion && colorType > 3) {
                    if (logLevel > 0) {
                        logger.log(16, "Can not embed " + imageName.substring(0,Math.min(imageName.length(),200)) + " \"as is\". Not embeddable color type. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }
                if (!needsConversion && b2 > 0) {
                    if (logLevel > 0) {
                        logger.log(16, "Can not embed " + imageName.substring(0, Math.min(imageName.length(), 200)) + " \"as is\". Interlaced PNG are not embeddable. Converting image to a compatible lossless image format (usually causes image data to grow in size).");
                    }
                    needsConversion = true;
                }
            } else if ("IDAT".equals(s)) {
                // IDAT bodies are appended still compressed, across all IDAT chunks in order,
                // which is why the dictionary declares FlateDecode.
                dataStream.write(pngData, readPos, i1);
                readPos = readPos + i1;
            } else if ("iCCP".equals(s)) {
                // Steps past the null-terminated profile name, taking each name byte and the
                // terminator off i1; e.g. length 500 with a 3-letter name leaves 496, then
                // skipping the method byte below leaves 495 compressed bytes.
                do {
                    --i1;
                } while (pngData[readPos++] != 0);
                readPos++;
                --i1;
                byte[] zBuf = new byte[i1];
                System.arraycopy(pngData, readPos, zBuf,0, i1);
                // silent is true, so a failed inflate yields null; any RuntimeException while
                // building the profile leaves iccProfile null.
                byte[] iccBytes = inflate(zBuf,true);
                zBuf = null;
                try {
                    iccProfile = ICC_Profile.getInstance(iccBytes);
                } catch (RuntimeException ex) {
                    iccProfile = null;
                }
                readPos += i1;
            } else if ("PLTE".equals(s)) {
                // Only colour type 3 keeps the palette; for other types the chunk is just skipped.
                if (colorType == 3) {
                    palette = new byte[i1];
                    System.arraycopy(pngData, readPos, palette, 0, i1);
                    readPos += i1;
                } else {
                    readPos += i1;
                }
            } else if ("tRNS".equals(s)) {
                // Any tRNS chunk forces conversion, whatever the colour type.
                if (logLevel > 0) {
                    logger.log(16, "can not embed " + imageName + " \"as is\". PNG should not be transparent. Reformatting image...");
                }
                readPos += i1;
                needsConversion = true;
            } else if ("sRGB".equals(s)) {
                // Reads the single rendering-intent byte and loads fixed gamma and chromaticity
                // values, and the chunk always forces conversion.
                renderingIntent = readByte();
                gamma = 2.2f;
                whitePointX = 0.3127f;
                whitePointY = 0.329f;
                redX = 0.64f;
                redY = 0.33f;
                greenX = 0.3f;
                greenY = 0.6f;
                blueX = 0.15f;
                blueY = 0.06f;

                hasColorimetry = true;
                needsConversion = true;
            } else if ("cHRM".equals(s)) {
                // Values are stored as integers times 100000, e.g. 31270 gives 0.3127; one value
                // near zero sets hasColorimetry false.
                whitePointX = readInt() / 100000f;
                whitePointY = readInt() / 100000f;
                redX = readInt() / 100000f;
                redY = readInt() / 100000f;
                greenX = readInt() / 100000f;
                greenY = readInt() / 100000f;
                blueX = readInt() / 100000f;
                blueY = readInt() / 100000f;
                hasColorimetry = !(Math.abs(whitePointX) < 0.0001f ||
                        Math.abs(whitePointY) < 0.0001f ||
                        Math.abs(redX) < 0.0001f ||
                        Math.abs(redY) < 0.0001f ||
                        Math.abs(greenX) < 0.0001f ||
                        Math.abs(greenY) < 0.0001f ||
                        Math.abs(blueX) < 0.0001f ||
                        Math.abs(blueY) < 0.0001f);
            } else if ("pHYs".equals(s)) {
                int dx = readInt();
                int dy = readInt();
                int unit = readByte();
                // Unit 1 counts pixels per metre, e.g. 11811 * 0.0254 + 0.5 = 300.4994, truncated
                // to 300; any other unit keeps only the ratio dx / dy.
                if (unit == 1) {
                    physDpiX = (int) (dx * 0.0254f + 0.5f);
                    physDpiY = (int) (dy * 0.0254f + 0.5f);
                } else {
                    if (dy != 0)
                        pixelAspect = (float) dx / dy;
                }
            } else if ("gAMA".equals(s)) {
                // Stored times 100000, e.g. 45455 gives about 2.2; zero is ignored, and default
                // chromaticities are loaded only when hasColorimetry is false.
                int imageGamma = readInt();
                if (imageGamma != 0) {
                    gamma = 100000f / imageGamma;
                    if (!hasColorimetry) {
                        whitePointX = 0.3127f;
                        whitePointY = 0.329f;
                        redX = 0.64f;
                        redY = 0.33f;
                        greenX = 0.3f;
                        greenY = 0.6f;
                        blueX = 0.15f;
                        blueY = 0.06f;
                        hasColorimetry = true;
                    }
                }
            } else if ("IEND".equals(s)) {
                // IEND ends the loop, but its CRC is still skipped below.
                finish = true;
            } else {
                if (logLevel > 0) {
                    logger.log(256, "PNG marker: " + s);
                }
                readPos += i1;
            }
            // Every chunk is followed by a 4-byte CRC, skipped here without being checked.
            readPos += 4;
        }
        if (!needsConversion && colorSpaceEntry == null) {
            // Indexed space on DeviceRGB whose top index is entries minus one, e.g. a 48-byte
            // palette gives 15, followed by each palette byte as two hex digits.
            if (colorType == 3 && palette != null) {
                StringBuilder cs = new StringBuilder("/ColorSpace [/Indexed /");
                cs.append(getColorSpaceName()).append(" ").append(palette.length / 3 - 1).append(" <");
                for (byte p : palette) {
                    cs.append(String.format("%02X", p & 0xff));
                }
                cs.append(">]");
                colorSpaceEntry = cs.toString().getBytes();
            } else {
                colorSpaceEntry = ("/ColorSpace /" + getColorSpaceName()).getBytes();
            }
        }
        // The joined IDAT bytes set the /Length value; pngData is then dropped, so the parsed data
        // cannot be read again.
        imageData = dataStream.toByteArray();
        dataLength = imageData.length;
        pngData = null;
    }


    public byte[] getImageData(){
       return imageData;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Built on the first call and returned from the cache afterwards; Predictor 15 with Columns,
     * Colors and BitsPerComponent lets a reader undo the PNG row filters, and Colors is 1 for
     * palette images because each sample is an index.
     */
    public byte[] getDictionary() throws Exception {
        if(cachedDictionary != null) {
            return cachedDictionary;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("/Filter /FlateDecode\n");
        sb.append("/Type /XObject\n");
        sb.append("/Subtype /Image\n");
        sb.append("/BitsPerComponent ").append(bitDepth).append("\n");
        sb.append("/Length ").append(dataLength).append("\n");
        sb.append("/Height ").append(height).append("\n");
        sb.append("/Width ").append(width).append("\n");
        sb.append("/DecodeParms <<\n");
        sb.append("\t/BitsPerComponent ").append(bitDepth).append("\n");
        sb.append("\t/Predictor 15\n");
        sb.append("\t/Columns ").append(width).append("\n");
        sb.append("\t/Colors ").append(getNumComponents()).append("\n");
        sb.append(">>\n");
        byte[] dict = sb.toString().getBytes();
        cachedDictionary = new byte[dict.length + colorSpaceEntry.length];
        System.arraycopy(dict,0,cachedDictionary,0,dict.length);
        dictionaryOffset += dict.length;
        System.arraycopy(colorSpaceEntry,0,cachedDictionary,dict.length,colorSpaceEntry.length);
        return cachedDictionary;
    }

    /**
     * Big-endian 32-bit value from four bytes, each masked to 0..255 before shifting.
     */
    private final int readInt() {
        return 0 + ((0xff & readByte()) << 24) + ((0xff & readByte()) << 16) + ((0xff & readByte()) << 8) + (0xff & readByte());
    }

    /**
     * Has no bounds check of its own; reading past the data throws ArrayIndexOutOfBoundsException.
     */
    private final byte readByte() {
        return pngData[readPos++];
    }


    private final String readChunkType() throws Exception {
        char ac[] = new char[4];
        ac[0] = (char) readByte();
        ac[1] = (char) readByte();
        ac[2] = (char) readByte();
        ac[3] = (char) readByte();
        for(int i = 0; i < 4; i++) {
            // Each of the four characters must be an ASCII letter, otherwise parsing throws.
            if((ac[i] < 'a' || ac[i] > 'z') && (ac[i] < 'A' || ac[i] > 'Z') ){
                throw new Exception("file error 3.");
            }
        }
        return new String(ac);
    }

    /**
     * Returns null for colour types that set needsConversion in IHDR, so such types never reach
     * the /ColorSpace entry.
     */
    public String getColorSpaceName() {
        switch (colorType) {
            case 1:
            case 5:
            default:
                return null;
            case 2:
            case 3:
                return "DeviceRGB";
            case 0:
                return "DeviceGray";
        }
    }

    /**
     * -1 marks colour types that get no Colors value of their own.
     */
    public int getNumComponents() {
        switch (colorType) {
            case 1:
            case 5:
            case 6:
            default:
                return -1;
            case 0:
            case 3:
                return 1;
            case 2:
                return 3;
        }
    }

    public static byte[] inflate (byte[] in, boolean silent) {
        ByteArrayInputStream bain=new ByteArrayInputStream(in);
        InflaterInputStream zin = new InflaterInputStream(bain);
        ByteArrayOutputStream baout = new ByteArrayOutputStream();
        // With silent false the buffer is a single byte, and a failure then returns whatever was
        // already inflated instead of null.
        int bufferSize = 4092;
        if (!silent) bufferSize = 1;
        byte[] buffer=new byte[bufferSize];
        try {
            int read;
            while((read=zin.read(buffer))>=0) {
                baout.write(buffer, 0, read);
            }
            zin.close();
            baout.close();
            return baout.toByteArray();
        }
        catch(Exception e) {
            return silent ? null : baout.toByteArray();
        }
    }

    /**
     * After this getImageData returns null; the cached dictionary and the parsed fields are kept.
     */
    public void clear() {
        imageData = null;
    }
}
