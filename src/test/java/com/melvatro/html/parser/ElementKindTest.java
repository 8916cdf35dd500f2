/*
 * Checks that tag names reaching ElementToken and EndTag resolve to shared ElementKind instances
 * whatever their letter case. Unknown names get a single kind, created on first use and found
 * again by later tokens. Attribute lookup on a token ignores case.
 */
package com.melvatro.html.parser;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.tokens.ElementToken;
import com.melvatro.html.parser.tokens.EndTag;
import org.junit.jupiter.api.Test;

/** Tag lookup through the tokens the tokenizer hands to the tree builder. */
class ElementKindTest {

    @Test
    void startAndEndTokensShareOneDefinitionWhateverTheCase() {
        ElementToken start = new ElementToken("TABLE", null, null);
        assertSame(ElementKind.TABLE, start.tag);
        assertSame(start.tag, new EndTag("Table").tag);
        assertTrue(start.tag.isBlock());
        assertFalse(start.tag.isInline());
    }

    @Test
    void unknownTagsAreCreatedOnceAndInheritPreformatting() {
        // With PRE as the third argument the new kind is preformatted, and with DIV it is not; the
        // EndTag of the same name finds the kind created here.
        ElementToken custom = new ElementToken("my-widget", null, ElementKind.PRE);
        assertSame(custom.tag, new EndTag("my-widget").tag);
        assertTrue(custom.tag.isPreformatted());
        assertTrue(custom.tag.isInline());
        assertTrue(custom.tag.allowsNesting());
        assertFalse(new ElementToken("other-widget", null, ElementKind.DIV).tag.isPreformatted());
    }

    @Test
    void attributeValueSkipsValuelessAttributesAndIgnoresCase() {
        AttributeList attrs = new AttributeList();
        // checked carries no value, so getAttributeValue gives null while hasAttribute still
        // reports the attribute.
        attrs.add(new Attribute("checked"));
        attrs.add(new Attribute("HREF", "a.html"));
        ElementToken token = new ElementToken("a", attrs, null);
        assertEquals("a.html", token.getAttributeValue("href"));
        assertNull(token.getAttributeValue("checked"));
        assertTrue(token.hasAttribute("checked"));
        attrs.clear();
        assertTrue(token.hasAttribute("href"), "the token keeps its own copy");
    }
}
