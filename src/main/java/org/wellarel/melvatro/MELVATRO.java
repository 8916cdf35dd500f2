package org.wellarel.melvatro;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfDocument;
import com.melvatro.cache.FileCache;
import com.melvatro.util.ReaderInputStream;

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

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wrapper preparing data and settings for MELVATRO package and
 * invoking MELVATRO package  for HTML to PDF conversion.
 * <b>IMPORTANT:</b> instances of this class are
 * not thread-safe, so it is appropriate to use separate MELVATRO instance
 * for every conversion.
 */
public class MELVATRO extends PD4Constants {

  //  The default encoding to suppose for the source HTML
  private static final String defaultCharsetName = "ISO8859_1";

  private static final String utf8CharsetName = "UTF8";

  // File encoding system property
  private static final String fileEncodingKey = "file.encoding";

  private static final String compressionKey = "melvatro.compression";

  public com.melvatro.MELVATRO melvatroNew;

  //  input reader containing HTML document to convert into PDF
  private Reader inputReader;

  //  input reader array containing HTML document parts to concatenate
  //  into single document and convert into PDF
  private Reader[] inputReaders;

  //  output stream to collect result PDF document
  private OutputStream outputStream;

  //  base URL context of the source HTML
  private URL baseUrl;

  //  URLs of input documents
  private URL[] inputUrls;

  private String documentEncoding;

  //  specified user space width
  private int htmlWidth = 640;

  //  dimension of pages generated
  private Dimension pageSize = A4;

  //  page indents
  private Insets pageInsets = new Insets(25, 50, 25, 25);

  //  header and footer of each rendered page
  private PD4PageMark pageHeader;

  private PD4PageMark pageFooter;

  //  values for dynamic document parameters
  private Map dynamicParams;

  private static PD4ConfigHandler configHandler;

  private Properties properties;

  private boolean pdfaEnabled;

  private static boolean sourceLicensed = true;

  public static final boolean isDemoMode() {
    return false;
  }

  public static final boolean isPro() {
    return true;
  }

  public static String getVersion() {
    return com.melvatro.MELVATRO.getVersion();
  }

  private String outputFormat = "pdf";

  private int initialPageNumber;

  private boolean headerHeightLimitDisabled;

  private int imageWidth = -1;

  private int imageHeight = -1;

  private FileCache documentCache = null;

  //  log of calls for debugging purpose
  private StringBuilder debugLog = new StringBuilder();

  private boolean debugEnabled;

  public MELVATRO() {
    melvatroNew = new com.melvatro.MELVATRO();
    // OneColumn is the starting view mode; setDynamicParams can replace it through the same key.
    melvatroNew.setParam("melvatro.document.view.mode", "OneColumn");

    try {
      String confFileName = System.getProperty("melvatro.config.file");
      // configHandler is static, so the config file is loaded once per JVM; later instances reuse
      // the first handler and its file name.
      if (confFileName != null && configHandler == null) {
        String handlerClassName = System.getProperty("melvatro.config.handler.class");
        if (handlerClassName != null) {
          Class handlerClass;
          // The handler class is looked up through the default loader, then the thread context
          // loader, then the loader of FileCache; if all fail, the ClassNotFoundException lands in
          // the outer catch and no handler is set.
          try {
            handlerClass = Class.forName(handlerClassName);
          } catch (ClassNotFoundException e) {
            try {
              handlerClass = Thread.currentThread().getContextClassLoader().loadClass(handlerClassName);
            } catch (ClassNotFoundException e1) {
              handlerClass = FileCache.class.getClassLoader().loadClass(handlerClassName);
            }
          }
          if (handlerClass != null) {
            configHandler = (PD4ConfigHandler) handlerClass.newInstance();
          }
        } else {
          configHandler = new PD4ConfigHandler();
        }
        if (configHandler != null) {
          configHandler.init(this, confFileName);
        }
      }

      // Handlers without overrideApiCalls are applied here, before any setter runs, so caller
      // settings can override them.
      if (configHandler != null && !configHandler.overrideApiCalls) {
        debugLog.append("% extra config begin\n");
        configHandler.apply(this);
        debugLog.append("% extra config end\n");
      }
    } catch (Throwable e) {
    }

    // Any Throwable from config loading is swallowed so construction never fails because of an
    // external config.
    documentCache = null;
    String documentId = null;
    try {
      documentId = System.getProperty("melvatro.document.id");
    } catch (Throwable e) {
    }

    if (documentId == null) {
      // Platform details are logged only when no document id property is set.
      debugLog.append("% MELVATRO version: " + MELVATRO.getVersion() + "\n");
      debugLog.append("% JDK version: " + System.getProperty("java.version") + "\n");
      debugLog.append("% OS version: " + System.getProperty("os.name") + " ");
      debugLog.append(System.getProperty("os.version") + "\n");
    }
    try {
      // log the platform file encoding
      debugLog.append("% File encoding: " + System.getProperty(fileEncodingKey) + "\n");
    } catch (Throwable e) {
    }
  }

  /**
   * Merge document according to specified switches.
   *
   * @param inputStream - input stream with document to merge
   * @param firstPage - first page in the source document to start from,
   * @param lastPage - last page of the source document to merge.
   * @param moveBackward - indicates backward merge
   */
  public void merge(InputStream inputStream, int firstPage, int lastPage, boolean moveBackward) {
    try {
      PdfDocument document = new PdfDocument(inputStream, null);
      document.read();
      this.melvatroNew.merge(document, firstPage, lastPage, moveBackward);
    } catch (InvokeException e) {
      e.printStackTrace();
    } catch (InvalidPasswordException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Merge document according to specified switches.
   *
   * @param inputReader - input stream reader with document to merge
   * @param firstPage - first page in the source document to start from,
   * @param lastPage - last page of the source document to merge.
   * @param moveBackward - indicates backward merge
   */
  public void merge(Reader inputReader, int firstPage, int lastPage, boolean moveBackward) {
    if (debugEnabled && !isPro()) {
      System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
    }

    try {
      PdfDocument document = new PdfDocument(new ReaderInputStream(inputReader), null);
      document.read();
      this.melvatroNew.merge(document, firstPage, lastPage, moveBackward);
    } catch (InvokeException e) {
      e.printStackTrace();
    } catch (InvalidPasswordException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Convert source HTML pumped through reader into PDF written to
   * specified OutputStream.
   *
   * @param inputReader the source HTML
   * @param outputStream OutputStream to store resulting PDF
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(InputStreamReader inputReader, OutputStream outputStream)
      throws InvalidParameterException, IOException {

    if (inputReader == null) {
      throw new InvalidParameterException("input stream reader is null");
    }
    if (outputStream == null) {
      throw new InvalidParameterException("output stream is null");
    }
    this.inputReader = inputReader;
    this.inputReaders = null;
    this.inputUrls = null;
    this.outputStream = outputStream;
    this.documentEncoding = inputReader.getEncoding();

    renderDocument();
  }

  /**
   * Convert source HTML pumped through reader into PDF written to
   * specified OutputStream.
   *
   * @param inputReader the source HTML
   * @param outputStream OutputStream to store resulting PDF
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(StringReader inputReader, OutputStream outputStream)
      throws InvalidParameterException, IOException {

    if (inputReader == null) {
      throw new InvalidParameterException("input stream reader is null");
    }
    if (outputStream == null) {
      throw new InvalidParameterException("output stream is null");
    }
    this.inputReader = inputReader;
    this.inputReaders = null;
    this.inputUrls = null;
    this.outputStream = outputStream;

    renderDocument();
  }

  /**
   * Convert source HTML pumped through reader into PDF written to
   * specified OutputStream.
   *
   * @param inputReader the source HTML
   * @param outputStream OutputStream to store resulting PDF
   * @param documentBase name of the location for source document including
   *   a scheme for the URI (e.g. http://, file://)
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(InputStreamReader inputReader, OutputStream outputStream,
      URL documentBase) throws InvalidParameterException, IOException {

    if (documentBase == null) {
      throw new InvalidParameterException(
          "document base is null. use another render() method");
    }

    this.baseUrl = documentBase;

    // documentEncoding is taken from the reader before the null check in the delegate, so a null
    // reader here fails with NullPointerException instead of InvalidParameterException.
    this.documentEncoding = inputReader.getEncoding();

    render(inputReader, outputStream);
  }

  /**
   * Convert source HTML into PDF written to specified OutputStream.
   *
   * @param inputReader the source HTML
   * @param outputStream OutputStream to store resulting PDF
   * @param documentBase name of the location for source document including
   *   a scheme for the URI (e.g. http://, file://)
   * @param documentCharset name of charset used to convert the stream to
   * String
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(StringReader inputReader, OutputStream outputStream,
      URL documentBase, String documentCharset) throws InvalidParameterException, IOException {

    // "default" picks the platform file encoding, falling back to ISO8859_1; any other value,
    // including null, is used as given.
    if ("default".equalsIgnoreCase(documentCharset)) {
      try {
        documentEncoding = System.getProperty(fileEncodingKey, defaultCharsetName);
      } catch (Throwable t) {
        documentEncoding = defaultCharsetName;
      }
    } else {
      documentEncoding = documentCharset;
    }

    render(inputReader, outputStream, documentBase);
  }

  /**
   * Convert source HTML pumped through reader into PDF written to
   * specified OutputStream.
   *
   * @param inputReader the source HTML
   * @param outputStream OutputStream to store resulting PDF
   * @param documentBase name of the location for source document including
   *   a scheme for the URI (e.g. http://, file://)
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(StringReader inputReader, OutputStream outputStream,
      URL documentBase) throws InvalidParameterException, IOException {

    if (documentBase == null) {
      throw new InvalidParameterException(
          "document base is null. use another render() method");
    }

    this.baseUrl = documentBase;

    render(inputReader, outputStream);
  }

  /**
   * Convert source HTML pumped through reader into PDF written to
   * specified OutputStream.
   *
   * @param inputReaders array of source HTML parts combined to single document.
   * @param outputStream OutputStream to store resulting PDF
   * @param documentBase name of the location for source document including
   *   a scheme for the URI (e.g. http://, file://)
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(StringReader[] inputReaders, OutputStream outputStream,
      URL documentBase) throws InvalidParameterException, IOException {

    if (inputReaders == null) {
      throw new InvalidParameterException("input stream reader array is null");
    }
    if (inputReaders.length < 1) {
      throw new InvalidParameterException("input stream reader array is empty");
    }
    if (outputStream == null) {
      throw new InvalidParameterException("output stream is null");
    }
    // A null document base is allowed here, unlike the single-reader variants.
    this.baseUrl = documentBase;
    this.inputReaders = inputReaders;
    this.inputReader = null;
    this.inputUrls = null;
    this.outputStream = outputStream;

    renderDocument();
  }

  /**
   * Convert HTML document into PDF document.
   *
   * @param documentUrl URL of the source web page
   * @param outputStream OutputStream to store resulting PDF
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   * @exception MalformedURLException if specified string is malformed
   *   as URL, when attempt to construct URL from it.
   */
  public void render(String documentUrl, OutputStream outputStream)
      throws MalformedURLException, InvalidParameterException,
      IOException {
    render(new URL(documentUrl), outputStream);
  }

  /**
   * Convert source HTML pointed by url into PDF written to
   * specified OutputStream.
   *
   * @param documentUrl URL of the source web page
   * @param outputStream OutputStream to store resulting PDF
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(URL documentUrl, OutputStream outputStream)
      throws InvalidParameterException, IOException {

    if (documentUrl == null) {
      throw new InvalidParameterException("URL is null");
    }
    if (outputStream == null) {
      throw new InvalidParameterException("output stream is null");
    }
    debugLog.append("% call with URL\n");
    this.inputReader = null;
    this.inputReaders = null;
    this.inputUrls = new URL[1];
    this.inputUrls[0] = documentUrl;
    this.baseUrl = documentUrl;
    this.outputStream = outputStream;

    renderDocument();
  }

  /**
   * Convert source HTML pointed by multiple URL into PDF written to
   * specified OutputStream.
   *
   * @param documentUrls URL array of the source web pages.
   * @param outputStream OutputStream to store resulting PDF
   * @exception InvalidParameterException if either inputstream or outputstream
   *  are null
   * @exception IOException on input/output stream failures
   */
  public void render(URL[] documentUrls, OutputStream outputStream)
      throws InvalidParameterException, IOException {

    if (documentUrls == null || documentUrls.length == 0) {
      throw new InvalidParameterException("array of URLs is null or empty");
    }
    if (outputStream == null) {
      throw new InvalidParameterException("output stream is null");
    }

    for (int i = 0; i < documentUrls.length; i++) {
      if (documentUrls[i] == null) {
        throw new InvalidParameterException("array of URLs contains a null " +
            "value (index=" + i + ")");
      }
    }

    debugLog.append("% call with URL[]\n");

    this.inputReader = null;
    this.inputReaders = null;
    this.inputUrls = documentUrls;
    this.outputStream = outputStream;

    renderDocument();
  }

  /**
   * Enables debug information.
   */
  public void enableDebugInfo() {
    this.debugEnabled = true;
    melvatroNew.setLogLevel(1);
  }

  /**
   * Loads TrueType fonts from the given path.
   *
   * @param path path to TrueType fonts.
   * @param embed not used
   * @throws FileNotFoundException when specified TTF file was not found.
   */
  public void useTTF(String path, boolean embed) throws FileNotFoundException {
    if (debugEnabled && !isPro()) {
      System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");
    }
    debugLog.append("% ttf: " + path + "\n");

    this.melvatroNew.useTTF(path);
  }

  /**
   * Enable or disable auto kerning.
   */
  public void applyKerning(boolean enable) {
    melvatroNew.applyKerning(enable);
  }

  /**
   * Enable PDF forms generation.
   *
   * @param enabled if true then forms generation enabled
   * @param forms forms option passed on to the renderer
   */
  public void generatePdfForms(boolean enabled, String forms) {
    debugLog.append("% pdfforms: " + enabled + ", " + forms + "\n");

    if (debugEnabled && !isPro()) {
      System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
    }
    this.melvatroNew.generateForms(enabled, forms);
  }

  /**
   * Enable multiple column layout generation.
   * The document contents is shown in specified number of columns
   * with specified gap (intercolumn space).
   *
   * @param colNum number of columns on the page
   * @param colGap intercolumn space
   * @param mm measurement units of colGap. true - millimeters, false - points
   */
  public void generateMulticolumn(int colNum, int colGap, boolean mm) {
    debugLog.append("% multicolumn: " + colNum + ", " + colGap + (mm ? "mm" : "pt") + "\n");
    if (debugEnabled && !isPro()) {
      System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
    }
    this.melvatroNew.generateMulticolumn(colNum, colGap, mm);
  }

  /**
   * Only logs the call; the servlet context is not used.
   *
   * @param servletContext servlet context
   */
  public void useServletContext(ServletContext servletContext) {
    debugLog.append("% useServletContext\n");
  }

  /**
   * Specifies HTTP objects as alternative method of accepting resources.
   *
   * @param request servlet-specific HTTP request object.
   * @param response servlet-specific HTTP response object.
   */
  public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
    melvatroNew.useHttpRequest(request, response);
  }

  /**
   * Only logs the call; the servlet context is not used (jakarta containers).
   *
   * @param servletContext servlet context
   */
  public void useServletContext(jakarta.servlet.ServletContext servletContext) {
    debugLog.append("% useServletContext\n");
  }

  /**
   * Specifies HTTP objects as alternative method of accepting resources (jakarta containers).
   *
   * @param request servlet-specific HTTP request object.
   * @param response servlet-specific HTTP response object.
   */
  public void useHttpRequest(jakarta.servlet.http.HttpServletRequest request,
      jakarta.servlet.http.HttpServletResponse response) {
    melvatroNew.useHttpRequest(request, response);
  }

  /**
   * Only logs the given default font names.
   *
   * @param serif default serif font name
   * @param sans default sans-serif font name
   * @param mono default monospace font name
   */
  public void setDefaultTTFs(String serif, String sans, String mono) {
    if (debugEnabled && !isPro()) {
      System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");
    }
    debugLog.append("% defTTF: " + serif + "/" + sans + "/" + mono + "\n");
  }

  /**
   * Only logs the setting.
   */
  public void enableRenderingPatch(boolean enable) {
    debugLog.append("% patch: " + enable + "\n");
  }

  /**
   * Only logs the setting.
   */
  public void useAdobeFontMetrics(boolean enable) {
    debugLog.append("% metrics: " + enable + "\n");
  }

  /**
   * Enables generation of outlines (bookmarks).
   *
   * @param byHeadings if true outlines are generated from heading tags,
   *               if false outlines are generated from anchors.
   */
  public void generateOutlines(boolean byHeadings) {
    debugLog.append("% outlines: " + byHeadings + "\n");
    if (byHeadings) {
      melvatroNew.generateBookmarksFromHeadings(true);
    } else {
      melvatroNew.generateBookmarksFromAnchors(true);
    }
  }

  /**
   * Specifies session identifier.
   */
  public void setSessionID(String sessionID) {
    debugLog.append("% sessionID: " + sessionID + "\n");
    melvatroNew.setSessionID(sessionID);
  }

  /**
   * Overrides the document encoding with the specified one.
   *
   * @param encodingName must be a supported java encoding
   */
  public void overrideDocumentEncoding(String encodingName) {
    debugLog.append("% override encoding: " + encodingName + "\n");
    documentEncoding = encodingName;
    melvatroNew.overrideDocumentEncoding(documentEncoding);
  }

  /**
   * Disable hyperlinks for &lt;a&gt; tags in generated PDF document.
   */
  public void disableHyperlinks() {
    debugLog.append("% disable hyperlinks\n");
    melvatroNew.enableHyperlinks(false);
  }

  /**
   * Enables or disables image split between pages.
   *
   * @param enable if false, a style is added that avoids page breaks
   * inside images.
   */
  public void enableImgSplit(boolean enable) {
    debugLog.append("% image split: " + enable + "\n");

    // Enabling image splits adds no style, so splitting relies on the renderer default.
    if (!enable) {
      addStyle("IMG {page-break-inside: avoid}", true);
    }
  }

  /**
   * Switch table breaks processing.
   *
   * @param enable if true, a style is added that avoids page breaks
   * inside tables and table rows.
   */
  public void enableTableBreaks(boolean enable) {
    debugLog.append("% table breaks: " + enable + "\n");

    if (enable) {
      addStyle("tr, table { page-break-inside: avoid }", false);
    }
  }

  /**
   * Switch smart table breaks processing.
   *
   * @param enable if true, a style is added ahead of the document styles
   * that avoids page breaks inside tables and table rows.
   */
  public void enableSmartTableBreaks(boolean enable) {
    debugLog.append("% sm table breaks: " + enable + "\n");

    if (enable) {
      addStyle("tr, table { page-break-inside: avoid }", true);
    }
  }

  /**
   * Specifies header to be printed on each page.
   *
   * @param header config object for page header
   * @throws InvalidParameterException if header is null or if vertical
   * insets, header and/or footer heights do not fit into the page height.
   */
  public void setPageHeader(PD4PageMark header)
      throws InvalidParameterException {
    if (header == null) {
      throw new InvalidParameterException("invalid header config (null)");
    }

    debugLog.append("% header: " + header.toString() + "\n");

    pageHeader = header;
    // The header is stored before the check and stays stored even when the check throws, unlike
    // setPageSize, which rolls back.
    try {
      checkPageArea();
    } catch (InvalidParameterException e) {
      throw e;
    }

    // The header is injected as HTML immediately; legacyHeaderToHtml can return null when the mark
    // has no height, no watermark and no templates.
    melvatroNew.injectHtml(legacyHeaderToHtml(header, true), true);
    if (header.getInitialPageNumber() != 1) {
      melvatroNew.setInitialPageNumber(header.getInitialPageNumber());
    }
  }

  /**
   * Specifies footer to be printed on each page.
   *
   * @param footer config object for page footer
   * @throws InvalidParameterException if footer is null or if vertical
   * insets, header and/or footer heights do not fit into the page height.
   */
  public void setPageFooter(PD4PageMark footer)
      throws InvalidParameterException {
    if (footer == null) {
      throw new InvalidParameterException("invalid footer config (null)");
    }

    debugLog.append("% footer: " + footer.toString() + "\n");
    pageFooter = footer;
    try {
      checkPageArea();
    } catch (InvalidParameterException e) {
      throw e;
    }

    melvatroNew.injectHtml(legacyHeaderToHtml(footer, false), true);
    if (footer.getInitialPageNumber() != 1) {
      melvatroNew.setInitialPageNumber(footer.getInitialPageNumber());
    }
  }

  /**
   * Sets page size in millimeters
   */
  public void setPageSizeMM(Dimension size)
      throws InvalidParameterException {

    if (size == null) {
      throw new InvalidParameterException("invalid page size (null)");
    }

    // The listed constants are compared by reference and taken to be in points already; any other
    // Dimension, even one equal in value, is converted from millimetres.
    if (size == A10 ||
        size == A9 ||
        size == A8 ||
        size == A7 ||
        size == A6 ||
        size == A5 ||
        size == A4 ||
        size == A3 ||
        size == A2 ||
        size == A1 ||
        size == A0 ||
        size == ISOB5 ||
        size == ISOB4 ||
        size == ISOB3 ||
        size == ISOB2 ||
        size == ISOB1 ||
        size == ISOB0 ||
        size == HALFLETTER ||
        size == LETTER ||
        size == TABLOID ||
        size == LEDGER ||
        size == NOTE ||
        size == LEGAL) {
      setPageSize(size);
    } else {
      setPageSize(new Dimension(translate(size.width), translate(size.height)));
    }
  }

  /**
   * A header or footer counts toward the height only when its first-page title or page-number
   * template is set; an HTML-only mark adds 0 here.
   */
  private void checkPageArea() throws InvalidParameterException {
    int headerH = 0;
    if (pageHeader != null) {
      if (pageHeader.getTitleTemplate(1) != null ||
          pageHeader.getPageNumberTemplate(1) != null) {
        headerH = pageHeader.getAreaHeight();
      }
    }
    int footerH = 0;
    if (pageFooter != null) {
      if (pageFooter.getTitleTemplate(1) != null ||
          pageFooter.getPageNumberTemplate(1) != null) {
        footerH = pageFooter.getAreaHeight();
      }
    }
    // The page must keep at least 1 pt of body height. For height 842 with insets 25+25 and a 60
    // high header, a footer of 732 or more is refused.
    if (pageSize.height - headerH - footerH
        - pageInsets.top - pageInsets.bottom <= 0) {
      throw new InvalidParameterException("specified current vertical insets, header and/or footer heights are greater than page height.");
    }
  }

  /**
   * Sets user password and permissions.
   *
   * @param userPswd the user password.
   * @param permissions mask of the access permissions granted when the
   *          document is opened with the user password.
   * @param encrypt not used
   */
  public void setPermissions(String userPswd, int permissions, boolean encrypt) {
    melvatroNew.setPermissions(userPswd, permissions);
  }

  /**
   * Sets cookie
   *
   * @param name cookie name
   * @param value cookie value
   */
  public void setCookie(String name, String value) {
    debugLog.append("% setCookie: " + name + "\n");
    melvatroNew.setCookie(name, value);
  }

  /**
   * Sets document action handler.
   *
   * @param actionType action type.
   * @param actionCode action handling code.
   */
  public void addDocumentActionHandler(String actionType, String actionCode) {
    debugLog.append("% setActionHandler: " + actionType + "\n");
    melvatroNew.addDocumentActionHandler(actionType, actionCode);
  }

  /**
   * Specifies page size in points.
   *
   * @param size size of the page in points.
   * @throws InvalidParameterException if specified size does not allow
   * to support defined indents removing vertical space
   * allotted to page header and footer (if specified).
   */
  public void setPageSize(Dimension size)
      throws InvalidParameterException {

    // The old size is restored if validation fails, so a rejected size leaves both this wrapper
    // and the renderer unchanged.
    Dimension backup = pageSize;

    pageSize = size;
    try {
      checkPageArea();
    } catch (InvalidParameterException e) {
      pageSize = backup;
      throw e;
    }

    melvatroNew.setPageSize(new PageSize((float) size.getWidth(), (float) size.getHeight()));
  }

  /**
   * Specifies margins for each page side in millimeters.
   *
   * @param pageInsets new indents for each side of the page.
   */
  public void setPageInsetsMM(Insets pageInsets)
      throws InvalidParameterException {

    // The insets are converted to points and stored, then the renderer gets the millimetre values
    // with MM units; renderDocument later resends the stored point values.
    setPageInsets(new Insets(
        translate(pageInsets.top),
        translate(pageInsets.left),
        translate(pageInsets.bottom),
        translate(pageInsets.right)));

    melvatroNew.setPageMargins(new PageMargins(pageInsets.left, pageInsets.top,
        pageInsets.right, pageInsets.bottom, Dimensions.Units.MM));
  }

  /**
   * Specifies margins for each page side in points.
   *
   * @param pageInsets new indents for each side of the page.
   */
  public void setPageInsets(Insets pageInsets)
      throws InvalidParameterException {

    this.pageInsets = pageInsets;
    melvatroNew.setPageMargins(new PageMargins(pageInsets.left, pageInsets.top,
        pageInsets.right, pageInsets.bottom));
  }

  /**
   * Set the width of user space which mapped to the page width.
   *
   * @param width body width in user space, pixels
   */
  public void setHtmlWidth(int width) throws InvalidParameterException {
    if (width <= 0) {
      throw new InvalidParameterException("invalid width (less or equal 0)");
    }
    debugLog.append("% userspace: " + width + "\n");
    htmlWidth = width;
    melvatroNew.setHtmlWidth(htmlWidth);
  }

  /**
   * Enables HTML width adjustment.
   */
  public void adjustHtmlWidth() {
    debugLog.append("% adjustHtmlWidth\n");
    melvatroNew.adjustHtmlWidth(true);
  }

  /**
   * Scale to fit the page vertically.
   */
  public void fitPageVertically() {
    debugLog.append("% fitPageVertically\n");
    melvatroNew.fitPageVertically(1);
  }

  /**
   * Enables or disables PDF/A output.
   */
  public final void generatePdfa(boolean enable) {
    if (debugEnabled && !sourceLicensed) {
      System.err.println("WARNING: generatePdfa() takes effect only in "
          + " MELVATRO versions, licensed as DMS or Source Code");
    }
    debugLog.append("% pdfa: " + enable + "\n");
    pdfaEnabled = enable;
    if (enable) {
      this.outputFormat = "pdfa";
    } else {
      this.outputFormat = "pdf";
    }
  }

  /**
   * Forces using physical measurement units for positioning elements
   * within PDF.
   */
  public void protectPhysicalUnitDimensions() {
    debugLog.append("% protectPhysicalUnitDimensions\n");
    melvatroNew.protectPhysicalUnitDimensions(true);
  }

  /**
   * Only logs the setting.
   */
  public final void interpolateImages(boolean enable) {
    debugLog.append("% interpolate: " + enable + "\n");
  }

  /**
   * Sets the author of the document.
   *
   * @param author the author
   */
  public final void setAuthorName(String author) {
    if (author != null) {
      // Only the length of the author is logged, not the text.
      debugLog.append("% author: " + author.length() + "\n");
    }
    this.melvatroNew.setAuthorName(author);
  }

  /**
   * Sets document title.
   */
  public final void setDocumentTitle(String title) {
    if (title != null) {
      debugLog.append("% title: " + title.length() + "\n");
    }
    this.melvatroNew.setDocumentTitle(title);
  }

  /**
   * Adds style from the given URL.
   *
   * @param url - URL of the CSS file.
   * @param before - if true provided style declarations are ahead of
   *   others otherwise it is overridden by styles declared in document.
   */
  public final void addStyle(URL url, boolean before) throws InvalidParameterException {
    this.melvatroNew.addStyle(url, before);
  }

  /**
   * Adds style for container and its children
   *
   * @param style CSS style definition.
   * @param before - if true provided style declarations are ahead of
   *   others otherwise it is overridden by styles declared in document.
   */
  public final void addStyle(String style, boolean before) throws InvalidParameterException {
    this.melvatroNew.addStyle(style, before);
  }

  /**
   * Does nothing.
   */
  public final void resetAddedStyles() {
  }

  /**
   * Does the actual rendering work. The input comes from the URLs,
   * the reader or the reader array.
   */
  private void renderDocument() throws IOException {

    // Configs flagged overrideApiCalls are applied on every render, after all setters, so they
    // override the caller's settings; others were applied once in the constructor.
    if (configHandler != null && configHandler.overrideApiCalls) {
      debugLog.append("% extra config begin\n");
      configHandler.apply(this);
      debugLog.append("% extra config end\n");
    }

    // The pixel page size is set before the document is read, as the demo marks are placed there.
    boolean imageOutput = "png8".equalsIgnoreCase(outputFormat)
        || "png24".equalsIgnoreCase(outputFormat)
        || "tiff".equalsIgnoreCase(outputFormat);
    if (imageOutput) {
      // A negative value means no size was given through outputFormat(format, w, h), so the image
      // width falls back to the HTML width.
      if (imageWidth < 0) {
        imageWidth = htmlWidth;
      }
      if (imageHeight < 0) {
        // The image height is the printable page height in user-space pixels. For A4-like 595x842
        // pt, insets 25/50/25/25 and htmlWidth 640: scale = (595-50-25)/640 = 0.8125 and height =
        // (842-50)/0.8125 = 974.
        imageHeight = predictPageHeight(pageInsets, pageSize, htmlWidth);
      }
      // Only the first page is rendered, and only images[0] is written below, so the result is a
      // single image.
      melvatroNew.outputRange("1");
      melvatroNew.setPageSize(new PageSize(imageWidth, imageHeight, Dimensions.Units.PX));
    }

    InputStream inputStream;
    // With several URLs the pages are read and joined with page breaks into one document, resolved
    // against the first URL.
    if (inputUrls != null && inputUrls.length > 1) {
      Reader[] urlReaders = new Reader[inputUrls.length];
      for (int i = 0; i < inputUrls.length; i++) {
        InputStream urlStream = inputUrls[i].openStream();
        urlReaders[i] = documentEncoding == null
            ? new InputStreamReader(urlStream)
            : new InputStreamReader(urlStream, documentEncoding);
      }
      inputStream = toMergedInputStream(urlReaders);
      melvatroNew.readHTML(inputStream, inputUrls[0],
          documentEncoding == null ? utf8CharsetName : documentEncoding);
    } else if (inputUrls != null && inputUrls.length > 0) {

      melvatroNew.readHTML(inputUrls[0], documentEncoding);
    } else if (inputReader != null) {
      inputStream = toInputStream(inputReader);
      melvatroNew.readHTML(inputStream, baseUrl, documentEncoding);
    } else if (inputReaders != null && inputReaders.length > 0) {
      inputStream = toMergedInputStream(inputReaders);
      melvatroNew.readHTML(inputStream, baseUrl, documentEncoding);
    } else {
      // With no input set this returns without writing anything and without touching the output
      // stream.
      return;
    }

    if ("docx".equalsIgnoreCase(outputFormat)) {
      melvatroNew.writeDOCX(outputStream);
    } else if ("rtf".equalsIgnoreCase(outputFormat)) {
      melvatroNew.writeRTF(outputStream, false);
    } else if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
      melvatroNew.writeRTF(outputStream, true);
    } else if (imageOutput) {
      byte[][] images = melvatroNew.renderAsImages(outputFormat);
      if (images != null && images.length > 0) {
        outputStream.write(images[0]);
        outputStream.flush();
        // The output stream is closed only on the image path; the PDF, RTF and DOCX writers below
        // leave that to the caller or the renderer.
        outputStream.close();
      }
    } else {
      // Margins, width and page size are pushed again just before writing, so the last values
      // stored on this wrapper win over anything set on melvatroNew directly.
      melvatroNew.setPageMargins(new PageMargins(pageInsets.left, pageInsets.top,
          pageInsets.right, pageInsets.bottom));
      melvatroNew.setHtmlWidth(htmlWidth);
      melvatroNew.setPageSize(new PageSize((float) pageSize.getWidth(), (float) pageSize.getHeight(),
          Dimensions.Units.PT));

      melvatroNew.writePDF(outputStream, pdfaEnabled ? "pdfa" : "pdf");
    }
  }

  /**
   * Renders HTML located at the URL into images with the specified
   * page size in pixels.
   */
  public BufferedImage[] renderAsImages(URL url, int width, int height) throws IOException {
    melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
    melvatroNew.readHTML(url);

    return melvatroNew.renderAsImages();
  }

  /**
   * Generates images: one image is generated for each page.
   */
  public BufferedImage[] renderAsImages(StringReader contentStream, URL base, int width, int height)
      throws IOException {

    if (contentStream == null) {
      throw new InvalidParameterException("input stream reader is null");
    }

    try {
      // The platform file encoding is chosen for the reader's text, falling back to ISO8859_1 when
      // the property cannot be read.
      documentEncoding = System.getProperty(fileEncodingKey, defaultCharsetName);
    } catch (Throwable e) {
      documentEncoding = defaultCharsetName;
    }

    InputStream inputStream = toInputStream(contentStream);
    melvatroNew.setPageSize(new PageSize(width, height, Dimensions.Units.PX));
    // The stream is read without an encoding argument, so the renderer does not receive
    // documentEncoding on this path.
    melvatroNew.readHTML(inputStream, base);

    return melvatroNew.renderAsImages();
  }

  /*
   *  Bridge that changes any input (even a StringReader) to an
   * inputStream.
   */
  private InputStream toInputStream(Reader inputReader)
      throws IOException, UnsupportedEncodingException {

    final int BUFFER_SIZE = 8192;
    char[] buffer = new char[BUFFER_SIZE];
    StringBuilder sb = new StringBuilder();
    int charsRead;
    while ((charsRead = inputReader.read(buffer, 0, buffer.length)) != -1) {
      sb.append(buffer, 0, charsRead);
    }

    // The text is encoded with documentEncoding so it matches the charset handed to readHTML with
    // the stream; with no encoding set, UTF8 is used here while readHTML still receives null.
    InputStream inputStream =
        new ByteArrayInputStream(
            sb.toString().getBytes(
                documentEncoding == null ? utf8CharsetName : documentEncoding));

    // The caller's reader is always closed here, so a reader passed to render() cannot be reused
    // afterwards.
    inputReader.close();
    // Closing a ByteArrayInputStream has no effect, so the returned stream can still be read in
    // full.
    inputStream.close();

    return inputStream;
  }

  /*
   * Bridge that changes any input (an array of StringReaders) to an
   * inputStream.
   */
  private InputStream toMergedInputStream(Reader[] inputReaders)
      throws IOException, UnsupportedEncodingException {

    final int BUFFER_SIZE = 8192;
    char[] buffer = new char[BUFFER_SIZE];
    StringBuilder sb = new StringBuilder();
    int charsRead;

    Reader inputReader;
    for (int i = 0; i < inputReaders.length; i++) {
      inputReader = inputReaders[i];
      while ((charsRead = inputReader.read(buffer, 0, buffer.length)) != -1) {
        sb.append(buffer, 0, charsRead);
      }
      // Each reader is closed as soon as it is drained; an IOException part way through leaves the
      // later readers open.
      inputReader.close();
      if (i < inputReaders.length - 1) {
        // A page break marker goes between parts only, never after the last one, so N readers give
        // N-1 breaks and a single reader gives none.
        sb.append("<melvatro:page.break>");
      }
    }

    InputStream inputStream =
        new ByteArrayInputStream(
            sb.toString().getBytes(
                documentEncoding == null ? utf8CharsetName : documentEncoding));

    inputStream.close();

    return inputStream;
  }

  /**
   * Generates string containing MELVATRO-specific header or footer HTML
   * sections based on legacy header definition.
   */
  public static String legacyHeaderToHtml(PD4PageMark mark, boolean isHeader) {
    // && binds before ||: null is returned for a null mark, or for zero height with no watermark.
    if (mark == null ||
        mark.getAreaHeight() == 0 && mark.getWatermarkUrl() == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer();

		/*
         * watermark
		 */
    String watermarkSrc = mark.getWatermarkUrl();
    if (watermarkSrc != null) {
      String watermarkSize = "width: 100%; " +
          "height: 100%; ";
      String watermarkStyle = watermarkSize +
          "left: 0px; " +
          "top: 0; ";

      // Explicit bounds replace the full-page defaults; their values are written without units.
      if (mark.getWatermarkBounds() != null) {
        Rectangle bounds = mark.getWatermarkBounds();
        watermarkSize =
            "width: " + bounds.width + "; " +
                "height: " + bounds.height + "; ";
        watermarkStyle = watermarkSize +
            "left: " + bounds.x + "; " +
            "top: " + bounds.y + "; ";
      }

      String opacityStyle = "";
      // Opacity is emitted only below 100, so 100 or more means fully opaque.
      if (mark.getWatermarkOpacity() < 100) {
        opacityStyle += "opacity: " + mark.getWatermarkOpacity() + "%; ";
      }

      buf.append("<melvatro:watermark style=\"")
          .append(opacityStyle)
          .append(watermarkStyle)
          .append(" media: screen, print;\" " +
              "scope=\"1+\">\n")
          .append("<div style=\"")
          .append(watermarkSize)
          .append("\"><img src=\"")
          .append(watermarkSrc)
          .append("\" width=\"100%\"/></div>\n")
          .append("</melvatro:watermark>\n");
    }

		/*
         * get page background image information
		 */
    String backgroundSrc = mark.getPageBackgroundImageUrl();
    Color backgroundColor = mark.getPageBackgroundColor();
    if (backgroundSrc != null || backgroundColor != null) {
      String backgroundCss = "";

      if (backgroundColor != null) {
        backgroundCss = "background-color: rgb(" +
            backgroundColor.getRed() + ", " +
            backgroundColor.getGreen() + ", " +
            backgroundColor.getBlue() + "); ";
      }

      buf.append("<melvatro:page.background>\n" +
          "<div style='width: 100%; height: 100%;")
          .append(backgroundCss).append("'>");

      if (backgroundSrc != null) {
        buf.append("<img src=\"")
            .append(backgroundSrc)
            .append("\" width=\"100%\" height=\"100%\"/>");
      }
      buf.append("</div>\n</melvatro:page.background>\n");
    }

		/*
		 * Process rest of legacy header/footer
		 */
    if (mark.getAreaHeight() == 0) {
      // With zero height only the watermark and background markup are returned, with no header or
      // footer section.
      return buf.toString();
    }
    String html = "";
    String scopeAttributes = " scope=\"" + (mark.getPagesToSkip() + 1) + "+\"";

    html = mark.getHtmlTemplate(1);
    if (html == null) {

      String title = mark.getTitleTemplate(1);
      String pnum = mark.getPageNumberTemplate(1);
      int titleAlignment = mark.getTitleAlignment();
      int pnumAlignment = mark.getPageNumberAlignment();

      Color color = mark.getColor();
      Font font = mark.getFont(1);
      int size = mark.getFontSize();

      // A negative area height emits no height style; zero already returned above.
      if (mark.getAreaHeight() >= 0) {
        scopeAttributes += " style=\"height: " + mark.getAreaHeight() + "px;\"";
      }
      // A mark with height but no HTML, title or page-number template gives null and drops any
      // watermark or background markup already built.
      if (title == null && pnum == null) {
        return null;
      }
      if (title == null) title = "";
      if (pnum == null) pnum = "";
      String left = "";
      String center = "";
      String right = "";

      // alignment: 0 - left, 1 - center, 2 - right
      switch (titleAlignment) {
        case PD4PageMark.LEFT_ALIGN:
          left += title;
          break;
        case PD4PageMark.CENTER_ALIGN:
          center += title;
          break;
        case PD4PageMark.RIGHT_ALIGN:
          right += title;
          break;
      }

      switch (pnumAlignment) {
        case PD4PageMark.LEFT_ALIGN:
          // The page number is appended after the title with a space when both share a column.
          left += " " + pnum;
          break;
        case PD4PageMark.CENTER_ALIGN:
          center += " " + pnum;
          break;
        case PD4PageMark.RIGHT_ALIGN:
          right += " " + pnum;
          break;
      }

      String style = "";
      if (font != null) {
        style += "font-family: " + font.getFamily() + "; ";
      }
      if (color != null) {
        // OR-ing 0x1000000 forces seven hex digits so substring(1) keeps six, with leading zeros:
        // rgb(0,0,255) gives "10000ff" and then "0000ff".
        String value = Integer.toHexString(color.getRGB() & 0x00ffffff | 0x1000000);
        style += "color: #" + value.substring(1) + "; ";
      }

      style += "font-size: " + size + "px; ";

      html = "<table width=100% border=0 style=\"" + style + "\">\n" +
          "<tr>\n" +
          "<td width=33% style=\"" + style + "\">" + left + "</td>" +
          "<td align=center width=33% style=\"" + style + "\">" +
          center + "</td>" +
          "<td width=34% align=right style=\"" + style + "\">" +
          right + "</td>\n" +
          "</tr>\n" +
          "</table>";
    }

    if (!isHeader) {
      buf.append("<melvatro:page.footer" + scopeAttributes + ">" +
          html +
          "</melvatro:page.footer>");
    } else {
      buf.append("<melvatro:page.header" + scopeAttributes + ">" +
          html +
          "</melvatro:page.header>");
    }
    return buf.toString();

  }

  /**
   * inputReaders, the output format and the page settings are not reset here.
   */
  private void resetState() {

    inputReader = null;
    outputStream = null;
    baseUrl = null;
    inputUrls = null;
    dynamicParams = null;
    debugLog.append("% .\n");
    documentEncoding = null;
    properties = null;
    if (documentCache != null) {
      documentCache.cleanInlineResources();
    }
  }

  public static void debug(String mess) {
  }

  /**
   * Converts millimetres to points, rounding half up: 210 mm * 2.835 + 0.5 = 595.85, which becomes
   * 595.
   */
  public static final int translate(int q) {
    return (int) (q * 2.835 + 0.5);
  }

  public Dimension changePageOrientation(Dimension aPageSize) {
    return new Dimension(aPageSize.height, aPageSize.width);
  }

  public static final float predictScale(Insets ins, Dimension pgsize, int userSpace) {
    int width = pgsize.width - ins.left - ins.right;
    // A width below 1 is clamped so the scale is never zero or negative; userSpace 0 gives an
    // infinite scale.
    if (width < 1) {
      width = 1;
    }
    // Scale is printable width in points per user-space pixel: (595-50-25)/640 = 0.8125.
    float scale = width;
    return scale / userSpace;
  }

  public static final int predictPageHeight(Insets ins, Dimension pgsize, int userSpace) {
    int height = pgsize.height - ins.top - ins.bottom;
    if (height < 1) {
      height = 1;
    }

    float scale = predictScale(ins, pgsize, userSpace);
    // A zero scale returns 0 rather than dividing by it; an infinite scale (userSpace 0) makes the
    // height 0.
    if (scale != 0) {
      return (int) (height / scale);
    } else {
      return 0;
    }
  }

  /**
   * Sets dynamic parameters. Known melvatro.* keys are passed to the renderer
   * as parameters or handled here; all other key/value pairs are passed
   * as dynamic data.
   *
   * @param params key/value pairs
   */
  public void setDynamicParams(Map params) {
    if (params != null) {
      Map map = new HashMap();

      for (Object key : params.keySet()) {
        if ("melvatro.sessionid.append".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.cache.enable".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.document.date".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.document.view.mode".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.extra.resource.loaders".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.mobile.device.optimize".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.mobile.device.width".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.ids.as.destinations".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.http.proxy".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.print.dialog.popup".equals(key)) {
          // ignored
        } else if ("melvatro.basic.authentication".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.disable.external.attachments".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.allowed.resource.location".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if (compressionKey.equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.legacy.rtl.mode".equals(key) && "true".equals(params.get(key))) {
          // ignored
        } else if ("melvatro.generate.tooltips".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ("melvatro.initial.page.number".equals(key)) {
          // An unparsable or null value leaves initialPageNumber unchanged.
          try {
            initialPageNumber = Integer.parseInt(params.get(key).toString());
            melvatroNew.setInitialPageNumber(initialPageNumber);
          } catch (Exception e) {
          }
        } else if ( "melvatro.http.request.dispatcher".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.image.repository".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.cache.images.in.tmp.dir".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.media.type.print".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.fix.20130116".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.css.import.directive".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.force.rtl".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.background.as.patterns".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.stylesheets.to.omit".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.enable.http.errors".equals(key)) {
          melvatroNew.setParam("" + key, ""+params.get(key));
        } else if ( "melvatro.absolute.address.space".equals(key)) {
            // ignored
        } else if ("melvatro.header.height.limit".equals(key)
            && "false".equalsIgnoreCase((String) params.get(key))) {
          headerHeightLimitDisabled = true;
        } else {
          map.put("" + key, "" + params.get(key));
        }
      }

      // setDynamicData is called only when at least one unlisted key was found, so earlier dynamic
      // data is kept otherwise.
      if (!map.isEmpty()) {
        melvatroNew.setDynamicData(map);
      }
    }
  }

  /**
   * A ForcedTerminationException is swallowed and null is returned.
   */
  public Object getLastRenderInfo(String info) {
    try {
      return melvatroNew.getLastRenderInfo(info);
    } catch (ForcedTerminationException e) {
    }
    return null;
  }

  /* -- Additional MELVATRO upgrade API methods -- */

  /**
   * Includes HTML pages into output PDF according to specified range.
   */
  public void outputRange(String range) {
    melvatroNew.outputRange(range);
  }

  public void outputFormat(String format) {
    // Any format other than pdfa is stored as given and leaves pdfaEnabled as it was, so a
    // previous PDF/A request still governs the PDF path.
    if (!"pdfa".equalsIgnoreCase(format)) {
      if (debugEnabled && !isPro()) {
        System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
      }
      outputFormat = format;
    }
    if ("pdfa".equalsIgnoreCase(format)) {
      if (debugEnabled && !sourceLicensed) {
        System.err.println("WARNING: outputFormat(PDFA) takes effect only in "
            + " MELVATRO versions, licensed as DMS or Source Code");
      }
      outputFormat = format;
      pdfaEnabled = true;
    }
  }

  public void outputFormat(String format, int maxWidth, int maxHeight) {
    // Both image dimensions are raised to at least 32 pixels; this also overrides the derived
    // defaults in renderDocument.
    imageWidth = Math.max(32, maxWidth);
    imageHeight = Math.max(32, maxHeight);
    outputFormat(format);
  }

  /**
   * Adds metadata.
   *
   * @param meta - metadata name
   * @param value - value to set to
   * @param replace - replace flag passed on to the renderer
   */
  public void addMetadata(String meta, String value, boolean replace) {
    melvatroNew.addMetadata(meta, value, replace);
  }

  public void clearCache() {
    FileCache.clearCache();
    // Clearing the cache also terminates the renderer of this instance.
    melvatroNew.terminate();
    documentCache = null;
  }

  public PD4Cache getCache() {
    PD4Cache pd4cache = new PD4Cache();
    pd4cache.setFileCache(documentCache);
    return pd4cache;
  }

  public void setCache(PD4Cache cache) {
    if (cache == null) {
      return;
    }
    documentCache = cache.getFileCache();
  }

  /**
   * Monitors rendering progress with the specified listener.
   */
  public void monitorProgress(PD4ProgressListener progressListener) {
    melvatroNew.monitorProgressWith(progressListener);
  }

  public static class StatusMessage extends com.melvatro.StatusMessage {

    public StatusMessage(int id, int page, String type) {
      super(id, page, type);
    }
  }
}
