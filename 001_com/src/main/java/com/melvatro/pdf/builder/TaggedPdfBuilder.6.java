package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.StatusMessage;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.PageLayout;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.svg.parser.SvgStroke;
import com.melvatro.util.StringUtils;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Writes drawing, colour, image and tagged-structure operators into the current page's content
 * stream.
 */
public class TaggedPdfBuilder extends PdfContext {

    /**
     * Image resources keyed by the resource name used in "Do" operators.
     */
    protected HashMap<String, ImageResource> namedFonts;

    private float lineWidth = 1;

    protected int inputCounter;

    private int maxColorComponent;

    private RgbColor currentColor;

    private BaseRenderer2 renderer;

    private SvgStroke svgParser;


    public void drawBorder(
        float x1, float y1, int w, int h, int pattern, int[] widths, int[] arcRad,
        int marginLeft, int marginTop, boolean fill, int topWidth,
        int bottomWidth, boolean flatStart, boolean doClip) {
        // An 8x8 box is shrunk to 4x4 and shifted by 2 on each axis, so it stays centred on the
        // same point.
        if (w == 8 && h == 8) {
            w = 4;
            h = 4;
            x1 += 2;
            y1 += 2;
        }
        // A negative left margin marks a border drawn on the line's centre, so the origin moves by
        // half the line width.
        if (marginLeft < 0) {
            x1 += lineWidth / 2;
            y1 += lineWidth / 2;
        }
        if (marginLeft > 0) {
            x1 += marginLeft;
        }
        if (marginTop > 0) {
            y1 += marginTop;
        }
        float px = x1 + widths[0];
        float py = y1;
        // The start point depends on the pattern code, and each code's segments below must begin
        // where this point is. Codes not listed start at the end of the top-left corner.
        switch (pattern) {
        case 2:
        case 210:
            px = x1 + w;
            py = y1 + arcRad[1];
            break;
        case 4:
        case 410:
            px = x1;
            py = y1 + h - arcRad[3];
            break;
        case 1:
        case 5:
            px = x1;
            py = y1 + arcRad[0];
            break;
        case 400:
        case 401:
            px = x1 + widths[3];
            py = y1 + h;
            break;
        case 200:
        case 201:
            px = x1 + w - widths[1];
            py = y1;
            break;
        case 3:
            px = x1 + w;
            py = y1 + h - arcRad[2];
            break;
        }
        if (!flatStart) {
            // compensate the start point and the height for border and line widths
            if (pattern == 4 || pattern == 401) {
                // The cast binds before the division, so only the integer part of lineWidth is
                // halved: width 3.5 gives 1. The border widths are halved with integer division
                // too.
                py -= bottomWidth / 2 + (int) lineWidth / 2;
            }
            if (pattern == 2 || pattern == 210) {
                py += topWidth / 2 + (int) lineWidth / 2;
                h = h - (int) lineWidth / 2;
            }
            if (pattern == 2 || pattern == 201) {
                h -= bottomWidth / 2;
            }
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(px)).append(' ').append(formatFloat(py)).
            append(" m\n");
        // Rounded corners use the "y" operator, whose second control point equals the end point,
        // and the "v" operator, whose first control point equals the current point.
        if (pattern == 5 || pattern == 1) { //top left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + widths[0])).append(' ').append(formatFloat(y1)).
                append(" y\n");
        }
        if (pattern == 5 || pattern == 1) { //top side line
            contents.append(formatFloat(x1 + w - widths[1])).append(' ').
                append(formatFloat(y1)).append(" l\n");
        }
        if (pattern == 5 || pattern == 1 || pattern == 201 || pattern == 200) {//top right corner
            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + arcRad[1])).
                append(" v\n");
        }
        if (pattern == 5 || pattern == 2 || (pattern >= 200 && pattern < 400)) { //right side line

            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + h - arcRad[2])).
                append(" l\n");
        }
        if (pattern == 5 || pattern == 3 || pattern == 200 || pattern == 210) {//right bottom corner
            contents.append(formatFloat(x1 + w)).append(' ').append(formatFloat(y1 + h)).
                append(' ').append(formatFloat(x1 + w - widths[2])).append(' ').
                append(formatFloat(y1 + h)).append(" y\n");
        }
        if (pattern == 5 || pattern == 3) { //bottom side line
            contents.append(formatFloat(x1 + widths[3])).append(' ').append(formatFloat(y1 + h)).
                append(" l\n");
        }
        if (pattern == 5 || pattern == 3 || pattern == 400 || pattern == 401) { //bottom left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1 + h)).
                append(' ').append(formatFloat(x1)).append(' ').append(formatFloat(y1 + h - arcRad[3])).
                append(" v\n");
        }
        if (pattern == 5 || pattern == 4 || pattern >= 400) { //left side line
            int iff2anyDepth = 0;
            if (!flatStart && (pattern == 4 || pattern == 410)) {
                iff2anyDepth = topWidth / 2 + (int) lineWidth / 2;
            }
            contents.append(formatFloat(x1)).append(' ').append(
                formatFloat(y1 + arcRad[0] + iff2anyDepth)).append(" l\n");
        }
        if (pattern == 410 || pattern == 400) { //top left corner
            contents.append(formatFloat(x1)).append(' ').append(formatFloat(y1)).
                append(' ').append(formatFloat(x1 + widths[0])).append(' ').
                append(formatFloat(y1)).append(" y\n");
        }
        // A clip path is closed before "W n" so the clip region is the full outline. The even-odd
        // fill uses f*.
        if (pattern == 5 || doClip) {
            contents.append("h\n"); // path closer !
        }
        if (fill == true) {
            contents.append("f*\n");
        }
        else if (doClip) {
            contents.append("W n\n");
        }
        else if (pattern == 5) {
            contents.append("s\n");
        }
        else {
            contents.append("S\n");
        }
        currentPage.writeContent(contents.toString());

    }


    public void drawPolyline(int[] x, int[] y, int n, boolean filled, boolean close) {
        int[] y0 = new int[y.length];
        int count;
        // Copies at most n points and never more than y holds. x must have at least as many
        // entries as are copied.
        for (count = 0; count < n && count < y.length; count++) {
            y0[count] = y[count];
        }
        // Fewer than two points cannot form a line, so nothing is written.
        if (count < 2) {
            return;
        }
        // Bevel joins (2) are set for this polyline and set back to miter (0) after painting. "b"
        // closes, fills with the nonzero rule and strokes.
        StringBuilder contents = new StringBuilder("2 j ");
        contents.append(x[0]).append(" ").append(y0[0]).append(" ").append(
            "m\n");
        for (int i = 1; i < count; i++) {
            contents.append(x[i]).append(" ").append(y0[i]).append(" l\n");
        }
        if (filled) {
            contents.append(" b");
        } else {
            if (close) {
                contents.append(" h");
            }
            contents.append(" S");
        }
        contents.append(" 0 j\n");

        currentPage.writeContent(contents.toString());

    }


    public final void fillRect(float x, float y, float w, float h, boolean retColor) {

        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).append(" ").
            append(formatFloat(w)).append(" ").append(formatFloat(h)).
            append(" re\nf\n");
        currentPage.writeContent(contents.toString());

    }

    public void setSvgParser(SvgStroke parser) {
        this.svgParser = parser;
    }

    public final void drawShape(Shape shape, boolean filled, boolean clip,
        boolean offset) {

        float lastX = 0, lastY = 0;
        StringBuilder contents = new StringBuilder();
        boolean empty = true;
        if (svgParser != null) {
            // A stroke outline from the SVG stroker is painted by filling it, so filled is forced
            // on.
            shape = svgParser.createStrokedShape(shape);
            filled = true;
        }
        PathIterator path = shape.getPathIterator(null);

        while (path.isDone() == false) {
            double[] coords = new double[6];
            switch (path.currentSegment(coords)) {
            case PathIterator.SEG_MOVETO: {
                float x = (float)coords[0];
                float y = (float)coords[1];
                // With offset set, every point moves by half the line width, the same shift used
                // by moveTo and lineTo.
                if (offset) {
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" m\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_LINETO: {
                float x = (float)coords[0];
                float y = (float)coords[1];
                if (offset) {
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" l\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_QUADTO: { // convert the quadratic curve to a cubic one
                float cx = (float)coords[0];
                float cy = (float)coords[1];
                float x = (float)coords[2];
                float y = (float)coords[3];
                if (offset) {
                    cx += lineWidth / 2;
                    cy += lineWidth / 2;
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                // A quadratic segment becomes a cubic by placing each cubic control point two
                // thirds of the way from an end point toward the quadratic control point. From
                // (0,0) with control (3,0) to (3,3), this gives c1 (2,0) and c2 (3,1). lastX/lastY
                // hold the current point that this needs.
                float c2x = x + 0.6666667F * (cx - x);
                float c1x = lastX + 0.6666667F * (cx - lastX);
                float c2y = y + 0.6666667F * (cy - y);
                contents.append(StringUtils.formatNumber(c1x)).append(" ").
                    append(StringUtils.formatNumber(lastY + 0.6666667F * (cy - lastY))).append(" ");
                contents.append(StringUtils.formatNumber(c2x)).append(" ").
                    append(StringUtils.formatNumber(c2y)).append(" ");
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" ");
                contents.append("c\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_CUBICTO: {
                float c1x = (float)coords[0];
                float c1y = (float)coords[1];
                float c2x = (float)coords[2];
                float c2y = (float)coords[3];
                float x = (float)coords[4];
                float y = (float)coords[5];
                if (offset) {
                    c1x += lineWidth / 2;
                    c1y += lineWidth / 2;
                    c2x += lineWidth / 2;
                    c2y += lineWidth / 2;
                    x += lineWidth / 2;
                    y += lineWidth / 2;
                }
                contents.append(StringUtils.formatNumber(c1x)).append(" ").
                    append(StringUtils.formatNumber(c1y)).append(" ");
                contents.append(StringUtils.formatNumber(c2x)).append(" ").
                    append(StringUtils.formatNumber(c2y)).append(" ");
                contents.append(StringUtils.formatNumber(x)).append(" ").
                    append(StringUtils.formatNumber(y)).append(" ");
                contents.append("c\n");
                lastX = x;
                lastY = y;
                break;
            }
            case PathIterator.SEG_CLOSE:
                contents.append("h\n");
                break;
            }
            empty = false;
            path.next();
        }
        // A shape with no segments writes nothing, so no painting operator is emitted without a
        // path.
        if (empty) {
            return;
        }
        if (clip) {
            contents.append("W");
            // Only a GeneralPath reports its winding rule; every other shape is clipped or filled
            // with the nonzero rule.
            if (shape instanceof GeneralPath) {
                GeneralPath gp = (GeneralPath)shape;
                if (gp.getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    contents.append("*");
                }
            }
            contents.append(" n\n");
        } else if (filled) {
            contents.append("f");
            if (shape instanceof GeneralPath) {
                GeneralPath gp = (GeneralPath)shape;
                if (gp.getWindingRule() == GeneralPath.WIND_EVEN_ODD) {
                    contents.append("*");
                }
            }
            contents.append("\n");
        } else {
            contents.append("S\n");
        }
        currentPage.writeContent(contents.toString());

    }


    public final void strokeRect(float x1, float y1, float x2, float y2,
        boolean transparent) {
        // Draws one stroked segment from (x1,y1) to (x2,y2), because lineTo writes the stroke
        // operator.
        moveTo(x1, y1, transparent);
        lineTo(x2, y2, transparent);

    }


    protected final void moveTo(float x, float y, boolean transparent) {
        if (transparent) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).append(" m\n");
        currentPage.writeContent(contents.toString());

    }


    protected final void lineTo(float x, float y, boolean transparent) {
        if (transparent) {
            x += lineWidth / 2;
            y += lineWidth / 2;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(formatFloat(x)).append(" ").append(formatFloat(y)).
            append(" l\nS\n");
        currentPage.writeContent(contents.toString());
    }

    public final void setColor(RgbColor c) {
        if (c == null || currentPage == null) {
            return;
        }

        StringBuilder contents = new StringBuilder();
        // maxColorComponent caches the alpha last applied, so a gs operator is written only when
        // alpha changes. Alpha 255 switches back to the opaque state.
        if (c.alpha != maxColorComponent) {
            if (c.alpha == 255) {
                resetGState();
            }
            if (c.alpha != 255) {
                applyGState(c.alpha);
            }
            maxColorComponent = c.alpha;
        }
        // Components are masked to 0..255 and scaled to 0..1, so 128 gives 0.5019608. The same
        // colour is set for stroking (RG) and for filling (rg).
        contents.append((float) (c.red & 0xff) / 255).append(" ").
            append((float) (c.green & 0xff) / 255).append(" ").
            append((float) (c.blue & 0xff) / 255).append(" RG\n").
            append((float) (c.red & 0xff) / 255).append(" ").
            append((float) (c.green & 0xff) / 255).append(" ").
            append((float) (c.blue & 0xff) / 255).append(" rg\n");
        currentPage.writeContent(contents.toString());
        this.currentColor = c;

    }


    public void resetGState() {
        applyGState(255);
    }


    public void applyGState(int alpha) {
        if (currentPage == null) {
            return;
        }
        String name = getGStateName(alpha);
        // Any translucent state marks the page and makes sure an output intent exists before the
        // gs operator is written.
        if (alpha < 255) {
            if (trialMode | evaluationMode) {
                StatusMessage.addUniqueMessage(renderer.statusMessages,
                                               StatusMessage.getMessage(7, null));
            }
            currentPage.annotationAdded = true;
            ensureOutputIntent();
        }
        currentPage.writeContent("/" + name + " gs\n");

    }


    public final void setLineWidth(float w) {
        // A width of zero or less is ignored, but the current width is still written to the page.
        if (w > 0) {
            lineWidth =  w;
        }
        if (currentPage == null) {
            return;
        }
        currentPage.writeContent(formatFloat(lineWidth) + " w\n");
    }


    public void setLineStyle(boolean dotted, boolean dashed) {
        if (currentPage == null) {
            return;
        }
        if (!dotted && !dashed) {
            setSquareCap();
            currentPage.writeContent("[] 0 d\n");
        } else {
            // Dots come from a round cap on a 0.1-long dash with a gap of twice the width: width 2
            // gives "[0.1 4.0] 0 d". Dashes at width 2 give "[2.0 5.0] 0 d".
            if (dotted) {
                setLineCap(1);
                currentPage.writeContent("[0.1 " + lineWidth * 2 + "] 0 d\n");
            } else {
                setSquareCap();
                currentPage.writeContent("[" + lineWidth + " " + lineWidth * 2.5 + "] 0 d\n");
            }
        }
    }


    /**
     * PDF line cap 2 is the projecting square cap.
     */
    public final void setSquareCap() {
        setLineCap(2);
    }


    public final void setLineCap(int cap) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(cap).append(" J\n");
        currentPage.writeContent(contents.toString());

    }


    public final void setLineJoin(int join) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append(join).append(" j\n");
        currentPage.writeContent(contents.toString());

    }


    public final void setDashArray(float[] dash, float phase) {
        if (currentPage == null) {
            return;
        }
        StringBuilder contents = new StringBuilder();
        contents.append("[");
        if (dash != null) {
            // Dash lengths and phase are truncated to integers, so 2.7 is written as 2. A null
            // array writes "[]", a solid line.
            for (int i = 0; i < dash.length; i++) {
                contents.append((int) dash[i]);
                if (i < dash.length - 1) {
                    contents.append(" ");
                }
            }
        }
        contents.append("] ").append((int) phase).append(" d\n");
        currentPage.writeContent(contents.toString());

    }


    public final boolean addImagePattern(CachedImage img, int r,
        int g, int b, int tr, int tg, int tb, int unusedArg, boolean transparent) {
        // b and tr are the width and height of the filled area. No pattern is added when either is
        // below 1 or there is no page.
        if (b >= 1 && tr >= 1 && currentPage != null) {
           ImageResource res = findImageResource(
               addImage(img, img.getSourceName(), transparent), null, transparent);

            // inputCounter is shared with gradient names, so pattern and shading names never
            // repeat within this builder.
            String patName = "Pat" + inputCounter++;

            currentPage.addTilingPattern(patName, res, r, g, tg, tb);

            StringBuilder contents = new StringBuilder();
            contents.append("q/Pattern cs \n/").append(patName).append(" scn\n").
                append("q\n").append("\n").append(r + tg).append(" ").append(g + tb).
                append(" ").append(b).append(" ").append(tr).
                append(" re f\nQ\nQ\n");
            currentPage.writeContent(contents.toString());
            return true;
        }
        return false;

    }


    public final boolean addGradientPattern(Gradient grad, int x,
        int y, int cx, int cy) {
        // An empty area or a missing page adds no shading and returns false.
        if (cx < 1 || cy < 1 || currentPage == null) {
            return false;
        }

        String name = "Grad" + inputCounter++;

        currentPage.addShadingPattern(name, grad, x, y, cx, cy);
        // The clip is set inside saveState/restoreState, so it ends when the gradient is drawn.
        saveState();
        clipRect(x, y, cx, cy);

        StringBuilder contents = new StringBuilder();
        contents.append("q\n").append("/Pattern cs /").append(name).
            append(" scn\n").append("q\n").append("\n").append(x).append(" ").
            append(y).append(" ").append(cx).append(" ").append(cy).
            append(" re f\nQ\nQ\n");
        currentPage.writeContent(contents.toString());
        restoreState();

        return true;
    }

    /**
     * The returned flag must be passed to endFigure so that the structure element pop matches the
     * push.
     */
    public boolean addFigure(String mcid, int uid, float imgOrigWidth, float imgOrigHeight, String altText, String summary) {
        int structId = 0;
        beginMarkedContent(PageLayout.StructureTag.Figure, uid, altText);
        boolean hasAltText = addStructElement(PageLayout.StructureTag.Figure, mcid, mcid, altText,
            imgOrigWidth, imgOrigHeight, summary);
        addMcidKid(uid, false);
        return hasAltText;
    }

    public void endFigure(boolean hasAltText) {
        if (hasAltText) {
            popStructElement();
        }
        endTaggedSection(PageLayout.StructureTag.Figure);
    }

    public final boolean drawImage(
            CachedImage patFile, float imgX, float imgY, int imgWidth, int imgHeight, int imgMcid, String mcid, String role,
            String title, boolean fromStyleProp, String altText, boolean tagInto) {
        try {
            // Missing height comes from the image, scaled only when the requested width is smaller
            // than the source. A 400x300 image at width 200 gets height 150; at width 800 it keeps
            // 300.
            if (imgHeight <= 0) {
                imgHeight = patFile.getHeight();
                if (imgWidth > 0) {
                    int imgOrigWidth = patFile.getWidth();
                    if (imgOrigWidth > imgWidth) {
                        imgHeight = imgHeight * imgWidth / imgOrigWidth;
                    }
                }
            }
            if (imgWidth <= 0) {
                imgWidth = patFile.getWidth();
            }
        }
        catch (ImageLoadException ex) {
        }
        // Images with no area, images lying wholly above y = 0, and calls made without a page draw
        // nothing.
        if (imgWidth < 1 || imgHeight < 1 || imgY + imgHeight < 0 || currentPage == null) {
            return false;
        }

        String varName = addImage(patFile, patFile.getSourceName(), fromStyleProp);

        boolean hasAlt = false;
        // Marked content opens before the image is drawn and closes after it. The structure
        // element is popped only when one was pushed, which addStructElement reports.
        if (!fromStyleProp) {
            if (tagInto) {
                beginMarkedContent(PageLayout.StructureTag.Figure, imgMcid, altText);
                hasAlt = addStructElement(PageLayout.StructureTag.Figure, mcid, role, altText, imgWidth, imgHeight, title);
                addMcidKid(imgMcid, false);
            }
        }

        StringBuilder contents = new StringBuilder();
        // This matrix maps the unit square with y flipped, so the image's top row lands at imgY. A
        // 100x50 image at (10,20) gives "100 0 0 -50 10 70 cm".
        contents.append("q\n").append(imgWidth).append(" 0 0 ").append(-imgHeight).
            append(" ").append(imgX).append(" ").append(imgY + imgHeight).
            append(" cm\n");
        contents.append("\t").append("/").append(varName).append(" Do\n");

        contents.append("Q\n");

        currentPage.writeContent(contents.toString());

        if (!fromStyleProp) {
            if (tagInto) {
                if (hasAlt) {
                    popStructElement();
                }
                endTaggedSection(PageLayout.StructureTag.Figure);
            }
        }
        return true;
    }



    /**
     * Returns a registered image whose source name matches, otherwise loads and registers the
     * image. Returns null for a null name or a failed load.
     */
    final ImageResource getImageResource(String name, boolean transparent) throws
        ForcedTerminationException {
        if (name != null) {
            for (Iterator i = namedFonts.keySet().iterator(); i.hasNext(); ) {
                ImageResource ir = namedFonts.get(i.next());
                if (ir.source.getSourceName() != null &&
                    ir.source.getSourceName().equals(name)) {
                    return ir;
                }
            }
            try {
                return findImageResource(addImage(context.imageLoader.getImage(name), name, transparent), null,
                                         transparent);
            }
            catch (ImageLoadException ex) {
            }
        }
        return null;

    }


    /**
     * A lookup by resource key comes first, then a linear search by source name. Returns null when
     * neither matches.
     */
    public final ImageResource findImageResource(String varName, String clName,
                                                 boolean mayBeScaled) {
        if (varName != null) {
            ImageResource ir = namedFonts.get(varName);
            if (ir != null) {
                return ir;
            }
        }
        if (clName != null) {
            for (Iterator i = namedFonts.keySet().iterator(); i.hasNext();) {
                ImageResource ir = namedFonts.get(i.next());
                if (ir.source != null && ir.source.getSourceName() != null &&
                    ir.source.getSourceName().equals(clName)) {
                    return ir;
                }
            }
        }
        return null;

    }


}
