/*
 * Each test renders HTML through MELVATRO, either directly or through InlineFlowTest.pageContent,
 * writes the PDF into memory and reads page content streams back with PdfDocument. The assertions
 * then search that raw content text, matching drawing operators by regular expression and finding
 * text positions with InlineFlowTest.textX and textY. As these tests read it, a larger textY lies
 * lower on the page. Where padding can shift text by a few units the checks use ranges, and the
 * two exact comparisons set two layouts side by side that must come out identical.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Tables in the PDF: the border attribute, a table's own border, a row span, a percentage width, rows across a page break,
 * captions, fixed layout and the header row repeated on the next page. */
class TableLayoutTest {

    @Test
    void tableLayout() throws Exception {
        // Sixty one-cell rows are more than the first page holds, so the last table must run on
        // into the second page.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 60; i++) rows.append("<tr><td>row ").append(i).append("</td></tr>");
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><table border='1' style='width: 80%'><tr><td>cell</td><td>right</td></tr></table>"
                + "<table style='border: 1px solid'><tr><td>framed</td></tr></table>"
                + "<table border='1' style='border-collapse: collapse'><tr><td rowspan='2'>span</td><td>top</td></tr><tr><td>low</td></tr></table>"
                + "<table>" + rows + "</table></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        PdfDocument pdf = new PdfDocument(out.toByteArray(), null);
        String first = pdf.getPageContent(0), second = pdf.getPageContent(1);

        // The first pattern matches a PDF line-to followed by a stroke, and the next one matches a
        // stroked rectangle.
        assertTrue(Pattern.compile("\\d+ \\d+ l\\s+S").matcher(first).find(), "the border attribute draws the cell borders");
        assertTrue(Pattern.compile("\\d+ \\d+ \\d+ \\d+ re\\s+S").matcher(first).find(), "a table's own border is drawn on all four sides");
        // "low" starts the second row while the spanning cell still covers it, so it must lie more
        // than 10 units below "top".
        assertTrue(InlineFlowTest.textY(first, "low") - InlineFlowTest.textY(first, "top") > 10, "the row below a row span's start stands below it");
        assertTrue(InlineFlowTest.textX(first, "right") > 200, "the table takes 80% of the page width: " + InlineFlowTest.textX(first, "right"));
        // Rows 50 to 59 on the second page are nine row gaps apart, so more than 100 units between
        // them shows that each row got its own line after the break.
        assertTrue(InlineFlowTest.textY(second, "row 59") - InlineFlowTest.textY(second, "row 50") > 100, "the rows after a page break stand one below the other");
    }

    @Test
    void rowSpanOverPartOfTheRows() throws Exception {
        // The spanning cell holds six lines, more than rows a and b need together, so both rows
        // must stretch, and the eight-line third row may begin only after the span ends.
        String page = InlineFlowTest.pageContent("<html><body><table><tr><td>a</td><td rowspan='2'>t1<br>t2<br>t3<br>t4<br>t5<br>t6</td></tr>"
                + "<tr><td>b</td></tr><tr><td>c1<br>c2<br>c3<br>c4<br>c5<br>c6<br>c7<br>c8</td></tr></table></body></html>", 0);
        assertTrue(InlineFlowTest.textY(page, "c1") > InlineFlowTest.textY(page, "t6"), "the rows a row span covers grow to its height, the row after it starts below");
    }

    @Test
    void captionFixedLayoutAndRepeatedHeader() throws Exception {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 60; i++) rows.append("<tr><td>row ").append(i).append("</td></tr>");
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><head><style>tr { page-break-inside: avoid }</style></head><body>"
                + "<table border='1' style='width: 300px; table-layout: fixed'><caption>Cap</caption><tr><td style='width: 100px'>narrow</td><td>rest</td></tr></table>"
                + "<table border='1'><colgroup><col width='50'><col width='150'></colgroup><tr><td>c1</td><td>d1</td></tr></table>"
                + "<table border='1'><thead><tr><th>Head</th></tr></thead><tbody>" + rows + "</tbody></table></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        PdfDocument pdf = new PdfDocument(out.toByteArray(), null);
        String first = pdf.getPageContent(0), second = pdf.getPageContent(1);

        // "rest" begins where the fixed 100px first column ends, so its distance from "narrow" is
        // about 100 plus padding, hence the window from 95 to 115.
        int left = InlineFlowTest.textX(first, "narrow"), rest = InlineFlowTest.textX(first, "rest"), cap = InlineFlowTest.textX(first, "Cap");
        assertTrue(rest - left > 95 && rest - left < 115, "the fixed column keeps its 100px: " + (rest - left));
        assertTrue(InlineFlowTest.textX(first, "d1") - InlineFlowTest.textX(first, "c1") > 45 && InlineFlowTest.textX(first, "d1") - InlineFlowTest.textX(first, "c1") < 60, "the rows of a table with <col> elements stand in its columns");
        // The caption is centred over a 300px table, so its text starts before the middle (left +
        // 150) but after left + 100.
        assertTrue(cap > left + 100 && cap < left + 150, "the caption is centred over its table: " + cap);
        // The lazy match, with (?s) letting it cross line breaks, keeps only the label of the
        // first "(row N) Tj" text-show operation on the second page, which becomes the text
        // searched for next.
        String firstOnSecond = second.replaceAll("(?s).*?\\((row \\d+)\\) Tj.*", "$1");
        assertTrue(InlineFlowTest.textY(second, "Head") < InlineFlowTest.textY(second, firstOnSecond), "the header row repeats above the rows on the next page");
        assertTrue(InlineFlowTest.textY(second, firstOnSecond) - InlineFlowTest.textY(second, "Head") > 10, "the repeated header does not cover the first row");
    }

    /** A table laid out more than once, in a cell, keeps its caption's height once (it was added on every layout). */
    @Test
    void captionOfANestedTableCountsOnce() throws Exception {
        String page = InlineFlowTest.pageContent("<html><body><table><tr><td><table><caption>Cap1</caption><tr><td>in1</td></tr></table></td>"
                + "<td>a longer neighbour cell</td></tr></table><table><caption>Cap2</caption><tr><td>in2</td></tr></table></body></html>", 0);
        assertEquals(InlineFlowTest.textY(page, "in2") - InlineFlowTest.textY(page, "Cap2"), InlineFlowTest.textY(page, "in1") - InlineFlowTest.textY(page, "Cap1"));
    }

    /** Percentages from column elements share the free width by percentage, as a cell's do (it was split evenly). */
    @Test
    void columnPercentagesShareTheFreeWidth() throws Exception {
        // Both tables are 400px wide and ask for 20% and 30%, once through col elements and once
        // through cell widths, and the second cell's offset must be identical in both.
        String page = InlineFlowTest.pageContent("<html><body><table style='width: 400px'><colgroup><col width='20%'><col width='30%'></colgroup>"
                + "<tr><td>c1</td><td>c2</td></tr></table><table style='width: 400px'><tr><td style='width: 20%'>p1</td><td style='width: 30%'>p2</td></tr></table></body></html>", 0);
        assertEquals(InlineFlowTest.textX(page, "p2") - InlineFlowTest.textX(page, "p1"), InlineFlowTest.textX(page, "c2") - InlineFlowTest.textX(page, "c1"));
    }
}
