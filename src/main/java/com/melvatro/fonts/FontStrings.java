/*
 * Encodes a string in the named charset, falling back to the platform default encoding when that
 * charset name is not supported.
 */
package com.melvatro.fonts;

import java.io.UnsupportedEncodingException;

/**
 * String to bytes in a named charset, without a checked exception (unknown charsets give the
 * platform encoding).
 */
class FontStrings {

    static byte[] getBytes(String s, String charset) {
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }
}
