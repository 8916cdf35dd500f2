/*
 * A numeric CSS value with a unit string. Printing rounds it to three decimals and drops a zero
 * fraction.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class CssNumber
        extends CssValue {
    double value;
    String unit;

    public CssNumber(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return this.value;
    }

    public String getUnit() {
        return this.unit;
    }

    public String toString() {
        // Rounds to three decimals, then prints as an int when no fraction is left: 1.23456 with
        // unit em gives 1.235em, and 2.0 with px gives 2px.
        double d = Math.round(this.value * 1000.0D) / 1000.0D;
        if (d == (int) d) {
            return (int) d + this.unit;
        }
        return d + this.unit;
    }

    public void writeTo(PrintWriter writer) {
        double d = Math.round(this.value * 1000.0D) / 1000.0D;
        if (d == (int) d) {
            writer.print((int) d);
        } else {
            writer.print(d);
        }
        writer.print(this.unit);
    }

    public int hashCode() {
        // Adds the hash of the unit to the value scaled by 1000 and rounded.
        return (int) Math.round(this.value * 1000.0D) + this.unit.hashCode();
    }

    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other.getClass() == getClass()) {
            CssNumber number = (CssNumber) other;
            return (number.value == this.value) && (number.unit.equals(this.unit));
        }
        return false;
    }
}
