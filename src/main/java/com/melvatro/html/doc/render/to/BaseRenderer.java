/*
 * Base for renderers that turn a parsed document into a tree of render boxes and then measure
 * pages for pagination. layoutElement walks the element tree recursively, asks the factory for a
 * box per element, and attaches it, moving boxes out of table parts to the box that holds the
 * table. As it goes it records page-level boxes in fields: the root block, bookmarks, headers,
 * footers, backgrounds, watermarks, footnotes, endnotes and both separators. The measuring helpers
 * then read those fields with the page sizes, margins and pageBreaks list to find page breaks and
 * usable heights. Footnote placement keeps state between calls: collectFootnotes writes a float
 * order onto each footnote it pushes to a later page, and resetFootnotes clears those marks.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.NoteElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.TableRowBox;
import com.melvatro.html.doc.render.CaptionRender;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.BaseRenderBox;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.RowBlock;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.TableCellBox;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.util.ProgressTracker;
import com.melvatro.util.ColorUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class BaseRenderer {

    protected RenderBox2 rootLayout;

    /**
     * Set by layoutElement to the box built for the context's root element; that box must be a
     * RenderBox2 or the cast there throws.
     */
    protected RenderBox2 rootBlock;

    /** The box of the document's bookmarks structure; the PDF driver lays it out after pagination. */
    protected RenderBox bookmarksBox;

    protected int screenWidth, sectionIndex;

    protected String mediaType;

    /**
     * findPageBreak and computeBreakLimit stop at the first entry past the position they are
     * given, so they rely on ascending positions; collectFootnotes instead picks the idx-th entry
     * by count.
     */
    public ArrayList<LayoutState.Placement> pageBreaks;// page breaks

    protected String pageRange, documentTitle;

    protected String author;

    public int totalPages;

    protected int dpi;
    /**
     * Keyed by page-range strings that ColorUtil.isPageIncluded tests against a page number and
     * scope; a null map makes every page use the defaults in findPageSize and marginsAt.
     */
    protected HashMap<String, PageSize> pageSizes;
    protected HashMap<String, PageMargins> pageMargins;
    protected ArrayList<LinkAware> watermarks;
    protected ArrayList<LinkAware> pageBackgrounds;
    protected ArrayList<LinkAware> pageHeaders;
    protected ArrayList<LinkAware> pageFooters;
    /**
     * Besides being filled by layoutElement, each entry's float order is rewritten by
     * collectFootnotes and resetFootnotes.
     */
    protected ArrayList<LinkAware> footnotes;
    /**
     * Endnote boxes skip the attach step in layoutElement and join the box tree only when the BODY
     * box appends them after its subtree.
     */
    protected ArrayList<RenderBox> endnotes;
    protected LinkAware footnoteSeparator;
    protected LinkAware endnoteSeparator;
    protected Map<String, String> properties;

    protected Constants.LogLevel logLevel;

    protected Vector<StatusMessage> statusMessages;

    public ProgressTracker logger;

    public int counter;


    public RenderBox2 getRootElement() {
        return rootLayout;
    }

    public void setPageRange(String pageRange)
    {
        this.pageRange= pageRange;
    }
    public void setDocumentTitle(String documentTitle)
    {
        this.documentTitle= documentTitle;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setProperties(Map<String, String> p) {
        properties= p;
    }

    /**
     * <p>layoutElement.</p>
     *
     * @param el  a {@link com.melvatro.html.doc.elements.Element} object
     * @param lockedFloat a boolean
     * @param parent  a {@link com.melvatro.html.doc.render.RenderBox} object
     * @param lockedLayout a {@link com.melvatro.html.doc.render.RenderBox} object
     * @param f   a {@link com.melvatro.html.doc.render.to.BoxFactory} object
     * @param r  a {@link com.melvatro.html.doc.render.to.PageRenderer} object
     * @param context a {@link com.melvatro.html.doc.DocumentContext} object
     * @return a {@link com.melvatro.html.doc.render.RenderBox} object
     * @throws java.io.IOException if any.
     */
    protected RenderBox layoutElement(Element el, boolean lockedFloat, RenderBox parent, RenderBox lockedLayout,
                                ElementRenderer f, PageRenderer r, DocumentContext context) throws IOException
    {

        // A null box is returned to the caller unchanged; the child loop below answers it by
        // trying the same child once more under this element's parent.
        RenderBox box= f.createRenderer((DocElement) el, parent);

        if (box==null) { return null; }

        RenderBox old= null;// the original parent box when layout is redirected to an enclosing layout box
        // ENDNOTE and ENDNOTE_SEPARATOR boxes are never redirected and keep the parent the factory gave them.
        if (parent instanceof RenderBox2 && box.getElement().getTag()!=ElementKind.ENDNOTE && box.getElement().getTag()!=ElementKind.ENDNOTE_SEPARATOR) {

            // A non-null result is an existing box that stands in for this element, and no
            // redirection or second attach happens.
            RenderBox sibling= ((RenderBox2)parent).appendChild(box);


            if (sibling!=null) { box= sibling; }
            else {

                // Table parts are swapped for layout boxes: a cell becomes a BaseRenderBox, and
                // block, row and caption boxes become a TextRender with the same block flag.
                if (box instanceof TableCellBox) {
                    box= new BaseRenderBox((DocElement) el).withLayoutFlag(box.isReplaced());
                }
                else if (box instanceof TableRowBox || box instanceof RowBlock || box instanceof CaptionRender) {
                    box= new TextRender((DocElement) el, box.isReplaced());
                }

                // A table part cannot take the new box, so the target moves up to the box holding
                // the enclosing table (for a caption, the parent's parent). old keeps the table
                // part so this element's children are still laid out under it.
                if (parent instanceof TableCellBox) {
                    old = parent;
                    parent=((TableCellBox) parent).getTableOrNull().getParent();
                } else if (parent instanceof TableRowBox) {
                    old = parent;
                    parent= ((TableRowBox)parent).getRenderer().getParent();
                } else if (parent instanceof RowBlock) {
                    old = parent;
                    parent = ((RowBlock)parent).getTable().getParent();
                } else if (parent instanceof CaptionRender) {
                    old = parent;
                    parent = ((CaptionRender)parent).getParent().getParent();
                } else if (parent instanceof TableBox) {
                    old = parent;
                    parent = ((TableBox)parent).getParent();
                }


                // When resolveChildBox names an owner, that owner takes the box and old is
                // cleared, so children then go under the new box rather than the table part.
                RenderBox2 owner = ((RenderBox2)parent).resolveChildBox(box);
                if (owner != null) {
                    parent = owner;
                    old = null;
                }

                // The casts require the parent, after redirection, to be a RenderBox2.
                box.setParent((RenderBox2)parent);

                RenderBox2 layoutBoxParent = (RenderBox2)parent;
                // onChildAttached is called with the appended result only when the box was moved
                // away from a table part and no owner took it.
                RenderBox searchedChild = layoutBoxParent.appendChild(box);
                if (old != null) {
                    layoutBoxParent.onChildAttached(searchedChild);
                }
            }
        }

        if (el==context.getRootElement()) { this.rootBlock= (RenderBox2)box; }
        if (box.getElement().getTag()==ElementKind.BOOKMARKS) { this.bookmarksBox= box; }
        // Endnotes are block boxes of the flow, kept to be appended to the body below.
        if (box.getElement().getTag()== ElementKind.ENDNOTE) {
            if (endnotes==null) {
                endnotes = new ArrayList<>();
            }
            endnotes.add(box);
        }



        // Lists are created on first use, so null means no box with that tag has been seen.
        // FOOTNOTE_SEPARATOR and ENDNOTE_SEPARATOR keep only the last box.
        if (box instanceof LinkAware) {


            if (box.getElement().getTag()==ElementKind.WATERMARK) {
                if (watermarks==null) { watermarks= new ArrayList<>(); }
                watermarks.add((LinkAware)box);
            }

            if (box.getElement().getTag()==ElementKind.PAGE_BACKGROUND) {
                if (pageBackgrounds==null) { pageBackgrounds= new ArrayList<>(); }
                pageBackgrounds.add((LinkAware)box);
            }

            if (box.getElement().getTag()== ElementKind.PAGE_HEADER) {
                if (pageHeaders==null) { pageHeaders= new ArrayList<>(); }
                pageHeaders.add((LinkAware)box);
            }

            if (box.getElement().getTag()== ElementKind.PAGE_FOOTER) {
                if (pageFooters==null) { pageFooters= new ArrayList<>(); }
                pageFooters.add((LinkAware)box);
            }

            if (box.getElement().getTag()== ElementKind.FOOTNOTE) {
                if (footnotes==null) { footnotes= new ArrayList<>(); }
                footnotes.add((LinkAware)box);
            }


            if (box.getElement().getTag()== ElementKind.FOOTNOTE_SEPARATOR) {
                footnoteSeparator= (LinkAware)box;
            }

            if (box.getElement().getTag()== ElementKind.ENDNOTE_SEPARATOR) {
                endnoteSeparator= (LinkAware)box;
            }

        }

        if (el instanceof ContainerElement) {
            // Each child is first laid out under old when this box was redirected, otherwise under
            // the new box; lockedFloat passes down unchanged and the current, possibly redirected,
            // parent goes in as lockedLayout.
            for (Element chEl: ((ContainerElement)el).layoutChildren(null, r)) {
                if (layoutElement(chEl, lockedFloat, (old!=null)?old:box, parent, f, r, context)==null) {
                    // A null result means the factory made no box for the child there, so nothing
                    // was attached; the child is then tried once under this element's parent, and
                    // a second null leaves it without a box.
                    layoutElement(chEl, lockedFloat, parent, parent, f, r, context);
                }
            }

            // The table's last open cell is closed only after every child has been laid out.
            if (box instanceof TableBox) {
                ((TableBox)box).finishLastCell();
            }
        }

        // The endnote separator is attached first and then every endnote collected so far, in
        // collection order. The collected elements are not limited to this element's descendants.
        if (box!=null && box.getElement()!=null
                && box.getElement().getTag() == ElementKind.BODY && endnotes!=null) {
            if (endnoteSeparator!=null) {
                // The element and its box are both moved under the body, keeping the element tree
                // and the box tree in step.
                box.getElement().addChild(endnoteSeparator.getElement());
                endnoteSeparator.getElement().setParent((ContainerElement) box.getElement());
                ((RenderBox2)box).appendChild((RenderBox) endnoteSeparator);
            }
            for (RenderBox w:endnotes) {
                box.getElement().addChild(w.getElement());
                w.getElement().setParent((ContainerElement) box.getElement());
                ((RenderBox2)box).appendChild(w);
            }
        }

        return box;
    }

    /**
     * Returns the last entry at or before height that counts as a real break, or null when none
     * does or pageBreaks is null. Example: entries at 100 (forced), 200 (plain) and 300; height
     * 250 gives the entry at 100, because 200 is plain and the loop stops at 300.
     */
    protected LayoutState.Placement findPageBreak(final int height) throws IOException {
        if (pageBreaks!=null) {
            LayoutState.Placement lastPB= null;
            for (LayoutState.Placement p : pageBreaks) {
                if (p.getPosition()>height) {
                    break;
                } else {
                    // An entry replaces the previous choice only if it is forced, carries a page
                    // size, has bounds resolving above zero, or is wrapped; plain entries leave
                    // lastPB as it was.
                    lastPB= ((!p.forced && p.pageSize==null && ((p.bounds==null || !(p.bounds.resolveFloat(1.0f,p.box==null?null:p.box.getElement()) > 0.0f)) && !p.wrapped)))?
                            lastPB:p;
                }
            }
            return lastPB;
        }
        return null;
    }


    /**
     * Returns the distance from pageNum to the first break past it, capped at pageHeight when
     * pageHeight is positive. Example: breaks at 300 and 800, pageNum 500, pageHeight 400 gives
     * 800-500=300; a break at 1000 instead gives 500, capped to 400.
     */
    protected int computeBreakLimit(final int pageNum, final int lastHeight, final int pageHeight) throws IOException
    {
        // A sentinel meaning no break past pageNum was found; it is replaced by pageHeight.
        int breakLimit= -32768;
        if (pageBreaks!=null) {
            for (LayoutState.Placement p: pageBreaks) {
                final int pos= p.getPosition();
                if (pos>pageNum) {
                    breakLimit= pos-pageNum;
                    if (breakLimit>pageHeight && pageHeight>0) { breakLimit= pageHeight; }
                    break;
                }
            }
        } else { breakLimit= pageHeight; }
        if (breakLimit== -32768) { breakLimit= pageHeight; }
        return breakLimit;
    }

    /**
     * With subtractElementHeight the result is the page's usable content height, otherwise its
     * usable width; both divide by scale, subtract 0.5 before truncating, and are clamped at 0.
     */
    protected int computePageWidth(final int pageNumber, final int lastHeight, final PageSize pageSize,
                                    final int scope,
                                    final int currentPage,
                                    final float scale,
                                    final boolean subtractElementHeight,
                                    final PageRenderer parent) throws IOException
    {

        final PageSize size= pageSize!=null? pageSize : pageSizeAt(pageNumber, lastHeight);
        final PageMargins margins= marginsAt(pageNumber, lastHeight);

        if (subtractElementHeight) {

            // These arguments reach findElement as pageNum, scope, baseline and height, in that
            // order.
            LinkAware headerBox= findPageHeader(pageNumber, lastHeight, scope, currentPage);
            LinkAware footerBox= findPageFooter(pageNumber, lastHeight, scope, currentPage);
            // Example: height 842 with top and bottom margins of 36 at scale 1 gives 770 - 0.5 =
            // 769.5, truncated to 769.
            int contentHeight= (int)((size.height-margins.top-margins.bottom) / scale-0.5f);
            final int headerHeight= topHeight(headerBox);
            final int footerHeight= bottomHeight(footerBox);
            final LinkAware separator = this.getFootnoteSeparator();
            // headerHeight and footerHeight feed only collectFootnotes; the deductions below read
            // the boxes' heights again.
            final List<LinkAware> pageFootnotes = collectFootnotes(pageNumber, parent, separator, contentHeight, headerHeight, footerHeight);

            if (headerBox!=null) {
                int headerHeight2= headerBox.getOwnContentHeight();
                if (headerHeight2==0) {
                    headerBox.layout(RenderBox.LayoutPhase.Special);
                    headerHeight2= headerBox.getOwnContentHeight();
                }
                contentHeight-= headerHeight2;
            }

            // The footer height is subtracted only when it is less than the height still left.
            if (footerBox!=null && footerBox.getOwnContentHeight()<contentHeight) {
                int footerHeight2= footerBox.getOwnContentHeight();
                if (footerHeight2==0) {
                    footerBox.layout(RenderBox.LayoutPhase.Special);
                    footerHeight2= footerBox.getOwnContentHeight();
                }
                contentHeight-= footerHeight2;
            }



            // collectFootnotes has already run above, but the sum, which may lay out boxes, is
            // skipped once header and footer leave no height.
            if (pageFootnotes!=null && !pageFootnotes.isEmpty() && contentHeight>0) {
                contentHeight-= sumElementHeights(parent, separator, pageFootnotes);
            }

            // The clamp keeps a page whose header, footer and footnotes exceed the area from
            // giving a negative height.
            return Math.max(0,contentHeight);

        } else {
            // This branch returns a width, without the footnote, header or footer deductions.
            return Math.max(0, (int)((size.width-margins.left-margins.right) / scale-0.5f));
        }

    }

    /**
     * Unlike computePageWidth this does not subtract 0.5 before truncating, and header and footer
     * are always deducted, after the footnotes. Example: area 770, footnotes 60, header 40, footer
     * 30 gives 770-60=710, then 710-70=640.
     */
    protected int computeContentHeight(final int pageNumber, final int lastHeight, final PageSize pageSize,
                                   final int rowIndex,
                                   final int currentPage,
                                   final float scale,
                                   final boolean noCalculation, final boolean returnPageWidth, final PageRenderer parent) throws IOException
    {
        final PageSize size= pageSize!=null? pageSize : pageSizeAt(pageNumber, lastHeight);
        final PageMargins margins= marginsAt(pageNumber, lastHeight);


        // noCalculation skips all header, footer and footnote work and returns the usable width.
        if (noCalculation) {
            return Math.max(0, (int) ((size.width - margins.left - margins.right) / scale));
        }


        // Past the early return the result is the vertical content area, less footnotes and the header
        // and footer heights, and never negative.
        final LinkAware headerBox= findPageHeader(pageNumber, lastHeight, rowIndex+(int) parent.getFootnotesHeight(), currentPage);
        // Header and footer are matched with baseline rowIndex plus the parent's footnotes height
        // truncated to int, with currentPage as the height argument.
        final LinkAware footerBox= findPageFooter(pageNumber, lastHeight, rowIndex+(int) parent.getFootnotesHeight(), currentPage);
        int contentHeight= (int)((size.height-margins.top-margins.bottom) / scale);

        final int headerHeight= topHeight(headerBox);
        final int footerHeight= bottomHeight(footerBox);
        final LinkAware separator = this.getFootnoteSeparator();
        final List<LinkAware> pageFootnotes = collectFootnotes(pageNumber, parent, separator, contentHeight, headerHeight, footerHeight);

        // The footnote deduction happens only while the area is positive; an area at or below zero
        // goes straight to the final clamp.
        if (pageFootnotes!=null && !pageFootnotes.isEmpty() && contentHeight>0) {
            contentHeight-=sumElementHeights(parent, separator, pageFootnotes);
        }

        return Math.max(0,contentHeight-(headerHeight+footerHeight));

    }


    /**
     * The footnote separator counts once and only when footnotes exist; an empty or null list sums to 0.
     */
    protected int sumElementHeights(final LayoutState parent,final LinkAware separator, final List<LinkAware> pageFootnotes) throws IOException {

        // Example: separator 10, footnotes 20 and 0, where the 0 becomes 15 after layout, sum to
        // 10+20+15=45.
        int sum= 0;
        if (pageFootnotes!=null && !pageFootnotes.isEmpty()) {
            if (separator!=null) {
                int separatorHeight= separator.getOwnContentHeight();

                if (separatorHeight==0) {
                    separator.layout(RenderBox.LayoutPhase.Special);
                    separatorHeight= separator.getOwnContentHeight();
                }
                sum+=separatorHeight;
            }
            for (LinkAware b: pageFootnotes ) {
                int f= b.getOwnContentHeight();
                if (f==0) {
                    b.layout(RenderBox.LayoutPhase.Special);
                    f= b.getOwnContentHeight();
                }
                sum+= f;
            }
        }

        return sum;

    }

    /**
     * Returns the height reserved on page idx for header, footer and footnotes, the amounts
     * computeContentHeight subtracts. idx, intHeight, topHeight and bottomHeight reach findElement
     * as pageNum, scope, baseline and height.
     */
    protected int computeElementHeight(final PageRenderer parent, int idx, int intHeight, final int topHeight, final int bottomHeight, final int pageHeight) throws IOException {

        LinkAware headerBox= findPageHeader(idx, intHeight, topHeight, bottomHeight);
        LinkAware footerBox= findPageFooter(idx, intHeight, topHeight, bottomHeight);

        int height= sumHeights(headerBox, footerBox);

        final LinkAware separator = this.getFootnoteSeparator();
        // collectFootnotes gets the measured header and footer heights, not the topHeight and
        // bottomHeight parameters.
        final List<LinkAware> floats= collectFootnotes(idx, parent, separator, pageHeight, topHeight(headerBox), bottomHeight(footerBox));
        if (floats!=null && !floats.isEmpty()) {
            height+=sumElementHeights(parent, separator, floats);
        }

        return height;
    }

    /**
     * Either term may lay out its box first, following the zero-height rule of topHeight.
     */
    public int sumHeights(LinkAware headerBox, LinkAware footerBox) throws IOException {

        return topHeight(headerBox) + bottomHeight(footerBox);

    }

    /**
     * A content height of 0 means the box has no measured height yet, so it is rendered in the
     * Special phase and read again. A box that stays at 0 is rendered again on the next call.
     */
    public int topHeight(LinkAware headerBox) throws IOException {
        int height = 0;
        if (headerBox!=null) {
            height= headerBox.getOwnContentHeight();
            if (height==0) {
                headerBox.layout(RenderBox.LayoutPhase.Special);
                height= headerBox.getOwnContentHeight();
            }
        }
        return height;
    }

    /**
     * Follows the same zero-height rule as topHeight; a null footer counts as 0.
     */
    public int bottomHeight(LinkAware footerBox) throws IOException {
        int footerHeight = 0;
        if (footerBox!=null) {
            footerHeight= footerBox.getOwnContentHeight();
            if (footerHeight==0) {
                footerBox.layout(RenderBox.LayoutPhase.Special);
                footerHeight= footerBox.getOwnContentHeight();
            }
        }
        return footerHeight;
    }


    protected int computeBreakOffset(final PageRenderer parent, int idx, int intHeight) throws IOException {
        // Header and footer are looked up with scope 1, baseline 0 and height 0, and intHeight
        // goes to collectFootnotes as the page height.
        return computeElementHeight(parent, idx, 1, 0, 0, intHeight);
    }


    /**
     * The second argument is used as the scope for matching page-range keys.
     */
    protected PageSize pageSizeAt(int page, int scope) {
        return findPageSize(page, scope, pageSizes);
    }

    /**
     * Returns the size of the first key whose range includes the page, or A4 when the map is null
     * or nothing matches. HashMap iteration order is not defined, so when several keys match,
     * which one wins depends on that order.
     */
    public static PageSize findPageSize(int page, int scope, HashMap<String, PageSize> pageSizes) {
        if (pageSizes == null) return PageSize.A4;
        for (String key : pageSizes.keySet()) {
            if (ColorUtil.isPageIncluded(page, scope, key)) {
                return pageSizes.get(key);
            }
        }
        return PageSize.A4;
    }

    protected PageMargins marginsAt(int page, int scope) {
        // PagedImageRenderer instances default to zero margins, all others to the default margins;
        // a matching key overrides either default.
        PageMargins ret = (this instanceof PagedImageRenderer) ? new PageMargins(0.0f, 0.0f, 0.0f, 0.0f) : PageMargins.DEFAULT_PAGE_MARGINS;
        if (pageMargins == null) return ret;
        for (String key : pageMargins.keySet()) {
            if (ColorUtil.isPageIncluded(page, scope, key)) {
                return pageMargins.get(key);
            }
        }
        return ret;
    }



    /**
     * Two passes, where a later match always replaces an earlier one, so the last match in list
     * order wins. The second pass runs last, so any injected box matching the page beats every box
     * from the first pass.
     */
    private LinkAware findElement(ArrayList<LinkAware> array, int pageNum, int scope, int baseline, int height) throws IOException {
        if (array==null) { return null; }
        LinkAware bestMatch= null;

        for (LinkAware e: array) {
            // Injected boxes are left to the second pass.
            if (e.getElement().getStyle().getAttribute("injected")!=null) { continue; }

            String elScope = e.getElement().getStyle().getAttribute("scope");
            int level= e.getAbsoluteY();

            if (elScope==null) {

                // && binds tighter than ||, so only the third test requires bestMatch to be null;
                // a box above the baseline, or on page 1 at exactly height, matches even after an
                // earlier match.
                if (level<baseline || (pageNum==1 && level-height==0) || (pageNum==1 && baseline-height==0) && bestMatch==null) {
                    bestMatch = e;
                }

            } else {
                // A scoped box must cover the page and sit no more than height below the baseline.
                // Example: level 520, height 30, baseline 500 matches because 490 <= 500.
                if (ColorUtil.isPageIncluded(pageNum, scope, elScope) && level-height<=baseline) {
                    bestMatch= e;
                }
            }
        }

        // Injected boxes are matched on their scope attribute alone, with no position test.
        for (LinkAware e: array) {
            if (e.getElement().getStyle().getAttribute("injected") == null) continue;
            if (ColorUtil.isPageIncluded(pageNum, scope, e.getElement().getStyle().getAttribute("scope"))) {
                bestMatch = e;
            }
        }

        return bestMatch;
    }

    /**
     * Returns every box whose scope includes the page, in list order, with no position test; the
     * result is a new list and is empty rather than null.
     */
    private List<LinkAware> findElements(ArrayList<LinkAware> array, int pageNum, int scope, int baseline, int height) {
        ArrayList<LinkAware> bestMatch= new ArrayList<>();
        if (array==null) { return bestMatch; }
        for (LinkAware e: array) {
            if (ColorUtil.isPageIncluded(pageNum, scope, e.getElement().getStyle().getAttribute("scope"))){
                bestMatch.add(e);
            }
        }
        return bestMatch;
    }


    protected LinkAware findPageBackground(int pageNum, int scope, int baseline,  int height) throws IOException {
        return findElement(pageBackgrounds, pageNum, scope, baseline, height);
    }

    protected LinkAware findPageHeader(int pageNum, int scope, int baseline,  int height) throws IOException {
        return findElement(pageHeaders, pageNum, scope, baseline, height);
    }

    protected LinkAware findPageFooter(int pageNum, int scope, int baseline,  int height) throws IOException {
        return findElement(pageFooters, pageNum, scope, baseline, height);
    }

    protected List<LinkAware> findWatermarks(int pageNum, int scope, int baseline,  int height) {
        return findElements(watermarks, pageNum, scope, baseline, height);
    }


    /**
     * Returns null when there are no floats or the parent is empty; callers test for null before
     * summing. Pages the floats that do not fit through setFloatOrder.
     */
    protected List<LinkAware> collectFootnotes(final int idx, final PageRenderer parent, final LinkAware wBox, final int pageHeight, final int topHeight, final int bottomHeight) throws IOException {


        // null means there are no footnotes or the parent is empty, while an empty list means none
        // belong to this page; callers test both.
        if (footnotes==null || parent.isEmpty()) {
            return null;
        }

        int lastEnd= 0;
        int breakHeight= 0;

        final int floatsHeight= topHeight+bottomHeight;
        // The page's span for footnotes is parent.startRow less the header and footer heights.
        final int height= parent.startRow- floatsHeight;
        int cnt= 0;
        if (pageBreaks!=null) {
            // position of the previous and the current page break
            for (LayoutState.Placement breakPoint: pageBreaks) {
                lastEnd= breakHeight;
                breakHeight= breakPoint.getPosition();
                // idx counts from 1. Example: breaks at 700 and 1400 with idx 2 give lastEnd 700
                // and breakHeight 1400.
                if (++cnt==idx) {
                    break;
                }
            }
            // The page lies past the last break. Example: breaks at 700 and 1400 with idx 3 give
            // lastEnd 1400 and breakHeight 1400+height.
            if (cnt<idx) {
                lastEnd= breakHeight;
                breakHeight+= height;

            } else if (cnt>idx) {
                // The loop only runs past idx when idx is below 1.
                breakHeight= lastEnd+height;
            }

        } else {
            // Without breaks the page starts at 0 and ends at height.
            breakHeight= height;
        }


        final ArrayList<LinkAware> floats= new ArrayList<>();
        try {


            for (LinkAware f : footnotes) {

                // A footnote already moved to this page by an earlier call is kept without any fit
                // test.
                if (f.getFloatOrder() == idx) {
                    floats.add(f);
                } else {

                    // Every footnote box's element must be a NoteElement; its renderer's absolute
                    // Y is the position tested against this page.
                    final RenderBox floatBox = ((NoteElement) f.getElement()).getRenderer();

                    // fHeight includes the separator once floats holds any footnote, and is 0
                    // while floats is empty.
                    final int fHeight= sumElementHeights(parent, wBox, floats);
                    final int baseLine = floatBox.getAbsoluteY();

                    // The footnote is a candidate when it is not above the page start, lies before
                    // the page end, and leaves room for the footnotes already taken.
                    if (!(lastEnd>baseLine && lastEnd!=0) && baseLine<breakHeight && baseLine<=lastEnd+height-fHeight) {

                        floats.add(f);

                        final int fHeight3 = sumElementHeights(parent, wBox, floats);


                        // Example: lastEnd 0, height 700, separator 10, footnote of 50 at Y 600:
                        // after adding, fHeight3 is 60 and 600+50=650 >= 700-60=640, so the
                        // footnote is pushed to the next page.
                        if (baseLine + f.getOwnContentHeight() >= lastEnd + height - fHeight3) {
                            // the float does not fit anymore: move it to the next page
                            floats.remove(f);
                            f.setFloatOrder(idx + 1);
                            // Breaking here leaves every later footnote in the list unexamined for
                            // this page.
                            break;
                        }



                    } else if (!(lastEnd>=baseLine && lastEnd!=0) && baseLine<breakHeight
                            && baseLine<=lastEnd+height) {
                        // A footnote on this page but below the line where the taken footnotes
                        // still leave room is sent to the next page without being added.
                        f.setFloatOrder(idx +1);
                    }
                }
            }
        } catch (IOException e) {
            //nop
        }



        // An IOException while measuring ends the scan early, and the footnotes gathered so far
        // are returned.
        return floats;

    }

    /**
     * Setting every float order back to 0 undoes the moves made by collectFootnotes, so a new
     * pagination pass judges each footnote afresh.
     */
    public void resetFootnotes() {
        if (footnotes==null) return;
        for (LinkAware f: footnotes) {
            f.setFloatOrder(0);
        }

    }

    /**
     * A new list holding the same boxes, so changing the returned list leaves the endnotes field
     * alone; null when no endnote was collected.
     */
    protected List<RenderBox> copyEndnotes() {
        if (endnotes==null) return null;
        List<RenderBox> resultList = new ArrayList<>();
        for (RenderBox box : endnotes) {
            resultList.add(box);
        }
        return resultList;
    }

    protected LinkAware getFootnoteSeparator() {
        return footnoteSeparator;
    }

    protected LinkAware getEndnoteSeparator() {
        return endnoteSeparator;
    }

    public void setPageSizes(HashMap<String, PageSize> pageSizes) { this.pageSizes= pageSizes; }
    public void setPageMargins(HashMap<String, PageMargins> pageMargins) { this.pageMargins= pageMargins; }
    public void setInitialPageNumber(int dpi) { this.dpi= dpi; }
    /** Document metadata (key, value) that the driver hands to its output. */
    public void setMetadata(Map<String, String> metadata) { }

    /**
     * <p>Setter for the field <code>logger</code>.</p>
     *
     * @param log a {@link com.melvatro.util.ProgressTracker} object
     */
    public void setLogger(ProgressTracker log) { logger=log; }

    /**
     * <p>render.</p>
     *
     * @param doc a {@link com.melvatro.html.doc.DocumentContext} object
     * @param pd a {@link com.melvatro.MELVATRO} object
     * @param htmlWidth the HTML width MELVATRO lays the document out at
     * @param os a {@link java.io.OutputStream} object
     * @return a {@link com.melvatro.html.doc.render.to.LineBreakResult} object
     * @throws java.io.IOException if any.
     */
    public abstract LineBreakResult render(DocumentContext doc, MELVATRO pd, int htmlWidth, OutputStream os) throws IOException;

    /**
     * Returns the 1-based number of the page holding rowIndex: 1 plus each leading entry at or
     * before it. Example: entries at 700 and 1400 with rowIndex 900 give 2; the count stops at the
     * first entry past rowIndex.
     */
    protected int countBreaksUpTo(LayoutState layout, int rowIndex) throws IOException {
        int count= 1;
        for (int i=0; i<layout.entries.size(); i++) {
            if (layout.entries.get(i).getPosition()<=rowIndex) count++; else break;
        }
        return count;
    }

    /**
     * Integer.MIN_VALUE marks a key with no cached box; otherwise the box's absolute Y is the row
     * index.
     */
    protected int getRowIndexByKey(final LayoutState layout, Map<String, RenderBox> renderCache, String key) throws IOException {
        RenderBox b = renderCache.get(key);
        if (b==null) return Integer.MIN_VALUE;

        return b.getAbsoluteY();
    }


}
