package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.MimeTypes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * <b>ClassResourceProvider</b> support for loading resources by Java class loader.
 * <ul>
 * <li>A resource URI starting with 'java:' indicates the class loader's resource.
 * <li>An existence of class loader resource can be tested before the load:
 * 	   <code>
 * <pre>if (resourceProvider.canLoad(uri, cache)) ...;</pre>
 * 	   </code>
 * <li>The resource content is loaded by calling:
 * 	   <code>
 * <pre>byte[] b = resourceProvider.getResourceAsBytes(uri, cache)</pre>
 * 	   </code>
 * </ul>
 */
public class ClassResourceProvider extends ResourceProvider {

	/**
	 * Serves resources whose URI starts with "java:", looked up through the context, this class's
	 * and the caller's class loaders.
	 */
	public ClassResourceProvider() {
	}

	public boolean canLoad(String resource, FileCache cache) {
		// The check is case-sensitive and does not test existence; a "java:" URI for a missing
		// resource still returns true here, and getResourceAsStream then returns null.
		if (resource != null && resource.startsWith("java:")) {
			return true;
		} else {
			return false;
		}
	}

	public BufferedInputStream getResourceAsStream(String resource, FileCache cache) throws IOException {
		logLevel = cache.getLogLevel();
		// Lookup is always keyed on ClassResourceProvider.class, so the caller's own class loader
		// is never consulted by this path.
		InputStream is = getStream(resource, ClassResourceProvider.class);
		if (is == null) {
			log(LOG_CACHE, "cannot load '" + resource + "' by the class loader");
			return null;
		}
		// The MIME type is set only after a stream was found; on null the field keeps whatever the
		// previous call left in it.
		mime = MimeTypes.getMimeType(resource);
		return new BufferedInputStream(is);
	}

	/**
	 * Finds a resource with a given name.  This method returns null if no
	 * resource with this name is found.
	 * @param resourceName name of resource to be found
	 * @param callingClass Class object of the calling object
	 * @return the URL of the resource or null
	 */
	private static URL findResource(String resourceName, Class callingClass) {
		if (resourceName == null) {
			return null;
		}
		URL url = null;
		// Cleanup runs on every call, including the recursive one, so the tab prefix added below
		// reaches the class loaders as "/name".
		resourceName = cleanupResourceName(resourceName);

		// try to find from the context class loader first
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Assumes a context class loader is set; a null one throws NullPointerException here.
		url = classLoader.getResource(resourceName);
		if (url == null) {
			// try to find with this class's class loader
			url = ClassResourceProvider.class.getClassLoader().getResource(resourceName);
		}

		if (url == null) {
			// try to find with the calling class's class loader
			classLoader = callingClass.getClassLoader();
			if (classLoader != null) {
				url = classLoader.getResource(resourceName);
			}
		}
		// retry with a leading '/', the tab is turned into '/' by cleanupResourceName()
		if(url == null && resourceName.charAt(0)!='/')
		    return findResource('\t' + resourceName, callingClass);
		return url;
	}

	/**
	 * Finds a resource with a given name and return it as a stream.  This
	 * method returns null if no resource with this name is found.
	 * @param resourceName name of resource to be found
	 * @param callingClass Class object of the calling object
	 * @return a stream of the resource or null
	 */
	public static InputStream getStream(String resourceName, Class callingClass) {
		if (resourceName == null) {
			return null;
		}

		InputStream is = null;
		URL url = findResource(resourceName, callingClass);
		try {
			if (url == null) {
				//fallback to resource URL without cleanup
				is = callingClass.getClass().getResourceAsStream(resourceName);
                if(is != null) {
                    return is;
                }
                
                resourceName = cleanupResourceName(resourceName);
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
				if (is != null) {
					return is;
				}
				return callingClass.getClass().getResourceAsStream(resourceName);
			}
			
			is = url.openStream();
		} catch (IOException e) {
			// An unreadable URL is reported as "not found" (null), the same as a missing resource.
			return null;
		}
		return is;
	}

	/**
	 * Strips the 'java:' prefix and leading slashes, and turns leading tabs into slashes.
	 * @param resourceName
	 * @return
	 */
	public static String cleanupResourceName(String resourceName) {
		//remove 'java:' prefix
		if (resourceName.startsWith("java:")) {
			// 5 is the length of "java:".
			resourceName = resourceName.substring(5);
		}
		//remove extra slashes
		int i = 0;
		while (resourceName.length() > i && resourceName.charAt(i) == '/') {
			i++;
		}
		if (i>0) {
			resourceName = resourceName.substring(i);
		}
		//add slash
		while (resourceName.length() > 0 && resourceName.charAt(0) == '\t') {
			// Only tabs at the very start turn into '/'; "\t\tx" becomes "//x". Leading slashes
			// are stripped before this, so the tab is the only way to keep a leading '/'.
			resourceName = '/' + resourceName.substring(1);
		}
		return resourceName;
	}
	
	@Override
	public void closeResourceStream() {
	}

	@Override
	public File localFile() {
		return null; //unsupported
	}

}
