/*
 * Stores an ordered array of CSS values with a one-character separator, and prints, compares and
 * hashes them as a unit.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/**
 * A list of values joined by one separator: ',' for comma lists, ' ' for space lists and '/' for
 * slash lists. toString prints the values joined by the separator ("inline flex", "a,b").
 */
public class CssFunction extends CssValue {
    private final char separator;
    /**
     * Stored as passed and not copied. Because the array is public, a change to it changes
     * toString, equals and hashCode.
     */
    public final CssValue[] values;

    public CssFunction(char separator, CssValue[] values) {
        this.separator = separator;
        this.values = values;
    }

    public char separator() {
        return separator;
    }

    public int size() {
        return values.length;
    }

    public CssValue get(int index) {
        return values[index];
    }

    public void writeTo(PrintWriter writer) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                // The separator goes only between values, so a single value prints alone and an
                // empty array prints nothing.
                writer.print(separator);
            }
            values[i].writeTo(writer);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        CssFunction list = (CssFunction) other;
        // Arrays.equals compares element by element with each value's equals, so a space list and
        // a comma list of the same values still differ.
        return list.separator == separator && java.util.Arrays.equals(list.values, values);
    }

    public int hashCode() {
        return separator + java.util.Arrays.hashCode(values);
    }
}
