/*
 * A plain set of CSS properties with no selector, printed as its properties only. Equality,
 * hashing and text all come from the inherited properties collection.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class Declarations
        extends CssRule {
    public Declarations() {
    }

    protected Declarations(Declarations other) {
        super(other);
    }

    public void writeTo(PrintWriter writer) {
        writeProperties(writer, false);
    }

    /**
     * Copies through the protected constructor, which passes the copying on to CssRule.
     */
    public Declarations copy() {
        return new Declarations(this);
    }

    public boolean equals(Object other) {
        if (getClass() != other.getClass()) {
            return false;
        }
        return properties.equals(((Declarations) other).properties);
    }

    public int hashCode() {
        return properties.hashCode();
    }

    public String toString() {
        return properties.toString();
    }
}
