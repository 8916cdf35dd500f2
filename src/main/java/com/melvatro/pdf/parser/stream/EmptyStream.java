/*
 * A zero-length stream that is already decoded, so read returns -1 and readAll returns an empty
 * array.
 */
package com.melvatro.pdf.parser.stream;

/**
 * The decoded form of a stream whose dictionary gives a Length of 0.
 */
public class EmptyStream extends PdfInputStream {

    public EmptyStream() {
        super(new byte[0]);
    }
}
