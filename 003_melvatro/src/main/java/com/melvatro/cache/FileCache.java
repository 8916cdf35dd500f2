/*
 * Loads and caches the external resources a document refers to, such as stylesheets, images and
 * fonts. Each requested name is resolved against a base URL, and the fetch is handed to a chain of
 * resource providers. The constructor reads settings from system properties and the given
 * Properties, then builds the provider array with custom loader classes first and the built-in
 * ones after. getItem is the central path: it checks the name against an optional allowed-location
 * list, looks it up in a static soft-reference LRU map shared by every instance, and on a miss
 * creates a CachedResource, stores it and, when a thread pool exists, starts it in the background.
 * getImage and the CSS page helpers keep per-instance state on top of this.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ResourceProvider;
import com.melvatro.util.Platform;
import com.melvatro.util.LogSupport;
import com.melvatro.util.LruMap;
import com.melvatro.util.UrlUtil;

import java.awt.Image;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileCache extends LogSupport {

  public static final String SOCKET_TIMEOUT_PROPERTY = "melvatro.socket.timeout";
  public static final String FAKE_BROWSER_PROPERTY = "melvatro.fake.browser";
  public static final String CACHE_ENABLE_PROPERTY = "melvatro.cache.enable";
  public static final String SESSIONID_APPEND_PROPERTY = "melvatro.sessionid.append";
  public static final String HTTP_PROXY_PROPERTY = "melvatro.http.proxy";
  public static final String EXTRA_RESOURCE_LOADERS_PROPERTY = "melvatro.extra.resource.loaders";
  public static final String BASIC_AUTHENTICATION_PROPERTY = "melvatro.basic.authentication";
  public static final String SESSIONID_VARNAME_PROPERTY = "melvatro.sessionid.varname";
  public static final String ALLOWED_RESOURCE_LOCATION_PROPERTY = "melvatro.allowed.resource.location";
  public static final String CACHE_IMAGES_IN_TMP_DIR_PROPERTY = "melvatro.cache.images.in.tmp.dir";
  public static final String ENABLE_HTTP_ERRORS_PROPERTY = "melvatro.enable.http.errors";

  /**
   * Shared by all instances and created lazily by the first getItem call; values are
   * SoftReferences to CachedResource, so entries can be cleared under memory pressure and are then
   * read again.
   */
  private static Map<String, SoftReference> resourceCache;
  /**
   * The LruMap behind resourceCache, kept separately so setCacheSize can change its limit; its
   * initial limit comes from whichever instance first creates it.
   */
  private static LruMap lruCache;
  private int cacheSize = 128;

  protected final MELVATRO melvatro;
  public String base;
  /** Encoding name, defaults to {@link #DEFAULT_ENCODING_NAME}. */
  public String encoding = DEFAULT_ENCODING_NAME;

  /** Default encoding name. */
  public static final String DEFAULT_ENCODING_NAME = "ISO8859_1";

  /**
   * Stays -1 unless set from the Properties or the system property; the constructor reads the
   * system property last, so it takes precedence.
   */
  public int socketTimeout = -1;

  public String sessionId;
  public String sessionIdVarName = "jsessionid";
  public boolean sessionIdAppend = true;
  public boolean httpErrorsEnabled = false;
  /**
   * Comma-separated list of location prefixes; when non-null, getItem rejects any name that
   * resolves outside all of them.
   */
  private String allowedResourceLocation = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public CookieManager cookieManager;
  public Properties properties;
  public Map<String, CustomTag> customTags;

  /**
   * Built-in provider class names, loaded from this class's package; names starting with "Ssl" get
   * a Java-version suffix before loading.
   */
  private String[] resourceLoaderNames = new String[] {
  "EmbeddedResourceProvider",
  "WebResourceProvider",
  "ClassResourceProvider",
  "DispatchedResourceProvider",
  "ServletResourceProvider",
  "SslResourceProvider",
  "FileResourceProvider"};

  public boolean cacheEnabled = false;

  /**
   * Filled in the constructor; slots for classes that could not be loaded stay null, so the array
   * can end in nulls.
   */
  public ResourceProvider[] resourceProviders;

  private HashMap<String,PageSize> pageFormats;
  private HashMap<String,PageMargins> pageMargins;

  /**
   * Substrings taken from the melvatro.stylesheets.to.omit property; null when that property is
   * absent.
   */
  private ArrayList cssOmitPatterns;

  public String basicAuthentication;
  public String proxy;

  /**
   * Null when the constructor got 0 or 1 threads, in which case getItem queues no background
   * loads.
   */
  ExecutorService executor;
  public boolean fakeBrowser = false;
  public boolean freeRam;

  /**
   * Per-instance cache keyed by the requested name; it holds only images that decoded to a known
   * format.
   */
  private Map<String, com.melvatro.cache.img.ImageSource> imageCache;


  public FileCache(MELVATRO melvatro, String base, List<String> resourceLoaders,
      Properties properties, short logLevel)  {
    this(melvatro, base, resourceLoaders, properties, 0, logLevel);
  }

  public FileCache(MELVATRO melvatro, String base, List<String> resourceLoaders,
      Properties properties, int numThreads, short logLevel) {
    super(logLevel, "FILE CACHE");
    this.base =  base;
    this.properties = properties;
    this.melvatro = melvatro;
    // Example: 4 gives a fixed pool of four threads, -1 an unbounded cached pool, and 0 or 1 no
    // pool at all.
    if(numThreads > 1) {
      executor = Executors.newFixedThreadPool(numThreads);
    } else if(numThreads < 0) {
     executor = Executors.newCachedThreadPool();
    }
    ArrayList resources = new ArrayList();
    try {
        // System properties are read first so that values in the Properties object, read below,
        // override them; any failure while reading them, such as a security denial, is ignored.
        sessionIdVarName = System.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
        if ("false".equalsIgnoreCase(System.getProperty(SESSIONID_APPEND_PROPERTY, "true"))) {
          sessionIdAppend = false;
        }
    } catch (Throwable t) { }

    if(properties != null) {
      allowedResourceLocation = properties.getProperty(ALLOWED_RESOURCE_LOCATION_PROPERTY);
    }
    if (properties != null) {
        sessionIdVarName = properties.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
        if ("false".equalsIgnoreCase(properties.getProperty(SESSIONID_APPEND_PROPERTY, "true"))) {
            sessionIdAppend = false;
        }

        String s = properties.getProperty("melvatro.stylesheets.to.omit", null);
        if(s != null) {
            StringTokenizer st = new StringTokenizer(s, ";");
            while (st.hasMoreTokens()) {
                String melvatro_stylesheet = st.nextToken();
                if(cssOmitPatterns == null) {
                    cssOmitPatterns = new ArrayList();
                }
                cssOmitPatterns.add(melvatro_stylesheet);
            }
        }
        if ("true".equalsIgnoreCase(properties.getProperty(FAKE_BROWSER_PROPERTY, "false"))) {
            fakeBrowser = true;
        }
        // A non-numeric value here is not caught and propagates out of the constructor.
        if (!Platform.isSocketTimeoutFixed()){
            socketTimeout = Integer.parseInt(properties.getProperty(SOCKET_TIMEOUT_PROPERTY, "-1"));
        }

    }
    try {
        // Because the current socketTimeout is the default, the system property wins over the
        // Properties value; an unparsable value there is silently ignored.
        socketTimeout = Integer.parseInt(System.getProperty(SOCKET_TIMEOUT_PROPERTY, "" + socketTimeout));
    } catch (Throwable t) {
    }

    // Each custom loader name is tried with Class.forName, then the thread context class loader,
    // then this class's own loader; names that none of them find are dropped without logging.
    for(int i=0; resourceLoaders != null && i < resourceLoaders.size(); i++) {
      String name = resourceLoaders.get(i);
      Class rClass = null;
      try {
        rClass = Class.forName(name);
      } catch (ClassNotFoundException ex) {
        try {
          rClass =  Thread.currentThread().getContextClassLoader().loadClass(name);
        } catch (ClassNotFoundException ex1) {
            try {
              rClass =  FileCache.class.getClassLoader().loadClass(name);
            } catch (ClassNotFoundException ex2) {
                rClass = null;
            }
        }
      }
      if(rClass != null) {
        resources.add(rClass);
      }
    }

    int provCount = 0;
    // Sized for the case where every custom and built-in class loads.
    resourceProviders = new ResourceProvider[
         resources.size() + resourceLoaderNames.length];

    String pkg = getClass().getPackage().getName();
    try {

      // Custom providers take the first slots, ahead of the built-ins; an instantiation failure
      // here jumps to the outer catch and skips all built-in providers.
      for(Object aClass : resources) {
        resourceProviders[provCount++] = (ResourceProvider)((Class)aClass).newInstance();
      }

      for (int i = 0; i < resourceLoaderNames.length; i++) {
        String providerName = resourceLoaderNames[i];
        if(providerName.startsWith("Ssl")) {
          // Example: SslResourceProvider becomes SslResourceProvider13 on legacy Java and
          // SslResourceProvider14 otherwise.
          providerName += Platform.isLegacyJava() ? "13" : "14";
        }
        try {
          Class rClass =  Class.forName(pkg + "." + providerName);
          resourceProviders[provCount++] = (ResourceProvider)rClass.newInstance();
        } catch (NoClassDefFoundError ncdf) {
           if(response != null) {
             log((short) 8, "servlet-api.jar seems to be not in the classpath");
           }
        } catch (ClassNotFoundException ncdf) {
           if(response != null) {
             log((short) 8, "servlet-api.jar seems to be not in the classpath");
           }
        }
      }
    } catch(Exception ex) {
      log((short) 4, "cannot initialize MELVATRO resources (loaders)");
      ex.printStackTrace(System.err);
    }
  }

    public boolean supportsAsync(){
        // True only when the constructor created a pool and shutdownThreadPool has not run since.
        return executor != null;
    }

    public void shutdownThreadPool(){
        if(executor != null) {
            // shutdownNow interrupts running loads; clearing the field makes later getItem calls
            // skip background loading.
            executor.shutdownNow();
            executor = null;
        }

    }

    public void log(short level, String text) {
        super.log(level,  text);
    }



  public FileCache(MELVATRO melvatro, String base, List<String> resourceLoaders,
      String sessionId, Properties properties, int numThreads, short logLevel) {
    this(melvatro, base, resourceLoaders, properties, numThreads, logLevel);
    this.sessionId = sessionId;
  }

  public FileCache(MELVATRO melvatro, String base, List<String> resourceLoaders, Object request, Object response,
                   Properties properties, int numThreads, short logLevel) {
    this(melvatro, base, resourceLoaders, properties, numThreads, logLevel);
    // Both arguments are cast, so objects of any other type throw ClassCastException here.
    this.request  = (HttpServletRequest)request;
    this.response = (HttpServletResponse)response;
  }

  public void testTermination() throws ForcedTerminationException {
      if(melvatro != null) {
         melvatro.testTermination();
      }
  }

  public void setBase(String base) {
    this.base = base;
  }

  public void addResourceLoaders(String[] resources) {
    // Only replaces the names array; the provider instances were already built in the constructor
    // from the previous names.
    resourceLoaderNames = resources;
  }

  public void setLogLevel(short lavel) {
    logLevel = lavel;
  }

    public short getLogLevel() {
        return logLevel;
    }

  /**
   *
   * @return NOT NULL
   */
  public CookieManager getCookieManager() {
      // Created on first use; getItem also creates one, so after any lookup this field is
      // non-null.
      if(cookieManager == null) {
        cookieManager = new  CookieManager();
      }
      return cookieManager;
  }

  public void setCookieManager(CookieManager cookieManager) {
      this.cookieManager = cookieManager;
  }

  public byte[] getBytes(String name, boolean tempfileOnly) throws ForcedTerminationException {
    // Returns null when getItem rejects or cannot produce the resource; tempfileOnly is passed
    // through to CachedResource.getData.
    CachedResource res = getItem(name);
    if (res == null) { return null; }
    return res.getData(tempfileOnly);
  }

  public String getEncoding(String name) {
    CachedResource res = getItem(name);
    if (res == null) { return null; }
    return res.getEncoding();
  }

  public CustomTag getTagHandler(String tagName) {
    // customTags must be set before this is called; while it is null, the get call throws
    // NullPointerException.
    return customTags.get(tagName);
  }

  public CachedResource getItem(String rqname) {
      // The location check is skipped for data: and java: names and when no allowed location is
      // configured.
      if (rqname != null && !rqname.startsWith("data:") && allowedResourceLocation != null && !rqname.startsWith("java:")) {
          String resolved = UrlUtil.normalize(resolveUrl(base, rqname));

          // Both the raw and the percent-decoded name are checked, so 'a/%2e%2e/b' is rejected
          // just as 'a/../b' is.
          if (rqname.indexOf("..") >= 0 || decodePercent(rqname).indexOf("..") >= 0) {
              log((short) 128, "Loading of '" + rqname + "' is rejected. '..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");
              return null;
          }

          boolean allowed = false;
          String[] allowedSplit = allowedResourceLocation.split(",");
          for (String s : allowedSplit) {
              s = s.trim();
              // Entries starting with '/' or a drive letter become file: URLs; for example
              // '/srv/res' becomes 'file:/srv/res' and 'C:\res' becomes 'file:C:\res'.
              if(s.startsWith("/") || (s.length()>1 && s.charAt(1)==':')) {
                  s = "file:" + s;
              }
              String sl = s.toLowerCase();
              String rl = resolved.toLowerCase();
              // Matching ignores case and must end on a path boundary: with 'file:/srv/res',
              // 'file:/srv/res/a.png' passes because the next character is '/', but
              // 'file:/srv/resources/a.png' fails because it is 'o'.
              if(rl.startsWith(sl) && (rl.length() == sl.length() || sl.endsWith("/") || sl.endsWith("\\")
                      || sl.endsWith(":") || "/\\?#".indexOf(rl.charAt(sl.length())) >= 0)) {
                  allowed = true;
                  break;
              }
          }

          if(!allowed) {
              log((short) 128, "Loading of '" + rqname + "' is rejected. '" + resolved + "' is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" + allowedResourceLocation + "'");
              return null;
          }
      }


    // Created once for the whole class; the purge hook deletes an evicted resource's temp file if
    // its soft reference still holds the resource.
    if(resourceCache == null) {
        lruCache = new LruMap(cacheSize) {
            @Override
            protected void onPurge(Object key, Object entry) {
                FileCache.this.log((short) 128, "purge: " + key + ", " + entry.getClass().getSimpleName());
                SoftReference softRef = (SoftReference) entry;
                CachedResource cached_item = (CachedResource) softRef.get();
                if (cached_item != null) {
                    cached_item.deleteTempFile();
                }
            }
        };
        resourceCache = Collections.synchronizedMap(lruCache);
    }
    if(cookieManager == null) {
      cookieManager = new CookieManager();
    }
    if(rqname == null) {
      return null;
    }
    String keyName = ((base == null) ? "":base) + "#" +
        (rqname.length() > 280 ?
         rqname.hashCode() + "" : rqname);
    SoftReference item = null;

    // Lookup and insertion happen under one lock on the shared map, so two threads asking for the
    // same key do not both create a resource.
    synchronized (resourceCache) {
      item = (SoftReference)resourceCache.get(keyName);
      if (item != null) {
        log((short) 128, "got from cache: " + keyName);
        // A cleared soft reference falls through, and the resource is created again and stored
        // under the same key.
        CachedResource cached_item = (CachedResource)item.get();
        if (cached_item != null) {
          return cached_item;
        }
      }
      String resolvedUrl = resolveUrl(base, rqname);
      log((short) 128, "first time read: " + keyName + " from " + resolvedUrl);
      // The third argument is false for URLs that shouldNotCache matches, and such resources are
      // also not queued on the executor.
      CachedResource res = new CachedResource(resolvedUrl,
                                              this,
                                                                            !shouldNotCache(resolvedUrl));
        SoftReference  softRes = new SoftReference(res);
      resourceCache.put(keyName, softRes);
      if(executor != null && !shouldNotCache(resolvedUrl)) {
        executor.execute(res);
      }
    return res;
  }

  }

  /**
   * Returns the name unchanged when it has no '%' or when decoding fails, so malformed escapes
   * never make the caller throw.
   */
  private static String decodePercent(String name) {
    if (name.indexOf('%') < 0) {
      return name;
    }
    try {
      return URLDecoder.decode(name, "UTF-8");
    } catch (IllegalArgumentException e) {
    } catch (UnsupportedEncodingException e) {
    }
    return name;
  }

  private boolean shouldNotCache(String resolvedUrl) {
    // After trimming and lowercasing, this matches URLs ending in '/', .lic files, font files
    // (.ttf, .otf, .ttc, .woff, .woff2 and names containing '.ttc_') and .properties files.
    final String url = resolvedUrl.trim().toLowerCase();
    if (url.endsWith("/")) {
      return true;
    }
    if (url.endsWith(".lic")) {
      return true;
    }
    if (url.endsWith(".ttf")) {
      return true;
    }
    if (url.endsWith(".otf")) {
      return true;
    }
    if (url.endsWith(".ttc")) {
      return true;
    }
    if (url.contains(".ttc_")) {
      return true;
    }
    if (url.endsWith(".woff")) {
      return true;
    }
    if (url.endsWith(".woff2")) {
      return true;
    }
    if (url.endsWith(".properties")) {
      return true;
    }
    return false;
  }

  private String resolveUrl(String base, String rqname) {
    // Absolute names and protocol-relative '//' names are returned as given; other names are
    // resolved against base with java.net.URL.
    if (rqname.startsWith("file:")) { return rqname; }
    if (rqname.startsWith("http:")) { return rqname; }
    if (rqname.startsWith("https:")) { return rqname; }
    if (rqname.startsWith("data:")) { return rqname; }
    if (rqname.startsWith("java:")) { return rqname; }
    if (rqname.startsWith("//")) { return rqname; }
    try {
      URL baseUrl = new URL(base);
      URL fullURL = new URL(baseUrl, rqname);
      return fullURL.toURI().toString();
    }
    catch (Exception ex) {
      log((short) 256, "cannot resolve relative URL: \"" + base + "\" + \"" + rqname + "\"");
    }
    return rqname;
  }

  public com.melvatro.cache.img.ImageSource getImage(String name) throws ForcedTerminationException {
      // 'none' maps to null without any lookup.
      if ("none".equals(name)) {
        return null;
      }
    if(imageCache == null) {
        imageCache = new HashMap<String, com.melvatro.cache.img.ImageSource>();
    } else {
      com.melvatro.cache.img.ImageSource imgSrc = imageCache.get(name);
      if(imgSrc != null) {
        return imgSrc;
      }
    }
    CachedResource res = getItem(name);
    if (res != null && !res.isFailed()) {
      try {
          com.melvatro.cache.img.ImageSource imgSrc = new com.melvatro.cache.img.ImageSource(res);
        // Only decoded images of a known format are stored, so names that fail here are retried on
        // every call.
        if (imgSrc.isInvalid() || imgSrc.getFormat() == com.melvatro.cache.img.ImageSource.Format.UNKNOWN) {
          return null;
        }
        imageCache.put(name, imgSrc);
        return imgSrc;
      } catch (IOException ex) {
        return null;
      }
    }
    return null;
  }

  public com.melvatro.cache.img.ImageSource cacheImage(Image img, String id) {
      // Wraps an in-memory image under the given id without storing it in imageCache.
      com.melvatro.cache.img.ImageSource imageSource = new com.melvatro.cache.img.ImageSource(img, id);
      return imageSource;
  }


  public static void clearCache() {
     // Empties the static map shared by all instances; the map object and its size limit remain.
     if (resourceCache != null) {
       resourceCache.clear();
     }
  }

  public void setFreeRam(boolean value) {
    this.freeRam = value;
  }

  public int getCacheSize() {
    return cacheSize;
  }

  public void setCacheSize(int cacheSize) {
    // If the shared LRU map already exists, its limit changes at once for all instances; otherwise
    // this value is used when getItem first creates it.
    this.cacheSize = cacheSize;
    if (resourceCache != null) {
      synchronized (resourceCache) {
        lruCache.setMaxSize(cacheSize);
      }
    }
  }

  public boolean ignoreCSS(String src, short logLevel) {
      // Null or empty sources count as ignored; otherwise a source is ignored when any omit
      // pattern occurs anywhere in it, so the pattern 'print' matches 'css/print.css'.
      if(src == null || src.length() == 0) {
          return true;
      }
      if(cssOmitPatterns == null) {
          return false;
      }
      for(Object o : cssOmitPatterns) {
          String pattern = (String)o;
          if(src.indexOf(pattern)>=0) {
            log((short)256, "Stylesheet '" + src + "' disabled by '"+pattern+"' CSS omit pattern.");
            return true;
          }
      }

      return false;
  }

  public HashMap<String,PageSize> getPageFormatsFromCSS() {
      // Hands off the collected formats and resets the field, so a second call returns null until
      // addPageFormatFromCSS runs again.
      HashMap<String,PageSize> ret = pageFormats;
      pageFormats = null;
      return ret;
  }

  public void addPageFormatFromCSS(PageSize ps, String key) {
      if(pageFormats == null) {
          pageFormats = new HashMap<String, PageSize>();
      }
      // A later format with the same key replaces the earlier one.
      pageFormats.put(key, ps);
  }

  public HashMap<String,PageMargins> getPageMarginsFromCSS() {
      // Works the same way as getPageFormatsFromCSS: returns the collected margins, or null, and
      // starts a fresh collection.
      HashMap<String, PageMargins> ret = pageMargins;
      pageMargins = null;
      return ret;
  }

  public void addPageMarginsFromCSS(PageMargins pm, String key) {
      if(pageMargins == null) {
          pageMargins = new HashMap<String, PageMargins>();
      }
      pageMargins.put(key, pm);
  }

  public void cleanInlineResources() {
  }

  public String getBasicAuthentication() {
    return basicAuthentication;
  }

  public void setBasicAuthentication(String basicAuthentication) {
    this.basicAuthentication = basicAuthentication;
  }

  public String getProxy() {
    return proxy;
  }

  public void setProxy(String proxy) {
    this.proxy = proxy;
  }

    public void setSessionID(String sessionID) {
    this.sessionId = sessionID;
  }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Stops the pool when the instance is garbage-collected, in case shutdownThreadPool was
        // never called.
        shutdownThreadPool();
    }
}
