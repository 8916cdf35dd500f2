/*
 * Passes file-saving settings (directory, uri, name, redirect target and method, debug flag) from
 * JSP attributes to the nearest enclosing MELVATROTransformerTag when the tag ends. This tag can
 * fail the page: a "pdf" redirect without a uri raises a JspException, which is rethrown, while
 * any other exception is swallowed. The body is always skipped.
 */
package com.melvatro.taglib.javax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PD4SaveFile extends TagSupport {

    private static final long serialVersionUID = 9079005922785711366L;

    private String dir;

    private String uri;

    private String name;

    private String redirect;
    
    private String redirectMethod;

    private boolean debug = false;


    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }

    /**
     * Passes the save settings to the nearest enclosing MELVATROTransformerTag, after checking that
     * the redirect and uri attributes fit together.
     */
    public int doEndTag() throws JspException {
        try {
            Tag parent = getParent();
            for (; parent != null && !(parent instanceof MELVATROTransformerTag); parent = parent.getParent()) ;
            // This check runs before the parent is tested, so the missing-uri error is raised even
            // when no transformer encloses the tag; "PDF" also matches because the comparison
            // ignores case.
            if (redirect != null && redirect.equalsIgnoreCase("pdf") && uri == null) {
                throw new JspException("attribute value of \"redirect\" requires attribute \"uri\" set");
            } else if (parent != null && parent instanceof MELVATROTransformerTag) {
                ((MELVATROTransformerTag) parent).setSaveFile(dir, uri, name, redirect, redirectMethod, debug);
            }
        } catch (JspException jex) {
            // Rethrown so the validation error reaches the container instead of being hidden by
            // the catch-all below.
            throw jex;
        } catch (Exception ex) {
        }
        return SKIP_BODY;
    }

    public String getDebug() {
        return debug + "";
    }

    public void setDebug(String debug) {
        // Only the exact lowercase string "true" turns debug on; "TRUE", "yes" or null all give
        // false.
        this.debug = "true".equals(debug);
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getRedirectMethod() {
        return redirectMethod;
    }

    public void setRedirectMethod(String redirectMethod) {
        this.redirectMethod = redirectMethod;
    }
}
