/*
 * Base type for parsed CSS selectors. Each selector builds a Matcher, writes itself as CSS text
 * and reports its specificity, and toString reuses writeTo to render the text.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Selector {
    public abstract Matcher createMatcher()
            throws CssParseException;

    public abstract void writeTo(PrintWriter writer);

    public abstract int specificity()
            throws CssParseException;

    /**
     * Plain int sum with no overflow check.
     */
    public static int add(int a, int b) {
        return a + b;
    }

    /**
     * PrintWriter over a Writer adds no buffer, so the text reaches the StringWriter without a
     * flush.
     */
    public String toString() {
        StringWriter stringWriter = new StringWriter();
        writeTo(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
