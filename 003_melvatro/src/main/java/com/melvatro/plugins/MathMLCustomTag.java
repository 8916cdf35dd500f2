/*
 * Renders MathML markup embedded in HTML as a formula, using JEuclid for layout and drawing. A
 * prototype instance, whose constructor refuses to run while the static flag is set, creates new
 * instances through getInstance, each keeping it as parent. Width and height are measured lazily
 * on first request by parsing the markup and laying it out on a scratch image. paint parses again,
 * scales the graphics to fit the requested box, draws, and undoes the scale. Parsing prepends a
 * MathML 2.0 doctype when none is given and resolves the DTD from bundled resources, with other
 * external entities reading as empty input.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.TransformConstants;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.parser.ParserHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is custom tag for embedded MathML images - "embedded" to the HTML code.
 */
public class MathMLCustomTag extends CustomTag {
    /**
     * Checked only by the prototype constructor, so it has to be set before that prototype is
     * created; instances made through getInstance do not test it.
     */
    public static boolean mathMLDisabled = false;
    
    /**
     * Called on the prototype; the new instance keeps this prototype as its parent and starts with
     * both sizes unmeasured.
     */
    public CustomTag getInstance(String innerCode, FontCache fc) throws UnsatisfiedLinkError {
        return new MathMLCustomTag(innerCode, fc, this);
    }

    /**
     * Prototype constructor.
     * 
     * @throws UnsatisfiedLinkError - if MathML integration has been disabled by API.
     */
    public MathMLCustomTag() throws UnsatisfiedLinkError {

        if(mathMLDisabled) throw new UnsatisfiedLinkError("MathML integration disabled by API");

        // -32768 marks the size as not yet measured
        width = -1<<15;
        height = width;
    }

    public MathMLCustomTag(String _innercode, FontCache _fc, CustomTag _prototype) {
        super(_innercode, _fc, _prototype);
        width = -1<<15;
        height = width;
        
        logLevel = _fc.context.getLogLevel(); 
    }

    public boolean isEmptyTag(){ return false; }

    /**
     * Measures on the first call; because measure fills width and height together, the matching
     * getHeight call finds them set and does not parse again.
     */
    public int getWidth(int codePage){
        if(width == -1<<15){
            measure();
        }
        return width;
    }
    public int getHeight(int codePage){
        if(height == -1<<15){
            measure();
        }
        return height;
    }
    /**
     * Lays the formula out against a throwaway 100x100 image whose only role is to supply the
     * Graphics2D that JEuclidView needs; the layout is discarded once the sizes are read.
     */
    private void measure() {
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = (Graphics2D) bi.createGraphics();
        Document doc = parseMathML(getInnerCode());
        if(doc == null){
            // a formula that does not parse takes no room; paint logs the error
            width = 0;
            height = 0;
            return;
        }
        LayoutContextImpl context = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
        JEuclidView view = new JEuclidView(doc, context, g);
        width = (int)(view.getWidth());
        // Height is the ascent only, truncated to int, and paint places the baseline that far
        // below y; the descent below the baseline is not counted.
        height = (int)(view.getAscentHeight());
    }

    /**
     * Runs with System.err swapped for a buffer, so stack traces printed by parseMathML or JEuclid
     * during this call go to the tag log at level 64 instead of the console; the original stream
     * is put back on both the normal and the exception path.
     */
    public void paint(float x, float y, float w, float h, float scaleX, float scaleY, Graphics2D g) {
        PrintStream currentErr = System.err;
        final StringBuilder errors = new StringBuilder();
        int tagSplitDepth = -1;
        if(g instanceof TransformConstants){
            tagSplitDepth = ((TransformConstants)g).canvas.saveStack.returnObject(); 
        }
        try {
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) throws IOException {
                    errors.append((char) b);
                }
            }));
            
            Document doc = parseMathML(getInnerCode());
            boolean isTagged = false;
            if(g instanceof TransformConstants){
                TransformConstants tc = ((TransformConstants)g);
                isTagged = isTaggedOutput(tc.canvas);
                String title = getTitle(tc.canvas);
                if(title == null){
                    title = "Formula";
                }
                tc.canvas.beginTagged(title, 100f, 100f, getLang(), null);
                tc.canvas.save();
            }

            // Records the scale applied here so that the finally block can apply its reciprocal;
            // it stays 1 when nothing is scaled.
            float coef = 1;
            try {
            // Without an element the formula is stretched to w: a measured width of 100 and a w of
            // 250 give coef 2.5. With one, the viewbox option sets coef to width divided by the
            // viewbox width, so width 200 with viewbox '0 0 100 50' gives 2. A third token that is
            // not a number throws out of the check and ends in the outer catch.
            if(element == null) {
                float width = this.width;
                coef = w / width;
                g.scale(coef, coef);
            } else {
                String viewbox = element.getOptions().getAttribute("viewbox", null);
                if(viewbox!=null){
                    String[] tokens = viewbox.trim().split("[\\s,]+");
                    if(tokens.length==4){
                    	// we need to scale to "w" witin "x/y" viewport
                        if(Float.parseFloat(tokens[2])!=0) {
    						try {
                            	coef = ((float)width)/Float.parseFloat(tokens[2]);
    							g.scale(coef, coef);
    						} catch(Exception _e){
                                // do nothing
                            }
                        }
                    }
                }
            }
            
            LayoutContextImpl context = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            JEuclidView view = new JEuclidView(doc, context, g);
            // Drawing at y plus the ascent puts the baseline low enough that the top of the
            // formula lands at y.
            view.draw(g, x, y + view.getAscentHeight());
            } finally {
            // Reverts the scale even when layout or drawing throws; a coef of 2.5 is undone by
            // scaling with 0.4.
            if(coef!=0 && coef!=1) {
            	coef = 1/coef;
            	g.scale(coef, coef);
            }
            if(g instanceof TransformConstants){
                ((TransformConstants)g).canvas.restore();
                if(isTagged) {
                    ((TransformConstants)g).canvas.finishTagged();
                }
            }
            }
            System.setErr(currentErr);
            if (errors.length() > 0) {
                log(64, errors.toString());
            }
        } catch (Exception e) {
            // Parse errors in the viewbox and exceptions from JEuclid end here; the stack trace
            // goes to the restored System.err and the message is logged at level 8.
            System.setErr(currentErr);
            if (errors.length() > 0) {
                log(64, errors.toString());
            }
            e.printStackTrace();
            log(8, e.getMessage());
        }
    }
    
    /**
     * True only for a tag attached to an element whose document is tagged, and only when the
     * canvas is not disabled.
     */
    public boolean isTaggedOutput(RenderCanvas canvas) {
        if(element == null){
            return false;
        }
        if(canvas.isDisabled()){
            return false;
        }
        return element.getDocument().isTagged();
    }
    /**
     * Gives a title only for tagged output; the title attribute comes first, and a TEXT element
     * falls back to its text. paint uses 'Formula' when this returns null.
     */
    public String getTitle(RenderCanvas canvas) {
        if(element == null){
            return null;
        }
        if(!isTaggedOutput(canvas)){
            return null;
        }
        String title = element.getOptions().getAttribute("title", null);
        if(title == null && element.getKind() == ParserHandler.TEXT){
            title = element.getText();
        }
        return title == null ? null : title;
    }
    /**
     * Only a lang attribute that RenderCanvas.isValidLang accepts is passed on; a missing or
     * rejected value yields null.
     */
    public String getLang() {
        if(element == null){
            return null;
        }
        String lang  =element.getOptions().getStringAttribute("lang", null);
        if(RenderCanvas.isValidLang(lang)){
            return lang;
        }
        return null;
    }
    
    /**
     * Returns the DOM for the markup, or null after printing the stack trace when parsing fails
     * for any reason; measure turns null into a zero size.
     */
    private Document parseMathML(String mathML) {
        try {
            // The doctype is added only when neither '<!DOCTYPE' nor '<!doctype' occurs in the
            // text; it names the MathML 2.0 DTD so that named entities in the formula can be
            // declared.
            String header = (mathML.contains("<!DOCTYPE") || mathML.contains("<!doctype")) ? "" :  
                "<!DOCTYPE math \r\n" +
                "PUBLIC \"-//W3C//DTD MathML 2.0//EN\"\r\n" +
                "\"http://www.w3.org/Math/DTD/mathml2/mathml2.dtd\">" ;
            String doc = header + mathML;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references are kept as nodes rather than expanded, external general entities
            // are not fetched, and the document is not validated.
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // other external entities resolve to empty content
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // resolve the MathML DTD and its entity files from bundled resources
            if(doc.contains("/mathml2.dtd") && getClass().getResourceAsStream(dtdPaths[0]+"mathml2.dtd")!=null ){
                // Replaces the empty resolver only when the text refers to mathml2.dtd and the
                // bundled copy exists, so without that resource every external entity still reads
                // as empty.
                builder.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException, IOException {
                        // Only the last path segment of the system id is looked up: a system id
                        // ending in '/mathml2.dtd' becomes 'mathml2.dtd', found in the first
                        // folder of dtdPaths. An id without a slash, or with one only at index 0,
                        // is looked up whole.
                        String id = systemId;
                        int idx = systemId.lastIndexOf("/");
                        if(idx>0 && idx<systemId.length()){
                            id = systemId.substring(idx+1);
                        }
                        // Folders are tried in dtdPaths order and the first existing resource
                        // wins; a name found in none reads as empty content.
                        for(String path : dtdPaths){
                            InputStream src = this.getClass().getResourceAsStream(path + id);
                            if(src!=null){
                                return new InputSource(src);
                            }
                        }
                        return new InputSource(new StringReader(""));
                    }
                });
            }
            Document xmlDoc = builder.parse(new InputSource(new StringReader(doc)));
            return xmlDoc;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Bundled resource folders searched by the DTD resolver; the first entry is also where
     * mathml2.dtd must exist for that resolver to be installed.
     */
    private static String[] dtdPaths = new String[] {
            "/net/sourceforge/jeuclid/mathml.2.0/",
            "/net/sourceforge/jeuclid/mathml.2.0/html/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso8879/",
            "/net/sourceforge/jeuclid/mathml.2.0/iso9573-13/",
            "/net/sourceforge/jeuclid/mathml.2.0/mathml/",
        };
}
