/*
 * Reads a pair adjustment subtable that lists explicit glyph pairs (format 1) and caches all of
 * its x kerning values at load time. readSubtable checks the header, expands the coverage table
 * into a glyph list and stores every non-zero pair value in a ValueCache, so lookupKerning has
 * nothing left to read. ValueCache keys each pair as left << 16 | right and answers from that map.
 * On a cache miss it asks the owning subtable's lookupKerning, which is how ClassPairSubtable
 * fills it lazily.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class PairSubtable extends KerningSubtable {

    /**
     * First glyphs of the pairs in coverage order, where entry i owns pair set i; null when the
     * header is rejected or the coverage format or count is unusable.
     */
    protected ArrayList<Integer> coverage;

    PairSubtable(KerningTable table) {
        super(table);
    }

    @Override
    public void readSubtable(TrueTypeFont font, RandomAccessReader reader, int format) throws IOException {
        initialized = true;
        sink = new ValueCache(this, reader);
        int origin = reader.position()-2;
        int coverageOff = reader.readUnsignedShort();
        int valueFormat = reader.readUnsignedShort();
        int valueDefMask = reader.readUnsignedShort();
        int pairSetCount = reader.readUnsignedShort();
        // Value formats 4 and 0x44 are accepted, with nothing for the second glyph; each record is
        // then a glyph id, a signed x value and, for 0x44, one more word.
        if(pairSetCount <= 0 || valueDefMask != 0 || (valueFormat != 4 && valueFormat != 0x44 /*only the x kerning is interesting*/))
            return; //bad subatble -> ignore even coverage
        ArrayList<Integer> pairSets = new ArrayList<>();
        for(int i = 0; i < pairSetCount; i++)
            pairSets.add(reader.readUnsignedShort());
        reader.seek(origin+coverageOff);
        coverage = readCoverage(reader);
        if(coverage != null && coverage.size() > 0) {
            // Pair sets beyond the coverage length, and coverage glyphs without a pair set, are
            // ignored.
            int setCount = Math.min(pairSetCount, coverage.size());
            for(int i = 0; i < setCount; i++) {
                reader.seek(origin+pairSets.get(i));
                int pairValueCount = reader.readUnsignedShort();
                for(int pc = 0; pc < pairValueCount; pc++) {
                    int sGlyph = reader.readUnsignedShort();
                    short val1 = reader.readShort();
                    if(valueFormat == 0x44)
                        reader.readUnsignedShort(); //do not expect the Device/varible objects so far
                    // Zero values are not stored, so such a pair misses the cache and falls
                    // through to lookupKerning, which returns 0.
                    if(val1 != 0)
                        sink.setValue(coverage.get(i), sGlyph, val1);
                }
            }
        }
    }

    @Override
    public int lookupKerning(RandomAccessReader reader, int left, int right, boolean fullMap) throws IOException {
        return 0; //do nothing for pairs cached in totality already
    }

    protected ArrayList<Integer> readCoverage(RandomAccessReader reader) throws IOException {
        ArrayList<Integer> res = null;
        // Format 1 lists glyph ids, while format 2 lists ranges that are expanded here; for
        // example, range 10..12 adds 10, 11 and 12. Other formats or a zero count give null.
        int format = reader.readUnsignedShort();
        int count = reader.readUnsignedShort();
        if(count > 0) {
            switch(format) {
                case 1:
                    res = new ArrayList<>(count);
                    for (int i = 0; i < count; i++)
                        res.add(reader.readUnsignedShort());
                    break;
                case 2:
                    res = new ArrayList<>(count);
                    for(int range = 0; range < count; range++) {
                        int start = reader.readUnsignedShort();
                        int end = reader.readUnsignedShort();
                        reader.readUnsignedShort(); //startCoverageIndex, not used
                        for(int i = start; i <= end; i++)
                            res.add(i);
                    }
                    break;
            }
        }
        return res;
    }

    @Override
    public int format(){ return 1; }

    protected class ValueCache extends KerningSubtable.KerningSink implements  Comparator<int[]> {

        /**
         * Hits include stored zeros, which ClassPairSubtable writes for pairs it has already
         * searched.
         */
        HashMap<Long, Integer> cache = new HashMap<>();
        /**
         * Kept so later lookups can seek into the font data; those lookups move its position.
         */
        RandomAccessReader reader;
        KerningSubtable subtable;

        public ValueCache(KerningSubtable subtable, RandomAccessReader reader) {
            this.subtable = subtable;
            this.reader = reader;
        }

        @Override
        public void load(RandomAccessReader reader) throws IOException {
        }

        @Override
        public void setValue(int left, int right, int v) {
            long key = ~0L & ((long) left << 16 | right);
            cache.put(new Long(key), new Integer(v));
        }

        @Override
        public int getValue(int left, int right) {
            long key = ~0L & ((long) left << 16 | right);
            Integer val = cache.get(new Long(key));
            if(val != null)
                return val.intValue();
            try {
                // A read error counts as no kerning and is not cached.
                return subtable.lookupKerning(reader, left, right, false);
            } catch(IOException ioe) {
                return 0;
            }
        }

        @Override
        public HashMap<Long, Integer> getMap() {
            try {
                // Forces a full pass so every pair is in the cache, then returns the live map
                // itself, which later lookups keep writing to.
                subtable.lookupKerning(reader, 0, 0, true);
            } catch(IOException ioe) {
                //return what we have
            }
            return cache;
        }
    }
}
