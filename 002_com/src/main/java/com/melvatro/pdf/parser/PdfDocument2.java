/*
 * Reads an existing PDF from a byte source or builds a new one page by page, and writes the result
 * as a complete PDF file, optionally merged with or stamped by a second document and optionally
 * encrypted. Parsing runs readHeader, readStartXref and the xref sections in that order; the
 * catalog, info and encrypt dictionaries are then taken from the trailer. Building starts in the
 * creation constructor, which makes the catalog and page tree, and continues through newPage,
 * beginPage and endPage against currentPage. Writing gives object numbers to the pending entries
 * of one or both xref tables and writes each object through a CountingOutputStream that records
 * its offset in a shared map; the xref table and trailer are then produced from those offsets. The
 * page list is built once by getPageCount and reused by getPage, the merge writers and removePage.
 */
package com.melvatro.pdf.parser;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.fonts.FontCache;
import com.melvatro.pdf.builder.PageFragment;
import com.melvatro.pdf.builder.PageTree;
import com.melvatro.pdf.builder.PdfPage;
import com.melvatro.pdf.builder.TimestampedDocument;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictBase;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntry;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.pdf.parser.stream.ByteSource;
import com.melvatro.util.Base;
import com.melvatro.util.ColorUtil;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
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

public class PdfDocument2 extends Base {

    /**
     * Watermark text for scalePages, already in PDF literal-string form with its parentheses, so
     * it can be followed directly by the Tj operator.
     */
    private static final String evaluationNotice = "(melvatro evaluation copy. visit http://vendor.example)";
    /**
     * Numbering table shared by every object this document registers; objects become output
     * objects only after registration here and numbering in assignObjectNumbers.
     */
    public XrefTable xrefTable;
    private ByteSource source;
    /**
     * When either flag is set, both writers skip encryption, and buildColorSpaces adds calibrated
     * DefaultRGB and DefaultGray spaces.
     */
    public boolean calibratedRgb, calibratedGray;
    /**
     * When non-null, readStartXref returns the offset just after the first "endobj" instead of the
     * startxref value, and getLinearizedFirstPage reads the first page id from it.
     */
    private LinearizationParams linearization;
    /**
     * Written into the "%PDF-" header of saved output; readHeader replaces it with whatever
     * follows "%PDF-" in the parsed source.
     */
    public String pdfVersion = "1.5";
    /**
     * Built by the creation constructor, or taken from the trailer Root entry by parseFrom;
     * setLanguage, newPage and setInfo write into it.
     */
    public PdfDictBase catalog;
    private PdfDictBase infoDict;
    private PdfDictBase encryptDict;
    public FontCache fontCache;
    public boolean documentFlag;
    /**
     * Scale flag stored by newPage and passed on by beginPageContent.
     */
    protected boolean pageFlag;
    /**
     * Page dictionaries in document order, filled once by getPageCount; getPage, removePage and
     * finishPages all work on this same list.
     */
    private List cachedPages;
    /**
     * Decoded metadata stream kept after the first successful getMetadata call, so later calls
     * skip the catalog lookup.
     */
    public String metadataCache;
    private String producerVersion;
    /**
     * Set only after the xref sections are read without error; parseFrom returns at once while it
     * is true.
     */
    private boolean parsed;
    protected PdfPage currentPage;
    protected HashMap<String, PageFragment> namedContents;
    public boolean dirty;
    /**
     * True only for documents made by the creation constructors; parseFrom does nothing for them
     * and both writers stamp a CreationDate.
     */
    protected boolean creating = false;
    /**
     * Zero-based index handed to each new PdfPage, advanced once per newPage call.
     */
    protected int pageCounter;
    protected String language = "en";
    /**
     * Names recorded by addIfAbsent; lookups use a linear contains, and the list is preallocated
     * with room for 200000 entries.
     */
    private ArrayList registeredNames = new ArrayList(200000);
    /**
     * Content stream of the page made by the latest newPage; the next newPage attaches it to the
     * document if it holds a header or data.
     */
    protected PdfRawStream pageContent;

    /**
     * Wraps the bytes in a ByteSource; parsing still needs a later parse or parseFrom call.
     */
    public PdfDocument2(byte[] bytes, String hyperlinkStyle, String version) throws IOException {
        this(new ByteSource(bytes), hyperlinkStyle, version);
    }

    /**
     * Rejects a source of zero or negative length with an IOException; only the xref table is
     * built here, so the catalog stays null until parsing succeeds.
     */
    public PdfDocument2(ByteSource source, String hyperlinkStyle, String version) throws IOException {
        if (source.length <= 0)
            throw new IOException("stream must have data");

        this.producerVersion = version;
        this.source = source;
        xrefTable = new XrefTable(source, hyperlinkStyle);
    }

    /**
     * Creation mode without a font cache, so the page layout falls back to SinglePage and no
     * configuration properties are available.
     */
    public PdfDocument2(String creatorVersion) {
        this(creatorVersion, null);
    }

    public PdfDocument2(String creatorVersion, FontCache fontCache) {
        this.creating = true;
        // Configuration properties come from the font cache when it has them; otherwise an empty
        // set makes every lookup use its default.
        Properties props = fontCache != null && fontCache.config.properties != null ? fontCache.config.properties : new Properties();
        infoDict = new PdfDictionary(xrefTable);
        catalog = new PdfDictionary(xrefTable);
        // Any layout name outside the six accepted values is replaced by SinglePage, so for
        // example "TwoColumn" becomes SinglePage.
        String pageLayout = props.getProperty("melvatro.document.view.mode", "SinglePage");
        if (!(pageLayout.equals("SinglePage")
                || pageLayout.equals("OneColumn")
                || pageLayout.equals("TwoColumnLeft")
                || pageLayout.equals("TwoColumnRight")
                || pageLayout.equals("TwoPageLeft")
                || pageLayout.equals("TwoPageRight"))) {
            pageLayout = "SinglePage";
        }
        catalog.put("Type", new PdfName("Catalog"));
        catalog.put("PageLayout", new PdfName(pageLayout));
        // Lang starts as the default language field value "en"; setLanguage replaces it later.
        catalog.put("Lang", new PdfString(language));
        this.producerVersion = creatorVersion;
        this.fontCache = fontCache;
        // The table is built after the catalog and info dictionaries exist because it takes both
        // as arguments.
        xrefTable = new XrefTable(this, catalog, infoDict);

        // root of the page tree
        PageTree pages = new PageTree(xrefTable);
        // Registering the page tree gives it an object number; the catalog then points at it
        // through a generation-0 reference, which newPage resolves to add pages.
        xrefTable.registerTempObject(pages);
        catalog.put("Pages", new PdfReference(xrefTable.getReference(pages.entry.objectNum, 0), xrefTable));
    }

    public String getLanguage() {
        return language;
    }

    /**
     * A null language or one equal to the current value leaves the catalog unchanged; otherwise
     * the catalog Lang entry is replaced, so the catalog must already exist.
     */
    public void setLanguage(String language) {
        if (language != null && !this.language.equals(language)) {
            this.language = language;
            catalog.put("Lang", new PdfString(language));
        }
    }

    /**
     * Adds one page to the page tree and makes it current; the caller draws into it through
     * beginPage, beginPageContent and endPage before the next newPage call.
     */
    public PdfPage newPage(PageSize size, PageMargins margins,
                           boolean scale, float scaleFactor, float alpha,
                           float horizontalPadding, float verticalPadding) throws PdfException {
        this.pageFlag = scale;
        // Pages must be a reference; a missing entry or an unresolvable reference raises
        // PdfException before any state changes except the stored scale flag.
        PdfReference pagesRef = (PdfReference) catalog.get("Pages");
        if (pagesRef == null) {
            throw new PdfException("Missing /Pages object reference");
        }
        PageTree pages = (PageTree) xrefTable.resolve(pagesRef);
        if (pages == null) {
            throw new PdfException("Missing /Pages object");
        }
        // The previous page's stream is attached only when it has a header or data, so a page that
        // drew nothing does not add an empty stream.
        if (pageContent != null && (pageContent.header != null || pageContent.data != null)) {
            pageContent.attachTo(this);
        }
        // The post-increment gives the first page index 0, the second 1, and so on.
        PdfPage page = new PdfPage(xrefTable,
                size, margins, scale, scaleFactor,
                alpha, horizontalPadding, verticalPadding,
                pageCounter++, this);
        // Registration comes before addPage so the page already has an object number when the tree
        // records it.
        xrefTable.registerTempObject(page);
        pages.addPage(page);
        currentPage = page;
        // Each page gets its own registered content stream; pageContent is then read back from the
        // page so it tracks the stream the page actually holds.
        PdfRawStream contentStream = new PdfRawStream(xrefTable);
        xrefTable.registerTempObject(contentStream);
        currentPage.setContentStream(contentStream);
        pageContent = currentPage.contentStream;
        return page;
    }

    /**
     * Must follow newPage, since currentPage is used without a null check: the state is saved
     * before clipping to margins so the clip can be undone by a later restore.
     */
    public void beginPage() {
        this.currentPage.saveState();
        this.currentPage.clipToMargins();
        this.currentPage.applyCoordinates(false);
    }

    public void setPageScale(float scale) {
        if (currentPage != null) {
            currentPage.setScale(scale);
        }
    }

    /**
     * Returns quietly when no page exists; the scale flag handed to the page is the one newPage
     * stored, not the second argument.
     */
    public void beginPageContent(boolean clip, boolean newScale) {
        if (currentPage == null) {
            return;
        }
        currentPage.beginContent(clip, pageFlag);
    }


    /**
     * Ends painting on the current page; a call before any newPage does nothing.
     */
    public void endPage() {
        if (currentPage == null) {
            return;
        }
        currentPage.endPaint();
    }

    /**
     * Parses this document from entry offset 0, then parses pdf2 starting at this document's
     * startxref offset as its entry offset.
     */
    public void parseWith(PdfDocument2 pdf2, boolean limitByPage) throws Exception {
        parseFrom(0, false);
        pdf2.parseFrom(getSize(), false);
    }

    public void parse(boolean truncated) throws IOException {
        parseFrom(0, truncated);
    }

    /**
     * Parsing happens at most once, and never for a document in creation mode; readHeader must run
     * first because readStartXref and the xref reader both move the same source position.
     */
    public void parseFrom(int entryOffset, boolean limitByPage) throws IOException {
        if (parsed || creating)
            return;

        readHeader();
        setSize(readStartXref());
        boolean parsedOK = false;
        try {
            // The entry offset and page limit flag are passed straight to the xref reader;
            // parseWith and overlayFiles use the offset to parse a second document after a first.
            xrefTable.readXrefSections(entryOffset, limitByPage);
            parsedOK = true;
        } catch (PdfFatalException x) {
            throw x;
        } catch (Exception x) {
            PdfUtils.warn(x.getMessage());
            x.printStackTrace();
        }

        if (parsedOK) {
            catalog = getCatalog();
            infoDict = getInfoDict();
            // A document without an Info dictionary gets an empty one, so getInfo and setInfo work
            // and the trailer can still name an Info object when writing.
            if (infoDict == null) infoDict = new PdfDictionary(xrefTable);
            // Catalog and info are registered so they receive object numbers and are written on
            // save even when not otherwise reached.
            xrefTable.registerTempObject(catalog);
            xrefTable.registerTempObject(infoDict);
            encryptDict = getEncryptDict();
            parsed = true;
        }
    }

    /**
     * Returns the named box of a page as four floats, searching the page and then its ancestors
     * through Parent, since page boxes may be inherited; unknown box names give null.
     */
    public float[] getBox(int pageIndex, String boxName) throws PdfException, IOException {
        String[] box_names = new String[]{
                "ArtBox",
                "BleedBox",
                "TrimBox",
                "MediaBox",
                "CropBox",
                "BBox"};

        float[] boxRect = null;

        // The name check ignores case, and the array is allocated only to mark that a known name
        // was given.
        for (String box_name : box_names) {
            if (box_name.equalsIgnoreCase(boxName)) {
                boxRect = new float[4];
                break;
            }
        }

        if (boxRect == null) {
            return null;
        }

        PdfDictBase pageObject = getPage(pageIndex);
        PdfEntry boxObject = null;
        if (pageObject != null) {
            boxObject = pageObject.lookup(boxName);
            // Walks up the Parent chain until a node has the box; for example, a page without
            // MediaBox under a Pages node holding [0 0 612 792] yields {0, 0, 612, 792}.
            while (boxObject == null) {
                pageObject = getParentNode(pageObject);
                if (pageObject == null) {
                    boxRect = null;
                    break;
                }
                boxObject = pageObject.lookup(boxName);
            }
            // A box that is not an array of numbers, or no ancestor having the box, gives null
            // rather than a partly filled array.
            if (boxRect == null || !(boxObject instanceof PdfArray) || !((PdfArray) boxObject).isNumericArray()) {
                return null;
            }
            boxRect[0] = ((PdfNumber) ((PdfArray) boxObject).get(0)).floatValue();
            boxRect[1] = ((PdfNumber) ((PdfArray) boxObject).get(1)).floatValue();
            boxRect[2] = ((PdfNumber) ((PdfArray) boxObject).get(2)).floatValue();
            boxRect[3] = ((PdfNumber) ((PdfArray) boxObject).get(3)).floatValue();
            return boxRect;
        }
        // When the index has no page, the four-element array of zeros allocated for a known name
        // is returned.
        return boxRect;
    }

    public void save(OutputStream stream) throws IOException {
        // Permissions of -1 and a null password leave encryption off, since writeDocument only
        // encrypts for a password or positive permissions.
        writeDocument(stream, null, false, null, -1);
    }

    public void saveEncrypted(OutputStream stream, String password, int permissions) throws IOException {
        // Positive permissions with a null password still encrypt, and writeDocument treats the
        // password "empty" as null.
        writeDocument(stream, null, false, password, permissions);
    }

    /**
     * Stamps pages of the overlay document onto the selected pages of this one, instead of
     * appending them: each overlay page becomes a single content stream with renamed resources,
     * which is then referenced from the Contents and resources of the pages it covers. Objects of
     * both tables are written to one output, followed by an xref table that fills gaps with free
     * entries, and the trailer.
     */
    public void writeWithOverlay(OutputStream out, PdfDocument2 overlay, boolean[] selectedPages, int alpha,
                                 boolean doneUnderlay, String password, int permissions) throws IOException {
        if (overlay == null) throw new IOException("Runtime Error: a document to overlay is missing");
        PdfEncryption.CryptState crypt = null;
        byte id[] = getDocumentId();
        PdfDictBase d = null;
        // The flag is a constant true, so encryption here uses algorithm 2 with a 128-bit key; the
        // 40-bit branch is never taken.
        boolean useAESforEncryption = true;
        // Encryption is set up only for a non-null password and only when neither calibrated color
        // flag is set; the dictionary is registered so it gets an object number.
        if (password != null && !(calibratedRgb | calibratedGray)) {
            int algorithm = 2;
            int keyLength = 128;
            if (!useAESforEncryption) {
                algorithm = 1;
                keyLength = 40;
            }
            d = new PdfDictionary(xrefTable);
            xrefTable.registerTempObject(d);
            xrefTable.encryptor = new PdfEncryption.EncryptionHandler(d, id, password, permissions, algorithm, keyLength);
        }
        if (creating) {
            setCreationDate();
        }
        String saveUri = "";
        // Numeric addition runs before the string concatenation and the first seven characters are
        // then dropped: 1234567890123 ms plus 500 gives "1234567890623-", which becomes "890623-".
        // The tag prefixes every overlay resource name so it cannot clash with this document's
        // names.
        String rTag = (System.currentTimeMillis() + 500 + "-").substring(7);
        boolean addUri = true;

        setInfo("Producer", "MELVATRO " + producerVersion);
        // The counting wrapper supplies the byte positions that obj.write records in objNumbers
        // and that the xref table later needs.
        OutputStream stream = new CountingOutputStream(out);
        // Maps each written object number to its byte offset; write calls fill it and the xref and
        // trailer are built only from it.
        HashMap objNumbers = new HashMap();
        try {
            // The header line carries the version from getPdfVersion, followed by a comment line
            // made of the fixed bytes in b2.
            byte[] b = ("%PDF-" + getPdfVersion() + "\n%").getBytes("ISO8859_1");
            byte[] b2 = new byte[]{(byte) 199, (byte) 229, (byte) 244, (byte) 229, (byte) 240, 10};
            stream.write(b, 0, b.length);
            stream.write(b2, 0, b2.length);
        } catch (UnsupportedEncodingException x) {
            // can happen
        }
        // Shared by every assignNumbers call in this method, so numbering done for one object is
        // seen by the later ones.
        HashMap supOffsets = new HashMap();
        // Resource objects used by this document's pages and named fragments are gathered first,
        // so the overlay numbers its page objects against that set.
        HashSet pageLookup = collectResourceObjects();
        if (pageLookup.size() > 0) {
            overlay.assignAllPageObjects(pageLookup, supOffsets);
        }
        try {
            // Copies the URI Base of the overlay catalog when this document has none: the whole
            // URI dictionary is taken if this catalog lacks one, otherwise only Base is copied.
            // Any failure here is logged and the write goes on.
            PdfDictBase dcat = getCatalog();
            PdfDictBase scat = overlay.getCatalog();
            PdfEntry ddRef = dcat.get("URI");
            PdfDictBase dd = (PdfDictBase) dcat.owner.resolve(ddRef);
            PdfEntry sdRef = scat.get("URI");
            PdfDictBase sd = (PdfDictBase) scat.owner.resolve(sdRef);
            PdfString uri1 = null, uri2 = null;
            if (dd != null) {
                uri1 = (PdfString) dd.get("Base");
            }
            if (sd != null) {
                uri2 = (PdfString) sd.get("Base");
                if (uri1 == null && uri2 != null) {
                    if (dd == null) {
                        dcat.put("URI", sd);
                    } else {
                        dd.put("Base", uri2);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PdfUtils.log("Cannot get number of pages of merged document");
        }
        try {
            // The overlay page count sizes every per-page array below; the call for this document
            // only makes sure its page list is built.
            int totalSrc = overlay.getPageCount();
            if (this.cachedPages == null) getPageCount();
            PdfDictionary[] resources = new PdfDictionary[totalSrc];
            PdfDictionary[] fonts = new PdfDictionary[totalSrc];
            PdfDictionary[] xobjects = new PdfDictionary[totalSrc];
            PdfDictionary[] shadings = new PdfDictionary[totalSrc];
            PdfDictionary[] extGStates = new PdfDictionary[totalSrc];
            PdfDictionary[] patterns = new PdfDictionary[totalSrc];
            PdfDictionary[] colorSpaces = new PdfDictionary[totalSrc];
            PdfArray[] annots = new PdfArray[totalSrc];
            PdfReference customQStartData = null, customQEndData = null;

            // Unless the overlay is drawn underneath, two tiny streams holding q and Q are made so
            // this page's own content can be wrapped and the overlay drawn after it with the
            // graphics state restored.
            if (!doneUnderlay) {
                PdfRawStream customQStart = new PdfRawStream(overlay.xrefTable, true);
                overlay.xrefTable.registerTempObject(customQStart);
                customQStart.data = "q\n".getBytes();
                customQStartData = new PdfReference(customQStart.entry, overlay.xrefTable);
                PdfRawStream customQEnd = new PdfRawStream(overlay.xrefTable, true);
                overlay.xrefTable.registerTempObject(customQEnd);
                customQEnd.data = "Q\n".getBytes();
                customQEndData = new PdfReference(customQEnd.entry, overlay.xrefTable);
            }

            String fixedData[] = new String[totalSrc];
            PdfRawStream contentRaw[] = new PdfRawStream[totalSrc];
            PdfReference contentRef[] = new PdfReference[totalSrc];
            // First pass, once per overlay page: builds a stand-alone content stream and a set of
            // renamed resource dictionaries that the second pass merges into target pages.
            for (int i = 0; i < totalSrc; i++) {
                PdfPage page = overlay.getPage(i);
                if (page == null) {
                    throw new IOException("Runtime Error: overlay data structure is inconsistent");
                }
                // Each resource sub-dictionary is resolved so references become dictionaries; a
                // page with no Resources gets an empty dictionary so renamed entries have
                // somewhere to go.
                resources[i] = (PdfDictionary) page.lookup("Resources");
                if (resources[i] != null) {
                    PdfEntry entry = resources[i].get("Font");
                    fonts[i] = (PdfDictionary) page.owner.resolve(entry);
                    entry = resources[i].get("XObject");
                    xobjects[i] = (PdfDictionary) page.owner.resolve(entry);
                    entry = resources[i].get("ExtGState");
                    extGStates[i] = (PdfDictionary) page.owner.resolve(entry);
                    entry = resources[i].get("Shading");
                    shadings[i] = (PdfDictionary) page.owner.resolve(entry);
                    entry = resources[i].get("Pattern");
                    patterns[i] = (PdfDictionary) page.owner.resolve(entry);
                    entry = resources[i].get("ColorSpace");
                    colorSpaces[i] = (PdfDictionary) page.owner.resolve(entry);
                } else {
                    resources[i] = new PdfDictionary(overlay.xrefTable);
                    page.putObject("Resources", resources[i]);
                }
                // Annots is resolved to its array, or null when the page has none.
                PdfEntry entry = page.get("Annots");
                annots[i] = (PdfArray) page.owner.resolve(entry);

                fixedData[i] = page.getContentText();
                String gsprefix1 = "";
                String gsprefix2 = "";
                // For an alpha below 255 the overlay is made translucent: the page gets a
                // transparency group, and two graphics states set CA and ca to alpha/255 and back
                // to 1; for example alpha 128 gives about 0.502.
                if (alpha < 255) {
                    if (extGStates[i] == null) {
                        extGStates[i] = new PdfDictionary(overlay.xrefTable);
                        resources[i].putObject("ExtGState", extGStates[i]);
                    }
                    PdfEntry group = page.get("Group");
                    PdfDictionary d3 = (PdfDictionary) page.owner.resolve(group);
                    if (d3 == null) {
                        d3 = new PdfDictionary(overlay.xrefTable);
                        d3.putObject("Type", new PdfName("Group"));
                        d3.putObject("CS", new PdfName("DeviceRGB"));
                        page.putObject("Group", d3);
                    }
                    // The group entries are set even on an existing group dictionary, overriding
                    // its I, K and S values.
                    d3.putObject("I", new PdfBoolean(false));
                    d3.putObject("K", new PdfBoolean(false));
                    d3.putObject("S", new PdfName("Transparency"));
                    PdfDictionary d1 = new PdfDictionary(overlay.xrefTable);
                    PdfReal r = new PdfReal((float) alpha / 255f);
                    d1.putObject("CA", r);
                    d1.putObject("ca", r);
                    overlay.xrefTable.registerTempObject(d1);
                    PdfReference ref = new PdfReference(d1.entry, overlay.xrefTable);
                    ref.assignNumbers(supOffsets);

                    PdfDictionary d2 = new PdfDictionary(overlay.xrefTable);
                    r = new PdfReal(1f);
                    d2.putObject("CA", r);
                    d2.putObject("ca", r);
                    overlay.xrefTable.registerTempObject(d2);
                    PdfReference ref2 = new PdfReference(d2.entry, overlay.xrefTable);
                    ref2.assignNumbers(supOffsets);

                    String gs1 = "Overlay-Set";
                    String gs2 = "Overlay-Reset";
                    extGStates[i].putObject(gs1, ref);
                    extGStates[i].putObject(gs2, ref2);
                    // The content names the states with the tag already added, because
                    // renameResources below re-keys the ExtGState entries to tag plus name, so
                    // both ends match.
                    gsprefix1 = "/" + rTag + gs1;
                    gsprefix2 = "/" + rTag + gs2;
                    fixedData[i] = gsprefix1 + " gs\n" + fixedData[i] + "\n" + gsprefix2 + " gs\n";
                }
                // The translation uses the CropBox of this document's first page: a box of [10 20
                // 600 800] wraps the content in "q 1 0 0 1 10.0 20.0 cm ... Q". Without a box the
                // content is wrapped in q and Q only when drawn underneath.
                float[] cropBox = getBox(0, "CropBox");
                if (cropBox != null) {
                    fixedData[i] = "q\n1 0 0 1 " + cropBox[0] + " " + cropBox[1] + " cm\n" + fixedData[i] + "\nQ";
                } else {
                    if (doneUnderlay) {
                        fixedData[i] = "q\n" + fixedData[i] + "\nQ";
                    }
                }
                // The new stream belongs to the overlay table and is numbered now, so later
                // references to it from this document's pages resolve to a fixed number.
                contentRaw[i] = new PdfRawStream(overlay.xrefTable, true);
                overlay.xrefTable.registerTempObject(contentRaw[i]);
                contentRef[i] = new PdfReference(contentRaw[i].entry, overlay.xrefTable);
                contentRef[i].assignNumbers(supOffsets);
                page.putObject("Contents", contentRef[i]);
                // Each resource category is replaced by a renamed copy and the content text
                // rewritten to match; with tag "890623-", "/F1 12 Tf" becomes "/890623-F1 12 Tf".
                // Unlike the other categories, ColorSpace is later merged with false as the second
                // argument.
                if (fonts[i] != null) {
                    PdfDictionary fLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, fonts[i], fixedData[i], fLookup);
                    resources[i].putObject("Font", fLookup);
                    fonts[i] = fLookup;
                }
                if (xobjects[i] != null) {
                    PdfDictionary xLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, xobjects[i], fixedData[i], xLookup);
                    resources[i].putObject("XObject", xLookup);
                    xobjects[i] = xLookup;
                }
                if (shadings[i] != null) {
                    PdfDictionary sLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, shadings[i], fixedData[i], sLookup);
                    resources[i].putObject("Shading", sLookup);
                    shadings[i] = sLookup;
                }
                if (extGStates[i] != null) {
                    PdfDictionary eLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, extGStates[i], fixedData[i], eLookup);
                    resources[i].putObject("ExtGState", eLookup);
                    extGStates[i] = eLookup;
                }
                if (patterns[i] != null) {
                    PdfDictionary eLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, patterns[i], fixedData[i], eLookup);
                    resources[i].putObject("Pattern", eLookup);
                    patterns[i] = eLookup;
                }
                if (colorSpaces[i] != null) {
                    PdfDictionary cLookup = new PdfDictionary(overlay.xrefTable);
                    fixedData[i] = renameResources(rTag, supOffsets, colorSpaces[i], fixedData[i], cLookup);
                    resources[i].putObject("ColorSpace", cLookup);
                    colorSpaces[i] = cLookup;
                }

                // Only annotations that are references to dictionaries with Subtype /Link are
                // kept; here type 2 is a reference and 10 a dictionary, as the casts show.
                if (annots[i] != null) {
                    PdfArray newAnnots = new PdfArray(overlay.xrefTable);
                    for (PdfObject annot : (List<PdfObject>) annots[i].elements) {
                        if (annot.getType() == 2) {
                            PdfEntry obj = (PdfEntry) overlay.xrefTable.dereference((PdfReference) annot);
                            if (obj.getType() == 10) {
                                PdfEntry subtype = ((PdfDictionary) obj).get("Subtype");
                                if (subtype != null && "/Link".equals(subtype.toString())) {
                                    newAnnots.add(annot);
                                }
                            }
                        }
                    }
                    newAnnots.assignNumbers(supOffsets);
                    page.putObject("Annots", newAnnots);
                    annots[i] = newAnnots;
                }
                // The bytes are set last so they include the transparency wrapping, the
                // translation and every rename.
                contentRaw[i].data = fixedData[i].getBytes();
            }
            // n counts only selected pages, so overlay pages repeat in turn: with two overlay
            // pages and selected pages 0, 2 and 3 they get overlay pages 0, 1 and 0. selectedPages
            // must have an entry for every page of this document.
            int n = 0;
            if (totalSrc > 0) {
                for (int i = 0; i < getPageCount(); i++) {
                    if (!selectedPages[i]) {
                        continue;
                    }
                    int oIndex = n % totalSrc;
                    PdfPage page = getPage(i);
                    // Second pass: the renamed resources and link annotations of the chosen
                    // overlay page are merged into the target page, creating any missing
                    // sub-dictionary first.
                    PdfDictionary dolbResources = (PdfDictionary) page.lookup("Resources");
                    if (dolbResources == null) {
                        dolbResources = new PdfDictionary(this.xrefTable);
                        page.putObject("Resources", dolbResources);
                    }
                    if (fonts[oIndex] != null && !fonts[oIndex].isEmpty()) {
                        PdfDictionary rFont = getDictionary(dolbResources, "Font");
                        if (rFont == null) {
                            rFont = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("Font", rFont);
                        }
                        rFont.mergeFrom(fonts[oIndex], true);
                    }
                    if (xobjects[oIndex] != null && !xobjects[oIndex].isEmpty()) {
                        PdfDictionary rXobjects = getDictionary(dolbResources, "XObject");
                        if (rXobjects == null) {
                            rXobjects = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("XObject", rXobjects);
                        }
                        rXobjects.mergeFrom(xobjects[oIndex], true);
                    }
                    if (shadings[oIndex] != null && !shadings[oIndex].isEmpty()) {
                        PdfDictionary rShadings = getDictionary(dolbResources, "Shading");
                        if (rShadings == null) {
                            rShadings = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("Shading", rShadings);
                        }
                        rShadings.mergeFrom(shadings[oIndex], true);
                    }
                    if (extGStates[oIndex] != null && !extGStates[oIndex].isEmpty()) {
                        PdfDictionary rGstates = getDictionary(dolbResources, "ExtGState");
                        if (rGstates == null) {
                            rGstates = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("ExtGState", rGstates);
                        }
                        rGstates.mergeFrom(extGStates[oIndex], true);
                    }
                    if (patterns[oIndex] != null && !patterns[oIndex].isEmpty()) {
                        PdfDictionary rPatterns = getDictionary(dolbResources, "Pattern");
                        if (rPatterns == null) {
                            rPatterns = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("Pattern", rPatterns);
                        }
                        rPatterns.mergeFrom(patterns[oIndex], true);
                    }
                    if (colorSpaces[oIndex] != null && !colorSpaces[oIndex].isEmpty()) {
                        PdfDictionary rColorSpaces = getDictionary(dolbResources, "ColorSpace");
                        if (rColorSpaces == null) {
                            rColorSpaces = new PdfDictionary(this.xrefTable);
                            dolbResources.putObject("ColorSpace", rColorSpaces);
                        }
                        rColorSpaces.mergeFrom(colorSpaces[oIndex], false);
                    }

                    if (annots[oIndex] != null && annots[oIndex].size() > 0) {
                        PdfArray a = getArray(page, "Annots");
                        if (a == null) {
                            a = new PdfArray(this.xrefTable);
                            page.putObject("Annots", a);
                        }
                        a.addAll(annots[oIndex]);
                    }

                    if (alpha < 255) {
                        PdfDictionary d3 = getDictionary(dolbResources, "Group");
                        if (d3 == null) {
                            d3 = new PdfDictionary(overlay.xrefTable);
                            d3.putObject("Type", new PdfName("Group"));
                            d3.putObject("CS", new PdfName("DeviceRGB"));
                            page.putObject("Group", d3);
                        }
                        d3.putObject("I", new PdfBoolean(false));
                        d3.putObject("K", new PdfBoolean(false));
                        d3.putObject("S", new PdfName("Transparency"));
                    }

                    // A reference to a stream (type 11) is replaced by a new array holding that
                    // reference; a reference to an array (type 9) is used as the array itself. The
                    // result is then used as an array.
                    PdfEntry entry = page.get("Contents");
                    if (entry == null) {
                        return;
                    }
                    switch (entry.getType()) {
                        case 2: {
                            PdfEntry contents = page.lookup("Contents");
                            if (contents.getType() == 11) {
                                PdfArray array = new PdfArray(contents.owner);
                                array.add(entry);
                                page.put("Contents", array);
                                entry = array;
                            }
                            if (contents.getType() == 9) {
                                entry = contents;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // When drawn underneath, the overlay stream goes to position 0 of the Contents
                    // array; otherwise q goes to position 0 and Q plus the overlay stream are
                    // appended, so the page's own content is drawn first inside q and Q.
                    if (doneUnderlay) {
                        ((PdfArray) entry).set(0, contentRef[oIndex]);
                    } else {
                        ((PdfArray) entry).set(0, customQStartData);
                        ((PdfArray) entry).add(customQEndData);
                        ((PdfArray) entry).add(contentRef[oIndex]);
                    }
                    n++;
                }
            }
        } catch (PdfException x) {
            // a PDF structure error goes to the caller as is
            throw x;
        } catch (Exception x) {
            x.printStackTrace();
            throw new IOException("Cannot build overlay pages", x);
        }
        // This document is numbered from 1 including its catalog and info; the overlay continues
        // from the next free number without its own catalog, info or any /Catalog dictionary,
        // since only one Root may be written.
        overlay.assignObjectNumbers(assignObjectNumbers(1, supOffsets, true), supOffsets, false);
        finishPages();

        // Objects are written in key order of a sorted copy of the cache; an entry that no longer
        // resolves is marked not pending and left out of the output.
        for (Iterator iter = new TreeMap(xrefTable.referenceCache).entrySet().iterator();
             iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            XrefEntry ref = (XrefEntry) entry.getValue();
            if (!ref.pending) {
                continue;
            }
            PdfEntry obj = (PdfEntry) xrefTable.resolveReference(ref, false);
            if (obj == null) {
                ref.pending = false;
                continue;
            }
            // With an empty prefix and addUri true, prefixDestinations leaves the object unchanged
            // here.
            prefixDestinations(saveUri, obj, addUri);
            obj.write((CountingOutputStream) stream, this, objNumbers, crypt);
        }
        // Overlay objects are encrypted with the same handler, and the overlay catalog is marked
        // not pending so it is never written.
        overlay.xrefTable.encryptor = xrefTable.encryptor;
        overlay.catalog.entry.pending = false;
        for (Iterator iter = new TreeMap(overlay.xrefTable.referenceCache).entrySet().iterator();
             iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            XrefEntry ref = (XrefEntry) entry.getValue();
            if (!ref.pending) {
                continue;
            }
            PdfEntry obj = (PdfEntry) overlay.xrefTable.resolveReference(ref, false);
            // Only overlay objects that received a number are written, which leaves out the
            // overlay catalog and info.
            if (obj != null && obj.entry != null && obj.entry.assignedNumber > 0)
                obj.write((CountingOutputStream) stream, overlay, objNumbers, crypt);
        }
        // The encryptor is cleared before the encryption dictionary is written, so its own entries
        // are written unencrypted.
        if (d != null) {
            xrefTable.encryptor = null;
            d.write((CountingOutputStream) stream, this, objNumbers, null);
        }

        // The xref table starts at the current byte count, and startxref in the trailer points at
        // this position.
        long xrefPosition = ((CountingOutputStream) stream).position();
        // The highest written object number plus one gives the entry count: written numbers 1 to 5
        // and 8 give a header of "0 9".
        Set set = (new TreeMap(objNumbers)).entrySet();

        Object[] list = set.toArray();
        Map.Entry e = (Map.Entry) list[list.length - 1];
        stream.write(("xref\n0 " + (((Integer) e.getKey()).intValue() + 1) + "\n").getBytes());
        // Object 0 is the fixed head entry of the free list.
        stream.write("0000000000 65535 f \n".getBytes());
        int next2 = 1;
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            e = (Map.Entry) iter.next();
            Integer objNo = (Integer) e.getKey();

            // Numbers that were never written get a fixed free entry, so each line still sits at
            // the position of its object number.
            for (; next2 < objNo.intValue(); next2++) {
                stream.write("0000000016 00000 f \n".getBytes());
            }
            Long offset = (Long) e.getValue();
            // Offsets are zero-padded to ten digits: offset 1234 is written as "0000001234 00000 n
            // ".
            int offsetX = offset.toString().length();
            if (offsetX < 10) {
                stream.write("0000000000".substring(offsetX).getBytes());
            }
            stream.write((offset.toString() + " 00000 n \n").getBytes());
            next2++;
        }
        StringBuilder sb = new StringBuilder();

        sb.append("trailer\n")
                .append("<<\n")
                .append("/Info ").append(infoDict.entry.toString()).append(" R\n")
                .append("/Root ").append(catalog.entry.toString()).append(" R\n")
                .append("/Size ").append(objNumbers.size() + 1).append("\n");
        if (d != null) {
            sb.append("/Encrypt ").append(d.entry.toString()).append(" R\n");
        }
        // Both halves of the file ID use the same bytes from getDocumentId.
        sb.append("/ID [<").append(PdfUtils.toHex(id))
                .append("><").append(PdfUtils.toHex(id))
                .append(">]\n");
        sb.append(">>\n")
                .append("startxref\n").append(xrefPosition)
                .append("\n").append("%%EOF\n");
        stream.write(sb.toString().getBytes());
        stream.flush();
    }

    /**
     * Returns the dictionary stored under the name, following at most one reference; a missing
     * entry or a value that is not a dictionary gives null.
     */
    private PdfDictionary getDictionary(PdfDictionary resources, String dictName) throws PdfException {
        PdfDictionary dRes = null;
        PdfEntry rxEntry = resources.get(dictName);
        if (rxEntry == null) return dRes;
        if (rxEntry.getType() == 2) {
            PdfEntry r_look = (PdfEntry) rxEntry.owner.dereference((PdfReference) rxEntry);
            if (r_look.getType() == 10) {
                dRes = (PdfDictionary) r_look;
            }
        } else {
            if (rxEntry.getType() == 10) {
                dRes = (PdfDictionary) rxEntry;
            }
        }
        return dRes;
    }

    /**
     * Same lookup as getDictionary, for arrays (type 9) instead of dictionaries.
     */
    private PdfArray getArray(PdfDictionary resources, String arrayName) throws PdfException {
        PdfArray dRes = null;
        PdfEntry rxEntry = resources.get(arrayName);
        if (rxEntry == null) return dRes;
        if (rxEntry.getType() == 2) {
            PdfEntry r_look = (PdfEntry) rxEntry.owner.dereference((PdfReference) rxEntry);
            if (r_look.getType() == 9) {
                dRes = (PdfArray) r_look;
            }
        } else {
            if (rxEntry.getType() == 9) {
                dRes = (PdfArray) rxEntry;
            }
        }
        return dRes;
    }

    /**
     * Copies every entry of the source dictionary into fLookup under tag plus key and rewrites
     * each "/key" use in the content; with tag "890623-" key F1 becomes 890623-F1. The values are
     * put as they are, and the new dictionary is numbered through supOffsets before returning.
     */
    private String renameResources(String rTag, HashMap supOffsets, PdfDictionary fonts, String data, PdfDictionary fLookup) throws IOException {
        for (Object key1 : fonts.entries.keySet()) {
            Object value = fonts.entries.get(key1);
            fLookup.putObject(rTag + key1.toString(), (PdfObject) value);
            data = ColorUtil.replaceName(data, "/" + key1.toString(), "/" + rTag + key1.toString());
        }
        fLookup.assignNumbers(supOffsets);
        return data;
    }

    /**
     * Returns a fixed test label when the document id configuration property is set, otherwise a
     * label with the library version.
     */
    public String getProducer() {
        String producer = getProperty("melvatro.document.id") != null ? "MELVATRO Test" : "MELVATRO v." + MELVATRO.getVersion();
        return producer;
    }

    /**
     * Writes this document, optionally merged with overlay whose pages are appended to the page
     * tree. doneUnderlay decides the order: true writes the overlay's objects after this
     * document's and appends its outline items, false writes them first and puts its outline items
     * ahead. Numbering, objects, the encryption dictionary, the xref table and the trailer follow
     * each other in that order.
     */
    public void writeDocument(OutputStream out, PdfDocument2 overlay, boolean doneUnderlay, String password, int permissions) throws IOException {
        PdfEncryption.CryptState crypt = null;
        byte id[] = getDocumentId();
        PdfDictBase d = null;
        boolean useAESforEncryption = true;
        // Encryption starts for a password or positive permissions unless a calibrated color flag
        // is set; the password "empty" is then turned into null, so the permissions still apply.
        if ((password != null || permissions > 0) && !(calibratedRgb | calibratedGray)) {
            int algorithm = 2;
            int keyLength = 128;
            if (!useAESforEncryption) {
                algorithm = 1;
                keyLength = 40;
            }
            if ("empty".equals(password)) password = null;
            d = new PdfDictionary(xrefTable);
            xrefTable.registerTempObject(d);
            xrefTable.encryptor = new PdfEncryption.EncryptionHandler(d, id, password, permissions, algorithm, keyLength);
        }
        if (creating) {
            setCreationDate();
        }
        String saveUri = "";
        // Here the tag keeps every digit, such as "1234567890623-"; it prefixes the overlay's
        // named destinations so they stay distinct from this document's.
        String rTag = System.currentTimeMillis() + 500 + "-";
        boolean addUri = true;
        String producer = getProducer();
        try {
            // A system property can replace the producer name; a Throwable such as a security
            // restriction leaves the computed name in place.
            producer = System.getProperty("melvatro.producer.application", producer);
        } catch (Throwable ignored) {
        }
        setInfo("Producer", producer);
        OutputStream stream = new CountingOutputStream(out);
        HashMap objNumbers = new HashMap();
        try {
            byte[] b = ("%PDF-" + getPdfVersion() + "\n%").getBytes("ISO8859_1");
            byte[] b2 = new byte[]{(byte) 199, (byte) 229, (byte) 244, (byte) 229, (byte) 240, 10};
            stream.write(b, 0, b.length);
            stream.write(b2, 0, b2.length);
        } catch (UnsupportedEncodingException x) {
            // can happen
        }
        HashMap supOffsets = new HashMap();
        if (overlay != null) {
            HashSet pageLookup = collectResourceObjects();
            if (pageLookup.size() > 0) {
                overlay.assignAllPageObjects(pageLookup, supOffsets);
            }
            try {
                PdfDictBase dcat = getCatalog();
                PdfDictBase scat = overlay.getCatalog();
                PdfDictBase urid = (PdfDictBase) dcat.owner.resolve(dcat.get("URI"));
                PdfDictBase uris = (PdfDictBase) scat.owner.resolve(scat.get("URI"));
                PdfString uridb = null, urisb = null;
                if (urid != null) {
                    uridb = (PdfString) urid.get("Base");
                }
                if (uris != null) {
                    urisb = (PdfString) uris.get("Base");
                    if (uridb == null && urisb != null) {
                        if (urid == null) {
                            dcat.put("URI", uris);
                        } else {
                            urid.put("Base", urisb);
                        }
                    }
                }

                // The overlay's page tree is merged into this document's root Kids, and Count is
                // set to the sum of both page counts taken before the merge: 3 plus 2 gives 5.
                PdfReference ddRef = (PdfReference) dcat.get("Pages");
                if (ddRef != null) {
                    PdfDictBase dd = (PdfDictBase) xrefTable.resolve(ddRef);
                    if (dd != null) {
                        PdfArray k1 = (PdfArray) dd.get("Kids");
                        PdfReference sdRef = (PdfReference) scat.get("Pages");
                        if (sdRef != null) {
                            int n1 = getPageCount();
                            int n2 = overlay.getPageCount();
                            k1.mergeKids(sdRef, ddRef, overlay, doneUnderlay);
                            dd.put("Count", new PdfInteger(n1 + n2));
                        }
                    }
                }
                // Returns false once named destinations were merged, which makes
                // prefixDestinations rename Dest strings during the writes below.
                addUri = mergeOutlines(overlay, doneUnderlay, saveUri, rTag, addUri);
            } catch (Exception ex) {
                ex.printStackTrace();
                PdfUtils.log("Cannot get number of pages of merged document");
            }
        }

        // This document takes numbers from 1 including its catalog and info; the overlay continues
        // from the returned number, here with its own catalog and info numbered too.
        int next = assignObjectNumbers(1, supOffsets, true);
        if (overlay != null) {
            overlay.assignObjectNumbers(next, supOffsets, true);
            overlay.finishPages();
        }
        // Only entries owned by the overlay table are written here; an entry that no longer
        // resolves is written as an empty dictionary carrying that entry, so the numbered object
        // still appears.
        if (overlay != null && !doneUnderlay) {
            overlay.xrefTable.encryptor = xrefTable.encryptor;
            for (Iterator iter = new TreeMap(overlay.xrefTable.referenceCache).entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                XrefEntry ref = (XrefEntry) entry.getValue();
                if (!ref.pending || ref.owner != overlay.xrefTable) {
                    continue;
                }
                PdfEntry obj = (PdfEntry) overlay.xrefTable.resolveReference(ref, false);
                if (obj == null) {
                    obj = new PdfDictionary(xrefTable);
                    obj.entry = ref;
                }
                // The overlay's Dest strings get the same tag that mergeOutlines gave its names,
                // so links keep pointing at the renamed destinations.
                prefixDestinations(rTag, obj, addUri);
                obj.write((CountingOutputStream) stream, overlay, objNumbers, crypt);
            }
        }
        finishPages();
        xrefTable.clearCachedObjects();
        // This document's pending objects, written in sorted key order; unresolvable entries also
        // become empty dictionaries.
        for (Iterator iter = new TreeMap(xrefTable.referenceCache).entrySet().iterator();
             iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            XrefEntry ref = (XrefEntry) entry.getValue();
            if (!ref.pending) {
                continue;
            }
            PdfEntry obj = (PdfEntry) xrefTable.resolveReference(ref, false);
            if (obj == null) {
                obj = new PdfDictionary(xrefTable);
                obj.entry = ref;
            }
            prefixDestinations(saveUri, obj, addUri);
            obj.write((CountingOutputStream) stream, this, objNumbers, crypt);
        }
        if (overlay != null && doneUnderlay) {
            overlay.xrefTable.encryptor = xrefTable.encryptor;
            for (Iterator iter = new TreeMap(overlay.xrefTable.referenceCache).entrySet().iterator();
                 iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                XrefEntry ref = (XrefEntry) entry.getValue();
                if (!ref.pending || ref.owner != overlay.xrefTable) {
                    continue;
                }
                PdfEntry obj = (PdfEntry) overlay.xrefTable.resolveReference(ref, false);
                if (obj == null) {
                    obj = new PdfDictionary(xrefTable);
                    obj.entry = ref;
                }

                prefixDestinations(rTag, obj, addUri);
                obj.write((CountingOutputStream) stream, overlay, objNumbers, crypt);
            }
        }
        // The encryptor is cleared so the encryption dictionary itself is written unencrypted.
        if (d != null) {
            xrefTable.encryptor = null;
            d.write((CountingOutputStream) stream, this, objNumbers, null);
        }
        long xrefPosition = ((CountingOutputStream) stream).position();
        // One subsection holds every written object without free entries for gaps, so line n
        // matches object n only when the written numbers run from 1 to N.
        stream.write(("xref\n0 " + (objNumbers.size() + 1) + "\n").getBytes());
        stream.write("0000000000 65535 f \n".getBytes());
        for (Iterator iter = new TreeMap(objNumbers).entrySet().iterator();
             iter.hasNext(); ) {
            Map.Entry e = (Map.Entry) iter.next();
            Long offset = (Long) e.getValue();
            int offsetX = offset.toString().length();
            if (offsetX < 10) {
                stream.write("0000000000".substring(offsetX).getBytes());
            }
            stream.write((offset.toString() + " 00000 n \n").getBytes());
        }
        StringBuilder sb = new StringBuilder();

        sb.append("trailer\n")
                .append("<<\n")
                .append("/Info ").append(infoDict.entry.toString()).append(" R\n")
                .append("/Root ").append(catalog.entry.toString()).append(" R\n")
                .append("/Size ").append(objNumbers.size() + 1).append("\n");
        if (d != null) {
            sb.append("/Encrypt ").append(d.entry.toString()).append(" R\n");
        }
        sb.append("/ID [<").append(PdfUtils.toHex(id))
                .append("><").append(PdfUtils.toHex(id))
                .append(">]\n");
        sb.append(">>\n")
                .append("startxref\n").append(xrefPosition)
                .append("\n").append("%%EOF\n");
        stream.write(sb.toString().getBytes());
        stream.flush();
    }

    /**
     * Appends each title at this level and, depth first, the titles under it, indenting two spaces
     * per level; an item A with child B followed by item C gives "A\n  B\nC\n". Titles missing
     * from an item are skipped but its children are still visited.
     */
    private String collectOutlines(String result, int depth, PdfDictBase parent) throws PdfException {
        String prefix = "";
        for (int n = 0; n < depth; n++) prefix += "  ";
        while (true) {
            PdfString pdfTitle = (PdfString) parent.get("Title");
            if (pdfTitle != null) {
                result += prefix + pdfTitle.getValue() + "\n";
            }
            PdfDictBase kid = (PdfDictBase) xrefTable.resolve(parent.get("First"));
            if (kid != null) {
                result = collectOutlines(result, depth + 1, kid);
            }
            parent = (PdfDictBase) xrefTable.resolve(parent.get("Next"));
            if (parent != null) {
                continue;
            }
            break;
        }
        return result;
    }

    /**
     * Returns an empty string when the catalog has no Outlines dictionary or it has no First item.
     */
    public String getOutlineTitles() throws PdfException {
        String result = "";
        PdfDictBase root = getCatalog();
        PdfDictBase parent = root.getChildDict(this, "Outlines");
        if (parent != null) {
            PdfReference o1 = (PdfReference) parent.get("First");
            PdfDictBase saved = (PdfDictBase) xrefTable.resolve(o1);
            if (saved != null) {
                result = collectOutlines(result, 0, saved);
            }
        }
        return result;
    }

    /**
     * Links the overlay's outline items into this document's outline and flattens and joins both
     * destination name trees. Returns false once destinations were merged so later writes prefix
     * Dest strings, otherwise the value passed in.
     */
    private boolean mergeOutlines(PdfDocument2 overlay, boolean doneUnderlay, String saveUri, String rTag, boolean addUri) throws PdfException {
        PdfDictBase root1 = getCatalog(), root2 = overlay.getCatalog();
        // merging outlines
        PdfDictBase kids2 = root2.getChildDict(overlay, "Outlines");
        if (kids2 != null) {
            PdfDictBase kids1 = root1.getChildDict(this, "Outlines");
            if (kids1 != null) {
                // Underneath: the overlay's items go after this document's last item, and Last
                // moves to the overlay's last item.
                if (doneUnderlay) {
                    PdfReference lp = (PdfReference) kids1.get("Last");
                    PdfDictBase lastNode1 = (PdfDictBase) xrefTable.resolve(lp);
                    PdfReference fr2 = (PdfReference) kids2.get("First");
                    PdfDictBase firstNode2 = (PdfDictBase) overlay.xrefTable.resolve(fr2);
                    lastNode1.put("Next", fr2);
                    firstNode2.put("Prev", lp);
                    PdfReference lr2 = (PdfReference) kids2.get("Last");
                    kids1.mergeChildren(firstNode2, (PdfReference) root1.get("Outlines"), overlay);
                    kids1.put("Last", lr2);
                } else {
                    // On top: the overlay's items go before this document's first item, and First
                    // moves to the overlay's first item.
                    PdfReference fr2 = (PdfReference) kids2.get("First");
                    PdfDictBase firstNode2 = (PdfDictBase) overlay.xrefTable.resolve(fr2);
                    PdfReference lr2 = (PdfReference) kids2.get("Last");
                    PdfDictBase lastNode2 = (PdfDictBase) overlay.xrefTable.resolve(lr2);
                    PdfReference fr1 = (PdfReference) kids1.get("First");
                    PdfDictBase firstNode1 = (PdfDictBase) xrefTable.resolve(fr1);
                    kids1.mergeChildren(firstNode2, (PdfReference) root1.get("Outlines"), overlay);
                    lastNode2.put("Next", fr1);
                    firstNode1.put("Prev", lr2);
                    kids1.put("First", fr2);
                }
                // The visible item counts are summed when both exist, for example 4 and 3 give 7;
                // the overlay loses its Outlines entry so it is not written as a second root.
                PdfInteger c1 = (PdfInteger) kids1.get("Count");
                PdfInteger c2 = (PdfInteger) kids2.get("Count");
                if (c1 != null && c2 != null) {
                    c1.value += c2.value;
                }
                root2.remove("Outlines");
            } else {
                // When only the overlay has an outline, its Outlines reference is taken as is.
                root1.put("Outlines", (PdfReference) root2.get("Outlines"));
            }
        }
        // merging destinations
        PdfDictBase names2 = root2.getChildDict(overlay, "Names");
        if (names2 != null) {
            PdfDictBase names1 = root1.getChildDict(this, "Names");
            if (names1 != null) {
                PdfDictBase dests1 = names1.getChildDict(this, "Dests");
                PdfDictBase dests2 = names2.getChildDict(overlay, "Dests");
                if (dests1 != null && dests2 != null) {
                    PdfArray destKids1 = (PdfArray) dests1.get("Kids");
                    PdfArray destKids2 = (PdfArray) dests2.get("Kids");
                    PdfArray names1a = (PdfArray) dests1.get("Names");
                    PdfArray names2a = (PdfArray) dests2.get("Names");
                    // A tree built from Kids is flattened into a Names array by mergeNames, with
                    // this document's names prefixed by saveUri and the overlay's by rTag; Kids is
                    // dropped only when a new Names array is created.
                    if (destKids1 != null) {
                        if (names1a == null) {
                            names1a = new PdfArray(xrefTable);
                            dests1.put("Names", names1a);
                            dests1.remove("Kids");
                        }
                        destKids1.mergeNames(this, names1a, saveUri);
                    }
                    if (destKids2 != null) {
                        if (names2a == null) {
                            names2a = new PdfArray(xrefTable);
                            dests2.put("Names", names2a);
                            dests2.remove("Kids");
                        }
                        destKids2.mergeNames(overlay, names2a, rTag);
                    }
                    addUri = false;
                    // Names arrays hold name and value pairs, so the overlay's array is copied two
                    // elements at a time onto this document's array.
                    for (int i = 0; i < names2a.size(); i += 2) {
                        names1a.add(names2a.get(i));
                        names1a.add((PdfReference) names2a.get(i + 1));
                    }
                }
            } else {
                // When this document has no Names dictionary, the overlay's entry is taken as is.
                root1.put("Names", root2.get("Names"));
            }
        }
        return addUri;
    }

    /**
     * Combines the structure trees of both documents: ParentTree Nums keys of the second tree are
     * shifted by the first tree's ParentTreeNextKey, the K arrays are joined and the next keys
     * added. Results are stored on this document's StructTreeRoot and the overlay's entry is
     * removed.
     */
    private void mergeStructTree(PdfDocument2 overlay, boolean doneUnderlay) throws PdfException {
        PdfDictBase root1 = this.getCatalog(), root2 = overlay.getCatalog();
        // merging structure trees
        PdfDictBase struct2 = root2.getChildDict(overlay, "StructTreeRoot");
        if (struct2 != null) {
            PdfDictBase struct1 = root1.getChildDict(this, "StructTreeRoot");
            if (struct1 != null) {
                PdfInteger nk1 = (PdfInteger) struct1.get("ParentTreeNextKey");
                PdfInteger nk2 = (PdfInteger) struct2.get("ParentTreeNextKey");
                PdfEntry pt1 = struct1.get("ParentTree");
                PdfDictBase pt1d = (PdfDictBase) xrefTable.resolve(pt1);
                PdfEntry pt2 = struct2.get("ParentTree");
                PdfDictBase pt2d = (PdfDictBase) overlay.xrefTable.resolve(pt2);
                PdfEntry kv1 = struct1.get("K");
                PdfArray kx1 = (PdfArray) pt1d.owner.resolve(kv1);
                PdfEntry kv2 = struct2.get("K");
                PdfArray kx2 = (PdfArray) pt2d.owner.resolve(kv2);
                // When the overlay is drawn on top, the roles are swapped, so this document's
                // entries are the ones shifted by the overlay's next key.
                if (!doneUnderlay) {
                    // merge in the opposite direction
                    {
                        PdfDictBase dum = pt1d;
                        pt1d = pt2d;
                        pt2d = dum;
                    }
                    {
                        PdfInteger dum = nk1;
                        nk1 = nk2;
                        nk2 = dum;
                    }
                    {
                        PdfArray dum = kx1;
                        kx1 = kx2;
                        kx2 = dum;
                    }
                }
                PdfEntry n1 = pt1d.get("Nums");
                PdfArray n1n = (PdfArray) pt1d.owner.resolve(n1);
                PdfEntry n2 = pt2d.get("Nums");
                PdfArray n2n = (PdfArray) pt2d.owner.resolve(n2);
                if (n1n == null) pt1d.put("Nums", n2n);
                else if (n2n != null) {
                    // Each key is shifted in place: with a first next key of 5, keys 0 and 1
                    // become 5 and 6.
                    for (int i = 0; i < n2n.size(); i += 2) {
                        PdfInteger parentNum = (PdfInteger) n2n.get(i);
                        parentNum.value += nk1.value;
                        n1n.add(parentNum);
                        n1n.add(n2n.get(i + 1));
                    }
                }
                if (kx1 == null) struct1.put("K", kx2);
                else if (n2n != null) {
                    for (int i = 0; i < kx2.size(); i++) {
                        kx1.add(kx2.get(i));
                    }
                }
                if (nk1 != null && nk2 != null) {
                    nk1.value += nk2.value;
                }
                struct1.put("ParentTreeNextKey", nk1);
                root2.remove("StructTreeRoot");
            } else {
                root1.put("StructTreeRoot", (PdfReference) root2.get("StructTreeRoot"));
            }
        }
    }

    /**
     * Gives consecutive numbers from next to every pending entry still without one and returns the
     * next free number: starting at 1 with three such entries returns 4. With thrownIn the catalog
     * and info are numbered first; without it the catalog, info and any /Catalog dictionary are
     * skipped, as are entries that no longer resolve.
     */
    private int assignObjectNumbers(int next, HashMap supOffsets, boolean thrownIn) throws IOException {
        if (thrownIn) {
            try {
                this.catalog.assignNumbers(supOffsets);
                this.infoDict.assignNumbers(supOffsets);
            } catch (PdfException l1) {
                // Any numbering failure on the catalog or info is reported as one fixed
                // corrupt-structure message.
                throw new PdfException("PDF parsing error: unrecoverable corrupt PDF file structure");
            }
        }

        Collection c = xrefTable.referenceCache.values();
        for (Iterator iter = c.iterator(); iter.hasNext(); ) {
            XrefEntry ref = (XrefEntry) iter.next();
            if (!ref.pending)
                continue;
            if (ref.assignedNumber > 0) {
                continue;
            }
            if (!thrownIn) {
                if (ref == catalog.entry || ref == infoDict.entry) {
                    continue;
                }

                PdfObject obj = xrefTable.resolveReference(ref, false);
                if (obj == null) continue;
                if (obj.getType() == 10) {
                    PdfEntry entry = ((PdfDictionary) obj).get("Type");
                    if (entry != null) {
                        String type = entry.toString();
                        if ("/Catalog".equals(type)) {
                            continue;
                        }
                    }
                }
            }
            // Entries are numbered in the iteration order of the reference cache, generation 0.
            ref.assignNumber(next++, 0);
        }
        return next;
    }

    /**
     * Acts only when addUri is false and the object is a dictionary: a string Dest and the string
     * D of a Link annotation's action get the prefix, so with prefix "890623-" the destination
     * "chap1" becomes "890623-chap1".
     */
    private void prefixDestinations(String saveUri, PdfEntry obj, boolean addUri) {
        if (!addUri && obj instanceof PdfDictBase) {
            PdfDictBase d = (PdfDictBase) obj;
            PdfEntry kid = d.get("Dest");
            if (kid instanceof PdfString) {
                PdfString s1 = (PdfString) kid;
                s1 = new PdfString(saveUri + s1.getValue());
                d.put("Dest", s1);
            }
            PdfName s = (PdfName) d.get("Subtype");
            if (s != null && "Link".equals(s.getValue())) {
                kid = d.get("A");
                if (kid instanceof PdfDictBase) {
                    PdfEntry s3 = ((PdfDictBase) kid).get("D");
                    if (s3 instanceof PdfString) {
                        PdfString s1 = new PdfString(saveUri + ((PdfString) s3).getValue());
                        ((PdfDictBase) kid).put("D", s1);
                    }
                }
            }
        }
    }

    /**
     * Scales every page by scaleFactor: the upper-right corner of MediaBox is multiplied and a
     * stream holding a cm scale plus an optional background fill and watermark is put first in the
     * page's Contents. A box inherited from an ancestor is copied onto the page before scaling.
     */
    public void scalePages(double scaleFactor, Color color, boolean addWatermark) {
        int n = getPageCount();
        for (int i = 0; i < n; i++) {
            PdfDictBase page = getPage(i);
            if (page == null) {
                continue;
            }
            PdfArray mediaBox = (PdfArray) page.get("MediaBox");
            if (mediaBox == null) {
                float[] box;
                try {
                    box = getBox(i, "MediaBox");
                } catch (Exception x) {
                    box = null;
                }
                if (box == null) {
                    continue;
                }
                mediaBox = new PdfArray(xrefTable);
                for (int k = 0; k < 4; k++) {
                    mediaBox.add(new PdfReal(box[k]));
                }
                page.put("MediaBox", mediaBox);
            }
            PdfEntry e2 = (PdfEntry) mediaBox.get(2);
            float width = 0f;
            // Type 7 is an integer entry; anything else is read as a real.
            if (e2.getType() == 7) {
                width = ((PdfInteger) e2).value;
            } else {
                width = ((PdfReal) e2).value;
            }
            width *= scaleFactor;
            // The product is truncated to an integer: width 595 at scale 0.75 is 446.25 and
            // becomes 446. Only the upper-right values are changed.
            mediaBox.replace(2, new PdfInteger((int) width));
            e2 = (PdfEntry) mediaBox.get(3);
            float height = 0f;
            if (e2.getType() == 7) {
                height = ((PdfInteger) e2).value;
            } else {
                height = ((PdfReal) e2).value;
            }
            height *= scaleFactor;
            mediaBox.replace(3, new PdfInteger((int) height));
            String extCommands = "";
            // The background rectangle is given in unscaled units, so after the cm scale it covers
            // the new page: width 306 at scale 0.5 draws a 612-wide rectangle. The fill color then
            // returns to white for later drawing.
            if (color != null) {
                extCommands += ColorUtil.formatFloat((float) color.getRed() / 255f) + " " +
                        ColorUtil.formatFloat((float) color.getGreen() / 255f) + " " +
                        ColorUtil.formatFloat((float) color.getBlue() / 255f) + " rg\n";
                extCommands += "0 0 " + ColorUtil.formatFloat(width / scaleFactor) + " " + ColorUtil.formatFloat(height / scaleFactor) + " re f\n";
                extCommands += "1 1 1 rg\n";
            }
            // Positions and font size are divided by the scale so that after the cm scale the text
            // sits 5 units in from the corner, 5 units up, at 12 points, in grey.
            if (addWatermark) {
                double borderOffset = 5d;
                String fontName = "Courier";
                double fontSize = 12d;

                StringBuilder sb = new StringBuilder();
                sb.append("q\n\t").
                        append("0.7 0.7 0.7 RG\n").
                        append("0.7 0.7 0.7 rg\n").
                        append("1 0 0 1 0 ").
                        append(5).append(" cm\n\t").
                        append("BT\n\t").
                        append(borderOffset / scaleFactor).append(" ").
                        append(borderOffset / scaleFactor).append(" Td\n\t").
                        append("/").append(fontName).append(" ").append(fontSize / scaleFactor).append(" Tf\n\t").
                        append(evaluationNotice).append("Tj\n\t").
                        append("ET\n").
                        append("Q\n");
                extCommands += sb.toString();
            }

            PdfEntry d = page.get("Contents");
            // The page content is drawn after this stream, so the cm scale applies to all of it.
            byte[] scaleCommand = (scaleFactor + " 0 0 " + scaleFactor + " 0 0 cm\n" + extCommands).getBytes();
            PdfDictionary dx = new PdfDictionary(xrefTable);
            dx.putObject("Length", new PdfInteger(scaleCommand.length));
            PdfStreamObject stream = new PdfStreamObject(dx,
                    new ByteSource(scaleCommand));
            int number = xrefTable.registerTempObject(stream);
            PdfArray array;
            // A direct Contents array is used as is; anything else, including a reference to an
            // array, is wrapped in a new one-element array. The scale stream then goes into
            // position 0.
            if (d.getType() == 9) {
                array = (PdfArray) d;
            } else {
                array = new PdfArray(xrefTable);
                array.add(d);
                page.put("Contents", array);
            }
            array.set(0, new PdfReference(xrefTable.getReference(number, 0), xrefTable));
        }
    }

    /**
     * Returns the P value of the encryption dictionary, or -1 when the document has no encryption
     * dictionary or no P entry.
     */
    public int getPermissions() {
        if (encryptDict != null) {
            PdfInteger p = (PdfInteger) encryptDict.get("P");
            if (p != null)
                return p.value;
        }
        return -1;
    }

    /**
     * Returns null when the tag is missing; a present value must be a string.
     */
    public String getInfo(String tag) {
        return infoDict.containsKey(tag) ? ((PdfString) infoDict.get(tag)).getValue() : null;
    }

    /**
     * A null value is ignored, and a missing info dictionary is created and registered first.
     * Setting Title also replaces ViewerPreferences with one holding only DisplayDocTitle true.
     */
    public void setInfo(String tag, String data) {
        if (data != null) {
            if (infoDict == null) {
                infoDict = new PdfDictionary(xrefTable);
                xrefTable.registerTempObject(infoDict);
            }
            infoDict.put(tag, new PdfString(data));

            // a title also makes viewers display it instead of the file name
            if ("Title".equals(tag)) {
                PdfDictionary prefs = new PdfDictionary(xrefTable);
                prefs.put("DisplayDocTitle", new PdfBoolean(true));
                catalog.put("ViewerPreferences", prefs);
            }
        }
    }

    public String getPdfVersion() {
        return pdfVersion;
    }

    public void setModDate() {
        infoDict.put("ModDate", new PdfString(PdfUtils.formatDate(false)));
    }

    /**
     * Subclasses that are TimestampedDocument can fix the date through a configuration property so
     * repeated runs write the same value; otherwise the current time is used.
     */
    public void setCreationDate() {
        if (this instanceof TimestampedDocument) {
            String value = getProperty("melvatro.document.date");
            if (value != null) {
                infoDict.put("CreationDate", new PdfString(value));
                return;
            }
        }
        infoDict.put("CreationDate", new PdfString(PdfUtils.formatDate(false)));
    }

    /**
     * Prints the xref table and then every object from number 1 up to the table's object count
     * with a "num gen obj" header, skipping numbers that have no reference.
     */
    public void dump() throws Exception {
        System.out.println(xrefTable.toString());
        for (int i = 1; i < xrefTable.getObjectCount(); i++) {
            PdfReference r = xrefTable.getIndirectReference(i);
            if (r == null) {
                continue;
            }
            PdfObject obj = xrefTable.dereference(r);
            System.out.println(r.entry.objectNum + " " + r.entry.generation + " " + "obj");
            System.out.println(obj);
            System.out.println();
        }
    }

    /**
     * Reads up to size bytes from the current position, cut at the limit, as one character per
     * byte, then restores the position; on a match it moves forward to the first or last
     * occurrence. From position 100 with the token 12 bytes into the window, the position becomes
     * 112 and true is returned. A token that crosses the window end is not found.
     */
    private boolean findToken(ByteSource stream, String token, int size, boolean last) {
        int pos = stream.position, limit = stream.limit;
        String txt = "";
        if ((pos + size) > limit) {
            size = limit - pos;
        }

        for (int n = 0; n < size; n++) {
            txt += (char) stream.readByte();
        }
        stream.position = pos;

        int index = last ?
                txt.lastIndexOf(token) :
                txt.indexOf(token);
        if (index != -1) {
            stream.position += index;
            return true;
        }
        return false;
    }

    /**
     * Accepts the linearization data only when its declared length equals the source length; a
     * mismatch or any read failure gives null.
     */
    public LinearizationParams readLinearization() {
        int len = source.getLength();
        LinearizationParams lp = null;
        if (len > 0) {
            try {
                lp = new LinearizationParams(source, xrefTable);
                if (lp.getLength() != len) {
                    lp = null;
                }
            } catch (Exception x) {
                PdfUtils.log("The linearization data is not available or unreadable PDF data is found");
                lp = null;
            }
        }
        return lp;
    }

    /**
     * Returns the offset after startxref, or 0 when it cannot be found or read.
     */
    public int readStartXref() {
        String token = "startxref";
        int size = 0;
        if (linearization != null) {
            source.rewind();
            // The linearized path returns the offset just after the first "endobj" in the first
            // 1024 bytes, the 6 being its length.
            if (findToken(source, "endobj", 1024, false)) {
                size = source.position + 6;
            }
        } else {
            int chunk = 1024;
            boolean found = false;
            int lmt = source.limit;
            // Windows of 1024 bytes move back from the end, each starting the token length earlier
            // than a full step so a token cut by one window appears whole in the next: with limit
            // 5000 the windows start at 3985 and 2970. The last try starts at 0.
            while (!found && lmt > 0) {
                lmt = lmt - chunk + token.length();
                if (lmt < 0) lmt = 0; // avoid negative offset
                source.position = lmt;
                found = findToken(source, token, chunk, true);
            }
            if (found) {
                source.seek(9);
                int b = 0;
                while (true) {
                    b = source.readByte();
                    if (!PdfCharacters.isWhitespace(b))
                        break;
                }
                String data = "";
                // Bytes from '!' to '9' are collected, so for "startxref\n116025\n" the value is
                // 116025; any other character in the run makes parsing fail and the result 0.
                while (b > 32 && b <= '9') {
                    data += (char) b;
                    b = source.readByte();
                }
                try {
                    size = Integer.parseInt(data, 10);
                } catch (Exception x) {
                    size = 0;
                }
            }

        }
        return size;
    }

    /**
     * Returns 0 when no linearization data is present.
     */
    public int getLinearizedFirstPage() throws PdfException {
        int obj = 0;
        if (linearization != null) {
            obj = linearization.getFirstPageId();
        }
        return obj;
    }

    /**
     * Searches the first 1024 bytes for "%PDF-" and reads up to 12 bytes above space starting
     * there, so "%PDF-1.7\n" gives version "1.7". Without a match the version is left as it was.
     */
    public void readHeader() {
        source.rewind();
        String header = "%PDF-";
        if (findToken(source, header, 1024, false)) {
            int maxHeaderSize = 12;
            String id = "";
            int b = 0;
            while ((b = source.readByte()) > 32 && id.length() < maxHeaderSize) {
                id += (char) b;
            }
            pdfVersion = id.substring(header.length());
        }
    }

    /**
     * Hands the startxref offset to the xref table as a pending offset; getSize returns the
     * table's own startXref value.
     */
    public void setSize(int size) {
        xrefTable.addPendingOffset(new PdfInteger(size));
    }

    public int getSize() {
        return xrefTable.startXref;
    }

    /**
     * Resolves the trailer Info reference; a missing or direct Info entry gives a fresh empty
     * dictionary, and a value that is not a dictionary gives null with a logged message.
     */
    public PdfDictBase getInfoDict() {
        try {
            PdfObject obj = xrefTable.trailer.get("Info");
            if (obj != null && obj.getType() == 2) {
                try {
                    obj = xrefTable.resolve(obj);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else {
                obj = new PdfDictionary(xrefTable);
            }
            if (obj instanceof PdfDictBase) {
                return (PdfDictBase) obj;
            } else {
                PdfUtils.log("The document information dictionary corrupted.");
                return null;
            }
        } catch (Exception x) {
            x.printStackTrace();
            PdfUtils.log("The document information dictionary is invalid.");
            return null;
        }
    }


    /**
     * Resolves the trailer Root entry; a missing entry or any failure is logged and gives null,
     * which callers such as getPageCount then dereference.
     */
    public PdfDictBase getCatalog() {
        try {
            PdfEntry m = xrefTable.trailer.get("Root");
            if (m == null) {
                throw new PdfException("Cannot read root object");
            }
            PdfObject o = xrefTable.resolve(m);
            return (PdfDictBase) o;
        } catch (Exception x) {
            x.printStackTrace();
            PdfUtils.log("The document root is invalid.");
            return null;
        }
    }

    /**
     * Reads the catalog's Metadata stream with the platform default charset and caches the text; a
     * missing entry gives null and is not cached.
     */
    public String getMetadata() {
        if (metadataCache != null) return metadataCache;
        try {
            PdfDictBase catalog = getCatalog();
            PdfReference mdRef = (PdfReference) catalog.get("Metadata");
            if (mdRef == null) return null;
            PdfStreamObject md = (PdfStreamObject) xrefTable.resolve(mdRef);
            if (md == null) return null;
            byte[] b = md.content.toByteArray();
            return metadataCache = new String(b);
        } catch (Exception x) {
            x.printStackTrace();
            PdfUtils.log("Cannot get document metadata");
            return null;
        }
    }

    /**
     * Returns the stored dictionary when already set, else the trailer Encrypt entry, direct or
     * through a reference; failures are logged and give null.
     */
    public PdfDictBase getEncryptDict() {
        if (encryptDict != null) return encryptDict;
        try {
            PdfEntry m = xrefTable.trailer.get("Encrypt");
            if (m == null)
                return null;
            if (m instanceof PdfReference) {
                PdfObject o = xrefTable.resolve((PdfReference) m);
                return (PdfDictBase) o;
            } else if (m instanceof PdfDictBase) {
                return (PdfDictBase) m;
            }
        } catch (Exception x) {
            x.printStackTrace();
            PdfUtils.log("Cannot get document encrypt");
        }
        return null;
    }

    /**
     * Returns null whenever the font cache, its configuration or the properties are absent.
     */
    public String getProperty(String name) {
        return (fontCache != null && fontCache.config != null && fontCache.config.properties != null) ?
                fontCache.config.properties.getProperty(name) : null;
    }

    /**
     * The ID comes from the trailer if present, else from the "melvatro.document.id" system or
     * configuration property, else from the current time and free memory; the last two are hashed
     * with MD5. Returns null if MD5 is unavailable.
     */
    public byte[] getDocumentId() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            return null;
        }
        PdfEntry entry = xrefTable.trailer == null ?
                null :
                xrefTable.trailer.get("ID");
        byte[] id;
        if (entry != null) {
            PdfString idx;
            // An ID array contributes its first string; a single string is used directly.
            if (entry.getType() == 9) {
                PdfArray arr = (PdfArray) entry;
                idx = (PdfString) arr.get(0);
            } else {
                idx = (PdfString) entry;
            }
            id = idx.getBytes();
        } else {
            String data = null;
            try {
                data = System.getProperty("melvatro.document.id");
            } catch (Throwable ignored) {

            }
            if (data == null || data.length() == 0) {
                data = getProperty("melvatro.document.id");
            }
            if (data == null || data.length() == 0) {
                long time = System.currentTimeMillis();
                long mem = Runtime.getRuntime().freeMemory();
                data = mem + "320202" + time;
            }
            // The fallback text is hashed with MD5, so the ID is 16 bytes.
            id = md.digest(data.getBytes());
        }
        return id;
    }

    /**
     * Negative indexes give null; while the page list is still unbuilt, the getPageCount call in
     * the condition builds it.
     */
    public PdfPage getPage(int index) {
        if (index < 0) return null;
        if (cachedPages == null && index > getPageCount()) return null;
        return (PdfPage) cachedPages.get(index);
    }

    /**
     * Returns the page's Parent only when it resolves to a node typed /Page or /Pages; otherwise
     * null.
     */
    public PdfDictBase getPageParent(int index) throws PdfException {
        if (index < 0) return null;
        PdfPage page = getPage(index);
        PdfReference parentRef = (PdfReference) page.get("Parent");
        if (parentRef == null) return null;
        PdfDictBase parent = (PdfDictBase) xrefTable.resolve(parentRef);
        if (parent == null) return null;
        PdfEntry pTypex = parent.get("Type");
        if (pTypex != null &&
                ("/Page".equals(pTypex.toString()) ||
                        "/Pages".equals(pTypex.toString()))) {
            return parent;
        }
        return null;
    }

    /**
     * Same check as getPageParent for any node, which lets getBox climb the tree one level per
     * call.
     */
    public PdfDictBase getParentNode(PdfDictBase page) throws PdfException {
        if (page == null) return null;
        PdfReference parentRef = (PdfReference) page.get("Parent");
        if (parentRef == null) return null;
        PdfDictBase parent = (PdfDictBase) xrefTable.resolve(parentRef);
        if (parent == null) return null;
        PdfEntry pTypex = parent.get("Type");
        if (pTypex != null &&
                ("/Page".equals(pTypex.toString()) ||
                        "/Pages".equals(pTypex.toString()))) {
            return parent;
        }
        return null;
    }

    public String getPageText(int index) throws PdfException {
        PdfPage page = getPage(index);
        if (page == null) return null;
        return page.getContentText();
    }

    /**
     * Builds the page list once from the root's Kids: Page kids are added directly and Pages kids
     * contribute their own page objects, so Kids of [Page, Pages holding 3, Page] gives 5. Any
     * other kind is skipped. An early return or an error leaves the list built so far cached, so
     * later calls return its size without retrying.
     */
    public int getPageCount() {
        if (cachedPages == null) {
            cachedPages = new ArrayList();
            try {
                PdfDictBase catalog = getCatalog();
                PdfReference pagesRef = (PdfReference) catalog.get("Pages");
                if (pagesRef == null) return 0;
                PdfDictBase pages = (PdfDictBase) xrefTable.resolve(pagesRef);
                if (pages == null) return 0;
                PdfArray kids = (PdfArray) xrefTable.resolve(pages.get("Kids"));
                if (kids == null) return 0;
                for (int i = 0; i < kids.size(); i++) {
                    PdfReference refkid = (PdfReference) kids.get(i);
                    PdfDictBase kid = (PdfDictBase) xrefTable.resolve(refkid);
                    PdfEntry pType = kid.get("Type");
                    if (pType != null && "/Page".equals(pType.toString())) {
                        cachedPages.add(kid);
                    }
                    if (pType != null && "/Pages".equals(pType.toString())) {
                        cachedPages.addAll(kid.getPageObjects());
                    }
                }
            } catch (Exception x) {
                x.printStackTrace();
                PdfUtils.log("Cannot index PDF document pages");
                return 0;
            }
        }
        return cachedPages.size();
    }

    /**
     * Applies each cached page's pending transform before writing; every entry must be a PdfPage.
     */
    public void finishPages() {
        if (cachedPages == null) {
            getPageCount();
        }
        for (int i = 0; i < cachedPages.size(); i++) {
            PdfPage page = (PdfPage) cachedPages.get(i);
            page.applyPendingTransform();
        }
    }

    /**
     * Reads both streams fully, parses the second from the first's startxref offset, writes the
     * merge with the overlay's objects after the first document's, and closes out.
     */
    public static void overlayFiles(InputStream in, InputStream overlay, OutputStream out, String producerVersion) throws Exception {
        byte[] b1 = PdfUtils.readAll(in);
        byte[] b2 = PdfUtils.readAll(overlay);
        PdfDocument2 pdf1 = new PdfDocument2(b1, null, producerVersion);
        pdf1.parse(false);
        PdfDocument2 pdf2 = new PdfDocument2(b2, null, producerVersion);
        pdf2.parseFrom(pdf1.getSize(), false);
        pdf1.writeDocument(out, pdf2, true, null, -1);
        out.close();
    }

    /**
     * Returns true when the name was already recorded; otherwise records it and returns false.
     */
    public boolean addIfAbsent(String name) {
        if (registeredNames.contains(name)) {
            return true;
        } else {
            registeredNames.add(name);
        }
        return false;
    }

    /**
     * Each kid must be a reference to a dictionary whose Type is a name; any failure is logged.
     */
    public PdfEntry countKidPages(PdfDictionary dict, int total) {
        try {
            PdfArray kids = (PdfArray) dict.get("Kids");
            if (kids == null) return null;
            {
                int n = 0;
                for (int i = 0; i < kids.size(); i++) {
                    PdfReference kx = (PdfReference) kids.get(i);
                    PdfDictBase kl = (PdfDictBase) xrefTable.resolve(kx);
                    String ctype = ((PdfName) kl.get("Type")).getValue();
                    if ("Page".equals(ctype))
                        n++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PdfUtils.log("Cannot get number of pages of merged document");
        }

        return null;
    }

    /**
     * Walks one outline level and unlinks items whose Dest points at the removed page or names one
     * of the removed destinations, recursing into children. Returns the new first and last
     * references, or null when the level becomes empty.
     */
    private PdfReference.ReferencePair collectOutlineRange(PdfDictBase start, List names, PdfReference removeRef) throws PdfException {
        PdfDictBase node = start, lastNode = start;
        PdfObject r = null;
        do {
            // check if an outline item refers to a deleted page
            r = xrefTable.resolve(node.get("Next"));
            PdfDictBase nextNode = r instanceof PdfDictBase ?
                    (PdfDictBase) r :
                    null;
            PdfEntry dest = node.get("Dest");
            // An item matches when its Dest is an array whose first element is the removed page's
            // reference, or a name found among the removed destination names.
            if (dest != null && ((dest.getType() == 9 && removeRef.equals(((PdfArray) dest).get(0))) ||
                    (names != null && names.contains(dest)))) {
                // unlink the item from the list
                r = xrefTable.resolve(node.get("Prev"));
                // Removing the only item of the level leaves it empty, shown by the null result.
                if (r == null && nextNode == null) {
                    return null; // nothing left in the outline
                }
                if (r instanceof PdfDictBase || r == null) {
                    PdfDictBase prevNode = (PdfDictBase) r;
                    if (nextNode != null && prevNode != null) {
                        nextNode.put("Prev", node.get("Prev"));
                        prevNode.put("Next", node.get("Next"));
                    } else if (nextNode != null && prevNode == null) {
                        nextNode.remove("Prev");
                        // Removing the head makes the next item the new head, so the returned
                        // First moves with it.
                        start = nextNode;
                    } else if (nextNode == null && prevNode != null) {
                        prevNode.remove("Next");
                        lastNode = prevNode;
                        // Removing the tail ends the walk with the previous item as the returned
                        // Last.
                        break;
                    }
                }
            } else {
                r = xrefTable.resolve(node.get("First"));
                PdfDictBase firstNode = r instanceof PdfDictBase ?
                        (PdfDictBase) r :
                        null;
                if (firstNode != null) {
                    {
                        // Children are cleaned first; an emptied child level loses its First and
                        // Last entries.
                        PdfReference.ReferencePair drx = collectOutlineRange(firstNode, names, removeRef);
                        if (drx == null) {
                            node.remove("First");
                            node.remove("Last");
                        } else {
                            node.put("First", drx.first);
                            node.put("Last", drx.last);
                        }
                    }
                }
            }
            lastNode = node;
            node = nextNode;
        } while (node != null);
        // The pair is rebuilt from the surviving head and tail object numbers so the caller can
        // store it as First and Last.
        return new PdfReference.ReferencePair(
                new PdfReference(xrefTable.getReference(start.entry.objectNum, start.entry.generation), xrefTable),
                new PdfReference(xrefTable.getReference(lastNode.entry.objectNum, lastNode.entry.generation), xrefTable));
    }

    /**
     * Follows Names, Dests and Kids from the catalog, resolving each if it is a reference, and
     * returns the destination names that point at the removed page after deleting them from the
     * tree. Any missing level gives an empty list.
     */
    private ArrayList collectDestsFromNames(PdfReference removeRef) throws PdfException {
        ArrayList list = new ArrayList();
        PdfEntry m = getCatalog().get("Names");
        if (m == null) return list;
        if (m.getType() == 2) {
            m = (PdfEntry) xrefTable.resolve(m);
        }
        m = ((PdfDictBase) m).get("Dests");
        if (m == null) return list;
        if (m.getType() == 2) {
            m = (PdfEntry) xrefTable.resolve(m);
        }
        m = ((PdfDictBase) m).get("Kids");
        if (m == null) return list;
        if (m.getType() == 2) {
            m = (PdfEntry) xrefTable.resolve(m);
        }
        collectDestsFromKids(removeRef, list, (PdfArray) m);
        return list;
    }

    private void collectDestsFromKids(PdfReference removeRef, ArrayList list, PdfArray kids) throws PdfException {
        for (int k = 0; k < kids.size(); k++) {
            PdfReference kref = (PdfReference) kids.get(k);
            PdfDictBase kid = (PdfDictBase) xrefTable.resolve(kref);
            PdfArray names = (PdfArray) kid.get("Names");
            if (names != null) {
                // Names holds name/reference pairs
                int n = names.size() - 1;
                for (int x = n; x >= 0; x--) {
                    PdfReference nref = (PdfReference) names.get(x--);
                    PdfString t = (PdfString) names.get(x);
                    PdfObject o = xrefTable.resolve(nref);
                    // Each value must be a dictionary whose D array starts with a page reference;
                    // a match records the name and removes both elements.
                    if (o instanceof PdfDictBase &&
                            ((PdfReference) ((PdfArray) ((PdfDictBase) o).get("D")).get(0)).equals(removeRef)) {
                        list.add(t);
                        names.removeAt(x + 1);
                        names.removeAt(x);
                    }
                    if (o instanceof PdfArray) {
                    }
                }
            }
            PdfArray kidskx = (PdfArray) kid.get("Kids");
            if (kidskx != null) {
                collectDestsFromKids(removeRef, list, kidskx);
            }
        }
    }

    /**
     * Removes the page with the given 1-based number and returns the new page count. The last
     * remaining page and out-of-range numbers are refused, returning the count unchanged: removing
     * page 2 of 3 returns 2.
     */
    public int removePage(int removeNumber) throws PdfException {
        int n = getPageCount();
        if (n == 1 || removeNumber <= 0 || removeNumber > n) return n;
        PdfDictBase catalog = getCatalog();
        PdfDictBase outlines = catalog.getChildDict(this, "Outlines");
        PdfPage page = (PdfPage) cachedPages.get(removeNumber - 1);
        cachedPages.remove(removeNumber - 1);
        // The comparison reference is rebuilt from the page's own number and generation so it
        // matches the references held in Kids arrays.
        PdfReference removeRef = new PdfReference(xrefTable.getReference(page.entry.objectNum, page.entry.generation), xrefTable);
        PdfReference parentRef = (PdfReference) page.get("Parent");
        PdfDictBase parent = (PdfDictBase) xrefTable.resolve(parentRef);
        List names = null;
        boolean stop = false;
        boolean removed = false;
        {
            PdfArray kids = (PdfArray) parent.get("Kids");
            // Only the page's direct parent is searched; the page object is marked Deleted once
            // its reference is taken out.
            for (int i = 0; i < kids.size() && !stop; i++) {
                PdfReference ref = (PdfReference) kids.get(i);
                if (ref.equals(removeRef)) {
                    kids.removeAt(i);
                    page.put("Deleted", new PdfString("Pat"));
                    removed = true;
                    // now we must remove all outlines (if any)
                    if (outlines != null) {
                        // Destination names are collected only when the document has an outline,
                        // and outline items pointing at the page are unlinked.
                        names = collectDestsFromNames(removeRef);
                        PdfReference firstRef = (PdfReference) outlines.get("First");
                        PdfDictBase first = (PdfDictBase) xrefTable.resolve(firstRef);
                        if (first != null) {
                            PdfReference.ReferencePair drx = collectOutlineRange(first, names, removeRef);
                            if (drx == null) {
                                outlines.remove("First");
                                outlines.remove("Last");
                            } else {
                                outlines.put("First", drx.first);
                                outlines.put("Last", drx.last);
                            }
                        }
                    }
                    stop = true;
                }
            }
        }
        if (removed) {
            PdfInteger countx;
            // Count is decremented on the parent and each ancestor in turn, stopping at the first
            // node without a Count.
            do {
                if ((countx = (PdfInteger) parent.get("Count")) == null) {
                    break;
                }
                parent.put("Count", new PdfInteger(countx.value - 1));
                PdfReference refParent = (PdfReference) parent.get("Parent");
                parent = (PdfDictBase) xrefTable.resolve(refParent);
            }
            while (parent != null);
        }

        // Link annotations on the remaining pages that lead to the removed page are dropped; a D
        // entry may be a reference to an array, a direct array, or a name found among the removed
        // destinations. Walking each array backwards keeps removals from skipping entries.
        Iterator iter = cachedPages.iterator();
        while (iter.hasNext()) {
            PdfPage p = (PdfPage) iter.next();
            PdfArray anotx = (PdfArray) xrefTable.resolve(p.get("Annots"));
            if (anotx == null) continue;
            for (int a = anotx.size() - 1; a >= 0; a--) {
                PdfReference aref = (PdfReference) anotx.get(a);
                PdfDictBase annot = (PdfDictBase) xrefTable.resolve(aref);
                if (annot == null) continue;
                PdfName atype = ((PdfName) annot.get("Subtype"));
                if (atype == null) continue;
                if ("/Link".equals(atype.toString())) {
                    PdfDictBase actionx = (PdfDictBase) xrefTable.resolve(annot.get("A"));
                    if (actionx == null) continue;
                    PdfEntry dest = actionx.get("D");
                    if (dest == null) continue;
                    PdfObject destref = null;
                    if (dest.getType() == 2) {
                        destref = xrefTable.resolve(dest);
                        if (destref instanceof PdfArray) {
                            PdfArray desra = ((PdfArray) destref);
                            if (desra != null) {
                                destref = desra.get(0);
                                if (destref instanceof PdfReference
                                        && removeRef.equals((PdfReference) desra.get(0))) {
                                    anotx.removeAt(a);
                                }
                            }
                        }
                        if (destref instanceof PdfDictBase) {
                        }
                    } else if (dest.getType() == 9) {
                        if (removeRef.equals(((PdfArray) dest).get(0))) {
                            anotx.removeAt(a);
                        }
                    } else if (names != null) {
                        if (names.contains(dest)) {
                            anotx.removeAt(a);
                        }
                    }
                }
            }
        }
        // The root Count is reset to the size of the page list, which already lacks the removed
        // page.
        PdfReference pagesRef = (PdfReference) catalog.get("Pages");
        if (pagesRef != null) {
            PdfDictBase pages = (PdfDictBase) xrefTable.resolve(pagesRef);
            n = getPageCount();
            pages.put("Count", new PdfInteger(n));
            return n;
        } else {
            return getPageCount();
        }
    }

    /**
     * Numbers each page's objects against the target set through the shared lookup map; the page
     * list must be buildable.
     */
    private void assignAllPageObjects(HashSet target, HashMap supLookup) throws PdfException {
        int n = getPageCount();
        for (int i = 0; i < n; i++) {
            PdfPage page = getPage(i);
            page.assignNumbers(target, supLookup);
        }
    }

    /**
     * Gathers resource objects from every page and every named fragment; the set drops duplicates
     * shared between pages.
     */
    private HashSet collectResourceObjects() {
        ArrayList ric = new ArrayList();
        int n = getPageCount();
        for (int i = 0; i < n; i++) {
            PdfPage page = getPage(i);
            ric.addAll(page.getResourceObjects());
        }
        if (namedContents != null) {
            Iterator<PageFragment> iter = namedContents.values().iterator();
            while (iter.hasNext()) {
                PageFragment fx = iter.next();
                ric.addAll(fx.getResourceObjects());
            }
        }
        return new HashSet(ric);
    }

    /**
     * Builds the color space resources: with a calibrated flag set it adds DefaultRGB as CalRGB
     * and DefaultGray as CalGray, sharing one white point array. PCSp is added in every case as a
     * Pattern space over DeviceRGB, which lets uncolored patterns take RGB color values.
     */
    public PdfDictionary buildColorSpaces(XrefTable xrefTable) {
        PdfDictionary colorSpaces = new PdfDictionary(xrefTable);
        if (calibratedRgb | calibratedGray) {
            PdfArray wp = new PdfArray(xrefTable);
            wp.add(new PdfReal(0.9505f));
            wp.add(new PdfReal(1));
            wp.add(new PdfReal(1.089f));
            PdfArray m = new PdfArray(xrefTable);
            m.add(new PdfReal(0.4124f));
            m.add(new PdfReal(0.2126f));
            m.add(new PdfReal(0.0193f));
            m.add(new PdfReal(0.3576f));
            m.add(new PdfReal(0.7152f));
            m.add(new PdfReal(0.1192f));
            m.add(new PdfReal(0.1805f));
            m.add(new PdfReal(0.0722f));
            m.add(new PdfReal(0.9505f));
            PdfArray g = new PdfArray(xrefTable);
            g.add(new PdfReal(2.2f));
            g.add(new PdfReal(2.2f));
            g.add(new PdfReal(2.2f));
            PdfArray cs1 = new PdfArray(xrefTable);
            colorSpaces.putObject("DefaultRGB", cs1);
            cs1.add(new PdfName("CalRGB"));
            PdfDictionary crgb = new PdfDictionary(xrefTable);
            crgb.putObject("Matrix", m);
            crgb.putObject("Gamma", g);
            crgb.putObject("WhitePoint", wp);
            cs1.add(crgb);
            PdfArray cs2 = new PdfArray(xrefTable);
            PdfDictionary cgr = new PdfDictionary(xrefTable);
            cgr.putObject("WhitePoint", wp);
            cgr.putObject("Gamma", new PdfReal(2.2f));
            cs2.add(new PdfName("CalGray"));
            cs2.add(cgr);
            colorSpaces.putObject("DefaultGray", cs2);
        }
        PdfArray pcs = new PdfArray(xrefTable);
        colorSpaces.putObject("PCSp", pcs);
        pcs.add(new PdfName("Pattern"));
        pcs.add(new PdfName("DeviceRGB"));
        return colorSpaces;
    }
}
