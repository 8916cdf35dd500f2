/*
 * Opens a URL connection through the HTTP proxy named in the cache's proxy setting, and returns
 * null whenever the setting is malformed or the connection cannot be opened, so callers must
 * handle null.
 */
package com.melvatro.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ProxyConnector
{
  public static URLConnection openProxyConnection( URL url, FileCache fileCache) 
  {
	// The setting must be exactly "host:port", e.g. "host:8080"; a value with more or fewer
	// ':'-separated parts, such as an IPv6 literal, gives null.
	StringTokenizer tokenizer = new StringTokenizer( fileCache.proxy, ":");
	if( tokenizer.countTokens() != 2) return null;
	String host = tokenizer.nextToken();
	int port = -1;
	try
	{
      port = Integer.parseInt( tokenizer.nextToken());
	  if (port <= 0) throw new NumberFormatException("Negative port number");

	  Proxy proxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress(host, port));
	  fileCache.log( (short) 256, "Using proxy [" + fileCache.proxy + "]");

	  return url.openConnection( proxy);
	}
	catch( IOException ioe) {
	  // no connection established
	  fileCache.log( (short) 256, "Failed to open proxy connection [" + fileCache.proxy + "]");
	  return null;
	}
	catch( NumberFormatException nfe) {
      fileCache.log( (short) 256, "Invalid proxy specification [" + fileCache.proxy + "]. Ignored");
      return null;
    }
  }
}
