/*
 * Feeds HTML text through HtmlParser into an HtmlTreeBuilder and inspects the resulting
 * DocumentContext. parse builds a fresh builder for each call, all searches the element tree
 * depth-first for one tag kind, and text joins the text of content elements. The fixed page omits
 * the html, head and body tags and leaves p, b, td and li unclosed. The tests check what the
 * builder implies and closes, along with entities, comments, table and form elements, styles, the
 * parse report and odd character references.
 */
package com.melvatro.html.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.TableCell;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.HtmlParser;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/**
 * A real page through the tokenizer and the tree builder.
 */
class HtmlTreeBuilderTest {

    private static DocumentContext parse(String html) throws Exception {
        // Each call builds its own FontCache and builder, so one test's document never carries
        // into another.
        FontCache fontCache = new FontCache(new FileCache(null, null, null, null, (short) 0));
        HtmlTreeBuilder builder = new HtmlTreeBuilder(null, null, fontCache, 1.0, new Properties(), null, null,
                (short) 0, false, "UTF-8", false, false, false, 0);
        new HtmlParser().parse(builder, new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "UTF-8",
                false, new Properties());
        return builder.getDocument();
    }

    private static void collect(Element e, HtmlElement tag, List<Element> out) {
        // Tags are compared by identity, and a parent is checked before its children, so matches
        // come in document order.
        if (e.getTag() == tag) out.add(e);
        for (int i = 0; i < e.getChildCount(); i++) collect(e.getChild(i), tag, out);
    }

    private static List<Element> all(DocumentContext doc, HtmlElement tag) {
        List<Element> out = new ArrayList<>();
        collect(doc.getRootElement(), tag, out);
        return out;
    }

    private static String text(Element e) {
        StringBuilder sb = new StringBuilder();
        // Only a ContentElement contributes text of its own; every element adds its children's
        // text in order.
        if (e instanceof ContentElement) sb.append(e.getText());
        for (int i = 0; i < e.getChildCount(); i++) sb.append(text(e.getChild(i)));
        return sb.toString();
    }

    private static final String PAGE = "<title>Page</title><style>p { color: #ff0000 }</style>"
            + "<div><p>One &amp; two<p style='font-size:20px'>Three <b>bold</div><!-- not content -->"
            + "<table border=1><tr><td>a<td>b</table>"
            + "<ul><li>x<li>y</ul>"
            + "<form><input type=checkbox checked></form><img src='none.png'>";

    @Test
    void impliedStructureAndUnclosedElements() throws Exception {
        DocumentContext doc = parse(PAGE);
        assertNotNull(doc.getRootElement());
        assertNotNull(doc.getBodyElement(), "an implied body");
        List<Element> ps = all(doc, ElementKind.P);
        assertEquals(2, ps.size(), "the second p closes the first");
        assertSame(ps.get(0).getParent(), ps.get(1).getParent());
        assertEquals(1, all(doc, ElementKind.B).size());
        assertEquals(2, all(doc, ElementKind.LI).size());
        assertEquals("Page", doc.getTitle());
    }

    @Test
    void entitiesTextAndComments() throws Exception {
        DocumentContext doc = parse(PAGE);
        // &amp; decodes to a single ampersand.
        assertEquals("One & two", text(all(doc, ElementKind.P).get(0)).trim());
        assertFalse(text(doc.getRootElement()).contains("not content"));
    }

    @Test
    void tablesFormsAndImagesGetTheirElements() throws Exception {
        DocumentContext doc = parse(PAGE);
        assertTrue(all(doc, ElementKind.TABLE).get(0) instanceof TableElement);
        List<Element> cells = all(doc, ElementKind.TD);
        assertEquals(2, cells.size());
        assertTrue(cells.get(0) instanceof TableCell);
        assertSame(cells.get(0).getParent(), cells.get(1).getParent());
        // A bare checked attribute with no value still marks the box as checked.
        assertTrue(((InputElement) all(doc, ElementKind.INPUT).get(0)).isChecked());
        assertTrue(all(doc, ElementKind.IMG).get(0) instanceof ImageElement);
    }

    @Test
    void stylesFromStyleElementAndStyleAttribute() throws Exception {
        DocumentContext doc = parse(PAGE);
        List<Element> ps = all(doc, ElementKind.P);
        // #ff0000 from the style element gives the first p a red of 255.
        assertEquals(255, ps.get(0).getStyle().getColor("color", null).red);
        // The second p's inline font-size is read back as 20.
        assertEquals(20f, ps.get(1).getFontSizeValue(), 0.01f);
    }

    @Test
    void parseReportIndentsChildrenUnderTheirParent() throws Exception {
        String[] lines = parse("<div><p>x</div>").getParseTree().formatReport(1).split("\n");
        int div = -1, p = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("<div")) div = i;
            if (lines[i].trim().startsWith("<p")) p = i;
        }
        assertTrue(div >= 0 && p > div, String.join("\n", lines));
        // The child's '<' sits further right than the parent's, which shows the deeper
        // indentation.
        assertTrue(lines[p].indexOf('<') > lines[div].indexOf('<'));
    }

    @Test
    void zeroReferenceBeforeATagAndAmpersandAtTheEnd() throws Exception {
        // A zero character reference just before a tag must not stop that tag from being parsed.
        assertEquals(1, all(parse("&#0;<b>x</b>"), ElementKind.B).size());
        // A lone & at the end of the input stays as literal text.
        assertEquals("a &", text(all(parse("<p>a &"), ElementKind.P).get(0)).trim());
    }
}
