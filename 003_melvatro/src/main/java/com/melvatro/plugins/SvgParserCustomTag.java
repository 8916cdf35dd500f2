/*
 * Renders SVG markup from the tag's inner code with TextMeasurer, which both measures and draws
 * it. The first getWidth or getHeight parses the markup and caches both dimensions, and records 0
 * by 0 when parsing fails. paint resets the transform, clips to the target box and draws with a
 * measurer whose font lookup goes through the canvas font cache when one is available. Text
 * written to System.err during either step is captured and logged.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetricsAdapter;
import com.melvatro.fonts.FontHolder;
import com.melvatro.html.doc.render.to.TransformConstants;
import com.melvatro.svg.parser.TextMeasurer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * This is custom tag for embedded SVG images - "embedded" to the HTML code.
 */
public class SvgParserCustomTag extends CustomTag {

    public CustomTag getInstance(String innerCode, FontCache fc) {
    	return new SvgParserCustomTag(innerCode, fc, this);
    }

    public SvgParserCustomTag(){
    	// -32768 marks the size as not yet measured
    	width=-1<<15;
    	height=width;
    }

    public SvgParserCustomTag(String _innercode, FontCache _fc, CustomTag _prototype) {
    	super(_innercode, _fc, _prototype);
    	width=-1<<15;
    	height=width;
    }

    public boolean isEmptyTag(){ return false; }

    public int getWidth(int codePage){
    	// Any negative width counts as unmeasured, not only the marker. The markup is encoded as
    	// UTF-8, and codePage is passed twice to parseText.
    	if(width<0){
    		StringBuilder errors = new StringBuilder();
    		TextMeasurer tm = createMeasurer();
    		PrintStream currentErr = System.err;
    		try {
    			System.setErr(new PrintStream(new OutputStream() {
    				public void write(int b) throws IOException {
    					errors.append((char)b);
    				}
    			}));
    			tm.parseText(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), codePage, codePage);
    			System.setErr(currentErr);
                if(errors.length()>0){
                    log(64, errors.toString());
                }
    			// Truncated to int, so a measured 120.7 becomes 120.
    			width = (int)tm.width;
    			height = (int)tm.height;
    		} catch(Exception _e){
    			System.setErr(currentErr);
    			log(64, _e.getMessage());
    			width = 0;
    			height = 0;
    		}
    	}
        return width;
    }
    public int getHeight(int codePage){
    	// Same measurement as getWidth; whichever runs first fills both fields, so the other
    	// returns the cached value.
    	if(height<0){
    		TextMeasurer tm = createMeasurer();
    		PrintStream currentErr = System.err;
    		try {
    			StringBuilder errors = new StringBuilder();
    			System.setErr(new PrintStream(new OutputStream() {
    				public void write(int b) throws IOException {
    					errors.append((char)b);
    				}
    			}));
    			tm.parseText(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), codePage, codePage);
    			System.setErr(currentErr);
                if(errors.length()>0){
                    log(64, errors.toString());
                }
    			width = (int)tm.width;
    			height = (int)tm.height;
    		} catch(Exception _e){
    			System.setErr(currentErr);
    			log(64, _e.getMessage());
    			width = 0;
    			height = 0;
    		}
    	}
        return height;
    }

    public void paint(float x, float y, float w, float h, float scaleX, float scaleY, Graphics2D g) {
        PrintStream currentErr = System.err;
        // Saved because the body replaces both with an identity transform and a clip to the box.
        AffineTransform savedTransform = g.getTransform();
        Shape savedClip = g.getClip();
        try {
            final StringBuilder errors = new StringBuilder();
            System.setErr(new PrintStream(new OutputStream() {
                public void write(int b) throws IOException {
                    errors.append((char) b);
                }
            }));

	        if(g instanceof TransformConstants){
	            ((TransformConstants)g).canvas.save();
	        }
	        // Drawing starts in device space: the clip is the box truncated to ints and the origin
	        // moves to its corner, so the markup is drawn at 0,0.
	        g.setTransform(new AffineTransform());
	        g.setClip((int) x, (int) y, (int) w, (int) h);
	        g.translate((int) x, (int) y);
	
        	// scaleX and scaleY are truncated to int, so 1.5 becomes 1.
        	TextMeasurer.renderText(getInnerCode(), 0, 0, w, h, (int)scaleX, (int)scaleY, g, createMeasurer());
            if(errors.length()>0){
                log(64, errors.toString());
            }
        } catch(Exception _e) {
    	    log(64, _e.getMessage());
    	} finally {
    		// A plain Graphics2D gets its transform and clip back directly; a canvas only drops
    		// the clip and relies on its own restore for the rest.
    		if(!(g instanceof TransformConstants)){
    			g.setTransform(savedTransform);
    			g.setClip(savedClip);
    		} else {
    			g.setClip(null);
    		}
    		if(g instanceof TransformConstants){
		    	((TransformConstants)g).canvas.restore();
		    }
    		System.setErr(currentErr);
    	}
    }

    /**
     * Maps SVG font attributes to AWT fonts: bold or bolder sets BOLD, italic sets ITALIC, a
     * missing size becomes 16 and a missing or empty family becomes Times New Roman.
     */
    public static TextMeasurer createMeasurer(){
	return new TextMeasurer(){
	    public FontMetrics getFontMetrics(Graphics2D g, String family, Float _fontSize, String style, String weight, String language, boolean _local) {
		    int ___fontSize =  _fontSize != null ? _fontSize.intValue() : 16;
		    int flags = 0;

		    if( weight != null && ( weight.equals("bold") || weight.equals("bolder") )) flags |= Font.BOLD;
		    if( style != null && style.equals("italic")) flags |= Font.ITALIC;


		    if(family==null || family.length()==0){
		        family = "Times New Roman";
		    }

		    String[] asFamily;
		    // A comma list such as "Arial, serif" is split and each name normalized; a comma at
		    // position 0 does not count as a list.
		    if(family.indexOf(',')>0){
		        StringTokenizer st = new StringTokenizer(family, ",");
		        asFamily = new String[st.countTokens()];
		        for(int i=0; st.hasMoreTokens(); i++)
		            asFamily[i] = normalizeFamily(st.nextToken().trim());
		    } else {
		        family = normalizeFamily(family);
		        asFamily = new String[]{ family };
		    }
		
		    if(_fontSize == null) _fontSize = new Float(16);
		    // On a canvas, the font is applied there and the metrics come from its font cache; if
		    // that lookup is terminated, the code falls through to a plain AWT font built from the
		    // first family.
		    if(g instanceof TransformConstants){
		        ((TransformConstants)g).applyFont(asFamily, flags, ___fontSize);
		        try{
		            FontHolder fh = ((TransformConstants)g).fontCache.getFontMetrics(asFamily, flags, _fontSize, language);
		            return new FontMetricsAdapter(g.getFont(), fh);
		        }catch(ForcedTerminationException _fe){
		            // do nothing
		        }
		    }
		    // The size is truncated, so 12.9 becomes 12.
		    g.setFont(new Font(asFamily[0], flags, ___fontSize));

		    return g.getFontMetrics();
		}
	};
    }
}
