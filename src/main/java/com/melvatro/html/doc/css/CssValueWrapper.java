package com.melvatro.html.doc.css;

import com.melvatro.css.CssValue;
import com.melvatro.css.ValueWrapper;

import java.util.HashMap;
import java.util.Set;

/**
 * Resolves attribute values through a {@link StyleSheet}.<br>
 * Map results are resolved (or wrapped) entry by entry.
 */

public class CssValueWrapper implements com.melvatro.css.util.ValueResolver {

    private StyleSheet resolver;

    public CssValueWrapper(StyleSheet styleSheet) {
        resolver = styleSheet;
    }

    @Override
    public Object resolve(String attribute, CssValue attrValue) {
        // A result that is a single CssValue is resolved from the looked-up value under the
        // same attribute name.
        Object ret = resolver.expandShorthand(attribute, attrValue);
        if (ret instanceof CssValue) {
            return resolver.toCssValue(attribute, (CssValue) ret);
        }
        // A map result is changed in place, each entry resolved under its own key; every value
        // must be an CssValue or the cast throws ClassCastException.
        if (ret instanceof HashMap) {
        	Set<String> keys = ((HashMap)ret).keySet();
        	for (String key :keys) {
        		CssValue value = (CssValue) ((HashMap)ret).get(key);
        		((HashMap)ret).put(key, resolver.toCssValue(key, value));
        	}
        }
        return ret;
    }

    @Override
    public Object evaluate(String attribute, CssValue attrValue) {
        // Wrapped values are looked up by their inner value and the results are wrapped again, so
        // callers keep getting wrapped values.
        if (attrValue instanceof ValueWrapper) {
            CssValue unwrapped = (CssValue) ((ValueWrapper) attrValue).getValue();
            Object ret = resolver.expandShorthand(attribute, unwrapped);
            if (ret != null) {
                if (ret instanceof HashMap) {
                	Set<String> keys = ((HashMap)ret).keySet();
                	for (String key :keys) {
                		Object value = ((HashMap)ret).get(key);
                		((HashMap)ret).put(key, new ValueWrapper((CssValue)value));
                	}
                	return ret;
                }
                return new ValueWrapper((CssValue) ret);
            }
            // With no match, the original wrapped value is returned unchanged.
            return attrValue;
        }
        return resolver.expandShorthand(attribute, attrValue);
    }
}
