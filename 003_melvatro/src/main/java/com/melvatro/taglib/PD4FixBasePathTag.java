/*
 * Buffers the tag body and writes it back with a base path inserted before each occurrence of the
 * pattern attribute. When addSessionID is on, ";jsessionid=" and the session id are also appended
 * after the URL that follows each match. Without a basePath attribute, the scheme, server name and
 * port of the current request are used instead. All attributes arrive as strings, and the flags
 * are on only for "true" in any case.
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PD4FixBasePathTag extends BodyTagSupport {
  private static final long serialVersionUID = 7946725327048087745L;
  // -----------------------------------------------
  private String pattern, basePath; 
  private boolean addSessionID, debug;
  
  // -----------------------------------------------
  
  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }
  
  // -----------------------------------------------
  
  public int doEndTag() throws JspException {
    BodyContent bodyContent = getBodyContent();
    if ( bodyContent != null ) {
      String result = bodyContent.getString () ;
      try {
        JspWriter out = pageContext.getOut () ;
        out.print ( insertBasePath ( result ) ) ;
      } catch ( IOException e ) { 
        throw new JspException(e); 
      }
    }
    return SKIP_BODY;
  }

  // -----------------------------------------------

  // Prefixes every occurrence of the pattern with the base path,
  // optionally appending the session id to the following URL
  private String insertBasePath ( String body ) {
    if ( body == null ) {
      if (debug) {
        System.out.println("body is null");
      }
      return body;
    }
    if (debug) {
      System.out.println("body: " + body );
      System.out.println("pattern: " + pattern);
      System.out.println("addSessionID: " + addSessionID);
    }
    int next = body.indexOf (pattern);
    // Returning here leaves the body unchanged and skips reading the request.
    if ( next < 0 ) {
      return body;
    }
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    String basePath = this.basePath;
    if ( basePath == null ) {
      basePath = (request.isSecure() ? "https" : "http") +
        "://"+ request.getServerName() +
        ":" + request.getServerPort() ;
    }
    if ( debug ) {
      System.out.println("basePath: " + basePath);
    }
    StringBuilder result = new StringBuilder();
    int last = 0;
    while (next != -1) {
      result.append( body.substring(last, next) );
      result.append(basePath);
      // Setting last to the match start copies the pattern itself later, so the base path is
      // placed before it rather than replacing it.
      last = next;
      if (addSessionID) {
        // The URL end is the first '?', quote or whitespace after the match, or the next '>'. For
        // `href="/app/x?y=1"` with pattern "/app", "/app/x" is copied, the id follows, and "?y=1"
        // stays after it.
        final int tagEnd = body.indexOf(">", last+1);
        int i = last + 1;
        while (i < tagEnd) {
          char nextChar = body.charAt(i);
          if (
            nextChar == '?' || nextChar == '"' || 
            nextChar == ' ' || nextChar == '\t' || 
            nextChar == '\n'|| nextChar == '\r'
          ) {
            break;
          }
          i++;
        }
        result.append( body.substring(last, i) );
        // HttpServletRequest.getSession() creates a session when none exists yet.
        result.append( ";jsessionid=" +request.getSession().getId());
        last = i;
      }
      // Starting at last+1 keeps the same match from being found again.
      next = body.indexOf(pattern, last+1);
    }
    result.append( body.substring(last) );
    if (debug) {
      System.out.println("body after: " + result.toString());
    }
    return result.toString();
  }

  // -----------------------------------------------
  
  public String getAddSessionID() {
    return addSessionID + "";
  }

  // -----------------------------------------------
  
  public void setAddSessionID( String addSessionID ) {
    // Null or any value other than "true" turns the flag off.
    this.addSessionID = "true".equalsIgnoreCase( addSessionID );
  }
  
  // -----------------------------------------------
  
  public String getBasePath() {
    return basePath;
  }

  // -----------------------------------------------
  
  public void setBasePath( String basePath ) {
    this.basePath = basePath;
  }

  // -----------------------------------------------
  
  public String getPattern() {
    return pattern;
  }
  
  // -----------------------------------------------

  public void setPattern( String pattern ) {
    this.pattern = pattern;
  }

  // -----------------------------------------------
  
  public String getDebug() {
    return debug + "";
  }

  // -----------------------------------------------

  public void setDebug( String debug ) {
    this.debug = "true".equalsIgnoreCase( debug );
  }

}
