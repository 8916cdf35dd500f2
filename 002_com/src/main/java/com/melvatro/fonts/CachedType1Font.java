/*
 * Cache entry for a font known only by name, style and family, with no bytes behind it. Stream,
 * byte and content lookups return null; loading, temp-file writing and deletion do nothing. It
 * always reports itself as available and holding data, and never as failed, expired or persistent.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;

import java.io.BufferedInputStream;

  public class CachedType1Font extends CacheItem
  {
    public static final String MIME_TYPE = "application/x-font-type1";
    public String fontName;
    public int style;
    FontCache.Family family;

    /**
     * The logging level comes from the given file cache. The source stays null, and the MIME type
     * is the same literal as MIME_TYPE.
     */
    public CachedType1Font(String font_name, int type, FontCache.Family family, FileCache fileCache)
    {
      super(fileCache.getLogLevel(), "CACHED T1 ITEM");
      source = null;
      fontName = font_name;
      style = type;
      mimeType = "application/x-font-type1";
      encoding = "ISO8859_1";
      this.family = family;
    }

    @Override
    public BufferedInputStream openStream() { return null;	}
    @Override
    public boolean isPersistent() {	return false;	}
    @Override
    public boolean isAvailable(FileCache fileCache) { return true; }
    @Override
    protected void load(FileCache paramsFileCache) {}
    @Override
    public byte[] getBytes(FileCache fileCache) { return null;	}
    @Override
    protected void writeToTempFile(FileCache fileCache) {}
    @Override
    public byte[] getContent(FileCache paramsFileCache, boolean forMemory) { return null; }
    @Override
    public boolean hasFailed(FileCache fileCache) {	return false;	}
    @Override
    public boolean hasData() { return true; }
    @Override
    public boolean isDirectory() { return false; }
    @Override
    public boolean isExpired() { return false; }
    @Override
    public void deleteLocalFile() {}
  }
