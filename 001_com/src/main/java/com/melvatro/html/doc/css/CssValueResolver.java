/*
 * Turns CSS property values into resolved form by delegating to the StyleSheetParser.
 * expandShorthand returns either a single Term or a HashMap of longhand names to Terms. resolve
 * then converts each of these with convertValue, while wrapValue carries an important marker
 * through the expansion.
 */
package com.melvatro.html.doc.css;

import com.melvatro.css.ImportantTerm;
import com.melvatro.css.Term;
import com.melvatro.css.util.ValueResolver;

import java.util.HashMap;
import java.util.Set;

public class CssValueResolver implements ValueResolver {
    private StyleSheetParser source;

    public CssValueResolver(StyleSheetParser source) {
        this.source = source;
    }

    @Override
    public Object resolve(String att, Term vals) {
        Object res = this.source.expandShorthand(att, vals);
        if (res instanceof Term) {
            res = this.source.convertValue(att, (Term) res);
        } else if (res instanceof HashMap) {
            // Each longhand is converted under its own name rather than the shorthand's, and its
            // converted Term replaces its entry in the same map.
            for (String k : (Set<String>) ((HashMap) res).keySet()) {
                Term v = (Term) ((HashMap) res).get(k);
                Term img = this.source.convertValue(k, v);
                ((HashMap) res).put(k, img);
            }
        }
        return res;
    }

    @Override
    public Object wrapValue(String k, Term val) {
        if (val instanceof ImportantTerm) {
            // The marker is removed first so the parser expands the bare value.
            Term val1 = (Term) ((ImportantTerm) val).getValue();
            Object res = this.source.expandShorthand(k, val1);
            // A null expansion falls through, returning the original important term unchanged.
            if (res != null) {
                if (res instanceof HashMap) {
                    for (String k1 : (Set<String>) ((HashMap) res).keySet()) {
                        Object v = ((HashMap) res).get(k1);
                        ((HashMap) res).put(k1, new ImportantTerm((Term) v));
                    }
                } else {
                    res = new ImportantTerm((Term) res);
                }
                return res;
            }
            return val;
        }
        // Without the important marker, values are expanded but not converted.
        return this.source.expandShorthand(k, val);
    }
}
