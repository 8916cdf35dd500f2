/*
 * A CSS value that wraps another CssValue and passes printing, text and equality through to it.
 * Its hash is the wrapped hash plus 189, and it equals only another StringValue.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class StringValue
        extends CssValue {
    CssValue wrapped;

    public StringValue(CssValue wrapped) {
        this.wrapped = wrapped;
    }

    public CssValue getWrapped() {
        return this.wrapped;
    }

    public String toString() {
        return this.wrapped.toString();
    }

    public void writeTo(PrintWriter writer) {
        this.wrapped.writeTo(writer);
    }

    public int hashCode() {
        return this.wrapped.hashCode() + 189;
    }

    public boolean equals(Object other) {
        if (other.getClass() == getClass()) {
            return ((StringValue) other).wrapped.equals(this.wrapped);
        }
        return false;
    }
}
