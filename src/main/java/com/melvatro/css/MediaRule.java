/*
 * Holds an @media block, a set of media types and an ordered list of child rules, and writes it
 * back as CSS text. Children are written in the order add received them.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class MediaRule
{
  /**
   * Written as given, separated by commas; the Set implementation decides their order.
   */
  Set mediaTypes;
  Vector rules;

  public MediaRule(Set mediaTypes)
  {
    this.rules = new Vector();
    this.mediaTypes = mediaTypes;
  }

  public void add(Object chi)
  {
    rules.add(chi);
  }

  public void writeTo(PrintWriter writer)
  {
    writer.print("@media ");
    // The delimiter is empty only before the first type, so {print, screen} gives "@media print,
    // screen {", in Set iteration order.
    String delim = "";
    Iterator i = mediaTypes.iterator();
    while (i.hasNext())
    {
      writer.print(delim);
      writer.print(i.next());
      delim = ", ";
    }
    // Each written child is followed by an empty line before the closing brace.
    writer.println(" {");
    i = rules.iterator();
    while (i.hasNext())
    {
      Object chi = i.next();
      // Only style rules and nested MediaRule objects are written; other children are skipped.
      if (chi instanceof StyleRule)
      {
        ((StyleRule) chi).writeTo(writer);
        writer.println();
      }
      else if (chi instanceof MediaRule)
      {
        ((MediaRule) chi).writeTo(writer);
        writer.println();
      }
    }
    writer.println("}");
  }
}
