/*
 * Checks that PageSize stores its width in points whatever unit it was given: B5 from millimetres,
 * and a pixel size divided by 1.35, so 800px gives about 592.59. It also checks the integer "WxH"
 * string form, where a zero width prints as the height. getInstance must accept a trimmed name in
 * any case or an integer size, and return null for decimals. rotate must set rotated and swap the
 * sides.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Page sizes are kept in points whatever unit they are given in. */
class PageSizeTest {

    @Test
    void sizesConvertToPoints() {
        assertEquals(498.96f, PageSize.B5.width, 0.01f);
        assertEquals(176f, PageSize.B5.mmWidth(), 0.01f);
        assertEquals(800 / 1.35f, new PageSize(800, 600, PageSize.Units.PX).width, 0.001f);
        assertEquals("500x500", new PageSize(0, 500).toString());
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
