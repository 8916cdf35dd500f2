/*
 * Loads http:, protocol-relative and local file resources for a FileCache through URLConnection,
 * in the same steps as the https provider. It first normalises the path: "//" gets an http:
 * prefix, and absolute or drive-letter paths become file: URLs. The connection may go through a
 * configured proxy, can send a fixed browser User-Agent, and treats non-HTTP connections as status
 * 200. After connecting it stores cookies and reads mimeType and charset. It also sets redirectUrl
 * when the connection ended at a different address.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;
import com.melvatro.util.PdfTextUtils;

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

public class WebResourceProvider extends ResourceProvider {

    /**
     * Supplies the same fixed user name and password for every authentication request.
     */
    public static class GuestAuthenticator extends Authenticator {
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication("guest", "blank".toCharArray());
        }
    }

    @Override
    public boolean canLoad(String path, FileCache fileCache) {
        // Accepts http: and protocol-relative "//" paths; https: paths are not accepted here.
        return (path != null && (path.startsWith("http:") || path.startsWith("//")));
    }

    @Override
    public BufferedInputStream getResourceAsStream(String origPath, FileCache fileCache)  
        throws IOException
    {
        logLevel = fileCache.getLogLevel();
        URL url;
        String path = origPath;
        URLConnection con;
        InputStream is;
        boolean zip = false;

        long lts = System.currentTimeMillis();
        
        if(path.startsWith("//")) path = "http:"+path;

        boolean local = path.startsWith("/");
        // "/tmp/x.html" becomes "file:/tmp/x.html" with local set. "C:\docs\a.html" has ':' at
        // index 1 and also becomes a file: path, but leaves local false, which affects the hint
        // logged on failure.
        if (local || path.length() > 2 && path.charAt(1) == ':') {
            path = "file:" + path;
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
        // Only http URLs have leading "/.." segments stripped; file URLs are kept as given.
        if ("http".equalsIgnoreCase(url.getProtocol())) {
            String sFileName = url.getPath();
            boolean appendExtension = false;
            while (sFileName.startsWith("/..")) {
                appendExtension = true;
                sFileName = sFileName.substring(3);
            }
            if(appendExtension) url = new URL("http://"+url.getHost()+":"+url.getPort()+sFileName);
        }

        // The proxy is skipped on legacy Java, and a null from ProxyConnector falls back to a
        // direct connection.
        if (fileCache.proxy != null && !PdfTextUtils.isLegacyJava()) {
            con = ProxyConnector.openViaProxy(url, fileCache);
            if (con == null) {
                con = url.openConnection();
            }
        } else {
            con = url.openConnection();
        }

        // The Basic header is sent only on http connections, never on file: ones.
        if (fileCache.basicAuthentication != null && "http".equalsIgnoreCase(url.getProtocol())) {
            String authString = new String(Base64Encoder.encode(fileCache.basicAuthentication.getBytes()));
            con.addRequestProperty("Authorization", "Basic " + authString);
            con.setAllowUserInteraction(false);
        }
        
        if(fileCache.socketTimeout>0) {
            con.setConnectTimeout(fileCache.socketTimeout);
            con.setReadTimeout(fileCache.socketTimeout);
        }
        
        if(fileCache.fakeBrowser) {
            // With fakeBrowser set, every request carries the same fixed User-Agent string.
            con.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows 2000)");
        }
        
        fileCache.cookieManager.addCookies(con);

        IOException failure = null;
        try {
            // a file: connection has no response code and counts as OK
            int respcode = con instanceof HttpURLConnection ? ((HttpURLConnection) con).getResponseCode() : HttpURLConnection.HTTP_OK;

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
        try {
            if (failure != null) {
                throw failure;
            }
            con.connect();
        } catch (Throwable th) {
            if (logLevel >= 512)
                logTiming(path, lts);

            // Failure messages are logged only at level 128 or above, so lower levels fail
            // silently apart from the timing.
            if (logLevel >= 128) {
                // The useHttpRequest hint applies only to paths that began with "/" when the cache
                // has no request.
                if (local && fileCache.request == null) {
                    log(128, "failed to load " + origPath + ". if it is webapp path, useHttpRequest() API call may help");
                }
                log(16, th.getMessage() + ": " + url +
                    (PdfTextUtils.isLegacyJava() ? "" : " (socket timeout " + con.getConnectTimeout() + "ms)"));
            }

            // Failures propagate as an IOException only when cacheImagesInTmpDir is set; otherwise
            // the caller gets null.
            if (fileCache.cacheImagesInTmpDir) {
                throw new IOException("Document loading error: " + th.getMessage());
            } else {
                return null;
            }
        }
        
        fileCache.cookieManager.storeCookies(con);
        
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
            // HttpURLConnection follows same-protocol redirects by default, and getURL then
            // reports the final address, which is kept in redirectUrl.
            URL con_url = con.getURL();
            if (!url.equals(con_url)) {
                redirectUrl = con_url;
            }
        }

        try {
            is = con.getInputStream();

            if (is == null) {
                return null;
            }
        } catch (FileNotFoundException ffe) {
            // A FileNotFoundException, as thrown for missing files or 404 responses, maps to null.
            return null;
        }

        // Gzip bodies are unwrapped unless decoding is switched off globally.
        if (zip && !PdfTextUtils.isGzipDecodingDisabled()) {
            is = new GZIPInputStream(is);
        }

        return new BufferedInputStream(is);
    }
}
