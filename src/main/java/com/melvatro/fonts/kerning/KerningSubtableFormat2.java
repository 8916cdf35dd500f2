/*
 * Reads a GPOS pair adjustment sub-table in format 2, where values are kept in a matrix indexed by
 * left and right glyph class. readSubtable records where the matrix starts and reads the coverage
 * table and both class definitions into ranges and class 0 indexes, but it does not read the
 * matrix. lookupPair later rereads the value format and class counts from the shared reader, walks
 * the matrix and expands each non-zero cell into glyph pairs. It either caches every pair or stops
 * at the requested one. The inherited CachedPairLookup answers repeated queries from its map.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class KerningSubtableFormat2 extends KerningSubtableFormat1 {

	/* Pair adjustment positioning format 2: kerning values are stored for pairs
	 * of glyph classes, the left classes being the rows and the right classes
	 * the columns of the value table.
	 */
	
    /* glyph ranges of the left and right class definitions */
    private ArrayList<ClassRange> leftRanges;
    
    /**
     * Left class 0: the covered glyphs that no non-zero left class range claims; the map values
     * are placeholders.
     */
    private HashMap<Integer,Integer> leftIndex;
    
    private ArrayList<ClassRange> rightRanges;
    
    /**
     * Right class 0: glyph ids below glyphCount that no non-zero right class range claims.
     */
    private HashMap<Integer,Integer> rightIndex;
	
	/**
	 * The reader position just past the two class counts, where the first class record begins.
	 */
	private int dataOffset;
    
    /**
     * Set once a full load is requested; after that lookupPair returns 0 without reading, since
     * every pair is already in the map.
     */
    private boolean allLoaded;
	
	KerningSubtableFormat2(KerningTable table) {
		super(table);
	}
	
	public int getFormat(){
        return KerningSubtable.FORMAT_2;
    }
	
	public void readSubtable(TrueTypeFont font, RandomAccessReader reader, int version) throws IOException {
        horizontal=true;
        lookup = new CachedPairLookup(this, reader);
        
        // Steps back over the format word that the caller read, giving the base for every offset.
        int position = reader.getPosition() - 2;
        
        int coverageOffset = reader.readUnsignedShort();
        int valueFormat1 = reader.readUnsignedShort();
        int valueFormat2 = reader.readUnsignedShort();
        int leftClassDefOffset = reader.readUnsignedShort();
        int rightClassDefOffset = reader.readUnsignedShort();
        
        int leftClassCount = reader.readUnsignedShort();
        int rightClassCount = reader.readUnsignedShort();
        
        // Seven ushorts (14 bytes) were read after the format, so coverageOffset is at dataOffset
        // - 14 and valueFormat1 at dataOffset - 12.
        dataOffset = reader.getPosition();
        
        // Requires the x advance bit 0x0004 in the first value format and no second value record;
        // otherwise leftRanges stays null and every lookup answers 0.
        if(leftClassCount > 0 && rightClassCount > 0 && (valueFormat2 == 0) && ((valueFormat1 & 0x0004) > 0)){
        	
        	// 'Coverage' table 
			reader.seek(position + coverageOffset);
            coveredGlyphs = readCoverage(reader);
            
            // left class definition, class 0 only for glyphs listed in the coverage table
            reader.seek(position + leftClassDefOffset);
        	leftRanges = new ArrayList<ClassRange>();
        	// Left class 0 is drawn only from covered glyphs, so a null coverage gives no left
        	// class 0 glyphs.
        	leftIndex = readClassRanges(reader, leftRanges, coveredGlyphs != null ? coveredGlyphs : new ArrayList<Integer>());
            
            // right class definition
            reader.seek(position + rightClassDefOffset);
            rightRanges = new ArrayList<ClassRange>();
        	// null makes every glyph id below glyphCount a right class 0 candidate.
        	rightIndex = readClassRanges(reader, rightRanges, null);
            
        }
        
    }
	
	public int lookupPair(RandomAccessReader reader, int left, int right, boolean loadAll) throws IOException {
    	if(allLoaded) return 0;
		// The flag is set before the scan, so a load that fails with an IOException is not
		// retried.
		if(loadAll) allLoaded = true;
		
		
		if(this.leftRanges == null) {
			this.coveredGlyphs = null;
			return 0;
		}
		int leftRangeCount = leftRanges.size();
		int rightRangeCount = rightRanges.size();
		
		int glyphCount = table.glyphCount;
		// back to the value format, then past the second format and the class definition offsets
		reader.seek(this.dataOffset-12);
		int valueFormat1 = reader.readUnsignedShort();
		reader.readUnsignedShort();
		reader.readUnsignedShort();
		reader.readUnsignedShort();
		
		// number of left and right classes
		int rowCount = reader.readUnsignedShort();
		int colCount = reader.readUnsignedShort();
		
		// Each cell is one value record: the x advance as a signed short, plus a device offset
		// when bit 0x0040 is set. The cells are read in row-major order starting at dataOffset.
		for(int r=0; r < rowCount; r++){
			for(int c=0; c < colCount; c++){
				
				short value = reader.readShort();
				
				if((valueFormat1 & 0x0040) > 0){ // device tables
					reader.readUnsignedShort();
				}
				
				if(value != 0) {
					
					// When both classes are non-zero, every glyph in each left range of class r is
					// paired with every glyph in each right range of class c; a cell where both
					// classes are 0 adds no pairs.
					if( r!= 0 && c != 0) {
						for(int ii = 0; ii < leftRangeCount; ii++) {
							if(r == leftRanges.get(ii).classIndex ) {
								for(int jj = 0; jj < rightRangeCount; jj++) {
									if(c == rightRanges.get(jj).classIndex) {
										
										for(int l = leftRanges.get(ii).firstGlyph; l <= leftRanges.get(ii).lastGlyph; l++) {
											for(int ri = rightRanges.get(jj).firstGlyph; ri <= rightRanges.get(jj).lastGlyph; ri++){
												if(loadAll) {
													lookup.setValue(l, ri, value);
												} else if(l == left && ri == right){
													lookup.setValue(l, ri, value);
													// A single lookup stops at its first match and
													// caches it, leaving the rest of the matrix unread
													// until it is asked for.
													return value;
												}
											}
										}
									}
								}
							}
						}
						
					} else if(r == 0 && c != 0) {
						// row 0: pair the indexed left glyphs with the glyphs of the right class
						for(int l = 0; l < glyphCount; l++) {
							
							// Every glyph id below glyphCount is tested against leftIndex to find
							// the left class 0 glyphs.
							if(this.leftIndex.get(l) != null) {
								
								for(int rc=0; rc < rightRangeCount; rc++) {
									
									if(c == this.rightRanges.get(rc).classIndex) {
										for(int ri = rightRanges.get(rc).firstGlyph; ri <= rightRanges.get(rc).lastGlyph; ri++) {
											if(loadAll) {
												lookup.setValue(l, ri, value);
											} else if (l == left && ri == right) {
												lookup.setValue(l, ri, value);
												return value;
											}
										}
									}
								}
							}
						}
						
					} else if(r != 0 && c == 0) {
						// column 0: pair the glyphs of the left class with the indexed right glyphs
						for(int l=0; l < glyphCount; l++) {
							
							// Here l walks the right glyph ids, so the pairs stored are (li, l).
							if(this.rightIndex.get(l) != null) {
								
								for(int lc=0; lc < leftRangeCount; lc++) {
									
									if(r == this.leftRanges.get(lc).classIndex) {
										for(int li=leftRanges.get(lc).firstGlyph; li <= leftRanges.get(lc).lastGlyph; li++) {
											if(loadAll) {
												lookup.setValue(li, l, value);
											} else if (li == left && l == right) {
												lookup.setValue(li, l, value);
												return value;
											}
										}
									}
								}
							}
						}
					}
				} 
			} // end of points
		} // end of rows
		
		// the requested pair has no kerning, cache it as zero
		lookup.setValue(left, right, 0);
		
		// A miss costs one full matrix scan; the zero cached above then answers later calls for
		// the same pair from the map.
		return 0;
	}
	
	/* the index holds the class 0 glyphs: those of glyphs (all when null) that no range puts in another class */
	private HashMap<Integer, Integer> readClassRanges(RandomAccessReader reader, ArrayList<ClassRange> ranges, ArrayList<Integer> glyphs) throws IOException {
		// Example: candidates 5, 6 and 7 with one range 6-9 in class 2 leave the index holding 5
		// and 7. Ranges of class 0 are still added to ranges but remove nothing.
		HashMap<Integer,Integer> index = new HashMap<Integer,Integer>();
		// only class definition format 2 is supported
		if( reader.readShort() != 2) return index;
		if(glyphs == null) for(int g=0; g < table.glyphCount; g++) index.put(g, 1); // 1 is dummy
		else for(int g : glyphs) index.put(g, 1);
		
		int lookupRecords = reader.readShort();
		
		for(int i=0; i < lookupRecords; i++) {
			
			// Java evaluates arguments left to right, so the fields are read as first glyph, last
			// glyph and then class.
			ClassRange range = new ClassRange(reader.readUnsignedShort(),reader.readUnsignedShort(), reader.readShort());
			ranges.add(range);
			for(int g = range.firstGlyph; range.classIndex != 0 && g <= range.lastGlyph; g++) index.remove(g);
		}
		
		return index;
	}
	
}
