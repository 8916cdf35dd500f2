package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

/**
 * Matches an element whose class attribute contains the given class name as a word. It keeps no
 * per-element state, so release has nothing to undo.
 */
public class ClassMatcher
        extends Matcher {
    private String classname;

    ClassMatcher(ClassSelector source, String classname) {
        super(source);
        this.classname = classname;
    }

    public void release() {
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        // Positive flags or missing attributes never match. The class test itself is
        // AttributeMatcher.containsWord.
        if ((attributes == null) || (flags > 0)) {
            return null;
        }
        Object value = attributes.get("class");

        // An element without a class attribute never matches, so containsWord is not called.
        if (value == null) {
            return null;
        }
        return AttributeMatcher.containsWord(value, this.classname) ? MatchResult.ALWAYS : null;
    }

    public String toString() {
        return "." + this.classname;
    }
}
