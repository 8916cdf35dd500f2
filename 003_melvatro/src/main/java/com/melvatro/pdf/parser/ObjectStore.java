/*
 * Builds and reads the cross-reference table of a PDF. For a document being written, the first
 * constructor numbers new objects downward from Integer.MAX_VALUE and builds a trailer with ID,
 * Info and Root. For a parsed file, readXRefAt walks xref tables and xref streams through the
 * pendingOffsets queue, following Prev and XRefStm links; it falls back to scanning the whole
 * file, then sets up a decryptor when the trailer has an Encrypt entry. loadObject turns an entry
 * into an object, either by parsing at a file offset or by unpacking an object stream, and caches
 * it by object number. Offsets must be queued with addPendingOffset before readXRefAt, because
 * readAllXRefs only visits queued offsets.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.builder.WatermarkForm;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfItem;
import com.melvatro.pdf.parser.obj.PdfKeyword;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.ReferenceTarget;
import com.melvatro.pdf.parser.stream.ByteStream;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class ObjectStore
{
    private ByteStream reader;
    /**
     * Maps object number to its entry. Xref tables keep the first entry seen for a number; xref
     * streams and the recovery scan overwrite it.
     */
    private HashMap<Integer, XRefEntry> entries;
    /**
     * Offsets already queued, keyed by PdfNumber, so a Prev or XRefStm chain that loops back is
     * not read twice.
     */
    private HashMap seenOffsets;
    /**
     * Offsets of xref stream objects that scanForTrailer found; each one is read on its own after
     * the scan.
     */
    private Vector scannedOffsets;
    /**
     * Trailer of the first section read. readAllXRefs returns it, so dictionaries reached through
     * Prev never replace it.
     */
    private PdfDictionary firstTrailer;
    private String password;
    /**
     * Object number to loaded or newly added object. Generation is not part of the key.
     */
    private HashMap<Integer, PdfItem> objectCache;
    private TrailerState trailerState;
    private StreamParseState streamState;
    /**
     * Queue of xref section offsets. It grows while readAllXRefs iterates over it.
     */
    private Vector pendingOffsets;
    private PdfWriterBase document;

    /**
     * Counts down, so the first addObject call gets Integer.MAX_VALUE - 1.
     */
    public  int nextObjectNumber = Integer.MAX_VALUE;
    /**
     * Keys are "number:generation" strings, so each pair maps to a single shared ReferenceTarget.
     */
    public  HashMap objectsByRef = new HashMap();
    public  PdfDictionary trailer;
    public  PdfSecurity.Decryptor decryptor;
    public  PdfSecurity.Decryptor cipher;
    /**
     * Records the offset passed to readXRefAt; reading itself starts from pendingOffsets.
     */
    public  int currentOffset;

    /**
     * Writing mode: the catalog is added first and gets MAX_VALUE - 1, and info gets MAX_VALUE -
     * 2. Both are then referenced from the trailer with generation 0.
     */
    public ObjectStore( PdfWriterBase writer, PdfDictionary catalog, PdfDictionary info )
    {
	objectCache = new HashMap();
	entries = new HashMap();
	document = writer;
	int rInd = addObject( catalog );
	int iInd = addObject( info );
	trailer = new PdfDictionary2( this );
	PdfString szDocId = new PdfString( generateDocumentId() );
	// ID holds the same generated string twice, as both the permanent and the changing identifier.
	PdfArray docIdSet = new PdfArray( this );
	docIdSet.add( szDocId );
	docIdSet.add( szDocId );
	trailer.put( "ID", docIdSet );
	trailer.put( "Info", new PdfIndirectReference( getReference( iInd, 0 ), this ) );
	trailer.put( "Root", new PdfIndirectReference( getReference( rInd, 0 ), this ) );
    }

    /**
     * Reading mode: entries stay empty until readXRefAt or scanForTrailer fills them.
     */
    public ObjectStore( ByteStream reader, String pwd )
    {
	this.reader = reader;
	entries = new HashMap();
	seenOffsets = new HashMap();
	scannedOffsets = new Vector();
	pendingOffsets = new Vector();
	objectCache = new HashMap();
	this.password = pwd;
    }

    /**
     * Returns the cached target for the pair, creating it on first use, so equal references share
     * one target object.
     */
    public ReferenceTarget getReference( int number, int generation )
    {
	String k = number + ":" + generation;
	ReferenceTarget ret = ( ReferenceTarget )objectsByRef.get( k );
	if ( ret == null )
	{
	    ret = new ReferenceTarget( number, generation, this );
	    objectsByRef.put( k, ret );
	}
	return ret;
    }

    public void addPendingOffset( PdfNumber offset )
    {
	pendingOffsets.add( offset );
    }

    /**
     * Tries the normal Prev chain first. If that throws or yields no trailer, it calls itself once
     * with force set, which rescans the whole file. A failure in forced mode is rethrown, or is
     * only logged when it produced no trailer.
     */
    public void readXRefAt( int xrefOffset, boolean force ) throws Exception
    {
	currentOffset = xrefOffset;
	PdfDictionary trailer = null;
	try
	{
	    if ( !force )
		trailer = readAllXRefs( false );
	    else
	    {
		Log.info( "Re-indexing all PDF objects" );
		trailer = scanForTrailer();
	    }
	}
	catch ( Exception ex )
	{
	    if ( !force )
	    {
		Log.warn( "Attempt to re-parse in recovery mode" );
		readXRefAt( xrefOffset, true );
	    }
	    else throw ex;
	    return;
	}
	if ( trailer == null )
	{
	    if ( !force )
	    {
		Log.warn( "Attempt to re-parse PDF in recovery mode" );
		readXRefAt( xrefOffset, true );
	    }
	    else Log.warn( "Cannot read document XREF" );
	    return;
	}
	// Only reached with a trailer; the Encrypt lookup below resolves objects through this store.
	trailer.setStore( this );
	this.trailer = trailer;

	PdfDictionary encryptDict = null;

	// Encrypt is cast straight to an indirect reference, and resolving it loads the dictionary
	// without decryption, because decryptor is still null at this point.
	PdfIndirectReference ref = ( PdfIndirectReference )this.trailer.get( "Encrypt" );
	if ( ref != null )
	    encryptDict = ( PdfDictionary )resolve(( PdfLazyObject )ref );

	if ( encryptDict == null )
	    return;

	PdfLazyObject idRef = trailer.get( "ID" );
	// Type 9 is what the next line casts to PdfArray. A missing or non-array ID leaves the
	// document without a decryptor.
	if ( idRef == null || idRef.getType() != 9 )
	    return;

	PdfArray id = ( PdfArray )idRef;

	byte[] documentId = null;
	// An empty ID array passes a null document ID to the Decryptor.
	if ( id.size() > 0 )
	    documentId = (( PdfString )id.get( 0 )).getBytes();

	decryptor = new PdfSecurity.Decryptor( encryptDict, documentId, password );
    }

    /**
     * On the first call, snapshots the stream position and the parser's two-token lookahead into
     * trailerState so the table walk can restart from a known point. The state is cleared after a
     * trailer dictionary (type 10) is parsed, so the next table starts fresh.
     */
    public PdfDictionary parseTrailer( PdfObjectParser parser ) throws PdfException
    {
	if ( trailerState == null )
	{
	    ByteStream in = parser.lexer.stream;
	    trailerState = new TrailerState( 0, in.position, parser.currentToken, parser.nextToken );
	}

	PdfLazyObject token = readXRefSubsections( parser );

	// readXRefSubsections only returns when it meets the trailer keyword; this check guards that
	// contract.
	if ( token != PdfKeyword.of( "trailer" ))
	    throw new PdfException( "invalid XRef table: could not find trailer dictionary" );

	PdfLazyObject object = parser.parseObject();
	trailerState = null;
	if ( object.getType() != 10 )
	    throw new PdfException( "invalid XRef table: could not parse trailer dictionary" );

	return ( PdfDictionary )object;
    }

    /**
     * Restores the checkpoint, then reads subsection headers "start count", each followed by count
     * lines "offset generation f|n". For example, header "3 2" followed by two lines gives entries
     * for objects 3 and 4. Returns the trailer keyword when it appears where a header would be.
     */
    public PdfLazyObject readXRefSubsections( PdfObjectParser parser ) throws PdfException
    {
	ByteStream in = parser.lexer.stream;
	in.position = trailerState.generation;
	parser.currentToken = trailerState.savedToken;
	parser.nextToken = trailerState.trailerValue;

	while ( true )
	{
	    if ( trailerState.previousValue == null || trailerState.pendingValue == null )
	    {
		PdfLazyObject token;
		if (( token = parser.parseObject() ) == PdfKeyword.of( "trailer" ))
		{
		    // Ends the table, but only if object 0 is absent or marked free.
		    XRefEntry e = ( XRefEntry )entries.get( new Integer( 0 ));
		    if ( e == null || e.free )
		    {
    			return token;
		    }
		    else throw new PdfException( "invalid XRef table: unexpected first object" );
		}
		trailerState.previousValue = token;
		trailerState.pendingValue = parser.parseObject();
	    }

	    PdfLazyObject pvt = trailerState.previousValue;
	    PdfLazyObject fvt = trailerState.pendingValue;

	    if ( pvt.getType() != 7 || fvt.getType() != 7 )
		throw new PdfException( "invalid XRef table: wrong types in subsection header" );

	    // Starts from the saved entry index, so a resumed walk continues inside the current
	    // subsection instead of rereading it.
	    int n = trailerState.number;
	    while ( n < (( PdfNumber )fvt ).value )
	    {
		// Checkpoints the position and lookahead before each entry line, so a restart rereads
		// exactly this line.
		trailerState.generation = in.position;
		trailerState.number = n;
		trailerState.savedToken = parser.currentToken;
		trailerState.trailerValue = parser.nextToken;

		PdfLazyObject lvt = parser.parseObject();
		PdfLazyObject gvt = parser.parseObject();
		PdfLazyObject tvt = parser.parseObject();

		XRefEntry e = new XRefEntry();

		// The third token must be the f or n keyword. Any other token leaves both flags false and
		// is rejected below.
		if ( tvt == PdfKeyword.of( "f" ))
		    e.free = true;
		else if ( tvt == PdfKeyword.of( "n" ))
		    e.inUse = true;

		if ( lvt.getType() != 7 || gvt.getType() != 7 ||
		( !e.free && !e.inUse ))
		    throw new PdfException( "invalid entry in XRef subsection: "+pvt+", "+fvt );

		e.offset = (( PdfNumber )lvt ).value;
		e.generation = (( PdfNumber )gvt ).value;
		e.objectNumber = n + ((( PdfNumber )pvt ).value );

		// Keeps the first entry seen for a number. Sections are read from the given offset
		// backward through Prev, so newer data wins. In-use entries with offset 0 are dropped.
		if (( e.free || e.offset!= 0 ) && !entries.containsKey( new Integer( e.objectNumber )))
		    entries.put( new Integer( e.objectNumber ), e );

		n++;
	    }

	    // Resets the checkpoint after a finished subsection, so the next loop reads a fresh
	    // header.
	    trailerState.number = 0;
	    trailerState.generation = in.position;
	    trailerState.savedToken = parser.currentToken;
	    trailerState.trailerValue = parser.nextToken;
	    trailerState.previousValue = null;
	    trailerState.pendingValue = null;
	}
    }

    /**
     * Without Index, the stream covers objects 0 to Size-1; for example, Size 12 gives the single
     * range [0 12]. The stream dictionary is returned as the trailer.
     */
    public PdfDictionary readXRefStream( ByteStream in ) throws PdfException
    {
	if ( streamState == null )
	{
	    PdfDictionary params = in.params;
	    PdfArray W = ( PdfArray )params.get( "W" );
	    PdfArray index = ( PdfArray )params.get( "Index" );
	    if ( index == null )
	    {
		index = new PdfArray( this );
		index.add( new PdfNumber( 0 ));
		index.add(( PdfNumber )params.get( "Size" ));
	    }
	    streamState = new StreamParseState( index, W, 0, in.position );
	}
	readXRefStreamEntries( in );
	streamState = null;
	return in.params;
    }

    /**
     * Each field is a big-endian integer W[i] bytes wide. With W [1 2 1] and bytes 01 00 1A 00,
     * the entry has type 1, offset 26 and generation 0. Ranges come in Index pairs (start, count).
     */
    public void readXRefStreamEntries( ByteStream in ) throws PdfException
    {
	StreamParseState state = streamState;
	in.position = state.savedPosition;
	PdfArray W = state.widths;
	PdfNumber w1N = ( PdfNumber )W.get( 0 );
	PdfNumber w2N = ( PdfNumber )W.get( 1 );
	PdfNumber w3N = ( PdfNumber )W.get( 2 );
	PdfArray index = state.index;
	while ( index.size() > 1 )
	{
	    PdfNumber rStart = ( PdfNumber )index.get( 0 );
	    PdfNumber rCount = ( PdfNumber )index.get( 1 );
	    if ( rStart.getType() != 7 || rCount.getType() != 7 )
		throw new PdfException( "invalid XRef range fields: " + rStart + ", " + rCount );
	    if ( w1N.getType() != 7 || w2N.getType() != 7 ||
		    w3N.getType() != 7 )
		throw new PdfException( "invalid XRef entry fields length: " + rStart + ", " + rCount );
	    for ( int n = state.entryIndex; n < rCount.value; n++ )
	    {
		state.entryIndex = n;
		state.savedPosition = in.position;
		int type, loc, gen;
		type = loc = gen = 0;
		for ( int i = 0; i < w1N.value; i++ )
		    type = type << 8 | in.read();
		// A zero-width type field means every entry is type 1.
		if ( w1N.value == 0 )
		    type = 1;
		for ( int i = 0; i < w2N.value; i++ )
		    loc = loc << 8 | in.read();
		for ( int i = 0; i < w3N.value; i++ )
		    gen = gen << 8 | in.read();
		XRefEntry e = new XRefEntry();
		e.offset = loc;
		e.generation = gen;
		switch ( type )
		{
		    case 0:
			e.free = true;
			break;
		    case 1:
			e.inUse = true;
			break;
		    // Neither flag is set, so loadObject treats the entry as compressed: offset is the
		    // object stream number and generation is the index inside it.
		    case 2:
//			offset - objStmNo, generation - idx in ObjStm
			break;
		    default :
			throw new PdfException( "invalid XRef entry type: " + type );
		}
		e.objectNumber = n + rStart.value;
		// Free and zero-offset entries are skipped; later ranges overwrite earlier ones for the
		// same number.
		if ( !e.free && e.offset != 0 )
		    entries.put( new Integer( e.objectNumber ), e );
	    }
	    // Drops the consumed start/count pair from the Index array itself, which may be the stream
	    // dictionary's own array, so the loop ends when fewer than two numbers remain.
	    state.entryIndex = 0;
	    state.savedPosition = in.position;
	    index.remove( 0 );
	    index.remove( 0 );
	}
    }

    /**
     * Collects characters from pos up to the first CR, LF or '%', stopping early at the end of the
     * array.
     */
    private String readLine( byte[] bytes, int pos )
    {
        String s = "";
        byte b = bytes[ pos ];
        while (( b != '\r' && b != '\n' ) && ( b != '%' ))
        {
    	    pos++;
    	    if ( pos >= bytes.length )
    	        break;
    	    s += ( char )b;
    	    b = bytes[ pos ];
        }
        return s;
    }

    /**
     * Returns the distance from pos to the first match of key. With no match it returns
     * bytes.length - pos. For example, "abxref" with pos 0 and key "xref" returns 2.
     */
    private int indexOfBytes( byte[] bytes, int pos, byte[] key )
    {
	int kl = key.length;
	int bl = bytes.length;
	int i, offset = 0;
	while ( pos < bl )
	{
	    for ( i = 0; i < kl && pos + i < bl && bytes[ pos + i ] == key[ i ]; i++ );
	    if ( i >= kl )
		break;
	    else offset++;
	    pos++;
	}
	return offset;
    }

    /**
     * Recovery pass over the whole file from reader.markPos, skipping whitespace and comments. An
     * "xref" line records where its trailer keyword lies and jumps ahead to startxref. An "N G
     * obj" line creates an in-use entry at that offset, and the object is checked for an xref
     * stream. Afterwards the xref streams and then the trailers are parsed.
     */
    private PdfDictionary scanForTrailer() throws Exception
    {
	byte[] trailer = { 't', 'r', 'a', 'i', 'l', 'e', 'r' };
	byte[] startxref = { 's', 't', 'a', 'r', 't', 'x', 'r', 'e', 'f' };
	byte[] ENDOBJ = { 'e', 'n', 'd', 'o', 'b', 'j' };
	byte[] xref = { '/', 'X', 'R', 'e', 'f' };
	reader.position = 0;
	byte[] b = reader.readAll();

	int i = reader.markPos;
	int l = b.length;
	Vector v = new Vector();
	while ( i < l )
	{
	    byte c = b[ i ];
	    switch ( c )
	    {
		case '\r':
		case '\n':
		case '\t':
		case ' ':
		    i++;
		    break;
		case '%' :
		    while ( ++i < l )
		    {
			c = b[ i ];
			if ( c == '\n' || c == '\r' )
			    break;
		    }
		    break;
		default:
		    String test = readLine( b, i );
		    int offset;
		    if ( "xref".equals( test ))
		    {
			offset = i + indexOfBytes( b, i, trailer );
			v.add( new Integer( offset ));
			offset += indexOfBytes( b, offset, startxref );
			i = offset;
		    }
		    else
		    {
			StringTokenizer tok = new StringTokenizer( test, " " );
			// Only three-token lines are candidates for object headers; anything else is skipped
			// as one line.
			if (( offset = tok.countTokens()) == 3 )
			{
			    String n1 = tok.nextToken();
			    String n2 = tok.nextToken();
			    String obj = tok.nextToken();
			    try
			    {
				int n = Integer.parseInt( n1 );
				if ( "obj".equals( obj ))
				{
				    XRefEntry e = new XRefEntry();
				    e.offset = i;
				    e.objectNumber = n;
				    e.generation = Integer.parseInt( n2 );
				    e.inUse = true;
				    entries.put( new Integer( e.objectNumber ), e );
				}
				// Takes the object's bytes up to one byte past endobj, capped at the end of the
				// file, and searches them for an xref stream type marker.
				offset = Math.min( indexOfBytes( b, i, ENDOBJ ) + ENDOBJ.length + 1, l - i );
				byte[] sect = new byte[ offset ];
				System.arraycopy( b, i, sect, 0, offset );
				int xrefof = indexOfBytes( sect, 0, xref );
				// "/XRef" followed by a delimiter (not e.g. "/XRefStm") marks an XRef stream object
				if (( xrefof + 5 < offset ) && ( sect[ xrefof + 5 ] < '@' ))
				{
				    scannedOffsets.add( new PdfNumber( i ));
				    seenOffsets.put( new PdfNumber( i ), Boolean.TRUE );
				}
				// Jumps past the whole object, so strings inside it are not rescanned as headers.
				i += offset;
			    } catch( NumberFormatException nfex )
			    {
				i += test.length() + 1;
			    }
			}
			else i += test.length() + 1;
		    }
	    }
	}

	// Each xref stream is read alone with fail set, so a broken one returns null instead of
	// aborting the scan. Its entries overwrite entries found by the scan.
	int sz = scannedOffsets.size();
	for ( i = 0; i < sz; i++ )
	{
	    pendingOffsets.clear();
	    pendingOffsets.add( scannedOffsets.get( i ));
	    readAllXRefs( true );
	}

	PdfDictionary rootDict = null;
	int iSz = v.size();
	// Returns the first trailer that has an ID entry. Otherwise it returns the last trailer
	// dictionary parsed, and with none it throws.
	for ( i = 0; i < iSz; i++ )
	{
    	    reader.position = (( Integer )v.get( i )).intValue();
    	    PdfObjectParser parser = new PdfObjectParser( new PdfCharacters( reader ), true, this );
	    PdfLazyObject token = parser.parseObject();
    	    if ( token == PdfKeyword.of( "trailer" ))
    	    {
        	token = parser.parseObject();
        	if ( token.getType() == 10 )
        	{
		    rootDict = ( PdfDictionary )token;
		    if ( rootDict.containsKey( "ID" ))
			return rootDict;
		}
	    }
	}
	if ( rootDict != null )
	    return rootDict;
	throw new PdfException( "invalid PDF structure" );
    }

    /**
     * Walks the queue by index because entries are added during the loop. Each offset holds either
     * the xref keyword of a table or an object header whose stream (type 11) is an xref stream.
     * With fail set, errors give null; without it, they become a generic exception.
     */
    public PdfDictionary readAllXRefs( boolean fail ) throws Exception
    {
	try
	{
	    int i = 0;
	    while ( i < pendingOffsets.size())
	    {
		PdfNumber loc = ( PdfNumber )pendingOffsets.get( i );
		reader.position = loc.value;
		PdfObjectParser parser = new PdfObjectParser( new PdfCharacters( reader ), true, this );
		PdfLazyObject token = parser.parseObject();
		PdfDictionary trailer = null;
		if ( token == PdfKeyword.of( "xref" ))
		{
		    trailer = parseTrailer( parser );

		    if ( firstTrailer == null )
			firstTrailer = trailer;

		    // A hybrid file's table names an extra xref stream through XRefStm, which is queued
		    // like a Prev section.
		    token = ( PdfLazyObject )trailer.get( "XRefStm" );
		    if ( token != null && token.getType() == 7 )
		    {
			PdfNumber n = ( PdfNumber )token;
			if ( !seenOffsets.containsKey( n ))
			{
			    seenOffsets.put( n, Boolean.TRUE );
			    pendingOffsets.add( n );
			}
		    }

		}
		else if ( token.getType() == 7 )
		{
		    token = parser.parseObject(); // generation number
		    boolean fl = ( token.getType() == 7 );
		    if ( fl )
		    {
			token = parser.parseObject();
			fl = ( token == PdfKeyword.of( "obj" ));
		    }
		    if ( fl )
		    {
			token = parser.parseObject();
			fl = ( token.getType() == 11 );
		    }
		    if ( fl )
		    {
    			PdfStreamObject obj = ( PdfStreamObject )token;
			trailer = readXRefStream( obj.stream );

			if ( firstTrailer == null )
			    firstTrailer = trailer;

			if ( trailer == null )
			    throw new PdfException( "failed to read XRef stream" );
		    }
		    else throw new PdfException( "corrupted XRef stream" );
		}
		if ( trailer != null )
		{
		    token = trailer.get( "Prev" );
		    if ( token != null && token.getType() == 7 && !seenOffsets.containsKey( token ))
		    {
			seenOffsets.put( token, Boolean.TRUE );
			pendingOffsets.add( token );
		    }
		    else if ( token != null && token.getType() == 2 )
		    {
			PdfNumber prev = new PdfNumber((( PdfIndirectReference )token ).reference.number );
			if ( !seenOffsets.containsKey( prev ))
			{
			    seenOffsets.put( prev, Boolean.TRUE );
			    pendingOffsets.add( prev );
			}
		    }
		}
		i++;
	    }
	}
	catch ( Exception ex )
	{
	    Log.warn( "(error while reading XRef): " + ex );
	    if ( fail )
		return null;
	    else throw new Exception( "xref parsing failed" );
	}
	// Returns the first trailer read, or null if the queue was empty.
	return firstTrailer;
    }
    public int getSize()
    {
	return entries.size();
    }

    /**
     * Returns null when the number has no entry. Otherwise the reference uses the generation
     * stored in the entry.
     */
    public PdfIndirectReference getIndirectRef( int number )
    {
	XRefEntry entry = ( XRefEntry )entries.get( new Integer( number ));
	if ( entry == null )
	    return null;
	return new PdfIndirectReference( getReference( entry.objectNumber, entry.generation ), this );
    }

    /**
     * Free entries and entries with offset 0 count as absent.
     */
    private XRefEntry getUsedEntry( int number )
    {
	XRefEntry ret = ( XRefEntry )entries.get( new Integer( number ));
	if ( ret == null )
	    return null;
	if ( ret.free || ret.offset == 0 )
	    return null;
	return ret;
    }

    /**
     * Non-reference values (type other than 2) are returned unchanged, and null stays null.
     */
    public PdfLazyObject resolve( PdfLazyObject item ) throws PdfException
    {
	if ( item == null )
	    return null;
    	if ( item.getType() != 2 )
	    return item;

	return resolve(( PdfIndirectReference )item );
    }

    /**
     * A target owned by another store is loaded from that store, so references copied between
     * documents still resolve.
     */
    public PdfLazyObject resolve( ReferenceTarget target, boolean recovery ) throws PdfException
    {
        if ( target.store != this )
	    return target.store.loadObject( target.number, target.generation, recovery );
	else return loadObject( target.number, target.generation, recovery );
    }

    public PdfLazyObject resolve( PdfIndirectReference object ) throws PdfException
    {
	return loadObject( object.target.number, object.target.generation, false );
    }

    private PdfLazyObject resolveEntry( XRefEntry entry ) throws PdfException
    {
	return loadObject( entry.objectNumber, entry.generation, false );
    }

    /**
     * Serves cached objects first, re-stamping their reference with the requested pair. Otherwise
     * it uses the xref entry: in-use entries are parsed at their file offset and cached, while
     * other entries are unpacked from their object stream. ignoreCrypt skips decryption.
     */
    public PdfLazyObject loadObject( int objectNumber, int generationNumber, boolean ignoreCrypt ) throws PdfException
    {
	Integer inum = new Integer( objectNumber );
	PdfLazyObject content = ( PdfLazyObject )objectCache.get( inum );

        if ( content instanceof PdfItem )
        {
            if ( content != null )
            {
		if ( content instanceof PdfItem )
		    (( PdfItem )content).reference = getReference( objectNumber, generationNumber );
    	        return content;
    	    }
    	}
    	else if ( content instanceof PdfLazyObject )
    	    return new PdfDictionary2(  this );

	// With no usable entry, any cached value is dropped and null is returned.
	XRefEntry entry = getUsedEntry( objectNumber );
	if ( entry == null )
	{
	    objectCache.remove( inum );
	    return null;
	}

	if ( entry.inUse ) //uncompressed
	{
	    // The requested generation must match the entry's generation, and then the "N G obj"
	    // header at the offset must repeat both numbers.
	    if ( entry.generation != generationNumber )
	    	throw new PdfException( "inconsistent generation in XRef (" +
		    objectNumber + " " + entry.generation + ")" );

    	    ByteStream bstream = reader.subStream( entry.offset, -1, null );
    	    PdfObjectParser parser = new PdfObjectParser( new PdfCharacters( bstream ), true, this );
	    PdfLazyObject iNumVt = parser.parseObject();
	    PdfLazyObject genVt = parser.parseObject();
	    PdfLazyObject objVt = parser.parseObject();

    	    if ( iNumVt.getType() != 7 ||
    	        objectNumber != (( PdfNumber )iNumVt ).value ||
    	        genVt.getType() != 7 ||
    	        (( PdfNumber )genVt ).value != generationNumber || objVt.getType() != 13 )
	    	throw new PdfException( "corrupted XRef entry (" +
		    objectNumber + " " + entry.generation  + ")" );

	    // A keyword that begins with "obj" and continues with digits, such as "obj42", returns
	    // PdfNumber 42 instead of an object. Any other keyword throws.
	    if ( objVt != PdfKeyword.of( "obj" ))
	    {
	        String kword = (( PdfKeyword )objVt ).text;
	        if ( kword.indexOf( "obj" ) == 0 )
	        {
		     try
		     {
        		 kword = kword.substring( 3 );
        		 int offset = Integer.parseInt( kword, 10 );
        		 return new PdfNumber( offset );
		     }
		     catch ( NumberFormatException nfex )
		     {
		     }
		}
		throw new PdfException( "bad XRef entry (" + objectNumber +
                    " " + entry.generation  + ")" );
	    }
	    PdfLazyObject oVal = null;
    	    // If decryption throws, the object is loaded again with ignoreCrypt set and parsed as
    	    // plain content.
    	    if ( decryptor != null && !ignoreCrypt )
    	    {
    	        try
    	        {
            	    oVal = parser.resolve( decryptor.decryptObject( objectNumber, generationNumber ));
            	} catch ( Exception ex )
            	{
		    ex.printStackTrace();
		    oVal = loadObject( objectNumber, generationNumber, true );
            	}
    	    }
    	    else
	    	oVal = parser.parseObject();

    	    if ( oVal instanceof PdfItem )
    	    {
    		(( PdfItem )oVal ).reference = getReference( objectNumber, generationNumber );
	        (( PdfItem )oVal ).store = this;
    	    }
	    // Only uncompressed objects are cached here; compressed ones are cached inside the object
	    // stream loop below.
	    objectCache.put( inum, ( PdfItem )oVal );
	    return oVal;
	}
	else //compressed
	{
	    // The entry's offset holds the object stream number, and that stream is always looked up
	    // with generation 0.
	    int objStreamNumber = entry.offset;
	    PdfStreamObject objStream = ( PdfStreamObject )resolve(
		    new PdfIndirectReference( getReference( objStreamNumber, 0 ), this ));

    	    if ( objStream.getType() != 11 )
    		throw new PdfException( "bad ObjStm stream" );

	    // N is the number of objects packed in the stream. First is only type-checked here.
	    PdfItem pvt1 = objStream.get( "First" );
	    PdfItem nVal = objStream.get( "N" );

    	    if ( pvt1.getType() != 7 ||
		nVal.getType() != 7 )
		    throw new PdfException( "invalid first and n parameters for ObjStm stream" );

	    int n = (( PdfNumber )nVal).value;
    	    PdfObjectParser parser = new PdfObjectParser( new PdfCharacters( objStream.stream ), false, this );
    	    parser.decryptStreams = true;
	    Vector values = new Vector();
	    Vector indexes = new Vector();
	    int i = 0;
	    // The header holds N pairs of object number and offset. The offsets are checked but not
	    // used, because the objects are then parsed one after another.
	    while ( i < n )
	    {
		PdfLazyObject token = parser.parseObject();
	        if  ( token.getType() != 7 )
		    throw new PdfException( "invalid object number in the ObjStm stream: " + token );
		indexes.add(( PdfNumber )token );
		token = parser.parseObject();
    		if  ( token.getType() != 7 )
		    throw new PdfException( "invalid object offset in the ObjStm stream: " + token );
		i++;
	    }
	    i = 0;
	    // Each parsed object is cached only if its entry points to this stream at index i. For
	    // example, in stream 40 an entry {offset 40, generation 1} for object 13 caches values[1].
	    while ( i < n )
	    {
		PdfItem val = ( PdfItem )parser.parseObject();
		values.add( val );
		PdfNumber idx = ( PdfNumber )indexes.get( i );
		XRefEntry entry2 = ( XRefEntry )entries.get( new Integer( idx.value ));
		if ( entry2 != null && entry2.offset == objStreamNumber && entry2.generation == i )
    		    (( HashMap )objectCache ).put( new Integer( idx.value ), values.get( i ));
		i++;
	    }
	    // The requested object's index must fall within the N objects parsed.
	    if ( entry.generation < 0 || entry.generation >= values.size())
		throw new PdfException( "bad XRef entry for compressed object" );
	    PdfItem oVal = ( PdfItem )values.get( entry.generation );
	    if ( oVal == null )
		throw new PdfException( "bad XRef entry for compressed object" );

    	    if ( oVal instanceof PdfItem )
    	    {
    		(( PdfItem )oVal ).reference = getReference( objectNumber, generationNumber );
	        (( PdfItem )oVal ).store = this;
    	    }

    	    return oVal;
	}
    }

    /**
     * Null returns -1. Numbers count down from nextObjectNumber, and each new object is cached
     * under its number with generation 0 and marked new.
     */
    public int addObject( PdfItem item )
    {
	if ( item == null )
	    return -1;
	item.reference = getReference( --nextObjectNumber, 0 );
	item.reference.newObject = true;
	objectCache.put( new Integer( nextObjectNumber ), item );
	return item.reference.number;
    }

    /**
     * Returns the hex MD5 of a system property, or, when the property is unset or empty, of a
     * string built from free memory and the current time. Returns null if MD5 is unavailable.
     */
    public static String generateDocumentId()
    {
	MessageDigest digest = null;
	String pattern = null;
	try
	{
	    digest = MessageDigest.getInstance( "MD5" );
	} catch ( Exception MDex )
	{
	    return null;
	}
	try
	{
	    pattern = System.getProperty( "melvatro.document.id" );
	} catch ( Throwable sex )
	{
	}

	if ( pattern == null || pattern.length() == 0)
	{
	    long now = System.currentTimeMillis();
	    long free = Runtime.getRuntime().freeMemory();
	    pattern = free + "320202" + now;
	}
	return Log.toHex( digest.digest( pattern.getBytes()));
    }

    /**
     * Removes cached WatermarkForms that are not enabled. inheritResources is still called on
     * every WatermarkForm, removed or not.
     */
    public void releaseTransientObjects()
    {
	Iterator it = objectCache.keySet().iterator();
	while ( it.hasNext())
	{
	    Integer k = ( Integer )it.next();
	    PdfItem val = ( PdfItem )objectCache.get( k );
	    if ( val instanceof WatermarkForm )
	    {
		if ( !(( WatermarkForm )val ).enabled )
		    it.remove();
		(( WatermarkForm )val ).inheritResources();
	    }
	}
    }

    @Override
    public String toString()
    {
	StringBuilder bld = new StringBuilder();
	bld.append( "xref\n" );
	Map.Entry entry = null;
	XRefEntry xentry = null;
	Iterator it = new TreeMap( entries ).entrySet().iterator();
	while ( it.hasNext())
	{
	    entry = ( Map.Entry )it.next();
	    xentry = ( XRefEntry )entry.getValue();
	    bld.append( xentry.objectNumber );
	    bld.append( ' ' );
	    bld.append( xentry.generation );
	    bld.append( ' ' );
	    bld.append( xentry.offset );
	    bld.append( xentry.inUse ? " n" : " c" );
	    bld.append( xentry.free ? " f" : "" );
	    bld.append( '\n' );
	}
	bld.append( "\n" );
	return bld.toString();
    }

    public void dump() throws Exception
    {
	// Resolves every non-free entry, which loads and caches each object. Streams are printed only
	// when already decoded.
	System.out.println( "xref" );
	System.out.println( "size: " + entries.size());
	Map.Entry entry = null;
	XRefEntry xentry = null;
	Iterator it = new TreeMap( entries ).entrySet().iterator();
	while ( it.hasNext())
	{
	    entry = ( Map.Entry )it.next();
	    xentry = ( XRefEntry )entry.getValue();
	    StringBuilder bld = new StringBuilder();
	    bld.append( xentry.objectNumber );
	    bld.append( ' ' );
	    bld.append( xentry.generation );
	    bld.append( ' ' );
	    bld.append( xentry.offset );
	    bld.append( xentry.inUse ? " n" : " c" );
	    bld.append( xentry.free ? " f" : "" );
	    if ( !xentry.free )
	    {
		PdfLazyObject val = resolveEntry( xentry );
		if ( val.getType() == 11 )
		{
		    System.out.println( "STREAM decoded: " + (( PdfStreamObject )val ).stream.decoded );
		    if ((( PdfStreamObject )val ).stream.decoded )
	    		System.out.println( val.toString());
    		}
	    }
	}
    }

    /**
     * Table entries and stream entries of type 0 or 1 set exactly one flag. Compressed entries set
     * neither.
     */
    public class XRefEntry
    {
        public int objectNumber;
        public int generation;
        public int offset;
        public boolean inUse;
        public boolean free;
        public PdfLazyObject value;
        public PdfLazyObject streamValue;

        @Override
        public String toString()
        {
	    return  objectNumber + ":" + generation + " " +
		(free ? "free, " : "" )  +
		(inUse ? "uncomp, " : "" )  +
		offset;
        }
    }

    /**
     * Checkpoint for resuming an xref table walk. number is the next entry index in the current
     * subsection and generation holds a stream position. savedToken and trailerValue restore the
     * parser's lookahead, and previousValue and pendingValue hold the current subsection's start
     * and count.
     */
    public class TrailerState
    {
        public int number;
        public int generation;
        public PdfLazyObject savedToken;
        public PdfLazyObject trailerValue;
        public PdfLazyObject previousValue;
        public PdfLazyObject pendingValue;

        public TrailerState( int number, int generation, PdfLazyObject savedToken,
	    PdfLazyObject trailerValue )
	{
	    this.number = number;
	    this.generation = generation;
	    this.savedToken = savedToken;
	    this.trailerValue = trailerValue;
	}
    }

    /**
     * Checkpoint for an xref stream: the remaining Index pairs, the W widths, the entry within the
     * current range, and the stream position where it begins.
     */
    public class StreamParseState
    {
        public PdfArray index;
        public PdfArray widths;
        public int entryIndex;
        public int savedPosition;

        public StreamParseState( PdfArray index, PdfArray widths, int entryIndex, int savedPosition )
	{
	    this.index = index;
	    this.widths = widths;
	    this.entryIndex = entryIndex;
	    this.savedPosition = savedPosition;
	}
    }


}
