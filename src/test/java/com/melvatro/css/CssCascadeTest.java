/*
 * Parses style sheets with CssParser, feeds them into a RuleSet and checks the values it cascades.
 * The cascade helper loads one parsed sheet, then walk drives the RuleSet like a document parser:
 * it calls applyTo when an element opens, reads forRoot and forElement("before"), recurses into
 * the children and calls clear when the element closes, so applyTo and clear must nest. The
 * results land in a map keyed by element path. The tests assert selector matching, specificity,
 * !important, inline styles, media, namespaces, error reporting, @charset decoding and the parsed
 * value types.
 */
package com.melvatro.css;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.css.util.AttributesMap;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/** A style sheet parsed by CssParser and cascaded element by element through RuleSet. */
class CssCascadeTest {

    /** A small element: name, attributes "k=v" pairs, children. */
    static final class El {
        final String name;
        final AttributesImpl attrs = new AttributesImpl();
        final List<El> children = new ArrayList<>();

        /**
         * Every vararg is read as an attribute, split at its first '='; children are only added
         * through add. A string with no '=' makes indexOf return -1, and substring then throws.
         * The namespace URI is empty, and the local and qualified names are both the key.
         */
        El(String name, String... attrsThenChildren) {
            this.name = name;
            for (String a : attrsThenChildren) {
                int eq = a.indexOf('=');
                attrs.addAttribute("", a.substring(0, eq), a.substring(0, eq), "CDATA", a.substring(eq + 1));
            }
        }

        /**
         * Appends in call order and returns this so calls can nest; that order fixes the child
         * index used in walk's paths and in the sibling selectors.
         */
        El add(El... kids) {
            for (El k : kids) children.add(k);
            return this;
        }
    }

    /** Walks the tree in document order; records each element's values under its path. */
    private static void walk(RuleSet rules, El el, String path, Map<String, Map<String, String>> out) throws Exception {
        // Opens the element in the RuleSet with an empty namespace; the values read next are the
        // ones cascaded for it.
        rules.applyTo("", el.name, new AttributesMap(el.attrs), 0);
        out.put(path, values(rules.forRoot()));
        Map<String, String> before = values(rules.forElement("before"));
        // ::before is recorded only when some rule gave it a declaration, so a missing key means
        // no ::before rule matched.
        if (!before.isEmpty()) out.put(path + "::before", before);
        for (int i = 0; i < el.children.size(); i++) {
            El c = el.children.get(i);
            // The path segment is the child's name plus its index among all of its parent's
            // children, counted from 0: body's second child, a p, becomes html/body0/p1.
            walk(rules, c, path + "/" + c.name + i, out);
        }
        // Closes the element only after its subtree, pairing with applyTo above; its descendants
        // are matched while it is still open, and its later siblings after it has been closed.
        rules.clear();
    }

    private static Map<String, String> values(Declarations d) {
        Map<String, String> m = new HashMap<>();
        for (Iterator it = d.names(); it.hasNext(); ) {
            String n = (String) it.next();
            Object v = d.get(n);
            // A ValueWrapper is unwrapped through getValue before toString, so the map holds the
            // inner value's text; any other value is used through its own toString.
            m.put(n, v instanceof ValueWrapper ? ((ValueWrapper) v).getValue().toString() : v.toString());
        }
        return m;
    }

    private static final String SHEET =
            "@import url(extra.css) print;\n"
            + "p { color: red; margin: 1px 2px }\n"
            + ".intro { color: green }\n"
            + "#main p { color: blue }\n"
            + "#main > p.intro { font-weight: bold }\n"
            + "div > span { color: black }\n"
            + "p span { text-decoration: underline }\n"
            + "span { color: gray !important }\n"
            + "#main span { color: white }\n"
            + "p + p { margin-left: 5px }\n"
            + "p ~ ul { list-style-type: none }\n"
            + "[lang|=en] { font-style: italic }\n"
            + "[title] { border-style: solid }\n"
            + "li:first-child { color: yellow }\n"
            + "li:nth-child(2n) { color: olive }\n"
            + "p:not(.intro) { text-align: center }\n"
            + "p:first-child::before { content: \"x\" }\n"
            + "@media print { p { color: cyan } }\n"
            + "@media screen { .wide { padding: 2px } }\n"
            + "@page :first { margin-top: 1in }\n"
            + "h1 { color red; font-size: 2em }\n"
            + "p[ { color: pink }\n"
            + ".wide { width: 50% }\n";

    /**
     * The div is body's first child, and its id main and class Wide feed the #main and .wide
     * rules. Inside it the intro p comes first, the titled p second and the ul third, with an
     * outer p after the div; those positions drive every sibling and structural selector.
     */
    private static El tree() {
        return new El("html").add(new El("body").add(
                new El("div", "id=main", "class=box Wide").add(
                        new El("p", "class=intro", "lang=en-US").add(new El("span")),
                        new El("p", "title=t"),
                        new El("ul").add(new El("li"), new El("li"), new El("li"))),
                new El("p")));
    }

    /**
     * Each call builds a fresh RuleSet and a fresh tree, so tests share no cascade state.
     */
    private static Map<String, Map<String, String>> cascade(CssParser parser, String css) throws Exception {
        StyleSheet sheet = parser.parseStylesheet(new StringReader(css));
        RuleSet rules = new RuleSet();
        rules.load(sheet, null);
        Map<String, Map<String, String>> out = new HashMap<>();
        walk(rules, tree(), "html", out);
        return out;
    }

    @Test
    void selectorsSpecificityAndSourceOrderDecideTheCascadedValues() throws Exception {
        Map<String, Map<String, String>> v = cascade(new CssParser(true, false, false), SHEET);
        String main = "html/body0/div0";
        Map<String, String> intro = v.get(main + "/p0");
        // #main p (id + type) beats .intro (class) and p (type)
        assertEquals("blue", intro.get("color"));
        assertEquals("bold", intro.get("font-weight"));        // child combinator
        assertEquals("italic", intro.get("font-style"));       // [lang|=en]
        assertEquals("1px 2px", intro.get("margin"));
        assertNull(intro.get("text-align"));                   // :not(.intro)
        // p0 is the div's first child, so p:first-child::before gives it content x.
        assertEquals("x", v.get(main + "/p0::before").get("content"));

        Map<String, String> span = v.get(main + "/p0/span0");
        assertEquals("gray", span.get("color"));                // !important beats #main span
        assertEquals("underline", span.get("text-decoration")); // descendant
        Map<String, String> second = v.get(main + "/p1");
        assertEquals("5px", second.get("margin-left"));         // p + p
        assertEquals("solid", second.get("border-style"));      // [title]
        // This p has no intro class, so p:not(.intro) matches it.
        assertEquals("center", second.get("text-align"));
        // #main > p.intro needs the intro class, which this p lacks.
        assertNull(second.get("font-weight"));
        assertFalse(v.containsKey(main + "/p1::before"));       // not the first child
        assertEquals("none", v.get(main + "/ul2").get("list-style-type")); // p ~ ul
        assertEquals("yellow", v.get(main + "/ul2/li0").get("color"));
        // Paths count from 0 and :nth-child counts from 1, so li1 is child 2 and matches 2n; li2
        // is child 3, matches neither li rule and gets no color.
        assertEquals("olive", v.get(main + "/ul2/li1").get("color"));
        assertNull(v.get(main + "/ul2/li2").get("color"));
        // class names match ignoring case; @media screen applies, print does not
        assertEquals("2px", v.get(main).get("padding"));
        // The width comes from the .wide rule placed after the two malformed ones, so parsing went
        // on past them.
        assertEquals("50%", v.get(main).get("width"));
        Map<String, String> outer = v.get("html/body0/p1");
        // Outside the div only the plain p rule matches, and the inactive print block's cyan is
        // left out.
        assertEquals("red", outer.get("color"));
        assertNull(outer.get("margin-left"));                   // the div is no p
    }

    @Test
    void inlineStyleBeatsRulesUnlessImportantAndAttributeValuesLoseToRules() throws Exception {
        CssParser parser = new CssParser();
        RuleSet rules = new RuleSet();
        rules.load(parser.parseStylesheet(new StringReader(
                "#x { color: red; width: 10px } p { margin-top: 3px !important }")), null);
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "id", "id", "CDATA", "X");
        // The selector #x matches the id value X here, and the width assertion below depends on
        // that match.
        rules.applyTo("", "p", new AttributesMap(attrs), 0);
        Declarations inline = parser.parseStyle("color: green; margin-top: 9px");
        // The parsed inline declarations are stored under their source text, fetched back with get
        // and applied to the open element with addDeclarations.
        rules.putDeclarations("color: green; margin-top: 9px", inline);
        rules.addDeclarations(rules.get("color: green; margin-top: 9px"));
        // Values given with put lose to any rule: width keeps #x's 10px even though put comes
        // later, while height, which no rule sets, takes 5px.
        rules.put("width", "20px");      // presentational attribute
        rules.put("height", "5px");
        Map<String, String> v = values(rules.forRoot());
        assertEquals("green", v.get("color"));
        // The rule's !important beats the inline 9px, while the inline color still beats the id
        // rule's red.
        assertEquals("3px", v.get("margin-top"));
        assertEquals("10px", v.get("width"));
        assertEquals("5px", v.get("height"));
        rules.clear();
    }

    @Test
    void siblingCombinatorsAndRulesLoadedInsideAnElement() throws Exception {
        Map<String, Map<String, String>> v = cascade(new CssParser(),
                ".intro ~ ul { color: red } .intro + ul { margin: 1px } p::before + p, p::before ~ p { padding: 1px }");
        assertEquals("red", v.get("html/body0/div0/ul2").get("color"));   // a p stands between
        // The ul's immediate predecessor is the titled p, not the .intro one, so the adjacent
        // combinator fails.
        assertNull(v.get("html/body0/div0/ul2").get("margin"));
        RuleSet rules = new RuleSet();
        rules.applyTo("", "body", null, 0);
        // The sheet is loaded after body has already been opened, yet its rules still match body's
        // later children.
        rules.load(new CssParser().parseStylesheet(new StringReader("h1 + ul, h1 ~ ul { color: red }")), null);
        rules.applyTo("", "h1", null, 0);
        // h1 is closed before ul opens, so both become children of body and h1 + ul matches.
        rules.clear();
        rules.applyTo("", "ul", null, 0);
        assertEquals("red", values(rules.forRoot()).get("color"));
        // These two calls close ul and then body, balancing the two applyTo calls still open.
        rules.clear();
        rules.clear();
    }

    @Test
    void namespacePrefixesRestrictTypeSelectors() throws Exception {
        RuleSet rules = new RuleSet();
        rules.load(new CssParser().parseStylesheet(new StringReader(
                "@namespace svg url(http://www.w3.org/2000/svg);\nsvg|rect { fill: red }\nrect { stroke: blue }")), null);
        // Only an element in the namespace bound to svg matches svg|rect.
        rules.applyTo("http://www.w3.org/2000/svg", "rect", null, 0);
        assertEquals("red", values(rules.forRoot()).get("fill"));
        rules.clear();
        rules.applyTo("", "rect", null, 0);
        // A rect with an empty namespace misses the prefixed rule but still takes the unprefixed
        // one.
        assertNull(values(rules.forRoot()).get("fill"));
        assertEquals("blue", values(rules.forRoot()).get("stroke"));
        rules.clear();
    }

    @Test
    void printMediaAppliesWhenPrintIsEnabled() throws Exception {
        Map<String, Map<String, String>> v = cascade(new CssParser(false, true, false), SHEET);
        // The outer p is checked because the div's p elements take blue from #main p, which
        // outranks the print block's p rule.
        assertEquals("cyan", v.get("html/body0/p1").get("color"));
        // The screen block is now off, so .wide gives no padding.
        assertNull(v.get("html/body0/div0").get("padding"));
    }

    @Test
    void malformedRulesAreReportedAndTheRestStillApplies() throws Exception {
        CssParser parser = new CssParser(true, false, false);
        StyleSheet sheet = parser.parseStylesheet(new StringReader(SHEET));
        List<String> errors = new ArrayList<>();
        for (Iterator it = parser.getErrorIterator(); it.hasNext(); ) {
            // format is given the sheet text, so the message can carry the offending source line.
            errors.add(((CssError) it.next()).format(SHEET));
        }
        // Sheet lines count from 1: the h1 rule is the sheet's 21st line and the unclosed p[ is
        // its 22nd.
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("line 21: property declaration error")
                && e.endsWith("h1 { color red; font-size: 2em }")), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("line 22: ")), errors.toString());

        boolean imported = false, page = false;
        for (Iterator it = sheet.iterator(); it.hasNext(); ) {
            Object rule = it.next();
            if (rule instanceof ImportRule) {
                // Under these flags the import is kept with its url, while its media is null.
                imported = "extra.css".equals(((ImportRule) rule).url) && ((ImportRule) rule).media == null;
            } else if (rule instanceof PageRule) {
                // The page selector's name is stored without its colon.
                page = "first".equals(((PageRule) rule).pageName) && "1in".equals(((PageRule) rule).get("margin-top").toString());
            }
        }
        assertTrue(imported, "@import url(extra.css) print: media print not enabled");
        assertTrue(page);
    }

    @Test
    void charsetRuleChoosesTheDecoding() throws Exception {
        // ISO-8859-1 writes é as a single byte, which is not valid UTF-8, so the assertion holds
        // only if the @charset rule chose the decoding.
        byte[] bytes = "@charset \"ISO-8859-1\";\np::before { content: \"\u00e9\" }".getBytes(StandardCharsets.ISO_8859_1);
        StyleSheet sheet = new CssParser().parseStylesheetStream(new ByteArrayInputStream(bytes));
        // The cast succeeds only if the @charset rule is not returned as the first rule.
        StyleRule rule = (StyleRule) sheet.iterator().next();
        assertEquals("\u00e9", rule.get("content").toString());
    }

    @Test
    void valuesParseIntoTheValueModel() throws Exception {
        CssParser parser = new CssParser();
        Declarations d = parser.parseStyle("color: #abc; width: 12.5pt; z-index: 3; background: url( 'a b.png' ) rgb(1, 2, 3);"
                + " font-family: Times New Roman, serif");
        // Three-digit hex doubles each digit, so #abc gives aa, bb and cc.
        assertEquals(0xaabbcc, ((HexColorValue) d.get("color")).rgb);
        assertEquals("12.5pt", d.get("width").toString());
        assertEquals(3, ((NumberValue) d.get("z-index")).getValue());
        CssFunction bg = (CssFunction) d.get("background");
        // A space-separated value becomes a CssFunction whose separator is the space.
        assertEquals(' ', bg.separator());
        // The quotes and the spaces around them inside url() are stripped, and the space within
        // the name is kept.
        assertEquals("a b.png", ((UrlValue) bg.get(0)).getValue());
        assertEquals("rgb(1, 2, 3)", bg.get(1).toString());
        CssFunction fonts = (CssFunction) d.get("font-family");
        // The unquoted multi-word family is joined back with single spaces, and list items are
        // joined by a bare comma.
        assertEquals("Times New Roman,serif", fonts.toString());
        // Keywords are shared instances, so identity holds for serif and, after trimming, for
        // none.
        assertSame(CssKeyword.getOrCreate("serif"), fonts.get(1));
        assertSame(CssKeyword.NONE, parser.parseValue(" none "));
    }
}
