/*
 * Holds one PDF document, either parsed from bytes or built page by page, and writes it back out,
 * optionally combined with a second document. A parsed context goes through load, which reads the
 * header and the startxref offset and has PdfReader load the cross-reference data; the catalog,
 * info and encryption dictionaries are then taken from the trailer. A built context starts with
 * its own catalog and page tree, and createPage and finishPage add pages to it. countPages fills
 * and caches pageList, which getPageObject, deletePage and the merge code all share. writeTo and
 * writeOverlay renumber objects across both documents with assignObjectNumbers, stream them in
 * object-number order through PdfOutputWrapper, and end with an xref table and trailer built from
 * the offsets recorded in xrefData.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.PdfDocumentBuilder;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.builder.PdfPages;
import com.melvatro.pdf.builder.PdfWatermark;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionaryBase;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber2;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.stream.PdfInputBuffer;
import com.melvatro.util.Base;
import com.melvatro.util.CharMapping;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class PdfContext extends Base
{
    /**
     * Fixed text for the stamp that scalePages draws. It already carries the parentheses of a PDF
     * string literal, so it is appended directly before the Tj operator.
     */
    private static final String evaluationNotice = "(melvatro evaluation copy. visit http://vendor.example)";

    /**
     * Resolves references and owns the object table (refCache) that the write loops walk. The
     * building constructor assigns it once the catalog and info dictionaries exist.
     */
    public PdfReader reader;
    /**
     * Zero-based index given to the next page that createPage builds; createPage post-increments
     * it.
     */
    protected int pageCounter;
    /**
     * Version written into the %PDF- header. readHeader overwrites it with the version found in a
     * parsed file.
     */
    public String pdfVersion = "1.5";
    public PdfDictionaryBase catalog;
    private PdfDictionaryBase info;
    private PdfDictionaryBase encryptDict;
    public FontCache fontCache;
    /**
     * Set only by the building constructor. While it is true, load returns at once, and writeTo
     * and writeOverlay stamp a fresh /CreationDate.
     */
    protected boolean fontCacheEnabled = false;
    public boolean compressed;
    public boolean trialMode;
    public boolean evaluationMode;
    /**
     * Holds the resizeByX flag of the last createPage call, which setPageOptions passes on to the
     * current page.
     */
    protected boolean pagesFixed;
    protected String language = "en";

    /**
     * Raw bytes of a parsed file, searched by readHeader, findStartXref and readLinearization.
     */
    private PdfInputBuffer baseStream;
    /**
     * Page dictionaries in document order. countPages fills it lazily, later calls reuse it, and
     * deletePage removes entries from it directly.
     */
    private List pageList;
    /**
     * When non-null, findStartXref takes the position after the first endobj instead of searching
     * for startxref.
     */
    private LinearizationData linearization;
    /**
     * Metadata text kept after the first successful getMetadataXml call.
     */
    public String metadataCache;

    private String creatorName;
    /**
     * Set by a successful load, so a second load call returns without reading again.
     */
    private boolean initialized;
    protected PdfPage currentPage;
    /**
     * Watermarks whose resource names collectResourceNames adds to the names gathered from the
     * pages.
     */
    protected HashMap<String, PdfWatermark> watermarks;

    /**
     * Strings recorded by markKeySeen, presized for 200000 entries.
     */
    private ArrayList seenKeys = new ArrayList(200000);

    public boolean closed;

    /**
     * Contents stream of the page that createPage made last. The next createPage flushes it if it
     * still holds buffered data or content.
     */
    protected PdfContentStream contentsOverlay;



    /**
     * Wraps the bytes in a PdfInputBuffer. Nothing is parsed until load is called.
     */
    public PdfContext(byte[] inBuffer, String password, String creatorName) throws IOException
    {
        this(new PdfInputBuffer(inBuffer), password,creatorName);
    }

    /**
     * Rejects an empty buffer, then creates the reader with the password. catalog and info stay
     * unset until load fills them.
     */
    public PdfContext(PdfInputBuffer inStream, String password, String creatorName) throws IOException
    {
        if(inStream.length <= 0)
            throw new IOException("stream must have data");

        this.creatorName = creatorName;
        this.baseStream = inStream;
        this.reader = new PdfReader(inStream, password);
    }


    /**
     * Building constructor without a font cache, so the view mode falls back to its default.
     */
    public PdfContext(String creatorName)
    {
        this(creatorName, null);
    }
    

    /**
     * Building constructor. It sets up an empty document whose catalog holds /Type /Catalog, a
     * /PageLayout taken from the view-mode property, /Lang, and a /Pages reference to a registered
     * PdfPages node. The properties come from the font cache configuration, or from an empty set
     * when there is none.
     */
    public PdfContext(String creatorName,FontCache fontCache)
    {
        // Marks this context as a built document, which turns load into a no-op.
        this.fontCacheEnabled = true;
        Properties properties =  ((fontCache == null) || (fontCache.config.properties == null)) ? new Properties() : fontCache.config.properties;

        // Both dictionaries are created before the reader, because the PdfReader constructor below
        // receives them.
        info = new PdfDictionary(reader);
        catalog = new PdfDictionary(reader);

        String viewMode = properties.getProperty("melvatro.document.view.mode","SinglePage");
        // An unrecognised melvatro.document.view.mode value falls back to SinglePage.
        if(!(viewMode.equals("SinglePage") || viewMode.equals("OneColumn") || viewMode.equals("TwoColumnLeft") ||
                viewMode.equals("TwoColumnRight") || viewMode.equals("TwoPageLeft") || viewMode.equals("TwoPageRight")))
            viewMode = "SinglePage";


        catalog.put("Type", new PdfName("Catalog"));

        catalog.put("PageLayout", new PdfName(viewMode));
        catalog.put("Lang", new PdfString(language));

        this.creatorName = creatorName;
        this.fontCache = fontCache;

        // The reader is created from this context with the new catalog and info. Everything
        // registered afterwards goes into its object table.
        reader = new PdfReader(this,catalog, info);
        PdfPages pages = new PdfPages(reader);
        reader.register(pages);
        // The catalog points at the page tree through an indirect reference built from the number
        // the reader gave pages.ref.
        catalog.put("Pages", new PdfReference(reader.getRef(pages.ref.number,0),reader));
    }


    public String getLanguage()
    {
        return language;
    }

    /**
     * Ignores null and an unchanged value. Otherwise it updates both the field and the catalog's
     * /Lang entry.
     */
    public void setLanguage(String language)
    {
        if(language != null && (!this.language.equals(language)))
        {
            this.language = language;
            catalog.put("Lang", new PdfString(language));
        }
    }

    /**
     * Adds a new page to the catalog's page tree and gives it an empty, registered contents
     * stream. A still-pending contents stream of the previous page is flushed first, so pages must
     * be created in order. Throws PdfParseException when the /Pages reference or its object is
     * missing.
     */
    public PdfPage createPage(PageSize pageSize, PageMargins pageMargins, boolean resizeByX, float screenX, float screenSizeX, float screenY, float screenSizeY) throws PdfParseException
    {
        // Kept so that setPageOptions can reuse the flag later.
        pagesFixed = resizeByX;

        PdfReference pagesRef = (PdfReference) catalog.get("Pages");
        if(pagesRef == null)
            throw new PdfParseException("Missing /Pages object reference");


        PdfPages pages = (PdfPages)reader.resolve(pagesRef);
        if(pages == null)
            throw new PdfParseException("Missing /Pages object");

        // Pending buffer or content data means the previous page has not been flushed yet. Writing
        // it now keeps that data with the previous page.
        if(contentsOverlay != null)
            if(contentsOverlay.buffer != null || contentsOverlay.content != null)
                contentsOverlay.flush(this);

        // pageCounter++ passes the current count and then advances it, so the first page gets
        // index 0 and the next gets 1.
        currentPage = new PdfPage(reader, pageSize, pageMargins, resizeByX, screenX, screenSizeX, screenY, screenSizeY, pageCounter++,this);

        reader.register(currentPage);
        pages.addPage(currentPage);

        PdfContentStream newContents = new PdfContentStream(reader);
        reader.register(newContents);
        currentPage.addContents(newContents);
        // Takes the page's contents field after addContents has run; this is the stream the next
        // createPage checks for pending data.
        contentsOverlay = currentPage.contents;


        return currentPage;
    }



    /**
     * Closes the current page in a fixed order: content first, then resources, then the contents
     * stream. createPage must have been called before.
     */
    public void finishPage()
    {
        currentPage.finishContent();
        currentPage.finishResources();
        currentPage.closeContents(false);
    }



    public void setPageScale(float pageScale)
    {
        if(currentPage != null)
            currentPage.setScale(pageScale);
    }

    /**
     * Does nothing when no page exists. The page receives backgroundFirst together with the stored
     * pagesFixed value.
     */
    public void setPageOptions(boolean backgroundFirst, boolean isCached)
    {
        if(currentPage == null) return;

        currentPage.setOptions(backgroundFirst, pagesFixed);
    }



    /**
     * Does nothing when no page has been created yet.
     */
    public void flushPage()
    {
        if(currentPage == null) return;

        currentPage.flush();
    }


    /**
     * Loads this document from offset 0, then loads newDoc with this document's highest object
     * number (getReparseCount) as its reference offset.
     */
    public void mergeInto(PdfContext newDoc, boolean padPageObjects) throws Exception
    {
        load(0, false);
        newDoc.load(getReparseCount(), false);
    }


    public void load(boolean repair) throws IOException
    {
        load(0, repair);
    }

    /**
     * Parses the file: first the header version, then the startxref offset, then the
     * cross-reference data from refOffset. On success, catalog, info and encryptDict are taken
     * from the trailer and initialized is set. On any failure other than PdfRecoverableException,
     * the error is logged and the context stays uninitialized, so a later call tries again.
     */
    public void load(int refOffset, boolean repair) throws IOException
    {
        // A built document has no bytes to parse, and a loaded document is not read twice.
        if(initialized || fontCacheEnabled)
            return;

        readHeader();
        
        // The startxref offset is registered as a PdfInteger object in the reader before the xref
        // data is loaded.
        addNumberObject(findStartXref());


        boolean loaded = false;
        try
        {
            reader.loadXref(refOffset,repair);
            loaded = true;
        }

        catch(PdfRecoverableException pre)
        {
            // A recoverable error is passed to the caller unchanged instead of being logged.
            throw pre;
        }
        catch(Exception x)
        {
            PdfLog.error(x.getMessage());
            x.printStackTrace();
        }

        if(loaded)
        {
            catalog = getRootDictionary();
            info = getInfoDictionary();

            // A file without usable /Info still gets an empty dictionary, so setInfo and the
            // trailer's /Info entry have a dictionary to work with.
            if(info == null)
                info = new PdfDictionary(reader);

            // Registering both gives them object entries, so they are renumbered and written with
            // the rest.
            reader.register(catalog);
            reader.register(info);

            encryptDict = getEncryptDictionary();

            initialized = true;
        }

        return;
    }

    /**
     * Returns the four numbers of the named box for a zero-based page. The name must match one of
     * the six box names, ignoring case, or the result is null. A page index out of range yields
     * {0,0,0,0}. The lookup climbs /Parent links while no inherited value is found. A loop in
     * those links, a missing parent, a non-array value or a non-numeric array gives null. Example:
     * a MediaBox of [0 0 612 792] on the parent /Pages node returns {0, 0, 612, 792}.
     */
    public float[] getPageBox(int pageNr,String nodeName) throws PdfParseException,IOException
    {
        String[] boxNames = new String[] { "ArtBox", "BleedBox", "TrimBox", "MediaBox", "CropBox", "BBox"};
        float[] answer = null;
        for(String boxName : boxNames)
            if(boxName.equalsIgnoreCase(nodeName))
            {
                answer = new float[4];
                break;
            }

        if(answer == null)
            return null;

        PdfDictionaryBase pageObject = getPageObject(pageNr);
        if(pageObject == null)
            return answer;

        // Records each visited node by object number, so a /Parent cycle ends with null instead of
        // looping forever.
        Set visitedParents = new HashSet();
        PdfBaseObject box = pageObject.getInherited(nodeName);
        while(box == null)
        {
            if(!visitedParents.add(nodeKey(pageObject)))
                return answer = null;

            pageObject = getPageParentOf(pageObject);
            if(pageObject == null)
                return answer = null;

            box = pageObject.getInherited(nodeName);
        }

        if(answer != null)
        {
            if(box instanceof PdfArray)
            {
                PdfArray array = (PdfArray )box;
                // Only the first four entries of the numeric array are read.
                if(array.isNumeric())
                {
                    answer[0] = ( (PdfNumber2) array.get(0)).floatValue();
                    answer[1] = ( (PdfNumber2) array.get(1)).floatValue();
                    answer[2] = ( (PdfNumber2) array.get(2)).floatValue();
                    answer[3] = ( (PdfNumber2) array.get(3)).floatValue();
                }
                else
                    return null;
            }
            else
                return null;
        }

        return answer;
    }

    
    /**
     * Writes this document alone and unencrypted: there is no password and permissions is -1.
     */
    public void writeTo(OutputStream out)throws IOException
    {
        writeTo(out,null,false, null, -1);
    }

    /**
     * Writes this document alone. It is encrypted when a password is given or permissions is
     * positive, except in trial or evaluation mode.
     */
    public void writeTo(OutputStream out, String userPassword, int permissions) throws IOException
    {
        writeTo(out,null,false, userPassword, permissions);
    }



    /**
     * Writes this document with the pages of overlayDocument drawn on top of or beneath its pages.
     * Each overlay page is rewritten into a new contents stream whose resource names get a
     * time-based prefix. Its resources and link annotations are merged into the main pages
     * selected by pagesToShow, cycling through the overlay pages. The objects of both documents
     * are then renumbered and written, followed by the xref table and trailer. overlayOpacity runs
     * from 0 to 255; values below 255 add a transparency group and opacity graphics states.
     */
    public void writeOverlay(OutputStream out,PdfContext overlayDocument, boolean[] pagesToShow,int overlayOpacity, boolean overlayFirst, String userPassword, int permissions) throws IOException
    {
        if(overlayDocument == null)
            throw new IOException("Runtime Error: a document to overlay is missing");


        PdfDictionaryBase encryptDictionary = null;
        PdfEncryption.Handler decryptor = null;
        // Unlike writeTo, only a password turns encryption on here; permissions alone does not.
        boolean encrypt = (userPassword !=  null && !(trialMode | evaluationMode));

        // Computed before encryption is set up, because the encryption handler receives the file
        // ID.
        byte[] id = computeFileId();
        // Always true here, so revision 2 with a 128-bit key is used.
        boolean use128Bit = true;
        if(encrypt)
        {
            int revision = 2;
            int keyLength = 128;
            if(!use128Bit)
            {
                revision = 1;
                keyLength = 40;
            }

            encryptDictionary = new PdfDictionary(reader);
            reader.register(encryptDictionary);

            // From here on, the reader encrypts objects as they are written. The encryption
            // dictionary itself is written last, with encryption switched off.
            reader.encryption = new PdfEncryption.Decryptor2(encryptDictionary, id, userPassword, permissions, revision,keyLength);
        }

        if(fontCacheEnabled)
            setCreationDate();

        String overlayPrefix = "";
        // Prefix for the overlay's resource names, taken from the clock. Example: 1234567890123 +
        // 500 gives "1234567890623-", and substring(7) keeps "890623-".
        String underlyingPrefix = (System.currentTimeMillis() +500 +"-").substring(7);
        boolean overwriteDestinations = true;

        // In this path the producer is always built from creatorName. getProducerName and the
        // producer system property are not consulted.
        setInfo("Producer", "MELVATRO "+creatorName);
        HashMap xrefData;

        // All output goes through the wrapper so that each object's start offset can be recorded
        // for the xref table.
        out = new PdfOutputWrapper(out);
        xrefData = new HashMap();

        try
        {
            String header2 = "%PDF-"+ getPdfVersion()+"\n%";
            byte[] primaryHeader = header2.getBytes("ISO8859_1");
            // The header line is followed by a comment line of bytes above 127, the usual marker
            // that the file holds binary data.
            byte[] secondaryHeader = new byte[]{ (byte)199, (byte)229, (byte)244, (byte)229, (byte)240, '\n'};
            out.write(primaryHeader,0,primaryHeader.length);
            out.write(secondaryHeader,0,secondaryHeader.length);
        }
        catch (UnsupportedEncodingException e)    { /*all java implementations must support ISO8859_1*/ }

        HashMap resources = new HashMap();

        // Resource names used by this document's pages and watermarks. Overlay resources with the
        // same names are mapped into the resources map, which later remapReferences calls use.
        HashSet names = collectResourceNames();
        if(names.size() > 0)
            overlayDocument.mapPageResources(names, resources);



        try
        {
            // If only the overlay has a /URI base, it is carried over: the whole /URI dictionary
            // when the main catalog has none, or just its /Base entry.
            PdfDictionaryBase doc1 = getRootDictionary();
            PdfDictionaryBase doc2 = overlayDocument.getRootDictionary();
            PdfDictionaryBase uri1 = (PdfDictionaryBase) doc1.reader.resolve(doc1.get("URI"));
            PdfDictionaryBase uri2 = (PdfDictionaryBase) doc2.reader.resolve(doc2.get("URI"));
            PdfString uriBase = null;
            PdfString secondBase = null;
            if(uri1 != null)
                uriBase = (PdfString) uri1.get("Base");

            if(uri2 != null)
            {
                secondBase  = (PdfString)uri2.get("Base");

                if(uriBase == null)
                {
                    if(secondBase != null)
                    {
                        if(uri1 == null)
                            doc1.put("URI",uri2);
                        else
                            uri1.put("Base",secondBase);

                    }
                }
            }
        }
        catch(Exception x)
        {
            x.printStackTrace();
            PdfLog.warn("Cannot get number of pages of merged document");
        }


        try
        {
            // The main pages are indexed first if that has not happened yet, so getPageObject
            // works in the loops below.
            int len = overlayDocument.countPages();
            if(pageList == null)
                countPages();


            // Each array has one slot per overlay page for one resource category, filled from that
            // page's inherited /Resources.
            PdfDictionary[] fonts = new PdfDictionary[len];
            PdfDictionary[] images = new PdfDictionary[len];
            PdfDictionary[] gStates = new PdfDictionary[len];
            PdfDictionary[] shadings = new PdfDictionary[len];
            PdfDictionary[] patterns = new PdfDictionary[len];
            PdfDictionary[] colorSpaces = new PdfDictionary[len];
            PdfDictionary[] resourceDicts = new PdfDictionary[len];
            PdfArray[] oldAnnots = new PdfArray[len];

            PdfReference globalGStart = null;
            PdfContentStream startGState = null;
            PdfContentStream endGState = null;
            PdfReference globalGEnd = null;
            // For an overlay drawn on top, two shared one-line streams save (q) and restore (Q)
            // the graphics state around the main page's own content. This keeps the page's state
            // changes from reaching the overlay.
            if(!overlayFirst)
            {
                startGState = new PdfContentStream(overlayDocument.reader, true);
                overlayDocument.reader.register(startGState);
                startGState.content = "q\n".getBytes();
                globalGStart = new PdfReference(startGState.ref, overlayDocument.reader);


                endGState = new PdfContentStream(overlayDocument.reader, true);
                overlayDocument.reader.register(endGState);
                endGState.content = "Q\n".getBytes();
                globalGEnd = new PdfReference(endGState.ref,overlayDocument.reader);
            }

            String[] newContents = new String[len];
            PdfContentStream[] newOverlays = new PdfContentStream[len];
            PdfReference[] newOverlayRefs = new PdfReference[len];
            for(int i = 0; i < len; i++)
            {
                PdfPage page = overlayDocument.getPageObject(i);
                if(page == null)
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");

                resourceDicts[i] =  (PdfDictionary) page.getInherited("Resources");
                if(resourceDicts[i] != null)
                {
                    PdfBaseObject pageFont = resourceDicts[i].get("Font");
                    fonts[i] =  (PdfDictionary) page.reader.resolve(pageFont);

                    PdfBaseObject pageImage = resourceDicts[i].get("XObject");
                    images[i] =  (PdfDictionary) page.reader.resolve(pageImage);

                    PdfBaseObject pageGState =  resourceDicts[i].get("ExtGState");
                    gStates[i] =  (PdfDictionary) page.reader.resolve(pageGState);

                    PdfBaseObject pageShading =  resourceDicts[i].get("Shading");
                    shadings[i] =  (PdfDictionary) page.reader.resolve(pageShading);

                    PdfBaseObject pagePattern =  resourceDicts[i].get("Pattern");
                    patterns[i] =  (PdfDictionary) page.reader.resolve(pagePattern);

                    PdfBaseObject pageColorSpace =  resourceDicts[i].get("ColorSpace");
                    colorSpaces[i] =  (PdfDictionary) page.reader.resolve(pageColorSpace);
                }
                else
                {
                    // A page without /Resources gets an empty dictionary, so the categories added
                    // below have a place to go.
                    resourceDicts[i] = new PdfDictionary(overlayDocument.reader);
                    page.set("Resources", resourceDicts[i]);
                }


                // Annotations are collected now; the filter further down keeps only link
                // annotations.
                oldAnnots[i] = (PdfArray)page.reader.resolve(page.get("Annots"));

                // The page's content is taken as text, so it can be wrapped and renamed with
                // string operations.
                newContents[i] = page.getContentText();

                // Below full opacity, the overlay content is bracketed by two graphics states. One
                // sets stroke and fill alpha (CA, ca) to overlayOpacity/255, and the other resets
                // both to 1. Example: an opacity of 128 gives about 0.502.
                if(overlayOpacity < 255)
                {
                    if(gStates[i] == null)
                    {
                        gStates[i] = new PdfDictionary(overlayDocument.reader);
                        resourceDicts[i].set("ExtGState", gStates[i]);
                    }

                    PdfDictionary group = (PdfDictionary)page.reader.resolve(page.get("Group"));
                    if(group == null)
                    {
                        group = new PdfDictionary(overlayDocument.reader);
                        group.set("Type",new PdfName("Group"));
                        group.set("CS",new PdfName("DeviceRGB"));
                        page.set("Group",group);
                    }

                    group.set("I", new PdfBoolean(false));
                    group.set("K", new PdfBoolean(false));
                    group.set("S", new PdfName("Transparency"));

                    PdfDictionary setGState = new PdfDictionary(overlayDocument.reader);
                    PdfReal opacity = new PdfReal((overlayOpacity/255F));
                    setGState.set("CA",opacity);
                    setGState.set("ca",opacity);
                    overlayDocument.reader.register(setGState);

                    PdfReference hSetGState = new PdfReference(setGState.ref, overlayDocument.reader);
                    // Applies the same resource remapping as the other overlay references.
                    hSetGState.remapReferences(resources);

                    PdfDictionary resetGState = new PdfDictionary(overlayDocument.reader);
                    opacity = new PdfReal(1f);
                    resetGState.set("CA",opacity);
                    resetGState.set("ca",opacity);
                    overlayDocument.reader.register(resetGState);

                    PdfReference hResetGState = new PdfReference(resetGState.ref,overlayDocument.reader);
                    hResetGState.remapReferences(resources);

                    String resetName;
                    String setName;


                    // The keys are stored without the prefix here, while the content already uses
                    // the prefixed form. prefixResources below renames the ExtGState keys, so both
                    // end up as /<prefix>Overlay-Set.
                    setName = "Overlay-Set";
                    resetName = "Overlay-Reset";


                    gStates[i].set(setName,hSetGState);
                    gStates[i].set(resetName, hResetGState);

                    setName = "/"+underlyingPrefix+setName;
                    resetName = "/"+underlyingPrefix+resetName;

                    String sSetGState = setName+" gs\n", sResetGState = resetName+" gs\n";

                    newContents[i] = sSetGState+newContents[i]+"\n"+sResetGState;
                }


                // The overlay is shifted to the lower-left corner of the CropBox of the main
                // document's first page. Without that box, content drawn first still gets its own
                // q/Q pair. Example: a CropBox starting at (10, 20) prepends "1 0 0 1 10.0 20.0
                // cm".
                float[] bbox = getPageBox(0, "CropBox");
                if(bbox != null)
                    newContents[i] = "q\n1 0 0 1 "+bbox[0]+" "+bbox[1]+" cm\n"+newContents[i]+"\nQ";
                else
                    if(overlayFirst)
                        newContents[i] = "q\n"+newContents[i]+"\nQ";


                // Each overlay page gets a new registered stream that replaces its /Contents. The
                // text is stored into it at the end of the iteration, after all renaming is done.
                newOverlays[i] = new PdfContentStream(overlayDocument.reader, true);
                overlayDocument.reader.register(newOverlays[i]);
                newOverlayRefs[i] = new PdfReference(newOverlays[i].ref, overlayDocument.reader);
                newOverlayRefs[i].remapReferences(resources);

                page.set("Contents", newOverlayRefs[i]);

                // For each resource category, the entries are copied under prefixed keys into a
                // new dictionary that replaces the old one, and every /Name in the content text is
                // rewritten to match. Example: key F1 with prefix 890623- becomes /890623-F1 in
                // both places.
                if(fonts[i] != null)
                {
                    PdfDictionary pageFont = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, fonts[i], newContents[i], pageFont);
                    resourceDicts[i].set("Font", pageFont);
                    fonts[i] = pageFont;
                }

                if(images[i] != null)
                {
                    PdfDictionary pageImage = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, images[i], newContents[i], pageImage);
                    resourceDicts[i].set("XObject", pageImage);
                    images[i] = pageImage;
                }

                if(shadings[i] != null)
                {
                    PdfDictionary pageShading = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, shadings[i], newContents[i], pageShading);
                    resourceDicts[i].set("Shading", pageShading);
                    shadings[i] = pageShading;
                }

                if(gStates[i] != null)
                {
                    PdfDictionary pageGState = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, gStates[i], newContents[i], pageGState);
                    resourceDicts[i].set("ExtGState", pageGState);
                    gStates[i] = pageGState;
                }

                if(patterns[i] != null)
                {
                    PdfDictionary pagePatterns = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, patterns[i], newContents[i], pagePatterns);
                    resourceDicts[i].set("Pattern", pagePatterns);
                    patterns[i] = pagePatterns;
                }

                if(colorSpaces[i] != null)
                {
                    PdfDictionary pageColorSpace = new PdfDictionary(overlayDocument.reader);
                    newContents[i] = prefixResources(underlyingPrefix, resources, colorSpaces[i], newContents[i], pageColorSpace);
                    resourceDicts[i].set("ColorSpace", pageColorSpace);
                    colorSpaces[i] = pageColorSpace;
                }


                // Only indirect annotations (type 2, cast to PdfReference) whose object is a
                // dictionary (type 10) with /Subtype /Link are kept. The filtered array replaces
                // the page's /Annots and is merged into the main pages later.
                if(oldAnnots[i] != null)
                {
                    PdfArray annots = new PdfArray(overlayDocument.reader);

                    Iterator iAnnot = oldAnnots[i].items.iterator();
                    while(iAnnot.hasNext())
                    {
                        PdfObject po = (PdfObject) iAnnot.next();
                        if(po.getType() == 2)
                        {
                            PdfBaseObject annot = (PdfBaseObject) overlayDocument.reader.resolveIndirect((PdfReference) po);
                            if(annot.getType() == 10)
                            {
                                PdfBaseObject subtype = ((PdfDictionary) annot).get("Subtype");
                                if(subtype != null && "/Link".equals(subtype.toString()))
                                    annots.add(po);
                            }
                        }
                    }
                    annots.remapReferences(resources);
                    page.set("Annots",annots);

                    oldAnnots[i] = annots;
                }



                // The finished text is turned back into bytes with the platform default encoding.
                newOverlays[i].content = newContents[i].getBytes();
            }


            // pn counts the main pages that are shown, and overlay page pn % len is used, so
            // overlay pages repeat. Example: two overlay pages with main pages 0, 1 and 2 shown
            // give overlay pages 0, 1, 0. pagesToShow needs an entry for every main page.
            int pn = 0;
            if(len > 0)
            {
                for(int iMain = 0 ; iMain < countPages(); iMain++)
                {
                    if(pagesToShow[iMain])
                    {
                        int iOver = pn % len;

                        PdfPage pageMain = getPageObject(iMain);

                        PdfDictionary pageResource = (PdfDictionary)pageMain.getInherited("Resources");
                        if(pageResource == null)
                        {
                            pageResource = new PdfDictionary(reader);
                            pageMain.set("Resources", pageResource);
                        }


                        // Each non-empty overlay category is merged into the main page's matching
                        // resource dictionary, which is created when absent. Every category passes
                        // true to merge except ColorSpace, which passes false.
                        if(fonts[iOver] != null && !(fonts[iOver].isEmpty()))
                        {
                            PdfDictionary f = resolveDictEntry( pageResource, "Font");
                            if(f == null)
                            {
                                f = new PdfDictionary(reader);
                                pageResource.set("Font" ,f);
                            }

                            f.merge(fonts[iOver],true);
                        }

                        if(images[iOver] != null && !(images[iOver].isEmpty()))
                        {
                            PdfDictionary image = resolveDictEntry(pageResource, "XObject");
                            if(image == null)
                            {
                                image = new PdfDictionary(reader);
                                pageResource.set("XObject" ,image);
                            }

                            image.merge(images[iOver],true);
                        }

                        if(shadings[iOver] != null && !(shadings[iOver].isEmpty()))
                        {
                            PdfDictionary shading = resolveDictEntry(pageResource, "Shading");
                            if(shading == null)
                            {
                                shading = new PdfDictionary(reader);
                                pageResource.set("Shading" ,shading);
                            }

                            shading.merge(shadings[iOver],true);
                        }

                        if(gStates[iOver] != null && !(gStates[iOver].isEmpty()))
                        {
                            PdfDictionary gState = resolveDictEntry(pageResource, "ExtGState");
                            if(gState == null)
                            {
                                gState = new PdfDictionary(reader);
                                pageResource.set("ExtGState" ,gState);
                            }

                            gState.merge(gStates[iOver],true);
                        }

                        if(patterns[iOver] != null && !(patterns[iOver].isEmpty()))
                        {
                            PdfDictionary pattern = resolveDictEntry(pageResource, "Pattern");
                            if(pattern == null)
                            {
                                pattern = new PdfDictionary(reader);
                                pageResource.set("Pattern" ,pattern);
                            }

                            pattern.merge(patterns[iOver],true);
                        }

                        if(colorSpaces[iOver] != null && !(colorSpaces[iOver].isEmpty()))
                        {
                            PdfDictionary colorSpace = resolveDictEntry(pageResource, "ColorSpace");
                            if(colorSpace == null)
                            {
                                colorSpace = new PdfDictionary(reader);
                                pageResource.set("ColorSpace" ,colorSpace);
                            }

                            colorSpace.merge(colorSpaces[iOver],false);
                        }

                        // The overlay page's link annotations are appended to the main page's
                        // /Annots. A new array is created when the entry is missing or is not an
                        // array.
                        if(oldAnnots[iOver] != null && oldAnnots[iOver].size() > 0)
                        {
                            PdfObject annotsNode = reader.resolve(pageMain.get("Annots"));
                            PdfArray annots = annotsNode instanceof PdfArray ? (PdfArray) annotsNode : null;
                            if(annots == null)
                            {
                                annots = new PdfArray(reader);
                                pageMain.set("Annots" ,annots);
                            }

                            annots.addAll(oldAnnots[iOver]);
                        }


                        // Gives the main page the same transparency group settings as the overlay
                        // page. A new group is put on the page when resolveDictEntry finds none.
                        if(overlayOpacity < 255)
                        {
                            PdfDictionary group = resolveDictEntry(pageResource, "Group");
                            if(group == null)
                            {
                                group = new PdfDictionary(overlayDocument.reader);
                                group.set("Type",new PdfName("Group"));
                                group.set("CS",new PdfName("DeviceRGB"));
                                pageMain.set("Group",group);
                            }

                            group.set("I", new PdfBoolean(false));
                            group.set("K", new PdfBoolean(false));
                            group.set("S", new PdfName("Transparency"));
                        }


                        // /Contents is brought into array form, so streams can be inserted before
                        // and after it. A missing entry becomes an empty array.
                        PdfBaseObject oldContentNode = pageMain.get("Contents");

                        if(oldContentNode == null)
                        {
                            oldContentNode = new PdfArray(reader);
                            pageMain.put("Contents", oldContentNode);
                        }

                        int typ = oldContentNode.getType();
                        switch(typ)
                        {
                            // For a reference (type 2): when the resolved target has type 11, the
                            // reference is wrapped in a new array that replaces /Contents. When
                            // the target is an array (type 9), that array is used directly.
                            case 2:
                                PdfBaseObject resolvedContents = pageMain.getInherited("Contents");
                                if(resolvedContents.getType() == 11)
                                {
                                    PdfArray contentArray = new PdfArray(resolvedContents.reader);
                                    contentArray.add(oldContentNode);
                                    pageMain.put("Contents", contentArray);

                                    oldContentNode = contentArray;
                                }


                                if(resolvedContents.getType() == 9)
                                    oldContentNode = resolvedContents;

                                break;

                            default:
                                break;
                        }

                        // Overlay first: its stream goes in front, so the main content is painted
                        // over it. Otherwise the result is [q, original content..., Q, overlay],
                        // so the overlay is painted last, on top.
                        if(overlayFirst)
                            ((PdfArray )oldContentNode).insert(0, newOverlayRefs[iOver]);
                        else
                        {
                            ((PdfArray )oldContentNode).insert(0, globalGStart);
                            ((PdfArray )oldContentNode).add(globalGEnd);
                            ((PdfArray )oldContentNode).add(newOverlayRefs[iOver]);
                        }
                        pn++;
                    }
                }
            }
        }


        catch(PdfParseException ppe)
        {
            throw ppe;
        }
        catch(Exception x)
        {
            x.printStackTrace();
            throw new IOException("Cannot build overlay pages", x);
        }


        // Main objects are numbered from 1 and keep their catalog and info. The overlay continues
        // at the next free number and skips its own catalog and info.
        int nObjects = assignObjectNumbers(1,resources,true);
        overlayDocument.assignObjectNumbers(nObjects, resources, false);
        markPagesUsed();



        // Objects are written in ascending key order of the reader's table. Entries not in use are
        // skipped, and an entry whose object cannot be read is marked unused so it gets no xref
        // row.
        TreeMap sortedMap = new TreeMap(reader.refCache);
        Iterator iObjects = sortedMap.entrySet().iterator();
        while(iObjects.hasNext())
        {
            Map.Entry entry = (Map.Entry)iObjects.next();
            XrefEntry ref =  (XrefEntry)entry.getValue();

            if(!ref.inUse)
                continue;

            PdfBaseObject readObj = (PdfBaseObject)reader.resolveObject(ref, false);

            if(readObj == null)
            {
                ref.inUse = false;
                continue;
            }

            // With overwriteDestinations true, this call changes nothing.
            prefixDestinations(overlayPrefix, readObj,overwriteDestinations);
            readObj.writeTo((PdfOutputWrapper)out, this, xrefData, decryptor);
        }


        // The overlay shares this document's encryption handler, and its catalog is marked unused,
        // so the output has a single catalog.
        overlayDocument.reader.encryption = reader.encryption;
        overlayDocument.catalog.ref.inUse = false;

        sortedMap = new TreeMap(overlayDocument.reader.refCache);
        iObjects = sortedMap.entrySet().iterator();
        while (iObjects.hasNext())
        {
            Map.Entry entry = (Map.Entry) iObjects.next();
            XrefEntry ref = (XrefEntry) entry.getValue();

            if (!ref.inUse)
                continue;

            PdfBaseObject readObj = (PdfBaseObject) overlayDocument.reader.resolveObject(ref,false);

            // Only overlay objects that received a new number are written.
            if (readObj != null && readObj.ref != null && readObj.ref.newNumber > 0 )
                readObj.writeTo((PdfOutputWrapper) out, overlayDocument, xrefData, decryptor);
        }

        // The encryption dictionary is written last, after encryption is switched off, so it is
        // written as plain data.
        if(encrypt)
        {
            reader.encryption = null;
            encryptDictionary.writeTo((PdfOutputWrapper)out, this, xrefData, null);
        }

        // The offset reached here is where the xref table starts; it is written after startxref.
        long xrefOffset = ((PdfOutputWrapper)out).getPosition();
        Set xrefEntries = new TreeMap(xrefData).entrySet();
        Object[] entryArray = xrefEntries.toArray();
        // The header count comes from the highest object number written. Example: numbers 1, 2 and
        // 5 give "0 6", rows for 1 and 2, free rows for 3 and 4, then a row for 5.
        Map.Entry lastEntry = (Map.Entry) entryArray[entryArray.length - 1];
        String xrefHeader = "xref\n0 "+(((Integer) lastEntry.getKey()).intValue()+1)+"\n";
        out.write(xrefHeader.getBytes());
        String freeObject ="0000000000 65535 f \n";
        out.write(freeObject.getBytes());


        int objectNumber = 1;
        iObjects = xrefEntries.iterator();
        while(iObjects.hasNext())
        {
            Map.Entry entry = (Map.Entry)iObjects.next();
            Integer key = (Integer) entry.getKey();

            // numbers without a written object are listed as free entries
            for(; objectNumber < key.intValue(); objectNumber++)
                out.write("0000000016 00000 f \n".getBytes());

            // Offsets are padded with zeros to 10 digits. Example: 1234 has 4 digits, so "000000"
            // is prepended, giving 0000001234.
            Long position = (Long)entry.getValue();
            int count = position.toString().length();
            if(count < 10)
                out.write("0000000000".substring(count).getBytes());

            String xrefRow = position.toString()+" 00000 n \n";
            out.write(xrefRow.getBytes());
            objectNumber++;
        }

        StringBuilder trailer = new StringBuilder();
        trailer.append("trailer\n").append("<<\n")
                .append("/Info ").append(info.ref.toString()).append(" R\n")
                .append("/Root ").append(catalog.ref.toString()).append(" R\n")
                .append("/Size ").append(xrefData.size()+1).append("\n");
        if(encrypt)
            trailer.append("/Encrypt ").append(encryptDictionary.ref.toString()).append(" R\n");
        // The same ID bytes are written as both elements of the /ID array.
        trailer.append("/ID [<").append(PdfLog.toHex(id)).append("><").append(PdfLog.toHex(id)).append(">]\n");
        trailer.append(">>\n").append("startxref\n").append(xrefOffset).append("\n").append("%%EOF\n");

        out.write(trailer.toString().getBytes());
        out.flush();
    }

    /**
     * Returns the dictionary stored under entityKey, following one reference (type 2). Returns
     * null when the key is missing or the value is neither a dictionary (type 10) nor a reference
     * to one.
     */
    private PdfDictionary resolveDictEntry(PdfDictionary pageResource, String entityKey) throws PdfParseException
    {
        PdfDictionary pageGState = null;
        PdfBaseObject node = pageResource.get(entityKey);

        if(node == null)
            return null;

        if(node.getType() == 2)
        {
            PdfBaseObject indirect = (PdfBaseObject)node.reader.resolveIndirect((PdfReference)node);
            if(indirect.getType() == 10)
                pageGState = (PdfDictionary) indirect;
        }
        else
            if(node.getType() == 10)
                pageGState = (PdfDictionary) node;
            
        return pageGState;
    }

    /**
     * Returns the array stored under entityKey, following one reference (type 2). Returns null
     * when the key is missing or the value is neither an array (type 9) nor a reference to one.
     */
    private PdfArray resolveArrayEntry(PdfDictionary pageResource, String entityKey) throws PdfParseException
    {
        PdfArray annots = null;
        PdfBaseObject node = pageResource.get(entityKey);

        if(node == null)
            return null;

        if(node.getType() == 2)
        {
            PdfBaseObject indirect = (PdfBaseObject)node.reader.resolveIndirect((PdfReference)node);
            if(indirect.getType() == 9)
                annots = (PdfArray) indirect;
        }
        else
            if(node.getType() == 9)
                annots = (PdfArray) node;
            
        return annots;
    }

    /**
     * Copies every entry of sourceDict into targetDict under prefix+key and replaces each /key in
     * content with /prefix+key. It then remaps targetDict's references through objectRemappings
     * and returns the rewritten content. sourceDict itself is not modified.
     */
    private String prefixResources(String prefix,HashMap objectRemappings, PdfDictionary sourceDict, String content, PdfDictionary targetDict) throws IOException
    {
        Iterator iKeys = sourceDict.entries.keySet().iterator();

        while(iKeys.hasNext())
        {
            Object key = iKeys.next();
            Object existing = sourceDict.entries.get(key);
            targetDict.set(prefix+key.toString(),(PdfObject)existing);

            content = CharMapping.replaceAll(content,"/"+key.toString(), "/"+prefix+key.toString());
        }
        targetDict.remapReferences(objectRemappings);

        return content;
    }

    /**
     * Setting melvatro.document.id in the configuration also switches the producer name to a fixed
     * test value.
     */
    public String getProducerName()
    {
        if(getConfigProperty("melvatro.document.id") != null)
            return "MELVATRO Test";
        else
            return "MELVATRO v."+MELVATRO.getVersion();
    }

    /*
    * WILL WRITE OUT MULTIPLE DOCUMENTS AS REFERENCES WITH THIS ONE
    * */
    public void writeTo(OutputStream out, PdfContext overlayDocument, boolean isOverlayFirst, String userPassword, int permissions) throws IOException
    {
        // Writes this document. With an overlayDocument, it also merges that document's page tree,
        // outlines and named destinations into this catalog, and writes that document's objects
        // before or after this document's objects depending on isOverlayFirst. Encryption starts
        // when a password is given or permissions is positive, outside trial and evaluation mode.
        PdfDictionaryBase encryptDictionary = null;
        PdfEncryption.Handler decryptor = null;
        boolean encrypt = ((userPassword != null || permissions > 0) && !(trialMode | evaluationMode));

        byte[] id = computeFileId();

        boolean use128Bit = true;
        if(encrypt)
        {
            int revision = 2;
            int keyLength = 128;
            if(!use128Bit)
            {
                revision = 1;
                keyLength = 40;
            }

            // The literal password "empty" is turned into null before the handler is built.
            if("empty".equals(userPassword))
                userPassword = null;

            encryptDictionary = new PdfDictionary(reader);
            reader.register(encryptDictionary);

            reader.encryption = new PdfEncryption.Decryptor2(encryptDictionary, id, userPassword, permissions, revision,keyLength);
        }

        if(fontCacheEnabled)
            setCreationDate();

        String overlayPrefix = "";
        // Here the whole clock value is kept as the prefix. Example: 1234567890123 + 500 gives
        // "1234567890623-".
        String underlyingPrefix = (System.currentTimeMillis() +500 +"-");
        boolean overwriteDestinations = true;

        String producerName = getProducerName();
        try
        {
            // A melvatro.producer.application system property overrides the producer name. If the
            // property cannot be read, the default is kept.
            producerName = System.getProperty("melvatro.producer.application",producerName);
        }
        catch(Throwable th)
        {
            //ignored: use default name
        }

        setInfo("Producer", producerName);

        HashMap xrefData;

        out = new PdfOutputWrapper(out);
        xrefData = new HashMap();

        try
        {
            String header2 = "%PDF-"+ getPdfVersion()+"\n%";
            byte[] primaryHeader = header2.getBytes("ISO8859_1");
            byte[] secondaryHeader = new byte[]{ (byte)199, (byte)229, (byte)244, (byte)229, (byte)240, '\n'};
            out.write(primaryHeader,0,primaryHeader.length);
            out.write(secondaryHeader,0,secondaryHeader.length);
        }
        catch (UnsupportedEncodingException e)    { /*all java implementations must support ISO8859_1*/ }

        HashMap resources = new HashMap();

        // Merging happens only with a second document; otherwise only this document is written.
        if(overlayDocument != null)
        {
            HashSet names = collectResourceNames();
            if(names.size() > 0)
                overlayDocument.mapPageResources(names, resources);

            try
            {
                PdfDictionaryBase doc1 = getRootDictionary();
                PdfDictionaryBase doc2 = overlayDocument.getRootDictionary();
                PdfDictionaryBase uri1 = (PdfDictionaryBase) doc1.reader.resolve(doc1.get("URI"));
                PdfDictionaryBase uri2 = (PdfDictionaryBase) doc2.reader.resolve(doc2.get("URI"));
                PdfString uriBase = null;
                PdfString secondBase = null;
                if(uri1 != null)
                    uriBase = (PdfString) uri1.get("Base");

                if(uri2 != null)
                {
                    secondBase  = (PdfString)uri2.get("Base");

                    if(uriBase == null)
                    {
                        if(secondBase != null)
                        {
                            if(uri1 == null)
                                doc1.put("URI",uri2);
                            else
                                uri1.put("Base",secondBase);

                        }
                    }
                }

                // The other page tree is joined to this one through mergeKids, and the root /Count
                // is set to the sum of both page counts. Example: 3 pages and 2 pages give /Count
                // 5.
                PdfReference h3 = (PdfReference)doc1.get("Pages");
                if(h3 != null)
                {
                    PdfDictionaryBase page1 = (PdfDictionaryBase)reader.resolve(h3);

                    if(page1 != null)
                    {
                        PdfArray kids1 = (PdfArray)page1.get("Kids");

                        PdfReference h2 = (PdfReference)doc2.get("Pages");
                        if(h2 != null)
                        {
                            int pages1Count = countPages();
                            int pages2Count = overlayDocument.countPages();


                            kids1.mergeKids(h2,h3, overlayDocument, isOverlayFirst);

                            page1.put("Count", new PdfInteger(pages1Count+pages2Count));
                        }
                    }
                }

                // Outline and name-tree merging returns the flag that decides whether destinations
                // are prefixed during writing. It is false once both name trees had their /Dests
                // merged.
                overwriteDestinations = mergeOutlines(overlayDocument, isOverlayFirst, overlayPrefix, underlyingPrefix, overwriteDestinations);
            }
            catch(Exception x)
            {
                // Any merge failure is logged, and writing continues with whatever was merged so
                // far.
                x.printStackTrace();
                PdfLog.warn("Cannot get number of pages of merged document");
            }
        }


        // Both documents are renumbered with overwriteRemappings true, so the other document's
        // catalog and info also get numbers.
        int nObjects = assignObjectNumbers(1,resources,true);

        if(overlayDocument != null)
        {
            overlayDocument.assignObjectNumbers(nObjects, resources, true);
            overlayDocument.markPagesUsed();
        }
        
        TreeMap sorted;
        Iterator iObjects;

        if((overlayDocument != null))
        {
            // With isOverlayFirst false, the other document's objects are written before this
            // document's objects; with true, they follow them.
            if(!isOverlayFirst)
            {
                overlayDocument.reader.encryption = reader.encryption;
                sorted = new TreeMap(overlayDocument.reader.refCache);
                iObjects = sorted.entrySet().iterator();
                while(iObjects.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iObjects.next();
                    XrefEntry ref =  (XrefEntry)entry.getValue();

                    if(!ref.inUse)
                        continue;


                    // Table entries that belong to another reader are skipped in this loop.
                    if(ref.reader != overlayDocument.reader)
                        continue;

                    PdfBaseObject readObj = (PdfBaseObject)overlayDocument.reader.resolveObject(ref, false);
                    // An entry whose object cannot be read is still written, as an empty
                    // dictionary carrying that entry's reference, so its number gets an xref row.
                    if(readObj == null)
                    {
                        readObj = new PdfDictionary(reader);
                        readObj.ref = ref;
                    }
                    // The other document's destination strings get underlyingPrefix, matching the
                    // names merged into the name tree.
                    prefixDestinations(underlyingPrefix, readObj,overwriteDestinations);

                    readObj.writeTo((PdfOutputWrapper)out, overlayDocument, xrefData, decryptor);
                }
            }
        }

        markPagesUsed();
        // prepareWrite runs on the reader just before this document's objects are written.
        reader.prepareWrite();

        sorted = new TreeMap(reader.refCache);
        iObjects = sorted.entrySet().iterator();
        while(iObjects.hasNext())
        {
            Map.Entry entry = (Map.Entry)iObjects.next();
            XrefEntry ref =  (XrefEntry)entry.getValue();

            if(!ref.inUse)
                continue;

            PdfBaseObject readObj = (PdfBaseObject)reader.resolveObject(ref, false);
            if(readObj == null)
            {
                readObj = new PdfDictionary(reader);
                readObj.ref = ref;
            }

            // overlayPrefix is empty, so this document's destination names stay as they are.
            prefixDestinations(overlayPrefix, readObj,overwriteDestinations);
            readObj.writeTo((PdfOutputWrapper)out, this, xrefData, decryptor);
        }


        if(overlayDocument != null)
        {
            if(isOverlayFirst)
            {
                overlayDocument.reader.encryption = reader.encryption;
                sorted = new TreeMap(overlayDocument.reader.refCache);
                iObjects = sorted.entrySet().iterator();
                while(iObjects.hasNext())
                {
                    Map.Entry entry = (Map.Entry)iObjects.next();
                    XrefEntry ref =  (XrefEntry)entry.getValue();

                    if(!ref.inUse)
                        continue;


                    if(ref.reader != overlayDocument.reader)
                        continue;
                    PdfBaseObject readObj = (PdfBaseObject)overlayDocument.reader.resolveObject(ref,false);
                    if(readObj == null)
                    {
                        readObj = new PdfDictionary(reader);
                        readObj.ref = ref;
                    }
                    prefixDestinations(underlyingPrefix, readObj,overwriteDestinations);
                    readObj.writeTo((PdfOutputWrapper) out, overlayDocument, xrefData, decryptor);
                }
            }
        }

        if(encrypt)
        {
            reader.encryption = null;
            encryptDictionary.writeTo((PdfOutputWrapper)out, this, xrefData, null);
        }

        long xrefOffset = ((PdfOutputWrapper)out).getPosition();
        // After the fixed free entry for object 0, one in-use row is written per recorded object
        // in ascending number order, with no free rows in between.
        String xrefHeader = "xref\n0 "+(xrefData.size()+1)+"\n";
        out.write(xrefHeader.getBytes());
        String freeObject ="0000000000 65535 f \n";
        out.write(freeObject.getBytes());

        sorted = new TreeMap(xrefData);
        iObjects = sorted.entrySet().iterator();
        while (iObjects.hasNext())
        {
            Map.Entry entry = (Map.Entry) iObjects.next();
            Long position = (Long) entry.getValue();

            int count = position.toString().length();
            if (count < 10)
                out.write("0000000000".substring(count).getBytes());

            String xrefRow = position.toString() + " 00000 n \n";
            out.write(xrefRow.getBytes());
        }

        StringBuilder trailer = new StringBuilder();
        trailer.append("trailer\n").append("<<\n")
                .append("/Info ").append(info.ref.toString()).append(" R\n")
                .append("/Root ").append(catalog.ref.toString()).append(" R\n")
                .append("/Size ").append(xrefData.size() + 1).append("\n");
        if(encrypt)
            trailer.append("/Encrypt ").append(encryptDictionary.ref.toString()).append(" R\n");
        trailer.append("/ID [<").append(PdfLog.toHex(id)).append("><").append(PdfLog.toHex(id)).append(">]\n");
        trailer.append(">>\n").append("startxref\n").append(xrefOffset).append("\n").append("%%EOF\n");

        out.write(trailer.toString().getBytes());
        out.flush();
    }


    /**
     * Starts the title walk with an empty visited set.
     */
    private String appendOutlineTitles(String currentText, int depth, PdfDictionaryBase topNode) throws PdfParseException
    {
        return appendOutlineTitles(currentText, depth, topNode, new HashSet());
    }

    /**
     * Appends one line per outline item: two spaces per depth level, then the /Title text.
     * Children (/First) are walked before the next sibling (/Next). A node seen before ends the
     * chain, so cyclic links stop. Example: a top item A with a child B gives "A\n  B\n".
     */
    private String appendOutlineTitles(String currentText, int depth, PdfDictionaryBase topNode, Set visited) throws PdfParseException
    {
        String outlineText = currentText;
        String id = "";

        int i;

        for(i = 0;i < depth; i++)
            id += "  ";

        PdfDictionaryBase oNode = topNode;

        do
        {
            if(!visited.add(nodeKey(oNode)))
                break;

            PdfString title = (PdfString) oNode.get("Title");
            if(title != null)
                outlineText += id + title.getText()+"\n";

            PdfDictionaryBase child = (PdfDictionaryBase)reader.resolve(oNode.get("First"));
            if(child != null)
                outlineText = appendOutlineTitles(outlineText, depth+1, child, visited);


            oNode = (PdfDictionaryBase)reader.resolve(oNode.get("Next"));
        }
        while(oNode != null);



        return outlineText;
    }

    /**
     * Returns the indented outline titles. The result is an empty string when there are no
     * outlines or the first item cannot be resolved.
     */
    public String getOutlineText() throws PdfParseException
    {
        String outlineText = "";
        PdfDictionaryBase doc1 = getRootDictionary();
        PdfDictionaryBase outlines = doc1.getDictionary(this, "Outlines");
        if(outlines != null)
        {
            PdfReference h2 = (PdfReference)outlines.get("First");
            PdfDictionaryBase oNode = (PdfDictionaryBase)reader.resolve(h2);
            if(oNode != null)
                outlineText = appendOutlineTitles(outlineText, 0, oNode);
        }


        return outlineText;
    }


    /**
     * Joins the other document's outline chain to this one, then merges the /Dests name trees.
     * Returns the flag that tells prefixDestinations whether to leave destinations unchanged. When
     * this document has no outline or no name dictionary, the other document's one is taken over
     * as a whole.
     */
    private boolean mergeOutlines(PdfContext overlayDocument, boolean isOverlayFirst, String overlayPrefix, String underlyingPrefix, boolean overwriteDestinations) throws PdfParseException
    {
        PdfDictionaryBase doc1 = getRootDictionary();
        PdfDictionaryBase doc2 = overlayDocument.getRootDictionary();

        PdfDictionaryBase outlines1;
        PdfDictionaryBase outlines2 = doc2.getDictionary(overlayDocument, "Outlines");
        if(outlines2 != null)
        {
            outlines1 = doc1.getDictionary(this, "Outlines");
            if(outlines1 != null)
            {
                PdfContext outDoc = this;

                // With isOverlayFirst, the other chain is attached after this chain's last item
                // and its end becomes the new /Last. Otherwise it is placed before this chain's
                // first item and its start becomes the new /First. reparentOutline points the
                // moved items at this document's outline root.
                if(isOverlayFirst)
                {
                    PdfReference lastRef1 = (PdfReference)outlines1.get("Last");
                    PdfDictionaryBase lastNode1 = (PdfDictionaryBase)outDoc.reader.resolve(lastRef1);

                    PdfReference firstRef2 = (PdfReference)outlines2.get("First");
                    PdfDictionaryBase firstNode2 = (PdfDictionaryBase)overlayDocument.reader.resolve(firstRef2);

                    lastNode1.put("Next",firstRef2);
                    firstNode2.put("Prev", lastRef1);

                    PdfReference lastRef = (PdfReference)outlines2.get("Last");

                    outlines1.reparentOutline(firstNode2, (PdfReference)doc1.get("Outlines"), overlayDocument);

                    outlines1.put("Last", lastRef);

                }
                else
                {
                    PdfReference firstRef2 = (PdfReference)outlines2.get("First");
                    PdfDictionaryBase firstNode2 = (PdfDictionaryBase)overlayDocument.reader.resolve(firstRef2);

                    PdfReference lastRef2 = (PdfReference)outlines2.get("Last");
                    PdfDictionaryBase lastNode2 = (PdfDictionaryBase)overlayDocument.reader.resolve(lastRef2);

                    PdfReference firstRef = (PdfReference)outlines1.get("First");
                    PdfDictionaryBase firstNode = (PdfDictionaryBase)outDoc.reader.resolve(firstRef);


                    outlines1.reparentOutline(firstNode2, (PdfReference)doc1.get("Outlines"), overlayDocument);

                    lastNode2.put("Next", firstRef);
                    firstNode.put("Prev", lastRef2);

                    outlines1.put("First", firstRef2);
                }

                // Open counts are added when both roots have /Count, for example 4 and 3 give 7.
                // Afterwards /Outlines is removed from the other catalog.
                PdfInteger count1 = (PdfInteger) outlines1.get("Count");
                PdfInteger count2 = (PdfInteger) outlines2.get("Count");
                if(count1 != null && count2 != null)
                    count1.value += count2.value;
                doc2.remove("Outlines");
            }
            else
                doc1.put("Outlines", (PdfReference)doc2.get("Outlines"));
        }

        PdfDictionaryBase names1;
        PdfDictionaryBase names2 = doc2.getDictionary(overlayDocument, "Names");
        if(names2 != null)
        {
            names1 = doc1.getDictionary(this, "Names");
            if(names1 != null)
            {
                // Name trees that use /Kids are flattened: collectNames gathers their pairs into a
                // /Names array. This document's names get overlayPrefix and the other document's
                // names get underlyingPrefix.
                PdfDictionaryBase dests1 = names1.getDictionary(this, "Dests");
                PdfDictionaryBase dests2 = names2.getDictionary(overlayDocument, "Dests");

                if(dests1 != null && dests2 != null)
                {
                    PdfArray kids1 = (PdfArray)dests1.get("Kids");
                    PdfArray kids2 = (PdfArray)dests2.get("Kids");

                    PdfArray destArray1 = (PdfArray)dests1.get("Names");
                    PdfArray destArray2 = (PdfArray)dests2.get("Names");

                    if(kids1 != null)
                    {
                        if(destArray1 == null)
                        {
                            destArray1 = new PdfArray(reader);
                            dests1.put("Names", destArray1);
                            dests1.remove("Kids");
                        }

                        kids1.collectNames(this, destArray1,overlayPrefix);
                    }

                    if(kids2 != null)
                    {
                        if(destArray2 == null)
                        {
                            destArray2 = new PdfArray(reader);
                            dests2.put("Names", destArray2);
                            dests2.remove("Kids");
                        }

                        kids2.collectNames(overlayDocument, destArray2,underlyingPrefix);
                    }

                    // Destination prefixing is switched on, and the other document's key/value
                    // pairs are appended to this /Names array two entries at a time.
                    overwriteDestinations = false;
                    for(int i = 0; i < destArray2.size(); i += 2)
                    {
                        destArray1.add(destArray2.get(i));
                        destArray1.add((PdfReference)destArray2.get(i+1));
                    }
                }
            }
            else
                doc1.put("Names", doc2.get("Names"));
        }


        return overwriteDestinations;
    }


    /**
     * Merges the other document's logical structure tree into this one. When isOverlayFirst is
     * false, the parent trees, next keys and /K arrays swap roles before the merge. The appended
     * keys are shifted past the receiving tree's next key.
     */
    private void mergeStructTree(PdfContext overlayDocument, boolean isOverlayFirst) throws PdfParseException
    {
        PdfDictionaryBase doc1 = getRootDictionary();
        PdfDictionaryBase doc2 = overlayDocument.getRootDictionary();

        PdfDictionaryBase tree1;
        PdfDictionaryBase tree2 = doc2.getDictionary(overlayDocument, "StructTreeRoot");
        if(tree2 != null)
        {
            tree1 = doc1.getDictionary(this, "StructTreeRoot");
            if(tree1 != null)
            {
                PdfContext outTree = this;

                PdfInteger nextKey1 = (PdfInteger) tree1.get("ParentTreeNextKey");
                PdfInteger nextKey2 = (PdfInteger) tree2.get("ParentTreeNextKey");

                PdfBaseObject refParent1 = tree1.get("ParentTree");
                PdfDictionaryBase parent1 = (PdfDictionaryBase) outTree.reader.resolve(refParent1);

                PdfBaseObject refParent2 = tree2.get("ParentTree");
                PdfDictionaryBase parent2 = (PdfDictionaryBase) overlayDocument.reader.resolve(refParent2);

                PdfBaseObject refK1 = tree1.get("K");
                PdfArray kForTree1 = (PdfArray) parent1.reader.resolve(refK1);

                PdfBaseObject refK2 = tree2.get("K");
                PdfArray kForTree2 = (PdfArray) parent2.reader.resolve(refK2);


                PdfInteger swapInt;
                PdfArray swapKid;
                PdfDictionaryBase swapParent;
                // After this swap, the other document's parent tree receives this document's
                // entries.
                if(!isOverlayFirst)
                {
                    swapParent = parent1;
                    parent1 = parent2;
                    parent2 = swapParent;


                    swapInt = nextKey1;
                    nextKey1 = nextKey2;
                    nextKey2 = swapInt;


                    swapKid = kForTree1;
                    kForTree1 = kForTree2;
                    kForTree2 = swapKid;
                }


                PdfBaseObject refNums1 = parent1.get("Nums");
                PdfArray nums1 = (PdfArray) parent1.reader.resolve(refNums1);

                PdfBaseObject refNums2 = parent2.get("Nums");
                PdfArray nums2 = (PdfArray) parent2.reader.resolve(refNums2);

                if(nums1 == null)
                    parent1.put("Nums", nums2);
                else
                {
                    if(nums2 != null)
                    {
                        // Keys from the second tree are shifted by the first tree's next key, for
                        // example a next key of 5 turns keys 0 and 1 into 5 and 6. The PdfInteger
                        // objects are changed in place.
                        for(int i = 0; i < nums2.size(); i += 2)
                        {
                            PdfInteger next = (PdfInteger)nums2.get(i);
                            next.value += nextKey1.value;

                            nums1.add(next);
                            nums1.add(nums2.get(i+1));
                        }
                    }
                }

                if(kForTree1 == null)
                    tree1.put("K",kForTree2);
                else
                {
                    if(nums2 != null)
                        for(int i = 0; i < kForTree2.size(); i++)
                            kForTree1.add(kForTree2.get(i));
                }


                // The combined next key is the sum of both next keys.
                if(nextKey1 != null && nextKey2 != null)
                    nextKey1.value += nextKey2.value;

                tree1.put("ParentTreeNextKey", nextKey1);



                doc2.remove("StructTreeRoot");
            }
            else
                doc1.put("StructTreeRoot", (PdfReference)doc2.get("StructTreeRoot"));
        }
    }


    /**
     * Gives each in-use entry of this reader that has no new number yet the next number from
     * objNo, and returns the first number left unused. Example: starting at 1 with 10 such entries
     * assigns 1 to 10 and returns 11. With overwriteRemappings true, the catalog and info
     * references are remapped first. With false, the catalog, the info dictionary, any other
     * /Catalog dictionary and entries whose object cannot be read are skipped.
     */
    private int assignObjectNumbers(int objNo, HashMap objectRemappings, boolean overwriteRemappings) throws IOException
    {
        int other = objNo;


        if(overwriteRemappings)
        {
            try
            {
                catalog.remapReferences(objectRemappings);
                info.remapReferences(objectRemappings);
            }
            catch(PdfParseException ppe)
            {
                // Any remapping error is reported as a corrupt file structure, without the
                // original cause.
                throw new PdfParseException("PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }

        Iterator iRefs = reader.refCache.values().iterator();
        while(iRefs.hasNext())
        {
            XrefEntry ref = (XrefEntry) iRefs.next();
            if(!ref.inUse)
                continue;

            if(ref.newNumber > 0)  // already allocated
                continue;

            if(!overwriteRemappings)
            {
                if(ref == catalog.ref || ref == info.ref )
                    continue;

                PdfObject readObj = reader.resolveObject(ref,false);
                if(readObj == null)
                    continue;


                if(readObj.getType()== 10)
                {
                    PdfBaseObject typeNode = ((PdfDictionary) readObj).get("Type");
                    if(typeNode != null && "/Catalog".equals(typeNode.toString()))
                        continue; // only keep one catalog
                }
            }

            ref.renumber(other++,0);
        }

        return other;
    }


    /**
     * Prepends prefix to string destinations: the /Dest of any dictionary, and the /D of a /Link
     * annotation's /A action when that action is a direct dictionary. Array destinations and
     * indirect actions are left unchanged. With overwrite true, nothing is changed.
     */
    private void prefixDestinations(String prefix,PdfBaseObject source, boolean overwrite)
    {
        if(overwrite)
            return;

        if(! (source instanceof PdfDictionaryBase))
            return;

        PdfDictionaryBase dict = (PdfDictionaryBase)source;
        PdfBaseObject value = dict.get("Dest");
        if(value instanceof PdfString)
        {
            PdfString dest = (PdfString) value;
            PdfString pss = new PdfString(prefix+dest.getText());

            dict.put("Dest", pss);
        }


        PdfName type = (PdfName)dict.get("Subtype");
        if(type != null)
            if("Link".equals(type.getName()))
            {

                value = dict.get("A");
                if(value instanceof PdfDictionaryBase)
                {
                    PdfDictionaryBase ea = (PdfDictionaryBase)value;
                    value = ea.get("D");
                    if(value instanceof PdfString)
                    {
                        PdfString pss = new PdfString(prefix+((PdfString)value).getText());
                        ea.put("D", pss);
                    }
                }

            }
    }




    /**
     * Scales every page by pageScale. The MediaBox upper-right corner is multiplied and truncated
     * to integers. A new stream placed first in /Contents applies the same factor as a cm matrix
     * and can also paint the background and add the stamp. Example: a 612 by 792 box at 1.5
     * becomes 918 by 1188, and the stream starts with "1.5 0 0 1.5 0 0 cm".
     */
    public void scalePages(double pageScale,Color paperColor,boolean addEvaluationStamp)
    {
        int pageCount = countPages();

        for (int i = 0; i < pageCount; i++)
        {

            PdfDictionaryBase pageDict = getPageObject(i);
            if(pageDict == null) continue;

            // Only the page's own /MediaBox is used, not an inherited one, and it must be a direct
            // array.
            PdfArray mediaBox = (PdfArray) pageDict.get("MediaBox");

            // set width
            PdfObject x2 = mediaBox.get(2);
            float x2coord;
            // Values of type 7 are read as PdfInteger; all other values are read as PdfReal.
            if (x2.getType() == 7)
                x2coord = ((PdfInteger) x2).value;
            else
                x2coord = ((PdfReal) x2).value;
            x2coord = (float) (x2coord * pageScale);

            mediaBox.set(2, new PdfInteger((int) x2coord));

            // set height
            PdfObject y2 = mediaBox.get(3);
            float y2coord;
            if (y2.getType() == 7)
                y2coord = ((PdfInteger) y2).value;
            else
                y2coord = ((PdfReal) y2).value;
            y2coord = (float) (y2coord * pageScale);

            mediaBox.set(3, new PdfInteger((int) y2coord));


            String canvas = "";
            if(paperColor != null)
            {
                String bgColor = CharMapping.formatNumber(paperColor.getRed() / 255f) + " " + CharMapping.formatNumber(paperColor.getGreen() / 255f) + " " + CharMapping.formatNumber(paperColor.getBlue() / 255f) + " rg\n";

                // The rectangle uses the unscaled size because the cm matrix before it scales it
                // up to the new box; the fill color is then set back to white. Example: a new
                // width of 918 at scale 1.5 draws 918/1.5 = 612.
                canvas = bgColor+"0 0 " + CharMapping.formatNumber(x2coord/pageScale) + " " + CharMapping.formatNumber(y2coord/pageScale) + " re f\n";
                canvas = canvas+"1 1 1 rg\n";
            }


            String evaluationStamp = "";
            if(addEvaluationStamp)
            {
                float offsetY = 5F;
                float offsetX = offsetY;

                float evalSize = 12F;

                StringBuilder sb = new StringBuilder();
                // The stamp is gray Courier text near the lower-left corner. Its size and Td
                // offsets are divided by pageScale, so after the cm scaling they come out at 12
                // and 5 units. q/Q keep its colors and translation away from the page content.
                sb.append("q\n\t").
                        append("0.7 0.7 0.7 RG\n").
                        append("0.7 0.7 0.7 rg\n").
                        append("1 0 0 1 0 ").append((int) offsetY).append(" cm\n\t").
                        append("BT\n\t").
                        append(offsetX/pageScale).append(" ").append(offsetY/pageScale).append(" Td\n\t").
                        append("/").append("Courier").append(" ").append(evalSize/pageScale).append(" Tf\n\t").
                        append(evaluationNotice).append("Tj\n\t").
                        append("ET\n").
                        append("Q\n");

                evaluationStamp = sb.toString();
            }


            PdfBaseObject nodeWithContents = pageDict.get("Contents");

            // The new stream carries only /Length in its dictionary; getBytes uses the platform
            // encoding.
            byte[] buffer = (pageScale+" 0 0 " +pageScale+ " 0 0 cm\n"+canvas+evaluationStamp).getBytes();

            PdfDictionary drawingDictionary = new PdfDictionary(reader);
            drawingDictionary.set("Length", new PdfInteger(buffer.length));
            PdfStream newStream = new PdfStream(drawingDictionary, new PdfInputBuffer(buffer));

            int iStream = reader.register(newStream);

            PdfArray contentArray;
                
            // An existing array (type 9) is extended. Any other /Contents value is wrapped in a
            // new array that replaces it.
            if(nodeWithContents.getType() == 9)
                contentArray = (PdfArray) nodeWithContents;
            else
            {
                contentArray = new PdfArray(reader);
                contentArray.add( nodeWithContents);
                pageDict.put("Contents", contentArray);
            }


            // Inserting at index 0 puts the scaling matrix ahead of all other content streams of
            // the page.
            contentArray.insert(0,new PdfReference(reader.getRef(iStream, 0), reader));
        }
    }


    /**
     * Returns the /P permissions value of the encryption dictionary. Returns -1 when there is no
     * encryption dictionary or no /P entry.
     */
    public int getPValue()
    {
        if(encryptDict != null)
        {
            PdfInteger pValue = (PdfInteger)encryptDict.get("P");
            if(pValue != null)
                return pValue.value;
        }

        return -1;
    }


    /**
     * Returns the text of an /Info string entry, or null when the key is absent.
     */
    public String getInfoString(String key)
    {
        if(info.containsKey(key))
        {
            PdfString value = (PdfString) info.get(key);
            return value.getText();
        }

        return null;
    }

    /**
     * Puts a string entry into /Info, creating and registering the dictionary if needed; null
     * values are ignored. Setting /Title also sets a new /ViewerPreferences with /DisplayDocTitle
     * true, which replaces any previous one.
     */
    public void setInfo(String key, String value)
    {
        if(value != null)
        {
            if(info == null)
            {
                info = new PdfDictionary(reader);
                reader.register(info);
            }

            info.put(key, new PdfString(value));
            if("Title".equals(key))
            {
                PdfDictionary viewerPreferences = new PdfDictionary(reader);
                viewerPreferences.put("DisplayDocTitle", new PdfBoolean(true));
                catalog.put("ViewerPreferences", viewerPreferences);
            }
        }
    }


    public String getPdfVersion()
    {
        return pdfVersion;
    }

    /**
     * Stores the current time as /ModDate, formatted by PdfLog.formatDate.
     */
    public void setModificationDate()
    {
        info.put("ModDate", new PdfString(PdfLog.formatDate(false)));
    }



    /**
     * For a PdfDocumentBuilder, melvatro.document.date is stored verbatim as /CreationDate, so it
     * must already be in PDF date form. Otherwise the current time is used.
     */
    public void setCreationDate()
    {
        String date;
        if(this instanceof PdfDocumentBuilder)
        {
            date = getConfigProperty("melvatro.document.date");
            if(date != null)
            {
                info.put("CreationDate", new PdfString(date));
                return;
            }
        }

        info.put("CreationDate", new PdfString(PdfLog.formatDate(false)));
    }


    /**
     * Prints the reader, then every object from number 1 up to below getObjectCount, to standard
     * output. Numbers without a reference are skipped.
     */
    public void dumpObjects() throws Exception
    {
        System.out.println(reader.toString());
        for(int i = 1; i < reader.getObjectCount(); i++)
        {
            PdfReference ref = reader.getReference(i);
            if(ref == null)
                continue;

            PdfObject icon = reader.resolveIndirect(ref);
            System.out.println(ref.ref.number +" "+ref.ref.generation+" obj");
            System.out.println(icon);
            System.out.println();
        }
    }


    /**
     * Searches the next blockSize bytes for pattern, or fewer near the end of the stream, reading
     * one byte per char. On a hit, the stream is left at the first match, or at the last match
     * with toEnd. On a miss it returns false and the position is unchanged. Example: at position
     * 100 with a match 20 bytes in, the position becomes 120.
     */
    private boolean seekPattern(PdfInputBuffer stream, String pattern, int blockSize, boolean toEnd)
    {
        int startPosition = stream.position;
        int streamEnd = stream.end;
        int index;
        String buffer = "";
        if((startPosition+blockSize) > streamEnd)
            blockSize = streamEnd-startPosition;

        for(int ii = 0;ii < blockSize;ii++)
            buffer += (char)stream.read();

        stream.position = startPosition;

        if(toEnd)
            index = buffer.lastIndexOf(pattern);
        else
            index = buffer.indexOf(pattern);

        if(index == -1)
            return false;

        stream.position += index;

        return true;
    }
    
    /**
     * Builds linearization data from the base stream. The data is kept only when its recorded file
     * length equals the stream size; a mismatch or a read error gives null.
     */
    public LinearizationData readLinearization()
    {
        int streamSize = baseStream.totalSize();
        LinearizationData answer = null;
        if(streamSize > 0)
        {
            try
            {
                answer = new LinearizationData(baseStream, reader);
                if(answer.getFileLength() != streamSize)
                    answer = null;
            }
            catch(Exception e)
            {
                PdfLog.warn("The linearization data is not available or unreadable PDF data is found");
                answer = null;
            }
        }

        return answer;
    }

    /**
     * Returns the xref offset written after the last startxref keyword, found by scanning backward
     * from the end in 1024-byte windows. Each step moves back 1015 bytes, so consecutive windows
     * overlap by the keyword's 9 bytes and a keyword across a window border is still found.
     * Example: in a 5000-byte file the first window starts at 3985. Returns 0 when nothing is
     * found or the number does not parse.
     */
    public int findStartXref()
    {
        int ref = 0;

        // With linearization data, the result is the position just after the first endobj in the
        // first 1024 bytes.
        if(linearization != null)
        {
            baseStream.rewind();
            if(seekPattern(baseStream,"endobj",1024,false))
                ref = baseStream.position + 6;
        }//endif
        else
        {
            String match = "startxref";
            int basicBlockSize = 1024;
            int blockSize = basicBlockSize;
            boolean found = false;

            int currentPosition = baseStream.end;
            while(!found && currentPosition > 0)
            {
                currentPosition -= (blockSize-match.length());
                if(currentPosition < 0)
                    currentPosition = 0;
                baseStream.position = currentPosition;

                found = seekPattern(baseStream,match,blockSize,true);
            }//endwhile

            //Assertion: if found the stream current position points to "startxref"
            if(found)
            {
                // Skips the 9-byte keyword and any whitespace after it.
                baseStream.skip(9);
                int readChar;
                do
                    readChar = baseStream.read();
                while(PdfCharClass.isWhitespace(readChar));

                String digits = "";
                int digitCode = 0;
                // Collects characters with codes 33 to 57, which covers the digits and stops at
                // the whitespace after them.
                while(readChar > 32 && readChar <= 57)
                {
                    digitCode = readChar;
                    digits += (char)digitCode;
                    readChar = baseStream.read();
                }//endwhile

                try
                {
                    ref = Integer.parseInt(digits,10);
                }
                catch(Exception e)
                {
                    ref = 0;    //we've not found a valid xref
                }
            }//endif
        }//endif
        return ref;
    }


    /**
     * Returns the first object number from the linearization data, or 0 without such data.
     */
    public int readFirstObjectNumber() throws PdfParseException
    {
        int originNumber = 0;


        if(linearization != null)
            originNumber = linearization.getFirstObjectNumber();

        return originNumber;
    }


    /**
     * Looks for %PDF- in the first 1024 bytes and sets pdfVersion to the characters after it.
     * Reading stops at the first whitespace or control byte, or at 12 characters including the
     * prefix. Example: "%PDF-1.7\n" gives "1.7". Without a header, the current version stays.
     */
    public void readHeader()
    {
        baseStream.rewind();
        if(!seekPattern(baseStream, "%PDF-",1024, false))
            return;

        //stream now points to '%'
        baseStream.mark();

        int readChar;
        String buffer = "";
        while((readChar = baseStream.read()) > 32 && buffer.length()<12)
            buffer += (char)readChar;

        pdfVersion = buffer.substring(5);
    }

    /**
     * Registers a PdfInteger holding objectNumber with the reader.
     */
    public void addNumberObject(int objectNumber)
    {
        reader.register(new PdfInteger(objectNumber));
    }



    /**
     * Returns the reader's highest object number, which is used as the reference offset when a
     * second document is loaded for merging.
     */
    public int getReparseCount()
    {
        return reader.maxObjectNumber;
    }



    /**
     * Resolves the trailer's /Info reference. When /Info is missing or is not a reference, a new
     * empty dictionary is returned. When it resolves to something other than a dictionary, or
     * reading fails, a warning is logged and null is returned.
     */
    public PdfDictionaryBase getInfoDictionary()
    {
        try
        {
            PdfObject infoDictionary = reader.trailer.get("Info");
            if(infoDictionary != null && infoDictionary.getType() == 2)
            {
                try
                {
                    infoDictionary = reader.resolve(infoDictionary);
                }
                catch(Exception x)
                {
                    x.printStackTrace();
                }

            }
            else
                infoDictionary = new PdfDictionary(reader);


            if(!(infoDictionary instanceof PdfDictionaryBase))
            {
                PdfLog.warn("The document information dictionary corrupted.");
                return null;
            }

            return (PdfDictionaryBase)infoDictionary;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("The document information dictionary is invalid.");
            return null;
        }
    }


    /**
     * Resolves the trailer's /Root. Returns null and logs a warning when it is missing or cannot
     * be read.
     */
    public PdfDictionaryBase getRootDictionary()
    {
        PdfDictionaryBase catalog = null;

        try
        {
            PdfObject doc = reader.trailer.get("Root");
            if(doc == null)
                throw new PdfParseException("Cannot read root object");


            catalog = (PdfDictionaryBase)reader.resolve(doc);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("The document root is invalid.");
        }

        return catalog;
    }


    /**
     * Returns the catalog's /Metadata stream as text in the platform charset, cached after the
     * first success. Returns null when there is no metadata or reading fails.
     */
    public String getMetadataXml()
    {
        if(metadataCache != null)
            return metadataCache;

        String answer = null;
        try
        {
            PdfReference docRef = (PdfReference) getRootDictionary().get("Metadata");
            if(docRef == null)
                return answer;

            PdfStream xmlStream = (PdfStream)reader.resolve(docRef);
            if(xmlStream == null)
                return answer;

            byte[] xmlData = xmlStream.data.toByteArray();
            answer = new String(xmlData);
            metadataCache = answer;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("Cannot get document metadata");
        }

        return answer;
    }

    /**
     * Returns the cached encryptDict when it is set. Otherwise it reads /Encrypt from the trailer,
     * as a reference to resolve or as a direct dictionary. Returns null when the entry is absent
     * or unreadable.
     */
    public PdfDictionaryBase getEncryptDictionary()
    {
        if(encryptDict != null)
            return encryptDict;

        PdfDictionaryBase answer = null;
        try
        {
            PdfObject docEncrypt = reader.trailer.get("Encrypt");
            if(docEncrypt == null)
                return answer;

            if(docEncrypt instanceof PdfReference)
                answer = (PdfDictionaryBase) reader.resolve((PdfReference) docEncrypt);
            else
                if(docEncrypt instanceof PdfDictionaryBase)
                    answer = (PdfDictionaryBase) docEncrypt;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("Cannot get document encrypt");
        }

        return answer;
    }


    /**
     * Looks up a key in the font cache configuration. Returns null when the font cache, its config
     * or its property set is missing.
     */
    public String getConfigProperty(String key)
    {
        if(fontCache != null)
            if(fontCache.config != null)
                if(fontCache.config.properties != null)
                    return fontCache.config.properties.getProperty(key);

        return null;
    }


    /**
     * An /ID already in the trailer is reused (the first element of an array), so rewriting keeps
     * the file identifier. Otherwise the seed is the melvatro.document.id system property, then the
     * configuration property of that name, and only if both are empty a mix of free memory and the
     * current time. The MD5 digest is 16 bytes, written as 32 hex digits in the trailer. Returns
     * null if MD5 is unavailable.
     */
    public byte[] computeFileId()
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch(Exception x)
        {
            return null;
        }

        PdfBaseObject existingId = reader.trailer == null ? null : reader.trailer.get("ID");

        byte[] id;
        if(existingId != null)
        {
            PdfString str;
            if(existingId.getType() == 9)
                str = (PdfString)((PdfArray)existingId).get(0);
            else
                str = (PdfString)existingId;

            id = str.getRawBytes();
        }
        else
        {
            String custom = null;
            try
            {
                custom = System.getProperty("melvatro.document.id");
            }
            catch(Throwable th)
            {
            }

            if(custom == null || custom.length() == 0)
                custom = getConfigProperty("melvatro.document.id");

            if(custom == null || custom.length() == 0)
            {
                long ts = System.currentTimeMillis();
                long mem = Runtime.getRuntime().freeMemory();
                custom = mem+"320202"+ts;
            }

            id = md.digest(custom.getBytes());
        }
        return id;        
    }

    /**
     * Returns the zero-based page from the cached page list, or null when the index is out of
     * range. The first call indexes the pages.
     */
    public PdfPage getPageObject(int page)
    {
        PdfPage answer = null;
        if(page < 0)
            return answer;

        if(page >= countPages())
            return answer;

        return (PdfPage)pageList.get(page);
    }

    /**
     * Returns the /Parent of a zero-based page only when its /Type is /Page or /Pages, and null
     * otherwise. A negative index gives null.
     */
    public PdfDictionaryBase getPageParent(int page) throws PdfParseException
    {
        PdfDictionaryBase answer = null;
        if(page < 0)
            return answer;

        PdfPage pageObject = getPageObject(page);
        PdfReference parentRef = (PdfReference) pageObject.get("Parent");
        if(parentRef == null)
            return answer;

        PdfDictionaryBase parentObject = (PdfDictionaryBase) reader.resolve(parentRef);
        if(parentObject == null)
            return answer;

        PdfBaseObject parentType = parentObject.get("Type");
        if(parentType != null)
        {
            String type = parentType.toString();
            if("/Page".equals(type) || "/Pages".equals(type))
                answer = parentObject;
        }

        return answer;
    }


    /**
     * Same check as getPageParent, but starting from a page dictionary instead of an index. A null
     * page gives null.
     */
    public PdfDictionaryBase getPageParentOf(PdfDictionaryBase page) throws PdfParseException
    {
        PdfDictionaryBase answer = null;
        if(page == null)
            return answer;

        PdfReference parentRef = (PdfReference) page.get("Parent");
        if(parentRef == null)
            return answer;
        PdfDictionaryBase parentObject = (PdfDictionaryBase) reader.resolve(parentRef);
        if(parentObject == null)
            return answer;

        PdfBaseObject parentType = parentObject.get("Type");
        if(parentType != null)
        {
            String type = parentType.toString();
            if("/Page".equals(type) || "/Pages".equals(type))
                answer = parentObject;
        }

        return answer;
    }


    /**
     * Returns the page's content as text, or null when the index is out of range.
     */
    public String getPageContent(int page) throws PdfParseException
    {
        PdfPage pageObject = getPageObject(page);
        if(pageObject == null)
            return null;

        return pageObject.getContentText();
    }

    /**
     * Builds pageList once from the root's /Kids. Direct /Page kids are added, /Pages kids
     * contribute their collectPages result, and other kids are ignored. Later calls return the
     * cached size. An early return of 0 leaves an empty list in place, so later calls also return
     * 0. On an error the warning is logged and 0 is returned.
     */
    public int countPages()
    {
        if(pageList != null)
            return pageList.size();

        pageList = new ArrayList();

        try
        {
            PdfDictionaryBase catalog = getRootDictionary();
            PdfReference kidsRef = (PdfReference)catalog.get("Pages");
            if(kidsRef == null)
                return 0;

            PdfDictionaryBase pages = (PdfDictionaryBase)reader.resolve(kidsRef);
            if(pages == null)
                return 0;

            PdfArray kids = (PdfArray)reader.resolve(pages.get("Kids"));
            if(kids == null)
                return 0;


            PdfReference kidRef;
            for(int i = 0; i < kids.size(); i++)
            {
                kidRef = (PdfReference)kids.get(i);
                PdfDictionaryBase kid = (PdfDictionaryBase)reader.resolve(kidRef);
                PdfBaseObject type = kid.get("Type");

                if(type != null && "/Page".equals(type.toString()))
                    pageList.add(kid);

                if(type != null && "/Pages".equals(type.toString()))
                    pageList.addAll(kid.collectPages());
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("Cannot index PDF document pages");
            return 0;
        }

        return pageList.size();
    }

    /**
     * Calls markUsed on every indexed page, indexing the pages first if needed.
     */
    public void markPagesUsed()
    {
        if(pageList == null)
            countPages();

        PdfPage page;

        for(int ip = 0; ip < pageList.size(); ip++)
        {
            page = (PdfPage)pageList.get(ip);
            page.markUsed();
        }
    }



    /**
     * Reads both streams fully and opens both documents with the same password. The second is
     * loaded with the first's highest object number as its offset. Both are then written as one
     * unencrypted document with isOverlayFirst true, and out is closed.
     */
    public static void mergeDocuments(InputStream in1, InputStream in2, OutputStream out, String password) throws Exception
    {
        byte[] b1 = PdfLog.readAll(in1);
        byte[] b2 = PdfLog.readAll(in2);

        PdfContext d1 = new PdfContext(b1, password, null);
        d1.load(false);

        PdfContext d2 = new PdfContext(b2, password, null);
        d2.load(d1.getReparseCount(), false);

        d1.writeTo(out, d2, true, null, -1);
        out.close();
    }



    /**
     * Returns true when the string was recorded before. Otherwise it records the string and
     * returns false.
     */
    public boolean markKeySeen(String contents)
    {
        if(seenKeys.contains(contents))
            return true;

        seenKeys.add(contents);

        return false;
    }



    public PdfBaseObject countKidPages(PdfDictionary doc,int pageRef)
    {
        PdfBaseObject answer = null;
        try
        {
            PdfArray kids = (PdfArray)doc.get("Kids");
            if(kids == null)
                return answer;

            int pageTotal = 0;
            PdfDictionaryBase kid;
            for(int i = 0; i < kids.size(); i++)
            {

                PdfReference kidRef = (PdfReference)kids.get(i);
                kid = (PdfDictionaryBase)reader.resolve(kidRef);
                PdfName type = (PdfName) kid.get("Type");

                if("Page".equals(type.getName()))
                    pageTotal++;
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            PdfLog.warn("Cannot get number of pages of merged document");
        }



        return answer;
    }


    /**
     * Key used for cycle checks: object number and generation for indirect objects, the object
     * itself otherwise. Example: object 12 with generation 0 gives "12 0".
     */
    private static Object nodeKey(PdfDictionaryBase node)
    {
        if(node.ref != null)
            return node.ref.number + " " + node.ref.generation;
        return node;
    }

    /**
     * Starts the outline prune with an empty visited set.
     */
    private PdfReference.RefPair pruneOutline(PdfDictionaryBase firstNode, List removedDestinations, PdfReference removedRef) throws PdfParseException
    {
        return pruneOutline(firstNode, removedDestinations, removedRef, new HashSet());
    }

    /**
     * Walks one sibling chain. It removes items whose /Dest array starts with removedRef or whose
     * /Dest is one of removedDestinations, and recurses into children otherwise. Returns
     * references to the chain's surviving first and last items. Returns null when the chain ends
     * up empty, or when the first item was already visited. Items without /Dest are kept.
     */
    private PdfReference.RefPair pruneOutline(PdfDictionaryBase firstNode, List removedDestinations, PdfReference removedRef, Set visited) throws PdfParseException
    {
        PdfDictionaryBase thisNode = firstNode;
        PdfDictionaryBase prevNode;
        PdfDictionaryBase nextNode;
        PdfDictionaryBase lastNode = null;

        PdfBaseObject dest;

        do
        {
            if(!visited.add(nodeKey(thisNode)))
            {
                if(lastNode == null)
                    return null;
                break;
            }

            PdfObject next = reader.resolve(thisNode.get("Next"));
            if(!(next instanceof PdfDictionaryBase))
                next = null;
            nextNode = (PdfDictionaryBase) next;

            dest = thisNode.get("Dest");

            if(dest != null && ((dest.getType() == 9) && removedRef.equals(((PdfArray) dest).get(0))
               || ( (removedDestinations != null)  && removedDestinations.contains(dest))))
            {
                PdfObject prev = reader.resolve(thisNode.get("Prev"));
                // An item with neither neighbour empties the chain. Removing the first item makes
                // the next item the chain's start; removing the last item ends the walk with the
                // previous item as the end.
                if(prev == null && nextNode == null)
                    return null;

                if(prev instanceof PdfDictionaryBase || prev == null)
                {
                    prevNode = (PdfDictionaryBase) prev;
                    if(nextNode != null && prevNode != null)
                    {
                        nextNode.put("Prev", thisNode.get("Prev"));
                        prevNode.put("Next", thisNode.get("Next"));
                    }
                    else if(nextNode != null && prevNode == null)
                    {
                        nextNode.remove("Prev");
                        firstNode = nextNode;
                    }
                    else if(nextNode == null && prevNode != null)
                    {
                        prevNode.remove("Next");
                        lastNode = prevNode;
                        break;
                    }
                }
            }
            else        // search children if they exist
            {
                PdfObject child = reader.resolve(thisNode.get("First"));
                if(child instanceof PdfDictionaryBase)
                {
                    PdfDictionaryBase tempNode = (PdfDictionaryBase) child;
                    if(tempNode != null)
                    {
                        PdfReference.RefPair answer = pruneOutline(tempNode, removedDestinations,removedRef, visited);
                        if(answer == null)
                        {
                            thisNode.remove("First");
                            thisNode.remove("Last");
                        }
                        else
                        {
                            thisNode.put("First", answer.first);
                            thisNode.put("Last", answer.last);
                        }
                    }
                }
            }

            lastNode = thisNode;
            thisNode = nextNode;
        } while(thisNode != null);


        // The returned references are built fresh from the reader for the surviving first and last
        // items.
        PdfReference childRef = new PdfReference(reader.getRef(firstNode.ref.number, firstNode.ref.generation),reader);
        PdfReference siblingRef = new PdfReference(reader.getRef(lastNode.ref.number, lastNode.ref.generation), reader);

        return new PdfReference.RefPair(childRef, siblingRef);
    }


    /**
     * Follows /Names, /Dests and /Kids from the catalog, each of which may be a reference, and
     * collects the names whose destinations point at removedRef. Returns an empty list when any
     * step is missing.
     */
    private ArrayList collectNamedDestinations(PdfReference removedRef) throws PdfParseException
    {
        ArrayList removedDestinations = new ArrayList();

        PdfDictionaryBase catalog = getRootDictionary();
        PdfBaseObject names = catalog.get("Names");
        if(names == null)
            return removedDestinations;

        names = names.getType() == 2 ? (PdfBaseObject) reader.resolve(names) : names;
        PdfBaseObject destinations = ((PdfDictionaryBase)names).get("Dests");
        if(destinations == null)
            return removedDestinations;

        destinations =  destinations.getType() == 2 ? (PdfBaseObject) reader.resolve(destinations) : destinations;
        PdfBaseObject kids = ((PdfDictionaryBase) destinations).get("Kids");
        if(kids == null)
            return removedDestinations;
        kids = kids.getType() == 2 ? (PdfBaseObject) reader.resolve(kids) : kids;

        collectDestinationsRec(removedRef, removedDestinations, (PdfArray) kids);

        return removedDestinations;
    }

    private void collectDestinationsRec(PdfReference pageRef, ArrayList removedDestinations, PdfArray kids) throws PdfParseException
    {
        collectDestinationsRec(pageRef, removedDestinations, kids, new HashSet());
    }

    /**
     * Walks a name-tree /Kids array depth first. In each leaf's /Names array, pairs whose value
     * dictionary has a /D array starting with pageRef are removed and their keys collected. The
     * loop runs from the end, two entries per pair, so removals do not shift pairs not yet seen.
     * Example: for [k0 v0 k1 v1] it reads v1 at 3 and k1 at 2, then v0 and k0.
     */
    private void collectDestinationsRec(PdfReference pageRef, ArrayList removedDestinations, PdfArray kids, Set visited) throws PdfParseException
    {
        for (int i = 0; i < kids.size(); i++)
        {
            PdfReference kidRef = (PdfReference)kids.get(i);
            PdfDictionaryBase kid = (PdfDictionaryBase)reader.resolve(kidRef);
            if(!visited.add(nodeKey(kid)))
                continue;
            PdfArray names = (PdfArray)kid.get("Names");
            if(names != null)
            {
                PdfReference kRef;
                PdfString kKey;
                for (int id = names.size()-1; id >= 0; id--)
                {
                    kRef = (PdfReference) names.get(id--);
                    kKey = (PdfString) names.get(id);

                    PdfObject destRef = reader.resolve(kRef);
                    if(destRef instanceof PdfDictionaryBase)
                    {
                        PdfObject dRef = ((PdfArray)((PdfDictionaryBase)destRef).get("D")).get(0);
                        if(((PdfReference)dRef).equals(pageRef))
                        {
                            removedDestinations.add(kKey);
                            names.remove(id+1);
                            names.remove(id);
                        }
                    }
                    else
                        if(destRef instanceof PdfArray)
                    {
                        
                    }
                }

            }

            PdfArray childKids = (PdfArray)kid.get("Kids");
            if(childKids != null)
                collectDestinationsRec(pageRef, removedDestinations, childKids, visited);
        }
    }


    /**
     * Deletes the page with the given one-based number and returns the new page count. Nothing is
     * deleted when the document has one page or the number is out of range; the old count is
     * returned. Example: deletePage(3) in a 5-page document removes list index 2 and returns 4.
     */
    public int deletePage(int pageNo) throws PdfParseException
    {
        int pageCount = countPages();
        if(pageCount == 1 || pageNo <= 0 || pageNo > pageCount)
            return pageCount;

        PdfDictionaryBase catalog = getRootDictionary();
        PdfDictionaryBase outlines = catalog.getDictionary(this, "Outlines");

        PdfPage page = (PdfPage) pageList.get(pageNo-1);
        pageList.remove(pageNo-1);

        PdfReference pageRef = new PdfReference(reader.getRef(page.ref.number, page.ref.generation),reader);
        // Only the /Kids of the page's direct parent is searched for the page.
        PdfReference thisRef = (PdfReference)page.get("Parent");


        PdfDictionaryBase connectionNode =  (PdfDictionaryBase)reader.resolve(thisRef);
        List destinationSet = null;

        boolean thisMarked = false;
        PdfArray kids = (PdfArray) connectionNode.get("Kids");
        int k = 0;
        while(k < kids.size())
        {
            thisRef = (PdfReference) kids.get(k);

            if(!thisRef.equals(pageRef))
            {
                k++;
                continue;
            }

            kids.remove(k);
            page.put("Deleted", new PdfString("Aga"));
            thisMarked = true;

            // Outline items and named destinations that point to the page are removed, but only
            // when the document has outlines.
            if(outlines != null)
            {
                destinationSet = collectNamedDestinations(pageRef);


                PdfReference outlineRef = (PdfReference)outlines.get("First");
                PdfDictionaryBase outlineNode = (PdfDictionaryBase)reader.resolve(outlineRef);

                if(outlineNode != null)
                {
                    PdfReference.RefPair refPair = pruneOutline(outlineNode, destinationSet, pageRef);
                    if(refPair == null)
                    {
                        outlines.remove("First");
                        outlines.remove("Last");
                    }
                    else
                    {
                        outlines.put("First", refPair.first);
                        outlines.put("Last", refPair.last);
                    }
                }
            }
            break;
        }

        // /Count is decreased by one on the parent and on each ancestor. The walk stops at a node
        // without /Count, at a missing parent, or at a node seen before.
        if(thisMarked)
        {
            Set visitedParents = new HashSet();
            while(true)
            {
                if(!visitedParents.add(nodeKey(connectionNode)))
                    break;

                PdfInteger ci = (PdfInteger) connectionNode.get("Count");
                if(ci == null)
                    break;

                connectionNode.put("Count", new PdfInteger(ci.value - 1));
                PdfReference upperRef = (PdfReference) connectionNode.get("Parent");
                connectionNode = (PdfDictionaryBase)reader.resolve(upperRef);

                if(connectionNode == null)
                    break;
            }
        }

        // On the remaining pages, link annotations whose /A action targets the deleted page are
        // removed. This covers a referenced destination array that starts with the page, a removed
        // named destination, and a direct array that starts with the page. Each array is walked
        // backward so removals keep the remaining indices valid.
        Iterator iPages = pageList.iterator();

        while(iPages.hasNext())
        {
            PdfPage nextPage = (PdfPage)iPages.next();

            PdfArray annots =  (PdfArray) reader.resolve(nextPage.get("Annots"));
            if(annots != null)
                for(int j = annots.size()-1; j >= 0; j--)
                {
                    PdfReference annotRef = (PdfReference) annots.get(j);
                    PdfDictionaryBase annot = (PdfDictionaryBase) reader.resolve(annotRef);
                    if(annot == null)
                        continue;

                    PdfName annotType = (PdfName) annot.get("Subtype");
                    if (annotType == null || (!"/Link".equals(annotType.toString())))
                        continue;

                    PdfDictionaryBase linkAction = (PdfDictionaryBase)reader.resolve(annot.get("A"));
                    if (linkAction == null)
                        continue;

                    PdfBaseObject actionDestination = linkAction.get("D");
                    if (actionDestination == null)
                        continue;

                    if (actionDestination.getType() == 2)
                    {
                        PdfObject o = reader.resolve(actionDestination);
                        if (o instanceof PdfArray)
                        {
                            PdfArray rDestination = (PdfArray)o;
                            if(rDestination != null)
                            {
                                o = rDestination.get(0);

                                if (o instanceof PdfReference)
                                {
                                    if(pageRef.equals((PdfReference) rDestination.get(0)))
                                        annots.remove(j);

                                }
                            }
                        }

                        if (o instanceof PdfDictionaryBase)
                        {

                        }

                    }
                    else
                    {
                        if(destinationSet != null && destinationSet.contains(actionDestination))
                            annots.remove(j);
                        else if(actionDestination.getType() == 9 && pageRef.equals(((PdfArray) actionDestination).get(0)))
                            annots.remove(j);
                    }
                }
        }


        // The root /Count is set from the page list, which no longer holds the deleted page.
        PdfReference rootRef = (PdfReference)catalog.get("Pages");
        if(rootRef != null)
        {
            PdfDictionaryBase root = (PdfDictionaryBase)reader.resolve(rootRef);
            int newCount = countPages();
            root.put("Count", new PdfInteger(newCount));
            return newCount;
        }
        else
            return countPages();
    }



    /**
     * Maps the given resource names on every page of this document into objectRemappings through
     * PdfPage.mapResources.
     */
    private void mapPageResources(HashSet names, HashMap objectRemappings) throws PdfParseException
    {
        PdfPage page;
        int len = countPages();

        for(int i = 0; i < len; i++)
        {
            page = getPageObject(i);
            page.mapResources(names,objectRemappings);
        }
    }


    /**
     * Gathers resource names from every page and every watermark; the returned set drops
     * duplicates.
     */
    private HashSet collectResourceNames()
    {
        ArrayList names = new ArrayList();
        int len = countPages();

        PdfPage page;
        for(int i = 0; i < len; i++)
        {
            page = getPageObject(i);

            names.addAll(page.getResourceNames());
        }


        
        if(watermarks != null)
        {
            Iterator mIterator =  watermarks.values().iterator();
            while(mIterator.hasNext())
            {
                PdfWatermark icon = (PdfWatermark) mIterator.next();
                names.addAll(icon.getResourceNames());
            }
        }


        return new HashSet(names);
    }



    /**
     * Builds a color-space resource dictionary whose PCSp entry is the array [/Pattern
     * /DeviceRGB]. In trial or evaluation mode it also adds DefaultRGB as a CalRGB space and
     * DefaultGray as a CalGray space, both with gamma 2.2 and one shared white-point array.
     */
    public PdfDictionary createColorSpaceResources(PdfReader reader) 
    {
        PdfDictionary default_color_spaces = new PdfDictionary(reader);

        if(trialMode | evaluationMode)
        {
            PdfArray csp_white = new PdfArray(reader);
            csp_white.add(new PdfReal(0.9505f));
            csp_white.add(new PdfReal(1.0f));
            csp_white.add(new PdfReal(1.089f));

            PdfArray csp_matrix = new PdfArray(reader);
            csp_matrix.add(new PdfReal(0.4124f));
            csp_matrix.add(new PdfReal(0.2126f));
            csp_matrix.add(new PdfReal(0.0193f));
            csp_matrix.add(new PdfReal(0.3576f));
            csp_matrix.add(new PdfReal(0.7152f));
            csp_matrix.add(new PdfReal(0.1192f));
            csp_matrix.add(new PdfReal(0.1805f));
            csp_matrix.add(new PdfReal(0.0722f));
            csp_matrix.add(new PdfReal(0.9505f));

            PdfArray csp_gamma = new PdfArray(reader);
            csp_gamma.add(new PdfReal(2.2f));
            csp_gamma.add(new PdfReal(2.2f));
            csp_gamma.add(new PdfReal(2.2f));

            PdfArray def_cal_rgb = new PdfArray(reader);
            default_color_spaces.set("DefaultRGB", def_cal_rgb);
            def_cal_rgb.add(new PdfName("CalRGB"));

            PdfDictionary def_rgb_data = new PdfDictionary(reader);
            def_rgb_data.set("Matrix", csp_matrix);
            def_rgb_data.set("Gamma", csp_gamma);
            def_rgb_data.set("WhitePoint", csp_white);

            def_cal_rgb.add(def_rgb_data);

            PdfArray def_cal_gray = new PdfArray(reader);
            PdfDictionary def_gray_data =  new PdfDictionary(reader);
            def_gray_data.set("WhitePoint", csp_white);
            def_gray_data.set("Gamma", new PdfReal(2.2f));

            def_cal_gray.add(new PdfName("CalGray"));
            def_cal_gray.add(def_gray_data);

            default_color_spaces.set("DefaultGray", def_cal_gray);
        }

        PdfArray pcsp = new PdfArray(reader);
        default_color_spaces.set("PCSp", pcsp);
        pcsp.add( new PdfName("Pattern") );

        pcsp.add( new PdfName("DeviceRGB") );

        return default_color_spaces;
    }
}
