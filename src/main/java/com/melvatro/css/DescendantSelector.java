/*
 * Joins two selectors as ancestor and descendant, building one cached sequence matcher from their
 * matchers and printing the two parts separated by a space.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Selector for a descendant combination of two selectors.
 */
public class DescendantSelector extends Selector
{
  private Selector left;
  private Selector right;

  SequenceMatcher matcher;

  DescendantSelector(Selector pred, Selector succ)
  {
    right=succ;
    left=pred;
  }

  public Matcher createMatcher() throws CssParseException
  {
    if (left==null || right==null)
    {
      // A missing part gives a fresh DummyMatcher on each call, and nothing is cached.
      return new DummyMatcher(null);
    }
    if (matcher == null)
    {
      // Built once, so later calls return the same matcher object.
      matcher = new SequenceMatcher(this, left.createMatcher(), 
                                    right.createMatcher());
    }
    return matcher;
  }

  /**
   * Combines the specificities of both parts.
   */
  public int specificity() throws CssParseException
  {
    if (left==null || right==null) return 0;
    return add(left.specificity(), right.specificity());
  }

  public void writeTo(PrintWriter writer)
  {
    if (left!=null)
    {
      left.writeTo(writer);
    }
    else
    {
      // The placeholder keeps the output readable when a part is missing.
      writer.print("NULL");
    }
    writer.print(" ");
    if (right!=null)
    {
      right.writeTo(writer);
    }
    else
    {
      writer.print("NULL");
    }
  }
}
