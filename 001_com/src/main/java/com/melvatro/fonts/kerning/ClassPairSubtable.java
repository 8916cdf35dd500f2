/*
 * Reads a class-based pair adjustment subtable (format 2) and resolves its kerning lazily.
 * readSubtable checks the header, reads the coverage list and both class definitions, and
 * remembers where the class records begin. lookupKerning later seeks back to that spot through the
 * reader held by the ValueCache sink and walks every class pair record. A single-pair lookup stops
 * at the first match and caches the value, or caches 0 on a miss. A full-map pass writes every
 * non-zero pair into the sink and marks the subtable as done. Subtables rejected by the header
 * check keep null ranges and never yield kerning.
 */
package com.melvatro.fonts.kerning;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.util.RandomAccessReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ClassPairSubtable extends PairSubtable {
    /**
     * Set as soon as a full-map pass starts; from then on lookupKerning returns 0 at once and
     * every answer must come from the sink cache.
     */
    private boolean fullyComputed;
    private ArrayList<KerningSubtable.ClassRange> leftRanges;
    /**
     * Keys are the coverage glyphs that no range of the first class definition moves out of class
     * 0; the stored values are always 1 and carry no meaning.
     */
    private HashMap<Integer, Integer> leftClasses;
    private ArrayList<KerningSubtable.ClassRange> rightRanges;
    /**
     * Class 0 right glyphs: every glyph id below the table's glyph count that no range of the
     * second definition assigns to a non-zero class.
     */
    private HashMap<Integer, Integer> rightClasses;
    /**
     * Absolute reader position just past the two class counts, where the class 1 records start;
     * lookupKerning steps back 12 bytes from here to reread the header fields.
     */
    private int classDefOffset;

    ClassPairSubtable(KerningTable table) {
        super(table);
    }

    @Override
    public int format() {
        return 2;
    }

    @Override
    public void readSubtable(TrueTypeFont font, RandomAccessReader reader, int format) throws IOException {
        initialized = true;
        sink = new ValueCache(this, reader);
        // The caller has already consumed the format word, so the origin that all offsets are
        // relative to lies two bytes back.
        int origin = reader.position()-2;
        int coverageOff = reader.readUnsignedShort();
        int valueFormat = reader.readUnsignedShort();
        int valueDefMask = reader.readUnsignedShort();
        int class1DefOffset = reader.readUnsignedShort();
        int class2DefOffset = reader.readUnsignedShort();
        int class1Count = reader.readUnsignedShort();
        int class2Count = reader.readUnsignedShort();
        classDefOffset = reader.position();
        // Only subtables with both class counts positive, a zero second value format and bit 4 set
        // in the first value format are parsed; otherwise the ranges stay null.
        if(class1Count > 0 && class2Count > 0 && valueDefMask == 0 && (valueFormat & 4) > 0) {
            reader.seek(origin+coverageOff);
            coverage = readCoverage(reader);
            reader.seek(origin+class1DefOffset);
            leftRanges = new ArrayList<>();
            // Left class 0 is limited to the coverage glyphs; when the coverage is missing, an
            // empty list gives an empty class 0.
            leftClasses = readClassDef(reader, leftRanges, coverage != null ? coverage : new ArrayList<Integer>());
            reader.seek(origin+class2DefOffset);
            rightRanges = new ArrayList<>();
            // Null means class 0 is drawn from every glyph id, not from a coverage list.
            rightClasses = readClassDef(reader, rightRanges, null);
        }
    }

    @Override
    public int lookupKerning(RandomAccessReader reader, int left, int right, boolean fullMap) throws IOException {
        if(fullyComputed)
            return 0;
        if(fullMap)
            fullyComputed = true;
        if(leftRanges == null) {
            coverage = null;
            return 0;
        }
        int leftRangesCount = leftRanges.size();
        int rightRangesCount = rightRanges.size();
        int gCount = table.glyphCount;
        // 12 bytes before classDefOffset is the first value format field; its 0x40 bit tells
        // whether each record carries an extra word after the value.
        reader.seek(classDefOffset-12);
        int flags = reader.readUnsignedShort();
        reader.readUnsignedShort(); //second value format
        reader.readUnsignedShort(); //class1 definition offset
        reader.readUnsignedShort(); //class2 definition offset
        int class1Count = reader.readUnsignedShort();
        int class2Count = reader.readUnsignedShort();
        // Records are stored row by row, class 1 outer and class 2 inner, and each holds one
        // signed short used as the kerning. Every record, zero or not, must be read to keep the
        // reader aligned.
        for(int class1Record = 0; class1Record < class1Count; class1Record++) {
            for(int class2Record = 0; class2Record < class2Count; class2Record++) {
                short kerning = reader.readShort();
                if((flags & 0x40) > 0)
                    reader.readUnsignedShort();
                if(kerning == 0)
                    continue;
                // When both classes are non-zero, every glyph of each matching left range is
                // paired with every glyph of each matching right range. Example: left range 10..11
                // has class 1 and right range 40..40 has class 3, so record (1,3) with value -50
                // sets both (10,40) and (11,40) to -50. Records where both classes are 0 match
                // neither branch and are ignored.
                if(class1Record != 0 && class2Record != 0) {
                    for(int i = 0; i < leftRangesCount; i++) {
                        if (class1Record == leftRanges.get(i).classIndex) {
                            for (int j = 0; j < rightRangesCount; j++) {
                                if (class2Record == rightRanges.get(j).classIndex) {
                                    for (int lg = leftRanges.get(i).first; lg <= leftRanges.get(i).last; lg++) {
                                        for (int rg = rightRanges.get(j).first; rg <= rightRanges.get(j).last; rg++) {
                                            if (fullMap)
                                                sink.setValue(lg, rg, kerning);
                                            else if (lg == left && rg == right) {
                                                sink.setValue(lg, rg, kerning);
                                                return kerning;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(class1Record == 0 && class2Record != 0) {
                    // Left class 0 pairs each class 0 left glyph, scanning ids from 0 up to the
                    // glyph count, with the glyphs of the right ranges of class class2Record.
                    for(int i = 0; i < gCount; i++) {
                        if(leftClasses.get(i) != null) {
                            for(int j = 0; j < rightRangesCount; j++) {
                                if(class2Record == rightRanges.get(j).classIndex) {
                                    for(int rg = rightRanges.get(j).first; rg <= rightRanges.get(j).last; rg++) {
                                            if(fullMap)
                                                sink.setValue(i, rg, kerning);
                                            else if(i == left && rg == right) {
                                                sink.setValue(i, rg, kerning);
                                                return kerning;
                                            }
                                    }
                                }
                            }
                        }
                    }
                } else if(class1Record != 0 && class2Record == 0) {
                    // The mirror case: class 0 right glyphs, found by scanning all glyph ids, are
                    // paired with the glyphs of the left ranges of class class1Record.
                    for (int i = 0; i < gCount; i++) {
                        if(rightClasses.get(i) != null) {
                            for (int j = 0; j < leftRangesCount; j++) {
                                if(class1Record == leftRanges.get(j).classIndex) {
                                    for (int lg = leftRanges.get(j).first; lg <= leftRanges.get(j).last; lg++) {
                                            if(fullMap)
                                                sink.setValue(lg, i, kerning);
                                            else if(lg == left && i == right) {
                                                sink.setValue(lg, i, kerning);
                                                return kerning;
                                            }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached on a miss and at the end of a full pass; storing 0 lets ValueCache answer this
        // pair again without rereading the records.
        sink.setValue(left, right, 0);
        return 0;
    }

    /** Returns the class 0 glyphs: those of glyphs (all when null) that no range puts in another class. */
    private HashMap<Integer, Integer> readClassDef(RandomAccessReader reader, ArrayList<KerningSubtable.ClassRange> classRanges, ArrayList<Integer> glyphs) throws IOException {
        HashMap<Integer, Integer> classZero = new HashMap<>();
        // Only format 2 (range records) is read; any other format leaves the range list empty and
        // returns an empty map.
        int classFormeat= reader.readShort();
        if(classFormeat != 2)
            return classZero; //expect only 2 format
        // Every candidate glyph starts in class 0 and is removed once a range gives it a non-zero
        // class. Example: with glyph count 5 and ranges 1..2 class 3 and 4..4 class 0, the result
        // holds keys 0, 3 and 4.
        if(glyphs == null)
            for(int g = 0; g < table.glyphCount; g++)
                classZero.put(g, 1);
        else
            for(int g : glyphs)
                classZero.put(g, 1);
        short classRangesCount = reader.readShort();
        for(int i = 0; i < classRangesCount; i++) {
            // Each record is start glyph, end glyph and class; ranges of class 0 are kept in the
            // list too but remove nothing.
            KerningSubtable.ClassRange range = new  KerningSubtable.ClassRange(reader.readUnsignedShort(), reader.readUnsignedShort(), reader.readShort());
            classRanges.add(range);
            for(int g = range.first; range.classIndex != 0 && g <= range.last; g++)
                classZero.remove(g);
        }
        return classZero;
    }
}
