/*
 * Builds one PDF page object as a dictionary. The main constructor fills in Type, MediaBox,
 * Contents, StructParents and a Resources dictionary holding Font and ProcSet, and the stream
 * attached by addContentStream receives all drawing operators. Layout coordinates map to page
 * space through scale, the left margin, and the top margin plus a header offset that is dropped
 * while paint mode is on; applyCTM, buildPatternMatrix, toPageX and toPageY share this mapping.
 * Resource helpers create the Font, XObject, Pattern and Annots containers on first use. writeTo
 * adds a transparency group or color space, prepends the page transform to text from appendText,
 * and then serializes.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.img.ImageException;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.render.to.Gradient;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.util.AnnotationRect;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.PdfEncryption;
import com.melvatro.pdf.parser.PdfParseException;
import com.melvatro.pdf.parser.PdfReader;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBaseObject;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfContentStream;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfImage;
import com.melvatro.pdf.parser.obj.PdfIndirectObject;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class PageBuilder extends PdfDictionary {

    /**
     * Set by appendText; applyPageTransform does nothing until it is true.
     */
    protected boolean dirty;
    /**
     * Page size in points from PageSize; the MediaBox gets their integer-truncated values, so a
     * width of 595.5 becomes 595.
     */
    public float pageWidth, pageHeight;
    /**
     * Null when the page is built by either of the two shorter constructors; writeTo checks it
     * before reading useColorSpace.
     */
    PdfContext context;

    /*
     * root page settings
     */
    public PdfDictionary resources;
    /**
     * The same dictionary the main constructor stores under Resources/Font; addFont looks Font up
     * again through getResources rather than through this field.
     */
    public PdfDictionary fonts;
    public PdfDictionary pageLayer;
    public PdfArray procSet;
    /**
     * Stream that receives writeContent and appendText output; only addContentStream assigns it,
     * so that call has to come before any drawing.
     */
    public PdfContentStream contents;
    public int structParent;
    protected PageMargins margins;
    /**
     * Layout-to-page factor used by every CTM and coordinate conversion; the constructor
     * multiplies the header, footer and padding heights by it, but setScale does not rescale those
     * offsets.
     */
    protected float scale;
    protected boolean landscape;
    protected float headerOffset;
    protected float footerOffset;
    protected float footerPadding;
    /**
     * When positive, applyPageTransform uses it as the clip width in place of the width between
     * the margins.
     */
    protected double clipWidth;
    /**
     * True between startPaint and endPaint; while it is set, clipToMargins, applyCTM,
     * buildPatternMatrix and toPageY leave out the header and footer offsets.
     */
    protected boolean paintMode;
    /**
     * Set by addAnnotation; it makes writeTo add the page transparency group.
     */
    public boolean annotationAdded;

    /**
     * Create new page
     */
    public PageBuilder(PdfReader reader, PageSize pageSize, PageMargins margins, boolean landscape, float scale,
                       float headerHeight, float footerHeight, float footerPadding, int structParent, PdfContext context) {
        super(reader);
        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        this.margins = margins;
        this.scale = scale;
        this.landscape = landscape;
        this.structParent = structParent;
        // Header, footer and padding arrive in layout units and are stored in page units; for
        // example, a 30 unit header at scale 0.75 becomes 22.5.
        this.headerOffset = headerHeight * scale;
        this.footerOffset = footerHeight * scale;
        this.footerPadding = footerPadding * scale;
        this.context = context;
        put("Type", new PdfName("Page"));
        // MediaBox starts at the origin and spans the truncated page width and height.
        PdfArray mediaBox = new PdfArray(reader);
        mediaBox.add(new PdfNumber(0));
        mediaBox.add(new PdfNumber(0));
        mediaBox.add(new PdfNumber((int) this.pageWidth));
        mediaBox.add(new PdfNumber((int) this.pageHeight));
        put("MediaBox", mediaBox);
        // Contents starts as an empty array; each addContentStream call appends one reference to
        // it.
        PdfArray contents = new PdfArray(reader);
        put("Contents", contents);
        put("StructParents", new PdfNumber(structParent));
        resources = new PdfDictionary(reader);
        put("Resources", resources);
        fonts = new PdfDictionary(reader);
        resources.put("Font", fonts);
        procSet = new PdfArray(reader);
        resources.put("ProcSet", procSet);
        procSet.add(new PdfName("PDF"));
        procSet.add(new PdfName("Text"));
        procSet.add(new PdfName("ImageB"));
        procSet.add(new PdfName("ImageC"));
        procSet.add(new PdfName("ImageI"));
    }

    /**
     * Wraps an existing page dictionary by sharing its entries map, so a put through this builder
     * also changes the original dictionary; margins, context and contents stay unset.
     */
    public PageBuilder(PdfDictionary dic) {
        super(dic.reader);
        this.entries = dic.entries;
    }

    public PageBuilder(PdfReader reader) {
        super(reader);
    }

    /**
     * Expects Contents to already hold an array, as the main constructor sets up. The new stream
     * becomes the target of later writes, while earlier streams keep their references in the
     * array.
     */
    public void addContentStream(PdfContentStream stream) {
        PdfArray contents = (PdfArray) get("Contents");
        contents.add(new PdfReference(stream.objectNumber, reader));
        this.contents = stream;
    }

    /**
     * Opens a graphics state that endPaint closes with Q, so the two calls must be paired.
     * Foreground painting is clipped to the margins, while background painting gets no clip and
     * only a comment marker. When the context swaps axes, the rotation in applyCTM is suppressed
     * whatever swapXY says.
     */
    public void startPaint(boolean background, boolean swapXY) {
        // Set first so that clipToMargins and applyCTM below already leave out the header and
        // footer offsets.
        paintMode = true;
        saveGraphicsState();
        if (!background) {
            clipToMargins();
        } else {
            writeContent("% start background\n");
        }
        applyCTM(background, context.swapAxes ? false : swapXY);
    }

    public void endPaint() {
        paintMode = false;
        // This Q restores the state saved by startPaint, dropping its clip and CTM.
        writeContent("Q % reset paint mode to default\n");
    }

    public void saveGraphicsState() {
        writeContent("q\n");
    }

    /**
     * Emits a rectangle clip. Example on a 612 by 792 page with 36 margins all round, outside
     * paint mode, header 20, footer 10 and padding 5: x is 36, y is 36+15 = 51, width is 540, and
     * height is 792-72-15-20 = 685.
     */
    public void clipToMargins() {
        // extraDecVert reserves the header at the top and extraDecHorz reserves the footer plus
        // padding at the bottom; both are zero in paint mode.
        float extraDecVert = paintMode ? 0 : headerOffset;
        float extraDecHorz = paintMode ? 0 : footerOffset + footerPadding;
        StringBuilder sb = new StringBuilder();
        sb.append(margins.left).append(" ");
        sb.append(margins.bottom + extraDecHorz).append(" ");
        sb.append(pageWidth - margins.left - margins.right).append(" ");
        sb.append(pageHeight - margins.top - margins.bottom - extraDecHorz - extraDecVert).append(" re W n\n");
        // set clip region
        writeContent(sb.toString());
    }

    /**
     * Affects only later CTMs and conversions; the header and footer offsets keep the scale they
     * were computed with.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void applyDefaultCTM(boolean background) {
        applyCTM(background, false);
    }

    /**
     * Writes a cm that scales and flips the y axis, so layout y grows downward from the top
     * margin. With scale 0.75, left and top margins of 36, page height 792 and header 20 outside
     * paint mode, the matrix is 0.75 0 0 -0.75 36 736. Background painting uses zero margins, so
     * it starts at the page corner. The trailing operators set miter line joins and projecting
     * square line caps.
     */
    public void applyCTM(boolean background, boolean swapXY) {
        StringBuilder sb = new StringBuilder();
        if (swapXY) {
            /*
             * shifting to right for width difference to accommodate CTM
             */
            sb.append("0 -1 1 0 ").append(pageWidth - pageHeight).append(" ").append(pageHeight).append(" cm\n");
        }
        // Null margins, as left by the shorter constructors, give offsets of zero, the same as
        // background painting.
        float lK = (background || margins == null) ? 0 : margins.left, tK = (background || margins == null) ? 0 : margins.top;
        sb.append(StringUtils.formatNumber(scale)).append(" 0 0 ").append(StringUtils.formatNumber(-scale))
                .append(" ").append(lK).append(" ").append(pageHeight - tK - (paintMode ? 0 : headerOffset))
                .append(" cm\n");
        sb.append("0 j\n2 J\n");
        writeContent(sb.toString());
    }

    /**
     * Writes the first six array values as the operands a b c d e f of cm; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void concatMatrix(double[] m21) {
        StringBuilder sb = new StringBuilder();
        sb.append(StringUtils.formatNumber(m21[0])).append(" ").append(StringUtils.formatNumber(m21[1]))
                .append(" ").append(StringUtils.formatNumber(m21[2])).append(" ")
                .append(StringUtils.formatNumber(m21[3])).append(" ")
                .append(StringUtils.formatNumber(m21[4])).append(" ").append(StringUtils.formatNumber(m21[5]))
                .append(" cm\n");
        writeContent(sb.toString());
    }

    /**
     * Gives pattern space the same scale-and-flip mapping that applyCTM writes, so patterns line
     * up with layout coordinates.
     */
    final PdfArray buildPatternMatrix() {
        PdfArray matrix = new PdfArray(reader);
        matrix.add(new PdfReal(scale));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfReal(-scale));
        matrix.add(new PdfReal(margins.left));
        // Like applyCTM, this subtracts headerOffset only outside paint mode.
        matrix.add(new PdfReal(pageHeight - margins.top - (paintMode ? 0 : headerOffset)));
        return matrix;
    }

    /**
     * Maps a layout y to page y. With page height 792, top margin 36, header 20 and scale 0.5
     * outside paint mode, y 100 gives 792-36-20-50 = 686.
     */
    float toPageY(float y) {
        return pageHeight - margins.top - (paintMode ? 0 : headerOffset) - y * scale;
    }

    /**
     * With left margin 36 and scale 0.5, x 100 maps to 86.
     */
    float toPageX(float x) {
        return margins.left + x * scale;
    }

    /**
     * Joins the page content as ISO-8859-1 text, one char per byte. Contents may be a single
     * reference or an array; for each resolved object, a type 14 object contributes its prefix
     * bytes and then its content bytes, and a type 11 object contributes its data string. A
     * missing Contents gives empty text.
     */
    public String getText() throws PdfParseException {
        StringBuilder sb = new StringBuilder();
        PdfBaseObject obj = get("Contents");
        try {
            if (obj instanceof PdfReference) {
                obj = reader.resolve((PdfObject) obj);
                if (obj.getType() == 14 && ((PdfContentStream) obj).prefixBytes != null) {
                    sb.append(new String(((PdfContentStream) obj).prefixBytes, "ISO8859_1"));
                }
                if (obj.getType() == 11 && ((PdfStream) obj).dataString != null) {
                    sb.append(new String(((PdfStream) obj).dataString.getBytes(), "ISO8859_1"));
                }
                if (obj.getType() == 14 && ((PdfContentStream) obj).contentBytes != null) {
                    sb.append(new String(((PdfContentStream) obj).contentBytes, "ISO8859_1"));
                }
            } else {
                PdfArray cnts = (PdfArray) obj;
                if (cnts == null) {
                    return "";
                }
                for (int q = 0; q < cnts.size(); q++) {
                    obj = reader.resolve(cnts.get(q));
                    if (obj.getType() == 14 && ((PdfContentStream) obj).prefixBytes != null) {
                        sb.append(new String(((PdfContentStream) obj).prefixBytes, "ISO8859_1"));
                    }
                    if (obj.getType() == 11 && ((PdfStream) obj).dataString != null) {
                        sb.append(new String(((PdfStream) obj).dataString.getBytes(), "ISO8859_1"));
                    }
                    if (obj.getType() == 14 && ((PdfContentStream) obj).contentBytes != null) {
                        sb.append(new String(((PdfContentStream) obj).contentBytes, "ISO8859_1"));
                    }
                }
            }
        } catch (UnsupportedEncodingException uex) {
        }
        return sb.toString();
    }

    /**
     * Stores a reference to the image under imgName in the XObject resources, creating that
     * dictionary on first use.
     */
    public void addImage(ClassSelector tag, PdfImage image, String imgName) {
        PdfDictionary resources = getResources();
        PdfDictionary xObject = (PdfDictionary) resources.get("XObject");
        if (xObject == null) {
            xObject = new PdfDictionary(reader);
            resources.set("XObject", xObject);
        }
        PdfReference sms = new PdfReference(image, reader);
        xObject.set(imgName, sms);
    }

    /**
     * Adds a reference to the annotation's object number and records that an annotation exists, so
     * that writeTo adds the transparency group.
     */
    public void addAnnotation(Annotation annotation) {
        PdfArray annots = getAnnotations();
        annots.add(new PdfReference(annotation.objectNumber, reader));
        PdfArray kids = annotation.getChildren();
        if (kids != null) {
            // Child annotations are spread into Annots, one entry each.
            annots.addAll(kids);
        }
        annotationAdded = true;
    }

    /**
     * Builds a Square annotation inline in Annots rather than as a referenced object. Its Rect
     * maps the layout rectangle with toPageX and toPageY, so the second corner's y is below the
     * first because y is flipped. Contents is set only when the text is not empty.
     */
    public void addSquareAnnotation(AnnotationRect r, String content) {
        PdfArray annots = getAnnotations();
        PdfDictionary ann = new PdfDictionary(reader);
        ann.set("Subtype", new PdfName("Square"));
        if (!(content == null || content.length() == 0)) {
            ann.set("Contents", new PdfString(content));
        }
        PdfArray rectA = new PdfArray(reader);
        rectA.add(new PdfReal(this.toPageX(r.x)));
        rectA.add(new PdfReal(this.toPageY(r.y)));
        rectA.add(new PdfReal(this.toPageX(r.x + r.width)));
        rectA.add(new PdfReal(this.toPageY(r.y + r.height)));
        ann.set("Rect", rectA);
        ann.set("F", new PdfNumber(288));
        annots.add(ann);
    }

    /**
     * Null data only logs and returns, adding nothing. Otherwise it registers the embedded file
     * stream, its file specification, an appearance form and the annotation, and links them: the
     * annotation's FS points to the file specification, whose EF/F points to the file data. The
     * annotation gets a Rect and an appearance only when r is given.
     */
    public void addFileAttachment(String attName, String desc, AnnotationRect r, byte[] data) {
        if (data == null) {
            context.log(8, "Cannot load attachment " + attName + ":" + desc);
            return;
        }
        PdfArray annots = getAnnotations();
        PdfContentStream attachment = new PdfContentStream(reader);
        // Each object is registered here, ahead of the references to its objectNumber that are
        // built below.
        reader.register(attachment);
        attachment.set("Type", new PdfName("EmbeddedFile"));
        attachment.set("Size", new PdfNumber(data.length));
        attachment.setData(data);

        PdfDictionary fileSpec = new PdfDictionary(reader);
        reader.register(fileSpec);
        fileSpec.set("Type", new PdfName("Filespec"));
        // UF and F carry the same name.
        fileSpec.set("UF", new PdfString(attName));
        fileSpec.set("F", new PdfString(attName));
        PdfDictionary ef = new PdfDictionary(reader);
        ef.set("F", new PdfReference(attachment.objectNumber, reader));
        fileSpec.set("EF", ef);

        // appearance stream

        PdfArray box = new PdfArray(reader);
        box.add(new PdfNumber(0));
        box.add(new PdfNumber(0));
        // The appearance box is sized to the layout rectangle without scaling. A null r gives an
        // empty box, which is not used because no appearance is set below.
        box.add(new PdfReal(r != null ? r.width : 0));
        box.add(new PdfReal(r != null ? r.height : 0));

        // The form's content is just a comment line, so it draws nothing; one stream serves as
        // both the D and the N appearance.
        PdfContentStream apStm = new PdfContentStream(reader);
        reader.register(apStm);
        apStm.set("Type", new PdfName("XObject"));
        apStm.set("Subtype", new PdfName("Form"));
        apStm.set("FormType", new PdfNumber(1));
        apStm.set("BBox", box);
        PdfArray procSet = new PdfArray(reader);
        procSet.add(new PdfName("PDF"));
        PdfDictionary rForm = new PdfDictionary(reader);
        rForm.set("ProcSet", procSet);
        apStm.set("Resources", rForm);
        apStm.appendContent("%\n");

        PdfDictionary fAnnot = new PdfDictionary(reader);
        reader.register(fAnnot);
        fAnnot.set("Subtype", new PdfName("FileAttachment"));
        // The description and the Attachment title are added together, and only when desc is not
        // empty.
        if (!(desc == null || desc.length() == 0)) {
            fAnnot.set("Contents", new PdfString(desc));
            fAnnot.set("T", new PdfString("Attachment"));
        }

        if (r != null) {
            PdfArray rectA = new PdfArray(reader);
            rectA.add(new PdfReal(this.toPageX(r.x)));
            rectA.add(new PdfReal(this.toPageY(r.y)));
            rectA.add(new PdfReal(this.toPageX(r.x + r.width)));
            rectA.add(new PdfReal(this.toPageY(r.y + r.height)));
            fAnnot.set("Rect", rectA);
            PdfDictionary appDic = new PdfDictionary(reader);
            appDic.set("D", new PdfReference(apStm.objectNumber, reader));
            appDic.set("N", new PdfReference(apStm.objectNumber, reader));
            fAnnot.set("AP", appDic);
        }
        fAnnot.set("FS", new PdfReference(fileSpec.objectNumber, reader));
        annots.add(new PdfReference(fAnnot.objectNumber, reader));
    }

    /**
     * Registers a pattern under patName whose shading is radial (ShadingType 3) and centered at
     * the gradient start point. Its function is a type 3 stitching function over two type 2
     * exponential functions. The first runs from the start color to the end color, and the second
     * uses its own fixed colors.
     */
    public void addShadingPattern(String patName, Gradient gradient, int x, int y, int imgW, int imgH) {
        PdfDictionary resources = getResources();
        PdfDictionary patterns = (PdfDictionary) resources.get("Pattern");
        if (patterns == null) {
            patterns = new PdfDictionary(reader);
            resources.set("Pattern", patterns);
        }

        RgbColor fc = gradient.startColor, tc = gradient.endColor;
        GradientPoint from = gradient.startPoint, to = gradient.endPoint;

        PdfDictionary f1 = new PdfDictionary(reader);
        PdfArray domain1 = new PdfArray(reader);
        domain1.add(new PdfNumber(0));
        domain1.add(new PdfNumber(1));
        f1.set("Domain", domain1);

        PdfArray c0 = new PdfArray(reader);
        // Color channels are divided into the 0 to 1 range, so 255 becomes 1.0 and 128 about
        // 0.502.
        c0.add(new PdfReal(fc.red / 255f));
        c0.add(new PdfReal(fc.green / 255f));
        c0.add(new PdfReal(fc.blue / 255f));
        f1.set("C0", c0);

        PdfArray c1 = new PdfArray(reader);
        c1.add(new PdfReal(tc.red / 255f));
        c1.add(new PdfReal(tc.green / 255f));
        c1.add(new PdfReal(tc.blue / 255f));
        f1.set("C1", c1);

        f1.set("FunctionType", new PdfNumber(2));
        f1.set("N", new PdfReal(2.8f));

        PdfDictionary f2 = new PdfDictionary(reader);
        PdfArray domain2 = new PdfArray(reader);
        domain2.add(new PdfNumber(0));
        domain2.add(new PdfNumber(1));
        f2.set("Domain", domain2);

        PdfArray cc0 = new PdfArray(reader);
        cc0.add(new PdfReal(0.929f));
        cc0.add(new PdfReal(0.357f));
        cc0.add(new PdfReal(1f));
        f2.set("C0", cc0);

        PdfArray cc1 = new PdfArray(reader);
        cc1.add(new PdfReal(0.941f));
        cc1.add(new PdfReal(0.4f));
        cc1.add(new PdfReal(1f));
        f2.set("C1", cc1);

        f2.set("FunctionType", new PdfNumber(2));
        f2.set("N", new PdfReal(1.374f));

        PdfDictionary s1 = new PdfDictionary(reader);
        PdfArray domain3 = new PdfArray(reader);
        domain3.add(new PdfNumber(0));
        domain3.add(new PdfNumber(1));
        s1.set("Domain", domain3);

        PdfArray functions = new PdfArray(reader);
        functions.add(f1);
        functions.add(f2);
        s1.set("Functions", functions);

        // With a single bound of 1 over the domain 0 to 1, the first function serves inputs below
        // 1 and the second serves only input 1.
        PdfArray bounds = new PdfArray(reader);
        bounds.add(new PdfReal(1f));
        s1.set("Bounds", bounds);

        // Encode maps the first function's subdomain in reverse, 1 down to 0, and the second's in
        // order.
        PdfArray encode = new PdfArray(reader);
        encode.add(new PdfNumber(1));
        encode.add(new PdfNumber(0));
        encode.add(new PdfNumber(0));
        encode.add(new PdfNumber(1));
        s1.set("Encode", encode);

        s1.set("FunctionType", new PdfNumber(3));

        PdfDictionary shading = new PdfDictionary(reader);
        shading.set("ShadingType", new PdfNumber(3));
        shading.set("ColorSpace", new PdfName("DeviceRGB"));
        shading.set("Function", s1);

        // Coords are x0 y0 r0 x1 y1 r1: the start circle's radius is the distance between the two
        // gradient points, and the end circle has radius 0 at the same center.
        PdfArray coords = new PdfArray(reader);
        coords.add(new PdfReal(from.x));
        coords.add(new PdfReal(from.y));
        coords.add(new PdfReal(to.distanceTo(from)));
        coords.add(new PdfReal(from.x));
        coords.add(new PdfReal(from.y));
        coords.add(new PdfReal(0f));
        shading.set("Coords", coords);

        // Both flags true extend the shading beyond the start and end circles.
        PdfArray extend = new PdfArray(reader);
        extend.add(new PdfBoolean(true));
        extend.add(new PdfBoolean(true));

        shading.set("Extend", extend);

        PdfDictionary pattern = new PdfDictionary(reader);
        pattern.set("Type", new PdfName("Pattern"));
        pattern.set("PatternType", new PdfNumber(2));
        pattern.set("Shading", shading);

        // The matrix depends on paint mode at call time, so the same gradient gets a different y
        // offset inside and outside startPaint.
        PdfArray matrix = buildPatternMatrix();
        pattern.set("Matrix", matrix);

        // Registered only after every entry is set, then referenced by object number from the
        // Pattern resources.
        reader.register(pattern);

        PdfReference sms = new PdfReference(pattern.objectNumber, reader);
        patterns.set(patName, sms);
    }

    /**
     * Builds a tiling pattern whose cell draws the image once at its pixel size times scale,
     * registers it under picName in the page Pattern resources, and returns picName. The pattern
     * origin is the layout point (x + w, y + h) mapped to page space. For a 40 by 20 image at
     * scale 0.5, the cell draws a 20 by 10 image, BBox is 0 0 40 20, and XStep and YStep are 20
     * and 10.
     */
    String addTilingPattern(String picName, ImageResource img, int x, int y, int w, int h) {
        PdfContentStream body = new PdfContentStream(reader);
        reader.register(body);

        // If the image size cannot be read, both sizes stay 0, giving an empty cell and zero
        // steps.
        int iw = 0, ih = 0;
        try {
            iw = img.data.getWidth();
            ih = img.data.getHeight();
        } catch (ImageException ex) {
        }
        StringBuilder sb = new StringBuilder();
        sb.append("q\n").append(StringUtils.formatNumber(iw * scale)).append(" 0 0 ")
                .append(StringUtils.formatNumber(ih * scale)).append(" ")
                .append(0).append(" ").append(0).append(" cm\n")
                .append("\t/").append(img.name).append(" Do\nQ\n");
        body.appendContent(sb.toString());
        body.set("PatternType", new PdfNumber(1));
        body.set("TilingType", new PdfNumber(1));
        body.set("PaintType", new PdfNumber(1));

        PdfArray matrix = new PdfArray(reader);
        matrix.add(new PdfReal(1f));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfNumber(0));
        matrix.add(new PdfReal(1f));
        matrix.add(new PdfReal(toPageX(x + w)));
        matrix.add(new PdfReal(toPageY(y + h)));

        body.set("Matrix", matrix);

        if (img != null) {
            PdfDictionary resources = new PdfDictionary(reader);
            body.set("Resources", resources);
            PdfDictionary xobject = new PdfDictionary(reader);
            resources.set("XObject", xobject);
            xobject.set(img.name, new PdfReference(img.objectNumber, reader));
            if (img.softMask != null) {
                xobject.set(img.softMask.name, new PdfReference(img.softMask.objectNumber, reader));
            }
            // Adds the context color space to the pattern resources only when the context asks for
            // one.
            if (context != null && context.useColorSpace) {
                resources.put("ColorSpace", context.buildColorSpace(reader));
            }
        }

        PdfArray bBox = new PdfArray(reader);
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfNumber(0));
        bBox.add(new PdfNumber(iw));
        bBox.add(new PdfNumber(ih));
        body.set("BBox", bBox);

        body.set("XStep", new PdfReal(iw * scale));
        body.set("YStep", new PdfReal(ih * scale));

        PdfDictionary resources = getResources();
        PdfDictionary patterns = (PdfDictionary) resources.get("Pattern");
        if (patterns == null) {
            patterns = new PdfDictionary(reader);
            resources.set("Pattern", patterns);
        }
        PdfReference sms = new PdfReference(body.objectNumber, reader);
        patterns.set(picName, sms);
        return picName;
    }


    /**
     * Adds a reference only when the font name is not already present, so repeated calls for the
     * same name keep the first reference.
     */
    public void addFont(FontResource font) {
        PdfDictionary resources = getResources();
        PdfDictionary fonts = (PdfDictionary) resources.get("Font");
        if (fonts == null) {
            fonts = new PdfDictionary(reader);
            resources.set("Font", fonts);
        }
        PdfReference sms = (PdfReference) fonts.get(font.getName());
        if (sms == null) {
            sms = new PdfReference(font.objectNumber, reader);
            fonts.set(font.getName(), sms);
        }
    }

    /**
     * Returns Resources, storing a new empty dictionary when the entry is absent. A type 2 value
     * is resolved through the reader and a type 10 value is used directly; any other type, or a
     * parse failure, which is only printed, gives null.
     */
    PdfDictionary getResources() {
        PdfBaseObject obj = get("Resources");
        PdfDictionary resources = null;
        if (obj == null) {
            resources = new PdfDictionary(reader);
            set("Resources", resources);
        } else if (obj.getType() == 2) {
            try {
                resources = (PdfDictionary) reader.resolve((PdfObject) obj);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        } else if (obj.getType() == 10) {
            resources = (PdfDictionary) obj;
        }
        return resources;
    }

    /**
     * Same lookup as getResources for Annots: creates an empty array when absent, resolves a type
     * 2 value, uses a type 9 value directly, and returns null otherwise.
     */
    public PdfArray getAnnotations() {
        PdfBaseObject obj = get("Annots");
        PdfArray annots = null;
        if (obj == null) {
            annots = new PdfArray(reader);
            set("Annots", annots);
        } else if (obj.getType() == 2) {
            try {
                annots = (PdfArray) reader.resolve((PdfObject) obj);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        } else if (obj.getType() == 9) {
            annots = (PdfArray) obj;
        }
        return annots;
    }

    /**
     * Same lookup pattern for the XObject entry inside Resources, creating an empty dictionary
     * when it is absent.
     */
    public PdfDictionary getXObjects() {
        PdfDictionary resources = getResources();
        PdfBaseObject obj = resources.get("XObject");
        PdfDictionary xObjects = null;
        if (obj == null) {
            xObjects = new PdfDictionary(reader);
            resources.set("XObject", xObjects);
        } else if (obj.getType() == 2) {
            try {
                xObjects = (PdfDictionary) reader.resolve((PdfObject) obj);
            } catch (PdfParseException e) {
                e.printStackTrace();
            }
        } else if (obj.getType() == 10) {
            xObjects = (PdfDictionary) obj;
        }
        return xObjects;
    }

    /**
     * Collects the values of the XObject, Pattern and Font dictionaries into one list, as stored,
     * so items may be references. A parse failure is printed, and whatever has been gathered so
     * far is returned.
     */
    public Collection<PdfObject> collectResources() {
        ArrayList out = new ArrayList();
        PdfDictionary resources = null;
        try {
            resources = getResources();
            if (resources == null) {
                return out;
            }
            PdfBaseObject obj;
            obj = resources.get("XObject");
            PdfDictionary xObjects = (PdfDictionary) reader.resolve((PdfObject) obj);
            if (xObjects != null) {
                out.addAll(xObjects.values());
            }
            obj = resources.get("Pattern");
            PdfDictionary patterns = (PdfDictionary) reader.resolve((PdfObject) obj);
            if (patterns != null) {
                out.addAll(patterns.values());
            }
            obj = resources.get("Font");
            PdfDictionary fonts = (PdfDictionary) reader.resolve((PdfObject) obj);
            if (fonts != null) {
                out.addAll(fonts.values());
            }
        } catch (PdfParseException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * For each reference in the XObject, Pattern and Font resources whose referencedId is not yet
     * in map, this resolves it and scans objs for a reference that resolves to an equal object.
     * The first match is stored in map under that referencedId. Non-reference entries, and items
     * of objs that are not references, are skipped. The scan runs once per unmapped reference, so
     * the cost grows with both sizes.
     */
    public void deduplicateResources(HashSet objs, HashMap map) throws PdfParseException {
        String[] types = new String[] { "XObject", "Pattern", "Font" };
        PdfDictionary resources = getResources();
        if (!(resources == null)) {
            for (int t = 0; t < types.length; t++) {
                PdfBaseObject obj = resources.get(types[t]);
                PdfDictionary objDic = (PdfDictionary) reader.resolve((PdfObject) obj);
                if (objDic == null) {
                    continue;
                }
                for (String key : objDic.entries.keySet()) {
                    PdfBaseObject val = objDic.get(key);
                    if (!(val instanceof PdfReference)) {
                        continue;
                    }
                    PdfReference ref = (PdfReference) val;
                    if ((PdfReference) map.get(ref.referencedId) != null) {
                        continue;
                    }
                    PdfIndirectObject h = (PdfIndirectObject) reader.resolve((PdfObject) ref);
                    for (PdfObject uo : (HashSet<PdfObject>) objs) {
                        if (!(uo instanceof PdfReference)) {
                            continue;
                        }
                        PdfReference ur = (PdfReference) uo;
                        // Each candidate resolves through its own reader, not this page's.
                        PdfIndirectObject uh = (PdfIndirectObject) ur.reader.resolve((PdfObject) ur);
                        if (uh.equals(h)) {
                            map.put(ref.referencedId, ur);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty text leaves both the stream and the dirty flag untouched. Otherwise the old
     * and new bytes are copied into one array whose length is the sum of the two.
     */
    public void appendText(String t) {
        if (t == null || t.length() == 0) {
            return;
        }
        dirty = true;
        // Encodes each character as one ISO-8859-1 byte. It writes straight into the current stream and marks
        // the page dirty, so applyPageTransform prepends the clip and CTM at write time.
        byte[] newContent = t.getBytes(StandardCharsets.ISO_8859_1);
        if (this.contents.contentBytes == null || this.contents.contentBytes.length == 0) {
            this.contents.contentBytes = newContent;
        } else {
            byte[] mergedContent = new byte[this.contents.contentBytes.length + newContent.length];
            System.arraycopy(this.contents.contentBytes, 0, mergedContent, 0, this.contents.contentBytes.length);
            System.arraycopy(newContent, 0, mergedContent, this.contents.contentBytes.length, newContent.length);
            this.contents.contentBytes = mergedContent;
        }
    }

    /**
     * Delegates to the current stream, so addContentStream must have been called first.
     */
    public void writeContent(String content) {
        contents.appendContent(content);
    }

    /**
     * Returns at once unless appendText set dirty, and the stream's ctmApplied flag stops a second
     * prepend. It prepends a clip rectangle and a scale-and-flip cm to the existing bytes, using
     * the full header and footer offsets as outside paint mode. Unlike clipToMargins, this clip
     * leaves out footerPadding, and a positive clipWidth replaces the width between the margins.
     */
    public void applyPageTransform() {
        if (!dirty) {
            return;
        }
        /*
         * MODIFY CTM
         */
        try {
            PdfContentStream sCnt = this.contents;
            if (sCnt.ctmApplied) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(margins.left).append(" ");
            // With a bottom margin of 36 and a footer offset of 10, the clip starts at y 46.
            sb.append(margins.bottom + footerOffset).append(" ");
            if (clipWidth > 0) {
                sb.append(clipWidth).append(" ");
            } else {
                sb.append(pageWidth - margins.left - margins.right).append(" ");
            }
            sb.append(pageHeight - margins.top - margins.bottom - footerOffset - headerOffset).append(" re W n\n");
            sb.append("% modifyCTM\n");
            // Scale is written with Java's default float formatting here, not with formatNumber as
            // in applyCTM.
            sb.append(scale).append(" 0 0 ").append(-scale).append(" ").append(margins.left).append(" ")
                    .append(pageHeight - margins.top - headerOffset).append(" cm\n");

            byte[] salloc = sb.toString().getBytes();
            byte[] newCont = new byte[salloc.length + sCnt.contentBytes.length];
            System.arraycopy(salloc, 0, newCont, 0, salloc.length);
            System.arraycopy(sCnt.contentBytes, 0, newCont, salloc.length, sCnt.contentBytes.length);
            sCnt.contentBytes = newCont;
            sCnt.ctmApplied = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as given, not multiplied by scale as the constructor does.
     */
    public void setHeaderOffset(float headerOffset) {
        this.headerOffset = headerOffset;
    }

    /**
     * Stored as given, not multiplied by scale as the constructor does.
     */
    public void setFooterOffset(float footerOffset) {
        this.footerOffset = footerOffset;
    }

    /**
     * Adds a Transparency group with DeviceRGB when this page has no context and the writer's
     * context does not use a color space, or when an annotation was added. If the page's own
     * context uses a color space, that color space is put into Resources. Then the text transform
     * is prepended, and the superclass writes the dictionary.
     */
    @Override
    public void writeTo(PdfWriter writer, PdfContext context, HashMap xMap, PdfEncryption.Decryptor decryptor) throws IOException {
        /*
         * page transparency group
         */
        if ((this.context == null && context != null && !context.useColorSpace) || this.annotationAdded) {
            PdfDictionary g = new PdfDictionary(reader);
            g.put("Type", new PdfName("Group"));
            g.put("S", new PdfName("Transparency"));
            g.put("I", new PdfBoolean(false));
            g.put("CS", new PdfName("DeviceRGB"));
            g.put("K", new PdfBoolean(false));
            put("Group", g);
        }
        if (this.context != null && this.context.useColorSpace) {
            PdfDictionary pfd = this.context.buildColorSpace(reader);
            PdfDictionary res = this.getResources();
            res.put("ColorSpace", pfd);
        }
        applyPageTransform();
        super.writeTo(writer, context, xMap, decryptor);
    }
}
