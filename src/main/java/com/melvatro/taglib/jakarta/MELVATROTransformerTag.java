/*
 * A JSP body tag that captures its HTML body, or a URL, and renders it through a fresh MELVATRO
 * instance into PDF, RTF, PNG or TIFF bytes. Attribute setters fill one PD4SavedRequest, which the
 * static render method reads in full. doStartTag resets the response, sets content headers and
 * asks for a buffered body. doEndTag then collects the body, session id and real path, renders,
 * and either writes the bytes to a file and redirects or forwards, streams them into the response,
 * or stores the request in the session and redirects to a forward URL. The legacy header and
 * footer are static, so they are shared by every instance and cleared by each doStartTag.
 */
package com.melvatro.taglib.jakarta;

import com.melvatro.Dimensions;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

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

import org.wellarel.melvatro.PD4PageMark;

/**
 * HTML transformer tag
 *
 */
public class MELVATROTransformerTag extends BodyTagSupport {

    private static final long serialVersion = -2959199397920243777L;

    /**
     * request param carrying the id of the saved request
     */
    public final static String CACHED_PARAM = "pd4cached";

    /**
     * request param defining attachment disposition
     */
    public final static String DISPOSITION_PARAM = "pd4disposition";

    /**
     * request param defining attachment filename
     */
    public final static String FILENAME_PARAM = "pd4filename";

    /**
     * Holds every render setting plus the captured body; each setter writes here and render reads
     * only this object, and in forward mode the whole object is put into the session under a
     * generated key.
     */
    private PD4SavedRequest savedRequest = new PD4SavedRequest();

    /**
     * When non-null, doEndTag neither streams nor dispatches itself but redirects to this URL with
     * the cached-request parameters, and doStartTag skips the content headers.
     */
    private String forwardUrl = null;

    /**
     * Only an exact case-insensitive "true" keeps this on (see setEnable); when off the body is
     * written straight to the page and nothing is rendered.
     */
    private boolean enable = true;

    /**
     * Only the value "noheader" (any case) is read, and it stops doStartTag from setting the
     * content type and disposition headers.
     */
    public String http;

    /**
     * Set by setSaveFile; when non-null the rendered bytes are also written to this file before
     * the response is handled.
     */
    private File outputFile;

    /**
     * Set by setSaveFile; when non-null it takes precedence over both forwardUrl and direct
     * streaming in doEndTag.
     */
    private String redirectUrl;

    /**
     * Only "forward" (any case) makes doEndTag dispatch on the server; any other value, including
     * null, sends a client redirect.
     */
    private String dispatchMode;

    public boolean forceRender = false;

    /**
     * legacy page header, injected as HTML before rendering
     */
    static public PD4PageMark legacyHeader;

    /**
     * legacy page footer, injected as HTML before rendering
     */
    static public PD4PageMark legacyFooter;

    /**
     * @see jakarta.servlet.jsp.tagext.Tag#release()
     */
    @Override
	public void release() {
        // Resets per-use state so a pooled instance starts over with an empty request; enable,
        // http and forceRender keep their values.
        super.release();
        outputFile=null;
        dispatchMode=null;
        redirectUrl=null;
        savedRequest=new PD4SavedRequest();
        forwardUrl=null;
    }

    /**
     * @see jakarta.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
	public int doStartTag() throws JspException {
        super.doStartTag();
        // Clears leftovers from an earlier use of a pooled instance, so setSaveFile,
        // setLegacyHeader and setLegacyFooter only take effect when called after this point.
        outputFile=null;
        dispatchMode=null;
        redirectUrl=null;
        // These are static, so clearing them here also clears values another instance may have
        // set.
        legacyHeader=null;
        legacyFooter=null;
        if (enable) {
            ServletResponse response = pageContext.getResponse();
            // Drops anything already buffered, headers included; the servlet API throws
            // IllegalStateException here if the response is already committed.
            response.reset();
            // set headers
            if(forwardUrl==null && !"noheader".equalsIgnoreCase(http)) {
                // The content type follows the same format names render uses: rtf or rtfwmf gives
                // application/rtf, png8 or png24 image/png, tiff or tiffcomp image/tiff, and
                // anything else, null or "pdfa" included, application/pdf.
                if("rtf".equalsIgnoreCase(savedRequest.outputFormat)
                        || "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)) {
                    response.setContentType("application/rtf");
                } else if("png8".equalsIgnoreCase(savedRequest.outputFormat)
                        || "png24".equalsIgnoreCase(savedRequest.outputFormat)) {
                    response.setContentType("image/png");
                } else if("tiff".equalsIgnoreCase(savedRequest.outputFormat)
                        || "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)) {
                    response.setContentType("image/tiff");
                } else {
                    response.setContentType("application/pdf");
                }
                if (response instanceof HttpServletResponse) {
                    // For example inline false and fileName "report.pdf" give "attachment;
                    // filename=report.pdf"; a null fileName yields "filename=null".
                    String contentDisposition
                    = (savedRequest.inline ? "inline" : "attachment")
                            + "; filename=" + savedRequest.fileName;
                    ((HttpServletResponse)response).setHeader(
                            "Content-disposition", contentDisposition);
                    ((HttpServletResponse)response).setHeader("Pragma", "cache");
                    ((HttpServletResponse)response).setHeader("Expires", "0");
                    ((HttpServletResponse)response).setHeader("Cache-control", "private");
                }
            }
            // Publishes this tag in request scope under a fixed key so other code in the same
            // request can reach it.
            pageContext.setAttribute("melvatro.transformer.tag", this,
                    PageContext.REQUEST_SCOPE);
            // Buffered evaluation keeps the body out of the page and hands it over as BodyContent
            // in doEndTag.
            return EVAL_BODY_BUFFERED; // means READ the body (buffered)
        }
        return EVAL_BODY_INCLUDE;
    }

    /**
     * @see jakarta.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
	public int doEndTag() throws JspException {

        // A disabled tag has already had its body written directly, and SKIP_PAGE stops the rest
        // of the page.
        if (!enable) return SKIP_PAGE;

        // The id reaches MELVATRO through setSessionID in render; with no session it stays as it
        // was.
        if (pageContext.getSession() != null) {
            savedRequest.sessionId = pageContext.getSession().getId();
        }

        // An empty tag body yields no BodyContent, so bodyText becomes "" and render gets an empty
        // document.
        BodyContent bcontent = getBodyContent();
        if (bcontent != null) {
            savedRequest.bodyText = bcontent.getString();
        } else {
            savedRequest.bodyText = "";
            log("empty body");
        }

        ServletResponse response = pageContext.getResponse();

        ServletRequest srequest = pageContext.getRequest();

        // Both casts assume an HTTP request and response and throw ClassCastException otherwise.
        HttpServletRequest request = (HttpServletRequest)srequest;

        HttpServletResponse hres = (HttpServletResponse)response;

        if (enable) {
            if (response instanceof HttpServletResponse) {
                // Unlike doStartTag, this sets the disposition header whether or not forwardUrl or
                // "noheader" is set.
                String contentDisposition
                        = (savedRequest.inline ? "inline" : "attachment")
                        + "; filename=" + savedRequest.fileName;
                ((HttpServletResponse)response).setHeader(
                        "Content-disposition", contentDisposition);
            }

            // The file-system path of the current JSP; render turns it into the "file:" base URL
            // against which relative references in the body are resolved, and the servlet API
            // returns null when no such path exists.
            savedRequest.realPath = pageContext.getServletContext().getRealPath(
                    ((HttpServletRequest)pageContext.getRequest()).getServletPath()
            );

            if(savedRequest.url != null) {

                if(savedRequest.url.startsWith("/")
                        && !savedRequest.url.toLowerCase().startsWith("http://")) {
                    String host = pageContext.getRequest().getServerName()+":"+pageContext.getRequest().getServerPort();
                    savedRequest.url="http://"+host+savedRequest.url;
                }

                String jsessionid = pageContext.getRequest().getParameter("pd4session");
                if(null!=jsessionid) {
                    int i=savedRequest.url.indexOf("?");
                    if(i>=0) {
                        savedRequest.url=savedRequest.url.substring(0, i)+";jsessionid="+jsessionid
                                +savedRequest.url.substring(i);
                    } else {
                        savedRequest.url+=";jsessionid="+jsessionid;
                    }
                }
            }

            byte[] buffer = null;
            try {
                // Any rendering error, including the IOExceptions render raises for bad settings,
                // surfaces as a JspException.
                buffer = render(savedRequest, pageContext.getServletContext(), request, hres);
            } catch(Exception e) {
                throw new JspException(e);
            }

            // Writing the file does not end the request; the redirect, streaming or forward branch
            // below still runs.
            if(outputFile!=null) {
                try {
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    fos.write(buffer);
                    fos.close();
                } catch(Exception e) {
                    throw new JspException(e);
                }
            }

            // Precedence is redirectUrl first, then direct streaming when forwardUrl is null,
            // otherwise the cached-request redirect.
            if(redirectUrl!=null) {
                // encodeRedirectURL may add the session id for URL rewriting; the debug messages
                // and errors print the unencoded URL.
                String ru = hres.encodeRedirectURL(redirectUrl);
                // A forward dispatches inside this application and reuses this request, while the
                // other branch answers the browser with a redirect.
                if(dispatchMode!=null && "forward".equalsIgnoreCase(dispatchMode)) {
                    if(savedRequest.debug>0) {
                        System.out.println("forwarding to ["+redirectUrl+"]");
                    }
                    try {
                        pageContext.getRequest().getRequestDispatcher(ru).forward(pageContext.getRequest(), hres);
                    } catch(Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not forward to "+redirectUrl);
                    }
                } else {
                    if(savedRequest.debug>0) {
                        System.out.println("sending redirect to ["+redirectUrl+"]");
                    }
                    try {
                        hres.sendRedirect(ru);
                    } catch(Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not redirect to "+redirectUrl);
                    }
                }

            } else if(forwardUrl==null) {
                // we do not use forwarding
                try {
                    // The length is the exact byte count of the rendered document.
                    hres.setContentLength(buffer.length);
                    ServletOutputStream os = hres.getOutputStream();
                    // Only the encoding "default" writes the raw bytes; otherwise the bytes are
                    // decoded as ISO-8859-1, which maps each byte 0 to 255 to a char with the same
                    // code, and printed.
                    if(getEncoding()!=null && getEncoding().equals("default")) {
                        os.write(buffer);
                    } else {
                        os.print(new String(buffer, "ISO8859_1"));
                    }
                    os.flush();
                    os.close();
                } catch(IOException ioex) {
                } catch(Exception e) {
                    throw new JspException(e);
                }

            } else {
                // redirect to forwardUrl with the id of the saved request
                String gid = "PD4"+System.currentTimeMillis();
                // The key is "PD4" followed by the current time in milliseconds; the receiving
                // page finds the saved request in the session through the CACHED_PARAM value.
                pageContext.setAttribute(gid, savedRequest, PageContext.SESSION_SCOPE);

                String _forwardUrl = forwardUrl;
                // Same absolute-URL rule as for the source URL above.
                if(forwardUrl.startsWith("/") && !forwardUrl.toLowerCase().startsWith("http://")) {
                    String host = pageContext.getRequest().getServerName()+":"+pageContext.getRequest().getServerPort();
                    _forwardUrl="http://"+host+forwardUrl;
                }

                String disposition
                = (savedRequest.inline ? "inline" : "attachment");

                // For example
                // "?pd4cached=PD4<millis>&pd4disposition=attachment&pd4filename=report.pdf";
                // setFileName has already turned spaces into underscores.
                StringBuilder query = new StringBuilder("?");
                query.append(CACHED_PARAM).append('=').append(gid);
                query.append('&');
                query.append(DISPOSITION_PARAM).append('=').append(disposition);
                query.append('&');
                query.append(FILENAME_PARAM).append('=').append(savedRequest.fileName);

                // The query is appended before encoding, so any rewritten session id lands in the
                // full URL.
                String ru = hres.encodeRedirectURL(_forwardUrl+query);

                try {
                    hres.sendRedirect(ru);
                } catch(Exception e) {
                    e.printStackTrace(System.err);
                    throw new JspException("can not redirect to "+_forwardUrl);
                }
            }
        } else {
            hres.setContentLength(savedRequest.bodyText.length());
            try {
                ServletOutputStream os = hres.getOutputStream();
                os.print(savedRequest.bodyText);
            } catch (IOException e) {
            }
        }

        // The response now holds the document or a redirect, so nothing after the tag may be
        // written.
        return SKIP_PAGE;
    }

    /**
     * Prints only when the debug level set through setDebug is above zero.
     */
    private void log(String s) {
        if (savedRequest.debug > 0) {
            System.out.println(s);
        }
    }

    /**
     * Builds a new MELVATRO per call, applies every setting from savedRequest, and returns the whole
     * rendered document in memory. The URL source wins over bodyText.
     */
    public static byte[] render(
            PD4SavedRequest savedRequest,
            ServletContext servletContext,
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse
    ) throws Exception {

        // A new instance per call means no settings carry over between renders except the static
        // legacy header and footer.
        MELVATRO melvatro = new MELVATRO();

        melvatro.useHttpRequest(httpRequest, httpResponse);
        // pass the session id
        melvatro.setSessionID(savedRequest.sessionId);

        // The page format is first tried as the name of a public PageSize field with hyphens
        // turned into underscores; any failure, such as NoSuchFieldException for a name that is
        // not a field, falls through to the width-by-height parse.
        try { // try to use as default page format
            PageSize pageFormat = null;
            String pageFormatName
            = savedRequest.pageFormat.replace('-', '_');
            Field defaultPageSize = PageSize.class.getField(pageFormatName);
            if(defaultPageSize!=null) {
                // The field is static, so the object passed to Field.get is ignored.
                pageFormat = (PageSize)defaultPageSize.get(melvatro);
                if (savedRequest.landscape) pageFormat = pageFormat.rotate();
            }
            melvatro.setPageSize(pageFormat);
        } catch (Exception ef) { // ok, use pf as WxH
            // Fallback format "WxH" in pixels, e.g. "800x1200" gives w=800 and h=1200 and a PX
            // PageSize, rotated for landscape; a zero or negative side, a missing token or
            // non-digits all end in "Invalid page format".
            StringTokenizer st = new StringTokenizer(savedRequest.pageFormat, "x");
            try {
                int w = Integer.parseInt(st.nextToken());
                int h = Integer.parseInt(st.nextToken());
                if(h>=1 && w>=1) {
                    PageSize pageFormat = new PageSize(w, h, Dimensions.Units.PX);
                    if (savedRequest.landscape) pageFormat = pageFormat.rotate();
                    melvatro.setPageSize(pageFormat);
                } else {
                    throw new IOException("nop");
                }
            } catch(Exception e) {
                throw new IOException("Invalid page format: "+savedRequest.pageFormat);
            }
        }

        // set margins defined by user
        if(savedRequest.pageInsets!=null) {
            // Format "top,left,bottom,right,units", e.g. "10,20,10,20,mm" gives PageMargins(20,
            // 10, 20, 10, MM) since the constructor takes left first; units other than mm mean
            // points, and a missing token or a space before a number fails the parse.
            StringTokenizer pageInsets = new StringTokenizer(savedRequest.pageInsets, ",");
            try {
                int pageTop  = Integer.parseInt(pageInsets.nextToken());
                int pageLeft = Integer.parseInt(pageInsets.nextToken());
                int pageBottom  = Integer.parseInt(pageInsets.nextToken());
                int pageRight = Integer.parseInt(pageInsets.nextToken());
                String pageUnits = pageInsets.nextToken();
                if("mm".equalsIgnoreCase(pageUnits))
                    melvatro.setPageMargins(new PageMargins(pageLeft, pageTop, pageRight, pageBottom, Dimensions.Units.MM));
                else
                    melvatro.setPageMargins(new PageMargins(pageLeft, pageTop, pageRight, pageBottom, Dimensions.Units.PT));
            } catch(Exception e) {
                throw new IOException("Invalid page insets (top, left, bottom, right, units): "+savedRequest.pageInsets);
            }
        }

        // Format "columns,gap" with an optional mm or pt suffix: "3,10mm" gives comma=1,
        // columns=3, isMM=true, mc="3,10", gap=10; "2,25" has the last two characters "25",
        // neither unit, so gap=25 in points.
        if(savedRequest.multicolumn!=null) {
            String mc = savedRequest.multicolumn.trim();
            int comma=mc.indexOf(',');
            try {
                // Thrown only to reach the catch below, which reports the expected format.
                if(comma<0) throw new IOException();
                int columns=Integer.parseInt(mc.substring(0, comma));
                String units = mc.substring(mc.length()-2);
                boolean isMM=false;
                if("mm".equalsIgnoreCase(units)) {
                    isMM=true;
                    mc=mc.substring(0, mc.length()-2);
                }
                if("pt".equalsIgnoreCase(units)) {
                    mc=mc.substring(0, mc.length()-2);
                }
                int gap=Integer.parseInt(mc.substring(comma+1));
                melvatro.generateMulticolumn(columns, gap, isMM);
            } catch(Exception e) {
                throw new IOException("Invalid multicolumn definition (columns,gap): "+savedRequest.multicolumn+"\nExample: '3,10mm' or '2,25pt'");
            }
        }

        try {
            // The screen width must be integer text; null or non-numeric input both raise
            // NumberFormatException and become "Invalid screen width".
            melvatro.setHtmlWidth(Integer.parseInt(savedRequest.screenWidth));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid screen width: "+savedRequest.screenWidth);
        }

        if(savedRequest.adjustScreenWidth) melvatro.adjustHtmlWidth(true);

        if(savedRequest.dynamicParams!=null)
            melvatro.setDynamicData(savedRequest.dynamicParams);

        melvatro.setAuthorName(savedRequest.authorName);

        if(savedRequest.debug>0) melvatro.setLogLevel(savedRequest.debug);

        // Headings win when both flags are set, though setOutline keeps them exclusive.
        if(savedRequest.outlineHeadings)
            melvatro.generateBookmarksFromHeadings(true);
        else
            if(savedRequest.outlineAnchors)
                melvatro.generateBookmarksFromAnchors(true);

        melvatro.enableHyperlinks(savedRequest.generateHyperlinks);

        if(savedRequest.outputRange!=null)
            melvatro.outputRange(savedRequest.outputRange);

        if(savedRequest.fitPageVertically) melvatro.fitPageVertically(2);

        melvatro.generateForms(savedRequest.generatePdfForms, null);

        if(savedRequest.permissions!=null)
            melvatro.setPermissions(
                    savedRequest.permissions, savedRequest.permissionsFlags);

        // TTF errors keep only their message in the IOException.
        if(savedRequest.embedTtfFrom!=null) {
            try {
                melvatro.useTTF(savedRequest.embedTtfFrom, savedRequest.embedTtfSubset);
            } catch(Exception ex) {
                throw new IOException(ex.getMessage());
            }
        }

        // "file:." only remains if building the URL from the real path fails; a null real path
        // gives "file:null".
        URL baseURL=null;
        try {
            baseURL = new URL("file:.");
        } catch (MalformedURLException e) {
            e.printStackTrace(System.err);
        }
        try {
            baseURL = new URL("file:"+savedRequest.realPath);
        } catch (MalformedURLException e) {
            e.printStackTrace(System.err);
        }


        // These are static: a value set through a tag instance applies to every render until the
        // next tag starts, whose doStartTag clears them.
        if(legacyHeader!=null)
            melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyHeader, true), true);

        if(legacyFooter!=null)
            melvatro.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyFooter, false), true);

        // The whole document is held in memory before being returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PDF/A overrides any format set by setOutputFormat and also changes the saved request
        // itself; doStartTag already chose application/pdf for it.
        if(savedRequest.pdfa) {
            savedRequest.outputFormat="pdfa";
        }

        if(savedRequest.url!=null) {
            if(savedRequest.debug>0)
                System.err.println("request: "+savedRequest.url);
            if(!savedRequest.url.toLowerCase().startsWith("http://")) {
                melvatro.readHTML(new ByteArrayInputStream(("invalid url: "+savedRequest.url).getBytes("UTF-8")));
            } else {
                melvatro.readHTML(new URL(savedRequest.url));
            }

        } else
            if (savedRequest.encoding == null || savedRequest.encoding.equals("default"))
                melvatro.readHTML(new ByteArrayInputStream(
                        savedRequest.bodyText.getBytes("UTF-8")), baseURL, null);
            else
                melvatro.readHTML(new ByteArrayInputStream(
                        savedRequest.bodyText.getBytes(savedRequest.encoding)), baseURL, null);

        try {
            // The format branches match the content types chosen in doStartTag; a null format
            // writes a default PDF.
            if(savedRequest.outputFormat!=null) {
                if("rtf".equalsIgnoreCase(savedRequest.outputFormat)
                        || "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)) {
                    // The boolean is true only for "rtfwmf".
                    melvatro.writeRTF(baos, "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat));
                } else if("png8".equalsIgnoreCase(savedRequest.outputFormat)
                        || "png24".equalsIgnoreCase(savedRequest.outputFormat)
                        || "tiff".equalsIgnoreCase(savedRequest.outputFormat)
                        || "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)) {
                    // Only the first element of the returned array is written out.
                    byte[][] buffers = melvatro.renderAsImages(savedRequest.outputFormat);
                    baos.write(buffers[0]);
                } else {
                    // Other names, "pdfa" included, go to writePDF unchanged.
                    melvatro.writePDF(baos, savedRequest.outputFormat);
                }
            } else {
                melvatro.writePDF(baos);
            }
        } catch (InvalidParameterException e) {
            // have problem, generate PDF with error message.
            // a MELVATRO instance reads HTML only once, so the message gets a fresh one
            melvatro = new MELVATRO();
            // The replacement instance carries none of the settings above and renders the
            // exception's class name and message as plain text.
            melvatro.readHTML(new ByteArrayInputStream(e.toString().getBytes("UTF-8")));
            try {
                // A failure here is only printed, so the returned array may be empty or partly
                // written.
                melvatro.writePDF(baos);
            } catch (InvalidParameterException finalE) {
                finalE.printStackTrace(System.err);
            } catch (IOException finaiE) {
                finaiE.printStackTrace(System.err);
            }
        }

        return baos.toByteArray();
    }


    public String getHttp() {
        return http;
    }


    public void setHttp(String http) {
        this.http = http;
    }


    /**
     * Anchors are checked first; with neither flag set the answer is "none".
     */
    public String getOutline() {
        if(savedRequest.outlineAnchors) return "anchors";
        if(savedRequest.outlineHeadings) return "headings";
        return "none";
    }

    public String getGenerateHyperlinks() {
        return savedRequest.generateHyperlinks ? "true" : "false";
    }

    /**
     * The debug level as decimal text, e.g. "0" when never set.
     */
    public String getDebug() {
        return ""+savedRequest.debug;
    }

    public String getUseAFM() {
        return savedRequest.useAFM ? "true" : "false";
    }


    public String getPdfa() {
        return savedRequest.pdfa ? "true" : "false";
    }


    public String getInterpolateImages() {
        return savedRequest.interpolateImages ? "true" : "false";
    }


    public String getEncoding() {
        return savedRequest.encoding;
    }

    public String getPageFormat() {
        return savedRequest.pageFormat;
    }

    public String getFileName() {
        return savedRequest.fileName;
    }

    public String getInline() {
        return savedRequest.inline ? "true" : "false";
    }

    public String getPageInsets() {
        return savedRequest.pageInsets;
    }

    public String getPageOrientation() {
        return savedRequest.landscape ? "landscape" : "portrait";
    }

    public String getScreenWidth() {
        return savedRequest.screenWidth;
    }

    public String getUrl() {
        return savedRequest.url;
    }

    public String getFroward() {
        return forwardUrl;
    }

    public String getEnableTableBreaks() {
        return ""+savedRequest.enableTableBreaks;
    }

    public boolean isAdjustScreenWidth() {
        return savedRequest.adjustScreenWidth;
    }

    public void setAdjustScreenWidth(boolean adjustScreenWidth) {
        this.savedRequest.adjustScreenWidth = adjustScreenWidth;
    }

    /**
     * Only a case-insensitive "true" turns this on; null or any other text turns it off, the same
     * rule as the other string boolean setters.
     */
    public void setEnableTableBreaks(String enableTableBreaks) {
        if(enableTableBreaks!=null
                && enableTableBreaks.equalsIgnoreCase("true")) {
            savedRequest.enableTableBreaks=true;
        } else {
            savedRequest.enableTableBreaks=false;
        }
    }

    /**
     * A blank or whitespace-only value becomes null, which turns forwarding off; any other value
     * is stored untrimmed.
     */
    public void setForward(String urlForward) {
        this.forwardUrl = urlForward;
        if(urlForward!=null && urlForward.trim().length()==0) forwardUrl=null;
    }

    public void setUrl(String url) {
        savedRequest.url = url;
    }


    public void setPdfa(String pdfa) {
        if(pdfa!=null && pdfa.equalsIgnoreCase("true")) {
            savedRequest.pdfa=true;
        } else {
            savedRequest.pdfa=false;
        }
    }

    /**
     * Non-numeric or null text throws NumberFormatException, and the cast keeps the low 16 bits,
     * e.g. 70000 becomes 4464.
     */
    public void setDebug(String debug) {
        savedRequest.debug=(short)Integer.parseInt(debug);
    }


    /**
     * Inverse default: only "false" (any case) turns this off, and null or anything else turns it
     * on.
     */
    public void setUseAFM(String useAFM) {
        if(useAFM!=null && useAFM.equalsIgnoreCase("false")) {
            savedRequest.useAFM=false;
        } else {
            savedRequest.useAFM=true;
        }
    }


    /**
     * render calls useTTF only when the source is non-null.
     */
    public void setEmbedTtfFrom(String embedTtfFrom, boolean embedTtfSubset) {
        savedRequest.embedTtfFrom=embedTtfFrom;
        savedRequest.embedTtfSubset=embedTtfSubset;
    }


    public void setGenerateHyperlinks(String generateHyperlinks) {
        if(generateHyperlinks!=null
                && generateHyperlinks.equalsIgnoreCase("true")) {
            savedRequest.generateHyperlinks=true;
        } else {
            savedRequest.generateHyperlinks=false;
        }
    }


    /**
     * Null or an unrecognised value such as "none" leaves both flags as they were; each recognised
     * value clears the other flag.
     */
    public void setOutline(String outline) {
        if(outline==null) return;
        if(outline.equalsIgnoreCase("anchors")) {
            savedRequest.outlineAnchors=true;
            savedRequest.outlineHeadings=false;
        } else if(outline.equalsIgnoreCase("headings")) {
            savedRequest.outlineHeadings=true;
            savedRequest.outlineAnchors=false;
        }
    }

    public void setInterpolateImages(String interpolateImages) {
        if(interpolateImages!=null
                && interpolateImages.equalsIgnoreCase("true")) {
            savedRequest.interpolateImages=true;
        } else {
            savedRequest.interpolateImages=false;
        }
    }

    public void setEncoding(String encoding) {
        savedRequest.encoding = encoding;
    }


    public void setPageFormat(String pageFormat) {
        savedRequest.pageFormat = pageFormat;
    }


    public void setPageInsets(String pageInsets) {
        savedRequest.pageInsets = pageInsets;
    }


    /**
     * Spaces become underscores because the name goes unquoted into the disposition header and the
     * forward query.
     */
    public void setFileName(String fileName) {
        savedRequest.fileName = fileName==null ? null : fileName.replace(' ','_');
    }


    public void setInline(String inline) {
        if(inline!=null && inline.equalsIgnoreCase("true")) {
            savedRequest.inline=true;
        } else {
            savedRequest.inline=false;
        }
    }


    /**
     * Only "landscape" (any case) rotates the page in render; null or anything else means
     * portrait.
     */
    public void setPageOrientation(String orientation) {
        if(orientation!=null && orientation.equalsIgnoreCase("landscape")) {
            savedRequest.landscape=true;
        } else {
            savedRequest.landscape=false;
        }
    }


    public void setScreenWidth(String screenWidth) {
        savedRequest.screenWidth = screenWidth;
    }

    public String getAuthorName() {
        return savedRequest.authorName;
    }

    public void setAuthorName(String authorName) {
        savedRequest.authorName = authorName;
    }

    public String getGeneratePdfForms() {
        return ""+savedRequest.generatePdfForms;
    }


    public void setGeneratePdfForms(String generatePdfForms) {
        if(generatePdfForms!=null
                && generatePdfForms.equalsIgnoreCase("true")) {
            savedRequest.generatePdfForms=true;
        } else {
            savedRequest.generatePdfForms=false;
        }
    }

    /**
     * render applies both values only when the permissions string is non-null.
     */
    public void setPermissions(String permissions, int permissionsFlags) {
        savedRequest.permissions=permissions;
        savedRequest.permissionsFlags=permissionsFlags;
    }

    /**
     * Passed to setDynamicData in render only when non-null.
     */
    public void setDynamicParams(Map dynamicParams) {
        savedRequest.dynamicParams = dynamicParams;
    }


    public String getEnable() {
        return ""+enable;
    }


    /**
     * Null or any text other than "true" disables the tag.
     */
    public void setEnable(String enable) {
        this.enable = "true".equalsIgnoreCase(enable);
    }


    public boolean isFitPageVertically() {
        return savedRequest.fitPageVertically;
    }


    public void setFitPageVertically(boolean fitPageVertically) {
        this.savedRequest.fitPageVertically = fitPageVertically;
    }


    public boolean isProtectPhysicalUnitDimensions() {
        return savedRequest.protectPhysicalUnitDimensions;
    }


    public void setProtectPhysicalUnitDimensions(
            boolean protectPhysicalUnitDimensions
    ) {
        this.savedRequest.protectPhysicalUnitDimensions = protectPhysicalUnitDimensions;
    }


    public String getMulticolumn() {
        return savedRequest.multicolumn;
    }


    public void setMulticolumn(String multicolumn) {
        this.savedRequest.multicolumn = multicolumn;
    }


    public String getOutputRange() {
        return savedRequest.outputRange;
    }

    public void setOutputRange(String pageRange) {
        this.savedRequest.outputRange = pageRange;
    }

    public String getOutputFormat() {
        return savedRequest.outputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        this.savedRequest.outputFormat = outputFormat;
    }

    /**
     * Prepares file output for doEndTag: picks or creates the output file in fileLocation and
     * derives redirectUrl; it must run after doStartTag, which clears these fields.
     */
    public void setSaveFile(
            String fileLocation,
            String ctxPath,
            String fileSuffix,
            String redirectPath,
            String redirectMode,
            boolean verbose
    ) throws JspException {
        // Stored even when no redirect is set up, in which case it has no effect.
        dispatchMode=redirectMode;

        // mkdir creates only the last directory, so a missing parent makes this fail with a
        // JspException.
        File outputDir = new File(fileLocation);
        if(outputDir.exists()) {
            if(verbose)
                System.out.println("directory ["+fileLocation+"] exists");
        } else {
            if(verbose)
                System.out.println("directory ["+fileLocation+"] does not exist, creating...");
            if(!outputDir.mkdir()) {
                throw new JspException("can not open or create: ["+fileLocation+"]");
            }
        }
        try {
            // A usable name is taken as the file name inside the directory, e.g. "report.pdf"
            // gives fileLocation/report.pdf.
            if(fileSuffix!=null && fileSuffix.length()>0 && !fileSuffix.equals(".") && !fileSuffix.equals("..")) {
                outputFile = new File(outputDir, fileSuffix);
            }
            // An existing file is not overwritten; a temporary file with a name derived from
            // fileSuffix is created instead.
            if(outputFile != null &&  outputFile.exists()) {
                if(verbose) {
                    System.out.println("["+outputFile.getPath()
                            +"] exists; adding random number to the name...");
                }

                if(fileSuffix==null) fileSuffix="pd4";

                // "report.pdf" gives nameOnly "report" and extension ".pdf"; a name without a dot
                // keeps ".pdf", and "ab" is padded to "ab_" because createTempFile rejects
                // prefixes shorter than three characters.
                StringTokenizer pdfName = new StringTokenizer(fileSuffix, ".");
                String nameOnly = pdfName.nextToken();
                String extensionOnly = ".pdf";
                if(pdfName.hasMoreTokens()) extensionOnly="."+pdfName.nextToken();

                // createTempFile inserts random digits between prefix and suffix and creates the
                // empty file on disk.
                outputFile = File.createTempFile(
                        nameOnly+"___".substring(0, Math.max(0,3-nameOnly.length())),
                        extensionOnly,
                        outputDir);
            }

            // With no usable name the file is "pd4" plus random digits plus ".pdf".
            if(outputFile==null) outputFile=File.createTempFile("pd4", ".pdf", outputDir);

            if(verbose)
                System.out.println("["+outputFile.getPath()+"] created.");

        } catch(IOException ioex) {
            throw new JspException("can not create: ["+fileLocation+"/"+fileSuffix+"]");
        }

        // Null, empty or "disabled" (any case) leaves redirectUrl null, so doEndTag streams the
        // document instead.
        if(null!=redirectPath && redirectPath.length()>0
                && !redirectPath.toLowerCase().equals("disabled")) {
            if(redirectPath.toLowerCase().equals("pdf")) {
                // "pdf" points at the saved file under the context path, e.g.
                // "/app/report123.pdf".
                redirectUrl = ctxPath+"/"+outputFile.getName();
            } else {
                // Any other path gets the file name as a query parameter, e.g. "/show.jsp" gives
                // "/show.jsp?filename=report123.pdf" and "/show.jsp?a=1" gives
                // "/show.jsp?a=1&filename=report123.pdf".
                redirectUrl = redirectPath
                + (redirectPath.indexOf("?")>=0 ? "&" : "?")
                        + "filename="+outputFile.getName();
            }
        }
        if(verbose)
            System.out.println("set redirect to ["+redirectUrl+"].");
    }


    /**
     * This assigns a static field, shared by all instances, which doStartTag clears.
     */
    public void setLegacyHeader(PD4PageMark legacyHeader) {
        MELVATROTransformerTag.legacyHeader = legacyHeader;
    }


    /**
     * Like the header, the footer is static: whatever is set applies to every render until the
     * next doStartTag of any instance clears it.
     */
    public void setLegacyFooter(PD4PageMark legacyFooter) {
        MELVATROTransformerTag.legacyFooter = legacyFooter;
    }

}
