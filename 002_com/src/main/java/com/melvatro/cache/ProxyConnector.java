/*
 * Opens a URLConnection through the HTTP proxy given in FileCache.proxySpec as "host:port", and
 * returns null when the spec is malformed or the connection cannot be opened, leaving the caller
 * to connect another way.
 */
package com.melvatro.cache;

import com.melvatro.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ProxyConnector {
    public static URLConnection openProxiedConnection(URL url, FileCache fileCache) throws IOException {
        StringTokenizer st = new StringTokenizer(fileCache.proxySpec, ":");
        // Exactly two colon-separated tokens are required, so for example "host:8080" gives host
        // "host" and port 8080.
        if (st.countTokens() == 2) {
            String proxyHost = st.nextToken();
            int proxyPort = -1;
            try {
                int _proxyPort = Integer.parseInt(st.nextToken());
                // Zero or negative ports are routed to the invalid-spec branch below and ignored.
                if (_proxyPort <= 0) {
                    throw new NumberFormatException("Negative port number");
                }
                proxyPort = _proxyPort;
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                fileCache.log(256, fileCache.forObject, null, "Using proxy [" + fileCache.proxySpec + "]");
                return url.openConnection(proxy);
            } catch (IOException ioe) {
                fileCache.log(256, fileCache.forObject, Constants.LogLevel.NORMAL, "Failed to open proxy connection [" + fileCache.proxySpec + "]");
            } catch (NumberFormatException empty) {
                fileCache.log(256, fileCache.forObject, Constants.LogLevel.NORMAL, "Invalid proxy specification [" + fileCache.proxySpec + "]. Ignored");
            }
        }
        return null;
    }
}
