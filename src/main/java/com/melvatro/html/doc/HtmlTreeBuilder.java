/*
 * Builds a styled document element tree from the callbacks an HtmlParser makes while it reads
 * HTML. Start tags, end tags, text, style sections and custom tags arrive through the public
 * handlers, and all tag handling goes through processToken: a start pass when reprocess is false
 * and an end pass when it is true. Many repairs of bad markup are done by setting currentTag and
 * calling processToken again. elementStack holds the open elements, and each element push is
 * paired with a stylesheet push (applyElementStyle) that is popped again (clear) when the element
 * closes. ensureDocumentStructure creates any missing html, head and body elements, and
 * computeStyle and createElement turn each tag into a typed element. Injected HTML and the
 * generated table of contents are fed back to the parser through htmlParser.open. A changed meta
 * charset, or styles found in the body, abort the parse with an IOException whose message prefix
 * tells the caller to parse the input again.
 */
package com.melvatro.html.doc;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.util.EncodingUtil;
import com.melvatro.css.CssError;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssParseException;
import com.melvatro.css.CssValue;
import com.melvatro.css.FunctionValue;
import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.css.StyleSheet;
import com.melvatro.html.doc.elements.AfterContentElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.LineBreakElement;
import com.melvatro.html.doc.elements.SpanElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.IFrameElement;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.elements.NoteCallElement;
import com.melvatro.html.doc.elements.NoteElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.WordBreakElement;
import com.melvatro.html.doc.elements.TextAreaElement;
import com.melvatro.html.doc.elements.TableCaption;
import com.melvatro.html.doc.elements.TableCell;
import com.melvatro.html.doc.elements.TableRow;
import com.melvatro.html.doc.elements.RowGroup;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.EmptyElement;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.tokens.ElementToken;
import com.melvatro.html.parser.tokens.EndTag;
import com.melvatro.html.parser.tokens.CommentToken;
import com.melvatro.plugins.QrCodeCustomTag;
import com.melvatro.plugins.SvgParserCustomTag;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.ProgressTracker;
import com.melvatro.util.InjectedHtml;
import com.melvatro.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Converts parser events into the internal document element tree.
 */
public class HtmlTreeBuilder extends ElementKind {

    /**
     * The document being filled. reset replaces it with a new one, and getDocument returns it once
     * parsing has finished.
     */
    private DocumentContext document;
    /**
     * Set by setHtmlParser. The header injection and body-end flushing re-feed input through it,
     * and handleText reads its reader depth, so it must be set before content arrives.
     */
    private HtmlParser htmlParser;
    /**
     * The encoding the input is read with. A meta charset is compared against it, and the
     * constructor overwrites this initial value with its argument.
     */
    public String defaultEncoding = "ISO8859_1";
    public boolean fragmentMode;
    /** The scan mode the tokenizer starts in. */
    public int initialParseMode;
    /**
     * Name of the tag being handled. With reprocess it forms the implicit argument of
     * processToken: reprocess false means a start pass and true means an end pass.
     */
    public String currentTag;
    private boolean reprocess;
    /**
     * Attributes collected for the current start tag through addAttribute. They are cleared once a
     * token holds them, so getAttribute returns null afterwards.
     */
    public AttributeList currentAttributes;
    // set while an implicit (anonymous) table structure element is being created
    private boolean anonymousMode;
    private URL baseUrl;
    private boolean baseSet;
    private StyleSheet styleSheet;
    /**
     * Open elements with the root at the bottom. Every push has a matching stylesheet push, so the
     * two stacks must grow and shrink together.
     */
    private Stack<Element> elementStack = new Stack<>();
    /**
     * Maps the text form of an attribute list to the first list seen with that text. It is never
     * cleared for the life of the builder.
     */
    private HashMap attributeCache = new HashMap<>();
    private FileCache fileCache;
    private FontCache fontCache;
    /**
     * Extra style sources given through setStyleSources. A null entry ends the list.
     */
    private StyleSource[] styleSources;
    /**
     * HTML table rows for the table of contents, appended by appendTocEntry as headings close.
     * They are re-fed into the TOC table at body end and then set to null.
     */
    public StringBuilder tocBuffer;
    public TableElement tocTable;
    /**
     * How many page number digits the TOC placeholder mask holds. A toc element's numlen style can
     * change it.
     */
    private int numberWidth = 3;
    Properties properties;
    private Map<String, String> variables;
    private boolean dynamicDataEnabled;
    private boolean httpErrors;
    private boolean skipDisplay;
    /**
     * Scale factor passed to the stylesheet and the document. Nested iframe documents are built
     * with -1.0.
     */
    private double ratio = -1.0;
    /**
     * These two flags come from the print media property. "add" sets only printMediaMode,
     * "override" also clears printMediaOverride, and any other value leaves both defaults.
     */
    private boolean printMediaMode;
    private boolean printMediaOverride = true;
    public short debugLevel;
    public boolean embedded;
    private long startTime;
    public ProgressTracker progressTracker;
    /**
     * Makes sure the configured style sources are loaded once, when the first body-side content
     * appears.
     */
    private boolean headProcessed;
    private int styleSectionCount;
    private boolean inHead;
    private boolean inNoscript;
    private boolean bodyStarted;
    public boolean tocInserted;
    public boolean inBodyStyle;
    public boolean stylesDisabled;
    /**
     * Set when the body end tag is seen. A later body start tag then reattaches the existing root
     * and body instead of creating new ones.
     */
    private boolean inPreamble;
    /**
     * The first head element created. Later head-kind elements seen while the head is open are
     * attached to it.
     */
    private BoxElement firstHead;
    private boolean bookmarksFound;
    public ArrayList<InjectedHtml> injectedHtml;
    /**
     * Counters for generated heading destination names and for note indexes and numbers. flushText
     * zeroes them before a re-parse so the second pass gives the same values.
     */
    private int tocLinkCounter;
    private int footnoteNumber;
    private int footnoteIndex;
    private int endnoteNumber;
    private int endnoteIndex;
    /**
     * The style start token that is waiting for its content. handleStyleElement reads its media
     * attribute, and the style end tag clears it.
     */
    private ElementToken pendingToken;
    /**
     * True while the body was opened implicitly. A real body start tag then gives its style to
     * that body instead of creating a second body.
     */
    private boolean rootPushed;
    private boolean standalone;
    /**
     * Enables both the meta charset restart and the in-body style re-parse.
     */
    private boolean sniffEncoding;
    private static final String TOC_TABLE_CLASS = "ptoc-table";
    private static final String PNCORR_ATTR = "pncorr";
    private static final int INITIAL_DEPTH = 1;
    /**
     * Handlers keyed by tag name. The same map object is handed to the file cache, so tags added
     * later through addCustomTags are visible there too.
     */
    public Map<String, CustomTag> customTags = new HashMap<>();
    public HashSet<String> uniqueTags;
    /**
     * Each of these three flags holds one renderer's missing-library message back after it has
     * been logged once for this builder.
     */
    private boolean svgWarned;
    private boolean mathWarned;
    private boolean qrWarned;
    private boolean strictCss;
    /**
     * Depth of iframe nesting. Each nested builder gets this value plus one, and iframe content is
     * only loaded while the value is not above 1.
     */
    private int nestingLevel;

    /**
     * Registers the custom tag handlers, reads configuration flags, resolves the base URL and
     * creates the stylesheet and the document. progressTracker has not been assigned yet when it
     * is passed to the document here, so setProgressTracker must be called to set it.
     */
    public HtmlTreeBuilder(URL url, ArrayList<InjectedHtml> injectedHtml,
                           FontCache fontCache,
                           double ratio,
                           Properties properties,
                           Map<String, String> variables,
                           String title, short debugLevel, boolean standalone,
                           String defaultEncoding, boolean fragmentMode,
                           boolean sniffEncoding, boolean strictCss, int nestingLevel) {

        this.nestingLevel = nestingLevel;

        // A plain handler for script sends script content to handleCustomTag, which skips script
        // without building an element.
        customTags.put("script", new CustomTag());
        // Building an optional renderer fails with NoClassDefFoundError or UnsatisfiedLinkError
        // when its classes or native parts are missing. The catch registers a plain handler
        // instead, so the tag is still consumed; for svg the fallback is the built-in SVG tag
        // handler.
        try {
            CustomTag customTag = new QrCodeCustomTag();
            customTags.put("qrcode", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError t) {
            if (!qrWarned) {
                log(32, "QRGen renderer not found (or disabled). " + t.getMessage());
                qrWarned = true;
            }
            customTags.put("qrcode", new CustomTag());
        }

        try {
            CustomTag customTag = new com.melvatro.plugins.MathMLCustomTag();
            customTags.put("math", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError t) {
            if (!mathWarned) {
                log(32, "JEuclid MathML renderer not found (or disabled). " + t.getMessage());
                mathWarned = true;
            }
            customTags.put("math", new CustomTag());
        }

        try {
            CustomTag customTag = new com.melvatro.plugins.BatikSvgCustomTag();
            customTags.put("svg", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError t) {
            if (!svgWarned) {
                log(32, "Batik library not found or disabled (" + t.getMessage() + "). Using built-in MELVATRO SVG renderer.");
                svgWarned = true;
            }
            customTags.put("svg", new SvgParserCustomTag());
        }

        fontCache.fileCache.tagHandlers = customTags;

        this.debugLevel = debugLevel;
        this.ratio = ratio;
        this.properties = properties;
        this.strictCss = strictCss;

        this.fontCache = fontCache;
        this.fileCache = fontCache.fileCache;
        this.defaultEncoding = defaultEncoding;
        this.fragmentMode = fragmentMode;
        this.standalone = standalone;

        this.sniffEncoding = sniffEncoding;
        this.injectedHtml = injectedHtml;
        this.variables = variables;

        // The system property is read inside a catch of Throwable, so a lookup that throws, for
        // example because it is forbidden, simply leaves HTTP errors off.
        try {
            String httpErrorsFlag = System.getProperty("melvatro.enable.http.errors", "false");
            if ("true".equalsIgnoreCase(httpErrorsFlag)) {
                httpErrors = true;
            }
        } catch (Throwable ignore) {
        }

        // Dynamic data is enabled only for the value "enable", in any letter case. The HTTP error
        // flag can be turned on by either the system property or this properties entry, but
        // neither can turn it off again.
        if (this.properties != null) {
            String pValue = (String) this.properties.get("melvatro.html.in.dynamic.data");

            if ("enable".equalsIgnoreCase(pValue)) {
                setDynamicDataEnabled(true);
            }

            pValue = this.properties.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(pValue)) {
                printMediaMode = true;
            } else if ("override".equals(pValue)) {
                printMediaMode = true;
                printMediaOverride = false;
            }

            if ("true".equalsIgnoreCase(this.properties.getProperty("melvatro.enable.http.errors", "false"))) {
                httpErrors = true;
            }
        }

        // A null URL falls back to a relative file URL for the current directory. If the URL is
        // malformed, baseUrl stays null.
        try {
            baseUrl = url == null ? new URL("file:.") : url;
        } catch (MalformedURLException ignore) {
        }

        // The stylesheet gets the print media flags worked out above, so those flags must be read
        // before this line.
        styleSheet = new StyleSheet(fontCache, this.debugLevel, this.ratio,
                printMediaOverride, printMediaMode, standalone, strictCss);

        document = new DocumentContext(fontCache);

        document.setDebugLevel(this.debugLevel);
        document.setBaseUrl(baseUrl);
        document.setProgressTracker(progressTracker);
        document.setScale((float) ratio);
        document.setConfigProperties(this.properties);
        document.setStrictMode(this.strictCss);
        document.setEncoding(this.defaultEncoding, null);
        document.setTitle(title);

        startTime = System.currentTimeMillis();
    }

    /**
     * Prepares the builder for a fresh parse of the same input and keeps the document title. With
     * keepHead false the parsed rules are dropped with a new stylesheet. With keepHead true the
     * rules are kept, and one stylesheet level is popped for each open element so the stylesheet
     * is balanced against the new empty stack. Flags such as headProcessed, stylesDisabled and the
     * counters are left as they are.
     */
    public void reset(boolean keepHead) {
        String title = null;
        if (null != document) {
            title = document.getTitle();
        }

        if (!keepHead) {
            styleSheet = new StyleSheet(
                    fontCache, debugLevel, ratio,
                    printMediaOverride, printMediaMode, standalone, strictCss);
        } else {
            for (int x = 0; x < elementStack.size(); x++) {
                styleSheet.clear();
            }
        }

        elementStack = new Stack<>();

        document = new DocumentContext(fontCache);

        document.setDebugLevel(debugLevel);
        document.setBaseUrl(baseUrl);
        document.setProgressTracker(progressTracker);
        document.setScale((float) ratio);
        document.setConfigProperties(properties);
        document.setStrictMode(strictCss);
        document.setEncoding(defaultEncoding, null);
        document.setTitle(title);

        tocTable = null;
        inHead = false;
        bodyStarted = false;
        firstHead = null;
        currentAttributes = null;
        currentTag = null;
    }

    public boolean isDynamicDataEnabledFlag() {
        return dynamicDataEnabled;
    }

    public final void setDynamicDataEnabled(boolean v) {
        this.dynamicDataEnabled = v;
    }

    /**
     * The variables map may be null, so hasDataMap must be checked before hasVariable or
     * getDynamicValue, which read the map directly.
     */
    public boolean hasDataMap() {
        return null != variables;
    }

    public boolean hasVariable(String name) {
        return variables.containsKey(name);
    }

    public String getDynamicValue(String name) {
        return variables.get(name);
    }

    /**
     * A null map is ignored. Entries replace existing handlers of the same name, for example a
     * caller's own svg handler replaces the default one.
     */
    public void addCustomTags(Map<String, CustomTag> tags) {
        if (tags == null) {
            return;
        }
        for (String tagKey : tags.keySet()) {
            customTags.put(tagKey, tags.get(tagKey));
        }
    }

    /**
     * Rejects names that contain quotes, '>', '/', '=', a space or a control character below 0x21.
     * For example "a=b" and "x y" are rejected, while "my-tag" passes.
     */
    private boolean isValidTagName(final String name) {
        for (int x = 0; x < name.length(); x++) {
            final char c = name.charAt(x);
            if (c == '\'' || c == '\"' || c == '>' || c == '/' || c == '=' || c < 0x21) return false;
        }
        return true;
    }

    /**
     * Checks for a requested termination first, which may throw, then sets the tag and pass for
     * the next processToken call.
     */
    public void setCurrentTag(String name, boolean reprocess) throws ForcedTerminationException {
        fileCache.testTermination();
        this.currentTag = name;
        this.reprocess = reprocess;
    }

    /**
     * Runs the start pass for the token. For tags of an empty kind the end pass follows at once,
     * so such elements never stay on the element stack.
     */
    public void handleStartTag(ElementToken element) throws IOException {
        this.currentTag = element.tag.toString();
        this.currentAttributes = element.attributes;
        this.reprocess = false;
        this.processToken();
        if (element.tag.isEmpty()) {
            setCurrentTag(this.currentTag, true);
            this.processToken();
        }
    }

    /**
     * Handles the current tag in one of two passes: the start pass creates elements and pushes
     * them, and the end pass pops them. Both passes call this method again to close elements
     * implicitly. Each call checks for termination first, so a long document can be stopped
     * between tags.
     */
    public void processToken() throws IOException {

        fileCache.testTermination();

        // Encoding sniffing only applies to the first start-tag pass of a meta inside the head,
        // before any body exists, and never in fragment mode.
        if (sniffEncoding && document.getBodyElement() == null && !reprocess && !fragmentMode
                && inHead && "meta".equals(currentTag)) {
            // Holds the charset named by the meta tag, if there is one. It stays null when the tag
            // names none, and then no restart happens.
            String encoding = null;
            if ("Content-Type".equalsIgnoreCase(getAttribute("http-equiv"))) {
                /**
                 *  <meta http-equiv="Content-Type" content="text/html; charset=utf-8">
                 */
                String content = getAttribute("content");
                int idx = -1;
                // The charset must follow some text (index greater than 0); for "text/html;
                // charset=utf-8" the substring after "charset=" gives "utf-8".
                if (content != null && (idx = content.indexOf(HtmlParser.CHARSET_PREFIX)) > 0) {
                    String charset = content.substring(idx + HtmlParser.CHARSET_PREFIX.length()).trim();
                    if (charset != null && charset.length() > 0) {
                        encoding = charset;
                    }
                } else if (defaultEncoding == null) {
                    String fallbackEncoding = (null != this.defaultEncoding) ?
                            this.defaultEncoding :
                            "ISO8859_1";
                    try {
                        encoding = System.getProperty(HtmlParser.ENCODING_PROPERTY, fallbackEncoding);
                    } catch (Throwable ignore) {
                        encoding = fallbackEncoding;
                    }
                }
            } else {
                /**
                 *  <meta charset="utf-8">
                 */
                encoding = getAttribute("charset");
            }
            /**
             * encoding differs from the current one: parsing restarts with it
             */
            if (encoding != null && (
                    defaultEncoding == null ||
                            !EncodingUtil.isSameEncoding(encoding, defaultEncoding))) {
                // The meta charset differs from the encoding in use, so parsing is aborted and the
                // caller re-reads the input; callers detect the restart by the "ENCODING_CHANGE: "
                // message prefix followed by the normalized name.
                throw new IOException(HtmlParser.ENCODING_CHANGE_PREFIX + EncodingUtil.normalizeEncoding(encoding));
            }
        }

        // Equal attribute lists are replaced by one shared instance before the token is built.
        this.currentAttributes = internAttributes(this.currentAttributes);

        // The current top of the stack. The repair steps below update it whenever they close or
        // open elements.
        Element parent = !elementStack.isEmpty() ? elementStack.peek() : null;

        // When reprocess is false the current tag is a start tag; when true it is treated as an
        // end tag, and many branches close elements by recursing with reprocess set.
        if (!reprocess) {
            // The token is built with the parent's tag next to the name and attributes.
            final ElementToken token =
                    new ElementToken(currentTag, currentAttributes, parent != null ? parent.getTag() : null);
            final HtmlElement elementInfo = token.tag;

            // Style start tags are parked in pendingToken until handleStyleElement receives their
            // content, which reads the media attribute from it.
            if (elementInfo == STYLE) {
                pendingToken = token;
                currentAttributes = null;
                return;
            }
            // Tags with a registered custom handler are built by handleCustomTag instead, so both
            // the start and end passes skip them here.
            if (customTags.get(elementInfo.toString()) != null) {
                return;
            }

            // The attributes now live in the token. Clearing the field means getAttribute no
            // longer sees them.
            currentAttributes = null;

            // A second html tag closes everything above the root element before continuing.
            if (elementInfo == HTML && !elementStack.isEmpty()) {
                // Closes every element above the root. The loop stops when only the root is left,
                // or early when an element of the html kind is closed.
                while (elementStack.size() > 1) {
                    final HtmlElement elem = elementStack.peek().getTag();

                    currentTag = elem.toString();
                    this.reprocess = true;
                    this.processToken();
                    if (elem == elementInfo) {
                        break;
                    }
                }
                parent = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // A second head start tag before the body only switches back to head mode; no element
            // is created.
            if (elementInfo == HEAD && firstHead != null && !bodyStarted) {
                inHead = true;
                return;
            }
            if (elementInfo == BODY) {
                // A body reopened after the body end tag has been seen reattaches the existing
                // root and body to the stack instead of creating new elements.
                if (inPreamble && document.getBodyElement() != null) {
                    // Closes an open body that is still in scope before the stored elements are
                    // pushed again.
                    if (isOpenInScope(elementInfo)) {
                        while (!elementStack.isEmpty()) {
                            final HtmlElement elem = elementStack.peek().getTag();

                            currentTag = elem.toString();
                            this.reprocess = true;
                            this.processToken();
                            if (elem == elementInfo) {
                                break;
                            }
                        }
                        parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                    }
                    // The root and the body are pushed back with their own stylesheet pushes, so
                    // the stylesheet stays as deep as the element stack.
                    if (elementStack.size() == 0) {
                        styleSheet.applyElementStyle(HTML, null);
                        elementStack.push(document.getRootElement());
                        this.debugPush(elementStack);
                    }
                    if (elementStack.size() == 1) {
                        styleSheet.applyElementStyle(BODY, token.attributes);
                        elementStack.push(document.getBodyElement());
                        this.debugPush(elementStack);
                    }
                    return;
                }
            }

            // A null result means the structure helper has either consumed the token or re-fed
            // pending input to the parser, so processing of this tag stops.
            parent = ensureDocumentStructure(parent, token, elementInfo, false, null);
            if (parent == null) {
                return;
            }

            // While the flag is set, non-head elements do not end the head, so noscript content
            // inside the head stays in the head.
            if (elementInfo == NOSCRIPT) {
                inNoscript = true;
            }
            // A real body start ends head mode and injects any pending header chunks. The result
            // of the injection is not needed here, as the body element is still created below.
            if (elementInfo == BODY) {
                inHead = false;
                bodyStarted = true;
                injectPendingHeader(null, null);
                if (!headProcessed) {
                    loadStyleSources(false);
                    headProcessed = true;
                }
            }
            // Named meta tags become document style properties with the name in lower case. For
            // example name="Author" with content "X" is stored as "author" → "X".
            if (inHead && elementInfo == META) {
                if (token != null) {
                    String name = token.getAttributeValue("name");
                    String content = token.getAttributeValue("content");
                    if (name != null && content != null) {
                        document.addStyleProperty(name.toLowerCase(), content);
                    }
                }
            }

            // Only the first head creates an element. Later head tags stop here after setting head
            // mode again.
            if (elementInfo == HEAD) {
                inHead = true;
                if (null != firstHead) {
                    return;
                }
            }

            // Elements that may not nest close an open element of the same kind first, for example
            // a p start tag closes a still open p.
            if (isOpenInScope(elementInfo)) {
                while (!elementStack.isEmpty()) {
                    final HtmlElement elem = elementStack.peek().getTag();

                    currentTag = elem.toString();
                    this.reprocess = true;
                    this.processToken();
                    if (elem == elementInfo) {
                        break;
                    }
                }
                parent = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            if (elementInfo == BOOKMARKS && !bookmarksFound) {
                log(64, "bookmarks structure found");
                bookmarksFound = true;
                document.setBookmarksEnabled(true);
            }

            // The base href must parse as an absolute URL. A malformed value leaves both the
            // document and the file cache base unchanged.
            if (elementInfo == BASE) {
                final String newBase = token.getAttributeValue("href");
                if (newBase != null && !baseSet) {
                    try {
                        baseUrl = new URL(newBase);
                        document.setBaseUrl(baseUrl);
                        fileCache.base = newBase;
                    } catch (MalformedURLException fnf) {
                    }
                }
            }
            // external style sheets
            if (elementInfo == LINK && !stylesDisabled) {
                final String rel = token.getAttributeValue("rel");
                if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                    String cssType = token.getAttributeValue("type");
                    if (cssType == null || cssType.equalsIgnoreCase("text/css")) {

                        final String cssMedia = token.getAttributeValue("media");

                        // The media attribute becomes a set of media types, and the sheet is
                        // parsed for those types only.
                        final HashSet possibleMedia = styleSheet.parseMediaTypes(cssMedia);
                        final String cssHref = token.getAttributeValue("href");

                        if (cssHref != null) {
                            String cssHRef2 = cssHref;
                            if (cssHRef2.startsWith("//")) {
                                // protocol-relative reference
                                cssHRef2 = "http:" + cssHRef2;
                            }
                            URL cssUrl = null;
                            try {
                                cssUrl = new URL(baseUrl, cssHRef2);
                                // The stylesheet base becomes the CSS file's URL, so relative
                                // references inside that file resolve against it and not against
                                // the page.
                                styleSheet.setBaseUrl(cssUrl);
                            } catch (MalformedURLException u) {
                                // no URL (a user provider's own scheme): the raw href goes to the cache, as for @import
                            }
                            final String cssRef = cssUrl == null ? cssHRef2 : cssUrl.toString();

                            // The file cache can reject a CSS URL. When it does, the sheet is
                            // skipped without fetching it.
                            if (!fileCache.ignoreCSS(cssRef, debugLevel)) {
                                log(64, "loading CSS file for " + cssRef);
                                try {
                                    final byte[] contents =
                                            fileCache.getBytes(cssRef, false);

                                    if (null != contents && 0 != contents.length) {
                                        // The bytes are decoded with the platform default charset,
                                        // because no charset is passed.
                                        final String cssFileContent = new String(contents);

                                        styleSheet.parseSheetForMedia(cssFileContent,
                                                cssUrl, possibleMedia, null);

                                        if (debugLevel > 0) {
                                            Iterator iterator = styleSheet.getStyleWarnings();
                                            if (null != iterator) {
                                                if (iterator.hasNext()) {
                                                    log(8, "CSS parsing errors (" + cssRef + ")");
                                                    while (iterator.hasNext()) {
                                                        final CssError error = (CssError) iterator.next();
                                                        log(8, error.format(cssFileContent));
                                                    }
                                                }
                                            }
                                        }

                                    } else {
                                        log(8, "can not read " + cssRef);
                                    }
                                } catch (Throwable t) {
                                    log(8, "processing " + cssRef);
                                    log(8, t.getMessage());
                                }
                            }
                        }
                    }
                }
            }

            if (elementInfo == H1 || elementInfo == H2
                    || elementInfo == H3 || elementInfo == H4
                    || elementInfo == H5 || elementInfo == H6) {
                // Every heading gets a generated destination name so a TOC row can link to it;
                // "ptoc-0", "ptoc-1" and so on in document order.
                if (token.getAttributeValue("melvatro-destination-name") == null) {
                    token.addAttribute(new Attribute("melvatro-destination-name",
                            "ptoc-" + tocLinkCounter++));
                }
            }

            DocElement footnoteEntry = null;
            ContainerElement footnoteCall = null;
            if (elementInfo == FOOTNOTE) {
                // Index counts every footnote; the number continues from an explicit nr, so nr="5"
                // followed by an unnumbered note gives 6.
                token.addAttribute(new Attribute("index", "" + (footnoteIndex++)));
                // A numeric nr resets the counter. A non-numeric nr is kept as the marker text and
                // leaves the counter alone, so with the counter at 2, nr="a" shows "a" and the
                // next unnumbered note shows 3.
                String nr = token.getAttributeValue("nr");
                if (nr != null) {
                    try {
                        footnoteNumber = Integer.parseInt(nr);
                    } catch (NumberFormatException e) {
                    }
                }
                // A noref note gets an empty marker text and does not advance the number.
                if (token.hasAttribute("noref")) {
                    nr = "";
                } else if (nr == null) {
                    nr = "" + (++footnoteNumber);
                    token.addAttribute(new Attribute("nr", nr));
                }

                // The call and entry styles are computed from cloned attribute lists so the added
                // href or id never leaks into the note's own attributes.
                AttributeList attrs = (AttributeList) token.attributes.clone();
                attrs.add(new Attribute("href", "#fnref" + nr));
                // The stylesheet push uses the note's own attributes, while the style is computed
                // from the clone that carries the added href.
                styleSheet.applyElementStyle(FOOTNOTE_CALL, token.attributes);
                CssStyle callStyle = computeStyle(FOOTNOTE_CALL, attrs, parent);
                // Each push for the call or entry style is cleared at once so the stylesheet stack
                // still matches the element stack.
                styleSheet.clear();

                // The call element is created under the current parent, so its marker sits in the
                // running text where the note appears.
                footnoteCall = (ContainerElement) createElement((ContainerElement) parent,
                        callStyle, FOOTNOTE_CALL, document);

                attrs = (AttributeList) token.attributes.clone();
                attrs.add(new Attribute("id", "fnref" + nr));
                styleSheet.applyElementStyle(FOOTNOTE_ENTRY, token.attributes);
                CssStyle entryStyle = computeStyle(FOOTNOTE_ENTRY, attrs, parent);
                styleSheet.clear();
                // The entry is created without a parent and attached to the note element after it
                // has been pushed.
                footnoteEntry = createElement(null, entryStyle, FOOTNOTE_ENTRY, document);
                // The same marker text goes into both the call and the entry. Trailing space is
                // trimmed so the marker is not followed by extra whitespace.
                new ContentElement(footnoteCall, ElementKind.TEXT, nr, document, null).trimTrailingSpace(null, false);
                new ContentElement((ContainerElement) footnoteEntry, ElementKind.TEXT, nr, document, null).trimTrailingSpace(null, false);
            }

            DocElement endnoteEntry = null;
            ContainerElement endnoteCall = null;
            // Endnotes follow the footnote rules with their own counters and with "enref" names in
            // place of "fnref".
            if (elementInfo == ENDNOTE) {
                token.addAttribute(new Attribute("index", "" + (endnoteIndex++)));
                String nr = token.getAttributeValue("nr");
                if (nr != null) {
                    try {
                        endnoteNumber = Integer.parseInt(nr);
                    } catch (NumberFormatException e) {
                    }
                }
                if (token.hasAttribute("noref")) {
                    nr = "";
                } else if (nr == null) {
                    nr = "" + (++endnoteNumber);
                    token.addAttribute(new Attribute("nr", nr));
                }

                AttributeList attrs = (AttributeList) token.attributes.clone();
                attrs.add(new Attribute("href", "#enref" + nr));
                styleSheet.applyElementStyle(ENDNOTE_CALL, token.attributes);
                CssStyle callStyle = computeStyle(ENDNOTE_CALL, attrs, parent);
                styleSheet.clear();

                endnoteCall = (ContainerElement) createElement((ContainerElement) parent, callStyle,
                        ENDNOTE_CALL, document);

                attrs = (AttributeList) token.attributes.clone();
                attrs.add(new Attribute("id", "enref" + nr));
                styleSheet.applyElementStyle(ENDNOTE_ENTRY, token.attributes);
                CssStyle entryStyle = computeStyle(ENDNOTE_ENTRY, attrs, parent);
                styleSheet.clear();
                endnoteEntry = createElement(null, entryStyle, ENDNOTE_ENTRY, document);
                new ContentElement(endnoteCall, ElementKind.TEXT, nr, document, null).trimTrailingSpace(null, false);
                new ContentElement((ContainerElement) endnoteEntry, ElementKind.TEXT, nr, document, null).trimTrailingSpace(null, false);
            }

            // a table element appearing inside a non-table child of a table: close up to the table structure
            if (parent != null && isTableElement(elementInfo) && elementInfo != TABLE
                    && elementInfo != TOC && isInsideTable() && !isTableElement(parent.getTag())) {
                // Closes elements from the top until it reaches a table part, a form, a page
                // header, footer or break, or a note, since those may legally hold table content.
                while (!elementStack.isEmpty()) {
                    final HtmlElement elem = elementStack.peek().getTag();
                    if (isTableElement(elem) || elem == FORM
                            || elem == PAGE_HEADER
                            || elem == PAGE_FOOTER
                            || elem == PAGE_BREAK
                            || elem == FOOTNOTE
                            || elem == ENDNOTE) {
                        break;
                    }
                    currentTag = elem.toString();
                    this.reprocess = true;
                    this.processToken();
                    parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
            }
            // From here on each repair step may change the stack, so parent is read again after
            // every step.
            if (parent != null) {
                if (!isInsideTable()) {
                    // A stray tr outside any table gets an implicit table and tbody opened around
                    // it through the normal start-tag path.
                    if (elementInfo == TR) {
                        currentTag = TABLE.toString();
                        this.reprocess = false;
                        this.processToken();
                        currentTag = TBODY.toString();
                        this.reprocess = false;
                        this.processToken();
                        parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                    } else if (elementInfo == THEAD
                            || elementInfo == TBODY
                            || elementInfo == TFOOT) {
                        currentTag = TABLE.toString();
                        this.reprocess = false;
                        this.processToken();
                        parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                    }
                }
                // A tr directly inside a tr is dropped.
                if (parent.getTag() == TR && elementInfo == TR) {
                    return;
                }
                // Lists and definition items close an open paragraph or definition item in the
                // same block scope first.
                if ((elementInfo == UL || elementInfo == OL ||
                        elementInfo == DT || elementInfo == DD)
                        && hasOpenParagraphOrTerm()) {
                    while (!elementStack.isEmpty()) {
                        final HtmlElement elem = elementStack.peek().getTag();
                        currentTag = elem.toString();
                        this.reprocess = true;
                        this.processToken();
                        if (elem == P || elem == DT || elem == DD) {
                            break;
                        }
                    }
                    parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
                // A row group start inside a cell closes the cell and then, through the next
                // check, the row. For example table > tbody > tr > td followed by a tbody start
                // tag closes the td and then the tr.
                if ((parent.getTag() == TD || parent.getTag() == TH)
                        && (elementInfo == TBODY || elementInfo == THEAD || elementInfo == TFOOT)) {
                    currentTag = parent.getTag().toString();
                    this.reprocess = true;
                    this.processToken();
                    parent = elementStack.peek();
                }
                if (parent.getTag() == TR
                        && (elementInfo == TBODY || elementInfo == THEAD || elementInfo == TFOOT)) {
                    currentTag = TR.toString();
                    this.reprocess = true;
                    this.processToken();
                    parent = elementStack.peek();
                }
                // Any element other than col closes an open colgroup.
                if (parent.getTag() == COLGROUP && elementInfo != COL) {
                    currentTag = COLGROUP.toString();
                    this.reprocess = true;
                    this.processToken();
                    parent = elementStack.peek();
                }
                // A table start directly inside a table closes the outer table first.
                if (parent.getTag() == TABLE && elementInfo == TABLE) {
                    currentTag = parent.getTag().toString();
                    this.reprocess = true;
                    this.processToken();
                    parent = elementStack.peek();
                }
                // A table start inside a row or row group closes elements up to and including the
                // enclosing table, so the new table becomes its sibling.
                if (elementInfo == TABLE &&
                        (parent.getTag() == TR
                                || parent.getTag() == TBODY
                                || parent.getTag() == THEAD
                                || parent.getTag() == TFOOT)) {
                    while (!elementStack.isEmpty()) {
                        final HtmlElement elem = elementStack.peek().getTag();

                        currentTag = elem.toString();
                        this.reprocess = true;
                        this.processToken();
                        if (elem == elementInfo) {
                            break;
                        }
                    }
                    parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
                // A cell start outside a row closes a directly open td or th first. If the element
                // two below the top is a row, as in tr > span > td, elements are closed up to a
                // matching cell in scope, or the tag is dropped when there is none. Otherwise an
                // implicit row is opened.
                if (parent.getTag() != TR
                        && (elementInfo == TD || elementInfo == TH)) {
                    if (parent.getTag() == TD
                            && (elementInfo == TD || elementInfo == TH)) {
                        currentTag = TD.toString();
                        this.reprocess = true;
                        this.processToken();
                        parent = elementStack.peek();
                    } else if (parent.getTag() == TH
                            && (elementInfo == TD || elementInfo == TH)) {
                        currentTag = TH.toString();
                        this.reprocess = true;
                        this.processToken();
                        parent = elementStack.peek();
                    } else if (elementStack.size() > 2 && elementStack.get(elementStack.size() - 2).getTag() == TR) {
                        if (!isOpenInScope(elementInfo)) {
                            return;
                        }
                        HtmlElement elem;
                        do {
                            if (elementStack.isEmpty()) {
                                break;
                            }
                            elem = elementStack.peek().getTag();
                            currentTag = elem.toString();
                            this.reprocess = true;
                            this.processToken();
                        } while (elem != elementInfo);
                        parent = !elementStack.isEmpty() ? elementStack.peek() : null;
                    } else {
                        parent = openElement(parent, TR, null);
                    }
                }
            }
            // Only the first toc element gets zero cell spacing and the TOC table class.
            if (elementInfo == TOC && tocTable == null) {
                token.addAttribute(new Attribute("cellspacing", "0"));
                token.addAttribute(new Attribute("class", TOC_TABLE_CLASS));
            }
            CssKeyword display = null;
            CssStyle myStyle;
            // During the in-body-style pass the stylesheet is not pushed, so computed styles are
            // empty and display stays null for everything except body.
            if (inBodyStyle && elementInfo != BODY) {
                myStyle = new CssStyle();
            } else {
                styleSheet.applyElementStyle(token.tag, token.attributes);
                myStyle = computeStyle(elementInfo, token.attributes, parent);
                display = myStyle.getDisplay();
            }
            // The display of the parent decides below whether anonymous table parts have to be
            // created.
            CssKeyword parentDisplay = parent == null ? null : parent.getDisplay();
            // A table-cell display directly under a table display gets an implicit row.
            if (parentDisplay == CssKeyword.table && display == CssKeyword.tableCell) {
                parent = openElement(parent, TR, null);
                parentDisplay = CssKeyword.tableRow;
            }
            // a block-level element inside an open anchor: close the anchor and reopen the inner elements
            if (display != null && display != CssKeyword.none && display != CssKeyword.inline
                    && display != CssKeyword.inlineBlock && display != CssKeyword.inlineTable
                    && display != CssKeyword.inlineFlex && elementInfo != FOOTNOTE && elementInfo != ENDNOTE
                    && isOpenInScope(ANCHOR)) {
                // Closing and reopening the anchor pops and pushes stylesheet levels while this
                // element's level is on top. When the element is not itself an anchor, its level
                // is cleared and pushed again so it ends up above the reopened inlines.
                if (closeAndReopen(ANCHOR) && elementInfo != ANCHOR) {
                    styleSheet.clear();
                    styleSheet.applyElementStyle(token.tag, token.attributes);
                }
                parent = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // The implicitly opened body gets the real body tag's style and goes back on the stack
            // without creating a second body.
            if (elementInfo == BODY && document.getBodyElement() != null && rootPushed) {
                document.getBodyElement().setStyle(myStyle);
                rootPushed = false;
                elementStack.push(document.getBodyElement());
                return;
            }

            // Inside anonymous table parts, a non-floating child that does not fit the anonymous
            // level closes up to the table; a table inside an anonymous row gets an implicit cell.
            if (!anonymousMode && parent != null && parent.isReplaced()) {
                // A missing float counts as "auto", so only non-floating children are repaired
                // here.
                if ("auto".equals(myStyle.getStringOr("float", "auto"))) {
                    if (display == CssKeyword.table && parentDisplay == CssKeyword.tableRow) {
                        currentTag = TD.toString();
                        this.reprocess = false;
                        this.processToken();
                    } else {
                        if (display != CssKeyword.tableCell && parentDisplay == CssKeyword.tableRow
                                || display != CssKeyword.tableRow && parentDisplay == CssKeyword.tableRowGroup
                                || display != CssKeyword.tableRowGroup && parentDisplay == CssKeyword.table) {
                            HtmlElement elem;
                            do {
                                if (elementStack.isEmpty()) {
                                    break;
                                }
                                elem = elementStack.peek().getTag();
                                currentTag = elem.toString();
                                this.reprocess = true;
                                this.processToken();
                            } while (elem != TABLE);
                        }
                    }
                }
                parent = !elementStack.isEmpty() ? elementStack.peek() : null;
            }
            // A non-floating table-cell display outside a row wraps itself in an anonymous row;
            // anonymousMode is restored afterwards because the call recurses.
            if (display == CssKeyword.tableCell &&
                    "none".equals(myStyle.getStringOr("float", "none")) &&
                    (parent == null || parent.getDisplay() != CssKeyword.tableRow
                            && parent.getDisplay() != CssKeyword.none)) {
                // The implicit row is opened with anonymousMode set, so createElement marks the
                // row as anonymous. The old value is put back afterwards because this path can
                // nest.
                boolean oldValue = this.anonymousMode;
                currentTag = TR.toString();
                this.reprocess = false;
                this.anonymousMode = true;
                this.processToken();
                this.anonymousMode = oldValue;
                parent = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // The :before and :after maps are read after this element's stylesheet push, so they
            // belong to this element.
            final HashMap beforeMap = styleSheet.getComputedStyles("before");
            final HashMap afterMap = styleSheet.getComputedStyles("after");
            // Taken before the new element exists so that trailing whitespace of the preceding
            // text can be trimmed when a block starts.
            final ContentElement lastContentElement = parent instanceof ContainerElement ? ((ContainerElement) parent).getLastText() : null;

            // Head elements seen while the head is open are attached to the first head element.
            if (elementInfo.isHeadElement() && inHead) {
                parent = firstHead;
            }

            // createElement picks the element class from the display and the tag, and attaches the
            // element to its parent.
            DocElement newParent = createElement((ContainerElement) parent, myStyle,
                    elementInfo, document);
            // Before a new block box starts, the trailing space of the preceding text is trimmed.
            // Inline and positioned boxes keep it.
            if (lastContentElement != null && newParent instanceof BoxElement
                    && !newParent.isInline() && !newParent.getStyle().isPositioned()) {
                lastContentElement.trimTrailingSpace(newParent, false);
            }
            // The first real body element is registered as the document body.
            if (elementInfo == BODY && null == document.getBodyElement()) {
                document.setBodyElement((BoxElement) newParent);
            }

            // Only the first toc element becomes the TOC table; numlen sets the page number mask,
            // for example numlen 3 gives "###".
            if (elementInfo == TOC && tocTable == null && !inBodyStyle) {
                // The mask has one '#' for each digit. For example numlen 4 gives "####", and
                // without numlen the earlier width stays in use.
                numberWidth = newParent.getStyle().getInt("numlen", numberWidth);
                String mask = "";
                for (int x = 0; x < numberWidth; x++) {
                    mask += '#';
                }
                document.setPlaceholder(mask);
                // A toc is created as a table, as the table rules set TOC_TABLE_CLASS on it, so
                // the cast holds only when its display gives a TableElement.
                tocTable = (TableElement) newParent;
                // An unparsable pncorr value is ignored and the correction is left unchanged.
                String pageNumberCorrection = token.getAttributeValue(PNCORR_ATTR);
                if (pageNumberCorrection != null) {
                    try {
                        document.setPageNumber(Integer.parseInt(pageNumberCorrection));
                    } catch (NumberFormatException nfe) {
                    }
                }
            }
            // :before content is rendered as a plain text holder with the remaining pseudo-element
            // styles; attr(name) takes the text from the element's attribute and the inherit,
            // normal and none keywords produce nothing.
            if (!beforeMap.isEmpty()) {
                // :before content is rendered as a plain text holder with the remaining pseudo-element styles
                Object content = beforeMap.get("content");
                String attrContent = null;
                if (content == null) {
                    attrContent = null;
                } else {
                    attrContent = content.toString();
                }
                // For content: attr(title) the text is the element's title attribute. When that
                // attribute is missing the result is null and no holder is created.
                if (content instanceof FunctionValue) {
                    FunctionValue fc = (FunctionValue) content;
                    if ("attr".equals(fc.name)) {
                        if (fc.arguments != null && fc.arguments.length > 0) {
                            attrContent = token.attributes.getValue(fc.arguments[0].toString());
                        }
                    }
                }
                if (null != attrContent) {

                    // Entities are decoded before the check, so escaped text shows as its
                    // characters.
                    String contentCleared = ColorUtil.decodeEntities(attrContent, false);
                    if (!(contentCleared.equals("inherit")
                            || contentCleared.equals("normal")
                            || contentCleared.equals("none"))) {
                        CssStyle newStyle = new CssStyle();
                        // "content" is removed so that only the other pseudo-element properties
                        // become the holder's style.
                        beforeMap.remove("content");
                        newStyle.mergeStyles(beforeMap);
                        CssStyle finalStyle = document.internStyle(newStyle);
                        // The holder is created before any child content exists, so it comes first
                        // among the new element's children.
                        InlineElement holder = new InlineElement((ContainerElement) newParent, finalStyle, ElementKind.SPAN, document);
                        new ContentElement(holder, ElementKind.TEXT, contentCleared, document, null);
                    }
                }
            }

            // :after content follows the same rules as :before but uses a holder type that marks
            // it as after-content.
            if (!afterMap.isEmpty()) {
                Object content = afterMap.get("content");
                String attrContent = null;
                if (content == null) {
                    attrContent = null;
                } else {
                    attrContent = content.toString();
                }
                if (content instanceof FunctionValue) {
                    FunctionValue fc = (FunctionValue) content;
                    if ("attr".equals(fc.name)) {
                        if (fc.arguments != null && fc.arguments.length > 0) {
                            attrContent = token.attributes.getValue(fc.arguments[0].toString());
                        }
                    }
                }
                if (null != attrContent) {
                    String contentCleared = ColorUtil.decodeEntities(attrContent, false);
                    if (!(contentCleared.equals("inherit")
                            || contentCleared.equals("normal")
                            || contentCleared.equals("none"))) {
                        CssStyle newStyle = new CssStyle();
                        afterMap.remove("content");
                        newStyle.mergeStyles(afterMap);
                        CssStyle finalStyle = document.internStyle(newStyle);
                        // This holder is created right away too; the end pass moves it behind the
                        // element's real children through moveAfterContentToEnd.
                        AfterContentElement holder = new AfterContentElement((ContainerElement) newParent, finalStyle, ElementKind.SPAN, document);
                        new ContentElement(holder, ElementKind.TEXT, contentCleared, document, null);
                    }
                }
            }

            if (newParent != null) {
                // Any non-head element outside a noscript ends the head and marks the body as
                // started.
                if (inHead && elementInfo != HEAD) {
                    if (!inNoscript) {
                        if (!elementInfo.isHeadElement()) {
                            inHead = false;
                            bodyStarted = true;
                        }
                    }
                }

                // The element becomes the parent of following content. Its stylesheet push was
                // done earlier in this pass.
                elementStack.push(newParent);
                this.debugPush(elementStack);

                // The note is linked both ways: the entry becomes its child and the call in the
                // text points back to it.
                if (elementInfo == FOOTNOTE && footnoteEntry != null && footnoteCall != null) {
                    newParent.addChild(footnoteEntry);
                    footnoteEntry.setParent((ContainerElement) newParent);
                    ((NoteElement) newParent).setOwner(footnoteCall);
                    ((NoteCallElement) footnoteCall).setNote((ContainerElement) newParent);
                }
                if (elementInfo == ENDNOTE && endnoteEntry != null && endnoteCall != null) {
                    newParent.addChild(endnoteEntry);
                    endnoteEntry.setParent((ContainerElement) newParent);
                    ((NoteElement) newParent).setOwner(endnoteCall);
                    ((NoteCallElement) endnoteCall).setNote((ContainerElement) newParent);
                }

            }
        } else {

            // End pass. currentTag is cleared right away, so nested closing calls cannot reuse it
            // by mistake.
            final EndTag token = new EndTag(currentTag);
            currentTag = null;

            final HtmlElement elementInfo = token.tag;

            // Custom tags never reach the element stack, so their end tags have nothing to close.
            if (customTags.get(elementInfo.toString()) != null) {
                return;
            }

            // The style end tag drops the parked start token; handleStyleElement has already used
            // it by then.
            if (elementInfo == STYLE) {
                pendingToken = null;
                currentAttributes = null;
                return;
            }

            if (elementInfo == NOSCRIPT) {
                inNoscript = false;
            }

            // An end tag seen before head and body exist first builds the implicit document
            // structure.
            if (!inHead && !bodyStarted) {
                ensureDocumentStructure(parent, null, null, true, null);
            }

            // An explicit head end tag marks the body as started even before any body content
            // arrives.
            if (elementInfo == HEAD) {
                inHead = false;
                bodyStarted = true;
                inNoscript = false;
            }

            // Once the body has ended and everything is closed, any further end tags are ignored.
            if (inPreamble && elementStack.isEmpty()) {
                return;
            }

            if (elementInfo == BODY) {
                // On body end, queued text or the TOC is re-fed to the parser and the body stays
                // open to receive it.
                if (flushText(token.toString())) {
                    return;
                }

                // From now on a body start tag reopens the existing body instead of creating a new
                // one.
                inPreamble = true;
            }

            parent = elementStack.peek();

            // Trailing whitespace of the last text is trimmed at a box's end unless an :after
            // content follows it; at an inline element's end it stays, as the following text's
            // leading space collapses against it.
            if (parent instanceof BoxElement
                    && (styleSheet.getComputedStyles("after").isEmpty()
                    || styleSheet.getComputedStyles("after").get("content") == null)) {
                final ContentElement lastContentElement = ((ContainerElement) parent).getLastText();
                if (null != lastContentElement) {
                    lastContentElement.trimTrailingSpace(null, true);
                }
            }

            // The text of a closing heading is turned into a TOC row, using the destination name
            // it was given at its start.
            if (parent instanceof BoxElement) {
                if (elementInfo == H1 || elementInfo == H2
                        || elementInfo == H3 || elementInfo == H4
                        || elementInfo == H5 || elementInfo == H6) {
                    // The heading text collected so far becomes the TOC entry text.
                    String content = parent.getText();
                    appendTocEntry((BoxElement) parent, content, debugLevel > 5);
                }
            }
            // When the top element is an anonymous table part and the end tag is for another kind,
            // elements are closed one by one until one of that kind is closed or the stack is
            // empty.
            if (elementInfo != parent.getTag() && parent.isReplaced()) {
                HtmlElement elem;
                do {
                    if (elementStack.isEmpty()) {
                        break;
                    }
                    elem = elementStack.peek().getTag();
                    currentTag = elem.toString();
                    this.reprocess = true;
                    this.processToken();
                } while (elem != elementInfo);
            }

            // End tags for other elements cannot close table sections, rows created implicitly, or
            // a table; they are ignored there.
            if (parent.getTag() == TBODY
                    && elementInfo != TBODY
                    && elementInfo != TABLE) {
                return;
            }
            if (parent.getTag() == THEAD
                    && elementInfo != THEAD
                    && elementInfo != TABLE) {
                return;
            }
            if (parent.getTag() == TFOOT
                    && elementInfo != TFOOT
                    && elementInfo != TABLE) {
                return;
            }

            // A row created implicitly can only be closed by row, row group or table end tags.
            if (parent.getTag() == TR
                    && parent.isReplaced()
                    && elementInfo != TR
                    && elementInfo != TBODY
                    && elementInfo != TFOOT
                    && elementInfo != THEAD
                    && elementInfo != TABLE
            ) {
                return;
            }

            if (parent.getTag() == TABLE &&
                    elementInfo != TABLE) {
                return;
            }
            // An inline end tag that does not match the top closes its element and reopens the
            // inner inlines, keeping misnested markup such as b-i-/b-/i working.
            if (elementInfo != parent.getTag()
                    && !elementInfo.isBlock()
                    && closeAndReopen(elementInfo)) {
                return;
            }

            // A mismatched end tag closes up to a matching open element only when one is found
            // before a block boundary or a table; otherwise it is dropped.
            if (elementInfo != parent.getTag()) {
                boolean matchFound = false;
                // The search goes downward from the element just below the top. For example with
                // body > div > b > span, an end tag for b finds b, so span and then b are closed.
                // An inline end tag stops at the div because div is a block.
                for (int x = elementStack.size() - 2; x >= 0; x--) {
                    Element elem = elementStack.get(x);
                    if (elem.getTag().isBlock() && !elementInfo.isBlock()) {
                        break;
                    }
                    if (elem.getTag() == TABLE) {
                        // A table ends the search, and only a table end tag counts as a match
                        // there.
                        matchFound = elementInfo == TABLE;
                        break;
                    }
                    if (elem.getTag() == elementInfo) {
                        matchFound = true;
                        break;
                    }
                }
                if (matchFound) {
                    while (!elementStack.isEmpty()) {
                        final HtmlElement elem = elementStack.peek().getTag();

                        currentTag = elem.toString();
                        this.reprocess = true;
                        this.processToken();
                        if (elem == elementInfo) {
                            break;
                        }
                    }
                }
                return;
            }

            this.debugPop(elementStack);
            Element tree = elementStack.pop();
            // The popped element is reset as it is closed; it stays in the tree under its parent.
            tree.reset();

            // In the in-body style pass nothing was pushed, so only body ends pop the stylesheet.
            if (!inBodyStyle || elementInfo == BODY) {
                styleSheet.clear();
            }

            if (elementInfo == IFRAME) {
                // The iframe attributes live in its style. srcdoc wins over src, and both are
                // looked up as keys of the file cache.
                String origSrc = tree.getStyle().getStringOr("src", null);
                String src = tree.getStyle().getStringOr("srcdoc", origSrc);
                // Only one level of iframe nesting is rendered; deeper iframes are left empty.
                if (this.nestingLevel > 1) {
                    // only one level of iframe nesting is rendered
                    src = null;
                }
                if (null != src) {
                    // Plus signs are percent-encoded so the cache lookup does not read them as
                    // spaces.
                    src = TextUtil.replaceAll(src, "+", "%2B");
                    CachedItem fileData = fileCache.getItem(src);
                    if (fileData != null) {
                        // A null result is turned into an empty document below, and the iframe is
                        // still replaced by an empty body.
                        byte[] bytes = fileData.fetchBytes(this.fontCache.fileCache, false);
                        // By default the nested document resolves against this document's base. A
                        // known source URL of the cache item replaces that base, and the cache
                        // base is switched with it.
                        URL url = document.getBaseUrl();
                        String base = fileCache.base;

                        if (null == bytes) {
                            bytes = "".getBytes();
                        } else if (null != fileData.getSourceUrl()) {
                            fileCache.setBase(fileData.getSourceUrl());
                            url = new URL(fileData.getSourceUrl());
                        }

                        int bomLength = fileData.getBomLength();
                        String encoding = fileData.getNormalizedEncoding();
                        // The document bytes start at the cache item's offset; for 100 bytes with
                        // offset 3, 97 bytes are parsed.
                        int len = bytes.length - bomLength;
                        InputStream inputStream = new ByteArrayInputStream(bytes, bomLength, len);

                        // The nested builder shares the caches, properties, variables and custom
                        // tags. It uses the cache item's encoding, the iframe's title attribute
                        // and a nesting level one deeper, so iframes inside it are left empty.
                        HtmlTreeBuilder handler = new HtmlTreeBuilder(url,
                                this.injectedHtml,
                                this.fontCache,
                                -1.0,
                                properties,
                                variables, tree.getStyle().getStringOr("title", null),
                                this.debugLevel, false, encoding,
                                this.fragmentMode, sniffEncoding,
                                strictCss,
                                this.nestingLevel + 1);
                        handler.setProgressTracker(this.progressTracker);
                        handler.setTrimBodyWhitespace(this.embedded);
                        handler.addCustomTags(customTags);

                        try {
                            HtmlParser parser = new HtmlParser();

                            parser.setDebugLevel(this.debugLevel);

                            parser.parse(handler, inputStream, encoding, fragmentMode, properties);

                        } catch (IOException ioe) {
                            String msg = ioe.getMessage();
                            // The nested document is parsed again on an encoding change or on
                            // in-body styles; reset(true) keeps the parsed styles for the second
                            // pass.
                            if (msg != null && msg.startsWith(HtmlParser.ENCODING_CHANGE_PREFIX)) {
                                String newEncoding = msg.substring(HtmlParser.ENCODING_CHANGE_PREFIX.length());
                                log(64, "<iframe> new parsing attempt: " + newEncoding);
                                // A new stream is built because the first parse has already read
                                // the old one.
                                ByteArrayInputStream retryStream = new ByteArrayInputStream(bytes, bomLength, len);
                                handler.reset(false);
                                HtmlParser parser = new HtmlParser();

                                parser.setDebugLevel(this.debugLevel);

                                parser.parse(handler, retryStream, newEncoding, true, properties);
                            } else if (msg != null && msg.startsWith(HtmlParser.IN_BODY_STYLE_PREFIX)) {
                                log(64, "<iframe> new parsing attempt for inbody style");
                                // A ByteArrayInputStream built with an offset has its mark at that
                                // offset, so reset rewinds to the first byte after the BOM.
                                inputStream.reset();
                                handler.reset(true);
                                HtmlParser parser = new HtmlParser();

                                parser.setDebugLevel(this.debugLevel);

                                parser.parse(handler, inputStream, encoding, true, properties);
                            } else {
                                // Any other IOException ends this parse, and the base is not
                                // restored in that case.
                                throw ioe;
                            }
                        }

                        // The cache base is restored after the nested parse that may have changed
                        // it.
                        fileCache.setBase(base);
                        DocumentContext htmlDocument = handler.getDocument();
                        // the embedded document replaces the iframe content
                        List embeddedElements = tree.getChildren();
                        if (null != embeddedElements) {
                            embeddedElements.clear();
                        }
                        // The nested body takes the place of the iframe's children.
                        BoxElement newRoot = htmlDocument.getBodyElement();
                        // The nested body is renamed so the rest of the pipeline treats it as an
                        // embedded root, not a second body.
                        newRoot.tag = EMBEDDED_ROOT;
                        tree.addChild(newRoot);
                    }
                }
            }

            // Empty elements other than toc are not completed.
            if (!elementInfo.isEmpty() || elementInfo == TOC) {
                // :after holders were created first; they are moved behind the real children now
                // that the element is complete.
                if (tree instanceof ContainerElement) {
                    ((ContainerElement) tree).moveAfterContentToEnd();
                }
                // finish is called once for each table when its end pass runs.
                if (tree instanceof TableElement) {
                    ((TableElement) tree).finish();
                }
            }
        }
    }

    /**
     * Looks at the whole stack, not only the top. For example html > body > table > tbody > tr >
     * td > div still counts as inside a table.
     */
    protected boolean isInsideTable() {
        for (int x = elementStack.size() - 1; x >= 0; x--) {
            if (isTableElement(elementStack.get(x).getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * TOC and caption count as table elements, so these repairs treat a toc like a table.
     */
    protected boolean isTableElement(HtmlElement element) {
        return (element == TOC
                || element == TABLE
                || element == TBODY
                || element == THEAD
                || element == TFOOT
                || element == TR
                || element == TD
                || element == TH
                || element == COL
                || element == COLGROUP
                || element == CAPTION
        );
    }

    /**
     * Builds one TOC table row as HTML text for a closed heading and adds it to tocBuffer. The
     * heading level picks the row and cell classes. The escaped heading text is used as both the
     * caption and the link title, and the link targets the destination name given at the heading's
     * start.
     */
    private void appendTocEntry(BoxElement heading, String text, boolean debug) {
        int level = -1;

        if (heading.getTag() == H1) {
            level = 1;
        } else if (heading.getTag() == H2) {
            level = 2;
        } else if (heading.getTag() == H3) {
            level = 3;
        } else if (heading.getTag() == H4) {
            level = 4;
        } else if (heading.getTag() == H5) {
            level = 5;
        } else if (heading.getTag() == H6) {
            level = 6;
        } else {
            return;
        }
        StringBuilder buffer = new StringBuilder();
        String escapedText = ColorUtil.escapeHtml(heading.getText());
        // The destination name comes from the heading's style attributes. Without it no row is
        // made.
        String linkName = heading.getStyle().getAttribute("melvatro-destination-name");
        if (null == linkName) {
            return;
        }
        // The level goes into the class names, for example an h2 gives the row class "ptoc2-row".
        buffer.append("\t<tr class=\"ptoc" + level + "-row\">");
        // A heading without the TOC style property is treated as having an empty one.
        String tocStyle = heading.getStyle().getStringOr("pd4toc", null);
        if (null == tocStyle) {
            tocStyle = "";
        }
        boolean noPageNumber = true;
        // Page numbers are shown unless the heading's pd4toc style says nopagenum without a TOC
        // table, or the TOC table itself has the nopagenum attribute.
        if (tocStyle.indexOf("nopagenum") < 0 && null == tocTable
                || null != tocTable && tocTable.getStyle().getAttribute("nopagenum") == null) {
            noPageNumber = false;
        }
        if (noPageNumber) {
            buffer.append("\t<td style=\"width: 100%\" class=ptoc-left-col-justcaption>");
        } else {
            buffer.append("\t<td style=\"width: 100%\" class=ptoc-left-col>");
        }
        buffer.append("<a class=ptoc-link title=\"" + escapedText
                + "\" href=\"#" + linkName + "\">");
        if (noPageNumber) {
            buffer.append("<div class='ptoc" + level + "-style-left' nopagenum=true>" + escapedText);
        } else {
            // With page numbers the caption is followed by a dots element that fills the space up
            // to the number column.
            buffer.append("<div class='ptoc" + level + "-style-left'>" + escapedText + "<melvatro-dots>");
        }
        buffer.append("</div>");
        buffer.append("</a>");
        buffer.append("\n"
                + "\t</td>"
                + "\n"
        );

        if (noPageNumber) {
            buffer.append("\t<td class=ptoc-right-col-justcaption>");
        } else {
            buffer.append("\t<td class=ptoc-right-col>");
        }
        if (!noPageNumber) {
            buffer.append("<a class=ptoc-link title=\"" + escapedText
                    + "\" href=\"#" + linkName + "\">");
            // The right cell holds a fixed placeholder text inside the same link.
            buffer.append("<div class=ptoc" + level + "-style-right>")
                    .append("XxYy84")
                    .append("</div>");
            buffer.append("</a>");
        }
        buffer.append(
                "\t</td>"
                        + "\n"
                        + "</tr>")
                .append('\n');
        // The buffer is created on first use, so it stays null until a heading with a destination
        // name closes.
        if (null == tocBuffer) {
            tocBuffer = new StringBuilder();
        }
        tocBuffer.append(buffer);
        log(64, "TOC entry created");
    }

    /**
     * Feeds the pending header text (and the given text) back to the parser.
     */
    private boolean injectPendingHeader(String text, ElementToken token)
            throws IOException {
        // With nothing to inject the header is still marked done, so later text is not deferred
        // again.
        if (injectedHtml == null && text == null && token == null) {
            htmlParser.seenContent = true;
            return false;
        }
        // Header chunks are joined in list order and the given text goes last, so re-fed text
        // comes after the header markup.
        StringBuilder header = new StringBuilder();
        if (injectedHtml != null) {
            InjectedHtml pending = null;
            for (Iterator i = injectedHtml.iterator(); i.hasNext(); ) {
                pending = (InjectedHtml) i.next();
                if (pending.header) {
                    // Chunks are removed from the list as they are taken, so each header chunk is
                    // injected only once.
                    i.remove();
                    // Only header chunks are taken here; the others wait for flushText at body
                    // end.
                    header.append(pending.text);
                }
            }
        }
        if (text != null) {
            header.append(text);
        }

        htmlParser.seenContent = true;
        // The returned true tells callers the parser now reads injected input first, so the
        // current token must not be handled any further.
        htmlParser.open(
                new ByteArrayInputStream(header.toString().getBytes("UTF8")),
                htmlParser.getEncodingName(), token);
        return true;
    }

    /**
     * Re-feeds pending input at body end, and returns true when it did so, so the caller keeps the
     * body open. In order it opens an implicit body, restarts for in-body styles, inserts the TOC
     * rows, or queues the remaining injected chunks, and only one of these happens per call.
     */
    private boolean flushText(String tail) throws IOException {

        fileCache.testTermination();

        // The first flush before a body is open opens an implicit body, which injects the pending
        // header; the parser reads it before the body closes.
        if (document.getBodyElement() == null) {
            htmlParser.seenContent = true;
            this.setCurrentTag(BODY.toString(), false);
            this.processToken();
            // The true result only says whether injected chunks exist. The implicit body start has
            // already injected the header chunks.
            return injectedHtml != null;
        }

        if (inBodyStyle) {
            inBodyStyle = false;
            // The second pass runs with styles disabled, so style sections and stylesheet links
            // are ignored, and the stylesheet is cleared once for each open element before the
            // parse restarts.
            stylesDisabled = true;
            tocBuffer = null;
            tocLinkCounter = 0;
            footnoteIndex = 0;
            endnoteIndex = 0;
            footnoteNumber = 0;
            endnoteNumber = 0;
            for (int x = 0; x < elementStack.size(); x++) {
                styleSheet.clear();
            }
            // Styles found in the body force a full reparse: counters for TOC links and notes are
            // zeroed so generated names and numbers repeat identically on the second pass, and the
            // caller matches the "IN_BODY_STYLE: " prefix.
            throw new IOException(HtmlParser.IN_BODY_STYLE_PREFIX);
        }
        if (tocTable != null
                && tocBuffer != null
        ) {
            // The TOC table is reopened and its accumulated rows re-fed with a closing table tag;
            // tocBuffer is cleared so this happens once.
            styleSheet.applyElementStyle(tocTable.tag,
                    null);
            // The TOC table goes back on the stack with its own stylesheet push, so the re-fed
            // rows become its children and the added table end tag closes it.
            elementStack.push(tocTable);
            this.debugPush(elementStack);
            htmlParser.open(
                    new ByteArrayInputStream((tocBuffer.toString()
                            + "</table>").getBytes()),
                    htmlParser.getEncodingName(), null);
            tocBuffer = null;
            // With tocBuffer null, the next body end goes on to the queued chunks.
            tocInserted = true;
            return true;
        }

        boolean res = false;
        if (null == injectedHtml) {
            return res;
        }

        StringBuilder queued = new StringBuilder();

        for (Iterator i = injectedHtml.iterator(); i.hasNext(); ) {
            InjectedHtml pending = (InjectedHtml) i.next();
            // Non-header chunks are queued content re-fed at body end, followed by the given end
            // tag and a space.
            if (!pending.header) {
                i.remove();
                queued.append(pending.text);
                res = true;
            }
        }

        if (!res) {
            return false;
        }

        // The end tag text from the caller is appended after the chunks, so the parser closes the
        // element again after reading them. A null tail appends nothing.
        if (tail != null) {
            queued.append(tail);
            queued.append(" ");
        }

        htmlParser.open(
                new ByteArrayInputStream(queued.toString().getBytes()),
                htmlParser.getEncodingName(), null);

        return res;
    }

    /**
     * Adds text under the top element. Text with content may first create the missing document
     * structure, while whitespace-only text is dropped when nothing is open.
     */
    public void handleText(String text) throws IOException {

        fileCache.testTermination();

        if (text == null) {
            return;
        }
        Element parent = elementStack.isEmpty() ? null : elementStack.peek();
        if (text != null && text.trim().length() > 0) {
            // A leading byte order mark is dropped.
            if (text.charAt(0) == '\ufeff') {
                text = text.substring(1);
            }
            // If the structure step re-fed this text as new parser input, the reader depth grows.
            // The call then stops so the text is not added twice.
            int readerDepth = htmlParser.getReaderDepth();
            parent = ensureDocumentStructure(parent, null, null, false, text);
            if (parent == null) {
                return;
            }
            // the text has been re-fed to the parser as a new input
            if (parent.getTag() == BODY
                    && htmlParser.getReaderDepth() > readerDepth) {
                return;
            }
        }

        if (null == parent) {
            return;
        }
        // Text is split at soft hyphens; a hyphen is kept after a word ending in a letter or digit
        // when more text follows, so the line can still break there.
        if (null != text && text.indexOf(0xAD) >= 0) { // soft hyphens
            StringTokenizer st = new StringTokenizer(text, "\u00ad");
            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                if (word.trim().length() == 0) {
                    continue;
                }
                if (st.hasMoreTokens() &&
                        Character.isLetterOrDigit(word.charAt(word.length() - 1))) {
                    word += '\u00ad';
                }
                String expanded = expandVariables(word);
                // Each piece is linked to the previous text of the parent, which whitespace
                // handling works from.
                ContentElement lastText = ((ContainerElement) parent).getLastText();
                new ContentElement((ContainerElement) parent, ElementKind.TEXT, expanded, document, lastText);
            }
        } else {
            String expanded = expandVariables(text);
            ContentElement lastTE = ((ContainerElement) parent).getLastText();
            new ContentElement((ContainerElement) parent, ElementKind.TEXT, expanded, document, lastTE);
        }
    }

    /**
     * Replaces each "$[name]" with its variable value, except page and total, and always replaces
     * "$[title]", using "" when there is no title. For example with x mapped to "5", "$[x] of
     * $[page]" becomes "5 of $[page]".
     */
    public String expandVariables(String text) {
        String original = text;

        if (null != variables
                && text.indexOf("$[") >= 0) {
            for (String key : variables.keySet()) {
                // page and total stay as placeholders; they are only known at layout time.
                if (!"page".equals(key) && !"total".equals(key)) {
                    String value = variables.get(key);
                    text = TextUtil.replaceAll(text, "$[" + key + "]", value);
                }
            }
        }

        String title = document.getTitle();
        if (title == null) {
            title = "";
        }
        text = TextUtil.replaceAll(text, "$[title]", title);

        // Reference comparison: unescaping happens only if a replacement produced a new string.
        if (original != text) {
            text = ColorUtil.decodeEntities(text, false);
        }

        return text;
    }

    /**
     * Also performs the flush: a false result means input has been re-fed and the parser must keep
     * reading.
     */
    public boolean nothingToFlush() throws IOException {
        if (flushText(null)) {
            return false;
        }
        return true;
    }

    /**
     * The first loop closes elements up to a head; then missing root and body are created and
     * everything remaining is closed.
     */
    public void finish() throws IOException {
        while (!elementStack.isEmpty()) {
            Element tree = elementStack.peek();
            currentTag = tree.getTag().toString();
            this.reprocess = true;
            this.processToken();
            if (tree.getTag() == HEAD) {
                break;
            }
        }
        // Input with no tags at all still gets a root here.
        if (document.getRootElement() == null) {
            this.ensureDocumentStructure(null, null,
                    null, false, null);
        }
        // A missing body is opened empty under the root and marked as implicit, so the document
        // always has a body after finish.
        if (document.getBodyElement() == null) {
            BoxElement body = (BoxElement) openElement(document.getRootElement(), BODY, null);
            document.setBodyElement(body);
            rootPushed = true;
        }
        while (!elementStack.isEmpty()) {
            currentTag = elementStack.peek().getTag().toString();
            this.reprocess = true;
            this.processToken();
        }
        // The stylesheet is reset after every element has been closed.
        styleSheet.reset();
    }

    /**
     * Creates the implicit html, head and body elements where the input lacks them.
     */
    private Element ensureDocumentStructure(Element parent,
                                            ElementToken token,
                                            HtmlElement elementInfo,
                                            boolean xHtmlClosing, String content) throws IOException {

        // The attributes are only used when the token is an explicit html start tag.
        AttributeList thisTagAttrs = (token == null) ? null : token.attributes;

        // The root is created when missing; an explicit html tag is fully handled by this and
        // returns null.
        if ((document.getRootElement() == null && elementInfo != HTML) ||
                (parent == null && elementInfo == HTML) ||
                elementStack.isEmpty()) {
            // Content after </html> goes into the root that is already there.
            if (document.getRootElement() != null && elementInfo != HTML) {
                styleSheet.applyElementStyle(HTML, null);
                elementStack.push(parent = document.getRootElement());
                this.debugPush(elementStack);
            } else {
                // The token's attributes are given to the root only when the tag really is html.
                parent = openElement(null, HTML,
                        (elementInfo == HTML)
                                ? thisTagAttrs : null);
            }

            // The root is registered even when an existing root was only pushed back.
            document.setRootElement((BoxElement) parent);
            if (elementInfo == HTML) {
                return null;
            }
        }

        // A head element before the body opens an implicit head; after the body starts only link
        // and noscript are still accepted.
        if ((elementInfo != null && elementInfo.isHeadElement()
                && !inHead) || xHtmlClosing) {

            if (bodyStarted) {
                if (elementInfo != LINK && elementInfo != NOSCRIPT) {
                    return null;
                }
                return parent;
            }
            // An implicit head is opened for head-kind content that arrives before any head.
            parent = openElement(parent, HEAD, null);
            this.debugPush(elementStack);
            inHead = true;
        }

        // Content that belongs to the body closes the head, loads the configured style sources
        // once, and opens the body.
        if ((elementInfo != null && !inNoscript && !elementInfo.isHeadElement() && inHead) ||
                (token == null && parent != null && parent.getTag() == HEAD)) {

            // Closes elements up to and including the head before the body is opened.
            while (!elementStack.isEmpty()) {
                final HtmlElement elem = elementStack.peek().getTag();

                currentTag = elem.toString();
                this.reprocess = true;
                this.processToken();
                if (elem == HEAD) {
                    break;
                }
            }
            Element top = !elementStack.isEmpty() ? elementStack.peek() : null;
            if (!headProcessed) {
                loadStyleSources(false);
                headProcessed = true;
            }

            // An explicit body start returns the root so that the caller creates the body with its
            // own attributes.
            if (elementInfo == BODY) {
                return top;
            }
            parent = openElement(top, BODY, null);
            document.setBodyElement((BoxElement) parent);
            rootPushed = true;

            inHead = false;
            bodyStarted = true;

            // When pending header text is injected, the current token is handed to the parser with
            // it, so null stops its processing here.
            if (injectPendingHeader(content, token)) {
                return null;
            }
        }

        if (parent == null && elementInfo != HTML) {
            return null;
        }

        // Any other direct child of the root is redirected into the body. When there is no body
        // yet, one is opened implicitly, the content is re-fed through the header injection, and
        // null stops the caller.
        if (parent != null && parent.getTag() == HTML
                && elementInfo != HEAD && elementInfo != BODY && !xHtmlClosing) {

            if (document.getBodyElement() != null) {
                parent = document.getBodyElement();
            } else {
                if (!headProcessed) {
                    loadStyleSources(false);
                    headProcessed = true;
                }
                Element body = openElement(parent, BODY, null);
                document.setBodyElement((BoxElement) body);
                rootPushed = true;

                if (null != content) {
                    // Escaping '<' keeps re-fed text from being parsed as markup.
                    if (content.indexOf('<') >= 0) {
                        // For example "a<b" becomes "a&lt;b", so the re-fed text is read as text.
                        content = content.replaceAll("\\<", "&lt;");
                    }
                }
                injectPendingHeader(content, token);

                parent = null;
            }

            inHead = false;
            bodyStarted = true;
        }

        return parent;
    }

    /**
     * Pushes the stylesheet, computes the style, creates the element and pushes it. Keeping these
     * steps together keeps the stylesheet and element stacks in step for implicitly opened
     * elements.
     */
    private Element openElement(Element parent, HtmlElement elementInfo, AttributeList attributes)
            throws IOException {
        styleSheet.applyElementStyle(elementInfo, attributes);
        CssStyle style = computeStyle(elementInfo,
                attributes, parent);

        DocElement newParent = createElement(parent, style, elementInfo, document);

        elementStack.push(newParent);
        this.debugPush(elementStack);
        return newParent;
    }

    /**
     * Searches from the top and stops at the first block that is not p, dt or dd. For example body
     * > div > p > span gives true, while body > p > div gives false because the div is reached
     * first.
     */
    private boolean hasOpenParagraphOrTerm() {
        for (int x = elementStack.size() - 1; x >= 0; x--) {
            HtmlElement elementInfo = elementStack.get(x).getTag();
            if (elementInfo == P || elementInfo == DT || elementInfo == DD) {
                return true;
            } else if (elementInfo.isBlock()) {
                break;
            }
        }
        return false;
    }

    /**
     * Tells whether an element of the same kind is open within the current scope.
     */
    private boolean isOpenInScope(HtmlElement elementInfo) {

        // Elements that allow nesting are never reported open in scope.
        if (elementInfo.allowsNesting()) {
            return false;
        }

        // For example with body > p > b, a new p start finds the open p, while a b start inside a
        // div inside b stops at the div.
        for (int x = elementStack.size() - 1; x >= 0; x--) {
            HtmlElement elem = elementStack.get(x).getTag();

            // The search stops at a table or toc, at a block when looking for an inline, at a span
            // or bookmarks boundary, and at any list.
            if ((elem == TABLE || elem == TOC)
                    && elementInfo != BODY
                    || elem.isBlock() && !elementInfo.isBlock()
                    || (elem == SPAN && elementInfo == SPAN)
                    || (elem == BOOKMARKS && elementInfo == BOOKMARKS)
                    || (elem == UL || elem == OL)) {
                break;
            }
            if (elem == elementInfo) {
                return true;
            }
            // An anchor search does not reach past an embedded root, so anchors inside iframe
            // content never close anchors outside it.
            if (elementInfo == ANCHOR && elem == EMBEDDED_ROOT) {
                break;
            }
        }
        return false;
    }

    /**
     * Closes the open element of the given kind and reopens the elements nested in it.
     */
    public boolean closeAndReopen(HtmlElement elementInfo) throws IOException {
        // Collects the elements above the target, top first, so they can be recreated later in
        // reverse order.
        ArrayList list = new ArrayList<>();
        int x;
        for (x = elementStack.size() - 1; x >= 0; x--) {
            Element tree = elementStack.get(x);
            HtmlElement elem = tree.getTag();
            if (elem == elementInfo) {
                break;
            }
            // A block between the top and the target means nothing is reopened and false is
            // returned.
            if (elem.isBlock()) {
                x = -1;
                break;
            }
            list.add(tree);
        }
        if (x < 0) {
            return false;
        }
        // Closes the top elements down to and including the target. For example body > a > b > i
        // with target a closes i, b and a, and then reopens b and then i under body.
        for (int y = elementStack.size() - 1; !elementStack.isEmpty() && y >= x; y--) {
            currentTag = elementStack.peek().getTag().toString();
            this.reprocess = true;
            this.processToken();
        }

        Element parent = !elementStack.isEmpty() ?
                elementStack.peek() :
                null;

        // Inner elements are recreated outermost first with their old styles, but the stylesheet
        // is pushed without attributes.
        for (int y = list.size() - 1; y >= 0; y--) {
            Element tree = (Element) list.get(y);
            HtmlElement elem = tree.getTag();
            styleSheet.applyElementStyle(elem, null);
            // Reopened elements reuse their old style objects, so they look the same as before.
            DocElement newParent = createElement(parent, tree.getStyle(), elem, document);
            elementStack.push(newParent);
            this.debugPush(elementStack);
            parent = newParent;
        }
        return true;
    }

    /**
     * A toc is an element of the empty kind that still receives rows, so it never counts as an
     * open empty element.
     */
    public boolean isEmptyElementOpen() {
        Element parent = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (parent != null && parent.getTag() == TOC) {
            return false;
        }
        if (parent != null) {
            return parent.getTag().isEmpty();
        }
        return false;
    }

    public boolean isTocOpen() {
        if (tocTable == null) {
            return false;
        }
        Element parent = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (parent != null && parent.getTag() == TOC) {
            return true;
        }
        return false;
    }

    /**
     * Blank text is ignored. Text added here is marked as a header chunk, so it is injected when
     * the body starts and not at body end.
     */
    public void addInjectedHtml(String text) {
        if (text != null && text.trim().length() != 0) {
            if (null == injectedHtml) {
                injectedHtml = new ArrayList<>();
            }
            injectedHtml.add(new InjectedHtml(text, true));
        }
    }

    public String getCurrentTag() {
        return this.currentTag;
    }

    public String getAttribute(String key) {
        if (null == this.currentAttributes) {
            return null;
        }
        return this.currentAttributes.getValue(key);
    }

    /**
     * Attribute lists with the same signature share one instance.
     */
    private AttributeList internAttributes(AttributeList attributes) {
        if (null != attributes) {
            String key = attributes.toString();
            AttributeList cached = (AttributeList) attributeCache.get(key);
            if (cached == null) {
                attributeCache.put(key, attributes);
            } else {
                return cached;
            }
        }
        return attributes;
    }

    /**
     * Names with forbidden characters are dropped without notice. A null value adds an attribute
     * with no value.
     */
    public void addAttribute(String name, String value) {

        if (!isValidAttributeName(name)) {
            return;
        }

        if (this.currentAttributes == null) {
            this.currentAttributes = new AttributeList();
        }

        if (value == null) {
            this.currentAttributes.add(new Attribute(name));
        } else {
            this.currentAttributes.add(new Attribute(name, value));
        }
    }

    /**
     * The flag is passed to the attribute only together with a value.
     */
    public void addAttributeWithFlag(String name, String value, boolean flag) {

        if (!isValidAttributeName(name)) {
            return;
        }

        if (this.currentAttributes == null) {
            this.currentAttributes = new AttributeList();
        }

        if (value == null) {
            this.currentAttributes.add(new Attribute(name));
        } else {
            this.currentAttributes.add(new Attribute(name, value, flag));
        }
    }

    /**
     * Uses the same character rules as isValidTagName.
     */
    private boolean isValidAttributeName(final String name) {
        for (int x = 0; x < name.length(); x++) {
            final char c = name.charAt(x);
            if (c == '\'' || c == '\"' || c == '>' || c == '/' || c == '=' || c < 0x21) return false;
        }
        return true;
    }

    /**
     * Creates a custom element for a tag with a registered handler, using data as the tag's
     * content.
     */
    public boolean handleCustomTag(String tagName, String data) throws IOException {
        this.currentAttributes = internAttributes(this.currentAttributes);
        final ElementToken token =
                new ElementToken(tagName, currentAttributes, null);
        final HtmlElement elementInfo = token.tag;
        // The return value tells the parser whether the custom tag has no content or end tag.
        boolean isEmptyCustomTag = customTags.get(tagName) == null ? false : customTags.get(tagName).isEmptyTag();
        // Comments and scripts are consumed without creating an element.
        if (!"comment".equals(tagName) && !"script".equals(tagName)) {
            // Each custom tag is placed under the current top element, after the document
            // structure has been created.
            ContainerElement parent = elementStack.isEmpty() ? null : (ContainerElement) elementStack.peek();
            try {
                // A structure error is printed and then ignored, and the current top element is
                // used instead.
                ContainerElement box = (ContainerElement) ensureDocumentStructure(parent, token, elementInfo, false, null);
                if (box != null) {
                    parent = box;
                } else {
                    if (parent == null) {
                        parent = elementStack.isEmpty() ? null : (ContainerElement) elementStack.peek();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The stylesheet is pushed only while the style is computed and popped at once, as the
            // custom element is never pushed on the stack.
            styleSheet.applyElementStyle(token.tag, token.attributes);
            CssStyle style = computeStyle(elementInfo, token.attributes, parent);
            styleSheet.clear();
            new CustomElement(parent, style, elementInfo, customTags.get(tagName).getInstance(data, fontCache), document);
        }
        this.currentAttributes = null;
        return isEmptyCustomTag;
    }

    public void handleStyleElement(String content) throws IOException {
        boolean headStyle = false;

        if (!stylesDisabled && null != pendingToken) {
            // The style content goes through the comment token before it is parsed.
            String cssText = new CommentToken(content, currentAttributes).text;
            currentAttributes = null;

            // The page base is set again, since a linked sheet may have changed the stylesheet
            // base to its own URL.
            styleSheet.setBaseUrl(baseUrl);

            // The section number labels the rules and error messages, for example ":2" for the
            // second style section.
            styleSectionCount++;

            if (null != cssText) {
                // Very large style sections marked as inserted by an ad blocker are skipped.
                if (cssText.length() > 64000 && cssText.indexOf("inserted by AdBlock") > 0) {
                    log(32, "(obviously) ad block styles ignored");
                } else {
                    String media = pendingToken.getAttributeValue("media");

                    final HashSet possibleMedia = styleSheet.parseMediaTypes(media);
                    try {
                        // The section's own media attribute limits the rules it adds.
                        styleSheet.parseSheetForMedia(cssText, baseUrl, possibleMedia, (":" + styleSectionCount));
                        /**
                         * Check whether the style applies to the document root
                         */
                        if (!inBodyStyle && !stylesDisabled) {
                            styleSheet.applyElementStyle(HTML, new AttributeList());
                            HashMap stylemap = styleSheet.getInlineStyles("");
                            styleSheet.clear();
                            headStyle = (stylemap == null ? false : !stylemap.isEmpty());
                        }

                        if (debugLevel > 0) {
                            Iterator iterator = styleSheet.getStyleWarnings();
                            if (null != iterator) {
                                if (iterator.hasNext()) {
                                    log(8, "inline CSS parsing errors (<style> section #" + styleSectionCount + ")");
                                    while (iterator.hasNext()) {
                                        final CssError error = (CssError) iterator.next();
                                        log(8, error.format(cssText));
                                    }
                                }
                            }
                        }

                    } catch (IOException | CssParseException t) {
                        log(8, "processing " + baseUrl + " (<style> section #" + styleSectionCount + ")");
                        log(8, t.getMessage());
                    }
                }
            }
        }
        // A style section outside the head, or one that styles the root, switches to in-body mode
        // so the document is parsed again with every style known up front.
        if (!stylesDisabled && (!inHead || headStyle) && sniffEncoding) {
            // the document is parsed again with all styles known in advance
            inBodyStyle = true;
        }
    }

    /**
     * Starts from the default styles, collects the element's attributes into a map for the
     * stylesheet, and merges the inline style on top. The display is then normalized for
     * unsupported values, flex parents and floats, and the result is interned.
     */
    private CssStyle computeStyle(final HtmlElement elementInfo, AttributeList mergedAttributes, Element parent)
            throws IOException {
        String inline = null;

        final CssStyle result = new CssStyle();

        try {
            result.mergeStyles2(styleSheet.getDefaultStyles());

            HashMap styleMap = new HashMap<>(mergedAttributes == null ? 0 : mergedAttributes.getLength());

            if (null != mergedAttributes) {
                for (int x = 0; x < mergedAttributes.getLength(); x++) {
                    String attrName = mergedAttributes.getQName(x);
                    String value = mergedAttributes.getValue(x);
                    if (value != null) {
                        // class is skipped and style attributes are concatenated with ';' into one
                        // inline declaration; valueless attributes get "undefined".
                        if (!attrName.equals("id")) {
                            if (attrName.equals("class")) {
                                continue;
                            }
                            if (attrName.equals("style")) {
                                if (inline != null) {
                                    if (!inline.endsWith(";")) {
                                        inline += ";";
                                    }
                                    inline += value.trim();
                                } else {
                                    inline = value.trim();
                                }
                                if (elementInfo == SVG) {
                                    styleMap.put(mergedAttributes.getQName(x), value);
                                }
                                continue;
                            }
                            if (attrName.equals(IGNORED_ATTRIBUTE)) {
                            }
                        }
                    } else {
                        // A valueless attribute such as checked is stored with the value
                        // "undefined".
                        value = "undefined";
                    }
                    // Variables are expanded in value attributes, so form fields can show dynamic
                    // data.
                    if (attrName.equals("value")) {
                        styleMap.put(mergedAttributes.getQName(x), expandVariables(value));
                    } else {
                        styleMap.put(mergedAttributes.getQName(x), value);
                    }
                }

                this.styleSheet.applyHtmlAttributes(elementInfo, styleMap);
            } else if (elementInfo == TH) {
                this.styleSheet.applyHtmlAttributes(elementInfo, null);
            }
            result.setAttributes(styleMap);
            result.mergeStyles(this.styleSheet.getInlineStyles(inline));
        } catch (CssParseException ignore) {
        }

        CssKeyword display = result.getDisplay();
        if (display != null) {
            result.putStyle("display", display);
        }
        CssKeyword floatValue = result.getCssName("float");

        CssKeyword visibility = result.getCssName("visibility");
        // The parent's display decides the flex adjustments below.
        CssKeyword parentDisplay = parent != null ? parent.getStyle().getDisplay() : null;

        // visibility: collapse is stored as hidden plus a separate marker keyword.
        if (visibility == CssKeyword.collapse) {
            visibility = CssKeyword.hidden;
            result.putStyle("visibility", visibility);
            result.putStyle("visibility-extra", CssKeyword.collapse);
        }

        // display: inline on a table means inline-table; on a block tag the display and vertical
        // margins and paddings are dropped.
        if (display == CssKeyword.inline) {
            if (elementInfo == TABLE) {
                display = CssKeyword.inlineTable;
                result.putStyle("display", display);
            } else if (elementInfo.isBlock()) {
                result.removeStyle("display");
                result.removeStyle("margin-bottom");
                result.removeStyle("margin-top");
                result.removeStyle("padding-bottom");
                result.removeStyle("padding-top");
            }
        } else if (display != null && display.toString().indexOf("inline") >= 0 && !isSupportedDisplay(display)) {
            display = CssKeyword.inlineBlock;
            result.putStyle("display", display);
        } else if (!isSupportedDisplay(display)
                && display != CssKeyword.none) {
            display = CssKeyword.block;
            result.putStyle("display", display);
        }

        // children of a flex container
        if (parentDisplay == CssKeyword.inlineFlex || parentDisplay == CssKeyword.flex) {
            if (elementInfo == TABLE) {
                display = CssKeyword.inlineTable;
                result.putStyle("display", display);
            } else if (display == CssKeyword.block) {
                display = CssKeyword.inlineBlock;
                result.putStyle("display", display);
            } else if (display == CssKeyword.flex) {
                display = CssKeyword.inlineFlex;
                result.putStyle("display", display);
            }
        }

        // floating elements are blockified
        if (floatValue == CssKeyword.left
                || floatValue == CssKeyword.right
                || floatValue == CssKeyword.inside
                || floatValue == CssKeyword.outside
        ) {
            if (display != null
                    && display != CssKeyword.inline && display != CssKeyword.inlineBlock
                    && display != CssKeyword.inlineFlex) {
                if (display == CssKeyword.inlineTable) {
                    result.putStyle("display", CssKeyword.table);
                }
            } else if (elementInfo != IMG) {
                result.putStyle("display", CssKeyword.block);
            }
        }

        return document.internStyle(result);
    }

    /**
     * A null display counts as supported, so computeStyle leaves a missing display alone.
     */
    private boolean isSupportedDisplay(CssKeyword value) {
        if (null == value
                || CssKeyword.inline == value
                || CssKeyword.block == value
                || CssKeyword.flex == value
                || CssKeyword.table == value
                || CssKeyword.tableRow == value
                || CssKeyword.listItem == value
                || CssKeyword.tableCaption == value
                || CssKeyword.tableColumnGroup == value
                || CssKeyword.tableRowGroup == value
                || CssKeyword.tableHeaderGroup == value
                || CssKeyword.tableFooterGroup == value
                || CssKeyword.tableCell == value
                || CssKeyword.tableColumn == value
                || CssKeyword.inlineBlock == value
                || CssKeyword.inlineFlex == value
                || CssKeyword.inlineTable == value
        ) {
            return true;
        }
        return false;
    }

    /**
     * Parses the configured style sources that match one side of the inline flag, in array order.
     * Later sources are parsed after earlier ones.
     */
    private void loadStyleSources(boolean inline) throws ForcedTerminationException {

        fileCache.testTermination();

        if (null == styleSources) {
            return;
        }

        for (int x = 0; x < styleSources.length; x++) {
            StyleSource source = styleSources[x];

            // A null entry ends the list.
            if (null == source) {
                break;
            }

            // Sources whose inline flag matches the argument are skipped: setStyleSources loads
            // non-inline ones first, body start loads the rest.
            if (source.inlineFlag == inline) {
                continue;
            }

            // Inline CSS is labeled with a name such as "addStyle[2]" relative to the base, so its
            // errors can be traced to the source index.
            URL url = baseUrl;
            try {
                // Inline sources get a synthetic URL so error messages can name them.
                url = new URL(baseUrl, "addStyle[" + x + "]");
            } catch (MalformedURLException ignore) {
            }

            final String cssFileContent;

            boolean created = false;

            if (source.hasUrl()) {
                url = source.url;
                created = true;

                final byte[] contents =
                        fileCache.getBytes(url.toString(), false);

                // A URL source that cannot be fetched is skipped and the other sources still load.
                if (null == contents) {
                    continue;
                }

                cssFileContent = new String(contents);
            } else {
                cssFileContent = source.inlineCss;
            }

            try {
                // Inline CSS also gets a ":index" label, while URL sources pass none.
                styleSheet.parseSheetForMedia(cssFileContent, url, null, created ? null : (":" + x));
            } catch (Throwable t) {
                log(8, "processing " + url.toString());
                log(8, t.getMessage());
            }
        }
    }

    /**
     * One extra style source, either a URL or inline CSS text. inlineFlag decides whether it loads
     * when the sources are set or when the body starts.
     */
    public static class StyleSource {
        public boolean inlineFlag = false;
        public String inlineCss;

        public URL url;

        public StyleSource(final URL ur, boolean isInline) {
            url = ur;
            inlineFlag = isInline;
        }

        public StyleSource(final String style, boolean isInline) {
            inlineCss = style;
            inlineFlag = isInline;
        }

        boolean hasUrl() {
            return null != url;
        }
    }

    /**
     * Sources whose inlineFlag is false are parsed right away. Those with the flag set wait for
     * body start.
     */
    public void setStyleSources(final StyleSource[] styleSources1) throws ForcedTerminationException {
        styleSources = styleSources1;
        loadStyleSources(true);
    }

    /**
     * Also passes the tracker to the current document, which was created with a null tracker.
     */
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
        document.setProgressTracker(progressTracker);
    }

    public void setTrimBodyWhitespace(boolean value) {
        embedded = value;
    }

    public DocumentContext getDocument() {
        return document;
    }

    /**
     * Has absolute positioning properties
     */
    public boolean hasOffsets(CssStyle style) throws IOException {
        if (!style.getLength("left").isAuto()) {
            return true;
        }
        if (!style.getLength("top").isAuto()) {
            return true;
        }
        if (!style.getLength("right").isAuto()) {
            return true;
        }
        if (!style.getLength("bottom").isAuto()) {
            return true;
        }
        return false;
    }

    /**
     * Picks the element class from the display and the tag: table parts, form controls, breaks,
     * notes and the root get their own types, and the rest become inline or box elements.
     * Head-kind elements and display none become invisible boxes.
     */
    public DocElement createElement(Element parent, CssStyle style,
                                     HtmlElement elementInfo, DocumentContext documentContext) throws IOException {
        Object display = null;
        if (null != style) {
            display = style.getStyle("display");
            // The first styled element created sets the document's text direction.
            if (!documentContext.isDirectionSet()) {
                documentContext.setDirection(style.isRtl());
            }
        }

        // When the cache supports asynchronous loading, background images are requested early so
        // they load while the tree is built.
        if (fontCache.fileCache.supportsAsync()) {
            final CssValue value2 = style.getCssValue("background-image");
            if ((null != value2) && (value2 != CssKeyword.none)) {
                fontCache.fileCache.getItem(value2.toString());
            }
        }

        // Without a display property, positioned elements with offsets are block, those with a
        // absolute position, flex basis or side margin are inline-block, the page boxes block,
        // and the rest inline.
        if (display == null) {
            if (style != null && style.isPositioned()) {
                if (hasOffsets(style)) {
                    display = CssKeyword.block;
                } else {
                    display = CssKeyword.inline;
                }
            } else if (style != null
                    && (style.isAbsolutelyPositioned()
                    || style.getCssValue("flex-basis") != null
                    || style.getInt("margin-left", 0) > 0
                    || style.getInt("margin-right", 0) > 0)) {
                display = CssKeyword.inlineBlock;
            } else if (elementInfo == WATERMARK || elementInfo == PAGE_BACKGROUND
                    || elementInfo == PAGE_HEADER || elementInfo == PAGE_FOOTER) {
                display = CssKeyword.block;
            } else {
                display = CssKeyword.inline;
            }
        }

        // A head is always a block box and is never hidden by display none.
        if (elementInfo == HEAD) {
            final BoxElement head = new BoxElement((ContainerElement) parent, style, elementInfo, CssKeyword.block, documentContext);
            // The first head element is remembered; later head content is attached to it.
            if (null == firstHead) {
                firstHead = head;
            }
            return head;
        }

        if (!elementInfo.isHeadElement() && display != CssKeyword.none) {
            // The first body element is registered as the document body when created.
            if (elementInfo == BODY && document.getBodyElement() == null) {
                BoxElement body = new BoxElement((ContainerElement) parent, style, elementInfo, CssKeyword.block, documentContext);
                document.setBodyElement(body);
                return body;
            }

            final CssKeyword value;
            // A display that is not a keyword is logged and turned into a keyword with the same
            // text.
            if (display instanceof CssKeyword) {
                value = (CssKeyword) display;
            } else {
                log(16, "invalid state: tag " + elementInfo + " defines invalid 'display' property");
                value = CssKeyword.getOrCreate(display.toString());
            }

            if (value == CssKeyword.tableColumn) {
                return new TableColumnElement((ContainerElement) parent, style, elementInfo, value, documentContext);
            } else if (value == CssKeyword.table
                    || value == CssKeyword.inlineTable
                    || (value == CssKeyword.inline && elementInfo == TABLE)) {
                // A table with display inline is still built as a table.
                return new TableElement((ContainerElement) parent, style, elementInfo, value, documentContext, anonymousMode);
            } else if (value == CssKeyword.tableRow
                    || (elementInfo == TR && parent != null
                    && (parent.getTag() == TABLE
                    || parent.getTag() == THEAD
                    || parent.getTag() == TBODY
                    || parent.getTag() == TFOOT))) {
                return new TableRow((ContainerElement) parent, style, elementInfo, CssKeyword.tableRow, documentContext, anonymousMode);
            } else if (value == CssKeyword.tableCell
                    || ((elementInfo == TD || elementInfo == TH)
                    && parent != null && parent.getTag() == TR)) {
                return new TableCell((ContainerElement) parent, style, elementInfo, CssKeyword.tableCell, documentContext, anonymousMode);
            } else if (value == CssKeyword.listItem) {
                return new BoxElement((ContainerElement) parent, style, elementInfo, value, documentContext);
            } else if (value == CssKeyword.tableCaption) {
                return new TableCaption((ContainerElement) parent, style, elementInfo, value, documentContext, anonymousMode);
            } else if (value == CssKeyword.tableRowGroup
                    || value == CssKeyword.tableHeaderGroup
                    || value == CssKeyword.tableFooterGroup
                    || ((parent instanceof TableElement)
                    && (elementInfo == THEAD
                    || elementInfo == TBODY
                    || elementInfo == TFOOT))) {
                return new RowGroup((ContainerElement) parent, style, elementInfo, value, documentContext, anonymousMode);
            } else if (value == CssKeyword.tableColumnGroup) {
                // A column group becomes a span element.
                return new SpanElement((ContainerElement) parent, style, elementInfo, value, documentContext, anonymousMode);
            } else if (elementInfo == IFRAME) {
                return new IFrameElement((ContainerElement) parent, style, elementInfo, value, documentContext);
            } else if (elementInfo == IMG) {
                // Image sources are requested early in the same way as background images.
                if (fontCache.fileCache.supportsAsync()) {
                    final CssValue value2 = style.getCssValue("src");
                    if ((null != value2) && (value2 != CssKeyword.none)) {
                        fontCache.fileCache.getItem(value2.toString());
                    }
                }
                return new ImageElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == INPUT) {
                return new InputElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == SELECT) {
                return new SelectElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == OPTION) {
                return new OptionElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == TEXTAREA) {
                return new TextAreaElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == BR) {
                return new LineBreakElement((ContainerElement) parent, style, documentContext);
            } else if (elementInfo == WBR) {
                return new WordBreakElement((ContainerElement) parent, style, documentContext);
            } else if (elementInfo == FOOTNOTE || elementInfo == ENDNOTE) {
                return new NoteElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == FOOTNOTE_CALL || elementInfo == ENDNOTE_CALL) {
                return new NoteCallElement((ContainerElement) parent, style, elementInfo, documentContext);
            } else if (elementInfo == EMPTY) {
                return new EmptyElement((ContainerElement) parent, style, documentContext);
            } else if (elementInfo == PAGE_BREAK) {
                // Not an inline element, which layout drops when empty, and with no display of its
                // own, so the box factory gives it the page break box.
                return new BoxElement((ContainerElement) parent, style, elementInfo, null, documentContext);
            } else if (elementInfo == HTML) {
                // An html element with a parent is an embedded document and gets the embedded root
                // tag.
                if (null != parent) {
                    return new BoxElement((ContainerElement) parent, style, EMBEDDED_ROOT, value, documentContext);
                } else {
                    // The root is laid out as a block whatever its display.
                    return new BoxElement((ContainerElement) parent, style, elementInfo, CssKeyword.block, documentContext);
                }
            } else if (value == CssKeyword.inline) {
                // Inline children of a flex container are laid out as inline blocks, and so is a
                // note's entry, which is made with no parent yet and heads its note's line.
                if (parent != null && parent.getDisplay() != CssKeyword.flex
                        && parent.getDisplay() != CssKeyword.inlineFlex) {
                    return new InlineElement((ContainerElement) parent, style, elementInfo, documentContext);
                }
                // inline children of a flex container are laid out as inline blocks
                return new BoxElement((ContainerElement) parent, style, elementInfo, CssKeyword.inlineBlock, documentContext);
            } else {
                return new BoxElement((ContainerElement) parent, style, elementInfo, value, documentContext);
            }
        }
        // Head-kind elements and display none end here as boxes with display none.
        return new BoxElement((ContainerElement) parent, style, elementInfo, CssKeyword.none, documentContext);
    }

    public void setHtmlParser(HtmlParser parser) {
        htmlParser = parser;
    }

    /**
     * Prints the open element stack, which helps when debugging tag repairs.
     */
    @Override
    public String toString() {
        return elementStack.toString();
    }

    /**
     * At debug levels above 7, prints the top element indented by the stack depth, with its style.
     */
    private void debugPush(Stack stack) {
        if (debugLevel > 7) {
            if (stack == null || stack.isEmpty()) {
                return;
            }
            for (int x = 0; x < stack.size(); x++) {
                System.out.print("  ");
            }
            System.out.println("<" + ((Element) stack.peek()).getTag() + "> " +
                    ((DocElement) stack.peek()).getStyle());
        }
    }

    /**
     * Prints the matching end tag before the pop, at the same indent as the push.
     */
    private void debugPop(Stack stack) {
        if (debugLevel > 7) {
            if (stack == null || stack.isEmpty()) {
                return;
            }
            for (int x = 0; x < stack.size(); x++) {
                System.out.print("  ");
            }
            System.out.println("</" + ((Element) stack.peek()).getTag() + ">");
        }
    }

}
