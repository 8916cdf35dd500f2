/*
 * Builds and reads the cross-reference index of a PDF document and loads its objects on demand.
 * For a parsed file, the caller queues a starting offset with addPendingXref. loadXref then walks
 * the chain of classic xref tables and compressed XRef streams, following Prev and XRefStm links,
 * and falls back to a byte scan of the whole file when that walk fails; it also sets up decryption
 * when the trailer has an Encrypt entry. loadObject uses the shared xrefEntries map to read plain
 * objects at their offset or unpack them from an object stream, and caches the results in
 * objectCache. The other constructor starts an empty document whose new objects are numbered
 * downward from the top of the int range.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.Watermark;
import com.melvatro.pdf.parser.obj.ObjectKey;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfDictLike;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.stream.BaseStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class PdfReader {

    // numbers of newly added objects count down from here
    public int nextNewObjectNumber = Integer.MAX_VALUE;
    /**
     * Maps the text "number:generation" to the shared ObjectKey; getRef fills it.
     */
    public HashMap refCache = new HashMap();

    private BaseStream input;
    /**
     * Attempt number passed to the latest loadXref call.
     */
    public int reparseCount;

    private String documentName;

    /**
     * Offsets of objects that rebuildXref picked out as XRef stream candidates.
     */
    private Vector xrefOffsets;
    /**
     * Queue of xref offsets still to read, held as PdfNumber values; readXrefChain appends Prev
     * and XRefStm targets to it while it iterates.
     */
    private Vector pendingXrefs;
    /**
     * XRefStm offsets already queued, plus the stream candidates from rebuildXref; only its keys
     * are consulted.
     */
    private HashMap visitedXrefStreams;

    public PdfDictLike trailer;
    /**
     * First trailer that readXrefChain parsed; it is set once and kept across later passes.
     */
    private PdfDictLike firstTrailer;

    public PdfEncryption.Decryptor2 decryptor;
    public PdfEncryption.Decryptor2 fallbackDecryptor;

    /**
     * Maps an object number to its xref record; the table and stream readers keep the first record
     * seen for a number, while rebuildXref overwrites.
     */
    private HashMap<Integer, XrefEntry> xrefEntries;
    /**
     * Maps an object number to a loaded or newly added object; loadObject consults it before any
     * xref lookup.
     */
    private HashMap<Integer, PdfBaseObject> objectCache;

    /**
     * Non-null only while a classic table parse is in progress or has been interrupted by an
     * error.
     */
    private XrefParseState parseState;
    /**
     * Non-null only while an XRef stream parse is in progress or has been interrupted by an error.
     */
    private XrefStreamState streamState;

    private PdfContext config;

    /**
     * Starts a document that is built rather than parsed: there is no input, and root and info are
     * registered as new objects. Because the counter starts at Integer.MAX_VALUE and is
     * decremented first, root gets number 2147483646 and info 2147483645, both with generation 0.
     * The trailer gets both references and an ID array that holds the same generated string twice.
     * pendingXrefs and the other scan collections stay null in this mode.
     */
    public PdfReader(PdfContext config, PdfDictLike root, PdfDictLike info) {
        this.objectCache = new HashMap();
        this.xrefEntries = new HashMap();

        this.config = config;

        // addNewObject returns -1 for a null argument, so a missing info dictionary yields an Info
        // reference to -1 0.
        int rootNo = addNewObject(root);
        int infoNo = addNewObject(info);

        this.trailer = new PdfDictionary(this);
        // The ID is the MD5 hex of the configured document id property, or of a string built from
        // time and memory when that property is absent or empty.
        PdfString id = new PdfString(PdfReader.generateFileId(config.getProperty("melvatro.document.id")));
        PdfArray ids = new PdfArray(this);
        ids.add(id);
        ids.add(id);
        this.trailer.put("ID", ids);
        this.trailer.put("Info", new PdfReference(getRef(infoNo, 0), this));
        this.trailer.put("Root", new PdfReference(getRef(rootNo, 0), this));


    }
    /**
     * Nothing is parsed yet. The caller must queue at least one xref offset with addPendingXref
     * before calling loadXref, because readXrefChain only visits queued offsets.
     */
    public PdfReader(BaseStream input, String documentName) {
        this.input = input;
        this.xrefEntries = new HashMap();
        this.visitedXrefStreams = new HashMap();
        this.xrefOffsets = new Vector();
        this.pendingXrefs = new Vector();
        this.objectCache = new HashMap();

        this.documentName = documentName;
    }

    /**
     * Interns keys: with the text "number:generation" as the cache key, every call with the same
     * pair returns the same ObjectKey instance; for example, two calls to getRef(5, 0) share one
     * object stored under "5:0".
     */
    public final ObjectKey getRef(int number, int generation) {

        ObjectKey key;
        String refKey = number + ":" + generation;
        key = (ObjectKey)refCache.get(refKey);
        if (key == null) {
            key = new ObjectKey(number, generation, this);
            refCache.put(refKey, key);
        }
        return key;
    }

    /**
     * Queues an xref section offset; readXrefChain consumes the queue in order and appends to it
     * as it reads.
     */
    public void addPendingXref(PdfNumber knownXref) {
        pendingXrefs.add(knownXref);
    }

    /**
     * Loads the cross-reference data in two tiers. It first tries the normal chain walk; if that
     * throws or yields no trailer, it makes one recursive call in recovery mode, which rebuilds
     * the index by scanning the whole file. An exception in recovery mode propagates. A null
     * trailer in recovery mode only logs a warning and leaves the trailer field unchanged. On
     * success the trailer is stored and, if it has an Encrypt entry, a decryptor is created.
     */
    public void loadXref(int attempt, boolean recoveryMode) throws Exception {
        reparseCount = attempt;

        PdfDictLike trailer = null;
        try {
            if (recoveryMode == false) {
                trailer = readXrefChain(false);
            } else {
                PdfLog.info("Re-indexing all PDF objects");
                trailer = rebuildXref();
            }

        } catch (Exception e) {
            // readXrefChain(false) turns any parse error into an IOException, which lands here and
            // triggers the single retry; the recursive call passes true, so it cannot recurse
            // again.
            if (recoveryMode == false) {
                PdfLog.warn("Attempt to re-parse in recovery mode");
                loadXref(attempt, true);
                return;
            }
            throw e;
        }


        if (trailer == null) {
            if (recoveryMode == false) {
                PdfLog.warn("Attempt to re-parse PDF in recovery mode");
                loadXref(attempt, true);
                return;
            }
            PdfLog.warn("Cannot read document XREF");
            return;
        }

        trailer.setOwner(this);
        this.trailer = trailer;

        // The Encrypt entry may be given directly or as an indirect reference; a reference is
        // resolved through loadObject before this call assigns decryptor.
        PdfDictLike enc = null;
        PdfBaseObject encObj = this.trailer.get("Encrypt");
        if (encObj == null) {
            return;
        }
        if (encObj instanceof PdfReference) {
            enc = (PdfDictLike) resolve((PdfReference) encObj);
        } else if (encObj instanceof PdfDictLike) {
            enc = (PdfDictLike) encObj;
        }
        if (enc != null) {
            PdfObject idObj = trailer.get("ID");
            // A decryptor is built only when the trailer carries an ID array. The first element
            // supplies the document id bytes, and an empty array passes null instead. Without an
            // ID array, decryptor keeps its previous value.
            if (idObj != null && idObj.getType() == 9) {
                PdfArray id = (PdfArray) idObj;
                byte[] docId = null;
                if (id.size() > 0) {
                    docId = ((PdfString) id.get(0)).getBytes();
                }
                decryptor = new PdfEncryption.Decryptor2(enc, docId, documentName);
            }
        }
    }

    /**
     * Reads a classic xref table that follows the xref keyword and returns its trailer dictionary.
     * The parse state is created only when none exists, capturing the reader's stream position and
     * its current and next tokens, so a call made while a state is pending resumes rather than
     * restarts. The state is cleared only after the trailer has been read; if an exception occurs,
     * it is left for readXrefChain to reset.
     */
    public PdfDictLike parseXrefTable(PdfObjectReader reader) throws PdfParseException {
        if (parseState == null) {


            parseState = new XrefParseState(0, reader.lexer.stream.position, reader.current, reader.next);
        }
        PdfObject o = readXrefSubsections(reader);
        if (o != PdfKeyword.of("trailer")) throw new PdfParseException("invalid XRef table: could not find trailer dictionary");
        o = reader.readObject();
        parseState = null;
        if (o.getType() != 10) throw new PdfParseException("invalid XRef table: could not parse trailer dictionary");
        return (PdfDictLike) o;
    }

    /**
     * Consumes subsection headers (first object number, count) and their entries until the trailer
     * keyword, filling xrefEntries. Before each entry it saves the stream position, the reader's
     * tokens and the entry index into parseState. After a whole subsection it resets the index and
     * clears the pending header, so the loop can resume from the last saved point. For a header 10
     * 3, three entries are read and get object numbers 10, 11 and 12.
     */
    public PdfObject readXrefSubsections(PdfObjectReader reader) throws PdfParseException {

        BaseStream stream = reader.lexer.stream;

        // Restores the saved position and tokens so reading continues where the state says; on a
        // fresh call that is the start position.
        stream.position = parseState.streamPosition;
        reader.current = parseState.savedFlags;
        reader.next = parseState.savedValue;
        while (true) {
            // A pending header means a subsection was interrupted, so it is reused instead of
            // reading a new header, and the entry loop starts at the saved subsectionIndex.
            if (parseState.pendingKey == null || parseState.pendingValue == null) {
                PdfObject obj;
                if ((obj = reader.readObject()) == PdfKeyword.of("trailer")) {
                    // check first object
                    XrefEntry entry = (XrefEntry)xrefEntries.get(new Integer(0));
                    // Free entries are never stored, so this fires only when object 0 has a stored
                    // in-use entry.
                    if (entry != null && !entry.free) {
                        throw new PdfParseException("invalid XRef table: unexpected first object");
                    }
                    return obj;
                }
                parseState.pendingKey = obj;
                parseState.pendingValue = reader.readObject();
            }
            PdfObject xrefKey = parseState.pendingKey;
            PdfObject xrefValue = parseState.pendingValue;
            if (xrefKey.getType() != 7 || xrefValue.getType() != 7) {
                throw new PdfParseException("invalid XRef table: wrong types in subsection header");
            }
            // Each entry is three tokens: offset, generation, and the keyword f or n. Any other
            // keyword, or an offset or generation that is not a number, aborts the table.
            for (int i = parseState.subsectionIndex; i < ((PdfNumber)xrefValue).value; i++) {
                parseState.streamPosition = stream.position;
                parseState.subsectionIndex = i;
                parseState.savedFlags = reader.current;
                parseState.savedValue = reader.next;

                PdfObject offsetObj = reader.readObject();
                PdfObject generationObj = reader.readObject();
                PdfObject keywordObj = reader.readObject();
                XrefEntry xe = new XrefEntry();
                if (keywordObj == PdfKeyword.of("f")) {
                    xe.free = true;
                } else
                if (keywordObj == PdfKeyword.of("n")) {
                    xe.uncompressed = true;
                }
                if (offsetObj.getType() != 7 || generationObj.getType() != 7 || !xe.free && !xe.uncompressed) {
                    throw new PdfParseException("invalid entry in XRef subsection: " + xrefKey + ", " + xrefValue);
                }
                xe.offset = ((PdfNumber)offsetObj).value;
                xe.generation = ((PdfNumber)generationObj).value;
                xe.objectNumber = i + ((PdfNumber)xrefKey).value;
                // putIfAbsent keeps the first definition seen, so entries from sections read
                // earlier win over sections reached later through Prev. Free entries and zero
                // offsets are dropped, and loadObject treats those objects as absent.
                if (!xe.free && xe.offset != 0) {
                    xrefEntries.putIfAbsent(new Integer(xe.objectNumber), xe);
                }
            }
            // Subsection finished: reset the index and clear the pending header so the next
            // iteration reads a fresh header.
            parseState.subsectionIndex = 0;
            parseState.streamPosition = stream.position;
            parseState.savedFlags = reader.current;
            parseState.savedValue = reader.next;
            parseState.pendingKey = parseState.pendingValue = null;
        }

    }

    /**
     * Reads a compressed XRef stream whose decoded bytes are positioned at the start of its
     * entries, and returns the stream dictionary, which serves as the trailer. When Index is
     * missing, it defaults to a single range that starts at 0 and has Size entries. The state
     * lives only for the call and is cleared on success; readXrefChain clears it after an error.
     */
    public PdfDictLike readXrefStream(BaseStream stream) throws PdfParseException {
        if (streamState == null) {
            PdfDictLike streamDict = stream.params;
            PdfArray W = (PdfArray)streamDict.get("W");
            PdfArray index = (PdfArray)streamDict.get("Index");
            if (index == null) {
                index = new PdfArray(this);
                index.add(new PdfNumber(0));
                index.add((PdfNumber)stream.params.get("Size"));
            }
            streamState = new XrefStreamState(index, W, 0, stream.position);
        }
        readXrefStreamEntries(stream);
        streamState = null;
        return stream.params;
    }

    /**
     * Decodes fixed-width binary entries using the three W widths. Fields are big-endian: with W
     * [1 2 1], the bytes 01 00 1A 00 give type 1, offset 26 and generation 0. Index pairs (first
     * object number, count) are removed from the front of the array as each range finishes, so the
     * loop ends when fewer than two numbers remain. Progress is saved to streamState before each
     * entry.
     */
    public void readXrefStreamEntries(BaseStream stream) throws PdfParseException {

        PdfArray index = streamState.indexRanges;
        PdfNumber field0 = (PdfNumber)streamState.fieldWidths.get(0);
        PdfNumber field1 = (PdfNumber)streamState.fieldWidths.get(1);
        PdfNumber field2 = (PdfNumber)streamState.fieldWidths.get(2);
        stream.position = streamState.streamOffset;
        while (index.size() > 1) {
            PdfNumber pos = (PdfNumber)index.get(0);
            PdfNumber len = (PdfNumber)index.get(1);
            if (pos.getType() != 7 || len.getType() != 7) {
                throw new PdfParseException("invalid XRef range fields: " + pos + ", " + len);
            }
            if (field0.getType() != 7 || field1.getType() != 7 || field2.getType() != 7) {
                throw new PdfParseException("invalid XRef entry fields length: " + pos + ", " + len);
            }
            // Starts at the saved index, which is zero except when resuming an interrupted range.
            for (int i = streamState.currentIndex; i < len.value; i++) {
                streamState.currentIndex = i;
                streamState.streamOffset = stream.position;
                int type = 0;
                int offset = 0;
                int generation = 0;
                for (int k = 0; k < field0.value; k++) {
                    type = (type << 8) | stream.read();
                }
                // A zero-width type field makes every entry type 1, an uncompressed object.
                if (field0.value == 0) {
                    type = 1;
                }
                for (int k = 0; k < field1.value; k++) {
                    offset = (offset << 8) | stream.read();
                }
                for (int k = 0; k < field2.value; k++) {
                    generation = (generation << 8) | stream.read();
                }

                // entry completed, create XrefEntry
                XrefEntry entry = new XrefEntry();
                // For type 2 entries, the second field is the number of the containing object
                // stream and the third is the index inside that stream; loadObject reads offset
                // and generation back in that sense.
                entry.offset = offset;
                entry.generation = generation;
                switch (type) { // object type
                    case 0: // free
                        entry.free = true;
                        break;
                    case 1: // uncompressed object
                        entry.uncompressed = true;
                        break;
                    case 2: // compressed object in ObjStm
                        break;
                    default:
                        throw new PdfParseException("invalid XRef entry type: " + type);
                }
                // Object numbers continue from the range start: for Index [0 5 10 3], the second
                // range yields 10, 11 and 12.
                entry.objectNumber = i + pos.value;
                // Same first-seen-wins rule as the table parser, again dropping free entries and
                // zero offsets.
                if (!entry.free && entry.offset != 0) {
                    xrefEntries.putIfAbsent(new Integer(entry.objectNumber), entry);
                }
            }
            streamState.currentIndex = 0;
            streamState.streamOffset = stream.position;
            index.removeAt(0);
            index.removeAt(0);
        }
    }


    /**
     * Collects the bytes of a line starting at offset. It stops at CR, LF or '%', and at the last
     * byte of the array, which is never appended. It also cuts an object header short: after "12 0
     * obj" it stops at the third space, or at a '<' met after two spaces, so "12 0 obj<<" yields
     * "12 0 obj".
     */
    private String readLine(byte[] pdf, int offset) {
        int c = 0;
        String s = "";
        for (byte ch = pdf[offset]; ch != 0x0D && ch != 0x0A && ch != 0x25; ch = pdf[offset]) {
            offset++;
            if (offset >= pdf.length) {
                break;
            }

            if (ch == 0x3C && c == 2 && s.endsWith(" obj")) { // stop at '<' right after "N G obj"
                break;
            }
            if (ch == 0x20 && ++c == 3 && s.endsWith(" obj")) {
                break;
            }
            s += (char)ch;
        }
        return s;
    }

    /**
     * Returns the distance from offset1 to the first full match of keyword, or the remaining
     * length when there is none, so offset1 plus the result is either the match position or the
     * end of the data. Searching for "trailer" from 100 with a match at 150 returns 50.
     */
    private int indexOf(byte[] pdf, int offset1, byte[] keyword) {
        int s = 0;
        int len = keyword.length;
        int len1 = pdf.length;
        while (offset1 < len1) {
            int i;
            for (i = 0; i < len && offset1 + i < len1 && pdf[offset1 + i] == keyword[i]; i++) {

            }
            if (i >= len) break;
            offset1++;
            s++;
        }
        return s;
    }

    /**
     * Recovery path that ignores the xref structure and scans the whole file. Every line of the
     * form N G obj records an uncompressed entry at that line's offset, overwriting earlier
     * entries for the same number. Each xref keyword records where its trailer starts, and objects
     * whose text holds /XRef followed by a byte that passes the test become XRef stream
     * candidates. The candidates are then parsed as streams, which add entries without replacing
     * the scanned ones, and a trailer dictionary is chosen.
     */
    private PdfDictLike rebuildXref() throws Exception {
        byte[] trailer = new byte[] {0x74, 0x72, 0x61, 0x69, 0x6c, 0x65, 0x72}; // "trailer"
        byte[] startxref = new byte[] {0x73, 0x74, 0x61, 0x72, 0x74, 0x78, 0x72, 0x65, 0x66}; // "startxref"
        byte[] discardObj = new byte[] {0x65, 0x6e, 0x64, 0x6f, 0x62, 0x6a}; // "endobj"
        byte[] indRef = new byte[] {'/', 'X', 'R', 'e', 'f'};

        // The whole input is read into memory; scanning then starts at input.start.
        input.position = 0;
        byte[] data = input.readAll();
        int offset = input.start;
        int len = data.length;
        byte c;

        Vector trailers = new Vector();
        while (offset < len) {
            c = data[offset];
            if (c == 0x20 || c == 0x0D || c == 0x0A || c == 0x09) {
                // skip white-space
                offset++;
                continue;
            } else if (c == 0x25) {
                // skip a "%" comment up to the end of line
                for (++offset; offset < len; offset++) {
                    c = data[offset];
                    if (c == 0x0D || c == 0x0A) break;
                }
                continue;
            }
            String l = readLine(data, offset);
            int trForward;
            // After an xref keyword, the scan records the position of the next trailer keyword and
            // jumps to the next startxref, skipping the table body; when either keyword is
            // missing, indexOf moves the offset to the end of the data.
            if ("xref".equals(l)) {
                int trStart = offset + indexOf(data, offset, trailer);
                trailers.add(new Integer(trStart));
                int startForward = trStart + indexOf(data, trStart, startxref);
                offset = startForward;
                continue;
            }
            // Lines with exactly three space-separated tokens are header candidates; a number
            // token that fails to parse raises NumberFormatException, and the line is skipped.
            StringTokenizer st = new StringTokenizer(l, " ");
            if (st.countTokens() == 3) {
                String t1 = st.nextToken();
                String t2 = st.nextToken();
                String t3 = st.nextToken();
                try {
                    int n = Integer.parseInt(t1);
                    if ("obj".equals(t3)) {
                        XrefEntry entry = new XrefEntry();
                        entry.offset = offset;
                        entry.objectNumber = n;
                        int generation = Integer.parseInt(t2);
                        entry.generation = generation;
                        entry.uncompressed = true;
                        xrefEntries.put(new Integer(n), entry);
                    }
                    // The window spans from the header to one byte past the next endobj, clipped
                    // to the end of the data. The scan resumes after it, so text inside the object
                    // body is not re-read as headers.
                    trForward = indexOf(data, offset, discardObj);
                    int l2 = Math.min(discardObj.length + 1 + trForward, len - offset);
                    byte[] discarded = new byte[l2];
                    System.arraycopy(data, offset, discarded, 0, l2);
                    // rf equals l2 when /XRef is absent. When it is present and the following byte
                    // passes the test, the object's offset is queued as a stream candidate and
                    // marked in visitedXrefStreams.
                    int rf = indexOf(discarded, 0, indRef);
                    if (rf < l2 && discarded[rf + 5] < 64) {
                        xrefOffsets.add(new PdfNumber(offset));
                        visitedXrefStreams.put(new PdfNumber(offset), Boolean.TRUE);
                    }

                    offset += l2;
                } catch (NumberFormatException e) {
                    // Lines that are not headers are skipped together with one terminator byte.
                    offset += l.length() + 1;
                }
            } else {
                offset += l.length() + 1;
            }
        }

        // now parse the XrefStreams
        int size = xrefOffsets.size();
        // Each candidate is parsed alone, with a fresh queue and in optimistic mode, so a broken
        // stream is logged and skipped instead of aborting the rebuild; Prev and XRefStm links
        // found in it are still followed.
        for (int i = 0; i < size; i++) {
            this.pendingXrefs.clear();
            this.pendingXrefs.add(xrefOffsets.get(i));
            readXrefChain(true);
        }

        // pick a trailer dictionary, preferring one that has an "ID"
        PdfDictLike info = null;
        size = trailers.size();
        // Returns the first trailer dictionary that has an ID entry. Otherwise it returns the last
        // dictionary read after a trailer keyword, and it fails only when none was read.
        for (int i = 0; i < size; i++) {
            input.position = ((Integer) trailers.get(i)).intValue();
            PdfCharClass src = new PdfCharClass(input);
            PdfObjectReader reader = new PdfObjectReader(src, true, this);
            PdfObject trailerKeyword = reader.readObject();
            if (trailerKeyword == PdfKeyword.of("trailer")) {
                PdfObject trailer1 = reader.readObject();
                if (trailer1.getType() == 10) {
                    info = (PdfDictLike)trailer1;
                    if (info.containsKey("ID")) {
                        return info;
                    }
                }
            }
        }
        if (info != null) {
            return info;
        }
        throw new PdfParseException("invalid PDF structure");

    }

    /**
     * Walks the queued xref offsets and appends Prev and XRefStm targets to the same queue; the
     * index-based loop picks them up as the queue grows, and a per-pass set of offsets stops
     * cycles. An xref keyword at an offset means a classic table, while a number starts an
     * indirect object that must be an XRef stream. The method returns firstTrailer, the first
     * trailer this reader ever parsed, which is not necessarily one from this pass.
     */
    public PdfDictLike readXrefChain(boolean optimisticMode) throws Exception {

        PdfDictLike trailerFound = null;
        HashSet<Integer> visitedOffsets = new HashSet<Integer>();
        try {
            for (int i = 0; i < pendingXrefs.size(); i++) {
                PdfNumber xrefStart = (PdfNumber)pendingXrefs.get(i);
                if (!visitedOffsets.add(Integer.valueOf(xrefStart.value))) {
                    // this xref section has already been read in this pass
                    continue;
                }
                input.position = xrefStart.value;
                PdfCharClass src = new PdfCharClass(input);
                PdfObjectReader reader = new PdfObjectReader(src, true, this);

                PdfObject xrefObj = reader.readObject();
                PdfDictLike trailer = null;
                if (xrefObj == PdfKeyword.of("xref")) {
                    trailer = parseXrefTable(reader);
                    // A table may point to an XRef stream through XRefStm; that offset is queued
                    // unless visitedXrefStreams already holds it.
                    if (firstTrailer == null) firstTrailer = trailer;
                    PdfObject xrefStm = trailer.get("XRefStm");
                    if (xrefStm != null && xrefStm.getType() == 7) {
                        PdfNumber xrefStmOffset = (PdfNumber)xrefStm;
                        if (visitedXrefStreams.containsKey(xrefStmOffset) == false) {
                            visitedXrefStreams.put(xrefStmOffset, Boolean.TRUE);
                            pendingXrefs.add(xrefStmOffset);
                        }
                    }
                } else if (xrefObj.getType() == 7) {
                    // Expects the header N G obj followed by a stream object; anything else aborts
                    // with a parse error.
                    PdfObject generation = reader.readObject();
                    if (generation.getType() != 7) throw new PdfParseException("corrupted XRef stream");
                    PdfObject obj = reader.readObject();
                    if (obj != PdfKeyword.of("obj")) throw new PdfParseException("corrupted XRef stream");
                    obj = reader.readObject();
                    if (obj.getType() != 11) throw new PdfParseException("corrupted XRef stream");
                    trailer = readXrefStream(((PdfStream) obj).baseStream);
                    if (firstTrailer == null) firstTrailer = trailer;
                    if (trailer == null) throw new PdfParseException("failed to read XRef stream");
                }
                // Prev is normally a number. When it is a reference instead, the referenced object
                // number is queued as the offset.
                if (trailer != null) {
                    PdfObject prev = trailer.get("Prev");
                    if (prev != null && prev.getType() == 7) {
                        pendingXrefs.add(prev);
                    } else if (prev != null && prev.getType() == 2) {
                        pendingXrefs.add(new PdfNumber(((PdfReference) prev).key.number));
                    }
                }
            }
            trailerFound = firstTrailer;
        } catch (Exception e) {
            PdfLog.warn("(error while reading XRef): " + e);
            // Both resumable states are reset so the next parse starts fresh. In strict mode the
            // error becomes an IOException, which loadXref uses to switch to recovery; in
            // optimistic mode null is returned.
            trailerFound = null;
            parseState = null;
            streamState = null;
            if (!optimisticMode) throw new IOException( "xref parsing failed" );
        }
        return trailerFound;
    }

    public int getXrefSize() {
        return xrefEntries.size();
    }

    /**
     * Builds a reference with the generation recorded in the xref, or returns null when the number
     * has no stored entry.
     */
    public PdfReference getIndirectRef(int number) {
        XrefEntry xe = (XrefEntry)xrefEntries.get(new Integer(number));
        if (xe == null) return null;
        return new PdfReference(getRef(xe.objectNumber, xe.generation), this);
    }

    /**
     * Free or zero-offset entries are treated like missing ones, so loadObject returns null for
     * them.
     */
    private XrefEntry getUsableEntry(int objectNumber) {
        XrefEntry xe = (XrefEntry)xrefEntries.get(new Integer(objectNumber));
        if (xe == null) return null;
        if (xe.free || xe.offset == 0) return null;
        return xe;
    }

    /**
     * Direct objects are returned unchanged, null stays null, and only references go through
     * loadObject.
     */
    public PdfObject resolve(PdfObject indirect) throws PdfParseException {
        if(indirect == null) return null;
        if (indirect.getType() != 2) return indirect;
        return resolveIndirect((PdfReference)indirect);
    }

    /**
     * A key created by another reader is resolved against that reader's own xref and cache.
     */
    public PdfObject resolveObject(ObjectKey key, boolean generateNew) throws PdfParseException {
        if(key.owner != this) return key.owner.loadObject(key.number, key.generation,generateNew);
        return loadObject(key.number, key.generation,generateNew);
    }

    /**
     * Always resolves through this reader, whatever reader owns the target key, unlike
     * resolveObject.
     */
    public PdfObject resolveIndirect(PdfReference indirect) throws PdfParseException {
        return loadObject(indirect.target.number, indirect.target.generation, false);
    }

    private PdfObject resolveEntry(XrefEntry xe) throws PdfParseException {
        return loadObject(xe.objectNumber, xe.generation, false);
    }

    /**
     * Returns the object for a number from objectCache, or reads it. Uncompressed entries are
     * parsed at their file offset after checking the N G obj header, and compressed ones are
     * unpacked from the object stream named in the entry. Returns null for numbers without a
     * usable entry. When generateNew is true, the object is read without decryption. Cached
     * objects are looked up by number only and receive a key with the requested generation.
     */
    public PdfObject loadObject(int objectNumber, int generation, boolean generateNew) throws PdfParseException {
        PdfObject obj = null;
        Integer objectNumberKey = new Integer(objectNumber);


        obj = objectCache.get(objectNumberKey);
        PdfBaseObject pdo = null;
        if (obj instanceof PdfBaseObject) {
            pdo = (PdfBaseObject)obj;
        } else if (obj instanceof PdfObject) {
            return new PdfDictionary(this);
        }

        // A cache hit re-keys the object with the requested generation and skips all parsing; new
        // builder objects are found here too, because addNewObject stores them in the same map.
        if (pdo != null) {
            if (pdo instanceof PdfBaseObject) {
                pdo.key = this.getRef(objectNumber, generation);
            }
            return pdo;
        }
        XrefEntry entry = getUsableEntry(objectNumber);
        if (entry == null) {
            objectCache.remove(objectNumberKey);
            return null;
        }
        // The requested generation must match the xref entry, so a reference with another
        // generation fails instead of returning this object.
        if (entry.uncompressed) {
            if (entry.generation != generation) {
                throw new PdfParseException("inconsistent generation in XRef (" + objectNumber + " " + entry.generation + ")");
            }
            // Reads from the entry offset to the end of input; only the header and one object are
            // consumed.
            BaseStream subInput = input.subStream(entry.offset, -1, null);
            PdfCharClass src = new PdfCharClass(subInput);
            PdfObjectReader reader = new PdfObjectReader(src, true, this);

            PdfObject n = reader.readObject();
            PdfObject g = reader.readObject();
            PdfObject keyword = reader.readObject();
            // The header must hold the requested number and generation followed by a keyword;
            // anything else counts as a corrupted entry.
            if (n.getType() != 7 || objectNumber != ((PdfNumber)n).value ||
                g.getType() != 7 || ((PdfNumber)g).value != generation ||
                keyword.getType() != 13) {
                throw new PdfParseException("corrupted XRef entry (" + objectNumber + " " + entry.generation + ") -> (" + n.toString() + " " + g.toString() + " " + keyword.toString() + ")");
            }
            if (keyword != PdfKeyword.of("obj")) {
                // keyword glued to the next token, e.g. "obj960": the rest is returned as a number
                if (((PdfKeyword)keyword).keyword.indexOf("obj") == 0) {
                    // Such a value skips decryption and objectCache, and a suffix that is not a
                    // decimal int falls through to the bad-entry error.
                    String breached = ((PdfKeyword)keyword).keyword.substring(3);
                    try {
                        obj = new PdfNumber(Integer.parseInt(breached, 10));
                        return obj;
                    } catch (NumberFormatException nfe) {

                    }
                }
                throw new PdfParseException("bad XRef entry ("+objectNumber+" "+entry.generation+") -> ("+n.toString()+" "+g.toString()+" "+keyword.toString()+")");
            }
            // With a decryptor, the object is read through the per-object context from forObject.
            // If that throws, the recursive call parses again from a fresh sub-stream at the same
            // offset.
            if (decryptor != null && !generateNew) {
                try {
                    obj = reader.readObject(decryptor.forObject(objectNumber, generation));
                } catch (Exception t) {
                    t.printStackTrace();
                    // fall back to reading the object without decryption
                    obj = loadObject(objectNumber, generation, true);
                }
            } else {
                obj = reader.readObject();
            }

            // Only PdfBaseObject results get a key and owner and are cached; other results are
            // returned uncached and parsed again on every request.
            if (obj instanceof PdfBaseObject) {
                ((PdfBaseObject)obj).key = getRef(objectNumber, generation);
                ((PdfBaseObject)obj).owner = this;
                objectCache.put(objectNumberKey, (PdfBaseObject)obj);
            }
        } else {
            // For a compressed entry, offset holds the object stream's number and generation holds
            // the object's index in it; the stream itself is loaded as generation 0 through the
            // normal path.
            PdfReference ref = new PdfReference(getRef(entry.offset, 0), this);
            PdfStream objStream = (PdfStream) resolveIndirect(ref);
            if (objStream.getType() != 11) throw new PdfParseException("bad ObjStm stream (" + objectNumber + " " + generation + ")");
            PdfBaseObject first = objStream.get("First");
            PdfBaseObject n = objStream.get("N");
            if (first.getType() != 7 || n.getType() != 7) {
                throw new PdfParseException("invalid first and n parameters for ObjStm stream");
            }
            // The stream begins with N pairs of object number and offset. The numbers are kept,
            // and the offsets are only type-checked. The N objects are then read one after another
            // from the reader's current position.
            int n1 = ((PdfNumber)n).value;
            PdfCharClass src = new PdfCharClass(objStream.baseStream);
            PdfObjectReader reader = new PdfObjectReader(src, false, this);
            reader.parseStreams = true;
            Vector objectNumbers = new Vector();
            Vector objectOffsets = new Vector();
            for (int i = 0; i < n1; i++) {
                PdfObject number = reader.readObject();
                if (number.getType() != 7) throw new PdfParseException("invalid object number in the ObjStm stream: " + number);
                objectNumbers.add((PdfNumber) number);
                PdfObject offset = reader.readObject();
                if (offset.getType() != 7) throw new PdfParseException("invalid object offset in the ObjStm stream: " + offset);
            }
            // Objects are collected by index. An object is cached only if its own xref entry
            // points into this stream at the same index, which includes the requested object, so
            // an object whose entry points elsewhere is not replaced in the cache.
            for (int i = 0; i < objectNumbers.size(); i++) {
                objectOffsets.add((PdfBaseObject)reader.readObject());
                PdfNumber number = (PdfNumber)objectNumbers.get(i);
                XrefEntry prev = (XrefEntry)xrefEntries.get(new Integer(number.value));
                // cache the other objects of the same object stream as well
                if(prev != null && prev.offset == entry.offset && prev.generation == i) {
                    ((HashMap) objectCache).put(new Integer(number.value), objectOffsets.get(i));
                }
            }
            // The requested index must fall within the objects actually read; for example, index 5
            // in a stream with N 5 is rejected.
            if (entry.generation < 0 || entry.generation >= objectOffsets.size()) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            PdfBaseObject object = (PdfBaseObject)objectOffsets.get(entry.generation);
            if (object == null) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            if (object instanceof PdfBaseObject) {
                ((PdfBaseObject)object).key = getRef(objectNumber, generation);
                ((PdfBaseObject)object).owner = this;
            }
            obj = object;
        }
        return obj;
    }

    /**
     * Registers a builder object under the next number counting down. The counter is decremented
     * first, so the first call gets Integer.MAX_VALUE - 1. The key is marked new and the object
     * goes into objectCache, so loadObject returns it without any xref entry. A null argument
     * returns -1 and uses up no number.
     */
    public final int addNewObject(PdfBaseObject rObject) {
        if (rObject == null) {
            return -1;
        }
        rObject.key = this.getRef(--nextNewObjectNumber, 0);
        rObject.key.isNew = true;
        objectCache.put(new Integer(nextNewObjectNumber),rObject);
        return rObject.key.number;

    }

    /**
     * One cross-reference record. For uncompressed entries, offset is a byte position in the
     * input; for compressed ones, offset and generation give the object stream number and the
     * index within it.
     */
    public class XrefEntry {
        public int offset;
        public int objectNumber;
        public int generation;
        public boolean free;
        public boolean uncompressed;

        public PdfObject cachedObject;
        public PdfObject value;

        @Override
        public String toString() {
            return this.objectNumber + ":" + this.generation + " " +
                   (this.free ? "free, " : "") + (this.uncompressed ? "uncomp, " : "") + this.offset;
        }
    }

    /**
     * Resume point for readXrefStreamEntries: the remaining Index ranges, the W widths, the entry
     * index within the current range and the stream position before that entry.
     */
    public class XrefStreamState {
        public PdfArray indexRanges;
        public PdfArray fieldWidths;
        public int currentIndex;
        public int streamOffset;

        public XrefStreamState(PdfArray indexRanges, PdfArray fieldWidths, int currentIndex, int streamOffset) {
            this.indexRanges = indexRanges;
            this.fieldWidths = fieldWidths;
            this.currentIndex = currentIndex;
            this.streamOffset = streamOffset;
        }
    }

    /**
     * Resume point for readXrefSubsections: the entry index within the current subsection, the
     * stream position, the reader's current and next tokens at that point, and the subsection
     * header once it has been read.
     */
    public class XrefParseState {
        public int subsectionIndex;
        public int streamPosition;
        public PdfObject savedFlags;
        public PdfObject savedValue;
        public PdfObject pendingKey;
        public PdfObject pendingValue;

        public XrefParseState(int subsectionIndex, int streamPosition, PdfObject savedFlags, PdfObject savedValue) {
            this.subsectionIndex = subsectionIndex;
            this.streamPosition = streamPosition;
            this.savedFlags = savedFlags;
            this.savedValue = savedValue;
        }
    }

    /**
     * Returns the hex MD5 digest of the given id. When the id is null or empty, it digests a
     * string built from free memory and the current time instead, so such ids differ between
     * calls. Returns null when MD5 is unavailable. The bytes use the platform default charset.
     */
    public static String generateFileId(String baseFileId) {

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }

        if (baseFileId == null || baseFileId.length() == 0) {

            long dd = System.currentTimeMillis();
            long fm = Runtime.getRuntime().freeMemory();
            baseFileId = fm + "320202" + dd;
        }

        byte[] bb = md.digest(baseFileId.getBytes());
        return PdfLog.toHex(bb);



    }

    /**
     * Removes unfinished Watermark objects from objectCache through the iterator, which avoids
     * concurrent modification, and calls inheritFromParent on every Watermark, including those
     * just removed.
     */
    public void flushBuilderObjects() {
        Iterator it = objectCache.keySet().iterator();
        while (it.hasNext()) {
            Integer key = (Integer)it.next();
            PdfBaseObject obj = (PdfBaseObject)objectCache.get(key);
            if (obj instanceof Watermark) {
                if (!((Watermark)obj).finished) {
                    it.remove();
                }
                ((Watermark)obj).inheritFromParent();
            }
        }
    }

    /**
     * Lists entries in ascending object number, marking uncompressed entries n and all others c,
     * and appending f for free ones.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Iterator it;
        sb.append("xref\n");
        TreeMap tm = new TreeMap (xrefEntries);
        for (it = tm.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry)it.next();
            XrefEntry entry = (XrefEntry) me.getValue();
            sb.append(entry.objectNumber).append(' ').append(entry.generation).append(' ')
                .append(entry.offset).append(entry.uncompressed ? " n" : " c")
                .append(entry.free ? " f" : "")  .append('\n');
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Prints the entry count, then resolves each non-free entry, which loads and may cache it as a
     * side effect. For streams it prints whether the data was decoded and prints the stream only
     * when it was.
     */
    public void dumpXref() throws Exception {
        System.out.println("xref");
        System.out.println("size: " + xrefEntries.size());
        Iterator it;
        TreeMap tm = new TreeMap (xrefEntries);
        for (it = tm.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry me = (Map.Entry)it.next();
            XrefEntry entry = (XrefEntry)me.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(entry.objectNumber).append(' ').append(entry.generation).append(' ')
                .append(entry.offset).append(entry.uncompressed ? " n" : " c").append(entry.free ? " f" : "");
            if (!entry.free) {
                PdfObject streambj = resolveEntry(entry);
                if (streambj.getType() == 11) {
                    System.out.println("STREAM decoded: " + ((PdfStream)streambj).baseStream.decoded);
                    if (((PdfStream)streambj).baseStream.decoded) {
                        System.out.println(streambj.toString());
                    }
                }
            }
        }
    }


}
