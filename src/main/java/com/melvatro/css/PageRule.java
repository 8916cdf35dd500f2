/*
 * Writes an @page block that holds an optional ':name' page selector and then the rule's
 * properties.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class PageRule extends CssRule {

    public String pageName;

    public PageRule(final String pageName) {
        this.pageName = pageName;
    }

    @Override
    public void writeTo(final PrintWriter writer) {
        writer.println("@page");
        // A null page name leaves out the selector part.
        if (pageName != null) {
            writer.print(" :");
            writer.print(pageName);
        }
        writer.println(" {");
        writeProperties(writer, true);
        writer.println("}");
    }
}
