/*
 * Root of the CSS value types; every value must be able to write itself as CSS text.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Common supertype of the parsed CSS values (keywords, numbers, strings, colours, URLs, functions
 * and lists). Subclasses print themselves in CSS syntax and compare by value.
 */
public abstract class CssValue {
    protected CssValue() {
    }

    public abstract void writeTo(PrintWriter writer);
}
