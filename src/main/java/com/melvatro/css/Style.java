/*
 * Styles for one element: a main Declarations plus one Declarations per pseudo-element name,
 * created on demand. The pseudo map stays null until pseudoDeclarations asks for an entry and goes
 * back to null when removePseudo empties it. For that reason equality, hashing and emptiness treat
 * a null map and an empty one alike. copy makes a deep copy through the protected constructor.
 */
package com.melvatro.css;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Style
        implements Cloneable {
    private Declarations declarations = new Declarations();
    private Hashtable pseudoMap;

    Style() {
    }

    /**
     * Copies each Declarations, including every pseudo entry, so edits to the copy do not reach
     * the source.
     */
    protected Style(Style other) {
        if (other.declarations != null) {
            this.declarations = other.declarations.copy();
        }
        if (other.pseudoMap != null) {
            this.pseudoMap = new Hashtable();
            for (Map.Entry entry : (Set<Map.Entry>) other.pseudoMap.entrySet()) {
                this.pseudoMap.put(entry.getKey(), ((Declarations) entry.getValue()).copy());
            }
        }
    }

    /**
     * Returns null, not an empty iterator, while no pseudo entry exists.
     */
    public Iterator pseudoNames() {
        if (this.pseudoMap == null) {
            return null;
        }
        return this.pseudoMap.keySet().iterator();
    }

    public Declarations getDeclarations() {
        return this.declarations;
    }

    /**
     * Returns the stored Declarations for the name. If none exists it first creates and stores an
     * empty one, so callers can fill it in place.
     */
    public Declarations pseudoDeclarations(String pseudo) {
        Declarations result = null;
        if (this.pseudoMap == null) {
            this.pseudoMap = new Hashtable();
        } else {
            result = (Declarations) this.pseudoMap.get(pseudo);
        }
        if (result == null) {
            result = new Declarations();
            this.pseudoMap.put(pseudo, result);
        }
        return result;
    }

    public void removePseudo(String pseudo) {
        if (this.pseudoMap != null) {
            this.pseudoMap.remove(pseudo);
            // Drops the empty map so that pseudoNames goes back to returning null.
            if (this.pseudoMap.size() == 0) {
                this.pseudoMap = null;
            }
        }
    }

    public boolean isEmpty() {
        return ((this.pseudoMap == null) || (this.pseudoMap.size() == 0)) && (this.declarations.isEmpty());
    }

    public boolean equals(Object other) {
        if (other.getClass() != getClass()) {
            return false;
        }
        Style otherStyle = (Style) other;
        if (!this.declarations.equals(otherStyle.declarations)) {
            return false;
        }
        // If neither side has entries they count as equal here; otherwise both maps must be
        // present and equal.
        boolean noPseudo = (this.pseudoMap == null) || (this.pseudoMap.size() == 0);
        boolean otherNoPseudo = (otherStyle.pseudoMap == null) || (otherStyle.pseudoMap.size() == 0);
        if ((noPseudo) && (otherNoPseudo)) {
            return true;
        }
        if (noPseudo != otherNoPseudo) {
            return false;
        }
        return this.pseudoMap.equals(otherStyle.pseudoMap);
    }

    public int hashCode() {
        int i = this.declarations.hashCode();
        if ((this.pseudoMap != null) && (this.pseudoMap.size() != 0)) {
            i += this.pseudoMap.hashCode();
        }
        return i;
    }

    final Style copy() {
        return new Style(this);
    }

    public String toString() {
        String str = "";
        if (this.pseudoMap != null) {
            Object keys = this.pseudoMap.keySet();
            String key = null;
            for (Iterator iterator = ((Set) keys).iterator(); iterator.hasNext(); ) {
                key = (String) iterator.next();
                // Each pseudo entry prints as name: {props} on its own line, before the main
                // declarations.
                str = str + key + ": {" + this.pseudoMap.get(key).toString() + "}\n";
            }
        }
        return str + this.declarations.toString();
    }
}
