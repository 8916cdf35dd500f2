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
        doc.append(new PdfDocument(twoPages(), null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.write(out, "pw", -44);

        assertThrows(InvalidPasswordException.class, () -> new PdfDocument(out.toByteArray(), "bad").getNumberOfPages());
        PdfDocument back = new PdfDocument(out.toByteArray(), "pw");
        assertEquals(4, back.getNumberOfPages());
        assertEquals(-44, back.getPermissions());
        assertEquals("me", back.getAuthor());
        back.deletePage(1);
        // pages 2 and 4 have no content stream of their own
        back.overlay(new PdfDocument(twoPages(), null), 128);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        back.write(out2, "pw2", -4);
        assertThrows(InvalidPasswordException.class, () -> new PdfDocument(out2.toByteArray(), null).getNumberOfPages());
        PdfDocument overlaid = new PdfDocument(out2.toByteArray(), "pw2");
        assertEquals(3, overlaid.getNumberOfPages());
        assertTrue(overlaid.getPageContent(0).contains("BT (a) ET"));

        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        PdfDocument.mergePDFs(new ByteArrayInputStream(twoPages()), new ByteArrayInputStream(write(overlaid)), merged);
        assertEquals(5, new PdfDocument(merged.toByteArray(), null).getNumberOfPages());
    }
}
