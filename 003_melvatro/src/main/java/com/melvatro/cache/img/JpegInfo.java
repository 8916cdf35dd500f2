/*
 * Scans an in-memory JPEG byte array once, from the constructor, walking its marker segments from
 * the start-of-image marker up to the first supported frame header, and stores what it finds in
 * public fields. Resolution comes from a JFIF APP0 segment and may be filled in or cross-checked
 * by a resolution block inside an APP13 segment. An APP14 segment starting with "Adobe" sets
 * adobeMarker. APP2 ICC_PROFILE segments are gathered as numbered chunks and joined into one
 * profile only after the frame is found. The frame header supplies height, width and component
 * count, which isAdobeCmyk and getColorSpaceName read, and valid records whether that header was
 * reached.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JpegInfo {
    /* markers we can handle */
    public final static int MARKER_UNKNOWN = -1;
    /**
     * markerType returns this code for the bytes in frameMarkers; reaching such a marker ends the
     * segment walk and starts reading the frame header.
     */
    public final static int MARKER_FRAME = 0;
    public final static int[] frameMarkers = new int[]{0xc0, 0xc1, 0xc2};

    public final static int MARKER_UNSUPPORTED = 1;
    /**
     * A marker in this table makes parse return false at once, so the image is reported as not
     * valid.
     */
    public final static int[] unsupportedMarkers = new int[]{0xc3, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf};

    public final static int MARKER_STANDALONE = 2;
    /**
     * Markers in this table carry no length field, so parse skips no segment body after them.
     */
    public final static int[] standaloneMarkers = new int[]{0xd0, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0x01};

    public final static int APP0_MARKER = 0xe0;
    public final static int APP2_MARKER = 0xe2;
    public final static int APP14_MARKER = 0xee;
    public final static int APP13_MARKER = 0xed;

    public final static byte[] jfifSignature = new byte[]{0x4a, 0x46, 0x49, 0x46, 0x00}; // containing: JFIF'\0';
    /**
     * Searched for anywhere inside an APP13 body to locate the resolution block that follows it.
     */
    public final static byte[] adobeSignature = new byte[]{0x38, 0x42, 0x49, 0x4d, 0x03, (byte) 0xed}; // containing: 8BIM' 0x03 0xed

    private byte[] data;
    public boolean valid;

    /**
     * Holds ICC chunk bodies indexed by chunk number minus one, sized by the total count in the
     * first ICC chunk seen; it is set to null once assembly ends or fails.
     */
    private byte[][] iccChunks;
    /**
     * Stay 0 unless a JFIF density with unit 1 or 2, or an APP13 resolution block, supplies a
     * value.
     */
    public int dpiX, dpiY;
    public boolean adobeMarker;

    public int width;
    public int height;
    public int components;
    public int bitsPerComponent; //always 8
    public ICC_Profile iccProfile;
    private ImageSource logger;

    /**
     * Parsing runs here, so every public field is final once the constructor returns; logger is
     * used only for debug messages from the APP13 path.
     */
    public JpegInfo(byte[] data, ImageSource logger) throws IOException {
        this.data = data;
        this.logger = logger;
        valid = parse();
    }

    /**
     * True only when an APP14 segment began with "Adobe" and the frame header gave 4 components.
     */
    public boolean isAdobeCmyk() {
        return adobeMarker && components == 4;
    }

    /**
     * Only the component count decides: 4 gives CMYK, 1 gives gray, and any other value, including
     * 0 when no frame was read, gives RGB.
     */
    public String getColorSpaceName() {
        boolean cmyk = components == 4;
        boolean gray = components == 1;
        return cmyk ? "DeviceCMYK" : gray ? "DeviceGray" : "DeviceRGB";
    }


    /**
     * Big-endian 16-bit read; past the end each read returns -1, so the result is -257, which
     * makes the APPn handlers return false and makes skipFully skip nothing.
     */
    private static final int readUnsignedShort(InputStream dataInput) throws IOException {
        return (dataInput.read() << 8) + dataInput.read();
    }

    /**
     * Linear search, frame markers first; any marker in none of the tables is unknown and is
     * treated by parse as a segment with a length field.
     */
    private static final int markerType(int marker) {
        for (int i = 0; i < frameMarkers.length; i++) {
            if (marker == frameMarkers[i])
                return JpegInfo.MARKER_FRAME;
        }
        for (int i = 0; i < standaloneMarkers.length; i++) {
            if (marker == standaloneMarkers[i])
                return JpegInfo.MARKER_STANDALONE;
        }
        for (int i = 0; i < unsupportedMarkers.length; i++) {
            if (marker == unsupportedMarkers[i])
                return JpegInfo.MARKER_UNSUPPORTED;
        }
        return JpegInfo.MARKER_UNKNOWN;
    }


    /**
     * Reads the JPEG segments up to the first frame marker, collecting
     * resolution, Adobe and ICC profile information.
     *
     * @return true if a supported frame header was found
     */
    private boolean parse() throws IOException {
        boolean isJpeg = false;
        InputStream dataInput = null;
        try {
            dataInput = new ByteArrayInputStream(data);
            // Data must open with 0xFF 0xD8; otherwise parse stops before reading anything else.
            if (dataInput.read() != 0xff || dataInput.read() != 0xd8) {
                return false;
            }

            // Only an APP0 seen while this is still true is checked for JFIF; it is cleared by
            // that APP0 or by any marker that reaches the generic handling below, while APP2,
            // APP13 and APP14 leave it set.
            boolean atFirstSegment = true;
            while (true) {
                int marker = dataInput.read();
                if (marker < 0)
                    return false;
                // Bytes other than 0xFF are passed over one by one, so the scan resynchronises on
                // the next 0xFF; reaching the end before a frame marker returns false.
                if (marker != 0xff)
                    continue;
                marker = dataInput.read();
                if (atFirstSegment && marker == APP0_MARKER) {
                    atFirstSegment = false;
                    int len = readUnsignedShort(dataInput);
                    // The length counts its own two bytes, so a segment shorter than 16 is skipped
                    // whole with len - 2.
                    if (len < 16) {
                        skipFully(dataInput, len - 2);
                        continue;
                    }
                    byte[] bytes = new byte[jfifSignature.length];
                    if (dataInput.read(bytes) != bytes.length) {
                        return false;
                    }

                    boolean jfif = true;
                    for (int j = 0; j < bytes.length; j++) {
                        if (bytes[j] != jfifSignature[j]) {
                            jfif = false;
                            break;
                        }
                    }

                    if (!jfif) {
                        // Not JFIF: the five identifier bytes are already consumed, so only the
                        // rest of the body is skipped.
                        skipFully(dataInput, len - 2 - bytes.length);
                        continue;
                    }
                    // Passes over the two JFIF version bytes so the next read is the density unit.
                    skipFully(dataInput, 2);

                    int units = dataInput.read();
                    int dx = readUnsignedShort(dataInput);
                    int dy = readUnsignedShort(dataInput);
                    // Unit 1 is taken as dots per inch and unit 2 as dots per centimetre, e.g. dx
                    // 118 gives 118 * 2.54 + 0.5 = 300.22, truncated to 300; any other unit leaves
                    // dpi at 0.
                    if (units == 1) {
                        dpiX = dx;
                        dpiY = dy;
                    } else if (units == 2) {
                        dpiX = (int) (dx * 2.54f + 0.5f);
                        dpiY = (int) (dy * 2.54f + 0.5f);
                    }

                    // Seven more bytes were read after the identifier (version 2, unit 1, two
                    // densities of 2 each); e.g. len 16 leaves 16 - 2 - 5 - 7 = 2 bytes to skip.
                    skipFully(dataInput, len - 2 - bytes.length - 7);
                    continue;
                }

                if (marker == APP14_MARKER) {
                    int l = readUnsignedShort(dataInput);
                    l -= 2;
                    if (l < 0)
                        return false;
                    byte[] dat = new byte[l];
                    for (int k = 0; k < l; k++) {
                        dat[k] = (byte) dataInput.read();
                    }

                    // Needs at least 12 body bytes; only the first five, read as ISO-8859-1, are
                    // compared, and the rest of the body is ignored.
                    if (dat.length >= 12) {
                        String s = new String(dat, 0, 5, "ISO-8859-1");
                        if (s.equals("Adobe")) {
                            adobeMarker = true;
                        }
                    }
                    continue;
                }

                if (marker == APP2_MARKER) {
                    int l = readUnsignedShort(dataInput);
                    l -= 2;
                    if (l < 0)
                        return false;
                    byte[] dat = new byte[l];
                    for (int k = 0; k < l; k++) {
                        dat[k] = (byte) dataInput.read();
                    }

                    // The body must hold the 11-character identifier, one byte at index 11 that is
                    // passed over, the chunk number at 12 and the chunk count at 13; profile bytes
                    // start at index 14.
                    if (dat.length >= 14) {
                        String s = new String(dat, 0, 11, "ISO-8859-1");
                        if (s.equals("ICC_PROFILE")) {
                            int chunkNum = dat[12] & 0xff;
                            int maxChunkNum = dat[13] & 0xff;
                            // Numbers below 1 are raised to 1, so chunk 0 lands in slot 0 and a
                            // count of 0 still allocates one slot.
                            if (chunkNum < 1)
                                chunkNum = 1;
                            if (maxChunkNum < 1)
                                maxChunkNum = 1;
                            // The array is sized by the first chunk only; a later chunk numbered
                            // beyond that size is dropped, and a repeated number overwrites the
                            // earlier body.
                            if (iccChunks == null)
                                iccChunks = new byte[maxChunkNum][];
                            if (chunkNum <= iccChunks.length)
                                iccChunks[chunkNum - 1] = dat;
                        }
                    }
                    continue;
                }

                if (marker == APP13_MARKER) { // Ps3/Adobe marker
                    int l = readUnsignedShort(dataInput);
                    l -= 2; // remove own length marker
                    if (l < 0)
                        return false;
                    byte[] dat = new byte[l];
                    for (int k = 0; k < l; k++) {
                        dat[k] = (byte) dataInput.read();
                    }

                    int i = 0;
                    // Plain substring search; if no match is found, i ends at dat.length - 6 and
                    // the += below makes it dat.length, e.g. a 20-byte body gives 14 then 20,
                    // which fails the bounds test.
                    for (i = 0; i < dat.length - adobeSignature.length; i++) {
                        //for current index i, check all subsequent bytes match the signature (a "find" method)
                        boolean found = true;
                        for (int k = 0; k < adobeSignature.length; k++) {
                            if (dat[i + k] != adobeSignature[k]) {
                                found = false;
                                break;
                            }
                        }
                        if (found)
                            break;
                    }

                    i += adobeSignature.length;

                    if (i < dat.length - adobeSignature.length) {
                        // The length byte is signed, so a value above 127 makes the step negative,
                        // which the i < 0 test catches; e.g. 0 gives 1, rounded up to 2, and 5
                        // gives 6, left as is.
                        byte descrLen = dat[i];
                        byte descrLenMod4 = (byte) (descrLen + 1); //round up to even number of bytes
                        if (descrLenMod4 % 2 == 1)
                            descrLenMod4++;
                        i = i + descrLenMod4;
                        // Eighteen bytes are read from i onward (a 4-byte size, then seven 2-byte
                        // fields); continue moves on to the next marker because this segment's
                        // bytes are already consumed.
                        if (i < 0 || i + 18 > dat.length) {
                            logger.log(256, "DEBUG: unsupported resolution IRB size");
                            continue;
                        }
                        // The size field must equal 16, e.g. bytes 00 00 00 10.
                        int rsize = (dat[i] << 24) + (dat[i + 1] << 16) + (dat[i + 2] << 8) + dat[i + 3];
                        if (rsize != 0x10) { //unsupported resolution size
                            logger.log(256, "DEBUG: unsupported resolution IRB size");
                            continue;
                        }

                        i += 4;

                        // Each resolution value is taken from the first two bytes of its four-byte
                        // field and each unit from a two-byte field, with two bytes skipped after
                        // each.
                        int xRes = ((dat[i] & 0xff) << 8) + (dat[i + 1] & 0xff);
                        i += 2;
                        i += 2;

                        int xResUnits = ((dat[i] & 0xff) << 8) + (dat[i + 1] & 0xff);
                        i += 2;
                        i += 2;

                        int yRes = ((dat[i] & 0xff) << 8) + (dat[i + 1] & 0xff);
                        i += 2;
                        i += 2;

                        int yResUnits = ((dat[i] & 0xff) << 8) + (dat[i + 1] & 0xff);

                        // Unit 1 is used as is and unit 2 is scaled by 2.54 as for JFIF; a value
                        // differing from a nonzero JFIF value is only logged, so the JFIF value is
                        // kept.
                        if ((xResUnits == 1) || (xResUnits == 2)) {
                            int dpi = xResUnits == 2 ? (int) (xRes * 2.54f + 0.5f) : xRes;
                            if (dpiX != 0 && dpiX != dpi) {
                                //this shouldn't happen. Just report.
                                logger.log(256, "DEBUG: inconsistent metadata (dpiX: " + dpiX + " vs " + dpi + ")");
                            } else {
                                dpiX = dpi;
                            }
                        }
                        if ((yResUnits == 1) || (yResUnits == 2)) {
                            int dpi = yResUnits == 2 ? (int) (yRes * 2.54f + 0.5f) : yRes;
                            if (dpiY != 0 && dpiY != dpi) {
                                //this shouldn't happen. Just report.
                                logger.log(256, "DEBUG: inconsistent metadata (dpiY: " + dpiY + " vs " + dpi + ")");
                            } else {
                                dpiY = dpi;
                            }
                        }

                    }
                    continue;
                }

                atFirstSegment = false;
                int markerType = markerType(marker);
                if (markerType == MARKER_FRAME) {
                    isJpeg = true;
                    break;
                } else if (markerType == MARKER_UNSUPPORTED) {
                    return false;
                } else if (markerType != MARKER_STANDALONE) {
                    // Any marker not handled above, unknown ones included, has its length read and
                    // its body skipped.
                    int segmentSize = readUnsignedShort(dataInput);
                    skipFully(dataInput, segmentSize - 2);
                }
            }

            // After the frame marker: skips the 2-byte segment length, requires a sample precision
            // of 8, then reads height before width and then the component count.
            skipFully(dataInput, 2);
            if (dataInput.read() != 8) return false;
            height = readUnsignedShort(dataInput);
            width = readUnsignedShort(dataInput);
            components = dataInput.read();
            bitsPerComponent = 8;
        } finally {
            // The stream is closed on every path, the early returns included.
            if (dataInput != null) {
                dataInput.close();
            }
        }

        // Chunks are joined only when a frame was found; any missing chunk drops them all and
        // still returns true, with no profile.
        if (isJpeg && iccChunks != null) {
            int allLen = 0;
            for (int i = 0; i < iccChunks.length; i++) {
                if (iccChunks[i] == null) {
                    iccChunks = null;
                    return true;
                }
                // Each chunk adds its length minus the 14-byte header, e.g. chunks of 100 and 50
                // bytes give 86 + 36 = 122 profile bytes.
                allLen += iccChunks[i].length - 14;
            }
            byte[] iccBytes = new byte[allLen];
            int p = 0;
            for (int i = 0; i < iccChunks.length; i++) {
                System.arraycopy(iccChunks[i], 14, iccBytes, p, iccChunks[i].length - 14);
                p += iccChunks[i].length - 14;
            }
            try {
                setIccProfile(ICC_Profile.getInstance(iccBytes));
            } catch (IllegalArgumentException ignored) {}
            iccChunks = null;
        }
        return isJpeg;
    }

    public void setIccProfile(ICC_Profile iccProfile) {
        this.iccProfile = iccProfile;
    }

    /**
     * Loops because skip may move less than asked; it stops when skip returns 0 at the end of
     * data, and a zero or negative count skips nothing.
     */
    public void skipFully(InputStream dataInput, int i) throws IOException {
        while (i > 0) {
            long l = dataInput.skip(i);
            if (l <= 0) {
                break;
            }
            i -= l;
        }
    }

}
