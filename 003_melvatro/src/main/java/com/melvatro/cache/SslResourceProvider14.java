/*
 * Loads https: resources for a FileCache over HttpsURLConnection. getResourceAsStream builds a TLS
 * socket factory and may append the session id to the path. It strips leading "/.." segments, then
 * sets basic auth, timeouts and cookies. It checks the response code and connects, then stores
 * cookies and records mimeType and charset from the headers. It returns a buffered stream,
 * gunzipped when the server sent gzip. Redirects surface as RedirectException, a 401 or a runtime
 * error yields null, and connection failures yield null or an IOException depending on
 * cacheImagesInTmpDir. fileCache.testTermination is called between the stages.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;
import com.melvatro.util.PdfTextUtils;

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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslResourceProvider14 extends ResourceProvider {

    /**
     * Message of the IOException thrown when openConnection does not return an HttpsURLConnection.
     */
    public static final String OLDER_SSL_VERSION_MESSAGE = "older ssl version";

    public static class TrustAllCertificates implements X509TrustManager {

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
        }
    }

    public static class AllowAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }

        public boolean allowHost(String hostname, String session) {
            return true;
        }
    }

    public URL getResource(String path) {
        try {
            // Converts a filesystem path into a file: URL; on a MalformedURLException it prints
            // the trace and returns null.
            return new File(path).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean canLoad(String path, FileCache fileCache) {
        // Matches on the scheme prefix only and is case-sensitive, so "HTTPS:" paths and null are
        // both rejected.
        return (path != null && path.startsWith("https:"));

    }

    @Override
    public BufferedInputStream getResourceAsStream(String path, FileCache fileCache)  
        throws IOException
    {
        SSLSocketFactory sslfactory;
        URL url;
        HttpsURLConnection con;
        InputStream is;
        boolean zip = false;

        // Refreshed on each call; the log and logTiming calls below are gated on this level.
        logLevel = fileCache.getLogLevel();

        long lts = System.currentTimeMillis();
        fileCache.testTermination();

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform default managers.
            sc.init(null, null, new java.security.SecureRandom());
            sslfactory = sc.getSocketFactory();
        } catch (KeyManagementException e) {
            log(128, "KeyManagementException " + e.getMessage());
            // Either setup failure reaches the caller as a plain IOException with only the message
            // kept.
            throw new IOException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            log(128, "NoSuchAlgorithmException " + e.getMessage());
            throw new IOException(e.getMessage());
        }

        fileCache.testTermination();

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
        // Each leading "/.." is removed, so "/../../img/a.png" becomes "/img/a.png" and the URL is
        // rebuilt from host, port and the stripped path.
        while (sFileName.startsWith("/..")) {
            appendExtension = true;
            sFileName = sFileName.substring(3);
        }
        if(appendExtension) url = new URL("https://"+url.getHost()+":"+url.getPort()+sFileName);

        fileCache.testTermination();
        URLConnection urlCon = url.openConnection();
        fileCache.testTermination();

        // only javax.net.ssl connections are handled here
        if (!(urlCon instanceof HttpsURLConnection)) {
            throw new IOException(OLDER_SSL_VERSION_MESSAGE);
        }
        con = (HttpsURLConnection) urlCon;

        if (fileCache.basicAuthentication != null) {
            // The configured value is Base64-encoded from its default-charset bytes and sent as a
            // Basic Authorization header.
            String authString = new String(Base64Encoder.encode(fileCache.basicAuthentication.getBytes()));
            con.addRequestProperty("Authorization", "Basic " + authString);
            con.setAllowUserInteraction(false);
        }

        // The factory applies to this connection only and leaves the default for other connections
        // unchanged.
        con.setSSLSocketFactory(sslfactory);
        con.setDoOutput(true);

        // Zero or a negative value leaves the connection's default timeouts in place.
        if (fileCache.socketTimeout>0) {
            con.setConnectTimeout(fileCache.socketTimeout);
            con.setReadTimeout(fileCache.socketTimeout);
        }

        fileCache.cookieManager.addCookies(con);

        fileCache.testTermination();

        IOException failure = null;
        try {
            // getResponseCode sends the request; an IOException from it is held in failure rather
            // than thrown straight away.
            int respcode = con.getResponseCode();

            // A 301, 302 or 303 is raised as a redirect only when Location is non-blank. Other
            // non-200 codes such as 404 fall through to connect and getInputStream.
            if (respcode != HttpURLConnection.HTTP_OK) {
                if (respcode == HttpURLConnection.HTTP_MOVED_PERM ||
                    respcode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    respcode == HttpURLConnection.HTTP_SEE_OTHER)
                {
                    String newPath = con.getHeaderField("Location");
                    if (newPath != null && !"".equals(newPath.trim())) {
                        throw new RedirectException(newPath);
                    }
                }
                if (respcode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    log(128, "not authorized to load " + url.toString());
                    return null;
                }
            }
        } catch (RuntimeException e) {
            log(128, "resource loading error " + e.getMessage());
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
                // A deferred request failure goes through the same logging and return path as a
                // connect failure.
                throw failure;
            }
            // After getResponseCode the connection is already open, so connect does nothing here.
            con.connect();
        } catch (Throwable th) {
            if (logLevel >= 512)
                logTiming(path, lts);

            // The DH keypair message gets a hint about the JDK; otherwise, when no request is set
            // on the cache, a hint about useHttpRequest is logged.
            if (th.getMessage().indexOf("Could not generate DH keypair") >= 0)
                log(4, "cannot establish SSL connection with the outdated Java libraries. Update JDK to resolve.");
            else if (fileCache.request == null)
                log(32, "failed to load " + path + ". if it is a local webapp path, useHttpRequest() API call may help");
            log(16, th.getMessage() + ": " + url +
                    (PdfTextUtils.isLegacyJava() ? "" : " (socket timeout " + con.getConnectTimeout() + "ms)"));

            // cacheImagesInTmpDir decides whether a failed load propagates as an IOException or
            // becomes null.
            if (fileCache.cacheImagesInTmpDir) {
                log(32, "Propagating document loading error (404): " + th.getMessage());
                throw new IOException("Document loading error: " + th.getMessage());
            } else {
                return null;
            }
        }
        
        fileCache.cookieManager.storeCookies(con);
        
        fileCache.testTermination();

        if (con != null) {
            String encoding = con.getContentEncoding();
            // A gzip encoding sets zip and falls back to Content-Type. "text/html; charset=UTF-8"
            // gives charset "UTF-8" and mimeType "text/html".
            if ("gzip".equals(encoding)) {
                zip = true;
                encoding = null;
            }
            if (encoding == null) {
                encoding = con.getContentType();
                if (encoding != null) {
                    int ec = encoding.indexOf("charset=");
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

        try {
            is = con.getInputStream();
            fileCache.testTermination();

            if (is == null) {
                return null;
            }
        } catch (FileNotFoundException ffe) {
            // HttpURLConnection throws FileNotFoundException here for responses such as 404, and
            // they map to null.
            return null;
        }

        // Gzip bodies are unwrapped unless decoding is switched off globally.
        if (zip && !PdfTextUtils.isGzipDecodingDisabled()) {
            is = new GZIPInputStream(is);
        }

        return new BufferedInputStream(is);
    }
}
