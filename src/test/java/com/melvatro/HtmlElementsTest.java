package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** The tree builder's elements as they reach the PDF: spaces at inline tags, the page break tag. */
class HtmlElementsTest {

    static PdfDocument pdf(String body) throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return new PdfDocument(out.toByteArray(), null);
    }

    @Test
    void spaceAtAnInlineTagIsKeptOnce() throws Exception {
        String page = pdf("<p><b>bold </b>text and <i> it</i></p>").getPageContent(0);
        assertTrue(page.contains("(bold ) Tj"), "the space before an inline end stays");
        assertTrue(page.contains("(it) Tj"), "a space after a space collapses into it");
    }

    @Test
    void pageBreakTagStartsANewPage() throws Exception {
        PdfDocument doc = pdf("<p>one</p><melvatro:page.break/><p>two</p>");
        assertEquals(2, doc.getNumberOfPages());
        assertTrue(doc.getPageContent(1).contains("(two) Tj"));
    }
}
