/*
 * Scans a JPEG byte array's marker segments up to the first frame header. It collects the image
 * size, component count, sample precision, resolution in dpi, EXIF orientation, an Adobe APP14
 * flag and an embedded ICC profile. The constructor runs parseSegments once and sets invalid when
 * it returns false, and the results stay in public fields where zero means not found. Resolution
 * comes from the JFIF APP0 segment and from a Photoshop APP13 block, and on conflict the earlier
 * value is kept. APP2 profile chunks are buffered in iccChunks and joined after the scan.
 */
package com.melvatro.cache.img;

import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.melvatro.util.Base;

public class JpegInfo
{
    /**
     * Returned by classifyMarker for codes in none of the three lists; parseSegments then skips
     * that segment by its length field.
     */
    public static final int UNKNOWN = -1;
    
    public static final int                 KIND_BASELINE       = 0;
    /**
     * A marker found here ends the scan, and its frame header supplies height, width, precision
     * and component count.
     */
    public static final int[] BASELINE_MARKERS       = {0xC0, 0xC1, 0xC2};
    public static final int                 KIND_LOSSLESS       = 1;
    /**
     * Any of these makes parseSegments return false, so the file is marked invalid.
     */
    public static final int[] LOSSLESS_MARKERS       = {0xC3, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF};
    public static final int                 KIND_RESTART        = 2;
    /**
     * Markers of this kind are treated as having no length field, so nothing after them is skipped
     * and the byte scan just goes on.
     */
    public static final int[] RESTART_MARKERS        = {0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0x01};
    
    public static final int                 APP0                = 0xE0;
    public static final int                 APP2                = 0xE2;
    public static final int                 APP14               = 0xEE;
    public static final int                 APP13               = 0xED;
    public static final int                 APP1                = 0xE1;
    
    /**
     * Compared with the five bytes that follow the APP0 length field.
     */
    public static final byte[]              JFIF_ID             = new byte[]{'J','F','I','F',0};
    /**
     * Searched for anywhere in an APP13 body; the bytes after it hold the resolution block.
     */
    public static final byte[]              PHOTOSHOP_ID        = new byte[]{'8','B','I','M',0x03,(byte)0xED};
    
    /**
     * Indexed by chunk number minus one and sized from the chunk count of the first ICC segment
     * seen; it is set to null once the chunks are joined.
     */
    private byte[][]                        iccChunks;
    

    /**
     * True when parseSegments failed: no SOI marker, data ended before a frame header, precision
     * other than 8, a lossless frame, or an APP1 body under 8 bytes.
     */
    public boolean invalid;
    public int dpiX;
    public int dpiY;
    public boolean adobeMarker;
    public int height;
    public int width;
    public int components;
    public int bitsPerComponent;
    public ICC_Profile iccProfile;
    private CachedImage logger;
    /**
     * The EXIF orientation minus one, from 0 to 7; it stays 0 when the tag is absent or out of
     * range.
     */
    public int orientation;
    
    public JpegInfo(byte[] data, CachedImage logger) throws IOException
    {
        this.logger=logger;
        // Read errors come out as IOException; a result of false only sets invalid.
        invalid=!parseSegments(data);
    }
    
    
    public boolean isAdobeCmyk()
    {
        // True only when an APP14 body started with "Adobe" and the frame header reported 4
        // components.
        return adobeMarker && components==4;
    }
    
    public String getColorSpaceName()
    {
        // 4 components map to CMYK and 1 to gray; any other count, including 0 when no frame
        // header was read, maps to RGB.
        boolean cmyk=components==4;
        boolean gray=components==1;
        if(cmyk)
        {
            return "DeviceCMYK";
        }
        else if(gray)
        {
            return "DeviceGray";
        }
        else
        {
            return "DeviceRGB";
        }
    }

    private static final int readUnsignedShort(InputStream is) throws IOException
    {
        // Big-endian. At the end of the stream both reads return -1, so the result is (-1<<8) + -1
        // = -257.
        return (is.read() << 8) + (is.read());
    }

    private static final byte readByte(InputStream is) throws IOException
    {
        // Returns a signed byte, so in the int array it is stored in, bytes 0x80..0xFF become
        // negative; end of stream becomes -1.
        return (byte)(is.read()&0xFF);
    }
    
    private static final int classifyMarker(int marker)
    {
        for(int i=0;i<BASELINE_MARKERS.length;i++)
        {
            if(marker==BASELINE_MARKERS[i])return KIND_BASELINE;
        }
        for(int i=0;i<RESTART_MARKERS.length;i++)
        {
            if(marker==RESTART_MARKERS[i])return KIND_RESTART;
        }
        for (int i=0;i<LOSSLESS_MARKERS.length;i++)
        {
            if(marker==LOSSLESS_MARKERS[i])return KIND_LOSSLESS;
        }
        return UNKNOWN;
    }
    
    /**
     * Walks the data one byte at a time and ignores any byte that is not 0xFF, so stray bytes
     * between segments cause no harm. It returns true once a baseline frame header has been read.
     * The ICC chunks are then joined, and segments after that frame are never looked at.
     */
    private final boolean parseSegments(byte[] data) throws IOException
    {
        InputStream is = null;
        try
        {
            is = new ByteArrayInputStream(data);
            // the data must start with the SOI marker
            if (is.read() != 0xFF || is.read() != 0xD8) return false;
            
            // isFirstMarker == true if looked for JFIF APP0 segment ( immediately unless skipped )
            boolean isFirstMarker = true;
            for(;;)
            {
                int ch = is.read();
                if (ch < 0) return false;
                if (ch == 0xFF)
                {
                    ch = is.read();
                    // APP0 is checked for JFIF only while no marker other than APP1, APP2, APP13
                    // or APP14 has been seen, since only APP0 and the final else branch clear
                    // isFirstMarker.
                    if (isFirstMarker && ch == APP0)
                    {
                        isFirstMarker = false;
                        // The length counts its own two bytes, hence the -2 in every skip. Bodies
                        // under 16 bytes are too short to hold the JFIF fields read below.
                        int markerSize = readUnsignedShort(is);
                        if (markerSize < 16)
                        {
                            // skip short markers
                            skipFully(is,  markerSize - 2);
                        }
                        else
                        {
                            byte[] id = new byte[JFIF_ID.length];
                            if (is.read(id) !=  id.length)
                                return false;
                            
                            boolean isJFIF = true;
                            for (int i=0; i<id.length; i++)
                            {
                                if (id[i] != JFIF_ID[i])
                                {
                                    isJFIF = false;
                                    break;
                                }
                            }
                            
                            if (!isJFIF)
                            {
                                // skip other APP0 estensions
                                skipFully(is, markerSize - 2 - id.length);
                            }
                            else
                            {
                                // Skips the two version bytes, then reads units and the 16-bit
                                // densities. Unit 1 is dots per inch; unit 2 is per centimetre and
                                // is converted, so 118 becomes 118*2.54+0.5 = 300.22, then 300.
                                // Unit 0 leaves the dpi at zero.
                                skipFully(is, 2);
                                int units = is.read();
                                int dpx = readUnsignedShort(is);
                                int dpy = readUnsignedShort(is);
                                if (units == 1)
                                {
                                    dpiX = dpx;
                                    dpiY = dpy;
                                }
                                else if (units == 2)
                                {
                                    dpiX = (int)(dpx * 2.54f + 0.5f);
                                    dpiY = (int)(dpy * 2.54f + 0.5f);
                                }
                                // 2 length bytes, 5 identifier bytes and 7 field bytes have been
                                // used up, so this skips whatever follows them.
                                skipFully(is, markerSize - 2 - id.length - 7);
                            }
                        }
                    }
                    else if (ch == APP14)
                    {
                        // The whole body is read byte by byte. Bodies under 12 bytes are ignored,
                        // and only their first five bytes are compared with "Adobe".
                        int markerSize = readUnsignedShort(is) - 2;
                        byte[] segment = new byte[markerSize];
                        for(int i = 0; i < markerSize; i++)
                            segment[i] = (byte)is.read();

                        if (markerSize < 12)
                            continue;
                        String s = new String(segment, 0, 5, "ISO-8859-1");
                        if (s.equals("Adobe"))
                            adobeMarker = true;
                    }
                    else if (ch == APP2)
                    {
                        // ICC_Profile markers can be repeated
                        int markerSize = readUnsignedShort(is) - 2;
                        byte[] segment = new byte[markerSize];
                        for(int i = 0; i < markerSize; i++)
                            segment[i] = (byte)is.read();
    
                        // The body must hold at least 14 bytes: "ICC_PROFILE" in bytes 0..10, the
                        // 1-based chunk number in byte 12, the chunk count in byte 13, and profile
                        // data from byte 14 on.
                        if (markerSize < 14)
                            continue;
                        String s = new String(segment, 0, 11, "ISO-8859-1");
                        if (!s.equals("ICC_PROFILE"))
                            continue;
                            
                        int chunkNumber = segment[12] & 0xFF;
                        int chunkCount = segment[13] & 0xFF;
                        // A chunk number or count of 0 is treated as 1.
                        if (chunkNumber < 1) chunkNumber = 1;
                        if (chunkCount < 1) chunkCount = 1;
                            
                        // Sized from the first chunk's count. A later chunk number above that
                        // count throws ArrayIndexOutOfBoundsException out of the constructor, and
                        // a repeated number overwrites the earlier chunk.
                        if (iccChunks == null)
                        {
                            iccChunks = new byte[chunkCount][];
                        }
                        iccChunks[chunkNumber-1] = segment;
                    }
                    else if (ch == APP1)
                    {
                        // parse EXIF data only
                        int[] b = new int[100];
                        // A body under 8 bytes fails the whole parse. The 8 is the 6-byte
                        // "Exif\0\0" identifier plus 2, and the 2 is added back when the segment
                        // is skipped.
                        int markerSize = readUnsignedShort(is) - 2;
                        if (markerSize < 8)
                            return false;
                        markerSize -= 8;
                        for(int i = 0; i < 6; i++)
                            b[i] = readByte(is);
                        if (b[0] != 'E' || b[1] != 'x' || b[2] != 'i' || b[3] != 'f' || b[4] != 0 || b[5] != 0)
                        {
                            // bad exif identifier code, skip
                            skipFully(is, markerSize + 2);
                            continue;
                        }
                        int skip = 0;
                        // Only the first 100 bytes of TIFF data are kept in b, and the rest is
                        // skipped; the orientation search below works within those bytes alone.
                        if (markerSize > b.length)
                        {
                            skip = markerSize - b.length + 2;
                            markerSize = b.length;
                        }
                        for(int i = 0; i < markerSize; i++)
                            b[i] = readByte(is);
                        skipFully(is, skip);
                        
                        if (markerSize < 12)
                            continue;
                        boolean motorola_byte_order;
                        // "II" marks little-endian TIFF data and "MM" big-endian. The 16-bit value
                        // 42 must follow, then a 32-bit IFD0 offset whose upper 16 bits must be
                        // zero.
                        if (b[0] == 'I' && b[1] == 'I')
                            motorola_byte_order = false;
                        else if (b[0] == 'M' && b[1] == 'M')
                            motorola_byte_order = true;
                        else
                            continue;
                        if (motorola_byte_order ? b[2] != 0 || b[3] != 42 : b[3] != 0 || b[2] != 42)
                            continue;
                        if (motorola_byte_order ? b[4] != 0 || b[5] != 0 : b[7] != 0 || b[6] != 0)
                            continue;
                        // Only the low 16 bits are used; for example, II data with b[4]=8 and
                        // b[5]=0 gives offset 8.
                        int ifd0_offset = (motorola_byte_order ? ((b[6] << 8) + b[7]) : ((b[5] << 8) + b[4]));    // offset to 0th IFD
                        if (ifd0_offset > markerSize - 2)
                            continue; // IFD beyond markerSize
                        int dir_start = ifd0_offset;
                        // The IFD starts with a 2-byte entry count and is followed by 12-byte
                        // entries, each beginning with a 2-byte tag.
                        int num_entries = (motorola_byte_order ? ((b[dir_start] << 8) + b[dir_start+1]) : ((b[dir_start+1] << 8) + b[dir_start]));
                        if (num_entries == 0)
                            continue;
                        dir_start += 2;
                        // Search the IFD entries for the orientation tag.
                        int offs = -1;
                        // Stops when the entry count runs out or when a full 12-byte entry would
                        // reach past the kept bytes.
                        for(;;)
                        {
                            if (dir_start > markerSize - 12)
                                break;
                            int tag = (motorola_byte_order ? ((b[dir_start] << 8) + b[dir_start+1]) : ((b[dir_start+1] << 8) + b[dir_start]));
                            if (tag == 274 /*ORIENTATION*/)
                            {
                                offs = dir_start;
                                break; // found
                            }
                            if (--num_entries == 0)
                            {
                                break;
                            }
                            dir_start += 12;
                        }
                        if (offs < 0)
                            continue; // not found, try next marker
                        // The value sits at entry+8. Its high byte must be zero, and the low byte
                        // holds 1..8, which is stored as 0..7; for example, 6 becomes 5.
                        if (motorola_byte_order ? b[offs+8] != 0 : b[offs+9] != 0)
                            continue;
                        int ori = (motorola_byte_order ? b[offs+9] : b[offs+8]);
       
                        if (ori > 8 || ori < 1)
                            ori = 1;
                        orientation = ori - 1;
                    }
                    else if (ch == APP13)
                    {
                        int markerSize = readUnsignedShort(is) - 2;
                        // The body is read whole, then scanned position by position for the
                        // PHOTOSHOP_ID bytes.
                        byte[] segment = new byte[markerSize];
                        for(int i = 0; i < markerSize; i++)
                            segment[i] = (byte)is.read();
                            
                        int pos= 0;
                        for(;;)
                        {
                            if (pos >= markerSize - PHOTOSHOP_ID.length)
                                break;
                            boolean phfound = true;
                            for (int i=0; i<PHOTOSHOP_ID.length; i++)
                            {
                                if (segment[pos + i] != PHOTOSHOP_ID[i])
                                {
                                    phfound = false;
                                    break;
                                }
                            }
                            if (phfound)
                            {
                                break;
                            }
                            pos++;
                        }
                        // If the signature was not found, pos now lies at or past the limit and
                        // the block is ignored.
                        pos += PHOTOSHOP_ID.length;
                        if (pos < markerSize - PHOTOSHOP_ID.length)
                        {
                            // Steps over the name: a length byte plus the name, padded to an even
                            // total, so a zero-length name takes 2 bytes. A 4-byte big-endian size
                            // follows.
                            byte nameSize = (byte)(segment[pos] + 1);
                            if (nameSize % 2 == 1) nameSize++;
                            pos += nameSize; // ignore the name
                            int IRBsize = (segment[pos] << 24) + (segment[pos+1] << 16) + (segment[pos+2] << 8) + segment[pos+3];
                            // Only a 16-byte block is read. Its layout is a 16-bit x resolution, 2
                            // skipped bytes, the x unit, 2 skipped bytes, a 16-bit y resolution, 2
                            // skipped bytes, then the y unit.
                            if (IRBsize == 16)
                            {
                                pos += 4;
                                int xres = ((segment[pos] & 0xFF) << 8) + (segment[pos+1] & 0xFF); pos += 2;
                                pos += 2;
                                int xresUnit = ((segment[pos] & 0xFF) << 8) + (segment[pos+1] & 0xFF); pos += 2;
                                pos += 2;
                                int yres = ((segment[pos] & 0xFF) << 8) + (segment[pos+1] & 0xFF); pos += 2;
                                pos += 2;
                                int yresUnit = ((segment[pos] & 0xFF) << 8) + (segment[pos+1] & 0xFF);

                                // Unit 2 values are converted with the same rounding as JFIF unit
                                // 2. A nonzero dpi set earlier wins, and any difference is only
                                // logged.
                                if (xresUnit == 1 || xresUnit == 2)     //1=inches, 2=cm
                                {
                                   int resX = xresUnit == 2 ? (int)(xres * 2.54f + 0.5f) : xres;
                                    // save resX, which is the horizontal resolution in dpi unit
                                    if (dpiX != 0 && dpiX != resX)
                                    {
                                        // inconsistent resolution in JFIF and Photoshop IRB, keep the earlier resolution
                                        logger.log(Base.LOG_DEBUG, "DEBUG: inconsistent metadata (dpiX: " + dpiX + " vs " + resX + ")");
                                    }
                                    else
                                    {
                                        dpiX = resX;
                                    }
                                }
                                if (yresUnit == 1 || yresUnit == 2)
                                {
                                    int resY = yresUnit == 2 ? (int)(yres * 2.54f + 0.5f) : yres;
                                    // save resY, which is the vertical resolution in dpi unit
                                    if (dpiY != 0 && dpiY != resY)
                                    {
                                        // inconsistent vertical resolution in JFIF and Photoshop IRB, keep the earlier resolution
                                        logger.log(Base.LOG_DEBUG, "DEBUG: inconsistent metadata (dpiY: " + dpiY + " vs " + resY + ")");
                                    }
                                    else
                                    {
                                        dpiY = resY;
                                    }
                                }
                            }
                            else
                            {
                                logger.log(Base.LOG_DEBUG, "DEBUG: unsupported resolution IRB size");
                            }
                        }
                    }
                    else
                    {
                        isFirstMarker = false;
                        // Any other marker stops the APP0 check. Restart-kind codes have no length
                        // field, so nothing is skipped for them.
                        int kind = classifyMarker(ch);
                        if (kind == KIND_BASELINE)
                        {
                            // Skips the 2 length bytes, then reads precision, height, width and
                            // component count, all big-endian.
                            skipFully(is, 2);
                            int bits = is.read();
                            if (bits != 8)
                                return false;
                            height = readUnsignedShort(is);
                            width = readUnsignedShort(is);
                            int comps = is.read();
                            bitsPerComponent = bits;
                            components = comps;
                            break;
                        }
                        else if (kind == KIND_LOSSLESS)
                        {
                            // not currently supported
                            return false;
                        }
                        else if (kind != KIND_RESTART)
                        {
                            // jump over the segment
                            skipFully(is, readUnsignedShort(is) - 2);
                        }
                    }
                }
            }
        }
        finally
        {
            // Closing runs on every return path, including the false returns above.
            if (is != null) is.close();
        }
        
        // If any chunk slot is still empty, the profile is dropped and the parse still succeeds.
        // Otherwise each chunk's bytes from offset 14 are joined in order; chunks of 1000 and 500
        // bytes give 986 + 486 = 1472 bytes.
        if (iccChunks != null)
        {
            int totalWholeSize = 0;
            for (int i=0; i<iccChunks.length; i++)
            {
                if (iccChunks[i] == null)
                {
                    iccChunks = null;
                    return true;
                }

                totalWholeSize += iccChunks[i].length - 14; 
            }
            byte[] whole = new byte[totalWholeSize];
            int offset = 0;
            for (int i=0; i<iccChunks.length; i++)
            {
                System.arraycopy(iccChunks[i], 14, whole, offset,
                    iccChunks[i].length - 14);
                offset += iccChunks[i].length - 14; 
            }
            try
            {
                // ICC_Profile.getInstance throws IllegalArgumentException for data it cannot read;
                // that is caught, so iccProfile stays null.
                setIccProfile(ICC_Profile.getInstance(whole));
            }
            catch (IllegalArgumentException e)
            {
            }
            iccChunks = null;
        }
        return true;
    }

    public final void setIccProfile(ICC_Profile icc_profile)
    {
        this.iccProfile = icc_profile;
    }

    public final void skipFully(InputStream is, int count) throws IOException
    {
        // Loops because skip may skip fewer bytes than asked. A count of zero or less does
        // nothing, and it stops early without error when skip makes no progress, such as at the
        // end of the stream.
        while (count > 0)
        {
            long didSkip = is.skip(count);
            if (didSkip <= 0)
                break;
            count -= didSkip;
        }
    }

}
