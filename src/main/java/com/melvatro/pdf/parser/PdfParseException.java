/*
 * Signals PDF data that cannot be parsed; because it is an IOException, it can be thrown through
 * ordinary I/O method signatures.
 */
package com.melvatro.pdf.parser;

import java.io.IOException;

/**
 * Raised when PDF data cannot be parsed.
 */
public class PdfParseException extends IOException {

    public PdfParseException(String message) {
        super(message);
    }
}
