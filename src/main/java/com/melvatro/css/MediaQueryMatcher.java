/*
 * Parses CSS media query lists into token trees, evaluates them against a set of media types and a
 * width, and converts CSS lengths to pixels. parseQueryList splits the list at top-level commas
 * into one compound query per piece. parseQuery cuts each piece into words and parenthesised
 * expressions, then types untyped words from their neighbours. parseFeature splits each expression
 * into feature, colon and value tokens. matchesMedia then asks each compound query to match, and
 * each one walks its children, using parseLength for min-width and max-width values. A
 * MediaQueryParser keeps one scope stack, and every parseFeature call resets it.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * CSS specific parsing utilities
 */
public class MediaQueryMatcher
{

	/**
	 * Parses a number and unit (such as "16.5 pt") from the given string and
	 * returns the canonical length (in pixels).
	 *
	 * @param s A string consisting of a number followed by a unit:
	 *          "px", "in", "cm", "mm", "pt", "pc", "pa", "em", "rem", "ex", "%" or "fr"
	 * @return The canonical pixel length
	 */
	public static double parseLength(String s)
		throws NumberFormatException
	{
		int i;
		// Leading whitespace would stop the loop at index 0 and leave an empty number, so the
		// string is trimmed first.
		s = s.trim();

		// The number is the longest leading run of digits, signs and dots; "16.5 pt" gives "16.5"
		// and unit "pt".
		for (i = 0; i < s.length(); i++)
		{
			final char ch = s.charAt(i);
			if (!Character.isDigit(ch)
				&& ch != '-'
				&& ch != '+'
				&& ch != '.')
			{
				break;
			}
		}

		final String number = s.substring(0, i);
		// The unit is trimmed, so "16 px" works like "16px". Units are compared case-sensitively,
		// so "16PX" throws below.
		final String unit = s.substring(i).trim();

		// An empty or malformed number throws NumberFormatException here, before the unit is
		// examined.
		double value = Double.parseDouble(number);
		if ("px".equals(unit))
		{
			// No need to do anything
		}
		else if ("em".equals(unit))
		{
			// em and rem both use the fixed 16 px default, so 2em is 32 px whatever the context.
			value *= DEFAULT_FONT_SIZE;
		}
		else if ("rem".equals(unit))
		{
			value = value * DEFAULT_FONT_SIZE;
		}
		else if ("ex".equals(unit))
		{
			// FIXME: assume that 1ex == 1/2em and that 1em == 16px by default
			value *= DEFAULT_FONT_SIZE / 2;
		}
		else if ("%".equals(unit))
		{
			// FIXME: can't do anything with this in the current context
		}
		else if ("cm".equals(unit))
		{
		  // Points per centimetre times POINT_SCALE; 2 cm gives 2 * 28.35 * 1.35 = 76.545 px.
		  value *= 28.35 * POINT_SCALE;
		}
		else if ("mm".equals(unit))
		{
		  // Ten millimetres equal one centimetre, so 10 mm gives 10 * 2.835 * 1.35 = 38.2725 px,
		  // the same as 1 cm.
		  value *= 2.835 * POINT_SCALE;
		}
		else if ("in".equals(unit))
		{
			// 72 points per inch, so 1 in gives 72 * 1.35 = 97.2 px.
			value *= 72.0 * POINT_SCALE;
		}
		else if ("pt".equals(unit))
		{
			// POINT_SCALE is the pixels per point behind every absolute unit; 10 pt gives 13.5 px.
			value *= POINT_SCALE;
		}
		else if ("pa".equals(unit) || "pc".equals(unit))
		{
			// A pica is 12 points; 1 pc gives 12 * 1.35 = 16.2 px.
			value *= 12.0 * POINT_SCALE;
		}
		else if ("fr".equals(unit))
		{
			// fraction unit, left unchanged
		}
		else
		{
			// Any other unit throws, including the empty unit of a bare number such as "12".
			// CompoundMediaQuery.matches catches this.
			throw new NumberFormatException(s);
		}

		return value;
	}

	/**
	 * Pixel size of one em, used by em and rem; ex uses half of it, 8 px.
	 */
	private static final double DEFAULT_FONT_SIZE = 16;
	/**
	 * Every absolute unit is converted through points, so changing this rescales cm, mm, in, pt
	 * and pc together.
	 */
	private static final double POINT_SCALE = 1.35;

	/**
	 * Builds a new parser on every call. The result holds one CompoundMediaQuery per
	 * comma-separated query, preceded by a Url entry when the list starts with url(...).
	 */
	public static ArrayList<MediaQueryParser.MediaQuery> parseMediaQueries(String mediaQueries) {

		MediaQueryParser parser = new MediaQueryParser();
		return parser.parseQueryList(mediaQueries);

	}

	/**
	 * Null entries in list are skipped and a null value matches no entry. Comparison is
	 * case-sensitive, so "Screen" does not match "screen".
	 */
	private static boolean containsValue(String value, String list[]) {

		for (int i=0;i<list.length;i++) {
			if (list[i] != null && list[i].equals(value))
				return true;
		}
		return false;
	}

	/**
	 * mediaWidth is compared with min-width and max-width values after parseLength turns them into
	 * pixels. A leading url(...) entry is a plain token of type Url, whose matches returns false,
	 * so it never makes the list match.
	 */
	public static boolean matchesMedia(String mediaQuery, String mediaTypes[], int mediaWidth, boolean debug) {

		MediaQueryParser parser = new MediaQueryParser();
		ArrayList<MediaQueryParser.MediaQuery> mediaQueries = parser.parseQueryList(mediaQuery);

		Iterator<MediaQueryParser.MediaQuery> ii = mediaQueries.iterator();

		while (ii.hasNext()) {
			MediaQueryParser.MediaQuery mq = ii.next();
			// A comma-separated list matches as soon as any one query matches.
			if (mq.matches(mediaTypes, mediaWidth)) {
				if (debug) {
					System.out.println("'"+mediaQuery.replaceAll("\\s{2,}", " ").trim()+"' media query accepted");
				}
				return true;
			}
		}
		if (debug) { System.out.println("'"+mediaQuery.replaceAll("\\s{2,}", " ").trim()+"' media query refused"); }
		return false;
	}

	/**
	 * Each query's describe text is trimmed, so only the ",\n" separators between queries end
	 * lines.
	 */
	public static String formatMediaQueries(String mediaQuery) {

		ArrayList<MediaQueryParser.MediaQuery> mediaQueries = parseMediaQueries(mediaQuery);
		String expanded = "";
		Iterator<MediaQueryParser.MediaQuery> ii = mediaQueries.iterator();

		while (ii.hasNext()) {
			MediaQueryParser.MediaQuery mq = ii.next();
			expanded += mq.describe("").trim() + ",\n";
		}
		// Strips the final ",\n"; an input yielding no queries would make this index negative, but
		// parseQueryList always returns at least one entry.
		return expanded.substring(0, expanded.length() - 2);
	}

	/**
	 * Three nested levels do the parsing: parseQueryList cuts the list into queries, parseQuery
	 * cuts a query into tokens, and parseFeature splits a parenthesised expression. The two
	 * whitespace patterns capture the whitespace at the start and end of a string, and urlPattern
	 * finds a leading url(.
	 */
	public static class MediaQueryParser {

		Pattern leadingSpace = Pattern.compile("^(\\s*)");
		Pattern trailingSpace = Pattern.compile("(\\s*)$");
		Pattern urlPattern = Pattern.compile("^(\\s*)url\\s*\\(");
		/**
		 * Top of the stack says whether parseFeature is in normal text, a quoted string or a
		 * braced interpolation.
		 */
		Stack<TokenScope> scopes = new Stack<>();

		/**
		 * offset is where feature starts in the whole query list, so every token position is
		 * absolute. For "(min-width: 600px)" at offset 0, the brackets are removed and offset
		 * becomes 1. The colon is at inner index 9, giving feature "min-width" at 1, colon at 10
		 * and value "600px" at 12. A feature with no colon, such as "(color)", gives a single
		 * MediaFeature token.
		 */
		public ArrayList<MediaQueryParser.MediaQuery> parseFeature(String feature, int offset) {

			TokenScope scope;
			// Scopes are shared per parser instance, so each feature starts from a single Normal
			// scope.
			scopes.clear();
			scopes.add(new TokenScope());
			ArrayList<MediaQueryParser.MediaQuery> tokens = new ArrayList<>();
			MediaQueryParser.MediaQuery token = null, value = null;
			String value_string = "";
			char char_found;
			boolean found_colon = false;
			Matcher matcher_leading_space, matcher_trailing_space;
			String feature_string = feature;

			// remove brackets
			if (feature_string.startsWith("(") && feature_string.endsWith(")")) {
				feature_string = feature_string.substring(1, feature_string.length() - 1);
				// Moves offset past the removed "(" so positions still index the outer string.
				offset += 1;
			}

			// check scope for colon, discard quoted strings and braced
			// content for finding the colon
			for (int i=0;i<feature_string.length();i++) {
				char_found = feature_string.charAt(i);

				// in string? outstring?
				if (char_found == '\'' || char_found == '"') {
					scope = scopes.peek();
					// A quote inside braces opens a string scope; outside, a matching unescaped
					// quote closes the current string scope.
					if (scope.braced) {
						scopes.push(new TokenScope(ParseState.Str, char_found, false));
					} else if (ParseState.Str == scope.state && scope.quote == char_found && feature_string.charAt(i-1) != '\\') {
						scopes.pop();
					}
				}

				// interpolation
				if (char_found == '{') {
					scopes.push(new TokenScope(ParseState.Interpolation, (char) 0, true));
				} else if (char_found == '}') {
					// An unbalanced '}' pops the base scope, and the next peek then throws
					// EmptyStackException.
					scopes.pop();
				}

				scope = scopes.peek();
				// Only a colon in normal scope splits feature from value, so colons inside quotes
				// or braces are ignored.
				if (ParseState.Normal == scope.state && char_found == ':') {
					found_colon = true;
					// Everything after the first normal-scope colon is the value, even if it holds
					// more colons.
					value_string = feature_string.substring(i + 1);
					matcher_leading_space = leadingSpace.matcher(value_string);
					matcher_trailing_space = trailingSpace.matcher(value_string);
					value = new MediaQueryParser.MediaQuery(TokenType.Value,
							((matcher_leading_space.find())?value_string.substring(matcher_leading_space.start(), matcher_leading_space.end()):""),
							((matcher_trailing_space.find())?value_string.substring(matcher_trailing_space.start(), matcher_trailing_space.end()):""),
							value_string.trim());
					// Position is the offset of the trimmed value text: colon index plus one, plus
					// its leading whitespace.
					value.position = value.leading.length() + i + 1 + offset;
					// The colon's trailing whitespace is the value's leading whitespace, so the
					// tokens' whitespace together rebuilds the text between them.
					token = new MediaQueryParser.MediaQuery(TokenType.Colon, null, value.leading, ":", i + offset);
					// Cuts the feature text down to the part before the colon.
					feature_string = feature_string.substring(0, i);
					break;
				}
			}

			matcher_leading_space = leadingSpace.matcher(feature_string);
			matcher_trailing_space = trailingSpace.matcher(feature_string);
			MediaQueryParser.MediaQuery featureToken = new MediaQueryParser.MediaQuery(TokenType.MediaFeature,
					((matcher_leading_space.find())? feature_string.substring(matcher_leading_space.start(), matcher_leading_space.end()):""),
					((matcher_trailing_space.find())? feature_string.substring(matcher_trailing_space.start(), matcher_trailing_space.end()):""),
					feature_string.trim());
			// Like the value, the feature's position skips its own leading whitespace.
			featureToken.position = featureToken.leading.length() + offset;
			tokens.add(featureToken);

			// Token order in the result is feature, colon, value; CompoundMediaQuery.matches
			// relies on the value coming after its feature name.
			if (found_colon) {
				// The colon's leading whitespace is the feature's trailing whitespace, known only
				// after the feature is trimmed.
				token.leading = featureToken.trailing;
				tokens.add(token);
			}
			if (value != null) {
				tokens.add(value);
			}

			return tokens;
		}

		/**
		 * Cuts one query into top-level words and parenthesised expressions, and each expression
		 * becomes a CompoundMediaQuery with parseFeature children. For "screen and (min-width:
		 * 600px)" the first pass types and as Keyword and the expression as
		 * MediaFeatureExpression, and leaves screen untyped. The second pass then types screen as
		 * MediaType because the token after it is a keyword.
		 */
		public ArrayList<MediaQueryParser.MediaQuery> parseQuery(String query, int offset) {

			ArrayList<MediaQueryParser.MediaQuery> tokens = new ArrayList<>();
			char ch;
			boolean feature_active = false;
			int depth = 0;
			MediaQueryParser.MediaQuery token = new MediaQueryParser.MediaQuery();

			for (int i = 0; i < query.length(); i++) {
				ch = query.charAt(i);

				// prepare token content
				if (!feature_active) {
					if (Character.isWhitespace(ch)) {
						token.leading += ch;
					} else {
						feature_active = true;
						// '(' - Media features
						if (ch == '(') {
							token.type = TokenType.MediaFeatureExpression;
							// depth counts the opening "(" so the token ends only at its matching
							// ")".
							depth++;
						}
						// A token ends at depth zero on ')', at the end of the string, or before
						// whitespace, so nested parentheses and braces stay in one token.
						token.value = "" + ch;
						// position is the token's first non-whitespace character within the whole
						// list.
						token.position = offset + i;
					}
				} else {
					token.value += ch;
					if (ch == '{' || ch == '(') {
						depth++;
					}
					if (ch == ')' || ch == '}') {
						depth--;
					}
				}

				// token content done
				if (feature_active && depth == 0 && (ch == ')' || (i == query.length() - 1) || Character.isWhitespace(query.charAt(i+1)) )) {

					// Keyword
					if ("not".equals(token.value) || "only".equals(token.value) || "and".equals(token.value)) {
						// Keywords are recognised by exact, case-sensitive text, so "AND" stays
						// untyped here.
						token.type = TokenType.Keyword;
					}
					// Media Feature Expression
					if (TokenType.MediaFeatureExpression == token.type) {
						token.children = parseFeature(token.value, token.position);
					}

					// token is reused, so a copy is stored before clear resets it.
					tokens.add((token.children != null) ? new MediaQueryParser.CompoundMediaQuery(token) : new MediaQueryParser.MediaQuery(token));
					token.clear();
					feature_active = false;
				}
			} // for

			// derive the types of untyped tokens from their neighbours
			MediaQueryParser.MediaQuery current, previous;
			for (int i = 0; i < tokens.size(); i++) {
				current = tokens.get(i);
				if (i > 0) {
					previous = tokens.get(i - 1);
					// Each token's trailing whitespace is the next token's leading whitespace.
					previous.trailing = current.leading;
				}
				// Untyped words are classified from their neighbours: after a feature expression a
				// keyword, after not or only a media type, after and a feature expression.
				if (current.type == null) {
					if (i > 0) {
						if (TokenType.MediaFeatureExpression == tokens.get(i - 1).type) { current.type = TokenType.Keyword; continue; }
						if ("not".equals(tokens.get(i - 1).value) || "only".equals(tokens.get(i - 1).value)) { current.type = TokenType.MediaType; continue; }
						if ("and".equals(tokens.get(i - 1).value)) { current.type = TokenType.MediaFeatureExpression; continue; }

						if (TokenType.MediaType == tokens.get(i - 1).type) {
							// A word after a media type is a keyword when a feature expression
							// follows it, and otherwise an expression; as the last token it is an
							// expression.
							if (tokens.size() <= i + 1) current.type = TokenType.MediaFeatureExpression;
							else current.type = (TokenType.MediaFeatureExpression == tokens.get(i + 1).type) ? TokenType.Keyword : TokenType.MediaFeatureExpression;
						}
					}
					// For a leading word, a following feature expression or keyword marks it a
					// media type; otherwise two and three tokens ahead are inspected to tell "not
					// screen and (...)" from "screen and (...)".
					if (i == 0) {
						// A lone word is a media type, so "print" gives one MediaType token.
						if (tokens.size() <= i + 1) {
							current.type = TokenType.MediaType;
						} else if (tokens.size() > i + 1 && (TokenType.MediaFeatureExpression == tokens.get(i + 1).type || TokenType.Keyword == tokens.get(i + 1).type)) {
							current.type = TokenType.MediaType;
						} else {
							if (tokens.size() > i + 2) {
								// For "screen AND (color)", the uppercase AND is untyped, so the
								// expression two tokens ahead makes screen a media type and AND a
								// keyword.
								if (TokenType.MediaFeatureExpression == tokens.get(i + 2).type) {
									current.type = TokenType.MediaType;
									tokens.get(i + 1).type = TokenType.Keyword;
									continue;
								} else if (TokenType.Keyword == tokens.get(i + 2).type) {
									current.type = TokenType.Keyword;
									tokens.get(i + 1).type = TokenType.MediaType;
									continue;
								}
							}
							if (tokens.size() > i + 3) {
								// For "NOT screen AND (color)", all three words are untyped, and
								// the expression three tokens ahead types them keyword, media type
								// and keyword.
								if (TokenType.MediaFeatureExpression == tokens.get(i + 3).type) {
									current.type = TokenType.Keyword;
									tokens.get(i + 1).type = TokenType.MediaType;
									tokens.get(i + 2).type = TokenType.Keyword;
								}
							}
						}
					}
				}
			}
			return tokens;
		}

		/**
		 * Each comma-separated piece keeps its surrounding whitespace in leading and trailing and
		 * is tokenized by parseQuery, with the piece's start index as its offset. An empty list
		 * still yields one query, with no child tokens.
		 */
		public ArrayList<MediaQueryParser.MediaQuery> parseQueryList(String queryList) {

			ArrayList<MediaQueryParser.MediaQuery> mediaQueries = new ArrayList<>();
			String query;
			int depth = 0, start = 0;
			char ch;
			String content;
			Matcher matcher = urlPattern.matcher(queryList);

			// A leading url(...) is recorded as a Url entry at index 0, and comma splitting starts
			// after its closing parenthesis.
			query = (matcher.find() ? matcher.group(0) : null);
			if (query != null) {
				// parse content
				start = matcher.end();
				int brackets = 1;
				// Counts nested parentheses to find the matching ')'; without one, charAt runs
				// past the end and throws.
				while (brackets > 0) {
					ch = queryList.charAt(start);
					if (ch == '(') brackets += 1;
					if (ch == ')') brackets -= 1;
					start += 1;
				}
				content = queryList.substring(matcher.end(), start - 1).trim();
				// Whitespace after the closing ")" becomes the Url entry's trailing.
				Matcher matcher2 = leadingSpace.matcher(queryList.substring(start));
				mediaQueries.add(0, new MediaQueryParser.MediaQuery(TokenType.Url,
						(matcher.find() ? queryList.substring(0, matcher.end()) : ""),
								(matcher2.find() ? queryList.substring(matcher2.start(), matcher2.end()) : ""),
								content, content.length()));
			}

			// split by comma & nesting depth
			for (int i = start; i < queryList.length(); i++) {
				ch = queryList.charAt(i);
				// depth here counts only parentheses, while parseQuery also counts braces.
				if (ch == '(') depth++;
				if (ch == ')') depth--;
				// Commas split queries only at depth zero, so commas inside parentheses stay in
				// one query.
				if (depth == 0 && ch == ',') {
					query = queryList.substring(start, i);
					Matcher matcher3 = leadingSpace.matcher(query);
					Matcher matcher4 = trailingSpace.matcher(query);
					String _leading = matcher3.find()?query.substring(matcher3.start(), matcher3.end()):"";
					// The query's position points at its first non-whitespace character, and its
					// children carry absolute positions because parseQuery receives start.
					MediaQueryParser.MediaQuery token = new MediaQueryParser.CompoundMediaQuery(TokenType.MediaQuery,
							query.trim(), start + _leading.length(), parseQuery(query, start),
							_leading,
							matcher4.find()?query.substring(matcher4.start(), matcher4.end()):"");
					mediaQueries.add(token);
					// The next query starts just after the comma.
					start = i + 1;
				}
			}
			// last element
			query = queryList.substring(start);
			Matcher matcher5 = leadingSpace.matcher(query);
			Matcher matcher6 = trailingSpace.matcher(query);
			String _leading = matcher5.find()?query.substring(matcher5.start(), matcher5.end()):"";
			MediaQueryParser.MediaQuery token = new MediaQueryParser.CompoundMediaQuery(TokenType.MediaQuery, query.trim(), start + _leading.length(), parseQuery(query, start),
					_leading,
					matcher6.find()?query.substring(matcher6.start(), matcher6.end()):"");
			mediaQueries.add(token);
			return mediaQueries;
		}

		// MediaQuery + Feature
		public static class MediaQuery {

			/**
			 * Can remain null for a word that parseQuery's second pass cannot classify; matches
			 * then returns false for it.
			 */
			public TokenType type;
			public String leading, trailing, value;
			/**
			 * For tokens other than the Url entry, this is the offset of value's first character
			 * in the whole query-list string.
			 */
			public int position;
			/**
			 * Set only on feature expressions and whole queries; leaf tokens keep null.
			 */
			public ArrayList<MediaQueryParser.MediaQuery> children;

			public MediaQuery(TokenType type, String leading, String trailing, String value, int position) {
				this.type = type; this.leading = leading; this.trailing = trailing; this.value = value; this.position = position;
			}

			/**
			 * Leaves position at 0; parseFeature sets it right after.
			 */
			public MediaQuery(TokenType type, String leading, String trailing, String value) {
				this.type = type; this.leading = leading; this.trailing = trailing; this.value = value;
			}

			public MediaQuery(){
			}

			/**
			 * Copies every field except children, so the copy is always a leaf.
			 */
			public MediaQuery(MediaQueryParser.MediaQuery mediaQuery){
				this.type = mediaQuery.type; this.leading = mediaQuery.leading; this.trailing = mediaQuery.trailing; this.value = mediaQuery.value; this.position = mediaQuery.position;
			}

			/**
			 * Resets every field so parseQuery can reuse one token object for the next word.
			 */
			public void clear() {
				type = null; leading = null; trailing = null; value = null; position = 0; children = null;
			}

			/**
			 * A plain token matches only as a media type listed in mediaTypes, or as a colon; any
			 * other type fails the query.
			 */
			public boolean matches(String mediaTypes[], int mediaWidth) {
				if (type == TokenType.MediaType) {
					return containsValue(value, mediaTypes);
				} else if (type == TokenType.Colon){
					return true;
				}
				return false;
			}

			/**
			 * output is the indent prefix; the token's line is appended to it, so
			 * CompoundMediaQuery can indent children by passing a longer prefix.
			 */
			public String describe(String output) {
				output += "[" + type + ": " + value + "]\n";
				return output;
			}

			@Override
			public String toString() {
				return "[" + type + ": " + value + "]\n";
			}
		}

		public static class CompoundMediaQuery extends MediaQueryParser.MediaQuery {

			public CompoundMediaQuery(TokenType type, String value, int position, ArrayList<MediaQueryParser.MediaQuery> children, String leading, String trailing) {
				this.type = type; this.value = value; this.position = position; this.children = children;
				this.leading = leading; this.trailing = trailing;
			}

			public CompoundMediaQuery(MediaQueryParser.MediaQuery token) {
				this.type = token.type; this.value = token.value; this.position = token.position; this.children = token.children;
				this.leading = token.leading; this.trailing = token.trailing;
			}

			/**
			 * Walks the children in order, using flags that carry a min-width or max-width feature
			 * over to the value that follows. For "screen and (min-width: 600px)" at mediaWidth
			 * 800, screen is found in mediaTypes and and is skipped. The expression then recurses
			 * through its feature, colon and value, and 600 is not above 800, so the query
			 * matches; at width 500 it fails. A value that parses but follows neither feature,
			 * such as the 2 in "(color: 2)", is ignored.
			 */
			@Override
			public boolean matches(String mediaTypes[], int mediaWidth) {
				MediaQueryParser.MediaQuery token;
				double value;
				boolean matches = true, not_mode = false, min_width = false, max_width = false;

				if (children != null) {
					for (Iterator<MediaQueryParser.MediaQuery> ii = children.iterator(); ii.hasNext(); ) {
						token = ii.next();
						// tokens starting with '-' never match
						if (token.value != null && token.value.startsWith("-")) return false;

						// not
						if (token.type == TokenType.Keyword) {
							// only and and are skipped like not but change nothing.
							if ("not".equals(token.value)) not_mode = true;
							continue;
						}
						// min & max width
						if (token.type == TokenType.MediaFeature) {
							if ("min-width".equals(token.value)) min_width = true;
							else if ("max-width".equals(token.value)) max_width = true;
							continue;
						}

						// match length
						if (token.type == TokenType.Value) {
							try {
								value = MediaQueryMatcher.parseLength(token.value);
								if (min_width) {
									// mediaWidth is the width compared: min-width fails when the
									// value exceeds it, max-width when the value is below it; each
									// flag applies to the next value only.
									if (value > mediaWidth) { matches = false; break; }
									else { min_width = false; continue; }
								}
								if (max_width == true) {
									if (value < mediaWidth) { matches = false; break; }
									else { max_width = false; continue; }
								}
							} catch (NumberFormatException e) {
								// An unparsable length fails a width feature outright; any other
								// value is ignored.
								if (min_width || max_width) return false;
							}
						} else if (!token.matches(mediaTypes, mediaWidth)) {
							// Any other child, such as a media type, a colon or a nested
							// expression, must match by itself.
							matches = false;
							break;
						}

					}
				}
				// not inverts the result of the whole compound query.
				return not_mode ? !matches : matches;
			}


			/**
			 * Each nesting level adds one tab to the prefix. For the query "(color)" the output is
			 * "[MediaQuery]", then one tab and "[MediaFeatureExpression]", then two tabs and
			 * "[MediaFeature: color]".
			 */
			@Override
			public String describe(String output) {
				String result = output + "[" + type + "]\n";
				if (children != null) {
					for (Iterator<MediaQueryParser.MediaQuery> ii = children.iterator(); ii.hasNext();) {
						MediaQueryParser.MediaQuery child = ii.next();
						result += child.describe(output + "\t");
					}
				}
				return result;
			}

			/**
			 * Lists only the children, each tab-prefixed; the compound's own type and value are
			 * not printed.
			 */
			@Override
			public String toString() {
				String output = "";

				if (children != null) {
					for (MediaQueryParser.MediaQuery child : children) {
						output += "\t" + child.toString();
					}
				}
				return output.trim() + "\n";
			}

		}
		/**
		 * An inner, non-static class, so every scope belongs to a parser instance. The no-argument
		 * form is the Normal base scope with braced false.
		 */
		public class TokenScope {
			public ParseState state;
			public char quote;
			/**
			 * True for interpolation scopes; a quote seen while the top scope is braced opens a
			 * string scope.
			 */
			public boolean braced;

			public TokenScope() {
				this.state = ParseState.Normal;
				this.quote = 0;
			}
			public TokenScope(ParseState state, char quote, boolean braced) {
				this.state = state;
				this.quote = quote;
				this.braced = braced;
			}
		}
	}
	public enum ParseState {
		Normal,
		Str,
		Interpolation
	}
	/**
	 * Roles set by parseQuery and parseFeature. Matching acts on Keyword, MediaFeature, Value,
	 * MediaType and Colon, and a leaf of any other type fails its query.
	 */
	public enum TokenType {
		Keyword,
		Value,
		Colon,
		MediaQuery,
		MediaType,
		MediaFeature,
		MediaFeatureExpression,
		Url
	}
}
