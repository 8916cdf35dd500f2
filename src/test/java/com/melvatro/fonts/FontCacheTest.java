/*
 * Checks FontCache against independent readings of the same font. A TrueType file is written into
 * a shared temporary directory and indexed once. Each test then builds a fresh cache over that
 * directory, or over none to get built-in Type1 metrics, and compares widths, kerning, subsets,
 * ToUnicode maps and a WOFF copy with values read straight from the font tables or from AWT.
 * indexFontDir sets the static directory and font bytes before any test runs, and tests that add
 * files put them in that same directory.
 */
package com.melvatro.fonts;

import com.melvatro.cache.FileCache;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Fonts found through a font directory (as useTTF registers them), the built-in Type1 fonts, and a
 * WOFF font registered as by CSS @font-face.
 */
class FontCacheTest {

    /**
     * Being static, this is one directory for the whole class, so the index, the WOFF copy and the
     * HTML page sit together and relative names resolve between them.
     */
    @TempDir
    static Path dir;
    /**
     * The unmodified font bytes, kept so tests can read its tables and compare subset sizes with
     * it.
     */
    static byte[] ttf;

    @BeforeAll
    static void indexFontDir() throws Exception {
        ttf = FontConverterTest.ttf();
        // The font must be on disk before the properties file is generated, or the index would
        // list nothing to find.
        Files.write(dir.resolve("DejaVuSans.ttf"), ttf);
        FontCache.generateFontPropertiesFile(dir.toString(), (String) null);
    }

    static FontCache cache(String[] dirs, boolean kerning) throws Exception {
        // Passing dirs != null lets a null array build a cache without font directories, which the
        // Type1 test uses to reach the built-in fonts.
        return new FontCache(new FileCache(null, "./", null, new Properties(), (short) 0), dirs, dirs != null, false, kerning);
    }

    static int[] awtGlyphs(String text) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(dir.toFile(), "DejaVuSans.ttf"));
        // AWT maps the same file on its own, giving reference glyph indices; asking for
        // text.length() codes assumes one glyph per character, as plain Latin text gives.
        return f.createGlyphVector(new FontRenderContext(null, false, false), text).getGlyphCodes(0, text.length(), null);
    }

    @Test
    void indexedFontMeasuresTextWithItsHmtxWidths() throws Exception {
        FontCacheEntry entry = cache(new String[]{dir.toString()}, false).getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 10f, "Hello");
        assertTrue(entry.isUnicode());
        Map<String, byte[]> t = FontConverterTest.tables(ttf);
        ByteBuffer hmtx = ByteBuffer.wrap(t.get("hmtx"));
        float units = 0;
        // Each hmtx long metric is 4 bytes, an unsigned advance then a side bearing, so glyph g's
        // advance starts at 4 * g and is masked to read it unsigned.
        for (int g : awtGlyphs("Hello")) units += hmtx.getShort(4 * g) & 0xFFFF;
        // Offset 18 of the head table holds unitsPerEm.
        float unitsPerEm = ByteBuffer.wrap(t.get("head")).getShort(18);
        // Width in points is the total advance units times the size over unitsPerEm; for example,
        // 5000 units at 10 pt with 2048 units per em gives about 24.41.
        assertEquals(units * 10f / unitsPerEm, entry.getStringWidth("Hello", false), 0.001);
    }

    @Test
    void trueTypeKerningNarrowsPairs() throws Exception {
        FontCacheEntry entry = cache(new String[]{dir.toString()}, true).getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 10f, "AV");
        int[] kerning = entry.getKerning("AV");
        assertNotNull(kerning);
        assertTrue(kerning[0] < 0);
        FontCacheEntry plain = cache(new String[]{dir.toString()}, false).getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 10f, "AV");
        // Dividing by 100 equals value / 1000 * 10 pt, so kerning is read in thousandths of an em;
        // a value of -74 would narrow the 10 pt pair by 0.74.
        assertEquals(plain.getStringWidth("AV", false) + kerning[0] / 100f, entry.getStringWidth("AV", false), 0.01);
    }

    /** Pairs of characters found without kerning must not hide glyph pairs whose indices have the same values. */
    @Test
    void glyphKerningIsNotSkippedAfterTextWithTheSameCodes() throws Exception {
        TrueTypeFont font = new TrueTypeFont(null, FontConverterTest.TTF.getPath());
        com.melvatro.fonts.kerning.KerningTable table = new com.melvatro.fonts.kerning.KerningTable(0);
        table.readSubtables(font, new com.melvatro.util.RandomAccessReader(FontConverterTest.tables(ttf).get("kern")));
        int[] av = font.mapChars("AV");
        int[] expected = table.getKerningForGlyphs(font, av);
        assertTrue(expected[0] < 0);
        com.melvatro.fonts.kerning.KerningTable fresh = new com.melvatro.fonts.kerning.KerningTable(0);
        // Sharing the parsed subtables leaves the two tables differing only in the state their
        // lookups leave behind.
        fresh.subtables = table.subtables;
        // The character codes here equal the A and V glyph indices; a text lookup on them must not
        // leave a result that the glyph lookup below returns in place of the real pair value.
        fresh.getKerningForText(font, new String(new char[]{(char) av[0], (char) av[1]}));
        assertEquals(expected[0], fresh.getKerningForGlyphs(font, av)[0]);
    }

    @Test
    void subsetHoldsExactlyTheUsedGlyphs() throws Exception {
        FontCache cache = cache(new String[]{dir.toString()}, false);
        FontCacheEntry entry = cache.getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 10f, "Hello");
        entry.markCharsUsed("Hello");
        byte[] subset = entry.font.buildFontFile(cache, entry.getGlyphs(true));
        TreeSet<Integer> expected = new TreeSet<>();
        // Glyph 0 belongs in every subset besides the glyphs the text needs.
        expected.add(0);
        for (int g : awtGlyphs("Hello")) expected.add(g);
        assertEquals(expected, nonEmptyGlyphs(subset));
        // A subset of a few glyphs must be far smaller than the whole font; a tenth of its size is
        // the bound.
        assertTrue(subset.length < ttf.length / 10);
    }

    /** A PDF in a useTTF font maps its glyphs to UTF-16BE text (4 hex digits a character), so text extracts without NULs. */
    @Test
    void embeddedTrueTypeTextMapsToUtf16() throws Exception {
        com.melvatro.MELVATRO m = new com.melvatro.MELVATRO();
        m.useTTF(dir.toString(), true);
        m.readHTML(new java.io.ByteArrayInputStream("<html><body><p style=\"font-family: 'DejaVu Sans'\">S\u03a9</p></body></html>"
                .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        m.writePDF(out);
        // ISO-8859-1 maps each byte to one char, so string indices found below are also byte
        // offsets into the output array.
        String pdf = new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1), cmaps = "";
        // the ToUnicode streams, inflated
        for (int at = pdf.indexOf("stream\n"); at >= 0; at = pdf.indexOf("stream\n", at + 1)) {
            java.util.zip.Inflater inflater = new java.util.zip.Inflater();
            // Math.max keeps the length at zero when no endstream follows and indexOf gives -1.
            inflater.setInput(out.toByteArray(), at + 7, Math.max(0, pdf.indexOf("endstream", at + 1) - at - 7));
            byte[] buf = new byte[1 << 16];
            try {
                cmaps += new String(buf, 0, inflater.inflate(buf), java.nio.charset.StandardCharsets.ISO_8859_1);
            } catch (java.util.zip.DataFormatException notFlate) {
            }
        }
        // The destination <0053> must end a range line, and <03A9> must end a line: four hex
        // digits for each character, the UTF-16BE codes of S and omega.
        assertTrue(cmaps.matches("(?s).*<[0-9A-F]{4}><[0-9A-F]{4}><0053>\n.*<03A9>\n.*"), "ToUnicode destinations in UTF-16BE");
    }

    static TreeSet<Integer> nonEmptyGlyphs(byte[] sfnt) {
        Map<String, byte[]> t = FontConverterTest.tables(sfnt);
        // head offset 50 is indexToLocFormat, where zero means 2-byte loca entries.
        boolean shortLoca = ByteBuffer.wrap(t.get("head")).getShort(50) == 0;
        ByteBuffer loca = ByteBuffer.wrap(t.get("loca"));
        TreeSet<Integer> glyphs = new TreeSet<>();
        // loca has one more entry than there are glyphs; the last entry only closes the final
        // glyph.
        int n = t.get("loca").length / (shortLoca ? 2 : 4) - 1;
        for (int g = 0; g < n; g++) {
            long from = shortLoca ? loca.getShort(2 * g) & 0xFFFF : loca.getInt(4 * g);
            long to = shortLoca ? loca.getShort(2 * g + 2) & 0xFFFF : loca.getInt(4 * g + 4);
            // A glyph whose start and end offsets are equal has no outline, so only a positive
            // span counts.
            if (to > from) glyphs.add(g);
        }
        return glyphs;
    }

    @Test
    void type1FontMeasuresWithPublishedWidthsAndKerning() throws Exception {
        // With no font directories, arial resolves to a built-in font that is not Unicode.
        FontCacheEntry kerned = cache(null, true).getFontMetrics(new String[]{"arial"}, Font.PLAIN, 10f, "AV");
        assertFalse(kerned.isUnicode());
        // Helvetica: A and V are 667/1000 em, the pair A V kerns by -71
        assertEquals((0.667f + 0.667f - 0.071f) * 10f, kerned.getStringWidth("AV", false), 0.001);
        FontCacheEntry plain = cache(null, false).getFontMetrics(new String[]{"times new roman"}, Font.BOLD, 10f, "AV");
        // Times-Bold: A 722, V 722, no kerning applied
        assertEquals(14.44f, plain.getStringWidth("AV", false), 0.001);
        assertFalse(plain.canShowText("\u0416"));
    }

    @Test
    void woffCopyGivesTheSameGlyphsAndEmbedsItsCharacterRange() throws Exception {
        File woff = new File(dir.toFile(), "copy.woff");
        Files.write(woff.toPath(), FontConverterTest.toWoff(ttf));
        FontCache cache = cache(new String[]{dir.toString()}, false);
        // The last argument names characters to embed although the page never uses them.
        assertTrue(cache.addFont("webfont", null, false, false, woff.getPath(), "XYZ"));
        FontCacheEntry web = cache.getFontMetrics(new String[]{"webfont"}, Font.PLAIN, 10f, "Hello");
        FontCacheEntry original = cache.getFontMetrics(new String[]{"DejaVu Sans"}, Font.PLAIN, 10f, "Hello");
        // Distinct font objects show the copy was loaded from its own file and not matched to the
        // indexed font.
        assertNotSame(original.font, web.font);
        assertArrayEquals(original.mapChars("Hello"), web.mapChars("Hello"));
        assertEquals(original.getStringWidth("Hello", false), web.getStringWidth("Hello", false));
        HashMap<Integer, Glyph> glyphs = web.getGlyphs(true);
        // X, Y and Z were never measured, so their glyphs come from the range given to addFont.
        for (int g : web.mapChars("XYZ")) assertTrue(glyphs.containsKey(g));
    }

    @Test
    void fontFaceWithOneUrlAndNoFormatIsEmbedded() throws Exception {
        File page = new File(dir.toFile(), "face.html");
        // The page sits beside the font so the relative url() resolves against the page's own URL,
        // which readHTML(URL) supplies.
        Files.writeString(page.toPath(), "<style>@font-face { font-family: X; src: url(DejaVuSans.ttf) } p { font-family: X }</style><p>face</p>");
        com.melvatro.MELVATRO m = new com.melvatro.MELVATRO();
        m.readHTML(page.toURI().toURL());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        m.writePDF(out);
        // An embedded subset's font name has a tag before the plus sign, so finding the font name
        // after one shows the face was embedded.
        assertTrue(new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).contains("+DejaVuSans"));
    }
}
