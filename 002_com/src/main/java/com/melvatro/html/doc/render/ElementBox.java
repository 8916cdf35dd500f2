/*
 * Lays out one HTML element for paginated output and emits it through the render context, which
 * must be a BaseRenderer2. render() picks one of three shapes for the element: a cell for a
 * replaced element, a plain block for list and paragraph kinds, or a BlockFormat box built from
 * padding, margins, borders and widths. It then opens any list or list item, renders the children
 * in order and closes whatever it opened. closeBlk and closeLi record what must be closed at the
 * end. Page breaks among children are emitted only when content follows, which findNextRenderable
 * and findNextContent look up, climbing to enclosing ElementBox containers when needed.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeywords;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Alignment.TextAlign;
import com.melvatro.html.doc.Color;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.html.parser.TagType;
import com.melvatro.rtf.BlockFormat;

import java.io.IOException;
import java.util.Iterator;

/**
 * Renderer for a single Element whose children are other renderers, rendered one by one from
 * render().
 */
public class ElementBox extends BaseRenderer {

    /**
     * Cached zero-based list position; -1 means not yet computed, so computeItemIndex only does
     * its sibling scan once a non-negative value is stored.
     */
    private int itemIndex = -1;

    public ElementBox(Element element) {
        super(element);
    }

    @Override
    protected int computeItemIndex() {
        // Ordering rule for an LI: an explicit value attribute wins, then the list's start
        // attribute for the first LI, then the previous LI's index plus one. Example: OL start=3
        // gives the first LI index 2 (shown as 3), and the next LI 3 (shown as 4).
        if (itemIndex < 0) {
            if (node.getKind() == ElementKind.LI) {
                int val = getAttributes().getInteger("value", -1);
                if (val < 0) {
                    int cnt = container.getChildCount();
                    LayoutBox firstLi = null;
                    BaseRenderer prev = null;
                    // Scans siblings up to this renderer by identity. firstLi is taken before the
                    // break test, so it equals this when this is the first LI, and prev ends as
                    // the nearest earlier LI.
                    for(int j = 0; j < cnt; j++){
                        if (firstLi == null &&
                            container.getChildAt(j).getNode().getKind() == ElementKind.LI) {
                            firstLi = (LayoutBox) container.getChildAt(j);
                        }
                        if (container.getChildAt(j) == this) {
                            break;
                        }

                        if (container.getChildAt(j).getNode().getKind() == ElementKind.LI) {
                            prev = (BaseRenderer) container.getChildAt(j);
                        }
                    }
                    if (firstLi == this) {
                        short st = (short)container.getAttributes().getInteger("start", -1);
                        if (st > 0) {
                            itemIndex = (short)(st - 1);
                            return itemIndex;
                        }
                    }
                    if (prev == null) {
                        itemIndex = 0;
                    } else {
                        // Recurses into earlier siblings; each caches its own result, so later
                        // items reuse the chain instead of rescanning it.
                        itemIndex = (short)(prev.computeItemIndex() + 1);
                    }
                } else {
                    // A value attribute of 5 gives index 4, because the stored index is
                    // zero-based.
                    itemIndex = (short)(val - 1);
                }
            } else {
                itemIndex = 0;
            }
        }
        return itemIndex;
    }

    /**
     * Runs only the base class render, skipping all layout done by this class.
     */
    public RenderResult emptyResult() throws IOException {
        return super.render();
    }

    /**
     * Renders this element and its children into the render context.
     *
     * @return RenderResult.COMPLETE
     */
    @Override
    public RenderResult render() throws IOException {
        // The cast throws if the context is not a BaseRenderer2.
        BaseRenderer2 out = (BaseRenderer2) getRenderContext();
        out.startLayout();
        // Hidden elements stop right after startLayout, so no box, children, list markers or
        // page-break-after are emitted.
        if ("hidden".equals(node.getStyle().getResolvedString("visibility", "visible"))) {
            return RenderResult.COMPLETE;
        }
        float dw = availableWidth;
        String dir = null;
        // Direction is right-to-left when either the renderer or the node says so; otherwise dir
        // stays null and is passed as null.
        if ((isRtl() || node.isDirectionRtl())) {
            dir = "rtl";
        }
        // keepSpaceBefore decides whether listDepth is computed below. It is cleared for
        // inline-blocks, forced breaks, replaced elements and the BlockFormat branch.
        boolean keepSpaceBefore = true;
        if (isInlineBlock()) {
            out.setPageFlags(isRtl() || node.isDirectionRtl(), true);
            keepSpaceBefore = false;
        } else {
            CssValue pageBreakBefore = node.getStyle().getCssValue("page-break-before");
            // always, left and right all lead to the same single pageBreak call.
            if (pageBreakBefore == CssKeywords.always || pageBreakBefore == CssKeywords.left || pageBreakBefore == CssKeywords.right) {
                out.pageBreak();
                keepSpaceBefore = false;
            }
        }

        // The fallback alignment follows direction: Right for right-to-left content, Left
        // otherwise.
        TextAlign align = node.getAlignment(
            node.isDirectionRtl() || isRtl() ? TextAlign.Right : TextAlign.Left);

        String vAlign = node.getStyle().getResolvedString("vertical-align", null);
        boolean closeBlk = false;
        boolean closeLi = false;
        // Replaced elements are emitted as a TD cell carrying the tag name, with the node's text
        // content as the content box.
        if (isReplacedElement()) {
            // render replaced element (e.g. images etc)
            out.beginCell(Pagination.CellKind.TD, false, node.getTagName(), "", 0, 0,
                getLanguage(), dir);
            out.setContentBox(node.getTextContent()); // image etc
            keepSpaceBefore = false;
        } else if (!isInlineBlock() &&
                (node.getKind() == ElementKind.OL ||
                    node.getKind() == ElementKind.UL ||
                    node.getKind() == ElementKind.DIV ||
                    node.getKind() == ElementKind.P ||
                    node.getKind() == ElementKind.LI ||
                    node.getKind() == ElementKind.DT ||
                    node.getKind() == ElementKind.DD ||
                    getContainer() != null && getContainer().node.getKind() == ElementKind.OL ||
                    getContainer() != null && getContainer().node.getKind() == ElementKind.UL ||
                    node.getKind() == ElementKind.BR)) {
            // Block and list kinds, and direct children of OL or UL, get no box of their own here;
            // only BR writes anything, a line break.
            if (node.getKind() == ElementKind.BR) {
                out.lineBreak();
            }
        } else {
            // Every other case, including all inline-blocks, may get a BlockFormat box that later
            // needs finishBlock.
            keepSpaceBefore = false;

            // BODY and HTML never get a box. Non-inline-block elements need a non-replaced
            // container, or a parent for which containsNode reports false.
            if (node.getKind() != ElementKind.BODY &&
                node.getKind() != ElementKind.HTML &&
                (isInlineBlock() || !getContainer().isReplacedElement() || !node.getParent().containsNode(node))
                ) {
                // Half of the computed minimum and maximum widths; these travel in widths.right
                // and widths.bottom.
                int mh = computeMinWidth((float)dw) / 2;
                int xh = computeMaxWidth((float)dw) / 2;
                closeBlk = true;
                BlockFormat blk = new BlockFormat();
                // Example: available width 500, max content 300, min content 100 gives 100, used
                // as both width and preferred width, truncated to int.
                int dd = (int)(getAvailableWidth() - getMaxContentWidth(availableWidth) - getMinContentWidth((float) availableWidth));
                blk.blockAlign = align;
                blk.width = dd;
                blk.preferredWidth = dd;
                // Only a positive style height sets a real height; otherwise Short.MAX_VALUE is
                // used as the height.
                if (node.getStyle().getInteger("height", -1) > 0) {
                    blk.height = getSpecifiedHeight();
                } else {
                    blk.height = Short.MAX_VALUE;
                }

                blk.padding.left = getPaddingLeft(dw);
                blk.padding.top = getPaddingTop(dw);
                blk.padding.right = getPaddingRight(dw);
                blk.padding.bottom = getPaddingBottom(dw);
                blk.margin.left = getMarginLeft(dw);
                // Each margin is assigned to its matching side of the block format.
                blk.margin.top = getMarginTop(dw);
                blk.margin.right = getMarginRight(dw);
                blk.margin.bottom = getMarginBottom(dw);
                // The four widths fields carry measurements, not sides: min content, max content,
                // half min and half max.
                blk.widths.left = getMinContentWidth(dw);
                blk.widths.top = getMaxContentWidth(dw);
                blk.widths.right = mh;
                blk.widths.bottom = xh;
                blk.padding.left = getPaddingLeft(dw);
                blk.borderColors = new BlockFormat.BorderColors();

                // Each border color is overwritten only when the style supplies one, so absent
                // sides keep the BorderColors defaults.
                Color col = node.getStyle().getColorOrDefault("border-top-color", null);
                if (col != null) {
                    blk.borderColors.top = col;
                }
                col = node.getStyle().getColorOrDefault("border-left-color", null);
                if (col != null) {
                    blk.borderColors.left = col;
                }
                col = node.getStyle().getColorOrDefault("border-bottom-color", null);
                if (col != null) {
                    blk.borderColors.bottom = col;
                }
                col = node.getStyle().getColorOrDefault("border-right-color", null);
                if (col != null) {
                    blk.borderColors.right = col;
                }

                // Missing styles default to solid, which is renamed single; any other style name
                // such as dashed passes through unchanged.
                String st = node.getStyle().getResolvedString("border-top-style", "solid");
                if ("solid".equals(st)) st = "single";
                if (st != null) {
                    blk.borderStyles.top = st;
                }
                st = node.getStyle().getResolvedString("border-left-style", "solid");
                if ("solid".equals(st)) st = "single";
                if (st != null) {
                    blk.borderStyles.left = st;
                }
                st = node.getStyle().getResolvedString("border-bottom-style", "solid");
                if ("solid".equals(st)) st = "single";
                if (st != null) {
                    blk.borderStyles.bottom = st;
                }
                st = node.getStyle().getResolvedString("border-right-style", "solid");
                if ("solid".equals(st)) st = "single";
                if (st != null) {
                    blk.borderStyles.right = st;
                }

                blk.backgroundColor =
                    node.getStyle().getColorOrDefault("background-color", null);
                blk.textAlign = align;
                blk.verticalAlign = vAlign;
                blk.floating = isFloating();
                blk.verticalAlignValue = node.getStyle().getVerticalAlignValue();
                // Inline-blocks also set the output background before the box is added.
                if (isInlineBlock()) {
                    out.setBackground(blk.backgroundColor);
                }
                out.addBox(blk, node.getTextContent(), isRtl() || node.isDirectionRtl());
            }
        }

        // nesting depth of the enclosing lists
        int listDepth = -1;
        // Walks up through consecutive LI, OL and UL elements, starting at this node, and counts
        // only OL and UL. Example: an LI in an OL inside an LI of a UL gives 1; the walk stops at
        // the first non-list element, and listDepth stays -1 when keepSpaceBefore is false.
        if (keepSpaceBefore) {
            Element p = node;
            while (p != null) {
                TagType kind = p.getKind();
                if (kind == ElementKind.LI || kind == ElementKind.OL || kind == ElementKind.UL) {
                    if (kind == ElementKind.UL || kind == ElementKind.OL) {
                        listDepth++;
                    }
                    p = p.getParent();
                } else {
                    break;
                }
            }
        }


        if (node.getKind() == ElementKind.OL) {
            String listType = node.getStyle().getResolvedString("list-style-type", null);
            if (listType == null) {
                listType = "default";
            }
            int start = node.getStyle().getInteger("start", -1);
            int lt = -1;

            if (listType.equals("a") || listType.equals("lower-alpha")) {
                lt = 1;
            } else if (listType.equals("A") || listType.equals("upper-alpha")) {
                lt = 2;
            } else if (listType.equals("i") || listType.equals("lower-roman")) {
                lt = 3;
            } else if (listType.equals("I") || listType.equals("upper-roman")) {
                lt = 4;
            }
            else if (listType.equalsIgnoreCase("none")) {
                lt = 0;
            }

            out.beginList(true, lt, this.hashCode(), start, null,
                listDepth, node.getListOffset(), getLanguage(), dir);
        } else if (node.getKind() == ElementKind.UL) {
            String listType = node.getStyle().getResolvedString("list-style-type", null);
            // Without a container the type stays null and the code stays -1.
            if (listType == null && getContainer() != null) {
                listType = "default";
            }
            int start = node.getStyle().getInteger("start", -1);
            int lt = -1;

            // UL marker styles: disc, circle, square, dash, none
            if (listType != null) {
                if (listType.equalsIgnoreCase("disc")) {
                    lt = 5;
                } else if (listType.equalsIgnoreCase("circle")) {
                    lt = 6;
                } else if (listType.equalsIgnoreCase("square")) {
                    lt = 7;
                } else if (listType.equalsIgnoreCase("dash")) {
                    lt = 8;
                }
                else if (listType.equalsIgnoreCase("none")) {
                    lt = 0;
                }
            }
            out.beginList(false, lt, hashCode(), start, null, listDepth, 0,
                getLanguage(), dir);
        }

        // listItem starts at 0, so the post-increment tests below are true on this pass and set
        // closeLi.
        int listItem = 0;
        if (getContainer() != null && getContainer().node.getKind() == ElementKind.OL) {
            if (node.getKind() == ElementKind.LI) {
                // Fills the itemIndex field, which the label below reads directly.
                computeItemIndex();
                if (listItem++ == 0) {
                    closeLi = true;
                    // The item's own list-style-type wins; otherwise the parent's is used, with 1
                    // (plain numbers) as the fallback.
                    String lt = node.getStyle().getResolvedString("list-style-type", null);
                    if (lt == null) {
                        lt = node.getParent().getStyle().getResolvedString("list-style-type", "1");
                    }

                    // Example with itemIndex 2: decimal gives "3.", lower-alpha gives 'a'+2, that
                    // is "c.", upper-alpha "C.". Roman styles format 3 through RomanNumeral,
                    // lowercased for i.
                    String itemText = "" + (itemIndex + 1) + ".";
                    if (lt.equals("a") || lt.equals("lower-alpha")) {
                        itemText = "" + (char) (((int)'a') + itemIndex) + ".";
                    } else if (lt.equals("A") || lt.equals("upper-alpha")) {
                        itemText = "" + (char) (((int)'A') + itemIndex) + ".";
                    } else if (lt.equals("i") || lt.equals("lower-roman")) {
                        ListNumbering.RomanNumeral rCalc =
                            new ListNumbering.RomanNumeral(itemIndex + 1);
                        itemText = rCalc.toString().toLowerCase() + ".";
                    } else if (lt.equals("I") || lt.equals("upper-roman")) {
                        ListNumbering.RomanNumeral rCalc =
                            new ListNumbering.RomanNumeral(itemIndex + 1);
                        itemText = rCalc.toString() + ".";
                    } else if (lt.equalsIgnoreCase("none")) {
                        itemText = "";
                    }
                    out.addListItem(
                        listDepth, true, itemText, getContainer().hashCode(),
                        null, listDepth, node.getListOffset(), getLanguage(), dir);
                }
            }
        } else if (node.getKind() == ElementKind.LI || node.getKind() == ElementKind.DT ||
            node.getKind() == ElementKind.DD) {
            if (listItem++ == 0) {
                closeLi = true;
                // list item
                out.addListItem(
                    listDepth, false, null, getContainer().hashCode(), null, listDepth,
                    node.getListOffset(), getLanguage(), dir);
            }
        }
        if (children != null) {
            // When the first child of an item is a BlockBox, or a LayoutBox with any positive
            // margin or padding, the item's block is ended at once. Clearing closeLi keeps the end
            // of render from ending it again.
            if (node.getKind() == ElementKind.LI || node.getKind() == ElementKind.DT ||
                node.getKind() == ElementKind.DD) {
                Iterator<ElementRenderer> i = children.iterator();
                // detect a block element in the LI
                if (i.hasNext()) {
                    ElementRenderer r = i.next();
                    // detects complex condition: list item with one or several divs and text between
                    if (r instanceof LayoutBox) {
                        LayoutBox r1 = (LayoutBox) r;
                        if (((r instanceof BlockBox) ||
                            (r1.getMarginLeft(dw) > 0 ||
                            r1.getMarginTop(dw) > 0 ||
                            r1.getMarginBottom(dw) > 0 ||
                            r1.getMarginRight(dw) > 0 ||
                            r1.getPaddingLeft(dw) > 0 ||
                            r1.getPaddingRight(dw) > 0 ||
                            r1.getPaddingTop(dw) > 0 ||
                            r1.getPaddingBottom(dw) > 0))) {
                            // a leading block child closes the list item's block early
                            out.endBlock(align, false);
                            closeLi = false;
                        }
                    }
                }
            }
            {
                // melvatro-destination-name wins over melvatro-anchor-name. An anchor and destination
                // are added only when the output already knows the name.
                CssValue dest = node.getStyle().getCssValue("melvatro-destination-name");
                if (dest == null) {
                    dest = node.getStyle().getCssValue("melvatro-anchor-name");
                }
                if (dest != null && out.hasAnchor(dest.toString())) {
                    out.addAnchor(dest.toString());
                    out.addDestination(dest.toString());
                }
            }
            {
                // The id is checked separately, so an element can register both a named
                // destination and its id.
                CssValue dest = node.getStyle().getCssValue("id");
                if (dest != null && out.hasAnchor(dest.toString())) {
                    out.addAnchor(dest.toString());
                    out.addDestination(dest.toString());
                }
            }

            // Pre-scan: children count as visible when any has non-zero content length or is an
            // IMG. With none, and no nested page break, no child is rendered.
            boolean visibleChildren = false;
            {
                Iterator<ElementRenderer> i = children.iterator();
                while (i.hasNext()) {
                    out.startLayout();
                    ElementRenderer r = i.next();
                    if (r.node.getContentLength() != 0 ||
                        r.node.getKind() == ElementKind.IMG) {
                        visibleChildren = true;
                        break;
                    }
                }
            }
            if (visibleChildren || hasNestedContent()) {
                Iterator<ElementRenderer> i = children.iterator();
                ElementRenderer prevChild = null;
                int idx = 0;
                // Uses an index rather than the iterator so findNextRenderable can look ahead from
                // the current position.
                while (idx < children.size()) {
                    out.startLayout();
                    ElementRenderer r = children.get(idx++);
                    ElementRenderer renderNext = findNextRenderable(idx - 1);

                    // A ClearBox is dropped unless the output is keeping with next; continue also
                    // leaves prevChild unchanged.
                    if (r instanceof ClearBox && !out.isKeepWithNext()) {
                        continue;
                    }

                    // A FlushRenderer directly followed by a BaseRenderer only clears
                    // keep-with-next and is not rendered.
                    if (r instanceof FlushRenderer && renderNext instanceof BaseRenderer) {
                        out.setKeepWithNext(false);
                        continue;
                    }

                    // if previous child was floated we have to close 
                    if (prevChild != null && (prevChild.isFloating() || prevChild instanceof InlineBox) &&
                        !(prevChild instanceof FlushRenderer) && r instanceof LayoutBox &&
                        r.node.getKind() != ElementKind.TABLE && !r.isFloating()) {
                        // After a floated or inline previous child, a non-floating LayoutBox that
                        // is not a table clears keep-with-next.
                        out.setKeepWithNext(false);
                    }

                    // An empty non-LI ElementBox renders only right after a child with content.
                    // Resetting prevChild means a run of empty boxes renders just the first.
                    if (r instanceof ElementBox &&
                        r.node.getKind() != ElementKind.LI &&
                        !((ElementBox) r).hasNestedContent() && r.node.getContentLength() == 0) {
                        if (prevChild != null && prevChild.node.getContentLength() > 0) {
                            prevChild = null;
                            r.render();
                        }
                    } else {
                        // A permitted page break renders only when content follows, either later
                        // among these children or after this element in its ancestors via
                        // findNextContent. So no break is emitted after the last content.
                        if (r instanceof PageBreakBox && out.isBreakAllowed(this.getNode().getBreakLimit())) {
                            ElementRenderer r1 = renderNext;
                            if (r1 == null) {
                                LayoutBox p = getContainer();
                                if (p != null && (p instanceof ElementBox)) {
                                    r1 = ((ElementBox) p).findNextContent(ElementBox.this);
                                }
                            }
                            if (r1 != null) {
                                r.render();
                            }
                        }else if(node != null &&
                            node.getKind() != ElementKind.BODY &&
                            node.getKind() != ElementKind.HTML){
                            r.render();
                        }
                        prevChild = r;
                    }
                }
            }
        }

        // ROOT and inline-blocks skip this closing step; inline-blocks are closed below instead.
        if (node.getKind() != ElementKind.ROOT && !isInlineBlock()) {
            if (closeLi) {
                boolean innerList = false;
                // Looks at the last non-text child. If it is OL, UL, DIV or P, endBlock is told
                // the item ends with an inner block. Example: an LI ending in a UL followed only
                // by text gives true.
                for (int i1 = node.getChildCount() - 1; i1 >= 0; i1--) {
                    out.startLayout();
                    Element eLast = node.getChildNode(i1);
                    if (!(eLast instanceof TextNode)) {
                        if (eLast.getKind() == ElementKind.OL ||
                            eLast.getKind() == ElementKind.UL ||
                            eLast.getKind() == ElementKind.DIV ||
                            eLast.getKind() == ElementKind.P) {
                            innerList = true;
                        }
                        break;
                    }
                }
                out.endBlock(align, innerList);
            }
            // Pairs with the addBox call made in the BlockFormat branch.
            if (closeBlk) {
                out.finishBlock();
            }
            if (isReplacedElement()) {
                // Clears the skipped flag on the output after a replaced element.
                out.setSkipped(false);
            }
        }
        // Block elements honor page-break-after with always, left or right. Inline-blocks instead
        // finish the block opened for them.
        if (!isInlineBlock()){
        CssValue pageBreakAfter = node.getStyle().getCssValue("page-break-after");
        if (pageBreakAfter == CssKeywords.always || pageBreakAfter == CssKeywords.left || pageBreakAfter == CssKeywords.right) {
            out.pageBreak();
        }
        } else {
            out.finishBlock();
        }
        return RenderResult.COMPLETE;
    }

    /**
     * True when any PageBreakBox appears among the children or, through chains of ElementBox
     * children, deeper down; recursion follows the nesting depth.
     */
    private boolean hasNestedContent() {
        if (children == null) {
            return false;
        }
        for (ElementRenderer r : children) {
            if (r instanceof PageBreakBox) {
                return true;
            }
            if (r instanceof ElementBox && ((ElementBox) r).hasNestedContent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches children after idx; passing -1 searches from the start. Blank inline boxes and page
     * breaks are skipped. The first other non-ElementBox is returned, or the first ElementBox that
     * has such a child somewhere inside. Returns null when nothing qualifies, including when there
     * are no children.
     */
    private ElementRenderer findNextRenderable(int idx) {
        if (children == null) {
            return null;
        }

        for (int i = idx + 1; i < children.size(); i++) {
            ElementRenderer r = children.get(i);
            if ((r instanceof InlineBox) && ((InlineBox) r).isBlank()) {
                continue;
            }
            if (r instanceof PageBreakBox) {
                continue;
            }
            if (!(r instanceof ElementBox)) {
                return r;
            }
            if (((ElementBox) r).findNextRenderable(-1) != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Finds p among the children by identity and returns null if it is absent. Otherwise it looks
     * after p for the first non-blank BlockBox or InlineBox, or the inner result of an ElementBox.
     * Failing that, it repeats the search in the container, starting after this element, climbing
     * while the containers are ElementBox instances.
     */
    private ElementRenderer findNextContent(ElementBox p) {
        int idx = 0;
        while (idx < children.size()) {
            if ((ElementRenderer) children.get(idx) == p) {
                break;
            }
            idx++;
        }
        if (idx < children.size()) {
            ElementRenderer r1 = null;
            for (int i = idx + 1; i < children.size(); i++) {
                ElementRenderer r = (ElementRenderer) children.get(i);
                if (r instanceof InlineBox && ((InlineBox) r).isBlank()) {
                    continue;
                }
                if (r instanceof BlockBox || r instanceof InlineBox) {
                    r1 = r;
                    break;
                }
                // Unlike findNextRenderable, this returns the renderer found inside the
                // ElementBox, not the ElementBox itself. Other renderer types, such as page
                // breaks, are passed over.
                if (r instanceof ElementBox) {
                    r1 = ((ElementBox) r).findNextRenderable(-1);
                    if (r1 != null) {
                        break;
                    }
                }
            }
            if (r1 != null) {
                return r1;
            }
            LayoutBox parent = getContainer();
            if (parent != null && (parent instanceof ElementBox)) {
                return ((ElementBox) parent).findNextContent(this);
            }
        }
        return null;
    }

    @Override
    public boolean isRtl() {
        // Reads only the node's direction info; render also consults node.isDirectionRtl()
        // alongside this.
        return node.getDirectionInfo().isRightToLeft();
    }
}
