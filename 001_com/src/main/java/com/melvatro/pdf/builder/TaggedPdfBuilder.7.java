package com.melvatro.pdf.builder;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleDeclaration.TextAlign;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.PageLayout.StructureTag;
import com.melvatro.html.parser.MarkupStrings;
import com.melvatro.pdf.parser.PdfContext;
import com.melvatro.pdf.parser.obj.PdfArray;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfReal;
import com.melvatro.pdf.parser.obj.PdfReference;
import com.melvatro.pdf.parser.obj.PdfStream2;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.rtf.CellDescriptor;
import java.util.HashMap;
import java.util.Stack;

/**
 * The {@code TaggedPdfBuilder} class builds the logical structure tree of a tagged PDF document.
 * It also places images with alpha masks, transparency graphics states and watermarks.
 */
public class TaggedPdfBuilder extends PdfContext
{

    protected PageBuilder pdfWriter; // page saved while a watermark is being built
    /**
     * Holds the open structure elements. The top is the parent of the next element.
     */
    private Stack<PdfDictionary> structStack;
    /**
     * Holds images and alpha masks, keyed by their generated names.
     */
    protected HashMap<String, ImageResource> namedFonts;
    /**
     * Shared counter for image names and watermark ids.
     */
    protected int inputCounter;
    private BaseRenderer2 renderer;

    /**
     * Created on first use. Maps an alpha value to its ExtGState dictionary.
     */
    private HashMap<Integer, PdfDictionary> gStateCache;


    /**
     * Returns the image's resource name on the current page, or null when there is no page or the
     * image cannot be loaded.
     */
    private final String addImage(CachedImage img, String elemId, boolean noCache) {
        if (currentPage == null)
            return null;


        String imgName;
        try {
            ImageResource image = findImage(null, elemId, noCache);

            if (image == null) {
                // Image and mask names share a counter with watermark ids. With inputCounter at 4,
                // the image becomes "img4" and its mask "img5", and the counter ends at 6.
                image = new ImageResource(pdfDocument, imgName = ("img" + inputCounter++), img, evaluationMode);
                pdfDocument.addObject(image);
                namedFonts.put(imgName, image);
                AlphaMaskImage amask = image.alphaMask;

                if (amask != null) {
                    // the image has an alpha mask, which is registered as an image of its own
                    if (evaluationMode) {
                        renderer.messages.add(StatusMessage.getMessage(1, null));
                    } else {
                        amask.setName(imgName = "img" + inputCounter++);
                        namedFonts.put(imgName, amask);
                        currentPage.annotationAdded = true;
                        ensureOutputIntent();
                    }
                }
            }
            // Cached images are added to the current page as well, so each page lists every image
            // it draws.
            currentPage.addImage(image, image.objectRef, image.name);
            AlphaMaskImage amask = image.alphaMask;
            if (amask != null) {
                currentPage.addImage(amask, amask.objectRef, amask.name);
                // A page drawing an alpha mask also needs the output intent, which is created once
                // per document.
                currentPage.annotationAdded = true;
                ensureOutputIntent();
            }

            return image.name;

        } catch (ImageLoadException ignored) {
            return null;
        }
    }


    public void ensureOutputIntent() {
        // Only the first call builds the intent. Later calls find OutputIntents in the catalog and
        // do nothing.
        if (catalog.get("OutputIntents") == null) {
            PdfArray oiArr = new PdfArray(pdfDocument);
            catalog.put("OutputIntents", oiArr);
            PdfDictionary intent = new PdfDictionary(pdfDocument);
            oiArr.add(intent);
            intent.put("OutputCondition", new PdfString("sRGB"));
            intent.put("Type", new PdfName("OutputIntent"));
            intent.put("S", new PdfName("GTS_PDFA1"));
            intent.put("OutputConditionIdentifier", new PdfString("sRGB"));
            intent.put("Info", new PdfString("sRGB"));

            CachedItem result = converter.resourceCache.getItem("java:resources/srgb.icc");
            PdfStream2 stream = new PdfStream2(pdfDocument);
            pdfDocument.addObject(stream);
            // N is 3, the component count of the embedded RGB profile.
            stream.put("N", new PdfNumber(3));
            try {stream.setData(result.getBytes(converter.resourceCache));} catch (ForcedTerminationException ignored) {}
            intent.put("DestOutputProfile", new PdfReference(stream.objectRef, pdfDocument));
        }
    }

    private String getGStateName(int alpha) {
        String name;
        PdfDictionary dict = null;
        // One ExtGState dictionary per alpha value is kept for the whole document. Each page gets
        // only a reference to it in its own resources.
        Integer a = new Integer(alpha);
        if (gStateCache == null) {
            gStateCache = new HashMap<Integer, PdfDictionary>();
        } else {
            dict = gStateCache.get(a);
        }

        // Any alpha other than 255 needs a transparency group on the page. It is added once per
        // page.
        if ((alpha != 255) && (currentPage.get("Group") == null)) {
            PdfDictionary group = new PdfDictionary(pdfDocument);
            group.put("Type", new PdfName("Group"));
            group.put("S", new PdfName("Transparency"));
            group.put("I", new PdfBoolean(false));
            group.put("CS", new PdfName("DeviceRGB"));
            group.put("K", new PdfBoolean(false));
            currentPage.put("Group", group);
        }

        // For example, alpha 128 gives "GState128" with CA and ca both 128/255 ≈ 0.502. Alpha 255
        // gives "GStateReset" with 1.0.
        if (alpha == 255) {
            name = "GStateReset";
        } else {
            name = "GState" + alpha;
        }

        if (dict == null) {
            dict = new PdfDictionary(pdfDocument);
            // CA sets stroking opacity and ca sets non-stroking opacity.
            PdfReal f = new PdfReal(alpha / 255f);
            dict.put("CA", f);
            dict.put("ca", f);
            pdfDocument.addObject(dict);
            gStateCache.put(a, dict);
        }
        PdfDictionary xState = (PdfDictionary) currentPage.getResources().get("ExtGState");
        if (xState == null) {
            xState = new PdfDictionary(pdfDocument);
            currentPage.getResources().put("ExtGState", xState);
        }
        xState.put(name, new PdfReference(dict.objectRef, pdfDocument));
        return name;
    }


    public String addWatermark(float x, float y, PageSize size, float angle, float opacity,
                               float xsc, float ysc, boolean printable, boolean draft) {

        String id = "watermark" + inputCounter++;
        // Drawing after this call goes to the watermark. The previous page stays in pdfWriter
        // until endWatermark or restorePage puts it back.
        pdfWriter = currentPage;
        currentPage = new Watermark(pdfDocument, size, angle, false, x, y, ysc, xsc, printable, draft, this);
        pdfDocument.addObject(currentPage);

        // The second watermark is built with the flag set to true, chained to the first, and
        // stored under the id plus "r".
        Watermark shadow = new Watermark(pdfDocument, size, angle, true, x, y, ysc, xsc, printable, draft, this);
        pdfDocument.addObject(shadow);
        shadow.chainTo((Watermark) currentPage);

        if (watermarks == null)
            watermarks = new HashMap<String, com.melvatro.pdf.builder.Watermark>();
        watermarks.put(id, (Watermark) currentPage);
        watermarks.put(id + "r", shadow);

        // Opacity becomes a 0-255 alpha rounded to nearest, so 0.5 gives 128 and 1.0 gives 255.
        applyAlpha((int) (255f * opacity + 0.5f));
        inWatermark = true;
        return id;
    }

    public void endWatermark() {
        // The saved page is restored before the watermark is flushed.
        currentPage = pdfWriter;
        flushWatermark();
        inWatermark = false;
    }

    public void restorePage() {
        currentPage = pdfWriter;
    }


    public void placeWatermark(String id, String reverse) {
        // An unknown id, or no watermarks at all, places nothing.
        if (watermarks == null) return;

        Watermark wm = watermarks.get(id);
        if (wm != null) {
            // Each placement gets its own copy, so one watermark can appear on many pages. Each
            // copy takes the next StructParent number.
            Watermark wmr = new Watermark(wm);
            pdfDocument.addObject(wmr);
            wmr.attachAppearance();
            currentPage.addAnnotation(wmr);
            wmr.setProperty("StructParent", new PdfNumber(structParentCounter++));
            addAnnotationElement(wmr, reverse, null, language, 0f, 0f, null);
        }
    }


    public void openTable(RgbColor bgrdColor, boolean onlyBottomBorder, float width, float height, int border, int verticalSpacing, int horizontalSpacing, int cellPadding, String elemId, String style, String originalTag) {
        addStructElement(StructureTag.Table, elemId, null, style, width, height, originalTag);
    }

    public void openTag(StructureTag tag, String elemId, float width, float height, String style, String originaltag) {
        addStructElement(tag, elemId, null, style, width, height, originaltag);
    }

    public void openTableRow(CellDescriptor[] structure, RgbColor bgrdColor, boolean hasCells, boolean headerRow, boolean footerRow, String elemId, float width, float height, String style, String originaltag) {
        addStructElement(StructureTag.TR, elemId, null, style, width, height, originaltag);
    }

    public void openBlockTag(StructureTag tag, boolean verticalAlignmentBottom, float width, String elemId, float height, float topY, String style, String originalTag) {
        addStructElement(tag, elemId, null, style, height, topY, originalTag);
    }

    public void closeListTag(boolean b) {
        popStructElement();
    }

    public void closeElement() {popStructElement();}

    public void closeSpanTag() {popStructElement();}

    public void closeLinkTag() {popStructElement();}

    public void openTaggedElement(boolean visible, int topPtr, int htmlPtr, int contentPtr, int stylePtr, float lineHeight, RgbColor captionsColor, String elemId, float x, float y, String styleId, String tag) {
        StructureTag structureTag = StructureTag.Div;

        // Tags match case-insensitively. Plain "P" becomes Div, and unknown or null tags stay Div.
        if ("P".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Div;
        } else if ("NAV".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Sect;
        } else if ("MAIN".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Part;
        } else if ("SECTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Sect;
        } else if ("ARTICLE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Art;
        } else if ("CAPTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Caption;
        } else if ("FIGURE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Figure;
        } else if ("FIGCAPTION".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Caption;
        } else if ("BLOCKQUOTE".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.BlockQuote;
        } else if ("H1".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H1;
        } else if ("H2".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H2;
        } else if ("H3".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H3;
        } else if ("H4".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H4;
        } else if ("H5".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H5;
        } else if ("H6".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.H6;
        } else if ("MATH".equalsIgnoreCase(tag)) {
            structureTag = StructureTag.Formula;
        } else if (MarkupStrings.PARAGRAPH_TAG.toString().equalsIgnoreCase(tag)) {
            structureTag = StructureTag.P;
        } else if (MarkupStrings.TEXT_TAG.toString().equalsIgnoreCase(tag)) {
            structureTag = StructureTag.P;
        }

        addStructElement(structureTag, elemId, null, styleId, x, y, tag);
    }

    public void endStructureBlock() {popStructElement();}


    public void openLayoutTag(boolean verticalAlignmentBottom, String elemId, float height, float bottomY, String styleId, String tag) {
    }

    public void endStructureBlockClose() {}


    public void openTocEntry(boolean verticalAlignmentBottom, int tocEntryLevel, int entryHeight, String elemId, float x, float y, String styleId, String tag) {
        // Only the exact, case-sensitive tag "TOC" opens a TOC. Everything else opens a list.
        addStructElement(("TOC".equals(tag)) ? StructureTag.TOC : StructureTag.L, elemId, null, styleId, x, y, tag);
    }

    public void openListItemTag(int topPtr, boolean LIBodyNotLbl, String labelLevel, int tocPageNum, String bulletText, float listNumeralsOrBulletWidth, float listCounter, String listNumeralsOrBulletsFontName, String ref) {
        StructureTag structureTag;
        // Negative topPtr values select TOCI, Lbl or LBody. Any other value opens an LI.
        switch (topPtr) {
            case -3 :
                structureTag = StructureTag.TOCI;
                break;
            case -2 :
                structureTag = StructureTag.Lbl;
                break;
            case -1 :
                structureTag = StructureTag.LBody;
                break;
            default :
                structureTag = StructureTag.LI;
        }
        addStructElement(structureTag, bulletText, null, listNumeralsOrBulletsFontName, listNumeralsOrBulletWidth, listCounter, ref);
    }

    public void closeDocumentPart(TextAlign blockAlignment, boolean isDocMain) {
        popStructElement();
    }

    public void closeTocTag() {popStructElement();}

    public void openParagraphTag(String elemId, float width, float X, int verticalPosition, String styleId, String tag) {
        // The span needs a P, a Link or any structure name starting with /H as its parent.
        // Anywhere else an implicit P is opened and marked.
        PdfDictionary parent = structStack.peek();
        String structName = parent.get("S").toString();
        if (!(
                structName.equals("/P") ||
                        structName.equals("/Link") ||
                        structName.startsWith("/H")
        )) { // implicit <P>
            addStructElement(StructureTag.P, elemId, null, styleId, width, X, tag);
            // The marker lets closeImplicitSpan pop this implicit P. It is removed before the pop.
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }

        // marked-content element inside the paragraph
        openMarkedTag(("note".equals(tag)) ? StructureTag.Note : StructureTag.Span, verticalPosition, styleId);
        addMcidKid(verticalPosition, false);
    }

    public void closeImplicitSpan(int verticalPosition) {
        closeMarkedTag(StructureTag.Span, verticalPosition);
        PdfDictionary parent = structStack.peek();
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popStructElement();
        }
    }

    /**
     * Opens an inline element. Outside a paragraph or a heading an implicit P is opened first.
     * A non-negative {@code verticalPosition} also opens a marked-content span.
     */
    public void openInlineTag(String elemId, boolean verticalAlignmentBottom, String styleId, float height, float topY, int verticalPosition, String style, String originalTag) {
        PdfDictionary parent = structStack.peek();
        String structName = parent.get("S").toString();
        // Unlike openParagraphTag, a Link parent does not count here.
        if (!(
                structName.equals("/P") ||
                        structName.startsWith("/H")
        )) { // implicit <P>
            addStructElement(StructureTag.P, styleId, null, style, height, topY, originalTag);
            structStack.peek().put("PD4MLComment", new PdfName("ImplicitParagraph"));
        }

        addLinkElement(styleId, null, style, height, topY, originalTag);
        if (verticalPosition >= 0) {
            openParagraphTag(styleId, height, topY, verticalPosition, style, originalTag);
        }
    }

    public void closeInlineTag(boolean spanTag, int verticalPosition) {
        // Closing runs in reverse of opening: first the span and any implicit P from
        // openParagraphTag, then the inline element, then the implicit P opened by openInlineTag.
        if (verticalPosition >= 0) {
            closeImplicitSpan(verticalPosition);
        }
        // close the inline element and an implicit paragraph, if any
        popStructElement();
        PdfDictionary parent = structStack.peek();
        if (parent.get("PD4MLComment") != null) {
            parent.remove("PD4MLComment");
            popStructElement();
        }
    }


    public void openLayoutBlock(String elemId, float height, float topY, String styleId, String tag) {
        StructureTag structureTag = StructureTag.Layout;

        if (tag != null) {
            // Layout blocks are written as artifacts, not structure elements. A tag containing
            // "background" anywhere wins over a "page" prefix, so "page-background" gives Page.
            if (tag.indexOf("background") >= 0) {
                structureTag = StructureTag.Page;
            } else if (tag.startsWith("page")) {
                structureTag = StructureTag.Pagination;
            }
        }
        beginArtifact(structureTag);
    }

    public void finishStructure() {
        completeStructTree();
    }

    /**
     * @param tag       structure type
     * @param mcid      title (T)
     * @param elemId    alternate text (Alt)
     * @param styleId   language (Lang)
     * @param topY      width
     * @param X         height
     * @param ref       list style, or "colspan:rowspan" for table cells
     * @return false if the element was merged into an enclosing figure
     */
    private boolean addStructElement(StructureTag tag, String mcid, String elemId, String styleId, float topY, float X, String ref) {
        ensureStructTree();

        PdfDictionary parent = structStack.peek();


        // A Figure nested in a Figure is merged into the outer one. Only the T, Alt and Lang
        // entries the outer figure lacks are filled in, nothing is pushed, and false is returned.
        if (tag == StructureTag.Figure && parent.get("S").toString().equals("/Figure")) {
            // no recursion in figures
            if (mcid != null && parent.get("T") == null) {
                parent.put("T", new PdfString(mcid));
            }
            if (elemId != null && parent.get("Alt") == null) {
                parent.put("Alt", new PdfString(elemId));
            }
            if (styleId != null && parent.get("Lang") == null) {
                parent.put("Lang", new PdfString(styleId));
            }
            return false;
        }
        // A caption directly inside a Figure overwrites the figure's Alt with its title. The
        // Caption element itself is still created below.
        if (tag == StructureTag.Caption && parent.get("S").toString().equals("/Figure")) {
            // a figure caption becomes the figure's alternate text
            if (mcid != null) {
                parent.put("Alt", new PdfString(mcid));
            }
        }

        if (tag == StructureTag.Figure || tag == StructureTag.Figure) {
            String parentTag = parent.get("S").toString();
            // A figure must sit inside P, Link or a heading. Otherwise an implicit P is opened
            // first and becomes the parent. The recursive call uses P, so it does not come back
            // here.
            if (parentTag.equals("/P") || parentTag.equals("/Link") || parentTag.startsWith("/H")) {
                // OK, we're inside P or Link or HX
            } else { // implicit <P>
                addStructElement(StructureTag.P, mcid, null, styleId, topY, X, ref);
                parent = structStack.peek();
                parent.put("PD4MLComment", new PdfName("ImplicitParagraph"));
            }
        }

        PdfDictionary newElemDict = new PdfDictionary(pdfDocument);
        pdfDocument.addObject(newElemDict);
        newElemDict.put("Type", new PdfName("StructElem"));
        newElemDict.put("S", new PdfName(tag.toString()));

        if (mcid != null) {
            newElemDict.put("T", new PdfString(mcid));
        }
        if (elemId != null) {
            newElemDict.put("Alt", new PdfString(elemId));
        }
        if (styleId != null) {
            newElemDict.put("Lang", new PdfString(styleId));
        }


        // Lists carry a ListNumbering attribute. The letter and roman keywords are case-sensitive,
        // but bullet names are not. "dash" maps to Disc, and a null or unknown style gives
        // Decimal.
        if (tag == StructureTag.L) {
            String numbering = "Decimal";
            if (ref != null) {
                String textLevel = ref.toString();
                if (textLevel.equals("a") || textLevel.equals("lower-alpha"))
                    numbering = "LowerAlpha";
                else if (textLevel.equals("A") || textLevel.equals("upper-alpha"))
                    numbering = "UpperAlpha";
                else if (textLevel.equals("i") || textLevel.equals("lower-roman"))
                    numbering = "LowerRoman";
                else if (textLevel.equals("I") || textLevel.equals("upper-roman"))
                    numbering = "UpperRoman";
                else if (textLevel.equalsIgnoreCase("disc"))
                    numbering = "Disc";
                else if (textLevel.equalsIgnoreCase("circle"))
                    numbering = "Circle";
                else if (textLevel.equalsIgnoreCase("square"))
                    numbering = "Square";
                else if (textLevel.equalsIgnoreCase("dash"))
                    numbering = "Disc";
                else if (textLevel.equalsIgnoreCase("none"))
                    numbering = "None";
            }
            PdfDictionary attrs = new PdfDictionary(pdfDocument);
            attrs.put("O", new PdfName("List"));
            attrs.put("ListNumbering", new PdfName(numbering));
            newElemDict.put("A", attrs);
        } else if (tag != StructureTag.P && tag != StructureTag.Link) {
            PdfArray attrs = new PdfArray(pdfDocument);

            // The reference is "colspan:rowspan", so "2:3" gives ColSpan 2 and RowSpan 3. Values
            // below 1 become 1, so "0:0" gives 1 and 1. Both sides must be integers, and a leading
            // colon writes no spans.
            if ((tag == StructureTag.TH || tag == StructureTag.TD) && ref != null) {
                if (ref.indexOf(':') > 0) {
                    String[] spans = ref.split(":");
                    PdfDictionary spanAttr = new PdfDictionary(pdfDocument);
                    spanAttr.put("O", new PdfName("Table"));
                    spanAttr.put("ColSpan", new PdfNumber(Math.max(1, Integer.parseInt(spans[0]))));
                    spanAttr.put("RowSpan", new PdfNumber(Math.max(1, Integer.parseInt(spans[1]))));
                    attrs.add(spanAttr);
                }
            }

            // Layout attributes are written only when both sizes are positive. A 100 by 20 element
            // gets Width 100, Height 20 and BBox [0 0 100 20].
            if (topY > 0 && X > 0) {
                PdfDictionary layoutAttr = new PdfDictionary(pdfDocument);
                layoutAttr.put("O", new PdfName("Layout"));
                layoutAttr.put("Width", new PdfReal(topY));
                layoutAttr.put("Height", new PdfReal(X));
                PdfArray bbox = new PdfArray(pdfDocument);
                bbox.add(new PdfNumber(0));
                bbox.add(new PdfNumber(0));
                bbox.add(new PdfReal(topY));
                bbox.add(new PdfReal(X));
                layoutAttr.put("BBox", bbox);

                attrs.add(layoutAttr);

            }

            // An empty attribute array is left out rather than written as an empty A entry.
            if (!attrs.isEmpty()) {
                newElemDict.put("A", attrs);
            }
        }

        // Pg records the page that is current when the element opens.
        newElemDict.put("Pg", new PdfReference(currentPage.objectRef, pdfDocument));

        newElemDict.put("P", new PdfReference(parent.objectRef, pdfDocument));

        // K is created with the first child. The new element is appended after earlier siblings
        // and stays on top of the stack until popped.
        PdfArray parentKid = (PdfArray) parent.get("K");
        if (parentKid == null) { // plug it on the fly
            parentKid = new PdfArray(pdfDocument);
            parent.put("K", parentKid);
        }
        parentKid.add(new PdfReference(newElemDict.objectRef, pdfDocument));
        structStack.push(newElemDict);
        return true;
    }
}
