/*
 * Rule that matches when the aname given to match equals the text of the first selector it was
 * built from; built with no selectors, it never matches.
 */
package com.melvatro.css;

import com.melvatro.css.util.MatchContext;

public class IdentRule extends Rule
{


	private String ident = null;

	public IdentRule(final RuleContext ctx, final Selector[] selectors)
	{
		super(ctx);
		if (selectors.length > 0)
		{
			ident = selectors[0].toString();
		}
	}

	@Override
	public void reset()
	{
	}

	@Override
	public MatchResult match(final String qname,
	                         final String aname,
	                         final MatchContext context,
	                         final int pos)
	{
		if (ident == null) return MatchResult.NO_MATCH;
		// The comparison is exact and case-sensitive, and a null aname gives NO_MATCH.
		return ident.equals(aname) ? MatchResult.MATCH : MatchResult.NO_MATCH;
	}

	@Override
	public String toString()
	{
		return ident.toUpperCase();
	}

}
