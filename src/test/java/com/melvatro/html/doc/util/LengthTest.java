/*
 * Checks Length and CalcLength resolution. Length.of builds a value of a given type with an
 * optional unit, and resolveFloat or resolveInt turns it into points from a container size and, in
 * the three-argument form, the element and root font sizes. CalcLength takes operands and
 * CalcOperator tokens in a single Length array, and Lengths offers the same resolution to callers
 * without an element.
 */
package com.melvatro.html.doc.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * CSS lengths resolved to points (scale 1, no element: em and rem count 16).
 */
class LengthTest {

    private static final float EPS = 0.001f;

    @Test
    void unitsResolveToPoints() {
        // Without a unit, a fixed value resolves like PT; 10 mm gives 10 × 72 / 25.4 ≈ 28.35.
        assertEquals(12f, Length.of(Length.LengthType.Fixed, 12f).resolveFloat(0f, null), EPS);
        assertEquals(12f, Length.of(Length.LengthType.Fixed, 12f, Length.Unit.PT).resolveFloat(0f, null), EPS);
        assertEquals(28.35f, Length.of(Length.LengthType.Fixed, 10f, Length.Unit.MM).resolveFloat(0f, null), EPS);
        assertEquals(72f, Length.of(Length.LengthType.Fixed, 1f, Length.Unit.IN).resolveFloat(0f, null), EPS);
        assertEquals(24f, Length.of(Length.LengthType.Fixed, 2f, Length.Unit.PA).resolveFloat(0f, null), EPS);
    }

    @Test
    void fontAndContainerRelativeLengths() {
        // With font size 10 and root size 16, 1.5 em gives 15 and 2 rem gives 32; a percent is
        // stored as a fraction, so 0.5 of 200 is 100.
        assertEquals(15f, Length.of(Length.LengthType.Relative, 1.5f).resolveFloat(0f, 10f, 16f), EPS);
        assertEquals(32f, Length.of(Length.LengthType.RootRelative, 2f).resolveFloat(0f, 10f, 16f), EPS);
        assertEquals(100f, Length.of(Length.LengthType.Percent, 0.5f).resolveFloat(200f, null), EPS);
        assertEquals(24, Length.of(Length.LengthType.Relative, 1.5f).resolveInt(0f, 16f, 16f));
    }

    @Test
    void calcMixesUnitsWithPrecedenceAndBrackets() {
        Length half = Length.of(Length.LengthType.Percent, 0.5f);
        Length tenMm = Length.of(Length.LengthType.Fixed, 10f, Length.Unit.MM);
        Length two = Length.of(Length.LengthType.Fixed, 2f);
        CalcLength calc = new CalcLength(new Length[] { half, new CalcLength.CalcOperator("-"), tenMm });
        assertEquals(100f - 28.35f, calc.resolveFloat(200f, null), EPS);
        // Brackets override precedence: (50% of 200 + 2) × 2 = 204, not 100 + 2 × 2 = 104.
        CalcLength nested = new CalcLength(new Length[] { new CalcLength.CalcOperator("("), half,
                new CalcLength.CalcOperator("+"), two, new CalcLength.CalcOperator(")"),
                new CalcLength.CalcOperator("*"), two });
        assertEquals(204f, nested.resolveFloat(200f, null), EPS);
    }

    @Test
    void lengthsHelperResolvesWithoutAnElement() {
        assertEquals(50f, Lengths.resolveLength(Length.of(Length.LengthType.Percent, 0.25f), 200f), EPS);
        // An auto length counts as zero whatever value it carries, and a null length is also zero.
        assertEquals(0f, Lengths.resolveLengthOrZero(Length.ofAuto(30f), 200f), EPS);
        assertEquals(0f, Lengths.resolveLengthOrZero(null, 200f), EPS);
        assertEquals(28, Lengths.toPixels(Length.of(Length.LengthType.Fixed, 10f, Length.Unit.MM), 0f));
    }
}
