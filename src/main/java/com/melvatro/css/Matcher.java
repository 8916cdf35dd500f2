/*
 * Per-selector matching state: it keeps its source selector and answers match for one element at a
 * time. StyleMatcher calls release from endMatch.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public abstract class Matcher {
  private com.melvatro.css.Selector selector;

  Matcher(com.melvatro.css.Selector selector) {
    this.selector = selector;
  }

  public com.melvatro.css.Selector getSelector() {
    return this.selector;
  }

  public abstract MatchResult match(String namespace, String tagName, EmptyAttributes attributes, int flags) throws CssParseException;

  public abstract void release();
}
