/*
 * Checks how MELVATRO renders HTML form controls into PDF, either drawn into the page content or,
 * after generateForms(true, null), as AcroForm fields. Each test writes or passes HTML, calls
 * readHTML and then writePDF into a byte buffer. It then reads page content through PdfDocument or
 * searches the raw PDF bytes for dictionary keys and text-show operators. Where forms are wanted,
 * generateForms is called before readHTML.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1's forms option: form controls drawn as boxes, or made AcroForm fields with generateForms. */
class FormsJobTest {

    /**
     * JUnit gives each test a fresh directory, so the HTML files written here reach readHTML as
     * file URLs.
     */
    @TempDir
    File dir;

    /**
     * Builds the same four controls (text, checked box, select with "Two" selected, textarea) plus
     * a paragraph after the form, and returns the whole PDF; forms switches field generation on.
     */
    private byte[] pdf(boolean forms) throws Exception {
        File page = new File(dir, "form.html");
        Files.write(page.toPath(), ("<html><body><form><input type=\"text\" name=\"a\" value=\"field\">"
                + "<input type=\"checkbox\" name=\"c\" checked><select name=\"s\"><option>One</option>"
                + "<option selected>Two</option></select><textarea name=\"t\">area</textarea></form>"
                + "<p>After</p></body></html>").getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        if (forms) m.generateForms(true, null);
        m.readHTML(page.toURI().toURL());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return out.toByteArray();
    }

    @Test
    void controlsAreDrawnAndTheirClipsEnd() throws Exception {
        // Content is read page by page, so the q/Q balance below must hold on each page, not only
        // in total.
        PdfDocument doc = new PdfDocument(pdf(false), null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            String s = doc.getPageContent(i);
            // every saved graphics state, the fields' clips among them, is restored
            assertEquals(count(s, "(?m)^\\s*q\\b"), count(s, "(?m)^\\s*Q\\b"), s);
            text.append(s);
        }
        for (String t : new String[] {"(field) Tj", "(Two) Tj", "(area) Tj", "(After) Tj"})
            assertTrue(text.indexOf(t) >= 0, t);
    }

    @Test
    void generateFormsMakesFields() throws Exception {
        // ISO-8859-1 maps each byte to one char, so binary stream data cannot break decoding and
        // dictionary keys can be searched as plain text.
        String all = new String(pdf(true), StandardCharsets.ISO_8859_1);
        assertTrue(all.contains("/AcroForm"));
        assertTrue(all.contains("/T (a)") && all.contains("/V (field)"), "text field");
        assertTrue(all.contains("/AS /On"), "checked box with its default on-state");
        assertTrue(all.contains("/T (s)") && all.contains("/V (Two)"), "combo box with its selected option");
        assertTrue(all.contains("/T (t)") && all.contains("/V (area)"), "text area");
    }

    /** The appearance streams of text, textarea and combo fields draw their text. */
    @Test
    void fieldAppearancesDrawTheirText() throws Exception {
        byte[] data = pdf(true);
        StringBuilder streams = new StringBuilder();
        // ISO-8859-1 keeps string indices equal to byte offsets, so m.end() is where the stream's
        // data starts in data; "endstream" followed by a line break also matches this pattern.
        for (Matcher m = Pattern.compile("stream\r?\n").matcher(new String(data, StandardCharsets.ISO_8859_1)); m.find(); ) {
            Inflater inf = new Inflater();
            inf.setInput(data, m.end(), data.length - m.end());
            // A single inflate call into 64 KiB keeps at most that much of each stream's output.
            byte[] buf = new byte[1 << 16];
            try {
                // Data that is not a deflate stream throws DataFormatException, and that match is
                // skipped.
                streams.append(new String(buf, 0, inf.inflate(buf), StandardCharsets.ISO_8859_1));
            } catch (java.util.zip.DataFormatException notDeflated) {
            }
            // Frees the Inflater's native resources on every pass, including after a skipped
            // match.
            inf.end();
        }
        for (String t : new String[] {"(field) Tj", "(area) Tj", "(Two) Tj"})
            assertTrue(streams.indexOf(t) >= 0, t);
    }

    /** A field is added once, on its own page (no renamed copy), and a textarea's border on page 2 is as tall as on page 1. */
    @Test
    void fieldsAndTextareasStayOnTheirPage() throws Exception {
        // The page break puts textarea u on page 2, and the 60 paragraphs that follow make the
        // content run on.
        StringBuilder html = new StringBuilder("<html><body><form><input type=\"text\" name=\"a\" value=\"field\">"
                + "<textarea name=\"t\">one</textarea><p style=\"page-break-before: always\"><textarea name=\"u\">two</textarea></p>");
        for (int i = 0; i < 60; i++) html.append("<p>line ").append(i).append("</p>");
        File page = new File(dir, "pages.html");
        Files.write(page.toPath(), html.append("</form></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        // The same file is rendered twice: with fields to check that field a is not duplicated,
        // and without them to compare border heights.
        for (boolean forms : new boolean[] {true, false}) {
            MELVATRO m = new MELVATRO();
            if (forms) m.generateForms(true, null);
            m.readHTML(page.toURI().toURL());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writePDF(out);
            if (forms) {
                String all = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
                // A "/T (a_" entry would be a renamed copy of field a.
                assertTrue(all.contains("/T (a)") && !all.contains("/T (a_"), "field a not added again");
                continue;
            }
            PdfDocument doc = new PdfDocument(out.toByteArray(), null);
            // The tallest stroked rectangle on each page is taken as that page's textarea border.
            assertEquals(maxStrokedHeight(doc.getPageContent(0)), maxStrokedHeight(doc.getPageContent(1)), "textarea border height");
        }
    }

    /** A list box whose rows fill it exactly starts at the row that shows its selected last option (it started one row early, the selection below the clip). */
    @Test
    void listBoxShowsItsSelectedLastOption() throws Exception {
        // Four rows of 20px fill the box exactly, so showing the selected o5 scrolls it by one row
        // and hides o1.
        String page = InlineFlowTest.pageContent("<html><body><select size='4' style='line-height: 20px'><option>o1</option><option>o2</option>"
                + "<option>o3</option><option>o4</option><option selected>o5</option></select></body></html>", 0);
        assertFalse(page.contains("(o1) Tj"), "the first option is scrolled out");
        assertTrue(page.contains("(o5) Tj"));
    }

    /** A right-to-left field's value stands at its right like a right-aligned one; floating right does not align it. */
    @Test
    void rightToLeftFieldValueIsRightAligned() throws Exception {
        String box = "<input type='text' style='width: 200px; ";
        MELVATRO r = new MELVATRO();
        r.enableLigatures(true); // right-to-left text needs complex scripts on
        r.readHTML(new java.io.ByteArrayInputStream(("<html><body><p>" + box + "text-align: right' value='abc'></p>"
                + "<p>" + box + "direction: rtl' value='abc'></p>"
                + "<div style='width: 300px'>" + box + "float: right' value='xyz'></div>"
                + "<div style='width: 300px'>" + box + "float: right; text-align: left' value='xyz'></div></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);
        java.util.List<Integer> x = new java.util.ArrayList<>();
        // Captures the x offset of each Td that shows abc or xyz, in content order: right-aligned,
        // rtl, float right, float right with left alignment.
        Matcher m = Pattern.compile("BT\\s+(\\d+) 0 Td\\s+/\\w+ \\d+ Tf\\s+\\((abc|xyz)\\) Tj").matcher(page);
        while (m.find()) x.add(Integer.parseInt(m.group(1)));
        assertEquals(4, x.size(), page);
        assertEquals(x.get(0), x.get(1), "rtl like text-align: right");
        assertEquals(x.get(3), x.get(2), "float: right keeps the value at the left");
    }

    /**
     * Matches only integer "x y w h re" rectangles followed by the S stroke operator, and returns
     * 0 when there are none.
     */
    private static int maxStrokedHeight(String content) {
        int max = 0;
        for (Matcher m = Pattern.compile("-?\\d+ -?\\d+ \\d+ (\\d+) re\\s+S").matcher(content); m.find(); )
            max = Math.max(max, Integer.parseInt(m.group(1)));
        return max;
    }

    /**
     * Counts non-overlapping matches of regex in s.
     */
    private static int count(String s, String regex) {
        int c = 0;
        for (Matcher m = Pattern.compile(regex).matcher(s); m.find(); ) c++;
        return c;
    }
}
