/*
 * Reads kerning data either from a classic kern table header or from an OpenType GPOS-style table,
 * and turns each supported subtable into a KerningSubtable in one shared list. It then answers
 * kerning queries for adjacent pairs in strings or glyph arrays. One of the two readers must run
 * before queries: until a subtable is added, the list is null, the array queries return null and
 * getPairMap returns an empty map. Pairs for which every active subtable yields zero are cached as
 * packed keys, so later queries skip the subtable scan.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class KerningTable {

    /**
     * Null until the first subtable is read; both readers append to it, so calling both merges
     * their subtables.
     */
    public ArrayList<KerningSubtable> subtables;
    /**
     * Packed pair keys known to give zero kerning; filled lazily by the query methods and never
     * cleared here.
     */
    HashSet<Long> noKerningPairs;
    int glyphCount;

    /**
     * Each subtable is built with a reference to this table.
     */
    public KerningTable(int glyphCount) {
        this.glyphCount = glyphCount;
    }

    /**
     * The reader must sit at the table start, and each subtable must consume exactly its own
     * bytes, because subtables are read back to back.
     */
    public void readSubtables(TrueTypeFont font, RandomAccessReader reader) throws IOException {
        int format = reader.readUnsignedShort();
        // A 32-bit version such as 0x00010000 reads as format 1, followed by a 32-bit subtable
        // count; any format other than 0 or 1 yields no subtables.
        if(format != 0)
            reader.readUnsignedShort(); // skip the low half of the 32-bit version
        int numSubtables = 0;
        if(format == 0)
            numSubtables = reader.readUnsignedShort();
        else if(format == 1)
            numSubtables = (int)reader.readUnsignedInt();
        if(numSubtables > 0) {
            if(subtables == null)
                subtables = new ArrayList<>();
            for(int i = 0; i < numSubtables; i++) {
                KerningSubtable st = new KerningSubtable(this);
                st.readSubtable(font, reader, format);
                subtables.add(st);
            }
        }
    }

    public void readKernTable(TrueTypeFont font, RandomAccessReader reader) throws IOException {
        // Every offset below is relative to this position, directly or through the list it belongs
        // to.
        int tableOrigin = reader.position();
        // Skips the two version fields and the script list offset.
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        int listOfFeaturesOffset = reader.readUnsignedShort();
        int lookupsListOffset = reader.readUnsignedShort();
        // A zero lookup list offset means there is nothing to apply.
        if(lookupsListOffset == 0)
            return;
        ArrayList<Integer> lookups = new ArrayList<>();
        reader.seek(tableOrigin+lookupsListOffset);
        int numOfLookups = reader.readUnsignedShort();
        for(int i = 0; i < numOfLookups; i++)
            lookups.add(reader.readUnsignedShort());
        if(listOfFeaturesOffset <= 0)
            return;
        // A set, so a feature table referenced by several kern records is read only once.
        HashSet<Integer> availableOffsets = new HashSet<>();
        reader.seek(tableOrigin+listOfFeaturesOffset);
        int kernFeatures = reader.readUnsignedShort();
        for(int i = 0; i < kernFeatures; i++) {
            String tag = reader.readString(4);
            int featureOffset = reader.readUnsignedShort();
            if("kern".equals(tag))
                availableOffsets.add(featureOffset);
        }
        Iterator<Integer> iter = availableOffsets.iterator();
        while(iter.hasNext()) {
            // Feature offsets count from the start of the feature list.
            reader.seek(tableOrigin+listOfFeaturesOffset+iter.next());
            reader.readUnsignedShort(); //skip featureParams
            int lookupCount = reader.readUnsignedShort();
            // Duplicate lookup indices within one feature collapse to a single read.
            HashSet<Integer> usedLookups = new HashSet<>();
            for(int i = 0; i < lookupCount; i++)
                usedLookups.add(reader.readUnsignedShort());
            Iterator<Integer> liter = usedLookups.iterator();
            while(liter.hasNext()) {
                int lookupIndex = liter.next();
                // Indices beyond the lookup list are ignored rather than read out of bounds.
                if(lookupIndex < 0 || lookupIndex >= lookups.size())
                    continue;
                // Lookup offsets count from the lookup list; subtable offsets below count from
                // this lookup.
                int lookUp = tableOrigin+lookupsListOffset+lookups.get(lookupIndex);
                reader.seek(lookUp);
                int lookupType = reader.readUnsignedShort();
                reader.readUnsignedShort();//flags
                int subTableCount = reader.readUnsignedShort();
                // Type 2 is pair adjustment and type 9 is extension; other lookup types are passed
                // over.
                if((lookupType == 2 || lookupType == 9) && subTableCount > 0) {
                    HashSet<Integer> subs = new HashSet<>();
                    for(int i = 0; i < subTableCount; i++)
                        subs.add(reader.readUnsignedShort());
                    Iterator<Integer> subsIter = subs.iterator();
                    while(subsIter.hasNext()) {
                        int subt = lookUp + subsIter.next();
                        reader.seek(subt);
                        int subFormat = reader.readUnsignedShort();
                        if(lookupType == 9) {
                            // An extension subtable holds the wrapped lookup type and a 32-bit
                            // offset, counted from the extension subtable itself, to the real
                            // subtable, whose format is then read.
                            int lookupType2 = reader.readUnsignedShort();
                            if(lookupType2 != 2)
                                continue; // only extensions to pair adjustment lookups are handled
                            int toff = (int)reader.readUnsignedInt();
                            reader.seek(subt+toff);
                            subFormat = reader.readUnsignedShort();
                        }
                        KerningSubtable st;
                        // Format 1 lists individual pairs, format 2 uses glyph classes;
                        // readSubtable starts just after the format field.
                        switch(subFormat) {
                            case 1:
                                st  = new PairSubtable(this);
                                st.readSubtable(font, reader, subFormat);
                                if(subtables == null)
                                    subtables = new ArrayList<>();
                                subtables.add(st);
                                break;
                            case 2:
                                st  = new ClassPairSubtable(this);
                                st.readSubtable(font, reader, subFormat);
                                if(subtables == null)
                                    subtables = new ArrayList<>();
                                subtables.add(st);
                                break;
                            default: //subtables of other formats are not supported
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first subtable reporting itself active with a false argument, or null.
     */
    public KerningSubtable findActiveSubtable(){
        if(subtables != null) {
            for(KerningSubtable s : subtables) {
                if (s.isActive(false))
                    return s;
            }
        }
        return null;
    }

    /**
     * Entry i holds the kerning between character i and the next one; the last character is paired
     * with -1.
     */
    public int[] getTextKerning(TrueTypeFont font, String text) {
        int[] res = null;
        // Null for null subtables or text shorter than two characters.
        if(subtables != null && text.length() > 1) {
            char[] glyphs = text.toCharArray();
            int len = glyphs.length;
            res = new int[len];
            for(int i = 0; i < len; i++) {
                char glyph = glyphs[i];
                int rightChar = -1;
                for(int j = i+1; j < len; j++) {
                    char g = glyphs[j];
                    // A char is never negative, so this always picks the immediately following
                    // character.
                    if(g >= 0) {
                        rightChar = g;
                        break;
                    }
                }
                int leftGlyphIndex = font.getGlyphIndex((int) glyph);
                int rightGlyphIndex = font.getGlyphIndex(rightChar);
                // The left index goes above bit 16 and the right index is ORed in, e.g. left 5 and
                // right 7 give 327687; a right value of -1 sign-extends, so every such
                // last-position key is -1.
                long key = ~0L & ((long) leftGlyphIndex << 16 | rightGlyphIndex);
                Long keyL = new Long(key);
                if(noKerningPairs != null && noKerningPairs.contains(keyL))
                    continue;
                // The first active subtable with a nonzero value wins; zero lets later subtables
                // try.
                for(KerningSubtable st : subtables) {
                    if(!st.isActive(false))
                        continue;
                    res[i] = st.getKerning(leftGlyphIndex, rightGlyphIndex);
                    if(res[i] != 0)
                        break;
                }
                // Zero after all subtables, or with none active, is remembered so this pair is
                // skipped next time.
                if(res[i] == 0) {
                    if(noKerningPairs == null)
                        noKerningPairs = new HashSet<>();
                    noKerningPairs.add(keyL);
                }
            }
        }
        return res;
    }

    /**
     * Same as getTextKerning but on glyph indices; negative entries are skipped when finding the
     * right neighbour, yet are still used as left glyphs.
     */
    public int[] getGlyphKerning(TrueTypeFont font, int[] glyphs) {
        int[] res = null;
        if(subtables != null && glyphs.length > 1) {
            int len = glyphs.length;
            res = new int[len];
            for(int i = 0; i < len; i++) {
                int glyph = glyphs[i];
                int rightGlyph = -1;
                for(int j = i+1; j < len; j++) {
                    int g = glyphs[j];
                    if(g >= 0) {
                        rightGlyph = g;
                        break;
                    }
                }
                int leftGlyphIndex = glyph;
                int rightGlyphIndex = rightGlyph;
                long key = ~0L & ((long) glyph << 16 | rightGlyph);
                Long keyL = new Long(key);
                if(noKerningPairs != null && noKerningPairs.contains(keyL))
                    continue;
                for(KerningSubtable st : subtables) {
                    if(!st.isActive(false))
                        continue;
                    res[i] = st.getKerning(leftGlyphIndex, rightGlyphIndex);
                    if(res[i] != 0)
                        break;
                }
                if(res[i] == 0) {
                    if(noKerningPairs == null)
                        noKerningPairs = new HashSet<>();
                    noKerningPairs.add(keyL);
                }
            }
        }
        return res;
    }

    /**
     * Later active subtables overwrite earlier ones for the same key, which differs from the
     * first-nonzero rule of the query methods.
     */
    public HashMap<Long, Integer> getPairMap() {
        HashMap<Long, Integer> res = new HashMap<>();
        if(subtables != null) {
            for(KerningSubtable st : subtables)
                if(st.isActive(false))
                    res.putAll(st.getMap());
        }
        return res;
    }
}
