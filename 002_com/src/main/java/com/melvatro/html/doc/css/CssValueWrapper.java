package com.melvatro.html.doc.css;

import com.melvatro.css.AttributeValue;
import com.melvatro.css.WrappedValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Resolves attribute values through a {@link CssText}.<br>
 * Map results are resolved (or wrapped) entry by entry.
 */

public class CssValueWrapper implements com.melvatro.css.util.ValueResolver {

    private CssText resolver;

    public CssValueWrapper(CssText doc) {
        resolver = doc;
    }

    @Override
    public Object resolveValue(String attribute, AttributeValue attrValue) throws IOException {
        // A result that is a single AttributeValue is resolved from the value passed in under the
        // same attribute name.
        Object ret = resolver.lookup(attribute, attrValue);
        if (ret instanceof AttributeValue) {
            return resolver.resolve(attribute, attrValue);
        }
        // A map result is changed in place, each entry resolved under its own key; every value
        // must be an AttributeValue or the cast throws ClassCastException.
        if (ret instanceof HashMap) {
        	Set<String> keys = ((HashMap)ret).keySet();
        	for (String key :keys) {
        		AttributeValue vv = (AttributeValue) ((HashMap)ret).get(key);
        		((HashMap)ret).put(key, resolver.resolve(key, vv));
        	}
        }
        return ret;
    }

    @Override
    public Object lookupValue(String attribute, AttributeValue attrValue) {
        // Wrapped values are looked up by their inner value and the results are wrapped again, so
        // callers keep getting wrapped values.
        if (attrValue instanceof WrappedValue) {
            AttributeValue unwrapped = (AttributeValue) ((WrappedValue) attrValue).getWrapped();
            Object ret = resolver.lookup(attribute, unwrapped);
            if (ret != null) {
                if (ret instanceof HashMap) {
                	Set<String> keys = ((HashMap)ret).keySet();
                	for (String key :keys) {
                		Object vv = ((HashMap)ret).get(key);
                		((HashMap)ret).put(key, new WrappedValue((AttributeValue)vv));
                	}
                	return ret;
                }
                return new WrappedValue((AttributeValue) ret);
            }
            // With no match, the original wrapped value is returned unchanged.
            return attrValue;
        }
        return resolver.lookup(attribute, attrValue);
    }
}
