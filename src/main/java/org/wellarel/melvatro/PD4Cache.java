/*
 * Mutable box around a FileCache reference. It starts null, and setting it shares the same cache
 * object between holders.
 */
package org.wellarel.melvatro;

import com.melvatro.cache.FileCache;

/**
 * Carries the resource cache of one MELVATRO instance to another (getCache() / setCache()).
 */
public class PD4Cache {

  private FileCache fileCache;

  public FileCache getFileCache() {
    return fileCache;
  }

  public void setFileCache(FileCache fileCache) {
    this.fileCache = fileCache;
  }
}
