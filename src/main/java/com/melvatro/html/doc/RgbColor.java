/*
 * Represents an RGB color with an alpha channel as four public int fields, and turns it into a hex
 * string, an "r g b rg" operator string with fractional components, or a java.awt.Color. Two
 * static maps are shared by all threads. A synchronized cache, filled by fromRgb, lets equal
 * packed values return one shared instance. A table of named colors is filled once in the static
 * initializer, and fromName hands out copies of its entries. scale and brighten change an instance
 * in place, so the copies from fromName can be altered without touching the table.
 */
package com.melvatro.html.doc;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RgbColor {
    /**
     * Keyed by the packed int passed to fromRgb; it grows with each distinct value until
     * clearCache empties it.
     */
    public static Map<Integer, RgbColor> cache = Collections.synchronizedMap(new HashMap());
    /**
     * Channels are public and written directly by scale and brighten; only the four-int
     * constructor clamps anything, and then only alpha.
     */
    public int red;
    public int green;
    public int blue;
    public int alpha;
    /**
     * Declared before the static block, so static initialization creates the map before that block
     * fills it; every key is stored in lower case.
     */
    public static final Map<String, RgbColor> namedColors = new HashMap();
    /**
     * Holds the keys of namedColors in HashMap iteration order, copied in the static block, and
     * isNamedColor scans it; it has no initializer, so it is set only by that block.
     */
    private static String[] colorNames;

    /**
     * Copies alpha too, so a translucent Color keeps its transparency.
     */
    public RgbColor(Color c) {
        this.red = c.getRed();
        this.green = c.getGreen();
        this.blue = c.getBlue();
        this.alpha = c.getAlpha();
    }

    /**
     * Field-by-field copy; fromName uses it so callers get an object independent of the shared
     * table.
     */
    public RgbColor(RgbColor c) {
        this.red = c.red;
        this.green = c.green;
        this.blue = c.blue;
        this.alpha = c.alpha;
    }

    /**
     * Unpacks the low 24 bits as 0xRRGGBB and ignores the top byte, taking alpha as passed; for
     * example 0x00FF8000 gives red 255, green 128, blue 0.
     */
    public RgbColor(int rgb, int alpha) {
        this.red = rgb >> 16 & 255;
        this.green = rgb >> 8 & 255;
        this.blue = rgb & 255;
        this.alpha = alpha;
    }

    /**
     * Same unpacking with alpha fixed at 255, so an alpha byte in the top bits is dropped:
     * 0x80FF0000 yields opaque red 255 because the & 255 mask discards the sign-extended bits.
     */
    public RgbColor(int rgb) {
        this.red = rgb >> 16 & 255;
        this.green = rgb >> 8 & 255;
        this.blue = rgb & 255;
        this.alpha = 255;
    }

    /**
     * Opaque; the three channels are stored as given, with no range check.
     */
    public RgbColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = 255;
    }

    /**
     * Clamps alpha into 0..255, so 300 becomes 255 and -5 becomes 0; red, green and blue are
     * stored unclamped.
     */
    public RgbColor(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        alpha = Math.min(255, alpha);
        this.alpha = Math.max(0, alpha);
    }

    public String toString() {
        // Two upper-case hex digits per channel, with "/alpha" appended only when alpha is below
        // 255: (255, 128, 0, 128) prints "#FF8000/128", and the opaque form prints "#FF8000".
        return "#" + String.format("%02X", this.red) + String.format("%02X", this.green) + String.format("%02X", this.blue) + (this.alpha < 255 ? "/" + this.alpha : "");
    }

    public String toRgOperator() {
        // Divides each channel by 256 and prints two decimals under Locale.ROOT, so the separator
        // is a dot in any default locale: (128, 128, 255) gives "0.50 0.50 1.00 rg", since 255/256
        // rounds to 1.00.
        return "" + String.format(Locale.ROOT, "%2.2f", (float)this.red / 256.0F) + " " + String.format(Locale.ROOT, "%2.2f", (float)this.green / 256.0F) + " " + String.format(Locale.ROOT, "%2.2f", (float)this.blue / 256.0F) + " rg";
    }

    public boolean equals(Object o) {
        if (!(o instanceof RgbColor)) {
            return false;
        } else {
            RgbColor color = (RgbColor)o;
            // All four channels, alpha included, must match, so opaque and translucent versions of
            // one RGB are unequal; hashCode uses the same four fields, keeping the two consistent.
            return this.red == color.red && this.green == color.green && this.blue == color.blue && this.alpha == color.alpha;
        }
    }

    public int hashCode() {
        // For (1, 2, 3, 255): 1*31+2 = 33, then 33*31+3 = 1026, then 1026*31+255 = 32061.
        return ((this.red * 31 + this.green) * 31 + this.blue) * 31 + this.alpha;
    }

    public static RgbColor fromName(String colorName) {
        // The key must match exactly as stored, in lower case; unlike isNamedColor, no case
        // folding happens here, and an unknown name gives null.
        RgbColor colorToSet = namedColors.get(colorName);
        return colorToSet != null ? new RgbColor(colorToSet) : null;
    }

    public static RgbColor fromRgb(int rgb) {
        // Returns the cached instance for this packed value, creating and storing an opaque one on
        // first use, so every caller asking for the same value gets the same object.
        Integer key = rgb;
        RgbColor color = cache.get(key);
        if (color == null) {
            cache.put(key, color = new RgbColor(rgb));
        }

        return color;
    }

    public void scale(float factor) {
        // Multiplies each color channel, caps it at 255 and truncates: factor 1.5 turns red 200
        // into 255 and green 100 into 150; alpha is not touched.
        this.red = (int)Math.min(255.0F, (float)this.red * factor);
        this.green = (int)Math.min(255.0F, (float)this.green * factor);
        this.blue = (int)Math.min(255.0F, (float)this.blue * factor);
    }

    /**
     * Adds amount to each channel and caps it at 255. A negative amount can push components below
     * zero. Fractions are truncated by the int cast.
     */
    public void brighten(float amount) {
        // Alpha is left unchanged; only the three color channels shift.
        this.red = (int)Math.min(255.0F, (float)this.red + amount);
        this.green = (int)Math.min(255.0F, (float)this.green + amount);
        this.blue = (int)Math.min(255.0F, (float)this.blue + amount);
    }

    public Color toAwtColor() {
        // java.awt.Color throws IllegalArgumentException when any component lies outside 0..255,
        // so channels pushed out of range by brighten, or set directly, fail here.
        return new Color(this.red, this.green, this.blue, this.alpha);
    }

    public static void clearCache() {
        // Drops every cached instance; objects already handed out stay usable, and later fromRgb
        // calls build new ones.
        cache.clear();
    }

    public static boolean isNamedColor(String color) {
        if (color == null) {
            return false;
        } else {
            // Lower-cases the input and then scans every stored name, so "Red" and "RED" both
            // match; null returns false before any scan.
            color = color.toLowerCase();

            for(int i = 0; i < colorNames.length; ++i) {
                if (colorNames[i].equals(color)) {
                    return true;
                }
            }

            return false;
        }
    }

    static {
        // Each packed value goes through RgbColor(int) as 0xRRGGBB and is therefore opaque; the
        // one exception is transparent, which is built with alpha 0.
        synchronized(namedColors) {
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
                // Sized from the finished map, so it must be built after the last put; alias pairs
                // such as gray and grey are separate keys and both appear.
                colorNames = new String[namedColors.size()];
                int i = 0;

                for (String name : namedColors.keySet()) {
                    colorNames[i++] = name;
                }
            }

        }
    }
}
