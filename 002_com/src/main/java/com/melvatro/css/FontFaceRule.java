package com.melvatro.css;

import java.io.PrintWriter;

public class FontFaceRule extends CssRule {

    @Override
    public void write(final PrintWriter writer) {
        // An @font-face rule has no selector or name, only its declaration block.
        writer.println("@font-face {");
        writeDeclarations(writer, true);
        writer.println("}");
    }

}
