/*
 * Scans an in-memory JPEG once, from the start-of-image bytes up to the first supported frame
 * header, and records what it finds in public fields. Resolution comes from a leading JFIF APP0
 * segment or a Photoshop APP13 block, an Adobe APP14 segment sets a flag, APP2 segments supply ICC
 * profile chunks, and the frame header supplies size, precision and component count. The
 * constructor runs the whole parse and sets invalid when it fails, so the fields are read right
 * after construction. ICC chunks gather in iccChunks during the scan and are joined into
 * iccProfile only after a frame was found.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JpegInfoReader is used to extract JPEG file info like
 * image dimensions, number of components, bits per component,
 * DPI resolution, Adobe-specific CMYK marker and ICC-profile data.
 */
public class JpegInfoReader {

    //marker classes
    public static final int CATEGORY_UNKNOWN = -1;
    /**
     * The category constants are the return values of classifyMarker, switched on in parseJpeg; a
     * baseline frame marker is the one whose header is read and then ends the scan.
     */
    public static final int CATEGORY_BASELINE = 0;
    public static final int[] BASELINE_FRAME_MARKERS = {
            0xc0, 0xc1, 0xc2
    };
    /**
     * Meeting any of these markers makes parseJpeg return false at once, so the reader ends up
     * invalid.
     */
    public static final int CATEGORY_UNSUPPORTED = 1;
    public static final int[] UNSUPPORTED_FRAME_MARKERS = {
            0xc3, 0xc5, 0xc6, 0xc7,
            0xc8, 0xc9, 0xca, 0xcb,
            0xcd, 0xce, 0xcf
    };
    /**
     * These markers carry no length field, so the scan simply goes on reading bytes after them.
     */
    public static final int CATEGORY_SKIP = 2;
    public static final int[] SKIP_MARKERS = {
            0xd0, 0xd1, 0xd2, 0xd3,
            0xd4, 0xd5, 0xd6, 0xd7,
            0xd8, 0x01
    };
    //APP Markers
    public static final int APP0_MARKER = 0xe0;
    /**
     * APP2 segments are kept as ICC chunks, APP14 can set adobeMarker, and APP13 is searched for a
     * Photoshop resolution block; APP0 is examined only as the very first marker.
     */
    public static final int APP2_MARKER = 0xe2;
    public static final int APP14_MARKER = 0xee;
    public static final int APP13_MARKER = 0xed;

    //APP0 (JFIF) constants
    public static final byte[] JFIF_SIGNATURE = {
            'J', 'F', 'I', 'F', 0x00
    };

    //APP13 (Photoshop IRB) constants
    public static final byte[] PHOTOSHOP_IRB_SIGNATURE = {
            '8', 'B', 'I', 'M', 0x03, (byte) 0xed
    };

    /**
     * Indexed by chunk number minus one and sized by the total count in the first ICC segment
     * seen; each entry holds a whole APP2 payload including its 14-byte header, and the array is
     * dropped after assembly.
     */
    private byte[][] iccChunks;
    //analysis results
    //true if the data could not be parsed
    public boolean invalid;
    //resulting data
    //DPI resolution
    public int dpiX;
    public int dpiY;
    //Adobe APP14 marker is present
    public boolean adobeMarker;
    //JPG parameters
    public int height;
    /**
     * Set from the first baseline frame header; they stay zero when no frame was reached.
     */
    public int width;
    public int componentCount;
    public int bitsPerComponent;
    //embedded ICC profile
    public ICC_Profile iccProfile;

    /**
     * Receives level-256 debug messages about Photoshop resolution blocks that are skipped or
     * disagree with JFIF values.
     */
    private CachedImage logger;


    /**
     * Returns true if the loaded JPEG specifies that it contains
     * a CMYK image using Adobe-specific APP14 markers
     *
     * @return true if the image has Adobe CMYK marker
     */
    public boolean isAdobeCmyk() {
        // The Adobe flag alone is not enough; the frame must also report four components.
        return this.adobeMarker && (this.componentCount == 4);
    }

    /**
     * Returns JPEG colorspace name for PDF generation
     *
     * @return color space name
     */
    public String getColorSpaceName() {
        // Four components give CMYK and one gives gray; any other count, including the zero left
        // by a failed parse, falls back to RGB.
        boolean cmyk = (componentCount == 4);
        boolean gray = (componentCount == 1);
        if (cmyk)
            return "DeviceCMYK";
        else if (gray)
            return "DeviceGray";
        else return "DeviceRGB";
    }

    /**
     * Fields filled before a failure keep their values even when invalid ends up true; an
     * IOException from reading propagates to the caller.
     */
    public JpegInfoReader(byte[] data, CachedImage logger) throws IOException {
        this.logger = logger;
        this.invalid = !parseJpeg(data);
    }

    /**
     * Big-endian 16-bit value; at end of stream each read returns -1, so the result turns negative
     * (-257 when both bytes are missing).
     */
    private static final int readUnsignedShort(InputStream stream) throws IOException {
        return ((stream.read() << 8) + stream.read());
    }

    /**
     * Lists are searched in a fixed order; a value in none of them, such as an APP marker not
     * handled in parseJpeg, is reported as unknown.
     */
    private static final int classifyMarker(int marker) {
        for (int i = 0; i < BASELINE_FRAME_MARKERS.length; ++i)
            if (marker == BASELINE_FRAME_MARKERS[i])
                return CATEGORY_BASELINE;
        for (int i = 0; i < SKIP_MARKERS.length; ++i)
            if (marker == SKIP_MARKERS[i])
                return CATEGORY_SKIP;
        for (int i = 0; i < UNSUPPORTED_FRAME_MARKERS.length; ++i)
            if (marker == UNSUPPORTED_FRAME_MARKERS[i])
                return CATEGORY_UNSUPPORTED;
        return CATEGORY_UNKNOWN;
    }

    /**
     * Returns true only when a baseline frame header was reached; bytes other than 0xff between
     * segments are read and ignored, which lets the loop step past stray data.
     */
    private final boolean parseJpeg(byte[] data) throws IOException {
        InputStream stream = null;
        boolean frameFound = false;
        try {
            stream = new ByteArrayInputStream(data);
            // When the first two bytes are not the start marker the loop never runs, frameFound
            // stays false and the method returns false.
            if (stream.read() == 0xff)
                if (stream.read() == 0xd8) {
                    // Only the marker right after the start bytes may be taken as a JFIF APP0;
                    // every other branch clears this, so a later APP0 is skipped as unknown.
                    boolean first = true;
                    scan:
                    while (true) {
                        //Find next marker code
                        int marker = stream.read();
                        // End of data before any frame ends the loop; the frameFound check below
                        // then reports failure.
                        if (marker < 0) break;
                        if (marker == 0xff) {
                            //read marker type
                            marker = stream.read();
                            if (first && (marker == APP0_MARKER)) {
                                //check if APP0 Marker with JFIF signature is present
                                //so we can determine the DPI resolution
                                first = false;
                                // The segment length counts its own two bytes, hence the minus 2
                                // on each skip.
                                int length = readUnsignedShort(stream);
                                //APP0 so small, it can't be a JFIF marker
                                if (length < 16) {
                                    this.skipFully(stream, length - 2);
                                    continue;
                                }
                                byte[] jfif = new byte[JFIF_SIGNATURE.length];
                                // A short read means the data ends inside the segment, which fails
                                // the parse.
                                if (stream.read(jfif) != jfif.length)
                                    return false;
                                boolean found = true;
                                for (int i = 0; i < jfif.length; ++i)
                                    if (jfif[i] != JFIF_SIGNATURE[i]) {
                                        found = false;
                                        break;
                                    }
                                if (!found) {
                                    // The five signature bytes were already consumed, so only the
                                    // rest of the segment is skipped.
                                    this.skipFully(stream, length - 2 - jfif.length);
                                    continue;
                                }
                                //skip version
                                skipFully(stream, 2);
                                //retrieve density unit
                                int units = stream.read();
                                // Units 1 give dots per inch as stored; units 2 give dots per
                                // centimetre, converted with 2.54 and rounded, so 118 becomes
                                // (int)(299.72 + 0.5) = 300; unit 0 leaves the resolution at zero.
                                int xdpi = readUnsignedShort(stream);
                                int ydpi = readUnsignedShort(stream);
                                //if units is aspect ratio, resolution can't be determined
                                if (units == 1) {
                                    this.dpiX = xdpi;
                                    this.dpiY = ydpi;
                                } else if (units == 2) {
                                    this.dpiX = (int) (2.54f * xdpi + 0.5f);
                                    this.dpiY = (int) (2.54f * ydpi + 0.5f);
                                }
                                // Seven bytes were read after the signature: two for the version,
                                // one for the units and four for the densities.
                                skipFully(stream, length - 2 - jfif.length - 7);
                            } else if (marker == APP14_MARKER) {
                                //read Adobe APP14 marker
                                int length = readUnsignedShort(stream) - 2;
                                // A negative length means the length bytes were missing or below
                                // 2; the parse fails.
                                if (length < 0)
                                    return false;
                                byte[] app14 = new byte[length];
                                // Past the end of data each read stores (byte) -1, so a truncated
                                // segment is padded rather than rejected.
                                for (int i = 0; i < length; ++i)
                                    app14[i] = (byte) stream.read();
                                // The flag is only ever set, never cleared, so one matching APP14
                                // anywhere before the frame suffices.
                                if ((app14.length >= 12) &&
                                        (new String(app14, 0, 5, "ISO-8859-1")
                                                .equals("Adobe")))
                                    this.adobeMarker = true;
                            } else if (marker == APP2_MARKER) {
                                //read embedded ICC profile
                                int length = readUnsignedShort(stream) - 2;
                                if (length < 0)
                                    return false;
                                byte[] app2 = new byte[length];
                                for (int i = 0; i < length; ++i)
                                    app2[i] = (byte) stream.read();
                                // The payload starts with the 11-character identifier, byte 11 is
                                // not checked, byte 12 is this chunk's number and byte 13 the
                                // total count.
                                if ((app2.length >= 14) &&
                                        (new String(app2, 0, 11, "ISO-8859-1")
                                                .equals("ICC_PROFILE"))) {
                                    int currentChunk = app2[12] & 0xFF;
                                    int totalChunks = app2[13] & 0xFF;
                                    // Zero values are raised to 1 so the index below can never be
                                    // negative.
                                    if (currentChunk < 1) currentChunk = 1;
                                    if (totalChunks < 1) totalChunks = 1;

                                    // The array is sized once from the first segment; chunk
                                    // numbers beyond that size are dropped and a repeated number
                                    // overwrites the earlier chunk.
                                    if (this.iccChunks == null)
                                        this.iccChunks = new byte[totalChunks][];
                                    if (currentChunk <= this.iccChunks.length)
                                        this.iccChunks[currentChunk - 1] = app2;
                                }
                            } else if (marker == APP13_MARKER) {
                                //read embedded Photoshop IRB section
                                int length = readUnsignedShort(stream) - 2;
                                if (length < 0)
                                    return false;
                                byte[] app13 = new byte[length];
                                for (int i = 0; i < length; ++i)
                                    app13[i] = (byte) stream.read();
                                //scan to Photoshop IRB signature
                                int pos;
                                // Linear search for the six-byte signature; when none is found,
                                // pos stops at length minus 6 (or 0 for shorter payloads), which
                                // pushes irbStart to or past the end and fails the range test
                                // below.
                                for (pos = 0; pos < (app13.length - PHOTOSHOP_IRB_SIGNATURE.length); ++pos) {
                                    //find signature
                                    boolean found = true;
                                    for (int i = 0; i < PHOTOSHOP_IRB_SIGNATURE.length; ++i)
                                        if (app13[pos + i] != PHOTOSHOP_IRB_SIGNATURE[i]) {
                                            found = false;
                                            break;
                                        }
                                    if (found)
                                        break;
                                }
                                //start of IRB block, out of range if no signature was found
                                int irbStart = pos + PHOTOSHOP_IRB_SIGNATURE.length;
                                if (irbStart < (app13.length - PHOTOSHOP_IRB_SIGNATURE.length)) {
                                    // Skip value is the byte at irbStart plus one, rounded up to
                                    // even: 0 gives 1 then 2, and 5 gives 6.
                                    byte datasetLength = (byte) (app13[irbStart] + 1);
                                    if ((datasetLength % 2) == 1)
                                        datasetLength += 1;
                                    int resolutionStart = irbStart + datasetLength;
                                    // Needs room for a 4-byte size and a 16-byte block; otherwise
                                    // the segment, already fully consumed, is left and the scan
                                    // moves on.
                                    if ((resolutionStart < 0) || (resolutionStart + 20 > app13.length)) {
                                        this.logger.log(256,
                                                "DEBUG: unsupported resolution IRB size");
                                        continue;
                                    }
                                    // Big-endian 32-bit block size; only a 16-byte block has the
                                    // layout read below.
                                    int resoBlockSize = ((app13[resolutionStart] << 24) +
                                            (app13[resolutionStart + 1] << 16) +
                                            (app13[resolutionStart + 2] << 8) +
                                            (app13[resolutionStart + 3]));
                                    if (resoBlockSize != 16) {
                                        this.logger.log(256,
                                                "DEBUG: unsupported resolution IRB size");
                                        continue;
                                    }
                                    // Four 2-byte big-endian values are read at offsets 0, 4, 8
                                    // and 12 past the size field, skipping the pairs between them.
                                    resolutionStart += 4;
                                    int horRes = ((app13[resolutionStart] & 0xFF) << 8) + (app13[resolutionStart + 1] & 0xFF);
                                    resolutionStart += 2;
                                    //skip once
                                    resolutionStart += 2;
                                    int horResDisplay = ((app13[resolutionStart] & 0xFF) << 8) + (app13[resolutionStart + 1] & 0xFF);
                                    resolutionStart += 2;
                                    //skip twice
                                    resolutionStart += 2;
                                    int verRes = ((app13[resolutionStart] & 0xFF) << 8) + (app13[resolutionStart + 1] & 0xFF);
                                    resolutionStart += 2;
                                    //skip three times
                                    resolutionStart += 2;
                                    int verResDisplay = ((app13[resolutionStart] & 0xFF) << 8) + (app13[resolutionStart + 1] & 0xFF);

                                    // Unit 1 is used as stored and unit 2 is converted from
                                    // per-centimetre as in the JFIF branch; a non-zero JFIF value
                                    // that differs wins and only a debug message is logged.
                                    if (((horResDisplay == 1) || (horResDisplay == 2))) {
                                        if (horResDisplay == 2)
                                            horRes = (int) (2.54f * horRes + 0.5f);
                                        if ((this.dpiX != 0) && (this.dpiX != horRes))
                                            this.logger.log(256,
                                                    "DEBUG: inconsistent metadata (dpiX: " + this.dpiX + " vs " + horRes + ")");
                                        else this.dpiX = horRes;
                                    }
                                    // Same rule for the vertical value: the earlier JFIF dpiY
                                    // takes precedence when both are set and differ.
                                    if (((verResDisplay == 1) || (verResDisplay == 2))) {
                                        if (verResDisplay == 2)
                                            verRes = (int) (2.54f * verRes + 0.5f);
                                        if ((this.dpiY != 0) && (this.dpiY != verRes))
                                            this.logger.log(256,
                                                    "DEBUG: inconsistent metadata (dpiY: " + this.dpiY + " vs " + verRes + ")");
                                        else this.dpiY = verRes;
                                    }
                                }
                            } else {
                                //First segment not valid JFIF header
                                first = false;

                                // Everything not handled as an APP segment is classified; an
                                // unsupported frame type ends the parse with failure.
                                switch (classifyMarker(marker)) {
                                    case CATEGORY_UNKNOWN:
                                        //unknown marker, read size and skip data
                                    {
                                        // Unknown segments are skipped by their length; a negative
                                        // skip does nothing.
                                        int size = readUnsignedShort(stream);
                                        skipFully(stream, size - 2);
                                    }
                                    break;
                                    case CATEGORY_BASELINE: {
                                        // SOF0, SOF1, SOF2
                                        skipFully(stream, 2);
                                        int bits = stream.read();
                                        if (bits != 8) return false;
                                        this.bitsPerComponent = bits;
                                        this.height = readUnsignedShort(stream);
                                        this.width = readUnsignedShort(stream);
                                        this.componentCount = stream.read();
                                        frameFound = true;
                                        // Leaving the loop here means segments after the first
                                        // frame header are never seen, so APP segments placed
                                        // later contribute nothing.
                                        break scan;
                                    }
                                    case CATEGORY_SKIP:
                                        //marker without length, nothing to skip
                                        break;
                                    case CATEGORY_UNSUPPORTED:
                                        //unsupported marker, stop
                                        return false;
                                }
                            }
                        }
                    }
                }
            // Reached on every path that did not return early, including data without the start
            // marker.
            if (!frameFound)
                return false;
        } finally {
        	// Runs on every exit from the try block, including the early returns inside the scan.
        	if (stream != null) stream.close();

        }

        //assemble the ICC profile from its chunks
        if (this.iccChunks != null) {
            // All chunks must be present; one gap discards the profile but the parse still counts
            // as successful.
            int totalLength = 0;
            for (int i = 0; i < this.iccChunks.length; ++i) {
                if (this.iccChunks[i] == null) {
                    this.iccChunks = null;
                    return true;
                }
                // Each chunk contributes its payload minus the 14-byte header: chunks of 1014 and
                // 514 bytes give 1000 + 500 = 1500.
                totalLength += this.iccChunks[i].length - 14;
            }
            byte[] iccData = new byte[totalLength];
            int offset = 0;
            for (int i = 0; i < this.iccChunks.length; ++i) {
                System.arraycopy(this.iccChunks[i], 14, iccData, offset,
                        this.iccChunks[i].length - 14);
                offset += this.iccChunks[i].length - 14;
            }
            try {
                // ICC_Profile.getInstance throws IllegalArgumentException for data it cannot use;
                // the profile is then left null.
                this.setIccProfile(ICC_Profile.getInstance(iccData));
            } catch (IllegalArgumentException e) { }
            this.iccChunks = null;
        }
        return true;
    }

    public final void setIccProfile(ICC_Profile iccProfile) {
        this.iccProfile = iccProfile;
    }

    /**
     * Loops because InputStream.skip may skip fewer bytes than asked; a zero or negative return
     * ends the loop so truncated data cannot spin forever, and a length of zero or less does
     * nothing.
     */
    public final void skipFully(InputStream stream, int length) throws IOException {
        while (length > 0) {
            long skipped = stream.skip(length);
            if (skipped <= 0) break;
            length -= skipped;
        }
    }
}
