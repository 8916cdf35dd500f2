/*
 * readToken is the only method that produces objects. It skips whitespace and comments, then
 * dispatches on the first byte: brackets and braces become keywords, < and > are checked for their
 * doubled forms, and (, < and / go to readLiteralString, readHexString and readName. Any other
 * byte starts a word, which is classified as a number, boolean, null or keyword. Each helper
 * consumes its closing delimiter and leaves ch on the byte after it, so successive calls chain
 * without pushing anything back.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfConstant;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNull;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.PdfInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Splits PDF bytes into tokens: numbers, names, strings, the keywords (including the delimiters
 * [ ] &lt;&lt; &gt;&gt; { }), true, false, null, and the end-of-file token. Comments are skipped.
 * The lexer holds one character of lookahead, so stream.position is always one past it; a caller
 * that moves stream.position calls resync.
 */
public class PdfLexer {

    public PdfInputStream stream;
    /** the lookahead character, -1 at the end */
    private int ch;

    public PdfLexer(PdfInputStream stream) {
        this.stream = stream;
        // The constructor primes the lookahead, so one byte is taken from the stream before any
        // token is asked for.
        resync();
    }

    /** drops the lookahead after the caller moved stream.position */
    public void resync() {
        ch = stream.read();
    }

    public static boolean isWhitespace(int c) {
        // The six PDF whitespace bytes: space, LF, CR, tab, form feed and NUL.
        return c == 32 || c == 10 || c == 13 || c == 9 || c == 12 || c == 0;
    }

    public static boolean isDelimiter(int c) {
        // Includes / and %, so a name start or a comment ends a word.
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /** skips the end of line after the stream keyword: CR LF, LF or CR */
    public void skipEndOfLine() {
        // Only one line end is skipped, either CR LF, a lone LF or a lone CR, and any other byte
        // stays in ch.
        if (ch == 13) {
            ch = stream.read();
        }
        if (ch == 10) {
            ch = stream.read();
        }
    }

    public PdfObject2 readToken() {
        while (true) {
            // The loop alternates between skipping whitespace and skipping comments until the byte
            // is neither. A comment runs to the next CR or LF, which the loop then skips as
            // whitespace.
            while (ch != -1 && isWhitespace(ch)) {
                ch = stream.read();
            }
            if (ch != '%') break;
            while (ch != -1 && ch != 10 && ch != 13) {
                ch = stream.read();
            }
        }
        if (ch == -1) {
            return PdfConstant.INSTANCE;
        }
        int c = ch;
        // ch already holds the byte after c, so two-byte tokens such as << are recognized by
        // looking at ch.
        ch = stream.read();
        switch (c) {
            case '[': case ']': case '{': case '}':
                return PdfKeyword.get(String.valueOf((char) c));
            case '<':
                if (ch == '<') {
                    ch = stream.read();
                    return PdfKeyword.get("<<");
                }
                return readHexString();
            case '>':
                if (ch == '>') {
                    ch = stream.read();
                    return PdfKeyword.get(">>");
                }
                // A lone > is returned as a keyword rather than rejected.
                return PdfKeyword.get(">");
            case '(':
                return readLiteralString();
            case '/':
                return readName();
            default:
                break;
        }
        // Any other first byte starts a word, even a delimiter not handled above such as ), which
        // then becomes part of a keyword.
        StringBuilder sb = new StringBuilder().append((char) c);
        while (ch != -1 && !isWhitespace(ch) && !isDelimiter(ch)) {
            sb.append((char) ch);
            ch = stream.read();
        }
        String word = sb.toString();
        if (isNumber(word)) {
            // Whole numbers that do not fit an int, and any number with a dot, become PdfReal.
            // Example: 3000000000 fails parseInt and is read as a float.
            if (word.indexOf('.') < 0) {
                try {
                    return new PdfNumber(Integer.parseInt(word.startsWith("+") ? word.substring(1) : word));
                } catch (NumberFormatException e) {
                    // too large for an int
                }
            }
            return new PdfReal(Float.parseFloat(word));
        }
        if ("true".equals(word)) return new PdfBoolean(true);
        if ("false".equals(word)) return new PdfBoolean(false);
        if ("null".equals(word)) return PdfNull.NULL;
        // Every other word becomes a PdfKeyword by its text.
        return PdfKeyword.get(word);
    }

    private static boolean isNumber(String s) {
        int i = 0;
        int n = s.length();
        // Accepts an optional sign, then digits and at most one dot, with at least one digit. So
        // 12, -.5 and 4. pass, while +, . and 1.2.3 do not.
        if (n > 0 && (s.charAt(0) == '+' || s.charAt(0) == '-')) i++;
        boolean digits = false;
        boolean dot = false;
        for (; i < n; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits = true;
            } else if (c == '.' && !dot) {
                dot = true;
            } else {
                return false;
            }
        }
        return digits;
    }

    private PdfName readName() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (ch != -1 && !isWhitespace(ch) && !isDelimiter(ch)) {
            int c = ch;
            ch = stream.read();
            // #xx decodes two hex digits into one byte. With only one valid digit, the # and that
            // digit are kept as text, with the digit in lowercase. A # with no hex digit after it
            // stays as it is.
            if (c == '#') {
                int h1 = Character.digit(ch, 16);
                if (h1 >= 0) {
                    ch = stream.read();
                    int h2 = Character.digit(ch, 16);
                    if (h2 >= 0) {
                        ch = stream.read();
                        out.write(h1 * 16 + h2);
                        continue;
                    }
                    out.write('#');
                    out.write(Character.forDigit(h1, 16));
                    continue;
                }
            }
            out.write(c);
        }
        // The name holds the decoded bytes without the leading slash.
        return new PdfName(out.toByteArray());
    }

    private PdfString readHexString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hi = -1;
        while (ch != -1 && ch != '>') {
            int d = Character.digit(ch, 16);
            ch = stream.read();
            // Whitespace and any other non-hex byte between < and > is skipped.
            if (d < 0) continue;
            if (hi < 0) {
                hi = d;
            } else {
                out.write(hi * 16 + d);
                hi = -1;
            }
        }
        // An odd final digit is padded with 0, so <ABC> gives AB C0.
        if (hi >= 0) out.write(hi * 16);
        // Steps past the closing >.
        ch = stream.read();
        return new PdfString(out.toByteArray(), true);
    }

    private PdfString readLiteralString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // depth counts unescaped parentheses. A balanced inner pair is kept in the text, and only
        // the ) that brings depth to 0 ends the string.
        int depth = 1;
        while (ch != -1) {
            int c = ch;
            ch = stream.read();
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (--depth == 0) break;
            } else if (c == 13) {
                // a bare CR or CR LF in a string reads as LF
                if (ch == 10) ch = stream.read();
                c = 10;
            } else if (c == '\\') {
                c = ch;
                ch = stream.read();
                switch (c) {
                    case 'n': c = 10; break;
                    case 'r': c = 13; break;
                    case 't': c = 9; break;
                    case 'b': c = 8; break;
                    case 'f': c = 12; break;
                    // A backslash before a line end joins the lines: the CR LF, CR or LF is
                    // dropped along with the backslash.
                    case 13:
                        if (ch == 10) ch = stream.read();
                        continue;
                    case 10:
                        continue;
                    // A backslash at the end of input writes nothing.
                    case -1:
                        continue;
                    // Any other escaped byte, such as \\, \( or an unknown letter, is written as
                    // itself without the backslash.
                    default:
                        // Takes up to three octal digits, and the value is cut to 8 bits, so \101
                        // gives 65 and \777 gives 255.
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int k = 0; k < 2 && ch >= '0' && ch <= '7'; k++) {
                                v = v * 8 + (ch - '0');
                                ch = stream.read();
                            }
                            c = v & 0xff;
                        }
                }
            }
            out.write(c);
        }
        // false marks the string as literal rather than hex.
        return new PdfString(out.toByteArray(), false);
    }
}
