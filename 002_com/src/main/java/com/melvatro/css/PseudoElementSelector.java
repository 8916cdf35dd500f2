/*
 * Selector for a named pseudo-element: it prints as a colon plus the name, hands matching to a
 * PseudoElementMatcher and reports specificity 1.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class PseudoElementSelector
        extends Selector {
    private String name;

    PseudoElementSelector(String name) {
        this.name = (name == null ? name : name.intern());
    }

    public Matcher createMatcher() {
        return new PseudoElementMatcher(this, this.name);
    }

    public int specificity() {
        return 1;
    }

    public void writeTo(PrintWriter writer) {
        writer.print(":");
        writer.print(this.name);
    }
}
