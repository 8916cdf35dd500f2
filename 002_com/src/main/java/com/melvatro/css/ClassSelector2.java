package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class ClassSelector2
        extends Selector {
    private String classname;

    ClassSelector2(ClassSelector source, String classname) {
        super(source);
        this.classname = classname;
    }

    public void init() {
    }

    public MatchResult match(String namespace, String name, EmptyAttributes attributes, int flags) {
        // Positive flags or missing attributes never match. The class test itself is
        // NotesBmpReader.containsClass.
        if ((attributes == null) || (flags > 0)) {
            return null;
        }
        Object value = attributes.get("class");

        if (value == null) {
            return null;
        }
        return NotesBmpReader.containsClass(value, this.classname) ? MatchResult.MATCH : null;
    }

    public String toString() {
        return "." + this.classname;
    }
}
