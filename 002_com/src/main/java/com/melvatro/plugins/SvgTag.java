/*
 * Embeds inline SVG markup as a custom tag, sizing it with a measuring parse and drawing it into
 * its box. getWidth and getHeight each parse through a fresh SvgDocument, and both fill the width
 * and height caches, so once both values are 2 or more neither parses again. paint renders the
 * entity-decoded markup onto the graphics. createSvgDocument supplies a font lookup that uses the
 * PDF font cache when drawing on PdfGraphics. After each step, CSS messages left in the thread's
 * CssLog are flushed and logged.
 */
package com.melvatro.plugins;

import com.melvatro.Constants;
import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.util.CssLog;
import com.melvatro.fonts.CachedFont;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetricsWrapper;
import com.melvatro.html.doc.render.to.PdfGraphics;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.util.Entities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class SvgTag extends CustomTag {

    /**
     * Returns a new tag with this one as its parent; its constructor resets the size caches, so no
     * measured size carries over.
     */
    @Override
    public CustomTag getInstance(String name, FontCache fontCache) {
        return new SvgTag(name, fontCache, this);
    }

    /**
     * Short.MIN_VALUE is below the threshold of 2 that getWidth and getHeight test, so the first
     * size request always parses.
     */
    public SvgTag() {
        cachedWidth = Short.MIN_VALUE;
        cachedHeight = Short.MIN_VALUE;
    }

    public SvgTag(String name, FontCache fontCache, CustomTag parent) {
        super(name, fontCache, parent);
        cachedWidth = Short.MIN_VALUE;
        cachedHeight = Short.MIN_VALUE;
    }

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    // values below 2 mean the SVG has not been measured yet
    @Override
    public int getWidth(int maxWidth) {
        // A failed parse is logged and sizes the tag 0. A measured size of 0 or 1 is parsed again
        // on each call.
        if (cachedWidth < 2) {
            // maxWidth is passed as both the unit width and the unit height. The float results are
            // truncated, e.g. 120.8 becomes 120.
            SvgDocument doc = createSvgDocument();
            CssLog cssLog = CssLog.forThread(Thread.currentThread());
            try {
                doc.parse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), maxWidth, maxWidth);
                cachedWidth = (int) doc.width;
                cachedHeight = (int) doc.height;
            } catch (Exception e) {
                log(64, logger.category.forObject, Constants.LogLevel.NORMAL, e.getMessage());
                cachedWidth = 0;
                cachedHeight = 0;
            }
            StringBuilder css = CssLog.flush(cssLog);
            if (css.length() > 0) {
                log2(64, css.toString());
            }
        }
        return cachedWidth;
    }

    @Override
    public int getHeight(int maxHeight) {
        // Mirrors getWidth but uses maxHeight as both unit sizes. Because it also refreshes
        // cachedWidth, a later getWidth returns that value without parsing when it is 2 or more.
        if (cachedHeight < 2) {
            SvgDocument doc = createSvgDocument();
            CssLog cssLog = CssLog.forThread(Thread.currentThread());
            try {
                doc.parse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), maxHeight, maxHeight);
                cachedWidth = (int) doc.width;
                cachedHeight = (int) doc.height;
            } catch (Exception e) {
                log(64, logger.category.forObject, Constants.LogLevel.NORMAL, e.getMessage());
                cachedWidth = 0;
                cachedHeight = 0;
            }
            StringBuilder css = CssLog.flush(cssLog);
            if (css.length() > 0) {
                log2(64, css.toString());
            }
        }
        return cachedHeight;
    }

    @Override
    public void paint(float x, float y, float width, float height, float deltaX, float deltaY, Graphics2D graphics) throws IOException {
        CssLog cssLog = CssLog.forThread(Thread.currentThread());
        AffineTransform savedTransform = graphics.getTransform();
        Shape savedClip = graphics.getClip();
        try {
            if (graphics instanceof PdfGraphics) {
                ((PdfGraphics) graphics).layer.beginLayer();
            }
            // With the transform reset to identity, x and y are absolute device coordinates. The
            // clip is set to the box and the origin is moved to its corner, so the SVG is drawn at
            // 0,0. Values are truncated, e.g. x 10.6 gives 10.
            graphics.setTransform(new AffineTransform());
            graphics.setClip((int) x, (int) y, (int) width, (int) height);
            graphics.translate((int) x, (int) y);
            // Unlike the size methods, this decodes entities in the inner code before rendering.
            SvgDocument.render(
                    Entities.decodeEntities(getInnerCode(), true), 0, 0, width, height, (int) deltaX, (int) deltaY, graphics, createSvgDocument());
        } catch (Exception e) {
            // Failures are logged rather than thrown, so a failing SVG does not stop the caller.
            log(64, logger.category.forObject, Constants.LogLevel.NORMAL, e.getMessage());
        } finally {
            StringBuilder css = CssLog.flush(cssLog);
            if (css.length() > 0) {
                log2(64, css.toString());
            }
            // Clears the clip so later painting is not confined to this box; a plain graphics gets
            // its own transform and clip back.
            if (graphics instanceof PdfGraphics) {
                graphics.setClip(null);
                ((PdfGraphics) graphics).layer.endLayer();
            } else {
                graphics.setTransform(savedTransform);
                graphics.setClip(savedClip);
            }
        }
    }

    public static SvgDocument createSvgDocument() {
        return new SvgDocument() {
            @Override
            public FontMetrics getFontMetrics2(Graphics2D graphics, String family, Float size, String style, String weight, String enc, boolean forceBuiltIn) {
                // A null size means 16. The AWT font and prepareFonts get the truncated size, e.g.
                // 12.7 gives 12, while the cache lookup gets the float.
                int fontSize = (size != null) ? size.intValue() : 16;
                int fontStyle = Font.PLAIN;
                if (weight != null) {
                    // Only bold and bolder set bold, and they are matched case-sensitively;
                    // numeric weights such as 700 stay plain here.
                    if (weight.equals("bold") || weight.equals("bolder")) {
                        fontStyle |= Font.BOLD;
                    }
                }
                if (style != null && style.equals("italic")) {
                    fontStyle |= Font.ITALIC;
                }

                String[] families;
                if (family == null || family.length() == 0) {
                    family = "Times New Roman";
                }
                // A comma after the first character splits the list, and each name is trimmed and
                // unquoted, e.g. 'Arial', serif gives Arial and serif.
                if (family.indexOf(',') > 0) {
                    StringTokenizer fontFamilies = new StringTokenizer(family, ",");
                    families = new String[fontFamilies.countTokens()];
                    int u = 0;
                    while (fontFamilies.hasMoreTokens()) {
                        String f = unquote(fontFamilies.nextToken().trim());
                        families[u++] = f;
                    }
                } else {
                    String f = unquote(family);
                    families = new String[]{f};
                }

                if (size == null) {
                    size = 16f;
                }
                Font font;
                if (graphics instanceof PdfGraphics) {
                    ((PdfGraphics) graphics).prepareFonts(families, fontStyle, fontSize);
                    // The cached font is loaded before being wrapped with the graphics' current
                    // font. An IOException returns the graphics' current metrics. A
                    // ForcedTerminationException is swallowed, and control falls through to the
                    // AWT path below.
                    try {
                        FontMetricsWrapper fontMetricsWrapper;
                        CachedFont f = ((PdfGraphics) graphics).fonts.getFontMetrics(families, fontStyle, size, enc);
                        f.loadFont();
                        fontMetricsWrapper = new FontMetricsWrapper(graphics.getFont(), f);
                        return fontMetricsWrapper;
                    } catch (ForcedTerminationException e) {
                    } catch (IOException e) {
                        return graphics.getFontMetrics();
                    }
                }
                // Only the first family reaches the AWT font, and that font stays set on the
                // caller's graphics.
                font = new Font(families[0], fontStyle, fontSize);
                graphics.setFont(font);
                return graphics.getFontMetrics();
            }
        };
    }

}
