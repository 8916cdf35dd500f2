/*
 * Holds one parsed HTML start tag: its resolved tag definition, its attributes and whether it was
 * written self-closing. The attribute list stays null until the constructor gets a non-empty list
 * or addAttribute is called, so every reader checks for null before it iterates.
 */
package com.melvatro.html.parser.tokens;

import com.melvatro.css.util.AttributeList;
import com.melvatro.html.parser.TagDefinition;
import com.melvatro.html.parser.TagDefinitions;

public class StartTagToken implements Token {
	
	public StartTagToken(String name, AttributeList atts, TagDefinition definition) {
        // The name is lower-cased before it and the given definition are handed to
        // TagDefinitions.resolve.
        this.definition = TagDefinitions.resolve(name.toLowerCase(), definition);
        if (atts != null && !atts.isEmpty()) {
            // Incoming attributes are copied into a fresh list, so later calls to addAttribute do
            // not add to the caller's list.
            this.attributes = new AttributeList();
            this.attributes.addAll(atts);
        }
    }

    public TagDefinition definition;
    public AttributeList attributes;
    public boolean selfClosing = false;

    public void addAttribute(com.melvatro.css.util.Attribute attr) {
        // Creates the list lazily, because the constructor leaves it null when no attributes were
        // given.
        if (attributes == null) {
            attributes = new AttributeList();
        }
        attributes.add(attr);
    }

    public void setSelfClosing(boolean close) {
        selfClosing = close;
    }

    /**
     * Matches names case-insensitively, skips ignored attributes and returns the value of the
     * first remaining match, or null when none matches.
     */
    public String getAttributeValue(String name) {
        if (attributes != null && !attributes.isEmpty()) {
            for (com.melvatro.css.util.Attribute att : (Iterable<com.melvatro.css.util.Attribute>) attributes) {
                if (att.name.equalsIgnoreCase(name) && !att.isIgnored()) {
                    return att.value;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getAttributeValue, ignored attributes count here, so this can be true while
     * getAttributeValue returns null for the same name.
     */
    public boolean hasAttribute(String name) {
        if (attributes != null && !attributes.isEmpty()) {
            for (com.melvatro.css.util.Attribute att : (Iterable<com.melvatro.css.util.Attribute>) attributes) {
                if (att.name.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Writes the tag name, each attribute's own text after a space, a slash when self-closing
        // and a closing bracket; a self-closing br with no attributes gives "<br/>".
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(definition.toString());
        if (attributes != null) {
            for (com.melvatro.css.util.Attribute attr : (Iterable<com.melvatro.css.util.Attribute>) attributes) {
                sb.append(' ').append(attr.toString());
            }
        }
        if (selfClosing) {
            sb.append("/");
        }
        sb.append(">");

        return sb.toString();
    }

}
