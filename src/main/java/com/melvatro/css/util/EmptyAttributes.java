/*
 * Attribute lookup that never finds anything: every name, even null, gives null, so selector
 * matching sees an element without attributes.
 */
package com.melvatro.css.util;

/**
 * The attributes of the element being matched against selectors. This base has none: get returns
 * null for every name. Subclasses adapt real attribute lists.
 */
public class EmptyAttributes {
    public EmptyAttributes() {
    }

    public Object get(Object name) {
        return null;
    }
}
