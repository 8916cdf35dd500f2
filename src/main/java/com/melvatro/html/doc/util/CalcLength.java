/*
 * A calc() value kept as a flat infix list of Length operands and CalcOperator tokens; each
 * resolve call hands the list to ExpressionEvaluator with a percent base and em and rem sizes. Its
 * own stored value is 0, so value checks such as isZero see 0 whatever the expression gives.
 */
package com.melvatro.html.doc.util;

import com.melvatro.html.doc.elements.Element;

public class CalcLength extends Length {
	private Length[] terms;

	public static class CalcOperator extends Length {
		enum CalcOperatorType { ADD, SUB, MUL, DIV, LB, RB, POW };
		public CalcOperatorType operator;

		public CalcOperator (String symbol) {
			// The first symbol found in this order wins, so a string holding both '+' and '-' maps
			// to ADD, as does a string holding none of them.
			if (symbol.indexOf('+') >=0) operator = CalcOperatorType.ADD;
			else if (symbol.indexOf('-') >=0) operator = CalcOperatorType.SUB;
			else if (symbol.indexOf('*') >=0) operator = CalcOperatorType.MUL;
			else if (symbol.indexOf('/') >=0) operator = CalcOperatorType.DIV;
			else if (symbol.indexOf('(') >=0) operator = CalcOperatorType.LB;
			else if (symbol.indexOf(')') >=0) operator = CalcOperatorType.RB;
			else if (symbol.indexOf('^') >=0) operator = CalcOperatorType.POW;
			else operator = CalcOperatorType.ADD;
		}

		public String toString () {
			switch (operator) {
				case ADD: return "+";
				case SUB: return "-";
				case MUL: return "*";
				case DIV: return "/";
				case LB: return "(";
				case RB: return ")";
				case POW: return "^";
			}
			return "?";
		}
	}

	public CalcLength (Length[] terms) {
		super (LengthType.Calculated, 0);
		this.terms = terms;
	}

	public boolean isCalc () { return true; }

	public float getValue () {
		// Percent terms see a base of 0, and em and rem count 16, so [1em, ADD, a fixed 10] gives
		// 26.
		return (float) ExpressionEvaluator.evaluate(terms, 0, 16, 16);
	}

	public int resolveInt (float base, Element e) {
		float value = resolveFloat (base, e);
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		return (int) (value == 0 ? 0f : value + (value > 0 ? 0.5f : -0.5f));
	}

	public float resolveFloat (float base, Element e) {
		return resolveFloat (base, (e==null ? 16 : (int) e.getFontSize()), (e == null ? 16: (int) e.getRootFontSize()));
	}

	@Override
	public int resolveInt (float base, float emSize, float remSize) {
		double value = ExpressionEvaluator.evaluate(terms, base, emSize, remSize);
		return (int) (value + (value > 0d ? 0.5f : -0.5f));
	}

	@Override
	public float resolveFloat (float base, float emSize, float remSize) {
		return (float) ExpressionEvaluator.evaluate(terms, base, emSize, remSize);
	}

	@Override
	public String toString () {
		// Terms are joined with no spaces, so [1em, ADD, a fixed 10] prints "1.0em+10".
		String text = "" ;
		for (Length l : terms) {
			if (l != null) text += l.toString ();
		}
		return text;
	}
}
