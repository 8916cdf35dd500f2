/*
 * Base type for loaders that fetch a resource by URL or file path. Subclasses decide with accepts
 * and open with openStream, while loadBytes drains that stream fully into memory and logs the
 * elapsed time. name, contentType and cacheable are exposed through getters but never assigned
 * here. isRemote and getLocalFile default to false and null.
 */
package com.melvatro.cache;

import com.melvatro.util.AbstractStyle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class ResourceLoader extends AbstractStyle {
    protected String name;
    protected String contentType;
    protected boolean cacheable;
    
    public abstract BufferedInputStream openStream(String urlOrFilePathName, FileCache fileCache) throws IOException;

    public abstract boolean accepts(String urlOrFilePathName, FileCache fileCache);
    
    public boolean isRemote() {
        return false;
    }
    
    public File getLocalFile() {
        return null;
    }
  
    /**
     * A null stream from openStream makes this method return null. Otherwise the stream is read in
     * 2048-byte chunks until read returns -1; zero-byte reads simply loop again.
     */
    public byte[] loadBytes(String urlOrFilePathName, FileCache fileCache) throws IOException {
        logLevel = fileCache.getLogLevel();
        long lts = System.currentTimeMillis();
        BufferedInputStream origis = openStream(urlOrFilePathName, fileCache);
        if (origis == null) return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        while (true) {
            // Termination is checked before every chunk, so a long download can be stopped between
            // reads.
            fileCache.testTermination();
            int i = origis.read(buf, 0, buf.length);
            if (i > 0)
                bos.write(buf, 0, i);
            if (i <= -1)
                break;
        }
        // The streams are closed only when reading finishes normally; an exception from read or
        // testTermination leaves origis open.
        bos.close();
        origis.close();
        // The timing covers openStream and the full read, and it is logged only at log level 512
        // or higher.
        if (logLevel >= 512)
            logTiming(urlOrFilePathName, lts);
        return bos.toByteArray();
    }
    
    public String getName() {
        return name;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public boolean isCacheable() {
        return cacheable;
    }
    
    protected void logTiming(String url, long ts) {
        long ets = System.currentTimeMillis();
        log(512, url + " [" + (ets - ts) + "ms]");
    }
}
