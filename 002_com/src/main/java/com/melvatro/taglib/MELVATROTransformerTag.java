/*
 * Turns HTML into a PDF, RTF, PNG or TIFF document from inside a JSP and sends it to the client,
 * saves it to a file, or hands it to another page. The attribute setters fill a PD4SavedRequest.
 * doStartTag clears the response, sets the content type and download headers, and asks the
 * container to buffer the body. doEndTag copies the buffered body into the saved request, makes a
 * relative URL absolute, and calls the static render. The bytes then go to an optional file, and
 * after that to a redirect or forward, straight to the response, or, when a forward target is set,
 * the saved request is parked in the session and the client is redirected with its key. The static
 * legacyHeader and legacyFooter are shared by every instance and thread, and each doStartTag sets
 * them back to null.
 */
package com.melvatro.taglib;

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
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.wellarel.melvatro.PD4PageMark;

/**
 * One instance can be reused by the container for several tag uses, so release and doStartTag
 * reset the fields that must not carry over from one use to the next.
 */
public class MELVATROTransformerTag extends BodyTagSupport {

	private static final long serialVersionUID = -2959199397920243777L;

	/**
	 * These three names become query parameters of the redirect built in doEndTag when a forward
	 * target is set: the session key of the saved request, inline or attachment, and the file
	 * name.
	 */
	public static final String CACHED_PARAM = "pd4cached";
	public static final String DISPOSITION_PARAM = "pd4disposition";
	public static final String FILENAME_PARAM = "pd4filename";

	/**
	 * Holds every render setting the attribute setters write. release replaces it with a fresh
	 * object so one page's settings do not leak into the next reuse.
	 */
	private PD4SavedRequest savedRequest = new PD4SavedRequest();

	/**
	 * When non-null, doStartTag sets no content headers and doEndTag stores the saved request in
	 * the session and redirects there instead of streaming the bytes; setForward turns a blank
	 * value into null.
	 */
	private String forward = null;

	/**
	 * When false, the body is written as plain page output and doEndTag returns at once; setEnable
	 * leaves it true only for "true" in any case, so a null value disables it.
	 */
	private boolean enabled = true;

	/**
	 * The value "noheader" (any case) stops doStartTag from setting the content type, disposition
	 * and cache headers.
	 */
	public String http;

	/**
	 * These three are set only by setSaveFile and cleared by each doStartTag, so setSaveFile has
	 * an effect only when it is called after doStartTag, for example by code in the tag body.
	 */
	private File outputFile;
	private String redirectUrl;
	private String forwardMode;

	public boolean initialized = false;

	/**
	 * Static, so a header or footer set by one page is seen by any render running at the same time
	 * in another thread.
	 */
	public static PD4PageMark legacyHeader;
	public static PD4PageMark legacyFooter;

	@Override
	public void release() {
		super.release();
		outputFile = null;
		forwardMode = null;
		redirectUrl = null;
		forward = null;
		savedRequest = new PD4SavedRequest();
	}

	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		// Clears the per-use file and redirect targets and the shared legacy marks before the body
		// runs, so only values set during this body count.
		outputFile = null;
		forwardMode = null;
		redirectUrl = null;
		legacyHeader = null;
		legacyFooter = null;

		if (!enabled) return EVAL_BODY_INCLUDE;

		ServletResponse response = pageContext.getResponse();
		// Discards any headers and buffered output written before the tag, so the response carries
		// only the generated document; this throws if the response is already committed.
		response.reset();
		if (forward == null) {
			if (!"noheader".equalsIgnoreCase(http)) {
				// SETTING HEADERS
				String type;
				// Picks the MIME type from the format: rtf or rtfwmf give RTF, png8 or png24 give
				// PNG, tiff or tiffcomp give TIFF, and anything else, including null and pdfa,
				// gives PDF.
				if ("rtf".equalsIgnoreCase(savedRequest.outputFormat)
					|| "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)
				) {
					type = "application/rtf";
				} else
				if ( "png8".equalsIgnoreCase(savedRequest.outputFormat)
					|| "png24".equalsIgnoreCase(savedRequest.outputFormat)
				) {
					type = "image/png";
				} else
				if ( "tiff".equalsIgnoreCase(savedRequest.outputFormat)
					|| "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)
				) {
					type = "image/tiff";
				} else {
					type = "application/pdf";
				}

				response.setContentType(type);

				if (response instanceof HttpServletResponse) {
					// For example, inline false and file name report.pdf give "attachment;
					// filename=report.pdf"; a null file name gives "filename=null".
					String disposition = (
						savedRequest.inline ? "inline" : "attachment"
					) + "; filename=" + savedRequest.fileName;
					((HttpServletResponse) response).setHeader("Content-disposition", disposition);
					((HttpServletResponse) response).setHeader("Pragma", "cache");
					((HttpServletResponse) response).setHeader("Expires", "0");
					((HttpServletResponse) response).setHeader("Cache-control", "private");
				}
			}
		}
		// Stores this tag in request scope so code in the body can find it and call setters such
		// as setSaveFile or setLegacyHeader before doEndTag runs.
		pageContext.setAttribute("melvatro.transformer.tag", this, PageContext.REQUEST_SCOPE);
		// Buffering keeps the body out of the page output, so doEndTag can read it as a string.
		return EVAL_BODY_BUFFERED;
	}

	public int doEndTag() throws JspException {
		if (!enabled) return SKIP_PAGE;
		// The session id is passed to the converter through setSessionID in render.
		if (pageContext.getSession() != null) {
			savedRequest.sessionId = pageContext.getSession().getId();
		}

		// An empty body gives no BodyContent, so the content becomes an empty string rather than
		// null.
		BodyContent body = getBodyContent();
		if (body != null) {
			savedRequest.content = body.getString();
		} else {
			savedRequest.content = "";
			log("empty body");
		}
		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
		if (enabled) {
			if (response instanceof HttpServletResponse)
				response.setHeader(
					"Content-disposition", (
						savedRequest.inline ? "inline" : "attachment"
					) + "; filename=" + savedRequest.fileName
				);

			// The real file path of the current servlet path; render uses it as the base URL for
			// relative links in inline content.
			savedRequest.realPath = pageContext.getServletContext().getRealPath(
				((HttpServletRequest) pageContext.getRequest()).getServletPath()
			);

			if (savedRequest.url != null) {
				if (savedRequest.url.startsWith("/")) {
					if (!savedRequest.url.toLowerCase().startsWith("http://")) {
						String host = pageContext.getRequest().getServerName()
							+ ":"
							+ pageContext.getRequest().getServerPort();
						savedRequest.url = "http://" + host + savedRequest.url;
					}
				}
				// adding calling parameter
				String par = pageContext.getRequest().getParameter("pd4session");
				if (null != par) {
					int i = savedRequest.url.indexOf("?");
					if (i >= 0) {
						savedRequest.url = savedRequest.url.substring(0, i)
							+ ";jsessionid=" + par + savedRequest.url.substring(i);
					} else {
						savedRequest.url += ";jsessionid=" + par;
					}
				}
			}

			byte[] b = null;

			try {
				b = render(
					savedRequest,
					pageContext.getServletContext(),
					request, response
				);
			} catch (Exception ex) {
				throw new JspException(ex);
			}

			// The file is written before any redirect, so the redirect target can already read it.
			if (outputFile != null) {
				try {
					FileOutputStream out = new FileOutputStream(outputFile);
					out.write(b);
					out.close();
				} catch (Exception ex) {
					throw new JspException(ex);
				}
			}
			// With a redirect target, the bytes are not streamed: a forward mode of "forward"
			// dispatches on the server, anything else sends a client redirect, and both end the
			// page.
			if (redirectUrl != null) {
				String url = response.encodeRedirectURL(redirectUrl);
				if (forwardMode != null && "forward".equalsIgnoreCase(forwardMode)) {
					if (savedRequest.debugLevel > 0) {
						System.out.println("forwarding to [" + redirectUrl + "]");
					}
					try {
						pageContext.getRequest().getRequestDispatcher(url).forward(
							pageContext.getRequest(), response
						);
						return SKIP_PAGE;
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
						throw new JspException("can not forward to " + redirectUrl);
					}
				} else {
					if (savedRequest.debugLevel > 0) {
						System.out.println("sending redirect to [" + redirectUrl + "]");
					}
					try {
						response.sendRedirect(url);
						return SKIP_PAGE;
					} catch (Exception ex) {
						ex.printStackTrace(System.err);
						throw new JspException("can not redirect to " + redirectUrl);
					}
				}
			}
			if (forward == null) {
				try {
					// The length is the byte count. When the encoding attribute is "default" the
					// bytes are written raw; otherwise they are decoded as ISO-8859-1, which maps
					// each byte to one char, so print writes the same bytes back out.
					response.setContentLength(b.length);
					ServletOutputStream out = response.getOutputStream();
					if (getEncoding() != null && getEncoding().equals("default")) {
						out.write(b);
					} else {
						out.print(new String(b, "ISO8859_1"));
					}

					out.flush();
					out.close();
				} catch (java.io.IOException ex1) {
				} catch (Exception ex) {
					throw new JspException(ex);
				}
			} else {
				// The session key is "PD4" followed by the current time in milliseconds; the
				// forward target reads the saved request back under this key.
				String cName = "PD4" + System.currentTimeMillis();
				pageContext.setAttribute(cName, savedRequest, PageContext.SESSION_SCOPE);
				String f = forward;
				if (forward.startsWith("/")) {
					if (!forward.toLowerCase().startsWith("http://")) {
						String host = pageContext.getRequest().getServerName()
							+ ":"
							+ pageContext.getRequest().getServerPort();
						f = "http://" + host + forward;
					}
				}
				String dispos = (savedRequest.inline ? "inline" : "attachment");
				// The query looks like
				// "?pd4cached=PD4…&pd4disposition=inline&pd4filename=report.pdf" and is appended
				// to the absolute forward URL.
				StringBuilder builder = new StringBuilder();
				builder.append("?");
				builder.append(CACHED_PARAM).append('=').append(cName);
				builder.append('&');
				builder.append(DISPOSITION_PARAM).append('=').append(dispos);
				builder.append('&');
				builder.append(FILENAME_PARAM).append('=').append(savedRequest.fileName);
				String url = response.encodeRedirectURL(f + builder);
				try {
					response.sendRedirect(url);
				} catch (Exception e) {
					e.printStackTrace(System.err);
					throw new JspException("can not redirect to " + f);
				}
			}
		} else {
			response.setContentLength(savedRequest.content.length());
			try {
				response.getOutputStream().print(savedRequest.content);
			} catch (java.io.IOException ex2) {
			}
		}

		return SKIP_PAGE;
	}

	private void log(String s) {
		if (savedRequest.debugLevel > 0) System.out.println(s);
	}



	/**
	 * Builds a MELVATRO from the saved request and returns the document bytes. It throws on an
	 * invalid page format, insets, multicolumn or screen width.
	 */
	public static byte[] render(
		PD4SavedRequest savedRequest,
		ServletContext ctx,
		HttpServletRequest req, HttpServletResponse resp
	) throws Exception {

		// Settings go onto the converter in a fixed order before the HTML is read: page size,
		// margins, columns, width, bookmarks and other options, embedded fonts, base URL and
		// legacy marks.
		MELVATRO p = new MELVATRO();
		p.useHttpRequest(req, resp);
		p.setSessionID(savedRequest.sessionId);
		try {
			PageSize s = null;
			// The format name is looked up as a public field of PageSize, with hyphens changed to
			// underscores; getField throws for an unknown name, which sends control to the catch
			// below, and get ignores its argument for a static field.
			String pageFormat = savedRequest.pageFormat.replace('-', '_');
			Field f = PageSize.class.getField(pageFormat);
			if (f != null) {
				s = (PageSize) f.get(p);
				if (savedRequest.landscape) {
					s = s.rotate();
				}
			}
			p.setPageSize(s);
		} catch (Exception ex) {
			// The fallback reads a "WxH" size in pixels, for example "800x600" gives width 800 and
			// height 600, rotated when landscape. A zero, negative or non-numeric part gives
			// "Invalid page format", and tokens after the second are ignored.
			StringTokenizer st = new StringTokenizer(savedRequest.pageFormat, "x");
			try {
				int w = Integer.parseInt(st.nextToken());
				int h = Integer.parseInt(st.nextToken());
				if (h < 1 || w < 1) throw new Exception("nop");
				PageSize ps = new PageSize(
					w, h, Dimensions.Units.PX
				);
				if (savedRequest.landscape) {
					ps = ps.rotate();
				}
				p.setPageSize(ps);
			} catch (Exception ex1) {
				throw new Exception(
					"Invalid page format: " + savedRequest.pageFormat);
			}
		}
		if (savedRequest.pageInsets != null) {
			// The order is top, left, bottom, right, units, for example "10,20,10,20,mm" gives
			// left 20, top 10, right 20, bottom 10 in millimetres. Any unit other than mm counts
			// as points, and a missing fifth token is an error.
			StringTokenizer st = new StringTokenizer(savedRequest.pageInsets, ",");
			try {
				int top = Integer.parseInt(st.nextToken());
				int left = Integer.parseInt(st.nextToken());
				int bottom = Integer.parseInt(st.nextToken());
				int right = Integer.parseInt(st.nextToken());
				String units = st.nextToken();

				if ("mm".equalsIgnoreCase(units)) {
					p.setPageMargins(
						new PageMargins(
							left, top, right, bottom,
							Dimensions.Units.MM
						)
					);
				} else {
					p.setPageMargins(
						new PageMargins(
							left, top, right, bottom,
							Dimensions.Units.PT
						)
					);
				}
			} catch (Exception ex1) {
				throw new Exception("Invalid page insets (top, left, bottom, right, units): "
					+ savedRequest.pageInsets);
			}
		}

		if (savedRequest.multicolumn != null) {
			// Example "3,10mm": ix is 1, cols is 3, the last two chars "mm" are cut off leaving
			// "3,10", gap is 10 and mm is true. With "2,25pt" the gap is 25 points, and with
			// "2,25" the tail "25" is no unit, so the gap is 25 with mm false.
			String mc = savedRequest.multicolumn.trim();
			int ix = mc.indexOf(',');
			try {
				if (ix < 0) throw new Exception();
				int cols = Integer.parseInt(mc.substring(0, ix));
				String units = mc.substring(mc.length() - 2);
				boolean mm = false;
				if ("mm".equalsIgnoreCase(units)) {
					mm = true;
					mc = mc.substring(0, mc.length() - 2);
				}
				if ("pt".equalsIgnoreCase(units)) {
					mc = mc.substring(0, mc.length() - 2);
				}
				int gap = Integer.parseInt(mc.substring(ix + 1));
				p.generateMulticolumn(cols, gap, mm);
			} catch (Exception ex1) {
				throw new Exception("Invalid multicolumn definition (columns,gap): "
					+ savedRequest.multicolumn
					+ "\nExample: '3,10mm' or '2,25pt'");
			}
		}
		try {
			// A null or non-numeric screen width makes parseInt throw, which becomes "Invalid
			// screen width".
			p.setHtmlWidth(Integer.parseInt(savedRequest.screenWidth));
		} catch (NumberFormatException ex) {
			throw new Exception("Invalid screen width: " + savedRequest.screenWidth);
		}
		if (savedRequest.adjustScreenWidth) {
			p.adjustHtmlWidth(true);
		}
		if (savedRequest.dynamicParams != null) {
			p.setDynamicData(savedRequest.dynamicParams);
		}

		p.setAuthorName(savedRequest.authorName);
		if (savedRequest.debugLevel > 0) p.setLogLevel(savedRequest.debugLevel);

		// Headings win if both outline flags are set, though setOutline keeps them exclusive.
		if (savedRequest.outlineHeadings) {
			p.generateBookmarksFromHeadings(true);
		} else if (savedRequest.outlineAnchors) {
			p.generateBookmarksFromAnchors(true);
		}
		p.enableHyperlinks(savedRequest.generateHyperlinks);

		if (savedRequest.outputRange != null) {
			p.outputRange(savedRequest.outputRange);
		}
		if (savedRequest.fitPageVertically) {
			p.fitPageVertically(2);
		}

		p.generateForms(savedRequest.generatePdfForms, null);
		if (savedRequest.permissions != null) {
			p.setPermissions(savedRequest.permissions, savedRequest.permissionFlags);
		}
		if (savedRequest.embedTtfPath != null) {
			try {
				p.useTTF(savedRequest.embedTtfPath, savedRequest.embedTtfFlag);
			} catch (IOException ex2) {
				throw new Exception(ex2.getMessage());
			}
		}
		// The second URL replaces the first when it parses, so "file:." is left only if the
		// real-path URL is malformed.
		URL url = null;
		try {
			url = new URL("file:.");
		} catch (MalformedURLException ex4) {
			ex4.printStackTrace(System.err);
		}
		try {
			url = new URL("file:" + savedRequest.realPath);
		} catch (MalformedURLException ex4) {
			ex4.printStackTrace(System.err);
		}
		// These fields are static, so once set they apply to every render until the next tag
		// starts, whose doStartTag resets them to null.
		if (legacyHeader != null) {
			p.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyHeader, true), true);
		}
		if (legacyFooter != null) {
			p.injectHtml(org.wellarel.melvatro.MELVATRO.legacyHeaderToHtml(legacyFooter, false), true);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// This changes the saved request itself, so code reading outputFormat afterwards,
		// including the copy doEndTag puts in the session, sees "pdfa".
		if (savedRequest.pdfa) savedRequest.outputFormat = "pdfa";
		if (savedRequest.url != null) {
			if (savedRequest.debugLevel > 0) System.err.println("request: "
				+ savedRequest.url);
			if (!savedRequest.url.toLowerCase().startsWith("http://")) {
				p.readHTML(new ByteArrayInputStream(("invalid url: " + savedRequest.url).getBytes("UTF-8")));
			} else {
				p.readHTML(new URL(savedRequest.url));
			}
		} else {
			// A null or "default" encoding reads the body as UTF-8; any other value must be a
			// charset name that getBytes accepts, or an exception is thrown.
			if (savedRequest.encoding == null || savedRequest.encoding.equals("default")) {
				// Inline content is read as UTF-8 unless a charset encoding is given.
				p.readHTML(new ByteArrayInputStream(savedRequest.content.getBytes("UTF-8")), url, null);
			} else {
				p.readHTML(new ByteArrayInputStream(savedRequest.content.getBytes(savedRequest.encoding)), url, null);
			}
		}
		try {
			// rtfwmf selects the WMF variant of RTF. For image formats only the first page image
			// is written, and any other format name is passed on to writePDF.
			if (savedRequest.outputFormat != null) {
				if ("rtf".equalsIgnoreCase(savedRequest.outputFormat)
					|| "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat)
				) {
					p.writeRTF(baos, "rtfwmf".equalsIgnoreCase(savedRequest.outputFormat));
				} else
					if ("png8".equalsIgnoreCase(savedRequest.outputFormat)
						|| "png24".equalsIgnoreCase(savedRequest.outputFormat)
						|| "tiff".equalsIgnoreCase(savedRequest.outputFormat)
						|| "tiffcomp".equalsIgnoreCase(savedRequest.outputFormat)
					) {
						baos.write(p.renderAsImages(savedRequest.outputFormat)[0]);
					} else {
						p.writePDF(baos, savedRequest.outputFormat);
					}
			} else {
				p.writePDF(baos);
			}
		} catch (InvalidParameterException ipex) {
			// On an invalid parameter, a fresh converter with default settings renders the
			// exception text as a PDF, so the caller still gets a document; errors in that
			// fallback are only printed.
			p = new MELVATRO();
			p.readHTML(new ByteArrayInputStream(ipex.toString().getBytes("UTF-8")));
			try {
				p.writePDF(baos);
			} catch (InvalidParameterException x) {
				x.printStackTrace(System.err);
			} catch (IOException x) {
				x.printStackTrace(System.err);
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
	 * Anchors are checked first; "none" means neither outline flag is set.
	 */
	public String getOutline() {
		return savedRequest.outlineAnchors
			? "anchors"
			: (savedRequest.outlineHeadings ? "headings" : "none");
	}

	public String getGenerateHyperlinks() {
		return savedRequest.generateHyperlinks ? "true" : "false";
	}

	public String getDebug() {
		return "" + savedRequest.debugLevel;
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

	public void setDynamicParams(Map dp) {
		savedRequest.dynamicParams = dp;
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
		return forward;
	}

	public String getEnableTableBreaks() {
		return "" + savedRequest.enableTableBreaks;
	}

	public boolean isAdjustScreenWidth() {
		return savedRequest.adjustScreenWidth;
	}

	public void setAdjustScreenWidth(boolean b) {
		savedRequest.adjustScreenWidth = b;
	}

	/**
	 * This and the other string-to-boolean setters give true only for "true" in any case; null or
	 * any other value gives false.
	 */
	public void setEnableTableBreaks(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.enableTableBreaks = true;
		} else {
			savedRequest.enableTableBreaks = false;
		}
	}

	public void setForward(String s) {
		forward = s;
		if (s != null && s.trim().length() == 0) forward = null;
	}

	public void setUrl(String s) {
		savedRequest.url = s;
	}

	public void setPdfa(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.pdfa = true;
		} else {
			savedRequest.pdfa = false;
		}
	}

	public void setDebug(String s) {
		// Throws NumberFormatException for null or non-numeric input, and the cast keeps the low
		// 16 bits, so 70000 becomes 4464.
		savedRequest.debugLevel = (short) Integer.parseInt(s);
	}

	public void setUseAFM(String s) {
		// Unlike the other flags this defaults to true: only "false" in any case turns it off.
		if (s != null && s.equalsIgnoreCase("false")) {
			savedRequest.useAFM = false;
		} else {
			savedRequest.useAFM = true;
		}
	}

	public void setEmbedTtfFrom(String s, boolean symbolic) {
		savedRequest.embedTtfPath = s;
		savedRequest.embedTtfFlag = symbolic;
	}

	public void setGenerateHyperlinks(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.generateHyperlinks = true;
		} else {
			savedRequest.generateHyperlinks = false;
		}
	}

	public void setOutline(String s) {
		// A null value or one other than anchors or headings leaves both outline flags as they
		// were.
		if (s == null) return;
		if (s.equalsIgnoreCase("anchors")) {
			savedRequest.outlineAnchors = true;
			savedRequest.outlineHeadings = false;
		} else if (s.equalsIgnoreCase("headings")) {
			savedRequest.outlineHeadings = true;
			savedRequest.outlineAnchors = false;
		}
	}

	public void setInterpolateImages(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.interpolateImages = true;
		} else {
			savedRequest.interpolateImages = false;
		}
	}

	public void setEncoding(String s) {
		savedRequest.encoding = s;
	}

	public void setPageFormat(String s) {
		savedRequest.pageFormat = s;
	}

	public void setPageInsets(String s) {
		savedRequest.pageInsets = s;
	}

	public void setFileName(String s) {
		// Spaces become underscores, so "my report.pdf" becomes "my_report.pdf" and stays a single
		// token in the filename header.
		savedRequest.fileName = s == null ? (String) null : s.replace(' ', '_');
	}

	public void setInline(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.inline = true;
		} else {
			savedRequest.inline = false;
		}
	}

	public void setPageOrientation(String s) {
		// Only "landscape" in any case rotates the page size in render; null or anything else
		// means portrait.
		if (s != null && s.equalsIgnoreCase("landscape")) {
			savedRequest.landscape = true;
		} else {
			savedRequest.landscape = false;
		}
	}

	public void setScreenWidth(String s) {
		savedRequest.screenWidth = s;
	}

	public String getAuthorName() {
		return savedRequest.authorName;
	}

	public void setAuthorName(String s) {
		savedRequest.authorName = s;
	}

	public String getGeneratePdfForms() {
		return "" + savedRequest.generatePdfForms;
	}

	public void setGeneratePdfForms(String s) {
		if (s != null && s.equalsIgnoreCase("true")) {
			savedRequest.generatePdfForms = true;
		} else {
			savedRequest.generatePdfForms = false;
		}
	}

	public void setPermissions(String pass, int permission) {
		savedRequest.permissions = pass;
		savedRequest.permissionFlags = permission;
	}

	public String getEnable() {
		return "" + enabled;
	}

	public void setEnable(String s) {
		enabled = "true".equalsIgnoreCase(s);
	}

	public boolean isFitPageVertically() {
		return savedRequest.fitPageVertically;
	}

	public void setFitPageVertically(boolean b) {
		savedRequest.fitPageVertically = b;
	}

	public boolean isProtectPhysicalUnitDimensions() {
		return savedRequest.protectPhysicalUnitDimensions;
	}

	public void setProtectPhysicalUnitDimensions(boolean b) {
		savedRequest.protectPhysicalUnitDimensions = b;
	}

	public String getMulticolumn() {
		return savedRequest.multicolumn;
	}

	public void setMulticolumn(String s) {
		savedRequest.multicolumn = s;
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

	public void setOutputFormat(String s) {
		savedRequest.outputFormat = s;
	}

	public void setSaveFile(
		String path, String baseUrl, String fileName,
		String redirect, String forwardMode, boolean debug
	) throws JspException {
		this.forwardMode = forwardMode;
		// Only the last directory level is created; if a parent is missing, mkdir fails and a
		// JspException is thrown.
		File dir = new File(path);
		if (dir.exists()) {
			if (debug) System.out.println("directory [" + path + "] exists");
		} else {
			if (debug) System.out.println("directory [" + path + "] does not exist, creating...");
			if (!dir.mkdir()) throw new JspException("can not open or create: [" + path + "]");
		}
		try {
			// Empty, "." and ".." names are refused, so the output file is never the directory
			// itself or its parent.
			if (fileName != null
				&& fileName.length() > 0
				&& !fileName.equals(".")
				&& !fileName.equals("..")
			) {
				outputFile = new File(dir, fileName);
			}

			// When the named file exists, a new temp file is made from the name's first and second
			// dot-separated parts, for example "report.v2.pdf" gives prefix report and suffix
			// ".v2". The prefix is padded with underscores to three characters, the minimum
			// createTempFile accepts, so "a.pdf" gives prefix "a__".
			if (outputFile != null && outputFile.exists()) {
				if (debug) System.out.println("[" + outputFile.getPath()
					+ "] exists; adding random number to the name...");
				if (fileName == null) fileName = "pd4";
				StringTokenizer st = new StringTokenizer(fileName, ".");
				String tp = st.nextToken();
				String ext = ".pdf";
				if (st.hasMoreTokens()) {
					ext = "." + st.nextToken();
				}
				outputFile = File.createTempFile(
					tp + "___".substring(0, Math.max(0, 3 - tp.length())), ext, dir
				);
			}
			// Without a usable name the file becomes a temp file pd4….pdf in the directory.
			if (outputFile == null) {
				outputFile = File.createTempFile("pd4", ".pdf", dir);
			}
			if (debug) System.out.println("[" + outputFile.getPath() + "] created.");
		} catch (IOException ex) {
			throw new JspException("can not create: [" + path + "/" + fileName + "]");
		}
		// An empty or "disabled" redirect sets no redirect; "pdf" points at baseUrl plus the file
		// name, and any other value gets a filename parameter, for example "done.jsp?id=5" becomes
		// "done.jsp?id=5&filename=" plus the file name.
		if (redirect != null && redirect.length() > 0 && !redirect.toLowerCase().equals("disabled")) {
			if (redirect.toLowerCase().equals("pdf")) {
				redirectUrl = baseUrl + "/" + outputFile.getName();
			} else {
				redirectUrl = redirect + (
					redirect.indexOf("?") >= 0 ? "&" : "?"
				) + "filename=" + outputFile.getName();
			}
		}
		if (debug) System.out.println("set redirect to [" + redirectUrl + "].");
	}


	public void setLegacyHeader(PD4PageMark pm) {
		// Writes the static field, so it is seen by every instance; it takes effect only when
		// called after doStartTag, which clears it.
		legacyHeader = pm;
	}

	public void setLegacyFooter(PD4PageMark pm) {
		legacyFooter = pm;
	}
}
