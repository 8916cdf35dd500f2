/*
 * Converts small pages with a fresh, unlicensed MELVATRO and checks its demo marks. In PDF output
 * it looks for the rotation matrices and the /Watermark name, and in a rendered image for
 * non-white pixels near the side edges. Pages come from a JUnit temporary directory or from a byte
 * stream.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without a licence readHTML adds two demo marks, rotated 90 degrees at the right edge and -90
 * degrees at the bottom-left; the angle reaches the drivers as "90deg".
 */
class DemoWatermarkTest {

    @TempDir
    File dir;

    /**
     * Returns a converter that has already read the page. The first test calls this twice, once
     * for the PDF and once for the images.
     */
    private MELVATRO read() throws Exception {
        File page = new File(dir, "page.html");
        Files.write(page.toPath(), "<html><body><p>Text.</p></body></html>".getBytes(StandardCharsets.UTF_8));
        MELVATRO m = new MELVATRO();
        m.readHTML(page.toURI().toURL());
        return m;
    }

    @Test
    void demoMarksAreRotatedAlongTheEdges() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read().writePDF(out);
        // ISO-8859-1 maps each byte to one char, so indexes found in pdf are also byte offsets
        // into out.
        String pdf = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        StringBuilder forms = new StringBuilder();
        // Each stream body starts 10 characters after ">>\nstream\n" and ends at the next
        // endstream. Every body is tried as zlib data, and those that fail to inflate are skipped.
        for (int at = pdf.indexOf(">>\nstream\n"); at >= 0; at = pdf.indexOf(">>\nstream\n", at + 1)) {
            Inflater inf = new Inflater();
            inf.setInput(out.toByteArray(), at + 10, pdf.indexOf("endstream", at) - at - 10);
            // At most 65536 bytes of each stream are inflated; text beyond that is not searched.
            byte[] buf = new byte[1 << 16];
            try {
                forms.append(new String(buf, 0, inf.inflate(buf), StandardCharsets.ISO_8859_1));
            } catch (java.util.zip.DataFormatException notFlate) {
            }
        }
        // In a PDF cm matrix, "0 1 -1 0" is a rotation by 90 degrees (cos 0, sin 1), and "0 -1 1
        // 0" is a rotation by -90 degrees.
        assertTrue(forms.indexOf("0 1 -1 0 0 0 cm") >= 0, "mark turned 90 degrees");
        assertTrue(forms.indexOf("0 -1 1 0 0 0 cm") >= 0, "mark turned -90 degrees");

        BufferedImage img = read().renderAsImages()[0];
        // The probes cover the middle third of the height and a strip one twentieth of the width
        // at each side. On an image 800 wide, that is x 760 to 799 on the right and 0 to 39 on the
        // left.
        int w = img.getWidth(), h = img.getHeight();
        assertTrue(inked(img, w - w / 20, w, h / 3, 2 * h / 3), "mark along the right edge");
        assertTrue(inked(img, 0, w / 20, h / 3, 2 * h / 3), "mark along the left edge");
    }

    /**
     * A page without a body of its own (an empty file, a one-letter file, a head closed by
     * &lt;/html&gt; before its text) carries the demo marks and its text.
     */
    @Test
    void pagesWithoutBody() throws Exception {
        // The same file is rewritten for each case. Only the empty page is expected to produce no
        // "(x) Tj" text.
        for (String html : new String[] {"", "x", "<html><head><title>t</title></head></html>x"}) {
            File page = new File(dir, "bare.html");
            Files.write(page.toPath(), html.getBytes(StandardCharsets.UTF_8));
            MELVATRO m = new MELVATRO();
            m.readHTML(page.toURI().toURL());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writePDF(out);
            assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Watermark"), "demo marks: " + html);
            assertEquals(!html.isEmpty(), new PdfDocument(out.toByteArray(), null).getPageContent(0).contains("(x) Tj"), html);
        }
    }

    /** Without the built-in style sheet the page converts, its demo marks placed as with the sheet. */
    @Test
    void withoutDefaultStyleSheet() throws Exception {
        MELVATRO m = new MELVATRO();
        m.setParam("melvatro.omit.default.style", "true");
        m.readHTML(new java.io.ByteArrayInputStream("<html><body><p>Text.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("/Watermark"), "demo marks");
    }

    /**
     * Scans the rectangle column by column, with exclusive upper bounds. The mask drops alpha, so
     * any pixel whose colour is not pure white counts, whatever its transparency.
     */
    private static boolean inked(BufferedImage img, int x0, int x1, int y0, int y1) {
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                if ((img.getRGB(x, y) & 0xffffff) != 0xffffff)
                    return true;
        return false;
    }
}
