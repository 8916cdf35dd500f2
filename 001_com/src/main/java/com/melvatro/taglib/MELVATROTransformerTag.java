/*
 * Renders the buffered body of a JSP page, or a page fetched from a URL, with a MELVATRO renderer
 * into PDF, RTF, PNG or TIFF bytes. doStartTag resets the response, sets the content type and
 * download headers, and publishes the tag in request scope; the body is buffered, and attribute
 * setters fill a shared savedRequest object. doEndTag then collects the body, resolves the URL and
 * calls the static render method. The resulting bytes are saved to a file, written to the
 * response, followed by a redirect or forward, or skipped in favour of caching savedRequest in the
 * session and redirecting to a forward URL. The static legacyHeader and legacyFooter are cleared
 * by each doStartTag, so they must be set after it to reach render.
 */
package com.melvatro.taglib;

import com.melvatro.Dimensions;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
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
 * <code>MELVATROTransformerTag</code> is a JSP body tag that renders its body
 * content (or a given URL) with MELVATRO into PDF, RTF or image output.
 */

public class MELVATROTransformerTag extends BodyTagSupport{
	private static final long serialVersionUID = -2959199397920243777L;

	/**
	 * Carries every rendering option plus the body text, session id and base path. render reads
	 * it, and in forward mode it is stored in the session; release replaces it with a fresh
	 * instance.
	 */
	private PD4SavedRequest savedRequest;
	/**
	 * When non-null, doStartTag sets no content headers and doEndTag redirects to this URL with a
	 * session cache key instead of writing bytes. setForward stores blank values as null.
	 */
	private String forwardUrl;
	/**
	 * When false, doStartTag passes the body straight through (EVAL_BODY_INCLUDE) and doEndTag
	 * returns SKIP_PAGE at once, so nothing is rendered.
	 */
	private boolean enabled;
	/**
	 * The value "noheader" in any case stops doStartTag from setting the content type and the
	 * disposition and cache headers.
	 */
	public   String http;
	
	/**
	 * Set only by setSaveFile; when non-null, doEndTag also writes the rendered bytes to this
	 * file.
	 */
	private File 	saveFile;
	/**
	 * Target for a redirect or forward after rendering, built in setSaveFile; a non-null value
	 * makes doEndTag skip writing bytes to the response.
	 */
	private String  redirectUrl;
	/**
	 * The value "forward" (any case) makes doEndTag dispatch to redirectUrl on the server instead
	 * of sending a client redirect.
	 */
	private String  forwardMode;
	
	public boolean string = false;

    /**
     * Tags start enabled and with default options from a new savedRequest.
     */
    public MELVATROTransformerTag() {
        super();
        
        savedRequest = new PD4SavedRequest();
        forwardUrl = null;
        enabled = true;
    }

    /**
     * Resets the per-use state and options; enabled, http and the static legacy marks keep their
     * values.
     */
    public void release() {
        super.release();
        saveFile = null;
        forwardMode = null;
        redirectUrl = null;
        forwardUrl = null;
        savedRequest = new PD4SavedRequest();
    }

    /**
     * Clears the file, redirect and legacy header/footer state from any earlier use, so a save
     * file or header must be set again during this tag's body.
     */
    public int doStartTag() throws JspException {
        super.doStartTag();
        saveFile = null;
        forwardMode = null;
        redirectUrl = null;
        legacyHeader = null;
        legacyFooter = null;

        if (enabled) {
	        ServletResponse response = pageContext.getResponse();
	        // Discards anything already buffered, so the document bytes are not preceded by page
	        // text; the servlet API refuses this once the response is committed.
	        response.reset();
	        if (forwardUrl == null && !"noheader".equalsIgnoreCase(http)) {
                // Matching ignores case, e.g. "PNG24" gives image/png; null, "pdfa" or any
                // unlisted format falls through to application/pdf.
                if ("rtf".equalsIgnoreCase(savedRequest.outputFormat) || 
                        "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat) ) {
                    response.setContentType("application/rtf");
                } else if ("png8".equalsIgnoreCase(savedRequest.outputFormat) || 
                        "png24".equalsIgnoreCase(savedRequest.outputFormat) ) {
                    response.setContentType("image/png");
                } else if ("tiff".equalsIgnoreCase(savedRequest.outputFormat) || 
                        "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat) ) {
                    response.setContentType("image/tiff");
                } else {
                    response.setContentType("application/pdf");
                }
	            if (response instanceof HttpServletResponse) {
	                // With inline true and fileName "report.pdf" this yields "inline;
	                // filename=report.pdf".
	                String disposition = (savedRequest.inline? "inline": "attachment") + 
	                	"; filename=" + savedRequest.fileName ; 
	                ((HttpServletResponse)response). setHeader("Content-disposition", disposition);
	                ((HttpServletResponse)response). setHeader("Pragma", "cache");
	                ((HttpServletResponse)response). setHeader("Expires", "0");
	                ((HttpServletResponse)response). setHeader("Cache-control", "private");
	            }
            }
	        // Stores the tag under a request-scope attribute so other code in the request can look
	        // it up and call its setters.
	        pageContext.setAttribute("melvatro.transformer.tag", this, PageContext.REQUEST_SCOPE);

	        // Buffering turns the body into BodyContent that doEndTag reads as HTML instead of
	        // sending it to the client.
	        return EVAL_BODY_BUFFERED;
		}
		return EVAL_BODY_INCLUDE;
    }


    public int doEndTag() throws JspException {

    	if (!enabled) return SKIP_PAGE; 
    	
        // The session id goes to the renderer through setSessionID in render.
        if (pageContext.getSession() != null) {
            savedRequest.sessionId = pageContext.getSession().getId();
        }
        BodyContent bodyContent = getBodyContent();
        if (bodyContent != null) {
            savedRequest.content = bodyContent.getString();
        } else {
            // An absent body becomes an empty string, so render's getBytes call never sees null
            // content.
            savedRequest.content = "";
            log("empty body");
        }

        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

        if (enabled) {
	        if (response instanceof HttpServletResponse) {
	            // Set again here so an inline flag or fileName changed while the body ran is the
	            // one sent.
	            String disposition = (savedRequest.inline? "inline": "attachment") + 
	            	"; filename=" + savedRequest.fileName ;
	            ((HttpServletResponse)response). setHeader("Content-disposition", disposition);
	        }
	
	        // Filesystem path of the current servlet; render turns it into the file: base URL for
	        // relative resources in the body content.
	        savedRequest.realPath = pageContext.getServletContext().getRealPath(
	            ((HttpServletRequest)pageContext.getRequest()).getServletPath());
	        if (savedRequest.url != null) {
	            // resolve a server-relative URL against this server
	            if (savedRequest.url.startsWith("/") && (!savedRequest.url.toLowerCase().startsWith("http://"))) {
	                String domain =	((HttpServletRequest)pageContext.getRequest()).getServerName() + ":" +
	                		((HttpServletRequest)pageContext.getRequest()).getServerPort();
	                savedRequest.url = "http://" + domain + savedRequest.url; 
	            }
	            
	            String sessid = (String) pageContext.getRequest().getParameter("pd4session");
	            if (null != sessid) {
	                int qm = savedRequest.url.indexOf("?");
	                if (qm >= 0) {
	                    savedRequest.url = 
	                        savedRequest.url.substring(0, qm) +
	                        ";jsessionid=" + sessid + 
	                        savedRequest.url.substring(qm);
	                } else {
	                    savedRequest.url += ";jsessionid=" + sessid;    
	                }
	            }
	        }
	
	        byte[] sbytes = null;
	
	        try {
	            // Any failure in render is wrapped in a JspException, so no output, file or
	            // redirect follows.
	            sbytes = render(savedRequest, pageContext.getServletContext(), request, response);
	        } catch (Exception e) {
	            throw new JspException(e); 
	        }
	
	        // The file copy is extra; the response is still handled by the branches below.
	        if (saveFile != null) {
	            try {
	                FileOutputStream fos = new FileOutputStream(saveFile);	
	                fos.write(sbytes);	
	                fos.close();	
	            } catch (Exception ioe) {	
	            	throw new JspException(ioe); 
	            }
	        }
	        // A save-file redirect takes priority over both direct output and forward mode, and
	        // the rendered bytes are not sent to this client.
	        if (redirectUrl != null) {
	            String encodedUrl = response.encodeRedirectURL(redirectUrl);
	            if (forwardMode != null && "forward".equalsIgnoreCase(forwardMode)) {
                    if (savedRequest.debug > 0) 
	                    System.out.println("forwarding to [" + redirectUrl + "]");
                    try {
                        pageContext.getRequest().
                            getRequestDispatcher(encodedUrl).forward(pageContext.getRequest(), response);
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not forward to " + redirectUrl);
                    }
	            } else {
                    if (savedRequest.debug > 0) 
	                    System.out.println("sending redirect to [" + redirectUrl + "]");
                    try {
                        response.sendRedirect(encodedUrl);
                    } catch (Exception e) {
                        e.printStackTrace(System.err);
                        throw new JspException("can not redirect to " + redirectUrl);
                    }
	            }
	            return SKIP_PAGE;
	        }
	        if (forwardUrl == null) {
	            try {
	                // The length is the byte count of the rendered document, not of the body text.
	                response.setContentLength(sbytes.length);
	                ServletOutputStream out = response.getOutputStream();
	                // Outside the "default" encoding, the bytes pass through an ISO-8859-1 string,
	                // which maps each byte to one character in 0-255 that print writes back as
	                // that same byte.
	                if (getEncoding() != null && getEncoding().equals("default"))
	                    out.write(sbytes);
	                else 
	                    out.print(new String(sbytes, "ISO8859_1"));
	                out.flush();
	                out.close();
	            } catch (IOException ioe) {
	                // ignored
	            } catch (Exception pde) {
	                throw new JspException(pde);
	            }
	        } else { // cache the request in the session and redirect to the forward URL
	            // The key is "PD4" followed by the current time in milliseconds; the whole
	            // savedRequest, not the rendered bytes, is stored in the session under it.
	            String cacheKey = "PD4" + System.currentTimeMillis();
	            pageContext.setAttribute(cacheKey, savedRequest, PageContext.SESSION_SCOPE);
	            String target = forwardUrl;
	            // Server-relative targets get this server's host and port, as with
	            // savedRequest.url above.
	            if (forwardUrl.startsWith("/") && (!forwardUrl.toLowerCase().startsWith("http://"))) {
                    String domain =	((HttpServletRequest)pageContext.getRequest()).getServerName() + ":" +
                    		((HttpServletRequest)pageContext.getRequest()).getServerPort();
                    target =  "http://" + domain + forwardUrl; 
                }
	            String disposition = savedRequest.inline? "inline": "attachment";
	            StringBuilder sessurl = new StringBuilder("");
	            sessurl.append('?')
	            	.append(cachedParam)
	            	.append('=')
	            	.append(cacheKey);
	            sessurl.append('&')
	            	.append(dispositionParam)
	            	.append('=')
	            	.append(disposition);
	            sessurl.append('&')
            		.append(filenameParam)
            		.append('=')
            		.append(savedRequest.fileName);
	            String encodedTarget = response.encodeRedirectURL(target + sessurl);
	            try {
	                response.sendRedirect(encodedTarget);
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                    throw new JspException("can not redirect to " + target);
                }
	        }
        } else {
            response.setContentLength(savedRequest.content.length());
            try {
                response.getOutputStream().print(savedRequest.content);
            } catch (IOException ioe) { 
                // ignored
            }
        }
        return SKIP_PAGE;
    }

    /**
     * Prints only when the debug level is above zero.
     */
    private void log(String mess) {
        if (savedRequest.debug > 0) {
            System.out.println(mess);
        }
    }


    /**
     * Builds a fresh renderer, applies the options in savedRequest in order, reads the HTML from
     * the URL or the content, and returns the whole document as a byte array. Bad page format,
     * insets, multicolumn, screen width or font settings end in an IOException before any HTML is
     * read.
     */
    public static byte[] render(PD4SavedRequest savedRequest,
                                  ServletContext servletContext,
                                  HttpServletRequest httpRequest,
                                  HttpServletResponse response) throws Exception {

        MELVATRO pd4 = new MELVATRO();
        
        // use the servlet request/response so that http requests carry cookies
        pd4.useHttpRequest(httpRequest, response);
        
        pd4.setSessionID(savedRequest.sessionId);

        try {
            Field field = null;
            PageSize ps = null;
            // The format names a public static PageSize field, with dashes turned into
            // underscores, so "X-Y" looks up field X_Y; landscape rotates the found size.
            String pageFormat =  savedRequest.pageFormat.replace('-','_');
            field = PageSize.class.getField(pageFormat);
            if (field != null) {
                ps = (PageSize) field.get(pd4);
                if (savedRequest.landscape) {
                    ps = ps.rotate();
                }
            } 
            pd4.setPageSize(ps);
        } catch (Exception nse) {
            // fall back to a "WIDTHxHEIGHT" page format
        	StringTokenizer sz = new StringTokenizer(savedRequest.pageFormat, "x");
            try {
	            int w = Integer.parseInt(sz.nextToken());
	            int h = Integer.parseInt(sz.nextToken());
	            if (h < 1 || w < 1) throw new IOException("nop");
	            PageSize ps = new PageSize(w, h, Dimensions.Units.PX);
                if (savedRequest.landscape) ps = ps.rotate();
                pd4.setPageSize(ps);
            } catch (Exception bad) {
                throw new IOException("Invalid page format: " + savedRequest.pageFormat);
            }
        }
        
        if (savedRequest.pageInsets != null) {
        	// Needs five tokens in top,left,bottom,right,units order, e.g. "10,20,10,20,mm"; a
        	// missing fifth token fails too. Units other than "mm" mean points, and PageMargins
        	// takes left, top, right, bottom.
        	StringTokenizer sz = new StringTokenizer(savedRequest.pageInsets, ",");
            try {
            	int t = Integer.parseInt(sz.nextToken());
            	int l = Integer.parseInt(sz.nextToken());
            	int b = Integer.parseInt(sz.nextToken());
            	int r = Integer.parseInt(sz.nextToken());
                if ("mm".equalsIgnoreCase(sz.nextToken()))
                	pd4.setPageMargins(new PageMargins(l, t, r, b, Dimensions.Units.MM));
                else
                	pd4.setPageMargins(new PageMargins(l, t, r, b, Dimensions.Units.PT));
            } catch (Exception bad) {
            	throw new IOException("Invalid page insets (top, left, bottom, right, units): " +
                        savedRequest.pageInsets);
            }
        }
        
    	if (savedRequest.multicolumn != null) {
            // e.g. "3,10mm": comma at 1, nc=3, suffix "mm" stripped to "3,10", space=10, mm=true.
            // "2,25pt" gives nc=2, space=25, mm=false. A value without a comma is rejected.
            String multicolumn = savedRequest.multicolumn.trim();
    		int i = multicolumn.indexOf(',');
            try {
                if (i < 0) throw new IOException();
        		int nc = Integer.parseInt(multicolumn.substring(0, i));
        		String units = multicolumn.substring(multicolumn.length() - 2);
                boolean mm = false;
        		if ("mm".equalsIgnoreCase(units)) {
        			mm = true;
        			multicolumn = multicolumn.substring(0, multicolumn.length() - 2);
        		}
                if ("pt".equalsIgnoreCase(units))   
                    multicolumn = multicolumn.substring(0, multicolumn.length() - 2);
        		int space = Integer.parseInt(multicolumn.substring(i + 1));
                pd4.generateMulticolumn(nc, space, mm);
            } catch (Exception bad) {
                throw new IOException("Invalid multicolumn definition (columns,gap): " + savedRequest.multicolumn + "\nExample: '3,10mm' or '2,25pt'");
            }
    	}
        
        try {
            // screenWidth must be an integer string; null or non-numeric text becomes "Invalid
            // screen width".
            pd4.setHtmlWidth(Integer.parseInt(savedRequest.screenWidth));
        } catch (NumberFormatException nfe) {
            throw new IOException("Invalid screen width: " + savedRequest.screenWidth);
        }
        if (savedRequest.adjustScreenWidth) pd4.adjustHtmlWidth(true);
        if (savedRequest.dynamicData != null) {
            pd4.setDynamicData(savedRequest.dynamicData);
        }
        
        pd4.setAuthorName(savedRequest.authorName);
        
		if (savedRequest.debug > 0) {
			pd4.setLogLevel(savedRequest.debug);
		}
		
		// Headings win if both flags are set; setOutline keeps them exclusive.
		if (savedRequest.headings) {
	    	pd4.generateBookmarksFromHeadings(true);
	    } else if (savedRequest.anchors) {
	    	pd4.generateBookmarksFromAnchors(true);
	    }
    	pd4.enableHyperlinks(savedRequest.generateHyperlinks);
	    
	    if (savedRequest.outputRange != null) pd4.outputRange(savedRequest.outputRange);
        if (savedRequest.fitPageVertically) pd4.fitPageVertically(2);
	    // Form generation is always set explicitly, true or false.
	    pd4.generateForms(savedRequest.generatePdfForms, null);
        
        if (savedRequest.permissions != null) {
            pd4.setPermissions(savedRequest.permissions, savedRequest.permissionBits);
        }
        if (savedRequest.ttfPath != null) {
            try {
                pd4.useTTF(savedRequest.ttfPath, savedRequest.embedTtf);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
 
        // Starts as "file:." and is replaced by the servlet's real path when that forms a valid
        // URL; it is used only when reading the body content.
        URL base = null;
        try {
            base = new URL("file:.");
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        }
        try {
            base = new URL("file:" + savedRequest.realPath);
        } catch (MalformedURLException ex) {
            ex.printStackTrace(System.err);
        }
        
        // The second argument is true for the header and false for the footer; both are injected
        // before the HTML is read.
        if (legacyHeader != null) {
        	pd4.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyHeader, true), true);
        }
        if (legacyFooter != null) {
        	pd4.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyFooter, false), true);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The pdfa flag overrides any chosen format and changes savedRequest itself, so writePDF
        // below receives "pdfa".
        if (savedRequest.pdfa) {
            savedRequest.outputFormat = "pdfa";
        }
        
        if (savedRequest.url != null) {
        	if (savedRequest.debug > 0) {
				System.err.println("request: " + savedRequest.url);
			}
        	if (!savedRequest.url.toLowerCase().startsWith("http://")) {
    			pd4.readHTML(new ByteArrayInputStream(
    					("invalid url: " + savedRequest.url).getBytes("UTF-8")));
        	} else pd4.readHTML(new URL(savedRequest.url));
        } else {
            // Body text is encoded as UTF-8 unless another encoding is named; an unknown encoding
            // name throws out of render.
            if (savedRequest.encoding == null || savedRequest.encoding.equals("default")) {
                pd4.readHTML(new ByteArrayInputStream(savedRequest.content.getBytes("UTF-8")), base, null);
            } else {
                pd4.readHTML(new ByteArrayInputStream(savedRequest.content.getBytes(savedRequest.encoding)), base, null);
            }
        }
        try {
            if (savedRequest.outputFormat != null) {
                if ("rtf".equalsIgnoreCase(savedRequest.outputFormat) || 
                        "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat) ) { 
                    // "rtfwmf" passes true to writeRTF, plain "rtf" false.
                    pd4.writeRTF(baos, "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)); 
                } else if ("png8".equalsIgnoreCase(savedRequest.outputFormat) || 
                        "png24".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "tiff".equalsIgnoreCase(savedRequest.outputFormat) ||
                        "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat) ) { 
                    // Only the first image in the array from renderAsImages is returned.
                    baos.write(pd4.renderAsImages(savedRequest.outputFormat)[0]); 
                } else {
                    pd4.writePDF(baos, savedRequest.outputFormat);  
                }
            } else {
                pd4.writePDF(baos);
            }
        } catch (InvalidParameterException ipe) {
            // An InvalidParameterException while writing is rendered as a plain PDF page holding
            // its text with default settings; failures of that second write are only printed.
            pd4 = new MELVATRO();
            pd4.readHTML(new ByteArrayInputStream(ipe.toString().getBytes("UTF-8")));
            try {
                pd4.writePDF(baos);
            } catch (InvalidParameterException ipe2) {
                ipe2.printStackTrace(System.err);
            } catch (IOException ioe) {
                ioe.printStackTrace(System.err);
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
     * Reports the flags set by setOutline; "none" when neither is set.
     */
    public String getOutline() {
        if (savedRequest.anchors) {
            return "anchors";
        } else if (savedRequest.headings) {
            return "headings";
        } else return "none";
    }
    
    public String getGenerateHyperlinks() {
        return savedRequest.generateHyperlinks? "true": "false";
    }
    
    public String getDebug() {
    	return "" + savedRequest.debug;
    }
    
	public String getUseAFM() {
		return savedRequest.useAFM? "true"  : "false";
	}
	
	public String getPdfa() {
		return savedRequest.pdfa? "true"  : "false";
	}
	
	public String getInterpolateImages() {
		return savedRequest.interpolateImages? "true"  : "false";
	} 
	
	/**
	 * The map is passed to the renderer with setDynamicData in render.
	 */
	public void setDynamicParams(Map params) {
		savedRequest.dynamicData = params;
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
		return savedRequest.inline? "true":"false";
	}	

    public String getPageInsets() {
        return savedRequest.pageInsets;
    }

    public String getPageOrientation() {
        return savedRequest.landscape? "landscape" : "portrait";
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
	    return "" + savedRequest.enableTableBreaks;
	}

	public boolean isAdjustScreenWidth() {
		return savedRequest.adjustScreenWidth;
	}

	public void setAdjustScreenWidth(boolean adjustScreenWidth) {
		savedRequest.adjustScreenWidth = adjustScreenWidth;
	}

    /**
     * Only "true" in any case enables; null or any other text disables. The other string flag
     * setters below follow the same rule.
     */
    public void setEnableTableBreaks(String flag) {
        if (flag != null && flag.equalsIgnoreCase("true")) {
            savedRequest.enableTableBreaks = true;
        } else savedRequest.enableTableBreaks = false;

    }

	public void setForward(String forwardTo) {
		this.forwardUrl = forwardTo;
		// Whitespace-only values count as no forward, which keeps direct output.
		if (forwardUrl != null && forwardUrl.trim().length() == 0) forwardUrl = null; 
	}

	public void setUrl(String url) {
		savedRequest.url = url;
	}
	
    public void setPdfa(String pdfa) {
        if (pdfa != null && pdfa.equalsIgnoreCase("true")) {
            savedRequest.pdfa = true;
        } else savedRequest.pdfa = false;
    }
    
    public void setDebug(String debug) {
    	// Null or non-numeric input throws NumberFormatException; the cast keeps the low 16 bits,
    	// so 70000 becomes 4464.
    	savedRequest.debug = (short) Integer.parseInt(debug);
    }
    
	public void setUseAFM(String useAFM) {
		// Inverse of the other flags: only "false" disables, so null or any other text enables.
		if (useAFM != null && useAFM.equalsIgnoreCase("false")) {
			savedRequest.useAFM = false;
		} else savedRequest.useAFM = true;
	}

    public void setEmbedTtfFrom(String path, boolean embed) {
        savedRequest.ttfPath = path;
        savedRequest.embedTtf = embed;
    }
    
    public void setGenerateHyperlinks(String genLinks) {
        if (genLinks != null && genLinks.equalsIgnoreCase("true")) {
            savedRequest.generateHyperlinks = true;
        } else savedRequest.generateHyperlinks = false;
    }
    
    public void setOutline(String outline) {
        // Null or unknown values, "none" included, leave both flags as they were.
        if (outline == null) {
        	
        } else if (outline.equalsIgnoreCase("anchors")) {
            savedRequest.anchors = true;
            savedRequest.headings = false;
        } else if (outline.equalsIgnoreCase("headings")) {
            savedRequest.headings = true;
            savedRequest.anchors = false;
        } 
    }
    
    public void setInterpolateImages(String interpolateImages) {
        if (interpolateImages != null && 
                interpolateImages.equalsIgnoreCase("true")) {
            savedRequest.interpolateImages = true;
        } else savedRequest.interpolateImages = false;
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

	public void setFileName(String fileName) {
	    // Spaces become underscores, e.g. "my report.pdf" gives "my_report.pdf", so the name stays
	    // one token in the disposition header.
	    if (fileName != null) fileName = fileName.replace(' ', '_');
        savedRequest.fileName = fileName;
	}

	public void setInline(String inline) {
		if (inline != null && inline.equalsIgnoreCase("true")) {
            savedRequest.inline = true;
		} else savedRequest.inline = false;
	}	

	public void setPageOrientation(String orientation) {
        if (orientation != null && orientation.equalsIgnoreCase("landscape")) {
            savedRequest.landscape = true;
        } else savedRequest.landscape = false;
	}
    
	public void setScreenWidth(String width) {
        savedRequest.screenWidth = width;
	}

	public String getAuthorName() {
		return savedRequest.authorName;
	}

    public void setAuthorName(String author) {
        savedRequest.authorName = author;
    }

    public String getGeneratePdfForms() {
        return "" + savedRequest.generatePdfForms; 
    }
    
    public void setGeneratePdfForms(String flag) {
        if (flag != null && flag.equalsIgnoreCase("true")) {
            savedRequest.generatePdfForms = true;
        } else savedRequest.generatePdfForms = false;
    }

    public void setPermissions(String p, int b) {
        savedRequest.permissions = p;
        savedRequest.permissionBits = b;
    }
    
    public String getEnable() {
        return "" + enabled;
    }
    
    public void setEnable(String b) {
    	// Only "true" in any case enables; null or anything else disables rendering for this tag.
    	enabled = "true".equalsIgnoreCase(b);
    }

	public boolean isFitPageVertically() {
		return savedRequest.fitPageVertically;
	}

	public void setFitPageVertically(boolean fitPageVertically) {
		savedRequest.fitPageVertically = fitPageVertically;
	}

	public boolean isProtectPhysicalUnitDimensions() {
		return savedRequest.protectPhysicalUnitDimensions;
	}

	public void setProtectPhysicalUnitDimensions(boolean protect) {
        savedRequest.protectPhysicalUnitDimensions = protect;
	}

	public String getMulticolumn() {
    	return savedRequest.multicolumn;
    }

    public void setMulticolumn(String multicolumn) {
    	savedRequest.multicolumn = multicolumn;
    }

	public String getOutputRange() {
		return savedRequest.outputRange;
	}

	public void setOutputRange(String s) {
        savedRequest.outputRange = s;
	}

	public String getOutputFormat() {
	    return savedRequest.outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
	    this.savedRequest.outputFormat = outputFormat;
	}

    /**
     * Prepares saving the rendered document: creates the single-level directory repo if missing,
     * picks a file that does not yet exist, and builds redirectUrl from redirect. Must run after
     * doStartTag, which clears saveFile and redirectUrl.
     */
    public void setSaveFile(String repo, 
                            String initialURL, String fileName,
                            String redirect, String forward,
                            boolean show) throws JspException{
        this.forwardMode = forward;
        File f = new File(repo);
        if (f.exists()) {
            if (show) System.out.println("directory [" + repo + "] exists");
        } else {
            if (show) System.out.println("directory [" + repo + "] does not exist, creating...");
            if (!f.mkdir()) throw new JspException("can not open or create: [" + repo + "]");
        }
        try {
            // Empty, "." and ".." names are ignored, leaving a temporary "pd4" name with a .pdf
            // suffix.
            if (fileName != null && fileName.length() > 0 && !fileName.equals(".") && !fileName.equals("..")) {
                saveFile = new File(f, fileName);
            }
            if (saveFile != null && saveFile.exists()) {
                if (show) System.out.println("[" + saveFile.getPath() + "] exists; adding random number to the name...");
                if (fileName == null) fileName = "pd4";
                // Only the first two dot-separated parts count, e.g. "x.tar.gz" gives base "x" and
                // ext ".tar"; a name without a dot gets ".pdf".
                StringTokenizer st = new StringTokenizer(fileName, ".");
                String base = st.nextToken();
                String ext = ".pdf";
                if (st.hasMoreTokens()) ext = "." + st.nextToken(); 
                // createTempFile needs a prefix of at least three characters, so short bases are
                // padded with underscores, e.g. "a" becomes "a__".
                saveFile = File.createTempFile(base + ("___".substring(0, Math.max(0, 3 - base.length()))), ext, f);
            }
            if (saveFile == null) saveFile = File.createTempFile("pd4",".pdf", f);
            if (show) System.out.println("[" + saveFile.getPath() + "] created.");
        } catch (IOException ioe) {        	
            throw new JspException("can not create: [" + repo + "/" + fileName + "]");
        }
        if (redirect != null && redirect.length() > 0 ) {
            // "disabled" leaves redirectUrl null; "pdf" points at the saved file under initialURL,
            // e.g. "/out/pd4123.pdf"; anything else gets a filename parameter, e.g.
            // "/done.jsp?id=5" becomes "/done.jsp?id=5&filename=pd4123.pdf".
            if (redirect.toLowerCase().equals("disabled") ) {
            } else if (redirect.toLowerCase().equals("pdf") ) {
                this.redirectUrl = initialURL + "/" + saveFile.getName(); 
            } else {
                this.redirectUrl = redirect + (redirect.indexOf("?") >= 0? "&": "?") + "filename=" + saveFile.getName(); 
            }
        }
        if (show) System.out.println("set redirect to [" + this.redirectUrl + "].");
    }

	/**
	 * Static fields, so one value is shared by every instance of this tag; doStartTag clears them
	 * and render reads them.
	 */
	public static PD4PageMark legacyHeader;
	public static PD4PageMark legacyFooter;
	
    public void setLegacyHeader(PD4PageMark legacyHeader) {
    	MELVATROTransformerTag.legacyHeader = legacyHeader;
    }
    
    public void setLegacyFooter(PD4PageMark legacyFooter) {
    	MELVATROTransformerTag.legacyFooter = legacyFooter;
    }
    
    /**
     * Query parameter names for the cache key, disposition and file name that doEndTag appends to
     * the forward URL.
     */
    public final static String cachedParam = "pd4cached";
    public final static String dispositionParam = "pd4disposition";
    public final static String filenameParam = "pd4filename";
}
