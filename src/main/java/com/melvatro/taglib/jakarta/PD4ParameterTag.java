package com.melvatro.taglib.jakarta;

import jakarta.servlet.jsp.JspException;
import jakarta.servlet.jsp.tagext.Tag;
import jakarta.servlet.jsp.tagext.TagSupport;

/**
 * Adds one key/value pair to the nearest enclosing PD4ParametersTag, even if other tags sit
 * between them.
 */
public class PD4ParameterTag extends TagSupport {

  private static final long serialVersion = 543759709815372822L;

  private String key;

  private String value;

  /**
   * Returns the key.
   * @return String
   */
  public String getKey() {
    return key;
  }

  /**
   * Returns the value.
   * @return String
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets the key.
   * @param key The key to set
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Sets the value.
   * @param value The value to set
   */
  public void setValue(String value) {
    this.value = value;
  }

  public int doStartTag() throws JspException {
    // The body is never evaluated.
    return SKIP_BODY;
  } 

  public int doEndTag() throws JspException {
    // A pair missing either its key or its value is ignored.
    if(key==null || value==null) return SKIP_BODY;

    try {
      Tag container = getParent();
      // Walks up the ancestors until a PD4ParametersTag is found or none remain.
      while(container!=null && !(container instanceof PD4ParametersTag)) {
        container=container.getParent();
      }

      if(container!=null) {
        if(container instanceof PD4ParametersTag) {
          ((PD4ParametersTag)container).put(key, value);
        }
      }
    } catch(Exception ex) {}

    return SKIP_BODY;
  }

}
