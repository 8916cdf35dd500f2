package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads resources named with the "java:" prefix from the class path.
 */
public class ClasspathResourceProvider extends ResourceProvider {

    @Override
    public boolean canLoad(String uri, FileCache cache) {
        if (uri != null && uri.startsWith("java:")) {
            return true;
        }
        return false;
    }

    @Override
    public BufferedInputStream getResourceAsStream(String uri, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        InputStream res = openResourceStream(uri, ClasspathResourceProvider.class);
        if (res == null) {
            return null;
        }
        // The MIME type is guessed from the name and is set only when the resource was found.
        mime = com.melvatro.cache.util.MimeTypes.guess(uri);
        return new BufferedInputStream(res);
    }

    /**
     * Tries the thread's context loader, then this class's loader, then ref's loader. ref's loader
     * is null-checked because bootstrap classes have none. After that, the lookup is retried once
     * with a leading slash.
     */
    private static URL findResource(String resName, Class ref) {
        if (resName == null) {
            return null;
        }
        String s = normalizeName(resName);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL resource = loader.getResource(s);
        if (resource == null) {
            loader = ClasspathResourceProvider.class.getClassLoader();
            resource = loader.getResource(s);
        }
        if (resource == null) {
            loader = ref.getClassLoader();
            if (loader != null) {
                resource = loader.getResource(s);
            }
        }
        // The retried name starts with '/', so the recursion stops after one level.
        if (resource == null && s.charAt(0) != '/') {
            // retry with a leading slash (the tab becomes "/" in normalizeName)
            resource = findResource('\t' + s, ref);
        }
        return resource;
    }

    /**
     * Load resource as a stream (similar to Class.getResourceAsStream). <br>
     * It should work from any class loader.
     *
     * @param resName the virtual resource name
     * @param ref     the class to look for that resource
     * @return InputStream for reading the resource. null if resource does not exist.
     */
    public static InputStream openResourceStream(String resName, Class ref) {
        if (resName == null) {
            return null;
        }
        InputStream res = null;

        URL s = findResource(resName, ref);
        try {
            // When no URL was found, the context loader's stream is tried directly. An IOException
            // gives null instead of propagating.
            if (s == null) {
                String n = normalizeName(resName);
                res = Thread.currentThread().getContextClassLoader()
                        .getResourceAsStream(n);
            } else {
                res = s.openStream();
            }
        } catch (IOException ex) {
            res = null;
        }
        return res;
    }

    /**
     * Normalize virtual name: strips the "java:" prefix and leading slashes, then turns leading tabs into slashes.
     */
    public static String normalizeName(String resName) {
        if (resName.startsWith("java:")) {
            resName = resName.substring(5);
        }
        int i = 0;
        while (resName.length() > i && resName.charAt(i) == '/') {
            i++;
        }
        if (i > 0) {
            resName = resName.substring(i);
        }
        // Only the first character can become a slash. After one swap it is '/', so "\t\tx"
        // becomes "/\tx".
        while (resName.length() > 0 && resName.charAt(0) == '\t') {
            resName = "/" + resName.substring(1);
        }
        return resName;
    }
}
