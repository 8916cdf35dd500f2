/*
 * Decodes a little-endian bitmap stream into an RGB BufferedImage; the stream holds a fixed
 * 38-byte header followed by tagged segments. decode reads the header bytes and hands them to
 * parseHeader, which checks the length and pixel-format fields and returns a NotesHeader or null.
 * decode then walks the segment list: it joins the pixel-data segments and keeps the last color
 * map and pattern map. Finally it expands the run-length codes into an int pixel array through the
 * color map. Only 8-bit pixels with flag bit 0 set are expanded, and every diagnostic goes to the
 * CachedImage log.
 */
package com.melvatro.cache.img;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;

public class NotesBitmapDecoder
{
    /**
     * Gates most log2 calls in this class; nothing shown assigns it, so logging stays on.
     */
    private static boolean logEnabled = true;

    /**
     * Runs the full parseHeader checks and keeps only the yes/no answer, so it writes the same log
     * lines a real parse would. Once the length field passes, the buffer must hold 38 bytes or
     * indexing throws.
     */
    public static boolean isValidHeader(byte[] luBuffer, CachedImage pd4Image)
    {
        final NotesHeader header = parseHeader(luBuffer, pd4Image);
        return header != null;
    }

    /**
     * Bytes 0 and 1 are never read. The length at bytes 2..5 is a 32-bit little-endian value, and
     * every later field is a 16-bit little-endian pair with the high byte second. The first failed
     * check logs a message and returns null.
     */
    public static NotesHeader parseHeader(byte[] luBuffer, CachedImage pd4Image)
    {
        final NotesHeader header = new NotesHeader();

        // For example, bytes 26 00 00 00 give 0x26 = 38, the only accepted value, which matches
        // the 38 bytes decode reads before the segments.
        header.headerLength  = ((luBuffer[5] & 0xFF) << 24) | ((luBuffer[4] & 0xFF) << 16) | ((luBuffer[3] & 0xFF) << 8) | (luBuffer[2] & 0xFF);
        if (header.headerLength != 0x0026)
        {
            if (logEnabled) pd4Image.log2(256, "-- ERROR: wrong header length");
            return null;
        }
        header.formatVersion = ((luBuffer[7] & 0xFF) << 8) | (luBuffer[6] & 0xFF);
        header.field08       = ((luBuffer[9] & 0xFF) << 8) | (luBuffer[8] & 0xFF);
        header.field0A       = ((luBuffer[11] & 0xFF) << 8) | (luBuffer[10] & 0xFF);
        header.field0C       = ((luBuffer[13] & 0xFF) << 8) | (luBuffer[12] & 0xFF);
        header.flags         = ((luBuffer[15] & 0xFF) << 8) | (luBuffer[14] & 0xFF);
        header.reserved1     = ((luBuffer[17] & 0xFF) << 8) | (luBuffer[16] & 0xFF);
        header.reserved2     = ((luBuffer[19] & 0xFF) << 8) | (luBuffer[18] & 0xFF);
        header.reserved3     = ((luBuffer[21] & 0xFF) << 8) | (luBuffer[20] & 0xFF);
        header.width         = ((luBuffer[23] & 0xFF) << 8) | (luBuffer[22] & 0xFF);
        header.height        = ((luBuffer[25] & 0xFF) << 8) | (luBuffer[24] & 0xFF);
        header.bitsPerPixel  = ((luBuffer[27] & 0xFF) << 8) | (luBuffer[26] & 0xFF);
        header.samplesPerPixel = ((luBuffer[29] & 0xFF) << 8) | (luBuffer[28] & 0xFF);
        header.bitsPerSample  = ((luBuffer[31] & 0xFF) << 8) | (luBuffer[30] & 0xFF);
        header.segmentCount   = ((luBuffer[33] & 0xFF) << 8) | (luBuffer[32] & 0xFF);
        header.colorCount     = ((luBuffer[35] & 0xFF) << 8) | (luBuffer[34] & 0xFF);
        header.patternCount   = ((luBuffer[37] & 0xFF) << 8) | (luBuffer[36] & 0xFF);
        // The field dump comes before the format checks, so a rejected file still shows its values
        // in the log.
        if (logEnabled)
        {
            pd4Image.log2(256, "-- File type is: Notes Bitmap");
            pd4Image.log2(256, "-- width: " + header.width + ", height: " + header.height);
            pd4Image.log2(256, "-- flags: " + header.flags);
            pd4Image.log2(256, "-- bpp: " + header.bitsPerPixel + ", spp: " + header.samplesPerPixel + ", bps: " + header.bitsPerSample);
            pd4Image.log2(256, "-- reserved: " + header.reserved1 + ", " + header.reserved2 + ", " + header.reserved3);
            pd4Image.log2(256, "-- segments: " + header.segmentCount + ", colors: " + header.colorCount + ", patterns: " + header.patternCount);
        }
        // These are the accepted depths, but decode later accepts only 8 bpp, so 1 and 16 pass
        // here and are then rejected.
        if (header.bitsPerPixel != 1 && header.bitsPerPixel != 8 && header.bitsPerPixel != 16)
        {
            if (logEnabled) pd4Image.log2(256, "-- ERROR: invalid bpp.");
            return null;
        }
        if (header.samplesPerPixel != 1 && header.samplesPerPixel != 3)
        {
            if (logEnabled) pd4Image.log2(256, "-- ERROR: invalid spp.");
            return null;
        }
        if (header.bitsPerSample != 1 && header.bitsPerSample != 8 && header.bitsPerSample != 5)
        {
            if (logEnabled) pd4Image.log2(256, "-- ERROR: invalid bps.");
            return null;
        }
        
        return header;
    }

    /**
     * Returns null on a bad header, a bad segment size or an unsupported format. Any exception is
     * caught by the outer handler, logged together with imageURL, and also turns into null. The
     * stream is closed only when an image is returned.
     */
    public static Image decode(ByteArrayInputStream luBuffer, String imageURL, CachedImage pd4Image)
    {
        try
        {
            final int headerLength = 38;
            byte[] pixelData = null, colorMap = null, patternMap = null;

            final byte[] header = new byte[headerLength];
            luBuffer.read(header, 0, headerLength);
            final NotesHeader notesHeader = parseHeader(header, pd4Image);
            if (notesHeader == null)
            {
                return null;
            }

            // Row-major target filled in order by segPos; entries never reached by a run stay 0,
            // which is black in TYPE_INT_RGB.
            int[] pixels = new int[notesHeader.height * notesHeader.width];
    
            byte[] seg = new byte[6];
            // Each segment starts with a 6-byte prefix: a 16-bit signature, then a 32-bit size
            // that counts the prefix itself. The loop ends when read finds no bytes left.
            while (luBuffer.read(seg, 0, 6) > 0)
            {
                int segSig     = ((seg[1] & 0xFF) << 8) | (seg[0] & 0xFF);
                int segSize    = ((seg[5] & 0xFF) << 24) | ((seg[4] & 0xFF) << 16) | ((seg[3] & 0xFF) << 8) | (seg[2] & 0xFF);
                if (logEnabled) pd4Image.log2(256, "-- sig: " + segSig + ", len: " + segSize);
                // The size must cover its own prefix, and the body must fit in the bytes still
                // available. A size of 4, or a body longer than the rest of the stream, rejects
                // the whole image.
                if (segSize < 6 || segSize - 6 > luBuffer.available())
                {
                    if (logEnabled) pd4Image.log2(256, "-- ERROR: invalid segment size.");
                    return null;
                }
                switch (segSig)
                {
                    case 150:                                   // pixel data
                        // read header
                        byte[] segHeader = new byte[12];
                        // This extra 12-byte header is read only to log the line count and data
                        // size. The real data length comes from segSize minus 18, so segSize 118
                        // yields 100 data bytes. A segSize under 18 makes a negative array size,
                        // which throws and ends in null.
                        luBuffer.read(segHeader, 0, 12);
                        int    segLines = ((segHeader[9] & 0xFF) << 8) | (segHeader[8] & 0xFF);
                        int    segDataSize = ((segHeader[11] & 0xFF) << 8) | (segHeader[10] & 0xFF);
                        if (logEnabled) pd4Image.log2(256, "-- lines: " + segLines + ", data: " + segDataSize);
                        // now read data
                        byte[] segData = new byte[segSize - (6+12)];
                        luBuffer.read(segData, 0, segSize - (6+12));
                        // Pixel segments are joined in stream order, so the run codes below are
                        // decoded as one continuous byte stream; each append copies everything
                        // gathered so far.
                        if (pixelData == null)
                        {
                            pixelData = segData;
                        }
                        else
                        {
                            byte[] temp = new byte[pixelData.length + segData.length];
                            System.arraycopy(pixelData, 0, temp, 0, pixelData.length);
                            System.arraycopy(segData, 0, temp, pixelData.length, segData.length);
                            pixelData = temp;
                        }
                        break;
                    case 151:                                   // color map
                        // Read as 3-byte R, G, B triples indexed by palette value; a later color
                        // segment replaces an earlier one.
                        colorMap = new byte[segSize - 6];
                        luBuffer.read(colorMap, 0, segSize - 6);
                        break;
                    case 152:                                   // pattern map
                        patternMap = new byte[segSize - 6];
                        luBuffer.read(patternMap, 0, segSize - 6);
                        break;
                    default:
                        // Unknown signatures are stepped over by their body length, the size minus
                        // the 6-byte prefix.
                        luBuffer.skip(segSize - 6);
                }
            }
    
            // Only 8-bit data with flag bit 0 set gets past this point, so the run-length branch
            // below always runs.
            if (notesHeader.bitsPerPixel != 8 || (notesHeader.flags & 0x0001) == 0)
            {
                if (logEnabled) pd4Image.log2(256, "-- ERROR: unsupported pixel format.");
                return null;
            }
            if (notesHeader.bitsPerPixel == 8)
            {
                // segPos is the next pixel index across the whole image, and lineWidth counts
                // pixels in the current row. Every run is cut off when lineWidth reaches width, so
                // no run carries on into the next row.
                int segPos = 0, lineWidth = 0;
                for (int i=0; i < pixelData.length; i++)
                {
                    try
                    {
                        if ((notesHeader.flags & 0x0001) != 0)      // means: compression
                        {
                            // The top two bits pick the run kind and the low six bits give a
                            // count; for example, 0xC5 gives runCtl 3 and runCnt 5.
                            int runCtl = (pixelData[i] & 0xFF) >> 6;
                            int runCnt = (pixelData[i] & 0x3F);
                            switch (runCtl)
                            {
                                // runCnt bytes follow, each a palette index for one pixel, and i
                                // moves past each one it consumes. If the row fills mid-run, the
                                // literal bytes not yet used are later read as control bytes.
                                case 0:                             // processing single literals until run is complete
                                    int literal;
                                    for (int run=0; run < runCnt; run++)
                                    {
                                        literal = (pixelData[i+1] & 0xFF);
                                        i++;
                                        pixels[segPos++] = ((colorMap[(literal * 3) + 0] & 0xFF) << 16) + ((colorMap[(literal * 3) + 1] & 0xFF) << 8) + ((colorMap[(literal * 3) + 2] & 0xFF));
                                        lineWidth++;
                                        if (lineWidth == notesHeader.width)
                                        {
                                            lineWidth = 0;
                                            break;
                                        }
                                    }
                                    break;
                                case 1:                             // processing whole blocks of literals
                                    // The count has 14 bits: the low six bits of the control byte
                                    // plus the next byte, so 0x41 0x02 gives (1<<8)+2 = 258
                                    // blocks. The third byte times 24 selects a pattern in
                                    // patternMap, and each block writes the palette indices at
                                    // offset..offset+7. The labeled break leaves both loops when
                                    // the row fills.
                                    runCnt = (runCnt << 8) + (pixelData[i+1] & 0xFF);
                                    int offset = (pixelData[i+2] & 0xFF) * 24;
                                    i += 2;
                                    breakSetOfBlocks:
                                    for (int run=0; run < runCnt; run++)
                                    {
                                        for (int block=0; block < 8; block++)
                                        {
                                            int blockPat = (patternMap[offset+block] & 0xFF);
                                            pixels[segPos++] = ((colorMap[(blockPat * 3) + 0] & 0xFF) << 16) + ((colorMap[(blockPat * 3) + 1] & 0xFF) << 8) + ((colorMap[(blockPat * 3) + 2] & 0xFF));
                                            lineWidth++;
                                            if (lineWidth == notesHeader.width)
                                            {
                                                lineWidth = 0;
                                                break breakSetOfBlocks;
                                            }
                                        }
                                    }
                                    break;
                                case 2:                             // processing long-running literals
                                    // Uses the same 14-bit count as case 1, and the third byte is
                                    // one palette index that is repeated; for example, 0x80 0x10
                                    // 0x07 writes 16 pixels of color 7.
                                    runCnt = (runCnt << 8) + (pixelData[i+1] & 0xFF);
                                    literal = (pixelData[i+2] & 0xFF);
                                    i += 2;
                                    int run = ((colorMap[(literal * 3) + 0] & 0xFF) << 16) + ((colorMap[(literal * 3) + 1] & 0xFF) << 8) + ((colorMap[(literal * 3) + 2] & 0xFF));
                                    for (int j=0; j < runCnt; j++)
                                    {
                                        pixels[segPos++] = run;
                                        lineWidth++;
                                        if (lineWidth == notesHeader.width)
                                        {
                                            lineWidth = 0;
                                            break;
                                        }
                                    }
                                    break;
                                case 3:                             // processing short-running literals
                                    // The count comes only from the six low bits, so 0 to 63
                                    // pixels, and the single next byte is the repeated palette
                                    // index.
                                    literal = (pixelData[i+1] & 0xFF);
                                    i++;
                                    run = ((colorMap[(literal * 3) + 0] & 0xFF) << 16) + ((colorMap[(literal * 3) + 1] & 0xFF) << 8) + ((colorMap[(literal * 3) + 2] & 0xFF));
                                    for (int j=0; j < runCnt; j++)
                                    {
                                        pixels[segPos++] = run;
                                        lineWidth++;
                                        if (lineWidth == notesHeader.width)
                                        {
                                            lineWidth = 0;
                                            break;
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Logs the message and then rethrows, so the outer catch logs again and
                        // decode returns null.
                        pd4Image.log2(256, e.getMessage());
                        throw e;
                    }
                }
            }
    
            // TYPE_INT_RGB ignores the top byte, so the 0xRRGGBB values built above show as opaque
            // colors.
            Image img = new BufferedImage(notesHeader.width, notesHeader.height, BufferedImage.TYPE_INT_RGB);
            try
            {
                ((BufferedImage) img).setRGB(0,0,notesHeader.width,notesHeader.height,pixels,0,notesHeader.width);
            }
            catch (Exception e)
            {
                // A setRGB failure is only printed, and the image is still returned, possibly
                // blank.
                e.printStackTrace();
            }
            luBuffer.close();
            return img;
        }
        catch (Exception e)
        {
            // Also catches the index errors that malformed runs raise against pixelData, colorMap
            // or patternMap.
            pd4Image.log2(256, "Caught exception in loadNotesBitmap(): " + e.getMessage() + " (" + imageURL + ")");
            return null;
        }
    }

    /**
     * Get pixels from image and store them to int array
     */
    public static int[] getPixels(Image img, int width, int height)
    {
        // The array has scan width `width`. grabPixels blocks until the grab ends; if it is
        // interrupted, the stack trace is printed and the array may come back partly filled.
        final int [] pixels = new int[width * height];
        final PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
        try
        {
            pg.grabPixels();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return pixels;
    }

    /**
     * Plain holder filled by parseHeader. Each 16-bit field holds an unsigned value from 0 to
     * 65535, and headerLength holds the 32-bit value.
     */
    public static class NotesHeader
    {
        public int headerLength;
        public int formatVersion;
        public int field08;
        public int field0A;
        public int field0C;
        public int flags;
        public int reserved1;
        public int reserved2;
        public int reserved3;
        public int width;
        public int height;
        public int bitsPerPixel;
        public int samplesPerPixel;
        public int bitsPerSample;
        public int segmentCount;
        public int colorCount;
        public int patternCount;
    }
}
