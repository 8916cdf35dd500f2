/*
 * Renders inline SVG as a custom tag using the project's own SvgDocument parser. getWidth and
 * getHeight parse the inner markup to measure it while the cached value is below 2. paint renders
 * the markup into the tag box through SvgDocument.render. Standard error is redirected during
 * parsing and rendering, and anything captured is logged. createFontMeasurer supplies the
 * SvgDocument for all three: on a RenderGraphics2D it looks fonts up through the renderer's font
 * cache, and elsewhere it uses plain AWT fonts.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.util.StderrRedirect;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.render.to.RenderGraphics2D;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.util.ColorUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

public class SvgParserCustomTag extends CustomTag {
    @Override
    public CustomTag getInstance(String tag, FontCache fontCache) {
        return new SvgParserCustomTag(tag, fontCache, this);
    }

    /**
     * Starts both sizes at Short.MIN_VALUE, which is below 2, so the first size query parses.
     */
    public SvgParserCustomTag() {
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public SvgParserCustomTag(String tag, FontCache fontCache, CustomTag tagObj) {
        super(tag, fontCache, tagObj);
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int outOfWidth) {
        // Remeasures while width is below 2, which covers the marker and the 0 left by a failed
        // parse, so failing SVG is parsed again on each call. The available width is passed as
        // both parse bounds, and each parse sets both fields.
        if (width < 2) {
            SvgDocument svgDoc = createFontMeasurer();

            StderrRedirect redirect = StderrRedirect.install(Thread.currentThread());
            try {
                // Bytes are encoded as UTF-8 explicitly, independent of the platform charset.
                svgDoc.parse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), outOfWidth, outOfWidth);
                width = (int) svgDoc.width;
                height = (int) svgDoc.height;
            } catch (Exception x) {
                log(64, x.getMessage());
                width = 0;
                height = 0;
            }
            StringBuilder s = StderrRedirect.restore(redirect);
            if (s.length() > 0)
                log(64, s.toString());
        }
        return width;
    }

    @Override
    public int getHeight(int outOfHeight) {
        if (height < 2) {
            SvgDocument svgDoc = createFontMeasurer();

            StderrRedirect redirect = StderrRedirect.install(Thread.currentThread());
            try {
                // Same measuring as getWidth, but with outOfHeight as both parse bounds; it also
                // overwrites width.
                svgDoc.parse(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), outOfHeight, outOfHeight);
                width = (int) svgDoc.width;
                height = (int) svgDoc.height;
            } catch (Exception x) {
                log(64, x.getMessage());
                width = 0;
                height = 0;
            }
            StringBuilder s = StderrRedirect.restore(redirect);
            if (s.length() > 0)
                log(64, s.toString());
        }
        return height;
    }

    @Override
    public void paint(
            float pX, float pY,
            float pdfTagWidth, float pdfTagHeight,
            float imgW, float imgH,
            Graphics2D g2d
    ) {
        StderrRedirect redirect = StderrRedirect.install(Thread.currentThread());
        // The transform and clip are saved for graphics that are not RenderGraphics2D; those are
        // restored through saveState and restoreState instead.
        AffineTransform savedTransform = g2d.getTransform();
        Shape savedClip = g2d.getClip();
        try {
            if (g2d instanceof RenderGraphics2D)
                ((RenderGraphics2D) g2d).saveState();

            // Resets to identity, clips to the tag box and moves the origin to the corner
            // truncated to int; e.g. pX 10.7 gives a translation of 10.
            g2d.setTransform(new AffineTransform());
            g2d.setClip((int) pX, (int) pY, (int) pdfTagWidth, (int) pdfTagHeight);
            g2d.translate((int) pX, (int) pY);

            String innerCode = getInnerCode();
            // The markup goes through ColorUtil.decodeEntities before rendering.
            innerCode = ColorUtil.decodeEntities(innerCode, true);
            SvgDocument doc = createFontMeasurer();
            // The measurer gets the file cache, then render receives the box size and the image
            // size as ints.
            doc.fileCache = fontCache.fileCache;
            SvgDocument.render(innerCode, 0, 0, pdfTagWidth, pdfTagHeight, (int) imgW, (int) imgH, g2d, doc);

        } catch (Exception x) {
            log(64, x.getMessage());
        } finally {
            // Restores stderr and the graphics state whether or not rendering failed.
            StringBuilder s = StderrRedirect.restore(redirect);
            if (s.length() > 0)
                log(64, s.toString());
            if (g2d instanceof RenderGraphics2D) {
                g2d.setClip(null);
                ((RenderGraphics2D) g2d).restoreState();
            } else {
                g2d.setTransform(savedTransform);
                g2d.setClip(savedClip);
            }
        }
    }

    /**
     * Each call returns a new SvgDocument whose getFontMetrics maps a family list, size, style and
     * weight to font metrics.
     */
    public static SvgDocument createFontMeasurer() {
        return new SvgDocument() {
            @Override
            public FontMetrics getFontMetrics(Graphics2D g2d, String font, Float fontSize, String style, String weight, String text, boolean skipRender) {
                int fontStyle = Font.PLAIN;
                // Size defaults to 16 and is truncated to int; e.g. 12.8 gives 12.
                int size = fontSize != null ? fontSize.intValue() : 16;
                // "bold" or "bolder" adds Font.BOLD and "italic" adds Font.ITALIC; any other value
                // stays plain.
                if (weight != null && (weight.equals("bold") || weight.equals("bolder"))) {
                    fontStyle |= Font.BOLD;
                }
                if (style != null && style.equals("italic")) {
                    fontStyle |= Font.ITALIC;
                }

                if (font == null || font.length() == 0) {
                    font = "Times New Roman";
                }

                String[] fontNames;
                // A comma after the first character splits the family into a fallback list, each
                // name trimmed and unquoted; e.g. "'Arial', serif" gives Arial and serif.
                if (font.indexOf(',') > 0) {
                    StringTokenizer st = new StringTokenizer(font, ",");
                    fontNames = new String[st.countTokens()];
                    int j = 0;
                    while (st.hasMoreTokens()) {
                        String candidateFont = st.nextToken().trim();
                        candidateFont = unquote(candidateFont);
                        fontNames[j++] = candidateFont;
                    }
                } else {
                    String candidateFont = unquote(font);
                    fontNames = new String[]{candidateFont};
                }

                if (fontSize == null) {
                    fontSize = new Float(16);
                }

                // On RenderGraphics2D the list, style and size go to the font cache and the loaded
                // entry is wrapped as metrics; a ForcedTerminationException falls through to the
                // AWT path.
                if (g2d instanceof RenderGraphics2D) {
                    ((RenderGraphics2D) g2d).setFontConfig(fontNames, fontStyle, size);
                    try {
                        FontCacheEntry fm = ((RenderGraphics2D) g2d).fontCache.getFontMetrics(fontNames, fontStyle, fontSize, text);
                        fm.ensureLoaded();
                        return new CachedFontMetrics(g2d.getFont(), fm);
                    } catch (ForcedTerminationException ftx) {
                        //nothing
                    }
                }


                // Otherwise only the first family builds an AWT font, which is set on the graphics
                // before its metrics are returned.
                Font f = new Font(fontNames[0], fontStyle, size);
                g2d.setFont(f);
                return g2d.getFontMetrics();
            }
        };
    }
}
