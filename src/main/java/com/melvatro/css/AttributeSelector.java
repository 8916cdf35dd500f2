/*
 * Attribute selector such as [ns|name op value]. Its specificity is a flat 256, and it prints back
 * in that form. equals compares all four parts, and the matcher it builds gets the name, operator
 * and value.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class AttributeSelector extends Selector {
  String namespace;
  String attributeName;
  String operator;
  CssValue value;

  AttributeSelector(String ns, String namespaceUri, String name, String op, CssValue value) {
    namespace = ns;
    // Names and operators are interned, and a null name or operator becomes a fixed placeholder
    // string.
    attributeName = name != null ? name.intern() : "WRONGATTRUBUTENAME";
    operator = op != null ? op.intern() : "WRONGOPERATIONNAME";
    this.value = value;
  }

  public int specificity() {
    return 256;
  }

  public void writeTo(PrintWriter writer) {
    writer.print("[");
    if (value == null) {
      if (namespace != null) {
        writer.print(namespace);
        writer.print("|");
      }

      writer.print(attributeName);
    } else {
      if (namespace != null) {
        writer.print(namespace);
        writer.print("|");
      }

      writer.print(attributeName);
      writer.print(operator);
      value.writeTo(writer);
    }

    writer.print("]");
  }

  /**
   * Namespaces and values are equal when both are null or both are non-null and equal.
   */
  public boolean equals(Object o) {
    if (getClass() != o.getClass()) {
      return false;
    } else {
      AttributeSelector other = (AttributeSelector)o;
      if (namespace != null) {
        if (other.namespace == null || !other.namespace.equals(namespace)) {
          return false;
        }
      } else if (other.namespace != null) {
        return false;
      }

      if (value != null) {
        if (other.value == null || !other.value.equals(value)) {
          return false;
        }
      } else if (other.value != null) {
        return false;
      }

      return other.attributeName.equals(attributeName) && other.operator.equals(operator);
    }
  }

  /**
   * Namespace is not passed to the matcher.
   */
  public Matcher createMatcher() {
    return new AttributeMatcher(this, null, this.attributeName, this.operator, this.value);
  }
}
