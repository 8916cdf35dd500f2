/*
 * Builds a watermark annotation whose appearance is a form XObject that page-drawing code paints
 * into through the PageWriter methods. The constructor sets the annotation entries, the form's
 * bounding box and Rect, and a ProcSet array in the form's Resources, and after that put sends
 * entries into the form rather than the annotation. Watermarks chained with linkTo pass every
 * piece of content written to one back to its predecessor, recursively along the chain.
 * finishAppearance has to run before writeTo, since it registers the form, stores it as the normal
 * appearance and sets ready; until then writeTo writes nothing.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfSerializable;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.util.TextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class WatermarkAnnotation

        extends PageWriter

{

    /**
     * Set by finishAppearance; while false, writeTo skips this annotation.
     */
    public boolean ready;

    /**
     * The AP dictionary; finishAppearance puts the form's reference under N.
     */
    public PdfDictionary2 appearance;

    public PdfArray annotations;

    /**
     * Origin for applyTransform, with originY measured down from the top of the page.
     */
    private float originX;

    private float originY;

    /**
     * Rotation in degrees, converted with Math.toRadians in applyTransform.
     */
    private float rotation;

    /**
     * Multiplied by scale to get the drawing scale in applyTransform.
     */
    private float layerScale;

    /**
     * Set by linkTo; inheritResources copies this successor's form Resources and Group.
     */
    private WatermarkAnnotation nextWatermark;

    /**
     * Gets a copy of all content written to this watermark.
     */
    private WatermarkAnnotation previousWatermark;

    private PdfDictionary2 pageResources;


    public WatermarkAnnotation(
            CrossRefTable xref, PageSize page,
            float scale, boolean landscape, float x, float y,
            float angle, float layerScale, boolean printable, boolean onScreen,
            PdfDocument context) throws IOException

    {
        super(xref);

        // annotation flags: 4 = Print, 0x20 = NoView
        int flags = 0;

        // For example, printable but not onScreen gives flags 0x24.
        if (printable)

            flags = 0x4;

        if (!onScreen) {

            flags |= 0x20;
        }

        this.pageWidth = page.width ;
        this.pageHeight = page.height;
        this.layerScale = layerScale; this.landscape = landscape; this.scale = scale;
        this.context = context;
        this.originX = x;
        this.originY = y;
        this.rotation = angle;

        // put2 is used because the overridden put writes into contentStream, which is still null
        // until it is created below.
        put2("Type", new PdfName("Annot"));
        put2("Subtype", new PdfName("Watermark"));
        put2("F", new PdfNumber(flags));

        this.appearance = new PdfDictionary2(xref);

        put2("AP", this.appearance);

        this.contentStream = new ContentStream(xref);
        this.contentStream.put("Subtype", new PdfName("Form"));

        float width = this.pageWidth;
        float height = this.pageHeight;

        // Here landscape swaps the box and maps (x,y) to (y, pageWidth - x). For
        // example, on a 595x842 page the box is 842x595 and (0,0) lands at (0,595).
        if (landscape) {

            width = this.pageHeight;
            height = this.pageWidth;
            StringBuilder sb = new StringBuilder();
            sb.append("0 -1 1 0 ").append(0).append(" ").append(this.pageWidth).append(" cm\n");

            // Written first so the landscape matrix comes before every later drawing operator in
            // the form.
            writeContent(sb.toString());
        }

        PdfArray bbox = new PdfArray(xref);

        bbox.addItem(new PdfReal(0.0f));
        bbox.addItem(new PdfReal(0.0f));
        bbox.addItem(new PdfReal(width));
        bbox.addItem(new PdfReal(height));
        this.contentStream.put("BBox", bbox);

        PdfArray rect = new PdfArray(xref);

        rect.addItem(new PdfReal(0.0f));
        rect.addItem(new PdfReal(0.0f));
        rect.addItem(new PdfReal(width));
        rect.addItem(new PdfReal(height));

        put2("Rect", rect);

        // No Resources entry exists yet, so getResources creates an empty dictionary in the form.
        PdfDictionary2 dict = getResources();
        this.procSets = new PdfArray(xref);
        dict.put("ProcSet", this.procSets);
        this.procSets.addItem(new PdfName("PDF"));
        this.procSets.addItem(new PdfName("Text"));
        this.procSets.addItem(new PdfName("ImageB"));
        this.procSets.addItem(new PdfName("ImageC"));
        this.procSets.addItem(new PdfName("ImageI"));
    }

    /**
     * Shares the given dictionary's entry map rather than copying it, so changes through either
     * object show in both.
     */
    public WatermarkAnnotation(PdfDictionary2 resourceHolder)
    {

        super(resourceHolder.xref);
        this.entries = resourceHolder.entries;
    }

    /**
     * Top-level entries go into a new map and can diverge, while the appearance dictionary and the
     * form stream stay shared with orig.
     */
    public WatermarkAnnotation(WatermarkAnnotation orig)
    {

        super(orig.xref);

        this.entries = new HashMap(orig.entries);
        this.appearance = orig.appearance;
        this.contentStream = orig.contentStream;
        this.context = orig.context;
    }

    /**
     * addNewObject gives the form its objectId, which the N reference needs.
     */
    public void finishAppearance() {

        this.ready = true;
        this.xref.addNewObject(this.contentStream);
        this.appearance.put("N", new PdfReference(this.contentStream.objectId, this.xref));
    }


    /**
     * Afterwards content written to successor is also written to this watermark.
     */
    public void linkTo(WatermarkAnnotation successor)

    {

        this.nextWatermark = successor;
        this.nextWatermark.previousWatermark = this;
    }

    @Override
    public void put(String key, PdfObject2 object) {
        this.contentStream.put(key, object);
    }

    @Override
    public final void endPaint()

    {
    }

    @Override
    public void applyTransform(boolean forBackground, boolean rotate)

    {

        // The rotate argument has no effect here.
        applyTransform(forBackground);
    }


    @Override
    public final void applyTransform(boolean forBackground)

    {
        double sin_theta = Math.sin(Math.toRadians(this.rotation));

        double cos_theta = Math.cos(Math.toRadians(this.rotation));

        StringBuilder transSb = new StringBuilder();
        // Scales by scale*layerScale with y flipped and moves the origin to top-down coordinates. For
        // example, pageHeight 842 and originY 100 give a y offset of 742.
        transSb.append(TextUtil.formatNumber(this.scale * this.layerScale)).append(" 0 0 ")
                .append(TextUtil.formatNumber(-this.scale * this.layerScale)).append(" ")
                .append(TextUtil.formatNumber(this.originX)).append(" ")
                .append(TextUtil.formatNumber(this.pageHeight - this.originY)).append(" cm\n");

        // Standard PDF rotation matrix [cos sin -sin cos 0 0]; for example, 90 degrees gives cos
        // about 0 and sin 1.
        transSb.append(TextUtil.formatNumber(cos_theta)).append(" ")
                .append(TextUtil.formatNumber(sin_theta)).append(" ")
                .append(TextUtil.formatNumber(-sin_theta)).append(" ")
                .append(TextUtil.formatNumber(cos_theta)).append(" ")
                .append(0).append(" ").append(0).append(" cm\n");

        // Sets miter line joins (0) and projecting square line caps (2).
        transSb.append("0 j\n").append("2 J\n");

        writeContent(transSb.toString());
    }

    @Override
    public void addAnnotation(WatermarkAnnotation watermarkAnnotation) {

    }

    /**
     * Measures from the top edge: pageHeight 842, top margin 36, header 0 and baseline 100 give
     * 706.
     */
    @Override
    double toPdfY(double baselineY)

    {

        float topMargin = 0;

        float headerMargin = 0;

        if (this.margins != null) {

            topMargin = this.margins.top;
        }

        if (!this.inPaintMode) {
            headerMargin = this.headerHeight;
        }

        double value = this.pageHeight - topMargin - headerMargin - baselineY;

        return value;
    }

    /**
     * Shifts by the left margin, if any: 10 with a 72 margin gives 82.
     */
    @Override
    double toPdfX(double positionX)

    {

        if (this.margins != null) {

            positionX += this.margins.left;
        }

        return positionX;
    }

    /**
     * Decodes the raw stream bytes as ISO-8859-1, one character per byte; if the charset lookup
     * fails the result is an empty string.
     */
    @Override
    public String getContentText() throws PdfParseException

    {

        StringBuilder result = new StringBuilder();
        try {

            result.append(new String(this.contentStream.rawBytes, "ISO8859_1"));
        } catch (UnsupportedEncodingException ex) {
        }

        return result.toString();
    }

    /**
     * Returns the form's Resources dictionary, creating it when absent and resolving it through
     * xref when it is a reference; a failed resolve or any other object type gives null.
     */
    @Override
    final PdfDictionary2 getResources()

    {

        PdfDictionary2 result = null;
        PdfObject pdfObj = this.contentStream.get("Resources");

        if (pdfObj == null) {

            result = new PdfDictionary2(this.xref);
            this.contentStream.put("Resources", result);
        } else if (pdfObj.getType() == PdfObject2.TYPE_REFERENCE) {

            try {

                result = (PdfDictionary2)this.xref.resolve((PdfObject2)pdfObj);

            } catch (PdfParseException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        else if (pdfObj.getType() == PdfObject2.TYPE_DICTIONARY) {

            result = (PdfDictionary2)pdfObj;
        }

        return result;
    }

    /**
     * Created on first call and reused afterwards.
     */
    @Override
    public PdfArray getAnnotations()

    {

        if (this.annotations == null) {

            this.annotations = new PdfArray(this.xref);
        }

        return this.annotations;
    }

    /**
     * Forwarding recurses: after A.linkTo(B) and B.linkTo(C), text appended to C also goes to B
     * and then to A.
     */
    @Override
    public void appendRawContent(String text)

    {
        super.appendRawContent(text);

        if (this.previousWatermark != null) {

            this.previousWatermark.appendRawContent(text);
        }
    }

    /**
     * Forwards the same way as appendRawContent, so each watermark earlier in the chain gets the
     * same operators.
     */
    @Override
    public final void writeContent(String text)

    {
        super.writeContent(text);

        if (this.previousWatermark != null) {

            this.previousWatermark.writeContent(text);
        }
    }

    public void finish()

    {
    }

    /**
     * The argument is ignored and the header height stays 0, so toPdfY never subtracts a header
     * here.
     */
    @Override
    public void setHeaderHeight(float h)

    {

        this.headerHeight = 0.0F;
    }

    /**
     * The argument is ignored and the footer height stays 0.
     */
    @Override
    public void setFooterHeight(float h)

    {

        this.footerHeight = 0.0F;
    }

    public void inheritResources()

    {

        // Shares Resources and Group of the successor's form with this annotation's form (put
        // writes into the form), and does nothing when unlinked.
        if (this.nextWatermark != null) {

            put("Resources", this.nextWatermark.contentStream.get("Resources"));
            put("Group", this.nextWatermark.contentStream.get("Group"));
        }
    }

    /**
     * Does nothing until finishAppearance has set ready, so an unfinished watermark is left out of
     * the output.
     */
    @Override
    public void writeTo(PdfSerializable printer, PdfDocument doc, HashMap idx, int gen, int count)

            throws IOException, PdfEncryptionException

    {

        if (!this.ready) {

            return;
        }

        super.writeTo(printer, doc, idx, gen, count);
    }
}
