/*
 * Represents an RGB color with an alpha channel as four public int fields, built from a packed
 * 0xRRGGBB int, separate channels, an AWT Color or another instance. A static table maps
 * lower-case color names to instances. forName hands out copies from that table, and isNamedColor
 * checks a name against a key array built from it. fromRgb goes through a separate synchronized
 * cache keyed by the packed int, which clearCache empties. Instances can be changed in place by
 * scale and brighten, printed as a hex string, and turned into a java.awt.Color.
 */
package com.melvatro.html.doc;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RgbColor {
    /**
     * Keyed by the packed int passed to fromRgb, and each single get or put locks the map. The
     * instances stored here are the very objects handed back to callers, not copies.
     */
    public static Map<Integer, RgbColor> rgbCache = Collections.synchronizedMap(new HashMap<Integer, RgbColor>());
    /**
     * Channels are 0..255 when built from a packed int or an AWT Color. The three- and
     * four-argument constructors store red, green and blue unchecked, and only the four-argument
     * one clamps alpha.
     */
    public int red;
    public int green;
    public int blue;
    public int alpha;
    /**
     * Filled once in the static block below and read by forName. Every key is lower case, so
     * lookups only match lower-case names.
     */
    public static final Map<String, RgbColor> namedColors = new HashMap<String, RgbColor>();
    /**
     * Holds the same keys as namedColors, in the map's iteration order, so isNamedColor can scan
     * them with a plain loop.
     */
    private static String[] colorNames;

    static {
        // Builds the table once when the class loads. Every entry uses the one-argument
        // constructor and so gets alpha 255, except transparent, which is built with alpha 0. Some
        // names share a value, such as the gray and grey spellings, and each spelling is its own
        // key.
        synchronized (namedColors) {
            if (namedColors.isEmpty()) {
                namedColors.put("aliceblue", new RgbColor(15792383));
                namedColors.put("antiquewhite", new RgbColor(16444375));
                namedColors.put("aqua", new RgbColor(65535));
                namedColors.put("aquamarine", new RgbColor(8388564));
                namedColors.put("azure", new RgbColor(15794175));
                namedColors.put("beige", new RgbColor(16119260));
                namedColors.put("bisque", new RgbColor(16770244));
                namedColors.put("black", new RgbColor(0));
                namedColors.put("blanchedalmond", new RgbColor(16772045));
                namedColors.put("blue", new RgbColor(255));
                namedColors.put("blueviolet", new RgbColor(9055202));
                namedColors.put("brown", new RgbColor(10824234));
                namedColors.put("burlywood", new RgbColor(14596231));
                namedColors.put("cadetblue", new RgbColor(6266528));
                namedColors.put("chartreuse", new RgbColor(8388352));
                namedColors.put("chocolate", new RgbColor(13789470));
                namedColors.put("coral", new RgbColor(16744272));
                namedColors.put("cornflowerblue", new RgbColor(6591981));
                namedColors.put("cornsilk", new RgbColor(16775388));
                namedColors.put("crimson", new RgbColor(14423100));
                namedColors.put("cyan", new RgbColor(65535));
                namedColors.put("darkblue", new RgbColor(139));
                namedColors.put("darkcyan", new RgbColor(35723));
                namedColors.put("darkgoldenrod", new RgbColor(12092939));
                namedColors.put("darkgray", new RgbColor(11119017));
                namedColors.put("darkgrey", new RgbColor(11119017));
                namedColors.put("darkgreen", new RgbColor(25600));
                namedColors.put("darkkhaki", new RgbColor(12433259));
                namedColors.put("darkmagenta", new RgbColor(9109643));
                namedColors.put("darkolivegreen", new RgbColor(5597999));
                namedColors.put("darkorange", new RgbColor(16747520));
                namedColors.put("darkorchid", new RgbColor(10040012));
                namedColors.put("darkred", new RgbColor(9109504));
                namedColors.put("darksalmon", new RgbColor(15308410));
                namedColors.put("darkseagreen", new RgbColor(9419919));
                namedColors.put("darkslateblue", new RgbColor(4734347));
                namedColors.put("darkslategray", new RgbColor(3100495));
                namedColors.put("darkslategrey", new RgbColor(3100495));
                namedColors.put("darkturquoise", new RgbColor(52945));
                namedColors.put("darkviolet", new RgbColor(9699539));
                namedColors.put("deeppink", new RgbColor(16716947));
                namedColors.put("deepskyblue", new RgbColor(49151));
                namedColors.put("dimgray", new RgbColor(6908265));
                namedColors.put("dimgrey", new RgbColor(6908265));
                namedColors.put("dodgerblue", new RgbColor(2003199));
                namedColors.put("firebrick", new RgbColor(11674146));
                namedColors.put("floralwhite", new RgbColor(16775920));
                namedColors.put("forestgreen", new RgbColor(2263842));
                namedColors.put("fuchsia", new RgbColor(16711935));
                namedColors.put("gainsboro", new RgbColor(14474460));
                namedColors.put("ghostwhite", new RgbColor(16316671));
                namedColors.put("gold", new RgbColor(16766720));
                namedColors.put("goldenrod", new RgbColor(14329120));
                namedColors.put("gray", new RgbColor(8421504));
                namedColors.put("grey", new RgbColor(8421504));
                namedColors.put("green", new RgbColor(32768));
                namedColors.put("greenyellow", new RgbColor(11403055));
                namedColors.put("honeydew", new RgbColor(15794160));
                namedColors.put("hotpink", new RgbColor(16738740));
                namedColors.put("indianred", new RgbColor(13458524));
                namedColors.put("indigo", new RgbColor(4915330));
                namedColors.put("ivory", new RgbColor(16777200));
                namedColors.put("khaki", new RgbColor(15787660));
                namedColors.put("lavender", new RgbColor(15132410));
                namedColors.put("lavenderblush", new RgbColor(16773365));
                namedColors.put("lawngreen", new RgbColor(8190976));
                namedColors.put("lemonchiffon", new RgbColor(16775885));
                namedColors.put("lightblue", new RgbColor(11393254));
                namedColors.put("lightcoral", new RgbColor(15761536));
                namedColors.put("lightcyan", new RgbColor(14745599));
                namedColors.put("lightgoldenrodyellow", new RgbColor(16448210));
                namedColors.put("lightgray", new RgbColor(13882323));
                namedColors.put("lightgrey", new RgbColor(13882323));
                namedColors.put("lightgreen", new RgbColor(9498256));
                namedColors.put("lightpink", new RgbColor(16758465));
                namedColors.put("lightsalmon", new RgbColor(16752762));
                namedColors.put("lightseagreen", new RgbColor(2142890));
                namedColors.put("lightskyblue", new RgbColor(8900346));
                namedColors.put("lightslategray", new RgbColor(7833753));
                namedColors.put("lightslategrey", new RgbColor(7833753));
                namedColors.put("lightsteelblue", new RgbColor(11584734));
                namedColors.put("lightyellow", new RgbColor(16777184));
                namedColors.put("lime", new RgbColor(65280));
                namedColors.put("limegreen", new RgbColor(3329330));
                namedColors.put("linen", new RgbColor(16445670));
                namedColors.put("magenta", new RgbColor(16711935));
                namedColors.put("maroon", new RgbColor(8388608));
                namedColors.put("mediumaquamarine", new RgbColor(6737322));
                namedColors.put("mediumblue", new RgbColor(205));
                namedColors.put("mediumorchid", new RgbColor(12211667));
                namedColors.put("mediumpurple", new RgbColor(9662680));
                namedColors.put("mediumseagreen", new RgbColor(3978097));
                namedColors.put("mediumslateblue", new RgbColor(8087790));
                namedColors.put("mediumspringgreen", new RgbColor(64154));
                namedColors.put("mediumturquoise", new RgbColor(4772300));
                namedColors.put("mediumvioletred", new RgbColor(13047173));
                namedColors.put("midnightblue", new RgbColor(1644912));
                namedColors.put("mintcream", new RgbColor(16121850));
                namedColors.put("mistyrose", new RgbColor(16770273));
                namedColors.put("moccasin", new RgbColor(16770229));
                namedColors.put("navajowhite", new RgbColor(16768685));
                namedColors.put("navy", new RgbColor(128));
                namedColors.put("oldlace", new RgbColor(16643558));
                namedColors.put("olive", new RgbColor(8421376));
                namedColors.put("olivedrab", new RgbColor(7048739));
                namedColors.put("orange", new RgbColor(16753920));
                namedColors.put("orangered", new RgbColor(16729344));
                namedColors.put("orchid", new RgbColor(14315734));
                namedColors.put("palegoldenrod", new RgbColor(15657130));
                namedColors.put("palegreen", new RgbColor(10025880));
                namedColors.put("paleturquoise", new RgbColor(11529966));
                namedColors.put("palevioletred", new RgbColor(14184595));
                namedColors.put("papayawhip", new RgbColor(16773077));
                namedColors.put("peachpuff", new RgbColor(16767673));
                namedColors.put("peru", new RgbColor(13468991));
                namedColors.put("pink", new RgbColor(16761035));
                namedColors.put("plum", new RgbColor(14524637));
                namedColors.put("powderblue", new RgbColor(11591910));
                namedColors.put("purple", new RgbColor(8388736));
                namedColors.put("red", new RgbColor(16711680));
                namedColors.put("rosybrown", new RgbColor(12357519));
                namedColors.put("royalblue", new RgbColor(4286945));
                namedColors.put("saddlebrown", new RgbColor(9127187));
                namedColors.put("salmon", new RgbColor(16416882));
                namedColors.put("sandybrown", new RgbColor(16032864));
                namedColors.put("seagreen", new RgbColor(3050327));
                namedColors.put("seashell", new RgbColor(16774638));
                namedColors.put("sienna", new RgbColor(10506797));
                namedColors.put("silver", new RgbColor(12632256));
                namedColors.put("skyblue", new RgbColor(8900331));
                namedColors.put("slateblue", new RgbColor(6970061));
                namedColors.put("slategray", new RgbColor(7372944));
                namedColors.put("slategrey", new RgbColor(7372944));
                namedColors.put("snow", new RgbColor(16775930));
                namedColors.put("springgreen", new RgbColor(65407));
                namedColors.put("steelblue", new RgbColor(4620980));
                namedColors.put("tan", new RgbColor(13808780));
                namedColors.put("teal", new RgbColor(32896));
                namedColors.put("thistle", new RgbColor(14204888));
                namedColors.put("tomato", new RgbColor(16737095));
                namedColors.put("turquoise", new RgbColor(4251856));
                namedColors.put("violet", new RgbColor(15631086));
                namedColors.put("wheat", new RgbColor(16113331));
                namedColors.put("white", new RgbColor(16777215));
                namedColors.put("windowtext", new RgbColor(0));
                namedColors.put("window", new RgbColor(16777215));
                namedColors.put("whitesmoke", new RgbColor(16119285));
                namedColors.put("yellow", new RgbColor(16776960));
                namedColors.put("yellowgreen", new RgbColor(10145074));
                namedColors.put("transparent", new RgbColor(16777215, 0));

                // Runs only after all puts, so the array length matches the final map size. Names
                // put into namedColors later are not seen by isNamedColor.
                colorNames = new String[namedColors.size()];
                int ui = 0;
                for (String name : namedColors.keySet()) {
                    RgbColor.colorNames[ui++] = name;
                }

            }
        }
    }

    /**
     * Copies all four channels from the AWT color, so its alpha is kept rather than reset to 255.
     */
    public RgbColor(Color col) {
        red = col.getRed();
        green = col.getGreen();
        blue = col.getBlue();
        alpha = col.getAlpha();
    }

    /**
     * Copy constructor used by forName, so a caller gets an instance separate from the shared
     * table entry.
     */
    public RgbColor(RgbColor col) {
        red = col.red;
        green = col.green;
        blue = col.blue;
        alpha = col.alpha;
    }

    /**
     * Unpacks bits 16-23 as red, 8-15 as green and 0-7 as blue, and the masks drop anything above
     * bit 23. For 0xFF123456, red is 0x12, green 0x34 and blue 0x56. Alpha is stored as given,
     * without clamping.
     */
    public RgbColor(int col, int alpha) {
        this.red = (col >> 16) & 0xFF;
        this.green = (col >> 8) & 0xFF;
        this.blue = col & 0xFF;
        this.alpha = alpha;
    }

    /**
     * Same unpacking as the two-argument form, with alpha fixed at 255.
     */
    public RgbColor(int col) {
        this.red = (col >> 16) & 0xFF;
        this.green = (col >> 8) & 0xFF;
        this.blue = col & 0xFF;
        this.alpha = 255;
    }

    /**
     * Stores the three channels as given, with no range check, and sets alpha to 255.
     */
    public RgbColor(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = 255;
    }

    /**
     * Clamps only alpha into 0..255: a=300 gives 255 and a=-5 gives 0. Red, green and blue are
     * stored unchanged.
     */
    public RgbColor(int r, int g, int b, int a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = Math.min(255, a);
        this.alpha = Math.max(0, this.alpha);
    }


    /**
     * Prints each channel as two upper-case hex digits, then adds /alpha only when alpha is below
     * 255. Red 255, green 128, blue 0 and alpha 128 give #FF8000/128, while the same color with
     * alpha 255 gives #FF8000. A channel outside 0..255 prints more than two digits.
     */
    @Override
    public String toString() {
        return "#" + String.format("%02X", red) + String.format("%02X", green) + String.format("%02X", blue) + (alpha < 255 ? "/" + alpha : "");
    }


    /**
     * Compares all four channels.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument or an object of another type fails the instanceof test and gives false.
        if (!(o instanceof RgbColor)) return false;
        RgbColor oo = (RgbColor) o;
        return red == oo.red && green == oo.green &&
                blue == oo.blue && alpha == oo.alpha;
    }

    /**
     * Mixes the channels that equals compares, so equal colors get equal hashes. Red 1 with the
     * others 0 gives ((1*31+0)*31+0)*31+0 = 29791.
     */
    @Override
    public int hashCode() {
        return ((red * 31 + green) * 31 + blue) * 31 + alpha;
    }


    /**
     * Exact, case-sensitive lookup in namedColors, so "Red" returns null. A copy is returned, so
     * the shared entry stays unchanged. Unknown names give null.
     */
    public static RgbColor forName(String name) {
        // A null name finds no entry, because no null key is ever stored, so it also gives null.
        final RgbColor col = namedColors.get(name);
        if (col != null) return new RgbColor(col);
        return null;
    }

    /**
     * Returns the cached instance for the packed value, creating and storing one on a miss.
     * Repeated calls with the same int give the same object, unlike forName, which copies. A new
     * entry gets alpha 255 from the one-argument constructor.
     */
    public static RgbColor fromRgb(int rgb) {
        Integer key = new Integer(rgb);
        RgbColor col = rgbCache.get(key);
        if (col == null) {
            col = new RgbColor(rgb);
            rgbCache.put(key, col);
        }
        return col;
    }


    /**
     * Multiplies red, green and blue by amount, caps each at 255 and truncates toward zero,
     * leaving alpha untouched. Red 200 at 1.5 gives 300, which is capped to 255, and red 3 at 0.5
     * gives 1.5, stored as 1. No lower bound is applied, so a negative amount gives negative
     * channels.
     */
    public void scale(float amount) {
        red = (int) Math.min(255, red * amount);
        green = (int) Math.min(255, green * amount);
        blue = (int) Math.min(255, blue * amount);
    }


    /**
     * Adds amount to red, green and blue and caps each at 255, leaving alpha unchanged. 250 plus
     * 10 gives 255, and 100 plus 2.7 gives 102 after truncation.
     */
    public void brighten(float amount) {
        red = (int) Math.min(255, red + amount);
        green = (int) Math.min(255, green + amount);
        blue = (int) Math.min(255, blue + amount);
    }

    /**
     * java.awt.Color's four-int constructor throws IllegalArgumentException when any value lies
     * outside 0..255. Out-of-range channels from the three- or four-argument constructors or from
     * scale therefore fail here.
     */
    public Color toAwtColor() {
        return new Color(red, green, blue, alpha);
    }

    /**
     * Empties only the fromRgb cache and leaves namedColors alone. Instances already returned keep
     * working, and the next fromRgb call for a value builds a new object.
     */
    public static void clearCache() {
        rgbCache.clear();
    }

    /**
     * Lower-cases the input before a linear scan of colorNames, so the check ignores case: "Red"
     * passes here, unlike in forName. A null name gives false instead of throwing.
     */
    public static boolean isNamedColor(String colorName) {
        if (colorName == null) return false;
        colorName = colorName.toLowerCase();
        for (int i = 0; i < RgbColor.colorNames.length; i++) {
            if (RgbColor.colorNames[i].equals(colorName)) return true;
        }
        return false;
    }


}
