package com.melvatro.taglib.javax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Empty-body tag that passes a font source and embed flag to the nearest enclosing
 * MELVATROTransformerTag. Without one it does nothing.
 */
public class PD4EmbedTtf extends TagSupport
{
	private static final long serialVersionUID = -7705451774679789861L;
	private String from = null;
	/**
	 * Stays true unless the attribute is exactly "false". Any other value, including "FALSE",
	 * keeps embedding on.
	 */
	private boolean embed = true;
	/** {@inheritDoc} */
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
			if (parent != null && parent instanceof MELVATROTransformerTag)
			{
				((MELVATROTransformerTag)parent).setEmbedTtfFrom(from, embed);
			}
			return SKIP_BODY;
		}
		catch (Exception e)
		{
			return SKIP_BODY;
		}
	}
	
		/** Gets 'embed' attribute */
	public String getEmbed()					{ return "" + embed; }
	/** Sets 'embed' attribute */
	public void setEmbed(String value)			{ this.embed = !"false".equals(value); }
	/** Gets 'from' attribute */
	public String getFrom()						{ return from; }
	/** Sets 'from' attribute */
	public void setFrom(String from)			{ this.from = from; }
}
