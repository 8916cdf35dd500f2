/*
 * Fetches http: and scheme-relative // URIs, returning a buffered body stream or null.
 * getResourceAsStream rewrites the URI (scheme, file: prefix for rooted or drive-letter paths,
 * session id, leading /.. segments), opens a connection, applies credentials, timeouts and user
 * agent from the FileCache, and calls the cache's connection hook before the request and after
 * connect. It then reads the response code, turning redirects into RedirectException, and records
 * content type, charset and any final URL in the provider's fields before wrapping the body,
 * unzipping gzip when needed.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Loads binary assets from a remote (http: or //) URL.
 */

public class HttpResourceProvider extends ResourceProvider {

    /**
     * Answers every authentication request with the same fixed user name and password.
     */
    public static class GuestAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication("guest", "blank".toCharArray());
        }
    }

    @Override
    public boolean canLoad(String uri, FileCache cache) {
        // Matches "http:" and "//" only; an "https:" URI does not start with "http:" and is not
        // accepted here.
        if (uri != null && (uri.startsWith("http:") || uri.startsWith("//"))) {
            return true;
        }
        return false;
    }

    @Override
    public BufferedInputStream getResourceAsStream(String uri, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        final long begin = System.currentTimeMillis();
        if (uri.startsWith("//")) {
            uri = "http:" + uri;
        }
        // The URI before any file: prefix, used only for the webapp hint in the failure log.
        final String raw = uri;
        // Rooted paths and drive-letter paths such as "C:/x.png" become file: URLs; an http: URI
        // has 't' at index 1 and is left alone.
        if (uri.startsWith("/") || uri.length() > 2 && uri.charAt(1) == ':') {
            uri = "file:" + uri;
        }
        // append the session id to the URL unless it is already there
        if (!cache.sessionCookieEnabled && cache.sessionIdInUrl && null != cache.sessionId && uri.indexOf(";"
                + cache.sessionIdParam) < 0) {
            int idx = uri.indexOf("?");
            if (idx >= 0) {
                uri = uri.substring(0, idx) + ";" + cache.sessionIdParam + "=" + cache.sessionId + uri
                        .substring(idx);
            } else {
                uri += ";" + cache.sessionIdParam + "=" + cache.sessionId;
            }
        }
        URL url = new URL(uri);
        if ("http".equalsIgnoreCase(url.getProtocol())) {
            String path = url.getPath();
            boolean dirUp = false;
            // Leading "/.." segments are dropped, e.g. path "/../../a.png" becomes "/a.png", and
            // the URL is then rebuilt from host, port and that path.
            while (path.startsWith("/..")) {
                path = path.substring(3);
                dirUp = true;
            }
            if (dirUp) {
                url = new URL("http://" + url.getHost() + ":" + url.getPort() + path);
            }
        }

        URLConnection http = null;
        if (cache.connectionSettings != null && !com.melvatro.util.Environment.isRestricted()) {
            // connection from the cache's connection settings, plain connection as fallback
            http = ConnectionFactory.openConnection(url, cache);
            if (http == null) {
                http = url.openConnection();
            }
        } else {
            http = url.openConnection();
        }
        // Basic credentials are sent only when the protocol is http, not for a file: connection.
        if (cache.authCredentials != null && "http".equalsIgnoreCase(url.getProtocol())) {
            String basicAuthData = new String(Base64Encoder.encode(cache.authCredentials
                    .getBytes()));
            http.addRequestProperty("Authorization", "Basic "
                    + basicAuthData);
            http.setAllowUserInteraction(false);
        }
        // A timeout of 0 or less keeps the connection's own defaults.
        if (cache.timeout > 0) {
            http.setConnectTimeout(cache.timeout);
            http.setReadTimeout(cache.timeout);
        }
        if (cache.browserUserAgent) {
            http.setRequestProperty("User-Agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        }
        // Must run before getResponseCode, which sends the request; request headers cannot be
        // added once the connection is open.
        cache.connectionHook.beforeRequest(http);

        IOException failure = null;
        try {
            int respCode = http instanceof HttpURLConnection ? ((HttpURLConnection) http).getResponseCode() : HttpURLConnection.HTTP_OK;
            // 301, 302 and 303 with a non-blank Location raise RedirectException, and 401 gives
            // null. Other non-OK codes fall through to reading the body. A file: connection has no
            // response code and counts as OK.
            if (respCode != HttpURLConnection.HTTP_OK) {
                if (respCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        respCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        respCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    String redirect = http.getHeaderField("Location");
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
            // Caught ahead of the IOException clause so a redirect leaves the method instead of
            // being logged as a load failure.
            throw e;
        } catch (IOException e) {
            // the connection failed: handled with connect()'s failures below
            failure = e;
        }

        try {
            if (failure != null) {
                // A stored status-read failure is rethrown so it shares the logging and
                // propagateErrors handling; connect() is ignored when getResponseCode has already
                // connected.
                throw failure;
            }
            http.connect();
        } catch (Throwable t) {
            if (logLevel >= 9) {
                logElapsed(uri, begin);
            }
            // Nothing is logged below level 7; the webapp hint is added only for a rooted path
            // when the cache has no httpRequest.
            if (logLevel >= 7) {
                if (raw.startsWith("/") && cache.httpRequest == null) {
                    log(7, "failed to load " + raw + ". if it is webapp path, useHttpRequest() API call may help");
                }
                log(4, t.getMessage() + ": " + url + (com.melvatro.util.Environment
                        .isRestricted() ? "" : " (socket timeout " + http
                        .getConnectTimeout() + "ms)"));
            }
            // With propagateErrors the failure becomes an IOException carrying the original
            // message; otherwise the caller gets null.
            if (cache.propagateErrors) {
                throw new IOException("Document loading error: " + t.getMessage());
            }
            return null;
        }

        cache.connectionHook.afterConnect(http);

        // E.g. content type "text/html; charset=UTF-8" sets the encoding field to "UTF-8" and mime
        // to "text/html", while "image/png" sets only mime; a gzip content encoding is cleared so
        // the content type is read instead.
        String encoding = null;
        boolean gzipped = false;
        if (http != null) {
            encoding = http.getContentEncoding();
            if ("gzip".equals(encoding)) {
                gzipped = true;
                encoding = null;
            }
            if (encoding == null) {
                encoding = http.getContentType();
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
            // getURL reflects any redirect the connection followed on its own, so a URL different
            // from the requested one is recorded as redirectedUrl.
            URL redirectURL = http.getURL();
            if (!url.equals(redirectURL)) {
                this.redirectedUrl = redirectURL;
            }
        }
        try {
            InputStream data = http.getInputStream();
            if (data == null) {
                return null;
            }
            // The body is unzipped here only when decodesGzip() is false.
            if (gzipped && !com.melvatro.util.Environment.decodesGzip()) {
                data = new GZIPInputStream(data);
            }
            return new BufferedInputStream(data);
        } catch (FileNotFoundException e) {
            // HttpURLConnection throws FileNotFoundException from getInputStream for a 404 or 410,
            // so a missing resource, which passed the status check above, ends as null.
            return null;
        }
    }
}
