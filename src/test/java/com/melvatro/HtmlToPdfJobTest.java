/*
 * End-to-end checks of HTML to PDF conversion through readHTML then writePDF. Each test sets up a
 * fresh MELVATRO: bookmarks, header and footer, output range, added styles, document actions or
 * the pdfua profile. It then converts a page from a temp file or a byte stream and checks the
 * result as raw ISO-8859-1 text, for keys such as /URI, /Dest and /Watermark, or through
 * PdfDocument, for page counts and page content. Every setup call here comes before readHTML.
 * filledDestinations is shared by the bookmark tests. Two tests run under preemptive timeouts, so
 * an endless loop fails them instead of hanging the build.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 1 as the README example runs it: readHTML, then writePDF. Without a licence the pages carry
 * the demo watermark.
 */
class HtmlToPdfJobTest {

    @TempDir
    File dir;

    @Test
    void htmlToPdf() throws Exception {
        File page = new File(dir, "page.html");
        // The title element gives the document title T, and page-break-before on the last
        // paragraph gives exactly two pages.
        Files.write(page.toPath(), ("<html><head><title>T</title></head><body><h1>Hello</h1>"
                + "<p>World of <b>bold</b> text.</p><ul><li>item</li></ul>"
                + "<p style=\"page-break-before: always\">Second page.</p></body></html>").getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        byte[] pdf = out.toByteArray();
        // Only the first 8 bytes are decoded, enough to see the %PDF- header the file must start
        // with.
        assertTrue(new String(pdf, 0, 8, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        PdfDocument back = new PdfDocument(pdf, null);
        assertEquals(2, back.getNumberOfPages());
        assertEquals("T", back.getTitle());
        // the demo mark is a watermark annotation on each page
        String all = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("/Watermark"), "demo watermark");
    }

    @Test
    void linksAndHeadingBookmarks() throws Exception {
        File page = new File(dir, "links.html");
        // An external link, an internal link to #sec, three headings for the outline, and a select
        // whose drawing is checked at the end.
        Files.write(page.toPath(), ("<html><body><h1>Top</h1><p><a href=\"http://example.com\">out</a> "
                + "<a href=\"#sec\">in</a></p><h2>Mid</h2><h2 id=\"sec\">Sec</h2><select><option>o</option></select></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        m.generateBookmarksFromHeadings(true);
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("/URI (http://example.com)"), "external link annotation");
        assertTrue(all.contains("/S /GoTo"), "internal link annotation");
        // each heading's outline entry points at its own filled [page /FitH top] destination
        java.util.regex.Matcher dest = java.util.regex.Pattern.compile("/Dest (\\d+) 0 R").matcher(all);
        // A set, because one destination object could be referenced more than once; three distinct
        // objects are expected, one per heading.
        java.util.Set<String> dests = new java.util.HashSet<>();
        while (dest.find()) {
            dests.add(dest.group(1));
            assertTrue(all.matches("(?s).*\\b" + dest.group(1) + " 0 obj\\s*\\[ \\d+ 0 R /FitH .*"), "destination filled");
        }
        assertEquals(3, dests.size());
        // the headings flag is no text-output mode: the select is drawn as on any page
        assertFalse(new PdfDocument(out.toByteArray(), null).getPageContent(0).contains("([) Tj"), "select drawn as text");
    }

    /** A link to a fragment of another page converts: the PDF canvas knows the page's URL. */
    @Test
    void linkToAFragmentOfAnotherPage() throws Exception {
        File page = new File(dir, "frag.html");
        Files.write(page.toPath(), "<html><body><a href=\"other.html#x\">other</a></body></html>".getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // The relative href is written into the URI action as given, fragment included, not
        // resolved to an absolute URL.
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("/URI (other.html#x)"));
    }

    /** An image or bold text inside a link is linked too (they take the link's href). */
    @Test
    void contentInsideLinks() throws Exception {
        MELVATRO m = new MELVATRO();
        // A 40x40 image and a bold run each sit alone inside a link, so each annotation can only
        // come from that inner content.
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><p><a href=\"https://example.org/i\"><img width=\"40\" "
                + "height=\"40\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk"
                + "+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\"></a></p><p><a href=\"https://example.org/b\"><b>bold</b></a></p>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("/URI (https://example.org/i)"), "image link annotation");
        assertTrue(all.contains("/URI (https://example.org/b)"), "bold text link annotation");
    }

    /** A style given by addStyle applies on a page with a charset meta, which is parsed again in that charset. */
    @Test
    void addedStyleOnAPageWithCharset() throws Exception {
        MELVATRO m = new MELVATRO();
        // The 40px size can only reach the page through the added style, and the meta charset
        // makes the page be parsed a second time, so " 40 Tf" shows the style survived that second
        // parse.
        m.addStyle("p { font-size: 40px }", false);
        m.readHTML(new java.io.ByteArrayInputStream(("<html><head><meta charset=\"utf-8\"></head><body><p>Big</p>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        assertTrue(new PdfDocument(out.toByteArray(), null).getPageContent(0).contains(" 40 Tf"));
    }

    /** A link on the last line before a page break gets one annotation; one to a missing anchor gets no GoTo. */
    @Test
    void linkBeforePageBreak() throws Exception {
        MELVATRO m = new MELVATRO();
        // #gone names no element, and the link stands on the last line before the forced break.
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><p><a href=\"#gone\">missing</a></p>"
                + "<p style=\"page-break-before: always\">two</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // With split limit -1, the piece count minus one is the number of occurrences; exactly 1
        // means the link is not annotated again on page 2.
        assertEquals(1, all.split("/URI \\(#gone\\)", -1).length - 1, "one link annotation");
        assertFalse(all.contains("/S /GoTo"), "no destination for a missing anchor");
    }

    /** outputRange writes just the pages it names. */
    @Test
    void outputRangeWritesThePagesNamed() throws Exception {
        MELVATRO m = new MELVATRO();
        // "2,4" is a comma list of page numbers; the expected text shows they count from 1.
        m.outputRange("2,4");
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><p>one</p><p style=\"page-break-before: always\">two</p>"
                + "<p style=\"page-break-before: always\">three</p><p style=\"page-break-before: always\">four</p>"
                + "<p style=\"page-break-before: always\">five</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        PdfDocument back = new PdfDocument(out.toByteArray(), null);
        assertEquals(2, back.getNumberOfPages());
        // Output pages 0 and 1 hold source pages 2 and 4.
        assertTrue(back.getPageContent(0).contains("(two) Tj") && back.getPageContent(1).contains("(four) Tj"));
    }

    /** Each page's content draws that page's part of the body, not the pages after it. */
    @Test
    void pageContentHoldsItsOwnPage() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        // 150 paragraphs fill more than three pages.
        for (int i = 1; i <= 150; i++) html.append("<p>para").append(i).append("</p>");
        MELVATRO m = new MELVATRO();
        m.readHTML(new java.io.ByteArrayInputStream(html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        PdfDocument back = new PdfDocument(out.toByteArray(), null);
        assertTrue(back.getNumberOfPages() > 3);
        // para150 is on the last page, so finding it in page 0's content would mean that page drew
        // later pages' body too.
        assertTrue(back.getPageContent(0).contains("(para1) Tj") && !back.getPageContent(0).contains("(para150) Tj"));
    }

    /** a document action other than OpenAction runs from the catalog's AA */
    @Test
    void documentActionInAA() throws Exception {
        MELVATRO m = new MELVATRO();
        m.addDocumentActionHandler("WP", "app.alert(1)");
        m.readHTML(new java.io.ByteArrayInputStream("<p>x</p>".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // The parser's document is loaded before its catalog is read; the AA dictionary must hold
        // the WP entry set above.
        com.melvatro.pdf.parser.PdfDocument doc = new com.melvatro.pdf.parser.PdfDocument(out.toByteArray(), null, null, "t");
        doc.load(false);
        assertNotNull(doc.catalog.getDictionary(doc, "AA").get("WP"));
    }

    /** PDF/UA output tags the body: headings, paragraphs and links, each closed before the next, with marked content. */
    @Test
    void pdfuaTagsTheBody() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><h1>One</h1><p>Text <a href=\"http://example.com\">link</a></p>"
                + "<h1>Two</h1><p>More</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pdfua profile turns on the structure tagging checked below.
        m.writePDF(out, "pdfua");
        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // each heading holds its own marked content only, no later elements
        assertEquals(2, all.split("/S /H1 /Pg \\d+ 0 R /K \\[ \\d+ \\]", -1).length - 1, "two closed headings");
        assertTrue(all.contains("/S /Link") && all.contains("/S /P "), "link and paragraph elements");
        String content = new PdfDocument(out.toByteArray(), null).getPageContent(0);
        // MCID 0 is the first marked content on page 0; BDC opens it and EMC closes it.
        assertTrue(content.contains("/MCID 0>>BDC") && content.contains("EMC"), "marked content");
    }

    /** The outline destinations in the file, each checked to point at a page with /FitH. */
    static int filledDestinations(String all) {
        java.util.regex.Matcher dest = java.util.regex.Pattern.compile("/Dest (\\d+) 0 R").matcher(all);
        int entries = 0;
        while (dest.find()) {
            entries++;
            assertTrue(all.matches("(?s).*\\b" + dest.group(1) + " 0 obj\\s*\\[ \\d+ 0 R /FitH .*"), "destination filled");
        }
        return entries;
    }

    @Test
    void anchorBookmarks() throws Exception {
        File page = new File(dir, "anchors.html");
        // Two named anchors on different pages and a link back to one; the heading adds no outline
        // entry in this mode.
        Files.write(page.toPath(), ("<html><body><h1>Head</h1><p><a name=\"one\">One</a> text</p>"
                + "<p style=\"page-break-before: always\"><a name=\"two\">Two</a></p><p><a href=\"#one\">back</a></p>"
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        m.generateBookmarksFromAnchors(true);
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        // one outline entry per named anchor (the heading makes none), each with a filled
        // destination, linked to or not
        assertEquals(2, filledDestinations(all));
    }

    /** A bookmark structure in the page makes nested outline entries to its targets and no links. */
    @Test
    void bookmarkTags() throws Exception {
        MELVATRO m = new MELVATRO();
        // Bookmark A holds A1, and their hrefs point at the h1 with id a and the paragraph with id
        // a1.
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><melvatro:bookmarks><melvatro:bookmark name=\"A\" href=\"#a\">"
                + "<melvatro:bookmark name=\"A1\" href=\"#a1\"></melvatro:bookmark></melvatro:bookmark></melvatro:bookmarks>"
                + "<h1 id=\"a\">A</h1><p id=\"a1\">a1</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);

        String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        assertEquals(2, filledDestinations(all));
        // Two /First keys are needed: one for the outline root's first child and one for A's first
        // child A1.
        assertTrue(all.matches("(?s).*/First \\d+ 0 R.*/First \\d+ 0 R.*"), "nested entry");
        // The bookmark tags make outline entries only, so no GoTo link annotation appears.
        assertFalse(all.contains("/S /GoTo"), "no link rectangle");
    }

    /**
     * The header and footer leave the body's clip and are drawn in the page area inside the
     * margins; a table in the footer is painted too.
     */
    /** A repeated background image is tiled at its background-size, as in the page images (it tiled at the image's own 4x2). */
    @Test
    void backgroundSizeTiles() throws Exception {
        MELVATRO m = new MELVATRO();
        // The 4x2 HALVES image sized to 40x10 gives tiles with a width-to-height ratio of 4, where
        // its own size would give 2.
        m.readHTML(new java.io.ByteArrayInputStream(("<html><body><div style='height:100px;width:300px;background-image:url("
                + ImagesJobTest.HALVES + ");background-size:40px 10px'></div></body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher x = java.util.regex.Pattern.compile("/XStep ([0-9.]+)").matcher(pdf),
                y = java.util.regex.Pattern.compile("/YStep ([0-9.]+)").matcher(pdf);
        assertTrue(x.find() && y.find());
        // XStep over YStep of the tiling pattern must be 40 / 10 = 4 within 0.01.
        assertEquals(4, Float.parseFloat(x.group(1)) / Float.parseFloat(y.group(1)), 0.01);
    }

    /** A background repeated along a side it is sized to zero on, placed off the box's corner, ends (the tiling loop stepped back by zero without end). */
    @Test
    void zeroSizedBackgroundEnds() {
        // Shared prefix: one div repeats along x with a zero tile width and a 5px x offset, the
        // other along y with a zero tile height and a 5px y offset.
        String div = "<div style='height:50px;background-image:url(" + ImagesJobTest.HALVES + ");background-size:";
        // The preemptive timeout runs the body on another thread and fails the test after 30
        // seconds if writePDF has not returned.
        assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> {
            MELVATRO m = new MELVATRO();
            m.readHTML(new java.io.ByteArrayInputStream(("<html><body>" + div + "0 10px;background-position:5px 0;background-repeat:repeat-x'></div>"
                    + div + "10px 0;background-position:0 5px;background-repeat:repeat-y'></div></body></html>").getBytes(StandardCharsets.UTF_8)));
            m.writePDF(new ByteArrayOutputStream());
        });
    }

    @Test
    void headerAndFooterInPageArea() throws Exception {
        File page = new File(dir, "page.html");
        Files.write(page.toPath(), "<html><body><p>Body</p></body></html>".getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        // $[page] and $[total] are filled per page, giving H1 and F1 on this one-page document.
        // The second argument is the room kept for the header or footer.
        m.setPageHeader("<b>H$[page]</b>", 30);
        m.setPageFooter("<table><tr><td>F$[total]</td></tr></table>", 30);
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        byte[] pdf = out.toByteArray();
        String content = new PdfDocument(pdf, null).getPageContent(0);
        assertTrue(content != null && content.contains("(H1) Tj"), "header text in the page content");
        assertTrue(content.contains("(F1) Tj"), "footer table painted");
        // The first "re W n" in the content is the body's clip, and the last one before the header
        // text is the header's clip. Each prefix is cut there so its final line holds that
        // rectangle.
        String body = content.substring(0, content.indexOf("re W n")), head = content.substring(0, content.indexOf("(H1) Tj"));
        // Keeps the text from the start of the header clip's line up to "re W n", that is its "x y
        // w h" operands.
        head = head.substring(head.lastIndexOf('\n', head.lastIndexOf("re W n")) + 1, head.lastIndexOf("re W n"));
        body = body.substring(body.lastIndexOf('\n') + 1);
        // Index 3 of "x y w h" is the height. The page area inside the margins also spans the
        // header and footer room, so its clip must be more than 40 taller than the body's.
        assertTrue(Float.parseFloat(head.trim().split(" ")[3]) > Float.parseFloat(body.trim().split(" ")[3]) + 40,
                "the header is clipped to the page area, not to the body: " + head + " / " + body);
        // Splitting on the two markers gives equal piece counts only when every q line has a
        // matching Q.
        assertEquals(content.split("\nq\n", -1).length, content.split("\nQ", -1).length, "q and Q balance");
    }

    @Test
    void readErrorIsReportedNotRetried() {
        // Every read fails, so no amount of retrying can succeed.
        InputStream broken = new InputStream() {
            public int read() throws IOException { throw new IOException("disk error"); }
        };
        // readHTML must pass the IOException out. The 10-second timeout fails the test if the read
        // is retried endlessly instead.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> new MELVATRO().readHTML(broken)));
    }
}
