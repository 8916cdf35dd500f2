/*
 * Wraps a 24-bit RGB colour and prints it as a six-digit lowercase hex code.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/**
 * A colour written as #rgb or #rrggbb; rgb holds the 24-bit value (three-digit forms are expanded
 * by the parser).
 */
public class HexColorValue extends CssValue {
    public final int rgb;

    public HexColorValue(int rgb) {
        this.rgb = rgb;
    }

    public void writeTo(PrintWriter writer) {
        writer.print(toString());
    }

    public String toString() {
        String hex = Integer.toHexString(rgb & 0xFFFFFF);
        // Pads to six digits: 0xff gives "ff", so "#0000" is kept and the result is "#0000ff".
        return "#000000".substring(0, 7 - hex.length()) + hex;
    }

    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((HexColorValue) other).rgb == rgb;
    }

    public int hashCode() {
        return rgb;
    }
}
