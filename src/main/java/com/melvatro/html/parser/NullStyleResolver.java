/*
 * A StyleResolver that resolves nothing: every URL, null included, yields null.
 */
package com.melvatro.html.parser;

import com.melvatro.css.StyleResolver;
import com.melvatro.css.UrlValue;

public class NullStyleResolver implements StyleResolver {

	@Override
	public UrlValue resolve(String externalUrl) {
		return null;
	}

}
