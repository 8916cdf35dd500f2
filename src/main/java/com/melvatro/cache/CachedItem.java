/*
 * Holds one resource identified by a URL string and loads it lazily through the FileCache's
 * resource providers, keeping the bytes in RAM, in a local file, or both. loadResource tries the
 * providers in turn and follows redirects up to MAX_REDIRECTS. It records the mime type, the
 * encoding and any byte-order mark, and sets notFound for good when nothing yields data or a file.
 * fetchBytes and load may move font data to a temp file and drop the RAM copy. An item created
 * asynchronously stays pending until run() completes, and most accessors first block in
 * waitWhilePending.
 */
package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.EncodingUtil;
import com.melvatro.util.Base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CachedItem extends Base implements Runnable
{ public static final int MAX_REDIRECTS= 5;
  protected CachedItem(short level, String category)
  { super(level, category); }

  /**
   * The item becomes pending and keeps the cache for run() only when the cache has a thread pool
   * and async is requested; otherwise fileCache stays null and loading happens on the caller's
   * thread.
   */
  public CachedItem(String url, FileCache defaultFileCache, boolean async)
  { super(defaultFileCache.getLogLevel(),"CACHED ITEM");
    this.url= url.trim();
    if (defaultFileCache.threadPool!=null && async)
    { pending= true;
      this.fileCache= defaultFileCache;
      log(LOG_CACHE, "enqueue: " + this.url);
    }
  }

  public String toString()
  { return url; }

  /**
   * Polls with doubling sleeps of 1, 2, 4 … 64 ms, then 100 ms each, until run() clears pending;
   * an interrupt just ends the wait early.
   */
  public void waitWhilePending()
  { try
    { for (long t=1;pending;t= Math.min(t*2, 100))
        Thread.sleep(t); }
    catch (InterruptedException ie) { }
  }

  public void setData( byte [] data )
  { localFile= null; // forget the local file so the new data is used
    this.data= data;
  }
  
  private boolean       noCache;
  private boolean       loadAttempted;
  private boolean       notFound;
  private byte []       data;
  protected String      mime;
  protected String      encoding;
  protected boolean     directory;
  private long          expiry;

  /**
   * Loads only when neither a file nor bytes exist yet, then tries to copy font data to a temp
   * file.
   */
  public void load( FileCache fileCache) throws ForcedTerminationException
  { waitWhilePending();
    if (localFile==null && data==null)
      loadResource( fileCache);
    cacheToTempFile( fileCache);
  }
  
  public BufferedInputStream openStream()
  { return null; }
  
  public boolean isLoadable( FileCache fileCache)
                         throws ForcedTerminationException
  { if (notFound)
      return false;
    if (data==null && localFile==null)
    { byte [] data= fetchBytes( fileCache, false);
      if (notFound)
        return false;
      // Here data is the local result of fetchBytes, not the field.
      if (data==null && localFile==null)
        return false;
    }
    return true;
  }

  public String shortName()
    { if (url==null) return "NULL";
      // Padding with 25 spaces keeps substring(0, 25) from failing on short data: URLs; longer
      // ones are cut to their first 25 characters plus "...".
      return url.startsWith("data:") ? 
                            (url+"                         ").substring(0, 25) + "..." : url; }

  public byte [] getBytes( FileCache fileCache)
                     throws ForcedTerminationException
  { return fetchBytes( fileCache, false); }

  public byte [] fetchBytes( FileCache fileCache, boolean preferTempFile)
                         throws ForcedTerminationException
  { waitWhilePending();
    if (notFound)
      return null;
    // An expired item is reloaded even if bytes are present; if the reload leaves no bytes but a
    // local file, the file is dropped and the providers are asked again.
    if (data==null || isExpired())
    { loadResource( fileCache);
      if (data==null && localFile!=null)
      { // local file gave no data: reload from the source
        localFile= null;
        loadResource( fileCache);
      }
    }
    byte [] tmp= data;
    // Returns the bytes held before clearing: a noCache item hands them out once and keeps
    // nothing, while freeRam or preferTempFile move them to a temp file and drop the RAM copy only
    // if that file was created.
    if (noCache)
    { data=null; }
    else
    if (fileCache.freeRam || preferTempFile)
    { cacheToTempFile( fileCache);
      if (localFile!=null)
        data= null;
    }
    return tmp;
  }

  public int dataLength()
  { return data!=null? data.length : 0; }

  public String getMime()
  { waitWhilePending();
    return mime; }

  public String getNormalizedEncoding()
  { waitWhilePending();
    if (encoding==null)
      return null;
    return EncodingUtil.normalizeEncoding(encoding); }

  public boolean checkNotFound( FileCache fileCache)
                           throws ForcedTerminationException
  { waitWhilePending();
    if (!loadAttempted)
      loadResource( fileCache);
    return notFound; }
    
  public boolean hasContent()
  { waitWhilePending();
    // A local file marked noCache does not count as content.
    return data!=null || (localFile!=null && !noCache); }

  public boolean isDirectory()
  { waitWhilePending();
    if (directory)
      return true;
    if (localFile!=null)
      return localFile.isDirectory();
    return false; }

  public boolean isExpired()
  { waitWhilePending();
    if (expiry>0 && System.currentTimeMillis()>expiry)
      return true;
    return false;
  }

  public void deleteTempFile()
  { waitWhilePending();
    if (localFile!=null && !noCache)
    { if (localFile.getAbsolutePath().indexOf(TEMP_PREFIX)<0)
      { log( LOG_WARN, "attempt to remove non-TMP file: " +
                               localFile.getAbsolutePath()); }
      else
      { log( LOG_CACHE, "remove file: " + localFile.getAbsolutePath());
        localFile.delete();
        localFile= null;
      }
    }
  }

  public File getLocalFile()
  { waitWhilePending();
    return localFile;
  }

  private static final String TEMP_PREFIX= "pdtmp";
  // font data is written to a file in the temp directory
  protected void cacheToTempFile( FileCache fileCache)
  { if (localFile==null && data!=null)
    { try
      { String ext= ".dat";
        // The extension is taken from the last '.', or is the whole URL when there is none; e.g.
        // "fonts/Arial.TTF" gives ".ttf".
        int cut= Math.max(0, url.lastIndexOf('.'));
        ext= url.substring(cut);
        if (ext!=null) ext= ext.toLowerCase();
        // Only font data is written to disk; other types keep localFile null and stay in RAM.
        if (".ttf".equals(ext) || ".otf".equals(ext) ||
              ext.startsWith(".ttc_") ||
              ext.startsWith(".woff")  ||
              ext.startsWith(".woff2") )
        { boolean useUrlName= true;
          File tmp= null;
          File original= null;
          try
          { tmp= new File( System.getProperty("java.io.tmpdir"));
          }
          catch (Exception ex)
          { useUrlName= false; }
          if (useUrlName)
          { String fn= null;
            cut= Math.max( url.lastIndexOf('/'), url.lastIndexOf('\\'));
            // The temp file gets the URL's last path segment, lowercased, so every load of the
            // same font maps to the same name.
            if (cut<0)
            { fn= url;
              original= new File( tmp, fn);
            }
            else
            { if (cut+2<url.length() && url.charAt(cut+2)==':') // drive letter, e.g. D:/...
                cut++;
              if (cut+2<url.length())
              { fn= url.substring( cut+1).toLowerCase();
                original= new File( tmp, fn);
              }
              else
                useUrlName= false;
            }
            // A same-named file of a different length holds other data, so the numbered names
            // 1_name, 2_name … are tried until one is free or has exactly this length; the search
            // is serialized on fileCache.
            if (original!=null && original.exists() &&
                         original.length()!=data.length)
            { synchronized (fileCache)
              { for (int n=1;;n++)
                { original= new File( tmp, n+"_"+fn);
                  if (!original.exists() ||
                       original.exists() &&
                       original.length()==data.length)
                    break;
                }
              }
            }
          }
          // Reached when the temp directory property could not be read or the URL's last segment
          // is shorter than two characters.
          if (!useUrlName)
          { original= File.createTempFile(TEMP_PREFIX, ext);
            original.deleteOnExit();
          }
          log( LOG_CACHE, "write: " + url + " -> " + (original==null?"null":original.getAbsolutePath()));
          // An existing file is taken as the same font and reused without writing; noCache then
          // keeps deleteTempFile from removing it and hasContent from counting it.
          if (useUrlName && original.exists())
            noCache= true;
          else
          { FileOutputStream fos =
                    new FileOutputStream(original);
            fos.write(data);
            fos.close();
            original.deleteOnExit();
          }
          localFile= original;
        }
      }
      catch (FileNotFoundException fnfe)
         { fnfe.printStackTrace(); }
      catch (IOException ioe)
         { ioe.printStackTrace(); }
    }
  }

  /**
   * Runs the load for a pending item; the finally clears pending even on termination, which
   * releases the callers waiting in waitWhilePending, and drops the cache reference.
   */
  public void run()
  { // asynchronous load
    try
    { loadResource( fileCache);
      log( LOG_CACHE, "async load completed: " + url);
      if (noCache)
        data= null;
      else
      if (fileCache.freeRam)
      { cacheToTempFile( fileCache);
        if (localFile!=null)
          data= null;
      }
    }
    catch(ForcedTerminationException fte)
    { /* loading was terminated */ }
    finally
    { pending= false;
      fileCache= null;
    }
  }

  protected void loadResource( FileCache fileCache) throws ForcedTerminationException
  { if (notFound)
      return;
    loadAttempted= true;
    String loc= url;
    if (loc!=null)
    { int cutpos= loc.indexOf(".ttc_");
      if (cutpos>0) // strip the TrueType collection sub-font index
        loc= loc.substring( 0, loc.lastIndexOf('_')); }
    // A local file from an earlier load takes precedence over the providers; if reading it fails,
    // data stays null and the method still returns here.
    if (localFile!=null && localFile.exists())
    { log( LOG_CACHE, "read:  "+loc+" <- "+localFile.getAbsolutePath());
      try
      { ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte [] buf= new byte[2048];
        FileInputStream fis= new FileInputStream( localFile);
        int nRead;
        do
        { nRead= fis.read( buf, 0, buf.length);
          if (nRead>0)
            baos.write( buf, 0, nRead);
        }
        while (nRead>-1);
        baos.close();
        fis.close();
        data= baos.toByteArray();
      }
      catch (IOException e)
      { if (logLevel>=LOG_DEBUG)
          log( LOG_DEBUG, "CACHE cannot restore file: " + localFile.getAbsolutePath());
      }
      return; // already loaded data from temporary file
    }
    // In the provider search redirectNo is checked before it is decremented, so the values 5 down
    // to 1 let five redirects through and the sixth ends the search.
    int redirectNo= MAX_REDIRECTS;
    boolean noRedirect;
    do
    { noRedirect= true;
      // Providers are asked in array order; the first that yields data is remembered in provider
      // for later reloads, while one that yields only a local file ends the search without being
      // remembered.
      if (provider==null)
      { // try all resource providers
        boolean providerFound= false;
        loop:
        for (int n=0; n<fileCache.resourceProviders.length; n++)
        { ResourceProvider op= fileCache.resourceProviders[n];
          log( LOG_DEBUG, "try resource provider: " + (op==null?null:op.getClass().getName()));
          try
          { if (op!=null && op.canLoad( loc, fileCache))
            { log( LOG_CACHE, "capable provider: " + op.getClass().getName());
              providerFound= true;
              // asynchronous loads use a separate provider instance
              if (pending)
              { try
                { op= (ResourceProvider) op.getClass().newInstance(); }
                catch (NoClassDefFoundError ncdfer)
                { log( LOG_ERROR, "cannot instantiate " + op.getClass().getName());
                  break loop;
                }
              }
              try
              { data= op.getResourceAsBytes( loc, fileCache);
                sourceUrl= op.url != null?op.url.toString():null;
                if (data!=null)
                { this.mime= op.getMime();
                  noCache= op.dontCache();
                  localFile= op.localFile();
                  encoding= op.getEncoding();
                  provider= op;
                  // a BOM (byte order mark) in the loaded content
                  // overrides the encoding reported by the provider
                  String bomEncoding= detectEncoding();
                  if (bomEncoding!=null)
                    encoding= bomEncoding;
                  break loop;
                }
                localFile= op.localFile();
                directory= op.isDirectory();
                if (localFile!=null)
                { break loop; }
              }
              catch (RedirectException re)
              { loc= re.location;
                provider= null; // restart with a new provider
                log( LOG_CACHE, "Redirect: " + re.location);
                if (redirectNo--<=0)
                  break loop; // too many redirects
                sourceUrl= re.location;
                noRedirect= false;
                // Leaves the provider loop with noRedirect false, so the do loop restarts the
                // search at the new location.
                break;
              }
              catch (ForcedTerminationException fte)
              { throw fte; }
              catch (Exception ex)
              { fileCache.testTermination();
                op.connection= null;
                log( LOG_CACHE, ex.getMessage());
                if (logLevel >= LOG_DEBUG)
                  ex.printStackTrace();
              }
            }
          }
          catch (ForcedTerminationException fte)
          { throw fte; }
          catch (Exception ex)
          { log( LOG_CACHE, ex.getMessage());
            if (logLevel >= LOG_DEBUG)
              ex.printStackTrace();
          }
        }
        if (noRedirect)
        { if (!providerFound)
            log( LOG_CACHE, "no capable resource provider found to load " + loc);
          break;
        }
      }
      else
      { try
        { log( LOG_TRACE, "use resource provider: " + (provider==null?null:provider.getClass().getName()));
          this.data= provider.getResourceAsBytes( loc, fileCache);
          if (data!=null)
          { this.mime= provider.getMime();
            this.encoding= provider.getEncoding();
            this.noCache= provider.dontCache();
            // a BOM (byte order mark) in the loaded content
            // overrides the encoding reported by the provider
            String bomEncoding= detectEncoding();
            if (bomEncoding!=null)
              encoding= bomEncoding;
          }
          localFile= provider.localFile();
          this.directory= provider.isDirectory();
          break;
        }
        catch (RedirectException re)
        { loc= re.location;
          provider= null; // restart with a new provider
          sourceUrl= re.location;
          log( LOG_CACHE, "Redirect: " + re.location);
          continue;
        }
        catch (IOException ioe)
        { // failure to load
          log( LOG_CACHE, ioe.getMessage());
          if (logLevel >= LOG_DEBUG)
            ioe.printStackTrace();
          break;
        }
      }
    }
    while (true);
    // notFound is permanent: loadResource, fetchBytes and isLoadable return early on every later
    // call.
    if (data==null && localFile==null)
    { if (!"java:/defaultfonts".equals(loc))
      // default fonts pack is not reported as missing
        log(LOG_ERROR, loc + " not found / not readable");
      notFound=true;
    }
  }

  private ResourceProvider provider;
  
  public int getBomLength()
  { waitWhilePending();
    return bomLength;
  }

  private int bomLength;
  /**
   * Checks two-, three- and four-byte marks in that order and records the mark's size in bomLength
   * as a side effect; e.g. data starting FE FF gives "UnicodeBig" with bomLength 2, and data too
   * short for a longer mark returns null.
   */
  private String detectEncoding()
  { if (data.length<2)
      return null;
    if ((0xff & data[0])==0xfe && (0xff&data[1])==0xff)
      return (bomLength=2)==2? "UnicodeBig" : "UnicodeBig";
    if ((0xff & data[0])==0xff && (0xff&data[1])==0xfe)
      return (bomLength=2)==2? "UnicodeLittle" : "UnicodeLittle";
    if (data.length<3)
      return null;
    if ((0xff&data[0])==0xef && (0xff&data[1])==0xbb && (0xff&data[2])==0xbf)
      return (bomLength=3)==3? "UTF8" : "UTF8";
    if (data.length<4)
      return null;
    if ((0xff&data[0])==0x00 && (0xff&data[1])==0x00 && (0xff&data[2])==0xfe && (0xff&data[3])==0xff)
      return (bomLength=4)==4? "UTF-32BE" : "UTF-32BE";
    if ((0xff&data[0])==0xff && (0xff&data[1])==0xfe && (0xff&data[2])==0x00 && (0xff&data[3])==0x00)
      return (bomLength=4)==4? "UTF-32LE" : "UTF-32LE";
    return null;
  }
  
  public String getSourceUrl()
  { waitWhilePending();
    return sourceUrl;
  } 

  private String sourceUrl;
  private volatile boolean pending;
  public FileCache fileCache;

  public String url;
  private File localFile;
}
