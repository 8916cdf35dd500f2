package com.melvatro.html.doc.css;

import com.melvatro.Dimensions;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.css.CssContext;
import com.melvatro.css.CssDeclarations;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssString;
import com.melvatro.css.CssValue;
import com.melvatro.css.FontFaceRule;
import com.melvatro.css.ImportRule;
import com.melvatro.css.CssColor;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssError;
import com.melvatro.css.CssInteger;
import com.melvatro.css.CssList;
import com.melvatro.css.CssOpaque;
import com.melvatro.css.CssUrl;
import com.melvatro.css.LazyValue;
import com.melvatro.css.PageRule;
import com.melvatro.css.StyleSheet;
import com.melvatro.css.util.AttributeSource;
import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.css.util.SaxAttributes;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.CssCalc;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.ParserHandler;
import com.melvatro.util.ColorUtils;
import com.melvatro.util.LruMap;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

import static com.melvatro.html.doc.util.CssLength.Unit.Fixed;
import static com.melvatro.html.doc.util.CssLength.Unit.Fraction;
import static com.melvatro.html.doc.util.CssLength.Unit.Percent;
import static com.melvatro.html.doc.util.CssLength.Unit.Relative;
import static com.melvatro.html.doc.util.CssLength.Unit.RootRelative;

/**
 * Each instance owns its two rule contexts, its scale factor, the base url used for relative urls
 * and the set of sheet urls already parsed; the color and size tables and the converted-value
 * cache are static and shared by every instance.
 */
public class CssParser
        extends BaseCssProcessor {

    public static final double MM_PER_INCH = 25.4;
    /**
     * Multiplier for mm values, and ten times it for cm, applied before the scale factor in
     * convertValue and toLength; with the default scale, 1mm becomes 2.835 × 1.35 ≈ 3.83.
     */
    public static final double POINTS_PER_MM = 2.835;
    /**
     * Multiplier for in values before scaling; with the default scale, 1in becomes 72 × 1.35 =
     * 97.2.
     */
    public static final double POINTS_PER_INCH = 72;    
    /**
     * Used for absolute units whenever scaleFactor is zero or negative; a positive scaleFactor
     * replaces it with its reciprocal, so a scaleFactor of 2 multiplies pt, pc, in, cm and mm
     * values by 0.5.
     */
    public static final double DEFAULT_SCALE = 1.35;
    public static final double DEFAULT_EM_SIZE = 0.9 * 18.;
    /**
     * Size passed to the LruMap that backs valueCache.
     */
    public static final int CACHE_SIZE = 10000;

    /**
     * Width that splitBorderShorthand starts from when a border shorthand names no width; that
     * method compares against this exact instance to tell whether a width has been chosen yet, so
     * it has to remain one shared object.
     */
    private static final CssValue DEFAULT_BORDER_WIDTH = new CssNumber(3.0, "px");
    /**
     * Shared by all parser instances and keyed by property name, scale factor and attribute text.
     */
    private static Map valueCache = Collections.synchronizedMap(new LruMap(CACHE_SIZE));
    /**
     * The default-sheet parser receives true for both flags that the author parser receives as
     * screenMedia and printMedia; the author parser also serves parseInlineStyle and the
     * single-value parses in resolveCachedValue, so all three feed one error list.
     */
    private com.melvatro.css.CssParser defaultSheetParser, authorSheetParser;
    /**
     * parseDefaultStyles fills defaultRules, while parseStyleSheet, parseInlineStyle and
     * applyDeclarations write only into authorRules.
     */
    public CssContext defaultRules, authorRules;
    private FontCache fontCache;
    /**
     * A positive value sets the multiplier for absolute units to its reciprocal; it is also
     * written into every value-cache key, so instances created with different factors never read
     * each other's converted values.
     */
    private double scaleFactor = -1d;
    /**
     * Created on the first parseStyleSheet call with a null rel and never emptied, so on one
     * instance a url is parsed at most once through that path, whether it came as a top-level
     * sheet or as an import.
     */
    private HashSet visitedUrls;
    /**
     * importsDisabled is read from configuration in the constructor; defaultLoaded is set once
     * default.css has been parsed; screenMedia and printMedia are handed to the author parser and
     * also decide which media names parseMediaTypes treats as unrestricted.
     */
    private boolean importsDisabled, defaultLoaded, skipDefaults, screenMedia, printMedia;
    private URL baseUrl;
    private AttributeSource attributeSource;

    /**
     * Maps lowercase color names to 0xRRGGBB integers; convertValue lowercases keyword and string
     * text before the lookup, so mixed-case names still match.
     */
    public static Map<String, Integer> NAMED_COLORS = Collections.synchronizedMap(new HashMap<>());
    /**
     * HTML font sizes 1 to 7 as Fixed lengths, read for the size attribute of a FONT tag.
     */
    public static Map<Integer, CssLength> FONT_SIZE_BY_NUMBER = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the CSS font-size keywords, which convertValue returns for font-size, and the signed
     * sizes of a FONT size attribute, which applyDeclarations looks up by the attribute's exact
     * text.
     */
    public static Map<String, CssLength> FONT_SIZE_BY_KEYWORD = Collections.synchronizedMap(new HashMap<>());
    /**
     * Copy of the NAMED_COLORS keys taken once in the static block and scanned by isNamedColor; a
     * name added to NAMED_COLORS afterwards does not appear in it.
     */
    private static String[] NAMED_COLOR_NAMES;

    static {

        // The tables start empty, so each guarded block fills its table when the class is
        // initialised; all colors are put before the name array is sized, so the array gets one
        // slot per key.
        if (NAMED_COLORS.isEmpty()) {

            NAMED_COLORS.put("aliceblue", new Integer(0xf0f8ff));  //  240,248,255
            NAMED_COLORS.put("antiquewhite", new Integer(0xfaebd7));  //  250,235,215
            NAMED_COLORS.put("aqua", new Integer(0x00ffff));  //    0,255,255
            NAMED_COLORS.put("aquamarine", new Integer(0x7fffd4));  //  127,255,212
            NAMED_COLORS.put("azure", new Integer(0xf0ffff));  //  240,255,255
            NAMED_COLORS.put("beige", new Integer(0xf5f5dc));  //  245,245,220
            NAMED_COLORS.put("bisque", new Integer(0xffe4c4));  //  255,228,196
            NAMED_COLORS.put("black", new Integer(0x000000));  //    0,  0,  0
            NAMED_COLORS.put("blanchedalmond", new Integer(0xffebcd));  //  255,235,205
            NAMED_COLORS.put("blue", new Integer(0x0000ff));  //    0,  0,255
            NAMED_COLORS.put("blueviolet", new Integer(0x8a2be2));  //  138, 43,226
            NAMED_COLORS.put("brown", new Integer(0xa52a2a));  //  165, 42, 42
            NAMED_COLORS.put("burlywood", new Integer(0xdeb887));  //  222,184,135
            NAMED_COLORS.put("cadetblue", new Integer(0x5f9ea0));  //   95,158,160
            NAMED_COLORS.put("chartreuse", new Integer(0x7fff00));  //  127,255,  0
            NAMED_COLORS.put("chocolate", new Integer(0xd2691e));  //  210,105, 30
            NAMED_COLORS.put("coral", new Integer(0xff7f50));  //  255,127, 80
            NAMED_COLORS.put("cornflowerblue", new Integer(0x6495ed));  //  100,149,237
            NAMED_COLORS.put("cornsilk", new Integer(0xfff8dc));  //  255,248,220
            NAMED_COLORS.put("crimson", new Integer(0xdc143c));  //  220, 20, 60
            NAMED_COLORS.put("cyan", new Integer(0x00ffff));  //    0,255,255
            NAMED_COLORS.put("darkblue", new Integer(0x00008b));  //    0,  0,139
            NAMED_COLORS.put("darkcyan", new Integer(0x008b8b));  //    0,139,139
            NAMED_COLORS.put("darkgoldenrod", new Integer(0xb8860b));  //  184,134, 11
            NAMED_COLORS.put("darkgray", new Integer(0xa9a9a9));  //  169,169,169
            NAMED_COLORS.put("darkgrey", new Integer(0xa9a9a9));  //  169,169,169
            NAMED_COLORS.put("darkgreen", new Integer(0x006400));  //    0,100,  0
            NAMED_COLORS.put("darkkhaki", new Integer(0xbdb76b));  //  189,183,107
            NAMED_COLORS.put("darkmagenta", new Integer(0x8b008b));  //  139,  0,139
            NAMED_COLORS.put("darkolivegreen", new Integer(0x556b2f));  //   85,107, 47
            NAMED_COLORS.put("darkorange", new Integer(0xff8c00));  //  255,140,  0
            NAMED_COLORS.put("darkorchid", new Integer(0x9932cc));  //  153, 50,204
            NAMED_COLORS.put("darkred", new Integer(0x8b0000));  //  139,  0,  0
            NAMED_COLORS.put("darksalmon", new Integer(0xe9967a));  //  233,150,122
            NAMED_COLORS.put("darkseagreen", new Integer(0x8fbc8f));  //  143,188,143
            NAMED_COLORS.put("darkslateblue", new Integer(0x483d8b));  //   72, 61,139
            NAMED_COLORS.put("darkslategray", new Integer(0x2f4f4f));  //   47, 79, 79
            NAMED_COLORS.put("darkslategrey", new Integer(0x2f4f4f));  //   47, 79, 79
            NAMED_COLORS.put("darkturquoise", new Integer(0x00ced1));  //    0,206,209
            NAMED_COLORS.put("darkviolet", new Integer(0x9400d3));  //  148,  0,211
            NAMED_COLORS.put("deeppink", new Integer(0xff1493));  //  255, 20,147
            NAMED_COLORS.put("deepskyblue", new Integer(0x00bfff));  //    0,191,255
            NAMED_COLORS.put("dimgray", new Integer(0x696969));  //  105,105,105
            NAMED_COLORS.put("dimgrey", new Integer(0x696969));  //  105,105,105
            NAMED_COLORS.put("dodgerblue", new Integer(0x1e90ff));  //   30,144,255
            NAMED_COLORS.put("firebrick", new Integer(0xb22222));  //  178, 34, 34
            NAMED_COLORS.put("floralwhite", new Integer(0xfffaf0));  //  255,250,240
            NAMED_COLORS.put("forestgreen", new Integer(0x228b22));  //   34,139, 34
            NAMED_COLORS.put("fuchsia", new Integer(0xff00ff));  //  255,  0,255
            NAMED_COLORS.put("gainsboro", new Integer(0xdcdcdc));  //  220,220,220
            NAMED_COLORS.put("ghostwhite", new Integer(0xf8f8ff));  //  248,248,255
            NAMED_COLORS.put("gold", new Integer(0xffd700));  //  255,215,  0
            NAMED_COLORS.put("goldenrod", new Integer(0xdaa520));  //  218,165, 32
            NAMED_COLORS.put("gray", new Integer(0x808080));  //  128,128,128
            NAMED_COLORS.put("grey", new Integer(0x808080));  //  128,128,128
            NAMED_COLORS.put("green", new Integer(0x008000));  //    0,128,  0
            NAMED_COLORS.put("greenyellow", new Integer(0xadff2f));  //  173,255, 47
            NAMED_COLORS.put("honeydew", new Integer(0xf0fff0));  //  240,255,240
            NAMED_COLORS.put("hotpink", new Integer(0xff69b4));  //  255,105,180
            NAMED_COLORS.put("indianred", new Integer(0xcd5c5c));  //  205, 92, 92
            NAMED_COLORS.put("indigo", new Integer(0x4b0082));  //   75,  0,130
            NAMED_COLORS.put("ivory", new Integer(0xfffff0));  //  255,255,240
            NAMED_COLORS.put("khaki", new Integer(0xf0e68c));  //  240,230,140
            NAMED_COLORS.put("lavender", new Integer(0xe6e6fa));  //  230,230,250
            NAMED_COLORS.put("lavenderblush", new Integer(0xfff0f5));  //  255,240,245
            NAMED_COLORS.put("lawngreen", new Integer(0x7cfc00));  //  124,252,  0
            NAMED_COLORS.put("lemonchiffon", new Integer(0xfffacd));  //  255,250,205
            NAMED_COLORS.put("lightblue", new Integer(0xadd8e6));  //  173,216,230
            NAMED_COLORS.put("lightcoral", new Integer(0xf08080));  //  240,128,128
            NAMED_COLORS.put("lightcyan", new Integer(0xe0ffff));  //  224,255,255
            NAMED_COLORS.put("lightgoldenrodyellow", new Integer(0xfafad2));  //  250,250,210
            NAMED_COLORS.put("lightgray", new Integer(0xd3d3d3));  //  211,211,211
            NAMED_COLORS.put("lightgrey", new Integer(0xd3d3d3));  //  211,211,211
            NAMED_COLORS.put("lightgreen", new Integer(0x90ee90));  //  144,238,144
            NAMED_COLORS.put("lightpink", new Integer(0xffb6c1));  //  255,182,193
            NAMED_COLORS.put("lightsalmon", new Integer(0xffa07a));  //  255,160,122
            NAMED_COLORS.put("lightseagreen", new Integer(0x20b2aa));  //   32,178,170
            NAMED_COLORS.put("lightskyblue", new Integer(0x87cefa));  //  135,206,250
            NAMED_COLORS.put("lightslategray", new Integer(0x778899));  //  119,136,153
            NAMED_COLORS.put("lightslategrey", new Integer(0x778899));  //  119,136,153
            NAMED_COLORS.put("lightsteelblue", new Integer(0xb0c4de));  //  176,196,222
            NAMED_COLORS.put("lightyellow", new Integer(0xffffe0));  //  255,255,224
            NAMED_COLORS.put("lime", new Integer(0x00ff00));  //    0,255,  0
            NAMED_COLORS.put("limegreen", new Integer(0x32cd32));  //   50,205, 50
            NAMED_COLORS.put("linen", new Integer(0xfaf0e6));  //  250,240,230
            NAMED_COLORS.put("magenta", new Integer(0xff00ff));  //  255,  0,255
            NAMED_COLORS.put("maroon", new Integer(0x800000));  //  128,  0,  0
            NAMED_COLORS.put("mediumaquamarine", new Integer(0x66cdaa));  //  102,205,170
            NAMED_COLORS.put("mediumblue", new Integer(0x0000cd));  //    0,  0,205
            NAMED_COLORS.put("mediumorchid", new Integer(0xba55d3));  //  186, 85,211
            NAMED_COLORS.put("mediumpurple", new Integer(0x9370d8));  //  147,112,216
            NAMED_COLORS.put("mediumseagreen", new Integer(0x3cb371));  //   60,179,113
            NAMED_COLORS.put("mediumslateblue", new Integer(0x7b68ee));  //  123,104,238
            NAMED_COLORS.put("mediumspringgreen", new Integer(0x00fa9a));  //    0,250,154
            NAMED_COLORS.put("mediumturquoise", new Integer(0x48d1cc));  //   72,209,204
            NAMED_COLORS.put("mediumvioletred", new Integer(0xc71585));  //  199, 21,133
            NAMED_COLORS.put("midnightblue", new Integer(0x191970));  //   25, 25,112
            NAMED_COLORS.put("mintcream", new Integer(0xf5fffa));  //  245,255,250
            NAMED_COLORS.put("mistyrose", new Integer(0xffe4e1));  //  255,228,225
            NAMED_COLORS.put("moccasin", new Integer(0xffe4b5));  //  255,228,181
            NAMED_COLORS.put("navajowhite", new Integer(0xffdead));  //  255,222,173
            NAMED_COLORS.put("navy", new Integer(0x000080));  //    0,  0,128
            NAMED_COLORS.put("oldlace", new Integer(0xfdf5e6));  //  253,245,230
            NAMED_COLORS.put("olive", new Integer(0x808000));  //  128,128,  0
            NAMED_COLORS.put("olivedrab", new Integer(0x6b8e23));  //  107,142, 35
            NAMED_COLORS.put("orange", new Integer(0xffa500));  //  255,165,  0
            NAMED_COLORS.put("orangered", new Integer(0xff4500));  //  255, 69,  0
            NAMED_COLORS.put("orchid", new Integer(0xda70d6));  //  218,112,214
            NAMED_COLORS.put("palegoldenrod", new Integer(0xeee8aa));  //  238,232,170
            NAMED_COLORS.put("palegreen", new Integer(0x98fb98));  //  152,251,152
            NAMED_COLORS.put("paleturquoise", new Integer(0xafeeee));  //  175,238,238
            NAMED_COLORS.put("palevioletred", new Integer(0xd87093));  //  216,112,147
            NAMED_COLORS.put("papayawhip", new Integer(0xffefd5));  //  255,239,213
            NAMED_COLORS.put("peachpuff", new Integer(0xffdab9));  //  255,218,185
            NAMED_COLORS.put("peru", new Integer(0xcd853f));  //  205,133, 63
            NAMED_COLORS.put("pink", new Integer(0xffc0cb));  //  255,192,203
            NAMED_COLORS.put("plum", new Integer(0xdda0dd));  //  221,160,221
            NAMED_COLORS.put("powderblue", new Integer(0xb0e0e6));  //  176,224,230
            NAMED_COLORS.put("purple", new Integer(0x800080));  //  128,  0,128
            NAMED_COLORS.put("red", new Integer(0xff0000));  //  255,  0,  0
            NAMED_COLORS.put("rosybrown", new Integer(0xbc8f8f));  //  188,143,143
            NAMED_COLORS.put("royalblue", new Integer(0x4169e1));  //   65,105,225
            NAMED_COLORS.put("saddlebrown", new Integer(0x8b4513));  //  139, 69, 19
            NAMED_COLORS.put("salmon", new Integer(0xfa8072));  //  250,128,114
            NAMED_COLORS.put("sandybrown", new Integer(0xf4a460));  //  244,164, 96
            NAMED_COLORS.put("seagreen", new Integer(0x2e8b57));  //   46,139, 87
            NAMED_COLORS.put("seashell", new Integer(0xfff5ee));  //  255,245,238
            NAMED_COLORS.put("sienna", new Integer(0xa0522d));  //  160, 82, 45
            NAMED_COLORS.put("silver", new Integer(0xc0c0c0));  //  192,192,192
            NAMED_COLORS.put("skyblue", new Integer(0x87ceeb));  //  135,206,235
            NAMED_COLORS.put("slateblue", new Integer(0x6a5acd));  //  106, 90,205
            NAMED_COLORS.put("slategray", new Integer(0x708090));  //  112,128,144
            NAMED_COLORS.put("slategrey", new Integer(0x708090));  //  112,128,144
            NAMED_COLORS.put("snow", new Integer(0xfffafa));  //  255,250,250
            NAMED_COLORS.put("springgreen", new Integer(0x00ff7f));  //    0,255,127
            NAMED_COLORS.put("steelblue", new Integer(0x4682b4));  //   70,130,180
            NAMED_COLORS.put("tan", new Integer(0xd2b48c));  //  210,180,140
            NAMED_COLORS.put("teal", new Integer(0x008080));  //    0,128,128
            NAMED_COLORS.put("thistle", new Integer(0xd8bfd8));  //  216,191,216
            NAMED_COLORS.put("tomato", new Integer(0xff6347));  //  255, 99, 71
            NAMED_COLORS.put("turquoise", new Integer(0x40e0d0));  //   64,224,208
            NAMED_COLORS.put("violet", new Integer(0xee82ee));  //  238,130,238
            NAMED_COLORS.put("wheat", new Integer(0xf5deb3));  //  245,222,179
            NAMED_COLORS.put("white", new Integer(0xffffff));  //  255,255,255
            NAMED_COLORS.put("windowtext", new Integer(0x000000));  //   0 , 0 , 0
            NAMED_COLORS.put("window", new Integer(0xFFFFFF));  //   255 , 255 , 255
            NAMED_COLORS.put("whitesmoke", new Integer(0xf5f5f5));  //  245,245,245
            NAMED_COLORS.put("yellow", new Integer(0xffff00));  //  255,255,  0
            NAMED_COLORS.put("yellowgreen", new Integer(0x9acd32));  //  154,205, 50
            // Stored with a null value, so isNamedColor counts transparent as a color name while
            // convertValue finds no integer for it and produces no Color.
            NAMED_COLORS.put("transparent", null);

            // The names follow HashMap key order, which is unspecified; isNamedColor only tests
            // membership, so the order has no effect.
            NAMED_COLOR_NAMES = new String[NAMED_COLORS.size()];
            int i = 0;

            for (final String color : NAMED_COLORS.keySet()) {

                NAMED_COLOR_NAMES[i++] = color;

            }

        }

        // Sizes in pixels; applyDeclarations maps an integer below 1 to entry 1 and one above 7 to
        // entry 7.
        if (FONT_SIZE_BY_NUMBER.isEmpty()) {

            FONT_SIZE_BY_NUMBER.put(new Integer(1), CssLength.of(Fixed, 10.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(2), CssLength.of(Fixed, 13.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(3), CssLength.of(Fixed, 16.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(4), CssLength.of(Fixed, 18.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(5), CssLength.of(Fixed, 24.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(6), CssLength.of(Fixed, 32.0F));
            FONT_SIZE_BY_NUMBER.put(new Integer(7), CssLength.of(Fixed, 48.0F));

        }

        if (FONT_SIZE_BY_KEYWORD.isEmpty()) {

            // Same values as sizes 1 to 7, so small matches size 3 at 16 and medium matches size 4
            // at 18.
            FONT_SIZE_BY_KEYWORD.put("xx-small", CssLength.of(Fixed, 10.0F));
            FONT_SIZE_BY_KEYWORD.put("x-small", CssLength.of(Fixed, 13.0F));
            FONT_SIZE_BY_KEYWORD.put("small", CssLength.of(Fixed, 16.0F));
            FONT_SIZE_BY_KEYWORD.put("medium", CssLength.of(Fixed, 18.0F));
            FONT_SIZE_BY_KEYWORD.put("large", CssLength.of(Fixed, 24.0F));
            FONT_SIZE_BY_KEYWORD.put("x-large", CssLength.of(Fixed, 32.0F));
            FONT_SIZE_BY_KEYWORD.put("xx-large", CssLength.of(Fixed, 48.0F));

            // larger and smaller are stored as Relative lengths of 1.17 and 0.83, the same unit
            // convertValue uses for em values, rather than as Fixed sizes.
            FONT_SIZE_BY_KEYWORD.put("larger", CssLength.of(Relative, 1.17));
            FONT_SIZE_BY_KEYWORD.put("smaller", CssLength.of(Relative, 0.83));

            // Keys for FONT size attributes beginning with + or -; applyDeclarations looks them up
            // verbatim, so +5, -3 or "+ 1" find no entry and font-size is set to null.
            FONT_SIZE_BY_KEYWORD.put("-2", CssLength.of(Relative, 0.65));
            FONT_SIZE_BY_KEYWORD.put("-1", CssLength.of(Relative, 0.83));
            FONT_SIZE_BY_KEYWORD.put("+1", CssLength.of(Relative, 1.17));
            FONT_SIZE_BY_KEYWORD.put("+2", CssLength.of(Relative, 1.5));
            FONT_SIZE_BY_KEYWORD.put("+3", CssLength.of(Relative, 2f));
            FONT_SIZE_BY_KEYWORD.put("+4", CssLength.of(Relative, 3f));

        }

    }

    /**
     * Stores the settings, builds both sheet parsers and parses the bundled default.css unless
     * skipDefaults is true. Any exception during that setup, such as a missing resource or a null
     * font cache reaching parseDefaultStyles, is logged and printed rather than thrown, and the
     * instance keeps whatever had been built before it.
     */
    public CssParser(FontCache fontCache, short logLevel, double scaleFactor,
                     boolean screenMedia, boolean printMedia, boolean skipDefaults) {

        this.scaleFactor = scaleFactor;
        this.logLevel = logLevel;
        this.fontCache = fontCache;
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
        this.skipDefaults = skipDefaults;

        // Setting melvatro.css.import.directive=disable turns off @import processing for this parser.
        if (fontCache != null && fontCache.config.properties != null
                && "disable".equals(fontCache.config.properties.getProperty("melvatro.css.import.directive", "enable"))) {

            importsDisabled = true;

        }

        try {

            // One resolver serves both parsers, so declarations from default and author sheets are
            // resolved by the same ValueWrapper built around this parser.
            ValueWrapper vs = new ValueWrapper(this);
            defaultSheetParser = new com.melvatro.css.CssParser(true, true);
            defaultSheetParser.setResolver(vs);
            authorSheetParser = new com.melvatro.css.CssParser(screenMedia, printMedia);
            authorSheetParser.setResolver(vs);

            defaultRules = new CssContext();
            authorRules = new CssContext();

            // defaultLoaded starts false on every new instance, so the resource is read whenever
            // skipDefaults is false.
            if (!this.skipDefaults && !defaultLoaded) {

                // Resolved relative to the package of the runtime class; a missing resource gives
                // null, and the read below then throws a NullPointerException that the catch block
                // logs.
                InputStream in = getClass().getResourceAsStream("default.css");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int r = 0;

                // The whole resource is collected in 1024-byte chunks first so it can be parsed as
                // one string and passed to each error's format call.
                while ((r = in.read(buf)) != -1) {

                    baos.write(buf, 0, r);

                }

                in.close();
                // Decoded with the platform default charset.
                String def = new String(baos.toByteArray());

                parseDefaultStyles(def);

                // Errors from the built-in sheet are only logged, and only when logLevel is above
                // zero.
                if (this.logLevel > 0) {

                    Iterator errors = defaultSheetParser.errors();

                    if (errors != null && errors.hasNext()) {

                        log(8, "built-in default CSS parsing errors");

                        while (errors.hasNext()) {

                            CssError err = (CssError) errors.next();
                            log(8, err.format(def));

                        }

                    }

                }

                defaultLoaded = true;

            }

        } catch (Exception e) {

            log(8, e.getMessage());
            e.printStackTrace();

        }

    }

    /**
     * Parses CSS into defaultRules with no media restriction after the configuration's termination
     * check; returns false only when the parser yields no sheet, and each successful call passes
     * one more sheet to defaultRules.addSheet.
     */
    public boolean parseDefaultStyles(String styles) throws IOException {

        fontCache.config.testTermination();
        long bef = System.currentTimeMillis();
        StyleSheet ss = defaultSheetParser.parse(new StringReader(styles));

        if (ss == null) {

            return false;

        }

        defaultRules.addSheet(ss, null);

        if (logLevel > 0) {

            long aft = System.currentTimeMillis();
            log(32, "default built-in stylesheet parsed [" + (aft - bef) + "ms]");

        }

        return true;

    }

    public void setBaseUrl(URL baseUrl) {

        this.baseUrl = baseUrl;

    }

    /**
     * Same as the four-argument form with no media restriction.
     */
    public boolean parseStyleSheet(String styles, URL url, String rel) throws IOException {

        return parseStyleSheet(styles, url, null, rel);

    }

    public boolean parseStyleSheet(String styles, URL url, Set mediaTypes, String rel) throws IOException {

        fontCache.config.testTermination();
        long bef = System.currentTimeMillis();
        URL imp = null;
        String S = null;

        // Loop detection covers only calls with a null rel, which includes every nested import; a
        // call with a null url is never checked.
        if (rel == null) {

            if (visitedUrls == null) {

                visitedUrls = new HashSet();

            }

            if (url != null) {

                if (visitedUrls.contains(url)) {

                    log(16, "looping inclusions found: " + url.toString());

                    return false;

                } else {

                    visitedUrls.add(url);

                }

            }

        }

        // Set on every call, so nested import parses each set their own url on the shared author
        // parser.
        authorSheetParser.setSourceUrl(url);

        StyleSheet ss = authorSheetParser.parse(new StringReader(styles));

        if (ss == null) {

            return false;

        }

        // The iterator supports removal, so each import that is dropped, unreadable or fully
        // parsed is taken out of the sheet before authorRules receives it.
        Iterator rit = ss.rules();

        // When imports are disabled the loop never runs and @import rules stay in the sheet
        // unprocessed.
        while (!importsDisabled && rit.hasNext()) {

            Object rule = rit.next();

            if (rule instanceof ImportRule) {

                ImportRule ir = (ImportRule) rule;
                log(256, "@IMPORT " + ir.href + " " + ir.media);

                // An import with no media is removed without being fetched.
                if (ir.media == null) {

                    rit.remove();

                    continue;

                }

                // Imports the configuration decides to ignore are skipped but left in the sheet.
                if (fontCache.config.ignoreCSS(ir.href, logLevel)) {

                    continue;

                }

                log(32, "@import stylesheet from " + ir.href);

                // ub holds the base url from before this import so the finally block can put it
                // back on every path, including continue and an error thrown by the nested parse.
                URL ub = baseUrl;

                try {

                    // Reset for each import: when the href cannot be built into a URL, imp stays
                    // null and the nested parse gets a null url, which also skips loop detection
                    // for it.
                    imp = null;

                    try {

                        // The href is resolved against the importing sheet's url, or the document
                        // url when it has none. The base url is switched to the import's url while
                        // it is parsed, so relative urls inside it resolve correctly, and it is
                        // restored afterwards. If the nested parse throws, the rule stays in the
                        // sheet.
                        imp = new URL(url != null ? url : new URL(fontCache.config.documentUrl), ir.href);
                        setBaseUrl(imp);
                        S = imp.toString();

                    } catch (Exception e) {

                        S = ir.href;

                    }

                    // S is the absolute url when one could be built and the raw href otherwise;
                    // null or empty content counts as unreadable and removes the rule.
                    byte[] css = fontCache.config.getBytes(S, false);

                    if (css == null || css.length == 0) {

                        log(8, "can not read " + ir.href);
                        rit.remove();

                        continue;

                    }

                    // Decoded with the platform default charset, as for default.css.
                    String subCss = new String(css);

                    // The nested call has a null rel and no media set, so the import joins loop
                    // detection, its own imports are followed in turn, and its rules reach
                    // authorRules unrestricted before the importing sheet itself is added below.
                    parseStyleSheet(subCss, imp, null);
                    setBaseUrl(ub);
                    rit.remove();

                    continue;

                } catch (Throwable t) {

                    if (logLevel > 0) {

                        long aftT = System.currentTimeMillis();
                        log(32, "stylesheet '" + ir.href + "' parsing failed [" + (aftT - bef) + "ms]");
                        log(32, t.getMessage());

                    }

                } finally {

                    setBaseUrl(ub);

                }

            }

        }

        // Added after all its imports, so imported sheets enter authorRules earlier than the sheet
        // that imports them.
        authorRules.addSheet(ss, mediaTypes);

        // Only affects logging: urls containing addStyle[ are not timed, and a path of exactly .
        // is reported as the built-in sheet.
        if (logLevel > 0 && url != null && url.toString().indexOf("addStyle[") < 0) {

            long aft = System.currentTimeMillis();

            if (".".equals(url.getPath())) {

                log(32, "default built-in stylesheet parsed [" + (aft - bef) + "ms]");

            } else {

                log(32, "stylesheet '" + url + (rel == null ? "" : rel) + "' parsed [" + (aft - bef) + "ms]");

            }

        }

        // Second pass over the rules still in the sheet: @page rules become page formats and
        // margins in the configuration and @font-face rules register fonts; other rule types are
        // ignored here.
        Iterator rit2 = ss.rules();

        while (rit2.hasNext()) {

            Object rule = rit2.next();

            if (rule instanceof PageRule) {

                PageRule pr = (PageRule) rule;
                String class_name = null;

                // Page selectors map to the class names used by the configuration: first to 1,
                // left to even, right to odd and blank to blank; any other selector, or none,
                // gives a null class.
                if ("first".equals(pr.selector)) {

                    class_name = "1";

                } else if ("left".equals(pr.selector)) {

                    class_name = "even";

                } else if ("right".equals(pr.selector)) {

                    class_name = "odd";

                } else if ("blank".equals(pr.selector)) {

                    class_name = "blank";

                }

                PageSize custom_format = null;
                PageMargins custom_margins = null;
                Iterator pit = pr.propertyNames();

                while (pit.hasNext()) {

                    String name = (String) pit.next();
                    Object value = pr.getProperty(name);

                    // size is either a page format name, optionally followed by landscape, or one
                    // or two lengths.
                    if ("size".equals(name)) {

                        // A single value is wrapped in a one-element array so both forms are read
                        // the same way.
                        CssValue[] values = (value instanceof CssList) ?
                                ((CssList) value).values
                                :
                                new CssValue[]{(CssValue) value};

                        Class cls = PageSize.class;

                        try {

                            // The first value is upper-cased, with hyphens turned into
                            // underscores, and looked up as a public PageSize field, so a4 is
                            // looked up as A4; when no such field exists getField throws and the
                            // catch block treats the values as lengths.
                            Field fld = cls.getField(values[0].toString().toUpperCase().replace('-', '_'));

                            if (fld != null) {

                                custom_format = ((PageSize) fld.get(this));

                                // Only the exact word landscape as the second value rotates the
                                // named format.
                                if (values.length > 1 && values[1].toString().equals("landscape")) {

                                    custom_format = custom_format.rotate();

                                }

                            }

                            continue;

                        } catch (Exception e) {

                            // Lengths are converted as width and height through convertValue; one
                            // length gives a square page, and a value that does not convert to a
                            // CssLength stays 0. Example with the default scale: size 210mm 297mm
                            // gives 210 × 2.835 × 1.35 ≈ 803.7 by 297 × 2.835 × 1.35 ≈ 1136.7 px.
                            float W = 0;
                            float H = 0;

                            if (values[0] instanceof CssNumber) {

                                Object w = convertValue("width", values[0]);

                                if (w instanceof CssLength) {

                                    W = ((CssLength) w).getValue();
                                    H = W;

                                }

                            }

                            if (values.length > 1 && values[1] instanceof CssNumber) {

                                Object w = convertValue("height", values[1]);

                                if (w instanceof CssLength) {

                                    H = ((CssLength) w).getValue();

                                }

                            }

                            custom_format = new PageSize(W, H, Dimensions.Units.PX);

                            continue;

                        }

                    }

                    // Each side uses the value only when it is already a CssLength, else 0; the
                    // first side met creates PageMargins with the others at 0, in constructor
                    // order left, top, right, bottom, and later sides overwrite only their own
                    // field.
                    if ("margin-left".equals(name)) {

                        float m = value instanceof CssLength ? ((CssLength) value).getValue() : 0.0F;

                        if (custom_margins == null) {

                            custom_margins = new PageMargins(m, 0F, 0F, 0F);

                        } else {

                            custom_margins.left = m;

                        }

                        continue;

                    }

                    if ("margin-right".equals(name)) {

                        float m = value instanceof CssLength ? ((CssLength) value).getValue() : 0.0F;

                        if (custom_margins == null) {

                            custom_margins = new PageMargins(0F, 0F, m, 0F);

                        } else {

                            custom_margins.right = m;

                        }

                        continue;

                    }

                    if ("margin-top".equals(name)) {

                        float m = value instanceof CssLength ? ((CssLength) value).getValue() : 0.0F;

                        if (custom_margins == null) {

                            custom_margins = new PageMargins(0F, m, 0F, 0F);

                        } else {

                            custom_margins.top = m;

                        }

                        continue;

                    }

                    if ("margin-bottom".equals(name)) {

                        float m = value instanceof CssLength ? ((CssLength) value).getValue() : 0.0F;

                        if (custom_margins == null) {

                            custom_margins = new PageMargins(0F, 0F, 0F, m);

                        } else {

                            custom_margins.bottom = m;

                        }

                    }

                }

                // Format and margins are registered separately and only when the rule set them;
                // both are keyed by the selector's class name, which may be null.
                if (custom_format != null) {

                    fontCache.config.addPageFormatFromCSS(custom_format, class_name);

                }

                if (custom_margins != null) {

                    fontCache.config.addPageMarginsFromCSS(custom_margins, class_name);

                }

                continue;

            } else if (rule instanceof FontFaceRule) {

                // Gathers family, weight, style, character range and sources from the rule; a font
                // is registered only when it has a family and at least one url or local source.
                FontFaceRule ffr = (FontFaceRule) rule;
                String font_family = null;
                String src = null;
                boolean bold = false;
                boolean italic = false;
                String local_src = null;
                String crange = null;
                Iterator pit = ffr.propertyNames();

                while (pit.hasNext()) {

                    String name = (String) pit.next();
                    Object value = ffr.getProperty(name);

                    if ("font-family".equals(name)) {

                        font_family = value.toString();

                    } else if ("font-weight".equals(name)) {

                        // The keywords are matched with String.equals against the property value,
                        // and other values are parsed as integers: a multiple of 100 above 500
                        // means bold, so 600 and 900 are bold while 500 and 650 are not; text that
                        // is not an integer is ignored.
                        if ("bold".equals(value) || "bolder".equals(value)) {

                            bold = true;

                            continue;

                        }

                        if (value != null) {

                            try {

                                Integer val = Integer.parseInt(value.toString());

                                if (val.intValue() % 100 == 0 && val > 500) {

                                    bold = true;

                                }

                            } catch (NumberFormatException e) {
                                // ignore
                            }

                        }

                    } else if ("font-style".equals(name)) {

                        if ("italic".equals(value) || "oblique".equals(value)) {

                            italic = true;

                        }

                    } else if ("embed-character-range".equals(name)) {

                        // Kept as the value's text and passed to addFont unchanged.
                        crange = value.toString();

                    } else if (!"src".equals(name)) {

                        // ignore
                    } else {

                        value = ffr.getProperty(name);

                        // A lone url() gives the source, a lone local() gives local names, and a
                        // list is resolved by parseFontSrc.
                        if (value instanceof CssUrl) {

                            src = ((CssUrl) value).getUrl();

                        } else if (value instanceof CssFunction) {

                            CssFunction cf = (CssFunction) value;

                            if ("local".equalsIgnoreCase(cf.name)) {

                                if (cf.args != null) {

                                    // Same accumulation as in parseFontSrc: each argument followed
                                    // by a space, with a comma before each later local() call.
                                    local_src = (local_src == null ? "" : (local_src + ","));

                                    for (int j = 0; j < cf.args.length; j++) {

                                        local_src += cf.args[j].toString() + " ";

                                    }

                                }

                            }

                        } else if (value instanceof CssList) {

                            String[] urlfmt = parseFontSrc((CssList) value);
                            src = urlfmt[0];
                            local_src = urlfmt[1];

                            // A list whose chosen format is not accepted drops the url and stops
                            // reading this rule's remaining properties; a local source taken from
                            // the list can still register the font.
                            if (urlfmt[2] != null && !isFontFormat(urlfmt[2])) {

                                src = null;

                                break;

                            }

                        }

                    }

                }

                if (font_family != null && (src != null || local_src != null)) {

                    // A relative src resolves against the current base url, which during an import
                    // is the import's own url; a malformed result throws MalformedURLException, an
                    // IOException, out of this call.
                    String real_src = src == null ? null : new URL(baseUrl, src).toString();

                    log(32, "registering CSS font '" + font_family + "' from " + real_src);
                    fontCache.addFont(font_family, local_src, bold, italic, real_src, crange);

                }

            }

        }

        return true;

    }

    /**
     * Case-insensitive match against five accepted format names; anything else, such as eot,
     * returns false.
     */
    private boolean isFontFormat(String ffmt) {

        return "ttf".equalsIgnoreCase(ffmt) ||
                "otf".equalsIgnoreCase(ffmt) ||
                "woff".equalsIgnoreCase(ffmt) ||
                "truetype".equalsIgnoreCase(ffmt) ||
                "opentype".equalsIgnoreCase(ffmt);

    }

    /**
     * Walks a src list and returns {url, local sources, format}, keeping the first url whose
     * format is accepted or absent. Once a usable url is held, a later string or nested list ends
     * the walk; while none is held, a nested list is parsed recursively as the next candidate. If
     * each comma-separated entry arrives as a nested list, url(a.eot) format(eot), url(b.ttf)
     * format(truetype) yields b.ttf: the first entry returns a null url with format eot, so the
     * second is tried.
     */
    private String[] parseFontSrc(CssList src_list) {

        String src = null;
        String local_src = null;
        String fmt = null;
        CssValue[] values = src_list.values;

        for (int i = 0; i < values.length; i++) {

            if (values[i] instanceof CssUrl) {

                src = ((CssUrl) values[i]).getUrl();

            } else if (values[i] instanceof CssString) {

                // While no usable url is held, a string resets url and format and reading
                // continues; otherwise it ends the walk with the current url.
                if (src == null || (fmt != null && !isFontFormat(fmt))) {

                    src = null;
                    fmt = null;

                    continue;

                }

                break;

            } else if (values[i] instanceof CssFunction) {

                CssFunction cf = (CssFunction) values[i];

                if ("local".equalsIgnoreCase(cf.name)) {

                    if (cf.args != null) {

                        // Each local() adds its arguments, each followed by a space, with a comma
                        // before every later call: local(Foo) local(Bar) gives "Foo ,Bar ".
                        local_src = (local_src == null ? "" : (local_src + ","));

                        for (int j = 0; j < cf.args.length; j++) {

                            local_src += cf.args[j].toString() + " ";

                        }

                    }

                } else if ("format".equalsIgnoreCase(cf.name)) {

                    if (cf.args != null) {

                        // Format arguments are joined with spaces and trimmed; an unaccepted
                        // format cancels the url read before it, while the format itself is kept
                        // for the caller to check.
                        fmt = "";

                        for (int j = 0; j < cf.args.length; j++) {

                            fmt += cf.args[j].toString() + " ";

                        }

                        fmt = fmt.trim();

                        if (!isFontFormat(fmt)) {

                            src = null;

                        }

                    }

                }

            } else if (values[i] instanceof CssList) {

                // A nested list replaces url and format with its own result only while no usable
                // url is held.
                if (src == null || (fmt != null && !isFontFormat(fmt))) {

                    String[] subsrc_fmt = parseFontSrc((CssList) values[i]);
                    src = subsrc_fmt[0];
                    local_src = (subsrc_fmt[1] == null ? local_src : (local_src + ", " + subsrc_fmt[1]));
                    fmt = subsrc_fmt[2];

                    continue;

                }

                break;

            }

        }

        return new String[]{src, local_src, fmt};

    }

    /**
     * Parses a declaration block, such as a style attribute's text, and adds it to authorRules; it
     * always returns true, and any parse errors stay in authorErrors() until computeStyles logs
     * and clears them.
     */
    public boolean parseInlineStyle(String attr) {

        CssDeclarations decl = authorSheetParser.parseDeclarations(attr);
        authorRules.addDeclarations(decl);

        return true;

    }

    /**
     * Matches the element's tag name and attributes against both contexts; a null attribute set is
     * replaced with an empty source so matching still has attributes to read.
     */
    public void addElementAttributes(HtmlTag tag, Attributes attrs) {

        AttributeSource as;

        if (attrs == null) {

            as = new EmptyAttributes();

        } else {

            as = new SaxAttributes(attrs);

        }

        defaultRules.matchElement("", tag.toString(), as, 0);
        authorRules.matchElement("", tag.toString(), as, 0);

    }

    public void clearRules() {

        defaultRules.clear();
        authorRules.clear();

    }

    /**
     * Adds the style attribute, when not null, to authorRules, then returns the author
     * declarations with lazy values converted.
     */
    public HashMap getAuthorStyles(String style_attr) {

        return computeStyles(style_attr, authorRules);

    }

    /**
     * Same conversion over defaultRules, with no style attribute to add.
     */
    public HashMap getDefaultStyles() {

        return computeStyles(null, defaultRules);

    }

    /**
     * Returns the author declarations the matcher gives for the selector text, with lazy values
     * converted.
     */
    public HashMap getElementStyles(String selector) {

        return collectStyles(selector, authorRules);

    }

    /**
     * Values that are not LazyValue are copied as they are; lazy ones are resolved, and converted
     * when they yield a CssValue.
     */
    private HashMap collectStyles(String selector, CssContext rules) {

        CssDeclarations decl = rules.getIndex().getMatcher().getDeclarations(selector);
        HashMap result = new HashMap();
        Iterator nit = decl.propertyNames();

        while (nit.hasNext()) {

            String name = (String) nit.next();
            Object value = decl.get(name);

            if (value instanceof LazyValue) {

                value = ((LazyValue) value).getValue();

                if (value instanceof CssValue) {

                    value = convertValue(selector, (CssValue) value);

                }

            }

            result.put(name, value);

        }

        return result;

    }

    /**
     * The style attribute is parsed first so its declarations are in the context before the
     * matcher's declarations are read. Lazy values are then resolved and converted by property
     * name into a new map.
     */
    private HashMap computeStyles(String styleAttr, CssContext rules) {

        if (styleAttr != null) {

            parseInlineStyle(styleAttr);

            // Errors are logged and cleared only when logLevel is above zero; each is formatted
            // against the attribute text.
            if (logLevel > 0) {

                Iterator errors = authorErrors();

                if (errors != null && errors.hasNext()) {

                    while (errors.hasNext()) {

                        CssError err = (CssError) errors.next();
                        log(64, err.format("attribute style=\"" + styleAttr + "\""));

                    }

                    authorSheetParser.clearErrors();

                }


            }

        }

        HashMap styles = null;
        CssDeclarations decl = rules.getIndex().getMatcher().getDeclarations();
        styles = new HashMap();
        Iterator nit = decl.propertyNames();

        while (nit.hasNext()) {

            String name = (String) nit.next();
            Object value = decl.get(name);

            if (value instanceof LazyValue) {

                value = ((LazyValue) value).getValue();

                if (value instanceof CssValue) {

                    value = convertValue(name, (CssValue) value);

                }

            }

            // A melvatro-visibility or melvatro-display value wins over the standard property. This only
            // works if it comes first in the iteration; a standard value met earlier is
            // overwritten by it.
            if (name.equals("melvatro-visibility")) {

                styles.put("visibility", value);

            } else if (name.equals("visibility") && styles.get("visibility") != null) {

                // ignore

            } else if (name.equals("melvatro-display")) {

                styles.put("display", value);

            } else if (name.equals("display") && styles.get("display") != null) {

                // ignore

            } else {

                styles.put(name, value);

            }

        }

        return styles;

    }

    /**
     * Splits a comma-separated media list into a set of names, with null meaning no restriction.
     * It returns null for a null or empty string, and as soon as any entry is all, pdf, screen on
     * a screen instance or print on a print instance. Example: "print, tv" gives null when
     * printMedia is set and the set {print, tv} otherwise.
     */
    public HashSet parseMediaTypes(String mt) {

        if (mt == null) {

            return null;

        }

        HashSet types = new HashSet();
        StringTokenizer st = new StringTokenizer(mt, ",");

        while (st.hasMoreTokens()) {

            String t = st.nextToken().trim();
            // trim removes only characters up to U+0020; this loop also strips leading characters
            // that Character.isWhitespace accepts, such as an em space.
            int k = 0;

            while (k < t.length() && Character.isWhitespace(t.charAt(k))) {

                k++;

            }

            if (k > 0) {

                t = t.substring(k);

            }

            // The keywords are compared ignoring case, but other names are stored with the case
            // they had.
            if (t.equalsIgnoreCase("all") || t.equalsIgnoreCase("pdf") ||
                    screenMedia && t.equalsIgnoreCase("screen") ||
                    printMedia && t.equalsIgnoreCase("print")
            ) {

                return null;

            }

            types.add(t);

        }

        // A string holding only commas yields no tokens, so it also gives null.
        if (types.isEmpty()) {

            return null;

        }

        return types;

    }

    /**
     * Converts one parsed value by type, with the property name steering some cases: numbers with
     * known units become CssLength; color keywords, CssColor and color functions become Color;
     * calc() becomes CssCalc; font and font-family lists become String arrays; several keywords,
     * strings and urls become String. Lists for other properties, opaque values, numbers with
     * other units, unmatched functions and unknown types are returned unchanged, and null gives
     * null.
     */
    public final Object convertValue(String name, CssValue value) {

        if (value == null) {

            return null;

        }

        // Absolute units use DEFAULT_SCALE unless scaleFactor is positive: 12pt becomes 12 × 1.35
        // = 16.2 by default and 12 × 0.5 = 6 with a scaleFactor of 2.
        double scale_factor = DEFAULT_SCALE;

        if (scaleFactor > 0d) {

            scale_factor = 1d / scaleFactor;

        }

        // Applies to every property whose name starts with border, so thin, medium and thick
        // become integers before any further conversion.
        if (name.startsWith("border")) {

            value = normalizeBorderWidth(value);

        }

        if (value instanceof CssList) {

            // Only font lists become String arrays; a list for any other property falls through
            // and is returned unchanged.
            if ("font-family".equals(name) || "font".equals(name)) {

                return toTrimmedStrings(value);

            }

        } else if (value instanceof CssFunction) {

            CssFunction cf = (CssFunction) value;

            if ("calc".equals(cf.name)) {

                // Each calc() argument becomes a length: keywords become Terms, integers become
                // pixels, and numbers follow the same unit table as a plain number; an argument of
                // any other type or unit leaves its slot null.
                CssLength[] params = new CssLength[cf.args.length];

                for (int v = 0; v < cf.args.length; v++) {

                    CssValue cssvalue = cf.args[v];

                    if (cssvalue instanceof CssKeyword) {

                        params[v] = new CssCalc.Term(cssvalue.toString());

                    } else if (cssvalue instanceof CssInteger) {

                        params[v] = CssLength.of(Fixed, ((CssInteger) cssvalue).getNumber().floatValue());

                    } else if (cssvalue instanceof CssNumber) {

                        CssNumber n = (CssNumber) cssvalue;
                        String units = n.getUnit();

                        if ("px".equals(units)) {

                            params[v] = CssLength.of(Fixed, n.getValue());

                        } else if ("em".equals(units)) {

                            params[v] = CssLength.of(Relative, n.getValue());

                        } else if ("rem".equals(units)) {

                            params[v] = CssLength.of(RootRelative, n.getValue());

                        } else if ("ex".equals(units)) {

                            // ex is taken as half an em.
                            params[v] = CssLength.of(Relative, n.getValue() / 2);

                        } else if ("%".equals(units)) {

                            // Percentages are kept as fractions, so 50% becomes 0.5.
                            params[v] = CssLength.of(Percent, n.getValue() / 100);

                        } else if ("cm".equals(units)) {

                            // With the default scale, 1cm becomes 1 × 10 × 2.835 × 1.35 ≈ 38.27.
                            params[v] = CssLength.of(Fixed, n.getValue() * 10 * POINTS_PER_MM * scale_factor);

                        } else if ("mm".equals(units)) {

                            params[v] = CssLength.of(Fixed, n.getValue() * POINTS_PER_MM * scale_factor);

                        } else if ("in".equals(units)) {

                            params[v] = CssLength.of(Fixed, n.getValue() * POINTS_PER_INCH * scale_factor);

                        } else if ("pt".equals(units)) {

                            params[v] = CssLength.of(Fixed, n.getValue() * scale_factor);

                        } else if ("pa".equals(units) || "pc".equals(units)) {

                            params[v] = CssLength.of(Fixed, n.getValue() * 12 * scale_factor); // picas ?

                        } else if ("fr".equals(units)) {

                            params[v] = CssLength.of(Fraction, n.getValue());

                        }

                    }

                }

                return new CssCalc(params);

            } else if (("hsl".equals(cf.name) || "hsla".equals(cf.name)) &&
                    (cf.args.length == 3 || cf.args.length == 4)) {

                // Hue becomes a fraction of a turn: an integer or deg value is divided by 360, rad
                // by 6.283185 and grad by 400, each after taking the remainder, and turn is used
                // as is; another unit or a non-number leaves it 0. So 450deg gives 90 / 360 =
                // 0.25.
                double[] params = new double[3];
                CssValue h = cf.args[0];

                if (h instanceof CssInteger) {

                    params[0] = ((CssInteger) h).getNumber().doubleValue() % 360 / 360;

                } else if (h instanceof CssNumber) {

                    CssNumber an = (CssNumber) h;

                    if ("deg".equals(an.getUnit())) {

                        params[0] = an.getValue() % 360 / 360;

                    } else if ("rad".equals(an.getUnit())) {

                        params[0] = an.getValue() % 6.283185 / 6.283185;

                    } else if ("grad".equals(an.getUnit())) {

                        params[0] = an.getValue() % 400 / 400;

                    } else if ("turn".equals(an.getUnit())) {

                        params[0] = an.getValue();

                    }

                } else {

                    params[0] = 0;

                }

                for (int j = 1; j < 3; j++) {

                    CssValue x = cf.args[j];

                    if (x instanceof CssInteger) {

                        params[j] = Math.min(Math.max(0, ((CssInteger) x).getNumber().intValue()), 100) / 100;

                    } else if (x instanceof CssNumber) {

                        params[j] = ((CssNumber) x).getValue() / 100;

                    } else {

                        params[j] = 0;

                    }

                }

                // All three components are clamped into 0..1 before ColorUtils turns them into
                // RGB.
                params[0] = Math.max(Math.min(params[0], 1), 0);
                params[1] = Math.max(Math.min(params[1], 1), 0);
                params[2] = Math.max(Math.min(params[2], 1), 0);
                int[] rgb = ColorUtils.hslToRgb((float) params[0], (float) params[1], (float) params[2]);

                // With a fourth argument, an integer alpha is clamped to 0..255, a number is read
                // as a percentage so 50 gives (int) 127.5 = 127, and anything else leaves the
                // color opaque at 255.
                if (cf.args.length == 4) {

                    CssValue a = cf.args[3];
                    int alpha;

                    if (a instanceof CssInteger) {

                        alpha = Math.min(Math.max(0, ((CssInteger) a).getNumber().intValue()), 255);

                    } else if (a instanceof CssNumber) {

                        alpha = (int) (((CssNumber) a).getValue() * 255 / 100);

                    } else {

                        alpha = 255;

                    }

                    return new Color(rgb[0], rgb[1], rgb[2], alpha);

                } else {

                    return new Color(rgb[0], rgb[1], rgb[2]);

                }

            } else if ("rgb".equals(cf.name) && cf.args.length == 3) {

                // Only integer channels are read, each clamped to 0..255, and a channel of any
                // other type is 0; rgb() with another argument count falls through and is returned
                // unchanged.
                int[] params = new int[3];

                for (int j = 0; j < 3; j++) {

                    CssValue x = cf.args[j];

                    if (x instanceof CssInteger) {

                        params[j] = Math.min(Math.max(0, ((CssInteger) x).getNumber().intValue()), 255);

                    } else {

                        params[j] = 0;

                    }

                }

                return new Color(params[0], params[1], params[2]);

            } else if ("rgba".equals(cf.name) && cf.args.length == 4) {

                // All four arguments are read alike: a whole value, or one at or below 0 or above
                // 1, is clamped to 0..255 as an integer, while a fractional integer value in (0,
                // 1] is scaled by 255, so 0.5 gives 127; an argument of any other type gives 0.
                int[] params = new int[4];

                for (int j = 0; j < 4; j++) {

                    CssValue x = cf.args[j];

                    if (x instanceof CssInteger) {

                        float f = ((CssInteger) x).getNumber().floatValue();
                        int d = ((CssInteger) x).getNumber().intValue();

                        if (f == (float) d || f <= 0 || f > 1) {

                            params[j] = Math.min(Math.max(0, d), 255);

                        } else {

                            params[j] = (int) (f * 255);

                        }

                    } else {

                        params[j] = 0;

                    }

                }

                return new Color(params[0], params[1], params[2], params[3]);

            }

        } else if (value instanceof CssOpaque) {

            // opaque values are returned as they are

        } else if (value instanceof CssNumber) {

            // Same unit table as calc() arguments; a number with any other unit, such as deg
            // outside hsl(), falls through and is returned as the CssNumber itself.
            CssNumber n = (CssNumber) value;
            String units = n.getUnit();

            if ("px".equals(units)) {

                return CssLength.of(Fixed, n.getValue());

            } else if ("em".equals(units)) {

                return CssLength.of(Relative, n.getValue());

            } else if ("rem".equals(units)) {

                return CssLength.of(RootRelative, n.getValue());

            } else if ("ex".equals(units)) {

                return CssLength.of(Relative, n.getValue() / 2);

            } else if ("%".equals(units)) {

                return CssLength.of(Percent, n.getValue() / 100);

            } else if ("cm".equals(units)) {

                return CssLength.of(Fixed, n.getValue() * 10 * POINTS_PER_MM * scale_factor);

            } else if ("mm".equals(units)) {

                return CssLength.of(Fixed, n.getValue() * POINTS_PER_MM * scale_factor);

            } else if ("in".equals(units)) {

                return CssLength.of(Fixed, n.getValue() * POINTS_PER_INCH * scale_factor);

            } else if ("pt".equals(units)) {

                return CssLength.of(Fixed, n.getValue() * scale_factor);

            } else if ("pa".equals(units) || "pc".equals(units)) {

                return CssLength.of(Fixed, n.getValue() * 12 * scale_factor); // picas ?

            } else if ("fr".equals(units)) {

                return CssLength.of(Fraction, n.getValue());

            }

        } else if (value instanceof CssKeyword) {

            CssKeyword value_kw = (CssKeyword) value;
            // A keyword naming a color wins over every property rule below; masking to 24 bits and
            // using Color(int) gives an opaque color.
            Integer rgb = (Integer) NAMED_COLORS.get(value_kw.toString() == null ? "" : value_kw.toString().toLowerCase());

            if (rgb != null) {

                return new Color(rgb.intValue() & 0xFFFFFF);

            }

            // Only the nine CSS size keywords are mapped; other font-size keywords go on to the
            // checks below and come back as the keyword object.
            if (name.equals("font-size")) {

                String val = value_kw.toString().toLowerCase();

                if (
                        val.equals("xx-small") || val.equals("x-small") ||
                                val.equals("small") || val.equals("medium") ||
                                val.equals("large") || val.equals("x-large") ||
                                val.equals("xx-large") || val.equals("larger") ||
                                val.equals("smaller")) {

                    return FONT_SIZE_BY_KEYWORD.get(val);

                }

            }

            if (name.equals("font-weight")) {

                String val = value_kw.toString().toLowerCase();

                // bolder becomes bold; every other weight keyword, including lighter, comes back
                // as lowercase text.
                if (val.equalsIgnoreCase("bolder")) {

                    return "bold";

                } else {

                    return val;

                }

            } else if (name.equals("font-style") || name.equals("align") || name.equals("valign")) {

                // These come back as lowercase strings, content keeps its original case, and other
                // properties keep the CssKeyword object.
                return value_kw.toString().toLowerCase();

            } else if (name.equals("content")) {

                return value_kw.toString();

            } else {

                return value_kw;

            }

        } else if (value instanceof CssInteger) {

            // line-height integers become Relative lengths like em values; opacity becomes a
            // Double; font-weight becomes bold above 500 and normal otherwise, so 500 is normal
            // and 600 bold; any other property gets an Integer for a whole value and a Double
            // otherwise.
            Number n = ((CssInteger) value).getNumber();

            if ("line-height".equals(name)) {

                return CssLength.of(Relative, n.floatValue());

            } else if ("opacity".equals(name))

                return new Double(n.doubleValue());

            else if (name.equals("font-weight")) {

                if (n.intValue() > 500) {

                    return "bold";

                } else {

                    return "normal";

                }

            } else {

                if (n.intValue() == (int) n.doubleValue()) {

                    return new Integer(n.intValue());

                } else {

                    return new Double(n.doubleValue());

                }

            }

        } else if (value instanceof CssString) {

            // A string that spells a color name still becomes a Color, so "Red" gives 0xff0000;
            // any other string comes back as its text.
            CssString value_str = (CssString) value;
            Integer rgb = (Integer) NAMED_COLORS.get(value_str.getValue() == null ? "" : value_str.getValue().toLowerCase());

            if (rgb != null) {

                return new Color(rgb.intValue() & 0xFFFFFF);

            }

            return value_str.getValue();

        } else if (value instanceof CssColor) {

            // Color(int) keeps only the low 24 bits, so the result is opaque.
            CssColor value_clr = (CssColor) value;

            return new Color(value_clr.rgb);

        } else if (value instanceof CssUrl) {

            // The url's own base wins over the parser's current base; a relative url with neither,
            // or any other MalformedURLException, yields the raw url text instead of an absolute
            // one.
            CssUrl value_url = (CssUrl) value;

            try {

                URL bu = value_url.getBaseUrl() != null ? value_url.getBaseUrl() : baseUrl;

                URL result = new URL(bu, value_url.getUrl());

                return result.toExternalForm();

            } catch (MalformedURLException e) {

                return value_url.getUrl();

            }

        } else {

            // Unknown value types are logged and returned unchanged.
            log(64, "unexpected CSS value type: " + value.getClass().getName());

        }

        return value;

    }

    /**
     * Returns the text between the first pair of double quotes, but only when nothing except
     * whitespace precedes the first quote. For "Times New Roman" x with a leading space the result
     * is Times New Roman, while a"b", text with a single double quote and single-quoted text come
     * back unchanged. A null value throws.
     */
    public static String stripQuotes(String value) {

        int i, j;

        if ((i = value.indexOf("\"")) >= 0) {

            for (j = 0; j < i; j++) {

                if (!Character.isWhitespace(value.charAt(j))) {

                    return value;

                }

            }

            j = 0;

            if ((j = value.indexOf("\"", i + 1)) > 0) {

                value = value.substring(i + 1, j);

            }

        }

        return value;

    }

    /**
     * Converts attribute text through the shared cache with the logging flag off.
     */
    private final Object toValue(String name, String value) {

        return resolveCachedValue(name, value, false);

    }

    /**
     * Parses an attribute string and caches the result in a shared, process-wide LRU map. The key
     * combines the property name, the scale factor and the raw value. Text
     * that cannot be parsed is stored as a CssString. The nolog parameter is not read here.
     */
    private Object resolveCachedValue(String name, String value, boolean nolog) {
        // Because scaleFactor is part of the key, one text under one property name is parsed once
        // per distinct factor across all instances, until the LRU map evicts the entry.
        String cacheKey = name + "|" + scaleFactor + "|" + value;
        Object result = valueCache.get(cacheKey);

        if (result == null) {

            // Parsed by the author parser, so its errors join the same list that computeStyles
            // reads.
            CssValue parsedValue = authorSheetParser.parseValue(value);

            if (parsedValue == null) {

                // Text the parser cannot read is kept as a CssString without going through
                // convertValue, so no color name lookup or unit conversion applies to it.
                result = new CssString(value);

            } else if (parsedValue instanceof CssKeyword && (name.equals("valign") || name.equals("align") || name.equals("direction"))) {

                // For valign, align and direction a keyword is lowercased into a CssKeyword
                // through valueOf, which the identity test against CssKeyword.CENTER in
                // applyDeclarations relies on.
                result = CssKeyword.valueOf(parsedValue.toString().toLowerCase());

            } else {

                result = convertValue(name, parsedValue);

            }

            // Errors are logged here but not cleared, and only when logLevel is above zero; a null
            // result is left out of the message.
            if (logLevel > 0) {

                Iterator errors = authorErrors();

                if (errors != null && errors.hasNext()) {

                    while (errors.hasNext()) {

                        CssError err = (CssError) errors.next();

                        if (result == null) {

                            log(64, err.format("attribute " + name));

                            continue;

                        }

                        log(64, err.format("attribute " + name + "=\"" + result + "\""));

                    }

                }

            }

            // Stored even when the result is a CssString for unreadable text, so the same text is
            // not parsed again.
            valueCache.put(cacheKey, result);

        }

        return result;
    }

    /**
     * Maps an element's HTML presentational attributes onto author properties, converting values
     * through the shared cache. The tests run in a fixed order and each continue ends the handling
     * of that attribute, so a tag-specific rule earlier in the chain wins over the generic rules
     * later. Tags are compared by identity with the tag constants. A null map does nothing, and
     * every value is cast to String, so a null value throws when its length is read.
     */
    public final void applyDeclarations(HtmlTag tag, HashMap attributes) {

        if (attributes == null) {

            return;

        }

        Iterator attrs = attributes.keySet().iterator();

        while (attrs.hasNext()) {

            String key = (String) attrs.next();
            String attrValue = (String) attributes.get(key);

            // Blank attribute values are copied as they are.
            if (attrValue.length() == 0) {

                authorRules.setProperty(key, attrValue);

                continue;

            }

            // img border sets all four border widths from one converted value.
            if (tag == IMG && key.equals("border")) { // process img border attribute

                Object val = toValue(key, attrValue);
                authorRules.setProperty("border-left-width", val);
                authorRules.setProperty("border-top-width", val);
                authorRules.setProperty("border-right-width", val);
                authorRules.setProperty("border-bottom-width", val);

                continue;

            }

            // On a table, border works as on img, and bordercolor sets all four border colors from
            // one converted value.
            if (tag == TABLE) {

                if (key.equals("border")) { // process table border attribute

                    Object val = toValue(key, attrValue);
                    authorRules.setProperty("border-left-width", val);
                    authorRules.setProperty("border-top-width", val);
                    authorRules.setProperty("border-right-width", val);
                    authorRules.setProperty("border-bottom-width", val);

                    continue;

                } else if (key.equals("bordercolor")) { // process table border color attribute

                    Object color = toValue(key, attrValue);

                    // 'bordercolor' can have the string vals like 'gold', 'teal' etc. OR
                    // actual hex numbers like '3ae0ff', 'cccccc' etc.
                    if (color instanceof CssNumber && !attrValue.startsWith("#")) {

                        // When the converted value is still a CssNumber and the text lacks a
                        // leading #, it is converted again with # prepended; results of any other
                        // type are used as they are.
                        color = toValue(key, "#" + attrValue);

                    }

                    authorRules.setProperty("border-left-color", color);
                    authorRules.setProperty("border-top-color", color);
                    authorRules.setProperty("border-right-color", color);
                    authorRules.setProperty("border-bottom-color", color);

                    continue;

                }

            }

            // The listed input types are recorded as type text; other types continue to the
            // generic handling below.
            if (tag == INPUT && key.equals("type")) { // handling of new input tags

                Object val = toValue(key, attrValue);

                if (val != null) {

                    val = val.toString();

                    if ("search".equalsIgnoreCase(val.toString())
                            || "tel".equalsIgnoreCase(val.toString())
                            || "url".equalsIgnoreCase(val.toString())
                            || "email".equalsIgnoreCase(val.toString())
                            || "datetime".equalsIgnoreCase(val.toString())
                            || "date".equalsIgnoreCase(val.toString())
                            || "month".equalsIgnoreCase(val.toString())
                            || "week".equalsIgnoreCase(val.toString())
                            || "time".equalsIgnoreCase(val.toString())
                            || "datetime-local".equalsIgnoreCase(val.toString())
                            || "number".equalsIgnoreCase(val.toString())
                            || "range".equalsIgnoreCase(val.toString())
                            || "color".equalsIgnoreCase(val.toString())
                    ) {

                        authorRules.setProperty("type", CssKeyword.TEXT);

                        continue;

                    }

                }

            }

            // process img|table border attribute
            if ((tag == IMG || tag == TABLE) && key.equals("border")) {

                Object val = toValue(key, attrValue);
                authorRules.setProperty("border-left-width", val);
                authorRules.setProperty("border-top-width", val);
                authorRules.setProperty("border-right-width", val);
                authorRules.setProperty("border-bottom-width", val);

                continue;

            }

            // On link tags only name, level and href are kept; every other attribute is dropped.
            if (tag == LINK) {

                if (key.equals("name")) {

                    authorRules.setProperty("name", attrValue);

                }

                if (key.equals("level")) {

                    Object val = toValue(key, attrValue);
                    authorRules.setProperty("level", val);

                }

                if (key.equals("href")) {

                    authorRules.setProperty("href", attrValue);

                }

                continue;

            }

            // Every attribute of an anchor is copied. href, name and title also go under the
            // melvatro-anchor-* keys, and color is converted.
            if (tag == ANCHOR_TAG || tag == MELVATRO_ANCHOR) {

                if (key.equals("href")) {

                    authorRules.setProperty("melvatro-anchor-href", attrValue);

                }

                if (key.equals("name")) {

                    authorRules.setProperty("melvatro-anchor-name", attrValue);

                }

                if (key.equals("title")) {

                    authorRules.setProperty("melvatro-anchor-title", attrValue);

                }

                if (key.equals("color")) {

                    Object val = toValue(key, attrValue);
                    authorRules.setProperty("color", val);

                } else {

                    authorRules.setProperty(key, attrValue);

                }

                continue;

            }

            // From here the attribute name decides, with tag checks inside branches. value on an
            // option and color on a FONT tag are not taken here and reach their tag branches
            // below, while color on any other tag is dropped.
            if (key.equals("title")) {

                authorRules.setProperty("title", attrValue);

            } else if (key.equals("value") && tag != OPTION ||
                    key.equals("content") ||
                    key.equals("onclick") ||
                    key.equals("action") ||
                    key.equals("onsubmit")) {

                authorRules.setProperty(key, attrValue);

            } else if (key.equals("color") && tag != ParserHandler.FONT) {
                // ignore
            } else if (key.equals("valign")) {

                // valign applies only to td, th and tr, with center turned into middle; other tags
                // drop it.
                if (tag == TD || tag == TH || tag == TR) {

                    Object val = toValue(key, attrValue);

                    if (val == CssKeyword.CENTER) {

                        val = CssKeyword.MIDDLE;

                    }

                    authorRules.setProperty("vertical-align", val);

                }

            } else if (key.equals("height")) {

                // height is converted on every tag that reaches this point.
                Object val = toValue(key, attrValue);
                authorRules.setProperty("height", val);

            } else if (key.equals("bgcolor") && (tag == BODY || tag == TABLE || tag == TR || tag == TD || tag == TH || tag == THEAD || tag == TBODY || tag == TFOOT)) {

                // bgcolor is converted under the background-color name.
                Object val = toValue("background-color", attrValue);
                authorRules.setProperty("background-color", val);

            } else if (tag == BODY && key.equals("topmargin")) {

                // Body margins must be plain integers after trimming; text such as 10px throws
                // NumberFormatException and that margin is left unset.
                try {

                    authorRules.setProperty("margin-top", new Integer(attrValue.trim()));

                } catch (NumberFormatException e) {
                    // forget about it

                }

            } else if (tag == BODY && key.equals("rightmargin")) {

                try {

                    authorRules.setProperty("margin-right", new Integer(attrValue.trim()));

                } catch (NumberFormatException e) {
                    // forget about it

                }

            } else if (tag == BODY && key.equals("bottommargin")) {

                try {

                    authorRules.setProperty("margin-bottom", new Integer(attrValue.trim()));

                } catch (NumberFormatException e) {
                    // forget about it

                }

            } else if (tag == BODY && key.equals("leftmargin")) {

                try {

                    authorRules.setProperty("margin-left", new Integer(attrValue.trim()));

                } catch (NumberFormatException e) {
                    // forget about it

                }

            } else if (key.equals("background")) {

                // background is copied as raw text into background-image without conversion.
                authorRules.setProperty("background-image", attrValue);

            } else if (key.equals("width")) {

                Object val = toValue(key, attrValue);
                authorRules.setProperty("width", val);

            } else if (key.equals("dir") && tag != OPTION) {

                // dir is converted as a direction keyword; on an option it falls to the option
                // branch below, which ignores it.
                Object val = toValue("direction", attrValue);
                authorRules.setProperty("direction", val);

            } else if (key.equals("vspace")) {

                // vspace and hspace become equal margins on both sides for embed, img and svg
                // only, converted under a margin name so the cache entry matches that property;
                // other tags drop them.
                if (tag == EMBED || tag == IMG || tag == SVG) {

                    Object val = toValue("margin-bottom", attrValue);

                    authorRules.setProperty("margin-bottom", val);
                    authorRules.setProperty("margin-top", val);

                }

            } else if (key.equals("hspace")) {

                if (tag == EMBED || tag == IMG || tag == SVG) {

                    Object val = toValue("margin-left", attrValue);

                    authorRules.setProperty("margin-left", val);
                    authorRules.setProperty("margin-right", val);

                }

            } else if (key.equals("nowrap")) {

                // nowrap on td or th sets white-space to nowrap whatever its value; other tags
                // drop it.
                if (tag == TD || tag == TH) {

                    authorRules.setProperty("white-space", "nowrap");

                }

            } else {

                // For img and table, align left or right sets float without continuing, so the
                // img/table branch below also stores align. On caption, left and right become
                // text-align and top and bottom become caption-side, and any other value is
                // dropped.
                if (key.equals("align")) {

                    if (tag == IMG || tag == TABLE) {

                        if (attrValue.equalsIgnoreCase("left") || attrValue.equalsIgnoreCase("right")) {

                            authorRules.setProperty("float", toValue(key, attrValue));

                        }

                    }

                    if (key.equals("align") && tag == CAPTION) {

                        if (attrValue.equalsIgnoreCase("left") || attrValue.equalsIgnoreCase("right")) {

                            authorRules.setProperty("text-align", toValue(key, attrValue));

                        }

                        if (attrValue.equalsIgnoreCase("top") || attrValue.equalsIgnoreCase("bottom")) {

                            authorRules.setProperty("caption-side", toValue(key, attrValue));

                        }

                        continue;

                    }

                }

                if (tag == HR && key.equals("size")) {

                    // hr size becomes height.
                    authorRules.setProperty("height", toValue(key, attrValue));

                    continue;

                }

                if (tag == MELVATRO_ANCHOR) {

                    if (key.equals("melvatro-anchor-name")) {

                        authorRules.setProperty("melvatro-anchor-name", attrValue);

                        continue;

                    } else if (key.equals("melvatro-anchor-title")) {

                        authorRules.setProperty("melvatro-anchor-title", attrValue);

                        continue;

                    } else if (key.equals("melvatro-anchor-title")) {

                        authorRules.setProperty("melvatro-anchor-title", attrValue);

                        continue;

                    }

                }

                // On img, input or object, an align other than left or right becomes
                // vertical-align, so align=middle on an img is a vertical alignment; table
                // align=center is stored as the text center; other align values are stored
                // converted, and src is kept as raw text.
                if (tag == IMG || tag == INPUT || tag == TABLE || tag == OBJECT) {

                    if (tag != TABLE && key.equals("align") && !attrValue.equalsIgnoreCase("left") && !attrValue.equalsIgnoreCase("right")) {

                        authorRules.setProperty("vertical-align", toValue(key, attrValue));

                        continue;

                    } else if (tag == TABLE && key.equals("align") && attrValue.equalsIgnoreCase("center")) {

                        authorRules.setProperty("align", "center");

                        continue;

                    } else if (key.equals("align")) {

                        authorRules.setProperty(key, toValue(key, attrValue));

                        continue;

                    } else if (key.equals("src")) {

                        authorRules.setProperty(key, attrValue);

                        continue;

                    }


                }

                // cellspacing sets the combined and both directional spacings to one value
                // converted as a margin; with no continue, the generic branch below also stores it
                // converted under cellspacing.
                if (tag == TABLE && key.equals("cellspacing")) {

                    Object val = toValue("margin-bottom", attrValue);

                    authorRules.setProperty("border-spacing", val);
                    authorRules.setProperty("border-spacing-vertical", val);
                    authorRules.setProperty("border-spacing-horizontal", val);

                }

                // On div every remaining attribute is copied raw; newmargins and newinsets are
                // copied raw on any tag.
                if (tag == DIV) {

                    authorRules.setProperty(key, attrValue);

                } else if (key.equals("newmargins") || key.equals("newinsets")) {

                    authorRules.setProperty(key, attrValue);

                } else {

                    if (tag == ParserHandler.FONT) {

                        // face is split on commas, each name loses surrounding double quotes and
                        // leading spaces but keeps trailing ones, and the array is stored directly
                        // as font-family: Arial, "Times New Roman" gives Arial and Times New
                        // Roman.
                        if (key.equals("face")) {

                            StringTokenizer st = new StringTokenizer(attrValue, ",");
                            String cl[] = new String[st.countTokens()];

                            for (int i = 0; i < cl.length && st.hasMoreTokens(); i++) {

                                cl[i] = stripQuotes(st.nextToken());

                                for (int k = 0; cl[i] != null && k < cl[i].length(); k++) {

                                    if (cl[i].charAt(k) != ' ') {

                                        if (k != 0) {

                                            cl[i] = cl[i].substring(k);

                                        }

                                        break;

                                    }

                                }

                            }

                            authorRules.setProperty("font-family", cl);

                        } else if (key.equals("size")) {

                            // Sizes starting with + or - are looked up in FONT_SIZE_BY_KEYWORD by
                            // their exact text.
                            if (attrValue.startsWith("+") || attrValue.startsWith("-")) {

                                authorRules.setProperty("font-size", FONT_SIZE_BY_KEYWORD.get(attrValue));

                            } else {

                                Object gf = toValue(key, attrValue);
                                Object fontSize = gf;

                                // Integer sizes use the 1 to 7 table, clamping below 1 to size 1
                                // and above 7 to size 7, so 0 gives 10 and 9 gives 48; a
                                // non-integer result, such as the length for 12px, is stored as
                                // converted.
                                if (gf instanceof Integer) {

                                    fontSize = FONT_SIZE_BY_NUMBER.get(gf);

                                    if (fontSize == null) {

                                        int n = (Integer) gf;

                                        if (n < 1) {

                                            fontSize = FONT_SIZE_BY_NUMBER.get(new Integer(1));

                                        }

                                        if (n > 7) {

                                            fontSize = FONT_SIZE_BY_NUMBER.get(new Integer(7));

                                        }

                                    }

                                }

                                if (fontSize != null) {

                                    authorRules.setProperty("font-size", fontSize);

                                }

                            }

                        } else if (key.equals("color")) {

                            authorRules.setProperty("color", toValue(key, attrValue));

                        }

                    } else if (tag == BASEFONT) {

                        // basefont size is converted and stored without the 1 to 7 table.
                        if (key.equals("size")) {

                            authorRules.setProperty("font-size", toValue(key, attrValue));

                        }

                    } else if (tag == OPTION || tag == OL || tag == LI) {

                        // On option, ol and li only type, start and value are kept, with type
                        // becoming list-style-type; other attributes of these tags are dropped.
                        if (key.equals("type")) {

                            authorRules.setProperty("list-style-type", toValue(key, attrValue));

                        }

                        if (key.equals("start")) {

                            authorRules.setProperty(key, toValue(key, attrValue));

                        }

                        if (key.equals("value")) {

                            authorRules.setProperty(key, toValue(key, attrValue));

                        }

                    } else if (key.equals("align")) {

                        // A generic align becomes text-align, with middle turned into center.
                        Object val = toValue(key, attrValue);

                        if (val != null && "middle".equalsIgnoreCase(val.toString())) {

                            val = "center";

                        }

                        authorRules.setProperty("text-align", val);

                    } else if (key.equals("scope")) {

                        authorRules.setProperty(key, attrValue);

                    } else if (key.equals("line-height")) {

                        // Goes through the same cache as toValue; the true flag is not read by
                        // resolveCachedValue.
                        Object val = resolveCachedValue(key, attrValue, true);
                        authorRules.setProperty(key, val);

                    } else if (tag == SVG && key.equals("style")) {

                        authorRules.setProperty(key, attrValue);

                    } else if (tag == SVG && key.equals("_svgbody")) {

                        authorRules.setProperty(key, attrValue);

                    } else if (key.equals("viewbox")) {

                        authorRules.setProperty(key, attrValue);

                    } else if (key.equals("href") || key.equals("src") ||
                            attrValue.startsWith("http://") || attrValue.startsWith("https://") ||
                            attrValue.startsWith("file:") || attrValue.startsWith("java:") ||
                            attrValue.startsWith("ftp://")) {

                        // href, src and values starting with the listed schemes are kept raw, so
                        // url text is never parsed as CSS.
                        authorRules.setProperty(key, attrValue);

                    } else if (key.equals("id") || key.equals("alt") || key.equals("title")) {

                        authorRules.setProperty(key, attrValue);

                    } else { // any other attribute is converted

                        Object val = toValue(key, attrValue);
                        authorRules.setProperty(key, val);

                    }

                }

            }

        }

    }

    /**
     * Splits a shorthand value into a map of longhand names to values; a name it does not know
     * comes back as the value itself, unchanged. Names are tested in order and the first match
     * decides. box-shadow is reduced to a color found in its value and then expanded as
     * border-color; with no color it is returned unchanged.
     */
    public final Object expandShorthand(String name, CssValue cssValue) {

        // margin and padding pass their longhands in top, right, bottom, left order, which
        // splitSides relies on.
        if (name.equals("margin")) {

            return splitSides(new String[]{"margin-top", "margin-right", "margin-bottom", "margin-left"}, cssValue);

        } else if (name.equals("list-style")) {

            return splitListStyle(new String[]{"list-style-type", "list-style-position", "list-style-image"}, cssValue);

        } else if (name.equals("padding")) {

            return splitSides(new String[]{"padding-top", "padding-right", "padding-bottom", "padding-left"}, cssValue);

        } else if (name.equals("flex")) {

            return splitFlex(cssValue);

        } else if (name.equals("box-shadow")) {

            // A single value counts as a color when it is a CssColor, any function or a named
            // color.
            if (!(cssValue instanceof CssList)) {

                if (cssValue instanceof CssColor || cssValue instanceof CssFunction || isNamedColor(cssValue.toString())) {

                    name = "border-color";

                }

            } else {

                CssValue[] vv = ((CssList) cssValue).values;

                if (vv != null && vv.length > 0) {

                    for (int x = 0; vv != null && x < vv.length; x++) {

                        // A nested list is scanned from its own first element in place of the
                        // rest of the outer list.
                        if (vv[x] instanceof CssList) {

                            vv = ((CssList) vv[x]).values;
                            x = -1;

                        } else if (vv[x] instanceof CssColor || vv[x] instanceof CssFunction || isNamedColor(vv[x].toString())) {

                            name = "border-color";
                            cssValue = vv[x];

                            break;

                        }

                    }

                }

            }

        }

        // Any value containing wrap goes to flex-wrap and anything else to flex-direction, the
        // last of each kind winning: row wrap gives direction row and wrap wrap.
        if (name.equals("flex-flow")) {

            CssValue[] v = ((cssValue instanceof CssList) ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue}
            );

            HashMap result = new HashMap();

            for (int i = 0; i < v.length; i++) {

                if (v[i].toString().toLowerCase().indexOf("wrap") >= 0) {

                    result.put("flex-wrap", v[i]);

                } else {

                    result.put("flex-direction", v[i]);

                }

            }

            return result;

        }

        if (name.equals("border-width")) {

            return splitSides(new String[]{"border-top-width", "border-right-width", "border-bottom-width", "border-left-width"}, cssValue);

        } else if (name.equals("border-color")) {

            return splitSides(new String[]{"border-top-color", "border-right-color", "border-bottom-color", "border-left-color"}, cssValue);

        } else if (name.equals("border-style")) {

            return splitSides(new String[]{"border-top-style", "border-right-style", "border-bottom-style", "border-left-style"}, cssValue);

        } else if (name.equals("border-top")) {

            return splitBorderShorthand(new String[]{"border-top-width", "border-top-style", "border-top-color"}, cssValue);

        } else if (name.equals("border-right")) {

            return splitBorderShorthand(new String[]{"border-right-width", "border-right-style", "border-right-color"}, cssValue);

        } else if (name.equals("border-bottom")) {

            return splitBorderShorthand(new String[]{"border-bottom-width", "border-bottom-style", "border-bottom-color"}, cssValue);

        } else if (name.equals("border-left")) {

            return splitBorderShorthand(new String[]{"border-left-width", "border-left-style", "border-left-color"}, cssValue);

        } else if (name.equals("border")) {

            // Each side is split from the same value, so border: 1px solid red sets all four
            // widths, styles and colors alike; a value with no width gives each side the 3px
            // default.
            HashMap border = new HashMap();

            border.putAll(splitBorderShorthand(new String[]{"border-top-width", "border-top-style", "border-top-color"}, cssValue));

            border.putAll(splitBorderShorthand(new String[]{"border-right-width", "border-right-style", "border-right-color"}, cssValue));

            border.putAll(splitBorderShorthand(new String[]{"border-bottom-width", "border-bottom-style", "border-bottom-color"}, cssValue));

            border.putAll(splitBorderShorthand(new String[]{"border-left-width", "border-left-style", "border-left-color"}, cssValue));

            return border;

        } else if (name.equals("border-spacing")) {

            // Two or more values set horizontal then vertical, one value sets both, and a list
            // with fewer than two sets neither; the value as given is kept under border-spacing in
            // every case.
            HashMap spacing = new HashMap();

            if (cssValue instanceof CssList) {

                CssValue[] v = ((CssList) cssValue).values;

                if (v.length > 1) {

                    spacing.put("border-spacing-horizontal", v[0]);
                    spacing.put("border-spacing-vertical", v[1]);

                }

            } else {

                spacing.put("border-spacing-horizontal", cssValue);
                spacing.put("border-spacing-vertical", cssValue);

            }

            spacing.put("border-spacing", cssValue);

            return spacing;

        } else if (name.equals("list-style")) {

            HashMap list_style = new HashMap();
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            for (int i = 0; i < v.length; i++) {

                if (cssValue == CssKeyword.INSIDE || cssValue == CssKeyword.OUTSIDE) {

                    list_style.put("list-style-position", v[i]);

                } else if (cssValue instanceof CssUrl) {

                    list_style.put("list-style-image", v[i]);

                } else if (cssValue == CssKeyword.NONE) {

                    if (list_style.get("list-style-image") == null) {

                        list_style.put("list-style-image", v[i]);

                    }

                    if (list_style.get("list-style-type") == null) {

                        list_style.put("list-style-type", v[i]);

                    }

                } else {

                    list_style.put("list-style-type", v[i]);

                }

            }

            return list_style;

        } else if (name.equals("melvatro-page-break-border-top")) {

            return splitBorderShorthand(new String[]{"melvatro-page-break-border-top-width", "melvatro-page-break-border-top-style", "melvatro-page-break-border-top-color"}, cssValue);

        } else if (name.equals("melvatro-page-break-border-bottom")) {

            return splitBorderShorthand(new String[]{"melvatro-page-break-border-bottom-width", "melvatro-page-break-border-bottom-style", "melvatro-page-break-border-bottom-color"}, cssValue);

        } else if (name.equals("font")) {

            // Walks the font shorthand left to right: a nested list is size and line-height, a
            // slash makes the next token the line-height, size keywords set the size, a first
            // number is taken as weight and a second as size, and once a size is known
            // unrecognised tokens form the family. If 12px/1.5 arrives as a nested list, italic
            // bold 12px/1.5 Arial gives style italic, weight bold, size 12px, line-height 1.5 and
            // family Arial.
            HashMap result = new HashMap();
            CssValue
                    style = null,
                    variant = null,
                    weight = null,
                    size = null,
                    line_height = null;

            Vector family = new Vector();
            boolean functional_slash = false, functional_weight = false, functional_size = false;
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            if (v.length == 0) {

                return result;

            }

            for (int i = 0; i < v.length; i++) {

                CssValue[] cv = null;
                String sv = null;

                if (v[i] instanceof CssList) {

                    cv = ((CssList) v[i]).values;

                } else {

                    sv = v[i].toString().toLowerCase();

                }

                if (cv != null) {

                    if (cv.length > 0) {

                        size = cv[0];
                        functional_size = true;

                    }

                    if (cv.length > 1) {

                        line_height = cv[1];

                    }

                } else if (functional_slash) {

                    functional_slash = false;
                    line_height = v[i];

                } else if (!functional_size && (
                        sv.equals("xx-small") || sv.equals("x-small") ||
                                sv.equals("small") || sv.equals("medium") ||
                                sv.equals("large") || sv.equals("x-large") ||
                                sv.equals("xx-large") || sv.equals("larger") ||
                                sv.equals("smaller"))) {

                    size = v[i];
                    functional_size = true;

                } else if (sv.equals("/")) {

                    // A number taken as weight before the slash is really the size, so 12px / 1.5
                    // moves 12px from weight to size and then reads 1.5 as line-height.
                    if (functional_weight && !functional_size) {

                        size = weight;
                        functional_size = true;
                        functional_weight = false;
                        weight = null;

                    }

                    functional_slash = true;

                } else if (v[i] instanceof CssNumber || v[i] instanceof CssInteger) {

                    // The first number is provisionally the weight; a second one becomes the size.
                    if (!functional_weight && !functional_size) {

                        weight = v[i];
                        functional_weight = true;

                    } else if (!functional_size) {

                        size = v[i];
                        functional_size = true;

                    }

                } else if (sv.equals("small-caps")) {

                    variant = v[i];

                } else if (sv.equals("italic") || sv.equals("oblique")) {

                    style = v[i];

                } else if (sv.equals("bold") || sv.equals("bolder") || sv.equals("lighter")) {

                    weight = v[i];
                    functional_weight = true;

                } else if (sv.equals("normal")) {

                    // normal fills style, then variant, then weight, whichever is still empty.
                    if (style == null) {

                        style = v[i];

                    } else if (variant == null) {

                        variant = v[i];

                    } else if (weight == null) {

                        weight = v[i];
                        functional_weight = true;

                    }

                } else {

                    // A word after a lone number means that number was the size: in 12px Arial,
                    // 12px first lands in weight and is moved to size here before Arial is added
                    // to the family.
                    if (functional_weight && !functional_size &&
                            !(v[i] instanceof CssNumber) &&
                            !(v[i] instanceof CssInteger)) {

                        size = weight;
                        weight = null;
                        functional_size = true;
                        functional_weight = false;

                    }

                    // Words seen before any size are dropped, so a value of just Arial gives an
                    // empty map.
                    if (functional_size) {

                        // treat as a font-family
                        family.add(v[i]);

                    }

                }

            }

            if (size != null) {

                result.put("font-size", size);

            }

            if (style != null) {

                result.put("font-style", style);

            }

            if (variant != null) {

                result.put("font-variant", variant);

            }

            if (weight != null) {

                result.put("font-weight", weight);

            }

            if (line_height != null) {

                result.put("line-height", line_height);

            }

            // Family names are stored as one space-separated CssList.
            if (family.size() > 0) {

                CssValue[] the_family = new CssValue[family.size()];
                family.toArray(the_family);
                result.put("font-family", new CssList(' ', the_family));

            }

            return result;

        } else if (name.equals("border-top-left-radius") && (cssValue instanceof CssList)) {

            // A corner radius list is split into its first radius and a second one under the -2
            // name; the list must hold at least two values.
            HashMap result = new HashMap();
            result.put("border-top-left-radius", ((CssList) cssValue).values[0]);
            result.put("border-top-left-radius-2", ((CssList) cssValue).values[1]);

            return result;

        } else if (name.equals("border-top-right-radius") && (cssValue instanceof CssList)) {

            HashMap result = new HashMap();;
            result.put("border-top-right-radius", ((CssList) cssValue).values[0]);
            result.put("border-top-right-radius-2", ((CssList) cssValue).values[1]);

            return result;

        } else if (name.equals("border-bottom-left-radius") && (cssValue instanceof CssList)) {

            HashMap result = new HashMap();;
            result.put("border-bottom-left-radius", ((CssList) cssValue).values[0]);
            result.put("border-bottom-left-radius-2", ((CssList) cssValue).values[1]);

            return result;

        } else if (name.equals("border-bottom-right-radius") && (cssValue instanceof CssList)) {

            HashMap result = new HashMap();;
            result.put("border-bottom-right-radius", ((CssList) cssValue).values[0]);
            result.put("border-bottom-right-radius-2", ((CssList) cssValue).values[1]);

            return result;

        } else if (name.equals("border-radius")) {

            // A single value sets all four corners. A list is split at the slash into a first and
            // a second group, and each group is spread over the corners clockwise from top-left:
            // 10px 20px gives top-left and bottom-right 10px and top-right and bottom-left 20px,
            // three values give top-left, then top-right and bottom-left, then bottom-right, and
            // four go top-left, top-right, bottom-right, bottom-left. The second group goes under
            // the -2 names.
            HashMap result = new HashMap();

            if (!(cssValue instanceof CssList)) {

                result.put("border-top-left-radius", cssValue);
                result.put("border-bottom-left-radius", cssValue);
                result.put("border-top-right-radius", cssValue);
                result.put("border-bottom-right-radius", cssValue);

            } else {

                ArrayList left = new ArrayList();
                ArrayList right = new ArrayList();

                CssValue[] v = ((CssList) cssValue).values;

                if (v.length == 0) {

                    return result;

                }

                ArrayList list = left;

                // A nested list puts its first value in the current group and, when
                // slash-separated, its second in the second group. When the outer list itself is
                // slash-separated, its first value forms the first group and the rest the second.
                // A group larger than four uses its first four values.
                for (int i = 0; list != null && i < v.length; i++) {

                    if (v[i] instanceof CssList) {

                        list.add(((CssList) v[i]).values[0]);

                        if (((CssList) v[i]).getSeparator() == '/') {

                            list = right;

                        }

                        list.add(((CssList) v[i]).values[1]);

                    } else {

                        list.add(v[i]);

                        if (((CssList) cssValue).getSeparator() == '/') {

                            list = right;

                        }

                    }

                }

                CssValue[] TL = new CssValue[2];
                CssValue[] BL = new CssValue[2];
                CssValue[] TR = new CssValue[2];
                CssValue[] BR = new CssValue[2];

                if (left.size() == 1) {

                    CssValue tlbr = (CssValue) left.get(0);
                    TL[0] = tlbr;
                    BL[0] = tlbr;
                    TR[0] = tlbr;
                    BR[0] = tlbr;

                } else if (left.size() == 2) {

                    CssValue tl = (CssValue) left.get(0);
                    CssValue bl = (CssValue) left.get(1);
                    TL[0] = tl;
                    BL[0] = bl;
                    TR[0] = bl;
                    BR[0] = tl;

                } else if (left.size() == 3) {

                    CssValue tl = (CssValue) left.get(0);
                    CssValue bl = (CssValue) left.get(1);
                    CssValue tr = (CssValue) left.get(2);
                    TL[0] = tl;
                    BL[0] = bl;
                    TR[0] = bl;
                    BR[0] = tr;

                } else { // 4

                    CssValue tl = (CssValue) left.get(0);
                    CssValue bl = (CssValue) left.get(1);
                    CssValue tr = (CssValue) left.get(2);
                    CssValue br = (CssValue) left.get(3);
                    TL[0] = tl;
                    BL[0] = br;
                    TR[0] = bl;
                    BR[0] = tr;

                }

                result.put("border-top-left-radius", TL[0]);
                result.put("border-bottom-left-radius", BL[0]);
                result.put("border-top-right-radius", TR[0]);
                result.put("border-bottom-right-radius", BR[0]);

                // Without a second group no -2 entries are written.
                if (right.size() == 0) {

                    return result;

                }

                if (right.size() == 1) {

                    CssValue tlbr = (CssValue) right.get(0);
                    TL[1] = tlbr;
                    BL[1] = tlbr;
                    TR[1] = tlbr;
                    BR[1] = tlbr;

                } else if (right.size() == 2) {

                    CssValue tl = (CssValue) right.get(0);
                    CssValue bl = (CssValue) right.get(1);
                    TL[1] = tl;
                    BL[1] = bl;
                    TR[1] = bl;
                    BR[1] = tl;

                } else if (right.size() == 3) {

                    CssValue tl = (CssValue) right.get(0);
                    CssValue bl = (CssValue) right.get(1);
                    CssValue tr = (CssValue) right.get(2);
                    TL[1] = tl;
                    BL[1] = bl;
                    TR[1] = bl;
                    BR[1] = tr;

                } else { // 4

                    CssValue tl = (CssValue) right.get(0);
                    CssValue bl = (CssValue) right.get(1);
                    CssValue tr = (CssValue) right.get(2);
                    CssValue br = (CssValue) right.get(3);
                    TL[1] = tl;
                    BL[1] = br;
                    TR[1] = bl;
                    BR[1] = tr;

                }

                result.put("border-top-left-radius-2", TL[1]);
                result.put("border-bottom-left-radius-2", BL[1]);
                result.put("border-top-right-radius-2", TR[1]);
                result.put("border-bottom-right-radius-2", BR[1]);

            }

            return result;

        } else if (name.equals("text-decoration")) {

            // Only the lines named get keys, and none sets all three, so underline alone leaves
            // the overline and line-through keys absent rather than set to none.
            HashMap result = new HashMap();
            CssValue under = null, strike = null, over = null;
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            if (v.length == 0) {

                return result;

            }

            for (int i = 0; i < v.length; i++) {

                String sv = v[i].toString().toLowerCase();

                if (sv.equals("underline")) {

                    under = v[i];

                } else if (sv.equals("overline")) {

                    over = v[i];

                } else if (sv.equals("line-through")) {

                    strike = v[i];

                } else if (sv.equals("none")) {

                    under = v[i];
                    over = v[i];
                    strike = v[i];

                }

            }

            if (under != null) {

                result.put("text-decoration-u", under);

            }

            if (over != null) {

                result.put("text-decoration-o", over);

            }

            if (strike != null) {

                result.put("text-decoration-s", strike);

            }

            return result;

        } else if (name.equals("background")) {

            // Sorts background tokens by kind: none sets the image, plus a transparent color if
            // none is set yet; repeat and attachment words fill their slots; named colors, hex
            // colors and any function fill the color; urls fill the image; inherit fills whatever
            // is still empty. Other non-numeric words become the x then y position, and the first
            // number stops the walk, so url(a.png) no-repeat left top fills image, repeat, x and
            // y.
            HashMap result = new HashMap();
            CssValue
                    color = null,
                    image = null,
                    repeat = null,
                    scroll = null,
                    position_x = null,
                    position_y = null;
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            if (v.length == 0) {

                return result;

            }

            for (int i = 0; i < v.length; i++) {

                String sv = v[i].toString().toLowerCase();

                if (sv.equals("none")) {

                    image = v[i];

                    if (color == null) {

                        color = (CssValue) CssKeyword.valueOf("transparent");

                    }

                } else if (sv.equals("repeat") || sv.equals("repeat-x") || sv.equals("repeat-y") || sv.equals("no-repeat") || sv.equals("scale")) {

                    repeat = v[i];

                } else if (sv.equals("scroll") || sv.equals("fixed")) {

                    scroll = v[i];

                } else if (sv.equals("transparent")) {

                    color = v[i];

                } else if (isNamedColor(sv)) {

                    color = v[i];

                } else if (v[i] instanceof CssColor || v[i] instanceof CssFunction) {

                    color = v[i];

                } else if (sv.equals("none") || v[i] instanceof CssUrl) {

                    image = v[i];

                } else if (sv.equals("inherit")) {

                    if (image == null) {

                        image = v[i];

                    }

                    if (color == null) {

                        color = v[i];

                    }

                    if (repeat == null) {

                        repeat = v[i];

                    }

                    if (scroll == null) {

                        scroll = v[i];

                    }

                } else if (!(v[i] instanceof CssInteger) && !(v[i] instanceof CssNumber)) {

                    // A third such word replaces the y position.
                    if (position_x != null) {

                        position_y = v[i];

                    } else {

                        position_x = v[i];

                    }

                } else {

                    // ignore invalid position
                    break;

                }

            }

            if (color != null) {

                result.put("background-color", color);

            }

            if (image != null) {

                result.put("background-image", image);

            }

            if (repeat != null) {

                result.put("background-repeat", repeat);

            }

            if (scroll != null) {

                result.put("background-attachment", scroll);

            }

            if (position_x != null) {

                result.put("background-position-x", position_x);

            }

            if (position_y != null) {

                result.put("background-position-y", position_y);

            }

            return result;

        } else if (name.equals("background-position")) {

            HashMap result = new HashMap();
            CssValue position_x = null, position_y = null;
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            if (v.length == 0) {

                return result;

            }

            // Keywords pick the axis by name. For numbers and plain values, the first goes to x
            // and the second to y. A percentage is reduced to a keyword when it is below 20 (left
            // or top) or above 80 (right or bottom). A percentage between these bounds becomes
            // center for x and is dropped for y, so for example "50% 10%" produces x=center, y=top.
            for (int i = 0; i < v.length; i++) {

                String sv = v[i].toString().toLowerCase();
                boolean skip_next = false;

                // inherit ends the walk with what was already set. A non-percentage number fills
                // x, and a second fills y and ends the walk; words go to the axis they name, and
                // other words fill x then y.
                if (sv.equals("inherit")) {

                    break;

                } else if (v[i] instanceof CssInteger ||
                        v[i] instanceof CssNumber && !"%".equals(((CssNumber) v[i]).getUnit())) {

                    skip_next = true;

                    if (position_x != null) {

                        if (position_y == null) {

                            position_y = v[i];

                        }

                        break;

                    }

                    position_x = v[i];

                } else if (v[i] instanceof CssNumber && "%".equals(((CssNumber) v[i]).getUnit())) {

                    skip_next = true;

                    double number = ((CssNumber) v[i]).getValue();

                    if (position_x != null) {

                        if (position_y == null) {

                            if (number < 20) {

                                position_y = CssKeyword.TOP;

                                continue;

                            } else if (number > 80) {

                                position_y = CssKeyword.BOTTOM;

                                continue;

                            }

                        }

                        break;

                    } else if (number < 20) {

                        position_x = CssKeyword.LEFT;

                    } else if (number > 80) {

                        position_x = CssKeyword.RIGHT;

                    } else {

                        position_x = CssKeyword.CENTER;

                    }

                }

                if (!skip_next) {

                    if ("top".equals(sv)) {

                        position_y = v[i];

                    } else if ("bottom".equals(sv)) {

                        position_y = v[i];

                    } else if ("left".equals(sv)) {

                        position_x = v[i];

                    } else if ("right".equals(sv)) {

                        position_x = v[i];

                    } else {

                        if (position_x == null) {

                            position_x = v[i];

                        } else {

                            position_y = v[i];

                        }

                    }

                }

            }

            // A missing axis gets its middle: x alone adds y middle, and y alone adds x center.
            if (position_x != null) {

                result.put("background-position-x", position_x);

                if (position_y == null) {

                    result.put("background-position-y", CssKeyword.MIDDLE);

                }

            }

            if (position_y != null) {

                result.put("background-position-y", position_y);

                if (position_x == null) {

                    result.put("background-position-x", CssKeyword.CENTER);

                }

            }

            return result;

        } else if (name.equals("background-size")) {

            // Numbers fill x then y, ending the walk at the second; auto sets x only in first
            // position and y only in second; contain or cover sets both axes and ends the walk;
            // other words fill x then y; inherit ends the walk. So 100px auto gives x 100px and y
            // auto.
            HashMap result = new HashMap();
            CssValue size_x = null, size_y = null;
            CssValue[] v = cssValue instanceof CssList ?
                    ((CssList) cssValue).values :
                    new CssValue[]{cssValue};

            if (v.length == 0) {

                return result;

            }

            for (int i = 0; i < v.length; i++) {

                String sv = v[i].toString().toLowerCase();

                if (sv.equals("inherit")) {

                    break;

                } else {

                    boolean force_auto = false;

                    if (v[i] instanceof CssInteger || v[i] instanceof CssNumber) {

                        force_auto = true;

                        if (size_x != null) {

                            if (size_y == null) {

                                size_y = v[i];

                            }

                            break;

                        }

                        size_x = v[i];

                    }

                    if (!force_auto) {

                        if ("auto".equals(sv)) {

                            if (i == 0) {

                                size_x = v[i];

                            }

                            if (i == 1) {

                                size_y = v[i];

                            }

                        } else if ("contain".equals(sv)) {

                           size_x = v[i];
                           size_y = v[i];

                           break;

                        } else if ("cover".equals(sv)) {

                           size_x = v[i];
                           size_y = v[i];

                           break;

                        } else {

                            if (size_x == null) {

                                size_x = v[i];

                            } else {

                                size_y = v[i];

                            }

                        }

                    }

                }

            }

            if (size_x != null) {

                result.put("background-size-x", size_x);

            }

            if (size_y != null) {

                result.put("background-size-y", size_y);

            }

            return result;

        }

        // Not a shorthand handled above, so the value is returned as given.
        return cssValue;

    }

    /**
     * Replaces thin, medium and thick, in any case, with the integers 2, 4 and 6; any other value
     * is returned as the same object.
     */
    public static CssValue normalizeBorderWidth(CssValue cssValue) {

        String v = cssValue.toString();

        if ("thin".equalsIgnoreCase(v)) {

            cssValue = new CssInteger(2);

        }

        if ("medium".equalsIgnoreCase(v)) {

            cssValue = new CssInteger(4);

        }

        if ("thick".equalsIgnoreCase(v)) {

            cssValue = new CssInteger(6);

        }

        return cssValue;

    }

    /**
     * Trims the text of each list element, or of a single value as a one-element array; a nested
     * list contributes its toString text as one entry.
     */
    public static String[] toTrimmedStrings(CssValue value) {

        CssValue[] cv = (value instanceof CssList) ?
                ((CssList) value).values :
                new CssValue[]{value};

        String[] ss = new String[cv.length];

        for (int i = 0; i < cv.length; i++) {

            ss[i] = cv[i].toString().trim();

        }

        return ss;

    }

    /**
     * Position words go to names[1] and urls to names[2]; the first none sets the type and a later
     * none the image, and any other value becomes the type, the last one winning. So none inside
     * gives type none and position inside, and none none also sets the image to none.
     */
    private static final HashMap splitListStyle(String[] names, CssValue cssValue) {

        CssValue type = null, inside_outside = null, image = null;
        HashMap result = new HashMap();
        CssValue[] v = cssValue instanceof CssList ?
                ((CssList) cssValue).values :
                new CssValue[]{cssValue};

        if (v.length == 0) {

            return result;

        }

        for (int i = 0; i < v.length; i++) {

            String sv = v[i].toString().toLowerCase();

            if (sv.equals("inside") || sv.equals("outside")) {

                inside_outside = v[i];

            } else if (sv.equals("none")) {

                if (type == null) {

                    type = v[i];

                } else {

                    image = v[i];

                }

            } else if (v[i] instanceof CssUrl) {

                image = v[i];

            } else {

                type = v[i];

            }

        }

        if (type != null) {

            result.put(names[0], type);

        }

        if (inside_outside != null) {

            result.put(names[1], inside_outside);

        }

        if (image != null) {

            result.put(names[2], image);

        }

        return result;

    }

    /**
     * Splits a border shorthand into width, style and color for one side, named by the three names
     * in that order. Colors are CssColor values, functions or named colors, the last one winning;
     * the first style word wins; a number or unknown word replaces the width. thin, medium and
     * thick only replace the default width, and none sets the width to 0 when no width was given,
     * so solid red gives 3px solid red and none gives 0 none.
     */
    private static final HashMap splitBorderShorthand(String[] names, CssValue cssValue) {

        CssValue width = DEFAULT_BORDER_WIDTH, style = null, color = null;
        HashMap result = new HashMap();
        CssValue[] v = cssValue instanceof CssList ?
                ((CssList) cssValue).values :
                new CssValue[]{cssValue};

        if (v.length == 0) {

            return result;

        }

        for (int i = 0; i < v.length; i++) {

            String sv = v[i].toString().toLowerCase();

            if ((v[i] instanceof CssColor) || (v[i] instanceof CssFunction) || isNamedColor(sv)) {

                color = v[i];

            } else if (sv.equals("thin") || sv.equals("medium") || sv.equals("thick")) {

                // Identity with the shared default is how an unset width is recognised.
                if (width == DEFAULT_BORDER_WIDTH) {

                    width = v[i];

                }

            } else {

                if (sv.equals("none") && width == DEFAULT_BORDER_WIDTH) {

                    width = new CssInteger(0);

                }

                if (sv.equals("none") ||
                        sv.equals("dotted") || sv.equals("dashed") || sv.equals("solid") ||
                        sv.equals("double") || sv.equals("groove") || sv.equals("ridge") ||
                        sv.equals("inset") || sv.equals("outset")) {

                    if (style == null) {

                        style = v[i];

                    }

                } else {

                    width = v[i];

                }

            }

        }

        if (width != null) {

            result.put(names[0], width);

        }

        if (style != null) {

            result.put(names[1], style);

        }

        if (color != null) {

            result.put(names[2], color);

        }

        return result;

    }

    /**
     * Spreads one to four values over sides named top, right, bottom, left: one value sets all
     * four, two set top and bottom from the first and right and left from the second, three take
     * left from the second, and values past four are ignored. So 10px 20px 30px gives top 10px,
     * right 20px, bottom 30px and left 20px.
     */
    private static final HashMap splitSides(final String[] names, final CssValue cssValue) {

        HashMap values = new HashMap();
        CssValue[] v = cssValue instanceof CssList ?
                ((CssList) cssValue).values :
                new CssValue[]{cssValue};

        if (v.length == 0) {

            return values;

        }

        // The loop stops at the first side with no value of its own and fills the remaining sides
        // from the values given.
        for (int i = 0; i < names.length; i++) {

            if (i < v.length) {

                values.put(names[i], v[i]);

            } else {

                if (i < 2) {

                    values.put(names[1], v[0]);
                    values.put(names[2], v[0]);
                    values.put(names[3], v[0]);

                } else {

                    if (i < 3) {

                        values.put(names[2], v[0]);

                    }

                    values.put(names[3], v[1]);

                }

                break;

            }

        }

        return values;

    }

    /**
     * Splits flex into grow, shrink and basis: a lone integer n gives n 1 auto, auto gives 1 1
     * auto, none gives 0 0 auto, and any other single value is the basis with 0 1. Two integers
     * are grow and shrink with basis auto; an integer followed by another value gives grow, shrink
     * 1 and that basis; otherwise the first is the basis and the second the grow. Three values are
     * taken in order, and four or more give an empty map.
     */
    private static final HashMap splitFlex(final CssValue cssValue) {

        HashMap values = new HashMap();
        CssValue[] v = cssValue instanceof CssList ?
                        ((CssList) cssValue).values :
                        new CssValue[]{cssValue};

        if (v.length == 0) {

            return values;

        }

        switch (v.length) {

            case 1: {

                if (v[0] instanceof CssInteger) {

                    values.put("flex-grow", v[0]);
                    values.put("flex-shrink", new CssInteger(1));
                    values.put("flex-basis", (CssValue) CssKeyword.valueOf("auto"));

                } else if (v[0] == CssKeyword.AUTO) {

                    values.put("flex-grow", new CssInteger(1));
                    values.put("flex-shrink", new CssInteger(1));
                    values.put("flex-basis", (CssValue) CssKeyword.valueOf("auto"));

                } else if (v[0] == CssKeyword.NONE) {

                    values.put("flex-grow", new CssInteger(0));
                    values.put("flex-shrink", new CssInteger(0));
                    values.put("flex-basis", (CssValue) CssKeyword.valueOf("auto"));

                } else {

                    values.put("flex-grow", new CssInteger(0));
                    values.put("flex-shrink", new CssInteger(1));
                    values.put("flex-basis", v[0]);

                }

                break;

            }

            case 2: {

                if (v[0] instanceof CssInteger && v[1] instanceof CssInteger) {

                    values.put("flex-grow", v[0]);
                    values.put("flex-shrink", v[1]);
                    values.put("flex-basis", (CssValue) CssKeyword.valueOf("auto"));

                } else if (v[0] instanceof CssInteger) {

                    values.put("flex-grow", v[0]);
                    values.put("flex-shrink", new CssInteger(1));
                    values.put("flex-basis", v[1]);

                } else {

                    values.put("flex-grow", v[1]);
                    values.put("flex-shrink", new CssInteger(1));
                    values.put("flex-basis", v[0]);

                }

                break;

            }

            case 3: {

                values.put("flex-grow", v[0]);
                values.put("flex-shrink", v[1]);
                values.put("flex-basis", v[2]);

                break;

            }

        }

        return values;

    }

    /**
     * Lowercases the text and scans NAMED_COLOR_NAMES; transparent counts as a name, and null
     * gives false.
     */
    public static boolean isNamedColor(String value) {

        if (value == null) {

            return false;

        }

        value = value.toLowerCase();
        for (int j = 0; j < NAMED_COLOR_NAMES.length; j++) {

            if (NAMED_COLOR_NAMES[j].equals(value)) {

                return true;

            }

        }

        return false;

    }

    /**
     * Formats a byte count with binary units and up to two digits after a comma. Counts up to 1024
     * stay in bytes, with 1 byte singular; above that the remainder is divided by a hundredth of
     * the unit, cut to two digits, dropped when 0 and cut to one digit when it ends in 0. Example:
     * 1126 gives 1 KB with remainder 102 / 10 = 10, shown as 1,1 KB.
     */
    public static final String formatSize(long size) {

        long kb = 1024, mb = 1024 * 1024, gb = 1024 * 1024 * 1024;

        long units;
        String spt, scale;

        // Comparisons are strict, so exactly 1024 prints as 1024 bytes and exactly 1048576 as 1024
        // KB.
        if (size > gb) {

            scale = " GB";
            units = size / gb;
            spt = Long.toString(size % gb / (gb / 100));

        } else if (size > mb) {

            scale = " MB";
            units = size / mb;
            // For megabytes the remainder is divided by mb / 10000, which is 104 in integer
            // arithmetic, and the digits are then cut to two.
            spt = Long.toString(size % mb / (mb / 10000));

        } else if (size > kb) {

            scale = " KB";
            units = size / kb;
            spt = Long.toString(size % kb / (kb / 100));

        } else {

            if (size == 1) {

                return "1 byte";

            }

            return Long.toString(size) + " bytes";

        }

        if (spt.length() > 2) {

            spt = spt.substring(0, 2);

        }

        if ("0".equals(spt)) {

            spt = "";

        } else {

            if (spt.endsWith("0")) {

                spt = "," + spt.substring(0, 1);

            } else {

                spt = "," + spt;

            }

        }

        return Long.toString(units) + spt + scale;

    }

    /**
     * Errors collected by the author parser from sheets, inline styles and single values, until
     * clearErrors is called.
     */
    public Iterator authorErrors() {

        return authorSheetParser.errors();

    }

    /**
     * Puts a backslash before each of ! " ' , : ; \ { and }, so a:b;c becomes a\:b\;c.
     */
    public static String escapeCssString(String text) {

        StringBuilder sb = new StringBuilder();
        int tl = text.length();

        for (int i = 0; i < tl; i++) {

            char ch = text.charAt(i);
            if (ch == '!' || ch == '"' || ch == '\'' || ch == ',' || ch == ':' || ch == ';' || ch == '\\' || ch == '{' || ch == '}') {

                sb.append('\\');

            }

            sb.append(ch);

        }

        return sb.toString();

    }

    /**
     * Puts a backslash before each colon and dot and before a hyphen in first position, so -x.y:z
     * becomes \-x\.y\:z.
     */
    public static String escapeSelector(String text) {

        StringBuilder sb = new StringBuilder();
        int tl = text.length();

        for (int i = 0; i < tl; i++) {

            char ch = text.charAt(i);
            if (ch == '-' && i == 0 || ch == ':' || ch == '.') {

                sb.append('\\');

            }

            sb.append(ch);

        }

        return sb.toString();

    }

    /**
     * Has an empty body; calling it, like any static method, initialises the class, which runs the
     * static block and fills the tables.
     */
    public static void ensureLoaded() {

    }

    /**
     * Static form of convertValue's number rules for callers with a float scale factor: an integer
     * or unitless number is pixels and other units follow the same table, so 10mm with a factor of
     * 0 gives 10 × 2.835 × 1.35 ≈ 38.27. Angle units also give Fixed lengths. Anything that is not
     * a number, or has another unit, gives CssLength.UNDEFINED.
     */
    public static CssLength toLength(CssValue cssValue, float scaleFactor) {

        if (cssValue instanceof CssNumber || cssValue instanceof CssInteger) {

            double scale_factor = DEFAULT_SCALE;

            if (scaleFactor > 0f) {

                scale_factor = 1f / scaleFactor;

            }

            double value;
            String units = null;

            if (cssValue instanceof CssInteger) {

                value = ((CssInteger) cssValue).getNumber().doubleValue();

            } else {

                value = ((CssNumber) cssValue).getValue();
                units = ((CssNumber) cssValue).getUnit();

            }

            if (units == null || "px".equals(units)) {

                return CssLength.of(Fixed, value);

            } else if ("em".equals(units)) {

                return CssLength.of(Relative, value);

            } else if ("rem".equals(units)) {

                return CssLength.of(RootRelative, value);

            } else if ("ex".equals(units)) {

                return CssLength.of(Relative, value / 2);

            } else if ("%".equals(units)) {

                return CssLength.of(Percent, value / 100);

            } else if ("cm".equals(units)) {

                return CssLength.of(Fixed, value * 10 * POINTS_PER_MM * scale_factor);

            } else if ("mm".equals(units)) {

                return CssLength.of(Fixed, value * POINTS_PER_MM * scale_factor);

            } else if ("in".equals(units)) {

                return CssLength.of(Fixed, value * POINTS_PER_INCH * scale_factor);

            } else if ("pt".equals(units)) {

                return CssLength.of(Fixed, value * scale_factor);

            } else if ("pa".equals(units) || "pc".equals(units)) {

                return CssLength.of(Fixed, value * 12 * scale_factor); // picas ?

            } else if ("deg".equals(units)) {

                // deg keeps its value, rad and grad become a fraction of a full turn, and turn
                // becomes degrees, so 0.25turn gives 90.
                return CssLength.of(Fixed, value);

            } else if ("rad".equals(units)) {

                return CssLength.of(Fixed, value % 6.283185 / 6.283185);

            } else if ("grad".equals(units)) {

                return CssLength.of(Fixed, value % 400 / 400);

            } else if ("turn".equals(units)) {

                return CssLength.of(Fixed, value * 360 % 360);

            } else if ("fr".equals(units)) {

                return CssLength.of(Fraction, value);

            }

            return CssLength.UNDEFINED;

        }

        return CssLength.UNDEFINED;

    }

}
