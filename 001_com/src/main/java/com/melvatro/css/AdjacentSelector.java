package com.melvatro.css;

import java.io.PrintWriter;

public class AdjacentSelector extends Selector {
  private Selector first;
  private Selector second;

  AdjacentSelector(Selector a, Selector b) {
    first = a;
    second = b;
  }

  /**
   * Specificity is 0 when either side is missing; otherwise the two sides are combined.
   */
  public int specificity() throws ParseException {
    return first != null && second != null ? combineSpecificity(first.specificity(), second.specificity()) : 0;
  }

  public void write(PrintWriter sb) {
    if (first != null) {
      first.write(sb);
    } else {
      sb.print("NULL");
    }

    sb.print("+");
    if (second != null) {
      second.write(sb);
    } else {
      sb.print("NULL");
    }

  }

  public Matcher newMatcher() throws ParseException {
    // A missing side yields a matcher that never matches, not an exception.
    return (Matcher)(first == null || second == null ? new DummyMatcher(null) : new CombinatorSelector(this, first.newMatcher(), second.newMatcher()));
  }
}
