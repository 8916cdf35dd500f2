/*
 * Takes one key/value pair from JSP tag attributes and, when the tag ends, hands it to the nearest
 * enclosing PD4ParametersTag, which gathers such pairs into a map. The body is skipped. Nothing
 * happens if either attribute is missing, and any exception raised while passing the pair up is
 * swallowed.
 */
package com.melvatro.taglib.javax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class PD4ParameterTag extends TagSupport {

    private static final long serialVersionUID = 543759709815372822L;

    private String key;

    private String value;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int doStartTag() throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        if (key != null && value != null) {
            try {
                Tag parent = getParent();
                // Climbs past ancestors of other types, so the pair still reaches the collector
                // through tags in between; parent ends null if there is none.
                for (; parent != null && !(parent instanceof PD4ParametersTag); parent = parent.getParent()) ;
                if (parent != null && parent instanceof PD4ParametersTag)
                    ((PD4ParametersTag) parent).put(key, value);
            } catch (Exception ex) {
            }
        }
        return SKIP_BODY;
    }

}
