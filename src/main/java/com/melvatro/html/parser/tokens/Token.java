/*
 * A marker interface with no methods, shared by the comment, element and end-tag tokens.
 */
package com.melvatro.html.parser.tokens;

public interface Token {}
