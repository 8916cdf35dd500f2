/*
 * Builds and keeps the cross-reference index that maps PDF object numbers to where each object can
 * be loaded, either for a new document or for an existing file read from a PdfInputStream. When
 * reading, loadXref walks the chain of xref tables and xref streams through readTrailerChain.
 * readTrailerChain drains pendingOffsets and appends the Prev and XRefStm offsets it finds. If
 * that fails, reconstructXref rebuilds the index by scanning the raw bytes for object headers.
 * Parsed entries go into xrefEntries, and loadObject turns object numbers into parsed objects
 * through objectCache, decrypting them once the trailer's Encrypt dictionary has set up decryptor.
 * New objects take numbers counting down from Integer.MAX_VALUE and share the same cache.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.encryption.CipherEngine;
import com.melvatro.pdf.encryption.EncryptDictionaryParams;
import com.melvatro.pdf.encryption.EncryptionSettings;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.encryption.PdfSecurityHandlers;
import com.melvatro.pdf.encryption.PermissionFlags;
import com.melvatro.pdf.encryption.SecurityProvider;
import com.melvatro.pdf.parser.obj.ObjectId;
import com.melvatro.pdf.parser.obj.PdfObject2;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class CrossRefTable {

    /**
     * Pre-decremented by addNewObject, so the first registered object gets Integer.MAX_VALUE - 1,
     * the next Integer.MAX_VALUE - 2, and so on.
     */
    public int nextNewObjectNumber = Integer.MAX_VALUE;
    /**
     * Set only by the reading constructor; loading objects from file offsets and reconstructXref
     * both read through it.
     */
    private com.melvatro.pdf.parser.stream.PdfInputStream source;
    /**
     * Keyed by object number. Table and stream parsing use putIfAbsent, so the first section read
     * in a chain keeps an object; reconstructXref uses put, so the last header found for a number
     * wins.
     */
    private HashMap<Integer, XrefEntry> xrefEntries;
    /**
     * Set once, by the first section parsed in any pass and never reset; readTrailerChain always
     * returns it.
     */
    private com.melvatro.pdf.parser.obj.PdfDictionary firstTrailer;
    private String password;
    /**
     * Offsets already queued as XRefStm targets or found as xref-stream objects; readTrailerChain
     * checks it before queuing an XRefStm offset.
     */
    private HashMap seenOffsets;
    /**
     * Offsets of objects that reconstructXref recognized as xref streams; each is later read as
     * its own chain.
     */
    private Vector scannedOffsets;
    /**
     * Keyed by object number only, so a cached object is returned whatever generation is asked
     * for; holds both parsed objects and objects registered through addNewObject.
     */
    private HashMap<Integer, com.melvatro.pdf.parser.obj.PdfObject> objectCache;
    /**
     * Resume point for xref table parsing; non-null only while a table is being read, and cleared
     * on completion or on any error in readTrailerChain.
     */
    private ParseState parseState;
    /**
     * Resume point for xref stream parsing, created by readXrefStream and cleared once the stream
     * is fully read or parsing fails.
     */
    private XrefStreamState streamState;
    /**
     * Stays null until loadXref finds an Encrypt dictionary with an array ID; while non-null,
     * loadObject parses objects through parseEncrypted.
     */
    public SecurityProvider<CipherEngine> decryptor;
    public SecurityProvider<CipherEngine> encryptor;
    private PdfDocument settings;
    /**
     * The start offset passed to loadXref, kept as given even when the recovery path rebuilds the
     * index.
     */
    public int xrefOffset;
    
    /**
     * Registers the catalog and, unless the standard is PDF/A-4, the info dictionary as new
     * objects, then builds a trailer that points at them. Example: the catalog gets
     * Integer.MAX_VALUE - 1 and the info dictionary Integer.MAX_VALUE - 2. Under PDF/A-4
     * infoNumber stays -1 and no Info entry is written.
     */
    public CrossRefTable(PdfDocument settings, com.melvatro.pdf.parser.obj.PdfDictionary catalog, com.melvatro.pdf.parser.obj.PdfDictionary info) {
        objectCache = new HashMap<>();
        xrefEntries = new HashMap<>();
        this.settings = settings;
        int rootNumber = this.addNewObject(catalog);
        int infoNumber = -1;
        if (!settings.standard.isPdfA4()) {
            infoNumber = this.addNewObject(info);
        }
        trailer = new com.melvatro.pdf.parser.obj.PdfDictionary2(this);
        // The same string fills both ID slots; a non-empty document id property makes the ID
        // repeatable, otherwise generateId seeds it from the clock.
        com.melvatro.pdf.parser.obj.PdfString id = new com.melvatro.pdf.parser.obj.PdfString(generateId(settings.getProperty("melvatro.document.id")));
        com.melvatro.pdf.parser.obj.PdfArray idArray = new com.melvatro.pdf.parser.obj.PdfArray(this);
        idArray.addItem(id);
        idArray.addItem(id);
        this.trailer.setValue("ID", idArray);
        if (!settings.standard.isPdfA4()) {
            this.trailer.setValue("Info", new com.melvatro.pdf.parser.obj.PdfReference(getReference(infoNumber, 0), this));
        }
        this.trailer.setValue("Root", new com.melvatro.pdf.parser.obj.PdfReference(getReference(rootNumber, 0), this));
    }
    
    /**
     * Starts with an empty index. The first xref offset must be queued with addPendingOffset
     * before loadXref, or readTrailerChain has nothing to read and loadXref falls back to
     * reconstruction.
     */
    public CrossRefTable(com.melvatro.pdf.parser.stream.PdfInputStream source, String password) {
        this.source = source;
        xrefEntries = new HashMap<>();
        seenOffsets = new HashMap();
        scannedOffsets = new Vector();
        pendingOffsets = new Vector();
        objectCache = new HashMap<>();
        this.password = password;
    }
    
    /**
     * For an uncompressed entry, offset is the byte position of the "N G obj" header. For a
     * compressed entry (neither free nor uncompressed), offset holds the object number of the
     * containing object stream and generation holds the object's index inside it, as loadObject
     * reads them.
     */
    public class XrefEntry {
        public int offset;
        public int objectNumber;
        public int generation;
        public boolean free;
        public boolean uncompressed;
        public PdfObject2 cachedValue;
        public PdfObject2 cachedStream;
        
        @Override
        public String toString() {
            return objectNumber + ":" + generation + " " + (free ? "free, " : "") + (uncompressed ? "uncomp, " : "")
                    + offset;
        }
        
    }
    
    public HashMap referenceCache = new HashMap();
    
    /**
     * Interns one ObjectId per number and generation pair, so repeated lookups return the same
     * instance. Example: getReference(5, 0) builds the key "5:0". The colon keeps 1:23 apart from
     * 12:3.
     */
    public final ObjectId getReference(int num, int gen) {
        String key = num + ":" + gen;
        ObjectId ref = (ObjectId) referenceCache.get(key);
        if (ref == null) {
            ref = new ObjectId(num, gen, this);
            referenceCache.put(key, ref);
        }
        return ref;
    }
    
    /**
     * Records which index pair and entry an xref stream read had reached, and the stream position
     * of that entry, so a later call resumes there; index pairs are removed as they finish.
     */
    public class XrefStreamState {
        public com.melvatro.pdf.parser.obj.PdfArray index;
        public com.melvatro.pdf.parser.obj.PdfArray widths;
        public int nextObjectIndex;
        public int savedOffset;
        
        public XrefStreamState(com.melvatro.pdf.parser.obj.PdfArray index, com.melvatro.pdf.parser.obj.PdfArray widths, int nextObjectIndex, int savedOffset) {
            this.index = index;
            this.widths = widths;
            this.nextObjectIndex = nextObjectIndex;
            this.savedOffset = savedOffset;
        }
    }
    
    /**
     * Holds the parser position and tokens at the start of the current table entry, plus a
     * subsection header already read, so parsing can restart at that entry.
     */
    public class ParseState {
        public int subsectionIndex;
        public int streamPos;
        public PdfObject2 savedToken;
        public PdfObject2 savedLookahead;
        public PdfObject2 pendingStart;
        public PdfObject2 pendingLength;
        
        public ParseState(int subsectionIndex, int streamPos, PdfObject2 savedToken, PdfObject2 savedLookahead) {
            this.subsectionIndex = subsectionIndex;
            this.streamPos = streamPos;
            this.savedToken = savedToken;
            this.savedLookahead = savedLookahead;
        }
    }
    
    private Vector pendingOffsets;
    public com.melvatro.pdf.parser.obj.PdfDictionary trailer;
    
    /**
     * Queues an xref section offset for the next readTrailerChain pass.
     */
    public void addPendingOffset(com.melvatro.pdf.parser.obj.PdfNumber offset) {
        pendingOffsets.add(offset);
    }
    
    /**
     * Tries the normal chain first. Any IOException, or a null trailer, triggers exactly one
     * recursive retry in recovery mode. In recovery mode an IOException propagates, while a null
     * trailer only logs and returns, leaving trailer unset. Once a trailer is found, an Encrypt
     * entry sets up decryptor.
     */
    public void loadXref(int offset, boolean recoveryMode) throws IOException {        
        this.xrefOffset = offset;
        com.melvatro.pdf.parser.obj.PdfDictionary trl = null;
        try {
            if (!recoveryMode) {
                trl = readTrailerChain(false);
            } else {
                ParserUtil.info("Re-indexing all PDF objects");
                trl = reconstructXref();
            }
        } catch (IOException e) {
            if (!recoveryMode) {
                ParserUtil.warn("Attempt to re-parse in recovery mode");
                this.loadXref(offset, true);
                return;
            } else {
                throw e;
            }
        }
        if (trl == null) {
            if (!recoveryMode) {
                ParserUtil.warn("Attempt to re-parse PDF in recovery mode");
                this.loadXref(offset, true);
                return;
            } else {
                ParserUtil.warn("Cannot read document XREF");
                return;
            }
        }
        // Makes references inside the trailer resolve against this table.
        trl.setOwner(this);
        this.trailer = trl;
        com.melvatro.pdf.parser.obj.PdfDictionary2 encrypt = null;
        {
            // Encrypt may be inline or indirect; an indirect one is loaded through resolve without
            // decryption as long as decryptor is still null.
            com.melvatro.pdf.parser.obj.PdfObject encDict = trailer.get("Encrypt");
            if (encDict == null) {
                return;
            }
            if (encDict instanceof com.melvatro.pdf.parser.obj.PdfReference) {
                encrypt = (com.melvatro.pdf.parser.obj.PdfDictionary2) resolve(encDict);
            } else if (encDict instanceof com.melvatro.pdf.parser.obj.PdfDictionary) {
                encrypt = (com.melvatro.pdf.parser.obj.PdfDictionary2) encDict;
            }
        }
        if (encrypt != null)  {
            PdfObject2 idObj = trl.get("ID");
            // Decryption is set up only when ID is an array; its first string is the file ID, and
            // an empty array passes null.
            if (idObj != null && idObj.getType() == PdfObject2.TYPE_ARRAY) {
                com.melvatro.pdf.parser.obj.PdfArray id = (com.melvatro.pdf.parser.obj.PdfArray) idObj;
                byte[] fileId = id.size() > 0 ? ((com.melvatro.pdf.parser.obj.PdfString) id.getItem(0)).getBytes() : null;
                EncryptDictionaryParams p = new EncryptDictionaryParams(encrypt);
                // The parameters object is registered under a new number from the countdown, like
                // any added object.
                this.addNewObject(p);
                // The one password serves as both passwords. V above 3 selects AES: V=4 turns it
                // on, while V=2 leaves it off.
                EncryptionSettings s = new EncryptionSettings(password, password, new PermissionFlags( encrypt.getInt("P")));
                s.setUseAes(encrypt.getInt("V") > 3);
                s.setKeyLength(encrypt.getInt("Length"));
                decryptor = PdfSecurityHandlers.instance.getHandler("Standard");
                decryptor.initialize(false, s, p, fileId, password);
            }
        }
    }
    
    /**
     * Called right after the "xref" keyword. On the first call it captures the parser position,
     * then reads every subsection, and requires the "trailer" keyword followed by a dictionary.
     * parseState is cleared before the type check, so a malformed trailer still leaves no stale
     * resume state.
     */
    public com.melvatro.pdf.parser.obj.PdfDictionary parseXrefTable(PdfObjectParser parser) throws PdfEncryptionException, IOException {
        if (parseState == null) {
            parseState = new ParseState(0, parser.lexer.stream.position, parser.token, parser.lookahead);
        }
        
        PdfObject2 next = this.parseXrefSubsections(parser);
        
        if (next != com.melvatro.pdf.parser.obj.PdfKeyword.get("trailer")) {
            throw new PdfParseException("invalid XRef table: could not find trailer dictionary");
        }
        
        PdfObject2 obj = parser.nextObject();
        parseState = null;
        if (obj.getType() != PdfObject2.TYPE_DICTIONARY) {
            throw new PdfParseException("invalid XRef table: could not parse trailer dictionary");
        }
        return (com.melvatro.pdf.parser.obj.PdfDictionary) obj;
    }
    
    /**
     * Restores the parser from parseState on entry, so each call resumes where the last one
     * stopped. Each subsection is a "start count" header followed by count entries of "offset
     * generation keyword", and entry i gets object number start + i. Example: the header "10 3"
     * yields objects 10, 11 and 12.
     */
    public PdfObject2 parseXrefSubsections(PdfObjectParser parser) throws PdfEncryptionException, IOException {
        com.melvatro.pdf.parser.stream.PdfInputStream stream = parser.lexer.stream;
        stream.position = parseState.streamPos;
        parser.token = parseState.savedToken;
        parser.lookahead = parseState.savedLookahead;
        
        while (true) {
            PdfObject2 startNumber;
            PdfObject2 rangeLength;
            
            // a subsection header may already have been read by an interrupted pass
            if (parseState.pendingStart == null || parseState.pendingLength == null) {
                // Subsections end at the trailer keyword. Before returning, object 0 is checked:
                // an in-use entry for it is rejected.
                startNumber = parser.nextObject();
                
                if (startNumber == com.melvatro.pdf.parser.obj.PdfKeyword.get("trailer")) {
                    XrefEntry e = xrefEntries.get(new Integer(0));
                    if (e != null && !e.free) {
                        throw new PdfParseException("invalid XRef table: unexpected first object");
                    }
                    return startNumber;
                }
                
                parseState.pendingStart = startNumber;
                parseState.pendingLength = parser.nextObject();
            }
            
            startNumber = parseState.pendingStart;
            rangeLength = parseState.pendingLength;
            
            if (startNumber.getType() == PdfObject2.TYPE_NUMBER && rangeLength.getType() == PdfObject2.TYPE_NUMBER) {
                for (int i = parseState.subsectionIndex; i < ((com.melvatro.pdf.parser.obj.PdfNumber) rangeLength).value; i++) {
                    // Saves the state before each entry is read, so a restart re-reads that entry
                    // instead of skipping it.
                    parseState.streamPos = stream.position;
                    parseState.subsectionIndex = i;
                    parseState.savedToken = parser.token;
                    parseState.savedLookahead = parser.lookahead;
                    
                    PdfObject2 offset = parser.nextObject();
                    PdfObject2 generationNo = parser.nextObject();
                    PdfObject2 keyword = parser.nextObject();
                    XrefEntry e = new XrefEntry();
                    if (keyword == com.melvatro.pdf.parser.obj.PdfKeyword.get("f")) {
                        e.free = true;
                    } else if (keyword == com.melvatro.pdf.parser.obj.PdfKeyword.get("n")) {
                        e.uncompressed = true;
                    }
                    // The keyword must be f or n; any other keyword, or a non-numeric offset or
                    // generation, throws.
                    if (offset.getType() != PdfObject2.TYPE_NUMBER || generationNo.getType() != PdfObject2.TYPE_NUMBER || (e.free || e.uncompressed) == false) {
                        throw new PdfParseException("invalid entry in XRef subsection: " + startNumber + ", " + rangeLength);
                    }
                    
                    e.offset = ((com.melvatro.pdf.parser.obj.PdfNumber) offset).value;
                    e.generation = ((com.melvatro.pdf.parser.obj.PdfNumber) generationNo).value;
                    e.objectNumber = i + ((com.melvatro.pdf.parser.obj.PdfNumber) startNumber).value;
                    // Free entries and entries with offset 0 are never stored, and putIfAbsent
                    // keeps an entry already read from an earlier section.
                    if (!e.free && e.offset != 0) {
                        xrefEntries.putIfAbsent(new Integer(e.objectNumber), e);
                    }
                }
                
                // The subsection is finished: its index and pending header are cleared, so the
                // next loop iteration reads a fresh header.
                parseState.subsectionIndex = 0;
                parseState.streamPos = stream.position;
                parseState.savedToken = parser.token;
                parseState.savedLookahead = parser.lookahead;
                parseState.pendingStart = null;
                parseState.pendingLength = null;
            } else {
                throw new PdfParseException("invalid XRef table: wrong types in subsection header");
            }
        }
    }
    
    /**
     * The stream dictionary doubles as the trailer. Without an Index entry, the whole range is
     * assumed to be 0 through Size - 1.
     */
    public com.melvatro.pdf.parser.obj.PdfDictionary readXrefStream(com.melvatro.pdf.parser.stream.PdfInputStream stream) throws PdfParseException {
        if (streamState == null) {
            com.melvatro.pdf.parser.obj.PdfDictionary trailer = stream.params;
            com.melvatro.pdf.parser.obj.PdfArray widths = (com.melvatro.pdf.parser.obj.PdfArray) trailer.get("W");
            com.melvatro.pdf.parser.obj.PdfArray index = (com.melvatro.pdf.parser.obj.PdfArray) trailer.get("Index");
            if (index == null) {
                index = new com.melvatro.pdf.parser.obj.PdfArray(this);
                index.addItem(new com.melvatro.pdf.parser.obj.PdfNumber(0));
                // Example: Size 20 gives the pair [0 20], which covers objects 0 to 19.
                index.addItem((com.melvatro.pdf.parser.obj.PdfNumber) trailer.get("Size"));
            }
            streamState = new XrefStreamState(index, widths, 0, stream.position);
        }
        this.parseXrefStreamEntries(stream);
        // Cleared only after every entry has been read, so an exception inside
        // parseXrefStreamEntries leaves the resume point for readTrailerChain to discard.
        streamState = null;
        return stream.params;
    }
    
    /**
     * Each entry is three big-endian fields whose byte widths come from W. Example: with W = [1 2
     * 1], the bytes 01 00 2A 00 give type 1, offset 42 and generation 0. Index is consumed two
     * numbers at a time, and each finished pair is removed from state.index.
     */
    public void parseXrefStreamEntries(com.melvatro.pdf.parser.stream.PdfInputStream stream) throws PdfParseException {
        XrefStreamState state = streamState;
        stream.position = state.savedOffset;
        com.melvatro.pdf.parser.obj.PdfArray widths = state.widths;
        com.melvatro.pdf.parser.obj.PdfNumber typeWidth = (com.melvatro.pdf.parser.obj.PdfNumber) widths.getItem(0);
        com.melvatro.pdf.parser.obj.PdfNumber offsetWidth = (com.melvatro.pdf.parser.obj.PdfNumber) widths.getItem(1);
        com.melvatro.pdf.parser.obj.PdfNumber generationWidth = (com.melvatro.pdf.parser.obj.PdfNumber) widths.getItem(2);
        com.melvatro.pdf.parser.obj.PdfArray index = state.index;
        while (index.size() > 1) {
            com.melvatro.pdf.parser.obj.PdfNumber start = (com.melvatro.pdf.parser.obj.PdfNumber) index.getItem(0);
            com.melvatro.pdf.parser.obj.PdfNumber length = (com.melvatro.pdf.parser.obj.PdfNumber) index.getItem(1);
            if (start.getType() != PdfObject2.TYPE_NUMBER || length.getType() != PdfObject2.TYPE_NUMBER) {
                throw new PdfParseException("invalid XRef range fields: " + start + ", " + length);
            }
            if (typeWidth.getType() != PdfObject2.TYPE_NUMBER || offsetWidth.getType() != PdfObject2.TYPE_NUMBER || generationWidth.getType() != PdfObject2.TYPE_NUMBER) {
                throw new PdfParseException("invalid XRef entry fields length: " + start + ", " + length);
            }
            for (int i = state.nextObjectIndex; i < length.value; i++) {
                state.nextObjectIndex = i;
                state.savedOffset = stream.position;
                int type = 0;
                int offset = 0;
                int generation = 0;
                // Each byte shifts the value left by 8 and ORs itself in, so the first byte read
                // is the most significant.
                for (int j = 0; j < typeWidth.value; j++) {
                    type <<= 8;
                    type |= stream.read();
                }
                // a missing type field defaults to an uncompressed entry
                if (typeWidth.value == 0) {
                    type = 1;
                }
                for (int j = 0; j < offsetWidth.value; j++) {
                    offset <<= 8;
                    offset |= stream.read();
                }
                for (int j = 0; j < generationWidth.value; j++) {
                    generation <<= 8;
                    generation |= stream.read();
                }
                XrefEntry e = new XrefEntry();
                e.offset = offset;
                e.generation = generation;
                // Type 0 marks a free entry, type 1 a direct offset, and type 2 an object-stream
                // entry (neither flag set); any other type throws.
                switch (type) {
                    case 0:
                        e.free = true;
                        break;
                    case 1:
                        e.uncompressed = true;
                        break;
                    case 2:
                        break;
                    default:
                        throw new PdfParseException("invalid XRef entry type: " + type);
                }
                e.objectNumber = i + start.value;
                // As with tables, free entries and zero offsets are dropped, and an object already
                // indexed keeps its first entry.
                if (!e.free && e.offset != 0) {
                    xrefEntries.putIfAbsent(new Integer(e.objectNumber), e);
                }
            }
            // Resets the resume point so the next pair starts at its first entry.
            state.nextObjectIndex = 0;
            state.savedOffset = stream.position;
            index.removeItem(0);
            index.removeItem(0);
        }
    }
    
    // reads up to a line end or comment start, stopping early after an "N G obj" header
    private String readLine(byte[] source, int pos) {
        String s = "";
        int spacesFound = 0;
        
        byte c = source[pos];
        // Characters accumulate one byte at a time until a stop byte is reached.
        while (c != 13 && c != 10 && c != 37) {
            pos += 1;
            if (pos >= source.length) {
                break;
            }
            // The two early exits return the "N G obj" header alone when the next byte starts the
            // object body or another separator follows, so the caller sees exactly three tokens.
            if (c == 60 && spacesFound == 2 && s.endsWith(" obj")) {
                break;
            }
            if (c == 32 && ++spacesFound == 3 && s.endsWith(" obj")) {
                break;
            }
            s += (char) c;
            c = source[pos];
        }
        return s;
    }
    
    // returns the distance from start to the first occurrence of what
    private int indexOfBytes(byte[] source, int start, byte[] what) {
        // When the pattern is absent, the result is the distance to the end of source. Example:
        // start 10 in a 100-byte array gives 90.
        int gotcha = what.length;
        int top = source.length;
        int res = 0;
        
        while (start < top) {
            int i = 0;
            for (i = 0; i < gotcha && start + i < top && source[start + i] == what[i]; i++) {
                ;
            }
            if (i >= gotcha) {
                break;
            }
            start++;
            res++;
        }
        return res;
    }
    
    /**
     * Rebuilds the index by walking the whole file. Whitespace and comment lines are skipped.
     * Every numeric "N G obj" line is recorded as an uncompressed entry, and the walk jumps past
     * its end marker. Every "xref" line has its trailer position recorded. Xref-stream objects
     * found on the way are then read as chains, and the recorded trailers are parsed last, so a
     * classic trailer overrides one taken from a stream.
     */
    private com.melvatro.pdf.parser.obj.PdfDictionary reconstructXref() throws IOException {
        byte[] trailer = new byte [] {
            116, 114, 97, 105, 108, 101, 114,
        };
        byte[] startxref = new byte [] {
            115, 116, 97, 114, 116, 120, 114, 101, 102,
        };
        byte[] endobj = new byte [] {
            101, 110, 100, 111, 98, 106,
        };
        byte[] xrefKey = new byte [] {
            47, 88, 82, 101, 102,
        };
        source.position = 0;
        byte[] data = source.readAll();
        int offset = source.start;
        int length = data.length;
        
        Vector refooters = new Vector();
        
        // scan the raw bytes for object headers and xref sections
        while (offset < length) {
            byte c = data[offset];
            if (c == 32 || c == 9 || c == 13 || c == 10) {
                offset++;
            } else if (c == 37) {
                do {
                    offset++;
                    if (offset >= length) {
                        break;
                    }
                    c = data[offset];
                } while (c != 13 && c != 10);
            } else {
                String line = readLine(data, offset);
                if ("xref".equals(line)) {
                    // Records where the trailer marker follows this xref section, then jumps
                    // toward the next marker; a missing marker moves offset to the end of data and
                    // ends the scan.
                    offset += indexOfBytes(data, offset, trailer);
                    refooters.add(new Integer(offset));
                    offset += indexOfBytes(data, offset, startxref);
                } else {
                    StringTokenizer tk = new StringTokenizer(line, " ");
                    // parseInt throws for lines whose first token is not a number; the catch below
                    // then advances one line. A numeric first token still skips to the end marker
                    // even when the third token is not "obj".
                    if (tk.countTokens() == 3) {
                        String s1 = tk.nextToken();
                        String s2 = tk.nextToken();
                        String s3 = tk.nextToken();
                        try {
                            int objNo = Integer.parseInt(s1);
                            if ("obj".equals(s3)) {
                                XrefEntry x = new XrefEntry();
                                x.offset = offset;
                                x.objectNumber = objNo;
                                x.generation = Integer.parseInt(s2);
                                x.uncompressed = true;
                                xrefEntries.put(new Integer(objNo), x);
                            }
                            // The copy runs from the header to just past the end marker, clipped
                            // to the bytes left. Example: the marker 100 bytes ahead gives delta
                            // 107.
                            int delta = Math.min(indexOfBytes(data, offset, endobj) + 7, length - offset);
                            byte[] oc = new byte[delta];
                            
                            System.arraycopy(data, offset, oc, 0, delta);
                            
                            // If the key is absent, ri equals delta, so the test below fails and
                            // nothing is recorded.
                            int ri = indexOfBytes(oc, 0, xrefKey);
                            
                            // "/XRef" not followed by a letter marks an xref stream object
                            if (ri + 5 < delta && oc[ri + 5] < 64) {
                                scannedOffsets.add(new com.melvatro.pdf.parser.obj.PdfNumber(offset));
                                seenOffsets.put(new com.melvatro.pdf.parser.obj.PdfNumber(offset), Boolean.TRUE);
                            }
                            offset += delta;
                            
                        } catch (NumberFormatException e) {
                            // Skips the line plus the one stop byte that ended it.
                            offset += line.length() + 1;
                        }
                    } else {
                        offset += line.length() + 1;
                    }
                }
            }
        }
        
        int count = 0;
        // an xref stream's dictionary is the trailer of a file without a trailer keyword
        com.melvatro.pdf.parser.obj.PdfDictionary streamTrailer = null;
        // the start offsets that failed are not read again
        pendingOffsets.clear();
        
        // Each scanned xref-stream offset is read as its own chain, with Prev links followed, and
        // in recovery mode a failure returns null. readTrailerChain returns firstTrailer, which
        // keeps the first dictionary set in any pass, so streamTrailer may come from an earlier
        // section rather than this offset.
        if ((count = scannedOffsets.size()) > 0) {
            for (int i = 0; i < count; i++) {
                pendingOffsets.clear();
                pendingOffsets.add(scannedOffsets.get(i));
                com.melvatro.pdf.parser.obj.PdfDictionary found = readTrailerChain(true);
                if (found != null) {
                    streamTrailer = found;
                }
            }
        }
        com.melvatro.pdf.parser.obj.PdfDictionary trl = streamTrailer;
        
        // The parser reads directly at each recorded position, which should start with the trailer
        // keyword.
        if ((count = refooters.size()) > 0) {
            for (int i = 0; i < count; i++) {
                source.position = ((Integer) refooters.get(i)).intValue();
                PdfObjectParser parser = new PdfObjectParser(new PdfLexer(source), true, this);
                PdfObject2 t = parser.nextObject();
                if (t == com.melvatro.pdf.parser.obj.PdfKeyword.get("trailer")) {
                    PdfObject2 dic = parser.nextObject();
                    if (dic.getType() == PdfObject2.TYPE_DICTIONARY) {
                        trl = (com.melvatro.pdf.parser.obj.PdfDictionary) dic;
                        
                        // prefer a trailer carrying the document ID, else keep the last one found
                        if (trl.containsKey("ID")) {
                            break;
                        }
                    }
                }
            }
        }
        
        // Without any trailer the document cannot be indexed, and loadXref lets this propagate in
        // recovery mode.
        if (trl == null) {
            throw new PdfParseException("invalid PDF structure");
        }
        return trl;
    }
    
    /**
     * Treats pendingOffsets as a worklist that grows while it is walked: Prev and XRefStm offsets
     * are appended and reached later in the same loop. visitedOffsets stops a cycle of Prev links
     * within one call. Any exception clears both resume states; recovery callers then get null,
     * while others get an IOException.
     */
    public com.melvatro.pdf.parser.obj.PdfDictionary readTrailerChain(boolean forRecovery) throws IOException {
        
        HashSet<Integer> visitedOffsets = new HashSet<Integer>();
        try {
            for (int index = 0; index < pendingOffsets.size(); index++) {
                
                com.melvatro.pdf.parser.obj.PdfNumber offsetAsNumber = (com.melvatro.pdf.parser.obj.PdfNumber) pendingOffsets.get(index);
                if (!visitedOffsets.add(Integer.valueOf(offsetAsNumber.value))) {
                    // this xref section has already been read in this pass
                    continue;
                }
                // A lone offset of 0 means there is no usable xref, so null sends loadXref to
                // recovery; 0 anywhere else in the list is still read.
                if (offsetAsNumber.value == 0) {
                    if (index == 0 && pendingOffsets.size() == 1) {
                        return null;
                    }
                }
                
                source.position = offsetAsNumber.value;
                PdfObjectParser parser = new PdfObjectParser(new PdfLexer(source), true, this);
                
                PdfObject2 obj = parser.nextObject();
                
                com.melvatro.pdf.parser.obj.PdfDictionary dic = null;
                if (obj == com.melvatro.pdf.parser.obj.PdfKeyword.get("xref")) {
                    dic = parseXrefTable(parser);
                    if (firstTrailer == null) {
                        firstTrailer = dic;
                    }
                    
                    // A hybrid file's XRefStm stream is queued only once across passes, and it is
                    // read after the table, so entries already taken from the table keep
                    // precedence.
                    PdfObject2 xrefStm = dic.get("XRefStm");
                    if (xrefStm != null && xrefStm.getType() == PdfObject2.TYPE_NUMBER) {
                        com.melvatro.pdf.parser.obj.PdfNumber xrefStmOffset = (com.melvatro.pdf.parser.obj.PdfNumber) xrefStm;
                        if (!seenOffsets.containsKey(xrefStmOffset)) {
                            seenOffsets.put(xrefStmOffset, Boolean.TRUE);
                            pendingOffsets.add(xrefStmOffset);
                        }
                    }
                } else if (obj.getType() == PdfObject2.TYPE_NUMBER) {
                    // An xref stream must start with the header "number number obj" followed by a
                    // stream object; anything else is reported as corruption.
                    if (parser.nextObject().getType() != PdfObject2.TYPE_NUMBER) {
                        throw new PdfParseException("corrupted XRef stream");
                    }
                    if (parser.nextObject() != com.melvatro.pdf.parser.obj.PdfKeyword.get("obj")) {
                        throw new PdfParseException("corrupted XRef stream");
                    }
                    PdfObject2 stm = parser.nextObject();
                    if (stm.getType() != PdfObject2.TYPE_STREAM) {
                        throw new PdfParseException("corrupted XRef stream");
                    }
                    dic = readXrefStream(((com.melvatro.pdf.parser.obj.RawStream) stm).stream);
                    if (firstTrailer == null) {
                        firstTrailer = dic;
                    }
                    if (dic == null) {
                        throw new PdfParseException("failed to read XRef stream");
                    }
                }
                if (dic != null) {
                    // A numeric Prev is queued as the next section. A Prev given as a reference is
                    // queued with its object number used as the offset.
                    PdfObject2 prev = dic.get("Prev");
                    if (prev == null || prev.getType() != PdfObject2.TYPE_NUMBER) {
                        if ((prev != null) && (prev.getType() == PdfObject2.TYPE_REFERENCE)) {
                            pendingOffsets.add(new com.melvatro.pdf.parser.obj.PdfNumber(((com.melvatro.pdf.parser.obj.PdfReference) prev).objectId.number));
                        }
                    } else {
                        pendingOffsets.add(prev);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ParserUtil.warn("(error while reading XRef): " + ex);
            parseState = null;
            streamState = null;
            if (forRecovery) {
                return null;
            }
            throw new IOException("xref parsing failed");
        }
        return firstTrailer;
    }
    
    public int entryCount() {
        return xrefEntries.size();
    }
    
    /**
     * Returns null when no entry exists; otherwise it builds the reference from the entry's stored
     * generation.
     */
    public com.melvatro.pdf.parser.obj.PdfReference getObjectReference(int objNo) {
        XrefEntry ref = xrefEntries.get(new Integer(objNo));
        
        if (ref == null) {
            return null;
        }
        return new com.melvatro.pdf.parser.obj.PdfReference(getReference(ref.objectNumber, ref.generation), this);
    }
    
    /**
     * Rejects missing entries, free entries and entries at offset 0, so loadObject never reads
     * from those.
     */
    private XrefEntry findUsableEntry(int objectNumber) {
        XrefEntry ref = xrefEntries.get(new Integer(objectNumber));
        if (ref == null) {
            return null;
        }
        return ref.free || ref.offset == 0 ? null : ref;
    }
    
    /**
     * Non-reference objects come back unchanged, so callers can pass any value through it.
     */
    public PdfObject2 resolve(PdfObject2 object) throws IOException {
        if (object == null) {
            return null;
        }
        if (object.getType() != PdfObject2.TYPE_REFERENCE) {
            return (object);
        }
        return resolvePdfReference(((com.melvatro.pdf.parser.obj.PdfReference) object));
    }
    
    public PdfObject2 resolvePdfReference(com.melvatro.pdf.parser.obj.PdfReference reference) throws IOException {
        return loadObject(reference.reference.number, reference.reference.generation, false);
    }
    
    /**
     * An ObjectId made by another table is loaded through that table, so references carried
     * between documents read from their own source.
     */
    public PdfObject2 resolveReference(ObjectId object, boolean recovery) throws IOException {
        if (object.owner != this) {
            return object.owner.loadObject(object.number, object.generation, recovery);
        }
        return loadObject(object.number, object.generation, recovery);
    }
    
    private PdfObject2 loadEntry(XrefEntry entry) throws IOException {
        return loadObject(entry.objectNumber, entry.generation, false);
    }

    /**
     * Checks the cache first, keyed by object number, then finds the entry. An uncompressed object
     * is parsed at its offset after its "N G obj" header is checked against the requested numbers.
     * A compressed one is taken from its object stream, and the other objects of that stream that
     * the index maps there are cached as well.
     */
    public PdfObject2 loadObject(int objectNumber, int generation, boolean recovery) throws IOException {
        Integer key = new Integer(objectNumber);
        PdfObject2 _obj = objectCache.get(key);
        if (_obj instanceof com.melvatro.pdf.parser.obj.PdfObject) {
            com.melvatro.pdf.parser.obj.PdfObject cachedObject = (com.melvatro.pdf.parser.obj.PdfObject) _obj;
            if (cachedObject != null) {
                if (cachedObject instanceof com.melvatro.pdf.parser.obj.PdfObject) {
                    // A cache hit is re-stamped with the requested generation, because the cache
                    // key ignores generation.
                    cachedObject.objectId = getReference(objectNumber, generation);
                }
                return cachedObject;
            }
        } else if (_obj instanceof PdfObject2) {
            return new com.melvatro.pdf.parser.obj.PdfDictionary2(this);
        }
        XrefEntry e = findUsableEntry(objectNumber);
        if (e == null) {
            // No usable entry means the object is not available, and any cached value for the
            // number is dropped.
            objectCache.remove(key);
            return null;
        }
        if (e.uncompressed) {
            // A direct entry must match the requested generation exactly; object-stream entries
            // skip this check.
            if (e.generation != generation) {
                throw new PdfParseException("inconsistent generation in XRef " + "(" + objectNumber + " " + e.generation + ")");
            }
            com.melvatro.pdf.parser.stream.PdfInputStream objSource = source.subStream(e.offset, -1, null);
            
            PdfObjectParser parser = new PdfObjectParser(new PdfLexer(objSource), true, this);
            PdfObject2 number = parser.nextObject();
            PdfObject2 gen = parser.nextObject();
            PdfObject2 token = parser.nextObject();
            if (number.getType() == PdfObject2.TYPE_NUMBER && objectNumber == ((com.melvatro.pdf.parser.obj.PdfNumber) number).value
                    && gen.getType() == PdfObject2.TYPE_NUMBER && ((com.melvatro.pdf.parser.obj.PdfNumber) gen).value == generation
                    && token.getType() == PdfObject2.TYPE_KEYWORD)  {
                if (token == com.melvatro.pdf.parser.obj.PdfKeyword.get("obj")) {
                    PdfObject2 obj = null;
                    // Decryption is skipped in recovery; if it fails, the object is loaded again
                    // with recovery set, which parses it as plain text.
                    if (decryptor != null && !recovery) {
                        try {
                            obj = parser.parseEncrypted(objectNumber, generation);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            obj = loadObject(objectNumber, generation, true);
                        }
                    } else {
                        obj = parser.nextObject();
                    }
                    if (obj instanceof com.melvatro.pdf.parser.obj.PdfObject) {
                        ((com.melvatro.pdf.parser.obj.PdfObject) obj).objectId = getReference(objectNumber, generation);
                        ((com.melvatro.pdf.parser.obj.PdfObject) obj).xref = this;
                        objectCache.put(key, (com.melvatro.pdf.parser.obj.PdfObject) obj);
                    }
                    return obj;
                } else {
                    // keyword glued to a number, e.g. "obj123"
                    if (((com.melvatro.pdf.parser.obj.PdfKeyword) token).text.indexOf("obj") == 0) {
                        // Example: the token "obj5" returns the number 5; any text that does not
                        // parse falls through to the exception.
                        try {
                            return new com.melvatro.pdf.parser.obj.PdfNumber(Integer.parseInt(((com.melvatro.pdf.parser.obj.PdfKeyword) token).text.substring(3), 10));
                        } catch (NumberFormatException ex) {
                        }
                    }
                    throw new PdfParseException("bad XRef entry " + "(" + objectNumber + " " + e.generation + ")"
                            + " -> " + "(" + number.toString() + " " + gen.toString() + " " + token.toString() + ")");
                }
            } else {
                throw new PdfParseException("corrupted XRef entry " + "(" + objectNumber + " " + e.generation + ")"
                        + " -> " + "(" + number.toString() + " " + gen.toString() + " " + token.toString() + ")");
            }
        } else {
            // Object in object stream
            int streamObjectNumber = e.offset;
            // The entry's offset field holds the stream's object number, and the stream itself is
            // always looked up with generation 0.
            ObjectId ref = getReference(streamObjectNumber, 0);
            com.melvatro.pdf.parser.obj.RawStream objStm = (com.melvatro.pdf.parser.obj.RawStream) resolvePdfReference(new com.melvatro.pdf.parser.obj.PdfReference(ref, this));
            if (objStm.getType() != PdfObject2.TYPE_STREAM) {
                throw new PdfParseException("bad ObjStm stream (" + objectNumber + " " + generation + ")");
            }
            PdfObject2 firstLocal = objStm.get("First");
            PdfObject2 objectCount = objStm.get("N");
            if (firstLocal.getType() != PdfObject2.TYPE_NUMBER || objectCount.getType() != PdfObject2.TYPE_NUMBER) {
                throw new PdfParseException("invalid first and n parameters " + "for ObjStm stream");
            }
            int n = ((com.melvatro.pdf.parser.obj.PdfNumber) objectCount).value;
            // The stream starts with N pairs of object number and offset. The offsets are only
            // type-checked, and the objects are then read one after another in pair order.
            PdfObjectParser streamParser = new PdfObjectParser(new PdfLexer(objStm.stream), false, this);
            streamParser.readStreams = true;
            Vector objectVector = new Vector();
            Vector objectNumberVector = new Vector();
            for (int i = 0; i < n; i++) {
                PdfObject2 _num = streamParser.nextObject();
                if (_num.getType() != PdfObject2.TYPE_NUMBER) {
                    throw new PdfParseException("invalid object number in the ObjStm stream: " + _num);
                }
                com.melvatro.pdf.parser.obj.PdfNumber _objectNumber = (com.melvatro.pdf.parser.obj.PdfNumber) _num;
                objectNumberVector.add(_objectNumber);
                PdfObject2 _offset = streamParser.nextObject();
                if (_offset.getType() != PdfObject2.TYPE_NUMBER) {
                    throw new PdfParseException("invalid object offset in the ObjStm stream: " + _offset);
                }
            }
            for (int i = 0; i < n; i++) {
                objectVector.add((com.melvatro.pdf.parser.obj.PdfObject) streamParser.nextObject());
                com.melvatro.pdf.parser.obj.PdfNumber _objectNumber = (com.melvatro.pdf.parser.obj.PdfNumber) objectNumberVector.get(i);
                XrefEntry auxEntry = xrefEntries.get(new Integer(_objectNumber.value));
                // cache only objects the xref maps to this stream and index
                if (auxEntry == null || auxEntry.offset != streamObjectNumber || auxEntry.generation != i) {
                } else {
                    objectCache.put(new Integer(_objectNumber.value), (com.melvatro.pdf.parser.obj.PdfObject) objectVector.get(i));
                }
            }
            // The entry's generation is the index into the stream. Example: generation 2 selects
            // the third object and requires N of at least 3.
            if (e.generation < 0 || e.generation >= objectVector.size()) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            com.melvatro.pdf.parser.obj.PdfObject obj = (com.melvatro.pdf.parser.obj.PdfObject) objectVector.get(e.generation);
            if (obj == null) {
                throw new PdfParseException("bad XRef entry for compressed object");
            }
            if (obj instanceof com.melvatro.pdf.parser.obj.PdfObject) {
                obj.objectId = getReference(objectNumber, generation);
                obj.xref = this;
            }
            return obj;
        }
    }
    
    /**
     * Returns -1 for null without using up a number. Otherwise the object gets the next number
     * down, is marked fresh and marked, and is cached under that number so loadObject returns it
     * without touching the file.
     */
    public final int addNewObject(com.melvatro.pdf.parser.obj.PdfObject pdfObject) {
        if (pdfObject == null) {
            return -1;
        }
        
        pdfObject.objectId = this.getReference(--nextNewObjectNumber, 0);
        pdfObject.objectId.fresh = true;
        // a registered object is written unless a caller clears the mark
        pdfObject.objectId.setMarked(true);
        objectCache.put(new Integer(nextNewObjectNumber), pdfObject);
        return pdfObject.objectId.number;
    }
    
    /**
     * Same numbering and caching as addNewObject.
     */
    public final int addObject(com.melvatro.pdf.parser.obj.PdfObject pdfObject) {
        return addNewObject(pdfObject);
    }

    /**
     * Returns the hex MD5 digest of the seed, or null when MD5 is unavailable. A given non-empty
     * seed always produces the same ID. A missing or empty seed is replaced by one built from free
     * memory and the current time, so such IDs differ between runs.
     */
    public static String generateId(String forSeed) {
        String res = null;
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return null;
        }
        String seed = forSeed;
        if (seed == null || seed.length() == 0) {
            
            long now = System.currentTimeMillis();
            long freeMemory = Runtime.getRuntime().freeMemory();
            seed = freeMemory + "320202" + now;
        }
        
        res = ParserUtil.toHex(md5.digest(seed.getBytes()));
        
        return res;
    }
    
    /**
     * Visits only WatermarkAnnotation entries. Unready ones are removed through the iterator,
     * which avoids a ConcurrentModificationException, and every one visited, removed or not, gets
     * inheritResources called.
     */
    public void flushCache() {
        for (Iterator it = objectCache.keySet().iterator(); it.hasNext(); ) {
            Integer key = (Integer) it.next();
            Object obj = objectCache.get(key);
            if (obj instanceof com.melvatro.pdf.builder.WatermarkAnnotation) {
                if (!((com.melvatro.pdf.builder.WatermarkAnnotation)obj).ready) {
                    it.remove();
                }
                ((com.melvatro.pdf.builder.WatermarkAnnotation)obj).inheritResources();
            }
        }
    }
    
    /**
     * Entries are listed in object-number order through a TreeMap copy. " n" marks uncompressed
     * and " c" everything else. Example line: "7 0 1234 n".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("xref\n");
        
        for (Map.Entry<Integer, XrefEntry> xrefEntry : new TreeMap<Integer, XrefEntry>(xrefEntries).entrySet()) {
            XrefEntry xe = xrefEntry.getValue();
            sb.append(xe.objectNumber).append(' ').append(xe.generation).append(' ').append(xe.offset).append(
                    xe.uncompressed ? " n" : " c").append(xe.free ? " f" : "").append('\n');
        }
        sb.append("\n");
        return sb.toString();
    }
    
    /**
     * Prints the entry count, then loads every non-free entry through loadObject; this can fill
     * the cache and runs decryption just as a normal load would.
     */
    public void dump() throws Exception {
        System.out.println("xref");
        System.out.println("size: " + xrefEntries.size());
        
        for (Map.Entry<Integer, XrefEntry> xrefEntry : new TreeMap<Integer, XrefEntry>(xrefEntries).entrySet()) {
            
            XrefEntry xe = xrefEntry.getValue();
            
            new StringBuilder().append(xe.objectNumber).append(' ').append(xe.generation).append(' ').append(
                    xe.offset).append(xe.uncompressed ? " n" : " c").append(xe.free ? " f" : "");
            
            if (!xe.free) {
                PdfObject2 xo = loadEntry(xe);
                
                if (xo.getType() == PdfObject2.TYPE_STREAM) {
                    System.out.println("STREAM decoded: " + ((com.melvatro.pdf.parser.obj.RawStream) xo).stream.decoded);
                    if (((com.melvatro.pdf.parser.obj.RawStream) xo).stream.decoded) {
                        System.out.println(xo.toString());
                    }
                }
            }
        }
    }
    
}
