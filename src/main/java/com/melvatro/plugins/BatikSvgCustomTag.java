/*
 * Renders SVG markup embedded in HTML with Apache Batik, turning it into a graphics tree painted
 * into the box the layout assigns. A prototype instance, blocked by either static disable flag,
 * creates new instances through getInstance. getInnerCode adds missing namespace declarations and
 * an overflow style to the root tag, and parse sets width and height from the document size as a
 * side effect, so getWidth and getHeight parse once on first call. paint parses again, draws in a
 * clipped, translated and scaled device space, and returns the graphics to its earlier transform
 * and clip, or save depth, even when drawing fails.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.render.to.RenderGraphics2D;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is custom tag for embedded SVG images - "embedded" to the HTML code.
 * The SVG is rendered with Apache Batik.
 */
public class BatikSvgCustomTag extends CustomTag {
    
    /**
     * Graphics tree from the latest parse; paint rebuilds it on every call.
     */
    public GraphicsNode svgNode;
    /**
     * Either this flag or MELVATRO.disableBatik stops the prototype constructor; instances from
     * getInstance check neither.
     */
    public static boolean batikDisabled = false;
    
    public CustomTag getInstance(String innerCode, FontCache fc) throws UnsatisfiedLinkError {
        return new BatikSvgCustomTag(innerCode, fc, this);
    }

    /**
     * Prototype constructor.
     * 
     * @throws UnsatisfiedLinkError - if Batik integration has been disabled by API.
     */
    public BatikSvgCustomTag() throws UnsatisfiedLinkError {

    	if(batikDisabled || MELVATRO.disableBatik) throw new UnsatisfiedLinkError("Batik integration disabled by API");

    	// Short.MIN_VALUE marks the size as not yet measured
    	this.width = Short.MIN_VALUE;
    	this.height = this.width;
    }

    public BatikSvgCustomTag(String innerCode, FontCache fontCache, CustomTag parentTag) {
    	super(innerCode, fontCache, parentTag);
    	width = Short.MIN_VALUE;
    	height = width;
        
        logLevel = fontCache.fileCache.getLogLevel(); 
    	
    }

    public boolean isEmptyTag(){ return false; }

    /**
     * Parses on the first call; because parse fills both width and height, the matching getHeight
     * call then finds them set. The URI is the file cache base plus the code's hash, so the SVG
     * counts as a document in that folder when resources are checked. A failure leaves both sizes
     * at 0 and logs the message at level 64.
     */
    public int getWidth(int outOfWidth){
        if(width == Short.MIN_VALUE){
            try{
                String innercode = getInnerCode();
                svgNode = parse(fontCache.fileCache.base+"/"+innercode.hashCode(), innercode);
            } catch (IOException e){
                log(64, e.getMessage());
                width = 0;
                height = 0;
            }
        }
        return width;
    }
    public int getHeight(int outOfHeight){
        if(height == Short.MIN_VALUE){
            try{
                String innercode = getInnerCode();
                svgNode = parse(fontCache.fileCache.base+"/"+innercode.hashCode(), innercode);
            } catch (IOException e){
                log(64, e.getMessage());
                width = 0;
                height = 0;
            }
        }
        return height;
    }

    /**
     * Returns the markup that is actually parsed, so the measured size and the hash in the
     * document URI both reflect these edits.
     */
    public String getInnerCode(){
        String code = super.getInnerCode();
        // SVG written in HTML is in the SVG namespace, and its xlink: attributes in the XLink one,
        // without declaring them; Batik reads the namespaces from the root tag only.
        int end = code.indexOf('>');
        // Each missing declaration is inserted right after '<svg', so '<svg width="10">' gains the
        // SVG namespace declaration between '<svg' and 'width'. The XLink declaration is added
        // only when 'xlink:' appears somewhere in the code.
        if(end>0 && code.startsWith("<svg")){
            String root = code.substring(0, end);
            if(root.indexOf("xmlns=")<0){
                code = "<svg xmlns=\"http://www.w3.org/2000/svg\""+code.substring(4);
            }
            if(root.indexOf("xmlns:xlink=")<0 && code.indexOf("xlink:")>=0){
                code = "<svg xmlns:xlink=\"http://www.w3.org/1999/xlink\""+code.substring(4);
            }
        }
        // Only a tag bound to an element gets the overflow style; the tag is re-read because the
        // namespace edits above may have lengthened it.
        if(element!=null){
            int tagEnd = code.indexOf('>');
            if(tagEnd>0){
                String tag = code.substring(0, tagEnd);
                String tagLower = tag.toLowerCase();
                int styleIndex = tagLower.indexOf("style");
                // The declaration goes right after the first quote following 'style', whichever of
                // double or single quote comes first, so it precedes the existing ones:
                // style="fill:red" becomes style="overflow: visible;fill:red". Without a style
                // attribute a new one is appended before '>'.
                if(styleIndex>0){
                    int quoteIndex = tagLower.indexOf("\"", styleIndex);
                    int apostropheIndex = tagLower.indexOf("'", styleIndex);
                    if(apostropheIndex>=0 && (quoteIndex<0 || apostropheIndex<quoteIndex)) quoteIndex = apostropheIndex;
                    code = code.substring(0, quoteIndex+1)+"overflow: visible;"+code.substring(quoteIndex+1);
                } else {
                    code = tag+" style=\"overflow: visible;\""+code.substring(tagEnd);
                }
            }
        }
        return code;
    }

    /**
     * System.err is redirected to a buffer during the call so that Batik's messages reach the tag
     * log at level 64; transform and clip are saved first so the finally block can put them back.
     */
    public void paint(float x, float y, float w, float h, float scaleX, float scaleY, Graphics2D g) {
        PrintStream currentErr = System.err;
        final StringBuilder errors = new StringBuilder();
        AffineTransform savedTransform = g.getTransform();
        Shape savedClip = g.getClip();

        // remember the canvas save depth to unwind unbalanced saves afterwards
        int stackDepth = -1;
        if(g instanceof RenderGraphics2D){
            stackDepth = ((RenderGraphics2D)g).saveStack.size(); 
        }

        try {
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) throws IOException {
                    errors.append((char) b);
                }
            }));

            // Dropping the cached tree makes every paint parse the current inner code again, which
            // also refreshes width and height before scaling.
            svgNode = null;
            if (svgNode == null) {
                String innercode = getInnerCode();
                svgNode = parse(fontCache.fileCache.base + "/" + innercode.hashCode(), innercode);
            }
            if(g instanceof RenderGraphics2D){
                ((RenderGraphics2D)g).saveState();
            }
            // Drawing starts from an identity transform, clipped to the box truncated to int and
            // translated to its corner, so SVG coordinates count from (x, y) in device units.
            g.setTransform(new AffineTransform());
            g.setClip((int) x, (int) y, (int) w, (int) h);
            g.translate(x, y);

            float coef = 1;
            // Without an element the drawing is stretched to w: a parsed width of 80 and a w of
            // 160 give coef 2. With one, a four-token viewbox style sets coef to width over the
            // viewbox width, so width 300 with '0 0 150 150' gives 2; a non-numeric third token
            // throws to the catch below.
            if(element == null) {
                coef = w / width;
                g.scale(coef, coef);
            } else {
                String viewbox = element.getStyle().getAttribute("viewbox");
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
            svgNode.paint(g);
            // Clip and scale are reset here only on the normal path; after an exception the
            // finally block restores them.
            g.setClip(null);
            if(coef!=0 && coef!=1){
            	coef = 1/coef;
            	g.scale(coef, coef);
            }
            if(g instanceof RenderGraphics2D){
                ((RenderGraphics2D)g).restoreState();
            }
            System.setErr(currentErr);
            if (errors.length() > 0) {
                log(64, errors.toString());
            }
        } catch (Exception e) {
            // Failures from parsing, including the IOException parse raises, are logged at level 8
            // after the original stream is back.
            System.setErr(currentErr);
            if (errors.length() > 0) {
                log(64, errors.toString());
            }
            e.printStackTrace();
            log(8, e.getMessage());
        } finally {
            // The unwinding count is fixed from the stack size before the loop: a depth of 3
            // recorded before and 4 now, after an exception skipped restoreState, means one
            // restoreState call. On a plain Graphics2D the saved transform and clip are set back
            // instead.
            if(stackDepth>=0){
                int stackSize = ((RenderGraphics2D)g).saveStack.size();
                for(int i = stackDepth; i < stackSize; i++){
                    ((RenderGraphics2D)g).restoreState();
                }
            } else {
                g.setTransform(savedTransform);
                g.setClip(savedClip);
            }
        }
    }

    /**
     * Builds the graphics tree for svgString, using uri as the document location for resource
     * checks, and stores the document size truncated to int in width and height, so 120.7 by 40.2
     * becomes 120 by 40.
     */
    public GraphicsNode parse(String uri, String svgString) throws IOException {
        String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = createDocumentFactory(parser, false);
        f.setValidating(false);
 
        // The SVG may come from an untrusted page: the static context runs no scripts, and it reads embedded data
        // and files inside its document's folder only.
        UserAgentAdapter userAgentAdapter = new UserAgentAdapter() {
            // Data URLs pass. Anything else must share protocol and host with the document and lie
            // under its folder, the path up to the last '/'. With a document at base/12345 the
            // folder is base/, so base/img.png passes, base/../img.png fails the '..' test and
            // other/img.png fails the prefix test. An empty folder admits only relative paths, and
            // with no document URL every other resource is refused.
            public void checkLoadExternalResource(ParsedURL resourceURL, ParsedURL docURL) {
                if ("data".equals(resourceURL.getProtocol())) return;
                String path = resourceURL.getPath(), docPath = docURL == null ? null : docURL.getPath();
                String folder = docPath == null ? "" : docPath.substring(0, docPath.lastIndexOf('/') + 1);
                if (docURL == null || !Objects.equals(resourceURL.getProtocol(), docURL.getProtocol()) || !Objects.equals(resourceURL.getHost(), docURL.getHost())
                        || path == null || !path.startsWith(folder) || (folder.isEmpty() && path.startsWith("/")) || ("/" + path + "/").contains("/../"))
                    throw new SecurityException("SVG resource outside its document's folder: " + resourceURL);
            }
        };
        // The loader's own factory is replaced in an initializer by one from
        // createDocumentFactory, so documents it loads also get empty content for unresolvable
        // entities and follow the user agent's validation setting.
        DocumentLoader documentLoader = new DocumentLoader(userAgentAdapter) {
            {
                documentFactory = createDocumentFactory(userAgent.getXMLParserClassName(), true);
                documentFactory.setValidating(userAgent.isXMLParserValidating());
            }
        };
        // Registers the code with the loader under uri before the bridge context is created on top
        // of that loader.
        documentLoader.loadDocument(uri, new ByteArrayInputStream(svgString.getBytes()));
        BridgeContext bridgeContext = new BridgeContext(userAgentAdapter, documentLoader);
        // Static state builds the tree once, without dynamic or animated updates.
        bridgeContext.setDynamicState(BridgeContext.STATIC);

        // The document that is actually rendered comes from this separate, non-validating parse.
        SVGDocument doc = f.createSVGDocument("svg", new ByteArrayInputStream(svgString.getBytes()));

        // The CSS engine is tied to this bridge context before building, so style resolution for
        // the document goes through it.
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
        ((SVGOMDocument) doc).setCSSEngine(((SVGDOMImplementation)impl).createCSSEngine((SVGOMDocument) doc, bridgeContext));
     
        GVTBuilder gvtBuilder = new GVTBuilder();
        try {
            GraphicsNode svgNode = gvtBuilder.build(bridgeContext, doc);
            width = (int) bridgeContext.getDocumentSize().getWidth();
            height = (int) bridgeContext.getDocumentSize().getHeight();
            return svgNode;
        } catch (DOMException |BridgeException e) {
            log(8, e.getMessage());
            throw new IOException(e);
        }
    }

    /**
     * Every factory made here falls back to an empty input when Batik's own resolution returns
     * null, so the parser does not open an unresolved system id itself.
     */
    private static SAXSVGDocumentFactory createDocumentFactory(String parser, boolean dd) {
        return new SAXSVGDocumentFactory(parser, dd) {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
                InputSource source = super.resolveEntity(publicId, systemId);
                return source != null ? source : new InputSource(new StringReader(""));
            }
        };
    }
}
