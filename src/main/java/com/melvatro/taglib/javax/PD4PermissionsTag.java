/*
 * Carries a password and an integer rights value from JSP attributes to the nearest enclosing
 * MELVATROTransformerTag when the tag ends. The body is skipped, and both values are always
 * passed: when unset they are null and 0.
 */
package com.melvatro.taglib.javax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PD4PermissionsTag extends TagSupport {

    private static final long serialVersionUID = 8930198526866967293L;

    private String password = null;

    private int rights = 0;


    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }

    /**
     * Hands password and rights to the nearest enclosing MELVATROTransformerTag. Without such an
     * ancestor the tag has no effect.
     */
    public int doEndTag() throws JspException {
        try {
            Tag parent = getParent();
            for (; parent != null && !(parent instanceof MELVATROTransformerTag); parent = parent.getParent()) ;
            if (parent != null && parent instanceof MELVATROTransformerTag)
                ((MELVATROTransformerTag) parent).setPermissions(password, rights);
        } catch (Exception ex) {
        }
        return SKIP_BODY;
    }

    public String getRassword() {
        return password;
    }

    /**
     * Returns the number as text, e.g. 4 becomes "4", matching the String-typed setter.
     */
    public String getRights() {
        return rights + "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text such as "abc" or an empty
     * attribute, and the setter lets it propagate.
     */
    public void setRights(String rights) {
        this.rights = Integer.parseInt(rights);
    }

}
