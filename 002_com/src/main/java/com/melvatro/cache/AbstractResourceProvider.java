/*
 * Base for resource loaders: subclasses decide in canLoad which URIs they accept and open them in
 * getResourceAsStream, filling the mime, encoding and directory fields that the getters expose.
 * getResourceAsBytes drains that stream into a byte array and closes it, logging elapsed time at
 * log level 9.
 */
package com.melvatro.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Base class for loaders that read a resource as a stream.
 */

public abstract class AbstractResourceProvider extends com.melvatro.util.Loggable {

    protected String encoding;

    protected boolean directory;

    protected String mime;

    public abstract BufferedInputStream getResourceAsStream(String uri, FileCache cache) throws IOException;

    public abstract boolean canLoad(String uri, FileCache cache);

    public boolean dontCache() {
        return false;
    }

    public File localFile() {
        return null;
    }

    /**
     * Copies the cache's log level first so the timing log uses it; a null stream yields null
     * rather than an empty array, and the loop ends only when read returns -1.
     */
    public byte[] getResourceAsBytes(String uri, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        final long begin = System.currentTimeMillis();
        BufferedInputStream in = getResourceAsStream(uri, cache);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int l;
        do {
            l = in.read(buf, 0, buf.length);
            if (l > 0) {
                bout.write(buf, 0, l);
            }
        } while (l > -1);
        bout.close();
        in.close();
        if (logLevel >= 9) {
            logElapsed(uri, begin);
        }
        return bout.toByteArray();
    }

    public String getMime() {
        return mime;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isDirectory() {
        return directory;
    }

    protected void logElapsed(String caption, long startedAt) {
        long elapsed = System.currentTimeMillis() - startedAt;
        log(9, caption + " [" + elapsed + "ms]");
    }
}
