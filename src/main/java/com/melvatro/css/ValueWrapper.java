/*
 * Marks a CSS value as !important by wrapping it, and both renderings add " !important" after the
 * wrapped value's text.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class ValueWrapper extends CssValue {

    private final CssValue value;

    public ValueWrapper(final CssValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value.toString() + " !important";
    }

    @Override
    public void writeTo(final PrintWriter writer) {
        value.writeTo(writer);
        writer.print(" !important");
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // Adding a constant offsets the wrapper's hash from the bare value's hash.
        return value.hashCode() + 42;
    }

    @Override
    public boolean equals(final Object o) {
        // Only another ValueWrapper with an equal inner value is equal, so a bare value never
        // equals its wrapper.
        if ((o.getClass() == this.getClass())) {
            return ((ValueWrapper) o).value.equals(this.value);
        }
        return false;
    }

}
