/*
 * Builds one child matcher per listed selector at construction, then on each element runs all of
 * them and reports ALWAYS only when every child returned null. release passes on to each child,
 * and toString rebuilds the :not(...) text from the stored selectors.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class NotMatcher extends Matcher {
  private Selector[] selectors;
  private Matcher[] matchers;

  NotMatcher(Selector selector, Selector[] selectors) throws CssParseException {
    super(selector);
    // With null selectors the matcher array is empty, so match always returns ALWAYS, release does
    // nothing and toString gives ":not()".
    if (selectors != null) {
      this.matchers = new Matcher[selectors.length];

      for (int i = 0; i < selectors.length; ++i) {
        this.matchers[i] = selectors[i].createMatcher();
      }
    } else {
      this.matchers = new Matcher[0];
    }

    this.selectors = selectors;
  }

  /**
   * Matches only when no listed selector matches; an empty list always matches.
   */
  public MatchResult match(String namespace, String tagName, EmptyAttributes attribs, int flags) throws CssParseException {
    boolean match = true;

    for(int i = 0; i < this.matchers.length; ++i) {
      // Every matcher is still called, but after the first hit the rest are called with flags 1.
      if (this.matchers[i].match(namespace, tagName, attribs, match ? flags : 1) != null) {
        // Any non-null child result counts as a hit here, BLOCKED included.
        match = false;
      }
    }

    return match ? MatchResult.ALWAYS : null;
  }

  public void release() {
    for(int i = 0; i < this.matchers.length; ++i) {
      this.matchers[i].release();
    }

  }

  public String toString() {
    String s = ":not(";

    for(int i = 0; this.selectors != null && i < this.selectors.length; ++i) {
      s = s + this.selectors[i].toString();
      if (i < this.selectors.length - 1) {
        s = s + ",";
      }
    }

    s = s + ")";
    return s;
  }
}
