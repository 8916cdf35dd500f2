/*
 * Opens a URL connection through an HTTP proxy given as host:port in the cache's proxySpec, and
 * returns null when the spec is malformed or the connection cannot be opened.
 */
package com.melvatro.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 *
 * opens URLConnection via the HTTP proxy configured in the cache
 */
public class ProxyConnector {
    public static URLConnection openViaProxy(URL url, FileCache fc){
        // Exactly two ':'-separated tokens are required, so "proxyhost:8080" works, while a
        // missing port or an IPv6 address returns null without logging.
        StringTokenizer toker = new StringTokenizer(fc.proxySpec,":");
        if(toker.countTokens() != 2){
            return null;
        }
        String address = toker.nextToken();
        int port = -1;
        
        try {
            port = Integer.parseInt(toker.nextToken());
            // Zero is rejected like a negative port and is reported through the same catch as a
            // non-numeric port.
            if(port<=0) {
                throw(new NumberFormatException("Negative port number"));
            }
            Proxy proxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress(address,port) );
            fc.log((short) 256, "Using proxy [" + fc.proxySpec + "]");
            return(url.openConnection(proxy));
        }
        catch (IOException e) {
            fc.log((short) 256,"Failed to open proxy connection [" + fc.proxySpec + "]");
            return(null);
        }
        catch (NumberFormatException e) {
            fc.log((short) 256,"Invalid proxy specification [" + fc.proxySpec + "]. Ignored");
            return(null);
        }
    }
}
