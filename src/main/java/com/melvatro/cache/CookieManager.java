package com.melvatro.cache;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookie jar of one FileCache: cookies set through the API go with every request, cookies
 * received with Set-Cookie go back to the hosts and paths that set them.
 */
public class CookieManager {

    private final Map<String, String> cookies = new LinkedHashMap<String, String>();
    private final java.net.CookieManager received = new java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL);

    public void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    /** Puts the Cookie header on a connection before its request is sent. */
    public void addCookies(URLConnection con) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> c : cookies.entrySet()) {
            header.append(header.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
        }
        try {
            Map<String, List<String>> stored = received.get(con.getURL().toURI(), Collections.<String, List<String>>emptyMap());
            for (List<String> values : stored.values()) {
                for (String c : values) {
                    header.append(header.length() > 0 ? "; " : "").append(c);
                }
            }
        } catch (IOException | URISyntaxException e) {
            // the URL has no URI form: only the API cookies are sent
        }
        if (header.length() > 0) {
            con.setRequestProperty("Cookie", header.toString());
        }
    }

    /** Records the Set-Cookie headers of a connected response. */
    public void saveCookies(URLConnection con) {
        try {
            received.put(con.getURL().toURI(), con.getHeaderFields());
        } catch (IOException | URISyntaxException e) {
            // nothing recorded
        }
    }
}
