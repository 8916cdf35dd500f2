/*
 * Holds the settings and per-document state that a rendering run reads: output flags, page
 * options, fonts, resource loading and the parsed root and head elements. Three flags (ids as
 * destinations, forced right-to-left and background patterns) start from JVM system properties in
 * the constructor, and setProperties can later override each of them by its own rule. The root
 * element, once set, feeds getTitle, getBaseFontSize and getRootDepth, which return fixed
 * fallbacks until then. The class also shares canonical StyleDeclaration objects through intern2
 * and gathers repeated attributes into comma-joined strings.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.DocumentLayout;
import com.melvatro.html.doc.elements.SelectorContext;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.util.InterfaceSupport;
import com.melvatro.util.ResourceLoader;
import com.melvatro.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

public class DocumentState {
    private FontCache fontCache;
    private DocumentLayout layout;
    private String title;
    private URL baseUrl;
    private String publicId;
    private String charset;
    private String defaultFontName;
    private boolean useDefaultFonts;
    private boolean landscape;
    private ResourceLoader resourceLoader;
    Properties properties;
    private boolean useIdsAsDestinations;
    private boolean generateTooltips;
    private boolean embedFonts;
    private boolean debugMode;
    /**
     * Raw public set read by hasPageBreakAfter, which casts every element to Integer, so only
     * Integer page numbers may be added; any other element makes that loop throw
     * ClassCastException.
     */
    public HashSet pageBreaks;
    private short floatType;
    private boolean compressed;
    private boolean kerning;
    private boolean strict;
    /**
     * Canonical declarations keyed by their toKeyString text; only intern2 writes to it, and
     * nothing in this class clears it.
     */
    private HashMap<String, StyleDeclaration> interned;
    private boolean linkable;
    private String placeholder;
    private int columns;
    private int pageCount;
    private int scale;
    private double zoom;
    private boolean fitToPage;
    private boolean blankPages;
    private boolean printBackground;
    private boolean hyphenate;
    private boolean keepAspect;
    private boolean autoFit;
    private boolean wrapText;
    private boolean skipEmpty;
    private PageLayout renderer;
    /**
     * Public, and also changed through resetCounter and incrementCounter; nothing in this class
     * reads it.
     */
    public int counter;
    private InterfaceSupport.InterfaceType interfaceType;
    private SelectorContext rootElement;
    private SelectorContext headElement;
    private boolean rtl;
    private boolean ignoreErrors;
    private boolean sharedState;
    /**
     * Created lazily by the first addAttribute, so it stays null, and getAttribute returns null,
     * until then.
     */
    private HashMap attributes;
    public boolean backgroundAsPatterns;

    public DocumentState(FontCache fontCache) {
        // Defaults that differ from the field zero values; autoFit has no setter, so isAutoFit
        // keeps returning true.
        this.autoFit = true;
        this.zoom = -1.0D;
        this.kerning = true;
        this.backgroundAsPatterns = true;
        this.placeholder = "###";
        this.pageBreaks = new HashSet();
        this.counter = 0;
        this.fontCache = fontCache;
        this.interned = new HashMap<>(250);

        // System.getProperty can throw SecurityException under a security manager, so each read is
        // wrapped separately: one failure keeps that flag's earlier value and the remaining reads
        // still run.
        try {
            // Exact, case-sensitive match: only "true" enables it, while "TRUE" leaves it false,
            // unlike the two case-insensitive reads below; if the read throws, it stays false.
            this.useIdsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations", "true"));
        } catch (Exception e) {
        }

        try {
            this.rtl = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl", "false"));
        } catch (Exception e) {
        }
        try {
            // If this read throws, the true assigned earlier in the constructor stays in force.
            this.backgroundAsPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns", "true"));
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first declaration registered under sd's key string, registering sd itself when
     * the key is new; two separately built declarations with equal keys both resolve to whichever
     * was passed first, so callers must keep the returned object rather than sd.
     */
    public StyleDeclaration intern2(StyleDeclaration sd) {
        String key = sd.toKeyString().intern();
        StyleDeclaration sd2 = this.interned.get(key);
        if (sd2 == null) {
            this.interned.put(key, sd);
            return sd;
        } else {
            return sd2;
        }
    }

    public boolean isRtl() {
        return this.rtl;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    /**
     * Repeated names accumulate instead of replacing: adding "class" with "a" and then "class"
     * with "b" stores "a,b".
     */
    public void addAttribute(String name, String value) {
        if (this.attributes == null) {
            this.attributes = new HashMap();
        }

        String oldValue = (String)this.attributes.get(name);
        if (oldValue != null) {
            String newValue = oldValue + "," + value;
            this.attributes.put(name, newValue);
        } else {
            this.attributes.put(name, value);
        }

    }

    public String getAttribute(String name) {
        return this.attributes == null ? null : (String)this.attributes.get(name);
    }

    public URL getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPublicId() {
        return this.publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public SelectorContext getRootElement() {
        return this.rootElement;
    }

    public void setHeadElement(SelectorContext headElement) {
        // only the first head element is kept
        if (this.headElement != null) {
            return;
        }

        this.headElement = headElement;
    }

    public SelectorContext getHeadElement() {
        return this.headElement;
    }

    public void setRootElement(SelectorContext rootElement) {
        // only the first root element is kept
        if (this.rootElement != null) {
            return;
        }

        this.rootElement = rootElement;
    }

    public float getBaseFontSize() {
        // 16 until a root element is set; after that it follows the root's own font size.
        return this.rootElement == null ? 16.0F : this.rootElement.getFontSize();
    }

    /**
     * A non-blank explicit title wins, and a whitespace-only one counts as absent. Otherwise it
     * searches only the root's direct children for HEAD and that element's direct children for
     * TITLE, and stores the first TITLE text found in title so later calls return it without
     * scanning (unless that text is blank). With no root or no match it returns null and stores
     * nothing.
     */
    public String getTitle() {
        if (this.title != null && this.title.trim().length() > 0) {
            return this.title;
        } else if (this.rootElement == null) {
            return null;
        } else {
            int cc = this.rootElement.getChildCount();

            for(int i = 0; i < cc; ++i) {
                DocElement element = this.rootElement.getChild(i);
                // Tag names are compared by reference, so a match needs the element's tag name to
                // be the very same String instance as the MarkupStrings constant; an equal but
                // separate string is skipped.
                if (element.getTagName() == MarkupStrings.HEAD) {
                    int cc2 = element.getChildCount();

                    for(int j = 0; j < cc2; ++j) {
                        DocElement element2 = element.getChild(j);
                        if (element2.getTagName() == MarkupStrings.TITLE) {
                            this.title = element2.getText();
                            return this.title;
                        }
                    }
                }
            }

            return null;
        }
    }

    public int getRootDepth() {
        // Returns 1 until a root element is set.
        return this.rootElement != null ? this.rootElement.getDepth() : 1;
    }

    public void applyOptions(Map options, int mode) {
    }

    public void setFloatType(short floatType) {
        this.floatType = floatType;
    }

    public short getFloatType() {
        return this.floatType;
    }

    public FileCache getFileCache() {
        // Reads the file cache straight off the FontCache given to the constructor, so a null
        // FontCache fails here with NullPointerException.
        return this.fontCache.fileCache;
    }

    public FontCache getFontCache() {
        return this.fontCache;
    }

    public boolean isUseDefaultFonts() {
        return this.useDefaultFonts;
    }

    public void setUseDefaultFonts(boolean useDefaultFonts) {
        this.useDefaultFonts = useDefaultFonts;
    }

    public boolean isPrintBackground() {
        return this.printBackground;
    }

    public void setPrintBackground(boolean printBackground) {
        this.printBackground = printBackground;
    }

    public boolean isFitToPage() {
        return this.fitToPage;
    }

    public void setFitToPage(boolean fitToPage) {
        this.fitToPage = fitToPage;
    }

    public boolean isKeepAspect() {
        return this.keepAspect;
    }

    public void setKeepAspect(boolean keepAspect) {
        this.keepAspect = keepAspect;
    }

    public boolean hasLayout() {
        return this.layout != null;
    }

    public DocumentLayout getLayout() {
        return this.layout;
    }

    public void setLayout(DocumentLayout layout) {
        this.layout = layout;
    }

    public void setInterfaceType(InterfaceSupport.InterfaceType type) {
        this.interfaceType = type;
    }

    public InterfaceSupport.InterfaceType getInterfaceType() {
        return this.interfaceType;
    }

    public int getColumns() {
        return this.columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getScale() {
        return this.scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public double getZoom() {
        return this.zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public boolean isLandscape() {
        return this.landscape;
    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public int getDefaultFontSize() {
        return 16;
    }

    public String getDefaultFontFamily() {
        return "Serif";
    }

    public String getDefaultFontName() {
        return this.defaultFontName;
    }

    public String getCharset() {
        return this.charset;
    }

    public void setFontEncoding(String defaultFontName, String charset) {
        this.defaultFontName = defaultFontName;
        if (charset == null) {
            // printable ASCII range by default
            charset = "!-~";
        }

        // charset keeps the result of StringUtils.expandRanges, not the argument as passed, so
        // getCharset returns the expanded text.
        this.charset = StringUtils.expandRanges(charset);
    }

    public boolean isBlankPages() {
        return this.blankPages;
    }

    public void setBlankPages(boolean blankPages) {
        this.blankPages = blankPages;
    }

    /**
     * True when any recorded break is strictly greater than page, not only the next one: with
     * breaks {3, 7}, page 5 gives true because 7 > 5, while page 7 gives false; an empty set gives
     * false, and HashSet order does not matter because any match returns.
     */
    public boolean hasPageBreakAfter(int page) {
        for (Integer pb : (HashSet<Integer>) this.pageBreaks) {
            if (pb.intValue() > page) {
                return true;
            }
        }

        return false;
    }

    public boolean isIgnoreErrors() {
        return this.ignoreErrors;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    /**
     * Null before setProperties has been called with a non-null argument, and again after
     * setProperties(null).
     */
    public String getProperty(String name) {
        return this.properties == null ? null : this.properties.getProperty(name);
    }

    public void setSharedState(boolean shared) {
        this.sharedState = shared;
    }

    public void setProperties(Properties properties) {
        // A null argument drops the stored Properties but leaves every flag as it was; with a
        // non-null one each flag follows the rule traced below.
        this.properties = properties;
        if (this.properties != null) {
            // Changes the ids flag only when the key is present, so otherwise the value from the
            // system property survives.
            String s = properties.getProperty("melvatro.ids.as.destinations", null);
            if (s != null) {
                this.useIdsAsDestinations = "true".equals(s);
            }

            // Reset on every non-null call; a missing key turns tooltips off.
            this.generateTooltips = "true".equals(properties.getProperty("melvatro.generate.tooltips", "false"));
            // This step can only turn background patterns off: once false, from the system
            // property or an earlier call, a later "true" here cannot bring it back.
            if (this.backgroundAsPatterns) {
                this.backgroundAsPatterns = "true".equalsIgnoreCase(properties.getProperty("melvatro.background.as.patterns", "true"));
            }

            // Unlike the ids flag, rtl is overwritten even when the key is missing: after
            // -Dmelvatro.force.rtl=true or setRtl(true), a Properties without that key sets rtl
            // back to false.
            this.rtl = "true".equalsIgnoreCase(properties.getProperty("melvatro.force.rtl", "false"));
        }

    }

    public void resetCounter() {
        this.counter = 0;
    }

    public void incrementCounter() {
        ++this.counter;
    }

    public boolean isUseIdsAsDestinations() {
        return this.useIdsAsDestinations;
    }

    public boolean isGenerateTooltips() {
        return this.generateTooltips;
    }

    public boolean isEmbedFonts() {
        return this.embedFonts;
    }

    public void setEmbedFonts(boolean embedFonts) {
        this.embedFonts = embedFonts;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public ResourceLoader getResourceLoader() {
        return this.resourceLoader;
    }

    public boolean isKerning() {
        return this.kerning;
    }

    public void setKerning(boolean kerning) {
        this.kerning = kerning;
    }

    public boolean isLinkable() {
        return this.linkable;
    }

    public void setLinkable(boolean linkable) {
        this.linkable = linkable;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getPlaceholder() {
        return this.placeholder;
    }

    public void setHyphenate(boolean hyphenate) {
        this.hyphenate = hyphenate;
    }

    public boolean isHyphenate() {
        return this.hyphenate;
    }

    public boolean isAutoFit() {
        return this.autoFit;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    public boolean isWrapText() {
        return this.wrapText;
    }

    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    public boolean isSkipEmpty() {
        return this.skipEmpty;
    }

    public PageLayout getRenderer() {
        return this.renderer;
    }

    public void setRenderer(PageLayout renderer) {
        this.renderer = renderer;
    }
}
