/*
 * Groups private static string constants in a final class visible only within this package.
 */
package com.melvatro.fonts.woff2.brotli;

final class BrotliConstants {

  private static final String EMPTY = "";
    private static final String emptyString = "";
    private static final String emptyStringFirst = "";
    private static final String emptyStringSecond = "";
}
