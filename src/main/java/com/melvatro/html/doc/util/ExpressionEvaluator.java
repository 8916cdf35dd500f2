/*
 * Evaluates arithmetic with two recursive-descent parsers over one grammar: one reads the
 * characters of a string, the other a Length array in which CalcOperator tokens act as operators
 * and every other Length is an operand. Each evaluate call builds an anonymous object whose fields
 * hold the cursor, then calls parse(), which loads the first token. Precedence comes from the call
 * chain expression, term, factor.
 */
package com.melvatro.html.doc.util;

public class ExpressionEvaluator {

	/**
	 * Evaluates an arithmetic expression with +, -, *, /, ^, parentheses and
	 * the functions sqrt, sin, cos and tan (angles in degrees). A division by
	 * zero leaves the left operand unchanged.
	 */
	public static double evaluate (final String str) {
		return new Object () {
			// position starts at -1 so the first nextChar() reads index 0; current becomes -1 at
			// the end of the input.
			int position = -1, current;

			void nextChar () {
				current = (++position < str.length()) ? str.charAt (position)
						: -1;
			}

			boolean eat (int charToEat) {
				while (current == ' ')
					nextChar ();
				if (current == charToEat) {
					nextChar ();
					return true;
				}
				return false;
			}

			double parse () {
				nextChar ();
				double x = parseExpression ();
				// Leftover input is an error, so "1 2" throws.
				if (position < str.length ())
					throw new RuntimeException ("Unexpected: " + (char) current);
				return x;
			}

			// Grammar:
			// expression = term | expression `+` term | expression `-` term
			// term = factor | term `*` factor | term `/` factor
			// factor = `+` factor | `-` factor | `(` expression `)`
			// | number | functionName factor | factor `^` factor

			double parseExpression () {
				double x = parseTerm ();
				for (;;) {
					if (eat ('+'))
						x += parseTerm (); // addition
					else if (eat ('-'))
						x -= parseTerm (); // subtraction
					else
						return x;
				}
			}

			double parseTerm () {
				double x = parseFactor ();
				for (;;) {
					if (eat ('*'))
						x *= parseFactor (); // multiplication
					else if (eat ('/')) {
						double y = parseFactor ();
						if (y != 0)
							x /= y; // division
					} else
						return x;
				}
			}

			double parseFactor () {
				if (eat ('+'))
					return parseFactor (); // unary plus
				if (eat ('-'))
					return -parseFactor (); // unary minus

				double x;
				// Taken after the unary checks have already skipped spaces, so the substring holds
				// only the number or the function name.
				int startPos = this.position;
				if (eat ('(')) { // parentheses
					x = parseExpression ();
					// A missing closing bracket is not reported: "(1+2" gives 3.
					eat (')');
				} else if ((current >= '0' && current <= '9')
						|| current == '.') { // numbers
					while ((current >= '0' && current <= '9') || current == '.')
						nextChar ();
					// Digits and dots are gathered loosely, so "1.2.3" reaches Double.parseDouble
					// and throws NumberFormatException.
					x = Double.parseDouble (str.substring (startPos,
							this.position));
				} else if (current >= 'a' && current <= 'z') { // functions
					while (current >= 'a' && current <= 'z')
						nextChar ();
					String func = str.substring (startPos, this.position);
					// The argument is a single factor: "sqrt 4 + 5" is 2 + 5 = 7, while
					// "sqrt(4+5)" is 3.
					double arg = parseFactor ();
					if (func.equals ("sqrt"))
						x = Math.sqrt (arg);
					else if (func.equals ("sin"))
						x = Math.sin (Math.toRadians (arg));
					else if (func.equals ("cos"))
						x = Math.cos (Math.toRadians (arg));
					else if (func.equals ("tan"))
						x = Math.tan (Math.toRadians (arg));
					else
						throw new RuntimeException ("Unknown function: " + func);
				} else {
					throw new RuntimeException (
							"Unexpected: " + (char) current);
				}

				// Exponentiation groups right to left and binds tighter than unary minus: "2^3^2"
				// is 512 and "-2^2" is -4.
				if (eat ('^'))
					x = Math.pow (x, parseFactor ()); // exponentiation

				return x;
			}
		}.parse ();
	}
	
	public static double evaluate (
			Length[] terms, float base, float emSize, float remSize) {
		return new Object () {
			int position = -1;
			Length current;

			void nextTerm () {
				position++;
				if (position >= terms.length)
					current = null;
				else
					current = terms[position];
			}

			boolean accept (CalcLength.CalcOperator.CalcOperatorType operatorType) {
				// Consumes the token only when it is a CalcOperator of this type; a null current
				// marks the end of the array.
				if (current == null)
					return false;
				if (!(current instanceof CalcLength.CalcOperator))
					return false;
				if (operatorType == ((CalcLength.CalcOperator) current).operator) {
					nextTerm ();
					return true;
				}
				return false;
			}

			double parse () {
				nextTerm ();
				// Unlike the string parser, leftover tokens are ignored, so [10, 20] gives 10.
				return parseExpression ();
			}

			double parseExpression () {
				double x = parseTerm ();
				for (;;) {
					if (accept (CalcLength.CalcOperator.CalcOperatorType.ADD))
						x += parseTerm (); // addition
					else if (accept (CalcLength.CalcOperator.CalcOperatorType.SUB))
						x -= parseTerm (); // subtraction
					else
						return x;
				}
			}

			double parseTerm () {
				double x = parseFactor ();
				for (;;) {
					if (accept (CalcLength.CalcOperator.CalcOperatorType.MUL))
						x *= parseFactor (); // multiplication
					else if (accept (CalcLength.CalcOperator.CalcOperatorType.DIV)) {
						double y = parseFactor ();
						// A zero divisor leaves x unchanged.
						if (y != 0)
							x /= y; // division
					} else
						return x;
				}
			}

			double parseFactor () {
				if (accept (CalcLength.CalcOperator.CalcOperatorType.ADD))
					return parseFactor (); // unary plus
				if (accept (CalcLength.CalcOperator.CalcOperatorType.SUB))
					return -parseFactor (); // unary minus

				double x;
				if (accept (CalcLength.CalcOperator.CalcOperatorType.LB)) { // parentheses
					x = parseExpression ();
					accept (CalcLength.CalcOperator.CalcOperatorType.RB);
				} else {
					// Running out of terms gives 0 for the missing operand, so [10, ADD] gives 10.
					if (current == null)
						return 0;
					// Each operand uses its own three-argument resolveFloat, so a nested
					// CalcLength evaluates recursively, and an operator token reached here
					// resolves to its stored 0 and is consumed.
					x = current.resolveFloat(base, emSize, remSize);
					nextTerm();
				}

				if (accept (CalcLength.CalcOperator.CalcOperatorType.POW))
					x = Math.pow (x, parseFactor()); //exponentiation

				return x;
			}
		}.parse ();

	}
}
