/*
 * Checks that BidiText turns a logical string into visual order for a left-to-right or
 * right-to-left base direction, and that BidiReorderer does the same for whole items of a line.
 * Each case builds a fresh object from a string or a list and compares the result of reorder()
 * with the expected visual order.
 */
package com.melvatro.html.doc.bidi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Logical to visual order of right-to-left text and of the items of a line. */
class BidiTextTest {

    // Hebrew alef, bet, gimel
    private static final String ABG = "\u05d0\u05d1\u05d2";
    private static final String GBA = "\u05d2\u05d1\u05d0";

    @Test
    void rightToLeftRunInLeftToRightLineIsReversedInPlace() {
        // The false argument gives a left-to-right base, so the Latin letters and the spaces stay
        // where they are and only the three Hebrew letters turn around within their own slot.
        assertEquals("x " + GBA + " y", new BidiText("x " + ABG + " y", false).reorder());
    }

    @Test
    void leftToRightRunInRightToLeftLineKeepsItsOrderAndMovesAcross() {
        // logical: ABG, space, "ok" -> visual from the left: "ok", space, GBA
        assertEquals("ok " + GBA, new BidiText(ABG + " ok", true).reorder());
        // Digits behave like the Latin run: "12" keeps its order and ends up on the left.
        assertEquals("12 " + GBA, new BidiText(ABG + " 12", true).reorder());
    }

    @Test
    void bracketsInRightToLeftRunsAreMirrored() {
        // reversed to ")GBA(" and mirrored back into "(GBA)"
        assertEquals("(" + GBA + ")", new BidiText("(" + ABG + ")", true).reorder());
    }

    @Test
    void plainLeftToRightTextIsUnchanged() {
        assertEquals("plain (text)", new BidiText("plain (text)", false).reorder());
    }

    @Test
    void itemsOfRightToLeftLineAreShownLastToFirst() {
        List<String> items = Arrays.asList("a", "b", "c");
        // BidiReorderer works on any item type; with true the list comes back reversed, and with
        // false it equals the input.
        assertEquals(Arrays.asList("c", "b", "a"), new BidiReorderer<>(items, true).reorder());
        assertEquals(items, new BidiReorderer<>(items, false).reorder());
    }
}
