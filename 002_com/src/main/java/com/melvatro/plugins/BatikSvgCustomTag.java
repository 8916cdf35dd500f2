/*
 * Renders the SVG markup held in an element's inner code with Apache Batik, drawing it as vector
 * graphics straight onto a Graphics2D. A prototype made with the no-argument constructor hands out
 * per-element instances through getInstance. getWidth and getHeight parse the markup on first use
 * to learn the document size, which parse stores in cachedWidth and cachedHeight. paint parses
 * again, scales the graphics tree to the box and draws it. Both paths feed parse through
 * getInnerCode, which adds overflow: visible to the root tag.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.css.util.CssThreadLog;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.PdfGraphics2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Objects;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.ParsedURL;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.svg.SVGDocument;

/**
 * Used internally to embed svg as a light weight image.
 */
public class BatikSvgCustomTag extends CustomTag
{
    /**
     * When true, the no-argument constructor throws, so no prototype can be made;
     * MELVATRO.disableBatik has the same effect.
     */
    public static boolean disable = false;

    /**
     * Graphics tree from the most recent parse; paint replaces it on each call.
     */
    public GraphicsNode doc;

    /**
     * Builds the per-element tag, passing this prototype as the custom argument of the
     * three-argument constructor.
     */
    public CustomTag getInstance(String src, FontCache cache) throws java.lang.UnsatisfiedLinkError
    {
        return new BatikSvgCustomTag(src, cache, this);
    }

    public BatikSvgCustomTag() throws UnsatisfiedLinkError
    {
        if (disable || MELVATRO.disableBatik)
        {
            throw new UnsatisfiedLinkError("Batik integration disabled by API");
        }
        // -32768 marks a size not yet measured; getWidth and getHeight test for it before parsing.
        cachedWidth = -32768;
        cachedHeight = -32768;
    }

    public BatikSvgCustomTag(String src, FontCache cache, CustomTag custom)
    {
        super(src, cache, custom);
        cachedWidth = -32768;
        cachedHeight = -32768;
        // Log level is taken from the settings carried by the font cache.
        logLevel = cache.settings.getLogLevel();
    }


    public boolean isEmptyTag()
    {
        return false;
    }

    /**
     * Returns the cached width, parsing only while the -32768 marker is still set. Because parse
     * sets both cached sizes, a later getHeight finds its value ready. An IOException from parse
     * is swallowed, and the marker is returned unchanged.
     */
    public int getWidth(int maxWidth)
    {
        if (cachedWidth == -32768)
        {
            // optimization to fetch size without producing graphics
            try
            {
                String ic = getInnerCode();
                // The temp folder plus the hash of the markup forms the document URL, which also
                // fixes the folder that external resources must sit in.
                doc = parse(ConfigHolder.settings.tempDir + "/" + ic.hashCode(), ic);
            }
            catch (IOException e) {}
        }
        return cachedWidth;
    }

    /**
     * Mirrors getWidth: the first call of either method measures both dimensions.
     */
    public int getHeight(int maxHeight)
    {
        if (cachedHeight == -32768)
        {
            // optimization to fetch size without producing graphics
            try
            {
                String ic = getInnerCode();
                doc = parse(ConfigHolder.settings.tempDir + "/" + ic.hashCode(), ic);
            }
            catch (IOException e) {}
        }
        return cachedHeight;
    }


    /**
     * Extends the style of the root SVG element with overflow: visible.
     */
    public String getInnerCode()
    {
        // The root tag is rewritten only when element is set; e.g. <svg style="fill:red"> becomes
        // <svg style="overflow: visible;fill:red"> and <svg width="10"> becomes <svg width="10"
        // style="overflow: visible;">.
        String inner = super.getInnerCode();
        if (element != null)
        {
            int tagEnd = inner.indexOf('>');
            if (tagEnd > 0)
            {
                String openTag = inner.substring(0, tagEnd);
                String lowerTag = openTag.toLowerCase();
                int styleIndex = lowerTag.indexOf("style");
                if (styleIndex > 0)
                {
                    int doubleQuote = lowerTag.indexOf("\"", styleIndex);
                    int singleQuote = lowerTag.indexOf("'", styleIndex);
                    // Takes whichever quote comes first after the word style, so either quoting
                    // works; the new declaration goes just after that quote, ahead of any existing
                    // ones.
                    int quoteIndex = (singleQuote >= 0 && (doubleQuote < 0 || singleQuote < doubleQuote)) ? singleQuote : doubleQuote;
                    inner = inner.substring(0, quoteIndex + 1) + "overflow: visible;" + inner.substring(quoteIndex + 1);
                }
                else
                {
                    // With no style attribute, one is added just before the closing >, and the
                    // rest of the markup is kept as it was.
                    inner = openTag + " style=\"overflow: visible;\"" + inner.substring(tagEnd);
                }
            }
        }
        return inner;
    }

    /**
     * Draws the SVG clipped to the box (x, y, w, h); maxWidth and maxHeight are not read. For a
     * PdfGraphics2D the state-stack depth is recorded first, so the finally block can unwind back
     * to it whatever happens.
     */
    public void paint(float x, float y, float w, float h, float maxWidth, float maxHeight, Graphics2D g2)
    {
        // saving the graphics stack depth
        int stackDepth = -1;
        if (g2 instanceof PdfGraphics2D)
        {
            stackDepth = ((PdfGraphics2D) g2).pagination.stateStack.depth();
        }
        CssThreadLog threadLog = CssThreadLog.forThread(Thread.currentThread());
        StringBuilder logBuffer;

        try
        {
            // Clearing doc makes the next block parse the markup again on every paint, which also
            // refreshes cachedWidth and cachedHeight.
            doc = null;

            if (doc == null)
            {
                String ic = getInnerCode();
                doc = parse(ConfigHolder.settings.tempDir + "/" + ic.hashCode(), ic);
            }
            if (g2 instanceof PdfGraphics2D)
            {
                ((PdfGraphics2D) g2).pagination.saveState();
            }
            // With the transform reset, x, y and the clip are taken in the device space of g2
            // rather than relative to earlier transforms.
            g2.setTransform(new AffineTransform());
            g2.setClip((int) x, (int) y, (int) w, (int) h);
            g2.translate(x, y);

            float scale = 1;
            if (element == null)
            {
                // Without an element, scale fits the SVG's own width to the box: w = 200 and
                // cachedWidth = 100 give scale 2.
                scale = w / cachedWidth;
                g2.scale(scale, scale);
            }
            else
            {
                // custom TAG
                String vb = element.getAttributes().getAttribute("viewbox", null);
                if (vb != null)
                {
                    // A viewbox such as "0 0 50 50" splits on spaces or commas into four numbers;
                    // the third is the view width, so a cachedWidth of 100 gives scale 2.
                    String parts[] = vb.trim().split("[\\s,]+");
                    if (parts.length == 4 && Float.parseFloat(parts[2]) != 0)
                    {
                        try
                        {
                            scale = (float) cachedWidth / Float.parseFloat(parts[2]);
                            g2.scale(scale, scale);
                        }
                        catch (Exception e) {}
                    }
                }
            }
            doc.paint(g2);
            g2.setClip(null);
            // Undoes the scale before the state is restored; a scale of 1 needs nothing, and a
            // scale of 0 would divide by zero.
            if (scale != 0 && scale != 1)
            {
                g2.scale(1 / scale, 1 / scale);
            }

            if (g2 instanceof PdfGraphics2D)
            {
                ((PdfGraphics2D) g2).pagination.restoreState();
            }
            // Messages collected in this thread's CssThreadLog are flushed and, when any exist,
            // passed to log.
            logBuffer = CssThreadLog.flush(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
        }
        catch (Exception e)
        {
            // On failure the thread log is flushed the same way, then the error is printed and
            // logged, and nothing more is drawn.
            logBuffer = CssThreadLog.flush(threadLog);
            if (logBuffer.length() > 0)
            {
                log(64, logBuffer.toString());
            }
            e.printStackTrace();
            log(8, e.getMessage());
            return;
        }
        finally
        {
            // Restores every state pushed since entry; e.g. entering at depth 3 and failing after
            // saveState leaves depth 4, so one restoreState runs. Non-PDF graphics keep stackDepth
            // at -1 and skip this.
            if (stackDepth >= 0)
            {
                int endDepth = ((PdfGraphics2D) g2).pagination.stateStack.depth();
                for (int i = stackDepth; i < endDepth; i++)
                {
                    ((PdfGraphics2D) g2).pagination.restoreState();
                }
            }
        }
    }


    /**
     * Parses value as SVG and builds its Batik graphics tree, storing the document size in
     * cachedWidth and cachedHeight; url names the document passed to the loader.
     */
    public GraphicsNode parse(String url, String value) throws IOException
    {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory df = new SAXSVGDocumentFactory(parser);
        df.setValidating(false);

        // The SVG may come from an untrusted page: the static context runs no scripts, and it reads embedded data
        // and files inside its document's folder only.
        UserAgentAdapter ua = new UserAgentAdapter()
        {
            public void checkLoadExternalResource(ParsedURL resourceURL, ParsedURL docURL)
            {
                // data: URLs carry their content inline and are accepted without further checks.
                if ("data".equals(resourceURL.getProtocol())) return;
                String path = resourceURL.getPath(), docPath = docURL == null ? null : docURL.getPath();
                // The folder is the document path up to and including its last slash, e.g.
                // /tmp/123 gives /tmp/. So /tmp/a.png passes, while /etc/a.png, another host or
                // protocol, or /tmp/../etc/a.png throws.
                String folder = docPath == null ? "" : docPath.substring(0, docPath.lastIndexOf('/') + 1);
                if (docURL == null || !Objects.equals(resourceURL.getProtocol(), docURL.getProtocol()) || !Objects.equals(resourceURL.getHost(), docURL.getHost())
                        || path == null || !path.startsWith(folder) || (folder.isEmpty() && path.startsWith("/")) || ("/" + path + "/").contains("/../"))
                    throw new SecurityException("SVG resource outside its document's folder: " + resourceURL);
            }
        };
        // The loader registers the markup under url before the bridge context is built on it;
        // STATIC keeps the context from setting up dynamic behaviour.
        DocumentLoader dl = new DocumentLoader(ua);
        dl.loadDocument(url, new ByteArrayInputStream(value.getBytes()));
        BridgeContext ctx = new BridgeContext(ua, dl);
        ctx.setDynamicState(BridgeContext.STATIC);

        // A second SVGDocument is parsed from the same bytes for the builder; value.getBytes()
        // uses the platform default charset both times.
        SVGDocument sd = df.createSVGDocument("svg", new ByteArrayInputStream(value.getBytes()));

        // A CSS engine bound to ctx is attached to the document so that styles resolve when the
        // tree is built.
        DOMImplementation di = SVGDOMImplementation.getDOMImplementation();
        ((SVGOMDocument) sd).setCSSEngine(((SVGDOMImplementation) di).createCSSEngine((SVGOMDocument) sd, ctx));

        GVTBuilder builder = new GVTBuilder();

        try
        {
            GraphicsNode gn = builder.build(ctx, sd);

            // The size is read only after build; fractional sizes are truncated, so 99.7 becomes
            // 99.
            cachedWidth = (int) (ctx.getDocumentSize().getWidth());
            cachedHeight = (int) (ctx.getDocumentSize().getHeight());
            return gn;
        }
        catch (DOMException | BridgeException e)
        {
            // Parse and bridge failures are logged and rethrown as IOException, which getWidth and
            // getHeight swallow and paint catches.
            log(8, e.getMessage());
            throw new IOException(e);
        }
    }
}
