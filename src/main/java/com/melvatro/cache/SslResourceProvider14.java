/*
 * Fetches https references over a TLS connection and returns the body as a buffered stream,
 * applying the FileCache's session id, basic authentication, timeouts, cookies and termination
 * checks. getResourceAsStream builds the URL, opens an HttpsURLConnection and reads the response
 * code. It then connects and records the charset and mime type from the headers before handing out
 * the body, gunzipped when the server compressed it. Redirects surface as a RedirectException
 * carrying the Location header, while most other failures end in a null result. The connection is
 * kept in a field so that closeResourceStream can disconnect it after the stream has been read.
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SslResourceProvider14 extends ResourceProvider {

    /**
     * Message of the IOException thrown when the connection opened for an https URL is not an
     * HttpsURLConnection.
     */
    public static final String OLDER_SSL_MESSAGE = "older ssl version";

    public SslResourceProvider14() {
    }

    /**
     * Connection of the latest getResourceAsStream call, overwritten by each call and disconnected
     * by closeResourceStream.
     */
    private HttpsURLConnection con;

    public File localFile() {
	return null;
    }

    public boolean canLoad(String ref, FileCache cache) {
	return ref != null && ref.startsWith("https:");
    }

    public void closeResourceStream() {
	if (con != null) {
	    con.disconnect();
	}
    }

    public BufferedInputStream getResourceAsStream(String ref, FileCache cache) throws IOException {
	logLevel = cache.getLogLevel();
	long t = System.currentTimeMillis();
	SSLSocketFactory sf;
	SSLContext context;
	// testTermination is called before each step that may block: context setup, opening the
	// connection, the response code, connecting, saving cookies and reading.
	cache.testTermination();
	try {
	    context = SSLContext.getInstance("TLS");
	    // default trust managers validate the server certificate chain
	    context.init(null, null, new SecureRandom());
	    sf = context.getSocketFactory();
	} catch (KeyManagementException e) {
	    log(LOG_CACHE, "KeyManagementException " + e.getMessage());
	    throw new IOException(e.getMessage());
	} catch (NoSuchAlgorithmException e) {
	    log(LOG_CACHE, "NoSuchAlgorithmException " + e.getMessage());
	    throw new IOException(e.getMessage());
	}
	cache.testTermination();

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
	String path = url.getPath();
	boolean changed = false;
	// Leading "/.." segments are stripped one at a time, so "/../../a.css" becomes "/a.css", and
	// the URL is then rebuilt from host, port and the trimmed path.
	while (path.startsWith("/..")) {
	    path = path.substring(3);
	    changed = true;
	}
	if (changed) {
	    url = new URL("https://" + url.getHost() + ":" + url.getPort() + path);
	}

	cache.testTermination();
	URLConnection uc = url.openConnection();

	cache.testTermination();

	boolean gzipped = false;
	if (!(uc instanceof HttpsURLConnection)) {
	    throw new IOException(OLDER_SSL_MESSAGE);
	}
	con = (HttpsURLConnection) uc;
	// Credentials are sent up front as a Basic header holding the Base64 of the cache's
	// basicAuthentication string, taken in the platform charset.
	if (null != cache.basicAuthentication) {
	    String credentials = new String(Base64Codec.encode(cache.basicAuthentication.getBytes()));
	    con.addRequestProperty("Authorization", "Basic " + credentials);
	    con.setAllowUserInteraction(false);
	}
	// The socket factory of the TLS context built above replaces the connection's default one.
	con.setSSLSocketFactory(sf);
	con.setDoOutput(true);
	// A timeout of zero or less keeps the connection's own defaults.
	if (cache.socketTimeout > 0) {
	    con.setConnectTimeout(cache.socketTimeout);
	    con.setReadTimeout(cache.socketTimeout);
	}

	cache.cookieManager.addCookies(con);

	cache.testTermination();
	IOException failure = null;
	try {
	    // Asking for the response code sends the request; 301, 302 and 303 with a non-blank
	    // Location become a RedirectException, 401 gives null, and any other code goes on to
	    // connect().
	    int code = con.getResponseCode();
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

	cache.testTermination();
	try {
	    if (failure != null) {
		throw failure;
	    }
	    // Once getResponseCode has succeeded the connection is already open and connect() has no
	    // effect, so this block mostly reports the failure kept from above.
	    con.connect();
	} catch (Throwable e) {
	    if (logLevel >= LOG_TRACE) {
		logElapsed(ref, t);
	    }
	    if (e.getMessage().indexOf("Could not generate DH keypair") >= 0) {
		log(LOG_FATAL, "cannot establish SSL connection with the outdated Java libraries. Update JDK to resolve.");
	    }
	    else if (cache.request == null) {
		// called without request argument, direct local path to cause problems
		log(LOG_INFO, "failed to load "+ref+". if it is a local webapp path, useHttpRequest() API call may help");
	    }
	    log(LOG_WARN, e.getMessage() + ": " + url+(
			TextUtil.isJavaBefore15() ? "" :
			" (socket timeout "+con.getConnectTimeout()+"ms)"));
	    // With proxyEnabled the failure is rethrown as an IOException instead of ending in null.
	    if (cache.proxyEnabled) {
		log(LOG_INFO, "Propagating document loading error (404): "+e.getMessage());
		throw new IOException("Document loading error: "+e.getMessage());
	    }
	    return null;
	}

	// Cookies set by the response are stored in the cache's cookie manager before the body is
	// read.
	cache.cookieManager.saveCookies(con);
	cache.testTermination();

	if (con != null) {
	    // A gzip content encoding marks the body for decompression and falls through to the
	    // Content-Type header, whose charset parameter is split off: "text/html; charset=UTF-8"
	    // gives encoding "UTF-8" and mime "text/html".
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
	}
	InputStream stream;
	try {
	    stream = con.getInputStream();
	    cache.testTermination();
	    if (stream == null) {
		return null;
	    }
	} catch (FileNotFoundException e) {
	    return null;
	}

	// The gunzip wrapper is skipped when TextUtil.isJavaBefore14() reports true.
	if (gzipped && !TextUtil.isJavaBefore14()) {
	    stream = new GZIPInputStream(stream);
	}
	return new BufferedInputStream(stream);
    }

    /**
     * Turns a name into a file URL through java.io.File, printing the stack trace and returning
     * null if the URL is malformed.
     */
    public URL getResource(String name) {
	try {
	    return new File(name).toURL();
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static class AcceptAllTrustManager implements X509TrustManager {

	public AcceptAllTrustManager() {
	    super();
	}

	public void checkClientTrusted(java.security.cert.X509Certificate[] cert, String authType) throws CertificateException {
	}

	public void checkServerTrusted(java.security.cert.X509Certificate[] cert, String authType) throws CertificateException {
	}

	public X509Certificate[] getAcceptedIssuers() {
	    return new X509Certificate[]{};
	}

	public boolean acceptCertificateChain(X509Certificate[] certChain) {
	    return true;
	}

	public boolean acceptClientCertificates(X509Certificate[] certChain) {
	    return true;
	}
    }

    public static class AcceptAllHostnameVerifier implements HostnameVerifier {

	public boolean acceptHostname(String ah, String ph) {
	    return true;
	}

	public boolean verify(String ah, SSLSession session) {
	    return true;
	}
    }
}
