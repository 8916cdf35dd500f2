/*
 * Parses SVG markup with SAX and passes the element events to an SvgRenderHandler, in three ways.
 * The static parse methods build an SvgImage, and the static render methods draw onto a Graphics2D
 * within a given box. The instance parse only measures, storing width, height and resources on
 * this document. Each parser turns off validation, loading of external DTDs and resolution of
 * external entities, and wraps any failure in SvgParseException. unquote and getFontMetrics serve
 * font selection, using cached metrics when drawing on RenderGraphics2D.
 */
package com.melvatro.svg.parser;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.CachedFontMetrics;
import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.render.to.RenderGraphics2D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SvgDocument {

    /**
     * Set only by the instance parse; they stay 0 until a parse there succeeds.
     */
    public float width;
    public float height;
    public SvgRenderHandler.SvgResources resources;
    // loads the images of <image> elements, relative to the page's base URL
    public FileCache fileCache;

    /**
     * Builds an SvgImage with drawing left enabled in the handler; defaultWidth and scale go to
     * the handler unchanged.
     */
    public static SvgImage parse(InputStream in, int defaultWidth, float scale) throws SvgParseException {
        return parseStream(in, defaultWidth, scale, false);
    }
    /**
     * The string is encoded with the platform default charset before parsing, as in the String
     * overload of render.
     */
    public static SvgImage parse(String resource, int defaultWidth, float scale) throws SvgParseException {
        return parseStream(new ByteArrayInputStream(resource.getBytes()), defaultWidth, scale, false);
    }
    public static void render(
            String resource,
            int x,
            int y,
            float width,
            float height,
            int deltaX,
            int deltaY,
            Graphics2D graphics,
            SvgDocument doc
    ) throws SvgParseException {
        render(new ByteArrayInputStream(resource.getBytes()), x, y, width, height, deltaX, deltaY, graphics, doc);
    }

    /**
     * Shared by both static parse overloads. After the SAX pass, the handler's image and clip
     * rectangle form the result. The content bounds are added only when their minY is finite.
     */
    private static SvgImage parseStream(InputStream in, int defaultWidth, float scale, boolean skipRender) throws SvgParseException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // These four features, repeated in each parser here, stop validation and keep the
            // parser from loading external DTDs or resolving external general and parameter
            // entities.
            spf.setFeature("http://xml.org/sax/features/validation", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setNamespaceAware(false);
            SAXParser parser = spf.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SvgRenderHandler handler = new SvgRenderHandler(defaultWidth, scale);
            handler.setSkipRender(skipRender);
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(in));
            SvgImage result = new SvgImage(handler.getImage(), handler.clipRect);
            if (!Float.isInfinite(handler.contentBounds.minY)) {
                result.includeRect(handler.contentBounds);
            }
            return result;
        } catch (Exception e) {
            // Any failure, including parser setup, is rethrown as SvgParseException with the
            // original exception passed along.
            throw new SvgParseException(e);
        }
    }

    // deltaX and deltaY are accepted but not used for rendering
    public static void render(
            InputStream in, int x, int y, float width, float height, int deltaX, int deltaY, Graphics2D graphics, SvgDocument doc
    ) throws SvgParseException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/validation", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // Stroke, paint, color and transform are saved here and restored after the parse,
            // whether or not it succeeds, because the handler draws onto the same graphics.
            AffineTransform oldTransform = graphics.getTransform();
            Paint oldPaint = graphics.getPaint();
            Stroke oldStroke = graphics.getStroke();
            Color oldColor = graphics.getColor();
            // saveState is paired with the restoreState call after parsing.
            if (graphics instanceof RenderGraphics2D) {
                ((RenderGraphics2D)graphics).saveState();
            }
            try {
                // Width and height are truncated for the handler, e.g. 99.9 becomes 99. Drawing is
                // enabled, and doc is handed over with the graphics.
                SvgRenderHandler handler = new SvgRenderHandler(x, y, (int)width, (int)height, graphics, doc);
                handler.setSkipRender(false);
                xmlReader.setContentHandler(handler);
                xmlReader.parse(new InputSource(in));
            } finally {
                if (graphics instanceof RenderGraphics2D) {
                    ((RenderGraphics2D)graphics).restoreState();
                }
                graphics.setStroke(oldStroke);
                graphics.setPaint(oldPaint);
                graphics.setColor(oldColor);
                graphics.setTransform(oldTransform);
            }
        } catch (Exception e) {
            throw new SvgParseException(e);
        }
    }

    /**
     * Measures without drawing: the handler gets no graphics, has skipRender set, and receives
     * unitWidth and unitHeight as its box. If the parse throws, width, height and resources keep
     * their earlier values.
     */
    public void parse(InputStream in, int unitWidth, int unitHeight) throws SvgParseException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/validation", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = spf.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            SvgRenderHandler handler = new SvgRenderHandler(0, 0, unitWidth, unitHeight, null, this);
            handler.setSkipRender(true);
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(in));
            resources = handler.resources;
            width = handler.svgWidth;
            // A width under 2 falls back to the horizontal extent of the content when unitWidth is
            // positive, e.g. svgWidth 0 with bounds from 10 to 90 gives 80.
            if (width < 2 && handler.contentBounds!=null && unitWidth>0){
                width = handler.contentBounds.maxX - handler.contentBounds.minX;
            }
            height = handler.svgHeight;
            // Height follows the same rule, using the vertical extent and unitHeight.
            if (height < 2 && handler.contentBounds!=null && unitHeight>0){
                height = handler.contentBounds.maxY - handler.contentBounds.minY;
            }
        } catch (Exception e) {
            throw new SvgParseException(e);
        }
    }


    /**
     * Trims the name and strips one pair of matching double or single quotes, trimming again
     * inside, e.g. a padded 'Open Sans' gives Open Sans. A name without such a pair comes back
     * exactly as passed, untrimmed. Null gives an empty string, so the result is never null.
     */
    public static String unquote(String family) {
        if (family==null) {
            return "";
        }
        String f = family.trim();
        if(f.startsWith("\"")&& f.endsWith("\"") || f.startsWith("'")&& f.endsWith("'")) {
            f = f.substring(1, f.length()-1);
            return f.trim();
        }
        return family;
    }


    public FontMetrics getFontMetrics(
            Graphics2D graphics, String family, Float size, String style, String weight,
            String text, boolean skipRender
    ) throws IOException {
        // Returns null while only measuring or when there is no text, before the graphics font is
        // changed.
        if (skipRender) {
            return null;
        }

        Font newFont;
        if (text == null) {
            return null;
        }
        int numericWeight = 0;
        int fontStyle = Font.PLAIN;
        boolean hasStyle = false;
        // Font.BOLD is 1, so fontStyle++ adds bold. Both "bold" and a number above 400 set it, and only
        // one of them can match. For example, "700" with "italic" gives ITALIC|BOLD. "bolder" is
        // not counted.
        if (weight != null || style != null) {
            hasStyle = true;
            if ("italic".equalsIgnoreCase(style)) {
                fontStyle += Font.ITALIC;
            }
            if ("bold".equalsIgnoreCase(weight)) {
                fontStyle++;
            }
            try {
                numericWeight = Integer.parseInt(weight);
                if (numericWeight > 400) {
                    fontStyle++;
                }
            } catch (NumberFormatException e) {
            }
        }
        // Only the first name of a comma list is kept and then unquoted, e.g. 'Arial', serif
        // becomes Arial. family must be non-null here.
        int i = family.indexOf(',');
        if (i > 0) {
            family = family.substring(0, i);
        }
        family = unquote(family);

        if (family == null) {
            if (size != null && hasStyle) {
                newFont = graphics.getFont().deriveFont(fontStyle, size.intValue());
            } else {
                if (hasStyle) {
                    newFont = graphics.getFont().deriveFont(fontStyle);
                } else if (size != null) {
                    newFont = graphics.getFont().deriveFont((float)size);
                } else {
                    newFont = graphics.getFont();
                }
            }
        } else {
            // Without a size, the current font's size is kept; without style or weight, its style
            // is kept. A given size is truncated, e.g. 10.5 gives a 10-point font.
            if (size != null && hasStyle) {
                newFont = new Font(family, fontStyle, size.intValue());
            } else {
                if (hasStyle) {
                    newFont = new Font(family, fontStyle, graphics.getFont().getSize());
                } else if (size != null) {
                    newFont = new Font(family, graphics.getFont().getStyle(), size.intValue());
                } else {
                    newFont = new Font(family, graphics.getFont().getStyle(), graphics.getFont().getSize());
                }
            }
        }
        // The 16 default applies only to the cache lookup below; the font already took the
        // graphics' current size.
        if (size == null) {
            size = 16f;
        }
        // The chosen font stays set on the graphics after the call returns.
        graphics.setFont(newFont);
        // The RenderGraphics2D cache is asked for the single family with the style, size and text.
        // A ForcedTerminationException drops to the AWT metrics at the end, and an IOException
        // returns those same metrics directly.
        if (graphics instanceof RenderGraphics2D) {
            try {
                String families[] = {family};
                FontCacheEntry entry = ((RenderGraphics2D) graphics).fontCache.getFontMetrics(families, fontStyle, size, text);
                entry.ensureLoaded();
                return new CachedFontMetrics(newFont, entry);
            } catch (ForcedTerminationException e) {
            } catch (IOException e) {
                return graphics.getFontMetrics(newFont);
            }
        }
        return graphics.getFontMetrics(newFont);

    }


}
