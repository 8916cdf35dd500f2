/*
 * Lists the pages from 1 to last that isPageIncluded selects for a range string and compares that
 * list, and checks getMaxPageNumber on the same syntax.
 */
package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Page selection used by writePDF's output range ("1,3-5,7+,odd,even,skiplast"). */
class PageRangeTest {

    private static String selected(String range, int last) {
        StringBuilder sb = new StringBuilder();
        for (int p = 1; p <= last; p++) {
            if (ColorUtil.isPageIncluded(p, last, range)) sb.append(p).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void numbersRangesAndOpenRanges() {
        assertEquals("1 3 4 5 7 8 9", selected("1,3-5,7+", 9));
        // An empty range selects every page.
        assertEquals("1 2 3 4 5", selected("", 5));
    }

    @Test
    void parityAndSkipLastNarrowTheSelection() {
        // 2-6 limited to even pages leaves 2, 4 and 6.
        assertEquals("2 4 6", selected("2-6,even", 7));
        assertEquals("1 3 5", selected("odd", 6));
        // With last set to 4, skiplast drops page 4 alone.
        assertEquals("1 2 3", selected("skiplast", 4));
    }

    @Test
    void maxPageNumberFollowsTheList() {
        // 10 is even, so with odd the highest page is 9.
        assertEquals(9, ColorUtil.getMaxPageNumber("1-10,odd"));
        // Without a numeric upper bound the maximum is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, ColorUtil.getMaxPageNumber("even"));
        assertEquals(Integer.MAX_VALUE, ColorUtil.getMaxPageNumber("3+"));
    }
}
