/*
 * Keeps a registry from lowercase, style-suffixed font names to font-file resources, resolves a
 * requested font-family list into a FontHolder with caching and staged fallback, and splits text
 * into runs by Unicode script so each run can get a suitable font. The constructor seeds twelve
 * built-in faces and then reads name-to-file mapping properties from each given location, indexing
 * a font directory itself when no mapping file exists and auto-indexing is enabled. addFont,
 * addFontAlias and assignToFamily then change the registry, the alias map and the per-family
 * fallback order that lookups use. getFontMetrics normalizes the names, checks its composite-key
 * cache and calls findFontMetrics, which shares the registry, the per-face cache entries and one
 * exclusion set across its stages. Static helpers detect script boundaries and right-to-left text,
 * and generateFontPropertiesFile writes a directory index in the mapping-file format the
 * constructor reads.
 */
package com.melvatro.fonts;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedResource;
import com.melvatro.cache.FileCache;
import com.melvatro.util.AbstractStyle;
import com.melvatro.util.PdfTextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

public class FontCache extends AbstractStyle
{
    /**
     * The FileCache that turns every path or name handled here into a CachedResource; the
     * constructor also reads its properties and briefly changes its autoIndexing flag.
     */
    public FileCache cache;
    /**
     * Parsed font files keyed by the exact path string given to getTrueType; entries are only
     * added, so each path is parsed at most once per instance.
     */
    private Map<String, FontEncoding> trueTypeFonts;
    /**
     * Holds two key shapes: composite keys from buildKey in getFontMetrics, such as
     * arial:serif:bold:12.0, and per-face keys from findFontMetrics made of a styled name, a space
     * and the size, such as arial bold 12.0.
     */
    private Map<String, FontHolder> fontMetricsCache;
    /**
     * Central registry from lowercase name plus style words (for example times new roman bold
     * italic) to the resource holding that face; every lookup in findFontMetrics uses exactly this
     * key shape.
     */
    private Map<String, CachedResource> fontItems;
    /**
     * Null until addFontAlias first runs; maps a lowercase alias to the lowercase name
     * getFontMetrics should look up instead, and getFontMetrics checks for null before using it.
     */
    private Map<String, String> fontAliases;
    /**
     * Null until addFont first receives a substitute; maps a lowercase registered name to the
     * display name set on the FontHolder that getFontMetrics returns for that name.
     */
    private Map<String, String> fontSubstitutes;
    /**
     * When true, getFontMetrics stores nothing under its composite key, while findFontMetrics
     * still caches its per-face entries.
     */
    public boolean noMetricsCache;
    public boolean embedFonts;
    public boolean useCache;
    private boolean applyKerning;
    /**
     * Ordered fallback names per family, tried front to back in the third stage of
     * findFontMetrics; they are per-instance arrays that assignToFamily reorders in place or
     * replaces.
     */
    private String[] serifFallbacks;
    private String[] sansFallbacks;
    private String[] monoFallbacks;
    /**
     * Read from the FileCache properties in the constructor; only the exact lowercase text true
     * turns on indexing of a font directory that has no mapping file, so TRUE does not.
     */
    public static final String AUTOINDEX_PROPERTY = "melvatro.autoindex.fonts";
    /**
     * Name of the mapping file, a properties file whose keys are font names with optional style
     * words and whose values are file paths relative to the fonts directory.
     */
    public static final String MAPPING_FILE_NAME = "pd4fonts.properties";
    /**
     * Optional key inside a mapping file that replaces the base directory for its relative paths;
     * the constructor removes it before registering entries so it is not treated as a font name.
     */
    public static final String FONT_DIR_LOCATION_PROPERTY = "font.dir.location";
    public static final String DEFAULT_FONTS_LOCATION = "java:/defaultfonts";
    /**
     * Matches one ASCII punctuation character other than round, square and curly brackets, so
     * brackets stay significant when text is split into script runs.
     */
    private static final String PUNCTUATION_REGEX = "[\\p{Punct}&&[^()\\[\\]{}]]";
    private static final Pattern PUNCTUATION_PATTERN;
    private static HashMap blockStarts;
    
    public FontCache(final FileCache cache) throws ForcedTerminationException {
        this(cache, null, true, false, false);
    }
    
    /**
     * Each entry of array names a mapping file or a font directory; null entries are skipped, and
     * entries that cannot be read are logged and skipped unless they resolve to a directory. Later
     * entries can replace names registered by earlier ones under the availability rule applied at
     * registration.
     */
    public FontCache(final FileCache cache, final String[] array, final boolean embedFonts, final boolean useCache, final boolean applyKerning) throws ForcedTerminationException {
        // The superclass receives the FileCache log level and a fixed label; log calls below pass
        // a numeric level first and the message second.
        super(cache.getLogLevel(), "FONT CACHE");
        this.serifFallbacks = new String[] { "times new roman", "customserif1", "customserif2", "customserif3", "customserif4", "customserif5", "ms mincho", "mingliu", "simsun", "mangal", "david", "batang", "lucida sans regular", "ms gothic", "gulim", "gulimche" };
        this.sansFallbacks = new String[] { "arial", "customsans1", "customsans2", "customsans3", "customsans4", "customsans5", "ms gothic", "mingliu", "simsun", "mangal", "david", "gulim", "lucida sans regular", "ms mincho", "batang", "gulimche", "ha_mingliu" };
        this.monoFallbacks = new String[] { "courier new", "custommono1", "custommono2", "custommono3", "custommono4", "custommono5", "ms gothic", "mingliu", "simsun", "mangal", "david", "gulimche", "lucida sans regular", "ms mincho", "batang", "gulim" };
        this.cache = cache;
        this.embedFonts = embedFonts;
        this.useCache = useCache;
        this.applyKerning = applyKerning;
        // Auto-indexing stays off when the FileCache has no properties or the property holds
        // anything but true.
        final boolean autoIndexing = (cache.properties == null) ? false : "true".equals(cache.properties.getProperty("melvatro.autoindex.fonts", "false"));
        this.fontItems = new HashMap<String, CachedResource>();
        this.fontMetricsCache = new HashMap<String, FontHolder>();
        this.trueTypeFonts = new HashMap<String, FontEncoding>();
        // The built-in faces go in first so mapping files can replace them. Their style numbers
        // use bit 1 for bold and bit 2 for italic, the same bits extendNameWithStyle turns into
        // suffixes, so arial bold italic gets 3.
        this.fontItems.put("arial", new StandardFont("arial", 0, FontFamily.SANS, cache));
        this.fontItems.put("arial bold", new StandardFont("arial", 1, FontFamily.SANS, cache));
        this.fontItems.put("arial italic", new StandardFont("arial", 2, FontFamily.SANS, cache));
        this.fontItems.put("arial bold italic", new StandardFont("arial", 3, FontFamily.SANS, cache));
        this.fontItems.put("times new roman", new StandardFont("times new roman", 0, FontFamily.SERIF, cache));
        this.fontItems.put("times new roman bold", new StandardFont("times new roman", 1, FontFamily.SERIF, cache));
        this.fontItems.put("times new roman italic", new StandardFont("times new roman", 2, FontFamily.SERIF, cache));
        this.fontItems.put("times new roman bold italic", new StandardFont("times new roman", 3, FontFamily.SERIF, cache));
        this.fontItems.put("courier new", new StandardFont("courier new", 0, FontFamily.MONO, cache));
        this.fontItems.put("courier new bold", new StandardFont("courier new", 1, FontFamily.MONO, cache));
        this.fontItems.put("courier new italic", new StandardFont("courier new", 2, FontFamily.MONO, cache));
        this.fontItems.put("courier new bold italic", new StandardFont("courier new", 3, FontFamily.MONO, cache));
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                this.log((short)128, "init: " + array[i]);
                String s = array[i];
                if (s == null) {
                    continue;
                }
                CachedResource cachedResource = cache.getItem(s);
                // A java: location that does not resolve by itself is retried as a directory
                // holding the mapping file, so java:/defaultfonts becomes
                // java:/defaultfonts/pd4fonts.properties.
                if (cachedResource == null && s.startsWith("java:") && !s.endsWith("pd4fonts.properties")) {
                    this.log((short)128, "cannot read '" + s + "'");
                    s = s + "/" + "pd4fonts.properties";
                    cachedResource = cache.getItem(s);
                }
                // Missing, unavailable or unreadable local resources are skipped, except
                // directories, which may still hold a mapping file or be auto-indexed.
                if (cachedResource == null || !cachedResource.isAvailable() || (cachedResource.getLocalFile() != null && !cachedResource.getLocalFile().canRead())) {
                    this.log((short)128, "cannot read '" + s + "'");
                    if (cachedResource == null || !cachedResource.isDirectory()) {
                        continue;
                    }
                }
                // substring becomes the base directory for relative font paths and mappingPath the
                // properties file to read. For java:/defaultfonts/pd4fonts.properties the base
                // drops the 19-character file name and its slash, giving java:/defaultfonts; for
                // other mapping files it is the parent of the local file.
                String substring = null;
                final String mappingPath;
                if (!s.endsWith("pd4fonts.properties")) {
                    substring = s;
                    mappingPath = substring + "/" + "pd4fonts.properties";
                }
                else {
                    mappingPath = s;
                    if (s.startsWith("java:")) {
                        substring = s.substring(0, s.length() - "pd4fonts.properties".length() - 1);
                    }
                    else if (cachedResource.getLocalFile() != null) {
                        substring = cachedResource.getLocalFile().getParent();
                    }
                }
                Properties indexFontDir = null;
                // The mapping file is fetched again through the cache because mappingPath differs
                // from s when s named a directory.
                final byte[] loadData = cache.getItem(mappingPath).loadData();
                if (loadData == null) {
                    if (!autoIndexing) {
                        this.log((short)2, "not found a mapping file by: " + array[i]);
                        continue;
                    }
                    this.log((short)128, "not found a mapping file by: " + array[i] + "; autoindexing the font dir");
                    // The FileCache flag is forced on only while indexing and then set back to the
                    // caller's value, so the change does not carry into later lookups.
                    final boolean autoIndexing2 = cache.autoIndexing;
                    cache.autoIndexing = true;
                    indexFontDir = this.indexFontDir(substring, null);
                    cache.autoIndexing = autoIndexing2;
                }
                Properties properties2;
                if (indexFontDir != null) {
                    properties2 = indexFontDir;
                }
                else {
                    try {
                        properties2 = new Properties();
                        properties2.load(new ByteArrayInputStream(loadData));
                    }
                    catch (IOException ex) {
                        this.log((short)2, s + " not found or not readable");
                        continue;
                    }
                    catch (NullPointerException ex) {
                        this.log((short)2, s + " not found or not readable.");
                        continue;
                    }
                    // A font.dir.location entry replaces the base directory and gets a trailing
                    // slash if it has none; URL and java: locations are taken as they are.
                    final String property = properties2.getProperty("font.dir.location");
                    if (property != null) {
                        properties2.remove("font.dir.location");
                        substring = property;
                        if (!substring.endsWith("/") && !substring.endsWith("\\")) {
                            substring += "/";
                        }
                        if (!substring.startsWith("http:") && !substring.startsWith("https:") && !substring.startsWith("java:")) {
                            final File file = new File(substring);
                            final File file2 = new File(s);
                            File parentFile;
                            if (file2.isDirectory()) {
                                parentFile = file2;
                            }
                            else {
                                parentFile = file2.getParentFile();
                            }
                            // Only when the configured local path does not exist as written is it
                            // tried relative to the mapping's directory (s itself when s is a
                            // directory, else its parent); if that also fails, the configured text
                            // is kept.
                            if (!file.exists()) {
                                final File file3 = new File(parentFile, substring);
                                if (file3.exists()) {
                                    substring = file3.getAbsolutePath();
                                }
                            }
                        }
                        this.log((short)128, "resolved fonts dir: " + substring);
                    }
                }
                // Each key becomes a lowercase registry name and each value a path under the base
                // directory with backslashes turned into forward slashes; with base fonts, key
                // Arial Bold and value sub\arialbd.ttf register arial bold ->
                // fonts/sub/arialbd.ttf.
                final Enumeration<Object> keys = properties2.keys();
                while (keys.hasMoreElements()) {
                    final String str = (String)keys.nextElement();
                    final String str2 = (String)properties2.get(str);
                    final String normalizePath = normalizePath(substring + "/" + str2);
                    final String lowerCase = str.toLowerCase();
                    final CachedResource cachedResource2 = cache.getItem(normalizePath);
                    final CachedResource cachedResource3 = this.fontItems.get(lowerCase);
                    // An entry that is already available, such as a built-in face, is replaced
                    // only when the new file is available too; a name with no available entry gets
                    // the new resource even if it is unavailable, and findFontMetrics then skips
                    // it.
                    if (cachedResource3 != null && cachedResource3.isAvailable()) {
                        if (!cachedResource2.isAvailable()) {
                            continue;
                        }
                        this.fontItems.put(lowerCase, cachedResource2);
                        this.log((short)128, "registering (overwrite existent): " + lowerCase + " -> " + normalizePath);
                    }
                    else {
                        this.fontItems.put(lowerCase, cachedResource2);
                        this.log((short)128, "registering: " + lowerCase + " -> " + normalizePath);
                    }
                }
            }
        }
    }
    
    @Override
	public void log(final short n, final String s) {
        super.log(n, s);
    }
    
    public static void clearCache() {
    }
    
    /**
     * Replaces each backslash (character 92) with a forward slash; a string without backslashes is
     * returned as the same instance.
     */
    private static String normalizePath(final String s) {
        if (s.indexOf(92) < 0) {
            return s;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            sb.append((char)((char1 == '\\') ? '/' : char1));
        }
        return sb.toString();
    }
    
    /**
     * Registers name s with bold flag b and italic flag b2, first by copying an existing entry
     * named in the comma-separated alias list s2, else from font file s3. s4, when given, is
     * stored unquoted as the display name for s. Returns true only when a registry entry was
     * written.
     */
    public boolean addFont(String s, final String s2, final boolean b, final boolean b2, final String s3, final String s4) throws ForcedTerminationException {
        if (s == null || "".equals(s.trim())) {
            return false;
        }
        // The substitute name is stored before aliases or file are checked, so it stays even when
        // the method later returns false.
        if (s4 != null) {
            if (this.fontSubstitutes == null) {
                this.fontSubstitutes = new HashMap<String, String>();
            }
            this.fontSubstitutes.put(s.toLowerCase(), PdfTextUtils.unquote(s4));
        }
        // Style code is 1 for bold, 2 for italic and 3 for both, so Foo with b and b2 true becomes
        // the key foo bold italic.
        final String extendNameWithStyle = extendNameWithStyle(s.toLowerCase(), (b ? 1 : 0) | (b2 ? 2 : 0));
        if (s2 != null && s2.trim().length() > 0) {
            final String[] split = s2.split(",");
            for (int i = 0; i < split.length; ++i) {
                final String extendNameWithStyle2 = extendNameWithStyle(split[i], (b ? 1 : 0) | (b2 ? 2 : 0));
                final CachedResource cachedResource = this.fontItems.get(extendNameWithStyle2);
                // The first alias already registered under the same style wins and ends the
                // method; aliases are trimmed and lowercased by extendNameWithStyle, so a list
                // like Helvetica, Arial matches arial.
                if (cachedResource != null) {
                    this.fontItems.put(extendNameWithStyle, cachedResource);
                    this.log((short)128, "registering by API (aliasing existent): " + extendNameWithStyle + " -> " + extendNameWithStyle2);
                    // For a regular-style registration the alias's bold, italic and bold italic
                    // entries are copied as well, each only if present, so the new name gains the
                    // whole set of faces at once.
                    if (!b && !b2) {
                        final String extendNameWithStyle3 = extendNameWithStyle(extendNameWithStyle2, 1);
                        final String extendNameWithStyle4 = extendNameWithStyle(extendNameWithStyle, 1);
                        final CachedResource cachedResource2 = this.fontItems.get(extendNameWithStyle3);
                        if (cachedResource2 != null) {
                            this.fontItems.put(extendNameWithStyle4, cachedResource2);
                            this.log((short)128, "registering by API (aliasing existent): " + extendNameWithStyle4 + " -> " + extendNameWithStyle3);
                        }
                        final String extendNameWithStyle5 = extendNameWithStyle(extendNameWithStyle2, 2);
                        final String extendNameWithStyle6 = extendNameWithStyle(extendNameWithStyle, 2);
                        final CachedResource cachedResource3 = this.fontItems.get(extendNameWithStyle5);
                        if (cachedResource3 != null) {
                            this.fontItems.put(extendNameWithStyle6, cachedResource3);
                            this.log((short)128, "registering by API (aliasing existent): " + extendNameWithStyle6 + " -> " + extendNameWithStyle5);
                        }
                        final String extendNameWithStyle7 = extendNameWithStyle(extendNameWithStyle2, 3);
                        final String extendNameWithStyle8 = extendNameWithStyle(extendNameWithStyle, 3);
                        final CachedResource cachedResource4 = this.fontItems.get(extendNameWithStyle7);
                        if (cachedResource4 != null) {
                            this.fontItems.put(extendNameWithStyle8, cachedResource4);
                            this.log((short)128, "registering by API (aliasing existent): " + extendNameWithStyle8 + " -> " + extendNameWithStyle7);
                        }
                    }
                    return true;
                }
            }
        }
        if (s3 == null || "".equals(s3.trim())) {
            return false;
        }
        final String lowerCase = s3.toLowerCase();
        // Accepted files end in .ttf, .otf or .woff, or contain .ttc_ after the first character,
        // which is the form indexFontDir gives one face of a collection, such as fonts.ttc_2.
        if (!lowerCase.endsWith(".ttf") && !lowerCase.endsWith(".otf") && lowerCase.indexOf(".ttc_") <= 0 && !lowerCase.endsWith(".woff")) {
            return false;
        }
        final String normalizePath = normalizePath(s3);
        final CachedResource cachedResource5 = this.cache.getItem(normalizePath);
        if (cachedResource5.isMissing()) {
            this.log((short)16, "font file not found: " + s3);
            return false;
        }
        // The file is loaded and parsed once as a trial; the FontEncoding is discarded, and any
        // exception turns into a logged unsupported-format message and a false result.
        cachedResource5.ensureLoaded();
        try {
            new FontEncoding(this, cachedResource5.getLocalFile().toString());
        }
        catch (Exception ex) {
            this.log((short)16, "Unsupported font file format of " + s3);
            return false;
        }
        // Same replacement rule as in the constructor, except that a refused replacement of an
        // available entry is logged and returns false.
        final CachedResource cachedResource6 = this.fontItems.get(extendNameWithStyle);
        if (cachedResource6 != null && cachedResource6.isAvailable()) {
            if (!cachedResource5.isAvailable()) {
                this.log((short)16, "cannot register not existent font file: " + extendNameWithStyle + " -> " + normalizePath);
                return false;
            }
            this.fontItems.put(extendNameWithStyle, cachedResource5);
            this.log((short)128, "registering by API (overwrite existent): " + extendNameWithStyle + " -> " + normalizePath);
        }
        else {
            this.fontItems.put(extendNameWithStyle, cachedResource5);
            this.log((short)128, "registering by API: " + extendNameWithStyle + " -> " + normalizePath);
        }
        return true;
    }
    
    /**
     * Maps alias s2 to the registered name s, both lowercased; the first argument is the target.
     * Null or blank arguments are ignored. getFontMetrics applies the mapping to each requested
     * name before any lookup.
     */
    public void addFontAlias(final String s, final String s2) {
        if (s == null || "".equals(s.trim())) {
            return;
        }
        if (s2 == null || "".equals(s2.trim())) {
            return;
        }
        if (this.fontAliases == null) {
            this.fontAliases = new HashMap<String, String>();
        }
        this.fontAliases.put(s2.toLowerCase(), s.toLowerCase());
    }
    
    /**
     * Moves name s to the front of the fallback list of the given family so the third stage of
     * findFontMetrics tries it first. A name already present moves to index 0 and the entries
     * before it shift back one, keeping the length: gulim at index 11 of the sans list ends at 0
     * and arial moves to 1. An absent name is prepended in a new array one entry longer.
     */
    public void assignToFamily(final String s, final FontFamily fontFamily) {
        if (s == null || "".equals(s.trim())) {
            return;
        }
        if (fontFamily == null) {
            return;
        }
        final String lowerCase = s.toLowerCase();
        // Any family other than SANS or MONO uses the serif list; array is the field itself, so
        // the shift below edits the stored list in place.
        String[] array = this.serifFallbacks;
        if (fontFamily == FontFamily.SANS) {
            array = this.sansFallbacks;
        }
        else if (fontFamily == FontFamily.MONO) {
            array = this.monoFallbacks;
        }
        for (int i = 0; i < array.length; ++i) {
            if (array[i].equals(lowerCase)) {
                if (i == 0) {
                    return;
                }
                for (int j = i; j > 0; --j) {
                    array[j] = array[j - 1];
                }
                array[0] = lowerCase;
                return;
            }
        }
        final String[] array2 = new String[array.length + 1];
        array2[0] = lowerCase;
        for (int k = 0; k < array.length; ++k) {
            array2[k + 1] = array[k];
        }
        if (fontFamily == FontFamily.SANS) {
            this.sansFallbacks = array2;
        }
        else if (fontFamily == FontFamily.MONO) {
            this.monoFallbacks = array2;
        }
        else {
            this.serifFallbacks = array2;
        }
    }
    
    /**
     * Returns the parsed font for path s, building and caching it on first request; if parsing
     * throws IOException nothing is cached.
     */
    public FontEncoding getTrueType(final String s) throws IOException {
        final FontEncoding fontEncoding = this.trueTypeFonts.get(s);
        if (fontEncoding != null) {
            return fontEncoding;
        }
        final FontEncoding fontEncoding2 = new FontEncoding(this, s);
        this.trueTypeFonts.put(s, fontEncoding2);
        return fontEncoding2;
    }
    
    /**
     * Resolves family list array, style bits n (1 bold, 2 italic), size n2 and the optional text s
     * into a FontHolder. A cached holder is returned if it can render s; otherwise the regular
     * face is found, then the styled face, then, if needed, a face that can render s.
     */
    public FontHolder getFontMetrics(String[] array, final int n, final float n2, final String s) throws ForcedTerminationException {
        // Null or empty lists fall back to arial, which also spares buildKey an empty array.
        if (array == null || array.length == 0) {
            array = new String[] { "arial" };
        }
        // The names are copied because buildKey trims its argument in place, so the caller's array
        // is untouched. Aliases are applied after lowercasing and only one step deep, so an alias
        // of an alias is not followed.
        final String[] names = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            names[i] = array[i].toLowerCase();
            if (this.fontAliases != null) {
                final String s2 = this.fontAliases.get(names[i]);
                if (s2 != null) {
                    names[i] = s2;
                }
            }
        }
        HashSet<String> set = null;
        final String key = buildKey(names, n, n2);
        this.log((short)128, "lookup: " + key);
        final FontHolder fontHolder = this.fontMetricsCache.get(key);
        // A cached holder that cannot render s is not returned; the search below runs and its
        // result is attached to that cached holder as a fallback for s.
        if (fontHolder != null && fontHolder.canRender(s)) {
            return fontHolder;
        }
        // The regular face is searched first, without text, and one exclusion set is passed to
        // every search of this call so a name found unusable is not tried again.
        final FontHolder fontMetrics = this.findFontMetrics(names, 0, n2, null, (set = new HashSet<String>()));
        FontHolder fontHolder2;
        // The styled face is stored on the regular holder as a style variant: it is read with
        // getStyleVariant first and searched and stored only when absent. For style 0 the regular
        // holder is set as its own variant.
        if (n == 0) {
            fontHolder2 = fontMetrics;
            fontMetrics.setStyleVariant(0, fontMetrics);
        }
        else {
            final FontHolder styleVariant = fontMetrics.getStyleVariant(n);
            if (styleVariant != null) {
                fontHolder2 = styleVariant;
            }
            else {
                final FontHolder fontMetrics2 = this.findFontMetrics(names, n, n2, null, set);
                fontMetrics.setStyleVariant(n, fontMetrics2);
                fontHolder2 = fontMetrics2;
            }
        }
        // When the chosen face cannot render s, candidates are taken from the fallbacks remembered
        // on the regular holder and on the styled holder, each searched with the requested style
        // and text when absent and then remembered. The regular holder's candidate wins only when
        // its score is lower, and is then marked as a substitute with flag 4.
        if (s != null && s.length() != 0 && !fontHolder2.canRender(s)) {
            FontHolder fontHolder3 = fontMetrics.findFallback(s);
            if (fontHolder3 == null) {
                fontHolder3 = this.findFontMetrics(names, n, n2, s, set);
                fontMetrics.addFallback(fontHolder3, s);
            }
            FontHolder fontHolder4 = fontHolder2.findFallback(s);
            if (fontHolder4 == null) {
                fontHolder4 = this.findFontMetrics(names, n, n2, s, set);
                fontHolder2.addFallback(fontHolder4, s);
            }
            if (fontHolder3.score < fontHolder4.score) {
                fontHolder4 = fontHolder3;
                fontHolder4.setSubstitute(true);
                fontHolder4.addFlags((short)4);
            }
            fontHolder2 = fontHolder4;
        }
        // On a first miss the result is stored under the composite key; if that key already holds
        // a holder that could not render s, the result becomes its fallback for s.
        if (!this.noMetricsCache) {
            final FontHolder fontHolder5 = this.fontMetricsCache.get(key);
            if (fontHolder5 != null) {
                fontHolder5.addFallback(fontHolder2, s);
            }
            else {
                this.fontMetricsCache.put(key, fontHolder2);
            }
        }
        // The display name is looked up by the returned holder's own name, which may belong to a
        // fallback face rather than a requested one.
        if (this.fontSubstitutes != null) {
            final String s3 = this.fontSubstitutes.get(fontHolder2.name);
            if (s3 != null) {
                fontHolder2.setDisplayName(s3);
            }
        }
        return fontHolder2;
    }
    
    /**
     * Searches in up to four stages for a face of names array, style n and size n2 that can render
     * s, where any face counts if s is null or empty. Each stage adds its own flag: 1 for a
     * requested styled name, 4 for a requested name without suffix, 2 for the family fallback
     * list, 8 for any registered face of the family. If none renders s, the first face found in
     * any stage is returned with flag 16, or null if none was found.
     */
    private FontHolder findFontMetrics(final String[] array, final int n, final float n2, final String s, final HashSet<String> set) throws ForcedTerminationException {
        // The family comes from the first name through detectFamily unless the list holds
        // sans-serif, serif or monospace; the first such keyword sets the family and ends the
        // scan, so georgia, sans-serif gives SANS.
        FontFamily fontFamily = FontFamily.SANS;
        for (int i = 0; i < array.length; ++i) {
            if (i == 0) {
                fontFamily = this.detectFamily(array[0]);
            }
            if ("sans-serif".equals(array[i])) {
                fontFamily = FontFamily.SANS;
                break;
            }
            if ("serif".equals(array[i])) {
                fontFamily = FontFamily.SERIF;
                break;
            }
            if ("monospace".equals(array[i])) {
                fontFamily = FontFamily.MONO;
                break;
            }
        }
        FontHolder fontHolder = null;
        FontHolder fontHolder2 = null;
        FontHolder fontHolder3 = null;
        for (int j = 0; j < array.length; ++j) {
            final String extendNameWithStyle = extendNameWithStyle(array[j], n);
            // The per-face cache is bypassed when text is given, so a face is then created anew
            // and not cached; without text a cached face ends the search at once.
            final String s2 = extendNameWithStyle + " " + n2;
            final FontHolder fontHolder4 = (s != null) ? null : this.fontMetricsCache.get(s2);
            if (fontHolder4 != null) {
                fontHolder2 = fontHolder4;
            }
            else {
                // Names already rejected in this call are skipped; unregistered or unavailable
                // names are added to the set.
                if (set.contains(extendNameWithStyle)) {
                    continue;
                }
                final CachedResource cachedResource = this.fontItems.get(extendNameWithStyle);
                if (cachedResource == null || !cachedResource.isAvailable()) {
                    set.add(extendNameWithStyle);
                    continue;
                }
                // Built-in faces get a StandardFontHolder, file-based ones a FontHolder bound to
                // this cache.
                if (cachedResource instanceof StandardFont) {
                    fontHolder2 = new StandardFontHolder(array[j], n, n2, cachedResource);
                }
                else {
                    fontHolder2 = new FontHolder(array[j], n, n2, cachedResource, this);
                }
                // fontHolder3 keeps the last face created in this stage, not one taken from the
                // cache; the second stage attaches its find to it as a fallback for s.
                fontHolder3 = fontHolder2;
                fontHolder2.setFamily(fontFamily, this);
                fontHolder2.addFlags((short)1);
                if (s == null) {
                    this.fontMetricsCache.put(s2, fontHolder2);
                }
            }
            // The first face seen in any stage is kept as the last resort for when no face can
            // render s.
            if (fontHolder == null) {
                fontHolder = fontHolder2;
            }
            if (s == null || s.length() == 0 || fontHolder2.canRender(s)) {
                break;
            }
            // A face that cannot render s is dropped and its styled name excluded before the next
            // name is tried.
            fontHolder2 = null;
            set.add(extendNameWithStyle);
        }
        // Second stage: each requested name without style suffix. For style 0 these keys equal the
        // first-stage keys, which are all in the set by now, so this stage only adds something
        // when a styled face was asked for, for example trying arial when arial bold is missing or
        // cannot render s.
        if (fontHolder2 == null) {
            for (int k = 0; k < array.length; ++k) {
                final String s3 = array[k];
                if (!set.contains(s3)) {
                    final CachedResource cachedResource2 = this.fontItems.get(s3);
                    if (cachedResource2 != null && cachedResource2.isAvailable()) {
                        if (cachedResource2 instanceof StandardFont) {
                            fontHolder2 = new StandardFontHolder(array[k], n, n2, cachedResource2);
                        }
                        else {
                            fontHolder2 = new FontHolder(array[k], n, n2, cachedResource2, this);
                        }
                        fontHolder2.addFlags((short)4);
                        fontHolder2.setSubstitute(true);
                        fontHolder2.setFamily(fontFamily, this);
                        if (fontHolder == null) {
                            fontHolder = fontHolder2;
                        }
                        if (s == null || s.length() == 0 || fontHolder2.canRender(s)) {
                            if (fontHolder3 != null) {
                                fontHolder3.addFallback(fontHolder2, s);
                                break;
                            }
                            break;
                        }
                        else {
                            fontHolder2 = null;
                            set.add(s3);
                        }
                    }
                    else {
                        set.add(s3);
                    }
                }
            }
        }
        // Third stage: the family's fallback list in order with the requested style, so a bold
        // serif request tries times new roman bold first.
        if (fontHolder2 == null) {
            String[] array2 = null;
            switch (fontFamily) {
                case SANS: {
                    array2 = this.sansFallbacks;
                    break;
                }
                case SERIF: {
                    array2 = this.serifFallbacks;
                    break;
                }
                case MONO: {
                    array2 = this.monoFallbacks;
                    break;
                }
            }
            // array2 is set here because the switch covers all three FontFamily constants.
            for (int l = 0; l < array2.length; ++l) {
                final String extendNameWithStyle2 = extendNameWithStyle(array2[l].toLowerCase(), n);
                if (!set.contains(extendNameWithStyle2)) {
                    final CachedResource cachedResource3 = this.fontItems.get(extendNameWithStyle2);
                    if (cachedResource3 != null && cachedResource3.isAvailable()) {
                        if (cachedResource3 instanceof StandardFont) {
                            fontHolder2 = new StandardFontHolder(array2[l], n, n2, cachedResource3);
                        }
                        else {
                            fontHolder2 = new FontHolder(array2[l], n, n2, cachedResource3, this);
                        }
                        fontHolder2.addFlags((short)2);
                        if (fontHolder == null) {
                            fontHolder = fontHolder2;
                        }
                        if (s == null || s.length() == 0 || fontHolder2.canRender(s)) {
                            break;
                        }
                        fontHolder2 = null;
                        set.add(extendNameWithStyle2);
                    }
                    else {
                        set.add(extendNameWithStyle2);
                    }
                }
            }
        }
        // Fourth stage: every registered name of the same family in HashMap iteration order,
        // skipping names with a bold or italic suffix when that style was not requested; a plain
        // face can still be picked for a bold request. This stage neither reads nor adds to the
        // exclusion set.
        if (fontHolder2 == null) {
            final Iterator<String> iterator = this.fontItems.keySet().iterator();
            while (iterator.hasNext()) {
                final String s4 = iterator.next();
                if ((n & 0x1) == 0x0 && s4.indexOf(" bold") > 0) {
                    continue;
                }
                if ((n & 0x2) == 0x0 && s4.indexOf(" italic") > 0) {
                    continue;
                }
                if (this.detectFamily(s4) != fontFamily) {
                    continue;
                }
                final CachedResource cachedResource4 = this.fontItems.get(s4);
                if (cachedResource4 != null && cachedResource4.isAvailable()) {
                    if (cachedResource4 instanceof StandardFont) {
                        fontHolder2 = new StandardFontHolder(s4, n, n2, cachedResource4);
                    }
                    else {
                        fontHolder2 = new FontHolder(s4, n, n2, cachedResource4, this);
                    }
                    fontHolder2.addFlags((short)8);
                    fontHolder2.setFamily(fontFamily, this);
                    if (fontHolder == null) {
                        fontHolder = fontHolder2;
                    }
                    if (s != null && s.length() != 0 && !fontHolder2.canRender(s)) {
                        fontHolder2 = null;
                    }
                    else {
                        break;
                    }
                }
            }
        }
        // Without a face that renders s, the first face found anywhere is returned with flag 16;
        // otherwise the chosen face is given the detected family.
        if (fontHolder2 == null) {
            fontHolder2 = fontHolder;
            if (fontHolder2 != null) {
                fontHolder2.addFlags((short)16);
            }
        }
        else {
            fontHolder2.setFamily(fontFamily, this);
        }
        return fontHolder2;
    }
    
    /**
     * Classifies a name by substrings after dropping its style words. The sans rules run first, so
     * a name like my sans serif is SANS although it contains serif; dejavu serif is SERIF, courier
     * new bold is MONO, and an unmatched name such as symbol is SANS.
     */
    private FontFamily detectFamily(String s) {
        s = s.toLowerCase();
        s = PdfTextUtils.replaceLiteral(s, " bold", "");
        s = PdfTextUtils.replaceLiteral(s, " italic", "");
        if (s.startsWith("sansserif") || s.startsWith("helv") || s.indexOf("sans") >= 0 || s.indexOf("arial") >= 0 || s.indexOf("verdana") >= 0 || s.indexOf("calibri") >= 0 || s.indexOf("trebuchet") >= 0 || s.startsWith("tahoma")) {
            return FontFamily.SANS;
        }
        if (s.indexOf("serif") >= 0 || s.startsWith("times") || s.startsWith("tms") || s.startsWith("book") || s.startsWith("palatino") || s.startsWith("thames") || s.startsWith("georgia") || s.startsWith("lucida bright") || s.startsWith("garamond")) {
            return FontFamily.SERIF;
        }
        if (s.indexOf("monospace") >= 0 || s.indexOf("courier") >= 0 || s.indexOf("typewriter") >= 0 || s.startsWith("letter gothic")) {
            return FontFamily.MONO;
        }
        return FontFamily.SANS;
    }
    
    /**
     * Joins the trimmed names with colons, adds :bold and :italic for style bits 1 and 2, then the
     * size as a float string: arial and serif with style 1 and size 12 give arial:serif:bold:12.0.
     * Array elements are trimmed in place, and at least one name is needed because the final
     * substring drops the trailing colon.
     */
    public static String buildKey(final String[] array, final int n, final float n2) {
        String s = "";
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].trim();
            s = s + array[i] + ":";
        }
        String s2 = s.substring(0, s.length() - 1);
        if ((n & 0x1) > 0) {
            s2 += ":bold";
        }
        if ((n & 0x2) > 0) {
            s2 += ":italic";
        }
        return s2 + ":" + n2;
    }
    
    /**
     * Trims and lowercases the name, then adds the style words in bold-then-italic order, so Arial
     * with 3 gives arial bold italic, the key shape of the registry.
     */
    public static String extendNameWithStyle(final String s, final int n) {
        String s2 = s.trim().toLowerCase();
        if ((n & 0x1) > 0) {
            s2 += " bold";
        }
        if ((n & 0x2) > 0) {
            s2 += " italic";
        }
        return s2;
    }
    
    /**
     * Returns true at the first script boundary instead of building runs. Whitespace, the soft
     * hyphen and non-bracket ASCII punctuation never change the current block, so café au lait
     * stays one group (Basic Latin and Latin-1 Supplement are both Latin) while abc Привет returns
     * true at the Cyrillic letter.
     */
    public static boolean hasMultipleLanguageGroups(final String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        // Right-to-left mode is decided once for the whole string: one right-to-left character
        // anywhere turns on the bracket rules below.
        final boolean rtlScript = isRtlScript(s);
        int i = 0;
        char char1 = s.charAt(i++);
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(char1);
        // A leading surrogate pair is consumed as one character, with the block taken from its
        // first char unit.
        if (s.length() > 1 && Character.isSurrogate(char1)) {
            ++i;
        }
        // A leading space starts with no block; isScriptBoundary reports no boundary from a null
        // block, so the first visible character sets it.
        if (Character.isWhitespace(char1) || Character.isSpaceChar(char1)) {
            unicodeBlock = null;
        }
        char char2 = char1;
        final int length = s.length();
        while (i < length) {
            final char char3 = s.charAt(i);
            // A dollar sign followed by [ and at least two more characters is a boundary unless
            // the current block is Latin.
            if (char3 == '$' && i < length - 3 && s.charAt(i + 1) == '[' && !isLatinBlock(unicodeBlock)) {
                return true;
            }
            // In right-to-left text any opening bracket after the first character is reported as a
            // boundary at once.
            if (rtlScript && (char3 == '(' || char3 == '[' || char3 == '{')) {
                return true;
            }
            // In right-to-left text a block change at a closing bracket, or just after an opening
            // bracket, does not count.
            final boolean b = rtlScript && (char2 == '(' || char3 == ')' || char2 == '[' || char3 == ']' || char2 == '{' || char3 == '}');
            final Character.UnicodeBlock of = Character.UnicodeBlock.of(char3);
            if (char3 != '\u00ad' && !Character.isWhitespace(char3) && !FontCache.PUNCTUATION_PATTERN.matcher("" + char3).matches()) {
                if (!b && isScriptBoundary(unicodeBlock, of, rtlScript)) {
                    return true;
                }
                unicodeBlock = of;
            }
            // After a high surrogate the following low surrogate is skipped, so each pair is
            // handled once.
            if (Character.isSurrogate(char3) && i < length - 1) {
                ++i;
            }
            char2 = char3;
            ++i;
        }
        return false;
    }
    
    /**
     * Cuts the string into TextRun pieces, each tagged with the Unicode block its characters were
     * read under; null or empty input returns null. Whitespace, soft hyphens and non-bracket ASCII
     * punctuation join the current run without changing its block, so Hello Привет gives Hello
     * with its trailing space under BASIC_LATIN and Привет under CYRILLIC.
     */
    public static TextRun[] splitStringByLanguageGroups(final String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        final boolean rtlScript = isRtlScript(s);
        final Vector<TextRun> vector = new Vector<TextRun>();
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        char char1 = s.charAt(i++);
        sb.append(char1);
        Character.UnicodeBlock unicodeBlock = Character.UnicodeBlock.of(char1);
        if (s.length() > 1 && Character.isSurrogate(char1)) {
            sb.append(s.charAt(i++));
        }
        if (Character.isWhitespace(char1) || Character.isSpaceChar(char1)) {
            unicodeBlock = null;
        }
        char char2 = char1;
        final int length = s.length();
        while (i < length) {
            final char char3 = s.charAt(i);
            // b forces a cut before an opening bracket or after a closing bracket in right-to-left
            // text, so bracketed text forms runs apart from its surroundings.
            final boolean b = rtlScript && (char3 == '(' || char2 == ')' || char3 == '[' || char2 == ']' || char3 == '{' || char2 == '}');
            // b2 forces a cut before $[ unless the current block is Latin, and keeps the dollar
            // sign from being absorbed as punctuation.
            final boolean b2 = char3 == '$' && i < length - 3 && s.charAt(i + 1) == '[' && !isLatinBlock(unicodeBlock);
            // b3 suppresses the block-change cut just after an opening bracket and at a closing
            // bracket, keeping a bracket with the text it encloses.
            final boolean b3 = rtlScript && (char2 == '(' || char3 == ')' || char2 == '[' || char3 == ']' || char2 == '{' || char3 == '}');
            final Character.UnicodeBlock of = Character.UnicodeBlock.of(char3);
            if (char3 == '\u00ad' || Character.isWhitespace(char3) || (FontCache.PUNCTUATION_PATTERN.matcher("" + char3).matches() && !b2)) {
                sb.append(char3);
            }
            else {
                if (b || b2 || (!b3 && isScriptBoundary(unicodeBlock, of, rtlScript))) {
                    if (sb.length() > 0) {
                        if (vector.size() > 0) {
                            final TextRun textRun = vector.get(vector.size() - 1);
                            // When a right-to-left run is followed by one with no right-to-left
                            // characters, the new run gets a leading space and the earlier run
                            // loses at most one trailing whitespace character, so the separating
                            // space moves across the boundary.
                            if (textRun.isRtl() && !isRtlScript(sb.toString())) {
                                vector.addElement(new TextRun(sb, unicodeBlock, true));
                                textRun.trimTrailingSpace();
                            }
                            else {
                                vector.addElement(new TextRun(sb, unicodeBlock));
                            }
                        }
                        else {
                            vector.addElement(new TextRun(sb, unicodeBlock));
                        }
                        sb.setLength(0);
                    }
                }
                unicodeBlock = of;
                sb.append(char3);
            }
            // The low surrogate of a pair is copied along with its high surrogate and skipped by
            // the index.
            if (Character.isSurrogate(char3) && i < length - 1) {
                ++i;
                sb.append(s.charAt(i));
            }
            char2 = char3;
            ++i;
        }
        // The rest becomes the final run under the last block seen; blank input yields a single
        // whitespace run whose block is null.
        if (sb.length() > 0) {
            vector.addElement(new TextRun(sb, unicodeBlock));
        }
        return vector.toArray(new TextRun[vector.size()]);
    }
    
    public boolean isApplyKerning() {
        return this.applyKerning;
    }
    
    public void setApplyKerning(final boolean applyKerning) {
        this.applyKerning = applyKerning;
    }
    
    /**
     * True when any char has right-to-left directionality: the Character directionality values 1
     * and 2 are right-to-left and Arabic letters, 16 and 17 right-to-left embedding and override.
     * Blank strings are false, and one Hebrew letter among Latin text is enough.
     */
    public static boolean isRtlScript(final String s) {
        if (s == null || s.trim().length() == 0) {
            return false;
        }
        for (int i = 0, length = s.length(); i < length; ++i) {
            switch (Character.getDirectionality(s.charAt(i))) {
                case 1:
                case 2:
                case 17:
                case 16: {
                    return true;
                }
                default: {
                    continue;
                }
            }
        }
        return false;
    }
    
    /**
     * Decides by the block's name, so every block whose name contains LATIN, such as
     * LATIN_EXTENDED_ADDITIONAL, counts; null is not Latin.
     */
    protected static boolean isLatinBlock(final Character.UnicodeBlock unicodeBlock) {
        if (unicodeBlock == null) {
            return false;
        }
        final String unicodeBlock2 = unicodeBlock.toString();
        if (unicodeBlock2.indexOf("LATIN") >= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * unicodeBlock is the current block, obj the next one and b the right-to-left flag. Two Latin
     * blocks never form a boundary, nor does General Punctuation on either side in left-to-right
     * text; otherwise any change from a non-null block does. Identity comparison works because
     * UnicodeBlock.of returns the shared constants.
     */
    protected static boolean isScriptBoundary(final Character.UnicodeBlock unicodeBlock, final Character.UnicodeBlock obj, final boolean b) {
        if ((isLatinBlock(unicodeBlock) && isLatinBlock(obj)) || (!b && (Character.UnicodeBlock.GENERAL_PUNCTUATION.equals(unicodeBlock) || Character.UnicodeBlock.GENERAL_PUNCTUATION.equals(obj)))) {
            return false;
        }
        return unicodeBlock != null && obj != unicodeBlock;
    }
    
    /**
     * Indexes directory s into output location s2 with no name filter and log level 0.
     */
    public static void generateFontPropertiesFile(final String s, final String s2) throws IOException {
        generateFontPropertiesFile(s, s2, null, (short)0);
    }
    
    public static void generateFontPropertiesFile(final String s, final String s2, final short n) throws IOException {
        generateFontPropertiesFile(s, s2, null, n);
    }
    
    /**
     * Output goes to s/pd4fonts.properties unless s2 is given; an existing directory in s2 gets
     * pd4fonts.properties inside it, anything else is taken as the file path, and missing parent
     * directories are created. With s2 given the index also records s as font.dir.location, so the
     * mapping file can live apart from the fonts.
     */
    public static void generateFontPropertiesFile(final String s, final String s2, final String s3, final short n) throws IOException {
        File file = new File(s, "pd4fonts.properties");
        if (s2 != null && s2.length() > 0) {
            file = new File(s2);
            if (file.exists() && file.isDirectory()) {
                file = new File(file, "pd4fonts.properties");
            }
        }
        final File file2 = new File(file.getAbsolutePath());
        file2.getParentFile().mkdirs();
        generateFontPropertiesFile(s, new BufferedOutputStream(new FileOutputStream(file2)), s2 != null && s2.length() > 0, s3, n);
    }
    
    /**
     * The stream is closed by the overload this delegates to.
     */
    public static void generateFontPropertiesFile(final String s, final BufferedOutputStream bufferedOutputStream, final boolean b) throws IOException {
        generateFontPropertiesFile(s, bufferedOutputStream, b, null, (short)0);
    }
    
    /**
     * A throwaway FontCache over a FileCache built with ./ and empty properties exists only to run
     * indexFontDir; b adds font.dir.location set to dirPath, obj is the comma-separated name
     * filter. The stream is closed after storing, so the caller cannot write to it afterwards.
     */
    public static void generateFontPropertiesFile(final String dirPath, final BufferedOutputStream out, final boolean b, final String obj, final short logLevel) throws IOException {
        final FontCache cache = new FontCache(new FileCache(null, "./", null, new Properties(), logLevel));
        final Properties indexFontDir = cache.indexFontDir(dirPath, obj);
        if (b) {
            indexFontDir.put("font.dir.location", dirPath);
        }
        indexFontDir.store(out, "this is an autogenerated file. please remove manually any references to copyrighted fonts");
        out.close();
    }
    
    /**
     * Builds a name-to-file map for font files directly inside directory pathname, without
     * descending into subdirectories. s is an optional comma-separated list of fragments,
     * lowercased here, and a file is indexed only if its lowercased name contains one of them. A
     * path that is not a directory yields an empty map, and failures on single files are logged
     * and skipped.
     */
    private Properties indexFontDir(final String pathname, final String s) {
        final File file = new File(pathname);
        String[] array = null;
        if (s != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(s, ",");
            final int countTokens = stringTokenizer.countTokens();
            if (countTokens > 0) {
                array = new String[countTokens];
                int n = 0;
                while (stringTokenizer.hasMoreTokens()) {
                    array[n++] = stringTokenizer.nextToken().toLowerCase();
                }
            }
        }
        // When plain Properties cannot be used, a subclass whose keys() returns the keys sorted is
        // used instead.
        final Properties properties = PdfTextUtils.canUsePlainProperties() ? new Properties() : new Properties() {
            @Override
			public synchronized Enumeration keys() {
                final ArrayList list = Collections.list(super.keys());
                Collections.sort(list);
                return Collections.enumeration(list);
            }
        };
        if (file.isDirectory()) {
            final String[] list = file.list();
            // More than 40 entries only triggers a warning; indexing still goes on.
            if (list != null && list.length > 40) {
                this.log((short)16, new StringBuilder().append("Too many font files to index (").append(list.length).append("). To improve performance generate ").append("pd4fonts.properties").append(" in advance").toString());
            }
            if (list != null) {
                for (int i = 0; i < list.length; ++i) {
                    final String lowerCase = list[i].toLowerCase();
                    if (array != null) {
                        boolean b = true;
                        final String[] array2 = array;
                        for (int length = array2.length, j = 0; j < length; ++j) {
                            if (lowerCase.indexOf(array2[j]) >= 0) {
                                b = false;
                                break;
                            }
                        }
                        if (b) {
                            continue;
                        }
                    }
                    // Candidates contain .tt or .ot after the first character, so .ttf, .ttc and
                    // .otf files qualify while .woff files do not.
                    if (lowerCase.indexOf(".tt") > 0 || lowerCase.indexOf(".ot") > 0) {
                        final File file2 = new File(pathname + "/" + list[i]);
                        if (!file2.isDirectory() && file2.canRead()) {
                            try {
                                if (lowerCase.endsWith(".ttc")) {
                                    // index the fonts of the collection one by one until one fails to load
                                    boolean b2 = false;
                                    for (int n2 = 0; !b2; ++n2) {
                                        try {
                                            // Face n2 of a collection is addressed as the file
                                            // name plus _n2, such as fonts.ttc_0 and fonts.ttc_1,
                                            // so a collection of three faces stops at _3.
                                            final File file3 = new File(pathname + "/" + list[i] + "_" + n2);
                                            final FontEncoding fontEncoding = new FontEncoding(this, "file:" + file3.toString());
                                            final String styleName = fontEncoding.getStyleName();
                                            String s2;
                                            // Keys are each family name plus the style name,
                                            // leaving the style off when it is regular in any
                                            // letter case; a Bold face of family Arial gives Arial
                                            // Bold. Keys keep their case here, the constructor
                                            // lowercases them, and a later file with the same key
                                            // replaces an earlier one.
                                            if ("regular".equalsIgnoreCase(styleName)) {
                                                s2 = "";
                                            }
                                            else {
                                                s2 = " " + styleName;
                                            }
                                            final String[] familyNames = fontEncoding.getFamilyNames();
                                            for (int k = 0; k < familyNames.length; ++k) {
                                                properties.put(familyNames[k] + s2, list[i] + "_" + n2);
                                            }
                                        }
                                        catch (Exception ex) {
                                            b2 = true;
                                        }
                                    }
                                }
                                else {
                                    final FontEncoding fontEncoding2 = new FontEncoding(this, "file:" + file2.toString());
                                    final String styleName2 = fontEncoding2.getStyleName();
                                    String s3;
                                    if ("regular".equalsIgnoreCase(styleName2)) {
                                        s3 = "";
                                    }
                                    else {
                                        s3 = " " + styleName2;
                                    }
                                    final String[] familyNames2 = fontEncoding2.getFamilyNames();
                                    for (int l = 0; l < familyNames2.length; ++l) {
                                        properties.put(familyNames2[l] + s3, list[i]);
                                    }
                                }
                            }
                            catch (Exception ex2) {
                                // The exception message and file path are logged and the loop
                                // continues with the next file.
                                this.log((short)8, ex2.getMessage() + " " + file2.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        this.log((short)128, properties.size() + " mapping entries added");
        return properties;
    }
    
    static {
        PUNCTUATION_PATTERN = Pattern.compile("[\\p{Punct}&&[^()\\[\\]{}]]");
        FontCache.blockStarts = new HashMap(100);
        FontCache.blockStarts.put(Character.UnicodeBlock.BASIC_LATIN, "\0");
        FontCache.blockStarts.put(Character.UnicodeBlock.LATIN_1_SUPPLEMENT, "\u0080");
        FontCache.blockStarts.put(Character.UnicodeBlock.LATIN_EXTENDED_A, "\u0100");
        FontCache.blockStarts.put(Character.UnicodeBlock.LATIN_EXTENDED_B, "\u0180");
        FontCache.blockStarts.put(Character.UnicodeBlock.IPA_EXTENSIONS, "\u0250");
        FontCache.blockStarts.put(Character.UnicodeBlock.SPACING_MODIFIER_LETTERS, "\u02b0");
        FontCache.blockStarts.put(Character.UnicodeBlock.COMBINING_DIACRITICAL_MARKS, "\u0300");
        FontCache.blockStarts.put(Character.UnicodeBlock.GREEK, "\u0370");
        FontCache.blockStarts.put(Character.UnicodeBlock.CYRILLIC, "\u0400");
        FontCache.blockStarts.put(Character.UnicodeBlock.ARMENIAN, "\u0530");
        FontCache.blockStarts.put(Character.UnicodeBlock.HEBREW, "\u0590");
        FontCache.blockStarts.put(Character.UnicodeBlock.ARABIC, "\u0600");
        FontCache.blockStarts.put(Character.UnicodeBlock.SYRIAC, "\u0700");
        FontCache.blockStarts.put(Character.UnicodeBlock.THAANA, "\u0780");
        FontCache.blockStarts.put(Character.UnicodeBlock.DEVANAGARI, "\u0900");
        FontCache.blockStarts.put(Character.UnicodeBlock.BENGALI, "\u0980");
        FontCache.blockStarts.put(Character.UnicodeBlock.GURMUKHI, "\u0a00");
        FontCache.blockStarts.put(Character.UnicodeBlock.GUJARATI, "\u0a80");
        FontCache.blockStarts.put(Character.UnicodeBlock.ORIYA, "\u0b00");
        FontCache.blockStarts.put(Character.UnicodeBlock.TAMIL, "\u0b80");
        FontCache.blockStarts.put(Character.UnicodeBlock.TELUGU, "\u0c00");
        FontCache.blockStarts.put(Character.UnicodeBlock.KANNADA, "\u0c80");
        FontCache.blockStarts.put(Character.UnicodeBlock.MALAYALAM, "\u0d00");
        FontCache.blockStarts.put(Character.UnicodeBlock.SINHALA, "\u0d80");
        FontCache.blockStarts.put(Character.UnicodeBlock.THAI, "\u0e00");
        FontCache.blockStarts.put(Character.UnicodeBlock.LAO, "\u0e80");
        FontCache.blockStarts.put(Character.UnicodeBlock.TIBETAN, "\u0f00");
        FontCache.blockStarts.put(Character.UnicodeBlock.MYANMAR, "\u1000");
        FontCache.blockStarts.put(Character.UnicodeBlock.GEORGIAN, "\u10a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.HANGUL_JAMO, "\u1100");
        FontCache.blockStarts.put(Character.UnicodeBlock.ETHIOPIC, "\u1200");
        FontCache.blockStarts.put(Character.UnicodeBlock.CHEROKEE, "\u13a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS, "\u1400");
        FontCache.blockStarts.put(Character.UnicodeBlock.OGHAM, "\u1680");
        FontCache.blockStarts.put(Character.UnicodeBlock.RUNIC, "\u16a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.KHMER, "\u1780");
        FontCache.blockStarts.put(Character.UnicodeBlock.MONGOLIAN, "\u1800");
        FontCache.blockStarts.put(Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL, "\u1e00");
        FontCache.blockStarts.put(Character.UnicodeBlock.GREEK_EXTENDED, "\u1f00");
        FontCache.blockStarts.put(Character.UnicodeBlock.GENERAL_PUNCTUATION, "\u2000");
        FontCache.blockStarts.put(Character.UnicodeBlock.SUPERSCRIPTS_AND_SUBSCRIPTS, "\u2070");
        FontCache.blockStarts.put(Character.UnicodeBlock.CURRENCY_SYMBOLS, "\u20a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.COMBINING_MARKS_FOR_SYMBOLS, "\u20d0");
        FontCache.blockStarts.put(Character.UnicodeBlock.LETTERLIKE_SYMBOLS, "\u2100");
        FontCache.blockStarts.put(Character.UnicodeBlock.NUMBER_FORMS, "\u2150");
        FontCache.blockStarts.put(Character.UnicodeBlock.ARROWS, "\u2190");
        FontCache.blockStarts.put(Character.UnicodeBlock.MATHEMATICAL_OPERATORS, "\u2200");
        FontCache.blockStarts.put(Character.UnicodeBlock.MISCELLANEOUS_TECHNICAL, "\u2300");
        FontCache.blockStarts.put(Character.UnicodeBlock.CONTROL_PICTURES, "\u2400");
        FontCache.blockStarts.put(Character.UnicodeBlock.OPTICAL_CHARACTER_RECOGNITION, "\u2440");
        FontCache.blockStarts.put(Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS, "\u2460");
        FontCache.blockStarts.put(Character.UnicodeBlock.BOX_DRAWING, "\u2500");
        FontCache.blockStarts.put(Character.UnicodeBlock.BLOCK_ELEMENTS, "\u2580");
        FontCache.blockStarts.put(Character.UnicodeBlock.GEOMETRIC_SHAPES, "\u25a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS, "\u2600");
        FontCache.blockStarts.put(Character.UnicodeBlock.DINGBATS, "\u2700");
        FontCache.blockStarts.put(Character.UnicodeBlock.BRAILLE_PATTERNS, "\u2800");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT, "\u2e80");
        FontCache.blockStarts.put(Character.UnicodeBlock.KANGXI_RADICALS, "\u2f00");
        FontCache.blockStarts.put(Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS, "\u2ff0");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION, "\u3000");
        FontCache.blockStarts.put(Character.UnicodeBlock.HIRAGANA, "\u3040");
        FontCache.blockStarts.put(Character.UnicodeBlock.KATAKANA, "\u30a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.BOPOMOFO, "\u3100");
        FontCache.blockStarts.put(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO, "\u3130");
        FontCache.blockStarts.put(Character.UnicodeBlock.KANBUN, "\u3190");
        FontCache.blockStarts.put(Character.UnicodeBlock.BOPOMOFO_EXTENDED, "\u31a0");
        FontCache.blockStarts.put(Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS, "\u3200");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_COMPATIBILITY, "\u3300");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, "\u3400");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, "\u4e00");
        FontCache.blockStarts.put(Character.UnicodeBlock.YI_SYLLABLES, "\ua000");
        FontCache.blockStarts.put(Character.UnicodeBlock.YI_RADICALS, "\ua490");
        FontCache.blockStarts.put(Character.UnicodeBlock.HANGUL_SYLLABLES, "\uac00");
        FontCache.blockStarts.put(Character.UnicodeBlock.SURROGATES_AREA, "\ud800");
        FontCache.blockStarts.put(Character.UnicodeBlock.PRIVATE_USE_AREA, "\ue000");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS, "\uf900");
        FontCache.blockStarts.put(Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS, "\ufb00");
        FontCache.blockStarts.put(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A, "\ufb50");
        FontCache.blockStarts.put(Character.UnicodeBlock.COMBINING_HALF_MARKS, "\ufe20");
        FontCache.blockStarts.put(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS, "\ufe30");
        FontCache.blockStarts.put(Character.UnicodeBlock.SMALL_FORM_VARIANTS, "\ufe50");
        FontCache.blockStarts.put(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B, "\ufe70");
        FontCache.blockStarts.put(Character.UnicodeBlock.SPECIALS, "\ufeff");
        FontCache.blockStarts.put(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, "\uff00");
        FontCache.blockStarts.put(Character.UnicodeBlock.SPECIALS, "\ufff0");
    }
    
    /**
     * The three generic families; detectFamily defaults to SANS, and each family selects one
     * fallback list.
     */
    public enum FontFamily
    {
        SANS, 
        SERIF, 
        MONO;
    }
    
    /**
     * One piece of splitStringByLanguageGroups output: its text and the Unicode block it was cut
     * under, null when leading whitespace never set a block.
     */
    public static class TextRun
    {
        public String text;
        public Character.UnicodeBlock block;
        
        public TextRun(final StringBuilder sb, final Character.UnicodeBlock block) {
            this.text = sb.toString();
            this.block = block;
        }
        
        /**
         * With b true the text gets a leading space; splitStringByLanguageGroups uses this when a
         * run without right-to-left characters follows a right-to-left run.
         */
        public TextRun(final StringBuilder sb, final Character.UnicodeBlock unicodeBlock, final boolean b) {
            this(sb, unicodeBlock);
            if (b) {
                this.text = " " + this.text;
            }
        }
        
        /**
         * Removes at most one trailing whitespace character; empty text is left as it is.
         */
        public void trimTrailingSpace() {
            if (this.text.length() > 0 && Character.isWhitespace(this.text.charAt(this.text.length() - 1))) {
                this.text = this.text.substring(0, this.text.length() - 1);
            }
        }
        
        /**
         * Recomputed from the current text on each call, so it reflects the space added by the
         * constructor or removed by trimTrailingSpace.
         */
        public boolean isRtl() {
            return FontCache.isRtlScript(this.text);
        }
    }
}
