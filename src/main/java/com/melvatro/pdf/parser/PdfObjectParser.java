package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PageWriter;
import com.melvatro.pdf.encryption.CipherEngine;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfConstant;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNull;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.RawStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.Ascii85Filter;
import com.melvatro.pdf.parser.stream.DelegatingFilter;
import com.melvatro.pdf.parser.stream.PdfInputStream;
import com.melvatro.pdf.parser.stream.EmptyStream;
import com.melvatro.pdf.parser.stream.FlateDecodeStream;
import com.melvatro.pdf.parser.stream.PredictorFilter;

public class PdfObjectParser {
    public PdfLexer lexer;
    public PdfObject2 token;
    public PdfObject2 lookahead;
    public boolean        readStreams;
    private CrossRefTable   objectResolver;

    /**
     * Reads two tokens up front, so that token and lookahead are both filled before the
     * first parseObject call.
     */
    public PdfObjectParser(PdfLexer lexer, boolean readStreams, CrossRefTable objectStore) throws PdfParseException {
        this.lexer = lexer;
        this.readStreams = readStreams;
        this.objectResolver = objectStore;
        primeTokens();
    }

    void primeTokens() throws PdfParseException {
        token = lexer.readToken();
        lookahead = lexer.readToken();
    }

    public static boolean isKeyword(Object obj, String expectedValue) {
        return obj instanceof PdfKeyword
                && (expectedValue == null || expectedValue.equals(((PdfKeyword) obj).text));
    }

    /**
     * Advances the two-token window by one. After the ID keyword, the lexer is not asked for
     * another token, because raw inline-image bytes follow and must not be tokenized. lookahead
     * stays null until parseInlineImage sets it.
     */
    void shiftTokens() throws PdfParseException {
        if (lookahead == PdfKeyword.get("ID")) {
            token = lookahead;
            lookahead = null;
        } else {
            token = lookahead;
            lookahead = lexer.readToken();
        }
    }

    public PdfObject2 nextObject() throws PdfParseException {
        return nextObject(null);
    }

    /**
     * Parses one object whose strings and streams are decrypted with the cipher of object num,
     * generation gen.
     */
    public PdfObject2 parseEncrypted(int num, int gen) throws PdfParseException {
        return nextObject(objectResolver.decryptor.getCipher(num, gen));
    }

    /**
     * Parses one object starting at token and leaves token on the first token after
     * it. Strings found inside the object are decrypted with the decryptor when it is not null.
     */
    public PdfObject2 nextObject(CipherEngine decryptor) throws PdfParseException {
        if (token == PdfKeyword.get("BI")) {
            shiftTokens();
            return parseInlineImage(decryptor);
        } else if (token == PdfKeyword.get("[")) {
            shiftTokens();

            PdfArray array = new PdfArray(objectResolver);
            while (token != PdfKeyword.get("]") && token != PdfConstant.INSTANCE) {
                PdfObject2 obj = nextObject(decryptor);
                array.addItem(obj);
            }
            if (token == PdfConstant.INSTANCE) {
                throw new PdfParseException("end of file inside array");
            }
            shiftTokens();
            return array;
        } else if (token == PdfKeyword.get("<<")) {
            shiftTokens();

            PdfDictionary2 dictionary = new PdfDictionary2(objectResolver);
            String key;

            while (token != PdfKeyword.get(">>") && token != PdfConstant.INSTANCE) {
                // A non-name key is skipped one token at a time rather than aborting the dictionary.
                if (token.getType() != PdfObject2.TYPE_NAME) {
                    ParserUtil.warn("Malformed dictionary, key must be a name object");
                    shiftTokens();
                    continue;
                }
                key = null;
                try {
                    key = ((PdfName) token).getValue();
                    shiftTokens();
                    if (token == PdfConstant.INSTANCE) {
                        break;
                    }
                    PdfObject2 value = nextObject(decryptor);
                    dictionary.put(key, value);
                } catch (Exception e1) {
                    ParserUtil.logError("Corrupted dictionary entry /" + key);
                }
            }
            if (token == PdfConstant.INSTANCE) {
                throw new PdfParseException("end of file inside dictionary");
            }
            // The stream keyword is detected through the lookahead while token is still
            // ">>". parseStream relies on the lexer position being just past that keyword.
            if (lookahead == PdfKeyword.get("stream")) {
                if (readStreams) {
                    return parseStream(dictionary, decryptor);
                }
                return dictionary;
            } else {
                PdfObject type = dictionary.get("Type");
                if (type != null && type.getType() == PdfObject2.TYPE_NAME
                        && "/Page".equals(type.toString())) {
                    dictionary = new PageWriter(dictionary);
                }
                shiftTokens();
                // tolerate an "endobj" keyword directly after the dictionary
                if ((token instanceof PdfKeyword) && "endobj".equals(token.toString())) {
                    shiftTokens();
                }
                return dictionary;
            }
        } else if (token.getType() == PdfObject2.TYPE_NUMBER) {
            PdfNumber num1 = (PdfNumber) token;
            shiftTokens();
            if (token.getType() == PdfObject2.TYPE_NUMBER
                    && lookahead == PdfKeyword.get("R")) {
                PdfReference ref = new PdfReference(
                        objectResolver.getReference(num1.value, ((PdfNumber) token).value),
                        objectResolver);
                // Two shifts step over the generation number and the R keyword.
                shiftTokens();
                shiftTokens();
                return ref;
            } else {
                return num1;
            }
        } else if (token.getType() == PdfObject2.TYPE_STRING) {
            PdfString s = (PdfString) token;
            shiftTokens();
            if (decryptor != null) {
                byte[] bs = decryptor.decrypt(s.getBytes());
                s = new PdfString(bs, false);
            }
            return s;
        } else {
            PdfObject2 tmp = token;
            shiftTokens();
            return tmp;
        }
    }

    public RawStream parseInlineImage(CipherEngine decryptor) throws PdfParseException {
        PdfInputStream stream = lexer.stream;
        PdfDictionary2 dictionary = new PdfDictionary2(objectResolver);
        String key;
        while (token != PdfKeyword.get("ID") && token != PdfConstant.INSTANCE) {
            if (token.getType() != PdfObject2.TYPE_NAME) {
                throw new PdfParseException("dictionary key must be a name object: " + token);
            }
            key = ((PdfName) token).getValue();
            shiftTokens();
            if (token == PdfConstant.INSTANCE) {
                break;
            }
            PdfObject2 value = nextObject(decryptor);
            dictionary.put(key, value);
        }

        int a = stream.position;
        int state = 0;
        int c;
        while (state != 4 && (c = stream.read()) != -1) {
            switch (c) {
                case 10:
                case 13:
                case 32:
                    // "EI" plus whitespace ends the image only if the following bytes look like text
                    byte[] tmp = stream.peek(5);
                    for (byte t : tmp) {
                        if (t != 10 && t != 13
                                && (t < 0x20 || t > 0x7f)) {
                            state = 0;
                            break;
                        }
                    }
                    state = (state == 3) ? 4 : 0;
                    break;
                case 0x45:
                    state = 2;
                    break;
                case 0x49:
                    state = (state == 2) ? 3 : 0;
                    break;
                default:
                    state = 0;
            }
        }

        // exclude the trailing "EI" marker and the whitespace around it
        int b = stream.position;
        int length = b - 4 - a;
        PdfInputStream subStream = stream.subStream(a, length, dictionary);

        if (decryptor != null) {
            subStream = new DelegatingFilter(subStream, decryptor);
        }

        subStream = applyFilters(subStream, dictionary, length);
        subStream.params = dictionary;

        // Pretends the lexer just produced EI, so one shift makes EI current and refills the
        // lookahead from the bytes after the image.
        lookahead = PdfKeyword.get("EI");
        shiftTokens();

        return new RawStream(dictionary, subStream);
    }

    /**
     * A type 2 item is an indirect reference and is resolved through the object store. Any failure
     * during resolution yields null instead of an exception.
     */
    public PdfObject2 resolve(PdfObject2 item) {
        try {
            if (item.getType() == PdfObject2.TYPE_REFERENCE) {
                return objectResolver.resolve((PdfReference) item);
            }
            return item;
        } catch (Exception e1) {
            return null;
        }
    }

    public RawStream parseStream(PdfDictionary2 dictionary, CipherEngine decryptor) throws PdfParseException {
        PdfInputStream stream = lexer.stream;
        lexer.skipEndOfLine();
        int streamStart = stream.position - 1;
        PdfObject2 lengthObj = resolve(dictionary.get("Length"));
        if (lengthObj == null || lengthObj.getType() != PdfObject2.TYPE_NUMBER) {
            ParserUtil.warn("Bad length=" + lengthObj + " attribute in stream");
            lengthObj = new PdfNumber(0);
        }
        PdfNumber length = (PdfNumber) lengthObj;
        // The length must fit between streamStart and the end of the buffer. A missing,
        // non-numeric, negative or oversized Length falls back to 0, which forces the endstream
        // scan below.
        if (length.value < 0 || length.value > stream.end - streamStart) {
            ParserUtil.warn("Bad length=" + lengthObj + " attribute in stream");
            length = new PdfNumber(0);
        }
        stream.position = streamStart + length.value;
        // After moving the position by hand, the lexer is resynced and both lookahead tokens are
        // refilled. token should then be endstream if Length was right.
        lexer.resync();
        shiftTokens();
        shiftTokens();
        if (token != PdfKeyword.get("endstream")) {
            // the declared length is wrong: scan forward for the endstream keyword
            stream.position = streamStart;
            final int chunkSize = 2048;
            byte[] peek;
            final int endstreamLength = 9;
            int[] endstreamToken = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };
            int offset = 0;
            boolean found = false;
            // Scans in windows of 2048 bytes. Each window advances 9 bytes short of its end and the
            // next window starts there, so a keyword split across a boundary is still seen in the
            // next window.
            buscando: while (stream.position < stream.end) {
                offset = 0;
                peek = stream.peek(chunkSize);
                int len = peek.length - endstreamLength;
                if (len <= 0) {
                    // no byte left that could start the keyword: the stream has no endstream
                    break;
                }
                int matches = 0;
                for (; offset < peek.length; offset++) {
                    if (peek[offset] != endstreamToken[matches]) {
                        offset -= matches;
                        matches = 0;
                    } else if (++matches >= endstreamLength) {
                        found = true;
                        // Here offset is the index of the last 'm'. The position is therefore
                        // moved to one byte before the 'e', and that byte is excluded from the
                        // recomputed length.
                        stream.position += offset - endstreamLength;
                        length = new PdfNumber(stream.position - streamStart);
                        lexer.resync();
                        shiftTokens();
                        shiftTokens();
                        break buscando;
                    }
                }
                stream.position += len;
            }

            if (!found) {
                throw new PdfParseException("missing endstream");
            }
        }
        // Steps past endstream. A following endobj, if any, is left to the caller.
        shiftTokens();

        PdfInputStream subStream = stream.subStream(streamStart, length.value, dictionary);

        if (decryptor != null) {
            subStream = new DelegatingFilter(subStream, decryptor);
        }

        subStream = applyFilters(subStream, dictionary, length.value);
        subStream.params = dictionary;

        return new RawStream(dictionary, subStream);
    }


    /**
     * Filter and DecodeParms are accepted under either their full names or their inline-image
     * abbreviations. A single name applies one filter. An array applies its filters in order, each
     * wrapping the previous output.
     */
    public PdfInputStream applyFilters(PdfInputStream stream, PdfDictionary2 dictionary, int mainLength) throws PdfParseException {
        PdfObject2 filter = resolve(dictionary.getFirstOf("Filter", "F"));
        PdfObject2 param = resolve(dictionary.getFirstOf("DecodeParms", "DP"));
        PdfObject2 paramObj;

        if (filter != null && filter.getType() == PdfObject2.TYPE_NAME) {
            return applyFilter(stream, ((PdfName) filter).getValue(), mainLength, (PdfDictionary) param);
        }
        if (filter == null || filter.getType() != PdfObject2.TYPE_ARRAY) {
            return stream;
        }
        PdfArray filterarray = (PdfArray) filter;
        PdfObject[] filters = filterarray.toArray();
        PdfArray params;
        if (param != null && param.getType() == PdfObject2.TYPE_ARRAY) {
            params = (PdfArray) param;
        } else {
            params = null;
        }
        PdfObject f;
        int n = filters.length;

        for (int j = 0; j < n; j++) {

            if ((f = filters[j]).getType() != PdfObject2.TYPE_NAME) {
                throw new PdfParseException("bad filter name: " + f);
            }
            paramObj = null;
            if (params != null && params.size() > j) {
                paramObj = resolve(params.getItem(j));
                // A null entry in the DecodeParms array means that filter has no parameters, the
                // same as a missing entry.
                if (paramObj instanceof PdfNull) {
                    paramObj = null;
                }
            }
            stream = applyFilter(
                    stream,
                    ((PdfName) f).getValue(),
                    mainLength,
                    (PdfDictionary) paramObj);
            // Only the first filter receives the declared length, because later filters read
            // decoded data whose size is unknown (-1).
            mainLength = -1;
        }
        return stream;
    }

    public PdfInputStream applyFilter(PdfInputStream stream, String filter, int mainLength, PdfDictionary param) {
        // A length of 0 yields an empty stream whatever the filter.
        if (mainLength == 0) {
            return new EmptyStream();
        }
        // only Flate and ASCII85 are decoded; other filters leave the stream as is
        if ("FlateDecode".equals(filter) || "Fl".equals(filter)) {
            // Decode parameters are taken to carry predictor settings, so the inflated output is
            // passed through PngPredictorStream. If construction fails, only the inflated output is
            // returned.
            if (param != null) {
                try {
                    return new PredictorFilter(new FlateDecodeStream(stream), param);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new FlateDecodeStream(stream);
                }
            } else {
                return new FlateDecodeStream(stream);
            }
        } else if ("ASCII85Decode".equals(filter) || "A85".equals(filter)) {
            return new Ascii85Filter(stream);
        }
        return stream;
    }
}
