package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfEndOfFile;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfItem;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNullObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.Ascii85DecodeStream;
import com.melvatro.pdf.parser.stream.ByteStream;
import com.melvatro.pdf.parser.stream.EmptyStream;
import com.melvatro.pdf.parser.stream.FlateDecodeStream;
import com.melvatro.pdf.parser.stream.PngPredictorStream;

public class PdfObjectParser {
    public PdfCharacters lexer;
    public PdfLazyObject currentToken;
    public PdfLazyObject nextToken;
    public boolean        decryptStreams;
    private ObjectStore   objectResolver;

    /**
     * Reads two tokens up front, so that currentToken and nextToken are both filled before the
     * first parseObject call.
     */
    public PdfObjectParser(PdfCharacters lexer, boolean decryptStreams, ObjectStore objectStore) throws PdfException {
        this.lexer = lexer;
        this.decryptStreams = decryptStreams;
        this.objectResolver = objectStore;
        primeTokens();
    }

    void primeTokens() throws PdfException {
        currentToken = lexer.readToken();
        nextToken = lexer.readToken();
    }

    public static boolean isKeyword(Object obj, String expectedValue) {
        return obj instanceof PdfKeyword
                && (expectedValue == null || expectedValue.equals(((PdfKeyword) obj).value));
    }

    /**
     * Advances the two-token window by one. After the ID keyword, the lexer is not asked for
     * another token, because raw inline-image bytes follow and must not be tokenized. nextToken
     * stays null until parseInlineImage sets it.
     */
    void shiftTokens() throws PdfException {
        if (nextToken == PdfKeyword.get("ID")) {
            currentToken = nextToken;
            nextToken = null;
        } else {
            currentToken = nextToken;
            nextToken = lexer.readToken();
        }
    }

    public PdfLazyObject parseObject() throws PdfException {
        return parseObject(null);
    }

    /**
     * Parses one object starting at currentToken and leaves currentToken on the first token after
     * it. Strings found inside the object are decrypted with the decryptor when it is not null.
     */
    public PdfLazyObject parseObject(PdfEncryption.PdfDecryptor decryptor) throws PdfException {
        if (currentToken == PdfKeyword.get("BI")) {
            shiftTokens();
            return parseInlineImage(decryptor);
        } else if (currentToken == PdfKeyword.get("[")) {
            shiftTokens();

            PdfArray array = new PdfArray(objectResolver);
            while (currentToken != PdfKeyword.get("]") && currentToken != PdfEndOfFile.INSTANCE) {
                PdfLazyObject obj = parseObject(decryptor);
                array.add(obj);
            }
            if (currentToken == PdfEndOfFile.INSTANCE) {
                throw new PdfException("end of file inside array");
            }
            shiftTokens();
            return array;
        } else if (currentToken == PdfKeyword.get("<<")) {
            shiftTokens();

            PdfDictionary2 dictionary = new PdfDictionary2(objectResolver);
            String key;

            while (currentToken != PdfKeyword.get(">>") && currentToken != PdfEndOfFile.INSTANCE) {
                // Type 4 is the type the code treats as PdfName. A non-name key is skipped one
                // token at a time rather than aborting the dictionary.
                if (currentToken.getType() != 4) {
                    Log.warn("Malformed dictionary, key must be a name object");
                    shiftTokens();
                    continue;
                }
                key = null;
                try {
                    key = ((PdfName) currentToken).getName();
                    shiftTokens();
                    if (currentToken == PdfEndOfFile.INSTANCE) {
                        break;
                    }
                    PdfLazyObject value = parseObject(decryptor);
                    dictionary.put(key, value);
                } catch (Exception e1) {
                    Log.error("Corrupted dictionary entry /" + key);
                }
            }
            if (currentToken == PdfEndOfFile.INSTANCE) {
                throw new PdfException("end of file inside dictionary");
            }
            // The stream keyword is detected through the lookahead while currentToken is still
            // ">>". parseStream relies on the lexer position being just past that keyword.
            if (nextToken == PdfKeyword.get("stream")) {
                if (decryptStreams) {
                    return parseStream(dictionary, decryptor);
                }
                return dictionary;
            } else {
                PdfItem type = dictionary.get("Type");
                if (type != null && type.getType() == 4
                        && "/Page".equals(type.toString())) {
                    dictionary = new PdfPage(dictionary);
                }
                shiftTokens();
                // tolerate an "endobj" keyword directly after the dictionary
                if ((currentToken instanceof PdfKeyword) && "endobj".equals(currentToken.toString())) {
                    shiftTokens();
                }
                return dictionary;
            }
        } else if (currentToken.getType() == 7) {
            PdfNumber num1 = (PdfNumber) currentToken;
            shiftTokens();
            if (currentToken.getType() == 7
                    && nextToken == PdfKeyword.get("R")) {
                PdfIndirectReference ref = new PdfIndirectReference(
                        objectResolver.lookup(num1.value, ((PdfNumber) currentToken).value),
                        objectResolver);
                // Two shifts step over the generation number and the R keyword.
                shiftTokens();
                shiftTokens();
                return ref;
            } else {
                return num1;
            }
        } else if (currentToken.getType() == 3) {
            PdfString s = (PdfString) currentToken;
            shiftTokens();
            if (decryptor != null) {
                byte[] bs = decryptor.decryptBytes(s.getBytes());
                s = new PdfString(bs, false);
            }
            return s;
        } else {
            PdfLazyObject tmp = currentToken;
            shiftTokens();
            return tmp;
        }
    }

    public PdfStreamObject parseInlineImage(PdfEncryption.PdfDecryptor decryptor) throws PdfException {
        ByteStream stream = lexer.stream;
        PdfDictionary2 dictionary = new PdfDictionary2(objectResolver);
        String key;
        while (currentToken != PdfKeyword.get("ID") && currentToken != PdfEndOfFile.INSTANCE) {
            if (currentToken.getType() != 4) {
                throw new PdfException("dictionary key must be a name object: " + currentToken);
            }
            key = ((PdfName) currentToken).getName();
            shiftTokens();
            if (currentToken == PdfEndOfFile.INSTANCE) {
                break;
            }
            PdfLazyObject value = parseObject(decryptor);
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
        ByteStream subStream = stream.subStream(a, length, dictionary);

        if (decryptor != null) {
            subStream = decryptor.decryptStream(subStream);
        }

        subStream = applyFilters(subStream, dictionary, length);
        subStream.params = dictionary;

        // Pretends the lexer just produced EI, so one shift makes EI current and refills the
        // lookahead from the bytes after the image.
        nextToken = PdfKeyword.get("EI");
        shiftTokens();

        return new PdfStreamObject(dictionary, subStream);
    }

    /**
     * A type 2 item is an indirect reference and is resolved through the object store. Any failure
     * during resolution yields null instead of an exception.
     */
    public PdfLazyObject resolve(PdfItem item) {
        try {
            if (item.getType() == 2) {
                return objectResolver.resolve((PdfIndirectReference) item);
            }
            return item;
        } catch (Exception e1) {
            return null;
        }
    }

    public PdfStreamObject parseStream(PdfDictionary2 dictionary, PdfEncryption.PdfDecryptor decryptor) throws PdfException {
        ByteStream stream = lexer.stream;
        lexer.skipEndOfLine();
        int streamStart = stream.position - 1;
        PdfLazyObject lengthObj = resolve(dictionary.get("Length"));
        if (lengthObj == null || lengthObj.getType() != 7) {
            Log.warn("Bad length=" + lengthObj + " attribute in stream");
            lengthObj = new PdfNumber(0);
        }
        PdfNumber length = (PdfNumber) lengthObj;
        // The length must fit between streamStart and the end of the buffer. A missing,
        // non-numeric, negative or oversized Length falls back to 0, which forces the endstream
        // scan below.
        if (length.value < 0 || length.value > stream.end - streamStart) {
            Log.warn("Bad length=" + lengthObj + " attribute in stream");
            length = new PdfNumber(0);
        }
        stream.position = streamStart + length.value;
        // After moving the position by hand, the lexer is resynced and both lookahead tokens are
        // refilled. currentToken should then be endstream if Length was right.
        lexer.resync();
        shiftTokens();
        shiftTokens();
        if (currentToken != PdfKeyword.get("endstream")) {
            // the declared length is wrong: scan forward for the endstream keyword
            stream.position = streamStart;
            final int chunkSize = 2048;
            byte[] peek;
            final int endstreamLength = 9;
            int[] endstreamToken = { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };
            int offset = 0;
            boolean found = false;
            // Scans in windows of 2048 bytes. Each window stops 9 bytes short and the next window
            // starts where the previous one stopped checking, so a keyword split across a boundary
            // is still seen in the next window.
            buscando: while (stream.position < stream.end) {
                offset = 0;
                peek = stream.peek(chunkSize);
                int len = peek.length - endstreamLength;
                int matches = 0;
                for (; offset < len; offset++) {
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
                throw new PdfException("missing endstream");
            }
        }
        // Steps past endstream. A following endobj, if any, is left to the caller.
        shiftTokens();

        ByteStream subStream = stream.subStream(streamStart, length.value, dictionary);

        if (decryptor != null) {
            subStream = decryptor.decryptStream(subStream);
        }

        subStream = applyFilters(subStream, dictionary, length.value);
        subStream.params = dictionary;

        return new PdfStreamObject(dictionary, subStream);
    }


    /**
     * Filter and DecodeParms are accepted under either their full names or their inline-image
     * abbreviations. A single name applies one filter. An array applies its filters in order, each
     * wrapping the previous output.
     */
    public ByteStream applyFilters(ByteStream stream, PdfDictionary dictionary, int mainLength) throws PdfException {
        PdfLazyObject filter = resolve(dictionary.getAny("Filter", "F"));
        PdfLazyObject param = resolve(dictionary.getAny("DecodeParms", "DP"));
        PdfLazyObject paramObj;

        if (filter != null && filter.getType() == 4) {
            return applyFilter(stream, ((PdfName) filter).getName(), mainLength, (PdfDictionary) param);
        }
        if (filter == null || filter.getType() != 9) {
            return stream;
        }
        PdfArray filterarray = (PdfArray) filter;
        PdfItem[] filters = filterarray.getItems();
        PdfArray params;
        if (param != null && param.getType() == 9) {
            params = (PdfArray) param;
        } else {
            params = null;
        }
        PdfItem f;
        int n = filters.length;

        for (int j = 0; j < n; j++) {

            if ((f = filters[j]).getType() != 4) {
                throw new PdfException("bad filter name: " + f);
            }
            paramObj = null;
            if (params != null && params.size() > j) {
                paramObj = params.get(j);
                // A null entry in the DecodeParms array means that filter has no parameters, the
                // same as a missing entry.
                if (paramObj instanceof PdfNullObject) {
                    paramObj = null;
                }
            }
            stream = applyFilter(
                    stream,
                    ((PdfName) f).getName(),
                    mainLength,
                    (PdfDictionary) paramObj);
            // Only the first filter receives the declared length, because later filters read
            // decoded data whose size is unknown.
            mainLength = 0;
        }
        return stream;
    }

    public ByteStream applyFilter(ByteStream stream, String filter, int mainLength, PdfDictionary param) {
        // A Length of 0 in the dictionary yields an empty stream whatever the filter. This
        // includes the fallback case from parseStream when no valid Length was given.
        if (stream.params.getInt("Length") == 0) {
            return new EmptyStream();
        }
        // only Flate and ASCII85 are decoded; other filters leave the stream as is
        if ("FlateDecode".equals(filter) || "Fl".equals(filter)) {
            // Decode parameters are taken to carry predictor settings, so the inflated output is
            // passed through PngPredictorStream. If construction fails, this returns null.
            if (param != null) {
                try {
                    return new PngPredictorStream(new FlateDecodeStream(stream), param);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return new FlateDecodeStream(stream);
            }
        } else if ("ASCII85Decode".equals(filter) || "A85".equals(filter)) {
            return new Ascii85DecodeStream(stream);
        }
        return stream;
    }
}
