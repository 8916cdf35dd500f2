package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.util.Base;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Applies stylesheet rules to elements and collects the resulting style values.
 */
public class CssCascade extends Base
{

  // Information saved away about a rule.
  static class MatchedRule
  {
    Matcher    matcher;
    StyleRule rule;
    int                 order;
    
    public MatchedRule(Matcher matcher, StyleRule rule, int order) {
      this.matcher = matcher;
      this.rule = rule;
      this.order = order;
    }
    @Override
    public String toString() {
      return matcher.toString();
    }
  }
  
  static class SheetRules
  {
    StyleSheet                   sheet;
    Vector                       entries = new Vector();
    Set                          pages; // non-null when the rules apply to the named pages in this set

    SheetRules(StyleSheet sheet, Set pages) {
      this.sheet = sheet;
      this.pages = pages;
    }
    
    void addRules(StyleRule rule, int scopeDepth, int order, boolean includeIndexed) throws CssParseException {
      for (int i = 0; i < rule.selectors.length; i++)
      {
        Selector selector = rule.selectors[i];
        
        // Indexed selectors are applied through the index unless this is a page sheet.
        if (!includeIndexed && (isClassSelector(selector) || isTypeSelector(selector)))
          continue;
        
        Matcher matcher = selector.createMatcher();
        // Each selector's matcher is advanced to the current scope depth.
        for (int depth = 0; depth < scopeDepth; depth++)
          matcher.match(null, "*", null, 0);
        
        entries.add(new MatchedRule(matcher, rule, order));
      }
    }
  }

  Vector                sheets = new Vector(); // SheetRules
  Hashtable             classRules = new Hashtable(); // MatchedRule
  Hashtable             tagRules = new Hashtable(); // MatchedRule
  
  /** Style values collected by the last apply() call. */
  ComputedStyle       context;
  
  // Nesting depth of apply() calls not yet closed by popScope().
  int                       scopeDepth;
  
  // To calculate precedence, we need to know the order of rules. This increases
  // as we get rules from the stylesheet.
  int                       ruleOrder;

  HashMap<String, Declarations> cachedStyles = new HashMap<String, Declarations>();

  public CssCascade()
  {
  }
  
  private static boolean isClassSelector(Selector selector)
  {
    return selector instanceof ClassSelector;
  }
  
  private static boolean isTypeSelector(Selector selector)
  {
    return selector instanceof QualifiedNameSelector;
  }
  
  private void indexRule(StyleRule rule, int order)
  {
    // Index class and element selectors by name for direct lookup.
    for (int i = 0; i < rule.selectors.length; i++)
    {
      Selector selector = rule.selectors[i];
    
      ClassSelector classSelector;
      QualifiedNameSelector  typeSelector;
      if (isClassSelector(selector))
      {
        classSelector = (ClassSelector) selector;
        Vector   rules = (Vector) classRules.get(classSelector.className);
        if (rules == null)
        {
          rules = new Vector();
          classRules.put(classSelector.className, rules);
        }
        rules.add(new MatchedRule(classSelector.createMatcher(), rule, order));
      }
      else if (isTypeSelector(selector))
      {
        typeSelector = (QualifiedNameSelector) selector;
        Vector   rules = (Vector) tagRules.get(typeSelector.getLocalName());
        if (rules == null)
        {
          rules = new Vector();
          tagRules.put(typeSelector.getLocalName(), rules);
        }
        rules.add(new MatchedRule(typeSelector.createMatcher(), rule, order));
      }
    }
  }

  /**
   * Add the rules on this sheet to the list of those we are applying.
   * 
   * If "pages" is specified, the rules are applied to the named pages and are
   * not indexed by class or element name.
   */
  public void addSheet(StyleSheet sheet, Set pages) throws CssParseException
  {
    // Rules get their order from one counter shared by every sheet, so a rule from a later sheet
    // beats an earlier one of equal importance and specificity.
    SheetRules            sheetRules = new SheetRules(sheet, pages);

    for (int i = 0; i < sheet.items.size(); i++)
    {
      Object         item = sheet.items.get(i);
      
      if (item instanceof StyleRule)
      {
        StyleRule rule = (StyleRule) item;
        
        // Page sheets are not indexed, so their rules go only through the page-aware matching in
        // apply().
        if (pages == null)
          indexRule(rule, ruleOrder);
        
        // The post-increment gives the indexed copy and the sheet copy of a rule the same order,
        // and the next rule the next number.
        sheetRules.addRules(rule, scopeDepth, ruleOrder++, pages != null);
      }
    }
    sheets.add(sheetRules);
  }

  private void applySelector(Selector selector, int order, CssRule rule, String pseudoName, Set pages) throws CssParseException
  {
    applyDeclarations(selector.specificity(), order, rule, pseudoName, pages);
  }

  /** Inline styles are styles applied outside the class/tag hierarchy,
   *  with the highest specificity.
   */
  public void applyInlineStyles(Declarations inlineStyles)
  {
    // Using ruleOrder, which is above every order given out so far, makes inline values win ties.
    // Importance is compared first, so an important rule value still beats a non-important inline
    // one.
    applyDeclarations(0x7F000000, ruleOrder, inlineStyles, null, null);
  }
  
  /**
   * Set a generated style value on the root context.
   * @param name The name of the property to set
   * @param value The value.
   */
  public void setStyleValue(String name, Object value)
  {
    // Needs context from a prior apply(). With specificity 0 the value replaces only an existing
    // value that also has specificity 0, is not important and has a lower order.
    if (value == null)
      return;
    
    Declarations contextDeclarations = this.context.getBase().getDeclarations(); 
    StyleValue existing = (StyleValue) contextDeclarations.get(name);
    StyleValue newValue = new StyleValue(value, 0, 0, ruleOrder);
    if (existing == null || newValue.precedenceOver(existing) > 0)
    {
      contextDeclarations.setProperty(name, newValue);
    }
  }
  
  private void applyDeclarations(int specificity, int order, CssRule rule, String pseudoName, Set pages)
  {
    if (rule == null || rule.properties == null)
      return;
    for (Map.Entry next : (Set<Map.Entry>) rule.properties.entrySet())
    {
      // Look at all attribute values in the styles, and add new values or update
      // existing values as appropriate.
      String name = (String) next.getKey();
      boolean important = false;
      
      Object value = next.getValue();
      if (value instanceof ValueWrapper)
        important = true;
      
      // With pages, the same value is written into the group of every named page; without, only
      // into the default group.
      Iterator pageIter = (pages == null ? null : pages.iterator());
      while (true)
      {
        Style top;
        if (pageIter == null)
        {
          // Without pages, the default group is used.
          top = context.getBase();
        }
        else
        {
          top = context.getPage((String) pageIter.next());
        }
        
        Declarations contextDeclarations;
        // A null pseudoName writes to the group's default declarations; otherwise to the
        // declarations named by pseudoName.
        if (pseudoName == null)
          contextDeclarations = top.getDeclarations();
        else
          contextDeclarations = top.pseudoDeclarations(pseudoName);
          
        StyleValue existing = (StyleValue) contextDeclarations.get(name);
        StyleValue newValue = new StyleValue(value, specificity, important ? 1 : 0, order);
        // Only a strictly greater precedence replaces. An equal one, such as the same rule applied
        // twice, keeps the value already stored.
        if (existing == null || newValue.precedenceOver(existing) > 0)
        {
          contextDeclarations.setProperty(name, newValue);
        }
        
        if (pageIter == null  || !pageIter.hasNext())
          break;
      }
    }
  }

  private void applyClassAttribute(String namespace, String elementName, EmptyAttributes attributes) throws CssParseException
  {
    if (attributes == null)
      return;
    Object objValue = attributes.get("class");
    if (objValue == null)
      return;
    
    // Apply the rules indexed under each token of the class attribute.
    StringTokenizer  classTokens = new StringTokenizer(objValue.toString(), " ");
    while (classTokens.hasMoreTokens())
    {
      String classToken = classTokens.nextToken().toLowerCase();
      Vector rules = (Vector) classRules.get(classToken);
      
      if (rules == null)
        continue;
      
      // Values go to the default declarations, with no page or class group.
      int count = rules.size();
      for (int i = 0; i < count; i++)
      {
        MatchedRule matched = (MatchedRule) rules.get(i);
        applySelector(matched.matcher.getSelector(), matched.order, matched.rule, null, null);
      }
    }
  }
  
  private void applyTagRules(String namespace, String elementName) throws CssParseException
  {
    Vector rules = (Vector) tagRules.get(elementName);
    
    if (rules == null) 
      return;
    
    int count = rules.size();
    for (int i = 0; i < count; i++)
    {
    	
      MatchedRule matched = (MatchedRule) rules.get(i);
      QualifiedNameSelector typeSelector = (QualifiedNameSelector) matched.matcher.getSelector();
      
      // Skip a qualified rule whose namespace differs from the given one.
      if (typeSelector.hasNamespace() && 
          (namespace == null || !typeSelector.getNamespace().equals(namespace)))
      {
        continue;
      }
      
      applySelector(typeSelector, matched.order, matched.rule, null, null);
    }
  }
  
  /**
   * Applies all matching rules to an element, one nesting level deeper,
   * collecting the results in a new context.
   *    @param attributes Attribute list for this element
   */
  public void apply(String namespace, String elementName, EmptyAttributes attributes, int flags) throws CssParseException
  {
    scopeDepth++;
    // Each call starts a fresh context, so values from the previous element are dropped.
    context = new ComputedStyle();

    // Indexed rules are applied before the sheet entries; the result does not depend on this order
    // except where values tie, and then the first one kept stays.
    applyTagRules(namespace, elementName);
    applyClassAttribute(namespace, elementName, attributes); 
    
    MatchResult matchedAssertion;
    for (int i = 0; i < sheets.size(); i++)
    {
      SheetRules sheetRules = (SheetRules) sheets.get(i);

      for (int j = 0; j < sheetRules.entries.size(); j++)
      {
        MatchedRule matchedRule = (MatchedRule) sheetRules.entries.get(j);
        // A failure while matching one rule is printed and that rule skipped, so the remaining
        // rules are still applied.
        try
        {
          matchedAssertion = matchedRule.matcher.match(namespace, elementName, attributes, flags);
          if (matchedAssertion == null || matchedAssertion == MatchResult.BLOCKED)
            continue;

          // The match result's name chooses the declarations written within the group, and the
          // sheet's page set chooses the groups.
          applySelector(matchedRule.matcher.getSelector(), matchedRule.order, matchedRule.rule, matchedAssertion.label, sheetRules.pages);
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
  }

  /**
   * Call this to quit the current nesting level; conversely, apply() implies
   * that the nesting level has gone one deeper.
   */
  public void popScope()
  {
    // Must be paired with one apply(). Only the sheet matchers are popped, as the indexed ones are
    // never advanced by apply().
    scopeDepth--;

    for (Iterator<SheetRules> sheetItr = sheets.iterator(); sheetItr.hasNext(); )
    {
      SheetRules sheetRules = sheetItr.next();

      for (MatchedRule matchedRule : (Vector<MatchedRule>) sheetRules.entries)
        matchedRule.matcher.release();
    }
  }

  CssRule toDeclarations(HashMap attributes)
  {
    // Returns null, not an empty block, when there are no attributes.
    if (attributes.isEmpty())
    {
      return null;
    }
    
    CssRule attributeBlock = new Declarations();
    for (Iterator<Map.Entry<String, StyleValue>> itr = attributes.entrySet().iterator(); itr.hasNext(); )
    {
      Map.Entry<String, StyleValue> next = itr.next();
      
      // Entries must hold StyleValue objects; only the raw value is kept, without its precedence.
      attributeBlock.setProperty(next.getKey(), next.getValue().value);
    }
    return attributeBlock;
  }

  public ComputedStyle buildComputedStyle()
  {
    ComputedStyle newStyle = new ComputedStyle();

    Declarations pseudoDeclarations, basePseudoDeclarations, groupDeclarations;
    Style pageStyle;
    String groupName, pseudoName;
    StyleValue newValue, defaultValue;

    // Copy the named groups, leaving out values the default group overrides.
    Iterator pageItr = context.keys();
    Style baseStyle = context.getBase();
    
    if (pageItr != null)
    {
      while (pageItr.hasNext())
      {
        groupName = (String) pageItr.next();
        pageStyle = context.getPage(groupName);
        
        for (Iterator<String> pseudoItr = pageStyle.pseudoNames(); pseudoItr != null && pseudoItr.hasNext(); )
        {
          pseudoName = pseudoItr.next();
          
          pseudoDeclarations = pageStyle.pseudoDeclarations(pseudoName);
          
          basePseudoDeclarations = baseStyle.pseudoDeclarations(pseudoName);
          
          for (Iterator<String> itr = pseudoDeclarations.names(); itr.hasNext(); )
          {
            String property = itr.next();
            newValue = (StyleValue) pseudoDeclarations.get(property);
            
            defaultValue = (StyleValue) basePseudoDeclarations.get(property);
            if (defaultValue != null && newValue.precedenceOver(defaultValue) <= 0)
              continue;
            
            Object value = newValue.value;
            
            newStyle.getPage(groupName).pseudoDeclarations(pseudoName).setProperty(property, value);
          }
        }
        
        // And set the top-level values inside each of these groups.
        groupDeclarations = pageStyle.getDeclarations();
        Declarations baseDeclarations = baseStyle.getDeclarations();
        
        for (Iterator<String> itr = groupDeclarations.names(); itr.hasNext(); )
        {
          String property = itr.next();
          newValue = (StyleValue) groupDeclarations.get(property);
          
          defaultValue = (StyleValue) baseDeclarations.get(property);
          if (defaultValue != null && newValue.precedenceOver(defaultValue) <= 0)
            continue;
          
          Object value = newValue.value;
          
          newStyle.getPage(groupName).getDeclarations().setProperty(property, value);
        }
      }
    }
    
    // Copy the named declarations of the default group.
    Iterator topLevelItr = baseStyle.pseudoNames();
    if (topLevelItr != null)
    {
      while (topLevelItr.hasNext())
      {
        groupName = (String) topLevelItr.next();
        
        pseudoDeclarations = baseStyle.pseudoDeclarations(groupName);

        for (Iterator<String> itr = pseudoDeclarations.names(); itr.hasNext(); )
        {
          String property = itr.next();
          
          newValue = (StyleValue) pseudoDeclarations.get(property);
          newStyle.getBase().pseudoDeclarations(groupName).setProperty(property, newValue.value);
        }
      }
    }
    
    // Copy the default declarations of the default group.
    groupDeclarations = baseStyle.getDeclarations();
    
    for (Iterator<String> itr = groupDeclarations.names(); itr.hasNext(); )
    {
      String property = itr.next();
      
      newValue = (StyleValue) groupDeclarations.get(property);
      newStyle.getBase().getDeclarations().setProperty(property, newValue.value);
    }
    
    // The result holds raw values only; the precedence data stays in context.
    return newStyle;
  }

  public void clearCache()
  {
    this.cachedStyles.clear();
  }

  public Declarations getCachedStyle(String uid)
  {
    return this.cachedStyles.get(uid);
  }
  public void putCachedStyle(String uid, Declarations styles)
  {
    this.cachedStyles.put(uid, styles);
  }
  
  /**
   * A style value with the importance, specificity and order that decide
   * which of two values takes precedence.
   */
  static class StyleValue extends CssValue
  {
    Object     value;
    int specificity;
    int important;
    int order;

    public StyleValue(Object value, int specificity, int important, int order) 
    {
      this.value = value;
      this.specificity = specificity;
      this.important = important;
      this.order = order;
    }

    /**
     * A positive value means this value takes precedence over the other,
     * a negative value means it does not.
     */
    int precedenceOver(StyleValue other)
    {
      if (important != other.important)
        return important - other.important;
      else if (specificity != other.specificity)
        return specificity - other.specificity;
      else
        return order - other.order;
    }
    
    @Override
    public String toString()
    {
      if (value == null)
        return "NULL";
      else
        return value.toString();
    }

    @Override
    public void writeTo(PrintWriter out)
    {
      if (value == null)
        out.print("NULL");
      else
        out.print(value.toString());
    }
  }
}
