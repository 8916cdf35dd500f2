/*
 * Builds a document from an HTML string with the parser and reads the encoding that the document
 * recorded.
 */
package org.wellarel.html.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Charset detection of the legacy parser facade: the charset a page declares, else ISO8859_1.
 */
class MELVATROHtmlParserTest {

    private static String detect(String html) throws Exception {
        MELVATROHtmlParser parser = new MELVATROHtmlParser(new StringReader(html), null, null, null,
                null, null, false, null, null, false, null, null, 1.0, false, null);
        return parser.buildDocument(null).getEncoding();
    }

    @Test
    void findsTheDeclaredCharset() throws Exception {
        // The declared utf-8 comes back upper-cased as UTF-8, while windows-1251 from the
        // http-equiv content keeps its case.
        assertEquals("UTF-8", detect("<html><head><meta charset=\"utf-8\"></head><body>x</body></html>"));
        assertEquals("windows-1251", detect("<html><head><meta http-equiv=\"Content-Type\" "
                + "content=\"text/html; charset=windows-1251\"></head><body>x</body></html>"));
    }

    @Test
    void keepsIso88591WithoutADeclaration() throws Exception {
        // ISO8859_1 is the Java name of Latin-1. It is returned when no meta tag declares a
        // charset.
        assertEquals("ISO8859_1", detect("<html><body><p>no charset</p></body></html>"));
    }
}
