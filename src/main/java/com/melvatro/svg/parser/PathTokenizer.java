/*
 * Reads the numbers of SVG path data one at a time. The caller owns the cursor: pos is public, so
 * command parsing can look at letters or step over them with advance between calls to nextFloat.
 */
package com.melvatro.svg.parser;

/**
 * Scans the numbers of SVG path data. pos is the index of the next character to read.
 */
public class PathTokenizer {
    private final String text;
    public int pos;

    public PathTokenizer(String text, int pos) {
        this.text = text;
        this.pos = pos;
    }

    /** Skips white space and commas. */
    public void skipWsp() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c != ',' && !Character.isWhitespace(c)) {
                break;
            }
            pos++;
        }
    }

    public void advance() {
        pos++;
    }

    /**
     * Reads the next number (sign, digits, one decimal point, exponent). Gives 0 and stays in place
     * when no number follows.
     */
    public float nextFloat() {
        skipWsp();
        int start = pos;
        int len = text.length();
        if (pos < len && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            pos++;
        }
        boolean dot = false;
        boolean digits = false;
        // Only the first dot belongs to the number, so "0.5.5" reads as 0.5 and leaves pos on the
        // second dot, where the next call reads .5.
        while (pos < len) {
            char c = text.charAt(pos);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                break;
            }
            pos++;
        }
        // A lone sign or dot such as "-" or "." has no digits. pos returns to just after the
        // skipped separators and 0 is returned.
        if (!digits) {
            pos = start;
            return 0;
        }
        // The exponent is taken only when digits follow it. In "2e" or "2e-" the number ends at 2
        // and pos stays on the e.
        if (pos < len && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
            int e = pos + 1;
            if (e < len && (text.charAt(e) == '+' || text.charAt(e) == '-')) {
                e++;
            }
            if (e < len && Character.isDigit(text.charAt(e))) {
                while (e < len && Character.isDigit(text.charAt(e))) {
                    e++;
                }
                pos = e;
            }
        }
        return Float.parseFloat(text.substring(start, pos));
    }
}
