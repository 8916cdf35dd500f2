/*
 * Checked exception thrown by parsing, by matcher creation and by opening streams.
 */
package com.melvatro.css;

public class CssParseException
        extends Exception {
    public CssParseException(String message) {
        super(message);
    }

    public CssParseException() {
    }
}
