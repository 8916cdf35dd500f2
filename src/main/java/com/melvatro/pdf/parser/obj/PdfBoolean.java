/*
 * Immutable PDF boolean whose text form is the keyword written to output. TRUE and FALSE are
 * shared instances, but the public constructor can make more, so compare by value rather than by
 * identity.
 */
package com.melvatro.pdf.parser.obj;

/**
 * PDF boolean object, written as true or false.
 */
public final class PdfBoolean extends PdfObject {

    public static final PdfBoolean TRUE = new PdfBoolean(true);
    public static final PdfBoolean FALSE = new PdfBoolean(false);

    public final boolean value;

    public PdfBoolean(boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }

    @Override
    public int getType() {
        return TYPE_BOOLEAN;
    }
}
