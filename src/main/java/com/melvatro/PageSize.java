/*
 * Holds page dimensions in points, with named constants for common sizes, constructors that
 * convert from millimetres or pixels, and a parser from names or "WxH" strings. Each constructor
 * ends in normalizeSize, which fills a missing side from the other side, or both sides from A4.
 * rotate returns a swapped copy flagged as rotated. getInstance finds constants by reflection over
 * the static final fields, so any new static final PageSize field becomes a parsable name.
 */
package com.melvatro;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PageSize implements Dimensions {
	/**
	 * These sizes are given in millimetres and converted. The constants without units below are
	 * already in points, e.g. A4 is 595x842.
	 */
	public final static PageSize B5 = new PageSize(176f, 250f, PageSize.Units.MM);
	public final static PageSize B4 = new PageSize(250f, 353f, PageSize.Units.MM);

	public final static PageSize JIS_B5 = new PageSize(182f, 257f, PageSize.Units.MM);
	public final static PageSize JIS_B4 = new PageSize(257f, 364f, PageSize.Units.MM);

	public final static PageSize A10 = new PageSize(74f, 105f);
	public final static PageSize A9 = new PageSize(105f, 148f);
	public final static PageSize A8 = new PageSize(148f, 210f);
	public final static PageSize A7 = new PageSize(210f, 297f);
	public final static PageSize A6 = new PageSize(297f, 421f);
	public final static PageSize A5 = new PageSize(421f, 595f);
	public final static PageSize A4 = new PageSize(595f, 842f);
	public final static PageSize A3 = new PageSize(842f, 1190f);
	public final static PageSize A2 = new PageSize(1190f, 1684f);
	public final static PageSize A1 = new PageSize(1684f, 2384f);
	public final static PageSize A0 = new PageSize(2384f, 3370f);

	public final static PageSize ISOB5 = new PageSize(501f, 709f);
	public final static PageSize ISOB4 = new PageSize(709f, 1002f);
	public final static PageSize ISOB3 = new PageSize(1002f, 1418f);
	public final static PageSize ISOB2 = new PageSize(1418f, 2004f);
	public final static PageSize ISOB1 = new PageSize(2004f, 2836f);
	public final static PageSize ISOB0 = new PageSize(2836f, 4008f);

	public final static PageSize HALFLETTER = new PageSize(396f, 612f);
	public final static PageSize LETTER = new PageSize(612f, 792f);
	public final static PageSize TABLOID = new PageSize(792f, 1224f);
	public final static PageSize LEDGER = new PageSize(1224f, 792f);
	public final static PageSize NOTE = new PageSize(540f, 720f);
	public final static PageSize LEGAL = new PageSize(612f, 1008f);

	public final static PageSize ArchA = new PageSize(648f, 864f);
	public final static PageSize ArchB = new PageSize(864f, 1296f);
	public final static PageSize ArchC = new PageSize(1296f, 1728f);
	public final static PageSize ArchD = new PageSize(1728f, 2592f);
	public final static PageSize ArchE = new PageSize(2592f, 3456f);
	public final static PageSize ArchE1 = new PageSize(2160f, 3024f);

	   
    public float width;
    public float height;
  
    
    
    public PageSize(float width, float height, Units units) {
    	// MM multiplies by 2.835 points per millimetre, e.g. B5 width 176 mm becomes 498.96 pt. PX
    	// divides by 1.35. A unit not handled here leaves both sides at 0, which normalizeSize
    	// turns into A4.
    	switch (units) {
	      case PT: 
	    	  this.width = width; this.height = height; 
	      		break;
	    case MM: 
	      	this.width = width*2.835f; this.height = height*2.835f; 
	      		break;
	    case PX: 
	      	this.width = width/1.35f; this.height = height/1.35f; 
	      		break;
		default:
			break;
    	}
       	normalizeSize();
    }
    
    public PageSize(float width, float height) {
        this.width    = width;
        this.height   = height;
       	normalizeSize();
    }
    
    /**
     * Only rotate uses this constructor, to set the rotated flag.
     */
    private PageSize(float width, float height, boolean rotated) {
        this.width    = width;
        this.height   = height;
        this.rotated  = rotated;
       	normalizeSize();
    }

    // normalize size to A4 when omitted
	private void normalizeSize() {
		// Zero or negative sides count as omitted: 0x0 becomes 595x842, and 0x500 becomes 500x500.
		if (width <=0 && height <=0) {
			width=A4.width;
			height=A4.height;
		}
		else if (width<=0) width=height;
		else if (height<=0) height=width;
	}

	public boolean rotated;
   
    /**
     * Swaps the sides, e.g. A4 595x842 gives 842x595 with rotated true. Rotating that again gives
     * 595x842, still flagged as rotated.
     */
    public PageSize rotate() {
        return new PageSize(height, width, true);
    }
    
    /**
     * Width in millimeters
     */
    public float mmWidth() {
        // Converts back with the same 2.835 factor that the MM constructor uses.
        return width/2.835f;
    }
    
    public float mmHeight() {
        return height/2.835f;
    }
    
    public String toString() {
    	// Sides are truncated, not rounded, e.g. 498.96 prints as 498.
    	return (int)width+"x"+(int)height;
    }

	/**
	 * Parse PageSize instance by lower-case constant name like "a4"<br/>
	 * or string with exact [width]x[height] presentation (like "800x600")
	 * 
	 * @param string
	 * @return PageSize instance or null if nothing valid passed
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public static PageSize getInstance(String string) throws IllegalArgumentException, IllegalAccessException {
		if (string == null)
			return null;
		string = string.trim();
        // Field names are lower-cased before comparing, but the input is only trimmed. So "a4"
        // matches A4 and "archa" matches ArchA, while "A4" matches nothing.
        for (Field field : PageSize.class.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isStatic(mod) && Modifier.isFinal(mod)
                    && field.getName().toLowerCase().equals(string)) {
                return (PageSize) field.get(null);
            }
        }
		// indexOf > 0 requires at least one character before the x. Only a lower-case x splits, so
		// "800X600" yields null.
		if (string.indexOf('x') > 0) {
			String[] split = string.split("x");
			if(split.length==2){
				try {
					int w = Integer.parseInt(split[0].trim()), h = Integer
						.parseInt(split[1].trim());
					
					// The integers are taken as points, e.g. "800x600" gives 800x600. A side of 0
					// is filled by normalizeSize, and a part that is not an integer is caught and
					// yields null.
					return new PageSize(w, h);
				} catch (Exception e) {
				}
			}
		}
		return null;
	}
}
