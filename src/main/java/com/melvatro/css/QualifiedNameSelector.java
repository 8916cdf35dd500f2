/*
 * Type selector that names an element by local name and an optional namespace. It matches through
 * a TypeMatcher that gets only the local name, prints as namespace|name and compares by both
 * parts.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class QualifiedNameSelector
        extends Selector {
    private String namespace;
    private String localname;

    /**
     * The prefix is unused. The local name is lowercased, so TypeMatcher's case-sensitive compare
     * sees lowered names, and a null local name becomes a placeholder.
     */
    QualifiedNameSelector(String namespace, String prefix, String localname) {
        this.namespace = (namespace != null ? namespace.intern() : null);
        this.localname = (localname != null ? localname.toLowerCase().intern() : "NOSUCHNAME");
    }

    public Matcher createMatcher() {
        // The namespace is not passed on, so the TypeMatcher sees the local name alone.
        return new TypeMatcher(this, null, this.localname);
    }

    public int specificity() {
        return 1;
    }

    public void writeTo(PrintWriter writer) {
        if (this.namespace != null) {
            writer.print(this.namespace);
            writer.print("|");
        }
        writer.print(this.localname);
    }

    /**
     * Two selectors are equal when both lack a namespace or both have equal ones, and their local
     * names match.
     */
    public boolean equals(Object other) {
        if (getClass() != other.getClass()) {
            return false;
        }
        QualifiedNameSelector otherSelector = (QualifiedNameSelector) other;
        if (this.namespace != null) {
            if ((otherSelector.namespace == null) || (!otherSelector.namespace.equals(this.namespace))) {
                return false;
            }
        } else if (otherSelector.namespace != null) {
            return false;
        }
        return otherSelector.localname.equals(this.localname);
    }

    public int hashCode() {
        int i = this.localname.hashCode();
        if (this.namespace != null) {
            // A null namespace adds nothing to the hash, which agrees with equals treating a
            // missing namespace as its own case.
            i += 5 * this.namespace.hashCode();
        }
        return i;
    }

    public boolean isWildcard() {
        return false;
    }

    /**
     * Returns null whatever namespace is set; getNamespace gives the stored one.
     */
    public String getUri() {
        return null;
    }

    public String getLocalName() {
        return this.localname;
    }

    public boolean hasNamespace() {
        return this.namespace != null;
    }

    public String getNamespace() {
        return this.namespace;
    }
}
