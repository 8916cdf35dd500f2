/*
 * Resolves a resource name to a file on the local file system, first as a yes-or-no check and then
 * by opening it as a buffered stream. Both canLoad and getResourceAsStream percent-decode the name
 * and accept file: URLs with any fragment or query cut off. Otherwise they try the name as a plain
 * path, then relative to the cache's base. getResourceAsStream stores the chosen file in a field,
 * so localFile reports a file only after a stream was requested. A directory yields a null stream
 * and sets the inherited directory flag.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.CacheUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FileResourceProvider extends ResourceProvider {
    /**
     * Set by getResourceAsStream and reset to null when the resolved path is a directory;
     * localFile returns it as is.
     */
    private File file;

    @Override
    public boolean canLoad(String name, FileCache cache) {
        level = cache.getLogLevel();                                 
        if (name == null) return false;

        // A name that fails to decode stays as given, since both exceptions are swallowed.
        if (name.indexOf('%') >= 0) {
            try
            {
                name = URLDecoder.decode(name, "UTF-8");
            }
            catch (IllegalArgumentException e)
            {
                // ignore
            }  catch (java.io.UnsupportedEncodingException e) { /*ignore*/ }
        }

        // These schemes are refused, so only local paths and file: URLs get past this point.
        if (name.startsWith("http:") || name.startsWith("https:") || name.startsWith("data:") || name.startsWith("java:")) {
            return false;
        }
        if (name.startsWith("file:"))
        {
            try {
                // The cut happens at whichever of '#' or '?' comes later; for
                // "file:/tmp/a.txt?v=2" the name becomes "file:/tmp/a.txt".
                int qPos = Math.max(name.indexOf('#'), name.indexOf('?'));
                if (qPos > 0) {
                    name = name.substring(0, qPos);
                }
                java.io.File file = new java.io.File(new URL(name).getPath());
                if (!file.exists()) log(128, name + " not found");
                return file.exists();
            } catch (MalformedURLException e) {
                return false;
            }
        }
        if (new java.io.File(name).exists()) {
            return true;
        }
        java.io.File baseFile = null;
        try {
            URL baseURL = new URL(cache.base);
            baseFile = new java.io.File(baseURL.getFile());
        } catch (Exception e) {
            // ignore
        }
        // A base such as file:/site/index.html names a page, so its parent /site becomes the
        // lookup directory. If the base URL fails to parse, baseFile stays null and the name
        // resolves against the working directory.
        if (baseFile != null && !baseFile.isDirectory()) {
            baseFile = baseFile.getParentFile();
        }
        return new java.io.File(baseFile, name).exists();
    }

    @Override
    public BufferedInputStream getResourceAsStream(String name, FileCache cache) throws IOException {
        level = cache.getLogLevel();                                 
        if (name.indexOf('%') >= 0) {
            try
            {
                name = URLDecoder.decode(name, "UTF-8");
            }
            catch (IllegalArgumentException e)
            {
                // ignore
            }    catch ( UnsupportedEncodingException e) {
                // ignore
            }
        }
        // No scheme is rejected here; names not starting with file: go through the same plain-path
        // and base lookup as in canLoad.
        if (name.startsWith("file:")) {
            try {
                int qPos = Math.max(name.indexOf('#'), name.indexOf('?'));
                if (qPos > 0) {
                    name = name.substring(0, qPos);
                }
                java.io.File file = new java.io.File(new URL(name).getPath());
                this.file = file;
            } catch (MalformedURLException e) { /*ignore*/ }
        } else {
            java.io.File f = new java.io.File(name);
            if (f.exists()) {
                this.file = f;
            } else {
                java.io.File baseFile = null;
                try {
                    URL baseURL = new URL(cache.base);
                    baseFile = new java.io.File(baseURL.getFile());
                } catch (Exception e) {
                    // ignore
                }
                if (baseFile != null && !baseFile.isDirectory()) {
                    baseFile = baseFile.getParentFile();
                }
                this.file = new java.io.File(baseFile, name);
            }
        }
        // The key is built from the decoded name, with any fragment or query already removed for
        // file: URLs.
        cacheKey = CacheUtil.toCacheKey(name);
        log(128, "opening " + file.getAbsolutePath());
        if (file.isDirectory()) {
            log(16, file.getAbsolutePath() + " is a directory");
            file = null;
            directory = true;
            return null;
        } else {
            return new BufferedInputStream(new FileInputStream(file));
        }

    }

    @Override
    public File localFile(){
        return file;
    }

    /**
     * Returns true unconditionally, whatever file was resolved.
     */
    @Override
    public boolean dontCache()
    {
        return true;
    }
}
