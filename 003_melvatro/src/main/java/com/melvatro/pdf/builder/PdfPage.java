/*
 * Builds one page dictionary of an output PDF and writes its drawing operators into an attached
 * content stream. The constructor sets up MediaBox, an empty Contents array and a Resources
 * dictionary, and addContentStream must then attach the stream that beginContent, writeContent and
 * the other drawing methods append to. Layout coordinates grow downward from the top-left margin.
 * Scale, margins and the vertical offsets map them into PDF space, either through an emitted cm
 * matrix or through toPdfX/toPdfY for annotation rectangles and pattern matrices. Helper methods
 * register fonts, XObjects, patterns and annotations in subdictionaries created on first use, and
 * write adds a transparency group and any pending clip prefix before serializing.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.render.to.GradientFill;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.parser.ObjectStore;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutput;
import com.melvatro.pdf.parser.PdfWriterBase;
import com.melvatro.pdf.parser.SecurityHandler;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfDictionary2;
import com.melvatro.pdf.parser.obj.PdfIndirectReference;
import com.melvatro.pdf.parser.obj.PdfItem;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfLazyObject;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfStream;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.util.PdfTextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A page is itself the page dictionary, so every put or putEntry on this object becomes a key of
 * the serialized /Page object.
 */
public class PdfPage extends PdfDictionary2 {
    /**
     * Page size in PDF units, copied from PageSize; MediaBox, clipping and the y-flip in
     * setBaseMatrix and toPdfY all measure from these values.
     */
    public float pageWidth, pageHeight;
    PdfWriterBase writer;

    public PdfDictionary2 resources, fonts, contents;
    public PdfArray procSet;
    /**
     * Target of writeContent, appendContent and prependClip; it stays null until addContentStream
     * is called, so those methods need that call first.
     */
    public PdfStream contentStream;
    public int structParents;
    protected PageMargins margins;
    /**
     * Factor from layout units to PDF units; it multiplies every layout coordinate and also the
     * offsets passed to the constructor.
     */
    protected float scale;
    protected boolean rotated;
    /**
     * The constructor stores these already multiplied by scale, while setBottomOffset and
     * setTopOffset store their argument as given.
     */
    protected float bottomOffset, topOffset, extraOffset;
    /**
     * Set by appendContent so that prependClip, run from write, knows raw bytes were added and a
     * clip plus CTM prefix is needed.
     */
    protected boolean inClipPending;
    protected double clipWidth;
    /**
     * True between beginContent and endContent; while set, clipToMargins, setBaseMatrix and toPdfY
     * ignore the vertical offsets.
     */
    protected boolean inBackground;
    /**
     * Set by addAnnotation; write then adds the transparency group even when the writer has
     * transparency enabled.
     */
    public boolean hasAnnotations;

    public PdfPage(ObjectStore store, PageSize pageSize, PageMargins margins, boolean rotated, float scale,
                   float bottomOffset, float topOffset, float extraOffset,
                   int structParents, PdfWriterBase writer) {
        super(store);
        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        this.margins = margins;
        this.scale = scale;
        this.rotated = rotated;
        this.structParents = structParents;
        // Offsets are scaled here once, so later arithmetic can subtract them directly from
        // PDF-unit page heights; for example, a bottomOffset of 20 at scale 0.75 is stored as 15.
        this.bottomOffset = bottomOffset * scale;
        this.topOffset = topOffset * scale;
        this.extraOffset = extraOffset * scale;

        this.writer = writer;

        put("Type", new PdfName("Page"));
        PdfArray mediaBox = new PdfArray(store);
        mediaBox.add(new PdfNumber(0));
        mediaBox.add(new PdfNumber(0));
        // The cast truncates, so a 595.28 wide page gets a MediaBox width of 595 while pageWidth
        // keeps the fraction for later arithmetic.
        mediaBox.add(new PdfNumber((int) pageWidth));
        mediaBox.add(new PdfNumber((int) pageHeight));
        put("MediaBox", mediaBox);

        // Starts empty; addContentStream appends each stream reference to this array, and
        // getContentText reads it back in order.
        PdfArray contents = new PdfArray(store);
        put("Contents", contents);
        put("StructParents", new PdfNumber(structParents));

        resources = new PdfDictionary2(store);
        put("Resources", resources);
        fonts = new PdfDictionary2(store);
        resources.put("Font", fonts);
        procSet = new PdfArray(store);
        resources.put("ProcSet", procSet);

        // Every page lists the same five procedure sets.
        procSet.add(new PdfName("PDF"));
        procSet.add(new PdfName("Text"));
        procSet.add(new PdfName("ImageB"));
        procSet.add(new PdfName("ImageC"));
        procSet.add(new PdfName("ImageI"));
    }


    /**
     * Wraps an existing dictionary by sharing its entries map, so changes through this page show
     * up in the original; size, margins, scale and writer keep their default values.
     */
    public PdfPage(PdfDictionary2 d) {
        super(d.store);
        this.entries = d.entries;
    }

    public PdfPage(ObjectStore store) {
        super(store);
    }

    /**
     * The stream is added to Contents by indirect reference, so it must already have a reference
     * in the store; it also becomes the stream that later drawing calls write to.
     */
    public void addContentStream(PdfStream stream) {
        PdfArray contents = (PdfArray) get("Contents");
        contents.add(new PdfIndirectReference(stream.reference, store));
        this.contentStream = stream;
    }

    /**
     * The q written here is closed by the Q in endContent, so the clip and base matrix set here
     * only last until then.
     */
    public void beginContent(boolean wmark, boolean horizontal) {
        // Set before clipping and building the matrix, so both use zero offsets whenever they are
        // reached through this method.
        inBackground = true;
        saveGraphicsState();

        // Ordinary content is clipped to the margin box; watermark content is left unclipped and
        // drawn from the page corner, because setBaseMatrix uses zero margins for it.
        if (!wmark) {
            clipToMargins();
        } else {
            writeContent("% start background\n");
        }
        // A writer flag overrides the caller, so no rotation matrix is emitted when noRotation is
        // set.
        if (writer.noRotation) {
            horizontal = false;
        }
        setBaseMatrix(wmark, horizontal);
    }

    public void endContent() {
        // Cleared before writing Q, so later clips and matrices use the offsets again.
        inBackground = false;
        writeContent("Q % reset paint mode to default\n");
    }

    public void saveGraphicsState() {
        writeContent("q\n");
    }

    /**
     * Emits a "re W n" rectangle clip with the lower-left corner at the left and bottom margins.
     * Example: 595x842 page, 36 margins, topOffset 10, extraOffset 5, bottomOffset 20, not in
     * background gives "36 51 523 735 re W n".
     */
    public void clipToMargins() {
        float offB = inBackground ? 0 : bottomOffset;
        float offT = inBackground ? 0 : topOffset + extraOffset;
        StringBuilder clipString = new StringBuilder();
        clipString.append(margins.left).append(" ");
        // The top and extra offsets raise the lower edge of the clip box, and the height below is
        // reduced by all of them.
        clipString.append(margins.bottom + offT).append(" ");
        clipString.append(pageWidth - margins.left - margins.right).append(" ");
        clipString.append(pageHeight - margins.top - margins.bottom - offT - offB).append(" re W n\n");
        writeContent(clipString.toString());
    }

    public void setScale(float scale) {
        this.scale = scale;
    }


    public void setBaseMatrixNoRotate(boolean wmark) {
        setBaseMatrix(wmark, false);
    }

    /**
     * Writes the CTM that turns PDF space into layout space: y is flipped and scaled, and the
     * origin is moved to the top-left margin. For scale 0.75, left and top margins 36, height 842,
     * in background: "0.75 0 0 -0.75 36 806 cm".
     */
    public void setBaseMatrix(boolean wmark, boolean horizontal) {
        StringBuilder cm = new StringBuilder();
        //if rotated, add the rotation matrix
        if (horizontal)
            cm.append("0 -1 1 0 ").append(pageWidth - pageHeight).
                    append(" ").append(pageHeight).append(" cm\n");

        // Watermarks, and pages built without margins, use the page corner as their origin instead
        // of the margin corner.
        float offX = (wmark || margins == null) ? 0 : margins.left;
        float offY = (wmark || margins == null) ? 0 : margins.top;

        cm.append(PdfTextUtils.formatNumber(scale)).append(" 0 0 ").
                append(PdfTextUtils.formatNumber(-scale)).append(" ").
                append(offX).append(" ").
                append(pageHeight - offY - (inBackground ? 0 : bottomOffset)).append(" cm\n"); //current transformation matrix now differs from the Default User Space
        // Line join and cap are reset after every base matrix, so each content block starts with
        // the same stroke style.
        cm.append("0 j\n" + //set line join type
                "2 J\n"); //set line cap type
        writeContent(cm.toString());
    }

    /**
     * Expects at least six values in the order a b c d e f of a PDF matrix; they are multiplied
     * onto the current CTM, not substituted for it.
     */
    public void concatMatrix(double[] matrix) {
        StringBuilder cm = new StringBuilder();
        //concatenates the matrix to the CTM
        cm
                .append(PdfTextUtils.formatNumber(matrix[0])).append(" ")
                .append(PdfTextUtils.formatNumber(matrix[1])).append(" ")
                .append(PdfTextUtils.formatNumber(matrix[2])).append(" ")
                .append(PdfTextUtils.formatNumber(matrix[3])).append(" ")
                .append(PdfTextUtils.formatNumber(matrix[4])).append(" ")
                .append(PdfTextUtils.formatNumber(matrix[5])).append(" cm\n");

        writeContent(cm.toString());
    }

    /**
     * Same transform as the base matrix outside the background, with bottomOffset always
     * subtracted. Pattern coordinates can therefore be given in layout units; this needs margins
     * to be non-null.
     */
    final PdfArray createPatternMatrix() {
        PdfArray matrix = new PdfArray(store);
        matrix.add(new PdfReal(scale)); //a
        matrix.add(new PdfNumber(0)); //b
        matrix.add(new PdfNumber(0)); //c
        matrix.add(new PdfReal(-scale)); //d

        matrix.add(new PdfReal(margins.left)); //e
        matrix.add(new PdfReal(pageHeight - margins.top - bottomOffset)); //f

        return matrix;
    }

    /**
     * Maps a layout y, which grows downward, to PDF y, which grows upward. Example: height 842,
     * top margin 36, no offset, scale 0.75, y=100 gives 842-36-75 = 731.
     */
    float toPdfY(float y) {
        return (float) (
                pageHeight
                        - margins.top
                        - (inBackground ? 0 : bottomOffset)
                        - y * scale
        );
    }

    /**
     * Example: left margin 36, scale 0.75, x=100 gives 36+75 = 111.
     */
    float toPdfX(float x) {
        return
                margins.left + x * scale;
    }

    /**
     * Rebuilds the page's operators as text, one char per byte in ISO-8859-1. Contents may be a
     * single indirect reference or an array of streams, which are joined in array order.
     */
    public String getContentText() throws PdfException {
        StringBuilder sb = new StringBuilder();
        PdfItem value = this.get("Contents");
        try {
            if (value instanceof PdfIndirectReference) {
                PdfLazyObject item = this.store.resolve((PdfLazyObject) value);
                // Type code 14 is read as a PdfStream and 11 as a PdfStreamObject; for a
                // PdfStream, rawBytes and data are each appended when present, so both can appear
                // in the result.
                if (item.getType() == 14 && ((PdfStream) item).rawBytes != null) {
                    sb.append(new String(((PdfStream) item).rawBytes, "ISO8859_1"));
                }
                if (item.getType() == 11 && ((PdfStreamObject) item).stream != null) {
                    sb.append(new String(((PdfStreamObject) item).stream.getBytes(), "ISO8859_1"));
                }
                if (item.getType() == 14 && ((PdfStream) item).data != null) {
                    sb.append(new String(((PdfStream) item).data, "ISO8859_1"));
                }

            } else {
                PdfArray contentArray = (PdfArray) value;
                // A page with no Contents entry yields an empty string.
                if (contentArray == null) return "";
                for (int i = 0; i < contentArray.size(); i++) {
                    PdfLazyObject item = this.store.resolve(contentArray.get(i));
                    if (item.getType() == 14 && ((PdfStream) item).rawBytes != null) {
                        sb.append(new String(((PdfStream) item).rawBytes, "ISO8859_1"));
                    }
                    if (item.getType() == 11 && ((PdfStreamObject) item).stream != null) {
                        sb.append(new String(((PdfStreamObject) item).stream.getBytes(), "ISO8859_1"));
                    }
                    if (item.getType() == 14 && ((PdfStream) item).data != null) {
                        sb.append(new String(((PdfStream) item).data, "ISO8859_1"));
                    }
                }
            }

        } catch (UnsupportedEncodingException e) {
        }

        return sb.toString();
    }


    /**
     * Registers the stream under resourceName in the page's XObject resources, creating that
     * subdictionary on first use, so content can paint it with "/name Do".
     */
    public void addXObject(XObjectResource xobj, PdfObject streamObject, String resourceName) {
        PdfDictionary2 resources = getOrCreateResources();
        PdfDictionary2 xObjects = (PdfDictionary2) resources.get("XObject");
        if (xObjects == null) {
            xObjects = new PdfDictionary2(store);
            resources.putEntry("XObject", xObjects);
        }

        xObjects.putEntry(resourceName, new PdfIndirectReference(streamObject, store));
    }

    /**
     * The form is added by reference, and its own annotations are copied into the page array after
     * it. Setting hasAnnotations makes write add the transparency group.
     */
    public void addAnnotation(WatermarkForm watermarkForm) {
        PdfArray annots = getAnnotations();
        annots.add(new PdfIndirectReference(watermarkForm.reference, store));
        PdfArray nestedAnnots = watermarkForm.getAnnotations();
        if (nestedAnnots != null) {
            // The nested annotations are merged into the page array one by one.
            for (int i = 0; i < nestedAnnots.size(); i++) {
                annots.add(nestedAnnots.get(i));
            }
        }
        hasAnnotations = true;
    }

    /**
     * Adds an inline Square annotation that is not a separate store object. Unlike addAnnotation,
     * it leaves hasAnnotations unchanged.
     */
    public void addSquareAnnotation(Bounds b0, String contents) {
        PdfArray annots = getAnnotations();
        PdfDictionary2 annotation = new PdfDictionary2(store);
        annotation.putEntry("Subtype", new PdfName("Square"));

        if (contents != null && contents.length() != 0) {
            annotation.putEntry("Contents", new PdfString(contents));
        }

        PdfArray rect = new PdfArray(store);
        // Because y is flipped, b0.y maps to the higher PDF y. The rect is therefore listed as
        // top-left then bottom-right corner in PDF space.
        rect.add(new PdfReal(toPdfX(b0.x)));
        rect.add(new PdfReal(toPdfY(b0.y)));
        rect.add(new PdfReal(toPdfX(b0.x + b0.width)));
        rect.add(new PdfReal(toPdfY(b0.y + b0.height)));

        annotation.putEntry("Rect", rect);
        annotation.putEntry("F", new PdfNumber(288));

        annots.add(annotation);
    }

    /**
     * Builds a chain of objects: an embedded file stream, a file specification that points to it
     * through EF, a placeholder form appearance, and a FileAttachment annotation that points to
     * the specification. Only the annotation is added to Annots.
     */
    public void addFileAttachment(String fname, String contents, Bounds b0, byte[] resource) {
        PdfArray annots;
        PdfStream embeddedStream;
        PdfDictionary2 fileSpecification;
        PdfDictionary2 embeddedFiles;
        PdfArray bbox;
        PdfStream xform;
        PdfDictionary2 res;
        PdfArray proc;
        PdfDictionary2 annotation;

        // A missing payload is only logged; no annotation or store object is created.
        if (resource == null) {
            writer.log(8, "Cannot load attachment " + fname + ":" + contents);

            return;
        }
        annots = getAnnotations();

        embeddedStream = new PdfStream(store);
        store.addObject(embeddedStream);

        embeddedStream.putEntry("Type", new PdfName("EmbeddedFile"));
        // Size records the uncompressed byte count of the payload.
        embeddedStream.putEntry("Size", new PdfNumber(resource.length));
        embeddedStream.setData(resource);

        fileSpecification = new PdfDictionary2(store);
        store.addObject(fileSpecification);
        fileSpecification.putEntry("Type", new PdfName("Filespec"));
        // The name is stored both as UF and F, so readers that look for either key find it.
        fileSpecification.putEntry("UF", new PdfString(fname));
        fileSpecification.putEntry("F", new PdfString(fname));

        embeddedFiles = new PdfDictionary2(store);
        embeddedFiles.putEntry("F", new PdfIndirectReference(embeddedStream.reference, store));

        fileSpecification.putEntry("EF", embeddedFiles);

        //add appearance streams
        bbox = new PdfArray(store);
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfNumber(0));
        // Without bounds the appearance box is empty; it is then not referenced by the annotation.
        bbox.add(new PdfReal(b0 != null ? b0.width : 0));
        bbox.add(new PdfReal(b0 != null ? b0.height : 0));

        xform = new PdfStream(store);
        store.addObject(xform);
        xform.putEntry("Type", new PdfName("XObject"));
        xform.putEntry("Subtype", new PdfName("Form"));
        xform.putEntry("FormType", new PdfNumber(1));
        xform.putEntry("BBox", bbox);

        res = new PdfDictionary2(store);
        proc = new PdfArray(store);
        proc.add(new PdfName("PDF"));
        res.putEntry("ProcSet", proc);
        xform.putEntry("Resources", res);

        // A lone comment line gives the form a non-empty but invisible content stream.
        xform.append("%\n");

        //add the annotation
        annotation = new PdfDictionary2(store);
        store.addObject(annotation);
        annotation.putEntry("Subtype", new PdfName("FileAttachment"));

        // The T title is set only together with Contents.
        if (contents != null && contents.length() != 0) {
            annotation.putEntry("Contents", new PdfString(contents));
            annotation.putEntry("T", new PdfString("Attachment"));
        }

        // Rect and AP are written only with bounds. Without bounds, the annotation has no
        // placement on the page, and the form created above is not referenced.
        if (b0 != null) {
            PdfArray rect;
            PdfDictionary2 appearance;

            rect = new PdfArray(store);
            rect.add(new PdfReal(toPdfX(b0.x)));
            rect.add(new PdfReal(toPdfY(b0.y)));
            rect.add(new PdfReal(toPdfX(b0.x + b0.width)));
            rect.add(new PdfReal(toPdfY(b0.y + b0.height)));
            annotation.putEntry("Rect", rect);

            appearance = new PdfDictionary2(store);
            // The same form serves as both the down and the normal appearance.
            appearance.putEntry("D", new PdfIndirectReference(xform.reference, store));
            appearance.putEntry("N", new PdfIndirectReference(xform.reference, store));
            annotation.putEntry("AP", appearance);
        }

        annotation.putEntry("FS", new PdfIndirectReference(fileSpecification.reference, store));

        annots.add(new PdfIndirectReference(annotation.reference, store));
    }

    /**
     * Registers a radial shading pattern named pattern in the page's Pattern resources. The
     * shading runs from startColor at startPoint to endColor at the circle through endPoint.
     */
    public void addGradientPattern(String pattern, GradientFill grad, int x, int y, int w, int h) {
        PdfDictionary2 resources = getOrCreateResources();
        PdfDictionary2 patterns = (PdfDictionary2) resources.get("Pattern");
        if (patterns == null) {
            patterns = new PdfDictionary2(store);
            resources.putEntry("Pattern", patterns);
        }

        Color startColor = grad.startColor, endColor = grad.endColor;
        GradientPoint startPoint = grad.startPoint, endPoint = grad.endPoint;

        {
            //create a Type 2 function for C0 --> C1
            PdfDictionary2 f0 = new PdfDictionary2(store);
            PdfArray domain = new PdfArray(store);
            domain.add(new PdfNumber(0));
            domain.add(new PdfNumber(1));
            f0.putEntry("Domain", domain);

            PdfArray c0 = new PdfArray(store);
            c0.add(new PdfReal(startColor.red / 255f));
            c0.add(new PdfReal(startColor.green / 255f));
            c0.add(new PdfReal(startColor.blue / 255f));
            f0.putEntry("C0", c0);
            PdfArray c1 = new PdfArray(store);
            c1.add(new PdfReal(endColor.red / 255f));
            c1.add(new PdfReal(endColor.green / 255f));
            c1.add(new PdfReal(endColor.blue / 255f));
            f0.putEntry("C1", c1);

            f0.putEntry("FunctionType", new PdfNumber(2)); //Exponential interpolation function
            f0.putEntry("N", new PdfReal(2.8f)); //transition curve exponent

            // Second part of the stitching function; its colors are fixed and do not depend on
            // grad.
            PdfDictionary2 f1 = new PdfDictionary2(store);

            PdfArray domain1 = new PdfArray(store);
            domain1.add(new PdfNumber(0));
            domain1.add(new PdfNumber(1));
            f1.putEntry("Domain", domain1);

            PdfArray f1C0 = new PdfArray(store);
            f1C0.add(new PdfReal(0.929f));
            f1C0.add(new PdfReal(0.357f));
            f1C0.add(new PdfReal(1f));
            f1.putEntry("C0", f1C0);
            PdfArray f1C1 = new PdfArray(store);
            f1C1.add(new PdfReal(0.941f));
            f1C1.add(new PdfReal(0.4f));
            f1C1.add(new PdfReal(1f));
            f1.putEntry("C1", f1C1);

            f1.putEntry("FunctionType", new PdfNumber(2)); //Exponential interpolation function
            f1.putEntry("N", new PdfReal(1.374f)); //transition curve exponent

            PdfDictionary2 f2 = new PdfDictionary2(store);

            PdfArray domainf = new PdfArray(store);
            domainf.add(new PdfNumber(0));
            domainf.add(new PdfNumber(1));
            f2.putEntry("Domain", domainf);

            PdfArray functions = new PdfArray(store);
            functions.add(f0);
            functions.add(f1);

            f2.putEntry("Functions", functions);
            // With Domain 0..1 and a single bound of 1, f0 covers [0,1) and f1 is reached only at
            // exactly 1.
            PdfArray bounds = new PdfArray(store);
            bounds.add(new PdfReal(1f));
            f2.putEntry("Bounds", bounds);
            // Encode 1 0 maps the first subdomain in reverse, so f0 is evaluated at 1 - t.
            PdfArray encode = new PdfArray(store);
            encode.add(new PdfNumber(1));
            encode.add(new PdfNumber(0));
            encode.add(new PdfNumber(0));
            encode.add(new PdfNumber(1));
            f2.putEntry("Encode", encode);
            f2.putEntry("FunctionType", new PdfNumber(3)); //Stitching function

            //create the shading pattern
            PdfDictionary2 shading = new PdfDictionary2(store);
            shading.putEntry("ShadingType", new PdfNumber(3)); //type 3 (radial shading)
            shading.putEntry("ColorSpace", new PdfName("DeviceRGB"));

            shading.putEntry("Function", f2);
            // Circle 0 is centred on startPoint with radius equal to the distance to endPoint, and
            // circle 1 is the same centre with radius 0. So t is 0 on the outer circle and 1 at
            // the centre; with the reversed encode, f0 gives C1 (endColor) at the edge and nears
            // C0 (startColor) at the centre.
            PdfArray coords = new PdfArray(store);

            coords.add(new PdfReal(startPoint.x));
            coords.add(new PdfReal(startPoint.y));
            coords.add(new PdfReal(endPoint.distanceFrom(startPoint)));
            coords.add(new PdfReal(startPoint.x));
            coords.add(new PdfReal(startPoint.y));
            coords.add(new PdfReal(0f));
            shading.putEntry("Coords", coords);
            // Both ends are extended, so the page area outside the outer circle keeps the edge
            // color.
            PdfArray extend = new PdfArray(store);
            extend.add(new PdfBoolean(true));
            extend.add(new PdfBoolean(true));
            shading.putEntry("Extend", extend);

            PdfDictionary2 patternDefinition = new PdfDictionary2(store);
            patternDefinition.putEntry("Type", new PdfName("Pattern"));
            patternDefinition.putEntry("PatternType", new PdfNumber(2)); //shading pattern
            patternDefinition.putEntry("Shading", shading);
            // The layout-to-PDF matrix lets the coordinates above stay in layout units.
            patternDefinition.putEntry("Matrix", createPatternMatrix());

            store.addObject(patternDefinition);

            patterns.putEntry(pattern, new PdfIndirectReference(patternDefinition.reference, store));
        }
    }

    /**
     * Builds a tiling pattern whose cell paints the image once, scaled to width*scale by
     * height*scale, and registers it under pattern in the page resources. It returns the same name
     * it was given.
     */
    String addImagePattern(String pattern, ImageResource ri, int x, int y, int w, int h) {
        PdfStream patternStream = new PdfStream(store);
        store.addObject(patternStream);
        int width = ri.image.getWidth(), height = ri.image.getHeight();
        //now append content to the pattern stream
        StringBuilder pat = new StringBuilder();

        // Inside the cell, the image is drawn at the origin and scaled from its unit square to the
        // scaled pixel size, between q and Q so the scaling does not leak.
        pat.append("q\n").
                append(PdfTextUtils.formatNumber(width * scale)).append(" 0 0 ").
                append(PdfTextUtils.formatNumber(height * scale)).append(" ").
                append(0).append(" ").
                        append(0).append(" cm\n").
                append("\t/").append(ri.resourceName).append(" Do\n"). //write it, finally ;-)
                append("Q\n");

        patternStream.append(pat.toString());
        patternStream.putEntry("PatternType", new PdfNumber(1)); //Tiling Pattern
        patternStream.putEntry("TilingType", new PdfNumber(1)); //Constant spacing
        patternStream.putEntry("PaintType", new PdfNumber(1));
        PdfArray matrix = new PdfArray(store);
        matrix.add(new PdfReal(1f)); //a
        matrix.add(new PdfNumber(0)); //b
        matrix.add(new PdfNumber(0)); //c
        matrix.add(new PdfReal(1f)); //d

        // The pattern origin is placed at the PDF point of layout (x+w, y+h), the lower-right
        // corner of the box, and tiling repeats from there.
        matrix.add(new PdfReal(toPdfX(x + w))); //e
        matrix.add(new PdfReal(toPdfY(y + h))); //f
        patternStream.putEntry("Matrix", matrix);

        // The pattern stream gets its own resources, naming the image and any mask, so its Do
        // operator can resolve the image name independently of the page resources.
        if (ri != null) {
            PdfDictionary2 resources = new PdfDictionary2(store);
            patternStream.putEntry("Resources", resources);

            PdfDictionary2 xobjects = new PdfDictionary2(store);
            resources.putEntry("XObject", xobjects);

            xobjects.putEntry(ri.resourceName, new PdfIndirectReference(ri.reference, store));
            if (ri.mask != null) {
                xobjects.putEntry(ri.mask.resourceName, new PdfIndirectReference(ri.mask.reference, store));
            }
        }

        PdfArray bbox = new PdfArray(store);
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfNumber(0));
        bbox.add(new PdfNumber(width));
        bbox.add(new PdfNumber(height));
        patternStream.putEntry("BBox", bbox);
        // Steps equal to the scaled image size make the tiles meet edge to edge with no gap or
        // overlap.
        patternStream.putEntry("XStep", new PdfReal(width * scale));
        patternStream.putEntry("YStep", new PdfReal(height * scale));
        //now add the pattern definition to this page's resources
        PdfDictionary2 resources = getOrCreateResources();
        PdfDictionary2 patterns = (PdfDictionary2) resources.get("Pattern");
        if (patterns == null) {
            patterns = new PdfDictionary2(store);
            resources.putEntry("Pattern", patterns);
        }

        patterns.putEntry(pattern, new PdfIndirectReference(patternStream.reference, store));
        return pattern;
    }

    /**
     * Adds the font reference only if no entry with that font name exists yet, so a second
     * registration of the same name keeps the first reference.
     */
    public void addFont(FontResource resource) {
        PdfDictionary2 resources = getOrCreateResources();
        PdfDictionary2 fonts = (PdfDictionary2) resources.get("Font");
        if (fonts == null) {
            fonts = new PdfDictionary2(store);
            resources.putEntry("Font", fonts);
        }
        PdfIndirectReference font = (PdfIndirectReference) fonts.get(resource.getFontName());
        if (font == null) {
            fonts.putEntry(resource.getFontName(), new PdfIndirectReference(resource.reference, store));
        }
    }

    /**
     * Accepts Resources stored inline or as an indirect reference and creates an empty one if
     * missing. It returns null if resolution fails or the entry has another type.
     */
    PdfDictionary2 getOrCreateResources() {
        PdfItem value = get("Resources");
        PdfDictionary2 resource = null;
        if (value == null) {
            resource = new PdfDictionary2(store);
            putEntry("Resources", resource);
        } else if (value.getType() == 2) { // indirect reference
            try {
                resource = (PdfDictionary2) store.resolve((PdfLazyObject) value);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (value.getType() == 10) { // dictionary
            resource = (PdfDictionary2) value;
        }
        return resource;
    }

    /**
     * Same lookup rules as getOrCreateResources, applied to the Annots array; callers add to the
     * returned array directly.
     */
    public PdfArray getAnnotations() {
        PdfItem value = get("Annots");
        PdfArray annotations = null;
        if (value == null) {
            annotations = new PdfArray(store);
            putEntry("Annots", annotations);
        } else if (value.getType() == 2) { // indirect reference
            try {
                annotations = (PdfArray) store.resolve((PdfLazyObject) value);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (value.getType() == 9) { // array
            annotations = (PdfArray) value;
        }
        return annotations;
    }

    /**
     * Collects the values of the XObject, Pattern and Font subdictionaries into one list. Any
     * PdfException is printed and the objects gathered so far are returned.
     */
    public Collection<PdfLazyObject> getResourceObjects() {
        ArrayList objects = new ArrayList<>();
        try {
            PdfDictionary2 resources = getOrCreateResources();
            if (resources != null) {
                PdfDictionary2 res = (PdfDictionary2) store.resolve((PdfLazyObject) resources.get("XObject"));
                if (res != null) {
                    objects.addAll(res.values());
                }
                res = (PdfDictionary2) store.resolve((PdfLazyObject) resources.get("Pattern"));
                if (res != null) {
                    objects.addAll(res.values());
                }
                res = (PdfDictionary2) store.resolve((PdfLazyObject) resources.get("Font"));
                if (res != null) {
                    objects.addAll(res.values());
                }
            }
        } catch (PdfException e) {
            e.printStackTrace();
        }
        return objects;
    }

    /**
     * For each resource reference not yet in resMap, resolves its object and looks for an equal
     * object among the previously written references in resources. The first match is stored in
     * resMap under the reference's object id, and references with no match stay unmapped.
     */
    public void mapDuplicateResources(HashSet resources, HashMap resMap) throws PdfException {
        String[] resTypes = {"XObject", "Pattern", "Font"};
        PdfDictionary2 res = getOrCreateResources();
        if (res != null) {

            for (int resType = 0; resType < resTypes.length; resType++) {
                PdfItem item = res.get(resTypes[resType]);
                PdfDictionary2 resds = (PdfDictionary2) store.resolve((PdfLazyObject) item);
                if (resds != null) {
                    for (String resName : resds.entries.keySet()) {
                        PdfIndirectReference reference = (PdfIndirectReference) resds.get(resName);
                        PdfIndirectReference mappedRef = (PdfIndirectReference) resMap.get(reference.objectId);
                        if (mappedRef == null) {
                            //map to any of the previously written
                            PdfDictionary stream = (PdfDictionary) store.resolve((PdfLazyObject) reference);
                            for (PdfIndirectReference compRef : (HashSet<PdfIndirectReference>) resources) {
                                // Each candidate is resolved through its own store, so objects
                                // from other stores can be matched.
                                PdfDictionary comp = (PdfDictionary) compRef.store.resolve((PdfLazyObject) compRef);
                                if (comp.equals(stream)) {
                                    resMap.put(reference.objectId, compRef);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds raw bytes straight to the stream data, encoded with the platform default charset, and
     * sets inClipPending. Example: existing 10 bytes plus a 5-byte clip gives a new 15-byte array
     * with the clip at the end.
     */
    public void appendContent(String clip) {
        if (clip == null || clip.length() == 0) return;
        inClipPending = true;
        byte[] clipbb = clip.getBytes();

        if (contentStream.data == null || contentStream.data.length == 0) {
            contentStream.data = clipbb;
        } else {
            byte[] nd = new byte[contentStream.data.length + clipbb.length];
            System.arraycopy(contentStream.data, 0, nd, 0, contentStream.data.length);
            System.arraycopy(clipbb, 0, nd, contentStream.data.length, clipbb.length);

            contentStream.data = nd;
        }
    }

    public void writeContent(String content) {
        contentStream.append(content);
    }

    /**
     * When appendContent has been used, puts a margin clip and the layout CTM in front of
     * everything already in the stream. ctmApplied stops a second call from adding the prefix
     * twice.
     */
    public void prependClip() {
        if (!inClipPending) return;

        try {
            PdfStream stream = contentStream;
            if (stream.ctmApplied) return;
            StringBuilder tb = new StringBuilder();
            tb.append(margins.left).append(" "). //clip the whole page
                    append(margins.bottom + topOffset).append(" ");
            // A positive clipWidth replaces the margin-derived width of the clip rectangle.
            if (clipWidth > 0) {
                tb.append(clipWidth).append(" ");
            } else {
                tb.append(pageWidth - margins.left - margins.right).append(" ");
            }
            // The height subtracts topOffset and bottomOffset but not extraOffset, unlike
            // clipToMargins.
            tb.append(pageHeight - margins.top - margins.bottom - topOffset - bottomOffset).
                    append(" re W n\n"); //applys clip

            tb.append("% modifyCTM\n");
            // Same matrix as setBaseMatrix outside the background, written here with plain float
            // formatting.
            tb.append(scale).append(" 0 0 ").append(-scale).append(" ").
                    append(margins.left).append(" ").
                    append(pageHeight - margins.top - bottomOffset).append(" cm\n");


            byte[] clip = tb.toString().getBytes();
            byte[] nd = new byte[clip.length + stream.data.length];
            System.arraycopy(clip, 0, nd, 0, clip.length);
            System.arraycopy(stream.data, 0, nd, clip.length, stream.data.length);
            stream.data = nd;
            stream.ctmApplied = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value unscaled, unlike the constructor; later clip and matrix arithmetic uses it
     * as given.
     */
    public void setBottomOffset(float bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    public void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    @Override
    public void write(PdfOutput stream, PdfWriterBase writer, HashMap
                              resMap, SecurityHandler.PdfDecryptor decryptor)
            throws IOException {
        // The transparency group and color space are added unless this page's writer has
        // transparency enabled and the page holds no annotations; a page without its own writer
        // uses the passed writer instead, a null one counting as enabled.
        if (
                ((this.writer == null) ? (writer == null || writer.transparencyEnabled)
                        : this.writer.transparencyEnabled) && !hasAnnotations
        ) {
        } else {
            // The group marks the page as a non-isolated, non-knockout transparency group blended
            // in DeviceRGB.
            PdfDictionary2 group = new PdfDictionary2(store);
            group.put("Type", new PdfName("Group"));
            group.put("S", new PdfName("Transparency"));
            group.put("I", new PdfBoolean(false));
            group.put("CS", new PdfName("DeviceRGB"));
            group.put("K", new PdfBoolean(false));
            this.put("Group", group);

            // The color space resource comes only from the page's own writer; a page without one
            // gets the group but no ColorSpace entry.
            if (this.writer != null) {
                PdfDictionary2 colorSpace= this.writer.createColorSpace(store);
                getOrCreateResources().put("ColorSpace",colorSpace);
            }
        }
        // The clip prefix must go into the stream data before the dictionary and its streams are
        // serialized by the superclass.
        prependClip();
        super.write(stream, writer, resMap, decryptor);
    }
}
