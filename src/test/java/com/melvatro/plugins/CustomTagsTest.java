/*
 * Renders short HTML bodies through MELVATRO and checks custom tags by what they draw. render()
 * returns the first page as an image for pixel counts and QR decoding, and pdf() returns the
 * written file for inspecting content streams. Tests may register a user tag under the name stamp,
 * or set the static disableBatik flag to use the built-in SVG engine. batikBack resets that flag
 * after every test so the choice never carries into the next one.
 */
package com.melvatro.plugins;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.PdfDocument;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The custom tags as a user meets them: in HTML rendered to page images. */
class CustomTagsTest {

    private static BufferedImage render(String body, CustomTag userTag) throws Exception {
        MELVATRO m = new MELVATRO();
        // A zero body margin together with this width puts content at the image's top-left corner.
        m.setHtmlWidth(400);
        if (userTag != null) {
            m.addCustomTagHandler("stamp", userTag);
        }
        m.readHTML(new ByteArrayInputStream(("<html><body style='margin:0'>" + body + "</body></html>").getBytes("UTF-8")));
        // Only the first page is returned; a test reaching past it would not see its content.
        return m.renderAsImages()[0];
    }

    private static byte[] pdf(String body, CustomTag userTag) throws Exception {
        MELVATRO m = new MELVATRO();
        if (userTag != null) {
            m.addCustomTagHandler("stamp", userTag);
        }
        // No width is set here, so the page keeps its default layout for PDF checks.
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return out.toByteArray();
    }

    /** The number of graphics states open (q without its Q) where the text is shown. */
    private static int depth(String content, String text) {
        int open = 0;
        // Counts only lines that are a lone q, but any line starting with Q; text must occur in
        // content, or indexOf gives -1 and substring throws.
        for (String line : content.substring(0, content.indexOf(text)).split("\n")) {
            if (line.trim().equals("q")) open++;
            if (line.trim().startsWith("Q")) open--;
        }
        return open;
    }

    private static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    @AfterEach
    void batikBack() {
        // Resets the static flag so a test that turned Batik off cannot change the engine of later
        // tests.
        MELVATRO.disableBatik = false;
    }

    @Test
    void qrCodeDecodesBackToItsText() throws Exception {
        BufferedImage img = render("<qrcode style='width:150px;height:150px'>https://example.org/q?id=42</qrcode>", null);
        // The whole image goes to the decoder as packed ARGB ints; TRY_HARDER lets it search the
        // full page.
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), px)));
        assertEquals("https://example.org/q?id=42",
                new QRCodeReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText());
    }

    /** The code is drawn in black on the page alone: no outline of another colour around it. */
    @Test
    void qrCodeHasNoColouredOutline() throws Exception {
        BufferedImage img = render("<qrcode style='width:150px;height:150px'>https://example.org/q?id=42</qrcode>", null);
        int reddish = 0;
        // A 200 by 200 area covers the 150 pixel code placed at the margin-free top-left corner.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++) {
                Color c = new Color(img.getRGB(x, y));
                // Black and white have equal channels, so any pixel with red well above blue comes
                // from a tinted outline.
                if (c.getRed() - c.getBlue() > 60) reddish++;
            }
        assertEquals(0, reddish);
    }

    @Test
    void emptyQrCodeIsSkippedAndThePageConverts() throws Exception {
        // The green div spans the 400 pixel width and is 20 high, about 8000 pixels, so passing
        // 1000 shows conversion went on past the empty code.
        assertTrue(count(render("<qrcode></qrcode><div style='height:20px;background:#00c000'></div>", null), 0x00c000) > 1000);
    }

    @Test
    void svgIsDrawnByBatikOrByTheBuiltInEngine() throws Exception {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='60' height='40'><rect width='60' height='40' fill='#00c000'/></svg>";
        // A 60 by 40 rectangle fills 2400 pixels, so the 1000 bound allows for edges and scaling.
        assertTrue(count(render(svg, null), 0x00c000) > 1000, "Batik");
        // No xmlns is declared and xlink is an undeclared prefix, and the rectangle is drawn only
        // through use referring to defs.
        assertTrue(count(render("<svg width='60' height='40'><defs><rect id='r' width='60' height='40' fill='#00c000'/></defs>"
                + "<use xlink:href='#r'/></svg>", null), 0x00c000) > 1000, "Batik, SVG in HTML without its namespaces");
        MELVATRO.disableBatik = true;
        assertTrue(count(render(svg, null), 0x00c000) > 1000, "built-in engine");
    }

    @Test
    void svgWithADecimalViewBoxIsDrawn() throws Exception {
        // A viewBox of 60.5 only scales the drawing slightly, so most of its green pixels remain.
        assertTrue(count(render("<svg width='60' height='40' viewBox='0 0 60.5 40'><rect width='60' height='40' fill='#00c000'/></svg>", null),
                0x00c000) > 1000);
    }

    @Test
    void svgWithACommaSeparatedViewBoxIsDrawn() throws Exception {
        assertTrue(count(render("<svg width='60' height='40' viewBox='0, 0, 60, 40'><rect width='60' height='40' fill='#00c000'/></svg>", null),
                0x00c000) > 1000);
    }

    /** An SVG that does not parse takes no room: in a table cell it used to stretch the document to some thirty pages. */
    @Test
    void malformedSvgInATableKeepsThePage() throws Exception {
        // Both engines are tried in turn; the AfterEach reset restores Batik afterwards.
        for (boolean builtIn : new boolean[] {false, true}) {
            MELVATRO.disableBatik = builtIn;
            MELVATRO m = new MELVATRO();
            m.readHTML(new ByteArrayInputStream("<html><body><table><tr><td><svg><rect></svg></td><td>x</td></tr></table></body></html>".getBytes("UTF-8")));
            // An unparsed SVG must take no room, so the table fits on one page.
            assertEquals(1, m.renderAsImages().length, builtIn ? "built-in engine" : "Batik");
        }
    }

    /**
     * An SVG <image> reaches the PDF with Batik (drawn on a copy of the PDF graphics) and with the built-in engine;
     * the image keeps its soft mask, the page its text.
     */
    @Test
    void svgImageStandsInThePdf() throws Exception {
        svgImageStandsInThePdf("Batik");
        MELVATRO.disableBatik = true;
        svgImageStandsInThePdf("built-in engine");
    }

    private static void svgImageStandsInThePdf(String engine) throws Exception {
        byte[] pdf = pdf("<p>Before</p><svg width='40' height='20'><image width='40' height='20' xlink:href='data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=='/></svg>"
                + "<p>After</p>", null);
        String all = new String(pdf, StandardCharsets.ISO_8859_1);
        Matcher smask = Pattern.compile("/SMask (\\d+) 0 R").matcher(all);
        // Takes the first /SMask reference and checks that its object's dictionary, up to the
        // first >, names DeviceGray.
        assertTrue(smask.find() && all.matches("(?s).*\\b" + smask.group(1) + " 0 obj\\s*<<[^>]*/DeviceGray.*"), engine + ": grey soft mask");
        // The text after the SVG must sit at the same q/Q depth as the text before, so no clip the
        // image opened is still in force.
        String page = new PdfDocument(pdf, null).getPageContent(0);
        assertEquals(depth(page, "(Before)"), depth(page, "(After)"), engine + ": the text after the SVG is outside the image's clip");
    }

    @Test
    void mathFormulaIsSizedAndDrawn() throws Exception {
        MathMLCustomTag math = (MathMLCustomTag) new MathMLCustomTag().getInstance(
                "<math xmlns='http://www.w3.org/1998/Math/MathML'><mfrac><mi>a</mi><mi>b</mi></mfrac></math>",
                new FontCache(new FileCache(null, "./", null, new Properties(), (short) 0)));
        // A fraction stacks numerator over denominator, so a sized instance is higher than it is
        // wide.
        assertTrue(math.getWidth(0) > 0 && math.getHeight(0) > math.getWidth(0), "a fraction is taller than wide");
    }

    @Test
    void malformedMathIsSkippedAndThePageConverts() throws Exception {
        // The closing mo does not match the open mi, so the formula cannot parse, yet the
        // following green div must still be drawn.
        assertTrue(count(render("<math><mi>x</mo></math><div style='height:20px;background:#00c000'></div>", null), 0x00c000) > 1000);
    }

    @Test
    void userTagPaintsWhereItStands() throws Exception {
        CustomTag stamp = new CustomTag() {
            // The registered tag only acts as a factory: each stamp element gets its own instance
            // from getInstance.
            @Override
            public CustomTag getInstance(String innerCode, FontCache fontCache) {
                CustomTag t = new CustomTag(innerCode, fontCache, this) {
                    @Override
                    public void paint(float x, float y, Graphics2D g) {
                        g.setColor(new Color(0x123456));
                        // Fills exactly the tag's own box at the position passed in, so the colour
                        // count shows both where it stands and its size.
                        g.fillRect((int) x, (int) y, getWidth(0), getHeight(0));
                    }
                };
                t.setWidth(80);
                t.setHeight(30);
                return t;
            }
        };
        // 80 by 30 is 2400 pixels, with a tenth of that allowed either way.
        assertEquals(80 * 30, count(render("<stamp>x</stamp>", stamp), 0x123456), 80 * 30 / 10);
    }

    @Test
    void userTagArcsAndRenderedImagesReachThePdf() throws Exception {
        CustomTag stamp = new CustomTag() {
            @Override
            public CustomTag getInstance(String innerCode, FontCache fontCache) {
                return new CustomTag(innerCode, fontCache, this) {
                    @Override
                    public void paint(float x, float y, Graphics2D g) {
                        g.setColor(Color.RED);
                        g.fillArc((int) x, (int) y, 40, 40, 0, 90);
                        g.setColor(Color.BLUE);
                        g.drawArc((int) x, (int) y, 40, 40, 90, 180);
                        g.drawRenderedImage(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), null);
                    }
                };
            }
        };
        String page = new PdfDocument(pdf("<stamp>x</stamp>", stamp), null).getPageContent(0);
        // Red is set as the fill colour, then a path with a curve is closed by f, with no other
        // fill or stroke between them.
        assertTrue(Pattern.compile("1\\.0 0\\.0 0\\.0 rg[^fS]* c\\s[^fS]*f").matcher(page).find(), "fillArc fills a pie");
        // A blue colour, a curve, then S: drawArc strokes the outline and does not fill it.
        assertTrue(Pattern.compile("0\\.0 0\\.0 1\\.0 rg[^fS]* c\\s[^fS]*S").matcher(page).find(), "drawArc strokes an arc");
        // A rendered image reaches the page as an XObject drawn with Do.
        assertTrue(page.contains(" Do"), "drawRenderedImage draws the image");
    }
}
