/*
 * A CSS value that wraps a java.lang.Number, given directly or boxed from an int or a double.
 * Printing, text, equality and hashing all defer to that Number.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class NumberValue
        extends CssValue {
    private Number value;

    public NumberValue(Number value) {
        this.value = value;
    }

    public NumberValue(int value) {
        this.value = new Integer(value);
    }

    public NumberValue(double value) {
        this.value = new Double(value);
    }

    public Number getValue() {
        return this.value;
    }

    public void writeTo(PrintWriter writer) {
        writer.print(this.value);
    }

    public String toString() {
        return this.value.toString();
    }

    public boolean equals(Object other) {
        if (other.getClass() != getClass()) {
            return false;
        }
        // Number.equals also compares types, so an Integer 2 and a Double 2.0 are not equal.
        return ((NumberValue) other).value.equals(this.value);
    }

    public int hashCode() {
        return this.value.hashCode();
    }
}
