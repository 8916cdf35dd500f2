package org.wellarel.html.doc;

/**
 * The result of MELVATROHtmlParser.buildDocument(): the charset the parse settled on.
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
