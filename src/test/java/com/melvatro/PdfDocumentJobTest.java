/*
 * Drives an existing PDF through PdfDocument: read the two-page sample from PdfDocumentTest, check
 * its title and page box, set the author, delete pages, append another document, write with a
 * password and permissions, and read back. Each step is verified by reparsing the written bytes. A
 * damaged stream Length is checked separately.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Job 5 through the public class: open with a password, info, page count and boxes, delete a
 * page, append, overlay, write with permissions and mergePDFs.
 */
class PdfDocumentJobTest {

    static byte[] twoPages() {
        return com.melvatro.pdf.parser.PdfDocumentTest.twoPages();
    }

    static byte[] write(PdfDocument doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out);
        return out.toByteArray();
    }

    @Test
    void existingPdfJob() throws Exception {
        PdfDocument doc = new PdfDocument(twoPages(), null);
        assertEquals(2, doc.getNumberOfPages());
        assertEquals("Two (pages)", doc.getTitle());
        assertArrayEquals(new float[] {0, 0, 300, 400.5f}, doc.getPageBox(2, "MediaBox"));
        doc.setAuthor("me");
        PdfDocument other = new PdfDocument(twoPages(), null);
        other.deletePage(1);
        // doc has two pages and other has one left after its deletion, so the written file must
        // hold three.
        doc.append(other);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The password "pw" and the permissions value -44 are written here. Both are checked after
        // reopening.
        doc.write(out, "pw", -44);

        // A wrong password must fail with InvalidPasswordException by the time pages are read.
        assertThrows(InvalidPasswordException.class, () -> new PdfDocument(out.toByteArray(), "bad").getNumberOfPages());
        PdfDocument back = new PdfDocument(out.toByteArray(), "pw");
        assertEquals(3, back.getNumberOfPages());
        assertEquals(-44, back.getPermissions());
        assertEquals("me", back.getAuthor());
        back.deletePage(1);
        // the remaining pages have no content stream of their own
        back.overlay(new PdfDocument(twoPages(), null), 128);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        back.write(out2, "pw2", -4);
        // With no password given, the file encrypted with "pw2" must be refused.
        assertThrows(InvalidPasswordException.class, () -> new PdfDocument(out2.toByteArray(), null).getNumberOfPages());
        PdfDocument overlaid = new PdfDocument(out2.toByteArray(), "pw2");
        assertEquals(2, overlaid.getNumberOfPages());
        // The overlaid document's text must reach the first page's content.
        assertTrue(overlaid.getPageContent(0).contains("BT (a) ET"));

        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        // Two pages from the sample plus two from the overlaid file make four.
        PdfDocument.mergePDFs(new ByteArrayInputStream(twoPages()), new ByteArrayInputStream(write(overlaid)), merged);
        assertEquals(4, new PdfDocument(merged.toByteArray(), null).getNumberOfPages());
    }

    /** a content stream with a wrong Length whose endstream starts in the last bytes of a 2048-byte scan window */
    @Test
    void wrongLengthEndstreamAtScanWindowEnd() throws Exception {
        // The padding pushes the real endstream far past the declared /Length 5. The parser must
        // then search for it, and it begins near the end of the scan window described above.
        StringBuilder content = new StringBuilder("BT (a) ET");
        while (content.length() < 2030) content.append(' ');
        byte[] data = com.melvatro.pdf.parser.PdfDocumentTest.pdf("", 0, "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 9 9] >>", "<< /Type /Page /Parent 2 0 R /Contents 4 0 R >>",
            "<< /Length 5 >>\nstream\n" + content + "\nendstream");
        PdfDocument doc = new PdfDocument(data, null);
        // trim strips the padding spaces, leaving only the operators.
        assertEquals("BT (a) ET", String.valueOf(doc.getPageContent(0)).trim());
    }
}
