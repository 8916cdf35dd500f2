/*
 * Renders the SVG markup held inside a custom tag. getWidth and getHeight parse the inner code
 * with an SvgRenderer and store both sizes in width and height, where a negative value means not
 * yet measured. paint clips, translates and scales the graphics to the tag's box, then renders.
 * Each of these three methods temporarily replaces System.err with a buffer so that renderer
 * messages are sent to log(64, ...). createSvgRenderer supplies font metrics, using the
 * RenderGraphics font cache when one is present.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.fonts.FontCache;
import com.melvatro.fonts.FontMetricsAdapter;
import com.melvatro.fonts.FontMetricsInfo;
import com.melvatro.html.doc.render.to.RenderGraphics;
import com.melvatro.svg.parser.SvgRenderer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class SvgCustomTag extends CustomTag {
	@Override
	public CustomTag getInstance(String code, FontCache fontCache){
		return new SvgCustomTag(code, fontCache, this);
	}

	public SvgCustomTag(){
		// -32768 marks the size as not yet computed, since any negative width or height triggers a
		// load.
		width = height = -32768;
	}

	public SvgCustomTag(String code, FontCache fontCache, CustomTag parent){
		super(code, fontCache, parent);
		width = height = -32768;
	}

	@Override
	public boolean isEmptyTag() {
		return false;
	}

	@Override
	public int getWidth(int fontSize) {
		// A load sets both width and height. If it throws, it is logged and both become 0.
		if(width<0){
			final StringBuilder err_output = new StringBuilder();
			SvgRenderer svg = createSvgRenderer();
			PrintStream err_stream = System.err;
			try {
				// System.err is process-wide, so anything written to it by other threads during
				// the load is also captured here.
				System.setErr(new PrintStream(new OutputStream() {
					public void write(int b) throws IOException {
						err_output.append((char)b);
					}
				}));
				svg.load(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), fontSize, fontSize);
				// The original stream is restored on both the success and exception paths, so
				// System.err never stays redirected.
				System.setErr(err_stream);
				if(err_output.length()>0)
					log(64, err_output.toString());
				// The casts truncate fractional sizes, so a width of 120.7 becomes 120.
				width = (int)svg.width;
				height = (int)svg.height;
			} catch (Exception e) {
				System.setErr(err_stream);
				log(64, e.getMessage());
				width = height = 0;
			}
		}
		return width;
	}

	@Override
	public int getHeight(int fontSize) {
		// This repeats getWidth's load, so whichever method runs first fills both fields and the
		// other returns the stored value.
		if(height < 0){
			SvgRenderer svg = createSvgRenderer();
			PrintStream err_stream = System.err;
			try{
				final StringBuilder err_output = new StringBuilder();
				System.setErr(new PrintStream(new OutputStream() {
					public void write(int b) throws IOException {
						err_output.append((char)b);
					}
				}));
				svg.load(new ByteArrayInputStream(getInnerCode().getBytes("UTF-8")), fontSize, fontSize);
				System.setErr(err_stream);
				if(err_output.length()>0)
					log(64, err_output.toString());
				width = (int)svg.width;
				height = (int)svg.height;
			} catch (Exception e) {
				System.setErr(err_stream);
				log(64, e.getMessage());
				width = height = 0;
			}
		}
		return height;
	}

	@Override
	public void paint(float home_x, float home_y, float w, float h, float ascent, float descent, Graphics2D g) {
		PrintStream err_stream = System.err;
		try{
			final StringBuilder err_output = new StringBuilder();
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) throws IOException {
					err_output.append((char)b);
				}
			}));
			if(g instanceof RenderGraphics){
				((RenderGraphics)g).canvas.beginMarkedContent();
			}
		    // Resetting to the identity transform puts the clip and translation in device
		    // coordinates, whatever transform was set before.
		    g.setTransform(new AffineTransform());
			g.setClip((int)home_x,(int)home_y,(int)w,(int)h);
			g.translate((int)home_x,(int)home_y);
			float k=1;
			if(element==null){
				// With no element, the stored width is fitted to the box, so a width of 100
				// painted with w=200 gives k=2.
				k = w/width;
				g.scale(k,k);
			}else{
				String sv = element.getAttributes().getAttribute("viewbox", null);
				if(sv!=null){
					String[] st = sv.trim().split("[\\s,]+");
					// Only the third viewbox value, its width, sets the scale, so width 200 with
					// "0 0 100 50" gives k=2. A parse failure here reaches the outer catch and
					// skips rendering.
					if(st.length==4 && Float.parseFloat(st[2])!=0){
						try{
							k = (float)width/Float.parseFloat(st[2]);
							g.scale(k,k);
						} catch(Exception e){}
					}
				}
			}
			if(g instanceof RenderGraphics){
				((RenderGraphics)g).syncTransform();
			}
			// The origin is 0,0 because the graphics has already been translated to home_x,
			// home_y.
			SvgRenderer.render(getInnerCode(), 0, 0, w, h, (int)ascent, (int)descent, g, createSvgRenderer());
			g.setClip(null);
			// Undoing the scale keeps later drawing on g unmagnified, but the translation stays in
			// place.
			if(k!=0 && k!=1)
				g.scale(1/k,1/k);
			if(g instanceof RenderGraphics){
				((RenderGraphics)g).canvas.endMarkedContent();
			}
			System.setErr(err_stream);
			if(err_output.length()>0) log(64, err_output.toString());
		} catch(Exception e){
			System.setErr(err_stream);
			log(64, e.getMessage());
		}
	}
	public static SvgRenderer createSvgRenderer(){
		return new SvgRenderer(){
			@Override
			public FontMetrics getFontMetrics(Graphics2D g, String fontname, Float point, String fontStyle, String fontWeight, String encoding, boolean embed){
				int style = Font.PLAIN;
				if(fontWeight!=null && (fontWeight.equals("bold")||fontWeight.equals("bolder")))
						style |= Font.BOLD;
				if(fontStyle!=null && fontStyle.equals("italic"))
					style |= Font.ITALIC;
				if(fontname==null || fontname.length()==0)
					fontname="Times New Roman";
				String[] fam;
				// Only a comma after the first character splits the name, and each family in the
				// list is resolved separately.
				if(fontname.indexOf(',')>0){
					StringTokenizer tok = new StringTokenizer(fontname, ",");
					fam = new String[tok.countTokens()];
					int x = 0;
					while (tok.hasMoreTokens()) {
						String f = resolveFontFamily(tok.nextToken().trim());
						fam[x++] = f;
					}
				}else {
					String face = resolveFontFamily(fontname);
					fam = new String[] { face };
				}
				if(point==null)
					point = new Float(16);
				// If the font cache throws ForcedTerminationException, the code falls through to a
				// plain AWT font built from the first family.
				if(g instanceof RenderGraphics){
					((RenderGraphics)g).setFontInfo(fam, style, point.intValue());
					try{
						FontMetricsInfo info = ((RenderGraphics)g).fontCache.getFontMetrics(fam, style, point, encoding);
						return new FontMetricsAdapter(g.getFont(), info);
					}catch (ForcedTerminationException e){}
				}
				g.setFont(new Font(fam[0], style, point.intValue()));
				return g.getFontMetrics();
			}
		};
	}

}
