package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * KerningTable
 *
 * Data as read from the TrueType Kerning Table
 */
public class KerningTable {
	
    /** 1-n sub tables, may be null */
    public ArrayList<KerningSubtable> subtables;
	
	int glyphCount;
    
    /** keeps track of Glyph pairs we know have no kerning. */
    HashSet<Long> missingPairs;
    
    public KerningTable(int glyphCount){
    	this.glyphCount = glyphCount;
    }
    
	/**
	 * read Kerning Subtables
	 * 
	 * @param font Parent font - needed for further tables
	 * @param reader Wraps the font data bytes
	 * @throws IOException
	 */
    public void readSubtables(TrueTypeFont font, RandomAccessReader reader) throws IOException {
        int version = reader.readUnsignedShort();
        if (version != 0) {
            version = (version << 16) | reader.readUnsignedShort();
        }
        
        int numberOfSubtables = 0;
        if (version == 0) {
            // version 0 stores the sub table count as uint16, version 1 as uint32
            numberOfSubtables = reader.readUnsignedShort();
        } else if (version == 1) {
            numberOfSubtables = (int)reader.readUnsignedInt();
        }
        
        if (numberOfSubtables > 0){
 
            if (subtables == null){
                subtables = new ArrayList<KerningSubtable>();
            }
            
            for(int i=0;i<numberOfSubtables;i++){
                KerningSubtable subtable = new KerningSubtable(this);
                subtable.readSubtable(font, reader, version);
                subtables.add( subtable );
            }
        }
        
    }
    
    /** Read Kerning information from the GPOS table, which was introduced in OpenType */
    public void readPairAdjustments(TrueTypeFont font, RandomAccessReader reader) throws IOException {
        
        int gPOSTableOffset = reader.getPosition();
        reader.readUnsignedShort(); // major version
        reader.readUnsignedShort(); // minor version
        reader.readUnsignedShort(); // script list offset
        int featureListOffset = reader.readUnsignedShort();
        int lookupListOffset = reader.readUnsignedShort();
        
        // oi, no lookup table?
        if(lookupListOffset == 0) {
        	return;
        }
        
        ArrayList<Integer> lookupTableOffsets = new ArrayList<Integer>();
        
        int lookBaseposition = gPOSTableOffset + lookupListOffset;
        reader.seek(lookBaseposition);
        
        int lookupCount = reader.readUnsignedShort();
        for(int i=0; i < lookupCount; i++){
        	lookupTableOffsets.add(reader.readUnsignedShort());
        }
        
        if (featureListOffset > 0){
        	
        	reader.seek(gPOSTableOffset + featureListOffset);
            int featureCount = reader.readUnsignedShort();
            HashSet<Integer> tableOffsets = new HashSet<Integer>();
            for(int i=0;i<featureCount;i++){
                String tag = reader.readString(4);
                int featureOffset = reader.readUnsignedShort();
                if("kern".equals(tag)){
                    tableOffsets.add(featureOffset);
                }
            }
            
            for(int off: tableOffsets){
            	reader.seek(gPOSTableOffset + featureListOffset + off);
                reader.readUnsignedShort(); // feature params offset
                int lookupIndexCount = reader.readUnsignedShort();
                HashSet<Integer> lookupIndexes = new HashSet<Integer>();
                for(int i=0;i<lookupIndexCount;i++){
                	lookupIndexes.add(reader.readUnsignedShort());
                }
                
                for(int index: lookupIndexes){
                    if (index < 0 || index >= lookupTableOffsets.size()) {
                        continue;
                    }
                    int lookupRelativeOffset = lookupTableOffsets.get(index);
                    int lookupOffset = gPOSTableOffset + lookupListOffset + lookupRelativeOffset;
                    reader.seek(lookupOffset);
                    
                    // only Pair Adjustment Positioning (lookup type 2) is used
                    int lookupType = reader.readUnsignedShort();
                    reader.readUnsignedShort(); // lookup flag
                    int subTableCount = reader.readUnsignedShort();
                    
                    // extension positioning (lookuptype 9) wraps other lookup types
                    if ((lookupType != 2 && lookupType != 9) || (subTableCount <= 0)) {
                        continue;
                    }
                    
                    HashSet<Integer> subTableOffsets = new HashSet<Integer>();
                    for(int i = 0; i < subTableCount; i++){
                        subTableOffsets.add(reader.readUnsignedShort());
                    }
                    
                    for(int subTableOffset : subTableOffsets){ 
                        subTableOffset = lookupOffset + subTableOffset;
                        reader.seek(subTableOffset);
                        int format = reader.readUnsignedShort();
                        
                        if(lookupType == 9){
                            // We've got an Extension lookup here, with the
                            // next two bytes being "Extension positioning type"
                            // and the following 4 bytes being the offset to the target lookup
                            
                            int extensionType = reader.readUnsignedShort();
                            if(extensionType == 9){
                                // don't allow recursion with extensions
                                continue;
                            }
                            if(extensionType != 2){
                                continue;
                            }
                            int relativeExtensionOffset = (int) reader.readUnsignedInt();
                            subTableOffset = subTableOffset + relativeExtensionOffset;
                            reader.seek(subTableOffset);
                            format = reader.readUnsignedShort();
                        }
                        
                        if(format == 1){
		                	KerningSubtable subTable = new KerningSubtableFormat1(this);
		                	subTable.readSubtable(font, reader, 1);
		                	if(subtables == null){
		                		subtables = new ArrayList<KerningSubtable>();
		                	}
		                	subtables.add(subTable);
		                } else if(format == 2){
		                	KerningSubtable subTable = new KerningSubtableFormat2(this);
		                	subTable.readSubtable(font, reader, 2);
		                	if(subtables == null){
		                		subtables = new ArrayList<KerningSubtable>();
		                	}
		                	subtables.add(subTable);
		                }
                        
                        
                    }
                    
                }
                
            }
        }
    
    }

    /** 
     * Returns the first active sub table (usually there is only one)
     */
    public KerningSubtable getActiveSubtable(){
        
        if (subtables != null){
            for (KerningSubtable subtable: subtables){
                if (subtable.isEnabled(false)){
                    
                    return subtable;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Lookup Kerning for a character pair
     * 
     * @param font - needed for the glyph index lookup
     * @param text
     */
    public int[] getKerningForText(TrueTypeFont font, String text){
    	
    	int pairValues[] = null;
    	if (subtables != null && text.length() > 1 ){
    		
        	char chars[] = text.toCharArray();
        	int len = chars.length;
    		pairValues = new int[len];
        	for (int c = 0; c < len; c++){
        		
        		char c1 = chars[c];
        		int c2 = -1;
        		for (int i = c+1; i < len ; i++){
        			if (chars[i] >= 0){
        				c2 = chars[i];
        				break;
        			}
        		}
        		
        		int leftGlyph = font.getGlyphIndex(c1);
        		int rightGlyph = font.getGlyphIndex(c2);
        		
        		// skip pairs already known to have no kerning
    			if(missingPairs != null && missingPairs.contains(new Long(~0L & ((long)leftGlyph<<16|rightGlyph)))){
    				/* Not in this table! */
    			} else {
	    			for (KerningSubtable subtable: subtables){
	    				if (subtable.isEnabled(false)){
	    					pairValues[c] = subtable.getPairValue(leftGlyph, rightGlyph);
	    					if (pairValues[c] != 0 )
	    						break;
	    				}
	    			}
                
	    			// store pairs that we don't have kerning info for
	    			if(pairValues[c] == 0) {
	    				if(missingPairs == null) missingPairs = new HashSet<Long>();
	    				long pairKey = ((long)leftGlyph<<16) | rightGlyph;
	    				long mask = ~0L;
	    				missingPairs.add(new Long( pairKey & mask)); 
	    			}
    			}
        	}
        	
        }
        
        return pairValues;
    }
    
    public int[] getKerningForGlyphs(TrueTypeFont font, int glyphs[]){
    	
    	int pairValues[] = null;
    	if (subtables != null && glyphs.length > 1 ){
        	
        	int len = glyphs.length;
    		pairValues = new int[len];
        	for (int c = 0; c < len; c++){
        		
        		int g1 = glyphs[c];
        		int g2 = -1;
        		for (int i = c+1; i < len ; i++){
        			if (glyphs[i] >= 0){
        				g2 = glyphs[i];
        				break;
        			}
        		}
        		// skip pairs already known to have no kerning
        		if(missingPairs != null && missingPairs.contains(new Long(~0L & ((long)g1<<16 | g2)))){
        			/* Not in this table! */
        		} else {
        			
        			for (KerningSubtable subtable: subtables){
        				if (subtable.isEnabled(false)){
        					
        					pairValues[c] = subtable.getPairValue(g1, g2);
        					if(pairValues[c] != 0)
        						break;
        				}
        			}
        			// store pairs that we don't have kerning info for
        			if(pairValues[c] == 0) {
        				if(missingPairs == null) missingPairs = new HashSet<Long>();
        				long pairKey = ((long)g1<<16) | g2;
        				long mask = ~0L;
        				missingPairs.add(new Long( pairKey & mask)); 
        			}
        		}
        	}
        	
        }
        
        return pairValues;
    }
    
    /** 
     * Provide Kerning Values for this Font
     */
    public HashMap<Long,Integer> getKerningMap() {
        
        HashMap<Long,Integer> kerningMap = new HashMap<Long,Integer>();
        
        if (subtables != null){
            for (KerningSubtable subtable: subtables){
                if (subtable.isEnabled(false)){
                	kerningMap.putAll(subtable.getPairValues());
                }
            }
        }
        
        return kerningMap;
    }
}
