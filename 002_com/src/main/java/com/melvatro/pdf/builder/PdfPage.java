/*
 * Builds one PDF page dictionary and fills its content stream with drawing operators. The first
 * constructor sets up MediaBox, an empty Contents array, Resources with Font and ProcSet, and
 * StructParents; setContentStream then attaches the stream that every later write goes to.
 * beginContent saves graphics state, clips and installs a base matrix so callers draw in top-left,
 * y-down layout units multiplied by scale; endPaint writes the matching restore. Fonts, XObjects,
 * patterns and annotations go into subdictionaries that are created on first use. writeTo adds a
 * transparency group or color spaces, prepends the pending transform for text added through
 * addText, and then serializes the dictionary.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.cache.img.ImageException;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.render.to.GradientPoint;
import com.melvatro.html.doc.render.to.GradientSpec;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.pdf.parser.PdfCrypt;
import com.melvatro.pdf.parser.PdfDocument2;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfWriter;
import com.melvatro.pdf.parser.XrefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictBase;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntry;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStreamObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.XrefEntry;
import com.melvatro.util.NumberUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A page is itself the page dictionary, so set/put/get act directly on the entries that writeTo
 * serializes.
 */
public class PdfPage extends PdfDictionary {
    /**
     * Page size in PDF units, copied from PageSize; the MediaBox holds these values truncated to
     * integers.
     */
    public float pageWidth;
    public float pageHeight;
    PdfDocument2 context;
    public PdfDictionary resources;
    public PdfDictionary fontDict;
    public PdfDictionary extraDict;
    public PdfArray procSet;
    public PdfRawStream contentStream;
    public int structParents;
    protected PageMargins margins;
    protected boolean hasText;
    /**
     * Factor from layout units to PDF units, used in every matrix and in the toPdfX/toPdfY
     * conversions; setScale changes it without rescaling the offsets.
     */
    protected float scale;
    protected boolean clipOnly;
    /**
     * The constructor stores topOffset, bottomOffset and footerOffset already multiplied by scale;
     * clipping and matrices apply them only while inPaint is false.
     */
    protected float topOffset;
    protected float bottomOffset;
    protected float footerOffset;
    /**
     * When greater than zero, applyPendingTransform uses this as the clip width instead of the
     * space between the margins.
     */
    protected double clipWidth;
    /**
     * True between beginContent and endPaint; while set, clipToMargins, applyBaseMatrix and toPdfY
     * ignore the header and footer offsets.
     */
    protected boolean inPaint;
    public boolean hasAnnotations;

    /**
     * opi becomes the scale, and it is applied to the three offsets here, so they are in PDF units
     * from this point on.
     */
    public PdfPage(XrefTable xref, PageSize pageSize, PageMargins m, boolean clipOnly, float opi, float topOffset, float bottomOffset, float footerOffset, int structParents, PdfDocument2 context) {
        super(xref);
        this.pageWidth = pageSize.width;
        this.pageHeight = pageSize.height;

        this.margins = m;
        this.scale = opi;
        this.clipOnly = clipOnly;

        this.structParents = structParents;
        this.topOffset = topOffset * scale;
        this.bottomOffset = bottomOffset * scale;
        this.footerOffset = footerOffset * scale;
        this.context = context;

        set("Type", new PdfName("Page"));

        // The int casts truncate the page size, so a width of 595.5 gives a MediaBox width of 595.
        PdfArray mediaBox = new PdfArray(xref);
        mediaBox.add(new PdfInteger(0));
        mediaBox.add(new PdfInteger(0));
        mediaBox.add(new PdfInteger((int) pageWidth));
        mediaBox.add(new PdfInteger((int) pageHeight));
        set("MediaBox", mediaBox);

        set("Contents", new PdfArray(xref));
        set("StructParents", new PdfInteger(structParents));
        // The resources field keeps this dictionary, but the helper methods read Resources through
        // getResources, which also resolves it if it is stored as a reference.
        resources = new PdfDictionary(xref);
        set("Resources", resources);
        fontDict = new PdfDictionary(xref);
        resources.set("Font", fontDict);
        //create minimal procset
        procSet = new PdfArray(xref);
        resources.set("ProcSet", procSet);
        procSet.add(new PdfName("PDF"));
        procSet.add(new PdfName("Text"));
        procSet.add(new PdfName("ImageB"));
        procSet.add(new PdfName("ImageC"));
        procSet.add(new PdfName("ImageI"));
    }

    /**
     * Wraps an existing dictionary by sharing its entries map, so changes through either object
     * are seen by both; size, margins, scale and contentStream keep their default values.
     */
    public PdfPage(PdfDictionary d) {
        super(d.xref);
        this.entries = d.entries;
    }

    //dummy constructor
    public PdfPage(XrefTable xref) {
        // Sets up only the xref; no entries are created, so Contents, Resources and the content
        // stream must be supplied before drawing.
        super(xref);
    }

    /**
     * Assumes Contents is already a direct array, as the first constructor creates it; each call
     * appends another stream reference, and the last stream becomes the target for writeText.
     */
    public void setContentStream(PdfRawStream rs) {
        PdfArray ar = (PdfArray) this.get("Contents");
        ar.add(new PdfReference(rs.target, xref));
        contentStream = rs;
    }

    //prepare the content stream for drawing. by default coordinate system matches the page margins
    public void beginContent(boolean background, boolean landscape) {
        this.inPaint = true;
        saveState();
        if (!background) {
            // Foreground content is clipped to the margins; a background only gets a marker
            // comment so it can paint the whole page.
            clipToMargins();
        } else {
            writeText("% start background\n");
        }
        // If the document sets suppressRotation, the landscape rotation is skipped whatever the
        // caller passes.
        applyBaseMatrix(background, context.suppressRotation ? false : landscape);

    }

    /**
     * Closes the q from beginContent and clears inPaint, so later clips and matrices include the
     * offsets again.
     */
    public void endPaint() {
        inPaint = false;
        writeText("Q % reset paint mode to default\n");
    }

    public void saveState() {
        writeText("q\n");
    }

    /**
     * Writes a rectangle clip as x, y, width, height in PDF units. Example: page 612x792, margins
     * 36, not painting, topOffset 10, bottomOffset 20, footerOffset 5 gives 36 61 540 685 re W n;
     * while painting the offsets are 0 and it gives 36 36 540 720.
     */
    public void clipToMargins() {
        float tOffset = this.inPaint ? 0 : topOffset;
        float bOffset = this.inPaint ? 0 : (bottomOffset + footerOffset);

        StringBuilder s = new StringBuilder();
        s.append(margins.left).append(" ").append(margins.bottom + bOffset).append(" ");
        s.append(pageWidth - margins.left - margins.right).append(" ").append(pageHeight - margins.top - margins.bottom - bOffset - tOffset).append(" re W n\n");
        writeText(s.toString());
    }

    /**
     * Affects matrices and conversions written after this call; offsets stored earlier keep the
     * scale they were multiplied by.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    
    public void applyCoordinates(boolean background) {
        applyBaseMatrix(background, false);
    }

    
    /**
     * Maps layout coordinates to PDF space: x is multiplied by scale, y is multiplied by -scale so
     * it grows downward, and the origin is moved to the top-left margin corner. Example: scale
     * 0.75, margins 36, height 792, painting gives 0.75 0 0 -0.75 36 756 cm, so layout point
     * (0,100) lands at PDF (36,681).
     */
    public void applyBaseMatrix(boolean background, boolean landscape) {
        StringBuilder s = new StringBuilder();
        // For landscape, first rotates by a quarter turn and translates by (width-height, height),
        // so the content laid out for the rotated page fits the MediaBox.
        if (landscape) {
            s.append("0 -1 1 0 ").append(pageWidth - pageHeight).append(" ").append(pageHeight).append(" cm\n");
        }
        // A background, or a page with no margins, keeps its origin at the page's top-left corner.
        float dx = background || margins == null ? 0 : margins.left;
        float dy = background || margins == null ? 0 : margins.top;
        s.append(NumberUtil.format(scale)).append(" 0 0 ").append(NumberUtil.format(-scale)).append(" ").append(dx).append(" ").append(pageHeight - dy - (inPaint ? 0 : topOffset)).append(" cm\n");
        // Sets line join 0 (miter) and line cap 2 (projecting square) as defaults for later
        // strokes.
        s.append("0 j\n2 J\n");
        writeText(s.toString());
    }

    /**
     * Writes a six-element affine matrix as a cm operator; it is combined with the current
     * transform, so it applies inside the base matrix and lasts until the next Q.
     */
    public void applyMatrix(double[] mx) {
        StringBuilder s = new StringBuilder();
        s.append(NumberUtil.format(mx[0])).append(" ").append(NumberUtil.format(mx[1])).append(" ").append(NumberUtil.format(mx[2])).append(" ").append(NumberUtil.format(mx[3])).append(" ").append(NumberUtil.format(mx[4])).append(" ").append(NumberUtil.format(mx[5])).append(" cm\n");
        writeText(s.toString());
    }


    /**
     * Pattern matrix that matches the base matrix for margin-relative content. It always subtracts
     * topOffset, unlike toPdfY, which drops it while painting.
     */
    final PdfArray createPatternMatrix() {
        PdfArray matrix = new PdfArray(xref);

        matrix.add(new PdfReal(scale));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfReal(-scale));
        matrix.add(new PdfReal(margins.left));
        matrix.add(new PdfReal(pageHeight - margins.top - topOffset));

        return matrix;
    }

    /**
     * Converts a layout y to PDF y with the same mapping as the base matrix. Example: height 792,
     * margin top 36, scale 0.75, painting: y=100 gives 792-36-75 = 681.
     */
    float toPdfY(float y) {
        return pageHeight - margins.top - (inPaint ? 0 : topOffset) - y * scale;
    }

    /**
     * Example: margin left 36, scale 0.75: x=100 gives 36+75 = 111.
     */
    float toPdfX(float x) {
        return margins.left + x * scale;
    }

    /**
     * Rebuilds the page's content text from either a single Contents reference or an array of
     * streams. ISO8859_1 maps each byte to one char, so operator bytes come back unchanged; if
     * Contents is absent the result is an empty string.
     */
    public String getContentText() throws PdfException {
        StringBuilder content = new StringBuilder();
        PdfEntry str = get("Contents");
        try {
            if (str instanceof PdfReference) {
                PdfObject o = xref.resolve(str);
                // For a type 14 object, decodedData and data are both appended when both are
                // present; a type 11 object contributes its rawStream bytes.
                if (o.getType() == 14 && ((PdfRawStream) o).decodedData != null) {
                    content.append(new String(((PdfRawStream) o).decodedData, "ISO8859_1"));
                }
                if (o.getType() == 11 && ((PdfStreamObject) o).rawStream != null) {
                    content.append(new String(((PdfStreamObject) o).rawStream.getBytes(), "ISO8859_1"));
                }
                if (o.getType() == 14 && ((PdfRawStream) o).data != null) {
                    content.append(new String(((PdfRawStream) o).data, "ISO8859_1"));
                }
            } else {
                PdfArray ar = (PdfArray) str;
                if (ar == null) return "";
                for (int i = 0; i < ar.size(); i++) {
                    PdfObject o = xref.resolve(ar.get(i));
                    if (o.getType() == 14 && ((PdfRawStream) o).decodedData != null) {
                        content.append(new String(((PdfRawStream) o).decodedData, "ISO8859_1"));
                    }
                    if (o.getType() == 11 && ((PdfStreamObject) o).rawStream != null) {
                        content.append(new String(((PdfStreamObject) o).rawStream.getBytes(), "ISO8859_1"));
                    }
                    if (o.getType() == 14 && ((PdfRawStream) o).data != null) {
                        content.append(new String(((PdfRawStream) o).data, "ISO8859_1"));
                    }
                }
            }
        } catch (UnsupportedEncodingException uee) {

        }
        return content.toString();
    }

    /**
     * Adds the XObject subdictionary the first time it is needed and then binds resourceName to a
     * reference to the entry; the XObject subdictionary is cast directly, so it must not be stored
     * as a reference.
     */
    public void addXObjectRef(PdfXObject obj, XrefEntry entry, String resourceName) {
        PdfDictionary resDict = getResources();
        PdfDictionary xObjDict = (PdfDictionary) resDict.get("XObject");
        if (xObjDict == null) {
            xObjDict = new PdfDictionary(xref);
            resDict.put("XObject", xObjDict);
        }
        xObjDict.put(resourceName, new PdfReference(entry, xref));
    }

    /**
     * Adds the fragment's own annotation and then copies its grouped sub-annotation entries
     * unchanged. Setting hasAnnotations makes writeTo add the RGB transparency group.
     */
    public void addAnnotation(PageFragment field) {
        PdfArray annotations = getAnnotations();
        annotations.add(new PdfReference(field.target, xref));
        //support for grouped annotations
        PdfArray subAnnots = field.getAnnotations();
        if (subAnnots != null) {
            for (int i = 0; i < subAnnots.size(); i++) {
                annotations.add(subAnnots.get(i));
            }
        }
        hasAnnotations = true;
    }

    /**
     * The Rect is stored in PDF coordinates through toPdfX/toPdfY; because y is flipped, the
     * second y value is lower on the page than the first. The dictionary is placed inline in
     * Annots, not as a registered object.
     */
    public void addSquareAnnotation(Bounds bounds, String annotText) {
        PdfArray annotations = getAnnotations();
        PdfDictionary dict = new PdfDictionary(xref);
        dict.put("Subtype", new PdfName("Square"));
        if (annotText != null && annotText.length() != 0) {
            dict.put("Contents", new PdfString(annotText));
        }

        PdfArray rect = new PdfArray(xref);
        rect.add(new PdfReal(toPdfX(bounds.x)));
        rect.add(new PdfReal(toPdfY(bounds.y)));
        rect.add(new PdfReal(toPdfX(bounds.x + bounds.width)));
        rect.add(new PdfReal(toPdfY(bounds.y + bounds.height)));
        dict.put("Rect", rect);

        dict.put("F", new PdfInteger(0x20 | 0x100)); //bitflags: noView, toggleNoView

        annotations.add(dict);
    }

    /**
     * Embeds data as an EmbeddedFile stream, wraps it in a Filespec, and adds a FileAttachment
     * annotation that refers to the Filespec. When data is null, only a log entry is written and
     * the page does not change.
     */
    public void addFileAttachment(String fileName, String annotText, Bounds bounds, byte[] data) {
        if (data == null) {
            context.log(8, "Cannot load attachment " + fileName + ":" + annotText);
            return;
        }
        PdfArray annotations = getAnnotations();

        //add embedded file
        PdfRawStream ref = new PdfRawStream(xref);
        // Registering each object gives it a target, which the references below need; the stream,
        // Filespec, appearance stream and annotation are all registered this way.
        xref.registerTempObject(ref);
        ref.put("Type", new PdfName("EmbeddedFile"));
        ref.put("Size", new PdfInteger(data.length));
        ref.setData(data);

        //add file specification object
        PdfDictionary spec = new PdfDictionary(xref);
        xref.registerTempObject(spec);
        spec.put("Type", new PdfName("Filespec"));
        // UF and F both hold the same file name.
        spec.put("UF", new PdfString(fileName));
        spec.put("F", new PdfString(fileName));
        PdfDictionary ef = new PdfDictionary(xref);
        ef.put("F", new PdfReference(ref.target, xref));
        spec.put("EF", ef);

        //BBox
        PdfArray bbArray = new PdfArray(xref);
        bbArray.add(new PdfInteger(0));
        bbArray.add(new PdfInteger(0));
        // When bounds is null the BBox is 0 by 0; that appearance is not linked anyway, because AP
        // is set only inside the bounds branch.
        bbArray.add(new PdfReal(bounds == null ? 0 : bounds.width));
        bbArray.add(new PdfReal(bounds == null ? 0 : bounds.height));

        //add appearance stream
        PdfRawStream apStream = new PdfRawStream(xref);
        xref.registerTempObject(apStream);
        apStream.put("Type", new PdfName("XObject"));
        apStream.put("Subtype", new PdfName("Form"));
        apStream.put("FormType", new PdfInteger(1));
        apStream.put("BBox", bbArray);

        PdfArray proc = new PdfArray(xref);
        proc.add(new PdfName("PDF"));
        PdfDictionary resDict = new PdfDictionary(xref);
        resDict.put("ProcSet", proc);
        apStream.put("Resources", resDict);

        //write dummy appearance
        apStream.append("%\n");

        //add file attachment annotation
        PdfDictionary attach = new PdfDictionary(xref);
        xref.registerTempObject(attach);
        attach.put("Subtype", new PdfName("FileAttachment"));

        if (annotText != null && annotText.length() != 0) {
            attach.put("Contents", new PdfString(annotText));
            attach.put("T", new PdfString("Attachment"));
        }

        // Rect and the appearance dictionary are added only when bounds are given; D and N both
        // point to the same minimal form stream.
        if (bounds != null) {
            PdfArray rect = new PdfArray(xref);
            rect.add(new PdfReal(toPdfX(bounds.x)));
            rect.add(new PdfReal(toPdfY(bounds.y)));
            rect.add(new PdfReal(toPdfX(bounds.x + bounds.width)));
            rect.add(new PdfReal(toPdfY(bounds.y + bounds.height)));

            attach.put("Rect", rect);

            PdfDictionary appearance = new PdfDictionary(xref);
            appearance.put("D", new PdfReference(apStream.target, xref));
            appearance.put("N", new PdfReference(apStream.target, xref));
            attach.put("AP", appearance);
        }
        attach.put("FS", new PdfReference(spec.target, xref));
        annotations.add(new PdfReference(attach.target, xref));
    }

    /**
     * Adds a radial shading pattern under name in the page's Pattern resources. The colors of spec
     * are scaled from 0-255 to 0-1 for DeviceRGB, and a stitching function combines them with a
     * second fixed-color function.
     */
    public void addShadingPattern(String name, GradientSpec spec, int documentWidth, int frameLeft, int frameWidth, int height) {
        PdfDictionary resDict = getResources();
        PdfDictionary patternDict = (PdfDictionary) resDict.get("Pattern");
        if (patternDict == null) {
            patternDict = new PdfDictionary(xref);
            resDict.put("Pattern", patternDict);
        }

        RgbaColor measureColor = spec.startColor;
        RgbaColor oppositeColor = spec.endColor;
        GradientPoint startPoint = spec.startPoint;
        GradientPoint finishPoint = spec.endPoint;

        PdfDictionary subFunction1 = new PdfDictionary(xref);

        PdfArray domain = new PdfArray(xref);
        domain.add(new PdfInteger(0));
        domain.add(new PdfInteger(1));
        subFunction1.put("Domain", domain);

        PdfArray c0 = new PdfArray(xref);
        // Example: a red value of 255 becomes 1.0, and 51 becomes 0.2.
        c0.add(new PdfReal(measureColor.red / 255f));
        c0.add(new PdfReal(measureColor.green / 255f));
        c0.add(new PdfReal(measureColor.blue / 255f));
        subFunction1.put("C0", c0);

        PdfArray c1 = new PdfArray(xref);
        c1.add(new PdfReal(oppositeColor.red / 255f));
        c1.add(new PdfReal(oppositeColor.green / 255f));
        c1.add(new PdfReal(oppositeColor.blue / 255f));
        subFunction1.put("C1", c1);

        subFunction1.put("FunctionType", new PdfInteger(2));
        subFunction1.put("N", new PdfReal(2.8f));

        PdfDictionary subFunction2 = new PdfDictionary(xref);

        PdfArray domain2 = new PdfArray(xref);
        domain2.add(new PdfInteger(0));
        domain2.add(new PdfInteger(1));
        subFunction2.put("Domain", domain2);

        PdfArray c2 = new PdfArray(xref);
        c2.add(new PdfReal(0.929f));
        c2.add(new PdfReal(0.357f));
        c2.add(new PdfReal(1));
        subFunction2.put("C0", c2);

        PdfArray c3 = new PdfArray(xref);
        c3.add(new PdfReal(0.941f));
        c3.add(new PdfReal(0.400f));
        c3.add(new PdfReal(1));
        subFunction2.put("C1", c3);

        subFunction2.put("FunctionType", new PdfInteger(2));
        subFunction2.put("N", new PdfReal(1.374f));


        PdfDictionary parentFunction = new PdfDictionary(xref);
        PdfArray pDomain = new PdfArray(xref);
        pDomain.add(new PdfInteger(0));
        pDomain.add(new PdfInteger(1));
        parentFunction.put("Domain", pDomain);

        PdfArray functions = new PdfArray(xref);
        functions.add(subFunction1);
        functions.add(subFunction2);
        parentFunction.put("Functions", functions);

        PdfArray bounds = new PdfArray(xref);
        bounds.add(new PdfReal(1.0f));
        parentFunction.put("Bounds", bounds);

        // Encode 1 0 makes the first sub-function run in reverse over its interval, and 0 1 keeps
        // the second one in order.
        PdfArray encode = new PdfArray(xref);
        encode.add(new PdfInteger(1));
        encode.add(new PdfInteger(0));
        encode.add(new PdfInteger(0));
        encode.add(new PdfInteger(1));
        parentFunction.put("Encode", encode);

        parentFunction.put("FunctionType", new PdfInteger(3));

        PdfDictionary shading = new PdfDictionary(xref);
        shading.put("ShadingType", new PdfInteger(3));
        shading.put("ColorSpace", new PdfName("DeviceRGB"));
        shading.put("Function", parentFunction);
        // Both circles share the start point as their center: the first has a radius equal to the
        // distance to the end point and the second has radius 0, so the function's start value is
        // at the outer circle and its end value at the center. Extend continues the colors past
        // both circles.
        PdfArray coords = new PdfArray(xref);
        coords.add(new PdfReal(startPoint.x));
        coords.add(new PdfReal(startPoint.y));
        coords.add(new PdfReal(finishPoint.distanceTo(startPoint)));
        coords.add(new PdfReal(startPoint.x));
        coords.add(new PdfReal(startPoint.y));
        coords.add(new PdfReal(0));
        shading.put("Coords", coords);
        PdfArray extend = new PdfArray(xref);
        extend.add(new PdfBoolean(true));
        extend.add(new PdfBoolean(true));
        shading.put("Extend", extend);

        PdfDictionary r = new PdfDictionary(xref);
        r.put("Type", new PdfName("Pattern"));
        r.put("PatternType", new PdfInteger(2));
        r.put("Shading", shading);
        // The matrix places pattern space on the page's base coordinate system, so the start and
        // end points are in layout units.
        r.put("Matrix", createPatternMatrix());


        xref.registerTempObject(r);
        patternDict.put(name, new PdfReference(r.target, xref));
    }


    /**
     * Builds a tiling pattern whose cell draws the image once, scaled to its pixel size multiplied
     * by scale, and binds it to name in the page's Pattern resources; the name is returned
     * unchanged.
     */
    String addTilingPattern(String name, TilingImage im, int documentWidth, int frameLeft, int frameWidth, int height) {
        PdfRawStream r = new PdfRawStream(xref);
        xref.registerTempObject(r);
        int iWidth = 0;
        int iHeight = 0;
        // If reading the image size throws, both sizes stay 0, and the cell, BBox and steps are
        // sized from those zeros.
        try {
            iWidth = im.image.getWidth();
            iHeight = im.image.getHeight();
        } catch (ImageException e) {

        }


        StringBuilder draw = new StringBuilder();
        // The image XObject draws into a unit square, so this cm scales it to the cell size.
        // Example: a 200x100 image at scale 0.75 gives a 150x75 cell.
        draw.append("q\n").append(NumberUtil.format(iWidth * scale)).append(" 0 0 ").append(NumberUtil.format(iHeight * scale)).append(" ").append(0).append(" ").append(0).append(" cm\n").
                append("\t/").append(im.resourceName).append(" Do\nQ\n");
        r.append(draw.toString());

        r.put("PatternType", new PdfInteger(1));
        r.put("TilingType", new PdfInteger(1));
        r.put("PaintType", new PdfInteger(1));

        PdfArray matrix = new PdfArray(xref);
        matrix.add(new PdfReal(1.0f));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfInteger(0));
        matrix.add(new PdfReal(1.0f));
        // The pattern origin is the PDF point converted from layout x = documentWidth + frameWidth
        // and y = frameLeft + height. Example: margin left 36, scale 0.75, x 100 gives 111.
        matrix.add(new PdfReal(toPdfX(documentWidth + frameWidth)));
        matrix.add(new PdfReal(toPdfY(frameLeft + height)));
        r.put("Matrix", matrix);

        if (im != null) {
            PdfDictionary resDict = new PdfDictionary(xref);
            r.put("Resources", resDict);
            PdfDictionary drawingDict = new PdfDictionary(xref);
            resDict.put("XObject", drawingDict);
            drawingDict.put(im.resourceName, new PdfReference(im.target, xref));
            if (im.mask != null) {
                drawingDict.put(im.mask.resourceName, new PdfReference(im.mask.target, xref));
            }


            // With calibrated gray enabled, the pattern gets its own ColorSpace resources, because
            // a pattern resolves resource names through its own Resources and not through the
            // page's.
            if (context != null && context.calibratedGray) {
                PdfDictionary colorSpaces = context.buildColorSpaces(xref);
                resDict.set("ColorSpace", colorSpaces);

            }
        }

        PdfArray box = new PdfArray(xref);
        box.add(new PdfInteger(0));
        box.add(new PdfInteger(0));
        box.add(new PdfInteger(iWidth));
        box.add(new PdfInteger(iHeight));
        r.put("BBox", box);
        // The steps equal the scaled cell size, so tiles sit edge to edge with no gaps or overlap.
        r.put("XStep", new PdfReal(iWidth * scale));
        r.put("YStep", new PdfReal(iHeight * scale));


        PdfDictionary resDict = getResources();
        PdfDictionary patternDict = (PdfDictionary) resDict.get("Pattern");
        if (patternDict == null) {
            patternDict = new PdfDictionary(xref);
            resDict.put("Pattern", patternDict);
        }
        patternDict.put(name, new PdfReference(r.target, xref));

        return name;
    }

    /**
     * A font already bound under its resource name is kept, so calling this more than once for the
     * same font adds one entry.
     */
    public void addFont(PdfFont font) {
        PdfDictionary resDict = getResources();
        PdfDictionary fontDict = (PdfDictionary) resDict.get("Font");
        if (fontDict == null) {
            fontDict = new PdfDictionary(xref);
            resDict.put("Font", fontDict);
        }

        PdfReference ref = (PdfReference) fontDict.get(font.getResourceName());
        if (ref == null)
            fontDict.put(font.getResourceName(), new PdfReference(font.target, xref));
    }

    /**
     * Returns Resources, creating an empty one if it is absent. Type code 2 is resolved through
     * the xref and type 10 is used directly; any other type, or a resolve failure (which is
     * printed), gives null.
     */
    PdfDictionary getResources() {
        PdfDictionary resources = null;
        PdfEntry r = get("Resources");
        if (r == null) {
            resources = new PdfDictionary(xref);
            put("Resources", resources);
        } else if (r.getType() == 2) {
            try {
                resources = (PdfDictionary) xref.resolve(r);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (r.getType() == 10) {
            resources = (PdfDictionary) r;
        }
        return resources;
    }

    /**
     * Same lookup pattern as getResources for Annots: create if absent, resolve for type 2, use
     * directly for type 9, and return null otherwise.
     */
    public PdfArray getAnnotations() {
        PdfArray annotations = null;
        PdfEntry r = get("Annots");
        if (r == null) {
            annotations = new PdfArray(xref);
            put("Annots", annotations);
        } else if (r.getType() == 2) {
            try {
                annotations = (PdfArray) xref.resolve(r);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (r.getType() == 9) {
            annotations = (PdfArray) r;
        }
        return annotations;
    }

    /**
     * Returns the XObject subdictionary of the page resources, creating and attaching an empty one
     * if there is none.
     */
    public PdfDictionary getXObjects() {
        PdfDictionary resources = null;
        PdfDictionary resDict = getResources();
        PdfEntry r = resDict.get("XObject");
        if (r == null) {
            resources = new PdfDictionary(xref);
            resDict.put("XObject", resources);
        } else if (r.getType() == 2) {
            try {
                resources = (PdfDictionary) xref.resolve(r);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (r.getType() == 10) {
            resources = (PdfDictionary) r;
        }
        return resources;
    }

    // collects the XObject, Pattern and Font resource entries of the page
    public Collection<PdfObject> getResourceObjects() {
        ArrayList objs = new ArrayList();
        try {
            PdfDictionary dict = getResources();
            if (dict != null) {
                PdfDictionary subDict;
                subDict = (PdfDictionary) xref.resolve(dict.get("XObject"));
                if (subDict != null)
                    objs.addAll(subDict.values());

                subDict = (PdfDictionary) xref.resolve(dict.get("Pattern"));
                if (subDict != null)
                    objs.addAll(subDict.values());

                subDict = (PdfDictionary) xref.resolve(dict.get("Font"));
                if (subDict != null)
                    objs.addAll(subDict.values());
            }
        } catch (PdfException e) {
            e.printStackTrace();
        }
        return objs;
    }

    /**
     * For each referenced resource in the XObject, Pattern and Font groups, looks for an equal
     * object in res and records the first match in dups under the resource's objectId. It only
     * fills dups and leaves the page's own entries unchanged.
     */
    public void mergeDuplicateResources(HashSet res, HashMap dups) throws PdfException {
        final String[] types = {"XObject", "Pattern", "Font"};
        PdfDictionary dict = getResources();
        if (dict != null)
            for (int i = 0; i < types.length; i++) {
                PdfEntry e = dict.get(types[i]);
                PdfDictionary resGroup = (PdfDictionary) xref.resolve(e);

                if (resGroup != null)
                    for (String key : resGroup.entries.keySet()) {
                        PdfEntry en = resGroup.get(key);
                        if (!(en instanceof PdfReference))
                            continue;
                        PdfReference ref0 = (PdfReference) en;
                        // An objectId that already has a match is skipped, so a resource shared by
                        // several pages is compared only once.
                        if (((PdfReference) dups.get(ref0.objectId)) == null) {
                            PdfDictBase e0 = (PdfDictBase) xref.resolve(ref0);

                            Iterator it = res.iterator();
                            while (it.hasNext()) {
                                PdfObject po = (PdfObject) it.next();
                                if (!(po instanceof PdfReference))
                                    continue;
                                PdfReference ref1 = (PdfReference) po;
                                // Each candidate is resolved through its own xref, so res may hold
                                // references from another table; entries of res that are not
                                // references are skipped.
                                PdfDictBase e1 = (PdfDictBase) ref1.xref.resolve(ref1);
                                if (e1.equals(e0)) {
                                    dups.put(ref0.objectId, ref1);
                                    break;
                                }
                            }
                        }

                    }
            }
    }

    /**
     * Appends raw bytes to the stream data by copying into a new array, unlike writeText, which
     * uses the stream's append. It marks the page so applyPendingTransform later prepends the clip
     * and matrix; null or empty text changes nothing.
     */
    public void addText(String text) {
        if (text == null || text.length() == 0) return;
        hasText = true;
        // Encodes with the platform default charset.
        byte[] pageText = text.getBytes();
        if (contentStream.data != null && contentStream.data.length != 0) {
            byte[] d = new byte[contentStream.data.length + pageText.length];
            System.arraycopy(contentStream.data, 0, d, 0, contentStream.data.length);
            System.arraycopy(pageText, 0, d, contentStream.data.length, pageText.length);
            contentStream.data = d;
        } else {
            contentStream.data = pageText;
        }
    }

    /**
     * Requires setContentStream to have been called; operators are appended in call order, so q/Q
     * pairs must be balanced by the caller.
     */
    public void writeText(String text) {
        contentStream.append(text);
    }

    /**
     * Prepends a clip and base matrix to content that was added with addText. It does nothing if
     * addText was never used or if the prefix is already present.
     */
    public void applyPendingTransform() {
        if (!hasText)
            return;
        try {
            PdfRawStream rawStream = contentStream;
            // The flag keeps the prefix from being added twice if writeTo runs more than once.
            if (rawStream.transformApplied)
                return;
            else {
                StringBuilder s = new StringBuilder();
                s.append(margins.left).append(" ").append(margins.bottom + bottomOffset).append(" ");
                // Example: page 612x792, margins 36, bottomOffset 20, topOffset 10, clipWidth 0
                // gives 36 56 540 690 re W n; footerOffset is not included here.
                if (clipWidth > 0)
                    s.append(clipWidth).append(" ");
                else
                    s.append(pageWidth - margins.left - margins.right).append(" ");
                s.append(pageHeight - margins.top - margins.bottom - bottomOffset - topOffset).append(" re W n\n");

                s.append("% modifyCTM\n");
                // Unlike applyBaseMatrix, this writes scale without NumberUtil and always
                // subtracts topOffset, because it runs outside any paint.
                s.append(scale).append(" 0 0 ").append(-scale).append(" ").append(margins.left).append(" ").append(pageHeight - margins.top - topOffset).append(" cm\n");

                byte[] headerBytes = s.toString().getBytes();

                // The header comes first so the clip and matrix are in effect before the existing
                // operators.
                byte[] newBytes = new byte[headerBytes.length + rawStream.data.length];
                System.arraycopy(headerBytes, 0, newBytes, 0, headerBytes.length);
                System.arraycopy(rawStream.data, 0, newBytes, headerBytes.length, rawStream.data.length);

                rawStream.data = newBytes;
                rawStream.transformApplied = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as given, without the scale multiplication the constructor applies.
     */
    public void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    /**
     * Stored as given, without the scale multiplication the constructor applies.
     */
    public void setBottomOffset(float bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override
    public void writeTo(PdfWriter out, PdfDocument2 doc, HashMap A, PdfCrypt.CryptState cryptState) throws IOException {       
        // Adds an RGB transparency group when the page has annotations, or when it has no context
        // but a document is given that is not calibrated gray.
        if (context == null && doc != null && !doc.calibratedGray || hasAnnotations) {
            PdfDictionary colorG = new PdfDictionary(xref);
            colorG.set("Type", new PdfName("Group"));
            colorG.set("S", new PdfName("Transparency"));
            colorG.set("I", new PdfBoolean(false));
            colorG.set("CS", new PdfName("DeviceRGB"));
            colorG.set("K", new PdfBoolean(false));
            set("Group", colorG);

        }
        if (context != null && context.calibratedGray) {
            PdfDictionary colorSpaces = context.buildColorSpaces(xref);
            this.getResources().set("ColorSpace", colorSpaces);
        }
        // Must run before the dictionary is serialized so the prepended header is part of the
        // stream that is written.
        applyPendingTransform();
        super.writeTo(out, doc, A, cryptState);
    }
}
