package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** The tree builder's elements as they reach the PDF: spaces at inline tags and in a pre, the page break, footnote, endnote and TOC tags. */
class HtmlElementsTest {

    static PdfDocument pdf(String body) throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return new PdfDocument(out.toByteArray(), null);
    }

    @Test
    void spacesAtInlineTagsAndInPre() throws Exception {
        String page = pdf("<p><b>bold </b>text and <i> it</i></p><pre>\n  indented\n<b>x</b>\ny</pre>").getPageContent(0);
        assertTrue(page.contains("(bold ) Tj"), "the space before an inline end stays");
        assertTrue(page.contains("(it) Tj"), "a space after a space collapses into it");
        assertTrue(page.contains("(  indented) Tj"), "a pre drops the line break after its tag and keeps the indent");
        assertTrue(InlineFlowTest.textY(page, "y") > InlineFlowTest.textY(page, "x"), "a later line break in a pre stays");
    }

    @Test
    void pageBreakTagStartsANewPage() throws Exception {
        PdfDocument doc = pdf("<p>one</p><melvatro:page.break/><p>two</p>");
        assertEquals(2, doc.getNumberOfPages());
        assertTrue(doc.getPageContent(1).contains("(two) Tj"));
    }

    @Test
    void breakBeforeTheFirstContentMakesNoEmptyPage() throws Exception {
        PdfDocument doc = pdf("<h1 style='page-break-before: always'>One</h1><h2 style='page-break-before: always'>Two</h2>");
        assertEquals(2, doc.getNumberOfPages());
        assertTrue(doc.getPageContent(0).contains("(One) Tj"));
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream("<html><body><h1 style='page-break-before: always'>One</h1><h2 style='page-break-before: always'>Two</h2></body></html>".getBytes("UTF-8")));
        assertEquals(2, m.renderAsImages().length, "page images too");
    }

    /** Sections each closed by a forced break take a page each, past the first page's height and at the end. */
    @Test
    void forcedBreaksGiveAPageEach() throws Exception {
        String body = "";
        for (int i = 1; i <= 7; i++)
            body += "<h1>S" + i + "</h1><p>a</p><p>b</p><p>c</p><div style='page-break-after: always'></div>";
        assertEquals(7, pdf(body).getNumberOfPages());
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        assertEquals(7, m.renderAsImages().length, "page images too");
    }

    @Test
    void footnoteStandsAtThePageBottom() throws Exception {
        String page = pdf("<p>Text<melvatro:footnote>The note.</melvatro:footnote> goes on.</p>").getPageContent(0);
        assertTrue(InlineFlowTest.textY(page, "The note.") - InlineFlowTest.textY(page, "Text") > 500);
    }

    @Test
    void endnoteStandsAtTheEndOfTheDocument() throws Exception {
        String page = pdf("<p>Text<melvatro:endnote>The endnote.</melvatro:endnote> goes on.</p><p>Last</p>").getPageContent(0);
        assertTrue(InlineFlowTest.textY(page, "The endnote.") > InlineFlowTest.textY(page, "Last"));
    }

    @Test
    void tocListsTheHeadings() throws Exception {
        String page = pdf("<melvatro:toc></melvatro:toc><h1>Chapter One</h1><p>text</p><melvatro:page.break/><h2>Two</h2>").getPageContent(0);
        assertEquals(2, page.split("\\(Chapter One", -1).length - 1, "the heading and its TOC row");
        assertTrue(InlineFlowTest.textY(page, "2") > InlineFlowTest.textY(page, "1"), "a row for each heading, with its page number");
    }

    /** An image whose width and margins overflow its block keeps its declared width (the margins were added to it). */
    @Test
    void overflowingImageKeepsItsWidth() throws Exception {
        String page = pdf("<div style='width: 200px'><img width='170' height='10' style='margin: 0 20px' src='data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=='></div>").getPageContent(0);
        assertTrue(page.contains("170 0 0 -10 "), "the declared width and height stay");
    }

    /** A repeated background sized to zero on one side is painted in the page images (the tile count divided by zero). */
    @Test
    void zeroSizedBackgroundInPageImages() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='height: 50px; background-image: url(" + ImagesJobTest.HALVES
                + "); background-size: 0 10px; background-repeat: repeat-x'></div></body></html>").getBytes("UTF-8")));
        assertEquals(1, m.renderAsImages().length);
    }

    /** The left edge of the red box in the page image of the body, 800px wide. */
    private static int redLeft(String body) throws Exception {
        MELVATRO m = new MELVATRO();
        m.enableLigatures(true);
        m.setHtmlWidth(800);
        m.readHTML(new ByteArrayInputStream(("<html><body style='margin: 0'>" + body + "</body></html>").getBytes("UTF-8")));
        BufferedImage img = m.renderAsImages()[0];
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if ((img.getRGB(x, y) & 0xffffff) == 0xff0000) return x;
        return -1;
    }

    /** In a right-to-left block an explicit left margin or padding wins over the logical end one. */
    @Test
    void rtlLeftMarginAndPaddingWinOverTheLogicalEnd() throws Exception {
        assertEquals(100, redLeft("<div style='direction: rtl; height: 20px; background: #ff0000; margin-left: 100px; margin-block-end: 0'></div>"));
        assertEquals(400, redLeft("<div style='direction: rtl; width: 300px; height: 20px; background: #ff0000; padding-left: 100px; padding-block-end: 0'></div>"));
    }
}
