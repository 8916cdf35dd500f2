/*
 * Tests one attribute of an element against a fixed value using the operator chosen at
 * construction. match returns ALWAYS for a hit and null otherwise, and holds no state between
 * calls, so release does nothing. containsWord backs the ~= test.
 */
package com.melvatro.css;

import com.melvatro.css.util.EmptyAttributes;

public class AttributeMatcher extends Matcher {
  String attribute;
  AttributeOperator operator;
  String value;

  /**
   * Maps the operator text to an enum value, and any unrecognised text becomes Undef. A non-null
   * value is stored as its toString form.
   */
  AttributeMatcher(Selector selector, String namespace, String expr, String op, Object value) {
    super(selector);
    this.attribute = expr;
    this.value = value != null ? value.toString() : null;
    if (op.equals("=")) {
      this.operator = AttributeOperator.Eq;
    } else if (op.equals("!=")) {
      this.operator = AttributeOperator.NEq;
    } else if (op.equals("~=")) {
      this.operator = AttributeOperator.InList;
    } else if (op.equals("|=")) {
      this.operator = AttributeOperator.StartsWith1;
    } else if (op.equals("^=")) {
      this.operator = AttributeOperator.StartsWith2;
    } else if (op.equals("$=")) {
      this.operator = AttributeOperator.EndsWith;
    } else if (op.equals("*=")) {
      this.operator = AttributeOperator.Contains;
    } else {
      this.operator = AttributeOperator.Undef;
    }

  }

  public MatchResult match(String namespace, String element, EmptyAttributes attr, int index) throws CssParseException {
    String val;
    // Returns null when there are no attributes or index is positive. A missing attribute also
    // gives null for every operator, including !=.
    if (attr != null && index <= 0) {
      Object v = attr.get(this.attribute);
      if (v == null) {
        return null;
      } else if (this.value == null) {
        return MatchResult.ALWAYS;
      } else {
        val = v.toString();
        switch(this.operator) {
          case Eq:
            return this.value.equals(val) ? MatchResult.ALWAYS : null;
          case NEq:
            return this.value.equals(val) ? null : MatchResult.ALWAYS;
          case InList:
            return containsWord(val, this.value) ? MatchResult.ALWAYS : null;
          // Accepts an exact match or the value followed by a hyphen, e.g. "en" matches "en" and
          // "en-US" but not "english".
          case StartsWith1:
            return this.value.equals(val) || val.startsWith(this.value + "-") ? MatchResult.ALWAYS : null;
          case StartsWith2:
            return val.startsWith(this.value) ? MatchResult.ALWAYS : null;
          case EndsWith:
            return val.endsWith(this.value) ? MatchResult.ALWAYS : null;
          case Contains:
            return val.indexOf(this.value) >= 0 ? MatchResult.ALWAYS : null;
          // Only Undef reaches this case, and only when a value is set.
          default:
            throw new CssParseException("Unknown op: " + this.operator);
        }
      }
    } else {
      return null;
    }
  }

  public void release() {
  }

  /**
   * Undef gives an empty operator, e.g. "[a" + "" + "x]".
   */
  public String toString() {
    if (this.value == null) {
      return "[" + this.attribute + "]";
    } else {
      String s = "";
      switch (this.operator) {
        case Eq:
          s = "=";
          break;
        case NEq:
          s = "!=";
          break;
        case InList:
          s = "~=";
          break;
        case StartsWith1:
          s = "|=";
          break;
        case StartsWith2:
          s = "^=";
          break;
        case EndsWith:
          s = "$=";
          break;
        case Contains:
          s = "*=";
      }

      return "[" + this.attribute + s + this.value + "]";
    }
  }

  /**
   * True when word is a whole space-separated word of text after trimming. Example: ("a bc", "bc") is
   * true, ("abc d", "bc") is false. An empty word, or one longer than text, never matches.
   */
  public static boolean containsWord(Object text, String word) {
    String val = text.toString().trim();
    int n = val.length();
    int m = word.length();
    if (m == 0 || m > n) {
      return false;
    } else {
      int index = val.indexOf(word);

      // Each further search starts m characters past the last hit.
      for(int i = index; i >= 0; i = val.indexOf(word, i + m)) {
        if (i == 0 && (n == m || n > m + 1 && val.charAt(m) == ' ')) {
          return true;
        }

        // A later hit needs a space before it and either the end of the text or a space after it.
        // In "x bc", "bc" at i = 2 has a space at 1 and ends at 4 == n.
        if (i > 0 && val.charAt(i - 1) == ' ' && (i + m == n || val.charAt(i + m) == ' ')) {
          return true;
        }
      }

      return false;
    }
  }

  public static enum AttributeOperator {
    Eq,
    NEq,
    InList,
    StartsWith1,
    StartsWith2,
    EndsWith,
    Contains,
    Undef
  }
}
