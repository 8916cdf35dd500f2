/*
 * Writes an @font-face block that holds the rule's properties.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class FontFaceRule extends CssRule {

    @Override
    public void writeTo(final PrintWriter writer) {
        writer.println("@font-face {");
        writeProperties(writer, true);
        writer.println("}");
    }

}
