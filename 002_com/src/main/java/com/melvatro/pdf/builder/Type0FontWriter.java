package com.melvatro.pdf.builder;

import com.melvatro.fonts.CMapUtil;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontLayout;
import com.melvatro.fonts.Glyph;
import com.melvatro.pdf.parser.XrefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.XrefEntry;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class Type0FontWriter extends FontResource {
    private static final String IDENTITY_ORDERING = "Identity";

    private static final String ADOBE_REGISTRY = "Adobe";
    private boolean subset;
    private boolean includeAll;

    private boolean writeCidSet;

    private FontCache fontCache;

    public Type0FontWriter(XrefTable xrefTable, FontCache fontCache, FontLayout layout, boolean subset, boolean includeAll, boolean writeCidSet) {
        super(xrefTable, layout);
        if (layout.program == null) {
            layout.load();
        }
        setEntry("Subtype", new PdfName("Type0"));
        setEntry("BaseFont", new PdfName(layout.program.getFontName(layout.fontId, subset)));
        setEntry("Encoding", new PdfName("Identity-H"));
        this.subset = subset;
        this.includeAll = includeAll;
        this.writeCidSet = writeCidSet;
        this.fontCache = fontCache;
    }

    @Override
    public void writeObjects(HashMap<XrefEntry, PdfReference> imgRefs) throws IOException {
        // Repeat calls do nothing once the objects are written.
        if (written) return;

        // Null glyphs are removed from this map during descriptor creation, so the later helpers
        // see a map without nulls.
        HashMap<Integer, Glyph> glyphMap = layout.collectGlyphs(includeAll);

        PdfRawStream fontFile = new PdfRawStream(xrefTable);
        // The font file is registered first so the descriptor can reference its object number. The
        // descriptor is registered in the same way before the descendant font refers to it.
        xrefTable.registerTempObject(fontFile);
        byte[] fontData = layout.program.getFontData(fontCache, glyphMap);
        fontFile.setData(fontData);
        PdfDictionary descriptor = createFontDescriptor(xrefTable, new PdfReference(fontFile.objectNumber, xrefTable));

        xrefTable.registerTempObject(descriptor);

        PdfDictionary descendantFont = createDescendantFont(xrefTable, new PdfReference(descriptor.objectNumber, xrefTable), glyphMap);
        if (descendantFont != null) {
            xrefTable.registerTempObject(descendantFont);

            PdfArray descs = new PdfArray(xrefTable);
            descs.add(new PdfReference(descendantFont.objectNumber, xrefTable));
            setEntry("DescendantFonts", descs);
        }

        PdfRawStream toUnicode = createToUnicode(xrefTable, glyphMap);
        if (toUnicode != null) {
            xrefTable.registerTempObject(toUnicode);
            setEntry("ToUnicode", new PdfReference(toUnicode.objectNumber, xrefTable));
        }
        if (writeCidSet) {
            PdfRawStream cidSet = createCidSet(xrefTable, glyphMap);

            if (cidSet != null) {
                xrefTable.registerTempObject(cidSet);
                descriptor.setEntry("CIDSet", new PdfReference(cidSet.objectNumber, xrefTable));
            }
        }
        super.writeObjects(imgRefs);
    }

    public PdfDictionary createFontDescriptor(XrefTable xrefTable, PdfReference link) throws IOException {
        PdfDictionary descriptor = new PdfDictionary(xrefTable);
        descriptor.setEntry("Type", new PdfName("FontDescriptor"));
        // Font units are scaled to 1000 per em with truncating integer division. For example,
        // ascent 1854 at 2048 units gives 905, and descent -434 gives -211.
        descriptor.setEntry("Ascent", new PdfInteger((layout.program.vertical.ascent * 1000) / layout.program.head.unitsPerEm));
        descriptor.setEntry("CapHeight", new PdfInteger((layout.program.vertical.capHeight * 1000) / layout.program.head.unitsPerEm));
        descriptor.setEntry("Descent", new PdfInteger((layout.program.vertical.descent * 1000) / layout.program.head.unitsPerEm));
        descriptor.setEntry("FontName", new PdfName(layout.program.getFontName(layout.fontId, subset)));
        descriptor.setEntry("ItalicAngle", new PdfReal((float) layout.program.italicAngle));
        descriptor.setEntry("StemV", new PdfInteger(80));
        PdfArray bbox = new PdfArray(xrefTable);
        bbox.add(new PdfInteger((layout.program.head.xMin * 1000) / layout.program.head.unitsPerEm));
        bbox.add(new PdfInteger((layout.program.head.yMin * 1000) / layout.program.head.unitsPerEm));
        bbox.add(new PdfInteger((layout.program.head.xMax * 1000) / layout.program.head.unitsPerEm));
        bbox.add(new PdfInteger((layout.program.head.yMax * 1000) / layout.program.head.unitsPerEm));
        descriptor.setEntry("FontBBox", bbox);

        if (link != null) {
            if (layout.program.cff) {
                descriptor.setEntry("FontFile3", link);
            } else {
                descriptor.setEntry("FontFile2", link);
            }
        }

        // PDF font flags: 1 FixedPitch, 4 Symbolic, 32 Nonsymbolic, 64 Italic, 262144 ForceBold.
        // In the TrueType head macStyle, bit value 2 is italic and 1 is bold.
        int flags = 0;
        if (layout.program.fixedPitch) flags |= 1;
        flags |= layout.program.symbolic ? 4 : 32;
        if ((layout.program.head.macStyle & 2) != 0) flags |= 64;
        if ((layout.program.head.macStyle & 1) != 0) flags |= 262144;

        descriptor.setEntry("Flags", new PdfInteger(flags));
        return descriptor;
    }

    public PdfDictionary createDescendantFont(XrefTable xrefTable, PdfReference link, HashMap<Integer, Glyph> glyphMap) throws IOException {
        PdfDictionary font = new PdfDictionary(xrefTable);
        // Removing through the values view deletes the entry from glyphMap itself.
        Collection<Glyph> tmp = glyphMap.values();
        for (Iterator<Glyph> iterator = tmp.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        Glyph[] glyphs = tmp.toArray(new Glyph[tmp.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });

        // With no glyphs, writeObjects leaves DescendantFonts unset.
        if (glyphs.length == 0) {
            return null;
        }

        font.setEntry("Type", new PdfName("Font"));
        font.setEntry("Subtype", new PdfName("CIDFontType2"));
        // Identity means each CID is used directly as the glyph index.
        font.setEntry("CIDToGIDMap", new PdfName("Identity"));
        font.setEntry("BaseFont", new PdfName(layout.program.getFontName(layout.fontId, subset)));
        font.setEntry("FontDescriptor", link);
        font.setEntry("DW", new PdfInteger(1000));

        PdfDictionary ordering = new PdfDictionary(xrefTable);

        ordering.setEntry("Ordering", new PdfString(IDENTITY_ORDERING));
        ordering.setEntry("Registry", new PdfString(ADOBE_REGISTRY));
        ordering.setEntry("Supplement", new PdfInteger(0));

        font.setEntry("CIDSystemInfo", ordering);

        PdfArray w = new PdfArray(xrefTable);
        PdfArray arr = null;

        // Starting at -10 makes the first counted CID open a new run.
        int last = -10;
        for (int i = 0; i < glyphs.length; i++) {
            Glyph tmpGlyph = glyphs[i];
            // Skipping a glyph breaks the current run, because the next CID's gap becomes 2. For
            // example, CIDs 3,4,5,7 with widths 500,500,1000,600 give W [3 [500 500] 7 [600]].
            if (tmpGlyph.width == 1000) {
                // no change since default width is 1000
                continue;
            }
            int gapSize = tmpGlyph.cid - last;
            if (gapSize != 1) {
                w.add(new PdfInteger(tmpGlyph.cid));
                arr = new PdfArray(xrefTable);
                w.add((PdfObject) arr);
            }
            arr.add(new PdfInteger(tmpGlyph.width));
            last = tmpGlyph.cid;
        }
        if (w.size() > 0)
            font.setEntry("W", w);
        return font;
    }


    private static final byte[] BIT_MASKS = {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

    public PdfRawStream createCidSet(XrefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        PdfRawStream cidset = new PdfRawStream(xrefTable);
        Collection<Glyph> tmp = glyphMap.values();
        for (Iterator<Glyph> iterator = tmp.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        Glyph[] glyphs = tmp.toArray(new Glyph[tmp.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });

        // Unlike the other helpers, an empty map yields an empty stream rather than null, so
        // CIDSet is still set.
        if (glyphs.length == 0) {
            return cidset;
        }

        // The bitmap is sized from the highest CID: a highest CID of 17 needs 3 bytes. For
        // example, CID 10 sets mask 0x20 in byte 1.
        int maxByte = glyphs[glyphs.length - 1].cid;

        byte[] data = new byte[maxByte / 8 + 1];

        for (int i = 0; i < glyphs.length; i++) {
            int cid = glyphs[i].cid;
						/*
						 * get bit position
						 * assuming that bits in octet are numbered from high-order to low-order bits
						 * octet:     7 6 5 4 3 2 1 0
						 * bit number 0 1 2 3 4 5 6 7
						 */
            data[cid / 8] |= BIT_MASKS[cid % 8];
        }
        cidset.setData(data);
        return cidset;
    }

    public PdfRawStream createToUnicode(XrefTable xrefTable, HashMap<Integer, Glyph> glyphMap) throws IOException {
        Collection<Glyph> tmp = glyphMap.values();
        for (Iterator<Glyph> iterator = tmp.iterator(); iterator.hasNext(); ) {
            Glyph glyph = iterator.next();
            if (glyph == null) {
                iterator.remove();
            }
        }
        Glyph[] glyphs = tmp.toArray(new Glyph[tmp.size()]);
        Arrays.sort(glyphs, new Comparator<Glyph>() {
            @Override
            public int compare(Glyph o1, Glyph o2) {
                return o1.cid - o2.cid;
            }
        });

        if (glyphs.length == 0) {
            return null;
        }

        PdfRawStream toUnicode = new PdfRawStream(xrefTable);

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
        // A single codespace range covering the lowest to the highest used CID.
        cmap.append(CMapUtil.toHexCode(glyphs[0].cid) + CMapUtil.toHexCode(glyphs[glyphs.length - 1].cid) + "\n");
        cmap.append("endcodespacerange\n");
        int rest = 0;
        for (int i = 0; i < glyphs.length; i++) {
            if (rest == 0) {
                if (i != 0) {
                    cmap.append("endbfrange\n");
                }
                // A CMap allows at most 100 entries per bfrange block, so 250 glyphs give blocks
                // of 100, 100 and 50.
                rest = Math.min(100, glyphs.length - i);
                cmap.append(rest).append(" beginbfrange\n");
            }
            rest--;
            Glyph tmpGlyph = glyphs[i];

            String incCode = CMapUtil.toHexCode(tmpGlyph.cid);
            if (tmpGlyph.unicode != 0) {
                String shortHex = Integer.toHexString(tmpGlyph.unicode);
                if (shortHex.length() < 8)
                    shortHex = ("00000000" + shortHex).substring((shortHex.length()));
                shortHex = "<" + shortHex + ">";
                cmap.append(incCode).append(incCode).append(shortHex).append("\n");
            } else {
                // With no Unicode value, the glyph name is written as the destination.
                cmap.append(incCode).append(incCode).append(CMapUtil.toLiteral(tmpGlyph.name)).append("\n");
            }
        }
        cmap.append("endbfrange\n");
        cmap.append("endcmap\n");
        cmap.append("CMapName currentdict /CMap defineresource pop\n");
        cmap.append("end end\n");
        toUnicode.setText(cmap.toString());
        return toUnicode;
    }
}
