package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Conversions of the static helpers that HTML text, CSS colours, fonts and PDF output rest on. */
class HelpersTest {

    @Test
    void entitiesDecodeWithoutLosingText() {
        assertEquals("x <a> & \u00e9A\u00a0y \u2013", ColorUtil.decodeEntities("x &lt;a&gt; &amp; &eacute;&#65;&nbsp;y &#150;", false));
        assertEquals("<abcde", ColorUtil.decodeEntities("&lt;abcde", false));
        assertEquals("a &gt; b;c &unknown; &", ColorUtil.decodeEntities("a &gt; b;c &unknown; &", true));
    }

    /** 352 is S with caron in Unicode, not a Cp1252 code to remap. */
    @Test
    void numericReferenceToSWithCaronStays() {
        assertEquals("\u0160", ColorUtil.decodeEntities("&#352;", false));
    }

    @Test
    void modernJavaIsNotALegacyJvm() {
        assertFalse(ColorUtil.isJavaBelow14());
        assertFalse(ColorUtil.isJavaBelow15());
        assertFalse(TextUtil.isJavaBefore14());
    }

    @Test
    void colourAndCharacterConversions() {
        assertArrayEquals(new int[] {255, 0, 0}, ColorUtil.hslToRgb(0f, 1f, 0.5f));
        assertArrayEquals(new int[] {0, 0, 255}, ColorUtil.hslToRgb(2 / 3f, 1f, 0.5f));
        assertEquals(0x80, ColorUtil.toCp1252Byte(0x20ac));
        assertEquals(0x20ac, ColorUtil.remapCodePoint(0x80));
        assertEquals("abcd0z-a", TextUtil.expandRanges("a-d0z-a"));
    }

    @Test
    void pdfTextForms() {
        assertEquals("-12.34568", TextUtil.formatNumber(-12.3456789));
        assertEquals("1234567", TextUtil.formatNumber(1234567.0));
        assertEquals("a\\(b\\)\\\\c\\n", TextUtil.escapePdfString("a(b)\\c\n"));
        assertEquals("one two", TextUtil.replaceAll("one+two", "+", " "));
    }

    /** Text put into XMP metadata must stay well-formed XML. */
    @Test
    void xmlTextEscapesMarkupCharacters() {
        assertEquals("Tom &amp; &quot;Jerry&quot; &lt;3 &gt;", TextUtil.escapeXmlText("Tom & \"Jerry\" <3 >"));
    }
}
