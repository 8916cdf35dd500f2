/*
 * Gathers the key/value pairs that nested PD4ParameterTag instances put while its body runs, and
 * at its end passes the map to the nearest enclosing MELVATROTransformerTag through
 * setDynamicParams. The map is created only on the first put, and any exception while passing it
 * up is swallowed.
 */
package com.melvatro.taglib.javax;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class PD4ParametersTag extends BodyTagSupport {

    private static final long serialVersionUID = -8791224807895245230L;

    private HashMap<String, String> parameters;

    public void put(String k, String v) {
        if (parameters == null)
            parameters = new HashMap<String, String>();
        parameters.put(k, v);
    }

    @Override
    public int doStartTag() throws JspException {
        // Reset on every start because the container may reuse a tag handler instance; a map left
        // from an earlier use would otherwise leak into this one.
        parameters = null;
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doEndTag() throws JspException {
        // With no nested pair, the transformer's dynamic params are left untouched rather than set
        // to an empty map.
        if (parameters == null)
            return SKIP_BODY;
        try {
            Tag parent = getParent();
            for (; parent != null && !(parent instanceof MELVATROTransformerTag); parent = parent.getParent()) ;
            if (parent != null && parent instanceof MELVATROTransformerTag)
                ((MELVATROTransformerTag) parent).setDynamicParams(parameters);
        } catch (Exception ex) {
        }
        return SKIP_BODY;
    }
}
