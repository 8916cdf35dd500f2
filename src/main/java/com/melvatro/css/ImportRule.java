/*
 * Holds an @import rule's URL and optional media set, which writeTo prints as one CSS line.
 */
package com.melvatro.css;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;

public class ImportRule {
    public String url;
    public Set media;

    public ImportRule(String url, Set media) {
        this.url = url;
        this.media = media;
    }

    public void writeTo(PrintWriter writer) {
        writer.print("@import url(");
        writer.print(this.url);
        writer.print(")");
        if (this.media != null) {
            Iterator iterator = this.media.iterator();
            // The first name follows a space and later ones a comma, so media screen and print
            // give "@import url(a.css) screen, print;". Null or empty media add nothing.
            String separator = " ";
            while (iterator.hasNext()) {
                writer.print(separator);
                writer.print(iterator.next());
                separator = ", ";
            }
        }
        writer.println(";");
    }
}
