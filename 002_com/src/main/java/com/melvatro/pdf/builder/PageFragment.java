/*
 * Builds a watermark annotation whose normal appearance is a form XObject. The constructor fills
 * in the annotation entries (F, Rect, AP) and a content stream with BBox, Resources and ProcSet,
 * and applyCoordinates writes the matrix that places, scales and rotates the drawing. Fragments
 * can be chained with linkParent, after which each writeText or addText on one is also sent to its
 * child. Nothing is drawn until activate links the stream as AP /N, because draw returns early
 * while active is false.
 */
package com.melvatro.pdf.builder;

import com.melvatro.PageSize;
import com.melvatro.pdf.parser.PdfCrypt;
import com.melvatro.pdf.parser.PdfDocument2;
import com.melvatro.pdf.parser.PdfException;
import com.melvatro.pdf.parser.PdfOutputStream;
import com.melvatro.pdf.parser.XrefTable;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfEntry;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfRawStream;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.util.NumberUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class PageFragment extends PdfPage {
    public PdfDictionary appearanceDict;
    private PdfDictionary pageDict;
    public PdfArray annots;
    private float offsetX;
    private float offsetY;
    private float angle;
    private float scale2;
    private PageFragment parent;
    private PageFragment child;
    public boolean active;

    public PageFragment(XrefTable xrefTable, PageSize pageSize, float scale, boolean isLandscape, float offsetX, float offsetY,
                        float angle, float scale2, boolean inPrint, boolean onScreen, PdfDocument2 d2) {
        super(xrefTable);

        // Annotation flag bits from the PDF standard: 4 is Print and 0x20 is NoView, so a fragment
        // that is printed but not shown on screen gets 0x24.
        int flags = 0;
        if (inPrint) flags |= 4;
        if (!onScreen) flags |= 0x20;

        pageWidth = pageSize.width;
        pageHeight = pageSize.height;
        this.scale2 = scale2;
        landscape = isLandscape;
        this.scale = scale;
        this.context = d2;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.angle = angle;

        put("Type", new PdfName("Annot"));
        put("Subtype", new PdfName("Watermark"));
        put("F", new PdfInteger(flags));
        appearanceDict = new PdfDictionary(xrefTable);
        put("AP", appearanceDict);

        // The stream has to exist before resolveResources below, which reads and fills this
        // stream's Resources entry.
        contentStream = new PdfRawStream(xrefTable);
        contentStream.put("Subtype", new PdfName("Form"));
        float width = pageWidth;
        float height = pageHeight;
        // Landscape swaps width and height for BBox and Rect, and writes a matrix that maps a
        // point (x, y) to (y, pageWidth - x), a quarter turn into the swapped box.
        if (isLandscape) {
            width = pageHeight;
            height = pageWidth;
            StringBuilder landscapeCTM = new StringBuilder();
            landscapeCTM.append("0 -1 1 0 ").append(0).append(" ").append(pageWidth).append(" cm\n");
            writeText(landscapeCTM.toString());
        }
        PdfArray bbox = new PdfArray(xrefTable);
        bbox.add(new PdfReal(0f));
        bbox.add(new PdfReal(0f));
        bbox.add(new PdfReal(width));
        bbox.add(new PdfReal(height));
        contentStream.setEntry("BBox", bbox);
        PdfArray rect = new PdfArray(xrefTable);
        rect.add(new PdfReal(0f));
        rect.add(new PdfReal(0f));
        rect.add(new PdfReal(width));
        rect.add(new PdfReal(height));
        put("Rect", rect);
        PdfDictionary resources = resolveResources();
        procSet = new PdfArray(xrefTable);
        resources.put("ProcSet", procSet);
        procSet.add(new PdfName("PDF"));
        procSet.add(new PdfName("Text"));
        procSet.add(new PdfName("ImageB"));
        procSet.add(new PdfName("ImageC"));
        procSet.add(new PdfName("ImageI"));
    }

    /**
     * Shares the given dictionary's entries map rather than copying it, so a change made through
     * either object shows in both; no content stream or appearance dictionary is set here.
     */
    public PageFragment(PdfDictionary dict) {
        super(dict.xrefTable);
        this.entries = dict.entries;
    }

    /**
     * Copies the entries map shallowly but shares appearanceDict and contentStream with the
     * source; offsets, angle, scale2, the chain links and active are not copied, so the copy
     * starts inactive.
     */
    public PageFragment(PageFragment s) {
        super(s.xrefTable);
        this.entries = new HashMap<String, PdfObject>(s.entries);
        this.appearanceDict = s.appearanceDict;
        this.contentStream = s.contentStream;
        this.context = s.context;
    }

    /**
     * The content stream is registered before its objectNumber is read for the N reference.
     */
    public void activate() {
        active = true;
        xrefTable.registerTempObject(contentStream);
        appearanceDict.put("N", new PdfReference(contentStream.objectNumber, xrefTable));
    }

    /**
     * Links both directions, so later writes to the parent reach this fragment as well; text that
     * was written before the link is not replayed.
     */
    public void linkParent(PageFragment parent) {
        this.parent = parent;
        parent.child = this;
    }

    /**
     * Sends entries to the content stream instead of the annotation dictionary, which is how
     * inheritFromParent reaches the form's Resources and Group.
     */
    @Override
    public void setEntry(String key, PdfObject value) {
        contentStream.setEntry(key, value);
    }

    @Override
    public final void clipToMargins() {
    }

    @Override
    public void applyBaseMatrix(boolean rightToLeftContext, boolean flag) {
        applyCoordinates(rightToLeftContext);
    }

    @Override
    public final void applyCoordinates(boolean rightToLeftContext) {
        // scale and flip into page space, then rotate by the watermark angle
        double a = Math.sin(Math.toRadians(angle));
        double b = Math.cos(Math.toRadians(angle));
        StringBuilder ctm = new StringBuilder();
        ctm.append(NumberUtil.formatNumber(scale * scale2)).append(" 0 0 ").append(NumberUtil.formatNumber(-scale * scale2)).append(" ").
                append(NumberUtil.formatNumber(offsetX)).append(" ").
                append(NumberUtil.formatNumber(pageHeight - offsetY)).append(" cm\n");
        ctm.append(NumberUtil.formatNumber(b)).append(" ").
                append(NumberUtil.formatNumber(a)).append(" ").
                append(NumberUtil.formatNumber(-a)).append(" ").
                append(NumberUtil.formatNumber(b)).append(" ").
                append(0).append(" ").
                append(0).append(" cm\n");
        // Sets miter line joins and projecting square line caps for everything drawn afterwards.
        ctm.append("0 j\n2 J\n");
        writeText(ctm.toString());
    }

    @Override
    public void addAnnotation(PageFragment annot) {
        // do nothing
    }

    /**
     * Converts a top-down y to PDF's bottom-up y: with pageHeight 842, top margin 36 and offset 0,
     * y = 100 becomes 842 - 36 - 100 = 706.
     */
    @Override
    float toPdfY(float y) {
        float off = margins != null ? margins.top : 0;
        return pageHeight - off - (ignoreTopOffset ? 0f : topOffset) - y;
    }

    @Override
    float toPdfX(float x) {
        float off = margins != null ? margins.left : 0;
        return off + x;
    }

    @Override
    public String getContentText() throws PdfException {
        StringBuilder content = new StringBuilder();
        try {
            // ISO-8859-1 turns each byte into one char, so the text has as many chars as the
            // stream has bytes.
            content.append(new String(contentStream.data, "ISO8859_1"));
        } catch (UnsupportedEncodingException ignored) {
        }
        return content.toString();
    }

    /**
     * Returns the stream's Resources, creating and attaching an empty dictionary when it is
     * absent. A getType() of 2 is resolved through xrefTable and 10 is cast as is; any other type,
     * or a resolve that throws, yields null.
     */
    @Override
    PdfDictionary resolveResources() {
        PdfDictionary resources = null;
        PdfEntry rEntry = contentStream.getEntry("Resources");
        if (rEntry == null) {
            resources = new PdfDictionary(xrefTable);
            contentStream.setEntry("Resources", resources);
        } else if (rEntry.getType() == 2) {
            // resolve resources
            try {
                resources = (PdfDictionary) xrefTable.resolve(rEntry);
            } catch (PdfException e) {
                e.printStackTrace();
            }
        } else if (rEntry.getType() == 10) {
            resources = (PdfDictionary) rEntry;
        }
        return resources;
    }

    @Override
    public PdfArray getAnnotations() {
        // Created lazily and kept only in this field, not in the dictionary.
        if (annots == null) {
            annots = new PdfArray(xrefTable);
        }
        return annots;
    }

    @Override
    public void addText(String text) {
        super.addText(text);
        if (child != null) {
            child.addText(text);
        }
    }

    @Override
    public void writeText(String text) {
        super.writeText(text);
        if (child != null) {
            child.writeText(text);
        }
    }

    @Override
    public void applyPendingTransform() {

    }

    @Override
    public void setTopOffset(float topOffset) {
        // Both offsets are pinned to zero whatever the argument, so toPdfY subtracts no top
        // offset.
        this.topOffset = 0f;
    }

    @Override
    public void setBottomOffset(float bottomOffset) {
        this.bottomOffset = 0f;
    }

    /**
     * Does nothing until linkParent has run; an entry missing from the parent stream is passed on
     * as the null that getEntry returns.
     */
    public void inheritFromParent() {
        if (parent != null) {
            setEntry("Resources", parent.contentStream.getEntry("Resources"));
            setEntry("Group", parent.contentStream.getEntry("Group"));
        }
    }

    @Override
    public void draw(PdfOutputStream stream, PdfDocument2 context, HashMap objs, PdfCrypt.CryptState cryptState) throws IOException {
        if (!active) return;
        super.draw(stream, context, objs, cryptState);
    }
}
