/*
 * Base type for providers that turn a URL into content for a FileCache. Subclasses supply canLoad
 * and getResourceAsStream. The default getResourceAsBytes drains that stream into memory, checking
 * fc.testTermination before opening and before every read. The mime, encoding and directory fields
 * are filled by subclasses and read through the getters.
 */
package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public abstract class ResourceProvider extends Base {

	protected String encoding;
	protected boolean directory;
	public URL url;
	public String mime;
	/** The provider's open connection; items drop it after a failed load. */
	public URLConnection connection;

	public abstract BufferedInputStream getResourceAsStream(String url, FileCache fc) throws IOException;
	public abstract boolean canLoad(String url, FileCache fc);

	public boolean dontCache() {
		return false;
	}

	public File localFile() {
		return null;
	}

	public void closeResourceStream() {}

	public byte[] getResourceAsBytes(String absURL, FileCache fc) throws IOException {
		logLevel = fc.getLogLevel();
		long start = System.currentTimeMillis();
		fc.testTermination();
		BufferedInputStream bis = getResourceAsStream(absURL, fc);
		// A provider that cannot open the URL yields null here instead of throwing, and callers
		// get null bytes.
		if (bis == null) {
			log(LOG_CACHE,  "resource provider " + getClass().getName() + " cannot read '" + absURL + "'");
			closeResourceStream();
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int count = 0;
		try {
			// Reads 2048-byte chunks until read returns -1; reads that return zero bytes add
			// nothing.
			do {
				fc.testTermination();
				count = bis.read(buffer, 0, buffer.length);
				if (count > 0)
					baos.write(buffer, 0, count);
			} while (count > -1);
		} finally {
			// Runs even when a read or the termination check throws, so the stream and the
			// provider's own resource are always released.
			bis.close();
			closeResourceStream();
		}
		baos.close();
		// Elapsed time is logged only at log level 512 or above.
		if (logLevel >= 512)
			logElapsed(absURL, start);
		return baos.toByteArray();
	}

	public String getMime() {
		return mime;
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isDirectory() {
		return directory;
	}

	protected void logElapsed(String url, long start) {
		long end = System.currentTimeMillis();
		log(LOG_TRACE, url + " [" + (end - start) + "ms]");
	}

}
