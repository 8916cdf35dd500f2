/*
 * Buffers the tag body and writes it back to the page with every "/>" turned into ">", so
 * XHTML-style self-closing tags become plain HTML ones. doStartTag asks the container to buffer
 * the body, and doEndTag reads that buffer, runs the replacement and prints the result to the
 * enclosing writer.
 */
package com.melvatro.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MELVATROCleanXhtmlTag extends BodyTagSupport {
  private static final long serialVersionUID = -8181413759230384441L;
  // -----------------------------------------------
  
  public int doStartTag() throws JspException {
    return EVAL_BODY_BUFFERED;
  }
  
  // -----------------------------------------------
  
  public int doEndTag() throws JspException {
    BodyContent bodyContent = getBodyContent();
    String result;
    // When the container supplied no buffered body, nothing is written.
    if (bodyContent != null) {
      result = replaceAllOccurrences ( bodyContent.getString(), "/>", ">") ;
      try {
        JspWriter out = pageContext.getOut();
        out.print ( result ) ;
      } catch (IOException e) {
        throw new JspException(e);
      }
    }
    return SKIP_BODY;
  }
  
  // -----------------------------------------------
  
  private static String replaceAllOccurrences(String data, String pattern, String replacement) {
    if ( data == null ) {
      return data;
    }
    if ( pattern == null ) {
      return data;
    }
    if ( replacement == null ) {
      replacement = "" ;
    }
    int next = data.indexOf (pattern);
    while ( next != -1) {
      data = data.substring(0, next) + replacement + data.substring(next+pattern.length());
      // The search resumes after the inserted replacement, so a replacement containing the pattern
      // is not rescanned; for "<br/>" the match at 3 gives "<br>" and the next search starts at 4.
      next = data.indexOf(pattern, next + replacement.length());
    }
    return data;
  }

  // -----------------------------------------------
  
}
