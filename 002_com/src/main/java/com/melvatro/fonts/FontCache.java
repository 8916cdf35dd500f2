package com.melvatro.fonts;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.FileCache;
import com.melvatro.util.LogSupport;
import com.melvatro.util.TextUtils;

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

/**
 * font family cache
 *
 */
public class FontCache extends LogSupport {

    /**
     * If set to "true" in the interfaceObject properties, a font directory without a mapping file is indexed automatically
     */
    public final static String AUTOINDEX_PROPERTY = "melvatro.autoindex.fonts";

    public final static String MAPPING_FILE_NAME = "pd4fonts.properties";
    public final static String FONT_DIR_PROPERTY = "font.dir.location";
    public final static String DEFAULT_FONTS_LOCATION = "java:/defaultfonts";

    //default serif fonts
    private String[] serifFonts = new String[]{"times new roman", "customserif1", "customserif2", "customserif3", "customserif4", "customserif5",
            "ms mincho", "mingliu", "simsun", "mangal", "david", "batang", "lucida sans regular", "ms gothic", "gulim", "gulimche"
    };
    //default sans-serif fonts
    private String[] sansFonts = new String[]{"arial", "customsans1", "customsans2", "customsans3", "customsans4", "customsans5",
            "ms gothic", "mingliu", "simsun", "mangal", "david", "gulim", "lucida sans regular", "ms mincho", "batang", "gulimche", "ha_mingliu"
    };
    //default monospace fonts
    private String[] monoFonts = new String[]{"courier new", "custommono1", "custommono2", "custommono3", "custommono4", "custommono5",
            "ms gothic", "mingliu", "simsun", "mangal", "david", "gulimche", "lucida sans regular", "ms mincho", "batang", "gulim"
    };

    private boolean applyKerning; 

    public enum FontFamily {
        SANS,
        SERIF,
        MONO
    }

    private static HashMap unicodeBlockOffsets = new HashMap(100);
    static {

        unicodeBlockOffsets.put(Character.UnicodeBlock.BASIC_LATIN, "\u0000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LATIN_1_SUPPLEMENT, "\u0080");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LATIN_EXTENDED_A, "\u0100");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LATIN_EXTENDED_B, "\u0180");

        unicodeBlockOffsets.put(Character.UnicodeBlock.IPA_EXTENSIONS, "\u0250");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SPACING_MODIFIER_LETTERS, "\u02b0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.COMBINING_DIACRITICAL_MARKS, "\u0300");

        unicodeBlockOffsets.put(Character.UnicodeBlock.GREEK, "\u0370");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CYRILLIC, "\u0400");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ARMENIAN, "\u0530");

        unicodeBlockOffsets.put(Character.UnicodeBlock.HEBREW, "\u0590");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ARABIC, "\u0600");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SYRIAC, "\u0700");
        unicodeBlockOffsets.put(Character.UnicodeBlock.THAANA, "\u0780");
        unicodeBlockOffsets.put(Character.UnicodeBlock.DEVANAGARI, "\u0900");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BENGALI, "\u0980");
        unicodeBlockOffsets.put(Character.UnicodeBlock.GURMUKHI, "\u0a00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.GUJARATI, "\u0a80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ORIYA, "\u0b00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.TAMIL, "\u0b80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.TELUGU, "\u0c00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.KANNADA, "\u0c80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MALAYALAM, "\u0d00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SINHALA, "\u0d80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.THAI, "\u0e00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LAO, "\u0e80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.TIBETAN, "\u0f00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MYANMAR, "\u1000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.GEORGIAN, "\u10a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.HANGUL_JAMO, "\u1100");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ETHIOPIC, "\u1200");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CHEROKEE, "\u13a0");

        unicodeBlockOffsets.put(Character.UnicodeBlock.UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS, "\u1400");
        unicodeBlockOffsets.put(Character.UnicodeBlock.OGHAM, "\u1680");
        unicodeBlockOffsets.put(Character.UnicodeBlock.RUNIC, "\u16a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.KHMER, "\u1780");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MONGOLIAN, "\u1800");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL, "\u1e00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.GREEK_EXTENDED, "\u1f00");

        unicodeBlockOffsets.put(Character.UnicodeBlock.GENERAL_PUNCTUATION, "\u2000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SUPERSCRIPTS_AND_SUBSCRIPTS, "\u2070");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CURRENCY_SYMBOLS, "\u20a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.COMBINING_MARKS_FOR_SYMBOLS, "\u20d0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.LETTERLIKE_SYMBOLS, "\u2100");
        unicodeBlockOffsets.put(Character.UnicodeBlock.NUMBER_FORMS, "\u2150");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ARROWS, "\u2190");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MATHEMATICAL_OPERATORS, "\u2200");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MISCELLANEOUS_TECHNICAL, "\u2300");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CONTROL_PICTURES, "\u2400");
        unicodeBlockOffsets.put(Character.UnicodeBlock.OPTICAL_CHARACTER_RECOGNITION, "\u2440");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ENCLOSED_ALPHANUMERICS, "\u2460");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BOX_DRAWING, "\u2500");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BLOCK_ELEMENTS, "\u2580");
        unicodeBlockOffsets.put(Character.UnicodeBlock.GEOMETRIC_SHAPES, "\u25a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.MISCELLANEOUS_SYMBOLS, "\u2600");
        unicodeBlockOffsets.put(Character.UnicodeBlock.DINGBATS, "\u2700");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BRAILLE_PATTERNS, "\u2800");

        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT, "\u2e80");
        unicodeBlockOffsets.put(Character.UnicodeBlock.KANGXI_RADICALS, "\u2f00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.IDEOGRAPHIC_DESCRIPTION_CHARACTERS, "\u2ff0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION, "\u3000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.HIRAGANA, "\u3040");
        unicodeBlockOffsets.put(Character.UnicodeBlock.KATAKANA, "\u30a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BOPOMOFO, "\u3100");
        unicodeBlockOffsets.put(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO, "\u3130");
        unicodeBlockOffsets.put(Character.UnicodeBlock.KANBUN, "\u3190");
        unicodeBlockOffsets.put(Character.UnicodeBlock.BOPOMOFO_EXTENDED, "\u31a0");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS, "\u3200");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_COMPATIBILITY, "\u3300");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A, "\u3400");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS, "\u4e00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.YI_SYLLABLES, "\ua000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.YI_RADICALS, "\ua490");
        unicodeBlockOffsets.put(Character.UnicodeBlock.HANGUL_SYLLABLES, "\uac00");

        unicodeBlockOffsets.put(Character.UnicodeBlock.SURROGATES_AREA, "\ud800");

        unicodeBlockOffsets.put(Character.UnicodeBlock.PRIVATE_USE_AREA, "\ue000");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS, "\uf900");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ALPHABETIC_PRESENTATION_FORMS, "\ufb00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A, "\ufb50");
        unicodeBlockOffsets.put(Character.UnicodeBlock.COMBINING_HALF_MARKS, "\ufe20");
        unicodeBlockOffsets.put(Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS, "\ufe30");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SMALL_FORM_VARIANTS, "\ufe50");
        unicodeBlockOffsets.put(Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B, "\ufe70");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SPECIALS, "\ufeff");
        unicodeBlockOffsets.put(Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS, "\uff00");
        unicodeBlockOffsets.put(Character.UnicodeBlock.SPECIALS, "\ufff0");

    }

    public FileCache fileCache;
    private Map<String, TrueTypeFont> trueTypeFonts;

    private Map<String, FontInstance> fontMetricsCache;
    private Map<String, CachedItem> fontFiles;
    private Map<String, String> fontAliases;
    private Map<String, String> fontClasses;
    public boolean cacheMetrics = true;
    public boolean fallbackAllowed;
    public boolean useCache;
    private boolean complexScripts;

    public static class ScriptRun {
        public String text;
        public Character.UnicodeBlock block;

        public ScriptRun(StringBuilder s, Character.UnicodeBlock b) {
            text = s.toString();
            block = b;
        }

        public ScriptRun(StringBuilder s, Character.UnicodeBlock b, boolean allowTrim) {
            this(s, b);
            if (allowTrim) text = " " + text;
        }

        public void trimTrailingSpace() {
            if (text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1))) {
                text = text.substring(0, text.length() - 1);
            }
        }

        public boolean isRtl() {
            return isRtlScript(text);
        }
    }

    public FontCache(FileCache fileCache) throws ForcedTerminationException {
        this(fileCache, null, true, false, false);
    }

    public FontCache(FileCache fileCache, String[] fontLibraries, boolean fallbackAllowed, boolean useCache, boolean applyKerning) throws ForcedTerminationException {
        super(fileCache.getLogLevel(), "FONT CACHE");
        this.fileCache = fileCache;
        this.fallbackAllowed = fallbackAllowed;
        this.useCache = useCache;
        this.applyKerning = applyKerning;
        boolean autoIndex = (fileCache.interfaceObject == null ? false : "true".equals(fileCache.interfaceObject.getProperty(AUTOINDEX_PROPERTY, "false")));
        fontFiles = new HashMap<String, CachedItem>();
        fontMetricsCache = new HashMap<String, FontInstance>();
        trueTypeFonts = new HashMap<String, TrueTypeFont>();

        // register default fonts
        fontFiles.put("arial", new BuiltInFont("arial", java.awt.Font.PLAIN, FontFamily.SANS, fileCache));
        fontFiles.put("arial bold", new BuiltInFont("arial", java.awt.Font.BOLD, FontFamily.SANS, fileCache));
        fontFiles.put("arial italic", new BuiltInFont("arial", java.awt.Font.ITALIC, FontFamily.SANS, fileCache));
        fontFiles.put("arial bold italic", new BuiltInFont("arial", java.awt.Font.BOLD + java.awt.Font.ITALIC, FontFamily.SANS, fileCache));

        fontFiles.put("times new roman", new BuiltInFont("times new roman", java.awt.Font.PLAIN, FontFamily.SERIF, fileCache));
        fontFiles.put("times new roman bold", new BuiltInFont("times new roman", java.awt.Font.BOLD, FontFamily.SERIF, fileCache));
        fontFiles.put("times new roman italic", new BuiltInFont("times new roman", java.awt.Font.ITALIC, FontFamily.SERIF, fileCache));
        fontFiles.put("times new roman bold italic", new BuiltInFont("times new roman", java.awt.Font.BOLD + java.awt.Font.ITALIC, FontFamily.SERIF, fileCache));

        fontFiles.put("courier new", new BuiltInFont("courier new", java.awt.Font.PLAIN, FontFamily.MONO, fileCache));
        fontFiles.put("courier new bold", new BuiltInFont("courier new", java.awt.Font.BOLD, FontFamily.MONO, fileCache));
        fontFiles.put("courier new italic", new BuiltInFont("courier new", java.awt.Font.ITALIC, FontFamily.MONO, fileCache));
        fontFiles.put("courier new bold italic", new BuiltInFont("courier new", java.awt.Font.BOLD + java.awt.Font.ITALIC, FontFamily.MONO, fileCache));

        // prepare specified fontLibraries
        if (fontLibraries != null) {
            for (int i = 0; i < fontLibraries.length; i++) {
                String fontLibrary;
                log((short) 128, "init: " + fontLibraries[i]);
                if ((fontLibraries[i]) != null) {
                    fontLibrary = fontLibraries[i];
                    CachedItem checker = fileCache.getItem(fontLibrary);
                    if (checker == null && fontLibrary.startsWith("java:") && !fontLibrary.endsWith("pd4fonts.properties")) {
                        log((short) 128, "cannot read '" + fontLibrary + "'");
                        fontLibrary += "/" + MAPPING_FILE_NAME;
                        checker = fileCache.getItem(fontLibrary);
                    }
                    if (checker == null || !checker.isAvailable() || ((checker.getFile() != null) && ((!checker.getFile().canRead())))) {
                        log((short) 128, "cannot read '" + fontLibrary + "'");
                        if (checker == null || !checker.isDirectory()) {
                            continue;
                        }
                    }
                                                             
                    byte[] data;
                    String fontsBase = null,
                            libraryFileName = null;
                    Properties indexedFonts = null;
                    if (!fontLibrary.endsWith(MAPPING_FILE_NAME)) {
                        //If not mapping file then the fonts directory is specified
                        fontsBase = fontLibrary;
                        libraryFileName = fontsBase + "/" + MAPPING_FILE_NAME;
                    } else {
                        libraryFileName = fontLibrary;
                        if (fontLibrary.startsWith("java:")) {
                            //Extracting the fonts directory reference
                            fontsBase = fontLibrary.substring(0, fontLibrary.length() - MAPPING_FILE_NAME.length() - 1 );
                        } else if (checker.getFile() != null) {
                            fontsBase = checker.getFile().getParent();
                        }
                    }                                                                
                    data = fileCache.getItem(libraryFileName).getBytes();
                    if (data == null) {
                        if (autoIndex) {
                           log((short) 128, "not found a mapping file by: " + fontLibraries[i] + "; autoindexing the font dir");
                           boolean origFreeRam = fileCache.freeRam;
                           fileCache.freeRam = true;
                           indexedFonts = indexFontDir(fontsBase, null);
                           fileCache.freeRam = origFreeRam;
                        } else {
                           log((short) 2, "not found a mapping file by: " + fontLibraries[i]);
                           continue;
                        }
                    }
                    Properties fontLibraryProps;
                    if (indexedFonts != null) {
                        fontLibraryProps = indexedFonts;
                    } else {
                       try {
                           fontLibraryProps = new Properties();
                           fontLibraryProps.load(new ByteArrayInputStream(data));
                       } catch (IOException ioex) {
                           log((short) 2, fontLibrary + " not found or not readable");
                           continue;
                       } catch (NullPointerException npex) {
                           log((short) 2, fontLibrary + " not found or not readable.");
                           continue;
                       }
                       String location = fontLibraryProps.getProperty(FONT_DIR_PROPERTY);
                       if (location != null) {
                           fontLibraryProps.remove(FONT_DIR_PROPERTY);
                           fontsBase = location;
                           if (!fontsBase.endsWith("/") && !fontsBase.endsWith("\\")) {
                               fontsBase = fontsBase + "/";
                           }
                           // a local path: if it does not exist, resolve it relative to the library location
                           if (!fontsBase.startsWith("http:") && !fontsBase.startsWith("https:") && !fontsBase.startsWith("java:")) {
                               File baseDir = new File(fontsBase);
                               File files = new File(fontLibrary);
                               File parent;
                               if (files.isDirectory()) {
                                   parent = files;
                               } else {
                                   parent = files.getParentFile();
                               }
                               if (!baseDir.exists()) {
                                   File testPath = new File(parent, fontsBase);
                                   if (testPath.exists()) {
                                       fontsBase = testPath.getAbsolutePath();
                                   }
                               }
                           }
                          log((short) 128, "resolved fonts dir: " + fontsBase);
                       }
                    }
                    Enumeration keys = fontLibraryProps.keys();
                    while (keys.hasMoreElements()) {
                        String fontName = (String) keys.nextElement();
                        String fileName = (String) fontLibraryProps.get(fontName);
                        fileName = fontsBase + "/" + fileName;
                        // replace \ with /
                        fileName = normalizeSlashes(fileName);
                        fontName = fontName.toLowerCase();
                        CachedItem ref = fileCache.getItem(fileName);
                        CachedItem old = fontFiles.get(fontName);
                        if ((old != null) && old.isAvailable()) {
                            if (ref.isAvailable()) {
                                fontFiles.put(fontName, ref);
                                log((short) 128, "registering (overwrite existent): " + fontName + " -> " + fileName);
                            }
                            continue;
                        }
                        fontFiles.put(fontName, ref);
                        log((short) 128, "registering: " + fontName + " -> " + fileName);
                    }
                }
            }
        }             
    }
            
    /**
     * Logs a message at the given level.
     *
     * @param level log level
     * @param s message
     */
    public void log(short level, String s) {
        super.log(level, s);
    }

    public void clearCache() {
        Iterator<String> iter = fontMetricsCache.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            FontInstance fi = fontMetricsCache.get(key);
            fi.release();
        }
        if (fileCache != null) fileCache.cleanInlineResources();
    }

    private static String normalizeSlashes(String fileName) {
        if (fileName.indexOf('\\') < 0) return fileName;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fileName.length(); i++) {
            char ch = fileName.charAt(i);
            sb.append(ch == '\\' ? '/' : ch);
        }
        return sb.toString();
    }

    public boolean addFont(String fontName, String fontAlias, boolean bold, boolean italic, String fontFileName, String javaClassName) throws ForcedTerminationException {
        if (fontName == null || "".equals(fontName.trim())) return false; 
        if (javaClassName != null) {
           if (fontClasses == null) fontClasses = new HashMap<String, String>();
           fontClasses.put(fontName.toLowerCase(), TextUtils.normalizeClassName(javaClassName)); 
        }
        String lc_name = extendNameWithStyle(fontName.toLowerCase(), (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0));
        if (fontAlias != null && fontAlias.trim().length() > 0) {
	    String[] aliases = fontAlias.split(",");
            for (String alias: aliases) {
		alias = extendNameWithStyle(alias, (bold ? java.awt.Font.BOLD : 0) | (italic ? java.awt.Font.ITALIC : 0));
		CachedItem item = fontFiles.get(alias);
		if (item != null) {
		    fontFiles.put(lc_name, item);
		    log((short) 128, "registering by API (aliasing existent): " + lc_name + " -> " + alias);
                    if (!bold && !italic) {
                        String inner_alias;                        
                        inner_alias = extendNameWithStyle(alias, java.awt.Font.BOLD);
                        String inner_lc_name = extendNameWithStyle(lc_name, java.awt.Font.BOLD);                                            
                        item = fontFiles.get(inner_alias);
                        if (item != null) {
                            fontFiles.put(inner_lc_name, item);
                            log((short) 128, "registering by API (aliasing existent): " + inner_lc_name + " -> " + inner_alias);
                        }
                        inner_alias = extendNameWithStyle(alias, java.awt.Font.ITALIC);
                        inner_lc_name = extendNameWithStyle(lc_name, java.awt.Font.ITALIC);                                            
                        item = fontFiles.get(inner_alias);
                        if (item != null) {
                            fontFiles.put(inner_lc_name, item);
                            log((short) 128, "registering by API (aliasing existent): " + inner_lc_name + " -> " + inner_alias);
                        }
                        inner_alias = extendNameWithStyle(alias, java.awt.Font.BOLD + java.awt.Font.ITALIC);
                        inner_lc_name = extendNameWithStyle(lc_name, java.awt.Font.BOLD + java.awt.Font.ITALIC);                                            
                        item = fontFiles.get(inner_alias);
                        if (item != null) {
                            fontFiles.put(inner_lc_name, item);
                            log((short) 128, "registering by API (aliasing existent): " + inner_lc_name + " -> " + inner_alias);
                        }
                    }
		    return true;                                        
		}
	    }            
        }
        if (fontFileName == null || "".equals(fontFileName.trim())) return false;
        String lcFileName = fontFileName.toLowerCase();
        if (!(lcFileName.endsWith(".ttf") || lcFileName.endsWith(".otf") ||  lcFileName.indexOf(".ttc_") > 0 || lcFileName.endsWith(".woff"))) return false;
        String fileName = normalizeSlashes(fontFileName);
        CachedItem ref = fileCache.getItem(fileName);
        if (ref.isMissing()) {
            log((short) 16, "font file not found: " + fontFileName);
            return false;
        } else {
            ref.ensureLoaded();
            // make sure the file is a parseable font
            try {
                new TrueTypeFont(this, ref.getFile().toString());
            } catch (Exception e) {
                log((short) 16, "Unsupported font file format of " + fontFileName);
                return false;
            }
        }

        CachedItem old = fontFiles.get(lc_name);
        if ((old != null) && old.isAvailable()) {
            if (ref.isAvailable()) {
                fontFiles.put(lc_name, ref);
                log((short) 128, "registering by API (overwrite existent): " + lc_name + " -> " + fileName);
            } else {
                log((short) 16, "cannot register not existent font file: " + lc_name + " -> " + fileName);
                return false;
            }
        } else {
            fontFiles.put(lc_name, ref);
            log((short) 128, "registering by API: " + lc_name + " -> " + fileName);
        }

        return true;
    }

    public void addFontAlias(String fontName, String fontAlias) {
        if (fontName == null || "".equals(fontName.trim())) return;
        if (fontAlias == null ||  "".equals(fontAlias.trim())) return;
        if (fontAliases == null) fontAliases = new HashMap<String, String>();
        fontAliases.put(fontAlias.toLowerCase(), fontName.toLowerCase());
    }

    public void assignToFamily(String fontName, FontFamily family) {
        if (fontName == null || "".equals(fontName.trim())) return;
        if (family == null) return;
        fontName = fontName.toLowerCase();
        String[] names = serifFonts;
        if (family == FontFamily.SANS) names = sansFonts;
        else if (family == FontFamily.MONO) names = monoFonts;
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(fontName)) {
                if (i == 0) return;
                for (int j = i; j > 0; j--) names[j] = names[j - 1];
                names[0] = fontName;
                return;
            }
        }
        String[] newNames = new String[names.length + 1];
        newNames[0] = fontName;
        for (int i = 0; i < names.length; i++) newNames[i + 1] = names[i];
        if (family == FontFamily.SANS) sansFonts = newNames;
        else if (family == FontFamily.MONO) monoFonts = newNames;
        else serifFonts = newNames;
    }

    public TrueTypeFont getTrueType(String fileName) throws IOException {
        TrueTypeFont tf = trueTypeFonts.get(fileName);
        if (tf == null) {
            tf = new TrueTypeFont(this, fileName);
            trueTypeFonts.put(fileName, tf);
        }
        return tf;
    }

    public FontInstance getFontMetrics(String[] fontNames, int style, float size, String probString) throws ForcedTerminationException {
        if (fontNames == null || fontNames.length == 0) fontNames = new String[] {"arial"};
        String[] names = new String[fontNames.length];
        for (int i = 0; i < fontNames.length; i++) {
            names[i] = fontNames[i].toLowerCase();
            // check if name is aliased
            if (fontAliases != null) {
                String alias = fontAliases.get(names[i]);
                if (alias != null) names[i] = alias;
            }
        }

        String fontKey = buildKey(names, style, size);
        log((short) 1024, "lookup: " + fontKey + " for '" + probString + "'");

        FontInstance cachedFm = fontMetricsCache.get(fontKey);
        if (cachedFm != null) {
            if (cachedFm.supportsText(probString)) {
                log((short) 1024, "returns cached: " + cachedFm.toString());
                return cachedFm;
            }
            FontInstance knownSubst = cachedFm.findSubstitution(probString);
            if (knownSubst != null) {
                log((short) 1024, "returns known substitution: " + knownSubst.toString());
                return knownSubst;
            }
        }
        HashSet<String> foundExceptions = new HashSet<String>();

        FontInstance fm = resolveFontMetrics(names, 0, size, null, foundExceptions);

        FontInstance styledFm;
        if (style == 0) {
            styledFm = fm;
            fm.setStyleVariant(0, fm);
        } else {
            FontInstance variant = fm.getStyleVariant(style);
            if (variant != null) {
                styledFm = variant;
            } else {
                FontInstance resolved = resolveFontMetrics(names, style, size, null, foundExceptions);
                fm.setStyleVariant(style, resolved);
                styledFm = resolved;
            }
        }

        String msg;
        if (probString != null && probString.length() != 0 && !styledFm.supportsText(probString)) {
            FontInstance subst = fm.findSubstitution(probString);
            if (subst == null) {
               subst = resolveFontMetrics(names, style, size, probString, foundExceptions);
               fm.setSubstitution(subst, probString);
            }
            FontInstance subst2 = styledFm.findSubstitution(probString);
            if (subst2 == null) {
               subst2 = resolveFontMetrics(names, style, size, probString, foundExceptions);
               styledFm.setSubstitution(subst2, probString);
            }
            // prefer a synthesized style of the better matching plain substitution
            if (subst.priority < subst2.priority) {
               subst2 = new FontInstance(subst.fontName, style, size, subst.getFontFile(), this);
               subst2.setSynthesized(true);
               subst2.setSource((short) 4);
               subst.setStyleVariant(style, subst2);
            }
            styledFm = subst2;
            msg = "returns new substitution: ";
        } else {
            msg = "found: ";
        }
        if (cacheMetrics) { 
            FontInstance cmpFm = fontMetricsCache.get(fontKey);
            if (cmpFm != null) {
                cmpFm.setSubstitution(styledFm, probString);
            } else {
                fontMetricsCache.put(fontKey, styledFm);
            }
        }
        if (fontClasses != null) {
            String className = fontClasses.get(styledFm.fontName);
            if (className != null) styledFm.setFontClass(className);
        }
        log((short) 1024, msg + styledFm.toString());
        return styledFm;
    }

    private FontInstance resolveFontMetrics(String[] fontNames, int style, float size, String probString, HashSet<String> foundExceptions) throws ForcedTerminationException {
        FontFamily family = FontFamily.SANS;

        for (int i = 0; i < fontNames.length; i++ ) {
            if (i == 0) family = classifyFamily(fontNames[0]);
            if ("sans-serif".equals(fontNames[i])) {
                family = FontFamily.SANS;
                break;
            }
            if ("serif".equals(fontNames[i])) {
                family = FontFamily.SERIF;
                break;
            }
            if ("monospace".equals(fontNames[i])) {
                family = FontFamily.MONO;
                break;
            }
        }

        FontInstance firstResort = null;
        FontInstance metrics = null;
        FontInstance created = null;

        // requested names with the requested style
        for (int i = 0; i < fontNames.length; i++) {
            String name = extendNameWithStyle(fontNames[i], style);
            String styleSizeKey = name + " " + size;
            FontInstance cached = (probString != null) ? null : fontMetricsCache.get(styleSizeKey);
            if (cached != null) {
                metrics = cached;
            } else {
                if (foundExceptions.contains(name)) continue;
                CachedItem refFont = fontFiles.get(name);
                if (refFont == null || !refFont.isAvailable()) {
                    foundExceptions.add(name);
                    continue;
                }
                if (refFont instanceof BuiltInFont) {
                    metrics = new BuiltInFontInstance(fontNames[i], style, size, refFont);
                } else {
                    metrics = new FontInstance(fontNames[i], style, size, refFont, this);
                }
                created = metrics;
                metrics.setFamily(family, this);
                metrics.setSource((short) 1);
                if (probString == null) fontMetricsCache.put(styleSizeKey, metrics);
            }
            if (firstResort == null) firstResort = metrics;
            if (probString == null || probString.length() == 0 || metrics.supportsText(probString)) break;
            metrics = null;
            foundExceptions.add(name);
        }

        // requested names without style suffix, style synthesized
        if (metrics == null) {
            for (int i = 0; i < fontNames.length; i++) {
                String name = fontNames[i];
                if (foundExceptions.contains(name)) continue;
                CachedItem refFont = fontFiles.get(name);
                if (refFont == null || (!refFont.isAvailable())) {
                    foundExceptions.add(name);
                    continue;
                }
                if (refFont instanceof BuiltInFont) {
                    metrics = new BuiltInFontInstance(fontNames[i], style, size, refFont);
                } else {
                    metrics = new FontInstance(fontNames[i], style, size, refFont, this);
                }
                metrics.setSource((short) 4);
                metrics.setSynthesized(true);
                metrics.setFamily(family, this);
                if (firstResort == null) firstResort = metrics;
                if (probString == null || probString.length() == 0 || metrics.supportsText(probString)) {
                    if (created != null) created.setSubstitution(metrics, probString);
                    break;
                }
                metrics = null;
                foundExceptions.add(name);
            }
        }

        // default fonts of the family
        if (metrics == null) {
            String[] names = serifFonts;
            if (family == FontFamily.SANS) names = sansFonts;
            else if (family == FontFamily.MONO) names = monoFonts;
            for (int i = 0; i < names.length; i++) {
                String name = extendNameWithStyle(names[i].toLowerCase(), style);
                if (foundExceptions.contains(name)) continue;
                CachedItem refFont = fontFiles.get(name);
                if (refFont == null || (!refFont.isAvailable())) {
                    foundExceptions.add(name);
                    continue;
                }
                if (refFont instanceof BuiltInFont) {
                    CachedItem less = fontFiles.get(names[i].toLowerCase());
                    if ((style != 0) && (less != null) && !(less instanceof BuiltInFont) && less.isAvailable()) {
                        metrics = new FontInstance(names[i], style, size, less, this);
                        metrics.setSynthesized(true);
                    } else {
                        metrics = new BuiltInFontInstance(names[i], style, size, refFont);
                    }
                } else {
                    metrics = new FontInstance(names[i], style, size, refFont, this);
                }
                metrics.setSource((short) 2);
                if (firstResort == null) firstResort = metrics;
                if (probString == null || probString.length() == 0 || metrics.supportsText(probString)) break;
                metrics = null;
                foundExceptions.add(name);
            }
        }

        // any registered font of the family having the requested style
        if (metrics == null) {
            for (String name : fontFiles.keySet()) {
                if (((style & java.awt.Font.BOLD) > 0) && (name.indexOf(" bold") < 0) || ((style & java.awt.Font.ITALIC) > 0) && (name.indexOf(" italic") < 0)
                        || classifyFamily(name) != family) continue;
                CachedItem refFont = fontFiles.get(name);
                if (refFont == null || refFont.isMissing() || (!refFont.isAvailable())) continue;
                if (refFont instanceof BuiltInFont) {
                    metrics = new BuiltInFontInstance(name, style, size, refFont);
                } else {
                    metrics = new FontInstance(name, style, size, refFont, this);
                }
                metrics.setSource((short) 8);
                metrics.setFamily(family, this);
                if (firstResort == null) firstResort = metrics;
                if (probString != null && probString.length() != 0 && !metrics.supportsText(probString)) {
                    metrics = null;
                    continue;
                }
                break;
            }
        }

        // any registered font of the family without unwanted style
        if (metrics == null) {
            for (String name : fontFiles.keySet()) {
                if (((style & java.awt.Font.BOLD) == 0) && (name.indexOf(" bold") > 0) || ((style & java.awt.Font.ITALIC) == 0) && (name.indexOf(" italic") > 0)) continue;
                String baseName = TextUtils.replace(TextUtils.replace(name, " bold", ""), " italic", "");
                if (classifyFamily(name) == family) {
                    CachedItem refFont = fontFiles.get(name);
                    if ((refFont != null) && refFont.isAvailable()) {
                        if (refFont instanceof BuiltInFont) {
                            CachedItem less = fontFiles.get(baseName);
                            if ((style != 0) && (less != null) && !(less instanceof BuiltInFont) && less.isAvailable()) {
                                metrics = new FontInstance(baseName, style, size, less, this);
                                metrics.setSynthesized(true);
                            } else {
                                metrics = new BuiltInFontInstance(name, style, size, refFont);
                            }
                        } else {
                            metrics = new FontInstance(name, style, size, refFont, this);
                            if (((style & java.awt.Font.BOLD) > 0) && (name.indexOf(" bold") < 0) || ((style & java.awt.Font.ITALIC) > 0) && (name.indexOf(" italic") < 0)) {
                                metrics.setSynthesized(true);
                            }
                        }
                        metrics.setSource((short) 8);
                        metrics.setFamily(family, this);
                        if (firstResort == null) firstResort = metrics;
                        if (probString != null && probString.length() != 0 && !metrics.supportsText(probString)) {
                            metrics = null;
                            continue;
                        }
                        break;
                    }
                }
            }
        }

        // any registered non built-in font without unwanted style
        if (metrics == null) {
            for (String name : fontFiles.keySet()) {
                if (((style & java.awt.Font.BOLD) == 0) && (name.indexOf(" bold") > 0) || ((style & java.awt.Font.ITALIC) == 0) && (name.indexOf(" italic") > 0)) continue;
                TextUtils.replace(TextUtils.replace(name, " bold", ""), " italic", "");
                CachedItem refFont = fontFiles.get(name);
                if ((refFont != null) && refFont.isAvailable() && !(refFont instanceof BuiltInFont)) {
                    metrics = new FontInstance(name, style, size, refFont, this);
                    if (((style & java.awt.Font.BOLD) > 0) && (name.indexOf(" bold") < 0) || ((style & java.awt.Font.ITALIC) > 0) && (name.indexOf(" italic") < 0)) {
                        metrics.setSynthesized(true);
                    }
                    metrics.setSource((short) 16);
                    metrics.setFamily(family, this);
                    if (firstResort == null) firstResort = metrics;
                    if (probString != null && probString.length() != 0 && !metrics.supportsText(probString)) {
                        metrics = null;
                        continue;
                    }
                    break;
                }
            }
        }

        if (metrics == null) {
            metrics = firstResort;
            if (metrics != null) metrics.setSource((short) 16);
        } else {
            metrics.setFamily(family, this);
        }
        return metrics;
    }

    private FontFamily classifyFamily(String name) {
        String lc_name = name.toLowerCase();
        lc_name = TextUtils.replace(TextUtils.replace(lc_name, " bold", ""), " italic", "");
        if (lc_name.startsWith("sansserif") || lc_name.startsWith("helv") || (lc_name.indexOf("sans") >= 0) ||
                (lc_name.indexOf("arial") >= 0) || (lc_name.indexOf("verdana") >= 0) ||
                (lc_name.indexOf("calibri") >= 0) || (lc_name.indexOf("trebuchet") >= 0) ||
                lc_name.startsWith("tahoma")) {
            return FontFamily.SANS;
        }
        if ((lc_name.indexOf("serif") >= 0) || lc_name.startsWith("times") || lc_name.startsWith("tms") || lc_name.startsWith("book") ||
                lc_name.startsWith("palatino") || lc_name.startsWith("thames") || lc_name.startsWith("georgia") ||
                lc_name.startsWith("lucida bright") || lc_name.startsWith("garamond")) {
            return FontFamily.SERIF;
        }
        if ((lc_name.indexOf("monospace") >= 0) || (lc_name.indexOf("courier") >= 0) ||
                (lc_name.indexOf("typewriter") >= 0) || lc_name.startsWith("letter gothic")) {
            return FontFamily.MONO;
        }
        return FontFamily.SANS;
    }

    public static String buildKey(String[] fontNames, int style, float size) {
        String styleSizeKey = "";
        for (int i = 0; i < fontNames.length; i++) {
            fontNames[i] = fontNames[i].trim();
            styleSizeKey += fontNames[i] + ":";
        }
        styleSizeKey = styleSizeKey.substring(0, styleSizeKey.length() - 1);
        if ((style & java.awt.Font.BOLD) > 0) styleSizeKey += ":bold";
        if ((style & java.awt.Font.ITALIC) > 0) styleSizeKey += ":italic";
        styleSizeKey += ":" + size;
        return styleSizeKey;
    }

    public static String extendNameWithStyle(String fontName, int style) {
        String fontStyleName = fontName.trim().toLowerCase();
        if ((style & java.awt.Font.BOLD) > 0) fontStyleName += " bold";
        if ((style & java.awt.Font.ITALIC) > 0) fontStyleName += " italic";
        return fontStyleName;
    }    

    public static boolean hasMultipleLanguageGroups(String text) {
        if (text == null || text.length() == 0) return false;
        boolean isRtlScript = isRtlScript(text);
        int i = 0;
        char ch = text.charAt(i++);
        Character.UnicodeBlock current = Character.UnicodeBlock.of(ch);
        if (text.length() > 1) {
            if (Character.isSurrogate(ch)) i++;
        }
        if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) current = null;
        char prev = ch;
        for (int len = text.length(); i < len; i++) {
            ch = text.charAt(i);
            if (ch == '$' && i < len - 3 && text.charAt(i + 1) == '[') {
                if (!isLatinBlock(current)) return true;
            }

            if (isRtlScript) {
               if (ch == '(' || ch == '[' || ch == '{') return true;
            }

            boolean breaksOut = ch == '$' && i < len - 3 && text.charAt(i + 1) == '[' && !isLatinBlock(current);
            boolean brakesInBracket = isRtlScript && (prev == '(' || ch == ')' || prev == '[' || ch == ']' || prev == '{' || ch == '}');
            Character.UnicodeBlock nextGroup = Character.UnicodeBlock.of(ch);
            if (current != nextGroup && (Character.UnicodeBlock.THAI.equals(current) || Character.UnicodeBlock.THAI.equals(nextGroup))) {
                breaksOut = true;
            }
            // soft hyphens, whitespace and punctuation do not switch the block
            if ((ch != '\u00ad') && !Character.isWhitespace(ch) && !PUNCTUATION_PATTERN.matcher("" + ch).matches() || breaksOut) {
                if ((!brakesInBracket) && isBlockBoundary(current, nextGroup, isRtlScript)) return true;
                current = nextGroup;
            }
            if (Character.isSurrogate(ch)) {
                if (i < len - 1) i++;
            }
            prev = ch;
        }
        return false;
    } 

    public static ScriptRun[] splitStringByLanguageGroups(String text) {
        if (text == null || text.length() == 0) return null;

        boolean isRtlScript = isRtlScript(text);

        Vector runs = new Vector();
        int i = 0;
        char ch = text.charAt(i++);
        StringBuilder sb = new StringBuilder();
        sb.append(ch);
        Character.UnicodeBlock current = Character.UnicodeBlock.of(ch);
        if (text.length() > 1) {
            if (Character.isSurrogate(ch)) {
                sb.append(text.charAt(i++));
            }
        }
        if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) current = null;
        char prev = ch;
        for (int len = text.length(); i < len; i++) {
            ch = text.charAt(i);
            boolean brakesInBracket = isRtlScript && (ch == '(' || prev == ')' || ch == '[' || prev == ']' || ch == '{' || prev == '}');
            boolean breaksOut =  ch == '$' && i < len - 3 && text.charAt(i + 1) == '[' && !isLatinBlock(current);
            boolean brakesInBracket2 = isRtlScript && (prev == '(' || ch == ')' || prev == '[' || ch == ']' || prev == '{' || ch == '}');
            Character.UnicodeBlock nextGroup = Character.UnicodeBlock.of(ch);
            if (current != nextGroup && (Character.UnicodeBlock.THAI.equals(current) || Character.UnicodeBlock.THAI.equals(nextGroup))) {
                breaksOut = true;
            }
            // soft hyphens, whitespace and punctuation do not switch the block
            if ((ch != '\u00ad') && !Character.isWhitespace(ch) && !PUNCTUATION_PATTERN.matcher("" + ch).matches() || breaksOut) {
                if ((brakesInBracket || breaksOut || !brakesInBracket2 && isBlockBoundary(current, nextGroup, isRtlScript)) && sb.length() > 0) {
                    if (runs.size() > 0) {
                        ScriptRun lastRun = (ScriptRun) runs.get(runs.size() - 1);
                        if (lastRun.isRtl() && !isRtlScript(sb.toString())) {
                            runs.addElement(new ScriptRun(sb, current, true));
                            lastRun.trimTrailingSpace();
                        } else {
                            runs.addElement(new ScriptRun(sb, current));
                        }
                    } else {
                        runs.addElement(new ScriptRun(sb, current));
                    }
                    sb.setLength(0);
                }
                current = nextGroup;
            }
            sb.append(ch);
            if (Character.isSurrogate(ch)) {
                if (i < len - 1) {
                    sb.append(text.charAt(++i));
                }
            }
            prev = ch;
        }
        if (sb.length() > 0) {
            runs.addElement(new ScriptRun(sb, current));
        }
        return (ScriptRun[]) runs.toArray(new ScriptRun[runs.size()]);
    }

    public boolean isApplyKerning() {
        return applyKerning;
    }

    public void setApplyKerning(boolean applyKerning) {
        this.applyKerning = applyKerning;
    }

    public boolean supportComplexScripts() {
        return complexScripts;
    }

    public void supportComplexScripts(boolean complexScripts) {
        this.complexScripts = complexScripts;
    }

    public static boolean isRtlScript(String probString) {
        if (probString == null || probString.trim().length() == 0) return false;
        for (int i = 0, len = probString.length(); i < len; i++) {
            int direction = Character.getDirectionality(probString.charAt(i));
            switch(direction) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE:
                return true;
            }
        }
        return false;
    }

    protected static boolean isLatinBlock(Character.UnicodeBlock block) {
        if (block == null) return false;
        if (block.toString().indexOf("LATIN") >= 0) return true;
        return false;        
    }

    protected static boolean isBlockBoundary(Character.UnicodeBlock current, Character.UnicodeBlock nextGroup, boolean isRtlScript) {
        return !(isLatinBlock(current) && isLatinBlock(nextGroup)) &&
                (isRtlScript || !(Character.UnicodeBlock.GENERAL_PUNCTUATION.equals(current) || Character.UnicodeBlock.GENERAL_PUNCTUATION.equals(nextGroup))) &&
                (current != null && nextGroup != current) ;
    }

    private static final String PUNCTUATION_PATTERN_STRING = "[\\p{Punct}&&[^()\\[\\]{}]]";
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile(PUNCTUATION_PATTERN_STRING);

    public static void generateFontPropertiesFile(String fontDir, String outDir) throws IOException {
        generateFontPropertiesFile(fontDir, outDir, null, (short) 0);
    }

    public static void generateFontPropertiesFile(String fontDir, String outDir, short logLevel) throws IOException {
        generateFontPropertiesFile(fontDir, outDir, null, logLevel);
    }
    
    /**
     * Tries to generate the mapping file for the fonts
     * located in the font directory. Can be used as a static method.
     *
     * @param fontDir path to the directory containing *.ttf files
     * @param outDir location of the pd4fonts.properties file to be saved. Can be either a full filename or a directory name. If null then
     *               tries to create pd4fonts.properties file under fontDir.
     * @param fontNames a comma-separated list of name fragments; if given, only font files whose names contain one of them are indexed
     * @throws IOException if the properties file could not be written
     */
    public static void generateFontPropertiesFile(String fontDir, String outDir,  String fontNames, short logLevel) throws IOException {
        File outFile = new File(fontDir, MAPPING_FILE_NAME);
        if ((outDir != null) && (outDir.length() > 0)) {
            File outFileOrDir = new File(outDir);
            if (outFileOrDir.exists() && outFileOrDir.isDirectory()) {
                outFile = new File(outFileOrDir, MAPPING_FILE_NAME);
            } else {
                outFile = outFileOrDir;
            }
        }
        File pf = new File(outFile.getAbsolutePath());
        pf.getParentFile().mkdirs();
        generateFontPropertiesFile(fontDir, new BufferedOutputStream(new FileOutputStream(pf)), !(outDir == null || outDir.length() == 0), fontNames, logLevel);
    }                                                                

    /**
     * Tries to generate the mapping file for the fonts
     * located in the font directory. Can be used as a static method.
     * @param fontDir path to the directory containing *.ttf files
     * @param outStream an output stream to serialize the file to
     * @throws IOException if the properties file could not be written
     */
    public static void generateFontPropertiesFile(String fontDir, BufferedOutputStream outStream, boolean specifyDirLocation) throws IOException {
        generateFontPropertiesFile(fontDir, outStream, specifyDirLocation, null, (short) 0);
    }

    public static void generateFontPropertiesFile(String fontDir, BufferedOutputStream outStream, boolean specifyDirLocation, String fontNames, short logLevel) throws IOException {
        FileCache fc = new FileCache(null, "./", null, new Properties(), logLevel);
        FontCache fontCache = new FontCache(fc);
        Properties properties = fontCache.indexFontDir(fontDir, fontNames);
        if (specifyDirLocation) properties.put(FontCache.FONT_DIR_PROPERTY, fontDir);
        properties.store(outStream, "this is an autogenerated file. please remove manually any references to copyrighted fonts");
        outStream.close();
    }    

    private Properties indexFontDir(String fontDir, String onlyFonts) {
        File adir = new File(fontDir);
        String[] names = null;
        if (onlyFonts != null) {
            StringTokenizer tok = new StringTokenizer(onlyFonts, ",");
            int cnt = tok.countTokens();
            if (cnt > 0) {
               names = new String[cnt];
               int idx = 0;
               while (tok.hasMoreTokens()) {
                  names[idx++] = tok.nextToken().toLowerCase();
               }
            }
        }
        Properties properties = TextUtils.preservesKeyOrder() ?  new Properties() :             
             new Properties() {
                @Override
                public synchronized Enumeration keys() {
                   ArrayList list = Collections.list(super.keys());                                         
                   Collections.sort(list);
                   return Collections.enumeration(list);
                }
            };

        if (adir.isDirectory()) {
            String[] fileNames = adir.list();
            if (fileNames != null && fileNames.length > 40) log((short) 16, "Too many font files to index (" +  fileNames.length + "). To improve performance generate " +
                    MAPPING_FILE_NAME + " in advance");
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    String cmp = fileNames[i].toLowerCase();
                    if (names != null) {
                        // only files matching one of the given names are indexed
                        boolean found = false;
                        for (String name: names) {
                            if (cmp.indexOf(name) >= 0) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) continue;
                    }
                    boolean matched = (cmp.indexOf(".tt") > 0|| cmp.indexOf(".ot") > 0);
                    if (matched) {
                            File af = new File(fontDir + "/" + fileNames[i]);
                            if (af.isDirectory() || (!af.canRead())) continue;
                            try {
                                if (cmp.endsWith(".ttc")) {
                                    // iterate the collection members until reading one fails
                                    try {
                                       for (int idx = 0; ; idx++) {
                                          af = new File(fontDir + "/" + fileNames[i] + "_" + idx);
                                          TrueTypeFont ttf = new TrueTypeFont(this, "file:" + af.toString());
                                          String subfamily = ttf.getSubfamily();
                                          String subfamStr;
                                          if ("regular".equalsIgnoreCase(subfamily)) {
                                              subfamStr = "";
                                          } else subfamStr = " " + subfamily;
 
                                          String[] fontNames = ttf.getFontNames();
                                          for (int j = 0; j < fontNames.length; j++) {
                                              if (properties.get(fontNames[j] + subfamStr) == null) {
                                                  properties.put(fontNames[j] + subfamStr, fileNames[i] + "_" + idx);
                                              }
                                          }
                                       }
                                    } catch (Exception ex) {}
                                } else {
                                    TrueTypeFont ttf = new TrueTypeFont(this, "file:" + af.toString());
                                    String subfamily = ttf.getSubfamily();
                                    String subfamStr;
                                    if ("regular".equalsIgnoreCase(subfamily)) {
                                        subfamStr = "";
                                    } else subfamStr = " " + subfamily;
                                    String[] fontNames = ttf.getFontNames();
                                    for (int j = 0; j < fontNames.length; j++) {
                                        if (properties.get(fontNames[j] + subfamStr) == null) {
                                            properties.put(fontNames[j] + subfamStr, fileNames[i]);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                log((short) 8, ex.getMessage() + " " + af.getAbsolutePath());
                            }
                    }
                }
            }
        }
        log((short) 128, properties.size() + " mapping entries added");
        return properties;
    }

}
