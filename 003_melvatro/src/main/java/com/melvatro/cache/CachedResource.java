/*
 * Holds the bytes of one resource found at a location and gets them through the cache's resource
 * providers. It keeps the bytes either in memory or in a temporary file, so later reads come from
 * the file instead of the provider. Loading happens in load(), either on demand from getData,
 * isMissing or ensureLoaded, or in run() when the constructor marks the item pending. While
 * pending is true, most accessors block in awaitPending until run() clears it in its finally
 * block. The provider that returned data is remembered and reused on later loads, and a redirect
 * thrown by a provider restarts provider selection at the new location.
 */
package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.EncodingNames;
import com.melvatro.util.AbstractStyle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *
 * The class wraps data loaded by resource providers and allows caching of the resource. <br>
 * Loaded data can be stored in a temporary file and read back from it when the resource is requested again.
 */
public class CachedResource extends AbstractStyle implements Runnable {
    /**
     * Limits redirects followed during the provider scan in load(); it is counted down only there,
     * not when the remembered provider redirects.
     */
    public static final int MAX_REDIRECTS = 5;
    /**
     * Prefix of every temp file written here; deleteTempFile deletes only files whose path
     * contains it.
     */
    private static final String TEMP_PREFIX = "pdtmp";
    public String location;
    public FileCache cache;
    /**
     * Taken from the provider's dontCache(); when true, getData and run drop the in-memory bytes
     * instead of moving them to a temp file, and deleteTempFile keeps localFile.
     */
    private boolean noCache;
    /**
     * Set by the first load(); isMissing uses it so it triggers a load only once.
     */
    private boolean attempted;
    /**
     * Once set by load() it is never reset, so load, getData and isAvailable return at once on
     * later calls.
     */
    private boolean notFound;
    /**
     * In-memory copy of the content; null before loading, after it was moved to localFile, or
     * after it was dropped for noCache.
     */
    private byte[] data;
    protected String mime;
    protected String encoding;
    protected boolean directory;
    private long timestamp;
    private long expiresAt;
    private long lastAccess;
    /**
     * Byte count of the byte order mark found by detectEncoding; stays 0 when none was found.
     */
    private int bomLength;
    /**
     * Either a temp file from writeTempFile or a file reported by the provider; while set, load()
     * reads it instead of asking providers.
     */
    private File localFile;
    /**
     * Provider that last returned bytes; later loads call it directly and skip the scan.
     */
    private ResourceProvider cachedProvider;
    private String redirectTarget;
    /**
     * True only after setData, so callers can tell supplied content from loaded content.
     */
    private boolean dataSet;
    /**
     * Volatile so the polling loop in awaitPending sees the write made by the thread that runs
     * run().
     */
    private volatile boolean pending;

    /**
     * For subclasses; location and cache stay null here.
     */
    protected CachedResource(short level, String prefix) {
        super(level, prefix);
    }

    public CachedResource(String location, FileCache cache, boolean async) {
        super(cache.getLogLevel(), "CACHED ITEM");
        // The trimmed value is what providers receive and what the temp file extension is taken
        // from.
        location = location.trim();
        this.location = location;
        this.cache = cache;

        // Marked pending only when the cache has an async loader and the caller asked for it;
        // otherwise loading happens lazily on the calling thread.
        if (cache.asyncLoader != null && async) {
            pending = true;
            log(128, "enqueue: " + location);
        }
    }

    public String toString() {
        return location;
    }

    /**
     * Wait the data completed by the background thread.
     */
    public void awaitPending() {
        try {
            // Backs off 1, 2, 4 … 64 ms, then polls every 100 ms; an interrupt ends the wait while
            // pending may still be true.
            for (int sleep = 1; pending; sleep = Math.min(sleep * 2, 100)) {
                Thread.sleep(sleep);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * sets an array of bytes as data for resource
     */
    public void setData(byte[] data) {
        awaitPending();
        localFile = null; // make the next call to getData() work not as "get from cache"
        this.data = data;
        writeTempFile();
        dataSet = true;
    }

    /**
     * Ensures that data are loaded for resource and stored in a temporary file
     * @throws ForcedTerminationException
     */
    public void ensureLoaded() throws ForcedTerminationException {
        awaitPending();
        // Loads only when neither copy exists; writeTempFile then persists bytes held only in
        // memory.
        if ((localFile == null) && (data == null)) {
            load();
        }
        writeTempFile();
    }

    /**
     * @return always null
     */
    public BufferedInputStream getStream() {
        return null;
    }

    /**
     * With nothing held, it triggers a load through getData(false) and reports true if bytes came
     * back or the provider reported only a local file.
     */
    public boolean isAvailable() throws ForcedTerminationException {
        if (notFound) {
            return false;
        }
        if (data == null && localFile == null) {
            byte[] b = getData(false);
            if (notFound) {
                return false;
            } else {
                return (b != null || localFile != null);
            }
        } else {
            return true;
        }
    }

    public String describe() {
        if (location == null) {
            return "NULL";
        } else if (location.startsWith("data:")) {
            // Pads with 25 spaces before cutting to 25 characters, so a short data: URI does not
            // overflow substring; longer ones keep their first 25 characters plus "...".
            return (location + "                         ").substring(0, 25) + "...";
        } else {
            return location;
        }
    }

    public byte[] loadData() throws ForcedTerminationException {
        return getData(false);
    }

    /**
     * Gets a content of resource.
     * @param toFile The boolean value shows, whether the file should be cached locally.
     * @return array of bytes, refers to resource.
     * @throws ForcedTerminationException if the parent conversion is forced to stop
     */
    public byte[] getData(boolean toFile) throws ForcedTerminationException {
        awaitPending();
        if (notFound) {
            return null;
        }

        // Reloads when no bytes are in memory, which includes bytes moved to a temp file that
        // load() then reads back, or when expiry has passed.
        if (data == null || isExpired()) {
            load();
        }
        byte[] result = data;
        // For noCache the bytes are returned but not kept; with disk caching or toFile they go to
        // a temp file and memory is freed.
        if (noCache) {
            data = null;
        } else if (cache.useDiskCache || toFile) {
            writeTempFile();
            data = null;
        }
        return result;
    }

    public String getMime() {
        awaitPending();
        return mime;
    }

    public String getEncoding() {
        awaitPending();
        if (encoding == null) {
            return null;
        }
        // The raw value is kept and normalized on each call.
        return EncodingNames.normalize(encoding);
    }

    public boolean isMissing() throws ForcedTerminationException {
        awaitPending();
        if (!attempted) {
            load();
        }
        return notFound;
    }

    public boolean isCached() {
        awaitPending();
        // && binds tighter than ||, so in-memory data counts as cached even when noCache is set,
        // while a local file counts only without noCache.
        return (data != null || localFile != null && !noCache);
    }

    public boolean isDirectory() {
        awaitPending();
        if (directory) {
            return true;
        }
        if (localFile != null) {
            return localFile.isDirectory();
        }
        return false;
    }

    public boolean isExpired() {
        awaitPending();
        // expiresAt of 0 or less means the resource never expires.
        if (expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
            return true;
        }
        return false;
    }

    /**
     * removes tempfile
     */
    public void deleteTempFile() {
        awaitPending();
        if (localFile != null && !noCache) {
            // A local file supplied by a provider has no temp prefix in its path, so it is logged
            // and kept rather than deleted.
            if (localFile.getAbsolutePath().indexOf(TEMP_PREFIX) < 0) {
                log(16, "attempt to remove non TMP file: " + localFile.getAbsolutePath());
            } else {
                log(128, "remove file: " + localFile.getAbsolutePath());
                localFile.delete();
                localFile = null;
            }
        }
    }

    public File getLocalFile() {
        awaitPending();
        return localFile;
    }

    protected void writeTempFile() {
        if (localFile == null) {
            if (data != null) {
                File f;
                try {
                    int dot = location.lastIndexOf('.');
                    String ext = dot >= 0 ? location.substring(dot) : null;
                    if (ext != null) {
                        ext = ext.toLowerCase();
                        if (!".ttf".equals(ext) && !".otf".equals(ext) && !ext.startsWith(".ttc_")
                                && !ext.startsWith(".woff")) {
                            ext = ".dat";
                        }
                    } else {
                        ext = ".dat";
                    }

                    f = File.createTempFile(TEMP_PREFIX, ext);
                    // Leftover temp files are removed when the JVM exits if deleteTempFile is
                    // never called.
                    f.deleteOnExit();
                    log(128, "write: " + location + " -> " + f.getAbsolutePath());

                    FileOutputStream out = new FileOutputStream(f);
                    out.write(data);
                    out.close();
                    // Assigned only after a full write, so a failed write leaves localFile null
                    // and the bytes in memory.
                    localFile = f;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Background counterpart of getData(false): loads, then applies the same memory policy; the
     * finally block releases waiters even after termination or an unchecked exception.
     */
    public void run() {
        try {
            load();
            log(128, "async load completed: " + location);
            if (noCache) {
                data = null;
            } else if (cache.useDiskCache) {
                writeTempFile();
                data = null;
            }
        } catch (ForcedTerminationException e) {
            // the conversion was forcibly terminated
        } finally {
            pending = false;
        }
    }

    protected void load() throws ForcedTerminationException {
        if (notFound) {
            return;
        }
        attempted = true;

        String loc = location;
        // A ".ttc_N" suffix picks one font of a collection; providers get the whole file, e.g.
        // "x/fonts.ttc_2" becomes "x/fonts.ttc", while location keeps the suffix for the temp file
        // extension.
        if (loc != null && loc.indexOf(".ttc_") > 0) {
            loc = loc.substring(0, loc.lastIndexOf('_'));
        }

        // With a local file present, providers are skipped and the file is read back.
        if (localFile == null) {
            int redirectsLeft = MAX_REDIRECTS;
            // Repeats only through continue after a redirect; every other path leaves at the final
            // break.
            while (true) {
                if (cachedProvider == null) {
                    boolean redirected = false;
                    boolean capable = false;
                    // Providers are tried in array order, and the first that yields bytes or a
                    // local file ends the scan.
                    for (int i = 0; i < cache.providers.length; i++) {
                        ResourceProvider provider = cache.providers[i];
                        log(256, "try resource provider: " + (provider == null ? null : provider.getClass().getName()));
                        try {
                            if (provider != null && provider.canLoad(loc, cache)) {
                                log(128, "capable provider: " + provider.getClass().getName());
                                capable = true;
                                // A NoClassDefFoundError ends the whole scan; other failures of
                                // newInstance fall to the outer catch and the next provider is
                                // tried.
                                if (pending) {
                                    try {
                                        provider = provider.getClass().newInstance(); // clone instance to avoid multifetch on same instance
                                    } catch (java.lang.NoClassDefFoundError e) {
                                        log(8, "cannot instantiate " + provider.getClass().getName());
                                        break;
                                    }
                                }
                                try {
                                    data = provider.getResourceAsBytes(loc, cache);
                                    // Records the provider's source even without a redirect, so
                                    // getRedirectTarget reflects where the bytes came from.
                                    redirectTarget = provider.source == null ? null : provider.source.toString();
                                    if (data != null) {
                                        mime = provider.getMime();
                                        noCache = provider.dontCache();
                                        localFile = provider.localFile();
                                        encoding = provider.getEncoding();
                                        cachedProvider = provider;
                                        // A byte order mark overrides the encoding the provider
                                        // reported.
                                        String detectedEncoding = detectEncoding();
                                        if (detectedEncoding != null) {
                                            encoding = detectedEncoding;
                                        }
                                        break;
                                    } else {
                                        // No bytes but a local file (for example a directory)
                                        // still counts as found; otherwise the scan moves on.
                                        localFile = provider.localFile();
                                        directory = provider.isDirectory();
                                        if (localFile != null) {
                                            break;
                                        }
                                    }
                                } catch (RedirectException e) {
                                    loc = e.location;
                                    cachedProvider = null;
                                    log(128, "Redirect: " + e.location);
                                    // Post-decrement from 5 lets five redirects through; on the
                                    // sixth, redirected stays false, the loop ends, and the
                                    // resource is marked not found if nothing was loaded.
                                    if (redirectsLeft-- > 0) {
                                        redirectTarget = e.location;
                                        redirected = true;
                                    }
                                    break;
                                } catch (ForcedTerminationException e) {
                                    throw e;
                                } catch (Exception e) {
                                    // Before moving to the next provider, it stops the load if the
                                    // conversion was terminated and clears the failed provider's
                                    // connection.
                                    cache.testTermination(); // throws if the conversion has been terminated
                                    provider.connection = null;
                                    log(128, e.getMessage());
                                    if (this.logLevel >= 256) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (ForcedTerminationException e) {
                            throw e;
                        } catch (Exception e2) {
                            log(128, e2.getMessage());
                            if (this.logLevel >= 256) {
                                e2.printStackTrace();
                            }
                        }
                    }
                    if (redirected) {
                        continue;
                    }
                    if (!capable) {
                        log(128, "no capable resource provider found to load " + loc);
                    }
                } else {
                    // Reuses the remembered provider; a redirect here drops it and continues into
                    // a fresh scan without using up the redirect count.
                    try {
                        log(512, "use resource provider: " + (cachedProvider == null ? null : cachedProvider.getClass().getName()));
                        data = cachedProvider.getResourceAsBytes(loc, cache);
                        if (data != null) {
                            mime = cachedProvider.getMime();
                            encoding = cachedProvider.getEncoding();
                            noCache = cachedProvider.dontCache();
                            String detectedEncoding = detectEncoding();
                            if (detectedEncoding != null) {
                                encoding = detectedEncoding;
                            }
                        }
                        // localFile and directory are refreshed even when no bytes came back.
                        localFile = cachedProvider.localFile();
                        directory = cachedProvider.isDirectory();
                    } catch (RedirectException e) {
                        // follow the redirect with a newly chosen provider
                        loc = e.location;
                        cachedProvider = null;
                        redirectTarget = e.location;
                        log(128, "Redirect: " + e.location);
                        continue;
                    } catch (IOException e3) {
                        log(128, e3.getMessage());
                        if (this.logLevel >= 256) {
                            e3.printStackTrace();
                        }
                    }
                }
                break;
            }
            // notFound is permanent, so this resource is never fetched again.
            if (data == null && localFile == null) {
                log(8, "" + loc + " not found / not readable");
                notFound = true; // signals that the resource does not exist or cannot be read
            }
        } else {
            // Reads the file in 2 KB chunks until read returns -1, restoring the bytes that
            // getData or run moved to disk.
            log(128, "read:  " + loc + " <- " + localFile.getAbsolutePath());
            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                byte[] buff = new byte[2048];
                FileInputStream in = new FileInputStream(localFile);
                int l;
                do {
                    l = in.read(buff, 0, buff.length);
                    if (l > 0) {
                        bao.write(buff, 0, l);
                    }
                } while (l > -1);
                bao.close();
                in.close();
                data = bao.toByteArray();
            } catch (IOException e) {
                // On failure data stays as it was, and the failure is logged only at level 256 or
                // higher.
                if (this.logLevel >= 256) {
                    log(256, "CACHE cannot restore file: " + localFile.getAbsolutePath());
                }
            }
        }
    }

    public int getBomLength() {
        awaitPending();
        return bomLength;
    }

    /**
     *
     * Detects, if the data has the header of UNICODE encoding type
     * 
     * @return String representation of the Unicode encoding type
     */
    private String detectEncoding() {

        // Checks run shortest first and return on the first match, e.g. EF BB BF 3C gives "UTF8"
        // with bomLength 3; with no match bomLength keeps its value.
        if (data.length < 2) {
            return null;
        } else {
            if ((data[0] & 0xFF) == 0xfe && (data[1] & 0xFF) == 0xff) {
                bomLength = 2;
                return "UnicodeBig";
            } else if ((data[0] & 0xFF) == 0xff && (data[1] & 0xFF) == 0xfe) {
                bomLength = 2;
                return "UnicodeLittle";
            }
        }

        if (data.length < 3) {
            return null;
        } else {
            if ((data[0] & 0xFF) == 0xef && (data[1] & 0xFF) == 0xbb && (data[2] & 0xFF) == 0xbf) {
                bomLength = 3;
                return "UTF8";
            }
        }

        if (data.length < 4) {
            return null;
        } else {
            if ((data[0] & 0xFF) == 0x00 && (data[1] & 0xFF) == 0x00 && (data[2] & 0xFF) == 0xfe
                    && (data[3] & 0xFF) == 0xff) {
                bomLength = 4;
                return "UTF-32BE";
            } else if ((data[0] & 0xFF) == 0xff && (data[1] & 0xFF) == 0xfe && (data[2] & 0xFF) == 0x00
                    && (data[3] & 0xFF) == 0x00) {
                bomLength = 4;
                return "UTF-32LE";
            }
        }

        return null;
    }

    public boolean isDataSet() {
        awaitPending();
        return dataSet;
    }

    /**
     * Holds the last redirect location or provider source seen by load(), or null.
     */
    public String getRedirectTarget() {
        awaitPending();
        return redirectTarget;
    }

}
