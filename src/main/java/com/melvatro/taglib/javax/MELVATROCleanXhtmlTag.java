package com.melvatro.taglib.javax;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Buffers its body and writes it with every "/>" turned into ">", so "<br/>" is output as "<br>".
 */
public class MELVATROCleanXhtmlTag extends BodyTagSupport
{
	private static final long serialVersionUID = -8181413759230384441L;
	/** {@inheritDoc} */
	public int doStartTag() throws JspException 
	{
		return EVAL_BODY_BUFFERED;
	}
	
	/** {@inheritDoc} */
	public int doEndTag() throws JspException 
	{
		BodyContent bc = getBodyContent();
	    if (bc != null)
	    {
	      String body = bc.getString();
	      try
	      {
	        pageContext.getOut().print(replaceText(body, "/>", ">"));
	      }
	      catch (IOException ioe)
	      {
	        throw new JspException(ioe);
	      }   
	    }
		return SKIP_BODY;
	}
	/**
	 * Replaces all occurences of string.
	 * @param input - string whose contents to be modified
	 * @param what - string to be replaced
	 * @param with - string to replace with
	 * @return input with all occurrences of what replaced by with.
	 */
	private static String replaceText(String input, String what, String with)
	{
		if (input == null) return input;
		if (what == null) return input;
		// A null replacement deletes every match.
		if (with == null) with = "";
		int posStart = input.indexOf(what);
		while (posStart != -1)
		{
			input = input.substring(0, posStart) + with + input.substring(posStart + what.length());
			// The search resumes after the inserted text, so inserted text is never rescanned. For
			// example, "a/>b/>" gives "a>b>".
			posStart = input.indexOf(what, posStart + with.length());
		}
		return input;
	}
}
