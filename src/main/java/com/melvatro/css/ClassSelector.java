/*
 * Represents a CSS class selector by its lowercased, interned name: it builds a ClassMatcher for
 * that name, writes itself as a dot plus the name, and compares by name.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class ClassSelector extends Selector {

    String className;

    ClassSelector(final String name) {
        // Lowercasing makes matching and equality ignore case; a null name is replaced by a fixed
        // placeholder.
        className = name == null ? "WRONGCLASSNAME" : name.toLowerCase().intern();
    }

    @Override
    public Matcher createMatcher() {
        return new ClassMatcher(this, className);
    }

    @Override
    public int specificity() {
        // Fixed weight of one class selector.
        return 256;
    }

    @Override
    public void writeTo(final PrintWriter writer) {
        writer.print('.');
        writer.print(className);
    }

    @Override
    public boolean equals(final Object o) {
        if (className == null)
            return false;
        if (this.getClass() != o.getClass())
            return false;
        return this.className.equals(((ClassSelector) o).className);
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

}
