/*
 * Builds the objects of a composite (Type0) font for writing into a PDF. The constructor sets the
 * top-level entries. Later, addObjects embeds the font program, a font descriptor, one descendant
 * CID font with its widths, a ToUnicode CMap and, when requested, a CIDSet. Each part is
 * registered with the reader before another object refers to it. The three create methods share
 * one glyph map, and each drops null values and sorts the rest by glyph id, so codes, widths and
 * bitmap bits all index glyphs directly.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.fonts.Glyph;
import com.melvatro.fonts.TrueTypeFont;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.obj.ObjectKey;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Type0 font with one CIDFontType2 descendant (CIDFontType0 for CFF outlines), Identity-H
 * encoding and Identity CIDToGIDMap, so every two-byte code is a glyph id.
 */
public class CompositeFontBuilder extends FontBuilder {

	/**
	 * Passed to getFontName every time a name is written, so BaseFont and FontName agree.
	 */
	private boolean subset;
	/**
	 * Forwarded to fontEntry.getGlyphs to choose which glyph map is built.
	 */
	private boolean identityMap;
	private boolean writeCidSet;
	private FontCache fontCache;
	/**
	 * Glyph id g sets BIT_MASKS[g % 8] in its CIDSet byte, most significant bit first, so glyph 0
	 * is 0x80 of byte 0.
	 */
	private static final byte[] BIT_MASKS = {
			(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
			(byte) 0x04, (byte) 0x02, (byte) 0x01};
	private static final String REGISTRY = "Adobe";
	private static final String IDENTITY_ENCODING = "Identity";

	public CompositeFontBuilder(PdfReader reader, FontCache fontCache,
			FontCacheEntry fceData, boolean subset, boolean identityMap,
			boolean writeCidSet) {
		super(reader, fceData);
        // The font must be loaded before getFontName is called below.
        if (fceData.font==null) fceData.load();

		put("Subtype", new PdfName("Type0"));

		put("BaseFont", new PdfName(fceData.font.getFontName(fceData.fontName,
				subset)));
		put("Encoding", new PdfName("Identity-H"));

		this.subset = subset;
		this.identityMap = identityMap;
		this.writeCidSet = writeCidSet;
		this.fontCache = fontCache;

	}

	@Override
	public void addObjects(HashMap<ObjectKey, PdfReference> cross)
			throws IOException {
		// Once written is set, a later call adds nothing more to the reader.
		if (written) return;
		
		// The same map goes to the font-file builder and to every create method, and those methods
		// remove null values from it.
		HashMap<Integer, Glyph> glyphs = fontEntry.getGlyphs(identityMap);

		PdfStream2 fontFileStream = new PdfStream2(reader);
		// The stream is registered first so its object number exists for the descriptor's FontFile
		// reference.
		reader.addNewObject(fontFileStream);
		fontFileStream.setData(fontEntry.font.buildFontFile(fontCache, glyphs));

		PdfDictionary fontDescriptor = createFontDescriptor(reader,
				new PdfReference(fontFileStream.objectNumber, reader));
		reader.addNewObject(fontDescriptor);

		// create a descendant font dict
		PdfDictionary df = createCidFont(reader, new PdfReference(
				fontDescriptor.objectNumber, reader), glyphs);
		// createCidFont returns null when no glyph remains, and then no DescendantFonts entry is
		// written.
		if (df != null) {
			reader.addNewObject(df);
			PdfArray descendantFonts = new PdfArray(reader);
			descendantFonts.add(new PdfReference(df.objectNumber, reader));
			put("DescendantFonts", descendantFonts);
		}

		// reference the toUnicode cmap, if any
		PdfStream2 toUnicodeCmap = createToUnicodeCMap(reader, glyphs);
		if (toUnicodeCmap != null) {
			reader.addNewObject(toUnicodeCmap);
			put("ToUnicode", new PdfReference(toUnicodeCmap.objectNumber,
					reader));
		}

		// reference the cid set, if any
		if (writeCidSet) {
			// With no glyphs, createCidSetStream returns an empty stream rather than null, so
			// CIDSet is still written. The descriptor is already registered, and the entry is
			// added to that same dictionary object.
			PdfStream2 cidSetStream = createCidSetStream(reader, glyphs);
			if (cidSetStream != null) {
				reader.addNewObject(cidSetStream);
				fontDescriptor.put("CIDSet",new PdfReference(cidSetStream.objectNumber,	reader));
			}
		}
		// The superclass step runs last, after every entry of this dictionary is in place.
		super.addObjects(cross);
	}

	public PdfDictionary createFontDescriptor(PdfReader reader,
			PdfReference fontFileRef) throws IOException {
		PdfDictionary fontDescriptor = new PdfDictionary(reader);
		fontDescriptor.put("Type", new PdfName("FontDescriptor"));
		// Metrics are scaled from font units to 1000 units per em, so an ascender of 1854 in a
		// 2048-unit em gives about 905.
		fontDescriptor.put("Ascent", new PdfNumber(
                fontEntry.font.metrics.ascender*1000/fontEntry.font.head.unitsPerEm));
		fontDescriptor.put("CapHeight",
                new PdfNumber(fontEntry.font.metrics.capHeight*1000/fontEntry.font.head.unitsPerEm));
		fontDescriptor.put("Descent", new PdfNumber(
                fontEntry.font.metrics.descender*1000/fontEntry.font.head.unitsPerEm));

		fontDescriptor.put("FontName", new PdfName(
				fontEntry.font.getFontName(fontEntry.fontName, subset)));
		fontDescriptor.put("ItalicAngle", new PdfReal((float)fontEntry.font.italicAngle));
		// StemV is a fixed value and is not read from the font.
		fontDescriptor.put("StemV", new PdfNumber(80));

        PdfArray fontBbox=new PdfArray(reader);

		// FontBBox scales the head table bounds by 1000 per em in the same way, in the order xMin,
		// yMin, xMax, yMax.
		fontBbox.add(new PdfNumber(
                fontEntry.font.head.xMin * 1000 / fontEntry.font.head.unitsPerEm));
		fontBbox.add(new PdfNumber(
                fontEntry.font.head.yMin * 1000 / fontEntry.font.head.unitsPerEm));
		fontBbox.add(new PdfNumber(
                fontEntry.font.head.xMax * 1000 / fontEntry.font.head.unitsPerEm));
		fontBbox.add(new PdfNumber(
                fontEntry.font.head.yMax * 1000 / fontEntry.font.head.unitsPerEm));

		fontDescriptor.put("FontBBox", fontBbox);
		if (fontFileRef != null) {
			// CFF outlines go under FontFile3 and TrueType outlines under FontFile2.
			if (fontEntry.font.cff) {
				fontDescriptor.put("FontFile3", fontFileRef);
			} else {
				fontDescriptor.put("FontFile2", fontFileRef);
			}
		}
		// Descriptor flag bits: 1 FixedPitch, 4 Symbolic or 32 Nonsymbolic (exactly one of these
		// two is set), 64 Italic from macStyle bit 1, and 1<<18 ForceBold from macStyle bit 0. A
		// non-symbolic italic bold font gives 32 + 64 + 262144 = 262240.
		int flags = 0;
		if (fontEntry.font.fixedPitch)
			flags |= 1;
		if (fontEntry.font.symbolic) {
			flags |= 4;
		} else {
			flags |= 32;
		}
		if ((fontEntry.font.head.macStyle & (0x0002)) != 0)
			flags |= 64;
		if ((fontEntry.font.head.macStyle & (0x0001)) != 0)
			flags |= (1 << 18);
		fontDescriptor.put("Flags", new PdfNumber(flags));
		return fontDescriptor;
	}

	public PdfDictionary createCidFont(PdfReader reader,
			PdfReference fontDescriptorRef, HashMap<Integer, Glyph> glyphs)
			throws IOException {
		PdfDictionary font = new PdfDictionary(reader);

		// Removing through the values iterator also deletes those entries from the glyphs map
		// itself.
		java.util.Collection vars = glyphs.values();
		Iterator iter = vars.iterator();
		while (iter.hasNext())
			if (iter.next() == null)
				iter.remove();
		Glyph[] usedGlyphs = (Glyph[]) vars.toArray(new Glyph[vars.size()]);

		// Sorting by glyph id lets the width loop below find runs of consecutive ids.
		Arrays.sort(usedGlyphs, new Comparator<Glyph>() {
			@Override
			public int compare(Glyph a, Glyph b) {
				return a.glyphId - b.glyphId;
			}
		});
		if (usedGlyphs.length == 0) {
			return null;
		}
		font.put("Type", new PdfName("Font"));
		font.put("Subtype", new PdfName(fontEntry.font.cff ? "CIDFontType0" : "CIDFontType2"));
		// Each CID equals the glyph id, which matches the Identity-H codes of the parent font.
		font.put("CIDToGIDMap", new PdfName("Identity"));

		font.put("BaseFont", new PdfName(fontEntry.font.getFontName(
				fontEntry.fontName, subset)));
		font.put("FontDescriptor", fontDescriptorRef);
        // Glyphs of width 1000 match DW and are left out of W.
        font.put("DW", new PdfNumber(1000));

		PdfDictionary cidSystemInfo = new PdfDictionary(reader);
		cidSystemInfo.put("Ordering", new PdfString(IDENTITY_ENCODING));
		cidSystemInfo.put("Registry", new PdfString(REGISTRY));
		cidSystemInfo.put("Supplement", new PdfNumber(0));
		font.put("CIDSystemInfo", cidSystemInfo);

		PdfArray wArray = new PdfArray(reader);
		PdfArray currentWidths = null;
		// Starting at -10 makes the first non-default glyph always open a new group, since no
		// glyph id is -9.
		int lastGlyphIndex = -10;

		for (int i = 0; i < usedGlyphs.length; i++) {
			Glyph glyph = usedGlyphs[i];
			int width = glyph.width;
			// W groups consecutive ids as "first [w1 w2 ...]". For ids 3 (500), 4 (600), 7 (1000)
			// and 8 (700) the result is [3 [500 600] 8 [700]]. Id 7 is skipped, and 8 does not
			// follow 4, so it starts a new group.
			if (width != 1000) {
				if (glyph.glyphId != lastGlyphIndex + 1) {
					wArray.add(new PdfNumber(glyph.glyphId));
					currentWidths = new PdfArray(reader);
					wArray.add(currentWidths);
				}
				currentWidths.add(new PdfNumber(glyph.width));
				lastGlyphIndex = glyph.glyphId;
			}
		}

		if (wArray.size() > 0) {
			font.put("W", wArray);
		}

		return font;
	}

	public PdfStream2 createCidSetStream(PdfReader reader,
			HashMap<Integer, Glyph> glyphs) throws IOException {
		PdfStream2 cidSetStream = new PdfStream2(reader);
		
		java.util.Collection vars = glyphs.values();
		Iterator iter = vars.iterator();
		while (iter.hasNext())
			if (iter.next() == null)
				iter.remove();
		Glyph[] usedGlyphs = (Glyph[]) vars.toArray(new Glyph[vars.size()]);

		Arrays.sort(usedGlyphs, new Comparator<Glyph>() {
			@Override
			public int compare(Glyph a, Glyph b) {
				return a.glyphId - b.glyphId;
			}
		});
		// With no glyphs the stream gets no data but is still returned, unlike the other create
		// methods.
		if (usedGlyphs.length == 0) {
			return cidSetStream;
		}

		// One bit per glyph id up to the highest id, which is last after sorting. A highest id of
		// 10 gives 2 bytes and sets 0x20 in byte 1.
		byte[] cidSet = new byte[(usedGlyphs[usedGlyphs.length - 1].glyphId / 8) + 1];

		for (int i = 0; i < usedGlyphs.length; i++) {
			Glyph glyph = usedGlyphs[i];
			int gID = glyph.glyphId;
			cidSet[gID / 8] |= BIT_MASKS[gID % 8];
		}

		cidSetStream.setData(cidSet);
		
		return cidSetStream;
	}

	public PdfStream2 createToUnicodeCMap(PdfReader reader, HashMap<Integer, Glyph> glyphs)
			throws IOException {
		java.util.Collection vars = glyphs.values();
		Iterator iter = vars.iterator();
		while (iter.hasNext())
			if (iter.next() == null)
				iter.remove();
		Glyph[] usedGlyphs = (Glyph[]) vars.toArray(new Glyph[vars.size()]);

		Arrays.sort(usedGlyphs, new Comparator<Glyph>() {
			@Override
			public int compare(Glyph a, Glyph b) {
				return a.glyphId - b.glyphId;
			}
		});
		if (usedGlyphs.length == 0) {
			return null;
		}
		PdfStream2 toUnicodeCMapStream = new PdfStream2(reader);


		StringBuilder cmap = new StringBuilder();

		cmap.append("/CIDInit /ProcSet findresource begin\n");
		cmap.append("12 dict begin\n");
		cmap.append("begincmap\n");
		cmap.append("/CIDSystemInfo\n");
		cmap.append("<<\n\t/Registry (").append(REGISTRY).append(")\n");
		cmap.append("\t/Supplement 0\n");
		cmap.append("\t/Ordering (UCS)\n");
		cmap.append(">> def\n");
		cmap.append("/CMapType 2 def\n");
		cmap.append("/CMapName /").append(REGISTRY).append("-Identity-UCS").append(" def\n");
		cmap.append("1 begincodespacerange\n");
		// The codespace spans every two-byte code, as Identity-H does.
		cmap.append("<0000><FFFF>").append("\n");
		cmap.append("endcodespacerange\n");

		// print maps in range of 100
		int charactersLeftInSection = 0;
		// Each bfrange section states its count up front, so the count is the smaller of 100 and
		// the glyphs left. For 250 glyphs this gives sections of 100, 100 and 50.
		for (int i = 0; i < usedGlyphs.length; i++) {
			if (charactersLeftInSection == 0) {
				// terminate the previous range
				if (i != 0)
					cmap.append("endbfrange\n");

				// at most 100 mappings per bfrange section
				charactersLeftInSection = Math.min(100, usedGlyphs.length - i);
				cmap.append(charactersLeftInSection).append(" beginbfrange\n");
			}

			charactersLeftInSection--;

			Glyph glyph = usedGlyphs[i];

			// Each entry is a one-code range whose start and end are both this glyph id.
			String gID = TrueTypeFont.toHexCode(glyph.glyphId);
			// When posY is non-zero it replaces the glyph text as the destination, written as
			// eight hex digits: posY 0x1a2 becomes <000001a2>.
			if (glyph.posY != 0) {
				String posY = Integer.toHexString(glyph.posY);
				if (posY.length() < 8) { // Integer 4bytes -> 8hex
					// Left-pads to eight digits by prepending eight zeros and dropping as many
					// leading characters as the hex string has.
					posY = ("00000000" + posY).substring(posY.length());
				}
				posY = "<" + posY + ">";	
				cmap.append(gID).append(gID).append(posY).append("\n");
			} else {
				cmap.append(gID).append(gID).append(
						TrueTypeFont.encodeText(glyph.text)).append("\n");
			}
		}
		// Closes the last section, because the loop closes an earlier section only when a new one
		// starts.
		cmap.append("endbfrange\n");
		cmap.append("endcmap\n");
		cmap.append("CMapName currentdict /CMap defineresource pop\n");
		cmap.append("end end\n");

		String cmapString = cmap.toString();

		
		toUnicodeCMapStream.setContent(cmapString);
		return toUnicodeCMapStream;
	}

}
