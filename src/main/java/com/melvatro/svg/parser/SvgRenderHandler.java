/*
 * Renders an SVG document from SAX events. With no target Graphics2D it draws into a BufferedImage
 * it allocates itself; otherwise it draws onto the caller's Graphics2D, offset and scaled into a
 * given box. With skipRender set it draws nothing and only measures content bounds. Each
 * startElement runs the CSS cascade and then dispatches on the element name: shapes are filled and
 * stroked at once, text is gathered and drawn at its end tag, and gradients, clip paths, paths and
 * defs markup are recorded for later lookup. Parallel stacks keep start and end tags in step:
 * styleStack holds inherited styles, restoreStack records whether a transform was pushed, and
 * clipStack with savedClipStack holds clips to undo. A use element re-parses buffered markup
 * through this same handler, so the nested parse shares all of this state.
 */
package com.melvatro.svg.parser;

import com.melvatro.css.ComputedStyle;
import com.melvatro.css.CssCascade;
import com.melvatro.css.CssParseException;
import com.melvatro.css.CssParser;
import com.melvatro.css.Declarations;
import com.melvatro.css.StyleSheet;
import com.melvatro.css.util.AttributesMap;
import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.html.doc.elements.ContentElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.melvatro.html.doc.render.to.RenderGraphics2D;

/**
 * SAX content handler whose flags, stacks, buffers and collected resources are not reset in
 * startDocument, so an instance carries all of its state from one parse into the next.
 */
public class SvgRenderHandler extends DefaultHandler {
	/**
	 * Translation applied ahead of the scale in target mode; only the six-argument constructor
	 * sets it.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * In target mode defaultWidth and defaultHeight are the pixel box the picture is fitted into.
	 * In image mode defaultWidth is a fallback width and defaultHeight stays 0.
	 */
	private int defaultWidth;
	private int defaultHeight;
	/**
	 * When null, the svg element allocates image and graphics; otherwise graphics becomes this
	 * object and is never disposed here.
	 */
	private Graphics2D targetGraphics;
	/**
	 * Base scale from the constructor. In image mode it is multiplied into the viewBox scale only
	 * when the svg element gives both its own width and height.
	 */
	private float scaleX;
	private float scaleY;

	/**
	 * Output image in image mode. graphics is the context all drawing goes through; it stays null
	 * until the outer svg element starts, and also whenever skipRender is set.
	 */
	BufferedImage image;
	Graphics2D graphics;
	
	/**
	 * Box of the most recently measured element, overwritten by includeRect and by the ellipse
	 * branch.
	 */
	Bounds elementBounds = new Bounds();
	/**
	 * Filled from x, y, width and height of a rect inside a group whose id is bounds. Missing x
	 * and y become 0, and missing width and height become 0.
	 */
	Bounds clipRect = null;

	/**
	 * When true nothing is drawn and no image is created. The shape branches still call
	 * includeRect, so contentBounds records the drawing's extent.
	 */
	boolean skipRender = false;
	
	/**
	 * hidden is set by a group with display none or visibility hidden. hiddenDepth counts the g
	 * elements opened from that group downwards, so the flag clears only when that group itself
	 * closes.
	 */
	private boolean hidden = false;
	private int hiddenDepth = 0;
	private boolean inBounds;
	/**
	 * Together with hidden, these flags form the per-element suppressed value; suppressed elements
	 * are not drawn.
	 */
	private boolean inPattern;
	private boolean inMetadata;
	private boolean inDefs;
	/**
	 * Transforms saved by applyTransform. Every TRUE pushed onto restoreStack must be matched by
	 * exactly one popTransform.
	 */
	private Stack transformStack = new Stack();
	/**
	 * Inherited Style for each open svg, g and use element; currentStyle reads the top entry.
	 */
	private Stack styleStack = new Stack();
	/**
	 * One Boolean per element that called applyTransform. It is popped when the same element
	 * finishes: shapes pop it inside startElement, while text, textPath and g pop it in
	 * endElement.
	 */
	private Stack restoreStack = new Stack();
	private boolean inStyle = false;
	/**
	 * Text of style elements, appended by characters and parsed when a style element ends.
	 */
	private String styleText = "";
	/**
	 * Text block being gathered between a text start and end tag. A textPath nests a child block
	 * here and moves back to the parent when it closes.
	 */
	private TextBlock currentText;
	/**
	 * Path a textPath draws along, found through its href in shapesById, so the referenced path
	 * must appear earlier in the document.
	 */
	private ClipShape textPathClip;
	private TextAttributes textStyle;
	/**
	 * Public so callers can read the shapes, clip paths and gradients collected during the parse.
	 */
	public SvgResources resources = new SvgResources();
	
	/**
	 * Gradient whose stop children are being read; it is published into resources at its end tag.
	 */
	Gradient currentGradient = null;
	
	private Vector stylesheets = new Vector();
	/**
	 * Scoped cascade: every startElement applies one scope and every endElement pops one, so these
	 * calls must stay balanced.
	 */
	private CssCascade cascade = new CssCascade();
	private CssParser cssParser = new CssParser();
	
	/**
	 * Output size after the svg element is handled; a zero width is raised to 1 so an image can
	 * still be allocated.
	 */
	public float svgWidth;
	public float svgHeight;
	/**
	 * Third and fourth viewBox numbers, or -1 when the viewBox is absent or too short. They are
	 * also the default width and height of rect elements.
	 */
	private float viewBoxWidth;
	private float viewBoxHeight;
	
	/**
	 * Supplies font metrics and, through fileCache, the bytes of pictures referenced by image
	 * elements.
	 */
	SvgDocument fontLoader;
	private boolean resetTransformOnPop;
	
	/**
	 * Image-mode constructor: with no target graphics the svg element allocates a BufferedImage.
	 * defaultHeight stays 0, so the width-based fallback scaling makes scaleY copy scaleX.
	 */
	SvgRenderHandler(int defaultWidth) {
		this.defaultWidth = defaultWidth;
		scaleX = scaleY = 1.0f;
	}
	
	/**
	 * Image mode with a base scale. That scale multiplies the viewBox scale only when the svg
	 * element sets both width and height.
	 */
	SvgRenderHandler(int defaultWidth, float scale) {
		this.defaultWidth = defaultWidth;
		scaleX = scaleY = scale;
	}
	
	/**
	 * Target-mode constructor: drawing goes onto graphics, shifted by the offset and scaled to
	 * defaultWidth by defaultHeight. fontLoader must not be null when rendering is on, since the
	 * svg branch calls it.
	 */
	public SvgRenderHandler(int offsetX, int offsetY, int defaultWidth, int defaultHeight, Graphics2D graphics, SvgDocument fontLoader) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.defaultWidth = defaultWidth;
		this.defaultHeight = defaultHeight;
		targetGraphics = graphics;
		scaleX = scaleY = 1.0f;
		this.fontLoader = fontLoader;
	}
	
	/**
	 * Image drawn in image mode; it stays null in target mode and under skipRender.
	 */
	BufferedImage getImage() {
		return image;
	}
	
	/**
	 * Integer part of the translation of the latest transform attribute with a non-zero offset;
	 * expandBounds adds it to each measured point.
	 */
	private int translateX = 0;
	private int translateY = 0;
		
	/**
	 * Starts inverted, with minimums at positive infinity and maximums at negative infinity, so
	 * the first expandBounds sets both ends. It stays inverted if nothing is measured.
	 */
	Bounds contentBounds = new Bounds(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
			Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
	/**
	 * Maps an id to markup replayed by use: either a whole defs group or symbol subtree, or one
	 * element's own open and close tags.
	 */
	HashMap defsById = new HashMap();
	
	/**
	 * Buffer for markup inside defs or symbol. Tags are appended by startElement and endElement,
	 * and escaped text by characters.
	 */
	StringBuilder symbolBuffer = new StringBuilder();
	/**
	 * Nesting level of svg elements; only the outermost one sets the size, the scale and graphics.
	 */
	int svgDepth = 0;
	/**
	 * True while a use element replays its markup. This blocks recursive use expansion and keeps
	 * the replayed elements from being buffered again.
	 */
	boolean inUse;
	private ClipShape currentPathShape;
	/**
	 * Non-null between the start and end of a clipPath; all child elements then only feed its
	 * shape.
	 */
	private ClipShape clipPathInProgress;
	private ClipShape activeClip;
	/**
	 * Clips applied by applyClipPath. savedClipStack holds, in step with it, the transform, the
	 * previous clip and the element depth to restore when that element ends.
	 */
	private Stack clipStack = new Stack();
	private Stack savedClipStack = new Stack();
	/**
	 * Count of open elements, raised on entry and lowered on exit; it matches a clip to the
	 * element that set it.
	 */
	private int elementDepth = 0;

	public void setSkipRender(boolean skipRender) {
		this.skipRender = skipRender;
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	/**
	 * Chooses a shape's fill colour, sets it on graphics and returns whether to fill. A url(#id)
	 * naming a known gradient sets only that gradient's first stop colour, and an unknown id gives
	 * no fill. A plain colour is used with fill-opacity folded into its alpha. display none
	 * returns false, and skipRender returns true without touching graphics.
	 */
	private boolean applyFill(SvgAttributes attrs, Style parentStyle, HashMap gradients,
			float x, float y, float width, float height) {
		if ("none".equals(attrs.getAttribute("display")))
			return false;
		if (skipRender)
			return true;		
		String fill = attrs.getAttribute("fill");
		float opacity = attrs.getFloatAttribute("fill-opacity", Float.valueOf(1.0f));
		int pos;
		
		if (fill != null && fill.startsWith("url(") && ((pos = fill.indexOf("#")) > 0)) {
			// Drops the trailing characters after the id. For url(#g1), pos is 4, so "g1)" loses
			// one character and gives g1. For url('#g1'), pos is 5, so "g1')" loses two.
			fill = fill.substring(pos + 1).trim();
			// strip the closing quote (if any) and ')'
			fill = fill.substring(0, fill.length() - (pos > 4 ? 2 : 1));
			Gradient gr = (Gradient) gradients.get(fill);
			if (gr != null) {
				// just set a color
				try {
					if (gr.stops != null && gr.stops.size() > 0)
						graphics.setColor((Color) gr.stops.get(0));
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return true;
			}
			return false;
		} else {
			graphics.setPaint(null);
		}

		// Example: fill-opacity 0.5 on opaque red gives alpha (int)(0.5 * 255) = 127. An opacity
		// of 0, or of 1 and above, keeps the colour's own alpha.
		Color color = attrs.getColor("fill", currentStyle());
		if (color != null) {
			// A fully transparent colour returns false, so the caller skips the fill.
			if (color.getAlpha() == 0)
				return false;
			if (opacity > 0 && opacity < 1)
				color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 
						(int)(opacity * 255));
			graphics.setColor(color);
			return true;
		} else if (attrs.getAttribute("fill") == null && 
				attrs.getAttribute("stroke") == null) {
			// When neither fill nor stroke is given the fill defaults to black. A fill attribute
			// whose colour does not resolve gives false.
			graphics.setColor(Color.BLACK);
			return true;
		}
		return false;
	}

	/**
	 * Builds the Style that an svg, g or use element passes to its children, taking each property
	 * from the attributes and falling back to parentStyle. A stroke-width without a stroke colour
	 * yields a black stroke, and a stroke colour without a width yields width 2. fill-opacity and
	 * stroke-opacity fall back to the parent, then to opacity. A fill of url(#id) stores the
	 * gradient found by that id instead of a colour.
	 */
	private Style resolveStyle(SvgAttributes attrs, Style parentStyle, HashMap gradients) {
		Float width;
		Color strokeColor = attrs.getColor("stroke", parentStyle);
		if (strokeColor == null && parentStyle != null)
			strokeColor = parentStyle.stroke;
		
		width = attrs.getOptionalFloat("stroke-width");
		if (width == null && parentStyle != null)
			width = parentStyle.strokeWidth;
		float lineWidth = 0f;
		int linecap = 0;
		int linejoin = 0;

		if (strokeColor == null && width != null && width > 0f)
			strokeColor = Color.BLACK;
		if (width != null)
			lineWidth = width.floatValue();
		else if (strokeColor != null)
			lineWidth = 2f;

		// An absent linecap inherits the parent's value. An unknown keyword, or no parent, leaves
		// 0, which equals BasicStroke.CAP_BUTT; the join likewise defaults to JOIN_MITER.
		String str = attrs.getAttribute("stroke-linecap");
		if (str == null && parentStyle != null)
			linecap = parentStyle.strokeLinecap;
		else if ("round".equals(str))
			linecap = BasicStroke.CAP_ROUND;
		else if ("square".equals(str))
			linecap = BasicStroke.CAP_SQUARE;
		else if ("butt".equals(str))
			linecap = BasicStroke.CAP_BUTT;

		str = attrs.getAttribute("stroke-linejoin");
		if (str == null && parentStyle != null)
			linejoin = parentStyle.strokeLinejoin;
		else if ("miter".equals(str))
			linejoin = BasicStroke.JOIN_MITER;
		else if ("round".equals(str))
			linejoin = BasicStroke.JOIN_ROUND;
		else if ("bevel".equals(str))
			linejoin = BasicStroke.JOIN_BEVEL;
		Style style = new Style();

		style.fontFamily = attrs.getAttribute("font-family");
		if (style.fontFamily == null && parentStyle != null)
			style.fontFamily = parentStyle.fontFamily;
		style.fontSize = attrs.getFloatAttribute("font-size", null);
		if (style.fontSize == null && parentStyle != null)
				style.fontSize = parentStyle.fontSize;
		style.fontWeight = attrs.getAttribute("font-weight");
		if (style.fontWeight == null && parentStyle != null)
			style.fontWeight = parentStyle.fontWeight;
		style.fontStyle = attrs.getAttribute("font-style");
		if (style.fontStyle == null && parentStyle != null)
			style.fontStyle = parentStyle.fontStyle;
		style.textAnchor = attrs.getAttribute("text-anchor");
		if (style.textAnchor == null && parentStyle != null)
			style.textAnchor = parentStyle.textAnchor;
		// strokeWidth stays null when no width exists anywhere and no stroke colour brought the
		// default 2, so children can tell "unset" apart from a real value.
		if (width != null || lineWidth > 0f)
			style.strokeWidth = new Float(lineWidth);
		style.strokeLinecap = linecap;
		style.strokeLinejoin = linejoin;
		style.stroke = strokeColor;
		str = attrs.getAttribute("fill");
		if (str != null && str.startsWith("url(#")) {
			// Takes the text between "url(#" and the last character, so url(#g1) gives g1. A
			// quoted reference keeps its quotes in the lookup key.
			style.fillGradient = (Gradient) gradients.get(str.substring("url(#".length(), str.length() - 1)); 
		} else
			style.fill = attrs.getColor("fill", currentStyle());
		
			
		Float alpha = attrs.getOptionalFloat("opacity");

		style.fillOpacity = attrs.getOptionalFloat("fill-opacity");
		if (style.fillOpacity == null && parentStyle != null)
			style.fillOpacity = parentStyle.fillOpacity;
		if (style.fillOpacity == null)
			style.fillOpacity = alpha;
		
		style.strokeOpacity = attrs.getOptionalFloat("stroke-opacity");
		if (style.strokeOpacity == null && parentStyle != null)
			style.strokeOpacity = parentStyle.strokeOpacity;
		if (style.strokeOpacity == null)
			style.strokeOpacity = alpha;
		
		// An empty or absent dash list inherits the parent's dash array.
		FloatList list = attrs.getFloatList("stroke-dasharray");
		if (list == null || list.values.length <= 0) {
			if (parentStyle != null) 
				style.dashArray = parentStyle.dashArray;
		} else
			style.dashArray = list;

		return style;
	}
	
	/**
	 * Half the stroke width; the rect branch uses it to shrink the fill inside the stroke. It is
	 * non-zero only when some stroke opacity is known: the element's own, then the parent's, then
	 * opacity. The width then comes from stroke-width or the parent. Example: stroke-width 4 with
	 * stroke-opacity 1 gives 2.
	 */
	private float strokeHalfWidth(SvgAttributes attrs, Style parentStyle) {
		if (skipRender)
			return 0;

		if ("none".equals(attrs.getAttribute("display")))
			return 0f;

		Float strokeOpacity = attrs.getOptionalFloat("stroke-opacity");
		if (strokeOpacity == null) {
			if (parentStyle != null && parentStyle.strokeOpacity != null)
				strokeOpacity = parentStyle.strokeOpacity;
			else
				strokeOpacity = attrs.getOptionalFloat("opacity");
		}
		if (strokeOpacity == null)
			return 0;
		Color strokeColor = attrs.getColor("stroke", currentStyle());
		if (strokeColor == null && parentStyle != null)
			strokeColor = parentStyle.stroke;
		Float width = attrs.getOptionalFloat("stroke-width");
		if (width == null && parentStyle != null)
			width = parentStyle.strokeWidth;
		float lineWidth = 0f;
		if (width != null)
			lineWidth = width.floatValue();
		else
			return 0f;
		return lineWidth / 2;
	}
	
	/**
	 * Works out the element's stroke, sets its colour and BasicStroke on graphics, and returns the
	 * stroke, or null when nothing should be drawn. Width falls back to the parent, and a width
	 * under 0.001 means no stroke. A colour without a width gets width 2, and a width without a
	 * colour gets black. Callers draw the outline only on a non-null result.
	 */
	private BasicStroke applyStroke(SvgAttributes attrs, Style parentStyle) {
		if (skipRender)
			return null;
		
		if ("none".equals(attrs.getAttribute("display")))
			return null;
		
		Color strokeColor = attrs.getColor("stroke", currentStyle());
		if (strokeColor == null && parentStyle != null)
			strokeColor = parentStyle.stroke;
		Float width = attrs.getOptionalFloat("stroke-width");
		if (width == null && parentStyle != null)
			width = parentStyle.strokeWidth;
		// For example, stroke-width 0 returns null before any graphics state changes.
		if (width != null && width.floatValue() < 0.001f)
			return null;
		float lineWidth = 0f;
		int linecap = 0;
		int linejoin = 0;
		if (strokeColor == null && width != null && width.floatValue() > 0f)
			strokeColor = Color.BLACK;
		if (width != null)
			lineWidth = width.floatValue();
		else if (strokeColor != null)
			lineWidth = 2f;
		if (strokeColor == null && !(lineWidth > 0f))
			return null;
		if (strokeColor == null)
			strokeColor = Color.BLACK;
		String str = attrs.getAttribute("stroke-linecap");
		if (str == null && parentStyle != null)
			linecap = parentStyle.strokeLinecap;
		else if ("round".equals(str))
			linecap = BasicStroke.CAP_ROUND;
		else if ("square".equals(str))
			linecap = BasicStroke.CAP_SQUARE;
		else if ("butt".equals(str))
			linecap = BasicStroke.CAP_BUTT;
		str = attrs.getAttribute("stroke-linejoin");
		if (str == null && parentStyle != null)
			linejoin = parentStyle.strokeLinejoin;
		else if ("miter".equals(str))
			linejoin = BasicStroke.JOIN_MITER;
		else if ("round".equals(str))
			linejoin = BasicStroke.JOIN_ROUND;
		else if("bevel".equals(str))
			linejoin = BasicStroke.JOIN_BEVEL;

		// Inherits the parent's dash pattern unless this element says stroke-dasharray none, which
		// turns dashing off for it.
		FloatList dashArray = attrs.getFloatList("stroke-dasharray");
		if (dashArray == null || dashArray.values.length == 0) {			
			if(parentStyle !=null && !"none".equalsIgnoreCase(attrs.getAttribute("stroke-dasharray"))) {
				dashArray = parentStyle.dashArray; 
			}
		}
		float[] dasharray = null;
		BasicStroke s;
		if (dashArray != null && dashArray.values.length != 0) {
			// <stroke-dasharray>: [ <length> | <percentage> | / <number> ]+ | none
			int num = dashArray.values.length;
			dasharray = new float[num];
			boolean hasDash = false;			
			for (int i = 0 ; i < num; i++) {	      
				dasharray[i] = dashArray.values[i];
				if (dasharray[i] > 0) hasDash = true;
			}			
			// BasicStroke rejects a dash array whose entries are all zero, so such a pattern falls
			// back to a solid stroke.
			if (hasDash)
				s = new BasicStroke(lineWidth, linecap, linejoin, 1, dasharray, 0);
			else
				s = new BasicStroke(lineWidth, linecap, linejoin);
		} else
			s = new BasicStroke(lineWidth, linecap, linejoin);
		
		if(strokeColor != null) {
			// Reads stroke-opacity from this element only; 0.25 on an opaque colour gives alpha
			// 63.
			float alpha = attrs.getFloatAttribute("stroke-opacity", Float.valueOf(1f));
			if(alpha > 0f && alpha < 1f) {
				strokeColor = new Color(strokeColor.getRed(),strokeColor.getGreen(),strokeColor.getBlue(),(int)(alpha * 255f));
			}
			graphics.setColor(strokeColor);
		}
		graphics.setStroke(s);
		return s;
	}

	/**
	 * Builds a gradient from a linearGradient or radialGradient element; stop children add its
	 * colours afterwards. Each coordinate also records whether its raw text ends with %. A missing
	 * attribute concatenates to the text "null", so its flag is false. fx and fy default to 0.5
	 * with the flag set as if 50% had been given. xlink:href takes priority over href, and a
	 * leading # is removed.
	 */
	private Gradient createGradient(boolean createLinear, SvgAttributes attrs) {
		if (skipRender)
			return null;
		
		Gradient g = new Gradient();
		g.id = attrs.getRawAttribute("id");
		g.linear = createLinear;
		if (createLinear) {
			g.x1 = attrs.getFloat("x1", new Float(0));
			g.x2 = attrs.getFloat("x2", new Float(0));
			g.y1 = attrs.getFloat("y1", new Float(0));
			g.y2 = attrs.getFloat("y2", new Float(0));
			g.x1Percent = ("" + attrs.getRawAttribute("x1")).endsWith("%");
			g.x2Percent = ("" + attrs.getRawAttribute("x2")).endsWith("%");
			g.y1Percent = ("" + attrs.getRawAttribute("y1")).endsWith("%");
			g.y2Percent = ("" + attrs.getRawAttribute("y2")).endsWith("%");
		} else {
			g.cx = attrs.getFloat("cx", new Float(0));
			g.cy = attrs.getFloat("cy", new Float(0));
			g.fx = attrs.getFloat("fx", new Float(0.5));
			g.fy = attrs.getFloat("fy", new Float(0.5));
			g.r = attrs.getFloat("r", new Float(0));
			g.cxPercent = ("" + attrs.getRawAttribute("cx")).endsWith("%");
			g.cyPercent = ("" + attrs.getRawAttribute("cy")).endsWith("%");
			g.fxPercent = ("" + attrs.getAttributeOr("fx", "50%")).endsWith("%");
			g.fyPercent = ("" + attrs.getAttributeOr("fy", "50%")).endsWith("%");
			g.rPercent = ("" + attrs.getRawAttribute("r")).endsWith("%");
		}
		String transformStr = attrs.getRawAttribute("gradientTransform");
		if(transformStr!=null) {
			g.transform = TransformParser.parse(transformStr);
		}
		String href = attrs.getRawAttribute("xlink:href");
		if (href != null) {
			if (href.startsWith("#")) {
				href = href.substring(1);
			}
			g.href = href;
		} else {
			href = attrs.getRawAttribute("href");
			if (href != null) {
				if (href.startsWith("#")) {
					href = href.substring(1);
				}
				g.href = href;
			}
		}
		return g;
	} 
	
	/**
	 * Widens contentBounds to include the point after adding translateX and translateY. Only that
	 * integer translation is added, not any scale or the enclosing transforms.
	 */
	private void expandBounds(float x, float y) {
		if (x + translateX < contentBounds.minX)
			contentBounds.minX = x + translateX;
		if (x + translateX > contentBounds.maxX)
			contentBounds.maxX = x + translateX;
		if (y + translateY < contentBounds.minY)
			contentBounds.minY = y + translateY;
		if (y + translateY > contentBounds.maxY)
			contentBounds.maxY = y + translateY;
	}
	
	/**
	 * Makes r the current element box and widens contentBounds by its two corners. Example:
	 * Rectangle2D(10, 20, 30, 40) gives a box spanning 10..40 by 20..60.
	 */
	private void includeRect(Rectangle2D r) {
		elementBounds.minX = (float) r.getX();
		elementBounds.maxX = (float) (r.getX() + r.getWidth());
		elementBounds.minY = (float) r.getY();
		elementBounds.maxY = (float) (r.getY() + r.getHeight());
		expandBounds(elementBounds.minX, elementBounds.minY);
		expandBounds(elementBounds.maxX, elementBounds.maxY);
	}

	/**
	 * Applies an element's transform attribute and returns TRUE only when it pushed a saved
	 * transform. The caller stores the result on restoreStack and later uses it to decide whether
	 * popTransform runs. The translation is recorded before the skipRender check so that measuring
	 * also sees it; under skipRender nothing is pushed and FALSE is returned.
	 */
	private Boolean applyTransform(SvgAttributes attrs) {
		String transformStr = attrs.getRawAttribute("transform");
		if(transformStr == null) {
			return Boolean.FALSE;
		}
		
		AffineTransform trans = TransformParser.parse(transformStr);
		
		// Example: translate(12.7, 0) sets translateX to 12 and leaves translateY at its earlier
		// value.
		if (trans.getTranslateX() != 0)
			translateX = (int)trans.getTranslateX();
		if (trans.getTranslateY() != 0)
			translateY = (int)trans.getTranslateY();

		if (skipRender)
			return Boolean.FALSE;
				
		// RenderGraphics2D also saves its own state, which popTransform restores in matching
		// order.
		if (graphics instanceof RenderGraphics2D) {
			transformStack.push(((RenderGraphics2D)graphics).getTransform());
			((RenderGraphics2D)graphics).saveState();
		} else
			transformStack.push(graphics.getTransform());
		// Concatenates onto the current transform, so nested group transforms compose.
		graphics.transform(trans);
		return Boolean.TRUE;
	}
	
	/**
	 * Undoes the latest applyTransform. With resetTransformOnPop the saved transform is reached
	 * through transform() instead of setTransform, because current times inverse(current) times
	 * saved equals saved. If the current transform cannot be inverted, setTransform is used
	 * directly.
	 */
	private void popTransform() {
		if (skipRender)
			return;
		AffineTransform trans = (AffineTransform) transformStack.pop();
		if (graphics instanceof RenderGraphics2D)
			((RenderGraphics2D)graphics).restoreState();
		else if (resetTransformOnPop) {
			try {
				AffineTransform undo = graphics.getTransform().createInverse();
				undo.concatenate(trans);
				graphics.transform(undo);
			} catch (NoninvertibleTransformException ex) {
				graphics.setTransform(trans);
			}
		} else 
			graphics.setTransform(trans);
	}


	/**
	 * Replaces the graphics clip with a recorded clip-path shape, read in the current user space.
	 * A rect, circle or ellipse missing a needed value leaves the clip unchanged. rx and ry are
	 * doubled because RoundRectangle2D takes arc widths and heights rather than radii. Example: a
	 * circle at (10, 10) with r 5 clips to the ellipse in box (5, 5, 10, 10).
	 */
	private void applyClip(ClipShape clip) {
		if(graphics==null) {
			return;
		}
		RectangularShape rectShape;
		GeneralPath polyShape; 
		String shapeType = clip.shapeType;
		if(shapeType.equals("rect")) {
			if (clip.rectX == null
					|| clip.rectY == null
					|| clip.rectWidth == null
					|| clip.rectHeight == null) return;
			if(clip.rectRx != null && clip.rectRy != null) {
				rectShape = new RoundRectangle2D.Float(clip.rectX.floatValue(),clip.rectY.floatValue(),
						clip.rectWidth.floatValue(), clip.rectHeight.floatValue(), clip.rectRx.floatValue()*2, clip.rectRy.floatValue()*2);
			} else {
				rectShape = new Rectangle2D.Float(clip.rectX.floatValue(),clip.rectY.floatValue(),
						clip.rectWidth.floatValue(), clip.rectHeight.floatValue());
			}
			graphics.setClip(rectShape);
		} else if(shapeType.equals("circle")) {
			if (clip.centerX == null
					|| clip.centerY == null
					|| clip.radius == null) return;
			rectShape = new Ellipse2D.Float(clip.centerX.floatValue() - clip.radius.floatValue(), 
					clip.centerY.floatValue() - clip.radius.floatValue(), 
					clip.radius.floatValue()*2f,clip.radius.floatValue()*2f); 
			graphics.setClip(rectShape);			
		} else if(shapeType.equals("ellipse")) {
			if (clip.centerX == null
					|| clip.centerY == null
					|| clip.radiusX == null
					|| clip.radiusY == null) return;
			Bounds bounds = new Bounds();
			bounds.set(clip.centerX - clip.radiusX, clip.centerY - clip.radiusY, 
					clip.centerX + clip.radiusX, clip.centerY + clip.radiusY);
			rectShape = new Ellipse2D.Float(bounds.minX, bounds.minY, 
					bounds.maxX - bounds.minX, bounds.maxY - bounds.minY); 
			graphics.setClip(rectShape);			
		} else if(shapeType.equals("polygon") || shapeType.equals("path")) {
			polyShape = clip.path;
			graphics.setClip(polyShape);
		}
		
	}

	/**
	 * Handles one element. It applies the element's CSS scope and inline style, records id'd
	 * markup for later use expansion, and builds SvgAttributes from the attributes plus the
	 * computed declarations. Bounds groups and clipPath children return early; everything else is
	 * dispatched by name. Shapes draw and pop their own transform before returning, while svg, g,
	 * text and textPath leave pushed state for endElement to undo.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		// Without namespace processing a SAX parser may pass an empty local name, so the qualified
		// name is used instead.
		if (localName == null || localName.length() == 0)
			localName = qName;
		elementDepth++;

		//apply new style
		EmptyAttributes attributes = null;
		if(attrs==null) {
			attributes = new EmptyAttributes();
		} else {
			attributes = new AttributesMap(attrs);
		}
		try {
			// CSS parse errors are swallowed, so the element still renders with the cascade as it
			// stands.
			cascade.apply(svgNamespace(), localName, attributes, 0);
			String inlineStyle = attrs == null ? null : attrs.getValue("style");
			if(inlineStyle!=null) {
				Declarations styleDecs = cssParser.parseStyle(inlineStyle);
				cascade.applyInlineStyles(styleDecs);
			}
		} catch (CssParseException e1) {
			// ignore - proceed without style
		}
		ComputedStyle computedStyle = cascade.buildComputedStyle();
		Declarations declarations = computedStyle.getBase().getDeclarations();
		
		// Suppressed elements still run the id, defs and path bookkeeping below, but are not
		// drawn.
		boolean suppressed = hidden | inPattern | inMetadata | inDefs;
		String id = attrs == null ? null : attrs.getValue("id");
		// Outside a use replay, an element with an id is stored for later lookup. A group inside
		// defs, and any symbol, start a fresh buffer that collects their subtree. Any other
		// element stores only its own open and close tags, without children; for example, rect
		// with id r and x 1 stores a rect open tag with x="1", then a closing tag, each on its own
		// line.
		if (id != null && !inUse) {
			if (localName.equals("g")) {
				if (inDefs) {
					symbolBuffer = new StringBuilder();
					defsById.put(id, symbolBuffer);
				}
			} else if (localName.equals("symbol")) {
				symbolBuffer = new StringBuilder();
				defsById.put(id, symbolBuffer);
				// The symbol becomes a group in the replayed markup, and endElement appends the
				// matching close tag.
				symbolBuffer.append("<g>\n");
			} else {
				StringBuilder sb = new StringBuilder();
				appendTag(sb, true, localName, attrs);
				appendTag(sb, false, localName, null);
				defsById.put(id, sb);
			}
		}
		// Every element inside defs is copied into the current buffer, so a defs group's children
		// end up in that group's markup.
		if (!inUse && inDefs)
			appendTag(symbolBuffer, true, localName, attrs);

		SvgAttributes sattrs = new SvgAttributes(attrs, declarations);

		Float width, height;
		// Inside the bounds group only rect elements are read, and they only set clipRect; nothing
		// is drawn and no style is pushed.
		if (inBounds) {
			if (!localName.equals("rect"))
				return;
			Float x = sattrs.getFloat("x");
			if (x == null)
				x = new Float(0);
			Float y = sattrs.getFloat("y");
			if (y == null)
				y = new Float(0);
			width = sattrs.getFloat("width", new Float(0));
			height = sattrs.getFloat("height", new Float(0));
			clipRect = new Bounds(x.floatValue(), y.floatValue(), x.floatValue() + 
					width.floatValue(), y.floatValue() + height.floatValue());
			return;
		}
		// Children of a clipPath only describe its shape; each overwrites the previous one, so the
		// last child wins.
		if(clipPathInProgress!=null) {
			// process clipPath only and return
			clipPathInProgress.setShape(localName, sattrs);
			return;
		}
		
		if (localName.equals("svg")) {
			svgDepth ++;
			Style style = resolveStyle(sattrs, currentStyle(), resources.gradientsById);
			styleStack.push(style);
			// Nested svg elements keep the outer size and scale; only their style is applied.
			if (svgDepth > 1)
				// nested
				return;
			String aspectRatio = sattrs.getAttribute("preserveaspectratio");
			boolean meet = aspectRatio != null && aspectRatio.toLowerCase().contains("meet");
			// Image mode. Example: width 100 with viewBox 0 0 200 100 and no height gives svgWidth
			// 100 and svgHeight 100 / 2 = 50, with sizeGiven false. Both scale factors become 0.5
			// and the image is 100 by 50.
			if (targetGraphics == null) {
				boolean sizeGiven = true;
				String widthStr = sattrs.getRawAttribute("width");
				String heightStr = sattrs.getRawAttribute("height");
				viewBoxWidth = viewBoxHeight = -1;
				float viewBoxRatio = 0;
				FloatList viewBox = sattrs.getFloatList("viewBox");
				if (viewBox != null) {
					try {
						viewBoxWidth = viewBox.values[2];
						viewBoxHeight = viewBox.values[3];
						if(viewBoxHeight > 0)
							viewBoxRatio = viewBoxWidth/ viewBoxHeight;
					} catch (Exception ex) {
						viewBoxHeight = viewBoxWidth = -1;
					}
				}
				AffineTransform viewBoxTransform = null;
				svgHeight = svgWidth = 0;
				if (widthStr != null)
					svgWidth = sattrs.getLength("width", new Float(defaultWidth));
				else {
					// Without a width, the viewBox width is used, or else defaultWidth. The
					// constructor scale is then ignored because sizeGiven becomes false.
					svgWidth = viewBoxWidth < 0 ? defaultWidth : viewBoxWidth;
					sizeGiven = false;
				}
				if (heightStr != null) {
					Float h = sattrs.getLength("height", new Float(0f));
					// A height that resolves to 0 is recomputed from defaultWidth and the viewBox
					// ratio, or else set to the viewBox height.
					if (h.floatValue() == 0f) {
						if(viewBoxRatio > 0) {
							svgHeight  = sattrs.getLength("height", new Float(defaultWidth/viewBoxRatio));							
						} else {
							svgHeight = viewBoxHeight;
						}
					} else
						svgHeight = h;
				} else {
					if(viewBoxRatio > 0) {
						svgHeight  = svgWidth/viewBoxRatio;							
					} else {
						svgHeight = viewBoxHeight;
					}
					sizeGiven = false;
				}
				
				// The output is capped at the viewBox size when both are positive, so the viewBox
				// scale stays at most 1 before the constructor scale applies.
				if(svgWidth > 0 && viewBoxWidth > 0) {
					svgWidth = Math.min(svgWidth, viewBoxWidth);
				}
				if(svgHeight > 0 && viewBoxHeight > 0) {
					svgHeight = Math.min(svgHeight, viewBoxHeight);
				}
				if (svgWidth > 0f && viewBoxWidth > 0f) {
					scaleX = svgWidth / viewBoxWidth * (sizeGiven ? scaleX : 1);
					scaleY = svgHeight / viewBoxHeight * (sizeGiven ? scaleY : 1);
					viewBoxTransform = new AffineTransform();
					viewBoxTransform.setToScale(scaleX, scaleY);
				} else if (svgWidth > 0f && defaultWidth > 0f) {
					scaleX = svgWidth / defaultWidth * (sizeGiven ? scaleX : 1);
					scaleY = defaultHeight > 0 ? svgHeight / defaultHeight * (sizeGiven ? scaleY : 1) : scaleX;
					viewBoxTransform = new AffineTransform();
					viewBoxTransform.setToScale(scaleX, scaleY);
				}
				if(svgWidth==0) { // keep the size positive
					svgWidth = 1;
				}
				if(svgHeight<=0) { // keep the size positive
					svgHeight = 1;
				}
				if (!skipRender) {					
					// The image is opaque RGB filled with white, so areas the SVG leaves
					// transparent come out white.
					image = new BufferedImage((int)svgWidth, (int)svgHeight, BufferedImage.TYPE_INT_RGB);
					graphics = image.createGraphics();
					graphics.setColor(Color.WHITE);
					graphics.fillRect(0, 0, (int)svgWidth, (int)svgHeight);
					// Starting font for text drawn without any font style.
					graphics.setFont(new Font("Times New Roman", Font.PLAIN, 16));
					graphics.setRenderingHint(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					// From here on drawing is in viewBox units, scaled onto the pixel image.
					if (viewBoxTransform != null)
						graphics.transform(viewBoxTransform);
				}
			} else {
				// Target mode: the picture is fitted to defaultWidth by defaultHeight at offsetX,
				// offsetY on the caller's graphics.
				viewBoxWidth = viewBoxHeight = -1;
				FloatList viewBox = sattrs.getFloatList("viewBox"); // x, y, width, height
				if (viewBox != null) {
					try {
						viewBoxWidth = viewBox.values[2];
						viewBoxHeight = viewBox.values[3];
					} catch (Exception ex) {
						viewBoxHeight = viewBoxWidth = -1;
					}
				}
				AffineTransform imageTransform = null;
				Float width0 = sattrs.getLength("width", new Float(defaultWidth));
				Float height0 = 0f;
				if (sattrs.getRawAttribute("height") != null)
					height0 = sattrs.getLength("height", new Float(defaultWidth));
				svgWidth = defaultWidth;
				svgHeight = defaultHeight;
				if (offsetX != 0 || offsetY != 0) {
					imageTransform = new AffineTransform();
					imageTransform.setToTranslation(offsetX, offsetY);
				}
				if (svgWidth > 0f 
						&& (viewBoxWidth > 0f || width0 > 0f)) {
					AffineTransform at = new AffineTransform();
					// Example: defaultWidth 300 with viewBox width 150 gives scaleX 2. With no
					// height attribute scaleY copies it, which keeps the aspect ratio.
					scaleX = viewBoxWidth > 0 ? defaultWidth / viewBoxWidth : defaultWidth / width0;
					if (height0 == 0f) {
						scaleY = scaleX;
					} else if (viewBoxHeight > 0)
						scaleY = defaultHeight / viewBoxHeight;
					else
						scaleY = defaultHeight / height0;
					// With a preserveAspectRatio value containing meet, both axes get one factor.
					// Because svgHeight equals defaultHeight here, a scaleX above 1 makes both
					// take scaleY; otherwise both take scaleX.
					if (meet) {
						if (scaleX * svgHeight > defaultHeight)
							scaleX = scaleY;
						else
							scaleY = scaleX;
					}
					// The offset translation comes before the scale in the concatenation, so
					// points are scaled first and then moved. A point at x 10 with scale 2 and
					// offsetX 5 lands at 25.
					at.setToScale(scaleX, scaleY);
					if (imageTransform != null)
						imageTransform.concatenate(at);
					else
						imageTransform = at;
				}
				// Example: defaultWidth 300 with scaleX 2 reports svgWidth as 600.
				if (scaleX != 1 || scaleY != 1) {
					svgHeight *= scaleY;
					svgWidth *= scaleX;
				}
				if(svgWidth==0) { // keep the size positive
					svgWidth = 1;
				}
				if(svgHeight==0) { // keep the size positive
					svgHeight = 1;
				}
				if (!skipRender) {
					graphics = targetGraphics;
					try {
						// Requests metrics for the default font on the target graphics. The result
						// is not kept here, and IO failures are ignored.
						fontLoader.getFontMetrics(graphics, "Times New Roman", new Float(16), null, null, "", skipRender);
					} catch (IOException ex) {
						//Ignore
					}
					graphics.setRenderingHint(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					if (imageTransform == null)
						imageTransform = new AffineTransform();
					graphics.transform(imageTransform);
				}
			}
		} else if ( !suppressed && localName.equals("tspan")) {
			// tspan adds a styled span to the open text; outside a text element it has no effect.
			if (currentText != null) {
				currentText.addSpan(new TextAttributes(sattrs, currentStyle()));
			}
		} else if( !suppressed && localName.equals("textPath")) {
			// textPath opens a child block under the current text and looks up the path it
			// follows; drawing happens at its end tag.
			if (currentText != null) {
				restoreStack.push(applyTransform(sattrs));
				textStyle = currentText.style;
				TextBlock textPath = new TextBlock(new TextAttributes(sattrs, currentStyle())); 
				currentText.addBlock(textPath);
				currentText = textPath;
				String ref = sattrs.getRawAttribute("xlink:href");
				if (ref != null) {
					if (ref.startsWith("#"))
						textPathClip = (ClipShape) resources.shapesById.get(ref.substring(1));
				} else {
					ref = sattrs.getRawAttribute("href");
					if (ref != null && ref.startsWith("#"))
						textPathClip = (ClipShape) resources.shapesById.get(ref.substring(1));
				}
			}
		} else if ( !suppressed && localName.equals("text")) {
			// Text content is collected by characters and drawn in endElement, which also pops the
			// transform pushed here.
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			currentText = new TextBlock(new TextAttributes(sattrs, currentStyle()));
		} else if (localName.equals("use")) {
			// Only xlink:href is read here, and only a local #id reference is expanded.
			String ref = attrs == null ? null : attrs.getValue("xlink:href");
			ref = ref == null ? "" : ref.trim();
			if (ref.startsWith("#") && !inUse && !inDefs && !skipRender) {
				inUse = true;
				StringBuilder sb = (StringBuilder) defsById.get(ref.substring(1));
				if (sb != null) {
					restoreStack.push(applyTransform(sattrs));
					applyClipPath(localName, suppressed, sattrs);
					Style style = resolveStyle(sattrs, currentStyle(), resources.gradientsById);
					styleStack.push(style);
					Float x = sattrs.getFloat("x");
					if (x == null)
						x = new Float(0);
					Float y = sattrs.getFloat("y");
					if (y == null)
						y = new Float(0);
					// x and y are truncated to whole units before translating, and the same
					// amounts are undone after the replay.
					graphics.translate(x.intValue(), y.intValue());
					try {
						StringReader reader = new StringReader(sb.toString());
						SAXParserFactory factory = SAXParserFactory.newInstance();
						// The replay parser does not validate and loads no external DTD or
						// entities. Any failure, including an unsupported feature, is printed and
						// the replay is skipped.
						factory.setFeature("http://xml.org/sax/features/validation", false);
						factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						XMLReader xmlReader = factory.newSAXParser().getXMLReader();
						// The nested parse sends its events to this same handler and shares every
						// stack and flag. inUse being true keeps those events out of defsById and
						// the defs buffer.
						xmlReader.setContentHandler(this);
						xmlReader.parse(new InputSource(reader));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					graphics.translate(-x.intValue(), -y.intValue());
					styleStack.pop();
					if (((Boolean)restoreStack.pop()).booleanValue())
						popTransform();
				}
				// Cleared even when no markup matched the id.
				inUse = false;
			}
		} else if (localName.equals("symbol")) {
			// A symbol's content is buffered like defs content and is not drawn.
			inDefs = true;
		} else if (localName.equals("clipPath")) {
			String clipName = sattrs.getAttribute("id");
			if(clipName == null) {
				clipName = "undefined";
			}
			// Stored right away under its id, or under "undefined" when it has none. An element
			// that names a clip before its clipPath appears finds nothing.
			clipPathInProgress = new ClipShape();
			resources.clipPathsById.put(clipName, clipPathInProgress);
		} else if (localName.equals("defs")) {
			inDefs = true;
		} else if (localName.equals("linearGradient")) {
			currentGradient = createGradient(true, sattrs);
		} else if (localName.equals("radialGradient")) {
			currentGradient = createGradient(false, sattrs);
		} else if (localName.equals("stop")) {
			// Each stop appends a colour, black by default, plus its offset when present. A stop
			// without an offset therefore leaves links shorter than stops.
			if (currentGradient != null && sattrs != null) {
				Float offset = sattrs.getOptionalFloat("offset");
				//  stop-color <color> | inherit  svg 1.1
				Color color = sattrs.getColor("stop-color",currentStyle());
				if(color==null) {
					color = Color.BLACK;
				}
				if (offset != null)
					currentGradient.links.add(offset);
				currentGradient.stops.add(color);
			}
		} else if (localName.equals("g")) {
			// A group with id bounds, in any letter case, turns on bounds mode until the next g
			// end tag.
			if ("bounds".equalsIgnoreCase(id))
				inBounds = true;
			// Inside a hidden group every nested g raises hiddenDepth, and the flag clears when
			// the count returns to 0. Example: hidden g gives 1, inner g gives 2, inner end gives
			// 1, outer end gives 0.
			if (hidden)
				hiddenDepth ++;
			if ((("none".equals(sattrs.getAttribute("display")) || "hidden".equals(sattrs.getAttribute("visibility")))
					&& !hidden)) {
				hidden = true;
				hiddenDepth = 1;
			}
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			Style style = resolveStyle(sattrs, currentStyle(), resources.gradientsById);
			styleStack.push(style);
		} else if (!suppressed && localName.equals("rect")) {
			// rect: x and y default to 0, and width and height default to the viewBox size.
			Float x = sattrs.getFloat("x");
			if (x == null)
				x = new Float(0);
			Float y = sattrs.getFloat("y");
			if (y == null)
				y = new Float(0);
			width = sattrs.getLength("width", new Float(viewBoxWidth));
			height = sattrs.getLength("height", new Float(viewBoxHeight));
			Float rx = sattrs.getFloat("rx");
			Float ry = sattrs.getFloat("ry");
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			RectangularShape rect = null;
			// The fill is inset by the half stroke width so it lies inside the stroke drawn
			// afterwards. With hw 2, x 10 and width 100, the fill starts at 12 and is 100 - 2 *
			// 1.8 = 96.4 wide.
			float hw = strokeHalfWidth(sattrs, currentStyle());
			if (rx != null && ry != null)
				rect = new RoundRectangle2D.Float(x.floatValue()+hw, y.floatValue()+hw,
						width.floatValue() - hw*1.8f, height.floatValue() - hw*1.8f, 
						rx.floatValue()*2 - hw*1.8f, ry.floatValue()*2 - hw*1.8f);
			else
				rect = new Rectangle2D.Float(x.floatValue()+hw, y.floatValue()+hw,
						width.floatValue() - hw*1.8f, height.floatValue() - hw*1.8f);
			includeRect(rect.getBounds2D());
			// The colour is saved and put back after fill and stroke so it does not carry over to
			// the next element.
			Color fc = skipRender ? null : graphics.getColor();
			if (x != null && y != null
					&& width != null && height != null
					&& applyFill(sattrs, currentStyle(), resources.gradientsById,
					x.floatValue(), y.floatValue(),
					width.floatValue(), height.floatValue())) {
				if(skipRender) return;
				graphics.fill(rect);
				graphics.setColor(fc);
			}
			if(skipRender) return;
			// The stroke uses the full rectangle, without the inset.
			if (rx != null && ry != null)
				rect = new RoundRectangle2D.Float(x.floatValue(), y.floatValue(),
						width.floatValue(), height.floatValue(), rx.floatValue()*2, ry.floatValue()*2);
			else
				rect = new Rectangle2D.Float(x.floatValue(), y.floatValue(),
						width.floatValue(), height.floatValue());
			if(applyStroke(sattrs, currentStyle()) != null)
				graphics.draw(rect);
			graphics.setColor(fc);
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if (!suppressed && localName.equals("line")) {
			// line: drawn only when all four coordinates exist and a stroke applies; a line is
			// never filled.
			Float x1 = sattrs.getFloat("x1");
			Float x2 = sattrs.getFloat("x2");
			Float y1 = sattrs.getFloat("y1");
			Float y2 = sattrs.getFloat("y2");
			// The paint is saved and restored around drawing; graphics is null under skipRender.
			Paint paint = graphics == null ? null : graphics.getPaint();
			if (x1 != null && x2 != null && y1 != null && y2 != null) {
				Line2D line = new Line2D.Float(x1.floatValue(), y1.floatValue(), 
						x2.floatValue(), y2.floatValue());
				includeRect(line.getBounds2D());
				if(skipRender) return;
				if(applyStroke(sattrs, currentStyle()) != null) {
					// The transform and clip are applied only around the draw call, after the
					// stroke has been chosen.
					restoreStack.push(applyTransform(sattrs));
					applyClipPath(localName, suppressed, sattrs);
					graphics.draw(line);
					if (((Boolean)restoreStack.pop()).booleanValue())
						popTransform();
				}
			}
			if(skipRender) return;
			graphics.setPaint(paint);
		} else if ( !suppressed && localName.equals("circle")) {
			// circle: skipped entirely when cx, cy or r is missing.
			Float cx = sattrs.getFloat("cx");
			Float cy = sattrs.getFloat("cy");
			Float r = sattrs.getFloat("r");
			if (cx == null || cy == null || r == null)
				return;
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			RectangularShape circle = new Ellipse2D.Float(cx.floatValue() - r.floatValue(), 
					cy.floatValue() - r.floatValue(), 
					r.floatValue()*2f,r.floatValue()*2f);
			includeRect(circle.getBounds2D());
			Color fc = skipRender ? null : graphics.getColor();
			if (applyFill(sattrs, currentStyle(), resources.gradientsById, 
					cx.floatValue()-r.floatValue(), cy.floatValue()-r.floatValue(), 
					r.floatValue()*2f, r.floatValue()*2f)) {
				if(skipRender) return;
				graphics.fill(circle);
				graphics.setColor(fc);
			}
			
			if(skipRender) return;
			if(applyStroke(sattrs, currentStyle()) != null) {
				graphics.draw(circle);
			}
			graphics.setColor(fc);
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if ( !suppressed && localName.equals("ellipse")) {
			Float cx = sattrs.getFloat("cx");
			Float cy = sattrs.getFloat("cy");
			Float rx = sattrs.getFloat("rx");
			Float ry = sattrs.getFloat("ry");
			if (cx == null || cy == null || rx == null || ry == null)
				return;
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			Ellipse2D ellipse;
			// elementBounds is filled here, then includeRect overwrites it with the same box.
			elementBounds.set(cx - rx, cy - ry, cx + rx, cy + ry);
			ellipse = new Ellipse2D.Float(elementBounds.minX, elementBounds.minY, 
					elementBounds.maxX - elementBounds.minX, elementBounds.maxY - elementBounds.minY); 
			includeRect(ellipse.getBounds2D());
			Color fc = skipRender ? null : graphics.getColor();
			if (applyFill(sattrs, currentStyle(), resources.gradientsById,
					cx.floatValue() - rx.floatValue(), cy.floatValue() - ry.floatValue(), 
					rx.floatValue()*2f, ry.floatValue()*2f)) {
				if(skipRender) return;
				graphics.fill(ellipse);
				graphics.setColor(fc);
			}
			if(skipRender) return;
			if(applyStroke(sattrs, currentStyle()) != null) {
				graphics.draw(ellipse);
			}
			graphics.setColor(fc);
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if (!suppressed && (localName.equals("polygon") || localName.equals("polyline"))) {
			// polygon and polyline: points are read as x, y pairs. Fewer than two numbers draws
			// nothing, and only polygon closes the outline.
			FloatList pts = sattrs.getFloatList("points");
			if (pts == null)
				return;
			float[] array = pts.values;
			if (array.length <= 1)
				return;
			// fill-rule evenodd, in any letter case, selects the even-odd rule; anything else uses
			// non-zero.
			String rule = sattrs.getAttribute("fill-rule");
			int windingRule = GeneralPath.WIND_NON_ZERO;			
			if ("evenodd".equalsIgnoreCase(rule))
				windingRule = GeneralPath.WIND_EVEN_ODD;
			GeneralPath path = new GeneralPath(windingRule);
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			path.moveTo(array[0], array[1]);
			for (int i = 2; i < array.length; i += 2) {
				float x = array[i];
				float y = array[(i + 1)];
				path.lineTo(x, y);
			}
			if (localName.equals("polygon"))
				path.closePath();
			includeRect(path.getBounds2D());
			Color fc = skipRender ? null : graphics.getColor();
			if (applyFill(sattrs, currentStyle(), resources.gradientsById,
					path.getBounds().x, path.getBounds().y, 
					path.getBounds().width, path.getBounds().height)) {
				if(skipRender) return;
				graphics.fill(path);
				graphics.setColor(fc);
			}			
			if(skipRender) return;
			if(applyStroke(sattrs, currentStyle()) != null) {
				graphics.draw(path);
			}
			graphics.setColor(fc);
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if (!suppressed && localName.equals("image")) {
			// image: xlink:href takes priority over href. The reference is looked up in
			// fontLoader's fileCache and decoded with ImageIO.
			String href = sattrs.getRawAttribute("xlink:href");
			if (href == null)
				href = sattrs.getRawAttribute("href");
			Float x = sattrs.getFloat("x", new Float(0));
			Float y = sattrs.getFloat("y", new Float(0));
			width = sattrs.getLength("width", new Float(0));
			height = sattrs.getLength("height", new Float(0));
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			includeRect(new Rectangle2D.Float(x.floatValue(), y.floatValue(), width.floatValue(), height.floatValue()));
			if(skipRender) return;
			try {
				// With no cache, no href, no bytes or an undecodable picture nothing is drawn;
				// read errors are printed.
				byte[] bytes = href == null || fontLoader.fileCache == null ? null : fontLoader.fileCache.getBytes(href.trim(), false);
				BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
				if (img != null)
					graphics.drawImage(img, x.intValue(), y.intValue(), width.intValue(), height.intValue(), null);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if ((suppressed && !inDefs) || !localName.equals("path")) { // in defs we must create path for clipping 
			if (localName.equals("title") || localName.equals("desc") || localName.equals("metadata")) {
				inMetadata = true;
			} else if (localName.equals("style")) {
				inStyle = true;
			} else if (!suppressed && localName.equals("pattern")) {
				// pattern content is suppressed until the pattern end tag.
				inPattern = true;
			} else if (!suppressed && localName != null && localName.length() > 0) {
			}
		} else {
			GeneralPath path;
			// path: registered by id in shapesById before drawing, so a later textPath can follow
			// it. A path without an id clears currentPathShape.
			String pathId = sattrs.getAttribute("id");
			if(pathId == null) {
				pathId = "undefined";
				currentPathShape = null;
			} else {
				currentPathShape = new ClipShape();
				resources.shapesById.put(pathId, currentPathShape);
			}
			// d is parsed even for suppressed paths, since paths inside defs must be available to
			// references.
			path = PathParser.parse(sattrs.getRawAttribute("d"));
			
			// export path
			if(currentPathShape!=null) {
				currentPathShape.path = path;
			}
			// Suppressed paths stop after registration and are neither measured nor drawn.
			if(suppressed) {
				return;
			}
			includeRect(path.getBounds2D());
			restoreStack.push(applyTransform(sattrs));
			applyClipPath(localName, suppressed, sattrs);
			
			Color fc = skipRender ? null : graphics.getColor();
			if (applyFill(sattrs, currentStyle(), resources.gradientsById,
					path.getBounds().x, path.getBounds().y, 
					path.getBounds().width, path.getBounds().height)) {
				if(skipRender) return;
				graphics.fill(path);
				graphics.setColor(fc);
			}
			if(skipRender) return;
			if(applyStroke(sattrs, currentStyle()) != null) {
				graphics.draw(path);
			}
			graphics.setColor(fc);
			if (((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		}
	} // startElement(...)

	/**
	 * Applies the clip-path url(#id) of the element that is starting; the clipPath must already
	 * have been read. It saves the current transform, clip and elementDepth, clips the graphics,
	 * and marks the clip with this element's name. endElement restores the saved clip when an
	 * element of that name closes at that depth. Nothing happens when the element is suppressed or
	 * under skipRender.
	 */
	private void applyClipPath(String localName, boolean suppressed, SvgAttributes sattrs) {
		if(suppressed || skipRender) return;
		String clipPath = sattrs.getAttribute("clip-path");
		if(clipPath!=null && clipPath.startsWith("url(#")) {
			// Example: url(#c1) gives c1. Only the last character is dropped, so a quoted form
			// keeps its quotes.
			clipPath = clipPath.substring("url(#".length(),clipPath.length()-1);
			activeClip = (ClipShape) resources.clipPathsById.get(clipPath);
			if(activeClip!=null) {
				activeClip.setElementName(localName);
				savedClipStack.push(new Object[] { graphics.getTransform(), graphics.getClip(), new Integer(elementDepth) });
				applyClip(activeClip);
				clipStack.push(activeClip);
			}
		}
		
	}

	/**
	 * Top inherited style, or null before the first svg element.
	 */
	private Style currentStyle() {
		return styleStack.size() > 0 ? (Style)styleStack.peek() : null;
	}

	/**
	 * Puts back a saved clip. getClip returned it in the user space in force when it was saved, so
	 * that transform is installed while the clip is set and the present transform is restored
	 * afterwards.
	 */
	private void restoreClip(Object[] saved) {
		AffineTransform current = graphics.getTransform();
		graphics.setTransform((AffineTransform) saved[0]);
		graphics.setClip((Shape) saved[1]);
		graphics.setTransform(current);
	}

	/**
	 * Routes text into the defs buffer (escaped), into the open text block, and into the
	 * stylesheet text. Under skipRender nothing is gathered, style text included. A SAX parser may
	 * split one text node over several calls, which appending absorbs.
	 */
	@Override
	public void characters(char[] ch, int offset, int length)
	{
		if (skipRender)
			return;
		String s = new String(ch, offset, length);
		if (inDefs && !inUse)
			symbolBuffer.append(escapeXml(s));
		if (currentText != null)
			currentText.appendText(s);
		if(inStyle)
			styleText += s;

	}

	/**
	 * Closes one element. It pops the element's CSS scope and finishes defs buffering, then undoes
	 * what startElement pushed, draws collected text, and publishes gradients and stylesheets.
	 * Finally it restores a clip set by this element.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName == null || localName.length() == 0)
			localName = qName;
		// Balanced with the cascade.apply in startElement, which runs before any early return
		// there.
		cascade.popScope();
		elementDepth--;
		
		boolean suppressed = hidden | inPattern | inMetadata | inDefs;
		if (!inUse) {
			// Closes the group that stands in for a symbol. Other tags inside defs get their close
			// tag, while defs itself was never written.
			if (localName.equals("symbol"))
				symbolBuffer.append("</g>");
			else if (inDefs && !localName.equals("defs"))
				appendTag(symbolBuffer, false, localName, null);
		}
		if(localName.equals("svg")) {
			svgDepth --;
			styleStack.pop();
			// Only graphics created here from the image are disposed; a caller's graphics stays
			// open.
			if(!skipRender && svgDepth==0 && targetGraphics==null) {
				graphics.dispose();
			}
		} else if (localName.equals("defs") || localName.equals("symbol")) {
			// Leaving defs or a symbol ends buffering; during a use replay the outer defs state is
			// left as it is.
			if (!inUse) {
				inDefs = false;
				symbolBuffer = new StringBuilder();
			}
		} else if(!suppressed && localName.equals("tspan")) {
			if (currentText != null)
				currentText.closeSpan();
		} else if(localName.equals("clipPath")) {
			// complete clip path loading
			clipPathInProgress = null;
		} else if(!suppressed && localName.equals("textPath")) {
			// Closes the span on the enclosing text so later text does not join it.
			if (currentText != null && currentText.parent != null)
				currentText.parent.closeSpan();					
			// A textPath is drawn only when its referenced path was found. The text is placed
			// along the path by stroking that path with a TextOnPathStroke.
			if (currentText != null && textPathClip != null) {
				// render text
				float x, y, lastX = 0, lastY = 0;
				Style inheritedStyle = styleStack.size() > 0 ? 
						(Style)styleStack.peek() : new Style();
				if(currentText.style.x!=null) { lastX = currentText.style.x; }
				if(currentText.style.y!=null) { lastY = currentText.style.y; }
				float xOffset = 0f;
				float dyDelta = 0;
				if(!skipRender) {
					float len = 0; 
					// Total width of all runs, used for text-anchor: middle moves the start back
					// by half the width, end by all of it. Example: runs 30 and 20 wide with
					// middle give an offset of -25.
					for (int i = 0; i < currentText.runs.size(); i++) {
						TextRun run = (TextRun)currentText.runs.get(i);						
						if (run.text != null) {
							try {
								run.initFontMetrics(inheritedStyle, graphics, fontLoader, skipRender);
							} catch (IOException e) {
								// ignore
							}		
							len += run.getTextWidth();
						}
					}
					String textAnchor = currentText.style.textAnchor;
					if("middle".equalsIgnoreCase(textAnchor)) {
						xOffset = -len / 2f;
					}else if("end".equalsIgnoreCase(textAnchor)) {
						xOffset = -len;
					} 		
				}
				for (int i = 0; i < currentText.runs.size(); i++) {
					TextRun run = (TextRun)currentText.runs.get(i);
					if (run.text == null)
						continue;
					if(skipRender){
						int charCount = run.text == null ? 0 : run.text.trim().length();
						// Without fonts under skipRender, each character of the trimmed text
						// counts as 10 units wide.
						includeRect(new Rectangle2D.Float(lastX, lastY, charCount * 10, lastY));
						lastX = lastX+ (charCount * 10);
					} else {
						if (run.style.x != null)
							lastX = run.style.x;
						final float tw = run.getTextWidth();
						if(run.style.dx != null) {
							// dx is resolved with the path's length as the reference length.
							float pathLength = TextOnPathStroke.getPathLength(textPathClip.path);
							lastX += SvgAttributes.resolveLength(run.style.dx, Float.valueOf(pathLength));
						}
						// dy accumulates across runs; a run without its own dy adds the parent
						// text's dy instead.
						if(run.style.dy != null) 
							dyDelta += run.style.dy;
						else if (currentText.parent != null
								&& currentText.parent.style.dy != null)
							dyDelta += currentText.parent.style.dy;
						x = xOffset + lastX;
						y = dyDelta + lastY;
						if(!suppressed) {
							String text = ContentElement.normalizeWhitespace(run.text, 
									false, true);
							Color tc = run.getColor();
							if (tc != null)
								graphics.setColor(tc);
							else
								graphics.setColor(Color.BLACK);
							
							// The stroke receives the run text, its font metrics and the start
							// position. Drawing the path with it renders the glyphs, after which a
							// plain stroke is set again.
							TextOnPathStroke textStroke = new TextOnPathStroke(text, run.fontMetrics, false, x, y);
							graphics.setStroke(textStroke);
							graphics.draw(textPathClip.path);
							// reset to default stroke
							graphics.setStroke(new BasicStroke());
						}
						lastX += tw;
					}
				}
			}
			if(((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
			// Returns to the enclosing text block so the rest of the text element keeps
			// collecting.
			currentText = currentText != null ? currentText.parent : null;
			textPathClip = null;
			textStyle = null;
		} else if(!suppressed && localName.equals("text")) {
			// Lays out each collected run. It finds the start x from text-anchor and the run's own
			// x, then draws with drawString at a y that sums the dy values.
			if (currentText != null) {
				float x, y, lastX = 0, lastY = 0;
				String textAnchor2, textAnchor = null;
				Style inheritedStyle = styleStack.size() > 0 ? 
						(Style)styleStack.peek() : new Style();
				if(currentText.style.x!=null) { lastX = currentText.style.x; }
				if(currentText.style.y!=null) { lastY = currentText.style.y; }
				float dyDelta = 0;
				for (int i = 0; i < currentText.runs.size(); i++) {
					TextRun run = (TextRun)currentText.runs.get(i);					
					textAnchor2 = run.style.textAnchor;
					// A run with its own x starts an anchor group when it or the text element sets
					// an anchor that differs from the previous one. Widths of the following runs
					// are summed up to the next positioned run with another anchor, and the start
					// is shifted. With x 100, middle, and widths 30 and 20, drawing starts at 75.
					if (!skipRender && run.style.x != null
							&& ((textAnchor2 == null && currentText.style.textAnchor != null) 
									|| (textAnchor2 != null && !textAnchor2.equals(textAnchor)))) {
						// measure the runs that share this anchor
						float len = 0;
						int k = i;
						while (k < currentText.runs.size()) {
							TextRun run2 = (TextRun)currentText.runs.get(k);
							if (run2.text == null) {
								k ++;
								continue;
							}
							String runAnchor = run2.style.textAnchor;
							if (run2.style.x != null
									&& ((len > 0 && runAnchor == null
											&& currentText.style.textAnchor != null)
											|| (runAnchor != null && !runAnchor.equals(textAnchor2))))
								break;
							try {
								run2.initFontMetrics(inheritedStyle, graphics, fontLoader, skipRender);
							} catch (IOException e) {
								// ignore
							}
							len += run2.getTextWidth();
							k ++;
						} 
						if (textAnchor2 == null)
							textAnchor2 = currentText.style.textAnchor;
						if ("middle".equalsIgnoreCase(textAnchor2))
							lastX = run.style.x - len / 2;
						else if ("start".equalsIgnoreCase(textAnchor2))
							lastX = run.style.x;
						else if ("end".equalsIgnoreCase(textAnchor2))
							lastX = run.style.x - len;
					} else {
						// Otherwise the run keeps the previous anchor. It jumps to its own x only
						// for a start or absent anchor, and in every other case continues after
						// the previous run.
						textAnchor2 = textAnchor;
						if (run.style.x != null && (textAnchor2 == null || "start"
								.equalsIgnoreCase(textAnchor2)))
							lastX = run.style.x.floatValue();
					}
					if(!skipRender) {
						Color tc = run.getColor();
						if (tc != null)
							graphics.setColor(tc);
						else
							graphics.setColor(Color.BLACK);							
					}
					if(skipRender){
						int charCount = run.text == null ? 0 : run.text.trim().length();
						includeRect(new Rectangle2D.Float(lastX, lastY, charCount * 10, lastY));
						lastX = lastX+ (charCount * 10);
					} else {
						// A run without text only carries its anchor forward.
						if (run.text == null) {
							textAnchor = textAnchor2;
							continue;
						}
						try {
							run.initFontMetrics(inheritedStyle, graphics, fontLoader, skipRender);
						} catch (IOException e) {
							// ignore
						}
						final float textWidth = run.getTextWidth();
						// textLength serves as an extra x offset: it is halved for middle and
						// dropped for end.
						float dx = run.style.textLength == null ? 0 : run.style.textLength.floatValue() ;
						// dy is cumulative: two runs with dy 5 sit 5 and 10 below the base y.
						if(run.style.dy != null) 
							dyDelta += run.style.dy;
						else if (currentText.style.dy != null) 
							dyDelta += currentText.style.dy;
						y = dyDelta + lastY;
						// middle
						if ("middle".equalsIgnoreCase(textAnchor2))
							dx /= 2;
						// end
						else if ("end".equalsIgnoreCase(textAnchor2))
							dx = 0;
						String text = ContentElement.normalizeWhitespace(run.text, false, true);
						x = lastX + dx;
						graphics.drawString(text, x, y);
						// The next run continues right after this one.
						lastX = x + textWidth;
					}
					textAnchor = textAnchor2;
				}
			}
			if(((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		} else if(localName.equals("linearGradient")) {
			if(skipRender) return;
			// Only gradients with an id are stored. One that names another through href is merged
			// with it first, which needs the referenced gradient to have closed earlier in the
			// document.
			if(currentGradient.id != null) {
				if (currentGradient.href != null) {
					Gradient href = (Gradient) resources.gradientsByAlias.get(
							currentGradient.href);
					if (href != null)
						currentGradient = href.merge(currentGradient);	
				}
				resources.gradientsById.put(currentGradient.id, currentGradient);
				resources.gradientsByAlias.put(currentGradient.id, currentGradient);
			}
		} else if(localName.equals("radialGradient")) {
			// Same storing and merging rules as for linearGradient.
			if(skipRender) return;
			if(currentGradient.id != null) {

				if (currentGradient.href != null) {
					Gradient href = (Gradient) resources.gradientsByAlias.get(
							currentGradient.href);
					if (href != null)
						currentGradient = href.merge(currentGradient);	
				}

				resources.gradientsById.put(currentGradient.id, currentGradient);
				resources.gradientsByAlias.put(currentGradient.id, currentGradient);

			}
		} else if (localName.equals("title") || localName.equals("desc") || 
				localName.equals("metadata")) {
			inMetadata = false;
		} else if (localName.equals("style")) {
			inStyle = false;
			try {				
				// The collected style text is parsed and added to the cascade, so its rules reach
				// only elements that start after this point. Failures are printed and otherwise
				// ignored.
				StyleSheet ss = cssParser.parseStylesheet(new StringReader(styleText));
				if(ss!=null) {
					stylesheets.add(ss);
				}
				cascade.addSheet(ss, null);
			} catch (Exception e) {
				e.printStackTrace();
			}				
		} else if (localName.equals("pattern")) {
			inPattern = false;									
		} else if (localName.equals("g")) {
			if (inBounds)
				inBounds = false;
			// Counts back the nesting raised in startElement; at 0 the hidden group has closed.
			if (hidden) {
				hiddenDepth --;
				if (hiddenDepth == 0)
					hidden = false;
			}
			// RenderGraphics2D is told the group ended; its IO errors are ignored.
			if (graphics instanceof RenderGraphics2D) {
				try {
					((RenderGraphics2D)graphics).endGroup();
				} catch (IOException ex) {
					
				}
			}
			// Pops the style and transform pushed at the group start.
			styleStack.pop();
			if(((Boolean)restoreStack.pop()).booleanValue())
				popTransform();
		}		

		// A clip is restored only when the closing element has the name recorded on the top clip
		// and closes at the depth saved with it. elementDepth has already been lowered, so it is
		// compared as elementDepth + 1. Example: a g opened at depth 3 saves 3 and matches when
		// elementDepth falls to 2.
		if(!skipRender && graphics!=null && !clipStack.isEmpty()) {
			ClipShape lastClip = (ClipShape) clipStack.peek();
			if(lastClip!=null && localName.equals(lastClip.getElementName())
					&& ((Integer)((Object[]) savedClipStack.peek())[2]).intValue() == elementDepth + 1) {
				restoreClip((Object[]) savedClipStack.pop());
				clipStack.pop();
			}
			activeClip = lastClip;
		}
	}
	
	/**
	 * Writes one start or end tag followed by a newline, naming attributes by their local name and
	 * escaping their values.
	 */
	private void appendTag(StringBuilder sb, boolean open, String tag, 
			Attributes atts)
	{
		sb.append("<");
		sb.append(open ? "" : "/").append(tag);
		if (atts != null)
			for (int i = 0; i < atts.getLength(); i++)
				sb.append(" ").append(atts.getLocalName(i)).
				append("=\"").append(escapeXml(atts.getValue(i))).append("\"");
		sb.append(">\n");
	}

	// the buffered markup is parsed again, so text and attribute values are escaped
	private static String escapeXml(String s) {
		// A null value passes through as null.
		if (s == null)
			return null;
		// & is replaced first so the entities added afterwards are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Namespace URI passed to the cascade for every element.
	 */
	private static String svgNamespace() {
		return "http://www.w3.org/2000/svg";
	}

	/**
	 * Computes the style an element would get under the current cascade, then pops its scope so
	 * the parse state is unchanged. On a CSS parse error the style built so far is returned.
	 */
	public ComputedStyle computeElementStyle(String elementName, Declarations inlineStyles,
			EmptyAttributes attributes) {
		ComputedStyle computedStyle = null;
		try {
			cascade.apply(svgNamespace(), elementName, attributes, 0);
			cascade.applyInlineStyles(inlineStyles);
			computedStyle = cascade.buildComputedStyle();
			// pop current scope to get back to the parent styles
			cascade.popScope();
		} catch (CssParseException e1) {
			// ignore - proceed without style
			computedStyle = cascade.buildComputedStyle();
		}
		return computedStyle;
	}

	/**
	 * Whether popTransform reaches the saved transform through an inverse instead of calling
	 * setTransform.
	 */
	public boolean isResetTransformOnPop() {
		return resetTransformOnPop;
	}

	public void setResetTransformOnPop(boolean v) {
		this.resetTransformOnPop = v;
	}

	/**
	 * Objects collected during a parse, keyed by element id: paths for textPath, clip shapes, and
	 * gradients. href references between gradients are resolved against gradientsByAlias.
	 */
	public static class SvgResources {
		public HashMap shapesById = new HashMap();
		public HashMap clipPathsById = new HashMap();
		public HashMap gradientsById = new HashMap();
		public HashMap gradientsByAlias = new HashMap();
	}
	
	/**
	 * A clip-path shape, also used to hold a named path. It is an inner class because setShape
	 * reads the handler's viewBox size for rect defaults.
	 */
	public class ClipShape {
		public String shapeType;
		public GeneralPath path;
		public Float rectX;
		public Float rectY;
		public Float rectWidth;
		public Float rectHeight;
		public Float rectRx;
		public Float rectRy;
		public Float centerX;
		public Float centerY;
		public Float radius;
		public Float radiusX;
		public Float radiusY;
		private String elementName;

		@Override
		public String toString() {
			return "clipped " + shapeType;
		}

		/**
		 * Records the shape of one clipPath child. Fields of other shape types are not cleared,
		 * and applyClip reads only those matching shapeType. A polygon builds a closed path using
		 * clip-rule, and path parses d; any other name sets only shapeType, which applyClip
		 * ignores.
		 */
		public void setShape(String name, SvgAttributes sattrs) {
			shapeType = name;
			// get attributes
			if(shapeType.equals("rect")) {
				rectX = sattrs.getFloat("x");
				if (rectX == null)
					rectX = new Float(0);
				rectY = sattrs.getFloat("y");
				if (rectY == null)
					rectY = new Float(0);
				rectWidth = sattrs.getLength("width", new Float(viewBoxWidth));
				rectHeight = sattrs.getLength("height", new Float(viewBoxHeight));
				rectRx = sattrs.getFloat("rx");
				rectRy = sattrs.getFloat("ry");
			} else if(shapeType.equals("circle")) {
				centerX = sattrs.getFloat("cx");
				centerY = sattrs.getFloat("cy");
				radius = sattrs.getFloat("r");
			} else if(shapeType.equals("ellipse")) {
				centerX = sattrs.getFloat("cx");
				centerY = sattrs.getFloat("cy");
				radiusX = sattrs.getFloat("rx");
				radiusY = sattrs.getFloat("ry");
			} else if(shapeType.equals("polygon")) {
				FloatList pts = sattrs.getFloatList("points");
				if (pts == null)
					return;
				float[] array = pts.values; // alternate x,y coordinates
				if (array.length <= 1)
					return;
				String rule = sattrs.getAttribute("clip-rule");
				int windingRule = GeneralPath.WIND_NON_ZERO;			
				if ("evenodd".equalsIgnoreCase(rule))
					windingRule = GeneralPath.WIND_EVEN_ODD;
				path = new GeneralPath(windingRule);
				path.moveTo(array[0], array[1]);
				for (int i = 2; i < array.length; i += 2) {
					float x = array[i];
					float y = array[i + 1];
					path.lineTo(x, y);
				}
				path.closePath();
			} else if(shapeType.equals("path")) {
				path = PathParser.parse(sattrs.getRawAttribute("d"));
			}
		}
		
		/**
		 * Name of the element that applied this clip, so endElement can tell when it closes. A
		 * clip used by several elements keeps only the latest name.
		 */
		public void setElementName(String eName) {
			elementName = eName;
		}

		public String getElementName() {
			return elementName;
		}

	}

	
}
