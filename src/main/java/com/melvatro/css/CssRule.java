/*
 * Keeps a rule's properties in a LinkedHashMap so they print in the order first declared, and lets
 * subclasses write them inline or as an indented block.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the declaration blocks (style rules, @page, @font-face and plain declaration lists): the
 * property values in declaration order.
 */
public abstract class CssRule {
    protected LinkedHashMap properties = new LinkedHashMap();

    protected CssRule() {
    }

    protected CssRule(CssRule other) {
        // Copies the map but not its values, so the copy can add or replace properties on its own
        // while sharing the value objects.
        properties = new LinkedHashMap(other.properties);
    }

    public void setProperty(String name, Object value) {
        // Setting a name that already exists replaces its value but keeps its original position.
        properties.put(name, value);
    }

    public Object get(String name) {
        return properties.get(name);
    }

    public Iterator names() {
        return properties.keySet().iterator();
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public abstract void writeTo(PrintWriter writer);

    /**
     * Writes "name: value;" for each property, one per line and indented when inBlock is set.
     */
    protected void writeProperties(PrintWriter writer, boolean inBlock) {
        for (Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (inBlock) {
                writer.print("  ");
            }
            writer.print(entry.getKey());
            writer.print(": ");
            writer.print(entry.getValue());
            writer.print(";");
            if (inBlock) {
                writer.println();
            } else if (it.hasNext()) {
                writer.print(" ");
            }
        }
    }
}
