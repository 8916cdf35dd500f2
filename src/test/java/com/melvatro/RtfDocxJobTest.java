/*
 * Reads one HTML page through MELVATRO and writes it to RTF and to DOCX, then checks the output by
 * plain text and regex searches. The read overloads end in read(m, page), which returns the same
 * reader after readHTML, so settings such as setPageHeader can be made on it before reading. rtf
 * decodes the output as ISO-8859-1, and docx unzips the package into a map from part name to its
 * UTF-8 text. PAGE places one image in running text, one alone in a paragraph and one alone in a
 * cell, and also holds a title, a list, a page break, a link and a shaded cell.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 and 4 through MELVATRO: HTML to RTF (writeRTF) and to DOCX (writeDOCX), without a licence (demo marks).
 * The page has a heading, a paragraph with an image (the DOCX canvas lacked the page size images are laid out
 * against), a list (every LI used to get the form-input box), a page break and a table.
 */
class RtfDocxJobTest {

    static final String IMG = "<img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABQAAAAKCAIAAAA7N+mxAAAAFUlEQVR4nGP4z8BANiJf56jmEaMZADFExzl02osRAAAAAElFTkSuQmCC\">";
    static final String PAGE = "<html><head><title>Job title</title></head><body><h1 style=\"text-align: center\">Heading one</h1>"
            + "<p>Some <b>bold</b> text. " + IMG + "</p><p>" + IMG + "</p>"
            + "<ul><li>First item</li></ul><melvatro:page.break/><p>See <a href=\"http://example.com/\">the site</a>.</p>"
            + "<table><tr><td style=\"background: yellow\">A1</td><td>B1</td><td>" + IMG + "</td></tr></table></body></html>";

    static MELVATRO read() throws Exception {
        return read(new MELVATRO());
    }

    static MELVATRO read(MELVATRO m) throws Exception {
        return read(m, PAGE);
    }

    static MELVATRO read(MELVATRO m, String page) throws Exception {
        m.readHTML(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)));
        return m;
    }

    static String rtf(String page) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read(new MELVATRO(), page).writeRTF(out, false);
        // ISO-8859-1 maps every byte to one character, so no RTF byte is lost or fails to decode.
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /** The DOCX package's parts by name. */
    static Map<String, String> docx(MELVATRO m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeDOCX(out);
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            // getNextEntry returns null after the last entry. readAllBytes reads only the current
            // entry's data, and a repeated part name would keep the last copy.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        return parts;
    }

    @Test
    void rtfJob() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MELVATRO m = new MELVATRO();
        // The header is set before read(m), so the reader already carries it when the RTF is
        // written.
        m.setPageHeader("<b>Page $[page] of $[total]</b>", 30);
        read(m).writeRTF(out, false);
        String rtf = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(rtf.startsWith("{\\rtf1"), rtf);
        // the title reaches the info group although the driver sets it after creating the canvas
        assertTrue(rtf.contains("{\\title Job title}"), rtf);
        // the block's paragraph takes the alignment of its frame record
        assertTrue(rtf.contains("\\qc") && rtf.indexOf("\\qc") < rtf.indexOf("Heading one"), rtf);
        assertTrue(rtf.contains("First item"), rtf);
        assertTrue(rtf.contains("HYPERLINK \"http://example.com/\""), rtf);
        // the page-break box writes its break on the flowing canvas
        assertTrue(rtf.indexOf("\\page\n") > rtf.indexOf("First item"), "page break: " + rtf);
        // the image in the text, and those alone in a paragraph and in a cell (they have no text)
        assertEquals(3, rtf.split("\\\\pict\\\\pngblip", -1).length - 1, "PNG images: " + rtf);
        assertTrue(rtf.contains("\\trowd") && rtf.contains("\\cell"), "table row: " + rtf);
        // the cell's background shades it from the colour table
        assertTrue(rtf.contains("\\red255\\green255\\blue0;") && rtf.contains("\\clcbpat"), "cell background: " + rtf);
        // the header's page tokens become PAGE and NUMPAGES fields
        assertTrue(rtf.contains("{\\header") && rtf.contains("Page {\\field {\\*\\fldinst PAGE ")
                && rtf.contains("{\\*\\fldinst NUMPAGES "), "page fields: " + rtf);
        // the demo marks stay in the body with an image on the page, and the writer's footer mark
        assertTrue(rtf.contains("DEMO MODE") && rtf.contains("evaluation copy"), "demo marks: " + rtf);
    }

    @Test
    void docxJob() throws Exception {
        Map<String, String> parts = docx(read());
        assertTrue(parts.containsKey("[Content_Types].xml"), parts.keySet().toString());
        assertTrue(parts.get("docProps/core.xml").contains("<dc:title>Job title</dc:title>"));
        String doc = parts.get("word/document.xml");
        assertTrue(doc.contains("<w:pPr><w:jc w:val=\"center\"/></w:pPr>") && doc.contains("<w:rPr><w:b/>")
                && doc.contains(">Heading one</w:t>"), doc);
        // the list item gets the RTF writer's bullet and indent
        assertTrue(doc.contains("<w:ind w:left=\"720\" w:hanging=\"360\"/>") && doc.contains("\u2022</w:t><w:tab/>")
                && doc.contains(">First item<"), doc);
        // the link's underline and colour last as long as its decoration group, as the RTF group scopes them
        assertTrue(doc.contains("<w:hyperlink r:id=\"rIdLink1\"><w:r>")
                && doc.contains("<w:u w:val=\"single\"/></w:rPr><w:t xml:space=\"preserve\">the site</w:t></w:r></w:hyperlink><w:r><w:rPr><w:sz")
                && parts.get("word/_rels/document.xml.rels").contains("Target=\"http://example.com/\" TargetMode=\"External\""), doc);
        // The page break must come after the list item, matching the position of the break tag in
        // PAGE.
        assertTrue(doc.indexOf("<w:br w:type=\"page\"/>") > doc.indexOf(">First item<"), "page break: " + doc);
        assertTrue(parts.containsKey("word/media/image1.png") && doc.contains("r:embed=\"rIdImage1\"")
                && parts.get("word/_rels/document.xml.rels").contains("Target=\"media/image1.png\""), "picture: " + parts.keySet());
        // the table is a Word table: a row of two cells, the first shaded
        assertTrue(doc.matches("(?s).*<w:tbl>.*<w:tr><w:tc>.*w:fill=\"FFFF00\".*>A1<.*</w:tc><w:tc>.*>B1<.*</w:tc></w:tr></w:tbl>.*"), doc);
        assertTrue(doc.contains("DEMO MODE"), "demo marks: " + doc);
    }

    /** sup and sub set the text's vertical position: RTF \\super / \\sub, DOCX w:vertAlign. */
    @Test
    void supAndSub() throws Exception {
        String page = "<html><body><p>E=mc<sup>2</sup> and H<sub>2</sub>O</p></body></html>";
        String rtf = rtf(page);
        // [^ ]* allows control words between the base text and \super or \sub. Each raised or
        // lowered run must be closed by \nosupersub.
        assertTrue(rtf.matches("(?s).*E=mc[^ ]*\\\\super 2\\\\nosupersub.* and H[^ ]*\\\\sub 2\\\\nosupersub.*"), rtf);
        String doc = docx(read(new MELVATRO(), page)).get("word/document.xml");
        // Splitting with -1 into three pieces means exactly two vertAlign elements, one per sup or
        // sub, and none left on the following text.
        assertTrue(doc.contains("<w:vertAlign w:val=\"superscript\"/></w:rPr><w:t xml:space=\"preserve\">2<")
                && doc.contains("<w:vertAlign w:val=\"subscript\"/></w:rPr><w:t xml:space=\"preserve\">2<")
                && doc.split("w:vertAlign", -1).length == 3, doc);
    }

    /** A font whose family is the logical SansSerif goes into the RTF font table as Arial, as Serif goes in as Times New Roman. */
    @Test
    void logicalSansSerifFont() throws Exception {
        // The font-face maps the SansSerif family to a local Times New Roman. The font table must
        // still name Arial, not SansSerif or the local face.
        String rtf = rtf("<html><head><style>@font-face { font-family: SansSerif; src: local('Times New Roman') }</style></head>"
                + "<body><p style=\"font-family: SansSerif\">Hello</p></body></html>");
        assertTrue(rtf.contains(" Arial;}") && !rtf.contains(" SansSerif;}"), rtf);
    }

    /** An inline svg, which RTF and DOCX cannot draw as vectors, stands there as a picture. */
    @Test
    void inlineSvg() throws Exception {
        String page = "<html><body><p>Before <svg width=\"60\" height=\"40\" xmlns=\"http://www.w3.org/2000/svg\">"
                + "<rect width=\"60\" height=\"40\" fill=\"red\"/></svg> after</p></body></html>";
        String rtf = rtf(page);
        // The picture's picw60 and pich40 follow the svg's width and height. picwgoal may be any
        // number, and the picture must stand between "Before " and "after".
        assertTrue(rtf.matches("(?s).*Before \n\\{\\\\\\*\\\\shppict\\{\\\\pict\\\\pngblip\\\\picw60\\\\picwgoal\\d+\\\\pich40.*after.*"), rtf);
        Map<String, String> parts = docx(read(new MELVATRO(), page));
        assertTrue(parts.containsKey("word/media/image1.png")
                && parts.get("word/document.xml").matches("(?s).*>Before </w:t></w:r><w:r><w:drawing>.*r:embed=\"rIdImage1\".*>after<.*"),
                parts.get("word/document.xml"));
    }
}
