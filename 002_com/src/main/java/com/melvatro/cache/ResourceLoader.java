/*
 * Base type for loaders that turn a source string into a stream, holding the mime type, character
 * encoding and directory flag that a load sets for callers to read afterwards. getResourceAsBytes
 * builds on the abstract getResourceAsStream, so subclasses supply only canLoad and the stream.
 */
package com.melvatro.cache;

import com.melvatro.util.LogSupport;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public abstract class ResourceLoader extends LogSupport {

  protected String mime;
  protected String encoding;
  protected boolean directory;
  public abstract BufferedInputStream getResourceAsStream(String src,
                       FileCache fileCache) throws IOException;
  public abstract boolean canLoad(String src, FileCache fileCache);
  public boolean dontCache() {return false;}
  public File localFile() {return null;}

  public byte[] getResourceAsBytes(String src, FileCache fCache)
                                                      throws IOException {
    logLevel = fCache.getLogLevel();
    long startTime = System.currentTimeMillis();
    BufferedInputStream in = getResourceAsStream(src, fCache);
    // A null stream means nothing was found and is passed on as null rather than as an empty
    // array.
    if (in == null) return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[2048];
    int len;
    // Reads 2048-byte chunks until read returns -1, skipping zero-length reads; the load time is
    // logged only at level 9 or higher.
    do {
      len = in.read(buf, 0, buf.length);
      if (len > 0) baos.write(buf, 0, len);
    } while (len > -1);
    baos.close();
    in.close();
    if (logLevel >= 9) logLoadTime(src, startTime);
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

  protected void logLoadTime(String src, long startTime) {
    long elapsed = System.currentTimeMillis();
    log(9, src + " [" + (elapsed - startTime) + "ms]");
  }

}
