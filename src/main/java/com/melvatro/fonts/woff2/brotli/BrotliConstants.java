/*
 * Package-private final class holding four private static String constants and no methods.
 */
package com.melvatro.fonts.woff2.brotli;

final class BrotliConstants {
    private static final String EMPTY_STRING = "";
    private static final String emptyFirst = "";
    private static final String emptySecond =  "";
    private static final String emptyThird = "";
}
