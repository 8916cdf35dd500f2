/*
 * Combines two rules so that both must match at the same position. The second rule is tried first,
 * and the first only when the second matched and both a name and a context were given. If the
 * first leaves no remainder, the second's result is returned; if only the second leaves none, the
 * first's result is; otherwise null.
 */
package com.melvatro.css;

import com.melvatro.css.util.MatchContext;

public class AlternativeRule extends Rule
{

	Rule first;
	Rule second;
	boolean firstSkipped;

	AlternativeRule(final SelectorContext ctx, final Rule first, final Rule second)
		throws MismatchException
	{
		super(ctx);
		if (first == null || second == null)
		{
			throw new MismatchException();
		}
		this.first = first;
		this.second = second;
	}

	@Override
	public void reset()
	{
		// firstSkipped records that the last match never reached the first rule, so reset leaves
		// that rule alone.
		if (!firstSkipped)
		{
			first.reset();
		}
		second.reset();
	}

	@Override
	public MatchResult match(final String qname,
	                         final String aname,
	                         final MatchContext context,
	                         final int pos)
		throws MismatchException
	{
		final MatchResult mr2 = second.match(qname, aname, context, pos);
		if (mr2 == null || aname == null || context == null)
		{
			firstSkipped = true;
			return null;
		}
		firstSkipped = false;
		final MatchResult mr = first.match(qname, aname, context, pos);
		if (mr == null) return null;
		if (mr.remainder() == null)
		{
			return mr2;
		}
		if (mr2.remainder() == null) return mr;
		return null;
	}

	@Override
	public String toString()
	{
		return first + "" + second;
	}
}
