/*
 * Converts a WOFF 1.0 byte array into a complete sfnt font in memory, checking each header and
 * directory field against the input length and the declared total size as it goes. decode reads
 * the header and builds a list of TableEntry records from the WOFF directory. It then assigns each
 * table a 4-byte-aligned position after the 12-byte sfnt header and 16-byte directory entries,
 * inflates each table, and writes the header, directory and table bytes into one array. isWoff is
 * a cheap signature test for callers to run before decode.
 */
package com.melvatro.fonts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a Web Open Font Format (WOFF) 1.0 font back into an sfnt
 * (TrueType/OpenType) font.
 */
class WoffDecoder {


    /**
     * The four ASCII bytes of the WOFF signature read as one big-endian unsigned 32-bit value,
     * compared with readUInt32's result.
     */
    private static final long WOFF_SIGNATURE = 0x774F4646L;


    /**
     * query, whether the WOFF signature is at the beginning of provided byte array,
     */
    public static boolean isWoff( byte[] data) {
        // Needs at least 4 bytes; a shorter array makes readUInt32 index past its end and throw.
        return readUInt32( data, 0) == WOFF_SIGNATURE;
    }

    
    /**
     * Decode to TrueType. Caller must check format eligibility.
     * 
     */
    public static byte[] decode( byte[] data) throws WoffFormatException {

        // 1 decode header

        int position = 0;
        // Write position in the result array; it stays 0 until all tables are inflated, since the
        // sfnt header is written last.
        int outPosition = 0;
        // the WOFF header takes 44 bytes
        if( data.length < 44) throw new WoffFormatException();
        // WOFF signature - must be 0x77, 0x4F, 0x46, 0x46 or ascii 'wOFF'
        if( readUInt32( data, position) != WOFF_SIGNATURE) throw new WoffFormatException();
        position += 4;

        byte[] flavor = new byte[4]; // kind of sfnt, e.g. TrueType v1.0 (0x00010000)
        System.arraycopy( data, position, flavor, 0, 4);
        position += 4;

        // WOFF file length (integer), must match with the size of the whole array
        if( readUInt32( data, position) != data.length)  throw new WoffFormatException();
        position += 4;

        // Number of entries in directory of font tables (16 bit integer)
        byte[] numTablesBytes = new byte[2];
        System.arraycopy( data, position, numTablesBytes, 0, 2);
        position += 2;

        // reserved, must be zero
        if( readUInt16( data, position) != 0)  throw new WoffFormatException();
        position += 2;

        // Total size of the uncompressed font (32 bit integer)
        long uncompressedTotalSize = readUInt32( data, position);
        // The output is one Java array, so a total above Integer.MAX_VALUE cannot be allocated;
        // this bound also keeps later (int) casts of offsets and lengths within the total at their
        // values.
        if( uncompressedTotalSize > Integer.MAX_VALUE) throw new WoffFormatException();
        position += 4;

        // skip the version, metadata block and private data block fields
        position += 24;// the table directory starts here

        // Read from the saved copy because the same two raw bytes are also written verbatim into
        // the sfnt header.
        int numTables = readUInt16( numTablesBytes, 0);
        // each WOFF table directory entry takes 20 bytes
        if( position + numTables * 20L > data.length) throw new WoffFormatException();
        
        // searchRange, entrySelector, rangeShift
        
        int entrySelector = -1;
        int searchRange = -1;
        // Finds the largest power of two not above numTables: for 5 tables, i=3 gives 8 > 5, so
        // entrySelector is 2, searchRange is 4*16 = 64, and rangeShift later becomes 5*16-64 = 16.
        // Zero tables stop at i=0 with entrySelector 0 and searchRange 16. Sixteen steps reach
        // 65536, above any 16-bit count.
        for(int i=0; i<17; i++) {
            int pow2 = (int)Math.pow(2, i);
            if(pow2 > numTables) {
                entrySelector = Math.max(i-1, 0);
                searchRange = Math.max(pow2/2, 1)*16;
                break;
            }
        }
        if(entrySelector<0) throw new WoffFormatException();// cannot determine 
        
        // Running position in the sfnt output; the first directory entry follows the 12-byte sfnt
        // header.
        long offset = 12;// resultArray[12]...
        // read the table directory of the WOFF file
        List<TableEntry> tables = new ArrayList<TableEntry>(numTables);
        for(int i=0; i<numTables; i++) {
            TableEntry table = new TableEntry();
            
            // 4-byte table tag
            System.arraycopy( data, position, table.tag, 0, 4);
            position += 4;
            // offset to the data, this is offset in WOFF file, not in the uncompressed TTF
            table.offset = readUInt32( data, position);
            position += 4;
            if(table.offset % 4 != 0) 
                throw new WoffFormatException();// tables must start on a 4-byte boundary
            
            table.compLength = readUInt32( data, position);
            position += 4;
            // compressed table data must lie within the WOFF file
            if( table.offset + table.compLength > data.length) throw new WoffFormatException();
            
            // The raw four bytes are kept for writing into the sfnt directory, the parsed value
            // for size checks and copying.
            System.arraycopy( data, position, table.origLengthBytes, 0, 4);
            table.origLength = readUInt32( table.origLengthBytes, 0);
            position += 4;
            // A compressed table larger than its original size is rejected as malformed.
            if( table.compLength > table.origLength) throw new WoffFormatException();
            
            System.arraycopy( data, position, table.checksum, 0, 4);
            position += 4;
            
            tables.add( table);
            

            // each sfnt directory entry takes 16 bytes
            offset += 16;// 4-byte tag, 4-byte check-sum, 4-byte offset, 4-byte original length  
        }
        // compute the sfnt table offsets
        for(TableEntry entry : tables) {
            // Layout example: with 2 tables the directory ends at 12+32 = 44; a first table of 10
            // bytes gets destOffset 44, ends at 54 and is padded to 56, where the second starts.
            // The final offset, padding included, must equal the declared total size exactly.
            if( offset + entry.origLength > uncompressedTotalSize) throw new WoffFormatException();
            entry.destOffset = (int)offset;
            offset += entry.origLength;
            
            // table should start on 4-byte boundary
            if(offset%4 != 0) offset+= 4-(offset%4);
            
        }
        if(offset != uncompressedTotalSize) throw new WoffFormatException();
        
        // iterate through the table descriptions and process related content
        List<byte[]> contents = new ArrayList<byte[]>(numTables);
        // All tables are inflated before anything is written, so a failing table leaves no partial
        // output.
        for(TableEntry entry : tables) {
            // fetch compressed table content
            byte[] compressedContent = new byte[(int)entry.compLength];
            System.arraycopy( data, (int)entry.offset, compressedContent, 0, (int)entry.compLength);
            // decompress ZLIB (RFC 1950), 
            int origLen = (int)entry.origLength;
            byte[] uncompressed;

            // Equal lengths mean the table was stored uncompressed and is copied as is.
            if( entry.compLength != entry.origLength) {
                ByteArrayInputStream bais = new ByteArrayInputStream( compressedContent);
                InflaterInputStream iis = new InflaterInputStream( bais);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try {
                    int read;
                    while( (read = iis.read( buffer)) >= 0) {
                        baos.write( buffer, 0, read);
                        // no more data may remain after the original length
                        if( baos.size() > origLen) throw new WoffFormatException();
                    }
                } catch (IOException ex) {
                    // A zlib data error from the inflater surfaces as an IOException and is
                    // reported as a format error.
                    throw new WoffFormatException();
                }
                if( baos.size() != origLen) throw new WoffFormatException();
                uncompressed = baos.toByteArray();
            } else {
                uncompressed = compressedContent;
            }
            contents.add( uncompressed);
        }

        // prepare ready-to-use array, and write table header
        byte[] resultArray = new byte[ (int)uncompressedTotalSize];
        System.arraycopy( flavor, 0, resultArray, outPosition, 4);
        outPosition += 4;
        System.arraycopy( numTablesBytes, 0, resultArray, outPosition, 2); // Number of tables
        outPosition += 2; // position writing into the output array
        
        resultArray[outPosition] = (byte)(searchRange>>8);
        resultArray[outPosition+1] = (byte)(searchRange);
        outPosition += 2; // position writing into the output array
        
        resultArray[outPosition] = (byte)(entrySelector>>8);
        resultArray[outPosition+1] = (byte)(entrySelector);
        outPosition += 2; 
        
        // numTables*16 minus the search range, e.g. 5 tables give 80-64 = 16.
        int rangeShift = numTables*16-searchRange;
        resultArray[outPosition] = (byte)(rangeShift>>8);
        resultArray[outPosition+1] = (byte)(rangeShift);
        outPosition += 2; // position is now at 12

        // write the sfnt table directory
        for(TableEntry entry : tables) {
            int destOffset = entry.destOffset;
            // 4-byte table tag
            System.arraycopy( entry.tag, 0, resultArray, outPosition, 4);
            outPosition += 4;
            // 4 bytes taken from WOFF as is
            System.arraycopy( entry.checksum, 0, resultArray, outPosition, 4);
            outPosition += 4;
            // write new table offset to the target, 4 bytes,
            resultArray[outPosition++] = (byte)(destOffset>>24);
            resultArray[outPosition++] = (byte)(destOffset>>16);
            resultArray[outPosition++] = (byte)(destOffset>>8);
            resultArray[outPosition++] = (byte)destOffset;
            // write uncompressed (original) table length
            System.arraycopy( entry.origLengthBytes, 0, resultArray, outPosition, 4);
            outPosition += 4;
        }

        // copy the table contents
        for(int i=0; i<tables.size(); i++) {
            TableEntry entry = tables.get(i);
            // Each inflated table has exactly origLength bytes, verified above, so this fills the
            // table's slot up to its padding.
            System.arraycopy( contents.get(i), 0, resultArray, entry.destOffset, (int)entry.origLength);
        }
        return resultArray;
    }


    /**
     * Reads a big-endian unsigned 32 bit value starting at <code>offset</code>.
     *
     * @param data bytes to interpret as a 32 bit value, MUST have at least
     * 4 bytes from offset on
     * @return the corresponding <code>long</code> value in the range
     * 0L through 4294967295L inclusive.
     */
    private static long readUInt32( byte data[], int offset) {
        // Each byte is masked to 0..255 as a long before shifting, so a high first byte gives a
        // positive value above Integer.MAX_VALUE instead of a negative int.
        long value = ( data[offset]   & 0xFFL) << 24 |
                     ( data[offset+1] & 0xFFL) << 16 |
                     ( data[offset+2] & 0xFFL) << 8  |
                     ( data[offset+3] & 0xFFL);
        return value;
    }

    
    /**
     * Big-endian unsigned 16-bit read; the result lies in 0..65535.
     */
    private static int readUInt16( byte data[], int offset) {
        int value = ( data[offset] & 0xFF) << 8 |
                    ( data[offset+1] & 0xFF);
        return  value;
    }


    /**
     * One table from the WOFF directory: offset and compLength locate the compressed bytes in the
     * input, origLength gives the inflated size, and destOffset is the table's position in the
     * sfnt output.
     */
    private static class TableEntry {
        byte[] tag = new byte[4];
        long offset;
        long compLength; // 4 bytes
        byte[] origLengthBytes = new byte[4];
        long origLength; 
        byte[] checksum = new byte[4];
        int destOffset;
    }
    
}
