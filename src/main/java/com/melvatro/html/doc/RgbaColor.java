/*
 * Holds one colour as four public int channels and converts it to hex text, a PDF fill operator
 * string or an AWT Color. Instances come from an AWT Color, a packed 0xRRGGBB code, separate
 * channels or a copy of another instance. The static initialiser fills namedColors with lowercase
 * names and then copies its keys into colorNames, and this must finish before any static method
 * runs, which class initialisation ensures. getNamedColor hands out copies of table entries, while
 * fromRgb hands out shared cached instances until clearCache empties the cache. darken and lighten
 * change an instance in place, so whether a caller holds a copy or a shared instance decides who
 * sees the change.
 */
package com.melvatro.html.doc;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mutable colour with 0–255 channels, a fixed table of named colours, and a shared cache of opaque
 * colours keyed by packed RGB.
 */
public class RgbaColor {

    /**
     * Synchronized because fromRgb can be called from several threads. The cached instances are
     * shared.
     */
    public static Map<Integer, RgbaColor> colorsByRgb = Collections
            .synchronizedMap(new HashMap<Integer, RgbaColor>());

    /**
     * Channels are meant to hold 0–255, but only the four-argument constructor clamps, and only
     * alpha; other constructors and darken or lighten can leave values outside that range.
     */
    public int red;

    public int green;

    public int blue;

    /**
     * 255 means opaque and 0 fully transparent; toString appends alpha only when it is below 255.
     */
    public int alpha;

    /**
     * Keys are lowercase, and spelling variants such as "gray" and "grey" are separate entries
     * with equal values. The map is public and mutable, so entries added later are seen by
     * getNamedColor but not by isNamedColor, which reads colorNames.
     */
    public static final Map<String, RgbaColor> namedColors = new HashMap<String, RgbaColor>();

    /**
     * Assigned only in the static block, as a snapshot of namedColors' keys taken at that moment.
     */
    private static String[] colorNames;

    static {

        // Runs once, when the class initialises. The empty check keeps the table from being filled
        // twice.
        synchronized (namedColors) {



            if (namedColors.isEmpty()) {

                // Every entry except "transparent" is built with the one-int constructor, so it is
                // opaque with alpha 255.
                namedColors.put("aliceblue", new RgbaColor(0xF0F8FF));
                namedColors.put("antiquewhite", new RgbaColor(0xFAEBD7));
                namedColors.put("aqua", new RgbaColor(0x00FFFF));
                namedColors.put("aquamarine", new RgbaColor(0x7FFFD4));
                namedColors.put("azure", new RgbaColor(0xF0FFFF));
                namedColors.put("beige", new RgbaColor(0xF5F5DC));
                namedColors.put("bisque", new RgbaColor(0xFFE4C4));
                namedColors.put("black", new RgbaColor(0x000000));
                namedColors.put("blanchedalmond", new RgbaColor(0xFFEBCD));
                namedColors.put("blue", new RgbaColor(0x0000FF));
                namedColors.put("blueviolet", new RgbaColor(0x8A2BE2));
                namedColors.put("brown", new RgbaColor(0xA52A2A));
                namedColors.put("burlywood", new RgbaColor(0xDEB887));
                namedColors.put("cadetblue", new RgbaColor(0x5F9EA0));
                namedColors.put("chartreuse", new RgbaColor(0x7FFF00));
                namedColors.put("chocolate", new RgbaColor(0xD2691E));
                namedColors.put("coral", new RgbaColor(0xFF7F50));
                namedColors.put("cornflowerblue", new RgbaColor(0x6495ED));
                namedColors.put("cornsilk", new RgbaColor(0xFFF8DC));
                namedColors.put("crimson", new RgbaColor(0xDC143C));
                namedColors.put("cyan", new RgbaColor(0x00FFFF));
                namedColors.put("darkblue", new RgbaColor(0x00008B));
                namedColors.put("darkcyan", new RgbaColor(0x008B8B));
                namedColors.put("darkgoldenrod", new RgbaColor(0xB8860B));
                namedColors.put("darkgray", new RgbaColor(0xA9A9A9));
                namedColors.put("darkgrey", new RgbaColor(0xA9A9A9));
                namedColors.put("darkgreen", new RgbaColor(0x006400));
                namedColors.put("darkkhaki", new RgbaColor(0xBDB76B));
                namedColors.put("darkmagenta", new RgbaColor(0x8B008B));
                namedColors.put("darkolivegreen", new RgbaColor(0x556B2F));
                namedColors.put("darkorange", new RgbaColor(0xFF8C00));
                namedColors.put("darkorchid", new RgbaColor(0x9932CC));
                namedColors.put("darkred", new RgbaColor(0x8B0000));
                namedColors.put("darksalmon", new RgbaColor(0xE9967A));
                namedColors.put("darkseagreen", new RgbaColor(0x8FBC8F));
                namedColors.put("darkslateblue", new RgbaColor(0x483D8B));
                namedColors.put("darkslategray", new RgbaColor(0x2F4F4F));
                namedColors.put("darkslategrey", new RgbaColor(0x2F4F4F));
                namedColors.put("darkturquoise", new RgbaColor(0x00CED1));
                namedColors.put("darkviolet", new RgbaColor(0x9400D3));
                namedColors.put("deeppink", new RgbaColor(0xFF1493));
                namedColors.put("deepskyblue", new RgbaColor(0x00BFFF));
                namedColors.put("dimgray", new RgbaColor(0x696969));
                namedColors.put("dimgrey", new RgbaColor(0x696969));
                namedColors.put("dodgerblue", new RgbaColor(0x1E90FF));
                namedColors.put("firebrick", new RgbaColor(0xB22222));
                namedColors.put("floralwhite", new RgbaColor(0xFFFAF0));
                namedColors.put("forestgreen", new RgbaColor(0x228B22));
                namedColors.put("fuchsia", new RgbaColor(0xFF00FF));
                namedColors.put("gainsboro", new RgbaColor(0xDCDCDC));
                namedColors.put("ghostwhite", new RgbaColor(0xF8F8FF));
                namedColors.put("gold", new RgbaColor(0xFFD700));
                namedColors.put("goldenrod", new RgbaColor(0xDAA520));
                namedColors.put("gray", new RgbaColor(0x808080));
                namedColors.put("grey", new RgbaColor(0x808080));
                namedColors.put("green", new RgbaColor(0x008000));
                namedColors.put("greenyellow", new RgbaColor(0xADFF2F));
                namedColors.put("honeydew", new RgbaColor(0xF0FFF0));
                namedColors.put("hotpink", new RgbaColor(0xFF69B4));
                namedColors.put("indianred", new RgbaColor(0xCD5C5C));
                namedColors.put("indigo", new RgbaColor(0x4B0082));
                namedColors.put("ivory", new RgbaColor(0xFFFFF0));
                namedColors.put("khaki", new RgbaColor(0xF0E68C));
                namedColors.put("lavender", new RgbaColor(0xE6E6FA));
                namedColors.put("lavenderblush", new RgbaColor(0xFFF0F5));
                namedColors.put("lawngreen", new RgbaColor(0x7CFC00));
                namedColors.put("lemonchiffon", new RgbaColor(0xFFFACD));
                namedColors.put("lightblue", new RgbaColor(0xADD8E6));
                namedColors.put("lightcoral", new RgbaColor(0xF08080));
                namedColors.put("lightcyan", new RgbaColor(0xE0FFFF));
                namedColors.put("lightgoldenrodyellow", new RgbaColor(
                        0xFAFAD2));
                namedColors.put("lightgray", new RgbaColor(0xD3D3D3));
                namedColors.put("lightgrey", new RgbaColor(0xD3D3D3));
                namedColors.put("lightgreen", new RgbaColor(0x90EE90));
                namedColors.put("lightpink", new RgbaColor(0xFFB6C1));
                namedColors.put("lightsalmon", new RgbaColor(0xFFA07A));
                namedColors.put("lightseagreen", new RgbaColor(0x20B2AA));
                namedColors.put("lightskyblue", new RgbaColor(0x87CEFA));
                namedColors.put("lightslategray", new RgbaColor(0x778899));
                namedColors.put("lightslategrey", new RgbaColor(0x778899));
                namedColors.put("lightsteelblue", new RgbaColor(0xB0C4DE));
                namedColors.put("lightyellow", new RgbaColor(0xFFFFE0));
                namedColors.put("lime", new RgbaColor(0x00FF00));
                namedColors.put("limegreen", new RgbaColor(0x32CD32));
                namedColors.put("linen", new RgbaColor(0xFAF0E6));
                namedColors.put("magenta", new RgbaColor(0xFF00FF));
                namedColors.put("maroon", new RgbaColor(0x800000));
                namedColors.put("mediumaquamarine", new RgbaColor(0x66CDAA));
                namedColors.put("mediumblue", new RgbaColor(0x0000CD));
                namedColors.put("mediumorchid", new RgbaColor(0xBA55D3));
                namedColors.put("mediumpurple", new RgbaColor(0x9370D8));
                namedColors.put("mediumseagreen", new RgbaColor(0x3CB371));
                namedColors.put("mediumslateblue", new RgbaColor(0x7B68EE));
                namedColors.put("mediumspringgreen", new RgbaColor(0x00FA9A));
                namedColors.put("mediumturquoise", new RgbaColor(0x48D1CC));
                namedColors.put("mediumvioletred", new RgbaColor(0xC71585));
                namedColors.put("midnightblue", new RgbaColor(0x191970));
                namedColors.put("mintcream", new RgbaColor(0xF5FFFA));
                namedColors.put("mistyrose", new RgbaColor(0xFFE4E1));
                namedColors.put("moccasin", new RgbaColor(0xFFE4B5));
                namedColors.put("navajowhite", new RgbaColor(0xFFDEAD));
                namedColors.put("navy", new RgbaColor(0x000080));
                namedColors.put("oldlace", new RgbaColor(0xFDF5E6));
                namedColors.put("olive", new RgbaColor(0x808000));
                namedColors.put("olivedrab", new RgbaColor(0x6B8E23));
                namedColors.put("orange", new RgbaColor(0xFFA500));
                namedColors.put("orangered", new RgbaColor(0xFF4500));
                namedColors.put("orchid", new RgbaColor(0xDA70D6));
                namedColors.put("palegoldenrod", new RgbaColor(0xEEE8AA));
                namedColors.put("palegreen", new RgbaColor(0x98FB98));
                namedColors.put("paleturquoise", new RgbaColor(0xAFEEEE));
                namedColors.put("palevioletred", new RgbaColor(0xD87093));
                namedColors.put("papayawhip", new RgbaColor(0xFFEFD5));
                namedColors.put("peachpuff", new RgbaColor(0xFFDAB9));
                namedColors.put("peru", new RgbaColor(0xCD853F));
                namedColors.put("pink", new RgbaColor(0xFFC0CB));
                namedColors.put("plum", new RgbaColor(0xDDA0DD));
                namedColors.put("powderblue", new RgbaColor(0xB0E0E6));
                namedColors.put("purple", new RgbaColor(0x800080));
                namedColors.put("red", new RgbaColor(0xFF0000));
                namedColors.put("rosybrown", new RgbaColor(0xBC8F8F));
                namedColors.put("royalblue", new RgbaColor(0x4169E1));
                namedColors.put("saddlebrown", new RgbaColor(0x8B4513));
                namedColors.put("salmon", new RgbaColor(0xFA8072));
                namedColors.put("sandybrown", new RgbaColor(0xF4A460));
                namedColors.put("seagreen", new RgbaColor(0x2E8B57));
                namedColors.put("seashell", new RgbaColor(0xFFF5EE));
                namedColors.put("sienna", new RgbaColor(0xA0522D));
                namedColors.put("silver", new RgbaColor(0xC0C0C0));
                namedColors.put("skyblue", new RgbaColor(0x87CEEB));
                namedColors.put("slateblue", new RgbaColor(0x6A5ACD));
                namedColors.put("slategray", new RgbaColor(0x708090));
                namedColors.put("slategrey", new RgbaColor(0x708090));
                namedColors.put("snow", new RgbaColor(0xFFFAFA));
                namedColors.put("springgreen", new RgbaColor(0x00FF7F));
                namedColors.put("steelblue", new RgbaColor(0x4682B4));
                namedColors.put("tan", new RgbaColor(0xD2B48C));
                namedColors.put("teal", new RgbaColor(0x008080));
                namedColors.put("thistle", new RgbaColor(0xD8BFD8));
                namedColors.put("tomato", new RgbaColor(0xFF6347));
                namedColors.put("turquoise", new RgbaColor(0x40E0D0));
                namedColors.put("violet", new RgbaColor(0xEE82EE));
                namedColors.put("wheat", new RgbaColor(0xF5DEB3));
                namedColors.put("white", new RgbaColor(0xFFFFFF));
                namedColors.put("windowtext", new RgbaColor(0x000000));
                namedColors.put("window", new RgbaColor(0xFFFFFF));
                namedColors.put("whitesmoke", new RgbaColor(0xF5F5F5));
                namedColors.put("yellow", new RgbaColor(0xFFFF00));
                namedColors.put("yellowgreen", new RgbaColor(0x9ACD32));
                // "transparent" is white with alpha 0.
                namedColors.put("transparent", new RgbaColor(0xFFFFFF, 0));

                // Filled in HashMap key order. isNamedColor scans this array linearly.
                colorNames = new String[namedColors.size()];

                // Next free slot in colorNames; it ends equal to the array length because the
                // array was sized from the same map.
                int i = 0;

                // HashMap key order is unspecified, so colorNames has no useful order; the linear
                // scan in isNamedColor does not depend on it.
                for (String name : namedColors.keySet()) {
                    colorNames[i++] = name;
                }

            }
        }
    }

    /**
     * Copies the four channels, which AWT keeps within 0–255; a null color throws
     * NullPointerException on the first getter.
     */
    public RgbaColor(Color color) {
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        this.alpha = color.getAlpha();
    }

    /**
     * getNamedColor relies on this copy so callers never receive the table's own instances.
     */
    public RgbaColor(RgbaColor otherColor) {

        this.red = otherColor.red;
        this.green = otherColor.green;
        this.blue = otherColor.blue;
        this.alpha = otherColor.alpha;
    }

    /**
     * Shift binds tighter than &, so each channel is (code >> n) & 0xFF: 0xFF7F50 gives red 255,
     * green 127, blue 80. Bits above 24 are ignored.
     */
    public RgbaColor(int code, int alpha) {
        // The arithmetic shift keeps sign bits, but the mask drops them, so a negative code still
        // yields 0–255 per channel: -1 gives red, green and blue all 255.
        red = code >> 16 & 0xFF;
        green = code >> 8 & 0xFF;
        blue = code & 0xFF;
        // Unlike the four-channel constructor, alpha is stored without clamping here, so 300 stays
        // 300.
        this.alpha = alpha;
    }

    /**
     * Always opaque, alpha 255.
     */
    public RgbaColor(int code) {
        // Same unpacking as the two-argument constructor with alpha fixed at 255.
        red = code >> 16 & 0xFF;
        green = code >> 8 & 0xFF;
        blue = code & 0xFF;
        this.alpha = 0xFF;
    }

    /**
     * Channels are stored without any range check; alpha is fixed at 255.
     */
    public RgbaColor(int red, int green, int blue) {

        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 0xFF;
    }

    /**
     * Only alpha is clamped to 0–255. The other channels are stored exactly as given.
     */
    public RgbaColor(int red, int green, int blue, int alpha) {

        this.red = red;
        this.green = green;
        this.blue = blue;
        // The two steps clamp into 0–255: an alpha of 300 becomes 255, and -5 becomes 0.
        this.alpha = Math.min(0xFF, alpha);
        this.alpha = Math.max(0x00, this.alpha);
    }

    /**
     * Opaque colours print as "#FF7F50". A lower alpha is appended, as in "#FFFFFF/0" for
     * transparent.
     */
    public String toString() {
        // Each channel is printed as upper-case hex with at least two digits, while alpha is
        // printed in decimal: red 255, green 127, blue 80, alpha 128 gives "#FF7F50/128". A
        // channel above 255 prints more than two digits, for example 256 gives "100".
        return "#" + String.format("%02X", red) + String.format("%02X", green)
                + String.format("%02X", blue) + (alpha < 0xFF ? "/" + alpha : "");
    }


    /**
     * Each channel is divided by 256 and printed with two decimals: 128 gives "0.50", and 255
     * gives 0.996, which prints as "1.00". Alpha is not written.
     */
    public String toPdfColorString() {
        // Locale.ROOT forces a dot as the decimal separator whatever the default locale is, which
        // the PDF text needs. The trailing "rg" is the PDF operator that sets the non-stroking RGB
        // colour, so the result reads like "1.00 0.50 0.31 rg". The width 2 in "%2.2f" never pads,
        // because the output is always at least four characters.
        return ""
        		+ String.format(Locale.ROOT, "%2.2f", (float)red / (float)256)
                + " " + String.format(Locale.ROOT, "%2.2f", (float)green / (float)256)
                + " " + String.format(Locale.ROOT, "%2.2f", (float)blue / (float)256)
                + " " + "rg";
    }

    /**
     * Compares all four channels, alpha included.
     */
    public boolean equals(Object other) {

        // instanceof is false for null, so equals(null) returns false without a
        // NullPointerException.
        if (!(other instanceof RgbaColor)) {
            return false;
        }

        RgbaColor otherColor = (RgbaColor)other;

        return red == otherColor.red && green == otherColor.green && blue == otherColor.blue && alpha == otherColor.alpha;

    }

    public int hashCode() {
        // Uses the same four fields as equals, so equal colours hash equally; opaque black (0, 0,
        // 0, 255) hashes to 255. Because the fields are mutable, an instance used as a hash key
        // must not be changed while it is stored.
        return ((red * 31 + green) * 31 + blue) * 31 + alpha;
    }

    /**
     * The lookup is case-sensitive, so names must already be lowercase. The returned object is a
     * copy of the table entry.
     */
    public static RgbaColor getNamedColor(String name) {


        // No null key is put into the table, so a null name falls through to the null return.
        // "Red" also returns null, because the name is not lowercased here.
        RgbaColor color = namedColors.get(name);
        if (color != null) {
            return new RgbaColor(color);
        }

        return null;
    }

    /**
     * Repeated calls with the same rgb return the same cached, opaque instance. Its fields are
     * public and darken or lighten change it in place, so callers must copy it before changing it.
     */
    public static RgbaColor fromRgb(int rgb) {

        // The key is the full int, not just its low 24 bits, so 0 and 0xFF000000 become separate
        // cache entries that hold identical opaque black colours.
        Integer key = new Integer(rgb);
        RgbaColor color = colorsByRgb.get(key);
        // On a miss, a new opaque instance is built and stored, so later calls with the same rgb
        // return that same object until clearCache runs.
        if (color == null) {
            color = new RgbaColor(rgb);
            colorsByRgb.put(key, color);
        }

        return color;
    }

    /**
     * Multiplies each channel and truncates, capped at 255: 200 with factor 0.5 gives 100, and
     * with 1.5 gives 255. Alpha is unchanged.
     */
    public void darken(float factor) {
        // Only an upper bound is applied. A factor above 1 raises channels toward 255, and a
        // negative factor makes them negative, which toAwtColor then rejects.
        this.red = (int) Math.min(255, red * factor);
        this.green = (int) Math.min(255, green * factor);
        this.blue = (int) Math.min(255, blue * factor);
    }

    /**
     * Adds amount to each channel and truncates, capped at 255: 200 plus 80 gives 255. Alpha is
     * unchanged.
     */
    public void lighten(float amount) {
        // Only an upper bound is applied. A negative amount lowers channels and can take them
        // below 0, for example 50 plus -80 gives -30.
        this.red = (int) Math.min(255, red + amount);
        this.green = (int) Math.min(255, green + amount);
        this.blue = (int) Math.min(255, blue + amount);
    }

    public java.awt.Color toAwtColor(){
        // java.awt.Color throws IllegalArgumentException when any value is outside 0–255, so
        // channels pushed out of range by darken, lighten or the unchecked constructors make this
        // call fail.
        return new java.awt.Color(this.red, this.green, this.blue, this.alpha);
    }


    /**
     * Later fromRgb calls return new instances that are not identical to the ones handed out
     * earlier.
     */
    public static void clearCache() {
        // The map is shared by all threads, so the clear affects every later fromRgb caller.
        // Instances handed out before the clear stay valid but are no longer returned.
        colorsByRgb.clear();
    }

    /**
     * Lowercases the name first, unlike getNamedColor. Null gives false.
     */
    public static boolean isNamedColor(String name) {

        if(name == null){
            return false;
        }

        // Lowercasing makes "Red" and "RED" match the lowercase table names.
        name = name.toLowerCase();

        // colorNames was filled by the static block before any static call can run here, so it is
        // never null at this point.
        for (int i = 0; i < colorNames.length; i++) {

            if (colorNames[i].equals(name)) {
                return true;
            }
        }

        return false;
    }
}
