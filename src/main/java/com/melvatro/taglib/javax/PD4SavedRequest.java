/*
 * Holds one set of page and document output settings as public, mutable fields, most with a
 * default value. It can be serialized and has no methods, so code that fills and reads these
 * fields gives them meaning and checks their values.
 */
package com.melvatro.taglib.javax;

import java.io.Serializable;
import java.util.Map;

public class PD4SavedRequest implements Serializable {

    /**
     * Fixed stream version: if it changes, instances serialized earlier no longer deserialize.
     */
    private static final long serialVersionUID = -1310710910723275117l;

    public String realPath = null;
    public String title = null;
    public String pageSize = "A4";
    public String pageInsets = "10,20,30,40,mm";
    public boolean landscape = false;
    public String pageHeight = "820";
    public boolean showBorders = false;
    public boolean fitToPage = false;
    public String baseUrl = null;
    public String authorName = null;
    public boolean compress = false;
    public String fileName = "file.pdf";
    public boolean useCache = true;
    public String header = null;
    public String footer = null;
    public int pageCount = 0;
    public boolean antialias = true;
    public boolean encrypted = false;
    public boolean printBackground = false;
    public boolean autoBreak = true;
    public short rotation = 0;
    public String password = null;
    public String ownerPassword;
    public String author;

    public boolean smoothing = true;
    public boolean secured = false;
    public String language;
    public boolean verbose = false;
    public boolean protectPhysicalUnitDimensions = false;
    public String content;
    public boolean pdfA;

    /**
     * Raw Map, so serializing this object also needs the map and all its keys and values to be
     * Serializable, or writing fails with NotSerializableException.
     */
    public Map parameters;

}
