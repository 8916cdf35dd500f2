/*
 * Drives StyleSheet the way a document builder would: parse author sheets, announce each element
 * with applyElementStyle, optionally add presentational attributes, then read the cascaded map
 * from getInlineStyles or the built-in values from getDefaultStyles, and call clear before an
 * unrelated element. Each case gets a fresh processor over a FileCache rooted in a temporary
 * directory, so @import targets are real files written just before parsing. Page rules never reach
 * the element maps; they are read back from the FileCache.
 */
package com.melvatro.html.doc.css;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.PageMargins;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.ElementKind;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The document style processor: built-in default.css, author sheets with @import, @page and
 * shorthands, inline styles and presentational attributes, cascaded per element.
 */
class StyleSheetTest {

    @TempDir
    Path dir;

    private FileCache cache;

    private StyleSheet processor() throws Exception {
        cache = new FileCache(null, dir.toUri().toString(), null, new Properties(), (short) 0);
        return new StyleSheet(new FontCache(cache), (short) 0, -1, true, false, false, false);
    }

    /**
     * Resolves against a zero container and no element, which is enough for the fixed px values
     * compared here.
     */
    private static float px(Object length) {
        return ((Length) length).resolveFloat(0f, null);
    }

    @Test
    void authorSheetShorthandsImportantAndInlineStylesCascadeOntoElements() throws Exception {
        // b.css imports a.css back, so the two sheets form an import cycle that must be followed
        // only once.
        Files.write(dir.resolve("b.css"), "h1 { color: maroon } @import url(a.css) all;".getBytes(StandardCharsets.UTF_8));
        String css = "@import url(b.css) all;\n"
                + "p { margin: 1px 2px 3px; border: 2px solid red; padding: 4px !important; font: italic bold 12px/1.5 Arial, serif }\n"
                + "p.note { margin-left: 7px; padding: 0 }\n"
                + "@media print { p { color: cyan } }\n";
        File a = dir.resolve("a.css").toFile();
        // a.css is also written to disk so that the import from b.css finds a real file at the
        // same URL.
        Files.write(a.toPath(), css.getBytes(StandardCharsets.UTF_8));
        StyleSheet ss = processor();
        ss.setBaseUrl(a.toURI().toURL());
        assertTrue(ss.parseSheet(css, a.toURI().toURL(), null));

        ss.applyElementStyle(ElementKind.BODY, null);
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "class", "class", "CDATA", "note");
        ss.applyElementStyle(ElementKind.P, attrs);
        // The shorthand margin: 1px 2px 3px gives top 1, right 2, bottom 3 and left 2; right is
        // then replaced by the inline 9px and left by the class rule's 7px.
        HashMap p = ss.getInlineStyles("margin-right: 9px; color: blue");
        assertEquals(1f, px(p.get("margin-top")), 0.01);
        assertEquals(7f, px(p.get("margin-left")), 0.01);     // class rule beats the type rule
        assertEquals(9f, px(p.get("margin-right")), 0.01);    // inline style beats both
        assertEquals(4f, px(p.get("padding-top")), 0.01);     // !important beats the class rule
        assertEquals(new Color(255, 0, 0), p.get("border-left-color"));
        assertEquals(2f, px(p.get("border-bottom-width")), 0.01);
        assertEquals(Color.BLUE, p.get("color"));             // @media print is not for the screen
        assertEquals("bold", p.get("font-weight").toString());
        assertArrayEquals(new String[] {"Arial", "serif"}, (String[]) p.get("font-family"));
        assertEquals("block", ss.getDefaultStyles().get("display").toString());
        ss.clear();

        ss.applyElementStyle(ElementKind.H1, null);
        assertEquals(new Color(0x80, 0, 0), ss.getInlineStyles(null).get("color")); // imported once, no loop
        ss.clear();
        // A second clear on an already emptied processor must not fail.
        ss.clear();
    }

    @Test
    void importResolvesAgainstTheImportingSheetAndMiddlePercentPositionIsCenter() throws Exception {
        Files.createDirectories(dir.resolve("css"));
        Files.write(dir.resolve("css/b.css"), "h1 { color: maroon }".getBytes(StandardCharsets.UTF_8));
        StyleSheet ss = processor();
        URL a = dir.resolve("css/a.css").toUri().toURL();
        ss.setBaseUrl(a);
        // css/a.css is never written and only its URL matters, so b.css must resolve inside css/
        // and not against the temp directory root.
        ss.parseSheet("@import url(b.css) all;", a, null);
        ss.applyElementStyle(ElementKind.H1, null);
        HashMap h1 = ss.getInlineStyles("background-position: 50% 10%");
        assertEquals(new Color(0x80, 0, 0), h1.get("color"));
        assertEquals("center", h1.get("background-position-x").toString());
        assertEquals("top", h1.get("background-position-y").toString());
    }

    @Test
    void hslaAlphaIsAFractionOrAPercentage() throws Exception {
        StyleSheet ss = processor();
        ss.applyElementStyle(ElementKind.P, null);
        // hsla(0, 100%, 50%) is pure red; an alpha of 0.5 gives 0.5 × 255 = 127.5, stored as 127.
        assertEquals(new Color(255, 0, 0, 127), ss.getInlineStyles("color: hsla(0, 100%, 50%, 0.5)").get("color"));
        ss.clear();
        ss.applyElementStyle(ElementKind.P, null);
        // An alpha of 150% is held at full opacity, so the result equals opaque red with alpha
        // 255.
        assertEquals(new Color(255, 0, 0), ss.getInlineStyles("color: hsla(0, 100%, 50%, 150%)").get("color"));
    }

    @Test
    void builtInSheetGivesElementsTheirUsualDisplayAndFonts() throws Exception {
        StyleSheet ss = processor();
        // HTML and HEAD are applied in turn without clear, so getDefaultStyles reports the values
        // of the last element announced.
        ss.applyElementStyle(ElementKind.HTML, null);
        ss.applyElementStyle(ElementKind.HEAD, null);
        assertEquals("none", ss.getDefaultStyles().get("display").toString());
        ss.clear();
        ss.applyElementStyle(ElementKind.BODY, null);
        // The built-in body margin comes back as a fixed 8px length.
        assertEquals(8f, px(ss.getDefaultStyles().get("margin-left")), 0.01);
        ss.applyElementStyle(ElementKind.H1, null);
        Map h1 = ss.getDefaultStyles();
        assertEquals("bold", h1.get("font-weight").toString());
        // The heading size is font-relative rather than fixed, so it scales with the inherited
        // font.
        assertEquals(Length.LengthType.Relative, ((Length) h1.get("font-size")).getType());
        ss.clear();
        ss.applyElementStyle(ElementKind.LI, null);
        assertEquals("list-item", ss.getDefaultStyles().get("display").toString());
    }

    @Test
    void pageRulesAndPresentationalAttributesReachTheirConsumers() throws Exception {
        StyleSheet ss = processor();
        ss.parseSheet("@page :first { size: a4 landscape; margin: 1in }", new URL("file:/doc.css"), null);
        // The :first page rule is stored under the key "1", and a4 landscape puts the wider side
        // first.
        assertEquals("842x595", cache.getPageFormatsFromCSS().get("1").toString());
        assertEquals(97.2f, ((PageMargins) cache.getPageMarginsFromCSS().get("1")).left, 0.01);

        ss.applyElementStyle(ElementKind.TD, null);
        HashMap html = new HashMap();
        html.put("width", "50%");
        html.put("bgcolor", "red");
        html.put("align", "center");
        // Presentational attributes arrive as a plain map of raw strings and become the same CSS
        // properties a sheet would set.
        ss.applyHtmlAttributes(ElementKind.TD, html);
        HashMap td = ss.getInlineStyles(null);
        assertEquals(Length.LengthType.Percent, ((Length) td.get("width")).getType());
        assertEquals(Color.RED, td.get("background-color"));
        assertEquals("center", td.get("text-align").toString());
    }
}
