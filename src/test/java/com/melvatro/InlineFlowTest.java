/*
 * Tests of inline layout that convert HTML with MELVATRO and check the PDF content stream of the
 * first page by matching its text-positioning operators with regular expressions; a few tests
 * check pixels in the page images instead. textY and textX find the first run drawing exactly a
 * given text and return its y translation or its Td x offset, and pageContent wraps the
 * read-and-write steps for a complete HTML string. Tests mostly compare positions between runs on
 * the same page rather than absolute coordinates, except where the markup fixes a width. The last
 * test drives WrapperBox directly with a mocked child instead of going through a document.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Inline flow in the PDF: line breaks, a sized image in a text line, spaces at inline tags, side margins, line and table cell heights, a rule, an inline block, a flex row. */
class InlineFlowTest {

    /** The y of the text matrix the first run of that text is drawn with. */
    static int textY(String content, String text) {
        // The pattern needs a matrix ending in "0 -1 0 y.0 cm", then BT, an integer Td, a font
        // selection with an integer size, and the whole text in parentheses. So the text must
        // equal the entire run, including spaces: "Image: " keeps its trailing space.
        // Pattern.quote keeps characters such as the dot in "after." literal. A y that is not a
        // whole number, or operators in another order, do not match.
        Matcher m = Pattern.compile("0 -1 0 (\\d+)\\.0 cm\\s+BT\\s+\\d+ 0 Td\\s+/\\w+ \\d+ Tf\\s+\\(" + Pattern.quote(text) + "\\) Tj").matcher(content);
        // With the text as the failure message, a missing run fails the test under its own name.
        // Some tests call textY only for this check and ignore the result.
        assertTrue(m.find(), text);
        return Integer.parseInt(m.group(1));
    }

    /** The content stream of that page of the PDF converted from the HTML. */
    static String pageContent(String html, int page) throws Exception {
        // The HTML is read as given, without an added html and body wrapper, so callers pass a
        // whole document.
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // Pages are counted from zero, so 0 is the first page.
        return new PdfDocument(out.toByteArray(), null).getPageContent(page);
    }

    @Test
    void inlineFlow() throws Exception {
        MELVATRO m = new MELVATRO();
        // Every case sits in one document so that positions are compared within the same content
        // stream; all of them must fit on page 0, the only page read.
        m.readHTML(new ByteArrayInputStream(("<html><body><p>x<br>y</p>"
                + "<p>Image: <img width='80' height='40' style='padding: 5px' src='data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=='>"
                + " after.</p><p>with <i>italic</i> and</p>"
                + "<table><tr><td style='border: 1px solid black; padding: 3px'>Alpha</td></tr></table>"
                + "<table><tr><td>a<br>b</td><td style='vertical-align: bottom'>low</td></tr></table>"
                + "<div style='width: 200px'><img width='100%' height='10' src='data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=='></div>"
                + "<p><span style='display: inline-block; padding: 8px; border: 3px solid green'>box</span> tail</p><p>above</p><hr><p>below</p>"
                + "<div><span style='display: inline-block'><p>in</p></span>beside</div></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);

        // The flipped matrix makes y grow down the page, so a larger y means a lower line.
        assertTrue(textY(page, "y") > textY(page, "x"), "the BR starts a new line");
        // The image is drawn by a cm that scales it to 80 by -40 and then translates it; group 2
        // is its y.
        Matcher img = Pattern.compile("80 0 0 -40 (\\d+) (\\d+) cm").matcher(page);
        assertTrue(img.find());
        // Example: with "Image: " at y 300 the image's y must be 295, 5 units higher, which is the
        // room left by its bottom padding.
        assertEquals(textY(page, "Image: ") - 5, Integer.parseInt(img.group(2)), "the image stands on the text's line, its padding below it");
        assertEquals(textY(page, "Image: "), textY(page, "after."));
        // 100% of the 200px div gives the 200 in the scale; the height stays at 10.
        assertTrue(page.contains("200 0 0 -10 "), "a percentage image takes its block's width");
        // Called only for its assertion: the space after the italic end must be drawn at the start
        // of the run that follows.
        textY(page, " and");
        // A tolerance of 4 allows for small baseline shifts between the box's text and the text
        // beside it.
        assertTrue(Math.abs(textY(page, " tail") - textY(page, "box")) < 4, "an inline block stands in the line of the text beside it");
        int gap = textY(page, "above") - textY(page, "box");
        // The gap must fall strictly between 40 and 50, so neither the 8px padding and 3px border
        // of the box nor an uncollapsed margin pair can be missing or added twice.
        assertTrue(gap > 40 && gap < 50, "the line below an inline block clears its padding and border, the margins between the paragraphs collapse: " + gap);
        assertTrue(textY(page, "below") - textY(page, "above") < 90, "the rule gives back the offset it took");
        assertEquals(textY(page, "in"), textY(page, "beside"), "the first block in an inline block keeps its top margin, so its text stands on the line's baseline");
        assertEquals(textY(page, "b"), textY(page, "low"), "a cell takes the row's height");
        // The first stroked rectangle in the stream is taken as the Alpha cell's border, since
        // that cell is the first bordered element in the markup; group 1 is its height.
        Matcher cell = Pattern.compile("\\d+ \\d+ \\d+ (\\d+) re\\s+S").matcher(page);
        assertTrue(cell.find());
        // Under 32 leaves room for one text line, 3px of padding on each side and a 1px border,
        // but not for a second line.
        assertTrue(Integer.parseInt(cell.group(1)) < 32, "one line, padding and border: " + cell.group(1));
    }

    @Test
    void inlineBlockBaselineInPageImages() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream("<html><body><div><span style='display: inline-block; border: 1px solid red'><p>X</p></span>X</div></body></html>".getBytes("UTF-8")));
        // Only the first page image is scanned.
        java.awt.image.BufferedImage page = m.renderAsImages()[0];
        // the lowest dark row of each X, left to right (the red border parts them)
        int glyphs = 0;
        int[] bottom = new int[2];
        // Columns 0 to 199 are scanned left to right. low is the lowest dark row in a column, and
        // a new glyph starts where a column has dark pixels and the one before had none. The scan
        // stops once a third glyph appears.
        for (int x = 0, low = -1; x < 200 && glyphs < 3; x++) {
            boolean was = low >= 0;
            low = -1;
            for (int y = 0; y < 150; y++) {
                int c = page.getRGB(x, y);
                // Dark means each channel below 96. The red border has a full red channel, so it
                // counts as a gap between the two X glyphs.
                if ((c >> 16 & 255) < 96 && (c >> 8 & 255) < 96 && (c & 255) < 96) low = y;
            }
            if (low >= 0 && !was) glyphs++;
            // The glyphs <= 2 guard keeps a third glyph from indexing past the array; low >= 0
            // means glyphs is at least 1 here.
            if (low >= 0 && glyphs <= 2) bottom[glyphs - 1] = Math.max(bottom[glyphs - 1], low);
        }
        // Exactly two separate dark column runs must be found, one for each X.
        assertEquals(2, glyphs);
        assertEquals(bottom[0], bottom[1], "the text in an inline block and the text beside it share the baseline");
    }

    @Test
    void spaceAfterInlineBlock() throws Exception {
        String page = pageContent("<html><body><div>Before <span style='display: inline-block'><div>in</div></span> beside</div></body></html>", 0);
        assertEquals(textY(page, "in"), textY(page, " beside"), "the text after an inline block holding a block keeps its space");
    }

    @Test
    void breakAllKeepsTheLastCharacter() throws Exception {
        // At 40px wide, break-all splits the string into several lines. The last one must hold "k"
        // as its own run, so the final character is not dropped.
        assertTrue(pageContent("<html><body><p style='width: 40px; word-break: break-all'>abcdefghijk</p></body></html>", 0).contains("(k) Tj"),
                "a last character that overflows the line starts the next one");
    }

    @Test
    void justifiedListItemWithAnInsideMarker() throws Exception {
        // Only the end of a run is matched, since justification may draw "ggg" inside a longer
        // run; the last word must still be drawn.
        assertTrue(pageContent("<html><body><ul><li style='list-style-position: inside; text-align: justify; width: 120px'>aaa bbb ccc ddd eee fff ggg</li></ul></body></html>", 0).contains("ggg) Tj"));
    }

    @Test
    void spaceAfterPreformattedOrRtlText() throws Exception {
        // The two spaces before b collapse to one, which the run keeps at its start instead of
        // dropping it after the preformatted spaces.
        assertTrue(pageContent("<html><body><p><span style='white-space: pre'>a   </span>  b</p></body></html>", 0).contains("( b) Tj"),
                "a space after preformatted spaces does not collapse into them");
        // The Hebrew text ends in a space, so the leading space of " world" collapses and the bold
        // run starts with "world".
        assertTrue(pageContent("<html><body><p>&#1513;&#1500;&#1493;&#1501; <b> world</b></p></body></html>", 0).contains("(world) Tj"),
                "a space after right-to-left text ending in a space collapses");
    }

    /** The x of the text matrix the first run of that text is drawn with. */
    static int textX(String content, String text) {
        // Unlike textY, no cm has to come before the BT, so this matches runs whatever their
        // matrix.
        Matcher m = Pattern.compile("BT\\s+(\\d+) 0 Td\\s+/\\w+ \\d+ Tf\\s+\\(" + Pattern.quote(text) + "\\) Tj").matcher(content);
        assertTrue(m.find(), text);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void standardFontWidths() throws Exception {
        // Helvetica is a standard PDF font, so the expected widths come from its fixed glyph
        // metrics.
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><p style='font-family: Helvetica'>Word gaps <b>bold</b></p>"
                + "<p style='font-family: Helvetica'>head<span style='margin: 0 30px'>mid</span>tail</p></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);
        // "Word gaps " is 5.113 em in Helvetica: 81.8 at 16px
        assertEquals(82, textX(page, "bold") - textX(page, "Word gaps "), 1, "the run is as wide as the drawn font's glyphs");
        // "mid" is 1.611 em: 25.8 at 16px, and the span's right margin follows it
        assertEquals(56, textX(page, "tail") - textX(page, "mid"), 1, "the line advances by an inline element's side margins");
    }

    @Test
    void shrinkToFit() throws Exception {
        MELVATRO m = new MELVATRO();
        // Three cases: an inline block, a right float, and a float inside an overflow-hidden box,
        // followed by a paragraph.
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='display: inline-block; border: 1px solid black'><p>short</p></div>"
                + "<div style='float: right; border: 1px solid black'><p>floated</p></div>"
                + "<div style='clear: both; overflow: hidden'><div style='float: left'>held</div></div><p>under</p></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);
        // If the overflow-hidden box did not hold its float, "under" would start level with
        // "held"; more than 30 units below means the box grew to the float's height.
        assertTrue(textY(page, "under") - textY(page, "held") > 30, "a box with overflow hidden holds its floats");
        // Group 1 is a stroked rectangle's width. The first two are the borders of the inline
        // block and the float, and each must stay under 80, far below the page width.
        Matcher box = Pattern.compile("\\d+ \\d+ (\\d+) \\d+ re\\s+S").matcher(page);
        for (int i = 0; i < 2; i++) {
            assertTrue(box.find());
            assertTrue(Integer.parseInt(box.group(1)) < 80, "an inline block or a float with a block child is as wide as its content: " + box.group(1));
        }
    }

    @Test
    void flexRow() throws Exception {
        MELVATRO m = new MELVATRO();
        // Seven flex containers, each checked by one assertion below.
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='display: flex'>text <div>one</div><div>two<br>three</div></div><p>after</p>"
                + "<div style='display: flex'><div style='margin: 0 10px'>two words</div><div>more text here</div></div>"
                + "<div style='display: flex'><div><p>para in item</p></div><div>next</div></div>"
                + "<div style='display: flex'><div style='flex-basis: 60px'>wide basis item</div><div>after basis</div></div>"
                + "<div style='width: 250px'><div style='display: flex'><div>Lorem ipsum dolor sit amet, consectetur adipiscing elit</div><div>second item</div></div></div>"
                + "<div style='display: flex; flex-wrap: wrap; width: 300px'><div>alpha beta gamma</div><div>delta epsilon zeta</div><div>eta theta</div></div>"
                + "<div style='display: flex; flex-direction: column; width: 300px'><div style='border: 1px solid black'>a</div><div style='border: 1px solid black'><p>b</p></div></div></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);

        // Only checks that the text directly inside the flex container is drawn as its own run.
        textY(page, "text ");
        assertEquals(textY(page, "one"), textY(page, "two"), "the items stand in one row");
        assertTrue(textY(page, "after") > textY(page, "three"), "the container holds its items");
        assertEquals(textY(page, "two words"), textY(page, "more text here"), "items with room to spare keep their content width");
        assertTrue(textX(page, "next") < 150, "an item holding a block is as wide as the block's content");
        assertTrue(textX(page, "after basis") < 80, "an item with a flex-basis takes it, not its content width");
        assertTrue(textX(page, "second") < 250, "items too wide for the row shrink by their size and stay in it");
        assertTrue(textY(page, "eta theta") > textY(page, "alpha beta gamma"), "a wrapping row takes items at their content width");
        // Only the column items have borders among the flex containers, so the first two stroked
        // rectangles are theirs.
        Matcher box = Pattern.compile("\\d+ \\d+ (\\d+) \\d+ re\\s+S").matcher(page);
        for (int i = 0; i < 2; i++) {
            assertTrue(box.find());
            // Within 1 of 299 in the 300px column means each item spans the column, whether it
            // holds text or a paragraph.
            assertEquals(299, Integer.parseInt(box.group(1)), 1, "a column's items are stretched across it, one holding a block too");
        }
    }

    @Test
    void floatAfterContent() throws Exception {
        // The string ends open after "float: ", so each use appends a side and sizes and then
        // closes the attribute and the tag.
        String img = "<img src='data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR42mP4z8AAAAMBAQD3A0FDAAAAAElFTkSuQmCC' style='float: ";
        String html = "<html><body><h2>Title</h2>" + img + "left; width: 80px; height: 50px; margin-right: 8px'><p>Left beside the image</p>"
                + "<p>Intro</p>" + img + "right; width: 80px; height: 50px'><p>Right beside the image</p>"
                + "<p>Two</p>" + img + "left; width: 80px; height: 50px; margin-right: 8px'>" + img + "left; width: 60px; height: 50px; margin-right: 8px'><p>Both beside</p></body></html>";
        String page = pageContent(html, 0);
        // 88 is the float's 80px width plus its 8px right margin.
        assertEquals(88, textX(page, "Left beside the image") - textX(page, "Title"), "a left float after a heading: the paragraph stands beside it");
        // A difference under 50, the float's height, shows the paragraph does not wait below the
        // float.
        assertTrue(textY(page, "Right beside the image") - textY(page, "Intro") < 50, "a right float after a paragraph: the next one starts beside it");
        // 156 = 80 + 8 for the first float plus 60 + 8 for the second.
        assertEquals(156, textX(page, "Both beside") - textX(page, "Two"), "two left floats after a paragraph: the next one starts right of both");

        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes("UTF-8")));
        java.awt.image.BufferedImage image = m.renderAsImages()[0];
        // the rows and right edge of the first red float, then dark text right of it in those rows
        int top = -1, bottom = -1, right = -1, dark = 0;
        // Rows are scanned from the top while no matching pixel has been seen or the previous row
        // matched, so the scan ends after the first contiguous block. Only the left half of the
        // image is searched, which keeps the right float out.
        for (int y = 0; y < image.getHeight() && (top < 0 || bottom == y - 1); y++)
            for (int x = 0; x < image.getWidth() / 2; x++)
                if (image.getRGB(x, y) == 0xffff0000) {
                    if (top < 0) top = y;
                    bottom = y;
                    right = Math.max(right, x);
                }
        // A mask of 0xe0e0e0 equal to zero means every channel is below 32. Such pixels are
        // counted right of the float's edge in the float's rows.
        for (int y = top; y <= bottom; y++)
            for (int x = right + 1; x < image.getWidth() / 2; x++)
                if ((image.getRGB(x, y) & 0xe0e0e0) == 0) dark++;
        assertTrue(top >= 0 && dark > 0, "in page images the paragraph stands beside the float too");
    }

    @Test
    void singleChildRowAspectHeightWithPercentMinWidth() throws Exception {
        com.melvatro.html.doc.render.WrapperBox row = new com.melvatro.html.doc.render.WrapperBox(
                null, new com.melvatro.html.doc.util.Dimensions(0, 0, 500, 100), false, 0);
        // The mock also implements LayoutItem, so placeChild can read the child's outer width;
        // methods left unstubbed return Mockito's defaults.
        com.melvatro.html.doc.render.RenderBox2 child = org.mockito.Mockito.mock(com.melvatro.html.doc.render.RenderBox2.class,
                org.mockito.Mockito.withSettings().extraInterfaces(com.melvatro.html.doc.render.LayoutItem.class));
        org.mockito.Mockito.when(((com.melvatro.html.doc.render.LayoutItem) child).getOuterWidth()).thenReturn(100f);
        org.mockito.Mockito.when(child.getMinWidth()).thenReturn(
                com.melvatro.html.doc.util.Length.of(com.melvatro.html.doc.util.Length.LengthType.Percent, 0.5f));
        row.placeChild(child, null); // a child 100 wide with min-width: 50%
        // 100 over 0.5 gives 200.
        assertEquals(200f, row.getAspectHeight(), 0.01f, "width 100 over a 50% min-width");
        // A repeated call must not change the result.
        assertEquals(200f, row.getAspectHeight(), 0.01f, "a second call gives the same");
        // The content width equals the child's outer width of 100.
        assertEquals(100f, row.getContentWidth(), 0.01f, "the row width is kept");
    }
}
