package com.melvatro.taglib.jakarta;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * Empty-body tag that hands its save-file settings to the nearest enclosing MELVATROTransformerTag
 * when it closes.
 */
public class PD4SaveFile extends TagSupport 
{
	private static final long serialVersionUID = 9079005922785711366L;
	private String dir;
	private String uri;
	private String name;
	private String redirect;
	private String redirectMethod;
	/**
	 * Becomes true only for the exact, case-sensitive string "true".
	 */
	private boolean debug = false;
	/**
	 * Handles start tag.
	 * @return {@link TagSupport#SKIP_BODY}
	 */
	public int doStartTag() throws JspException
	{
		return SKIP_BODY;
	} 
	/** {@inheritDoc} */
	public int doEndTag() throws JspException 
	{
		try
		{
			Tag parent = getParent();
			while (parent != null && !(parent instanceof MELVATROTransformerTag)) parent = parent.getParent();
			// redirect="pdf" in any letter case needs uri. This check runs even with no
			// transformer ancestor.
			if (redirect != null && "pdf".equalsIgnoreCase(redirect) && uri == null)
				throw new JspException("attribute value of \"redirect\" requires attribute \"uri\" set");
			if (parent != null && parent instanceof MELVATROTransformerTag)
			{
				((MELVATROTransformerTag)parent).setSaveFile(dir, uri, name, redirect, redirectMethod, debug);
			}
			return SKIP_BODY;
		}
		catch (JspException e)
		{
			// Rethrown so the missing-uri error reaches the page. Any other exception ends the tag
			// quietly.
			throw e;
		}
		catch (Exception e)
		{
			return SKIP_BODY;
		}
	}
	/** Gets "debug" attribute */
	public String getDebug()						{ return "" + debug; }
	/** Sets "debug" attribute */
	public void setDebug(String value)				{ this.debug = ("true".equals(value)); }
	/** Gets "dir" attribute */
	public String getDir()							{ return dir; }
	/** Sets "dir" attribute */
	public void setDir(String value)				{ this.dir = value; }
	/** Gets "name" attribute */
	public String getName()							{ return name; }
	/** Sets "name" attribute */
	public void setName(String value)				{ this.name = value; }
	/** Gets "redirect" attribute */
	public String getRedirect()						{ return redirect; }
	/** Sets "redirect" attribute */
	public void setRedirect(String value)			{ this.redirect = value; }
	/** Gets "uri" attribute */
	public String getUri()							{ return uri; }
	/** Sets "uri" attribute */
	public void setUri(String value)				{ this.uri = value; }
	/** Gets "redirectMethod" attribute */
	public String getRedirectMethod()				{ return redirectMethod; }
	/** Sets "redirectMethod" attribute */
	public void setRedirectMethod(String value)		{ this.redirectMethod = value; }
}
