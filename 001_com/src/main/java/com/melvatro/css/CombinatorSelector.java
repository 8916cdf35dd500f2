package com.melvatro.css;

import com.melvatro.css.util.Attributes2;
import com.melvatro.util.BooleanStack;

public class CombinatorSelector extends Matcher
{
  private Matcher first;
  private Matcher second;

  private BooleanStack tracker = new BooleanStack(4);
  boolean pending;

  public CombinatorSelector(Selector selector, Matcher first, Matcher second)
  {
    super(selector);
    this.first = first;
    this.second = second;
  }

  public void release()
  {
    first.release();
    second.release();
    // pending takes back the flag pushed by the most recent unreleased match call, so match and
    // release calls must pair up.
    pending = tracker.pop();
  }

  public MatchResult match(String namespace, String name,
                           Attributes2 attr, int tag)
    throws ParseException2
  {
    MatchResult result = first.match(namespace, name, attr, tag);
    // A labelled result from the first matcher ends the match, pushing a no-match flag for release
    if (result != null && result.getLabel() != null) { tracker.push(false); return null; }

    // Records whether the first matcher matched this element; release pops it back into pending.
    tracker.push(result != null);
    MatchResult rc = second.match(namespace, name, attr, tag);
    // The second result only counts while the first one is pending
    if (!pending) rc = null;
    // Cleared so that a later match counts only once a release has restored pending.
    pending = false;
    return rc;
  }
}
