/*
 * Package-private final class that declares four private static final String fields and no
 * methods.
 */
package com.melvatro.fonts.woff2.brotli;

final class BrotliStringConstants {
    private static final String emptyString = "";
    private final static String emptyValueA = "";
    private final static String emptyValueB = "";
    private final static String emptyValueC = "";
}
