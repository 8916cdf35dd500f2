/*
 * Fetches https resources through the com.sun.net.ssl connection classes and returns the response
 * body as a buffered stream, gunzipped when the server sends gzip. canLoad admits paths by their
 * "https:" prefix. getResourceAsStream builds a TLS socket factory and rewrites the path with a
 * session id and without leading "/.." segments. It then attaches basic auth and cookies from the
 * FileCache, connects, and copies charset and mimeType from the response headers into inherited
 * fields. Those fields are overwritten on every call, so they describe the last resource loaded by
 * this instance.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;
import com.melvatro.util.PdfTextUtils;
import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class LegacySslResourceProvider extends ResourceProvider {

    public static class LegacyTrustAllManager implements X509TrustManager {

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

    }

    public static class AllowAllLegacyHostnameVerifier implements HostnameVerifier {

        public boolean verify(String arg0, String arg1) {
            return true;
        }

        public boolean verifySession(String arg0, SSLSession arg1) {
            return true;
        }

    }

    @Override
    public boolean canLoad(String path, FileCache fileCache) {
        // Only paths with a lower-case "https:" prefix qualify; null gives false instead of an
        // exception.
        return (path != null && path.startsWith("https:"));
    }

    @Override
    public BufferedInputStream getResourceAsStream(String path, FileCache fileCache) throws IOException 
    {
        URL url;
        InputStream is;
        boolean zip = false;

        // The log level is read from the FileCache on every call, so the log and logTiming calls
        // below follow the caller's current setting.
        logLevel = fileCache.getLogLevel();

        long lts = System.currentTimeMillis();

        SSLSocketFactory ssl;
        try {
            // The context gets null key and trust manager arrays, so the defaults apply; either
            // checked exception is rethrown as an IOException carrying only the message, not the
            // cause.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new java.security.SecureRandom());
            ssl = sc.getSocketFactory();
        } catch (KeyManagementException e) {
            throw new IOException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage());
        }

        // append the session id as a path parameter, placed before any query string
        if (!fileCache.httpErrorsEnabled && fileCache.sessionIdAppend && null != fileCache.sessionId) {
            if (path.indexOf(";" + fileCache.sessionIdParamName) < 0) {
                int n = path.indexOf("?");
                if (n >= 0) {
                    path = path.substring(0, n) + ";" + fileCache.sessionIdParamName + "=" + fileCache.sessionId +
                        path.substring(n);
                } else {
                    path += ";" + fileCache.sessionIdParamName + "=" + fileCache.sessionId;
                }
            }
        }

        url = new URL(path);
        String sFileName = url.getPath();
        boolean appendExtension = false;
        // Leading "/.." segments are cut three characters at a time, so "/../../img.png" becomes
        // "/img.png" and the URL is then rebuilt from host, port and the trimmed path.
        while (sFileName.startsWith("/..")) {
            appendExtension = true;
            sFileName = sFileName.substring(3);
        }
        if(appendExtension) url = new URL("https://"+url.getHost()+":"+url.getPort()+sFileName);

        // The cast requires the URL handler to return the com.sun.net.ssl connection type; any
        // other type raises ClassCastException here.
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        if (fileCache.basicAuthentication != null) {
            // The basicAuthentication string is encoded as a whole, using the platform default
            // charset of getBytes().
            String authString = new String(Base64Encoder.encode(fileCache.basicAuthentication.getBytes()));
            con.addRequestProperty("Authorization", "Basic " + authString);
            con.setAllowUserInteraction(false);
        }

        // The factory and the request headers must be set before connect(), because a connection
        // cannot be reconfigured once it is open.
        con.setSSLSocketFactory(ssl);
        con.setDoOutput(true);

        // Cookies go out before connecting and are stored from the response after it, so the
        // cookie manager sees each round trip in order.
        fileCache.cookieManager.addCookies(con);

        // Any Throwable from connect is caught; nothing is logged unless the log level is at least
        // 128.
        try {
            con.connect();
        } catch (Throwable th) {
            if (logLevel >= 128) {
                logTiming(path, lts);
                if (fileCache.request == null) {
                    log(128, "failed to load " + path + ". if it is webapp path, useHttpRequest() API call may help");
                }
                log(16, th.getMessage() + ": " + url);
            }

            // cacheImagesInTmpDir decides the failure mode: an IOException, or null, which callers
            // must treat as "not loaded".
            if (fileCache.cacheImagesInTmpDir) {
                throw new IOException("Document loading error: " + th.getMessage());
            } else {
                return null;
            }
        }
        
        fileCache.cookieManager.storeCookies(con);
        
        if (con != null) {
            // A gzip Content-Encoding only sets the zip flag, and the Content-Type is parsed
            // instead. For example, "text/html; charset=UTF-8" yields charset "UTF-8" and mimeType
            // "text/html".
            String encoding = con.getContentEncoding();
            if ("gzip".equals(encoding)) {
                zip = true;
                encoding = null;
            }
            if (encoding == null) {
                encoding = con.getContentType();
                if (encoding != null) {
                    int ec = encoding.indexOf("charset=");
                    // The test is ec > 0, so a header that begins with "charset=" is not split.
                    if (ec > 0) {
                        charset = encoding.substring(ec + "charset=".length());
                        encoding = encoding.substring(0, encoding.indexOf(";"));
                    }
                }
            }
            if (encoding != null) {
                mimeType = encoding;
            }
        }

        // A FileNotFoundException from getInputStream, which HttpURLConnection raises for a 404,
        // becomes a null result, as does a null stream.
        try {
            is = con.getInputStream();

            if (is == null) {
                return null;
            }
        } catch (FileNotFoundException fe) {
            return null;
        }

        // Decompression needs both the server's gzip marker and gzip decoding not being turned off
        // in PdfTextUtils.
        if (zip && !PdfTextUtils.isGzipDecodingDisabled()) {
            is = new GZIPInputStream(is);
        }

        // The caller owns the returned stream and must close it.
        return new BufferedInputStream(is);
    }

}
