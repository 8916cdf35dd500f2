/*
 * Places div and span boxes with position:absolute, against the body and inside a relative
 * container. It checks that their text is drawn in the PDF and shows in the page image. It also
 * measures offsets from the container's base text: left and top are added once, while right and
 * bottom are measured from the container's far edges minus the box's size.
 */
package com.melvatro;

import static com.melvatro.InlineFlowTest.pageContent;
import static com.melvatro.InlineFlowTest.textX;
import static com.melvatro.InlineFlowTest.textY;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import org.junit.jupiter.api.Test;

/** Absolutely positioned boxes in the PDF and the page images: painted, left/top counted once, right/bottom from the container's far edges. */
class PositionedBoxTest {

    private static final String PAGE = "<html><body><p>Flow para</p><div style='position:absolute; left:50px; top:100px'>bodyabs A</div>"
            + "<p>Another flow para</p><div style='position:relative'><div style='position:absolute; left:20px; top:20px'>relabs B</div></div>"
            + "<span style='position:absolute; left:200px; top:150px'>spanabs C</span></body></html>";

    @Test
    void absoluteBoxesArePainted() throws Exception {
        String page = pageContent(PAGE, 0);
        // Each positioned text must be drawn as one whole run.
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

    @Test
    void absoluteOffsets() throws Exception {
        String page = pageContent("<html><body><div style='position: relative; width: 400px; height: 80px'>Base"
                + "<div style='position: absolute; left: 100px; top: 10px'>Left</div>"
                + "<div style='position: absolute; right: 10px; top: 30px; width: 50px'>Right</div>"
                + "<p style='margin: 0'><span style='position: absolute; right: 0; bottom: 0; width: 60px; height: 20px'>Corner</span></p>"
                + "</div></body></html>", 0);

        // "Left" starts 100 right of the container's text. Adding left twice would give 200.
        assertEquals(100, textX(page, "Left") - textX(page, "Base"), 1, "left is counted once");
        assertEquals(10, textY(page, "Left") - textY(page, "Base"), 1, "top is counted once");
        // Expected 340 is the 400px container minus the 10px right offset and the box's 50px
        // width.
        assertEquals(340, textX(page, "Right") - textX(page, "Base"), 1, "right places the box against the container's right edge");
        assertEquals(30, textY(page, "Right") - textY(page, "Base"), 1);
        // Expected 340 is 400 minus the box's 60px width with a right offset of 0.
        assertEquals(340, textX(page, "Corner") - textX(page, "Base"), 1, "right:0 for a 60px box in a 400px container");
        // Expected 60 is the 80px container height minus the box's 20px height, since bottom is 0.
        assertEquals(60, textY(page, "Corner") - textY(page, "Base"), 1, "bottom places the box against the bottom of the 80px container it is placed in");
    }
}
