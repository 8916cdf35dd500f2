/*
 * Checked exception that only carries a cause; it adds no message of its own.
 */
package com.melvatro.svg.parser;

/**
 * Wraps any failure while parsing or rendering SVG markup.
 */
public class SvgParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public SvgParseException(Exception cause) {
        super(cause);
    }
}
