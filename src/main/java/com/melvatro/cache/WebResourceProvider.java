/*
 * Fetches http, protocol-relative and local file references through URLConnection and returns the
 * body as a buffered stream. getResourceAsStream first normalises the reference into a URL. It
 * then opens the connection, through ProxyConnector when the cache has a proxy, and applies basic
 * authentication, timeouts, the user agent setting and cookies. After checking the response code
 * and connecting, it records charset, mime type and final URL before handing out the body,
 * gunzipped when compressed. Redirects surface as a RedirectException and most other failures
 * return null. The connection stays in a field so that closeResourceStream can disconnect it
 * later.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Codec;
import com.melvatro.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class WebResourceProvider extends ResourceProvider {

    /**
     * Connection of the latest call: an HttpURLConnection for http URLs, some other URLConnection
     * for file: references.
     */
    private URLConnection con;

    public File localFile() {
	return null;
    }

    public boolean canLoad(String ref, FileCache cache) {
	// "//host/path" references are protocol-relative and get the http: scheme in
	// getResourceAsStream.
	return ref != null && (ref.startsWith("http:") || ref.startsWith("//"));
    }

    public void closeResourceStream() {
	// Only HTTP connections have disconnect(); a file connection is left alone.
	if (con instanceof HttpURLConnection) {
	    ((HttpURLConnection) con).disconnect();
	}
    }

    public BufferedInputStream getResourceAsStream(String ref, FileCache cache) throws IOException {
	logLevel = cache.getLogLevel();
	long t = System.currentTimeMillis();
	if (ref.startsWith("//")) {
	    ref = "http:"+ref;
	}

	boolean localResource = ref.startsWith("/");
	String origRef = ref;
    // local files
    if (localResource
	      || ref.length() > 2 && ref.charAt(1) == ':'
	) {
	    ref = "file:" + ref;
	}

	// The session id goes in as a path parameter before any query, the same way as for https
	// references.
	if (!cache.cacheFlag && cache.sessionIdAppend && null != cache.sessionID) {
	    String sid = ";" + cache.sessionIdVarName;
	    if (ref.indexOf(sid) < 0) {
		int p = ref.indexOf("?");
		if (p >= 0) {
		    ref = ref.substring(0, p) + sid + "=" + cache.sessionID + ref.substring(p);
		} else {
		    ref += sid + "=" + cache.sessionID;
		}
	    }
	}

	URL url = new URL(ref);
	// Only http URLs lose leading "/.." segments; file: URLs keep their path.
	if ("http".equalsIgnoreCase(url.getProtocol())) {
	    String path = url.getPath();
	    boolean changed = false;
	    while (path.startsWith("/..")) {
		path = path.substring(3);
		changed = true;
	    }
	    if (changed) {
		url = new URL("http://" + url.getHost() + ":" + url.getPort() + path);
	    }
	}

	// Cleared first so that, if opening throws, closeResourceStream finds no connection left from
	// an earlier call.
	con = null;

	// ProxyConnector is tried only when TextUtil.isJavaBefore15() is false, and a null from it
	// falls back to a direct connection.
	if (cache.proxy != null && !TextUtil.isJavaBefore15()) {
	    con = ProxyConnector.openProxyConnection(url, cache);
	    if (con == null) {
		con = url.openConnection();
	    }
	} else {
	    con = url.openConnection();
	}

	// Basic credentials are added only for http URLs, never for file: ones.
	if (null != cache.basicAuthentication && "http".equalsIgnoreCase(url.getProtocol())) {
	    String credentials = new String(Base64Codec.encode(cache.basicAuthentication.getBytes()));
	    con.addRequestProperty("Authorization", "Basic " + credentials);
	    con.setAllowUserInteraction(false);
	}

	if (cache.socketTimeout > 0) {
	    con.setConnectTimeout(cache.socketTimeout);
	    con.setReadTimeout(cache.socketTimeout);
	}
	// With fakeBrowser set, the User-Agent header is replaced by a fixed browser string.
	if (cache.fakeBrowser) {
	    con.setRequestProperty("User-Agent", new String("Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)") );
	}

	cache.cookieManager.addCookies(con);

	IOException failure = null;
	try {
	    // Same handling as the https provider: redirects throw RedirectException, 401 returns
	    // null. A file: connection has no response code and counts as OK.
	    int code = con instanceof HttpURLConnection ? ((HttpURLConnection) con).getResponseCode() : HttpURLConnection.HTTP_OK;
	    if (code != HttpURLConnection.HTTP_OK) {
		if (code == HttpURLConnection.HTTP_MOVED_TEMP
			|| code == HttpURLConnection.HTTP_MOVED_PERM
			|| code == HttpURLConnection.HTTP_SEE_OTHER) {
		    String newLocation = con.getHeaderField("Location");
		    if (newLocation != null && !"".equals(newLocation.trim())) {
			throw new RedirectException(newLocation);
		    }
		}
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
		    log(LOG_CACHE, "not authorized to load "+url.toString());
		    return null;
		}
	    }
	} catch (RuntimeException e) {
	    log(LOG_CACHE, "resource loading error "+e.getMessage());
	    return null;
	} catch (RedirectException e) {
	    throw e;
	} catch (IOException e) {
	    // the connection failed: handled with connect()'s failures below
	    failure = e;
	}

	try {
	    if (failure != null) {
		throw failure;
	    }
	    con.connect();
	} catch (Throwable e) {
	    // The elapsed time and the failure are logged only at the log levels checked here; a local
	    // path loaded without a servlet request gets an extra hint.
	    if (logLevel >= 512) {
		logElapsed(ref, t);
	    }
	    if (logLevel >= 128) {
		if (localResource && cache.request == null) {
		    // called without request argument, direct local path to cause problems
		    log(LOG_CACHE, "failed to load "+origRef+". if it is webapp path, useHttpRequest() API call may help");
		}
		log(LOG_WARN, e.getMessage() + ": " + url+(
		    TextUtil.isJavaBefore15() ? "" :
		    " (socket timeout "+con.getConnectTimeout()+"ms)"));
	    }
	    // With proxyEnabled the failure propagates as an IOException; otherwise the result is
	    // null.
	    if (cache.proxyEnabled) {
		throw new IOException("Document loading error: "+e.getMessage());
	    }

	    return null;
	}

	cache.cookieManager.saveCookies(con);

	boolean gzipped = false;

	// A gzip encoding flags decompression, and a charset parameter in Content-Type goes to
	// encoding while the rest goes to mime.
	if (con != null) {
		String contentType = con.getContentEncoding();
		if ("gzip".equals(contentType)) {
		    gzipped = true;
		    contentType = null;
		}
		if (contentType == null) {
		    contentType = con.getContentType();
		    if (contentType != null) {
			int charsetPos = contentType.indexOf("charset=");
			if (charsetPos > 0) {
			    this.encoding = contentType.substring(charsetPos+8);
			    contentType = contentType.substring(0, contentType.indexOf(";"));
			}
		    }
		}
		if (contentType != null) {
		    this.mime = contentType;
		}
	    URL conUrl = con.getURL();
	    if (!url.equals(conUrl)) {
		// remember the URL the connection actually ended up at
		this.url = conUrl;
	    }
	}
	InputStream stream;
	try {
	    stream = con.getInputStream();
	    if (stream == null) {
		return null;
	    }
	} catch (FileNotFoundException e) {
	    return null;
	}

	if (gzipped && !TextUtil.isJavaBefore14()) {
	    stream = new GZIPInputStream(stream);
	}
	return new BufferedInputStream(stream);
    }

    /**
     * Answers every password request with the fixed guest credentials below.
     */
    public static class GuestAuthenticator extends Authenticator {

	public PasswordAuthentication getPasswordAuthentication() {
	    String username = "guest";
	    String password = "blank";
	    return (new PasswordAuthentication(username, password.toCharArray()));
	}
    }


}
