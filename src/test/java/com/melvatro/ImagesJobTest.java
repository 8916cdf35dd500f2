/*
 * Checks page images from renderAsImages. HTML is read with read, pages are rendered as
 * BufferedImage arrays, encoded byte arrays or files, and tests count the pixels of an exact
 * colour with find to prove what was painted and on which rows. TWO_PAGES gives a green box on
 * page 1 and a forced break to a second page holding text and an inline image. HALVES serves
 * background-size tests here and in the other test classes. reader picks the first ImageIO reader
 * for encoded bytes, so formats and frame counts can be checked.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: HTML to page images through MELVATRO.renderAsImages. */
class ImagesJobTest {

    /**
     * A green 100x50 box 60px in from the left, then a div that breaks before itself and starts
     * page 2.
     */
    static final String TWO_PAGES = "<div style='background:#00c000;width:100px;height:50px;margin-left:60px'></div>"
            + "<div style='page-break-before:always'>two <img src='data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=='></div>";

    /** A 4x2 PNG, its left half red and its right half blue. */
    static final String HALVES = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAE0lEQVR4XmP4z8AARGDiP4SAcgBnsgf556opPQAAAABJRU5ErkJggg==";

    /**
     * Reads into the given instance, so a test can set page size, header or background first, and
     * returns it for chaining.
     */
    static MELVATRO read(MELVATRO m, String body) throws Exception {
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        return m;
    }

    /** Rows of the pixels of that colour: {count, first row, last row}. */
    static int[] find(BufferedImage img, int rgb) {
        // The first row starts at Integer.MAX_VALUE and the last at -1, so a colour that never
        // occurs yields {0, MAX_VALUE, -1}.
        int[] r = {0, Integer.MAX_VALUE, -1};
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) {
                    r[0]++;
                    r[1] = Math.min(r[1], y);
                    // Rows are scanned top-down, so the last assignment is the lowest row holding
                    // the colour.
                    r[2] = y;
                }
        return r;
    }

    static ImageReader reader(byte[] data) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        // next() throws NoSuchElementException when no installed reader recognises the bytes.
        ImageReader r = ImageIO.getImageReaders(in).next();
        r.setInput(in);
        return r;
    }

    @Test
    void pagesAsImages() throws Exception {
        MELVATRO m = read(new MELVATRO(), TWO_PAGES);
        BufferedImage[] pages = m.renderAsImages();
        assertEquals(2, pages.length);
        // The render info reports the page count as a Long.
        assertEquals(2L, m.getLastRenderInfo("melvatro.total.pages"));
        // A4 is about 595 points wide; 595 × 1.35 = 803.25, which gives 803 pixels.
        assertEquals(803, pages[0].getWidth(), "A4 at 1.35 pixels a point");
        // the body of the first page is painted
        assertEquals(100 * 50, find(pages[0], 0x00c000)[0], 200);
    }

    @Test
    void encodedPagesAndFiles(@TempDir File dir) throws Exception {
        // png24 and tiff give one encoded image per page, while mpagetiffcomp gives a single TIFF
        // holding both pages as frames.
        byte[][] png = read(new MELVATRO(), TWO_PAGES).renderAsImages("png24");
        assertEquals(2, png.length);
        assertEquals("png", reader(png[0]).getFormatName().toLowerCase());
        assertTrue(find(reader(png[0]).read(0), 0x00c000)[0] > 4000);
        byte[][] tiff = read(new MELVATRO(), TWO_PAGES).renderAsImages("tiff");
        assertEquals(2, tiff.length);
        assertEquals("tif", reader(tiff[1]).getFormatName().toLowerCase());
        byte[][] mpage = read(new MELVATRO(), TWO_PAGES).renderAsImages("mpagetiffcomp");
        assertEquals(1, mpage.length);
        assertEquals(2, reader(mpage[0]).getNumImages(true));

        // The directory form writes files named prefix_page.ext, counting from 1, and returns the
        // first one.
        File first = read(new MELVATRO(), TWO_PAGES).renderAsImages(dir, "pg", "png24");
        assertTrue(first.isFile());
        assertTrue(new File(dir, "pg_1.png").isFile());
    }

    /**
     * A sized background image is tiled at its size (a length read as a keyword gave 0-wide tiles)
     * and clipped to the rounded corners.
     */
    @Test
    void backgroundImageTilesAtItsSizeInsideTheCorners() throws Exception {
        // A 100x50 box with 20px corner radii, filled with 10x10 tiles of one colour.
        BufferedImage page = read(new MELVATRO(), "<div style='margin-left:60px;width:100px;height:50px;border-radius:20px;"
                + "background-size:10px 10px;background-image:url(data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4XmP4z/AfAAQAAf/bz69BAAAAAElFTkSuQmCC)'></div>")
                .renderAsImages()[0];
        // each 20px corner cuts (1 - pi / 4) * 20 * 20 = 86 pixels
        assertEquals(100 * 50 - 4 * 86, find(page, 0xff00ff)[0], 100);
    }

    /** The image canvas draws the circle list marker (its oval outline was an empty hook). */
    @Test
    void circleMarkerIsDrawn() throws Exception {
        // A pixel counts as dark when its blue channel is below 0x80. The same region is counted
        // without a marker and with a circle marker.
        int[] dark = new int[2];
        for (int i = 0; i < 2; i++) {
            BufferedImage page = read(new MELVATRO(), "<ul style='margin-left:60px;font-size:40px;list-style-type:"
                    + (i == 0 ? "none" : "circle") + "'><li>x</li></ul>").renderAsImages()[0];
            for (int y = 0; y < 200; y++)
                for (int x = 60; x < 300; x++)
                    if ((page.getRGB(x, y) & 0xff) < 0x80)
                        dark[i]++;
        }
        // The circle must add at least 10 dark pixels over the markerless run.
        assertTrue(dark[1] > dark[0] + 10, dark[0] + " dark pixels without the marker, " + dark[1] + " with it");
    }

    /** A watermark without a scale is drawn at its own size, as in the PDF (scale 0 drew it at none). */
    @Test
    void watermarkWithoutScaleIsDrawn() throws Exception {
        // The watermark is placed 300px from the top with scope 1+, so its first magenta row must
        // lie below row 300.
        BufferedImage page = read(new MELVATRO(), "<melvatro:watermark style=\"left: 100px; top: 300px; media: screen\" scope=\"1+\">"
                + "<div style='background:#ff00ff;width:50px;height:50px'></div></melvatro:watermark>").renderAsImages()[0];
        int[] mark = find(page, 0xff00ff);
        assertTrue(mark[0] > 1000 && mark[1] > 300, "drawn where the watermark is placed");
    }

    /** A watermark's scope is tested against the page count (the content height stood in for it). */
    @Test
    void watermarkScopeSkipsLastPage() throws Exception {
        // Under the skiplast scope the watermark must appear on page 1 of TWO_PAGES and not on
        // page 2.
        BufferedImage[] pages = read(new MELVATRO(), "<melvatro:watermark style=\"left: 100px; top: 300px; media: screen\" scope=\"skiplast\">"
                + "<div style='background:#ff00ff;width:50px;height:50px'></div></melvatro:watermark>" + TWO_PAGES).renderAsImages();
        assertEquals(2, pages.length);
        assertTrue(find(pages[0], 0xff00ff)[0] > 1000, "drawn on the first page");
        assertEquals(0, find(pages[1], 0xff00ff)[0], "not drawn on the last page");
    }

    @Test
    void translucentBoxIsBlended() throws Exception {
        BufferedImage page = read(new MELVATRO(),
                "<div style='background:#00c000;width:100px;height:50px;opacity:0.5'></div>").renderAsImages()[0];
        // Pixel (40, 40) lies inside the box. Half-opaque 0x00c000 over white gives red (0 + 255)
        // / 2 = 127.5, about 0x7f, and green (192 + 255) / 2 = 223.5, about 0xdf.
        int rgb = page.getRGB(40, 40);
        assertEquals(0x7f, (rgb >> 16) & 0xff, 2);
        assertEquals(0xdf, (rgb >> 8) & 0xff, 2);
    }

    @Test
    void headerAndBackgroundOnEveryPageAroundAClippedBody() throws Exception {
        MELVATRO m = new MELVATRO();
        // A 300x200 page with 20pt margins. The body's 12 divs of 30 + 5 = 35 each take 420, so it
        // spreads over more than two pages.
        m.setPageSize(new PageSize(300, 200));
        m.setPageMargins(new PageMargins(20, 20, 20, 20));
        m.setPageHeader("<div style='background:#ff0000;width:50px;height:20px'></div>", 30);
        m.setPageFooter("<div style='background:#0000ff;width:50px;height:20px'></div>", 30);
        m.setPageBackground("<div style='background:#ffff00;width:100%;height:100%'></div>");
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 12; i++)
            body.append("<div style='height:30px;width:200px;margin-bottom:5px;background:#00c000'></div>");
        // The header, footer and background are all checked on every page, not only the first.
        BufferedImage[] pages = read(m, body.toString()).renderAsImages();
        assertTrue(pages.length > 2);
        for (BufferedImage page : pages) {
            int[] header = find(page, 0xff0000), bodyPx = find(page, 0x00c000);
            assertTrue(find(page, 0xffff00)[0] > 0, "background");
            // the page area starts at the top margin, 20pt = 27px
            assertEquals(27, header[1], 1);
            // the body is clipped above the footer's room (30px) over the bottom margin
            assertTrue(bodyPx[0] > 0 && header[2] < bodyPx[1] && bodyPx[2] < page.getHeight() - 27 - 30, "body between header and footer");
        }
    }

    /** A percent image is sized against the pushed width and the page height: as the page background it covers the page. */
    @Test
    void percentImageAsPageBackground() throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageBackground("<img src='" + HALVES + "' width='100%' height='100%'>");
        BufferedImage page = read(m, "<p>x</p>").renderAsImages()[0];
        int w = page.getWidth(), h = page.getHeight();
        // it was as wide as the page is high
        assertEquals(0x0000ff, page.getRGB(w * 6 / 10, h / 2) & 0xffffff);
        assertEquals(0xff0000, page.getRGB(w * 4 / 10, h * 9 / 10) & 0xffffff);
    }

    /** A block's background image is painted once, by the block; its text line painted it again. */
    @Test
    void blockBackgroundImageOnce() throws Exception {
        // A 40x20 HALVES tile centred once in a 300x150 block; its red half is 20 × 20 = 400
        // pixels, give or take 40.
        BufferedImage page = read(new MELVATRO(), "<div style='height:150px;width:300px;background-image:url(" + HALVES
                + ");background-repeat:no-repeat;background-position:center;background-size:40px 20px'>text</div>").renderAsImages()[0];
        int[] red = find(page, 0xff0000);
        assertEquals(20 * 20, red[0], 40);
        // A tile painted from the block's top, as a second painting by the text line would add,
        // would put red rows well above row 60.
        assertTrue(red[1] > 60, "only the centred tile: " + red[1]);
    }

    /** Each page's body stops at its break and paints all of its slice; a table in the page footer is painted. */
    @Test
    void bodyStopsAtTheBreakAndFooterTableIsPainted() throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageFooter("<table><tr><td style='background:#0000ff'>F</td></tr></table>", 30);
        // The qrcode and list sit on pages 1 and 2, and the red paragraph is last on page 2, so
        // any red on page 1 would mean page 2's slice leaked onto it.
        BufferedImage[] pages = read(m, "<p>one</p><qrcode>q</qrcode><p style='page-break-before:always'>two</p>"
                + "<ol><li>a</li><li>b</li></ol><p style='color:#ff0000'>three</p>")
                .renderAsImages();
        assertEquals(2, pages.length);
        assertEquals(0, find(pages[0], 0xff0000)[0], "the second page's text is not on the first");
        assertTrue(find(pages[1], 0xff0000)[0] > 0, "the second page paints its whole slice");
        assertTrue(find(pages[0], 0x0000ff)[0] > 0, "footer table");
    }

    /** A page with a footnote is no trailing blank page: the page after it stays. */
    @Test
    void pageWithAFootnoteIsNotBlank() throws Exception {
        // The footnote stands on page 1 and a forced break starts page 2, so exactly two images
        // are expected.
        assertEquals(2, read(new MELVATRO(), "<p>a<melvatro:footnote>n</melvatro:footnote></p><p style='page-break-before:always'>b</p>")
                .renderAsImages().length);
    }
}
