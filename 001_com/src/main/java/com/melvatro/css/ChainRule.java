/*
 * Links two rules whose state advances over successive calls. Each match runs both rules on the
 * same input and records whether the first finished, meaning it matched with no remainder. The
 * second rule's result is returned only if the first had finished on the previous call.
 */
package com.melvatro.css;

import com.melvatro.css.util.MatchContext;
import com.melvatro.util.BooleanStack;

/**
 * one rule follows another
 */
public class ChainRule extends Rule
{


	private Rule first;
	private Rule second;
	private boolean firstComplete;
	/**
	 * Holds the firstComplete value from before each match, and reset pops one value back to undo
	 * the latest match.
	 */
	private BooleanStack saved;

	ChainRule(final ParseContext ctx, final Rule first, final Rule second)
	{
		super(ctx);
		this.saved = new BooleanStack(4);

		this.first = first;
		this.second = second;
	}

	@Override
	public void reset()
	{
		first.reset();
		firstComplete = saved.pop();
		second.reset();
	}

	@Override
	public MatchResult match(final String qname,
	                         final String aname,
	                         final MatchContext context,
	                         final int pos)
		throws MismatchException
	{
		final boolean oldFirstComplete = firstComplete;
		saved.push(oldFirstComplete);

		final MatchResult mr = first.match(qname, aname, context, pos);
		final MatchResult mr2 = second.match(qname, aname, context, pos);
		firstComplete = (mr != null && mr.remainder() == null);
		if ((oldFirstComplete))
		{
			return mr2;
		}
		return null;
	}

	@Override
	public String toString()
	{
		return first + " + " + second;
	}
}
