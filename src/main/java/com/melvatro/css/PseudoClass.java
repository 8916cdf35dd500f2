package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Represents a pseudo-class. The name after the colon is used as a
 * constant MatchResult.
 */
public class PseudoClass extends Selector
{
  private String name;

  PseudoClass(String s)
  {
    // Interned so that equal names share one String instance; null is kept as is.
    name = s == null ? s : s.intern();
  }

  public Matcher createMatcher()
  {
    return new ConstantMatcher(this, name);
  }

  public int specificity()
  {
    return 1;
  }

  public void writeTo(PrintWriter writer)
  {
    writer.print(":");
    writer.print(name);
  }
}
