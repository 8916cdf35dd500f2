/*
 * Holds the settings and shared state of one document conversion: the parsed elements, page format
 * and numbering, output switches, a CSS style cache and the font cache. The constructor reads
 * three system properties, and setConfigProperties later overrides some of them, so the order of
 * those calls decides the final flags. Root and body elements can be set only once. Most other
 * fields are plain values that callers set and renderers read during layout.
 */
package com.melvatro.html.doc;

import com.melvatro.PageSize;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.util.LicenseSupport;
import com.melvatro.util.ProgressTracker;
import com.melvatro.util.TextUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DocumentContext {

    /**
     * The first root given to setRootElement; getTitle, getPageCount, getFontSize and getParseTree
     * all read from it.
     */
    private BoxElement rootElement;

    private BoxElement bodyElement;

    /**
     * hasPageElement tests exactly whether this is non-null.
     */
    private TableElement  pageElement;

    private PageSize pageFormat;

    private LayoutState renderer;

    private String title;
    private String baseHref;
    private URL baseUrl;
    private int pageNumber;
    private int columnCount;
    /**
     * Stays at -1 until setZoom is called.
     */
    private double zoom = -1;
    private int pageIndex;
    private boolean linksEnabled;
    private boolean tooltipsEnabled;
    private boolean bookmarksEnabled;
    private boolean hyphenationEnabled;
    private boolean fullPageMode;
    private boolean fitToPage;

    /**
     * Kept apart from fontCache: setRenderContext sets only this field, while getFileCache and
     * getFontCache use the cache given to the constructor.
     */
    private FontCache renderContext;

    /**
     * Maps a name to comma-joined values, and is created on the first addStyleProperty.
     */
    private HashMap styleProperties;
    private boolean autoFit = true;

    private boolean scriptsEnabled;

    private boolean autoBreak;

    private boolean clipEnabled;

    private boolean  underlineLinks;
    private boolean wordWrap;

    private String encoding;
    private String encodingPattern;

    /**
     * Package-private, so classes in this package can read it directly; within this class,
     * setConfigProperties is its only writer.
     */
    Properties configProperties;
    private boolean keepTogether;
    private boolean embedFonts;

    private FontCache fontCache;

    private short pageRotation;

    /**
     * Filled from outside this class; hasPageBreakAfter is its only reader here.
     */
    public HashSet pageBreakPositions = new HashSet();

    private boolean idsAsDestinations;
    private boolean rtl;
    private boolean showBorders;

    /**
     * Keyed by CSS text; it only grows, by one entry per distinct text, while this context lives.
     */
    private HashMap<String, CssStyle> styleCache;

    private String placeholder;
    private boolean useStrictParsing;
    private boolean draft;
    private boolean strictMode;

    /**
     * Holds document-wide rendering settings, the root and header elements, and a per-document
     * cache that shares one style object per distinct CSS text.
     */
    public DocumentContext(FontCache fontCache) {

        // The placeholder text until setPlaceholder replaces it.
        placeholder = "###";

        this.fontCache = fontCache;

        // 250 is only the starting capacity; the map grows as needed.
        this.styleCache = new HashMap<String, CssStyle>(250);

        try{
            // This default is "true", and the match is case-sensitive, unlike the two checks
            // below.
            this.idsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations", "true"));
        }
        catch(Exception e){}

        // System.getProperty can throw SecurityException. Each read is wrapped so a denied read
        // leaves the field at its default.
        try{
            this.rtl = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl", "false"));
        }
        catch(Exception e){}

        try{
            // The backgroundAsPatterns initializer runs before the constructor body, even though
            // it is declared further down, so this assignment is the value that stands.
            this.backgroundAsPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns", "true"));
        }
        catch(Exception e){}

    }


    /**
     * One per context, created with the object.
     */
    private final LengthFactory lengthFactory = new LengthFactory();

    /**
     * The licence the conversion runs under; the renderers read it to decide on the demo marks. Null when
     * none was applied.
     */
    private LicenseSupport.License license;

    private ProgressTracker progressTracker;
    private short debugLevel;
    private boolean directionSet;

    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    /** The progress tracker of the conversion. */
    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    /**
     * 0 until setScale is called.
     */
    private float scale;

    /** Points per pixel of the conversion; physical lengths (mm, pt, in …) in points are divided by it. */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setDebugLevel(short debugLevel) {
        this.debugLevel = debugLevel;
    }

    /** True once the first styled element has given the document its direction. */
    public boolean isDirectionSet() {
        return directionSet;
    }

    /** A right-to-left first element makes the document right-to-left; only the first call counts. */
    public void setDirection(boolean rightToLeft) {
        // directionSet is raised on every call; keeping only the first call is left to callers
        // that test isDirectionSet first. A false argument never clears rtl, so a right-to-left
        // setting from the system property or setRtl survives.
        directionSet = true;
        if (rightToLeft) rtl = true;
    }

    public LengthFactory getLengthFactory() {
        return lengthFactory;
    }

    public void setLicense(LicenseSupport.License license) {
        this.license = license;
    }

    public LicenseSupport.License getLicense() {
        return license;
    }

    // returns the shared instance for styles with the same CSS text
    public CssStyle internStyle(CssStyle cssstyle) {

        // The first style stored under a given CSS text is kept. Later styles with the same text
        // get that first instance back, and the argument is dropped. Every caller then shares one
        // object, so changing it changes them all.
        String key = cssstyle.toCssString().intern();
        CssStyle style = this.styleCache.get(key);
        if (style == null) {
            // A miss stores the argument itself, and that object becomes the shared one.
            this.styleCache.put(key, cssstyle);
            style = cssstyle;
        }
        return style;
    }

    public boolean getRtl() {
        // Returns whatever wrote last among the constructor, setConfigProperties, setRtl and
        // setDirection(true).
        return rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    /**
     * A repeated name appends rather than replaces: adding "a" and then "b" stores "a,b".
     */
    public void addStyleProperty(String name, String value) {

        if (styleProperties == null) {
            // Created lazily, which is why getStyleProperty checks for null.
            styleProperties = new HashMap();
        }

        String existing = (String)styleProperties.get(name);
        if (existing != null) {
            // Values are joined with a comma and no space.
            styleProperties.put(name, existing + "," + value);
        }
        else {
            styleProperties.put(name, value);
        }

    }

    /**
     * Returns null until any property has been added.
     */
    public String getStyleProperty(String name) {

        if (styleProperties == null) {
            return null;
        }
        // Unknown names also give null.
        return  (String)styleProperties.get(name);
    }

    public URL getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseHref() {
        return baseHref;
    }

    public void setBaseHref(String baseHref) {
        this.baseHref = baseHref;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BoxElement getRootElement() {
        return rootElement;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Only the first body element is kept. Later calls are ignored while one is set.
     */
    public void setBodyElement(BoxElement bodyElement) {
        if (this.bodyElement != null) {
            return;
        }
        this.bodyElement = bodyElement;
    }

    public BoxElement getBodyElement(){
        return  bodyElement;
    }

    /**
     * Only the first root element is kept. Later calls are ignored while one is set.
     */
    public void setRootElement(BoxElement rootElement) {
        if (this.rootElement != null) {
            return;
        }
        this.rootElement = rootElement;
    }

    /**
     * With no root element yet, this falls back to 16, the same value as getDefaultFontSize.
     */
    public float getFontSize(){
        if(rootElement == null){
            return 16;
        }
        return rootElement.getFontSize();
    }

    /**
     * An explicit title wins only if it is not blank. Otherwise the first TITLE child of a HEAD
     * directly under the root is used and cached in the title field. A blank title triggers the
     * search again on every call.
     */
    public String getTitle() {
        if ((title != null) && (title.trim().length() > 0)) {
            return title;
        }
        if (rootElement == null) {
            return null;
        }
        // fall back to the title element inside the document head
        int count = rootElement.getChildCount();
        for (int i = 0; i < count; i++) {
            Element child = rootElement.getChild(i);
            // A HEAD without a TITLE does not end the search; later HEAD children of the root are
            // still checked.
            if (child.getTag() == ElementKind.HEAD) {
                int count2 = child.getChildCount();
                for (int j = 0; j < count2; j++) {
                    Element grandChild = child.getChild(j);
                    if (grandChild.getTag() == ElementKind.TITLE) {
                        this.title = grandChild.getText();
                        return this.title;
                    }
                }
            }
        }
        return null;
    }

    /**
     * With no root element, the count is 1.
     */
    public int getPageCount() {
        // Each child of the root counts as one page here.
        if(rootElement != null) {
            return rootElement.getChildCount();
        }
        return 1;
    }

    public void applyPageSettings(Map hashtable, int i) {

    }

    public void setPageRotation(short rotation) {
        this.pageRotation = rotation;
    }

    public short getPageRotation() {
        return pageRotation;
    }

    /**
     * Needs the font cache given to the constructor to be non-null.
     */
    public FileCache getFileCache() {
        return fontCache.fileCache;
    }

    public FontCache getFontCache() {
        return fontCache;
    }

    public boolean getEmbedFonts(){
        return embedFonts;
    }

    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
    }

    public boolean getKeepTogether() {
        return keepTogether;
    }

    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }

    public boolean getClipEnabled(){
        return clipEnabled;
    }

    public void setClipEnabled(boolean clipEnabled) {
        this.clipEnabled = clipEnabled;
    }

    public boolean getAutoBreak(){
        return autoBreak;
    }

    public void setAutoBreak(boolean autoBreak) {
        this.autoBreak = autoBreak;
    }

    public boolean hasPageElement(){
        return pageElement != null;
    }

    public TableElement getPageElement() {
        return pageElement;
    }

    public void setPageElement(TableElement pageElement) {
        this.pageElement = pageElement;
    }

    public void setPageFormat(PageSize pageFormat){
        this.pageFormat = pageFormat;
    }

    public PageSize getPageFormat(){
        return pageFormat;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int colCount) {
        this.columnCount = colCount;
    }

    public double getZoom(){
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public boolean getUnderlineLinks(){
        return underlineLinks;
    }

    public void setUnderlineLinks(boolean underline){
        this.underlineLinks = underline;
    }

    public int getDefaultFontSize() {
        return 16;
    }

    public String getDefaultFontFamily() {
        // Serif is one of Java's logical font names, so AWT resolves it on any platform.
        return "Serif";
    }

    public String getEncoding(){
        return this.encoding;
    }

    public String getEncodingPattern() {
        return this.encodingPattern;
    }

    /**
     * A null pattern defaults to the character range from '!' to '~', which TextUtil.expandRanges
     * expands before it is stored.
     */
    public void setEncoding(String encoding, String pattern) {

        this.encoding = encoding;
        if (pattern == null) {
            pattern = "!-~";
        }
        // Only the expanded form is stored, and getEncodingPattern returns that, not the pattern
        // passed in.
        this.encodingPattern = TextUtil.expandRanges(pattern);
    }

    public boolean getWordWrap() {
        return this.wordWrap;
    }

    public void setWordWrap(boolean word_wrap) {
        this.wordWrap = word_wrap;
    }

    /**
     * True if any recorded break position is strictly greater than pos. An empty set gives false.
     * Every entry must be an Integer, or the cast throws.
     */
    public boolean hasPageBreakAfter(int pos){
        // With positions 100 and 250, pos 200 gives true and pos 250 gives false.
        Iterator iterator = pageBreakPositions.iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            if (integer.intValue() > pos) {
                return true;
            }
        }
        return false;
    }

    public boolean getScriptsEnabled() {
        return scriptsEnabled;
    }

    public void setScriptsEnabled(boolean scripts) {
        this.scriptsEnabled = scripts;
    }

    public String getProperty(String str) {
        // Stays null until setConfigProperties gets a non-null object, and becomes null again if
        // it later gets null.
        if (configProperties == null) {
            return null;
        }
        return configProperties.getProperty(str);
    }

    public void setShowBorders(boolean showBorders) {
        this.showBorders = showBorders;
    }

    /**
     * A null argument only clears configProperties and leaves every flag as it was.
     */
    public void setConfigProperties(Properties configProperties) {

        this.configProperties = configProperties;

        // The system-property values set in the constructor stand until this runs with a non-null
        // object.
        if(configProperties != null){

            // Read with no default, so idsAsDestinations changes only when this key is present.
            String s = configProperties.getProperty("melvatro.ids.as.destinations", null);

            if(s != null){
                this.idsAsDestinations = "true".equals(s);
            }

            // Unlike idsAsDestinations, a missing key resets tooltips to false.
            s = configProperties.getProperty("melvatro.generate.tooltips", "false");

            tooltipsEnabled = "true".equals(s);

            // This can only switch patterns off. Once the system property has set it to false,
            // config cannot turn it back on.
            if(backgroundAsPatterns){

                s = configProperties.getProperty("melvatro.background.as.patterns", "true");

                backgroundAsPatterns = "true".equalsIgnoreCase(s);
            }

            // Always overwritten: a missing key sets rtl to false, even when the system property
            // forced it on.
            rtl = "true".equalsIgnoreCase(configProperties.getProperty("melvatro.force.rtl", "false"));
        }

    }

    public void resetElementCounter() {
        // Sets elementCounter back to 0; incrementElementCounter counts up from there.
        elementCounter = 0;
    }

    /**
     * Public, so other classes can read or write it directly.
     */
    public int elementCounter = 0;

    public void incrementElementCounter(){
        elementCounter++;
    }

    public boolean getIdsAsDestinations() {
        // Starts from the constructor's system-property read, and setConfigProperties can replace
        // it.
        return idsAsDestinations;
    }

    public boolean getTooltipsEnabled(){
        // False until setConfigProperties runs with a non-null object; there is no setter of its
        // own.
        return tooltipsEnabled;
    }

    public boolean getBookmarksEnabled(){
        return bookmarksEnabled;
    }

    public void setBookmarksEnabled(boolean bookmarks) {
        this.bookmarksEnabled = bookmarks;
    }

    public boolean getHyphenationEnabled(){
        return hyphenationEnabled;
    }

    public void setHyphenationEnabled(boolean h) {
        this.hyphenationEnabled = h;
    }

    public void setRenderContext(FontCache rs) {
        this.renderContext = rs;
    }

    private boolean smoothing = true;

    /**
     * Public, and written by both the constructor and setConfigProperties; readers take the field
     * directly.
     */
    public boolean backgroundAsPatterns = true;

    public FontCache getRenderContext() {
        return this.renderContext;
    }

    public boolean getSmoothing(){
        return smoothing;
    }

    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public boolean getLinksEnabled(){
        return linksEnabled;
    }

    public void setLinksEnabled(boolean linksEnabled) {
        this.linksEnabled = linksEnabled;
    }

    public String getPlaceholder(){
        return this.placeholder;
    }

    public void setUseStrictParsing(boolean strictParsing) {
        this.useStrictParsing = strictParsing;
    }

    public boolean getUseStrictParsing(){
        return this.useStrictParsing;
    }

    public boolean getAutoFit(){
        return autoFit;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public boolean getDraft(){
        return this.draft;
    }

    public void setStrictMode(boolean strict) {
        this.strictMode = strict;
    }

    public boolean getStrictMode(){
        return this.strictMode;
    }

    public LayoutState getLayoutState() {
        return renderer;
    }

    public void setLayoutState(LayoutState renderer) {
        this.renderer = renderer;
    }


    // Output options that MELVATRO hands on after parsing.
    private int pageWidth;
    private boolean outlinesFromAnchors;
    private boolean outlinesFromHeadings;
    private boolean pdfFormsEnabled;
    private String pdfFormsSpec;
    private String pdfFormsFields;
    private boolean pdfaCompliant;
    private boolean pdfUa;
    private boolean inlineMode;
    private TableElement tocTable;

    public void setHyperlinksDisabled(boolean disabled) {
        // Writes the same field as setLinksEnabled, inverted, so whichever of the two runs last
        // decides.
        this.linksEnabled = !disabled;
    }

    public void setOutlinesFromAnchors(boolean outlinesFromAnchors) {
        this.outlinesFromAnchors = outlinesFromAnchors;
    }

    public void setOutlinesFromHeadings(boolean outlinesFromHeadings) {
        this.outlinesFromHeadings = outlinesFromHeadings;
    }

    public boolean isOutlinesFromAnchors() {
        return outlinesFromAnchors;
    }

    public boolean isOutlinesFromHeadings() {
        return outlinesFromHeadings;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setPdfFormsEnabled(boolean pdfFormsEnabled) {
        this.pdfFormsEnabled = pdfFormsEnabled;
    }

    public boolean isPdfFormsEnabled() {
        return pdfFormsEnabled;
    }

    public void setPdfForms(String spec, String fields) {
        this.pdfFormsSpec = spec;
        this.pdfFormsFields = fields;
    }

    public void setPdfaCompliant(boolean pdfaCompliant) {
        this.pdfaCompliant = pdfaCompliant;
    }

    public void setPdfUa(boolean pdfUa) {
        this.pdfUa = pdfUa;
    }

    /**
     * PDF/UA output is tagged and marks page decorations as artifacts.
     */
    public boolean isTagged() {
        return pdfUa;
    }

    public boolean markArtifacts() {
        // Reads the same pdfUa flag as isTagged; setPdfaCompliant affects neither.
        return pdfUa;
    }

    public void setInlineMode(boolean inlineMode) {
        this.inlineMode = inlineMode;
    }

    public void setTocTable(TableElement tocTable) {
        this.tocTable = tocTable;
    }

    /** The TOC table (the first melvatro:toc), or null. */
    public TableElement getTocTable() {
        return tocTable;
    }

    /**
     * The parsed element tree, whose formatReport(int) is the parse part of MELVATRO.dump.
     */
    public BoxElement getParseTree() {
        return rootElement;
    }
}
