/*
 * Lets callers read any PDF number as a float without knowing whether it was written as an integer
 * or a real.
 */
package com.melvatro.pdf.parser.obj;

/**
 * Common base of the integer (PdfNumber) and real (PdfReal) objects.
 */
public abstract class PdfNumeric extends PdfObject {

    public abstract float floatValue();
}
