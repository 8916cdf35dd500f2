/*
 * Result of a match: ALWAYS and BLOCKED are shared sentinels compared by identity, while other
 * results carry a label. StyleMatcher uses that label to pick a pseudo-element style, and null
 * means no match.
 */
package com.melvatro.css;

public class MatchResult {
  String label;
  public static final MatchResult ALWAYS = new MatchResult();
  public static final MatchResult BLOCKED = new MatchResult();

  private MatchResult() {
  }

  MatchResult(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public String toString() {
    if (this == ALWAYS) {
      return " ALWAYS";
    } else {
      return this == BLOCKED ? " BLOCKED" : " (MATCH: " + label + ")";
    }
  }
}
