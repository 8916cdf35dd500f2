package com.melvatro.html.doc.css;

import com.melvatro.Dimensions;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.css.CssError;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.StringTerm;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssParseException;
import com.melvatro.css.CssParser;
import com.melvatro.css.CssValue;
import com.melvatro.css.Declarations;
import com.melvatro.css.FontFaceRule;
import com.melvatro.css.FunctionValue;
import com.melvatro.css.CssFunction;
import com.melvatro.css.HexColorValue;
import com.melvatro.css.ImportRule;
import com.melvatro.css.NumberValue;
import com.melvatro.css.PageRule;
import com.melvatro.css.RuleSet;
import com.melvatro.css.StringValue;
import com.melvatro.css.UrlValue;
import com.melvatro.css.ValueWrapper;
import com.melvatro.css.util.AttributesMap;
import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.CalcLength;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.util.ColorUtil;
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

public class StyleSheet extends BaseStyleProcessor {

    /**
     * With the default scale, 12pt is 12 * 1.35 = 16.2, which is DEFAULT_BASE_SIZE.
     */
    final static public double
    MM_PER_INCH         = 25.4,
    POINTS_PER_MM       = 2.835,
    POINTS_PER_INCH     = 72.0,
    DEFAULT_SCALE       = 1.35,
    DEFAULT_BASE_SIZE   = 16.200000000000003;

    final static public int CACHE_SIZE = 10000;

    final private static CssValue
    PX_UNIT = new CssNumber(3.0, "px"); // default border width

    /**
     * Shared by all instances and bounded to CACHE_SIZE entries. The map holds both parsed
     * attribute values and interned keywords.
     */
    private static Map valueCache = Collections.synchronizedMap(new LruMap(CACHE_SIZE));

    private CssParser parser,
                      inlineParser;
    public RuleSet          defaultRules, // internal CSS
                            rules;      // external CSS rules +  inline attribute CSS rules (!)

    private FontCache fontCache;    // register fonts from @font-face
    private double scale    = -1;
    private HashSet loadedUrls;
    private boolean importsDisabled,
                    defaultLoaded,
                    skipDefault,
                    screenEnabled,
                    printEnabled;
    private URL baseUrl;

    private boolean exactUnits;

    public static Map<String, Integer> NAMED_COLORS =
                                   Collections.synchronizedMap(new HashMap<String, Integer>());

    public static Map<Integer, Length> FONT_SIZE_LEVELS =
                                  Collections.synchronizedMap(new HashMap<Integer, Length>());

    public static Map<String, Length> FONT_SIZE_KEYWORDS =
                                  Collections.synchronizedMap(new HashMap<String, Length>());

    private static String[] colorNames;

    static {
        // The tables are static and filled only while they are empty, so every instance reads the
        // same entries.
        if (NAMED_COLORS.isEmpty()) {
            NAMED_COLORS.put("aliceblue", new Integer(0xF0F8FF));
            NAMED_COLORS.put("antiquewhite", new Integer(0xFAEBD7));
            NAMED_COLORS.put("aqua", new Integer(0x00FFFF));
            NAMED_COLORS.put("aquamarine", new Integer(0x7FFFD4));
            NAMED_COLORS.put("azure", new Integer(0xF0FFFF));
            NAMED_COLORS.put("beige", new Integer(0xF5F5DC));
            NAMED_COLORS.put("bisque", new Integer(0xFFE4C4));
            NAMED_COLORS.put("black", new Integer(0x000000));
            NAMED_COLORS.put("blanchedalmond", new Integer(0xFFEBCD));
            NAMED_COLORS.put("blue", new Integer(0x0000FF));
            NAMED_COLORS.put("blueviolet", new Integer(0x8A2BE2));
            NAMED_COLORS.put("brown", new Integer(0xA52A2A));
            NAMED_COLORS.put("burlywood", new Integer(0xDEB887));
            NAMED_COLORS.put("cadetblue", new Integer(0x5F9EA0));
            NAMED_COLORS.put("chartreuse", new Integer(0x7FFF00));
            NAMED_COLORS.put("chocolate", new Integer(0xD2691E));
            NAMED_COLORS.put("coral", new Integer(0xFF7F50));
            NAMED_COLORS.put("cornflowerblue", new Integer(0x6495ED));
            NAMED_COLORS.put("cornsilk", new Integer(0xFFF8DC));
            NAMED_COLORS.put("crimson", new Integer(0xDC143C));
            NAMED_COLORS.put("cyan", new Integer(0x00FFFF));
            NAMED_COLORS.put("darkblue", new Integer(0x00008B));
            NAMED_COLORS.put("darkcyan", new Integer(0x008B8B));
            NAMED_COLORS.put("darkgoldenrod", new Integer(0xB8860B));
            NAMED_COLORS.put("darkgray", new Integer(0xA9A9A9));
            NAMED_COLORS.put("darkgrey", new Integer(0xA9A9A9));
            NAMED_COLORS.put("darkgreen", new Integer(0x006400));
            NAMED_COLORS.put("darkkhaki", new Integer(0xBDB76B));
            NAMED_COLORS.put("darkmagenta", new Integer(0x8B008B));
            NAMED_COLORS.put("darkolivegreen", new Integer(0x556B2F));
            NAMED_COLORS.put("darkorange", new Integer(0xFF8C00));
            NAMED_COLORS.put("darkorchid", new Integer(0x9932CC));
            NAMED_COLORS.put("darkred", new Integer(0x8B0000));
            NAMED_COLORS.put("darksalmon", new Integer(0xE9967A));
            NAMED_COLORS.put("darkseagreen", new Integer(0x8FBC8F));
            NAMED_COLORS.put("darkslateblue", new Integer(0x483D8B));
            NAMED_COLORS.put("darkslategray", new Integer(0x2F4F4F));
            NAMED_COLORS.put("darkslategrey", new Integer(0x2F4F4F));
            NAMED_COLORS.put("darkturquoise", new Integer(0x00CED1));
            NAMED_COLORS.put("darkviolet", new Integer(0x9400D3));
            NAMED_COLORS.put("deeppink", new Integer(0xFF1493));
            NAMED_COLORS.put("deepskyblue", new Integer(0x00BFFF));
            NAMED_COLORS.put("dimgray", new Integer(0x696969));
            NAMED_COLORS.put("dimgrey", new Integer(0x696969));
            NAMED_COLORS.put("dodgerblue", new Integer(0x1E90FF));
            NAMED_COLORS.put("firebrick", new Integer(0xB22222));
            NAMED_COLORS.put("floralwhite", new Integer(0xFFFAF0));
            NAMED_COLORS.put("forestgreen", new Integer(0x228B22));
            NAMED_COLORS.put("fuchsia", new Integer(0xFF00FF));
            NAMED_COLORS.put("gainsboro", new Integer(0xDCDCDC));
            NAMED_COLORS.put("ghostwhite", new Integer(0xF8F8FF));
            NAMED_COLORS.put("gold", new Integer(0xFFD700));
            NAMED_COLORS.put("goldenrod", new Integer(0xDAA520));
            NAMED_COLORS.put("gray", new Integer(0x808080));
            NAMED_COLORS.put("grey", new Integer(0x808080));
            NAMED_COLORS.put("green", new Integer(0x008000));
            NAMED_COLORS.put("greenyellow", new Integer(0xADFF2F));
            NAMED_COLORS.put("honeydew", new Integer(0xF0FFF0));
            NAMED_COLORS.put("hotpink", new Integer(0xFF69B4));
            NAMED_COLORS.put("indianred", new Integer(0xCD5C5C));
            NAMED_COLORS.put("indigo", new Integer(0x4B0082));
            NAMED_COLORS.put("ivory", new Integer(0xFFFFF0));
            NAMED_COLORS.put("khaki", new Integer(0xF0E68C));
            NAMED_COLORS.put("lavender", new Integer(0xE6E6FA));
            NAMED_COLORS.put("lavenderblush", new Integer(0xFFF0F5));
            NAMED_COLORS.put("lawngreen", new Integer(0x7CFC00));
            NAMED_COLORS.put("lemonchiffon", new Integer(0xFFFACD));
            NAMED_COLORS.put("lightblue", new Integer(0xADD8E6));
            NAMED_COLORS.put("lightcoral", new Integer(0xF08080));
            NAMED_COLORS.put("lightcyan", new Integer(0xE0FFFF));
            NAMED_COLORS.put("lightgoldenrodyellow", new Integer(0xFAFAD2));
            NAMED_COLORS.put("lightgray", new Integer(0xD3D3D3));
            NAMED_COLORS.put("lightgrey", new Integer(0xD3D3D3));
            NAMED_COLORS.put("lightgreen", new Integer(0x90EE90));
            NAMED_COLORS.put("lightpink", new Integer(0xFFB6C1));
            NAMED_COLORS.put("lightsalmon", new Integer(0xFFA07A));
            NAMED_COLORS.put("lightseagreen", new Integer(0x20B2AA));
            NAMED_COLORS.put("lightskyblue", new Integer(0x87CEFA));
            NAMED_COLORS.put("lightslategray", new Integer(0x778899));
            NAMED_COLORS.put("lightslategrey", new Integer(0x778899));
            NAMED_COLORS.put("lightsteelblue", new Integer(0xB0C4DE));
            NAMED_COLORS.put("lightyellow", new Integer(0xFFFFE0));
            NAMED_COLORS.put("lime", new Integer(0x00FF00));
            NAMED_COLORS.put("limegreen", new Integer(0x32CD32));
            NAMED_COLORS.put("linen", new Integer(0xFAF0E6));
            NAMED_COLORS.put("magenta", new Integer(0xFF00FF));
            NAMED_COLORS.put("maroon", new Integer(0x800000));
            NAMED_COLORS.put("mediumaquamarine", new Integer(0x66CDAA));
            NAMED_COLORS.put("mediumblue", new Integer(0x0000CD));
            NAMED_COLORS.put("mediumorchid", new Integer(0xBA55D3));
            NAMED_COLORS.put("mediumpurple", new Integer(0x9370D8));
            NAMED_COLORS.put("mediumseagreen", new Integer(0x3CB371));
            NAMED_COLORS.put("mediumslateblue", new Integer(0x7B68EE));
            NAMED_COLORS.put("mediumspringgreen", new Integer(0x00FA9A));
            NAMED_COLORS.put("mediumturquoise", new Integer(0x48D1CC));
            NAMED_COLORS.put("mediumvioletred", new Integer(0xC71585));
            NAMED_COLORS.put("midnightblue", new Integer(0x191970));
            NAMED_COLORS.put("mintcream", new Integer(0xF5FFFA));
            NAMED_COLORS.put("mistyrose", new Integer(0xFFE4E1));
            NAMED_COLORS.put("moccasin", new Integer(0xFFE4B5));
            NAMED_COLORS.put("navajowhite", new Integer(0xFFDEAD));
            NAMED_COLORS.put("navy", new Integer(0x000080));
            NAMED_COLORS.put("oldlace", new Integer(0xFDF5E6));
            NAMED_COLORS.put("olive", new Integer(0x808000));
            NAMED_COLORS.put("olivedrab", new Integer(0x6B8E23));
            NAMED_COLORS.put("orange", new Integer(0xFFA500));
            NAMED_COLORS.put("orangered", new Integer(0xFF4500));
            NAMED_COLORS.put("orchid", new Integer(0xDA70D6));
            NAMED_COLORS.put("palegoldenrod", new Integer(0xEEE8AA));
            NAMED_COLORS.put("palegreen", new Integer(0x98FB98));
            NAMED_COLORS.put("paleturquoise", new Integer(0xAFEEEE));
            NAMED_COLORS.put("palevioletred", new Integer(0xD87093));
            NAMED_COLORS.put("papayawhip", new Integer(0xFFEFD5));
            NAMED_COLORS.put("peachpuff", new Integer(0xFFDAB9));
            NAMED_COLORS.put("peru", new Integer(0xCD853F));
            NAMED_COLORS.put("pink", new Integer(0xFFC0CB));
            NAMED_COLORS.put("plum", new Integer(0xDDA0DD));
            NAMED_COLORS.put("powderblue", new Integer(0xB0E0E6));
            NAMED_COLORS.put("purple", new Integer(0x800080));
            NAMED_COLORS.put("red", new Integer(0xFF0000));
            NAMED_COLORS.put("rosybrown", new Integer(0xBC8F8F));
            NAMED_COLORS.put("royalblue", new Integer(0x4169E1));
            NAMED_COLORS.put("saddlebrown", new Integer(0x8B4513));
            NAMED_COLORS.put("salmon", new Integer(0xFA8072));
            NAMED_COLORS.put("sandybrown", new Integer(0xF4A460));
            NAMED_COLORS.put("seagreen", new Integer(0x2E8B57));
            NAMED_COLORS.put("seashell", new Integer(0xFFF5EE));
            NAMED_COLORS.put("sienna", new Integer(0xA0522D));
            NAMED_COLORS.put("silver", new Integer(0xC0C0C0));
            NAMED_COLORS.put("skyblue", new Integer(0x87CEEB));
            NAMED_COLORS.put("slateblue", new Integer(0x6A5ACD));
            NAMED_COLORS.put("slategray", new Integer(0x708090));
            NAMED_COLORS.put("slategrey", new Integer(0x708090));
            NAMED_COLORS.put("snow", new Integer(0xFFFAFA));
            NAMED_COLORS.put("springgreen", new Integer(0x00FF7F));
            NAMED_COLORS.put("steelblue", new Integer(0x4682B4));
            NAMED_COLORS.put("tan", new Integer(0xD2B48C));
            NAMED_COLORS.put("teal", new Integer(0x008080));
            NAMED_COLORS.put("thistle", new Integer(0xD8BFD8));
            NAMED_COLORS.put("tomato", new Integer(0xFF6347));
            NAMED_COLORS.put("turquoise", new Integer(0x40E0D0));
            NAMED_COLORS.put("violet", new Integer(0xEE82EE));
            NAMED_COLORS.put("wheat", new Integer(0xF5DEB3));
            NAMED_COLORS.put("white", new Integer(0xFFFFFF));

            NAMED_COLORS.put("windowtext", new Integer(0x000000));
            NAMED_COLORS.put("window", new Integer(0xFFFFFF));
            NAMED_COLORS.put("whitesmoke", new Integer(0xF5F5F5));
            NAMED_COLORS.put("yellow", new Integer(0xFFFF00));
            NAMED_COLORS.put("yellowgreen", new Integer(0x9ACD32));

            // transparent is present with a null value. isNamedColor accepts it, but a lookup
            // returns null, so it never becomes a Color.
            NAMED_COLORS.put("transparent", null);
            // colorNames snapshots the keys for isNamedColor. Colours added to NAMED_COLORS later
            // are not seen by isNamedColor.
            colorNames = new String[NAMED_COLORS.size()];
            int i = 0;
            for (String name: NAMED_COLORS.keySet()) {
              colorNames[i++] = name;
            }
        }

        if (FONT_SIZE_LEVELS.isEmpty()) {
            // These are the HTML FONT size levels 1..7, in the same pixel steps as the
            // xx-small..xx-large keywords below.
            FONT_SIZE_LEVELS.put(new Integer(1), Length.of(Length.LengthType.Fixed, 10.0f));
            FONT_SIZE_LEVELS.put(new Integer(2), Length.of(Length.LengthType.Fixed, 13.0f));
            FONT_SIZE_LEVELS.put(new Integer(3), Length.of(Length.LengthType.Fixed, 16.0f));
            FONT_SIZE_LEVELS.put(new Integer(4), Length.of(Length.LengthType.Fixed, 18.0f));
            FONT_SIZE_LEVELS.put(new Integer(5), Length.of(Length.LengthType.Fixed, 24.0f));
            FONT_SIZE_LEVELS.put(new Integer(6), Length.of(Length.LengthType.Fixed, 32.0f));
            FONT_SIZE_LEVELS.put(new Integer(7), Length.of(Length.LengthType.Fixed, 48.0f));
        }

        if (FONT_SIZE_KEYWORDS.isEmpty()) {
            FONT_SIZE_KEYWORDS.put("xx-small", Length.of(Length.LengthType.Fixed, 10.0f));
            FONT_SIZE_KEYWORDS.put("x-small",  Length.of(Length.LengthType.Fixed, 13.0f));
            FONT_SIZE_KEYWORDS.put("small",    Length.of(Length.LengthType.Fixed, 16.0f));
            FONT_SIZE_KEYWORDS.put("medium",   Length.of(Length.LengthType.Fixed, 18.0f));
            FONT_SIZE_KEYWORDS.put("large",    Length.of(Length.LengthType.Fixed, 24.0f));
            FONT_SIZE_KEYWORDS.put("x-large",  Length.of(Length.LengthType.Fixed, 32.0f));
            FONT_SIZE_KEYWORDS.put("xx-large", Length.of(Length.LengthType.Fixed, 48.0f));

            // Relative entries multiply the parent size. For example, "+2" is 1.5 times, so a 16
            // parent gives 24.
            FONT_SIZE_KEYWORDS.put("larger", Length.of(Length.LengthType.Relative, 1.17));
            FONT_SIZE_KEYWORDS.put("smaller", Length.of(Length.LengthType.Relative, 0.83));

            FONT_SIZE_KEYWORDS.put("-2", Length.of(Length.LengthType.Relative, 0.65));
            FONT_SIZE_KEYWORDS.put("-1", Length.of(Length.LengthType.Relative, 0.83));
            FONT_SIZE_KEYWORDS.put("+1", Length.of(Length.LengthType.Relative, 1.17));
            FONT_SIZE_KEYWORDS.put("+2", Length.of(Length.LengthType.Relative, 1.5));
            FONT_SIZE_KEYWORDS.put("+3", Length.of(Length.LengthType.Relative, 2.0f));
            FONT_SIZE_KEYWORDS.put("+4", Length.of(Length.LengthType.Relative, 3.0f));
        }
    }

    /**
     * Sets up two parsers. The main parser always accepts both screen and print and is used for
     * the built-in sheet. The inline parser uses the configured media flags and is used for author
     * sheets and attributes. It then loads the bundled default.css unless skipDefault is set.
     */
    public StyleSheet(FontCache fontCache, short loggingLevel, double scale,
                      boolean screenEnable, boolean printEnable,
                      boolean skipDefault, boolean exactUnits) {
        this.scale = scale;
        this.logLevel = loggingLevel;
        this.fontCache = fontCache;
        screenEnabled = screenEnable;
        printEnabled = printEnable;
        this.skipDefault = skipDefault;
        this.exactUnits = exactUnits;

        // Without a configuration, imports stay enabled.
        if (fontCache != null && fontCache.fileCache.properties != null) {
            // Setting the property melvatro.css.import.directive to "disable" turns off @import
            // handling for this instance.
            if ("disable".equals(fontCache.fileCache.properties.getProperty("melvatro.css.import.directive", "enable"))) {
                importsDisabled = true;
            }
        }

        try {
            final CssValueWrapper loader = new CssValueWrapper(this);
            // Bit 0x0800 of the logging level enables the parser's own diagnostic output.
            this.parser = new CssParser(true, true, (this.logLevel & 0x0800) > 0);
            this.parser.setValueFilter(loader);
            this.inlineParser = new CssParser(screenEnable, printEnable, (this.logLevel & 0x0800) > 0);
            this.inlineParser.setValueFilter(loader);

            this.defaultRules = new RuleSet();
            this.rules = new RuleSet();
            // defaultLoaded is per instance, so this check only matters within this constructor.
            if (!skipDefault && !defaultLoaded) {
                final InputStream in = this.getClass().getResourceAsStream(
                                           "default.css");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read = 0;
                // Read in 1 KB chunks until end of stream.
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                // The resource bytes are decoded with the platform default charset.
                String style = new String(out.toByteArray());
                parseStyle(style);
                // Errors from the built-in sheet are logged only when logging is on.
                if (this.logLevel > 0) {
                    Iterator errors = this.parser.getErrorIterator();
                    if (errors != null && errors.hasNext()) {
                        this.log(8, "built-in default CSS parsing errors");
                        // Each error is shown against the sheet text.
                        while(errors.hasNext()) {
                            this.log(8, ((CssError) errors.next()).format(style));
                        }
                    }
                }
                defaultLoaded = true;
            }
        } catch(Exception ex) {
            this.log(8, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The form the HTML document builder uses; the page base plays no part in styling.
     */
    public StyleSheet(FontCache fontCache, short loggingLevel, int pageBase, double scale,
                      boolean screenEnable, boolean printEnable,
                      boolean skipDefault, boolean exactUnits) {
        this(fontCache, loggingLevel, scale, screenEnable, printEnable, skipDefault, exactUnits);
    }

    /**
     * Parses the given text into defaultRules, not rules. Only the constructor's built-in sheet
     * uses this.
     */
    public boolean parseStyle(String style) throws IOException, CssParseException {
        // This gives the configuration a chance to abort a long render before parsing.
        fontCache.fileCache.testTermination();
        long start = System.currentTimeMillis();
        com.melvatro.css.StyleSheet stylesheet = parser.parseStylesheet(new StringReader(style));
        // A parse returning null gives false and leaves the rules unchanged.
        if (stylesheet == null) return false;
        defaultRules.load(stylesheet, null);
        if (logLevel > 0) {
            this.log(32, "default built-in stylesheet parsed [" + (System.currentTimeMillis() - start) + "ms]");
        }
        return true;
    }

    /**
     * baseUrl resolves font and URL values whose own sheet URL is unknown.
     */
    public void setBaseUrl(URL url) {
        baseUrl = url;
    }

    /**
     * A null comment means the URL is checked for loops and tracked.
     */
    public boolean parseSheet(String style, URL url, String comment) throws IOException, CssParseException {
        return parseSheetForMedia(style, url, null, comment);
    }

    public boolean parseSheetForMedia(String style, URL url, Set media, String comment) throws IOException, CssParseException {
        fontCache.fileCache.testTermination();

        long start = System.currentTimeMillis();
        // Only sheets with a null comment are tracked by URL. A second load of the same URL is
        // refused, which breaks cycles such as a sheet that imports itself. Sheets that carry a
        // comment are never tracked.
        if (comment == null) {
            if (loadedUrls == null) loadedUrls = new HashSet();
            if (url != null) {
                if (loadedUrls.contains(url)) {
                    this.log(16, "looping inclusions found: " + url.toString());
                    return false;
                }
                loadedUrls.add(url);
            }
        }
        // Relative URLs inside the sheet resolve against url.
        inlineParser.setBaseUrl(url);
        com.melvatro.css.StyleSheet stylesheet = inlineParser.parseStylesheet(new StringReader(style));
        if (stylesheet == null) return false;

        // IMPORT for CSS
        for (Iterator it = stylesheet.iterator(); !importsDisabled && it.hasNext();) {
            Object raw = it.next();
            if (raw instanceof ImportRule) {
                ImportRule importRule = (ImportRule) raw;
                // Each import is logged.
                log(256, "@IMPORT " + importRule.url + " " + importRule.media);
                // An @import with no media is dropped without being loaded.
                if (importRule.media == null) {
                    // A removed @import is not seen by rules.load.
                    it.remove();
                } else if (!fontCache.fileCache.ignoreCSS(importRule.url, logLevel)) {
                    log(32, "@import stylesheet from " + importRule.url);
                    // The base URL is saved so that it can be restored after the nested parse.
                    URL baseUrlSaved = baseUrl,
                        includeUrl = null;
                    try {
                        String href;
                        try {
                            // The import href is resolved against the importing sheet's URL, or
                            // the document URL when it has none. If resolving fails, the raw href
                            // is fetched as it stands and includeUrl stays null.
                            includeUrl = new URL(url != null ? url : new URL(fontCache.fileCache.base), importRule.url);
                            setBaseUrl(includeUrl);
                            href = includeUrl.toString();
                        } catch(Exception ex2) {
                            href = importRule.url;
                        }
                        // Bytes are read through the configuration, which may fetch them from the
                        // network or a file.
                        byte[] css = fontCache.fileCache.getBytes(href, false);
                        // An empty or missing body is logged and the rule is dropped.
                        if (css == null || css.length == 0) {
                            log(8, "can not read " + importRule.url);
                            it.remove();
                        } else {
                            // The imported sheet is parsed with a null comment, so its URL enters
                            // loadedUrls and cannot be imported again.
                            parseSheet(new String(css), includeUrl, null);
                            // A successfully imported rule is removed.
                            it.remove();
                        }
                    } catch(Throwable ex2) {
                        if (logLevel > 0) {
                            this.log(32, "stylesheet '" + importRule.url
                                + "' parsing failed ["
                                + (System.currentTimeMillis() - start) + "ms]");

                            this.log(32, ex2.getMessage());
                        }
                    } finally {
                        setBaseUrl(baseUrlSaved);
                    }
                }
            }
        }

        // Loading happens after the imports are expanded, so imported rules enter the RuleSet
        // before the rules of the importing sheet.
        rules.load(stylesheet, media);
        // url is dereferenced here without a null check whenever logging is on.
        if (logLevel > 0 && url.toString().indexOf("addStyle[") < 0) {
            // The path "." marks the built-in sheet.
            if (".".equals(url.getPath())) {
               this.log(32, "default built-in stylesheet parsed [" + (System.currentTimeMillis() - start) + "ms]");
            } else {
               this.log(32, "stylesheet '" + url +  (comment == null ? "" : comment)
                        + "' parsed ["
                        + (System.currentTimeMillis() - start) + "ms]");
            }
        }

        // PAGE for CSS
        for (Iterator it = stylesheet.iterator(); it.hasNext();) {
            // @page rules are handled below.
            final Object raw = it.next();
            if (!(raw instanceof PageRule)) {
                // FONT-FACE
                if (raw instanceof FontFaceRule) {
                    // Font faces are handled here.
                    FontFaceRule fontFace = (FontFaceRule) raw;
                    String family = null,
                           src    = null,
                           local   = null,
                           charRange = null;
                    boolean bold   = false,
                            italic = false;
                    String[] fontSources = null;

                    // Each descriptor is read once, in rule order.
                    for(Iterator nit = fontFace.names(); nit.hasNext();) {
                        String name = (String) nit.next();
                        Object value = fontFace.get(name);
                        if ("font-family".equals(name)) {
                            // The family is the raw text, quotes included if present.
                            family = value.toString();
                        } else if ("font-weight".equals(name)) {
                            if ("bold".equals(value) || "bolder".equals(value)) {
                                bold = true;
                            } else if (value != null) {
                                try {
                                    Integer weight = Integer.parseInt(value.toString());
                                    // A numeric weight counts as bold only when it is a multiple
                                    // of 100 above 500. So 600 and 700 are bold, while 550 and 500
                                    // are not. Text that is not a number leaves the weight
                                    // regular.
                                    if ((weight % 100 == 0) && weight > 500) {
                                        bold = true;
                                    }
                                } catch(NumberFormatException ex) { /* ignore */}
                            }
                        } else if ("font-style".equals(name)) {
                            // oblique is treated as italic.
                            if ("italic".equals(value) || "oblique".equals(value)) {
                                italic = true;
                            }
                        } else if ("embed-character-range".equals(name)) {
                            // The range is passed to the font cache as raw text.
                            charRange = value.toString();
                        } else if ("src".equals(name)) {
                            Object source = fontFace.get(name);
                            if (source instanceof UrlValue) {
                                src = ((UrlValue) source).getValue();
                            } else if (source instanceof String) {
                                // a single url(), already resolved by the value filter
                                src = (String) source;
                            } else if (source instanceof FunctionValue) {
                                // local() names are collected.
                                FunctionValue fun = (FunctionValue) source;
                                if ("local".equalsIgnoreCase(fun.name) && fun.arguments != null) {
                                    // Multiple local() names are joined with commas.
                                    local = local == null ? "" : (local + ",");
                                    for(int i = 0; i < fun.arguments.length; i++) {
                                        local += fun.arguments[i].toString() + " ";
                                    }
                                }
                            } else if (source instanceof CssFunction) {
                                // A list of sources is collected as triples.
                                fontSources = collectFontSources((CssFunction) source);
                            }
                        }
                    }

                    // fontSources holds triples, so the loop steps by 3. A triple registers only
                    // if its format is absent or supported, and it has a URL or local names.
                    for(int i = 0; fontSources != null && i < fontSources.length; i += 3) {
                        src    = fontSources[i];
                        local  = fontSources[i+1];
                        String fmt  = fontSources[i+2];
                        // The font is registered if its format is supported.
                        if ((fmt == null || isFontFormat(fmt)) && family != null && (src != null || local != null)) {
                            // A relative src is resolved against baseUrl. During an @import this
                            // is the imported sheet's URL, because the loop above sets it before
                            // parsing the imported sheet.
                            String fontUrl = src == null ? null : new URL(baseUrl, src).toString();
                            // Each registration is logged.
                            log(32, "registering CSS font '" + family + "' from " + fontUrl);
                            fontCache.addFont(family, local, bold, italic, fontUrl, charRange);
                            // Clearing src and local after registering stops the single-source
                            // fallback below from registering the same font a second time.
                            src = null;
                            local = null;
                        }
                    }

                    // This is the fallback for a src that is a single url() or local() rather than
                    // a list.
                    if (family != null && (src != null || local != null)) {
                        // A relative URL is resolved against the base.
                        String fontUrl = src == null ? null : new URL(baseUrl, src).toString();
                        log(32, "registering CSS font '" + family + "' from " + fontUrl);
                        // The font is added to the cache.
                        fontCache.addFont(family, local, bold, italic, fontUrl, charRange);
                    }
                }
                // Rules other than @page are skipped here after @font-face handling.
                continue;
            }
            final PageRule rule = (PageRule) raw;
            String pseudo = null;
            // Page pseudo-classes are mapped to the keys the configuration uses: :first to "1",
            // :left to "even", :right to "odd", and :blank to "blank". Any other pseudo-class
            // leaves the key null.
            if ("first".equals(rule.pageName)) {
                pseudo = "1";
            } else if ("left".equals(rule.pageName)) {
                pseudo = "even";
            } else if ("right".equals(rule.pageName)) {
                pseudo = "odd";
            } else if ("blank".equals(rule.pageName)) {
                // blank maps to blank pages.
                pseudo = "blank";
            }

            PageSize pageSize = null;
            PageMargins pageMargins = null;

            // Descriptors are read in rule order.
            for(Iterator pit = rule.names(); pit.hasNext();) {
                String name = (String) pit.next();
                Object val  = rule.get(name);
                if ("size".equals(name)) {
                    // A list gives name and orientation, or width and height.
                    CssValue[] sizes = (val instanceof CssFunction)
                            ? ((CssFunction) val).values
                            : new CssValue[]{(CssValue) val};
                    // Named sizes come from PageSize fields.
                    Class pageSizeClass = com.melvatro.PageSize.class;
                    try {
                        // A named size is looked up as a public field of PageSize. For example,
                        // "a4" becomes A4 and "letter-small" becomes LETTER_SMALL. An unknown name
                        // throws, and control passes to the numeric branch below.
                        Field sizeField = pageSizeClass.getField(sizes[0].toString().toUpperCase().replace('-', '_'));
                        if (sizeField != null) {
                            // The field is static, so the receiver is ignored.
                            pageSize = (com.melvatro.PageSize) sizeField.get(this);
                            // A second token may set the orientation.
                            if (sizes.length > 1) {
                                // Only a second token "landscape" rotates a named size. Any other
                                // second token is ignored.
                                if (sizes[1].toString().equals("landscape")) {
                                    // landscape swaps width and height.
                                    pageSize = pageSize.rotate();
                                }
                            }
                        }
                    } catch(Exception ope) {
                        // Numeric page size: a single value gives a square page, and two values
                        // give width then height. A non-numeric token leaves its side at 0.
                        float width = 0.0f, height = 0.0f;
                        if (sizes[0] instanceof CssNumber) {
                            // The size is converted through the width and height length rules,
                            // then resolved with factor 1.
                            Object len = toCssValue("width", sizes[0]);
                            if (len instanceof Length) {
                                // The size is resolved with factor 1.
                                width = ((Length) len).resolveFloat(1.0f, null);
                                height = width;
                            }
                        }
                        // The second number is the height.
                        if (sizes.length > 1 && sizes[1] instanceof CssNumber) {
                            Object len = toCssValue("height", sizes[1]);
                            if (len instanceof Length) {
                                height = ((Length) len).resolveFloat(1.0f, null);
                            }
                        }
                        // The numeric page size is in pixels; a side left at 0 registers no size.
                        if (width > 0.0f && height > 0.0f) {
                            pageSize = new com.melvatro.PageSize(width, height, Dimensions.Units.PX);
                        }
                    }
                } else if ("margin-left".equals(name)) {
                    // A margin that did not resolve to a Length is taken as 0. The first margin
                    // found creates the PageMargins, and later ones fill its other sides.
                    float left = (val instanceof Length) ? ((Length) val).resolveFloat(1.0f, null) : 0.0f;
                    if (pageMargins == null) {
                        pageMargins = new com.melvatro.PageMargins(left, 0.0f, 0.0f, 0.0f);
                    } else {
                        // Later margins update the same object.
                        pageMargins.left = left;
                    }
                } else if ("margin-right".equals(name)) {
                    // The right margin is handled like the left.
                    float right = (val instanceof Length) ? ((Length) val).resolveFloat(1.0f, null) : 0.0f;
                    if (pageMargins == null) {
                        pageMargins = new PageMargins(0.0f, 0.0f, right, 0.0f);
                    } else {
                        pageMargins.right = right;
                    }
                } else if ("margin-top".equals(name)) {
                    // The top margin is handled like the left.
                    float top = (val instanceof Length) ? ((Length) val).resolveFloat(1.0f, null) : 0.0f;
                    if (pageMargins == null) {
                        pageMargins = new com.melvatro.PageMargins(0.0f, top, 0.0f, 0.0f);
                    } else {
                        pageMargins.top = top;
                    }
                } else if ("margin-bottom".equals(name)) {
                    // The bottom margin is handled like the left.
                    float bottom = (val instanceof Length) ? ((Length) val).resolveFloat(1.0f, null) : 0.0f;
                    if (pageMargins == null) {
                        pageMargins = new com.melvatro.PageMargins(0.0f, 0.0f, 0.0f, bottom);
                    } else {
                        pageMargins.bottom = bottom;
                    }
                }
            }
            // Only the parts that were found are registered with the configuration.
            if (pageSize != null) {
                // The page format is keyed by the pseudo-class mapping.
                fontCache.fileCache.addPageFormatFromCSS(pageSize, pseudo);
            }
            // Margins are registered separately from size.
            if (pageMargins != null) {
                fontCache.fileCache.addPageMarginsFromCSS(pageMargins, pseudo);
            }
        }
        // Returns true after the rules are loaded.
        return true;
    }

    /**
     * Like parseSheetForMedia; widthLimit is the page width that @media width queries are
     * evaluated against.
     */
    public boolean parseStylesheet(String style, URL url, Set media, String comment, int widthLimit) throws IOException, CssParseException {
        inlineParser.setMediaWidth(widthLimit);
        return parseSheetForMedia(style, url, media, comment);
    }

    /**
     * These are the accepted format() names, compared case-insensitively.
     */
    private boolean isFontFormat(String f) {
        return "ttf".equalsIgnoreCase(f) ||
               "otf".equalsIgnoreCase(f) ||
              "woff".equalsIgnoreCase(f) ||
             "woff2".equalsIgnoreCase(f) ||
          "truetype".equalsIgnoreCase(f) ||
          "opentype".equalsIgnoreCase(f);
    }

    private String[] collectFontSources(CssFunction f) {
        String src = null,
               local = null,
               fmt = null;
        // The values are the src list items, in order.
        CssValue[] values = f.values;
        ArrayList result = new ArrayList();

        for(int i = 0; i < values.length; i++) {
            if (values[i] instanceof UrlValue) {
                src = ((UrlValue) values[i]).getValue();
            } else if (values[i] instanceof StringTerm) {
                if (src != null) {
                   result.add(src);
                   result.add(local);
                   result.add(fmt);
                }
            } else if (values[i] instanceof FunctionValue) {
                FunctionValue fun = (FunctionValue) values[i];
                if ("local".equalsIgnoreCase(fun.name) && fun.arguments != null) {
                    local = local == null ? "" : (local + ",");
                    for(int j = 0; j < fun.arguments.length; j++) {
                        local += fun.arguments[j].toString() + " ";
                    }
                } else if ("format".equalsIgnoreCase(fun.name) && fun.arguments != null) {
                    // The format() text is joined and trimmed before it is checked.
                    fmt = "";
                    for(int j = 0; j < fun.arguments.length; j++) {
                        fmt += fun.arguments[j].toString() + " ";
                    }
                    fmt = fmt.trim();
                    // An unsupported format clears the URL. The entry can then register only
                    // through its local() names, and only if it has any.
                    if (!isFontFormat(fmt)) {
                        src = null;
                    }
                }
            } else if (values[i] instanceof CssFunction) {
                // A nested list is read recursively, and its first triple replaces the current URL
                // and format. Its local names are appended to the current ones with ", ".
                String[] arr = collectFontSources((CssFunction) values[i]);
                src  = arr[0];
                // The nested local names are joined with ", ".
                local = arr[1] == null ? local : (local + ", " + arr[1]);
                fmt  = arr[2];
            }
        }
        // The last entry is always added, even if its URL is null.
        result.add(src);
        result.add(local);
        result.add(fmt);
        // The result length is a multiple of 3.
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Parses an inline style once per distinct trimmed text. The declarations are cached in the
     * given RuleSet and always added to this.rules. Null or blank text is accepted and does
     * nothing.
     */
    public boolean parseInlineStyle(String style, RuleSet rules) throws CssParseException {
        if (style == null) return true;
        // Trimming and interning make equal style strings share one cache key.
        style = style.trim().intern();
        if ("".equals(style)) return true;
        // Repeated style text reuses the cached declarations.
        Declarations declarations = rules.get(style);
        if (declarations == null) {
            declarations = inlineParser.parseStyle(style);
            rules.putDeclarations(style, declarations);
        }
        // Inline declarations always go into this.rules.
        this.rules.addDeclarations(declarations);
        return true;
    }

    /**
     * Applies the default rules first and then the author rules for the element, so author rules
     * are applied after the defaults. Parse errors are dropped.
     */
    public void applyElementStyle(HtmlElement element, Attributes attributes) {
        EmptyAttributes atts;
        if (attributes == null) {
            atts = new EmptyAttributes();
        } else {
            atts = new AttributesMap(attributes);
        }
        try {
            // Elements are matched by their text form, with no namespace.
            defaultRules.applyTo("", element.toString(), atts, 0);
            rules.applyTo      ("", element.toString(), atts, 0);
        } catch(CssParseException ignored) { }
    }

    /**
     * Removes all rules, both default and author.
     */
    public void clear() {
        defaultRules.clear();
        rules.clear();
    }

    /**
     * Parses the inline style into rules and returns the root values.
     */
    public HashMap getInlineStyles(String style) throws CssParseException {
        return getStyleMap(style, rules);
    }

    /**
     * Returns the root values of the default sheet, or null when there are none.
     */
    public HashMap getDefaultStyles() throws CssParseException {
        return getStyleMap(null, defaultRules);
    }

    /**
     * Resets the matcher state of both rule sets.
     */
    public void reset() {
        defaultRules.reset();
        rules.reset();
    }

    /**
     * Returns the matching values for an element, computed from the author rules only.
     */
    public HashMap getComputedStyles(String elementName) {
        return collectStyles(elementName, rules);
    }

    /**
     * Like getStyleMap, but for one element name and with no special handling of the visibility or
     * display keys.
     */
    private HashMap collectStyles(String elementName, RuleSet styleRules) {
        // The matcher is asked for declarations for elementName.
        Declarations declarations = styleRules.forElement(elementName);
        HashMap styles = new HashMap();
        for(Iterator npit = declarations.names(); npit.hasNext();) {
            String name = (String) npit.next();
            Object out = declarations.get(name);
            // Wrapped values are unwrapped and converted.
            if (out instanceof ValueWrapper) {
                out = ((ValueWrapper) out).getValue();
                if (out instanceof CssValue) {
                    out = toCssValue(name, (CssValue) out);
                }
            }
            styles.put(name, out);
        }
        return styles;
    }

    /**
     * Collects the root declarations of the RuleSet into a map of computed values. It returns null
     * when there are none. The melvatro-visibility and melvatro-display entries take precedence over
     * plain visibility and display.
     */
    private HashMap getStyleMap(String style, RuleSet styleRules) throws CssParseException {
        HashMap styles = null;
        if (style != null) {
            parseInlineStyle(style, styleRules);
            if (this.logLevel > 0) {
                // Inline warnings are logged with the attribute text.
                Iterator errors = getStyleWarnings();
                if (errors != null && errors.hasNext()) {
                    while(errors.hasNext()) {
                        this.log(64,
                                 ((CssError) errors.next()).format(
                                 "attribute style=\"" + style + "\""));
                    }
                    // Warnings are cleared after they are reported, so the next attribute does not
                    // report them again.
                    inlineParser.clearErrors();
                }
            }
        }
        // These are the root declarations after inline parsing.
        Declarations declarations = styleRules.forRoot();
        for(Iterator npit = declarations.names(); npit.hasNext();) {
            if (styles == null) {
                styles = new HashMap();
            }
            // Names are taken in declaration order.
            String name = (String) npit.next();
            Object out = declarations.get(name);
            if (out instanceof ValueWrapper) {
                out = ((ValueWrapper) out).getValue();
                if (out instanceof CssValue) {
                    out = toCssValue(name, (CssValue) out);
                }
            }
            // add workaround for visibility and display attributes
            if (name.equals("melvatro-visibility")) {
                // melvatro-visibility becomes visibility.
                styles.put("visibility", out);
            } else if (name.equals("visibility") && styles.get("visibility") != null) {
                // ignore if melvatroValue exists
            } else if (name.equals("melvatro-display")) {
                // melvatro-display becomes display.
                styles.put("display", out);
            } else if (name.equals("display") && styles.get("display") != null) {
                // ignore if melvatroValue exists
            } else {
                styles.put(name, out);
            }
        }
        return styles;
    }

    /**
     * Turns a media attribute into a set of media names. It returns null, meaning no restriction,
     * when the list is empty or names all, pdf, or an enabled screen or print. For example,
     * "screen, print" with print enabled gives null.
     */
    public HashSet parseMediaTypes(String media) {
        if (media == null) return null;
        HashSet result = new HashSet();
        StringTokenizer scan = new StringTokenizer(media, ",");
        while(scan.hasMoreTokens()) {
            // Tokens are trimmed of surrounding whitespace.
            String token = scan.nextToken().trim();
            int leading;
            // Leading whitespace is skipped again here, although trim already removed it.
            for(leading = 0; leading < token.length()
                && Character.isWhitespace(token.charAt(leading)); leading++) {
            }
            if (leading > 0) {
                token = token.substring(leading);
            }
            // all and pdf lift any restriction.
            if (token.equalsIgnoreCase("all") ||
                token.equalsIgnoreCase("pdf")) {
                return null; // no media conditions
            }
            // screen lifts the restriction only if screen is enabled.
            if (screenEnabled) {
                if (token.equalsIgnoreCase("screen")) {
                    return null; // no media conditions
                }
            }
            // print lifts the restriction only if print is enabled.
            if (printEnabled) {
                if (token.equalsIgnoreCase("print")) {
                    return null; // no media conditions
                }
            }
            // Other media names are kept.
            result.add(token);
        }
        // An empty set becomes null, meaning no restriction.
        if (result.isEmpty()) return null;
        return result;
    }

    /**
     * Turns a parsed CSS value into the form the layout code uses: a Length, a Color, a String, an
     * Integer or Double, a String array, a CalcLength, or the value itself. It returns null for a
     * null value. The property name selects keyword handling.
     */
    public final Object toCssValue(final String name, CssValue value) {
        if (value == null) return null;

        // Absolute units are scaled by 1.35 unless a positive scale is set, in which case the
        // factor is 1/scale. With the default factor: 12pt gives 16.2, which matches
        // DEFAULT_BASE_SIZE, 1in gives 72 * 1.35 = 97.2, and 10mm gives 10 * 2.835 * 1.35 ≈ 38.27.
        double useScale = DEFAULT_SCALE;
        if (scale > 0) {
            useScale = 1.0 / scale;
        }

        // Every property whose name starts with "border" goes through the thin/medium/thick
        // mapping first, so those keywords arrive here as plain numbers.
        if (name.startsWith("border")) {
            value = normalizeBorderWidth(value);
        }

        // Font lists become arrays of family names.
        if (value instanceof CssFunction) {
            if ("font-family".equals(name) || "font".equals(name)) {
                return splitValues(value);
            }
        } else if (value instanceof FunctionValue) {
            // calc and colour functions are handled here.
            FunctionValue fun = (FunctionValue) value;
            if ("calc".equals(fun.name)) {
               // Each calc() argument becomes one Length slot, using the same unit rules as the
               // plain-number branch. Arguments of any other type, or with an unknown unit, leave
               // their slot null.
               Length[] out = new Length[fun.arguments.length];
               for(int i = 0; i < fun.arguments.length; i++) {
                   CssValue arg = fun.arguments[i];
                   // calc keywords are kept by name.
                   if (arg instanceof CssKeyword) {
                       out[i] = new CalcLength.CalcOperator(arg.toString());
                   } else if (arg instanceof NumberValue) {
                       // A unitless calc number is fixed.
                       out[i] = Length.of(Length.LengthType.Fixed, ((NumberValue) arg).getValue().floatValue());
                   } else if (arg instanceof CssNumber) {
                       CssNumber num = (CssNumber) arg;
                       String unit = num.getUnit();
                       if ("px".equals(unit)) {
                           out[i] = Length.of(Length.LengthType.Fixed, num.getValue());
                       } else if ("em".equals(unit)) {
                           out[i] = Length.of(Length.LengthType.Relative, num.getValue());
                       } else if ("rem".equals(unit)) {
                           out[i] = Length.of(Length.LengthType.RootRelative, num.getValue());
                       } else if ("ex".equals(unit)) {
                           // "ex" is taken as half an em, so 2ex becomes Relative 1.0.
                           out[i] = Length.of(Length.LengthType.Relative, num.getValue() / 2.0);
                       } else if ("%".equals(unit)) {
                           // Percentages are stored as fractions, so 50% becomes Percent 0.5.
                           out[i] = Length.of(Length.LengthType.Percent, num.getValue() / 100.0);
                       } else if ("cm".equals(unit)) {
                           out[i] = exactUnits ? Length.of(Length.LengthType.Fixed, num.getValue(), Length.Unit.CM) :
                                                 Length.of(Length.LengthType.Fixed, num.getValue() * 10.0 * POINTS_PER_MM * useScale);
                       } else if ("mm".equals(unit)) {
                           out[i] = exactUnits ? Length.of(Length.LengthType.Fixed, num.getValue(), Length.Unit.MM) :
                                                 Length.of(Length.LengthType.Fixed, num.getValue() * POINTS_PER_MM * useScale);
                       } else if ("in".equals(unit)) {
                           out[i] = exactUnits ? Length.of(Length.LengthType.Fixed, num.getValue(), Length.Unit.IN) :
                                                 Length.of(Length.LengthType.Fixed, num.getValue() * POINTS_PER_INCH * useScale);
                       } else if ("pt".equals(unit)) {
                           out[i] = exactUnits ? Length.of(Length.LengthType.Fixed, num.getValue(), Length.Unit.PT) :
                                                 Length.of(Length.LengthType.Fixed, num.getValue() * useScale);
                       } else if ("pa".equals(unit) || "pc".equals(unit)) {
                           out[i] = exactUnits ? Length.of(Length.LengthType.Fixed, num.getValue(), Length.Unit.PA) :
                                                 Length.of(Length.LengthType.Fixed, num.getValue() * 12.0 * useScale);
                       } else if ("fr".equals(unit)) {
                           out[i] = Length.of(Length.LengthType.Fraction, num.getValue());
                       }
                   }
               }
               // Slots that did not convert stay null.
               return new CalcLength(out);
            }
            // For hsl/hsla, the hue is reduced to a turn fraction in [0,1). For example, 540deg →
            // 180 → 0.5, 400grad → 0, and a bare number is read as degrees. A "turn" value is used
            // unreduced and is then clamped to [0,1] below.
            if (("hsl".equals(fun.name) || "hsla".equals(fun.name)) &&
                (fun.arguments.length == 3 || fun.arguments.length == 4)) {
                // The hsl channels are built as fractions.
                double[] hsl = new double[3];
                CssValue v = fun.arguments[0];
                if (v instanceof NumberValue) {
                    // A unitless hue is taken as degrees.
                    hsl[0] = (((NumberValue) v).getValue().doubleValue() % 360.0) / 360.0;
                } else if (v instanceof CssNumber) {
                    CssNumber number = (CssNumber) v;
                    String unit = number.getUnit();
                    if ("deg".equals(unit)) {
                        hsl[0] = (number.getValue() % 360.0) / 360.0;
                    } else if ("rad".equals(unit)) {
                        // Radians are reduced with 2π.
                        hsl[0] = (number.getValue() % 6.283185) / 6.283185;
                    } else if ("grad".equals(unit)) {
                        hsl[0] = (number.getValue() % 400.0) / 400.0;
                    } else if ("turn".equals(unit)) {
                        hsl[0] = number.getValue();
                    }
                } else {
                    hsl[0] = 0;
                }
                // Saturation and lightness are the second and third arguments.
                for(int i = 1; i < 3; i++) {
                    v = fun.arguments[i];
                    if (v instanceof NumberValue) {
                        hsl[i] = Math.min(Math.max(0, ((NumberValue) v).getValue().intValue()), 100) / 100.0;
                    } else if (v instanceof CssNumber) {
                        // A percentage saturation or lightness such as 40% becomes 0.4. Any other
                        // argument type gives 0.
                        hsl[i] = ((CssNumber) v).getValue() / 100.0;
                    } else {
                        hsl[i] = 0;
                    }
                }
                // All three channels are clamped to [0,1] before conversion, so out-of-range input
                // cannot reach hslToRgb.
                hsl[0] = Math.max(Math.min(hsl[0], 1.0), 0.0);
                hsl[1] = Math.max(Math.min(hsl[1], 1.0), 0.0);
                hsl[2] = Math.max(Math.min(hsl[2], 1.0), 0.0);
                // Converted to RGB in 0..255.
                int[] rgb = ColorUtil.hslToRgb((float) hsl[0], (float) hsl[1],
                                               (float) hsl[2]);
                // The fourth argument is alpha.
                if (fun.arguments.length == 4) {
                    v = fun.arguments[3];
                    // Alpha defaults to opaque.
                    int alpha = 0xff;
                    if (v instanceof NumberValue) {
                        // A unitless alpha in (0,1] is scaled by 255, otherwise it is clamped to 0..255.
                        double a = ((NumberValue) v).getValue().doubleValue();
                        alpha = (a > 0 && a <= 1) ? (int) (a * 255) : Math.min(Math.max(0, (int) a), 0xff);
                    } else if (v instanceof CssNumber) {
                        // A percentage alpha is scaled to 0..255, so 50% gives 127.
                        alpha = Math.min(Math.max(0, (int) (((CssNumber) v).getValue() * 255.0 / 100.0)), 0xff);
                    }
                    // Alpha is used as-is after scaling.
                    return new Color(rgb[0], rgb[1], rgb[2], alpha);
                }
                return new Color(rgb[0], rgb[1], rgb[2]);
            }

            // rgb() with exactly three arguments only. Each integer is clamped to 0..255, and
            // non-number arguments such as percentages give 0. Other argument counts fall through
            // and return the value unchanged.
            if ("rgb".equals(fun.name) && fun.arguments.length == 3) {
                int[] rgb = new int[3];
                // Three components.
                for(int i = 0; i < 3; i++) {
                    CssValue v = fun.arguments[i];
                    if (v instanceof NumberValue) {
                        rgb[i] = Math.min(Math.max(0, ((NumberValue) v).getValue().intValue()), 255);
                    } else {
                        rgb[i] = 0;
                    }
                }
                // The colour is opaque.
                return new Color(rgb[0], rgb[1], rgb[2]);
            }
            if ("rgba".equals(fun.name) && fun.arguments.length == 4) {
                int[] rgba = new int[4];
                // Four components.
                for(int i = 0; i < 4; i++) {
                    CssValue v = fun.arguments[i];
                    if (v instanceof NumberValue) {
                        float asFloat = ((NumberValue) v).getValue().floatValue();
                        int asInt   = ((NumberValue) v).getValue().intValue();
                        // a number may be a color component in [0..255] or an alpha in [0..1]
                        int component;
                        // A fraction in (0,1] counts as alpha-style and is scaled by 255. This
                        // applies to the fourth argument, or to any non-integer, so 0.5 gives 127.
                        // The integer 1 as a colour component stays 1, but as alpha it becomes
                        // 255, and an alpha of 0 stays 0.
                        if ((i == 3 || asFloat != asInt) && asFloat > 0 && asFloat <= 1) {
                            component = (int) (asFloat * 255);
                        } else {
                            component = Math.min(Math.max(0, asInt), 0xff);
                        }
                        rgba[i] = component;
                    } else {
                        rgba[i] = 0;
                    }
                }
                // The colour uses the computed alpha.
                return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
            }
        } else if (value instanceof StringValue) {
            // Strings are returned unchanged.
            return value;
        } else if (value instanceof CssNumber) {
            // Lengths are built by unit.
            CssNumber numValue = (CssNumber) value;
            String unit = numValue.getUnit();
            // A px value is stored as-is, with no scaling.
            if ("px".equals(unit)) {
                return Length.of(Length.LengthType.Fixed, numValue.getValue());
            } else if ("em".equals(unit)) {
                return Length.of(Length.LengthType.Relative, numValue.getValue());
            } else if ("rem".equals(unit)) {
                return Length.of(Length.LengthType.RootRelative, numValue.getValue());
            } else if ("ex".equals(unit)) {
                return Length.of(Length.LengthType.Relative, numValue.getValue() / 2.0);
            } else if ("%".equals(unit)) {
                // A percentage is a fraction.
                return Length.of(Length.LengthType.Percent, numValue.getValue() / 100.0);
            } else if ("cm".equals(unit)) {
                return exactUnits ? Length.of(Length.LengthType.Fixed, numValue.getValue(), Length.Unit.CM) :
                                    Length.of(Length.LengthType.Fixed, numValue.getValue() * 10.0 * POINTS_PER_MM * useScale);
            } else if ("mm".equals(unit)) {
                return exactUnits ? Length.of(Length.LengthType.Fixed, numValue.getValue(), Length.Unit.MM) :
                                    Length.of(Length.LengthType.Fixed, numValue.getValue() * POINTS_PER_MM * useScale);
            } else if ("in".equals(unit)) {
                return exactUnits ? Length.of(Length.LengthType.Fixed, numValue.getValue(), Length.Unit.IN) :
                                    Length.of(Length.LengthType.Fixed, numValue.getValue() * POINTS_PER_INCH * useScale);
            } else if ("pt".equals(unit)) {
                return exactUnits ? Length.of(Length.LengthType.Fixed, numValue.getValue(), Length.Unit.PT) :
                                    Length.of(Length.LengthType.Fixed, numValue.getValue() * useScale);
            } else if ("pa".equals(unit) || "pc".equals(unit)) {
                return exactUnits ? Length.of(Length.LengthType.Fixed, numValue.getValue(), Length.Unit.PA) :
                                    Length.of(Length.LengthType.Fixed, numValue.getValue() * 12.0 * useScale);
            } else if ("fr".equals(unit)) {
                // fr is a fraction length.
                return Length.of(Length.LengthType.Fraction, numValue.getValue());
            }

        } else if (value instanceof CssKeyword) {
            // Keywords are handled next.
            final CssKeyword kw = (CssKeyword) value;
            String s = kw.toString();
            // A keyword that names a colour becomes a Color for any property. "transparent" maps
            // to null in the table, so it falls through and stays a keyword.
            Integer intColorValue = NAMED_COLORS.get((s == null ? "" : s.toLowerCase().intern()));
            if (intColorValue != null) {
                // The colour comes from the table and is opaque.
                return new Color(intColorValue.intValue() & 0xFFFFFF);
            }
            // Colour names are checked first, so a font-size keyword never reaches here if it is
            // also a colour name.
            if (name.equals("font-size")) {
                s = kw.toString().toLowerCase();
                if (s.equals("xx-small") || s.equals("x-small") ||
                    s.equals("small") || s.equals("medium") || s.equals("large") ||
                    s.equals("x-large") || s.equals("xx-large") || s.equals("larger") ||
                    s.equals("smaller")) {
                    // Only the seven size keywords plus larger and smaller are mapped. Other
                    // font-size keywords are returned as the keyword itself.
                    return FONT_SIZE_KEYWORDS.get(s);
                }
            }
            // font-weight keywords are lowercased.
            if (name.equals("font-weight")) {
                s = kw.toString().toLowerCase().intern();
                // bolder becomes bold.
                if (s.equalsIgnoreCase("bolder")) {
                    return "bold";
                }
                return s;
            }
            // These keywords are lowercased and interned, so callers can compare them with ==.
            if (name.equals("font-style") ||
                name.equals("align") ||
                name.equals("valign") ||
                name.equals("direction")) {
                return kw.toString().toLowerCase().intern();
            }
            // content keywords keep their original case.
            if (name.equals("content")) {
                return kw.toString().intern();
            }
            // Any other keyword is returned as the shared CssKeyword, so callers can compare it by
            // identity.
            return kw;
        } else if (value instanceof NumberValue) {
            // Plain numbers.
            NumberValue nv = (NumberValue) value;
            Number num = nv.getValue();
            // A bare line-height number is a multiple of the font size.
            if ("line-height".equals(name)) {
                return Length.of(Length.LengthType.Relative, num.floatValue());
            } else if ("opacity".equals(name)) {
                // opacity is a Double.
                return new Double(num.doubleValue());
            }
            // A numeric weight is collapsed.
            if (name.equals("font-weight")) {
                // Numeric font-weight collapses to "bold" above 500 and to "normal" otherwise, so
                // 600 is bold here.
                if (num.intValue() > 500) {
                    return "bold";
                }
                return "normal";
            }
            // Integral numbers are returned as Integer and others as Double. The FONT size lookup
            // relies on this, because it matches Integer keys only.
            if (num.intValue() == (int) num.doubleValue()) {
                return new Integer(num.intValue());
            }
            // Fractional numbers are returned as Double.
            return new Double(num.doubleValue());
        } else if (value instanceof StringTerm) {
            StringTerm term = (StringTerm) value;
            String s = term.getText();
            // Colour names are checked case-insensitively.
            Integer intColorValue = NAMED_COLORS.get((s == null ? "" : s.toLowerCase().intern()));
            if (intColorValue != null) {
                return new Color(intColorValue.intValue() & 0xFFFFFF);
            }
            // A StringTerm that does not name a colour returns its raw text.
            return term.getText();
        } else if (value instanceof HexColorValue) {
            // Hex colour.
            HexColorValue hexColor = (HexColorValue) value;
            // Hex colours become opaque Color values.
            return new Color(hexColor.rgb);
        } else if (value instanceof UrlValue) {
            // URL value.
            UrlValue urlValue = (UrlValue) value;
            try {
               // A relative URL resolves against the URL of the sheet it came from when that is
               // known, otherwise against baseUrl. If it cannot be resolved, the raw text is
               // returned.
               URL base = urlValue.getUrl() != null ? urlValue.getUrl() : baseUrl;
               return new URL(base, urlValue.getValue()).toExternalForm();
            } catch(MalformedURLException e1) {
                return urlValue.getValue();
            }
        } else {
            // An unknown value type is logged and returned unchanged.
            this.log(64, "unexpected CSS value type: "
                     + value.getClass().getName());
        }
        // Any other CssValue is returned as-is.
        return value;
    }

    /**
     * Returns the text between the first pair of double quotes, but only when nothing other than
     * whitespace comes before the first quote. For example, ' "Arial" ' gives Arial, while 'x"y"'
     * is returned unchanged. A lone quote leaves the text unchanged.
     */
    public static String stripQuotes(String font) {
        int openQuote = 0;
        // Only double quotes are stripped.
        if ((openQuote = font.indexOf("\"")) >= 0) {
            // if there are non-whitespace characters before the first quote
            for(int i = 0; i < openQuote; i++) {
                if (!Character.isWhitespace(font.charAt(i))) {
                   return font; // then don't strip any quotes
                }
            }
            int closeQuote;
            // The closing quote must follow the opening one.
            if ((closeQuote = font.indexOf("\"", openQuote + 1)) > 0) {
                font = font.substring(openQuote + 1, closeQuote);
            }
        }
        return font;
    }

    /**
     * Parses an attribute value through the shared cache.
     */
    private final Object parseValue(String name, String text) throws CssParseException {
        return parseAttributeValue(name, text, false);
    }

    /**
     * Maps an attribute name to a shared keyword so that it can be compared by identity with the
     * CssKeyword constants below. The instance is cached in the same map as parsed values.
     */
    private CssKeyword internKeyword(String name) {
        Object cached = valueCache.get(name);
        // A cached keyword is reused.
        if (cached instanceof CssKeyword) {
            return (CssKeyword) cached;
        }
        // Keyword instances come from the CssKeyword registry.
        CssKeyword keyword = CssKeyword.getOrCreate(name);
        // The key is interned.
        valueCache.put(name.intern(), keyword);
        return keyword;
    }

    /**
     * Parses an HTML attribute value into a CSS value. Results are cached globally by attribute
     * text together with the attribute name and the conversion settings.
     */
    private Object parseAttributeValue(String name, String text, boolean checkKeywords) throws CssParseException {
        Object value = null;
        // A cached hit is returned before parsing, so no warnings are logged again for the same
        // text.
        String cacheKey = name + '\u0000' + scale + '\u0000' + exactUnits + '\u0000' + baseUrl + '\u0000' + text;
        if ((value = valueCache.get(cacheKey)) != null) {
            // A cache hit is returned.
            return value;
        }
        // The inline parser is used, so its error list gets the warnings.
        CssValue parsed = inlineParser.parseValue(text);
        if (null == parsed) {
            // Text the parser cannot read is kept as a StringTerm holding the raw text.
            value = new StringTerm(text);
        } else if (parsed instanceof CssKeyword &&
                   (name.equals("valign") || name.equals("align") || name.equals("direction"))) {
            // drop out back into keyword
            value = CssKeyword.getOrCreate(parsed.toString().toLowerCase().intern());
        } else {
            // Everything else goes through the general conversion.
            value = toCssValue(name, parsed);
        }
        // Parser warnings are logged.
        if (this.logLevel > 0) {
            Iterator errors = getStyleWarnings();
            if (errors != null && errors.hasNext()) {
                while(errors.hasNext()) {
                    CssError error = (CssError) errors.next();
                    // The message names the attribute and, if the value parsed, its value.
                    if (value == null) {
                        this.log(64, error.format("attribute " + name));
                    } else {
                        this.log(64, error.format("attribute " + name + "=\"" + value + "\""));
                    }
                }
            }
        }
        // The cache is a bounded, synchronized LRU shared by all instances, so entries may be
        // evicted and parsed again.
        valueCache.put(cacheKey, value);
        return value;
    }

    /**
     * Turns presentational HTML attributes into style entries in rules. Most branches store one
     * attribute and then continue. Some store several properties, and a few, such as table align
     * and cellspacing, fall through and may store further entries.
     */
    public final void applyHtmlAttributes(HtmlElement element, HashMap attributes)
        throws CssParseException {
        // A null map does nothing.
        if (attributes == null) return;
        for(Iterator it = attributes.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Attribute values are read as strings.
            String text = (String) attributes.get(name);
            // Names are compared via the shared keyword.
            CssKeyword nameKeyword = internKeyword(name);
            // An empty attribute is stored as-is, and the same attribute is still processed by the
            // branches below.
            if (text.length() == 0) {
               rules.put(name, text);
            }
            // An IMG border attribute sets all four border widths.
            if (element == IMG && nameKeyword == CssKeyword.border) {
                Object value = parseValue(name, text);
                rules.put("border-left-width", value);
                rules.put("border-top-width", value);
                rules.put("border-right-width", value);
                rules.put("border-bottom-width", value);
                continue;
            }
            // TABLE border and bordercolor set all four sides.
            if (element == TABLE) {
                if (nameKeyword == CssKeyword.border) {
                    Object value = parseValue(name, text);
                    rules.put("border-left-width", value);
                    rules.put("border-top-width", value);
                    rules.put("border-right-width", value);
                    rules.put("border-bottom-width", value);
                    continue;
                }
                // Table bordercolor.
                if (name.equals("bordercolor")) {
                    Object value = parseValue(name, text);

                    // A colour written without '#', such as "ff0000", may parse as a number. It is
                    // parsed again with '#' prepended.
                    if (value instanceof CssNumber && !text.startsWith("#")) {
                        value = parseValue(name, "#" + text);
                    }
                    rules.put("border-left-color", value);
                    rules.put("border-top-color", value);
                    rules.put("border-right-color", value);
                    rules.put("border-bottom-color", value);
                    continue;
                }
            }
            // INPUT type handling.
            if (element == INPUT && name.equals("type")) {
                // The type is parsed before it is compared.
                final Object value = parseValue(name, text);
                if (value != null) {
                    String s = value.toString();
                    if ("search".equalsIgnoreCase(s)   ||
                        "tel".equalsIgnoreCase(s)      ||
                        "url".equalsIgnoreCase(s)      ||
                        "email".equalsIgnoreCase(s)    ||
                        "datetime".equalsIgnoreCase(s) ||
                        "date".equalsIgnoreCase(s)     ||
                        "month".equalsIgnoreCase(s)    ||
                        "week".equalsIgnoreCase(s)     ||
                        "time".equalsIgnoreCase(s)     ||
                        "datetime-local".equalsIgnoreCase(s) ||
                        "number".equalsIgnoreCase(s)   ||
                        "range".equalsIgnoreCase(s)    ||
                        "color".equalsIgnoreCase(s)) {

                        // HTML5 text-like input types are all treated as "text".
                        rules.put("type", CssKeyword.text);
                        continue;
                    }
                }
            }
            // This test is always true here, because the IMG and TABLE border cases were handled
            // above and continued. The border fallback at the end of the method is therefore
            // unreachable through this path.
            if ((element != IMG && element != TABLE) || nameKeyword != CssKeyword.border) {
                // For BOOKMARK, only name, level and href are stored. All other attributes are dropped.
                if (element == BOOKMARK) {
                    if (name.equals("name")) {
                        // A bookmark name is kept raw.
                        rules.put("name", text);
                    }
                    // The bookmark level is parsed.
                    if (name.equals("level")) {
                        rules.put("level", parseValue(name, text));
                    }
                    // href is kept raw.
                    if (name.equals("href")) {
                        rules.put("href", text);
                    }
                    continue;
                }
                // LINK and ANCHOR elements skip this general block and use the melvatro-anchor-*
                // mapping further down.
                if (element != LINK && element != ANCHOR) {
                    // title is kept raw, on any element other than LINK and ANCHOR.
                    if (name.equals("title")) {
                        rules.put("title", text);
                        continue;
                    }
                    // LI value is left for the list handling below.
                    if ((name.equals("value") && element != LI) || name.equals("content") ||
                            name.equals("onclick") || name.equals("action") ||
                            name.equals("onsubmit")) {
                        rules.put(name, text);
                        continue;
                    }
                    // A color attribute is honoured only on FONT. Everywhere else it is dropped.
                    if (nameKeyword == CssKeyword.color && element != ElementKind.FONT) {
                        // ignore
                        continue;
                    }
                    // valign applies to table cells and rows only, and elsewhere it is dropped.
                    if (name.equals("valign")) {
                        if (element == TD || element == TH || element == TR) {
                            Object value = parseValue(name, text);
                            // HTML valign="center" is taken as CSS "middle".
                            if (value == CssKeyword.center) value = CssKeyword.middle;
                            rules.put("vertical-align", value);
                        }
                        continue;
                    }
                    // height is parsed as a length.
                    if (nameKeyword == CssKeyword.height) {
                        rules.put("height", parseValue(name, text));
                        continue;
                    }
                    // bgcolor is honoured only on BODY and table parts, and is parsed as
                    // background-color.
                    if (name.equals("bgcolor") &&
                            (element == BODY || element == TABLE || element == TR ||
                             element == TD || element == TH || element == COL ||
                             element == THEAD || element == TBODY )) {
                        rules.put("background-color", parseValue("background-color", text));
                        continue;
                    }
                    // BODY margins.
                    if (element == BODY) {
                        if (name.equals("topmargin")) {
                            try {
                                // Body margins accept plain integers only. Text such as "10px"
                                // fails to parse and is skipped without an error.
                                rules.put("margin-top", new Integer(text.trim()));
                            } catch(NumberFormatException e1) {
                            }
                            continue;
                        }
                        if (name.equals("rightmargin")) {
                            try {
                                rules.put("margin-right", new Integer(text.trim()));
                            } catch(NumberFormatException e1) {
                            }
                            continue;
                        }
                        if (name.equals("bottommargin")) {
                            try {
                                rules.put("margin-bottom", new Integer(text.trim()));
                            } catch(NumberFormatException e1) {
                            }
                            continue;
                        }
                        if (name.equals("leftmargin")) {
                            try {
                                rules.put("margin-left", new Integer(text.trim()));
                            } catch(NumberFormatException e1) {
                            }
                            continue;
                        }
                    }
                    // background is kept raw as background-image.
                    if (name.equals("background")) {
                        rules.put("background-image", text);
                        continue;
                    }
                    // width is parsed as a length.
                    if (nameKeyword == CssKeyword.width) {
                        rules.put("width", parseValue(name, text));
                        continue;
                    }
                    // dir is parsed as direction from lowercase text, except on LI.
                    if (name.equals("dir") && element != LI) {
                        Object value = parseValue("direction", text.toLowerCase());
                        rules.put("direction", value);
                        continue;
                    }
                    // vspace sets the top and bottom margins.
                    if (name.equals("vspace")) {
                        if (element == OBJECT || element == IMG || element == SVG) {
                            Object value = parseValue("margin-bottom", text);
                            rules.put("margin-bottom", value);
                            rules.put("margin-top", value);
                        }
                        continue;
                    }
                    // hspace sets the left and right margins.
                    if (name.equals("hspace")) {
                        if (element == OBJECT || element == IMG || element == SVG) {
                            Object value = parseValue("margin-left", text);
                            rules.put("margin-left", value);
                            rules.put("margin-right", value);
                        }
                        // vspace and hspace apply only to OBJECT, IMG and SVG, and are dropped on
                        // other elements.
                        continue;
                    }
                    if (name.equals("nowrap")) {
                        // white-space nowrap is set without looking at the value of the attribute.
                        if (element == TD || element == TH) { // NOWRAP key applies to table cell only
                            rules.put("white-space", "nowrap");
                        }
                        continue;
                    }
                    // align=left or right on IMG or TABLE also sets float. There is no continue
                    // here, so the attribute is handled again further down.
                    if (name.equals("align") && (element == IMG || element == TABLE) && (text.
                            equalsIgnoreCase("left") || text.equalsIgnoreCase("right"))) {
                        rules.put("float", parseValue(name, text));
                    }
                    // CAPTION align.
                    if (name.equals("align") && element == CAPTION) {
                        // CAPTION left and right become text-align, and top and bottom become
                        // caption-side.
                        if (text.equalsIgnoreCase("left") || text.equalsIgnoreCase("right")) {
                            rules.put("text-align", parseValue(name, text));
                        }
                        if (text.equalsIgnoreCase("top") || text.equalsIgnoreCase("bottom")) {
                            rules.put("caption-side", parseValue(name, text));
                        }
                        continue;
                    }
                    // HR size (the rule's thickness) is mapped to height.
                    if (element == HR && name.equals("size")) {
                        // special case - HR with size attribute
                        rules.put("height", parseValue(name, text));
                        continue;
                    }
                    // This test cannot hold here, because ANCHOR was excluded above.
                    if (element == ANCHOR) {
                        if (name.equals("melvatro-anchor-name")) {
                            rules.put("melvatro-anchor-name", text);
                            continue;
                        }
                        if (nameKeyword == CssKeyword.anchorTitle) {
                            rules.put("melvatro-anchor-title", text);
                            continue;
                        }
                    }
                    // IMG, INPUT, TABLE and EMBED.
                    if (element == IMG || element == INPUT || element == TABLE || element == EMBED) {
                        // On IMG, INPUT and EMBED, align other than left and right becomes
                        // vertical-align.
                        if (element != TABLE && name.equals("align") && !text.equalsIgnoreCase("left") && !text.
                                equalsIgnoreCase("right")) {
                            rules.put("vertical-align", parseValue(name, text));
                            continue;
                        }
                        // Table align=center is stored as the literal "center".
                        if (element == TABLE && name.equals("align") && text.equalsIgnoreCase("center")) {
                            rules.put("align", "center");
                            continue;
                        }
                        if (name.equals("align")) {
                            rules.put(name, parseValue(name, text));
                            continue;
                        }
                        // src is kept raw.
                        if (name.equals("src")) {
                            rules.put(name, text);
                            continue;
                        }
                    }
                    // cellspacing sets the overall spacing and both directions to the same value.
                    if (element == TABLE && name.equals("cellspacing")) {
                        Object value = parseValue("margin-bottom", text);
                        rules.put("border-spacing", value);
                        rules.put("border-spacing-vertical", value);
                        rules.put("border-spacing-horizontal", value);
                    }
                    // META attributes are kept as raw text.
                    if (element == META) {
                        rules.put(name, text);
                        continue;
                    }
                    // Page margin attributes are kept raw.
                    if (name.equals("newmargins") || name.equals("newinsets")) {
                        rules.put(name, text);
                        continue;
                    }
                    // FONT handles face, size and color. Other FONT attributes are dropped.
                    if (element == ElementKind.FONT) {
                        // face becomes font-family.
                        if (name.equals("face")) {
                            StringTokenizer st = new StringTokenizer(text, ",");
                            String[] fontFamily = new String[st.countTokens()];
                            // Each comma-separated face name has its quotes stripped and its
                            // leading spaces removed.
                            for(int n = 0; n < fontFamily.length && st.hasMoreTokens(); n++) {
                                fontFamily[n] = stripQuotes(st.nextToken());
                                for(int m = 0; (fontFamily[n] != null) && (m < fontFamily[n].length()); m++) {
                                    if (fontFamily[n].charAt(m) != ' ') {
                                        if (m != 0) {
                                            fontFamily[n] = fontFamily[
                                                             n].substring(m);
                                        }
                                        break;
                                    }
                                }
                            }
                            rules.put("font-family", fontFamily);
                            continue;
                        }
                        // size becomes font-size.
                        if (name.equals("size")) {
                            // Relative FONT sizes such as "+1" or "-2" are looked up as keywords.
                            // An unknown step such as "+5" stores a null font-size.
                            if (text.startsWith("+") || text.startsWith("-")) {
                                // FONT_SIZE_KEYWORDS holds the relative steps by their literal
                                // sign text.
                                rules.put("font-size", FONT_SIZE_KEYWORDS.get(text));
                            } else {
                                // An absolute size is parsed.
                                Object parsed = parseValue(name, text);
                                Object value = parsed;
                                // Absolute sizes 1..7 map to fixed levels, and out-of-range
                                // integers are clamped. For example, 9 gives level 7 (48) and 0
                                // gives level 1 (10).
                                if (parsed instanceof Integer) {
                                    value = FONT_SIZE_LEVELS.get(parsed);
                                    if (value == null) {
                                        int ivalue = ((Integer) parsed).intValue();
                                        // Clamped below to level 1.
                                        if (ivalue < 1) value = FONT_SIZE_LEVELS.get(new Integer(1));
                                        // Clamped above to level 7.
                                        if (ivalue > 7) value = FONT_SIZE_LEVELS.get(new Integer(7));
                                    }
                                }
                                // An unmapped value is not stored.
                                if (value != null) rules.put("font-size", value);
                            }
                            continue;
                        }
                        // FONT color is parsed as a colour.
                        if (nameKeyword == CssKeyword.color) {
                            rules.put("color", parseValue(name, text));
                        }
                        continue;
                    }
                    // BASEFONT size is parsed as a plain value.
                    if (element == BASEFONT) {
                        if (name.equals("size")) {
                            rules.put("font-size", parseValue(name, text));
                        }
                        continue;
                    }
                    // On list elements, type is read as list-style-type.
                    if (element == LI || element == OL || element == UL) {
                        if (name.equals("type")) {
                            rules.put("list-style-type", parseValue(name, text));
                        }
                        // The list type attribute is parsed.
                        if (nameKeyword == CssKeyword.start) {
                            rules.put(name, parseValue(name, text));
                        }
                        // value on list items is parsed.
                        if (name.equals("value")) {
                            rules.put(name, parseValue(name, text));
                        }
                        continue;
                    }
                    // A generic align becomes text-align.
                    if (name.equals("align")) {
                        Object value = parseValue(name, text);
                        // HTML align="middle" is taken as CSS "center".
                        if (CssKeyword.middle == value) value = CssKeyword.center;
                        rules.put("text-align", value);
                    } else if (name.equals("scope")) {
                        rules.put(name, text);
                    } else if (nameKeyword == CssKeyword.lineHeight) {
                        // checkKeywords is passed but not read by parseAttributeValue, so this
                        // call behaves like parseValue.
                        rules.put(name, parseAttributeValue(name, text, true));
                    } else if (element == SVG && nameKeyword == CssKeyword.style) {
                        rules.put(name, text);
                    } else if (element == SVG && name.equals("_svgbody")) {
                        rules.put(name, text);
                    } else if (name.equals("viewbox")) {
                        rules.put(name, text);
                    } else if (name.equals("direction")) {
                        rules.put(name, text);
                    } else if (name.equals("href") || name.equals("src") || text.startsWith("http://")
                        || text.startsWith("https://") || text.startsWith("file:") || text.startsWith("java:")
                        || text.startsWith("ftp://")) {
                        rules.put(name, text);
                    } else if (nameKeyword == CssKeyword.cssId || name.equals("alt") || name.equals("title")) {
                        rules.put(name, text);
                    } else {
                        // The default is to parse the value.
                        rules.put(name, parseValue(name, text));
                    }
                    continue;
                }
                // For LINK and ANCHOR, these attributes are kept under melvatro-anchor-* names.
                if (name.equals("href")) {
                    rules.put("melvatro-anchor-href", text);
                }
                // An anchor name on LINK or ANCHOR.
                if (name.equals("name")) {
                    rules.put("melvatro-anchor-name", text);
                }
                // An anchor title.
                if (name.equals("title")) {
                    rules.put("melvatro-anchor-title", text);
                }
                // For LINK and ANCHOR, color is parsed. Every other attribute is kept as raw text.
                if (nameKeyword == CssKeyword.color) { // original link color
                    rules.put("color", parseValue(name, text));
                } else {
                    // Other LINK and ANCHOR attributes are raw.
                    rules.put(name, text);
                }
                continue;
            }
            // The border fallback sets all four widths from one value.
            Object value = parseValue(name, text);
            rules.put("border-left-width", value);
            rules.put("border-top-width", value);
            rules.put("border-right-width", value);
            rules.put("border-bottom-width", value);
        }
    }

    /**
     * Expands a shorthand property into a map of longhand names to values. Names that are not
     * handled return the value unchanged. box-shadow does not expand here; its colour, if found,
     * is passed on as a border-color expansion.
     */
    public final Object expandShorthand(String name, CssValue value) {
        // margin uses box-side expansion.
        if (name.equals("margin")) return expandBoxSides(new String[] {
            "margin-top", "margin-right", "margin-bottom", "margin-left"}, value);
        // list-style is split by kind.
        if (name.equals("list-style")) return expandListStyle(new String[] {
            "list-style-type", "list-style-position", "list-style-image"}, value);

        // padding uses box-side expansion.
        if (name.equals("padding")) return expandBoxSides(new String[] {
            "padding-top", "padding-right", "padding-bottom", "padding-left"}, value);

        // flex is expanded.
        if (name.equals("flex")) {
            return expandFlex(value);
        }
        if (name.equals("box-shadow")) {
            if (!(value instanceof CssFunction)) {
                // A colour-like box-shadow value is passed on as a border-color expansion.
                if (value instanceof HexColorValue || value instanceof FunctionValue ||
                   isNamedColor(value.toString())) {
                    name = "border-color";
                }
            } else {
                CssValue[] values = ((CssFunction) value).values;
                if (values != null && values.length > 0) {
                    // Descending into a nested list restarts at i = -1, so the loop increment
                    // scans that list from its first element.
                    for(int i = 0; (values != null) && (i < values.length); i++) {
                        if (values[i] instanceof CssFunction) {
                            // descend into the nested value list
                            values = ((CssFunction) values[i]).values;
                            i = -1;
                        } else if (values[i] instanceof HexColorValue || values[i] instanceof FunctionValue
                             || isNamedColor(values[i].toString())) {
                            name = "border-color";
                            value = values[i];
                            break;
                        }
                    }
                }
            }
        }
        // flex-flow gives a direction and/or a wrap.
        if (name.equals("flex-flow")) {
            CssValue[] tokens;
            if (value instanceof CssFunction) {
                tokens = ((CssFunction) value).values;
            } else {
                tokens = new CssValue[] {value};
            }
            HashMap map = new HashMap();
            for(int i = 0; i < tokens.length; i++) {
                final CssValue token = tokens[i];
                final String text = token.toString();
                // Any token containing "wrap" is taken as flex-wrap, and every other token as
                // flex-direction. A later token of the same kind overwrites an earlier one.
                if ((text.toLowerCase().indexOf("wrap") >= 0)) {
                    map.put("flex-wrap", token);
                } else {
                    map.put("flex-direction", token);
                }
            }
            return map;
        }
        // border-width expands like margin.
        if (name.equals("border-width")) {
            return expandBoxSides(new String[] {
               "border-top-width",
               "border-right-width",
               "border-bottom-width",
               "border-left-width"
               }, value);
        }
        // border-color expands by side.
        if (name.equals("border-color")) return expandBoxSides(new String[] {
               "border-top-color",
               "border-right-color",
               "border-bottom-color",
               "border-left-color"
            }, value);
        // border-style expands by side.
        if (name.equals("border-style")) return expandBoxSides(new String[] {
          "border-top-style",
          "border-right-style",
          "border-bottom-style",
          "border-left-style"},
          value);
        // A single side border.
        if (name.equals("border-top")) return expandBorderShorthand(new String[] {
           "border-top-width",
           "border-top-style",
           "border-top-color"
         }, value);

        if (name.equals("border-right")) return expandBorderShorthand(new String[] {
           "border-right-width",
           "border-right-style",
           "border-right-color"
         }, value);

        if (name.equals("border-bottom")) return expandBorderShorthand(new String[] {
           "border-bottom-width",
           "border-bottom-style",
           "border-bottom-color"
         }, value);

        if (name.equals("border-left")) return expandBorderShorthand(new String[] {
           "border-left-width",
           "border-left-style",
           "border-left-color"
         }, value);

        // The full border shorthand is applied to all four sides alike. Each side also gets the
        // 3px default width unless a width is given.
        if (name.equals("border")) {
            HashMap expand = new HashMap();
            expand.putAll(expandBorderShorthand(new String[] {
                                   "border-top-width",
                                   "border-top-style",
                                   "border-top-color"
                                 }, value));
            expand.putAll(expandBorderShorthand(new String[] {
                                   "border-right-width",
                                   "border-right-style",
                                   "border-right-color"
                                 }, value));
            expand.putAll(expandBorderShorthand(new String[] {
                                   "border-bottom-width",
                                   "border-bottom-style",
                                   "border-bottom-color"
                                 }, value));

            expand.putAll(expandBorderShorthand(new String[] {
                                   "border-left-width",
                                   "border-left-style",
                                   "border-left-color"
                                 }, value));
            return expand;
        }

        // border-spacing keeps the original value too.
        if (name.equals("border-spacing")) {
            HashMap retVal = new HashMap();
            if (!(value instanceof CssFunction)) {
                retVal.put("border-spacing-horizontal", value);
                retVal.put("border-spacing-vertical", value);
            } else {
                CssValue[] values = ((CssFunction) value).values;
                // A single spacing value sets both directions, and two values give horizontal then
                // vertical. The original value is always kept under "border-spacing".
                if (values.length > 1) {
                    retVal.put("border-spacing-horizontal", values[0]);
                    retVal.put("border-spacing-vertical", values[1]);
                }
            }
            retVal.put("border-spacing", value);
            return retVal;
        }
        // This list-style branch is reached only if the earlier one did not match.
        if (name.equals("list-style")) {
            HashMap retVal = new HashMap();
            CssValue[] expanded;
            if (!(value instanceof CssFunction)) {
                expanded = new CssValue[] {value};
            } else {
                expanded = ((CssFunction) value).values;
            }
            for(int i = 0; i < expanded.length; i++) {
                // These tests look at the whole value rather than at expanded[i]. In practice this
                // branch is reached only when expandListStyle above did not apply, and list-style
                // is handled there first.
                if (value == CssKeyword.inside || value == CssKeyword.outside) {
                    retVal.put("list-style-position", expanded[i]);
                } else if (value instanceof UrlValue) {
                    retVal.put("list-style-image", expanded[i]);
                } else if (value == CssKeyword.none) {
                    if (retVal.get("list-style-image") == null) {
                        retVal.put("list-style-image", expanded[i]);
                    }
                    if (retVal.get("list-style-type") == null) {
                        retVal.put("list-style-type", expanded[i]);
                    }
                } else {
                    retVal.put("list-style-type", expanded[i]);
                }
            }
            return retVal;
        }
        // These page-break borders expand like side borders.
        if (name.equals("melvatro-page-break-border-top")) {
            return expandBorderShorthand(new String[] {
                                   "melvatro-page-break-border-top-width",
                                   "melvatro-page-break-border-top-style",
                                   "melvatro-page-break-border-top-color"
                                 }, value);
        }
        if (name.equals("melvatro-page-break-border-bottom")) {
            return expandBorderShorthand(new String[] {
                                   "melvatro-page-break-border-bottom-width",
                                   "melvatro-page-break-border-bottom-style",
                                   "melvatro-page-break-border-bottom-color"
                                 }, value);
        }
        // Parses the font shorthand. Tokens are matched in order to style, variant, weight, size,
        // optional /line-height, and family. Family names are collected only once a size has been
        // seen.
        if (name.equals("font")) {
            HashMap retVal = new HashMap();
            CssValue style = null, variant = null, weight = null,
                     size = null, lineHeight = null;
            Vector listOfFamilies = new Vector();
            boolean wasSlash = false;
            boolean hasWeight = false;
            boolean hasSize   = false;

            CssValue[] tokens;
            if (!(value instanceof CssFunction)) {
                tokens = new CssValue[] {value};
            } else {
                tokens = ((CssFunction) value).values;
            }
            // An empty font value returns an empty map.
            if (tokens.length == 0) return retVal;

            // Nested lists hold size/line-height pairs.
            for(int i = 0; i < tokens.length; i++) {
                CssValue[] sizeAndLineHeight = null;
                String key = null;
                if (tokens[i] instanceof CssFunction) {
                    sizeAndLineHeight = ((CssFunction) tokens[i]).values;
                } else {
                    key = tokens[i].toString().toLowerCase();
                }
                if (sizeAndLineHeight != null) {
                    if (sizeAndLineHeight.length > 0) {
                        hasSize = true;
                        size = sizeAndLineHeight[0];
                    }
                    if (sizeAndLineHeight.length > 1) {
                        lineHeight = sizeAndLineHeight[1];
                    }
                } else {
                    if (wasSlash) {
                        wasSlash = false;
                        lineHeight = tokens[i];
                    } else if (key != null) {
                        // Size keywords count only before a size is set.
                        if (!hasSize &&
                            (key.equals("xx-small") || key.equals("x-small") ||
                             key.equals("small") || key.equals("medium") || key.equals("large") ||
                             key.equals("x-large") || key.equals("xx-large") ||
                             key.equals("larger") || key.equals("smaller"))) {
                              hasSize = true;
                              size = tokens[i];
                        } else if (key.equals("/")) {
                            // A number taken as weight just before "/" was really the size, so it
                            // is moved over.
                            if (hasWeight && !hasSize) {
                                hasSize   = true;
                                size      = weight;
                                hasWeight = false;
                                weight    = null;
                            }
                            wasSlash = true;
                        } else if (tokens[i] instanceof CssNumber || tokens[i] instanceof NumberValue) {
                            // The first bare number is held as the weight. A second number becomes
                            // the size.
                            if (!hasWeight && !hasSize) {
                                hasWeight = true;
                                weight = tokens[i];
                            } else if (!hasSize) {
                                hasSize = true;
                                size = tokens[i];
                            }
                        } else if (key.equals("small-caps")) {
                            // small-caps is the variant.
                            variant = tokens[i];
                        } else if (key.equals("italic") || key.equals("oblique")) {
                            style = tokens[i];
                        } else if (key.equals("bold") || key.equals("bolder") ||
                                   key.equals("lighter")) {
                            weight = tokens[i];
                            hasWeight = true;
                        } else if (key.equals("normal")) {
                            // A "normal" fills the first empty slot among style, variant and
                            // weight, in that order.
                            if (style == null) {
                                style = tokens[i];
                            } else if (variant == null) {
                                variant = tokens[i];
                            } else if (weight == null) {
                                weight = tokens[i];
                                hasWeight = true;
                            }
                        } else {
                            // first we must relocate possible weight to size if needed
                            if (hasWeight && !hasSize) {
                                if (!(tokens[i] instanceof CssNumber) && !(tokens[i] instanceof NumberValue)) {
                                    hasSize   = true;
                                    hasWeight = false;
                                    size      = weight;
                                    weight    = null;
                                }
                            }
                            // Tokens before a size are ignored.
                            if (hasSize) {
                                listOfFamilies.add(tokens[i]);
                            }
                        }
                    }
                }
            }
            // Only the parts that were found are returned. Missing ones are not reset.
            if (size != null) retVal.put("font-size", size);
            if (style != null) retVal.put("font-style", style);
            if (variant != null) retVal.put("font-variant", variant);
            if (weight != null) retVal.put("font-weight", weight);
            if (lineHeight != null) retVal.put("line-height", lineHeight);
            if (listOfFamilies.size() > 0) {
                CssValue[] families = new CssValue[listOfFamilies.size()];
                listOfFamilies.toArray(families);
                // The families are grouped with a space separator.
                retVal.put("font-family", new CssFunction(' ', families));
            }
            return retVal;
        }
        // The two-value forms of each corner put the second value under the "-2" key.
        if (name.equals("border-top-left-radius") && value instanceof CssFunction) {
            HashMap retVal = new HashMap();
            retVal.put("border-top-left-radius", ((CssFunction) value).values[0]);
            retVal.put("border-top-left-radius-2", ((CssFunction) value).values[1]);
            return retVal;
        }
        if (name.equals("border-top-right-radius") && value instanceof CssFunction) {
            HashMap retVal = new HashMap();
            retVal.put("border-top-right-radius", ((CssFunction) value).values[0]);
            retVal.put("border-top-right-radius-2", ((CssFunction) value).values[1]);
            return retVal;
        }
        if (name.equals("border-bottom-left-radius") && value instanceof CssFunction) {
            HashMap retVal = new HashMap();
            retVal.put("border-bottom-left-radius", ((CssFunction) value).values[0]);
            retVal.put("border-bottom-left-radius-2", ((CssFunction) value).values[1]);
            return retVal;
        }
        if (name.equals("border-bottom-right-radius") && value instanceof CssFunction) {
            HashMap retVal = new HashMap();
            retVal.put("border-bottom-right-radius", ((CssFunction) value).values[0]);
            retVal.put("border-bottom-right-radius-2", ((CssFunction) value).values[1]);
            return retVal;
        }
        // Splits border-radius into four corner radii. Values after a '/' become the second radius
        // of each corner, stored under the "-2" keys. A single non-list value sets all four
        // corners with no second radius.
        if (name.equals("border-radius")) {
            HashMap retVal = new HashMap();
            if (!(value instanceof CssFunction)) {
               retVal.put("border-top-left-radius", value);
               retVal.put("border-bottom-left-radius", value);
               retVal.put("border-top-right-radius", value);
               retVal.put("border-bottom-right-radius", value);
               return retVal;
            }
            ArrayList part1 = new ArrayList();
            ArrayList part2 = new ArrayList();

            CssValue[] values = ((CssFunction) value).values;
            if (values.length == 0) return retVal;
            ArrayList current = part1;
            // A nested list carries a pair that may straddle the '/'. Its first value stays in the
            // current part, and the second value goes to part2 when that nested list is
            // '/'-separated.
            for(int i = 0; (current != null) && (i < values.length); i++) {
                if (values[i] instanceof CssFunction) {
                    current.add(((CssFunction) values[i]).values[0]);
                    if (((CssFunction) values[i]).separator() == '/') {
                        current = part2;
                    }
                    current.add(((CssFunction) values[i]).values[1]);
                } else {
                    current.add(values[i]);
                    if (((CssFunction) value).separator() == '/') {
                        current = part2;
                    }
                }
            }
            CssValue[] topLeft = new CssValue[2];
            CssValue[] bottomLeft = new CssValue[2];
            CssValue[] topRight = new CssValue[2];
            CssValue[] bottomRight = new CssValue[2];

            // One value sets all corners.
            if (part1.size() == 1) {
                CssValue first = (CssValue) part1.get(0);
                topLeft[0]  = first;
                bottomLeft[0]  = first;
                topRight[0] = first;
                bottomRight[0] = first;
            } else if (part1.size() == 2) { // first & last
                CssValue first = (CssValue) part1.get(0);
                CssValue last = (CssValue) part1.get(1);
                topLeft[0]  = first;
                bottomLeft[0]  = last;
                topRight[0] = last;
                bottomRight[0] = first;
            } else if (part1.size() == 3) { // 3 separate points
                CssValue first = (CssValue) part1.get(0);
                CssValue second  = (CssValue) part1.get(1);
                CssValue last = (CssValue) part1.get(2);
                topLeft[0]  = first;
                bottomLeft[0]  = second;
                topRight[0] = second;
                bottomRight[0] = last;
            } else { // 4 separate points
                CssValue first = (CssValue) part1.get(0);
                CssValue second  = (CssValue) part1.get(1);
                CssValue third = (CssValue) part1.get(2);
                CssValue last = (CssValue) part1.get(3);
                topLeft[0]  = first;
                bottomLeft[0]  = last;
                topRight[0] = second;
                bottomRight[0] = third;
            }
            retVal.put("border-top-left-radius",     topLeft[0]);
            retVal.put("border-bottom-left-radius",  bottomLeft[0]);
            retVal.put("border-top-right-radius",    topRight[0]);
            retVal.put("border-bottom-right-radius", bottomRight[0]);

            // Without a '/' part, only the primary radii are returned and no "-2" keys are set.
            if (part2.size() == 0) {
               return retVal;
            } else if (part2.size() == 1) {
                CssValue first = (CssValue) part2.get(0);
                topLeft[1]  = first;
                bottomLeft[1]  = first;
                topRight[1] = first;
                bottomRight[1] = first;
            } else if (part2.size() == 2) { // first & last
                CssValue first = (CssValue) part2.get(0);
                CssValue last = (CssValue) part2.get(1);
                topLeft[1]  = first;
                bottomLeft[1]  = last;
                topRight[1] = last;
                bottomRight[1] = first;
            } else if (part2.size() == 3) { // 3 separate points
                CssValue first = (CssValue) part2.get(0);
                CssValue second  = (CssValue) part2.get(1);
                CssValue last = (CssValue) part2.get(2);
                topLeft[1]  = first;
                bottomLeft[1]  = second;
                topRight[1] = second;
                bottomRight[1] = last;
            } else { // 4 separate points
                CssValue first = (CssValue) part2.get(0);
                CssValue second  = (CssValue) part2.get(1);
                CssValue third = (CssValue) part2.get(2);
                CssValue last = (CssValue) part2.get(3);
                topLeft[1]  = first;
                bottomLeft[1]  = last;
                topRight[1] = second;
                bottomRight[1] = third;
            }

            retVal.put("border-top-left-radius-2",     topLeft[1]);
            retVal.put("border-bottom-left-radius-2",  bottomLeft[1]);
            retVal.put("border-top-right-radius-2",    topRight[1]);
            retVal.put("border-bottom-right-radius-2", bottomRight[1]);

            return retVal;
        }
        // none sets all three decoration flags to the none value. Other tokens set one flag each.
        if (name.equals("text-decoration")) {

            HashMap retVal = new HashMap();
            CssValue underlineValue = null, overlineValue = null, lineThroughValue = null;

            CssValue[] values;
            if (!(value instanceof CssFunction)) {
                values = new CssValue[] {
                                value};
            } else {
                values = ((CssFunction) value).values;
            }
            if (values.length == 0) return retVal;

            // The last token of each kind wins.
            for(int i = 0; i < values.length; i++) {
                String str = values[i].toString().toLowerCase();
                if (str.equals("underline")) {
                    underlineValue = values[i];
                } else if (str.equals("overline")) {
                    overlineValue = values[i];
                } else if (str.equals("line-through")) {
                    lineThroughValue = values[i];
                } else if (str.equals("none")) {
                    underlineValue = values[i];
                    overlineValue = values[i];
                    lineThroughValue = values[i];
                }

            }
            // The u, o and s keys stand for underline, overline and line-through. Flags not named
            // are left unset, so inherited values stay.
            if (underlineValue != null) retVal.put("text-decoration-u", underlineValue);
            if (overlineValue != null) retVal.put("text-decoration-o", overlineValue);
            if (lineThroughValue != null) retVal.put("text-decoration-s", lineThroughValue);
            return retVal;
        }
        // background is split by kind.
        if (name.equals("background")) {
            CssValue color = null, image = null,
                     repeat = null, attachment = null,
                     xPos = null, yPos = null;

            HashMap retVal = new HashMap();

            CssValue[] values;
            if (!(value instanceof CssFunction)) {
                values = new CssValue[] {
                                value};
            } else {
                values = ((CssFunction) value).values;
            }
            if (values.length == 0) return retVal;

            // Background tokens can appear in any order. A "none" also makes the colour
            // transparent unless a colour was already set. The first number or length stops the
            // scan, so positions given as lengths are not stored.
            for(int i = 0; i < values.length; i++) {
                String text = values[i].toString().toLowerCase();
                // none clears the image.
                if (text.equals("none")) {
                    image = values[i];
                    if (color == null) {
                      color = CssKeyword.getOrCreate("transparent");
                    }
                } else if (text.equals("repeat") ||
                           text.equals("repeat-x") ||
                           text.equals("repeat-y") ||
                           text.equals("no-repeat") ||
                           text.equals("scale")) {
                    // scale is accepted as a repeat value.
                    repeat = values[i];
                } else if (text.equals("scroll") || text.equals("fixed")) {
                    attachment = values[i];
                } else if (text.equals("transparent")) {
                    // An explicit transparent overrides the default that was set by none.
                    color = values[i]; // no color prompt
                } else if (isNamedColor(text)) {
                    color = values[i];
                } else if (values[i] instanceof HexColorValue || values[i] instanceof FunctionValue) {
                    color = values[i];
                } else if (text.equals("none") || (values[i] instanceof UrlValue)) {
                    image = values[i];
                } else if (text.equals("inherit")) {
                    // inherit fills only the slots still empty.
                    if (image == null) image = values[i];
                    if (color == null) color = values[i];
                    if (repeat == null) repeat = values[i];
                    if (attachment == null) attachment = values[i];
                } else if (values[i] instanceof NumberValue || values[i] instanceof CssNumber) {
                    // A number means a position length. The scan stops and later tokens are
                    // ignored.
                    break;
                } else {
                    if (xPos != null) yPos = values[i];
                    else xPos = values[i];
                }

            }
            if (color != null) retVal.put("background-color", color);
            if (image != null) retVal.put("background-image", image);
            if (repeat != null) retVal.put("background-repeat", repeat);
            if (attachment != null) retVal.put("background-attachment", attachment);
            if (xPos != null) retVal.put("background-position-x", xPos);
            if (yPos != null) retVal.put("background-position-y", yPos);
            return retVal;
        }
        // background-position.
        if (name.equals("background-position")) {
            HashMap retVal = new HashMap();
            CssValue xPos = null, yPos = null;

            CssValue[] values;
            if (!(value instanceof CssFunction)) {
                values = new CssValue[] {
                                value};
            } else {
                values = ((CssFunction) value).values;
            }
            if (values.length == 0) return retVal;

            // Percentages below 20 map to left or top and those above 80 to right or bottom. For
            // example, "10% 90%" gives left and bottom. A middle percentage gives center for x,
            // or ends the scan if it falls on y.
            for(int i = 0; i < values.length; i++) {
                String text = values[i].toString().toLowerCase();
                boolean hasLength = false;
                // inherit stops the scan, leaving any axes already found.
                if (text.equals("inherit")) break;
                if (values[i] instanceof NumberValue ||
                    (values[i] instanceof CssNumber && !"%".equals(((CssNumber) values[i]).getUnit()))) {
                   hasLength = true;
                }
                if (!hasLength) {
                   if (values[i] instanceof CssNumber && "%".equals(((CssNumber) values[i]).getUnit())) {
                       double factor = ((CssNumber) values[i]).getValue();
                       if (xPos != null) {
                           if (yPos != null) {
                               break;
                           }
                           if (factor < 20) {
                               yPos = CssKeyword.top;
                           } else if (factor > 80) {
                               yPos = CssKeyword.bottom;
                           } else {
                               break;
                           }
                       } else if (factor < 20) {
                           xPos = CssKeyword.left;
                       } else if (factor > 80) {
                           xPos = CssKeyword.right;
                       } else {
                           xPos = CssKeyword.center;
                       }
                   } else if ("top".equals(text)) {
                      yPos = values[i];
                   } else if ("bottom".equals(text)) {
                      yPos = values[i];
                   } else if ("left".equals(text)) {
                      xPos = values[i];
                   } else if ("right".equals(text)) {
                      xPos = values[i];
                   } else if (xPos == null) {
                       xPos = values[i];
                   } else {
                       yPos = values[i];
                   }
                } else if (xPos == null) {
                    xPos = values[i];
                } else {
                    if (yPos == null) {
                        yPos = values[i];
                    }
                    break;
                }
            }
            // A single axis implies the other: x alone sets y to middle, and y alone sets x to
            // center.
            if (xPos != null) {
              retVal.put("background-position-x", xPos);
              if (yPos == null) {
                 retVal.put("background-position-y", CssKeyword.middle);
              }
            }
            if (yPos != null) {
              retVal.put("background-position-y", yPos);
              if (xPos == null) {
                 retVal.put("background-position-x", CssKeyword.center);
              }
            }
            return retVal;
        }
        // background-size.
        if (name.equals("background-size")) {
            // background-size sets x and y keys only for the axes that were found.
            HashMap retVal = new HashMap();
            CssValue width = null, height = null;
            CssValue[] values;
            if (!(value instanceof CssFunction)) {
                values = new CssValue[] {
                                value};
            } else {
                values = ((CssFunction) value).values;
            }
            if (values.length == 0) return retVal;

            for(int i = 0; i < values.length; i++) {
                String text = values[i].toString().toLowerCase();
                if (text.equals("inherit")) break;
                boolean hasLength = false;
               if (values[i] instanceof NumberValue ||
                   values[i] instanceof CssNumber) {
                    hasLength = true;
                } 
                if (!hasLength) {
                    // "auto" applies by position: the first token sets width and the second sets
                    // height. "contain" or "cover" sets both axes and ends the scan.
                    if ("auto".equals(text)) {
                        if (i == 0) {
                            width = values[i];
                        }
                        if (i == 1) {
                            height = values[i];
                        }
                    } else if ("contain".equals(text)) {
                        width = values[i];
                        height = values[i];
                        break;
                    } else if ("cover".equals(text)) {
                        width = values[i];
                        height = values[i];
                        break;
                    } else if (width == null) {
                       width = values[i];
                    } else {
                       height = values[i];
                    }
                } else if (width == null) {
                    // A length fills width, then height, and ends the scan.
                    width = values[i];
                } else {
                    if (height == null) {
                        height = values[i];
                    }
                    break;
                }
            }
            if (width != null) {
                retVal.put("background-size-x", width);
            }
            if (height != null) {
                retVal.put("background-size-y", height);
            }
            return retVal;
        } else {
            return value;
        }
    }
    
    /**
     * Maps the border width keywords to numbers: thin to 2, medium to 4 and thick to 6. Any other
     * value is returned unchanged.
     */
    public static CssValue normalizeBorderWidth(CssValue borderWidth) {
        final String s = borderWidth.toString();
        if ("thin".equalsIgnoreCase(s)) {
            // thin becomes 2.
            borderWidth = new NumberValue(2);
        }
        if ("medium".equalsIgnoreCase(s)) {
            // medium becomes 4.
            borderWidth = new NumberValue(4);
        }
        if ("thick".equalsIgnoreCase(s)) {
            // thick becomes 6.
            borderWidth = new NumberValue(6);
        }
        return borderWidth;
    }
    
    /**
     * Returns each token of a value list as trimmed text. A single value gives an array of one
     * element.
     */
    public static String[] splitValues(final CssValue v) {
        CssValue[] tokens;
        if (!(v instanceof CssFunction)) {
            tokens = new CssValue[] {
                            v};
        } else {
            // A list gives one string per token.
            tokens = ((CssFunction) v).values;
        }
        String[] strings = new String[tokens.length];
        for(int i = 0; i < tokens.length; i++) {
            strings[i] = (tokens[i].toString().trim());
        }
        return strings;
    }

    /**
     * Assigns list-style tokens by kind. The first "none" is the type and a second "none" is the
     * image. Keys come from names, in the order type, position, image.
     */
    private final static HashMap expandListStyle(String[] names, CssValue value) {
        CssValue position = null,
                 type     = null,
                 image    = null;
        HashMap retVal = new HashMap();
        CssValue[] values;
        if (!(value instanceof CssFunction)) {
           values = new CssValue[] {
                           value};
        } else {
           values = ((CssFunction) value).values;
        }
        if (values.length == 0) return retVal;

        for(int i = 0; i < values.length; i++) {
            String text = values[i].toString().toLowerCase();
            if (text.equals("inside") || text.equals("outside")) {
                position = values[i];
            } else if (text.equals("none")) {
                if (type == null) {
                    type = values[i];
                } else {
                    image = values[i];
                }
            } else if (values[i] instanceof UrlValue) {
                image = values[i];
            } else {
                // Any other token is the type.
                type = values[i];
            }
        }
        // Only the parts that were found are set.
        if (type != null) {
            retVal.put(names[0], type);
        }
        if (position != null) {
            retVal.put(names[1], position);
        }
        if (image != null) {
            retVal.put(names[2], image);
        }
        return retVal;

    }

    /**
     * Splits a border side shorthand into width, style and colour. The width defaults to PX_UNIT
     * (3px) if none is given, and "none" makes the width 0 unless a width was already set. Any
     * unrecognised token is taken as the width.
     */
    private final static HashMap expandBorderShorthand(String[] names, CssValue value) {
        // Defaults to 3px.
        CssValue width = PX_UNIT,
                 style = null,
                 color = null;
        HashMap retVal = new HashMap();
        CssValue[] values;
        if (!(value instanceof CssFunction)) {
                values = new CssValue[] {
                                value};
        } else {
            values = ((CssFunction) value).values;
        }
        // An empty list gives an empty map, without the 3px default.
        if (values.length == 0) return retVal;
        for(int i = 0; i < values.length; i++) {
            String text = values[i].toString().toLowerCase();
            // A colour is taken from hex, functions or names.
            if (values[i] instanceof HexColorValue || values[i] instanceof FunctionValue ||
                isNamedColor(text)) {
                color = values[i];
            } else if (text.equals("thin") || text.equals("medium") || text.equals("thick")) {
                // Keyword widths apply only if no width was set yet, so in "2px thin" the 2px is
                // kept.
                if (width == PX_UNIT) {
                    width = values[i];
                }
            } else {
                // A none style with no width given makes the width 0.
                if (text.equals("none")) {
                    if (width == PX_UNIT) {
                        width = new NumberValue(0);
                    }
                }
                // The first style keyword wins.
                if (text.equals("none") || text.equals("dotted") || text.equals("dashed") ||
                    text.equals("solid") || text.equals("double") || text.equals("groove") ||
                    text.equals("ridge") || text.equals("inset") || text.equals("outset")) {
                    if (style == null) {
                        style = values[i];
                    }
                } else {
                    // Any other token is taken as the width. This includes lengths and unknown
                    // words.
                    width = values[i];
                }
            }
        }
        // The width is always set when there are values.
        if (width != null) {
            retVal.put(names[0], width);
        }
        if (style != null) {
            retVal.put(names[1], style);
        }
        if (color != null) {
            retVal.put(names[2], color);
        }
        return retVal;
    }

    /**
     * Expands a one- to four-value box shorthand in top, right, bottom, left order. One value sets
     * all four sides. Two values give top=bottom=a and right=left=b. Three values give left=right.
     * An empty list gives an empty map.
     */
    private final static HashMap<String, CssValue> expandBoxSides(final String[] names, CssValue value) {
        final HashMap<String, CssValue> retVal = new HashMap<String, CssValue>();
        CssValue[] values;
        if (!(value instanceof CssFunction)) {
             values = new CssValue[] {value};
        } else {
             // A non-list value is treated as one value.
             values = ((CssFunction) value).values;
        }
        if (values.length == 0) return retVal;

        // A keyword that contains ':' makes the whole expansion return an empty map, so no side is
        // set from it.
        for(int i = 0; i < values.length; i++) {
            if (values[i] instanceof CssKeyword) {
                String key = values[i].toString();
                if (key.contains(":")) return retVal;
            }
        }

        for(int i = 0; i < names.length; i++) {
            // Values are taken in side order.
            if (i < values.length) {
                retVal.put(names[i], values[i]);
            } else {
                // This branch runs only when one value was given, so i is 1 here. The single value
                // is copied to right, bottom and left.
                if (i < 2) {
                    retVal.put(names[1], values[0]);
                    retVal.put(names[2], values[0]);
                    retVal.put(names[3], values[0]);
                } else {
                    // With two values (i == 2), bottom copies top. With three values (i == 3),
                    // only left is filled, taking the right value.
                    if (i < 3) {
                        retVal.put(names[2], values[0]);
                    }
                    // With two values, left copies right.
                    retVal.put(names[3], values[1]);
                }
                break;
            }
        }
        // The sides are returned in order.
        return retVal;
    }

    /**
     * Expands flex. A single number n gives n 1 auto, "auto" gives 1 1 auto, "none" gives 0 0
     * auto, and any other single value is the basis with 0 1. With two values, the number is the
     * grow value. Counts above three set nothing.
     */
    private final static HashMap<String, CssValue> expandFlex(CssValue value) {
        final HashMap<String, CssValue> retVal = new HashMap<String, CssValue>();
        CssValue[] values;
        if (!(value instanceof CssFunction)) {
             values = new CssValue[]{ value };
        } else {
             values = ((CssFunction) value).values;
        }
        // An empty list gives an empty map.
        if (values.length == 0) return retVal;
        switch(values.length) {
            // Three values are grow, shrink and basis.
            case 3:
              retVal.put("flex-grow",   values[0]);
              retVal.put("flex-shrink", values[1]);
              retVal.put("flex-basis",  values[2]);
            break;
            // Two values.
            case 2:
              // Two numbers are grow and shrink, and the basis is auto.
              if (values[0] instanceof NumberValue && values[1] instanceof NumberValue) {
                  retVal.put("flex-grow",   values[0]);
                  retVal.put("flex-shrink", values[1]);
                  retVal.put("flex-basis",  CssKeyword.getOrCreate("auto"));
              } else if (values[0] instanceof NumberValue) {
                  retVal.put("flex-grow",   values[0]);
                  retVal.put("flex-shrink", new NumberValue(1));
                  retVal.put("flex-basis",  values[1]);
              } else { // first is a flex-basis
                  retVal.put("flex-grow",   values[1]);
                  retVal.put("flex-shrink", new NumberValue(1));
                  retVal.put("flex-basis",  values[0]);
              }
            break;
            // One value.
            case 1:
              // A single number gives grow.
              if (values[0] instanceof NumberValue) {
                  retVal.put("flex-grow",   values[0]);
                  retVal.put("flex-shrink", new NumberValue(1));
                  retVal.put("flex-basis",  CssKeyword.getOrCreate("auto"));
              } else {
                  // auto gives 1 1 auto.
                  if (values[0] == CssKeyword.auto) {
                      retVal.put("flex-grow",   new NumberValue(1));
                      retVal.put("flex-shrink", new NumberValue(1));
                      retVal.put("flex-basis",  CssKeyword.getOrCreate("auto"));
                  } else if (values[0] == CssKeyword.none) {
                      retVal.put("flex-grow",   new NumberValue(0));
                      retVal.put("flex-shrink", new NumberValue(0));
                      retVal.put("flex-basis",  CssKeyword.getOrCreate("auto"));
                  } else {
                      // Any other single value is the basis.
                      retVal.put("flex-grow",   new NumberValue(0));
                      retVal.put("flex-shrink", new NumberValue(1));
                      retVal.put("flex-basis",  values[0]);
                  }
              }
            break;
            default:
            // Other counts give an empty map.
            break;
        }
        return retVal;
    }

    /**
     * Case-insensitive lookup among the named colours, including "transparent" and the window and
     * windowtext names.
     */
    public static boolean isNamedColor(final String c) {
        // Null is never a colour.
        if (c == null) return false;
        final String colorName = c.toLowerCase();
        // Linear scan over about 150 names.
        for(int i = 0; i < colorNames.length; i++) {
          if (colorNames[i].equals(colorName)) {
              return true;
          }
        }
        return false;
    }

    /**
     * Formats a byte count for display with at most two fractional digits and a comma as the
     * decimal mark. The unit switches only when the size is strictly greater than the unit, so
     * 1024 gives "1024 bytes" and 1536 gives "1,51 KB".
     */
    public final static String formatByteSize(final long fileSize) {
        String number = "",
               postfix = "";
        long whole;
        // GB is 1024 MB.
        final long MB = 0x100000,
                   KB = 0x400,
                   GB = MB * KB;
        // The unit test is strictly greater, so exactly 1 MB is shown in KB.
        if (fileSize > GB) {
            whole   = fileSize / GB;
            // Dividing by GB/100 gives hundredths of a gigabyte, which are then cut to two digits.
            number  = Long.toString((fileSize%GB)/(GB/100));
            postfix = " GB";
        } else if (fileSize > MB) {
            whole   = fileSize / MB;
            // Dividing the remainder by 104 gives roughly hundredths of a megabyte. For example,
            // 1.5 MB leaves a remainder of 524288, and 524288 / 104 = 5041, which is cut to "50"
            // and printed as "1,5 MB".
            number  = Long.toString((fileSize%MB)/104);
            postfix = " MB";
        } else if (fileSize > KB) {
            whole   = fileSize / KB;
            // Remainder / 10 gives about hundredths of a KB, cut to two digits.
            number  = Long.toString((fileSize%KB)/10);
            postfix = " KB";
        } else {
            // Sizes up to and including 1024 are shown as a byte count.
            if (fileSize == 1) {
                return "1 byte";
            } else {
                return Long.toString(fileSize) + " bytes";
            }
        }
        // Keeps at most two fractional digits. A trailing zero is dropped, so "50" becomes ",5",
        // and a zero remainder adds no fraction at all.
        if (number.length() > 2) number = number.substring(0, 2);
        // A zero remainder gives a whole number, for example "2 KB".
        if ("0".equals(number)) {
            number = "";
        } else if (number.endsWith("0")) {
            // Keeps only the first digit.
            number = "," + number.substring(0, 1);
        } else {
            // Two digits kept, for example ",51".
            number = "," + number;
        }
        // For example, 1536 gives "1,51 KB".
        return Long.toString(whole) + number + postfix;
    }

    /**
     * These are errors from the inline parser only. They stay queued until clearErrors is called.
     */
    public Iterator getStyleWarnings() {
        return inlineParser.getErrorIterator();
    }

    /**
     * Backslash-escapes the characters that would end or split a CSS string or declaration.
     */
    public static String escapeCssString(final String s) {
        StringBuilder sb = new StringBuilder();
        // Works character by character.
        final int len = s.length();
        for(int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Quotes, braces, separators and '!' are escaped.
            if (c == '!'||c=='"'||c=='\''||c==','||c==':'||c==';'||c=='\\'||c=='{' ||c=='}') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escapes a leading '-' and every ':' and '.', so the text reads as a single identifier. For
     * example, "-a.b" becomes "\-a\.b".
     */
    public static String escapeIdent(final String s) {
        StringBuilder sb = new StringBuilder();
        // Works character by character.
        final int len = s.length();
        for(int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Only a leading '-' is escaped.
            if ((c=='-' && i == 0) || c==':'||c=='.') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static void warmUp() {}

    /**
     * Static form of the length rules in toCssValue. A bare number counts as px, and anything that
     * is not a number returns Length.UNDEFINED. Unlike toCssValue, it also accepts angle units, which
     * are kept as Fixed values.
     */
    public static Length toLength(CssValue v, float fontScale, boolean exactUnits) {
        String unit = null;
        // Non-numbers give UNDEFINED.
        if (!(v instanceof CssNumber) && !(v instanceof NumberValue)) {
            return Length.UNDEFINED;
        }
        // Same scale rule as toCssValue. A positive fontScale gives its inverse.
        double value, factor = DEFAULT_SCALE;
        if (fontScale > 0) {
            factor = 1.0f / fontScale;
        }
        // A bare number has no unit.
        if (v instanceof NumberValue) {
            value = ((NumberValue) v).getValue().doubleValue();
        } else {
            // The unit comes from CssNumber.
            value = ((CssNumber) v).getValue();
            unit = ((CssNumber) v).getUnit();
        }
        // A bare number or px gives a fixed length.
        if (unit == null || "px".equals(unit)) {
            return Length.of(Length.LengthType.Fixed, value);
        } else if ("em".equals(unit)) {
            // em.
            return Length.of(Length.LengthType.Relative, value);
        } else if ("rem".equals(unit)) {
            // rem.
            return Length.of(Length.LengthType.RootRelative, value);
        } else if ("ex".equals(unit)) {
            // ex is half an em.
            return Length.of(Length.LengthType.Relative, value / 2.0);
        } else if ("%".equals(unit)) {
            // A percentage is stored as a fraction.
            return Length.of(Length.LengthType.Percent, value / 100.0);
        } else if ("cm".equals(unit)) {
            // Exact units keep the original unit for later conversion.
            return exactUnits ? Length.of(Length.LengthType.Fixed, value, Length.Unit.CM) :
                                Length.of(Length.LengthType.Fixed, value * 10.0 * POINTS_PER_MM * factor);
        } else if ("mm".equals(unit)) {
            // mm: 10mm ≈ 38.27 by default.
            return exactUnits ? Length.of(Length.LengthType.Fixed, value, Length.Unit.MM) :
                                Length.of(Length.LengthType.Fixed, value * POINTS_PER_MM * factor);
        } else if ("in".equals(unit)) {
            // in: 1in is 97.2 by default.
            return exactUnits ? Length.of(Length.LengthType.Fixed, value, Length.Unit.IN) :
                                Length.of(Length.LengthType.Fixed, value * POINTS_PER_INCH * factor);
        } else if ("pt".equals(unit)) {
            // pt: 12pt is 16.2 by default.
            return exactUnits ? Length.of(Length.LengthType.Fixed, value, Length.Unit.PT) :
                                Length.of(Length.LengthType.Fixed, value * factor);
        } else if ("pa".equals(unit) || "pc".equals(unit)) {
            // pc: 1pc is 12pt, 16.2 by default.
            return exactUnits ? Length.of(Length.LengthType.Fixed, value, Length.Unit.PA) :
                                Length.of(Length.LengthType.Fixed, value * 12.0 * factor);
        } else if ("deg".equals(unit)) {
            return Length.of(Length.LengthType.Fixed, value);
        } else if ("rad".equals(unit)) {
            // Radians and gradians become turn fractions, while deg stays in degrees. The angle
            // units therefore do not share one scale.
            return Length.of(Length.LengthType.Fixed, (value % 6.283185) / 6.283185);
        } else if ("grad".equals(unit)) {
            // Gradians as a fraction.
            return Length.of(Length.LengthType.Fixed, (value % 400.0) / 400.0);
        } else if ("turn".equals(unit)) {
            // A turn becomes degrees reduced into [0,360), so 1.25turn gives 90.
            return Length.of(Length.LengthType.Fixed, ((value * 360.0) % 360.0));
        } else if ("fr".equals(unit)) {
            // Fraction length.
            return Length.of(Length.LengthType.Fraction, value);
        } else {
            return Length.UNDEFINED;
        }
    }
    
}
