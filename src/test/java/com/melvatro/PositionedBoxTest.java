package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** Absolutely positioned boxes in the PDF and the page images. */
class PositionedBoxTest {

    private static final String PAGE = "<html><body><p>Flow para</p><div style='position:absolute; left:50px; top:100px'>bodyabs A</div>"
            + "<p>Another flow para</p><div style='position:relative'><div style='position:absolute; left:20px; top:20px'>relabs B</div></div>"
            + "<span style='position:absolute; left:200px; top:150px'>spanabs C</span></body></html>";

    private static String pageContent(String html, int page) throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        return new PdfDocument(out.toByteArray(), null).getPageContent(page);
    }

    @Test
    void absoluteBoxesArePainted() throws Exception {
        String page = pageContent(PAGE, 0);
        for (String text : new String[] {"bodyabs A", "relabs B", "spanabs C"})
            assertTrue(page.contains("(" + text + ") Tj"), text);
        // placed against a block on page 1, the box lands on page 2
        assertTrue(pageContent("<html><body><div style='position:relative'>holder<div style='position:absolute; top:300px'>later</div></div><p>one</p>"
                + "<p style='page-break-before:always'>two</p></body></html>", 1).contains("(later) Tj"), "later");

        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(PAGE.getBytes("UTF-8")));
        BufferedImage image = m.renderAsImages()[0];
        int dark = 0;
        // below the flow's last line and inside the demo marks at the page edges
        for (int y = 100; y < 400; y++)
            for (int x = 40; x < image.getWidth() - 40; x++)
                if ((image.getRGB(x, y) & 0xFF) < 96) dark++;
        assertTrue(dark > 0, "the positioned boxes below the flow show in the page image");
    }
}
