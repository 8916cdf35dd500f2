/*
 * Converts an HTML document into PDF, RTF or page images. A caller first configures an instance
 * through setters such as fonts, page sizes and margins, headers, footers, watermarks, styles and
 * params, then calls a readHTML overload once. That call loads and parses the source into
 * parsedDocument. One of writePDF, writeRTF or renderAsImages then lays out the parsed tree and
 * emits output. Many setters throw once parsedDocument is set, so they must come before readHTML,
 * and headers, footers, watermarks and backgrounds reach the parser as injected HTML fragments.
 * Most setters also append a line to logBuilder, whose text is handed to the PDF renderer, and the
 * static initializer installs a JVM-wide URL handler factory for the "java" protocol.
 */
package com.melvatro;

import com.melvatro.cache.CachedResource;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.ParsedDocument;
import com.melvatro.html.doc.HtmlDocumentParser;
import com.melvatro.html.doc.render.BaseRenderer;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.render.to.DocumentRenderer;
import com.melvatro.html.doc.render.to.PageImageRenderer;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.render.to.RtfRenderer;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.util.AbstractStyle;
import com.melvatro.util.ImageEncoder;
import com.melvatro.util.PdfUtils;
import com.melvatro.util.PdfTextUtils;
import com.melvatro.util.InjectedHtml;
import com.melvatro.util.LicenseManager;
import com.melvatro.util.ProgressTracker;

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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Main entry-point for the HTML to PDF conversion.
 */
public class MELVATRO
{
    /**
     * Name of the font properties file that the useTTF overloads look for in a font directory, or
     * generate when it is missing.
     */
    private static final String FONT_PROPERTIES_FILE = "pd4fonts.properties";
    private static final String FILE_ENCODING_PROPERTY = "file.encoding";
    /**
     * Capacity of additionalStyles; both addStyle overloads throw once all 40 slots are filled.
     */
    private static final int MAX_ADDITIONAL_STYLES = 40;

    // Registers a no-op handler for the "java" protocol so that such URLs can be constructed
    static
    {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error if a
        // factory is already set. Catching the Error keeps class initialization from failing in
        // that case, and the existing factory then stays in place.
        try
        {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory()
            {
                @Override
                public URLStreamHandler createURLStreamHandler(final String protocol)
                {
                    // Returning null for any other protocol makes the JDK fall back to its
                    // built-in handler, so only "java:" URLs are affected.
                    return "java".equals(protocol) ? new URLStreamHandler()
                    {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException
                        {
                            // The connection's connect() does nothing, so constructing and opening
                            // a "java:" URL succeeds without any I/O.
                            return new URLConnection(u)
                            {
                                @Override
                                public void connect() throws IOException
                                {
                                }
                            };
                        }
                    } : null;
                }
            });
        }
        catch (Error ignored)
        {
        }
    }

    /**
     * Default license file name; the constructor looks for it in the working directory first and
     * otherwise requests it under the "java:" scheme.
     */
    private static final String LICENSE_FILE = "melvatro.lic";
    private String documentTitle;
    private String authorName;
    /**
     * Caller-supplied source stream set by readHTML(InputStream, ...); renderDocument uses it only
     * when sourceUrls is null.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set only by readHTML(URL, ...) and always as a single-element array; when present it takes
     * precedence over inputStream.
     */
    private URL[] sourceUrls;
    /**
     * Fragments collected by injectHtml, including headers, footers, watermarks and backgrounds.
     * The parser receives a copy, and the copy is renewed after each restarted parse attempt.
     */
    private ArrayList<InjectedHtml> injectedHtmlFragments;
    /**
     * Font locations accumulated by the useTTF overloads: directories, URLs or generated
     * properties file paths. Converted to an array only when renderDocument creates a new
     * FontCache.
     */
    private Vector<String> fontPaths;
    private File imageDir;
    private String imageName;
    private ProgressListener progressListener;
    private ProgressTracker progressTracker;
    private String formsName;
    private String formsCustom;
    private Properties renderParams;
    private Vector<StatusMessage> statusMessages;
    private String outputRange;
    /**
     * Metadata entries for the renderers; addMetadata prefixes names with "%%%" when documentsOnly
     * is true.
     */
    private HashMap<String, String> metadata;
    private HashMap<String, String> cookies;
    /**
     * Page count of the last render, computed as page breaks plus one; writePDF also adjusts it
     * for merged pages.
     */
    private int totalPages;
    private boolean adjustHtmlWidthEnabled;
    /**
     * Page sizes keyed by a page scope string such as "1+", matched against page numbers through
     * PdfUtils.matchesRange. After parsing, entries from CSS are merged in.
     */
    private HashMap<String, PageSize> pageSizeMap;
    private HashMap<String, PageMargins> pageMarginsMap;
    private boolean applyKerningEnabled;
    private Map renderingHints;
    private boolean embedTtf;
    private boolean embedTtfFonts;
    private String permissionsPassword;
    private boolean encryptionEnabled;
    private int permissionFlags;
    private short fitVertically;
    private String sessionId;
    private boolean omitDefaultStyle;
    /**
     * First page number passed to each renderer; writePDF raises it by the number of replaced
     * pages when merging without append.
     */
    private int initialPageNumber = 1;
    private List<String> resourceProviders;
    private Map<String, String> dynamicData;
    private Object httpRequest;
    private Object httpResponse;
    /**
     * Right edge of the content in pixels; set by width adjustment or lazily by getLastRenderInfo.
     */
    private int rightEdgePx;
    private int documentHeight;

    private boolean hyperlinksDisabled;
    private boolean bookmarksFromAnchors;
    private boolean bookmarksFromHeadings;
    private boolean strictParsing;
    private short logLevel;
    private boolean formsEnabled;
    private boolean encodingOverridden;
    private Map<String, String> documentActionHandlers;
    private PdfDocument mergeDocument;
    private int mergeFirstPage;
    private int mergeToPage;
    private boolean mergeAppend;
    /**
     * Column count, kept at 1 or more by generateMulticolumn.
     */
    private int multicolumnCount = 1;
    private float multicolumnGap = 0;
    private String proxy;
    private Map<String, CustomTag> customTagHandlers;
    private String basicAuth;
    /**
     * Encoding for the source; each readHTML overload overwrites it, and null lets renderDocument
     * take the encoding reported by the cached resource.
     */
    private String documentEncoding = "ISO8859_1";
    private boolean debugOutput;
    private DocumentRenderer renderer;
    /**
     * Assigned only when a render call returns RenderResult.SUCCESS; dump() requires it for any
     * flag bits above the lowest two.
     */
    private BaseRenderer renderedRoot;//the root of the rendered tree
    /**
     * Fixed-size table filled from the front by addStyle; a null slot marks the first free
     * position, and the whole array is handed to the parser.
     */
    private HtmlDocumentParser.StyleSource[] additionalStyles = new HtmlDocumentParser.StyleSource[MAX_ADDITIONAL_STYLES];
    /**
     * Page break numbers from the last successful render, used for totalPages and dump().
     */
    private ArrayList<Integer> pageBreaks;
    /**
     * Set by terminate(); testTermination() checks it between processing steps and throws once it
     * is true.
     */
    private boolean terminated;
    private int asyncLoaderThreads;
    private LicenseManager.License license;
    private FontCache fontCache;
    /**
     * Diagnostic text that starts with version, JDK and OS lines; nearly every setter appends a
     * line, and writePDF passes the whole text to the PDF renderer.
     */
    private StringBuilder logBuilder = new StringBuilder();
    /**
     * Non-null once readHTML has parsed a document; setters that must precede parsing test it and
     * throw, and output methods throw while it is null.
     */
    private ParsedDocument parsedDocument;
    private URL baseUrl;
    /**
     * -1 means unset; computeHtmlWidth derives a width from the page-1 size and margins whenever
     * the value is not positive.
     */
    private int htmlWidth = -1;

    public MELVATRO()
    {
        // Uses log level 0, which suppresses console warnings that are guarded by logLevel > 0.
        this(0);
    }

    public MELVATRO(int logLevel)
    {
        // The environment lines are written first so every log text begins with them.
        logBuilder.append("Version: " + getVersion() + "\n");
        logBuilder.append("JDK version: " + System.getProperty("java.version") + "\n");
        logBuilder.append("OS version: " + System.getProperty("os.name") + " ");
        logBuilder.append(System.getProperty("os.version") + "\n");
        statusMessages = new Vector<StatusMessage>();
        // Reading a system property can throw a SecurityException under a security manager, so any
        // Throwable only skips the encoding line.
        try
        {
            logBuilder.append("file encoding: " + System.getProperty(FILE_ENCODING_PROPERTY) + "\n");
        }
        catch (Throwable ignored)
        {
        }
        this.logLevel = (short) logLevel;
        // A license file in the working directory is read through a "file:" URL; otherwise the
        // same name is requested under the "java:" scheme served by the handler installed above.
        if (new File(LICENSE_FILE).exists())
        {
            applyLicense("file:" + LICENSE_FILE);
        }
        else
        {
            applyLicense("java:" + LICENSE_FILE);
        }
    }

    public MELVATRO(String licenseFileUrl)
    {
        // this() has already applied the default license, so a non-null URL replaces it and a null
        // URL clears it; isDemoMode() treats a null license as demo.
        this();
        if (licenseFileUrl != null)
        {
            applyLicense(licenseFileUrl);
        }
        else
        {
            license = null;
        }
        // TTF embedding defaults to on only in this constructor; the other two leave embedTtf
        // false until embedTTFs is called.
        embedTtf = true;
    }

    /**
     * Builds a License from the URL, and when that is a demo license, fetches the URL's bytes
     * through a FileCache and builds a License from the text instead. The FileCache uses "file:."
     * as base when no baseUrl is known yet. A ForcedTerminationException during the fetch leaves
     * the first License in place. Returns true only when the final license is not a demo.
     */
    public boolean applyLicense(String licenseFileUrl)
    {
        license = new LicenseManager.License(licenseFileUrl);
        if (license.demo)
        {
            FileCache licenseCache = new FileCache(
                    this, baseUrl == null ? "file:." : baseUrl.toString(), resourceProviders, httpRequest, httpResponse,
                    renderParams, 0, logLevel);
            try
            {
                byte[] filedata = licenseCache.getBytes(licenseFileUrl, false);
                if (filedata != null && filedata.length > 0)
                {
                    license = new LicenseManager.License(new String(filedata));
                }
            }
            catch (ForcedTerminationException ignored)
            {
            }
        }
        // Records the license capability flags in the log text that later goes into the PDF
        // renderer.
        logBuilder.append("license: " + license.getProductName() + "," + license.hasImages() + "," + license.isFullLicense() + "," + license.hasPdfa() + "," + license.hasFonts() + "," + license.isPro() + "," + license.hasRtf() + "\n");
        return !license.demo;
    }

    public final boolean isDemoMode()
    {
        // A null license, as left by the String constructor with null, counts as demo mode.
        return license == null || license.demo;
    }

    public final boolean isPro()
    {
        // Without a license, Pro-only setters still store their values but log or print a warning.
        return license != null && license.isPro();
    }

    /**
     * Returns a current version of MELVATRO library
     *
     * @return a version string
     */
    public static String getVersion()
    {
        // For a snapshot version the last 8 characters, the length of "SNAPSHOT", are replaced by
        // the build date, so "x.y-SNAPSHOT" becomes "x.y-" followed by BUILD_DATE.
        if (LicenseManager.License.VERSION.endsWith("SNAPSHOT"))
        {
            return LicenseManager.License.VERSION.substring(0, LicenseManager.License.VERSION.length() - 8) + LicenseManager.License.BUILD_DATE;
        }
        else
        {
            return LicenseManager.License.VERSION;
        }
    }

    /**
     * Returns build date of MELVATRO library
     *
     * @return build date
     */
    public static Date getVersionBuildDate()
    {
        // BUILD_DATE is expected in yyyyMMdd-HHmm form; " GMT" is appended so the "z" pattern
        // letter fixes the zone, and an unparsable value yields null.
        SimpleDateFormat versionDateParser = new SimpleDateFormat("yyyyMMdd-HHmm z");
        try
        {
            return versionDateParser.parse(LicenseManager.License.BUILD_DATE + " GMT");
        }
        catch (ParseException ignored)
        {
            return null;
        }
    }

    /**
     * Only records the merge request; writePDF performs the merge after rendering. A non-Pro
     * license adds a status message and optional warning but still stores the values, and a
     * negative toPage is later replaced by the merge document's page count.
     */
    public void merge(PdfDocument pdfToMerge, int fromPage, int toPage, boolean doAppend)
    {
        if (!isPro())
        {
            statusMessages.add(StatusMessage.getMessage(6, null));
            if (logLevel > 0)
            {
                System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
            }
        }
        mergeDocument = pdfToMerge;
        mergeFirstPage = fromPage;
        mergeToPage = toPage;
        mergeAppend = doAppend;
    }

    public void terminate()
    {
        // The flag only takes effect at the next testTermination() call, which throws
        // ForcedTerminationException and aborts parsing.
        terminated = true;
    }

    /**
     * Assign input stream
     *
     * @param inputStream input stream
     * @throws InvokeException
     * @throws IOException
     */
    public void readHTML(InputStream inputStream) throws InvokeException, IOException
    {
        // Passes a null encoding, so documentEncoding becomes null and encodingOverridden stays
        // unchanged.
        readHTML(inputStream, null, null);
    }

    /**
     * Assign input stream and override its encoding
     *
     * @param inputStream input stream
     * @param baseURL baseURL
     * @param overrideEncoding overrideEncoding
     * @throws InvokeException
     * @throws IOException
     */
    public void readHTML(InputStream inputStream, URL baseURL, String overrideEncoding) throws InvokeException, IOException
    {
        // A null stream is rejected before any field is changed.
        if (inputStream == null)
        {
            throw new InvokeException("input stream reader is null");
        }
        this.inputStream = inputStream;
        // "default", in any case, selects the platform file.encoding, falling back to ISO8859_1
        // when the property cannot be read.
        if ("default".equalsIgnoreCase(overrideEncoding))
        {
            try
            {
                documentEncoding = System.getProperty("file.encoding", "ISO8859_1");
            }
            catch (Throwable ignored)
            {
                documentEncoding = "ISO8859_1";
            }
        }
        else
        {
            // Any other value, including null, replaces documentEncoding; only a non-null value
            // marks the encoding as overridden.
            this.documentEncoding = overrideEncoding;
            if (overrideEncoding != null)
            {
                encodingOverridden = true;
            }
        }
        // Relative resource references in the document are resolved against this URL; null makes
        // the FileCache use "file:.".
        baseUrl = baseURL;
        // Parsing happens here, so readHTML is the single parse step and a second call throws from
        // renderDocument.
        renderDocument();
    }

    /**
     * Assign input stream
     *
     * @param inputStream input stream
     * @param baseURL baseURL
     * @throws InvokeException
     * @throws IOException
     */
    public void readHTML(InputStream inputStream, URL baseURL) throws InvokeException, IOException
    {
        // Unlike the one-argument overload, this one passes "default", so the platform encoding is
        // used rather than null.
        readHTML(inputStream, baseURL, "default");
    }

    /**
     * Assign source <code>url</code> to work with
     *
     * @param url input url
     * @throws InvokeException
     * @throws IOException
     */
    public void readHTML(URL url) throws InvokeException, IOException
    {
        // A null encoding leaves documentEncoding null, so renderDocument takes the encoding the
        // cached resource reports.
        readHTML(url, null);
    }

    /**
     * Assign source <code>url</code> to work with
     *
     * @param url input url
     * @param overrideEncoding overrideEncoding
     * @throws InvokeException
     * @throws IOException
     */
    public void readHTML(URL url, String overrideEncoding) throws MalformedURLException, InvokeException, IOException
    {
        // Encoding handling below matches the stream overload; the URL itself also becomes the
        // base URL.
        if (url == null)
        {
            throw new InvokeException("URL is null");
        }
        if ("default".equalsIgnoreCase(overrideEncoding))
        {
            try
            {
                documentEncoding = System.getProperty("file.encoding", "ISO8859_1");
            }
            catch (Throwable ignored)
            {
                documentEncoding = "ISO8859_1";
            }
        }
        else
        {
            this.documentEncoding = overrideEncoding;
            if (overrideEncoding != null)
            {
                encodingOverridden = true;
            }
        }
        // Only element 0 is ever read; renderDocument loads it through the FileCache.
        this.sourceUrls = new URL[1];
        this.sourceUrls[0] = url;
        this.baseUrl = url;
        renderDocument();
    }

    public void setLogLevel(int logLevel)
    {
        // Narrowed to short; log() compares message levels against this value.
        this.logLevel = (short) logLevel;
    }

    /**
     * Registers a font location. Null or blank input is only logged, and "http:", "https:" and
     * "java:" locations are accepted unchecked. A "file:" URL has its path checked on disk and any
     * other string is checked as a local path, either failing with FileNotFoundException. Accepted
     * entries are appended to fontPaths in call order.
     */
    public void useTTF(String modifier) throws FileNotFoundException
    {
        if (modifier == null || "".equals(modifier))
        {
            log(16, "Given font directory path is null or blank");
        }
        else
        {
            if (logLevel > 0 && !isPro())
            {
                log(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            String modifierLower = modifier.toLowerCase();
            // Remote and classpath-style locations cannot be checked on disk, so they are accepted
            // without a test.
            if (!(modifierLower.startsWith("http:") || modifierLower.startsWith("https:") || modifierLower.startsWith("java:")))
            {
                if (modifierLower.startsWith("file:"))
                {
                    try
                    {
                        URL url = new URL(modifier);
                        if (!new File(url.getPath()).exists())
                        {
                            throw new FileNotFoundException(url.getPath() + " not found");
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        // A malformed "file:" URL is reported as FileNotFoundException so callers
                        // handle a single exception type.
                        throw new FileNotFoundException(e.getMessage());
                    }
                }
                else
                {
                    File fontFile = new File(modifier);
                    if (!fontFile.exists())
                    {
                        throw new FileNotFoundException(fontFile.getAbsolutePath() + " not found");
                    }
                }
            }
            logBuilder.append("ttf: " + modifier + "\n");
            if (fontPaths == null)
            {
                fontPaths = new Vector<String>();
            }
            fontPaths.addElement(modifier);
        }
    }

    /**
     * Same checks as the one-argument overload, but with issueProperties set, a local directory
     * lacking the properties file gets one generated inside it before it is registered.
     */
    public void useTTF(String fontDirectory, boolean issueProperties) throws FileNotFoundException
    {
        if (fontDirectory == null || "".equals(fontDirectory))
        {
            log(16, "Given font directory path is null or blank");
        }
        else
        {
            if (logLevel > 0 && !isPro())
            {
                log(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            String directoryLower = fontDirectory.toLowerCase();
            if (!(directoryLower.startsWith("http:") || directoryLower.startsWith("https:") || directoryLower.startsWith("java:")))
            {
                if (directoryLower.startsWith("file:"))
                {
                    try
                    {
                        URL url = new URL(fontDirectory);
                        File file = new File(url.getPath());
                        if (!file.exists())
                        {
                            throw new FileNotFoundException(url.getPath() + " not found");
                        }
                        else if (issueProperties && file.isDirectory() && !(new File(file, FONT_PROPERTIES_FILE).exists()))
                        {
                            try
                            {
                                // Source and destination are both the directory, so the properties
                                // file is written into the font directory itself and reused on
                                // later calls.
                                FontCache.generateFontPropertiesFile(file.getAbsolutePath(), file.getAbsolutePath(), logLevel);
                            }
                            catch (IOException e)
                            {
                                throw new FileNotFoundException(e.getMessage());
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        throw new FileNotFoundException(e.getMessage());
                    }
                }
                else
                {
                    File fontFile = new File(fontDirectory);
                    if (!fontFile.exists())
                    {
                        throw new FileNotFoundException(fontDirectory + " not found");
                    }
                    else if (issueProperties && fontFile.isDirectory() && !(new File(fontFile, FONT_PROPERTIES_FILE).exists()))
                    {
                        try
                        {
                            FontCache.generateFontPropertiesFile(fontFile.getAbsolutePath(), fontFile.getAbsolutePath(), logLevel);
                        }
                        catch (IOException e)
                        {
                            throw new FileNotFoundException(e.getMessage());
                        }
                    }
                }
            }
            logBuilder.append("ttf*: " + fontDirectory + "\n");
            if (fontPaths == null)
            {
                fontPaths = new Vector<String>();
            }
            fontPaths.addElement(fontDirectory);
        }
    }

    /**
     * Instead of the directory, registers a properties file generated in java.io.tmpdir whose name
     * combines idPrefix, the hash of the lower-cased path and FONT_PROPERTIES_FILE. An existing
     * file of that name is reused without regeneration. Remote or "java:" locations, and local
     * paths that are plain files, leave fontFile null and add nothing.
     */
    public void useTTF(String fontDirectory, String idPrefix) throws FileNotFoundException
    {
        if (fontDirectory == null || "".equals(fontDirectory))
        {
            log(16, "Given font directory path is null or blank");
        }
        else
        {
            if (logLevel > 0 && !isPro())
            {
                log(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            logBuilder.append("ttf: " + fontDirectory + ", [" + idPrefix + "]\n");
            File fontFile = null;
            String propertiesFileName = null;
            String directoryLower = fontDirectory.toLowerCase();
            if (!(directoryLower.startsWith("http:") || directoryLower.startsWith("https:") || directoryLower.startsWith("java:")))
            {
                if (directoryLower.startsWith("file:"))
                {
                    try
                    {
                        URL url = new URL(fontDirectory);
                        File originalFile = new File(url.getPath());
                        if (!originalFile.exists())
                        {
                            throw new FileNotFoundException(url.getPath() + " not found");
                        }
                        else if (originalFile.isDirectory())
                        {
                            File tempdir = new File(System.getProperty("java.io.tmpdir"));
                            // The hash of the lower-cased path lets different directories with the
                            // same prefix get separate files; for prefix "a" the name is "a-"
                            // followed by the hash and "-pd4fonts.properties".
                            propertiesFileName = idPrefix + "-" + url.getPath().toLowerCase().hashCode() + "-" + FONT_PROPERTIES_FILE;
                            fontFile = new File(tempdir, propertiesFileName);
                            if (!fontFile.exists())
                            {
                                try
                                {
                                    FontCache.generateFontPropertiesFile(originalFile.getAbsolutePath(), fontFile.getAbsolutePath(), idPrefix, logLevel);
                                }
                                catch (IOException e)
                                {
                                    throw new FileNotFoundException(e.getMessage());
                                }
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        throw new FileNotFoundException(e.getMessage());
                    }
                }
                else
                {
                    File originalFile = new File(fontDirectory);
                    if (!originalFile.exists())
                    {
                        throw new FileNotFoundException(fontDirectory + " not found");
                    }
                    else if (originalFile.isDirectory())
                    {
                        File tempdir = new File(System.getProperty("java.io.tmpdir"));
                        propertiesFileName = idPrefix + "-" + originalFile.getPath().toLowerCase().hashCode() + "-" + FONT_PROPERTIES_FILE;
                        fontFile = new File(tempdir, propertiesFileName);
                        if (!fontFile.exists())
                        {
                            try
                            {
                                FontCache.generateFontPropertiesFile(originalFile.getAbsolutePath(), fontFile.getAbsolutePath(), idPrefix, logLevel);
                            }
                            catch (IOException e)
                            {
                                throw new FileNotFoundException(e.getMessage());
                            }
                        }
                    }
                }
            }
            // Only the local-directory branches set fontFile, so only a generated or reused
            // properties file is registered here.
            if (fontFile != null && fontFile.exists())
            {
                if (fontPaths == null)
                {
                    fontPaths = new Vector<String>();
                }
                fontPaths.addElement(fontFile.getPath());
            }
        }
    }

    public void embedTTFs(boolean embed, boolean useForBuiltinFonts)
    {
        // embed controls embedding of TTF fonts; useForBuiltinFonts is stored separately and both
        // reach the FontCache when renderDocument creates it.
        logBuilder.append("embedttf: " + embed + ", " + useForBuiltinFonts + "\n");
        embedTtf = embed;
        embedTtfFonts = useForBuiltinFonts;
    }

    public void generateForms(boolean generateForms, String styleName)
    {
        logBuilder.append("pdfforms: " + generateForms + ", " + styleName + "\n");
        if (logLevel > 0 && !isPro())
        {
            // The warning appears only when logging is on; the settings are stored regardless of
            // license.
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
        formsEnabled = generateForms;
        formsName = styleName;
    }

    public void generateForms(boolean generateForms, String styleName, String actionStyle)
    {
        logBuilder.append("pdfforms: " + generateForms + ", " + styleName + ", [" + actionStyle + "]\n");
        if (logLevel > 0 && !isPro())
        {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
        // Same as the two-argument overload, plus an action style string kept in formsCustom; both
        // are passed to the parsed document after parsing.
        formsEnabled = generateForms;
        formsName = styleName;
        formsCustom = actionStyle;
    }

    public void generateMulticolumn(int columns, int gutter, boolean inmillimetres)
    {
        logBuilder.append("multicolumn: " + columns + ", " + gutter + (inmillimetres ? "mm" : "pt") + "\n");
        if (logLevel > 0 && !isPro())
        {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        }
        // Column counts below 1 become 1. The gutter is converted when given in millimetres, so 10
        // mm becomes 10 * 2.835 + 0.5 = 28.85 pt.
        multicolumnCount = Math.max(1, columns);
        if (inmillimetres)
        {
            multicolumnGap = translateToPt(gutter);
        }
        else
        {
            multicolumnGap = gutter;
        }
    }

    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response)
    {
        logBuilder.append("useHttpRequest\n");
        // Kept as Object references and passed to every FileCache created later, including the one
        // used for license loading.
        httpRequest = request;
        httpResponse = response;
    }

    public void addCustomResourceProvider(String prefix)
    {
        // Each prefix is appended in call order, duplicates included, and the list is passed to
        // the FileCache when it is created.
        logBuilder.append("addCustomResourceProvider: " + prefix + "\n");
        if (resourceProviders == null)
        {
            resourceProviders = new ArrayList<String>();
        }
        resourceProviders.add(prefix);
    }

    public void addCustomTagHandler(String tagLocalName, CustomTag tagHandler)
    {
        logBuilder.append("addCustomTagHandler: " + tagLocalName + "\n");
        if (customTagHandlers == null)
        {
            customTagHandlers = new HashMap<String, CustomTag>();
        }
        // Handlers are keyed by local tag name, so a second registration for the same name
        // replaces the first; the map is handed to the parser in renderDocument.
        customTagHandlers.put(tagLocalName, tagHandler);
    }

    public void generateBookmarksFromHeadings(boolean generateOutlinesFromHeadings)
    {
        logBuilder.append("outlines: from headings=" + generateOutlinesFromHeadings + "\n");
        // The two bookmark sources are kept mutually exclusive, and the last call of either method
        // wins; passing false here turns anchors on.
        bookmarksFromHeadings = generateOutlinesFromHeadings;
        bookmarksFromAnchors = !generateOutlinesFromHeadings;
    }

    public void generateBookmarksFromAnchors(boolean createBookmarks)
    {
        logBuilder.append("outlines: from anchors=" + createBookmarks + "\n");
        bookmarksFromAnchors = createBookmarks;
        // Passing false turns heading-based bookmarks on, the mirror of
        // generateBookmarksFromHeadings.
        bookmarksFromHeadings = !createBookmarks;
    }

    public void setSessionID(String sessionId)
    {
        // The session ID is applied to the FileCache during readHTML, so setting it afterwards is
        // rejected.
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("sessionID: " + sessionId + "\n");
        this.sessionId = sessionId;
    }

    /**
     * Sets the encoding and marks it overridden. Every readHTML overload assigns documentEncoding
     * again, so the value given here is replaced by the readHTML argument, while
     * encodingOverridden stays true.
     */
    public void overrideDocumentEncoding(String encoding)
    {
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("override encoding: " + encoding + "\n");
        documentEncoding = encoding;
        encodingOverridden = true;
    }

    public void enableHyperlinks(boolean enableHyperlinks)
    {
        logBuilder.append("enable hyperlinks=" + enableHyperlinks + "\n");
        // Stored inverted and handed to the parsed document after parsing.
        hyperlinksDisabled = !enableHyperlinks;
    }

    public void setPageHeader(String html, int height) throws InvokeException
    {
        // A null scope becomes "1+" in the three-argument overload.
        setPageHeader(html, height, null);
    }

    /**
     * Sets a custom page header.
     *
     * @param headerHTML header HTML to render
     * @param height header height in px; ignored if not positive
     * @param applyTo page scope; "1+" if null
     * @throws InvokeException thrown when the HTML is null or the method is called after readHTML()
     */
    public void setPageHeader(String headerHTML, int height, String applyTo) throws InvokeException
    {
        if (headerHTML == null)
        {
            throw new InvokeException("invalid header config (null)");
        }
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("header HTML: " + headerHTML.length() + "bytes, height=" + height + ", scope: [" + applyTo + "]\n");
        if (applyTo == null)
        {
            applyTo = "1+";
        }
        // Wraps the header in a melvatro:page.header element carrying the scope and, for a
        // positive height, an inline height style; height 40 with a null scope yields scope="1+"
        // style="height: 40px;". The fragment is injected as a whole document.
        injectHtml("<melvatro:page.header injected scope=\"" + applyTo + "\"" + (height > 0 ? " style=\"height: " + height + "px;\"" : "") + ">" + headerHTML + "</melvatro:page.header>", true);
    }

    /**
     * Sets a custom page footer for all pages.
     *
     * @param footer footer HTML to render
     * @param height footer height in px; ignored if not positive
     */
    public void setPageFooter(String footer, int height) throws InvokeException
    {
        // Delegates with a null scope, which becomes "1+".
        setPageFooter(footer, height, null);
    }

    /**
     * Mirrors setPageHeader but wraps the HTML in melvatro:page.footer; the null check reports the
     * same message text as the header.
     */
    public void setPageFooter(String footer, int height, String applyTo) throws InvokeException
    {
        if (footer == null)
        {
            throw new InvokeException("invalid header config (null)");
        }
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("footer HTML: " + footer.length() + "bytes, height=" + height + ", scope: [" + applyTo + "]\n");
        if (applyTo == null)
        {
            applyTo = "1+";
        }
        injectHtml("<melvatro:page.footer injected scope=\"" + applyTo + "\"" + (height > 0 ? " style=\"height: " + height + "px;\"" : "") + ">" + footer + "</melvatro:page.footer>", true);
    }

    /**
     * Sets the watermark.
     *
     * @param watermarkText watermark HTML
     * @param x the left position of the watermark
     * @param y the top position of the watermark
     * @param opacity the opacity of watermark (1 means 100%)
     * @param rotation the rotation angle of watermark in degrees
     * @param zoom watermark scale (1 means 100%)
     * @param forScreen true if watermark requires rendering to screen canvas
     * @param forPrint true if watermark requires rendering to printer canvas
     * @param mediaTypes page scope; "1+" if null
     */
    public void setWatermark(
            String watermarkText, float x, float y, float opacity, float rotation, float zoom, boolean forScreen,
            boolean forPrint, String mediaTypes)
    {
        if (watermarkText == null)
        {
            throw new InvokeException("invalid watermark config (null)");
        }
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("setWatermark: " + watermarkText.length() + "," + x + "," + y + "," + opacity + "," + rotation + "," + zoom + "," + forScreen + "," + forPrint + "," + mediaTypes + "\n");
        // With neither screen nor print requested, nothing is injected, although the call is still
        // logged.
        if (!forPrint && !forScreen)
        {
            return;
        }
        if (mediaTypes == null)
        {
            mediaTypes = "1+";
        }
        // Opacity and zoom are written as percentages, so 0.7 becomes "70.0%" and 2.0 becomes
        // "200.0%". Both media flags produce " media: screen, print;". The position, angle and
        // scope go into the same melvatro:watermark element.
        injectHtml("<melvatro:watermark injected " +
                " style=\"opacity: " + (100f * opacity) + "%; " +
                "left: " + x + "; " +
                "top: " + y + "; " +
                "scale: " + (100f * zoom) + "%; " +
                "angle: " + rotation + "deg;" +
                " media:" + (forScreen ? " screen" : "") + (forScreen && forPrint ? "," : "") + (forPrint ? " print" : "") + ";" +
                "\" scope=\"" + mediaTypes + "\">" +
                watermarkText + "</melvatro:watermark>", true);
    }

    /**
     * Sets custom page background
     *
     * @param html handmade HTML
     * @see #setPageBackground(String, String)
     */
    public void setPageBackground(String html)
    {
        // Applies the background to scope "1+".
        setPageBackground(html, null);
    }

    /**
     * Sets custom page background
     *
     * @param html handmade HTML
     * @param pageScopes page scope; "1+" if null
     */
    public void setPageBackground(String html, String pageScopes)
    {
        if (html == null)
        {
            throw new InvokeException("invalid page background config (null)");
        }
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("setPageBackground: " + html.length() + " " + pageScopes + "\n");
        // A null scope becomes "1+"; unlike headers and footers, the background element carries no
        // "injected" attribute.
        injectHtml("<melvatro:page.background scope=\"" + (pageScopes == null ? "1+" : pageScopes) + "\">" + html + "</melvatro:page.background>", true);
    }

    public void setPermissions(String userPassword, int permissionFlags)
    {
        // A password that is only whitespace is stored as null; any other value, null included, is
        // kept as given.
        if (userPassword != null && userPassword.trim().length() == 0)
        {
            permissionsPassword = null;
        }
        else
        {
            permissionsPassword = userPassword;
        }
        logBuilder.append("setPermissions: " + permissionFlags + "\n");
        // Encryption is enabled by any call, even with a null password; the flags are passed to
        // the PDF renderer and to the merge step only when this flag is set.
        encryptionEnabled = true;
        this.permissionFlags = permissionFlags;
    }

    public void setCookie(String name, String value)
    {
        // Null or blank names and values are ignored; accepted cookies are copied into the
        // FileCache cookie manager during readHTML.
        if (name == null || value == null || name.trim().length() == 0 || value.trim().length() == 0)
        {
            return;
        }
        logBuilder.append("setCookie: " + name + "\n");
        if (cookies == null)
        {
            cookies = new HashMap<String, String>();
        }
        cookies.put(name, value);
    }

    public void setHttpOptions(String proxy, String basicAuth)
    {
        // Proxy and basic authentication are applied to the FileCache in renderDocument, so they
        // must be set before readHTML; the log records only whether authentication is set, not its
        // value.
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("setHttpOptions: proxy: " + proxy + ", basic auth: " + (basicAuth == null ? "not set" : "set") + "\n");
        this.proxy = proxy;
        this.basicAuth = basicAuth;
    }

    public void addDocumentActionHandler(String actionName, String handlerName)
    {
        logBuilder.append("setActionHandler: " + actionName + "\n");
        // Only the eight listed action names are accepted and any other name is silently dropped.
        // actionName must be non-null because equals is called on it.
        if (actionName.equals("OpenAction") || actionName.equals("printdialog") || actionName.equals("silentprint") || actionName.equals("DC") || actionName.equals("WS") || actionName.equals("DS") || actionName.equals("WP") || actionName.equals("DP"))
        {
            if (documentActionHandlers == null)
            {
                documentActionHandlers = new HashMap<String, String>();
            }
            documentActionHandlers.put(actionName, handlerName);
        }
    }

    /**
     * Sets the page size for the given page scope
     */
    public void setPageSize(PageSize pageSize, String pageScopes)
    {
        // Null sizes and non-positive width or height are rejected before the map is touched.
        if (pageSize == null)
        {
            throw new InvokeException("invalid page size (null)");
        }
        else if (pageSize.width <= 0)
        {
            throw new InvokeException("invalid page width");
        }
        else if (pageSize.height <= 0)
        {
            throw new InvokeException("invalid page height");
        }
        logBuilder.append("setPageSize: " + pageScopes + "," + pageSize.toString() + "\n");
        if (pageSizeMap == null)
        {
            pageSizeMap = new HashMap<String, PageSize>();
        }
        // A null scope is stored as "1+", and a second call with the same scope replaces the
        // earlier size.
        pageSizeMap.put(pageScopes == null ? "1+" : pageScopes, pageSize);
    }

    /**
     * Sets the page size for all pages
     */
    public void setPageSize(PageSize pageSize) throws InvokeException
    {
        setPageSize(pageSize, null);
    }

    /**
     * Returns the page size for a given <code>pageNumber</code>
     * according to the presets
     *
     * @param pageNumber
     *         the page number beginning with 1
     */
    public PageSize getPageSize(int pageNumber)
    {
        // Uses the scope map, which after readHTML also holds sizes taken from CSS.
        return DocumentRenderer.resolvePageSize(pageNumber, pageSizeMap);
    }

    /**
     * Sets <code>insets</code> as the page margins for all pages.
     *
     * @param insets
     *         the margins to set
     */
    public void setPageMargins(PageMargins insets)
    {
        setPageMargins(insets, null);
    }

    /**
     * Sets <code>insets</code> as the page margins for specified range
     */
    public void setPageMargins(PageMargins insets, String pageScopes)
    {
        if (insets == null)
        {
            throw new InvokeException("invalid insets (null)");
        }
        else if (insets.top < 0 || insets.bottom < 0 || insets.right < 0 || insets.left < 0)
        {
            throw new InvokeException("invalid insets (some are less than 0)");
        }
        logBuilder.append("setPageMargins: [" + pageScopes + "] " + insets.toString() + "\n");
        if (pageMarginsMap == null)
        {
            pageMarginsMap = new HashMap<String, PageMargins>();
        }
        pageMarginsMap.put(pageScopes == null ? "1+" : pageScopes, insets);
    }

    public PageMargins getPageMargins(int page, boolean zeroDefault)
    {
        // zeroDefault selects zero margins when no scope matches; otherwise the shared
        // DEFAULT_PAGE_MARGINS instance is returned.
        PageMargins result = zeroDefault ? new PageMargins(0, 0, 0, 0) : PageMargins.DEFAULT_PAGE_MARGINS;
        if (pageMarginsMap == null)
        {
            return result;
        }
        Set<String> keySet = pageMarginsMap.keySet();
        // The first matching scope in HashMap iteration order wins, and that order is unspecified,
        // so overlapping scopes such as "1+" and "1" can resolve either way.
        for (String applyTo : keySet)
        {
            if (PdfUtils.matchesRange(page, applyTo))
            {
                return pageMarginsMap.get(applyTo);
            }
        }
        return result;
    }

    /**
     * Sets the width of the HTML layout in pixels.
     *
     * @param htmlWidth
     *         the width of HTML part in pixels
     */
    public void setHtmlWidth(int htmlWidth) throws InvokeException
    {
        // Only positive widths are accepted; -1 remains the marker for a width that
        // computeHtmlWidth must derive.
        if (htmlWidth <= 0)
        {
            throw new InvokeException("invalid width (less or equal 0)");
        }
        logBuilder.append("userspace=" + htmlWidth + "\n");
        this.htmlWidth = htmlWidth;
    }

    public void adjustHtmlWidth(boolean enabled)
    {
        logBuilder.append("adjustHtmlWidth=" + enabled + "\n");
        // When enabled, writePDF and writeRTF measure the content with an extra untiled render
        // pass before the real render.
        adjustHtmlWidthEnabled = enabled;
    }

    /**
     * Defines how the page content is fit vertically.
     *
     * @param direction fit mode
     */
    public void fitPageVertically(int direction)
    {
        logBuilder.append("fitPageVertically=" + direction + "\n");
        // Narrowed to short; the value is only stored and returned by getFitPageVertically.
        fitVertically = (short) direction;
    }

    public short getFitPageVertically()
    {
        return fitVertically;
    }

    /**
     * Sets the value of the <code>Author</code> attribute in PDF
     *
     * @param author
     *         the attribute value to set
     */
    public final void setAuthorName(String author)
    {
        if (author != null)
        {
            // Only the length of the author is logged, not the text.
            logBuilder.append("author: " + author.length() + "\n");
        }
        authorName = author;
    }

    /**
     * Sets the document title to use by renderer
     * The method overrides title definition found in the HTML being processed
     */
    public final void setDocumentTitle(String newTitle)
    {
        if (newTitle != null)
        {
            logBuilder.append("title: " + newTitle.length() + "\n");
        }
        // A non-null title takes precedence over the HTML title, because renderDocument reads the
        // parsed title only while this field is null.
        documentTitle = newTitle;
    }

    public void setInitialPageNumber(int value)
    {
        logBuilder.append("setInitialPageNumber: " + value + "\n");
        // setParam with "melvatro.initial.page.number" writes the same field, so the later call
        // wins.
        initialPageNumber = value;
    }

    /**
     * Registers a <code>CSS</code> file to apply to the doc.
     *
     * @param url
     *         <code>URL</code> of <code>CSS</code>-file to use.
     * @param deferrable
     *         <code>true</code>
     *         if the file can be applied later
     *         <code>false</code> otherwise
     * @throws InvokeException
     *         in case if too many styles are asked to add (max=40)
     */
    public final void addStyle(URL url, boolean deferrable) throws InvokeException
    {
        // The style is registered regardless of license; only the warning depends on it. url must
        // be non-null because toString() is called for the log.
        if (logLevel > 0 && !isPro())
        {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        logBuilder.append("addStyle: " + url.toString() + " " + deferrable + "\n");
        HtmlDocumentParser.StyleSource nextStyle = new HtmlDocumentParser.StyleSource(url, deferrable);
        // Fills the first free slot, so styles keep their call order; the 41st call throws.
        for (int i = 0; i < MAX_ADDITIONAL_STYLES; i++)
        {
            if (additionalStyles[i] == null)
            {
                additionalStyles[i] = nextStyle;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=" + MAX_ADDITIONAL_STYLES);
    }

    /**
     * Registers <code>CSS</code> definitions to apply to the doc.
     *
     * @param css
     *         <code>CSS</code> definitions per se
     * @param deferrable
     *         <code>true</code>
     *         if the definitions can be applied later
     *         <code>false</code> otherwise
     * @throws InvokeException
     *         in case if too many styles are asked to add (max=40)
     */
    public final void addStyle(String css, boolean deferrable) throws InvokeException
    {
        // This exact marker string is ignored entirely, with nothing logged or stored.
        if ("CALLEDFROMTAGLIB{}".equals(css))
        {
            return;
        }
        if (logLevel > 0 && !isPro())
        {
            System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        logBuilder.append("addStyle*: " + (css != null ? css.length() : "null") + " " + deferrable + "\n");
        // Same slot handling as the URL overload; css may be null, which is logged as "null" and
        // still occupies a slot.
        HtmlDocumentParser.StyleSource nextStyle = new HtmlDocumentParser.StyleSource(css, deferrable);
        for (int i = 0; i < MAX_ADDITIONAL_STYLES; i++)
        {
            if (additionalStyles[i] == null)
            {
                additionalStyles[i] = nextStyle;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=" + MAX_ADDITIONAL_STYLES);
    }

    public void injectHtml(String html, boolean asDocument)
    {
        // Fragments are read only while parsing, so adding one after readHTML is rejected.
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        logBuilder.append("injectHtml*: " + (html != null ? html.length() : "null") + " " + asDocument + "\n");
        // A null fragment is logged but not stored; asDocument is kept with each fragment for the
        // parser.
        if (html != null)
        {
            if (injectedHtmlFragments == null)
            {
                injectedHtmlFragments = new ArrayList<InjectedHtml>();
            }
            injectedHtmlFragments.add(new InjectedHtml(html, asDocument));
        }
    }

    /**
     * Runs the whole load and parse step for readHTML. It adds license watermarks, creates or
     * reuses the font and file caches, loads the source bytes, and parses them, restarting when
     * the parser requests it. It then builds parsedDocument and merges CSS page sizes and margins
     * into the scope maps.
     */
    private void renderDocument() throws IOException
    {
        // A new tracker is created only when progressListener is set, and it replaces any tracker
        // set by monitorProgressWith.
        if (progressListener != null)
        {
            progressTracker = new ProgressTracker(progressListener);
            progressTracker.report(0, null);
        }

        // Limit SLF4J simple logger output to errors
        try
        {
            // Setting a system property affects the whole JVM, and a SecurityException only skips
            // it.
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");
        }
        catch (Exception ignored)
        {
        }

        if (logLevel > 0)
        {
            System.out.println(getVersion());
        }
        // The once-only check sits before any watermark is injected, so a second call fails
        // without adding fragments.
        if (parsedDocument != null)
        {
            throw new InvokeException("readHTML() can be invoked only once");
        }

        // Watermark geometry is based on the page-1 size only, even when other scopes use other
        // sizes.
        PageSize pageSize = DocumentRenderer.resolvePageSize(1, pageSizeMap);

        // Shared attributes for the license watermarks; the link block is 1.5 times the longer
        // page side wide so the rotated text spans the page.
        String demoModeWatermarkStyle = "style=\"" + "white-space: nowrap; font-family: Arial;\"><a href=\"http://vendor.example\" style=\"text-decoration: none; display: block; width: " + 1.5 * Math.max(pageSize.height, pageSize.width) + ";";
        // Three license tiers choose different text, density and opacity: demo repeats its text
        // once per 150 units of the longer page side at opacity 0.7, a non-full license once per
        // 250 at 0.2, and a license missing PDF/A or fonts once per 200 at 1. A license meeting
        // none of these conditions gets no watermark.
        if (license == null || license.demo)
        {
            String evalText = "";
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 150; i++)
            {
                evalText += "MELVATRO DEMO MODE ";
            }
            // Two copies are placed, one at the right edge rotated 90 degrees and one at the
            // bottom-left rotated -90 degrees, both on screen and print for all pages.
            // setWatermark's parse guard passes because parsedDocument is still null here.
            setWatermark(
                    "<b " + demoModeWatermarkStyle + " color: #4a90e2;\">" + evalText + "</a></b>",
                    pageSize.width, 1, 0.7f, 90f, 2.0f, true, true, "1+");
            setWatermark(
                    "<b " + demoModeWatermarkStyle + " color: #4a90e2;\">" + evalText + "</a></b>",
                    0, pageSize.height - 1, 0.7f, -90f, 2f, true, true, "1+");
        }
        else if (!license.isFullLicense())
        {
            String evalText = "";
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 250; i++)
            {
                evalText += "MELVATRO EVALUATION MODE ";
            }
            setWatermark(
                    "<b style=\"melvatro-pdf-watermark: optional;\" " + demoModeWatermarkStyle + " color: #4a90e2;\">" + evalText + "</a></b>",
                    pageSize.width, 1, 0.2f, 90f, 2.0f, true, true, "1+");
            setWatermark(
                    "<b style=\"melvatro-pdf-watermark: optional;\" " + demoModeWatermarkStyle + " color: #4a90e2;\">" + evalText + "</a></b>",
                    0, pageSize.height - 1, 0.2f, -90f, 2f, true, true, "1+");
        }
        else if (!license.hasPdfa() || !license.hasFonts())
        {
            String evalText = "";
            for (int i = 0; i < Math.max(pageSize.height, pageSize.width) / 200; i++)
            {
                evalText += "MELVATRO PDF/A EVALUATION MODE ";
            }
            setWatermark(
                    "<b style=\"melvatro-pdfa-watermark: optional;\" " + demoModeWatermarkStyle + " color: #b8d4ef;\">" + evalText + "</a></b>",
                    pageSize.width, 1, 1f, 90f, 2.0f, true, true, "1+");
            setWatermark(
                    "<b style=\"melvatro-pdfa-watermark: optional;\" " + demoModeWatermarkStyle + " color: #b8d4ef;\">" + evalText + "</a></b>",
                    0, pageSize.height - 1, 1f, -90f, 2f, true, true, "1+");
        }
        // Licenses with fonts or PDF/A add the bundled "java:/defaultfonts" location; "java:"
        // locations skip the disk check in useTTF.
        if (license != null && (license.hasFonts() || license.hasPdfa()))
        {
            useTTF("java:/defaultfonts");
        }

        FileCache cache;
        // A cache supplied through setCache is reused together with its FileCache, so fontPaths,
        // embedding flags and asyncLoaderThreads set on this instance do not apply to it; proxy,
        // cookies and session ID below still do.
        if (fontCache == null)
        {
            cache = new FileCache(this, baseUrl == null ? "file:." : baseUrl.toString(), resourceProviders,
                    httpRequest, httpResponse, renderParams, asyncLoaderThreads, logLevel);
            fontCache = new FontCache(
                    cache, fontPaths == null ? null : fontPaths.toArray(new String[fontPaths.size()]),
                    embedTtf, embedTtfFonts, applyKerningEnabled);
        }
        else
        {
            log(32, "reusing supplied font cache object");
            cache = fontCache.fileCache;
        }
        if (cookies != null)
        {
            // Cookies are copied only now, so setCookie calls must precede readHTML to take
            // effect.
            for (String name : cookies.keySet())
            {
                String value = cookies.get(name);
                cache.getCookieManager().addCookie(name, value);
            }
        }
        cache.setProxy(proxy);
        cache.setBasicAuthentication(basicAuth);
        cache.setSessionID(sessionId);

        // Termination is checked between the expensive steps: before loading, before and during
        // parsing, and before building the document.
        testTermination();

        InputStream inputStream = null;
        CachedResource documentItem;
        // A URL source takes precedence over a stream; for "file" URLs a '+' is escaped to "%2B"
        // before the cache lookup.
        if (sourceUrls != null && sourceUrls[0] != null)
        {
            // '+' in file URLs is escaped before the lookup
            documentItem = cache.getItem(
                    "file".equals(sourceUrls[0].getProtocol()) ? PdfTextUtils.replace(sourceUrls[0].toString(), "+", "%2B") : sourceUrls[0].toString());
            // When the cache cannot produce the item, the method returns with parsedDocument still
            // null, so every output method later throws "readHTML() should be called before".
            if (documentItem == null)
            {
                log(8, "URL PROBLEM!");
                return;
            }
            byte[] bytes = documentItem.getData(false);
            if (bytes == null)
            {
                // Missing data is parsed as an empty body instead of failing.
                bytes = "<body/>".getBytes();//empty body
            }
            else if (documentItem.getRedirectTarget() != null)
            {
                // After a redirect, the cache base and baseUrl move to the final location so
                // relative references resolve against it.
                cache.setBase(documentItem.getRedirectTarget());
                baseUrl = new URL(documentItem.getRedirectTarget());
            }
            // The byte-order mark is skipped by offsetting the stream; 100 bytes with a 3-byte BOM
            // give a stream over bytes 3 to 99, a length of 97. A ByteArrayInputStream also
            // supports reset(), which the restart loop below relies on.
            int bomLength = documentItem.getBomLength();
            if (documentEncoding == null)
            {
                // Only when no encoding was chosen does the resource's reported encoding apply.
                documentEncoding = documentItem.getEncoding();
            }
            int length = bytes.length - bomLength;
            inputStream = new ByteArrayInputStream(bytes, bomLength, length);
        }
        else if (this.inputStream != null)
        {
            // A caller's stream is used directly; its markSupported() result is passed to the
            // parser, since restarts below call reset() on it.
            inputStream = this.inputStream;
        }
        else
        {
            // With neither a URL nor a stream, the output stream is closed and no document is
            // parsed.
            outputStream.close();
            return;
        }
        if (progressTracker != null)
        {
            progressTracker.report(5, null);
        }

        // The parser gets a copy of the injected fragments, so the stored list stays intact for
        // restarts. The encoding counts as set when documentEncoding is non-null or was
        // overridden.
        HtmlDocumentParser builder = new HtmlDocumentParser(baseUrl, injectedHtmlFragments == null ? null : new ArrayList<InjectedHtml>(injectedHtmlFragments), fontCache,
                -1.0, renderParams, dynamicData, documentTitle, logLevel, omitDefaultStyle, documentEncoding,
                documentEncoding != null || encodingOverridden, inputStream.markSupported());
        // The whole 40-slot style array is passed, null slots included.
        builder.setStyleSources(additionalStyles);
        builder.setProgressTracker(progressTracker);
        builder.setStrictParsing(strictParsing);
        builder.addCustomTags(customTagHandlers);

        // Same rule as the flag passed to the parser constructor: a known encoding or an explicit
        // override counts as set.
        boolean encodingSet = false;
        if (documentEncoding != null)
        {
            encodingSet = true;
        }
        else if (encodingOverridden)
        {
            encodingSet = true;
        }

        String currentEncoding = documentEncoding;
        testTermination();
        // retries parsing while the parser requests a restart
        while (true)
        {
            // A fresh HtmlParser is created for every attempt, while the builder is reset and
            // reused.
            try
            {
                testTermination();
                HtmlParser htmlParser = new HtmlParser();
                htmlParser.setLogLevel(logLevel);
                htmlParser.parse(builder, inputStream, currentEncoding, encodingSet, renderParams);
                break;
            }
            catch (UnsupportedEncodingException uee)
            {
                log(64, "new parsing attempt: " + documentEncoding);
                inputStream.reset();
                builder.reset(false);
                currentEncoding = "ISO8859_1";
                builder.encoding = currentEncoding;
                encodingSet = true;
            }
            catch (ForcedTerminationException fte)
            {
                // Rethrown unchanged ahead of the IOException handler, so a termination is never
                // treated as a restart request.
                throw fte;
            }
            catch (IOException ioerr)
            {
                // The parser requests restarts through IOException messages with a prefix.
                // "ENCODING_CHANGE: UTF-8" restarts with "UTF-8" and also stores it in
                // documentEncoding. "IN_BODY_STYLE: " restarts with reset(true) and the current
                // encoding. Any other IOException propagates out of readHTML.
                String message = ioerr.getMessage();
                if (message != null && message.startsWith("ENCODING_CHANGE: "))
                {
                    String newEncoding = message.substring("ENCODING_CHANGE: ".length());
                    log(64, "new parsing attempt: " + newEncoding);
                    inputStream.reset();
                    builder.reset(false);
                    documentEncoding = newEncoding;
                    builder.encoding = newEncoding;
                    currentEncoding = newEncoding;
                    encodingSet = true;
                }
                else if (message != null && message.startsWith("IN_BODY_STYLE: "))
                {
                    log(64, "new parsing attempt for inbody style");
                    inputStream.reset();
                    builder.reset(true);
                    builder.encoding = currentEncoding;
                    encodingSet = true;
                }
                else
                {
                    throw ioerr;
                }
            }
            // Reached only after a caught restart, since a successful parse breaks out first; it
            // gives the next attempt a fresh copy of the injected fragments.
            builder.textChunks = injectedHtmlFragments == null ? null : new ArrayList<InjectedHtml>(injectedHtmlFragments);
        }

        testTermination();
        // Settings collected by the setters are copied onto the document only now, so later
        // changes to these fields do not reach it.
        parsedDocument = builder.buildDocument();
        parsedDocument.setHyperlinksDisabled(hyperlinksDisabled);
        parsedDocument.setBookmarksFromAnchors(bookmarksFromAnchors);
        parsedDocument.setBookmarksFromHeadings(bookmarksFromHeadings);
        parsedDocument.setHtmlWidth(htmlWidth);
        parsedDocument.setFormsEnabled(formsEnabled);
        parsedDocument.setForms(formsName, formsCustom);
        parsedDocument.setDebugOutput(debugOutput);
        parsedDocument.setPreserveWhitespace(false);
        parsedDocument.setCurrentTable(builder.currentTable);
        parsedDocument.setLicense(license);
        // The HTML title is used only when setDocumentTitle supplied none, and the chosen title is
        // later passed to the PDF and RTF renderers.
        if (documentTitle == null)
        {
            documentTitle = parsedDocument.getDocumentTitle();
        }
        if (progressTracker != null)
        {
            progressTracker.report(10, null);
        }

        // Sizes from CSS page rules form the base map and user entries are copied over them, so
        // the user wins per scope: CSS "1+" to size A and setPageSize "1+" to size B yield B.
        HashMap fromCss = cache.getPageFormatsFromCSS();
        if (fromCss != null)
        {
            if (pageSizeMap == null)
            {
                pageSizeMap = fromCss;
            }
            else
            {
                fromCss.putAll(pageSizeMap);
                pageSizeMap = fromCss;
            }
        }
        // Margins merge the same way, user entries overriding CSS entries with the same scope key.
        fromCss = cache.getPageMarginsFromCSS();
        if (fromCss != null)
        {
            if (pageMarginsMap == null)
            {
                pageMarginsMap = fromCss;
            }
            else
            {
                fromCss.putAll(pageMarginsMap);
                pageMarginsMap = fromCss;
            }
        }
    }

    public void testTermination() throws ForcedTerminationException
    {
        // Called by renderDocument and available to renderers, which receive this instance, so a
        // terminate() from another thread stops work at the next check.
        if (terminated)
        {
            throw new ForcedTerminationException();
        }
    }

    private void log(int level, String message)
    {
        // Messages print only when their level does not exceed logLevel; at level 0 nothing
        // prints.
        if (level <= logLevel)
        {
            AbstractStyle.printLog(level, logLevel, "MELVATRO", message);
        }
    }

    /**
     * Renders the parsed document untiled at the given width without writing output and returns
     * the total height; parsedDocument must already exist.
     */
    public int getHeight(int fixedWidth) throws IOException
    {
        PageImageRenderer untiledRenderer = new PageImageRenderer(10, fixedWidth, true);
        untiledRenderer.renderPages(parsedDocument, this, fixedWidth, null);
        return untiledRenderer.totalHeight;
    }

    public void writePDF(OutputStream pdf) throws IOException
    {
        writePDF(pdf, "pdf");
    }

    public void writePDF(OutputStream pdf, String variant) throws IOException
    {
        // The status message is added before the variant is validated, whatever variant is asked
        // for.
        if (license == null || !license.hasPdfa() || !license.hasFonts())
        {
            statusMessages.add(StatusMessage.getMessage(4, variant + " requested"));
        }
        // Variant names are case-sensitive and must be exactly "pdf", "pdfa" or "pdfua".
        if (!"pdf".equals(variant) && !"pdfa".equals(variant) && !"pdfua".equals(variant))
        {
            throw new InvokeException("Invalid PDF format " + variant + ". Allowed formats PDF, PDFA, PDFUA");
        }
        if (parsedDocument == null)
        {
            throw new InvokeException("readHTML() should be called before");
        }
        if ("pdfua".equals(variant))
        {
            parsedDocument.setPdfUa(true);
        }
        // Width adjustment runs an extra measuring render and only widens the layout, and only
        // when the measured width stays below 16383.
        if (adjustHtmlWidthEnabled)
        {
            float rootWidth = measureContentWidth();
            if (rootWidth > htmlWidth && rootWidth < 16383.0F)
            {
                htmlWidth = (int) rootWidth;
                rightEdgePx = htmlWidth;
            }
        }
        // Every renderer setting comes from fields gathered by the setters and from the CSS merge
        // in renderDocument.
        PdfRenderer pdfRenderer = new PdfRenderer(htmlWidth, outputRange, variant, statusMessages);
        renderer = pdfRenderer;
        pdfRenderer.setPermissionsPassword(permissionsPassword);
        // The password is always passed, but permission flags only after setPermissions, which is
        // the call that sets encryptionEnabled.
        if (encryptionEnabled)
        {
            pdfRenderer.setPermissionFlags(permissionFlags);
        }
        pdfRenderer.setAuthor(authorName);
        pdfRenderer.setTitle(documentTitle);
        pdfRenderer.setProgressTracker(progressTracker);
        pdfRenderer.setMetadata(metadata);
        pdfRenderer.setDocumentActionHandlers(documentActionHandlers);
        pdfRenderer.setPageSizes(pageSizeMap);
        pdfRenderer.setPageMargins(pageMarginsMap);
        pdfRenderer.setLogText(logBuilder.toString());
        int outputFileTotalPages = 0;
        OutputStream outputStream = null;
        // When merging, rendering goes to an in-memory buffer and the caller's stream is kept in
        // outputStream for the merged result.
        if (mergeDocument != null)
        {
            outputStream = pdf;
            pdf = new ByteArrayOutputStream();
            if (mergeDocument != null)
            {
                // A negative end page means the merge document's last page. The count is to minus
                // from plus 1, so pages 2 to 5 give 4. Without append, numbering starts after
                // them, so 1 becomes 5; with append, the count goes to the renderer instead.
                if (mergeToPage < 0)
                {
                    mergeToPage = mergeDocument.getNumberOfPages();
                }
                int replacedPages = mergeToPage - mergeFirstPage + 1;
                if (!mergeAppend)
                {
                    initialPageNumber += replacedPages;
                }
                else
                {
                    pdfRenderer.addMergedPages(replacedPages);
                }
            }
        }
        pdfRenderer.setStartPage(initialPageNumber);
        // The root and page breaks are captured only on SUCCESS, and dump() and getLastRenderInfo
        // read them later.
        if (pdfRenderer.renderPages(parsedDocument, this, htmlWidth, pdf) == RenderResult.SUCCESS)
        {
            renderedRoot = pdfRenderer.getRoot();
            pageBreaks = new ArrayList<Integer>();
            if (pdfRenderer.breaks != null)
            {
                for (RenderCanvas.PageBreak pageBreak : pdfRenderer.breaks)
                {
                    pageBreaks.add(new Integer(pageBreak.getNumber()));
                }
            }
        }
        pdf.close();
        // Loader threads of the file cache are shut down after output is closed.
        parsedDocument.getFontCache().fileCache.shutdownThreadPool();
        // Two page breaks mean three pages; the merge step below adjusts this count further.
        totalPages = pageBreaks.size() + 1;
        documentHeight = renderedRoot.getContentHeight();
        if (mergeDocument != null && outputStream != null)
        {
            try
            {
                pdf.close();
                byte[] newPDF = ((ByteArrayOutputStream) pdf).toByteArray();
                byte[] inputData = PdfUtils.readFully(new ByteArrayInputStream(newPDF));
                PdfDocument contentPDF = new PdfDocument(inputData, null);
                contentPDF.read();
                PdfDocument mergedPDF = mergeDocument;
                // Trims the merge document to the requested range. With 10 pages and range 3 to 6,
                // pages 10 down to 7 are deleted, then page 1 twice, leaving the original pages 3
                // to 6. totalPages gains 10 and loses 6, a net 4.
                if (mergeFirstPage != 1 || mergeToPage > 0)
                {
                    int originalPages = mergedPDF.getNumberOfPages();
                    totalPages += originalPages;
                    for (int i = originalPages; mergeToPage > 0 && i > mergeToPage; i--)
                    {
                        mergedPDF.deletePage(i);
                        totalPages--;
                    }
                    // Each deletion shifts later pages down, so the leading pages all go from the front.
                    for (int i = 1; i < mergeFirstPage; i++)
                    {
                        mergedPDF.deletePage(1);
                        totalPages--;
                    }
                }
                // An explicit author or title takes precedence; otherwise the merge document's
                // value is copied onto the rendered content.
                if (authorName == null)
                {
                    String originalAuthor = mergedPDF.getAuthor();
                    if (originalAuthor != null)
                    {
                        contentPDF.setAuthor(originalAuthor);
                    }
                }
                else
                {
                    contentPDF.setAuthor(authorName);
                }
                if (documentTitle == null)
                {
                    String originalTitle = mergedPDF.getTitle();
                    if (originalTitle != null)
                    {
                        contentPDF.setTitle(originalTitle);
                    }
                }
                else
                {
                    contentPDF.setTitle(documentTitle);
                }
                // Subject and keywords from the merge document fill only values the rendered
                // content lacks.
                if (contentPDF.getSubject() == null)
                {
                    String subject = mergedPDF.getSubject();
                    if (subject != null)
                    {
                        contentPDF.setSubject(subject);
                    }
                }
                if (contentPDF.getKeywords() == null)
                {
                    String keywords = mergedPDF.getKeywords();
                    if (keywords != null)
                    {
                        contentPDF.setSubject(keywords);
                    }
                }
                if (encryptionEnabled)
                {
                    // A password of exactly "empty" is passed as null; the flags stored by
                    // setPermissions go along with it.
                    contentPDF.pdf.mergeInto(outputStream, mergedPDF.pdf, mergeAppend, "empty".equals(permissionsPassword) ? null : permissionsPassword, permissionFlags);
                }
                else
                {
                    contentPDF.pdf.mergeInto(outputStream, mergedPDF.pdf, mergeAppend, null, -1);
                }
                outputStream.close();
            }
            catch (Exception e)
            {
                // Any failure while reading or merging is rethrown as an IOException carrying the
                // original message.
                e.printStackTrace();
                throw new IOException("PDF Merge: Parsing of PDF failed: " + e.getMessage());
            }
        }
    }

    private float measureContentWidth() throws IOException
    {
        // Lays the document out untiled at the current htmlWidth and returns the root content
        // width plus computeTotalWidth for that width.
        PageImageRenderer untiledRenderer = new PageImageRenderer(10, htmlWidth, true);
        untiledRenderer.renderPages(parsedDocument, this, htmlWidth, null);
        return untiledRenderer.getRoot().getContentWidth() + untiledRenderer.getRoot().computeTotalWidth((float) htmlWidth);
    }

    /**
     * Requires readHTML first; a license without RTF adds a status message but rendering still
     * proceeds.
     */
    public void writeRTF(OutputStream pdf, boolean includeWMF) throws IOException
    {
        if (license == null || !license.hasRtf())
        {
            statusMessages.add(StatusMessage.getMessage(3, null));
        }
        if (parsedDocument == null)
        {
            throw new InvokeException("readHTML() should be called before");
        }
        String variant;
        // includeWMF selects the "rtfwmf" variant.
        variant = "rtf";
        if (includeWMF)
        {
            variant = "rtfwmf";
        }
        if (adjustHtmlWidthEnabled)
        {
            float rootWidth = measureContentWidth();
            // Unlike writePDF, the measured width replaces htmlWidth even when it is smaller, as
            // long as it stays below 16383.
            if (rootWidth < 16383.0F)
            {
                htmlWidth = (int) rootWidth;
                rightEdgePx = htmlWidth;
            }
        }
        RtfRenderer rtfRenderer = new RtfRenderer(htmlWidth, outputRange, variant, statusMessages);
        renderer = rtfRenderer;
        rtfRenderer.setAuthor(authorName);
        rtfRenderer.setTitle(documentTitle);
        rtfRenderer.setProgressTracker(progressTracker);
        rtfRenderer.setMetadata(metadata);
        rtfRenderer.setStartPage(initialPageNumber);
        rtfRenderer.setPageSizes(pageSizeMap);
        rtfRenderer.setPageMargins(pageMarginsMap);
        // The page breaks are recorded, but totalPages and documentHeight are left at their
        // previous values.
        if (rtfRenderer.renderPages(parsedDocument, this, htmlWidth, pdf) == RenderResult.SUCCESS)
        {
            renderedRoot = rtfRenderer.getRoot();
            pageBreaks = new ArrayList<Integer>();
            if (rtfRenderer.breaks != null)
            {
                for (RenderCanvas.PageBreak pageBreak : rtfRenderer.breaks)
                {
                    pageBreaks.add(new Integer(pageBreak.number));
                }
            }
        }
        pdf.close();
        parsedDocument.getFontCache().fileCache.shutdownThreadPool();
    }

    public void setRenderingHints(Map renderingHints)
    {
        logBuilder.append("rendering hints set");
        // The hints are passed to the page image renderers; no newline is appended to the log
        // line.
        this.renderingHints = renderingHints;
    }

    /**
     * A null directory with a non-null name falls back to java.io.tmpdir. The directory and name
     * are set only for the duration of the rendering call. The returned File is always name plus
     * ".png", whatever the format.
     */
    public File renderAsImages(File dir, String name, String format) throws IOException
    {
        if (dir == null && name != null)
        {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        imageDir = dir;
        imageName = name;
        renderAsImages(format);
        imageDir = null;
        imageName = null;
        return new File(dir, name + ".png");
    }

    /**
     * Renders the pages to images and returns one encoded byte array per image. "png24" and any
     * unrecognized format use mode 2; the png8 and TIFF formats use mode 1, with compression and
     * multi-page flags set per format name. A missing image license only adds a status message.
     */
    public byte[][] renderAsImages(String format) throws IOException
    {
        if (license == null || !license.hasImages())
        {
            statusMessages.add(StatusMessage.getMessage(5, null));
        }
        if (parsedDocument == null)
        {
            throw new InvokeException("readHTML() should be called before");
        }
        ArrayList<byte[]> images = new ArrayList<byte[]>();
        int mode = 2;
        boolean tiffCompression = false;
        boolean multiPage = false;
        if ("png24".equals(format))
        {
            mode = 2;
        }
        else if ("png8".equals(format))
        {
            mode = 1;
        }
        else if ("tiff".equals(format))
        {
            mode = 1;
        }
        else if ("tiffcomp".equals(format))
        {
            mode = 1;
            tiffCompression = true;
        }
        else if ("mpagetiff".equals(format))
        {
            mode = 1;
            multiPage = true;
        }
        else if ("mpagetiffcomp".equals(format))
        {
            mode = 1;
            tiffCompression = true;
            multiPage = true;
        }
        // A width not preset is derived from the page-1 size and margins before the renderer is
        // built.
        computeHtmlWidth();
        PageImageRenderer imageRenderer = new PageImageRenderer(mode, htmlWidth, outputRange, imageDir, imageName, renderingHints, statusMessages);
        imageRenderer.setProgressTracker(progressTracker);
        imageRenderer.setStartPage(initialPageNumber);
        imageRenderer.setPageSizes(pageSizeMap);
        imageRenderer.setPageMargins(pageMarginsMap);
        if (imageRenderer.renderPages(parsedDocument, this, htmlWidth, null) == RenderResult.SUCCESS)
        {
            renderedRoot = imageRenderer.getRoot();
            pageBreaks = new ArrayList<Integer>();
            if (imageRenderer.breaks != null)
            {
                for (RenderCanvas.PageBreak pageBreak : imageRenderer.breaks)
                {
                    pageBreaks.add(new Integer(pageBreak.number));
                }
            }
            if (imageRenderer.images != null)
            {
                for (BufferedImage image : imageRenderer.images)
                {
                    // For multi-page formats the loop stops after the first call, which also
                    // receives the renderer, so one byte array is returned.
                    byte[] bytes = ImageEncoder.encode(imageRenderer, format, tiffCompression, multiPage, image);
                    images.add(bytes);
                    if (multiPage)
                    {
                        break;
                    }
                }
            }
        }
        // Set here, unlike in the BufferedImage overload, which leaves totalPages unchanged.
        totalPages = pageBreaks.size() + 1;
        parsedDocument.getFontCache().fileCache.shutdownThreadPool();
        byte[][] result = new byte[images.size()][];
        images.toArray(result);
        return result;
    }

    /**
     * Returns the rendered pages as images in mode 2 without encoding them or writing files.
     */
    public BufferedImage[] renderAsImages() throws IOException
    {
        if (license == null || !license.hasImages())
        {
            statusMessages.add(StatusMessage.getMessage(5, null));
        }
        if (parsedDocument == null)
        {
            throw new InvokeException("readHTML() should be called before");
        }
        ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
        int mode = 2;
        computeHtmlWidth();
        PageImageRenderer imageRenderer = new PageImageRenderer(mode, htmlWidth, outputRange, null, null, renderingHints, statusMessages);
        imageRenderer.setProgressTracker(progressTracker);
        imageRenderer.setStartPage(initialPageNumber);
        imageRenderer.setPageSizes(pageSizeMap);
        imageRenderer.setPageMargins(pageMarginsMap);
        if (imageRenderer.renderPages(parsedDocument, this, htmlWidth, null) == RenderResult.SUCCESS)
        {
            renderedRoot = imageRenderer.getRoot();
            pageBreaks = new ArrayList<Integer>();
            if (imageRenderer.breaks != null)
            {
                for (RenderCanvas.PageBreak pageBreak : imageRenderer.breaks)
                {
                    pageBreaks.add(new Integer(pageBreak.number));
                }
            }
            // Images are collected only on SUCCESS; otherwise an empty array is returned.
            for (BufferedImage image : imageRenderer.images)
            {
                images.add(image);
            }
        }
        parsedDocument.getFontCache().fileCache.shutdownThreadPool();
        BufferedImage[] result = new BufferedImage[images.size()];
        images.toArray(result);
        return result;
    }

    private void computeHtmlWidth()
    {
        // A width preset by setHtmlWidth or by an earlier render is kept.
        if (htmlWidth > 0)
        {
            return;//pre-set
        }
        // Margins start at zero, and every page-1 scope match overwrites the previous one, so the
        // last match in iteration order wins.
        PageMargins margins = new PageMargins(0, 0, 0, 0);
        if (pageMarginsMap != null)
        {
            Set<String> keySet = pageMarginsMap.keySet();
            for (String applyTo : keySet)
            {
                if (PdfUtils.matchesRange(1, applyTo))
                {
                    margins = pageMarginsMap.get(applyTo);
                }
            }
            // The shared default margins object is replaced by zeros for this width calculation.
            if (margins == PageMargins.DEFAULT_PAGE_MARGINS)
            {
                margins = new PageMargins(0, 0, 0, 0);
            }
        }
        // A4 is used unless a page-1 scope is found in the size map; with no map, a "1+" entry is
        // created so the renderers also see a page size.
        PageSize pageSize = PageSize.A4;
        float pageWidthInPt = pageSize.width;
        float pageHeightInPt = pageSize.height;
        if (pageSizeMap == null)
        {
            pageSizeMap = new HashMap<String, PageSize>();
            if (htmlWidth > 0)
            {
                pageWidthInPt = htmlWidth / 1.35f + margins.left + margins.right;
                pageHeightInPt = (int) (pageWidthInPt * (PageSize.A4.height / PageSize.A4.width));
            }
            pageSizeMap.put("1+", new PageSize(pageWidthInPt, pageHeightInPt));
        }
        else
        {
            Set<String> keySet = pageSizeMap.keySet();
            for (String applyTo : keySet)
            {
                if (PdfUtils.matchesRange(1, applyTo))
                {
                    pageSize = pageSizeMap.get(applyTo);
                }
            }
            pageWidthInPt = pageSize.width;
            pageHeightInPt = pageSize.height;
        }
        // The usable page width times 1.35, truncated: a 600 pt page with 50 pt margins on each
        // side gives (600 - 100) * 1.35 = 675.
        htmlWidth = (int) ((pageWidthInPt - margins.left - margins.right) * 1.35f);
    }

    public String dump(int flag) throws IOException
    {
        // The flag -1024 reports the license state and works even before readHTML.
        if (flag == -1024)
        {
            return license == null || license.demo
                    ? "DEMO"
                    : (license.registeredTo != null ? "Registered to " + license.registeredTo : "EVAL");
        }

        if (parsedDocument == null)
        {
            throw new InvokeException("readHTML() should be called before");
        }
        String content = null;
        // The low two bits dump the parsed document, and bits inside 0xfffc dump the rendered
        // tree, which needs a prior write or render call. Flag 5 sets both, and the two parts are
        // joined by a newline.
        if ((flag & 3) > 0)
        {
            content = parsedDocument.getDumper().dump(flag);
        }
        if ((flag & 0xfffc) > 0)
        {
            if (renderedRoot == null)
            {
                throw new InvokeException("write<FORMAT>() should be called before");
            }
            content = (content == null ? "" : content + "\n") + renderedRoot.dump(flag, 0).toString();
            if (pageBreaks != null && pageBreaks.size() > 0)
            {
                content += "  <page breaks> " + pageBreaks;
            }
        }
        if (content == null)
        {
            content = "";
        }
        // Non-breaking spaces in the dump are turned into plain spaces.
        return content.replaceAll("\u00a0", " ");
    }

    private void resetState()
    {
        // Clears per-document state, including parsedDocument, which the setter guards test. The
        // license, font cache, font paths, page size and margin maps and injected fragments stay
        // untouched.
        inputStream = null;
        outputStream = null;
        baseUrl = null;
        sourceUrls = null;
        documentTitle = null;
        documentActionHandlers = null;
        logBuilder.append(".\n");
        documentEncoding = "ISO8859_1";
        multicolumnCount = 1;
        multicolumnGap = 0;
        renderParams = null;
        outputRange = null;
        httpRequest = null;
        httpResponse = null;
        mergeDocument = null;
        parsedDocument = null;
    }

    /**
     * Translates millimeters to PostScript points (1 pt = 1/72 inch).
     */
    public final static float translateToPt(float value)
    {
        // 10 mm gives 10 * 2.835 + 0.5 = 28.85 as a float.
        return (float) (value * 2.835 + 0.5); // + 0.5 for rounding
    }

    /**
     * Predicts the scale of AWT-based MELVATRO layout
     */
    public final static float predictScale(PageMargins outerMargin, PageSize pageSize, int htmlWidth)
    {
        // The usable page width divided by the HTML width, with the usable width clamped to at
        // least 1. An A4-sized 595 pt page with 36 pt side margins and width 700 gives 523 / 700,
        // about 0.747. A zero htmlWidth yields Infinity under float division.
        float userspace = pageSize.width - outerMargin.left - outerMargin.right;
        if (userspace < 1)
        {
            userspace = 1;
        }
        return userspace / (float) htmlWidth;
    }

    /**
     * Predicts the height of AWT-based canvas
     */
    public final static int predictPageHeight(PageMargins outerMargin, PageSize pageSize, int htmlWidth)
    {
        // The usable page height divided by the scale, with the height clamped to at least 1.
        // Continuing the example, (842 - 72) / 0.747 gives about 1030 pixels.
        float pageHeight = (pageSize.height - outerMargin.top - outerMargin.bottom);
        if (pageHeight < 1)
        {
            pageHeight = 1;
        }
        float scale = predictScale(outerMargin, pageSize, htmlWidth);
        if (scale != 0)
        {
            return (int) (pageHeight / scale);
        }
        else
        {
            return 0;
        }
    }

    public void setDynamicData(Map<String, String> dynamicDataMap)
    {
        logBuilder.append("setDynamicData: " + (dynamicDataMap != null ? dynamicDataMap.size() : "null") + " entries\n");
        // The map is passed by reference to the parser in renderDocument.
        dynamicData = dynamicDataMap;
    }

    public void setParam(String name, String value)
    {
        // The map is created lazily and set back to null below when the call stored nothing.
        if (renderParams == null)
        {
            renderParams = new Properties();
        }
        logBuilder.append("setParam: " + name + "=" + value + "\n");
        // Only the listed names are stored in renderParams, and unknown names are logged but
        // dropped. Properties rejects null values, so a stored name needs a non-null value.
        if ("melvatro.sessionid.append".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.stylesheets.to.omit".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.cache.enable".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.fake.browser".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.document.date".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.document.view.mode".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.extra.resource.loaders".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.print.dialog.popup".equals(name))
        {
            // ignored
        }
        else if ("melvatro.omit.default.style".equals(name))
        {
            // Any value turns the option on, and it cannot be turned off afterwards.
            omitDefaultStyle = true;
        }
        else if ("melvatro.dump.no.default.style".equals(name) && "false".equals(value))
        {
            // This sets a static flag, so it affects every MELVATRO instance in the JVM, and only
            // when the value is "false".
            CssStyle.skipInherited = true;
        }
        else if ("melvatro.disable.external.attachments".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.allowed.resource.location".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.generate.tooltips".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.initial.page.number".equals(name))
        {
            try
            {
                // An unparsable number is ignored and the current initialPageNumber is kept.
                initialPageNumber = Integer.parseInt(value);
            }
            catch (Exception e)
            {
            }
        }
        else if ("melvatro.http.request.dispatcher".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.image.repository".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.cache.images.in.tmp.dir".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.media.type.print".equals(name))
        {
            renderParams.put(name, value);
        }
        else if ("melvatro.force.rtl".equals(name))
        {
            renderParams.put(name, value);
        }
        // A first call with a name that is not stored leaves an empty map, which is discarded.
        if (renderParams.size() == 0)
        {
            renderParams = null;
        }
    }

    /**
     * Reports results of the last render by key: page count and document height as Long, the right
     * edge in pixels, and a copy of the status messages; unknown keys give null.
     */
    public Object getLastRenderInfo(String key) throws ForcedTerminationException
    {
        if ("melvatro.total.pages".equals(key))
        {
            return new Long(totalPages);
        }
        else if ("melvatro.right.edge.px".equals(key))
        {
            // The right edge is computed lazily: from the last renderer's root when one exists,
            // otherwise by a measuring render, keeping the result only below 16383.
            if (rightEdgePx == 0)
            {
                if (renderer != null)
                {
                    rightEdgePx = (int) renderer.getRoot().getContentWidth();
                }
                else if (renderer == null)
                {
                    try
                    {
                        float rootWidth = measureContentWidth();
                        if (rootWidth < 16383.0F)
                        {
                            rightEdgePx = ((int) rootWidth);
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return new Long(rightEdgePx);
        }
        else if ("melvatro.document.height.px".equals(key))
        {
            return new Long(documentHeight);
        }
        else if ("melvatro.pdfa.status".equals(key))
        {
            // A snapshot array is returned, so later additions to statusMessages do not change it.
            StatusMessage[] result = new StatusMessage[statusMessages.size()];
            for (int i = 0; i < statusMessages.size(); i++)
            {
                result[i] = statusMessages.get(i);
            }
            return result;
        }

        return null;
    }

    /**
     * Selects a range of pages to render.
     *
     * @param outputRange page range
     */
    public void outputRange(String outputRange)
    {
        logBuilder.append("outputRange: [" + outputRange + "]\n");
        // The range is passed to every renderer constructed afterwards.
        this.outputRange = outputRange;
    }

    public void monitorProgressWith(ProgressListener progressListener)
    {
        // The tracker is created directly, and renderDocument replaces it only when
        // progressListener is set.
        if (parsedDocument != null)
        {
            throw new InvokeException("the method should be called before readHTML()");
        }
        progressTracker = new ProgressTracker(progressListener);
    }

    public void addMetadata(String name, String value, boolean documentsOnly)
    {
        if (metadata == null)
        {
            metadata = new HashMap<String, String>();
        }
        // The "%%%" prefix marks document-only metadata inside the shared map.
        if (documentsOnly)
        {
            name = "%%%" + name;
        }
        logBuilder.append("addMetadata: " + name + "=" + value + "\n");
        metadata.put(name, value);
    }

    public void applyKerning(boolean value)
    {
        logBuilder.append("applyKerning=" + value + "\n");
        applyKerningEnabled = value;
        // Kerning reaches an existing font cache immediately; otherwise it is applied when
        // renderDocument creates one.
        if (fontCache != null)
        {
            fontCache.setApplyKerning(applyKerningEnabled);
        }
    }

    public Object getCache()
    {
        // Returns the FontCache, which can be passed to setCache of another instance to reuse
        // loaded fonts and resources.
        return fontCache;
    }

    public void setCache(Object someCache)
    {
        logBuilder.append("setCache: " + (someCache == null ? "null" : "not null") + "\n");
        // Only FontCache objects are accepted; null or any other object leaves the current cache
        // in place.
        if (someCache instanceof FontCache)
        {
            fontCache = (FontCache) someCache;
        }
    }

    public void asyncResourceLoader(int size)
    {
        logBuilder.append("asyncResourceLoader: " + size + "\n");
        // The thread count is used only when renderDocument creates a new FileCache, not when a
        // cache from setCache is reused.
        asyncLoaderThreads = size;
    }
}
