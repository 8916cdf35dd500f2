/*
 * Builds the cascaded style for one element at a time during a depth-first walk. addStylesheet
 * puts bare class and element selectors into two hash tables and keeps the other selectors as
 * stateful matchers in a RuleBlock; for a sheet with pseudo types, every selector goes into the
 * RuleBlock. Each matchElement call builds a fresh RuleSet and applies the indexed rules and then
 * the block rules. For each property it keeps the CascadeValue that wins on importance, then
 * specificity, then rule order. Each matchElement needs a matching endMatch, and mergedRules reads
 * the latest RuleSet.
 */
package com.melvatro.css;

import com.melvatro.css.util.Attributes2;
import com.melvatro.util.Base;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class StyleMatcher extends Base {
  RuleSet ruleSet;
  Vector ruleBlocks = new Vector();
  Hashtable classRules = new Hashtable();
  Hashtable tagRules = new Hashtable();
  /**
   * Counts matchElement calls not yet closed by endMatch; a matcher created later replays this
   * many levels.
   */
  int depth;
  /**
   * Index for the next rule and the cascade's order key, so later rules win ties. Inline styles
   * and overrides use it to rank after every rule added so far.
   */
  int ruleCounter;
  HashMap<String, Style> cache = new HashMap<String, Style>();

  private static boolean isClassSelector(Selector a) {
    return a instanceof ClassSelector;
  }

  private static boolean isTagSelector(Selector a) {
    return a instanceof ElementSelector;
  }

  /**
   * Runs only for sheets without pseudo types. Selectors that are neither class nor element
   * selectors are left for RuleBlock.addEntries.
   */
  private void indexSelectors(StyleRule rule, int ruleIdx) {
    for(int i = 0; i < rule.selectors.length; ++i) {
      Selector a = rule.selectors[i];
      Vector arr;
      if (isClassSelector(a)) {
        ClassSelector cs = (ClassSelector)a;
        arr = (Vector)this.classRules.get(cs.className);
        if (arr == null) {
          arr = new Vector();
          this.classRules.put(cs.className, arr);
        }

        arr.add(new RuleEntry(cs.newMatcher(), rule, ruleIdx));
      } else if (isTagSelector(a)) {
        ElementSelector es = (ElementSelector)a;
        arr = (Vector)this.tagRules.get(es.getTagName());
        if (arr == null) {
          arr = new Vector();
          this.tagRules.put(es.getTagName(), arr);
        }

        arr.add(new RuleEntry(es.newMatcher(), rule, ruleIdx));
      }
    }

  }

  /**
   * With pseudoTypes null, the block's values land in the base declarations; with a set, they land
   * in each page named by the set. ruleCounter advances once per StyleRule, not per selector, so
   * all selectors of one rule share one order. Objects that are not StyleRule are skipped and take
   * no index.
   */
  public void addStylesheet(StylesheetHandler handler, final Set pseudoTypes) throws ParseException {
    RuleBlock block = new RuleBlock(handler, pseudoTypes);

    for (Object o : handler.rules) {
      if (o instanceof StyleRule) {
        StyleRule rule = (StyleRule) o;
        if (pseudoTypes == null) {
          indexSelectors(rule, ruleCounter);
        }
        block.addEntries(rule, depth, ruleCounter++, pseudoTypes != null);
      }
    }

    ruleBlocks.add(block);
  }

  private void applyWithSpecificity(Selector selector, int ruleIdx, DeclarationHandler handler, String pseudoElement, Set pseudoElements) throws ParseException {
    int specificity = selector.specificity();
    applyValues(specificity, ruleIdx, handler, pseudoElement, pseudoElements);
  }

  /**
   * Gets specificity 0x7f000000, far above the 256 an attribute selector reports, and order
   * ruleCounter, after every rule added so far. Importance is still compared first, so an
   * important rule value beats a non-important inline one.
   */
  public void applyInlineStyle(Style map) {
    applyValues(0x7f000000, ruleCounter, map, (String)null, (Set)null);
  }

  /**
   * Uses importance 0, specificity 0 and order ruleCounter, so it only fills an absent property or
   * replaces a value with importance 0 and specificity 0. A value from a specificity-256 selector
   * gives compare 0 - 256 < 0 and stays.
   */
  public void setOverride(String property, Object val) {
    if (val != null) {
      Style stree = ruleSet.getBase().getStyle();
      CascadeValue found = (CascadeValue)stree.get(property);
      CascadeValue c = new CascadeValue(val, 0, 0, ruleCounter);
      if (found == null || c.compare(found) > 0) {
        stree.put(property, c);
      }

    }
  }

  /**
   * A new value replaces the stored one only when compare is strictly positive, so an exact tie
   * keeps the value applied first. ImportantTerm values get importance 1.
   */
  private void applyValues(int specificity, int ruleIdx, DeclarationHandler handler, String pseudoElement, Set pseudoElements) {
    if (handler != null && handler.properties != null) {
      Set properties = handler.properties.entrySet();
      Iterator i = properties.iterator();

      while(i.hasNext()) {
        Map.Entry e = (Map.Entry)i.next();
        String property = (String)e.getKey();
        int important = 0;
        Object val = e.getValue();
        if (val instanceof ImportantTerm) {
          important = 1;
        }

        // Without a pseudo-element set, the body runs once against the base declarations; with
        // one, it writes the same value into each named page.
        Iterator j = pseudoElements == null ? null : pseudoElements.iterator();

        do {
          Declarations entry;
          if (j == null) {
            entry = ruleSet.getBase();
          } else {
            entry = ruleSet.getPage((String)j.next());
          }

          Style kvArray;
          if (pseudoElement == null) {
            kvArray = entry.getStyle();
          } else {
            kvArray = entry.getPseudoStyle(pseudoElement);
          }

          CascadeValue found = (CascadeValue)kvArray.get(property);
          CascadeValue c = new CascadeValue(val, specificity, important, ruleIdx);
          if (found == null || c.compare(found) > 0) {
            kvArray.put(property, c);
          }
        } while(j != null && j.hasNext());
      }
    }
  }

  /**
   * Splits the class attribute on spaces and lowercases each token, so only lowercase keys in
   * classRules can match; element and namespace are not checked. A repeated token reapplies the
   * same rules, and the resulting ties change nothing.
   */
  private void applyClassRules(String namespace, String element, Attributes2 attribs) throws ParseException {
    Object classAttr;
    if (attribs != null) {
      classAttr = attribs.get("class");
      if (classAttr != null) {
        for(StringTokenizer t = new StringTokenizer(classAttr.toString(), " "); t.hasMoreTokens(); ) {
          String className = t.nextToken().toLowerCase();
          Vector arr = (Vector)this.classRules.get(className);
          if (arr != null) {
            for(int i = 0; i < arr.size(); ++i) {
              RuleEntry entry = (RuleEntry)arr.get(i);
              this.applyWithSpecificity(entry.matcher.getSelector(), entry.order, entry.selectorList, (String)null, (Set)null);
            }
          }
        }
      }
    }

  }

  /**
   * Looks rules up by exact element name. A selector without a namespace applies in any namespace;
   * one with a namespace applies only when the element's namespace is non-null and equal.
   */
  private void applyTagRules(String namespace, String element) throws ParseException {
    Vector arr = (Vector)this.tagRules.get(element);
    if (arr != null) {
      for(int i = 0; i < arr.size(); ++i) {
        RuleEntry entry = (RuleEntry)arr.get(i);
        ElementSelector es = (ElementSelector)entry.matcher.getSelector();
        if (!es.hasNamespace() || namespace != null && es.getNamespace().equals(namespace)) {
          this.applyWithSpecificity(es, entry.order, entry.selectorList, (String)null, (Set)null);
        }
      }
    }

  }

  public void matchElement(String namespace, String element, Attributes2 attribs, int sibCnt) throws ParseException {
    ++this.depth;
    ruleSet = new RuleSet();
    this.applyTagRules(namespace, element);
    this.applyClassRules(namespace, element, attribs);

    for (Object o : ruleBlocks) {
      RuleBlock block = (RuleBlock) o;

      for (Object value : block.entries) {
        RuleEntry entry = (RuleEntry) value;

        // A Throwable from one matcher is printed and matching goes on with the next entry.
        try {
          MatchResult mr = entry.matcher.match(namespace, element, attribs, sibCnt);
          // Skips null (no match) and BLOCKED; any other result applies the rule, and its label
          // picks the pseudo-element style.
          if (mr != null && mr != MatchResult.BLOCKED) {
            this.applyWithSpecificity(entry.matcher.getSelector(), entry.order, entry.selectorList, mr.label, block.targets);
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void endMatch() {
    --this.depth;
    Iterator iterator = ruleBlocks.iterator();

    while(iterator.hasNext()) {
      RuleBlock block = (RuleBlock)iterator.next();
      for(int j = 0; j < block.entries.size(); ++j) {
        RuleEntry entry = (RuleEntry)block.entries.get(j);
        entry.matcher.release();
      }
    }

  }

  DeclarationHandler toValueMap(HashMap map) {
    if (map.isEmpty()) {
      return null;
    } else {
      DeclarationHandler results = new Style();
      Set values = map.entrySet();
      Iterator i = values.iterator();

      while(i.hasNext()) {
        Map.Entry e = (Map.Entry)i.next();
        results.put((String)e.getKey(), ((CascadeValue)e.getValue()).value);
      }

      return results;
    }
  }

  /**
   * Flattens the current RuleSet into plain values and copies base values in full. A page value,
   * main or pseudo-element, is copied only when the base lacks the property or the page value
   * compares higher. Base color at specificity 1, order 5 against page color at specificity 1,
   * order 3 gives -2, so the page gets no color.
   */
  public RuleSet mergedRules() {
    RuleSet dest = new RuleSet();
    Iterator pages = ruleSet.keys();
    Declarations base = ruleSet.getBase();
    if (pages != null) {
      while(pages.hasNext()) {
        String page = (String)pages.next();
        Declarations dec = ruleSet.getPage(page);
        Iterator entries = dec.pseudoKeys();
        if (entries != null) {
          while(entries.hasNext()) {
            String key = (String)entries.next();
            Style map = dec.getPseudoStyle(key);
            Style baseMap = base.getPseudoStyle(key);
            Iterator origEntries = map.keys();

            while(origEntries.hasNext()) {
              String property = (String)origEntries.next();
              CascadeValue found = (CascadeValue)map.get(property);
              CascadeValue baseFound = (CascadeValue)baseMap.get(property);
              // page values only win over base values with a stronger cascade
              if (baseFound != null && found.compare(baseFound) <= 0) {
                continue;
              }
              dest.getPage(page).getPseudoStyle(key).put(property, found.value);
            }
          }
        }

        Style map = dec.getStyle();
        Style baseMap = base.getStyle();
        Iterator origEntries = map.keys();

        while(origEntries.hasNext()) {
          String property = (String)origEntries.next();
          CascadeValue found = (CascadeValue)map.get(property);
          CascadeValue baseFound = (CascadeValue)baseMap.get(property);
          if (baseFound != null && found.compare(baseFound) <= 0) {
            continue;
          }
          dest.getPage(page).getStyle().put(property, found.value);
        }
      }
    }

    Iterator entries = base.pseudoKeys();
    if (entries != null) {
      while(entries.hasNext()) {
        String key = (String)entries.next();
        Style baseMap = base.getPseudoStyle(key);
        Iterator origEntries = baseMap.keys();

        while(origEntries.hasNext()) {
          String property = (String)origEntries.next();
          CascadeValue found = (CascadeValue)baseMap.get(property);
          dest.getBase().getPseudoStyle(key).put(property, found.value);
        }
      }
    }

    Style baseMap = base.getStyle();
    Iterator origEntries = baseMap.keys();

    while(origEntries.hasNext()) {
      String property = (String)origEntries.next();
      CascadeValue found = (CascadeValue)baseMap.get(property);
      dest.getBase().getStyle().put(property, found.value);
    }

    return dest;
  }

  /**
   * Only these three methods touch the tag-name cache; matching never fills or clears it.
   */
  public void clearCache() {
    this.cache.clear();
  }

  public Style getCached(String tagName) {
    return (Style)this.cache.get(tagName);
  }

  public void putCached(String tagName, Style style) {
    this.cache.put(tagName, style);
  }

  static class CascadeValue extends Term {
    int specificity;
    int important;
    int order;
    Object value;

    public CascadeValue(Object value, int specificity, int important, int order) {
      this.value = value;
      this.specificity = specificity;
      this.important = important;
      this.order = order;
    }

    /**
     * Positive when this value should win. Importance 1 at specificity 0 against importance 0 at
     * specificity 256 returns 1.
     */
    int compare(CascadeValue c) {
      if (important != c.important) {
        return important - c.important;
      } else if (specificity != c.specificity)
      {
        return specificity - c.specificity;
      } else
      {
        return order - c.order;
      }
    }

    public String toString() {
      return this.value == null ? "NULL" : this.value.toString();
    }

    public void write(PrintWriter sb) {
      if (value == null) {
        sb.print("NULL");
      } else {
        sb.print(value.toString());
      }
    }
  }

  static class RuleBlock {
    Vector entries;
    Set targets;
    StylesheetHandler stylesheet;

    RuleBlock(StylesheetHandler handler, Set targets) {
      this.entries = new Vector();
      this.stylesheet = handler;
      this.targets = targets;
    }

    /**
     * With isGeneric false, bare class and element selectors are skipped because indexSelectors
     * holds them.
     */
    void addEntries(StyleRule r, int depth, int ruleIdx, boolean isGeneric) throws ParseException {
      for(int i = 0; i < r.selectors.length; ++i) {
        Selector sel = r.selectors[i];
        if (isGeneric || !StyleMatcher.isClassSelector(sel) && !StyleMatcher.isTagSelector(sel)) {
          Matcher m = sel.newMatcher();

          // bring the new matcher up to the current nesting depth
          for(int d = depth; d > 0; --d) {
            m.match(null, "*", null, 0);
          }

          this.entries.add(new RuleEntry(m, r, ruleIdx));
        }
      }
    }
  }

  /**
   * The stored rule also serves as the declaration source for applyWithSpecificity, and order is
   * its cascade index.
   */
  static class RuleEntry {
    Matcher matcher;
    StyleRule selectorList;
    int order;

    public RuleEntry(Matcher matcher, StyleRule r, int ruleIdx) {
      this.matcher = matcher;
      this.selectorList = r;
      this.order = ruleIdx;
    }

    public String toString() {
      return this.matcher.toString();
    }
  }
}
