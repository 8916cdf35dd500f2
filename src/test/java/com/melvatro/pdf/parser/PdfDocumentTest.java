/*
 * Exercises the PDF reader and writer by building small files as text and loading them through
 * PdfDocument. pdf() lays out numbered objects with a matching xref table, twoPages() is the
 * shared fixture, and open, write and content load a file, write it out and read a page stream
 * back. Most tests write a document and open the result again, so one check covers both the writer
 * and the parser. Others hand-build xref streams, object streams or damaged files to reach the
 * recovery scan. getPage and getPageBox count pages from 0, while deletePage takes a 1-based
 * number.
 */
package com.melvatro.pdf.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.pdf.encryption.CipherEngine;
import com.melvatro.pdf.encryption.EncryptionSettings;
import com.melvatro.pdf.encryption.PermissionFlags;
import com.melvatro.pdf.encryption.SecurityProvider;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.RawStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;

/**
 * Reading and writing existing PDFs through the document class: page tree, boxes, streams, xref
 * tables and streams, object streams, filters, encryption and the recovery scan.
 */
public class PdfDocumentTest {

    /** Builds a PDF file from "n 0 obj ... endobj" bodies (object n at index n-1) with an xref table. */
    public static byte[] pdf(String trailerExtra, int startxrefShift, String... objects) {
        // Every character is kept below 256 and encoded as ISO-8859-1, so the StringBuilder
        // lengths recorded here are byte offsets in the result.
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = sb.length();
            // Object numbers follow array order, so the first body must be the catalog that the
            // trailer's /Root 1 0 R names.
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        // Entry 0 is the head of the free list, with generation 65535.
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, the n flag, a
        // space and a newline.
        for (int off : offsets) sb.append(String.format("%010d 00000 n \n", off));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R ").append(trailerExtra)
          .append(" >>\nstartxref\n").append(xref + startxrefShift).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] twoPages() {
        // Page 3 inherits the MediaBox from the Pages node while page 4 has its own. The content
        // stream's /Length is an indirect reference to object 7, whose 9 is the length of BT (a)
        // ET.
        return pdf("/Info 6 0 R", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >>",
            "<< /Type /Page /Parent 2 0 R /Contents 5 0 R >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400.5] >>",
            "<< /Length 7 0 R >>\nstream\nBT (a) ET\nendstream",
            "<< /Title (Two \\(pages\\)) >>",
            "9");
    }

    static PdfDocument open(byte[] data, String password) throws Exception {
        PdfDocument doc = new PdfDocument(data, null, password, "test");
        // load must run before any page or object lookup.
        doc.load(false);
        return doc;
    }

    static byte[] write(PdfDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    static byte[] content(PdfDocument doc, int page) throws Exception {
        // Assumes Contents is a single stream, not an array of them.
        PdfObject2 c = doc.objects.resolve(doc.getPage(page).get("Contents"));
        return ((RawStream) c).stream.toByteArray();
    }

    @Test
    void readsWritesAndReadsBack() throws Exception {
        PdfDocument doc = open(twoPages(), null);
        assertEquals(2, doc.getPageCount());
        // An index one past the last page gives null and no exception.
        assertNull(doc.getPage(2));
        assertArrayEquals(new float[] {0, 0, 595, 842}, doc.getPageBox(0, "MediaBox"));
        assertArrayEquals(new float[] {0, 0, 300, 400.5f}, doc.getPageBox(1, "MediaBox"));
        assertEquals("Two (pages)", doc.getInfo("Title"));

        PdfDocument back = open(write(doc), null);
        assertEquals(2, back.getPageCount());
        assertArrayEquals(new float[] {0, 0, 300, 400.5f}, back.getPageBox(1, "MediaBox"));
        // A stream whose Length was indirect must come back with its exact bytes after a write and
        // reread.
        assertEquals("BT (a) ET", new String(content(back, 0), StandardCharsets.ISO_8859_1));
        assertEquals("Two (pages)", back.getInfo("Title"));
    }

    @Test
    void deletesPageAndMerges() throws Exception {
        PdfDocument doc = open(twoPages(), null);
        // Page numbers here start at 1, so this removes the first page and leaves the 300 by 400.5
        // one.
        doc.deletePage(1);
        PdfDocument back = open(write(doc), null);
        assertEquals(1, back.getPageCount());
        assertArrayEquals(new float[] {0, 0, 300, 400.5f}, back.getPageBox(0, "MediaBox"));

        PdfDocument first = open(twoPages(), null);
        PdfDocument second = open(twoPages(), null);
        first.merge(second, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        first.writeMerged(out, second, false, null, -1);
        PdfDocument merged = open(out.toByteArray(), null);
        assertEquals(4, merged.getPageCount());
        // Index 2 is the first page of the appended copy, which must keep its own content stream.
        assertEquals("BT (a) ET", new String(content(merged, 2), StandardCharsets.ISO_8859_1));
    }

    /** deleting a page drops only the outline items whose Dest points at it; items with an action stay */
    @Test
    void deletePageKeepsOtherOutlineItems() throws Exception {
        PdfDocument doc = open(pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 10 10] >>",
            "<< /Type /Page /Parent 2 0 R >>",
            "<< /Type /Page /Parent 2 0 R >>",
            "<< /First 6 0 R /Last 7 0 R >>",
            "<< /Title (one) /A << /S /GoTo /D (x) >> /Next 7 0 R >>",
            "<< /Title (two) /Dest [4 0 R /Fit] /Prev 6 0 R >>"), null);
        // Removes the second page, object 4, which only the second outline item targets.
        doc.deletePage(2);
        assertEquals("one\n", open(write(doc), null).getOutlineText());
    }

    /** overlaying keeps the page's own annotations; deleting a page drops links whose direct destination is that page */
    @Test
    void overlayKeepsAnnotationsAndDeleteDropsLinks() throws Exception {
        byte[] data = pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 10 10] >>",
            "<< /Type /Page /Parent 2 0 R /Annots [5 0 R] >>",
            "<< /Type /Page /Parent 2 0 R >>",
            "<< /Type /Annot /Subtype /Link /Rect [0 0 1 1] /A << /S /GoTo /D [4 0 R /Fit] >> >>");
        PdfDocument doc = open(data, null);
        PdfDocument other = new PdfDocument(data, null, null, "test");
        // Loading the second copy after the first's object count keeps its object numbers clear of
        // the first's.
        other.loadDocument(doc.getObjectCount(), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeOverlay(out, other, new boolean[] {true, false}, 255, false, null, -1);
        doc = open(out.toByteArray(), null);
        // Two entries: the page's own link plus the one brought in with the overlaid page.
        assertEquals(2, ((PdfArray) doc.objects.resolve(doc.getPage(0).get("Annots"))).size());
        doc = open(data, null);
        doc.deletePage(2);
        // The only link points at the deleted second page, so the array stays but is empty.
        assertEquals(0, ((PdfArray) doc.objects.resolve(open(write(doc), null).getPage(0).get("Annots"))).size());
    }

    /** after a merge, the appended page's link action (an object of its own) names a destination of the joined (flat) tree */
    @Test
    void mergedLinkActionFollowsPrefixedName() throws Exception {
        byte[] data = pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R /Names << /Dests << /Names [(d) [3 0 R /Fit]] >> >> >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 10 10] >>",
            "<< /Type /Page /Parent 2 0 R /Annots [4 0 R] >>",
            "<< /Type /Annot /Subtype /Link /Rect [0 0 1 1] /A 5 0 R >>",
            "<< /S /GoTo /D (d) >>");
        PdfDocument first = open(data, null);
        PdfDocument second = new PdfDocument(data, null, null, "test");
        second.loadDocument(first.getObjectCount(), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        first.writeMerged(out, second, true, null, -1);
        PdfDocument doc = open(out.toByteArray(), null);
        // The merged tree is one flat Names array alternating key and value, so keys sit at even
        // indices.
        PdfArray names = (PdfArray) doc.objects.resolve(doc.catalog.getDictionary(doc, "Names").getDictionary(doc, "Dests").get("Names"));
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (int i = 0; i < names.size(); i += 2) keys.add(((PdfString) names.getItem(i)).getValue());
        PdfDictionary link = (PdfDictionary) doc.objects.resolve(((PdfArray) doc.objects.resolve(doc.getPage(1).get("Annots"))).getItem(0));
        String target = ((PdfString) ((PdfDictionary) doc.objects.resolve(link.get("A"))).get("D")).getValue();
        // The appended page's action must name a renamed key; keeping d would send it to the first
        // document's destination.
        assertTrue(keys.contains(target) && !"d".equals(target), target + " in " + keys);
    }

    static byte[] inheritedFont(String font) {
        String text = "BT /" + font + " 9 Tf (a) Tj ET";
        return pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 10 10] /Resources << /Font << /" + font + " 5 0 R >> >> >>",
            "<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>",
            "<< /Type /Page /Parent 2 0 R /Contents 6 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
    }

    /** every font a page's content selects is in the Resources the page has or inherits */
    static void assertFontsFound(byte[] data, int pages) throws Exception {
        PdfDocument doc = open(data, null);
        assertEquals(pages, doc.getPageCount());
        for (int i = 0; i < pages; i++) {
            // Fonts are looked up in the Resources of the dictionary getPage returns, so the
            // inherited entry must be reachable from each page.
            PdfDictionary fonts = (PdfDictionary) doc.objects.resolve(((PdfDictionary) doc.objects.resolve(doc.getPage(i).get("Resources"))).get("Font"));
            // Matches every font name selected at size 9, the size inheritedFont writes.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("/(\\S+) 9 Tf").matcher(doc.getPageContent(i));
            while (m.find()) assertNotNull(fonts.get(m.group(1)), "page " + i + ": " + m.group());
        }
    }

    /** pages inheriting their Resources, or overlay pages sharing one, keep their fonts through merge and overlay */
    @Test
    void inheritedResourcesSurviveMergeAndOverlay() throws Exception {
        PdfDocument doc = open(inheritedFont("F2"), null);
        PdfDocument other = new PdfDocument(inheritedFont("F1"), null, null, "test");
        other.loadDocument(doc.getObjectCount(), false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Overlays pages whose content selects F1 onto pages whose resources only held F2, so both
        // names must be in the written Resources.
        doc.writeOverlay(out, other, new boolean[] {true, true}, 255, false, null, -1);
        assertFontsFound(out.toByteArray(), 2);
        doc = open(inheritedFont("F2"), null);
        other = new PdfDocument(inheritedFont("F1"), null, null, "test");
        other.loadDocument(doc.getObjectCount(), false);
        out = new ByteArrayOutputStream();
        doc.writeMerged(out, other, true, null, -1);
        assertFontsFound(out.toByteArray(), 4);
    }

    @Test
    void encryptsWithEachAlgorithmAndChecksPassword() throws Exception {
        // Each key-length level writes, reopens and checks the same fixture in turn.
        for (int level = 1; level <= 4; level++) {
            PdfDocument doc = open(twoPages(), null);
            doc.setKeyLength(level);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.writeEncrypted(out, "secret", -3904);
            byte[] data = out.toByteArray();
            // The content must not appear in the clear once encrypted.
            assertFalse(new String(data, StandardCharsets.ISO_8859_1).contains("BT (a) ET"), "level " + level);

            PdfDocument back = open(data, "secret");
            assertEquals(2, back.getPageCount(), "level " + level);
            assertEquals(-3904, back.getPermissions());
            assertEquals("Two (pages)", back.getInfo("Title"), "level " + level);
            assertEquals("BT (a) ET", new String(content(back, 0), StandardCharsets.ISO_8859_1), "level " + level);

            // A wrong password is rejected with the recoverable exception, not silently read as
            // garbage.
            assertThrows(PdfRecoverableException.class, () -> open(data, "wrong"), "level " + level);
        }
    }

    @Test
    void restrictedFileHasAnOwnerPasswordOtherThanTheUserPassword() throws Exception {
        // the /O entry that the standard handler writes when the owner password is "secret" too
        PdfDictionary2 same = new PdfDictionary2(null);
        // Computes into a scratch dictionary the /O value that owner and user passwords both set
        // to secret would give, for comparison with the files below.
        new SecurityProvider<CipherEngine>().initialize(true,
            new EncryptionSettings("secret", "secret", new PermissionFlags(-3904)), same, new byte[0], null);
        // Run 0 checks plain encrypted output and run 1 checks encrypted overlay output.
        for (int overlay = 0; overlay < 2; overlay++) {
            PdfDocument doc = open(twoPages(), null);
            doc.setKeyLength(2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (overlay == 0) doc.writeEncrypted(out, "secret", -3904);
            else doc.writeOverlay(out, open(twoPages(), null), new boolean[] {true, true}, 255, false, "secret", -3904);
            String data = out.toString(StandardCharsets.ISO_8859_1);
            assertTrue(data.contains("/O <"), data);
            // The file's /O must differ from the scratch value, so the owner password the writer
            // used is not the user password.
            assertFalse(data.contains(same.get("O").toString()), "owner password equals user password");
            assertEquals(-3904, open(out.toByteArray(), "secret").getPermissions());
        }
    }

    @Test
    void recoversFromWrongStartxref() throws Exception {
        // The shift of 7 sends startxref past the real table, and the page must still be found
        // through recovery.
        PdfDocument doc = open(pdf("", 7,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 10 20] >>"), null);
        assertEquals(1, doc.getPageCount());
        assertArrayEquals(new float[] {0, 0, 10, 20}, doc.getPageBox(0, "MediaBox"));

        // a file whose only xref is an (uncompressed) xref stream, and no startxref offset
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 10 20] >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.5\n");
        // Row for object 0 under W [1 4 1]: type 0, a zero field, generation 255.
        StringBuilder rows = new StringBuilder("\0\0\0\0\0\377");
        for (int i = 0; i < objects.length; i++) {
            // Type 1, then a 4-byte offset whose two high bytes are zero, then generation 0. The
            // row is added before the object so sb.length() is its offset, which must stay below
            // 65536.
            rows.append("\1\0\0").append((char) (sb.length() >> 8)).append((char) (sb.length() & 0xff)).append("\0");
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // Length 24 is the four 6-byte rows; startxref 0 points at the header, so only the scan
        // can find this stream.
        sb.append("4 0 obj\n<< /Type /XRef /Size 4 /W [1 4 1] /Root 1 0 R /Length 24 >>\nstream\n").append(rows)
          .append("\nendstream\nendobj\nstartxref\n0\n%%EOF\n");
        doc = open(sb.toString().getBytes(StandardCharsets.ISO_8859_1), null);
        assertArrayEquals(new float[] {0, 0, 10, 20}, doc.getPageBox(0, "MediaBox"));
    }

    /** the recovery scan still takes a good xref stream that follows a damaged one (no /W) */
    @Test
    void recoveryReadsXrefStreamAfterDamagedOne() throws Exception {
        // Object 5 is an xref stream with no /W and an empty body; the scan must pass over it and
        // use object 4.
        StringBuilder sb = new StringBuilder("%PDF-1.5\n5 0 obj\n<< /Type /XRef /Size 4 /Length 0 >>\nstream\n\nendstream\nendobj\n");
        StringBuilder rows = new StringBuilder("\0\0\0\0\0\377");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 10 20] >>"};
        for (int i = 0; i < objects.length; i++) {
            // The offsets count the damaged object already in sb, so they match where the objects
            // really sit.
            rows.append("\1\0\0").append((char) (sb.length() >> 8)).append((char) (sb.length() & 0xff)).append("\0");
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        sb.append("4 0 obj\n<< /Type /XRef /Size 4 /W [1 4 1] /Root 1 0 R /Length 24 >>\nstream\n").append(rows)
          .append("\nendstream\nendobj\nstartxref\n0\n%%EOF\n");
        PdfDocument doc = open(sb.toString().getBytes(StandardCharsets.ISO_8859_1), null);
        assertArrayEquals(new float[] {0, 0, 10, 20}, doc.getPageBox(0, "MediaBox"));
    }

    /** a stream whose Length is wrong and that has no endstream fails instead of scanning forever */
    @Test
    void streamWithoutEndstreamEnds() throws Exception {
        PdfDocument doc = open(pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
            "<< /Length 999 >>\nstream\nBT (a) ET"), null);
        // The timeout runs the call on another thread. Returning or throwing IOException both
        // pass, so only a hang fails.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> {
            try {
                doc.getPageContent(0);
            } catch (java.io.IOException expected) {
            }
        });
    }

    /** a Parent loop without any box, and an outline whose Next points back, end instead of looping; a Title may be a reference */
    @Test
    void cyclicTreesEnd() throws Exception {
        PdfDocument doc = open(pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R /Outlines 4 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 /Parent 2 0 R >>",
            "<< /Type /Page /Parent 2 0 R >>",
            "<< /First 5 0 R /Last 5 0 R >>",
            "<< /Title (one) /Next 6 0 R >>",
            "<< /Title 7 0 R /Next 5 0 R >>",
            "(two)"), null);
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), () -> {
            assertNull(doc.getPageBox(0, "MediaBox"));
            // Each item is listed once before the loop is noticed, with the referenced title
            // resolved.
            assertEquals("one\ntwo\n", doc.getOutlineText());
        });
    }

    /** an incremental update whose xref stream has /Prev and whose objects sit in an object stream */
    @Test
    void readsPrevChainXrefStreamAndObjectStream() throws Exception {
        byte[] base = pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 10 20] >>");
        String s = new String(base, StandardCharsets.ISO_8859_1);
        // Reads the first file's xref offset from after startxref and its newline, to chain it as
        // /Prev.
        int prev = Integer.parseInt(s.substring(s.lastIndexOf("startxref") + 10, s.lastIndexOf("\n%%EOF")));
        // object 2 replaced by one in the object stream 4, holding a second page 5
        String objs = "2 0 5 51 ";
        String body = objs + "<< /Type /Pages /Kids [3 0 R 5 0 R] /Count 2 >>   << /Type /Page /Parent 2 0 R /MediaBox [0 0 30 40] >>";
        body = body.substring(0, objs.length()) + body.substring(objs.length());
        StringBuilder sb = new StringBuilder(s);
        int objStm = sb.length();
        byte[] packed = deflate(body.getBytes(StandardCharsets.ISO_8859_1));
        // Object stream 4 holds the new Pages node, object 2, and a second page, object 5.
        sb.append("4 0 obj\n<< /Type /ObjStm /N 2 /First ").append(objs.length()).append(" /Filter /FlateDecode /Length ")
          .append(packed.length).append(" >>\nstream\n").append(new String(packed, StandardCharsets.ISO_8859_1)).append("\nendstream\nendobj\n");
        int xrefStm = sb.length();
        // entries for objects 2, 4, 5 and 6 (this stream): type, 2-byte field, 1-byte field; PNG Up rows
        int[][] rows = {{2, 4, 0}, {1, objStm, 0}, {2, 4, 1}, {1, xrefStm, 0}};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int[] last = new int[4];
        for (int[] r : rows) {
            int[] row = {r[0], r[1] >> 8, r[1] & 0xff, r[2]};
            // Predictor 12 is the PNG Up filter: each row starts with filter byte 2 and stores
            // every byte minus the byte above it, mod 256. last starts at zero, so the first row
            // is stored as is.
            raw.write(2);
            for (int i = 0; i < 4; i++) raw.write((row[i] - last[i]) & 0xff);
            last = row;
        }
        byte[] xs = deflate(raw.toByteArray());
        // Columns 4 is the row width 1 + 2 + 1, and /Prev links this update back to the original
        // xref table.
        sb.append("6 0 obj\n<< /Type /XRef /Size 7 /Index [2 1 4 3] /W [1 2 1] /Root 1 0 R /Prev ").append(prev)
          .append(" /Filter /FlateDecode /DecodeParms << /Predictor 12 /Columns 4 >> /Length ").append(xs.length)
          .append(" >>\nstream\n").append(new String(xs, StandardCharsets.ISO_8859_1)).append("\nendstream\nendobj\nstartxref\n")
          .append(xrefStm).append("\n%%EOF\n");
        PdfDocument doc = open(sb.toString().getBytes(StandardCharsets.ISO_8859_1), null);
        assertEquals(2, doc.getPageCount());
        // Page 1's box comes from the original file and page 2's from the compressed object; both
        // must be read.
        assertArrayEquals(new float[] {0, 0, 10, 20}, doc.getPageBox(0, "MediaBox"));
        assertArrayEquals(new float[] {0, 0, 30, 40}, doc.getPageBox(1, "MediaBox"));
    }

    @Test
    void lexerAndAscii85Filter() throws Exception {
        PdfDocument doc = open(pdf("/Info << /Title (direct) /Author 5 0 R >>", 0,
            "<< /Type /Catalog /Pages 2 0 R /S (a\\(b\\)\\101\\\nc) /H <414 > /N /A#20B >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 1 1] /Contents 4 0 R >>",
            "<< /Filter /ASCII85Decode /Length 16 >>\nstream\n87cURD]i,\"Ebo7~>\nendstream",
            "(indirect)"), null);
        PdfDictionary cat = doc.catalog;
        assertEquals("a(b)Ac", ((PdfString) cat.get("S")).getValue());
        assertEquals("A@", ((PdfString) cat.get("H")).getValue());
        assertEquals("A B", ((com.melvatro.pdf.parser.obj.PdfName) cat.get("N")).getValue());
        // The parsed name holds a real space, and toString turns it back into #20.
        assertEquals("/A#20B", cat.get("N").toString());
        // The decoded text may carry a trailing newline, so it is compared trimmed.
        assertEquals("Hello World", new String(content(doc, 0), StandardCharsets.ISO_8859_1).trim());
        assertEquals("direct", doc.getInfo("Title"));
        assertEquals("indirect", doc.getInfo("Author"));
    }

    /** a filtered stream without a Length is decoded from the bytes found before endstream */
    @Test
    void filteredStreamWithoutLength() throws Exception {
        PdfDocument doc = open(pdf("", 0,
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
            "<< /Filter /ASCII85Decode >>\nstream\n87cURD]i,\"Ebo7~>\nendstream"), null);
        assertEquals("Hello World", new String(content(doc, 0), StandardCharsets.ISO_8859_1).trim());
    }

    static byte[] deflate(byte[] data) {
        // Deflater's default output has a zlib header, the form FlateDecode reads.
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        // A single deflate call into a buffer 64 bytes larger than the input; the result is cut to
        // the bytes written.
        byte[] buf = new byte[data.length + 64];
        int n = d.deflate(buf);
        byte[] r = new byte[n];
        System.arraycopy(buf, 0, r, 0, n);
        return r;
    }
}
