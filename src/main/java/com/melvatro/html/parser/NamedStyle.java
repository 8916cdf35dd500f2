/*
 * A UrlValue built from a name, with null as its second constructor argument.
 */
package com.melvatro.html.parser;

import com.melvatro.css.UrlValue;

public class NamedStyle extends UrlValue {

	public NamedStyle() {
		super();
	}

	public NamedStyle(String name) {
		super(name, null);
	}

}
