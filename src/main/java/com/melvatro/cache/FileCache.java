/*
 * Resolves resource URLs against a base and checks them against an optional list of allowed roots.
 * It hands out CachedItem entries from one JVM-wide, soft-referenced LRU cache shared by every
 * instance. The constructor reads settings from system properties and then from the given
 * Properties, and builds the ordered list of resource providers, user classes first. getItem is
 * the central path: getBytes, getEncoding and getImage all go through it, and a new entry may be
 * prefetched on the optional thread pool. Cookies, inline images, and the page formats and margins
 * collected from CSS are kept per instance.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.util.Base;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.SizeBoundedCache;
import com.melvatro.util.TextUtil;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCache extends Base {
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
    public static final String DEFAULT_ENCODING = "ISO8859_1";
    /**
     * Shared by all instances and created lazily on the first getItem. It maps base-qualified keys
     * to SoftReferences of CachedItem, so the garbage collector may clear an entry while its key
     * stays.
     */
    public static Map<String, SoftReference> cacheMap;
    /**
     * The bounded map behind cacheMap; its size and volume come from whichever instance creates it
     * first.
     */
    private static SizeBoundedCache lruCache;
    /**
     * Maximum number of cache entries, overridden by melvatro.max.cache.size.
     */
    private int cacheSize = 1024;
    /**
     * Total data length allowed in the cache; -1 turns off both volume tracking and volume-driven
     * eviction.
     */
    private int cacheVolume = -1;
    protected final MELVATRO melvatro;
    public Properties properties;
    public CookieManager cookieManager;
    public String base;
    /** The servlet request and response, javax or jakarta (see isJakarta). */
    public Object request;
    public Object response;
    public String sessionID;
    public String sessionIdVarName = "jsessionid";
    public boolean sessionIdAppend = true;
    public boolean cacheFlag;
    public boolean proxyEnabled;
    public String basicAuthentication;
    public String proxy;
    public boolean fakeBrowser;
    public boolean freeRam;
    public String encoding = "ISO8859_1";
    public int socketTimeout = -1;
    public ResourceProvider[] resourceProviders;
    public Map<String, CustomTag> tagHandlers;
    /**
     * Null unless poolSize was above 1 or negative; while it is null, no entry is prefetched.
     */
    ExecutorService threadPool;
    /**
     * Per-instance memo of successfully decoded images by URL, emptied by cleanInlineResources.
     */
    private Map<String, CachedImage> inlineImages;
    private HashMap<String, PageSize> pageFormats;
    private HashMap<String, PageMargins> pageMargins;
    /**
     * Comma-separated roots. When this is set, getItem rejects URLs outside them and any URL
     * containing "..".
     */
    private String allowedResourceLocation = null;
    private boolean cacheDisabled;
    /**
     * Simple class names in this package, instantiated in this order after any user providers; the
     * Ssl entry gets a version suffix.
     */
    private String[] resourceLoaderNames = new String[]{"EmbeddedResourceProvider",
            "WebResourceProvider", "ClassResourceProvider",
            "DispatchedResourceProvider", "ServletResourceProvider",
            "SslResourceProvider", "FileResourceProvider"};
    /**
     * Substrings from melvatro.stylesheets.to.omit; null when none are configured.
     */
    private ArrayList omitPatterns;

    public FileCache(MELVATRO cMELVATRO, String url, List<String> userResourceLoaders, Properties properties, short logLevel) {
        this(cMELVATRO, url, userResourceLoaders, properties, 0, logLevel);
    }

    /**
     * Settings are applied in layers: system properties first, then the Properties argument
     * overrides them. The socket timeout is the exception, where the system property wins.
     */
    public FileCache(MELVATRO cMELVATRO, String url, List<String> userResourceLoaders, Properties properties, int poolSize, short logLevel) {
        super(logLevel, "FILE CACHE");

        base = url;
        this.properties = properties;

        melvatro = cMELVATRO;

        // A pool size above 1 gets a fixed pool, a negative size an unbounded cached pool, and 0
        // or 1 no pool at all.
        if (poolSize > 1) {
            threadPool = Executors.newFixedThreadPool(poolSize);
        } else if (poolSize < 0) {
            threadPool = Executors.newCachedThreadPool();
        }

        ArrayList loaderClasses = new ArrayList();

        // The outer catch swallows anything thrown while reading system properties, such as a
        // SecurityException, and leaves the defaults in place.
        try {
            sessionIdVarName = System.getProperty(FileCache.SESSIONID_VARNAME_PROPERTY, sessionIdVarName);

            String sSessionId = System.getProperty(FileCache.SESSIONID_APPEND_PROPERTY, "true");

            if ("false".equalsIgnoreCase(sSessionId)) {
                sessionIdAppend = false;
            }

            String sFreeRam = System.getProperty(FileCache.CACHE_IMAGES_IN_TMP_DIR_PROPERTY, "false");


            // Either source can turn freeRam on; neither can turn it off.
            if ("true".equalsIgnoreCase(sFreeRam)) {
                freeRam = true;

                log((short) 128, "free ram: " + freeRam);
            }

            String sCacheSize = "";

            // A non-numeric value is ignored and the current size kept.
            try {
                sCacheSize = System.getProperty("melvatro.max.cache.size", "" + cacheSize);

                cacheSize = Integer.parseInt(sCacheSize);

                log((short) 128, "Overridden image cache size: " + cacheSize);
            } catch (NumberFormatException nfe) {
            }

            sCacheSize = "";

            try {
                sCacheSize = System.getProperty("melvatro.max.cache.volume", "" + cacheVolume);

                cacheVolume = Integer.parseInt(sCacheSize);

                log((short) 128, "Overridden image cache volume: " + cacheVolume);
            } catch (NumberFormatException nfe) {
            }
        } catch (Throwable t) {
        }

        if (properties != null) {
            allowedResourceLocation = properties.getProperty(ALLOWED_RESOURCE_LOCATION_PROPERTY);

            String sCacheSize = "";

            try {
                sCacheSize = properties.getProperty("melvatro.max.cache.size", "" + cacheSize);

                cacheSize = Integer.parseInt(sCacheSize);

                log((short) 128, "Overridden image cache size: " + cacheSize);
            } catch (NumberFormatException nfe) {
            }

            sCacheSize = "";

            try {
                sCacheSize = properties.getProperty("melvatro.max.cache.volume", "" + cacheVolume);

                cacheVolume = Integer.parseInt(sCacheSize);

                log((short) 128, "Overridden image cache volume: " + cacheVolume);
            } catch (NumberFormatException nfe) {
            }

            sessionIdVarName = properties.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);

            String sSessionId = properties.getProperty(SESSIONID_APPEND_PROPERTY, "true");

            if ("false".equalsIgnoreCase(sSessionId)) {
                sessionIdAppend = false;
            }

            String sFreeRam = properties.getProperty(CACHE_IMAGES_IN_TMP_DIR_PROPERTY, "false");

            if ("true".equalsIgnoreCase(sFreeRam)) {
                freeRam = true;

                log((short) 128, "free ram: " + freeRam);
            }

            // For example, "print.css;legacy" yields two patterns, each matched as a plain
            // substring by ignoreCSS.
            String omit = properties.getProperty("melvatro.stylesheets.to.omit", null);
            if (omit != null) {
                StringTokenizer st = new StringTokenizer(omit, ";");

                while (st.hasMoreTokens()) {
                    String pattern = st.nextToken();

                    if (omitPatterns == null) {
                        omitPatterns = new ArrayList();
                    }

                    omitPatterns.add(pattern);
                }
            }

            String sFakeBrowser = properties.getProperty(FAKE_BROWSER_PROPERTY, "false");

            if ("true".equalsIgnoreCase(sFakeBrowser)) {
                fakeBrowser = true;
            }

            // Only the value false, in any case, disables caching; any other value keeps it on.
            String sCacheDisable = properties.getProperty(CACHE_ENABLE_PROPERTY, "true");
            if ("false".equalsIgnoreCase(sCacheDisable)) {
                cacheDisabled = true;

                log((short) 128, "disable cache: " + cacheDisabled);
            }

            // This parse has no catch, so a non-numeric timeout here propagates out of the
            // constructor as NumberFormatException.
            if (!TextUtil.isJavaBefore15()) {
                String sSocketTimeout = properties.getProperty(SOCKET_TIMEOUT_PROPERTY, "-1");
                socketTimeout = Integer.parseInt(sSocketTimeout);
            }
        }


        // The default is the current value, so an absent system property keeps the timeout taken
        // from Properties. A malformed one is swallowed and changes nothing.
        try {
            socketTimeout = Integer.parseInt(System.getProperty(SOCKET_TIMEOUT_PROPERTY, "" + socketTimeout));
        } catch (Throwable t) {
        }

        // Each user class name is tried with Class.forName, then the context class loader, then
        // this class's loader. Names none of them find are logged and skipped.
        for (int i = 0; userResourceLoaders != null && i < userResourceLoaders.size(); i++) {
            String curClassName = userResourceLoaders.get(i);
            Class customProviderClass = null;
            try {
                customProviderClass = Class.forName(curClassName);
            } catch (ClassNotFoundException e) {
                try {
                    customProviderClass = Thread.currentThread().getContextClassLoader().loadClass(curClassName);
                } catch (ClassNotFoundException e3) {
                    try {
                        customProviderClass = FileCache.class.getClassLoader().loadClass(curClassName);
                    } catch (ClassNotFoundException e4) {
                    }
                }
            }
            if (customProviderClass != null) {
                loaderClasses.add(customProviderClass);
            } else {
                log((short) 8, "Cannot instantiate custom resource provider. Make sure the " + curClassName + ".class is in the classpath and available by the current ClassLoader");
            }
        }

        int curIndex = 0;
        // Sized for every candidate. Providers that fail to load leave null slots at the end,
        // because curIndex only advances on success.
        resourceProviders = new ResourceProvider[loaderClasses.size() + resourceLoaderNames.length];
        String packageName = getClass().getPackage().getName();
        try {
            for (Iterator citer = loaderClasses.iterator(); citer.hasNext(); ) {
                Class loaderClass = (Class) citer.next();
                try {
                    // User providers go ahead of the built-in ones; newInstance needs a public
                    // no-argument constructor.
                    ResourceProvider provider = (ResourceProvider) loaderClass.newInstance();
                    resourceProviders[curIndex++] = provider;
                } catch (Exception e) {
                    log((short) 8, "Cannot instantiate custom resource provider " + loaderClass.getName());
                }
            }
            for (int i = 0; i < resourceLoaderNames.length; i++) {
                String loaderName = resourceLoaderNames[i];
                // For example, SslResourceProvider becomes SslResourceProvider14 on Java 1.4 or
                // later, and SslResourceProvider13 before.
                if (loaderName.startsWith("Ssl")) {
                    loaderName = loaderName + (TextUtil.isJavaBefore14() ? "13" : "14");
                }
                Class loaderClass;
                try {
                    loaderClass = Class.forName(packageName + "." + loaderName);
                    resourceProviders[curIndex++] = (ResourceProvider) loaderClass.newInstance();
                } catch (NoClassDefFoundError e) {
                    if (response != null) {
                        log((short) 8, "servlet-api.jar seems to be not in the classpath");
                    }
                } catch (ClassNotFoundException e) {
                    if (response != null) {
                        log((short) 8, "servlet-api.jar seems to be not in the classpath");
                    }
                }
            }
        } catch (Exception e) {
            log((short) 4, "cannot initialize MELVATRO resources (loaders)");
            e.printStackTrace(System.err);
        }
    }

    /**
     * True when getItem may prefetch entries in the background.
     */
    public boolean supportsAsync() {
        return threadPool != null;
    }

    /**
     * shutdownNow interrupts running prefetches and drops queued ones; afterwards supportsAsync
     * reports false.
     */
    public void shutdownThreadPool() {
        if (threadPool != null) {
            threadPool.shutdownNow();
            threadPool = null;
        }
    }

    public final void log(short flag, String msg) {
        super.log(flag, msg);
    }

    public FileCache(MELVATRO cMELVATRO, String url, List<String> userResourceLoaders, String sessionID, Properties properties, int poolSize, short logLevel) {
        this(cMELVATRO, url, userResourceLoaders, properties, poolSize, logLevel);
        this.sessionID = sessionID;
    }

    public FileCache(MELVATRO cMELVATRO, String url, List<String> userResourceLoaders, Object request, Object response, Properties properties, int poolSize, short logLevel) {
        this(cMELVATRO, url, userResourceLoaders, properties, poolSize, logLevel);
        this.request = request;
        this.response = response;
    }

    /** True for a jakarta servlet request or response; false for javax, or where jakarta is absent. */
    static boolean isJakarta(Object o) {
        try {
            return o instanceof jakarta.servlet.http.HttpServletRequest || o instanceof jakarta.servlet.http.HttpServletResponse;
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Without a MELVATRO instance there is nothing to stop, so the check does nothing.
     */
    public void testTermination() throws ForcedTerminationException {
        if (melvatro != null) {
            melvatro.testTermination();
        }
    }

    public void setBase(String base) {
        this.base = base;
    }

    /**
     * Replaces the built-in provider names rather than adding to them. The constructor has already
     * built resourceProviders from the earlier list.
     */
    public void addResourceLoaders(String[] loaderClassNames) {
        resourceLoaderNames = loaderClassNames;
    }

    public void setLogLevel(short logLevel) {
        this.logLevel = logLevel;
    }

    public short getLogLevel() {
        return logLevel;
    }

    /**
     * Created lazily; getItem also creates one before any lookup.
     */
    public CookieManager getCookieManager() {
        if (cookieManager == null)
            cookieManager = new CookieManager();
        return cookieManager;
    }

    public void setCookieManager(CookieManager ck) {
        cookieManager = ck;
    }

    /**
     * Null when the URL is blank or rejected by the allowed-location check. Otherwise the entry
     * fetches its data, with preferTempFile passed on.
     */
    public byte[] getBytes(String url, boolean preferTempFile) throws ForcedTerminationException {
        CachedItem entry = getItem(url);
        if (entry == null) {
            return null;
        }
        return entry.fetchBytes(this, preferTempFile);
    }

    /**
     * Null for a blank or rejected URL; otherwise the entry's normalized encoding name.
     */
    public String getEncoding(String url) {
        CachedItem entry = getItem(url);
        if (entry == null) {
            return null;
        }
        return entry.getNormalizedEncoding();
    }

    public CustomTag getTagHandler(String name) {
        return tagHandlers.get(name);
    }

    public CachedItem getItem(String url) {
        return getItem(url, false);
    }

    /**
     * Order matters here. The location check runs before the shared cache is touched, and the key
     * is built from the unresolved URL. Only a miss resolves the URL against base and creates a
     * CachedItem. forceRequest drops any cached entry and keeps the new one out of the cache.
     */
    public CachedItem getItem(String url, boolean forceRequest) {
        if (url == null || "".equals(url.trim())) {
            return null;
        }

        // data: and java: URLs skip the location check entirely.
        if (!url.startsWith("data:") && allowedResourceLocation != null && !url.startsWith("java:")) {
            String enCodedURL = ColorUtil.encodeUrl(resolveUrl(base, url), false);

            // Both the raw and the percent-decoded URL are checked, so "a/%2e%2e/b" is rejected as
            // well as "a/../b".
            if (url.indexOf("..") >= 0 || percentDecode(url).indexOf("..") >= 0) {
                log((short) 128, "Loading of '" + url + "' is rejected. '..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");
                return null;
            }

            boolean loadingAllowed = false;

            String[] roots = allowedResourceLocation.split(",");

            for (int i = 0; i < roots.length; i++) {
                String root = roots[i].trim();

                // Bare paths become file URLs: "/srv/docs" becomes "file:/srv/docs", and a drive
                // path such as "C:\docs" becomes "file:C:\docs".
                if (root.startsWith("/") || (root.length() > 1 && root.charAt(1) == ':')) {
                    root = "file:" + root;
                }

                String lowerUrl = enCodedURL.toLowerCase();
                String lowerRoot = root.toLowerCase();

                // A case-insensitive prefix test that also requires a boundary. Root
                // file:/srv/docs admits file:/srv/docs/a.css but not file:/srv/docs2/a.css, unless
                // the root itself ends in a slash, backslash or colon.
                if (lowerUrl.startsWith(lowerRoot) && (lowerUrl.length() == lowerRoot.length()
                        || lowerRoot.endsWith("/") || lowerRoot.endsWith("\\") || lowerRoot.endsWith(":")
                        || lowerUrl.charAt(lowerRoot.length()) == '/' || lowerUrl.charAt(lowerRoot.length()) == '\\')) {
                    loadingAllowed = true;

                    break;
                }
            }

            if (!loadingAllowed) {
                log((short) 128, "Loading of '" + url + "' is rejected. '" + enCodedURL + "' is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" + allowedResourceLocation + "'");
                return null;
            }
        }

        // The class lock ensures only one shared cache is built. Later instances' cacheSize and
        // cacheVolume do not reshape it, except through setCacheSize.
        synchronized (FileCache.class) {
        if (cacheMap == null) {
            lruCache = new SizeBoundedCache(cacheSize, cacheVolume) {
                @Override
                protected void onPurge(Object key, Object val) {
                    FileCache.this.log((short) 128, "purge: " + key + ", " + val.getClass().getSimpleName());

                    CachedItem purged = (CachedItem) ((SoftReference) val).get();
                    if (purged != null) {
                        purged.deleteTempFile();

                        if (maxVolume != -1) {
                            currentVolume -= purged.dataLength();
                        }
                    }
                }

                @Override
                public Object put(Object key, Object value) {
                    // Before a new key goes in, the eldest entries are evicted while the total
                    // exceeds maxVolume, at most 24 times, so the loop ends even when eviction
                    // cannot bring the volume down. A key already present is replaced without
                    // eviction.
                    int tryCount = 24;

                    // evict entries until the cache volume fits, with a bounded number of attempts
                    while (maxVolume > 0 && currentVolume > maxVolume
                            && tryCount-- > 0) {
                        if (!containsKey(key))
                            removeEldest();
                    }

                    return super.put(key, value);
                }
            };
            // Wrapping makes single calls thread-safe. The compound steps below lock on cacheMap
            // itself, which is the wrapper's own mutex.
            cacheMap = Collections.synchronizedMap(lruCache);
        }
        }

        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }

        String enCodedURLclean = url.replace('\\', '/');

        // Backslashes have become slashes and every "file:/" is removed, so file:/docs/a.css and
        // docs/a.css give the same key.
        String qualifiedKey = enCodedURLclean.replace("file:/", "");

        // Keys over 280 characters are replaced by the decimal hash code of the string.
        if (qualifiedKey.length() > 280) {
            qualifiedKey = "" + qualifiedKey.hashCode();
        }

        qualifiedKey = base == null ? "#" + qualifiedKey : base + "#" + qualifiedKey;

        CachedItem entry;

        synchronized (cacheMap) {
            // With a volume limit, the current volume is recomputed on every call by summing the
            // data lengths of entries still reachable; cleared references count as zero.
            if (cacheVolume >= 0) {
                long volume = 0;

                Object[] keys = cacheMap.keySet().toArray();

                for (int i = 0; i < keys.length; i++) {
                    String key = (String) keys[i];

                    SoftReference ref = (SoftReference) cacheMap.get(key);

                    entry = (CachedItem) ref.get();
                    if (entry != null) {
                        volume += entry.dataLength();
                    }
                }

                lruCache.setCurrentVolume(volume);
            }

            SoftReference sr = (SoftReference) cacheMap.get(qualifiedKey);

            // A forced request or a disabled cache drops any cached entry, so a fresh item is
            // always created.
            if (sr != null && (forceRequest || cacheDisabled)) {
                cacheMap.remove(qualifiedKey);
                sr = null;
                log((short) 128, "found in cache, but invalidated: " + qualifiedKey + "(" + forceRequest + "/" + cacheDisabled + ")");
            }

            if (sr != null) {
                // A reference cleared by the garbage collector counts as a miss; when caching is
                // on, the put below overwrites its key.
                entry = (CachedItem) sr.get();

                if (entry != null) {
                    log((short) 128, "got from cache: " + qualifiedKey);

                    return entry;
                } else {
                    log((short) 128, "found in cache, but item has expired: " + qualifiedKey);
                }
            }

            // Only now is the URL resolved against base; the key above keeps the unresolved form.
            url = resolveUrl(base, enCodedURLclean);

            log((short) 128, "first time read: " + qualifiedKey + " from " + url);

            // Fonts, license and properties files, and URLs ending in a slash, are not prefetched.
            // The flag goes to CachedItem and decides whether the pool runs it.
            boolean noAsyncPrefetching = isBinaryResource(url);
            entry = new CachedItem(url, this, !noAsyncPrefetching);

            sr = new SoftReference(entry);

            // A forced or cache-disabled item is still returned, only not stored.
            if (!forceRequest && !cacheDisabled) {
                cacheMap.put(qualifiedKey, sr);
                log((short) 128, "cached: " + qualifiedKey);
            } else {
                log((short) 128, "not cached: " + qualifiedKey + "(" + forceRequest + "/" + cacheDisabled + ")");
            }

            if (threadPool != null && !noAsyncPrefetching) {

                // The CachedItem runs on the pool to fetch ahead while the caller continues.
                threadPool.execute(entry);
            }

            return entry;
        }
    }

    /**
     * Returns the input untouched when it has no '%' or holds a malformed escape such as "%zz".
     */
    private static String percentDecode(String url) {
        if (url.indexOf('%') < 0) {
            return url;
        }
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Compared in lower case after trimming, so " FONT.TTF " matches, and ".ttc_" matches anywhere
     * in the URL.
     */
    private boolean isBinaryResource(String url) {
        url = url.trim().toLowerCase();

        return url.endsWith("/") || url.endsWith(".lic")
                || url.endsWith(".ttf")
                || url.endsWith(".otf")
                || url.endsWith(".ttc")
                || url.contains(".ttc_")
                || url.endsWith(".woff")
                || url.endsWith(".woff2")
                || url.endsWith(".properties");
    }

    /**
     * URLs with one of these schemes, or starting with //, are returned unchanged, as is an
     * absolute path naming an existing file. Otherwise the URL is resolved against base: base
     * file:/doc/index.html with css\a.css gives file:/doc/css/a.css. When base is null or not a
     * URL, the slash-normalized input is returned.
     */
    private String resolveUrl(String base, String url) {
        if (url.startsWith("file:")
                || url.startsWith("http:")
                || url.startsWith("https:")
                || url.startsWith("data:")
                || url.startsWith("java:")
                || url.startsWith("//")) {
            return url;
        }

        if (url.startsWith("/")) {
            if (new java.io.File(url).exists()) {
                return url;
            }
        }

        String urlPart = url.replace('\\', '/');
        try {
            java.net.URL baseUrl = new java.net.URL(base);

            java.net.URL resolved = new URL(baseUrl, urlPart);

            return resolved.toURI().toString();
        } catch (Exception e) {
            log((short) 256, "cannot resolve relative URL: " + "\"" + base + "\" + \"" + urlPart + "\"");
        }

        return urlPart;
    }

    /**
     * Looks in the per-instance inline map first, then loads through getItem. Missing, invalid and
     * unknown-type images return null and are not remembered, so a later call tries again.
     */
    public CachedImage getImage(String url)
            throws ForcedTerminationException, ImageLoadException {
        if ("none".equals(url)) {
            return null;
        }

        // The map is created on first use, so the first call never finds a hit.
        if (inlineImages == null) {
            inlineImages = new HashMap();
        } else {
            CachedImage v = inlineImages.get(url);

            if (v != null) {
                return v;
            }
        }

        CachedItem entry = getItem(url);

        if (entry == null) {
            return null;
        }

        if (entry.checkNotFound(this)) {
            return null;
        }

        try {

            CachedImage pi = new CachedImage(this, entry);

            if (pi.isInvalid()) {

                return null;
            }

            if (pi.getType() == CachedImage.ImageType.UNKNOWN) {

                return null;
            }

            inlineImages.put(url, pi);

            return pi;
        } catch (IOException e) {

            return null;
        }
    }

    /**
     * Wraps an in-memory AWT image with the given coding; nothing is added to any cache.
     */
    public CachedImage cacheImage(Image im, String coding) {
        return new CachedImage(im, coding);
    }

    /**
     * Static: empties the shared cache for every instance, while each instance's inline images are
     * kept.
     */
    public static void clearCache() {
        if (cacheMap != null) {
            cacheMap.clear();
        }
    }

    public void setFreeRam(boolean ram) {
        freeRam = ram;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Also resizes the shared cache if it exists, which affects all instances.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;

        if (cacheMap != null) {
            synchronized (cacheMap) {
                lruCache.setMaxSize(cacheSize);
            }
        }
    }

    /**
     * A null or empty stylesheet reference is always ignored. Otherwise, the first omit pattern
     * found as a substring disables the stylesheet.
     */
    public boolean ignoreCSS(String css, short logLevel) {
        if (css == null || css.length() == 0) {
            return true;
        }

        if (omitPatterns == null) {
            return false;
        }
        for (Iterator i = omitPatterns.iterator(); i.hasNext(); ) {
            String pattern = (String) i.next();

            if (css.indexOf(pattern) >= 0) {
                log((short) 256, "Stylesheet '" + css + "' disabled by '" + pattern + "' CSS omit pattern.");

                return true;
            }
        }

        return false;
    }

    /**
     * Hands the collected formats over once: the map is returned and the field cleared, so a
     * second call gives null until new formats are added.
     */
    public HashMap<String, PageSize> getPageFormatsFromCSS() {
        HashMap<String, PageSize> ret = pageFormats;
        pageFormats = null;
        return ret;
    }

    /**
     * A later format with the same qualifier replaces the earlier one.
     */
    public void addPageFormatFromCSS(PageSize f, String qualifier) {
        if (pageFormats == null) {
            pageFormats = new HashMap<>();
        }
        pageFormats.put(qualifier, f);
    }

    /**
     * The same one-time hand-off as getPageFormatsFromCSS.
     */
    public HashMap<String, PageMargins> getPageMarginsFromCSS() {
        HashMap<String, PageMargins> ret = pageMargins;
        pageMargins = null;
        return ret;
    }

    /**
     * A later margin set with the same qualifier replaces the earlier one.
     */
    public void addPageMarginsFromCSS(PageMargins m, String qualifier) {
        if (pageMargins == null) {
            pageMargins = new HashMap<String, PageMargins>();
        }
        pageMargins.put(qualifier, m);
    }

    /**
     * Clears this instance's decoded images only; the shared cache is left as it is.
     */
    public void cleanInlineResources() {
        if (inlineImages != null) {
            inlineImages.clear();
        }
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

    public void setProxy(String p) {
        proxy = p;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * Stops the pool's threads if finalization runs for an unreferenced instance.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        shutdownThreadPool();
    }
}
