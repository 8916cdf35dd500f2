/*
 * Fetches an HTTPS resource for a file cache and returns it as a buffered stream, or null when it
 * cannot be loaded. canLoad selects this provider for "https:" locations, and getResourceAsStream
 * then builds a TLS socket factory, may add the session id to the path, opens the connection,
 * sends credentials, timeouts and cookies, and reads the response status. After connecting it
 * stores the response cookies, records the content type and charset in the inherited fields, and
 * wraps gzip bodies. It calls fileCache.testTermination between steps so a terminated load can
 * stop early.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Codec;
import com.melvatro.util.JavaVersion;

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
	 * Used as the message of the IOException thrown when the opened connection is not an
	 * HttpsURLConnection, so callers can tell this case apart by comparing messages.
	 */
	public final static String OLDER_SSL_VERSION = "older ssl version";
	
	@Override
	public boolean canLoad(String location, FileCache fileCache) {
		// The match is case-sensitive and fileCache is not consulted, so "HTTPS:" or a null
		// location returns false.
		if (location != null && location.startsWith("https:")) {
			return true;
		}
		return false;
	}
	
	@Override
	public BufferedInputStream getResourceAsStream(
			String location, FileCache fileCache) throws IOException {

		logLevel = fileCache.getLogLevel();
		InputStream is = null;
		
		long t0 = System.currentTimeMillis();
		
		fileCache.testTermination();
		
		SSLSocketFactory sslFactory;
		try {
			final SSLContext sslcontext = SSLContext.getInstance("TLS");
			// default trust managers: server certificates are verified
			sslcontext.init(
				null, 
				null, 
				new SecureRandom());

			sslFactory = sslcontext.getSocketFactory();
		} catch (KeyManagementException ex) {
			log(128, "KeyManagementException "+ ex.getMessage());
			throw new IOException(ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			log(128, "NoSuchAlgorithmException "+ ex.getMessage());
			throw new IOException(ex.getMessage());
		}
		
		fileCache.testTermination();
		
		if (!fileCache.sessionIdDisabled && 
				fileCache.sessionIdAppend && 
					null != fileCache.sessionId &&
				location.indexOf(";" + fileCache.sessionIdVarName) < 0) {
			
	        int q = location.indexOf("?");
	        if (q >= 0) {
	            location = 
	            	location.substring(0, q) +
	            		";" + fileCache.sessionIdVarName + "=" + 
	            		fileCache.sessionId + location.substring(q);
	        } else {
	        	location +=
            		";" + fileCache.sessionIdVarName + "=" + 
            		fileCache.sessionId;
	        } 
		}		
		
		URL url = new URL(location);
		
		// strip leading "/.." segments from the path
		String path = url.getPath();
		boolean changed = false;
		// Each pass removes three characters, so "/../../img.png" becomes "/img.png" after two
		// passes.
		while (path.startsWith("/..")) {
			path = path.substring(3);
			changed = true;
		}
		if (changed) {
			// The replacement URL is rebuilt only from host, port and the stripped path.
			url = new URL("https://"+url.getHost()+":"+url.getPort()+path);
		}
		
		fileCache.testTermination();
		URLConnection cn = url.openConnection();
		fileCache.testTermination();
		HttpsURLConnection con = null;
		boolean gzipped = false;
		String enc = null;
		
		if (cn instanceof HttpsURLConnection) {
			con = (HttpsURLConnection) cn;
		} else {
			throw new IOException(OLDER_SSL_VERSION);
		}
		
		if (fileCache.basicAuthentication != null) {
			String base64Credentials = 
				new String(Base64Codec.encode(fileCache.basicAuthentication.getBytes()));
			con.addRequestProperty("Authorization", "Basic " + base64Credentials);
			con.setAllowUserInteraction(false);
		}
		
		con.setSSLSocketFactory(sslFactory);
		
		con.setDoOutput(true);
		// A zero or negative socketTimeout leaves the connection's default connect and read
		// timeouts in place.
		if (fileCache.socketTimeout > 0) {
			con.setConnectTimeout(fileCache.socketTimeout);
			con.setReadTimeout(fileCache.socketTimeout);
		}
		
		fileCache.cookieManager.applyCookies(con);
		
		fileCache.testTermination();
		// An IOException from getResponseCode is kept here rather than thrown, so it goes through
		// the same logging and propagateErrors handling as a failed connect() below.
		IOException failure = null;
		try {
			int responseCode = con.getResponseCode();
			
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// A 301, 302 or 303 with a non-blank Location header is turned into a
				// RedirectException for the caller; a blank header lets the load continue.
				if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
						responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
						responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
					String nl = con.getHeaderField("Location");
					if (nl != null && !"".equals(nl.trim())) {
						throw new RedirectException(nl);
					}
				}
				if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					log(128, "not authorized to load " + url.toString());
					return null;
				}
			}
		} catch (RuntimeException rte) {
			log (128, "resource loading error " + rte.getMessage());
			return null;
		} catch (RedirectException e) {
			throw e;
		} catch (IOException e) {
			// the connection failed: handled with connect()'s failures below
			failure = e;
		}

		fileCache.testTermination();
		try {
			if (failure != null) {
				throw failure;
			}
			con.connect();
		} catch (Throwable ioe) {
			if (logLevel >= 512)
				logLoadTime(location, t0);
			if (ioe.getMessage().indexOf("Could not generate DH keypair") >= 0) {
				log(4, "cannot establish SSL connection with the outdated Java libraries. Update JDK to resolve.");
			} else if (fileCache.request == null) {
				log(32, "failed to load " + location + ". if it is a local webapp path, useHttpRequest() API call may help");
			}
			
			log(16, ioe.getMessage() + ": " + url +
					(JavaVersion.isLegacyJava() ? "" : " (socket timeout " + con.getConnectTimeout() + "ms)"));
			// With propagateErrors set the failure becomes an IOException for the caller;
			// otherwise the load just yields null.
			if (fileCache.propagateErrors) {
				log(32, "Propagating document loading error (404): " + ioe.getMessage());
				throw new IOException("Document loading error: " + ioe.getMessage());
			} else {
				return null;
			}
		}
		fileCache.cookieManager.storeCookies(con);
		fileCache.testTermination();
		if (con != null) {
			enc = con.getContentEncoding();
			// For a gzip body the encoding is cleared so the media type falls back to the
			// Content-Type header.
			if ("gzip".equals(enc)) {
				gzipped = true;
				enc = null;
			}
			if (enc == null) {
				enc = con.getContentType();
				if (enc != null) {
					// For "text/html; charset=UTF-8" chs is 11, so charset becomes "UTF-8" and the
					// stored content type becomes "text/html".
					int chs = enc.indexOf("charset=");
					if (chs > 0) {
						charset = enc.substring(chs + "charset=".length());
						enc = enc.substring(0, enc.indexOf(";"));
					}
				}
			}
			if (enc != null) {
				contentType = enc;
			}
		}
		try {
			is = con.getInputStream();
			fileCache.testTermination();
			if (is == null) {
				return null;
			}
		} catch (FileNotFoundException fnf) {
			return null;
		}
		// The gzip wrapper is skipped when JavaVersion.isJava13() is true.
		if (gzipped && !JavaVersion.isJava13()) {
			is = new GZIPInputStream(is);
		}

		return new BufferedInputStream(is);
	}
	
	public static class TrustAllCertificates implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) 
				throws CertificateException {}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) 
				throws CertificateException {}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
		
		public boolean isClientTrusted(X509Certificate[] cert) {
			return true;
		}
		
		public boolean isServerTrusted(X509Certificate[] cert) {
			return true;
		}
		
	}
	
	public static class TrustAllHostnames implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
		
		public boolean acceptHost(String hostname, String sessionHostname){
			return true;
		}
		
	}

	public URL getResource(String name) {
		try {
			// The name is treated as a local file path; a malformed result prints the stack trace
			// and returns null.
			return (new File(name)).toURL();
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
}
