/*
 * Builds and edits one PDF page dictionary. The main constructor fills Type, MediaBox, an empty
 * Contents array, StructParents and a Resources dictionary, and later calls register fonts,
 * XObjects, shading and tiling patterns, and annotations under that page. Drawing code writes PDF
 * operators into the attached content stream. beginPaint, endPaint and applyTransform set up a
 * clip and a scaled, y-flipped coordinate system anchored at the top-left of the content box, and
 * toPdfX, toPdfY and createMatrixArray apply the same mapping to values placed outside the stream.
 * setContentStream must run before any write, and writeTo finishes the page just before it is
 * serialized.
 */
package com.melvatro.pdf.builder;

import com.melvatro.Constants;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.render.to.RenderSegment;
import com.melvatro.html.doc.render.to.PointF;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.encryption.PdfEncryptionException;
import com.melvatro.pdf.parser.CrossRefTable;
import com.melvatro.pdf.parser.PdfDocument;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfSerializable;
import com.melvatro.pdf.parser.obj.ContentStream;
import com.melvatro.pdf.parser.obj.ObjectId;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject2;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.RawStream;
import com.melvatro.util.TextUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class PageWriter extends PdfDictionary2 {
    /**
     * Set only by appendRawContent with non-empty text; prependClipAndTransform does nothing while
     * this is false.
     */
    protected boolean contentWritten;
    /**
     * Set by addAnnotation; it makes writeTo add a transparency group even when a PDF/A or UA
     * check is active.
     */
    public boolean annotationsAdded;
    /**
     * Page size in PDF points, copied from the PageSize. MediaBox and every clip and transform are
     * derived from these values.
     */
    public float pageWidth, pageHeight;
    PdfDocument context;
    /**
     * resources and fonts are the dictionaries created by the main constructor. Other methods look
     * the dictionaries up again through getResources rather than using these fields.
     */
    public PdfDictionary2 resources, fonts, extraResources;
    public PdfArray procSets;
    public ContentStream contentStream;
    /**
     * Written into the page's StructParents entry.
     */
    public int structParents;
    protected PageMargins margins;
    /**
     * Factor from layout units to PDF points. It is used in every transform, in toPdfX and toPdfY,
     * and in the tiling pattern steps.
     */
    protected float scale;
    /**
     * Stored already multiplied by scale, so they are in PDF points while margins are used
     * unscaled.
     */
    protected float headerHeight, footerHeight, bottomGap;
    protected boolean landscape;
    /**
     * True between beginPaint and endPaint. While true, the clip and the transform ignore the
     * header, footer and bottom gap, so drawing covers the whole margin box.
     */
    protected boolean inPaintMode;
    /**
     * When positive, prependClipAndTransform uses it as the clip width instead of the width
     * between the margins.
     */
    protected double clipWidth;

    public void setHeaderHeight(float val) {
        headerHeight = val;
    }

    public void setFooterHeight(float val) {
        footerHeight = val;
    }

    /**
     * Creates a new page for output. MediaBox truncates the size to whole points, so a width of
     * 595.5 becomes 595. Contents starts as an empty array that setContentStream fills.
     */
    public PageWriter(CrossRefTable xref, PageSize pageSize, PageMargins marginIn, boolean landscape, float scale, float headerHeight, float footerHeight, float bottomGapAddition, int structParents, PdfDocument context) {
        super(xref);

        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        margins = marginIn;
        this.scale = scale;
        this.landscape = landscape;
        this.structParents = structParents;

        // Example: a header of 40 with scale 0.75 is stored as 30 points.
        this.headerHeight = headerHeight * scale;
        this.footerHeight = footerHeight * scale;
        this.bottomGap = bottomGapAddition * scale;

        this.context = context;

        putEntry("Type", new PdfName("Page"));
        PdfArray mediaBoxArray = new PdfArray(xref);
        mediaBoxArray.addItem(new PdfNumber(0));
        mediaBoxArray.addItem(new PdfNumber(0));
        mediaBoxArray.addItem(new PdfNumber((int) pageWidth));
        mediaBoxArray.addItem(new PdfNumber((int) pageHeight));
        putEntry("MediaBox", mediaBoxArray);
        putEntry("Contents", new PdfArray(xref));
        putEntry("StructParents", new PdfNumber(structParents));

        resources = new PdfDictionary2(xref);
        putEntry("Resources", resources);

        fonts = new PdfDictionary2(xref);
        resources.putEntry("Font", fonts);

        procSets = new PdfArray(xref);
        resources.putEntry("ProcSet", procSets);
        procSets.addItem(new PdfName("PDF"));
        procSets.addItem(new PdfName("Text"));
        procSets.addItem(new PdfName("ImageB"));
        procSets.addItem(new PdfName("ImageC"));
        procSets.addItem(new PdfName("ImageI"));
    }

    /**
     * Wraps a page read from a file by sharing its entries map. Margins, scale and contentStream
     * keep their defaults of null and 0, so the drawing and prepend methods need them set before
     * use.
     */
    public PageWriter(PdfDictionary2 loadedPage) {
        super(loadedPage.xref);
        entries = loadedPage.entries;
    }

    public PageWriter(CrossRefTable xref) {
        super(xref);
    }

    /**
     * Contents must already be an array, since it is cast. The stream is appended to it by
     * reference and becomes the target of writeContent, so this call has to come before any
     * drawing.
     */
    public void setContentStream(ContentStream contentStream) {
        PdfArray contents = (PdfArray) get("Contents");
        contents.addItem(new PdfReference(contentStream.objectId, this.xref));
        this.contentStream = contentStream;
    }

    /**
     * Pushes a graphics state that only endPaint pops. inPaintMode is set first so that the clip
     * and the transform leave out the header and footer. A background gets no clip and only a
     * marker comment. Rotation is dropped once the document context is closed.
     */
    public void beginPaint(boolean forBackground, boolean isRotated) {
        inPaintMode = true;
        saveGraphicsState();
        if (!forBackground) {
            clipToPageBox();
        } else {
            writeContent("% start background\n");
        }
        applyTransform(forBackground, context.closed ? false : isRotated);
    }

    /**
     * Emits the Q that matches the q written by beginPaint, which restores the clip and transform
     * in force before painting.
     */
    public void endPaint() {
        inPaintMode = false;
        writeContent("Q % reset paint mode to default\n");
    }

    public void saveGraphicsState() {
        writeContent("q\n");
    }

    /**
     * Clips to the content box with "x y w h re W n", and the "n" ends the path without painting
     * it. Example with a 612x792 page, 36 on every margin, header 20, footer 30 and gap 10,
     * outside paint mode: x 36, y 36+40=76, w 540, h 720-40-20=660. The box therefore runs up to
     * 736, which is 792-36-20.
     */
    public void clipToPageBox() {
        float topGap = inPaintMode ? 0f : headerHeight;
        float bottomGapAdjustment = inPaintMode ? 0f : footerHeight + bottomGap;
        StringBuilder sb = new StringBuilder();
        sb.append(margins.left).append(" ");
        sb.append(margins.bottom + bottomGapAdjustment).append(" ");
        sb.append(pageWidth - margins.left - margins.right).append(" ");
        sb.append((pageHeight - margins.top - margins.bottom) - (bottomGapAdjustment) - (topGap)).append(" re W n\n");
        writeContent(sb.toString());
    }

    /**
     * Affects only output produced after the call. The header, footer and gap heights computed in
     * the constructor keep the factor they were built with.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void applyTransform(boolean forBackground) {
        applyTransform(forBackground, false);
    }

    /**
     * Sets up the layout coordinate system: x and y are scaled, y is negated, and the origin is
     * moved to the top-left of the content box. Example: scale 0.75, left 36, top 36, header 20,
     * not in paint mode gives "0.75 0 0 -0.75 36 736 cm", so layout y 0 lands at 736 and y grows
     * downward. A background is anchored at the page corner instead of the margins. The trailing
     * "0 j" and "2 J" select a miter line join and a projecting square line cap.
     */
    public void applyTransform(boolean forBackground, boolean rotate) {
        StringBuilder sb = new StringBuilder();
        if (rotate) {
            // Maps x' = y + (pageWidth - pageHeight) and y' = pageHeight - x. For 612x792 the
            // offsets are -180 and 792. It is written before the scaling matrix, so the scaling is
            // applied inside the rotated space.
            sb.append("0 -1 1 0 ").append(pageWidth - pageHeight).append(" ").append(pageHeight).append(" cm\n");
        }
        float translateX = !forBackground && margins != null ? margins.left : 0f;
        float translateY = !forBackground && margins != null ? margins.top : 0f;
        sb.append(TextUtil.formatNumber(scale)).append(" 0 0 ").append(TextUtil.formatNumber(-scale)).append(" ").append(translateX).append(" ").append(pageHeight - translateY - (inPaintMode ? 0f : headerHeight)).append(" cm\n");
        sb.append("0 j\n2 J\n");
        writeContent(sb.toString());
    }

    /**
     * Emits the six entries a b c d e f as one "cm" operator, which multiplies them into the
     * current transform. The array needs at least six elements.
     */
    public void concatMatrix(double[] matrixArr) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtil.formatNumber(matrixArr[0])).append(" ");
        sb.append(TextUtil.formatNumber(matrixArr[1])).append(" ");
        sb.append(TextUtil.formatNumber(matrixArr[2])).append(" ");
        sb.append(TextUtil.formatNumber(matrixArr[3])).append(" ");
        sb.append(TextUtil.formatNumber(matrixArr[4])).append(" ");
        sb.append(TextUtil.formatNumber(matrixArr[5])).append(" cm\n");
        writeContent(sb.toString());
    }

    /**
     * Builds the same scale, flip and offset as applyTransform for non-background, unrotated
     * drawing, as an array for a pattern Matrix. margins must be set.
     */
    final PdfArray createMatrixArray() {
        PdfArray matrix = new PdfArray(xref);
        matrix.addItem(new PdfReal(scale));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfNumber(0));
        matrix.addItem(new PdfReal(-scale));
        matrix.addItem(new PdfReal(margins.left));
        // Like applyTransform, this subtracts the header only outside paint mode.
        matrix.addItem(new PdfReal(pageHeight - margins.top - (inPaintMode ? 0f : headerHeight)));

        return matrix;
    }

    /**
     * Converts a layout y to absolute PDF y with the same mapping as the transform. Example: y
     * 100, scale 0.75, height 792, top 36, header 20 gives 792-36-20-75 = 661.
     */
    double toPdfY(double yVal) {
        return pageHeight - margins.top - (inPaintMode ? 0f : headerHeight) - yVal * scale;
    }

    /**
     * Example: x 100, left 36 and scale 0.75 give 36+75 = 111.
     */
    double toPdfX(double xVal) {
        return margins.left + xVal * scale;
    }

    /**
     * Joins the page's content streams into one string, decoding with ISO-8859-1 so each byte
     * becomes exactly one char. Contents may be a single reference or an array of them.
     */
    public String getContentText() throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        com.melvatro.pdf.parser.obj.PdfObject contentsObject = get("Contents");
        try {
            if (contentsObject instanceof PdfReference) {
                PdfObject2 content = this.xref.resolve((PdfObject2) contentsObject);
                // TYPE_CONTENT_STREAM objects are read as ContentStream and TYPE_STREAM as RawStream. When both
                // encodedBytes and rawBytes are set, both are appended, in that order.
                if (content.getType() == PdfObject2.TYPE_CONTENT_STREAM) {
                    if (((ContentStream) content).encodedBytes != null) {
                        stringBuilder.append(new String(((ContentStream) content).encodedBytes, "ISO8859_1"));
                    }
                }
                if (content.getType() == PdfObject2.TYPE_STREAM) {
                    if (((RawStream) content).stream != null) {
                        stringBuilder.append(new String(((RawStream) content).stream.toByteArray(), "ISO8859_1"));
                    }
                }
                if (content.getType() == PdfObject2.TYPE_CONTENT_STREAM) {
                    if (((ContentStream) content).rawBytes != null) {
                        stringBuilder.append(new String(((ContentStream) content).rawBytes, "ISO8859_1"));
                    }
                }
            } else {
                // If Contents is neither a reference nor null, this cast throws
                // ClassCastException.
                PdfArray contentArray = (PdfArray) contentsObject;
                // A page without Contents yields an empty string.
                if (contentArray == null) {
                    return "";
                }
                // Streams are joined in array order with no separator between them.
                for (int i = 0; i < contentArray.size(); i++) {
                    PdfObject2 content = this.xref.resolve(contentArray.getItem(i));
                    if (content.getType() == PdfObject2.TYPE_CONTENT_STREAM) {
                        if (((ContentStream) content).encodedBytes != null) {
                            stringBuilder.append(new String(((ContentStream) content).encodedBytes, "ISO8859_1"));
                        }
                    }
                    if (content.getType() == PdfObject2.TYPE_STREAM) {
                        if (((RawStream) content).stream != null) {
                            stringBuilder.append(new String(((RawStream) content).stream.toByteArray(), "ISO8859_1"));
                        }
                    }
                    if (content.getType() == PdfObject2.TYPE_CONTENT_STREAM) {
                        if (((ContentStream) content).rawBytes != null) {
                            stringBuilder.append(new String(((ContentStream) content).rawBytes, "ISO8859_1"));
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
        }

        return stringBuilder.toString();
    }

    /**
     * Adds a name-to-reference entry under the page's /XObject dictionary, which is created the
     * first time it is needed. Only the id and the name are used.
     */
    public void addXObject(ImageDataProvider idp, ObjectId xObjectId, String resourceName) throws IOException {
        PdfDictionary2 pageResource = getResources();
        PdfDictionary2 pageXObjects = (PdfDictionary2) pageResource.get("XObject");
        if (pageXObjects == null) {
            pageXObjects = new PdfDictionary2(this.xref);
            pageResource.put("XObject", pageXObjects);
        }
        pageXObjects.put(resourceName, new PdfReference(xObjectId, this.xref));
    }

    /**
     * Links the annotation by reference, then appends any extra annotation items it carries. The
     * flag set here forces a transparency group in writeTo.
     */
    public void addAnnotation(WatermarkAnnotation annotation) throws IOException {
        PdfArray annots = (PdfArray) getAnnotations();
        annots.addItem(new PdfReference(annotation.objectId, this.xref));
        PdfArray optionalDictionary = annotation.getAnnotations();
        if (optionalDictionary != null) {
            annots.addAllItems(optionalDictionary);
        }
        annotationsAdded = true;
    }

    /**
     * Embeds a Square annotation directly in Annots without registering it as an indirect object.
     * Rect is built from toPdfX and toPdfY of opposite corners, and because y is flipped, the
     * second y is the lower one. Empty or null contents leave out the Contents entry.
     */
    public void addSquareAnnotation(Bounds bounds, String contents) throws IOException {
        PdfArray annots = (PdfArray) getAnnotations();

        PdfDictionary2 annotation = new PdfDictionary2(this.xref);
        annotation.put("Subtype", new PdfName("Square"));
        if (contents != null && contents.length() != 0) {
            annotation.put("Contents", new PdfString(contents));
        }
        PdfArray rect = new PdfArray(this.xref);
        rect.addItem(new PdfReal((float) toPdfX(bounds.x)));
        rect.addItem(new PdfReal((float) toPdfY(bounds.y)));
        rect.addItem(new PdfReal((float) toPdfX(bounds.x + bounds.width)));
        rect.addItem(new PdfReal((float) toPdfY(bounds.y + bounds.height)));
        annotation.put("Rect", rect);
        annotation.put("F", new PdfNumber(288));

        annots.addItem(annotation);
    }

    /**
     * Without content bytes, only a log entry is made and no annotation is created. Otherwise it
     * registers four indirect objects: the embedded file stream, the file spec that points to it
     * through EF, an appearance form, and the FileAttachment annotation. Only the annotation is
     * referenced from Annots.
     */
    public void addFileAttachment(String filename, String description, Bounds bounds, byte[] content) throws IOException {
        if (content == null) {
            context.log(8, "Cannot load attachment " + filename + ":" + description);
            return;
        }

        PdfArray annots = (PdfArray) getAnnotations();

        ContentStream embeddedFile = new ContentStream(this.xref);
        this.xref.addNewObject(embeddedFile);
        embeddedFile.put("Type", new PdfName("EmbeddedFile"));
        // Size records the length of the unencoded bytes, for example 2048 for a 2048-byte file.
        embeddedFile.put("Size", new PdfNumber(content.length));
        embeddedFile.setRawBytes(content);

        PdfDictionary2 fileSpec = new PdfDictionary2(this.xref);
        this.xref.addNewObject(fileSpec);
        fileSpec.put("Type", new PdfName("Filespec"));
        fileSpec.put("UF", new PdfString(filename));
        fileSpec.put("F", new PdfString(filename));
        PdfDictionary2 ef = new PdfDictionary2(this.xref);
        ef.put("F", new PdfReference(embeddedFile.objectId, this.xref));
        fileSpec.put("EF", ef);

        PdfArray bbox = new PdfArray(this.xref);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        // The form's box is the annotation's size at the origin, or 0x0 when there are no bounds.
        bbox.addItem(new PdfReal(bounds != null ? (float) bounds.width : 0));
        bbox.addItem(new PdfReal(bounds != null ? (float) bounds.height : 0));

        ContentStream appearanceForm = new ContentStream(this.xref);
        this.xref.addNewObject(appearanceForm);
        appearanceForm.put("Type", new PdfName("XObject"));
        appearanceForm.put("Subtype", new PdfName("Form"));
        appearanceForm.put("FormType", new PdfNumber(1));
        appearanceForm.put("BBox", bbox);
        PdfArray procSetArr = new PdfArray(this.xref);
        procSetArr.addItem(new PdfName("PDF"));
        PdfDictionary2 resourceDictionary = new PdfDictionary2(this.xref);
        resourceDictionary.put("ProcSet", procSetArr);
        appearanceForm.put("Resources", resourceDictionary);
        // A stream holding only a PDF comment line, so the appearance draws nothing visible.
        appearanceForm.appendContent("%\n");

        PdfDictionary2 annotation = new PdfDictionary2(this.xref);
        this.xref.addNewObject(annotation);
        annotation.put("Subtype", new PdfName("FileAttachment"));
        // T is set only together with Contents, so an attachment with no description has neither
        // entry.
        if (description != null && description.length() != 0) {
            annotation.put("Contents", new PdfString(description));
            annotation.put("T", new PdfString("Attachment"));
        }
        // Without bounds, the annotation gets no Rect and no appearance, only the file spec.
        if (bounds != null) {
            PdfArray rect = new PdfArray(this.xref);
            rect.addItem(new PdfReal((float) toPdfX(bounds.x)));
            rect.addItem(new PdfReal((float) toPdfY(bounds.y)));
            rect.addItem(new PdfReal((float) toPdfX(bounds.x + bounds.width)));
            rect.addItem(new PdfReal((float) toPdfY(bounds.y + bounds.height)));
            annotation.put("Rect", rect);
            PdfDictionary2 appearance = new PdfDictionary2(this.xref);
            // The down and normal appearances share one form object.
            appearance.put("D", new PdfReference(appearanceForm.objectId, this.xref));
            appearance.put("N", new PdfReference(appearanceForm.objectId, this.xref));
            annotation.put("AP", appearance);
        }
        annotation.put("FS", new PdfReference(fileSpec.objectId, this.xref));

        annots.addItem(new PdfReference(annotation.objectId, this.xref));
    }

    /**
     * Registers a radial shading pattern (ShadingType 3) under /Pattern. Only the gradient's
     * colors and points are used, and only the red, green and blue channels, each divided by 255
     * to fall in the 0..1 range.
     */
    public void addShadingPattern(String resourceName, RenderSegment gradient, double pageOffsetX, double pageOffsetY, double width, double height) throws IOException {
        PdfDictionary2 pageResource = getResources();
        PdfDictionary2 pagePatterns = (PdfDictionary2) pageResource.get("Pattern");
        if (pagePatterns == null) {
            pagePatterns = new PdfDictionary2(this.xref);
            pageResource.put("Pattern", pagePatterns);
        }

        RgbaColor color0 = gradient.startColor;
        RgbaColor color1 = gradient.endColor;
        PointF point0 = gradient.startPoint;
        PointF point1 = gradient.endPoint;

        // Exponential interpolation (FunctionType 2) from startColor at input 0 to endColor at
        // input 1.
        PdfDictionary2 function0 = new PdfDictionary2(this.xref);
        PdfArray domain0 = new PdfArray(this.xref);
        domain0.addItem(new PdfNumber(0));
        domain0.addItem(new PdfNumber(1));
        function0.put("Domain", domain0);
        PdfArray c0_0 = new PdfArray(this.xref);
        c0_0.addItem(new PdfReal(color0.red / 255f));
        c0_0.addItem(new PdfReal(color0.green / 255f));
        c0_0.addItem(new PdfReal(color0.blue / 255f));
        function0.put("C0", c0_0);
        PdfArray c1_0 = new PdfArray(this.xref);
        c1_0.addItem(new PdfReal(color1.red / 255f));
        c1_0.addItem(new PdfReal(color1.green / 255f));
        c1_0.addItem(new PdfReal(color1.blue / 255f));
        function0.put("C1", c1_0);
        function0.put("FunctionType", new PdfNumber(2));
        function0.put("N", new PdfReal(2.799999952316284f));

        // Second part of the stitched function. It is reached only at input 1, because the Bounds
        // below split the domain there.
        PdfDictionary2 function1 = new PdfDictionary2(this.xref);
        PdfArray domain1 = new PdfArray(this.xref);
        domain1.addItem(new PdfNumber(0));
        domain1.addItem(new PdfNumber(1));
        function1.put("Domain", domain1);
        PdfArray c0_1 = new PdfArray(this.xref);
        c0_1.addItem(new PdfReal(0.9290000200271606f));
        c0_1.addItem(new PdfReal(0.3569999933242798f));
        c0_1.addItem(new PdfReal(1.0f));
        function1.put("C0", c0_1);
        PdfArray c1_1 = new PdfArray(this.xref);
        c1_1.addItem(new PdfReal(0.9409999847412109f));
        c1_1.addItem(new PdfReal(0.4000000059604645f));
        c1_1.addItem(new PdfReal(1.0f));
        function1.put("C1", c1_1);
        function1.put("FunctionType", new PdfNumber(2));
        function1.put("N", new PdfReal(1.3739999532699585f));

        // Stitching function (FunctionType 3). Bounds [1] makes the first part cover [0,1], and
        // Encode [1 0] feeds it 1-t. So t=0 gives function0(1), which is endColor, and t=1 gives
        // function0(0), which is startColor.
        PdfDictionary2 function = new PdfDictionary2(this.xref);
        PdfArray domain = new PdfArray(this.xref);
        domain.addItem(new PdfNumber(0));
        domain.addItem(new PdfNumber(1));
        function.put("Domain", domain);
        PdfArray functions = new PdfArray(this.xref);
        functions.addItem(function0);
        functions.addItem(function1);
        function.put("Functions", functions);
        PdfArray bounds = new PdfArray(this.xref);
        bounds.addItem(new PdfReal(1.0f));
        function.put("Bounds", bounds);
        PdfArray encode = new PdfArray(this.xref);
        encode.addItem(new PdfNumber(1));
        encode.addItem(new PdfNumber(0));
        encode.addItem(new PdfNumber(0));
        encode.addItem(new PdfNumber(1));
        function.put("Encode", encode);
        function.put("FunctionType", new PdfNumber(3));

        PdfDictionary2 shading = new PdfDictionary2(this.xref);
        shading.put("ShadingType", new PdfNumber(3));
        shading.put("ColorSpace", new PdfName("DeviceRGB"));
        shading.put("Function", function);
        // Coords are [x0 y0 r0 x1 y1 r1]. Both circles are centered at the start point; the first
        // has the radius of the distance to the end point and the second has radius 0. With the
        // reversed encoding above, the center gets startColor and the outer circle gets endColor.
        // Example: start (10,10) and end (10,40) give circles of radius 30 and 0.
        PdfArray coords = new PdfArray(this.xref);
        coords.addItem(new PdfReal(point0.x));
        coords.addItem(new PdfReal(point0.y));
        coords.addItem(new PdfReal(point1.distanceTo(point0)));
        coords.addItem(new PdfReal(point0.x));
        coords.addItem(new PdfReal(point0.y));
        coords.addItem(new PdfReal(0.0f));
        shading.put("Coords", coords);
        // Both ends are extended, so color continues inside the inner circle and beyond the outer
        // one.
        PdfArray extend = new PdfArray(this.xref);
        extend.addItem(new PdfBoolean(true));
        extend.addItem(new PdfBoolean(true));
        shading.put("Extend", extend);

        PdfDictionary2 shadingPattern = new PdfDictionary2(this.xref);
        shadingPattern.put("Type", new PdfName("Pattern"));
        shadingPattern.put("PatternType", new PdfNumber(2));
        shadingPattern.put("Shading", shading);
        // The pattern matrix maps the layout-unit coordinates above into page space, in the same
        // way the drawing transform does.
        shadingPattern.put("Matrix", createMatrixArray());

        this.xref.addNewObject(shadingPattern);
        pagePatterns.put(resourceName, new PdfReference(shadingPattern.objectId, this.xref));
    }

    /**
     * Creates a colored tiling pattern that repeats the image and registers it under /Pattern with
     * the given name, which is also returned. The image is drawn by scaling the unit square to the
     * tile size in points. Example: a 100x80 tile at scale 0.75 uses "75 0 0 60 0 0 cm" and steps
     * of 75 and 60.
     */
    String addTilingPattern(String resourceName, ImageXObject image, double x, double y, double offsetX, double offsetY, int tileWidth, int tileHeight) throws IOException {
        ContentStream tiling = new ContentStream(this.xref);
        this.xref.addNewObject(tiling);

        // the tile is the background-size the box resolved (the image's own size by default)
        StringBuilder patternStringBuilder = new StringBuilder();
        patternStringBuilder.append("q\n").append(TextUtil.formatNumber(tileWidth * scale)).append(" 0 0 ").append(TextUtil.formatNumber(tileHeight * scale)).append(" ").append(0).append(" ").append(0).append(" cm\n").append("\t/").append(image.resourceName).append(" Do\nQ\n");
        tiling.appendContent(patternStringBuilder.toString());
        tiling.put("PatternType", new PdfNumber(1));
        tiling.put("TilingType", new PdfNumber(1));
        tiling.put("PaintType", new PdfNumber(1));

        PdfArray matrixArray = new PdfArray(this.xref);
        matrixArray.addItem(new PdfReal(1.0f));
        matrixArray.addItem(new PdfNumber(0));
        matrixArray.addItem(new PdfNumber(0));
        matrixArray.addItem(new PdfReal(1.0f));
        // A pattern matrix maps to the page's default space, not the current "cm" state, so the
        // anchor is given in absolute PDF coordinates. That anchor is the box origin moved by the
        // background offset, where drawPatternImage starts its fill.
        matrixArray.addItem(new PdfReal((float) toPdfX(x + offsetX)));
        matrixArray.addItem(new PdfReal((float) toPdfY(y + offsetY)));
        tiling.put("Matrix", matrixArray);

        if (image != null) {
            PdfDictionary2 resources = new PdfDictionary2(this.xref);
            tiling.put("Resources", resources);
            PdfDictionary2 xobjectDictionary = new PdfDictionary2(this.xref);
            resources.put("XObject", xobjectDictionary);

            xobjectDictionary.put(image.resourceName, new PdfReference(image.objectId, this.xref));
            // The mask image is registered too, so that the pattern's own resources also cover the
            // mask.
            if (image.maskImage != null) {
                xobjectDictionary.put(image.maskImage.resourceName, new PdfReference(image.maskImage.objectId, this.xref));
            }
            if (context != null) {
                // Under a PDF/A or UA check, the pattern's resources get the document's color
                // space entry.
                if (context.standard.isPdfAOrUaCheck()) {
                    PdfDictionary2 colorSpace = context.createResourceDict(this.xref);
                    resources.putEntry("ColorSpace", colorSpace);
                }
            }
        }
        PdfArray bbox = new PdfArray(this.xref);
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(0));
        bbox.addItem(new PdfNumber(tileWidth));
        bbox.addItem(new PdfNumber(tileHeight));

        tiling.put("BBox", bbox);
        // The steps are in points because the pattern matrix above has no scaling, which makes
        // tiles repeat every tile size times scale.
        PdfReal xStep = new PdfReal(tileWidth * scale);
        PdfReal yStep = new PdfReal(tileHeight * scale);
        tiling.put("XStep", xStep);
        tiling.put("YStep", yStep);

        PdfDictionary2 pageResource = getResources();
        PdfDictionary2 pagePatterns = (PdfDictionary2) pageResource.get("Pattern");
        if (pagePatterns == null) {
            pagePatterns = new PdfDictionary2(this.xref);
            pageResource.put("Pattern", pagePatterns);
        }
        pagePatterns.put(resourceName, new PdfReference(tiling.objectId, this.xref));
        return resourceName;
    }

    /**
     * Adds the font reference under its name only when that name is still free. The first
     * registration wins, and a later font with the same name keeps the old reference.
     */
    public void addFont(FontDictionary fontInstance) throws IOException {
        PdfDictionary2 pageResource = getResources();
        PdfDictionary2 pageFont = (PdfDictionary2) pageResource.get("Font");
        if (pageFont == null) {
            pageFont = new PdfDictionary2(this.xref);
            pageResource.put("Font", pageFont);
        }

        if ((PdfReference) pageFont.get(fontInstance.getFontName()) == null) {
            pageFont.put(fontInstance.getFontName(), new PdfReference(fontInstance.objectId, this.xref));
        }
    }

    /**
     * Returns the page's resource dictionary, creating an empty one if Resources is missing. A
     * reference is resolved through the xref. If resolution fails, the stack trace is printed and
     * null is returned, and null is also returned for any other value type.
     */
    PdfDictionary2 getResources() {
        PdfDictionary2 dictionary = null;
        com.melvatro.pdf.parser.obj.PdfObject value = get("Resources");
        if (value == null) {
            dictionary = new PdfDictionary2(this.xref);
            put("Resources", dictionary);
        } else if (value.getType() == PdfObject2.TYPE_REFERENCE) {
            try {
                dictionary = (PdfDictionary2) this.xref.resolve((PdfObject2) value);
            } catch (PdfParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (value.getType() == PdfObject2.TYPE_DICTIONARY) {
            dictionary = (PdfDictionary2) value;
        }

        return dictionary;
    }

    /**
     * Same lookup as getResources for Annots, creating an empty array when it is absent. Only
     * PdfParseException is caught, so an IOException from resolving propagates to the caller.
     */
    public PdfArray getAnnotations() throws IOException {
        PdfArray arr = null;
        com.melvatro.pdf.parser.obj.PdfObject value = get("Annots");
        if (value == null) {
            arr = new PdfArray(this.xref);
            put("Annots", arr);
        } else if (value.getType() == PdfObject2.TYPE_REFERENCE) {
            try {
                arr = (PdfArray) this.xref.resolve((PdfObject2) value);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        } else if (value.getType() == PdfObject2.TYPE_ARRAY) {
            arr = (PdfArray) value;
        }

        return arr;
    }

    /**
     * Same lookup for the /XObject dictionary inside the resources, creating it when it is
     * missing.
     */
    public PdfDictionary2 getXObjects() throws IOException {
        PdfDictionary2 resources = getResources();
        PdfDictionary2 xObjects = null;
        com.melvatro.pdf.parser.obj.PdfObject value = resources.get("XObject");
        if (value == null) {
            xObjects = new PdfDictionary2(this.xref);
            resources.put("XObject", xObjects);
        } else if (value.getType() == PdfObject2.TYPE_REFERENCE) {
            try {
                xObjects = (PdfDictionary2) this.xref.resolve((PdfObject2) value);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        } else if (value.getType() == PdfObject2.TYPE_DICTIONARY) {
            xObjects = (PdfDictionary2) value;
        }
        return xObjects;
    }

    /**
     * Collects the values of the XObject, Pattern and Font dictionaries, in that order. Those
     * values are what the add methods stored, mostly references, and they are not resolved here.
     */
    public Collection<PdfObject2> getAllResources() throws IOException {
        ArrayList<PdfObject2> allResources = new ArrayList<PdfObject2>();
        try {
            PdfDictionary2 resources = getResources();
            if (resources != null) {
                PdfDictionary2 dict = (PdfDictionary2) this.xref.resolve((PdfObject2) resources.get("XObject"));
                if (dict != null) {
                    allResources.addAll(dict.values());
                }
                dict = (PdfDictionary2) this.xref.resolve((PdfObject2) resources.get("Pattern"));
                if (dict != null) {
                    allResources.addAll(dict.values());
                }
                dict = (PdfDictionary2) this.xref.resolve((PdfObject2) resources.get("Font"));
                if (dict != null) {
                    allResources.addAll(dict.values());
                }
            }
        } catch (PdfParseException e) {
            e.printStackTrace();
        }

        return allResources;
    }

    /**
     * Fills resourceMapping with page resource references that duplicate an object already in
     * referencesToBaseList. The page entries themselves are not rewritten. A reference already
     * present in the mapping is skipped.
     */
    public void mergeDuplicateResources(HashSet referencesToBaseList, HashMap resourceMapping) throws IOException {
        String[] resourceNames = new String[]{"XObject", "Pattern", "Font"};
        PdfDictionary2 resources = getResources();
        if (resources != null) {
            for (int loop = 0; loop < resourceNames.length; loop++) {
                com.melvatro.pdf.parser.obj.PdfObject resDic = resources.get(resourceNames[loop]);
                PdfDictionary2 dict = (PdfDictionary2) this.xref.resolve((PdfObject2) resDic);
                if (dict != null) {
                    Iterator<String> keys = dict.entries.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        com.melvatro.pdf.parser.obj.PdfObject o = dict.get(key);
                        if (o instanceof PdfReference) {
                            PdfReference imgRef = (PdfReference) o;
                            // The lookup key is the reference's object id, the same key written by
                            // the put below.
                            imgRef = (PdfReference) resourceMapping.get(imgRef.reference);

                            if (imgRef == null) {
                                PdfReference pageRef = (PdfReference) o;
                                PdfDictionary imgDictionary = (PdfDictionary) this.xref.resolve((PdfObject2) pageRef);

                                // find an equal resource among the base references and map to it
                                Iterator refs = referencesToBaseList.iterator();
                                while (refs.hasNext()) {
                                    PdfObject2 candidate = (PdfObject2) refs.next();
                                    if (candidate instanceof PdfReference) {
                                        PdfReference baseListRef = (PdfReference) candidate;
                                        // Each base reference is resolved through its own xref, so
                                        // base objects can come from another cross-reference
                                        // table. Equality is checked on the resolved dictionaries,
                                        // and the first equal one is used.
                                        PdfDictionary base = (PdfDictionary) baseListRef.xref.resolve((PdfObject2) baseListRef);
                                        if (base.equals(imgDictionary)) {
                                            resourceMapping.put(pageRef.reference, baseListRef);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends text as ISO-8859-1 bytes to the stream's rawBytes by copying both arrays into a new
     * one. For example, 10 existing bytes plus "q\n" give 12. Null or empty text returns before
     * contentWritten is set.
     */
    public void appendRawContent(String stringContent) {
        if (stringContent == null || stringContent.length() == 0) {
            return;
        }
        contentWritten = true;
        byte[] bytesToWrite = stringContent.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        if (contentStream.rawBytes != null && contentStream.rawBytes.length != 0) {
            byte[] content = new byte[contentStream.rawBytes.length + bytesToWrite.length];
            System.arraycopy(contentStream.rawBytes, 0, content, 0, contentStream.rawBytes.length);
            System.arraycopy(bytesToWrite, 0, content, contentStream.rawBytes.length, bytesToWrite.length);
            contentStream.rawBytes = content;
        } else {
            contentStream.rawBytes = bytesToWrite;
        }
    }

    /**
     * Goes through the stream's own appendContent and does not set contentWritten, so on its own
     * it does not trigger prependClipAndTransform.
     */
    public void writeContent(String text) {
        contentStream.appendContent(text);
    }

    /**
     * Puts a clip and the layout transform in front of raw content, so that raw operators written
     * in layout units land inside the content box. It runs only after appendRawContent has written
     * something. The modified flag, set at the end, keeps repeated calls from prepending twice.
     */
    public void prependClipAndTransform() {
        if (!contentWritten) {
            return;
        }
        try {
            ContentStream contentStream = this.contentStream;
            if (contentStream.modified) {
                return;
            }
            StringBuilder sb = new StringBuilder();

            // Example: a 612x792 page with 36 on every margin, footer 30 and header 20 gives the
            // rectangle 36, 66, 540, 670. Here the bottom gap is not subtracted.
            sb.append(margins.left).append(" ");
            sb.append(margins.bottom + footerHeight).append(" ");
            if (clipWidth > 0) {
                sb.append(clipWidth).append(" ");
            } else {
                sb.append(pageWidth - margins.left - margins.right).append(" ");
            }
            sb.append((pageHeight - margins.top - margins.bottom) - (footerHeight) - (headerHeight)).append(" re W n\n");

            sb.append("% modifyCTM\n");
            // Outside paint mode this is the same matrix as applyTransform: for scale 0.75 it is
            // "0.75 0 0 -0.75 36 736 cm".
            sb.append(scale).append(" 0 0 ").append(-scale).append(" ").append(margins.left).append(" ").append(pageHeight - margins.top - headerHeight).append(" cm\n");

            byte[] b = sb.toString().getBytes();
            byte[] newArray = new byte[b.length + contentStream.rawBytes.length];
            System.arraycopy(b, 0, newArray, 0, b.length);
            System.arraycopy(contentStream.rawBytes, 0, newArray, b.length, contentStream.rawBytes.length);
            contentStream.rawBytes = newArray;
            // Set only after the new array is in place, so a failure before this line leaves both
            // the bytes and the flag unchanged.
            contentStream.modified = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a transparency group to a page without a context when its document has no PDF/A or UA
     * check, and to any page with annotations. A page whose context has that check gets the color
     * space resource instead. prependClipAndTransform must run before super.writeTo so the
     * prepended bytes are part of the serialized stream.
     */
    @Override
    public void writeTo(PdfSerializable context, PdfDocument docContext, HashMap referencesToRemove, int number, int generation) throws IOException, PdfEncryptionException {
        if ((this.context == null && docContext != null && (docContext.standard == null || !docContext.standard.isPdfAOrUaCheck())) || annotationsAdded) {
            PdfDictionary2 group = new PdfDictionary2(this.xref);
            group.putEntry("Type", new PdfName("Group"));
            group.putEntry("S", new PdfName("Transparency"));
            group.putEntry("I", new PdfBoolean(false));
            group.putEntry("CS", new PdfName("DeviceRGB"));
            group.putEntry("K", new PdfBoolean(false));
            putEntry("Group", group);
        }

        if (this.context != null && this.context.standard != null && this.context.standard.isPdfAOrUaCheck()) {
            PdfDictionary2 cs = this.context.createResourceDict(this.xref);
            getResources().putEntry("ColorSpace", cs);
        }

        prependClipAndTransform();
        super.writeTo(context, docContext, referencesToRemove, number, generation);
    }
}
