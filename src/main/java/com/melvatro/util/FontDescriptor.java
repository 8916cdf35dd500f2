package com.melvatro.util;

/**
 * Holds the basic properties of a font
 * 
 */
public class FontDescriptor
{
    String name;
    float  size;
    /**
     * Set from the lineHeight argument; size is kept separately.
     */
    float  height; // line height
    String encoding;

    
    
    public FontDescriptor(String name, float size, float lineHeight, boolean bold, boolean italic, boolean embedded, String encoding)
    {
        this.name = name;
        this.size = size;
        this.height = lineHeight;
        this.encoding = encoding;
    }
    
    
    
    
}
