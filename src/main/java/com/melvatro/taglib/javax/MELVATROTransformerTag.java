/*
 * Turns the HTML produced by a JSP tag body, or fetched from a URL, into a PDF, RTF or image
 * document using a MELVATRO instance. Attribute setters store every option in the PD4SavedRequest
 * held in savedRequest. doStartTag clears the response, sets the content headers, registers this
 * tag as a request attribute and asks for the body to be buffered. doEndTag copies the body into
 * savedRequest and calls the static render method. It then writes the bytes to the response, saves
 * them to a file before redirecting or forwarding, or parks savedRequest in the session and
 * redirects to forwardUrl. The file and redirect fields come from setSaveFile, and the legacy
 * header and footer are static fields shared by all instances; doStartTag clears both groups, so
 * they must be set after it runs.
 */
package com.melvatro.taglib.javax;

import com.melvatro.Dimensions;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.wellarel.melvatro.PD4PageMark;

/**
 * Keeps two kinds of state: savedRequest, which is serialisable and can travel to the forward URL
 * through the session, and per-request output targets (outputFile, redirectUrl, redirectAction)
 * that stay with the tag instance.
 */
public class MELVATROTransformerTag extends BodyTagSupport {

    private static final long serialVersionUID = -2959199397920243777L;


    /**
     * The name of the parameter that is injected when &quot;forward&quot; is used.
     */
    public static final String CACHED_PARAM = "pd4cached";

    /**
     * The name of the parameter that is injected when &quot;forward&quot; is used.
     */
    public static final String DISPOSITION_PARAM = "pd4disposition";

    /** The name of the parameter that is injected when &quot;forward&quot; is used. */
    public static final String FILENAME_PARAM = "pd4filename";


    //
    // task parameters
    //
    private PD4SavedRequest savedRequest = new PD4SavedRequest();

    // a remote URL to forward to, ignored if null
    private String forwardUrl = null;

    // a redirect site (PDF handler)
    private String redirectUrl;

    // "forward" to forward to the redirect site instead of redirecting
    private String redirectAction;

    // if false, the transformer will leave the body untouched
    private boolean enabled = true;

    public String getHttp() {
        return http;
    }

    /**
     * Any case of "noheader" skips the content-type and disposition block in doStartTag; doEndTag
     * still sets Content-disposition whatever this holds.
     */
    public void setHttp(String http) {
        this.http = http;
    }

    // "noheader" suppresses the response headers
    public String    http;
    public boolean   flag = false;

    /**
     * Reports the value setOutline stored. setOutline never sets both flags, and if both were
     * true, "anchors" would be returned here while render builds bookmarks from headings.
     */
    public String getOutline() {
        if (savedRequest.encrypted) {
            return "anchors";
        }
        if (savedRequest.printBackground) {
            return "headings";
        }
        return "none";
    }

    /**
     * Mirrors setGenerateHyperlinks; render passes the same flag to enableHyperlinks.
     */
    public String getGenerateHyperlinks() {
        return savedRequest.autoBreak ? "true" : "false";
    }

    /**
     * Returns the debug level stored by setDebug as text, for example "0" when it was never set.
     */
    public String getDebug() {
        return "" + savedRequest.rotation;
    }

    public String getUseAFM() {
        return savedRequest.antialias ? "true" : "false";
    }

    /**
     * When true, render replaces the output format with "pdfa" before writing.
     */
    public String getPdfa() {
        return savedRequest.pdfA ? "true" : "false";
    }

    public String getInterpolateImages() {
        return savedRequest.compress ? "true" : "false";
    }

    /**
     * Resets the output targets and replaces savedRequest with a fresh instance, so every
     * attribute set through savedRequest reverts to its default; enabled and http keep their
     * values.
     */
    @Override
    public void release() {
        super.release();
        outputFile = null;
        redirectAction = null;
        redirectUrl = null;
        forwardUrl = null;
        savedRequest = new PD4SavedRequest();
    }

    /**
     * render hands this map to setDynamicData only when it is not null.
     */
    public void setDynamicParams(Map dynamicParams) {
        savedRequest.parameters = dynamicParams;
    }

    /**
     * Runs before the body is evaluated. The returned constant decides whether the body is
     * captured for rendering or written straight through.
     */
    public int doStartTag() throws JspException {
        super.doStartTag();
        // reset internal state
        outputFile = null;
        redirectAction = null;
        redirectUrl = null;
        legacyHeader = null;
        legacyFooter = null;
        if (enabled) {
            ServletResponse response = pageContext.getResponse();
            response.reset(); // kill all contents written by other tags
            // Headers are skipped when output goes to forwardUrl, since that response becomes a
            // redirect, or when http is "noheader". Any format other than the RTF and image names,
            // including null, is served as application/pdf.
            if (forwardUrl == null && !"noheader".equalsIgnoreCase(http)) {
                if ("rtf".equalsIgnoreCase(savedRequest.author)
                    || "rtfwmf".equalsIgnoreCase(savedRequest.author)) {
                    response.setContentType("application/rtf");
                }
                else if ("png8".equalsIgnoreCase(savedRequest.author)
                         || "png24".equalsIgnoreCase(savedRequest.author)) {
                    response.setContentType("image/png");
                }
                else if ("tiff".equalsIgnoreCase(savedRequest.author)
                         || "tiffcomp".equalsIgnoreCase(savedRequest.author)) {
                    response.setContentType("image/tiff");
                }
                else {
                    response.setContentType("application/pdf");
                }
                if (response instanceof HttpServletResponse) {
                    // With inline "true" and fileName "a.pdf" the header becomes "inline;
                    // filename=a.pdf"; otherwise it starts with "attachment".
                    String disposition = savedRequest.useCache ? "inline" : "attachment";
                    String contentDisposition = disposition + "; filename=" + savedRequest.fileName;
                    ((HttpServletResponse) response).setHeader("Content-disposition", contentDisposition);
                    ((HttpServletResponse) response).setHeader("Pragma", "cache");
                    ((HttpServletResponse) response).setHeader("Expires", "0");
                    ((HttpServletResponse) response).setHeader("Cache-control", "private");
                }
            }
            // Lets code in the tag body find this instance under the request attribute and call
            // setSaveFile or the legacy setters on it.
            pageContext.setAttribute("melvatro.transformer.tag", this, PageContext.REQUEST_SCOPE);
            // Buffers the body so doEndTag can read it as one string instead of it reaching the
            // client.
            return BodyTag.EVAL_BODY_BUFFERED;
        }
        // Disabled: the body is written to the page unchanged, and doEndTag then returns SKIP_PAGE
        // at once.
        return Tag.EVAL_BODY_INCLUDE;
    }

    /**
     * Renders the buffered body and delivers the result. Every path that finishes normally returns
     * SKIP_PAGE, so the rest of the JSP is not evaluated after the document has been sent.
     */
    public int doEndTag() throws JspException {
        if (!enabled) {
            return Tag.SKIP_PAGE;
        }
        if (pageContext.getSession() != null) {
            // The session id is later passed to setSessionID in render.
            savedRequest.language = pageContext.getSession().getId();
        }
        BodyContent bc = getBodyContent();
        if (bc != null) {
            // An empty buffered body leaves the title as an empty string rather than null, because
            // render later calls getBytes on it.
            savedRequest.title = bc.getString();
        }
        else {
            savedRequest.title = "";
            debugLog("empty body");
        }
        // Assumes an HTTP request and response; any other kind would fail these casts.
        HttpServletRequest hr = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse hs = (HttpServletResponse) pageContext.getResponse();
        if (enabled) {
            // generate PDF
            if (hs instanceof HttpServletResponse) {
                String disposition = savedRequest.useCache ? "inline" : "attachment";
                hs.setHeader("Content-disposition",
                             disposition + "; filename=" + savedRequest.fileName);
            }
            // The real path of the current servlet later becomes the file: base URL against which
            // relative resources in the body are resolved.
            savedRequest.realPath = pageContext.getServletContext()
                .getRealPath(((HttpServletRequest) pageContext.getRequest()).getServletPath());

            if (savedRequest.header != null) {
                // it looks like we have a URL...
                if (savedRequest.header.startsWith("/")
                    && !savedRequest.header.toLowerCase().startsWith("http://")) {
                    String host = pageContext.getRequest().getServerName() + ":"
                                  + pageContext.getRequest().getServerPort();
                    savedRequest.header = "http://" + host + savedRequest.header;
                }
                // let's see if there is a forwarded jsessionid:
                String jsessionid = pageContext.getRequest().getParameter("pd4session");
                // Puts the session id in the path part, before any query string: "rep.jsp?id=7"
                // with pd4session ABC becomes "rep.jsp;jsessionid=ABC?id=7", and without a "?" it
                // is appended at the end.
                if (null != jsessionid) {
                    int index = savedRequest.header.indexOf("?");
                    if (index >= 0) {
                        savedRequest.header = savedRequest.header.substring(0, index)
                                              + ";jsessionid=" + jsessionid
                                              + savedRequest.header.substring(index);
                    }
                    else {
                        savedRequest.header += ";jsessionid=" + jsessionid;
                    }
                }
            }
            byte[] pdf = null;
            try {
                // Any rendering failure, including the IOExceptions render throws for bad
                // attribute values, surfaces to the JSP as a JspException.
                pdf = render(savedRequest,
                             pageContext.getServletContext(),
                             hr,
                             hs);
            }
            catch (Exception ex) {
                throw new JspException(ex);
            }
            // A file target from setSaveFile receives a copy of the bytes before any redirect,
            // forward or streaming happens.
            if (outputFile != null) {
                try {
                    FileOutputStream output = new FileOutputStream(outputFile);
                    output.write(pdf);
                    output.close();
                }
                catch (Exception ex) {
                    throw new JspException(ex);
                }
            }
            // A redirect target set by setSaveFile ends the tag here. The document then reaches
            // the client only through the saved file, not through this response.
            if (redirectUrl != null) {
                String redirect = hs.encodeRedirectURL(redirectUrl);
                // "forward" dispatches inside the server with the current request; any other
                // action value sends a client redirect. A debug level above 0 logs the target
                // either way.
                if (redirectAction != null && "forward".equalsIgnoreCase(redirectAction)) {
                    if (savedRequest.rotation > 0) {
                        System.out.println("forwarding to [" + redirectUrl + "]");
                    }
                    try {
                        pageContext.getRequest().getRequestDispatcher(redirect)
                            .forward(pageContext.getRequest(), (HttpServletResponse) pageContext
                                .getResponse());
                        return Tag.SKIP_PAGE;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace(System.err);
                        throw new JspException("can not forward to " + redirectUrl);
                    }
                }
                else {
                    if (savedRequest.rotation > 0) {
                        System.out.println("sending redirect to [" + redirectUrl + "]");
                    }
                    try {
                        hs.sendRedirect(redirect);
                        return Tag.SKIP_PAGE;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace(System.err);
                        throw new JspException("can not redirect to " + redirectUrl);
                    }
                }
            }
            // When neither a redirect target nor forwardUrl is set, the bytes are written to this
            // response.
            if (forwardUrl == null) {
                // no forward: write the output straight to the response output stream
                try {
                    // The length is set first. Both write paths below send exactly pdf.length
                    // bytes.
                    hs.setContentLength(pdf.length);
                    ServletOutputStream out = hs.getOutputStream();

                    // Only the encoding "default" writes the raw bytes. Any other value, including
                    // null, decodes as ISO-8859-1, which maps each byte to one char of the same
                    // value, so print sends the same bytes back.
                    if (this.getEncoding() != null && this.getEncoding().equals("default")) {
                        out.write(pdf);
                    }
                    else {
                        out.print(new String(pdf, "ISO8859_1"));
                    }

                    out.flush();
                    out.close();
                }
                catch (IOException ex) {
                    // too bad; the browser has canceled the request
                }
                catch (Exception ex) {
                    throw new JspException(ex);
                }
            }
            else {
                // redirect to the forward URL with the cached request attached
                String name = "PD4" + System.currentTimeMillis();
                // The key "PD4" plus the current milliseconds names the session attribute that
                // holds savedRequest. The handler at forwardUrl finds it through the pd4cached
                // parameter.
                pageContext.setAttribute(name, savedRequest, PageContext.SESSION_SCOPE);
                String action = forwardUrl;
                // Same absolutising as for the url attribute: only paths beginning with "/" get
                // the server name and port.
                if (forwardUrl.startsWith("/")
                    && !forwardUrl.toLowerCase().startsWith("http://")) {
                    String host = pageContext.getRequest().getServerName() + ":"
                                  + pageContext.getRequest().getServerPort();
                    action = "http://" + host + forwardUrl;
                }
                // forward needs to supply the topic in some way
                String disposition = savedRequest.useCache ? "inline" : "attachment";
                // With key PD4123, inline false and fileName a.pdf, the query is
                // "?pd4cached=PD4123&pd4disposition=attachment&pd4filename=a.pdf".
                StringBuilder buf = new StringBuilder().append('?').append(CACHED_PARAM)
                    .append('=').append(name);
                buf.append('&').append(DISPOSITION_PARAM).append('=').append(disposition);
                buf.append('&').append(FILENAME_PARAM).append('=')
                    .append(savedRequest.fileName);

                // encodeRedirectURL may add the session id when cookies are not in use, so the
                // target can reach the session holding savedRequest.
                String redirect = hs.encodeRedirectURL(action + buf.toString());
                try {
                    hs.sendRedirect(redirect);
                }
                catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    throw new JspException("can not redirect to " + action);
                }
            }
        }
        else {
            hs.setContentLength(savedRequest.title.length());
            try {
                hs.getOutputStream().print(savedRequest.title);
            }
            catch (IOException e) {}
        }
        return Tag.SKIP_PAGE;
    }

    /**
     * Prints only when the debug level set through setDebug is above 0.
     */
    private void debugLog(String message) {
        if (savedRequest.rotation > 0) {
            System.out.println(message);
        }
    }

    /**
     * Builds a MELVATRO instance from savedRequest and returns the whole output in memory; the
     * request and response are handed to MELVATRO for resolving resources.
     */
    public static byte[] render(PD4SavedRequest savedRequest, ServletContext context,
                                HttpServletRequest hr, HttpServletResponse hs) throws Exception {
        // Applies the settings in a fixed order: page size, margins, columns, width and the other
        // flags first. It then injects the legacy header and footer, reads the HTML from the URL
        // or the body, and finally writes the chosen format into memory. It reads only its
        // arguments and the static legacy fields, so it can run without a tag instance.
        MELVATRO melvatro = new MELVATRO();
        melvatro.useHttpRequest(hr, hs);
        // The language field carries the session id that doEndTag stored.
        melvatro.setSessionID(savedRequest.language);
        PageSize size = null;
        // page size
        try {
            // First treats the format as the name of a public static PageSize field, with hyphens
            // turned into underscores so the name is a legal Java identifier. A name that is not
            // found falls through to the catch below.
            String format = savedRequest.pageSize.replace('-', '_');
            Field ps = PageSize.class.getField(format);
            if (ps != null) {
                size = ((PageSize) ps.get(melvatro));
                if (savedRequest.landscape) {
                    size = size.rotate();
                }
            }
            melvatro.setPageSize(size);
        }
        catch (Exception ex) {
            // try to tokenize the string and see if we have the easy stuff:
            StringTokenizer tok = new StringTokenizer(savedRequest.pageSize, "x");
            try {
                // Fallback format "WIDTHxHEIGHT" in pixels: "800x600" gives w 800 and h 600, and
                // landscape rotates it. A zero, negative, non-numeric or single value is reported
                // as an invalid page format.
                int w = Integer.parseInt(tok.nextToken());
                int h = Integer.parseInt(tok.nextToken());
                if (h < 1 || w < 1) {
                    throw new IOException("nop");
                }
                size = new PageSize(w, h, Dimensions.Units.PX);
                if (savedRequest.landscape) {
                    size = size.rotate();
                }
                melvatro.setPageSize(size);
            }
            catch (Exception ex2) {
                throw new IOException("Invalid page format: " + savedRequest.pageSize);
            }
        }
        // page insets
        if (savedRequest.pageInsets != null) {
            // Expects five comma-separated tokens in the order top, left, bottom, right, units.
            // For example, "20,10,20,10,mm" produces PageMargins(10, 20, 10, 20, MM), because the
            // constructor takes left, top, right, bottom. Fewer tokens or a non-integer throws.
            StringTokenizer tok = new StringTokenizer(savedRequest.pageInsets, ",");
            try {
                int top = Integer.parseInt(tok.nextToken());
                int lft = Integer.parseInt(tok.nextToken());
                int btm = Integer.parseInt(tok.nextToken());
                int rgh = Integer.parseInt(tok.nextToken());
                String units = tok.nextToken();
                // anything other than mm is taken as points
                if ("mm".equalsIgnoreCase(units)) {
                    melvatro.setPageMargins(new PageMargins(lft, top, rgh, btm, Dimensions.Units.MM));
                }
                else {
                    melvatro.setPageMargins(new PageMargins(lft, top, rgh, btm, Dimensions.Units.PT));
                }
            }
            catch (Exception ex2) {
                throw new IOException(
                                      "Invalid page insets (top, left, bottom, right, units): "
                                      + savedRequest.pageInsets);
            }
        }
        // multicolumn
        if (savedRequest.content != null) {
            // "3,10mm" splits at the comma at index 1, so columns is 3. The "mm" suffix is then
            // cut, leaving "3,10", and gap is 10 with mm true. "2,25pt" gives 2 columns, gap 25
            // and mm false. A value with no comma is rejected.
            String s = savedRequest.content.trim();
            int i = s.indexOf(',');
            try {
                if (i < 0) {
                    throw new IOException();
                }
                int columns = Integer.parseInt(s.substring(0, i));
                // The last two characters are taken whatever they are. A bare "2,25" keeps "25" as
                // the units, matches neither suffix, and is read as 25 with mm false.
                String units = s.substring(s.length() - 2);
                boolean mm = false;
                if ("mm".equalsIgnoreCase(units)) {
                    mm = true;
                    s = s.substring(0, s.length() - 2);
                }
                if ("pt".equalsIgnoreCase(units)) {
                    s = s.substring(0, s.length() - 2);
                }
                int gap = Integer.parseInt(s.substring(i + 1));
                melvatro.generateMulticolumn(columns, gap, mm);
            }
            catch (Exception ex2) {
                throw new IOException(
                                      "Invalid multicolumn definition (columns,gap): "
                                      + savedRequest.content + "\nExample: '3,10mm' or '2,25pt'");
            }
        }

        // screen width
        try {
            // The screen width is stored in the pageHeight field. A null or non-numeric value
            // raises NumberFormatException, which becomes the "Invalid screen width" IOException.
            melvatro.setHtmlWidth(Integer.parseInt(savedRequest.pageHeight));
        }
        catch (NumberFormatException ex) {
            throw new IOException("Invalid screen width: " + savedRequest.pageHeight);
        }

        // This flag is the one setAdjustScreenWidth stores.
        if (savedRequest.showBorders) {
            melvatro.adjustHtmlWidth(true);
        }

        if (savedRequest.parameters != null) {
            melvatro.setDynamicData(savedRequest.parameters);
        }
        // author name
        melvatro.setAuthorName(savedRequest.authorName);
        // debug
        if (savedRequest.rotation > 0) {
            // The same debug level that drives the console messages is passed on as the log level,
            // and only when it is positive.
            melvatro.setLogLevel(savedRequest.rotation);
        }
        // bookmarks
        if (savedRequest.printBackground) {
            // Headings win when both bookmark flags are set; setOutline itself always clears the
            // other flag.
            melvatro.generateBookmarksFromHeadings(true);
        }
        else if (savedRequest.encrypted) {
            melvatro.generateBookmarksFromAnchors(true);
        }
        melvatro.enableHyperlinks(savedRequest.autoBreak);
        if (savedRequest.ownerPassword != null) {
            // The page range from setOutputRange is passed on only when one was given.
            melvatro.outputRange(savedRequest.ownerPassword);
        }

        if (savedRequest.verbose) {
            // A true value from setFitPageVertically is passed on as the constant 2.
            melvatro.fitPageVertically(2);
        }
        // The flag set by setGeneratePdfForms is passed on here, with null as the second argument.
        melvatro.generateForms(savedRequest.fitToPage, null);

        if (savedRequest.footer != null) {
            // The permissions string and flag value stored by setPermissions are applied together,
            // and only when the string is not null.
            melvatro.setPermissions(savedRequest.footer, savedRequest.pageCount);
        }
        if (savedRequest.password != null) {
            try {
                // Stores the path and flag from setEmbedTtfFrom. Any failure is rethrown as an
                // IOException that keeps only the message.
                melvatro.useTTF(savedRequest.password, savedRequest.smoothing);
            }
            catch (Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }

        // The base starts as "file:." and is replaced by the servlet's real path. If the second
        // URL cannot be built, the first stays in use.
        URL base = null;
        try {
            base = new URL("file:.");
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace(System.err);
        }
        try {
            base = new URL("file:" + savedRequest.realPath);
        }
        catch (MalformedURLException e2) {
            e2.printStackTrace(System.err);
        }
        // The legacy marks are converted to HTML and injected before the body is read. The header
        // is converted with true and the footer with false.
        if (null != legacyHeader) {
            String markup = org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyHeader, true);
            melvatro.injectHtml(markup, true);
        }
        if (null != legacyFooter) {
            String markup = org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyFooter, false);
            melvatro.injectHtml(markup, true);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PDF/A overrides any format given through setOutputFormat, so "png8" plus pdfa true still
        // produces a PDF written with the "pdfa" format.
        if (savedRequest.pdfA) {
            savedRequest.author = "pdfa";
        }

        if (savedRequest.header != null) {
            if (savedRequest.rotation > 0) {
                System.err.println("request: " + savedRequest.header);
            }
            if (savedRequest.header.toLowerCase().startsWith("http://")) {
                melvatro.readHTML(new URL(savedRequest.header));
            }
            else {
                ByteArrayInputStream bais = new ByteArrayInputStream(("invalid url: "
                                                                      + savedRequest.header).getBytes("UTF-8"));
                melvatro.readHTML(bais);
            }
        }
        else {
            // A null or "default" encoding reads the body as UTF-8; any other value is used as a
            // charset name for getBytes, which throws if the name is unknown.
            if (savedRequest.baseUrl == null || savedRequest.baseUrl.equals("default")) {
                melvatro.readHTML(new ByteArrayInputStream(savedRequest.title.getBytes("UTF-8")), base, null);
            }
            else {
                melvatro.readHTML(new ByteArrayInputStream(savedRequest.title
                                                            .getBytes(savedRequest.baseUrl)), base, null);
            }
        }
        try {
            // RTF names go to writeRTF, with "rtfwmf" setting its flag. Image names go to
            // renderAsImages, and any other non-null format is passed to writePDF as given.
            if (savedRequest.author != null) {
                if ("rtf".equalsIgnoreCase(savedRequest.author)
                    || "rtfwmf".equalsIgnoreCase(savedRequest.author)) {
                    melvatro.writeRTF(baos, "rtfwmf".equalsIgnoreCase(savedRequest.author));
                }
                else if ("png8".equalsIgnoreCase(savedRequest.author)
                         || "png24".equalsIgnoreCase(savedRequest.author)
                         || "tiff".equalsIgnoreCase(savedRequest.author)
                         || "tiffcomp".equalsIgnoreCase(savedRequest.author)) {
                    // Only the first element of the returned array is written; any further images
                    // are dropped.
                    byte[][] data = melvatro.renderAsImages(savedRequest.author);
                    baos.write(data[0]);
                }
                else {
                    melvatro.writePDF(baos, savedRequest.author);
                }
            }
            else {
                melvatro.writePDF(baos);
            }
        }
        catch (InvalidParameterException ex) {
            // render the error message as a plain PDF instead
            // a MELVATRO instance reads HTML only once, so the message gets a fresh one
            melvatro = new MELVATRO();
            // The fallback instance gets none of the page settings above. Its own write failures
            // are only printed, so the result may be empty or partial rather than an exception.
            melvatro.readHTML(new ByteArrayInputStream(ex.toString().getBytes("UTF-8")));
            try {
                melvatro.writePDF(baos);
            }
            catch (InvalidParameterException ex1) {
                ex1.printStackTrace(System.err);
            }
            catch (IOException ex1) {
                ex1.printStackTrace(System.err);
            }
        }
        // Returns everything written to the in-memory stream.
        return baos.toByteArray();
    }


    /**
     * The file the rendered output is saved to, if any.
     */
    private File outputFile;

    /**
     * Returns forwardUrl, which setForward turns to null when it is blank.
     */
    public String getFroward() {
        return forwardUrl;
    }

    /**
     * Reports the flag set by setEnableTableBreaks as "true" or "false".
     */
    public String getEnableTableBreaks() {
        return "" + savedRequest.secured;
    }

    public boolean isAdjustScreenWidth() {
        return savedRequest.showBorders;
    }

    public void setAdjustScreenWidth(boolean adjustScreenWidth) {
        savedRequest.showBorders = adjustScreenWidth;
    }

    /*
     * Attributes
     */
    public void setEnableTableBreaks(String enableTableBreaks) {
        // Only a case-insensitive "true" sets the flag; null or any other text clears it.
        if (enableTableBreaks != null && enableTableBreaks.equalsIgnoreCase("true")) {
            savedRequest.secured = true;
        }
        else {
            savedRequest.secured = false;
        }
    }

    public void setForward(String forward) {
        forwardUrl = forward;
        // A blank value such as "  " is stored as null, so it behaves like no forward at all.
        if (forwardUrl != null && forwardUrl.trim().length() == 0) {
            forwardUrl = null;
        }
    }

    public void setUrl(String url) {
        // Stored in the header field. doEndTag may make it absolute and add a jsessionid before
        // render fetches it.
        savedRequest.header = url;
    }

    public void setPdfa(String pdfa) {
        // Only "true" in any case enables PDF/A; null disables it.
        if (pdfa != null && pdfa.equalsIgnoreCase("true")) {
            savedRequest.pdfA = true;
        }
        else {
            savedRequest.pdfA = false;
        }
    }

    public void setDebug(String debug) {
        // Parses as int and narrows to short, so 70000 becomes 4464. Non-numeric text throws
        // NumberFormatException to the caller.
        savedRequest.rotation = (short) Integer.parseInt(debug);
    }

    public void setUseAFM(String afm) {
        // Opposite default to the other flags: null or any text except "false" sets the flag.
        if (afm == null || !afm.equalsIgnoreCase("false")) {
            savedRequest.antialias = true;
        }
        else {
            savedRequest.antialias = false;
        }
    }

    public void setEmbedTtfFrom(String path, boolean embed) {
        // render passes both values to useTTF when the path is not null.
        savedRequest.password = path;
        savedRequest.smoothing = embed;
    }

    public void setGenerateHyperlinks(String value) {
        // Only "true" in any case sets the flag; anything else, including null, clears it.
        if (value != null && value.equalsIgnoreCase("true")) {
            savedRequest.autoBreak = true;
        }
        else {
            savedRequest.autoBreak = false;
        }
    }

    public void setOutline(String value) {
        // Null and unrecognised values leave both bookmark flags unchanged, so an earlier choice
        // stays in force.
        if (value == null) {
            return;
        }
        if (value.equalsIgnoreCase("anchors")) {
            savedRequest.encrypted = true;
            savedRequest.printBackground = false;
        }
        else if (value.equalsIgnoreCase("headings")) {
            savedRequest.printBackground = true;
            savedRequest.encrypted = false;
        }
    }

    public void setInterpolateImages(String value) {
        // Only "true" in any case sets the flag; anything else clears it.
        if (value != null && value.equalsIgnoreCase("true")) {
            savedRequest.compress = true;
        }
        else {
            savedRequest.compress = false;
        }
    }

    public String getEncoding() {
        // The encoding is kept in the baseUrl field. It decides both how render turns the body
        // into bytes and how doEndTag writes the result.
        return savedRequest.baseUrl;
    }

    public void setEncoding(String encoding) {
        savedRequest.baseUrl = encoding;
    }

    public String getPageFormat() {
        return savedRequest.pageSize;
    }

    public void setPageFormat(String pageFormat) {
        // Either a PageSize field name or "WIDTHxHEIGHT" in pixels; see render.
        savedRequest.pageSize = pageFormat;
    }

    public String getFileName() {
        return savedRequest.fileName;
    }

    public String getInline() {
        return savedRequest.useCache ? "true" : "false";
    }

    public String getPageInsets() {
        return savedRequest.pageInsets;
    }

    public void setPageInsets(String pageInsets) {
        savedRequest.pageInsets = pageInsets;
    }

    public void setFileName(String fileName) {
        // Spaces become underscores, so "my report.pdf" is stored as "my_report.pdf" before it is
        // placed in headers and in the forward query.
        savedRequest.fileName = (fileName == null) ? null : fileName.replace(' ', '_');
    }

    public void setInline(String inline) {
        // "true" selects an inline disposition; anything else, including null, selects attachment.
        if (inline != null && inline.equalsIgnoreCase("true")) {
            savedRequest.useCache = true;
        }
        else {
            savedRequest.useCache = false;
        }
    }

    public String getPageOrientation() {
        return savedRequest.landscape ? "landscape" : "portrait";
    }

    public void setPageOrientation(String orientation) {
        // Only "landscape" in any case sets landscape; null or any other value means portrait.
        if (orientation == null || !orientation.equalsIgnoreCase("landscape")) {
            savedRequest.landscape = false;
        }
        else {
            savedRequest.landscape = true;
        }
    }


    public String getScreenWidth() {
        return savedRequest.pageHeight;
    }

    public void setScreenWidth(String screenWidth) {
        // Kept as text and parsed only in render, so a bad value fails at render time rather than
        // here.
        savedRequest.pageHeight = screenWidth;
    }


    public String getUrl() {
        return savedRequest.header;
    }


    public String getAuthorName() {
        return savedRequest.authorName;
    }

    public void setAuthorName(String author) {
        // Passed unchanged to setAuthorName in render, even when it is null.
        savedRequest.authorName = author;
    }

    public String getGeneratePdfForms() {
        return "" + savedRequest.fitToPage;
    }

    /**
     * Set it to &quot;true&quot; if you wish all HTML Forms to be mapped to editable fields in the
     * PDF.
     *
     */
    public void setGeneratePdfForms(String acroForms) {
        // Only "true" in any case sets the flag; the value is kept in fitToPage.
        if (acroForms != null && acroForms.equalsIgnoreCase("true")) {
            savedRequest.fitToPage = true;
        }
        else {
            savedRequest.fitToPage = false;
        }
    }


    public void setPermissions(String permissions, int permissionsFlags) {
        // The flag value is applied only if the permissions string is not null.
        savedRequest.footer = permissions;
        savedRequest.pageCount = permissionsFlags;
    }

    public String getEnable() {
        return "" + enabled;
    }

    public void setEnable(String enable) {
        // Only "true" in any case enables the tag; null or any other text disables it, and
        // doStartTag then passes the body through untouched.
        this.enabled = "true".equalsIgnoreCase(enable);
    }


    public boolean isFitPageVertically() {
        // Kept in the verbose field; render turns true into fitPageVertically(2).
        return savedRequest.verbose;
    }

    public void setFitPageVertically(boolean fit) {
        savedRequest.verbose = fit;
    }

    public boolean isProtectPhysicalUnitDimensions() {
        return savedRequest.protectPhysicalUnitDimensions;
    }

    public void setProtectPhysicalUnitDimensions(boolean protectPage) {
        savedRequest.protectPhysicalUnitDimensions = protectPage;
    }

    /**
     * Multicolumn page setup (#columns, gap)
     */
    public String getMulticolumn() {
        return savedRequest.content;
    }

    /**
     * Multicolumn page setup (#columns, gap)
     */
    public void setMulticolumn(String s) {
        // Parsed in render as "columns,gap" with an optional mm or pt suffix.
        savedRequest.content = s;
    }

    public String getOutputRange() {
        return savedRequest.ownerPassword;
    }

    public void setOutputRange(String pages) {
        // The page range is kept in ownerPassword and passed to outputRange when not null.
        savedRequest.ownerPassword = pages;
    }

    public String getOutputFormat() {
        return savedRequest.author;
    }

    public void setOutputFormat(String format) {
        // Format names compared without case in doStartTag and render: rtf, rtfwmf, png8, png24,
        // tiff and tiffcomp. Any other value goes to writePDF.
        savedRequest.author = format;
    }

    public void setSaveFile(String directory, String url, String filename, String redirect,
                            String action, boolean verbose)
        throws JspException {
        // Must be called after doStartTag, which clears the targets set here. Prepares the file
        // that doEndTag writes and, unless redirect is empty or "disabled", the redirect URL sent
        // afterwards.
        redirectAction = action;
        File f = new File(directory);
        if (f.exists()) {
            if (verbose) {
                System.out.println("directory [" + directory + "] exists");
            }
        }
        else {
            if (verbose) {
                System.out
                    .println("directory [" + directory + "] does not exist, creating...");
            }
            // Only a single missing directory level is created, since mkdir does not create
            // missing parents.
            if (!f.mkdir()) {
                throw new JspException("can not open or create: [" + directory + "]");
            }
        }
        try {
            // Empty names, "." and ".." are ignored, and a temporary name is chosen further down
            // instead.
            if (filename != null && filename.length() > 0 && !filename.equals(".")
                && !filename.equals("..")) {
                outputFile = new File(f, filename);
            }
            // An existing file is never overwritten; a temp file built from the name is created
            // beside it instead.
            if (outputFile != null && outputFile.exists()) {
                if (verbose) {
                    System.out.println("[" + outputFile.getPath()
                                       + "] exists; adding random number to the name...");
                }
                if (filename == null) {
                    filename = "pd4";
                }
                // Only the first two dot-separated tokens count: "report.pdf" gives prefix
                // "report" and suffix ".pdf", a name without a dot gets ".pdf", and "a.b.pdf"
                // gives ".b".
                StringTokenizer name = new StringTokenizer(filename, ".");
                String prefix = name.nextToken();
                String suffix = ".pdf";
                if (name.hasMoreTokens()) {
                    suffix = "." + name.nextToken();
                }
                // temp file prefixes need at least three characters
                outputFile = File.createTempFile(prefix
                                                 + "___".substring(0, Math.max(0, 3 - prefix.length())),
                                                 suffix, f);
            }
            // With no usable filename, a temp file named pd4 plus a generated part plus .pdf is
            // created in the directory.
            if (outputFile == null) {
                outputFile = File.createTempFile("pd4", ".pdf", f);
            }
            if (verbose) {
                System.out.println("[" + outputFile.getPath() + "] created.");
            }
        }
        catch (IOException ex) {
            throw new JspException("can not create: [" + directory + "/" + filename + "]");
        }
        // "pdf" redirects to the file itself under url. For example, url "/files" and file x.pdf
        // give "/files/x.pdf".
        if (redirect != null && redirect.length() > 0
            && !redirect.toLowerCase().equals("disabled")) {
            if (redirect.toLowerCase().equals("pdf")) {
                redirectUrl = url + "/" + outputFile.getName();
            }
            else {
                // Any other target gets the file name as a query parameter, joined with "&" if it
                // already has a query: "/get?t=1" becomes "/get?t=1&filename=x.pdf".
                String sep = (redirect.indexOf("?") >= 0) ? "&" : "?";
                redirectUrl = redirect + sep + "filename=" + outputFile.getName();
            }
        }
        if (verbose) {
            System.out.println("set redirect to [" + redirectUrl + "].");
        }
    }

    /**
     * Static so that the static render method can read them. A value set for one page is visible
     * to every instance until the next doStartTag clears it.
     */
    public static PD4PageMark legacyHeader;
    public static PD4PageMark legacyFooter;

    /**
     * Assigns a static field shared by all instances of this tag; doStartTag clears it, so it
     * applies to the page whose tag body sets it.
     */
    public void setLegacyHeader(PD4PageMark hdr) {
        legacyHeader = hdr;
    }

    /**
     * Counterpart of setLegacyHeader with the same shared scope; render converts it with the
     * footer flag false.
     */
    public void setLegacyFooter(PD4PageMark ftr) {
        legacyFooter = ftr;
    }
}
