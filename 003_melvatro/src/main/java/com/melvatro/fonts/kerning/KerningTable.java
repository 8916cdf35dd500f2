/*
 * Parses a font's kerning table from a binary stream into sub-tables, and produces per-character
 * position adjustments for a string. readSubTables reads the table version and count, then has
 * each KerningSubTable read its own header and, for format 0, its glyph-pair list. findSubTable
 * chooses the first sub-table whose coverage flags fit the text direction, and getKerningValues
 * uses it to map each character and its successor through FontEncoding glyph indexes into
 * Format0Pairs' binary search. Only version 0 sub-tables with format 0 data yield values; other
 * formats either throw UnsupportedOperationException or leave the sub-table without data.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.FontEncoding;
import com.melvatro.util.DataReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class KerningTable
{
    /** Sequence of sub tables as appears in the data stream. */
    private KerningSubTable[] subTables;

    public KerningTable() {
        super();
    }

    /**
     * Reads the sequence of sub tables and store them.
     *
     * @param encoding  font encoding mappings object
     * @param in        where to read from
     * @throws IOException   if had occurred in the data source
     */
    public void readSubTables(FontEncoding encoding, DataReader in) throws IOException
    {
        // A version of 0 takes a single unsigned short; any other first value is joined with the
        // next unsigned short into one 32-bit version, high half first.
        int version = in.readUnsignedShort();
        if (version != 0) {
            version = version << 16 | in.readUnsignedShort();
        }

        // Version 0 has a 16-bit sub-table count and version 1 a 32-bit one; any other version
        // leaves count at 0.
        int count = 0;
        if (version == 0) {
            count = in.readUnsignedShort();
        } else if (version == 1) {
            count = (int) in.readUnsignedInt();
        }

        // With a count of zero, subTables stays null, so findSubTable returns null and
        // getKerningValues returns null.
        if (count > 0) {
            subTables = new KerningSubTable[count];
            for (int ix = 0; ix < count; ix++) {
                KerningSubTable subTable = new KerningSubTable();
                subTable.readFrom(encoding, in, version);
                subTables[ix] = subTable;
            }
        }
    }

    /**
     * Returns the kerning sub-table for horizontal text.
     */
    public KerningSubTable findSubTable() {
        return findSubTable(false);
    }

    /**
     * Returns the kerning sub-table suitable for specified direction of text.
     *
     * @param vertical if true, vertical direction match check is made.
     */
    public KerningSubTable findSubTable(boolean vertical) {
        // Returns the first match in stream order, so when several sub-tables fit the direction,
        // later ones are ignored.
        if (subTables != null) {
            for (KerningSubTable table : subTables) {
                if (table.matchesDirection(vertical)) {
                    return table;
                }
            }
        }
        return null;
    }

    /**
     * Calculates adjust kerning values for pairs of letters of specified string. If there are no
     * values to return the method answers null.
     *
     * @param encoding   font encoding mappings object
     * @param s          string for which kerning pairs looked up
     * @return array of values to adjust positions of the subsequent letter, or null if table has
     *         no matching items
     */
    public int[] getKerningValues(FontEncoding encoding, String s) {
        // With no horizontal sub-table, the result is null, just as when no pair has a value.
        KerningSubTable table = findSubTable();
        return table != null ? table.getPairAdjustments(encoding, s) : null;
    }

    /**
     * Data structure uniting the kerning format data element and the table header element.
     */
    public static class KerningSubTable
    {
        /** Flag to detect horizontal direction of symbols in text. */
        private static final int HORIZONTAL_FLAG = 0x01;

        /** Flag marking a minimum values table. */
        private static final int MINIMUM_FLAG = 0x02;

        /** Flag to detect vertical direction of symbols in text. */
        private static final int CROSS_STREAM_FLAG = 0x04;

        /** Mask to detect which kerning format is used in the table. */
        private static final int FORMAT_MASK = 0xFF00;

        /** Bits position of format identification mask. */
        private static final int FORMAT_SHIFT = 8;

        /** Kerning format 0 constant. */
        private static final int FORMAT_ZERO = 0;

        /** Kerning format 1 constant. */
        private static final int FORMAT_ONE = 1;

        /** Kerning format 2 constant. */
        private static final int FORMAT_TWO = 2;

        /**
         * Set only by parseHeader from the coverage bits and false by default, so a sub-table read
         * through version 1 never matches any direction.
         */
        private boolean horizontal;
        private boolean minimum;
        private boolean crossStream;

        /** kerning table data object */
        public KerningFormat format;

        /**
         * Package-only constructor to prevent external calls.
         */
        KerningSubTable() {
            super();
        }

        /**
         * Reads the table sub header, depending on the table version and the kerning format uses
         * the appropriate parser.
         *
         * @param encoding  font encoding mappings object
         * @param in        where to read data from
         * @param version   version of the table
         * @throws IOException  if data has an unexpected format
         */
        public void readFrom(FontEncoding encoding, DataReader in, int version) throws IOException
        {
            // Version 0 parses the sub-table header and data; version 1 always throws
            // UnsupportedOperationException, and any other version throws IllegalStateException.
            if (version == 0) {
                parseHeader(in);
            } else if (version == 1) {
                readVersion1(in);
            } else {
                throw new IllegalStateException();
            }
        }

        /**
         * Determines if the table can be used now.
         *
         * @return true if kerning data should be used for horizontal text
         */
        public boolean isUsable() {
            return matchesDirection(false);
        }

        /**
         * Determines if the table has kerning data for specified direction of the written
         * symbols. False for vertical direction means horizontal positioning.
         *
         * @param vertical  painter should paint vertical or horizontal text
         * @return true if kerning data should be used
         */
        public boolean matchesDirection(boolean vertical)
        {
            // The sub-table must be horizontal and not a minimum table; after that the
            // cross-stream bit must equal the requested direction. Coverage 0x0001 matches only
            // horizontal text, 0x0005 only vertical, and 0x0003 neither.
            if (!horizontal) {
                return false;
            } else if (minimum) {
                return false;
            } else if (vertical) {
                return crossStream;
            } else {
                return !crossStream;
            }
        }

        /**
         * Calculates adjust kerning values for pairs of letters of specified string. If there are no
         * values to return the method answers null.
         *
         * @param encoding   font encoding mappings object
         * @param s          string for which kerning pairs looked up
         * @return array of values to adjust positions of the subsequent letter, or null if table has
         *         no matching items
         */
        public int[] getPairAdjustments(FontEncoding encoding, String s)
        {
            // Without parsed format data, nothing is computed and the result is null.
            int[] result = null;
            boolean modified = false;
            if (format != null) {
                char[] text = s.toCharArray();
                result = new int[text.length];
                for (int ix = 0; ix < result.length; ix++) {
                    char c = text[ix];

                    int pv = -1;
                    // Since tv is a char it is never negative, so pv becomes the next character
                    // whenever one exists.
                    for (int jx = ix + 1; jx < text.length; jx++) {
                        char tv = text[jx];
                        if (tv >= 0) {
                            pv = tv;
                            break;
                        }
                    }

                    // Each slot pairs a character with the one after it; the last character has no
                    // successor and is passed with -1. For "AV", slot 0 holds the A-V value and
                    // slot 1 the value for V and -1.
                    result[ix] = lookupPairValue(encoding, c, pv);
                    modified |= (result[ix] != 0);
                }
            }
            // The array is returned only if at least one slot is nonzero, so callers can read null
            // as "no kerning needed".
            return modified ? result : null;
        }

        /**
         * Find kerning pair value for specified symbols.
         *
         * @param encoding   font encoding mappings object
         * @param a          first symbol in the pair to align together
         * @param b          second symbol in the pair to align together
         * @return kerning value for the pair in font units
         */
        public int lookupPairValue(FontEncoding encoding, int a, int b) {
            // Requires format to be non-null; both characters are mapped to glyph indexes before
            // the search, so the pair data is keyed by glyph index, not by character code.
            return format.getValue(encoding.getGlyphIndex(a),
                encoding.getGlyphIndex(b));
        }

        /**
         * Parses header of sub-table of version 0. Detects table coverage and kerning format.
         *
         * @param in where to read from
         * @throws IOException  if had occurred in the data source
         */
        private void parseHeader(DataReader in) throws IOException
        {
            // Reads, in order, the sub-table version, its length and its coverage word, and then
            // hands the rest of the stream to the format parser.
            int version = in.readUnsignedShort();
            if (version != 0) {
                throw new UnsupportedOperationException(
                    "Unsupported kerning sub-table version: " + version);
            }

            int length = in.readUnsignedShort();
            // A declared length under 6 throws, because the three header fields alone take 6
            // bytes.
            if (length < 6) {
                throw new IOException("Kerning sub-table too short, got "
                    + length + " bytes, expect 6 or more.");
            }

            // The low bits hold flags and bits 8 to 15 the format. For coverage 0x0001, horizontal
            // is set and the format is 0; for 0x0201, the format is 2.
            int tableCoverage = in.readUnsignedShort();

            if (hasFlag(tableCoverage, HORIZONTAL_FLAG, 0)) {
                horizontal = true;
            }

            if (hasFlag(tableCoverage, MINIMUM_FLAG, 1)) {
                minimum = true;
            }

            if (hasFlag(tableCoverage, CROSS_STREAM_FLAG, 2)) {
                crossStream = true;
            }

            // Format 2 throws, and format 1 or any other unknown format leaves format null, so
            // this sub-table produces no adjustments.
            int format = extractBits(tableCoverage, FORMAT_MASK, FORMAT_SHIFT);
            if (format == FORMAT_ZERO) {
                readFormat0(in);
            } else if (format == FORMAT_TWO) {
                readFormat2(in);
            }
        }

        /**
         * Parses format 0 kerning data from specified data source.
         *
         * @param in where to read data
         * @throws IOException   if had occurred in the data source
         */
        private void readFormat0(DataReader in) throws IOException {
            format = new Format0Pairs();
            format.read(in);
        }

        /**
         * Format 2 kerning data is not supported.
         *
         * @param in where to read data
         * @throws IOException   if had occurred in the data source
         */
        private void readFormat2(DataReader in) throws IOException {
            throw new UnsupportedOperationException(
                "Kerning table version 0 format 2 not supported.");
        }

        /**
         * Version 1 kerning tables are not supported.
         *
         * @param in where to read data
         * @throws java.io.IOException   if had occurred in the data source
         */
        private void readVersion1(DataReader in) throws IOException {
            throw new UnsupportedOperationException(
                "Kerning table version 1 formats not supported.");
        }

        /**
         * Extracts specified bits from the flags value and compares them to zeros.
         *
         * @param flags  general purpose set of bits
         * @param flag   mask of what bits to compare
         * @param shift  number of bits to shift after mask; flag's bits to forward alignment
         * @return true if masked bits are not zeroed
         */
        private static boolean hasFlag(int flags, int flag, int shift) {
            return (0 != extractBits(flags, flag, shift));
        }

        /**
         * Extracts specified bits from the flags value.
         *
         * @param flags  general purpose set of bits
         * @param mask   mask of what bits to extract
         * @param shift  number of bits to shift after mask; flag's bits to forward alignment
         * @return re-aligned bits
         */
        private static int extractBits(int flags, int mask, int shift) {
            return (flags & mask) >> shift;
        }

        /**
         * Format-0 kerning table: sorted pairs of glyphs with their adjust values.
         */
        private static class Format0Pairs extends KerningFormat implements Comparator<int[]>
        {
            /** Number of pairs covered by the first binary search range. */
            private int pairCount;

            /** Array of pairs data with adjustment data. */
            private int[][] pairs;

            /**
             * Reads the format 0 header and the kerning pairs.
             *
             * @param in where to read pairs and adjustment numbers
             * @throws IOException   if had occurred in the data source
             */
            @Override
            public void read(DataReader in) throws IOException
            {
                // Reads the pair count, then a header value divided by 6 (the byte size of one
                // pair record, two unsigned shorts and a signed short), then skips two more header
                // shorts.
                int count = in.readUnsignedShort();
                // For example, a header value of 48 gives pairCount 8, so pairs 0 to 7 form the
                // first search range and the rest form the second.
                pairCount = in.readUnsignedShort() / 6;
                in.readUnsignedShort();
                in.readUnsignedShort();

                // Pairs are kept in stream order and never sorted here, so both binary searches
                // depend on the stream listing them as compare orders them.
                pairs = new int[count][3];
                for (int ix = 0; ix < count; ix++) {
                    int left = in.readUnsignedShort();
                    int right = in.readUnsignedShort();
                    short adjust = in.readShort();
                    pairs[ix][0] = left;
                    pairs[ix][1] = right;
                    pairs[ix][2] = adjust;
                }
            }

            /**
             * Finds the adjust kerning value for specified pair of symbols.
             *
             * @param a left glyph of the pair
             * @param b right glyph of the pair
             * @return adjust value in font units
             */
            @Override
            public int getValue(int a, int b)
            {
                // The key's third value is ignored by compare, so 0 serves as a placeholder. The
                // first search covers [0, pairCount).
                int[] key = new int[]{a, b, 0};
                int index = Arrays.binarySearch(pairs, 0, pairCount, key, this);
                if (index >= 0) {
                    return pairs[index][2];
                }

                // Searches the remaining pairs [pairCount, length); if the pair is in neither
                // range, the value is 0. With 10 pairs and pairCount 8, this covers indexes 8 and
                // 9.
                index = Arrays.binarySearch(pairs, pairCount, pairs.length, key, this);
                if (index >= 0) {
                    return pairs[index][2];
                }

                return 0;
            }

            /**
             * Orders pairs by the left glyph, then by the right glyph.
             *
             * @param r1 the first pair to be compared.
             * @param r2 the second pair to be compared.
             * @return a negative integer, zero, or a positive integer as the first argument is less
             *      than, equal to, or greater than the second.
             */
            @Override
            public int compare(int[] r1, int[] r2)
            {
                assert r1 != null;
                assert r1.length >= 2;
                assert r2 != null;
                assert r2.length >= 2;

                // Compares left glyphs first and right glyphs only on a tie; the adjustment in
                // slot 2 never affects the order, so a search key matches whatever value it
                // carries.
                int l1 = r1[0];
                int l2 = r2[0];
                if (l1 < l2) {
                    return -1;
                } else if (l1 > l2) {
                    return 1;
                } else {
                    l1 = r1[1];
                    l2 = r2[1];
                    if (l1 < l2) {
                        return -1;
                    } else if (l1 > l2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        }

        /**
         * Abstract representation for kerning pairs data format.
         */
        public abstract static class KerningFormat
        {
            public abstract void read(DataReader in) throws IOException;

            public abstract int getValue(int a, int b);

            /**
             * A private constructor means only classes nested in KerningTable can extend
             * KerningFormat.
             */
            private KerningFormat() {
                super();
            }
        }
    }
}
