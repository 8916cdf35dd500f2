/*
 * Represents one PDF document, either parsed from bytes through a CrossRefTable or built from
 * scratch with a new catalog, info dictionary and page tree. Parsing starts with load or
 * loadDocument. These read the header version and the startxref offset before the cross-reference
 * data, then take the catalog, info and Encrypt dictionaries from the trailer. Pages are indexed
 * lazily into pageList by getPageCount, which getPage, deletePage, scalePages and both writers
 * build on. writeMerged and writeOverlay serialize marked objects through PdfSerializable in
 * object-number order and record byte offsets, which then become the xref table and trailer. When
 * two documents are combined, the second one's objects are numbered after the first's, and its
 * resource and destination names can get a timestamp prefix so the two sets do not clash.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfStandard;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.AcroFieldBuilder;
import com.melvatro.pdf.builder.PageTree;
import com.melvatro.pdf.builder.PageWriter;
import com.melvatro.pdf.builder.WatermarkAnnotation;
import com.melvatro.pdf.encryption.EncryptDictionary;
import com.melvatro.pdf.encryption.EncryptionSettings;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.encryption.PdfSecurityHandlers;
import com.melvatro.pdf.encryption.PermissionFlags;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.ObjectId;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfNumeric;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.RawStream;
import com.melvatro.pdf.parser.stream.PdfInputStream;
import com.melvatro.util.Base;
import com.melvatro.util.TextUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class PdfDocument extends Base {

    /**
     * Kept in parentheses so it can be dropped straight into a content stream as the string
     * operand of Tj, as scalePages does for demo pages.
     */
    private static final String EVALUATION_TEXT = "(melvatro evaluation copy. visit http://vendor.example)";

    /**
     * Cross-reference table that owns the document's indirect objects. The parsing constructor
     * builds it over the input bytes, and the generating constructor builds it around the new
     * catalog and info dictionary. Both writers hand its encryptor to the other document's table,
     * so objects of both documents are written through one handler.
     */
    public CrossRefTable objects;
    /**
     * Raw bytes of a parsed document. readPdfVersion, readStartXref and searchStream move its
     * position. Only the parsing constructor sets it, so those methods depend on that constructor.
     */
    private PdfInputStream inputStream;
    /**
     * Version and conformance level. The parsing constructor starts at 1.7 and readPdfVersion
     * replaces it from the header. It supplies the header line and turns encryption off for any
     * PDF/A level. For PDF/A-4 it makes setInfo ignore fields and makes writeMerged leave /Info
     * out of the trailer.
     */
    public PdfStandard standard;

    /**
     * When set, readStartXref looks for the first endobj near the start of the file instead of the
     * trailing startxref keyword.
     */
    private LinearizationData linearization;

    /**
     * Document catalog. It is built in the generating constructor, replaced by the trailer's Root
     * in loadDocument, and named as /Root in the written trailer.
     */
    public PdfDictionary catalog;
    /**
     * Document information dictionary. loadDocument and setInfo create an empty one when none is
     * available, so the trailer's /Info entry has an object to name.
     */
    private PdfDictionary info;
    /**
     * Encrypt dictionary read from the trailer at load time. getPermissions reads its P entry, and
     * getEncryptionDictionary returns it directly once it is set.
     */
    private PdfDictionary encryptDictionary;

    public FontCache fontCache;

    public boolean pendingSave;
    /**
     * Landscape flag of the latest addPage, passed to beginPaint in applyPageOptions next to the
     * caller's current flag.
     */
    protected boolean pageFlag;

    /**
     * PageWriter objects in page order, built on first use by getPageCount; null means not built
     * yet. deletePage removes entries, and getPage, resetPages and the writers read it.
     */
    private List pageList;

    /**
     * Cache for getMetadata: once non-null, the catalog's Metadata stream is not read again.
     */
    public String metadata;
    private String producerName;
    /**
     * Set after a successful loadDocument. Later calls then return at once, so the cross-reference
     * data is loaded a single time.
     */
    private boolean written;

    /**
     * Page currently being built, set by addPage. closePage, setPageScale, applyPageOptions and
     * endPage act on it; the last three do nothing while it is null.
     */
    protected PageWriter pageBuilder;
    /**
     * Extra annotation builders whose resources collectReferencedObjects adds to those of the
     * pages.
     */
    protected HashMap<String, WatermarkAnnotation> extraBuilders;
    public boolean closed;
    /**
     * Set by the generating constructor. It makes loadDocument return without reading anything,
     * and makes both writers stamp a CreationDate before output.
     */
    protected boolean evaluation = false;
    /**
     * Zero-based index handed to each new PageWriter; addPage increments it after use, so the
     * first page gets 0.
     */
    protected int pageCounter;
    /**
     * Default catalog Lang value; setLanguage keeps this field and the catalog entry in step.
     */
    protected String language = "en";

    /**
     * Used only to add the source file name to load error messages.
     */
    private URL sourceUrl;
    /**
     * Keys recorded by markSeen. Nothing here removes them, so they stay for the document's
     * lifetime; the list starts with room for 200000 entries.
     */
    private ArrayList visitedKeys = new ArrayList( 200000);
    /**
     * Content stream of the page being built. addPage compresses it before starting the next page,
     * so a page's content is compressed once the following page begins.
     */
    protected ContentStream pageContent;
    /**
     * Selects the cipher in both writers: 1 is a 40-bit key without AES, 2 a 128-bit key without
     * AES, 3 AES with 128 bits and 4 AES with 256 bits. Any other value leaves EncryptionSettings
     * as constructed.
     */
    protected int encryptionLevel;
    /**
     * When true, content streams are written without compression.
     */
    public boolean uncompressedContent;

    /**
     * The renderer's encryption choice: 1 to 4 as for encryptionLevel, 0 for none.
     */
    public void setKeyLength( int level) {
        encryptionLevel = level;
    }

    /**
     * Passes straight to the inherited log method with the same level and text.
     */
    public void log2( int level, String text) {
        log( level, text);
    }

    /**
     * Wraps the byte array in a PdfInputStream and delegates; the delegate rejects an empty array
     * with an IOException.
     */
    public PdfDocument(byte[] content_bytes, URL url, String fontDirectory, String producer) throws IOException {
        this( new PdfInputStream( content_bytes), url, fontDirectory, producer);
    }

    /**
     * No parsing happens here: the table is only set up over the stream. load or loadDocument must
     * run before pages, catalog or trailer data are available. The version stays at 1.7 until
     * readPdfVersion finds a header.
     */
    public PdfDocument(PdfInputStream inputStream, URL url, String fontDirectory, String producer) throws IOException {
        if( inputStream.length <= 0)
            throw new IOException( "stream must have data");

        producerName = producer;
        this.inputStream = inputStream;
        objects = new CrossRefTable( inputStream, fontDirectory);
        sourceUrl = url;
        standard = PdfStandard.PDF_1_7;
    }

    public PdfDocument( String producer) {
        this( producer, null, null);
    }

    /**
     * Creates an empty document ready for addPage. It holds a catalog with Type, PageLayout and
     * Lang, an info dictionary, an optional ADBE extensions entry, and a page tree that the
     * catalog's Pages entry refers to. The view mode is read from the font cache's properties when
     * they exist.
     */
    public PdfDocument( String producer, PdfStandard standard, FontCache fc) {
        evaluation = true;
        this.standard = standard;

        // Without a font cache or its properties, an empty Properties object is used, so the
        // layout setting falls back to its default.
        Properties props = ( fc == null) ||  ( fc.fileCache.properties == null) ? new Properties() : fc.fileCache.properties;

        info = new PdfDictionary2( objects);
        catalog = new PdfDictionary2( objects);

        // The PageLayout name comes from the view mode property, with SinglePage when the property
        // is unset.
        String mode = props.getProperty( "melvatro.document.view.mode", "SinglePage");
        // Any value other than the six accepted layout names is replaced by SinglePage; for
        // example, a property set to TwoPage yields /PageLayout /SinglePage.
        if( !mode.equals( "SinglePage") && !mode.equals( "OneColumn") && !mode.equals( "TwoColumnLeft")
            && !mode.equals( "TwoColumnRight") && !mode.equals( "TwoPageLeft") && !mode.equals( "TwoPageRight")
        )
            mode = "SinglePage";

        catalog.setValue( "Type", new PdfName( "Catalog"));

        catalog.setValue( "PageLayout", new PdfName( mode));
        catalog.setValue( "Lang", new PdfString( this.language));
        producerName = producer;
        this.fontCache = fc;

        // The cross-reference table is built after catalog and info are filled, so it starts out
        // with both.
        objects = new CrossRefTable( this, catalog, info);

        // Extension levels above zero add an Extensions dictionary holding ADBE, with the
        // standard's version string as BaseVersion and its level as ExtensionLevel.
        if( standard != null && standard.getExtensionLevel() > 0)
        {
            PdfDictionary2 adobe = new PdfDictionary2( objects), extensions = new PdfDictionary2( objects);
            extensions.setValue( "ADBE", adobe);
            catalog.setValue( "Extensions", extensions);
            adobe.setValue( "BaseVersion", new PdfName( standard.getVersionString()));
            adobe.setValue( "ExtensionLevel", new PdfNumber( standard.getExtensionLevel()));
        }
        // The page tree is registered before its object number is read, because the Pages
        // reference below is built from that number with generation 0. addPage later resolves this
        // reference and casts the result to PageTree.
        PageTree pagesTree = new PageTree( objects);
        objects.addNewObject( pagesTree);

        PdfReference pages = new PdfReference( objects.getReference( pagesTree.objectId.number, 0), objects);
        catalog.setValue( "Pages", pages);
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A null or unchanged language is ignored. Otherwise both the field and the catalog's Lang
     * entry are replaced, so the catalog must already exist.
     */
    public void setLanguage( String language) {
        if( language != null && !this.language.equals( language))
        {
            this.language = language;
            catalog.setValue( "Lang", new PdfString( language));
        }
    }

    /**
     * Appends a new page to the catalog's page tree and makes it current. The previous page's
     * content is compressed first. A PageWriter is then registered, added to the tree and given a
     * fresh registered ContentStream, which becomes pageContent. A missing Pages reference, or one
     * that does not resolve, throws PdfParseException.
     */
    public PageWriter addPage(PageSize pageSize, PageMargins margins, boolean landscape, float customWidth, float customHeight,
                              float defMarginInPoints, float scaleToRenderAt) throws IOException
    {
        PageWriter rc = null;

        pageFlag = landscape;
        // The Pages entry must hold a PdfReference to a PageTree, as the generating constructor
        // sets up; other types fail the casts.
        PdfReference appTreeReference = (PdfReference) catalog.get( "Pages");
        if( appTreeReference != null)
        {
            PageTree appTree = (PageTree) objects.resolve(appTreeReference);
            if( appTree == null)
                throw new PdfParseException( "Missing /Pages object");
            // Only a stream holding buffered text or raw bytes is compressed, so a page with no
            // drawing keeps its stream as it is.
            if( pageContent != null)
                if( pageContent.contentBuffer != null || pageContent.rawBytes != null)
                    pageContent.compressContent( this);

            // pageCounter++ passes the current value and then advances it; for example, the third
            // addPage passes 2.
            rc = new PageWriter( objects, pageSize, margins, landscape, customWidth, customHeight,
                defMarginInPoints, scaleToRenderAt, pageCounter++, this);
            objects.addNewObject( rc);
            appTree.addPage( rc);

            pageBuilder = rc;

            // Add Content Stream for page
            ContentStream pageContent = new ContentStream( objects);
            objects.addNewObject( pageContent);
            pageBuilder.setContentStream( pageContent);
            // The field is read back from the builder rather than from the local variable that
            // shadows it, so pageContent is whatever setContentStream stored.
            this.pageContent = pageBuilder.contentStream;
        }
        else
            throw new PdfParseException( "Missing /Pages object reference");

        return rc;
    }

    /**
     * Needs a prior addPage, since pageBuilder is not checked for null here. The graphics state is
     * saved and the page box clipped before the transform is applied.
     */
    public void closePage() {
        pageBuilder.saveGraphicsState();
        pageBuilder.clipToPageBox();
        pageBuilder.applyTransform( false);
    }

    public void setPageScale( float widthRatio)
    {
        if( pageBuilder != null)
            pageBuilder.setScale( widthRatio);
    }

    /**
     * Passes the caller's landscape flag together with the one saved by the latest addPage;
     * nothing happens before the first page exists.
     */
    public void applyPageOptions( boolean landscape, boolean adjust)
    {
        if( pageBuilder == null)
            return;
        pageBuilder.beginPaint( landscape, pageFlag);
    }

    public void endPage() {
        if( pageBuilder == null)
            return;
        pageBuilder.endPaint();
    }

    /**
     * Loads both documents so their objects can be combined. doc2 is loaded with this document's
     * object count as its start number, so with 120 entries here doc2's loadXref starts at 120. A
     * document that is already loaded returns from loadDocument at once.
     */
    public void merge( PdfDocument doc2, boolean ignore) throws Exception
    {
        loadDocument( 0, false);
        doc2.loadDocument( getObjectCount(), false);
    }

    public void load( boolean forceRebuild) throws IOException {
        loadDocument( 0, forceRebuild);
    }

    /**
     * Reads the parsed bytes into objects in a fixed order: header version, then the startxref
     * offset (queued in the table as a pending offset), then the cross-reference data. After that,
     * catalog, info and Encrypt come from the trailer. bruteForce is handed to loadXref; generated
     * or already loaded documents return at once.
     */
    public void loadDocument( int startNumber, boolean bruteForce) throws IOException
    {
        if( written || evaluation)
            return;

        readPdfVersion();
        int startxref = readStartXref();
        addNumber( startxref);

        boolean ok;
        try{
            objects.loadXref( startNumber, bruteForce);
            ok = true;
        }
        catch( PdfRecoverableException e)
        {
            // Recoverable parse errors pass on unchanged and without a log line.
            throw( e) ;
        }
        catch( IOException e)
        {
            // Other read failures are logged, with the source file name when a URL was given, and
            // then rethrown.
            if( sourceUrl == null)
                ParserUtil.logError( e.getMessage() +  "");
            else
                ParserUtil.logError( e.getMessage() + " (" + sourceUrl.getFile() + ")");
            throw e;
        }

        // Every failure above leaves by exception, so ok is true whenever this point is reached.
        if( ok)
        {
            catalog = getRootDictionary();
            info = getInfoDictionary();
            // getInfoDictionary returns null when Info is not a dictionary; an empty dictionary
            // takes its place so setInfo and the trailer writer have one to use.
            if( info == null)
                info = new PdfDictionary2( objects);
            // Catalog and info are registered with addNewObject before any writing, and the
            // written trailer names them by their objectId.
            objects.addNewObject( catalog);
            objects.addNewObject( info);

            encryptDictionary = getEncryptionDictionary();

            written = true;
        }
    }

    /**
     * Returns the named box of a zero-based page as four numbers, looking up inherited values in
     * parent nodes. The name must match one of the six box names, ignoring case, or null comes
     * back; a page number outside the document gives four zeros. For a page without its own
     * CropBox whose parent holds [0 0 612 792], the result is {0, 0, 612, 792}. A missing,
     * non-array or non-numeric box gives null.
     */
    public float[] getPageBox( int pageNumber, String box) throws PdfParseException, IOException
    {
        String[] boxes = { "ArtBox", "BleedBox", "TrimBox", "MediaBox", "CropBox", "BBox"};
        float[] rc = null;
        for( int i = 0; i < boxes.length; i++)
        {
            String boxName = boxes[ i];
            if( boxName.equalsIgnoreCase( box))
            {
                rc = new float[ 4];
                break;
            }
        }
        if( rc == null)
            return null;
        PdfDictionary page = getPage( pageNumber);
        if( page == null)
            return rc;
        PdfObject boxObject = page.getResolved( box);
        Set visitedParents = new HashSet();
        while( boxObject == null)
        {
            // inherited boxes are looked up in the parent nodes; a Parent loop ends the search
            if( !visitedParents.add( nodeKey( page)))
            {
                rc = null;
                break;
            }
            page = getParentNode( page);
            if( page == null)
            {
                rc = null;
                break;
            }
            boxObject = page.getResolved( box);
        }
        // rc is null here when the Parent chain ended or looped without finding the box.
        if( rc == null || !( boxObject instanceof PdfArray))
            return null;
        PdfArray rect = ( PdfArray) boxObject;
        if( !rect.isNumbers())
            return null;
        rc[ 0] = ( ( PdfNumeric) rect.getItem( 0)).floatValue();
        rc[ 1] = ( ( PdfNumeric) rect.getItem( 1)).floatValue();
        rc[ 2] = ( ( PdfNumeric) rect.getItem( 2)).floatValue();
        rc[ 3] = ( ( PdfNumeric) rect.getItem( 3)).floatValue();
        return rc;
    }

    /**
     * Plain write with no appended document and no encryption: a null owner password with
     * permissions -1 skips the encryption block.
     */
    public void write( OutputStream baos) throws IOException, PdfEncryptionException {
        writeMerged( baos, null, false, null, -1);
    }

    /**
     * Encrypts when an owner password is given or permissions are positive, unless the standard is
     * a PDF/A level. writeMerged applies encryptionLevel to pick the cipher.
     */
    public void writeEncrypted( OutputStream baos, String encryptionOwner, int permissions) throws IOException, PdfEncryptionException {
        writeMerged( baos, null, false, encryptionOwner, permissions);
    }

    /**
     * Paints the pages of overlayDocument over or under the selected pages of this document and
     * writes the result. Overlay pages are reused in turn. Their resources are renamed with a
     * prefix and merged into the target pages' resources. Objects of both documents are numbered
     * in one sequence, and the xref and trailer are built from the recorded offsets.
     * pagesToOverlay needs an entry for each page of this document.
     */
    public void writeOverlay( OutputStream baos, PdfDocument overlayDocument, boolean[] pagesToOverlay, int alpha, boolean onTop, String encryptionOwner, int permissions) throws IOException, PdfEncryptionException
    {
        if( overlayDocument == null)
            throw new IOException( "Runtime Error: a document to overlay is missing");

        // Taken before encryption starts, because it is passed to the encryptor and written as
        // both halves of the trailer's ID.
        byte[] docId = getDocumentId();

        EncryptDictionary serializedEncryptDict = null;
        // PDF/A forbids encryption, so a PDF/A standard always produces an unencrypted file.
        // Encryption starts as in writeMerged; encryptionLevel only picks the algorithm.
        if( ( encryptionOwner != null || permissions > 0) && !standard.isPdfAAny())
        {
            // The password string "empty" stands for no password and becomes null.
            if( "empty".equals( encryptionOwner))
                encryptionOwner = null;
            // The Encrypt dictionary is registered so it gets an object number, but the object
            // loops skip it. It is written last, after the encryptor is cleared.
            serializedEncryptDict = new EncryptDictionary( objects);
            objects.addNewObject( serializedEncryptDict);

            // The password opens the file; the owner password is a random one, so no opener gets
            // the owner's rights and the permissions hold
            EncryptionSettings encryptionSettings = new EncryptionSettings( encryptionOwner, UUID.randomUUID().toString(), new PermissionFlags( permissions));
            switch( encryptionLevel)
            {
                case 1:
                    encryptionSettings.setAes( false);
                    encryptionSettings.setKeyLength( 40);
                    break;
                case 2:
                    encryptionSettings.setAes( false);
                    encryptionSettings.setKeyLength( 128);
                    break;
                case 3:
                    encryptionSettings.setAes( true);
                    encryptionSettings.setKeyLength( 128);
                    break;
                case 4:
                    encryptionSettings.setAes( true);
                    encryptionSettings.setKeyLength( 256);
                    break;
                default:
                    break;
            }
            // Installed on this table and later copied to the overlay's table, so objects of both
            // documents pass through one handler.
            objects.encryptor = PdfSecurityHandlers.INSTANCE.getHandler( "Standard");
            objects.encryptor.initialize( true, encryptionSettings, serializedEncryptDict, docId, null);
        }

        // Generated documents get a fresh CreationDate before writing.
        if( evaluation)
            setCreationDate();

        String merged = "";
        // The numbers are added before the dash is appended, and then the first seven characters
        // are cut. For example, 1234567890123 ms gives 1234567890623- and then the prefix 890623-.
        String prefix = ( System.currentTimeMillis() + 500L + "-").substring( 7);
        boolean hasDests = true;
        // Producer becomes a fixed prefix followed by the producer name given to the constructor.
        setInfo( "Producer", "MELVATRO " + producerName);

        // PdfSerializable tracks the output position. positions receives each written object's
        // offset as object number to Long, which the xref loop reads back.
        OutputStream pdfOut = new PdfSerializable( baos);
        HashMap positions = new HashMap();

        try
        {
            // PDF type and binary indication lines
            // can go right out to the stream
            byte[] buf = ( "%PDF-" + getPdfVersion() + "\n%").getBytes( "ISO8859_1");
            byte[] binary = new byte[]{ ( byte) 0xC7, ( byte) 0xE5, ( byte) 0xF4, ( byte) 0xE5, ( byte) 0xF0, 0x0A};
            pdfOut.write( buf, 0, buf.length);
            pdfOut.write( binary, 0, binary.length);
        }
        catch( UnsupportedEncodingException e)
        {
        }

        // Shared map handed to every traverse call below and to assignObjectNumbers for both
        // documents.
        HashMap references = new HashMap();

        HashSet objectIdentities = collectReferencedObjects(); // indirect objects that should be used in the overlaying document
        int objectCount = objectIdentities.size();
        // Each overlay page runs mergeDuplicateResources against these identities, with the shared
        // references map.
        if( objectCount > 0)
            overlayDocument.registerPageObjects( objectIdentities, references);

        // merge document catalogs
        try
        {
            PdfDictionary catalogTarget = getRootDictionary();
            PdfDictionary catalogToMerge = overlayDocument.getRootDictionary();
            PdfDictionary placeHolderTarget = ( PdfDictionary) catalogTarget.xref.resolve(catalogTarget.get( "URI"));
            PdfDictionary placeHolderToMerge = ( PdfDictionary) catalogToMerge.xref.resolve(catalogToMerge.get( "URI"));

            PdfString uriTarget = null, uriToMerge = null;
            if( placeHolderTarget != null)
                uriTarget = ( PdfString) placeHolderTarget.get( "Base");
            if( placeHolderToMerge != null)
            {
                uriToMerge = ( PdfString) placeHolderToMerge.get( "Base");
                // the base URI of the overlay document is taken only if the target document has none
                if( uriTarget == null && uriToMerge != null)
                    if( placeHolderTarget == null)
                        catalogTarget.setValue( "URI", placeHolderToMerge);
                    else
                        placeHolderTarget.setValue( "Base", uriToMerge);
            }
        }
        catch( Exception e)
        {
            // A failure while merging catalog URIs is printed and logged, and the overlay goes on.
            e.printStackTrace();
            ParserUtil.log( "Cannot get number of pages of merged document");
        }

        // merge page parts
        try
        {
            // The per-page arrays below are indexed by overlay page number. They hold that page's
            // renamed resource dictionaries, links and content for the second pass.
            int count = overlayDocument.getPageCount();
            if( pageList == null)
                getPageCount();
            PdfDocument site = overlayDocument;
            PdfDictionary2[] fonts =  new PdfDictionary2[ count];
            PdfDictionary2[] xobjects = new PdfDictionary2[ count];
            PdfDictionary2[] externalStates = new PdfDictionary2[ count];
            PdfDictionary2[] shadings = new PdfDictionary2[ count];
            PdfDictionary2[] patterns = new PdfDictionary2[ count];
            PdfDictionary2[] colorSpaces = new PdfDictionary2[ count];
            PdfDictionary2[] resources = new PdfDictionary2[ count];
            PdfArray[] hyperlinks = new PdfArray[ count];
            PdfReference qStreamReference = null, QStreamReference = null;
            // In the under-page case, two small streams holding q and Q are added to the overlay
            // document. They later wrap each target page's own content, so its graphics state
            // changes end before the overlay stream that follows.
            if( !onTop)
            {
                ContentStream prefixIdentifier = new ContentStream( site.objects, true);
                site.objects.addNewObject( prefixIdentifier);
                prefixIdentifier.rawBytes = "q\n".getBytes();

                qStreamReference = new PdfReference( prefixIdentifier.objectId, site.objects);

                ContentStream suffixIdentifier = new ContentStream( site.objects, true);
                site.objects.addNewObject( suffixIdentifier);
                suffixIdentifier.rawBytes = "Q\n".getBytes();

                QStreamReference = new PdfReference( suffixIdentifier.objectId, site.objects);
            }
            String[] contents = new String[ count];
            ContentStream[] overlays = new ContentStream[ count];
            PdfReference[] replacements = new PdfReference[ count];
            for( int page = 0; page < count; page++)
            {
                PageWriter overlay = site.getPage( page);
                if( overlay == null)
                    throw new IOException( "Runtime Error: overlay data structure is inconsistent");
                resources[ page] = ( PdfDictionary2) overlay.getResolved( "Resources");
                if( resources[ page] != null)
                {
                    // renamed below in a copy of the page's own, as other pages may share them
                    PdfDictionary2 copy = new PdfDictionary2( site.objects);
                    // The copy is filled through merge and put on the page, so the renaming below
                    // changes only this page's dictionary.
                    copy.merge( resources[ page], true);
                    overlay.put( "Resources", resources[ page] = copy);
                    // Each category is resolved through the page's table and kept per page for the
                    // renaming step.
                    PdfObject fontObject = resources[ page].get( "Font");
                    fonts[ page] = ( PdfDictionary2) overlay.xref.resolve(fontObject);
                    PdfObject xobjectObject = resources[ page].get( "XObject");
                    xobjects[ page] = ( PdfDictionary2) overlay.xref.resolve(xobjectObject);
                    PdfObject externalStateObject = resources[ page].get( "ExtGState");
                    externalStates[ page] = ( PdfDictionary2) overlay.xref.resolve(externalStateObject);
                    PdfObject shadingObject = resources[ page].get( "Shading");
                    shadings[ page] = ( PdfDictionary2) overlay.xref.resolve(shadingObject);
                    PdfObject patternObject = resources[ page].get( "Pattern");
                    patterns[ page] = ( PdfDictionary2) overlay.xref.resolve(patternObject);
                    PdfObject colorSpaceObject = resources[ page].get( "ColorSpace");
                    colorSpaces[ page] = ( PdfDictionary2) overlay.xref.resolve(colorSpaceObject);
                }
                else
                {
                    // A page without resources gets an empty dictionary, so the transparency step
                    // and the renaming can add entries.
                    resources[ page] = new PdfDictionary2( site.objects);
                    overlay.put( "Resources", resources[ page]);
                }
                hyperlinks[ page] = ( PdfArray) overlay.xref.resolve(overlay.get( "Annots"));

                // The overlay page's content is taken as text; the steps below wrap and rename it
                // before it becomes the raw bytes of a new stream.
                contents[ page] = overlay.getContentText();
                String before = "", after = "";
                // An alpha below 255 makes the overlay translucent. The page gets a transparency
                // group and two ExtGState entries: one sets stroke and fill alpha to alpha / 255,
                // and one resets them to 1. For alpha 128 that is about 0.502. The content is then
                // framed by the prefixed Overlay-Set and Overlay-Reset gs operators.
                if( alpha < 255)
                {
                    if( externalStates[ page] == null)
                    {
                        externalStates[ page] = new PdfDictionary2( site.objects);
                        resources[ page].put( "ExtGState", externalStates[ page]);
                    }

                    PdfDictionary2 group = ( PdfDictionary2) overlay.xref.resolve(overlay.get( "Group"));
                    if( group == null)
                    {
                        group = new PdfDictionary2( site.objects);
                        group.put( "Type", new PdfName( "Group"));
                        group.put( "CS", new PdfName( "DeviceRGB"));
                        overlay.put( "Group", group);
                    }
                    // Isolated and knockout are turned off and the subtype is set to Transparency,
                    // whether the group was found or just created.
                    group.put( "I", new PdfBoolean( false));
                    group.put( "K", new PdfBoolean( false));
                    group.put( "S", new PdfName( "Transparency"));

                    PdfDictionary2 toAdd = new PdfDictionary2( site.objects);
                    PdfReal identifier = new PdfReal( alpha / 255.0f);
                    toAdd.put( "CA", identifier);
                    toAdd.put( "ca", identifier);

                    site.objects.addNewObject( toAdd);

                    PdfReference setter = new PdfReference( toAdd.objectId, site.objects);
                    // Like the other new objects in this loop, the state object is passed through
                    // traverse with the shared references map before numbering.
                    setter.traverse( references);

                    PdfDictionary2 toRemove = new PdfDictionary2( site.objects);
                    PdfReal resetIdentifier = new PdfReal( 1.0);
                    toRemove.put( "CA", resetIdentifier);
                    toRemove.put( "ca", resetIdentifier);

                    site.objects.addNewObject( toRemove);

                    PdfReference resetter = new PdfReference( toRemove.objectId, site.objects);
                    resetter.traverse( references);

                    String addAlpha = "Overlay-Set";
                    String removeAlpha =  "Overlay-Reset";

                    externalStates[ page].put( addAlpha, setter);
                    externalStates[ page].put( removeAlpha, resetter);
                    // The gs operands are written already prefixed, because renameResources later
                    // renames the dictionary keys to prefix plus name. Its search for /Overlay-Set
                    // does not match /890623-Overlay-Set, so the operands are not renamed a second
                    // time.
                    String overlayAlphaSetter = "/" + prefix + addAlpha;
                    String overlayAlphaResetter = "/" + prefix + removeAlpha;

                    contents[ page] = overlayAlphaSetter + " gs\n" + contents[ page] + "\n" + overlayAlphaResetter + " gs\n";
                }

                // The crop box of this document's first page shifts the overlay content: a CropBox
                // of [36 36 576 756] gives 1 0 0 1 36.0 36.0 cm inside a q and Q pair. Without a
                // crop box only the on-top case is wrapped, since the other case has its own q and
                // Q streams.
                float[] coordinates = getPageBox( 0, "CropBox");
                if( coordinates != null)
                    contents[ page] = "q\n1 0 0 1 " + coordinates[ 0] + " " + coordinates[ 1] + " cm\n" + contents[ page] + "\nQ";
                else
                    if( onTop)
                        contents[ page]= "q\n" + contents[ page] + "\nQ";
                // The wrapped text becomes a new stream that replaces the overlay page's Contents,
                // so the page's earlier content streams are no longer referenced from it.
                overlays[ page] = new ContentStream( site.objects, true);
                site.objects.addNewObject( overlays[ page]);
                replacements[ page] = new PdfReference( overlays[ page].objectId, site.objects);
                replacements[ page].traverse( references);
                overlay.put( "Contents", replacements[ page]);

                // Each category found on the overlay page is copied into a new dictionary under
                // prefixed names, and the content's uses are renamed to match. The new dictionary
                // replaces the category both in the page resources and in the array used by the
                // second pass.
                if( fonts[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, fonts[ page], contents[ page], trail);
                    resources[ page].put( "Font", trail);
                    fonts[ page] = trail;
                }

                if( xobjects[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, xobjects[ page], contents[ page], trail);
                    resources[ page].put( "XObject", trail);
                    xobjects[ page] = trail;
                }

                if( shadings[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, shadings[ page], contents[ page], trail);
                    resources[ page].put( "Shading", trail);
                    shadings[ page] = trail;
                }

                if( externalStates[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, externalStates[ page], contents[ page], trail);
                    resources[ page].put( "ExtGState", trail);
                    externalStates[ page] = trail;
                }

                if( patterns[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, patterns[ page], contents[ page], trail);
                    resources[ page].put( "Pattern", trail);
                    patterns[ page] = trail;
                }

                if( colorSpaces[ page] != null)
                {
                    PdfDictionary2 trail = new PdfDictionary2( site.objects);
                    contents[ page] = renameResources( prefix, references, colorSpaces[ page], contents[ page], trail);
                    resources[ page].put( "ColorSpace", trail);
                    colorSpaces[ page] = trail;
                }

                PdfArray links = hyperlinks[ page];
                if( links != null)
                {
                    // only link annotations are taken over
                    PdfArray annots = new PdfArray( site.objects);
                    // Only items held as references that resolve to dictionaries with Subtype
                    // /Link are kept; direct annotation dictionaries and other subtypes are left
                    // out.
                    for( PdfObject2 key : ( List<PdfObject2>) links.items)
                    {
                        if( key.getType() == PdfObject2.TYPE_REFERENCE)
                        {
                            PdfObject annotation = ( PdfObject) site.objects.resolvePdfReference( (PdfReference) key);
                            if( annotation.getType() == PdfObject2.TYPE_DICTIONARY)
                            {
                                PdfObject subtype = ( ( PdfDictionary2) annotation).get( "Subtype");
                                if( subtype != null && "/Link".equals( subtype.toString()))
                                    annots.addItem( key);
                            }
                        }
                    }
                    annots.traverse( references);

                    overlay.put( "Annots", annots);
                    hyperlinks[ page] = annots;
                }

                overlays[ page].rawBytes = contents[ page].getBytes();
            }

            // Second pass over this document's pages: each selected page takes the next overlay
            // page in turn. With two overlay pages and pages 0, 1 and 2 selected, j runs 0, 1, 0.
            // A zero-page overlay skips the pass.
            int overlay = 0;
            if( count > 0)
                for( int i = 0; i < getPageCount(); i++)
                {
                    boolean makeOverlay = pagesToOverlay[ i];
                    if( !makeOverlay)
                        continue;
                    int j = overlay % count;
                    PageWriter overlay2 = getPage( i);

                    // Target pages without Resources get a new dictionary, so the renamed entries
                    // have somewhere to go.
                    PdfDictionary2 origin = ( PdfDictionary2) overlay2.getResolved( "Resources");
                    if( origin == null)
                    {
                        origin = new PdfDictionary2( objects);
                        overlay2.put( "Resources", origin);
                    }

                    // Each non-empty renamed category is merged into the target page's category,
                    // which is resolved or created first. The prefixed names keep the overlay's
                    // entries from replacing the page's own.
                    if( fonts[ j] != null && !fonts[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "Font");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "Font", destination);
                        }
                        destination.merge( fonts[ j], true);
                    }

                    if( xobjects[ j] != null && !xobjects[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "XObject");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "XObject", destination);
                        }
                        destination.merge( xobjects[ j], true);
                    }

                    if( shadings[ j] != null && !shadings[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "Shading");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "Shading", destination);
                        }
                        destination.merge( shadings[ j], true);
                    }

                    if( externalStates[ j] != null && !externalStates[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "ExtGState");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "ExtGState", destination);
                        }
                        destination.merge( externalStates[ j], true);
                    }

                    if( patterns[ j] != null && !patterns[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "Pattern");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "Pattern", destination);
                        }
                        destination.merge( patterns[ j], true);
                    }

                    if( colorSpaces[ j] != null && !colorSpaces[ j].isEmpty())
                    {
                        PdfDictionary2 destination = getDictionary( origin, "ColorSpace");
                        if( destination == null)
                        {
                            destination = new PdfDictionary2( objects);
                            origin.put( "ColorSpace", destination);
                        }
                        destination.merge( colorSpaces[ j], false);
                    }

                    // Kept link annotations are appended to the page's Annots array, which is
                    // created when missing.
                    if( hyperlinks[ j] != null && hyperlinks[ j].size() > 0)
                    {
                        PdfArray destination = getArray( overlay2, "Annots");
                        if( destination == null)
                        {
                            destination = new PdfArray( objects);
                            overlay2.put( "Annots", destination);
                        }
                        destination.addAllItems( hyperlinks[ j]);
                    }

                    if( alpha < 255)
                    {
                        PdfDictionary2 group = getDictionary( origin, "Group");
                        if( group == null)
                        {
                            group = new PdfDictionary2( site.objects);
                            group.put( "Type", new PdfName( "Group"));
                            group.put( "CS", new PdfName( "DeviceRGB"));
                            overlay2.put( "Group", group);
                        }
                        group.put( "I", new PdfBoolean( false));
                        group.put( "K", new PdfBoolean( false));
                        group.put( "S", new PdfName( "Transparency"));
                    }

                    PdfObject contentObject = overlay2.get( "Contents");
                    // a blank page gets a Contents array for the overlay
                    if( contentObject == null)
                    {
                        contentObject = new PdfArray( objects);
                        overlay2.setValue( "Contents", contentObject);
                    }
                    // A reference to a single stream is turned into a one-item array, a reference
                    // to an array uses that array, and a direct array is used as is, so the
                    // insertions below act on an array.
                    switch( contentObject.getType())
                    {
                        case PdfObject2.TYPE_REFERENCE:
                        {
                            PdfObject resolved = overlay2.getResolved( "Contents");
                            if( resolved.getType() == PdfObject2.TYPE_STREAM)
                            {
                                PdfArray entries = new PdfArray( resolved.xref);
                                entries.addItem( contentObject);
                                overlay2.setValue( "Contents", entries);
                                contentObject = entries;
                            }
                            if( resolved.getType() == PdfObject2.TYPE_ARRAY)
                                contentObject = resolved;
                            break;
                        }
                        default:
                            break;
                    }
                    // On top, the overlay stream goes first in Contents and the page's own content
                    // paints after it. Otherwise the page content is wrapped as q, content, Q, and
                    // the overlay stream follows.
                    if( onTop)
                        ( ( PdfArray) contentObject).insertItem( 0, replacements[ j]);
                    else
                    {
                        ( ( PdfArray) contentObject).insertItem( 0, qStreamReference);
                        ( ( PdfArray) contentObject).addItem( QStreamReference);
                        ( ( PdfArray) contentObject).addItem( replacements[ j]);
                    }
                    overlay++;
                }
        }
        catch( PdfParseException error)
        {
            throw error;
        }
        catch( Exception ex)
        {
            // Anything other than a parse error, such as a failed cast in the loops above, is
            // printed and wrapped in an IOException.
            ex.printStackTrace();
            throw new IOException( "Cannot build overlay pages", ex);
        }
        // This document is numbered from 1 with its catalog and info. The overlay continues from
        // the next free number without its catalog or info; if this side ends at 40, the overlay
        // starts at 41.
        overlayDocument.assignObjectNumbers( assignObjectNumbers( 1, references, true), references, false);
        try
        {
            // Calls prependClipAndTransform on each page of this document before its objects are
            // written.
            resetPages();
            // write out object stack
            TreeMap displayOrder = new TreeMap( objects.referenceCache);
            for( Iterator el = displayOrder.entrySet().iterator(); el.hasNext();)
            {
                Map.Entry entry = ( Map.Entry) el.next();
                ObjectId currentId = ( ObjectId) entry.getValue();
                if( !currentId.marked)
                    continue; // only write indirect references required elsewhere in the text
                PdfObject nextSource = ( PdfObject) objects.resolveReference( currentId, false);
                if( nextSource == null)
                {
                    currentId.marked = false;
                    continue;
                }
                if( nextSource == serializedEncryptDict)
                    continue; // prevents double writing of the encryption dictionary
                prefixNamedDests( merged, nextSource, hasDests);
                nextSource.writeTo( ( PdfSerializable) pdfOut, this, positions, currentId.assignedNumber, currentId.assignedGeneration);
            }
            // forward the encryptor from the source to the target
            overlayDocument.objects.encryptor = objects.encryptor;
            // the catalog of the overlay document is not written
            overlayDocument.catalog.objectId.marked = false;
            TreeMap rootOrder = new TreeMap( overlayDocument.objects.referenceCache);
            for( Iterator el = rootOrder.entrySet().iterator(); el.hasNext();)
            {
                Map.Entry entry = ( Map.Entry) el.next();
                ObjectId currentId = ( ObjectId) entry.getValue();
                if( !currentId.marked)
                    continue;
                PdfObject nextSource = ( PdfObject)overlayDocument.objects.resolveReference( currentId, false);
                if( nextSource == null)
                {
                    currentId.marked = false;
                    continue;
                }
                nextSource.writeTo( ( PdfSerializable) pdfOut, overlayDocument, positions, currentId.assignedNumber, currentId.assignedGeneration);
            }

            // Clearing the encryptor first lets the Encrypt dictionary be written as the last
            // object without passing through the handler.
            if( serializedEncryptDict != null)
            {
                objects.encryptor = null;
                serializedEncryptDict.writeTo( ( PdfSerializable) pdfOut, this, positions, 0, 0);
            }
        }
        catch( PdfParseException parseException)
        {
            // Parse and encryption errors while writing objects are printed but not thrown, so the
            // xref and trailer are still produced from the offsets recorded so far; I/O errors are
            // rethrown.
            parseException.printStackTrace();
        }
        catch( IOException ioEx)
        {
            ioEx.printStackTrace();
            throw ioEx;
        }
        catch( PdfEncryptionException ex)
        {
            ex.printStackTrace();
        }
        // The xref starts here, so this position is the startxref value in the trailer.
        long startxref = ( ( PdfSerializable)pdfOut).getPosition();
        // keep objects positions
        Set mapEntries = new TreeMap( positions).entrySet();
        // Offsets are sorted by object number, and the highest number plus one sets the subsection
        // size. With no written object, the lookup of the last entry fails.
        Object entries[] = mapEntries.toArray();
        Map.Entry lastEntry = ( Map.Entry)entries[ entries.length - 1];
        String outString = "xref\n0 " + ( ( ( Integer)lastEntry.getKey()).intValue() + 1)
            + "\n";
        pdfOut.write( outString.getBytes());
        outString = "0000000000 65535 f \n";
        pdfOut.write( outString.getBytes());
        int index = 1;
        // Numbers that were not written get free entries: with objects 1, 2 and 5, the header is 0
        // 6 and entries 3 and 4 are free. Offsets are left-padded to ten digits, so 1234 becomes
        // 0000001234 00000 n.
        for( Iterator el = mapEntries.iterator(); el.hasNext(); index++)
        {
            Map.Entry entry = ( Map.Entry)el.next();
            int number = ( ( Integer)entry.getKey()).intValue();
            // gaps in the numbering are written as free entries
            while( index < number)
            {
                pdfOut.write( "0000000016 00000 f \n".getBytes());
                index++;
            }
            Long val = ( Long)entry.getValue();
            int len = val.toString().length();
            if( len < 10)
                pdfOut.write( "0000000000".substring( len).getBytes());
            pdfOut.write( ( val.toString() + " 00000 n \n").getBytes());
        }
        // trailer
        StringBuilder trail = new StringBuilder();
        trail.append( "trailer\n");
        trail.append( "<<\n");
        trail.append( "/Info " + info.objectId.toString() + " R\n");
        trail.append( "/Root " + catalog.objectId.toString() + " R\n");
        trail.append( "/Size " + ( positions.size() + 1) + "\n");
        if( serializedEncryptDict != null)
            trail.append( "/Encrypt " + serializedEncryptDict.objectId.toString() + " R\n");
        // Both halves of the ID are the same hex form of docId.
        trail.append( "/ID [<" + ParserUtil.toHex( docId) + ">" + "<" + ParserUtil.toHex( docId) + ">]\n");
        trail.append( ">>\n");
        trail.append( "startxref\n");
        trail.append( startxref + "\n");
        trail.append( "%%EOF\n");
        pdfOut.write( trail.toString().getBytes());
        pdfOut.flush();
    }

    /**
     * Returns the dictionary stored under key, either directly or through one reference. Any other
     * type, or a missing key, gives null.
     */
    private PdfDictionary2 getDictionary( PdfDictionary2 input, String key) throws IOException {
        PdfDictionary2 rc = null;
        PdfObject value = input.get( key);
        if( value == null)
            return rc;
        if( value.getType() == PdfObject2.TYPE_REFERENCE)
        {
            value = ( PdfObject)value.xref.resolvePdfReference(( PdfReference)value);
            if( value.getType() == PdfObject2.TYPE_DICTIONARY)
                rc = ( PdfDictionary2)value;
        }
        else
        if( value.getType() == PdfObject2.TYPE_DICTIONARY)
            rc = ( PdfDictionary2)value;
        return rc;
    }

    /**
     * Same lookup as getDictionary, for arrays.
     */
    private PdfArray getArray( PdfDictionary2 input, String key) throws IOException {
        PdfArray rc = null;
        PdfObject value = input.get( key);
        if( value == null)
            return rc;
        if( value.getType() == PdfObject2.TYPE_REFERENCE)
        {
            value = ( PdfObject)value.xref.resolvePdfReference(( PdfReference)value);
            if( value.getType() == PdfObject2.TYPE_ARRAY)
                rc = ( PdfArray)value;
        }
        else
        if( value.getType() == PdfObject2.TYPE_ARRAY)
            rc = ( PdfArray)value;
        return rc;
    }

    // copies the resources under prefixed names and renames their uses in the content
    private String renameResources( String prefix, HashMap references, PdfDictionary2 trail, String content, PdfDictionary2 entries) throws IOException, PdfEncryptionException
    {
        // The source dictionary is the trail parameter and the target is entries. Each entry is
        // copied under prefix plus its old name, and TextUtil.replaceAll rewrites slash-name uses
        // in the content. For example, F1 with prefix 890623- becomes key 890623-F1, and /F1
        // becomes /890623-F1. The new dictionary then goes through traverse, and the rewritten
        // content is returned.
        Iterator keys = trail.entries.keySet().iterator();
        while( keys.hasNext())
        {
            Object name = keys.next();
            Object resource = trail.entries.get( name);
            entries.put(  prefix + name.toString(), ( PdfObject2)resource);
            content = TextUtil.replaceAll( content, "/" + name.toString(), "/" + prefix + name.toString());
        }
        entries.traverse( references);
        return content;
    }

    /**
     * Produces the Producer document parameter
     */
    public String getDefaultProducer() {
        // When the document id property is set in the font cache properties, a fixed test text
        // without a version is returned; otherwise the text carries the value of getVersion.
        if( getProperty( "melvatro.document.id") != null)
            return "MELVATRO Test";

        return "MELVATRO v." + MELVATRO.getVersion();
    }

    /**
     * Writes this document, optionally combined with suffix, as one file. With a suffix, page
     * resources are matched and the suffix's page tree is hung under this one. Outlines and named
     * destinations are joined, and the suffix's objects are numbered after this document's.
     * reversePrecedence decides whether the suffix's objects come before (false) or after (true)
     * this document's in the file.
     */
    public void writeMerged( OutputStream out, PdfDocument suffix, boolean reversePrecedence, String encryptionOwner, int permissions) throws PdfEncryptionException, IOException {
        byte[] docId = getDocumentId();
        EncryptDictionary serializedEncryptDict = null;
        int encryptionAlgorithm = 1;
        if( ( encryptionOwner != null || permissions > 0) && !standard.isPdfAAny())
        {
            int encryptionLevelLocal = 2;
            int strongKeyLength = 128;
            if( encryptionAlgorithm == 0)
            {
                encryptionLevelLocal = 1;
                strongKeyLength = 40;
            }
            if( "empty".equals( encryptionOwner))
                encryptionOwner = null;
            serializedEncryptDict = new EncryptDictionary( objects);
            objects.addNewObject( serializedEncryptDict);

            // The password opens the file; the owner password is a random one, so no opener gets
            // the owner's rights and the permissions hold
            EncryptionSettings encryptionSettings = new EncryptionSettings( encryptionOwner, UUID.randomUUID().toString(), new PermissionFlags( permissions));
            switch( encryptionLevel)
            {
                case 1:
                    encryptionSettings.setAes( false);
                    encryptionSettings.setKeyLength( 40);
                    break;
                case 2:
                    encryptionSettings.setAes( false);
                    encryptionSettings.setKeyLength( 128);
                    break;
                case 3:
                    encryptionSettings.setAes( true);
                    encryptionSettings.setKeyLength( 128);
                    break;
                case 4:
                    encryptionSettings.setAes( true);
                    encryptionSettings.setKeyLength( 256);
                    break;
                default:
                    break;
            }
            objects.encryptor = PdfSecurityHandlers.INSTANCE.getHandler( "Standard");
            objects.encryptor.initialize( true, encryptionSettings, serializedEncryptDict, docId, null);
        }

        if( evaluation)
            setCreationDate();

        String merged = "";
        // The full value is kept here: 1234567890123 ms gives 1234567890623-, which mergeOutlines
        // and prefixNamedDests put in front of the suffix's destination names.
        String prefix = System.currentTimeMillis() + 500L + "-";
        boolean hasDests = true;

        String producer = getDefaultProducer();
        try {
            // A system property can replace the producer; the catch covers a security manager
            // refusing the read.
            producer = System.getProperty( "melvatro.producer.application", producer);
        }
        catch( Throwable z) { /* ignored */}

        setInfo( "Producer", producer);

        OutputStream pdfOut = new PdfSerializable( out);
        HashMap positions = new HashMap();

        // PDF type and binary indication lines
        // can go right out to the stream
        try
        {
            // ISO8859_1 names a charset that every Java platform supports, so the empty handler
            // below is not expected to run.
            byte[] buf = ( "%PDF-" + getPdfVersion() + "\n%").getBytes( "ISO8859_1");
            byte[] binary = new byte[]{ ( byte) 0xC7, ( byte) 0xE5, ( byte) 0xF4, ( byte) 0xE5, ( byte) 0xF0, 0x0A};
            pdfOut.write( buf, 0, buf.length);
            pdfOut.write( binary, 0, binary.length);
        }
        catch( UnsupportedEncodingException ignored) {}

        HashMap references = new HashMap();

        if( suffix != null)
        {
            HashSet objectIdentities = collectReferencedObjects(); // indirect objects that should be used in the appended document
            int objectCount = objectIdentities.size();
            // Lets the suffix's pages match their resources against this document's through
            // mergeDuplicateResources.
            if( objectCount > 0)
                suffix.registerPageObjects( objectIdentities, references);
            // assemble trailing document catalogue
            try
            {
                // Base URI handling matches writeOverlay: this document keeps its own Base and
                // takes the suffix's only when it has none.
                PdfDictionary catalogTarget = getRootDictionary();
                PdfDictionary catalogToMerge = suffix.getRootDictionary();
                PdfDictionary placeHolderTarget = ( PdfDictionary) catalogTarget.xref.resolve(catalogTarget.get( "URI"));
                PdfDictionary placeHolderToMerge = ( PdfDictionary) catalogToMerge.xref.resolve(catalogToMerge.get( "URI"));

                PdfString uriTarget = null, uriToMerge = null;
                if( placeHolderTarget != null)
                    uriTarget = ( PdfString)placeHolderTarget.get( "Base");
                if( placeHolderToMerge != null)
                {
                    uriToMerge = ( PdfString)placeHolderToMerge.get( "Base");
                    // the base URI of the appended document is taken only if the target document has none
                    if( uriTarget == null && uriToMerge != null)
                        if( placeHolderTarget == null)
                            catalogTarget.setValue( "URI", placeHolderToMerge);
                        else
                            placeHolderTarget.setValue( "Base", uriToMerge);
                }
                // The suffix's Pages reference is added to this tree's Kids through addChild, and
                // Count becomes the sum of both page counts; for example, 3 and 2 give 5.
                PdfReference placer = ( PdfReference) catalogTarget.get( "Pages");
                if( placer != null)
                {
                    PdfDictionary pageTree1 = ( PdfDictionary)objects.resolve(placer);
                    if( pageTree1 != null)
                    {
                        PdfArray kidArray1 = ( PdfArray)pageTree1.get( "Kids");
                        PdfReference placer2 = ( PdfReference)catalogToMerge.get( "Pages");
                        if( placer2 != null)
                        {
                            // getPageCount uses the cached list when present, so both counts come
                            // from pages indexed before this merge.
                            int pageCount1 = getPageCount();
                            int pageCount2 = suffix.getPageCount();
                            kidArray1.addChild( placer2, placer, suffix, reversePrecedence);
                            pageTree1.setValue( "Count", new PdfNumber( pageCount1 + pageCount2));
                        }
                    }
                }
                // Returns false once named destinations of both documents are joined.
                // prefixNamedDests then adds the prefix to string destinations in the suffix's
                // objects, and an empty prefix to this document's.
                hasDests = mergeOutlines( suffix, reversePrecedence, merged, prefix, hasDests);
            }
            catch( Exception e)
            {
                // Any failure in this block is printed and logged, and writing goes on without the
                // remaining catalog merges.
                e.printStackTrace();
                ParserUtil.log( "Cannot get number of pages of merged document");
            }
        }

        int position = 1;
        // number is the first free number after this document's objects, and the suffix's
        // numbering starts there.
        int number = assignObjectNumbers( position, references, true);

        if( suffix != null)
        {
            suffix.assignObjectNumbers( number, references, true);
            // prependClipAndTransform is applied to the suffix's pages before they are written.
            suffix.resetPages();
        }

        // write out the appended document before this one
        if( suffix != null && !reversePrecedence)
        {
            // The suffix's objects go through this document's encryptor, so the whole file uses
            // one handler.
            suffix.objects.encryptor = objects.encryptor;

            TreeMap displayOrder = new TreeMap( suffix.objects.referenceCache);
            for( Iterator el = displayOrder.entrySet().iterator(); el.hasNext();)
            {
                Map.Entry entry = ( Map.Entry)el.next();
                ObjectId currentId = ( ObjectId)entry.getValue();
                // Only marked objects that belong to the suffix's own table are written here; ids
                // owned by another table are left to that table's loop.
                if( currentId.marked && currentId.owner == suffix.objects)
                {
                    PdfObject nextSource = ( PdfObject) suffix.objects.resolveReference( currentId, false);
                    if( nextSource == null)
                    {
                        // An id that no longer resolves is still written, as an empty dictionary,
                        // so references to its number stay valid.
                        nextSource = new PdfDictionary2( objects);
                        nextSource.objectId = currentId;
                    }
                    prefixNamedDests( prefix, nextSource, hasDests);
                    nextSource.writeTo( ( PdfSerializable) pdfOut, suffix, positions, currentId.assignedNumber, currentId.assignedGeneration);
                }
            }
        }

        // This document's pages are reset and its table's cache flushed before its own objects are
        // written.
        resetPages();
        objects.flushCache();
        // writes out this document
        {
            TreeMap displayOrder = new TreeMap( objects.referenceCache);

            for( Iterator el = displayOrder.entrySet().iterator(); el.hasNext();)
            {
                Map.Entry entry = ( Map.Entry)el.next();
                ObjectId currentId = ( ObjectId)entry.getValue();
                if( !currentId.marked)
                    continue; // only write indirect references required elsewhere in the text
                PdfObject nextSource = ( PdfObject) objects.resolveReference( currentId, false);
                if( nextSource == null)
                {
                    nextSource = new PdfDictionary2( objects);
                    nextSource.objectId = currentId;
                }
                if( nextSource == serializedEncryptDict)
                    continue; // prevents double writing of the encryption dictionary
                prefixNamedDests( merged, nextSource, hasDests);
                nextSource.writeTo( ( PdfSerializable) pdfOut, this, positions, currentId.assignedNumber, currentId.assignedGeneration);
            }
        }
        // write out the appended document after this one
        if( suffix != null && reversePrecedence)
        {
            suffix.objects.encryptor = objects.encryptor;

            TreeMap displayOrder = new TreeMap( suffix.objects.referenceCache);

            for( Iterator el = displayOrder.entrySet().iterator(); el.hasNext();)
            {
                Map.Entry entry = ( Map.Entry)el.next();
                ObjectId currentId = ( ObjectId)entry.getValue();
                if( currentId.marked && currentId.owner == suffix.objects)
                {
                    PdfObject nextSource = ( PdfObject) suffix.objects.resolveReference( currentId, false);
                    if( nextSource == null)
                    {
                        nextSource = new PdfDictionary2( objects);
                        nextSource.objectId = currentId;
                    }
                    prefixNamedDests( prefix, nextSource, hasDests);
                    nextSource.writeTo( ( PdfSerializable) pdfOut, suffix, positions, currentId.assignedNumber, currentId.assignedGeneration);
                }
            }

        }

        // write out the encryption dictionary
        if( serializedEncryptDict != null)
        {
            objects.encryptor = null;
            serializedEncryptDict.writeTo( ( PdfSerializable) pdfOut, this, positions, 0, 0);
        }

        long position1 = ( ( PdfSerializable)pdfOut).getPosition( );
        // keep objects positions
        Set mapEntries = new TreeMap( positions).entrySet();

        // Here the subsection count is the number of written objects plus one, and entries follow
        // back to back. That matches object numbers when the written numbers run from 1 without
        // gaps; writeOverlay fills gaps with free entries instead.
        String text = "xref\n0 " + ( positions.size( ) + 1) + "\n";
        pdfOut.write( text.getBytes( ));
        pdfOut.write( "0000000000 65535 f \n".getBytes());
        for( Iterator el = mapEntries.iterator(); el.hasNext();)
        {
            Map.Entry entry = ( Map.Entry)el.next();
            Long val = ( Long)entry.getValue();
            int len = val.toString().length();
            if( len < 10)
                pdfOut.write( "0000000000".substring( len).getBytes());
            pdfOut.write( ( val.toString( ) + " 00000 n \n").getBytes( ));
        }
        // trailer
        StringBuilder trail = new StringBuilder();
        trail.append( "trailer\n");
        trail.append( "<<\n");
        // PDF/A-4 output leaves /Info out of the trailer, in line with setInfo, which ignores all
        // fields at that level.
        if( !standard.isPdfA4())
            trail.append( "/Info " + info.objectId.toString() + " R\n");
        trail.append( "/Root " + catalog.objectId.toString() + " R\n");
        trail.append( "/Size " + ( positions.size() + 1) + "\n");
        if( serializedEncryptDict != null)
            trail.append( "/Encrypt " + serializedEncryptDict.objectId.toString() + " R\n");
        trail.append( "/ID [<" + ParserUtil.toHex( docId) + ">" + "<" + ParserUtil.toHex( docId) + ">]\n");
        trail.append( ">>\n");
        trail.append( "startxref\n");
        trail.append( position1 + "\n");
        trail.append( "%%EOF\n");

        pdfOut.write( trail.toString().getBytes());

        pdfOut.flush();
    }

    private String formatOutline( String text, int level, PdfDictionary first) throws IOException {
        return formatOutline( text, level, first, new HashSet());
    }

    /**
     * The visited set is shared across the whole walk, so a looping Next or First chain stops
     * instead of recursing forever.
     */
    private String formatOutline( String text, int level, PdfDictionary first, Set visited) throws IOException {
        // Two spaces of indent per level. Titles are listed depth first, so a chapter with one
        // section gives the chapter line and then the section indented by two spaces. Items whose
        // Title resolves to null add no line, but their children are still visited.
        String indent = "";
        for( int i = 0; i < level; i++)
            indent += "  ";
        PdfDictionary searchItem = first;
        do
        {
            if( !visited.add( nodeKey( searchItem)))
                break;
            PdfString label = ( PdfString) objects.resolve(searchItem.get( "Title"));
            if( label != null)
                text += indent + label.getValue() + "\n";

            PdfDictionary firstChild = ( PdfDictionary) objects.resolve(searchItem.get( "First"));
            if( firstChild != null)
                // the child branch
                text = formatOutline( text, level + 1, firstChild, visited);
            searchItem = ( PdfDictionary) objects.resolve(searchItem.get( "Next"));
        }
        while( searchItem != null);
        return text;
    }

    /**
     * Returns an empty string when the catalog has no Outlines or they have no items.
     */
    public String getOutlineText() throws IOException {
        String rc = "";
        PdfDictionary root = getRootDictionary().getDictionary( this, "Outlines");
        if( root != null && root.get( "First") != null)
        {
            PdfReference outlineReference = ( PdfReference)root.get( "First");
            rc = formatOutline( rc, 0, ( PdfDictionary) objects.resolve(outlineReference));
        }
        return rc;
    }

    /**
     * Joins the suffix's outline and named destinations into this document's catalog and returns
     * the hasDests flag used by prefixNamedDests. Outline chains are linked end to end, and Count
     * values are summed when both exist. A suffix outline with no counterpart here is referenced
     * as is. Dests name trees are flattened into Names arrays, and the suffix's pairs, carrying
     * the prefix, are appended to this document's.
     */
    private boolean mergeOutlines(PdfDocument suffix, boolean reversePrecedence, String merged, String prefix, boolean hasDests) throws PdfEncryptionException, IOException {
        PdfDictionary documentCatalog1 = getRootDictionary();
        PdfDictionary documentCatalog2 = suffix.getRootDictionary();
        PdfDictionary placeHolder2 = documentCatalog2.getDictionary( suffix, "Outlines");
        if( placeHolder2 != null)
        {
            PdfDictionary placeHolder1 = documentCatalog1.getDictionary( this, "Outlines");
            if( placeHolder1 != null)
            {
                PdfDocument docs = this;
                if( reversePrecedence)
                {
                    // the outline items of the appended document go after the own ones
                    PdfReference referenceFrom = ( PdfReference)placeHolder1.get( "Last");
                    // The suffix's first item is linked after this document's last item and points
                    // back to it through Prev.
                    PdfDictionary objectFrom = ( PdfDictionary)docs.objects.resolve(referenceFrom);
                    PdfReference referenceTo = ( PdfReference)placeHolder2.get( "First");
                    PdfDictionary objectTo = ( PdfDictionary)suffix.objects.resolve(referenceTo);
                    if( objectFrom != null)
                        objectFrom.setValue( "Next", referenceTo);
                    if( objectTo != null)
                        objectTo.setValue( "Prev", referenceFrom);
                    PdfReference lastTo = ( PdfReference)placeHolder2.get( "Last");
                    // The suffix's top-level items get this document's Outlines as their parent
                    // before Last moves to the suffix's last item.
                    placeHolder1.setParentForSiblings( objectTo, ( PdfReference)documentCatalog1.get( "Outlines"), suffix);
                    placeHolder1.setValue( "Last", lastTo);
                }
                else
                {
                    // the outline items of the appended document go before the own ones
                    PdfReference firstFrom = ( PdfReference)placeHolder2.get( "First");
                    // Here the suffix's last item is linked to this document's first item, so the
                    // suffix's items lead the chain and its first item becomes First.
                    PdfDictionary itemFirstFrom = ( PdfDictionary)suffix.objects.resolve(firstFrom);
                    PdfReference lastFrom = ( PdfReference)placeHolder2.get( "Last");
                    PdfDictionary itemLastFrom = ( PdfDictionary)suffix.objects.resolve(lastFrom);

                    PdfReference firstTo = ( PdfReference)placeHolder1.get( "First");
                    PdfDictionary itemFirstTo = ( PdfDictionary)docs.objects.resolve(firstTo);

                    placeHolder1.setParentForSiblings( itemFirstFrom, ( PdfReference)documentCatalog1.get( "Outlines"), suffix);

                    if( itemLastFrom != null)
                        itemLastFrom.setValue( "Next", firstTo);

                    if( itemFirstTo != null)
                        itemFirstTo.setValue( "Prev", lastFrom);
                    placeHolder1.setValue( "First", firstFrom);
                }
                // Counts are added only when both dictionaries have one; for example, 4 and 3 give
                // 7. The suffix catalog then drops its Outlines entry.
                PdfNumber pcounter1 = ( PdfNumber)placeHolder1.get( "Count");
                PdfNumber pcounter2 = ( PdfNumber)placeHolder2.get( "Count");
                if( pcounter1 != null && pcounter2 != null)
                    pcounter1.value += pcounter2.value;
                documentCatalog2.remove( "Outlines");
            }
            else
                documentCatalog1.setValue( "Outlines", ( PdfReference)documentCatalog2.get( "Outlines"));
        }

        PdfDictionary catalogTail = documentCatalog2.getDictionary( suffix, "Names");
        if( catalogTail != null)
        {
            // Without a Names dictionary here, the suffix's Names entry is taken over as is, so
            // its names keep no prefix and hasDests stays true.
            PdfDictionary catalogTarget = documentCatalog1.getDictionary( this, "Names");
            if( catalogTarget != null)
            {
                PdfDictionary namesDestinationsTarget = catalogTarget.getDictionary( this, "Dests");
                PdfDictionary namesDestinationsTail = catalogTail.getDictionary( suffix, "Dests");
                if( namesDestinationsTarget != null && namesDestinationsTail != null)
                {
                    PdfArray firstKidArray = ( PdfArray)namesDestinationsTarget.get( "Kids");
                    PdfArray secondKidArray = ( PdfArray)namesDestinationsTail.get( "Kids");
                    PdfArray firstNamesArray = ( PdfArray)namesDestinationsTarget.get( "Names");
                    PdfArray secondNamesArray = ( PdfArray)namesDestinationsTail.get( "Names");

                    // A Kids-based destination tree is flattened into a single Names array. For
                    // the suffix, collectNames (or addWithPrefix) applies the prefix to each name.
                    if( firstKidArray != null)
                    {
                        if( firstNamesArray == null)
                        {
                            firstNamesArray = new PdfArray( objects);
                            namesDestinationsTarget.setValue( "Names", firstNamesArray);
                            namesDestinationsTarget.remove( "Kids");
                        }
                        firstKidArray.collectNames( this, firstNamesArray, merged);
                    }
                    if( secondKidArray != null)
                    {
                        if( secondNamesArray == null)
                        {
                            secondNamesArray = new PdfArray( objects);
                            namesDestinationsTail.setValue( "Names", secondNamesArray);
                            namesDestinationsTail.remove( "Kids");
                        }
                        secondKidArray.collectNames( suffix, secondNamesArray, prefix);
                    }
                    else if( secondNamesArray != null)
                    {
                        // a tree that holds its names at the top takes the prefix too
                        secondNamesArray = new PdfArray( objects);
                        secondNamesArray.addWithPrefix(( PdfArray) namesDestinationsTail.get( "Names"), prefix);
                    }
                    // Pairs are appended two items at a time, name then destination, so [a d1] and
                    // [b d2] give [a d1 b d2]. hasDests turns false, so prefixNamedDests starts
                    // renaming.
                    hasDests = false;
                    for( int i = 0; i < secondNamesArray.size(); i += 2)
                    {
                        firstNamesArray.addItem( secondNamesArray.getItem( i));
                        firstNamesArray.addItem( secondNamesArray.getItem( i + 1));
                    }
                }
            }
            else
                documentCatalog1.setValue( "Names", documentCatalog2.get( "Names"));
        }
        return hasDests;
    }

    /**
     * Joins the suffix's structure tree into this catalog's. The appended parent tree's Nums keys
     * are shifted by the receiving tree's ParentTreeNextKey, the K items are appended, and the
     * next keys are summed. For example, with next keys 5 here and 3 in the suffix and
     * reversePrecedence true, suffix keys 0 and 2 become 5 and 7, and the next key becomes 8.
     */
    private void mergeStructTree(PdfDocument suffix, boolean reversePrecedence) throws IOException {
        PdfDictionary documentCatalog1 = getRootDictionary();
        PdfDictionary documentCatalog2 = suffix.getRootDictionary();
        PdfDictionary structInput =  documentCatalog2.getDictionary( suffix, "StructTreeRoot");
        if( structInput != null)
        {
            PdfDictionary structOutput = documentCatalog1.getDictionary( this, "StructTreeRoot");
            if( structOutput != null)
            {
                PdfDocument docs = this;
                PdfNumber nextKeyOutput = ( PdfNumber)structOutput.get( "ParentTreeNextKey");
                PdfNumber nextKeyInput = ( PdfNumber)structInput.get( "ParentTreeNextKey");
                PdfObject parentTreeOutputObject = structOutput.get( "ParentTree");
                PdfDictionary parentTreeOutput = ( PdfDictionary) docs.objects.resolve(parentTreeOutputObject);
                PdfObject parentTreeInputObject = structInput.get( "ParentTree");
                PdfDictionary parentTreeInput = ( PdfDictionary) suffix.objects.resolve(parentTreeInputObject);
                PdfObject kidsOutputObject = structOutput.get( "K");
                PdfArray kidsOutput = ( PdfArray) parentTreeOutput.xref.resolve(kidsOutputObject);
                PdfObject kidsInputObject = structInput.get( "K");
                PdfArray kidsInput = ( PdfArray) parentTreeInput.xref.resolve(kidsInputObject);

                // Without reversePrecedence the roles swap: the suffix's parent tree, next key and
                // kids become the receiving side, and this document's are shifted and appended to
                // them. Key numbers are changed in place on the appended side's PdfNumber objects.
                if( !reversePrecedence)
                {
                    PdfDictionary tree = parentTreeOutput;
                    parentTreeOutput = parentTreeInput;
                    parentTreeInput = tree;
                    PdfNumber key = nextKeyOutput;
                    nextKeyOutput = nextKeyInput;
                    nextKeyInput = key;
                    PdfArray kids = kidsOutput;
                    kidsOutput = kidsInput;
                    kidsInput = kids;
                }
                PdfObject numsOutputObject = parentTreeOutput.get( "Nums");
                PdfArray numsOutput = ( PdfArray) parentTreeOutput.xref.resolve(numsOutputObject);
                PdfObject numsInputObject = parentTreeInput.get( "Nums");
                PdfArray numsInput = ( PdfArray) parentTreeInput.xref.resolve(numsInputObject);
                // A receiving tree without Nums takes the other tree's array as is.
                if( numsOutput == null)
                    parentTreeOutput.setValue( "Nums", numsInput);
                else if( numsInput != null)
                {
                    // the keys of the appended parent tree are shifted by the next key
                    for( int i = 0; i < numsInput.size(); i += 2)
                    {
                        PdfNumber numKey = ( PdfNumber) numsInput.getItem( i);
                        numKey.value += nextKeyOutput.value;
                        numsOutput.addItem( numKey);
                        numsOutput.addItem( numsInput.getItem( i + 1));
                    }
                }
                if( kidsOutput == null)
                    structOutput.setValue( "K", kidsInput);
                else if( kidsInput != null)
                {
                    for( int i = 0; i < kidsInput.size(); i++)
                        kidsOutput.addItem( kidsInput.getItem( i));
                }
                if( nextKeyOutput != null && nextKeyInput != null)
                    nextKeyOutput.value += nextKeyInput.value;
                structOutput.setValue( "ParentTreeNextKey", nextKeyOutput);
                documentCatalog2.remove( "StructTreeRoot");
            }
            else
                documentCatalog1.setValue( "StructTreeRoot", ( PdfReference) documentCatalog2.get( "StructTreeRoot"));
        }
    }

    /**
     * Gives each marked object without a number the next number from startNumber, in the order
     * referenceCache.values() yields, and returns the next free number. Three such objects from 41
     * get 41, 42 and 43, and the result is 44. With includeCatalog, catalog and info are traversed
     * first, and a parse error there becomes one generic unrecoverable-structure error.
     */
    private int assignObjectNumbers( int startNumber, HashMap references, boolean includeCatalog) throws IOException {
        if( includeCatalog)
        {
            // checks if the data structure is correct
            try
            {
                catalog.traverse( references);
                info.traverse( references);
            }
            catch( PdfParseException ex)
            {
                throw new PdfParseException( "PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }
        Collection objectReferences = objects.referenceCache.values();
        for( Iterator i = objectReferences.iterator(); i.hasNext(); )
        {
            // assigns numbers only to objects to be written that have none yet
            ObjectId id = ( ObjectId)i.next();
            if( !id.marked || id.assignedNumber > 0)
                continue;
            // without the catalog, catalog and info dictionaries are skipped
            if (!includeCatalog) {
                // Without the catalog flag, this document's catalog and info, any dictionary typed
                // /Catalog, and ids that no longer resolve get no number.
                if( id != catalog.objectId && id != info.objectId)
                {
                    PdfObject2 object = objects.resolveReference( id, false);
                    if( object == null)
                        continue;
                    if( object.getType() == PdfObject2.TYPE_DICTIONARY)
                    {
                        PdfObject catalogFlag = ( ( PdfDictionary2)object).get( "Type");
                        if( catalogFlag != null && "/Catalog".equals( catalogFlag.toString()))
                            continue;
                    }
                    id.assign( startNumber++, 0);
                }
                continue;
            }
            id.assign( startNumber++, 0);
        }
        return startNumber;
    }

    /**
     * Prefixes string destinations in one dictionary, but only after mergeOutlines has cleared
     * hasDests. The targets are its own Dest, a GoTo action's D, and the D of a Link annotation's
     * direct A dictionary. With prefix 1234567890623-, Dest (intro) becomes (1234567890623-intro);
     * name and array destinations are left alone.
     */
    private void prefixNamedDests( String prefix, PdfObject object, boolean hasDests) {
        if( !hasDests && object instanceof PdfDictionary)
        {
            PdfDictionary object2 = ( PdfDictionary)object;
            PdfObject destinationEntry = object2.get( "Dest");
            if( destinationEntry instanceof PdfString)
                object2.setValue( "Dest", new PdfString( prefix + ((PdfString)destinationEntry).getValue()));
            // a GoTo action written as an object of its own, which links and outline items refer to
            if( "/GoTo".equals( String.valueOf( object2.get( "S"))) && object2.get( "D") instanceof PdfString)
                object2.setValue( "D", new PdfString( prefix + (( PdfString) object2.get( "D")).getValue()));
            PdfName nodeType = ( PdfName)object2.get( "Subtype");
            if( nodeType != null && "Link".equals( nodeType.getValue()))
            {
                PdfObject anchorEntry = object2.get( "A");
                if( anchorEntry instanceof PdfDictionary)
                {
                    PdfObject linkDestination = ((PdfDictionary)anchorEntry).get( "D");
                    if( linkDestination instanceof PdfString)
                    {
                        PdfString prefixed = new PdfString( prefix + ((PdfString)linkDestination).getValue());
                        ((PdfDictionary)anchorEntry).setValue( "D", prefixed);
                    }
                }
            }
        }
    }

    /**
     * Scales each page by ratio. MediaBox width and height are multiplied and truncated to whole
     * numbers, so 612 by 792 at 0.5 gives 306 by 396. A new stream placed first in Contents
     * applies ratio 0 0 ratio 0 0 cm. MediaBox must be a direct array on the page itself.
     */
    public void scalePages( double ratio, Color bgColor, boolean demo) {
        int pageNumber = getPageCount();
        for( int i = 0; i < pageNumber; i++)
        {
            PdfDictionary page = getPage( i);
            if( page == null)
                continue;
            PdfArray mediaBox = ( PdfArray)page.get( "MediaBox");
            // Width and height may be integers or reals; each is read as a double before scaling.
            PdfObject media0 = ( PdfObject)mediaBox.getItem( 2);
            double dim0 = media0.getType() == PdfObject2.TYPE_NUMBER ?
                    ( double) (( PdfNumber)media0).value :  (( PdfReal)media0).value;
            dim0 = dim0 * ratio;
            mediaBox.setItem( 2, new PdfNumber( ( int) dim0));
            PdfObject media1 = ( PdfObject)mediaBox.getItem( 3);
            double dim1 = media1.getType() == PdfObject2.TYPE_NUMBER ?
                    ( double) (( PdfNumber)media1).value :  (( PdfReal)media1).value;
            dim1 = dim1 * ratio;
            mediaBox.setItem( 3, new PdfNumber( ( int) dim1));
            String backgroundFill = "";
            if( bgColor != null)
            {
                String colorFill = TextUtil.formatNumber( bgColor.getRed() / 255f)
                    + " " + TextUtil.formatNumber( bgColor.getGreen() / 255f)
                    + " " + TextUtil.formatNumber( bgColor.getBlue() / 255f) + " rg\n";
                // The background rectangle uses dim / ratio, the unscaled size, because the
                // scaling cm before it brings it to the new box size. The fill color is then reset
                // to white.
                String rectangle = colorFill + "0 0 " + TextUtil.formatNumber( dim0 / ratio)
                    + " " + TextUtil.formatNumber( dim1 / ratio) + " re f\n";
                backgroundFill = rectangle + "1 1 1 rg\n";
            }
            String evaluationTrail = "";
            // The demo text is drawn in grey Courier. Its font size and Td offset are divided by
            // ratio, so after the scaling cm they come out at 12 and 5 units.
            if( demo)
            {
                StringBuilder tailBuilder = new StringBuilder();
                tailBuilder.append( "q\n\t").append( "0.7 0.7 0.7 RG\n").append( "0.7 0.7 0.7 rg\n").append( "1 0 0 1 0 ")
                    .append( 5).append( " cm\n\t").append( "BT\n\t").append( 5.0 / ratio).append( " ").append( 5.0 / ratio)
                    .append( " Td\n\t").append( "/").append( "Courier").append( " ").append( 12.0 / ratio)
                    .append( " Tf\n\t").append( EVALUATION_TEXT)
                    .append( "Tj\n\t").append( "ET\n").append( "Q\n");
                evaluationTrail = tailBuilder.toString();
            }
            // a scaling stream is put in front of the page content streams
            PdfObject content =  page.get( "Contents");
            // The front stream holds the scaling cm, then the optional background, then the
            // optional demo text; its Length is the byte count of that text.
            byte[] entries = ( ratio + " 0 0 " + ratio + " 0 0 cm\n" + backgroundFill + evaluationTrail).getBytes();
            PdfDictionary2 contentDictionary = new PdfDictionary2( objects);
            contentDictionary.put( "Length", new PdfNumber( entries.length));
            RawStream streamObject = new RawStream( contentDictionary, new PdfInputStream( entries));

            // The raw stream is registered, and its number with generation 0 builds the reference
            // placed at the front of Contents.
            int streamRefID = objects.addNewObject( streamObject);

            PdfArray streamArray;
            // A direct Contents array is used as is; a single stream reference is wrapped in a new
            // array, so the scaling stream can be inserted at index 0 in both cases.
            if( content.getType() == PdfObject2.TYPE_ARRAY)
                streamArray = ( PdfArray)content;
            else
            {
                streamArray = new PdfArray( objects);
                streamArray.addItem( content);
                page.setValue( "Contents", streamArray);
            }
            streamArray.insertItem( 0, new PdfReference( objects.getReference( streamRefID, 0), objects));
        }
    }

    /**
     * P of the loaded Encrypt dictionary, or -1 when there is no Encrypt dictionary or it lacks P.
     */
    public int getPermissions() {
        if( encryptDictionary != null)
        {
            PdfNumber entry = ( PdfNumber)encryptDictionary.get( "P");
            if( entry != null)
                return entry.value;
        }
        return -1;
    }

    /**
     * Returns an entry of the document information dictionary
     */
    public String getInfo( String field) throws IOException {
        // Null when the field is absent. A present field must hold a string, directly or through
        // a reference.
        String rc = null;
        if( info.containsKey( field))
            rc = (( PdfString) objects.resolve(info.get( field))).getValue();
        return rc;
    }

    /**
     * Does nothing for PDF/A-4 or a null value. It creates and registers info when missing and
     * stores the value as a PDF string. Setting Title also replaces the catalog's
     * ViewerPreferences with one holding only DisplayDocTitle true, dropping any preferences set
     * there before.
     */
    public void setInfo( String field, String value)
    {
        if( standard.isPdfA4())
            return;

        if( value == null)
            return;
        if( info == null)
        {
            info = new PdfDictionary2( objects);
            objects.addNewObject( info);
        }
        // The value replaces any earlier one for the same field.
        info.setValue( field, new PdfString( value));
        if( "Title".equals( field))
        {
            PdfDictionary2 d = new PdfDictionary2( objects);
            d.setValue( "DisplayDocTitle", new PdfBoolean( true));
            catalog.setValue( "ViewerPreferences", d);
        }
    }

    /**
     * Returns formatted PDF string that represents number of PDF spec level
     */
    public String getPdfVersion() {
        return standard.getVersionString();
    }

    public void setModDate() {
        // Stamps the current time in PDF date form through ParserUtil.pdfDate; info must already
        // exist.
        info.setValue( "ModDate", new PdfString( ParserUtil.pdfDate( false)));
    }

    public void setCreationDate() {
        // AcroFieldBuilder documents can fix the creation date through the melvatro.document.date
        // property.
        if( this instanceof AcroFieldBuilder)
        {
            String renderingDate = getProperty( "melvatro.document.date");
            if( renderingDate != null)
            {
                info.setValue( "CreationDate", new PdfString( renderingDate));
                return;
            }
        }
        info.setValue( "CreationDate", new PdfString( ParserUtil.pdfDate( false)));
    }

    /**
     * Prints the table, then each indirect object from number 1 up to entryCount minus 1 with its
     * number and generation. Numbers without a reference are skipped.
     */
    public void dumpObjects() throws Exception
    {
        System.out.println( objects.toString());
        for( int i = 1; i < objects.entryCount(); i++)
        {
            PdfReference ref = objects.getObjectReference( i);
            if( ref == null)
                continue;
            PdfObject2 object = objects.resolvePdfReference( ref);
            System.out.println(ref.objectId.number + " "+ref.objectId.generation + " obj");
            System.out.println(object);
            System.out.println();
        }
    }

    /**
     * Searches for a text in a limited amount of bytes in forward or backward direction.
     */
    private boolean searchStream( PdfInputStream input, String text, int adjustedDepth, boolean reverse) {
        // Reads up to adjustedDepth bytes, fewer near the end of input, each as one char, and then
        // goes back to the start. A hit moves the position to the match, so a match 20 bytes in
        // from 100 gives 120; a miss leaves the position at the start. reverse picks the last
        // match in the window.
        int origin = input.position;
        int end = input.end;
        String buffer = "";
        if( origin + adjustedDepth > end)
            adjustedDepth = end - origin;
        for( int i = 0; i < adjustedDepth; i++)
        {
            char symbol = ( char) input.read();
            buffer += symbol;
        }
        input.position = origin;
        int index = reverse ? buffer.lastIndexOf( text) : buffer.indexOf( text);
        if( index == -1)
            return false;
        input.position += index;
        return true;
    }

    /**
     * Linearization data is accepted only when its declared file length equals the stream size. A
     * mismatch or any read error gives null, and a read error also logs a line.
     */
    public LinearizationData getLinearization() {
        int length = inputStream.size();

        LinearizationData rc = null;

        if( length > 0)
            try
            {
                rc = new LinearizationData( inputStream, objects);
                if( rc.getFileLength() != length)
                    rc = null;
            }
            catch( Exception ex)
            {
                ParserUtil.log( "The linearization data is not available or unreadable PDF data is found");
                rc = null;
            }

        return rc;
    }

    /**
     * Returns the offset of the start cross reference table
     */
    public int readStartXref() {
        // Without linearization, the file is searched backwards in 1024-byte windows that overlap
        // by the nine characters of startxref, so a keyword split by a window edge is still found;
        // for a 5000-byte input, the first window starts at 3985. The bytes after the keyword and
        // whitespace, while in the range 33 to 57, form the number, so startxref followed by a
        // newline and 1234 gives 1234. No keyword or an unparsable value gives 0.
        int offset = 0;
        if( linearization != null)
        {
            // With linearization, the offset is the byte after the first endobj found in the first
            // 1024 bytes, or 0 when none is found.
            inputStream.reset();
            final String delimeter = "endobj";
            if( searchStream( inputStream, delimeter, 1024, false))
                offset = inputStream.position + 6;
        }
        else
        {
            int adjustedDepth = 1024;
            boolean found = false;
            int nameCount = inputStream.end;
            // searches backwards from the end of the file in overlapping blocks
            while( !found && nameCount > 0)
            {
                nameCount -= adjustedDepth - "startxref".length();
                if( nameCount < 0)
                    nameCount = 0;
                inputStream.position = nameCount;
                found = searchStream( inputStream, "startxref", adjustedDepth, true);
            }
            if( found)
            {
                // Skips the nine characters of the keyword, then any whitespace before the number.
                inputStream.skip( 9);
                int rank;
                do
                {
                    rank = inputStream.read();
                }
                while( PdfLexer.isWhitespace( rank));

                String buffer = "";
                for( int i = rank; i > 32 && i <= 57; i = inputStream.read())
                {
                    buffer += (( char)i);
                }
                try
                {
                    offset = Integer.parseInt( buffer, 10);
                }
                catch( Exception ignored)
                {
                    offset = 0;
                }
            }
        }
        return offset;
    }

    /**
     * Returns the object count given by the linearization data
     */
    public int getLinearizedObjectCount() throws PdfParseException {
        // Returns the first page's object number from the linearization data, or 0 when there is
        // none.
        int position = 0;
        if( linearization != null)
            position = linearization.getFirstPageObjectNumber();

        return position;
    }

    /**
     * Reads the PDF version of the document given in the header
     */
    public void readPdfVersion() {
        // The header must start within the first 1024 bytes. Up to 12 characters are read until a
        // space, control byte or end of input, and the %PDF- part is cut, so %PDF-1.4 gives 1.4.
        // Without a header the version stays as it was.
        inputStream.reset();
        if( searchStream( inputStream, "%PDF-", 1024, false))
        {
            inputStream.mark();
            int i;
            String version = "";
            int max = 12;
            while( true)
            {
                i = inputStream.read();
                if( i <= 32 || version.length() >= max)
                    break;
                char ch = (( char)i);
                version += ch;
            }
            standard = PdfStandard.fromVersionString( version.substring( 5));
        }
    }

    /**
     * Queues the number in the table as a pending offset; loadDocument passes the startxref value
     * through here.
     */
    public void addNumber( int number) {
        objects.addPendingOffset( new PdfNumber( number));
    }

    public int getObjectCount() {
        return objects.entryCount();
    }

    /**
     * Resolves the trailer's Info entry. A missing entry gives a new empty dictionary. A failed
     * resolve is printed, and the unresolved entry then fails the dictionary check. Anything that
     * is not a dictionary is logged and gives null.
     */
    public PdfDictionary getInfoDictionary() {
        try
        {
            PdfObject2 infoObject = objects.trailer.get( "Info");
            if( infoObject != null && infoObject.getType() == PdfObject2.TYPE_REFERENCE)
                try
                {
                    infoObject = objects.resolve( infoObject);
                }
                catch( Exception e)
                {
                    e.printStackTrace();
                }
            else if( infoObject == null)
                infoObject = new PdfDictionary2( objects);
            if( !( infoObject instanceof PdfDictionary))
            {
                ParserUtil.log( "The document information dictionary corrupted.");
                return null;
            }
            return ( PdfDictionary) infoObject;
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ParserUtil.log( "The document information dictionary is invalid.");
            return null;
        }
    }

    /**
     * Returns data of the root catalog
     */
    public PdfDictionary getRootDictionary() {
        // A missing Root, or one that is not a dictionary, is printed and logged and gives null.
        try
        {
            PdfObject rootObjectObject = objects.trailer.get( "Root");
            if( rootObjectObject == null)
                throw new PdfParseException( "Cannot read root object");
            return ( PdfDictionary) objects.resolve(rootObjectObject);
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ParserUtil.log( "The document root is invalid.");
            return null;
        }
    }

    /**
     * Returns catalog metadata as a String
     */
    public String getMetadata() {
        // Metadata must be a reference to a RawStream. Its bytes are turned into text with the
        // platform's default charset and cached. Any failure is printed and logged and gives null.
        if( metadata != null)
            return metadata;
        try
        {
            PdfReference catalogTail = ( PdfReference)getRootDictionary().get( "Metadata");
            if( catalogTail == null)
                return null;
            RawStream catalogStream = ( RawStream)objects.resolve(catalogTail);
            if( catalogStream == null)
                return null;
            byte[] buffer = catalogStream.stream.toByteArray();
            metadata = new String( buffer);
            return metadata;
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ParserUtil.log( "Cannot get document metadata");
            return null;
        }
    }

    /**
     * Returns encryption dictionary object if encrypted or null otherwise
     */
    public PdfDictionary getEncryptionDictionary() {
        // Once the field is set it is returned without looking at the trailer. Encrypt may be a
        // reference or a direct dictionary; any other type gives null.
        if( encryptDictionary != null)
            return encryptDictionary;
        try
        {
            PdfObject link = objects.trailer.get( "Encrypt");
            if( link == null)
                return null;
            if( link instanceof PdfReference)
                return ( PdfDictionary) objects.resolve(( PdfReference)link);
            if( !( link instanceof PdfDictionary))
                return null;
            return ( PdfDictionary) link;
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ParserUtil.log( "Cannot get document encrypt");
            return null;
        }
    }

    /**
     * Null when there is no font cache, file cache or properties, so callers fall back to their
     * own defaults.
     */
    public String getProperty( String name) {
        String rc = null;
        if( fontCache != null && fontCache.fileCache != null && fontCache.fileCache.properties != null)
            rc = fontCache.fileCache.properties.getProperty( name);
        return rc;
    }

    /**
     * An existing trailer ID is used as is: the first string of an ID array, or the entry itself
     * when it is a string. Otherwise the result is the 16-byte MD5 of the document id system
     * property, else the same property from the font cache, else free memory, fixed digits and the
     * current time joined as text. Without MD5 support the result is null.
     */
    public byte[] getDocumentId() {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance( "MD5");
        }
        catch( Exception e)
        {
            return null;
        }

        PdfObject identifiers = objects.trailer == null ? null : objects.trailer.get( "ID");
        byte[] buffer = null;
        if( identifiers != null)
        {
            PdfString key = identifiers.getType() == PdfObject2.TYPE_ARRAY ?
                ( PdfString)((PdfArray)identifiers).getItem( 0) : ( PdfString)identifiers;
            buffer = key.getBytes();
        }
        else
        {
            // documents without an ID get one made up
            String idBuffer = null;
            try {
                idBuffer =  System.getProperty( "melvatro.document.id");
            }
            catch (Throwable ignored) {}

            if( idBuffer == null || idBuffer.length() == 0)
                idBuffer =  getProperty( "melvatro.document.id");

            if( idBuffer == null || idBuffer.length() == 0)
            {
                long time = System.currentTimeMillis();
                long memory = Runtime.getRuntime().freeMemory();
                idBuffer =  memory +  "320202" + time;
            }

            buffer = md.digest( idBuffer.getBytes());
        }
        return buffer;
    }

    /**
     * Returns object identified by its ordinal number in the Pages tree
     */
    public PageWriter getPage( int pageNumber) {
        // Numbers outside the document give null. The first call builds the page list through
        // getPageCount.
        if( pageNumber < 0)
            return null;
        if( pageNumber >= getPageCount())
            return null;
        return ( PageWriter)pageList.get( pageNumber);
    }

    /**
     * Returns the parent node of a page given its ordinal number
     */
    public PdfDictionary getPageParent( int pageNumber) throws IOException {
        // A negative number gives null, as does a parent whose Type is neither /Page nor /Pages.
        if( pageNumber < 0)
            return null;
        PdfReference pages = ( PdfReference)getPage( pageNumber).get( "Parent");
        if( pages == null)
            return null;
        PdfDictionary rc = ( PdfDictionary)objects.resolve(pages);
        if( rc == null)
            return null;
        PdfObject type = rc.get( "Type");
        if( type != null && ( "/Page".equals( type.toString()) || "/Pages".equals( type.toString())))
            return rc;
        return null;
    }

    /**
     * Gets next level Pages node leading to a page
     */
    public PdfDictionary getParentNode( PdfDictionary inner) throws IOException {
        // Moves one level up the Parent chain. A null node, a missing Parent, or a parent typed
        // other than /Page or /Pages gives null, which ends the upward walks in getPageBox and
        // inheritResources.
        if( inner == null)
            return null;
        PdfReference pages = ( PdfReference)inner.get( "Parent");
        if( pages == null)
            return null;
        PdfDictionary rc = ( PdfDictionary)objects.resolve(pages);
        if( rc == null)
            return null;
        PdfObject type = rc.get( "Type");
        if( type != null && ( "/Page".equals( type.toString()) || "/Pages".equals( type.toString())))
            return rc;
        return null;
    }

    /**
     * Returns the content text of a page given its ordinal number
     */
    public String getPageContent( int pageNumber) throws IOException {
        PageWriter pageObject = getPage( pageNumber);
        if( pageObject == null)
            return null;
        return pageObject.getContentText();
    }

    /**
     * Indexes the page objects on first use and returns their number
     */
    public int getPageCount() {
        // Only the root's direct Kids are examined: /Page kids are added, and /Pages kids add the
        // pages that getChildren returns. Each indexed page then takes inherited Resources. Early
        // exits and errors return 0 but leave pageList non-null, so later calls return its current
        // size instead of building it again.
        if( pageList == null)
        {
            pageList = new ArrayList();
            try
            {
                // Pages must be a reference; any other value fails the cast, which the catch below
                // turns into a count of 0.
                PdfReference pagesLink = (( PdfReference)getRootDictionary().get( "Pages"));
                if( pagesLink == null)
                    return 0;
                PdfDictionary appTree = ( PdfDictionary)objects.resolve(pagesLink);
                if( appTree == null)
                    return 0;
                PdfArray kidArray = ( PdfArray)objects.resolve(appTree.get( "Kids"));
                if( kidArray == null)
                    return 0;
                for( int i = 0; i < kidArray.size(); i++)
                {
                    // Each kid must be a reference to a dictionary; a kid without Type is not
                    // indexed.
                    PdfReference pageLink = ( PdfReference)kidArray.getItem( i);
                    PdfDictionary pageObject = ( PdfDictionary)objects.resolve(pageLink);
                    PdfObject pageType = pageObject.get( "Type");
                    if( pageType != null && "/Page".equals( pageType.toString()))
                        pageList.add( pageObject);
                    if( pageType != null && "/Pages".equals( pageType.toString()))
                        pageList.addAll( pageObject.getChildren());
                }
                for( int i = 0; i < pageList.size(); i++)
                    inheritResources(( PdfDictionary) pageList.get( i));
            }
            catch( Exception e)
            {
                e.printStackTrace();
                ParserUtil.log( "Cannot index PDF document pages");
                return 0;
            }
        }
        return pageList.size();
    }

    /**
     * A page without Resources of its own takes those of its nearest Pages node, which it
     * inherits, so that resources added to the page later do not hide them.
     */
    private void inheritResources( PdfDictionary page) throws IOException
    {
        // For example, a page without Resources under node A without them, under node B with them,
        // gets B's entry. The loop stops once the page has an entry, the chain ends or a node
        // repeats.
        Set visited = new HashSet();
        for( PdfDictionary node = page; node != null && page.get( "Resources") == null && visited.add( nodeKey( node)); node = getParentNode( node))
            if( node.get( "Resources") != null)
                page.setValue( "Resources", node.get( "Resources"));
    }

    /**
     * Resets the state of all page objects
     */
    public void resetPages() {
        if( pageList == null)
            getPageCount();
        for( int i = 0; i < pageList.size(); i++)
        {
            PageWriter aPage =  ( PageWriter)pageList.get( i);
            aPage.prependClipAndTransform();
        }
    }

    /**
     * Merges two PDF files into the output stream
     */
    public static void mergeFiles( InputStream inputStream1, InputStream inputStream2, OutputStream outputStream,
        String password) throws Exception {
        // Reads both inputs fully and loads the second with start numbers after the first's
        // objects. Both are written with reversePrecedence true, so the second document's pages
        // and objects follow the first's. The output stream is closed afterwards.
        byte[] input1 = ParserUtil.readAllBytes( inputStream1);
        byte[] input2 = ParserUtil.readAllBytes( inputStream2);
        PdfDocument doc1 = new PdfDocument( input1, null, password, null);
        doc1.load( false);
        PdfDocument doc2 = new PdfDocument( input2, null, password, null);
        doc2.loadDocument( doc1.getObjectCount(), false);
        doc1.writeMerged( outputStream, doc2, true, null, -1);
        outputStream.close();
    }

    /**
     * Returns true when the key was recorded before. Otherwise it records the key and returns
     * false, so only the first call for a key returns false.
     */
    public boolean markSeen( String referenceID)
    {
        if(visitedKeys.contains( referenceID))
            return true;

        visitedKeys.add( referenceID);
        return false;
    }

    public PdfObject countPages( PdfDictionary2 appTreeObject, int pageCount1) {
        try
        {
            PdfArray pageRecords = (PdfArray) appTreeObject.get("Kids");
            if( pageRecords == null)
                return null;
            int pageCount = 0;
            for( int i = 0; i < pageRecords.size(); i++)
            {
                PdfReference pageReference = (PdfReference) pageRecords.getItem(i);
                PdfDictionary pageRecord = (PdfDictionary) objects.resolve(pageReference);
                String pageType = ((PdfName) pageRecord.get("Type")).getValue();
                if( "Page".equals( pageType))
                    pageCount++;
            }
        }
        catch( Exception e)
        {
            e.printStackTrace();
            ParserUtil.log( "Cannot get number of pages of merged document");
        }
        return null;
    }

    // removes the outline items pointing to the given page, returns the new first and last items
    private PdfReference.ReferencePair removeOutlineItems( PdfDictionary outline, List names, PdfReference referenceID) throws IOException
    {
        return removeOutlineItems( outline, names, referenceID, new HashSet());
    }

    /**
     * An item already visited ends the chain, so a looping Next or First chain stops.
     */
    private PdfReference.ReferencePair removeOutlineItems( PdfDictionary outline, List names, PdfReference referenceID, Set visited) throws IOException
    {
        // Walks one sibling chain from outline and unlinks items whose Dest is an array starting
        // with the page, or is one of names; items that stay have their children searched.
        // Removing the first item makes the next one the new first. Removing the last ends the
        // walk with the previous item as last, and a lone matching item gives null. The result
        // holds references to the new first and last items.
        PdfDictionary innerRunner = outline;
        PdfDictionary lastItem = null;
        do
        {
            if( !visited.add( nodeKey( innerRunner)))
            {
                if( lastItem == null)
                    return null;
                break;
            }
            PdfObject2 nextNode = objects.resolve(innerRunner.get( "Next"));
            if( !( nextNode instanceof PdfDictionary))
                nextNode = null;
            PdfDictionary next = ( PdfDictionary)nextNode;
            PdfObject destination = innerRunner.get( "Dest");
            // The && parts bind first, so an item matches when its Dest is an array whose first
            // item is the page, or when names holds its Dest.
            if( destination != null && destination.getType() == PdfObject2.TYPE_ARRAY &&
                referenceID.equals((( PdfArray) destination).getItem( 0)) ||
                names != null && names.contains( destination))
            {
                // With neither Prev nor Next the matching item is alone, and the whole chain
                // becomes empty.
                PdfObject2 previousNode = objects.resolve(innerRunner.get( "Prev"));
                if( previousNode == null && next == null)
                    return null;
                if( previousNode instanceof PdfDictionary || previousNode == null)
                {
                    PdfDictionary previous = ( PdfDictionary) previousNode;
                    if( next != null && previous != null)
                    {
                        next.setValue( "Prev", innerRunner.get( "Prev"));
                        previous.setValue( "Next", innerRunner.get( "Next"));
                    }
                    else if( next != null && previous == null)
                    {
                        next.remove( "Prev");
                        outline = next;
                    }
                    else if( next == null && previous != null)
                    {
                        previous.remove( "Next");
                        lastItem = previous;
                        break;
                    }
                }
            }
            else
            {
                PdfObject2 firstChildObject = objects.resolve(innerRunner.get( "First"));
                if( firstChildObject instanceof PdfDictionary)
                {
                    PdfDictionary firstChild = ( PdfDictionary)firstChildObject;
                    if( firstChild != null)
                    {
                        // A child chain that empties out removes First and Last from the item;
                        // otherwise they are replaced by the chain's new ends.
                        PdfReference.ReferencePair childReferences = removeOutlineItems( firstChild, names, referenceID, visited);
                        if( childReferences == null)
                        {
                            innerRunner.remove( "First");
                            innerRunner.remove( "Last");
                        }
                        else
                        {
                            innerRunner.setValue( "First", childReferences.first);
                            innerRunner.setValue( "Last", childReferences.last);
                        }
                    }
                }
            }
            lastItem = innerRunner;
            innerRunner = next;
        }
        while( innerRunner != null);
        return new PdfReference.ReferencePair(
            new PdfReference( objects.getReference( outline.objectId.number, outline.objectId.generation), objects),
            new PdfReference( objects.getReference( lastItem.objectId.number, lastItem.objectId.generation), objects));
    }

    /**
     * Follows Names, Dests and Kids, each direct or a reference, and returns the names that
     * collectNames found for the page and removed from the tree. A Dests tree without Kids, or a
     * missing level, gives an empty list.
     */
    private ArrayList getDestinationNames( PdfReference referenceID) throws IOException {
        ArrayList rc = new ArrayList();
        PdfObject namesObject = getRootDictionary().get( "Names");
        if( namesObject == null)
            return rc;
        if( namesObject.getType() == PdfObject2.TYPE_REFERENCE)
            namesObject = ( PdfObject) objects.resolve(namesObject);
        PdfObject destsObject = (( PdfDictionary)namesObject).get( "Dests");
        if( destsObject == null)
            return rc;
        if( destsObject.getType() == PdfObject2.TYPE_REFERENCE)
            destsObject = ( PdfObject) objects.resolve(destsObject);
        PdfObject kidsObject = (( PdfDictionary)destsObject).get( "Kids");
        if( kidsObject == null)
            return rc;
        if( kidsObject.getType() == PdfObject2.TYPE_REFERENCE)
            kidsObject = ( PdfObject) objects.resolve(kidsObject);
        collectNames( referenceID, rc, ( PdfArray) kidsObject);
        return rc;
    }

    // collects and removes the named destinations pointing to the given page
    private void collectNames( PdfReference referenceID, ArrayList names, PdfArray kids) throws IOException {
        collectNames( referenceID, names, kids, new HashSet());
    }

    /**
     * Each Names array is walked from its end in pairs: with four items, j = 3 reads the
     * destination at 3 and the name at 2, then j = 1 reads 1 and 0. Going backwards lets a
     * matching pair be removed without shifting pairs still to be visited. A pair matches when its
     * destination resolves to a dictionary whose D array starts with the page. Child Kids are
     * searched the same way, and a node seen before is skipped.
     */
    private void collectNames( PdfReference referenceID, ArrayList names, PdfArray kids, Set visited) throws IOException {
        for( int i = 0; i < kids.size(); i++)
        {
            PdfReference currentNodeReference = ( PdfReference)kids.getItem( i);
            PdfDictionary currentNode = ( PdfDictionary)objects.resolve(currentNodeReference);
            if( !visited.add( nodeKey( currentNode)))
                continue;
            PdfArray destinationArray = ( PdfArray)currentNode.get( "Names");
            if( destinationArray != null)
                for( int j = destinationArray.size() - 1; j >= 0; j--)
                {
                    PdfReference tag = ( PdfReference)destinationArray.getItem( j--);
                    PdfString name = ( PdfString)destinationArray.getItem( j);
                    PdfObject2 targetObject = objects.resolve(tag);
                    // The destination value must be a reference; it matches when it resolves to a
                    // dictionary whose D array's first item equals the page reference.
                    if( targetObject instanceof PdfDictionary && (( PdfReference)(( PdfArray)(( PdfDictionary)
                        targetObject).get( "D")).getItem( 0)).equals( referenceID))
                    {
                        names.add( name);
                        destinationArray.removeItem( j + 1);
                        destinationArray.removeItem( j);
                    }
                    if( targetObject instanceof PdfArray)
                    {
                        // array destinations are left as they are
                    }
                }
            PdfArray childKids = ( PdfArray)currentNode.get( "Kids");
            if( childKids != null)
                collectNames( referenceID, names, childKids, visited);
        }
    }

    /**
     * Deletes a page given by its one-based number and returns the new page count. The last
     * remaining page, numbers below 1 and numbers past the end are refused, and the current count
     * is returned. The page leaves the cached list and its parent's Kids, and outline items
     * pointing at it are removed when the catalog has outlines. The Count of each ancestor drops
     * by one, and matching link annotations on the other pages are removed.
     */
    public int deletePage( int pageNumber) throws IOException {
        int rc = getPageCount();
        if( rc == 1 || pageNumber <= 0 || pageNumber > rc)
            return rc;
        PdfDictionary catalog = getRootDictionary();
        PdfDictionary outline = catalog.getDictionary( this, "Outlines");

        PageWriter pageToDelete = ( PageWriter)pageList.get( pageNumber - 1);

        // The page leaves the cached list even if it is not found in its parent's Kids below; the
        // root's Count is still set from the list size at the end.
        pageList.remove( pageNumber - 1);

        PdfReference pageReference = new PdfReference( objects.getReference
            ( pageToDelete.objectId.number, pageToDelete.objectId.generation), objects);
        PdfReference pagesLinkReference = ( PdfReference)pageToDelete.get( "Parent");
        PdfDictionary appTree = ( PdfDictionary)objects.resolve(pagesLinkReference);
        List names = null;
        boolean removed = false;
        // Only the direct parent's Kids is searched, and the loop stops after the first match.
        PdfArray kidArray = ( PdfArray)appTree.get( "Kids");
        int j = 0;
        while( j < kidArray.size())
        {
            if( !( ( PdfReference)kidArray.getItem( j)).equals( pageReference))
            {
                j++;
                continue;
            }
            kidArray.removeItem( j);
            // The removed page is marked with a Deleted string entry.
            pageToDelete.setValue( "Deleted", new PdfString( "Aga"));
            removed = true;
            // Destination names are gathered only when the catalog has Outlines. Without them, the
            // link pass below matches explicit destination arrays only.
            if( outline != null)
            {
                names = getDestinationNames( pageReference);
                PdfReference firstReference = ( PdfReference)outline.get( "First");
                PdfDictionary first = ( PdfDictionary)objects.resolve(firstReference);
                if( first != null)
                {
                    PdfReference.ReferencePair references = removeOutlineItems( first, names, pageReference);
                    if( references == null)
                    {
                        outline.remove( "First");
                        outline.remove( "Last");
                    }
                    else
                    {
                        outline.setValue( "First", references.first);
                        outline.setValue( "Last", references.last);
                    }
                }
            }
            break;
        }
        // decrements the page counts up the page tree
        if( removed)
        {
            // Every Pages node from the parent up to the root loses one from its Count; a node
            // seen before ends the walk.
            Set visitedParents = new HashSet();
            do
            {
                if( !visitedParents.add( nodeKey( appTree)))
                    break;
                PdfNumber pageCount = ( PdfNumber)appTree.get( "Count");
                if( pageCount == null)
                    break;
                // With a parent Count of 4 under a root Count of 10, they become 3 and 9; a node
                // without Count ends the walk.
                appTree.setValue( "Count", new PdfNumber( pageCount.value - 1));
                PdfReference parentReference = ( PdfReference)appTree.get( "Parent");
                appTree = ( PdfDictionary)objects.resolve(parentReference);
            }
            while( appTree != null);
        }

        // removes the links pointing to the deleted page
        for( PageWriter currentPage : ( List<PageWriter>) pageList)
        {
            // Each remaining page's Annots, direct or referenced, is checked for links to the
            // removed page.
            PdfArray annots = ( PdfArray)objects.resolve(currentPage.get( "Annots"));
            if( annots == null)
                continue;
            // Walking backwards lets items be removed without skipping the next one. Links whose
            // destination array (referenced or direct) starts with the page, or whose D is one of
            // the removed names, are dropped.
            for( int i = annots.size() - 1; i >= 0; i--)
            {
                PdfReference referenceID = ( PdfReference)annots.getItem( i);
                PdfDictionary annotation = ( PdfDictionary)objects.resolve(referenceID);
                if( annotation == null)
                    continue;
                PdfName type = ( PdfName)annotation.get( "Subtype");
                if( type == null || !"/Link".equals( type.toString()))
                    continue;
                PdfDictionary destObject = ( PdfDictionary)objects.resolve(annotation.get( "A"));
                if( destObject == null)
                    continue;
                PdfObject ref2 = destObject.get( "D");
                if( ref2 == null)
                    continue;
                if( ref2.getType() == PdfObject2.TYPE_REFERENCE)
                {
                    PdfObject2 target = objects.resolve(ref2);
                    if( target instanceof PdfArray)
                    {
                        PdfArray destinationArray = ( PdfArray) target;
                        if( destinationArray != null)
                        {
                            target = destinationArray.getItem( 0);
                            if( target instanceof PdfReference && pageReference.equals(
                                ( PdfReference) destinationArray.getItem( 0)))
                                annots.removeItem( i);
                        }
                    }
                    if( target instanceof PdfDictionary)
                    {
                        // dictionary destinations are left as they are
                    }
                }
                else if( names != null && names.contains( ref2))
                    annots.removeItem( i);
                else if( ref2.getType() == PdfObject2.TYPE_ARRAY && pageReference.equals((( PdfArray) ref2).getItem( 0)))
                    annots.removeItem( i);
            }
        }

        // Finally the root's Count is set to the size of the page list, which replaces the value
        // the decrement above left on the root.
        PdfReference pagesReference = ( PdfReference)catalog.get( "Pages");
        if( pagesReference != null)
        {
            PdfDictionary pageTreeRoot = ( PdfDictionary)objects.resolve(pagesReference);
            int newPageCount = getPageCount();
            pageTreeRoot.setValue( "Count", new PdfNumber( newPageCount));
            return newPageCount;
        }
        return getPageCount();
    }

    /**
     * Identity used by the loop checks: number and generation joined by a space for an indirect
     * object, so two copies of one object count as one node, or the dictionary itself for a direct
     * one.
     */
    private static Object nodeKey( PdfDictionary node)
    {
        if( node.objectId != null)
            return node.objectId.number + " " + node.objectId.generation;
        return node;
    }

    /**
     * Register objects related to current page resources
     */
    private void registerPageObjects( HashSet objectIdentities, HashMap references) throws IOException {
        // Each page of this document, the one being overlaid or appended, runs
        // mergeDuplicateResources against the other document's identities and records results in
        // references.
        int pageCount = getPageCount();
        for( int i = 0; i < pageCount; i++)
        {
            PageWriter page = getPage( i);
            page.mergeDuplicateResources( objectIdentities, references);
        }
    }

    /**
     * Gathers getAllResources from each page and from the extra builders; the HashSet drops
     * repeats.
     */
    private HashSet collectReferencedObjects() throws IOException {
        ArrayList objectIdentities = new ArrayList();
        int pageCount = getPageCount();
        for( int i = 0; i < pageCount; i++)
        {
            PageWriter page = getPage( i);
            objectIdentities.addAll(page.getAllResources());
        }

        if( extraBuilders != null)
        {
            for( WatermarkAnnotation builder : extraBuilders.values())
                objectIdentities.addAll(builder.getAllResources());
        }
        return new HashSet( objectIdentities);
    }

    /**
     * Builds a page resource dictionary. When the standard calls for PDF/A or UA checking, it adds
     * DefaultRGB as a CalRGB and DefaultGray as a CalGray colour space, both sharing one
     * WhitePoint array. Every result holds PCSp, a Pattern colour space over DeviceRGB that
     * content can select by that name.
     */
    public PdfDictionary2 createResourceDict( CrossRefTable objs)
    {
        PdfDictionary2 rc = new PdfDictionary2( objs);

        if( standard.isPdfAOrUaCheck())
        {
            // calibrated sRGB based default color spaces
            PdfArray whitePoint1 = new PdfArray( objs);
            whitePoint1.addItem( new PdfReal( 0.9505f));
            whitePoint1.addItem( new PdfReal( 1.0f));
            whitePoint1.addItem( new PdfReal( 1.0890f));

            PdfArray matrix = new PdfArray( objs);
            matrix.addItem( new PdfReal( 0.4124f));
            matrix.addItem( new PdfReal( 0.2126f));
            matrix.addItem( new PdfReal( 0.0193f));
            matrix.addItem( new PdfReal( 0.3576f));
            matrix.addItem( new PdfReal( 0.7152f));
            matrix.addItem( new PdfReal( 0.1192f));
            matrix.addItem( new PdfReal( 0.1805f));
            matrix.addItem( new PdfReal( 0.0722f));
            matrix.addItem( new PdfReal( 0.9505f));

            PdfArray gamma = new PdfArray( objs);
            gamma.addItem( new PdfReal( 2.2f));
            gamma.addItem( new PdfReal( 2.2f));
            gamma.addItem( new PdfReal( 2.2f));

            PdfArray rgb = new PdfArray( objs);
            rc.put( "DefaultRGB", rgb);
            rgb.addItem( new PdfName( "CalRGB"));
            PdfDictionary2 calRGB = new PdfDictionary2( objs);
            calRGB.put( "Matrix", matrix);
            calRGB.put( "Gamma", gamma);
            calRGB.put( "WhitePoint", whitePoint1);
            rgb.addItem( calRGB);

            PdfArray gray = new PdfArray( objs);
            PdfDictionary2 calGray = new PdfDictionary2( objs);
            calGray.put( "WhitePoint", whitePoint1);
            calGray.put( "Gamma", new PdfReal( 2.2f));
            gray.addItem( new PdfName( "CalGray"));
            gray.addItem( calGray);
            rc.put( "DefaultGray", gray);
        }
        PdfArray pcsp = new PdfArray( objs);
        rc.put( "PCSp", pcsp);
        pcsp.addItem( new PdfName( "Pattern"));
        pcsp.addItem( new PdfName( "DeviceRGB"));
        return rc;
    }
}
