/*
 * Reads a properties file of rendering settings into public fields, then pushes those settings
 * onto a MELVATRO instance. init records the file name and calls loadConfig. loadConfig fills the
 * shared Properties object through readFile, then parses each key into a field, building header
 * and footer PD4PageMark objects only when one of their trigger keys is present. apply must run
 * after init: it reads the fields and calls the matching MELVATRO method only for values the file
 * supplied, using the paired Set/Requested flags to tell an absent key from an explicit false.
 * replaceString is a standalone string helper.
 */
package org.wellarel.melvatro;

import com.melvatro.InvokeException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class PD4ConfigHandler {

    /**
     * Shared by readFile and loadConfig and never cleared, so a second readFile merges its keys
     * over the earlier ones instead of replacing them.
     */
    private Properties properties = new Properties();

    /**
     * Kept only as the prefix of every debug line.
     */
    private String configFileName;
    public boolean overrideApiCalls;
    public Dimension pageSize;
    public Insets pageInsets;
    /**
     * Fifth token of page.insets; apply selects the millimetre setter only for exactly "mm".
     */
    public String pageInsetsUnit;
    public String ttfFontsDir;
    public String imagesDir;
    /**
     * Set together with anchorBookmarks, and apply needs both before it asks for anchor outlines.
     */
    public boolean anchorBookmarksRequested;
    public boolean headingBookmarks;
    public boolean hyperlinksEnabled;
    public boolean debugInfo;
    public boolean smartTableBreaks;
    public boolean pdfFormsEnabled;
    public boolean anchorBookmarks;
    public boolean headingBookmarksRequested;
    /**
     * hyperlinksSet, smartTableBreaksSet and pdfFormsSet record that the key appeared at all, so
     * apply acts on an explicit value and not on the field default.
     */
    public boolean hyperlinksSet;
    public boolean smartTableBreaksSet;
    public boolean pdfFormsSet;
    public String authorName;
    public boolean strongEncryption;
    /**
     * Used by apply only when permissionsPassword is non-null.
     */
    public int permissionsMask = 0;
    public String permissionsPassword;
    public PD4PageMark pageHeader;
    public PD4PageMark pageFooter;
    /**
     * -1 means unset; apply passes the width on only when it is greater than zero.
     */
    public int htmlWidth = -1;
    public boolean htmlWidthAdjustSet;
    public boolean htmlWidthAdjust;
    public String multicolumnDefinition;
    public String extraStyle;
    public boolean pdfaSet;
    public boolean pdfaEnabled;

    /**
     * configFileName is assigned first so log lines carry the name. debugInfo is parsed only
     * inside loadConfig, so readFile's file-not-found message prints only if debugInfo was already
     * true from an earlier load.
     */
    public void init(MELVATRO pd4, String fileName) {
        configFileName = fileName;
        loadConfig(pd4, fileName);
        if (debugInfo) {
            logDebug("external configuration loaded.");
        }
    }

    /**
     * Writes to standard output, and only while debugInfo is true.
     */
    private void logDebug(String msg) {
        if (debugInfo) {
            System.out.println("[" + configFileName + "] " + msg);
        }
    }

    /**
     * readFile must run first, because every later step reads the Properties it fills. Keys are
     * then parsed in a fixed order: flags, insets, page size, security, bookmarks and toggles,
     * footer, then header.
     */
    private void loadConfig(MELVATRO pd4, String fileName) {
        readFile(fileName);
        // The current value, turned into a string, is the default, so an absent key keeps the
        // field as it was. Any value other than a case-insensitive "true" gives false.
        overrideApiCalls = "true".equalsIgnoreCase(properties.getProperty("override.api" +
                ".calls", "" + overrideApiCalls));
        debugInfo = "true".equalsIgnoreCase(properties.getProperty
                ("debug.info.enable", "" + debugInfo));

        // Expected form is top,left,bottom,right,unit, e.g. "10,20,10,20,mm" gives
        // Insets(10,20,10,20) with unit "mm". Only the unit is trimmed, so a number with spaces
        // around it fails parseInt. A missing token or a bad number is caught below, logged, and
        // leaves both pageInsets and pageInsetsUnit unchanged.
        String t = properties.getProperty("page.insets");
        if (t != null) {
            StringTokenizer st = new StringTokenizer(t, ",");
            try {
                int top = Integer.parseInt(st.nextToken());
                int left = Integer.parseInt(st.nextToken());
                int bottom = Integer.parseInt(st.nextToken());
                int right = Integer.parseInt(st.nextToken());
                boolean ok = (top >= 0 || left >= 0) &&
                        bottom >= 0 && right >= 0;
                if (!ok) {
                    throw new InvalidParameterException();
                }
                // The unit is taken before pageInsets is built, so a missing fifth token throws
                // before either field changes.
                pageInsetsUnit = st.nextToken().trim();
                pageInsets = new Insets(top, left, bottom, right);
            } catch (Exception e) {
                logDebug("invalid page insets (top, left, bottom, right, " +
                        "units): " + t);
            }
        }
        Dimension dim = null;
        // Read once and applied to whichever page.format branch succeeds.
        boolean rotate = "true".equalsIgnoreCase(properties.getProperty("page.rotate",
                "false"));
        // The value is first tried as the name of a public field of PD4Constants, read
        // reflectively from pd4 and cast to Dimension. Any failure, such as no such field or the
        // wrong type, falls through to parsing it as WIDTHxHEIGHT.
        t = properties.getProperty("page.format");
        if (t != null) {
            try {
                Field f = PD4Constants.class.getField(t.trim());
                dim = (Dimension) f.get(pd4);
                if (rotate) {
                    dim = pd4.changePageOrientation(dim);
                }
                pageSize = dim;
            } catch (Exception e) {
                // Only lowercase "x" separates the sides. "600x800" gives Dimension(600,800),
                // passed through changePageOrientation when page.rotate is true.
                StringTokenizer st = new StringTokenizer(t, "x");
                try {
                    int width = Integer.parseInt(st.nextToken());
                    int height = Integer.parseInt(st.nextToken());
                    // A zero or negative side throws here, so the catch below logs it and pageSize
                    // keeps its previous value.
                    if (height < 1 || width < 1) {
                        throw new InvokeException("nop");
                    }
                    dim = new Dimension(width, height);
                    if (rotate) {
                        dim = pd4.changePageOrientation(dim);
                    }
                    pageSize = dim;
                } catch (Exception it) {
                    logDebug("invalid page format: " + t);
                }
            }
        }
        // Absent means -1. A non-numeric value throws NumberFormatException out of loadConfig.
        htmlWidth = Integer.parseInt(properties.getProperty("html.width", "-1"));
        permissionsPassword = properties.getProperty("permissions.password");
        if (permissionsPassword != null) {
            permissionsPassword = permissionsPassword.trim();
        }
        permissionsMask = Integer.parseInt(properties.getProperty("permissions" +
                ".mask", "0"));
        // True for any present value other than exactly lowercase "false"; an absent key gives
        // false.
        strongEncryption = !"false".equals(properties.getProperty
                ("permissions.encryption" +
                        ".strong", "false"));
        // Defaults to the current field, so a later load without the key keeps an earlier
        // directory.
        ttfFontsDir = properties.getProperty("ttf.fonts.dir", ttfFontsDir);
        imagesDir = properties.getProperty("images.dir");
        multicolumnDefinition = properties.getProperty("pdf.multicolumn",
                multicolumnDefinition);
        String bookmarks = properties.getProperty("page.bookmarks");
        // Only "anchors" or "headings", case-insensitive, set flags. Any other value or an absent
        // key leaves the earlier flags in place.
        if (bookmarks != null && "anchors".equalsIgnoreCase(bookmarks)) {
            anchorBookmarks = true;
            anchorBookmarksRequested = true;
        }
        if (bookmarks != null && "headings".equalsIgnoreCase(bookmarks)) {
            headingBookmarksRequested = true;
            headingBookmarks = true;
        }
        String links = properties.getProperty("page.hyperlinks");
        if (links != null) {
            hyperlinksSet = true;
            // Any value but a case-insensitive "false" counts as enabled. apply only acts when
            // hyperlinksSet is true and the value is false.
            hyperlinksEnabled = !"false".equalsIgnoreCase(links);
        }
        String breaks = properties.getProperty("smart.table.breaks");
        if (breaks != null) {
            smartTableBreaksSet = true;
            // Only a case-insensitive "true" enables; any other present value disables but still
            // marks the key as set.
            smartTableBreaks = "true".equalsIgnoreCase(breaks);
        }
        String t2 = properties.getProperty("pdf.forms.enable");
        if (t2 != null) {
            pdfFormsSet = true;
            pdfFormsEnabled = "true".equalsIgnoreCase(t2);
        }
        // The default is the current pdfaEnabled as a string, so with no pdf.pdfa entry the
        // existing value is read back.
        t2 = properties.getProperty("pdf.pdfa", "" + pdfaEnabled);
        if (t2 != null) {
            pdfaSet = true;
            pdfaEnabled = "true".equalsIgnoreCase(t2);
        }
        // Same pattern as pdf.pdfa: the existing htmlWidthAdjust is read back when the key is
        // absent.
        t2 = properties.getProperty("html.width.adjust", "" + htmlWidthAdjust);
        if (t2 != null) {
            htmlWidthAdjustSet = true;
            htmlWidthAdjust = "true".equalsIgnoreCase(t2);
        }
        authorName = properties.getProperty("document.author", authorName);
        extraStyle = properties.getProperty("style.add");
        // The literal text "null" lets a file clear the extra style.
        if ("null".equals(extraStyle)) {
            extraStyle = null;
        }

        // The footer is built when any one of four keys is present. An opacity of 0 or the -1
        // default does not count as a trigger.
        String bkcolString = properties.getProperty
                ("page.background.color.from.footer", null);
        String bkimgString = properties.getProperty
                ("page.background.image.from.footer", null);
        int watermarkOpacity = Integer.parseInt(properties.getProperty
                ("footer.watermark.opacity", "-1"));
        String areaHeight = properties.getProperty("footer.height", null);
        if (areaHeight != null || bkcolString != null || bkimgString != null ||
                watermarkOpacity > 0) {
            // A fresh mark on every load, replacing any footer from an earlier load.
            pageFooter = new PD4PageMark();
            try {
                // When footer.height is absent, areaHeight is null and parseInt throws
                // NumberFormatException, so the height falls back to -1.
                pageFooter.setAreaHeight(Integer.parseInt(areaHeight));
            } catch (InvalidParameterException ipe) {
                pageFooter.setAreaHeight(-1);
            } catch (NumberFormatException nfe) {
                pageFooter.setAreaHeight(-1);
            }
            if (bkimgString != null) {
                pageFooter.setPageBackgroundImageUrl(bkimgString);
            }
            if (bkcolString != null) {
                // Color.decode takes forms such as "#FF0000", "0xFF0000" or a decimal number. An
                // invalid value throws NumberFormatException, which is not caught here and ends
                // loadConfig.
                Color backgroundColor = Color.decode(bkcolString.trim());
                pageFooter.setPageBackgroundColor(backgroundColor);
            }
            // Each footer key defaults to the mark's current value, so absent keys keep
            // PD4PageMark's own defaults.
            pageFooter.setHtmlTemplate(properties.getProperty("footer.html.template",
                    pageFooter.getHtmlTemplate()));
            // The font is rebuilt from size, style and face. The style number uses the AWT
            // constants: 0 plain, 1 bold, 2 italic, 3 bold and italic.
            int fontSize = Integer.parseInt(properties.getProperty
                    ("footer.font.size",
                            "" + pageFooter.getFontSize()));
            int style = Integer.parseInt(properties.getProperty
                    ("footer.font.style",
                            "" + pageFooter.getFont().getStyle()));
            String name = properties.getProperty("footer.font.face", ""
                    + pageFooter.getFont().getFontName());
            Font f = new Font(name, style, fontSize);
            pageFooter.setFont(f);
            pageFooter.setInitialPageNumber(Integer.parseInt(properties.getProperty
                    ("footer.init.page.num",
                            "" + pageFooter.getInitialPageNumber())));
            pageFooter.setPagesToSkip(Integer.parseInt(properties.getProperty
                    ("footer.pages.to.skip",
                            "" + pageFooter.getPagesToSkip())));
            pageFooter.setPageNumberTemplate(
                    properties.getProperty("footer.page.num.template",
                            pageFooter.getPageNumberTemplate()));
            pageFooter.setTitleTemplate(properties.getProperty("footer.title.template",
                    pageFooter.getTitleTemplate()));
            // Templates are checked after loading, so writing "null" or an empty value clears a
            // default template to null.
            t = pageFooter.getPageNumberTemplate();
            if ("null".equals(t) || "".equals(t)) {
                pageFooter.setPageNumberTemplate(null);
            }
            t = pageFooter.getTitleTemplate();
            if ("null".equals(t) || "".equals(t)) {
                pageFooter.setTitleTemplate(null);
            }

            // An absent key gives null. Color.decode(null) then throws NullPointerException, which
            // the empty catch swallows, leaving the mark's colour unchanged; a malformed colour is
            // ignored the same way.
            String txCol = properties.getProperty("footer.color");
            try {
                Color c = Color.decode(txCol);
                pageFooter.setColor(c);
            } catch (Exception e) {
            }
            // page.num.align
            t = properties.getProperty("footer.page.num.align");
            // Matched case-insensitively after trimming. Any word other than left, center or right
            // leaves the alignment unchanged.
            if (t != null) {
                t = t.toLowerCase().trim();
                if (t.equals("left")) {
                    pageFooter.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
                } else if (t.equals("center")) {
                    pageFooter.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
                } else if (t.equals("right")) {
                    pageFooter.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
                }
            }
            t = properties.getProperty("footer.title.align");
            if (t != null) {
                t = t.toLowerCase().trim();
                if (t.equals("left")) {
                    pageFooter.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
                } else if (t.equals("center")) {
                    pageFooter.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
                } else if (t.equals("right")) {
                    pageFooter.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
                }
            }
            Rectangle r = null;
            // Expected form is x,y,w,h, e.g. "0,0,200,100". An absent key makes the
            // StringTokenizer constructor throw, and a missing or bad number throws too; all are
            // swallowed with r left null.
            String bounds = properties.getProperty("footer.watermark.bounds");
            try {
                StringTokenizer st = new StringTokenizer(bounds, ",");
                int x = Integer.parseInt(st.nextToken());
                int y = Integer.parseInt(st.nextToken());
                int w = Integer.parseInt(st.nextToken());
                int h = Integer.parseInt(st.nextToken());
                r = new Rectangle(x, y, w, h);
            } catch (Exception ne) {
            }
            String u = properties.getProperty("footer.watermark.url");
            // A watermark needs both a URL and all four bounds. The opacity passed is the value
            // read earlier, which is -1 when footer.watermark.opacity is absent.
            if (u != null && r != null) {
                pageFooter.setWatermark(u, r, watermarkOpacity);
            }
        }

        // Header keys mirror the footer's. Note that the background image key here is
        // page.background.from.header.
        bkcolString = properties.getProperty("page.background.color.from.header",
                null);
        bkimgString = properties.getProperty("page.background.from.header", null);
        watermarkOpacity = Integer.parseInt(properties.getProperty("header.watermark.opacity",
                "-1"));
        areaHeight = properties.getProperty("header.height", null);
        if (areaHeight != null || bkcolString != null || bkimgString != null ||
                watermarkOpacity > 0) {

            pageHeader = new PD4PageMark();
            try {
                // As with the footer, a missing header.height makes parseInt fail, so the height
                // falls back to -1.
                pageHeader.setAreaHeight(Integer.parseInt(areaHeight));
            } catch (InvalidParameterException ipe) {
                pageHeader.setAreaHeight(-1);
            } catch (NumberFormatException nfe) {
                pageHeader.setAreaHeight(-1);
            }
            if (bkimgString != null) {
                pageHeader.setPageBackgroundImageUrl(bkimgString);
            }
            if (bkcolString != null) {
                Color backgroundColor = Color.decode(bkcolString.trim());
                pageHeader.setPageBackgroundColor(backgroundColor);
            }
            pageHeader.setHtmlTemplate(properties.getProperty("header.html.template",
                    pageHeader.getHtmlTemplate()));
            int fontSize = Integer.parseInt(properties.getProperty
                    ("header.font.size",
                            "" + pageHeader.getFontSize()));
            int style = Integer.parseInt(properties.getProperty
                    ("header.font.style",
                            "" + pageHeader.getFont().getStyle()));
            String name = properties.getProperty("header.font.face", ""
                    + pageHeader.getFont().getFontName());
            Font f = new Font(name, style, fontSize);
            pageHeader.setFont(f);
            pageHeader.setInitialPageNumber(Integer.parseInt(properties.getProperty
                    ("header.init.page.num",
                            "" + pageHeader.getInitialPageNumber())));
            pageHeader.setPagesToSkip(Integer.parseInt(properties.getProperty
                    ("header.pages.to.skip",
                            "" + pageHeader.getPagesToSkip())));
            pageHeader.setPageNumberTemplate(
                    properties.getProperty("header.page.num.template",
                            pageHeader.getPageNumberTemplate()));
            pageHeader.setTitleTemplate(properties.getProperty("header.title" +
                    ".template", pageHeader.getTitleTemplate()));
            t = pageHeader.getPageNumberTemplate();
            if ("null".equals(t) || "".equals(t)) {
                pageHeader.setPageNumberTemplate(null);
            }
            t = pageHeader.getTitleTemplate();
            if ("null".equals(t) || "".equals(t)) {
                pageHeader.setTitleTemplate(null);
            }

            String txCol = properties.getProperty("header.color");
            try {
                Color c = Color.decode(txCol);
                pageHeader.setColor(c);
            } catch (Exception e) {
            }
            // page.num.align
            t = properties.getProperty("header.page.num.align");
            if (t != null) {
                t = t.toLowerCase().trim();
                if (t.equals("left")) {
                    pageHeader.setPageNumberAlignment(PD4PageMark.LEFT_ALIGN);
                } else if (t.equals("center")) {
                    pageHeader.setPageNumberAlignment(PD4PageMark.CENTER_ALIGN);
                } else if (t.equals("right")) {
                    pageHeader.setPageNumberAlignment(PD4PageMark.RIGHT_ALIGN);
                }
            }
            t = properties.getProperty("header.title.align");
            if (t != null) {
                t = t.toLowerCase().trim();
                if (t.equals("left")) {
                    pageHeader.setTitleAlignment(PD4PageMark.LEFT_ALIGN);
                } else if (t.equals("center")) {
                    pageHeader.setTitleAlignment(PD4PageMark.CENTER_ALIGN);
                } else if (t.equals("right")) {
                    pageHeader.setTitleAlignment(PD4PageMark.RIGHT_ALIGN);
                }
            }
            Rectangle r = null;
            // t is reused here for the bounds string and then for the watermark URL.
            t = properties.getProperty("header.watermark.bounds");
            try {
                StringTokenizer st = new StringTokenizer(t, ",");
                int x = Integer.parseInt(st.nextToken());
                int y = Integer.parseInt(st.nextToken());
                int w = Integer.parseInt(st.nextToken());
                int h = Integer.parseInt(st.nextToken());
                r = new Rectangle(x, y, w, h);
            } catch (Exception ne) {
            }
            t = properties.getProperty("header.watermark.url");
            if (t != null && r != null) {
                pageHeader.setWatermark(t, r, watermarkOpacity);
            }
        }
    }

    /**
     * properties.load merges the keys into the shared Properties. A missing or unreadable file is
     * only logged, leaving properties as they were, so loadConfig then works from field defaults.
     */
    public void readFile(String fileName) {
        try {
            BufferedInputStream in = new BufferedInputStream
                    (new FileInputStream
                            (fileName));
            properties.load(in);
            in.close();
        } catch (FileNotFoundException fnfe) {
            logDebug("file not found. ");
        } catch (IOException io) {
            logDebug("cannot be read. " + io.getMessage());
        }
    }

    /**
     * Pushes only what the file actually set, so settings not named in the file keep whatever the
     * MELVATRO instance already has.
     */
    public void apply(MELVATRO pd4) {
        if (pageHeader != null) {
            pd4.setPageHeader(pageHeader);
        }
        if (pageFooter != null) {
            pd4.setPageFooter(pageFooter);
        }
        if (pageInsets != null) {
            // Only exact lowercase "mm" picks setPageInsetsMM. "MM", "pt" or any other unit goes
            // to setPageInsets.
            if (!"mm".equals(pageInsetsUnit)) {
                pd4.setPageInsets(pageInsets);
            } else {
                pd4.setPageInsetsMM(pageInsets);
            }
        }
        if (htmlWidth > 0) {
            pd4.setHtmlWidth(htmlWidth);
        }
        if (imagesDir != null) {
            // The map holds only the image repository entry.
            Map params = new HashMap();
            // The image directory is handed over as the dynamic parameter
            // "melvatro.image.repository".
            params.put("melvatro.image.repository", imagesDir);
            pd4.setDynamicParams(params);
        }
        if (pageSize != null) {
            pd4.setPageSize(pageSize);
        }
        if (extraStyle != null) {
            pd4.addStyle(extraStyle, true);
        }
        if (pdfaSet) {
            pd4.generatePdfa(pdfaEnabled);
        }
        // An empty directory string is skipped as well as null. A FileNotFoundException from
        // useTTF is logged and the remaining settings still apply.
        if (ttfFontsDir != null && !"".equals(ttfFontsDir)) {
            try {
                pd4.useTTF(ttfFontsDir, true);
            } catch (FileNotFoundException ffe) {
                logDebug("invalid or not readable TTF font directory [" +
                        ttfFontsDir + "] " + ffe.getMessage());
            }
        }
        // Anchors pass false and headings pass true. loadConfig never sets both pairs from one
        // value, but a second load with the other value can leave both set, and then both calls
        // run in this order.
        if (anchorBookmarks && anchorBookmarksRequested) {
            pd4.generateOutlines(false);
        }
        if (headingBookmarksRequested && headingBookmarks) {
            pd4.generateOutlines(true);
        }
        if (hyperlinksSet && !hyperlinksEnabled) {
            pd4.disableHyperlinks();
        }
        if (debugInfo) {
            pd4.enableDebugInfo();
        }
        if (smartTableBreaksSet) {
            pd4.enableSmartTableBreaks(smartTableBreaks);
        }
        if (pdfFormsSet) {
            // Forms are generated with the font name "Arial" fixed here.
            pd4.generatePdfForms(pdfFormsEnabled, "Arial");
        }
        if (authorName != null) {
            pd4.setAuthorName(authorName);
        }
        // Mask and encryption strength take effect only when a password is present.
        if (permissionsPassword != null) {
            pd4.setPermissions(permissionsPassword, permissionsMask,
                    strongEncryption);
        }
        if (htmlWidthAdjustSet && htmlWidthAdjust) {
            pd4.adjustHtmlWidth();
        }
        // Form is count,gap with an optional two-letter unit suffix. "3,10mm" gives colNum 3,
        // strips "mm" to "3,10", gap 10, millimetres true. "2,25pt" gives 2, 25, false, and "2,25"
        // with no suffix is read the same way. Text without a comma, or with a bad number, is
        // caught and logged.
        if (multicolumnDefinition != null) {
            String def = multicolumnDefinition.trim();
            boolean inMillimeters = false;
            int i = def.indexOf(',');
            int colNum;
            int gap;
            try {
                if (i < 0) {
                    throw new InvokeException("");
                }
                colNum = Integer.parseInt(def.substring(0, i));
                // The last two characters are taken as the unit before anything is stripped. For
                // "2,25" they are "25", which matches neither unit, so nothing is removed.
                String units = def.substring(def.length() - 2);
                if ("mm".equalsIgnoreCase(units)) {
                    inMillimeters = true;
                    def = def.substring(0, def.length() - 2);
                }
                if ("pt".equalsIgnoreCase(units)) {
                    def = def.substring(0, def.length() - 2);
                }
                gap = Integer.parseInt(def.substring(i + 1));
                pd4.generateMulticolumn(colNum, gap, inMillimeters);
            } catch (Exception ne) {
                logDebug("Invalid multicolumn definition: " +
                        multicolumnDefinition + "\nExample: '3,10mm' or " +
                        "'2,25pt'");
            }
        }
    }

    /**
     * Replaces every occurrence of toRep with repWith and returns the result. A null source or toRep
     * returns source unchanged, and a null repWith counts as "". The search resumes after the
     * inserted text, so a replacement that contains toRep is not replaced again: "a" with "aa" in
     * "aa" gives "aaaa".
     */
    public static String replaceString(String source, String toRep, String repWith) {
        if (source == null) {
            return source;
        }
        if (toRep == null) {
            return source;
        }
        if (repWith == null) {
            repWith = "";
        }
        int i = source.indexOf(toRep);
        while (i != -1) {
            source = source.substring(0, i) + repWith
                    + source.substring(i + toRep.length());
            // The next search starts just past the inserted text.
            i = source.indexOf(toRep, i + repWith.length());
        }
        return source;
    }
}
