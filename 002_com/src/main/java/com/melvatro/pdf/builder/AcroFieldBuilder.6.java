package com.melvatro.pdf.builder;

import com.melvatro.StatusMessage;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.Margins;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.svg.parser.TextOnPathStroke;
import com.melvatro.util.TrueTypeMetrics;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class AcroFieldBuilder extends PdfDocument
{
    protected HashMap<String, ImageXObject> patterns;
    protected int patternCount;
    private float lineWidth = 1.0F;
    private int colorClass;
    private Color2 currentColor;
    private PageRenderer renderTarget;
    private TextOnPathStroke stroke;

    /**
     * Emits one PDF path for a rounded box outline. pPageY holds the horizontal and pPageWidth the
     * vertical corner radius for the corners at (x, y), (x + w, y), (x + w, y + h) and (x, y + h),
     * in that index order, so both need four entries. Zero radii collapse the curves to points and
     * the edges meet square.
     */
    public void drawBorderSegment(double pLocalX, double pLocalY, double pWidth, double pHeight, int pPageX, int[] pPageY, int[] pPageWidth, double pHeight2, double pWidth2, boolean pHeight3, double pWidth3, double pHeight4, boolean pWidth4, boolean pHeight5)
    {
        // An 8-by-8 box is shrunk to 4-by-4 around the same centre, e.g. 10,10,8,8 becomes
        // 12,12,4,4.
        if ((pWidth == 8.0D) && (pHeight == 8.0D))
        {
            pLocalX += 2.0D;
            pLocalY += 2.0D;
            pWidth = 4.0D;
            pHeight = 4.0D;
        }
        // A negative pHeight2 shifts the box by half the line width instead of by an offset.
        if (pHeight2 < 0.0D)
        {
            pLocalX += this.lineWidth / 2.0F;
            pLocalY += this.lineWidth / 2.0F;
        }

        if (pHeight2 > 0.0D)
        {
            pLocalX += pHeight2;
        }
        if (pWidth2 > 0.0D)
        {
            pLocalY += pWidth2;
        }

        double startX = pLocalX + pPageY[0];
        double startY = pLocalY;
        // pPageX picks which part of the rounded outline is drawn and where the path starts. 1 is
        // the pLocalY edge with both its corners. 2 is the pLocalX + pWidth edge alone; 200 adds
        // both its corners, 201 only the corner at pLocalY and 210 only the one at pLocalY +
        // pHeight. 3 is the pLocalY + pHeight edge with its corners. 4 is the pLocalX edge alone;
        // 400 adds both its corners, 401 only the one at pLocalY + pHeight and 410 only the one at
        // pLocalY. 5 is the whole closed outline.
        switch (pPageX)
        {
            case 1:
                startX = pLocalX;
                startY = pLocalY + pPageWidth[0];
                break;
            case 5:
                startX = pLocalX;
                startY = pLocalY + pPageWidth[0];
                break;
            case 2:
            case 210:
                startX = pLocalX + pWidth;
                startY = pLocalY + pPageWidth[1];
                break;
            case 200:
            case 201:
                startX = pLocalX + pWidth - pPageY[1];
                startY = pLocalY;
                break;
            case 3:
                startX = pLocalX + pWidth;
                startY = pLocalY + pHeight - pPageWidth[2];
                break;
            case 4:
            case 410:
                startX = pLocalX;
                startY = pLocalY + pHeight - pPageWidth[3];
                break;
            case 400:
            case 401:
                startX = pLocalX + pPageY[3];
                startY = pLocalY + pHeight;
                break;
            default:
                break;
        }

        // These shifts use integer halves, so a line width of 1 adds nothing and 3 adds 1. For
        // example, pHeight4 5 with width 3 moves startY up by 2 + 1 = 3.
        if (!pWidth4)
        {
            if ((pPageX == 4) || (pPageX == 401))
            {
                startY -= (int) pHeight4 / 2 + (int) this.lineWidth / 2;
            }
            if ((pPageX == 2) || (pPageX == 210))
            {
                startY += (int) pWidth3 / 2 + (int) this.lineWidth / 2;
                pHeight -= (int) this.lineWidth / 2;
            }
            if ((pPageX == 2) || (pPageX == 201))
            {
                pHeight -= (int) pHeight4 / 2;
            }
        }

        StringBuilder bS = new StringBuilder();

        bS.append(formatNumber(startX)).append(' ').append(formatNumber(startY)).append(" m\n");

        // "y" is a Bézier whose second control point equals its end point, and "v" one whose first
        // control point equals the current point. So each corner needs only the corner point and
        // the curve end.
        if ((pPageX == 5) || (pPageX == 1))
        {
            bS.append(formatNumber(pLocalX))
                    .append(' ')
                    .append(formatNumber(pLocalY))
                    .append(' ')
                    .append(formatNumber(pLocalX + pPageY[0]))
                    .append(' ')
                    .append(formatNumber(pLocalY))
                    .append(" y\n");
        }

        if ((pPageX == 5) || (pPageX == 1))
        {
            bS.append(formatNumber(pLocalX + pWidth - pPageY[1])).append(' ').append(formatNumber(pLocalY)).append(" l\n");
        }

        if ((pPageX == 5) || (pPageX == 1) || (pPageX == 201) || (pPageX == 200))
        {
            bS.append(formatNumber(pLocalX + pWidth))
                    .append(' ')
                    .append(formatNumber(pLocalY))
                    .append(' ')
                    .append(formatNumber(pLocalX + pWidth))
                    .append(' ')
                    .append(formatNumber(pLocalY + pPageWidth[1]))
                    .append(" v\n");
        }

        if ((pPageX == 5) || (pPageX == 2) || ((pPageX >= 200) && (pPageX < 400)))
        {
            bS.append(formatNumber(pLocalX + pWidth)).append(' ').append(formatNumber(pLocalY + pHeight - pPageWidth[2])).append(" l\n");
        }

        if ((pPageX == 5) || (pPageX == 3) || (pPageX == 200) || (pPageX == 210))
        {
            bS.append(formatNumber(pLocalX + pWidth))
                    .append(' ')
                    .append(formatNumber(pLocalY + pHeight))
                    .append(' ')
                    .append(formatNumber(pLocalX + pWidth - pPageY[2]))
                    .append(' ')
                    .append(formatNumber(pLocalY + pHeight))
                    .append(" y\n");
        }

        if ((pPageX == 5) || (pPageX == 3))
        {
            bS.append(formatNumber(pLocalX + pPageY[3])).append(' ').append(formatNumber(pLocalY + pHeight)).append(" l\n");
        }

        if ((pPageX == 5) || (pPageX == 3) || (pPageX == 401) || (pPageX == 400))
        {
            bS.append(formatNumber(pLocalX))
                    .append(' ')
                    .append(formatNumber(pLocalY + pHeight))
                    .append(' ')
                    .append(formatNumber(pLocalX))
                    .append(' ')
                    .append(formatNumber(pLocalY + pHeight - pPageWidth[3]))
                    .append(" v\n");
        }

        if ((pPageX == 5) || (pPageX == 4) || (pPageX >= 400))
        {
            int extraY = 0;
            if ((!pWidth4) && ((pPageX == 4) || (pPageX == 410)))
            {
                extraY = (int) pWidth3 / 2 + (int) this.lineWidth / 2;
            }

            bS.append(formatNumber(pLocalX))
                    .append(' ')
                    .append(formatNumber(pLocalY + pPageWidth[0] + extraY))
                    .append(" l\n");
        }

        if ((pPageX == 410) || (pPageX == 400))
        {
            bS.append(formatNumber(pLocalX))
                    .append(' ')
                    .append(formatNumber(pLocalY))
                    .append(' ')
                    .append(formatNumber(pLocalX + pPageY[0]))
                    .append(' ')
                    .append(formatNumber(pLocalY))
                    .append(" y\n");
        }

        // Only the full outline and clip paths are closed explicitly. An even-odd fill wins over
        // clipping and clipping wins over stroking. A clip ends with "n" so it paints nothing, and
        // only the full outline uses close-and-stroke.
        if ((pPageX == 5) || pHeight5)
            bS.append("h\n");
        if (pHeight3)
            bS.append("f*\n");
        else if (pHeight5)
            bS.append("W n\n");
        else if (pPageX == 5)
            bS.append("s\n");
        else {
            bS.append("S\n");
        }
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Draws the first pPageWidth points, capped by pPageY's length, as one path, so pPageX must
     * hold at least that many entries. Fewer than two points draw nothing.
     */
    public void drawPolyline(int[] pPageX, int[] pPageY, int pPageWidth, boolean pWidth, boolean pHeight)
    {
        int[] xs = pPageX;
        int[] ys = new int[pPageY.length];
        int count;
        for (count = 0; (count < pPageWidth) && (count < pPageY.length); count++)
        {
            ys[count] = pPageY[count];
        }
        if (count < 2)
            return;
        StringBuilder bS = new StringBuilder();
        // Bevel joins apply to this path only; the trailing "0 j" restores miter joins.
        bS.append("2 j ");
        bS.append(xs[0]).append(" ");
        bS.append(ys[0]).append(" m\n");

        for (int index = 1; index < count; index++)
        {
            bS.append(xs[index]).append(" ");
            bS.append(ys[index]).append(" l\n");
        }
        // A fill closes the path implicitly; when stroking, pHeight closes it first.
        if (pWidth)
            bS.append(" f");
        else
        {
            if (pHeight)
                bS.append(" h");
            bS.append(" S");
        }
        bS.append(" 0 j\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    public final void fillRect(double pVisitor, double pGhostContext150, double pInlineElement, double pWidth, boolean pPage)
    {
        StringBuilder bS = new StringBuilder();
        bS.append(formatNumber(pVisitor)).append(" ");
        bS.append(formatNumber(pGhostContext150)).append(" ");
        bS.append(formatNumber(pInlineElement)).append(" ");
        bS.append(formatNumber(pWidth)).append(" re\nf\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    public void setStroke(TextOnPathStroke aStroke)
    {
        this.stroke = aStroke;
    }

    /**
     * Writes the shape as one PDF path. With a stroke set, the shape is replaced by its stroked
     * outline and filled, so pStroke2 has no effect. pBReviewApply makes it a clip path, which
     * wins over filling, and pbyHeight2 shifts every point by half the line width. A shape with no
     * segments writes nothing.
     */
    public final void drawShape(Shape pStroke, boolean pStroke2, boolean pBReviewApply, boolean pbyHeight2)
    {
        StringBuilder bS = new StringBuilder();
        float lastX = 0.0F;
        float lastY = 0.0F;
        int isEmpty = 1;
        if (this.stroke != null)
        {
            pStroke = this.stroke.createStrokedShape(pStroke);
            pStroke2 = true;
        }
        PathIterator pathIterator = pStroke.getPathIterator(null);
        while (!pathIterator.isDone())
        {
            double[] coords = new double[6];
            // Segment codes are PathIterator's: 0 move, 1 line, 2 quadratic, 3 cubic, 4 close.
            switch (pathIterator.currentSegment(coords))
            {
                case 3:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    float x2 = (float) coords[2];
                    float y2 = (float) coords[3];
                    float x3 = (float) coords[4];
                    float y3 = (float) coords[5];
                    if (pbyHeight2)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                        x2 += this.lineWidth / 2.0F;
                        y2 += this.lineWidth / 2.0F;
                        x3 += this.lineWidth / 2.0F;
                        y3 += this.lineWidth / 2.0F;
                    }
                    bS.append(TrueTypeMetrics.formatFloat(x1)).append(" ").append(TrueTypeMetrics.formatFloat(y1)).append(" ");
                    bS.append(TrueTypeMetrics.formatFloat(x2)).append(" ").append(TrueTypeMetrics.formatFloat(y2)).append(" ");
                    bS.append(TrueTypeMetrics.formatFloat(x3)).append(" ").append(TrueTypeMetrics.formatFloat(y3)).append(" ");
                    bS.append("c\n");
                    lastX = x3;
                    lastY = y3;
                    break;
                }
                case 2:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    float x2 = (float) coords[2];
                    float y2 = (float) coords[3];
                    if (pbyHeight2)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                        x2 += this.lineWidth / 2.0F;
                        y2 += this.lineWidth / 2.0F;
                    }
                    // PDF has no quadratic curves: convert to an equivalent cubic one
                    float ctrl2X = x2 + 0.6666667F * (x1 - x2);
                    // Example: from 0 with control 3 to end 6, the cubic control points are 2 and
                    // 4.
                    float ctrl1X = lastX + 0.6666667F * (x1 - lastX);
                    float ctrl2Y = y2 + 0.6666667F * (y1 - y2);
                    float ctrl1Y = lastY + 0.6666667F * (y1 - lastY);
                    bS.append(TrueTypeMetrics.formatFloat(ctrl1X)).append(" ").append(TrueTypeMetrics.formatFloat(ctrl1Y)).append(" ");
                    bS.append(TrueTypeMetrics.formatFloat(ctrl2X)).append(" ").append(TrueTypeMetrics.formatFloat(ctrl2Y)).append(" ");
                    bS.append(TrueTypeMetrics.formatFloat(x2)).append(" ").append(TrueTypeMetrics.formatFloat(y2)).append(" ");
                    bS.append("c\n");
                    lastX = x2;
                    lastY = y2;
                    break;
                }
                case 1:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    if (pbyHeight2)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                    }
                    bS.append(TrueTypeMetrics.formatFloat(x1)).append(" ").append(TrueTypeMetrics.formatFloat(y1)).append(" l\n");
                    lastX = x1;
                    lastY = y1;
                    break;
                }
                case 0:
                {
                    float x1 = (float) coords[0];
                    float y1 = (float) coords[1];
                    if (pbyHeight2)
                    {
                        x1 += this.lineWidth / 2.0F;
                        y1 += this.lineWidth / 2.0F;
                    }
                    bS.append(TrueTypeMetrics.formatFloat(x1)).append(" ").append(TrueTypeMetrics.formatFloat(y1)).append(" m\n");
                    lastX = x1;
                    lastY = y1;
                    break;
                }
                case 4:
                    bS.append("h\n");
                    break;
            }
            isEmpty = 0;
            pathIterator.next();
        }

        if (isEmpty != 0)
            return;
        if (pBReviewApply)
        {
            bS.append("W");
            // Winding rule 0 is even-odd, which PDF marks with "*"; all other shapes use non-zero.
            if (((pStroke instanceof GeneralPath)) && (((GeneralPath) pStroke).getWindingRule() == 0)) bS.append("*");
            bS.append(" n\n");
        }
        else if (pStroke2)
        {
            bS.append("f");
            if (((pStroke instanceof GeneralPath)) && (((GeneralPath) pStroke).getWindingRule() == 0)) bS.append("*");
            bS.append("\n");
        }
        else
        {
            bS.append("S\n");
        }
        this.pageBuilder.writeContent(bS.toString());
    }

    public final void strokeLine(double pInline, double pLocalX, double pLocalY, double pInlineWidth, boolean pHeight2)
    {
        moveTo(pInline, pLocalX, pHeight2);
        lineTo(pLocalY, pInlineWidth, pHeight2);
    }

    protected final void moveTo(double pLocalY2, double pLocalY, boolean pInline)
    {
        if (pInline)
        {
            pLocalY2 += this.lineWidth / 2.0F;
            pLocalY += this.lineWidth / 2.0F;
        }
        StringBuilder bS = new StringBuilder();
        bS.append(formatNumber(pLocalY2)).append(" ");
        bS.append(formatNumber(pLocalY)).append(" m\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * The segment is stroked at once, so a further lineTo needs a new moveTo.
     */
    protected final void lineTo(double pLocalY2, double pLocalY, boolean pInline)
    {
        if (pInline)
        {
            pLocalY2 += this.lineWidth / 2.0F;
            pLocalY += this.lineWidth / 2.0F;
        }

        StringBuilder sS = new StringBuilder();
        sS.append(formatNumber(pLocalY2)).append(" ");
        sS.append(formatNumber(pLocalY)).append(" l\n");
        sS.append("S\n");
        this.pageBuilder.writeContent(sS.toString());
    }

    /**
     * Sets the stroke and fill colour to the same RGB. The alpha state is written only when alpha
     * differs from the last one set here. colorClass starts at 0, so the first opaque colour also
     * writes the reset state. Each channel is masked to 0..255 and scaled, e.g. 128 becomes
     * 0.5019608.
     */
    public final void setColor(Color2 pPageFormat)
            throws IOException
    {
        if ((pPageFormat == null) || (this.pageBuilder == null)) return;
        StringBuilder bS = new StringBuilder();
        if (pPageFormat.alpha != this.colorClass)
        {
            if (pPageFormat.alpha == 255) {
                resetGraphicsState();
            }
            if (pPageFormat.alpha != 255) {
                setGraphicsState(pPageFormat.alpha);
            }
            this.colorClass = pPageFormat.alpha;
        }
        bS.append((pPageFormat.red & 0xFF) / 255.0F).append(" ");
        bS.append((pPageFormat.green & 0xFF) / 255.0F).append(" ");
        bS.append((pPageFormat.blue & 0xFF) / 255.0F).append(" RG\n");
        bS.append((pPageFormat.red & 0xFF) / 255.0F).append(" ");
        bS.append((pPageFormat.green & 0xFF) / 255.0F).append(" ");
        bS.append((pPageFormat.blue & 0xFF) / 255.0F).append(" rg\n");
        this.pageBuilder.writeContent(bS.toString());
        this.currentColor = pPageFormat;
    }

    public void resetGraphicsState()
            throws IOException
    {
        setGraphicsState(255);
    }

    /**
     * Alpha below 255 also marks the page for annotations, adds output intents and may warn about
     * transparency. 255 only selects the opaque state.
     */
    public void setGraphicsState(int pPageFormat)
            throws IOException {
        if (this.pageBuilder == null) return;
        String stateName = addAlphaState(pPageFormat);
        if (pPageFormat < 255)
        {
            if (config.warnOnTransparency())
            {
                StatusMessage.addUniqueMessage(this.renderTarget.statusMessages, StatusMessage.getMessage(7, null));
            }
            this.pageBuilder.annotationsAdded = true;
            addOutputIntents();
        }

        this.pageBuilder.writeContent("/" + stateName + " gs\n");
    }

    /**
     * A non-positive width keeps the previous one, but the current width is still written.
     */
    public final void setLineWidth(float pPageFormat)
    {
        if (pPageFormat > 0.0F) {
            this.lineWidth = pPageFormat;
        }
        if (this.pageBuilder == null) return;
        String command = formatNumber((double) this.lineWidth) + " w\n";
        this.pageBuilder.writeContent(command);
    }

    /**
     * pLocalX gives dots: round caps on a 0.1 dash turn each dash into a dot, with a gap of twice
     * the line width, e.g. width 2 writes "[0.1 4.0] 0 d". pLocalY alone gives dashes as long as
     * the line width with gaps 2.5 times it, e.g. "[2.0 5.0] 0 d". Dots win when both are set, and
     * only both false restores a solid line.
     */
    public void setDashPattern(boolean pLocalX, boolean pLocalY)
    {
        if (this.pageBuilder == null) return;
        if ((!pLocalX) && (!pLocalY))
        {
            resetLineCap();
            this.pageBuilder.writeContent("[] 0 d\n");
        }
        else
        {
            if (pLocalX)
            {
                setLineCap(1);
                this.pageBuilder.writeContent("[0.1 " + this.lineWidth * 2.0F + "] 0 d\n");
            } else {
                resetLineCap();
                this.pageBuilder.writeContent("[" + this.lineWidth + " " + this.lineWidth * 2.5D + "] 0 d\n");
            }
        }
    }

    /**
     * Resetting means the projecting square cap (2), not the butt cap (0).
     */
    public final void resetLineCap()
    {
        setLineCap(2);
    }

    public final void setLineCap(int pPageWidth)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append(pPageWidth).append(" J\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    public final void setLineJoin(int pPageX)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append(pPageX).append(" j\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Dash lengths and phase are truncated to whole units, so values below 1 become 0. A null
     * array gives a solid line.
     */
    public final void setDashArray(float[] pPageY, float pPageWidth)
    {
        if (this.pageBuilder == null) return;
        StringBuilder bS = new StringBuilder();
        bS.append("[");
        if (pPageY != null)
        {
            for (int i = 0; i < pPageY.length; i++)
            {
                bS.append((int) pPageY[i]);
                if (i < pPageY.length - 1) bS.append(" ");
            }
        }
        bS.append("] ");
        bS.append((int) pPageWidth).append(" d\n");
        this.pageBuilder.writeContent(bS.toString());
    }

    /**
     * Fills a rectangle with the image as a tiling pattern. Nothing is drawn if either size is
     * under 1 or there is no page. The rectangle is shifted by the same pHeight2 and pOffsetY
     * given to the pattern.
     */
    public final boolean drawPatternImage(CachedImage pImage, double pPageY, double pPageWidth, double pPageHeight, double pTopMargin, double pHeight2, double pOffsetY, int pPageHeight2, boolean pLeftMargin)
            throws PdfEncryptionException, IOException
    {
        if ((pPageHeight < 1.0D) || (pTopMargin < 1.0D)) return false;

        if (this.pageBuilder == null) return false;
        ImageXObject pattern = findPattern(registerImage(pImage, pImage.getName(), pLeftMargin), null, pLeftMargin);
        // patternCount is shared with gradients and grows on every call, so no pattern name
        // repeats within this builder.
        String patternName = "Pat" + this.patternCount++;
        this.pageBuilder.addTilingPattern(patternName, pattern, pPageY, pPageWidth, pHeight2, pOffsetY);
        StringBuilder bS = new StringBuilder();
        // Both q blocks are closed by the Q Q after the fill, so the pattern colour space does not
        // carry over into later drawing.
        bS.append("q").append("/Pattern cs \n/").append(patternName).append(" scn\nq\n");
        bS.append("\n");

        bS.append(pPageY + pHeight2).append(" ").append(pPageWidth + pOffsetY).append(" ").append(pPageHeight).append(" ").append(pTopMargin).append(" re f\nQ\nQ\n");
        this.pageBuilder.writeContent(bS.toString());

        return true;
    }

    /**
     * Like the tiling case, but the fill is also clipped to its rectangle between saveState and
     * restoreState.
     */
    public final boolean drawGradient(Margins pGrad, double pPageY, double pPageWidth, double pPageHeight, double pTopMargin)
            throws PdfEncryptionException, IOException
    {
        if ((pPageHeight < 1.0D) || (pTopMargin < 1.0D)) return false;

        if (this.pageBuilder == null) return false;
        String patternName = "Grad" + this.patternCount++;
        this.pageBuilder.addShadingPattern(patternName, pGrad, pPageY, pPageWidth, pPageHeight, pTopMargin);
        saveState();
        clipRect(pPageY, pPageWidth, pPageHeight, pTopMargin);
        StringBuilder bS = new StringBuilder();
        bS.append("q\n").append("/Pattern cs /").append(patternName).append(" scn\nq\n");
        bS.append("\n");
        bS.append(pPageY).append(" ").append(pPageWidth).append(" ").append(pPageHeight).append(" ").append(pTopMargin).append(" re f\nQ\nQ\n");
        this.pageBuilder.writeContent(bS.toString());
        restoreState();

        return true;
    }

    /**
     * Opens a Figure marked-content section that stays open until endFigure, which should get the
     * returned flag.
     */
    public boolean drawTaggedFigure(String pPageHeight, int pHeight2, float pVisitor, float pGhostContext150, String pInline, String pWidth) {
        boolean tagged = false;

        openMarkedContent(LayoutState.StructureType.Figure, pHeight2, pInline);
        tagged = createStructElement(LayoutState.StructureType.Figure, pPageHeight, pPageHeight, pInline, pVisitor, pGhostContext150, pWidth);
        registerParentTreeKey(pHeight2, false);
        return tagged;
    }

    public void endFigure(boolean pUntaggedMarkedContent)
    {
        if (pUntaggedMarkedContent)
        {
            resetFigureState();
        }
        closeUntaggedMarkedContent(LayoutState.StructureType.Figure);
    }

    /**
     * When the height is missing, the image's own height is used, scaled down if the given width
     * is smaller than the image. For example, a 200x100 image at width 50 gets height 25, while a
     * larger width leaves the height unscaled. A missing width takes the image's width. If the
     * image can't be read, the passed sizes stay as they are.
     */
    public final boolean drawImage(CachedImage pName, double pGhostContext150, double pInlineElement, double pWidth, double pHeight, int pVisitor, String pGhostContext1502, String pPageY, String pPageWidth, boolean pPageHeight, String pBoolean, boolean pLeftMargin)
            throws IOException
    {
        boolean tagged = false;
        try
        {
            if (pHeight <= 0.0D)
            {
                pHeight = pName.getHeight();
                if (pWidth > 0.0D)
                {
                    int imageWidth = pName.getWidth();
                    if (imageWidth > pWidth)
                    {
                        pHeight = pHeight * pWidth / imageWidth;
                    }
                }
            }

            if (pWidth <= 0.0D) pWidth = pName.getWidth();
        }
        catch (BmpFormatException localBmpFormatException)
        {
        }
        // Nothing is drawn under 1 unit in either direction, or when the image ends above y 0.
        if ((pWidth < 1.0D) || (pHeight < 1.0D)) return false;
        if (pInlineElement + pHeight < 0.0D) return false;
        if (this.pageBuilder == null) return false;
        String imageName = registerImage(pName, pName.getName(), pPageHeight);
        // Tagging happens only when pPageHeight is false and pLeftMargin is set; the same
        // condition closes the section after drawing.
        if ((!pPageHeight) && (pLeftMargin))
        {
            tagged = false;
            openMarkedContent(LayoutState.StructureType.Figure, pVisitor, pBoolean);
            tagged = createStructElement(LayoutState.StructureType.Figure, pGhostContext1502, pPageY, pBoolean, (float) pWidth, (float) pHeight, pPageWidth);
            registerParentTreeKey(pVisitor, false);
        }

        // Transformation matrix "a b c d e f" for the image orientation
        double scaleX = pWidth;
        double shearY = 0.0D;
        double shearX = 0.0D;
        double scaleY = -pHeight;
        double translateX = pGhostContext150;
        double translateY = pInlineElement + pHeight;
        switch (pName.getOrientation())
        {
            case FLIP_H:
                scaleX = -pWidth;
                translateX = pGhostContext150 + pWidth;
                break;
            case FLIP_V:
                scaleY = pHeight;
                translateY = pInlineElement;
                break;
            case FLIP_HV:
                scaleX = -pWidth;
                scaleY = pHeight;
                translateX = pGhostContext150 + pWidth;
                translateY = pInlineElement;
                break;
            case FLIP_90CCW:
                shearY = pHeight;
                shearX = -pWidth;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateX = pGhostContext150 + pWidth;
                translateY = pInlineElement;
                break;
            case ROT_90CCW:
                shearY = pHeight;
                shearX = pWidth;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateY = pInlineElement;
                break;
            case FLIP_90CW:
                shearY = -pHeight;
                shearX = pWidth;
                scaleX = 0.0D;
                scaleY = 0.0D;
                break;
            case ROT_90CW:
                shearY = -pHeight;
                shearX = -pWidth;
                scaleX = 0.0D;
                scaleY = 0.0D;
                translateX = pGhostContext150 + pWidth;
                break;
        }

        StringBuilder bS = new StringBuilder();
        bS.append("q\n").append(formatNumber(scaleX)).append(" ").append(formatNumber(shearY)).append(" ");
        bS.append(formatNumber(shearX)).append(" ").append(formatNumber(scaleY)).append(" ");
        bS.append(formatNumber(translateX)).append(" ").append(formatNumber(translateY)).append(" cm\n");
        bS.append("\t/").append(imageName).append(" Do\n");
        bS.append("Q\n");
        this.pageBuilder.writeContent(bS.toString());

        if ((!pPageHeight) && (pLeftMargin))
        {
            if (tagged == true)
            {
                resetFigureState();
            }
            closeUntaggedMarkedContent(LayoutState.StructureType.Figure);
        }

        return true;
    }

    /**
     * Finds a pattern by image name with a linear scan, else loads the image from the cache and
     * registers it. Returns null for a null name or an unreadable image.
     */
    final ImageXObject getOrLoadPattern(String pName, boolean pByHeight2)
            throws PdfEncryptionException, IOException
    {
        if (pName == null) return null;
        Iterator iterator = this.patterns.keySet().iterator();
        while (iterator.hasNext())
        {
            ImageXObject pattern = (ImageXObject) this.patterns.get(iterator.next());
            if ((pattern.imageData.getName() != null) && (pattern.imageData.getName().equals(pName))) {
                return pattern;
            }
        }
        try
        {
            return findPattern(registerImage(this.fontCache.imageCache.getImage(pName), pName, pByHeight2), null, pByHeight2);
        }
        catch (BmpFormatException localBmpFormatException) {
        }
        return null;
    }

    /**
     * Tries pString as a key first, then scans for an image named pNameAlt, and returns null when
     * both miss.
     */
    public final ImageXObject findPattern(String pString, String pNameAlt, boolean pByHeight2)
    {
        ImageXObject pattern = null;
        if (pString != null) {
            pattern = (ImageXObject) this.patterns.get(pString);
            if (pattern != null) {
                return pattern;
            }
        }
        if (pNameAlt != null) {
            Iterator iterator = this.patterns.keySet().iterator();
            while (iterator.hasNext()) {
                pattern = (ImageXObject) this.patterns.get(iterator.next());
                if ((pattern.imageData != null) && (pattern.imageData.getName() != null) && (pattern.imageData.getName().equals(pNameAlt)))
                {
                    return pattern;
                }
            }
        }
        return null;
    }
}
