package com.melvatro.fonts.woff2.brotli;

final class BrotliConstants {
    private static final String EMPTY_STRING = "";
}
