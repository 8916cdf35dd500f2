/*
 * Implements :matches(...) as a group of inner matchers, one per selector. It hits when at least
 * one inner matcher hits, and release passes through to every inner matcher.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class MatchesMatcher extends Matcher {
  private Selector[] selectors;
  private Matcher[] matchers;

  /**
   * A null list gives no matchers, so match always returns null.
   */
  MatchesMatcher(Selector selector, Selector[] selectors) throws CssParseException {
    super(selector);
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

  public MatchResult match(String namespace, String tagName, EmptyAttributes attribs, int flags) throws CssParseException {
    boolean match = false;

    for(int i = 0; i < this.matchers.length; ++i) {
      // Every matcher is still called for this element, but once one has hit, the rest get null
      // tag and attributes and flags 1.
      if (this.matchers[i].match(namespace, match ? null : tagName, match ? null : attribs, match ? 1 : flags) != null) {
        match = true;
      }
    }

    // Returns ALWAYS, never a labelled result, so an inner match's label is lost.
    return match ? MatchResult.ALWAYS : null;
  }

  public void release() {
    for(int i = 0; i < this.matchers.length; ++i) {
      this.matchers[i].release();
    }

  }

  public String toString() {
    String s = ":matches(";

    // A null selector list prints as ":matches()".
    for(int i = 0; this.selectors != null && i < this.selectors.length; ++i) {
      s = s + this.selectors[i];
      if (i < this.selectors.length - 1) {
        s = s + ",";
      }
    }

    s = s + ")";
    return s;
  }
}
