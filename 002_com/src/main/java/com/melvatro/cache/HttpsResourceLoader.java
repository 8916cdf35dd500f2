/*
 * Fetches https: sources over an HttpsURLConnection from the com.sun.net.ssl API.
 * getResourceAsStream creates a TLS socket factory, optionally inserts a path parameter from the
 * FileCache into the URL, trims leading /.. segments from the path, adds Basic authorization when
 * credentials are set, and lets the cache's connection callback see the connection before and
 * after connecting. Response headers fill the inherited mime and encoding fields, and a gzip
 * content encoding wraps the body in a GZIPInputStream unless Environment disables it. Connection
 * failures return null or throw depending on fileCache.throwOnError.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.util.Base64Encoder;
import com.melvatro.util.Environment;
import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.X509TrustManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpsResourceLoader extends ResourceProvider {

  @Override
  public boolean canLoad(String src, FileCache fileCache) {
    if (src != null && src.startsWith("https:")) return true;
    else return false;
  }

  @Override
  public BufferedInputStream getResourceAsStream(String resource, FileCache fileCache)
                                  throws IOException {
    logLevel = fileCache.getLogLevel();
    long startTime = System.currentTimeMillis();
    // establish the SSLSocketFactory
    SSLSocketFactory sslFact = null;
    try {
      SSLContext sslcontext = SSLContext.getInstance("TLS");
      // Null key and trust managers let the context use the default ones; the checked exceptions
      // are rethrown as IOException, keeping only the message.
      sslcontext.init(null, null, new SecureRandom());
      sslFact = sslcontext.getSocketFactory();
    }
    catch (KeyManagementException e) { throw new IOException(e.getMessage()); }
    catch (NoSuchAlgorithmException e) { throw new IOException(e.getMessage()); }
    // establish connection
    if ( !fileCache.skipPathParam && fileCache.addPathParam &&
        null!=fileCache.pathParamValue && resource.indexOf(";"+fileCache.pathParamName)<0) {
            int i = resource.indexOf("?");
            if (i>=0) {
                resource = resource.substring(0,i)
                        +";"+fileCache.pathParamName+"="+fileCache.pathParamValue
                        +resource.substring(i);
            } else resource += ";"+fileCache.pathParamName+"="+fileCache.pathParamValue;
    }
    URL url = new URL(resource);
    String path = url.getPath();
    boolean pathchanged = false;
    // Leading /.. segments are removed one at a time, so /../../img/x.png becomes /img/x.png; the
    // URL is then rebuilt from host, port and the trimmed path alone.
    while (path.startsWith("/..")) {
        path = path.substring(3);
        pathchanged = true;
    }
    if (pathchanged) {
        url = new URL("https://"+url.getHost()+":"+url.getPort()+path);
    }
    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
    if (fileCache.credentials!=null) {
        // Credentials are sent as given, Base64-encoded in a Basic Authorization header, using the
        // platform default charset for getBytes.
        byte[] encoded = Base64Encoder.encode(fileCache.credentials.getBytes());
        String authStr = new String(encoded);
        con.addRequestProperty("Authorization", "Basic "+authStr);
        con.setAllowUserInteraction(false);
    }

    con.setSSLSocketFactory(sslFact);
    con.setDoOutput(true);
    // The callback runs before connect so it can still change request properties; afterConnect
    // runs only when connect succeeded.
    fileCache.connectionCallback.beforeConnect(con);
    try {
      con.connect();
    }
    catch (Throwable e) {
      // Failure is logged only at log level 7 or higher, with the useHttpRequest hint added when
      // no webappPath is set.
      if (logLevel >= 7) {
        logLoadTime(resource, startTime);
        if (fileCache.webappPath==null) log(7, "failed to load "
            +resource+". if it is webapp path, useHttpRequest() API call may help");
        log(4, e.getMessage()+": "+url);
      }
      if (fileCache.throwOnError)
          throw new IOException("Document loading error: "+e.getMessage());
      else return null;
    }
    fileCache.connectionCallback.afterConnect(con);
    boolean gzip = false;
    if (con != null) {
      String enc = con.getContentEncoding();
      // try to decipher encoding form the HTTP header
      if ("gzip".equals(enc)) {
        gzip = true;
        enc = null;
      }
      if (enc == null) {
        enc = con.getContentType();
        if (enc != null) {
          // For text/html; charset=UTF-8, p is 11, encoding becomes UTF-8 and enc is cut at the
          // semicolon to text/html, which becomes mime. A header without charset= is kept whole as
          // mime.
          int p = enc.indexOf("charset=");
          if (p > 0) {
            this.encoding = enc.substring(p+8);
            enc = enc.substring(0, enc.indexOf(";"));
          }
        }
      }
      // save HTTP mime type.
      if (enc != null) this.mime = enc;
    }
    // open stream
    InputStream in;
    try {
      in = con.getInputStream();
      if (in == null) return null;
      if (gzip && !Environment.isGzipDisabled()) in = new GZIPInputStream(in);
    }
    catch (java.io.FileNotFoundException x) {
      return null;
    }
    return new BufferedInputStream(in);
  }

  public static class TrustAllTrustManager implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {}
    public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
    }
    public boolean isClientTrusted(X509Certificate[] cert) {
      return true;
    }
    public boolean isServerTrusted(X509Certificate[] cert) {
      return true;
    }
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }

  }

  public static class TrustAllHostnameVerifier implements HostnameVerifier {
    public boolean verify(String urlHostName, String s) {
      return true;
    }

    public boolean verify2(String urlHostName, SSLSession sslSession) {
        return true;
    }
  }

}
