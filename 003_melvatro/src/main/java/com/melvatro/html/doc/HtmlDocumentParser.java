/*
 * Turns lexer callbacks into a styled element tree. The lexer reports start and end tags through
 * setNextToken, addAttribute, processToken or handleToken, and sends text to handleText, style
 * sheet text to handleStyleText and custom-tag bodies to handleElement. A stack of open elements
 * is kept in step with the CssParser's rule stack: each start tag is registered with
 * addElementAttributes, styled by buildStyle, turned into a typed element by createElement and
 * pushed, and each matched end tag pops it and calls clearRules. Broken markup is repaired by
 * creating an implicit html, head, body, table or row, and by re-entering processToken with
 * closingTag set to close elements. Deferred text, table-of-contents rows and notes are fed back
 * into the lexer, so setHtmlParser must be called before any body text is handled, and finish
 * closes whatever is still open.
 */
package com.melvatro.html.doc;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedResource;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.util.EncodingUtils;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssParseError;
import com.melvatro.css.CssValue;
import com.melvatro.css.util.AttributeEntry;
import com.melvatro.css.util.AttributeList;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.css.CssParser;
import com.melvatro.html.doc.elements.BaseElement;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ColumnGroupElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.FootnoteElement;
import com.melvatro.html.doc.elements.HrElement;
import com.melvatro.html.doc.elements.IframeElement;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.LineBreakElement;
import com.melvatro.html.doc.elements.NoteElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.PreElement;
import com.melvatro.html.doc.elements.PseudoElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableCaptionElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.elements.TableGroupElement;
import com.melvatro.html.doc.elements.TableRowElement;
import com.melvatro.html.doc.elements.TextBlockElement;
import com.melvatro.html.doc.elements.TextRun;
import com.melvatro.html.doc.elements.TextareaElement;
import com.melvatro.html.parser.HtmlLexer;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.html.parser.tokens.HtmlToken;
import com.melvatro.html.parser.tokens.TagNameToken;
import com.melvatro.html.parser.tokens.TextToken;
import com.melvatro.plugins.BatikSvgCustomTag;
import com.melvatro.plugins.BuiltinSvgCustomTag;
import com.melvatro.plugins.MathMLCustomTag;
import com.melvatro.util.MediaType;
import com.melvatro.util.PdfTextUtils;
import com.melvatro.util.PendingText;
import com.melvatro.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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

import org.xml.sax.Attributes;

/**
 * currentTag, closingTag and attributes are scratch state shared by nested calls: many branches
 * overwrite them and call processToken again to close or open an element, so their values after
 * such a call belong to the synthesized tag, not the one the lexer reported.
 */
public class HtmlDocumentParser extends ParserHandler {
    private TreeBuilder treeBuilder;
    private HtmlLexer htmlParser;

    /**
     * Replaced by the constructor argument; processToken compares a meta charset against it, and
     * nested iframe parsers receive it via the cached resource.
     */
    public String encoding = "ISO8859_1";
    /**
     * When true, meta charset detection in processToken is skipped, and the same flag is passed to
     * nested iframe parsers.
     */
    public boolean encodingForced;
    public String currentTag;
    private boolean closingTag;
    /**
     * Filled by addAttribute for the next start tag; processToken sets it to null once the tag has
     * been copied into an HtmlToken, so one tag's attributes never reach the next.
     */
    public AttributeList attributes;

    private URL baseUrl;
    private boolean baseLocked;
    private CssParser cssContext;

    /**
     * Index 0 holds the root html element once created; the top is the parent that receives the
     * next element or text.
     */
    private Stack<Element> elementStack = new Stack<>();

    /**
     * Maps AttributeList.getKey() to the first list seen with that key, so tags with identical
     * attributes share one instance.
     */
    private HashMap attributeCache = new HashMap<>();
    private FileCache fileCache;
    private FontCache fontCache;

    /**
     * One extra style sheet given either as text or as a URL; the deferred flag decides which
     * loadStyleSources pass parses it.
     */
    public static class StyleSource {
        public boolean deferred = false;
        public String cssText;
        public URL cssUrl;

        public StyleSource(URL url, boolean def) {
            cssUrl = url;
            deferred = def;
        }

        public StyleSource(String sss, boolean def) {
            cssText = sss;
            deferred = def;
        }

        boolean hasUrl() {
            return null != cssUrl;
        }
    }

    /**
     * Scanned in order by loadStyleSources; a null slot ends the scan, so entries after it are
     * never parsed.
     */
    private StyleSource[] styleSources;

    /**
     * Collects the rows built by appendTocEntry; flushTextChunks parses it into currentTable when
     * the body ends, then sets it back to null.
     */
    public StringBuilder tocBuffer;
    /**
     * Set only by the first TOC_TABLE_MARKER element; later markers leave it unchanged.
     */
    public TextBlockElement currentTable;
    /**
     * Number of '#' characters in the page number format; 3 unless the TOC table's style gives a
     * numlen value.
     */
    private int numLength = 3;
    Properties properties;
    private Map<String, String> variables;
    private boolean httpErrors;
    private boolean pendingFlag;

    private double pageScale = -1;
    /**
     * Both flags come from the melvatro.media.type.print property in the constructor and are
     * handed to every new CssParser.
     */
    private boolean printMediaEnabled;
    private boolean defaultStylesEnabled = true;
    public short debugLevel;

    public boolean embedded;
    private long startTime;
    public MediaType mediaType;
    private boolean styleSourcesLoaded;

    /**
     * Increases on the each inlined CSS style section
     */
    private int styleSectionIndex;

    private boolean inHead;
    private boolean afterDoctype;
    private boolean headClosed;
    public boolean tocTableClosed;
    public boolean needsRestart;
    public boolean restarted;
    private boolean bodySeen;
    private BlockElement bodyElement;
    private boolean bookmarksFound;
    /**
     * Entries marked raw are emitted in front of the body by emitText; the others are emitted at
     * the body end by flushTextChunks.
     */
    public ArrayList<PendingText> pendingTexts;
    /**
     * These counters number headings and notes within one pass; flushTextChunks zeroes them before
     * the restart signal so a second pass produces the same names.
     */
    private int tocIndex;
    private int footnoteCounter;
    private int footnoteIndex;
    private int endnoteCounter;
    private int endnoteIndex;
    /**
     * Holds the last script start token; handleStyleText parses CSS only while it is non-null and
     * reads its media attribute.
     */
    private HtmlToken pendingToken;
    /**
     * Set when a body element was created implicitly; the next explicit body start then gives its
     * style to that element instead of creating a second body.
     */
    private boolean bodyPending;
    private boolean strictCss;
    private boolean detectEncoding;

    private static final String TOC_TABLE_CLASS = "ptoc-table";
    private static final String PN_CORRECTION_ATTR = "pncorr";

    public Map<String, CustomTag> customTags = new HashMap<String, CustomTag>();
    public HashSet<String> ignoredTags;
    private boolean batikWarned;
    private boolean mathWarned;

    /**
     * Registers the script, math and svg custom tags, reads configuration flags, and builds a
     * fresh CssParser and TreeBuilder. mediaType has not been assigned yet here, so the
     * TreeBuilder receives null; setMediaType changes only this field, and reset passes the value
     * current at that time. A missing math or Batik SVG library surfaces as NoClassDefFoundError
     * or UnsatisfiedLinkError, and the catch blocks swap in a plain CustomTag or the built-in SVG
     * renderer so construction still succeeds.
     */
    public HtmlDocumentParser(URL url, ArrayList<PendingText> texts, FontCache fontCache,
                              double scaleFactor,
                              Properties properties,
                              Map<String, String> variables, String title,
                              short debug,
                              boolean strictCss,
                              String encoding, boolean forced, boolean detectEncoding) {
        // Every tag present in customTags is skipped by processToken, so its content is handled by
        // handleElement instead.
        this.customTags.put("script", new CustomTag());

        try {
            this.customTags.put("math", new MathMLCustomTag());
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ncd) {
            if (!mathWarned) {
                log(32, "JEuclid MathML renderer not found (or disabled). " + ncd.getMessage());
                mathWarned = true;
            }
            this.customTags.put("math", new CustomTag());
        }

        try {
            this.customTags.put("svg", new BatikSvgCustomTag());
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ncl) {
            if (!batikWarned) {
                log(32, "Batik library not found or disabled (" + ncl.getMessage() + "). Using built-in MELVATRO SVG renderer.");
                batikWarned = true;
            }
            this.customTags.put("svg", new BuiltinSvgCustomTag());
        }

        // The file cache receives this same map, so tags added later through addCustomTags are
        // visible to it too.
        fontCache.fileCache.customTags = this.customTags;
        this.debugLevel = debug;
        pageScale = scaleFactor;
        this.properties = properties;
        this.fontCache = fontCache;
        this.fileCache = fontCache.fileCache;
        this.encoding = encoding;
        this.encodingForced = forced;
        this.strictCss = strictCss;
        this.detectEncoding = detectEncoding;

        pendingTexts = texts;
        this.variables = variables;

        // Either the system property or the properties entry can enable HTTP errors; neither can
        // disable them once enabled.
        try {
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.enable.http.errors", "false"))) {
                httpErrors = true;
            }
        } catch (Throwable ignore) {
        }

        if (this.properties != null) {
            // "add" enables print media on top of the default styles, "override" enables print
            // media and disables default styles, and any other value, including the "disable"
            // default, leaves both flags as initialised.
            String mt = this.properties.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(mt)) {
                printMediaEnabled = true;
            } else if ("override".equals(mt)) {
                printMediaEnabled = true;
                defaultStylesEnabled = false;
            }
            if ("true".equalsIgnoreCase(this.properties.getProperty("melvatro.enable.http.errors", "false"))) {
                httpErrors = true;
            }
        }

        try {
            // A null URL becomes a relative "file:." URL; if URL construction fails, baseUrl stays
            // null.
            baseUrl = url == null ? new URL("file:.") : url;
        } catch (MalformedURLException ex) { /* do nothing */ }

        cssContext = new CssParser(fontCache, debugLevel, pageScale,
                defaultStylesEnabled, printMediaEnabled, strictCss);
        treeBuilder = new TreeBuilder(fontCache);
        treeBuilder.setDebugLevel(debugLevel);
        treeBuilder.setBaseUrl(baseUrl);
        treeBuilder.setMediaType(mediaType);
        treeBuilder.setProperties(this.properties);
        treeBuilder.setEncoding(this.encoding);
        treeBuilder.setTitle(title);

        startTime = System.currentTimeMillis();
    }

    /**
     * Starts a new tree for another pass while keeping the document title. A new CssParser is
     * created only when resetCssContext is false; passing true keeps the existing one with its
     * parsed rules. bodySeen, styleSourcesLoaded, baseUrl and the note and TOC counters are left
     * as they are.
     */
    public void reset(boolean resetCssContext) {
        String t = null;
        if (treeBuilder != null) {
            t = treeBuilder.getTitle();
        }
        elementStack = new Stack<>();
        if (!resetCssContext) {
            cssContext = new CssParser(fontCache, debugLevel, pageScale,
                    defaultStylesEnabled, printMediaEnabled, strictCss);
        }
        treeBuilder = new TreeBuilder(fontCache);
        treeBuilder.setDebugLevel(debugLevel);
        treeBuilder.setBaseUrl(baseUrl);
        treeBuilder.setMediaType(mediaType);
        treeBuilder.setProperties(properties);
        treeBuilder.setEncoding(encoding);
        treeBuilder.setTitle(t);
        currentTable = null;

        inHead = false;
        headClosed = false;
        bodyElement = null;
        attributes = null;
        currentTag = null;
    }

    /**
     * Later entries replace ones with the same key, including the built-in script, math and svg
     * handlers; a null map is ignored.
     */
    public void addCustomTags(Map<String, CustomTag> ctMap) {
        if (ctMap == null) return;
        for (String key : ctMap.keySet()) {
            this.customTags.put(key, ctMap.get(key));
        }
    }

    /**
     * Returns false if any character is a quote, '>', '/', '=' or has a code below 33 (space and
     * control characters); an empty string returns true.
     */
    private boolean isUnquotedValue(String v) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\'' || c == '\"' || c == '>' || c == '/' || c == '=' || c < ' ' + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the current tag name and whether it is a closing tag.
     *
     * @param tag name of the HTML tag
     * @param end true for a closing tag
     * @throws ForcedTerminationException if the conversion has been terminated
     */
    public void setNextToken(String tag, boolean end) throws ForcedTerminationException {
        // testTermination runs before the fields change, so a terminated conversion throws without
        // touching parser state.
        fileCache.testTermination();
        currentTag = tag;
        closingTag = end;
    }

    /**
     * Void tags get an end tag right after the start, e.g. a br token is pushed and immediately
     * popped, so it never becomes a parent for following content.
     */
    public void handleToken(HtmlToken token) throws IOException {
        currentTag = token.tag.toString();
        attributes = token.attributes;
        closingTag = false;
        processToken();
        if (token.tag.isVoid()) {
            setNextToken(currentTag, true);
            processToken();
        }
    }

    public void processToken() throws IOException {
        fileCache.testTermination();

        // Detection runs only on start tags before a body block exists and when the encoding is
        // not forced. For a meta tag with http-equiv Content-Type and content "text/html;
        // charset=UTF-8", indexOf finds "charset=" at a position above 0 and the text after it,
        // "UTF-8", becomes the candidate; otherwise the charset attribute is used.
        if (detectEncoding && treeBuilder.getBodyBlock() == null && !closingTag && !encodingForced) {
            if (inHead && "meta".equals(currentTag)) {
                String enc = null;
                if ("Content-Type".equalsIgnoreCase(getAttribute("http-equiv"))) {
                    String content = getAttribute("content");
                    int location;
                    if (content != null && (location = content.indexOf("charset=")) > 0) {
                        String cs = content.substring(location + "charset=".length()).trim();
                        if (cs != null && cs.length() > 0) {
                            enc = cs;
                        }
                    }
                } else {
                    enc = getAttribute("charset");
                }
                // A different encoding aborts parsing with an IOException whose message is
                // "ENCODING_CHANGE: " plus the canonical name; the iframe code below shows how
                // that prefix is read back and the input reparsed.
                if (enc != null && (encoding == null || !EncodingUtils.isSameEncoding(enc, encoding))) {
                    throw new IOException("ENCODING_CHANGE: " + EncodingUtils.canonicalName(enc));
                }
            }
        }

        attributes = internAttributes(attributes);

        // Captured before any implicit closes, so processTag sees the parent that was current when
        // the tag arrived.
        Element top = elementStack.isEmpty() ? null : elementStack.peek();

        if (!closingTag) {
            HtmlToken myToken = new HtmlToken(currentTag, attributes);
            HtmlTag t = myToken.tag;

            // A script start creates no element; the token is remembered so following style text
            // can be parsed with its media attribute.
            if (t == SCRIPT) {
                this.pendingToken = myToken;
                return;
            }
            if (this.customTags.get(t.toString()) != null) {
                return;
            }
            attributes = null;

            // A second html start pops every element above the root; the root itself stays because
            // the loop stops at one element.
            if (t == HTML) {
                if (!elementStack.isEmpty()) {
                    while (elementStack.size() > 1) {
                        HtmlTag closeTag = elementStack.peek().getTag();
                        currentTag = closeTag.toString();
                        closingTag = true;
                        processToken();
                        if (closeTag == t) break;
                    }
                    top = elementStack.isEmpty() ? null : elementStack.peek();
                }
            }
            if (t == HEAD) {
                // bodyElement holds the first head element created by createElement, so a non-null
                // value means a head already exists and only head mode is switched back on.
                if (bodyElement != null) { // a repeated <head> only re-enters head mode
                    inHead = true;
                    return;
                }
            }
            if (t == BODY) {
                // A repeated body start after the body was processed closes up to an open body if
                // there is one, then re-pushes the root and existing body if the stack ran down,
                // so later content joins the original body and no new element is made.
                if (bodySeen && treeBuilder.getBodyBlock() != null) {
                    if (isInScope(t)) {
                        while (!elementStack.isEmpty()) {
                            HtmlTag closeTag = elementStack.peek().getTag();
                            currentTag = closeTag.toString();
                            closingTag = true;
                            processToken();
                            if (closeTag == t) break;
                        }
                        top = elementStack.isEmpty() ? null : elementStack.peek(); // root
                    }
                    if (elementStack.size() == 0) {
                        cssContext.addElementAttributes(HTML, (Attributes) null);
                        elementStack.push(treeBuilder.getRoot());
                        printOpenStack(elementStack);
                    }
                    if (elementStack.size() == 1) {
                        cssContext.addElementAttributes(BODY, myToken.attributes);
                        elementStack.push(treeBuilder.getBodyBlock());
                        printOpenStack(elementStack);
                    }
                    return;
                }
            }

            // processTag may create implicit html, head or body elements and returns null when the
            // tag must be dropped or was fed back into the lexer.
            Element e = processTag(top, myToken, t, false, null);
            if (e == null) return;

            // afterDoctype keeps head mode open for non-content tags until the matching end tag
            // clears it.
            if (t == TEXTAREA_PLACEHOLDER_TAG_MARKER) {
                afterDoctype = true;
            }
            // The body start ends head mode, emits raw pending text in front of body content and
            // parses the deferred style sources once.
            if (t == BODY) {
                inHead = false;
                headClosed = true;
                emitText(null, null);

                if (!styleSourcesLoaded) {
                    loadStyleSources(false);
                    styleSourcesLoaded = true;
                }
            }

            if (inHead) {
                // Meta name and content pairs found in head are stored with the name lower-cased;
                // a pair missing either part is ignored.
                if (t == DL_META_TAG) {
                    if (myToken != null) {
                        String name = myToken.getAttributeValue("name");
                        String content = myToken.getAttributeValue("content");
                        if (name != null && content != null) {
                            treeBuilder.addMeta(name.toLowerCase(), content);
                        }
                    }
                }
            }

            if (t == HEAD) {
                inHead = true;
                if (bodyElement != null) return;
            }

            // If the same tag is already open within scope, everything above it and the tag itself
            // is closed first, so the new element becomes its sibling rather than its child.
            if (isInScope(t)) {
                while (!elementStack.isEmpty()) {
                    HtmlTag closeTag = elementStack.peek().getTag();
                    currentTag = closeTag.toString();
                    closingTag = true;
                    processToken();
                    if (closeTag == t) break;
                }
                e = elementStack.isEmpty() ? null : elementStack.peek();
            }
            if (t == BOOKMARKS) {
                if (!bookmarksFound) {
                    log(64, "bookmarks structure found");
                    bookmarksFound = true;
                    treeBuilder.setBookmarks(true);
                }
            }

            if (t == BASE) {
                // A base href replaces baseUrl for all later relative links unless baseLocked is
                // set; a relative href fails the one-argument URL constructor and is ignored.
                String baseRef = myToken.getAttributeValue("href");
                if (baseRef != null && !baseLocked)
                    try {
                        baseUrl = new URL(baseRef);
                        treeBuilder.setBaseUrl(baseUrl);
                    } catch (MalformedURLException ignore) {
                    }
            }

            if (t == LINK) {
                // Only rel="stylesheet" links whose type is absent or text/css are loaded. A
                // protocol-relative href such as "//host/a.css" gets "http:" in front, then
                // resolves against baseUrl. The sheet's own URL becomes the CSS base so its
                // relative references resolve against it. Bytes are decoded with the platform
                // default charset, and every failure is logged rather than thrown.
                String rel = myToken.getAttributeValue("rel");
                if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                    String type = myToken.getAttributeValue("type");
                    if (type == null || type.equalsIgnoreCase("text/css")) {
                        String media = myToken.getAttributeValue("media");
                        HashSet mt = cssContext.parseMediaTypes(media);
                        String href = myToken.getAttributeValue("href");
                        if (href != null) {
                            if (href.startsWith("//")) href = "http:" + href;
                            try {
                                URL url = new URL(baseUrl, href);
                                cssContext.setBaseUrl(url);
                                if (!fileCache.ignoreCSS(url.toString(), debugLevel)) {
                                    log(64, "loading CSS file for " + url.toString());
                                    try {
                                        byte[] css = fileCache.getBytes(url.toString(), false);
                                        if (css == null || css.length == 0) {
                                            log(8, "can not read " + url.toString());

                                        } else {
                                            String sss = new String(css);
                                            cssContext.parseStyleSheet(sss, url, mt, null);
                                            if (debugLevel > 0) {
                                                Iterator it = cssContext.getParseErrors();
                                                if (it != null && it.hasNext()) {
                                                    log(8, "CSS parsing errors (" + url + ")");
                                                    while (it.hasNext()) {
                                                        CssParseError er = (CssParseError) it.next();
                                                        log(8, er.format(sss));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Throwable t1) {
                                        log(8, "processing " + url.toString());
                                        log(8, t1.getMessage());
                                    }
                                }
                            } catch (MalformedURLException e1) {
                                log(8, e1.getMessage() + "base: " + baseUrl + ", link: " + href);
                            }
                        }
                    }
                }
            }

            // Generating auto-named anchors to be able to build TOC and bookmarks
            if (t == H1 || t == H2 || t == H3 || t == H4 || t == H5 || t == H6) {
                // Names run "ptoc-0", "ptoc-1" and so on in document order; appendTocEntry links
                // each TOC row to this name when the heading closes.
                if (myToken.getAttributeValue("melvatro-destination-name") == null) {
                    myToken.addAttribute(new AttributeEntry("melvatro-destination-name", "ptoc-" + (tocIndex++)));
                }
            }

            BaseElement footBody = null;
            ContainerElement ef = null;

            // The "index" attribute counts footnotes from 0 in each pass. An explicit numeric nr
            // resets the counter, so nr="5" makes the next unnumbered note 6; a non-numeric nr
            // such as "x" leaves the counter unchanged and becomes the label as written. noref
            // gives an empty label.
            if (t == FOOTNOTE) {
                myToken.addAttribute(new AttributeEntry("index", "" + (footnoteIndex++))); // zero based
                String index = myToken.getAttributeValue("nr");
                if (index != null) {
                    try {
                        footnoteCounter = Integer.parseInt(index);
                    } catch (NumberFormatException ignore) {
                    }
                }
                if (myToken.hasAttribute("noref")) {
                    index = "";
                } else if (index == null) {
                    index = "" + (++footnoteCounter);
                    myToken.addAttribute(new AttributeEntry("nr", index));
                }

                // The reference and back-link get cloned attribute lists so the added href and id
                // stay off the note's own attributes; each style is built between
                // addElementAttributes and clearRules so nothing is left on the rule stack.
                AttributeList refAttrs = (AttributeList) myToken.attributes.clone();
                refAttrs.add(new AttributeEntry("href", "#fnref" + index));
                cssContext.addElementAttributes(FOOTNOTE_REF, myToken.attributes);
                CssStyle footRef = buildStyle(FOOTNOTE_REF, refAttrs, e);
                cssContext.clearRules();

                ef = (ContainerElement) createElement((ContainerElement) e, footRef, FOOTNOTE_REF, treeBuilder);

                AttributeList nrAttrs = (AttributeList) myToken.attributes.clone();
                nrAttrs.add(new AttributeEntry("id", "fnref" + index));

                cssContext.addElementAttributes(FOOTNOTE_BACK, myToken.attributes);
                CssStyle revStyle = buildStyle(FOOTNOTE_BACK, nrAttrs, e);
                cssContext.clearRules();
                // The back-link element is created without a parent; it is linked to the note
                // element after the note is pushed, further down.
                footBody = createElement(null, revStyle, FOOTNOTE_BACK, treeBuilder);

                // Both the in-text reference and the back-link carry the same label text, e.g. "3"
                // for the third automatically numbered note.
                TextRun textRun = new TextRun(ef, TEXT_NODE, index, treeBuilder, null);
                textRun.attach(null, false);

                textRun = new TextRun((ContainerElement) footBody, TEXT_NODE, index, treeBuilder, null);
                textRun.attach(null, false);
            }
            BaseElement enBody = null;
            ContainerElement en = null;

            // Works like the footnote branch, except that noref skips creating both the reference
            // and the back-link entirely.
            if (t == ENDNOTE) {
                myToken.addAttribute(new AttributeEntry("index", "" + (endnoteIndex++))); // zero based
                if (!myToken.hasAttribute("noref")) {
                    String index = myToken.getAttributeValue("nr");
                    if (index != null) {
                        try {
                            endnoteCounter = Integer.parseInt(index);
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    if (index == null) {
                        index = "" + (++endnoteCounter);
                        myToken.addAttribute(new AttributeEntry("nr", index));
                    }
                    AttributeList refAttrs = (AttributeList) myToken.attributes.clone();
                    refAttrs.add(new AttributeEntry("href", "#enref" + index));
                    cssContext.addElementAttributes(ENDNOTE_REF, myToken.attributes);
                    CssStyle ref = buildStyle(ENDNOTE_REF, refAttrs, e);
                    cssContext.clearRules();

                    en = (ContainerElement) createElement((ContainerElement) e, ref, ENDNOTE_REF, treeBuilder);

                    AttributeList nrAttrs = (AttributeList) myToken.attributes.clone();
                    nrAttrs.add(new AttributeEntry("id", "enref" + index));

                    cssContext.addElementAttributes(ENDNOTE_BACK, myToken.attributes);
                    CssStyle revStyle = buildStyle(ENDNOTE_BACK, nrAttrs, e);
                    cssContext.clearRules();
                    enBody = createElement(null, revStyle, ENDNOTE_BACK, treeBuilder);

                    TextRun textRun = new TextRun(en, TEXT_NODE, index, treeBuilder, null);
                    textRun.attach(null, false);

                    textRun = new TextRun((ContainerElement) enBody, TEXT_NODE, index, treeBuilder, null);
                    textRun.attach(null, false);
                }
            }

            // A table-part start (not a table or TOC marker) while a scope tag is open but not on
            // top pops ordinary elements until a scope tag or a section, article, aside, nav,
            // footnote or endnote is reached. In td, b, then td, the b is closed before the cell
            // checks below run.
            if (e != null && isScopeTag(t) && t != TABLE && t != TOC_TABLE_MARKER) {
                if (hasScopeTagOpen() && !isScopeTag(e.getTag())) {
                    while (!elementStack.isEmpty()) {
                        HtmlTag closeTag = elementStack.peek().getTag();
                        if (isScopeTag(closeTag) || closeTag == SECTION || closeTag == ARTICLE ||
                                closeTag == ASIDE || closeTag == NAV || closeTag == FOOTNOTE ||
                                closeTag == ENDNOTE) {
                            break;
                        }
                        currentTag = closeTag.toString();
                        closingTag = true;
                        processToken();
                        e = elementStack.isEmpty() ? null : elementStack.peek();
                    }
                }
            }

            if (e != null) {
                if (!hasScopeTagOpen()) {
                    // With no table part open, a stray tr start is replaced by synthesized table
                    // and tbody starts and returns, while a stray thead, tbody or tfoot is
                    // replaced by a table start, so the token itself creates no element.
                    if (t == TR) {
                        currentTag = TABLE.toString();
                        closingTag = false;
                        processToken();
                        currentTag = TBODY.toString();
                        closingTag = false;
                        processToken();
                        return;
                    }
                    if (t == THEAD || t == TBODY || t == TFOOT) { // force <table> to be the parent
                        currentTag = TABLE.toString();
                        closingTag = false;
                        processToken();
                        return;
                    }
                }
                // A tr start while a tr is on top is ignored.
                if (e.getTag() == TR && t == TR) {
                    return;
                }
                // ul, ol, dt or dd inside an open li, dt or dd (before a structural boundary)
                // closes everything up to and including the nearest of those three, so an li
                // followed by a dt ends the li.
                if (t == UL || t == OL || t == DT || t == DD) {
                    if (isInListScope()) {
                        while (!elementStack.isEmpty()) {
                            HtmlTag closeTag = elementStack.peek().getTag();
                            currentTag = closeTag.toString();
                            closingTag = true;
                            processToken(); // close all till LI (close as well)
                            if (closeTag == LI || closeTag == DT || closeTag == DD)
                                break;
                        }
                        e = elementStack.isEmpty() ? null : elementStack.peek();
                    }
                }

                // A group start inside an open cell closes the cell first, then the check below
                // closes the row, leaving the table or current group on top.
                if (e.getTag() == TD || e.getTag() == TH) {
                    if (t == TBODY || t == THEAD || t == TFOOT) {
                        currentTag = e.getTag().toString();
                        closingTag = true;
                        processToken();
                        e = elementStack.peek();
                    }
                }
                if (e.getTag() == TR) {
                    if (t == TBODY || t == THEAD || t == TFOOT) {
                        currentTag = TR.toString();
                        closingTag = true;
                        processToken();
                        e = elementStack.peek();
                    }
                }
                // Only col may follow inside a colgroup; anything else closes the colgroup first.
                if (e.getTag() == COLGROUP) {
                    if (t != COL) {
                        currentTag = COLGROUP.toString();
                        closingTag = true;
                        processToken();
                        e = elementStack.peek();
                    }
                }
                // A table start directly inside a table closes the outer table, so the new one
                // becomes its sibling.
                if (e.getTag() == TABLE) {
                    if (t == TABLE) {
                        currentTag = e.getTag().toString();
                        closingTag = true;
                        processToken();
                        e = elementStack.peek();
                    }
                }
                if (t == TABLE) {
                    // A table start with a row or row group on top closes elements until a table
                    // is popped.
                    if (e.getTag() == TR || e.getTag() == TBODY || e.getTag() == THEAD || e.getTag() == TFOOT) {
                        while (!elementStack.isEmpty()) {
                            HtmlTag closeTag = elementStack.peek().getTag();
                            currentTag = closeTag.toString();
                            closingTag = true;
                            processToken();
                            if (closeTag == t) break;
                        }
                    }
                }
                if (e.getTag() != TR) {
                    if (t == TD || t == TH) {
                        // A new cell while a td or th is on top closes that unclosed cell first,
                        // so cells never nest.
                        if (e.getTag() == TD && (t == TD || t == TH)) { // previous cell unclosed
                            currentTag = TD.toString();
                            closingTag = true;
                            processToken();
                            e = elementStack.peek();
                        } else if (e.getTag() == TH && (t == TD || t == TH)) {
                            currentTag = TH.toString();
                            closingTag = true;
                            processToken();
                            e = elementStack.peek();
                        } else if (elementStack.size() > 2 && elementStack.get(elementStack.size() - 2).getTag() == TR) {
                            // Here the top's parent is a tr. The cell start is dropped unless the
                            // same cell tag is in scope, and otherwise elements are closed down to
                            // it.
                            if (!isInScope(t)) {
                                return;
                            }
                            while (!elementStack.isEmpty()) {
                                HtmlTag closeTag = elementStack.peek().getTag();
                                currentTag = closeTag.toString();
                                closingTag = true;
                                processToken();
                                if (closeTag == t) break;
                            }
                        } else {
                            // With no row around, the cell gets an implicit tr as its parent.
                            e = createAndPush(e, TR, null); // implicit row for a cell
                        }
                    }
                }
            }

            // The first TOC table gets cellspacing 0 and the ptoc-table class before its style is
            // computed, so matching rules apply to it.
            if (t == TOC_TABLE_MARKER) {
                if (currentTable == null) {
                    myToken.addAttribute(new AttributeEntry("cellspacing", "0"));
                    myToken.addAttribute(new AttributeEntry("class", TOC_TABLE_CLASS));
                }
            }
            // Registering the element with the CssParser must come before buildStyle; the matching
            // clearRules happens when the element is popped.
            cssContext.addElementAttributes(myToken.tag, myToken.attributes);
            CssStyle css = buildStyle(t, myToken.attributes, e);

            // a block-level element closes an open paragraph
            CssKeyword disp = (CssKeyword) css.getRawValue("display");
            if (disp != null) {
                if (disp != CssKeyword.NONE
                        && disp != CssKeyword.INLINE
                        && disp != CssKeyword.INLINE_BLOCK
                        && disp != CssKeyword.INLINE_TABLE
                        && t != FOOTNOTE && t != ENDNOTE) {
                    // reconstructActive closes the open paragraph and reopens the inline elements
                    // that were above it; because those closes cleared CSS rules, the new
                    // element's attributes are registered again unless it is itself a paragraph.
                    if (isInScope(P_TAG)) {
                        if (reconstructActive(P_TAG) && t != P_TAG) {
                            cssContext.clearRules();
                            cssContext.addElementAttributes(myToken.tag, myToken.attributes);
                        }
                        e = elementStack.isEmpty() ? null : elementStack.peek();
                    }
                }
            }
            // An implicitly created body gets the explicit body tag's style and goes back on the
            // stack instead of a new element being created.
            if (t == BODY && treeBuilder.getBodyBlock() != null && bodyPending) {
                treeBuilder.getBodyBlock().setStyle(css);
                bodyPending = false;
                elementStack.push(treeBuilder.getBodyBlock());
                return;
            }

            // Pseudo-element styles for the element just registered; an empty map means no before
            // or after content.
            HashMap beforeStyle = cssContext.getElementStyles("before");
            HashMap afterStyle = cssContext.getElementStyles("after");

            // The parent's current text run is attached to an in-flow block child; floating and
            // out-of-flow blocks leave it untouched.
            TextRun currentRun = (e != null) ? e.getTextRun() : null;

            // Content tags seen in head mode are parented to the first head element rather than to
            // whatever is on top.
            if (t.isContentTag() && inHead) {
                e = bodyElement;
            }

            BaseElement element = createElement((ContainerElement) e, css, t, treeBuilder);

            if (currentRun != null && element instanceof BlockElement && !element.getStyle().isFloating()
                    && !element.getStyle().isOutOfFlow()) {
                currentRun.attach(element, false);
            }
            if (t == BODY && treeBuilder.getBodyBlock() == null) {
                treeBuilder.setBodyBlock((BlockElement) element);
            }

            if (t == TOC_TABLE_MARKER) {
                if (currentTable == null) {
                    // The first TOC table fixes the page number pattern: numlen 4 gives "####". A
                    // numeric pncorr attribute is handed to the TreeBuilder as a page number
                    // correction; a non-numeric one is ignored.
                    numLength = element.getStyle().getIntOr("numlen", numLength);
                    String pat = "";
                    for (int i = 0; i < numLength; i++) pat += "#"; // any length of page number
                    treeBuilder.setNumberFormat(pat);
                    currentTable = (TextBlockElement) element;
                    String pncorr = myToken.getAttributeValue(PN_CORRECTION_ATTR);
                    if (pncorr != null) {
                        try {
                            int correction = Integer.parseInt(pncorr);
                            treeBuilder.setPageNumberCorrection(correction);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            // content is unquoted and skipped when it is inherit, normal or none; e.g. content
            // "Note: " becomes a SPAN child holding that text, styled by the remaining
            // declarations with content removed. after content uses a PseudoElement instead of an
            // InlineElement.
            if (!beforeStyle.isEmpty()) {
                Object cont = beforeStyle.get("content");
                String c = (cont == null) ? null : StringUtils.stripQuotes(cont.toString());
                if (c != null) {
                    if (!c.equals("inherit") && !c.equals("normal") && !c.equals("none")) {
                        CssStyle style = new CssStyle();
                        beforeStyle.remove("content");
                        style.setSpecifiedValues(beforeStyle);
                        style = treeBuilder.internStyle(style);
                        InlineElement ib = new InlineElement((ContainerElement) element, style, SPAN, treeBuilder);
                        new TextRun(ib, TEXT_NODE, c, treeBuilder, null);
                    }
                }
            }

            if (!afterStyle.isEmpty()) {
                Object cont = afterStyle.get("content");
                String c = (cont == null) ? null : StringUtils.stripQuotes(cont.toString());
                if (c != null) {
                    if (!c.equals("inherit") && !c.equals("normal") && !c.equals("none")) {
                        CssStyle style = new CssStyle();
                        afterStyle.remove("content");
                        style.setSpecifiedValues(afterStyle);
                        style = treeBuilder.internStyle(style);
                        PseudoElement ib = new PseudoElement((ContainerElement) element, style, SPAN, treeBuilder);
                        new TextRun(ib, TEXT_NODE, c, treeBuilder, null);
                    }
                }
            }

            if (element != null) {
                // Pushing any non-content tag other than head ends head mode, unless afterDoctype
                // is set.
                if (inHead && t != HEAD && !afterDoctype && !t.isContentTag()) {
                    inHead = false;
                    headClosed = true;
                }
                elementStack.push(element);
                printOpenStack(elementStack);

                // The note element becomes a child of its back-link body, is anchored to its
                // in-text reference, and is registered with that reference.
                if (t == FOOTNOTE && footBody != null && ef != null) {
                    element.linkNote(footBody);
                    footBody.addChild((ContainerElement) element);
                    ((NoteElement) element).setAnchor(ef);
                    ((FootnoteElement) ef).addNote((ContainerElement) element);
                }
                if (t == ENDNOTE && enBody != null && en != null) {
                    element.linkNote(enBody);
                    enBody.addChild((ContainerElement) element);
                    ((NoteElement) element).setAnchor(en);
                    ((FootnoteElement) en).addNote((ContainerElement) element);
                }
            }

        } else {
            // End tag branch: currentTag is cleared right away so a nested call cannot mistake it
            // for a pending start tag.
            TagNameToken myToken = new TagNameToken(currentTag);
            currentTag = null;
            HtmlTag t = myToken.tag;

            if (this.customTags.get(t.toString()) != null) {
                return;
            }
            if (t == SCRIPT) {
                this.pendingToken = null;
                return;
            }
            // afterDoctype ends with this marker's end tag, so later non-content tags can close
            // head mode again.
            if (t == TEXTAREA_PLACEHOLDER_TAG_MARKER) {
                afterDoctype = false;
            }

            // An end tag before any head or body exists creates an implicit head, and then the
            // body that processTag opens when closing it.
            if (!inHead && !headClosed) {
                processTag(top, null, null, true, null);
            }

            if (t == HEAD) {
                inHead = false;
                headClosed = true;
                afterDoctype = false;
            }
            // Once the body end has been handled and the stack is empty, further end tags are
            // ignored.
            if (bodySeen && elementStack.isEmpty()) {
                return; // ignore parsing tail
            }

            if (t == BODY) {
                // flushTextChunks may feed TOC rows or pending text back into the lexer; while it
                // does, the body stays open to receive them and bodySeen stays false.
                if (flushTextChunks(myToken.toString())) return; // there is another pass after style sheets loading
                bodySeen = true;
            }

            // The top element's text run is finished before any other check, even if the end tag
            // turns out not to match it.
            Element e = elementStack.peek();
            if (e instanceof BlockElement || e.isTextContainer()) {
                TextRun textRun = ((ContainerElement) e).getTextRun();
                if (textRun != null) {
                    textRun.attach(null, true);
                }
            }
            if (e instanceof BlockElement) {
                // A heading's end tag arrives while the heading is still on top, so its full text
                // is available for the TOC row.
                if (t == H1 || t == H2 || t == H3 || t == H4 || t == H5 || t == H6) {
                    String pn = treeBuilder.getPageNumberText();
                    appendTocEntry((BlockElement) e, pn, debugLevel > 5);
                }
            }

            // With a row group on top, only its own end tag or a table end is handled; e.g. a
            // stray td end here is ignored.
            if ((e.getTag() == TBODY && t != TBODY && t != TABLE) ||
                    (e.getTag() == THEAD && t != THEAD && t != TABLE) ||
                    (e.getTag() == TFOOT && t != TFOOT && t != TABLE)) {

                return;
            }
            if (e.getTag() == TR) {
                if (t != TR && t != TBODY && t != TFOOT && t != THEAD && t != TABLE) {
                    return;
                }
            }
            if (e.getTag() == TABLE) {
                if (t != TABLE) return;
            }
            // A mismatched non-structural end such as b closing over an open i is handled by
            // reconstructActive: i and b are closed and i is reopened, so text after the b end
            // stays italic.
            if (t != e.getTag() && !t.isStructural()) {
                if (reconstructActive(t)) {
                    return;
                }
            }

            if (t != e.getTag()) {
                boolean thisBlockOpen = false;
                // The search starts below the top and stops at a structural element (unless the
                // end tag is itself structural) or at a table, which only a table end can pass. If
                // the tag is found, everything down to it is closed; otherwise the end tag is
                // ignored.
                for (int i = elementStack.size() - 2; i >= 0; i--) {
                    Element el = elementStack.get(i);
                    if (el.getTag().isStructural() && !t.isStructural()) {
                        break;
                    }
                    if (el.getTag() == TABLE) {
                        thisBlockOpen = (t == TABLE);
                        break;
                    }
                    if (el.getTag() == t) {
                        thisBlockOpen = true;
                        break;
                    }
                }
                if (thisBlockOpen) {
                    while (true) {
                        if (elementStack.isEmpty()) {
                            break;
                        }
                        HtmlTag closeTag = elementStack.peek().getTag();
                        currentTag = closeTag.toString();
                        closingTag = true;
                        processToken();
                        if (closeTag == t) {
                            break;
                        }
                    }
                }
                return;
            }

            // The matching element is popped and closed, and clearRules undoes the
            // addElementAttributes made when it opened.
            printCloseStack(elementStack);
            e = elementStack.pop();
            e.close();
            cssContext.clearRules();

            // the iframe content is parsed by a nested parser and replaces the frame's children
            if (t == IFRAME) {
                // srcdoc falls back to the src value, so a frame with only src loads that
                // resource; '+' is escaped as %2B before the file cache lookup.
                String src = e.getStyle().getAttributeValue("src", null);
                String srcdoc = e.getStyle().getAttributeValue("srcdoc", src);

                if (srcdoc != null) {
                    String str = PdfTextUtils.replace(srcdoc, "+", "%2B");

                    CachedResource r = fileCache.getItem(str);
                    if (r != null) {
                        byte[] data = r.getData(false);
                        URL iframeBase = treeBuilder.getBaseUrl();
                        // A redirect target becomes the nested document's base URL and temporarily
                        // the file cache base; the previous cache base is restored after parsing.
                        String bkpBase = fileCache.base;
                        if (data == null) {
                            data = "".getBytes();
                        } else if (r.getRedirectTarget() != null) {
                            fileCache.setBase(r.getRedirectTarget());
                            iframeBase = new URL(r.getRedirectTarget());
                        }
                        // BOM bytes are skipped so the nested lexer starts at the first character.
                        int bomLength = r.getBomLength();
                        String enc = r.getEncoding();
                        int dataLength = data.length - bomLength;
                        ByteArrayInputStream is = new ByteArrayInputStream(data, bomLength, dataLength);
                        // The nested parser uses its own tree and CssParser, a scale of -1 and
                        // non-strict CSS, but shares the pending texts, font cache, variables,
                        // media type and custom tags.
                        HtmlDocumentParser hdParser = new HtmlDocumentParser(iframeBase, pendingTexts, fontCache, -1,
                                treeBuilder.properties, variables,
                                e.getStyle().getAttributeValue("title", null),
                                debugLevel,
                                false,
                                enc, encodingForced, detectEncoding);
                        hdParser.setMediaType(mediaType);
                        hdParser.setEmbedded(embedded);
                        hdParser.addCustomTags(customTags);
                        try {
                            HtmlLexer lexer = new HtmlLexer();
                            lexer.setDebugLevel(debugLevel);
                            lexer.parse(hdParser, is, enc, encodingForced, treeBuilder.properties);
                        } catch (IOException ignore) {
                            // the encoding changed during parsing: the IOException message
                            // carries the new encoding name
                            String msg = ignore.getMessage();
                            // Only an encoding change gets a second attempt, from the start of the
                            // same bytes and with the new encoding forced; any other IOException
                            // ends the nested parse silently.
                            if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
                                String alt = msg.substring("ENCODING_CHANGE: ".length());
                                log(64, "<iframe> new parsing attempt: " + alt);
                                ByteArrayInputStream retry = new ByteArrayInputStream(data, bomLength, dataLength);
                                new HtmlLexer().parse(hdParser, retry, alt, true, treeBuilder.properties);
                            }
                        }
                        fileCache.setBase(bkpBase);

                        // The frame's own children are discarded, and the nested document's body,
                        // retagged OBJECT, is set as its replacement.
                        TreeBuilder tb = hdParser.getTreeBuilder();
                        List children = e.getChildren();
                        if (children != null) {
                            children.clear();
                        }
                        BlockElement body = tb.getBodyBlock();
                        body.tag = OBJECT;
                        e.setReplacement(body);
                    }
                }
            }

            // Content finishing runs for non-void elements and for the TOC marker, so void tags
            // like br skip it.
            if (!t.isVoid() || t == TOC_TABLE_MARKER) {
                if (e instanceof ContainerElement) {
                    ((ContainerElement) e).finishContent();
                }
                if (e instanceof TextBlockElement) {
                    ((TextBlockElement) e).finishText();
                }
            }
        }
    }

    /**
     * Scans the whole stack, with no structural boundary, for any table-family tag.
     */
    protected boolean hasScopeTagOpen() {
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            Element e = elementStack.get(i);
            if (isScopeTag(e.getTag())) return true;
        }
        return false;
    }

    /**
     * TEMPLATE counts as a scope tag too, so table-repair rules treat it like a table part.
     */
    protected boolean isScopeTag(HtmlTag t) {
        return t == TOC_TABLE_MARKER || t == TABLE || t == TBODY || t == THEAD || t == TFOOT ||
                t == TR || t == TD || t == TH || t == COL || t == COLGROUP || t == TEMPLATE;
    }

    /**
     * Builds one TOC table row for a closing heading, at level 1 to 6 from its tag, and appends it
     * to tocBuffer for flushTextChunks to parse later. Headings without a destination name produce
     * nothing. "nopagenum" in the heading's pd4toc value or on the TOC table switches both cells
     * to the justcaption classes and drops the dots element.
     */
    private void appendTocEntry(BlockElement e, String pageIndex, boolean newPage) {
        int level = 0;
        if (e.getTag() == H1) level = 1;
        else if (e.getTag() == H2) level = 2;
        else if (e.getTag() == H3) level = 3;
        else if (e.getTag() == H4) level = 4;
        else if (e.getTag() == H5) level = 5;
        else if (e.getTag() == H6) level = 6;
        else return;

        StringBuilder tex = new StringBuilder();
        String xtex;
        String text = e.getText();
        String link = e.getStyle().getDeclaredValue("melvatro-destination-name");
        if (link == null) return;
        // Heading text and link are escaped because they are spliced into markup that the lexer
        // parses again.
        text = escapeHtml(text);
        link = escapeHtml(link);

        tex.append("\t<tr class=ptoc" + level + "-row\">");

        String s = e.getStyle().getDeclaredValue("pd4toc");
        if (s == null) s = "";
        boolean nopageNums = false;
        nopageNums = (s.indexOf("nopagenum") >= 0);
        if (!nopageNums) {
            nopageNums = null != currentTable && null != currentTable.getStyle().getDeclaredValue("nopagenum");
        }

        String divtag = "div";
        if (nopageNums) {
            tex.append("\t<td style=\"width: 100%\" class=ptoc-left-col-justcaption>");
        } else {
            tex.append("\t<td style=\"width: 100%\" class=ptoc-left-col>");
        }
        tex.append("<a class=ptoc-link title=\"" + text + "\" href=\"#" + link + "\">");
        if (nopageNums) {
            tex.append("<" + divtag + " class='ptoc" + level + "-style-left' nopagenum=true>" + text);
        } else {
            tex.append("<" + divtag + " class='ptoc" + level + "-style-left'>" + text + "<melvatro-dots>");
        }
        tex.append("</" + divtag + "></a>\n\t</td>\n");
        if (nopageNums) {
            tex.append("\t<td class=ptoc-right-col-justcaption>");
        } else {
            tex.append("\t<td class=ptoc-right-col>");
        }
        tex.append("<a class=ptoc-link title=\"" + text + "\" href=\"#" + link + "\">");
        tex.append("<" + divtag + " class=ptoc" + level + "-style-right>XxYy84</" + divtag + ">" +
                "</a>" +
                "\t</td>\n" +
                "</tr>").append('\n');
        xtex = tex.toString();

        if (tocBuffer == null) {
            tocBuffer = new StringBuilder();
        }
        tocBuffer.append(xtex);
        log(64, "TOC entry created");
    }

    /**
     * Escapes the five markup characters: A & "B" becomes A &amp; &quot;B&quot;. null returns
     * null.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes raw pending texts, appends the chunk, marks the input as ended and feeds the result
     * back as UTF-8 together with pendingToken, returning true. An existing but empty pendingTexts
     * list still feeds an empty stream and returns true; only when everything is null does it just
     * mark the end and return false.
     */
    private boolean emitText(String chunk, HtmlToken pendingToken) throws IOException {
        if (pendingTexts != null || chunk != null || pendingToken != null) {
            StringBuilder sb = new StringBuilder();
            if (pendingTexts != null) {
                for (Iterator it = pendingTexts.iterator(); it.hasNext(); ) {
                    PendingText t = (PendingText) it.next();
                    if (t.raw) {
                        it.remove();
                        sb.append(t.text);
                    }
                }
            }
            if (chunk != null) {
                sb.append(chunk);
            }
            htmlParser.inputEnded = true;
            htmlParser.feed(new ByteArrayInputStream(sb.toString().getBytes("UTF8")), htmlParser.getSource(), pendingToken);
            return true;
        } else {
            htmlParser.inputEnded = true;
        }
        return false;
    }

    private boolean flushTextChunks(String closingTag) throws IOException {
        fileCache.testTermination();
        // On the first body end before input ended, an explicit body start and end are
        // synthesized; the nested end reaches this method again with inputEnded already true.
        if (!htmlParser.inputEnded) {
            htmlParser.inputEnded = true;
            setNextToken(BODY.toString(), false);
            processToken();
            setNextToken(BODY.toString(), true);
            processToken();
            return false;
        }

        // In-body style text under encoding detection triggers one restart: counters and the TOC
        // buffer are reset so the next pass rebuilds the same names, and "IN_BODY_STYLE: " is
        // thrown for the caller to rerun; restarted stops handleStyleText from asking again.
        if (needsRestart) {
            needsRestart = false;
            restarted = true;
            tocBuffer = null;
            tocIndex = 0;
            footnoteIndex = 0;
            endnoteIndex = 0;
            footnoteCounter = 0;
            endnoteCounter = 0;

            for (int i = 0; i < elementStack.size(); i++) {
                cssContext.clearRules();
            }
            throw new IOException("IN_BODY_STYLE: ");
        }

        // currentTable was already popped, so it is pushed back for the fed rows to land in it;
        // the appended "</table>" then closes it.
        if (currentTable != null && tocBuffer != null) {
            cssContext.addElementAttributes(currentTable.tag, (Attributes) null);
            elementStack.push(currentTable);
            printOpenStack(elementStack);
            htmlParser.feed(
                    new ByteArrayInputStream(
                            (tocBuffer.toString() + "</table>")
                                    .getBytes()), htmlParser.getSource(), null);
            tocBuffer = null;
            tocTableClosed = true;
            return true;
        } else {
            // Otherwise non-raw pending texts are removed and fed, followed by the closing tag
            // text and a space; with none found nothing is fed and false is returned.
            boolean found = false;
            if (pendingTexts == null) return found; // nothing to parse

            StringBuilder sb = new StringBuilder();
            for (Iterator i = pendingTexts.iterator(); i.hasNext(); ) {
                PendingText t = (PendingText) i.next();
                if (!t.raw) {
                    i.remove();
                    sb.append(t.text);
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
            if (closingTag != null) {
                sb.append(closingTag);
                sb.append(" ");
            }
            htmlParser.feed(new ByteArrayInputStream(sb.toString().getBytes()), htmlParser.getSource(), null);
            return found;
        }
    }

    /**
     * Handles a text node from the lexer and appends it as text runs to the top element.
     */
    public void handleText(String s) throws IOException {
        fileCache.testTermination();

        Element e = elementStack.isEmpty() ? null : elementStack.peek();
        // Only non-blank text can trigger implicit html, head or body. Whitespace arriving before
        // any element is dropped because e stays null.
        if (s.trim().length() > 0) {
            int pos1 = htmlParser.getPosition();
            e = processTag(e, null, null, false, s);
            if (e == null) return;
            // If processTag returned the body and the lexer position moved, the text was fed back
            // to be read again inside the body, so adding it now would duplicate it.
            if (e.getTag() == BODY && htmlParser.getPosition() > pos1) {
                return; // everything was pushed back to be reparsed within <body> tag
            }
        }
        if (e == null) return;

        String soft = "\u00AD";
        if (s != null && s.indexOf(173) >= 0) {
            StringTokenizer tkn = new StringTokenizer(s, soft);
            while (tkn.hasMoreTokens()) {
                String token = tkn.nextToken();
                if (token.trim().length() == 0) continue;
                if (tkn.hasMoreTokens() && Character.isLetterOrDigit(token.charAt(token.length() - 1))) {
                    token += (char) 173;
                }
                token = replaceVariables(token);

                TextRun currentRun = e.getTextRun();
                new TextRun((ContainerElement) e, TEXT_NODE, token, treeBuilder, currentRun);
            }
        } else {
            s = replaceVariables(s);
            TextRun currentRun = e.getTextRun();
            new TextRun((ContainerElement) e, TEXT_NODE, s, treeBuilder, currentRun);
        }
    }

    /**
     * Replaces $[key] for every variable except page and total, which are left in the text, then
     * always replaces $[title], with an empty string when there is no title. With name=Report,
     * "$[name] $[page]" becomes "Report $[page]".
     */
    private String replaceVariables(String s) {
        if (variables != null && s.indexOf("$[") >= 0) {
            for (Iterator i = variables.keySet().iterator(); i.hasNext(); ) {
                String key = (String) i.next();
                if (!"page".equals(key)) if (!"total".equals(key)) {
                    String val = variables.get(key);
                    s = PdfTextUtils.replace(s, "$[" + key + "]", val);
                }
            }
        }
        String ti = treeBuilder.getTitle();
        if (ti == null) ti = "";
        s = PdfTextUtils.replace(s, "$[title]", ti);
        return s;
    }

    /**
     * Returns true when flushTextChunks fed nothing, false when more text was queued into the
     * lexer.
     */
    public boolean flushAllText() throws IOException {
        if (flushTextChunks(null)) {
            return false;
        }
        return true;
    }

    /**
     * Closes the document at end of input: first pops elements until a head is closed or the stack
     * is empty, then makes sure a root and body exist, then pops everything left. Each pop goes
     * through processToken, so the body end can still feed queued text.
     */
    public void finish() throws IOException {

// -- implicitly closing all unclosed structures
        while (true) {
            if (elementStack.isEmpty()) {
                break;
            }
            Element e = elementStack.peek();
            currentTag = e.getTag().toString();
            closingTag = true;
            processToken();
            // Stopping after a head is closed lets the missing-root and missing-body checks below
            // run before the rest is popped.
            if (e.getTag() == HEAD) {
                break;
            }
        }
        if (treeBuilder.getRoot() == null) {
            processTag(null, null, null, false, null);
        }
        // A body created here is marked pending, so a body start arriving in re-fed text restyles
        // it instead of creating another.
        if (treeBuilder.getBodyBlock() == null) {
            BlockElement body = (BlockElement) createAndPush(treeBuilder.getRoot(), BODY, null);
            treeBuilder.setBodyBlock(body);
            bodyPending = true;
        }
        // pop-up remaining tags
        while (true) {
            if (elementStack.isEmpty()) {
                break;
            }
            Element e = elementStack.peek();
            currentTag = e.getTag().toString();
            closingTag = true;
            processToken();
        }

    }

    /**
     * Creates the implicit html, head and body elements that a tag, text or end tag needs, and
     * returns the parent for the new element. null means the tag must be dropped or the token and
     * text were fed back into the lexer to be read again inside the body. force marks a call made
     * for an end tag.
     */
    private Element processTag(
            Element e,
            HtmlToken myToken,
            HtmlTag t,
            boolean force,
            String pendingText)
            throws IOException {
        AttributeList attributes = myToken == null ? null : myToken.attributes;
        // A root html element is created when no root exists, when an html tag arrives with no
        // parent, or when the stack is empty; an explicit html tag is then fully handled.
        if ((treeBuilder.getRoot() == null && t != HTML) || (e == null && t == HTML) || elementStack.isEmpty()) {
            e = createAndPush(null, HTML, t == HTML ? attributes : null);
            treeBuilder.setRoot((BlockElement) e); // <html> has no peer
            if (t == HTML) return null;
        }

        // head content >>
        if ((t != null && t.isContentTag() && !inHead) || force) {
            // A content tag outside head, or a forced call, opens an implicit head. Once head mode
            // is over, only link still gets a parent; other content tags are dropped.
            if (headClosed) { // no implicit head to be created - we're out of head
                if (t == LINK) {
                    return e;
                } else {
                    return null; // ignore intruder content tag
                }
            }
            e = createAndPush(e, HEAD, null);
            printOpenStack(elementStack);
            inHead = true; // assume presence of valid <head> tag
        }

        // A non-content tag in head mode, or text or an end tag while head is on top, closes the
        // head and opens the body, using the tag's attributes when it is body. The deferred style
        // sources are parsed first so they precede body styles.
        if (
                (t != null && !afterDoctype && !t.isContentTag() && inHead)
                        || (myToken == null && e != null && e.getTag() == HEAD)) {
            while (true) {
                if (elementStack.isEmpty()) {
                    break;
                }
                HtmlTag closeTag = elementStack.peek().getTag();
                currentTag = closeTag.toString();
                closingTag = true;
                processToken(); // close HEAD
                if (closeTag == HEAD) break;
            }
            Element parent = elementStack.isEmpty() ? null : elementStack.peek();

            if (!styleSourcesLoaded) {
                loadStyleSources(false);
                styleSourcesLoaded = true;
            }
            e = createAndPush(parent, BODY, t == BODY ? attributes : null);
            treeBuilder.setBodyBlock((BlockElement) e);
            bodyPending = true;
            inHead = false;
            headClosed = true;

            // Queued text and the current token are fed back so the lexer reads them again inside
            // the new body; an explicit body tag is complete once the element exists.
            if (emitText(pendingText, myToken)) {
                return null;
            }
            if (t == BODY) return null;
        }
        if (e == null && t != HTML)
            return null;

        // With html on top, other tags go into the existing body; without one, a body is created
        // and the text is fed back. Every '<' in that text is escaped so it stays text when read
        // again.
        if (e != null && e.getTag() == HTML) {
            if (t != HEAD && t != BODY && !force) {
                if (treeBuilder.getBodyBlock() != null) {
                    e = treeBuilder.getBodyBlock();
                } else {
                    if (!styleSourcesLoaded) {
                        loadStyleSources(false);
                        styleSourcesLoaded = true;
                    }
                    Element body = createAndPush(e, BODY, null);
                    treeBuilder.setBodyBlock((BlockElement) body);
                    bodyPending = true;
                    if (pendingText != null && pendingText.indexOf('<') >= 0) {
                        pendingText = pendingText.replaceAll("\\<", "&lt;");
                    }

                    emitText(pendingText, myToken);
                    e = null;
                }
                inHead = false;
                headClosed = true;
            }
        }
        return e;
    }

    /**
     * Registers, styles, creates and pushes one element; its clearRules happens when it is popped.
     */
    private Element createAndPush(Element e, HtmlTag t, AttributeList attributes) {
        cssContext.addElementAttributes(t, attributes);
        BaseElement created = createElement(e, buildStyle(t, attributes, e), t, treeBuilder);
        elementStack.push(created);
        printOpenStack(elementStack);
        return created;
    }

    /**
     * True if an li, dt or dd is open above the nearest structural element.
     */
    private boolean isInListScope() {
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            Element el = elementStack.get(i);
            HtmlTag tag = el.getTag();
            if (tag == LI || tag == DT || tag == DD) {
                return true;
            }
            if (tag.isStructural()) {
                break;
            }
        }
        return false;
    }

    /**
     * Tells whether t is open where a new t should close it. object, span and button never count.
     * The search fails at a table or TOC table (unless t is body), at a structural element for a
     * non-structural t, at span for span, at bookmarks for bookmarks, at any ul or ol, and at
     * object for P_TAG.
     */
    private boolean isInScope(HtmlTag t) {
        if (t == OBJECT || t == SPAN || t == BUTTON) {
            return false;
        }
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            Element el = elementStack.get(i);
            HtmlTag tg = el.getTag();
            if ((tg == TABLE || tg == TOC_TABLE_MARKER) && t != BODY) {
                return false;
            }
            if (tg.isStructural() && !t.isStructural()) {
                return false;
            }
            if (tg == SPAN && t == SPAN) {
                return false;
            }
            if (tg == BOOKMARKS && t == BOOKMARKS) {
                return false;
            }
            if (tg == UL || tg == OL) {
                return false;
            }
            if (tg == t) {
                return true;
            }
            if (t == P_TAG && tg == OBJECT) {
                return false;
            }
        }
        return false;
    }

    /**
     * Closes everything from the top down to and including the nearest t, then reopens the
     * non-structural elements that were above it with their old styles. For b, i, with t = b: i
     * and b close, then a new i opens under b's parent. Returns false, changing nothing, if a
     * structural element comes first or t is not open.
     */
    public boolean reconstructActive(HtmlTag t) throws IOException {
        ArrayList actives = new ArrayList();
        int i = 0;
        for (i = elementStack.size() - 1; i >= 0; i--) {
            Element e = elementStack.get(i);
            HtmlTag tt = e.getTag();
            if (tt == t) break;
            if (tt.isStructural()) {
                i = -1;
                break;
            }
            actives.add(e);
        }
        if (i < 0) return false;

        for (int j = elementStack.size() - 1; !elementStack.isEmpty(); j--) {
            if (j < i) break;
            currentTag = elementStack.peek().getTag().toString();
            closingTag = true;
            processToken();
        }
        Element e = elementStack.isEmpty() ? null : elementStack.peek();

        // reopen the elements that were closed above the given tag
        for (int j = actives.size() - 1; j >= 0; j--) {
            Element a = (Element) actives.get(j);
            HtmlTag tag = a.getTag();
            cssContext.addElementAttributes(tag, (Attributes) null);
            BaseElement reopened = createElement(e, a.getStyle(), tag, treeBuilder);
            elementStack.push(reopened);
            printOpenStack(elementStack);
            e = reopened;
        }
        return true;
    }

    /**
     * Returns whether the top element's tag is void; false for an empty stack or a TOC marker on
     * top.
     */
    public boolean isTopBlockLevel() {
        Element el = elementStack.isEmpty() ? null : elementStack.peek();
        if (el != null && el.getTag() == TOC_TABLE_MARKER) {
            return false;
        }
        if (el != null) {
            return el.getTag().isVoid();
        }
        return false;
    }

    /**
     * True only when a TOC table exists and a TOC marker is on top of the stack.
     */
    public boolean isInTocTable() {
        if (currentTable == null) {
            return false;
        }
        Element el = elementStack.isEmpty() ? null : elementStack.peek();
        if (el != null && el.getTag() == TOC_TABLE_MARKER) {
            return true;
        }
        return false;
    }

    /**
     * Adds a text chunk, with no leading HTML tag.
     *
     * @param text chunk of text to be added.
     */
    public void addTextChunk(String text) {
        // Queues non-blank text as raw, so emitText places it in front of the body content.
        if (text == null || text.trim().length() == 0) {
            return;
        }
        if (pendingTexts == null) {
            pendingTexts = new ArrayList<PendingText>();
        }
        pendingTexts.add(new PendingText(text, true));
    }

    public String getCurrentTag() {
        return currentTag;
    }

    /**
     * Reads the attributes collected for the tag being processed; they are cleared after a start
     * tag becomes a token.
     */
    public String getAttribute(String name) {
        if (attributes == null) return null;
        return attributes.getValue(name);
    }

    /**
     * The first list with a given key is kept and returned for every later list with the same key.
     */
    private AttributeList internAttributes(AttributeList attr) {
        if (attr == null) return null;
        String key = attr.getKey();

        AttributeList ref = (AttributeList) attributeCache.get(key);
        if (ref == null) {
            attributeCache.put(key, attr);
            return attr;
        } else {
            return ref;
        }
    }

    /**
     * Names containing a quote, '>', '/', '=' or a character below 33 are silently dropped; a null
     * value adds a valueless entry.
     */
    public void addAttribute(String name, String value) {
        if (isSafeName(name)) {
            if (attributes == null) {
                attributes = new AttributeList();
            }
            if (value == null) {
                attributes.add(new AttributeEntry(name));
            } else {
                attributes.add(new AttributeEntry(name, value));
            }
        }
    }

    public void addAttribute(String name, String value, boolean isReference) {
        if (isSafeName(name)) {
            if (attributes == null) {
                attributes = new AttributeList();
            }
            if (value == null) {
                attributes.add(new AttributeEntry(name));
            } else {
                attributes.add(new AttributeEntry(name, value, isReference));
            }
        }
    }

    private boolean isSafeName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\'' || c == '\"' || c == '>' || c == '/' || c == '=' || c < ' ' + 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a custom-tag element, such as math or svg, with its raw body, returning the tag's
     * isEmptyTag value. Any tag other than comment or script must be registered in customTags,
     * since getInstance is called on the lookup result. An IOException from processTag is printed
     * and the element is still created under the previous top.
     */
    public boolean handleElement(String tag, String body) {
        attributes = internAttributes(attributes);
        HtmlToken myToken = new HtmlToken(tag, attributes);
        HtmlTag t = myToken.tag;
        boolean inline = customTags.get(tag) == null ? false : customTags.get(tag).isEmptyTag();

        if (!"comment".equals(tag) && !"script".equals(tag)) {
            ContainerElement e = !elementStack.isEmpty() ? (ContainerElement) elementStack.peek() : null;
            try {
                ContainerElement news = (ContainerElement) processTag(e, myToken, t, false, null);
                if (news != null) {
                    e = news;
                } else {
                    if (e == null) {
                        e = (!elementStack.isEmpty()) ? (ContainerElement) elementStack.peek() : null;
                    }
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The style is built between addElementAttributes and clearRules, since the custom
            // element is never pushed.
            cssContext.addElementAttributes(myToken.tag, myToken.attributes);
            CssStyle css = buildStyle(t, myToken.attributes, e);
            cssContext.clearRules();
            new CustomElement(e, css, t, customTags.get(tag).getInstance(body, fontCache), treeBuilder);
        }
        attributes = null;
        return inline;
    }

    /**
     * CSS is parsed only while pendingToken holds a start token, using its media attribute and
     * numbering sections as ":1", ":2" and so on. Text over 64000 characters containing the
     * AdBlock marker after position 0 is skipped. Under encoding detection, any style text before
     * a restart sets needsRestart, which flushTextChunks turns into the restart signal at the body
     * end.
     */
    public void handleStyleText(String text) throws IOException {
        TextToken myToken = new TextToken(text, attributes);
        attributes = null;
        if (pendingToken != null) {
            String css = myToken.text;
            cssContext.setBaseUrl(baseUrl);
            styleSectionIndex++;

            if (css != null) {
                if (css.length() > 64000 && css.indexOf("inserted by AdBlock") > 0) {
                    log(32, "(obviously) ad block styles ignored");
                } else {
                    String smey = pendingToken.getAttributeValue("media");
                    HashSet mt = cssContext.parseMediaTypes(smey);
                    try {
                        cssContext.parseStyleSheet(css, baseUrl, mt, ":" + styleSectionIndex);
                        if (debugLevel > 0) {
                            Iterator it = cssContext.getParseErrors();
                            if (it != null && it.hasNext()) {
                                log(8, "inline CSS parsing errors (<style> section #" + styleSectionIndex + ")");
                                while (it.hasNext()) {
                                    CssParseError er = (CssParseError) it.next();
                                    log(8, er.format(css));
                                }
                            }
                        }
                    } catch (IOException ex) {
                        log(8, "processing " + baseUrl + " (<style> section #" + styleSectionIndex + ")");
                        log(8, ex.getMessage());
                    }
                }
            }
        }
        if (!restarted) {
            if (detectEncoding) {
                needsRestart = true;
            }
        }
    }

    /**
     * Computes an element's style from the default styles, its attributes and its style attribute,
     * then normalises display for floats and flex parents; the result is interned by the
     * TreeBuilder.
     */
    private CssStyle buildStyle(
            HtmlTag t,
            AttributeList attributes,
            Element e) {
        String style = null;

        CssStyle parent = new CssStyle();

        parent.setInheritedValues(cssContext.getDefaultStyles());
        HashMap authorStyles = new HashMap(attributes == null ? 0 : attributes.getLength());
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                String val = attributes.getValue(i);

                // Every attribute except class is copied as a declared value. A valueless
                // attribute is stored as "undefined", and value attributes get variable
                // replacement.
                if (val == null) {
                    val = "undefined";
                } else {
                    if (!name.equals("id")) {
                        if (name.equals("class")) continue;
                        // Multiple style attributes are joined with ';', e.g. "color:red" and
                        // "margin:0" give "color:red;margin:0". They are copied as declared values
                        // only for PRE_MARKER.
                        if (name.equals("style")) {
                            if (style != null) {
                                if (!style.endsWith(";")) {
                                    style += ";";
                                }
                                style += val.trim();
                            } else {
                                style = val.trim();
                            }
                            if (t == PRE_MARKER) {
                                authorStyles.put(attributes.getQName(i), val);
                            }
                            continue;
                        }

                        if (name.equals(BUTTON)) {
                        }
                    }
                }
                if (name.equals("value")) {
                    authorStyles.put(attributes.getQName(i), replaceVariables(val));
                } else {
                    authorStyles.put(attributes.getQName(i), val);
                }
            }

            cssContext.applyDeclarations(t, authorStyles);
        } else {
            // Without attributes, declarations are still applied for TH.
            if (t == TH) {
                cssContext.applyDeclarations(t, (HashMap) null);
            }
        }
        // Declared values are the raw attributes; specified values come from the CssParser's rules
        // combined with the style attribute text.
        parent.setDeclaredValues(authorStyles);
        parent.setSpecifiedValues(cssContext.getAuthorStyles(style));

        CssKeyword display = parent.getCssName("display");
        CssKeyword cssFloat = parent.getCssName("float");
        CssKeyword visib = parent.getCssName("visibility");
        CssKeyword pDisplay = e != null ? e.getStyle().getCssName("display") : null;

        // visibility: collapse is stored as visibility hidden plus a visibility-extra collapse
        // marker.
        if (visib == CssKeyword.COLLAPSE) {
            display = CssKeyword.HIDDEN;
            parent.setSpecifiedValue("visibility", display);
            parent.setSpecifiedValue("visibility-extra", CssKeyword.COLLAPSE);
        }

        // Inline on a table becomes inline-table; inline on a structural tag removes display and
        // vertical margins and padding, leaving the inherited display.
        if (display == CssKeyword.INLINE) {
            if (t == TABLE) {
                display = CssKeyword.INLINE_TABLE;
                parent.setSpecifiedValue("display", display);
            } else if (t.isStructural()) {
                parent.removeValue("display");
                parent.removeValue("margin-bottom");
                parent.removeValue("margin-top");
                parent.removeValue("padding-bottom");
                parent.removeValue("padding-top");
            }
        } else if (display != null && display.toString().indexOf("inline") >= 0 && !isBlockDisplay(display)) {
            // An inline variant missing from isBlockDisplay's list becomes inline-block.
            display = CssKeyword.INLINE_BLOCK;
            parent.setSpecifiedValue("display", display);
        } else if (!isBlockDisplay(display) && display != CssKeyword.NONE) {
            // Any other unlisted value, including null when nothing set display, becomes block.
            display = CssKeyword.BLOCK;
            parent.setSpecifiedValue("display", display);
        }

        // Children of a flex or inline-flex parent turn inline: table to inline-table, block to
        // inline-block, flex to inline-flex.
        if (pDisplay == CssKeyword.INLINE_FLEX || pDisplay == CssKeyword.FLEX) {
            if (t == TABLE) {
                display = CssKeyword.INLINE_TABLE;
                parent.setSpecifiedValue("display", display);
            } else if (display == CssKeyword.BLOCK) {
                display = CssKeyword.INLINE_BLOCK;
                parent.setSpecifiedValue("display", display);
            } else if (display == CssKeyword.FLEX) {
                display = CssKeyword.INLINE_FLEX;
                parent.setSpecifiedValue("display", display);
            }
        }
        // A float turns inline-level display (or none set) into block, except for img;
        // inline-table becomes table.
        if (cssFloat == CssKeyword.LEFT || cssFloat == CssKeyword.RIGHT
                || cssFloat == CssKeyword.INLINE_START || cssFloat == CssKeyword.INLINE_END) {
            if (display != null && display != CssKeyword.INLINE && display != CssKeyword.INLINE_BLOCK && display != CssKeyword.INLINE_FLEX) {
                if (display == CssKeyword.INLINE_TABLE) {
                    parent.setSpecifiedValue("display", CssKeyword.TABLE);
                }
            } else if (t != IMG) {
                parent.setSpecifiedValue("display", CssKeyword.BLOCK);
            }
        }
        return treeBuilder.internStyle(parent);
    }

    /**
     * Returns true only for the listed display keywords, inline ones included; null and any other
     * keyword return false.
     */
    private boolean isBlockDisplay(CssKeyword disp) {
        if (null == disp
                || (CssKeyword.INLINE != disp
                && CssKeyword.BLOCK != disp
                && CssKeyword.FLEX != disp
                && CssKeyword.TABLE != disp
                && CssKeyword.TABLE_ROW != disp
                && CssKeyword.TABLE_CAPTION != disp
                && CssKeyword.TABLE_COLUMN != disp
                && CssKeyword.TABLE_COLUMN_GROUP != disp
                && CssKeyword.TABLE_ROW_GROUP != disp
                && CssKeyword.TABLE_HEADER_GROUP != disp
                && CssKeyword.TABLE_FOOTER_GROUP != disp
                && CssKeyword.TABLE_CELL != disp
                && CssKeyword.LIST_ITEM != disp
                && CssKeyword.INLINE_BLOCK != disp
                && CssKeyword.INLINE_FLEX != disp
                && CssKeyword.INLINE_TABLE != disp)) {
            return false;
        }
        return true;
    }

    /**
     * Entries whose deferred flag equals the argument are skipped, so the call with true parses
     * non-deferred sources and the call with false parses deferred ones.
     */
    private void loadStyleSources(boolean deferred) throws ForcedTerminationException {
        fileCache.testTermination();
        if (styleSources == null) {
            return;
        }
        for (int i = 0; i < styleSources.length; i++) {
            StyleSource str = styleSources[i];
            if (str == null) break;
            if (str.deferred == deferred) continue;

            // Text sources get a base of "addStyle[i]" resolved against baseUrl and the source id
            // ":i"; URL sources use their own URL with no id, and an unreadable URL is skipped.
            URL base = baseUrl;
            try {
                base = new URL(baseUrl, "addStyle" + "[" + i + "]");
            } catch (MalformedURLException ignore) {
            }

            String uri = null;
            String css;
            boolean url = false;
            if (str.hasUrl()) {
                url = true;
                base = str.cssUrl;

                byte[] data = fileCache.getBytes(base.toString(), false);
                if (data == null) continue;
                css = new String(data);
            } else {
                css = str.cssText;
            }
            try {
                // Parse failures are logged and the remaining sources are still parsed.
                cssContext.parseStyleSheet(css, base, null, url ? null : ":" + i);
            } catch (Throwable tt) {
                log(8, "processing " + base.toString());
                log(8, tt.getMessage());
            }
        }
    }

    /**
     * Non-deferred sources are parsed at once; deferred ones wait until head mode ends or the body
     * starts.
     */
    public void setStyleSources(StyleSource[] styleSources) throws ForcedTerminationException {
        this.styleSources = styleSources;
        loadStyleSources(true);
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public TreeBuilder getTreeBuilder() {
        return treeBuilder;
    }

    /**
     * True if any of left, top, right or bottom is not auto.
     */
    public boolean hasExplicitOffsets(CssStyle style) {
        if (!style.getLength("left").isAuto()) return true;
        if (!style.getLength("top").isAuto()) return true;
        if (!style.getLength("right").isAuto()) return true;
        if (!style.getLength("bottom").isAuto()) return true;
        return false;
    }

    /**
     * Picks the element class from the tag and computed display. head, content tags and display
     * none become BlockElements; the first body is registered as the body block; table parts
     * follow their display or their parent's tag; form controls, images, rules, breaks, notes and
     * pre use dedicated classes; inline display gives an InlineElement and everything else a
     * BlockElement.
     */
    public BaseElement createElement(Element parent, CssStyle style, HtmlTag tag, TreeBuilder treeBuilder) {
        Object disp = null;

        // Once any element has direction rtl, the TreeBuilder stays in RTL mode for the rest of
        // the document.
        if (style != null) {
            disp = style.getRawValue("display");
            if (!treeBuilder.isRtl())
                if (style.getCssName("direction") == CssKeyword.RTL) treeBuilder.setRtl(true);
        }

        // With an async file cache, background images and img sources are requested early so
        // loading can start before layout.
        if (fontCache.fileCache.supportsAsync()) {
            CssValue iimg = style.getKeyword("background-image");
            if (iimg != null && iimg != CssKeyword.NONE) {
                fontCache.fileCache.getItem(iimg.toString());
            }
        }
        Object pDisplay = null;
        Element pe = parent;

        // With no display value, an out-of-flow element is block when it has explicit offsets and
        // inline otherwise; relative position, a flex-basis or a positive side margin gives
        // inline-block.
        if (disp == null) {
            if (style != null && style.isOutOfFlow()) {
                if (hasExplicitOffsets(style)) {
                    disp = CssKeyword.BLOCK;
                } else {
                    disp = CssKeyword.INLINE;
                }
            } else if (style != null && (style.isPositionRelative() || null != style.getKeyword("flex-basis") ||
                    style.getIntOr("margin-left", 0) > 0 || style.getIntOr("margin-right", 0) > 0)) {
                disp = CssKeyword.INLINE_BLOCK;
            } else {
                disp = CssKeyword.INLINE;
            }
        }

        // head is always a block, and the first one is kept in bodyElement.
        if (tag == HEAD) {
            BlockElement e = new BlockElement((ContainerElement) pe, style, tag, CssKeyword.BLOCK, treeBuilder);
            if (bodyElement == null) {
                bodyElement = e;
            }
            return e;
        } else if (tag.isContentTag() || disp == CssKeyword.NONE) {
            // Content tags and display none still get an element, with display none, so the tree
            // keeps them.
            return new BlockElement((ContainerElement) pe, style, tag, CssKeyword.NONE, treeBuilder);
        } else {
            if (tag == BODY && this.treeBuilder.getBodyBlock() == null) {
                BlockElement el = new BlockElement((ContainerElement) pe, style, tag, CssKeyword.BLOCK, treeBuilder);
                this.treeBuilder.setBodyBlock(el);
                return el;
            }
            CssKeyword cssDisplay = null;
            // A non-keyword display value is converted through CssKeyword.valueOf on its text.
            if (disp instanceof CssKeyword) {
                cssDisplay = (CssKeyword) disp;
            } else {
                log(16, "invalid state: tag " + tag + " defines invalid 'display' property");
                cssDisplay = CssKeyword.valueOf(disp.toString());
            }
            if (cssDisplay == CssKeyword.LIST_ITEM) {
                return new BlockElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE || cssDisplay == CssKeyword.INLINE_TABLE ||
                    cssDisplay == CssKeyword.INLINE && tag == TABLE) {
                // A table element is made for display table or inline-table, and for a table tag
                // with inline display.
                TextBlockElement tableElement = new TextBlockElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
                return tableElement;
            } else if (cssDisplay == CssKeyword.TABLE_ROW ||
                    (tag == TR && (pe != null &&
                            (pe.getTag() == TABLE || pe.getTag() == THEAD || pe.getTag() == TBODY || pe.getTag() == TFOOT)))) {
                // A tr directly inside a table or row group becomes a row even without display
                // table-row.
                return new TableRowElement((ContainerElement) pe, style, tag, CssKeyword.TABLE_ROW, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE_CELL || ((tag == TD || tag == TH) && (pe != null && pe.getTag() == TR))) {
                // A td or th directly inside a tr becomes a cell even without display table-cell.
                return new TableCellElement((ContainerElement) pe, style, tag, CssKeyword.TABLE_CELL, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE_CAPTION) {
                return new TableCaptionElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE_COLUMN) {
                return new TableColumnElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE_ROW_GROUP || cssDisplay == CssKeyword.TABLE_HEADER_GROUP || cssDisplay == CssKeyword.TABLE_FOOTER_GROUP ||
                    (pe instanceof TextBlockElement && (tag == THEAD || tag == THEAD || tag == THEAD))) {
                return new TableGroupElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (cssDisplay == CssKeyword.TABLE_COLUMN_GROUP) {
                return new ColumnGroupElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (tag == IFRAME) {
                return new IframeElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
            } else if (tag == IMG) {
                if (fontCache.fileCache.supportsAsync()) {
                    CssValue iimg = style.getKeyword("src");
                    if (iimg != null) {
                        if (iimg != CssKeyword.NONE) {
                            fontCache.fileCache.getItem(iimg.toString());
                        }
                    }
                }
                return new ImageElement((ContainerElement) pe, style, tag, treeBuilder);
            } else if (tag == OPTION) {
                return new OptionElement((ContainerElement) pe, style, tag, treeBuilder);
            } else if (tag == INPUT) {
                return new InputElement((ContainerElement) pe, style, tag, treeBuilder);
            } else if (tag == TEXTAREA) {
                return new TextareaElement((ContainerElement) pe, style, tag, treeBuilder);
            } else if (tag == SELECT) {
                return new SelectElement((ContainerElement) pe, style, tag, treeBuilder);
            } else if (tag == HR) {
                return new HrElement((ContainerElement) pe, style, treeBuilder);
            } else if (tag == BR) {
                return new LineBreakElement((ContainerElement) pe, style, treeBuilder);
            } else if (tag == FOOTNOTE || tag == ENDNOTE) {
                BaseElement el = new NoteElement((ContainerElement) pe, style, tag, treeBuilder);
                return el;
            } else if (tag == FOOTNOTE_REF || tag == ENDNOTE_REF) {
                BaseElement el = new FootnoteElement((ContainerElement) pe, style, tag, treeBuilder);
                return el;
            } else if (tag == PRE) {
                return new PreElement((ContainerElement) pe, style, treeBuilder);
            } else if (tag == HTML) {
                BaseElement el = new BlockElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
                return el;
            } else if (cssDisplay == CssKeyword.INLINE) {
                InlineElement el = new InlineElement((ContainerElement) pe, style, tag, treeBuilder);
                return el;
            } else {
                BaseElement el = new BlockElement((ContainerElement) pe, style, tag, cssDisplay, treeBuilder);
                return el;
            }
        }
    }

    /**
     * Must be set before body text is handled, since emitText and flushTextChunks feed the lexer
     * directly.
     */
    public void setHtmlParser(HtmlLexer htmlParser) {
        this.htmlParser = htmlParser;
    }

    @Override
    public String toString() {
        return elementStack.toString();
    }

    /**
     * Debug trace above level 7: two spaces per open element, then the top tag and its style.
     */
    private void printOpenStack(Stack st) {
        if (debugLevel > 7) {
            if (st == null || st.isEmpty()) {
                return;
            }
            for (int i = 0; i < st.size(); i++) {
                System.out.print("  ");
            }
            System.out.println("<" + ((Element) st.peek()).getTag() + "> " + ((BaseElement) st.peek()).getStyle());
        }
    }

    /**
     * Printed before the pop, so its indentation matches the element's opening line.
     */
    private void printCloseStack(Stack st) {
        if (debugLevel > 7) {
            if (st == null || st.isEmpty()) {
                return;
            }
            for (int i = 0; i < st.size(); i++) {
                System.out.print("  ");
            }
            System.out.println("</" + ((Element) st.peek()).getTag() + ">");
        }
    }

}
