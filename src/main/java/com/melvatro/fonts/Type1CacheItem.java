/*
 * Describes a built-in Type1 font in the file cache by name, index and family, with no bytes
 * behind it. Every fetch or stream call returns null and the load and temp-file calls do nothing.
 * The status calls report the item as loadable and present, never expired, never missing and never
 * a directory.
 */
package com.melvatro.fonts;

import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;

import java.io.BufferedInputStream;

/**
 * Cache item for a built-in Type1 font. It has no loadable content.
 */
public class Type1CacheItem extends CachedItem {
    
    public final static String FONT_TYPE1_MIME = "application/x-font-type1";

    public String fontName;
    public int index;
    
    FontCache.FontFamily family;

    /**
     * The url is null and the mime is fixed to the Type1 constant, which Type1Font compares
     * against when choosing AWT metrics.
     */
    public Type1CacheItem( String name, int index, FontCache.FontFamily family, FileCache cache ) {
        super(cache.getLogLevel(), "CACHED T1 ITEM");
        this.url = null;
        this.fontName = name;
        this.index = index;
        this.mime = Type1CacheItem.FONT_TYPE1_MIME;
        encoding = "ISO8859_1";
        this.family = family;
    }

    @Override
    public BufferedInputStream openStream() {
        return null;
    }

    public boolean isCached() {
        return false;
    }

    @Override
    public boolean isLoadable(FileCache cache) {
        return true;
    }

    @Override
    public byte[] getBytes(FileCache cache) {
        return null;
    }

    @Override
    public byte[] fetchBytes( FileCache cache, boolean preferTempFile ) {
        return null;
    }

    @Override
    protected void loadResource(FileCache cache) {
    }

    @Override
    public boolean checkNotFound(FileCache cache) {
        return false;
    }
    
    @Override
    public boolean hasContent() {
        return true;
    }

    @Override
    protected void cacheToTempFile(FileCache cache) {
    }

    @Override
    public void deleteTempFile() {
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
    
}
