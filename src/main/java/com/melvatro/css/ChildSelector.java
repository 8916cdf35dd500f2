/*
 * Holds the two selectors of a child combinator and builds their matcher, specificity, printed
 * form and value equality.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Child combinator "a > b": the second selector must match an element whose parent matches the
 * first.
 */
public class ChildSelector extends Selector {
    private Selector first;
    private Selector second;

    ChildSelector(Selector first, Selector second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Specificity is 0 when either side is missing; otherwise the two sides are combined.
     */
    public int specificity() throws CssParseException {
        return first != null && second != null ? add(first.specificity(), second.specificity()) : 0;
    }

    public void writeTo(PrintWriter writer) {
        if (first != null) {
            first.writeTo(writer);
        } else {
            // A missing side prints as NULL, so a partial selector still prints, for example "NULL
            // > b".
            writer.print("NULL");
        }
        writer.print(" > ");
        if (second != null) {
            second.writeTo(writer);
        } else {
            writer.print("NULL");
        }
    }

    public Matcher createMatcher() throws CssParseException {
        if (first == null || second == null) {
            // With a side missing, no combined matcher is built from the two sides.
            return new DummyMatcher(null);
        }
        return new AdditiveMatcher(this, first.createMatcher(), second.createMatcher());
    }

    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        ChildSelector p = (ChildSelector) other;
        // Order matters: "a > b" and "b > a" are unequal, and the hash weights first by 7 so the
        // two usually hash apart.
        return first.equals(p.first) && second.equals(p.second);
    }

    public int hashCode() {
        return 7 * first.hashCode() + second.hashCode();
    }
}
