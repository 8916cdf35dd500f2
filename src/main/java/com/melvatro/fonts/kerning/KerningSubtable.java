/*
 * Parses one kerning sub-table and answers pair queries through the PairLookup kept in lookup.
 * readSubtable reads a version 0 header and turns its coverage word into the horizontal, minimum
 * and overriding flags that isEnabled checks. For format 0 it then builds a Format0Lookup that
 * holds the pair array sorted by left and right glyph. getPairValue and getPairValues only
 * delegate to lookup, so readSubtable must run before either is called. Pair keys put the left
 * glyph in the high bits and the right glyph in the low 16 bits of a long, the same packing the
 * subclasses and KerningTable use.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * KerningSubtable holds a Kerning Sub-Table structure, it is loaded by the containing {@link KerningTable} object 
 */
public class KerningSubtable {

    /**
     * The owning table; KerningSubtableFormat2 reads its glyphCount.
     */
    protected final KerningTable table;

    /**
     * Bit masks for the coverage word; hasFlag shifts the masked result down by the bit number, so
     * any set bit gives 1.
     */
    protected static final int HORIZONTAL_FLAG = 1 << 0;
    protected static final int MINIMUM_FLAG = 1 << 1;
    protected static final int OVERRIDE_FLAG = 1 << 2;
    /**
     * The format number sits in the high byte of coverage, so coverage 0x0201 masked and shifted
     * by FORMAT_SHIFT gives format 2.
     */
    protected static final int FORMAT_MASK = 0xff00;
    
    protected static final int FORMAT_0 = 0;
    protected static final int FORMAT_1 = 1;
    protected static final int FORMAT_2 = 2;
    protected static final int FORMAT_SHIFT = 8;

    protected boolean horizontal;
    protected boolean minimum;
    protected boolean overriding;
    
    /** Where the kerning info is magically kept */
    public PairLookup lookup;
    
    protected ArrayList<Integer> glyphIndices;

    /**
     * Package-private: sub-tables are only created by KerningTable.
     */
    KerningSubtable(KerningTable table){
        this.table = table;
    }
    
    /**
     * Subclasses override this; the base class reports format 0 even when the header named another
     * format.
     */
    public int getFormat(){
        return FORMAT_0;
    }

    /**
     * Reads the sub table. Subclasses keep the data required for lookup, representing it in a {@link PairLookup} 
     * pushed into {@link #lookup}
     * 
     * @param font
     * @param reader
     * @param version
     * @throws IOException
     */
    public void readSubtable(TrueTypeFont font, RandomAccessReader reader, int version) throws IOException {
        
        // version is the value KerningTable built from the table header: 0 reads one sub-table
        // header and its data, 1 always throws UnsupportedOperationException, and anything else
        // throws IllegalStateException.
        if (version == 0) {
            readHeader(reader);
        } else if (version == 1) {
            rejectVersion1(reader);
        } else {
            throw new IllegalStateException();
        }
        
    }

    /**
     * Same as isEnabled(false): the sub-table must be horizontal, not minimum and not overriding.
     */
    public boolean isActive(){
        return isEnabled(false);
    }

    /** 
     * Should this Sub-Table be used ?
     * @param includeOverride False by default - Used when the override property is set - but this should only be considered when iterating through other sub tables and a pair is not found
     */
    public boolean isEnabled(boolean includeOverride){
        
        // only support horizontal
        if (!horizontal){
            return false;
        }
        
        // param decides if overriding is acceptable
        if (minimum){
            // Minimum sub-tables are never used, whatever includeOverride says.
            return false; 
        } else if (includeOverride){
            // With includeOverride true only overriding sub-tables qualify, and with false only
            // non-overriding ones, so the two calls select disjoint sets.
            return overriding;
        } else {
            return !overriding;
        }
    }

    /**
     * Both accessors need lookup, which readSubtable sets; a cached lookup loads every pair before
     * returning its map.
     */
    public HashMap<Long, Integer> getPairValues(){
        return lookup.getValues();
    }

    public int getPairValue(int left, int right){
        return lookup.getPairValue(left, right);
    }
    
    /**
     * read the Sub-Table header for TrueType Version 0
     */
    private void readHeader(RandomAccessReader reader) throws IOException {
        
        // A non-zero sub-table version throws, and the exception propagates out of
        // KerningTable.readSubtables and ends the whole table read.
        int version = reader.readUnsignedShort();
        if (version != 0){
            throw new UnsupportedOperationException("Unsupported kerning sub-table version: " + version );
        }

        // length counts the 6-byte header of version, length and coverage, so a smaller value
        // cannot be a sub-table; beyond this check it does not bound what is read.
        int length = reader.readUnsignedShort();
        if (length < 6) {
            throw new IOException("Kerning sub-table too short, got " + length + " bytes, expect 6 or more.");
        }
        
        int coverage = reader.readUnsignedShort();

        // Flags are only ever set here, never cleared, so each object should read a single header.
        if (hasFlag(coverage, HORIZONTAL_FLAG, 0)){
            horizontal = true;
        }
        
        if (hasFlag(coverage, MINIMUM_FLAG, 1)){
            minimum = true;
        }
        
        if (hasFlag(coverage, OVERRIDE_FLAG, 2)){
            overriding = true;
        }
        
        // Format 0 loads pairs and format 2 throws; any other format leaves lookup unset and
        // returns without reading further.
        int format = extractBits(coverage, FORMAT_MASK, FORMAT_SHIFT);
        if ( format == FORMAT_0 ){
            readFormat0(reader);
        } else if ( format == FORMAT_2){
            rejectFormat2(reader);
        }
    }

    /* 
     * read kerning for TrueType Version 0, this is simple.
     * There is a list of pairs, each 16 bits
     */
    private void readFormat0(RandomAccessReader reader) throws IOException {
        
        // The reader must stand just after coverage, where nPairs begins.
        lookup = new Format0Lookup();
        lookup.readData(reader);
    }
    
    
    private void rejectFormat2(RandomAccessReader reader) throws IOException {
        throw new UnsupportedOperationException("Kerning table version 0 format 2 not supported.");
    }
    
    /** Look up Kerning data .
     * The lookup does not have to provide the requested pair, it can use this to 
     * cache the data.
     * @param reader
     * @param left - The left relative glyph
     * @param right - The right relative glyph
     * @param loadAll - cache all pairs instead of looking up a single one
     * @throws IOException
     */
    public int lookupPair(RandomAccessReader reader, int left, int right, boolean loadAll) throws IOException {
    	// The base class has no lazily read data, so it always returns 0 and ignores loadAll;
    	// KerningSubtableFormat2 overrides it to scan its class matrix.
    	return 0;
    }
    
    private void rejectVersion1(RandomAccessReader reader) throws IOException {
        throw new UnsupportedOperationException("Kerning table version 1 formats not supported.");
    }
    
    /**
     * e.g. coverage 0x0005 with OVERRIDE_FLAG and bit 2 gives (5 & 4) >> 2 = 1, so overriding is
     * set.
     */
    private boolean hasFlag(int value, int flag, int bit){
        return extractBits(value, flag, bit) != 0;
    }

    /** return the value masked 
     * @param shift right after the mask to get byte 
     * */
    private int extractBits(int value, int mask, int shift){
        // The masked value is never negative, so the right shift never sign-extends.
        return (value & mask) >> shift;
    }
    
    /**
     * Pair Lookup structure , it takes the RandomAccessReader and builds out the in memory Pair structure.
     */
    public abstract class PairLookup implements Comparator<int[]>{
        
        PairLookup(){
        }
        
        /**
         * Reads the pair data
         * @param reader
         * @throws IOException
         */
        public abstract void readData(RandomAccessReader reader) throws IOException;
        
        /**
         * 
         * @param left
         * @param right
         * @return 0 if there is no pair 
         */
        public abstract int getPairValue(int left, int right);
        
        /**
         * An internal method that passes data into the structure.
         * Available for internal calls to populate table.
         * @param left
         * @param right
         */
        public abstract void setValue(int left, int right, int value);
        
        public abstract HashMap<Long, Integer> getValues();
        
        /**
         * Orders rows by element 0 and then element 1, ignoring any later element such as the
         * value in element 2; the binary searches in Format0Lookup use it, so each searched part
         * of the pair array must be sorted by the same key.
         */
        public int compare(int[] row1, int[] row2) {
            assert row1 != null;
            assert row1.length >= 2;
            assert row2 != null;
            assert row2.length >= 2;

            int a1 = row1[0];
            int a2 = row2[0];
            
            if (a1 < a2) {
                return -1;
            } else if (a1 > a2) {
                return 1;
            } else {
                int b1 = row1[1];
                int b2 = row2[1];
                if (b1 < b2) {
                    return -1;
                } else if (b1 > b2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }
    
    /**
     * An inclusive glyph range firstGlyph..lastGlyph mapped to one class, built from class
     * definition format 2 records in KerningSubtableFormat2.
     */
    public class ClassRange {
    	int firstGlyph;
    	int lastGlyph;
    	int classIndex;
    	
    	public ClassRange(int first, int last, int index) {
    		this.firstGlyph = first;
    		this.lastGlyph = last;
    		this.classIndex = index;
    	}
    	
		public String toString() {
			return firstGlyph + "-" + lastGlyph + " c:" + classIndex;
		}
    }
    
    private class Format0Lookup extends PairLookup {

        /**
         * The number of leading entries searched first, taken from searchRange.
         */
        private int firstPartLength;
        private int[][] pairs;

        public void readData(RandomAccessReader reader) throws IOException {
            
            // Each pair entry is 6 bytes: a left ushort, a right ushort and a signed value.
            int nPairs = reader.readUnsignedShort();
        
            // pairs are searched in two parts, split at searchRange / 6 entries
            this.firstPartLength = Math.min(reader.readUnsignedShort() / 6, nPairs);
            reader.readUnsignedShort(); // entrySelector
            reader.readUnsignedShort(); // rangeShift
            
            // Rows are [left, right, value]; the value keeps its sign because it is read as a
            // short and widened.
            pairs = new int[nPairs][3];
            
            for (int i=0;i<nPairs;i++){
                int left = reader.readUnsignedShort(); // left
                int right = reader.readUnsignedShort(); // right
                short value = reader.readShort(); // value
                
                pairs[i][0] = left;
                pairs[i][1] = right;
                pairs[i][2] = value;
            }
        }
        
        public int getPairValue(int left, int right){
        	int lookup[] = {left, right,0};
        	// Searches entries 0 to firstPartLength and then the rest; e.g. nPairs 10 and
        	// searchRange 48 give firstPartLength 8, so indices 0-7 are searched and then 8-9. A
        	// pair found in neither part returns 0, the same as a zero kerning value.
        	int index = Arrays.binarySearch(pairs, 0, firstPartLength, lookup, this);
            if(index >= 0){
                return pairs[index][2];
            } else {
            	index = Arrays.binarySearch(pairs, firstPartLength, pairs.length, lookup, this);
                if(index >= 0){
                	return pairs[index][2];
                }
            }
            return 0;
        }

        /**
         * Format 0 data comes only from readData, so calls here change nothing.
         */
        public void setValue(int left, int right, int value) {
        	// data is not built
        }
        
        @Override
        public HashMap<Long, Integer> getValues() {

            HashMap<Long,Integer> values = new HashMap<Long,Integer>();
            // pairs is null only when readData was never called, and an empty map is returned
            // then.
            if (pairs == null){
            	return values;
            }
            for (int i=0;i<pairs.length; i++){
            	// The key is left shifted up 16 bits OR right, and ~0L & leaves it unchanged: left
            	// 3 with right 5 gives 196613. Duplicate left and right rows keep the last value.
            	values.put(new Long(~0L & ((long)pairs[i][0]<<16|pairs[i][1])), new Integer(pairs[i][2]));
            }
            return values;
        }
        
    }

}
