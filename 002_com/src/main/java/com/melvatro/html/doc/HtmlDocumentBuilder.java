/*
 * Turns the start tags, end tags, text, style blocks and embedded custom-tag data pushed by an
 * HtmlTokenizer into an element tree and a CSS cascade held in a DocumentContext.
 * processCurrentToken is the central dispatcher. Start tags go through insertElement, which opens
 * an implicit root, head or body, then through table, select and font repair, then buildStyle and
 * createElement, and are pushed on elementStack. End tags pop elements and CSS states. Repairs
 * call processCurrentToken recursively with synthetic tags, so the element stack and the
 * cssProcessor state stack must stay in step. Text and generated markup are pushed back into the
 * tokenizer, and two IOException messages ask the caller to restart and reparse.
 */
package com.melvatro.html.doc;

import com.melvatro.Constants;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheEntry;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.util.CharsetUtils;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.ControlValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssError;
import com.melvatro.css.CssException;
import com.melvatro.css.util.Attribute;
import com.melvatro.css.util.AttributeList;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.css.CssText;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.CustomElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.EmptyElement;
import com.melvatro.html.doc.elements.FlexElement;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.elements.FrameElement;
import com.melvatro.html.doc.elements.GeneratedElement;
import com.melvatro.html.doc.elements.ImageElement;
import com.melvatro.html.doc.elements.InlineTextElement;
import com.melvatro.html.doc.elements.InputElement;
import com.melvatro.html.doc.elements.InputElement2;
import com.melvatro.html.doc.elements.LineBreakNode;
import com.melvatro.html.doc.elements.LinkNode;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.PageBreakContainer;
import com.melvatro.html.doc.elements.ReturnElement;
import com.melvatro.html.doc.elements.SpanElement;
import com.melvatro.html.doc.elements.TableCell;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TableGroupElement;
import com.melvatro.html.doc.elements.WordBreakElement;
import com.melvatro.html.doc.elements.WrapperElement;
import com.melvatro.html.parser.ElementFlags;
import com.melvatro.html.parser.ElementType;
import com.melvatro.html.parser.HtmlTokenizer;
import com.melvatro.html.parser.tokens.EndTagToken;
import com.melvatro.html.parser.tokens.StyleToken;
import com.melvatro.html.parser.tokens.TokenHandler;
import com.melvatro.plugins.BatikSvgCustomTag;
import com.melvatro.plugins.MathMLCustomTag;
import com.melvatro.plugins.QrCodeCustomTag;
import com.melvatro.plugins.SvgTag;
import com.melvatro.util.ElementUtils;
import com.melvatro.util.Entities;
import com.melvatro.util.TextChunk;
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
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * Tag constants such as TABLE, TR or BODY that are used unqualified in this class are reached
 * through ElementType. One instance builds one document. It is driven by a tokenizer set with
 * setTokenizer, and its result is read with getState after finish.
 */
public class HtmlDocumentBuilder extends ElementType {

    /**
     * The DocumentContext under construction: it holds the root, the body box, metadata, the base
     * URL and the title. restart replaces it with a fresh one and carries over only the title.
     */
    private DocumentContext context;
    /**
     * Must be set before parsing starts, because feedTokenizer and flushPendingText push generated
     * input into it and read its hasContent flag and reader depth.
     */
    private HtmlTokenizer tokenizer;


    /**
     * An extra stylesheet supplied from outside the document, given either as a URL or as inline
     * CSS text. applyStyleSheets parses a source only when its important flag differs from the
     * pass argument, so important sources are parsed later than the others.
     */
    public static class StyleSource {
        public boolean important = false;
        public URL sourceUrl;
        public String cssText;

        public StyleSource(URL url, boolean b) {
            sourceUrl = url;
            important = b;
        }

        public StyleSource(String css, boolean b) {
            cssText = css;
            important = b;
        }

        /**
         * True only for sources built with the URL constructor; the text constructor leaves
         * sourceUrl null.
         */
        boolean isExternal() {
            if (null != sourceUrl) {
                return true;
            }
            return false;
        }
    }

    /**
     * Replaced by the constructor's encoding argument. A meta charset is compared against it and,
     * when it differs, the parse is aborted so it can restart with the new encoding.
     */
    public String defaultEncoding = "ISO8859_1";

    /**
     * When true, the meta charset check in processCurrentToken is skipped. An iframe reparse after
     * an encoding change passes true so the check cannot fire a second time.
     */
    public boolean lenient;

    /**
     * the name of the current tag
     */

    public String currentTag;

    /**
     * true when the current tag is a closing one
     */
    private boolean implicitEnd;

    /**
     * Collected by addAttribute between tag callbacks, interned when the tag is processed, and
     * cleared once a start tag has been consumed so the next tag starts empty.
     */
    public AttributeList currentAttributes;

    /**
     * Temporarily forced to true while a TR is synthesized for a stray table cell, so the
     * CSS-table repair block in processCurrentToken (guarded by !legacyMode) is not re-entered; it
     * is also passed to the table element constructors.
     */
    private boolean legacyMode;

    /**
     * Defaults to file:. when the constructor gets null, and is replaced by a <base href> that
     * parses as an absolute URL; link hrefs and stylesheet sources are resolved against it.
     */
    private URL baseUrl;
    private boolean baseHrefSet;
    private CssText cssProcessor;
    /**
     * Open elements, root first. Every push is paired with a cssProcessor.applyElement and every
     * pop with popState, except during an in-body style restart, so the two stacks stay the same
     * depth.
     */
    private Stack<Element> elementStack = new Stack<Element>();
    private FileCache fileCache;
    private FontCache fontCache;
    /**
     * Filled by setStyleSources; the array may be only partly filled, and applyStyleSheets stops
     * at the first null entry.
     */
    private StyleSource styleSources[];

    /**
     * Table-row markup built from closed H1 to H6 headings. When the body ends, flushPendingText
     * pushes it into the tokenizer inside the TOC table and then nulls it so it is written only
     * once.
     */
    public StringBuilder tocRows;


    private static final String TOC_TABLE_CLASS = "ptoc-table";
    private static final String PNCORR_ATTR = "pncorr";
    /**
     * The first TOC element created; later TOC tags do not replace it, and the generated rows are
     * injected into it.
     */
    public TableElement tocTable;
    /**
     * Number of '#' characters in the page number format set on the context; overridden by the TOC
     * element's numlen style value, so numlen 4 gives "####".
     */
    private int numberWidth = 3;

    Properties properties;
    /**
     * Replacement values for $[key] markers in text and in value attributes; it may be null, and
     * hasVariable or getVariable must then not be called.
     */
    private Map<String, String> variables;
    private boolean dynamicData;
    private boolean showHttpErrors;
    private boolean unusedFlag;

    private double scaleFactor = -1.0;

    private static final int INITIAL_INDEX = 1;
    /**
     * Set from the melvatro.media.type.print property and passed to CssText; "add" sets only this
     * flag, while "override" also clears mediaTypePrint.
     */
    private boolean mediaPrintAdded;
    private boolean mediaTypePrint = true;
    public short mode;
    public boolean debugMode;
    private long startMillis;
    public ElementUtils resourceLoader;
    public Constants.LogLevel renderMode;
    /**
     * Guarantees that applyStyleSheets(false), which parses the important external sources, runs
     * once, on whichever path first opens the body.
     */
    private boolean bodyStarted;
    private int styleSectionCount;
    private boolean inHead;
    private boolean inNoscript;
    private boolean headClosed;
    public boolean tocWritten;
    /**
     * Set by processStyleBlock when a style block appears outside the head or brings root rules
     * while metaCharsetCheck is on. While it is set, non-body elements get empty styles and no CSS
     * state, and flushPendingText throws IN_BODY_STYLE when the body ends.
     */
    public boolean inBodyStyleRestart;
    /**
     * Set once an in-body style restart has been triggered, so that on the reparse style blocks
     * and stylesheet links are not parsed again on top of the kept CSS.
     */
    public boolean bodyStyleRestarted;
    private boolean bodyEnded;
    /**
     * The first HEAD box created. Later HEAD start tags re-enter it instead of creating another,
     * and head-only tags found while in the head are attached to it.
     */
    private BoxElement headBox;
    private boolean bookmarksFound;
    /**
     * Text chunks to inject: chunks with atStart set are fed when the body starts, and the rest
     * are fed before the body closes. The list is shared with nested iframe builders.
     */
    public ArrayList<TextChunk> pendingText;
    /**
     * Source for generated heading destination names; the counters from here to endnoteIndex are
     * reset when an in-body style restart throws.
     */
    private int tocEntryIndex;
    private int footnoteNumber;
    private int footnoteIndex;
    private int endnoteNumber;
    private int endnoteIndex;
    /**
     * The STYLE start token, kept until processStyleBlock reads its media attribute and cleared at
     * the matching end tag.
     */
    private TokenHandler pendingToken;
    /**
     * Set when a body box was created implicitly; an explicit BODY start tag then only restyles
     * that box and pushes it, instead of creating a second body.
     */
    private boolean bodyNeedsRebuild;
    private boolean strictMode;
    private boolean metaCharsetCheck;

    /**
     * Tag name to handler. Start and end tags that have a handler are skipped by
     * processCurrentToken and are handled through handleEmbedded. The map is also shared with the
     * file cache.
     */
    public Map<String, CustomTag> customTags = new HashMap<String, CustomTag>();

    public HashSet<String> ignoredTags;

    private boolean svgFallbackLogged;

    private boolean mathFallbackLogged;
    private boolean qrFallbackLogged;
    private boolean embeddedMode;

    /**
     * Frame depth of this builder; an iframe's document is loaded only while this value is at most
     * 1, and each nested builder gets the value plus one.
     */
    private int nestingDepth;

    private int pageBase;

    /**
     * Registers the custom tag handlers first. Each optional renderer is created inside a catch
     * for NoClassDefFoundError and UnsatisfiedLinkError, so a missing library leaves a plain
     * CustomTag in its place, or the built-in SvgTag for svg. Settings are then read from system
     * and document properties, and the CSS processor and context are created.
     */
    public HtmlDocumentBuilder(URL baseUrl, ArrayList<TextChunk> pendingText, FontCache fontCache, int pageBase, double scaleFactor, Properties properties, Map<String, String> variables,
                               String title, Constants.LogLevel renderMode, short mode, boolean strictMode, String encoding,
                               boolean lenient, boolean metaCharsetCheck, boolean embeddedMode, int nestingDepth)
            throws IOException {
        this.renderMode = renderMode;
        this.nestingDepth = nestingDepth;
        CustomTag customTag = new CustomTag();
        customTags.put("script", customTag);
        try {
            customTag = new QrCodeCustomTag();
            customTags.put("qrcode", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ncfe) {
            if (!qrFallbackLogged) {
                log2(32, "QRGen renderer not found (or disabled). " + ncfe.getMessage());
                qrFallbackLogged = true;
            }
            customTags.put("qrcode", new CustomTag());
        }


        try {
            customTag = new MathMLCustomTag();
            customTags.put("math", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ncfe) {
            if (!mathFallbackLogged) {
                log2(32, "JEuclid MathML renderer not found (or disabled). " + ncfe.getMessage());
                mathFallbackLogged = true;
            }
            customTags.put("math", new CustomTag());
        }

        try {
            customTag = new BatikSvgCustomTag(); // this will try to use Batik renderer
            customTags.put("svg", customTag);
        } catch (NoClassDefFoundError | UnsatisfiedLinkError ncfe) {
            if (!svgFallbackLogged) {
                log2(32, "Batik library not found or disabled (" + ncfe.getMessage() + "). Using built-in MELVATRO SVG renderer.");
                svgFallbackLogged = true;
            }
            customTags.put("svg", new SvgTag());
        }
        // The file cache gets the same map instance, so later addCustomTags calls are visible
        // there as well.
        fontCache.fileCache.customTags = customTags;


        this.mode = mode;
        this.scaleFactor = scaleFactor;
        this.properties = properties;
        this.embeddedMode = embeddedMode;

        this.fontCache = fontCache;
        fileCache = fontCache.fileCache;
        defaultEncoding = encoding;
        this.lenient = lenient;
        this.strictMode = strictMode;
        this.metaCharsetCheck = metaCharsetCheck;
        this.pendingText = pendingText;
        this.variables = variables;
        try {
            // Reading a system property may throw a security exception; it is swallowed so the
            // property acts as false.
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.enable.http.errors", "false"))) {
                showHttpErrors = true;
            }
        } catch (Throwable ignored) {
            // ignored
        }
        if (properties != null) {
            if ("enable".equalsIgnoreCase((String) properties.get("melvatro.html.in.dynamic.data"))) {
                setDynamicData(true);
            }
            // "add" gives added=true, print=true; "override" gives added=true, print=false;
            // anything else, including the default "disable", leaves added=false and print=true.
            String printMedia = properties.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(printMedia)) {
                mediaPrintAdded = true;
            } else if ("override".equals(printMedia)) {
                mediaPrintAdded = true;
                mediaTypePrint = false;
            }
            if ("true".equalsIgnoreCase(properties.getProperty("melvatro.enable.http.errors", "false"))) {
                showHttpErrors = true;
            }
        }

        try {
            // If the URL cannot be built, the exception is swallowed and baseUrl keeps its
            // previous value, null.
            this.baseUrl = baseUrl == null ? new URL("file:.") : baseUrl;
        } catch (MalformedURLException mue) {
            // ignored
        }
        // Created after the media flags are settled, because it takes them as constructor
        // arguments.
        cssProcessor = new CssText(this.fontCache, this.mode, pageBase, this.scaleFactor, mediaTypePrint, mediaPrintAdded, strictMode, embeddedMode);

        context = new DocumentContext(this.fontCache);
        context.setMode(this.mode);
        context.setBasePage(pageBase);
        context.setBaseUrl(this.baseUrl);
        // resourceLoader is still the field default here; setResourceLoader later updates both the
        // field and the context.
        context.setResourceLoader(resourceLoader);
        context.setProperties(this.properties);
        context.setEmbedded(embeddedMode);

        context.setEncoding(defaultEncoding);
        context.setTitle(title);
        startMillis = System.currentTimeMillis();

    }


    /**
     * Prepares the builder for a second parse of the same input. With reuseCss the parsed
     * stylesheets are kept, but one CSS state is popped per open element so the cascade stack
     * matches the new empty element stack; otherwise a fresh CssText is created. The title,
     * counters, bodyStarted and bodyEnded survive, while head tracking, the TOC table and the
     * current tag are cleared.
     */
    public void restart(boolean reuseCss) throws IOException {
        String title = null;
        if (context != null) {
            title = context.getTitle();
        }
        if (!reuseCss) {
            cssProcessor = new CssText(fontCache, mode, pageBase, scaleFactor, mediaTypePrint, mediaPrintAdded, strictMode, embeddedMode);
        } else {
            for (int i = 0; i < elementStack.size(); i++) {
                cssProcessor.popState();
            }
        }
        elementStack = new Stack<Element>();
        context = new DocumentContext(fontCache);
        context.setMode(mode);
        context.setBasePage(pageBase);
        context.setBaseUrl(baseUrl);
        context.setResourceLoader(resourceLoader);
        context.setProperties(properties);
        context.setEmbedded(embeddedMode);

        context.setEncoding(defaultEncoding);
        context.setTitle(title);
        tocTable = null;
        inHead = false;
        headClosed = false;
        headBox = null;
        currentAttributes = null;
        currentTag = null;
    }


    public boolean isDynamicData() {
        return dynamicData;
    }

    public final void setDynamicData(boolean dynamicData) {
        this.dynamicData = dynamicData;
    }

    public boolean hasVariables() {
        return variables != null;
    }

    /**
     * Throws if variables is null; callers check hasVariables first.
     */
    public boolean hasVariable(String key) {
        return variables.containsKey(key);
    }

    public String getVariable(String key) {
        return variables.get(key);
    }


    /**
     * Later entries replace existing handlers of the same name, including the built-in ones; a
     * null map is ignored.
     */
    public void addCustomTags(Map<String, CustomTag> newTags) {
        if (newTags == null) return;
        for (String key : newTags.keySet()) {
            customTags.put(key, newTags.get(key));
        }
    }


    /**
     * Rejects any name containing a quote, apostrophe, '>', '/', '=' or a character below '!',
     * which covers space and control characters.
     */
    private boolean isValidAttrName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\'' || c == '"' || c == '>' || c == '/' || c == '=' || c < '!') {
                return false;
            }
        }
        return true;
    }

    /**
     * The termination test comes first, so a cancelled render stops at the next tag callback.
     */
    public void setCurrentTag(String currentTag, boolean implicitEnd) throws ForcedTerminationException {
        fileCache.testTermination();
        this.currentTag = currentTag;
        this.implicitEnd = implicitEnd;
    }

    /**
     * Processes the token as a start tag; when h.tag.isBlock() is true it then processes the same
     * tag as an end tag, so that element is closed at once.
     */
    public void processToken(TokenHandler h) throws IOException {
        currentTag = h.tag.toString();
        currentAttributes = h.attributes;

        implicitEnd = false;
        processCurrentToken();

        if (h.tag.isBlock()) {
            setCurrentTag(currentTag, true);
            processCurrentToken();
        }
    }

    /**
     * Handles currentTag as a start tag when implicitEnd is false and as an end tag otherwise.
     * Repairs set currentTag and implicitEnd and call this method recursively, so both fields are
     * overwritten and must be read before such calls.
     */
    @SuppressWarnings("ThrowCount")
    public void processCurrentToken()
            throws IOException {
        fileCache.testTermination();

        // The charset check runs only for a start tag of meta inside the head, before any body
        // exists, when the builder is not lenient. A mismatch aborts the parse with an
        // ENCODING_CHANGE message naming the new charset, and the caller then restarts with that
        // encoding.
        if (metaCharsetCheck && context.getBodyBox() == null && !implicitEnd && !lenient && inHead
                && "meta".equals(currentTag)) {
            String encodingName = null;
            if ("Content-Type".equalsIgnoreCase(getAttributeValue("http-equiv"))) {
                String contentType = getAttributeValue("content");
                int pos;
                // pos <= 0 also rejects a content value that starts with "charset=". In that case
                // the encoding is taken from file.encoding only when no default encoding is set.
                if (contentType == null || (pos = contentType.indexOf("charset=")) <= 0) {
                    if (defaultEncoding == null) {
                        if (encodingName == null) {
                            String defaultEnc = defaultEncoding == null ? "ISO8859_1" : defaultEncoding;
                            try {
                                encodingName = System.getProperty("file.encoding", defaultEnc);
                            } catch (Throwable t) {
                                // ignore
                                encodingName = defaultEnc;
                            }
                        }

                    }
                } else {
                    // For content "text/html; charset= utf-8 " this yields "utf-8".
                    encodingName = contentType.substring(pos + "charset=".length()).trim();
                    if (encodingName == null || encodingName.length() <= 0) {
                        encodingName = null;
                    }
                }
            } else {
                // Otherwise the HTML5 form <meta charset> is read; a meta without it gives null
                // and passes the check.
                encodingName = getAttributeValue("charset");
            }
            // Throws only when a charset was found and differs from the current default, so the
            // same charset written differently does not restart.
            if (encodingName != null && (defaultEncoding == null || !CharsetUtils.sameCharset(encodingName, defaultEncoding))) {
                throw new IOException("ENCODING_CHANGE: " + CharsetUtils.canonicalName(encodingName));
            }
        }

        // Attribute lists with equal keys are replaced by the first instance seen, so repeated
        // identical attribute sets share one object.
        currentAttributes = internAttributes(currentAttributes);

        // The parent candidate is the top of the stack, or null before the root exists.
        Element e = !elementStack.isEmpty() ? elementStack.peek() : null;

        if (!implicitEnd) {
            // The TokenHandler also receives the parent's tag.
            TokenHandler h = new TokenHandler(currentTag, currentAttributes, e != null ? e.getTag() : null);
            ElementFlags flag = h.tag;
            // A STYLE start creates no element; the token is kept for processStyleBlock, which
            // needs its media attribute.
            if (flag == STYLE) {
                pendingToken = h;
                currentAttributes = null;
                return;
            }

            // Custom tags are built by handleEmbedded, so their start tokens are ignored here.
            CustomTag cTag = customTags.get(flag.toString());
            if (cTag != null) return;

            currentAttributes = null; // discard an original link to allow gc do its job.
            // A document start tag while elements are open closes everything down to the root
            // element, and stops early if a nested element of the same tag is closed.
            if (flag == DOCUMENT && !elementStack.isEmpty()) {
                while (elementStack.size() > 1) {
                    ElementFlags eFlag = elementStack.peek().getTag();
                    currentTag = eFlag.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    if (eFlag == flag) break;
                }
                e = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // A second HEAD start while the head is still open only re-enters head mode.
            if (flag == HEAD && headBox != null && !headClosed) {
                inHead = true;
                return;
            }

            // a body start after the body has already been closed
            if (flag == BODY && bodyEnded && context.getBodyBox() != null) {
                // A BODY start after </body> re-enters the existing body: anything open down to it
                // is closed, and the root and body are pushed back with fresh CSS states, so no
                // second body box is created.
                if (isInScope(flag)) {
                    while (!elementStack.isEmpty()) {
                        ElementFlags eFlag = elementStack.peek().getTag();
                        currentTag = eFlag.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        if (eFlag == flag) break;
                    }
                    e = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
                if (elementStack.size() == 0) {
                    cssProcessor.applyElement(DOCUMENT, (Attributes) null);
                    elementStack.push(context.getRoot());
                    pushStack(elementStack);
                }
                if (elementStack.size() == 1) {
                    cssProcessor.applyElement(BODY, h.attributes);
                    elementStack.push(context.getBodyBox());
                    pushStack(elementStack);
                }
                return;
            }


            // insertElement may open an implicit root, head or body, or push this token back into
            // the tokenizer; null means the token has been consumed.
            Element insertedElement = insertElement(e, h, flag, false, null);
            if (insertedElement == null) return;

            if (flag == NOSCRIPT) {
                inNoscript = true;
            }
            if (flag == BODY) {
                inHead = false;
                headClosed = true;
                // Pushes any pending chunks marked atStart so they become the first body content.
                feedTokenizer(null, null);
                if (!bodyStarted) {
                    applyStyleSheets(false);
                    bodyStarted = true;
                }
            }
            // Meta name/content pairs become metadata under the lower-cased name; metas lacking
            // either attribute are ignored.
            if (inHead && flag == META && h != null) {
                String name = h.getAttribute("name");
                String content = h.getAttribute("content");
                if (name != null && content != null) {
                    context.putMetadata(name.toLowerCase(), content);
                }
            }


            if (flag == HEAD) {
                inHead = true;
                // The existing head box is reused, so no new HEAD element is created.
                if (headBox != null) return;
            }
            // When the same tag is already open within scope, that earlier element and everything
            // above it are closed first, so the new one becomes a sibling rather than a child.
            if (isInScope(flag)) {
                while (!elementStack.isEmpty()) {
                    ElementFlags eFlag = elementStack.peek().getTag();
                    currentTag = eFlag.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    if (eFlag == flag) break;
                }
                insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
            }
            if (flag == BOOKMARK && !bookmarksFound) {
                log2(64, "bookmarks structure found");
                bookmarksFound = true;
                context.setBookmarks(true);
            }
            // Only an absolute href works; a relative one makes new URL throw
            // MalformedURLException and is ignored. The lastBaseUrl on the file cache is kept in
            // step with the new base.
            if (flag == BASE) {
                String href = h.getAttribute("href");
                if (href != null && !baseHrefSet) {
                    try {
                        baseUrl = new URL(href);
                        context.setBaseUrl(baseUrl);
                        fileCache.lastBaseUrl = href;
                    } catch (MalformedURLException mue) {
                        // ignore
                    }
                }
            }
            // Linked stylesheets are loaded only on the first pass; after an in-body style restart
            // the CSS parsed earlier is kept.
            if (flag == LINK && !bodyStyleRestarted) {
                String rel = h.getAttribute("rel");
                if (rel != null) {
                    if (rel.equalsIgnoreCase("stylesheet")) {
                        String type = h.getAttribute("type");
                        if (type == null || type.equalsIgnoreCase("text/css")) {
                            String media = h.getAttribute("media");
                            Set mediaSet = cssProcessor.parseMedia(media);
                            String href = h.getAttribute("href");
                            if (href != null) {
                                if (href.startsWith("//")) {
                                    href = "http:" + href;
                                }
                                try {
                                    URL ref = new URL(baseUrl, href);
                                    // The stylesheet's own URL becomes the CSS base, so url()
                                    // references inside it resolve relative to the stylesheet.
                                    cssProcessor.setBaseUrl(ref);
                                    if (!fileCache.ignoreCSS(ref.toString(), mode)) {
                                        log2(64, "loading CSS file for " + ref.toString());
                                        try {
                                            byte[] cssByte = fileCache.getBytes(ref.toString(), false);
                                            if (cssByte != null && cssByte.length != 0) {
                                                // The bytes are decoded with the platform default
                                                // charset.
                                                String cssText = new String(cssByte);
                                                // A width limit of 0 is replaced by 800 for media
                                                // evaluation.
                                                cssProcessor.parseStylesheet(cssText, ref, mediaSet, null, context.getWidthLimit() == 0 ? 800 : context.getWidthLimit());
                                                // Parse errors are logged only when mode is above 0.
                                                if (mode > 0) {
                                                    Iterator it = cssProcessor.getErrors();
                                                    if (it != null && it.hasNext()) {
                                                        log(8, fontCache.fileCache.logTarget, Constants.LogLevel.STRICT, "CSS parsing errors (" + ref + ")");
                                                        while (it.hasNext()) {
                                                            log2(8, ((CssError) it.next()).formatError(cssText));
                                                        }
                                                    }
                                                }
                                            } else {
                                                log(8, fontCache.fileCache.logTarget, Constants.LogLevel.NORMAL, "can not read " + ref.toString());
                                            }
                                        } catch (Throwable t) {
                                            log2(8, "processing " + ref.toString());
                                            log(8, fontCache.fileCache.logTarget, Constants.LogLevel.STRICT, t.getMessage());
                                        }
                                    }
                                } catch (MalformedURLException mue) {
                                    log(8, fontCache.fileCache.logTarget, Constants.LogLevel.NORMAL, mue.getMessage() + "base: " + baseUrl + ", link: " + href);
                                }
                            }
                        }
                    }
                }
            }
            // Headings without a destination name get "ptoc-" plus a running index, so the first
            // such heading gets ptoc-0. writeTocRow links the TOC row to this name.
            if ((flag == H1 || flag == H2 || flag == H3 || flag == H4 || flag == H5 || flag == H6)) {
                if (h.getAttribute("melvatro-destination-name") == null) {
                    h.putAttribute(new Attribute("melvatro-destination-name", "ptoc-" + tocEntryIndex++));
                }
            }
            DocElement footnoteContainer = null;
            ContainerElement footnoteBodyContainer = null;
            // Each footnote gets an index attribute from a zero-based counter. An explicit nr
            // resets the running number, so nr="5" followed by a footnote without nr gives 6, and
            // noref leaves an empty label. Two extra elements are built: a body linked back by
            // href #fnrefN, and a reference carrying id fnrefN. Each style is computed between
            // applyElement and popState, so the CSS stack is unchanged afterwards.
            if (flag == FOOTNOTE) {
                h.putAttribute(new Attribute("index", "" + (footnoteIndex++)));
                String nr = h.getAttribute("nr");
                if (nr != null) {
                    try {
                        footnoteNumber = Integer.parseInt(nr);
                    } catch (NumberFormatException numberFormatException) {
                        // ignored
                    }
                }
                if (h.hasAttribute("noref")) {
                    nr = "";
                } else if (nr == null) {
                    nr = "" + (++footnoteNumber);
                    h.putAttribute(new Attribute("nr", nr));
                }
                AttributeList fooAttrs = (AttributeList) h.attributes.clone();
                fooAttrs.add(new Attribute("href", "#fnref" + nr));
                cssProcessor.applyElement(FOOTNOTE_BODY, h.attributes);
                CssStyle fnStyle = buildStyle(FOOTNOTE_BODY, fooAttrs, insertedElement);
                cssProcessor.popState();
                // The footnote body is created under the current parent, while the reference is
                // created without a parent and attached to the footnote wrapper once that wrapper
                // exists.
                footnoteBodyContainer = (ContainerElement) createElement((ContainerElement) insertedElement, fnStyle, FOOTNOTE_BODY, context);
                AttributeList fdAttrs = (AttributeList) h.attributes.clone();
                fdAttrs.add(new Attribute("id", "fnref" + nr));
                cssProcessor.applyElement(FOOTNOTE_REF, h.attributes);
                CssStyle fsStyle = buildStyle(FOOTNOTE_REF, fdAttrs, insertedElement);
                cssProcessor.popState();
                footnoteContainer = createElement(null, fsStyle, FOOTNOTE_REF, context);

                // feed them text
                new ContentElement(footnoteBodyContainer, TEXT, nr, context, null).trimTrailingSpace(null, false);
                new ContentElement((ContainerElement) footnoteContainer, TEXT, nr, context, null).trimTrailingSpace(null, false);
            }

            DocElement endnoteContainer = null;
            ContainerElement endnoteBodyContainer = null;
            // Same scheme as for footnotes, with its own counters and with enref in the link and
            // id values.
            if (flag == ENDNOTE) {
                h.putAttribute(new Attribute("index", "" + (endnoteIndex++)));
                String nr = h.getAttribute("nr");
                if (nr != null) {
                    try {
                        endnoteNumber = Integer.parseInt(nr);
                    } catch (NumberFormatException numberFormatException) {
                        // ignored
                    }
                }
                if (h.hasAttribute("noref")) {
                    nr = "";
                } else if (nr == null) {
                    nr = "" + (++endnoteNumber);
                    h.putAttribute(new Attribute("nr", nr));
                }
                AttributeList endnoteAttrs = (AttributeList) h.attributes.clone();
                endnoteAttrs.add(new Attribute("href", "#enref" + nr));
                cssProcessor.applyElement(ENDNOTE_BODY, h.attributes);
                CssStyle enStyle = buildStyle(ENDNOTE_BODY, endnoteAttrs, insertedElement);
                cssProcessor.popState();
                endnoteBodyContainer = (ContainerElement) createElement((ContainerElement) insertedElement, enStyle, ENDNOTE_BODY, context);
                AttributeList edAttrs = (AttributeList) h.attributes.clone();
                edAttrs.add(new Attribute("id", "enref" + nr));
                cssProcessor.applyElement(ENDNOTE_REF, h.attributes);
                CssStyle edStyle = buildStyle(ENDNOTE_REF, edAttrs, insertedElement);
                cssProcessor.popState();
                endnoteContainer = createElement(null, edStyle, ENDNOTE_REF, context);

                // feed them text
                new ContentElement(endnoteBodyContainer, TEXT, nr, context, null).trimTrailingSpace(null, false);
                new ContentElement((ContainerElement) endnoteContainer, TEXT, nr, context, null).trimTrailingSpace(null, false);
            }

            // a table part opened inside non-table content of a table: close that content first
            if (insertedElement != null && isBlockTag(flag) && flag != TABLE && flag != TOC
                    && hasBlockInStack() && !isBlockTag(insertedElement.getTag())) {
                while (!elementStack.isEmpty()) {
                    ElementFlags eFlag = elementStack.peek().getTag();
                    if (isBlockTag(eFlag) || eFlag == OL || eFlag == UL
                            || eFlag == BLOCKQUOTE || eFlag == PRE
                            || eFlag == FOOTNOTE || eFlag == ENDNOTE) {
                        break;
                    }
                    currentTag = eFlag.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
            }
            // tricky part -->

            if (insertedElement != null) {
                // table parts without an enclosing table
                if (!hasBlockInStack()) {
                    // A row with no open table gets a synthesized TABLE and TBODY, and a section
                    // gets a TABLE, all opened as start tags without attributes.
                    if (flag == TR) {
                        currentTag = TABLE.toString();
                        implicitEnd = false;
                        processCurrentToken();
                        currentTag = TBODY.toString();
                        implicitEnd = false;
                        processCurrentToken();
                        insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
                    } else if (flag == THEAD || flag == TBODY || flag == TFOOT) {
                        currentTag = TABLE.toString();
                        implicitEnd = false;
                        processCurrentToken();
                        insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
                    }
                }


                // A TR start while a TR is the current element is dropped.
                if (insertedElement.getTag() == TR && flag == TR) return;

                // isInSelect also counts FORM. A form control inside one closes everything up to
                // and including the nearest FORM, SELECT or TEXTAREA.
                if ((flag == OPTGROUP || flag == OPTION || flag == SELECT || flag == TEXTAREA) && isInSelect()) {
                    while (!elementStack.isEmpty()) {
                        ElementFlags eFlag = elementStack.peek().getTag();
                        currentTag = eFlag.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        if (eFlag == FORM || eFlag == SELECT || eFlag == TEXTAREA) break;
                    }
                    insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
                }

                // table section inside a cell
                if ((insertedElement.getTag() == TD || insertedElement.getTag() == TH) &&
                        (flag == TBODY || flag == THEAD || flag == TFOOT)) {
                    currentTag = insertedElement.getTag().toString();
                    implicitEnd = true;
                    processCurrentToken();
                    insertedElement = elementStack.peek();
                }

                // table section inside a row
                if (insertedElement.getTag() == TR && (flag == TBODY || flag == THEAD || flag == TFOOT)) {
                    currentTag = TR.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    insertedElement = elementStack.peek();
                }
                // Any tag other than COL ends an open COLGROUP.
                if (insertedElement.getTag() == COLGROUP && flag != COL) {
                    currentTag = COLGROUP.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    insertedElement = elementStack.peek();
                }
                // two adjacent tables
                if (insertedElement.getTag() == TABLE && flag == TABLE) {
                    currentTag = insertedElement.getTag().toString();
                    implicitEnd = true;
                    processCurrentToken();
                    insertedElement = elementStack.peek();
                }
                // table inside a row or a section
                if (flag == TABLE && (insertedElement.getTag() == TR || insertedElement.getTag() == TBODY
                        || insertedElement.getTag() == THEAD || insertedElement.getTag() == TFOOT)) {
                    while (!elementStack.isEmpty()) {
                        ElementFlags eFlag = elementStack.peek().getTag();
                        currentTag = eFlag.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        if (eFlag == flag) break;
                    }
                    insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
                }

                // A cell start whose parent is not a TR: an open TD or TH is closed so the cells
                // become siblings. If the element below the top is a TR, the cell is closed only
                // when it is in scope, and otherwise the new cell is dropped. Any other parent
                // gets a synthesized TR.
                if (insertedElement != null && insertedElement.getTag() != TR && (flag == TD || flag == TH)) {
                    if (insertedElement.getTag() == TD && (flag == TD || flag == TH)) {
                        currentTag = TD.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        insertedElement = elementStack.peek();
                    } else if (insertedElement.getTag() == TH && (flag == TD || flag == TH)) {
                        currentTag = TH.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        insertedElement = elementStack.peek();
                    } else if (elementStack.size() > 2 && elementStack.get(elementStack.size() - 2).getTag() == TR) {
                        if (!isInScope(flag)) return;
                        else {
                            while (!elementStack.isEmpty()) {
                                ElementFlags eFlag = elementStack.peek().getTag();
                                currentTag = eFlag.toString();
                                implicitEnd = true;
                                processCurrentToken();
                                if (eFlag == flag) break;
                            }
                        }
                    } else {
                        // orphaned td/th
                        insertedElement = pushElement(insertedElement, TR, null);
                    }
                }
            }
            // <-- tricky part

            if (flag == TOC && tocTable == null) {
                // Set before styling, so stylesheet rules can match the ptoc-table class.
                h.putAttribute(new Attribute("cellspacing", "0"));
                h.putAttribute(new Attribute("class", TOC_TABLE_CLASS));
            }

            CssStyle style = null;
            CssDisplay elementDisplay = null;
            // During an in-body style restart, non-body elements get an empty style and push no
            // CSS state, which matches the end-tag branch that then pops CSS only for BODY.
            if (inBodyStyleRestart && flag != BODY) {
                style = new CssStyle();
            } else {
                cssProcessor.applyElement(h.tag, h.attributes);
                style = buildStyle(flag, h.attributes, insertedElement);
                elementDisplay = style.getDisplay();
            }
            CssDisplay parentDisplay = (insertedElement == null) ? null : insertedElement.getCss();
            // An element styled as table-cell directly under a display:table element gets an
            // anonymous TR between them.
            if (parentDisplay == CssDisplay.TABLE && elementDisplay == CssDisplay.TABLE_CELL) {
                insertedElement = pushElement(insertedElement, TR, null);
                parentDisplay = CssDisplay.TABLE_ROW;
            }

            // a block-level element inside an open font element: close and reopen the font
            if (elementDisplay != null && elementDisplay != CssDisplay.NONE && elementDisplay != CssDisplay.UNDEFINED
                    && elementDisplay != CssDisplay.INLINE_BLOCK
                    && elementDisplay != CssDisplay.INLINE_TABLE && elementDisplay != CssDisplay.INLINE_FLEX
                    && flag != FOOTNOTE && flag != ENDNOTE && isInScope(FONT)) {
                // closeAndReopen closes the font and everything above it, then reopens copies.
                // When it did and this tag is not FONT, this element's CSS state is popped and
                // reapplied so it sits on top of the reopened states.
                if (closeAndReopen(FONT) && flag != FONT) {
                    cssProcessor.popState();
                    cssProcessor.applyElement(h.tag, h.attributes);
                }
                insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // An explicit BODY after an implicit body only restyles the existing box and pushes it
            // again.
            if (flag == BODY && context.getBodyBox() != null && bodyNeedsRebuild) {

                context.getBodyBox().setStyle(style);
                bodyNeedsRebuild = false;
                elementStack.push(context.getBodyBox());
                return;
            }

            // CSS-table repair, applied outside legacy mode, for visible parents and non-floating
            // elements. A display:table element inside a table-row is wrapped in a synthesized TD;
            // any other child that does not fit a row, row group or table closes back to and
            // including the TABLE.
            if (!legacyMode && insertedElement != null && insertedElement.isVisible()) {
                String floatAttribute = style.getStringOr("float", "auto");
                if ("auto".equals(floatAttribute)) {
                    if (elementDisplay == CssDisplay.TABLE && parentDisplay == CssDisplay.TABLE_ROW) {
                        currentTag = TD.toString();
                        implicitEnd = false;
                        processCurrentToken();
                    } else if (elementDisplay != CssDisplay.TABLE_CELL && parentDisplay == CssDisplay.TABLE_ROW ||
                            elementDisplay != CssDisplay.TABLE_ROW && parentDisplay == CssDisplay.TABLE_ROW_GROUP ||
                            elementDisplay != CssDisplay.TABLE_ROW_GROUP && parentDisplay == CssDisplay.TABLE) {
                        while (!elementStack.isEmpty()) {
                            ElementFlags eFlag = elementStack.peek().getTag();
                            currentTag = eFlag.toString();
                            implicitEnd = true;
                            processCurrentToken();
                            if (eFlag == TABLE) break;
                        }
                    }
                }
                insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
            }
            // A non-floating table-cell outside a table-row gets a synthesized TR. legacyMode is
            // forced on during that call so the repair above is not applied to the TR, and it is
            // restored afterwards.
            if (elementDisplay == CssDisplay.TABLE_CELL && "none".equals(style.getStringOr("float", "none")) &&
                    (insertedElement == null || insertedElement.getCss() != CssDisplay.TABLE_ROW && insertedElement.getCss() != CssDisplay.NONE)) {
                boolean saveLegacyMode = legacyMode;
                currentTag = TR.toString();
                implicitEnd = false;
                legacyMode = true;
                processCurrentToken();
                legacyMode = saveLegacyMode;
                insertedElement = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // The pseudo-element styles are read now, while the CSS state is still this element's.
            Map beforeStyles = cssProcessor.getPseudoStyles("before");
            Map afterStyles = cssProcessor.getPseudoStyles("after");
            // Read before the new element is attached, so it is the text that precedes it.
            ContentElement lastSibling = insertedElement != null ? insertedElement.getLastContent() : null;

            // Head-only tags seen while in the head are attached to the head box instead of the
            // stack top.
            if (flag.isFormatting() && inHead) insertedElement = headBox;

            DocElement newElement = createElement((ContainerElement) insertedElement, style, flag, context);

            // A block box that is not positioned ends the preceding line, so trailing space in the
            // previous text is trimmed.
            if (lastSibling != null && newElement instanceof BoxElement && !newElement.isInline() &&
                    !newElement.getStyle().isPositioned()) {
                lastSibling.trimTrailingSpace(newElement, false);
            }
            if (flag == BODY && context.getBodyBox() == null) {
                context.setBodyBox((BoxElement) newElement);
            }
            // make or init toc
            if (flag == TOC && tocTable == null && !inBodyStyleRestart) {
                // numlen in the TOC style sets the number width; pncorr is parsed as a page number
                // correction, and a non-numeric value is ignored.
                numberWidth = newElement.getStyle().getInt("numlen", numberWidth);
                String numberFormat = "";
                for (int i = 0; i < numberWidth; i++) {
                    numberFormat += "#";
                }
                context.setNumberFormat(numberFormat);
                tocTable = (TableElement) newElement;
                String pncorr = h.getAttribute(PNCORR_ATTR);
                if (pncorr != null) {
                    try {
                        int correction = Integer.parseInt(pncorr);
                        context.setPageNumberCorrection(correction);
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
            }

            // generate a text content inside :before element

            if (!beforeStyles.isEmpty()) {
                // The generated content may be attr(name), which resolves to this element's
                // attribute. Text is entity-decoded, and the keywords inherit, normal and none
                // produce nothing. Content starting with http:, https:, file: or java: becomes an
                // image when the file cache can load it; anything else becomes text inside a
                // LinkNode child of the new element.
                Object before = beforeStyles.get("content");
                String content = before == null ? null : before.toString();
                if (before instanceof ControlValue) {
                    ControlValue control = (ControlValue) before; // only attr takes place
                    if ("attr".equals(control.functionName) && control.arguments != null && control.arguments.length > 0) {
                        content = h.attributes.getValue(control.arguments[0].toString());
                    }
                }
                if (content != null) {
                    content = Entities.decode(content, false);
                    if (!content.equals("inherit") && !content.equals("normal") && !content.equals("none")) {
                        String lContent = content.toLowerCase();
                        CssStyle preStyle = new CssStyle();
                        beforeStyles.remove("content");
                        preStyle.mergeStyles(beforeStyles);
                        preStyle = context.internStyle(preStyle);
                        LinkNode tmpLinkNode = new LinkNode((ContainerElement) newElement, preStyle, PSEUDO, context);
                        if (lContent.startsWith("http:") || lContent.startsWith("https:") || lContent.startsWith("file:") || lContent.startsWith("java:")) {
                            try {
                                Object obj = fontCache.fileCache.getImage(content);
                                if (obj != null) {
                                    CssStyle tmpStyle = new CssStyle();
                                    beforeStyles.put("src", content);
                                    tmpStyle.mergeStyles(beforeStyles);
                                    tmpStyle = context.internStyle(tmpStyle);
                                    new ImageElement(tmpLinkNode, tmpStyle, IMG, context);
                                }
                            } catch (ForcedTerminationException ignore) {

                            }
                        } else {
                            new ContentElement(tmpLinkNode, TEXT, content, context, null);
                        }
                    }
                }
            }


            if (!afterStyles.isEmpty()) {
                // ::after content follows the same attr() and keyword rules, but always becomes
                // text, and no content is generated for an EmptyElement.
                Object after = afterStyles.get("content");
                String content = after == null ? null : after.toString();
                if (after instanceof ControlValue) {
                    ControlValue control = (ControlValue) after; // only attr takes place
                    if ("attr".equals(control.functionName) && control.arguments != null && control.arguments.length > 0) {
                        content = h.attributes.getValue(control.arguments[0].toString());
                    }
                }
                if (content != null && !(newElement instanceof EmptyElement)) {
                    content = Entities.decode(content, false);
                    if (!content.equals("inherit") && !content.equals("normal") && !content.equals("none")) {
                        CssStyle preStyle = new CssStyle();
                        afterStyles.remove("content");
                        preStyle.mergeStyles(afterStyles);
                        preStyle = context.internStyle(preStyle);
                        GeneratedElement tmpLinkNode = new GeneratedElement((ContainerElement) newElement, preStyle, PSEUDO, context);
                        new ContentElement(tmpLinkNode, TEXT, content, context, null);
                    }
                }
            }

            if (newElement != null) {
                // Any element other than HEAD, NOSCRIPT or a head-only tag ends head mode.
                if (inHead && flag != HEAD && !inNoscript && !flag.isFormatting()) {
                    inHead = false;
                    headClosed = true;
                }
                elementStack.push(newElement);
                pushStack(elementStack);
                // The reference becomes a child of the footnote wrapper, the wrapper owns the
                // footnote body, and the body points back to the wrapper. The casts rely on
                // createElement returning a WrapperElement for FOOTNOTE and a ReturnElement for
                // FOOTNOTE_BODY.
                if (flag == FOOTNOTE && footnoteContainer != null && footnoteBodyContainer != null) {
                    newElement.addChild(footnoteContainer);
                    footnoteContainer.setParent((ContainerElement) newElement);
                    ((WrapperElement) newElement).setOwner(footnoteBodyContainer);
                    ((ReturnElement) footnoteBodyContainer).setReturned((ContainerElement) newElement);
                }
                if (flag == ENDNOTE && endnoteContainer != null && endnoteBodyContainer != null) {
                    newElement.addChild(endnoteContainer);
                    endnoteContainer.setParent((ContainerElement) newElement);
                    ((WrapperElement) newElement).setOwner(endnoteBodyContainer);
                    ((ReturnElement) endnoteBodyContainer).setReturned((ContainerElement) newElement);
                }
            }

        } else {
            // End tag branch. currentTag is cleared at once, because the recursive closes below
            // reuse it.
            EndTagToken eh = new EndTagToken(currentTag);
            currentTag = null;
            ElementFlags flag = eh.tag;
            CustomTag cTag = customTags.get(flag.toString());
            if (cTag != null) return;

            if (flag == STYLE) {
                pendingToken = null;
                currentAttributes = null;
                return;
            }


            if (flag == NOSCRIPT) {
                inNoscript = false;
            }

            // An end tag before any head has been seen opens an implicit head.
            if (!inHead && !headClosed)
                insertElement(e, null, null, true, null);
            if (flag == HEAD) {
                inHead = false;
                headClosed = true;
                inNoscript = false;
            }
            // After </body> has closed everything, further end tags are ignored.
            if (bodyEnded && elementStack.isEmpty()) {
                return;
            }

            if (flag == BODY) {
                // flushPendingText may throw IN_BODY_STYLE, synthesize an empty body, inject TOC
                // rows, or push the remaining text chunks followed by this end tag's text. When it
                // pushed input, the close is postponed until that input has been parsed.
                if (flushPendingText(eh.toString())) {
                    return;
                } else {
                    bodyEnded = true;
                }
            }
            Element poppedElement = elementStack.peek();
            if (poppedElement instanceof ContainerElement) {
                if (poppedElement instanceof BoxElement || poppedElement.isInlineContainer()) {
                    // Trailing space at the end of a box or inline container is trimmed, unless an
                    // ::after content would follow it.
                    if (cssProcessor.getPseudoStyles("after").isEmpty() || cssProcessor.getPseudoStyles("after").get("content") == null) {
                        ContentElement lastSibling = ((ContainerElement) poppedElement).getLastContent();
                        if (lastSibling != null) {
                            lastSibling.trimTrailingSpace(null, true);
                        }
                    }
                }

            }
            if (poppedElement instanceof BoxElement) {
                if ((flag == H1 || flag == H2 || flag == H3 || flag == H4 || flag == H5 || flag == H6)) {
                    String docText = context.getLastText();
                    // A closing heading adds its TOC row from the last text recorded in the
                    // context.
                    writeTocRow((BoxElement) poppedElement, docText, mode > 5);
                }
            }
            // When the end tag does not match the visible top element, elements are closed from
            // the top down until one with this tag has been closed.
            if (flag != poppedElement.getTag() && poppedElement.isVisible()) {
                while (!elementStack.isEmpty()) {
                    ElementFlags eFlag = elementStack.peek().getTag();
                    currentTag = eFlag.toString();
                    implicitEnd = true;
                    processCurrentToken();
                    if (eFlag == flag) break;
                }
            }
            // Unmatched end tags while a table section, a visible row or a table is on top are
            // ignored, so stray end tags cannot break the table structure; for example </div> with
            // a TBODY on top does nothing.
            if ((poppedElement.getTag() == TBODY && flag != TBODY && flag != TABLE) ||
                    (poppedElement.getTag() == THEAD && flag != THEAD && flag != TABLE) ||
                    (poppedElement.getTag() == TFOOT && flag != TFOOT && flag != TABLE)) {
                return;
            }
            if (poppedElement.getTag() == TR && poppedElement.isVisible() &&
                    (flag != TR) && (flag != TBODY) && (flag != TFOOT) &&
                    (flag != THEAD) && (flag != TABLE)) {
                return;
            }
            if (poppedElement.getTag() == TABLE && flag != TABLE) {
                return;
            }

            // For a mismatched end tag, closeAndReopen closes the target and reopens the elements
            // that were above it.
            if (flag != poppedElement.getTag() && !flag.isEmpty() && closeAndReopen(flag))
                return;
            if (flag != poppedElement.getTag()) {
                boolean found = false;
                // Searches below the top for a matching element. The search stops at an element
                // whose tag isEmpty (unless the end tag's own tag isEmpty) and at a TABLE, which
                // matches only </table>. If nothing is found, the end tag is ignored.
                for (int i = elementStack.size() - 2; i >= 0; i--) {
                    poppedElement = elementStack.get(i);
                    if (poppedElement.getTag().isEmpty() && !flag.isEmpty()) {
                        break;
                    }
                    if (poppedElement.getTag() == TABLE) {
                        found = (flag == TABLE);
                        break;
                    }
                    if (poppedElement.getTag() == flag) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    while (true) {
                        if (elementStack.isEmpty()) return;
                        poppedElement = elementStack.peek();
                        ElementFlags eFlag = poppedElement.getTag();
                        currentTag = eFlag.toString();
                        implicitEnd = true;
                        processCurrentToken();
                        if (eFlag == flag) break;
                    }
                }
                return;
            }

            // A matched end tag pops the element and resets it; the CSS state is popped too,
            // except for non-body elements during an in-body restart, which pushed none.
            popElementStack(elementStack);
            e = elementStack.pop();
            e.reset();
            if (!inBodyStyleRestart || flag == BODY) {
                cssProcessor.popState();
            }

            if (flag == IFRAME) {
                // frame processing here
                String src = e.getStyle().getStringOr("src", null);
                // srcdoc falls back to src. Only builders at nestingDepth 1 or less load frames,
                // and '+' is encoded as %2B before the cache lookup.
                String srcdoc = e.getStyle().getStringOr("srcdoc", src);
                if (nestingDepth > 1) srcdoc = null; // frame too deep
                if (srcdoc != null) {
                    String ce_src = TextUtil.replace(srcdoc, "+", "%2B");
                    CacheEntry ce = fileCache.getItem(ce_src);
                    if (ce != null) {
                        byte[] data = ce.getData(fontCache.fileCache, false);
                        URL base = context.getBaseUrl();
                        String base_src = fileCache.lastBaseUrl;
                        // A missing body gives an empty document, and a redirect moves the base
                        // URL to the redirect target.
                        if (data == null) {
                            data = "".getBytes();
                        } else if (ce.getRedirectUrl() != null) {
                            fileCache.setBase(ce.getRedirectUrl());
                            base = new URL(ce.getRedirectUrl());
                        }
                        int BOMlength = ce.getBomLength();
                        String encoding = ce.getEncoding();
                        int length = data.length - BOMlength;
                        // The byte-order mark is skipped by starting the stream after it.
                        InputStream is = new ByteArrayInputStream(data, BOMlength, length);
                        // The nested builder shares the pending text, fonts, variables and
                        // settings, but has strictMode off, no scale factor and a depth one
                        // higher.
                        HtmlDocumentBuilder hd = new HtmlDocumentBuilder(base, pendingText, fontCache, pageBase, -1.0,
                                context.documentProperties, variables, e.getStyle().getStringOr("title", null),
                                renderMode, mode, false, encoding, lenient, metaCharsetCheck, embeddedMode, nestingDepth + 1);
                        hd.setResourceLoader(resourceLoader);
                        hd.setDebugMode(debugMode);
                        hd.addCustomTags(customTags);
                        try {
                            HtmlTokenizer ht = new HtmlTokenizer();
                            ht.setMode(mode);
                            ht.parse(hd, is, encoding, lenient, context.documentProperties);
                        } catch (IOException ioe) {
                            String message = ioe.getMessage();
                            // The reparse logic matches the top level. ENCODING_CHANGE restarts
                            // with fresh CSS and lenient on, so the meta check cannot fire again.
                            // IN_BODY_STYLE keeps the CSS, and is.reset() returns the stream to
                            // its start mark, which is the offset just after the byte-order mark.
                            if (message != null && message.startsWith("ENCODING_CHANGE: ")) {
                                encoding = message.substring("ENCODING_CHANGE: ".length());
                                log2(64, "<iframe> new parsing attempt: " + encoding);
                                InputStream again = new ByteArrayInputStream(data, BOMlength, length);
                                hd.restart(false);
                                HtmlTokenizer tokenizerAgain = new HtmlTokenizer();
                                tokenizerAgain.setMode(mode);
                                tokenizerAgain.parse(hd, again, encoding, true, context.documentProperties);
                            } else if (message != null && message.startsWith("IN_BODY_STYLE: ")) {
                                // processing styles in the body section
                                log2(64, "<iframe> new parsing attempt for inbody style");
                                is.reset();
                                hd.restart(true);
                                HtmlTokenizer tokenizerAgain = new HtmlTokenizer();
                                tokenizerAgain.setMode(mode);
                                tokenizerAgain.parse(hd, is, encoding, true, context.documentProperties);
                            } else {
                                throw ioe;
                            }
                        }
                        // The file cache's base is restored to the one in use before the frame was
                        // loaded.
                        fileCache.setBase(base_src);
                        DocumentContext iframeContext = hd.getState();
                        // The iframe's own children are replaced by the nested document's body
                        // box, retagged as FORMATTING.
                        List children = e.getChildren();
                        if (children != null) {
                            children.clear();
                        }
                        BoxElement frameBody = iframeContext.getBodyBox();
                        frameBody.sourceTag = FORMATTING;
                        e.addChild(frameBody);
                    }
                }
            }
            // For tags whose isBlock() is false, and for TOC, the closed container moves its link
            // to the end, and a closed table is finished.
            if (!flag.isBlock() || flag == TOC) {
                if (e instanceof ContainerElement) {
                    ((ContainerElement) e).moveLinkToEnd();
                }
                if (e instanceof TableElement) {
                    ((TableElement) e).finish();
                }
            }

        }
    }

    /**
     * Debug trace printed only when mode is above 7, indented two spaces per open element, showing
     * the top tag and its style.
     */
    @SuppressWarnings("MagicNumber")
    private void pushStack(Stack<Element> stack) {
        if (mode > 7) {
            if (stack == null || stack.isEmpty()) return;
            for (int i = 0; i < stack.size(); i++) System.out.print("  ");
            System.out.println("<" + stack.peek().getTag() + "> " + ((DocElement) stack.peek()).getStyle());
        }
    }

    /**
     * Prints the closing tag before it is popped, with the same depth indentation as pushStack.
     */
    private void popElementStack(Stack<Element> stack) {
        if (mode > 7) {
            if (stack == null || stack.isEmpty()) return;
            for (int i = 0; i < stack.size(); i++) System.out.print("  ");
            System.out.println("</" + stack.peek().getTag() + ">");
        }
    }

    /**
     * True when any table-structure element is open anywhere in the stack.
     */
    protected boolean hasBlockInStack() {
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            if (isBlockTag(elementStack.get(i).getTag())) return true;
        }
        return false;
    }

    /**
     * The table-structure tags plus TOC; the repair logic uses this set rather than any display
     * value.
     */
    protected boolean isBlockTag(ElementFlags flag) {
        return flag == TOC || flag == TABLE || flag == TBODY || flag == THEAD
                || flag == TFOOT || flag == TR || flag == TD
                || flag == TH || flag == COL || flag == COLGROUP || flag == CAPTION;
    }


    /**
     * Builds one TOC row for an H1 to H6 box, where the level is the heading number, and returns
     * without output for other tags or when the box has no destination name. The caption is
     * escaped and linked to #dest. forceNopage does not affect the result.
     */
    @SuppressWarnings("MagicNumber")
    private void writeTocRow(BoxElement boxElement, String docText, boolean forceNopage) {
        int level = 0;
        if (boxElement.getTag() == H1) level = 1;
        else if (boxElement.getTag() == H2) level = 2;
        else if (boxElement.getTag() == H3) level = 3;
        else if (boxElement.getTag() == H4) level = 4;
        else if (boxElement.getTag() == H5) level = 5;
        else if (boxElement.getTag() == H6) level = 6;
        else return;
        StringBuilder buf = new StringBuilder();
        String content = Entities.escape(boxElement.getText());
        String dest = boxElement.getStyle().getAttribute("melvatro-destination-name");
        if (dest == null) return;
        buf.append("\t<tr class=ptoc" + level + "-row\">");
        String format = boxElement.getStyle().getStringOr("pd4toc", null);
        if (format == null) format = "";

        boolean nopagenum = true;
        // With a TOC table, page numbers are shown unless the table's style has a nopagenum
        // attribute. Without one, they are shown unless the heading's pd4toc value contains
        // "nopagenum".
        if (format.indexOf("nopagenum") < 0 && tocTable == null || tocTable != null && tocTable.getStyle().getAttribute("nopagenum") == null) {
            nopagenum = false;
        }
        if (nopagenum) {
            buf.append("\t<td style=\"width: 100%\" class=ptoc-left-col-justcaption>");
        } else {
            buf.append("\t<td style=\"width: 100%\" class=ptoc-left-col>");
        }
        buf.append("<a class=ptoc-link title=\"" + content + "\" href=\"#" + dest + "\">");
        if (nopagenum) {
            buf.append("<div class='ptoc" + level + "-style-left' nopagenum=true>" + content);
        } else {
            buf.append("<div class='ptoc" + level + "-style-left'>" + content + "<melvatro-dots>");
        }
        buf.append("</div></a>\n\t</td>\n");
        if (nopagenum) {
            buf.append("\t<td class=ptoc-right-col-justcaption>");
        } else {
            buf.append("\t<td class=ptoc-right-col>");
        }
        if (!nopagenum) {
            buf.append("<a class=ptoc-link title=\"" + content + "\" href=\"#" + dest + "\">");
            buf.append("<div class=ptoc" + level + "-style-right>").append("XxYy84").append("</div></a>");
        }
        buf.append("\t</td>\n</tr>").append('\n');

        // Rows build up across headings until flushPendingText writes them into the TOC table.
        if (tocRows == null) tocRows = new StringBuilder();
        tocRows.append(buf);
        log2(64, "TOC entry created");
    }

    /**
     * Pushes pending chunks marked atStart, followed by text, into the tokenizer as UTF-8 bytes,
     * removing those chunks from the list. With nothing to feed it only marks content as seen and
     * returns false. When pendingText exists it returns true even if the pushed buffer is empty.
     */
    private boolean feedTokenizer(String text, TokenHandler tag) throws IOException {
        if (pendingText == null && text == null && tag == null) {
            tokenizer.hasContent = true;
            return false;
        }
        StringBuilder buf = new StringBuilder();
        if (pendingText != null) {
            for (Iterator i = pendingText.iterator(); i.hasNext(); ) {
                TextChunk ch = (TextChunk) i.next();
                if (ch.atStart) {
                    i.remove();
                    buf.append(ch.text);
                }
            }

        }
        if (text != null) buf.append(text);
        tokenizer.hasContent = true;
        tokenizer.pushInput(new ByteArrayInputStream(buf.toString().getBytes("UTF8")), tokenizer.getEncodingName(), tag);
        return true;
    }

    /**
     * Runs at </body> and from flushRemaining, and returns true when it pushed more input. Its
     * cases come in order: synthesize an empty body when no content has been seen; throw
     * IN_BODY_STYLE for a pending restart; write TOC rows; push the remaining chunks.
     */
    @SuppressWarnings("NestedIfDepth")
    private boolean flushPendingText(String text)
            throws IOException {
        fileCache.testTermination();
        if (!tokenizer.hasContent) { // no real content yet
            // A document with no content yet gets a synthesized <body></body>, so a body box
            // always exists.
            tokenizer.hasContent = true; // do not get back here
            setCurrentTag(BODY.toString(), false);
            processCurrentToken();
            setCurrentTag(BODY.toString(), true);
            processCurrentToken();
            return false;
        }
        // The counters are reset and one CSS state per open element is popped before throwing, so
        // restart(true) gets a CSS stack that matches an empty element stack.
        if (inBodyStyleRestart) {
            inBodyStyleRestart = false;
            bodyStyleRestarted = true;
            tocRows = null;
            tocEntryIndex = 0;
            footnoteIndex = 0;
            endnoteIndex = 0;
            footnoteNumber = 0;
            endnoteNumber = 0;
            for (int i = 0; i < elementStack.size(); i++) {
                cssProcessor.popState();
            }
            throw new IOException("IN_BODY_STYLE: ");
        }
        // The TOC table is pushed again with a CSS state, and the rows followed by "</table>" are
        // fed to the tokenizer, so the closing tag pops it once more.
        if (tocTable != null && tocRows != null) {
            cssProcessor.applyElement(tocTable.sourceTag, (Attributes) null);
            elementStack.push(tocTable);
            pushStack(elementStack);
            tokenizer.pushInput(new ByteArrayInputStream((tocRows.toString() + "</table>").getBytes()), tokenizer.getEncodingName(), null);
            tocRows = null; // no need to do it twice
            tocWritten = true;
            return true;
        }

        boolean hasDiv = false;
        if (pendingText == null) return hasDiv;

        StringBuilder buf = new StringBuilder();
        // Only chunks without atStart are taken; the atStart ones were fed when the body started.
        for (Iterator i = pendingText.iterator(); i.hasNext(); ) {
            TextChunk ch = (TextChunk) i.next();
            if (ch.atStart) continue;
            hasDiv = true;
            i.remove();
            buf.append(ch.text);
        }

        if (!hasDiv)
            return false;
        // The end tag's text is appended after the chunks, so the body is closed again once they
        // have been parsed.
        if (text != null) {
            buf.append(text);
            buf.append(" ");
        }

        tokenizer.pushInput(new ByteArrayInputStream(buf.toString().getBytes()), tokenizer.getEncodingName(), null);
        return hasDiv;
    }


    /**
     * Adds a text node to the current element. Text with visible characters goes through
     * insertElement first, which may open a body and push the text back into the tokenizer; that
     * shows as a deeper reader and returns here, so the text is not added twice. Whitespace-only
     * text skips insertElement.
     */
    @SuppressWarnings({"StringEquality", "IndexOfReplaceableByContains", "NestedIfDepth"})
    public void appendText(String text)
            throws IOException {
        fileCache.testTermination();
        if (text == null) return;
        Element e = !elementStack.isEmpty() ? elementStack.peek() : null;

        if (text != null && text.trim().length() > 0) { // with some content
            // A leading U+FEFF byte-order mark is dropped.
            if (text.charAt(0) == '\uFEFF') {
                text = text.substring(1);
            }
            int pd = tokenizer.getReaderDepth();
            e = insertElement(e, null, null, false, text);
            if (e == null) return;
            if (e.getTag() == BODY && tokenizer.getReaderDepth() > pd)
                return;
        }

        if (e == null) return;

        if (text != null && text.indexOf('\u00ad') >= 0) { // soft hyphens
            StringTokenizer shy = new StringTokenizer(text, "\u00ad");
            while (shy.hasMoreTokens()) {
                String shyToken = shy.nextToken();
                if (shyToken.trim().length() == 0) continue;
                if (shy.hasMoreTokens() && Character.isLetterOrDigit(shyToken.charAt(shyToken.length() - 1)))
                    shyToken += '\u00ad';
                shyToken = substituteVariables(shyToken);
                ContentElement sib = e.getLastContent();
                new ContentElement((ContainerElement) e, TEXT, shyToken, context, sib);
            }
        } else {
            text = substituteVariables(text);
            ContentElement sib = e.getLastContent();
            new ContentElement((ContainerElement) e, TEXT, text, context, sib);
        }
    }

    /**
     * Replaces $[key] with each variable's value, skipping page and total so those markers stay in
     * the text. $[title] always becomes the context title, or empty when there is none. When the
     * result is a different String object than the input, it is entity-decoded, so a value of
     * "A&amp;B" ends up as "A&B".
     */
    @SuppressWarnings("StringEquality")
    public String substituteVariables(String text) {
        String finalText = text;
        if (variables != null && finalText.indexOf("$[") >= 0) {
            for (Iterator vi = variables.keySet().iterator(); vi.hasNext(); ) {
                String varKey = (String) vi.next();
                if ("page".equals(varKey)) continue; // to avoid recursive replacement
                if ("total".equals(varKey)) continue; // to avoid recursive replacement
                String varVal = variables.get(varKey);
                finalText = TextUtil.replace(finalText, "$[" + varKey + "]", varVal);
            }
        }

        String title = context.getTitle();
        if (title == null) title = "";
        finalText = TextUtil.replace(finalText, "$[title]", title);
        if (finalText != text) { // replacement was in action
            finalText = Entities.decode(finalText, false);
        }
        return finalText;
    }


    /**
     * Returns false when flushPendingText pushed more input and parsing must go on, and true when
     * nothing was left.
     */
    public boolean flushRemaining()
            throws IOException {
        if (flushPendingText(null)) {
            return false;
        }
        return true;
    }

    /**
     * First closes elements until a HEAD has been closed or the stack is empty. Then it makes sure
     * a root and a body exist, creating the body implicitly with bodyNeedsRebuild set, closes
     * everything that is still open, and finalizes the CSS styles.
     */
    public void finish()
            throws IOException {
        while (!elementStack.isEmpty()) {
            Element e = elementStack.peek();
            currentTag = e.getTag().toString();
            implicitEnd = true;
            processCurrentToken();
            if (e.getTag() == HEAD) break;
        }

        if (context.getRoot() == null) {
            insertElement(null, null, null, false, null);
        }
        if (context.getBodyBox() == null) {
            BoxElement bodyElement;
            bodyElement = (BoxElement) pushElement(context.getRoot(), BODY, null);
            context.setBodyBox(bodyElement);
            bodyNeedsRebuild = true;
        }
        while (!elementStack.isEmpty()) {
            currentTag = elementStack.peek().getTag().toString();
            implicitEnd = true;
            processCurrentToken();
        }
        cssProcessor.finishStyles();

    }


    /**
     * Returns the parent the new node should go under, or null when the token was handled here,
     * for example dropped or pushed back into the tokenizer. A non-null flag means a start tag,
     * endTag means an end tag, and text means character data.
     */
    @SuppressWarnings("StringEquality")
    private Element insertElement(Element e,
                                  TokenHandler tag, ElementFlags flag, boolean endTag, String text)
            throws IOException {
        AttributeList attrs = (tag == null) ? null : tag.attributes;
        // Without a root, or with an empty stack, a DOCUMENT element is pushed. For an explicit
        // document start tag it takes the tag's attributes, and null is returned because the
        // element already exists.
        if ((context.getRoot() == null && flag != DOCUMENT) || (e == null && flag == DOCUMENT) || elementStack.isEmpty()) {
            e = pushElement(null, DOCUMENT, flag == DOCUMENT ? attrs : null);
            context.setRoot((BoxElement) e);
            if (flag == DOCUMENT) return null;
        }

        // head-only content outside of the head opens it implicitly
        if ((flag != null && flag.isFormatting() && !inHead) || endTag) {
            if (headClosed) {
                // Once the head is closed, only LINK and NOSCRIPT are still placed, in the current
                // element; other head-only tags and end tags are dropped.
                if (flag == LINK || flag == NOSCRIPT) return e;
                else return null;
            } else {
                e = pushElement(e, HEAD, null);
                pushStack(elementStack);
                inHead = true;
            }
        }

        // body content inside the head closes the head and opens the body
        if ((flag != null && !inNoscript && !flag.isFormatting() && inHead)
                || (tag == null && e != null && e.getTag() == HEAD)) {
            // Everything down to and including the HEAD is closed, and the important stylesheets
            // are applied once. A BODY start returns so the caller creates the body box. Otherwise
            // an implicit body is pushed, and the token or text is fed back into the tokenizer to
            // be read again inside it.
            while (!elementStack.isEmpty()) {
                ElementFlags eFlag = elementStack.peek().getTag();
                currentTag = eFlag.toString();
                implicitEnd = true;
                processCurrentToken();
                if (eFlag == HEAD) break;
            }
            e = !elementStack.isEmpty() ? elementStack.peek() : null;
            if (!bodyStarted) {
                applyStyleSheets(false);
                bodyStarted = true;
            }
            if (flag == BODY) return e;
            e = pushElement(e, BODY, null);
            context.setBodyBox((BoxElement) e);
            bodyNeedsRebuild = true;
            inHead = false;
            headClosed = true;
            if (feedTokenizer(text, tag)) {
                return null;
            }
        }

        if (e == null && flag != DOCUMENT) {
            return null;
        }
        // Content directly under the root goes into the body. When no body exists one is created
        // implicitly and the token is fed back; '<' in fed-back text is escaped as &lt; so the
        // text is not read as markup the second time.
        if ((e != null && e.getTag() == DOCUMENT) && ((flag != HEAD && flag != BODY) && !endTag)) {
            if (context.getBodyBox() != null) {
                e = context.getBodyBox();
            } else {
                if (!bodyStarted) {
                    applyStyleSheets(false);
                    bodyStarted = true;
                }
                e = pushElement(e, BODY, null);
                context.setBodyBox((BoxElement) e);
                bodyNeedsRebuild = true;
                if (text != null && text.indexOf('<') >= 0) {
                    text = text.replaceAll("\\<", "&lt;");
                }
                feedTokenizer(text, tag);
                e = null;
            }
            inHead = false;
            headClosed = true;
        }
        return e;
    }

    /**
     * Pushes a synthesized element with its CSS state and no source attributes; the caller must
     * close it later so the CSS state gets popped.
     */
    private Element pushElement(Element e, ElementFlags flag, AttributeList attrs)
            throws IOException {
        cssProcessor.applyElement(flag, attrs);
        CssStyle s = buildStyle(flag, attrs, e);
        DocElement created = createElement(e, s, flag, context);
        elementStack.push(created);
        pushStack(elementStack);
        return created;
    }


    /**
     * Searches down the stack for FORM, SELECT or TEXTAREA and stops at the first element whose
     * tag isEmpty.
     */
    private boolean isInSelect() {
        boolean result = false;
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            ElementFlags eFlag = elementStack.get(i).getTag();
            if (eFlag == FORM || eFlag == SELECT || eFlag == TEXTAREA) return true;
            else if (eFlag.isEmpty()) break;
        }
        return result;
    }

    /**
     * Tags whose isEndTagAllowed() is true are never in scope. The search stops at a TABLE or TOC
     * (unless BODY is sought), at an isEmpty element when the flag is not isEmpty, at a nested
     * PSEUDO or BOOKMARK, at OPTGROUP or OPTION, and, for FONT, at a FORMATTING element.
     */
    @SuppressWarnings("StringEquality")
    private boolean isInScope(ElementFlags flag) {

        if (flag.isEndTagAllowed()) return false;
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            ElementFlags eFlag = elementStack.get(i).getTag();
            if (((eFlag == TABLE || eFlag == TOC) && flag != BODY)
                    || (eFlag.isEmpty() && !flag.isEmpty())
                    || (eFlag == PSEUDO && flag == PSEUDO)
                    || (eFlag == BOOKMARK && flag == BOOKMARK)
                    || (eFlag == OPTGROUP || eFlag == OPTION)) break;
            if (eFlag == flag)
                return true;
            else if (flag == FONT && eFlag == FORMATTING) break;
        }
        return false;
    }


    /**
     * Closes the nearest element with this tag together with everything above it, then reopens the
     * elements above it in their original order with their old styles. It fails, returning false,
     * when an isEmpty element is met first. For the stack [body, font, b, i] and FONT it closes i,
     * b and font and reopens b and then i under body; the reopened CSS states carry no attributes.
     */
    public boolean closeAndReopen(ElementFlags flag)
            throws IOException {
        ArrayList<Element> popped = new ArrayList<Element>();
        int pos = 0;
        for (pos = elementStack.size() - 1; pos >= 0; pos--) {
            Element poppedElement = elementStack.get(pos);
            ElementFlags eFlag = poppedElement.getTag();
            if (eFlag == flag) break;
            else if (eFlag.isEmpty()) {
                pos = -1;
                break;
            } else {
                popped.add(poppedElement);
            }
        }
        if (pos < 0) return false;
        Element newElement = null;
        // Runs size minus pos times, exactly the elements from the top through the matched one.
        for (int i = elementStack.size() - 1; !elementStack.isEmpty() && i >= pos; i--) {
            currentTag = elementStack.peek().getTag().toString();
            implicitEnd = true;
            processCurrentToken();
        }
        newElement = !elementStack.isEmpty() ? elementStack.peek() : null;
        for (int i = popped.size() - 1; i >= 0; i--) {
            Element p = (Element) popped.get(i);
            ElementFlags poppedFlag = p.getTag();
            cssProcessor.applyElement(poppedFlag, (Attributes) null);
            newElement = createElement(newElement, p.getStyle(), poppedFlag, context);
            elementStack.push(newElement);
            pushStack(elementStack);
        }
        return true;
    }

    /**
     * False for an empty stack and for an open TOC; otherwise follows the top tag's isBlock().
     */
    public boolean currentAllowsText() {
        Element e = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (e != null && e.getTag() == TOC)
            return false;
        return e != null ? e.getTag().isBlock() : false;
    }

    public boolean isInOpenToc() {
        if (tocTable == null) return false;
        Element e = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (e != null && e.getTag() == TOC)
            return true;
        return false;
    }

    /**
     * Whitespace-only text is ignored; chunks added here are marked atStart, so they are fed when
     * the body starts.
     */
    public void addPendingText(String text) {
        if (text == null || text.trim().length() == 0) return;
        if (pendingText == null) pendingText = new ArrayList<TextChunk>();
        pendingText.add(new TextChunk(text, true));
    }

    public String getCurrentTagName() {
        return currentTag;
    }

    public String getAttributeValue(String key) {
        if (currentAttributes == null) return null;
        return currentAttributes.getValue(key);
    }

    /**
     * Keyed by AttributeList.getKey; it holds the first list seen for each key for the lifetime of
     * the builder.
     */
    private HashMap attributeCache = new HashMap();

    private AttributeList internAttributes(AttributeList al) {
        if (al == null) return null;
        String key = al.getKey();
        AttributeList prev = (AttributeList) attributeCache.get(key);
        if (prev == null) {
            attributeCache.put(key, al);
            return al;
        }
        return prev;

    }

    /**
     * Invalid names are dropped silently; a null value adds an attribute without a value.
     */
    public void addAttribute(String attrName, String attrValue) {
        if (!isValidName(attrName)) return;
        if (currentAttributes == null) {
            currentAttributes = new AttributeList();
        }
        if (attrValue == null) {
            currentAttributes.add(new Attribute(attrName));
        } else {
            currentAttributes.add(new Attribute(attrName, attrValue));
        }
    }

    /**
     * Same rules as the two-argument form, with the enquote flag passed to the attribute.
     */
    public void addAttribute(String attrName, String attrValue, boolean enquote) {
        if (!isValidName(attrName)) return;
        if (currentAttributes == null) currentAttributes = new AttributeList();
        if (attrValue == null) currentAttributes.add(new Attribute(attrName));
        else {
            currentAttributes.add(new Attribute(attrName, attrValue, enquote));
        }
    }


    /**
     * Rejects names containing a quote, apostrophe, '>', '/', '=' or any character below '!', so
     * "data-x" passes and "a b" does not.
     */
    private boolean isValidName(String attrName) {
        for (int i = 0; i < attrName.length(); i++) {
            char c = attrName.charAt(i);
            if (c == '\'' || c == '"' || c == '>' || c == '/' || c == '=' || c < '!') {
                return false;
            }
        }
        return true;
    }

    /**
     * Places a custom tag's content as a CustomElement and returns whether the handler declares
     * the tag self-enclosed. Comments and scripts produce no element, and every other tag must
     * have a handler in customTags. Its style is computed between applyElement and popState, so no
     * CSS state stays pushed. An IOException from placing the element is printed and the current
     * element is used.
     */
    @SuppressWarnings("StringEquality")
    public boolean handleEmbedded(String tag, String embeddedData)
            throws IOException {

        currentAttributes = internAttributes(currentAttributes);
        TokenHandler h = new TokenHandler(tag, currentAttributes, null);
        ElementFlags flag = h.tag;
        boolean selfEnclosed = customTags.get(tag) == null ? false : customTags.get(tag).isEmptyTag();

        if (!"comment".equals(tag) && !"script".equals(tag)) {
            ContainerElement newContainer = null;
            ContainerElement e = !elementStack.isEmpty() ? (ContainerElement) elementStack.peek() : null;
            try {
                newContainer = (ContainerElement) insertElement(e, h, flag, false, null);
                if (newContainer != null) e = newContainer;
                else if (e == null) {
                    e = !elementStack.isEmpty() ? (ContainerElement) elementStack.peek() : null;
                }

            } catch (IOException ie) {
                ie.printStackTrace();
            }
            cssProcessor.applyElement(h.tag, h.attributes);
            CssStyle s = buildStyle(flag, h.attributes, e);
            cssProcessor.popState();
            new CustomElement(e, s, flag, customTags.get(tag).getInstance(embeddedData, fontCache), context);
        }
        currentAttributes = null;
        return selfEnclosed;
    }

    /**
     * Parses a style block only when a STYLE start is pending and no in-body restart has happened
     * yet. Each block is numbered for its source id and error messages. A block over 64000
     * characters containing a fixed marker text is skipped. When the block gives the root element
     * inline styles, or appears outside the head, an in-body restart is requested, but only if
     * metaCharsetCheck is on.
     */
    public void processStyleBlock(String data)
            throws IOException {
        boolean nocss = false;
        if (!bodyStyleRestarted && pendingToken != null) {
            StyleToken styleToken = new StyleToken(data, currentAttributes);
            String styleData = styleToken.content;
            currentAttributes = null;
            cssProcessor.setBaseUrl(baseUrl);
            styleSectionCount++;
            if (styleData != null) {
                if (styleData.length() > 64000 && styleData.indexOf("inserted by AdBlock") > 0) {
                    log2(32, "(obviously) ad block styles ignored");
                } else {
                    String media = pendingToken.getAttribute("media");
                    Set mediaSet = cssProcessor.parseMedia(media);
                    try {
                        cssProcessor.parseStylesheet(styleData, baseUrl, mediaSet, ":" + styleSectionCount, context.getWidthLimit() == 0 ? 800 : context.getWidthLimit());
                        if (!inBodyStyleRestart && !bodyStyleRestarted) {
                            // Applying and popping a DOCUMENT state probes whether the new rules
                            // now style the root.
                            cssProcessor.applyElement(DOCUMENT, new AttributeList());
                            Map rootMap = cssProcessor.getInlineStyles("");
                            cssProcessor.popState();
                            if (rootMap != null && !rootMap.isEmpty()) {
                                nocss = true;
                            }
                        }
                        if (mode > 0) {
                            Iterator ei = cssProcessor.getErrors();
                            if (ei != null && ei.hasNext()) {
                                log2(8, "inline CSS parsing errors (<style> section #" + styleSectionCount + ")");
                                while (ei.hasNext()) {
                                    CssError cse = (CssError) ei.next();
                                    log(8, fontCache.fileCache.logTarget, Constants.LogLevel.STRICT, cse.formatError(styleData));
                                }
                            }
                        }
                    } catch (IOException | CssException cse) {
                        log2(8, "processing " + baseUrl + " (<style> section #" + styleSectionCount + ")");
                        log(8, fontCache.fileCache.logTarget, Constants.LogLevel.NORMAL, cse.getMessage());
                    }
                }
            }
        }
        // a style outside the head (or one with root rules) forces a reparse
        if (!bodyStyleRestarted && (!inHead || nocss)) {
            if (metaCharsetCheck) inBodyStyleRestart = true;
        }
    }


    /**
     * Starts from the CSS defaults and copies the source attributes into a map. class is skipped,
     * and style values are joined with ';', so "color:red" and "margin:0" give
     * "color:red;margin:0"; the style attribute itself is kept only for SPAN. Null values become
     * "undefined" so older declarations are overridden, and value attributes get variable
     * substitution. The inline style is merged last and the display value is then normalized.
     */
    @SuppressWarnings("NestedIfDepth")
    private CssStyle buildStyle(ElementFlags flag, AttributeList attrs, Element parent)
            throws IOException {
        String style = null;
        CssStyle defaults = new CssStyle();
        try {
            defaults.setAttributes(cssProcessor.getDefaults());
            Map<String, String> compact = new HashMap<String, String>(attrs == null ? 0 : attrs.getLength());
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String namespace = attrs.getQName(i);
                    String value = attrs.getValue(i);
                    if (value != null) {
                        if (!namespace.equals("id")) {
                            if (namespace.equals("class")) {
                                continue;
                            }
                            if (namespace.equals("style")) {
                                if (style != null) {
                                    if (!style.endsWith(";")) style += ";";
                                    style += value.trim();
                                } else {
                                    style = value.trim();
                                }
                                if (flag == SPAN) {
                                    compact.put(attrs.getQName(i), value);  // style included into span
                                }
                                continue;
                            }
                            if (namespace.equals(NAME_ATTR)) {
                            }
                        }
                    } else {
                        value = "undefined";
                        // "undefined" - is a some thing that can not be applied,
                        // this is to override some old CSS declaration
                    }
                    if (namespace.equals("value")) { // decodes $[variables] in value only
                        compact.put(attrs.getQName(i), substituteVariables(value));
                    } else {
                        compact.put(attrs.getQName(i), value);
                    }
                }
                cssProcessor.applyAttributes(flag, compact);
            } else if (flag == TH) {
                cssProcessor.applyAttributes(flag, (Map) null);
            }
            defaults.setAttributes(compact);
            defaults.mergeStyles(cssProcessor.getInlineStyles(style));
        } catch (CssException nc) {
            ;
        }
        CssDisplay v = defaults.getDisplay();
        if (v != null) defaults.putStyle("display", v);
        CssDisplay fl = defaults.getCssName("float");
        CssDisplay vis = defaults.getCssName("visibility");
        CssDisplay parentDisplay = parent == null ? null : parent.getStyle().getDisplay();

        // A collapsed visibility is stored as hidden plus a visibility-extra collapse marker.
        if (vis == CssDisplay.COLLAPSE) {
            v = CssDisplay.HIDDEN;
            defaults.putStyle("visibility", v);
            defaults.putStyle("visibility-extra", CssDisplay.COLLAPSE);
        }

        // With an undefined display a TABLE becomes inline-table, and tags whose isEmpty() is true
        // lose their display and vertical margins and paddings.
        if (v == CssDisplay.UNDEFINED) {

            if (flag == TABLE) {
                v = CssDisplay.INLINE_TABLE;
                defaults.putStyle("display", v);
            } else if (flag.isEmpty()) {
                defaults.removeStyle("display");
                defaults.removeStyle("margin-bottom");
                defaults.removeStyle("margin-top");
                defaults.removeStyle("padding-bottom");
                defaults.removeStyle("padding-top");
            }
        } else if (v != null && v.toString().indexOf("inline") >= 0 && !isDisplayKnown(v)) {
            defaults.putStyle("display", v = CssDisplay.INLINE_BLOCK); // make it explicitly inline-block
        } else if (!isDisplayKnown(v)) {
            if (v != CssDisplay.NONE) {
                defaults.putStyle("display", v = CssDisplay.BLOCK);
            }
        }
        // Inside a flex container a table becomes inline-table, a block becomes inline-block, and
        // a flex becomes inline-flex.
        if (parentDisplay == CssDisplay.INLINE_FLEX || parentDisplay == CssDisplay.FLEX) {
            if (flag == TABLE) {
                v = CssDisplay.INLINE_TABLE;
                defaults.putStyle("display", v);
            } else if (v == CssDisplay.BLOCK) {
                defaults.putStyle("display", v = CssDisplay.INLINE_BLOCK);
            } else if (v == CssDisplay.FLEX) {
                defaults.putStyle("display", v = CssDisplay.INLINE_FLEX);
            }
        }

        // A floated element with display null, undefined, inline-block or inline-flex becomes
        // block, except IMG; an inline-table becomes table, and other displays are kept.
        if (fl == CssDisplay.FLOAT_LEFT ||
                fl == CssDisplay.FLOAT_RIGHT ||
                fl == CssDisplay.FLOAT_NONE ||
                fl == CssDisplay.FLOAT_CENTER
        ) {

            if (v != null && v != CssDisplay.UNDEFINED && v != CssDisplay.INLINE_BLOCK && v != CssDisplay.INLINE_FLEX) {
                if (v == CssDisplay.INLINE_TABLE) {
                    defaults.putStyle("display", CssDisplay.TABLE);
                }
            } else {
                if (flag == IMG) {
                    ;
                } else {
                    defaults.putStyle("display", CssDisplay.BLOCK);
                }
            }
        }
        return context.internStyle(defaults);
    }

    /**
     * Null and UNDEFINED count as known, so they are not rewritten by buildStyle.
     */
    private boolean isDisplayKnown(CssDisplay d) {
        if (null == d || d == CssDisplay.UNDEFINED || d == CssDisplay.BLOCK || d == CssDisplay.FLEX
                || d == CssDisplay.TABLE || d == CssDisplay.TABLE_ROW || d == CssDisplay.TABLE_COLUMN
                || d == CssDisplay.TABLE_COLUMN_GROUP || d == CssDisplay.TABLE_CAPTION
                || d == CssDisplay.TABLE_ROW_GROUP || d == CssDisplay.TABLE_HEADER_GROUP
                || d == CssDisplay.TABLE_FOOTER_GROUP || d == CssDisplay.TABLE_CELL
                || d == CssDisplay.CONTENTS || d == CssDisplay.INLINE_BLOCK
                || d == CssDisplay.INLINE_FLEX || d == CssDisplay.INLINE_TABLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses each source whose important flag differs from the argument, stopping at the first
     * null slot. Inline sources get a URL of "addStyle[i]" resolved against the base, plus a ":i"
     * id; external ones are read through the file cache and skipped when unreadable. Parse
     * failures are logged and do not stop the loop.
     */
    private void applyStyleSheets(boolean important) throws IOException {
        fileCache.testTermination();
        if (styleSources == null) {
            return;
        }
        for (int i = 0; i < styleSources.length; i++) {
            StyleSource source = styleSources[i];
            if (source == null) {
                break;
            }
            if (source.important == important) {
                continue;
            }
            URL ss = baseUrl;
            try {
                ss = new URL(baseUrl, "addStyle[" + i + "]");
            } catch (MalformedURLException ignore) {
            }
            boolean external = false;

            String cssText;
            if (source.isExternal()) {
                ss = source.sourceUrl;
                external = true;
                byte[] sbyte = fileCache.getBytes(ss.toString(), false);
                if (sbyte == null) continue;
                cssText = new String(sbyte);
            } else {
                cssText = source.cssText;
            }
            try {
                cssProcessor.parseStylesheet(cssText, ss, null, external ? null : ":" + i, context.getWidthLimit() == 0 ? 800 : context.getWidthLimit());
            } catch (Throwable t) {
                log2(8, "processing " + ss.toString());
                log(8, fontCache.fileCache.logTarget, Constants.LogLevel.NORMAL, t.getMessage());
            }
        }
    }

    /**
     * The non-important sources are parsed here at once; the important ones wait for the body to
     * start, so they come after the document's head styles.
     */
    public void setStyleSources(StyleSource styleSources[]) throws IOException {
        this.styleSources = styleSources;
        applyStyleSheets(true);
    }

    /**
     * The context is updated too; restart copies the field into its new context.
     */
    public void setResourceLoader(ElementUtils resourceLoader) {
        this.resourceLoader = resourceLoader;
        context.setResourceLoader(resourceLoader);
    }

    public void setDebugMode(boolean flag) {
        debugMode = flag;
    }

    /**
     * Overwrites the context's base page with the pageBase field, which only setPageBase assigns.
     */
    public DocumentContext getState() {
        context.setBasePage(pageBase); // update at the end
        return context;
    }

    /**
     * Returns true when any of left, top, right or bottom is unset, and false only when all four
     * are set.
     */
    public boolean hasPositionOffset(CssStyle style) throws IOException {
        if (!style.getLength("left").isSet()) return true;
        if (!style.getLength("top").isSet()) return true;
        if (!style.getLength("right").isSet()) return true;
        if (!style.getLength("bottom").isSet()) return true;
        return false;
    }

    /**
     * Chooses the element class, with display checks before tag checks. HEAD always gives a block
     * box, and the first one is kept as headBox. Head-only tags and display none give a hidden
     * box, and the first BODY gives the body box. The first style seen before the context has
     * started sets the context's render attributes. With async loading on, background images and
     * image sources are requested early, which assumes style is non-null.
     */
    @SuppressWarnings("StringEquality")
    public DocElement createElement(Element parent, CssStyle style, ElementFlags flag, DocumentContext docContext)
            throws IOException {
        Object display = null;
        if (style != null) {
            display = style.getStyleValue("display");
            if (!docContext.isStarted())
                docContext.setAttributes(style.getRenderAttributes());
        }
        if (fontCache.fileCache.supportsAsync()) { // start async download
            AttributeValue pkey = style.getCssValue("background-image");
            if (pkey != null && pkey != CssDisplay.NONE) {
                fontCache.fileCache.getItem(pkey.toString());
            }
        }

        // A missing display is derived. A positioned style gives block when hasPositionOffset is
        // true and undefined otherwise; absolute positioning, a flex-basis or a positive
        // horizontal margin gives inline-block; anything else is undefined.
        if (display == null) {
            if (style != null && style.isPositioned()) {
                if (hasPositionOffset(style)) {
                    display = CssDisplay.BLOCK;
                } else {
                    display = CssDisplay.UNDEFINED;
                }
            } else if (style != null && (style.isAbsolutelyPositioned() || (style.getCssValue("flex-basis") != null) ||
                    style.getInt("margin-left", 0) > 0 || style.getInt("margin-right", 0) > 0)) {
                display = CssDisplay.INLINE_BLOCK;
            } else {
                display = CssDisplay.UNDEFINED;
            }
        }

        if (flag == HEAD) {
            BoxElement boxElement = new BoxElement((ContainerElement) parent, style, flag, CssDisplay.BLOCK, docContext);
            if (headBox == null) {
                headBox = boxElement;
            }
            return boxElement;

        } else if (!flag.isFormatting() && display != CssDisplay.NONE) {
            if (flag == BODY && context.getBodyBox() == null) {
                BoxElement boxElement = new BoxElement((ContainerElement) parent, style, flag, CssDisplay.BLOCK, docContext);
                context.setBodyBox(boxElement);
                return boxElement;
            }
            CssDisplay cssDisplay;
            if (display instanceof CssDisplay) {
                cssDisplay = (CssDisplay) display;
            } else {
                // A display value that is not a CssDisplay is logged and converted from its string
                // form.
                log(16, fontCache.fileCache.logTarget, Constants.LogLevel.STRICT, "invalid state: tag "
                        + flag + " defines invalid 'display' property");
                cssDisplay = CssDisplay.fromString(display.toString());
            }

            if (cssDisplay == CssDisplay.CONTENTS) {
                return new BoxElement((ContainerElement) parent, style, flag, cssDisplay, docContext);
            } else if (cssDisplay == CssDisplay.TABLE ||
                    cssDisplay == CssDisplay.INLINE_TABLE ||
                    (cssDisplay == CssDisplay.UNDEFINED && flag == TABLE)) {
                return new TableElement((ContainerElement) parent, style, flag, cssDisplay, docContext, legacyMode);
            } else if (cssDisplay == CssDisplay.TABLE_ROW ||
                    (flag == TR && parent != null && (parent.getTag() == TABLE || parent.getTag() == THEAD
                            || parent.getTag() == TBODY || parent.getTag() == TFOOT))) {
                return new PageBreakContainer((ContainerElement) parent, style, flag, CssDisplay.TABLE_ROW, docContext, legacyMode);
            } else if (cssDisplay == CssDisplay.TABLE_CELL || (flag == TD || flag == TH) &&
                    parent != null && parent.getTag() == TR) {
                return new TableCell((ContainerElement) parent, style, flag, CssDisplay.TABLE_CELL, docContext, legacyMode);
            } else if (cssDisplay == CssDisplay.TABLE_COLUMN) {
                return new InlineTextElement((ContainerElement) parent, style, flag, cssDisplay, docContext);
            } else if (cssDisplay == CssDisplay.TABLE_COLUMN_GROUP) {
                return new SpanElement((ContainerElement) parent, style, flag, cssDisplay, docContext, legacyMode);
            } else if (cssDisplay == CssDisplay.TABLE_ROW_GROUP ||
                    cssDisplay == CssDisplay.TABLE_HEADER_GROUP ||
                    cssDisplay == CssDisplay.TABLE_FOOTER_GROUP ||
                    (parent instanceof TableElement && (flag == THEAD || flag == THEAD || flag == THEAD))) {
                return new TableGroupElement((ContainerElement) parent, style, flag, cssDisplay, docContext, legacyMode);
            } else if (cssDisplay == CssDisplay.TABLE_CAPTION) {
                return new FlexElement((ContainerElement) parent, style, flag, cssDisplay, docContext, legacyMode);
            } else if (flag == IFRAME) {
                return new FrameElement((ContainerElement) parent, style, flag, docContext);
            } else if (flag == IMG) {
                if (fontCache.fileCache.supportsAsync()) { // start async download here
                    AttributeValue pkey = style.getCssValue("src");
                    if (pkey != null && pkey != CssDisplay.NONE) {
                        fontCache.fileCache.getItem(pkey.toString());
                    }
                }
                return new ImageElement((ContainerElement) parent, style, flag, docContext);
            } else if (flag == INPUT) {
                return new InputElement((ContainerElement) parent, style, flag, docContext);
            } else if (flag == BUTTON) {
                return new InputElement2((ContainerElement) parent, style, flag, docContext);
            } else if (flag == LABEL) {
                return new OptionElement((ContainerElement) parent, style, flag, docContext);
            } else if (flag == FORM_FIELD) {
                return new FormElement((ContainerElement) parent, style, flag, docContext);
            } else if (flag == BR) {
                return new LineBreakNode((ContainerElement) parent, style, docContext);
            } else if (flag == WBR) {
                return new WordBreakElement((ContainerElement) parent, style, docContext);
            }
            if (flag == FOOTNOTE || flag == ENDNOTE) {
                return new WrapperElement((ContainerElement) parent, style, flag, docContext);
            }
            if (flag == FOOTNOTE_BODY || flag == ENDNOTE_BODY) {
                return new ReturnElement((ContainerElement) parent, style, flag, docContext);
            }

            if (flag == EMPTY) {
                return new EmptyElement((ContainerElement) parent, style, docContext);
            }
            // The root element keeps the DOCUMENT tag, while a document element created under a
            // parent is tagged FORMATTING.
            if (flag == DOCUMENT) {
                if (parent != null) {
                    return new BoxElement((ContainerElement) parent, style, FORMATTING, cssDisplay, docContext);
                } else {
                    return new BoxElement((ContainerElement) parent, style, flag, cssDisplay, docContext);
                }
            }

            // An undefined display gives an inline LinkNode, except inside a flex or inline-flex
            // parent, where it becomes an inline-block box; this path needs a non-null parent.
            if (cssDisplay == CssDisplay.UNDEFINED) {
                if (parent.getCss() != CssDisplay.FLEX && parent.getCss() != CssDisplay.INLINE_FLEX) {
                    return new LinkNode((ContainerElement) parent, style, flag, docContext);
                }
                return new BoxElement((ContainerElement) parent, style, flag, CssDisplay.INLINE_BLOCK, docContext);
            } else {
                return new BoxElement((ContainerElement) parent, style, flag, cssDisplay, docContext);
            }
        } else {
            return new BoxElement((ContainerElement) parent, style, flag, CssDisplay.NONE, docContext);
        }
    }

    /**
     * The tokenizer passed here should be the one that calls this builder, because generated input
     * is pushed back into it.
     */
    public void setTokenizer(HtmlTokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

    @Override
    public String toString() {
        return elementStack.toString();
    }

    /**
     * Stored for getState, which copies it into the context.
     */
    public void setPageBase(int pageBase) {
        this.pageBase = pageBase;
    }
}
