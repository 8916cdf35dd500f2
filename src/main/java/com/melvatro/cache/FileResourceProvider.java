/*
 * Loads resources from the local file system. canLoad decides whether a URL names an existing
 * file, trying file: URLs, then plain paths, then paths relative to the directory of the FileCache
 * base. getResourceAsStream repeats that resolution, records the file and its MIME type, and opens
 * a buffered stream. URLs with http, https, data or java schemes are left to other providers.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;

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
     * The file opened by the last getResourceAsStream call; null after a directory was requested.
     */
    private File resourceFile;

    public boolean canLoad(String url, FileCache allocator) {
        logLevel = allocator.getLogLevel();

        if (url == null) {

            return false;
        }

        // Percent escapes are decoded first, so "my%20doc.html" tests the name "my doc.html";
        // malformed escapes leave the URL as given.
        if (url.indexOf('%') >= 0) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (IllegalArgumentException iae) {
                //gets exception if there is some unrecognized %** sequences;
            } catch (UnsupportedEncodingException uee) {
            }
        }

        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("data:") || url.startsWith("java:")) {

            return false;
        }

        if (url.startsWith("file:")) {
            try {

                // Cuts at the later of '#' and '?'; any query that remains is then dropped by
                // URL.getPath, so file:/a.html?x=1 checks /a.html.
                int end = Math.max(url.indexOf('#'), url.indexOf('?'));

                if (end > 0) {
                    url = url.substring(0, end);
                }

                URL u = new URL(url);

                File f = new File(u.getPath());

                if (!f.exists()) {

                    log(LOG_CACHE, url + " not found");
                }

                return f.exists();

            } catch (MalformedURLException e) {

                return false;
            }
        }

        // A plain path is tried as given, which is relative to the working directory when not
        // absolute.
        if ((new File(url)).exists()) {

            return true;
        }

        // Otherwise the path is resolved against the base: its directory, or its parent when base
        // names a file. If base cannot be parsed it stays null, and the path is taken relative to
        // the working directory.
        File base = null;

        try {
            URL resolver = new URL(allocator.base);

            base = new File(resolver.getFile());
        } catch (Exception e) {
        }

        if (base != null && !base.isDirectory()) {
            base = base.getParentFile();
        }

        boolean exists = new File(base, url).exists();

        return exists;
    }

    /**
     * Resolves the file the same way as canLoad and remembers it for localFile; the MIME type
     * comes from the decoded URL. A missing file makes FileInputStream throw
     * FileNotFoundException.
     */
    public java.io.BufferedInputStream getResourceAsStream(String url, FileCache allocator) throws java.io.IOException {
        logLevel = allocator.getLogLevel();

        if (url.indexOf('%') >= 0) {
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (IllegalArgumentException iae) {
            } catch (UnsupportedEncodingException uee) {

                // it does not happen for UTF-8, of course
            }
        }

        if (url.startsWith("file:")) {
            try {

                int end = Math.max(url.indexOf('#'), url.indexOf('?'));

                if (end > 0) {
                    url = url.substring(0, end);
                }

                URL u = new URL(url);

                resourceFile = new File(u.getPath());
            } catch (MalformedURLException e) {

                // cannot happen
            }
        } else {
            File f = new File(url);

            if (f.exists()) {
                resourceFile = f;
            } else {
                File base = null;

                try {
                    URL resolver = new URL(allocator.base);

                    base = new File(resolver.getFile());
                } catch (Exception e) {
                }

                if (base != null && !base.isDirectory()) {
                    base = base.getParentFile();
                }

                resourceFile = new File(base, url);
            }
        }

        mime = MimeTypes.getMimeType(url);

        log(LOG_CACHE, "opening " + resourceFile.getAbsolutePath());

        // A directory yields null and sets the directory flag instead of opening a stream.
        if (resourceFile.isDirectory()) {
            log(LOG_WARN, resourceFile.getAbsolutePath() + " is a directory");

            resourceFile = null;
            directory = true;

            return null;
        }

        java.io.FileInputStream is = new java.io.FileInputStream(resourceFile);

        return new BufferedInputStream(is);
    }

    public File localFile() {
        return resourceFile;
    }

    /**
     * The provider keeps no reference to the stream it returned, so there is nothing to close
     * here.
     */
    public void closeResourceStream() {
    }

    public boolean dontCache() {
        return true;
    }

}
