/*
 * Holds one resource named by source. Its bytes come from a FileCache's resource providers and are
 * kept either in memory or in a local file. When the cache has a thread pool and async is
 * requested, the constructor marks the item as loading, and run() later loads it and clears the
 * volatile loading flag in a finally block. Most getters first call awaitLoaded, so they see the
 * finished state. load tries providers in order, follows redirects, remembers the provider that
 * worked, and sets a failed flag that no shown code resets. writeToTempFile moves font content to
 * disk so memory can be freed, and load reads that file back.
 */
package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.CharsetNames;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CacheItem extends Base implements Runnable {

    /**
     * Max. number of redirects. If we have more redirects,
     * we stop loading the resource and consider it a fatal error.
     */
    public static final int maxRedirects = 5;

    /**
     * Serves as the prefix for createTempFile and as the marker deleteLocalFile requires in a path
     * before it deletes the file.
     */
    private static final String TEMP_PREFIX = "pdtmp";

    /**
     * Name of the cache item, e.g. a URL or a path.
     */
    public String source;

    /**
     * Cache used for an asynchronous load.
     */
    public FileCache cache;

    /**
     * Set from the provider's dontCache, or when writeToTempFile reuses an existing file. While
     * true, getContent and run drop the in-memory bytes, and hasData and deleteLocalFile ignore
     * localFile.
     */
    private boolean noCache;
    /**
     * Set by load so that hasFailed triggers a load at most until one has been attempted.
     */
    private boolean loadAttempted;
    private boolean failed;
    private byte[] content;
    protected String mimeType;
    protected String encoding;
    protected boolean directory;
    /**
     * Values of zero or less mean the item never expires; otherwise it is compared with
     * System.currentTimeMillis().
     */
    private long expiresAt;
    /**
     * Byte length of the byte order mark found by detectEncoding (2, 3 or 4); stays 0 when none is
     * found.
     */
    private int bomLength;

    /**
     * Local file with the item's content.
     */
    private File localFile;

    /**
     * The last resource provider found capable to load this item (optimization).
     */
    private ResourceProvider provider;

    /**
     * Last redirect target, or the resolved URL reported by the provider that served the content.
     */
    private String redirectUrl;
    /**
     * Written by the thread running run() and polled by awaitLoaded on other threads, so it must
     * be volatile.
     */
    private volatile boolean loading;

    /**
     * For subclasses; leaves source and cache unset.
     */
    protected CacheItem(short logLevel, String sourceLabel) {
        super(logLevel, sourceLabel);
    }

    /**
     * Trims the source, so a null source throws NullPointerException. The cache is kept in the
     * field only for an async item, for run() to use; a synchronous item leaves it null, and
     * callers pass a cache to each method instead.
     */
    public CacheItem(String source, FileCache cache, boolean async) {
        super(cache.getLogLevel(), "CACHED ITEM");
        source = source.trim();
        this.source = source;
        if (cache.threadPool != null && async) {
            this.loading = true;
            this.cache = cache;
            log(128, "enqueue: " + source);
        }
    }

    @Override
    public String toString() {
        return source;
    }

    /**
     * Polls with a doubling sleep of 1, 2, 4 … 64 ms, then 100 ms per round, until loading is
     * false. An interrupt ends the wait at once.
     */
    public void awaitLoaded() {
        try {
            int sleepBase = 1;
            while (loading) {
                Thread.sleep(sleepBase);
                sleepBase = Math.min(sleepBase * 2, 100);
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Clearing localFile makes later reads use these bytes instead of a previously stored file.
     */
    public void setContent(byte[] content) {
        localFile = null;
        this.content = content;
    }

    /**
     * Loads only when neither bytes nor a file are held, then lets font content be stored on disk.
     */
    public void prepareContent(FileCache cache) throws ForcedTerminationException {
        awaitLoaded();
        if (localFile == null && content == null) load(cache);
        writeToTempFile(cache);
    }

    public BufferedInputStream openStream() {
        return null;
    }

    /**
     * A failed item is never available. Otherwise a missing payload triggers getContent, which may
     * move the bytes to a file, so a file alone also counts as available.
     */
    public boolean isAvailable(final FileCache cache) throws ForcedTerminationException {
        if (!failed) {
            if (this.content == null && localFile == null) {
                byte[] content = getContent(cache, false);
                if (failed || content == null && localFile == null) return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Padding with 25 spaces keeps substring in range for short data URIs; for example "data:x"
     * becomes "data:x" followed by 19 spaces and then "...".
     */
    public String describe() {
        if (source == null) {
            return "NULL";
        } else if (source.startsWith("data:")) {
            return (source + "                         ").substring(0, 25) + "...";
        } else {
            return source;
        }
    }

    public byte[] getBytes(FileCache cache) throws ForcedTerminationException {
        return getContent(cache, false);
    }

    /**
     * Reloads when no bytes are held or the item expired. If that load leaves only a file without
     * bytes, the file is forgotten and load runs again, now through the providers. The result is
     * taken before the memory copy is dropped: noCache drops it always, while freeRam or serialize
     * drop it only if writeToTempFile produced a file. The caller still receives the bytes.
     */
    public byte[] getContent(FileCache cache, boolean serialize) throws ForcedTerminationException {
        awaitLoaded();
        if (failed) return null;
        if (content == null || isExpired()) {
            load(cache);
            if (content == null && localFile != null) {
                localFile = null;
                load(cache);
            }
        }
        byte[] res = content;
        if (noCache) {
            content = null;
        } else if (cache.freeRam || serialize) {
            writeToTempFile(cache);
            if (localFile != null) {
                content = null;
            }
        }
        return res;
    }

    /**
     * Counts only bytes held in memory, so it returns 0 when the content lives only in a file or
     * was dropped.
     */
    public int getSize() {
        return (content != null) ? content.length : 0;
    }

    public String getMimeType() {
        awaitLoaded();
        return mimeType;
    }

    public String getEncoding() {
        awaitLoaded();
        // Returns the stored name after normalisation by CharsetNames, or null when no encoding is
        // known.
        return this.encoding == null ? null : CharsetNames.normalize(this.encoding);
    }

    /**
     * Loads only if no load was attempted yet, so repeated calls do not retry.
     */
    public boolean hasFailed(FileCache cache) throws ForcedTerminationException {
        awaitLoaded();
        if (!loadAttempted) {
            load(cache);
        }
        return failed;
    }

    public boolean hasData() {
        awaitLoaded();
        // Parsed as content != null || (localFile != null && !noCache).
        return content != null || localFile != null && !noCache;
    }

    public boolean isDirectory() {
        awaitLoaded();
        // A provider-reported directory wins; otherwise the file system is asked about localFile.
        if (directory) {
            return true;
        } else if (localFile != null) {
            return localFile.isDirectory();
        } else {
            return false;
        }
    }

    public boolean isExpired() {
        awaitLoaded();
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }

    /**
     * Files marked noCache are shared files reused by name, so they are left alone. Only paths
     * containing TEMP_PREFIX are deleted; any other path is logged at level 16 and kept.
     */
    public void deleteLocalFile() {
        awaitLoaded();
        if (localFile != null && !noCache) {
            if (localFile.getAbsolutePath().indexOf(TEMP_PREFIX) < 0) {
                log(16, "attempt to remove non-TMP file: " + localFile.getAbsolutePath());
            } else {
                log(128, "remove file: " + localFile.getAbsolutePath());
                localFile.delete();
                localFile = null;
            }
        }
    }

    public File getLocalFile() {
        awaitLoaded();
        return localFile;
    }

    protected void writeToTempFile(FileCache cache) {
        // Nothing to do when a file already exists or there are no bytes.
        if (localFile != null || content == null) return;
        // only font files are stored as files
        try {
            // Takes the text from the last dot onward. For example "fonts/Arial.TTF" gives ".ttf"
            // after lowercasing; a source with no dot yields the whole source.
            int lastDotIdx = Math.max(0, source.lastIndexOf('.'));
            String ext = source.substring(lastDotIdx);
            boolean toTmpDir = false;
            if (ext != null) {
                ext = ext.toLowerCase();
            } else {
                ext = ".dat";
            }
            // Only .ttf, .otf, .ttc_* and .woff* sources are written; any other extension leaves
            // content in memory and localFile null.
            if (".ttf".equals(ext) || ".otf".equals(ext) || ext.startsWith(".ttc_") || ext.startsWith(".woff") || ext.startsWith(".woff2")) {
                File tmpDir = null;
                try {
                    tmpDir = new File(System.getProperty("java.io.tmpdir"));
                    toTmpDir = true;
                } catch (Exception ex) {
                    toTmpDir = false;
                }
                File file = null;
                if (toTmpDir) {
                    String localName = null;
                    // Tries to name the file after the source's last path segment inside
                    // java.io.tmpdir, lowercased. When two characters or fewer follow the
                    // separator, the method falls back to createTempFile.
                    int sepIndex = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
                    if (sepIndex < 0) {
                        localName = source;
                        file = new File(tmpDir, source);
                    } else if ((sepIndex + 2 < source.length()) && (source.charAt(sepIndex + 2) == ':')) {
                        sepIndex++;
                        if (sepIndex + 2 < source.length()) {
                            localName = source.substring(sepIndex + 1).toLowerCase();
                            file = new File(tmpDir, localName);
                        } else {
                            toTmpDir = false;
                        }
                    } else {
                        if (sepIndex + 2 < source.length()) {
                            localName = source.substring(sepIndex + 1).toLowerCase();
                            file = new File(tmpDir, localName);
                        } else {
                            toTmpDir = false;
                        }
                    }
                    // An existing file of another length gets a numbered name instead: "1_name",
                    // "2_name" and so on, until a name is free or matches the content length. The
                    // lock on the cache keeps threads sharing it from choosing names at the same
                    // time.
                    if (file != null && file.exists() && file.length() != content.length) {
                        // try to create unique file name
                        synchronized (cache) {
                            int i = 1;
                            do {
                                file = new File(tmpDir, i + "_" + localName);
                                i++;
                            } while (file.exists() && file.exists() && (file.length() != content.length));
                        }
                    }
                }
                if (!toTmpDir) {
                    // Fallback: a uniquely named file with TEMP_PREFIX and the source's extension,
                    // removed when the JVM exits.
                    file = File.createTempFile(TEMP_PREFIX, ext);
                    file.deleteOnExit();
                }
                log(128, "write: " + source + " -> " + (file == null ? "null" : file.getAbsolutePath()));
                // A same-length file already in the temp directory is reused without writing, and
                // noCache keeps deleteLocalFile from removing it.
                if (toTmpDir && file.exists()) {
                    noCache = true;
                } else {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(content);
                    out.close();
                    file.deleteOnExit();
                }
                localFile = file;
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Mirrors getContent's post-load handling. The finally block clears loading, so awaitLoaded
     * callers return even when load throws; it also drops the cache reference.
     */
    @Override
    public void run() {
        try {
            load(cache);
            log(128, "async load completed: " + source);
            if (noCache) {
                content = null;
            } else if (cache.freeRam) {
                writeToTempFile(cache);
                if (localFile != null) {
                    content = null;
                }
            }
        } catch (ForcedTerminationException e) {
        } finally {
            loading = false;
            cache = null;
        }
    }


    /**
     * Loads the cache item (with no effect on the flag 'loading').
     *
     * @param cache cache whose resource providers are used
     */
    protected void load(final FileCache cache) throws ForcedTerminationException {
        if (failed) {
            return;
        }
        loadAttempted = true;
        String now = source;
        // A ".ttc_" source such as "fonts/cambria.ttc_1" is requested from providers as
        // "fonts/cambria.ttc". The suffix still keeps each entry a separate item with its own temp
        // file name.
        if (now != null && now.indexOf(".ttc_") > 0) {
            now = now.substring(0, now.lastIndexOf('_'));
        }
        // A stored file is read back in 2048-byte chunks until read returns -1. A read error is
        // only logged, and failed is left unchanged.
        if (localFile != null && localFile.exists()) {
            log(128, "read:  " + now + " <- " + localFile.getAbsolutePath());
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int size = 0;
                int N = 2048;
                byte[] b = new byte[N];
                FileInputStream fis = new FileInputStream(localFile);
                do {
                    size = fis.read(b, 0, b.length);
                    if (size > 0) {
                        buf.write(b, 0, size);
                    }
                } while (size > -1);
                buf.close();
                fis.close();
                content = buf.toByteArray();
            } catch (IOException ioe) {
                if (logLevel >= 256) {
                    log(256, "CACHE cannot restore file: " + localFile.getAbsolutePath());
                }
            }
        } else {
            // Each pass either scans all providers or uses the remembered one; only a redirect
            // starts another pass.
            int redirectsLeft = maxRedirects;
            while (true) {
                if (provider == null) {
                    boolean foundRedirect = false;
                    boolean capable = false;
                    for (int i = 0; i < cache.resourceProviders.length; i++) {
                        ResourceProvider p = cache.resourceProviders[i];
                        log(256, "try resource provider: " + ((p == null) ? null : p.getClass().getName()));
                        try {
                            if (p != null && p.canLoad(now, cache)) {
                                log(128, "capable provider: " + p.getClass().getName());
                                capable = true;
                                // During an async load, a fresh instance of the provider class is
                                // created so threads do not share provider state. A
                                // NoClassDefFoundError stops the scan, and other instantiation
                                // errors reach the outer catch and the scan moves on.
                                if (loading) {
                                    try {
                                        p = (ResourceProvider) p.getClass().newInstance();
                                    } catch (NoClassDefFoundError e) {
                                        log(8, "cannot instantiate " + p.getClass().getName());
                                        break;
                                    }
                                }
                                try {
                                    // With bytes, the provider's metadata is recorded and the
                                    // provider is remembered for later loads. A byte order mark
                                    // found in the bytes overrides the provider's encoding.
                                    content = p.getResourceAsBytes(now, cache);
                                    redirectUrl = (p.resolvedUrl == null) ? null : p.resolvedUrl.toString();
                                    if (content != null) {
                                        mimeType = p.getMime();
                                        noCache = p.dontCache();
                                        localFile = p.localFile();
                                        encoding = p.getEncoding();
                                        provider = p;
                                        String enc = detectEncoding();
                                        if (enc != null) {
                                            encoding = enc;
                                        }
                                        break;
                                    } else {
                                        localFile = p.localFile();
                                        directory = p.isDirectory();
                                        // Without bytes, a provider-supplied file, such as a
                                        // directory, also ends the scan.
                                        if (localFile != null) {
                                            break;
                                        }
                                    }
                                } catch (RedirectException re) {
                                    now = re.redirectUrl;
                                    provider = null;
                                    log(128, "Redirect: " + re.redirectUrl);
                                    // Starting from 5, the post-decrement allows five redirects.
                                    // The sixth ends the scan without restarting it, so the item
                                    // fails.
                                    if ((redirectsLeft--) > 0) {
                                        redirectUrl = re.redirectUrl;
                                        foundRedirect = true;
                                    }
                                    break;
                                } catch (ForcedTerminationException fte) {
                                  // Rethrown so that the generic catch below cannot swallow
                                  // termination.
                                  throw fte;
                                } catch (Exception e) {
                                    // Any other provider failure checks the cache for termination,
                                    // clears that provider's lastResource, and lets the scan go on
                                    // to the next provider.
                                    cache.testTermination();
                                    p.lastResource = null;
                                    log(128, e.getMessage());
                                    if (logLevel >= 256) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (ForcedTerminationException fte) {
                          throw fte;
                        } catch (Exception e) {
                            log(128, e.getMessage());
                            if (logLevel >= 256) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (foundRedirect) {
                        continue;
                    }
                    if (!capable) {
                        log(128, "no capable resource provider found to load " + now);
                    }
                } else {
                    // use provider without scanning..
                    try {
                        log(512, "use resource provider: " + ((provider == null) ? null : provider.getClass().getName()));
                        content = provider.getResourceAsBytes(now, cache);
                        if (content != null) {
                            mimeType = provider.getMime();
                            encoding = provider.getEncoding();
                            noCache = provider.dontCache();
                            String enc = detectEncoding();
                            if (enc != null) {
                                encoding = enc;
                            }
                        }
                        localFile = provider.localFile();
                        directory = provider.isDirectory();
                    } catch (RedirectException re) {
                        now = re.redirectUrl;
                        provider = null;
                        redirectUrl = re.redirectUrl;
                        log(128, "Redirect: " + re.redirectUrl);
                        // A redirect here is not counted; provider is now null, so the next pass
                        // scans and counts any further redirects.
                        continue;
                    } catch (IOException e) {
                        log(128, e.getMessage());
                        if (logLevel >= 256) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            // Neither bytes nor a file means failure, which makes every later load return
            // immediately.
            if (content == null && localFile == null) {
                if (now != "java:/defaultfonts") {
                    log(8, "" + now + " not found / not readable");
                }
                this.failed = true;
            }
        }
    }

    public int getBomLength() {
        awaitLoaded();
        return bomLength;
    }

    /**
     * Checks byte order marks from shortest to longest, and the first match wins. For example,
     * leading bytes EF BB BF give "UTF8" with bomLength 3. Content must be non-null; both callers
     * check this first.
     */
    private String detectEncoding() {
        if (content.length < 2) {
            return null;
        }
        int firstByte = 0xFF & content[0];
        int secondByte = 0xFF & content[1];
        // check BigEndian Unicode
        if (firstByte == 0xFE && secondByte == 0xFF) {
            bomLength = 2;
            return "UnicodeBig";
        }
        // check LittleEndian Unicode
        if (firstByte == 0xFF && secondByte == 0xFE) {
            bomLength = 2;
            return "UnicodeLittle";
        }
        if (content.length < 3) {
            return null;
        }
        int thirdByte = 0xFF & content[2];
        //check UTF-8
        if (firstByte == 0xEF && secondByte == 0xBB && thirdByte == 0xBF) {
            bomLength = 3;
            return "UTF8";
        }
        // check UTF-32BE
        if (content.length < 4) {
            return null;
        }
        int fourthByte = 0xFF & content[3];
        if (firstByte == 0x00 && secondByte == 0x00 && thirdByte == 0xFE && fourthByte == 0xFF) {
            bomLength = 4;
            return "UTF-32BE";
        }
        // check UTF-32LE
        if (firstByte == 0xFF && secondByte == 0xFE && thirdByte == 0x00 && fourthByte == 0x00) {
            bomLength = 4;
            return "UTF-32LE";
        }
        return null;
    }


    public String getRedirectUrl() {
        awaitLoaded();
        return redirectUrl;
    }
}
