/*
 * Loads relative paths from the web application through the servlet context of the current HTTP
 * request. canLoad accepts any non-null source except http, https, data and java URIs, and only
 * when the owning FileCache carries an HTTP request and response. getResourceAsStream tries the
 * key as a context path first, then again with the application's context prefix stripped.
 * dontCache is always true and no local file is reported, so CacheEntry drops the bytes after each
 * read and fetches them again next time.
 */
package com.melvatro.cache;

import com.melvatro.Constants;
import com.melvatro.ResourceProvider;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ServletResourceProvider extends ResourceProvider {

    @Override
    public boolean canLoad(String src, FileCache owner) {
        if (owner.request == null || owner.response == null) {
            return false;
        }
        if (!(owner.request instanceof HttpServletRequest && owner.response instanceof HttpServletResponse)) {
            return false;
        }
        if (src == null) {
            return false;
        }
        if (src.startsWith("http:") || src.startsWith("https:") || src.startsWith("data:") || src.startsWith("java:")) {
            return false;
        }
        return true;
    }

    @Override
    public BufferedInputStream getResourceAsStream(String key, FileCache owner) throws IOException {
        // The owner's log level is copied so the checks below follow the cache's settings.
        logLevel = owner.getLogLevel();
        HttpServletRequest request = (HttpServletRequest) owner.request;
        // getSession() creates a session when the request has none.
        ServletContext sctx = request.getSession().getServletContext();
        String key1 = key;
        // A "file:" scheme is stripped, so "file:/img/a.png" is looked up as "/img/a.png".
        if (key1.startsWith("file:")) {
            key1 = key1.substring(5);
        }
        InputStream is = sctx.getResourceAsStream(key1);
        if (is == null) {
            // Without a context name, the first path segment is used, e.g. "/shop" from
            // "/shop/img/a.png", but only if the context's string form contains it.
            String appEntry = sctx.getServletContextName();
            if (appEntry == null) {
                int idx = key1.indexOf('/', 1);
                if (idx > 0) {
                    appEntry = key1.substring(0, idx);
                }
                String path = sctx.toString();
                if (appEntry != null && path.indexOf(appEntry) < 0) {
                    appEntry = null;
                }
            }
            if (appEntry != null) {
                // make the key relative to the application context
                String prefix = appEntry.startsWith("/") ? appEntry : "/" + appEntry;
                // Removes the context prefix, so "/shop/img/a.png" becomes "/img/a.png" before the
                // second lookup.
                if (key1.startsWith(prefix + "/")) {
                    key1 = key1.substring(prefix.length());
                }
                is = sctx.getResourceAsStream(key1);
                // These diagnostics are logged only when the log level is at least 128.
                if (is == null && logLevel >= 128) {
                    if (!key1.startsWith(appEntry)) {
                        log(32, owner.forObject, null, "possible reason: the resource belongs to external webapp, not accessible with current context. Try to use absolute URLs");
                    }
                    log(128, owner.forObject, Constants.LogLevel.NORMAL, "failed to load " + key + " via ServletContext(" + appEntry + ")");
                }
            }
        }
        if (is == null) {
            return null;
        }
        return new BufferedInputStream(is);
    }

    @Override
    public void closeResourceStream() {
        // do nothing;
    }

    @Override
    public boolean dontCache() {
        // Always true, so CacheEntry never keeps these bytes in memory between reads.
        return true;
    }

    @Override
    public File localFile() {
        return null;
    }
}
