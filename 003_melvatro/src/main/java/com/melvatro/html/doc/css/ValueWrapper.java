/*
 * Adapts a CssParser to the CssValueHandler interface by running its shorthand expansion and, in
 * one path, value conversion. Expansion yields either a single CssValue or a HashMap from longhand
 * names to values, and both methods rewrite such maps in place.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.CssValue;
import com.melvatro.css.WrappedCssValue;
import com.melvatro.css.util.CssValueHandler;

import java.util.HashMap;

/**
* Expands shorthand CSS properties into their single properties and converts
* the resulting values. This constructor needs a CssParser instance.
*/
public class ValueWrapper implements CssValueHandler {

  private CssParser delegate;

  public ValueWrapper(CssParser delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object expandAndConvert(String param, CssValue value) {
    Object expandedValue = delegate.expandShorthand(param, value);

    if (expandedValue instanceof CssValue) {
      // A single value is converted under the original property name, while map entries below are
      // converted under their own longhand names.
      return delegate.convertValue(param, (CssValue) expandedValue);
    }

    if (expandedValue instanceof HashMap) {
      // Replacing values of existing keys during keySet iteration is not a structural change to a
      // HashMap, so this loop does not throw ConcurrentModificationException.
      for (String n : ((HashMap<String, ?>) expandedValue).keySet()) {
        CssValue v = (CssValue) ((HashMap<String, ?>) expandedValue).get(n);
        ((HashMap<String, CssValue>) expandedValue).put(n, delegate.convertValue(n, v));
      }
    }

    return expandedValue;
  }

  @Override
  public Object expand(String param, CssValue value) {
    if (value instanceof WrappedCssValue) {
      // unwrap, expand, then wrap every resulting value again
      CssValue newValue = (CssValue) ((WrappedCssValue) value).getValue();
      Object expandedValue = delegate.expandShorthand(param, newValue);
      // When the inner value expands to null, the original wrapper is returned unchanged rather
      // than null.
      if (expandedValue != null) {
        if (expandedValue instanceof HashMap) {
          for (String n : ((HashMap<String, ?>) expandedValue).keySet()) {
            Object v = ((HashMap<String, ?>) expandedValue).get(n);
            ((HashMap<String, WrappedCssValue>) expandedValue).put(n, new WrappedCssValue((CssValue) v));
          }
        } else {
          expandedValue = new WrappedCssValue((CssValue) expandedValue);
        }
        return expandedValue;
      }
      return value;
    }
    return delegate.expandShorthand(param, value);
  }
}
