package com.melvatro.html.doc.css;

import com.melvatro.Dimensions;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.css.FunctionTerm;
import com.melvatro.css.PageRule;
import com.melvatro.css.FontFaceRule;
import com.melvatro.css.ImportantTerm;
import com.melvatro.css.CssName;
import com.melvatro.css.StyleRules;
import com.melvatro.css.TermList;
import com.melvatro.css.UrlTerm;
import com.melvatro.css.DimensionTerm;
import com.melvatro.css.RawTerm;
import com.melvatro.css.MediaRule;
import com.melvatro.css.ParseException2;
import com.melvatro.css.Style;
import com.melvatro.css.PlainNumberTerm;
import com.melvatro.css.ParseError;
import com.melvatro.css.util.AttributesDataSource;
import com.melvatro.css.util.StylesableDataSource;
import com.melvatro.css.CssParser;
import com.melvatro.css.StringTerm;
import com.melvatro.css.StylesheetHandler;
import com.melvatro.css.Term;
import com.melvatro.css.ColorTerm;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.CalcLength;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.html.parser.Tag;
import com.melvatro.util.BoundedMap;
import com.melvatro.util.CharMapping;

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

public class StyleSheetParser extends CssParserBase {

    public static final double INCH_TO_MM = 25.4;
    public static final double POINTS_PER_MM = 2.835;
    public static final double POINTS_PER_INCH = 72.0;
    public static final double DEFAULT_ZOOM = 1.35;

    /**
     * 2 * 1.35 * 6 = 16.2.
     */
    public static final double DEFAULT_LINE_HEIGHT = 2.0 * DEFAULT_ZOOM * 6.0;

    public static final int CACHE_SIZE = 10000;

    private static final Term DEFAULT_BORDER_WIDTH = new DimensionTerm(3.0, "px");

    private static Map valueCache = Collections.synchronizedMap(new BoundedMap(CACHE_SIZE));

    private CssParser builtInParser;
    private CssParser stylesheetParser;

    public StyleRules defaultRules;

    public StyleRules rules;

    private FontCache fontCache;

    private double scaleFactor = -1.0;

    private HashSet visitedUrls;
    private boolean importDisabled;

    private boolean defaultsLoaded;
    private boolean noDefaultStyles;

    private boolean screenMedia;

    private boolean printMedia;

    private URL baseUrl;

    private boolean printUnits;

    public static Map<String, Integer> namedColors = Collections.synchronizedMap(new HashMap<String, Integer>());
    public static Map<Integer, Length> fontSizeLevels = Collections.synchronizedMap(new HashMap<Integer, Length>());
    public static Map<String, Length> fontSizeKeywords = Collections.synchronizedMap(new HashMap<String, Length>());
    private static String[] colorNames;
    static {
        if (namedColors.isEmpty()) {
            namedColors.put("aliceblue", new Integer(0xF0F8FF));
            namedColors.put("antiquewhite", new Integer(0xFAEBD7));
            namedColors.put("aqua", new Integer(0x00FFFF));
            namedColors.put("aquamarine", new Integer(0x7FFFD4));
            namedColors.put("azure", new Integer(0xF0FFFF));
            namedColors.put("beige", new Integer(0xF5F5DC));
            namedColors.put("bisque", new Integer(0xFFE4C4));
            namedColors.put("black", new Integer(0x000000));
            namedColors.put("blanchedalmond", new Integer(0xFFEBCD));
            namedColors.put("blue", new Integer(0x0000FF));
            namedColors.put("blueviolet", new Integer(0x8A2BE2));
            namedColors.put("brown", new Integer(0xA52A2A));
            namedColors.put("burlywood", new Integer(0xDEB887));
            namedColors.put("cadetblue", new Integer(0x5F9EA0));
            namedColors.put("chartreuse", new Integer(0x7FFF00));
            namedColors.put("chocolate", new Integer(0xD2691E));
            namedColors.put("coral", new Integer(0xFF7F50));
            namedColors.put("cornflowerblue", new Integer(0x6495ED));
            namedColors.put("cornsilk", new Integer(0xFFF8DC));
            namedColors.put("crimson", new Integer(0xDC143C));
            namedColors.put("cyan", new Integer(0x00FFFF));
            namedColors.put("darkblue", new Integer(0x00008B));
            namedColors.put("darkcyan", new Integer(0x008B8B));
            namedColors.put("darkgoldenrod", new Integer(0xB8860B));
            namedColors.put("darkgray", new Integer(0xA9A9A9));
            namedColors.put("darkgrey", new Integer(0xA9A9A9));
            namedColors.put("darkgreen", new Integer(0x006400));
            namedColors.put("darkkhaki", new Integer(0xBDB76B));
            namedColors.put("darkmagenta", new Integer(0x8B008B));
            namedColors.put("darkolivegreen", new Integer(0x556B2F));
            namedColors.put("darkorange", new Integer(0xFF8C00));
            namedColors.put("darkorchid", new Integer(0x9932CC));
            namedColors.put("darkred", new Integer(0x8B0000));
            namedColors.put("darksalmon", new Integer(0xE9967A));
            namedColors.put("darkseagreen", new Integer(0x8FBC8F));
            namedColors.put("darkslateblue", new Integer(0x483D8B));
            namedColors.put("darkslategray", new Integer(0x2F4F4F));
            namedColors.put("darkslategrey", new Integer(0x2F4F4F));
            namedColors.put("darkturquoise", new Integer(0x00CED1));
            namedColors.put("darkviolet", new Integer(0x9400D3));
            namedColors.put("deeppink", new Integer(0xFF1493));
            namedColors.put("deepskyblue", new Integer(0x00BFFF));
            namedColors.put("dimgray", new Integer(0x696969));
            namedColors.put("dimgrey", new Integer(0x696969));
            namedColors.put("dodgerblue", new Integer(0x1E90FF));
            namedColors.put("firebrick", new Integer(0xB22222));
            namedColors.put("floralwhite", new Integer(0xFFFAF0));
            namedColors.put("forestgreen", new Integer(0x228B22));
            namedColors.put("fuchsia", new Integer(0xFF00FF));
            namedColors.put("gainsboro", new Integer(0xDCDCDC));
            namedColors.put("ghostwhite", new Integer(0xF8F8FF));
            namedColors.put("gold", new Integer(0xFFD700));
            namedColors.put("goldenrod", new Integer(0xDAA520));
            namedColors.put("gray", new Integer(0x808080));
            namedColors.put("grey", new Integer(0x808080));
            namedColors.put("green", new Integer(0x008000));
            namedColors.put("greenyellow", new Integer(0xADFF2F));
            namedColors.put("honeydew", new Integer(0xF0FFF0));
            namedColors.put("hotpink", new Integer(0xFF69B4));
            namedColors.put("indianred", new Integer(0xCD5C5C));
            namedColors.put("indigo", new Integer(0x4B0082));
            namedColors.put("ivory", new Integer(0xFFFFF0));
            namedColors.put("khaki", new Integer(0xF0E68C));
            namedColors.put("lavender", new Integer(0xE6E6FA));
            namedColors.put("lavenderblush", new Integer(0xFFF0F5));
            namedColors.put("lawngreen", new Integer(0x7CFC00));
            namedColors.put("lemonchiffon", new Integer(0xFFFACD));
            namedColors.put("lightblue", new Integer(0xADD8E6));
            namedColors.put("lightcoral", new Integer(0xF08080));
            namedColors.put("lightcyan", new Integer(0xE0FFFF));
            namedColors.put("lightgoldenrodyellow", new Integer(0xFAFAD2));
            namedColors.put("lightgray", new Integer(0xD3D3D3));
            namedColors.put("lightgrey", new Integer(0xD3D3D3));
            namedColors.put("lightgreen", new Integer(0x90EE90));
            namedColors.put("lightpink", new Integer(0xFFB6C1));
            namedColors.put("lightsalmon", new Integer(0xFFA07A));
            namedColors.put("lightseagreen", new Integer(0x20B2AA));
            namedColors.put("lightskyblue", new Integer(0x87CEFA));
            namedColors.put("lightslategray", new Integer(0x778899));
            namedColors.put("lightslategrey", new Integer(0x778899));
            namedColors.put("lightsteelblue", new Integer(0xB0C4DE));
            namedColors.put("lightyellow", new Integer(0xFFFFE0));
            namedColors.put("lime", new Integer(0x00FF00));
            namedColors.put("limegreen", new Integer(0x32CD32));
            namedColors.put("linen", new Integer(0xFAF0E6));
            namedColors.put("magenta", new Integer(0xFF00FF));
            namedColors.put("maroon", new Integer(0x800000));
            namedColors.put("mediumaquamarine", new Integer(0x66CDAA));
            namedColors.put("mediumblue", new Integer(0x0000CD));
            namedColors.put("mediumorchid", new Integer(0xBA55D3));
            namedColors.put("mediumpurple", new Integer(0x9370D8));
            namedColors.put("mediumseagreen", new Integer(0x3CB371));
            namedColors.put("mediumslateblue", new Integer(0x7B68EE));
            namedColors.put("mediumspringgreen", new Integer(0x00FA9A));
            namedColors.put("mediumturquoise", new Integer(0x48D1CC));
            namedColors.put("mediumvioletred", new Integer(0xC71585));
            namedColors.put("midnightblue", new Integer(0x191970));
            namedColors.put("mintcream", new Integer(0xF5FFFA));
            namedColors.put("mistyrose", new Integer(0xFFE4E1));
            namedColors.put("moccasin", new Integer(0xFFE4B5));
            namedColors.put("navajowhite", new Integer(0xFFDEAD));
            namedColors.put("navy", new Integer(0x000080));
            namedColors.put("oldlace", new Integer(0xFDF5E6));
            namedColors.put("olive", new Integer(0x808000));
            namedColors.put("olivedrab", new Integer(0x6B8E23));
            namedColors.put("orange", new Integer(0xFFA500));
            namedColors.put("orangered", new Integer(0xFF4500));
            namedColors.put("orchid", new Integer(0xDA70D6));
            namedColors.put("palegoldenrod", new Integer(0xEEE8AA));
            namedColors.put("palegreen", new Integer(0x98FB98));
            namedColors.put("paleturquoise", new Integer(0xAFEEEE));
            namedColors.put("palevioletred", new Integer(0xD87093));
            namedColors.put("papayawhip", new Integer(0xFFEFD5));
            namedColors.put("peachpuff", new Integer(0xFFDAB9));
            namedColors.put("peru", new Integer(0xCD853F));
            namedColors.put("pink", new Integer(0xFFC0CB));
            namedColors.put("plum", new Integer(0xDDA0DD));
            namedColors.put("powderblue", new Integer(0xB0E0E6));
            namedColors.put("purple", new Integer(0x800080));
            namedColors.put("red", new Integer(0xFF0000));
            namedColors.put("rosybrown", new Integer(0xBC8F8F));
            namedColors.put("royalblue", new Integer(0x4169E1));
            namedColors.put("saddlebrown", new Integer(0x8B4513));
            namedColors.put("salmon", new Integer(0xFA8072));
            namedColors.put("sandybrown", new Integer(0xF4A460));
            namedColors.put("seagreen", new Integer(0x2E8B57));
            namedColors.put("seashell", new Integer(0xFFF5EE));
            namedColors.put("sienna", new Integer(0xA0522D));
            namedColors.put("silver", new Integer(0xC0C0C0));
            namedColors.put("skyblue", new Integer(0x87CEEB));
            namedColors.put("slateblue", new Integer(0x6A5ACD));
            namedColors.put("slategray", new Integer(0x708090));
            namedColors.put("slategrey", new Integer(0x708090));
            namedColors.put("snow", new Integer(0xFFFAFA));
            namedColors.put("springgreen", new Integer(0x00FF7F));
            namedColors.put("steelblue", new Integer(0x4682B4));
            namedColors.put("tan", new Integer(0xD2B48C));
            namedColors.put("teal", new Integer(0x008080));
            namedColors.put("thistle", new Integer(0xD8BFD8));
            namedColors.put("tomato", new Integer(0xFF6347));
            namedColors.put("turquoise", new Integer(0x40E0D0));
            namedColors.put("violet", new Integer(0xEE82EE));
            namedColors.put("wheat", new Integer(0xF5DEB3));
            namedColors.put("white", new Integer(0xFFFFFF));
            namedColors.put("windowtext", new Integer(0x000000));
            namedColors.put("window", new Integer(0xFFFFFF));
            namedColors.put("whitesmoke", new Integer(0xF5F5F5));
            namedColors.put("yellow", new Integer(0xFFFF00));
            namedColors.put("yellowgreen", new Integer(0x9ACD32));
            namedColors.put("transparent", null);

            colorNames = new String[namedColors.size()];
            int i = 0;
            for (String k : namedColors.keySet()) {
                colorNames[i++] = k;
            }
        }

        if (fontSizeLevels.isEmpty()) {
            // Levels 1..7 of the HTML FONT size attribute, in pixels.
            fontSizeLevels.put(new Integer(1), Length.ofFloat(Length.Type.Fixed, 10.0f));
            fontSizeLevels.put(new Integer(2), Length.ofFloat(Length.Type.Fixed, 13.0f));
            fontSizeLevels.put(new Integer(3), Length.ofFloat(Length.Type.Fixed, 16.0f));
            fontSizeLevels.put(new Integer(4), Length.ofFloat(Length.Type.Fixed, 18.0f));
            fontSizeLevels.put(new Integer(5), Length.ofFloat(Length.Type.Fixed, 24.0f));
            fontSizeLevels.put(new Integer(6), Length.ofFloat(Length.Type.Fixed, 32.0f));
            fontSizeLevels.put(new Integer(7), Length.ofFloat(Length.Type.Fixed, 48.0f));
        }

        if (fontSizeKeywords.isEmpty()) {
            fontSizeKeywords.put("xx-small", Length.ofFloat(Length.Type.Fixed, 10.0f));
            fontSizeKeywords.put("x-small", Length.ofFloat(Length.Type.Fixed, 13.0f));
            fontSizeKeywords.put("small", Length.ofFloat(Length.Type.Fixed, 16.0f));
            fontSizeKeywords.put("medium", Length.ofFloat(Length.Type.Fixed, 18.0f));
            fontSizeKeywords.put("large", Length.ofFloat(Length.Type.Fixed, 24.0f));
            fontSizeKeywords.put("x-large", Length.ofFloat(Length.Type.Fixed, 32.0f));
            fontSizeKeywords.put("xx-large", Length.ofFloat(Length.Type.Fixed, 48.0f));
            // larger and smaller are Relative factors applied to the parent size.
            fontSizeKeywords.put("larger", Length.ofDouble(Length.Type.Relative, 1.17));
            fontSizeKeywords.put("smaller", Length.ofDouble(Length.Type.Relative, 0.83));

            fontSizeKeywords.put("-2", Length.ofDouble(Length.Type.Relative, 0.65));
            fontSizeKeywords.put("-1", Length.ofDouble(Length.Type.Relative, 0.83));
            fontSizeKeywords.put("+1", Length.ofDouble(Length.Type.Relative, 1.17));
            fontSizeKeywords.put("+2", Length.ofDouble(Length.Type.Relative, 1.5));
            fontSizeKeywords.put("+3", Length.ofFloat(Length.Type.Relative, 2.0f));
            fontSizeKeywords.put("+4", Length.ofFloat(Length.Type.Relative, 3.0f));
        }
    }

    public StyleSheetParser(final FontCache fontCache, final short flags, final double scale,
            boolean screenMedia, boolean printMedia, boolean noDefaultStyles, boolean printUnits) {
        this.scaleFactor = scale;
        this.flags = flags;
        this.fontCache = fontCache;
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
        this.noDefaultStyles = noDefaultStyles;
        this.printUnits = printUnits;

        if (fontCache != null && fontCache.converter.properties != null) {
            String val = "enable";
            val = fontCache.converter.properties.getProperty("melvatro.css.import.directive", val);
            if ("disable".equals(val)) {
                importDisabled = true;
            }
        }

        try {
            IdentRule b = new IdentRule(this);
            // The built-in parser is created with both screen and print enabled, so all media
            // blocks in the defaults apply. Author sheets respect the configured media.
            this.builtInParser = new CssParser(true, true, (flags & 0x800) > 0 );
            this.builtInParser.setValueFilter(b);

            this.stylesheetParser = new CssParser(screenMedia, printMedia, (flags & 0x800) > 0);
            this.stylesheetParser.setValueFilter(b);

            defaultRules = new StyleRules();
            rules = new StyleRules();

            // defaultsLoaded is a per-instance field that starts false, so every new parser
            // re-reads and re-parses default.css.
            if (!noDefaultStyles && !defaultsLoaded) {

                // Assumes default.css is on the classpath next to this class. A missing resource
                // gives null, and the NPE is caught and logged below.
                InputStream in = getClass().getResourceAsStream("default.css");

                ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                int red = -1;
                byte[] buf = new byte[1024];
                while ((red = in.read(buf)) != -1) {
                    serialized.write(buf, 0, red);
                }
                in.close();
                String ss = new String(serialized.toByteArray());

                this.parseBuiltInStylesheet(ss);

                if (this.flags > 0) {
                    Iterator errors = this.builtInParser.getErrorIterator();
                    if (errors != null && errors.hasNext()) {
                        this.log(8, "built-in default CSS parsing errors");
                        while (errors.hasNext()) {
                            this.log(8, ((ParseError) errors.next()).format(ss));
                        }
                    }
                }

                defaultsLoaded = true;
            }

        } catch (Exception cpe) {
            this.log(8, cpe.getMessage());
            cpe.printStackTrace();
        }
    }

    public boolean parseBuiltInStylesheet(String s) throws IOException, ParseException2 {
        this.fontCache.converter.testTermination();

        long before = System.currentTimeMillis();
        StylesheetHandler sth = builtInParser.parseStylesheet(new StringReader(s));

        if (sth == null) {
            return false;
        }

        defaultRules.addRules(sth, null);

        if (flags > 0) {
            this.log(32, "default built-in stylesheet parsed ["
                    + (System.currentTimeMillis() - before) + "ms]");
        }

        return true;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    public boolean parseStylesheet(String s, URL url, String contentType)
            throws IOException, ParseException2 {
        return parseStylesheetForRegions(s, url, null, contentType);
    }

    @SuppressWarnings("unchecked")
    public boolean parseStylesheetForRegions(String s, URL url, Set regionNames, String contentType)
            throws IOException, ParseException2 {
        this.fontCache.converter.testTermination();
        long before = System.currentTimeMillis();

        // Loop detection applies only to stylesheets given without a content type, which includes
        // recursive @import calls. A URL already seen in this parser's lifetime is refused, so
        // re-parsing the same URL later is also refused.
        if (contentType == null) {
            if (visitedUrls == null) {
                visitedUrls = new HashSet();
            }

            if (url != null) {
                if (visitedUrls.contains(url)) {
                    this.log(16, "looping inclusions found: " + url.toString());
                    return false;
                } else {
                    visitedUrls.add(url);
                }
            }
        }

        stylesheetParser.setBaseUrl(url);
        StylesheetHandler sth = stylesheetParser.parseStylesheet(new StringReader(s));

        if (sth == null) {
            return false;
        }

        Iterator i = sth.ruleIterator();
        // While imports are disabled, the loop does not run, so @import rules stay in the handler
        // and are passed on to rules.addRules.
        while (!importDisabled && i.hasNext()) {
            Object o = i.next();
            if (o instanceof MediaRule) {
                MediaRule medrule = (MediaRule) o;
                this.log(256, "@IMPORT " + medrule.url + " " + medrule.media);
                // An @import with no media is dropped without loading. Imports whose URL the
                // converter's ignoreCSS rejects are left in place.
                if (medrule.media == null) {
                    i.remove();
                } else if (!fontCache.converter.ignoreCSS(medrule.url, flags)) {
                    this.log(32, "@import stylesheet from " + medrule.url);
                    URL obu = this.baseUrl;
                    try {
                        URL nu = null;
                        String sss = null;
                        try {
                            // The import URL is resolved against the importing sheet's URL, or
                            // the converter's base location when it has none. If that fails, the
                            // raw text is fetched instead, nu stays null, and the nested sheet is
                            // then parsed with a null URL.
                            nu = new URL(url != null ? url : new URL(fontCache.converter.baseLocation), medrule.url);
                            this.setBaseUrl(nu);
                            sss = nu.toString();
                        } catch (Exception mue) {
                            sss = medrule.url;
                        }
                        byte[] b = fontCache.converter.getBytes(sss, false);
                        if (b == null || b.length == 0) {
                            this.log(8, "can not read " + medrule.url);
                            i.remove();
                        } else {
                            // The nested parse happens before this rule is removed, so nested
                            // rules land in rules first and the importing sheet's own rules are
                            // added after them.
                            this.parseStylesheet(new String(b), nu, null);
                            i.remove();
                        }
                    } catch (Throwable t) {
                        if (flags > 0) {
                            this.log(32, "stylesheet '" + medrule.url + "' parsing failed ["
                                    + (System.currentTimeMillis() - before) + "ms]");
                            this.log(32, t.getMessage());
                        }
                    } finally {
                        this.setBaseUrl(obu);
                    }
                }
            }
        }

        rules.addRules(sth, regionNames);

        // url is dereferenced here whenever flags > 0, so callers that log must pass a non-null
        // url.
        if (flags > 0 && url.toString().indexOf("addStyle[") < 0) {
            if (".".equals(url.getPath())) {
                this.log(32, "default built-in stylesheet parsed ["
                    + (System.currentTimeMillis() - before) + "ms]");
            } else {
                this.log(32, "stylesheet '" + url + (contentType == null ? "" : contentType) + "' parsed ["
                    + (System.currentTimeMillis() - before) + "ms]");
            }
        }

        Iterator i2 = sth.ruleIterator();
        while (i2.hasNext()) {
            Object o = i2.next();
            if (o instanceof PageRule) {
                PageRule pr = (PageRule)o;
                String side = null;

                // Page-selector names are translated into the converter's side keys: first becomes
                // "1", left becomes "even", and right becomes "odd".
                if ("first".equals(pr.pseudoClass)) {
                    side = "1";
                } else if ("left".equals(pr.pseudoClass)) {
                    side = "even";
                } else if ("right".equals(pr.pseudoClass)) {
                    side = "odd";
                } else if ("blank".equals(pr.pseudoClass)) {
                    side = "blank";
                }

                PageSize ps = null;
                PageMargins pm = null;
                Iterator pri = pr.propertyNames();
                while(pri.hasNext()) {
                    String attr = (String)pri.next();
                    Object val = pr.getValue(attr);
                    if ("size".equals(attr)) {
                        Term[] terms = null;

                        if (val instanceof TermList) {
                            terms = ((TermList)val).terms;
                        } else {
                            terms = new Term[] {(Term)val};
                        }

                        Class ssc = PageSize.class;
                        try {
                            // A named size such as "a4" or "letter-half" is looked up as a public
                            // static field of PageSize by upper-casing it and replacing '-' with
                            // '_'. An unknown name throws, and the catch then reads the terms as
                            // explicit dimensions.
                            Field f = ssc.getField(terms[0].toString().toUpperCase().replace('-', '_'));
                            if (f != null) {
                                ps = (PageSize)f.get(this);
                                if (terms.length > 1 && terms[1].toString().equals("landscape")) {
                                    ps = ps.rotate();
                                }
                            }
                        } catch (Exception ex) {
                            float wf = 0.0f;
                            float hf = 0.0f;
                            if (terms[0] instanceof DimensionTerm) {
                                Object x = convertValue("width", terms[0]);
                                if (x instanceof Length) {
                                    // resolve(1.0f, null) turns the length into an absolute value.
                                    // A single dimension gives a square page, and a second
                                    // dimension overrides the height.
                                    wf = ((Length)x).resolve(1.0f, null);
                                    hf = wf;
                                }
                            }

                            if (terms.length > 1 && terms[1] instanceof DimensionTerm) {
                                Object x = convertValue("height", terms[1]);
                                if (x instanceof Length) {
                                    hf = ((Length)x).resolve(1.0f, null);
                                }
                            }
                            if (wf > 0.0f && hf > 0.0f) {
                                ps = new PageSize(wf, hf, Dimensions.Units.PX);
                            }
                        }

                    } else if ("margin-left".equals(attr)) {
                        // A margin that is not a Length, for example "auto", is recorded as 0.
                        float ml = val instanceof Length ? ((Length)val).resolve(1.0f, null) : 0.0f;
                        if (pm == null) {
                            pm = new PageMargins(ml, 0.0f, 0.0f, 0.0f);
                        } else {
                            pm.left = ml;
                        }
                    } else if ("margin-right".equals(attr)) {
                        float mr = val instanceof Length ? ((Length)val).resolve(1.0f, null) : 0.0f;
                        if (pm == null) {
                            pm = new PageMargins(0.0f, 0.0f, mr, 0.0f);
                        } else {
                            pm.right = mr;
                        }
                    } else if ("margin-top".equals(attr)) {
                        float mt = val instanceof Length ? ((Length)val).resolve(1.0f, null) : 0.0f;
                        if (pm == null) {
                            pm = new PageMargins(0.0f, mt, 0.0f, 0.0f);
                        } else {
                            pm.top = mt;
                        }
                    } else if ("margin-bottom".equals(attr)) {
                        float mb = val instanceof Length ? ((Length)val).resolve(1.0f, null) : 0.0f;
                        if (pm == null) {
                            pm = new PageMargins(0.0f, 0.0f, 0.0f, mb);
                        } else {
                            pm.bottom = mb;
                        }
                    }

                }
                if (ps != null) {
                    this.fontCache.converter.addPageFormatFromCSS(ps, side);
                }
                if (pm != null) {
                    this.fontCache.converter.addPageMarginsFromCSS(pm, side);
                }
            } else if (o instanceof FontFaceRule) {
                FontFaceRule ffr = (FontFaceRule)o;
                String fontFamily = null;
                String src = null;
                boolean bold = false;
                boolean italic = false;
                String sysFontName = null;
                String charRange = null;
                String[] srcList = null;
                Iterator ffri = ffr.propertyNames();
                while (ffri.hasNext()) {
                    String key = (String)ffri.next();
                    Object val = ffr.getValue(key);
                    if ("font-family".equals(key)) {
                        fontFamily = val.toString();
                    } else if ("font-weight".equals(key)){
                        if ("bold".equals(val) || "bolder".equals(val)) {
                            bold = true;
                        } else if (val != null) {
                            Integer weight = null;
                            try {
                                weight = Integer.parseInt(val.toString());
                                // Numeric weights count as bold only when they are multiples of
                                // 100 above 500, so 600 is bold but 550 is not.
                                if (weight % 100 == 0 && weight > 500) {
                                    bold = true;
                                }
                            } catch (NumberFormatException fue) {
                            }
                        }
                    } else if ("font-style".equals(key)) {
                        if ("italic".equals(val) || "oblique".equals(val)) {
                            italic = true;
                        }
                    } else if ("embed-character-range".equals(key)) {
                        charRange = val.toString();
                    } else if ("src".equals(key)) {
                        val = ffr.getValue(key);
                        if (val instanceof UrlTerm) {
                            src = ((UrlTerm)val).url();
                        } else if (val instanceof FunctionTerm) {
                            FunctionTerm fterm = (FunctionTerm)val;
                            if ("local".equalsIgnoreCase(fterm.name) && fterm.args != null) {
                                // Each local() name is appended with a trailing space, and
                                // successive local() sources are joined with ",".
                                sysFontName = sysFontName == null ? "" : sysFontName + ",";
                                for (int fi = 0; fi < fterm.args.length; fi++) {
                                    sysFontName += fterm.args[fi].toString() + " ";
                                }
                            }
                        } else if (val instanceof TermList) {

                            String[] fsrc = parseFontSources((TermList)val);
                            srcList = fsrc;
                        }
                    }
                }

                // srcList holds flattened triples of (url, local name, format) from
                // parseFontSources. Entries with an unsupported format, with no font family, or
                // with no source at all are skipped.
                for (int si = 0; srcList != null && si < srcList.length; si += 3) {
                    src = srcList[si];
                    sysFontName = srcList[si + 1];
                    String format = srcList[si + 2];

                    if ((format != null && !this.isFontFormat(format)) || fontFamily == null ||
                            (src == null && sysFontName == null)) {
                        continue;
                    }

                    String ssrc = src == null ? null : new URL(this.baseUrl, src).toString();
                    this.log(32, "registering CSS font '" + fontFamily + "' from " + ssrc);
                    this.fontCache.addFont(fontFamily, sysFontName, bold, italic, ssrc, charRange);
                    // Clearing these after each registered triple stops the fallback below from
                    // registering the last source a second time.
                    src = null;
                    sysFontName = null;
                }

                // Handles a single url() or local() src, which never fills srcList.
                if (fontFamily != null && (src != null || sysFontName != null)) {
                    String ssrc = src == null ? null : new URL(this.baseUrl, src).toString();
                    this.log(32, "registering CSS font '" + fontFamily + "' from " + ssrc);
                    this.fontCache.addFont(fontFamily, sysFontName, bold, italic, ssrc, charRange);
                }
            }
        }
        return true;
    }

    private boolean isFontFormat(String format) {
        return "ttf".equalsIgnoreCase(format)
                || "otf".equalsIgnoreCase(format)
                || "woff".equalsIgnoreCase(format)
                || "woff2".equalsIgnoreCase(format)
                || "truetype".equalsIgnoreCase(format)
                || "opentype".equalsIgnoreCase(format);
    }

    /**
     * Returns a flat array of (src, sysFontName, format) triples, always ending with the state
     * after the last term, so its length is a multiple of 3 and at least 3. A StringTerm emits the
     * triple built so far, so a separator between sources flushes each one.
     */
    private String[] parseFontSources(TermList srcs) {
        String src = null;
        String format = null;
        String sysFontName = null;

        Term[] terms = srcs.terms;
        ArrayList l = new ArrayList();
        for (int i = 0; i < terms.length; i++) {
            if (terms[i] instanceof UrlTerm) {
                src = ((UrlTerm)terms[i]).url();
            } else if (terms[i] instanceof StringTerm) {
                if (src != null) {
                    l.add(src);
                    l.add(sysFontName);
                    l.add(format);
                }
            } else if (terms[i] instanceof FunctionTerm) {
                FunctionTerm fterm = (FunctionTerm)terms[i];
                if ("local".equalsIgnoreCase(fterm.name) && fterm.args != null) {
                    sysFontName = sysFontName == null ? "" : sysFontName + ",";
                    for (int fi = 0; fi < fterm.args.length; fi++) {
                        sysFontName += fterm.args[fi].toString() + " ";
                    }
                } else if ("format".equalsIgnoreCase(fterm.name) && fterm.args != null) {
                    format = "";
                    for (int fi = 0; fi < fterm.args.length; fi++) {
                        format = format + fterm.args[fi].toString() + " ";
                    }
                    format = format.trim();
                    // An unsupported format() clears the url it qualifies, so that source is not
                    // emitted.
                    if (!this.isFontFormat(format)) {
                        src = null;
                    }
                }
            } else if (terms[i] instanceof TermList) {
                String[] fsrc = parseFontSources((TermList)terms[i]);
                src = fsrc[0];
                // If the nested list has a local name and none is pending, the result is "null,
                // name", because the null is concatenated as text.
                sysFontName = fsrc[1] == null ? sysFontName : sysFontName + ", " + fsrc[1];
                format = fsrc[2];
            }
        }
        l.add(src);
        l.add(sysFontName);
        l.add(format);

        return (String[])l.toArray(new String[l.size()]);
    }

    public boolean parseInlineStyle(String s, StyleRules aux) throws ParseException2 {
        if (s == null) {
            return true;
        }

        // Interning lets the trimmed declaration text serve as a cheap style cache key.
        s = s.trim().intern();
        if ("".equals(s)) {
            return true;
        }

        // Parsed declarations are cached per distinct style string in aux. The styles are always
        // applied to rules, whichever StyleRules is passed in.
        Style s0 = aux.getCachedStyle(s);
        if (s0 == null) {
            s0 = stylesheetParser.parseDeclarations(s);
            aux.cacheStyle(s, s0);
        }
        rules.applyStyle(s0);

        return true;
    }

    public void addTagRules(Tag tag, Attributes attrs) {
        StylesableDataSource ds = null;
        if (attrs == null) {
            ds = new StylesableDataSource();
        } else {
            ds = new AttributesDataSource(attrs);
        }
        try {
            defaultRules.matchRules("", tag.toString(), ds, 0);
            rules.matchRules("", tag.toString(), ds, 0);
        } catch (ParseException2 pe) {
            //skip it
        }
    }

    public void clearStyles() {
        defaultRules.clear();
        rules.clear();
    }

    public HashMap getStyleMap(String styleAttr) throws ParseException2 {
        return buildStyleMap(styleAttr, rules);
    }

    public HashMap getDefaultStyles() throws ParseException2 {
        return buildStyleMap(null, defaultRules);
    }

    public void resetStyles() {
        defaultRules.reset();
        rules.reset();
    }

    public HashMap getComputedStyle(String tag) {
        return collectStyles(tag, rules);
    }

    private HashMap collectStyles(String tag, StyleRules aux) {
        // Assumes a style frame is on the stack. peek() on an empty stack is not guarded.
        Style s = aux.getStack().peek().styleFor(tag);
        HashMap hm = new HashMap();
        Iterator i = s.propertyNames();
        while (i.hasNext()) {
            String key = (String)i.next();
            Object v = s.getValue(key);
            if (v instanceof ImportantTerm) {
                v = ((ImportantTerm)v).value();
                if (v instanceof Term) {
                    v = this.convertValue(key, (Term)v);
                }
            }
            hm.put(key, v);
        }

        return hm;
    }

    private HashMap buildStyleMap(String styleAttr, StyleRules aux) throws ParseException2 {
        HashMap inlineStyle = null;
        if (styleAttr != null) {
            this.parseInlineStyle(styleAttr, aux);
            if (this.flags > 0) {
                Iterator errors = this.getErrors();
                if (errors != null && errors.hasNext()) {
                    while (errors.hasNext()) {
                        this.log(64, ((ParseError) errors.next()).format("attribute style=\"" + styleAttr + "\""));
                    }
                    stylesheetParser.clearErrors();
                }
            }
        }

        Style s = aux.getStack().peek().style();
        Iterator i = s.propertyNames();
        while (i.hasNext()) {
            // The map is created lazily, so the method returns null when the style has no
            // properties.
            if (inlineStyle == null) {
                inlineStyle = new HashMap();
            }
            String key = (String)i.next();
            Object v = s.getValue(key);
            // Only !important values are converted here. Other values are returned as stored.
            if (v instanceof ImportantTerm) {
                v = ((ImportantTerm)v).value();
                if (v instanceof Term) {
                    v = this.convertValue(key, (Term)v);
                }
            }

            // melvatro-visibility and melvatro-display take precedence over the plain properties
            if (key.equals("melvatro-visibility")) {
                inlineStyle.put("visibility", v);
                continue;
            } else if (key.equals("visibility") && inlineStyle.get("visibility") != null) {
                continue;
            } else if (key.equals("melvatro-display")) {
                inlineStyle.put("display", v);
                continue;
            } else if (key.equals("display") && inlineStyle.get("display") != null) {
                continue;
            }

            inlineStyle.put(key, v);
        }

        return inlineStyle;
    }

    public HashSet parseMediaTypes(String media) {
        if (media == null) {
            return null;
        }

        HashSet mediaTypes = new HashSet();

        StringTokenizer st = new StringTokenizer(media, ",");

        while (st.hasMoreTokens()) {
            String mt = st.nextToken().trim();
            int j = 0;
            // Leftover after trim(). trim() already strips leading whitespace, so this loop never
            // advances.
            for (;j < mt.length() && Character.isWhitespace(mt.charAt(j)); j++) {}
            if (j > 0) {
                mt = mt.substring(j);
            }

            // Returns null, meaning "applies", as soon as one listed type is all, pdf, or an
            // enabled screen or print type. Otherwise it returns the unmatched names, or null when
            // media holds no tokens.
            if (mt.equalsIgnoreCase("all") ||
                    mt.equalsIgnoreCase("pdf")) {
                return null;
            } else if (this.screenMedia && mt.equalsIgnoreCase("screen")) {
                return null;
            } else if (this.printMedia && mt.equalsIgnoreCase("print")) {
                return null;
            }
            mediaTypes.add(mt);
        }

        if (mediaTypes.isEmpty()) {
            mediaTypes = null;
        }

        return mediaTypes;
    }


    public final Object convertValue(String key, Term value) {
        if (value == null) {
            return null;
        }
        // Non-print physical units are converted as value * points-per-unit * sc, where sc is
        // 1/scaleFactor when one is set and otherwise DEFAULT_ZOOM. For example, 10mm with no
        // scale set gives 10 * 2.835 * 1.35 = 38.27.
        double sc = DEFAULT_ZOOM;

        if (scaleFactor > 0.0) {
            sc = 1.0 / scaleFactor;
        }

        // Border keywords thin, medium and thick become plain numbers 2, 4 and 6 before any type
        // test, so they come out as Integer widths.
        if (key.startsWith("border")) {
            value = normalizeBorderWidth(value);
        }
        if (value instanceof TermList) {
            if ("font-family".equals(key) || "font".equals(key)) {
                return toStringArray(value);
            }
        } else if (value instanceof FunctionTerm) {
            FunctionTerm ft = (FunctionTerm)value;
            if ("calc".equals(ft.name)) {
                Length[] ls = new Length[ft.args.length];
                for (int i = 0; i < ft.args.length; i++) {
                    Term t = ft.args[i];
                    if (t instanceof CssName) {
                        ls[i] = new CalcLength.Token(t.toString());
                    } else if (t instanceof PlainNumberTerm) {
                        ls[i] = Length.ofFloat(
                                Length.Type.Fixed, ((PlainNumberTerm)t).number().floatValue());
                    } else if (t instanceof DimensionTerm) {
                        DimensionTerm dim = (DimensionTerm)t;
                        String un = dim.unit();
                        if ("px".equals(un)) {
                            ls[i] = Length.ofDouble(Length.Type.Fixed, dim.value());
                        } else if ("em".equals(un)) {
                            ls[i] = Length.ofDouble(Length.Type.Relative, dim.value());
                        } else if ("rem".equals(un)) {
                            ls[i] = Length.ofDouble(Length.Type.RootRelative, dim.value());
                        } else if ("ex".equals(un)) {
                            // ex is approximated as half an em.
                            ls[i] = Length.ofDouble(Length.Type.Relative, dim.value() / 2.0);
                        } else if ("%".equals(un)) {
                            ls[i] = Length.ofDouble(Length.Type.Percent, dim.value() / 100.0);
                        } else if ("cm".equals(un)) {
                            ls[i] = printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.CM) :
                                    Length.ofDouble(Length.Type.Fixed, dim.value() * 10.0 * POINTS_PER_MM * sc);
                        } else if ("mm".equals(un)) {
                            ls[i] = printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.MM) :
                                    Length.ofDouble(Length.Type.Fixed, dim.value() * POINTS_PER_MM * sc);
                        } else if ("in".equals(un)) {
                            ls[i] = printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.IN) :
                                    Length.ofDouble(Length.Type.Fixed, dim.value() * POINTS_PER_INCH * sc);
                        } else if ("pt".equals(un)) {
                            ls[i] = printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.PT) :
                                    Length.ofDouble(Length.Type.Fixed, dim.value() * sc);
                        } else if ("pa".equals(un) || "pc".equals(un)) {
                            // pa and pc are both treated as 12 points.
                            ls[i] = printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.PA) :
                                    Length.ofDouble(Length.Type.Fixed, dim.value() * 12.0 * sc);
                        } else if ("fr".equals(un)) {
                            ls[i] = Length.ofDouble(Length.Type.Fraction, dim.value());
                        }
                    }
                }
                return new CalcLength(ls);
            } else if (("hsl".equals(ft.name) || "hsla".equals(ft.name))
                    && (ft.args.length == 3 || ft.args.length == 4)) {
                double[] nums = new double[3];
                Term t = ft.args[0];
                if (t instanceof PlainNumberTerm) {
                    // Hue is reduced to a 0..1 fraction of a full turn. 480 gives 480 % 360 / 360
                    // = 0.333. Negative input stays negative after %, and the clamp below then
                    // makes it 0.
                    nums[0] = ((PlainNumberTerm)t).number().doubleValue() % 360.0 / 360.0;
                } else if (t instanceof DimensionTerm) {
                    DimensionTerm dim = (DimensionTerm)t;
                    String un = dim.unit();
                    if ("deg".equals(un)) {
                        nums[0] = dim.value() % 360.0 / 360.0;
                    } else if ("rad".equals(un)) {
                        // 6.283185 approximates 2*pi, so rad is normalised the same way as deg.
                        nums[0] = dim.value() % 6.283185 / 6.283185;
                    } else if ("grad".equals(un)) {
                        nums[0] = dim.value() % 400.0 / 400.0;
                    } else if ("turn".equals(un)) {
                        // turn values are used unreduced, and the clamp below limits them to 0..1,
                        // so 1.5turn becomes 1.0.
                        nums[0] = dim.value();
                    }
                } else {
                    nums[0] = 0.0;
                }

                for (int i = 1; i < 3; i++) {
                    t = ft.args[i];
                    if (t instanceof PlainNumberTerm) {
                        // The clamped 0..100 value is divided by 100.0, so 50 becomes 0.5.
                        // Percentages given as DimensionTerm take the next branch and keep their
                        // fraction.
                        nums[i] = Math.min(Math.max(0, ((PlainNumberTerm)t).number().intValue()), 100) / 100.0;
                    } else if (t instanceof DimensionTerm) {
                        nums[i] = ((DimensionTerm)t).value() / 100.0;
                    } else {
                        nums[i] = 0.0;
                    }
                }
                nums[0] = Math.max(Math.min(nums[0], 1.0), 0.0);
                nums[1] = Math.max(Math.min(nums[1], 1.0), 0.0);
                nums[2] = Math.max(Math.min(nums[2], 1.0), 0.0);
                int[] rgbs = CharMapping.hslToRgb((float)nums[0], (float)nums[1], (float)nums[2]);
                if (ft.args.length == 4) {
                    int alpha = 255;
                    t = ft.args[3];
                    if (t instanceof PlainNumberTerm) {
                        alpha = Math.min(Math.max(0, ((PlainNumberTerm)t).number().intValue()), 255);
                    } else if (t instanceof DimensionTerm) {
                        // A percentage alpha maps 0..100 onto 0..255 without clamping: 50% gives
                        // 127, and anything over 100% gives more than 255.
                        alpha = (int)(((DimensionTerm)t).value() * 255.0 / 100.0);
                    }
                    return new Color(rgbs[0], rgbs[1], rgbs[2], alpha);
                } else {
                    return new Color(rgbs[0], rgbs[1], rgbs[2]);
                }
            } else if ("rgb".equals(ft.name) && ft.args.length == 3) {
                int[] rgbs = new int[3];
                for (int i = 0; i < 3; i++) {
                    Term t = ft.args[i];
                    if (t instanceof PlainNumberTerm) {
                        rgbs[i] = Math.min(Math.max(0, ((PlainNumberTerm)t).number().intValue()), 255);
                    } else {
                        rgbs[i] = 0;
                    }
                }
                return new Color(rgbs[0], rgbs[1], rgbs[2]);
            } else if ("rgba".equals(ft.name) && ft.args.length == 4) {
                int[] rgbs = new int[4];
                for (int i = 0; i < 4; i++) {
                    Term t = ft.args[i];
                    if (t instanceof PlainNumberTerm) {
                        float number = ((PlainNumberTerm) t).number().floatValue();
                        int n = ((PlainNumberTerm) t).number().intValue();

                        // rgba channels: an integral value in the first three slots, or any value
                        // outside (0, 1], is taken as a 0..255 byte and clamped. A fraction in (0,
                        // 1] is scaled by 255, so 0.5 gives 127. For the alpha slot (i == 3) a
                        // value of exactly 1 takes the scaled branch and gives 255.
                        if (i != 3 && number == n || !(number > 0) || !(number <= 1.0f)) {
                            rgbs[i] = Math.min(Math.max(0, n), 255);
                        } else {
                            rgbs[i] = (int) (number * 255f);
                        }
                    } else {
                        rgbs[i] = 0;
                    }
                }
                return new Color(rgbs[0], rgbs[1], rgbs[2], rgbs[3]);
            }
        } else if (!(value instanceof RawTerm)) {
            if (value instanceof DimensionTerm) {
                DimensionTerm dim = (DimensionTerm)value;
                String unit = dim.unit();
                if ("px".equals(unit)) {
                    return Length.ofDouble(Length.Type.Fixed, dim.value());
                } else if ("em".equals(unit)) {
                    return Length.ofDouble(Length.Type.Relative, dim.value());
                } else if ("rem".equals(unit)) {
                    return Length.ofDouble(Length.Type.RootRelative, dim.value());
                } else if ("ex".equals(unit)) {
                    return Length.ofDouble(Length.Type.Relative, dim.value() / 2.0);
                } else if ("%".equals(unit)) {
                    return Length.ofDouble(Length.Type.Percent, dim.value() / 100.0);
                } else if ("cm".equals(unit)) {
                    return printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.CM) :
                            Length.ofDouble(Length.Type.Fixed, dim.value() * 10.0 * POINTS_PER_MM * sc);
                } else if ("mm".equals(unit)) {
                    return printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.MM) :
                            Length.ofDouble(Length.Type.Fixed, dim.value() * POINTS_PER_MM * sc);
                } else if ("in".equals(unit)) {
                    return printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.IN) :
                            Length.ofDouble(Length.Type.Fixed, dim.value() * POINTS_PER_INCH * sc);
                } else if ("pt".equals(unit)) {
                    return printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.PT) :
                            Length.ofDouble(Length.Type.Fixed, dim.value() * sc);
                } else if ("pa".equals(unit) || "pc".equals(unit)) {
                    return printUnits? Length.ofUnit(Length.Type.Fixed, dim.value(), Length.Unit.PA) :
                            Length.ofDouble(Length.Type.Fixed, dim.value() * 12.0 * sc);
                } else if ("fr".equals(unit)) {
                    return Length.ofDouble(Length.Type.Fraction, dim.value());
                }
            } else if (value instanceof CssName) {
                CssName nv = (CssName) value;
                // The lowercase key is interned so it matches the literal keys above. A null name
                // looks up "", which is not a key.
                Integer icolor = namedColors.get(nv.toString() == null ? "" : nv.toString().toLowerCase().intern());
                if (icolor != null) {
                    // The mask keeps only the 24 RGB bits, so the Color is built opaque.
                    // transparent maps to null in namedColors, so it falls through here and is
                    // returned further down as a CssName.
                    return new Color(icolor & 0x00FFFFFF);
                }
                if (key.equals("font-size")) {
                    String str = nv.toString().toLowerCase();
                    if (str.equals("xx-small")
                            || str.equals("x-small")
                            || str.equals("small")
                            || str.equals("medium")
                            || str.equals("large")
                            || str.equals("x-large")
                            || str.equals("xx-large")
                            || str.equals("larger")
                            || str.equals("smaller")) {
                        // Only the named sizes are mapped here. The "+1" and "-2" style entries in
                        // fontSizeKeywords are reached only through the FONT size attribute path.
                        return fontSizeKeywords.get(str);
                    }
                }
                if (key.equals("font-weight")) {
                    String str = nv.toString().toLowerCase().intern();
                    if (str.equalsIgnoreCase("bolder")) {
                        str = "bold";
                    }
                    return str;
                }
                if (key.equals("font-style")
                        || key.equals("align")
                        || key.equals("valign")
                        || key.equals("direction")
                        ) {
                    return nv.toString().toLowerCase().intern();
                }
                if (key.equals("content")) {
                    return nv.toString().intern();
                }
                return nv;
            } else if (value instanceof PlainNumberTerm) {
                Number num = ((PlainNumberTerm)value).number();
                if ("line-height".equals(key)) {
                    return Length.ofFloat(Length.Type.Relative, num.floatValue());
                } else if ("opacity".equals(key)) {
                    return new Double(num.doubleValue());
                } else if (key.equals("font-weight")) {
                    if (num.intValue() > 500) {
                        return "bold";
                    } else {
                        return "normal";
                    }
                } else if (num.doubleValue() == num.intValue()) {
                    return new Integer(num.intValue());
                } else {
                    return new Double(num.doubleValue());
                }
            } else if (value instanceof StringTerm) {
                StringTerm nv = (StringTerm) value;
                Integer icolor = namedColors.get(nv.text() == null ? "" : nv.text().toLowerCase().intern());
                if (icolor != null) {
                    return new Color(icolor & 0x00FFFFFF);
                } else {
                    return nv.text();
                }
            } else if (value instanceof ColorTerm) {
                ColorTerm nv = (ColorTerm) value;
                return new Color(nv.rgb);
            } else if (value instanceof UrlTerm) {
                UrlTerm sv = (UrlTerm) value;
                try {
                    // A URL term's own base takes precedence over the parser's current baseUrl. A
                    // malformed combination returns the raw text unresolved.
                    URL ctxt = sv.base() != null ? sv.base() : baseUrl;
                    return new URL(ctxt, sv.url()).toExternalForm();
                } catch (MalformedURLException mue) {
                    return sv.url();
                }
            } else {
                this.log(64, "unexpected CSS value type: " + value.getClass().getName());
            }
        }
        return value;
    }

    public static String stripQuotes(String s) {

        int quot = 0;

        // Quotes are stripped only when a double quote is the first non-whitespace character.
        // Without a closing quote the string is returned unchanged.
        if ((quot = s.indexOf("\"")) >= 0) {
            //double qute MUST be first quoted char
            for (int i = 0; i < quot; i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return s;
                }
            }
            int end = 0;
            if ((end = s.indexOf("\"", quot + 1)) > 0) {
                s = s.substring(quot + 1, end);
            }
        }
        return s;
    }

    private final Object parseAttributeValue(String key, String s) throws ParseException2 {
        return resolveAttributeValue(key, s, false);
    }

    private CssName cssNameOf(String key) {
        // Shares valueCache with attribute values, which are stored under composite keys, so
        // entries here hold only names.
        Object o = valueCache.get(key);
        if (o instanceof CssName) {
            return (CssName)o;
        }

        CssName nv = CssName.fromString(key);
        valueCache.put(key.intern(), nv);
        return nv;
    }

    /**
     * Results are cached process-wide by value text together with the key and conversion
     * settings. The same text given under a different attribute is converted separately.
     * resolveCssNames is not read in this method.
     */
    private Object resolveAttributeValue(String key, String s, boolean resolveCssNames) throws ParseException2 {
        String ck = key + '\u0000' + scaleFactor + '\u0000' + printUnits + '\u0000' + baseUrl + '\u0000' + s;
        Object crv = valueCache.get(ck);
        if (crv != null) {
            return crv;
        }

        Object resolved = null;
        Term cp = stylesheetParser.parseValue(s);
        if (cp == null) {
            // Text the CSS parser cannot read is kept as a StringTerm.
            resolved = new StringTerm(s);
        } else {
            if ((cp instanceof CssName)
                    && (key.equals("valign")
                    || key.equals("align")
                    || key.equals("direction")
                    )) {
                resolved = CssName.fromString(cp.toString().toLowerCase().intern());
            } else {
                resolved = this.convertValue(key, cp);
            }
        }

        if (this.flags > 0) {
            Iterator errors = this.getErrors();
            if (errors != null && errors.hasNext()) {
                while (errors.hasNext()) {
                    ParseError e = (ParseError) errors.next();
                    if (resolved == null) {
                        this.log(64, e.format("attribute " + key));
                    } else {

                        this.log(64, e.format("attribute " + key + "=\"" + resolved + "\""));
                    }
                }
            }
        }
        // valueCache is bounded to CACHE_SIZE entries and shared across all parser instances. A
        // null result is stored, but get() cannot tell it from a miss, so that value is parsed
        // again each time.
        valueCache.put(ck, resolved);
        return resolved;
    }

    public final void applyAttributes(Tag q, HashMap styles) throws ParseException2 {
        if (styles == null) {
            return;
        }
        Iterator i = styles.keySet().iterator();

        while (i.hasNext()) {
            String key = (String)i.next();
            String alue = (String)styles.get(key);

            CssName ncn = cssNameOf(key);

            // An empty value is stored raw, but processing continues, so later branches may
            // overwrite it with a parsed form.
            if (alue.length() == 0) {
                rules.setProperty(key, alue);
            }

            // Each HTML attribute is mapped onto CSS properties in order. The first matching
            // branch that calls continue wins, so the order of these checks sets precedence
            // between tag-specific and generic handling.
            if (q == IMG && ncn == CssName.border) {
                Object oval = parseAttributeValue(key, alue);
                rules.setProperty("border-left-width", oval);
                rules.setProperty("border-top-width", oval);
                rules.setProperty("border-right-width", oval);
                rules.setProperty("border-bottom-width", oval);
                continue;
            }
            if (q == TABLE) {
                if (ncn == CssName.border) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty("border-left-width", oval);
                    rules.setProperty("border-top-width", oval);
                    rules.setProperty("border-right-width", oval);
                    rules.setProperty("border-bottom-width", oval);
                    continue;
                }
                if (key.equals("bordercolor")) {
                    Object oval = parseAttributeValue(key, alue);
                    // A bare hex colour such as "ff0000" can parse as a dimension, so it is
                    // retried with a leading '#'.
                    if (oval instanceof DimensionTerm && !alue.startsWith("#")) {
                        oval = parseAttributeValue(key, "#" + alue);
                    }
                    rules.setProperty("border-left-color", oval);
                    rules.setProperty("border-top-color", oval);
                    rules.setProperty("border-right-color", oval);
                    rules.setProperty("border-bottom-color", oval);
                    continue;
                }
            }
            if (q == INPUT && key.equals("type")) {
                Object oval = parseAttributeValue(key, alue);
                if (oval != null) {
                    String ts = oval.toString();
                    // These HTML5 input types are all rendered as a plain text field.
                    if ("search".equalsIgnoreCase(ts)
                        || "tel".equalsIgnoreCase(ts)
                        || "url".equalsIgnoreCase(ts)
                        || "email".equalsIgnoreCase(ts)
                        || "datetime".equalsIgnoreCase(ts)
                        || "date".equalsIgnoreCase(ts)
                        || "month".equalsIgnoreCase(ts)
                        || "week".equalsIgnoreCase(ts)
                        || "time".equalsIgnoreCase(ts)
                        || "datetime-local".equalsIgnoreCase(ts)
                        || "number".equalsIgnoreCase(ts)
                        || "range".equalsIgnoreCase(ts)
                        || "color".equalsIgnoreCase(ts)
                        ) {
                        rules.setProperty("type", CssName.text);
                        continue;
                    }
                }
            }

            if (((q == IMG) || (q == TABLE)) && (ncn == CssName.border)) {
                Object oval = parseAttributeValue(key, alue);
                rules.setProperty("border-left-width", oval);
                rules.setProperty("border-top-width", oval);
                rules.setProperty("border-right-width", oval);
                rules.setProperty("border-bottom-width", oval);
                continue;
            }
            if (q == BOOKMARK) {
                if (key.equals("name")) {
                    rules.setProperty("name", alue);
                }
                if (key.equals("level")) {
                    rules.setProperty("level", parseAttributeValue(key, alue));
                }
                if (key.equals("href")) {
                    rules.setProperty("href", alue);
                }
                continue;
            }
            if (q == A || q == NAMED_ANCHOR) {
                if (key.equals("href")) {
                    rules.setProperty("melvatro-anchor-href", alue);
                }
                if (key.equals("name")) {
                    rules.setProperty("melvatro-anchor-name", alue);
                }
                if (key.equals("title")) {
                    rules.setProperty("melvatro-anchor-title", alue);
                }
                if (ncn == CssName.color) {
                    rules.setProperty("color", parseAttributeValue(key, alue));
                } else {
                    rules.setProperty(key, alue);
                }
                continue;
            }
            if (key.equals("title")) {
                rules.setProperty("title", alue);
                continue;
            }
            if ((key.equals("value") && q != LI)
                || key.equals("content")
                || key.equals("onclick")
                || key.equals("action")
                || key.equals("onsubmit")
                ) {
                rules.setProperty(key, alue);
                continue;
            }
            // Apart from FONT, a color attribute on other tags is ignored. A and NAMED_ANCHOR are
            // handled above.
            if (ncn == CssName.color && q != MarkupStrings.FONT) {
                continue;
            }
            if (key.equals("valign")) {
                if (q == TD || q == TH || q == TR) {
                    Object oval = parseAttributeValue(key, alue);
                    // HTML valign="center" is mapped to CSS middle.
                    if (oval == CssName.center) {
                        oval = CssName.middle;
                    }
                    rules.setProperty("vertical-align", oval);
                }
                continue;
            }
            if (ncn == CssName.height) {
                rules.setProperty("height", parseAttributeValue(key, alue));
                continue;
            }
            if (key.equals("bgcolor")
                    && (q == BODY || q == TABLE || q == TR || q == TD || q == TH
                    || q == THEAD || q == TBODY
                    || q == TFOOT)) {
                rules.setProperty("background-color", parseAttributeValue("background-color", alue));
                continue;
            }
            if (q == BODY) {
                if (key.equals("topmargin")) {
                    try {
                        // The body margin attributes accept only integers. Anything else is
                        // silently dropped.
                        rules.setProperty("margin-top", new Integer(alue.trim()));
                    } catch (NumberFormatException nfe) {
                    }
                    continue;
                }
                if (key.equals("rightmargin")) {
                    try {
                        rules.setProperty("margin-right", new Integer(alue.trim()));
                    } catch (NumberFormatException nfe) {
                    }
                    continue;
                }
                if (key.equals("bottommargin")) {
                    try {
                        rules.setProperty("margin-bottom", new Integer(alue.trim()));
                    } catch (NumberFormatException nfe) {
                    }
                    continue;
                }
                if (key.equals("leftmargin")) {
                    try {
                        rules.setProperty("margin-left", new Integer(alue.trim()));
                    } catch (NumberFormatException nfe) {
                    }
                    continue;
                }
            }
            if (key.equals("background")) {
                rules.setProperty("background-image", alue);
                continue;
            }
            if (ncn == CssName.width) {
                rules.setProperty("width", parseAttributeValue(key, alue));
                continue;
            }
            if (key.equals("dir") && q != LI) {
                Object oval = parseAttributeValue("direction", alue.toLowerCase());
                rules.setProperty("direction", oval);
                continue;
            }
            if (key.equals("vspace")) {
                if (q == OBJECT || q == IMG || q == SVG) {
                    Object oval = parseAttributeValue("margin-bottom", alue);
                    rules.setProperty("margin-bottom", oval);
                    rules.setProperty("margin-top", oval);
                }
                continue;
            }
            if (key.equals("hspace")) {
                if (q == OBJECT || q == IMG || q == SVG) {
                    Object oval = parseAttributeValue("margin-left", alue);
                    rules.setProperty("margin-left", oval);
                    rules.setProperty("margin-right", oval);
                }
                continue;
            }
            if (key.equals("nowrap")) {
                if (q == TD || q == TH) {
                    rules.setProperty("white-space", "nowrap");
                }
                continue;
            }
            if (key.equals("align")
                && (q == IMG || q == TABLE)) {
                if (alue.equalsIgnoreCase("left")
                        || alue.equalsIgnoreCase("right")) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty("float", oval);
                }
            }
            if (key.equals("align")
                && q == CAPTION) {
                if (alue.equalsIgnoreCase("left")
                        || alue.equalsIgnoreCase("right")) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty("text-align", oval);
                }
                if (alue.equalsIgnoreCase("top")
                        || alue.equalsIgnoreCase("bottom")) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty("caption-side", oval);
                }
                continue;
            }
            if (q == HR
                && key.equals("size")) {
                rules.setProperty("height", parseAttributeValue(key, alue));
                continue;
            }
            if (q == NAMED_ANCHOR) {
                if (key.equals("melvatro-anchor-name")) {
                    rules.setProperty("melvatro-anchor-name", alue);
                    continue;
                } else if (ncn == CssName.title) {
                    rules.setProperty("melvatro-anchor-title", alue);
                    continue;
                }
            }
            if (q == IMG || q == INPUT || q == TABLE || q == IFRAME) {
                // On IMG, INPUT and IFRAME, align values other than left or right become
                // vertical-align. Left and right were already turned into float above, and this
                // branch still stores them under "align".
                if (q != TABLE //table does not understand vertical-align
                    && key.equals("align")
                    && !alue.equalsIgnoreCase("left")
                    && !alue.equalsIgnoreCase("right")) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty("vertical-align", oval);
                    continue;
                } else if (q == TABLE && key.equals("align")
                    && alue.equalsIgnoreCase("center")) {
                    rules.setProperty("align", "center");
                    continue;
                } else if (key.equals("align")) {
                    Object oval = parseAttributeValue(key, alue);
                    rules.setProperty(key, oval);
                    continue;
                } else if (key.equals("src")) {
                    rules.setProperty(key, alue);
                    continue;
                }
            }
            if (q == TABLE
                && key.equals("cellspacing")) {
                // Parsed under the margin-bottom key, so it converts like a length rather than the
                // literal attribute name.
                Object oval = parseAttributeValue("margin-bottom", alue);
                rules.setProperty("border-spacing", oval);
                rules.setProperty("border-spacing-vertical", oval);
                rules.setProperty("border-spacing-horizontal", oval);
            }
            if (q == META) {
                rules.setProperty(key, alue);
            } else if (key.equals("newmargins") || key.equals("newinsets")) {
                rules.setProperty(key, alue);
            } else if (q == MarkupStrings.FONT) {
                if (key.equals("face")) {
                    StringTokenizer t2 = new StringTokenizer(alue, ",");
                    String[] fontNames = new String[t2.countTokens()];
                    for (int k = 0; k < fontNames.length && t2.hasMoreTokens(); k++) {
                        fontNames[k] = stripQuotes(t2.nextToken());
                        for (int j = 0; fontNames[k] != null && j < fontNames[k].length(); j++) {
                            if (fontNames[k].charAt(j) != ' ') {
                                if (j != 0) {
                                    fontNames[k] = fontNames[k].substring(j);
                                }
                                break;
                            }
                        }
                    }
                    rules.setProperty("font-family", fontNames);

                } else if (key.equals("size")) {
                    // Relative sizes such as "+1" are taken from fontSizeKeywords. An unmapped
                    // offset such as "+5" sets font-size to null.
                    if (alue.startsWith("+") || alue.startsWith("-")) {
                        rules.setProperty("font-size", fontSizeKeywords.get(alue));
                    } else {
                        Object nsize = parseAttributeValue(key, alue);
                        Object rsize = nsize;
                        if (nsize instanceof Integer) {
                            rsize = fontSizeLevels.get(nsize);
                            if (rsize == null) {
                                int l = ((Integer) nsize).intValue();
                                // Absolute levels outside 1..7 are clamped to the nearest defined
                                // level.
                                if (l < 1) {
                                    rsize = fontSizeLevels.get(new Integer(1));
                                }
                                if (l > 7) {
                                    rsize = fontSizeLevels.get(new Integer(7));
                                }
                            }
                        }
                        if (rsize != null) {
                            rules.setProperty("font-size", rsize);
                        }
                    }
                } else if (ncn == CssName.color) {
                    rules.setProperty("color", parseAttributeValue(key, alue));
                }
            } else if (q == BASEFONT) {
                if (key.equals("size")) {
                    rules.setProperty("font-size", parseAttributeValue(key, alue));
                }
            } else if (q == LI
                || q == OL
                || q == UL) {
                if (key.equals("type")) {
                    rules.setProperty("list-style-type", parseAttributeValue(key, alue));
                }
                if (ncn == CssName.start) {
                    rules.setProperty(key, parseAttributeValue(key, alue));
                }
                if (key.equals("value")) {
                    rules.setProperty(key, parseAttributeValue(key, alue));
                }
            } else if (key.equals("align")) {
                Object oval = parseAttributeValue(key, alue);
                // align="middle" is mapped to CSS center for text alignment.
                if (CssName.middle == oval) {
                    oval = CssName.center;
                }
                rules.setProperty("text-align", oval);
            } else if (key.equals("scope")) {
                rules.setProperty(key, alue);
            } else if (ncn == CssName.resolvedAttribute) {
                rules.setProperty(key, resolveAttributeValue(key, alue, true));
            } else if (q == SVG && ncn == CssName.styleAttribute) {
                rules.setProperty(key, alue);

            } else if (q == SVG && key.equals("_svgbody")) {
                rules.setProperty(key, alue);

            } else if (key.equals("viewbox")) {
                rules.setProperty(key, alue);
            } else if (key.equals("direction")) {
                rules.setProperty(key, alue);
            } else if (key.equals("href")
                || key.equals("src")
                || alue.startsWith("http://")
                || alue.startsWith("https://")
                || alue.startsWith("file:")
                || alue.startsWith("java:")
                || alue.startsWith("ftp://")
                ) {
                // links are stored unparsed
                rules.setProperty(key, alue);
            } else if (ncn == CssName.classAttribute
                || key.equals("alt")
                || key.equals("title")
                ) {
                rules.setProperty(key, alue);
            } else {
                rules.setProperty(key, parseAttributeValue(key, alue));
            }

        }
    }

    public final Object expandShorthand(String key, Term value) {

        // Each shorthand returns a map from longhand name to term. Any key it does not recognise
        // returns value unchanged.
        if (key.equals("margin")) { // four sides one value
            return expandFourSides(
                    new String[]{"margin-top", "margin-right", "margin-bottom", "margin-left"},
                    value);
        }
        // Only this first list-style branch runs. The later list-style block is never reached.
        if (key.equals("list-style")) {
            return splitListStyle(
                    new String[]{"list-style-type", "list-style-position", "list-style-image"}, value);
        }
        if (key.equals("padding")) { // four sides, one value
            return expandFourSides(
                    new String[]{"padding-top", "padding-right", "padding-bottom", "padding-left"},
                    value);
        }

        if (key.equals("flex")) {
            return expandFlex(value);
        }

        if (key.equals("box-shadow")) {
            if (!(value instanceof TermList)) {
                // box-shadow is recorded as a border-color. A single colour term, or the first
                // colour found in a possibly nested list, is expanded like border-color below.
                if (value instanceof ColorTerm || value instanceof FunctionTerm ||
                        isNamedColor(value.toString())) {
                    key = "border-color";
                }
            } else {
                Term[] terms = ((TermList)value).terms;
                if (terms != null && terms.length > 0) {
                    for (int i = 0; terms != null && i < terms.length; i++) {
                        if (terms[i] instanceof TermList) {
                            // descend into the nested list
                            terms = ((TermList)terms[i]).terms;
                            // Setting i to -1 restarts the scan at 0 inside the nested list after
                            // the loop increment.
                            i = -1;
                            continue;
                        }
                        if (terms[i] instanceof ColorTerm || terms[i] instanceof FunctionTerm ||
                                isNamedColor(terms[i].toString())) {
                            key = "border-color";
                            value = terms[i];
                            break;
                        }
                    }
                }
            }
        }

        if (key.equals("flex-flow")) {
            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }
            HashMap hm = new HashMap();
            for (int i = 0; i < terms.length; i++) {
                Term term = terms[i];
                // Any term whose text contains "wrap", such as nowrap or wrap-reverse, is taken as
                // flex-wrap. Every other term is taken as flex-direction.
                if (term.toString().toLowerCase().indexOf("wrap") >= 0) {
                    hm.put("flex-wrap", term);
                } else {
                    hm.put("flex-direction", term);
                }
            }
            return hm;
        }

        if (key.equals("border-width")) {
            return expandFourSides(new String[] {"border-top-width", "border-right-width",
                "border-bottom-width", "border-left-width"}, value);
        }
        if (key.equals("border-color")) {
            return expandFourSides(new String[] {"border-top-color", "border-right-color",
                "border-bottom-color", "border-left-color"}, value);
        }
        if (key.equals("border-style")) {


            return expandFourSides(new String[] {"border-top-style", "border-right-style",
                "border-bottom-style", "border-left-style"}, value);
        }
        if (key.equals("border-top")) {
            return splitBorder(new String[] {"border-top-width", "border-top-style", "border-top-color" }, value);
        }
        if (key.equals("border-right")) {
            return splitBorder(new String[] {"border-right-width", "border-right-style", "border-right-color" }, value);
        }
        if (key.equals("border-bottom")) {
            return splitBorder(new String[] {"border-bottom-width", "border-bottom-style", "border-bottom-color" }, value);
        }
        if (key.equals("border-left")) {
            return splitBorder(new String[] {"border-left-width", "border-left-style", "border-left-color" }, value);
        }
        // One border shorthand fills all four sides, each parsed independently from the same
        // value.
        if (key.equals("border")) {
            HashMap hm = new HashMap();
            hm.putAll(splitBorder( new String[] {"border-top-width", "border-top-style", "border-top-color" }, value));
            hm.putAll(splitBorder( new String[] {"border-right-width", "border-right-style", "border-right-color" }, value));
            hm.putAll(splitBorder( new String[] {"border-bottom-width", "border-bottom-style", "border-bottom-color" }, value));
            hm.putAll(splitBorder( new String[] {"border-left-width", "border-left-style", "border-left-color" }, value));
            return hm;
        }
        if (key.equals("border-spacing")) {
            HashMap hm = new HashMap();
            if (value instanceof TermList) {
                Term[] terms = ((TermList)value).terms;
                // A border-spacing list with fewer than two terms sets only the combined property.
                if (terms.length > 1) {
                    hm.put("border-spacing-horizontal", terms[0]);
                    hm.put("border-spacing-vertical", terms[1]);
                }
            } else {
                hm.put("border-spacing-horizontal", value);
                hm.put("border-spacing-vertical", value);
            }
            hm.put("border-spacing", value);
            return hm;
        }
        if (key.equals("list-style")) {
            HashMap hm = new HashMap();
            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }
            for (int i = 0; i < terms.length; i++) {
                if (value == CssName.inside || value == CssName.outside) {
                    hm.put("list-style-position", terms[i]);
                } else if (value instanceof UrlTerm) {
                    hm.put("list-style-image", terms[i]);
                } else {
                if (value == CssName.none) {
                    if (hm.get("list-style-image") == null) {
                        hm.put("list-style-image", terms[i]);
                    }
                    if (hm.get("list-style-type") == null) {
                        hm.put("list-style-type", terms[i]);
                    }
                } else {
                    hm.put("list-style-type", terms[i]);
                }
                }
            }
            return hm;
        }
        if (key.equals("melvatro-page-break-border-top")) {
            return splitBorder(new String[] {"melvatro-page-break-border-top-width",
                "melvatro-page-break-border-top-style", "melvatro-page-break-border-top-color" }, value);
        }
        if (key.equals("melvatro-page-break-border-bottom")) {
            return splitBorder(new String[] {"melvatro-page-break-border-bottom-width",
                "melvatro-page-break-border-bottom-style", "melvatro-page-break-border-bottom-color" }, value);
        }

        if (key.equals("font")) {
            HashMap hm = new HashMap();
            Term sz = null;
            Term st = null;
            Term vr = null;
            Term wt = null;
            Term lh = null;
            Vector fl = new Vector();

            // A state machine for the font shorthand. acceptKs is set after "/" so the next term
            // becomes line-height. afterKs means a weight-like term has been seen and may still
            // turn out to be the size. acceptFam is set once a size is known, and after that the
            // remaining terms are font-family names.
            boolean acceptKs = false;
            boolean afterKs = false;
            boolean acceptFam = false;

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               Term[] cterms = null;
               String w = null;
               if (terms[i] instanceof TermList) {
                   cterms = ((TermList)terms[i]).terms;
               } else {
                   w = terms[i].toString().toLowerCase();
               }
               // A nested list is taken as "size/line-height".
               if (cterms != null) {
                   if (cterms.length > 0) {
                    sz = cterms[0];
                    acceptFam = true;
                   }
                   if (cterms.length > 1) {
                    lh = cterms[1];
                   }
               } else {
                   if (acceptKs) {
                        acceptKs = false;
                        lh = terms[i];
                        continue;
                   }
                   if (w == null) {
                       continue;
                   }
                   if (!acceptFam && (w.equals("xx-small")
                    || w.equals("x-small")
                    || w.equals("small")
                    || w.equals("medium")
                    || w.equals("large")
                    || w.equals("x-large")
                    || w.equals("xx-large")
                    || w.equals("larger")
                    || w.equals("smaller"))) {
                    sz = terms[i];
                    acceptFam = true;
                   } else if (w.equals("/")) {
                        // "14/1.2" with no explicit size: the number first read as a weight is
                        // moved to size.
                        if (afterKs && !acceptFam) {
                            sz = wt;
                            wt = null;
                            acceptFam = true;
                            afterKs = false;
                        }
                        acceptKs = true;
                   } else if (terms[i] instanceof DimensionTerm || terms[i] instanceof PlainNumberTerm) {
                            // The first bare number is provisionally a weight, and the second one
                            // is the size. For example, "bold 12px" sets weight then size.
                            if (!afterKs && !acceptFam) {
                                wt = terms[i];
                                afterKs = true;
                            } else if (!acceptFam) {
                                sz = terms[i];
                                acceptFam = true;
                            }
                    } else if (w.equals("small-caps")) {
                        st = terms[i];
                    } else if (w.equals("italic")
                            || w.equals("oblique")) {
                        vr = terms[i];
                    } else if (w.equals("bold")
                        || w.equals("bolder")
                        || w.equals("lighter")) {
                            wt = terms[i];
                            afterKs = true;
                    } else if (w.equals("normal")) {
                        if (vr == null) {
                            vr = terms[i];
                        } else if (st == null) {
                            st = terms[i];
                        } else if (wt == null) {
                            wt = terms[i];
                            afterKs = true;
                        }
                    } else {
                        // A family name arriving with no size promotes the pending weight-like
                        // term to size.
                        if (afterKs && !acceptFam
                                && !(terms[i] instanceof DimensionTerm || terms[i] instanceof PlainNumberTerm)) {
                            acceptFam = true;
                            sz = wt;
                            wt = null;
                            afterKs = false;
                        }
                        if (acceptFam) {
                            fl.add(terms[i]);
                        } else {
                            continue;
                        }
                    }

                }
            }

            if (sz != null) {
                hm.put("font-size", sz);
            }
            if (vr != null) {
                hm.put("font-style", vr);
            }
            if (st != null) {
                hm.put("font-variant", st);
            }
            if (wt != null) {
                hm.put("font-weight", wt);
            }
            if (lh != null) {
                hm.put("line-height", lh);
            }
            if (fl.size() > 0) {
                Term[] famTerms = new Term[fl.size()];
                fl.toArray(famTerms);
                hm.put("font-family", new TermList(' ', famTerms));
            }
            return hm;
        }

        if (key.equals("border-top-left-radius") && value instanceof TermList) {
            HashMap hm = new HashMap();
            // Assumes a two-term list. A longer list ignores the rest, and a shorter one would
            // throw.
            hm.put("border-top-left-radius", ((TermList)value).terms[0]);
            hm.put("border-top-left-radius-2", ((TermList)value).terms[1]);
            return hm;
        } else if (key.equals("border-top-right-radius") && value instanceof TermList) {
            HashMap hm = new HashMap();
            hm.put("border-top-right-radius", ((TermList)value).terms[0]);
            hm.put("border-top-right-radius-2", ((TermList)value).terms[1]);
            return hm;
        } else if (key.equals("border-bottom-left-radius") && value instanceof TermList) {
            HashMap hm = new HashMap();
            hm.put("border-bottom-left-radius", ((TermList)value).terms[0]);
            hm.put("border-bottom-left-radius-2", ((TermList)value).terms[1]);
            return hm;
        } else if (key.equals("border-bottom-right-radius") && value instanceof TermList) {
            HashMap hm = new HashMap();
            hm.put("border-bottom-right-radius", ((TermList)value).terms[0]);
            hm.put("border-bottom-right-radius-2", ((TermList)value).terms[1]);
            return hm;
        }
        if (key.equals("border-radius")) {
            HashMap hm = new HashMap();
            if (!(value instanceof TermList)) {
                hm.put("border-top-left-radius", value);
                hm.put("border-bottom-left-radius", value);
                hm.put("border-top-right-radius", value);
                hm.put("border-bottom-right-radius", value);
                 return hm;
            }

            ArrayList horiz = new ArrayList();
            ArrayList vert = new ArrayList();
            Term[] terms = ((TermList)value).terms;
            if (terms.length == 0) {
                return hm;
            }

            ArrayList list = horiz;
            for (int i = 0; list != null && i < terms.length; i++) {
                if (terms[i] instanceof TermList) {
                    list.add(((TermList)terms[i]).terms[0]);
                    // A '/' separator in a nested list switches collection from horizontal to
                    // vertical radii, following the CSS "h / v" syntax.
                    if (((TermList)terms[i]).separator() == '/') {
                        list = vert;
                    }
                    list.add(((TermList)terms[i]).terms[1]);
                } else {
                    list.add(terms[i]);
                    if (((TermList)value).separator() == '/') {
                        list = vert;
                    }
                }
            }
            Term[] l = new Term[2];
            Term[] r = new Term[2];
            Term[] t = new Term[2];
            Term[] b = new Term[2];

            //horisontal

            if (horiz.size() == 1) {
                Term h = (Term)horiz.get(0);
                l[0] = h;
                r[0] = h;
                t[0] = h;
                b[0] = h;
            } else if (horiz.size() == 2) {
                Term pvh = (Term)horiz.get(0);
                Term h = (Term)horiz.get(1);
                l[0] = pvh;
                r[0] = h;
                t[0] = h;
                b[0] = pvh;
            } else if (horiz.size() == 3) {
                Term pvh = (Term)horiz.get(0);
                Term h = (Term)horiz.get(1);
                Term nxth = (Term)horiz.get(2);

                l[0] = pvh;
                r[0] = h;
                t[0] = h;
                b[0] = nxth;
            } else {
                Term pvh = (Term)horiz.get(0);
                Term h = (Term)horiz.get(1);
                Term nxth = (Term)horiz.get(2);
                Term nxnxth = (Term)horiz.get(3);

                l[0] = pvh;
                r[0] = nxnxth;
                t[0] = h;
                b[0] = nxth;
            }
            hm.put("border-top-left-radius", l[0]);
            // These keys do not follow the CSS corner order. For two values "a b", top-left gets
            // a, bottom-left gets b, top-right gets b and bottom-right gets a. The CSS order is
            // top-left, top-right, bottom-right, bottom-left.
            hm.put("border-bottom-left-radius", r[0]);
            hm.put("border-top-right-radius", t[0]);
            hm.put("border-bottom-right-radius", b[0]);

            // vertical

            if (vert.size() == 0) {
                return hm;
            }
            if (vert.size() == 1) {
                Term v = (Term)vert.get(0);
                l[1] = v;
                r[1] = v;
                t[1] = v;
                b[1] = v;
            } else if (vert.size() == 2) {
                Term pvv = (Term)vert.get(0);
                Term v = (Term)vert.get(1);
                l[1] = pvv;
                r[1] = v;
                t[1] = v;
                b[1] = pvv;
            } else if (vert.size() == 3) {
                Term pvv = (Term)vert.get(0);
                Term v = (Term)vert.get(1);
                Term nxv = (Term)vert.get(2);

                l[1] = pvv;
                r[1] = v;
                t[1] = v;
                b[1] = nxv;
            } else {
                Term pvv = (Term)vert.get(0);
                Term v = (Term)vert.get(1);
                Term nxv = (Term)vert.get(2);
                Term nxnxv = (Term)vert.get(3);

                l[1] = pvv;
                r[1] = nxnxv;
                t[1] = v;
                b[1] = nxv;
            }
            hm.put("border-top-left-radius-2", l[1]);
            hm.put("border-bottom-left-radius-2", r[1]);
            hm.put("border-top-right-radius-2", t[1]);
            hm.put("border-bottom-right-radius-2", b[1]);
            return hm;
        }

        if (key.equals("text-decoration")) {
            HashMap hm = new HashMap();
            Term ud = null;
            Term lt = null;
            Term um = null;

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               if (w.equals("underline")) {
                   ud = terms[i];
               } else if (w.equals("overline")) {
                   um = terms[i];
               } else if (w.equals("line-through")) {
                   lt = terms[i];
               } else if (w.equals("none")) {
                   ud = terms[i];
                   um = terms[i];
                   lt = terms[i];
               }
            }
            if (ud != null) {
                hm.put("text-decoration-u", ud);
            }
            if (um != null) {
                hm.put("text-decoration-o", um);
            }
            if (lt != null) {
                hm.put("text-decoration-s", lt);
            }

            return hm;
        }

        if (key.equals("background")) {
            HashMap hm = new HashMap();
            Term bc = null;
            Term bi = null;
            Term br = null;
            Term sr = null;
            Term px = null;
            Term py = null;

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               // Background "none" also makes the colour transparent unless a colour was already
               // given.
               if (w.equals("none")) {
                   bi = terms[i];
                   if (bc == null) {
                       bc = CssName.fromString("transparent");
                   }
               } else if (w.equals("repeat")
                   || w.equals("repeat-x")
                   || w.equals("repeat-y")
                   || w.equals("no-repeat")
                   || w.equals("scale")) {
                   br = terms[i];
               } else if (w.equals("scroll")
                   || w.equals("fixed")) {
                   sr = terms[i];
               } else if (w.equals("transparent")) {
                   bc = terms[i];
               } else if (isNamedColor(w)) {
                   bc = terms[i];
               } else if (terms[i] instanceof ColorTerm || terms[i] instanceof FunctionTerm) {
                   bc = terms[i];
               } else if (w.equals("none") || terms[i] instanceof UrlTerm) {
                    bi = terms[i];
               } else if (w.equals("inherit")) {
                   if (bi == null) {
                       bi = terms[i];
                   }
                   if (bc == null) {
                       bc = terms[i];
                   }
                   if (br == null) {
                       br = terms[i];
                   }
                   if (sr == null) {
                       sr = terms[i];
                   }
               } else {
                   // The first numeric term ends the parse. Numeric positions and anything after
                   // them are dropped, and only keyword positions are kept.
                   if (terms[i] instanceof PlainNumberTerm || terms[i] instanceof DimensionTerm) {
                       break;
                   }
                   if (px != null) {
                       py = terms[i];
                   } else {
                       px = terms[i];
                   }
               }
            }
            if (bc != null) {
                hm.put("background-color", bc);
            }
            if (bi != null) {
                hm.put("background-image", bi);
            }
            if (br != null) {
                hm.put("background-repeat", br);
            }
            if (sr != null) {
                hm.put("background-attachment", sr);
            }
            if (px != null) {
                hm.put("background-position-x", px);
            }
            if (py != null) {
                hm.put("background-position-y", py);
            }

            return hm;
        }

        if (key.equals("background-position")) {
            HashMap hm = new HashMap();
            Term bx = null;
            Term by = null;

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               if (w.equals("inherit")) {
                   break;
               } else if (terms[i] instanceof PlainNumberTerm || (terms[i] instanceof DimensionTerm && !"%".equals(((DimensionTerm)terms[i]).unit()))) {
                    if (bx == null) {
                        bx = terms[i];
                    } else {
                        if (by == null) {
                            by = terms[i];
                        }
                        break;
                    }
               } else if (terms[i] instanceof DimensionTerm && "%".equals(((DimensionTerm)terms[i]).unit())) {
                   double val = ((DimensionTerm)terms[i]).value();
                   if (bx != null) {
                       if (by == null) {
                           // A percentage position is reduced to a keyword: under 20% becomes top
                           // or left, over 80% becomes bottom or right. A middle percentage for y
                           // stops the parse, and one for x becomes center.
                           if (val < 20) {
                               by = CssName.top;
                           } else if (val > 80) {
                               by = CssName.bottom;
                           } else {
                               break;
                           }
                       } else {
                           break;
                       }
                   } else {
                       if (val < 20) {
                           bx = CssName.left;
                       } else if (val > 80) {
                           bx = CssName.right;
                       } else {
                           bx = CssName.center;
                       }
                   }
               } else if ("top".equals(w)) {
                   by = terms[i];
               } else if ("bottom".equals(w)) {
                   by = terms[i];
               } else if ("left".equals(w)) {
                   bx = terms[i];
               } else if ("right".equals(w)) {
                   bx = terms[i];
               } else {
                   if (bx == null) {
                        bx = terms[i];
                   } else {
                        by = terms[i];
                   }
               }
            }
            // When only one axis is given, the other defaults to middle or center.
            if (bx != null) {
                hm.put("background-position-x", bx);
                if (by == null) {
                    hm.put("background-position-y", CssName.middle);
                }
            }
            if (by != null) {
                hm.put("background-position-y", by);
                if (bx == null) {
                    hm.put("background-position-x", CssName.center);
                }
            }
            return hm;
        }

        if (key.equals("background-size")) {
            HashMap hm = new HashMap();
            Term sx = null;
            Term sy = null;

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               if (w.equals("inherit")) {
                   break;
               } else if (terms[i] instanceof PlainNumberTerm || terms[i] instanceof DimensionTerm) {
                    if (sx == null) {
                        sx = terms[i];
                    } else {
                        if (sy == null) {
                            sy = terms[i];
                        }
                        break;
                    }
               } else {
                   if ("auto".equals(w)) {
                       // auto is assigned by position: index 0 is width and index 1 is height.
                       if (i == 0) {
                        sx = terms[i];
                       }
                       if (i == 1) {
                        sy = terms[i];
                       }
                   } else if ("contain".equals(w)) {
                       sx = sy = terms[i];
                       break;
                   } else if ("cover".equals(w)) {
                       sx = sy = terms[i];
                       break;
                   } else {
                        if (sx == null) {
                                sx = terms[i];
                        } else {
                                sy = terms[i];
                        }
                   }
               }
            }
            if (sx != null) {
                hm.put("background-size-x", sx);
            }
            if (sy != null) {
                hm.put("background-size-y", sy);
            }
            return hm;
        }

        return value;
    }

    /**
     * Maps the border keywords to pixel widths: thin is 2, medium is 4 and thick is 6. Any other
     * term is returned unchanged.
     */
    public static Term normalizeBorderWidth(Term t) {
        String val = t.toString();
        if ("thin".equalsIgnoreCase(val)) {
            t = new PlainNumberTerm(2);
        }
        if ("medium".equalsIgnoreCase(val)) {
            t = new PlainNumberTerm(4);
        }
        if ("thick".equalsIgnoreCase(val)) {
            t = new PlainNumberTerm(6);
        }
        return t;
    }

    public static String[] toStringArray(Term t) {
        Term[] values = null;
        if (t instanceof TermList) {
            values = ((TermList)t).terms;
        } else {
            values = new Term[] {t};
        }

        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].toString().trim();
        }
        return strings;
    }

    private static final HashMap splitListStyle(String[] keys, Term style) {
                Term type = null;
                Term pos = null;
                Term image = null;
                HashMap hm = new HashMap();


            Term[] terms = null;
            if (style instanceof TermList) {
                terms = ((TermList)style).terms;
            } else {
                terms = new Term[] {style};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               if (w.equals("inside") || w.equals("outside")) {
                   pos = terms[i];
               } else if (w.equals("none")) {
                    if (type == null) {
                        type = terms[i];
                    } else {
                        image = terms[i];
                    }
               } else if (terms[i] instanceof UrlTerm) {
                   image = terms[i];
               } else {
                   type = terms[i];
               }
            }
            if (type != null) {
                hm.put(keys[0], type);
            }
            if (pos != null) {
                hm.put(keys[1], pos);
            }
            if (image != null) {
                hm.put(keys[2], image);
            }

            return hm;
    }

    private static final HashMap splitBorder(String[] keys, Term border) {
                // Width defaults to the 3px DEFAULT_BORDER_WIDTH. Identity comparison with it
                // tells whether a width was set explicitly, and "none" before any width forces the
                // width to 0.
                Term width = DEFAULT_BORDER_WIDTH;
                Term style = null;
                Term color = null;
                HashMap hm = new HashMap();


            Term[] terms = null;
            if (border instanceof TermList) {
                terms = ((TermList)border).terms;
            } else {
                terms = new Term[] {border};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
               String w = terms[i].toString().toLowerCase();
               if (terms[i] instanceof ColorTerm || terms[i] instanceof FunctionTerm) {
                   color = terms[i];
               } else if (isNamedColor(w)) {
                  color = terms[i];
               } else if (w.equals("thin") || w.equals("medium") || w.equals("thick")) {
                    if (width == DEFAULT_BORDER_WIDTH) {
                        width = terms[i];
                    }
               } else {
                   if (w.equals("none") && width == DEFAULT_BORDER_WIDTH) {
                        width = new PlainNumberTerm(0);
                   }
                   if (w.equals("none")
                        || w.equals("dotted")
                        || w.equals("dashed")
                        || w.equals("solid")
                        || w.equals("double")
                        || w.equals("groove")
                        || w.equals("ridge")
                        || w.equals("inset")
                        || w.equals("outset")) {
                        if (style == null) {
                            style = terms[i];
                        }
                   } else {
                       // Any term that is not a colour, keyword width or style is taken as the
                       // width, and a later one overrides an earlier one.
                       width = terms[i];
                   }
               }
            }
            if (width != null) {
                hm.put(keys[0], width);
            }
            if (style != null) {
                hm.put(keys[1], style);
            }
            if (color != null) {
                hm.put(keys[2], color);
            }

            return hm;
    }

    /**
     * Keys are in top, right, bottom, left order. Following the CSS rules, one value fills all
     * four, two values give vertical and horizontal, and three values reuse the second for the
     * left side. A CssName containing ':' makes the whole expansion return empty.
     */
    private static final HashMap<String, Term> expandFourSides(String[] keys, Term value) {
            HashMap hm = new HashMap();

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }
            for (int i = 0; i < terms.length; i++) {
                if (terms[i] instanceof CssName && terms[i].toString().contains(":")) {
                    return hm;
                }
            }


            for (int i = 0; i < keys.length;) {
                if (i < terms.length) {
                    hm.put(keys[i], terms[i]);
                    i++;
                    continue;
                }
                // With one term, all sides copy terms[0]. At i == 2, bottom copies top and left
                // copies right. At i == 3, left copies right.
                if (i < 2) {
                    hm.put(keys[1], terms[0]);
                    hm.put(keys[2], terms[0]);
                    hm.put(keys[3], terms[0]);
                } else {
                    if (i < 3) {
                        hm.put(keys[2], terms[0]);
                    }
                    hm.put(keys[3], terms[1]);
                }

                break;
            }

            return hm;
    }

    private static final HashMap<String, Term> expandFlex(Term value) {
            HashMap hm = new HashMap();

            Term[] terms = null;
            if (value instanceof TermList) {
                terms = ((TermList)value).terms;
            } else {
                terms = new Term[] {value};
            }

            if (terms.length == 0) {
                return hm;
            }

            // Expands 1 to 3 flex terms in the CSS way. A single number sets grow with shrink 1
            // and basis auto. auto gives 1 1 auto, and none gives 0 0 auto. Four or more terms
            // produce an empty map.
            switch (terms.length) {
                case 1 :
                    if (terms[0] instanceof PlainNumberTerm) {
                        hm.put("flex-grow", terms[0]);
                        hm.put("flex-shrink", new PlainNumberTerm(1));
                        hm.put("flex-basis", CssName.fromString("auto"));
                    } else if (terms[0] == CssName.auto) {
                        hm.put("flex-grow", new PlainNumberTerm(1));
                        hm.put("flex-shrink", new PlainNumberTerm(1));
                        hm.put("flex-basis", CssName.fromString("auto"));
                    } else if (terms[0] == CssName.none) {
                        hm.put("flex-grow", new PlainNumberTerm(0));
                        hm.put("flex-shrink", new PlainNumberTerm(0));
                        hm.put("flex-basis", CssName.fromString("auto"));
                    } else {
                        hm.put("flex-grow", new PlainNumberTerm(0));
                        hm.put("flex-shrink", new PlainNumberTerm(1));
                        hm.put("flex-basis", terms[0]);
                    }
                break;
                case 2:
                    if (terms[0] instanceof PlainNumberTerm && terms[1] instanceof PlainNumberTerm) {
                        hm.put("flex-grow", terms[0]);
                        hm.put("flex-shrink", terms[1]);
                        hm.put("flex-basis", CssName.fromString("auto"));
                    } else if (terms[0] instanceof PlainNumberTerm) {
                        hm.put("flex-grow", terms[0]);
                        hm.put("flex-shrink", new PlainNumberTerm(1));
                        hm.put("flex-basis", terms[1]);
                    } else {
                        hm.put("flex-grow", terms[1]);
                        hm.put("flex-shrink", new PlainNumberTerm(1));
                        hm.put("flex-basis", terms[0]);
                    }
                break;
                case 3:
                    hm.put("flex-grow", terms[0]);
                    hm.put("flex-shrink", terms[1]);
                    hm.put("flex-basis", terms[2]);
                break;
            }
            return hm;
    }

    public static boolean isNamedColor(String s) {
        if (s == null) {
            return false;
        }
        s = s.toLowerCase();
        // colorNames is a snapshot of namedColors' keys taken in the static block, so
        // "transparent" counts as a named colour here.
        for (int i = 0; i < colorNames.length; i++) {
            if (colorNames[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a byte count with a one or two digit fraction after a comma. For example, 1536 gives
     * integer 1 and f = 512 / 10 = "51", shown as "1,51 KB". The boundaries use >, so exactly 1024
     * is "1024 bytes".
     */
    public static final String formatSize(long size) {
        long integer;
        String f;
        String name;

        if (size > 1073741824L) {
            integer = size / 1073741824L;
            f = Long.toString(size % 1073741824L / 10737418L);
            name = " GB";
        } else if (size > 1048576L) {
            integer = size / 1048576L;
            f = Long.toString(size % 1048576L / 104L);
            name = " MB";
        } else {
            if (size <= 1024L) {
                if (size == 1) {
                    return "1 byte";
                } else {
                    return Long.toString(size) + " bytes";
                }
            }
            integer = size / 1024L;
            f = Long.toString(size % 1024L / 10L);
            name = " KB";
        }

        if (f.length() > 2) {
            f = f.substring(0, 2);
        }

        if ("0".equals(f)) {
            f = "";
        } else if (f.endsWith("0")) {
            // A two-digit fraction ending in 0 drops the trailing zero: "50" becomes ",5".
            f = "," + f.substring(0, 1);
        } else {
            f = "," + f;
        }
        return Long.toString(integer) + f + name;
    }

    public Iterator getErrors() {
        return stylesheetParser.getErrorIterator();
    }

    /**
     * Backslash-escapes characters that would end or split a CSS value, so the text can be placed
     * back into a declaration.
     */
    public static String escapeValue(String value) {
        StringBuilder buf = new StringBuilder();
        int len = value.length();
        for (int i = 0; i < len; i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == ';' || c == ':' || c == '!' || c == ',' ||
                    c == '{' || c == '}' || c == '\'' || c == '"') {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public static String escapeIdentifier(String ident) {
        StringBuilder buf = new StringBuilder();
        int len = ident.length();
        for (int i = 0; i < len; i++) {
            char c = ident.charAt(i);
            // A leading '-', and any ':' or '.', is escaped so the text is still read as one
            // identifier rather than as pseudo-class, class or signed syntax.
            if ((c == '-' && i == 0) || c == ':' || c == '.') {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    }

    public static void placeholder() {

    }

    /**
     * A static form of the unit conversion in convertValue, taking an explicit zoom. Unitless
     * numbers and px are Fixed, and non-length terms return Length.UNDEFINED.
     */
    public static Length toLength(Term term, float zoom, boolean printUnits) {
        if (!(term instanceof DimensionTerm) && !(term instanceof PlainNumberTerm)) {
            return Length.UNDEFINED;
        }
        double sc = DEFAULT_ZOOM;
        if (zoom > 0.0f) {
            sc = 1.0f / zoom;
        }
        double value;
        String unit = null;

        if (term instanceof PlainNumberTerm) {
            value = ((PlainNumberTerm)term).number().doubleValue();
        } else {
            value = ((DimensionTerm)term).value();
            unit = ((DimensionTerm)term).unit();
        }
        
        Object v = Length.UNDEFINED;
        if (unit != null && !"px".equals(unit)) {
            if ("em".equals(unit)) {
                v = Length.ofDouble(Length.Type.Relative, value);
            } else if ("rem".equals(unit)) {
                v = Length.ofDouble(Length.Type.RootRelative, value);
            } else if ("ex".equals(unit)) {
                v = Length.ofDouble(Length.Type.Relative, value / 2.0);
            } else if ("%".equals(unit)) {
                v = Length.ofDouble(Length.Type.Percent, value / 100.0);
            } else if ("cm".equals(unit)) {
                v = printUnits? Length.ofUnit(Length.Type.Fixed, value, Length.Unit.CM) :
                        Length.ofDouble(Length.Type.Fixed, value * 10.0 * POINTS_PER_MM * sc);
            } else if ("mm".equals(unit)) {
                v = printUnits? Length.ofUnit(Length.Type.Fixed, value, Length.Unit.MM) :
                        Length.ofDouble(Length.Type.Fixed, value * POINTS_PER_MM * sc);
            } else if ("in".equals(unit)) {
                v = printUnits? Length.ofUnit(Length.Type.Fixed, value, Length.Unit.IN) :
                        Length.ofDouble(Length.Type.Fixed, value * POINTS_PER_INCH * sc);
            } else if ("pt".equals(unit)) {
                v = printUnits? Length.ofUnit(Length.Type.Fixed, value, Length.Unit.PT) :
                        Length.ofDouble(Length.Type.Fixed, value * sc);
            } else if ("pa".equals(unit) || "pc".equals(unit)) {
                v = printUnits? Length.ofUnit(Length.Type.Fixed, value, Length.Unit.PA) :
                        Length.ofDouble(Length.Type.Fixed, value * 12.0 * sc);
            // angles
            } else if ("deg".equals(unit)) {
              v = Length.ofDouble(Length.Type.Fixed, value);
            } else if ("rad".equals(unit)) {
              // Angles come out as Fixed lengths in inconsistent scales: deg stays in degrees, rad
              // and grad become a 0..1 fraction, and turn becomes degrees (0.25turn gives 90).
              v = Length.ofDouble(Length.Type.Fixed, value % 6.283185 / 6.283185);
            } else if ("grad".equals(unit)) {
              v = Length.ofDouble(Length.Type.Fixed, value % 400.0 / 400.0);
            } else if ("turn".equals(unit)) {
              v = Length.ofDouble(Length.Type.Fixed, value * 360.0 % 360.0);
            } else if ("fr".equals(unit)) {
              v = Length.ofDouble(Length.Type.Fraction, value);
            }
        } else {
            v = Length.ofDouble(Length.Type.Fixed, value);
        }
        return (Length)v;
    }
}
