/*
 * Renders MathML as an inline image using JEuclid, with width and height worked out lazily and the
 * formula drawn onto whatever Graphics2D the renderer supplies. The getters and measure share the
 * width and height fields, where Short.MIN_VALUE means "not yet measured". paint parses the markup
 * again and, for PDF output, may wrap the drawing in a tagged MATH structure. It also captures
 * stderr and restores graphics state on both success and failure. parseMathML adds a MathML
 * DOCTYPE when none is present and resolves the DTD and its modules from classpath resources.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.css.util.StderrRedirect;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.RenderGraphics2D;
import com.melvatro.html.parser.ElementKind;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Used internally to embed MathML as a light weight image.
 */
public class MathMLCustomTag extends CustomTag
{
    /**
     * The entity resolver searches these directories in order, and the first one that holds the
     * requested file name wins.
     */
    private static String[] resourceDirs = new String[]{
            "/net/sourceforge/jeuclid/mathml.2.0/",
            "/net/sourceforge/jeuclid/mathml.2.0/html/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso8879/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso9573-13/",
            "/net/sourceforge/jeuclid/mathml.2.0/mathml/"

    };
    /**
     * Only the no-arg constructor checks this flag, so instances already created keep working
     * after it is set.
     */
    public static boolean disable = false;

    /**
     * Each embedded formula gets its own instance, with this prototype passed as the parent tag.
     */
    public CustomTag getInstance(String innerCode, FontCache fontCache) throws java.lang.UnsatisfiedLinkError
    {
        return new MathMLCustomTag(innerCode, fontCache, this);
    }

    public MathMLCustomTag() throws UnsatisfiedLinkError
    {
        if (disable || MELVATRO.disableMathML)
        {
            throw new UnsatisfiedLinkError("MathML integration disabled by API");
        }
        // Short.MIN_VALUE is the "not measured" sentinel tested by getWidth and getHeight.
        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
    }

    public MathMLCustomTag(String innerCode, FontCache fontCache, CustomTag parentTag)
    {
        super(innerCode, fontCache, parentTag);

        width = Short.MIN_VALUE;
        height = Short.MIN_VALUE;
        logLevel = fontCache.fileCache.getLogLevel();
    }

    public boolean isEmptyTag()
    {
        return false;
    }

    /**
     * maxWidth is ignored, and one measure call fills both width and height, so the second getter
     * does not measure again.
     */
    public int getWidth(int maxWidth)
    {
        if (width == Short.MIN_VALUE)
        {
            measure();
        }
        return width;
    }

    public int getHeight(int maxHeight)
    {
        if (height == Short.MIN_VALUE)
        {
            measure();
        }
        return height;
    }

    private void measure()
    {
        // This 100x100 image is never drawn into; it only supplies a Graphics2D for JEuclid's
        // layout metrics.
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = bi.createGraphics();

        Document doc = parseMathML(getInnerCode());
        if (doc == null)
        {
            // A parse failure stores 0 by 0, which differs from the sentinel, so a bad formula is
            // not parsed again on later calls.
            width = 0;
            height = 0;
            return;
        }
        LayoutContextImpl layoutContext = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
        JEuclidView view = new JEuclidView(doc, layoutContext, g2d);
        // The casts truncate, for example 41.8 becomes 41, and the height is the ascent height
        // only.
        width = (int) view.getWidth();
        height = (int) view.getAscentHeight();
    }

    public void paint(float x, float y, float w, float h, float maxWidth, float maxHeight, Graphics2D g2d)
    {
        // saving the graphics stack depth
        int stackDepth = -1;
        if (g2d instanceof RenderGraphics2D)
        {
            stackDepth = ((RenderGraphics2D) g2d).saveStack.size();
        }
        // Anything this thread writes to stderr while drawing is captured, then logged at level 64
        // once it is restored.
        StderrRedirect threadLog = StderrRedirect.install(Thread.currentThread());
        StringBuilder logBuffer;
        boolean tagged = false;
        // saved records that saveState has not yet been matched, so the catch block restores
        // exactly once.
        boolean saved = false;
        try
        {
            Document doc = parseMathML(getInnerCode());
            if (doc == null)
            {
                throw new IOException("Malformed MathML");
            }

            if (g2d instanceof RenderGraphics2D)
            {
                RenderGraphics2D pdf = ((RenderGraphics2D) g2d);
                tagged = isTaggedOutput(pdf.writer);
                String title = getTitle(pdf.writer);
                if (title == null)
                {
                    title = "Formula";
                }
                // When tagged, the formula opens a MATH structure element with the title;
                // endStructure closes it after drawing or on failure.
                if (tagged) pdf.writer.beginParagraph(false, 0, 0, 0, 0, 1f, null, title, 100, 100, getLang(), "MATH", false);
                pdf.saveState();
                saved = true;
            }
            float scale = 1;
            // A plain <math> box is stretched to the given width; for example, w=60 with a
            // measured width of 40 gives scale 1.5.
            if (element == null)
            {
                // <math>...</math>
                scale = w / width;
                g2d.scale(scale, scale);
            }
            else
            {
                // custom TAG
                String viewBox = element.getStyle().getAttribute("viewbox");
                if (viewBox != null)
                {
                    String parts[] = viewBox.trim().split("[\\s,]+");
                    // The third viewBox value is its width, so width 50 with "0 0 100 40" gives
                    // scale 0.5; a non-numeric value throws from this condition, outside the inner
                    // try, and goes to the outer catch.
                    if (parts.length == 4 && Float.parseFloat(parts[2]) != 0)
                    {
                        try
                        {
                            scale = width / Float.parseFloat(parts[2]);
                            g2d.scale(scale, scale);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            LayoutContextImpl layoutContext = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            JEuclidView view = new JEuclidView(doc, layoutContext, g2d);
            // y is the top of the box, so adding the ascent puts the baseline in the right place.
            view.draw(g2d, x, y + view.getAscentHeight());

            // The inverse scale undoes the earlier scaling; scale 0 is skipped to avoid dividing
            // by zero.
            if (scale != 0 && scale != 1)
            {
                g2d.scale(1 / scale, 1 / scale);
            }
            // State is restored before the structure is closed, matching the order in which they
            // were opened.
            if (g2d instanceof RenderGraphics2D)
            {
                ((RenderGraphics2D) g2d).restoreState();
                saved = false;
                if (tagged)
                {
                    ((RenderGraphics2D) g2d).writer.endStructure();
                }
            }
            logBuffer = StderrRedirect.restore(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
        }
        catch (Exception e)
        {
            // stderr is restored first, so the failure messages below are not captured into the
            // buffer.
            logBuffer = StderrRedirect.restore(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
            if (saved)
            {
                RenderGraphics2D pdf = (RenderGraphics2D) g2d;
                pdf.restoreState();
                if (tagged)
                {
                    pdf.writer.endStructure();
                }
            }
            // Failures are logged at level 8 and swallowed, so page rendering continues without
            // the formula.
            e.printStackTrace();
            log(8, e.getMessage());
            return;
        }
    }

    /**
     * A plain <math> box, which has no element, is never tagged, and suppressed output is never
     * tagged either.
     */
    public boolean isTaggedOutput(LayoutState pagination)
    {
        if (element == null)
        {
            return false; // from <math>
        }
        if (pagination.suppressed)
        {
            return false;
        }
        return element.getContext().isTagged();
    }

    /**
     * When there is no title attribute, a MATH element falls back to its text; untagged output
     * gets null.
     */
    public String getTitle(LayoutState pagination)
    {
        if (element == null)
        {
            return null; // from <math>
        }
        if (isTaggedOutput(pagination))
        {
            String title = element.getStyle().getAttribute("title");
            if (title == null)
            {
                if (element.getTag() == ElementKind.MATH)
                {
                    title = element.getText();
                }
            }
            return title;
        }
        return null;
    }

    public String getLang()
    {
        if (element == null)
        {
            return null;
        }
        String lang = element.getStyle().getAttribute("lang");
        // lang is passed on only when LayoutState accepts it as a language word; otherwise null is
        // returned.
        if (LayoutState.isLanguageWord(lang))
        {
            return lang;
        }
        return null;
    }

    /**
     * Returns null after printing the stack trace on any failure, and both callers treat null as
     * malformed input.
     */
    private Document parseMathML(String math)
    {
        try
        {
            // adding dtd if its not specified
            String dtd = "";
            // The DOCTYPE is added only when neither casing is present; it lets named MathML
            // entities resolve through the DTD.
            if (!math.contains("<!DOCTYPE") && !math.contains("<!doctype"))
            {
                dtd = "<!DOCTYPE math \r\n" +
                        "PUBLIC \"-//W3C//DTD MathML 2.0//EN\"\r\n" +
                        "\"http://www.w3.org/Math/DTD/mathml2/mathml2.dtd\">";
            }
            math = dtd + math;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            dbf.setValidating(false);
            // external general entities are not loaded; the DTD and its modules still are
            try
            {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            }
            catch (ParserConfigurationException e) {}
            DocumentBuilder db = dbf.newDocumentBuilder();

            // resolving dtd and its modules from the bundled resources
            {
                db.setEntityResolver(new EntityResolver()
                {

                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
                    {
                        // the document requests DTD in the current dir, so getting the resource name
                        String fileName = systemId;
                        // Only the part after the last slash is looked up, so
                        // ".../mathml2/mathml2.dtd" becomes "mathml2.dtd"; a slash at index 0
                        // keeps the whole id.
                        int lastSlash = systemId.lastIndexOf("/");
                        if (lastSlash > 0)
                        {
                            if (lastSlash < systemId.length())
                            {
                                fileName = systemId.substring(lastSlash + 1);
                            }
                        }
                        // trying all available folders
                        for (String dir : resourceDirs)
                        {
                            InputStream dtd = getClass().getResourceAsStream(dir + fileName);
                            if (dtd != null)
                            {
                                return (new InputSource(dtd));
                            }
                        }
                        // With no bundled match, the parser reads an empty entity instead of
                        // opening the system id.
                        return new InputSource(new StringReader(""));
                    }
                });

            }
            return db.parse(new InputSource(new StringReader(math)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
