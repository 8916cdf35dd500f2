package com.melvatro.pdf.builder;

import com.melvatro.fonts.FontCacheEntry;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.TransformDefaults;
import com.melvatro.html.doc.util.HtmlDocumentContext;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.FloatFormatter;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaggedPdfBuilder extends PdfContext {
    private ArrayList<PdfDictionary> annotations;
    private HashMap<String, FontBuilder> fontBuilders;
    private float lineWidth = 1f;

    /**
     * Builds a form XObject of size w by h, adds it to the document and returns it. It returns
     * null for any type not listed below. The font named by f must already have an entry in
     * fontBuilders, because the resource reference is taken from that entry's objectNumber.
     */
    public PdfStream2 createAppearance(float w, float h, int type, int state, boolean ll, String value, List<BaseRenderer2.ListItem> lines, FontCacheEntry f)
    {
        PdfStream2 stream = new PdfStream2(document);
        stream.put("Subtype", new PdfName("Form"));

        PdfArray bBox = new PdfArray(document);
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfReal(w));
        bBox.add(new PdfReal(h));
        stream.put("BBox", bBox);

        PdfArray dashArray = new PdfArray(document);
        dashArray.add(new PdfNumber(1));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(1));
        dashArray.add(new PdfNumber(10));
        dashArray.add(new PdfNumber(10));


        PdfDictionary resources = new PdfDictionary(document);
        PdfDictionary fonts = new PdfDictionary(document);
        // A missing FontBuilder for this resource name fails here, before any content is chosen.
        FontBuilder fontBuilder = fontBuilders.get(f.getResourceName());
        fonts.put(f.getResourceName(), new PdfReference(fontBuilder.objectNumber, document));
        resources.put("Font", fonts);


        stream.putValue("Resources", resources);

        // For these types, any state other than 1 or 2 leaves the content empty.
        if (type == 1 || type == 12) {
            // filled box for state 1, double-outlined box for state 2
            String content = "";
            switch (state) {
                case 1:
                    content = "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n" +
                            "0 0 " + w + " " + h + " re\nf\n";
                    break;
                case 2:
                    content = "0.696 0.813 0.923 RG\n0.696 0.813 0.923 rg\n" +
                            "1.5 1.5 " + (w - 3) + " " + (h - 3) + " re\ns\n" +
                            "0.496 0.613 0.723 RG\n0.496 0.613 0.723 rg\n" +
                            "0.5 0.5 " + (w - 1) + " " + (h - 1) + " re\ns\n";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 4) {
            // tick mark stroked for state 2
            String content = "";
            switch (state) {
                case 2:
                    // The tick scales with h only. For h=12 the points are (3,6), (4,2.4) and
                    // (9,9.6).
                    float[] xArr = {h / 4, h * 4 / 12, h * 3 / 4};
                    float[] yArr = {h / 2, h / 5, h * 4 / 5};
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    xArr[0]+" "+yArr[0]+" m\n"+
                                    xArr[1]+" "+yArr[1]+" l\n"+
                                    xArr[2]+" "+yArr[2]+" l\n"+
                                    "S\n"+"Q\n";
                    break;
                case 1:
                    // "%" starts a PDF content comment, so the off state paints nothing but still
                    // gets a non-empty stream.
                    content = "%";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 10) {
            // filled unit circle scaled into the box for state 2
            String content = "";
            switch (state) {
                case 2:
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    "q\n" +
                                    "0.05 w\n" +
                                    (w*2/9)+" 0 0 "+(w*2/9 )+" "+(w / 2 )+" "+(h / 2 )+" cm\n"+
                                    "0 1 m\n"+
                                    ".5523 1  1 .5523  1 0 c\n" +
                                    "1 -.5523  .5523 -1  0 -1 c\n"+
                                    "-.5523 -1  -1 -.5523  -1 0 c\n"+
                                    "-1 .5523  -.5523 1  0 1 c\n"+
                                    "f\n"+
                                    "Q\n";

                    break;
                case 1:
                    content = "%";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 10) {
            String content = "";
            switch (state) {
                case 1:
                    content = "%";
                    break;
                case 2:
                    content =
                            "0 0 0 RG\n" +
                                    "0 0 0 rg\n" +
                                    "q\n" +
                                    "0.05 w\n" +
                                    (w*2/9)+" 0 0 "+(w*2/9 )+" "+(w / 2 )+" "+(h / 2 )+" cm\n"+
                                    "0 1 m\n"+
                                    ".5523 1  1 .5523  1 0 c\n" +
                                    "1 -.5523  .5523 -1  0 -1 c\n"+
                                    "-.5523 -1  -1 -.5523  -1 0 c\n"+
                                    "-1 .5523  -.5523 1  0 1 c\n"+
                                    "f\n"+
                                    "Q\n";
                    break;
                default:
                    break;
            }
            stream.setContent(content);
            document.addObject(stream);
            return stream;
        } else if (type == 8 || type == 9) {
            // the text built here is not written into the stream
            String content = "";
            switch (state) {
                case 3:
                    // Rows are 12 units high. The first baseline sits at h-3-12, and each later
                    // line sits 12 lower. For h=40 the baselines are 25, 13 and 1.
                    float h1 = 12;
                    StringBuilder sb1 = new StringBuilder(
                            "/Tx BMC\n" +
                                    "q\n" +
                                    "0.600006 0.756866 0.854904 rg\n" +
                                    "1 "+(h - h1 - 4)+" "+(w - 2)+" "+(h - 10)+" re\n" +
                                    "f\n" +
                                    "0 g\n"
                    );
                    float shift = h - 3 - h1;
                    for (int i = 0; i < lines.size(); i++){
                        sb1.append(
                                "BT\n" +
                                        "/" + f.getResourceName() + " "+h1+" Tf\n"+
                                        "0 g\n"+
                                        "2 "+shift+" Td\n" +
                                        new PdfString(lines.get(i).getText()).toString()+" Tj\n" +
                                        "ET\n")
                        ;
                        shift -= h1;
                    }
                    sb1.append("" +
                            "Q\n" +
                            "EMC\n");
                    String s = sb1.toString();
                    break;
                default:
                    String off = "%";
                    break;
            }
            document.addObject(stream);
            return stream;
        } else if (type == 0 || type == 7) {
            // the text built here is not written into the stream
            String content = "";
            switch (state) {
                case 3:
                    // The font size is multiplied by the current page scale, unlike type 5, which
                    // is fixed at 12.
                    String text = "BT\n/" + f.getResourceName() + " " + f.size * currentPage.scale
                            + " Tf 0 g\n2 2 Td\n" + new PdfString(value).toString() + " Tj\nET\n";
                    break;
                default:
                    String off = "%";
                    break;
            }
            document.addObject(stream);
            return stream;
        } else if (type == 5) {
            // the text built here is not written into the stream
            String content = "";
            switch (state) {
                case 3:
                    String text = "/Tx BMC\nBT\n/" + f.getResourceName() + " 12.0 Tf 0 g\n2 2 Td\n"
                            + new PdfString(value).toString() + " Tj\nET\nEMC\n";
                    break;
                default:
                    String off = "%";
                    break;
            }
            document.addObject(stream);
            return stream;
        } else {
            return null;
        }
    }

    /**
     * Declares every standard procedure set, covering text and all image colour kinds.
     */
    private PdfDictionary createProcSetResources() {
        PdfDictionary pdfDictionary = new PdfDictionary(document);
        PdfArray pdfArray = new PdfArray(document);
        pdfDictionary.putValue("ProcSet", pdfArray);
        pdfArray.add(new PdfName("PDF"));
        pdfArray.add(new PdfName("Text"));
        pdfArray.add(new PdfName("ImageB"));
        pdfArray.add(new PdfName("ImageC"));
        pdfArray.add(new PdfName("ImageI"));
        return pdfDictionary;
    }

    /**
     * Adds a link annotation to the current page. Nothing is added when target is null.
     */
    public void addLinkAnnotation(HtmlDocumentContext area, String href, URL baseURL, String target, AffineTransform transform, boolean inline) {

        if (target != null && target != null) {
            // a link into the base document itself becomes a local anchor
            if (href.indexOf('#') > 0 && baseURL != null) {
                String[] fragments = href.split("#", 2);
                if (baseURL.toString().toLowerCase().endsWith(fragments[0].toLowerCase())) {
                    href = "#" + fragments[1];
                }
            }
            PdfDictionary pdfDictionary = new PdfDictionary(document);
            document.addObject(pdfDictionary);
            pdfDictionary.put("Subtype", new PdfName("Link"));
            // In evaluation or trial mode the annotation gets only the Print flag (4). Otherwise
            // it gets a blue border colour.
            if (evaluationMode || trialMode) {
                pdfDictionary.put("F", new PdfNumber(4));
            } else {
                PdfArray pdfArray = new PdfArray(document);
                pdfArray.add(new PdfNumber(0));
                pdfArray.add(new PdfNumber(0));
                pdfArray.add(new PdfNumber(1));
                pdfDictionary.put("C", pdfArray);
            }

            // A zero border width keeps the link rectangle invisible.
            PdfArray borderArray = new PdfArray(document);
            borderArray.add(new PdfNumber(0));
            borderArray.add(new PdfNumber(0));
            borderArray.add(new PdfNumber(0));
            pdfDictionary.put("Border", borderArray);

            PdfReference pdfReference;
            // A GoTo action is used only when the anchor index knows href and a destination
            // reference resolves. Every other href becomes a URI action.
            if (anchorIndex.containsAnchor(href) && (pdfReference = getDestinationRef(href)) != null) {

                PdfDictionary pdfDictionary2 = new PdfDictionary(document);
                pdfDictionary2.put("D", pdfReference);
                pdfDictionary2.put("S", new PdfName("GoTo"));
                pdfDictionary.put("A", pdfDictionary2);
            } else {
                Object value = null;
                String urlStr = href;
                if (baseURL != null) {
                    String baseUrlStr = baseURL.toString().toLowerCase();
                    // Relative hrefs are resolved only against http or https bases. A malformed
                    // result keeps the raw href.
                    if (baseUrlStr.startsWith("http:") || baseUrlStr.startsWith("https:")) {
                        try {
                            URL tmp = new URL(baseURL, href);
                            urlStr = tmp.toString();
                        } catch (MalformedURLException e) {
                            urlStr = href;
                        }
                    }
                }
                // The bytes use the platform default charset.
                byte[] result = urlStr.getBytes();
                PdfDictionary pdfDictionary2 = new PdfDictionary(document);
                pdfDictionary2.put("S", new PdfName("URI"));
                if (result != null) {
                    pdfDictionary2.put("URI", new PdfString(result, false));
                } else {
                    pdfDictionary2.put("URI", new PdfString(urlStr));
                }
                pdfDictionary.put("A", pdfDictionary2);
            }

            float xFirst = area.x;
            float yFirst = area.y;
            float xLast = area.x + area.width;
            float yLast = area.y + area.height;

            // Without a transform, the rectangle maps straight to page coordinates.
            if (transform.equals(TransformDefaults.IDENTITY)) {

                PdfArray pdfArray = new PdfArray(document);
                pdfArray.add(new PdfReal(currentPage.toPageX(area.x)));
                pdfArray.add(new PdfReal(currentPage.toPageY(area.y)));
                pdfArray.add(new PdfReal(currentPage.toPageX(area.x + area.width)));
                pdfArray.add(new PdfReal(currentPage.toPageY(area.y + area.height)));
                pdfDictionary.put("Rect", pdfArray);

            } else {
                Point pointO = new Point();
                Point pointA = new Point();
                Point pointB = new Point();
                Point pointC = new Point();
                // Corners are truncated to ints before transforming, and the transformed points
                // are held as ints too. The order O, A, B, C runs around the box.
                transform.transform(new Point((int) xFirst, (int) yFirst), pointO);
                transform.transform(new Point((int) xLast, (int) yFirst), pointA);
                transform.transform(new Point((int) xLast, (int) yLast), pointB);
                transform.transform(new Point((int) xFirst, (int) yLast), pointC);

                pointO.x = (int) currentPage.toPageX(pointO.x);
                pointO.y = (int) currentPage.toPageY(pointO.y);
                pointA.x = (int) currentPage.toPageX(pointA.x);
                pointA.y = (int) currentPage.toPageY(pointA.y);
                pointB.x = (int) currentPage.toPageX(pointB.x);
                pointB.y = (int) currentPage.toPageY(pointB.y);
                pointC.x = (int) currentPage.toPageX(pointC.x);
                pointC.y = (int) currentPage.toPageY(pointC.y);

                PdfArray pdfArray = new PdfArray(document);

                // Negative page coordinates are clamped to 0 in QuadPoints.
                pdfArray.add(new PdfNumber(Math.max(0, pointO.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointO.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointA.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointA.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointB.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointB.y)));
                pdfArray.add(new PdfNumber(Math.max(0, pointC.x)));
                pdfArray.add(new PdfNumber(Math.max(0, pointC.y)));

                pdfDictionary.put("QuadPoints", pdfArray);

                GeneralPath generalPath = new GeneralPath();

                generalPath.moveTo(pointO.x, pointO.y);
                generalPath.lineTo(pointA.x, pointA.y);
                generalPath.lineTo(pointB.x, pointB.y);
                generalPath.lineTo(pointC.x, pointC.y);
                generalPath.lineTo(pointO.x, pointO.y);
                generalPath.closePath();

                // Rect becomes the integer bounding box of the transformed quad.
                Rectangle rectangle = generalPath.getBounds();

                pdfArray = new PdfArray(document);
                pdfArray = new PdfArray(document);
                pdfArray.add(new PdfReal(rectangle.x));
                pdfArray.add(new PdfReal(rectangle.y));
                pdfArray.add(new PdfReal(rectangle.x + rectangle.width));
                pdfArray.add(new PdfReal(rectangle.y + rectangle.height));
                pdfDictionary.put("Rect", pdfArray);
            }
            // Each link consumes the next structParentIndex, and the counter advances after use.
            pdfDictionary.putValue("StructParent", new PdfNumber(structParentIndex++));
            if (annotations == null) {
                annotations = new ArrayList<PdfDictionary>();
            }
            annotations.add(pdfDictionary);
            // The dictionary was added to the document when created, so the page's Annots only
            // holds a reference to it.
            currentPage.getAnnots().add(new PdfReference(pdfDictionary.objectNumber, document));
        }
    }

    private BaseRenderer2 anchorIndex;

    /**
     * Writes an ellipse inscribed in the box x, y, w, h to the current page content.
     */
    public void drawEllipse(float x, float y, float w, float h, boolean fillMode, boolean lineMode) {
        // 8x8 marks are drawn as 4x4, centered in the same box
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            y += 2;
        }
        // An outline without fill is shifted by half the line width. Width and height stay
        // unchanged.
        if (lineMode && ! fillMode) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        // Turns the box into radii and a centre. For x=0 and w=10 this gives centre 5 and radius
        // 5.
        w = w / 2;
        h = h / 2;
        x += w;
        y += h;
        // Bezier control point distance for a quarter ellipse
        float l = w * 0.5522422f;
        float n = h * 0.5522422f;

        StringBuilder oSB = new StringBuilder();
        // The path starts and ends at the bottom midpoint (cx, cy-ry) and is built from four
        // Bezier quarters.
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - h)).append(" m\n");
        oSB.append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y - h)).append(' ').append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y)).append(" c\n");
        oSB.append(this.formatFloat(x + w)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y + h)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + h)).append(" c\n");
        oSB.append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y + h)).append(' ').append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y)).append(" c\n");
        oSB.append(this.formatFloat(x - w)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y - h)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - h)).append(" c\n");
        if (fillMode) {
            // b* closes, fills with the even-odd rule and strokes. s only closes and strokes.
            oSB.append("b*\n");
        } else {
            oSB.append("s\n");
        }
        currentPage.writeContent(oSB.toString());
    }

    private String formatFloat(float value) {
        return FloatFormatter.format(value);
    }

    /**
     * Strokes a rectangle. lineMode shifts the origin by half the line width, while w and h are
     * kept as given.
     */
    public final void strokeRect(float x, float y, float w, float h, boolean lineMode) {
        if (lineMode) {
            x = x + lineWidth / 2;
            y = y + lineWidth / 2;
        }
        StringBuilder oSB = new StringBuilder();
        oSB.append(formatFloat(x)).append(" ");
        oSB.append(formatFloat(y)).append(" ");
        oSB.append(formatFloat(w)).append(" ");
        oSB.append(formatFloat(h)).append(" re\nS\n");
        currentPage.writeContent(oSB.toString());
    }

    public final void clipRect(float x, float y, float w, float h) {
        StringBuilder oSB = new StringBuilder();
        oSB.append(formatFloat(x)).append(" ");
        oSB.append(formatFloat(y)).append(" ");
        oSB.append(formatFloat(w)).append(" ");
        // "W n" sets the clip without painting. The clip intersects the current one and lasts
        // until the graphics state is restored.
        oSB.append(formatFloat(h)).append(" re W n\n");
        currentPage.writeContent(oSB.toString());
    }

    /**
     * A null shape leaves the clip unchanged.
     */
    public final void clipShape(Shape shape) {
        if (shape != null)
            appendShape(shape, false, true, false);
    }

    /**
     * Draws a rectangle with elliptical corners. arcWidth and arcHeight are full corner diameters
     * and are halved into radii below.
     */
    public void drawRoundedRect(float x, float y, float w, float h, float arcWidth, float arcHeight, boolean fillMode, boolean lineMode) {
        // 8x8 marks are drawn as 4x4, centered in the same box
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x += 2;
            y += 2;
        }
        if (lineMode) {
            x = x + lineWidth/2;
            y = y + lineWidth/2;
        }
        // x1 and y1 keep the corner radii after arcWidth and arcHeight are reused as offsets.
        float x1 = arcWidth/2;
        float y1 = arcHeight/2;

        arcWidth =arcWidth/2;
        arcHeight = arcHeight/2;
        // x and y now mark the centre of the bottom-left corner arc.
        x += arcWidth;
        y += arcHeight;
        // Bezier control point distance for a quarter arc
        float l = arcWidth * 0.5522422f;
        float n = arcHeight * 0.5522422f;
        StringBuilder oSB = new StringBuilder();
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" m\n");
        // Moves along the straight edge, which is w minus one full arc width. For w=20 and
        // arcWidth=6 the straight part is 14.
        x += w - arcWidth*2;
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" l\n");
        oSB.append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y - y1)).append(' ').append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y)).append(" c\n");
        // Moves up by the straight vertical edge, h minus one full arc height.
        y+=h-arcHeight*2;
        oSB.append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y)).append(" l\n");
        oSB.append(this.formatFloat(x + x1)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x + l)).append(' ').append(this.formatFloat(y + y1)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + y1)).append(" c\n");
        // Returns to the left corner centres so the last two arcs close back on the starting
        // point.
        x -= w - arcWidth*2;
        oSB.append(this.formatFloat(x)).append(' ').append(this.formatFloat(y + y1)).append(" l\n");
        oSB.append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y + y1)).append(' ').append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y + n)).append(' ').append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y)).append(" c\n");
        y-=h-arcHeight*2;
        oSB.append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y)).append(" l\n");
        oSB.append(this.formatFloat(x - x1)).append(' ').append(this.formatFloat(y - n)).append(' ').append(this.formatFloat(x - l)).append(' ').append(this.formatFloat(y - y1)).append(' ').append(this.formatFloat(x)).append(' ').append(this.formatFloat(y - y1)).append(" c\n");
        // The fill and stroke choice matches drawEllipse.
        if (fillMode) {
            oSB.append("b*\n");
        } else {
            oSB.append("s\n");
        }
        currentPage.writeContent(oSB.toString());
    }
}
