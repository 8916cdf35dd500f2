/*
 * Maps PDF object numbers to where their data lives and loads those objects on demand. A parsed
 * document starts in readXrefTable, which uses readXrefChain to walk the queued cross-reference
 * offsets through classic xref sections and xref streams. If that walk fails, rebuildXref scans
 * every byte of the file instead, and afterwards readXrefTable keeps the trailer and builds a
 * decryptor from its Encrypt entry. loadObject later turns the collected entries into objects,
 * either by parsing at a file offset or by unpacking an object stream, and caches the results in
 * objectCache. The other constructor builds a table for a new document whose objects get temporary
 * numbers.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.PageFragment;
import com.melvatro.pdf.parser.PdfEncryption.EncryptionHandler;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictBase;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntry;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObjectRef;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/// The class to store information about the PDF's REF(s).
/// Object type codes: 2 reference, 7 integer, 9 array, 10 dictionary, 11 stream, 13 keyword.
public class XrefTable {

	/**
	 * Whole-file source that every offset in entries and pendingOffsets points into; it stays null
	 * for a table built from scratch.
	 */
	private com.melvatro.pdf.parser.stream.ByteSource reader;
	/**
	 * Object number to location. The section readers use putIfAbsent, so the first entry read for
	 * a number wins over later sections. rebuildXref uses put, so there the last definition found
	 * wins.
	 */
	private HashMap<Integer, XrefEntry> entries;
	private String password;
	/**
	 * Offsets, keyed as PdfInteger, of xref streams already queued or discovered, so an XRefStm
	 * pointer is followed at most once.
	 */
	private HashMap xrefStreamSeen;
	/**
	 * Offsets of objects that rebuildXref judged to be xref streams; they are replayed one by one
	 * after the scan.
	 */
	private Vector objectOffsets;
	/**
	 * Parsed objects by number, plus objects registered through registerTempObject under their
	 * temporary numbers.
	 */
	private HashMap<Integer, PdfEntry> objectCache;
	/**
	 * Resume point for readXrefSections; readTrailer creates it and clears it once the trailer
	 * dictionary has been read.
	 */
	private XrefParseState xrefState;
	/**
	 * Resume point for parseXrefStreamEntries; readXrefStream always clears it in a finally block.
	 */
	private XrefStreamState streamState;
	/**
	 * Work queue of xref offsets; readXrefChain appends Prev and XRefStm targets to it while it is
	 * iterating over it.
	 */
	private Vector pendingOffsets;
	/**
	 * Created by readXrefTable only when the trailer has an Encrypt dictionary and an ID array;
	 * loadObject uses it unless it is called with fallback.
	 */
	public EncryptionHandler decryptor;
	public EncryptionHandler encryptor;
	private PdfDocument2 document;

	/**
	 * First trailer found by any readXrefChain call on this table; later calls return it
	 * unchanged, so repeated scans keep the earliest result.
	 */
	private PdfDictBase firstTrailer;
	public PdfDictBase trailer;
	public int startXref;
	/**
	 * Counts down; registerTempObject decrements before use, so the first temporary object gets
	 * number Integer.MAX_VALUE - 1.
	 */
	public int nextTempNumber = Integer.MAX_VALUE;
	/**
	 * Keyed by "id:version", so each number and generation pair maps to one shared PdfObjectRef.
	 */
	public HashMap referenceCache = new HashMap();

	// this one is to create PdfDocument from scratch
	public XrefTable (PdfDocument2 document, PdfDictBase root, PdfDictBase info) {
		objectCache = new HashMap<Integer, PdfEntry>();
		entries = new HashMap<Integer, XrefEntry>();
		this.document = document;

		// Root is registered first, so on a fresh table it gets MAX_VALUE - 1 and Info gets
		// MAX_VALUE - 2; the trailer references both with generation 0.
		int rootId = registerTempObject(root);
		int infoId = registerTempObject(info);

		trailer = new PdfDictionary(this);

		// Both ID elements share one string. If the document id property is null or empty, md5Hex
		// hashes the time and free memory instead, so the ID differs on every run.
		PdfString defaultId = new PdfString(md5Hex(document.getProperty("melvatro.document.id")));
		PdfArray ids = new PdfArray(this);
		ids.add(defaultId);
		ids.add(defaultId);
		trailer.put("ID", ids);
		trailer.put("Info", new PdfReference(getReference(infoId, 0), this));
		trailer.put("Root", new PdfReference(getReference(rootId, 0), this));
	}

	/**
	 * Nothing is read here. The caller must queue at least one offset with addPendingOffset before
	 * readXrefTable(offset, false); with an empty queue readXrefChain returns null and recovery
	 * mode runs.
	 */
	public XrefTable(com.melvatro.pdf.parser.stream.ByteSource reader, String password) {
		this.reader = reader;
		entries = new HashMap<Integer, XrefEntry>();
		xrefStreamSeen = new HashMap();
		objectOffsets = new Vector();
		pendingOffsets = new Vector();
		objectCache = new HashMap();
		this.password = password;
	}
	
	/**
	 * Example: getReference(5, 0) builds the key "5:0"; the first call creates and stores a
	 * PdfObjectRef and later calls return that same instance.
	 */
	public final PdfObjectRef getReference(int id, int version) {
		String key = "" + id + ":" + version;
        PdfObjectRef entry = (PdfObjectRef) referenceCache.get(key);
        if (entry == null) {
            entry = new PdfObjectRef(id, version, this);
            referenceCache.put(key, entry);
        }
        return entry;
	}

	public void addPendingOffset (PdfInteger offset) {
		pendingOffsets.add(offset);
	}
	
	/**
	 * With fromStartup false, the normal chain is tried first and any failure or null result
	 * retries once with fromStartup true, which runs rebuildXref. In that mode an exception
	 * propagates, and a null result only logs and leaves trailer unset, so recursion never goes
	 * deeper than one level.
	 */
	public void readXrefTable (int xrefOffset, boolean fromStartup) throws Exception {
		this.startXref = xrefOffset;
		PdfDictBase res = null;

		try {
			if (!fromStartup) {
				res = readXrefChain(false);
			} else {
				PdfUtils.logInfo("Re-indexing all PDF objects");
				res = rebuildXref();
			}
		} catch (Exception e) {
			if (!fromStartup) {
				PdfUtils.logWarning("Attempt to re-parse in recovery mode");
				readXrefTable(xrefOffset, true);
				return;
			} else {
				throw e;
			}
		}

		if (res == null) {
			if (!fromStartup) {
				PdfUtils.logWarning("Attempt to re-parse PDF in recovery mode");
				readXrefTable(xrefOffset, true);
				return;
			} else {
				PdfUtils.logWarning("Cannot read document XREF");
				return;
			}
		}

		// The trailer is kept only when reading succeeded; encryption setup below runs against it.
		res.setXref(this);
		trailer = res;

		PdfDictBase encdict = null;

		// Encrypt may be inline or an indirect reference; any other type leaves encdict null and
		// no decryptor is created.
		PdfEntry encdicte = trailer.get("Encrypt");
		if (encdicte == null) {
			return;
		}

		if (encdicte instanceof PdfReference) {
			encdict = (PdfDictBase) resolve((PdfReference) encdicte);
		} else if (encdicte instanceof PdfDictBase) {
			encdict = (PdfDictBase) encdicte;
		}

		if (encdict != null) {
			PdfObject fileIdDict = res.get("ID");
			// Type 9 is an array. Only its first element is used as the file id; an empty array
			// passes a null fileId to the handler.
			if (fileIdDict != null && fileIdDict.getType() == 9) {
				byte[] fileId = null;
				PdfArray idArray = (PdfArray) fileIdDict;
				if (idArray.size() > 0) {
					fileId = ((PdfString) (idArray.get(0))).getBytes();
				}
				this.decryptor = new EncryptionHandler(encdict, fileId, this.password);
			}
		}
	}

	/**
	 * The first call snapshots the lexer's position and lookahead into xrefState, and
	 * readXrefSections resumes from that snapshot. The trailer keyword must come next, followed by
	 * a dictionary (type 10).
	 */
	public PdfDictBase readTrailer(ObjectParser lexer) throws PdfParseException {
		if (xrefState == null) {
			xrefState = new XrefParseState(0, lexer.stream.source.position, lexer.currentBuffer, lexer.currentObject);
		}
		PdfObject t = readXrefSections(lexer) ;
		if (t != PdfKeyword.of("trailer")) {
			throw new PdfParseException("invalid XRef table: could not find trailer dictionary");
		}
		t = lexer.readObject();
		xrefState = null;
		if (t.getType() != 10) {
			throw new PdfParseException("invalid XRef table: could not parse trailer dictionary");
		}
		return (PdfDictBase) t;
	}

	/**
	 * Reads subsections until the trailer keyword. Each one is a "start count" header followed by
	 * count lines of "offset generation keyword". Example: the header "0 3" yields objects 0, 1
	 * and 2, and a following "10 2" yields 10 and 11. The lexer state is saved before each entry
	 * so a later call can resume there.
	 */
	public PdfObject readXrefSections(ObjectParser lexer) throws PdfParseException {
		com.melvatro.pdf.parser.stream.ByteSource bs = lexer.stream.source;
		bs.position = xrefState.position;
		lexer.currentBuffer = xrefState.lexerBuffer;
		lexer.currentObject = xrefState.lexerObject;
		while (true) {
			if (xrefState.subsectionStart == null || xrefState.subsectionCount == null) {
				PdfObject t = lexer.readObject();
				// entries holds only in-use records, so a record for object 0 here means some
				// section marked object 0 as in use, which is rejected.
				if (t == PdfKeyword.of("trailer")) {
					XrefEntry zeroRef = entries.get(new Integer(0));
					if (zeroRef != null && !zeroRef.free) {
						throw new PdfParseException("invalid XRef table: unexpected first object");
					}
					return t;
				}
				xrefState.subsectionStart = t;
				xrefState.subsectionCount = lexer.readObject();
			}
			PdfObject start = xrefState.subsectionStart;
			PdfObject count = xrefState.subsectionCount;

			if (start.getType() != 7 || count.getType() != 7) {
				throw new PdfParseException("invalid XRef table: wrong types in subsection header");
			}

			// entryIndex makes the loop resume mid-subsection; it is reset to 0 once the
			// subsection is finished.
			for (int i = xrefState.entryIndex; i < ((PdfInteger) count).value; i++) {
				xrefState.position = bs.position;
				xrefState.entryIndex = i;
				xrefState.lexerBuffer = lexer.currentBuffer;
				xrefState.lexerObject = lexer.currentObject;

				PdfObject offset = lexer.readObject();
				PdfObject generation = lexer.readObject();
				PdfObject keyword = lexer.readObject();

				XrefEntry entry = new XrefEntry();
				if (keyword == PdfKeyword.of("f")) {
					entry.free = true;
				} else if (keyword == PdfKeyword.of("n")) {
					entry.uncompressed = true;
				}

				// Both numbers must be integers (type 7) and the keyword must be exactly "f" or
				// "n"; anything else aborts the whole table.
				if (offset.getType() != 7
						|| generation.getType() != 7
						|| (entry.free == false && entry.uncompressed == false)) {
					throw new PdfParseException(
							"invalid entry in XRef subsection: " + start + ", " + count);
				}
				entry.offset = ((PdfInteger) offset).value;
				entry.generation = ((PdfInteger) generation).value;
				entry.number = i + ((PdfInteger) start).value;

				// Free entries and zero offsets are never stored. putIfAbsent keeps an entry
				// already recorded from a section read earlier.
				if (!entry.free && entry.offset != 0) {
					entries.putIfAbsent(new Integer(entry.number), entry);
				}
			}
			// Clearing the header fields makes the next loop pass read a new subsection header or
			// the trailer keyword.
			xrefState.entryIndex = 0;
			xrefState.position = bs.position;
			xrefState.lexerBuffer = lexer.currentBuffer;
			xrefState.lexerObject = lexer.currentObject;			
			xrefState.subsectionStart = null;
			xrefState.subsectionCount = null;
		}
	}

	/**
	 * W gives the byte widths of the three fields. Index lists "first count" pairs and defaults to
	 * [0 Size], covering objects 0 through Size - 1. The dictionary of the stream is returned as
	 * this section's trailer.
	 */
	public PdfDictBase readXrefStream(com.melvatro.pdf.parser.stream.ByteSource bs) throws PdfParseException {
		if (streamState == null) {
			PdfDictBase dict = bs.dict;
			PdfArray widths = (PdfArray) dict.get("W");
			PdfArray indices = (PdfArray) dict.get("Index");
			if (indices == null) {
				indices = new PdfArray(XrefTable.this);
				indices.add(new PdfInteger(0));
				indices.add((PdfInteger) dict.get("Size"));
			}
			streamState = new XrefStreamState(indices, widths, 0, bs.position);
		}
		try {
			parseXrefStreamEntries(bs);
		} finally {
			streamState = null;
		}
		return bs.dict;
	}

	/**
	 * Each field is read big-endian, using its width from W. Example: with W [1 2 1], the bytes 01
	 * 00 1A 00 give type 1, offset 26 and generation 0, an uncompressed object at byte 26. For
	 * type 2, offset holds the object stream number and generation holds the index inside it,
	 * which is how loadObject reads them.
	 */
	public void parseXrefStreamEntries(com.melvatro.pdf.parser.stream.ByteSource bs) throws PdfParseException {
		XrefStreamState state = streamState;
		bs.position = state.streamOffset;
		PdfArray widths = state.widthArray;
		PdfInteger type0 = (PdfInteger) widths.get(0);
		PdfInteger type1 = (PdfInteger) widths.get(1);
		PdfInteger type2 = (PdfInteger) widths.get(2);
		PdfArray indices = state.indexArray;
		// Each pass consumes one "first count" pair from the front; a single leftover element ends
		// the loop.
		while (indices.size() > 1) {
			PdfInteger index = (PdfInteger) indices.get(0);
			PdfInteger length = (PdfInteger) indices.get(1);
			if (index.getType() != 7 || length.getType() != 7) {
				throw new PdfParseException("invalid XRef range fields: " + index + ", " + length);
			}
			if (type0.getType() != 7 || type1.getType() != 7 || type2.getType() != 7) {
				throw new PdfParseException("invalid XRef entry fields length: " + index + ", " + length);
			}

			// entryCursor and streamOffset record progress before each entry, so a resumed call
			// restarts at the entry it left.
			for (int i = state.entryCursor; i < length.value; i++) {
				state.entryCursor = i;
				state.streamOffset = bs.position;

				int field1Type = 0;
				int field2Offset = 0;
				int field3Generation = 0;

				int j;
				for (j = 0; j < type0.value; j++) {
					field1Type = field1Type << 8 | bs.readByte();
				}
				// A zero-width type field means every entry defaults to type 1, uncompressed.
				if (type0.value == 0) {
					field1Type = 1;
				}
				for (j = 0; j < type1.value; j++) {
					field2Offset = field2Offset << 8 | bs.readByte();
				}
				for (j = 0; j < type2.value; j++) {
					field3Generation = field3Generation << 8 | bs.readByte();
				}

				XrefEntry entry = new XrefEntry();
				entry.offset = field2Offset;
				entry.generation = field3Generation;
				switch (field1Type) {
					case 0:
						entry.free = true;
						break;
					case 1:
						entry.uncompressed = true;
						break;
					case 2:
						break;
					default:
						throw new PdfParseException("invalid XRef entry type: " + field1Type);
				}
				// Example: for the pair [20 5], loop index 3 gives object number 23.
				entry.number = i + index.value;

				if (!entry.free && entry.offset != 0) {
					entries.putIfAbsent(new Integer(entry.number), entry);
				}
			}
			state.entryCursor = 0;
			state.streamOffset = bs.position;
			// drop the processed range pair
			indices.remove(0);
			indices.remove(0);
		}
	}

	/**
	 * Collects characters from offset until a CR, LF, '%' or the end of the data. After an "N G
	 * obj" header it stops at the next space or '<'. Example: "12 0 obj<<...", or "12 0 obj <<",
	 * both return "12 0 obj", which rebuildXref then splits into three tokens.
	 */
	private String readLine (byte[] temp, int offset) {
		String result = "";
		byte b = temp[offset];
		int n = 0;
		while (b != '\r' && b != '\n' && b != '%') {
			offset++;
			if (offset >= temp.length) break;
			if (b == '<' && n == 2 && result.endsWith(" obj")) {
				// dictionary starts right after the object header
				break;
			}
			if (b == ' ' && ++n == 3 && result.endsWith(" obj")) {
				break;
			}
			result += (char) b;
			b = temp[offset];
		}
		return result;
	}

	/**
	 * Returns the distance from offset to the first match of search. Example: searching "xref" in
	 * "abcxref" from 0 gives 3. Without a match it returns temp.length - offset, which makes the
	 * caller jump to the end of the data.
	 */
	private int indexOfBytes (byte[] temp, int offset, byte[] search) {
		int k = search.length;
		int len = temp.length;
		int n = 0;
		while (offset < len) {
			int i = 0;
			while (i < k) {
				if (temp[offset + i] != search[i]) break;
				i++;
			}
			if (i >= k) {
				break;
			}
			offset++;
			n++;
		}
		return n;
	}


	/**
	 * Recovery scan over the raw bytes from dataStart. It records every "N G obj" line as an
	 * uncompressed entry at the position of that line. It remembers the position of the trailer
	 * keyword after each xref keyword. It then replays the xref streams it found and finally
	 * parses the remembered trailers.
	 */
	private PdfDictBase rebuildXref() throws Exception {

		byte[] sTrailer = new byte[]{0x74, 0x72, 0x61, 0x69, 0x6c, 0x65, 0x72}; //trailer
		byte[] sStartXref = new byte[]{0x73, 0x74, 0x61, 0x72, 0x74, 0x78, 0x72, 0x65, 0x66}; //startxref
		byte[] sEndobj = new byte[]{0x65, 0x6e, 0x64, 0x6f, 0x62, 0x6a}; //endobj
		byte[] sXref = new byte[]{0x2f, 0x58, 0x52, 0x65, 0x66}; ///XRef

		reader.position = 0;
		byte[] temp = reader.getData();

		int base = reader.dataStart;
		int len = temp.length;
		byte b;
		int k;
		int offset;
		String str;
		Vector foundXrefs = new Vector();

		while (base < len) {
			b = temp[base];
			// Whitespace and % comments are skipped one byte or one line at a time; every other
			// byte begins a line that readLine interprets.
			if (b == ' ' || b == '\t' || b == '\r' || b == '\n') {
				base++;
			} else if (b == '%') {
				//comment
				do {
					base++;
					if (base >= len) break;
					b = temp[base];
				} while (b != '\r' && b != '\n');
			} else {
				str = readLine(temp, base);
				if ("xref".equals(str)) {
					// base moves onto the trailer keyword, so the recorded position later parses
					// as "trailer" followed by its dictionary. The scan then jumps to startxref.
					base += indexOfBytes(temp, base, sTrailer);
					foundXrefs.add(new Integer(base));
					base += indexOfBytes(temp, base, sStartXref);
				} else {
					StringTokenizer tk = new StringTokenizer(str, " ");
					// Any line of three tokens with a numeric first token is treated as an object.
					// Only an "obj" third token records an entry, but every such line skips to its
					// endobj.
					if (tk.countTokens() == 3) {
						String token1 = tk.nextToken();
						String token2 = tk.nextToken();
						String token3 = tk.nextToken();
						try {
							int num = Integer.parseInt(token1);
							if ("obj".equals(token3)) {
								XrefEntry entry = new XrefEntry();
								entry.offset = base;
								entry.number = num;
								entry.generation = Integer.parseInt(token2);
								entry.uncompressed = true;
								entries.put(new Integer(num), entry);
							}

							// The copy runs through endobj, which is six bytes, plus one more
							// byte, and is cut short at the end of the data.
							k = Math.min(indexOfBytes(temp, base, sEndobj) + 7, len - base);
							byte[] oo = new byte[k];
							System.arraycopy(temp, base, oo, 0, oo.length);
							k = indexOfBytes(oo, 0, sXref);
							// A match exists when k is below the copy length. The byte after the
							// five matched bytes must be below '@', so a longer name that merely
							// starts with the pattern does not count.
							if (k < oo.length && oo[k + 5] < '@') {
								objectOffsets.add(new PdfInteger(base));
								xrefStreamSeen.put(new PdfInteger(base), Boolean.TRUE);
							}
							base += oo.length;

						} catch (NumberFormatException e) {
							// Lines with non-numeric tokens skip their own length plus one byte
							// for the line end.
							base += (str.length() + 1);
						}
					} else {
						base += (str.length() + 1);
					}
				}
				continue;
			}
		}

        // Each candidate stream gets a fresh one-item queue and a relaxed read, so a bad stream
        // returns null instead of ending recovery; Prev targets it adds are still followed in the
        // same call.
        k = objectOffsets.size();
        for (int i = 0; i < k; i++) {
			pendingOffsets.clear();
			pendingOffsets.add(objectOffsets.get(i));
			readXrefChain(true);
		}

		PdfDictBase res = null;
		k = foundXrefs.size();
		PdfObject t;
		// The first trailer dictionary with an ID wins; without one, res ends as the last trailer
		// dictionary parsed.
		for (int i = 0; i < k; i++) {
			reader.position = (Integer) foundXrefs.get(i);
			ObjectParser lexer = new ObjectParser(new StreamReader(reader), true, this);
			t = lexer.readObject();
			if (t == PdfKeyword.of("trailer")) {
				t = lexer.readObject();
				if (t.getType() == 10) {
					res = (PdfDictBase) t;
					if (res.containsKey("ID")) {
						break;
					}
				}
			}
		}
		if (res != null) {
			return res;
		}

		throw new PdfParseException("invalid PDF structure");
	}

	/**
	 * Walks pendingOffsets by index while the queue grows, which gives a breadth-first walk over
	 * Prev and XRefStm links. An "xref" keyword means a classic table. An integer means "N G obj"
	 * followed by a stream (type 11), read as an xref stream. Any exception yields null when
	 * relaxed and an IOException otherwise.
	 */
	public PdfDictBase readXrefChain (boolean relaxed) throws Exception {
		try {
			for (int i = 0; i < pendingOffsets.size(); i++) {
				PdfInteger integer = (PdfInteger) pendingOffsets.get(i);
				reader.position = integer.value;
				StreamReader bs = new StreamReader(reader);
				ObjectParser parser = new ObjectParser(bs, true, this);
				PdfObject t = parser.readObject();
				PdfDictBase trailer = null;
				PdfObject t2;
				if (t == PdfKeyword.of("xref")) {
					trailer = readTrailer(parser);
					if (firstTrailer == null) {
						firstTrailer = trailer;
					}
					t = trailer.get("XRefStm");
					// A hybrid file's XRefStm is queued once, guarded by xrefStreamSeen, and read
					// after the sections already queued.
					if (t != null && t.getType() == 7) {
						PdfInteger xrefStm = (PdfInteger) t;
						if (!xrefStreamSeen.containsKey(xrefStm)) {
							xrefStreamSeen.put(xrefStm, Boolean.TRUE);
							pendingOffsets.add(xrefStm);
						}
					}
				} else if (t.getType() == 7) {
					t2 = parser.readObject();
					if (t2.getType() != 7) {
						throw new PdfParseException("corrupted XRef stream");
					}
					t2 = parser.readObject();
					if (t2 != PdfKeyword.of("obj")) {
						throw new PdfParseException("corrupted XRef stream");
					}
					t2 = parser.readObject();
					if (t2.getType() != 11) {
						throw new PdfParseException("corrupted XRef stream");
					}
					trailer = readXrefStream(((PdfStreamObject) t2).streamInfo);
					if (firstTrailer == null) {
						firstTrailer = trailer;
					}
					if (trailer == null) {
						throw new PdfParseException("failed to read XRef stream");
					}
				}
				if (trailer != null) {
					t2 = trailer.get("Prev");
					if (t2 != null && t2.getType() == 7) {
						// hasPendingOffset stops Prev cycles: an offset already in the queue,
						// processed or not, is never added again.
						if (!hasPendingOffset(((PdfInteger) t2).value)) {
							pendingOffsets.add(t2);
						}
					} else if (t2 != null && t2.getType() == 2) {
						int prev = ((PdfReference)t2).xrefEntry.number;
						if (!hasPendingOffset(prev)) {
							pendingOffsets.add(new PdfInteger(prev));
						}
					}
				}
			}
		} catch (Exception e) {
			PdfUtils.logWarning("(error while reading XRef): "+e);
			if (relaxed) {
				return null;
			} else {
				throw new IOException("xref parsing failed");
			}
		}
		return firstTrailer;
	}

	/**
	 * Linear scan by value. Entries already processed stay in the list, which is what makes this a
	 * visited check.
	 */
	private boolean hasPendingOffset(int value) {
		for (int i = 0; i < pendingOffsets.size(); i++) {
			if (((PdfInteger) pendingOffsets.get(i)).value == value) {
				return true;
			}
		}
		return false;
	}

	public int getObjectCount() {
		return entries.size();
	}

	/**
	 * Returns null for numbers absent from entries; otherwise builds the reference with the stored
	 * generation.
	 */
	public PdfReference getIndirectReference(int num) {
		XrefEntry entry = entries.get(new Integer(num));
		if (entry == null) {
			return null;
		}
		PdfReference ref = new PdfReference(getReference(entry.number, entry.generation), this);
		return ref;
	}

	/**
	 * Filters out missing, free and zero-offset entries; loadObject treats all three as absent and
	 * returns null.
	 */
	private XrefEntry getUsableEntry(int num) {
		XrefEntry entry = entries.get(new Integer(num));
		if (entry == null) {
			return null;
		}
		if (entry.free || entry.offset == 0) {
			return null;
		}
		return entry;
	}

	/**
	 * Only type 2 (reference) is dereferenced; null and every other object pass through unchanged.
	 */
	public PdfObject resolve(PdfObject t) throws PdfParseException {
		if (t == null) return null;
		if (t.getType() != 2) {
			return t;
		} else {
			return dereference((PdfReference) t);
		}
	}

	/**
	 * A reference owned by a different table is loaded by that table, so objects from another
	 * document resolve against their own file.
	 */
	public PdfObject resolveReference(PdfObjectRef entry, boolean fallback) throws PdfParseException {
		if (entry.owner != this) {
			return entry.owner.loadObject(entry.number, entry.generation, fallback);
		}
		return loadObject(entry.number, entry.generation, fallback);
	}

	public PdfObject dereference(PdfReference t) throws PdfParseException {
		return this.loadObject(t.target.number, t.target.generation, false);
	}

	private PdfObject loadEntry(XrefEntry entry) throws PdfParseException {
		return loadObject(entry.number, entry.generation, false);
	}

	/**
	 * Checks the cache first and re-tags a hit with the requested number and generation. A missing
	 * entry returns null. An uncompressed entry is parsed at its file offset. A compressed one is
	 * unpacked from its object stream.
	 */
	public PdfObject loadObject(int num, int generation, boolean fallback) throws PdfParseException {

		Integer i_number = new Integer(num);

		// check for an object already in the cache
		PdfObject cachedProto = objectCache.get(i_number);
		if (cachedProto instanceof PdfEntry) {
			PdfEntry cachedEntry = (PdfEntry) cachedProto;
			if (cachedEntry != null) {
				if (cachedEntry instanceof PdfEntry) {
					cachedEntry.xrefEntry = getReference(num, generation);
				}
				return cachedEntry;
			}
		} else if (cachedProto instanceof PdfObject) {
			return new PdfDictionary(this);
		}

		XrefEntry entry = getUsableEntry(num);
		if (entry == null) {
			objectCache.remove(i_number);
			return null;
		}
		// The header at the offset must read "num generation obj" and match the request, or the
		// entry is rejected as corrupted.
		if (entry.uncompressed) {
			if (entry.generation != generation) {
				throw new PdfParseException("inconsistent generation in XRef" + " (" + num + " " + entry.generation + ")");
			}
			com.melvatro.pdf.parser.stream.ByteSource bs = this.reader.subSource(entry.offset, -1, null);
			ObjectParser lexer = new ObjectParser(new StreamReader(bs), true, this);
			PdfObject t = lexer.readObject();
			PdfObject t2 = lexer.readObject();
			PdfObject t3 = lexer.readObject();
			if (t.getType() != 7 || num != ((PdfInteger) t).value
					|| t2.getType() != 7 || ((PdfInteger) t2).value != generation
					|| t3.getType() != 13) {
				throw new PdfParseException("corrupted XRef entry" + " (" + num + " " + entry.generation + ")" + " -> (" + t.toString() + " " + t2.toString() + " " + t3.toString() + ")");
			}
			if (t3 != PdfKeyword.of("obj")) {
				// A keyword such as "obj5", with the body glued to "obj", is returned as the
				// integer 5; any other text after "obj" is an error.
				if (((PdfKeyword) t3).value.indexOf("obj") == 0) {
					// bad xref?
					try {
						return new PdfInteger(Integer.parseInt(((PdfKeyword) t3).value.substring(3), 10));
					} catch (NumberFormatException e) {
					}
				}
				throw new PdfParseException("bad XRef entry" 
					+ " (" + num + " " + entry.generation + ")" 
					+ " -> (" + t.toString()+ " " + t2.toString() + " " + t3.toString() + ")");
			}
			// With a decryptor, the body is read through it, keyed by object number and
			// generation. If that throws, the object is loaded again with fallback set, which
			// reads the body without decryption.
			if (decryptor != null && !fallback) {
				try {
					t = lexer.readFrom(decryptor.decrypt(num, generation));
				} catch (Exception e) {
					e.printStackTrace();
					// try in recovery mode
					t = loadObject(num, generation, true);
				}
			} else {
				t = lexer.readObject();
			}
			// Only PdfEntry results are tagged and cached; other results are returned without
			// caching.
			if (t instanceof PdfEntry) {
				((PdfEntry) t).xrefEntry = getReference(num, generation);
				((PdfEntry) t).owner = this;
				objectCache.put(i_number, (PdfEntry) t);
			}
			return t;
		} else {
			// For a compressed entry, offset is the number of the object stream (generation 0) and
			// generation is the index inside it.
			int object = entry.offset;
			PdfReference ref = new PdfReference(getReference(object, 0), this);
			PdfStreamObject objStm = (PdfStreamObject) dereference(ref);
			if (objStm.getType() != 11) {
				throw new PdfParseException("bad ObjStm stream (" + num + " " + generation + ")");
			}
			PdfEntry cf1 = objStm.get("First");
			PdfEntry cf2 = objStm.get("N");
			if (cf1.getType() != 7 || cf2.getType() != 7) {
				throw new PdfParseException("invalid first and n parameters for ObjStm stream");
			}
			int n = ((PdfInteger) cf2).value;
			com.melvatro.pdf.parser.stream.ByteSource dbg1 = objStm.streamInfo;
			StreamReader dbg = new StreamReader(dbg1);
			ObjectParser lexer = new ObjectParser(dbg, false, this);
			lexer.lenient = true;

			Vector pdfObjects = new Vector();
			Vector pdfObjectNumbers = new Vector();
			PdfObject pdfObject;
			PdfInteger pdfObjectNumber;
			// The header holds N pairs of object number and offset. The numbers are kept, but the
			// offsets are only type-checked, because the objects are then read one after another.
			for (int i = 0; i < n; i++) {
				if ((pdfObject = lexer.readObject()).getType() != 7) {
					throw new PdfParseException("invalid object number in the ObjStm stream: " + pdfObject);
				}
				pdfObjectNumbers.add((PdfInteger) pdfObject);
				pdfObject = lexer.readObject();
				if (pdfObject.getType() != 7) {
					throw new PdfParseException("invalid object offset in the ObjStm stream: " + pdfObject);
				}
			}

			// Every object in the stream is parsed. Each is cached only if its own entry points at
			// this stream and this index, so a newer definition elsewhere is not overwritten.
			// Example: with N 3 and a target index of 1, the second object read is returned.
			for (int i = 0; i < n; i++) {
				pdfObjects.add((PdfEntry) lexer.readObject());
				pdfObjectNumber = (PdfInteger) pdfObjectNumbers.get(i);
				// get the object entry and cache the obj content
				XrefEntry xrefEntry = entries.get(new Integer(pdfObjectNumber.value));
				if (xrefEntry != null
						&& xrefEntry.offset == object
						&& xrefEntry.generation == i) {
					((HashMap) objectCache).put(new Integer(pdfObjectNumber.value), pdfObjects.get(i));
				}
			}
			if (entry.generation < 0 || entry.generation >= pdfObjects.size()) {
				throw new PdfParseException("bad XRef entry for compressed object");
			}
			PdfEntry pdfObject2 = (PdfEntry) pdfObjects.get(entry.generation);
			if (pdfObject2 == null) {
				throw new PdfParseException("bad XRef entry for compressed object");
			}
			if (pdfObject2 instanceof PdfEntry) {
				pdfObject2.xrefEntry = getReference(num, generation);
				pdfObject2.owner = this;
			}
			return pdfObject2;
		}
	}

	/**
	 * Returns -1 for null; otherwise returns the object's temporary number, after caching the
	 * object under it and marking the reference temporary.
	 */
	public final int registerTempObject (PdfEntry obj) {
		if (obj == null) return -1;
		obj.xrefEntry = getReference(--nextTempNumber, 0);
		obj.xrefEntry.temporary = true;
		objectCache.put(new Integer(nextTempNumber), obj);
		return obj.xrefEntry.number;
	}

	/**
	 * Returns the MD5 digest of the input as hex, or null if MD5 is unavailable. A null or empty
	 * input is replaced by text built from free memory and the current time.
	 */
	public static String md5Hex (String temp) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception fnf) {
			return null;
		}
		if (temp == null || temp.length() == 0) {
			long t = System.currentTimeMillis();
			long f = Runtime.getRuntime().freeMemory();
			temp = "" + f + 320202 + t;
		}
		return PdfUtils.toHex(md.digest(temp.getBytes()));
	}

	// releases cached page fragments and drops the non-persistent ones
	public void clearCachedObjects() {
		// Removal goes through the iterator so the map can shrink during the walk. Every page
		// fragment is released, but persistent ones stay cached.
		Iterator iter = objectCache.keySet().iterator();
		while (iter.hasNext()) {
			Integer key = (Integer) iter.next();
			PdfEntry t = objectCache.get(key);
			if(t instanceof PageFragment) {
				if (!((PageFragment) t).persistent) {
					iter.remove();
				}
				((PageFragment) t).release();
			}
		}
	}

	/**
	 * Lists entries sorted by object number through a TreeMap; " n" marks uncompressed entries and
	 * " c" marks entries that live in object streams.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
			sb.append("xref\n");
			TreeMap sortedEntries = new TreeMap(entries);
			for(Iterator iter = sortedEntries.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				XrefEntry xref = (XrefEntry) entry.getValue();
				sb.append(xref.number).append(' ')
						.append(xref.generation).append(' ')
						.append(xref.offset)
						.append(xref.uncompressed ? " n" : " c")
						.append(xref.free ? " f" : "")
						.append('\n');
			}
			sb.append("\n");
		return sb.toString();
	}

    /**
     * Loads every non-free entry, which fills the object cache and may throw on a bad entry. For
     * streams it prints the decoded flag, and prints the content only once decoded.
     */
    public void dump() throws Exception{
        System.out.println("xref");
        System.out.println("size: " + entries.size());
		TreeMap sortedEntries = new TreeMap(entries);
        Iterator iter = sortedEntries.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry entry = (Map.Entry) iter.next();
            XrefEntry xref = (XrefEntry) entry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append(xref.number).append(' ')
                    .append(xref.generation).append(' ')
                    .append(xref.offset)
                    .append(xref.uncompressed ? " n" : " c")
                    .append(xref.free ? " f" : "");
            if (!xref.free) {
                PdfObject obj = loadEntry(xref);
                if (obj.getType() == 11) {
                    System.out.println("STREAM decoded: " + ((PdfStreamObject) obj).streamInfo.decoded);
                    if (((PdfStreamObject) obj).streamInfo.decoded) {
                        System.out.println(obj.toString());
                    }

                }
            }
        }
	}

	/**
	 * For uncompressed entries, offset is a byte position in the file. For object-stream entries,
	 * offset is the stream's object number and generation is the index within that stream.
	 */
	public class XrefEntry {
		public int offset;
		public int number;
		public int generation;
		public boolean free;
		public boolean uncompressed;
		public PdfObject cachedValue;
		public PdfObject cachedObject;
		@Override
		public String toString() {
			return number + ":" + generation + " " + (free ? "free, " : "") + (uncompressed ? "uncomp, " : "") + offset;
		}
	}

	/**
	 * Snapshot of the position of the byte source and the lexer's lookahead objects, plus the
	 * pending subsection header, letting readXrefSections continue where it stopped.
	 */
	public class XrefParseState {
		public XrefParseState(int entryIndex, int position, PdfObject lexerBuffer, PdfObject lexerObject) {
			this.entryIndex = entryIndex;
			this.position = position;
			this.lexerBuffer = lexerBuffer;
			this.lexerObject = lexerObject;
		}

		public int entryIndex;
		public int position;
		public PdfObject lexerBuffer;
		public PdfObject lexerObject;
		public PdfObject subsectionStart;
		public PdfObject subsectionCount;
	}

	/**
	 * Remaining Index pairs, the W widths, the entry index within the current range and the byte
	 * position to resume from.
	 */
	public class XrefStreamState {
		public PdfArray indexArray;
		public PdfArray widthArray;
		public int entryCursor;
		public int streamOffset;

		public XrefStreamState(PdfArray indexArray, PdfArray widthArray, int entryCursor, int streamOffset) {
			this.indexArray = indexArray;
			this.widthArray = widthArray;
			this.entryCursor = entryCursor;
			this.streamOffset = streamOffset;
		}
	}

}
