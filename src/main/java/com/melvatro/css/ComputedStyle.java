/*
 * Bundles the base Style with one Style per @page name, creates page entries on demand, and drops
 * the page table when it empties. Copies are deep. Equality and hashing treat a missing page table
 * and an empty one as the same, so a style that gained and then lost a page still equals a fresh
 * one.
 */
package com.melvatro.css;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the base declarations and the declarations of named @page
 * rules.
 */
public class ComputedStyle
{
  /** Default Style object. */
  Style base = new Style();
  /** Page name to Style mapping, if any @page rules were added. */
  Hashtable pages;

  public ComputedStyle()
  {
  }

  /**
   * Copying constructor.
   */
  protected ComputedStyle(ComputedStyle other)
  {
    // Deep copy: each Style is copied, so edits to the copy never reach the source.
    if (other.base != null) base = other.base.copy();
    if (other.pages != null)
    {
      pages = new Hashtable();
      Iterator i = other.pages.entrySet().iterator();
      while (i.hasNext())
      {
        Map.Entry entry = (Map.Entry) i.next();
        pages.put(entry.getKey(), ((Style) entry.getValue()).copy());
      }
    }
  }

  public Iterator keys()
  {
    // Returns null rather than an empty iterator when no @page rule is held.
    if (pages == null)
      return null;
    
    // The iterator runs over the live table; a removePage during iteration makes Hashtable's
    // fail-fast iterator throw ConcurrentModificationException on its next step.
    return pages.keySet().iterator();
  }

  public Style getBase()
  {
    return base;
  }

  /**
   * Returns the Style object associated with the @page name,
   * creating it if there is none yet.
   */
  public Style getPage(String name)
  {
    Style rc = null;
    // The table is created on first use, so getPage always returns a stored, non-null
    // Style.
    if (pages == null)
      pages = new Hashtable();
    else
      rc = (Style) pages.get(name);

    // For example, getPage("first") on a fresh object creates the table, stores an empty Style
    // under "first" and returns it; a second call returns that same object.
    if (rc == null)
    {
      rc = new Style();
      pages.put(name, rc);
    }
    return rc;
  }

  /**
   * Remove Style associated with the @page name.
   */
  public void removePage(String name)
  {
    if (pages != null)
    {
      pages.remove(name);
      // The empty table is dropped, so keys() goes back to returning null.
      if (pages.size() == 0) pages = null;
    }
  }

  public boolean isEmpty()
  {
    // A page table with entries makes the style non-empty even when those page Styles are
    // themselves empty.
    return ((pages == null || pages.size() == 0) && base.isEmpty());
  }

  public boolean equals(Object o)
  {
    if (o.getClass() != getClass()) return false;
    ComputedStyle other = (ComputedStyle) o;

    if (!base.equals(other.base)) return false;
    // A null table and an empty table count as equal.
    boolean devoid1 = pages == null || pages.size() == 0,
      devoid2 = other.pages == null || other.pages.size() == 0;
    if (devoid1 && devoid2) return true;

    // If one side has pages and the other has none, they differ; otherwise the tables compare
    // entry by entry with Style.equals.
    if (devoid1 != devoid2) return false;
    return pages.equals(other.pages);
  }

  public String toString()
  {
    String rc = "";
    if (pages != null)
    {
      // Hashtable does not keep insertion order, so pages may print in any order.
      Iterator i = pages.keySet().iterator();
      while (i.hasNext())
      {
        String key = (String) i.next();
        // Each page is written as "@name {declarations}" on its own line, before the base
        // declarations.
        rc += "@" + key + " {" + pages.get(key) + "}\n";
      }
    }
    return rc + base.toString();
  }

  public int hashCode()
  {
    int rc = base.hashCode();
    // An empty table adds nothing, matching equals, which treats empty and null tables alike.
    if (pages != null && pages.size() != 0) rc += pages.hashCode();
    return rc;
  }

  public ComputedStyle copy()
  {
    return new ComputedStyle(this);
  }
}
