package com.melvatro.css.util;

import com.melvatro.css.CssValue;

/**
 * Both methods take the expression text with its CssValue and return an untyped result.
 */
public interface ValueResolver
{
  public Object resolve(final String expression, final CssValue term);
  public Object evaluate(final String expression, final CssValue term);
}
