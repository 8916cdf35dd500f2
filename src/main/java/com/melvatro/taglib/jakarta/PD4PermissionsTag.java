package com.melvatro.taglib.jakarta;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * Empty-body tag that passes its password and rights to the nearest enclosing MELVATROTransformerTag
 * when it closes.
 */
public class PD4PermissionsTag extends TagSupport
{
	private static final long serialVersionUID = 8930198526866967293L;
	private String password = null;
	private int rights = 0;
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
			// Climbs past any tags in between. With no transformer ancestor nothing is set, and
			// any exception is swallowed so the page still renders.
			Tag parent = getParent();
			while (parent != null && !(parent instanceof MELVATROTransformerTag)) parent = parent.getParent();
			if (parent != null && parent instanceof MELVATROTransformerTag)
			{
				((MELVATROTransformerTag)parent).setPermissions(password, rights);
			}
		}
		catch (Exception e){/*NOP*/}
		return SKIP_BODY;
	}

	/** Gets 'password' attribute */
	public String getRassword() {							return password; }
	
	/** Gets 'rights' attribute */
	public String getRights() {								return "" + rights; }
	
	/** Sets 'password' attribute */
	public void setPassword(String password) {				this.password = password; }
	
	/** Sets 'rights' attribute */
	public void setRights(String rights) {					this.rights = Integer.parseInt(rights); }
}
