/*
 * Body tag that buffers its JSP body, inserts a base URL in front of every occurrence of a
 * configured pattern, and writes the result to the page output. doStartTag asks for buffering so
 * the body text is available in doEndTag, which passes it through rewriteBasePath. Attributes
 * arrive as strings through setters, and the boolean ones are true only for "true" in any letter
 * case. When no base path is set, it is built from the scheme, host and port of the current
 * request.
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This custom tag can be used to modify all absolute links (relative to the server root,
 * starting with '/') to absolute links with the full http:// path. If basepath is not set,
 * path will be taken from current request settings.
 * 
 * This is useful when re-using site templates with relative links to the root of the site 
 * for when rendering not the page HTML itself, but document exported to PDF with help of melvatro object.
 * 
 * 
 * Tag attributes:
 * basePath      - path prefix of all links that need fixing. For example "https://server:port".                 
 * pattern       - the tag body is scanned for this string and the base path is inserted
 *                 in front of every occurrence.
 * addSessionID  - if set to "true" then ";jsessionid=..." is appended to each adjusted link
 *                 (for when using cookies is not an option). Default is "false".
 * 
 */
public class PD4FixBasePathTag extends BodyTagSupport {

	private static final long serialVersionUID = 7946725327048087745L;
	
	private String pattern;
	private String basePath;
	private boolean addSessionID;
	private boolean debug;

	/** 
	 * Nothing to do here 
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
	 */
	@Override
	public int doStartTag() throws JspException {
		// Buffering is what lets getBodyContent return the body text in doEndTag; without it
		// nothing would be rewritten.
		return EVAL_BODY_BUFFERED;
	}

	/** 
	 * Perform modification of the body tag here
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		BodyContent body = getBodyContent();
		// When there is no body content, nothing is written.
		if (body != null) {
			
			String bodyString = body.getString();
			
			try {
				pageContext.getOut().print(rewriteBasePath(bodyString));
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return 0;		
	}
	
	/**
	 * The actual work is done in this function.
	 *  
	 * @return modified body string.
	 */
	private String rewriteBasePath(String body) {
		
		if (body == null) {
			if (debug) { System.out.println("body is null"); }
			return body;
		}
		if (debug) {
			System.out.println("body: " + body);
			System.out.println("pattern: " + pattern);
			System.out.println("addSessionID: " + addSessionID);
		}

		int currentIndex = body.indexOf(pattern, 0);
		if (currentIndex <0) return body;	// if the patterns/links are not present, we are done
		
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String basePath = this.basePath;
		if (basePath == null) {
			basePath = (req.isSecure() ? "https" : "http") + "://" 
				+ req.getServerName() + ":" + req.getServerPort();
		}
		if (debug) { System.out.println("basePath: " + basePath); }
		
		StringBuffer out = new StringBuffer();	// this will be the result
		int prevIndex = 0;
		while (currentIndex != -1) {	
			out.append(body.substring(prevIndex, currentIndex));
			out.append(basePath);	
			// prevIndex now points at the pattern, so the pattern text is copied by the next
			// substring instead of here.
			prevIndex = currentIndex;
			
			if (addSessionID) {
				// The link runs from one character after the pattern start up to a query mark,
				// quote, whitespace or the next '>'. If no '>' follows, tagEnd is -1, the loop
				// does not run, and only the first character of the pattern is copied before the
				// session id.
				int tagEnd = body.indexOf(">", prevIndex+1);
				int i;
				for(i = prevIndex+1; i < tagEnd; i++) {
					// these characters can terminate a link
					char c = body.charAt(i);
					if (c == '?' || c == '"' || c == ' ' || c == '\t' || c == '\n' || c == '\r') break;
				}
				out.append(body.substring(prevIndex, i));
				// The session id goes before any query string, so "/img/a.png?x" becomes
				// "/img/a.png;jsessionid=ID?x". getSession() creates a session if the request has
				// none.
				out.append(";jsessionid=" +  req.getSession().getId());	// JEE
				prevIndex = i;
			}
			// Searching from one past prevIndex keeps the same occurrence from matching again.
			currentIndex = body.indexOf(pattern, prevIndex+1);	// continue scanning	
		}
		// Whatever follows the last match is copied unchanged.
		out.append(body.substring(prevIndex));
		if (debug) { System.out.println("body after: " + out.toString()); }
		return out.toString();	// done
	}
	
	public String getAddSessionID() {
		// Returned as the string "true" or "false".
		return addSessionID + "";
	}

	public void setAddSessionID(String addSessionIDStr) {
		this.addSessionID = "true".equalsIgnoreCase(addSessionIDStr);
	}
	
	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
	
	public String getDebug() {
		return debug + "";
	}

	public void setDebug(String debugStr) {
		this.debug = "true".equalsIgnoreCase(debugStr);
	}
	

}
