/*
 * Loads references other than http, https, data and java ones through the ServletContext of the
 * request held by the FileCache. canLoad accepts a reference only while the cache holds both a
 * request and a response. getResourceAsStream works with jakarta or javax requests: it asks the
 * context for the path as given, then retries with the context path cut off.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

public class ServletResourceProvider extends ResourceProvider {

    public File localFile() {
	return null;
    }

    public void closeResourceStream() {
    }

    public boolean canLoad(String ref, FileCache cache) {
	if (cache.request == null || cache.response == null) {
	    return false;
	}
	if (ref == null) {
	    return false;
	}
	if (ref.startsWith("http:") || ref.startsWith("https:") || ref.startsWith("data:") || ref.startsWith("java:")) {
	    return false;
	}
	return true;
    }

    public BufferedInputStream getResourceAsStream(String ref, FileCache cache) throws IOException {
	InputStream stream;
	logLevel = cache.getLogLevel();
	// the webapp's ServletContext, through the servlet flavour of the request
	Function<String, InputStream> sCtxResource;
	String sCtxName, sCtxText;
	if (FileCache.isJakarta(cache.request)) {
	    jakarta.servlet.ServletContext c = ((jakarta.servlet.http.HttpServletRequest) cache.request).getSession().getServletContext();
	    sCtxResource = c::getResourceAsStream;
	    sCtxName = c.getServletContextName();
	    sCtxText = c.toString();
	} else {
	    javax.servlet.ServletContext c = ((javax.servlet.http.HttpServletRequest) cache.request).getSession().getServletContext();
	    sCtxResource = c::getResourceAsStream;
	    sCtxName = c.getServletContextName();
	    sCtxText = c.toString();
	}
	String path = ref;
	// A file: prefix is dropped, since ServletContext lookups take paths, not URLs.
	if (ref.startsWith("file:")) {
	    path = ref.substring("file:".length());
	}
	stream = sCtxResource.apply(path);
	if (stream == null) {
	    // Without a context name, the first path segment serves as the context path, but only if
	    // the context's toString() contains it.
	    String contextPath = sCtxName;
	    if (contextPath == null) {
		int pos = path.indexOf('/', 1);
		if (pos > 0) {
		    contextPath = path.substring(0, pos);
		}
		if (contextPath != null && sCtxText.indexOf(contextPath) < 0) {
		    contextPath = null;
		}
	    }
	    if (contextPath != null) {
		// Context root
		int offset = contextPath.startsWith("/") ? 0 : 1;
		// offset lets a context path with or without a leading slash match: for "/shop/img/a.png",
		// "/shop" (offset 0) and "shop" (offset 1) both give rootPath "/img/a.png".
		String rootPath = path.startsWith(contextPath, offset) ? path.substring(contextPath.length()+offset) : null;
		stream = rootPath == null ? null : sCtxResource.apply(rootPath);
		if (stream == null && logLevel >= LOG_CACHE) {
		    log(LOG_CACHE, "failed to load "+ref+" via ServletContext("+contextPath+")");
		    if (rootPath == null || !rootPath.startsWith(contextPath)) {
			log(LOG_INFO, "possible reason: the resource belongs to external webapp, not accessible with current context. Try to use absolute URLs");
		    }
		}
	    }
	}

	if (stream == null) {
	    return null;
	}
	return new BufferedInputStream(stream);
    }

    public boolean dontCache() {
	return true;
    }
}
