/*
 * Base for sources that load resources by path. Subclasses supply the stream, the load check and a
 * cleanup hook, while getResourceAsBytes reads a whole resource into memory. It copies the log
 * level from the FileCache and checks for termination before opening the stream and before each
 * read. After a missing stream or a finished read it calls closeResourceStream. Timing is logged
 * only at level 512 or above.
 */
package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class ResourceProvider extends Base {

    public abstract BufferedInputStream getResourceAsStream(String resPath, FileCache fileCache) throws IOException;

    public abstract boolean canLoad(String resPath, FileCache fileCache);

    public boolean dontCache() {
        return false;
    }

    public abstract File localFile();

    public URL url;
    public String mime;
    protected String encoding;
    protected boolean directory;

    public abstract void closeResourceStream();

    public byte[] getResourceAsBytes(final String resPath, final FileCache fileCache) throws IOException {
        logLevel = fileCache.getLogLevel();
        long timeStamp = System.currentTimeMillis();
        fileCache.testTermination();
        BufferedInputStream is = getResourceAsStream(resPath, fileCache);
        // A null stream means this provider cannot serve the path. The result is null rather than
        // an exception, after any provider state is released.
        if(is == null) {
            log(128, "resource provider " + this.getClass().getName() + " cannot read '" + resPath + "'");
            closeResourceStream();
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int l;
        // Reads in 2048-byte chunks until read returns -1. A read of 0 bytes writes nothing and
        // loops again.
        do {
            fileCache.testTermination();
            l = is.read(buf, 0, buf.length);
            if (l > 0) {
                baos.write(buf, 0, l);
            }
        } while (l > -1);
        baos.close();
        is.close();
        closeResourceStream();
        // logElapsed logs at level 512, so it is called only when that level is enabled.
        if(logLevel >= 512) {
            logElapsed(resPath, timeStamp);
        }
        return baos.toByteArray();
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

    protected void logElapsed(String resPath, long start) {
        long end = System.currentTimeMillis();
        log(512, resPath + " [" + (end - start) + "ms]");
    }

}
