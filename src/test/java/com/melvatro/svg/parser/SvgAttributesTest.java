/*
 * Builds SvgAttributes from SAX attributes plus an optional parsed CSS style and checks how values
 * resolve. CSS comes before attributes, units and percentages are converted, and colours are
 * parsed with inheritance from a parent Style.
 */
package com.melvatro.svg.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.css.CssParser;

import java.awt.Color;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/** How the built-in engine reads presentation attributes and the CSS that applies to them. */
class SvgAttributesTest {

    /**
     * nameValue alternates name and value. A null css passes a null style.
     */
    private static SvgAttributes attrs(String css, String... nameValue) throws Exception {
        AttributesImpl a = new AttributesImpl();
        for (int i = 0; i < nameValue.length; i += 2) {
            a.addAttribute("", nameValue[i], nameValue[i], "CDATA", nameValue[i + 1]);
        }
        return new SvgAttributes(a, css == null ? null : new CssParser().parseStyle(css));
    }

    @Test
    void cssWinsOverTheAttributeAndUnitsBecomeUserUnits() throws Exception {
        SvgAttributes s = attrs("fill: #00f; stroke-width: 3pt", "fill", "red", "stroke-width", "1",
                "preserveAspectRatio", "xMidYMid meet");
        assertEquals(Color.BLUE, s.getColor("fill", null));
        // The CSS 3pt beats the attribute's 1. At 96 user units per inch, 3pt × 96 / 72 = 4.
        assertEquals(4f, s.getFloat("stroke-width"), 0.001f);
        // The lower-case name still finds preserveAspectRatio.
        assertEquals("xMidYMid meet", s.getAttribute("preserveaspectratio"));
        // px is the user unit, so 3.5px reads as 3.5.
        assertEquals(Float.valueOf(3.5f), attrs(null, "x", "3.5px").getFloat("x"));
        // A value that is not a number gives null, not 0.
        assertNull(attrs(null, "x", "auto").getFloat("x"));
    }

    @Test
    void percentagesAreFractionsOrShareOfABase() throws Exception {
        SvgAttributes s = attrs(null, "offset", "50%", "width", "25%");
        assertEquals(0.5f, s.getFloat("offset"), 0.0001f);
        // 25% of the base 200 is 50. A missing height falls back to the base itself, 300.
        assertEquals(50f, s.getLength("width", 200f), 0.0001f);
        assertEquals(300f, s.getLength("height", 300f), 0.0001f);
        assertEquals(40f, SvgAttributes.resolveLength("20%", 200f), 0.0001f);
    }

    @Test
    void colourSyntaxesAndInheritance() throws Exception {
        Style parent = new Style();
        parent.stroke = Color.GREEN;
        // a, b and c are arbitrary attribute names that carry the keywords none, transparent and
        // currentColor.
        SvgAttributes s = attrs(null, "fill", "rgb(0, 50%, 255)", "stop-color", "#0f0", "color", "Navy",
                "a", "none", "b", "transparent", "c", "currentColor");
        // 50% of 255 is 127.5, which is expected as 128.
        assertEquals(new Color(0, 128, 255), s.getColor("fill", parent));
        // The short form #0f0 expands to #00ff00.
        assertEquals(Color.GREEN, s.getColor("stop-color", null));
        // stroke is absent, so the parent's stroke is inherited. With a null parent, as in the
        // last check, the result is null.
        assertEquals(Color.GREEN, s.getColor("stroke", parent));
        assertNull(s.getColor("a", parent));
        assertEquals(0, s.getColor("b", null).getAlpha());
        // currentColor takes the element's color attribute, Navy, which is 0,0,128.
        assertEquals(new Color(0, 0, 128), s.getColor("c", null));
        assertNull(s.getColor("stroke", null));
    }
}
