/*
 * Renders one HTML element box (blocks, list containers, list items and boxed cells) onto a
 * paginating render context and then renders its child renderers in order. render() works in
 * stages: it handles visibility and page breaks, then either opens a cell or draws a box, or sets
 * break rules for lists. It then emits list markers or item numbers, renders the qualifying
 * children, and closes whatever cells, lines and floats it opened. getOrdinal() gives a list
 * item's zero-based position by walking preceding sibling renderers. nextChildFrom() and
 * findNextContent() decide whether anything renderable follows an overflow renderer.
 */
package com.melvatro.html.doc.render;

import java.io.IOException;
import java.util.Iterator;

import com.melvatro.css.CssKeywords;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle.TextAlign;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.HtmlElement;
import com.melvatro.html.parser.HtmlTags;
import com.melvatro.rtf.RtfCell;

public class BoxRenderer extends BaseRenderer {
    /**
     * Cached zero-based list position; -1 means not yet computed, so getOrdinal() recomputes only
     * while it stays negative.
     */
    private int ordinal = -1;

    public BoxRenderer(Element node) {
        super(node);
    }

    @Override
    protected int getOrdinal() {
        // An explicit "value" attribute wins. Otherwise the parent's "start" applies to the first
        // LI only, and later items count on from the nearest preceding LI. For example, in an OL
        // with start="3", the first item gets 2 and the second gets 3, so they are numbered 3. and
        // 4.
        if (ordinal < 0) {
            if (node.getKind() == HtmlTags.LI) {
                int n = getAttributes().getInteger("value", -1);
                if (n < 0) {
                    int count = parentRenderer.getChildCount();
                    LayoutBox box = null;
                    BaseRenderer r = null; // preceding sibling
                    for (int i = 0; i < count; i++) {
                        // box ends up as the first LI child of the parent, since the search starts
                        // at index 0 and stops at this renderer.
                        if (box == null && parentRenderer.getChildAt(i).getNode().getKind() == HtmlTags.LI) {
                            box = (LayoutBox) parentRenderer.getChildAt(i);
                        }

                        // Stopping here makes r the last LI before this one; non-LI siblings in
                        // between are ignored.
                        if (parentRenderer.getChildAt(i) == this)
                            break;
                        if (parentRenderer.getChildAt(i).getNode().getKind() == HtmlTags.LI)
                            r = (BaseRenderer) parentRenderer.getChildAt(i);
                    }
                    if (box == this) {
                        short startNum = (short) parentRenderer.getAttributes().getInteger("start", -1);
                        if (startNum > 0) {
                            ordinal = (short) (startNum - 1);
                            return ordinal;
                        }
                    }
                    // With no earlier LI the ordinal is 0; otherwise it recurses into the previous
                    // item, which caches its own value.
                    if (r == null)
                        ordinal = 0;
                    else
                        ordinal = (short) (r.getOrdinal() + 1);
                } else
                    ordinal = (short) (n - 1);
            } else // any other element we use here as an item
                ordinal = 0;
        }
        return ordinal;
    }

    @Override
    public RenderResult render() throws IOException {
        // The cast assumes the context is a BaseRenderer2; the pagination calls below (boxes,
        // cells, list markers, anchors) are made on it.
        BaseRenderer2 rc = (BaseRenderer2) getRenderContext();

        rc.advance();
        // A hidden element returns before any node is pushed, so neither it nor its children
        // produce output.
        if ("hidden".equals(node.getStyle().getResolvedString("visibility", "visible")))
            return RenderResult.DONE;

        float blockWidth = availableWidth;

        // Passed as null for left-to-right content.
        String direction = isRtl() || node.isRtl() ? "rtl" : null;

        // Block-visible boxes only set direction and margins; the other branch is the one that
        // honours page-break-before, with always, left and right each starting a new page.
        if (isBlockVisible()) {
            rc.setRightToLeft(isRtl() || node.isRtl(), true);
            rc.setMargins(getMinContentWidth(blockWidth), computeMinWidth(blockWidth),
                    getMaxContentWidth(blockWidth), computeMaxWidth(blockWidth));
        } else {
            CssValue pageBreakBefore = node.getStyle().getCssValue("page-break-before");
            if (pageBreakBefore == CssKeywords.ALWAYS || pageBreakBefore == CssKeywords.LEFT || pageBreakBefore == CssKeywords.RIGHT) {
                rc.newPage();
            }
        }

        rc.pushNode(node.getNodeId());

        boolean hasBox = false;
        boolean hasListOrRow = false;
        boolean needToCloseCell = false;
        // The body element and block-visible boxes skip all of the cell, box and list-break
        // handling below.
        if (node.getKind() != HtmlTags.BODY && !isBlockVisible()) {
            if (isReplacedElement()) {
                // A replaced element is wrapped in its own TD cell, and its node id is pushed a
                // second time inside that cell.
                rc.openElement(Pagination.CellKind.TD, false, node.getTag(), "", 0, 0, getBorderSpacing(), direction);
                rc.pushNode(node.getNodeId());
            } else {
                boolean doNotAllowLineBreaks = false;
                if (node.getKind() != HtmlTags.OL &&
                        node.getKind() != HtmlTags.UL &&
                        node.getKind() != HtmlTags.DIR &&
                        node.getKind() != HtmlTags.MENU
                        ) {
                    // Plain boxes only; list items, definition terms and data, CENTER and direct
                    // children of OL or UL are drawn elsewhere or not boxed at all.
                    if (node.getKind() != HtmlTags.LI &&
                            node.getKind() != HtmlTags.DT &&
                            node.getKind() != HtmlTags.DD &&
                            getContainer().node.getKind() != HtmlTags.OL &&
                            getContainer().node.getKind() != HtmlTags.UL &&
                            node.getKind() != HtmlTags.CENTER &&
                            (!getContainer().isReplacedElement() || !node.getParent().containsChild(node))
                            ) {
                        TextAlign cellAlign = null;
                        // With no margin or padding on any side a simple box is enough. Its
                        // computed widths are halved with integer division, so a min width of 51
                        // gives 25.
                        if (getMarginLeft(blockWidth) <= 0 && getMarginTop(blockWidth) <= 0 &&
                                getMarginRight(blockWidth) <= 0 && getMarginBottom(blockWidth) <= 0 &&
                                getPaddingLeft(blockWidth) <= 0 && getPaddingTop(blockWidth) <= 0 &&
                                getPaddingRight(blockWidth) <= 0 && getPaddingBottom(blockWidth) <= 0) {
                            int pcm = computeMinWidth(blockWidth) / 2;
                            int pcM = computeMaxWidth(blockWidth) / 2;
                            // cellAlign is still null here, so the alignment passed to the context
                            // is null.
                            rc.setAlignment(cellAlign);
                            rc.drawBox(doNotAllowLineBreaks,
                                    getMinContentWidth(blockWidth),
                                    pcm,
                                    getMaxContentWidth(blockWidth),
                                    pcM,
                                    node.getTag(), node.getStyle().getColorOrDefault("background-color", null), null,
                                    0, // rowSpan
                                    0, // colSpan
                                    getBorderSpacing(),
                                    direction, isFloating());
                            hasBox = true;
                        } else {
                            // list item ancestors shift the box horizontally
                            int pixLeftShift = 0;
                            // Inside a list item, the horizontal offset adds, for each LayoutBox
                            // ancestor starting at the container, its left padding plus min
                            // content width. For right-to-left nodes it adds the right padding
                            // plus max content width instead.
                            if (getContainer().getNode().getKind() == HtmlTags.LI) {
                                boolean rtlAligned = node.isRtl();
                                for (LayoutBox top = getContainer(); top instanceof LayoutBox; top = top.getContainer()) {
                                    if (rtlAligned) {
                                        pixLeftShift += top.getPaddingRight(blockWidth) + top.getMaxContentWidth(blockWidth);
                                    } else
                                        pixLeftShift += top.getPaddingLeft(blockWidth) + top.getMinContentWidth(blockWidth);
                                }
                            }
                            rc.drawBorderBox(node.getStyle().getColorOrDefault("background-color", null), true,
                                    getRemainingWidth(), 0, getMinContentWidth(blockWidth) + pixLeftShift, getPositionY(),
                                    getMaxContentWidth(blockWidth), computeMaxWidth(blockWidth),
                                    null,
                                    getBorderSpacing(), direction);
                            // Without a positive CSS height the cell height is Short.MAX_VALUE;
                            // otherwise it takes the available height.
                            boolean hasHeight = node.getStyle().getInteger("height", -1) > 0;
                            // Fallback border colour, used for any side whose own colour and
                            // "bordercolor" are unset.
                            RgbaColor cGray = new RgbaColor(0xECE9D8);
                            RgbaColor borderColor = node.getStyle().getColorOrDefault("bordercolor", cGray);
                            RtfCell[] cellArr = new RtfCell[1];
                            // page-break-inside: avoid is passed as both keep-together flags of
                            // drawFragments.
                            boolean keepTogether = "avoid".equalsIgnoreCase(node.getStyle().getResolvedString("page-break-inside", "auto"));
                            // The cell width is what remains after subtracting both content widths
                            // measured against availableWidth, truncated to int.
                            int widthIncludingSpacingOfBoxSpacing = (int) (getRemainingWidth() - getMaxContentWidth(availableWidth) - getMinContentWidth(availableWidth));
                            cellArr[0] = new RtfCell();
                            cellArr[0].cellAlign = cellAlign;
                            cellArr[0].width = widthIncludingSpacingOfBoxSpacing;
                            if (!hasHeight && !(node.getStyle().getInteger("height", -1) > 0)) {
                                cellArr[0].height = Short.MAX_VALUE;
                            } else
                                cellArr[0].height = getAvailableHeight();
                            cellArr[0].padding.left = getPaddingLeft(blockWidth);
                            cellArr[0].padding.right = getPaddingRight(blockWidth);
                            cellArr[0].padding.top = getPaddingTop(blockWidth);
                            cellArr[0].padding.bottom = getPaddingBottom(blockWidth);
                            cellArr[0].margin.left = getMarginLeft(blockWidth);
                            cellArr[0].margin.right = getMarginRight(blockWidth);
                            cellArr[0].margin.top = getMarginTop(blockWidth);
                            cellArr[0].margin.bottom = getMarginBottom(blockWidth);
                            cellArr[0].borderColors = new RtfCell.BorderColors();
                            // Each side starts from the shared border colour and is only assigned
                            // when the lookup yields a non-null colour.
                            RgbaColor cTT = node.getStyle().getColorOrDefault("border-top-color", borderColor);
                            if (cTT != null)
                                cellArr[0].borderColors.top = cTT;
                            cTT = node.getStyle().getColorOrDefault("border-left-color", borderColor);
                            if (cTT != null)
                                cellArr[0].borderColors.left = cTT;
                            cTT = node.getStyle().getColorOrDefault("border-bottom-color", borderColor);
                            if (cTT != null)
                                cellArr[0].borderColors.bottom = cTT;
                            cTT = node.getStyle().getColorOrDefault("border-right-color", borderColor);
                            if (cTT != null)
                                cellArr[0].borderColors.right = cTT;
                            // Right-to-left nodes are forced to right alignment; otherwise the
                            // node's own text-align is used, which may be null.
                            cellArr[0].textAlign = node.isRtl() ? TextAlign.Right : node.getTextAlignOr((TextAlign) null);
                            cellArr[0].verticalAlign = node.getStyle().getResolvedString("vertical-align", "top");
                            cellArr[0].background = node.getStyle().getColorOrDefault("background-color", null);
                            rc.setBorderBox(cellArr[0].background);
                            rc.drawFragments(cellArr, node.getStyle().getColorOrDefault("background-color", null),
                                    keepTogether, keepTogether, false, null, 0f, 0f,
                                    getBorderSpacing(),
                                    direction);
                            // This cell is closed in the closing stage through needToCloseCell,
                            // which calls endBox and endCell after the children are rendered.
                            rc.openElement(Pagination.CellKind.TD, false, node.getTag(), null, 0, 0, getBorderSpacing(), direction);
                            rc.pushNode(node.getNodeId());
                            needToCloseCell = true;
                        }
                    }
                } else {
                    // a list directly following another list inside a list context
                    boolean nestedInList = false;
                    // Walks back over preceding siblings, skipping text nodes. The list counts as
                    // nested only when the nearest non-text sibling is itself OL, UL, DIR or MENU.
                    if (node.getParent().getKind() == HtmlTags.LI ||
                            node.getParent().getKind() == HtmlTags.UL ||
                            node.getParent().getKind() == HtmlTags.OL ||
                            node.getParent().getKind() == HtmlTags.DT ||
                            node.getParent().getKind() == HtmlTags.DD) {
                        int i = node.getParent().indexOf(node) - 1;
                        while (i >= 0) {
                            Element sibling = node.getParent().getChild(i);
                            if (sibling instanceof TextElement) {
                                i--;
                                continue;
                            }
                            if (sibling.getKind() != HtmlTags.OL &&
                                    sibling.getKind() != HtmlTags.UL &&
                                    sibling.getKind() != HtmlTags.DIR &&
                                    sibling.getKind() != HtmlTags.MENU) {
                                break;
                            }
                            nestedInList = true;
                            break;
                        }
                    }
                    // Break permission is only set for lists that are not nested and not directly
                    // inside OL or UL. Among the remaining cases, only a parent of LI, DIR or MENU
                    // allows breaks.
                    if (!nestedInList && node.getParent().getKind() != HtmlTags.OL
                            && node.getParent().getKind() != HtmlTags.UL) {
                        boolean breakAllowed = false;
                        if (node.getParent().getKind() == HtmlTags.LI ||
                                node.getParent().getKind() == HtmlTags.OL ||
                                node.getParent().getKind() == HtmlTags.UL ||
                                node.getParent().getKind() == HtmlTags.DIR ||
                                node.getParent().getKind() == HtmlTags.MENU) {
                            breakAllowed = true;
                        }
                        if (!nestedInList) {
                            rc.setBreakAllowed(breakAllowed);
                        }
                    }
                }
            }
        }

        // Default alignment follows the node or document direction, and the node's text-align
        // overrides it.
        TextAlign defaultAlignment = node.isRtl() || isRtl() ? TextAlign.Right : TextAlign.Left;
        TextAlign mt = node.getTextAlignOr(defaultAlignment);
        rc.setAlignment(mt);
        rc.setVerticalAlign(node.getStyle().getResolvedString("vertical-align", null));
        // Ordered list styles map to marker codes: letters to 1 and 2, roman numerals to 3 and 4,
        // none to 0. Anything else, including the "default" placeholder, stays -1.
        if (node.getKind() == HtmlTags.OL) {
            String listStyleType = node.getStyle().getResolvedString("list-style-type", null);
            if (listStyleType == null)
                listStyleType = "default";
            int listType = -1;
            if (listStyleType.equals("a") || listStyleType.equals("lower-alpha"))
                listType = 1;
            else if (listStyleType.equals("A") || listStyleType.equals("upper-alpha"))
                listType = 2;
            else if (listStyleType.equals("i") || listStyleType.equals("lower-roman"))
                listType = 3;
            else if (listStyleType.equals("I") || listStyleType.equals("upper-roman"))
                listType = 4;
            else if (listStyleType.equalsIgnoreCase("none"))
                listType = 0;
            // This renderer's hashCode is sent as the list identity; list items pass their
            // container's hashCode to drawListItem.
            rc.drawListMarker(true, listType, hashCode(), null, 0, 0, getBorderSpacing(), direction);
        } else if (node.getKind() == HtmlTags.UL) {
            String listStyleType = node.getStyle().getResolvedString("list-style-type", null);
            // A missing style becomes "default" only when there is a container, but both cases end
            // with listType -1.
            if (listStyleType == null && getContainer() != null)
                listStyleType = "default";
            int listType = -1;
            if (listStyleType != null) {
                if (listStyleType.equalsIgnoreCase("disc"))
                    listType = 5;
                else if (listStyleType.equalsIgnoreCase("circle"))
                    listType = 6;
                else if (listStyleType.equalsIgnoreCase("square"))
                    listType = 7;
                else if (listStyleType.equalsIgnoreCase("dash"))
                    listType = 8;
                else if (listStyleType.equalsIgnoreCase("none"))
                    listType = 0;
            }

            rc.drawListMarker(false, listType, hashCode(), null, 0, 0, getBorderSpacing(), direction);
        }

        // Items of an ordered list get a text marker built from getOrdinal(); all other LI, DT and
        // DD items go to the unnumbered branch.
        if (getContainer() != null && getContainer().node.getKind() == HtmlTags.OL) {
            if (node.getKind() == HtmlTags.LI) {
                int level = 0;
                int ord = getOrdinal();
                {
                    // level starts at 0, so this block runs exactly once per call.
                    if (level++ == 0) {
                        char delim = '.';
                        int firstLevel = -1;
                        String style = node.getStyle().getResolvedString("list-style-type", null);
                        // The item's own list-style-type wins, then the parent's. The fallback "1"
                        // matches no branch and so gives decimal numbering.
                        if (style == null)
                            style = node.getParent().getStyle().getResolvedString("list-style-type", "1");
                        // firstLevel counts OL and UL ancestors in the unbroken LI, OL and UL
                        // chain above the item, starting from -1. An item directly in a top-level
                        // OL gets 0, and one in an OL nested inside another item gets 1.
                        for (Element top = node.getParent(); top != null; top = top.getParent()) {
                            HtmlElement kind = top.getKind();
                            if (kind != HtmlTags.LI && kind != HtmlTags.OL && kind != HtmlTags.UL)
                                break;
                            if (kind == HtmlTags.UL || kind == HtmlTags.OL)
                                firstLevel++;
                        }
                        // Decimal by default: ordinal 2 gives "3.". The alphabetic forms add the
                        // ordinal to the letter, so ordinal 2 gives "c." or "C.".
                        String strOrd = "" + (ord + 1) + delim;
                        if (style.equals("a") || style.equals("lower-alpha"))
                            strOrd = "" + (char) ('a' + ord) + delim;
                        else if (style.equals("A") || style.equals("upper-alpha"))
                            strOrd = "" + (char) ('A' + ord) + delim;
                        else if (style.equals("i") || style.equals("lower-roman")) {
                            // Roman forms are built from the one-based number and lowercased for
                            // lower-roman.
                            Numerals.Roman num = new Numerals.Roman(ord + 1);
                            strOrd = num.toString().toLowerCase() + delim;
                        } else if (style.equals("I") || style.equals("upper-roman")) {
                            Numerals.Roman num = new Numerals.Roman(ord + 1);
                            strOrd = num.toString() + delim;
                        } else if (style.equalsIgnoreCase("none"))
                            strOrd = "";

                        rc.drawListItem(firstLevel, true, strOrd, getContainer().hashCode(), null, 0,
                                0, getBorderSpacing(), direction);
                        hasListOrRow = true;
                    }
                }
            }
        } else if (node.getKind() == HtmlTags.LI ||
                node.getKind() == HtmlTags.DT ||
                node.getKind() == HtmlTags.DD) {
            // Unnumbered items pass no marker text. Their nesting level counts UL, OL, DIR and
            // MENU ancestors in a chain of list elements, starting from -1.
            int level = 0;
            if (level++ == 0) {
                int firstLevel = -1;
                for (Element top = node.getParent(); top != null; top = top.getParent()) {
                    HtmlElement kind = top.getKind();
                    if (kind != HtmlTags.LI && kind != HtmlTags.OL && kind != HtmlTags.UL && kind != HtmlTags.DIR && kind != HtmlTags.MENU)
                        break;
                    if (kind == HtmlTags.UL || kind == HtmlTags.OL || kind == HtmlTags.DIR || kind == HtmlTags.MENU || kind == HtmlTags.DD)
                        firstLevel++;
                }
                // The item is tied to its container's identity, so getContainer() must not be null
                // on this path.
                rc.drawListItem(firstLevel, false, null, getContainer().hashCode(), null, 0.0F,
                        0.0F, getBorderSpacing(), direction);
                hasListOrRow = true;
            }
        }

        if (children != null) {
            // If a list item's first child is a BlockBox or any box with margin or padding, the
            // marker line is closed before it. hasListOrRow is cleared so the line is not closed a
            // second time after the children.
            if (node.getKind() == HtmlTags.LI ||
                    node.getKind() == HtmlTags.DT ||
                    node.getKind() == HtmlTags.DD) {
                Iterator iter = children.iterator();
                if (iter.hasNext()) {
                    ElementRenderer r = (ElementRenderer) iter.next();
                    if (r instanceof LayoutBox) {
                        LayoutBox b = (LayoutBox) r;
                        boolean simulate = r instanceof BlockBox ||
                                b.getMarginLeft(blockWidth) > 0 ||
                                b.getMarginTop(blockWidth) > 0 ||
                                b.getMarginRight(blockWidth) > 0 ||
                                b.getMarginBottom(blockWidth) > 0 ||
                                b.getPaddingLeft(blockWidth) > 0 ||
                                b.getPaddingTop(blockWidth) > 0 ||
                                b.getPaddingRight(blockWidth) > 0 ||
                                b.getPaddingBottom(blockWidth) > 0;
                        if (simulate) {
                            rc.closeLine(mt, false);
                            hasListOrRow = false;
                        }
                    }
                }
            }
            // A destination name is preferred over an anchor name. Either one, and the id, is only
            // added and registered when the context already reports that anchor.
            CssValue pageDest = node.getStyle().getCssValue("melvatro-destination-name");
            if (pageDest == null)
                pageDest = node.getStyle().getCssValue("melvatro-anchor-name");

            if (pageDest != null && rc.hasAnchor(pageDest.toString())) {
                rc.addAnchor(pageDest.toString());
                rc.registerAnchor(pageDest.toString());
            }
            CssValue id = node.getStyle().getCssValue("id");
            if (id != null && rc.hasAnchor(id.toString())) {
                rc.addAnchor(id.toString());
                rc.registerAnchor(id.toString());
            }

            // Children are rendered only if at least one has non-zero content length or an
            // overflow renderer sits somewhere below. The scan stops at the first child with
            // content.
            boolean anyChildContentDetected = false;
            Iterator cIter = children.iterator();
            while (cIter.hasNext()) {
                rc.advance();
                ElementRenderer er = (ElementRenderer) cIter.next();
                if (er.node.getContentLength() != 0) {
                    anyChildContentDetected = true;
                    break;
                }
            }

            if (anyChildContentDetected || hasOverflowChild()) {
                children.iterator();
                ElementRenderer prev = null;
                for (int i = 0; i < children.size(); i++) {
                    rc.advance();
                    ElementRenderer r = children.get(i);
                    // Empty inline boxes are not rendered but still become prev, which affects the
                    // break rules for the next child.
                    if (r instanceof InlineBox && ((InlineBox) r).isEmptyInline()) {
                        prev = r;
                        continue;
                    }
                    ElementRenderer nextR = nextChildFrom(i);
                    // A FlushRenderer followed by a BaseRenderer is not rendered; it only forbids
                    // a break before that next renderer.
                    if (r instanceof FlushRenderer && nextR instanceof BaseRenderer) {
                        rc.setBreakAllowed(false);
                        continue;
                    }
                    // A non-floating LayoutBox (other than HR) right after a floating or inline
                    // renderer that is not a FlushRenderer must stay on the same break unit.
                    if (prev != null && (prev.isFloating() || prev instanceof InlineBox) && !(prev instanceof FlushRenderer) && r instanceof LayoutBox && r.node.getKind() != HtmlTags.HR) {
                        if ((!r.isFloating())) {
                            rc.setBreakAllowed(false);
                        }
                    }

                    // An empty nested box is rendered only when the previous renderer had content,
                    // and prev is then cleared. In a run of empty boxes after content, only the
                    // first is rendered.
                    if (r instanceof BoxRenderer &&
                            r.node.getKind() != HtmlTags.LI &&
                            !((BoxRenderer) r).hasOverflowChild() &&
                            r.node.getContentLength() == 0) {
                        if (prev != null && prev.node.getContentLength() > 0) {
                            prev = null;
                            r.render();
                        }
                        continue;
                    }

                    if (r instanceof OverflowRenderer && rc.isOverflowing(getNode().getOverflow())) {
                        // overflowing content is only rendered when something follows it
                        if (nextR == null) {
                            // When nothing follows inside this box, the search continues in the
                            // containing BoxRenderer after this one. The overflow renderer is
                            // skipped if no later content exists anywhere.
                            LayoutBox container = getContainer();
                            if (container != null && container instanceof BoxRenderer)
                                nextR = ((BoxRenderer) container).findNextContent(this);
                        }
                        if (nextR != null)
                            r.render();
                    } else
                        r.render();
                    prev = r;
                }
            }
        }

        // Closes what the earlier stages opened, in reverse order: the list line, then the cell,
        // then floats or the line for a simple box.
        if (node.getKind() != HtmlTags.BODY && !isBlockVisible()) {
            if (hasListOrRow) {
                // the last non-text child decides whether line breaks are suppressed
                boolean doNotAllowLineBreaks = false;
                // Only the last non-text child matters. If it is a list, the closing line forbids
                // line breaks.
                for (int i = node.getChildCount() - 1; i >= 0; i--) {
                    rc.advance();
                    Element child = node.getChild(i);
                    if (child instanceof TextElement)
                        continue;
                    if (child.getKind() == HtmlTags.OL ||
                            child.getKind() == HtmlTags.UL ||
                            child.getKind() == HtmlTags.DIR ||
                            child.getKind() == HtmlTags.MENU) {
                        doNotAllowLineBreaks = true;
                    }
                    break;
                }
                rc.closeLine(mt, doNotAllowLineBreaks);
            }

            if (needToCloseCell) {
                rc.setKeepTogether(false);
                rc.endBox();
                rc.endCell();
            }

            if (hasBox) {
                // && binds tighter than ||, so floats are flushed for any floating box, or for a
                // replaced box that is the last child inside a TableCell.
                if (isFloating() || getContainer() instanceof TableCell && node.getParent().isLastChild(node) && isReplacedElement()) {
                    rc.flushFloats();
                } else
                    rc.flushLine();
            }

            if (isReplacedElement()) {
                rc.setKeepTogether(false);
            }
        }

        if (!isBlockVisible()) {
            // Mirrors the page-break-before handling: always, left and right each start a new page
            // after the box.
            CssValue pageBreakAfter = node.getStyle().getCssValue("page-break-after");
            if (pageBreakAfter == CssKeywords.ALWAYS || pageBreakAfter == CssKeywords.LEFT || pageBreakAfter == CssKeywords.RIGHT) {
                rc.newPage();
            }
        }

        return RenderResult.DONE;
    }

    /**
     * Searches all descendants, but only descends through nested BoxRenderers; an OverflowRenderer
     * at any such depth counts.
     */
    private boolean hasOverflowChild() {
        if (children == null)
            return false;
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            ElementRenderer r = (ElementRenderer) iter.next();
            if (r instanceof OverflowRenderer)
                return true;
            if (r instanceof BoxRenderer && ((BoxRenderer) r).hasOverflowChild())
                return true;
        }
        return false;
    }

    /**
     * Returns the first child after index nFrom that is neither an empty inline nor an
     * OverflowRenderer. A nested BoxRenderer qualifies only if it recursively has such a child,
     * and the box itself is returned rather than that child. Passing -1 scans from the start.
     */
    private ElementRenderer nextChildFrom(int nFrom) {
        if (children == null)
            return null;
        int n = nFrom + 1;
        while (n < children.size()) {
            ElementRenderer r = children.get(n);
            if (r instanceof InlineBox && ((InlineBox) r).isEmptyInline()) {
                // empty inline boxes are skipped
            } else if (!(r instanceof OverflowRenderer)) {
                if (!(r instanceof BoxRenderer))
                    return r;
                BoxRenderer br = (BoxRenderer) r;
                ElementRenderer cmayBe = br.nextChildFrom(-1);
                if (cmayBe != null)
                    return r;
            }
            n++;
        }
        return null;
    }

    /**
     * Finds r among the children and looks after it for a non-empty InlineBox, a BlockBox, or a
     * nested box's first qualifying child. Other renderer types are passed over.
     */
    private ElementRenderer findNextContent(BoxRenderer r) {
        int idx = 0;
        while (idx < children.size() && children.get(idx) != r)
            idx++;
        if (idx < children.size()) {
            idx++;
            while (idx < children.size()) {
                ElementRenderer er = children.get(idx++);
                if (er instanceof InlineBox && !((InlineBox) er).isEmptyInline())
                    return er;
                if (er instanceof BlockBox)
                    return er;
                if (er instanceof BoxRenderer) {
                    ElementRenderer chld = ((BoxRenderer) er).nextChildFrom(-1);
                    if (chld != null)
                        return chld;
                }
            }

            // With nothing found here, the search climbs to the containing BoxRenderer. If r is
            // not among the children, null is returned without climbing.
            LayoutBox parent = getContainer();
            if (parent != null && parent instanceof BoxRenderer)
                return ((BoxRenderer) parent).findNextContent(this);
        }

        return null;
    }

    @Override
    public boolean isRtl() {
        // Direction comes from the document as a whole; render() also checks the node's own
        // direction flag.
        return node.getDocument().isRtlDocument();
    }
}
