package com.melvatro.taglib.javax;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Buffers its body and writes it with the base path put before every occurrence of pattern. It can
 * also append the session ID after each URL path.
 */
public class PD4FixBasePathTag extends BodyTagSupport
{
	private static final long serialVersionUID = 7946725327048087745L;
	private String pattern;
	private String basePath;
	private boolean addSessionID;
	private boolean debug;
	/** {@inheritDoc} */
	public int doStartTag() throws JspException 
	{
		return EVAL_BODY_BUFFERED;
	}
	
	public int doEndTag() throws JspException 
	{
		BodyContent bc = getBodyContent();
	    if (bc != null)
	    {
	      String body = bc.getString();
	      try
	      {
	        pageContext.getOut().print(insertBasePath(body));
	      }
	      catch (IOException ioe)
	      {
	        throw new JspException(ioe);
	      }   
	    }
		return SKIP_BODY;
	}

	/**
	 * Inserts the base path before each occurrence of the pattern in supplied string.
	 * @param body - string to have base path inserted.
	 * @return string with base path (and optionally session ID) inserted  
	 */
	private String insertBasePath(String body)
	{
		if (body == null)
		{
			if (debug) System.out.println("body is null");
			return body;
		}
		if (debug)
		{
			System.out.println("body: " + body);
			System.out.println("pattern: " + pattern);
			System.out.println("addSessionID: " + addSessionID);
		}
		// With no match the body is returned unchanged, before the request or session is touched.
		int matchIndex = body.indexOf(pattern);
		if (matchIndex < 0) return body;
	    HttpServletRequest httpreq = (HttpServletRequest) pageContext.getRequest();
		String basePath = this.basePath;
		if (basePath == null)
		{
			StringBuilder serverUrl = new StringBuilder(0xF); 
			serverUrl.append(httpreq.isSecure() ? "https" : "http");
			serverUrl.append("://");
			serverUrl.append(httpreq.getServerName());
			serverUrl.append(':');
			serverUrl.append(httpreq.getServerPort());
			basePath = serverUrl.toString();
		}
		if (debug)
			System.out.println("basePath: " + basePath);
		StringBuilder sb = new StringBuilder();
		int copiedTo = 0;
		while (matchIndex != -1)
		{
			sb.append(body.substring(copiedTo, matchIndex));
			sb.append(basePath);
			// copiedTo marks how far the body has been copied. The match itself is copied on the next
			// pass, or by the session-ID branch below.
			copiedTo = matchIndex;
			if (addSessionID)
			{
				// The path ends at the first '?', quote or whitespace before the next '>'. So
				// "/app/x.jsp?a=1" becomes "/app/x.jsp;jsessionid=ID?a=1". getSession() creates a
				// session if none exists.
				int tagEndIndex = body.indexOf(">", matchIndex + 1);
				int pathEnd;
				for (pathEnd = matchIndex + 1; pathEnd < tagEndIndex; pathEnd++)
				{
					char c = body.charAt(pathEnd);
					if (c == '?' || c == '"' || c == ' ' || c == '\t' || c == '\n' || c == '\r')
						break;
				}
				sb.append(body.substring(matchIndex, pathEnd));
				sb.append(";jsessionid=" + httpreq.getSession().getId());
				copiedTo = pathEnd;
			}
			// Searching from copiedTo + 1 keeps the same match from being found again.
			matchIndex = body.indexOf(pattern, copiedTo + 1);
		}
		sb.append(body.substring(copiedTo));
		if (debug)
			System.out.println("body after: " + sb.toString());
		return sb.toString();
	}
	
	/** Gets 'addSessionID' attribute */
	public String getAddSessionID()						{ return "" + addSessionID; }
	/** Sets 'addSessionID' attribute */
	public void setAddSessionID(String value)			{ this.addSessionID = "true".equalsIgnoreCase(value); }
	/** Gets 'basePath' attribute */
	public String getBasePath()							{ return basePath; }
	/** Sets 'basePath' attribute */
	public void setBasePath(String basePath)			{ this.basePath = basePath; }
	/** Gets 'pattern' attribute */
	public String getPattern()							{ return pattern; }
	/** Sets 'pattern' attribute */
	public void setPattern(String pattern)				{ this.pattern = pattern; }
	/** Gets 'debug' attribute */
	public String getDebug()							{ return "" + debug; }
	/** Sets 'debug' attribute */
	public void setDebug(String debug)					{ this.debug = "true".equalsIgnoreCase(debug); }
}
