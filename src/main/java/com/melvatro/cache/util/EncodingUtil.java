/*
 * Turns charset labels into the JDK's canonical names so that labels from different sources can be
 * compared.
 */
package com.melvatro.cache.util;

import java.nio.charset.Charset;

/**
 * Charset names from HTTP headers, HTML meta tags and byte order marks, mapped to Java's
 * canonical names.
 */
public class EncodingUtil {

    /** The canonical Java name of a charset label (e.g. "utf8" gives "UTF-8"); an unknown label is returned trimmed. */
    public static String normalizeEncoding(String encoding) {
        if (encoding == null) {
            return null;
        }
        String name = encoding.trim();
        if (name.length() > 1 && (name.charAt(0) == '"' || name.charAt(0) == '\'')) {
            // Strips a leading quote and, if present, the matching trailing one: "\"utf8\""
            // becomes utf8, and "'latin1" becomes latin1.
            name = name.substring(1, name.length() - (name.charAt(name.length() - 1) == name.charAt(0) ? 1 : 0)).trim();
        }
        try {
            return Charset.forName(name).name();
        } catch (IllegalArgumentException e) {
            // Charset.forName throws an IllegalArgumentException subclass for both malformed and
            // unsupported names, so such labels come back trimmed and unquoted.
            return name;
        }
    }

    /** True when both labels name the same charset. */
    public static boolean isSameEncoding(String a, String b) {
        if (a == null || b == null) {
            // Two nulls count as the same encoding; a single null never matches.
            return a == b;
        }
        return normalizeEncoding(a).equalsIgnoreCase(normalizeEncoding(b));
    }
}
