package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class UniversalMatcher extends Matcher {
  public UniversalMatcher(UniversalSelector selector) {
    super(selector);
  }

  /**
   * Matches every element, whatever its namespace, name, attributes or flags.
   */
  public MatchResult match(String ns, String element, EmptyAttributes attribs, int flags) {
    return MatchResult.ALWAYS;
  }

  public void release() {
  }

  public String toString() {
    return "*";
  }
}
