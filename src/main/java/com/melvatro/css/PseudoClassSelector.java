/*
 * Selector for a simple pseudo-class, with optional integer arguments for the nth forms.
 * createMatcher maps five known names to their matchers and any other name to DummyMatcher.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class PseudoClassSelector
        extends Selector {
    private String name;
    Integer[] arguments;

    PseudoClassSelector(String name, Integer[] arguments) {
        this.name = (name != null ? name.intern() : "INVALIDSELECTOR");
        this.arguments = arguments;
    }

    /**
     * The comparison is case-sensitive, so only lowercase names get a real matcher.
     */
    public Matcher createMatcher() {
        if (this.name.equals("first-child")) {
            return new FirstChildMatcher(this);
        }
        if (this.name.equals("first-of-type")) {
            return new FirstOfTypeMatcher(this);
        }
        if (this.name.equals("nth-child")) {
            return new NthChildMatcher(this, this.arguments);
        }
        if (this.name.equals("nth-of-type")) {
            return new NthOfTypeMatcher(this, this.arguments);
        }
        if (this.name.equals("empty")) {
            return new EmptyMatcher(this);
        }
        return new DummyMatcher(this);
    }

    public int specificity() {
        // Fixed at 256, which outweighs the 1 of a type or pseudo-element selector.
        return 256;
    }

    public void writeTo(PrintWriter writer) {
        writer.print(":");
        writer.print(this.name);
    }
}
