/*
 * Builds a jar in order: an optional startManifest, then openJar, which writes the manifest into
 * the stream when one was started, then addFile per file. The caller closes the stream. The
 * folders set remembers directory entries already written and is never cleared, so a second jar
 * from the same JarTool would lack them.
 */
package org.wellarel.melvatro.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes the fonts jar of PD4Browser's fonts tool: a manifest, pd4fonts.properties and the font
 * files, all under the folder given as jar.folder. The folder gets its own directory entries, so
 * the class loader finds it and useTTF("java:" + folder) reads the fonts.
 */
public class JarTool {

	private Manifest manifest;

	private final Set<String> folders = new HashSet<String>();

	public void startManifest() {
		manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
	}

	public JarOutputStream openJar(String path) throws IOException {
		FileOutputStream os = new FileOutputStream(path);
		return manifest == null ? new JarOutputStream(os) : new JarOutputStream(os, manifest);
	}

	/** Adds the file under its own name. */
	public void addFile(JarOutputStream jos, String folderInJar, String file) throws IOException {
		addFile(jos, folderInJar, file, new File(file).getName());
	}

	/** Adds the file as folderInJar/entryName (or entryName alone when the folder is empty). */
	public void addFile(JarOutputStream jos, String folderInJar, String file, String entryName)
			throws IOException {
		// Backslashes become '/' and leading slashes are dropped, so "\fonts\ttf" and "/fonts/ttf"
		// both give "fonts/ttf/".
		String folder = folderInJar == null ? "" : folderInJar.replace('\\', '/');
		while (folder.startsWith("/")) {
			folder = folder.substring(1);
		}
		if (folder.length() > 0 && !folder.endsWith("/")) {
			folder += "/";
		}
		// Every prefix ending in '/' gets one directory entry. "fonts/ttf/" writes "fonts/" and
		// then "fonts/ttf/", each only the first time the set sees it, and an empty folder writes
		// none.
		for (int i = folder.indexOf('/'); i > 0; i = folder.indexOf('/', i + 1)) {
			if (folders.add(folder.substring(0, i + 1))) {
				jos.putNextEntry(new JarEntry(folder.substring(0, i + 1)));
				jos.closeEntry();
			}
		}
		jos.putNextEntry(new JarEntry(folder + entryName));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				jos.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		jos.closeEntry();
	}
}
