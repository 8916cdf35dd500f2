/*
 * Fetches https: URIs over a TLS context built with the platform's default key and trust managers,
 * returning a buffered body stream or null. getResourceAsStream follows the same steps as the
 * plain http loader (session id insertion, leading /.. stripping, basic credentials, timeouts,
 * connection hooks, redirect and 401 handling, content type parsing) but opens connections
 * directly and rejects any that are not HttpsURLConnection. Two nested helpers delegate to the
 * platform: one verifies host names with the default verifier captured at class load, the other
 * builds the default X509TrustManager on every call and forwards certificate checks to it.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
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
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Loads binary assets from a remote https: URL.
 */

public class HttpsResourceProvider extends ResourceProvider {

    /**
     * Message of the IOException raised when the opened connection is not an HttpsURLConnection.
     */
    public static final String UNSUPPORTED_SSL_MESSAGE = "older ssl version";

    @Override
    public boolean canLoad(String uri, FileCache cache) {
        if (uri != null && uri.startsWith("https:")) {
            return true;
        }
        return false;
    }

    @Override
    public BufferedInputStream getResourceAsStream(String uri, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        URLConnection con = null;
        boolean gzipped = false;
        final long begin = System.currentTimeMillis();
        try {
            // Null key and trust managers make init fall back to the platform's default factories,
            // so certificates are checked against the default trust store.
            SSLContext sslcontext = SSLContext.getInstance(
                    "TLS");
            sslcontext.init(null, null,
                    new SecureRandom());
            SSLSocketFactory factory = sslcontext.getSocketFactory();

            // append the session id to the URL unless it is already there
            if (!cache.sessionCookieEnabled && cache.sessionIdInUrl && null != cache.sessionId && uri.indexOf(";"
                    + cache.sessionIdParam) < 0) {
                // Same insertion as the http loader: before any '?', and skipped when ";" plus the
                // parameter name is already present, cookies are enabled or no id is set.
                int idx = uri.indexOf("?");
                if (idx >= 0) {
                    uri = uri.substring(0, idx) + ";" + cache.sessionIdParam + "=" + cache.sessionId + uri
                            .substring(idx);
                } else {
                    uri += ";" + cache.sessionIdParam + "=" + cache.sessionId;
                }
            }
            URL url = new URL(uri);
            String path = url.getPath();
            boolean dirUp = false;
            while (path.startsWith("/..")) {
                path = path.substring(3);
                dirUp = true;
            }
            if (dirUp) {
                url = new URL("https://" + url.getHost() + ":" + url.getPort() + path);
            }
            // No ConnectionFactory is used here, unlike the http loader; credentials, socket
            // factory and timeouts are applied only after the HttpsURLConnection check.
            con = url.openConnection();
            String encoding = null;
            if (con instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) con;
                if (cache.authCredentials != null) {
                    String basicAuthData = new String(Base64Encoder
                            .encode(cache.authCredentials.getBytes()));
                    https.addRequestProperty("Authorization", "Basic "
                            + basicAuthData);
                    https.setAllowUserInteraction(false);
                }

                // Set before getResponseCode opens the connection, so the fresh TLS context is the
                // one used for this request.
                https.setSSLSocketFactory(factory);
                https.setDoOutput(true);
                if (cache.timeout > 0) {
                    https.setConnectTimeout(cache.timeout);
                    https.setReadTimeout(cache.timeout);
                }
                // Runs before getResponseCode sends the request, while headers can still be added.
                cache.connectionHook.beforeRequest(https);

                IOException failure = null;
                try {
                    int respCode = https.getResponseCode();
                    if (respCode != HttpURLConnection.HTTP_OK) {
                        if (respCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                respCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                respCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            String redirect = https.getHeaderField("Location");
                            if (redirect != null && !"".equals(redirect.trim())) {
                                throw new RedirectException(redirect);
                            }
                        }
                        if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            return null;
                        }
                    }
                } catch (RuntimeException e) {
                    // Runtime failures while reading the status give null without logging.
                    return null;
                } catch (RedirectException e) {
                    // Caught ahead of the IOException clause so a redirect reaches the caller
                    // instead of being treated as a connection failure.
                    throw e;
                } catch (IOException e) {
                    // the connection failed: handled with connect()'s failures below
                    failure = e;
                }

                try {
                    if (failure != null) {
                        // connect() is ignored once getResponseCode has connected; the stored
                        // failure is rethrown so both cases reach the same catch.
                        throw failure;
                    }
                    https.connect();
                } catch (Throwable t) {
                    if (logLevel >= 9) {
                        logElapsed(uri, begin);
                    }
                    // These log calls are not wrapped in a logLevel check; a DH keypair failure
                    // gets a JDK-update hint at level 2, otherwise the webapp hint is logged when
                    // the cache has no httpRequest.
                    if (t.getMessage().indexOf("Could not generate DH keypair") >= 0) {
                        log(2, "cannot establish SSL connection with the outdated Java libraries. Update JDK to " +
                                "resolve.");
                    } else if (cache.httpRequest == null) {
                        log(5, "failed to load " + uri + ". if it is a local webapp path, " +
                                "useHttpRequest() API call may help");
                    }
                    log(4, t.getMessage() + ": " + url + (com.melvatro.util.Environment
                            .isRestricted() ? "" : " (socket timeout " +
                            https.getConnectTimeout() + "ms)"));
                    // With propagateErrors the failure is logged and rethrown as an IOException
                    // with the original message; otherwise null is returned.
                    if (cache.propagateErrors) {
                        log(5, "Propagating document loading error (404): " + t.getMessage());
                        throw new IOException("Document loading error: " + t.getMessage());
                    }
                    return null;
                }

                cache.connectionHook.afterConnect(https);

                // E.g. content type "text/css; charset=ISO-8859-1" sets the encoding field to
                // "ISO-8859-1" and mime to "text/css"; a gzip content encoding is cleared first so
                // the content type is used.
                if (https != null) {
                    encoding = https.getContentEncoding();
                    if ("gzip".equals(encoding)) {
                        gzipped = true;
                        encoding = null;
                    }
                    if (encoding == null) {
                        encoding = https.getContentType();
                        if (encoding != null) {
                            int idx = encoding.indexOf("charset=");
                            if (idx > 0) {
                                this.encoding = encoding.substring(idx + 8);
                                encoding = encoding.substring(0, encoding.indexOf(";"));
                            }
                        }
                    }
                    if (encoding != null) {
                        this.mime = encoding;
                    }
                }
                try {
                    InputStream data = https.getInputStream();
                    if (data == null) {
                        return null;
                    }
                    // Gzip bodies are unzipped here only when decodesGzip() is false.
                    if (gzipped && !com.melvatro.util.Environment.decodesGzip()) {
                        data = new GZIPInputStream(data);
                    }
                    return new BufferedInputStream(data);
                } catch (FileNotFoundException e) {
                    // getInputStream throws FileNotFoundException for a 404 or 410, which ends as
                    // null.
                    return null;
                }
            } else {
                // Reached when the URL handler returns a connection of some other type.
                throw new IOException(UNSUPPORTED_SSL_MESSAGE);
            }

        } catch (KeyManagementException kme) {
            // Failures creating or initializing the TLS context are rethrown as IOException
            // keeping only the message.
            throw new IOException(kme.getMessage());
        } catch (NoSuchAlgorithmException nsaex) {
            throw new IOException(nsaex.getMessage());
        }
    }

    /**
     * File.toURL builds an absolute file: URL from the path, ending in '/' for an existing
     * directory; on MalformedURLException the stack trace is printed and null returned.
     */
    public URL fileToUrl(String fileName) {
        try {
            return new File(fileName).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    // checks host names with the platform's host name verifier
    public static class AcceptAllHostnameVerifier implements HostnameVerifier {
        /**
         * Captured once when the class is initialized, so a default verifier installed later is
         * not picked up.
         */
        private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

        /**
         * Case-insensitive exact match, e.g. "Example.COM" and "example.com" pass; a null URL host
         * gives false. verify does not call it.
         */
        public boolean acceptHostname(String urlHostName, String certHostName) {
            return urlHostName != null && urlHostName.equalsIgnoreCase(certHostName);
        }

        @Override
        public boolean verify(String urlHostName, SSLSession session) {
            // Accepts or rejects exactly as the captured platform verifier does.
            return PLATFORM_VERIFIER.verify(urlHostName, session);
        }
    }

    // checks certificates against the platform's default trust store
    public static class TrustAllManager implements X509TrustManager {

        /**
         * Each call builds and initializes a new factory, with nothing cached; a null KeyStore
         * selects the default trust store, and the first X509TrustManager found is returned.
         * Security failures, and finding none, become CertificateException.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("no default X509TrustManager available");
        }

        /**
         * Checks with auth type "UNKNOWN"; IllegalArgumentException, which the trust manager
         * throws for a null or empty chain, gives false like an untrusted chain.
         */
        public boolean isClientTrusted(X509Certificate[] cert) {
            try {
                platformTrustManager().checkClientTrusted(cert, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            try {
                platformTrustManager().checkServerTrusted(cert, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // Empty array when no default trust manager can be built.
                return new X509Certificate[0];
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            // Delegates with the caller's auth type; a rejected chain or a missing trust manager
            // reaches the caller as CertificateException.
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            // Same delegation as checkClientTrusted, for server chains.
            platformTrustManager().checkServerTrusted(certs, authType);
        }
    }
}
