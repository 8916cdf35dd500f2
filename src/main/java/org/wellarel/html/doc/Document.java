/*
 * Immutable holder of one value, the encoding name, fixed when the object is created.
 */
package org.wellarel.html.doc;

/**
 * The result of MELVATROHtmlParser: the character encoding the page was found to use.
 */
public class Document {

    private final String encoding;

    public Document(String encoding) {
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
