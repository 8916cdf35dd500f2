package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

/**
 * Matches an element whose id attribute equals the given id, keeping no state between elements.
 */
public class IdMatcher
        extends Matcher {
    private String id;

    IdMatcher(IdSelector source, String id) {
        super(source);
        this.id = id;
    }

    public void release() {
    }

    /**
     * Ids compare ignoring case, unlike type names. Positive flags or missing attributes never
     * match.
     */
    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        if ((attributes == null) || (flags > 0)) {
            return null;
        }
        Object value = attributes.get("id");
        // The attribute value is compared through toString, so any object the attributes return is
        // accepted, and "Main" matches #main.
        return (value != null) && (value.toString().equalsIgnoreCase(this.id)) ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        return "#" + this.id;
    }
}
