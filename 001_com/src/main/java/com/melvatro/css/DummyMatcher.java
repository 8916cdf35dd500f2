package com.melvatro.css;

import com.melvatro.css.util.Attributes2;

/**
 * Never matches and holds no state; stands in when a selector side is missing.
 */
public class DummyMatcher extends Matcher {
  DummyMatcher(Selector selector) {
    super(selector);
  }

  public MatchResult match(String namespace, String tagName, Attributes2 attribs, int depth) {
    return null;
  }

  public void release() {
  }

  public String toString() {
    return "[DUMMY]";
  }
}
