/*
 * Calls the private body-filter methods of the JSP tag classes by reflection, for both the javax
 * and the jakarta packages, and checks the strings they return. The calls with a null target can
 * only reach static methods. fixBasePath needs an instance with its pattern set.
 */
package com.melvatro.taglib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The body filters of the JSP tags (cleanXhtml, replaceEntities, fixBasePath), through the methods
 * the tags' doEndTag applies to the buffered body.
 */
class BodyFilterTagsTest {

    /**
     * Looks up a declared method with one String parameter per argument and makes it accessible so
     * private methods can be called. The result is cast to String.
     */
    private static String call(Object tag, Class<?> type, String name, Object... args) throws Exception {
        Class<?>[] params = new Class<?>[args.length];
        java.util.Arrays.fill(params, String.class);
        Method m = type.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return (String) m.invoke(tag, args);
    }

    @Test
    void cleanXhtmlTurnsSelfClosingTagsIntoHtml() throws Exception {
        String body = "<p>a<br/>b<img src=\"x.png\"/></p>";
        // Every "/>" becomes ">", so br/ and img/ turn into their HTML forms. The two packages
        // give this filter different method names.
        assertEquals("<p>a<br>b<img src=\"x.png\"></p>",
                call(null, com.melvatro.taglib.javax.MELVATROCleanXhtmlTag.class, "replaceText", body, "/>", ">"));
        assertEquals("<p>a<br>b<img src=\"x.png\"></p>",
                call(null, com.melvatro.taglib.jakarta.MELVATROCleanXhtmlTag.class, "replaceAllOccurrences", body, "/>", ">"));
    }

    @Test
    void replaceEntitiesDecodesDecimalAndHexReferences() throws Exception {
        // &#65; is A in decimal, &#x42; is B in hex and &#233; is é. The plain C and the space
        // pass through.
        assertEquals("ABC \u00e9", call(null, com.melvatro.taglib.javax.MELVATROReplaceEntitiesTag.class,
                "decodeEntities", "&#65;&#x42;C &#233;"));
    }

    @Test
    void replaceEntitiesKeepsWhatIsNoReference() throws Exception {
        Class<?> tag = com.melvatro.taglib.javax.MELVATROReplaceEntitiesTag.class;
        // not a number: kept as written, and decoding goes on after it
        assertEquals("&#zz;B", call(null, tag, "decodeEntities", "&#zz;&#66;"));
        // no ';' left
        assertEquals("x &# y", call(null, tag, "decodeEntities", "x &# y"));
    }

    @Test
    void fixBasePathLeavesABodyWithoutThePatternAsItIs() throws Exception {
        // No match: the body comes back before the request (pageContext) is read; inserting the
        // base path needs the page's request and so runs only in a container.
        String body = "<img src=\"img/a.png\"><a href=\"b.jsp\">b</a>";
        // Both tag sets take the same pattern but name the method differently: insertBasePath for
        // javax, rewriteUrls for jakarta.
        com.melvatro.taglib.javax.PD4FixBasePathTag javaxTag = new com.melvatro.taglib.javax.PD4FixBasePathTag();
        javaxTag.setPattern("/app/");
        assertEquals(body, call(javaxTag, javaxTag.getClass(), "insertBasePath", body));
        com.melvatro.taglib.jakarta.PD4FixBasePathTag jakartaTag = new com.melvatro.taglib.jakarta.PD4FixBasePathTag();
        jakartaTag.setPattern("/app/");
        assertEquals(body, call(jakartaTag, jakartaTag.getClass(), "rewriteUrls", body));
    }
}
