/*
 * Reads a GPOS pair adjustment sub-table in format 1, where each covered left glyph has its own
 * list of right glyphs and values. readSubtable reads the offsets, then the coverage table naming
 * the left glyphs, then each pair set in turn, storing non-zero horizontal advance values in a
 * CachedPairLookup. Queries look in that map first and fall back to lookupPair, which here always
 * answers 0. readCoverage is shared with KerningSubtableFormat2.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class KerningSubtableFormat1 extends KerningSubtable {

	protected ArrayList<Integer> coveredGlyphs;
	
	KerningSubtableFormat1(KerningTable table) {
		super(table);
	}
	
	public int getFormat(){
        return KerningSubtable.FORMAT_1;
    }
	
	public void readSubtable(TrueTypeFont font, RandomAccessReader reader, int version) throws IOException {
        // The flag is forced rather than read because GPOS sub-tables have no coverage word, and
        // isEnabled needs horizontal.
        horizontal = true;
        
        // Created before parsing so that setValue below can fill its map; it keeps the reader for
        // later lazy lookups.
        lookup = new CachedPairLookup(this, reader);
        
        // The caller has already read the 2-byte format, so stepping back gives the sub-table
        // start, which every offset here is relative to.
        int position = reader.getPosition() - 2;
        
        int coverageOffset = reader.readUnsignedShort();
        int valueFormat1 = reader.readUnsignedShort();
        int valueFormat2 = reader.readUnsignedShort();
        int numPairSets = reader.readUnsignedShort();
        
        // Only first-glyph values are kept; a sub-table with a second value record leaves the map
        // empty.
        if (numPairSets > 0 && valueFormat2 == 0){
            
            // 4 means only the x advance field is present, and 68 adds the 0x0040 device offset,
            // which is read and dropped below; any other value format leaves the map empty.
            if ((valueFormat1 == 4 || valueFormat1 == 68) ){
                ArrayList<Integer> pairSetOffsets = new ArrayList<Integer>();
                for(int i=0;i<numPairSets;i++){
                    pairSetOffsets.add(reader.readUnsignedShort());
                }
                

                /* Now read the coverage table, listing the left glyph
                 * of each pair set */
                reader.seek(position + coverageOffset);
                coveredGlyphs = readCoverage(reader);
                
                /* Each pair set holds the right glyphs and kerning values
                 * for one left glyph */
                if(this.coveredGlyphs.size() > 0) {
	                int i=0;
	                for(Integer offset: pairSetOffsets){
	                	// Pair set i belongs to the i-th covered glyph, and offsets beyond the
	                	// coverage list are ignored.
	                	if(i >= this.coveredGlyphs.size()) {
	                		break;
	                	}
	                	
	                    // Each seek drops the position left by the previous pair set, so their
	                    // order in the file does not matter.
	                    reader.seek(position + offset);
						
						int pairValuesCount = reader.readUnsignedShort();
							
	                    for (int j=0;j < pairValuesCount; j++){
	                        int right = reader.readUnsignedShort();
	                        short kerningVal = reader.readShort();
	                        // Skips the device offset so that the next record starts in the right
	                        // place.
	                        if (valueFormat1 == 68){
	                            reader.readUnsignedShort();
	                        }
	                        // Zero values are not stored; a lookup for them falls through to
	                        // lookupPair, which also yields 0.
	                        if(kerningVal != 0)
	                        	lookup.setValue(this.coveredGlyphs.get(i), right, kerningVal);
	                    }
	                    
	                    i+=1;
	                }
                
                } // table has content
                
            }
            
        }
        
    }
	
	// reads a coverage table, expanding glyph ranges into a list of glyph ids
	protected ArrayList<Integer> readCoverage(RandomAccessReader reader) throws IOException {
        // Returns null when glyphCount is 0 or the format is neither 1 nor 2.
        ArrayList<Integer> coveredGlyphs = null;
        int format = reader.readUnsignedShort();
        // In format 1 this counts glyph ids, and in format 2 it counts range records.
        int glyphCount = reader.readUnsignedShort();
        
        if (glyphCount > 0){
            
            switch (format){
                case 1:
                    coveredGlyphs = new ArrayList<Integer>(glyphCount);
                    for(int i=0;i<glyphCount;i++){
                        coveredGlyphs.add(reader.readUnsignedShort());
                    }
                    break;
                case 2:
                    coveredGlyphs = new ArrayList<Integer>(glyphCount);
                    for (int i=0;i<glyphCount;i++){
                        // Ranges expand inclusively, so a record of 10 and 12 adds 10, 11 and 12;
                        // the third field is read only to move the reader on.
                        int start = reader.readUnsignedShort();
                        int end = reader.readUnsignedShort();
                        int clazz = reader.readUnsignedShort();
                        for (int x=start; x <= end; x++){
                            coveredGlyphs.add(x );
                        }
                    }
                    break;
            }
        }
        
        return coveredGlyphs;
    }
	
	/**
	 * Format 1 keeps every pair in the map, so a miss there means no kerning.
	 */
	public int lookupPair(RandomAccessReader reader, int left, int right, boolean loadAll) throws IOException {
		return 0;
	}
	
	/**
	 * Maps packed pair keys to values; the owner fills it, and misses are topped up through
	 * owner.lookupPair.
	 */
	protected class CachedPairLookup extends PairLookup implements Comparator<int[]> {

    	HashMap<Long, java.lang.Integer> values = new HashMap<Long, java.lang.Integer>();
    	KerningSubtable owner;
    	/**
    	 * This is the owner's reader, so lookups that seek also move its position.
    	 */
    	RandomAccessReader reader;
    	
		public CachedPairLookup(KerningSubtable owner, RandomAccessReader reader) {
			this.owner = owner;
			this.reader = reader;
		}
    		
    	public void readData(RandomAccessReader reader) throws IOException {
    		// values are filled by the owning sub table
    	}

		public void setValue(int left, int right, int value) {
			// Same packing as Format0Lookup: left in the high bits and right in the low 16.
			Long pair = new Long(~0L & ((long)left<<16 | right));
			
			values.put(pair, new Integer(value));
		}

		@Override
		public int getPairValue(int left, int right) {

			Long pair = new Long(~0L & ((long)left<<16 | right));
			Integer k = values.get(pair);
			if(k != null) {
				return k.intValue();
			} 
			// Only keys absent from the map reach the owner, and an IOException there is read as
			// no kerning.
			try {
				return owner.lookupPair(reader, left, right, false);
			} catch (IOException e) {
				return 0;
			}
		}

		@Override
		public HashMap<Long, java.lang.Integer> getValues() {
			try {
				// Asks the owner for a full load before returning; an error leaves the map as far
				// as the load got.
				owner.lookupPair(reader, 0, 0, true);
			} catch (IOException e) {
				// ignored, return what has been loaded
			}
			return values;
		}
    	
    }
}
