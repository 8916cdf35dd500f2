/*
 * Lays out and draws a MathML fragment with JEuclid as a custom tag. The inner markup is parsed
 * into a DOM; a MathML 2.0 DOCTYPE is prepended when none is present, and DTD files are served
 * from classpath resources. computeSize runs a JEuclid layout on an offscreen image to get the
 * width and ascent height, which getWidth and getHeight cache behind the -32768 marker. paint
 * parses again, scales and draws at the baseline. On OutputGraphics2D targets it also wraps the
 * output in a tagged element and marked content.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.css.util.ClassSelector;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.OutputGraphics2D;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.html.parser.MarkupStrings;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MathMLCustomTag extends CustomTag {

    /**
     * Prototype constructor; throws UnsatisfiedLinkError when the static disable flag is true.
     */
    public MathMLCustomTag() throws UnsatisfiedLinkError {
        if (disable) {
            throw new UnsatisfiedLinkError("MathML integration disabled by API");
        }
        width = -32768;
        height = -32768;
    }

    /**
     * Per-use instance created by getInstance; the log level comes from the font cache settings,
     * so fontCache must not be null.
     */
    public MathMLCustomTag(String tag, FontCache fontCache, CustomTag tagObj) {
        super(tag, fontCache, tagObj);
        width = -32768;
        height = -32768;
        logLevel = fontCache.settings.getLogLevel();
    }

    @Override
    public CustomTag getInstance(String tag, FontCache fontCache) throws UnsatisfiedLinkError {
        return new MathMLCustomTag(tag, fontCache, this);
    }

    @Override
    public boolean isEmptyTag() {
        return false;
    }

    @Override
    public int getWidth(int outOfWidth) {
        // computeSize fills both fields at once, so whichever getter runs first sets both sizes.
        if (width == -32768) {
            computeSize();
        }
        return width;
    }

    @Override
    public int getHeight(int outOfHeight) {
        if (height == -32768) {
            computeSize();
        }
        return height;
    }

    /**
     * Height is the ascent only, so the reported size excludes anything below the baseline. Markup
     * that fails to parse gives a 0 by 0 size instead of an exception.
     */
    private void computeSize() {
        //here we need a graphics2d in order to compute the image size
        //we can use a bogus one
        BufferedImage bim = new BufferedImage(100, 100, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = bim.createGraphics();
        //-----------------------------------------------------------
        LayoutContextImpl ctx = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
        // parseMathML returns null on any parse failure, which leads to the zero-size branch.
        Document doc = parseMathML(getInnerCode());
        if (doc == null) {
            width = 0;
            height = 0;
            return;
        }
        JEuclidView jo = new JEuclidView(doc, ctx, g2d);
        width = (int) jo.getWidth();
        height = (int) jo.getAscentHeight();
    }

    @Override
    public void paint(
            float pX, float pY,
            float pdfTagWidth, float pdfTagHeight,
            float imgW, float imgH,
            Graphics2D g2d) {
        int oldD = (g2d instanceof OutputGraphics2D) ? ((OutputGraphics2D) g2d).layout.contentStack.depth() : -1;
        ClassSelector dot = ClassSelector.startCapture(Thread.currentThread());
        try {
            // Reparses on every paint; a null result becomes an IOException so the catch below
            // logs it.
            Document doc = parseMathML(getInnerCode());
            if (doc == null) {
                throw new IOException("Malformed MathML");
            }
            boolean tagged = false;
            if (g2d instanceof OutputGraphics2D) {
                OutputGraphics2D og2d = (OutputGraphics2D) g2d;


                // Tagging requires an element, tagging enabled in the layout and a tagged element
                // context.
                tagged = isTaggedOutput(og2d.layout);

                String title = getTitle(og2d.layout);


                // Falls back to the title "Formula" when getTitle returns nothing.
                if (title == null) {
                    title = "Formula";
                }

                // Begins a tagged element with the title, the two 100f values and the language
                // from getLang, then opens marked content for the drawing.
                og2d.layout.beginTaggedElement(title,
                        100f, 100f, getLang(), null);
                og2d.layout.beginMarkedContent();
            }

            float scale = 1f;

            if (element == null) {
                // Without an element, the formula is scaled to the box width; e.g. a 120-wide box
                // and a layout width of 60 give scale 2.
                scale = pdfTagWidth / width;
                g2d.scale(scale, scale);
            } else {
                // With an element, scale is width over the third viewBox value; fewer or more than
                // four values, or a zero third value, leave scale at 1.
                String vb = element.getAttributes().getAttribute("viewbox", null);

                if (vb != null) {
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

            LayoutContextImpl ctx = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            JEuclidView jo = new JEuclidView(doc, ctx, g2d);
            // JEuclid draws from the baseline, so adding the ascent puts the formula's top at pY;
            // e.g. pY 50 and ascent 12 give a baseline at 62.
            jo.draw(g2d, pX, pY + jo.getAscentHeight());

            // Reverses the scale so the graphics state is unchanged for later drawing; a zero
            // scale is skipped to avoid dividing by zero.
            if (scale != 0 && scale != 1f) {
                g2d.scale(1f / scale, 1f / scale);
            }



            if (g2d instanceof OutputGraphics2D) {
                ((OutputGraphics2D) g2d).layout.endMarkedContent();
                if (tagged) {
                    ((OutputGraphics2D) g2d).layout.endTaggedElement();
                }

            }
            // Stops the capture started above and logs anything written during layout and drawing.
            StringBuilder s = ClassSelector.stopCapture(dot);
            if (s.length() > 0)
                log(64, s.toString());
        } catch (Exception e) {
            StringBuilder s = ClassSelector.stopCapture(dot);
            if (s.length() > 0)
                log(64, s.toString());
            e.printStackTrace();
            log(8, e.getMessage());
        }
    }

    /**
     * Checks if we have tag info and if the output format
     * supports it.
     *
     * @param outputLayout holder of current rendering info
     * @return true if tag info is available and target format supports it.
     */
    public boolean isTaggedOutput(PageLayout outputLayout) {
        // Returns false without an element or when the layout disables tagging; otherwise the
        // element's context decides.
        if (element == null)
            return false;

        if (outputLayout.isTaggingDisabled())
            return false;

        return element.getContext().isTagged();
    }

    /**
     * Gets the title( or tooltip )
     *
     * @param outputLayout holder of current rendering info
     * @return the requested text, if any ( can be null )
     */
    public String getTitle(PageLayout outputLayout) {
        if (element == null) {
            return null;
        }

        if (isTaggedOutput(outputLayout)) {
            String title = element.getAttributes().getAttribute("title", null);
            // For a math element without a title attribute, the element's text serves as the
            // title.
            if (title == null && element.getTagId() == MarkupStrings.MATH) {
                title = element.getText();
            }
            return title;
        }

        return null;
    }

    public String getLang() {
        if (element == null) {
            return null;
        }

        // The lang value found by findAttribute is returned only when PageLayout.isReservedWord
        // accepts it; otherwise the result is null.
        String rv = element.getAttributes().findAttribute("lang", null);

        if (PageLayout.isReservedWord(rv)) {
            return rv;
        }

        return null;
    }

    /**
     * Classpath folders searched in order for DTD and entity files; the first folder holding the
     * requested file wins.
     */
    private static String[] mathmlResourcePaths = {
            "/net/sourceforge/jeuclid/mathml.2.0/",
            "/net/sourceforge/jeuclid/mathml.2.0/html/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso8879/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso9573-13/",
            "/net/sourceforge/jeuclid/mathml.2.0/mathml/",
    };

    /**
     * Returns null rather than throwing on any failure, after printing the stack trace.
     */
    private Document parseMathML(String mathML) {
        Document rv = null;

        try {
            String doctype = "";

            // A DOCTYPE written in upper or lower case is kept as is; otherwise the MathML 2.0
            // DOCTYPE is prepended so the DTD's named entities are declared.
            if (!(mathML.contains("<!DOCTYPE") || mathML.contains("<!doctype"))) {
                doctype = "<!DOCTYPE math \r\n" +
                        "PUBLIC \"-//W3C//DTD MathML 2.0//EN\"\r\n" +
                        "\"http://www.w3.org/Math/DTD/mathml2/mathml2.dtd\">";
            }

            String content = doctype + mathML;

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Entity references are left unexpanded and no validation is done; the resolver below
            // still supplies the DTD and its modules.
            dbf.setExpandEntityReferences(false);
            dbf.setValidating(false);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            // resolve the MathML DTD and its modules from the bundled resources
            {

                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        String file = systemId;

                        // Keeps only the file name after the last slash of the system id; e.g.
                        // ".../mathml2.dtd" becomes "mathml2.dtd".
                        int idx = systemId.lastIndexOf("/");
                        if (idx > 0) {
                            if (idx < systemId.length()) {
                                file = systemId.substring(idx + 1);
                            }
                        }

                        InputStream is = null;

                        // Tries each resource folder in turn and returns the first stream found.
                        for (String folder : mathmlResourcePaths) {
                            is = this.getClass().getResourceAsStream(folder + file);

                            if (is != null) {
                                return new InputSource(is);
                            }
                        }

                        // unknown external entities resolve to nothing
                        return new InputSource(new StringReader(""));
                    }
                });
            }

            rv = builder.parse(new InputSource(new StringReader(content)));
        } catch (Exception x) {
            x.printStackTrace();
        }
        return rv;
    }

    /**
     * When true, the no-argument constructor throws UnsatisfiedLinkError.
     */
    public static boolean disable;
}
