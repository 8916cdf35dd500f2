package com.melvatro.css;

import java.io.PrintWriter;

public class AttributeSelector extends Selector {
  String namespace;
  String attributeName;
  String operator;
  CssValue value;

  AttributeSelector(String ns, String expr, String id, String op, CssValue value) {
    namespace = ns;
    // A null attribute name or operator becomes a fixed placeholder string, so write and equals
    // never meet null in these two fields.
    attributeName = id != null ? id.intern() : "WRONGATTRUBUTENAME";
    operator = op != null ? op.intern() : "WRONGOPERATIONNAME";
    this.value = value;
  }

  /**
   * Every attribute selector reports the same fixed specificity, 256, whatever its operator or
   * value.
   */
  public int specificity() {
    return 256;
  }

  public void writeTo(PrintWriter sb) {
    sb.print("[");
    // With no value this is a presence test, written as [ns|name] without an operator.
    if (value == null) {
      if (namespace != null) {
        sb.print(namespace);
        sb.print("|");
      }

      sb.print(attributeName);
    } else {
      if (namespace != null) {
        sb.print(namespace);
        sb.print("|");
      }

      sb.print(attributeName);
      sb.print(operator);
      value.writeTo(sb);
    }

    sb.print("]");
  }

  /**
   * Namespace and value are compared null-safely; name and operator are never null after
   * construction.
   */
  public boolean equals(Object o) {
    if (getClass() != o.getClass()) {
      return false;
    } else {
      AttributeSelector a = (AttributeSelector)o;
      if (namespace != null) {
        if (a.namespace == null || !a.namespace.equals(namespace)) {
          return false;
        }
      } else if (a.namespace != null) {
        return false;
      }

      if (value != null) {
        if (a.value == null || !a.value.equals(value)) {
          return false;
        }
      } else if (a.value != null) {
        return false;
      }

      return a.attributeName.equals(attributeName) && a.operator.equals(operator);
    }
  }

  public Matcher createMatcher() {
    return new AttributeMatcher(this, null, this.attributeName, this.operator, this.value);
  }
}
