/*
 * Selector for a functional pseudo-class that holds a list of selector arguments. createMatcher
 * picks a matcher by function name and falls back to DummyMatcher for unknown names. specificity
 * takes the highest specificity among the arguments.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class FunctionalPseudoClassSelector
        extends Selector {
    private String functionname;
    Selector[] arguments;

    FunctionalPseudoClassSelector(String functionname, Selector[] arguments) {
        this.functionname = (functionname != null ? functionname.intern() : "SOMETHINGWRONG");
        this.arguments = arguments;
    }

    /**
     * Names are compared without case here, so NOT and Not also pick NotMatcher. The name except
     * maps to IdentMatcher.
     */
    public Matcher createMatcher()
            throws CssParseException {
        if (this.functionname.equalsIgnoreCase("matches")) {
            return new MatchesMatcher(this, this.arguments);
        }
        if (this.functionname.equalsIgnoreCase("not")) {
            return new NotMatcher(this, this.arguments);
        }
        if (this.functionname.equalsIgnoreCase("except")) {
            return new IdentMatcher(this, this.arguments);
        }
        return new DummyMatcher(this);
    }

    public int specificity()
            throws CssParseException {
        int i = 0;
        // Only the exact lowercase names not and matches count. For them the result is the largest
        // argument specificity, so arguments of 1 and 256 give 256. Any other name gives 0.
        if ((this.functionname.equals("not")) || (this.functionname.equals("matches"))) {
            for (int j = 0; (this.arguments != null) && (j < this.arguments.length); j++) {
                int k = this.arguments[j].createMatcher().getSelector().specificity();
                i = Math.max(k, i);
            }
        }
        return i;
    }

    public void writeTo(PrintWriter writer) {
        writer.print(":");
        writer.print(this.functionname);
        writer.print("(");
        for (int i = 0; (this.arguments != null) && (i < this.arguments.length); i++) {
            writer.print(this.arguments[i].toString());
            if (i < this.arguments.length - 1) {
                writer.print(",");
            }
        }
        writer.print(")");
    }
}
