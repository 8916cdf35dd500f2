/*
 * Serves local files. canLoad accepts file: URLs and paths that exist either as given or relative
 * to the directory of cache.base. getResourceAsStream repeats that resolution, keeps the chosen
 * File for localFile, and opens it buffered, so localFile reflects only the most recent open on
 * this instance.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FileResourceProvider extends ResourceProvider {

  private File file;

  public FileResourceProvider() {
  }

  @Override
  public boolean canLoad(String name, FileCache cache) {
    logLevel = cache.getLogLevel();
    if(name == null) return false;
    // Percent escapes are decoded first so a name like a%20b.png matches the file on disk; a
    // malformed escape leaves the name as it was.
    if(name.indexOf('%')>=0) {
      try {
        name = URLDecoder.decode(name, "UTF-8");
      } catch (IllegalArgumentException e) { } catch (UnsupportedEncodingException e) {}
    }
    if (name.startsWith("http:") ||
        name.startsWith("https:") ||
        name.startsWith("data:") ||
        name.startsWith("java:")) { return false; }
    if (name.startsWith("file:")) {
      try {
        int pos1 = name.indexOf('#');
        int pos2 = name.indexOf('?');
        // Cuts at the later of '#' and '?', and URL.getPath drops any query left before it, so
        // file:/d/a.html#top checks /d/a.html.
        int pos = Math.max(pos1, pos2);
        if (pos > 0) { name = name.substring(0, pos); }
        URL url = new URL(name);
        File chk = new File(url.getPath());
        if(!chk.exists()) {
            log(128, name + " not found");
        }
        return chk.exists();
      }
      catch (MalformedURLException ex1) { return false; }

    }
    File f = new File(name);
    if(f.exists()) {
        return true;
    }

    // Relative names are tried against base: for base file:/docs/page.html the file is not a
    // directory, so its parent /docs is used and img/a.png becomes /docs/img/a.png; an unparsable
    // base leaves a null parent, making the path relative to the working directory.
    File oldDir = null;
    try {
        URL cdirUrl = new URL(cache.base);
        oldDir = new File(cdirUrl.getFile());
    } catch(Exception ex) { }

    if(oldDir != null && !oldDir.isDirectory()) {
        oldDir = oldDir.getParentFile();
    }

    f = new File(oldDir, name);
    return f.exists();
  }

  @Override
  public BufferedInputStream getResourceAsStream(String name, FileCache cache)
    throws IOException {
    logLevel = cache.getLogLevel();
    if(name.indexOf('%')>=0) {
      try {
        name = URLDecoder.decode(name, "UTF-8");
      } catch (IllegalArgumentException e) { } catch (UnsupportedEncodingException e) {}
    }
    if (name.startsWith("file:")) {
      try {
        int pos1 = name.indexOf('#');
        int pos2 = name.indexOf('?');
        int pos = Math.max(pos1, pos2);
        if (pos > 0) { name = name.substring(0, pos); }
        URL url = new URL(name);
        file = new File(url.getPath());
      }
      catch (MalformedURLException ex1) { }
    }
    else {
        File chk = new File(name);
        if(chk.exists()) {
          file = chk;
        } else {

            File oldDir = null;
            try {
                URL cdirUrl = new URL(cache.base);
                oldDir = new File(cdirUrl.getFile());
            } catch(Exception ex) { }

            if(oldDir != null && !oldDir.isDirectory()) {
                oldDir = oldDir.getParentFile();
            }

            file = new File(oldDir, name);
        }
    }
    resourceKey = com.melvatro.cache.util.ResourceKeyUtil.fromPath(name);
    log(128, "opening " + file.getAbsolutePath());
    // A directory yields null with isDirectory set and file cleared, instead of the IOException
    // FileInputStream would throw.
    if(file.isDirectory()) {
        log(16, file.getAbsolutePath() + " is a directory");
        file = null;
        isDirectory = true;
        return null;
    }
    FileInputStream fis = new FileInputStream(file);
    return new BufferedInputStream(fis);
  }


  @Override
  public boolean dontCache() { return true; }

  @Override
  public File localFile() {
    return file;
  }
}
