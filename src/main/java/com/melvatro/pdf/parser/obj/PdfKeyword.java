package com.melvatro.pdf.parser.obj;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class representing PDF keyword object.
 */
public class PdfKeyword implements PdfObject2
{
    /**
     * Keyword name
     */
    public String text;
    
    /**
     * Cache of PdfKeyword instances by keyword name
     */
    private static Map cache = Collections.synchronizedMap(new HashMap());

    /**
     * PdfKeyword constructor 
     * @param text Keyword name
     */
    public PdfKeyword(String text)
    {
        this.text = text;
    }

    /**
     * Returns the shared keyword instance for the given name, creating and caching it if absent
     * @param keyword Keyword name
     * @return Cached keyword instance
     */
    public static PdfKeyword get(String keyword)
    {
        // A first lookup without the lock returns an existing instance quickly; the synchronized
        // map makes this single get consistent.
        PdfKeyword result = (PdfKeyword) cache.get(keyword);
        if (result != null)
        {
            return result;
        }
        // Locking the map and looking up again means two threads asking for the same new keyword
        // still share one instance.
        synchronized (cache)
        {
            result = (PdfKeyword) cache.get(keyword);
            if (result != null)
            {
                return result;
            }
            result = new PdfKeyword(keyword);
            cache.put(keyword, result);
            return result;
        }

    }

    /**
     * Returns string representation of PdfKeyword object
     * @return Keyword name
     */
    @Override
    public String toString()
    {
        return text;
    }

    /**
     * Retrieves the type of PdfObject instance as an integer.
     * @return PDF Object type
     */
    @Override
    public int  getType()
    {
        return TYPE_KEYWORD;
    }
}
