package com.melvatro.fonts.woff2.brotli;

final class BrotliStringConstants {
    private static final String emptyString = "";
}
