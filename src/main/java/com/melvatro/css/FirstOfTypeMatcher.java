/*
 * Tracks, for each nesting level, which element names have already appeared, so each name matches
 * only once among siblings.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import java.util.HashSet;

/**
 * Matches the first element of each name. The names seen so far are
 * kept on a stack.
 */
public class FirstOfTypeMatcher extends Matcher
{
  private CounterStack stash = new CounterStack();
  private HashSet seen;

  FirstOfTypeMatcher(PseudoClassSelector sel)
  {
    super(sel);
  }

  public void release()
  {
    // Brings back the set of names that was saved when this element was matched.
    seen = (HashSet)stash.pop();
  }
  
  public MatchResult match(String ns, String name, EmptyAttributes attr, int flags)
  {
    boolean result = false;
    
    // A null set means this is the first element at this level, so it matches whatever its name.
    if (seen == null)
    {
      seen = new HashSet();
      result = true; 
    }
    
    // For siblings p, div, p, each followed by a release, the first two match and the second p
    // does not, because release restored {p, div} before it.
    if (!seen.contains(name))
    {
      seen.add(name);
      result = true;
    }

    // The set is saved and then cleared, so the children of this element start with a fresh set.
    stash.push(seen);
    seen = null;

    return result ? MatchResult.ALWAYS : null;
  }
  
  public String toString()
  {
    return ":first-of-type";
  }
}
