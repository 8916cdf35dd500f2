package com.melvatro.css;

import java.io.PrintWriter;

public class SiblingSelector extends Selector {
  private Selector first;
  private Selector second;

  SiblingSelector(Selector first, Selector second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Specificity is 0 when either side is missing; otherwise the two sides are combined.
   */
  public int specificity() throws CssParseException {
    return first != null && second != null ? add(first.specificity(), second.specificity()) : 0;
  }

  public void writeTo(PrintWriter writer) {
    if (first != null) {
      first.writeTo(writer);
    } else {
      writer.print("NULL");
    }

    writer.print("~");
    if (second != null) {
      second.writeTo(writer);
    } else {
      writer.print("NULL");
    }

  }

  public Matcher createMatcher() throws CssParseException {
    // A missing side yields a matcher that never matches, not an exception.
    return first == null || second == null ? new DummyMatcher(null) : new GeneralSiblingMatcher(this, first.createMatcher(), second.createMatcher());
  }
}
