/*
 * A CSS style rule, holding selectors plus the properties kept by CssRule, written back as CSS
 * text.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class StyleRule
        extends CssRule {
    /**
     * Public and mutable; writeTo reads it when called, and a null element there throws
     * NullPointerException.
     */
    public Selector[] selectors;

    StyleRule(Selector[] selectors) {
        this.selectors = selectors;
    }

    /**
     * Writes the selectors comma-separated, then the properties in a braced block. Null selectors
     * give just " {".
     */
    public void writeTo(PrintWriter writer) {
        String separator = "";
        for (int i = 0; (this.selectors != null) && (i < this.selectors.length); i++) {
            writer.print(separator);
            this.selectors[i].writeTo(writer);
            separator = ", ";
        }
        writer.println(" {");
        writeProperties(writer, true);
        writer.println("}");
    }
}
