/*
 * Because this is a PdfParseException subtype, a catch block for parse errors also catches it
 * unless an earlier block catches this type first.
 */
package com.melvatro.pdf.parser;

/**
 * Raised when an encrypted PDF is opened with a password that is neither its user nor its owner
 * password. Loading passes it on, while other errors only lead to the recovery scan.
 */
public class PdfRecoverableException extends PdfParseException {

    public PdfRecoverableException(String message) {
        super(message);
    }
}
