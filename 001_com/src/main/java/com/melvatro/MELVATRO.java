/*
 * Converts one HTML document into PDF, RTF, DOCX or raster images. Callers configure an instance
 * through setters that store options and append a line to an internal log. They then call readHTML
 * once, which builds the font and resource caches, tokenizes the input (restarting the parse when
 * the tokenizer reports an encoding switch or an in-body style) and keeps the resulting document.
 * A write or render method then passes that document, with the stored page sizes, margins and
 * metadata, to a format-specific renderer. It records page breaks, totals and the root box for
 * dump and getLastRenderInfo. Many setters throw once the document exists, so configuration must
 * come before readHTML.
 */
package com.melvatro;

import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.HtmlDocumentHandler;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.to.BaseRenderer;
import com.melvatro.html.doc.render.to.DocxRenderer;
import com.melvatro.html.doc.render.to.ImageRenderer;
import com.melvatro.html.doc.render.to.LayoutResult;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.render.to.RtfRenderer;
import com.melvatro.html.parser.HtmlTokenizer;
import com.melvatro.util.Base;
import com.melvatro.util.CharMapping;
import com.melvatro.util.HtmlInjection;
import com.melvatro.util.ImageEncoder;
import com.melvatro.util.Licensing;
import com.melvatro.util.ProgressReporter;
import com.melvatro.util.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance handles one document: parseDocument sets the document field once, after which
 * readHTML and the setters meant for before it throw InvokeException. The log StringBuilder
 * gathers every configuration call and is handed to the PDF renderer as debug info.
 */
public class MELVATRO {
    /**
     * Name of the font properties file that two useTTF variants look for and ask FontCache to
     * generate when absent.
     */
    private static final String fontPropertiesFileName = "pd4fonts.properties";
    /**
     * System property read for the log and when readHTML is given the encoding name default.
     */
    private static final String fileEncodingProperty = "file.encoding";
    private static final int maxAdditionalStyles = 40;
    /**
     * File the constructors look for in the working directory, when given an empty license string,
     * before falling back to the java: location.
     */
    private static final String licenseFileName = "melvatro.lic";
    private InputStream inputStream;
    private OutputStream outputStream;
    private URL baseUrl;
    /**
     * Set only by readHTML(URL); when its first entry is non-null, parseDocument loads the
     * document through the file cache instead of using inputStream.
     */
    private URL[] urls;
    /**
     * Layout width in pixels; -1 until setHtmlWidth or computeHtmlWidth assigns it, and the
     * writers may replace it when adjustHtmlWidth is on.
     */
    private int htmlWidth;
    private boolean adjustHtmlWidth;
    /**
     * Stored as a short, so fitPageVertically wraps values outside the short range when it casts
     * them.
     */
    private short fitPageVerticallyValue;
    private String authorName;
    private String documentTitle;
    private ArrayList<HtmlInjection> injectedHtml;
    /**
     * Page sizes keyed by scope string; 1+ is the key used when no scope is given, and sizes the
     * file cache collected from CSS are merged in after parsing.
     */
    private HashMap<String, PageSize> pageSizes;
    private HashMap<String, PageMargins> pageMargins;
    private String permissions;
    /**
     * Applied to output only when permissionsSet is true, which setPermissions sets even for a
     * null password.
     */
    private int permissionFlags;
    private boolean permissionsSet;
    private Map<String, String> documentActionHandlers;
    private boolean generateForms;
    private String formsOptions;
    private String formsExtra;
    private StringBuilder log;
    private short logLevel;
    private boolean noDefaultStyle;
    private String htmlEncoding;
    private boolean bookmarksFromHeadings;
    private boolean bookmarksFromAnchors;
    private boolean hyperlinksDisabled;
    /**
     * True once a caller named an explicit encoding; together with a non-null htmlEncoding it
     * makes the tokenizer treat the encoding as fixed.
     */
    private boolean htmlEncodingOverridden;
    /**
     * Forty slots filled front to back by addStyle, where null marks a free slot.
     */
    private HtmlDocumentHandler.StyleSource[] additionalStyles;
    /**
     * Holds only keys accepted by setParam and goes back to null whenever it ends up empty.
     */
    private Properties params;
    private Map<String, String> dynamicData;
    private HashMap<String, String> metadata;
    private HashMap<String, String> cookies;
    private String outputRange;
    private int totalPages;
    private int documentHeight;
    private int rightEdgePx;
    /**
     * Collects license and format notices from this class and is passed into every renderer's
     * constructor; getLastRenderInfo returns it as an array.
     */
    private Vector<StatusMessage> statusMessages;
    /**
     * Null until parseDocument finishes; once set, it marks readHTML as done and blocks the
     * setters that must run before it.
     */
    private DocumentState document;
    private RenderBox2 renderBox;
    /**
     * Positions of page breaks from the latest successful render, appended to dump output.
     */
    private ArrayList<Integer> pageBreaks;
    private boolean sharedState;
    private Object servletRequest;
    private Object servletResponse;
    private List<String> resourceProviders;
    private Map<String, CustomTag> customTags;
    private int initialPageNumber;
    /**
     * Font locations gathered by useTTF; they are read only when parseDocument builds a new
     * FontCache, so they have no effect on a cache supplied through setCache.
     */
    private Vector<String> fontPaths;
    private boolean embedFonts;
    private boolean embedFontsAll;
    private String sessionId;
    private int multicolumnCount;
    private float multicolumnWidth;
    private PdfDocument mergeDocument;
    private int mergeFromPage;
    private int mergeToPage;
    private boolean mergeKeepNumbering;
    private ProgressListener progressListener;
    private ProgressReporter progressReporter;
    private boolean omitDefaultStyle;
    /**
     * This field and imageFileName are set only while renderAsImages(File, String, String) runs,
     * so that the image renderer writes files, and are cleared afterwards.
     */
    private File imagesDirectory;
    private String imageFileName;
    private Licensing.LicenseKey licenseInfo;
    private boolean kerningEnabled;
    private boolean ligaturesEnabled;
    private Map renderingHints;
    /**
     * Built by parseDocument unless setCache supplied one; terminate clears it, and getCache
     * exposes it so another instance can reuse it.
     */
    private FontCache fontCache;
    private String proxy;
    private String basicAuth;
    /**
     * Last renderer used by a write method; getLastRenderInfo reads its root box for the right
     * edge.
     */
    private BaseRenderer renderer;
    /**
     * Set by terminate and checked by testTermination between parsing steps; parseDocument resets
     * it to false on entry, so a terminate issued before readHTML does not stop the parse.
     */
    private boolean terminated;
    private int asyncLoaderThreads;
    private boolean protectPhysicalUnits;

    /**
     * An empty license string makes the main constructor look for the license file, and level 0
     * keeps logMessage silent for every positive level.
     */
    public MELVATRO() {
        this("", 0);
    }

    public MELVATRO(int level) {
        this("", level);
    }

    public MELVATRO(String value) {
        this(value, 0);
    }

    /**
     * Sets defaults (encoding ISO8859_1, one column, page numbering from 1, fonts embedded) and
     * writes version, JDK, OS and file encoding to the log, then resolves the license. A non-empty
     * value goes straight to applyLicense. Null is only logged and leaves licenseInfo null, which
     * isDemoMode treats as demo. An empty string tries the license file in the working directory
     * as a file: location, or else the java: location.
     */
    public MELVATRO(String value, int level) {
        this.log = new StringBuilder();
        this.htmlWidth = -1;
        this.htmlEncoding = "ISO8859_1";
        this.additionalStyles = new HtmlDocumentHandler.StyleSource[40];
        this.initialPageNumber = 1;
        this.multicolumnCount = 1;
        this.multicolumnWidth = 0.0f;

        this.logLevel = (short) level;
        this.log.append("Version: " + getVersion() + "\n");
        this.log.append("JDK version: " + System.getProperty("java.version") + "\n");
        this.log.append("OS version: " + System.getProperty("os.name") + " ");
        this.log.append(System.getProperty("os.version") + "\n");
        this.statusMessages = new Vector<>();

        // Reading a system property can throw a SecurityException under a security manager; the
        // encoding line is then left out of the log.
        try {
            this.log.append("file encoding: " + System.getProperty(fileEncodingProperty) + "\n");
        } catch (Throwable ignored) {
        }

        if (value != null && value.length() > 0) {
            applyLicense(value);
        } else if (null == value) {
            this.log.append("'null' license in API call\n");
        } else {
            if (new File(licenseFileName).exists()) {
                applyLicense("file:melvatro.lic");
            } else {
                applyLicense("java:melvatro.lic");
            }
        }
        this.embedFonts = true;
    }

    /**
     * First parses value as license text. If that fails, value is treated as a location: a
     * temporary FileCache rooted at the base URL, or at the current directory when none is set,
     * fetches the bytes, which are then parsed again. A ForcedTerminationException during the
     * fetch leaves the invalid key in place. Returns whether the final key is valid.
     */
    public final boolean applyLicense(String value) {
        this.licenseInfo = new Licensing.LicenseKey(value);
        if (this.licenseInfo.invalid) {
            // Passes 0 as the thread count that parseDocument otherwise takes from
            // asyncResourceLoader.
            FileCache fileCache = new FileCache(this, this.baseUrl == null ? "file:." : this.baseUrl.toString(), this.resourceProviders, this.servletRequest, this.servletResponse, this.params, 0, this.logLevel);
            try {
                logMessage(256, "given license bytes are not a valid license; trying to interpret them as a .lic file location...");
                byte[] bytes = fileCache.getBytes(value, false);
                if (bytes != null && bytes.length > 0) {
                    this.licenseInfo = new Licensing.LicenseKey(new String(bytes));
                }
            } catch (ForcedTerminationException e) {
            }
        }
        if (this.licenseInfo.invalid) {
            // Only the first 25 characters of the value reach the log; Math.min keeps a shorter
            // value whole, so a 10-character value is shown in full.
            String message = value != null ? "supplied license '" + value.substring(0, Math.min(value.length(), 25)) + "...' is invalid\n" : "'null' license supplied\n";
            logMessage(8, message);
            this.log.append(message);
        } else {
            String message2 = "supplied license '" + value.substring(0, Math.min(value.length(), 25)) + "...': v=" + this.licenseInfo.licenseVersion() + ", i=" + this.licenseInfo.allowsImages() + ", p=" + this.licenseInfo.isPurchased() + ", pa=" + this.licenseInfo.allowsPdfA() + ", pb=" + this.licenseInfo.allowsPdfB() + ", pr=" + this.licenseInfo.isPro() + ", rt=" + this.licenseInfo.allowsRtf() + "\n";
            this.log.append(message2);
            logMessage(32, message2);
        }
        return !this.licenseInfo.invalid;
    }

    /**
     * Demo mode holds when no key was built (a null license passed to the constructor) or the key
     * is invalid; parseDocument applies the same test to choose the strongest watermark.
     */
    public final boolean isDemoMode() {
        return this.licenseInfo == null || this.licenseInfo.invalid;
    }

    public final boolean isPro() {
        return this.licenseInfo != null && this.licenseInfo.isPro();
    }

    /**
     * A VERSION ending in the 8-character suffix SNAPSHOT has that suffix replaced by BUILD_STAMP;
     * any other VERSION is returned as is.
     */
    public static String getVersion() {
        if (Licensing.LicenseKey.VERSION.endsWith("SNAPSHOT")) {
            return Licensing.LicenseKey.VERSION.substring(0, Licensing.LicenseKey.VERSION.length() - 8) + Licensing.LicenseKey.BUILD_STAMP;
        }
        return Licensing.LicenseKey.VERSION;
    }

    /**
     * Parses BUILD_STAMP in yyyyMMdd-HHmm form with GMT appended as the zone; a stamp that does
     * not fit the pattern yields null instead of an exception.
     */
    public static Date getVersionBuildDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmm z");
        try {
            return simpleDateFormat.parse(Licensing.LicenseKey.BUILD_STAMP + " GMT");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only stores the document and page range that writePDF uses later. For non-Pro licenses it
     * adds a status message and, with logging on, prints a console warning, but the values are
     * still stored. A negative toPage is read by writePDF as the last page of mergingPdf.
     */
    public void merge(PdfDocument mergingPdf, int fromPage, int toPage, boolean keepPageNumering) {
        if (!isPro()) {
            this.statusMessages.add(StatusMessage.getMessage(6, null));
            if (this.logLevel > 0) {
                System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
            }
        }
        this.mergeDocument = mergingPdf;
        this.mergeFromPage = fromPage;
        this.mergeToPage = toPage;
        this.mergeKeepNumbering = keepPageNumering;
    }

    /**
     * Sets the flag that makes the next testTermination call throw and empties the font cache if
     * one exists; work stops only when code reaches its next check.
     */
    public void terminate() {
        this.terminated = true;
        if (this.fontCache != null) {
            this.fontCache.clearCache();
        }
    }

    /**
     * Passes a null encoding, so htmlEncoding becomes null and the encoding is left for the
     * tokenizer to detect; with no base URL, resources resolve against the current directory.
     */
    public void readHTML(InputStream inputStream) throws InvokeException, IOException {
        readHTML(inputStream, null, null);
    }

    /**
     * Uses the special name default, which selects the JVM file.encoding property.
     */
    public void readHTML(InputStream inputStream, URL base) throws InvokeException, IOException {
        readHTML(inputStream, base, "default");
    }

    /**
     * Rejects a null stream and then resolves the encoding. The name default takes the platform
     * file.encoding, or ISO8859_1 if it cannot be read. Any other non-null name is marked
     * overridden, and null leaves detection on. Parse restarts later call reset on this stream.
     */
    public void readHTML(InputStream inputStream, URL base, String encoding) throws InvokeException, IOException {
        if (inputStream == null) {
            throw new InvokeException("input stream reader is null");
        }
        this.inputStream = inputStream;
        // The name comparison ignores case, so DEFAULT also selects the platform encoding.
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                this.htmlEncoding = System.getProperty(fileEncodingProperty, "ISO8859_1");
            } catch (Throwable ignored) {
                this.htmlEncoding = "ISO8859_1";
            }
        } else {
            this.htmlEncoding = encoding;
            if (encoding != null) {
                this.htmlEncodingOverridden = true;
            }
        }
        this.baseUrl = base;
        parseDocument();
    }

    /**
     * A null encoding keeps htmlEncoding null, and parseDocument then takes the encoding reported
     * by the cached item.
     */
    public void readHTML(URL url) throws InvokeException, IOException {
        readHTML(url, null);
    }

    public void readHTML(URL url, String encoding) throws MalformedURLException, InvokeException, IOException {
        if (url == null) {
            throw new InvokeException("URL is null");
        }
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                this.htmlEncoding = System.getProperty(fileEncodingProperty, "ISO8859_1");
            } catch (Throwable ignored) {
                this.htmlEncoding = "ISO8859_1";
            }
        } else {
            this.htmlEncoding = encoding;
            if (encoding != null) {
                this.htmlEncodingOverridden = true;
            }
        }
        // The URL also becomes the base URL, so relative references resolve against the document's
        // own location until the cached item reports another source URL.
        this.urls = new URL[1];
        this.urls[0] = url;
        this.baseUrl = url;
        parseDocument();
    }

    public void setLogLevel(int newLevel) {
        this.logLevel = (short) newLevel;
    }

    /**
     * Registers a font location for the FontCache that parseDocument builds. http:, https: and
     * java: locations are accepted without checks. A file: URL or a plain path must exist, or
     * FileNotFoundException is thrown; a malformed file: URL also ends that way. A null or blank
     * path is only logged. Non-Pro licenses get a log warning, but the path is still added.
     */
    public void useTTF(String path) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
            return;
        }
        if (this.logLevel > 0 && !isPro()) {
            logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
        }
        // Prefix checks use the lower-cased copy, so FILE: or Http: also match, while the path as
        // given is what gets stored.
        String lowerCase = path.toLowerCase();
        if (!lowerCase.startsWith("http:") && !lowerCase.startsWith("https:") && !lowerCase.startsWith("java:")) {
            if (lowerCase.startsWith("file:")) {
                try {
                    URL url = new URL(path);
                    if (!new File(url.getPath()).exists()) {
                        throw new FileNotFoundException(url.getPath() + " not found");
                    }
                } catch (MalformedURLException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
            } else {
                File file = new File(path);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getAbsolutePath() + " not found");
                }
            }
        }
        this.log.append("ttf: " + path + "\n");
        if (this.fontPaths == null) {
            this.fontPaths = new Vector<>();
        }
        this.fontPaths.addElement(path);
    }

    /**
     * Same checks as useTTF(String). In addition, when generatePropertiesFile is true and the
     * existing path is a directory without the font properties file, FontCache writes one into
     * that directory. An IOException from that step is rethrown as FileNotFoundException with the
     * same message.
     */
    public void useTTF(String path, boolean generatePropertiesFile) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
            return;
        }
        if (this.logLevel > 0 && !isPro()) {
            logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
        }
        String lowerCase = path.toLowerCase();
        if (!lowerCase.startsWith("http:") && !lowerCase.startsWith("https:") && !lowerCase.startsWith("java:")) {
            if (lowerCase.startsWith("file:")) {
                try {
                    URL url = new URL(path);
                    File file = new File(url.getPath());
                    if (!file.exists()) {
                        throw new FileNotFoundException(url.getPath() + " not found");
                    } else if (generatePropertiesFile && file.isDirectory() && !new File(file, fontPropertiesFileName).exists()) {
                        try {
                            FontCache.generateFontPropertiesFile(file.getAbsolutePath(), file.getAbsolutePath(), this.logLevel);
                        } catch (IOException e) {
                            FileNotFoundException fnfe = new FileNotFoundException(e.getMessage());
                            throw fnfe;
                        }
                    }
                } catch (MalformedURLException exc) {
                    throw new FileNotFoundException(exc.getMessage());
                }
            } else {
                File file2 = new File(path);
                if (!file2.exists()) {
                    throw new FileNotFoundException(path + " not found");
                } else if (generatePropertiesFile && file2.isDirectory() && !new File(file2, fontPropertiesFileName).exists()) {
                    try {
                        FontCache.generateFontPropertiesFile(file2.getAbsolutePath(), file2.getAbsolutePath(), this.logLevel);
                    } catch (IOException ioException) {
                        throw new FileNotFoundException(ioException.getMessage());
                    }
                }
            }
        }
        this.log.append("ttf*: " + path + "\n");
        if (this.fontPaths == null) {
            this.fontPaths = new Vector<>();
        }
        this.fontPaths.addElement(path);
    }

    /**
     * Unlike the other variants, this one never stores path itself. For an existing directory it
     * stores the path of a properties file generated under java.io.tmpdir for the given alias. For
     * http:, https: or java: locations, or for a plain file, file stays null and nothing is added.
     */
    public void useTTF(String path, String alias) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
            return;
        }
        if (this.logLevel > 0 && !isPro()) {
            logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
        }
        this.log.append("ttf: " + path + ", [" + alias + "]\n");
        File file = null;
        String lowerCase = path.toLowerCase();
        if (!lowerCase.startsWith("http:") && !lowerCase.startsWith("https:") && !lowerCase.startsWith("java:")) {
            if (lowerCase.startsWith("file:")) {
                try {
                    URL url = new URL(path);
                    File file2 = new File(url.getPath());
                    if (!file2.exists()) {
                        throw new FileNotFoundException(url.getPath() + " not found");
                    } else if (file2.isDirectory()) {
                        File file3 = new File(System.getProperty("java.io.tmpdir"));
                        // The name joins alias, the hash of the lower-cased path and the
                        // properties file name, for example alias Sans gives
                        // Sans-<hash>-<properties name>; an existing file with that name is reused
                        // and not regenerated.
                        file = new File(file3, alias + "-" + url.getPath().toLowerCase().hashCode() + "-" + fontPropertiesFileName);
                        if (!file.exists()) {
                            try {
                                FontCache.generateFontPropertiesFile(file2.getAbsolutePath(), file.getAbsolutePath(), alias, this.logLevel);
                            } catch (IOException e) {
                                FileNotFoundException fnfe = new FileNotFoundException(e.getMessage());
                                throw fnfe;
                            }
                        }
                    }
                } catch (MalformedURLException e2) {
                    throw new FileNotFoundException(e2.getMessage());
                }
            } else {
                File file4 = new File(path);
                if (!file4.exists()) {
                    throw new FileNotFoundException(path + " not found");
                } else if (file4.isDirectory()) {
                    File file5 = new File(System.getProperty("java.io.tmpdir"));
                    file = new File(file5, alias + "-" + file4.getPath().toLowerCase().hashCode() + "-" + fontPropertiesFileName);
                    if (!file.exists()) {
                        try {
                            FontCache.generateFontPropertiesFile(file4.getAbsolutePath(), file.getAbsolutePath(), alias, this.logLevel);
                        } catch (IOException e) {
                            throw new FileNotFoundException(e.getMessage());
                        }
                    }
                }
            }
        }
        // The exists check also skips adding when generation left no file behind.
        if (file != null && file.exists()) {
            if (this.fontPaths == null) {
                this.fontPaths = new Vector<>();
            }
            this.fontPaths.addElement(file.getPath());
        }
    }

    /**
     * Both flags are passed to the FontCache constructor in parseDocument, so they only take
     * effect before readHTML builds the cache.
     */
    public void embedTTFs(boolean embedFonts, boolean embedPDFAFonts) {
        this.log.append("embedttf: " + embedFonts + ", " + embedPDFAFonts + "\n");
        this.embedFonts = embedFonts;
        this.embedFontsAll = embedPDFAFonts;
    }

    /**
     * The options string is kept as given and passed on with formsExtra after parsing; non-Pro
     * licenses only get a console warning when logging is on.
     */
    public void generateForms(boolean enable, String options) {
        this.log.append("pdfforms: " + enable + ", " + options + "\n");
        if (this.logLevel > 0 && !isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
        this.generateForms = enable;
        this.formsOptions = options;
    }

    public void generateForms(boolean enable, String options, String extra) {
        this.log.append("pdfforms: " + enable + ", " + options + ", [" + extra + "]\n");
        if (this.logLevel > 0 && !isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
        this.generateForms = enable;
        this.formsOptions = options;
        this.formsExtra = extra;
    }

    /**
     * The column count is clamped to at least 1, so 0 or a negative count gives one column. With
     * treatWidthAsMm the width goes through translateToPt, for example 100 gives 2.835*100+0.5 =
     * 284.0; otherwise the value is stored unchanged as points.
     */
    public void generateMulticolumn(int columnNumber, int widthPx, boolean treatWidthAsMm) {
        this.log.append("multicolumn: " + columnNumber + ", " + widthPx + (treatWidthAsMm ? "mm" : "pt") + "\n");
        if (this.logLevel > 0 && !isPro()) {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        }
        this.multicolumnCount = Math.max(1, columnNumber);
        if (treatWidthAsMm) {
            this.multicolumnWidth = translateToPt(widthPx);
        } else {
            this.multicolumnWidth = widthPx;
        }
    }

    /**
     * Request and response are kept as plain objects and handed to each FileCache that
     * applyLicense or parseDocument creates.
     */
    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
        this.log.append("useHttpRequest\n");
        this.servletRequest = request;
        this.servletResponse = response;
    }

    /**
     * Class names accumulate in call order, duplicates included, and go to each FileCache created
     * afterwards.
     */
    public void addCustomResourceProvider(String className) {
        this.log.append("addCustomResourceProvider: " + className + "\n");
        if (this.resourceProviders == null) {
            this.resourceProviders = new ArrayList<>();
        }
        this.resourceProviders.add(className);
    }

    /**
     * A later handler for the same logical name replaces the earlier one.
     */
    public void addCustomTagHandler(String logicalName, CustomTag implementation) {
        this.log.append("addCustomTagHandler: " + logicalName + "\n");
        if (this.customTags == null) {
            this.customTags = new HashMap<>();
        }
        this.customTags.put(logicalName, implementation);
    }

    /**
     * The two bookmark flags are kept opposite, so passing false here turns the anchor flag on;
     * the last call to either method wins.
     */
    public void generateBookmarksFromHeadings(boolean flag) {
        this.log.append("outlines: from headings=" + flag + "\n");
        this.bookmarksFromHeadings = flag;
        this.bookmarksFromAnchors = !flag;
    }

    /**
     * Mirror of generateBookmarksFromHeadings: passing false turns the heading flag on.
     */
    public void generateBookmarksFromAnchors(boolean flag) {
        this.log.append("outlines: from anchors=" + flag + "\n");
        this.bookmarksFromAnchors = flag;
        this.bookmarksFromHeadings = !flag;
    }

    /**
     * Must come before readHTML; parseDocument forwards the id to the FileCache.
     */
    public void setSessionID(String id) {
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("sessionID: " + id + "\n");
        this.sessionId = id;
    }

    /**
     * Marking the encoding as overridden makes the tokenizer treat it as fixed instead of
     * detecting one from the document.
     */
    public void overrideDocumentEncoding(String encoding) {
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("override encoding: " + encoding + "\n");
        this.htmlEncoding = encoding;
        this.htmlEncodingOverridden = true;
    }

    public void enableHyperlinks(boolean flag) {
        this.log.append("enable hyperlinks=" + flag + "\n");
        this.hyperlinksDisabled = !flag;
    }

    public void setPageHeader(String html, int heightPx) throws InvokeException {
        setPageHeader(html, heightPx, null);
    }

    /**
     * Wraps the markup in a melvatro:page.header element marked injected and queues it before the
     * document content. A null scope becomes 1+, and a height of 0 or less adds no style
     * attribute. For html <b>H</b>, height 40 and no scope, the queued text is
     * <melvatro:page.header injected scope="1+" style="height:
     * 40px;"><b>H</b></melvatro:page.header>.
     */
    public void setPageHeader(String html, int heightPx, String scope) throws InvokeException {
        if (html == null) {
            throw new InvokeException("invalid header config (null)");
        }
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("header HTML: " + html.length() + "bytes, height=" + heightPx + ", scope: [" + scope + "]\n");
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:page.header injected scope=\"" + scope + "\"" + (heightPx > 0 ? " style=\"height: " + heightPx + "px;\"" : "") + ">" + html + "</melvatro:page.header>", true);
    }

    public void setPageFooter(String html, int heightPx) throws InvokeException {
        setPageFooter(html, heightPx, null);
    }

    /**
     * Builds the same markup as setPageHeader, but with a melvatro:page.footer element; the same
     * before-readHTML and default-scope rules apply.
     */
    public void setPageFooter(String html, int heightPx, String scope) throws InvokeException {
        if (html == null) {
            throw new InvokeException("invalid header config (null)");
        }
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("footer HTML: " + html.length() + "bytes, height=" + heightPx + ", scope: [" + scope + "]\n");
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:page.footer injected scope=\"" + scope + "\"" + (heightPx > 0 ? " style=\"height: " + heightPx + "px;\"" : "") + ">" + html + "</melvatro:page.footer>", true);
    }

    /**
     * Returns without injecting when neither onScreen nor onPrint is set. Opacity and scale are
     * fractions written as percentages, while left and top are written without a unit. With
     * opacity 0.7, scale 2 and both media, the style holds opacity: 70.0%, scale: 200.0% and
     * media: screen, print.
     */
    public void setWatermark(String html, float leftPx, float topPx, float opacity, float angle, float scale, boolean onScreen, boolean onPrint, String scope) {
        if (html == null) {
            throw new InvokeException("invalid watermark config (null)");
        }
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("setWatermark: " + html.length() + "," + leftPx + "," + topPx + "," + opacity + "," + angle + "," + scale + "," + onScreen + "," + onPrint + "," + scope + "\n");
        if (!onPrint && !onScreen) {
            return;
        }
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:watermark injected " + " style=\"opacity: " + (100.0f * opacity) + "%; left: " + leftPx + "; top: " + topPx + "; scale: " + (100.0f * scale) + "%; angle: " + angle + "deg; media:" + (onScreen ? " screen" : "") + ((onScreen && onPrint) ? "," : "") + (onPrint ? " print" : "") + ";\" scope=\"" + scope + "\">" + html + "</melvatro:watermark>", true);
    }

    public void setPageBackground(String html) {
        setPageBackground(html, null);
    }

    /**
     * Unlike header, footer and watermark, this element carries no injected marker; it is still
     * queued before the content.
     */
    public void setPageBackground(String html, String scope) {
        if (html == null) {
            throw new InvokeException("invalid page background config (null)");
        }
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("setPageBackground: " + html.length() + " " + scope + "\n");
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:page.background scope=\"" + scope + "\">" + html + "</melvatro:page.background>", true);
    }

    /**
     * A whitespace-only password is stored as null, and a null password stays null. permissionsSet
     * becomes true either way, so writePDF applies the flags even without a password.
     */
    public void setPermissions(String password, int permissionFlags) {
        if (password != null && password.trim().length() == 0) {
            this.permissions = null;
        } else {
            this.permissions = password;
        }
        this.log.append("setPermissions: " + permissionFlags + "\n");
        this.permissionsSet = true;
        this.permissionFlags = permissionFlags;
    }

    /**
     * Null or blank names and values are ignored, and a repeated name replaces the earlier value.
     * parseDocument copies the cookies into the FileCache cookie manager, so they must be set
     * before readHTML.
     */
    public void setCookie(String name, String value) {
        if (name == null || value == null || name.trim().length() == 0 || value.trim().length() == 0) {
            return;
        }
        this.log.append("setCookie: " + name + "\n");
        if (this.cookies == null) {
            this.cookies = new HashMap<>();
        }
        this.cookies.put(name, value);
    }

    /**
     * Only whether credentials are present reaches the log, never their value.
     */
    public void setHttpOptions(String proxy, String base64Credentials) {
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("setHttpOptions: proxy: " + proxy + ", basic auth: " + (base64Credentials == null ? "not set" : "set") + "\n");
        this.proxy = proxy;
        this.basicAuth = base64Credentials;
    }

    /**
     * Keeps only the eight listed event names; any other name is logged and then dropped. A second
     * handler for the same event replaces the first.
     */
    public void addDocumentActionHandler(String jsEvent, String javaScript) {
        this.log.append("setActionHandler: " + jsEvent + "\n");
        if (!jsEvent.equals("OpenAction") && !jsEvent.equals("printdialog") && !jsEvent.equals("silentprint") && !jsEvent.equals("DC") && !jsEvent.equals("WS") && !jsEvent.equals("DS") && !jsEvent.equals("WP") && !jsEvent.equals("DP")) {
            return;
        }
        if (this.documentActionHandlers == null) {
            this.documentActionHandlers = new HashMap<>();
        }
        this.documentActionHandlers.put(jsEvent, javaScript);
    }

    /**
     * Width and height must be positive. Sizes are keyed by scope, with null mapped to 1+, so a
     * later call for the same scope replaces the earlier size.
     */
    public void setPageSize(PageSize size, String scope) {
        if (size == null) {
            throw new InvokeException("invalid page size (null)");
        }
        if (size.width <= 0.0f) {
            throw new InvokeException("invalid page width");
        }
        if (size.height <= 0.0f) {
            throw new InvokeException("invalid page height");
        }
        this.log.append("setPageSize: " + scope + "," + size.toString() + "\n");
        if (this.pageSizes == null) {
            this.pageSizes = new HashMap<>();
        }
        if (scope == null) {
            this.pageSizes.put("1+", size);
        } else {
            this.pageSizes.put(scope, size);
        }
    }

    public void setPageSize(PageSize size) throws InvokeException {
        setPageSize(size, null);
    }

    /**
     * Delegates to BaseRenderer.pageSizeFor with page as both ends of the range; pageSizes may
     * still be null at this point.
     */
    public PageSize getPageSize(int page) {
        return BaseRenderer.pageSizeFor(page, page, this.pageSizes);
    }

    public void setPageMargins(PageMargins insets) {
        setPageMargins(insets, null);
    }

    /**
     * Every side must be zero or more; a null scope is stored under 1+ and replaces any earlier
     * entry there.
     */
    public void setPageMargins(PageMargins insets, String scope) {
        if (insets == null) {
            throw new InvokeException("invalid insets (null)");
        } else if (insets.top < 0.0f || insets.bottom < 0.0f || insets.right < 0.0f || insets.left < 0.0f) {
            throw new InvokeException("invalid insets (some are less than 0)");
        } else {
            this.log.append("setPageMargins: [" + scope + "] " + insets.toString() + "\n");
            if (this.pageMargins == null) {
                this.pageMargins = new HashMap<>();
            }
            if (scope == null) {
                this.pageMargins.put("1+", insets);
            } else {
                this.pageMargins.put(scope, insets);
            }
        }
    }

    /**
     * Returns the margins of the first stored scope that matches page, in HashMap iteration order,
     * so with overlapping scopes the choice depends on that order. With nothing stored, or no
     * match, the default comes back: all zeros when zeroMarginsDefault is true, otherwise
     * PageMargins.DEFAULT_PAGE_MARGINS.
     */
    public PageMargins getPageMargins(int page, boolean zeroMarginsDefault) {
        PageMargins defaultInsets = null;
        if (zeroMarginsDefault) {
            defaultInsets = new PageMargins(0.0f, 0.0f, 0.0f, 0.0f);
        } else {
            defaultInsets = PageMargins.DEFAULT_PAGE_MARGINS;
        }
        if (this.pageMargins == null) {
            return defaultInsets;
        }
        for (String scope : this.pageMargins.keySet()) {
            if (CharMapping.matchesScope(page, page, scope)) {
                defaultInsets = this.pageMargins.get(scope);
                break;
            }
        }
        return defaultInsets;
    }

    /**
     * Only positive widths are accepted; a set width keeps computeHtmlWidth from deriving one from
     * the page size.
     */
    public void setHtmlWidth(int userSpace) throws InvokeException {
        if (userSpace <= 0) {
            throw new InvokeException("invalid width (less or equal 0)");
        }
        this.log.append("userspace=" + userSpace + "\n");
        this.htmlWidth = userSpace;
    }

    /**
     * When on, writePDF widens the layout to the measured content width, and writeRTF and
     * writeDOCX replace it with that width; each does so only if the measurement is below 16383.
     */
    public void adjustHtmlWidth(boolean flag) {
        this.log.append("adjustHtmlWidth=" + flag + "\n");
        this.adjustHtmlWidth = flag;
    }

    public void fitPageVertically(int pageCount) {
        this.log.append("fitPageVertically=" + pageCount + "\n");
        this.fitPageVerticallyValue = (short) pageCount;
    }

    public short getFitPageVertically() {
        return this.fitPageVerticallyValue;
    }

    /**
     * Only the length of the name reaches the log, not the text; setDocumentTitle below follows
     * the same rule.
     */
    public final void setAuthorName(String author) {
        if (author != null) {
            this.log.append("author: " + author.length() + "\n");
        }
        this.authorName = author;
    }

    public final void setDocumentTitle(String title) {
        if (title != null) {
            this.log.append("title: " + title.length() + "\n");
        }
        this.documentTitle = title;
    }

    public void setInitialPageNumber(int number) {
        this.log.append("setInitialPageNumber: " + number + "\n");
        this.initialPageNumber = number;
    }

    /**
     * Stores the stylesheet in the first free slot of the 40; the 41st call throws
     * InvokeException. Non-Pro licenses only get a console warning when logging is on.
     */
    public final void addStyle(URL url, boolean withScriptParsing) throws InvokeException {
        if (this.logLevel > 0 && !isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        this.log.append("addStyle: " + url.toString() + " " + withScriptParsing + "\n");
        HtmlDocumentHandler.StyleSource style = new HtmlDocumentHandler.StyleSource(url, withScriptParsing);
        for (int i = 0; i < 40; i++) {
            if (this.additionalStyles[i] == null) {
                this.additionalStyles[i] = style;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=40");
    }

    /**
     * The marker string CALLEDFROMTAGLIB{} is ignored without taking a slot or being logged; for
     * other CSS only its length, or null, is logged.
     */
    public final void addStyle(String css, boolean withScriptParsing) throws InvokeException {
        if ("CALLEDFROMTAGLIB{}".equals(css)) {
            return;
        }
        if (this.logLevel > 0 && !isPro()) {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        this.log.append("addStyle*: " + (css != null ? Integer.valueOf(css.length()) : "null") + " " + withScriptParsing + "\n");
        HtmlDocumentHandler.StyleSource style = new HtmlDocumentHandler.StyleSource(css, withScriptParsing);
        for (int i = 0; i < 40; i++) {
            if (this.additionalStyles[i] == null) {
                this.additionalStyles[i] = style;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=40");
    }

    /**
     * Null html is logged but not queued. Entries keep call order, and the flag decides whether
     * the handler places them before or after the content.
     */
    public void injectHtml(String html, boolean injectBefore) {
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.log.append("injectHtml*: " + (html != null ? Integer.valueOf(html.length()) : "null") + " " + injectBefore + "\n");
        if (html != null) {
            if (this.injectedHtml == null) {
                this.injectedHtml = new ArrayList<>();
            }
            this.injectedHtml.add(new HtmlInjection(html, injectBefore));
        }
    }

    /**
     * Resets termination, injects license watermarks, builds or reuses the caches, loads the input
     * and tokenizes it into an HtmlDocumentHandler. It then stores the resulting document together
     * with the stored options and merges CSS page sizes and margins with the API ones. Progress is
     * reported at 0, 5 and 10 when a reporter exists.
     */
    private void parseDocument() throws IOException {
        this.terminated = false;
        if (this.progressListener != null) {
            this.progressReporter = new ProgressReporter(this.progressListener);
            this.progressReporter.report(0, null);
        }
        try {
            // Lowers the simple logger's default level to error; a refused property write is
            // ignored.
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        } catch (Exception e) {
        }
        if (this.logLevel > 0) {
            System.out.println(getVersion());
        }
        // A MELVATRO instance parses exactly one document. The document field also guards all the
        // "call before readHTML()" setters.
        if (this.document != null) {
            throw new InvokeException("readHTML() can be invoked only once");
        }
        // Watermark geometry comes from the size that applies to page 1.
        PageSize pageSize = BaseRenderer.pageSizeFor(1, 1, this.pageSizes);
        // The link width is 1.5 times the larger page dimension; for a page of 842 by 595 that is
        // 1263.0.
        String linkStyle = "style=\"white-space: nowrap; font-family: Arial;\"><a href=\"http://pdf-renderer.example\" style=\"text-decoration: none; display: block; width: " + (Math.max(pageSize.height, pageSize.width) * 1.5) + ";";
        // Three license states pick the watermark: no key or an invalid key, a key that is not
        // purchased, and a purchased key lacking PDF/A or PDF/B permission. A purchased key with
        // both adds nothing. Each state injects two copies at double scale: one at the right edge
        // rotated 90 degrees, one at the bottom-left rotated -90 degrees. Injection works here
        // because document is still null.
        if (this.licenseInfo == null || this.licenseInfo.invalid) {
            StringBuilder stringBuilder2 = new StringBuilder();
            // The phrase repeats enough times to span the page: with a larger dimension of 842 the
            // loop runs while i < 5.61, so 6 times. The later states divide by 250 and 200, giving
            // fewer repeats.
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 150.0f; i++) {
                stringBuilder2.append("MELVATRO DEMO MODE ");
            }
            setWatermark("<b " + linkStyle + " color: #4a90e2;\">" + stringBuilder2.toString() + "</a></b>", pageSize.width, 1.0f, 0.7f, 90.0f, 2.0f, true, true, "1+");
            setWatermark("<b " + linkStyle + " color: #4a90e2;\">" + stringBuilder2.toString() + "</a></b>", 0.0f, pageSize.height - 1.0f, 0.7f, -90.0f, 2.0f, true, true, "1+");
        } else if (!this.licenseInfo.isPurchased()) {
            StringBuilder stringBuilder3 = new StringBuilder();
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 250.0f; i++) {
                stringBuilder3.append("MELVATRO EVALUATION MODE ");
            }
            // The evaluation and PDF/A marks carry a style property marking them optional; the
            // demo mark does not.
            setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" " + linkStyle + " color: #4a90e2;\">" + stringBuilder3.toString() + "</a></b>", pageSize.width, 1.0f, 0.2f, 90.0f, 2.0f, true, true, "1+");
            setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" " + linkStyle + " color: #4a90e2;\">" + stringBuilder3.toString() + "</a></b>", 0.0f, pageSize.height - 1.0f, 0.2f, -90.0f, 2.0f, true, true, "1+");
        } else if (!this.licenseInfo.allowsPdfA() || !this.licenseInfo.allowsPdfB()) {
            StringBuilder stringBuilder4 = new StringBuilder();
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 200.0f; i++) {
                stringBuilder4.append("MELVATRO PDF/A EVALUATION MODE ");
            }
            setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" " + linkStyle + " color: #b8d4ef;\">" + stringBuilder4.toString() + "</a></b>", pageSize.width, 1.0f, 1.0f, 90.0f, 2.0f, true, true, "1+");
            setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" " + linkStyle + " color: #b8d4ef;\">" + stringBuilder4.toString() + "</a></b>", 0.0f, pageSize.height - 1.0f, 1.0f, -90.0f, 2.0f, true, true, "1+");
        }
        // Keys allowing PDF/A or PDF/B register the java:/defaultfonts location, which useTTF
        // accepts without an existence check; it is added before the cache is built so it reaches
        // the FontCache constructor.
        if (this.licenseInfo != null && (this.licenseInfo.allowsPdfB() || this.licenseInfo.allowsPdfA())) {
            useTTF("java:/defaultfonts");
        }
        FileCache fileCache;
        // A cache supplied through setCache is reused along with its FileCache, so the base URL,
        // resource providers, servlet objects, params and thread count come from whoever built
        // that cache.
        if (this.fontCache == null) {
            fileCache = new FileCache(this, this.baseUrl == null ? "file:." : this.baseUrl.toString(), this.resourceProviders, this.servletRequest, this.servletResponse, this.params, this.asyncLoaderThreads, this.logLevel);
            this.fontCache = new FontCache(fileCache, this.fontPaths == null ? null : this.fontPaths.toArray(new String[this.fontPaths.size()]), this.embedFonts, this.embedFontsAll, this.kerningEnabled);
        } else {
            logMessage(32, "reusing supplied font cache object");
            fileCache = this.fontCache.fileCache;
        }
        // Kerning and complex-script settings are applied again even to a reused cache, so this
        // instance's choices take effect.
        this.fontCache.setApplyKerning(this.kerningEnabled);
        this.fontCache.supportComplexScripts(this.ligaturesEnabled);
        if (this.cookies != null) {
            for (String key : this.cookies.keySet()) {
                String value = this.cookies.get(key);
                fileCache.getCookieManager().addCookie(key, value);
            }
        }
        // Proxy, credentials and session id are set on the FileCache even when it is reused,
        // replacing earlier values.
        fileCache.setProxy(this.proxy);
        fileCache.setBasicAuthentication(this.basicAuth);
        fileCache.setSessionID(this.sessionId);
        testTermination();
        InputStream inputStreamToParse;
        // For URL input the item is fetched through the cache; for file: URLs a literal + is
        // encoded as %2B before the lookup. A null item is logged and the method returns, leaving
        // document null, so later write calls throw.
        if (this.urls != null && this.urls[0] != null) {
            CachedItem item = fileCache.getItem("file".equals(this.urls[0].getProtocol()) ? StringUtils.replace(this.urls[0].toString(), "+", "%2B") : this.urls[0].toString(), true);
            if (item == null) {
                logMessage(8, "URL PROBLEM!");
                return;
            }
            byte[] content = item.getContent(fileCache, false);
            if (content == null) {
                // Missing content still parses as an empty body, so a document always results.
                content = "<body/>".getBytes();
            } else if (item.getSourceUrl() != null) {
                fileCache.setBase(item.getSourceUrl());
                this.baseUrl = new URL(item.getSourceUrl());
            }
            // The stream starts after any byte order mark: a 3-byte mark on 100 bytes of content
            // gives a stream over bytes 3 to 99, 97 bytes long.
            int bomLength = item.getBomLength();
            // An encoding given by the caller takes precedence over the one the cached item
            // reports.
            if (this.htmlEncoding == null) {
                this.htmlEncoding = item.getNormalizedEncoding();
            }
            int len = content.length - bomLength;
            inputStreamToParse = new ByteArrayInputStream(content, bomLength, len);
        } else if (this.inputStream != null) {
            inputStreamToParse = this.inputStream;
        } else {
            this.outputStream.close();
            return;
        }
        if (this.progressReporter != null) {
            this.progressReporter.report(5, null);
        }
        // The handler gets its own copy of the injection list, so what it does with the list
        // leaves injectedHtml unchanged. markSupported tells it whether the stream can be rewound
        // for a restart.
        HtmlDocumentHandler htmlDocumentHandler = new HtmlDocumentHandler(this.baseUrl, this.injectedHtml == null ? null : new ArrayList<>(this.injectedHtml), this.fontCache, -1.0d, this.params, this.dynamicData, this.documentTitle, this.logLevel, this.omitDefaultStyle, this.htmlEncoding, this.htmlEncoding != null || this.htmlEncodingOverridden, inputStreamToParse.markSupported(), this.protectPhysicalUnits, 0);
        htmlDocumentHandler.setAdditionalStyles(this.additionalStyles);
        htmlDocumentHandler.setProgressReporter(this.progressReporter);
        htmlDocumentHandler.setNoDefaultStyle(this.noDefaultStyle);
        htmlDocumentHandler.setCustomTags(this.customTags);
        boolean encodingFixed = this.htmlEncoding != null || this.htmlEncodingOverridden;
        String encoding = this.htmlEncoding;
        testTermination();
        // the parser reports an encoding switch or an in-body style by an exception; the stream is then reset and parsed again
        while (true) {
            try {
                testTermination();
                HtmlTokenizer htmlTokenizer = new HtmlTokenizer();
                htmlTokenizer.setLogLevel(this.logLevel);
                htmlTokenizer.parse(htmlDocumentHandler, inputStreamToParse, encoding, encodingFixed, this.params);
                break;
            } catch (UnsupportedEncodingException e) {
                logMessage(64, "new parsing attempt: " + this.htmlEncoding);
                inputStreamToParse.reset();
                htmlDocumentHandler.restart(false);
                encoding = "ISO8859_1";
                htmlDocumentHandler.encoding = encoding;
                encodingFixed = true;
            } catch (ForcedTerminationException coreParsingFTE) {
                throw coreParsingFTE;
            } catch (IOException coreParsingIOE) {
                String exceptionMessage = coreParsingIOE.getMessage();
                // A message of the form ENCODING_CHANGE: followed by a name, for example
                // ENCODING_CHANGE: UTF-8, yields UTF-8. The field, the handler and the local all
                // take the new name, and it is marked fixed for the rerun.
                if (exceptionMessage != null && exceptionMessage.startsWith("ENCODING_CHANGE: ")) {
                    String newEncoding = exceptionMessage.substring("ENCODING_CHANGE: ".length());
                    logMessage(64, "new parsing attempt: " + newEncoding);
                    inputStreamToParse.reset();
                    htmlDocumentHandler.restart(false);
                    this.htmlEncoding = newEncoding;
                    htmlDocumentHandler.encoding = newEncoding;
                    encoding = newEncoding;
                    encodingFixed = true;
                } else if (exceptionMessage != null && exceptionMessage.startsWith("IN_BODY_STYLE: ")) {
                    logMessage(64, "new parsing attempt for inbody style");
                    inputStreamToParse.reset();
                    htmlDocumentHandler.restart(true);
                    htmlDocumentHandler.encoding = encoding;
                    encodingFixed = true;
                } else {
                    throw coreParsingIOE;
                }
            }
            // Reached only after a restart, since break skips it: the handler gets a fresh copy of
            // the injections for the next pass.
            htmlDocumentHandler.injections = this.injectedHtml == null ? null : new ArrayList<>(this.injectedHtml);
        }
        testTermination();
        // From here on the document exists, so readHTML and the setters that must run before it
        // throw.
        this.document = htmlDocumentHandler.getDocument();
        this.document.setUseDefaultFonts(this.hyperlinksDisabled);
        this.document.setPrintBackground(this.bookmarksFromAnchors);
        this.document.setFitToPage(this.bookmarksFromHeadings);
        this.document.setPageCount(this.htmlWidth);
        this.document.setBlankPages(this.generateForms);
        this.document.setFontEncoding(this.formsOptions, this.formsExtra);
        this.document.setEmbedFonts(this.sharedState);
        this.document.setKerning(false);
        this.document.setParseResult(htmlDocumentHandler.parseResult);
        this.document.setLicense(this.licenseInfo);
        // A title set by the caller wins; otherwise the document's own title is used for output
        // metadata.
        if (this.documentTitle == null) {
            this.documentTitle = this.document.getTitle();
        }
        if (this.progressReporter != null) {
            this.progressReporter.report(10, null);
        }
        // CSS page sizes form the base map and the API entries are put over them, so an API size
        // beats a CSS size for the same scope and CSS-only scopes are kept; CSS {1+: A} plus API
        // {1+: B} leaves {1+: B}.
        HashMap pageFormatsFromCSS = fileCache.getPageFormatsFromCSS();
        if (pageFormatsFromCSS != null) {
            if (this.pageSizes == null) {
                this.pageSizes = pageFormatsFromCSS;
            } else {
                pageFormatsFromCSS.putAll(this.pageSizes);
                this.pageSizes = pageFormatsFromCSS;
            }
        }
        // Margins follow the same rule: API entries replace CSS entries with the same scope.
        HashMap pageMarginsFromCSS = fileCache.getPageMarginsFromCSS();
        if (pageMarginsFromCSS != null) {
            if (this.pageMargins == null) {
                this.pageMargins = pageMarginsFromCSS;
            } else {
                pageMarginsFromCSS.putAll(this.pageMargins);
                this.pageMargins = pageMarginsFromCSS;
            }
        }
    }

    /**
     * Called between parse steps and reachable by renderers, which receive this instance; throws
     * ForcedTerminationException once terminate has been called.
     */
    public void testTermination() throws ForcedTerminationException {
        if (this.terminated) {
            throw new ForcedTerminationException();
        }
    }

    /**
     * Prints only when level is at most the configured level: with logLevel 32, messages at 8, 16
     * and 32 print, while 64 and 256 do not.
     */
    private void logMessage(int level, String what) {
        if (level <= this.logLevel) {
            Base.printLog(level, this.logLevel, "MELVATRO", what);
        }
    }

    /**
     * Lays the document out with a measuring ImageRenderer at the given width, writing no output,
     * and returns the height it computed.
     */
    public int getHeight(int imageWidthPx) throws IOException {
        ImageRenderer heightRenderer = new ImageRenderer(10, imageWidthPx, true);
        heightRenderer.render(this.document, this, imageWidthPx, null);
        return heightRenderer.height;
    }

    /**
     * Returns the caller's title, or the one parseDocument took from the document, and throws
     * before readHTML.
     */
    public String getDocumentTitle() throws InvokeException {
        if (this.document != null) {
            return this.documentTitle;
        }
        throw new InvokeException("readHTML() should be called before");
    }

    public void writePDF(OutputStream output) throws IOException {
        writePDF(output, "pdf");
    }

    /**
     * Accepts only the lower-case names pdf, pdfa and pdfua. Keys lacking PDF/A or PDF/B
     * permission add a status message first, even when the format is then rejected. pdfua turns on
     * text wrapping in the document. After a successful render the root box and page breaks are
     * kept for dump and getLastRenderInfo.
     */
    public void writePDF(OutputStream output, String format) throws IOException {
        if (this.licenseInfo == null || !this.licenseInfo.allowsPdfA() || !this.licenseInfo.allowsPdfB()) {
            this.statusMessages.add(StatusMessage.getMessage(4, format + " requested"));
        }
        if (!"pdf".equals(format) && !"pdfa".equals(format) && !"pdfua".equals(format)) {
            throw new InvokeException("Invalid PDF format " + format + ". Allowed formats PDF, PDFA, PDFUA");
        } else if (this.document != null) {
            float mw;
            if ("pdfua".equals(format)) {
                this.document.setWrapText(true);
            }
            // Measuring runs only when adjustHtmlWidth is on. The width only grows, and a
            // measurement of 16383 or more is ignored: htmlWidth 800 with a measured 950.5 becomes
            // 950.
            if (this.adjustHtmlWidth && (mw = measureHtmlWidth()) > this.htmlWidth && mw < 16383.0f) {
                this.htmlWidth = (int) mw;
                this.rightEdgePx = this.htmlWidth;
            }
            PdfRenderer pdfRenderer = new PdfRenderer(this.htmlWidth, this.outputRange, format, this.statusMessages);
            this.renderer = pdfRenderer;
            // The password is passed on every time, while the flags are passed only after
            // setPermissions has run.
            pdfRenderer.setPassword(this.permissions);
            if (this.permissionsSet) {
                pdfRenderer.setPermissions(this.permissionFlags);
            }
            pdfRenderer.setAuthor(this.authorName);
            pdfRenderer.setTitle(this.documentTitle);
            pdfRenderer.setProgressReporter(this.progressReporter);
            pdfRenderer.setMetadata(this.metadata);
            pdfRenderer.setActionHandlers(this.documentActionHandlers);
            pdfRenderer.setPageSizes(this.pageSizes);
            pdfRenderer.setPageMargins(this.pageMargins);
            pdfRenderer.setDebugInfo(this.log.toString());
            OutputStream realOutput = null;
            // With a merge pending, the PDF is first written into memory, and realOutput holds the
            // caller's stream for the merged result.
            if (this.mergeDocument != null) {
                realOutput = output;
                output = new ByteArrayOutputStream();
                if (this.mergeDocument != null) {
                    // A negative end page is resolved to the last page of the merged document.
                    if (this.mergeToPage < 0) {
                        this.mergeToPage = this.mergeDocument.getNumberOfPages();
                    }
                    // Counts the merged pages: from 2 to 5 gives 4. Keeping numbering passes the
                    // count to the renderer; otherwise the new pages start numbering that much
                    // later, so an initial 1 becomes 5.
                    int pageNum = (this.mergeToPage - this.mergeFromPage) + 1;
                    if (this.mergeKeepNumbering) {
                        pdfRenderer.setMergedPageCount(pageNum);
                    } else {
                        this.initialPageNumber += pageNum;
                    }
                }
            }
            pdfRenderer.setInitialPageNumber(this.initialPageNumber);
            // Page breaks and the root box are taken only on SUCCESS; otherwise the values from
            // any earlier render stay.
            if (pdfRenderer.render(this.document, this, this.htmlWidth, output) == LayoutResult.SUCCESS) {
                this.renderBox = pdfRenderer.getRootBox();
                this.pageBreaks = new ArrayList<>();
                if (pdfRenderer.pageBreakItems != null) {
                    Iterator it = pdfRenderer.pageBreakItems.iterator();
                    while (it.hasNext()) {
                        this.pageBreaks.add(new Integer(((PageLayout.SortableItem) it.next()).getPosition()));
                    }
                }
            }
            // Closes the target stream (the in-memory buffer when merging) and then shuts down the
            // file cache's loader threads.
            output.close();
            this.document.getFontCache().fileCache.shutdownThreadPool();
            this.totalPages = pdfRenderer.totalPages;
            this.documentHeight = this.renderBox.getHeight();
            if (this.mergeDocument != null && realOutput != null) {
                try {
                    output.close();
                    byte[] pdfBytes = ((ByteArrayOutputStream) output).toByteArray();
                    PdfDocument melvaTro = new PdfDocument(CharMapping.readAll(new ByteArrayInputStream(pdfBytes)), null);
                    melvaTro.read();
                    PdfDocument doc = this.mergeDocument;
                    // Trims the merged document to the requested range, unless the range starts at
                    // page 1 with no positive end. Pages past the end page are deleted from the
                    // back, then page 1 is deleted until the start page comes first. With 10 pages
                    // and a range of 3 to 6, pages 10 to 7 go, then two front deletions leave the
                    // former pages 3 to 6, and totalPages grows by 10 - 4 - 2 = 4.
                    if (!(this.mergeFromPage == 1 && this.mergeToPage <= 0)) {
                        int mergeCount = doc.getNumberOfPages();
                        this.totalPages += mergeCount;
                        int index = mergeCount;
                        while (this.mergeToPage > 0 && index > this.mergeToPage) {
                            doc.deletePage(index);
                            this.totalPages--;
                            index--;
                        }
                        index = 1;
                        while (index < this.mergeFromPage) {
                            doc.deletePage(1);
                            this.totalPages--;
                            index++;
                        }
                    }
                    // Author and title given to this instance override those of the merged
                    // document; otherwise the merged document's values are copied when present.
                    if (this.authorName == null) {
                        String author = doc.getAuthor();
                        if (author != null) {
                            melvaTro.setAuthor(author);
                        }
                    } else {
                        melvaTro.setAuthor(this.authorName);
                    }
                    if (this.documentTitle == null) {
                        String title = doc.getTitle();
                        if (title != null) {
                            melvaTro.setTitle(title);
                        }
                    } else {
                        melvaTro.setTitle(this.documentTitle);
                    }
                    // Values from the merged document fill in only where the new PDF has none.
                    if (melvaTro.getSubject() == null) {
                        String subject = doc.getSubject();
                        if (subject != null) {
                            melvaTro.setSubject(subject);
                        }
                    }
                    if (melvaTro.getKeywords() == null) {
                        String keywords = doc.getKeywords();
                        if (keywords != null) {
                            melvaTro.setSubject(keywords);
                        }
                    }
                    // With permissions set, the literal password empty is passed on as no
                    // password; without them, -1 is passed as the flags.
                    if (this.permissionsSet) {
                        melvaTro.pdf.writeMerged(realOutput, doc.pdf, this.mergeKeepNumbering, "empty".equals(this.permissions) ? null : this.permissions, this.permissionFlags);
                    } else {
                        melvaTro.pdf.writeMerged(realOutput, doc.pdf, this.mergeKeepNumbering, null, -1);
                    }
                    realOutput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException("PDF Merge: Parsing of PDF failed: " + e.getMessage());
                }
            }
        } else {
            throw new InvokeException("readHTML() should be called before");
        }
    }

    /**
     * Lays the document out with a measuring ImageRenderer at the current width and returns the
     * root box's right edge plus whatever overflows to its right; an edge of 780 and an overflow
     * of 45 give 825.
     */
    private float measureHtmlWidth() throws IOException {
        BaseRenderer measuringRenderer = new ImageRenderer(10, this.htmlWidth, true);
        measuringRenderer.render(this.document, this, this.htmlWidth, null);
        RenderBox2 box = measuringRenderer.getRootBox();
        return box.getRightEdge() + box.getRightOverflow(this.htmlWidth);
    }

    /**
     * imagesAsWmf selects the rtfwmf format. Keys without RTF permission add a status message, but
     * rendering goes ahead. With adjustHtmlWidth on, any measured width below 16383 replaces
     * htmlWidth, whether narrower or wider, unlike writePDF, which only widens.
     */
    public void writeRTF(OutputStream output, boolean imagesAsWmf) throws IOException {
        if (this.licenseInfo == null || !this.licenseInfo.allowsRtf()) {
            this.statusMessages.add(StatusMessage.getMessage(3, null));
        }
        if (this.document != null) {
            String format = "rtf";
            if (imagesAsWmf) {
                format = "rtfwmf";
            }
            if (this.adjustHtmlWidth) {
                float mw = measureHtmlWidth();
                if (mw < 16383.0f) {
                    this.htmlWidth = (int) mw;
                    this.rightEdgePx = this.htmlWidth;
                }
            }
            RtfRenderer rtfRenderer = new RtfRenderer(this.htmlWidth, this.outputRange, format, this.statusMessages);
            this.renderer = rtfRenderer;
            rtfRenderer.setAuthor(this.authorName);
            rtfRenderer.setTitle(this.documentTitle);
            rtfRenderer.setProgressReporter(this.progressReporter);
            rtfRenderer.setMetadata(this.metadata);
            rtfRenderer.setInitialPageNumber(this.initialPageNumber);
            rtfRenderer.setPageSizes(this.pageSizes);
            rtfRenderer.setPageMargins(this.pageMargins);
            if (rtfRenderer.render(this.document, this, this.htmlWidth, output) == LayoutResult.SUCCESS) {
                this.renderBox = rtfRenderer.getRootBox();
                this.pageBreaks = new ArrayList<>();
                if (rtfRenderer.pageBreakItems != null) {
                    Iterator it = rtfRenderer.pageBreakItems.iterator();
                    while (it.hasNext()) {
                        this.pageBreaks.add(new Integer(((PageLayout.SortableItem) it.next()).getPosition()));
                    }
                }
            }
            output.close();
            this.document.getFontCache().fileCache.shutdownThreadPool();
            return;
        }
        throw new InvokeException("readHTML() should be called before");
    }

    /**
     * Uses the RTF permission for its status message and the same width adjustment as writeRTF;
     * password, permissions and merging play no part here.
     */
    public void writeDOCX(OutputStream output) throws IOException {
        if (this.licenseInfo == null || !this.licenseInfo.allowsRtf()) {
            this.statusMessages.add(StatusMessage.getMessage(3, null));
        }
        if (this.document != null) {
            if (this.adjustHtmlWidth) {
                float mw = measureHtmlWidth();
                if (mw < 16383.0f) {
                    this.htmlWidth = (int) mw;
                    this.rightEdgePx = this.htmlWidth;
                }
            }
            DocxRenderer docxRenderer = new DocxRenderer(this.htmlWidth, this.outputRange, "docx", this.statusMessages);
            this.renderer = docxRenderer;
            docxRenderer.setAuthor(this.authorName);
            docxRenderer.setTitle(this.documentTitle);
            docxRenderer.setProgressReporter(this.progressReporter);
            docxRenderer.setMetadata(this.metadata);
            docxRenderer.setInitialPageNumber(this.initialPageNumber);
            docxRenderer.setPageSizes(this.pageSizes);
            docxRenderer.setPageMargins(this.pageMargins);
            if (docxRenderer.render(this.document, this, this.htmlWidth, output) == LayoutResult.SUCCESS) {
                this.renderBox = docxRenderer.getRootBox();
                this.pageBreaks = new ArrayList<>();
                if (docxRenderer.pageBreakItems != null) {
                    Iterator it = docxRenderer.pageBreakItems.iterator();
                    while (it.hasNext()) {
                        this.pageBreaks.add(new Integer(((PageLayout.SortableItem) it.next()).getPosition()));
                    }
                }
            }
            output.close();
            this.document.getFontCache().fileCache.shutdownThreadPool();
            return;
        }
        throw new InvokeException("readHTML() should be called before");
    }

    /**
     * The hints go only to the image renderers.
     */
    public void setRenderingHints(Map hints) {
        this.log.append("rendering hints set");
        this.renderingHints = hints;
    }

    /**
     * A null directory with a non-null prefix defaults to java.io.tmpdir. The directory and prefix
     * sit in fields only during the inner call, which makes the image renderer write files, and
     * are cleared afterwards. The returned File joins the directory with the prefix plus .png.
     */
    public File renderAsImages(File imagesDir, String pageFileNamePrefix, String imageFormat) throws IOException {
        if (imagesDir == null && pageFileNamePrefix != null) {
            imagesDir = new File(System.getProperty("java.io.tmpdir"));
        }
        this.imagesDirectory = imagesDir;
        this.imageFileName = pageFileNamePrefix;
        renderAsImages(imageFormat);
        this.imagesDirectory = null;
        this.imageFileName = null;
        return new File(imagesDir, pageFileNamePrefix + ".png");
    }

    /**
     * Maps format names to the renderer's image type: png24 and unknown names give 2, while png8
     * and every tiff variant give 1. The comp variants turn on compression and the mpage variants
     * multipage output. Each page image is encoded by ImageEncoder, and the byte arrays come back
     * in page order.
     */
    public byte[][] renderAsImages(String format) throws IOException {
        if (this.licenseInfo == null || !this.licenseInfo.allowsImages()) {
            this.statusMessages.add(StatusMessage.getMessage(5, null));
        }
        if (this.document != null) {
            ArrayList images = new ArrayList();
            boolean compressedTiff = false;
            boolean multipageTiff = false;
            int imageType = 2;
            if ("png24".equals(format)) {
                imageType = 2;
            } else if ("png8".equals(format)) {
                imageType = 1;
            } else if ("tiff".equals(format)) {
                imageType = 1;
            } else if ("tiffcomp".equals(format)) {
                imageType = 1;
                compressedTiff = true;
            } else if ("mpagetiff".equals(format)) {
                imageType = 1;
                multipageTiff = true;
            } else if ("mpagetiffcomp".equals(format)) {
                imageType = 1;
                compressedTiff = true;
                multipageTiff = true;
            }
            // Derives htmlWidth from the page-1 size when no positive width is set.
            computeHtmlWidth();
            ImageRenderer imageRenderer = new ImageRenderer(imageType, this.htmlWidth, this.outputRange, this.imagesDirectory, this.imageFileName, this.renderingHints, this.statusMessages);
            imageRenderer.setProgressReporter(this.progressReporter);
            imageRenderer.setInitialPageNumber(this.initialPageNumber);
            imageRenderer.setPageSizes(this.pageSizes);
            imageRenderer.setPageMargins(this.pageMargins);
            if (imageRenderer.render(this.document, this, this.htmlWidth, null) == LayoutResult.SUCCESS) {
                this.renderBox = imageRenderer.getRootBox();
                this.pageBreaks = new ArrayList<>();
                if (imageRenderer.pageBreakItems != null) {
                    Iterator it = imageRenderer.pageBreakItems.iterator();
                    while (it.hasNext()) {
                        this.pageBreaks.add(new Integer(((PageLayout.SortableItem) it.next()).getPosition()));
                    }
                }
                if (imageRenderer.images != null) {
                    Iterator it2 = imageRenderer.images.iterator();
                    // a multipage TIFF holds all pages in its first entry
                    do {
                        if (!it2.hasNext()) {
                            break;
                        }
                        images.add(ImageEncoder.encode(imageRenderer, format, compressedTiff, multipageTiff, (BufferedImage) it2.next()));
                    } while (!multipageTiff);
                }
            }
            // totalPages is updated even when rendering did not succeed.
            this.totalPages = imageRenderer.totalPages;
            this.document.getFontCache().fileCache.shutdownThreadPool();
            return (byte[][]) images.toArray(new byte[images.size()][]);
        }
        throw new InvokeException("readHTML() should be called before");
    }

    /**
     * Renders with image type 2 and returns the pages as in-memory images, with no encoding or
     * files; the total page count is not recorded here.
     */
    public BufferedImage[] renderAsImages() throws IOException {
        if (this.licenseInfo == null || !this.licenseInfo.allowsImages()) {
            this.statusMessages.add(StatusMessage.getMessage(5, null));
        }
        if (this.document != null) {
            ArrayList images = new ArrayList();
            computeHtmlWidth();
            ImageRenderer imageRenderer = new ImageRenderer(2, this.htmlWidth, this.outputRange, null, null, this.renderingHints, this.statusMessages);
            imageRenderer.setProgressReporter(this.progressReporter);
            imageRenderer.setInitialPageNumber(this.initialPageNumber);
            imageRenderer.setPageSizes(this.pageSizes);
            imageRenderer.setPageMargins(this.pageMargins);
            if (imageRenderer.render(this.document, this, this.htmlWidth, null) == LayoutResult.SUCCESS) {
                this.renderBox = imageRenderer.getRootBox();
                this.pageBreaks = new ArrayList<>();
                if (imageRenderer.pageBreakItems != null) {
                    Iterator it = imageRenderer.pageBreakItems.iterator();
                    while (it.hasNext()) {
                        this.pageBreaks.add(new Integer(((PageLayout.SortableItem) it.next()).getPosition()));
                    }
                }
                Iterator it2 = imageRenderer.images.iterator();
                while (it2.hasNext()) {
                    images.add((BufferedImage) it2.next());
                }
            }
            this.document.getFontCache().fileCache.shutdownThreadPool();
            return (BufferedImage[]) images.toArray(new BufferedImage[images.size()]);
        }
        throw new InvokeException("readHTML() should be called before");
    }

    /**
     * Acts only when no positive width is set. Margins come from the last matching page-1 scope
     * (zero otherwise), unlike getPageMargins, which takes the first match. The page size comes
     * from the last matching scope, or A4. The width is the printable width times 1.35: a 600-wide
     * page with 20 and 20 margins gives (600-40)*1.35 = 756. With no sizes stored, a 1+ entry
     * holding the chosen size is created.
     */
    private void computeHtmlWidth() {
        if (this.htmlWidth <= 0) {
            PageMargins defaultInsets = new PageMargins(0.0f, 0.0f, 0.0f, 0.0f);
            if (this.pageMargins != null) {
                for (String scope : this.pageMargins.keySet()) {
                    if (CharMapping.matchesScope(1, 1, scope)) {
                        defaultInsets = this.pageMargins.get(scope);
                    }
                }
                // The shared default object is swapped for a zero-margin copy, so a page-1 scope
                // holding PageMargins.DEFAULT_PAGE_MARGINS itself adds no margins here.
                if (defaultInsets == PageMargins.DEFAULT_PAGE_MARGINS) {
                    defaultInsets = new PageMargins(0.0f, 0.0f, 0.0f, 0.0f);
                }
            }
            PageSize size = PageSize.A4;
            float pageWidth = size.width;
            float pageHeight = size.height;
            if (this.pageSizes == null) {
                this.pageSizes = new HashMap<>();
                if (this.htmlWidth > 0) {
                    pageWidth = this.htmlWidth / 1.35f + defaultInsets.left + defaultInsets.right;
                    pageHeight = (int) (pageWidth * (PageSize.A4.height / PageSize.A4.width));
                }
                this.pageSizes.put("1+", new PageSize(pageWidth, pageHeight));
            } else {
                for (String scope : this.pageSizes.keySet()) {
                    if (CharMapping.matchesScope(1, 1, scope)) {
                        size = this.pageSizes.get(scope);
                    }
                }
                pageWidth = size.width;
                pageHeight = size.height;
            }
            this.htmlWidth = (int) ((pageWidth - defaultInsets.left - defaultInsets.right) * 1.35f);
        }
    }

    /**
     * options -1024 returns the license holder: Registered to plus the licensee, EVAL for a valid
     * key without a licensee, or DEMO. Otherwise readHTML must have run. Bits 0 and 1 (options &
     * 3) dump the element tree. Any of bits 2 to 15 (options & 65532) append the render box dump
     * and page breaks, which needs an earlier write or render. Options 4 alone gives only the box
     * dump. Non-breaking spaces become plain spaces.
     */
    public String dump(int options) throws IOException {
        if (options == -1024) {
            return this.licenseInfo != null && !this.licenseInfo.invalid ? this.licenseInfo.licensee != null ? "Registered to " + this.licenseInfo.licensee : "EVAL" : "DEMO";
        } else if (this.document != null) {
            String s1 = null;
            if ((options & 3) > 0) {
                s1 = this.document.getRootElement().dump(options);
            }
            if ((options & 65532) > 0) {
                if (this.renderBox == null) {
                    throw new InvokeException("write<FORMAT>() should be called before");
                }
                s1 = (s1 == null ? "" : s1 + "\n") + this.renderBox.dump(options, 0).toString();
                if (this.pageBreaks != null && this.pageBreaks.size() > 0) {
                    s1 = s1 + "  <page breaks> " + this.pageBreaks;
                }
            }
            return s1 == null ? "" : s1.replaceAll("\u00a0", " ");
        } else {
            throw new InvokeException("readHTML() should be called before");
        }
    }

    /**
     * Read only when parseDocument builds the document handler, so it takes effect only if set
     * before readHTML.
     */
    public void protectPhysicalUnitDimensions(boolean flag) {
        this.log.append("% protectPhysicalUnitDimensions\n");
        this.protectPhysicalUnits = flag;
    }

    private void resetState() {
        this.inputStream = null;
        this.outputStream = null;
        this.baseUrl = null;
        this.urls = null;
        this.documentTitle = null;
        this.documentActionHandlers = null;
        this.log.append(".\n");
        this.htmlEncoding = "ISO8859_1";
        this.multicolumnCount = 1;
        this.multicolumnWidth = 0.0f;
        this.params = null;
        this.outputRange = null;
        this.servletRequest = null;
        this.servletResponse = null;
        this.mergeDocument = null;
        this.document = null;
    }

    /**
     * Multiplies millimetres by 2.835 and adds 0.5, so 10 gives 28.85.
     */
    public static final float translateToPt(float mmAsMeasureUnit) {
        return (float) ((2.835d * ((double) mmAsMeasureUnit)) + 0.5d);
    }

    /**
     * Ratio of printable page width to HTML width, with the printable width floored at 1. A width
     * of 595 with 20 and 20 margins and htmlWidth 800 gives 555/800 = 0.69375. An htmlWidth of 0
     * yields Infinity under float division.
     */
    public static final float predictScale(PageMargins insets, PageSize pageSize, int htmlWidth) {
        float m2 = (pageSize.width - insets.left) - insets.right;
        if (m2 < 1.0f) {
            m2 = 1.0f;
        }
        return m2 / htmlWidth;
    }

    /**
     * Divides the printable height, floored at 1, by the scale from predictScale and truncates.
     * With the numbers above and a height of 842 minus 20 and 20, 802/0.69375 = 1156.04, which
     * gives 1156. A zero scale returns 0.
     */
    public static final int predictPageHeight(PageMargins insets, PageSize pageSize, int phWidth) {
        float hm2 = (pageSize.height - insets.top) - insets.bottom;
        if (hm2 < 1.0f) {
            hm2 = 1.0f;
        }
        float predictedScale = predictScale(insets, pageSize, phWidth);
        if (predictedScale != 0.0f) {
            return (int) (hm2 / predictedScale);
        }
        return 0;
    }

    /**
     * Copies the map, so later changes by the caller do not reach it, and then removes the keys
     * page, total and title.
     */
    public void setDynamicData(Map<String, String> data) {
        this.log.append("setDynamicData: " + (data != null ? Integer.valueOf(data.size()) : "null") + " entries\n");
        this.dynamicData = new HashMap<>(data);
        this.dynamicData.remove("page");
        this.dynamicData.remove("total");
        this.dynamicData.remove("title");
    }

    /**
     * Stores only recognised melvatro.* keys; unknown keys are logged and dropped. Some keys act
     * at once instead of being stored: omit.default.style sets omitDefaultStyle whatever the
     * value, and dump.no.default.style with the value false sets the global
     * StyleDeclaration.debug. initial.page.number sets the start page if the value parses as an
     * int, and print.dialog.popup is accepted without effect.
     */
    public void setParam(String param, String value) {
        if (this.params == null) {
            this.params = new Properties();
        }
        this.log.append("setParam: " + param + "=" + value + "\n");
        if ("melvatro.sessionid.append".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.socket.timeout".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.stylesheets.to.omit".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.cache.enable".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.max.cache.size".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.max.cache.volume".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.fake.browser".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.document.date".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.document.xmp.date".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.document.view.mode".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.html.in.dynamic.data".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.extra.resource.loaders".equals(param)) {
            this.params.put(param, value);
        } else if ("melvatro.print.dialog.popup".equals(param)) {
        } else {
            if ("melvatro.omit.default.style".equals(param)) {
                this.omitDefaultStyle = true;
            } else if ("melvatro.dump.no.default.style".equals(param) && "false".equals(value)) {
                StyleDeclaration.debug = true;
            } else if ("melvatro.disable.external.attachments".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.allowed.resource.location".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.generate.tooltips".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.initial.page.number".equals(param)) {
                try {
                    this.initialPageNumber = Integer.parseInt(value);
                } catch (Exception e) {
                }
            } else if ("melvatro.http.request.dispatcher".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.image.repository".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.cache.images.in.tmp.dir".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.media.type.print".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.force.rtl".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.keep.trailing.blank.pages".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.disable.woff".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.disable.woff2".equals(param)) {
                this.params.put(param, value);
            } else if ("melvatro.document.id".equals(param)) {
                this.params.put(param, value);
            }
        }
        // An empty map goes back to null, so a first call with an unknown key leaves params null.
        if (this.params.size() == 0) {
            this.params = null;
        }
    }

    /**
     * Total pages and document height come back as Long from the last write or render. The right
     * edge is a Long worked out on first request, from the last renderer's root box or, before any
     * write, from a measuring layout; a result of 16383 or more is ignored. pdfa.status returns an
     * array copy of the status messages. Unknown keys return null.
     */
    public Object getLastRenderInfo(String paramName) throws ForcedTerminationException {
        if ("melvatro.total.pages".equals(paramName)) {
            return new Long(this.totalPages);
        } else if ("melvatro.right.edge.px".equals(paramName)) {
            if (this.rightEdgePx == 0) {
                if (this.renderer != null) {
                    this.rightEdgePx = (int) this.renderer.getRootBox().getRightEdge();
                } else {
                    try {
                        float rep = measureHtmlWidth();
                        if (rep < 16383.0f) {
                            this.rightEdgePx = (int) rep;
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return new Long(this.rightEdgePx);
        } else if ("melvatro.document.height.px".equals(paramName)) {
            return new Long(this.documentHeight);
        } else if ("melvatro.pdfa.status".equals(paramName)) {
            StatusMessage[] result = new StatusMessage[this.statusMessages.size()];
            for (int i = 0; i < this.statusMessages.size(); i++) {
                result[i] = this.statusMessages.get(i);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * The range string is passed unchanged to each renderer's constructor.
     */
    public void outputRange(String range) {
        this.log.append("outputRange: [" + range + "]\n");
        this.outputRange = range;
    }

    /**
     * Wraps the listener in a ProgressReporter, which the writers pass to their renderers.
     */
    public void monitorProgressWith(ProgressListener listener) {
        if (this.document != null) {
            throw new InvokeException("the method should be called before readHTML()");
        }
        this.progressReporter = new ProgressReporter(listener);
    }

    /**
     * Hidden entries are stored under the key with %%% in front, so a hidden Dept becomes %%%Dept;
     * a repeated key replaces its value. The map goes to the PDF, RTF and DOCX writers.
     */
    public void addMetadata(String key, String value, boolean hidden) {
        if (this.metadata == null) {
            this.metadata = new HashMap<>();
        }
        if (hidden) {
            key = "%%%" + key;
        }
        this.log.append("addMetadata: " + key + "=" + value + "\n");
        this.metadata.put(key, value);
    }

    /**
     * Updates an existing cache as well as the flag that parseDocument applies to any cache later.
     */
    public void applyKerning(boolean flag) {
        this.log.append("applyKerning=" + flag + "\n");
        this.kerningEnabled = flag;
        if (this.fontCache != null) {
            this.fontCache.setApplyKerning(flag);
        }
    }

    /**
     * Same pattern as applyKerning, for complex-script support.
     */
    public void enableLigatures(boolean flag) {
        this.log.append("supportComplexScripts=" + flag + "\n");
        this.ligaturesEnabled = flag;
        if (this.fontCache != null) {
            this.fontCache.supportComplexScripts(flag);
        }
    }

    /**
     * Exposes the font cache so that another instance can reuse it through setCache; it is null
     * before readHTML unless one was set.
     */
    public Object getCache() {
        return this.fontCache;
    }

    /**
     * Anything that is not a FontCache, null included, is logged and ignored, and the current
     * cache stays.
     */
    public void setCache(Object newCache) {
        this.log.append("setCache: " + (newCache == null ? "null" : "not null") + "\n");
        if (newCache instanceof FontCache) {
            this.fontCache = (FontCache) newCache;
        }
    }

    /**
     * Thread count given to the FileCache that parseDocument creates; a reused cache keeps its
     * own.
     */
    public void asyncResourceLoader(int threads) {
        this.log.append("asyncResourceLoader: " + threads + "\n");
        this.asyncLoaderThreads = threads;
    }

    // registers a no-op handler for the "java:" scheme so that such URLs can be constructed
    static {
        try {
            // URL.setURLStreamHandlerFactory can be called only once per JVM and throws an Error
            // on a second call. Catching it lets class loading continue when another factory is
            // already installed, in which case that factory handles java: URLs.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Returning null for other protocols leaves them to the JDK's built-in
                    // handlers.
                    return "java".equals(protocol) ? new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URLConnection(url) {
                                @Override
                                public void connect() throws IOException {
                                }
                            };
                        }
                    } : null;
                }
            });
        } catch (Error err) {
        }
    }
}
