/*
 * Pulls a run of numbers out of path or transform argument text, splitting on commas, whitespace
 * and a minus sign, and stops at the first path command letter or ')'. parse returns a FloatList
 * that holds the numbers both as boxed Floats and as a float array, together with the index where
 * scanning stopped.
 */
package com.melvatro.svg.parser;

import java.util.ArrayList;

class FloatList
{
	ArrayList list;
	private int end;
	public float[] values;

	/**
	 * A null list gives an empty values array; otherwise each boxed Float is unboxed into values
	 * in the same order.
	 */
	public FloatList(ArrayList list, int endIndex)
	{
		this.list = list;
		this.end = endIndex;
		if (list != null)
		{
			values = new float[list.size()];
			for (int i = 0; i < list.size(); i++)
			{
				values[i] = ((Float) list.get(i)).floatValue();
			}
		}
		else
		{
			values = new float[0];
		}
	}

	public int getEnd()
	{
		return end;
	}

	public Float get(int i)
	{
		return (Float) list.get(i);
	}

	public static FloatList parse(String text)
	{
		int len = text.length();
		boolean skipNext = false;
		int start = 0;
		ArrayList list = new ArrayList();
		// initial parsing blindly trimming off the delimiters
		for (int i = 1; i < len; i++)
		{
			// The loop starts at index 1, so index 0 is never tested as a delimiter and the first
			// token always begins there, even when it is a sign.
			if (skipNext)
			{
				skipNext = false;
				continue;
			}
			char c = text.charAt(i);
			switch (c)
			{
				case 'z':
				case 'Z':
				case 'm':
				case 'M':
				case 'h':
				case 'H':
				case 'v':
				case 'V':
				case 'l':
				case 'L':
				case 'c':
				case 'C':
				case 'q':
				case 'Q':
				case 's':
				case 'S':
				case 't':
				case 'T':
				case 'A':
				case 'a':
				case ')':
				{
					String s = text.substring(start, i);
					if (s.trim().length() > 0)
					{
						list.add(new Float(s));
					}
					return new FloatList(list, i);
				}
				case 'e':
				{
					// The character after an exponent is not treated as a delimiter: in "1e-5" the
					// '-' is skipped, and the whole text parses as one number.
					skipNext = true;
					break;
				}
				case '-':
				{
					// A minus sign ends the previous number and starts the next one, so "3-4"
					// yields 3 and then -4.
					String s2 = text.substring(start, i);
					if (s2.trim().length() > 0)
					{
						list.add(new Float(s2));
						start = i;
					}
					else
					{
						start = i;
					}
					break;
				}
				case ',':
				case ' ':
				case '\n':
				case '\t':
				{
					String s2 = text.substring(start, i);
					if (s2.trim().length() > 0)
					{
						list.add(new Float(s2));
						start = i + 1;
						// The token now starts at this '-', so it is skipped instead of splitting
						// off an empty token.
						skipNext = i + 1 < len && text.charAt(i + 1) == '-';
					}
					else
					{
						// Each separator before a token moves start forward by one.
						start++;
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		// The rest of the text is the last number. If it does not parse it is dropped, and the end
		// index becomes the text length.
		String s = text.substring(start);
		if (s.length() > 0)
		{
			try
			{
				list.add(new Float(s));
			}
			catch (NumberFormatException nfe)
			{
			}
			start = text.length();
		}

		return new FloatList(list, start);
	}

}
