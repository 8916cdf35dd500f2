/*
 * Renders a layout box for lists, list items and other block elements onto a PageRenderer canvas.
 * renderBlock makes one pass: it exits early for hidden items or childless items with no list
 * style, draws a header rectangle, then opens with a marker cell, a list container or an RtfState
 * block, draws list and item markers, registers anchor names, renders the children and ends with
 * closing calls that match the opening. An item's number comes from getExtraHeight, which walks
 * back through earlier LI siblings and caches the result in listIndex. hasPageBreak, findNextBox
 * and findFollowingBox search the child boxes so that a page break is drawn only when content
 * follows it.
 */
package com.melvatro.html.doc.render;

import static com.melvatro.css.CssKeywords.ALWAYS;
import static com.melvatro.css.CssKeywords.LEFT;
import static com.melvatro.css.CssKeywords.NONE;
import static com.melvatro.css.CssKeywords.RIGHT;
import static com.melvatro.html.parser.Tags.BODY;
import static com.melvatro.html.parser.Tags.BR;
import static com.melvatro.html.parser.Tags.CENTER;
import static com.melvatro.html.parser.Tags.DD;
import static com.melvatro.html.parser.Tags.DIV;
import static com.melvatro.html.parser.Tags.DL;
import static com.melvatro.html.parser.Tags.DT;
import static com.melvatro.html.parser.Tags.H1;
import static com.melvatro.html.parser.Tags.H2;
import static com.melvatro.html.parser.Tags.H3;
import static com.melvatro.html.parser.Tags.H4;
import static com.melvatro.html.parser.Tags.H5;
import static com.melvatro.html.parser.Tags.H6;
import static com.melvatro.html.parser.Tags.HEAD;
import static com.melvatro.html.parser.Tags.HTML;
import static com.melvatro.html.parser.Tags.IMG;
import static com.melvatro.html.parser.Tags.LI;
import static com.melvatro.html.parser.Tags.MENU;
import static com.melvatro.html.parser.Tags.OL;
import static com.melvatro.html.parser.Tags.SCRIPT;
import static com.melvatro.html.parser.Tags.UL;

import java.io.IOException;
import java.util.Iterator;

import com.melvatro.css.CssValue;
import com.melvatro.html.doc.HtmlColor;
import com.melvatro.html.doc.Positioning.TextAlign;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.CellBlock;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.Rectangle;
import com.melvatro.html.parser.Tag;
import com.melvatro.rtf.RtfState;

/**
 * Box for OL, UL, LI, DT, DD and other block elements. Which opening and closing canvas calls it
 * makes depends on the marker flag, the element's tag and the parent's tag.
 */
public class ListItemRenderer2 extends LayoutBox2 {

    /**
     * Cached result of getExtraHeight. Any negative value means not yet computed, so the next call
     * recomputes it.
     */
    private int listIndex = -1;

    public ListItemRenderer2(HtmlElement el) {
        super(el);
    }

    /**
     * Returns the zero-based index of this list item within its parent list,
     * honouring the "value" attribute of the item and the "start" attribute of the list.
     */
    @Override
    protected int getExtraHeight() throws IOException {
        // Once set to zero or more, the index is reused on every later call. Earlier siblings
        // therefore do their walk only once, even though each later item asks them recursively.
        if (listIndex < 0){
            if (element.getTag() == LI){
                // An explicit value attribute wins over position. For example, value=3 gives index
                // 2, which is shown as "3.". A value of 0 gives -1, which is never cached and is
                // recomputed on each call.
                int value = getStyle().getInt("value", -1);
                if (value < 0){
                    // Scans the parent's children up to this box. It records the first LI child
                    // and the last LI before this one.
                    int i, n = parent.getChildCount();
                    LayoutBox firstChild = null;
                    LayoutBox2 foundLi = null;
                    for (i = 0; i < n; i++) {
                        if (firstChild == null &&
                                parent.getChildAt(i).getElement().getTag() == LI){
                            firstChild = (LayoutBox)parent.getChildAt(i);
                        }
                        if (parent.getChildAt(i) == this){
                            break;
                        }
                        if (parent.getChildAt(i).getElement().getTag() == LI){
                            foundLi = (LayoutBox2)parent.getChildAt(i);
                        }
                    }
                    // The start attribute applies only to the first LI of the parent. For example,
                    // start=5 gives index 4, shown as "5.". The next LI then gets 4+1 = 5, shown
                    // as "6.".
                    if (firstChild == this) {
                        short start = (short)parent.getStyle().getInt("start", -1);
                        if (start > 0){
                            listIndex = (short)(start - 1);
                            return listIndex;
                        }
                    }
                    // With no earlier LI sibling and no usable start value, numbering begins at 0.
                    if (foundLi == null){
                        listIndex = 0;
                    } else {
                        // Numbering continues from the previous LI sibling's index, which may
                        // itself come from a value or start attribute. The cast to short wraps any
                        // result above 32767.
                        listIndex = (short)(foundLi.getExtraHeight() + 1);
                    }
                } else {
                    listIndex = (short)(value - 1);
                }
            } else {
                // Elements other than LI always count as index 0.
                listIndex = 0;
            }
        }
        return listIndex;
    }

    /**
     * Renders through the inherited block renderer and skips all of the list, marker and anchor
     * handling below.
     */
    public LineBreakResult renderDefault() throws IOException {
        return super.renderBlock();
    }

    @Override
    public LineBreakResult renderBlock() throws IOException {
        // The canvas must be a PageRenderer, or this cast throws ClassCastException. checkpoint is
        // called before any other drawing.
        PageRenderer canvas = (PageRenderer) getCanvas();
        canvas.checkpoint();
        // A hidden box draws nothing at all, not even its children, and reports a normal result.
        if ("hidden".equals(element.getStyle().getStringOr("visibility", "visible"))){
            return LineBreakResult.OK;
        }
        // An LI with no child boxes and list-style-type none has nothing to show, so it is
        // skipped.
        if (ChildrenList == null && element != null &&
                element.getTag() == LI &&
                element.getStyle().getCssValue("list-style-type") == NONE){
            return LineBreakResult.OK;
        }
        // Right-to-left direction is chosen when the element has no children or is anchored. The
        // same test picks Right alignment and the RTF flag below.
        String dir = null;
        if (isEmpty() || element.isAnchored()) {
            dir = "rtl";
        }
        CssValue destBreak;
        boolean _break = true;
        // A marker box sets the canvas text flags instead of honouring page-break-before. For
        // other boxes, always, left or right all start a new document section.
        if (getMarkerFlag()) {
            canvas.setTextFlags(isEmpty() || element.isAnchored(), true);
            _break = false;
        } else {
            destBreak = (CssValue)element.getStyle().getCssValue("page-break-before");
            if (destBreak == ALWAYS || destBreak == LEFT || destBreak == RIGHT) {
                canvas.startDocument();
                _break = false;
            }
        }
        TextAlign textAlign = element.resolvePosition((isEmpty() || element.isAnchored())?
            TextAlign.Right: TextAlign.Left);
        String verticalAlign = element.getStyle().getStringOr("vertical-align", null);

        Rectangle temp = null;
        // The header rectangle is built with 0 children, or with 2 or more when the second child
        // is a LayoutBox but not a horizontal rule. With exactly one child, temp stays null and
        // drawHeader receives null.
        if (getChildCount() != 1 &&
                (getChildCount() <= 1 || (getChildAt(1) instanceof LayoutBox)) &&
                (getChildCount() <= 1 || !(getChildAt(1) instanceof HorizontalRuleRenderer))
                ) {
            // Its bottom edge is 0 for the last child of the parent. Otherwise it is the larger of
            // line height and bottom padding, for example max(14, 6) = 14.
            temp =  new Rectangle(
                getPaddingLeft(),
                getPaddingTop(),
                getPaddingRight(),
                (getParent() != null && getParent().getChildAt(getParent().getChildCount()-1) == this) ?
                    0:
                    Math.max(getElement().getLineHeight(), getPaddingBottom())
                );
        }
        canvas.drawHeader(temp);

        boolean deeply = true;
        boolean rtfState = false;

        // Marker boxes open a TD cell and skip the list depth walk. List-type elements, children
        // of OL or UL, and BODY keep deeply true. All other elements get an RtfState block.
        if (isMarker()){
            canvas.drawBlock(CellBlock.Kind.TD,
                false,
                element.getLineHeight(), "", 0, 0, getTextAlignOf(), dir
                );
            canvas.setStyleContext(element.getStyleSheet());
            deeply = false;
        } else if (!getMarkerFlag() &&
            (element.getTag()==OL ||
            element.getTag()==UL ||
            element.getTag()==DL || element.getTag()==MENU ||
            element.getTag() == LI || element.getTag() == DT || element.getTag() == DD ||
            getParent().element.getTag()==OL || getParent().element.getTag()==UL
            ||
            element.getTag()==BODY)
            ){
            // Of the list-like tags, only BODY makes a canvas call here.
            if (element.getTag()==BODY){
                canvas.endDocumentBody();
            }
        } else {
            deeply = false;
            if (element.getTag()!=HEAD
                && element.getTag()!=SCRIPT
                ){
                // HEAD and SCRIPT get no RTF block. For other elements, rtfState later triggers
                // the matching endList call.
                int width = getMaxWidth()/2;
                int height = getMaxHeight()/2;
                rtfState = true;
                RtfState rf = new RtfState();

                rf.leadingBlock = canvas.isEmpty() && (element.getTag()==DIV || element.getTag()==CENTER);
                // The width minus the top and bottom margins is stored in both lineSpacing and
                // leftIndent.
                int indent = (int)(getWidth()-getMarginBottom() - getMarginTop());
                rf.endAnchor = textAlign;
                rf.lineSpacing = indent; rf.leftIndent = indent;
                // An explicit positive CSS height limits rightIndent to getMaxHeight2. Otherwise
                // it is left effectively unbounded at Short.MAX_VALUE.
                if (element.getStyle().getInt("height", -1) > 0)
                    rf.rightIndent = getMaxHeight2();
                else
                    rf.rightIndent = Short.MAX_VALUE;

                // The font, margins and spacing groups carry padding, border widths and margins
                // plus the halved maximum sizes, in the field names as they stand.
                rf.font.fontSize =  getPaddingLeft(); rf.font.fontName = getPaddingRight();
                rf.font.italic = getPaddingTop(); rf.font.hidden = getPaddingBottom();
                rf.margins.fontSize =  getBorderTop(); rf.margins.fontName =  getBorderLeft();
                rf.margins.italic = getBorderRight(); rf.margins.hidden = getBorderBottom();

                rf.spacing.fontSize = getMarginTop(); rf.spacing.fontName = getMarginBottom();
                rf.spacing.italic = width; rf.spacing.hidden = height;
                // true when this box is the last child of its parent
                rf.startAnchor = getParent() != null && getParent().getChildAt(getParent().getChildCount()-1) == this;

                rf.font.fontSize = getPaddingLeft();
                rf.padding = new RtfState.CellBorders();
                // A border color replaces the RtfState default only when the style defines one.
                HtmlColor cl = (HtmlColor)element.getStyle().getColor2("border-top-color", null);
                if (cl != null) rf.padding.top = cl;
                cl =  (HtmlColor)element.getStyle().getColor2("border-left-color", null);
                if (cl != null) rf.padding.left = cl;
                cl =  (HtmlColor)element.getStyle().getColor2("border-bottom-color", null);
                if (cl != null) rf.padding.bottom = cl;
                cl =  (HtmlColor)element.getStyle().getColor2("border-right-color", null);
                if (cl != null) rf.padding.right = cl;
                // Each border style defaults to solid, and solid is renamed single. Other style
                // names pass through unchanged.
                String s = (String)element.getStyle().getStringOr("border-top-style", "solid");
                if ("solid".equals(s)){ s = "single";}
                if (s != null) rf.borderStyle.fontSize = s;
                s = (String)element.getStyle().getStringOr("border-left-style", "solid");
                if ("solid".equals(s)){ s = "single";}
                if (s != null) rf.borderStyle.italic = s;
                s = (String)element.getStyle().getStringOr("border-bottom-style", "solid");
                if ("solid".equals(s)){ s = "single";}
                if (s != null) rf.borderStyle.hidden = s;
                s = (String)element.getStyle().getStringOr("border-right-style", "solid");
                if ("solid".equals(s)){ s = "single";}
                if (s != null) rf.borderStyle.fontName = s;
                cl = (HtmlColor)element.getStyle().getColor2("background-color", null);
                rf.node = cl;
                rf.textAlign = textAlign;
                rf.verticalAlign = verticalAlign;
                HtmlElement el = getElement();
                // Heading tags H1 to H6 map to levels 0 to 5. Every other tag gets -1.
                int H = -1;
                if (el.getTag() == H1) H = 0;
                else if (el.getTag() == H2) H = 1;
                else if (el.getTag() == H3) H = 2;
                else if (el.getTag() == H4) H = 3;
                else if (el.getTag() == H5) H = 4;
                else if (el.getTag() == H6) H = 5;
                rf.headingLevel = H;
                rf.hidden = isInlineEmpty();
                rf.writingMode = element.getStyle().getVerticalWritingMode();

                // In marker mode the background color is also sent to the canvas as the current
                // node before the text is drawn.
                if (getMarkerFlag())
                    canvas.setNode(rf.node);
                canvas.drawRtfText(rf, element.getStyleSheet(),
                    isEmpty() || element.isAnchored()
                );
            }
        }
        // nesting depth of enclosing OL/UL lists
        int depth = -1;
        // Walks up through consecutive LI, OL and UL ancestors, starting at the element itself.
        // For example, an LI in a UL inside an LI of an OL counts the UL and the OL, giving depth
        // 1. When deeply is false, depth stays -1.
        if (deeply) {
            HtmlElement _el = element;
            while (_el != null){
                Tag tag = _el.getTag();
                if (tag == LI || tag == OL ||
                    tag == UL){
                    if (tag == UL || tag == OL){
                        depth++;
                    }
                    _el = _el.getParent();
                } else {
                    break;
                }
            }
        }
        boolean _list = false;
        // An OL maps lower-alpha, upper-alpha, lower-roman and upper-roman, or the letters a, A, i
        // and I, to codes 1 to 4, with case mattering. none maps to 0. Any other or missing style
        // stays -1.
        if (element.getTag() == OL) {
            String style = element.getStyle().getStringOr("list-style-type", null);
            if (style == null) style = "default";
            int start  = element.getStyle().getInt("start", -1);
            int listStyle = -1;
            if (style.equals("a") || style.equals("lower-alpha")) listStyle = 1;
            else if (style.equals("A") || style.equals("upper-alpha")) listStyle = 2;
            else if (style.equals("i") || style.equals("lower-roman")) listStyle = 3;
            else if (style.equals("I") || style.equals("upper-roman")) listStyle = 4;
            else if (style.equalsIgnoreCase("none")) listStyle = 0;

            canvas.drawListItem(true, listStyle, hashCode(), start, null,
                depth, element.getFont(),
                getPaddingLeft(),
                getTextAlignOf(), dir
            );
            _list = true;
        } else if (element.getTag() == UL){
            String style = element.getStyle().getStringOr("list-style-type", null);
            if (style == null && getParent() != null) style = "default";
            int start  = element.getStyle().getInt("start", -1);
            int listStyle = -1;
            if (style != null) {
                if (style.equalsIgnoreCase("disc")) listStyle = 5;
                else if (style.equalsIgnoreCase("circle")) listStyle = 6;
                else if (style.equalsIgnoreCase("square")) listStyle = 7;
                else if (style.equalsIgnoreCase("dash")) listStyle = 8;
                else if (style.equalsIgnoreCase("none")) listStyle = 0;
            }
            canvas.drawListItem(false, listStyle, hashCode(), start, null,
                depth, 0,
                getPaddingLeft(),
                getTextAlignOf(), dir
            );
            _list = true;
        }
        boolean markRendered = false;
        { int item = 0;
        String type = (String)element.getStyle().getStringOr("list-style-type", null);

        // An LI in an OL gets a numbered marker built from its list index. Its own list-style-type
        // is used first, then the parent's, which defaults to decimal "1".
        if (getParent() != null && getParent().element.getTag() == OL){
            if (element.getTag() == LI){
              int overflows = getExtraHeight();
              if ((item++) == 0){
                if (type == null) {
                    type = (String)element.getParent().getStyle().getStringOr("list-style-type", "1");
                }
                // Decimal text is the index plus one. For example, index 2 gives "3.", lower-alpha
                // gives 'a'+2, which is "c.", and roman types format 3 as a RomanNumeral. Unknown
                // types stay decimal.
                String str = overflows + 1 + ".";
                if (type.equals("a") || type.equals("lower-alpha")) str = (char)('a' + overflows) + ".";
                else if (type.equals("A") || type.equals("upper-alpha")) str = (char)('A' + overflows) + ".";
                else if (type.equals("i") || type.equals("lower-roman")){
                    ListNumbering.RomanNumeral rn = new ListNumbering.RomanNumeral(overflows + 1);
                    str = rn.toString().toLowerCase() + ".";
                } else if (type.equals("I") || type.equals("upper-roman")){
                    ListNumbering.RomanNumeral rn = new ListNumbering.RomanNumeral(overflows + 1);
                    str = rn.toString() + ".";
                } else if (type.equalsIgnoreCase("none")) str = "none";
                // The last argument is true only for a first child, without overflow, whose parent
                // is not the root.
                canvas.drawListItem(depth, true, str, getParent().hashCode(), null,
                    depth, element.getFont(),
                    textAlign,
                    getTextAlignOf(), dir,
                    isFirstChild() && !hasOverflow() && !getParent().isRoot()
                );
                markRendered = true;
            }
              }
        } else if (element.getTag() == LI || element.getTag() == DT || element.getTag() == DD){
            if ((item++) == 0){
                canvas.drawListItem(depth, false, type, getParent().hashCode(), null,
                    depth, element.getFont(),
                    textAlign,
                    getTextAlignOf(), dir,
                    isFirstChild() && !hasOverflow() && !getParent().isRoot()
                );
                markRendered = true;
            }
        }
        }
        // Only the first child box is examined, because of the unconditional break.
        if (ChildrenList != null) {
        if ((element.getTag() == LI || element.getTag() == DT || element.getTag() == DD)
        ){
            // a boxed first child starts a new block after the marker
            for (Iterator it = ChildrenList.iterator(); it.hasNext();) {
                Box b = (Box)it.next();
            if (b instanceof BaseBox) {
                BaseBox bb = (BaseBox)b;
                if (b instanceof TableBox ||  bb.getBorderTop() > 0 ||
                    bb.getBorderLeft() > 0 || bb.getBorderRight() > 0 || bb.getBorderBottom() > 0 ||
                    bb.getPaddingLeft() > 0 || bb.getPaddingTop() > 0 || bb.getPaddingRight() > 0 ||
                    bb.getPaddingBottom() > 0
                ) {
                    canvas.drawBlock(textAlign, false);
                    // Once a new block has opened after the marker, the closing drawBlock further
                    // down is skipped.
                    markRendered = false;
                }
            }
            break;
          }

        }
        {
        // melvatro-destination-name takes precedence over melvatro-anchor-name. An id is applied
        // afterwards, so when both are registered on the canvas, the id is the last one set.
        CssValue y = (CssValue)element.getStyle().getCssValue("melvatro-destination-name");
        if (y == null) {
            y = (CssValue)element.getStyle().getCssValue("melvatro-anchor-name");
        }
        if (y != null && canvas.hasId(y.toString())) {
            canvas.setTitle(y.toString());
            canvas.setLang(y.toString());
        }
        y = (CssValue)element.getStyle().getCssValue("id");
        if (y != null && canvas.hasId(y.toString())) {
            canvas.setTitle(y.toString());
            canvas.setLang(y.toString());
        } }
        boolean _put = false;
        // Children are rendered here only if at least one has a non-zero display type or is an
        // IMG, or if a page break sits somewhere among them. Otherwise none are rendered in this
        // method.
        for (Iterator it = ChildrenList.iterator(); it.hasNext();) {
            canvas.checkpoint();
            Box b = (Box)it.next();
            if (b.element.getDisplayType() != 0 || b.element.getTag() == IMG){
                _put = true;
                break;
            }
        }
        if (_put || hasPageBreak()) {
            ChildrenList.iterator();
            Box prev = null, b, next;
            for (int i=0; i< ChildrenList.size(); i++) {
                canvas.checkpoint();
                b = (Box)ChildrenList.get(i);
                next = findNextBox(i);
            // Sized boxes are rendered only while the canvas is still empty.
            if (!(b instanceof SizedBox) || canvas.isEmpty()){
            // A blank box followed by a list box clears the block flag and does not become prev.
            if (b instanceof BlankRenderer && next instanceof LayoutBox2) {
                canvas.setBlockFlag(false);
            } else {
            // Inline content or text followed by a non-BR box with content joins it without a
            // block break.
            if (prev != null && (prev.isInlineEmpty() || prev instanceof TextRenderer) && !(prev instanceof BlankRenderer) &&
                b instanceof BaseBox && b.element.getTag() != BR && !b.isInlineEmpty()){
                canvas.setBlockFlag(false);
            }
            // A nested non-LI list box with display type 0 and no page break is rendered only when
            // the previous box has a positive display type. prev is then reset.
            if (b instanceof ListItemRenderer2 && b.element.getTag() != LI && !((ListItemRenderer2)b).hasPageBreak() && b.element.getDisplayType() == 0) {
                if (prev != null && prev.element.getDisplayType()
                 > 0) {
                    prev=null;
                    b.renderBlock();
                }
            } else {
            if (b instanceof PageBreakRenderer && canvas.pageBreakAllowed(getElement().getElementFlagsSuper())) {
                // a page break is rendered only if some content follows it
                if (next == null) {
                    // With nothing left in this box, the search continues in the enclosing list
                    // box after this one.
                    LayoutBox p = getParent();
                    if (p != null) {
                    if (p instanceof ListItemRenderer2) {
                        next = ((ListItemRenderer2)p).findFollowingBox(this);
                    }
                    }
                }
              if (next != null) {
                b.renderBlock();
              }
            } else if (element != null
                    && element.getTag() != HEAD
                    && element.getTag() != SCRIPT) {
                // Children of HEAD and SCRIPT elements are never rendered.
                b.renderBlock();
            }
                prev = b;
            }
            }
            }
          }
        } }
        // Closing steps are skipped for HTML elements and marker boxes.
        if (element.getTag() != HTML && !getMarkerFlag()
        ) {
            if (markRendered) {
                boolean listFollow = false;
                HtmlElement el = null;
                // Finds the last non-text child element. If it is a list, drawBlock is told that a
                // list follows the item.
                for (int i = element.getChildCount() - 1; i >= 0; i--) {
                    canvas.checkpoint();
                    el = (HtmlElement)element.getChild(i);
                    if (el instanceof TextElement)
                        continue;
                    if (el.getTag() == OL
                        || el.getTag() == UL
                        || el.getTag()==DL || el.getTag()==MENU
                        ) {
                        listFollow = true;
                    }
                    break;
                }
                canvas.drawBlock(textAlign, listFollow);
            }
            if (rtfState) {
                canvas.endList();
            }
            // The list flag is set only if the parent's next layer is not this box, getChildBox
            // returns no box or a non-BR box, and the parent is not the root.
            if (_list && getParent() != null) {
                LayoutBox nxt = getParent().getNextLayer();
                LayoutBox nextSibling = getParent().getChildBox((BaseBox)this);
                canvas.setListFlag(nxt != this
                    && (nextSibling == null || nextSibling.getElement().getTag() != BR)
                    && !getParent().isRoot());
            }
            if (isMarker()) {
                canvas.setBold(false);
            }
        }
        // page-break-after is honoured only for non-marker boxes. Marker boxes end their list
        // instead.
        if (!getMarkerFlag()) {
            destBreak = (CssValue)element.getStyle().getCssValue("page-break-after");
            if (destBreak == ALWAYS || destBreak == LEFT || destBreak == RIGHT) {
                canvas.startDocument();
            }
        } else {
            canvas.endList();
        }
        return LineBreakResult.OK;
    }

    /**
     * Checks whether this box or any nested list item box contains a page break.
     */
    private boolean hasPageBreak() {
        // The search recurses only into nested ListItemRenderer2 children. Page breaks inside
        // other box types are not found.
        if (ChildrenList == null)
            return false;
        for (Iterator it2 = ChildrenList.iterator(); it2.hasNext();) {
            Box bb2 = (Box) it2.next();
            if (bb2 instanceof PageBreakRenderer) return true;
            if (bb2 instanceof ListItemRenderer2) {
             if (((ListItemRenderer2)bb2).hasPageBreak()) return true;
            }
        }
        return false;
    }

   /**
    * Searches the child boxes after the given index for one that renders content.
    * @param curIdx index of the current child box
    * @return subsequent Box
    */
    private Box findNextBox(int curIdx) {
        // Blank text and page breaks are skipped. A nested list box counts only if it has content
        // of its own, checked recursively with -1 so its scan starts at index 0.
        if (ChildrenList == null) return null;
        for (int i = curIdx + 1; i < ChildrenList.size(); i++) {
            Box bb2 = (Box) ChildrenList.get(i);
            if (bb2 instanceof TextRenderer && ((TextRenderer)bb2).isBlank()) continue;
            if (bb2 instanceof PageBreakRenderer) continue;
            if (!(bb2 instanceof ListItemRenderer2)) return bb2;
            Box bb3 = ((ListItemRenderer2) bb2).findNextBox(-1);
            // The nested list box itself is returned, not the content box found inside it.
            if (bb3 != null)
                return bb2;
        }
        return null;
    }

    /**
     * Finds the content box following the given child, continuing in the enclosing boxes.
     */
    private Box findFollowingBox(ListItemRenderer2 li) {
        int i;
        // If li is not among the children, i ends at the list size and the method returns null.
        for (i = 0; i < ChildrenList.size(); i++){
            if (ChildrenList.get(i) == li) break;
        }
        if (i < ChildrenList.size()){
            for (int j = i + 1; j < ChildrenList.size(); j++) {
                Box bb2 = (Box) ChildrenList.get(j);
                // && binds before ||, so this matches non-blank text or any TableBox. Other plain
                // box types are passed over.
                if (bb2 instanceof TextRenderer && !((TextRenderer)bb2).isBlank() ||
                    bb2 instanceof TableBox) return bb2;
                if (bb2 instanceof ListItemRenderer2) {
                    Box bb3 = ((ListItemRenderer2) bb2).findNextBox(-1);
                    // Unlike findNextBox, this returns the inner content box found inside the
                    // nested list.
                    if (bb3 != null)
                        return bb3;
                }
            }
            // When nothing follows in this box, the search moves outward to the enclosing list
            // box. It stops with null at the first parent that is not a ListItemRenderer2.
            LayoutBox lastBox = getParent();
            if (lastBox != null){
                if (lastBox instanceof ListItemRenderer2){
                    return ((ListItemRenderer2)lastBox).findFollowingBox(this);
                }
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        // True when the element has no children of any kind. renderBlock uses this to choose
        // right-to-left direction, right alignment and the RTF flag.
        return element.getChildren().isEmpty();
    }

}
