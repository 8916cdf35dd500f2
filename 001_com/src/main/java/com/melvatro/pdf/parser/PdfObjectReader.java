/*
 * Turns lexer tokens into PDF objects using a two-token window, current and next, which together
 * recognise indirect references, streams and inline images. readObject dispatches on current to
 * build arrays, dictionaries, "n g R" references, numbers and strings, recursing for nested
 * values. Strings are decrypted when a decryptor is given. A dictionary followed by "stream" has
 * its data cut out of the lexer's byte stream by readStream or readInlineImage. That data is then
 * decrypted before applyFilters decodes it. The constructor fills both tokens, so readObject can
 * be called straight away.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PageBuilder;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfConstant;
import com.melvatro.pdf.parser.obj.PdfDictLike;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNull;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.Ascii85Filter;
import com.melvatro.pdf.parser.stream.BaseStream;
import com.melvatro.pdf.parser.stream.FlateFilter;
import com.melvatro.pdf.parser.stream.PdfEmptyStream;
import com.melvatro.pdf.parser.stream.PredictorFilter;

public class PdfObjectReader {
    public PdfCharClass lexer;
    /**
     * next is the lookahead that spots a trailing "R" or "stream" while current is still on the
     * preceding token.
     */
    public PdfObject current, next;
    /**
     * When false, a dictionary followed by "stream" is returned as a plain dictionary and its data
     * is not read.
     */
    public boolean parseStreams;
    private PdfReader reader;

    public PdfObjectReader(PdfCharClass lexer, boolean parseStreams, PdfReader reader) throws PdfParseException {
        this.lexer = lexer;
        this.parseStreams = parseStreams;
        this.reader = reader;
        readTokens();
    }

    void readTokens() throws PdfParseException {
        current = lexer.nextToken();
        next = lexer.nextToken();
    }

    /**
     * A null value matches any keyword.
     */
    public static boolean isKeyword(Object o, String value) {
        return (o instanceof PdfKeyword
                && (value == null || value.equals(((PdfKeyword) o).value)));
    }

    /**
     * After ID no further token is pulled, because raw image bytes follow it; next stays null
     * until readInlineImage sets it to EI.
     */
    void advance() throws PdfParseException {
        if (next == PdfKeyword.keyword("ID")) {
            current = next;
            next = null;
        } else {
            current = next;
            next = lexer.nextToken();
        }
    }

    public PdfObject readObject() throws PdfParseException {
        return readObject(null);
    }

    /**
     * Every branch ends with current on the first token after the object just read, so nested
     * calls can be chained.
     */
    public PdfObject readObject(PdfSecurity.Decryptor decryptor) throws PdfParseException {
        if (current == PdfKeyword.keyword("BI")) {
            advance();
            return readInlineImage(decryptor);

        } else if (current == PdfKeyword.keyword("[")) {
            advance();
            PdfArray array = new PdfArray(reader);
            // The loop stops at "]" or EOF, and EOF then raises an exception instead of returning
            // a partial array.
            while (current != PdfKeyword.keyword("]") && current != PdfConstant.EOF) {
                array.add(readObject(decryptor));
            }
            if (current == PdfConstant.EOF)
                throw new PdfParseException("end of file inside array");
            advance();
            return array;

        } else if (current == PdfKeyword.keyword("<<")) {
            advance();
            PdfDictionary dict = new PdfDictionary(reader);
            while (current != PdfKeyword.keyword(">>") && current != PdfConstant.EOF) {
                // type 4 is a name object
                if ((current).type() != 4) {
                    // A key that is not a name is dropped with a warning and parsing goes on with
                    // the next token.
                    PdfLog.warn("Malformed dictionary, key must be a name object");
                    advance();
                } else {
                    String key = null;
                    try {
                        key = ((PdfName) current).getValue();
                        advance();
                        if (current == PdfConstant.EOF) break;
                        dict.put(key, readObject(decryptor));
                    } catch (Exception e) {
                        // A value that fails to parse is logged and left out of the dictionary.
                        PdfLog.error("Corrupted dictionary entry /" + key);
                    }
                }
            }
            if (current == PdfConstant.EOF)
                throw new PdfParseException("end of file inside dictionary");

            // current is still ">>" here, so the lookahead decides whether stream data follows.
            if (next == PdfKeyword.keyword("stream")) {
                return parseStreams ? readStream(dict, decryptor) : dict;
            } else {
                PdfBaseObject val = dict.get("Type");
                // The name's string form includes the slash, so only /Page dictionaries are
                // wrapped.
                if (val != null && val.type() == 4 && "/Page".equals(val.toString()))
                    dict = new PageBuilder(dict);
                // This moves past ">>", and an "endobj" right after it is consumed too.
                advance();
                if (current instanceof PdfKeyword && "endobj".equals(current.toString())) {
                    advance();
                }
                return dict;
            }

        } else if ((current).type() == 7) {
            // type 7 is a number; "n g R" forms an indirect reference
            PdfNumber num = (PdfNumber) current;
            advance();
            // For "12 0 R", current is 0 and next is R after the first advance; the two advances
            // below skip 0 and R. Otherwise the plain number is returned and the token after it
            // stays current.
            if ((current).type() == 7 && next == PdfKeyword.keyword("R")) {
                PdfReference ref = new PdfReference(reader.getObjectRef(num.value,
                        ((PdfNumber) current).value), reader);
                advance();
                advance();
                return ref;
            } else {
                return num;
            }

        } else if ((current).type() == 3) {
            // type 3 is a string
            PdfString str = (PdfString) current;
            advance();
            if (decryptor != null) {
                byte[] decrypted = decryptor.decrypt(str.getBytes());
                str = new PdfString(decrypted, false);
            }
            return str;

        } else {
            PdfObject tmp = current;
            advance();
            return tmp;
        }
    }

    /**
     * Reads key/value pairs up to the ID keyword, then finds the end of the raw image data with a
     * byte-level scan.
     */
    public PdfStream readInlineImage(PdfSecurity.Decryptor decryptor) throws PdfParseException {
        BaseStream baseStream = lexer.stream;
        PdfDictionary dict = new PdfDictionary(reader);
        while (true) {
            if (current == PdfKeyword.keyword("ID") || current == PdfConstant.EOF) {
                break;
            } else if (current.type() != 4) {
                throw new PdfParseException("dictionary key must be a name object: " + current);
            }
            String key = ((PdfName) current).getValue();
            advance();
            if (current == PdfConstant.EOF) {
                break;
            }
            dict.put(key, readObject(decryptor));
        }
        // The data starts at the stream's current position, because advance stopped pulling tokens
        // at ID.
        int pos = baseStream.position;
        // States: 0 is no match, 2 follows E, 3 follows EI, and 4 is EI followed by whitespace and
        // text-like bytes, which ends the scan.
        int state = 0;
        int ch;
        // look for "EI" followed by whitespace and plain text bytes
        while (state != 4 && (ch = baseStream.read()) != -1) {
            switch (ch) {
                case 10:
                case 13:
                case 32:
                    // The five bytes after whitespace are checked and then put back; a non-text
                    // byte means EI was inside the binary data.
                    int mark = baseStream.position;
                    byte[] following = baseStream.readBytes(5);
                    baseStream.position = mark;
                    for (byte b : following) {
                        if (b != 10 && b != 13 && (b < 32 || b > 127)) {
                            state = 0;
                            break;
                        }
                    }
                    // Only a whitespace byte after a full EI, with valid following bytes, reaches
                    // state 4; any other whitespace resets the match.
                    state = state == 3 ? 4 : 0;
                    continue;
                case 69:
                    state = 2;
                    continue;
                case 73:
                    state = state == 2 ? 3 : 0;
                    continue;
                default:
                    state = 0;
                    continue;
            }
        }
        // Position has passed EI and the whitespace after it; subtracting 4 gives where the data
        // is taken to end.
        int end = baseStream.position - 4;
        int length = end - pos;
        BaseStream stream = baseStream.subStream(pos, length, dict);
        if (decryptor != null) {
            stream = decryptor.decrypt(stream);
        }
        stream = applyFilters(stream, dict, length);
        stream.params = dict;
        // With EI put into next, advance makes EI current and pulls the next token from just after
        // the scanned whitespace.
        next = PdfKeyword.keyword("EI");
        advance();
        return new PdfStream(dict, stream);
    }

    /**
     * Any failure while resolving gives null, which callers treat as a missing value.
     */
    public PdfObject resolveReference(PdfBaseObject object) {
        try {
            // type 2 is an indirect reference
            return object.type() == 2 ? reader.resolve((PdfReference) object) : object;
        } catch (Exception err) {
            return null;
        }
    }

    public PdfStream readStream(PdfDictionary dict, PdfSecurity.Decryptor decryptor) throws PdfParseException {
        BaseStream baseStream = lexer.stream;
        lexer.skipEol();
        int pos = baseStream.position - 1;
        PdfObject obj = resolveReference(dict.get("Length"));
        // A missing or non-numeric Length becomes 0, which sends the reader to the endstream scan
        // unless endstream follows immediately.
        if (obj == null || obj.type() != 7) {
            PdfLog.warn("Bad length=" + obj + " attribute in stream");
            obj = new PdfNumber(0);
        }
        PdfNumber length = (PdfNumber) obj;
        // The lexer jumps past the declared data, and the two advances refill current and next
        // there; if current is endstream, Length is trusted.
        baseStream.position = pos + length.value;
        lexer.resync();
        advance();
        advance();
        if (current != PdfKeyword.keyword("endstream")) {
            // Otherwise the data is rescanned from its start in 2048-byte chunks, looking for the
            // bytes of "endstream".
            baseStream.position = pos;
            int nextTest = 2048;
            final int eol = 9;
            // ASCII codes of "endstream"
            int[] eols = {101, 110, 100, 115, 116, 114, 101, 97, 109};
            int tries = 0;
            boolean found = false;
            scan:
            while (baseStream.position < baseStream.end) {
                int start = baseStream.position;
                byte[] buffer = baseStream.readBytes(nextTest);
                // The whole chunk is tested; the last eol bytes are tested again in the next chunk,
                // so a match across a chunk edge is found there.
                int max = buffer.length - eol;
                // A chunk of 9 bytes or fewer ends the scan, which then reports missing endstream.
                if (max <= 0) break scan;
                for (int i = 0, eolp = 0; ; ++i) {
                    if (i < buffer.length) {
                        if (buffer[i] != eols[eolp]) {
                            // On a mismatch, i goes back over the partly matched bytes, and the
                            // loop's ++i restarts the match one byte after where it began.
                            i -= eolp;
                            eolp = 0;
                            continue;
                        }
                        if (++eolp < eol) continue;
                        found = true;
                    }
                    if (found) {
                        // i is the index of the final m, so i - 9 is the byte before "endstream".
                        // For "ABC\nendstream", m is at 12 and the length becomes 3, which
                        // excludes the newline.
                        tries += i - eol;
                        baseStream.position = start + i - eol;
                        break scan;
                    }
                    // Without a match, the next chunk starts max bytes further on and max is added
                    // to the running length.
                    tries += max;
                    baseStream.position = start + max;
                    break;
                }
            }
            if (!found) {
                throw new PdfParseException("missing endstream");
            } else {
                // The scanned byte count replaces the bad Length, and the lexer is resynced to
                // refill the tokens at endstream.
                length = new PdfNumber(tries);
                lexer.resync();
                advance();
                advance();
            }
        }
        // This moves past endstream.
        advance();
        // Decryption runs on the raw bytes before any filter is applied.
        BaseStream stream = baseStream.subStream(pos, length.value, dict);
        if (decryptor != null) {
            stream = decryptor.decrypt(stream);
        }
        stream = applyFilters(stream, dict, length.value);
        stream.params = dict;
        return new PdfStream(dict, stream);
    }

    /**
     * Filter and DecodeParms can each be a single name and dictionary or parallel arrays; F and DP
     * are the short forms that are also accepted.
     */
    public BaseStream applyFilters(BaseStream stream, PdfDictLike params, int length) throws PdfParseException {
        PdfObject filter = resolveReference(params.getFirstOf("Filter", "F"));
        PdfObject parms = resolveReference(params.getFirstOf("DecodeParms", "DP"));
        if (filter != null && filter.type() == 4) {
            return applyFilter(stream, ((PdfName) filter).getValue(), length, (PdfDictLike) parms);
        } else if (filter != null && filter.type() == 9) {
            // type 9 is an array of filters
            PdfBaseObject[] filters = ((PdfArray) filter).getItems();
            PdfArray arr = (parms == null || parms.type() != 9) ? null : (PdfArray) parms;
            int count = filters.length;
            for (int ix = 0; ix < count; ++ix) {
                PdfBaseObject f = filters[ix];
                if (f.type() != 4) {
                    throw new PdfParseException("bad filter name: " + f);
                }
                PdfObject p = null;
                if ((arr != null) && (arr.size() > ix)) {
                    p = arr.get(ix);
                    // A null entry in the parameter array means that filter has no parameters.
                    if (p instanceof PdfNull) {
                        p = null;
                    }
                }

                if (p != null) {
                    p = resolveReference((PdfBaseObject) p);
                }
                stream = applyFilter(stream, ((PdfName) f).getValue(), length, (PdfDictLike) p);
                // Length is passed only to the first filter; later filters get -1, meaning unknown.
                length = -1;
            }
        }
        return stream;
    }

    /**
     * Only FlateDecode and ASCII85Decode, in full or short form, are decoded; any other name
     * returns the stream unchanged.
     */
    public BaseStream applyFilter(BaseStream stream, String name, int length, PdfDictLike parms) {
        // A length of 0 gives an empty stream whatever the filter is.
        if (length == 0) {
            return new PdfEmptyStream();
        }
        if ("FlateDecode".equals(name) || "Fl".equals(name)) {
            if (parms != null) {
                try {
                    // With DecodeParms, flate output goes through the predictor; a failure prints
                    // the stack trace and returns the inflated stream alone.
                    return new PredictorFilter(new FlateFilter(stream), parms);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return new FlateFilter(stream);
                }
            } else {
                return new FlateFilter(stream);
            }
        } else if ("ASCII85Decode".equals(name) || "A85".equals(name)) {
            return new Ascii85Filter(stream);
        }
        return stream;
    }
}
