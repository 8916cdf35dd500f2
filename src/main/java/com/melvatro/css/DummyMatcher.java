/*
 * Matcher that never matches: match always returns null and release does nothing.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class DummyMatcher extends Matcher {
  DummyMatcher(Selector selector) {
    super(selector);
  }

  public MatchResult match(String namespace, String tagName, EmptyAttributes attribs, int flags) {
    return null;
  }

  public void release() {
  }

  public String toString() {
    return "[DUMMY]";
  }
}
