/*
 * Lays out one block-level box by sending structure calls to a PageRenderer. paint() opens a
 * paragraph, a one-cell table row or a split cell, depending on tag, padding and borders, then
 * begins an OL/UL list and draws an item marker, paints children and closes what it opened,
 * tracked by three needClose flags. Children are painted one by one only when one has a non-zero
 * display type or a page break lies below. getItemIndex caches an item's position in itemIndex.
 * containsPageBreak, findNextChild and findRenderableAfter walk child boxes recursively to tell
 * whether a trailing page break has content after it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.Iterator;

public class BlockRender extends BaseRenderBox{

    /**
     * Cached result of getItemIndex; a negative value means it has not been worked out yet, so the
     * first call fills it and later calls return it unchanged.
     */
    private int itemIndex = -1;

    public BlockRender(DocElement element) {
        super(element);
    }

    // Zero-based position of a list item, honouring the "value" and "start" attributes
    @Override
    protected int getItemIndex(){
        // A "value" of 0 yields -1, which leaves the cache looking unset, so that item's index is
        // recomputed on every call.
        if (itemIndex<0){
            if (element.getTag() == ElementKind.LI){
                // An explicit "value" wins over position, so value="3" gives index 2.
                int prev = getStyle().getInt("value", -1);
                if (prev < 0){
                    int count = parent.getChildCount();
                    RenderBox2 first = null;
                    BaseRenderBox last = null;
                    // The first LI is recorded before the identity check, so this box can itself
                    // be first; last keeps the nearest LI sibling before this box.
                    for (int i = 0; i<count; i++){
                        if (first==null && parent.getChildAt(i).getElement().getTag() == ElementKind.LI){
                            first = (RenderBox2)parent.getChildAt(i);
                        }
                        if (parent.getChildAt(i)==this) {
                            break;
                        }
                        if (parent.getChildAt(i).getElement().getTag() == ElementKind.LI){
                            last = (BaseRenderBox) parent.getChildAt(i);
                        }
                    }
                    // "start" applies only to the first item: start="5" gives index 4, while a
                    // missing or non-positive start falls through to counting. The short cast
                    // wraps values above 32767.
                    if (first == this){
                        short s = (short) parent.getStyle().getInt("start", -1);
                        if (s>0){
                            itemIndex = ((short)(s-1));
                            return itemIndex;
                        }
                    }
                    // With no earlier LI the item is first and gets 0; otherwise it takes the
                    // previous item's index plus one, which recurses back through the siblings, so
                    // the third plain item resolves 0, 1, then 2.
                    if (last == null){
                        itemIndex = 0;
                    }else{
                        itemIndex = (short)(last.getItemIndex()+1);
                    }
                }else{
                    itemIndex = (short)(prev-1);
                }
            }else{
                // Boxes that are not LI always report 0.
                itemIndex = 0;
            }
        }
        return itemIndex;
    }

    @Override
    public LineBreakResult paint() throws IOException {
        // getOutput() must return a PageRenderer here, or the cast throws ClassCastException.
        PageRenderer out = (PageRenderer) getOutput();
        out.checkTermination();
        // Hidden boxes return before any structure, page break, child or marker is emitted.
        if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible"))) {
            return LineBreakResult.OK;
        }
        float availableWidth = super.availableWidth;
        // Either direction source makes dir "rtl"; otherwise null is passed to every structure
        // call below.
        String dir = (isRtl() || element.isRtl()) ? "rtl" : null;
        // Image-like boxes only get direction and a border built from their margins, and they skip
        // the page-break-before check.
        if (isImageLike()) {
            out.setDirection(isRtl() || element.isRtl(), true);
            out.drawBorder(resolveMarginLeft(availableWidth), resolveCollapsedMarginTop(availableWidth), resolveMarginRight(availableWidth),resolveCollapsedMarginBottom(availableWidth));
        } else {
            CssValue pageBreakBefore = element.getStyle().getCssName("page-break-before");
            // The always, left and right keywords all lead to the same startDocument call.
            if (pageBreakBefore == CssKeyword.always || pageBreakBefore == CssKeyword.left || pageBreakBefore == CssKeyword.right) {
                out.startDocument();
            }
        }

        // The element font is set before any structure is opened. Split-allowing boxes and
        // cells set it again inside their TD structure.
        out.setFont(element.getFont());

        // Each flag records which structure was opened, so the closing section after the children
        // closes the same one.
        boolean needCloseBlock = false;
        boolean needCloseMarker = false;
        boolean needCloseCell = false;

        // The HTML root and image-like boxes open no structure, and the closing block at the end
        // is guarded by the same test.
        if (element.getTag() != ElementKind.HTML && !isImageLike()) {
            // Split-allowing boxes are wrapped in a TD cell with an empty string where the
            // unsplittable cell further down passes null.
            if (allowsSplit()) {
                out.beginCell(LayoutState.StructureType.TD, false, element.getLineHeight(), "", 0.0F, 0.0F, getLanguage(), dir);
                out.setFont(element.getFont());
            } else {
                boolean inTable = false;
                // List containers (OL, UL, DL, MENU) go to the else branch, which only decides
                // about a line break.
                if (element.getTag() != ElementKind.OL && element.getTag() != ElementKind.UL && element.getTag() != ElementKind.DL && element.getTag() != ElementKind.MENU) {
                    // A paragraph or table is opened only for boxes that are not list items, not
                    // directly inside OL/UL, not CENTER, and not the first content of a
                    // split-allowing parent.
                    if (element.getTag() != ElementKind.LI && element.getTag() != ElementKind.DT && element.getTag() != ElementKind.DD && getParent().element.getTag() != ElementKind.OL && getParent().element.getTag() != ElementKind.UL && element.getTag() != ElementKind.CENTER && (!getParent().allowsSplit() || !element.getParent().isFirstContent(element))) {
                        // align is never reassigned in this branch, so drawStyle and the cell
                        // descriptor both receive null.
                        CssStyle.TextAlign align = null;
                        // No padding and no border on any side gives a plain paragraph; any
                        // positive padding or border width gives a single-cell table instead.
                        if (getPaddingTop(availableWidth) <= 0 && getPaddingBottom(availableWidth) <= 0 && getPaddingRight(availableWidth) <= 0 && getPaddingLeft(availableWidth) <= 0 && getBorderLeft(availableWidth) <= 0 && getBorderTop(availableWidth) <= 0 && getBorderRight(availableWidth) <= 0 && getBorderBottom(availableWidth) <= 0) {
                            // Half of each collapsed margin is used as spacing, with integer
                            // division, so a margin of 24 gives 12 and one of 5 gives 2.
                            int y = resolveCollapsedMarginTop(availableWidth) / 2;
                            int height = resolveCollapsedMarginBottom(availableWidth) / 2;
                            out.drawStyle(align);
                            out.beginParagraph(inTable, resolveMarginLeft(availableWidth), y, resolveMarginRight(availableWidth), height, element.getLineHeight(), element.getStyle().getColor("background-color", null), null, 0.0F, 0.0F, getLanguage(), dir, hasInlineDisplay());
                            needCloseBlock = true;
                        } else {
                            // Inside an LI, the table is indented by the start-side border and
                            // margin of every RenderBox2 ancestor, using the right side for RTL
                            // and the left side otherwise.
                            int beforeOffset = 0;
                            if (getParent().getElement().getTag() == ElementKind.LI) {
                                RenderBox2 ancestorBox = getParent();
                                boolean rtl = element.isRtl();
                                // The walk ends when getParent() returns something that is not a
                                // RenderBox2, null included.
                                while (ancestorBox instanceof RenderBox2) {
                                    if (rtl) {
                                        beforeOffset += ancestorBox.getBorderRight(availableWidth) + ancestorBox.resolveMarginRight(availableWidth);
                                    } else {
                                        beforeOffset += ancestorBox.getBorderLeft(availableWidth) + ancestorBox.resolveMarginLeft(availableWidth);
                                    }
                                    ancestorBox = ancestorBox.getParent();
                                }
                            }
                            // beforeOffset is added only to the start margin; the end margin is
                            // passed as resolved.
                            out.beginTable(element.getStyle().getColor("background-color", null), true, getOuterWidth(), 0.0F, resolveMarginLeft(availableWidth) + beforeOffset, getTopOffset(), resolveMarginRight(availableWidth), resolveCollapsedMarginBottom(availableWidth), null, getLanguage(), dir);
                            boolean setHeight = element.getStyle().getInt("height", -1) > 0;
                            // A fixed default colour is used when no bordercolor is set, and each
                            // border-*-color below overrides it per side.
                            RgbaColor defBorder = new RgbaColor(15526360);
                            RgbaColor borderColor = element.getStyle().getColor("bordercolor", defBorder);
                            RtfCell[] descriptors = new RtfCell[1];
                            // page-break-inside: avoid, compared case-insensitively, is passed to
                            // beginRow in two argument positions.
                            boolean preventSplit = "avoid".equalsIgnoreCase(element.getStyle().getStringOr("page-break-inside", "auto"));
                            // The cell's right edge is the outer width minus both margins,
                            // truncated to int; for example 500 - 30 - 20 gives 450.
                            int rightBorder = (int) (getOuterWidth() - resolveMarginRight(super.availableWidth) - resolveMarginLeft((float) super.availableWidth));
                            descriptors[0] = new RtfCell();
                            descriptors[0].align = align == null ? null : align.name().toLowerCase();
                            descriptors[0].cellRight = rightBorder;
                            // Without a positive CSS height, the cell height is Short.MAX_VALUE,
                            // which leaves it effectively unbounded. Otherwise getResolvedHeight()
                            // caps it.
                            if (!setHeight && element.getStyle().getInt("height", -1) <= 0) {
                                descriptors[0].height = Short.MAX_VALUE;
                            } else {
                                descriptors[0].height = getResolvedHeight();
                            }
                            descriptors[0].borderWidths.left = getBorderLeft(availableWidth);
                            descriptors[0].borderWidths.right = getBorderRight(availableWidth);
                            descriptors[0].borderWidths.top = getBorderTop(availableWidth);
                            descriptors[0].borderWidths.bottom = getBorderBottom(availableWidth);
                            descriptors[0].padding.left = getPaddingLeft(availableWidth);
                            descriptors[0].padding.right = getPaddingRight(availableWidth);
                            descriptors[0].padding.top = getPaddingTop(availableWidth);
                            descriptors[0].padding.bottom = getPaddingBottom(availableWidth);
                            descriptors[0].borderColors = new RtfCell.BorderColors();
                            // A side whose colour resolves to null leaves that field of the new
                            // BorderColors untouched.
                            RgbaColor color = element.getStyle().getColor("border-top-color", borderColor);
                            if (color != null) {
                                descriptors[0].borderColors.top = color;
                            }

                            color = element.getStyle().getColor("border-left-color", borderColor);
                            if (color != null) {
                                descriptors[0].borderColors.left = color;
                            }

                            color = element.getStyle().getColor("border-bottom-color", borderColor);
                            if (color != null) {
                                descriptors[0].borderColors.bottom = color;
                            }

                            color = element.getStyle().getColor("border-right-color", borderColor);
                            if (color != null) {
                                descriptors[0].borderColors.right = color;
                            }

                            // RTL elements are forced to right alignment; otherwise the element's
                            // own text-align is resolved with no default.
                            descriptors[0].textAlign = element.isRtl() ? CssStyle.TextAlign.Right : element.resolveTextAlign((CssStyle.TextAlign) null);
                            descriptors[0].verticalAlign = element.getStyle().getStringOr("vertical-align", "top");
                            descriptors[0].background = element.getStyle().getColor("background-color", null);
                            // The background colour is handed to setNode before the row is begun.
                            out.setNode(descriptors[0].background);
                            out.beginRow(descriptors, element.getStyle().getColor("background-color", null), preventSplit, preventSplit, false, null, 0.0F, 0.0F, getLanguage(), dir);
                            // The cell opened here sets needCloseCell, so the closing sequence
                            // further down runs after the children.
                            out.beginCell(LayoutState.StructureType.TD, false, element.getLineHeight(), null, 0.0F, 0.0F, getLanguage(), dir);
                            out.setFont(element.getFont());
                            needCloseCell = true;
                        }
                    }
                } else {
                    // For list containers, needBr becomes true when the nearest earlier non-text
                    // sibling is itself a list container; ContentElement siblings are skipped.
                    boolean needBr = false;
                    DocElement parentElement = element.getParent();
                    if (parentElement.getTag() == ElementKind.LI || parentElement.getTag() == ElementKind.UL || parentElement.getTag() == ElementKind.OL || parentElement.getTag() == ElementKind.DT || parentElement.getTag() == ElementKind.DD) {
                        // a list directly following another list needs no extra line break
                        for (int i = parentElement.indexOfChild(element) - 1; i >= 0; --i) {
                            DocElement sibling = (DocElement) parentElement.getChild(i);
                            if (!(sibling instanceof ContentElement)) {
                                if (sibling.getTag() != ElementKind.OL && sibling.getTag() != ElementKind.UL && sibling.getTag() != ElementKind.DL && sibling.getTag() != ElementKind.MENU) {
                                    break;
                                }

                                needBr = true;
                                break;
                            }
                        }
                    }

                    // This runs only when there is no preceding list and the parent is not OL/UL,
                    // so inList is true only for an LI, DL or MENU parent.
                    if (!needBr && parentElement.getTag() != ElementKind.OL && parentElement.getTag() != ElementKind.UL) {
                        boolean inList = false;
                        if (parentElement.getTag() == ElementKind.LI || parentElement.getTag() == ElementKind.OL || parentElement.getTag() == ElementKind.UL || parentElement.getTag() == ElementKind.DL || parentElement.getTag() == ElementKind.MENU) {
                            inList = true;
                        }

                        if (!needBr) {
                            out.setUnderline(inList);
                        }
                    }
                }
            }
        }

        // Either RTL source makes right the default; resolveTextAlign applies the element's own
        // text-align over that default.
        CssStyle.TextAlign defaultTextAlign = element.isRtl() ? CssStyle.TextAlign.Right : CssStyle.TextAlign.Left;
        defaultTextAlign = isRtl() ? CssStyle.TextAlign.Right : defaultTextAlign;
        CssStyle.TextAlign align = element.resolveTextAlign(defaultTextAlign);
        out.drawStyle(align);
        // vertical-align may be null when the style does not set it, and null is passed on as is.
        String verticalAlign = element.getStyle().getStringOr("vertical-align", null);
        out.setVerticalAlign(verticalAlign);
        // Ordered list codes: a/lower-alpha 1, A/upper-alpha 2, i/lower-roman 3, I/upper-roman 4,
        // none 0 (case-insensitive). Any other value, including a missing one, leaves -1.
        if (element.getTag() == ElementKind.OL) {
            String type = element.getStyle().getStringOr("list-style-type", null);
            if (type == null) {
                type = "default";
            }
            int listType = -1;
            if (type.equals("a") || type.equals("lower-alpha")) {
                listType = 1;
            } else if (type.equals("A") || type.equals("upper-alpha")) {
                listType = 2;
            } else if (type.equals("i") || type.equals("lower-roman")) {
                listType = 3;
            } else if (type.equals("I") || type.equals("upper-roman")) {
                listType = 4;
            } else if (type.equalsIgnoreCase("none")) {
                listType = 0;
            }

            // The list is keyed by this box's hashCode; items pass getParent().hashCode(), so they
            // match the list box that is their parent.
            out.beginList(true, listType, this.hashCode(), null, 0.0F, 0.0F, this.getLanguage(), dir);
        } else if (element.getTag() == ElementKind.UL) {
            // type2 stays null only for a box without a parent, which leaves type3 at -1.
            String type2 = element.getStyle().getStringOr("list-style-type", null);
            if (type2 == null && getParent() != null) {
                type2 = "default";
            }

            int type3 = -1;
            if (type2 != null) {
                // Unordered list codes, all case-insensitive: disc 5, circle 6, square 7, dash 8,
                // none 0; any other value gives -1.
                if (type2.equalsIgnoreCase("disc")) {
                    type3 = 5;
                } else if (type2.equalsIgnoreCase("circle")) {
                    type3 = 6;
                } else if (type2.equalsIgnoreCase("square")) {
                    type3 = 7;
                } else if (type2.equalsIgnoreCase("dash")) {
                    type3 = 8;
                } else if (type2.equalsIgnoreCase("none")) {
                    type3 = 0;
                }
            }

            out.beginList(false, type3, this.hashCode(), null, 0.0F, 0.0F, this.getLanguage(), dir);
        }

        // markerCount starts at 0 and is tested with a post-increment, so at most one marker is
        // drawn per paint.
        int markerCount = 0;
        if (getParent()!=null && getParent().element.getTag() == ElementKind.OL){
            if (element.getTag() == ElementKind.LI){
                // Called for its side effect: it fills itemIndex, which the mark text below reads
                // directly.
                getItemIndex();
                if (markerCount++==0){
                    int listDepth = -1;
                    String type2 = element.getStyle().getStringOr("list-style-type", null);
                    // Without its own list-style-type the item uses the parent's, and "1" when
                    // that is unset as well.
                    if (type2==null){
                        type2 = element.getParent().getStyle().getStringOr("list-style-type", "1");
                    }
                    // listDepth counts the enclosing OL/UL levels, stopping at the first non-list
                    // ancestor. An LI directly in a top-level OL gets 0, and one nested in a
                    // second list gets 1.
                    DocElement ancestor = element.getParent();
                    while (ancestor != null){
                        HtmlElement tag = ancestor.getTag();
                        if (tag != ElementKind.LI && tag != ElementKind.OL && tag != ElementKind.UL){
                            break;
                        }
                        if (tag == ElementKind.UL || tag == ElementKind.OL){
                            listDepth++;
                        }
                        ancestor = ancestor.getParent();
                    }
                    // Decimal is the fallback, so index 2 gives "3."; alpha types add the index to
                    // the code of 'a' or 'A', so index 2 gives "c." or "C.".
                    String mark = ""+(itemIndex+1)+".";
                    if (type2.equals("a") || type2.equals("lower-alpha")) {
                        mark = ""+(char)(97+itemIndex)+".";
                    } else if (type2.equals("A") || type2.equals("upper-alpha")) {
                        mark = ""+(char)(65+itemIndex)+".";
                    } else if (type2.equals("i") || type2.equals("lower-roman")) {
                        // The roman value is itemIndex+1, so the fourth item asks RomanNumeral for
                        // 4; the lower-roman form lower-cases its text.
                        ListMarkerRenderer.RomanNumeral roman = new ListMarkerRenderer.RomanNumeral(itemIndex+1);
                        mark = roman.toString().toLowerCase()+".";
                    } else if (type2.equals("I") || type2.equals("upper-roman")) {
                        ListMarkerRenderer.RomanNumeral roman = new ListMarkerRenderer.RomanNumeral(itemIndex+1);
                        mark = roman.toString()+".";
                    } else if (type2.equalsIgnoreCase("none")) {
                        mark="";
                    }
                    out.drawListItem(listDepth, true, mark, getParent().hashCode(), null, 0.0F, 0.0F, null, this.getLanguage(), dir, false);
                    needCloseMarker = true;
                }
            }
        }else if ((element.getTag() == ElementKind.LI || element.getTag() == ElementKind.DT || element.getTag() == ElementKind.DD) && markerCount++==0){
            int listDepth = -1;
            DocElement ancestor = element.getParent();
            while (ancestor != null){
                HtmlElement tag = ancestor.getTag();
                if (tag != ElementKind.LI && tag != ElementKind.OL && tag != ElementKind.UL && tag != ElementKind.DL && tag != ElementKind.MENU){
                    break;
                }
                if (tag == ElementKind.UL || tag == ElementKind.OL || tag == ElementKind.DL || tag == ElementKind.MENU || tag == ElementKind.DD){
                    listDepth++;
                }
                ancestor = ancestor.getParent();
            }
            // Unordered items pass no mark text and false for the ordered flag.
            out.drawListItem(listDepth, false, null, getParent().hashCode(), null, 0.0F, 0.0F, null, this.getLanguage(), dir, false);
            needCloseMarker = true;
        }

        // With no child boxes, anchors, link targets and child painting are all skipped.
        if (childRenders!=null){
            // If an item's first child is a TableBox, or any box with padding or margin, the
            // marker is finished right away so it is not carried into that box. Clearing
            // needCloseMarker stops it being finished a second time.
            if (element.getTag() == ElementKind.LI || element.getTag() == ElementKind.DT || element.getTag() == ElementKind.DD){
                Iterator iterator = childRenders.iterator();
                if (iterator.hasNext()){
                    RenderBox next = (RenderBox)iterator.next();
                    if (next instanceof RenderBox2){
                        RenderBox2 box = (RenderBox2)next;
                        if (( next instanceof TableBox || box.getPaddingTop(availableWidth)>0 || box.getPaddingBottom(availableWidth)>0 ||
                                box.getPaddingRight(availableWidth) > 0 || box.getPaddingLeft(availableWidth) > 0 || box.getBorderLeft(availableWidth) > 0 ||
                                box.getBorderTop(availableWidth) > 0 || box.getBorderRight(availableWidth) > 0 || box.getBorderBottom(availableWidth) > 0)
                        ){
                            out.drawBlock(align, false);
                            needCloseMarker = false;
                        }
                    }
                }
            }

            // melvatro-destination-name takes precedence over melvatro-anchor-name. A name is
            // applied only when the renderer already knows that id.
            CssValue destName = element.getStyle().getCssName("melvatro-destination-name");
            if (destName==null) {
                destName = element.getStyle().getCssName("melvatro-anchor-name");
            }
            if ((destName != null) && out.hasId(destName.toString())) {
                out.setLinkTarget(destName.toString());
                out.setAnchorName(destName.toString());
            }
            // The element id is checked separately after that, so when both are known, both calls
            // run and the id's calls come last.
            CssValue destNameID = element.getStyle().getCssName("id");
            if ((destNameID != null) && out.hasId(destNameID.toString())) {
                out.setLinkTarget(destNameID.toString());
                out.setAnchorName(destNameID.toString());
            }
            // The scan stops at the first child whose element has a non-zero display type.
            boolean needChart = false;
            Iterator childIterator = childRenders.iterator();

            while(childIterator.hasNext()) {
                out.checkTermination();
                if (((RenderBox)childIterator.next()).element.getDisplayType() != 0) {
                    needChart = true;
                    break;
                }
            }

            // Without such a child and without a page break anywhere below, no child is painted in
            // this loop.
            if (needChart || containsPageBreak()) {
                childRenders.iterator();
                RenderBox last = null;
                for (int i = 0; i < childRenders.size(); i++) {
                    out.checkTermination();
                    RenderBox child = childRenders.get(i);
                    // Blank text children are not painted, but they become last, so the line-break
                    // test below still sees text before the next block.
                    if (child instanceof TextRender && ((TextRender)child).isBlank()) {
                        last = child;
                    } else {
                        // The next renderable sibling is found up front; a page-break child uses
                        // it to decide whether anything follows.
                        RenderBox next = findNextChild(i);
                        // A PageBreakBoxRenderer followed by a block gets only a line break, and the
                        // PageBreakBoxRenderer itself is not painted.
                        if (child instanceof PageBreakBoxRenderer && next instanceof BaseRenderBox) {
                            out.setUnderline(false);
                        } else {
                            // An inline box after a block or text child gets a line break first,
                            // so it starts on a new line. HR children are excluded.
                            if (last != null && (last.hasInlineDisplay() || last instanceof TextRender) && !(last instanceof PageBreakBoxRenderer) && child instanceof RenderBox2 && child.element.getTag() != ElementKind.HR && !child.hasInlineDisplay()) {
                                out.setUnderline(false);
                            }

                            // A plain nested block (not LI, display type 0, no page break inside)
                            // is painted only when the previous child had a positive display type.
                            // It then resets last, and otherwise leaves last unchanged.
                            if (child instanceof BlockRender && child.element.getTag() != ElementKind.LI && !((BlockRender)child).containsPageBreak() && child.element.getDisplayType() == 0) {
                                if (last != null && last.element.getDisplayType() > 0) {
                                    last = null;
                                    child.paint();
                                }
                            } else {
                                // When the renderer keeps trailing blank pages, a page-break child
                                // is painted only if renderable content follows it, first within
                                // this box, then after this box in enclosing BlockRender
                                // ancestors.
                                if (child instanceof PageBreakRender && out.keepTrailingBlankPages(this.getElement().getContext())) {
                                    if (next == null) {
                                        RenderBox2 container = this.getParent();
                                        if (container != null && container instanceof BlockRender) {
                                            next = ((BlockRender)container).findRenderableAfter(this);
                                        }
                                    }

                                    if (next != null) {
                                        child.paint();
                                    }
                                } else {
                                    child.paint();
                                }

                                last = child;
                            }
                        }
                    }
                }
            }
        }

        if (element.getTag() != ElementKind.HTML && !isImageLike()) {
            if (needCloseMarker) {
                // empty is true when the last non-text child is a list container; ContentElement
                // children at the end are skipped before deciding.
                boolean empty = false;

                for(int i = this.element.getChildCount() - 1; i >= 0; --i) {
                    out.checkTermination();
                    DocElement child = (DocElement) this.element.getChild(i);
                    if (!(child instanceof ContentElement)) {
                        if (child.getTag() == ElementKind.OL || child.getTag() == ElementKind.UL || child.getTag() == ElementKind.DL || child.getTag() == ElementKind.MENU) {
                            empty = true;
                        }
                        break;
                    }
                }

                // The marker is finished only if it was not already finished before the children
                // were painted.
                out.drawBlock(align, empty);
            }

            // A table cell opened before the children is closed by setBold(false), clearStyle()
            // and startTable(), in that order.
            if (needCloseCell) {
                out.setBold(false);
                out.clearStyle();
                out.startTable();
            }

            // The paragraph opened for boxes without padding or border is closed with
            // resetStyle().
            if (needCloseBlock) {
                if (hasInlineDisplay() || getParent() instanceof TableCellBox && element.getParent().isLastContent(element) && allowsSplit()) {
                    out.resetStyle();
                } else {
                    out.resetStyle();
                }
            }

            // Split-allowing boxes, which opened a TD cell at the start, end with setBold(false).
            if (allowsSplit()) {
                out.setBold(false);
            }
        }

        // Like page-break-before, this is skipped for image-like boxes, and all three keywords
        // trigger startDocument.
        if (!isImageLike()) {
            CssValue pageBreakAfter = element.getStyle().getCssName("page-break-after");
            if (pageBreakAfter == CssKeyword.always || pageBreakAfter == CssKeyword.left || pageBreakAfter == CssKeyword.right) {
                out.startDocument();
            }
        }

        return LineBreakResult.OK;
    }

    /**
     * Only PageBreakRender children and the subtrees of BlockRender children are searched; other
     * box types are not entered.
     */
    private boolean containsPageBreak() {
        if (childRenders == null) {
            return false;
        }

        for (RenderBox child : childRenders) {
            if (child instanceof PageBreakRender) {
                return true;
            }

            if (child instanceof BlockRender && ((BlockRender)child).containsPageBreak()) {
                return true;
            }
        }

        return false;
    }

    // Next child after idx that renders something, skipping markers and page breaks
    private RenderBox findNextChild(int idx) {
        if (childRenders == null) {
            return null;
        }
        ++idx;

        while(true) {
            if (idx >= childRenders.size()) {
                return null;
            }

            // Blank text and PageBreakRender children are skipped, while any other non-block box
            // is returned as is.
            RenderBox child = childRenders.get(idx);
            if (!(child instanceof TextRender) || !((TextRender)child).isBlank()) {
                if (!(child instanceof PageBreakRender)) {
                    if (!(child instanceof BlockRender)) {
                        return child;
                    }

                    if (((BlockRender)child).findNextChild(-1) != null) {
                        return child;
                    }
                }
            }

            ++idx;
        }
    }

    /**
     * after is found by identity; if it is not among the children, null is returned.
     */
    private RenderBox findRenderableAfter(BlockRender after) {
        int i;
        for(i = 0; i < childRenders.size() && (RenderBox)childRenders.get(i) != after; ++i) {
        }

        if (i < childRenders.size()) {
            for(++i; i < childRenders.size(); ++i) {
                RenderBox ch = childRenders.get(i);
                // Later siblings count when they are non-blank text or a TableBox. Unlike
                // findNextChild, a BlockRender sibling yields its inner renderable child, and
                // other box types are skipped.
                if (ch instanceof TextRender && !((TextRender)ch).isBlank() || ch instanceof TableBox) {
                    return ch;
                }

                if (ch instanceof BlockRender) {
                    RenderBox innerCh = ((BlockRender)ch).findNextChild(-1);
                    if (innerCh != null) {
                        return innerCh;
                    }
                }
            }

            // When nothing follows inside this box, the search moves up to the enclosing
            // BlockRender, continuing after this box there.
            RenderBox2 ppp = this.getParent();
            if (ppp != null && ppp instanceof BlockRender) {
                return ((BlockRender)ppp).findRenderableAfter(this);
            }
        }

        return null;
    }

    @Override
    public boolean isRtl() {
        return element.getStyle().isRtl();
    }
}
