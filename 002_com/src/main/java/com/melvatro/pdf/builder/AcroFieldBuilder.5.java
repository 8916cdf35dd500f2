package com.melvatro.pdf.builder;

import com.melvatro.fonts.CachedFont;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.PdfGraphics;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.TrueTypeMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds widget appearance streams and link annotations, and writes path operators into the
 * current page's content through pageBuilder.
 */
public class AcroFieldBuilder extends PdfDocument {
  private PageRenderer renderTarget;
  /**
   * Absolute-size outlines are shifted by half of this so the stroke centred on the path lands
   * where the caller placed it.
   */
  private float lineWidth = 1;
  private HashMap<String, FontDictionary> fontCache2;
  /**
   * Stays null until the first link annotation is added.
   */
  private ArrayList<PdfDictionary2> annotationParents;

  /**
   * Returns a Form XObject whose BBox is 0 0 width height, already registered with objects.
   * Returns null for a type no branch handles. The font must already have an entry in fontCache2
   * under its object name, because the lookup result is dereferenced straight away.
   */
  public ContentStream createAppearanceForm(double width, double height, int type, int style, boolean pressed, String value, List<PageRenderer.TextToken> lines, CachedFont font) {
    ContentStream contentStream = new ContentStream(objects);
    contentStream.put("Subtype", new PdfName("Form"));
    PdfArray bbox = new PdfArray(objects);
    bbox.addItem(new PdfNumber(0));
    bbox.addItem(new PdfNumber(0));
    bbox.addItem(new PdfReal(width));
    bbox.addItem(new PdfReal(height));
    contentStream.put("BBox", bbox);
    PdfArray matrix = new PdfArray(objects);
    matrix.addItem(new PdfNumber(1));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(1));
    matrix.addItem(new PdfNumber(10));
    matrix.addItem(new PdfNumber(10));
    PdfDictionary2 resourcesDictionary = new PdfDictionary2(objects);
    PdfDictionary2 fontsDictionary = new PdfDictionary2(objects);
    FontDictionary fontDictionary = fontCache2.get(font.getObjectName());
    fontsDictionary.put(font.getObjectName(), new PdfReference(fontDictionary.objectNumber, objects));
    resourcesDictionary.put("Font", fontsDictionary);
    contentStream.putEntry("Resources", resourcesDictionary);
    if (type == 10) {
      String content = "";
      switch (style) {
        case 1:
          // A lone "%" is a PDF comment, so the stream is not empty but draws nothing.
          content = "%";
          break;
        case 2:
          // A unit circle made of four Bezier quarter arcs (.5523 is the control-point factor) is
          // scaled by width*2/9 and centred on the box. For example, 18 x 18 gives a filled dot of
          // radius 4 centred at (9, 9).
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + "q\n"
              + "0.05 w\n"
              + width*2/9 + " 0 0 "+width*2/9+" " + width/2 + " " + height/2 + " cm\n"
              + "0 1 m\n"
              + ".5523 1  1 .5523  1 0 c\n"
              + "1 -.5523  .5523 -1  0 -1 c\n"
              + "-.5523 -1  -1 -.5523  -1 0 c\n"
              + "-1 .5523  -.5523 1  0 1 c\n"
              + "f\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 4) {
      String content = "";
      switch (style) {
        case 1:
          content = "%";
          break;
        case 2:
          // The three points of the check stroke scale with height only. For example, height 12
          // gives (3, 6), (4, 2.4), (9, 9.6).
          double[] x = new double[]{height/4, height*4 / 12d, height*3 / 4d};
          double[] y = new double[]{height/2, height/5, height*4 / 5d};
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + x[0] + " " + y[0] + " m\n"
              + x[1] + " " + y[1] + " l\n"
              + x[2] + " " + y[2] + " l\n"
              + "S\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 1 || type == 12) {
      String content = "";
      switch (style) {
        case 1:
          // Style 1 fills the whole box. Style 2 draws a lighter rectangle inset by 1.5 and then a
          // darker one inset by 0.5. With the default 1-unit line width, the outer stroke covers 0
          // to 1, so it stays inside the BBox. For example, 100 x 20 gives rectangles 1.5 1.5 97
          // 17 and 0.5 0.5 99 19.
          content = "0.496 0.613 0.723 RG\n" //set stroke color
              + "0.496 0.613 0.723 rg\n" //set fill color
              + "0 0 " + width + " " + height + " re\n"
              + "f\n";
          break;
        case 2:
          content = "0.696 0.813 0.923 RG\n" //set stroke color
              + "0.696 0.813 0.923 rg\n" //set fill color
              + "1.5 1.5 " + (width - 3) + " " + (height - 3) + " re\ns\n"
              + "0.496 0.613 0.723 RG\n" //set stroke color
              + "0.496 0.613 0.723 rg\n" //set fill color
              + "0.5 0.5 " + (width - 1) + " " + (height - 1) + " re\ns\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 10) {
      String content = "";
      switch (style) {
        case 1:
          content = "%";
          break;
        case 2:
          content = "0 0 0 RG\n" //set stroke color to black
              + "0 0 0 rg\n" //set fill color to black
              + "q\n"
              + "0.05 w\n"
              + width*2/9 + " 0 0 "+width*2/9+" " + width/2 + " " + height/2 + " cm\n"
              + "0 1 m\n"
              + ".5523 1  1 .5523  1 0 c\n"
              + "1 -.5523  .5523 -1  0 -1 c\n"
              + "-.5523 -1  -1 -.5523  -1 0 c\n"
              + "-1 .5523  -.5523 1  0 1 c\n"
              + "f\n"
              + "Q\n";
          break;
        default:
          break;
      }
      contentStream.appendContent(content);
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 8 || type == 9) {
      String content = "";
      switch (style) {
        case 3:
          // The size is fixed at 12 here, whatever the size of the given font.
          float fontSize = 12f;
          StringBuilder valueBuilder = new StringBuilder("/Tx BMC\n" //begin marked content
              + "q\n" //push graphics state
              + "0.600006 0.756866 0.854904 rg\n" //set fill color light blue
              + "1 " + (height - fontSize - 4) + " " + (width - 2) + " " + (height - 10) + " re\nf\n"
              + "0 g\n"); //set fill color black
          // Each line gets its own BT, which resets the text matrix, so Td places the line at an
          // absolute position. For example, height 40 puts baselines at 25, 13 and 1, and any
          // further line falls below the box.
          double yPos = height - 3 - fontSize;
          for (int i = 0; i < lines.size(); i++) {
            valueBuilder.append("BT\n"
                + "/" + font.getObjectName() + " " + fontSize + " Tf\n"
                + "0 g\n"
                + "2 " + yPos + " Td\n"
                + new PdfString(lines.get(i).getValue()).toString() + " Tj\n"
                + "ET\n");
            yPos -= fontSize;
          }
          valueBuilder.append("Q\n" //pop graphics state
              + "EMC\n"); //end marked content
          content = valueBuilder.toString();
          break;
        default:
          content = "%";
      }
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 5) {
      String content = "";
      switch (style) {
        case 3:
          // Single-line text at a fixed size of 12, with the baseline 2 units in from the lower
          // left corner.
          String s = "/Tx BMC\n" //begin marked content
              + "BT\n"
              + "/" + font.getObjectName() + " 12.0 Tf 0 g\n"
              + "2 2 Td\n"
              + new PdfString(value).toString() + " Tj\n"
              + "ET\n"
              + "EMC\n";
          content = s;
          break;
        default:
          content = "%";
      }
      objects.addObject(contentStream);
      return contentStream;
    } else if (type == 0 || type == 7) {
      String content = "";
      switch (style) {
        case 3:
          // The size follows the font, scaled to the page. For example, font.size 10 with
          // pageBuilder.scale 0.75 gives 7.5 Tf.
          String s = "BT\n"
              + "/" + font.getObjectName() + " " + font.size * pageBuilder.scale + " Tf 0 g\n"
              + "2 2 Td\n"
              + new PdfString(value).toString() + " Tj\n"
              + "ET\n";
          content = s;
          break;
        default:
          content = "%";
      }
      objects.addObject(contentStream);
      return contentStream;
    }
    return null;
  }

  private PdfDictionary2 createProcSet() {
    PdfDictionary2 procSet = new PdfDictionary2(objects);
    PdfArray objectsSubset = new PdfArray(objects);
    procSet.putEntry("ProcSet", objectsSubset);
    objectsSubset.addItem(new PdfName("PDF"));
    objectsSubset.addItem(new PdfName("Text"));
    objectsSubset.addItem(new PdfName("ImageB"));
    objectsSubset.addItem(new PdfName("ImageC"));
    objectsSubset.addItem(new PdfName("ImageI"));
    return procSet;
  }

  /**
   * Adds a Link annotation to the current page. Nothing is added when href or alt is null.
   */
  public void addLinkAnnotation(Bounds bounds, String href, URL baseURL,
                                String alt, AffineTransform transform, boolean newWin) throws IOException {
    if ((href == null) || (alt == null)) {
      return;
    }
    // An href of the form "page#frag" becomes the local "#frag" when the base URL ends with
    // "page", compared ignoring case. For example, a base ending in "doc.html" with href
    // "doc.html#sec2" gives "#sec2". A leading '#' (index 0) is left as it is.
    if (href.indexOf('#') > 0 && baseURL != null) {
      final String[] parts = href.split("#", 2);
      if (baseURL.toString().toLowerCase().endsWith(parts[0].toLowerCase())) {
        href = '#' + parts[1];
      }
    }
    PdfDictionary2 annotation = new PdfDictionary2(objects);
    objects.addObject(annotation);
    annotation.put("Subtype", new PdfName("Link"));
    // Flag 4 makes the link print. Only non-printing links get a colour array.
    if (config.printAnnotations()) {
      annotation.put("F", new PdfNumber(4)); // Print flag
    } else {
      PdfArray aarrayColor = new PdfArray(objects);
      aarrayColor.addItem(new PdfNumber(0));
      aarrayColor.addItem(new PdfNumber(0));
      aarrayColor.addItem(new PdfNumber(1));
      annotation.put("C", aarrayColor);
    }
    // A zero border width keeps the link rectangle invisible.
    PdfArray aarrayBorder = new PdfArray(objects);
    aarrayBorder.addItem(new PdfNumber(0));
    aarrayBorder.addItem(new PdfNumber(0));
    aarrayBorder.addItem(new PdfNumber(0));
    annotation.put("Border", aarrayBorder);
    PdfReference destinationReference = null;
    // createDestinationRef runs only for ids the render target accepts. A null result falls
    // through to a URI action.
    if (renderTarget.acceptsId(href) &&
        (destinationReference = createDestinationRef(href)) != null) {
      PdfDictionary2 destinationDictionary = new PdfDictionary2(objects);
      destinationDictionary.put("D", destinationReference);
      destinationDictionary.put("S", new PdfName("GoTo"));
      annotation.put("A", destinationDictionary);
    } else {
      String uri = href;
      if (null != baseURL) {
        String baseUrlString = baseURL.toString().toLowerCase();
        // Relative hrefs are resolved only against http or https bases. A malformed result keeps
        // the href as written.
        if (baseUrlString.startsWith("http:") || baseUrlString.startsWith("https:")) {
          try {
            uri = new URL(baseURL, href).toString();
          } catch (MalformedURLException e) {
            uri = href;
          }
        }
      }
      // getBytes encodes with the platform default charset.
      byte[] array = uri.getBytes();

      PdfDictionary2 actionDictionary = new PdfDictionary2(objects);
      actionDictionary.put("S", new PdfName("URI"));
      if (array != null) {
        actionDictionary.put("URI", new PdfString(array, false));
      } else {
        actionDictionary.put("URI", new PdfString(uri));
      }
      annotation.put("A", actionDictionary);
    }
    double leftX = bounds.x;
    double topY = bounds.y;
    double rightX = bounds.x + bounds.width;
    double bottomY = bounds.y + bounds.height;
    // Without a transform, Rect comes straight from the bounds mapped to PDF coordinates.
    if (transform.equals(PdfGraphics.IDENTITY)) {
      PdfArray rect = new PdfArray(objects);
      rect.addItem(new PdfReal((float) pageBuilder.toPdfX(bounds.x)));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfY(bounds.y)));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfX((bounds.x + bounds.width))));
      rect.addItem(new PdfReal((float) pageBuilder.toPdfY(bounds.y + bounds.height)));
      annotation.put("Rect", rect);
    } else {
      // The corners are transformed as int Points, so fractions are dropped both before and after
      // conversion to PDF coordinates.
      final Point leftTopResult = new Point();
      final Point rightTopResult = new Point();
      final Point rightBottomResult = new Point();
      final Point leftBottomResult = new Point();

      transform.transform(new Point((int) leftX, (int) topY), leftTopResult);
      transform.transform(new Point((int) rightX, (int) topY), rightTopResult);
      transform.transform(new Point((int) rightX, (int) bottomY), rightBottomResult);
      transform.transform(new Point((int) leftX, (int) bottomY), leftBottomResult);


      leftTopResult.x = (int)pageBuilder.toPdfX(leftTopResult.x);
      leftTopResult.y = (int)pageBuilder.toPdfY(leftTopResult.y);
      rightTopResult.x = (int)pageBuilder.toPdfX(rightTopResult.x);
      rightTopResult.y = (int)pageBuilder.toPdfY(rightTopResult.y);
      rightBottomResult.x = (int)pageBuilder.toPdfX(rightBottomResult.x);
      rightBottomResult.y = (int)pageBuilder.toPdfY(rightBottomResult.y);
      leftBottomResult.x = (int)pageBuilder.toPdfX(leftBottomResult.x);
      leftBottomResult.y = (int)pageBuilder.toPdfY(leftBottomResult.y);

      // Negative corner coordinates are clamped to 0 in QuadPoints, but not in Rect.
      PdfArray quadPoints = new PdfArray(objects);
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftTopResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftTopResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightTopResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightTopResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightBottomResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  rightBottomResult.y)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftBottomResult.x)));
      quadPoints.addItem(new PdfNumber(Math.max(0,  leftBottomResult.y)));
      annotation.put("QuadPoints", quadPoints);

      GeneralPath path = new GeneralPath();
      path.moveTo(leftTopResult.x, leftTopResult.y);
      path.lineTo(rightTopResult.x, rightTopResult.y);
      path.lineTo(rightBottomResult.x, rightBottomResult.y);
      path.lineTo(leftBottomResult.x, leftBottomResult.y);
      path.lineTo(leftTopResult.x, leftTopResult.y);
      path.closePath();

      // Rect is the axis-aligned box around the four transformed corners, so it always encloses
      // the quadrilateral.
      Rectangle rect = path.getBounds();

      new PdfArray(objects);
      PdfArray rect2 = new PdfArray(objects);
      rect2.addItem(new PdfReal(rect.x));
      rect2.addItem(new PdfReal(rect.y));
      rect2.addItem(new PdfReal(rect.x + rect.width));
      rect2.addItem(new PdfReal(rect.y + rect.height));
      annotation.put("Rect", rect2);
    }
    // pageCounter is advanced on each link, so each annotation gets its own StructParent key.
    annotation.putEntry("StructParent", new PdfNumber(pageCounter++));

    if (annotationParents == null) {
      annotationParents = new ArrayList<>();
    }
    annotationParents.add(annotation);

    pageBuilder.getAnnotations().addItem(new PdfReference(annotation.objectNumber, objects));
  }

  /**
   * Builds the ellipse from four Bezier quarter arcs. "b*" closes, fills with the even-odd rule
   * and strokes. "s" only closes and strokes.
   */
  public void drawEllipse(float x, float y, float w, float h, boolean fill, boolean isAbsoluteSize) {
    // An 8 x 8 ellipse is drawn as 4 x 4 around the same centre. For example, x=10, y=10 becomes
    // x=12, y=12, and the centre stays at (14, 14).
    if (w == 8 && h == 8) {
      w = 4;
      h = 4;
      x += 2;
      y += 2;
    }
    if (isAbsoluteSize && !fill) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    float qw = w / 2;
    float qh = h / 2;
    float xc = x + qw;
    float yc = y + qh;
    // This factor times the radius places the control points so that each cubic arc follows a
    // quarter circle closely.
    final float gamma = 0.5522422f;
    float kw = gamma * qw;
    float kh = gamma * qh;

    StringBuilder sb = new StringBuilder();

    sb
        .append(formatNumber(xc)).append(' ').append(formatNumber(yc - qh))
        .append(" m").append('\n')
        .append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc - qh))
        .append(' ').append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc))
        .append(" c").append('\n')
        .append(formatNumber(xc + qw)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc + qh))
        .append(' ').append(formatNumber(xc)).append(' ').append(formatNumber(yc + qh))
        .append(" c").append('\n')
        .append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc + qh))
        .append(' ').append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc))
        .append(" c").append('\n')
        .append(formatNumber(xc - qw)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc - qh))
        .append(' ').append(formatNumber(xc)).append(' ').append(formatNumber(yc - qh))
        .append(" c").append('\n');
    if (fill) {
      sb.append("b*").append('\n');
    } else {
      sb.append("s").append('\n');
    }

    pageBuilder.writeContent(sb.toString());
  }

  private String formatNumber(double num) {
    return TrueTypeMetrics.formatNumber(num);
  }

  public final void strokeRect(double x, double y, double width, double height,
                               boolean isAbsoluteSize) {
    // Only the origin moves, by half the line width. With lineWidth 1, x=10 becomes 10.5, and
    // width and height are unchanged.
    if (isAbsoluteSize) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(x)).append(" ");
    sb.append(formatNumber(y)).append(" ");
    sb.append(formatNumber(width)).append(" ");
    sb.append(formatNumber(height)).append(" re").append('\n');
    sb.append('S').append('\n');

    pageBuilder.writeContent(sb.toString());
  }

  /**
   * "W n" sets the clip without painting. It stays in effect until the graphics state is restored.
   */
  public final void clipRect(double x, double y, double width, double height) {
    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(x)).append(" ");
    sb.append(formatNumber(y)).append(" ");
    sb.append(formatNumber(width)).append(" ");
    sb.append(formatNumber(height)).append(" re W n").append('\n');

    pageBuilder.writeContent(sb.toString());
  }

  public final void clipShape(Shape shape) {
    // A null shape leaves the clip unchanged.
    if (shape != null) {
      drawShape(shape, false, true, false);
    }
  }

  /**
   * Corner radii are arcwidth/2 and archeight/2, so the straight runs are w - arcwidth and h -
   * archeight long. For example, w=100 with arcwidth=20 runs the bottom edge from x+10 to x+90.
   * The path starts on the bottom edge and goes round counter-clockwise in y-up space.
   */
  public void drawRoundedRect(float x, float y, float w, float h, float arcwidth,
                              float archeight, boolean fill, boolean isAbsoluteSize) {
    // Same 8 x 8 to 4 x 4 reduction as drawEllipse, keeping the centre.
    if (w == 8 && h == 8) {
      w = 4;
      h = 4;
      x += 2;
      y += 2;
    }
    // Unlike drawEllipse, the half-width shift also applies when filling.
    if (isAbsoluteSize) {
      x += lineWidth / 2;
      y += lineWidth / 2;
    }
    float arcWidth = arcwidth / 2;
    float arcHeight = archeight / 2;
    float xc = x + arcWidth;
    float yc = y + arcHeight;
    final float gamma = 0.5522422f;
    float kw = gamma * arcWidth;
    float kh = gamma * arcHeight;

    StringBuilder sb = new StringBuilder();

    sb.append(formatNumber(xc)).append(' ').append(formatNumber(yc - arcHeight))
        .append(" m").append('\n');
    xc += (w - arcWidth * 2f);
    sb.append(formatNumber(xc)).append(' ').append(formatNumber(yc - arcHeight))
        .append(" l").append('\n');
    sb.append(formatNumber(xc + kw)).append(' ').append(formatNumber(yc - arcHeight))
        .append(' ').append(formatNumber(xc + arcWidth)).append(' ')
        .append(formatNumber(yc - kh)).append(' ').append(formatNumber(xc + arcWidth))
        .append(' ').append(formatNumber(yc))
        .append(" c").append('\n');
    yc += (h - arcHeight * 2f);
    sb.append(formatNumber(xc + arcWidth)).append(' ').append(formatNumber(yc))
        .append(" l").append('\n');
    sb.append(formatNumber(xc + arcWidth)).append(' ').append(formatNumber(yc + kh))
        .append(' ').append(formatNumber(xc + kw)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(' ').append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(" c").append('\n');
    xc -= (w - arcWidth * 2f);
    sb.append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc + arcHeight)).append(" l")
        .append('\n');
    sb.append(formatNumber(xc - kw)).append(' ').append(formatNumber(yc + arcHeight))
        .append(' ').append(formatNumber(xc - arcWidth)).append(' ')
        .append(formatNumber(yc + kh)).append(' ').append(formatNumber(xc - arcWidth))
        .append(' ').append(formatNumber(yc)).append(" c").append('\n');
    yc -= (h - arcHeight * 2f);
    sb.append(formatNumber(xc - arcWidth)).append(' ')
        .append(formatNumber(yc)).append(" l").append('\n');
    sb.append(formatNumber(xc - arcWidth)).append(' ').append(formatNumber(yc - kh))
        .append(' ').append(formatNumber(xc - kw)).append(' ')
        .append(formatNumber(yc - arcHeight)).append(' ').append(formatNumber(xc)).append(' ')
        .append(formatNumber(yc - arcHeight)).append(" c").append('\n');

    if (fill) {
      sb.append("b*").append('\n');
    } else {
      sb.append("s").append('\n');
    }
    pageBuilder.writeContent(sb.toString());
  }

}
