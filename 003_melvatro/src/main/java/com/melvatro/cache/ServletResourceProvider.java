/*
 * Reads resources through the web application's ServletContext, and only when the cache carries
 * both a servlet request and a response. Any name that is not http, https, data or java is
 * accepted. getResourceAsStream tries the name as a context path first and then again with a
 * leading context prefix removed.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContext;

public class ServletResourceProvider extends ResourceProvider {

  public ServletResourceProvider() {
  }

  @Override
  public boolean canLoad(String name, FileCache cache) {
    if(cache.request == null || cache.response == null) { return false; }
    if(name == null) return false;
    if (name.startsWith("http:") ||
        name.startsWith("https:") ||
        name.startsWith("data:") ||
        name.startsWith("java:")) { return false; }
    return true;
  }

  @Override
  public BufferedInputStream getResourceAsStream(String path, FileCache cache)
      throws IOException {
    logLevel = cache.getLogLevel();
    ServletContext context =
        cache.request.getSession().getServletContext();
    InputStream is = null;

    String resourceName = path;
    if(resourceName.startsWith("file:")) {
        resourceName = resourceName.substring("file:".length());
    }

    is =  context.getResourceAsStream(resourceName);
    // On a miss the context prefix is guessed: without a context name, the first segment of
    // /app/img/a.png gives /app, kept only if the context's toString contains it; with the name
    // app, the path must start with /app/. Stripping then gives /img/a.png in both cases.
    if(is == null) {
        String base = context.getServletContextName();
        if(base == null) {
            int basePos = resourceName.indexOf('/', 1);
            if(basePos > 0) {
              base = resourceName.substring(0, basePos);
            }
          if(base != null && context.toString().indexOf(base) < 0) {
              base = null;
          }
        } else if(!resourceName.startsWith(
            (base.startsWith("/") ? base : "/" + base) + "/")) {
          base = null;
        }
        if(base != null) {
          resourceName = resourceName.substring(base.length() + (base.startsWith("/")? 0 : 1));
          is =  context.getResourceAsStream(resourceName);
          if(is == null && logLevel >= 128) {
            log(128, "failed to load " + path
                + " via ServletContext(" + base + ")");
            if (!resourceName.startsWith(base)) {
              log(32,
                  "possible reason: the resource belongs to external webapp,"
                  + " not accessible with current context."
                  + " Try to use absolute URLs"
              );
            }
          }
        }
    }
    if(is == null) {
      return null;
    }
    return new BufferedInputStream(is);
  }

  @Override
  public boolean dontCache() { return true; }
}
