/*
 * Renders the SVG markup inside a custom tag with Batik. getWidth, getHeight and paint all call
 * parse, which builds a Batik graphics tree and, as a side effect, sets width and height from the
 * document size. Until a parse succeeds, both sizes keep the sentinel -32768. Before parsing,
 * getInnerCode adds overflow: visible to the opening tag. paint resets the transform, then clips
 * and scales to the tag's box, draws the tree, and closes any marked-content sections it left open
 * on an OutputGraphics2D layout.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.css.util.ClassSelector;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.OutputGraphics2D;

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
import org.apache.batik.css.engine.CSSEngine;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.ParsedURL;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.svg.SVGDocument;

public class BatikSvgCustomTag extends CustomTag {

    /**
     * getInstance builds one instance per tag from this one, passing it as tagObj.
     */
    public BatikSvgCustomTag() throws UnsatisfiedLinkError {
        if (disable) {
            throw new UnsatisfiedLinkError("Batik integration disabled by API");
        }
        // -32768 marks a size that has not been measured yet; getWidth and getHeight test for it.
        width = -32768;
        height = -32768;
    }

    public BatikSvgCustomTag(String tag, FontCache fontCache, CustomTag tagObj) {
        super(tag, fontCache, tagObj);
        width = -32768;
        height = -32768;
        logLevel = fontCache.settings.getLogLevel();
    }

    @Override
    public CustomTag getInstance(String tag, FontCache fontCache) throws UnsatisfiedLinkError {
        return new BatikSvgCustomTag(tag, fontCache, this);
    }

    /**
     * Holds the last tree built by parse; getWidth, getHeight and paint each replace it when they
     * parse.
     */
    public GraphicsNode doc;

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int outOfWidth) {
        // The parse is done only for its side effect on width and height; if it throws
        // IOException, the sentinel -32768 is returned unchanged.
        if (width == -32768) {
            try {
                String code = getInnerCode();
                doc = parse(fontCache.settings.baseUrl + "/" + code.hashCode(), code);
            } catch (IOException x) {
            }
        }
        return width;
    }

    @Override
    public int getHeight(int outOfHeight) {
        // A successful parse in getWidth has already set height, so this branch parses only if
        // getHeight runs first or an earlier parse failed.
        if (height == -32768) {
            try {
                String code = getInnerCode();
                doc = parse(fontCache.settings.baseUrl + "/" + code.hashCode(), code);
            } catch (IOException x) {
            }
        }
        return height;
    }

    @Override
    public String getInnerCode() {
        String rv = super.getInnerCode();

        if (element != null) {
            int a = rv.indexOf('>');

            if (a > 0) {
                String open = rv.substring(0, a);
                String lc_open = open.toLowerCase();
                int idx = lc_open.indexOf("style");

                // For <svg style="fill:red"> the text goes just inside whichever quote, double or
                // single, comes first after the word style, giving style="overflow:
                // visible;fill:red".
                if (idx > 0) {
                    int t = lc_open.indexOf("\"", idx);
                    int t1 = lc_open.indexOf("'", idx);
                    if (t1 >= 0 && (t < 0 || t1 < t)) t = t1;

                    rv = rv.substring(0, t + 1) + "overflow: visible;" + rv.substring(t + 1);
                } else {
                    // Without a style attribute, one is appended: <svg width="10"> becomes <svg
                    // width="10" style="overflow: visible;">.
                    rv = open + " style=\"overflow: visible;\"" + rv.substring(a);
                }
            }
        }

        return rv;
    }

    @Override
    public void paint(
            float pX, float pY,
            float pdfTagWidth, float pdfTagHeight,
            float imgW, float imgH,
            Graphics2D g2d) {
        // Marked-content depth before painting, or -1 when the target is not an OutputGraphics2D;
        // the finally block closes every section opened beyond it.
        int oldD = (g2d instanceof OutputGraphics2D) ? ((OutputGraphics2D) g2d).layout.contentStack.depth() : -1;
        // Messages captured on this thread are logged at level 64 on both the normal and the
        // exception path.
        ClassSelector dot = ClassSelector.startCapture(Thread.currentThread());
        try {
            // Clearing doc makes every paint parse the current inner code again, which also
            // refreshes width and height before they are used for scaling.
            doc = null;

            if (doc == null) {
                String code = getInnerCode();

                doc = parse(fontCache.settings.baseUrl + "/" + code.hashCode(), code);

            }

            if (g2d instanceof OutputGraphics2D) {
                ((OutputGraphics2D) g2d).layout.beginMarkedContent();
            }

            // With an identity transform, the drawing is placed by pX and pY alone, and the clip
            // is the tag box truncated to whole units.
            g2d.setTransform(new AffineTransform());
            g2d.setClip((int) pX, (int) pY, (int) pdfTagWidth, (int) pdfTagHeight);
            g2d.translate(pX, pY);

            float scale = 1f;

            if (element == null) {
                // A 100-unit-wide document in a 200-unit tag gets scale 2, applied to both axes.
                scale = pdfTagWidth / width;

                g2d.scale(scale, scale);
            } else {
                String vb = element.getAttributes().getAttribute("viewbox", null);

                if (vb != null) {
                    // The viewBox is split on spaces or commas, and the scale is width over
                    // viewBox width, so width 300 with viewBox 0 0 150 150 gives 2; a zero viewBox
                    // width or a count other than four leaves the scale at 1.
                    String[] vbv = vb.trim().split("[\\s,]+");
                    if (vbv.length == 4) {
                        if (Float.parseFloat(vbv[2]) != 0) {
                            try {
                                scale = width / Float.parseFloat(vbv[2]);
                                g2d.scale(scale, scale);
                            } catch (Exception logged) {
                            }
                        }
                    }
                }
            }

            doc.paint(g2d);

            g2d.setClip(null);

            // Undoes the scaling so later drawing on g2d is unaffected; scale 1 needs no undo.
            if (scale != 0 && scale != 1f) {
                g2d.scale(1f / scale, 1f / scale);
            }

            if (g2d instanceof OutputGraphics2D) {
                ((OutputGraphics2D) g2d).layout.endMarkedContent();
            }
            StringBuilder s = ClassSelector.stopCapture(dot);
            if (s.length() > 0)
                log(64, s.toString());
        } catch (Exception e) {
            // Any failure, including an IOException from parse, is logged at level 8 and the rest
            // of the drawing is skipped.
            StringBuilder s = ClassSelector.stopCapture(dot);
            if (s.length() > 0)
                log(64, s.toString());
            e.printStackTrace();
            log(8, e.getMessage());

        } finally {
            if (oldD >= 0) {
                int currentD = ((OutputGraphics2D) g2d).layout.contentStack.depth();

                // close whatever was left open while painting
                for (int i = oldD; i < currentD; i++) {
                    ((OutputGraphics2D) g2d).layout.endMarkedContent();

                }
            }
        }
    }

    /**
     * Each call makes a fresh factory, user agent, loader and bridge context, so no state carries
     * over between parses.
     */
    public GraphicsNode parse(String url, String content) throws IOException {

        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);

        factory.setValidating(false);

        // The SVG may come from an untrusted page: the static context runs no scripts, and it reads embedded data
        // and files inside its document's folder only.
        UserAgentAdapter ua = new UserAgentAdapter() {
            public void checkLoadExternalResource(ParsedURL resourceURL, ParsedURL docURL) {
                if ("data".equals(resourceURL.getProtocol())) return;
                String path = resourceURL.getPath(), docPath = docURL == null ? null : docURL.getPath();
                // The folder is the document path up to its last slash, so for a document at
                // /pages/doc/123 only paths under /pages/doc/ pass; wrapping the path in slashes
                // lets the /../ test catch a .. segment at either end.
                String folder = docPath == null ? "" : docPath.substring(0, docPath.lastIndexOf('/') + 1);
                if (docURL == null || !Objects.equals(resourceURL.getProtocol(), docURL.getProtocol()) || !Objects.equals(resourceURL.getHost(), docURL.getHost())
                        || path == null || !path.startsWith(folder) || (folder.isEmpty() && path.startsWith("/")) || ("/" + path + "/").contains("/../"))
                    throw new SecurityException("SVG resource outside its document's folder: " + resourceURL);
            }
        };

        DocumentLoader loader = new DocumentLoader(ua);

        loader.loadDocument(url, new ByteArrayInputStream(content.getBytes()));

        BridgeContext ctx = new BridgeContext(ua, loader);
        ctx.setDynamicState(BridgeContext.STATIC);

        final SVGDocument doc = factory.createSVGDocument("svg", new ByteArrayInputStream(content.getBytes()));

        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        // The CSS engine is bound to this bridge context and attached before building, so the tree
        // is built with computed styles.
        CSSEngine eng = ((SVGDOMImplementation) impl).
                createCSSEngine((SVGOMDocument) doc, ctx);

        ((SVGOMDocument) doc).setCSSEngine(eng);

        GVTBuilder builder = new GVTBuilder();


        try {
            GraphicsNode rv = builder.build(ctx, doc);
            // The document size is truncated to int and cached as width and height for getWidth
            // and getHeight.
            width = (int) ctx.getDocumentSize().getWidth();
            height = (int) ctx.getDocumentSize().getHeight();

            return rv;
        } catch (DOMException e) {
            log(8, e.getMessage());
            throw new IOException(e);
        } catch (BridgeException e) {
            log(8, e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Disables the Batik integration: the no-argument constructor then throws UnsatisfiedLinkError.
     */
    public static boolean disable;
}
