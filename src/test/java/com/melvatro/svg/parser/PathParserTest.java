/*
 * Parses SVG path strings with PathParser and checks the resulting GeneralPath by its bounds and
 * by which points it contains.
 */
package com.melvatro.svg.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/** SVG path data becomes the outline the built-in engine fills and strokes. */
class PathParserTest {

    @Test
    void absoluteAndRelativeCommandsTraceTheOutline() {
        // Absolute M, then relative h, v and l: 10,10 to 40,10 to 40,30 to 10,30, then closed by z
        // into a 30 by 20 rectangle.
        GeneralPath p = PathParser.parse("M10,10 h30 v20 l-30,0 z");
        assertEquals(new Rectangle2D.Float(10, 10, 30, 20), p.getBounds2D());
        assertTrue(p.contains(20, 20));
        assertFalse(p.contains(5, 5));
    }

    @Test
    void numbersAfterMovetoRepeatAsLinetoInCompactSyntax() {
        // "10-10.5e1" holds two numbers; the exponent belongs to the second one
        GeneralPath p = PathParser.parse("M0 0 10 0 10-10.5e1");
        // After M0 0 the pairs 10 0 and 10 -105 act as lineto commands, so x spans 0 to 10 and y
        // spans -105 to 0.
        assertEquals(new Rectangle2D.Float(0, -105, 10, 105), p.getBounds2D());
    }

    @Test
    void arcFollowsItsSweepDirection() {
        // A half circle of radius 10 from 0,0 to 20,0. Sweep flag 1 bulges to y -10 and sweep flag
        // 0 to y +10.
        Rectangle2D up = PathParser.parse("M0,0 A10,10 0 0 1 20,0").getBounds2D();
        assertEquals(-10, up.getMinY(), 0.01);
        assertEquals(0, up.getMaxY(), 0.01);
        Rectangle2D down = PathParser.parse("M0,0 A10,10 0 0 0 20,0").getBounds2D();
        assertEquals(10, down.getMaxY(), 0.01);
    }
}
