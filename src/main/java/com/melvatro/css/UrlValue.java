/*
 * A CSS url(...) value holding the source text and a resolved URL. Printing, text, equality and
 * hashing use only the text, so two values with the same text but different URLs are equal.
 * Loading bytes goes through openStream, which throws CssParseException in this class.
 */
package com.melvatro.css;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

public class UrlValue
        extends CssValue {
    private String value;
    private URL url;

    protected UrlValue() {
    }

    protected UrlValue(String value, URL url) {
        this.value = value;
        this.url = url;
    }

    public void writeTo(PrintWriter writer) {
        writer.print("url(");
        writer.print(getValue());
        writer.print(")");
    }

    public String toString() {
        return "url(" + getValue() + ")";
    }

    public String getValue() {
        return this.value;
    }

    public int hashCode() {
        return getValue().hashCode() + 17;
    }

    public boolean equals(Object other) {
        if (other.getClass() == getClass()) {
            return ((UrlValue) other).getValue().equals(getValue());
        }
        return false;
    }

    /**
     * Always reports a generic binary type in this class.
     */
    public String getMimeType() {
        return "application/octet-stream";
    }

    public InputStream openStream()
            throws IOException, CssParseException {
        throw new CssParseException("not implemented");
    }

    public URL getUrl() {
        return this.url;
    }

    public byte[] readBytes()
            throws IOException, CssParseException {
        // Copies the stream in 4096-byte chunks and stops when read returns 0 or end of stream. It
        // then closes both streams and returns the bytes it gathered.
        InputStream in = openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int i;
        while ((i = in.read(buffer)) > 0) {
            out.write(buffer, 0, i);
        }
        in.close();
        out.close();
        return out.toByteArray();
    }
}
