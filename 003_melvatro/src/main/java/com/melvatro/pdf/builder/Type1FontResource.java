/*
 * Builds a font dictionary and creates the objects it points to on the first writeObject call.
 * That call gets the holder's encoding map, whose values are int arrays that start with a CID and
 * a width. The same map then drives the subset byte stream, the CID font with its W widths, and
 * the ToUnicode CMap. The font descriptor links the subset stream to the CID font. Each new object
 * is added to the object store before its objectNumber is read for a reference, and the inherited
 * written flag makes later calls return at once.
 */
package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontEncoding;
import com.melvatro.fonts.FontHolder;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Writes the font as a Type0 composite font with Identity-H encoding. It has one CIDFontType2
 * descendant (CIDFontType0 for CFF outlines), an embedded subset and a ToUnicode CMap.
 */
public class Type1FontResource extends FontResource {

	/**
	 * Chooses which name getFontName returns for BaseFont and FontName in all three dictionaries.
	 */
	private boolean vertical;
	private boolean allGlyphs;

	private final static String IDENTITY = "Identity";
	private final static String ADOBE_REGISTRY = "Adobe";


	public Type1FontResource(ObjectStore objectStore, FontHolder fontType1Custom, boolean vertical, boolean allGlyphs) {
		super(objectStore, fontType1Custom);

		if (fontType1Custom.fontData==null) {
			fontType1Custom.loadFont();
		}
		put("Subtype", new PdfName("Type0"));
		put("BaseFont", new PdfName(fontType1Custom.fontData.getFontName(vertical)));
		put("Encoding", new PdfName("Identity-H"));
		this.vertical = vertical;
		this.allGlyphs = allGlyphs;

	}

	@Override
	public void writeObject(HashMap<PdfObject, PdfIndirectReference> crossRef) throws IOException {
		// The superclass sets this once the font is written, so a second call does not add another
		// set of font objects to the store.
		if (written) {
			return;
		}

		// Raw map from key to int[]{cid, width, ...}. The builders below remove its null values
		// through values(), which deletes those entries from this map itself.
		final HashMap encodingMap = font.getEncodingMap(allGlyphs);
		final PdfStream fontStream = new PdfStream(objectStore);
		objectStore.addObject(fontStream);
		fontStream.setData(font.fontData.getSubsetData(encodingMap));
		// create FontDescriptor
		final PdfDictionary2 fontDescriptor = createFontDescriptor(objectStore, new PdfIndirectReference(fontStream.objectNumber, objectStore));
		objectStore.addObject(fontDescriptor);
		final PdfDictionary2 cidFont = createCIDFont(objectStore, new PdfIndirectReference(fontDescriptor.objectNumber, objectStore), encodingMap);
		if (cidFont != null) {
			objectStore.addObject(cidFont);
			final PdfArray descendants = new PdfArray(objectStore);
			descendants.add(new PdfIndirectReference(cidFont.objectNumber, objectStore));
			put("DescendantFonts", descendants);
		}

		// handle ToUnicode CMap
		final PdfStream toUnicodeCMap = createToUnicodeCMap(objectStore, encodingMap);
		if (toUnicodeCMap != null) {
			objectStore.addObject(toUnicodeCMap);
			put("ToUnicode", new PdfIndirectReference(toUnicodeCMap.objectNumber, objectStore));
		}

		super.writeObject(crossRef);
	}

	public PdfDictionary2 createFontDescriptor(ObjectStore objectStore, final PdfIndirectReference reference) throws IOException {

		final PdfDictionary2 fontDescriptor = new PdfDictionary2(objectStore);
		fontDescriptor.put("Type", new PdfName("FontDescriptor"));
		// Metrics are scaled from font units to the 1000-unit glyph space. For example, ascent
		// 1854 with unitsPerEm 2048 becomes about 905.
		fontDescriptor.put("Ascent", new PdfNumber(font.fontData.metrics.ascent * 1000 / font.fontData.header.unitsPerEm));
		fontDescriptor.put("CapHeight", new PdfNumber(font.fontData.metrics.capHeight * 1000 / font.fontData.header.unitsPerEm));
		fontDescriptor.put("Descent", new PdfNumber(font.fontData.metrics.descent * 1000 / font.fontData.header.unitsPerEm));
		fontDescriptor.put("FontName", new PdfName(font.fontData.getFontName(vertical)));
		fontDescriptor.put("ItalicAngle", new PdfReal((float)font.fontData.italicAngle));
		fontDescriptor.put("StemV", new PdfNumber(80));

		final PdfArray bbox = new PdfArray(objectStore);
		bbox.add(new PdfNumber(font.fontData.header.xMin * 1000 / font.fontData.header.unitsPerEm));
		bbox.add(new PdfNumber(font.fontData.header.yMin * 1000 / font.fontData.header.unitsPerEm));
		bbox.add(new PdfNumber(font.fontData.header.xMax * 1000 / font.fontData.header.unitsPerEm));
		bbox.add(new PdfNumber(font.fontData.header.yMax * 1000 / font.fontData.header.unitsPerEm));
		fontDescriptor.put("FontBBox", bbox);

		if (reference != null) {
			// CFF outlines go under FontFile3 and others under FontFile2, which matches the
			// CIDFontType0/2 choice in createCIDFont.
			if (font.fontData.isCff) {
				fontDescriptor.put("FontFile3", reference);
			} else {
				fontDescriptor.put("FontFile2", reference);
			}
		}

		// Flags use the PDF font descriptor bits: 1 FixedPitch, 4 Symbolic, 32 Nonsymbolic, 64
		// Italic, 1<<18 ForceBold. Exactly one of 4 and 32 is always set. macStyle value 2
		// (italic) maps to 64 and value 1 (bold) maps to ForceBold. A fixed-pitch, nonsymbolic,
		// italic font gives 1|32|64 = 97.
		int flags = 0;
		if (font.fontData.fixedPitch) {
			flags |= 1;
		}
		flags |= font.fontData.symbolic ? 4 : 32;
		if ((font.fontData.header.macStyle & 2) != 0) {
			flags |= 64;
		}

		if ((font.fontData.header.macStyle & 1) != 0) {
			flags |= (1 << 18); //2^18
		}
		fontDescriptor.put("Flags", new PdfNumber(flags));

		return fontDescriptor;
	}

	public PdfDictionary2 createCIDFont(ObjectStore objectStore, final PdfIndirectReference reference, final HashMap<Integer, int[]> encodingMap) throws IOException {
		final PdfDictionary2 cidFont = new PdfDictionary2(objectStore);

		// map values: int[]{cid, glyph width, ...}
		// sort map values by cid
		final Collection values = encodingMap.values();
		// Nulls are removed through the values view, which also removes their keys from
		// encodingMap, so the CMap builder that runs later sees no nulls.
		final Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			if (iterator.next() == null) {
				iterator.remove();
			}
		}
		final int[][] widths = (int[][]) values.toArray(new int[values.size()][]);
		Arrays.sort(widths, new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				return o1[0] - o2[0];
			}
		});

		cidFont.put("Type", new PdfName("Font"));
		cidFont.put("Subtype", new PdfName(font.fontData.isCff ? "CIDFontType0" : "CIDFontType2"));
		cidFont.put("CIDToGIDMap", new PdfName(IDENTITY));
		cidFont.put("BaseFont", new PdfName(font.fontData.getFontName(vertical)));
		cidFont.put("FontDescriptor", reference);
		// DW 1000 is the default width, so entries with width 1000 are left out of W below.
		cidFont.put("DW", new PdfNumber(1000));

		final PdfDictionary2 cidInfo = new PdfDictionary2(objectStore);
		cidInfo.put("Ordering", new PdfString(IDENTITY));
		cidInfo.put("Registry", new PdfString(ADOBE_REGISTRY));
		cidInfo.put("Supplement", new PdfNumber(0));
		cidFont.put("CIDSystemInfo", cidInfo);

		// Starting at -10 makes lastIndex + 1 equal -9, so the first CID that is kept always opens
		// a new run.
		int lastIndex = -10;
		final PdfArray w = new PdfArray(objectStore);
		PdfArray wInfo = null;
		for (int i = 0; i < widths.length; i++) {
			final int[] item = widths[i];
			if (item[1] == 1000) {
				continue;
			}
			// W takes the form [c [w1 w2 ...] ...]. Entries 3:500, 4:600, 7:1000, 8:250 give [3
			// [500 600] 8 [250]]. CID 7 is skipped without updating lastIndex, and 8 is not 4 + 1,
			// so 8 opens a new run.
			if (item[0] != lastIndex + 1) {
				w.add(new PdfNumber(item[0]));
				wInfo = new PdfArray(objectStore);
				w.add((PdfLazyObject) wInfo);
			}
			wInfo.add(new PdfNumber(item[1]));
			lastIndex = item[0];
		}
		// When every width is 1000, W is omitted and DW alone covers all CIDs.
		if (w.size() > 0) {
			cidFont.put("W", w);
		}
		return cidFont;
	}

	public PdfStream createToUnicodeCMap(ObjectStore objectStore, final HashMap<Integer, int[]> encodingMap) throws IOException {
		final Collection values = encodingMap.values();
		final Iterator iterator = values.iterator();
		while (iterator.hasNext()) {
			if (iterator.next() == null) {
				iterator.remove();
			}
		}
		final int[][] beranges = (int[][]) values.toArray(new int[values.size()][]);
		Arrays.sort(beranges, new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				return o1[0] - o2[0];
			}
		});

		// An empty map yields no CMap, and writeObject then adds no ToUnicode entry.
		if (beranges.length == 0) {
			return null;
		}

		final PdfStream cmap = new PdfStream(objectStore);
		// The codespace range covers every two-byte code, as Identity-H does.
		final StringBuilder sb = new StringBuilder()
			.append("/CIDInit /ProcSet findresource begin\n")
			.append("12 dict begin\n")
			.append("begincmap\n")
			.append("/CIDSystemInfo\n")
			.append("<<\n\t/Registry (Adobe)\n")
			.append("\t/Supplement 0\n")
			.append("\t/Ordering (UCS)\n")
			.append(">> def\n")
			.append("/CMapType 2 def\n")
			.append("/CMapName /Adobe-Identity-UCS def\n")
			.append("1 begincodespacerange\n")
			.append("<0000><FFFF>\n")
			.append("endcodespacerange\n");
		// Entries are written in beginbfrange blocks of at most 100, and each block's count is
		// fixed when it opens. With 250 entries the blocks hold 100, 100 and 50.
		int groupLength = 0;
		for (int i = 0; i < beranges.length; i++) {
			if (groupLength == 0) {
				if (i != 0) {
					sb.append("endbfrange\n");
				}
				groupLength = Math.min(100, beranges.length - i);
				sb.append(groupLength).append(" beginbfrange\n");
			}
			groupLength--;
			final int[] each = beranges[i];
			final String first = FontEncoding.toHex(each[0]);
			// Each line maps one code (first to first) to one destination. A four-element entry
			// writes each[3] as eight lowercase hex digits by left-padding: "00000000" + "1f600"
			// has 13 characters, and substring(5) keeps <0001f600>. Other entries use
			// FontEncoding.toHex(each[2]).
			if (each.length == 4) {
				final String last = Integer.toHexString(each[3]);
				final String fv = last.length() < 8 ? ("00000000" + last).substring(last.length()) : last;
				final String str4 = "<" + fv + ">";
				sb.append(first).append(first).append(str4).append("\n");

			} else {
				sb.append(first).append(first)
				.append(FontEncoding.toHex(each[2]))
				.append("\n");
			}
		}
		sb.append("endbfrange\n")
		.append("endcmap\n")
		.append("CMapName currentdict /CMap defineresource pop\n")
		.append("end end\n");

		cmap.setText(sb.toString());
		return cmap;
	}

}
