/*
 * Holds one cached resource named by its trimmed source string, fetching its bytes through the
 * owning FileCache's resource providers or reading them back from a local file. Almost every
 * accessor first calls waitForAsync, which polls the volatile asyncPending flag, so callers block
 * until a background run() has finished loading. loadResource scans the providers in order,
 * follows redirects, remembers the provider that produced data, and marks the entry notFound for
 * good when nothing yields bytes or a file. getData then drops the bytes when the provider forbids
 * caching, or writes font data to a file and keeps only that file. evict frees memory and temp
 * files only after five minutes without access.
 */
package com.melvatro.cache;

import com.melvatro.Constants;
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

public class CacheEntry extends Base implements Runnable {

    public static final int MAX_REDIRECTS = 5;
    /**
     * Used for anonymous temp files, and evict deletes a file only when its path contains this
     * prefix.
     */
    private static final String TEMP_FILE_PREFIX = "pdtmp";
    /**
     * Redirect budget in loadResource; the post-decrement check lets five redirects through and
     * stops on the sixth.
     */
    public static final int MAX_RETRIES = 5;
    /**
     * Refreshed by loads, reads and persisting; evict refuses to act within five minutes of this
     * time.
     */
    private long lastAccessTime = System.currentTimeMillis();
    public String source;
    public FileCache fileCache;
    /**
     * Set from the provider's dontCache, or when an existing same-sized font file is reused; while
     * true, bytes are dropped after each read and evict leaves localFile alone.
     */
    private boolean noCache;
    /**
     * Lets checkNotFound trigger a load only when no load has been tried yet.
     */
    private boolean loadAttempted;
    /**
     * Sticky: once set, loadResource returns at once and getData returns null.
     */
    private boolean notFound;
    private byte[] data;
    protected String mimeType;
    protected String encoding;
    protected boolean directory;
    /**
     * Byte count of the BOM found by detectEncoding; stays 0 when no BOM was seen.
     */
    private int bomLength;
    private File localFile;
    private ResourceProvider provider;
    private String redirectUrl;
    /**
     * Volatile so the thread polling in waitForAsync sees the reset made in run()'s finally block.
     */
    private volatile boolean asyncPending;

    protected CacheEntry(short logLevel, String infix) {
        super(logLevel, infix);
    }

    /**
     * Only when async is requested and the owner has an executor is the owner kept in fileCache
     * and the entry marked pending; otherwise fileCache stays null and every method needs the
     * FileCache passed in.
     */
    public CacheEntry(String src, FileCache owner, boolean async) throws IOException {
        super(owner.getLogLevel(), "CACHED ITEM");
        src = src.trim();
        source = src;
        if (owner.asyncExecutor != null && async) {
            asyncPending = true;
            fileCache = owner;
            log(128, owner.forObject, null, "enqueue: " + src);
        }
    }

    @Override
    public String toString() {
        return source;
    }

    /**
     * Sleeps with doubling back-off of 1, 2, 4 … 64 ms, then 100 ms per poll; an interrupt ends
     * the wait early and is swallowed.
     */
    public void waitForAsync() {
        try {
            int timeout = 1;
            while (asyncPending) {
                Thread.sleep(timeout);
                timeout = Math.min(2 * timeout, 100);
            }
        } catch (InterruptedException ignore) {
            // ignore
        }
    }

    /**
     * Clearing localFile makes the supplied bytes the content, so a later persistToFile may write
     * them to a new file.
     */
    public void setData(byte[] data) {
        localFile = null;
        this.data = data;
    }

    /**
     * Loads only when neither bytes nor a file are held, then persists; only font sources are
     * actually written to disk.
     */
    public void prepare(FileCache fileCache) throws IOException {
        waitForAsync();
        if (localFile == null && data == null) {
            loadResource(fileCache);
        }
        persistToFile(fileCache);
    }

    public BufferedInputStream getInputStream() {
        return null;
    }

    /**
     * Loads through getData only when nothing is held, then judges the result from the entry's own
     * fields rather than the returned array.
     */
    public boolean isAvailable(FileCache fileCache) throws IOException {
        if (notFound) {
            return false;
        }
        if (data == null && localFile == null) {
            byte[] data = getData(fileCache, false);
            if (notFound) {
                return false;
            }
            if (data == null && localFile == null) {
                return false;
            }
            return true;
        }
        return true;
    }

    public String getDisplaySource() {
        if (source == null) {
            return "NULL";
        }
        // Pads data URIs with spaces to at least 25 characters and cuts them to 25, so every data
        // URI prints as 28 characters including the dots.
        if (source.startsWith("data:")) {
            return (source + "                         ").substring(0, 25) + "...";
        }
        return source;
    }

    public byte[] getBytes(FileCache fileCache) throws IOException {
        return getData(fileCache, false);
    }

    /**
     * Synchronized so concurrent readers don't load or persist the same entry twice.
     */
    public synchronized byte[] getData(FileCache fileCache, boolean writeThrough) throws IOException {
        waitForAsync();
        if (notFound) {
            return null;
        }
        updateAccessTime();
        if (data == null) {
            loadResource(fileCache);
            // The second pass reaches the providers because localFile is now null.
            if (data == null && localFile != null) {
                // local file gave no data, reload through the providers
                localFile = null;
                loadResource(fileCache);
            }
        }
        // Captured before the field may be cleared below, so the caller still gets the bytes this
        // time.
        byte[] result = data;
        // Uncachable bytes are dropped, so the next call loads them again.
        if (noCache) {
            data = null;
        } else {
            // Once a file backs the entry, the in-memory copy is released; the next call reads it
            // back through loadResource's file branch.
            if (fileCache.cacheToFile || writeThrough) {
                persistToFile(fileCache);
                if (localFile != null) {
                    data = null;
                }
            }
        }
        return result;
    }

    /**
     * Reports 0 when bytes live only on disk or were dropped, and does not wait for a pending
     * async load.
     */
    public int getSize() {
        return data != null ? data.length : 0;
    }

    public String getMimeType() {
        waitForAsync();
        return mimeType;
    }

    public String getCharset() {
        waitForAsync();
        if (encoding == null) {
            return null;
        }
        // The stored encoding may come from the provider or from BOM detection.
        return CharsetNames.normalize(encoding);
    }

    public boolean checkNotFound(FileCache fileCache) throws IOException {
        waitForAsync();
        if (!loadAttempted) {
            loadResource(fileCache);
        }
        return notFound;
    }

    public boolean hasContent() {
        waitForAsync();
        // A file that must not be cached does not count as content.
        return data != null || (localFile != null && !noCache);
    }

    public boolean isDirectory() {
        waitForAsync();
        if (directory) {
            return true;
        }
        if (localFile != null) {
            return localFile.isDirectory();
        }
        return false;
    }

    private void updateAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    public boolean evict() throws IOException {
        waitForAsync();
        // 5 * 60 * 1000 = 300000 ms; an entry read 200 seconds ago is kept and false is returned.
        if (lastAccessTime + 5 * 60 * 1000 > System.currentTimeMillis()) {
            // reject evicting these data that are used in the last 5 min.
            return false;
        }
        if (localFile != null && !noCache) {
            // Reused persistent font files normally lack the temp prefix, so they are only logged
            // and left on disk.
            if (localFile.getAbsolutePath().indexOf(TEMP_FILE_PREFIX) < 0) {
                log(16, null, null, "attempt to remove non-TMP file: " + localFile.getAbsolutePath());
            } else {
                log(128, null, null, "remove file: " + localFile.getAbsolutePath());
                localFile.delete();
                localFile = null;
            }
        }
        // Memory is released in both cases and true is returned.
        data = null;
        return true;
    }

    public File getLocalFile() {
        waitForAsync();
        return localFile;
    }

    /**
     * Acts only when bytes are held but no file backs them yet; failures are printed and the entry
     * simply stays in memory.
     */
    protected void persistToFile(FileCache fileCache) {
        updateAccessTime();
        if (localFile == null && data != null) {
            try {
                String postfix;
                // The suffix runs from the last dot; with no dot the index becomes 0 and the whole
                // source is used.
                int idx = Math.max(0, source.lastIndexOf('.'));
                postfix = source.substring(idx);
                boolean prefferTmpDir = false;
                if (postfix != null) {
                    postfix = postfix.toLowerCase();
                }
                // Only font suffixes qualify; for example "fonts/Arial.TTF" gives ".ttf", and
                // ".woff" also covers ".woff2".
                if (".ttf".equals(postfix) ||
                        ".otf".equals(postfix) ||
                        postfix.startsWith(".ttc_") ||
                        postfix.startsWith(".woff") ||
                        postfix.startsWith(".woff2")) {
                    prefferTmpDir = true;
                } else {
                    // only font files are written to disk
                    postfix = ".dat";
                    // Non-font data never reaches disk and remains in memory.
                    return;
                }
                File tmpdir = null;
                File tmpfile = null;
                String filename = null;
                if (prefferTmpDir) {
                    try {
                        tmpdir = new File(System.getProperty("java.io.tmpdir"));
                    } catch (Exception e) {
                        prefferTmpDir = false;
                    }
                }
                if (prefferTmpDir) {
                    // trying to use persistent filename
                    int idx1 = Math.max(source.lastIndexOf('/'), source.lastIndexOf('\\'));
                    if (idx1 < 0) {
                        filename = source;
                        tmpfile = new File(tmpdir, filename);
                    } else {
                        // When the character two past the separator is a colon, the name starts
                        // one character later.
                        if ((idx1 + 2 < source.length()) && (source.charAt(idx1 + 2) == ':')) {
                            idx1++;
                        }
                        // At least two characters must follow the separator; otherwise an
                        // anonymous temp file is used instead.
                        if (idx1 + 2 < source.length()) {
                            filename = source.substring(idx1 + 1).toLowerCase();
                            tmpfile = new File(tmpdir, filename);
                        } else {
                            prefferTmpDir = false;
                        }
                    }
                    // A same-named file of another size is avoided by trying "1_name", "2_name"
                    // and so on until a name is free or matches this length; locking on fileCache
                    // keeps entries sharing that cache from probing at the same time.
                    if (tmpfile != null && tmpfile.exists() && tmpfile.length() != data.length) {
                        synchronized (fileCache) {
                            int counter = 1;
                            do {
                                tmpfile = new File(tmpdir, counter + "_" + filename);
                                if (!tmpfile.exists() || (tmpfile.exists() && tmpfile.length() == data.length)) {
                                    break;
                                }
                                counter += 1;
                            } while (true);
                        }
                    }
                }
                if (!prefferTmpDir) {
                    // Created in the default temp directory with the prefix and the font suffix,
                    // and deleted when the JVM exits.
                    tmpfile = File.createTempFile(TEMP_FILE_PREFIX, postfix, null);
                    tmpfile.deleteOnExit();
                }
                log(128, fileCache.forObject, null, "write: " + source + " -> " + (tmpfile == null ? "null" : tmpfile.getAbsolutePath()));
                // Here an existing file already has the same length, so it is reused unwritten and
                // the entry is marked noCache, which stops evict from deleting it.
                if (prefferTmpDir && tmpfile.exists()) {
                    noCache = true;
                } else {
                    FileOutputStream out = new FileOutputStream(tmpfile);
                    out.write(data);
                    out.close();
                    tmpfile.deleteOnExit();
                }
                localFile = tmpfile;
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Background body of an async entry; it relies on fileCache having been set by the async
     * constructor. Errors are swallowed, so waiters then find no data.
     */
    @Override
    public void run() {
        try {
            loadResource(fileCache);
            log(128, null, null, "async load completed: " + source);
            if (noCache) {
                data = null;
            } else {
                if (fileCache.cacheToFile) {
                    persistToFile(fileCache);
                    if (localFile != null) {
                        data = null;
                    }
                }
            }
        } catch (ForcedTerminationException fte) {
            // ignore
        } catch (IOException ignore) {
            // ignore
        } finally {
            // Done in finally so waitForAsync never spins forever, even after a failed load.
            asyncPending = false;
            fileCache = null;
        }
        updateAccessTime();
    }

    /**
     * Either fetches through the providers when no usable file exists, or reads the whole existing
     * local file into memory.
     */
    protected void loadResource(FileCache fileCache) throws IOException {
        if (notFound) {
            return;
        }
        updateAccessTime();
        // Recorded before any work so checkNotFound won't start a second load.
        loadAttempted = true;
        String src = source;
        // strip the font index suffix of a .ttc_ alias
        if (src != null && src.indexOf(".ttc_") > 0) {
            // For example "fonts/cambria.ttc_1" is loaded as "fonts/cambria.ttc".
            src = src.substring(0, src.lastIndexOf('_'));
        }
        if (localFile == null || !localFile.exists()) {
            int retries = MAX_RETRIES;
            retry:
            do { // retried on redirect only
                // With no remembered provider, every provider is asked in order until one yields
                // bytes or a local file.
                if (provider == null) {
                    boolean reTry = false;
                    boolean found = false;
                    for (int i = 0; i < fileCache.resourceProviders.length; i++) {
                        ResourceProvider rp = fileCache.resourceProviders[i];
                        log(256, fileCache.forObject, null, "try resource provider: " + (rp == null ? null : rp.getClass().getName()));
                        try {
                            if (rp != null && rp.canLoad(src, fileCache)) {
                                log(128, fileCache.forObject, null, "capable provider: " + rp.getClass().getName());
                                found = true;
                                if (asyncPending) { // async processing, creating another instance of the provider
                                    try {
                                        // The fresh instance comes from the class's no-argument
                                        // constructor; a NoClassDefFoundError leaves only the
                                        // provider loop, so the load ends unless data was already
                                        // found.
                                        rp = (ResourceProvider) rp.getClass().newInstance();
                                    } catch (NoClassDefFoundError ncdfe) {
                                        log(8, fileCache.forObject, Constants.LogLevel.NORMAL, "cannot instantiate " + rp.getClass().getName());
                                        // fast abort
                                        break;
                                    }
                                }
                                try {
                                    data = rp.getResourceAsBytes(src, fileCache);
                                    // Taken from the provider's resolvedUrl on every attempt, even
                                    // when no bytes come back.
                                    redirectUrl = (rp.resolvedUrl != null ? rp.resolvedUrl.toString() : null);
                                    // The provider is remembered only when it produced bytes, so
                                    // later reloads skip the scan; a BOM overrides the declared
                                    // encoding.
                                    if (data != null) {
                                        mimeType = rp.getMime();
                                        noCache = rp.dontCache();
                                        localFile = rp.localFile();
                                        encoding = rp.getEncoding();
                                        provider = rp;
                                        String detectedEncoding = detectEncoding();
                                        if (detectedEncoding != null) {
                                            encoding = detectedEncoding;
                                        }
                                        break retry; // data loaded
                                    }
                                    // Without bytes, a provider can still point at a local file or
                                    // report a directory; a file ends the search, otherwise the
                                    // next provider is tried.
                                    localFile = rp.localFile();
                                    directory = rp.isDirectory();
                                    if (localFile != null) {
                                        break retry; // local file found
                                    }
                                } catch (RedirectException rue) {
                                    src = rue.location;
                                    provider = null;
                                    log(128, fileCache.forObject, null, "Redirect: " + rue.location);
                                    if (retries-- > 0) {
                                        redirectUrl = rue.location;
                                        reTry = true;
                                    }
                                    break;
                                } catch (ForcedTerminationException fte) {
                                    throw fte;
                                } catch (Exception e) {
                                    fileCache.testTermination();
                                    rp.connection = null;
                                    log(128, fileCache.forObject, Constants.LogLevel.NORMAL, e.getMessage());
                                    if (logLevel >= 256) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (ForcedTerminationException fte) {
                            throw fte;
                        } catch (Exception exc) {
                            if (logLevel >= 256) {
                                exc.printStackTrace();
                            }
                            log(128, fileCache.forObject, Constants.LogLevel.NORMAL, exc.getMessage());
                        }
                    }
                    // Without a pending redirect the scan is over, whether or not anything was
                    // found.
                    if (!reTry) {
                        if (!found) {
                            log(128, fileCache.forObject, Constants.LogLevel.NORMAL, "no capable resource provider found to load " + src);
                        }
                        break retry;
                    }
                } else {
                    // The remembered provider is asked directly, and the loop ends after one
                    // attempt whatever it returns.
                    try {
                        log(512, fileCache.forObject, null, "use resource provider: " + (provider == null ? null : provider.getClass().getName()));
                        data = provider.getResourceAsBytes(src, fileCache);
                        if (data != null) {
                            mimeType = provider.getMime();
                            encoding = provider.getEncoding();
                            noCache = provider.dontCache();
                            String detectedEncoding = detectEncoding();
                            if (detectedEncoding != null) {
                                encoding = detectedEncoding;
                            }
                        }
                        localFile = provider.localFile();
                        directory = provider.isDirectory();
                        break retry;
                    } catch (RedirectException rue) {
                        src = rue.location;
                        provider = null;
                        redirectUrl = rue.location;
                        log(128, fileCache.forObject, null, "Redirect: " + rue.location);
                        continue retry;
                    } catch (IOException exc) {
                        if (logLevel >= 256) {
                            exc.printStackTrace();
                        }
                        log(128, fileCache.forObject, Constants.LogLevel.NORMAL, exc.getMessage());
                        break retry;
                    }
                }
            } while (true);
            // Neither bytes nor a file means notFound is set, which short-circuits every later
            // load.
            if (data == null && localFile == null) {
                if (src != "java:/defaultfonts") {
                    log(8, fileCache.forObject, Constants.LogLevel.NORMAL, "" + src + " not found / not readable");
                }
                notFound = true;
            }
        } else {
            log(128, fileCache.forObject, null, "read:  " + src + " <- " + localFile.getAbsolutePath());
            try {
                // Reads the file in 2048-byte chunks until read returns -1, skipping zero-length
                // reads.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                FileInputStream in = new FileInputStream(localFile);
                int read;
                do {
                    if ((read = in.read(buffer, 0, buffer.length)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } while (read > -1);
                out.close();
                in.close();
                data = out.toByteArray();
            } catch (IOException ioe) {
                if (logLevel >= 256) {
                    log(256, fileCache.forObject, Constants.LogLevel.STRICT, "CACHE cannot restore file: " + localFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 0 unless detectEncoding found a BOM.
     */
    public int getBomLength() {
        waitForAsync();
        return bomLength;
    }

    /**
     * Detects encoding by BOM
     */
    private String detectEncoding() {
        // Two bytes are the shortest BOM, so shorter data can't carry one.
        if (data.length < 2) {
            return null;
        }
        if ((0xff & data[0]) == 0xfe && (0xff & data[1]) == 0xff) {
            bomLength = 2;
            return "UnicodeBig";
        }
        if ((0xff & data[0]) == 0xff && (0xff & data[1]) == 0xfe) {
            bomLength = 2;
            return "UnicodeLittle";
        }
        if (data.length < 3) {
            return null;
        }
        if ((0xff & data[0]) == 0xef && (0xff & data[1]) == 0xbb && (0xff & data[2]) == 0xbf) {
            bomLength = 3;
            return "UTF8";
        }
        if (data.length < 4) {
            return null;
        }
        if ((0xff & data[0]) == 0 && (0xff & data[1]) == 0 && (0xff & data[2]) == 0xfe && (0xff & data[3]) == 0xff) {
            bomLength = 4;
            return "UTF-32BE";
        }
        if ((0xff & data[0]) == 0xff && (0xff & data[1]) == 0xfe && (0xff & data[2]) == 0 && (0xff & data[3]) == 0) {
            bomLength = 4;
            return "UTF-32LE";
        }
        return null;
    }

    /**
     * Holds the last redirect target or the provider's resolved URL, or null.
     */
    public String getRedirectUrl() {
        waitForAsync();
        return redirectUrl;
    }
}
