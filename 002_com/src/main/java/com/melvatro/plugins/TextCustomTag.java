/*
 * Lays out and paints a block of styled text markup through a FontPainter whose font lookup is
 * supplied here. getWidth and getHeight run a full layout of the inner code and cache both
 * measured sizes together. paint renders the parsed text into a clipped box whose origin is the
 * given position. Font metrics come from the PDF font provider when drawing into a PdfGraphics2D
 * and from AWT fonts otherwise, and each pass forwards the thread's collected CSS log through log.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.util.CssThreadLog;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontLayout;
import com.melvatro.fonts.FontMetricsWrapper;
import com.melvatro.html.doc.render.to.PdfGraphics2D;
import com.melvatro.svg.parser.FontPainter;
import com.melvatro.util.ColorUtil;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

public class TextCustomTag extends CustomTag
{
    /**
     * Creates an instance for one source, with this object as its prototype.
     */
    public CustomTag getInstance(String src, FontCache cache)
    {
        return new TextCustomTag(src, cache, this);
    }

    public TextCustomTag()
    {
        // -32768 is below the threshold of 2 that triggers measuring, so the first size query lays
        // the text out.
        cachedWidth = -32768;
        cachedHeight = -32768;
    }

    public TextCustomTag(String src, FontCache cache, CustomTag custom)
    {
        super(src, cache, custom);
        cachedWidth = -32768;
        cachedHeight = -32768;
    }

    public boolean isEmptyTag()
    {
        return false;
    }

    public int getWidth(int maxWidth)
    {
        // Any cached width under 2, including the 0 stored after a failed layout, causes a fresh
        // layout on each call, and every layout refreshes both dimensions.
        if (cachedWidth < 2)
        {
            FontPainter fp = createFontPainter();
            CssThreadLog threadLog = CssThreadLog.forThread(Thread.currentThread());
            try
            {
                // maxWidth is passed as both layout bounds, and the inner code is fed in as UTF-8
                // bytes.
                fp.layout(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), maxWidth, maxWidth);
                cachedWidth = (int) fp.measuredWidth;
                cachedHeight = (int) fp.measuredHeight;
            }
            catch (Exception e)
            {
                log(64, e.getMessage());
                // A failure leaves both sizes at 0 rather than the sentinel, so the element takes
                // no space but is laid out again on the next query.
                cachedWidth = 0;
                cachedHeight = 0;
            }

            StringBuilder logBuffer = CssThreadLog.flush(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
        }
        return cachedWidth;
    }

    public int getHeight(int maxHeight)
    {
        if (cachedHeight < 2)
        {
            FontPainter fp = createFontPainter();
            CssThreadLog threadLog = CssThreadLog.forThread(Thread.currentThread());
            try
            {
                // The same layout as in getWidth, but bounded by maxHeight in both arguments, so
                // whichever method runs first sets the bound for both cached sizes.
                fp.layout(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), maxHeight, maxHeight);
                cachedWidth = (int) fp.measuredWidth;
                cachedHeight = (int) fp.measuredHeight;
            }
            catch (Exception e)
            {
                log(64, e.getMessage());
                cachedWidth = 0;
                cachedHeight = 0;
            }

            StringBuilder logBuffer = CssThreadLog.flush(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
        }
        return cachedHeight;
    }

    public void paint(float x, float y, float w, float h, float maxWidth, float maxHeight, Graphics2D g2)
    {
        CssThreadLog threadLog = CssThreadLog.forThread(Thread.currentThread());
        StringBuilder logBuffer;
        try
        {
            // This saved state is restored in the finally block, even when rendering throws.
            if (g2 instanceof PdfGraphics2D)
            {
                ((PdfGraphics2D) g2).pagination.saveState();
            }
            g2.setTransform(new AffineTransform());
            g2.setClip((int) x, (int) y, (int) w, (int) h);
            // Translates by the same truncated coordinates as the clip, so the text starts at the
            // clip's corner.
            g2.translate((int) x, (int) y);

            String text = ColorUtil.parseText(getInnerCode(), true);
            // Renders at the translated origin with the box size as its extent and a new painter
            // for font lookup.
            FontPainter.renderText(text, 0, 0, w, h, (int) maxWidth, (int) maxHeight, g2, createFontPainter());
        }
        catch (Exception e)
        {
            // Errors are only logged; the finally block still flushes the log, clears the clip and
            // restores state.
            log(64, e.getMessage());
            return;
        }
        finally
        {
            logBuffer = CssThreadLog.flush(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
            g2.setClip(null);
            if (g2 instanceof PdfGraphics2D)
            {
                ((PdfGraphics2D) g2).pagination.restoreState();
            }
        }
    }


    /**
     * A new painter is built for every measurement and paint; its anonymous subclass supplies only
     * the font-metrics lookup.
     */
    public static FontPainter createFontPainter()
    {
        FontPainter fp = new FontPainter()
        {
            public FontMetrics getFontMetrics(Graphics2D g2, String family, Float fontSize, String style, String weight, String variant, boolean preview)
            {
                // The size is truncated to whole points and defaults to 16. For example, 12.8
                // becomes 12 for the fonts set below, while the PDF metrics lookup gets the
                // unrounded value.
                int sz = fontSize != null ? fontSize.intValue() : 16;
                int style_ = 0;
                // Only bold and bolder set Font.BOLD, and only italic sets Font.ITALIC; other
                // weights and styles leave the style plain.
                if (weight != null && (weight.equals("bold") || weight.equals("bolder")))
                {
                    style_ = Font.BOLD;
                }
                if (style != null && style.equals("italic"))
                {
                    style_ |= Font.ITALIC;
                }
                if (family == null || family.length() == 0)
                {
                    family = "Times New Roman";
                }
                String[] families;
                // A family list is split on commas, and each entry is trimmed and normalized, so
                // "Arial, serif" gives two entries. A comma at index 0 leaves the string unsplit.
                if (family.indexOf(',') > 0)
                {
                    StringTokenizer st = new StringTokenizer(family, ",");
                    families = new String[st.countTokens()];
                    int i = 0;
                    while (st.hasMoreTokens())
                    {
                        String fam = st.nextToken().trim();
                        fam = normalizeFontFamily(fam);
                        families[i++] = fam;
                    }
                }
                else
                {
                    String fam = normalizeFontFamily(family);
                    families = new String[]{fam};
                }
                if (fontSize == null)
                {
                    fontSize = 16f;
                }
                if (g2 instanceof PdfGraphics2D)     // in PDF
                {
                    ((PdfGraphics2D) g2).setFontFamilies(families, style_, sz);

                    try
                    {
                        FontLayout fl = ((PdfGraphics2D) g2).fontProvider.getFontMetrics(families, style_, fontSize, variant);
                        fl.ensureLayout();
                        // Wraps the laid-out PDF font together with the graphics' current font, so
                        // callers receive a FontMetrics.
                        return new FontMetricsWrapper(g2.getFont(), fl);
                    }
                    catch (ForcedTerminationException e) {}
                }
                // client side rendering, also the fallback for an interrupted PDF font lookup
                g2.setFont(new Font(families[0], style_, sz));
                // The AWT path uses only the first family in the list and reads the metrics from
                // the font just set.
                return g2.getFontMetrics();
            }
        };
        return fp;
    }

}
