/*
 * Resolves resource paths against a base URL and returns CachedItem objects, which are kept in one
 * process-wide map of soft references shared by all instances. The constructor reads settings from
 * system properties and from the given Properties. It then loads any caller-named ResourceProvider
 * classes, followed by the built-in ones from this class's package. getItem checks a path against
 * the optional allowed-location list, reuses a live cached item or creates one, and may hand the
 * new item to the thread pool. getImage builds on getItem with a per-instance image map. Page
 * sizes and margins found in CSS are collected by the add methods and handed off, and reset, by
 * the matching getters.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.util.Loggable;
import com.melvatro.util.Platform;
import com.melvatro.util.SizeBoundedCache;
import com.melvatro.util.UrlUtils;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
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

public class FileCache extends Loggable {

	public static final String SOCKET_TIMEOUT_PROPERTY = "melvatro.socket.timeout";
	public static final String FAKE_BROWSER_PROPERTY 			= "melvatro.fake.browser";
	public static final String CACHE_ENABLE_PROPERTY 			= "melvatro.cache.enable";
	public static final String SESSIONID_APPEND_PROPERTY 		= "melvatro.sessionid.append";
	public static final String PROXY_PROPERTY 					= "melvatro.http.proxy";
	public static final String EXTRA_RESOURCE_LOADERS_PROPERTY 	= "melvatro.extra.resource.loaders";
	public static final String BASIC_AUTHENTICATION_PROPERTY 	= "melvatro.basic.authentication";
	public static final String SESSIONID_VARNAME_PROPERTY 		= "melvatro.sessionid.varname";

	public static final String ALLOWED_RESOURCE_LOCATION_PROPERTY = "melvatro.allowed.resource.location";
	public static final String CACHE_IMAGES_IN_TMP_DIR_PROPERTY = "melvatro.cache.images.in.tmp.dir";
	public static final String ENABLE_HTTP_ERRORS_PROPERTY 	= "melvatro.enable.http.errors";

	public static final String DEFAULT_ENCODING_NAME = "ISO8859_1";

	/**
	 * Static, so every FileCache shares it. It is created lazily by the first getItem call, using
	 * that instance's cacheSize and cacheVolume. Values are SoftReferences, so the garbage
	 * collector may clear an item, and getItem then treats the entry as a miss.
	 */
	public static Map<String, SoftReference> resourceCache;
	/**
	 * Backing map of resourceCache, reached directly for setVolume and setMaxSize while holding
	 * the lock on resourceCache.
	 */
	private static SizeBoundedCache sizeBoundedCache;
	protected final MELVATRO melvatro;
	
	/**
	 * Per-instance map keyed by the unresolved path. It is created on the first getImage call and
	 * emptied by cleanInlineResources.
	 */
	private Map<String, CachedImage> imageCache;

	public Map<String, CustomTag> tagHandlers;


	/**
	 * Stays null until the first addPageFormatFromCSS call. getPageFormatsFromCSS returns it and
	 * resets it to null.
	 */
	private HashMap<String, PageSize> pageFormatsFromCSS;

	private HashMap<String, PageMargins> pageMarginsFromCSS;
	/**
	 * cacheSize and cacheVolume are defaults, overridden by melvatro.max.cache.size and
	 * melvatro.max.cache.volume. A volume of -1 disables volume accounting.
	 */
	private int cacheSize = 1024;
	private int cacheVolume = -1;
	
	public Properties properties;
	public CookieManager cookieManager;
	public String base;
	public HttpServletRequest request;
	public HttpServletResponse response;
	public String sessionId;
	public String sessionIdVarName = "jsessionid";
	public boolean appendSessionId = true;
	public boolean ignoreHttpErrors;
	
	private String allowedResourceLocation;
	public boolean strictMode;
	public String basicAuthentication;
	public String proxy;
	public boolean fakeBrowser;
	public boolean freeRam; // cache images in the temp dir
	public String encoding = DEFAULT_ENCODING_NAME;
	public int socketTimeout = -1;
	
	/**
	 * When true, getItem drops any existing entry for the key and never stores new items, so every
	 * call builds a fresh CachedItem.
	 */
	private boolean cacheDisabled;
	
	/**
	 * Simple class names looked up in this class's package, in this order, after any
	 * caller-supplied loaders. The entry starting with "Ssl" gets a JVM-dependent suffix before
	 * lookup.
	 */
	private String[] resourceLoaderNames = new String[] {
			"EmbeddedResourceProvider" ,
			"WebResourceProvider",
			"ClassResourceProvider",
			"DispatchedResourceProvider",
			"ServletResourceProvider",
			"SslResourceProvider",
			"FileResourceProvider"
	};
	/**
	 * Sized for all caller and built-in loaders. Caller loaders fill the leading slots, and a
	 * built-in whose class cannot be found leaves its slot null.
	 */
	public ResourceProvider[] resourceProviders;

    /**
     * Null unless melvatro.stylesheets.to.omit is set. ignoreCSS returns false straight away on
     * null.
     */
    private ArrayList cssOmitPatterns;
    /**
     * Null means getItem never submits items for background work.
     */
    ExecutorService threadPool;

    public FileCache(MELVATRO melvatro, String base, List<String> loaderNames, Properties properties, short logLevel) {
		this(melvatro, base, loaderNames, properties, 0, logLevel);
	}

    public FileCache(MELVATRO melvatro, String base, List<String> loaderNames, Properties properties, int numOfThreads, short logLevel) {
		super(logLevel, "FILE CACHE");
		this.base = base;
		this.properties = properties;
		this.melvatro = melvatro;
        // 4 gives a fixed pool of four threads, -1 gives a cached pool, and 0 or 1 creates no pool
        // at all.
        if(numOfThreads > 1) {
            this.threadPool = Executors.newFixedThreadPool(numOfThreads);
        } else if (numOfThreads < 0) {
            this.threadPool = Executors.newCachedThreadPool();
        }

        ArrayList loaderClasses = new ArrayList();
		try {
			// System properties are read first. If a read throws, the outer catch leaves the
			// remaining defaults as they are.
			sessionIdVarName = System.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
			if ("false".equalsIgnoreCase(System.getProperty(SESSIONID_APPEND_PROPERTY, "true"))) {
				appendSessionId = false;
			}
			if ("true".equalsIgnoreCase(System.getProperty(CACHE_IMAGES_IN_TMP_DIR_PROPERTY, "false"))) {
				freeRam = true;
			}
			try {
				// A non-numeric value keeps the previous cacheSize and skips the log line. An
				// absent property re-parses the default and still logs.
				cacheSize = Integer.parseInt(System.getProperty("melvatro.max.cache.size", "" + cacheSize));
				log((short) 128, "Overridden image cache size: " + cacheSize);
			} catch (NumberFormatException nfe) {
			}
			try {
				cacheVolume = Integer.parseInt(System.getProperty("melvatro.max.cache.volume", "" + cacheVolume));
				log((short) 128, "Overridden image cache volume: " + cacheVolume);
			} catch (NumberFormatException nfe) {
			}
		} catch (Throwable ee) {
		}
		
		if (properties != null) {
			// Read after the system properties, so these values override them for size, volume and
			// session variable name. The boolean flags here can only switch appendSessionId off
			// and freeRam on, never back.
			allowedResourceLocation = properties.getProperty(ALLOWED_RESOURCE_LOCATION_PROPERTY);
			try {
				cacheSize = Integer.parseInt(properties.getProperty("melvatro.max.cache.size", "" + cacheSize));
				log((short) 128, "Overridden image cache size: " + cacheSize);
			} catch (NumberFormatException nfe) {
			}
			try {
				cacheVolume = Integer.parseInt(properties.getProperty("melvatro.max.cache.volume", "" + cacheVolume));
				log((short) 128, "Overridden image cache volume: " + cacheVolume);
			} catch (NumberFormatException nfe) {
			}
			sessionIdVarName = properties.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
			if ("false".equalsIgnoreCase(properties.getProperty(SESSIONID_APPEND_PROPERTY, "true"))) {
				appendSessionId = false;
			}
			if ("true".equalsIgnoreCase(properties.getProperty(CACHE_IMAGES_IN_TMP_DIR_PROPERTY, "false"))) {
				freeRam = true;
			}


		    // "print.css;legacy" yields two patterns. StringTokenizer skips empty tokens, so ";;"
		    // adds nothing.
		    String stylesheets2omit = properties.getProperty("melvatro.stylesheets.to.omit", null);
            if(stylesheets2omit != null) {
                StringTokenizer tokenizer = new StringTokenizer(stylesheets2omit, ";");
                while (tokenizer.hasMoreTokens()) {
                    String cssOmitPattern = tokenizer.nextToken();
                    if(cssOmitPatterns == null) {
                        cssOmitPatterns = new ArrayList();
                    }
                    cssOmitPatterns.add(cssOmitPattern);
                }
            }

			if ("true".equalsIgnoreCase(properties.getProperty(FAKE_BROWSER_PROPERTY, "false"))) {
				fakeBrowser = true;
			}
			if ("false".equalsIgnoreCase(properties.getProperty(CACHE_ENABLE_PROPERTY, "true"))) {
				cacheDisabled = true;
			}
            // On a restricted platform the Properties timeout is ignored. This parse is not
            // guarded, so a non-numeric value propagates out of the constructor.
            if(!Platform.isRestricted()) {
				socketTimeout = Integer.parseInt(properties.getProperty(SOCKET_TIMEOUT_PROPERTY, "-1"));
			}
		}
        try {
			// Read last, so the system property wins over the Properties value. Its default is
			// whatever socketTimeout holds at this point.
			socketTimeout = Integer.parseInt(System.getProperty(SOCKET_TIMEOUT_PROPERTY, "" + socketTimeout));
		} catch (Throwable ee) {
		}
		// Each name is tried with Class.forName, then the thread's context class loader, then this
		// class's loader. A name found by none of them is dropped silently.
		for (int i = 0; loaderNames != null && i < loaderNames.size(); i++) {
			String loaderName = loaderNames.get(i);
			Class loaderClass = null;
			try {
				loaderClass = Class.forName(loaderName);
			} catch (ClassNotFoundException e) {
				try {
					loaderClass = Thread.currentThread().getContextClassLoader().loadClass(loaderName);
				} catch (ClassNotFoundException e1) {
					try {
						loaderClass = FileCache.class.getClassLoader().loadClass(loaderName);
					} catch (ClassNotFoundException e2) {
					}
				}
			}
			if (loaderClass != null) {
				loaderClasses.add(loaderClass);
			}
		}

		int cntr = 0;
		resourceProviders = new ResourceProvider[loaderClasses.size() + resourceLoaderNames.length];
		// Taken from the runtime class, so a subclass in another package looks up built-in loaders
		// in its own package.
		String basePackage = this.getClass().getPackage().getName();
		try {
			for (int i = 0; i < loaderClasses.size(); i++) {
				Class loader = (Class) loaderClasses.get(i);
				resourceProviders[cntr++] = (ResourceProvider) loader.newInstance();
			}
			for (int i = 0; i < resourceLoaderNames.length; i++) {
				String loaderName = resourceLoaderNames[i];
				// On a legacy JVM "SslResourceProvider" becomes "SslResourceProvider13", otherwise
				// "SslResourceProvider14".
				if (loaderName.startsWith("Ssl")) {
					loaderName += Platform.isLegacyJvm() ? "13" : "14";
				}
				try {
					Class loader = Class.forName(basePackage + "." + loaderName);
					resourceProviders[cntr++] = (ResourceProvider) loader.newInstance();
				} catch (
						NoClassDefFoundError ign) { // if servlet-api.jar is not in the classpath, instantiation of servlet providers fails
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
			// Any other exception, for example from instantiating a caller loader, stops the
			// remaining provider setup. Providers created before it stay in the array.
			log((short) 4, "cannot initialize MELVATRO resources (loaders)");
			e.printStackTrace(System.err);
		}
	}

    /**
     * True only for a pool made with numOfThreads above 1 or below 0 that has not been shut down.
     */
    public boolean supportsAsync() {
        return this.threadPool != null;
    }

    public void shutdownThreadPool() {
        if(this.threadPool != null) {
            // shutdownNow interrupts running fetches. Nulling the field makes later getItem calls
            // stop submitting items.
            this.threadPool.shutdownNow();
            this.threadPool = null;
        }
    }

    public void log(short logType, String msg) {
        super.log(logType, msg);
    }

    public FileCache(MELVATRO melvatro, String base, List<String> loaderNames, String sessionId, 
			Properties properties, int numOfThreads, short logLevel) {
		this(melvatro, base, loaderNames, properties, numOfThreads, logLevel);
		this.sessionId = sessionId;
	}

	public FileCache(MELVATRO melvatro, String base, List<String> loaderNames, Object request, Object response, 
			Properties properties, int numOfThreads, short logLevel) {
		this(melvatro, base, loaderNames, properties, numOfThreads, logLevel);
		// Passed as Object and cast here, so a non-servlet object throws ClassCastException, while
		// null is accepted.
		this.request = (HttpServletRequest) request;
		this.response = (HttpServletResponse) response;
	}

	public void testTermination() throws ForcedTerminationException {
		// Without a MELVATRO instance this check does nothing.
		if (melvatro != null) {
			melvatro.testTermination();
		}
	}
	
	public void setBase(String base) {
		this.base = base;
	}

	public void addResourceLoaders(String[] resourceLoaderNames) {
		this.resourceLoaderNames = resourceLoaderNames;
	}


	public void setLogLevel(short logLevel) {
		this.logLevel = logLevel;
	}

	public short getLogLevel() {
		return logLevel;
	}

	public CookieManager getCookieManager() {
		if (cookieManager == null) {
			cookieManager = new CookieManager();
		}
		return cookieManager;
	}

	public void setCookieManager(CookieManager manager) {
		cookieManager = manager;
	}

	public byte[] getBytes(String path, boolean force) throws
			ForcedTerminationException {
		// The force flag reaches fetchBytes only. getItem still reuses the cached entry for this
		// path.
		CachedItem cachedItem = getItem(path);
		if (cachedItem == null) {
			return null;
		}
		return cachedItem.fetchBytes(force);
	}

	public String getEncoding(String path) {
		CachedItem cachedItem = getItem(path);
		if (cachedItem == null) {
			return null;
		}
		return cachedItem.getEncoding();
	}

	public CustomTag getTagHandler(String tagName) {
		// tagHandlers is not assigned in this class, so it must be set before this is called.
		return (CustomTag) tagHandlers.get(tagName);
	}

	public CachedItem getItem(String path) {
		return getItem(path, false);
	}

	/**
	 * Returns null when the path is rejected by the allowed-location check. Data and java: paths
	 * skip that check.
	 */
	public CachedItem getItem(String path, boolean force) {
		// check if the path is allowed:
		if (!path.startsWith("data:") && allowedResourceLocation!=null && !path.startsWith("java:")) {
			// <-- skip Data URI Scheme that is a kind of "internal resource" 
			// resolve
			String url = UrlUtils.normalize(resolveUrl(base, path), false);
			// Tested on the raw path, so "img/../a.png" is rejected even when it would resolve
			// inside an allowed location.
			if(path.indexOf("..")>=0) {
				log((short) 128, "Loading of '" + path + "' is rejected. "
					+ "'..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");
				return null;
			}
			boolean allowed = false;
			// The setting is a comma-separated list, and a single match is enough to allow the
			// path.
			String[] locs = allowedResourceLocation.split(",");
			for (String loc : locs) {
				loc = loc.trim();
				// An absolute Unix path or a drive-letter path becomes a file URL, so "/srv/res"
				// matches as "file:/srv/res". Matching is a case-insensitive prefix test against
				// the resolved URL that must end at a path boundary.
				if (loc.startsWith("/") || (loc.length() > 1 && loc.charAt(1) == ':')) { // Unix or Windows notation
					loc = "file:" + loc;
				}
				// Example: loc "/srv/res" becomes "file:/srv/res". "file:/srv/res/a.png" is
				// allowed because the next character is '/', while "file:/srv/resources/a.png" is
				// rejected because the next character is 'o'.
				String lowUrl = url.toLowerCase();
				String lowLoc = loc.toLowerCase();
				if (lowUrl.startsWith(lowLoc) && (lowUrl.length() == lowLoc.length() || lowLoc.endsWith("/")
						|| lowLoc.endsWith("\\") || "/\\?#".indexOf(lowUrl.charAt(lowLoc.length())) >= 0)) {
					allowed = true;
					break;
				}
			}
			if (!allowed) {
				log((short) 128, "Loading of '" + path + "' is rejected. '" + url + "' "
					+ "is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" + allowedResourceLocation + "'");
				return null;
			}
		}
		// Built once with this instance's limits. Later instances change it only through
		// setCacheSize.
		if (resourceCache == null) {
			sizeBoundedCache = new SizeBoundedCache(cacheSize, cacheVolume) {
				@Override
				protected void purge(Object oldkey, Object oldval) {
					// Deletes the evicted item's temp file and subtracts its length when volume
					// accounting is on. A cleared soft reference skips both.
					FileCache.this.log((short) 128, "purge: " + oldkey + ", " + oldval.getClass().getSimpleName());
					CachedItem cachedItem = (CachedItem) ((SoftReference) oldval).get();
					if (cachedItem != null) {
						cachedItem.deleteTempFile();
						if(maxVolume != -1) {
							currentVolume -= cachedItem.getLength();
						}
					}
				}

				@Override
				public Object put(Object key, Object value) {
					// The loop runs at most 24 times, even when nothing is removed because the key
					// is already present.
					int safeLimit = 24;
					// evict entries while the volume limit is exceeded, at most 24 attempts
					while (maxVolume > 0 && currentVolume > maxVolume && (safeLimit-->0)) {
						if(!containsKey(key)) {
                            removeEldest();
                        }
					}
					return super.put(key, value);
				}
			};
			resourceCache = Collections.synchronizedMap(sizeBoundedCache);
		}
		if (cookieManager == null) {
			cookieManager = new CookieManager();
		}

        String uriStr = this.base == null? "" : this.base;
		uriStr += "#" + (path.length() > 280? "" + (long)path.hashCode() : path);

		synchronized (resourceCache) {
			// Volume is re-summed from live items on each call, so items whose soft references
			// were cleared no longer count.
			if(cacheVolume >= 0) {
				long volume = 0;
				Object[] keys = resourceCache.keySet().toArray();
				for(int i=0; i < keys.length; i++) {
					String key = (String) keys[i];
					SoftReference cacheRef = resourceCache.get(key);
					CachedItem cachedItem = (CachedItem) cacheRef.get();
					if(cachedItem != null) {
						volume +=  cachedItem.getLength();
					}
				}
				sizeBoundedCache.setVolume(volume);
			}
			SoftReference cachedRef = (SoftReference) resourceCache.get(uriStr);
			// force or cacheDisabled discards the existing entry, so a new item is created below.
			if (cachedRef != null && (force || cacheDisabled)) {
				resourceCache.remove(uriStr);
				cachedRef = null;
			}
			if (cachedRef != null) {
				log((short) 128, "got from cache: " + uriStr);
				CachedItem cachedItem = (CachedItem) cachedRef.get();
				// A cleared soft reference falls through and is replaced by a new item under the
				// same key.
				if (cachedItem != null) {
					return cachedItem;
				}
			}
			// Only the item gets the resolved path; the cache key keeps the raw one.
			path = resolveUrl(base, path);
			log((short) 128, "first time read: " + uriStr + " from " + path);

            boolean isBinaryResource = isBinaryResource(path);
			// Binary resources get false as the third argument and are never sent to the thread
			// pool.
			CachedItem cachedItem = new CachedItem(path, this, !isBinaryResource);
			SoftReference reference = new SoftReference(cachedItem);

			// Forced or uncached items are returned without being stored, so the next call builds
			// another one.
			if(!force && !cacheDisabled) {
				resourceCache.put(uriStr, reference);
			}
            if(threadPool != null && !isBinaryResource) {
                // The item is returned at once and may still be running on the pool.
                threadPool.execute(cachedItem);
            }

			return cachedItem;
		}
	}

	/**
	 * Matches by suffix after trimming and lowercasing, so "Fonts/A.WOFF2 " counts as binary. A
	 * trailing "/" and any ".ttc_" in the path also count.
	 */
	private boolean isBinaryResource(String path) {
		String lowercasePath = path.trim().toLowerCase();
		return lowercasePath.endsWith("/")
				|| lowercasePath.endsWith(".lic")
				|| lowercasePath.endsWith(".ttf")
				|| lowercasePath.endsWith(".otf")
				|| lowercasePath.endsWith(".ttc")
				|| lowercasePath.contains(".ttc_")
				|| lowercasePath.endsWith(".woff")
				|| lowercasePath.endsWith(".woff2")
				|| lowercasePath.endsWith(".properties");
	}

    private String resolveUrl(String base, String path) {
		if (
				!path.startsWith("file:")
						&& !path.startsWith("http:")
						&& !path.startsWith("https:")
                        && !path.startsWith("data:") // data: URI scheme
						&& !path.startsWith("java:")
						&& !path.startsWith("//")
		) {
			if (path.startsWith("/") && new File(path).exists()) {
				return path;
			}
			try {
				URL testURL = new URL(base);
				return new URL(testURL, path).toURI().toString();
			} catch (Exception e) {
				log((short) 256, "cannot resolve relative URL: "
								+ "\"" + base + "\""
								+ " + "
								+ "\"" + path + "\"");
				return path;
			}
		} else {
			return path;
		}
	}

	public CachedImage getImage(String path) throws ForcedTerminationException {
		if ("none".equals(path)) {
			return null;
		}
		// On the first call the map is empty, so the lookup is skipped.
		if (imageCache == null) {
			imageCache = new HashMap<String, CachedImage>();
		} else {
			CachedImage cachedImage = (CachedImage) imageCache.get(path);
			if (cachedImage != null) {
				return cachedImage;
			}
		}
		CachedItem cachedItem = getItem(path);
		if (cachedItem == null || cachedItem.isMissing()) {
			return null;
		}
		try {
			CachedImage im = new CachedImage(cachedItem);
			// Invalid or unknown images are not stored, so each later call for the path retries
			// them.
			if (im.isInvalid() || im.getImageType() == CachedImage.ImageType.UNKNOWN) {
				return null;
			}
			imageCache.put(path, im);
			return im;
		} catch (IOException e) {
			return null;
		}
	}
	
	
	public CachedImage cacheImage(Image img, String synPath) {
		// The wrapped image is not added to imageCache.
		return new CachedImage(img, synPath);
	}

	public static void clearCache() {
		// Clears the map shared by all instances. resourceCache is null until the first getItem
		// call, so calling this earlier throws NullPointerException.
		resourceCache.clear();
	}

	public void setFreeRam(boolean aFreeRam) {
		this.freeRam = aFreeRam;
	}

	public int getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(int cacheSize) {
		// Also resizes the shared cache, which affects every instance.
		this.cacheSize = cacheSize;
		if (resourceCache != null) {
			synchronized(resourceCache) {
				sizeBoundedCache.setMaxSize(cacheSize);
			}
		}
	}
	
	public boolean ignoreCSS(String cssPath, short logPrio) {
		// A null or empty path counts as ignored. Otherwise the stylesheet is ignored when any
		// pattern appears anywhere in the path.
		if(cssPath == null || cssPath.length() == 0) {
			return true;
		}
		if(cssOmitPatterns == null) {
			return false;
		}
		for(Object patternObj : cssOmitPatterns) {
			String dontLoadCSSPattern = (String) patternObj;
			if(cssPath.indexOf(dontLoadCSSPattern) >= 0) {
				log((short) 256, "Stylesheet '" + cssPath + "' disabled by '" + dontLoadCSSPattern + "' CSS omit pattern.");
				return true;
			}
		}
		return false;
	}

	public HashMap<String, PageSize> getPageFormatsFromCSS() {
		// Hand-off: returns null when nothing was added since the last call.
		HashMap<String, PageSize> ans = pageFormatsFromCSS;
		pageFormatsFromCSS = null;
		return ans;
	}
	
	/**
	 * Adds a PageSize reference found in CSS stylesheet.
	 * @param pageSize - PageSize
	 * @param pageName - String, the page name
	 */
	public void addPageFormatFromCSS(PageSize pageSize, String pageName) {
		if (pageFormatsFromCSS == null) {
			pageFormatsFromCSS = new HashMap<String, PageSize>();
		}
		pageFormatsFromCSS.put(pageName, pageSize);
	}

	public HashMap<String, PageMargins> getPageMarginsFromCSS() {
		HashMap<String, PageMargins> ans = pageMarginsFromCSS;
		pageMarginsFromCSS = null;
		return ans;
	}

	/**
	 * Adds a PageMargins reference found in CSS stylesheet.
	 * @param pageMargins - PageMargins
	 * @param pageName - String, the page name
	 */
	public void addPageMarginsFromCSS(PageMargins pageMargins, String pageName) {
		if (pageMarginsFromCSS == null) {
			pageMarginsFromCSS = new HashMap<String, PageMargins>();
		}
		pageMarginsFromCSS.put(pageName, pageMargins);
	}
	
	public void cleanInlineResources() {
		// Empties only this instance's image map; the shared resourceCache keeps its entries.
		if (imageCache != null) {
			imageCache.clear();
		}
	}
	
	public String getBasicAuthentication() {
		return basicAuthentication;
	}

	public void setBasicAuthentication(String basicAuthString) {
		this.basicAuthentication = basicAuthString;
	}
	
	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxyString) {
		this.proxy = proxyString;
	}
	
	public void setSessionID(String sessionID) {
		this.sessionId = sessionID;
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
        // Shuts the pool down when this object is finalized.
        shutdownThreadPool();
	}

}
