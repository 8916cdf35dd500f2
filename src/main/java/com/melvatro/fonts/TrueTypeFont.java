/*
 * Parses an sfnt font held in memory, first turning WOFF or WOFF2 input into plain sfnt bytes and,
 * for a collection, finding the one font picked by the _N suffix. The constructor reads the table
 * directory into a tag-to-location map, then fills the header, names, metrics and character map in
 * a fixed order. Every parse step moves one shared RandomAccessReader over the same byte array, so
 * each step seeks to its table before reading. The results then serve glyph lookup, advance widths
 * in 1/1000 em, lazily loaded kerning, AWT shaping into Glyph objects, hex strings for PDF and the
 * font file to embed.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.fonts.kerning.KerningTable;
import com.melvatro.util.RandomAccessReader;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * TrueType / OpenType font program (.ttf, .otf, a member of a .ttc given as file.ttc_N, and WOFF
 * or WOFF2 files): names, character map, widths, kerning and the font file for embedding.
 */
public class TrueTypeFont {

    /**
     * Fields read from the head table. unitsPerEm keeps 1000 until readHead overwrites it, and
     * every width and kerning value is divided by it.
     */
    public static class Header {
        public int unitsPerEm = 1000, xMin, yMin, xMax, yMax, macStyle, indexToLocFormat;
    }

    /**
     * Vertical metrics in font units. They come from hhea, with the OS/2 typo values used only
     * when hhea gave an ascender of zero; capHeight falls back to the ascender.
     */
    public static class Metrics {
        public int ascender, descender, capHeight;
    }

    public Header head = new Header();
    public Metrics metrics = new Metrics();
    /**
     * Degrees, converted from the 16.16 fixed-point value in the post table; it stays 0 when there
     * is no post table.
     */
    public double italicAngle;
    /**
     * Set when the sfnt tag is 'OTTO'; buildFontFile then returns the whole font and makes no
     * subset.
     */
    public boolean cff;
    public boolean fixedPitch;
    /**
     * Set only when the chosen cmap subtable is platform 3, encoding 0; it turns on the U+F000
     * remapping in mapText.
     */
    public boolean symbolic;

    /** sfnt bytes (a whole collection for .ttc) and the offset of this font's table directory */
    byte[] data;
    /**
     * Zero for a single font. For a collection it is the offset read from the collection header;
     * table offsets in the directory count from the start of data in both cases.
     */
    int tableDirOffset;
    /**
     * Zero-based index parsed from the _N suffix of the URL, or zero when there is no suffix.
     */
    int collectionIndex;
    private String url;
    /**
     * Maps a table tag to {offset, length} as read from the table directory; a missing tag means
     * the font has no such table.
     */
    private HashMap<String, int[]> tables = new HashMap<String, int[]>();
    private String[] familyNames;
    private String subfamilyName;
    private String postScriptName;
    /**
     * Maps a code point to a glyph id. Glyph 0 is never stored, so getGlyphIndex gives the same
     * answer for a code point that is absent and one mapped to glyph 0.
     */
    private HashMap<Integer, Integer> charToGlyph = new HashMap<Integer, Integer>();
    /**
     * Advance per glyph id in font units, filled by readMetrics.
     */
    private int[] advanceWidths;
    private int numGlyphs;
    private KerningTable kerning;
    /**
     * Null until the first getKerning call and again after evict, so it also serves as the flag
     * that kerning has been loaded.
     */
    private RandomAccessReader kerningReader;

    public TrueTypeFont(FontCache fontCache, String url) throws IOException {
        this.url = url;
        String location = url;
        // A collection member is named as the file plus _N: for fonts/a.ttc_2 the index becomes 2
        // and the file read is fonts/a.ttc. The match ignores case, and ttc must be above 0, so a
        // name that begins with .ttc_ is not split.
        int ttc = url.toLowerCase().lastIndexOf(".ttc_");
        if (ttc > 0) {
            collectionIndex = Integer.parseInt(url.substring(ttc + 5));
            location = url.substring(0, ttc + 4);
        }
        data = readBytes(fontCache, location);
        // Twelve bytes is the sfnt header up to the first table record (a 4-byte tag, a 2-byte
        // table count and 6 bytes of search fields), so anything shorter cannot be parsed.
        if (data == null || data.length < 12) throw new IOException("cannot read font " + url);

        // Setting either property below to true in the file cache properties refuses that
        // compressed format; with no cache, no property applies. WOFF2 is tested first, and both
        // branches replace data with converted sfnt bytes before any parsing.
        java.util.Properties props = fontCache == null || fontCache.fileCache == null ? null : fontCache.fileCache.properties;
        if (FontConverter.isWoff2(data)) {
            if (props != null && "true".equalsIgnoreCase(props.getProperty("melvatro.disable.woff2")))
                throw new IOException("WOFF2 is disabled: " + url);
            data = FontConverter.convert(data, true);
        } else if (WoffDecoder.isWoff(data)) {
            if (props != null && "true".equalsIgnoreCase(props.getProperty("melvatro.disable.woff")))
                throw new IOException("WOFF is disabled: " + url);
            data = FontConverter.convert(data, false);
        }

        RandomAccessReader reader = new RandomAccessReader(data);
        int tag = reader.readInt();
        if (tag == 0x74746366) { // 'ttcf'
            // Skips the collection version. numFonts is followed by one 4-byte offset per font, so
            // skipping 4 * index lands on the wanted entry.
            reader.skip(4);
            int numFonts = reader.readInt();
            if (collectionIndex < 0 || collectionIndex >= numFonts)
                throw new IOException("no font " + collectionIndex + " in " + location);
            reader.skip(4 * collectionIndex);
            tableDirOffset = reader.readInt();
            // The member's own table directory begins with the same sfnt tag a single font has, so
            // the tag is read again and checked below.
            reader.seek(tableDirOffset);
            tag = reader.readInt();
        } else if (ttc > 0 && collectionIndex > 0) {
            throw new IOException("not a font collection: " + location);
        }
        if (tag != 0x00010000 && tag != 0x4F54544F && tag != 0x74727565) // 1.0, 'OTTO', 'true'
            throw new IOException("unsupported font format: " + url);
        cff = tag == 0x4F54544F;

        int numTables = reader.readUnsignedShort();
        // Skips searchRange, entrySelector and rangeShift.
        reader.skip(6);
        for (int i = 0; i < numTables; i++) {
            String name = reader.readString(4);
            // Each 16-byte record holds tag, checksum, offset and length; the checksum is skipped
            // and never verified.
            reader.skip(4);
            tables.put(name, new int[]{reader.readInt(), reader.readInt()});
        }
        // Only head, cmap and hmtx are required. name, maxp, post, hhea and OS/2 are read when
        // present and fall back to defaults otherwise.
        if (!tables.containsKey("head") || !tables.containsKey("cmap") || !tables.containsKey("hmtx"))
            throw new IOException("not a usable font: " + url);
        // The order matters: readHead sets numGlyphs from maxp, and readMetrics uses it to size
        // the width array.
        readHead(reader);
        readNames(reader);
        readMetrics(reader);
        readCmap(reader);
    }

    private static byte[] readBytes(FontCache fontCache, String location) throws IOException {
        String path = location;
        if (path.startsWith("file:")) {
            path = path.substring(5);
            if (path.startsWith("//")) path = path.substring(2);
        }
        File f = new File(path);
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        if (fontCache != null && fontCache.fileCache != null) {
            CachedItem item = fontCache.fileCache.getItem(location);
            if (item != null) return item.getBytes(fontCache.fileCache);
        }
        throw new IOException("font not found: " + location);
    }

    /**
     * Moves the reader to the table and returns its offset. When the table is absent it returns -1
     * and leaves the reader where it was, so callers check the result before reading.
     */
    private int seekTable(RandomAccessReader reader, String name) {
        int[] t = tables.get(name);
        if (t == null) return -1;
        reader.seek(t[0]);
        return t[0];
    }

    /**
     * The offsets follow the OpenType head table: unitsPerEm at 18, the bounding box from 36 with
     * macStyle right after it, and indexToLocFormat at 50.
     */
    private void readHead(RandomAccessReader reader) throws IOException {
        int off = seekTable(reader, "head");
        reader.seek(off + 18);
        head.unitsPerEm = reader.readUnsignedShort();
        reader.seek(off + 36);
        head.xMin = reader.readShort();
        head.yMin = reader.readShort();
        head.xMax = reader.readShort();
        head.yMax = reader.readShort();
        head.macStyle = reader.readUnsignedShort();
        reader.seek(off + 50);
        head.indexToLocFormat = reader.readShort();

        // maxp begins with a 4-byte version and then numGlyphs. Without maxp, numGlyphs stays 0
        // and readMetrics falls back to the hhea count.
        if (seekTable(reader, "maxp") >= 0) {
            reader.skip(4);
            numGlyphs = reader.readUnsignedShort();
        }
        int post = seekTable(reader, "post");
        if (post >= 0) {
            // post begins with a 4-byte version and then italicAngle in 16.16 fixed point:
            // 0xFFF40000 reads as -786432, which gives -12.0 degrees.
            reader.skip(4);
            italicAngle = reader.readInt() / 65536.0;
            reader.seek(post + 12);
            // isFixedPitch is a 32-bit field at offset 12, and any nonzero value counts as
            // monospaced.
            fixedPitch = reader.readInt() != 0;
        }
    }

    /**
     * Collects family names (name ID 1), the subfamily (ID 2) and the PostScript name (ID 6). Only
     * Unicode or Windows records (decoded as UTF-16BE) and Macintosh encoding 0 records are used;
     * other platforms are skipped.
     */
    private void readNames(RandomAccessReader reader) throws IOException {
        int off = seekTable(reader, "name");
        LinkedHashSet<String> families = new LinkedHashSet<String>();
        if (off >= 0) {
            reader.skip(2);
            int count = reader.readUnsignedShort();
            // The third header field is the offset of string storage, relative to the start of the
            // table.
            int strings = off + reader.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                // Records are 12 bytes each after a 6-byte header. The code seeks to each record
                // because reading a string moves the reader into string storage.
                reader.seek(off + 6 + i * 12);
                int platform = reader.readUnsignedShort();
                int encoding = reader.readUnsignedShort();
                int language = reader.readUnsignedShort();
                int nameId = reader.readUnsignedShort();
                int length = reader.readUnsignedShort();
                int offset = reader.readUnsignedShort();
                if (nameId != 1 && nameId != 2 && nameId != 6) continue;
                String value;
                reader.seek(strings + offset);
                if (platform == 3 || platform == 0) {
                    byte[] b = new byte[length];
                    reader.readFully(b);
                    value = new String(b, "UTF-16BE");
                } else if (platform == 1 && encoding == 0) {
                    value = reader.readString(length);
                } else continue;
                if (value == null || value.trim().length() == 0) continue;
                value = value.trim();
                // Macintosh records count as English only for language 0, Unicode-platform records
                // always count, and Windows records count only for language 0x409.
                boolean english = platform == 1 ? language == 0 : (platform == 0 || language == 0x409);
                // Family names keep the order they were first seen in, and the set drops
                // duplicates. The first subfamily found is kept unless an English Windows record
                // replaces it, so the last such record wins. The first PostScript name is kept.
                if (nameId == 1) families.add(value);
                else if (nameId == 2 && (subfamilyName == null || english && platform == 3)) subfamilyName = value;
                else if (nameId == 6 && postScriptName == null) postScriptName = value;
            }
        }
        // With no usable family name, the file name up to its first dot is used: for
        // fonts/My.Font.ttf that is My.
        if (families.isEmpty()) {
            String n = new File(url).getName();
            families.add(n.indexOf('.') > 0 ? n.substring(0, n.indexOf('.')) : n);
        }
        familyNames = families.toArray(new String[families.size()]);
        if (subfamilyName == null) subfamilyName = "Regular";
    }

    /**
     * The hhea table gives ascender and descender at offset 4, and numberOfHMetrics at offset 34
     * (4 + 2 + 2 + 26 bytes in).
     */
    private void readMetrics(RandomAccessReader reader) throws IOException {
        int numberOfHMetrics = 0;
        if (seekTable(reader, "hhea") >= 0) {
            reader.skip(4);
            metrics.ascender = reader.readShort();
            metrics.descender = reader.readShort();
            reader.skip(26);
            numberOfHMetrics = reader.readUnsignedShort();
        }
        metrics.capHeight = metrics.ascender;
        int os2 = seekTable(reader, "OS/2");
        if (os2 >= 0) {
            // The OS/2 version is read first; sTypoAscender and sTypoDescender sit at offset 68.
            int version = reader.readUnsignedShort();
            reader.seek(os2 + 68);
            int typoAscender = reader.readShort();
            int typoDescender = reader.readShort();
            if (metrics.ascender == 0) {
                metrics.ascender = typoAscender;
                metrics.descender = typoDescender;
            }
            metrics.capHeight = metrics.ascender;
            // sCapHeight at offset 88 exists only from version 2 and only in a table at least 90
            // bytes long. A zero or negative value keeps the ascender as cap height.
            if (version >= 2 && tables.get("OS/2")[1] >= 90) {
                reader.seek(os2 + 88);
                int cap = reader.readShort();
                if (cap > 0) metrics.capHeight = cap;
            }
        }
        if (numGlyphs == 0) numGlyphs = numberOfHMetrics;
        // hmtx stores numberOfHMetrics pairs of advance and side bearing, and later glyphs repeat
        // the last advance: with 3 metrics and 5 glyphs the array is a0, a1, a2, a2, a2. With
        // neither hhea nor maxp the array is empty and every advance is 0.
        advanceWidths = new int[Math.max(numGlyphs, numberOfHMetrics)];
        seekTable(reader, "hmtx");
        int last = 0;
        for (int i = 0; i < advanceWidths.length; i++) {
            if (i < numberOfHMetrics) {
                last = reader.readUnsignedShort();
                // Skips the left side bearing.
                reader.skip(2);
            }
            advanceWidths[i] = last;
        }
    }

    private void readCmap(RandomAccessReader reader) throws IOException {
        int off = seekTable(reader, "cmap");
        reader.skip(2);
        int count = reader.readUnsignedShort();
        int best = -1, bestRank = 0;
        for (int i = 0; i < count; i++) {
            int platform = reader.readUnsignedShort();
            int encoding = reader.readUnsignedShort();
            int offset = reader.readInt();
            // The ranks are: 6 for Windows full Unicode (3,10), 5 for Unicode-platform encodings 4
            // and up, 4 for Windows BMP (3,1), 3 for other Unicode-platform encodings, 2 for
            // Windows symbol (3,0) and 1 for Macintosh (1,0). Platform 0 encoding 5 ranks 0 and is
            // never picked. On a tie the earlier record stays, and offsets are relative to the
            // start of the cmap table.
            int rank = platform == 3 && encoding == 10 ? 6 : platform == 0 && encoding >= 4 && encoding != 5 ? 5
                    : platform == 3 && encoding == 1 ? 4 : platform == 0 && encoding != 5 ? 3
                    : platform == 3 && encoding == 0 ? 2 : platform == 1 && encoding == 0 ? 1 : 0;
            if (rank > bestRank) {
                bestRank = rank;
                best = off + offset;
            }
        }
        // If no record ranks above 0, there is no subtable this parser can decode.
        if (best < 0) throw new IOException("no usable cmap in " + url);
        symbolic = bestRank == 2;
        reader.seek(best);
        int format = reader.readUnsignedShort();
        if (format == 0) {
            // Format 0 is a 256-entry byte array after the length and language fields.
            reader.skip(4);
            for (int c = 0; c < 256; c++) put(c, reader.readUnsignedByte());
        } else if (format == 4) {
            reader.skip(4);
            // Format 4 stores segCount times 2. Its four parallel arrays follow at fixed steps:
            // endCode starts 14 bytes into the subtable, and a 2-byte pad sits before startCode.
            int segCount = reader.readUnsignedShort() / 2;
            int ends = best + 14, starts = ends + 2 * segCount + 2, deltas = starts + 2 * segCount, ranges = deltas + 2 * segCount;
            for (int s = 0; s < segCount; s++) {
                int end = reader.peekUnsignedShortBE(ends + 2 * s);
                int start = reader.peekUnsignedShortBE(starts + 2 * s);
                int delta = reader.peekUnsignedShortBE(deltas + 2 * s);
                int rangeOffset = reader.peekUnsignedShortBE(ranges + 2 * s);
                // The c != 0xFFFF guard skips the last segment, which ends at 0xFFFF.
                for (int c = start; c <= end && c != 0xFFFF; c++) {
                    int g;
                    // With idRangeOffset 0 the glyph is the code plus delta modulo 65536: code
                    // 0x41 with delta 0xFFE3 gives 0x24.
                    if (rangeOffset == 0) g = (c + delta) & 0xFFFF;
                    else {
                        // A nonzero idRangeOffset counts from the position of its own entry, plus
                        // two bytes per code above start. A 0 found there stays 0, meaning no
                        // glyph; any other value gets delta added.
                        int at = ranges + 2 * s + rangeOffset + 2 * (c - start);
                        g = reader.peekUnsignedShortBE(at);
                        if (g != 0) g = (g + delta) & 0xFFFF;
                    }
                    put(c, g);
                }
            }
        } else if (format == 6) {
            reader.skip(4);
            // Format 6 maps a dense run of entryCount codes starting at firstCode.
            int first = reader.readUnsignedShort();
            int n = reader.readUnsignedShort();
            for (int i = 0; i < n; i++) put(first + i, reader.readUnsignedShort());
        } else if (format == 12) {
            // After the format field, format 12 has a reserved field, a 4-byte length and a 4-byte
            // language.
            reader.skip(10);
            int groups = reader.readInt();
            for (int i = 0; i < groups; i++) {
                int start = reader.readInt(), end = reader.readInt(), glyph = reader.readInt();
                // Each group maps consecutive codes to consecutive glyphs. The bounds stop at
                // U+10FFFF and keep c from wrapping negative.
                for (int c = start; c <= end && c >= 0 && c <= 0x10FFFF; c++) put(c, glyph + c - start);
            }
        } else throw new IOException("unsupported cmap format " + format + " in " + url);
    }

    private void put(int c, int glyph) {
        // A later entry for the same code replaces an earlier one.
        if (glyph != 0) charToGlyph.put(c, glyph);
    }

    //--- names

    public String[] getFamilyNames() {
        return familyNames;
    }

    public String getSubfamilyName() {
        return subfamilyName;
    }

    /**
     * PostScript name for the PDF BaseFont; a subset gets a six-letter tag made from the name.
     */
    public String getFontName(String name, boolean subset) {
        // Uses the given name when the name table had no ID 6 entry. It then keeps only printable
        // ASCII other than space and the listed delimiters, so My Font (Bold) becomes MyFontBold.
        String base = postScriptName != null ? postScriptName : name;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            if (c > ' ' && c < 127 && "()<>[]{}/%#".indexOf(c) < 0) sb.append(c);
        }
        if (!subset) return sb.toString();
        // The tag is six base-26 digits of the name's hash, least significant first, written as A
        // to Z. String.hashCode is fixed by the language, so the same name always gets the same
        // tag, and Math.abs turns a negative remainder into a letter too.
        int h = sb.toString().hashCode();
        StringBuilder tag = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            tag.append((char) ('A' + Math.abs(h % 26)));
            h /= 26;
        }
        return tag + "+" + sb;
    }

    //--- character map

    public int getGlyphIndex(int codePoint) {
        Integer g = charToGlyph.get(codePoint);
        // An unmapped code point gives 0, the glyph TrueType reserves for missing characters.
        return g == null ? 0 : g.intValue();
    }

    public int[] mapChars(String str) {
        // Works per code point, so a surrogate pair becomes one glyph id.
        return mapCodePoints(str.codePoints().toArray());
    }

    public int[] mapCodePoints(int[] codePoints) {
        int[] glyphs = new int[codePoints.length];
        for (int i = 0; i < codePoints.length; i++) glyphs[i] = getGlyphIndex(codePoints[i]);
        return glyphs;
    }

    public boolean isSymbolFont() {
        return symbolic;
    }

    /**
     * Symbol fonts keep their glyphs at U+F000 + code; characters the font lacks are moved there.
     */
    public String mapText(String text) {
        // For a symbol font, 'A' (0x41) that the font maps only as 0xF041 is rewritten to U+F041.
        // Characters mapped directly, or at 0x100 and above, stay as they are.
        if (!symbolic || text == null) return text;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < 0x100 && !charToGlyph.containsKey((int) chars[i]) && charToGlyph.containsKey(chars[i] | 0xF000))
                chars[i] |= 0xF000;
        }
        return new String(chars);
    }

    public boolean hasCharSubstitution() {
        return symbolic;
    }

    public String substituteChars(String text) {
        return mapText(text);
    }

    public boolean isEnabled() {
        return hasCharSubstitution();
    }

    public Character.UnicodeBlock[] getUnicodeBlocks() {
        LinkedHashSet<Character.UnicodeBlock> blocks = new LinkedHashSet<Character.UnicodeBlock>();
        for (Integer c : charToGlyph.keySet()) {
            // Only BMP code points are tested. The blocks follow the map's iteration order,
            // without duplicates.
            if (c > 0xFFFF) continue;
            Character.UnicodeBlock b = Character.UnicodeBlock.of(c.intValue());
            if (b != null) blocks.add(b);
        }
        return blocks.toArray(new Character.UnicodeBlock[blocks.size()]);
    }

    public boolean hasSurrogateBlocks() {
        for (Integer c : charToGlyph.keySet())
            if (c > 0xFFFF) return true;
        return false;
    }

    //--- widths and kerning

    /** advance width of a glyph in 1/1000 em */
    public int getGlyphWidth(int glyph) {
        // Rounds the scaled advance: 1229 units at 2048 per em is 600.1, which gives 600.
        return Math.round(advance(glyph));
    }

    private float advance(int glyph) {
        if (advanceWidths.length == 0) return 0;
        // Glyph ids past the end of the array take the last width, as in the hmtx rule; 1024 units
        // at 2048 per em gives 500.0.
        return advanceWidths[glyph < advanceWidths.length ? glyph : advanceWidths.length - 1] * 1000f / head.unitsPerEm;
    }

    /**
     * @return the width of the text in 1/1000 of the font size
     */
    public float getStringWidth(FontCache fontCache, String text, Font font) {
        if (text == null || text.length() == 0) return 0;
        // With complex-script support and an AWT font, the width is the shaped position after the
        // last glyph divided by the font size: an end position of 6 at size 12 gives 500.
        // Otherwise the nominal advances are summed, and kerning is added when it is turned on.
        if (fontCache != null && fontCache.supportComplexScripts() && font != null) {
            GlyphVector gv = layout(text, font);
            return (float) (gv.getGlyphPosition(gv.getNumGlyphs()).getX() * 1000 / font.getSize2D());
        }
        float w = 0;
        int[] glyphs = mapChars(text);
        for (int g : glyphs) w += advance(g);
        if (fontCache != null && fontCache.isApplyKerning()) {
            int[] kern = getKerning(text);
            if (kern != null) for (int k : kern) w += k;
        }
        return w;
    }

    /**
     * Kerning after each character in 1/1000 em, null when the font has no kerning.
     */
    public int[] getKerning(String text) {
        // Loaded on first use with a reader of its own over data. The kern table is tried first,
        // and GPOS only when kern yielded no subtables; any exception while reading leaves kerning
        // off until evict.
        if (kerningReader == null) {
            kerningReader = new RandomAccessReader(data);
            kerning = new KerningTable(numGlyphs);
            try {
                if (seekTable(kerningReader, "kern") >= 0) kerning.readSubtables(this, kerningReader);
                if (kerning.subtables == null && seekTable(kerningReader, "GPOS") >= 0)
                    kerning.readPairAdjustments(this, kerningReader);
            } catch (Exception e) {
                kerning.subtables = null;
            }
        }
        if (kerning.subtables == null) return null;
        int[] kern = kerning.getKerningForText(this, text);
        if (kern == null) return null;
        boolean any = false;
        for (int i = 0; i < kern.length; i++) {
            // Converts font units to 1/1000 em: -82 at 2048 per em gives -40. An all-zero result
            // is returned as null.
            kern[i] = Math.round(kern[i] * 1000f / head.unitsPerEm);
            any |= kern[i] != 0;
        }
        return any ? kern : null;
    }

    public void evict() {
        // Only kerning is dropped; the next getKerning reads it again from data, while names, cmap
        // and widths stay.
        kerning = null;
        kerningReader = null;
    }

    //--- glyphs

    private static GlyphVector layout(String text, Font font) {
        // The render context has no transform, antialiasing off and fractional metrics on, so
        // positions are not rounded to whole pixels.
        return font.layoutGlyphVector(new FontRenderContext(null, false, true), text.toCharArray(), 0,
                text.length(), FontCache.isRtlScript(text) ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT);
    }

    /**
     * Shapes the text with the AWT font (ligatures, contextual forms, kerning); adjustment holds the TJ
     * adjustment before each glyph in 1/1000 em.
     */
    public Glyph[] getGlyphs(String text, Font font) throws FontFormatException, IOException {
        if (font == null || text == null) return null;
        GlyphVector gv = layout(text, font);
        int n = gv.getNumGlyphs();
        Glyph[] glyphs = new Glyph[n];
        // scale turns AWT positions at the font's size into 1/1000 em. advances is the nominal pen
        // position, and adjustments is the sum of the adjustments already given out.
        float advances = 0, adjustments = 0, scale = 1000f / font.getSize2D();
        for (int i = 0; i < n; i++) {
            Glyph g = new Glyph();
            g.glyphId = gv.getGlyphCode(i);
            g.width = getGlyphWidth(g.glyphId);
            float actual = (float) gv.getGlyphPosition(i).getX() * scale;
            // The adjustment makes the nominal position, minus the earlier adjustments, match the
            // shaped one: if the first glyph is 500 wide and the second is shaped at 480, the
            // second gets 20, which in a TJ array moves it 20 units left.
            g.adjustment = Math.round(advances - actual - adjustments);
            adjustments += g.adjustment;
            advances += g.width;
            // A glyph's text runs from its character index to the nearest larger character index
            // among all glyphs, or to the end of the string. For a ligature of f and i followed by
            // a glyph at index 2, the text is fi.
            int from = gv.getGlyphCharIndex(i), to = text.length();
            for (int j = 0; j < n; j++) {
                int ci = gv.getGlyphCharIndex(j);
                if (ci > from && ci < to) to = ci;
            }
            g.text = text.substring(from, to);
            g.text.codePoints().forEach(g::addChar);
            glyphs[i] = g;
        }
        return glyphs;
    }

    /**
     * Glyphs for the used characters plus the shaped glyphs, keyed by glyph id.
     */
    public HashMap<Integer, Glyph> mapGlyphs(String chars, HashSet<Glyph> shaped, boolean importantOnly) {
        HashMap<Integer, Glyph> map = new HashMap<Integer, Glyph>();
        // Character-based entries are added first, so a shaped glyph with the same id is ignored.
        // When two characters share a glyph id, the earlier one sets codePoint, and unmapped
        // characters (id 0) are left out.
        if (chars != null) chars.codePoints().forEach(c -> {
            int id = getGlyphIndex(c);
            if (id == 0 || map.containsKey(id)) return;
            Glyph g = new Glyph();
            g.glyphId = id;
            g.width = getGlyphWidth(id);
            g.codePoint = c;
            g.addChar(c);
            map.put(id, g);
        });
        if (shaped != null) for (Glyph g : shaped)
            if (g != null && !map.containsKey(g.glyphId)) map.put(g.glyphId, g);
        return map;
    }

    /**
     * The font file to embed: the glyphs in the map (with the composite parts they use) and the
     * tables a PDF viewer needs. CFF-based fonts are embedded whole.
     */
    public byte[] buildFontFile(FontCache fontCache, HashMap<Integer, Glyph> glyphs) throws IOException {
        // With no glyph map the whole data is returned too, and for a collection member that is
        // the whole collection.
        if (cff || glyphs == null) return data;
        // tableDirOffset lets the subsetter find this member's table directory inside a
        // collection.
        return new TrueTypeSubsetter(url, new RandomAccessReader(data), glyphs, tableDirOffset, false).subset();
    }

    //--- PDF encoding

    public String encodeHex(String text) {
        StringBuilder sb = new StringBuilder();
        for (int g : mapChars(text)) sb.append(glyphToHex(g));
        return sb.toString();
    }

    public static String glyphToHex(int glyph) {
        // Masks to 16 bits and pads to four upper-case hex digits: glyph 42 gives 002A.
        String hex = Integer.toHexString(glyph & 0xFFFF).toUpperCase();
        return "0000".substring(hex.length()) + hex;
    }

    public static String toHexCode(int code) {
        return "<" + glyphToHex(code) + ">";
    }

    /** UTF-16BE hex string for a ToUnicode CMap */
    public static String encodeText(String text) {
        StringBuilder sb = new StringBuilder("<");
        // Works per UTF-16 char, so a supplementary character is written as its two surrogate
        // units; A gives <0041>.
        if (text != null) for (int i = 0; i < text.length(); i++) sb.append(glyphToHex(text.charAt(i)));
        return sb.append(">").toString();
    }

    @Override
    public String toString() {
        // The URL as given, including any _N suffix.
        return url;
    }
}
