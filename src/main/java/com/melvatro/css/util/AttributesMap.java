package com.melvatro.css.util;

import org.xml.sax.Attributes;

/**
 * Wraps SAX Attributes so that values can be looked up by name.
 */
public class AttributesMap extends EmptyAttributes
{
  private Attributes attributes;

  public AttributesMap(Attributes attr)
  {
    this.attributes = attr;
  }
  
  public Object get(Object name)
  {
    // The name must be a String; SAX returns null for an absent attribute.
    return attributes.getValue((String)name);
  }
}
