/*
 * Writes an embedded TrueType or CFF font as a PDF Type 0 composite font with Identity-H encoding.
 * The constructor sets the top-level entries. Then traverse, guarded by written, builds the font
 * file stream, the font descriptor, the descendant CIDFont with its widths, a ToUnicode CMap and,
 * when writeCidSet is set, a CIDSet, adding each object to the cross-reference table before
 * storing a reference to it. Each of the three helpers that take glyphMap removes null values
 * through its values view, which deletes those entries from the caller's map, and then sorts the
 * remaining glyphs by glyph id.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.fonts.Glyph;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.ObjectId;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class Type0FontWriter extends FontDictionary {
    private static final String IDENTITY_ORDERING = "Identity";

    private static final String ADOBE_REGISTRY = "Adobe";
    private boolean subset;
    private boolean includeAll;

    private boolean writeCidSet;

    private FontCache fontCache;

    public Type0FontWriter(CrossRefTable xrefTable, FontCache fontCache, FontCacheEntry layout, boolean subset, boolean includeAll, boolean writeCidSet) {
        super(xrefTable, layout);
        // The font is loaded on demand because the BaseFont name on the next lines comes from the
        // loaded font.
        if (font.font == null) {
            font.load();
        }
        put("Subtype", new PdfName("Type0"));
        put("BaseFont", new PdfName(font.font.getFontName(font.fontName, subset)));
        put("Encoding", new PdfName("Identity-H"));
        this.subset = subset;
        this.includeAll = includeAll;
        this.writeCidSet = writeCidSet;
        this.fontCache = fontCache;
    }

    @Override
    public void traverse(HashMap<ObjectId, PdfReference> imgRefs) throws IOException {
        if (written) return;

        HashMap<Integer, Glyph> glyphMap = font.getGlyphs(includeAll);

        ContentStream fontFile = new ContentStream(xref);
        xref.addNewObject(fontFile);
        byte[] fontData = font.font.buildFontFile(fontCache, glyphMap);
        fontFile.setRawBytes(fontData);
        // The font file goes into the table first because the descriptor stores a reference built
        // from its objectId; likewise, the descriptor is added before the descendant font points
        // at it.
        PdfDictionary2 descriptor = createFontDescriptor(xref, new PdfReference(fontFile.objectId, xref));

        xref.addNewObject(descriptor);

        PdfDictionary2 descendantFont = createDescendantFont(xref, new PdfReference(descriptor.objectId, xref), glyphMap);
        // With no non-null glyphs the descendant font is null and DescendantFonts is left out.
        if (descendantFont != null) {
            xref.addNewObject(descendantFont);

            PdfArray descs = new PdfArray(xref);
            descs.addItem(new PdfReference(descendantFont.objectId, xref));
            put("DescendantFonts", descs);
        }

        ContentStream toUnicode = createToUnicode(xref, glyphMap);
        if (toUnicode != null) {
            xref.addNewObject(toUnicode);
            put("ToUnicode", new PdfReference(toUnicode.objectId, xref));
        }
        if (writeCidSet) {
            // Unlike the other parts, the CIDSet is linked from the descriptor rather than from
            // this dictionary; an empty glyph set still yields a stream, just one with no bitmap.
            ContentStream cidSet = createCidSet(xref, glyphMap);

            if (cidSet != null) {
                xref.addNewObject(cidSet);
                descriptor.put("CIDSet", new PdfReference(cidSet.objectId, xref));
            }
        }
        super.traverse(imgRefs);
    }

    public PdfDictionary2 createFontDescriptor(CrossRefTable xrefTable, PdfReference link) throws IOException {
        PdfDictionary2 descriptor = new PdfDictionary2(xrefTable);
        descriptor.put("Type", new PdfName("FontDescriptor"));
        // Font units are scaled to the 1000-unit glyph space: an ascender of 1854 with 2048 units
        // per em gives about 905.
        descriptor.put("Ascent", new PdfNumber((font.font.metrics.ascender * 1000) / font.font.head.unitsPerEm));
        descriptor.put("CapHeight", new PdfNumber((font.font.metrics.capHeight * 1000) / font.font.head.unitsPerEm));
        descriptor.put("Descent", new PdfNumber((font.font.metrics.descender * 1000) / font.font.head.unitsPerEm));
        descriptor.put("FontName", new PdfName(font.font.getFontName(font.fontName, subset)));
        descriptor.put("ItalicAngle", new PdfReal((float) font.font.italicAngle));
        descriptor.put("StemV", new PdfNumber(80));
        PdfArray bbox = new PdfArray(xrefTable);
        bbox.addItem(new PdfNumber((font.font.head.xMin * 1000) / font.font.head.unitsPerEm));
        bbox.addItem(new PdfNumber((font.font.head.yMin * 1000) / font.font.head.unitsPerEm));
        bbox.addItem(new PdfNumber((font.font.head.xMax * 1000) / font.font.head.unitsPerEm));
        bbox.addItem(new PdfNumber((font.font.head.yMax * 1000) / font.font.head.unitsPerEm));
        descriptor.put("FontBBox", bbox);

        if (link != null) {
            // FontFile3 carries CFF outlines and FontFile2 carries TrueType outlines, as the PDF
            // standard names them.
            if (font.font.cff) {
                descriptor.put("FontFile3", link);
            } else {
                descriptor.put("FontFile2", link);
            }
        }

        // Descriptor flags from the PDF standard: 1 FixedPitch, 4 Symbolic or else 32 Nonsymbolic,
        // 64 Italic from head.macStyle bit 1, and 262144 ForceBold from macStyle bit 0; a
        // fixed-pitch, nonsymbolic italic font gets 1 | 32 | 64 = 97.
        int flags = 0;
        if (font.font.fixedPitch) flags |= 1;
        flags |= font.font.symbolic ? 4 : 32;
        if ((font.font.head.macStyle & 2) != 0) flags |= 64;
        if ((font.font.head.macStyle & 1) != 0) flags |= 262144;

        descriptor.put("Flags", new PdfNumber(flags));
        return descriptor;
    }

    public PdfDictionary2 createDescendantFont(CrossRefTable xrefTable, PdfReference link, HashMap<Integer, Glyph> glyphMap) throws IOException {
        PdfDictionary2 font = new PdfDictionary2(xrefTable);
        Collection<Glyph> glyphValues = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphValues.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        // Sorting by glyph id is what lets the W loop below find runs of consecutive ids.
        Glyph[] glyphs = glyphValues.toArray(new Glyph[glyphValues.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.glyphId - o2.glyphId;
            }
        });

        if (glyphs.length == 0) {
            return null;
        }

        font.put("Type", new PdfName("Font"));
        font.put("Subtype", new PdfName(this.font.font.cff ? "CIDFontType0" : "CIDFontType2"));
        // With an Identity CIDToGIDMap each CID equals its glyph id, which is why glyph ids serve
        // as the codes in W, the CIDSet and ToUnicode.
        font.put("CIDToGIDMap", new PdfName("Identity"));
        font.put("BaseFont", new PdfName(this.font.font.getFontName(this.font.fontName, subset)));
        font.put("FontDescriptor", link);
        font.put("DW", new PdfNumber(1000));

        PdfDictionary2 ordering = new PdfDictionary2(xrefTable);

        ordering.put("Ordering", new PdfString(IDENTITY_ORDERING));
        ordering.put("Registry", new PdfString(ADOBE_REGISTRY));
        ordering.put("Supplement", new PdfNumber(0));

        font.put("CIDSystemInfo", ordering);

        PdfArray w = new PdfArray(xrefTable);
        PdfArray arr = null;

        // Starting last at -10 means that, for any non-negative glyph id, the first glyph that is
        // kept cannot look like the continuation of a run, so it opens a group.
        int last = -10;
        // W is built as "start [w1 w2 ...]" groups over consecutive ids: glyphs 3 (width 500), 4
        // (600), 5 (1000) and 6 (700) give 3 [500 600] 6 [700], because skipping 5 leaves last at
        // 4 and the gap of 2 opens a new group.
        for (int i = 0; i < glyphs.length; i++) {
            Glyph tmpGlyph = glyphs[i];
            if (tmpGlyph.width == 1000) {
                // no change since default width is 1000
                continue;
            }
            int gapSize = tmpGlyph.glyphId - last;
            if (gapSize != 1) {
                w.addItem(new PdfNumber(tmpGlyph.glyphId));
                arr = new PdfArray(xrefTable);
                w.addItem((PdfObject) arr);
            }
            arr.addItem(new PdfNumber(tmpGlyph.width));
            last = tmpGlyph.glyphId;
        }
        // When every glyph is 1000 wide, W is omitted and DW alone covers them.
        if (w.size() > 0)
            font.put("W", w);
        return font;
    }


    /**
     * Masks for bit positions 0 to 7 within a byte, highest-order bit first.
     */
    private static final byte[] BIT_MASKS = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    public ContentStream createCidSet(CrossRefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        ContentStream cidset = new ContentStream(xrefTable);
        Collection<Glyph> glyphValues = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphValues.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        Glyph[] glyphs = glyphValues.toArray(new Glyph[glyphValues.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.glyphId - o2.glyphId;
            }
        });

        // An empty glyph set returns a stream with no bytes set rather than null, so traverse
        // still links it.
        if (glyphs.length == 0) {
            return cidset;
        }

        int maxByte = glyphs[glyphs.length - 1].glyphId;

        // One bit per CID from 0 up to the highest id, rounded up to whole bytes: glyphs 0 and 9
        // give 9 / 8 + 1 = 2 bytes, with cid 0 setting 0x80 in byte 0 and cid 9 setting 0x40 in
        // byte 1.
        byte[] data = new byte[maxByte / 8 + 1];

        for (int i = 0; i < glyphs.length; i++) {
            int cid = glyphs[i].glyphId;
						/*
						 * get bit position
						 * assuming that bits in octet are numbered from high-order to low-order bits
						 * octet:     7 6 5 4 3 2 1 0
						 * bit number 0 1 2 3 4 5 6 7
						 */
            data[cid / 8] |= BIT_MASKS[cid % 8];
        }
        cidset.setRawBytes(data);
        return cidset;
    }

    /**
     * Builds a ToUnicode CMap that maps each glyph id to the Unicode text it stands for; with no
     * glyphs it returns null, and traverse then writes no ToUnicode entry.
     */
    public ContentStream createToUnicode(CrossRefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        Collection<Glyph> glyphValues = glyphMap.values();
        for (Iterator<Glyph> iterator = glyphValues.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        Glyph[] glyphs = glyphValues.toArray(new Glyph[glyphValues.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.glyphId - o2.glyphId;
            }
        });

        if (glyphs.length == 0) {
            return null;
        }

        ContentStream toUnicode = new ContentStream(xrefTable);

        StringBuilder cmap = new StringBuilder();
        cmap.append("/CIDInit /ProcSet findresource begin\n");
        cmap.append("12 dict begin\n");
        cmap.append("begincmap\n");
        cmap.append("/CIDSystemInfo\n");
        cmap.append("<<\n\t/Registry (Adobe)\n");
        cmap.append("\t/Supplement 0\n");
        cmap.append("\t/Ordering (UCS)\n").append(">> def\n");
        cmap.append("/CMapType 2 def\n");
        cmap.append("/CMapName /Adobe-Identity-UCS def\n");
        cmap.append("1 begincodespacerange\n");
        // The codespace spans every two-byte code, as Identity-H does.
        cmap.append("<0000><FFFF>\n");
        cmap.append("endcodespacerange\n");
        // rest counts the entries left in the current block. A block holds at most 100 entries and
        // its count is written before beginbfrange, so 250 glyphs give blocks of 100, 100 and 50.
        int rest = 0;
        for (int i = 0; i < glyphs.length; i++) {
            if (rest == 0) {
                if (i != 0) {
                    cmap.append("endbfrange\n");
                }
                rest = Math.min(100, glyphs.length - i);
                cmap.append(rest).append(" beginbfrange\n");
            }
            rest--;
            Glyph tmpGlyph = glyphs[i];

            // The source start and end are the same hex code, so each bfrange maps exactly one
            // glyph; codePoint takes precedence, and text is used only when codePoint is 0.
            String incCode = TrueTypeFont.toHexCode(tmpGlyph.glyphId);
            if (tmpGlyph.codePoint != 0) {
                // the destination is UTF-16BE: a surrogate pair above the basic plane
                cmap.append(incCode).append(incCode).append(TrueTypeFont.encodeText(new String(Character.toChars(tmpGlyph.codePoint)))).append("\n");
            } else {
                cmap.append(incCode).append(incCode).append(TrueTypeFont.encodeText(tmpGlyph.text)).append("\n");
            }
        }
        cmap.append("endbfrange\n");
        cmap.append("endcmap\n");
        cmap.append("CMapName currentdict /CMap defineresource pop\n");
        cmap.append("end end\n");
        toUnicode.appendContent(cmap.toString());
        return toUnicode;
    }
}
