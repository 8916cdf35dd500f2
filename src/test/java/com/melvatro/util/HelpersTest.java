package com.melvatro.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Conversions of the static helpers that resource loading, fonts, TOC and PDF names rest on. */
class HelpersTest {

    @Test
    void base64() {
        assertEquals("dXNlcjpwYXNz", new String(Base64Codec.encode("user:pass".getBytes()), StandardCharsets.US_ASCII));
        assertEquals("Hello, World", new String(Base64Codec.decode("SGVsbG8s\r\nIFdvcmxk", 0), StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, Base64Codec.decode("+/8", 0));
        assertNull(Base64Codec.decode("SGVsbG8=A", 0));
    }

    @Test
    void modernJavaIsNotALegacyJvm() {
        assertFalse(ColorUtil.isJavaBelow14());
        assertFalse(ColorUtil.isJavaBelow15());
        assertEquals(TextUtil.isJavaBefore14(), ColorUtil.isJavaBelow14());
    }

    @Test
    void textHelpers() {
        assertEquals("Arial Unicode", TextUtil.stripQuotes(" \"Arial Unicode\" "));
        assertEquals("'x\"", TextUtil.stripQuotes("'x\""));
        assertEquals("A B/C#2", TextUtil.decodeName("A#20B#2fC#2"));
        assertTrue(TextUtil.isZeroWidth('\u200d') && TextUtil.isZeroWidth('\ufeff'));
        assertFalse(TextUtil.isZeroWidth(' '));
        assertTrue(TextUtil.isNeutral('!') && TextUtil.isNeutral(' '));
        assertFalse(TextUtil.isNeutral('a') || TextUtil.isNeutral('\u05d0') || TextUtil.isNeutral('5'));
        assertEquals("Q&amp;A &lt;b&gt; \"x\"".replace("\"", "&quot;"), ColorUtil.collapseWhitespace("\n  Q&A\t <b>\u00a0\"x\"  "));
    }

    @Test
    void resourceLocationsInComparableForm() {
        assertEquals("file:/var/www/my dir/a.png", ColorUtil.encodeUrl("file:///var/www/my%20dir/a.png", false));
        assertEquals("file:/var/www/a.png", ColorUtil.encodeUrl("/var/www/a.png", false));
        assertEquals("file:C:/res/a.png", ColorUtil.encodeUrl("C:\\res\\a.png", false));
        assertEquals("file:/my%20dir/%C3%A4.png", ColorUtil.encodeUrl("file:/my dir/\u00e4.png", true));
        assertEquals("http://h/%zz", ColorUtil.encodeUrl("http://h/%zz", false));
    }
}
