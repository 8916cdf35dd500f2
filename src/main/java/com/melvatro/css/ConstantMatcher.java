/*
 * Lets a pseudo-class be answered with one fixed result regardless of the element it is asked
 * about.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

/**
 * Matcher that always returns the same MatchResult, built from the
 * pseudo-class name.
 */
public class ConstantMatcher extends Matcher
{
  MatchResult result;

  ConstantMatcher(PseudoClass sel, String txt)
  {
    super(sel);
    // Built once, so every match returns this same MatchResult instance.
    result = new MatchResult(txt);
  }

  /**
   * Holds no per-element state, so there is nothing to undo.
   */
  public void release()
  {
  }
  
  public MatchResult match(String ns, String name, EmptyAttributes attr, int flags)
  {
    return result;
  }
  
  public String toString()
  {
    // Prints whatever MatchResult.toString gives for the text passed in.
    return result.toString();
  }
}
