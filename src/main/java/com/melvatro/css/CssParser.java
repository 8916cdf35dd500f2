/*
 * Reads CSS from a Reader, a String or a byte stream and builds StyleSheet rules, a Declarations
 * block or a single value. All reading passes through readChar, which counts lines, and through
 * markPosition and resetPosition, which give short lookahead and roll the line count back with it.
 * Token readers sit on that layer. parseTerm and parseValueSequence build values, the selector
 * methods build Selector trees, and parseRules dispatches at-rules and style rules. Most syntax
 * problems become CssError entries with a line number rather than exceptions. Reader, line, errors
 * and namespaces are instance fields, so one instance parses one input at a time.
 */
package com.melvatro.css;

import com.melvatro.css.util.ValueResolver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class CssParser {

    boolean lenient;
    String charset;
    Reader reader;
    /**
     * One-based line of the read position, used in error reports; readChar raises it on each
     * newline and resetPosition rolls it back.
     */
    int line;
    /**
     * While true, readChar does not count newlines; markPosition saves this flag and resetPosition
     * restores it together with the line.
     */
    boolean ignoreNewlines;

    /**
     * Line and newline flag at the last mark, so a reset followed by re-reading does not count the
     * same newlines twice.
     */
    int markedLine;
    boolean markedLinePaused;

    /**
     * Created on the first error. The parse entry points clear it but keep the instance, so
     * getErrorIterator gives null until some error has been added.
     */
    Vector errors;
    String defaultNamespace;
    Hashtable namespaces = new Hashtable();

    private URL baseUrl;

    /**
     * When set, url() values are built by its resolve method instead of as UrlValue against
     * baseUrl.
     */
    StyleResolver urlFactory;
    /**
     * Optional hook that filterValue applies to every declaration value before it reaches the
     * rule.
     */
    ValueResolver valueFilter;

    /**
     * These two flags decide which media count as wanted in parseMediaList and matchesMedia; 'all'
     * and 'pdf' are wanted in every case.
     */
    private boolean printMedia = false;

    private boolean screenMedia = true;

    /**
     * Viewport width handed to MediaQueryMatcher; it stays 800 unless setMediaWidth changes it.
     */
    private int mediaWidth = 800;

    /**
     * Byte patterns that initFromStream compares, through startsWithBytes, with the start of a
     * stream to choose a decoder.
     */
    private static byte[] utf8Bom = new byte[]{
            (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
    private static byte[] utf16BeBom = new byte[]{
            (byte) 0xfe, (byte) 0xff };
    private static byte[] utf16LeBom = new byte[]{
            (byte) 0xff, (byte) 0xfe };
    private static byte[] charsetRulePrefix = new byte[]{
            0x40, 0x63, 0x68, 0x61, 0x72, 0x73, 0x65, 0x74, 0x20, 0x22 };

    /**
     * Defaults: screen media wanted, print media not, lenient off.
     */
    public CssParser() {
    } // constructor

    public CssParser(boolean screenMedia, boolean printMedia, boolean lenient) {
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
        this.lenient = lenient;
    } // constructor

    public void setValueFilter(ValueResolver filter) {
        valueFilter = filter;
    } // setValueFilter

    private void reportError(String error) {
        addError(line, error);
    } // reportError

    /**
     * Takes the line explicitly for errors that belong to an earlier line than the current one,
     * such as a string broken by a newline or a URL that runs to end of input.
     */
    private void addError(int line, String error) {
        if (errors == null)
            errors = new Vector();
        errors.add(new CssError(line, error));
    } // addError

    public void setUrlFactory(StyleResolver factory) {
        urlFactory = factory;
    } // setUrlFactory

    /**
     * Compares only as many bytes as the prefix holds, so bytes must be at least that long; the
     * 64-byte peek buffer covers every prefix used here.
     */
    private boolean startsWithBytes(byte[] bytes, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++)
            if (prefix[i] != bytes[i])
                return false;
        return true;
    } // startsWithBytes

    /**
     * Every lookahead relies on mark and reset, so a reader without mark support is wrapped in a
     * BufferedReader. charset is cleared because a Reader is already decoded.
     */
    private void initReader(Reader reader) throws IOException {
        line = 1;
        if (errors != null)
            errors.clear();
        charset = null;
        if (reader.markSupported())
            this.reader = reader;
        else
            this.reader = new BufferedReader(reader);
    } // initReader

    /**
     * Chooses a charset only when none is set. A byte-order mark selects UTF-8 or UTF-16. A zero
     * in one of the first two bytes is taken as UTF-16 without a mark, in the byte order that
     * position implies. Otherwise a leading charset rule supplies the name, and UTF-8 is the
     * default. Up to 64 bytes are peeked and then reset. A UTF-8 mark is then skipped, and a
     * UTF-16 mark is left for the decoder.
     */
    private void initFromStream(InputStream in) throws IOException {
        line = 1;
        if (errors != null)
            errors.clear();
        // A charset already set on the field wins over sniffing, and its value is kept so the
        // field can be restored once the decoder is built.
        String preset = charset;
        if (charset == null) {
            charset = "UTF-8";
            if (!in.markSupported())
                in = new BufferedInputStream(in);
            // mark, read and reset peek at up to 64 bytes without consuming them; a shorter stream
            // leaves the rest of buf at zero.
            byte[] buf = new byte[64];
            in.mark(buf.length);
            in.read(buf);
            in.reset();
            if (startsWithBytes(buf, utf8Bom)) {
                // Use UTF-8
                in.skip(utf8Bom.length);
            } else if (startsWithBytes(buf, utf16BeBom)) {
                charset = "UTF-16";
            } else if (startsWithBytes(buf, utf16LeBom)) {
                charset = "UTF-16";
            } else if (buf[0] == 0 && buf[1] != 0) {
                // UTF-16 BE without byte order mark
                charset = "UnicodeBigUnmarked";
            } else if (buf[0] != 0 && buf[1] == 0) {
                // UTF-16 LE without byte order mark
                charset = "UnicodeLittleUnmarked";
            } else if (startsWithBytes(buf, charsetRulePrefix)) {
                // Read name from charset rule
                StringBuilder sb = new StringBuilder();
                // Collects the bytes after the prefix up to the closing double quote. Running past
                // the 64-byte buffer, or meeting a byte of 0x80 or more, reports an error and
                // leaves charset as UTF-8.
                for (int i = charsetRulePrefix.length; ; i++) {
                    if (i >= buf.length) {
                        reportError("AT_CHARSET_SYNTAX");
                        break;
                    }
                    char ch = (char) (buf[i] & 0xff);
                    if (ch == '"') {
                        charset = sb.toString();
                        break;
                    }
                    if (ch >= 0x80) {
                        reportError("AT_CHARSET_SYNTAX");
                        break;
                    }
                    sb.append(ch);
                }
            }
        }
        // An unknown charset name makes the InputStreamReader constructor throw
        // UnsupportedEncodingException, which leaves this method as an IOException.
        reader = new BufferedReader(new InputStreamReader(in, charset));
        // Restores the value from entry, so a sniffed name does not carry over to the next stream.
        charset = preset;
    } // initFromStream

    ////   Basic reading and matching
    private void markPosition(int sizeLimit) throws IOException {
        // Callers pass 1 to 3, the number of characters they intend to peek before resetting.
        reader.mark(sizeLimit);
        markedLine = line;
        markedLinePaused = ignoreNewlines;
    } // markPosition

    private int readChar() throws IOException {
        int ch = reader.read();
        // Only '\n' advances the line, so CRLF counts once and a lone '\r' not at all.
        if (ch == '\n' && !ignoreNewlines)
            ++line;
        return ch;
    } // readChar

    private void resetPosition() throws IOException {
        reader.reset();
        line = markedLine;
        ignoreNewlines = markedLinePaused;
    } // resetPosition

    private void skipComment() throws IOException {
        for (; ; ) {
            int ch = readChar();
            if (ch < 0)
                return;
            while (ch == '*') {
                ch = readChar();
                if (ch == '/' || ch < 0)
                    return;
            }
        }
    } // skipComment

    /**
     * Returns the next character that is neither whitespace nor inside a comment, without
     * consuming it, or -1 at end of input. A '/' is re-read under a two-character mark to check
     * for '*'; if no '*' follows, the '/' is returned unread.
     */
    private int skipSpaceAndComments() throws IOException {
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0)
                return ch;
            if (ch == '/') {
                resetPosition();
                markPosition(2);
                readChar();
                if (readChar() == '*') {
                    skipComment();
                } else {
                    resetPosition();
                    return '/';
                }
            } else if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t' && ch != '\f') {
                resetPosition();
                return ch;
            }
        }
    } // skipSpaceAndComments

    /**
     * Works like skipSpaceAndComments but discards every character outside comments until '{',
     * which is returned unread. A '/' that opens no comment also stops it, unread; -1 means end of
     * input.
     */
    private int skipToBlockStart() throws IOException {
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0)
                return ch;
            if (ch == '/') {
                resetPosition();
                markPosition(2);
                readChar();
                if (readChar() == '*') {
                    skipComment();
                } else {
                    resetPosition();
                    return '/';
                }
            } else if (ch == '{') {
                resetPosition();
                return ch;
            }
        }
    } // skipToBlockStart

    /**
     * Consumes up to and including the first ';' seen before any '('. Once a '(' has been seen,
     * ';' no longer stops it, and it ends just after the ')' that brings the nesting back to zero.
     * Example: 'a(b;c) d;' stops right after ')'. Quotes shield only parentheses and '/', a
     * newline ends any open quote, and escapes are read whole.
     */
    private void skipToSemicolon() throws IOException {
        char quote = 0;
        boolean hasParOpen = false;
        int parNest = 0;
        while (!hasParOpen || parNest > 0) {
            int ch = readChar();
            if (ch < 0)
                break;
            switch (ch) {
                case '\r':
                case '\n':
                    quote = 0;
                    break;
                case '\'':
                case '\"':
                    if (quote == ch)
                        quote = 0;
                    else if (quote == 0)
                        quote = (char) ch;
                    break;
                case '(':
                    if (quote == 0) {
                        hasParOpen = true;
                        ++parNest;
                    }
                    break;
                case ')':
                    if (quote == 0) {
                        --parNest;
                    }
                    break;
                case '/':
                    if (quote == 0) {
                        markPosition(1);
                        if (readChar() == '*')
                            skipComment();
                        else
                            resetPosition();
                    }
                    break;
                case ';':
                    if (!hasParOpen) {
                        return;
                    }
                    break;
                case '\\':
                    readEscape();
                    break;
            }
        }
    } // skipToSemicolon

    /**
     * With started false it consumes through the first ';' met before any '{', or through a whole
     * brace block if a '{' comes first. With started true, one '{' is taken as already read and it
     * stops after the matching '}'. Example: 'x { a { } } y' is consumed through the last '}'.
     * Quote tracking shields only braces and '/'.
     */
    private void skipBlock(boolean started) throws IOException {
        char quote = 0;
        int braceNest = started ? 1 : 0;
        while (!started || braceNest > 0) {
            int ch = readChar();
            if (ch < 0)
                break;
            switch (ch) {
                case '\r':
                case '\n':
                    quote = 0;
                    break;
                case '\'':
                case '\"':
                    if (quote == ch)
                        quote = 0;
                    else if (quote == 0)
                        quote = (char) ch;
                    break;
                case '{':
                    if (quote == 0) {
                        ++braceNest;
                        started = true;
                    }
                    break;
                case '}':
                    if (quote == 0)
                        --braceNest;
                    break;
                case '/':
                    if (quote == 0) {
                        markPosition(1);
                        if (readChar() == '*')
                            skipComment();
                        else
                            resetPosition();
                    }
                    break;
                case ';':
                    if (!started)
                        return;
                    break;
                case '\\':
                    readEscape();
                    break;
            }
        }
    } // skipBlock

    ////   Reading tokens (name, string, number)
    private int hexDigitValue(int ch) {
        // Returns the value of one hex digit, or -1. For letters the offset follows from ASCII:
        // 'a' is 0x61 and 0x61 - 0x57 = 10; 'A' is 0x41 and 0x41 - 0x37 = 10.
        if ('0' <= ch && ch <= '9')
            return ch - '0';
        if ('a' <= ch && ch <= 'f')
            return ch - 0x57;
        if ('A' <= ch && ch <= 'F')
            return ch - 0x37;
        return -1;
    } // hexDigitValue

    /**
     * Called after a backslash has been consumed. Returns 0 for an escaped newline, which callers
     * skip; -1 at end of input; the code of a hex escape; or else the escaped character itself. A
     * hex escape ends at a non-hex character, which is left unread, or at one space, '\n' or CRLF,
     * which is consumed. Example: '\41 b' gives 0x41 and leaves 'b' next.
     */
    private int readEscape() throws IOException {
        int ch = readChar();
        if (ch == '\n')
            return 0; // Escaped newline -> ignore
        if (ch == '\r') {
            markPosition(1);
            if (readChar() != '\n')
                resetPosition();
            return 0; // Escaped newline -> ignore
        }
        if (hexDigitValue(ch) >= 0) {
            int code = hexDigitValue(ch);
            for (int i = 0; i < 6; i++) {
                markPosition(1);
                ch = readChar();
                if (ch < 0)
                    break;
                if (ch == ' ' || ch == '\n')
                    break; // End of escape
                if (ch == '\r') {
                    markPosition(1);
                    if (readChar() != '\n')
                        resetPosition();
                    break; // End of escape
                }
                int digit = hexDigitValue(ch);
                if (digit < 0) {
                    resetPosition();
                    break; // End of escape
                }
                code = (code << 4) | digit;
            }
            return code;
        }
        return ch; // Simple escape
    } // readEscape

    private String readName() throws IOException {
        return readIdentifier(0);
    } // readName()

    /**
     * kind changes the accepted characters: 4 rejects '-', and 1 also accepts spaces. A character
     * outside the set is put back and ends the name. Results are interned. An empty name, or end
     * of input before any character, reports an error and returns null.
     */
    private String readIdentifier(int kind) throws IOException {
        StringBuilder result = new StringBuilder();
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0)
                if (result.length() > 0) {
                    return result.toString().intern();
                } else {
                    reportError("unexpected end of code");
                    return null;
                }
            // An escaped character joins the name whatever it is, so '\.' adds a '.', while an
            // escaped newline adds nothing.
            if (ch == '\\') {
                ch = readEscape();
                if (ch == 0)
                    continue;
                if (ch < 0) {
                    reportError("unexpected end of code");
                    return null;
                }
            } else if ((('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')
                    || kind != 4 && ch == '-')
                    || ch == '_' || ch >= 128
                    || kind == 1 && (ch == ' ')) {
            } else {
                resetPosition();
                if (result.length() == 0) {
                    reportError("name expected");
                    return null;
                } else
                    return result.toString().intern();
            }
            result.append((char) ch);
        }
    } // readIdentifier


    /**
     * Tries to read a known unit starting at ch. ch is the character already read after the
     * number. Whitespace before the unit is allowed. At most five letters are collected, and the
     * first non-letter ends the unit. On a match, the position returns to the caller's mark (just
     * after the number) and skips consumed characters. This leaves the reader right after the unit's
     * letters, before the terminating character. On no match, null is returned and the position is
     * left for the caller to reset.
     */
    private String readUnit(int ch) throws IOException {
        StringBuilder result = new StringBuilder();
        int consumed = 0;
        while (Character.isWhitespace(ch)) {
            ch = readChar();
            ++consumed;
        }
        int i = 0;
        // Example: for '5em;' ch is 'e'. 'e' and 'm' are appended, and ';' is read with consumed
        // at 2. The check matches 'em', resets to before 'e' and skips 2, leaving ';' next. Five
        // letters use up the loop and give null.
        while (i < 5) {
            if (ch < 0) {
                reportError("unexpected end of code");
                break;
            }
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'))
                result.append((char) ch);
            else {
                i = 4;
            }
            if (i != 4) {
                ch = readChar();
                ++consumed;
                ++i;
                continue;
            }
            String value = result.toString();
            // The comparison is case-sensitive, so 'PX' fails here and is left to parseTerm's
            // fallback.
            if ("px".equals(value) ||
                    "pt".equals(value) ||
                    "em".equals(value) ||
                    "ex".equals(value) ||
                    "ms".equals(value) ||
                    "s".equals(value) ||
                    "cm".equals(value) ||
                    "mm".equals(value) ||
                    "in".equals(value) ||
                    "pa".equals(value) ||
                    "pc".equals(value) ||
                    "deg".equals(value) ||
                    "rem".equals(value) ||
                    "vh".equals(value) ||
                    "vw".equals(value) ||
                    "fr".equals(value)
            ) {
                // The caller's mark sits before ch. Skipping consumed characters re-reads ch plus
                // everything consumed in this method, except the final character that ended the
                // unit.
                resetPosition();
                reader.skip(consumed);
                return value.intern();
            }
            break;
        }
        return null;
    } // readUnit


    /**
     * Scans like readIdentifier, but '-' is always accepted and so are '.' and ':', so a keyword
     * such as 'a.b:c' is read as one token; kind 1 still adds spaces.
     */
    private String readTokenName(int kind) throws IOException {
        StringBuilder result = new StringBuilder();
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0)
                if (result.length() > 0) {
                    return result.toString().intern();
                } else {
                    reportError("unexpected end of code");
                    return null;
                }
            if (ch == '\\') {
                ch = readEscape();
                if (ch == 0)
                    continue;
                if (ch < 0) {
                    reportError("unexpected end of code");
                    return null;
                }
            } else if ((('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9')
                    || ch == '-')
                    || ch == '_' || ch == '.' || ch == ':' || ch >= 128
                    || kind == 1 && (ch == ' ')) {
            } else {
                resetPosition();
                if (result.length() == 0) {
                    reportError("name expected");
                    return null;
                } else
                    return result.toString().intern();
            }
            result.append((char) ch);
        }
    } // readTokenName

    /**
     * Reads the opening quote itself and reports an error when it is neither ' nor ". End of input
     * returns the text so far without an error, and an escape at end of input gives null. An
     * escaped newline continues the string. A raw newline ends it, and for '\n' the error names
     * line - 1 because readChar has already counted the newline.
     */
    private String readQuotedString() throws IOException {
        int quote = readChar();
        if (quote == '\'' || quote == '\"') {
        } else {
            reportError("unterminated string");
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (; ; ) {
            int ch = readChar();
            if (ch < 0 || ch == quote) {
                return result.toString();
            }
            if (ch == '\\') {
                ch = readEscape();
                if (ch == 0)
                    continue;
                if (ch < 0)
                    return null;
            }
            if (ch == '\n' || ch == '\r') {
                addError(line - 1, "unterminated string");
                break;
            }
            result.append((char) ch);
        }
        return result.toString();
    } // readQuotedString

    ////   Parsing values (terms)
    private CssValue parseAnyTerm() throws IOException, CssParseException {
        return parseTerm(0);
    } // parseAnyTerm

    /**
     * kind tells where the term sits: 0 for ordinary values, 1 for font-family (spaces allowed in
     * names), 2 for font, 3 for function arguments, 4 for calc arguments and 99 for parseValue.
     * From 2 up, a leading comma is skipped. From 3 up, ')', '/', '+', '*' and '(' become
     * one-character keywords, and at exactly 4 so does '-'. Returns null after reporting an error.
     */
    private final CssValue parseTerm(int kind) throws IOException, CssParseException {
        int ch = skipSpaceAndComments();
        if (kind >= 2 && ch == ',') {
            readChar();
            ch = skipSpaceAndComments();
        }
        switch (ch) {
            case '\'':
            case '\"':
                return new StringTerm(readQuotedString());
            // Reads up to six hex digits. Three digits are widened by doubling each one: '#abc'
            // builds 0xabc, splits it into red a, green b and blue c, and gives 0xaabbcc. Any
            // count other than 3 or 6 is an error, and a seventh hex digit is left for the next
            // term.
            case '#':
                readChar();
                int i = 0;
                int color = 0;
                while (i < 6) {
                    markPosition(1);
                    int digit = hexDigitValue(readChar());
                    if (digit < 0) {
                        resetPosition();
                        break;
                    }
                    color = (color << 4) | digit;
                    ++i;
                }
                if (i == 3) {
                    int blue = color & 0xf;
                    int green = (color >> 4) & 0xf;
                    int red = (color >> 8) & 0xf;
                    color = (red << 20) | (red << 16) | (green << 12) | (green << 8) | (blue << 4) | blue;
                } else if (i != 6) {
                    reportError("invalid color specification");
                    return null;
                }
                return new HexColorValue(color);
            default:
                // Peeks two characters without consuming them, so '-5' or '-.5' can be told apart
                // from an identifier like '-foo' or a lone minus.
                markPosition(2);
                readChar();
                int ch2 = readChar();
                resetPosition();
                if ((kind >= 3 && (ch == ')' || ch == '/' || ch == '+' || ch == '*' || ch == '('))
                        || (kind == 4 && ch == '-')) {
                    readChar();
                    return CssKeyword.getOrCreate("" + ((char) ch));
                } else if ('0' <= ch && ch <= '9' || ch == '.'
                        || ch == '-' && ('0' <= ch2 && ch2 <= '9' || ch2 == '.')) {
                    // Digits and at most one '.' are gathered into the buffer, and the first other
                    // character decides the result: Integer when no dot was seen, Double
                    // otherwise.
                    StringBuilder numberAsStrBuff = new StringBuilder();
                    numberAsStrBuff.append((char) ch);
                    readChar();
                    int dotFound = ch == '.' ? 1 : 0;
                    for (; ; ) {
                        markPosition(1);
                        int nextCh = readChar();
                        if (nextCh == '.') {
                            if (dotFound != 0) {
                                reportError("invalid number syntax");
                                return null;
                            } else
                                dotFound = 1;
                        } else if ('0' <= nextCh && nextCh <= '9') {
                        } else {
                            Number numberValue;
                            try {
                                // Text too large for an int, such as 9999999999, or a lone '.'
                                // throws NumberFormatException and is reported as invalid number
                                // syntax.
                                if (dotFound != 0)
                                    numberValue = new Double(numberAsStrBuff.toString());
                                else
                                    numberValue = new Integer(numberAsStrBuff.toString());
                            } catch (Exception ex) {
                                reportError("invalid number syntax");
                                return null;
                            }
                            // The '%' was already consumed by the read that ended the digits, so
                            // nothing has to be put back.
                            if (nextCh == '%') {
                                return new CssNumber(numberValue.doubleValue(), "%");
                            }
                            String unit = readUnit(nextCh);
                            if (unit != null) {
                                return new CssNumber(numberValue.doubleValue(), unit.toLowerCase());
                            }
                            // Here readUnit has rejected a letter. The position goes back to that
                            // letter and a whole identifier is taken as the unit. Example: '5PX'
                            // reports unknown unit: PX yet still gives a CssNumber with unit 'px'.
                            // A name read with spaces under kind 1 is trimmed first.
                            if (('a' <= nextCh && nextCh <= 'z') || ('A' <= nextCh && nextCh <= 'Z')) { // Might have a unit, but it isn't recognized
                                resetPosition();
                                unit = readIdentifier(kind);
                                if (unit != null)
                                    unit = unit.trim();
                                if (!"px".equals(unit) &&
                                        !"pt".equals(unit) &&
                                        !"em".equals(unit) &&
                                        !"ex".equals(unit) &&
                                        !"ms".equals(unit) &&
                                        !"s".equals(unit) &&
                                        !"cm".equals(unit) &&
                                        !"mm".equals(unit) &&
                                        !"in".equals(unit) &&
                                        !"pa".equals(unit) &&
                                        !"pc".equals(unit) &&
                                        !"deg".equals(unit) &&
                                        !"rem".equals(unit) &&
                                        !"vh".equals(unit) &&
                                        !"vw".equals(unit) &&
                                        !"fr".equals(unit)
                                ) {
                                    reportError("unknown unit: " + unit);
                                }
                                return new CssNumber(numberValue.doubleValue(), unit.toLowerCase());
                            }
                            // With no unit, the terminating character goes back, and a bare
                            // NumberValue keeps the Integer or Double type.
                            resetPosition();
                            return new NumberValue(numberValue);
                        }
                        numberAsStrBuff.append((char) nextCh);
                    }
                } else {
                    // The comma is consumed and stands in as an empty StringTerm, so the enclosing
                    // sequence sees a term here rather than failing.
                    if (ch == ',') { // Ignore first comma
                        readChar();
                        return new StringTerm("");
                    }
                    if (ch == '-' || ch == '+'
                            || 'a' <= ch && ch <= 'z'
                            || 'A' <= ch && ch <= 'Z'
                            || ch >= 128 || ch == '\\' || ch == '_') {
                        // A leading '+' is dropped together with any space or comment after it,
                        // before the identifier is read.
                        if (ch == '+') {
                            readChar();
                            skipSpaceAndComments();
                        }
                        String ident = readTokenName(kind);
                        markPosition(1);
                        int nextCh = readChar();
                        // A '(' right after the name, with no space between, makes this a function
                        // call; anything else is put back and the name becomes a CssKeyword.
                        if (nextCh == '(') {
                            String lowerCaseIdent = ident.toLowerCase();
                            if (lowerCaseIdent.equals("url")) {
                                String url;
                                ch = skipSpaceAndComments();
                                // A quoted URL must be followed by ')', with optional space before
                                // it; otherwise the whole term is rejected.
                                if (ch == '\'' || ch == '\"') {
                                    url = readQuotedString();
                                    if (skipSpaceAndComments() != ')') {
                                        reportError("invalid URL syntax");
                                        return null;
                                    }
                                    readChar();
                                } else {
                                    // An unquoted URL runs to the first ')', and last marks the
                                    // final non-whitespace character so trailing blanks are cut.
                                    // Example: 'url( a b )' gives 'a b', and 'url()' leaves last
                                    // at -1 and gives an empty string. Escapes are decoded, and
                                    // end of input is reported at the line where the URL began.
                                    StringBuilder sb = new StringBuilder();
                                    int last = -1;
                                    int openLine = line;
                                    loop:
                                    while (true) {
                                        ch = readChar();
                                        if (ch < 0) {
                                            addError(openLine, "invalid URL syntax");
                                            break;
                                        }
                                        if (ch == ')') {
                                            break;
                                        }
                                        if (ch == '\\') {
                                            ch = readEscape();
                                            if (ch == 0) {
                                                continue loop;
                                            }
                                            if (ch < 0) {
                                                return null;
                                            }
                                        } else if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r'
                                                || ch == '\f') {
                                        } else {
                                            last = sb.length();
                                        }
                                        sb.append((char) ch);
                                    }
                                    sb.setLength(last + 1);
                                    url = sb.toString();
                                }
                                // A set urlFactory takes over; otherwise the URL is kept as a
                                // UrlValue with baseUrl.
                                if (urlFactory != null) {
                                    return urlFactory.resolve(url);
                                }
                                return new UrlValue(url, baseUrl);
                            } else if (!("rgba".equals(lowerCaseIdent) ||
                                            "rgb".equals(lowerCaseIdent) ||
                                            "hsl".equals(lowerCaseIdent) ||
                                            "hsla".equals(lowerCaseIdent) ||
                                            "alpha".equals(lowerCaseIdent) ||
                                            "rect".equals(lowerCaseIdent) ||
                                            "color-stop".equals(lowerCaseIdent) ||
                                            "chroma".equals(lowerCaseIdent) ||
                                            "attr".equals(lowerCaseIdent) ||
                                            lowerCaseIdent.startsWith("-") ||
                                            "format".equals(lowerCaseIdent) ||
                                            "linear-gradient".equals(lowerCaseIdent) ||
                                            "skewx".equals(lowerCaseIdent) ||
                                            "skewy".equals(lowerCaseIdent) ||
                                            "skewz".equals(lowerCaseIdent) ||
                                            "cubic-bezier".equals(lowerCaseIdent) ||
                                            "from".equals(lowerCaseIdent) ||
                                            "to".equals(lowerCaseIdent) ||
                                            "steps".equals(lowerCaseIdent) ||
                                            "rotate".equals(lowerCaseIdent) ||
                                            "scale".equals(lowerCaseIdent) ||
                                            "compact".equals(lowerCaseIdent) ||
                                            "translate3d".equals(lowerCaseIdent) ||
                                            "translate".equals(lowerCaseIdent) ||
                                            "translatex".equals(lowerCaseIdent) ||
                                            "translatey".equals(lowerCaseIdent) ||
                                            "translatez".equals(lowerCaseIdent) ||
                                            "matrix".equals(lowerCaseIdent) ||
                                            "calc".equals(lowerCaseIdent) ||
                                            "expression".equals(lowerCaseIdent))) {
                                // A function name outside the list above, and not starting with
                                // '-', only produces an error; its arguments are still parsed and
                                // the FunctionValue is still returned.
                                reportError("unknown or misused CSS function: " + lowerCaseIdent);
                            }
                            // calc arguments are parsed with kind 4, so '-' acts as an operator
                            // and no space or slash sequences are built.
                            CssValue[] params = parseFunctionArgs("calc".equals(lowerCaseIdent));
                            if (params == null) {
                                reportError("invalid function params");
                                return null;
                            }
                            // A single space- or slash-separated argument is flattened:
                            // 'translate(1px 2px)' gets the two terms as its parameters, just like
                            // 'translate(1px, 2px)'.
                            if (params.length == 1 && params[0] instanceof CssFunction) {
                                params = ((CssFunction) params[0]).values;
                            }
                            return new FunctionValue(lowerCaseIdent, params);
                        } else {
                            resetPosition();
                            return CssKeyword.getOrCreate(ident);
                        }
                    } else {
                        reportError("unexpected character '" + ((char) ch) + "'");
                        if (ch == ';')
                            return new StringTerm("");
                        return null;
                    }
                }
        }
    } // parseTerm

    /**
     * Collects arguments separated by ',' or '=' up to and including ')'. A ';' stops it without
     * being consumed, and an argument that fails to parse ends the list with the arguments read so
     * far. End of input is reported at the line of the opening parenthesis and gives null, as does
     * any other separator.
     */
    private CssValue[] parseFunctionArgs(boolean calc)
            throws IOException, CssParseException {
        Vector termList = new Vector();
        int openLine = line;
        for (; ; ) {
            CssValue term = parseValueSequence(' ', (calc) ? 4 : 3);
            if (term == null) {
                break;
            }
            termList.add(term);
            int ch = skipSpaceAndComments();
            if (ch == ')') {
                readChar();
                break;
            } else if (ch == ';') {
                break;
            } else if (ch == ',' || ch == '=') {
                readChar();
            } else if (ch < 0) {
                addError(openLine, "invalid function syntax");
                return null;
            } else {
                reportError("invalid function parameter syntax '" + ((char) ch) + "'");
                return null;
            }
        }
        CssValue[] params = new CssValue[termList.size()];
        termList.copyInto(params);
        return params;
    } // parseFunctionArgs


    /**
     * Parses an+b up to and including ')'. Whitespace and comments vanish, '+' and '-' become
     * tokens of their own, and other characters join into words. Examples: '2n+1' gives [2, 1],
     * '-n+3' gives [-1, 3], 'odd' gives [2, 1] and '5' gives [0, 5]; a part left out is 0. Empty
     * parentheses and end of input give null without an error. A second n term, a second constant
     * or non-numeric text gives a numbered error and null.
     */
    private Integer[] parseNthArgs() throws IOException {
        Vector tokens = new Vector();
        int openLine = line;
        Integer a = null;
        Integer b = null;
        int ch = skipSpaceAndComments();
        if (ch == ')') {
            return null;
        }
        String buff = "";
        for (; ; ) {
            ch = skipSpaceAndComments();
            if (ch < 0) {
                return null;
            }
            readChar();
            if (ch == '+' || ch == '-') {
                if (buff.length() > 0) {
                    tokens.add(buff);
                    buff = "";
                }
                tokens.add("" + (char) ch);
            } else if (ch == ')') {
                if (buff.length() > 0) {
                    tokens.add(buff);
                }
                if (tokens.size() == 1) {
                    String s = (String) tokens.get(0);
                    if ("even".equalsIgnoreCase(s)) {
                        a = new Integer(2);
                        b = new Integer(0);
                    } else if ("odd".equalsIgnoreCase(s)) {
                        a = new Integer(2);
                        b = new Integer(1);
                    } else {
                        try {
                            if (s.toLowerCase().endsWith("n")) {
                                if (s.length() == 1) {
                                    a = new Integer(1);
                                } else {
                                    a = new Integer(s.substring(0, s.length() - 1));
                                }
                            } else {
                                b = new Integer(s);
                            }
                        } catch (NumberFormatException nfe) {
                            addError(openLine, "(1): '" + s + "'");
                            return null;
                        }
                    }
                } else {
                    boolean isPlus = true;
                    for (int i = 0; i < tokens.size(); i++) {
                        String s = (String) tokens.get(i);
                        if (s.equals("+")) {
                            isPlus = true;
                        } else if (s.equals("-")) {
                            isPlus = false;
                        } else {
                            try {
                                if (s.toLowerCase().endsWith("n")) {
                                    if (a != null) {
                                        addError(openLine, "(2): '" + s + "'");
                                        return null;
                                    }
                                    if (s.length() == 1) {
                                        a = new Integer((isPlus ? 1 : -1));
                                    } else {
                                        // isPlus carries the sign of the token just before, so
                                        // '-2n' builds the string '-2' before conversion.
                                        a = new Integer((isPlus ? "" : "-") + s.substring(0, s.length() - 1));
                                    }
                                    isPlus = true;
                                } else {
                                    if (b == null) {
                                        b = new Integer((isPlus ? "" : "-") + s);
                                    } else {
                                        addError(openLine, "(3): '" + s + "'");
                                        return null;
                                    }
                                }
                            } catch (NumberFormatException nfe) {
                                addError(openLine, "(4): '" + s + "'");
                                return null;
                            }
                        }
                    }
                }
                break;
            } else {
                buff += (char) ch;
            }
        }
        if (a == null) {
            a = new Integer(0);
        }
        if (b == null) {
            b = new Integer(0);
        }
        return new Integer[]{a, b};
    } // parseNthArgs


    private CssValue parseCommaSeparated() throws IOException, CssParseException {
        // kind 0: a comma-separated list of ordinary values.
        return parseValueSequence(',', 0);
    } // parseCommaSeparated

    private CssValue parseAllValues() throws IOException, CssParseException {
        // kind 99 turns on both the leading-comma skip and the operator keywords of parseTerm;
        // parseValue uses it.
        return parseValueSequence(',', 99);
    } // parseAllValues

    /**
     * Steps one level down the nesting: below ',' comes ' ', below ' ' comes '/', and below '/' a
     * single term. kind 4 never nests.
     */
    private CssValue parseValueSegment(char separator, int kind) throws IOException, CssParseException {
        if (kind == 4) {
            return parseTerm(kind); // No sequences
        }
        switch (separator) {
            case ' ':                   // Slash separated
                return parseValueSequence('/', kind);
            case ',':                   // Space separated
                return parseValueSequence(' ', kind);
            default:
                return parseTerm(kind);
        }
    } // parseValueSegment

    /**
     * Parses terms joined by a separator. ',' lists hold ' ' lists, which hold '/' lists, down to
     * single terms. A single term is returned as itself, and several terms as a CssFunction. A ';',
     * '}', '!', ')' or end of input ends the sequence without being consumed. Any null term makes
     * the whole sequence null.
     */
    private CssValue parseValueSequence(char separator, int kind) throws IOException, CssParseException {
        CssValue term = parseValueSegment(separator, kind);
        if (term == null) {
            return null;
        }
        int ch = skipSpaceAndComments();
        if (ch == ';' || ch < 0 || ch == '}' || ch == '!' || ch == ')') {
            return term;
        }
        // At the space level, a ',' or '/' after the first term returns that term alone. For
        // function arguments (kind 3) '=' does too, so parseFunctionArgs can split a=b pairs.
        if (separator == ' ') {
            if (ch == ',' || ch == '/') {
                return term;
            } else if (kind == 3 && ch == '=') {
                return term;
            }
        } else {
            if (ch != separator) {
                // When a term reads 'progid' and is followed by ':', the rest of the value is
                // skipped through skipToSemicolon and only the keyword is returned.
                if (ch == ':' && "progid".equals(term.toString())) {
                    skipToSemicolon();
                }
                return term;
            } else
                readChar();
        }
        // elNestDepth counts '(' operator terms, which only kinds 3 and up produce, so a ')' that
        // closes one is kept. A ')' with no open '(' is consumed but left out and ends the
        // sequence.
        int elNestDepth = 0;
        Vector termList = new Vector();
        termList.add(term);
        for (; ; ) {
            term = parseValueSegment(separator, kind);
            if (term == null)
                return null;
            if ("(".equals(term.toString()))
                elNestDepth++;
            if (elNestDepth <= 0 && ")".equals(term.toString()))
                break;
            ch = skipSpaceAndComments();
            termList.add(term);
            // From the second term on, only ';', '}', '!' or end of input stop the loop here; ')'
            // is handled by the term checks above.
            if (ch == ';' || ch < 0 || ch == '}' || ch == '!') {
                break;
            }
            if (elNestDepth > 0 && ")".equals(term.toString()))
                elNestDepth--;

            // Space-separated terms have no separator to consume, so the loop goes straight to the
            // next term.
            if (separator == ' ')
                continue;
            // In ',' and '/' lists any other character ends the sequence and is left unread.
            if (ch == separator)
                readChar();
            else
                break;
        }
        CssValue[] terms = new CssValue[termList.size()];
        termList.copyInto(terms);
        // Several terms become a CssFunction carrying the separator; for example '1px 2px' gives
        // CssFunction(' ', [1px, 2px]).
        return new CssFunction(separator, terms);
    } // parseValueSequence

    /**
     * Without a valueFilter the value passes through unchanged. With one, !important values
     * wrapped in ValueWrapper go to evaluate and all others to resolve. The result may be null,
     * which drops the declaration, or a HashMap, which parseDeclarationList spreads over several
     * properties.
     */
    private Object filterValue(String name, Object value) {
        if (!(value instanceof CssValue)) {
            return value;
        }
        if (valueFilter != null) {
            if (value instanceof ValueWrapper) {
                value = valueFilter.evaluate(name, (CssValue) value);
            } else {
                value = valueFilter.resolve(name, (CssValue) value);
            }
        }
        return value;
    } // filterValue

    ////   Parsing and declaration blocks
    private void parseDeclarationList(CssRule handler) throws IOException, CssParseException {
        // Reads 'name: value' pairs separated by ';' into handler until a character that cannot
        // start a property name, such as '}', which is left unread. A '*' before a name is
        // consumed and ignored. A missing colon or a bad !important stops the whole list.
        for (; ; ) {
            int ch = skipSpaceAndComments();
            if (ch == '*') {
                readChar();
                markPosition(1);
                ch = readChar();
                resetPosition();
            }
            if (ch == ';') {
                readChar();
                continue;
            }
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '-' || ch == '_'
                    || ch == '\\' || ch >= 128) {
            } else {
                return;
            }
            // Names are lower-cased and interned, so the comparisons with 'font' and 'font-family'
            // below work whatever case was written.
            String name = readName().toLowerCase().intern();
            ch = skipSpaceAndComments();
            if (ch != ':') {
                reportError("property declaration error. missing colon.");
                return;
            }
            readChar();
            // font-family uses kind 1 so an unquoted family name may contain spaces. font uses
            // kind 2 so a leading comma is skipped. Every other property is read as a plain
            // comma-separated value.
            CssValue value = "font-family".equals(name) ? parseValueSequence(',', 1) : "font".equals(name) ? parseValueSequence(',', 2) : parseCommaSeparated();
            // A value that failed to parse is dropped, and the loop tries the next declaration
            // from the current position.
            if (value == null)
                continue;
            ch = skipSpaceAndComments();
            // '!' must be followed by 'important' in any case. The value is then wrapped in
            // ValueWrapper, which filterValue sends to evaluate.
            if (ch == '!') {
                readChar();
                skipSpaceAndComments();
                String ident = readName();
                if (ident == null) {
                    return;
                }
                if (!ident.toLowerCase().equals("important")) {
                    reportError("'important' expected");
                    return;
                } else
                    value = new ValueWrapper(value);
                ch = skipSpaceAndComments();
            }
            // The declaration is stored only when it ends at ';', '}', ')' or end of input;
            // otherwise it is discarded with 'semicolon expected'.
            if (ch == ';' || ch == '}' || ch < 0 || ch == ')') {
                if (ch < 0 && (name == null || value == null)) {
                    reportError("unexpected end of code");
                }
                Object filteredValue = filterValue(name, value);
                if (filteredValue != null)
                    if (filteredValue instanceof HashMap) {
                        for (Iterator i = ((HashMap) filteredValue).keySet().iterator(); i.hasNext(); ) {
                            String propertyName = (String) i.next();
                            handler.setProperty(propertyName, ((HashMap) filteredValue).get(propertyName));
                        }
                    } else
                        handler.setProperty(name, filteredValue);
            } else {
                reportError("semicolon expected");
            }
            // Only ';' is consumed and continues the list. Anything else ends it and is left for
            // the caller, such as parseBlock checking for '}'.
            if (ch == ';')
                readChar();
            else
                break;
        }
    } // parseDeclarationList

    //// Parsing selectors
    private Selector parseCompoundSelector() throws IOException, CssParseException {
        // Reads simple selectors written without whitespace, such as 'a.b#c[x]:hover', and folds
        // them to the left into CompoundSelector. Returns null when none is found, for example at
        // a combinator or ')'. Nothing after the last simple selector is consumed.
        int ch = skipSpaceAndComments();
        Selector current = null;
        for (; ; ) {
            Selector item = null;
            switch (ch) {
                case '*':
                    readChar();
                    item = new UniversalSelector();
                    break;
                case '.':
                    readChar();
                    String className = readName();
                    item = new ClassSelector(className);
                    break;
                case '#':
                    readChar();
                    String idName = readName();
                    item = new IdSelector(idName);
                    break;
                case '[':
                    readChar();
                    String namespacePrefix = null;
                    String valueNamespace = null;
                    String attributeName = null;
                    ch = skipSpaceAndComments();     // Attribute selectors
                    // '[|attr]' is reported as an error, but parsing goes on with a null attribute
                    // name. The '|' is then handled below as an empty prefix, which gives
                    // namespace ''.
                    if (ch == '|') {
                        reportError("invalid attribute selector");
                        attributeName = null;
                    } else {
                        attributeName = readName();
                        if (attributeName == null) {
                            reportError("invalid attribute selector");
                            return null;
                        } else
                            ch = skipSpaceAndComments();
                    }
                    // A '|' followed by '=' is the |= operator, not a namespace bar, so two
                    // characters are peeked before deciding.
                    if (ch == '|') {
                        markPosition(2);
                        readChar();
                        int afterBar = readChar();
                        resetPosition();

                        if (afterBar != '=') {
                            readChar();
                            namespacePrefix = attributeName;
                            attributeName = readName();
                            ch = skipSpaceAndComments();
                            if (namespacePrefix == null)
                                valueNamespace = "";
                            else {
                                // An undeclared prefix is reported and leaves valueNamespace null.
                                valueNamespace = (String) namespaces.get(namespacePrefix);
                                if (valueNamespace == null)
                                    reportError("undeclared prefix '" + namespacePrefix + "'");
                            }
                        }
                    }
                    if (ch == ']') {
                        readChar();
                        // '[attr]' with no operator tests presence only: operator '' and no value.
                        item = new AttributeSelector(namespacePrefix, valueNamespace, attributeName, "", null);
                        break;
                    } else if (ch == '=') {
                        readChar();
                        String op = "=";
                        // The value is any single term, so both quoted strings and bare keywords
                        // are accepted.
                        CssValue value = parseAnyTerm();
                        if (value == null)
                            return null;
                        if (skipSpaceAndComments() != ']') {
                            reportError("invalid attribute selector");
                            return null;
                        }
                        readChar();
                        item = new AttributeSelector(namespacePrefix, valueNamespace, attributeName, op, value);
                        break;
                    } else if (ch == '~' || ch == '|' || ch == '^' || ch == '$' || ch == '!' || ch == '*') {
                        // Two-character operators: the first character is consumed, then '=' must
                        // follow, and op is built from both, as in '^='.
                        readChar();
                        markPosition(1);
                        if (readChar() != '=') {
                            resetPosition();
                            reportError("invalid attribute selector");
                            return null;
                        }
                        String op = (char) ch + "=";
                        CssValue value = parseAnyTerm();
                        if (value == null)
                            return null;
                        if (skipSpaceAndComments() != ']') {
                            reportError("invalid attribute selector");
                            return null;
                        }
                        readChar();
                        item = new AttributeSelector(namespacePrefix, valueNamespace, attributeName, op, value);
                        break;
                    } else {
                        reportError("invalid attribute selector");
                        return null;
                    }
                case ':':
                    readChar();
                    // A second colon marks a pseudo-element, and spaces or comments are tolerated
                    // between the colons and the name.
                    boolean pseudoElement = skipSpaceAndComments() == ':';
                    if (pseudoElement) {
                        readChar();
                        skipSpaceAndComments();
                    }
                    String pseudoName = readName();
                    if (pseudoName == null) {
                        reportError("invalid pseudo-element name");
                        return null;
                    }
                    ch = skipSpaceAndComments(); // Check for parameter
                    if (ch == '(') {
                        readChar();
                        // These take a selector list, and the character after the list is consumed
                        // as the closing ')'.
                        if ("matches".equalsIgnoreCase(pseudoName) ||
                                "not".equalsIgnoreCase(pseudoName) ||
                                "except".equalsIgnoreCase(pseudoName)) {
                            Selector[] subSelectors = parseSelectorList();
                            if (subSelectors == null || subSelectors.length == 0) {
                                reportError("invalid :" + pseudoName + " pseudo-element parameters");
                                return null;
                            } else
                                readChar();
                            item = new FunctionalPseudoClassSelector(pseudoName, subSelectors);
                        } else {
                            // Other functional pseudo-classes take an an+b argument, passed on as
                            // the [a, b] pair from parseNthArgs, for example [2, 1] for 'odd'.
                            Integer[] pseudoParams = parseNthArgs();
                            if (pseudoParams == null) {
                                reportError("invalid :" + pseudoName + " pseudo-element parameters");
                                return null;
                            }
                            item = new PseudoClassSelector(pseudoName, pseudoParams);
                        }
                    } else {
                        pseudoName = pseudoName.toLowerCase();
                        // A double colon, or one of the four legacy pseudo-elements written with a
                        // single colon, becomes a PseudoClassSelector, like the dynamic states
                        // below. Other names become PseudoClassSelector.
                        if (pseudoElement || pseudoName.equals("first-line") || pseudoName.equals("first-letter")
                                || pseudoName.equals("before") || pseudoName.equals("after")) {
                            // PseudoClass is built both for pseudo-elements and for the dynamic
                            // states below. Only names in neither list become a
                            // PseudoClassSelector without parameters. Names are lower-cased first,
                            // so ':HOVER' counts as 'hover'.
                            item = new PseudoClass(pseudoName);
                        } else if (pseudoName.equals("hover")
                                || pseudoName.equals("active")
                                || pseudoName.equals("focus")
                                || pseudoName.equals("link")
                                || pseudoName.equals("visited")) {
                            item = new PseudoClass(pseudoName);
                        } else {
                            item = new PseudoClassSelector(pseudoName, null);
                        }
                    }
                    break;
                default:
                    // Type selector with an optional namespace. 'ns|e' looks up ns in namespaces,
                    // '|e' gives namespace '', and plain 'e' takes defaultNamespace, which may be
                    // null. An undeclared prefix is reported and leaves namespace null.
                    if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_' || ch == '-' || ch >= 128
                            || ch == '\\' || ch == '|') {
                        String namespace;
                        if (ch == '|') {
                            namespace = null;
                        } else {
                            namespace = readName();
                        }
                        // One character is read to test for '|', and it is put back when it is
                        // anything else.
                        markPosition(1);
                        ch = readChar();
                        String namespacePref = null;
                        String localName = namespace;
                        if (ch == '|') {
                            namespacePref = namespace;
                            localName = readName();
                            if (namespacePref == null)
                                namespace = "";
                            else {
                                namespace = (String) namespaces.get(namespacePref);
                                if (namespace == null)
                                    reportError("undeclared prefix '" + namespacePref + "'");
                            }
                        } else {
                            namespace = defaultNamespace;
                            resetPosition();
                        }
                        item = new QualifiedNameSelector(namespace, namespacePref, localName);
                    } else {
                        // Or other unknown character, e.g. a combinator
                    }
            }
            // Any character that starts no simple selector ends the compound, including
            // combinators like '~' and a ')'.
            if (item == null)
                break;
            if (current == null)
                current = item;
            else
                current = new CompoundSelector(current, item);
            // Peeks after each simple selector: whitespace, '{', '>', '+', ',' or end of input
            // ends the compound. So 'a.b c' gives CompoundSelector(a, .b) and leaves ' c' unread.
            markPosition(1);
            ch = readChar();
            resetPosition();
            if (ch < 0 || ch == '{' || ch == '>' || ch == '+' || ch == ','
                    || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f')
                break;
        }
        return current;
    } // parseCompoundSelector

    /**
     * Joins compound selectors with combinators. '+' gives AdjacentSelector, '>' gives
     * ChildSelector, '~' gives SiblingSelector, and whitespace gives DescendantSelector. Stops at
     * '{' or ',' without consuming it. A missing compound after an explicit combinator makes the
     * whole selector null.
     */
    private Selector parseComplexSelector() throws IOException, CssParseException {
        // Combinators nest to the left: 'a b > c' gives ChildSelector(DescendantSelector(a, b),
        // c).
        Selector current = parseCompoundSelector();
        for (; ; ) {
            int ch = skipSpaceAndComments();
            Selector item;
            switch (ch) {
                case '+':
                    readChar();
                    item = parseCompoundSelector();
                    if (item == null)
                        return null;
                    current = new AdjacentSelector(current, item);
                    break;
                case '>':
                    readChar();
                    item = parseCompoundSelector();
                    if (item == null)
                        return null;
                    current = new ChildSelector(current, item);
                    break;
                case '~':
                    readChar();
                    item = parseCompoundSelector();
                    if (item == null)
                        return null;
                    current = new SiblingSelector(current, item);
                    break;
                case '{':
                case ',':
                    return current;
                default:
                    // Whitespace was already skipped, so a compound found here is a descendant.
                    // Anything else, such as ')' or ';', ends the selector without being consumed.
                    item = parseCompoundSelector();
                    if (item == null)
                        return current;
                    current = new DescendantSelector(current, item);
                    break;
            }
        }
    } // parseComplexSelector

    /**
     * Reads comma-separated complex selectors and stops before the first character that is not a
     * comma. Any selector that fails, or end of input right after a selector, makes the whole list
     * null.
     */
    private Selector[] parseSelectorList() throws IOException, CssParseException {
        Vector selectors = new Vector();
        for (; ; ) {
            Selector selector = parseComplexSelector();
            if (selector == null)
                return null;
            selectors.add(selector);
            int ch = skipSpaceAndComments();
            if (ch < 0)
                return null;
            if (ch != ',') {
                if (selectors.size() == 0) {
                    return null;
                }
                Selector[] items = new Selector[selectors.size()];
                selectors.copyInto(items);
                return items;
            }
            readChar();
        }
    } // parseSelectorList

    ////   Style rules and style handler
    private Set parseMediaList() throws IOException {
        // Reads comma-separated media names, lower-cased, into a sorted set. A second name with no
        // comma before it stops the list and is left unread, and no names at all means 'all'. The
        // set is then filtered in sorted order: unwanted names are removed until the first wanted
        // one, which returns the set with the remaining names kept. Example with only screen
        // wanted: {print, screen, tv} loses print and returns {screen, tv}. Gives null when
        // nothing is wanted or input ends.
        TreeSet types = new TreeSet();
        boolean expectName = true;
        for (; ; ) {
            int ch = skipSpaceAndComments();
            if (ch < 0)
                return null;
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_' || ch == '-'
                    || ch == '\\' || ch >= 128) {
                if (expectName) {
                    expectName = false;
                    String mediumName = readName();
                    if (mediumName == null) {
                        return null;
                    }
                    types.add(mediumName.toLowerCase());
                    continue;
                }
            } else if (ch == ',' && !expectName) {
                expectName = true;
                readChar();
                continue;
            }
            break;
        }
        if (types.size() == 0)
            types.add("all");
        for (Iterator i = types.iterator(); i.hasNext(); ) {
            String medium = (String) i.next();
            if (medium.equalsIgnoreCase("all") || medium.equalsIgnoreCase("pdf"))
                return types;
            else if (screenMedia && medium.equalsIgnoreCase("screen"))
                return types;
            else if (printMedia && medium.equalsIgnoreCase("print"))
                return types;
            else
                i.remove();
        }
        if (types.size() == 0)
            return null;
        return types;
    } // parseMediaList

    /**
     * The rule is added only when a '{' block follows; otherwise parseBlock has already skipped
     * ahead.
     */
    private void parseFontFace(StyleSheet handler) throws IOException, CssParseException {
        FontFaceRule rule = new FontFaceRule();
        if (parseBlock(rule))
            handler.addRule(rule);
    } // parseFontFace

    private void parseNamespace(StyleSheet handler) throws IOException, CssParseException {
        CssValue prefix = parseAnyTerm();
        if (prefix == null) {
            reportError("namespace rule syntax error");
            skipBlock(false);
            return;
        }
        CssValue namespace;
        if (skipSpaceAndComments() == ';') {
            namespace = prefix;
            prefix = null;
        } else {
            namespace = parseAnyTerm();
            if (namespace == null || !(prefix instanceof CssKeyword)) {
                reportError("namespace rule syntax error");
                skipBlock(false);
                return;
            }
            if (skipSpaceAndComments() != ';') {
                reportError("semicolon expected");
                skipBlock(false);
                return;
            }
        }
        readChar();
        String url;
        if (namespace instanceof StringTerm) {
            url = namespace.toString();
        } else if (namespace instanceof UrlValue) {
            url = ((UrlValue) namespace).getValue();
        } else {
            // The ';' has already been consumed here, so nothing needs to be skipped.
            reportError("namespace rule syntax error");
            return;
        }
        String prefixName;
        if (prefix == null) {
            defaultNamespace = url;
            prefixName = null;
        } else {
            prefixName = prefix.toString();
            namespaces.put(prefixName, url);
        }
        handler.addRule(new NamespaceRule(prefixName, url));
    } // parseNamespace

    /**
     * Accepts a string or url() target followed by optional media names; any other target is
     * skipped to the next ';' or block. The ImportRule gets a null medium list when no wanted
     * medium was named.
     */
    private void parseImport(StyleSheet handler) throws IOException, CssParseException {
        CssValue term = parseAnyTerm();
        String url;
        if (term instanceof StringTerm)
            url = term.toString();
        else if (term instanceof UrlValue)
            url = ((UrlValue) term).getValue();
        else {
            skipBlock(false);
            return;
        }
        Set mediumList = parseMediaList();
        int ch = skipSpaceAndComments();
        if (ch == ';')
            readChar();
        else if (ch >= 0)
            skipBlock(false);
        handler.addRule(new ImportRule(url, mediumList));
    } // parseImport

    /**
     * Returns the raw text before the next '{', or before a '/' that opens no comment; neither is
     * consumed. Comments are dropped, and all other characters, spaces included, are kept.
     */
    private String readPreludeText() throws IOException {
        StringBuilder rule = new StringBuilder();
        reading:
        for (; ; ) {
            markPosition(1);
            int ch = readChar();
            if (ch < 0) {
                break reading;
            }
            if (ch == '/') {
                resetPosition();
                markPosition(2);
                readChar();
                if (readChar() == '*') {
                    skipComment();
                } else {
                    resetPosition();
                    break reading;
                }
            } else if (ch == '{') {
                resetPosition();
                break reading;
            } else
                rule.append((char) ch);
        }
        return rule.toString();
    } // readPreludeText

    private boolean matchesMedia() throws IOException {
        String query = readPreludeText();
        String[] mediaTypes = new String[10];
        mediaTypes[0] = "all";
        mediaTypes[1] = "pdf";
        mediaTypes[2] = screenMedia ? "screen" : null;
        mediaTypes[3] = printMedia ? "print" : null;
        return MediaQueryMatcher.matchesMedia(query,
                mediaTypes,
                mediaWidth,
                lenient);
    } // matchesMedia

    private void parseMedia(StyleSheet handler) throws IOException, CssParseException {
        if (!matchesMedia()) {
            skipBlock(false);
            return;
        }
        int ch = skipToBlockStart();
        if (ch == '{')
            readChar();
        for (; ; ) {
            ch = skipSpaceAndComments();
            if (ch == '}') {
                readChar();
                break;
            }
            Selector[] selectors = parseSelectorList();
            if (selectors != null) {
                StyleRule rule = new StyleRule(selectors);
                if (parseBlock(rule))
                    handler.addRule(rule);
            } else {
                // Recovery from a failed selector list: one character is consumed, and if it was
                // '{' the block it opens is skipped; otherwise the skip runs through the next ';'
                // or block.
                ch = readChar();
                if (ch < 0)
                    break;
                skipBlock(ch == '{');
            }
        }
    } // parseMedia

    private void parsePage(StyleSheet handler) throws IOException, CssParseException {
        String name = null;
        int ch = skipSpaceAndComments();
        if (ch < 0)
            return;
        if (ch == ':') {
            readChar();
            markPosition(1);
            ch = readChar();
            resetPosition();
            if (ch < 0)
                return;
            if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ch == '_' || ch == '-'
                    || ch == '\\' || ch >= 128) {
                String ident = readName();
                if (ident == null)
                    return;
                name = ident.toLowerCase();
            }
        }
        PageRule rule = new PageRule(name);
        if (parseBlock(rule))
            handler.addRule(rule);
    } // parsePage

    /**
     * Returns false only when no '{' follows, after skipping to the next ';' or block. Otherwise
     * it returns true, even if declarations had errors or input ended before '}'. Leftover content
     * before '}' is reported and skipped to the matching brace.
     */
    private boolean parseBlock(CssRule handler) throws IOException, CssParseException {
        int ch = skipSpaceAndComments();
        if (ch != '{') {
            skipBlock(false);
            return false;
        }
        readChar();
        parseDeclarationList(handler);
        ch = skipSpaceAndComments();
        if (ch < 0)
            return true;
        if (ch != '}') {
            reportError("closing brace expected");
            skipBlock(true);
        } else {
            readChar();
        }
        return true;
    } // parseBlock

    /**
     * Parses a bare declaration list without braces, for example 'color: red; margin: 0'. An
     * IOException is printed, and the declarations read so far are returned.
     */
    public Declarations parseStyle(String code) throws CssParseException {
        Declarations result = new Declarations();
        try {
            line = 1;
            if (errors != null)
                errors.clear();
            reader = new StringReader(code);
            parseDeclarationList(result);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    } // parseStyle

    /**
     * Parses one standalone value with kind 99. Errors go to the error list, and null comes back
     * when the value fails.
     */
    public CssValue parseValue(String s) throws CssParseException {
        try {
            line = 1;
            if (errors != null)
                errors.clear();
            reader = new StringReader(s);
            return parseAllValues();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    } // parseValue

    public StyleSheet parseStylesheet(Reader in) throws IOException, CssParseException {
        StyleSheet result = new StyleSheet();
        parseStylesheetInto(in, result);
        return result;
    } // parseStyleSheet

    public StyleSheet parseStylesheetStream(InputStream in) throws IOException, CssParseException {
        StyleSheet result = new StyleSheet();
        parseStylesheetStreamInto(in, result);
        return result;
    } // parseStyleSheetStream

    /**
     * Reader entry point; namespaces and defaultNamespace from earlier parses are not reset.
     */
    public void parseStylesheetInto(Reader in, StyleSheet result) throws IOException, CssParseException {
        initReader(in);
        parseRules(result);
    } // parseStylesheetInto

    /**
     * Byte entry point; initFromStream chooses the charset before any rule is read.
     */
    public void parseStylesheetStreamInto(InputStream in, StyleSheet result) throws IOException, CssParseException {
        initFromStream(in);
        parseRules(result);
    } // parseStylesheetStreamInto

    private void parseRules(StyleSheet result) throws IOException, CssParseException {
        // @import is accepted only while this is true. It turns false at the first at-rule other
        // than @import or @charset, or at the first style rule.
        boolean mayHaveImport = true;
        for (; ; ) {
            int ch = skipSpaceAndComments();
            // Taken after the leading space, so errors for an at-rule point to the line where it
            // starts.
            int startLine = line;
            if (ch < 0) {
                break;
            }
            if (ch == '@') { // At-rule
                readChar();
                markPosition(1);
                ch = readChar();
                resetPosition();
                if (ch < 0) {
                    break;
                } else if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')
                        || ch == '_' || ch == '-' || ch == '\\' || ch >= 128) {
                } else {
                    // An '@' not followed by a name is skipped to the next ';' or block.
                    skipBlock(false);
                    continue;
                }
                String name = readName();
                if (name == null)
                    break;
                name = name.toLowerCase();
                if (name.equals("import")) {
                    if (mayHaveImport)
                        parseImport(result);
                    else
                        addError(startLine, "import not allowed here");
                } else if (name.equals("media")) {
                    parseMedia(result);
                } else if (name.equals("page")) {
                    parsePage(result);
                } else if (name.equals("namespace")) {
                    parseNamespace(result);
                } else if (name.equals("font-face")) {
                    parseFontFace(result);
                } else if (name.equals("charset")) {
                    // A charset rule in the text is skipped; only initFromStream reads one, and
                    // only for byte input.
                    skipBlock(false);
                } else {
                    addError(startLine, "unknown @ rule '" + name + "'");
                    skipBlock(false);
                }
                if (mayHaveImport && !name.equals("import") && !name.equals("charset"))
                    mayHaveImport = false;
            } else if (ch == ',' || ch == ';') {
                reportError("unexpected character '" + ((char) ch) + "'");
                readChar();
            } else if (ch == '<') {
                // '<!--' is passed over like whitespace. Any other '<' is reported and dropped,
                // and the characters peeked after it are read again.
                readChar();
                markPosition(3);
                if (readChar() != '!' || readChar() != '-' || readChar() != '-') {
                    reportError("unexpected character '<'");
                    resetPosition();
                }
            } else if (ch == '-') {
                // A '-' may begin '-->', which is passed over, or a selector such as '-x-foo';
                // three characters are peeked to tell them apart.
                markPosition(3);
                readChar();
                if (readChar() == '-' && readChar() == '>') {
                    continue;
                }
                resetPosition();
                mayHaveImport = false;
                Selector[] selectorGroup = parseSelectorList();
                if (selectorGroup != null) {
                    StyleRule rule = new StyleRule(selectorGroup);
                    if (parseBlock(rule)) {
                        result.addRule(rule);
                    }
                } else {
                    // One character is consumed first, so a '{' opening a block with a bad
                    // selector makes skipBlock start inside that block.
                    ch = readChar();
                    if (ch < 0)
                        break;
                    skipBlock(ch == '{');
                }
            } else {
                mayHaveImport = false;
                Selector[] selectorGroup = parseSelectorList();
                if (selectorGroup != null) {
                    StyleRule rule = new StyleRule(selectorGroup);
                    if (parseBlock(rule)) {
                        result.addRule(rule);
                    }
                } else {
                    ch = readChar();
                    if (ch < 0)
                        break;
                    skipBlock(ch == '{');
                }
            }
        }
    } // parseRules

    public void clearErrors() {
        if (errors == null)
            return;
        errors.clear();
    } // clearErrors

    /**
     * Returns null when no error has been recorded on this instance yet.
     */
    public Iterator getErrorIterator() {
        if (errors == null)
            return null;
        return errors.iterator();
    } // getErrorIterator

    /**
     * Base given to UrlValue objects built by later parses; url() ignores it when a urlFactory is
     * set.
     */
    public void setBaseUrl(URL url) {
        baseUrl = url;
    } // setBaseUrl

    public void setMediaWidth(int width) {
        mediaWidth = width;
    } // setMediaWidth

}
