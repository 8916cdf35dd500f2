package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Page sizes and margins are kept in points whatever unit they are given in. */
class PageUnitsTest {

    @Test
    void marginsAndSizesConvertToPoints() {
        PageMargins mm = new PageMargins(10, 20, 30, 40, Dimensions.Units.MM);
        assertEquals(28.35f, mm.left, 0.001f);
        assertEquals(56.7f, mm.top, 0.001f);
        assertEquals(85.05f, mm.right, 0.001f);
        assertEquals(113.4f, mm.bottom, 0.001f);
        assertEquals(100f, new PageMargins(135, 0, 0, 0, Dimensions.Units.PX).left, 0.001f);
        assertEquals(12f, new PageMargins(12, 0, 0, 0, Dimensions.Units.PT).left);

        PageSize b5 = PageSize.B5;
        assertEquals(498.96f, b5.width, 0.01f);
        assertEquals(176f, b5.mmWidth(), 0.01f);
        assertEquals(800 / 1.35f, new PageSize(800, 600, PageSize.Units.PX).width, 0.001f);
    }

    @Test
    void pageSizeByNameOrWidthByHeight() throws Exception {
        assertSame(PageSize.A4, PageSize.getInstance(" a4 "));
        PageSize custom = PageSize.getInstance("800x600");
        assertEquals("800x600", custom.toString());
        assertNull(PageSize.getInstance("8.5x11"));
        PageSize landscape = PageSize.A4.rotate();
        assertTrue(landscape.rotated);
        assertEquals("842x595", landscape.toString());
    }
}
