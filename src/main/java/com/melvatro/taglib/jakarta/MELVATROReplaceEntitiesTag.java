/*
 * JSP body tag. doStartTag asks for the body to be buffered, and doEndTag prints the decoded body
 * to the page output. decodeEntities copies the text between references unchanged and keeps any
 * reference it cannot parse exactly as written.
 */
package com.melvatro.taglib.jakarta;

import java.io.IOException;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.BodyContent;
import jakarta.servlet.jsp.tagext.BodyTagSupport;

/**
 * Buffers its body and writes it with numeric character references decoded: "&#65;" and "&#x41;"
 * both become "A".
 */
public class MELVATROReplaceEntitiesTag extends BodyTagSupport
{
	private static final long serialVersionUID = 7221534478152305155L;
	private static final String entityPrefix = "&#";
	
	/** {@inheritDoc} */
	public int doStartTag() throws JspException 
	{
		return EVAL_BODY_BUFFERED;
	}
	
	/** {@inheritDoc} */
	public int doEndTag() throws JspException 
	{
		// When there is no body content, nothing is written.
		BodyContent bc = getBodyContent();
	    if (bc != null)
	    {
	      String body = bc.getString();
	      try
	      {
	        pageContext.getOut().print(decodeEntities(body));
	      }
	      catch (IOException ioe)
	      {
	        throw new JspException(ioe);
	      }   
	    }
		return SKIP_BODY;
	}
	/**
	 * Replaces encoded entities.
	 * @param input - string where entities to be replaces
	 * @return string in which entities have replaces
	 */
	private static String decodeEntities(String input)
	{
		if (input == null) return input;
		StringBuilder sb = new StringBuilder();
		int posStart = input.indexOf(entityPrefix);
		int posEnd = -1;
		while (posStart != -1)
		{
			// posEnd + 1 is the start of text not yet copied. The initial -1 makes it 0.
			sb.append(input.substring(posEnd + 1, posStart));
			// The search for ';' starts after "&#". In "A&#66;C" it finds the ';' at 6, "66"
			// becomes 'B', and the tail "C" is copied, giving "ABC".
			posEnd = input.indexOf(';', posStart + 2);
			if (posEnd < 0)
			{
				sb.append(entityPrefix);
				// With no ';' left, "&#" is kept literally and scanning resumes at posStart + 2.
				posEnd = posStart + 1;
			}
			else
			{
				String numstr = input.substring(posStart + 2, posEnd);
				try
				{
					// Only a lowercase "x" selects hex. "&#X41;" fails the decimal parse and is
					// left as written.
					int code = numstr.startsWith("x")
							? Integer.parseInt(numstr.substring(1), 16)
							: Integer.parseInt(numstr);
					// The cast keeps the low 16 bits, so each reference yields exactly one char.
					sb.append((char)code);
				}
				catch (NumberFormatException nfe)
				{
					// Only "&#" is copied here. Because posEnd now sits just before the number
					// text, the next copy includes it, so "&#abc;" and "&#;" survive unchanged.
					sb.append(entityPrefix);
					posEnd = posStart + 1;
				}
			}
			// Searching from posEnd + 1 never revisits consumed text, so the loop always moves
			// forward.
			posStart = input.indexOf(entityPrefix, posEnd + 1);
		}
		sb.append(input.substring(posEnd + 1));
		return sb.toString();
	}
}
