/*
 * Holds the settings and shared state for converting one parsed HTML document: parsing and layout
 * flags, the root and body elements, the title, attributes, font access and a bounded cache of
 * interned CssStyle objects. The constructor seeds three flags from system properties, and
 * setProperties can later override them from a Properties object. internElement lets equal styles
 * share one instance up to 250 entries. Root and body are set once, and getTitle falls back to
 * searching the body's HEAD element when no nonblank title was set.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextBlockElement;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.util.FontSettings;
import com.melvatro.util.PdfTextUtils;
import com.melvatro.util.RenderContext;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

@SuppressWarnings({ "UseOfObsoleteCollectionType", "unchecked" })
public class DocumentContext
{
    /** Render context to use for the whole document. */
    private RenderContext renderContext;

    private boolean convertLinks;
    private boolean pageBreakEnabled;
    private boolean strictParsing;
    private boolean autoBreak;
    private ContainerElement root;
    private boolean inlineMode;
    private boolean keepLinks = true;
    private boolean keepNewlines;
    private String encoding;
    private String allowedChars;
    // Raw set that hasIdAbove reads as Integer values, so it must hold only Integer objects or
    // that method throws ClassCastException.
    public HashSet idSet = new HashSet();
    private boolean idsAsDestinations;
    private boolean preserveSpace;
    // The interning store for internElement; its initial capacity of 250 equals the cap that
    // method enforces.
    private ArrayList<CssStyle> elementCache;
    public int elementCounter = 0;
    private boolean trimText;
    public boolean backgroundAsPatterns = true;
    // Used as-is until setIdPrefix replaces it.
    private String idPrefix = "###";

    private String title;
    private URL baseUrl;
    private String baseHref;
    private ContainerElement body;
    private short fontWeight;
    private TextBlockElement elementTree;
    private int listCounter;
    private int nestingDepth;
    private int elementIndex;
    // Stays at -1 until setScale is called.
    private double scale = -1D;
    private boolean preformatted;
    private boolean collapseWhitespace;
    private boolean tooltipsEnabled;
    private boolean embedFonts;
    private FontSettings.Config fontSettings;
    private FontCache fontCache;
    private boolean skipHidden;
    private boolean skipScripts;
    private boolean defaultEnabled = true;

    private boolean forceRtl;

    /** Attribute values by name; a repeated value is appended after a comma. */
    private HashMap attributes;

    Properties properties;

    /**
     * Constructor to create a new document context instance.
     *
     * @param fontCache  The font cache to use.
     */
    public DocumentContext(FontCache fontCache)
    {
        // Each property read sits in its own try block, so if the runtime refuses one lookup, that
        // flag keeps its field default and the other reads still run.
        this.fontCache = fontCache;
        elementCache = new ArrayList<CssStyle>(250);

        try {
            // Compared case-sensitively, so "TRUE" turns this flag off, while the force.rtl and
            // background properties below ignore case.
            idsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations", "true"));
        } catch (Exception exc) {
            // ignore
        }

        try {
            forceRtl = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl", "false"));
        } catch (Exception exc) {
            // ignore
        }

        try {
            backgroundAsPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns", "true"));
        } catch (Exception exc) {
            // ignore
        }
    }

    /**
     * Returns a shared copy of specified cascade style elements stack.
     *
     * @param element  The style to intern.
     * @return An interned copy.
     */
    public CssStyle internElement(CssStyle element)
    {
        // The key is built once per style object from its text form and declared CSS, and cleared
        // again when the object is not stored.
        if (element.internKey == null) {
            element.internKey = element.toString() + "|" + element.getDeclaredCss();
        }

        // Equality here comes from CssStyle.equals; on a match, the cached instance is returned in
        // place of the argument so callers share it.
        int index = elementCache.indexOf(element);
        if (index < 0) {
            // Stores up to 250 styles and updates the static CssStyle.cloneCount to the cache
            // size; once full, new styles are returned uncached.
            if (elementCache.size() < 250) {
                elementCache.add(element);
                CssStyle.cloneCount = elementCache.size();
                return element;
            } else {
                // cache is full: the element stays uninterned.
                element.internKey = null;
                return element;
            }

        } else {
            return elementCache.get(index);
        }
    }

    public boolean isForceRtl()
    {
        return forceRtl;
    }

    public void setForceRtl(boolean forceRtl)
    {
        this.forceRtl = forceRtl;
    }

    /**
     * Adds a value for the named attribute. If the attribute already has a value, the new one is
     * appended after a comma.
     *
     * @param name   name of the parameter to set
     * @param value  the value for the parameter to set
     */
    public void addAttribute(String name, String value)
    {
        // The map is created on the first add. Adding "class" = "a" and then "class" = "b" stores
        // "a,b".
        if (attributes == null) {
            attributes = new HashMap();
        }
        String prev = (String) attributes.get(name);
        if (prev != null) {
            // concatenate with the previous value
            String valueConcat = prev + "," + value;
            attributes.put(name, valueConcat);
        } else {
            attributes.put(name, value);
        }
    }

    public String getAttribute(String name)
    {
        return attributes == null ? null : (String) attributes.get(name);
    }

    public URL getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(URL baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseHref()
    {
        return baseHref;
    }

    public void setBaseHref(String baseHref)
    {
        this.baseHref = baseHref;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public ContainerElement getBody()
    {
        return body;
    }

    public void setRoot(ContainerElement root)
    {
        // Set once: after a non-null root is stored, later calls are ignored. setBody below works
        // the same way.
        if (this.root != null) {
            return;
        }
        this.root = root;
    }

    public ContainerElement getRoot()
    {
        return root;
    }

    public void setBody(ContainerElement body)
    {
        if (this.body != null) {
            return;
        }
        this.body = body;
    }

    public float getFontSize()
    {
        // Falls back to 16 until a body is set.
        if (body == null) {
            return 16;
        }
        return body.getFontSize();
    }

    public String getTitle()
    {
        // A title that is only whitespace counts as missing and triggers the search below.
        if (title != null && title.trim().length() > 0) {
            return title;
        }

        if (body == null) {
            return null;
        }

        // Only direct children of the body are checked for HEAD, and only direct children of HEAD
        // for TITLE; the first TITLE found wins.
        int count = body.getChildCount();
        for (int ix = 0; ix < count; ix++) {
            Element element = body.getChild(ix);
            if (element.getTag() == ParserHandler.HEAD) {
                int headCount = element.getChildCount();
                for (int jx = 0; jx < headCount; jx++) {
                    Element headElement = element.getChild(jx);
                    if (headElement.getTag() == ParserHandler.TITLE) {
                        // The found text is cached in title, so later calls return it directly
                        // unless it is blank.
                        title = headElement.getText();
                        return title;
                    }
                }
            }
        }

        return null;
    }

    public int getBodyElementCount()
    {
        // Returns 1, not 0, while no body is set.
        if (body != null) {
            return body.getElementCount();
        }
        return 1;
    }

    public void applyParams(Map attributes, int parentFontSize)
    {
    }

    public void setFontWeight(short fontWeight)
    {
        this.fontWeight = fontWeight;
    }

    public short getFontWeight()
    {
        return fontWeight;
    }

    public FileCache getFileCache()
    {
        return fontCache.fileCache;
    }

    public FontCache getFontCache()
    {
        return fontCache;
    }

    public boolean isPageBreakEnabled()
    {
        return pageBreakEnabled;
    }

    public void setPageBreakEnabled(boolean compliant)
    {
        this.pageBreakEnabled = compliant;
    }

    public boolean isAutoBreak()
    {
        return autoBreak;
    }

    public void setAutoBreak(boolean autoBreak)
    {
        this.autoBreak = autoBreak;
    }

    public boolean isStrictParsing()
    {
        return strictParsing;
    }

    public void setStrictParsing(boolean noguessing)
    {
        this.strictParsing = noguessing;
    }

    public boolean isInlineMode()
    {
        return inlineMode;
    }

    public void setInlineMode(boolean inlineMode)
    {
        this.inlineMode = inlineMode;
    }

    public boolean hasElementTree()
    {
        return elementTree != null;
    }

    public TextBlockElement getElementTree()
    {
        return elementTree;
    }

    public void setElementTree(TextBlockElement elementTree)
    {
        this.elementTree = elementTree;
    }

    public void setFontSettings(FontSettings.Config fontSettings)
    {
        this.fontSettings = fontSettings;
    }

    public FontSettings.Config getFontSettings()
    {
        return fontSettings;
    }

    public int getListCounter()
    {
        return listCounter;
    }

    public void setListCounter(int listCounter)
    {
        this.listCounter = listCounter;
    }

    public int getNestingDepth()
    {
        return nestingDepth;
    }

    public void setNestingDepth(int nestingDepth)
    {
        this.nestingDepth = nestingDepth;
    }

    public int getElementIndex()
    {
        return elementIndex;
    }

    public void setElementIndex(int elementIndex)
    {
        this.elementIndex = elementIndex;
    }

    public double getScale()
    {
        return scale;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }

    public boolean isConvertLinks()
    {
        return convertLinks;
    }

    public void setConvertLinks(boolean convertLinks)
    {
        this.convertLinks = convertLinks;
    }

    public int getDefaultFontSize()
    {
        return 16;
    }

    public String getDefaultFontFamily()
    {
        return "Serif";
    }


    public String getEncoding()
    {
        return encoding;
    }

    public String getAllowedChars()
    {
        return allowedChars;
    }

    public void setEncoding(String enc, String allowedChars)
    {
        encoding = enc;
        // A null character set is replaced by the range string "!-~" before PdfTextUtils expands
        // it.
        if (allowedChars == null) {
            allowedChars = "!-~";
        }
        this.allowedChars = PdfTextUtils.expandCharRanges(allowedChars);

    }

    public boolean isTrimText()
    {
        return trimText;
    }

    public void setTrimText(boolean preservespaces)
    {
        this.trimText = preservespaces;
    }

    public boolean hasIdAbove(int searchId)
    {
        // Checks every id and returns true if any exceeds searchId; for ids {3, 7}, searching 5
        // gives true and searching 7 gives false.
        for (Integer idnumber : (HashSet<Integer>) idSet) {
            if (idnumber > searchId) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmbedFonts()
    {
        return embedFonts;
    }

    public void setEmbedFonts(boolean useEmbeddedFonts)
    {
        embedFonts = useEmbeddedFonts;
    }

    public String getProperty(final String name)
    {
        if (properties == null) {
            return null;
        }
        return properties.getProperty(name);
    }

    public void setProperties(Properties properties)
    {
        this.properties = properties;

        if (properties != null) {
            // This flag changes only when the key is present; otherwise it keeps the
            // system-property value.
            String tmp = properties.getProperty("melvatro.ids.as.destinations", null);
            if (tmp != null) {
                idsAsDestinations = "true".equals(tmp);
            }
            tooltipsEnabled = "true".equals(properties.getProperty("melvatro.generate.tooltips", "false"));
            // This flag can only be cleared here: once false, from the system property or an
            // earlier call, it stays false.
            if (backgroundAsPatterns) {
                backgroundAsPatterns = "true".equalsIgnoreCase(properties.getProperty("melvatro.background.as.patterns", "true"));
            }
            // Reassigned on every call with non-null properties, defaulting to false, so it
            // overrides both setForceRtl and the system property.
            forceRtl = "true".equalsIgnoreCase(properties.getProperty("melvatro.force.rtl", "false"));
        }
    }

    // elementCounter is also a public field, so callers may change it directly as well as through
    // these two methods.
    public void resetElementCounter()
    {
        elementCounter = 0;
    }

    public void incrementElementCounter()
    {
        elementCounter++;
    }

    public boolean isIdsAsDestinations()
    {
        return idsAsDestinations;
    }

    public boolean isTooltipsEnabled()
    {
        return tooltipsEnabled;
    }

    public boolean isCollapseWhitespace()
    {
        return collapseWhitespace;
    }

    public void setCollapseWhitespace(boolean collapseWhitespace)
    {
        this.collapseWhitespace = collapseWhitespace;
    }

    public boolean isPreformatted()
    {
        return preformatted;
    }

    public void setPreformatted(boolean preformatted)
    {
        this.preformatted = preformatted;
    }

    public void setRenderContext(RenderContext renderContext)
    {
        this.renderContext = renderContext;
    }

    public RenderContext getRenderContext()
    {
        return renderContext;
    }

    public boolean isKeepLinks()
    {
        return keepLinks;
    }

    public void setKeepLinks(boolean keepLinks)
    {
        this.keepLinks = keepLinks;
    }

    public boolean isPreserveSpace()
    {
        return preserveSpace;
    }

    public void setPreserveSpace(boolean preserveSpace)
    {
        this.preserveSpace = preserveSpace;
    }

    public void setIdPrefix(String idPrefix)
    {
        this.idPrefix = idPrefix;
    }

    public String getIdPrefix()
    {
        return idPrefix;
    }

    public void setKeepNewlines(boolean keepNewlines)
    {
        this.keepNewlines = keepNewlines;
    }

    public boolean isKeepNewlines()
    {
        return keepNewlines;
    }

    public boolean isDefaultEnabled()
    {
        return defaultEnabled;
    }

    public void setSkipHidden(boolean skipHidden)
    {
        this.skipHidden = skipHidden;
    }

    public boolean isSkipHidden()
    {
        return skipHidden;
    }

    public void setSkipScripts(boolean skipScripts)
    {
        this.skipScripts = skipScripts;
    }

    public boolean isSkipScripts()
    {
        return skipScripts;
    }
}
