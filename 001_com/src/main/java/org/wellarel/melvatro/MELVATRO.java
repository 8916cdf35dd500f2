/*
 * Wraps a separate rendering engine behind a settings-and-render API that turns HTML from a
 * reader, an array of readers or URLs into PDF, PDF/A, DOCX, RTF or image output. Setters forward
 * most options to the engine at once, and keep page size, margins and HTML width locally so that
 * `checkPageLayout` can validate them and `writeOutput` can push them again just before a PDF is
 * written. Every `render` overload validates its arguments, stores one kind of source plus the
 * output stream in instance fields, and then calls `writeOutput`. Because those fields persist, an
 * instance carries encoding, format and image-size choices from one render into the next. An
 * optional shared `PD4ConfigHandler`, named by system properties, is applied either in the
 * constructor or at render time.
 */
package org.wellarel.melvatro;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfDocument;
import com.melvatro.cache.FileCache;
import com.melvatro.util.p;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Adapts the settings-style API onto the wrapped com.melvatro.MELVATRO engine. Most setters both forward
 * to the engine and keep a local copy, because writeOutput() re-applies page size, margins and
 * HTML width to the engine right before writing a PDF. Also keeps a plain-text log of the calls
 * made on the instance.
 */
public class MELVATRO extends PD4Constants
{
    /**
     * Used as the encoding when "default" is requested and the platform file encoding cannot be
     * read.
     */
    private static final String ISO_8859_1_ENCODING = "ISO8859_1";
    private static final String UTF8_ENCODING = "UTF8";
    private static final String FILE_ENCODING_PROPERTY = "file.encoding";
    private static final String COMPRESSION_PROPERTY = "melvatro.compression";

    /**
     * Created once per wrapper in the constructor, and the target of nearly every forwarding call
     * below. Options set on it stay in effect for later renders by the same instance.
     */
    public com.melvatro.MELVATRO melvatroNew;

    /**
     * At most one of `reader`, `readers` and `urls` is non-null after a `render` call, because
     * each overload nulls the other two; `writeOutput` tests `urls` first, then `reader`, then
     * `readers`.
     */
    private Reader reader;
    private Reader[] readers;
    private OutputStream output;
    private URL baseUrl;
    private URL[] urls;
    private String outputFormat;
    /**
     * Written only by `setDynamicParams` from the "melvatro.initial.page.number" key; a value that
     * does not parse leaves it unchanged.
     */
    private int initialPageNumber;
    /**
     * Charset name used to turn reader text into bytes in `readerToStream` and `readersToStream`,
     * and passed to the engine's `readHTML`. When null those helpers fall back to UTF8.
     */
    private String encoding;
    /**
     * Width of the HTML layout space in pixels. It is only replaced through `setHtmlWidth`, which
     * rejects zero and negatives, so it stays positive; `writeOutput` re-applies it and also uses
     * it as the default image width.
     */
    private int htmlWidth = 640;
    /**
     * Held in the unit `writeOutput` sends as PT; `setPageSizeMM` converts millimetre sizes into
     * this unit with `translate`.
     */
    private Dimension pageSize;
    /**
     * Local copy of the margins; `checkPageLayout` uses its top and bottom, and `writeOutput`
     * re-sends all four to the engine before a PDF is written.
     */
    private Insets pageInsets;
    /**
     * Kept only so `checkPageLayout` can subtract header and footer heights; the engine receives
     * them as HTML instead.
     */
    private PD4PageMark headerMark;
    private PD4PageMark footerMark;
    private Map dynamicData;
    /**
     * Static, so it is shared across all instances. It is initialised by the first constructor
     * that sees the "melvatro.config.file" system property, and never again after that.
     */
    private static PD4ConfigHandler configHandler;
    private Properties properties;
    /**
     * -1 means not set: on an image render `writeOutput` replaces -1 with `htmlWidth` and a
     * predicted page height, and the replaced values then stay for later renders.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Chooses "pdfa" over "pdf" in the final `writePDF` call. `generatePdfa` can clear it, but
     * `outputFormat` only ever sets it.
     */
    private boolean pdfaEnabled;
    /**
     * Set to true from `setDynamicParams` and never set back to false by this class.
     */
    private boolean headerHeightUnlimited;
    private static boolean fullLicense = true;

    /**
     * Shared with callers through `getCache`/`setCache`; `reset` asks it to drop inline resources
     * when it is non-null.
     */
    private FileCache cache = null;

    /**
     * Receives one "%"-prefixed line per logged call and is never cleared, so it grows for the
     * life of the instance.
     */
    private StringBuilder log = new StringBuilder();

    /**
     * Re-exposes the engine's status message type under this package with the same three-argument
     * constructor.
     */
    public static class StatusMessage extends com.melvatro.StatusMessage
    {
        public StatusMessage(int code, int verb, String msg)
        {
            super(code, verb, msg);
        }
    }

    public static final boolean isDemoMode()
    {
        return false;
    }

    public static final boolean isPro()
    {
        return true;
    }

    public static String getVersion()
    {
        return com.melvatro.MELVATRO.getVersion();
    }

    
    /**
     * Defaults are A4, insets of 25/50/25/25 (top/left/bottom/right in `Insets` order) and PDF
     * output, followed by the optional config handler setup and a few environment lines in the
     * log.
     */
    public MELVATRO()
    {
        pageSize = A4;
        pageInsets = new Insets(25, 50, 25, 25);
        outputFormat = "pdf";

        // use one-column document view mode by default
        melvatroNew = new com.melvatro.MELVATRO();
        // The engine has to exist before the config handler runs below, because `apply(this)` may
        // call setters that forward to it.
        melvatroNew.setParam("melvatro.document.view.mode", "OneColumn");

        try
        {
            // The handler is static, so only the first instance constructed while this property is
            // set loads and inits it; later instances reuse it.
            String configFile = System.getProperty("melvatro.config.file");

            if (configFile != null && configHandler == null)
            {
                // the property with full class name defined?
                String handlerClassName = System.getProperty("melvatro.config.handler.class");
                
                if (handlerClassName != null)
                {
                    // try to load from webapp.classloader
                    Class cls = null;
                    try
                    {
                        // Three class loaders are tried in turn. If the last one also fails, its
                        // exception reaches the outer catch, `configHandler` stays null, and the
                        // next constructor tries again.
                        cls = Class.forName(handlerClassName);
                    }
                    catch (ClassNotFoundException e)
                    {
                        // try to load from context.classloader
                        try
                        {
                            cls = Thread.currentThread().getContextClassLoader().loadClass(handlerClassName);
                        }
                        catch (ClassNotFoundException e2)
                        {
                            // try to load with the classloader that loaded melvatro classes
                            cls = FileCache.class.getClassLoader().loadClass(handlerClassName);
                        }
                    }

                    // The class must be a `PD4ConfigHandler` with a public no-argument
                    // constructor, or the cast or `newInstance` throws into the outer catch.
                    if (cls != null)
                        configHandler = (PD4ConfigHandler)cls.newInstance();
                }
                else
                    configHandler = new PD4ConfigHandler();

                // `init` gets this first instance; if it throws, the handler stays assigned
                // anyway, because the assignment came first.
                if (configHandler != null)
                    configHandler.init(this, configFile);
            }

            // When `applyOnRender` is false the handler configures every new instance here, once;
            // otherwise `writeOutput` applies it on each render.
            if (configHandler != null && !configHandler.applyOnRender)
            {
                log.append("% extra config begin\n"); 
                configHandler.apply(this);
                log.append("% extra config end\n");
            }
        }
        catch (Throwable e)
        {
            // an error is better than a stop
        }

        cache = null;

        String documentId = null;

        try
        {
            documentId = System.getProperty("melvatro.document.id");
        }
        catch (Throwable e)
        {
        }

        // The environment header lines are left out when the "melvatro.document.id" system property
        // is set.
        if (documentId == null)
        {
            // Version, JDK and OS lines are only written when no document id property is set, as
            // the comment above notes.
            log.append("% MELVATRO version: " + getVersion() + "\n");
            log.append("% JDK version: " + System.getProperty("java.version") + "\n");
            log.append("% OS version: " + System.getProperty("os.name") + " ");
            log.append(System.getProperty("os.version") + "\n");
        }
        
        try
        {
            // Logged whatever the document id, and inside a try because reading system properties
            // can throw when the security manager denies it.
            log.append("% File encoding: " + System.getProperty(FILE_ENCODING_PROPERTY) + "\n");
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Reads the whole PDF from the stream, then hands the parsed document to the engine together
     * with the page range and the single-page flag. Read, password and engine errors are printed
     * and swallowed, so the caller gets no sign that the merge failed.
     */
    public void merge(InputStream mainPdf, int start, int stop, boolean isSinglePage)
    {
        try
        {
            // The null second argument is passed straight through to `PdfDocument`.
            PdfDocument pdf = new PdfDocument(mainPdf, null);
            pdf.read();
            melvatroNew.merge(pdf, start, stop, isSinglePage);
        }
        catch (InvokeException e)
        {
            e.printStackTrace();
        }
        catch(InvalidPasswordException e)
        {
            e.printStackTrace();        
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the stream overload, with the PDF read from a `Reader` that is wrapped before
     * parsing; errors are again printed rather than thrown.
     */
    public void merge(Reader mainPdfReader, int start, int stop, boolean isSinglePage)
    {
        if (debugEnabled && !isPro()) System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");

        try
        {
            PdfDocument pdf = new PdfDocument(new p(mainPdfReader), null);
            pdf.read();
            melvatroNew.merge(pdf, start, stop, isSinglePage);
        }
        catch (InvokeException e)
        {
            e.printStackTrace();
        }
        catch(InvalidPasswordException e)
        {
            e.printStackTrace();        
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The reader's own charset becomes `encoding`, and `readerToStream` then uses it to re-encode
     * the text as bytes, so characters survive the round trip as long as that charset can hold
     * them.
     */
    public void render(InputStreamReader inputStream, OutputStream outputStream) throws InvalidParameterException, IOException
    {
        if (inputStream == null)
            throw new InvalidParameterException("input stream reader is null");
        if (outputStream == null)
            throw new InvalidParameterException("output stream is null");

        // Clearing `readers` and `urls` makes `writeOutput` pick this reader, whatever an earlier
        // render on this instance used.
        reader = inputStream;
        readers = null;
        urls = null;
        output = outputStream;

        encoding = inputStream.getEncoding();

        writeOutput();
    }

    /**
     * Leaves `encoding` and `baseUrl` as they were, so a value from an earlier render or from
     * `overrideDocumentEncoding` still applies here; with none, `readerToStream` encodes as UTF8.
     */
    public void render(StringReader source, OutputStream output) throws InvalidParameterException, IOException
    {
        if (source == null)
            throw new InvalidParameterException("input stream reader is null");
        if (output == null)
            throw new InvalidParameterException("output stream is null");

        reader = source;
        readers = null;
        urls = null;
        this.output = output;

        writeOutput();
    }

    /**
     * Stores the base URL for resolving relative links, then delegates. The encoding read here is
     * read again by the two-argument overload.
     */
    public void render(InputStreamReader inputStream, OutputStream outputStream,
                       URL baseURL) throws InvalidParameterException, IOException
    {
        if (baseURL == null)
            throw new InvalidParameterException("document base is null. use another render() method");

        this.baseUrl = baseURL;
        encoding = inputStream.getEncoding();

        render(inputStream, outputStream);
    }

    /**
     * "default" in any case selects the JVM file.encoding property, falling back to ISO8859_1; any
     * other value, null included, is stored as given.
     */
    public void render(StringReader source, OutputStream output, URL baseURL, String incomeEncoding) throws InvalidParameterException, IOException
    {
        if ("default".equalsIgnoreCase(incomeEncoding))
        {
            try
            {
                encoding = System.getProperty(FILE_ENCODING_PROPERTY, ISO_8859_1_ENCODING);
            }
            catch (Throwable e)
            {
                encoding = ISO_8859_1_ENCODING;
            }
        }
        else
        {
            encoding = incomeEncoding;
        }

        render(source, output, baseURL);
    }

    /**
     * Requires a non-null base URL, stores it in `baseUrl`, then renders through the two-argument
     * `StringReader` overload.
     */
    public void render(StringReader source, OutputStream output, URL baseURL) throws InvalidParameterException, IOException
    {
        if (baseURL == null)
            throw new InvalidParameterException("document base is null. use another render() method");

        this.baseUrl = baseURL;

        render(source, output);
    }

    /**
     * The readers are joined into a single HTML stream by `readersToStream`, with a page-break tag
     * between them. The array itself must be non-empty, but individual elements and `baseURL` are
     * not checked for null.
     */
    public void render(StringReader[] source, OutputStream output, URL baseURL) throws InvalidParameterException, IOException
    {
        if (source == null)
            throw new InvalidParameterException("input stream reader array is null");
        if (source.length < 1)
            throw new InvalidParameterException("input stream reader array is empty");
        if (output == null)
            throw new InvalidParameterException("output stream is null");

        this.baseUrl = baseURL;
        readers = source;
        reader = null;
        urls = null;
        this.output = output;

        writeOutput();
    }

    /**
     * `new URL` throws `MalformedURLException` for a string it cannot parse, before any state is
     * changed.
     */
    public void render(String url, OutputStream output)  throws MalformedURLException, InvalidParameterException, IOException
    {
        render(new URL(url), output);
    }

    /**
     * The URL is both the source and `baseUrl`, so relative links resolve against the page itself.
     */
    public void render(URL url, OutputStream output) throws InvalidParameterException, IOException
    {
        if (url == null)
            throw new InvalidParameterException("URL is null");
        if (output == null)
            throw new InvalidParameterException("output stream is null");

        log.append("% call with URL\n");

        reader = null;
        readers = null;
        urls = new URL[1];
        urls[0] = url;
        baseUrl = url;

        this.output = output;
        
        writeOutput();
    }

    /**
     * Every element is checked for null before any field is touched, so a bad array leaves the
     * previous source in place. Unlike the single-URL overload, `baseUrl` is not updated.
     */
    public void render(URL[] urls, OutputStream outputStream) throws InvalidParameterException, IOException
    {
        if (urls == null || urls.length == 0)
            throw new InvalidParameterException("array of URLs is null or empty");
        if (outputStream == null)
            throw new InvalidParameterException("output stream is null");

        for (int i=0; i<urls.length; i++)
        {
            if (urls[i] == null)
                throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
        }

        log.append("% call with URL[]\n");

        reader = null;
        readers = null;
        this.urls = urls;
        output = outputStream;

        writeOutput();
    }

    private boolean debugEnabled;
    
    /**
     * Turns on the local warning messages and switches the engine to log level 1. Nothing here
     * turns debugging off again.
     */
    public void enableDebugInfo()
    {
        debugEnabled = true;
        melvatroNew.setLogLevel(1);
    }

    /**
     * The path goes to the log and to the engine; the boolean argument is not used.
     */
    public void useTTF(String path /* location */, boolean sIgnore_isEmbedded)
            throws FileNotFoundException
    {
        if (debugEnabled && !isPro()) System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");

        log.append("% ttf: " + path + "\n");

        melvatroNew.useTTF(path);
    }

    public void applyKerning(boolean enable)
    {
        melvatroNew.applyKerning(enable);
    }

    /**
     * Logs the flag and options, then passes both to the engine's form generation.
     */
    public void generatePdfForms(boolean generate, String options)
    {
        log.append("% pdfforms: " + generate + ", " + options + "\n");

        if(debugEnabled && !isPro()) System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");

        melvatroNew.generateForms(generate, options);
    }

    /**
     * The log line shows the unit, for example (2, 10, true) is logged as "% multicolumn: 2,
     * 10mm".
     */
    public void generateMulticolumn(int numberOfColumns, int space, boolean inMillimeters)
    {
        log.append("% multicolumn: " + numberOfColumns + ", " + space + (inMillimeters ? "mm" : "pt") + "\n");

        if(debugEnabled && !isPro()) System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");

        melvatroNew.generateMulticolumn(numberOfColumns, space, inMillimeters);
    }

    /**
     * Only writes a log line; the context itself is not stored or passed on.
     */
    public void useServletContext(ServletContext value)
    {
        log.append("% useServletContext\n");
    }

    /**
     * Passes the servlet request and response pair on to the engine unchanged.
     */
    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response)
    {
        melvatroNew.useHttpRequest(request, response);
    }

    /**
     * The three names are only written to the log and are not passed to the engine.
     */
    public void setDefaultTTFs(String serifName, String sansName,String monoName)
    {
        if(debugEnabled && !isPro()) System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");

        log.append("% defTTF: " + serifName + "/" + sansName + "/" + monoName + "\n");
    }

    public void enableRenderingPatch(boolean sIgnore_enabled)
    {
        log.append("% patch: " + sIgnore_enabled + "\n");
    }

    public void useAdobeFontMetrics(boolean use)
    {
        log.append("% metrics: " + use + "\n");
    }

    /**
     * true asks the engine for bookmarks from headings and false for bookmarks from anchors;
     * neither choice turns the other kind off.
     */
    public void generateOutlines(boolean fromHeaders)
    {
        log.append("% outlines: " + fromHeaders + "\n");

        if(fromHeaders)
            melvatroNew.generateBookmarksFromHeadings(true);
        else
            melvatroNew.generateBookmarksFromAnchors(true);
    }

    /**
     * passes the session id to the renderer
     */
    public void setSessionID(String sessionID)
    {
        log.append("% sessionID: " + sessionID + "\n");

        melvatroNew.setSessionID(sessionID);
    }

    /**
     * usefull if document encoding, defined in HTML tag does not match
     * the actual source characters
     *
     * E.g.:
     * <META HTTP-EQUIV="content-type" value="text/html"; charset="UTF-8">
     *
     * options: UTF-8, etc. according to java.nio.charset.Charset class
     */
    public void overrideDocumentEncoding(String encoding)
    {
        // Kept locally as well, because `readerToStream` uses `encoding` to produce bytes; a later
        // `InputStreamReader` render or the "default" path replaces it.
        log.append("% override encoding: " + encoding + "\n");
        this.encoding = encoding;
        melvatroNew.overrideDocumentEncoding(encoding);
    }

    public void disableHyperlinks()
    {
        log.append("% disable hyperlinks\n");
        melvatroNew.enableHyperlinks(false);
    }

    /**
     * Only the disabling call does anything beyond logging: it adds a print-media rule that keeps
     * images from splitting across pages. Styles are only ever added, so a later `true` does not
     * remove the rule.
     */
    public void enableImgSplit(boolean enable)
    {
        log.append("% image split: " + enable + "\n");

        if(!enable)
            addStyle("IMG {page-break-inside: avoid}", true);
    }

    /**
     * Adds the no-break rule for rows and tables with `mediaTypePrint` false, unlike
     * `enableSmartTableBreaks`, which adds the same rule with true.
     */
    public void enableTableBreaks(boolean enable)
    {
        log.append("% table breaks: " + enable + "\n");

        if(enable)
            addStyle("tr, table { page-break-inside: avoid }", false);
    }

    /**
     * Adds the same no-break rule for rows and tables as `enableTableBreaks`, but marked for print
     * media.
     */
    public void enableSmartTableBreaks(boolean enable)
    {
        log.append("% sm table breaks: " + enable + "\n");

        if(enable)
        {
            addStyle("tr, table { page-break-inside: avoid }", true);
        }
    }

    /**
     * The header is stored before the layout check, so the check measures the new header against
     * the current page size and insets. It is then turned into header HTML and injected into the
     * engine.
     */
    public void setPageHeader(PD4PageMark header) throws InvalidParameterException
    {
        if (header == null)
            throw new InvalidParameterException("invalid header config (null)");

        log.append("% header: " + header.toString() + "\n");

        headerMark = header;

        try
        {
            checkPageLayout();
        }
        catch(InvalidParameterException e)
        {
            throw e;
        }

        // A header with zero height and no watermark, or with neither a title nor a page-number
        // template, converts to null.
        melvatroNew.injectHtml(legacyHeaderToHtml(header, true), true);
    }

    /**
     * Works like `setPageHeader`, but stores the footer and injects it as footer HTML.
     */
    public void setPageFooter(PD4PageMark footer) throws InvalidParameterException
    {
        if (footer == null)
            throw new InvalidParameterException("invalid footer config (null)");

        log.append("% footer: " + footer.toString() + "\n");

        footerMark = footer;

        try
        {
            checkPageLayout();
        }
        catch(InvalidParameterException e)
        {
            throw e;
        }

        melvatroNew.injectHtml(legacyHeaderToHtml(footer, false), true);
    }

    /**
     * The test compares object identity with the predefined constants, which are passed through
     * unchanged. Any other `Dimension` is read as millimetres, even one with the same numbers as a
     * constant. For example, new Dimension(210, 297) becomes (595, 842) via `translate`.
     */
    public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException
    {
        if (pageSize == null)
            throw new InvalidParameterException("invalid page size (null)");

        if ( (pageSize != A10) &&
             (pageSize != A9) &&
             (pageSize != A8) &&
             (pageSize != A7) &&
             (pageSize != A6) &&
             (pageSize != A5) &&
             (pageSize != A4) &&
             (pageSize != A3) &&
             (pageSize != A2) &&
             (pageSize != A1) &&
             (pageSize != A0) &&
             (pageSize != ISOB5) &&
             (pageSize != ISOB4) &&
             (pageSize != ISOB3) &&
             (pageSize != ISOB2) &&
             (pageSize != ISOB1) &&
             (pageSize != ISOB0) &&
             (pageSize != HALFLETTER) &&
             (pageSize != LETTER) &&
             (pageSize != TABLOID) &&
             (pageSize != LEDGER) &&
             (pageSize != NOTE) &&
             (pageSize != LEGAL) )
        {
            // not in predefined page's format list

            setPageSize(new Dimension(translate(pageSize.width), translate(pageSize.height)));
        }
        else
        {
            setPageSize(pageSize);
        }
    }

    /**
     * Throws when the header, footer and vertical insets leave no room for content. For example,
     * page height 800, header 50, footer 30 and insets 25+25 leave 670, which passes; a header of
     * 730 would leave 0 and fail.
     */
    private void checkPageLayout() throws InvalidParameterException
    {
        int headerH = 0;
        int footerH = 0;

        // A header or footer only takes up space when page 1 has a title or page-number template.
        // A mark that holds only an HTML template or a watermark counts as zero height here.
        if (headerMark != null && (headerMark.getTitleTemplate(1) != null || headerMark.getPageNumberTemplate(1) != null))
            headerH = headerMark.getAreaHeight();

        if (footerMark != null && (footerMark.getTitleTemplate(1) != null || footerMark.getPageNumberTemplate(1) != null))
            footerH = footerMark.getAreaHeight();

        int lineSizeY = pageSize.height - headerH - footerH - pageInsets.top - pageInsets.bottom;
        if(lineSizeY <= 0)
            throw new InvalidParameterException("specified current vertical insets, header and/or footer heights are greater than page height.");
    }

    /**
     * @param ownerPassword  owner password
     * @param permissions  permission flags
     * @param is128bitKey  ignored
    */
    public void setPermissions(String ownerPassword, int permissions, boolean is128bitKey)
    {
         melvatroNew.setPermissions(ownerPassword, permissions);
    }

    /**
     * Only the cookie name is logged; the value goes to the engine without being recorded.
     */
    public void setCookie(String name, String value)
    {
        log.append("% setCookie: " + name + "\n");
        melvatroNew.setCookie(name, value);
    }

    /**
     * The action name is logged and both name and handler are passed to the engine.
     */
    public void addDocumentActionHandler(String actionName, String actionHandler)
    {
        log.append("% setActionHandler: " + actionName + "\n");
        melvatroNew.addDocumentActionHandler(actionName, actionHandler);
    }

    /**
     *  method will throw an exception if new size is not 
     *  suitable together with the headers/footers and insets 
     */
    public void setPageSize(Dimension pageSize) throws InvalidParameterException
    {
        // The new size is put in place before the check so that `checkPageLayout` measures it, and
        // restored if the check throws; on failure the engine keeps its previous size as well.
        Dimension oldSize = this.pageSize;
        this.pageSize = pageSize;

        try
        {
            checkPageLayout();
        }
        catch(InvalidParameterException e)
        {
            this.pageSize = oldSize;
            throw e;
        }

        // The engine gets the same size again in `writeOutput`, this time tagged as PT.
        melvatroNew.setPageSize(new PageSize((float)pageSize.getWidth(), (float)pageSize.getHeight()));
    }

    /**
     * Local insets are converted to the `pageSize` unit for `checkPageLayout` and `writeOutput`,
     * while the engine gets the raw values tagged as MM. The second call overrides the unit-less
     * margins that `setPageInsets` just sent.
     */
    public void setPageInsetsMM(Insets insets) throws InvalidParameterException
    {
        // `Insets` takes top, left, bottom, right, so each field is converted in place; for
        // example, 10 mm becomes `translate(10)` = 28.
        setPageInsets(new Insets(translate(insets.top), translate(insets.left), translate(insets.bottom), translate(insets.right)));
        melvatroNew.setPageMargins(new PageMargins(insets.left, insets.top, insets.right, insets.bottom, Dimensions.Units.MM));
    }

    /**
     * Replaces the local insets without running `checkPageLayout`, and sends left, top, right,
     * bottom to the engine with no unit.
     */
    public void setPageInsets(Insets insets) throws InvalidParameterException
    {
        pageInsets = insets;
        melvatroNew.setPageMargins(new PageMargins(insets.left, insets.top, insets.right, insets.bottom));
    }

    /**
     * Zero or negative widths are rejected before anything is logged or stored.
     */
    public void setHtmlWidth(int widthPx) throws InvalidParameterException
    {
        if (widthPx <= 0)
            throw new InvalidParameterException("invalid width (less or equal 0)");

        log.append("% userspace: " + widthPx + "\n");

        htmlWidth = widthPx;

        melvatroNew.setHtmlWidth(widthPx);
    }

    /**
     * Only logs and sets the engine flag; the stored `htmlWidth` is unchanged and is still re-sent
     * by `writeOutput`.
     */
    public void adjustHtmlWidth()
    {
        log.append("% adjustHtmlWidth\n");

        melvatroNew.adjustHtmlWidth(true);
    }

    /**
     * Logs the call and asks the engine to fit content vertically, with an argument of 1.
     */
    public void fitPageVertically()
    {
        log.append("% fitPageVertically\n");

        melvatroNew.fitPageVertically(1);
    }

    /**
     * Sets both the flag and the format, so true selects PDF/A and false returns to plain PDF.
     */
    public final void generatePdfa(boolean enable)
    {
        if(debugEnabled && !fullLicense) System.err.println("WARNING: generatePdfa() takes effect only in  MELVATRO versions, licensed as DMS or Source Code");

        log.append("% pdfa: " + enable + "\n");

        pdfaEnabled = enable;

        if(enable)
            outputFormat = "pdfa";
        else
            outputFormat = "pdf";
    }

    /**
     * Logs the call and turns on the engine's protection of physical-unit dimensions.
     */
    public void protectPhysicalUnitDimensions()
    {
        log.append("% protectPhysicalUnitDimensions\n");

         melvatroNew.protectPhysicalUnitDimensions(true);
    }

    /**
     * Only records the flag in the log.
     */
    public final void interpolateImages(boolean enable)
    {
        log.append("% interpolate: " + enable + "\n");
    }

    /**
     * Only the length of the author name is logged, not its text; a null is passed on without a
     * log line.
     */
    public final void setAuthorName(String author)
    {
       if(author != null)
           log.append("% author: " + author.length() + "\n");

         melvatroNew.setAuthorName(author);
    }

    /**
     * As with the author, only the title length is logged.
     */
    public final void setDocumentTitle(String title)
    {
        if(title != null)
            log.append("% title: " + title.length() + "\n");

         melvatroNew.setDocumentTitle(title);
    }

    /**
     * Both overloads pass straight to the engine, where styles pile up for later renders of this
     * instance.
     */
    public final void addStyle(URL cssURL, boolean mediaTypePrint) throws InvalidParameterException
    {
         melvatroNew.addStyle(cssURL, mediaTypePrint);
    }

    public final void addStyle(String css, boolean mediaTypePrint) throws InvalidParameterException
    {
         melvatroNew.addStyle(css, mediaTypePrint);
    }

    public final void resetAddedStyles()
    {
    }

    /**
     * Source priority is URLs, then a single reader, then an array of readers. With no source set,
     * it returns without writing anything. Fields are not cleared afterwards, because reset() is
     * never called here; each render method clears the other source fields before setting its own.
     */
    private void writeOutput() throws IOException
    {
        // Handlers that defer to render time are applied on every render, so setters they call
        // override ones made earlier by the caller.
        if (configHandler != null && configHandler.applyOnRender)
        {
            log.append("% extra config begin\n");
            configHandler.apply(this);
            log.append("% extra config end\n"); 
        }

        if (urls != null && urls.length > 1)
        {
            melvatroNew.readHTML(urls[0], encoding);
        }
        else if (urls != null && urls.length > 0)
        {
            melvatroNew.readHTML(urls[0], encoding);
        }
        else if (reader != null)
        {
            // Reader text is fully buffered and re-encoded with `encoding` before the engine sees
            // it, so memory use grows with document size.
            InputStream is = readerToStream(reader);
            melvatroNew.readHTML(is, baseUrl, encoding);
        }
        else if (readers != null && readers.length > 0)
        {
            InputStream is = readersToStream(readers);
            melvatroNew.readHTML(is, baseUrl, encoding);
        }
        else
        {
            // Reached only when no source is set, which the public `render` methods rule out
            // through their checks.
            return;
        }

        // Format names match in any case; "pdf", "pdfa" and any name not listed here reach the
        // final PDF branch.
        if ("docx".equalsIgnoreCase(outputFormat))
        {
            melvatroNew.writeDOCX(output);
        }
         else if ("rtf".equalsIgnoreCase(outputFormat))
        {
            melvatroNew.writeRTF(output, false);
        }
         else if ("rtfwmf".equalsIgnoreCase(outputFormat))
        {
            melvatroNew.writeRTF(output, true);
        }
        else if ("png8".equalsIgnoreCase(outputFormat) || "png24".equalsIgnoreCase(outputFormat) || "tiff".equalsIgnoreCase(outputFormat))
        {
            // The -1 defaults are replaced in the fields, so later image renders reuse these
            // numbers. For example, a 600x800 page with insets 25/50/25/25 and width 640 gives an
            // image height of 914.
            if(imageWidth < 0) imageWidth = htmlWidth;
            if(imageHeight < 0) imageHeight = predictPageHeight(pageInsets, pageSize, htmlWidth);

            // Only page 1 is rendered and written, and that range setting stays on the engine for
            // later calls.
            melvatroNew.outputRange("1");
            melvatroNew.setPageSize(new PageSize(imageWidth, imageHeight, Dimensions.Units.PX));

            byte[][] images = melvatroNew.renderAsImages(outputFormat);

            if (images != null && images.length > 0)
            {
                // Only the first image is written, and the output stream is closed here, unlike
                // the other branches, which leave closing to the engine or the caller.
                output.write(images[0]);
                output.flush();
                output.close();
            }
        }
        else
        {
            // Margins, HTML width and page size are re-sent right before writing, so values the
            // engine received earlier, such as MM margins or PX image sizes, are replaced by the
            // local copies.
            melvatroNew.setPageMargins(new PageMargins(pageInsets.left, pageInsets.top, pageInsets.right, pageInsets.bottom));
            melvatroNew.setHtmlWidth(htmlWidth);
            melvatroNew.setPageSize(new PageSize((float)pageSize.getWidth(), (float)pageSize.getHeight(), Dimensions.Units.PT));

            melvatroNew.writePDF(output, pdfaEnabled ? "pdfa" : "pdf");
        }
    }

    /**
     * Goes straight to the engine and skips `writeOutput`, so the render-time config handler,
     * stored insets and HTML width are not re-applied. The page size set here in pixels stays on
     * the engine.
     */
    public BufferedImage[] renderAsImages(URL url, int width, int height)  throws IOException
    {
        melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
        melvatroNew.readHTML(url);

        return melvatroNew.renderAsImages();
    }

    /**
     * Replaces `encoding` with the platform file encoding, or ISO8859_1, and that value stays in
     * place for later renders of this instance.
     */
    public BufferedImage[] renderAsImages(StringReader reader, URL base, int width, int height) throws IOException
    {
        if (reader == null)
            throw new InvalidParameterException("input stream reader is null");

       try
        {
            encoding = System.getProperty(FILE_ENCODING_PROPERTY, ISO_8859_1_ENCODING);
        }
        catch (Throwable e)
        {
            encoding = ISO_8859_1_ENCODING;
        }

        InputStream is = readerToStream(reader);

        melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
        melvatroNew.readHTML(is, base);

        return melvatroNew.renderAsImages();
    }

    /**
     * Reads in 8192-char chunks until end of stream, then encodes the whole text with `encoding`,
     * or UTF8 when it is null. The reader is closed, and an unknown charset name throws
     * `UnsupportedEncodingException`.
     */
    private InputStream readerToStream(Reader reader) throws IOException, UnsupportedEncodingException
    {
        int len;
        char[] dataChar = new char[8192];
        StringBuilder tempBuffer = new StringBuilder();
        while ((len = reader.read(dataChar, 0, dataChar.length)) != -1)
        {
            tempBuffer.append(dataChar, 0, len);
        }
        // The text is fully held in memory twice, once as a string and once as bytes.
        InputStream is = new ByteArrayInputStream(tempBuffer.toString().getBytes(encoding == null ? UTF8_ENCODING : encoding));
        reader.close();
        is.close();
        return is;
    }

    private InputStream readersToStream(Reader[] readers) throws IOException, UnsupportedEncodingException
    {
        int len;
        char[] dataChar = new char[8192];
        StringBuilder tempBuffer = new StringBuilder();

        // Each reader is drained and closed in array order. A null element throws
        // `NullPointerException` on its first read.
        for (int i=0; i<readers.length; i++)
        {
            Reader reader = readers[i];

            while ((len = reader.read(dataChar, 0, dataChar.length)) != -1)
            {
                tempBuffer.append(dataChar, 0, len);
            }
            reader.close();

            // Markers go only between documents, so three readers give two page breaks and a
            // single reader gets none.
            if (i < readers.length-1)
                tempBuffer.append("<melvatro:page.break>");
        }
        InputStream is = new ByteArrayInputStream(tempBuffer.toString().getBytes(encoding == null ? UTF8_ENCODING : encoding));
        is.close();
        return is;
    }

    /**
     * Builds markup in a fixed order: watermark, page background, then header or footer content.
     * It returns null when there is no height and no watermark, or when a content area has neither
     * an HTML template nor a title or page-number template.
     */
    public static String legacyHeaderToHtml(PD4PageMark legacy, boolean isHeader)
    {
        if(legacy == null || (legacy.getAreaHeight() == 0 && legacy.getWatermarkUrl() == null)) return null;

        StringBuffer sb = new StringBuffer();
        String pdURL = legacy.getWatermarkUrl();
        if(pdURL != null)
        {
            // Without explicit bounds the watermark fills the page from the top-left corner; with
            // bounds, its width, height, x and y are written without units.
            String pdPosition = "width: 100%; height: 100%; ";
            String pdCoord = pdPosition + "left: 0px; top: 0; ";
            if(legacy.getWatermarkBounds() != null)
            {
               Rectangle wmBounds = legacy.getWatermarkBounds();
               pdPosition = "width: " + wmBounds.width + "; height: " + wmBounds.height + "; ";
               pdCoord = pdPosition + "left: " + wmBounds.x + "; top: " + wmBounds.y + "; "; 
            }
            String opacity = "";
            // Opacity is written only below 100, for example 40 gives "opacity: 40%; ".
            if(legacy.getWatermarkOpacity() < 100)
                opacity = "opacity: " + legacy.getWatermarkOpacity() + "%; ";

            sb.append("<melvatro:watermark style=\"").append(opacity).append(pdCoord).append(" media: screen, print;\" scope=\"1+\">\n")
              .append("<div style=\"").append(pdPosition).append("\"><img src=\"").append(pdURL).append("\" width=\"100%\"/></div>\n")
              .append("</melvatro:watermark>\n");
        }
        String backImgURL = legacy.getPageBackgroundImageUrl();
        Color backColor = legacy.getPageBackgroundColor();
        // A colour, an image or both produce a full-page background div, with the image drawn over
        // the colour.
        if(backImgURL != null || backColor != null)
        {
            String backColorNeeded = "";
            if(backColor != null)
                backColorNeeded = "background-color: rgb(" + backColor.getRed() + ", " + backColor.getGreen() + ", " + backColor.getBlue() + "); ";
            sb.append("<melvatro:page.background>\n<div style='width: 100%; height: 100%;").append(backColorNeeded).append("'>");
            if(backImgURL != null)
                sb.append("<img src=\"").append(backImgURL).append("\" width=\"100%\" height=\"100%\"/>");
            sb.append("</div>\n</melvatro:page.background>\n");
        }

        // Zero height returns only the watermark and background markup, which may be an empty
        // string.
        if(legacy.getAreaHeight() == 0) return sb.toString();

        String styleNeeded = "";
        String html = legacy.getHtmlTemplate(1);
        if(html == null)
        {
            String titleTemplate = legacy.getTitleTemplate(1);
            String pageNumberTemplate = legacy.getPageNumberTemplate(1);

            int titleAlign = legacy.getTitleAlignment();
            int pageNumberAlign = legacy.getPageNumberAlignment();

            Color color = legacy.getColor();
            Font font = legacy.getFont(1);
            int fontSizePx = legacy.getFontSize();

            int height = legacy.getAreaHeight();
            // Zero height has already returned above, so only positive heights get this style; a
            // negative height gets no inline height.
            if(height >= 0)
                styleNeeded = " style=\"height: " + height + "px;\"";

            String h0Content = "";
            String h1Content = "";
            String h2Content = "";

            // Returning null here also discards any watermark or background markup already built
            // for this mark.
            if (titleTemplate == null && pageNumberTemplate == null) return null;

            if(titleTemplate == null) titleTemplate = "";
            if(pageNumberTemplate == null) pageNumberTemplate = "";

            // Alignments 0, 1 and 2 map to the left, centre and right cells; any other value drops
            // that template.
            switch(titleAlign)
            {
                case 0:
                    h0Content += titleTemplate;
                    break;
                case 1:
                    h1Content += titleTemplate;
                    break;
                case 2:
                    h2Content += titleTemplate;
                    break;
            }

            // The page-number template always gets a leading space, even in an empty cell. For
            // example, title and page number both at 2 give "Title Page".
            switch(pageNumberAlign)
            {
                case 0:
                    h0Content += " " + pageNumberTemplate;
                    break;
                case 1:
                    h1Content += " " + pageNumberTemplate;
                    break;
                case 2:
                    h2Content += " " + pageNumberTemplate;
                    break;
            }


            String utilStyleNeeded = "";
            if(font != null)
                utilStyleNeeded += "font-family: " + font.getFamily() + "; ";
            if(color != null)
            {
                // OR-ing in 0x1000000 forces seven hex digits so that `substring(1)` keeps a
                // zero-padded six. For example, pure blue gives "10000ff", and "0000ff" is
                // written.
                String sColor = Integer.toHexString(color.getRGB() & 0xffffff | 0x1000000);
                utilStyleNeeded += "color: #" + sColor.substring(1) + "; ";
            }
            utilStyleNeeded += "font-size: " + fontSizePx + "px; ";

            // Three cells sized 33/33/34 percent, each repeating the font family, colour and size
            // styling.
            html = "<table width=100% border=0 style=\"" + utilStyleNeeded + "\">\n" +
                    "<tr>\n" +
                    "<td width=33% style=\"" + utilStyleNeeded + "\">"+ h0Content +"</td>" +
                    "<td align=center width=33% style=\"" + utilStyleNeeded + "\">" + h1Content + "</td>" +
                    "<td width=34% align=right style=\"" + utilStyleNeeded + "\">" + h2Content + "</td>\n" +
                    "</tr>\n" +
                    "</table>";
        }

        if(isHeader)
            sb.append("<melvatro:page.header" + styleNeeded + ">" + html + "</melvatro:page.header>");
        else
            sb.append("<melvatro:page.footer" + styleNeeded + ">" + html + "</melvatro:page.footer>");

        return sb.toString();
    }

    private void reset()
    {
        reader = null;
        output = null;
        baseUrl = null;
        urls = null;
        dynamicData = null;

        log.append("% .\n");

        encoding = null;
        properties = null;

        if(cache != null) cache.cleanInlineResources();
    }

    public static void debug(String message)
    {
    }

    /**
     * Multiplies by 2.835 and rounds half up for non-negative input. For example, 210 becomes
     * (int)(595.35 + 0.5) = 595.
     */
    public static final int translate(int millimeter)
    {
        return (int)(millimeter * 2.835 + 0.5);
    }
    /**
     * Swaps width and height into a new object. Because the result is not one of the constant
     * objects, `setPageSizeMM` would read it as millimetres.
     */
    public Dimension changePageOrientation(Dimension size)
    {
        return new Dimension(size.height, size.width);
    }

    /**
     * Ratio of the printable width (page width minus left and right insets, at least 1) to the
     * HTML width. For example, (600 - 50 - 25) / 640 = 0.8203.
     */
    public static final float predictScale(Insets insets, Dimension pageSize, int userSpace)
    {
        // based on userSpace and page size and page INSETS

        int xSize = pageSize.width - insets.left - insets.right;
        if (xSize < 1) xSize = 1;
		return (float)xSize / userSpace;
	}

    /**
     * Divides the printable height, at least 1, by the scale to get the page height in HTML
     * pixels. For example, 750 / 0.8203 gives 914.
     */
    public static final int predictPageHeight(Insets insets, Dimension pageSize, int userSpace)
    {
        // based on userSpace and page size and page INSETS

        int ySize = pageSize.height - insets.top - insets.bottom;
        if (ySize < 1) ySize = 1;

		float factor = predictScale(insets, pageSize, userSpace);
        if (factor != 0f)
            return (int)(ySize/factor);

        return 0;
	}

    /**
     * The known melvatro.* keys are sent to the engine as string params. Some keys are ignored,
     * initial page number and header height limit are kept locally, and every other key goes into
     * the engine's dynamic data. Keys and values are stringified, so a null becomes "null".
     */
    public void setDynamicParams(Map dataMap)
    {
        // Each known key is tested in turn, and the first match decides its fate; unknown keys
        // pile up in a fresh map that is sent in one call at the end. A null map is ignored.
        if (dataMap != null)
        {
            Map pdDataMap = new HashMap();

            for (Object key : dataMap.keySet())
            {
                // Every forwarding branch sends the key and value as strings, so a null value
                // arrives as "null".
                if("melvatro.sessionid.append".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.cache.enable".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.document.date".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.document.view.mode".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.extra.resource.loaders".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.mobile.device.optimize".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.mobile.device.width".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.ids.as.destinations".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.http.proxy".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.print.dialog.popup".equals(key))
                {
                }  
                else if("melvatro.basic.authentication".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.disable.external.attachments".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.allowed.resource.location".equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if(COMPRESSION_PROPERTY.equals(key))
                {
                    melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.legacy.rtl.mode".equals(key) &&  "true".equals(dataMap.get(key)))
                {
                }
                else if("melvatro.generate.tooltips".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.initial.page.number".equals(key))
                {
                    // A null or unparsable value throws inside the try, is caught, and leaves the
                    // previous page number in place.
                    try
                    {
                         initialPageNumber = Integer.parseInt(dataMap.get(key).toString());
                    }
                    catch (Exception e){}
                }
                else if("melvatro.http.request.dispatcher".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.image.repository".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.cache.images.in.tmp.dir".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.media.type.print".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.fix.20130116".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.css.import.directive".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.force.rtl".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.background.as.patterns".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.stylesheets.to.omit".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.enable.http.errors".equals(key))
                {
                     melvatroNew.setParam("" + key, "" + dataMap.get(key));
                }
                else if("melvatro.absolute.address.space".equals(key))
                {
                }
                else if("melvatro.header.height.limit".equals(key) && "false".equalsIgnoreCase((String)dataMap.get(key)))
                {
                    // The value is cast to `String` in the condition, so a non-String value here
                    // throws `ClassCastException`. Any value other than "false" falls through to
                    // the dynamic data.
                    headerHeightUnlimited = true;
                }
                else
                {
                    // Keys that fall through to this branch include "melvatro.legacy.rtl.mode"
                    // whenever its value is not the exact string "true".
                    pdDataMap.put("" + key, "" + dataMap.get(key));
                }
            }

            // An empty map is not sent, so a call carrying only known keys leaves the engine's
            // dynamic data as it was.
            if (!pdDataMap.isEmpty())
                melvatroNew.setDynamicData(pdDataMap);
        }
    }

    /**
     * A forced termination inside the engine gives null, just as a missing key would, so callers
     * cannot tell the two apart.
     */
    public Object getLastRenderInfo(String key)
    {
        try
        {
            return melvatroNew.getLastRenderInfo(key);
        }
        catch(ForcedTerminationException fte)
        {
        }
        return null;
    }

    /**
     * Passes the range string to the engine unchanged; image output later replaces it with "1".
     */
    public void outputRange(String range)
    {
        melvatroNew.outputRange(range);
    }

    public void outputFormat(String format)
    {
        // Any name other than "pdfa" is stored as given, and `pdfaEnabled` is left as it was, so
        // "pdf" after "pdfa" still writes PDF/A.
        if(!"pdfa".equalsIgnoreCase(format))
        {
            if (debugEnabled && !isPro()) System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
            outputFormat = format;
        }

        if("pdfa".equalsIgnoreCase(format))
        {
            if(debugEnabled && !fullLicense) System.err.println("WARNING: outputFormat(PDFA) takes effect only in  MELVATRO versions, licensed as DMS or Source Code");
            outputFormat = format;
            pdfaEnabled = true;
        }
    }

    /**
     * Each dimension is raised to at least 32 pixels. For example, (10, 500) is stored as (32,
     * 500) before the format is set.
     */
    public void outputFormat(String format, int width, int height)
    {
        imageWidth = Math.max(32, width);
        imageHeight = Math.max(32, height);

        outputFormat(format);
    }

    /**
     * The name, value and flag are passed to the engine unchanged.
     */
    public void addMetadata(String name, String value, boolean sIgnore_shared)
    {
        melvatroNew.addMetadata(name, value, sIgnore_shared);
    }
    
    /**
     * The static `FileCache.clearCache` call is not tied to this instance's cache; the engine is
     * then terminated and the local reference dropped.
     */
    public void clearCache()
    {
        FileCache.clearCache();

        // be sure impl cache is terminated
        melvatroNew.terminate();
        cache = null;
    }

    /**
     * Each call returns a new wrapper around the current cache, which is null until `setCache`
     * gives it one or after `clearCache`.
     */
    public PD4Cache getCache()
    {
        PD4Cache newCache = new PD4Cache();
        newCache.setFileCache(cache);
        return newCache;
    }

    /**
     * A null argument is ignored, so the current cache stays in place.
     */
    public void setCache(PD4Cache externalCache)
    {
        if(externalCache == null)
            return;

        this.cache = externalCache.getFileCache();
    }

    /**
     * The listener is handed to the engine, which reports render progress to it.
     */
    public void monitorProgress(PD4ProgressListener listener)
    {
        melvatroNew.monitorProgressWith(listener);
    }
}
