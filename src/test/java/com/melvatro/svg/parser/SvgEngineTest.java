/*
 * Exercises SvgDocument on small inline SVG strings. parse reports the declared size, and the
 * static render paints onto a Graphics2D backed by a BufferedImage whose pixels the tests then
 * sample. The shared fixture maps a 200-unit viewBox onto 100 pixels, so each sampled pixel stands
 * for the SVG point at twice its coordinates. The last test checks that RenderGraphics2D crops an
 * image to its source rectangle, using mocked writer and font objects.
 */
package com.melvatro.svg.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** The built-in SVG engine measures a document and paints its shapes onto any Graphics2D. */
class SvgEngineTest {

    /**
     * Each feature sits in its own quadrant of the 200x200 viewBox, so a single pixel probe checks
     * it: inherited group fill top-left, a triangle path top-right, the gradient rect bottom-left
     * and the class-styled circle bottom-right.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='0 0 200 200'>"
            + "<defs><linearGradient id='g1'><stop offset='0%' stop-color='#00ff00'/><stop offset='100%' stop-color='blue'/>"
            + "</linearGradient></defs>"
            + "<style>.c { fill: rgb(255,0,255) }</style>"
            + "<g fill='red'><rect x='0' y='0' width='100' height='100'/></g>"
            + "<path d='M100,0 h100 v100 z' fill='blue'/>"
            + "<rect x='0' y='100' width='100' height='100' fill='url(#g1)'/>"
            + "<circle class='c' cx='150' cy='150' r='40'/>"
            + "</svg>";

    @Test
    void measuresTheDeclaredSize() throws Exception {
        SvgDocument doc = new SvgDocument();
        // The expected 100 comes from the width and height attributes, not from the 200 of the
        // viewBox or the 400 passed here.
        doc.parse(new ByteArrayInputStream(SVG.getBytes("UTF-8")), 400, 400);
        assertEquals(100f, doc.width);
        assertEquals(100f, doc.height);
    }

    @Test
    void paintsShapesScaledFromTheViewBox() throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A TYPE_INT_RGB image starts black, so filling it white lets the test tell unpainted
        // pixels from painted ones.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 100);
        SvgDocument.render(SVG, 0, 0, 100, 100, 0, 0, g, new SvgDocument());
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 10), "fill inherited from the group");
        // Pixel (90,10) is SVG point (180,20), which lies inside the triangle (100,0), (200,0),
        // (200,100) because 20 <= 180 - 100.
        assertEquals(Color.BLUE.getRGB(), img.getRGB(90, 10), "path");
        // Pixel (60,40) is SVG point (120,80); 80 > 120 - 100, so it falls below the triangle's
        // diagonal and stays white.
        assertEquals(Color.WHITE.getRGB(), img.getRGB(60, 40), "outside the closed path");
        // Pixel (10,60) is SVG point (20,120), inside the bottom-left rect; the first stop #00ff00
        // equals Color.GREEN.
        assertEquals(Color.GREEN.getRGB(), img.getRGB(10, 60), "gradient fill takes its first stop colour");
        // Pixel (75,75) is the circle centre (150,150); rgb(255,0,255) equals Color.MAGENTA.
        assertEquals(Color.MAGENTA.getRGB(), img.getRGB(75, 75), "style sheet class rule");
    }

    @Test
    void clipEndsWithItsOwnElementAndRestoresTheCallersClip() throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 100);
        // The caller's clip covers only x < 50, so any pixel right of it must stay white after
        // render returns.
        g.setClip(0, 0, 50, 100);
        // The clipPath limits the group to y < 50. The empty nested g before the red rect checks
        // that ending an inner group does not drop the outer group's clip. The blue rect lies
        // outside the group.
        SvgDocument.render("<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
                + "<defs><clipPath id='c'><rect x='0' y='0' width='100' height='50'/></clipPath></defs>"
                + "<g clip-path='url(#c)'><g/><rect width='100' height='100' fill='red'/></g>"
                + "<rect x='0' y='60' width='100' height='40' fill='blue'/></svg>", 0, 0, 100, 100, 0, 0, g, new SvgDocument());
        assertEquals(Color.RED.getRGB(), img.getRGB(10, 10));
        // Point (10,55) is below the clipPath's 50, so the red rect must not reach it.
        assertEquals(Color.WHITE.getRGB(), img.getRGB(10, 55), "group clip kept after a nested group ends");
        assertEquals(Color.BLUE.getRGB(), img.getRGB(10, 80));
        // Point (80,80) is inside the blue rect but right of the caller's 50-pixel clip.
        assertEquals(Color.WHITE.getRGB(), img.getRGB(80, 80), "caller's clip restored");
    }

    @Test
    void numberListsAcceptASpaceBeforeTheComma() throws Exception {
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        // The four points are the image corners, so a correctly parsed polygon covers the centre
        // pixel.
        SvgDocument.render("<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100'>"
                + "<polygon points='0 ,0 100 ,0 100 ,100 0 ,100' fill='red'/></svg>", 0, 0, 100, 100, 0, 0, img.createGraphics(), new SvgDocument());
        assertEquals(Color.RED.getRGB(), img.getRGB(50, 50));
    }

    @Test
    void malformedMarkupIsReportedAsParseError() {
        // The rect is never closed before the svg end tag, and parse must report that as
        // SvgParseException.
        assertThrows(SvgParseException.class,
                () -> new SvgDocument().parse(new ByteArrayInputStream("<svg><rect></svg>".getBytes()), 100, 100));
    }

    /** The PDF graphics that Batik paints on draws only the part of an image between the source corners. */
    @Test
    void pdfGraphicsDrawsOnlyTheSourcePartOfAnImage() throws Exception {
        // The left ten columns are red and the right ten are blue.
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.setColor(Color.BLUE);
        g.fillRect(10, 0, 10, 10);
        com.melvatro.html.doc.render.to.PdfRenderer writer = org.mockito.Mockito.mock(com.melvatro.html.doc.render.to.PdfRenderer.class);
        com.melvatro.fonts.FontCache fonts = org.mockito.Mockito.mock(com.melvatro.fonts.FontCache.class);
        fonts.fileCache = org.mockito.Mockito.mock(com.melvatro.cache.FileCache.class, org.mockito.Mockito.CALLS_REAL_METHODS);
        // The source corners (10,0) to (20,10) select only the blue half, which is stretched to
        // the destination 0,0 to 40,40.
        new com.melvatro.html.doc.render.to.RenderGraphics2D(writer, fonts, 0, 0).drawImage(img, 0, 0, 40, 40, 10, 0, 20, 10, null);
        org.mockito.ArgumentCaptor<com.melvatro.cache.img.CachedImage> drawn = org.mockito.ArgumentCaptor.forClass(com.melvatro.cache.img.CachedImage.class);
        // The verify checks that drawImageLink received the 40x40 destination at the origin and
        // captures the image it was given.
        org.mockito.Mockito.verify(writer).drawImageLink(drawn.capture(), org.mockito.ArgumentMatchers.eq(0.0), org.mockito.ArgumentMatchers.eq(0.0),
                org.mockito.ArgumentMatchers.eq(40.0), org.mockito.ArgumentMatchers.eq(40.0), org.mockito.ArgumentMatchers.anyInt(), org.mockito.ArgumentMatchers.any(),
                org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.any(), org.mockito.ArgumentMatchers.anyBoolean());
        // The loaded part is 10 pixels wide (20 - 10) and blue at its centre, so the red half was
        // left out.
        BufferedImage part = (BufferedImage) drawn.getValue().loadImage();
        assertEquals(10, part.getWidth());
        assertEquals(Color.BLUE.getRGB(), part.getRGB(5, 5));
    }
}
