/*
 * Matches elements by exact local name for a type selector. It keeps no state, so release does
 * nothing.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class TypeMatcher
        extends Matcher {
    private String typeName;

    /**
     * The namespace argument is ignored. Names are compared case-sensitively, and toString
     * uppercases them for display only.
     */
    public TypeMatcher(QualifiedNameSelector source, String namespace, String typeName) {
        super(source);
        this.typeName = typeName;
    }

    public void release() {
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        // Placeholder calls never match. These carry a null name or positive flags, as
        // SequenceMatcher sends with flags 1.
        if ((name == null) || (flags > 0)) {
            return null;
        }
        return this.typeName.equals(name) ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        return this.typeName.toUpperCase();
    }
}
