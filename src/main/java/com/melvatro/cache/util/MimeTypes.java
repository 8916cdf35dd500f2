/*
 * Maps file extensions to mime types and back, using a table read once at class initialisation
 * from a tab-separated resource obtained through ClassResourceProvider. Lookups scan the list in
 * file order and return the first match, so the earliest line wins when values repeat. A miss or
 * null input yields DEFAULT_MIME_TYPE. getMimeType takes the text after a file name's last dot and
 * delegates to getMimeTypeForExtension.
 */
package com.melvatro.cache.util;

import com.melvatro.cache.ClassResourceProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides a default behaviour to provide correct mime types.
 */
public class MimeTypes {
	//globally available tuple of extension and corresponding mime type
	public static class MimeEntry {
		/*
		 * extension with no leading dot
		 */
		public final String extension;
		/*
		 * mime type (e.g. image/png)
		 */
		public final String mimeType;

		public MimeEntry(final String extension, final String mimeType) {
			this.extension = extension;
			this.mimeType = mimeType;
		}
	}

	/*
	 * all known mime entries; lookups that fail return `text/plain`
	 */
	private static ArrayList mimeEntries;

	static {
		// Runs on first use of the class, so every lookup sees the loaded table.
		loadMimeMap();
	}

	/**
	 * Loads the extension to mime type table from the internally registered file;
	 * each line holds an extension and a mime type separated by a tab.
	 */
	private static synchronized void loadMimeMap() {
		// On an IOException the entries read so far are kept, and lookups for lines not reached
		// fall back to the default.
		mimeEntries = new ArrayList();

		final String mimeMap = "java:com/melvatro/cache/util/mimemap.txt";

		try {
			/*
			 * read from local mimemap.txt to provide mime types for fail safe operations
			 */
			final InputStream inputStream = ClassResourceProvider.getStream(mimeMap, MimeTypes.class);
			// Uses the platform default charset.
			final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			final BufferedReader br = new BufferedReader(inputStreamReader);

			String line;

			while ((line = br.readLine()) != null) {
				final int firstTab = line.indexOf('\t');

				// Only the first tab splits the line, and lines with no tab or starting with one
				// are skipped; for example, "png", a tab, then "image/png" stores extension png
				// and type image/png.
				if (firstTab > 0) {
					final String extension = line.substring(0, firstTab).trim();
					final String mime = line.substring(firstTab + 1).trim();
					mimeEntries.add(new MimeEntry(extension, mime));
				}
			}

			br.close();

		} catch (final IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Will return an file extension without the dot (ex. png) for a given mime-type.<br>
	 * If no extension for the mime type can be found {@link #DEFAULT_MIME_TYPE} is returned.
	 *
	 * @param mime
	 * @return a file extension without the dot.
	 */
	public static String getExtensionForMimeType(final String mime) {
		if (mime != null) {
			// Input is trimmed and lowercased while table entries are compared as read, so an
			// entry containing capitals never matches.
			final String mimeType = mime.trim().toLowerCase();

			/*
			 * mime types are lowercase
			 */
			for (final Iterator it = mimeEntries.iterator(); it.hasNext(); ) {
				final MimeEntry entry = (MimeEntry) it.next();

				if (entry.mimeType.equals(mimeType)) {
					return entry.extension;
				}
			}
		}

		return DEFAULT_MIME_TYPE;
	}

	/**
	 * Will return a mime-type based on a full filename parsing and determine a mime-type via {@link #getMimeTypeForExtension(String)}<br>
	 * It returns 'text/plain' if everything fails (file name is null, file name does not contain a dot, etc.).
	 *
	 * @param filename the filename to test.
	 * @return an mime type for the given filename's extension.
	 */
	public static String getMimeType(final String filename) {
		if (filename != null) {
			// The last dot is used, so "archive.tar.gz" yields gz and ".profile" yields profile.
			final int start = filename.lastIndexOf('.');

			if (start < 0) {
				/*
				 * no dot expecting a .*
				 */
				return DEFAULT_MIME_TYPE;

			} else {
				return getMimeTypeForExtension(filename.substring(start + 1));
			}
		}

		return DEFAULT_MIME_TYPE;
	}

	/**
	 * Will return mime type for a given file extension on failsafe basis.<br>
	 * <br>
	 * Note that uses internally {@link #DEFAULT_MIME_TYPE} which is a public property.
	 *
	 * @param extension the file extension without the dot
	 * @return a mime type for a given file extension without the dot.
	 */
	public static String getMimeTypeForExtension(final String extension) {
		if (extension != null) {
			/*
			 * internally processed files are lowercase
			 */
			final String fileExtension = extension.trim().toLowerCase();

			for (final Iterator it = mimeEntries.iterator(); it.hasNext(); ) {
				final MimeEntry entry = (MimeEntry) it.next();

				if (entry.extension.equals(fileExtension)) {
					return entry.mimeType;
				}
			}
		}

		return DEFAULT_MIME_TYPE;
	}

	/**
	 * the default mime type to set (globally):<br>
	 * <pre>
	 * text/plain
	 * </pre>
	 */
	public static String DEFAULT_MIME_TYPE = "text/plain";
}
