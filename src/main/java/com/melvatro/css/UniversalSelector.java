/*
 * Represents the "*" selector, which hands matching to a UniversalMatcher and prints itself as a
 * bare asterisk.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class UniversalSelector
        extends Selector {
    public Matcher createMatcher() {
        return new UniversalMatcher(this);
    }

    public void writeTo(PrintWriter writer) {
        writer.print("*");
    }

    /**
     * "*" adds nothing to specificity.
     */
    public int specificity() {
        return 0;
    }
}
