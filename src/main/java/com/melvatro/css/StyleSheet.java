/*
 * Keeps stylesheet items in insertion order and indexes each single-selector style rule by its
 * selector. findOrCreateRule looks rules up through that index and appends any rule it creates
 * through addRule, so the new rule is indexed and listed too. writeTo emits the listed items in
 * order, one per line.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Represents an in-memory version of a CSS stylesheet.
 */
public class StyleSheet
{
  Vector items = new Vector();
  /** Hashtable<Selector, StyleRule> */
  Hashtable            bySelector = new Hashtable(); 
  
  public StyleSheet()
  {
  }
  
  public void addRule(Object stylesheetItem)
  {
    if (stylesheetItem instanceof StyleRule)
    {
      StyleRule asRule = (StyleRule) stylesheetItem;
      // Rules with more than one selector are listed but not indexed, so findOrCreateRule cannot
      // find them. A later rule with an equal selector replaces the earlier index entry, while
      // both stay in items.
      if (asRule.selectors.length == 1)
      {
        bySelector.put(asRule.selectors[0], stylesheetItem);
      }
    }
    
    items.add(stylesheetItem);
  }

  public Selector createSelector(String elementName, String className)
  {
    QualifiedNameSelector typeSelector = null;
    if (elementName != null)
      typeSelector = new QualifiedNameSelector(null, null, elementName);
    
    // If both names are null, null is returned. Given ("p", "note"), the result is a compound of
    // the type selector p and the class selector note.
    if (className == null)
      return typeSelector;
    
    Selector selector = new ClassSelector(className);
    if (typeSelector != null)
      selector = new CompoundSelector(typeSelector, selector);
    
    return selector;
  }

  /**
   * Finds the existing ruleset with a given selector, or creates a new empty one.
   */
  public StyleRule findOrCreateRule(Selector selector, boolean createIfNotFound)
  {
    StyleRule styleRule = (StyleRule) bySelector.get(selector);
    // When createIfNotFound is false, a missing rule yields null.
    if (styleRule != null || !createIfNotFound)
      return styleRule;
    
    Selector [] selectors = {selector};
    styleRule = new StyleRule(selectors);
    
    addRule(styleRule);
    return styleRule;
  }
  
  /**
   * Write the stylesheet to a writer.
   */
  public void writeTo(PrintWriter out)
  {
    Object      next;
    
    for (int i = 0; i < items.size(); i++)
    {
      next = items.get(i);
      
      // Items of any kind not tested below are skipped and produce no output.
      if (next instanceof ImportRule)
      {
        ((ImportRule) next).writeTo(out);
        out.println();
      }
      else if (next instanceof StyleRule)
      {
        ((StyleRule) next).writeTo(out);
        out.println();
      }
      else if (next instanceof MediaRule)
      {
        ((MediaRule) next).writeTo(out);
        out.println();
      }
      else if (next instanceof PageRule)
      {
        ((PageRule) next).writeTo(out);
        out.println();
      }
      else if (next instanceof FontFaceRule)
      {
        ((FontFaceRule) next).writeTo(out);
        out.println();
      }
    }
  }
  
  public Iterator iterator()
  {
    return this.items.iterator();
  }
}
