/*
 * Keeps a style sheet's rules in insertion order and indexes each style rule that has exactly one
 * selector under that selector. getOrCreate uses the index to find or append a rule for a
 * selector, such as one parse builds from an element type and a class name. write prints the rules
 * back in list order.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class StylesheetHandler
{
  Vector rules;
  Hashtable byName;

  public StylesheetHandler()
  {
    rules = new Vector();
    byName = new Hashtable();
  }

  public void add(Object chi)
  {
    if (chi instanceof StyleRule)
    {
      Selector[] ch = ((StyleRule) chi).selectors;
      // Multi-selector rules are listed but not indexed; a later rule with an equal single
      // selector replaces the index entry while both stay listed.
      if (ch.length == 1) byName.put(ch[0], chi);
    }
    rules.add(chi);
  }

  public Selector parse(String type, String scls)
  {
    Selector rc = null;
    if (type != null)
      rc = new ElementSelector(null, null, type);

    if (scls != null)
    {
      Selector csel = new ClassSelector(scls);
      if (rc != null)
        rc = new CompoundSelector(rc, csel);
      else
        rc = csel;
    }
    // Null when both arguments are null; "p" with "note" gives a compound of element and class
    // selector.
    return rc;
  }

  public StyleRule getOrCreate(Selector sel, boolean create)
  {
    StyleRule rc = (StyleRule) byName.get(sel);
    // With create false a missing rule yields null; a created rule goes through add, so it is both
    // listed and indexed.
    if (rc == null && create)
    {
      Selector[] list = new Selector[] { sel };
      rc = new StyleRule(list);
      add(rc);
    }
    return rc;
  }

  public void write(PrintWriter writer)
  {
    // Objects of any other kind are skipped, and each printed rule is followed by a line break.
    Iterator i = rules.iterator();
    while (i.hasNext())
    {
      Object obj = i.next();
      if (obj instanceof com.melvatro.css.FontFaceRule)
      {
        ((com.melvatro.css.FontFaceRule) obj).write(writer);
        writer.println();
      }
      else if (obj instanceof DeclarationHandler)
      {
        ((StyleRule) obj).write(writer);
        writer.println();
      }
      else if (obj instanceof MediaRule2)
      {
        ((MediaRule2) obj).write(writer);
        writer.println();
      }
      else if (obj instanceof MediaRule)
      {
        ((MediaRule) obj).write(writer);
        writer.println();
      }
      else if (obj instanceof PageRule)
      {
        ((PageRule) obj).write(writer);
        writer.println();
      }
    }
  }

  public Iterator iterator()
  {
    return rules.iterator();
  }
}
