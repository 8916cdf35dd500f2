package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

/**
 * Answers :first-child from a single flag that match sets and release clears.
 */
public class FirstChildMatcher extends Matcher
{
  private boolean returned;
  
  FirstChildMatcher(PseudoClassSelector sel)
  {
    super(sel);
  }

  public void release()
  {
    // Clearing the flag here makes the next match call return null again.
    returned = false;
  }
  
  public MatchResult match(String ns, String name, EmptyAttributes attr, int flags)
  {
    // The result reports whether match already ran since the last release, so the first call after
    // a release returns null.
    boolean result = returned;
    returned = true;
    return result ? MatchResult.ALWAYS : null;
  }
  
  public String toString()
  {
    return ":first-child";
  }
}
