/*
 * Loads resources from the local file system for sources that are plain paths or file: URLs, and
 * refuses http, https, data and java sources so other loaders handle them. canLoad and
 * getResourceAsStream resolve a source the same way: percent-escapes are decoded, a file: URL is
 * reduced to its path, and a plain path is tried as given and then relative to the directory of
 * the cache's base URL. getResourceAsStream remembers the chosen File so localFile can return it
 * afterwards, and dontCache returns true.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;

public class FileResourceLoader extends ResourceProvider {

    /**
     * Set by getResourceAsStream and read by localFile, so it holds the file of the most recent
     * load; it is set to null after a directory was opened.
     */
    private File resolvedFile;

    @Override
    public boolean canLoad(String src, FileCache fileCache) {
        logLevel = fileCache.getLogLevel();
        if (src == null) return false;
        // A failed decode (bad escape or unsupported charset) leaves src undecoded instead of
        // failing the check.
        if (src.indexOf('%') >= 0)try {
            src = URLDecoder.decode(src, "UTF-8");
        } catch (IllegalArgumentException e) {
        } catch (java.io.UnsupportedEncodingException e) {
        }
        if ( src.startsWith("http:")
          || src.startsWith("https:")
          || src.startsWith("data:")
          || src.startsWith("java:")
        ) return false;
        if (src.startsWith("file:")) try {
            return (new File((new java.net.URL(src)).getPath())).exists();
        } catch (java.net.MalformedURLException e) {
            return false;
        }
        else {
            File f = new File(src);
            if (f.exists()) return true;
            // If baseUrl cannot be parsed, base stays null and new File(null, src) falls back to
            // src itself. A base that is a file, such as a page's own path, is replaced by its
            // parent so the source resolves beside it.
            File base = null;
            try {
                java.net.URL u = new java.net.URL(fileCache.baseUrl);
                base = new File(u.getFile());
            }
            catch (Exception e) {}
            if (base != null && !base.isDirectory())
                base = base.getParentFile();
            return (new File(base, src)).exists();
        }
    }

    @Override
    public BufferedInputStream getResourceAsStream(String src, FileCache fileCache)
                                    throws IOException {
        logLevel = fileCache.getLogLevel();
        FileInputStream fin;
        if (src.indexOf('%') >= 0) try {
            src = URLDecoder.decode(src, "UTF-8");
        } catch (IllegalArgumentException e) {
        } catch (java.io.UnsupportedEncodingException e) {
        }
        if (src.startsWith("file:")) try {
            resolvedFile = new File((new java.net.URL(src)).getPath());
        } catch (java.net.MalformedURLException e) {}
        else {
            File f = new File(src);
            if (f.exists()) {
                resolvedFile = f;
            } else {
                File base = null;
                try {
                    java.net.URL u = new java.net.URL(fileCache.baseUrl);
                    base = new File(u.getFile());
                }
                catch (Exception e) {}
                if (base != null && !base.isDirectory())
                    base = base.getParentFile();
                resolvedFile = new File(base, src);
            }
        }
        mime = MimeTypes.getMimeType(src);
        log(7, "opening "+resolvedFile.getAbsolutePath());
        // A directory yields no stream: the caller gets null and can tell it apart from a missing
        // file through the directory flag set here.
        if (resolvedFile.isDirectory()) {
            log(4, resolvedFile.getAbsolutePath()+" is a directory");
            resolvedFile = null;
            directory = true;
            return null;
        }
        fin = new FileInputStream(resolvedFile);
        return new BufferedInputStream(fin);
    }

  @Override
  public File localFile() {
      return resolvedFile;
  }

  /**
   * Reports that results of this loader should not be cached; the file itself stays reachable
   * through localFile.
   */
  @Override
  public boolean dontCache() {return true;}

}
