package com.melvatro.css.util;

import com.melvatro.css.Term;

/**
 * Both methods take the expression text with its Term and return an untyped result.
 */
public interface ValueResolver
{
  public Object resolve(final String expression, final Term term);
  public Object evaluate(final String expression, final Term term);
}
