/*
 * Draws SVG markup through SAX callbacks, either into a new white BufferedImage, into a
 * caller-supplied Graphics2D, or (in bounds-only mode) only collecting the area covered by shapes.
 * startElement resolves CSS for each element and sets up the drawing surface at the root svg. It
 * then pushes styles, transforms and clips, and draws shapes immediately. endElement pops the same
 * stacks and draws collected text. Elements inside defs or symbol are recorded as markup text, and
 * a use element replays that text by parsing it again with this same handler. The stacks, the CSS
 * context and elementDepth must stay paired between start and end calls.
 */
package com.melvatro.svg.parser;

import com.melvatro.css.CssContext;
import com.melvatro.css.CssDeclarations;
import com.melvatro.css.ComputedStyle;
import com.melvatro.css.CssParser;
import com.melvatro.css.StyleSheet;
import com.melvatro.css.util.AttributeSource;
import com.melvatro.css.util.EmptyAttributes;
import com.melvatro.css.util.SaxAttributes;
import com.melvatro.html.doc.render.to.TransformConstants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Acts as the content handler of a SAX reader for one document. Its state is never reset between
 * documents, so each parse needs a fresh instance.
 */
public class SvgRenderHandler extends DefaultHandler {

  /**
   * Offsets are used only when rendering into targetGraphics. They form a translation applied
   * before the scale.
   */
  private int offsetX;
  private int offsetY;

  /**
   * Fallback width of the created image, and the width of the target area when targetGraphics is
   * given. The two short constructors leave defaultHeight at 0, in which case scaleY follows
   * scaleX.
   */
  private int defaultWidth;
  private int defaultHeight;
  /**
   * When null, the root svg element creates its own image. Otherwise all drawing goes into this
   * context.
   */
  private Graphics2D targetGraphics;
  /**
   * Starting scale multipliers, overwritten at the root svg. With the image path they are
   * multiplied into the viewBox scale only when the svg has both width and height.
   */
  private float scaleX;
  private float scaleY;

  /**
   * graphics is the context every drawing call uses. It stays null until the root svg is seen, and
   * it always stays null in bounds-only mode.
   */
  BufferedImage image;
  Graphics2D graphics;

  /**
   * Stores the bounds of the last shape rendered.
   */
  Bounds shapeBounds = new Bounds();

  /*
      * Bounds of the <rect> element found inside the group with id "bounds".
      */
  Bounds boundsRect = null;

  /*
      * If this flag is true, then the document is only being parsed to collect
      * the area covered by its shapes; nothing is drawn.
      */
  boolean boundsOnly = false;

  /** If true, we are inside a block to be hidden. */
  private boolean hiddenGroup = false;

  /**
   * When we are inside a block to be hidden and enounter new blocks, increment
   * the counter.
   * 
   */
  private int hiddenDepth = 0;

  /**
   * Set when a g whose id is "bounds" opens. While it is set, every child element returns early
   * and only rect children feed boundsRect. Closing any g clears it.
   */
  private boolean inBoundsGroup;

  /**
   * inPattern, inMetadata, inDefs and hiddenGroup together form the skip flag that keeps shapes
   * from being drawn.
   */
  private boolean inPattern;

  private boolean inMetadata;

  private boolean inDefs;

  /**
   * Holds the previous transform for each applyTransform call that returned TRUE. restoreTransform
   * pops it.
   */
  private Stack transformStack = new Stack();

  /**
   * Pushed by svg, g and use elements and popped at their ends. The top entry is what currentStyle
   * returns as the parent style.
   */
  private Stack styleStack = new Stack();

  /**
   * Holds one Boolean per element that called applyTransform. The element's end pops it to decide
   * whether transformStack must be popped too.
   */
  private Stack flagStack = new Stack();

  private boolean inStyle = false;

  /**
   * Never cleared, so each closing style element parses all style text collected so far, including
   * text from earlier style elements.
   */
  private String styleText = "";

  /**
   * Created when a text element starts. tspan elements and character data are added to it, and
   * endElement for text draws its runs.
   */
  private TextBlock textBuilder;

  /**
   * Clip paths keyed by id. Gradients are keyed by id in both paints and gradients.
   */
  public SvgDefs defs = new SvgDefs();

  /**
   * The gradient being built between its start and end tags. stop elements append to its offsets
   * and colours.
   */
  Gradient currentGradient = null;

  private Vector stylesheets = new Vector();

  /**
   * Mirrors element nesting: enterElement in startElement and leaveElement in endElement must stay
   * paired for selector matching to work.
   */
  private CssContext cssContext = new CssContext();
  private CssParser cssParser = new CssParser();

  /**
   * Pixel size of the created image, or the scaled size of the target area when rendering into
   * targetGraphics.
   */
  public float width;
  public float height;

  /**
   * Set to -1 when the viewBox is absent or too short. rect elements and clip rects use these as
   * their default width and height.
   */
  private float viewBoxWidth;
  private float viewBoxHeight;

  /**
   * Needed whenever targetGraphics is used or text is drawn. It supplies the FontMetrics used for
   * anchoring text.
   */
  TextMeasurer textMeasurer;

  /**
   * When true and the graphics is not TransformConstants, restoreTransform reaches the saved
   * transform by composing the inverse of the current one, rather than by replacing it.
   */
  private boolean skipTransformReset;

  /**
   * Translation of the last transform attribute, added to coordinates when
   * collecting the total bounds.
   */
  private int translateX = 0;
  /**
   * translateX and translateY are overwritten only by a nonzero translation and truncated to int.
   * They are never reset when the element ends, so later shapes keep the last value.
   */
  private int translateY = 0;

  /**
   * Calculated bounds inclusive of all drawable objects on the page.
   */
  Bounds totalBounds = new Bounds(
    Float.POSITIVE_INFINITY,
    Float.POSITIVE_INFINITY,

    Float.NEGATIVE_INFINITY,

    Float.NEGATIVE_INFINITY);

  /**
   * Maps an id to recorded markup text. use replays this text by parsing it.
   */
  HashMap symbols = new HashMap();
  /**
   * Buffer that start tags, end tags and text are appended to while inside defs.
   */
  StringBuilder symbolBuffer = new StringBuilder();

  /**
   * Nesting count of svg elements. Only depth 1 sets up graphics, and returning to 0 disposes a
   * self-created graphics.
   */
  int svgDepth = 0;
  /**
   * True while a use element replays a symbol. This suppresses re-recording of markup and nested
   * use replays.
   */
  boolean inUse;

  /**
   * Non-null between a clipPath's start and end tags. Child shapes are then parsed into it instead
   * of drawn.
   */
  private ClipPath currentClipPath;
  private ClipPath activeClip;
  /**
   * clipStack, clipDepthStack and savedClipStack are parallel stacks. They are pushed together in
   * applyClipPath and popped together in endElement.
   */
  private Stack clipStack = new Stack();
  private Stack clipDepthStack = new Stack();
  private Stack savedClipStack = new Stack();
  /**
   * Incremented at every start tag, including the early-return paths, and decremented at every end
   * tag. It identifies which element's end restores a clip.
   */
  private int elementDepth = 0;

  /**
   * Builds an image-producing handler with no target graphics. defaultHeight stays 0 and
   * textMeasurer stays null.
   */
  SvgRenderHandler(int defaultWidth) {
    this.defaultWidth = defaultWidth;
    scaleX = 1f;
    scaleY = 1f;
  }

  /**
   * The scale is multiplied into the viewBox-derived scale when the svg gives both width and
   * height.
   */
  SvgRenderHandler(int defaultWidth, float scale) {
    this.defaultWidth = defaultWidth;
    scaleX = scale;
    scaleY = scale;
  }

  /**
   * Renders into the given graphics, translated by the offsets and scaled so the drawing fits
   * defaultWidth by defaultHeight.
   */
  public SvgRenderHandler(int offsetX,
                          int offsetY,
                          int defaultWidth,
                          int defaultHeight,
                          Graphics2D targetGraphics,
                          TextMeasurer textMeasurer) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.defaultWidth = defaultWidth;
    this.defaultHeight = defaultHeight;
    this.targetGraphics = targetGraphics;
    scaleX = 1f;
    scaleY = 1f;
    this.textMeasurer = textMeasurer;
  }

  /**
   * Returns the <code>image</code> field.
   * 
   * @return the <code>image</code> field.
   */
  BufferedImage getImage() {
    return image;
  }

  /**
   * Must be set before parsing. In bounds-only mode no image or graphics is created, and only
   * shapeBounds, totalBounds and boundsRect are updated.
   */
  public void setBoundsOnly(boolean boundsOnly) {
    this.boundsOnly = boundsOnly;
  }

  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  /**
   * Returns whether the shape should be filled, leaving the fill colour set on graphics. In
   * bounds-only mode it returns true without touching graphics, so callers can still record bounds
   * and return. The bounds parameters are not read.
   */
  private boolean applyFill(AttributeMap attributes,
                            Style style,
                            HashMap gradients,
                            float boundsX,
                            float boundsY,
                            float boundsWidth,
                            float boundsHeight) {
    if ("none".equals(attributes.getString("display"))) return false;
    if (boundsOnly) {
      return true;
    }
    String fill = attributes.getString("fill");
    float fillOpacity = attributes.getNumber("fill-opacity", new Float(1));
    // Extracts the id of a url(#id) reference. For "url(#g1)", j is 4, the text after '#' is
    // "g1)", k is 2, and the result is "g1".
    if (fill != null && fill.startsWith("url(") && (fill.indexOf("#") > 0)) {
      int j = fill.indexOf("#");
      fill = fill.substring(j + 1);
      int k = fill.indexOf(")");
      if (k >= 0) {
        fill = fill.substring(0, k);
      }
      fill = fill.trim();
      // Handles a quoted reference: for "url('#g1')" j is 5 and cutting at ')' leaves "g1'", so
      // the trailing quote is dropped. The leading quote lies before '#' and is already gone.
      if (j > 4 && (fill.endsWith("'") || fill.endsWith("\""))) {
        fill = fill.substring(0, fill.length() - 1);
      }
      // A known gradient is filled as a solid colour, taken from its first stop. An unknown id
      // suppresses the fill.
      Gradient paint = (Gradient)gradients.get(fill);
      if (paint != null) {
        try {
          if (paint.colors != null && paint.colors.size() > 0) {
            graphics.setColor((Color)paint.colors.get(0));
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
        return true;
      }
      return false;
    } else {
      graphics.setPaint(null);
      Color color = attributes.getColor("fill", currentStyle());

      if (color != null) {
        // A fully transparent resolved colour means no fill at all.
        if (color.getAlpha() == 0)
          return false;
        // fill-opacity strictly between 0 and 1 replaces the alpha. For example, 0.5 gives alpha
        // 127. Values of 0 or 1 keep the colour's own alpha.
        if (fillOpacity > 0 && fillOpacity < 1) {
          color = new Color(color.getRed(),
                            color.getGreen(),
                            color.getBlue(),
                            (int)(255 * fillOpacity));
        }
        graphics.setColor(color);
        return true;
      } else if ((attributes.getString("fill") == null)
        && (attributes.getString("stroke") == null)) {
        graphics.setColor(Color.BLACK);
        return true;
      } else
        return false;
    }
  }

  /**
   * Builds the inherited style pushed by svg, g and use elements. Each property comes from the
   * element's attributes or CSS, otherwise from the parent, otherwise stays null or 0.
   */
  private Style buildStyle(AttributeMap attributes,
                           Style parent,
                           HashMap gradients) {
    Float currentStrokeOpacity;
    Color currentStroke = attributes.getColor("stroke", parent);
    if (currentStroke == null && parent != null)
      currentStroke = parent.stroke;
    Float currentStrokeWidth = attributes.getFloat("stroke-width");
    if (currentStrokeWidth == null && parent != null)
      currentStrokeWidth = parent.strokeWidth;
    float strokeWidth = 0;
    int strokeCap = 0, strokeJoin = 0;

    // A positive stroke-width without a colour implies a black stroke. A colour without a width
    // gets width 2.
    if (currentStroke == null
      && currentStrokeWidth != null
      && currentStrokeWidth > 0)
      currentStroke = Color.BLACK;
    if (currentStrokeWidth != null)
      strokeWidth = currentStrokeWidth;
    else if (currentStroke != null)
      strokeWidth = 2f;

    // Without the attribute the cap is inherited from the parent. An unknown keyword leaves 0,
    // which equals BasicStroke.CAP_BUTT; the join works the same way with JOIN_MITER.
    String currentStrokeCap = attributes.getString("stroke-linecap");
    if (currentStrokeCap == null && parent != null)
      strokeCap = parent.strokeLinecap;
    else if ("round".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_ROUND;
    else if ("square".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_SQUARE;
    else if ("butt".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_BUTT;

    String currentStrokeJoin = attributes.getString("stroke-linejoin");
    if (currentStrokeJoin == null && parent != null)
      strokeJoin = parent.strokeLinejoin;
    else if ("miter".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_MITER;
    else if ("round".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_ROUND;
    else if ("bevel".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_BEVEL;

    //create style from attributes
    Style newStyle = new Style();

    newStyle.fontFamily = attributes.getString("font-family");
    if (newStyle.fontFamily == null && parent != null) {
      newStyle.fontFamily = parent.fontFamily;
    }
    newStyle.fontSize = attributes.getNumber("font-size", null);
    if (newStyle.fontSize == null && parent != null) {
      newStyle.fontSize = parent.fontSize;
    }
    newStyle.fontWeight = attributes.getString("font-weight");
    if (newStyle.fontWeight == null && parent != null) {
      newStyle.fontWeight = parent.fontWeight;
    }
    newStyle.fontStyle = attributes.getString("font-style");
    if (newStyle.fontStyle == null && parent != null) {
      newStyle.fontStyle = parent.fontStyle;
    }
    newStyle.textAnchor = attributes.getString("text-anchor");
    if (newStyle.textAnchor == null && parent != null) {
      newStyle.textAnchor = parent.textAnchor;
    }

    // strokeWidth stays null when neither given nor derived. Children then fall back to their own
    // rules instead of inheriting a 0.
    if (currentStrokeWidth != null || strokeWidth > 0) {
      newStyle.strokeWidth = new Float(strokeWidth);
    }
    newStyle.strokeLinecap = strokeCap;
    newStyle.strokeLinejoin = strokeJoin;
    newStyle.stroke = currentStroke;

    String fillValue = attributes.getString("fill");

    // Takes the text between "url(#" and the final character as the gradient id, so "url(#g1)"
    // looks up "g1".
    if (fillValue != null && fillValue.startsWith("url(#")) {
      newStyle.fillGradient =
        (Gradient)gradients.get(
          fillValue.substring(
            "url(#".length(),
            fillValue.length() - 1));

    } else {
      newStyle.fill = attributes.getColor("fill", currentStyle());
    }

    // opacity is the last fallback for both opacities. Fill uses its own fill-opacity, then the
    // parent's fillOpacity, then opacity; stroke uses the same order with stroke-opacity.
    Float opacity = attributes.getFloat("opacity");

    currentStrokeOpacity = attributes.getFloat("fill-opacity");

    if (currentStrokeOpacity == null && parent != null)
      currentStrokeOpacity = parent.fillOpacity;
    if (currentStrokeOpacity == null)
      currentStrokeOpacity = opacity;
    newStyle.fillOpacity = currentStrokeOpacity;

    currentStrokeOpacity = attributes.getFloat("stroke-opacity");
    if (currentStrokeOpacity == null && parent != null)
      currentStrokeOpacity = parent.strokeOpacity;
    if (currentStrokeOpacity == null && opacity != null)
      currentStrokeOpacity = opacity;
    newStyle.strokeOpacity = currentStrokeOpacity;

    // An empty or missing dash list inherits the parent's dash array.
    NumberList dashArrayList = attributes.getNumberList("stroke-dasharray");
    if (dashArrayList != null && dashArrayList.items.size() > 0) {
      newStyle.dashArray = dashArrayList;
    } else if (parent != null)
      newStyle.dashArray = parent.dashArray;

    return newStyle;
  }

  /**
   * Returns half the stroke width when some opacity resolves, so a rect's fill can be pulled
   * inside its stroke. For example, stroke-width 4 gives 2. It returns 0 when no opacity or width
   * resolves.
   */
  private float computeStrokeInset(AttributeMap attrs, Style parentStyle) {
    if (boundsOnly) return 0;
    if ("none".equals(attrs.getString("display"))) return 0;

    Float opacity = attrs.getFloat("stroke-opacity");
    // Opacity is looked up as the element's own stroke-opacity, then the parent's strokeOpacity,
    // then the element's own opacity.
    if (opacity == null)
      if (parentStyle == null || parentStyle.strokeOpacity == null) {
        opacity = attrs.getFloat("opacity");
      } else
        opacity = parentStyle.strokeOpacity;
    if (opacity == null)
      return 0;

    Color strokeColor = attrs.getColor("stroke", currentStyle());
    if (strokeColor == null && parentStyle != null)
      strokeColor = parentStyle.stroke;

    Float w = attrs.getFloat("stroke-width");

    if (w == null && parentStyle != null)
      w = parentStyle.strokeWidth;

    if (w == null)
      return 0;
    return w / 2f;
  }

  /**
   * Sets the stroke and stroke colour of the graphics context from the
   * element's stroke attributes, falling back to the parent style.
   * 
   * @return the stroke, or null if nothing is to be stroked.
   */
  private BasicStroke setupStroke(AttributeMap attributes,
                               Style parentStyle) {
    if (boundsOnly) return null;
    if ("none".equals(attributes.getString("display"))) return null;

    Color strokeColor = attributes.getColor("stroke", currentStyle());
    if (strokeColor == null && parentStyle != null)
      strokeColor = parentStyle.stroke;
    Float currentStrokeWidth = attributes.getFloat("stroke-width");
    if (currentStrokeWidth == null && parentStyle != null)
      currentStrokeWidth = parentStyle.strokeWidth;

    // A width below 0.001 is treated as no stroke.
    if (currentStrokeWidth != null && currentStrokeWidth < .001)
      return null;

    float strokeWidth = 0;
    int strokeCap = 0;
    int strokeJoin = 0;

    // Applies the same defaults as buildStyle: width implies black, colour implies width 2.
    if (strokeColor == null
      && currentStrokeWidth != null
      && currentStrokeWidth > 0)
      strokeColor = Color.BLACK;
    if (currentStrokeWidth != null)
      strokeWidth = currentStrokeWidth;
    else if (strokeColor != null)
      strokeWidth = 2f;

    if (strokeColor == null && !(strokeWidth > 0))
      return null;

    if (strokeColor == null)
      strokeColor = Color.BLACK;

    String key = "stroke-linecap";
    String currentStrokeCap = attributes.getString(key);
    if (currentStrokeCap == null && parentStyle != null)
      strokeCap = parentStyle.strokeLinecap;
    else if ("round".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_ROUND;
    else if ("square".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_SQUARE;
    else if ("butt".equals(currentStrokeCap))
      strokeCap = BasicStroke.CAP_BUTT;

    key = "stroke-linejoin";
    String currentStrokeJoin = attributes.getString(key);
    if (currentStrokeJoin == null && parentStyle != null)
      strokeJoin = parentStyle.strokeLinejoin;
    else if ("miter".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_MITER;
    else if ("round".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_ROUND;
    else if ("bevel".equals(currentStrokeJoin))
      strokeJoin = BasicStroke.JOIN_BEVEL;

    NumberList dashArrayList = attributes.getNumberList("stroke-dasharray");
    if ((dashArrayList == null || dashArrayList.items.size() == 0)
      && parentStyle != null) {
      // An explicit "none" stops the parent's dash array from being inherited.
      if (!"none".equalsIgnoreCase(attributes.getString("stroke-dasharray")))
        dashArrayList = parentStyle.dashArray;
    }

    BasicStroke stroke = null;
    if (dashArrayList == null || dashArrayList.items.size() == 0) {
      stroke = new BasicStroke(strokeWidth, strokeCap, strokeJoin);
    } else {
      int size = dashArrayList.items.size();
      float[] da = new float[size];
      // A dash array of all zeros is drawn as a solid line, because BasicStroke rejects dash
      // arrays whose lengths are all zero.
      boolean nonZero = false;
      for (int i = 0; i < size; i++) {
        da[i] = dashArrayList.get(i);
        if (da[i] > 0) nonZero = true;
      }
      if (nonZero)
        stroke =
          new BasicStroke(
            strokeWidth,
            strokeCap,
            strokeJoin,
            1f,
            da,
            0f);
      else {
        stroke = new BasicStroke(strokeWidth, strokeCap, strokeJoin);
      }
    }

    if (strokeColor != null) {
      // stroke-opacity is read only from the element itself, defaulting to 1. Only values strictly
      // between 0 and 1 change the alpha.
      float strokeOpacity = attributes.getNumber("stroke-opacity", new Float(1));
      if (strokeOpacity > 0 && strokeOpacity < 1) {
        strokeColor = new Color(strokeColor.getRed(),
                                strokeColor.getGreen(),
                                strokeColor.getBlue(),
                                (int)(255 * strokeOpacity));
      }
      graphics.setColor(strokeColor);
    }

    graphics.setStroke(stroke);
    return stroke;
  }

  /**
   * Creates a new gradient in preparation of parsing a linearGradient or
   * radialGradient element.
   * 
   * @param linear
   *          if true, the linear gradient will be created; if false, a radial
   *          gradient will be created.
   * @param attrs
   *          the attributes given in the enclosing XML element.
   */
  private Gradient createGradient(boolean linear, AttributeMap attrs) {
    // Bounds-only mode builds no gradient. The matching endElement branches return before touching
    // currentGradient.
    if (boundsOnly) return null;
    Gradient answer = new Gradient();

    answer.id = attrs.getAttribute("id");
    answer.linear = linear;

    if (linear) {
      answer.x1 = attrs.getFloatOr("x1", new Float(0));
      answer.x2 = attrs.getFloatOr("x2", new Float(0));
      answer.y1 = attrs.getFloatOr("y1", new Float(0));
      answer.y2 = attrs.getFloatOr("y2", new Float(0));
      // Concatenating with "" turns a missing attribute into "null", so an absent coordinate
      // counts as not a percentage.
      answer.x1Percent = ("" + attrs.getAttribute("x1")).endsWith("%");
      answer.x2Percent = ("" + attrs.getAttribute("x2")).endsWith("%");
      answer.y1Percent = ("" + attrs.getAttribute("y1")).endsWith("%");
      answer.y2Percent = ("" + attrs.getAttribute("y2")).endsWith("%");
    } else {
      answer.cx = attrs.getFloatOr("cx", new Float(0));
      answer.cy = attrs.getFloatOr("cy", new Float(0));
      answer.fx = attrs.getFloatOr("fx", new Float(.5));
      answer.fy = attrs.getFloatOr("fy", new Float(.5));
      answer.r = attrs.getFloatOr("r", new Float(0));

      answer.cxPercent = ("" + attrs.getAttribute("cx")).endsWith("%");
      answer.cyPercent = ("" + attrs.getAttribute("cy")).endsWith("%");
      // fx and fy default to "50%", so an absent focus counts as a percentage with value 0.5.
      answer.fxPercent = ("" + attrs.getStringOr("fx", "50%")).endsWith("%");
      answer.fyPercent = ("" + attrs.getStringOr("fy", "50%")).endsWith("%");
      answer.rPercent = ("" + attrs.getAttribute("r")).endsWith("%");
    }
    String transform = attrs.getAttribute("gradientTransform");
    if (transform != null) {
      answer.transform = TransformParser.parse(transform);
    }

    // The leading '#' is stripped so the href matches keys in defs.gradients when resolved at the
    // gradient's end tag.
    String href = attrs.getAttribute("href");
    if (href != null) {
      if (href.startsWith("#")) href = href.substring(1);
      answer.href = href;
    }
    return answer;
  }

  /**
   * Widens totalBounds by one point shifted by the last recorded translation. Because totalBounds
   * starts at the infinities, the first point sets both min and max. For example, x 5 with
   * translateX 10 records 15.
   */
  private void expandBounds(float x, float y) {
    if (x + translateX < totalBounds.minX) totalBounds.minX = x + translateX;
    if (x + translateX > totalBounds.maxX) totalBounds.maxX = x + translateX;
    if (y + translateY < totalBounds.minY) totalBounds.minY = y + translateY;
    if (y + translateY > totalBounds.maxY) totalBounds.maxY = y + translateY;
  }

  /**
   * Overwrites shapeBounds with the rectangle and widens totalBounds by its two corners. Rotation
   * and scale are ignored; only the last translation is added.
   */
  private void includeBounds(Rectangle2D rect) {
    shapeBounds.minX = (float)rect.getX();
    shapeBounds.maxX = (float)(rect.getX()+rect.getWidth());
    shapeBounds.minY = (float)rect.getY();
    shapeBounds.maxY = (float)(rect.getY()+rect.getHeight());
    expandBounds(shapeBounds.minX, shapeBounds.minY);
    expandBounds(shapeBounds.maxX, shapeBounds.maxY);
  }

  /**
   * Returns TRUE only when a transform was pushed and applied; the caller stores the result on
   * flagStack. The translation is recorded even in bounds-only mode. For "translate(10,0)",
   * translateX becomes 10 and translateY keeps its old value.
   */
  private Boolean applyTransform(AttributeMap attributes) {
    String transformText = attributes.getAttribute("transform");
    if (transformText == null)
      return Boolean.FALSE;

    AffineTransform transform = TransformParser.parse(transformText);

    if (transform.getTranslateX() != 0d)
      translateX = (int)transform.getTranslateX();
    if (transform.getTranslateY() != 0d)
      translateY = (int)transform.getTranslateY();

    if (boundsOnly)
      return Boolean.FALSE;

    // A TransformConstants graphics brackets the change with beginTransform and endTransform,
    // matched in restoreTransform.
    if (graphics instanceof TransformConstants) {
      transformStack.push(((TransformConstants)graphics).getTransform());
      ((TransformConstants)graphics).beginTransform();
    } else
      transformStack.push(graphics.getTransform());

    graphics.transform(transform);
    return Boolean.TRUE;
  }

  /**
   * Pops the document transform stack.
   */
  private void restoreTransform() {
    if (boundsOnly)
      return;

    AffineTransform t = (AffineTransform)transformStack.pop();
    // Three ways back to the saved transform: endTransform for TransformConstants, composing
    // inverse(current)·saved when skipTransformReset is set, or a plain setTransform. A
    // non-invertible current transform falls back to setTransform.
    if (graphics instanceof TransformConstants)
      ((TransformConstants)graphics).endTransform();
    else if (skipTransformReset) {
      try {
        AffineTransform undo = graphics.getTransform().createInverse();
        undo.concatenate(t);
        graphics.transform(undo);
      } catch (NoninvertibleTransformException ex) {
        graphics.setTransform(t);
      }
    } else
      graphics.setTransform(t);
  }

  /**
   * Replaces the current clip with the parsed clip shape in the current user space. Missing
   * coordinates leave the clip unchanged.
   */
  private void applyClip(ClipPath clip) {
    if (graphics == null) return;

    String shape = clip.shapeType;
    if (shape.equals("rect")) {
      if (clip.rectX == null
        || clip.rectY == null
        || clip.rectWidth == null
        || clip.rectHeight == null) {
        return;
      }
      RectangularShape s;
      // RoundRectangle2D takes arc diameters, so the corner radii are doubled. For example, rx 5
      // gives an arc width of 10.
      if (clip.cornerRx != null && clip.cornerRy != null)
        s = new RoundRectangle2D.Float(
          clip.rectX.floatValue(),
          clip.rectY.floatValue(),
          clip.rectWidth.floatValue(),
          clip.rectHeight.floatValue(),
          clip.cornerRx.floatValue() * 2f,
          clip.cornerRy.floatValue() * 2f);
      else
        s = new Rectangle2D.Float(
          clip.rectX.floatValue(),
          clip.rectY.floatValue(),
          clip.rectWidth.floatValue(),
          clip.rectHeight.floatValue());
      graphics.setClip(s);

    } else if (shape.equals("circle")) {
      if (clip.centerX == null
        || clip.centerY == null
        || clip.radius == null) {
        return;
      }
      Ellipse2D.Float s =
        new Ellipse2D.Float(
          clip.centerX.floatValue() - clip.radius.floatValue(),
          clip.centerY.floatValue() - clip.radius.floatValue(),
          clip.radius.floatValue() * 2f,
          clip.radius.floatValue() * 2f);
      graphics.setClip(s);

    } else if (shape.equals("ellipse")) {
      if (clip.centerX == null || clip.centerY == null ||
        clip.ellipseRx == null || clip.ellipseRy == null) {
        return;
      }
      // The ellipse box runs from centre minus radius to centre plus radius. For example, cx 50
      // and rx 20 give x 30 and width 40.
      Bounds bounds = new Bounds();
      bounds.set(
        clip.centerX - clip.ellipseRx,
        clip.centerY - clip.ellipseRy,
        clip.centerX + clip.ellipseRx,
        clip.centerY + clip.ellipseRy);
      Ellipse2D.Float s =
        new Ellipse2D.Float(
          bounds.minX,
          bounds.minY,
          bounds.maxX - bounds.minX,
          bounds.maxY - bounds.minY);
      graphics.setClip(s);

    } else if (shape.equals("polygon") || shape.equals("path")) {
      graphics.setClip(clip.path);
    }
  }

  public void startElement(String uri,
                           String localName,
                           String qName,
                           Attributes attributes) throws SAXException {
    // When the parser is not namespace-aware, localName is empty, so the qualified name is used
    // instead. This also covers replayed markup.
    if (localName == null || localName.length() == 0)
      localName = qName;
    elementDepth++;


    AttributeSource attrSrc = null;
    if (attributes == null) {
      attrSrc = new EmptyAttributes();
    } else {
      attrSrc = new SaxAttributes(attributes);
    }
    // Every element, including skipped ones, enters the CSS context so that leaveElement in
    // endElement stays balanced. The inline style is applied on top of matched rules.
    cssContext.enterElement(svgNamespace(), localName, attrSrc, 0);
    String styleText = attributes == null ? null : attributes.getValue("style");
    if (styleText != null) {
      CssDeclarations localDecl = cssParser.parseDeclarations(styleText);
      cssContext.applyDeclarations(localDecl);
    }

    // The resolved declarations include stylesheet rules and the inline style. AttributeMap then
    // combines them with the XML attributes.
    CssDeclarations declarations = cssContext.resolve().getDeclarations().toDeclarations();

    // Inside hidden groups, patterns, metadata or defs, shapes are not drawn. Container elements
    // such as g and svg are still processed.
    boolean skip = hiddenGroup | inPattern | inMetadata | inDefs;


    // Records markup under ids. A g inside defs starts a fresh buffer registered under its id. A
    // symbol starts a buffer opened with "<g>", closed at its end. Any other element with an id
    // records only its own start and end tag.
    String elementId = attributes == null ? null : attributes.getValue("id");
    if (elementId != null) {
      if (inUse) {
      } else if (localName.equals("g")) {
        if (inDefs) {
          symbolBuffer = new StringBuilder();
          symbols.put(elementId, symbolBuffer);
        }

      } else if (localName.equals("symbol")) {
        symbolBuffer = new StringBuilder();
        symbols.put(elementId, symbolBuffer);
        symbolBuffer.append("<g>\n");
      } else {
        StringBuilder tmp = new StringBuilder();
        appendTag(tmp, true, localName, attributes);
        appendTag(tmp, false, localName, null);
        symbols.put(elementId, tmp);
      }
    }
    // Inside defs every start tag is appended to the current buffer, including a g that has just
    // opened a new one, so each buffer has a single root.
    if (!inUse && inDefs) {
      appendTag(symbolBuffer, true, localName, attributes);
    }

    AttributeMap attrs = new AttributeMap(attributes, declarations);

    // Children of the bounds group only define boundsRect. For x 10, y 20, width 100, height 50 it
    // becomes (10,20)–(110,70). endElement still runs for them.
    if (inBoundsGroup) {
      if (localName.equals("rect")) {
        Float x = attrs.getNumber("x");
        if (x == null)
          x = new Float(0);
        Float y = attrs.getNumber("y");
        if (y == null)
          y = new Float(0);
        Float width = attrs.getFloatOr("width", new Float(0));
        Float height = attrs.getFloatOr("height", new Float(0));
        boundsRect =
          new Bounds(
            x.floatValue(),
            y.floatValue(),
            x.floatValue() + width.floatValue(),
            y.floatValue() + height.floatValue());
      }
      return; // do not parse bounds group as a part of SVG rendering.
    }

    // Children of a clipPath describe its shape. Each child overwrites shapeType, so the last
    // shape child decides the clip.
    if (currentClipPath != null) {
      currentClipPath.parseShape(localName, attrs);
      return;
    }

    // A style is pushed for every svg, including nested ones, because endElement pops one for
    // each. Only the outermost svg sets up graphics.
    if (localName.equals("svg")) {

      svgDepth++;
      Style style = buildStyle(attrs, currentStyle(), defs.paints);
      styleStack.push(style);
      if (svgDepth > 1) {
        return;
      }


      //The graphics for the image needs to be set up.
      //     if there were no bounds specified yet, then we
      //     use default values.

      if (targetGraphics == null) {
        // hasScale becomes false when width or height is missing; the constructor's scale is then
        // ignored.
        boolean hasScale = true;

        String widthText = attrs.getAttribute("width");
        String heightText = attrs.getAttribute("height");
        viewBoxWidth = -1;
        viewBoxHeight = -1;
        float vbRat = 0;
        // The third and fourth viewBox numbers are its width and height. A list that is too short
        // throws, and both are reset to -1. vbRat is width over height.
        NumberList viewBox = attrs.getNumberList("viewBox");

        // Set up the dimensions of the view box.
        if (viewBox != null) {
          try {
            viewBoxWidth = viewBox.array[2];
            viewBoxHeight = viewBox.array[3];
            if (viewBoxHeight > 0)
              vbRat = viewBoxWidth / viewBoxHeight;
          } catch (Exception x) {
            viewBoxWidth = -1;
            viewBoxHeight = -1;
          }
        }

        // Now set up the dimensions of the image.
        width = 0;
        height = 0;
        if (widthText != null)
          width = attrs.getAttribute("width", new Float(defaultWidth));
        else {
          // width is missing - set to defaultWidth
          width = defaultWidth;
          hasScale = false;
        }
        // A missing height follows the viewBox ratio: width 200 with viewBox "0 0 100 50" gives
        // vbRat 2 and height 100. Without a viewBox the height copies the width.
        if (heightText != null) {
          Float tempHeight = attrs.getAttribute("height", new Float(0));

          if (tempHeight.floatValue() == 0f) {
            // height is present, but is 0
            if (vbRat > 0)
              height =
                attrs.getAttribute("height", new Float(defaultWidth / vbRat));
            else
              height = width;
          } else {
            //height is present, and > 0
            height = tempHeight;
          }
        } else {
          // height is missing
          if (vbRat > 0)
            height = width / vbRat;
          else
            height = width;
          hasScale = false;
        }

        // Keep width and height less than viewBox dimensions.
        if (width > 0 && viewBoxWidth > 0)
          width = Math.min(width, viewBoxWidth);
        if (height > 0 && viewBoxHeight > 0)
          height = Math.min(height, viewBoxHeight);

        // Calculate scale factors
        AffineTransform imageScale = null;
        // Scale maps viewBox units to image pixels. Width 100 with viewBox width 200 gives scaleX
        // 0.5, times the constructor scale when hasScale. Without a viewBox, width is divided by
        // defaultWidth.
        if (width > 0 && viewBoxWidth > 0) {
          scaleX = width / viewBoxWidth * (hasScale ? scaleX : 1);
          scaleY = height / viewBoxHeight * (hasScale ? scaleY : 1);
          imageScale = new AffineTransform();
          imageScale.setToScale(scaleX, scaleY);
        } else if (width > 0 && defaultWidth > 0) {
          scaleX = width / defaultWidth * (hasScale ? scaleX : 1);
          scaleY = defaultHeight > 0 ? height / defaultHeight * (hasScale ? scaleY : 1) : scaleX;
          imageScale = new AffineTransform();
          imageScale.setToScale(scaleX, scaleY);
        }

        // We do not want to allow zero image dimensions.
        if (width == 0)
          width = 1;
        if (height == 0)
          height = 1;

        if (!boundsOnly) {
          // The created image is opaque RGB, filled white, and given a default font and
          // antialiasing before the scale is applied.
          image =
            new BufferedImage((int)width, (int)height, BufferedImage.TYPE_INT_RGB);
          graphics = image.createGraphics();
          graphics.setColor(Color.WHITE);

          // Initialize the image to white.
          graphics.fillRect(0, 0, (int)width, (int)height);
          graphics.setFont(new Font("Times New Roman", Font.PLAIN, 16));
          graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
          if (imageScale != null)
            graphics.transform(imageScale);
        }
      } else {
        /*
              * Render into the supplied graphics, translated by the offsets and
              * scaled to fit the target area.
              */

        viewBoxWidth = -1;
        viewBoxHeight = -1;

        NumberList viewBox = attrs.getNumberList("viewBox");
        if (viewBox != null) {
          try {
            viewBoxWidth = viewBox.array[2];
            viewBoxHeight = viewBox.array[3];
          } catch (Exception x) {
            viewBoxWidth = -1;
            viewBoxHeight = -1;
          }
        }
        // The width defaults to defaultWidth, giving scale 1 when neither viewBox nor width is
        // set. tempHeight stays 0 when the height attribute is absent.
        float tempWidth =
          attrs.getAttribute("width", new Float(defaultWidth));

        float tempHeight = 0;
        if (attrs.getAttribute("height")!=null){
          tempHeight =
                  attrs.getAttribute("height", new Float(defaultWidth));

        }

        width = defaultWidth;
        height = defaultHeight;

        // Current transform.
        AffineTransform at = null;
        // The translation comes first and the scale is concatenated after it, so device = offset +
        // scale·user. With offset (10,20) and scale 2, user point (5,5) lands at (20,30).
        if (offsetX != 0 || offsetY != 0) {
          at = new AffineTransform();
          at.setToTranslation(offsetX, offsetY);
        }

        // Calculate scale factors.
        if (width > 0 && (viewBoxWidth > 0 || tempWidth > 0)) {
          AffineTransform scaleAT = new AffineTransform();
          scaleX = (viewBoxWidth > 0) ? defaultWidth / viewBoxWidth : defaultWidth / tempWidth;
          scaleY = (tempHeight == 0) ? scaleX : ((viewBoxHeight > 0)?defaultHeight / viewBoxHeight:defaultHeight/tempHeight);
          scaleAT.setToScale(scaleX, scaleY);
          if (at != null) at.concatenate(scaleAT);
          else at = scaleAT;
        }

        // Extend image to account for scale.
        if (scaleX != 1 || scaleY != 1) {
          height *= scaleY;
          width *= scaleX;
        }

        // Avoid zero dimensions.
        if (width == 0)
          width = 1;
        if (height == 0)
          height = 1;

        if (!boundsOnly) {
          graphics = targetGraphics;
          textMeasurer.measure(graphics, "Times New Roman", new Float(16f), null, null, "", boundsOnly);
          graphics.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

          // transform composes with whatever transform the caller already set on targetGraphics.
          if (at == null) at = new AffineTransform();
          graphics.transform(at);
        }
      }
    } else if (!skip && localName.equals("tspan")) {
      // A tspan outside a text element is ignored.
      if (textBuilder != null)
        textBuilder.addSpan(new TextSpan(attrs, currentStyle()));
    } else if (!skip && localName.equals("text")) {
      // The transform and clip are applied now but text is drawn only at the text end tag, which
      // pops this flag.
      flagStack.push(applyTransform(attrs));
      applyClipPath(localName, skip, attrs);

      textBuilder = new TextBlock(
        new TextSpan(attrs, currentStyle())
      );
    } else if (localName.equals("use")) {
      // Only an "xlink:href" of the form "#id" is replayed, and only outside defs, outside
      // bounds-only mode, and not from within another replay.
      String useId = attributes == null ? "" : attributes.getValue("xlink:href");
      if (useId == null)
        useId = "";
      useId = useId.trim();
      if (useId.startsWith("#") && !inUse) {
        if (!inDefs && !boundsOnly) {
          inUse = true;
          useId = useId.substring(1);
          StringBuilder symbol = (StringBuilder)symbols.get(useId);
          if (symbol != null) {
            // Style, transform, clip and an integer x/y translation are set up around the replay,
            // then undone in reverse order afterwards.
            flagStack.push(applyTransform(attrs));
            applyClipPath(localName, skip, attrs);
            Style style = buildStyle(attrs, currentStyle(), defs.paints);
            styleStack.push(style);
            Float x = attrs.getNumber("x");
            if (x == null) x = new Float(0);
            Float y = attrs.getNumber("y");
            if (y == null) y = new Float(0);

            graphics.translate(x.intValue(), y.intValue());

            // The stored markup is parsed with this same handler, so its elements run through
            // startElement and endElement with inUse set, which keeps them from being recorded
            // again. Validation and external DTD loading are turned off. Parse errors are printed
            // and drawing continues.
            try {
              StringReader reader = new StringReader(symbol.toString());
              // Get a SAX Parser Factory
              SAXParserFactory factory = SAXParserFactory.newInstance();
              // Turn off validation
              factory.setFeature("http://xml.org/sax/features/validation",
                                 false);

              factory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
                false);

              XMLReader xmlReader = factory.newSAXParser().getXMLReader();
              xmlReader.setContentHandler(this);
              xmlReader.parse(new InputSource(reader));
            } catch (Exception ex) {
              ex.printStackTrace();
            }

            graphics.translate(-x.intValue(), -y.intValue());
            styleStack.pop();
            if (((Boolean)flagStack.pop()).booleanValue()) {
              restoreTransform();
            }
          }
          inUse = false;
        }
      }
    } else if (localName.equals("symbol")) {
      // Symbol contents are recorded for later use and not drawn.
      inDefs = true;
    } else if (localName.equals("clipPath")) {
      // A clipPath without an id is stored under "undefined". It is registered before its children
      // fill it.
      String id = attrs.getString("id");
      if (id == null) id = "undefined";
      currentClipPath = new ClipPath();
      defs.clipPaths.put(id, currentClipPath);
    } else if (localName.equals("defs")) {
      inDefs = true;
    } else if (localName.equals("linearGradient")) {
      currentGradient = createGradient(true, attrs);
    } else if (localName.equals("radialGradient")) {
      currentGradient = createGradient(false, attrs);
    } else if (localName.equals("stop")) {
      // A stop without offset still adds a colour. A missing stop-color becomes black.
      if (currentGradient != null && attrs != null) {
        Float stop = attrs.getFloat("offset");
        Color color = attrs.getColor("stop-color", currentStyle());
        if (color == null) color = Color.BLACK;
        if (stop != null) currentGradient.offsets.add(stop);
        currentGradient.colors.add(color);
      }
    } else if (localName.equals("g")) {
      // The id test ignores case. The g itself is still processed normally; only its children
      // return early.
      if ("bounds".equalsIgnoreCase(elementId))
        inBoundsGroup = true;
      // The depth count lets nested groups inside a hidden group end without clearing it. A hidden
      // g sets depth 1, a nested g raises it to 2, and the group clears when the count returns to
      // 0.
      if (hiddenGroup)
        hiddenDepth++;
      if (
        ("none".equals(attrs.getString("display")) ||
        "hidden".equals(attrs.getString("visibility")))
        && !hiddenGroup) {
        hiddenGroup = true;
        hiddenDepth = 1;
      }
      // Transform, clip and style are pushed for every g, even hidden or defs ones, because the g
      // end tag always pops them.
      flagStack.push(applyTransform(attrs));
      applyClipPath(localName, skip, attrs);

      Style style = buildStyle(attrs, currentStyle(), defs.paints);
      styleStack.push(style);
    } else if (!skip && localName.equals("rect")) {
      Float x = attrs.getNumber("x");
      if (x == null)
        x = new Float(0);
      Float y = attrs.getNumber("y");
      if (y == null)
        y = new Float(0);
      // A missing width or height falls back to the viewBox size, which is -1 without a viewBox.
      Float width = attrs.getAttribute("width", new Float(viewBoxWidth));
      Float height = attrs.getAttribute("height", new Float(viewBoxHeight));
      Float rx = attrs.getNumber("rx");
      Float ry = attrs.getNumber("ry");

      flagStack.push(applyTransform(attrs));
      applyClipPath(localName, skip, attrs);

      // The fill shape is pulled inward by the stroke inset. For x 0, width 100 and stroke-width
      // 4, the inset is 2, giving fill x 2 and width 96.4. The stroke is later drawn on the
      // unshifted rectangle.
      float inset = computeStrokeInset(attrs, currentStyle());
      RectangularShape rect;
      if (rx != null && ry != null)
        rect =
          new RoundRectangle2D.Float(
            x.floatValue() + inset,
            y.floatValue() + inset,
            width.floatValue() - inset * 1.8f,
            height.floatValue() - inset * 1.8f,
            rx.floatValue() * 2f - inset * 1.8f,
            ry.floatValue() * 2f - inset * 1.8f);
      else
        rect =
          new Rectangle2D.Float(
            x.floatValue() + inset,
            y.floatValue() + inset,
            width.floatValue() - inset * 1.8f,
            height.floatValue() - inset * 1.8f);
      includeBounds(rect.getBounds2D());

      // The colour is saved so fill and stroke settings do not leak into later elements.
      Color oldColor = boundsOnly ? null : graphics.getColor();

      if (x != null
        && y != null
        && width != null
        && height != null
        && applyFill(
          attrs,
          currentStyle(),
          defs.paints,
          x.floatValue(),
          y.floatValue(),
          width.floatValue(),
          height.floatValue())) {
        if (boundsOnly)
          return;
        graphics
          .fill(rect);
        graphics.setColor(oldColor);
      }
      if (boundsOnly)
        return;

      if (rx != null && ry != null)
        rect =
          new RoundRectangle2D.Float(
            x.floatValue(),
            y.floatValue(),
            width.floatValue(),
            height.floatValue(),
            rx.floatValue() * 2f,
            ry.floatValue() * 2f);
      else
        rect =
          new Rectangle2D.Float(
            x.floatValue(),
            y.floatValue(),
            width.floatValue(),
            height.floatValue());
      BasicStroke stroke = setupStroke(attrs, currentStyle());

      if (stroke != null)
        graphics.draw(rect);

      graphics.setColor(oldColor);

      // Pops the flag pushed before the shape was built.
      if (((Boolean)flagStack.pop()).booleanValue())
        restoreTransform();

    } else if (!skip && localName.equals("line")) {
      Float x1 = attrs.getNumber("x1");
      Float x2 = attrs.getNumber("x2");
      Float y1 = attrs.getNumber("y1");
      Float y2 = attrs.getNumber("y2");
      // Lines have no fill. Only the paint is restored afterwards.
      Paint oldPaint = graphics == null ? null : graphics.getPaint();
      if (x1 != null && x2 != null && y1 != null && y2 != null) {
        Line2D line =
          new Line2D.Float(
            x1.floatValue(),
            y1.floatValue(),
            x2.floatValue(),
            y2.floatValue());
        // Bounds are recorded before the transform is applied, in the line's own coordinates.
        includeBounds(line.getBounds2D());
        if (boundsOnly)
          return;

        // The transform and clip are applied only when a stroke was set up, so the push and pop
        // stay inside this block.
        if (setupStroke(attrs, currentStyle()) != null) {
          flagStack.push(applyTransform(attrs));
          applyClipPath(localName, skip, attrs);
          graphics.draw(line);

          if (((Boolean)flagStack.pop()).booleanValue())
            restoreTransform();
        }
      }
      if (boundsOnly)
        return;
      graphics.setPaint(oldPaint);
    } else if (!skip && localName.equals("circle")) {
      Float x = attrs.getNumber("cx");
      Float y = attrs.getNumber("cy");
      Float r = attrs.getNumber("r");

      // No defaults: cx, cy and r are all required. For cx 50, cy 50, r 10 the box is (40,40) with
      // size 20.
      if (x != null && y != null && r != null) {
        flagStack.push(applyTransform(attrs));
        applyClipPath(localName, skip, attrs);
        Ellipse2D.Float shape =
          new Ellipse2D.Float(
            x.floatValue() - r.floatValue(),
            y.floatValue() - r.floatValue(),
            r.floatValue() * 2f,
            r.floatValue() * 2f);
        includeBounds(shape.getBounds2D());
        Color oldColor = boundsOnly ? null : graphics.getColor();
        if (applyFill(
          attrs,
          currentStyle(),
          defs.paints,
          x.floatValue() - r.floatValue(),
          y.floatValue() - r.floatValue(),
          r.floatValue() * 2f,
          r.floatValue() * 2f)) {
          if (boundsOnly)
            return;
          graphics.fill(shape);
          graphics.setColor(oldColor);
        }
        if (boundsOnly)
          return;
        BasicStroke stroke = setupStroke(attrs, currentStyle());
        if (stroke != null)
          graphics.draw(shape);
        graphics.setColor(oldColor);
        if (((Boolean)flagStack.pop()).booleanValue())
          restoreTransform();
      }
    } else if (!skip && localName.equals("ellipse")) {
      Float x = attrs.getNumber("cx");
      Float y = attrs.getNumber("cy");
      Float rx = attrs.getNumber("rx");
      Float ry = attrs.getNumber("ry");

      // shapeBounds is set here and then overwritten with the same box by includeBounds.
      if (x != null && y != null && rx != null && ry != null) {
        flagStack.push(applyTransform(attrs));
        applyClipPath(localName, skip, attrs);
        shapeBounds.set(
          x - rx,
          y - ry,
          x + rx,
          y + ry);
        Ellipse2D.Float shape =
          new Ellipse2D.Float(
            shapeBounds.minX,
            shapeBounds.minY,
            shapeBounds.maxX - shapeBounds.minX,
            shapeBounds.maxY - shapeBounds.minY);
        includeBounds(shape.getBounds2D());

        Color oldColor = boundsOnly ? null : graphics.getColor();
        if (applyFill(
          attrs,
          currentStyle(),
          defs.paints,
          x.floatValue() - rx.floatValue(),
          y.floatValue() - ry.floatValue(),
          rx.floatValue() * 2f,
          ry.floatValue() * 2f)) {
          if (boundsOnly)
            return;
          graphics.fill(shape);
          graphics.setColor(oldColor);
        }
        if (boundsOnly)
          return;
        BasicStroke stroke = setupStroke(attrs, currentStyle());
        if (stroke != null)
          graphics.draw(shape);
        graphics.setColor(oldColor);
        if (((Boolean)flagStack.pop()).booleanValue())
          restoreTransform();
      }
    } else if (!skip
      && (localName.equals("polygon") || localName.equals("polyline"))) {
      NumberList points = attrs.getNumberList("points");

      if (points != null) {
        // points holds x,y pairs. At least two numbers are needed to start the path.
        float[] array = points.array;
        if (array.length > 1) {
          String fillRule = attrs.getString("fill-rule");
          int rule = GeneralPath.WIND_NON_ZERO;
          if ("evenodd".equalsIgnoreCase(fillRule))
            rule = GeneralPath.WIND_EVEN_ODD;
          GeneralPath path = new GeneralPath(rule);
          flagStack.push(applyTransform(attrs));
          applyClipPath(localName, skip, attrs);
          path.moveTo(array[0], array[1]);
          for (int i = 2; i < array.length; i += 2)
            path.lineTo(array[i], array[i + 1]);
          // polygon is closed explicitly. A polyline stays open, but Graphics2D.fill still fills
          // it as if closed.
          if (localName.equals("polygon"))
            path.closePath();
          includeBounds(path.getBounds2D());
          Color oldColor = boundsOnly ? null : graphics.getColor();
          if (applyFill(
            attrs,
            currentStyle(),
            defs.paints,
            path.getBounds().x,
            path.getBounds().y,
            path.getBounds().width,
            path.getBounds().height)) {
            if (boundsOnly)
              return;
            graphics.fill(path);
            graphics.setColor(oldColor);
          }
          if (boundsOnly)
            return;

          BasicStroke stroke = setupStroke(attrs, currentStyle());
          if (stroke != null)
            graphics.draw(path);
          graphics.setColor(oldColor);
          if (((Boolean)flagStack.pop()).booleanValue())
            restoreTransform();
        }
      }
    } else if (!skip && localName.equals("path")) {
      // The d attribute is parsed into a path whose bounds are recorded before any transform.
      GeneralPath path =
        PathParser.parse(attrs.getAttribute("d"));
      includeBounds(path.getBounds2D());
      flagStack.push(applyTransform(attrs));
      applyClipPath(localName, skip, attrs);
      Color oldColor = boundsOnly ? null : graphics.getColor();
      if (applyFill(
        attrs,
        currentStyle(),
        defs.paints,
        path.getBounds().x,
        path.getBounds().y,
        path.getBounds().width,
        path.getBounds().height)) {
        if (boundsOnly)
          return;
        graphics.fill(path);
        graphics.setColor(oldColor);
      }
      if (boundsOnly)
        return;

      BasicStroke stroke = setupStroke(attrs, currentStyle());
      if (stroke != null)
        graphics.draw(path);
      graphics.setColor(oldColor);
      if (((Boolean)flagStack.pop()).booleanValue())
        restoreTransform();

    } else if (
      localName.equals("title")
        || localName.equals("desc")
        || localName.equals("metadata")) {
      // Contents of title, desc and metadata are skipped. The first matching end tag clears the
      // flag.
      inMetadata = true;
    } else if (localName.equals("style")) {
      inStyle = true;
    } else if (!skip && localName.equals("pattern")) {
      // Pattern contents are skipped until the pattern end tag.
      inPattern = true;
    } else if (!skip && localName != null && localName.length() > 0) {
    }
  }

  /**
   * Applies a "url(#id)" clip-path after the element's transform, so the clip lives in the
   * element's space. For "url(#c1)" the id is "c1". It records the element's name and depth so the
   * matching end tag restores the earlier clip.
   */
  private void applyClipPath(String localName,
                             boolean skip,
                             AttributeMap attrs) {
    if (!skip && !boundsOnly) {
      String clipPathUrl = attrs.getString("clip-path");
      if (clipPathUrl != null && clipPathUrl.startsWith("url(#")) {
        String id = clipPathUrl.substring(
          "url(#".length(),
          clipPathUrl.length() - 1);
        activeClip = (ClipPath)defs.clipPaths.get(id);
        if (activeClip != null) {
          activeClip.setTargetElement(localName);
          // The transform is saved with the clip because getClip reports the clip in the current
          // user space.
          savedClipStack.push(new Object[] { graphics.getTransform(), graphics.getClip() });
          applyClip(activeClip);
          clipStack.push(activeClip);
          clipDepthStack.push(new Integer(elementDepth));
        }
      }
    }
  }

  private Style currentStyle() {
    // Returns null before any svg, g or use has pushed a style. Callers then treat the parent as
    // absent.
    return styleStack.size() > 0 ? (Style)styleStack.peek() : null;
  }

  /**
   * Sets the saved transform back temporarily so the saved clip is reinstated in the space it was
   * captured in, then puts the current transform back.
   */
  private void restoreClip(Object[] saved) {
    AffineTransform current = graphics.getTransform();
    graphics.setTransform((AffineTransform) saved[0]);
    graphics.setClip((Shape) saved[1]);
    graphics.setTransform(current);
  }

  /**
   * Ignored in bounds-only mode, where text bounds come from run lengths only. Inside defs, text
   * is appended raw to the recorded markup.
   */
  public void characters(char[] ch, int start, int length) {
    if (boundsOnly)
      return;

    String s = new String(ch, start, length);
    if (inDefs && !inUse)
      symbolBuffer.append(s);
    if (textBuilder != null) {
      textBuilder.addText(s);
    }
    if (inStyle)
      styleText = styleText + s;
  }

  public void endElement(String uri,
                         String localName,
                         String qName) throws SAXException {
    if (localName == null || localName.length() == 0)
      localName = qName;

    // Paired with enterElement. elementDepth is decremented before the clip check, which therefore
    // compares against elementDepth + 1.
    cssContext.leaveElement();
    elementDepth--;

    boolean skip = hiddenGroup | inPattern | inMetadata | inDefs;

    /*
    * Record closing tags of definitions so that <use> can replay them.
    */
    if (!inUse) {
      // A symbol's recording is closed with "</g>" to match the "<g>" written at its start. Inside
      // defs, other end tags are recorded, except the defs tag itself.
      if (localName.equals("symbol")) {
        symbolBuffer.append("</g>");
      } else if (inDefs && !localName.equals("defs")) {
        appendTag(symbolBuffer, false, localName, null);
      }
    }

    if (localName.equals("svg")) {
      svgDepth--;
      // Pops the style pushed by every svg. Only a graphics this handler created is disposed.
      styleStack.pop();
      if (!boundsOnly && svgDepth == 0 && targetGraphics == null)
        graphics.dispose();
    } else if (localName.equals("defs") || localName.equals("symbol")) {
      if (!inUse) {
        // Leaving defs or symbol starts a fresh buffer, so later recordings do not append to the
        // last symbol.
        inDefs = false;
        symbolBuffer = new StringBuilder();
      }
    } else if (!skip && localName.equals("tspan")) {
      if (textBuilder != null)
        textBuilder.endSpan();
    } else if (localName.equals("clipPath")) {
      currentClipPath = null;
    } else if (!skip && localName.equals("text")) {
      if (textBuilder != null) {
        // Each property resolves from the run's span, then the text element's span, then the
        // inherited style. An empty Style is used when nothing is on the stack.
        Style style =
          styleStack.size() > 0 ? (Style)styleStack.peek() : new Style();
        float x = 0;
        float y = 0;
        // accumulated dy offset
        float pilot = 0;
        for (TextRun run : (ArrayList<TextRun>)textBuilder.runs) {
          if (!boundsOnly) {
            Color color =
              run.span.fill == null
                ? textBuilder.span.fill == null ? style.fill : textBuilder.span.fill
                : run.span.fill;
            if (color != null) {
              graphics.setColor(color);
            } else {
              graphics.setColor(Color.BLACK);
            }
          }
          // x and y carry over from run to run. A span with its own x or y resets them.
          if (run.span.x != null)
            x = run.span.x.floatValue();
          if (run.span.y != null)
            y = run.span.y.floatValue();

          String anchor =
            run.span.textAnchor == null
              ? textBuilder.span.textAnchor == null ? style.textAnchor : textBuilder.span.textAnchor
              : run.span.textAnchor;
          String fontStyle =
            run.span.fontStyle == null
              ? textBuilder.span.fontStyle == null ? style.fontStyle : textBuilder.span.fontStyle
              : run.span.fontStyle;

          String fontWeight =
            run.span.fontWeight == null
              ? textBuilder.span.fontWeight == null ? style.fontWeight : textBuilder.span.fontWeight
              : run.span.fontWeight;
          String fontFamily =
            run.span.fontFamily == null
              ? textBuilder.span.fontFamily == null ? style.fontFamily : textBuilder.span.fontFamily
              : run.span.fontFamily;
          Float fontSize =
            run.span.fontSize == null
              ? textBuilder.span.fontSize == null ? style.fontSize : textBuilder.span.fontSize
              : run.span.fontSize;

          // Bounds-only mode estimates 10 units per trimmed character. "Hello" at x 0 is recorded
          // 50 wide and moves the next run to x 50.
          if (boundsOnly) {
            int len = run.text == null ? 0 : run.text.trim().length();
            includeBounds(new Rectangle2D.Float(x,y,
                                                len*10,y));
            x = x + ((float)len) * 10f;
            continue;
          }

          FontMetrics metrics =
            textMeasurer.measure(graphics, fontFamily, fontSize, fontStyle, fontWeight, run.text, boundsOnly);

          if (run.text == null) continue;
          String text = run.text.trim();
          int len = metrics.stringWidth(text);
          float dx = run.span.dx == null ? 0 : run.span.dx.floatValue();
          int offset = 0;

          // middle shifts left by half the measured width and halves dx, while end shifts by the
          // full width and drops dx. With width 60, x 100, middle and dx 4, drawing starts at 100
          // + 2 − 30 = 72, and x then advances to 160.
          if ("middle".equalsIgnoreCase(anchor)) {
            offset = len / 2;
            dx /= 2;
          } else if ("end".equalsIgnoreCase(anchor)) {
            offset = len;
            dx = 0f;
          }
          float rl = x + dx - offset;

          // pilot accumulates every dy seen so far in this text element. Two runs with dy 10 draw
          // the second at y + 20.
          if (run.span.dy != null)
            pilot += run.span.dy.floatValue();

          graphics.drawString(text, rl, pilot + y);
          x += len;
        }
      }
      // Pops the flag pushed at the text start tag.
      if (((Boolean)flagStack.pop()).booleanValue()) {
        restoreTransform();
      }
    } else if (localName.equals("linearGradient")) {
      if (boundsOnly)
        return;

      // Only gradients with an id are registered. An href is resolved only against gradients
      // defined earlier in the document.
      if (currentGradient.id != null) {
        if (currentGradient.href != null) {
          Gradient parentGradient =
            (Gradient)defs.gradients.get(currentGradient.href);
          if (parentGradient != null) {
            currentGradient = parentGradient.resolve(currentGradient);
          }
        }
        defs.paints.put(currentGradient.id, currentGradient);
        defs.gradients.put(currentGradient.id, currentGradient);
      }
    } else if (localName.equals("radialGradient")) {
      if (boundsOnly)
        return;

      if (currentGradient.id != null) {
        if (currentGradient.href != null) {
          Gradient parentGradient =
            (Gradient)defs.gradients.get(currentGradient.href);
          if (parentGradient != null) {
            currentGradient = parentGradient.resolve(currentGradient);
          }
        }
        defs.paints.put(currentGradient.id, currentGradient);
        defs.gradients.put(currentGradient.id, currentGradient);
      }
    } else if (
      localName.equals("title")
        || localName.equals("desc")
        || localName.equals("metadata")) {

      inMetadata = false;

    } else if (localName.equals("style")) {
      inStyle = false;
      try {
        // Parses all style text collected so far. Elements that started before this point keep the
        // styles they already resolved.
        StyleSheet styleSheet = cssParser.parseStyleSheet(new StringReader(styleText));
        if (styleSheet != null)
          stylesheets.add(styleSheet);
        cssContext.addStyleSheet(styleSheet, null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

    } else if (localName.equals("pattern")) {
      inPattern = false;

    } else if (localName.equals("g")) {
      // Closing any g ends the bounds group, including a nested g inside it.
      if (inBoundsGroup)
        inBoundsGroup = false;
      if (hiddenGroup) {
        hiddenDepth--;
        if (hiddenDepth == 0)
          hiddenGroup = false;
      }

      // A TransformConstants graphics is told that the group has ended before the style and
      // transform are popped.
      if (graphics instanceof TransformConstants)
        ((TransformConstants)graphics).endGroup();

      styleStack.pop();
      if (((Boolean)flagStack.pop()).booleanValue()) {
        restoreTransform();
      }

    }

    // Restores at most one clip per end tag. The clip's target name must match, and its recorded
    // depth must equal this element's depth. For example, a rect started at depth 3 ends with
    // elementDepth 2, and 2 + 1 = 3 matches.
    if (!boundsOnly && graphics != null && !clipStack.isEmpty()) {
      ClipPath clipPath = (ClipPath)clipStack.peek();
      if (clipPath != null) {
        if (localName.equals(clipPath.getTargetElement())
          && ((Integer)clipDepthStack.peek()).intValue() == elementDepth + 1) {
          restoreClip((Object[]) savedClipStack.pop());
          clipStack.pop();
          clipDepthStack.pop();
        }
      }
      activeClip = clipPath;
    }
  }

  /**
   * Writes "<name a=\"v\">" or "</name>" followed by a newline, using each attribute's local name
   * and raw value.
   */
  private void appendTag(StringBuilder tmp,
                         boolean open,
                         String tagName,
                         Attributes attributes) {
    tmp.append("<");
    tmp.append(open ? "" : "/");
    tmp.append(tagName);

    if (attributes != null)
      for (int i = 0; i < attributes.getLength(); i++) {
        tmp.append(" ");
        tmp.append(attributes.getLocalName(i));
        tmp.append("=\"");
        tmp.append(attributes.getValue(i));
        tmp.append("\"");
      }
    tmp.append(">\n");
  }

  private static String svgNamespace() {
    return "http://www.w3.org/2000/svg";
  }

  /**
   * Resolves a style for one element in isolation. It enters and immediately leaves the CSS
   * context, so nesting stays balanced, and matches against the stylesheets and ancestor chain
   * seen so far.
   */
  public ComputedStyle computeStyle(String localName,
                                    CssDeclarations declarations,
                                    AttributeSource attrs) {
    cssContext.enterElement(svgNamespace(), localName, attrs, 0);
    cssContext.applyDeclarations(declarations);
    ComputedStyle cs = cssContext.resolve();
    cssContext.leaveElement();
    return cs;
  }

  public boolean getSkipTransformReset() {
    return skipTransformReset;
  }

  /**
   * Affects only restoreTransform calls made after it is set.
   */
  public void setSkipTransformReset(boolean skipTransformReset) {
    this.skipTransformReset = skipTransformReset;
  }

  /**
   * paints and gradients receive the same gradient entries at each gradient end tag.
   */
  public static class SvgDefs {
    public HashMap clipPaths = new HashMap();
    public HashMap paints = new HashMap();
    public HashMap gradients = new HashMap();
  }

  /**
   * An inner class so parseShape can read the outer viewBox size as the default rect size. Only
   * the fields matching shapeType are read by applyClip.
   */
  public class ClipPath {
    public String shapeType;
    public GeneralPath path;
    public Float rectX;
    public Float rectY;
    public Float rectWidth;
    public Float rectHeight;
    public Float cornerRx;
    public Float cornerRy;
    public Float centerX;
    public Float centerY;
    public Float radius;
    public Float ellipseRx;
    public Float ellipseRy;
    private String targetElement;

    public String toString() {
      return "clipped " + shapeType;
    }

    /**
     * Overwrites shapeType and that shape's fields. A polygon is always closed, and its clip-rule
     * chooses even-odd or non-zero winding.
     */
    public void parseShape(String localName, AttributeMap attrs) {
      String shape = localName;
      shapeType = shape;
      if (shape.equals("rect")) {
        rectX = attrs.getNumber("x");
        if (rectX == null)
          rectX = new Float(0);
        rectY = attrs.getNumber("y");
        if (rectY == null)
          rectY = new Float(0);
        rectWidth = attrs.getAttribute("width", new Float(viewBoxWidth));
        rectHeight = attrs.getAttribute("height", new Float(viewBoxHeight));
        cornerRx = attrs.getNumber("rx");
        cornerRy = attrs.getNumber("ry");

      } else if (shape.equals("circle")) {
        centerX = attrs.getNumber("cx");
        centerY = attrs.getNumber("cy");
        radius = attrs.getNumber("r");

      } else if (shape.equals("ellipse")) {
        centerX = attrs.getNumber("cx");
        centerY = attrs.getNumber("cy");
        ellipseRx = attrs.getNumber("rx");
        ellipseRy = attrs.getNumber("ry");

      } else if (shape.equals("polygon")) {
        NumberList points = attrs.getNumberList("points");
        if (points != null) {
          float[] array = points.array;
          if (array.length > 1) {
            String clipRule = attrs.getString("clip-rule");
            int rule = GeneralPath.WIND_NON_ZERO;
            if ("evenodd".equalsIgnoreCase(clipRule))
              rule = GeneralPath.WIND_EVEN_ODD;
            path = new GeneralPath(rule);
            path.moveTo(array[0], array[1]);
            for (int i = 2; i < array.length; i += 2) {
              float x = array[i];
              float y = array[i + 1];
              path.lineTo(x, y);
            }
            path.closePath();
          }
        }

      } else if (shape.equals("path")) {
        path = PathParser.parse(attrs.getAttribute("d"));
      }
    }

    /**
     * Records the element name whose end tag will restore the previous clip. The same ClipPath
     * object is shared by every element that references it.
     */
    public void setTargetElement(String targetElement) {
      this.targetElement = targetElement;
    }

    public String getTargetElement() {
      return targetElement;
    }
  }
}
