/*
 * Builds a reduced TrueType font that holds only the requested glyphs, plus glyph 0 and every
 * glyph referenced by a kept composite glyph. subset runs the steps in a fixed order: read the
 * sfnt table directory, read the loca offsets, and grow the glyph set through composite
 * references. It then copies the kept outlines into a new glyf table, builds a matching loca
 * table, and assembles the output from these two tables and a fixed list of others copied
 * unchanged from the source. writeShort, writeInt and writeTag all write into the shared output
 * array at outPos, which writeLocaTable points at the loca buffer before writeFont replaces it
 * with the final font array.
 */
package com.melvatro.fonts;

import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/*
 * Extracts the required components from a TrueType font
 */

class TrueTypeSubsetter {


    /**
     * Tables copied into the subset, in tag order; the cmap variant is used only when includeCmap
     * is set.
     */
    private static final String tablesNoCmap[] = {
        "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep" };
    private static final String tablesWithCmap[] = {
        "cmap", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep" };

    /**
     * floor(log2(n)) for n up to 20, used for the searchRange and entrySelector header fields;
     * writeFont always counts at least 2 tables.
     */
    private static final int floorLog2Table[] = {
        0,0, 1,1, 2,2,2,2, 3,3,3,3,3,3,3,3, 4,4,4,4,4 };

    private static final int FLAG_NONE = 0;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_TWO = 2;

    private final static int MAX_GLYPH_FLAG = 51;
    private final static int ARG_WORDS_FLAG = 1;
    private final static int HAVE_SCALE_FLAG = 8;
    private final static int MORE_COMPONENTS_FLAG = 32;
    private final static int X_AND_Y_SCALE_FLAG = 64;
    private final static int TWO_BY_TWO_FLAG = 128;

    /**
     * Maps each 4-byte tag to {checksum, offset, length} as read from the source directory.
     */
    private HashMap<String,int[]> tableDirectory;
    private RandomAccessReader reader;
    private String sourceName;
    private boolean includeCmap;

    private boolean shortLoca;
    /**
     * Byte offsets of each glyph in the source glyf table, one entry more than glyphs, so a
     * glyph's length is the difference of consecutive entries.
     */
    private int glyphOffsets[];
    private HashMap<Integer,Glyph> glyphs;
    /**
     * Ids to keep; collectGlyphs appends to it while iterating, so it also serves as a work queue.
     */
    private ArrayList<Integer> glyphIds;
    private int glyfOffset;

    /**
     * Offsets of every source glyph in the new glyf table; a dropped glyph gets the offset of the
     * next kept one, i.e. zero length.
     */
    private int newGlyphOffsets[];
    private byte[] locaTable;
    private byte[] glyfTable;
    private int glyfLength;
    private int locaLength;
    private byte[] output;
    private int outPos;
    private int tableDirOffset;

    public TrueTypeSubsetter(String sourceName,
            RandomAccessReader reader,
            HashMap<Integer,Glyph> glyphs,  // keys are the glyph ids to keep
            int tableDirOffset,
            boolean includeCmap) {
        this.sourceName = sourceName;
        this.reader = reader;
        this.glyphs = glyphs;
        this.includeCmap = includeCmap;
        this.tableDirOffset = tableDirOffset;
        // A null map gives an empty id list, but collectGlyphs still uses the map itself.
        glyphIds = glyphs == null? new ArrayList<Integer>() : new ArrayList<Integer>(glyphs.keySet());
    }

    final byte[] subset() throws IOException {
        try {
            readTableDirectory();
            readLoca();
            collectGlyphs();
            buildGlyphData();
            writeLocaTable();
            writeFont();
            
            return output;
        } finally {
            // The reader is closed whether or not subsetting succeeded, and a failing close is
            // ignored, so the reader cannot be reused after this call.
            try{ reader.close();}catch(Exception t){}
        }
    }

    private final void writeFont() throws IOException {

        String[] tables;
        String table;
        int[] table_location;
        int tableLoc, tableLen;

        if (includeCmap) {
            tables = tablesWithCmap;
        } else {
            tables = tablesNoCmap;
        }

        // glyf and loca are counted up front because their sizes come from the rebuilt tables;
        // both exist here, since the earlier steps throw if either is missing.
        int num_tables = 2;  // for loca & glyf
        int other_tables_length = 0;

        for (int i = 0; i < tables.length; i++) {
            table = tables[i];

            if (table.equals("glyf") || table.equals("loca")) {
                continue;
            }

            table_location = tableDirectory.get(table);

            if (table_location != null) {
                num_tables += 1;
                // + binds tighter than &, so this is (length+3)&~3, rounding up to a multiple of
                // 4: 13 becomes 16, 16 stays 16.
                other_tables_length += table_location[2] + 3 & ~3;
            }
        }

        int all_tables_length = other_tables_length + locaTable.length + glyfTable.length;

        // Table data starts after the 12-byte header and one 16-byte directory entry per table.
        tableLoc = 12 + num_tables * 16;


        output = new byte[tableLoc + all_tables_length];
        outPos = 0;
        // The version written is always the TrueType value, even when the source directory carried
        // the 'OTTO' tag.
        writeInt(0x00010000);
        writeShort(num_tables);

        // With 10 tables: floor(log2 10) = 3, searchRange 8*16 = 128, rangeShift 160-128 = 32.
        int search_log = floorLog2Table[num_tables];
        int search_range = (1 << search_log) * 16;

        writeShort(search_range);
        writeShort(search_log);
        writeShort(num_tables * 16 - search_range);

        // Write tables.

        for (int i = 0; i < tables.length; i++) {
            table = tables[i];

            table_location = tableDirectory.get(table);

            if (table_location == null) {
                continue;
            }

            writeTag(table);

            if (table.equals("glyf")) {
                writeInt(calcChecksum(glyfTable));
                // The directory records the unpadded length, while the data loop below writes the
                // padded buffer.
                tableLen = glyfLength;

            } else if (table.equals("loca")) {
                writeInt(calcChecksum(locaTable));
                tableLen = locaLength;

            } else {
                // Copied tables keep their source checksum because their bytes are unchanged.
                writeInt(table_location[0]); //checksum
                tableLen = table_location[2];
            }

            writeInt(tableLoc);
            writeInt(tableLen);

            // Offsets advance by the padded length so every table starts on a 4-byte boundary,
            // matching how outPos moves in the data loop below.
            tableLoc += tableLen + 3 & ~3;
        }

        // Write table data
        for (int i = 0; i < tables.length; i++) {
            table = tables[i];
            table_location = tableDirectory.get(table);

            if (table_location == null) {
                continue;
            }

            if (table.equals("glyf")) {
                System.arraycopy(glyfTable, 0, output, outPos, glyfTable.length);
                outPos += glyfTable.length;
                // Released once copied; each rebuilt buffer is read only once here.
                glyfTable = null;

            } else if (table.equals("loca")) {
                System.arraycopy(locaTable, 0, output, outPos, locaTable.length);
                outPos += locaTable.length;
                locaTable = null;

            } else {
                reader.seek(table_location[1]);
                // Only the unpadded bytes are read; the padding stays zero from the new array.
                reader.readFully(output, outPos, table_location[2]);
                outPos += table_location[2] + 3 & ~3;
            }
        }
    }

    private final void readTableDirectory() throws IOException {
        // Read the directory.
        tableDirectory = new HashMap<String,int[]>();
        reader.seek(tableDirOffset);
        int sfnt = reader.readInt();
        // Accepts TrueType version 1.0 and the 'OTTO' tag; anything else stops subsetting.
        if (sfnt != 0x00010000 && sfnt != 0x4F54544F) {
            throw new IOException(sourceName + " does not seem to be TTF");
        }

        int num_tables = reader.readUnsignedShort();
        // Skips searchRange, entrySelector and rangeShift, which are recomputed on output.
        reader.skip(6);

        for (int i = 0; i < num_tables; i++) {
            String tag = readTag(4);
            int[] table_location = new int[3];
            table_location[0] = reader.readInt(); //checksum
            table_location[1] = reader.readInt(); //offset
            table_location[2] = reader.readInt(); //length
            tableDirectory.put(tag, table_location);
        }
    }

    private final void readLoca() throws IOException {
        int[] table_location;
        table_location = tableDirectory.get("head");
        if (table_location == null) {
            throw new IOException("File format error (1): " + sourceName);
        }
        // A zero in the head field read here selects short loca entries, which store half the byte
        // offset.
        reader.seek(table_location[1] + 51);
        shortLoca = reader.readUnsignedShort() == 0;

        // Read offsets for the glyphs in the font.
        table_location = tableDirectory.get("loca");

        if (table_location == null) {
            throw new IOException("File format error (2): " + sourceName + 
                    " Pssible reason: it is .OTF font file with unsupported PostScript outlines ('CFF' glyph table instead of 'loca')");
        }

        reader.seek(table_location[1]);
        if (shortLoca) {
            int nGlyphs = table_location[2] / 2;
            glyphOffsets = new int[nGlyphs];
            for (int i = 0; i < nGlyphs; i++) {
                // Short entries are doubled back into byte offsets.
                glyphOffsets[i] = reader.readUnsignedShort() * 2;
            }
        } else {
            int nGlyphs = table_location[2] / 4;
            glyphOffsets = new int[nGlyphs];
            for (int i = 0; i < nGlyphs; i++) {
                glyphOffsets[i] = reader.readInt();
            }
        }
    }

    private final void buildGlyphData() throws IOException {
        // New offsets of all glyphs in the subset.
        newGlyphOffsets = new int[glyphOffsets.length];

        // Sorted list of the glyph ids to keep.
        int[] glyph_indices = new int[glyphIds.size()];
        for (int i = 0; i < glyph_indices.length; i++) {
            glyph_indices[i] = glyphIds.get(i);
        }
        // Sorting lets the copy loop below walk all glyph ids and this list together in one pass.
        Arrays.sort(glyph_indices);

        // Find the size of the glyf table.
        int size = 0;

        for (int i = 0; i < glyph_indices.length; i++) {
            int index = glyph_indices[i];
            // Total bytes of kept glyph outlines; the glyf buffer is this rounded up to a multiple
            // of 4.
            size += glyphOffsets[index + 1] - glyphOffsets[index];
        }

        glyfLength = size;
        glyfTable = new byte[size + 3 & ~3];

        // Copy the glyph descriptions.
        int loc_index = 0;
        int new_offset = 0;
        // Every source entry gets a new offset, including the final end offset, so the new loca
        // keeps the source glyph count.
        for (int i = 0; i < newGlyphOffsets.length; i++) {
            newGlyphOffsets[i] = new_offset;

            // Not a kept id: the entry keeps the current offset, so the dropped glyph becomes
            // empty.
            if (loc_index >= glyph_indices.length
                    || glyph_indices[loc_index] != i) {
                continue;
            }
            loc_index += 1;
            newGlyphOffsets[i] = new_offset;
            int glyph_offset = glyphOffsets[i];
            int length = glyphOffsets[i + 1] - glyph_offset;
            // Kept glyphs with no outline add no bytes.
            if (length > 0) {
                reader.seek(glyfOffset + glyph_offset);

                reader.readFully(glyfTable, new_offset, length);

                new_offset += length;

            }
        }
    }

    private final void writeLocaTable() {
        // Now build the new loca table.

        if (shortLoca) {
            locaLength = newGlyphOffsets.length * 2;
        } else {
            locaLength = newGlyphOffsets.length * 4;
        }

        // Padded to 4 bytes; the extra bytes stay zero.
        locaTable = new byte[locaLength + 3 & ~3];

        output = locaTable;
        outPos = 0;

        for (int i = 0; i < newGlyphOffsets.length; i++) {
            if (shortLoca) {
                // Source short offsets were doubled, so every copied length and every new offset
                // is even and halving is exact.
                writeShort(newGlyphOffsets[i] / 2);
            } else {
                writeInt(newGlyphOffsets[i]);
            }
        }                
    }

    private final void collectGlyphs() throws IOException {
        // Find out what chars and glyphs to keep.
        int table_location[] = tableDirectory.get("glyf");

        if (table_location == null) {
            throw new IOException("File format error (3): " + sourceName);
        }

        // Always include the glyph at index 0;
        Integer glyphId = new Integer(0);
        // Glyph 0 is added to both the map and the id list; ids added to the map get null values.
        if (!glyphs.containsKey(glyphId)) {
            glyphs.put(glyphId, null);
            glyphIds.add(glyphId);
        }

        glyfOffset = table_location[1];

        // Expand the list of glyphs (adding elements to iterate through)
        for (int i = 0; i < glyphIds.size(); i++) {
            collectGlyph(glyphIds.get(i));
        }
    }

    private final void collectGlyph(int glyph_index)
            throws IOException {
        if (glyph_index >= glyphOffsets.length) {
            return;
        }

        int glyph_offset = glyphOffsets[glyph_index];

        // Check for an "empty" index.
        if (glyph_index == glyphOffsets.length - 1
                || glyph_offset == glyphOffsets[glyph_index + 1]) {
            return;
        }

        reader.seek(glyfOffset + glyph_offset);

        short num_contours = reader.readShort();

        // A non-negative contour count means a simple outline with no references to other glyphs.
        if (num_contours >= 0) {
            // 0 contours (user glyph?), or a simple glyph.
            return;
        }

        // Skips the four 16-bit bounding box values that follow the contour count.
        reader.skip(8);

        // Loop over the components.
        while (true) {
            int flags = reader.readUnsignedShort();
            Integer glyphId = new Integer(reader.readUnsignedShort());
            if (!glyphs.containsKey(glyphId)) {
                glyphs.put(glyphId, null);
                glyphIds.add(glyphId);
            }

            // Without this flag the current component is the last, so its arguments need not be
            // skipped.
            if ((flags & MORE_COMPONENTS_FLAG) == 0) {
                break;
            }

            int arg_size;
            // Component arguments take two 16-bit words when the flag is set, otherwise two bytes.
            if ((flags & ARG_WORDS_FLAG) != 0) {
                arg_size = 4;
            } else {
                arg_size = 2;
            }

            // A single scale adds one 16-bit value, separate x and y scales two, a 2x2 matrix
            // four.
            if ((flags & HAVE_SCALE_FLAG) != 0) {
                arg_size += 2;

            } else if ((flags & X_AND_Y_SCALE_FLAG) != 0) {
                arg_size += 4;
            }

            if ((flags & TWO_BY_TWO_FLAG) != 0) {
                arg_size += 8;
            }

            reader.skip(arg_size);
        }
    }

    private final String readTag(int length) throws IOException {
        byte[] buf = new byte[length];
        reader.readFully(buf);
        try{
            // Tags are decoded byte for byte through Cp1252; on a decoding failure the tag is
            // null.
            return new String(buf, "Cp1252");
        }catch(Exception e){}
        return null;
    }


    private final void writeShort(int n) {
        output[outPos++] = (byte)((n>>8)&255);
        output[outPos++] = (byte)(n&255);
    }

    private final void writeInt(int n) {
        output[outPos++] = (byte)((n>>24)&255);
        output[outPos++] = (byte)((n>>16)&255);
        output[outPos++] = (byte)((n>>8)&255);
        output[outPos++] = (byte)(n&255);
    }

    private final void writeTag(String tag) {
        byte[] b = FontStrings.getBytes(tag, "Cp1252");
        System.arraycopy(b, 0, output, outPos, b.length);
        outPos += b.length;
    }

    /**
     * Sums the data as big-endian 32-bit words: each byte column is summed separately and shifted
     * into place, and int overflow wraps modulo 2^32, e.g. bytes 00 01 00 02 give 0x00010002.
     * Bytes after the last full word are ignored, but the buffers passed here are padded to
     * multiples of 4.
     */
    private final int calcChecksum(byte[] data) {
        int sum1 = 0;
        int sum2 = 0;
        int sum3 = 0;
        int sum4 = 0;

        int length = data.length / 4;

        int pos = 0;

        for (int i = 0; i < length; i++) {
            sum4 += data[pos++] & 255;
            sum3 += data[pos++] & 255;
            sum2 += data[pos++] & 255;
            sum1 += data[pos++] & 255;
        }
        return sum1 + (sum2 << 8) + (sum3 << 16) + (sum4 << 24);
    }
}
