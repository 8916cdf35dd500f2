package com.melvatro;

import static com.melvatro.InlineFlowTest.textX;
import static com.melvatro.InlineFlowTest.textY;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

/** Absolutely positioned boxes in a relative container: left/top counted once, right/bottom from its far edges. */
class AbsoluteOffsetTest {

    @Test
    void absoluteOffsets() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='position: relative; width: 400px; height: 80px'>Base"
                + "<div style='position: absolute; left: 100px; top: 10px'>Left</div>"
                + "<div style='position: absolute; right: 10px; top: 30px; width: 50px'>Right</div>"
                + "<p style='margin: 0'><span style='position: absolute; right: 0; bottom: 0; width: 60px; height: 20px'>Corner</span></p>"
                + "</div></body></html>").getBytes("UTF-8")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        String page = new PdfDocument(out.toByteArray(), null).getPageContent(0);

        assertEquals(100, textX(page, "Left") - textX(page, "Base"), 1, "left is counted once");
        assertEquals(10, textY(page, "Left") - textY(page, "Base"), 1, "top is counted once");
        assertEquals(340, textX(page, "Right") - textX(page, "Base"), 1, "right places the box against the container's right edge");
        assertEquals(30, textY(page, "Right") - textY(page, "Base"), 1);
        assertEquals(340, textX(page, "Corner") - textX(page, "Base"), 1, "right:0 for a 60px box in a 400px container");
        assertEquals(60, textY(page, "Corner") - textY(page, "Base"), 1, "bottom places the box against the bottom of the 80px container it is placed in");
    }
}
