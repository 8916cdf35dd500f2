/*
 * Loads java: sources from the classpath. normalizePath strips the java: prefix and leading
 * slashes, and resolveUrl tries the thread context class loader, this class's loader and then the
 * loader of relativeTo, retrying once with a leading slash kept if all miss. openResourceStream
 * opens the found URL or, failing that, asks the context loader directly; getResourceAsStream
 * wraps that stream and guesses mime from the name.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JavaResourceLoader extends ResourceProvider {

  @Override
  public boolean canLoad(String src, FileCache fileCache) {
    if (src != null && src.startsWith("java:")) return true;
    else return false;
  }

  @Override
  public BufferedInputStream getResourceAsStream(String src, FileCache fileCache)
                                  throws IOException {
    logLevel = fileCache.getLogLevel();
    InputStream in = openResourceStream(src, JavaResourceLoader.class);
    if (in == null) return null;
    mime = MimeTypes.getMimeType(src);
    return new BufferedInputStream(in);
  }

  private static URL resolveUrl(String resource, Class relativeTo) {
    if (resource == null) return null;
    resource = normalizePath(resource);
    URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
    if (url == null) {
      url = JavaResourceLoader.class.getClassLoader().getResource(resource);
    }
    if (url == null) {
      ClassLoader clloader = relativeTo.getClassLoader();
      if (clloader != null) url = clloader.getResource(resource);
    }
    // The retry prefixes a tab, which normalizePath turns into a kept slash: java:img/a.png is
    // tried as img/a.png, then as /img/a.png, and since the second try starts with '/' no third
    // one follows.
    if (url == null && resource.charAt(0) != '/')
      url = resolveUrl('\t'+resource, relativeTo);
    return url;
  }

  public static InputStream openResourceStream(String resource, Class relativeTo) {
    if (resource == null) return null;
    URL url = resolveUrl(resource, relativeTo);
    try {
      if (url == null) {
        resource = normalizePath(resource);
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
      }
      else return url.openStream();
    }
    catch (IOException e) {}
    return null;
  }

  public static String normalizePath(String resource) {
    if (resource.startsWith("java:")) resource = resource.substring(5);
    // Leading slashes are dropped because ClassLoader.getResource takes names without one; //x/y
    // becomes x/y.
    int slashpos = 0;
    while (resource.length() > slashpos && resource.charAt(slashpos) == '/') ++slashpos;
    if (slashpos > 0) resource = resource.substring(slashpos);
    // a leading tab marks a slash that has to be kept
    while (resource.length() > 0 && resource.charAt(0) == '\t') {
      resource = "/" + resource.substring(1);
    }
    return resource;
  }

}
