/*
 * Renders a DocumentState to a paginated PDF through a PdfDocumentWriter and writes it to an
 * OutputStream. render works out the points-per-pixel scale from the first page's size, builds the
 * render tree and repeats layout until the root box reports DONE. It then walks down the content
 * height and records page breaks as SortableItem entries in pdfdoc.breaks, which later steps all
 * read. Next it writes the outline and overlays, resolves page references and trims trailing blank
 * pages with findLastContentPage. Last, it draws each page's background, body, header, footer,
 * floating boxes and overlays. The setters must be called before render, which reads their fields.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.elements.SelectorContext;
import com.melvatro.html.doc.render.FloatPlaceholder;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.LinkRenderBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.render.to.Pagination.SortableItem;
import com.melvatro.html.doc.util.Offset;
import com.melvatro.util.CharMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds per-document settings that render and findLastContentPage read. Layout state such as
 * rootBox, pageBreaks and totalPages is assigned during render.
 */
public class MatchResult extends BaseRenderer {
    /**
     * Passed to the writer and compared with "pdfa" and "pdfua" to decide whether watermark
     * overlays are drawn.
     */
    private String conformance;
    private Map<String, String> documentInfo;
    /**
     * Handed to the writer only once, before the first page's content is drawn.
     */
    private String pageLabel;

    private String title;
    private int pageStart;
    /**
     * Needed because any int, 0 included, is a valid start. While it is set, render forwards
     * pageStart and replaces a null title with "empty".
     */
    private boolean pageStartSet;

    /**
     * Added to the last page number wherever a page range or a page reference to the last page is
     * computed.
     */
    private int pageOffset;

    /**
     * The sign of layoutWidth picks the scaling mode in render. A negative value derives the pixel
     * width from the page width. A positive value is used as a fixed pixel width. Zero falls back
     * to render's display argument.
     */
    public MatchResult(int layoutWidth, String encoding, String conformance, Vector<StatusMessage> statusMessages) {
        this.layoutWidth = layoutWidth;
        this.encoding = encoding;
        this.conformance = conformance;
        this.statusMessages = statusMessages;
    }

    public MatchResult(int layoutWidth, int pages) {
        this.layoutWidth = layoutWidth;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Also sets pageStartSet, so render forwards the value even when start is 0.
     */
    public void setPageStart(int start) {
        pageStart = start;
        pageStartSet = true;
    }

    public void setPageLabel(String label) {
        pageLabel = label;
    }

    /**
     * Returns LayoutResult.DONE after the whole document has been written to os. All paging
     * decisions use layout pixels, and scalePWtoPIX converts them to page points.
     */
    @Override
    public LayoutResult render(DocumentState dh, MELVATRO melvatro, int display, OutputStream os) throws IOException {
        // The head element is the root from which the whole render tree is built.
        SelectorContext element = dh.getHeadElement();

        int i, size;

        // The size and margins of page 1 of 1 fix the content width and scale for the whole
        // layout. Pages can switch to another size only later, through breaks that carry a page
        // size.
        PageSize pageSize = getPageSize(1, 1);
        PageMargins pageMargins = getPageMargins(1, 1);

        // startPageIndex holds the layout width in pixels until the pagination loop; it starts as
        // display and is replaced by a positive layoutWidth.
        int startPageIndex = display;
        if (layoutWidth > 0) {
            startPageIndex = layoutWidth;
        }

        PdfDocumentWriter pdfdoc;
        // Usable width in points, for example 595 - 50 - 50 = 495.
        float pdfPageWidth = pageSize.width - pageMargins.left - pageMargins.right;

        float scalePWtoPIX;
        // Negative width means 1.35 pixels per point. With 495 points the width becomes (int)(495
        // * 1.35 + 0.5) = 668 pixels, and layoutWidth keeps that value for later calls.
        if (layoutWidth < 0) {
            scalePWtoPIX = 0.7407407f; // 1 / 1.35
            // Writes the computed width back to both variables so the writer and later renders use
            // it.
            startPageIndex = layoutWidth = (int) (pdfPageWidth * 1.35f + 0.5f);
        } else scalePWtoPIX = pdfPageWidth / startPageIndex;

        // Content height in pixels, for example (842 - 40 - 40) / 0.5 = 1524.
        int pdfPageHeight = (int) ((pageSize.height - pageMargins.top - pageMargins.bottom) / scalePWtoPIX);

        // The writer gets the width and page height in pixels. It is registered on dh before the
        // tree is built, so boxes can reach it.
        pdfdoc = new PdfDocumentWriter(melvatro, this, conformance, startPageIndex, pdfPageHeight,
                dh.isBlankPages(), dh.getFontCache(), statusMessages, progressListener);
        dh.setDocumentWriter(pdfdoc);
        pdfdoc.setPixelScale(scalePWtoPIX);

        pdfdoc.setTitle(title);
        if (pageStartSet) {
            pdfdoc.setPageStart(pageStart);
            if (title == null) pdfdoc.setTitle("empty");
        }
        pdfdoc.setAuthor(this.author);
        pdfdoc.setOutputSettings(outputSettings);
        pdfdoc.setFirstPageNumber(firstPageNumber);
        pdfdoc.setProgressListener(progressListener);
        pdfdoc.setSecuritySettings(securitySettings);
        pdfdoc.setOutline(dh.hasOutline());
        pdfdoc.setBaseUrl(dh.getBaseUrl());
        pdfdoc.setInterfaceType(dh.getInterfaceType());
        if (dh.isPrintBackground()) pdfdoc.setPrintBackground(true);
        if (dh.isFitToPage()) pdfdoc.setFitToPage(true);

        // Termination checkpoint; the same call recurs after each costly phase and inside the page
        // loops.
        melvatro.testTermination();

        String author = null;

        // An author set on the renderer wins. The document's "author" attribute is used only when
        // none was set.
        if (this.author == null) {
            author = dh.getAttribute("author");
            if (author != null) pdfdoc.setAuthor(author);
        } else {
            author = this.author;
        }
        // description, subject and keywords are copied only when the attribute is present. The one
        // local variable is reused for all three.
        String keywords = dh.getAttribute("description");
        if (keywords != null) pdfdoc.setDescription(keywords);

        keywords = dh.getAttribute("subject");
        if (keywords != null) pdfdoc.setSubject(keywords);

        keywords = dh.getAttribute("keywords");
        if (keywords != null) pdfdoc.setKeywords(keywords);

        // Builds boxes from the head element with a fresh PageSizeCache, so page-size lookups from
        // an earlier render are not reused.
        rootBox = (RenderBox2) buildRenderTree(element, false, null, null,
                new PageSizeCache(), pdfdoc, dh);

        if (progressListener != null) progressListener.progress(15, null);

        // size is the root's width in pixels. It is passed to every later height, header, footer
        // and background lookup.
        size = rootBox.getLayoutWidth();

        // The initial clip height is the break height of page 1 of 1.
        pdfdoc.setClipHeight((float) getBreakHeight(1, 1, null, 0, size, scalePWtoPIX, false, false, pdfdoc));
        pdfdoc.setHorizontalMargins(pageMargins.left + pageMargins.right);

        melvatro.testTermination();


        int loopCnt = 0;
        // A result other than DONE carries in value a new width to lay out at. Each round resets
        // the layout, sets that width as the viewport and lays out again. loopCnt counts
        // consecutive rounds that ask for the same width. After more than 1000 such rounds the
        // loop logs and exits with the last width.
        LayoutResult result = rootBox.layout(RenderBox.LayoutPhase.PreferredWidth);
        int prevPageIndent = (int) result.value;
        while (result != LayoutResult.DONE) {
            if (progressListener != null) progressListener.progress(20, null);
            rootBox.resetLayout();
            startPageIndex = (int) result.value;
            pdfdoc.relayout = true;
            pdfdoc.setViewportSize((float) startPageIndex);
            result = rootBox.layout(RenderBox.LayoutPhase.PreferredWidth);
            if (result != LayoutResult.DONE) {
                if (prevPageIndent == (int) result.value) {
                    loopCnt += 1;
                } else {
                    prevPageIndent = (int) result.value;
                    loopCnt = 0;
                }
            }
            if (loopCnt > 1000) {
                dh.getLogger().log((short) 16, "panic loop exit PDF1");
                break;
            }
        }
        // Temporary font data is dropped only once layout has settled.
        dh.getFontCache().clearTempCache();
        melvatro.testTermination();

        // startPageIndex now holds the last requested width, or the initial width if the first
        // layout returned DONE.
        rootBox.setWidth(startPageIndex);
        if (progressListener != null) progressListener.progress(25, null);

        SortableItem sortableItem;

        int prevStartPage = 0, lastItemSize = 0, h = 0;
        int breakOffset = 0;

        int textAlign_left = 0;
        int rowGap = 0;
        rowGap = Math.max(rootBox.getHeight(), rootBox.getOverflowHeight());
        // A value of 0 means normal pagination. Any other value scales the whole content onto a
        // single page height in the else branch.
        if (melvatro.getFitPageVertically() == 0) {
            pdfdoc.setPaginating(true);
            // Breaks recorded during layout are reapplied in order. pendingBreak is cleared and
            // lastBreakPosition advanced after each one, so each break sees the state left by the
            // previous one.
            for (SortableItem sortable : pdfdoc.breaks) {
                sortable.reset();
                rootBox.applyBreak(sortable);
                pdfdoc.pendingBreak = null;
                pdfdoc.lastBreakPosition = sortable.getPosition();
            }
            pageBreaks = pdfdoc.breaks;

            rowGap = Math.max(rootBox.getHeight(), rootBox.getOverflowHeight());
            // textAlign_left is the top of the current page in layout pixels. The loop ends once
            // it passes the content height, the larger of height and overflow height. j counts
            // passes that start at the same top, and more than 1000 such passes log and exit.
            int j = 0;
            prevStartPage = textAlign_left;
            while (true) {
                melvatro.testTermination();
                int maxHeight = Math.max(rootBox.getHeight(), rootBox.getOverflowHeight());
                if (textAlign_left > maxHeight) break;
                if (prevStartPage == textAlign_left) j += 1;
                else j = 0;
                prevStartPage = textAlign_left;

                if (j > 1000) {
                    dh.getLogger().log((short) 16, "panic loop exit PDF2");
                    break;
                }
                // h is the 1-based page number used in page-height lookups during pagination.
                ++h;
                sortableItem = getBreakAt(textAlign_left);
                float multiplier = 1f;
                int pageH;
                // This branch runs for a break that does not reset the page and that sets a
                // positive page height, a page size or collapse.
                if (sortableItem != null && !sortableItem.resetsPage
                        && (sortableItem.pageHeight != null
                        && sortableItem.pageHeight.resolve(1f, sortableItem.box == null ? null : sortableItem.box.getElement()) > 0f
                        || sortableItem.pageSize != null
                        || sortableItem.collapse)) {

                    pageH = getPageHeight(h, 0, sortableItem.pageSize, textAlign_left,
                            size, scalePWtoPIX, sortableItem.collapse, pdfdoc);

                    if (sortableItem.collapse) pdfdoc.enableCollapse();

                    // multiplier scales the search window to the requested page height. For
                    // example, a resolved height of 1200 against a pageH of 1000 gives 1.2, so the
                    // window is (int)(1000 * 1.2) = 1200.
                    if (pageH > 0 && sortableItem.pageHeight != null && sortableItem.pageHeight.resolve(1F,
                            sortableItem.box == null ? null : sortableItem.box.getElement()) > 0F) {
                        multiplier = sortableItem.pageHeight.resolve(1F,
                                sortableItem.box == null ? null : sortableItem.box.getElement()) / pageH;
                    }

                    pdfdoc.setViewportSize(pageH * multiplier);
                    pageH = getBreakHeight(h, 0, sortableItem.pageSize, textAlign_left,
                            size, scalePWtoPIX, sortableItem.collapse, true, pdfdoc);
                    // Math.max keeps the advance at least 1 pixel in this branch. breakOffset is
                    // kept for the duplicate check after pagination.
                    lastItemSize = Math.max(1, findPageBreak(textAlign_left, h, (int) (pageH * multiplier)));
                    breakOffset = getBreakOffset(pdfdoc, h, 0, textAlign_left, size, lastItemSize);
                    // A usable height shorter than the full window means the page ends early. The
                    // top moves by that amount and the next pass starts without collecting breaks.
                    // With a window of 1200 and a result of 850, the next page starts 850 pixels
                    // lower.
                    if (lastItemSize < (int) (pageH * multiplier)) {
                        textAlign_left += lastItemSize;
                        pdfdoc.breakPosition = textAlign_left;
                        pdfdoc.breakHeight = lastItemSize;
                        continue;
                    } else if (pdfdoc.breakPosition == textAlign_left && lastItemSize == 0) {
                        break;
                    } else {
                        pdfdoc.breakPosition = textAlign_left;
                        pdfdoc.breakHeight = lastItemSize;
                    }
                } else {

                    // A resetting break restores the default page settings before the page is
                    // measured.
                    if (sortableItem != null && sortableItem.resetsPage) {
                        pdfdoc.resetPageSettings();
                        multiplier = 1f;
                    }
                    pdfdoc.setViewportSize((float) (int) (getPageHeight(h, 0, sortableItem != null ? sortableItem.pageSize : null, textAlign_left,
                            size, scalePWtoPIX, false, pdfdoc) * multiplier));
                    pageH = getBreakHeight(h, 0, sortableItem != null ? sortableItem.pageSize : null, textAlign_left,
                            size, scalePWtoPIX, false, true, pdfdoc);
                    // A zero result is retried once with a freshly computed break height before it
                    // is treated as final.
                    lastItemSize = findPageBreak(textAlign_left, h, (int) (pageH * multiplier));
                    if (lastItemSize == 0) {
                        pageH = getBreakHeight(h, 0, sortableItem != null ? sortableItem.pageSize : null, textAlign_left,
                                size, scalePWtoPIX, false, true, pdfdoc);
                        lastItemSize = findPageBreak(textAlign_left, h, (int) (pageH * multiplier));
                    }
                    if (lastItemSize < (int) (pageH * multiplier)) {
                        textAlign_left += lastItemSize;
                        continue;
                    } else if (pdfdoc.breakPosition == textAlign_left && lastItemSize == 0) {
                        break;
                    } else {
                        pdfdoc.breakPosition = textAlign_left;
                        pdfdoc.breakHeight = lastItemSize;
                    }
                }

                // Breaks are gathered in a dry run, so nothing is emitted while candidates inside
                // the window are probed.
                pdfdoc.beginDryRun();
                melvatro.testTermination();
                ArrayList<SortableItem> sortableItems = new ArrayList<>();
                result = rootBox.collectBreaks(sortableItems, textAlign_left, (int) (pageH * multiplier));
                // DONE means no candidate was found. A forced break is added one window below the
                // top, unless that already reaches the content end.
                if (LayoutResult.DONE == result) {
                    if (maxHeight <= textAlign_left + lastItemSize) break;
                    sortableItem = new SortableItem(rootBox, true, textAlign_left + lastItemSize);
                    pdfdoc.breaks.add(sortableItem);
                    rootBox.applyBreak(sortableItem);
                    pdfdoc.lastBreakPosition = sortableItem.getPosition();
                    textAlign_left += lastItemSize;
                    pdfdoc.setPaginating(true);
                } else {
                    // Candidates are ordered by the writer's comparator, and the first one is
                    // applied after the dry run ends.
                    Collections.sort(sortableItems, pdfdoc.breakComparator);

                    sortableItem = sortableItems.get(0);
                    pdfdoc.breaks.add(sortableItem);
                    pdfdoc.endDryRun();
                    melvatro.testTermination();
                    sortableItem.reset();
                    rootBox.applyBreak(sortableItem);
                    pdfdoc.lastBreakPosition = sortableItem.getPosition();
                    // A chosen break at the current top would not move the page. A forced break
                    // one window lower is added so the loop still advances.
                    if (sortableItem.getPosition() == textAlign_left) {
                        sortableItem = new SortableItem(rootBox, true, textAlign_left + lastItemSize);
                        pdfdoc.breaks.add(sortableItem);
                        textAlign_left += lastItemSize;
                    } else {
                        // Otherwise the page ends at the candidate. With a top of 2000 and a
                        // candidate at 2750, the page is 750 pixels high and the next top is 2750.
                        lastItemSize = sortableItem.getPosition() - textAlign_left;
                        textAlign_left += lastItemSize;
                    }
                    pdfdoc.setPaginating(true);
                }
                Collections.sort(sortableItems, pdfdoc.breakComparator);
            }

        } else {
            // Single-page mode: h is the display height plus extra height, and pageH is the
            // content height in points. The integer pagesNum is 0 when the content is taller than
            // the page. For example, 700 / 1400 gives 0, which is below the scale, so the scale
            // becomes 700 / 1400 = 0.5 and the content fits the page.
            h = melvatro.getHeight(display) +
                    getExtraHeight(pdfdoc, 1, melvatro.getHeight(display));
            int pageH = (int) (pageSize.height - pageMargins.top - pageMargins.bottom);
            int pagesNum = pageH / h;
            if (pagesNum < scalePWtoPIX)
                scalePWtoPIX = (float) pageH / h;

            if (pdfdoc.breaks != null) pdfdoc.breaks.clear();
            pageBreaks = pdfdoc.breaks;

            // Page counting restarts at 1 after the height in h has been used.
            h = 1;
        }

        pdfdoc.endDryRun();
        // The final break marks the end of the root box. If it falls exactly where the last
        // recorded break ends, that recorded break is dropped as a duplicate before the writer
        // finishes pagination.
        sortableItem = new SortableItem(rootBox, false);
        if (pageBreaks != null && pageBreaks.size() > 0 &&
                sortableItem.getPosition() == textAlign_left + breakOffset)
            pageBreaks.remove(pageBreaks.size() - 1);
        pdfdoc.setLastBreak(sortableItem);
        pdfdoc.setPaginating(true);
        pdfdoc.finishPagination();
        pageBreaks = pdfdoc.breaks;

        if (progressListener != null) progressListener.progress(30, null);
        melvatro.testTermination();
        CharMapping.getPageLimit(encoding);

        rowGap = Math.max(rootBox.getHeight(), rootBox.getOverflowHeight());

        // The outline is written with a fresh cache map, titled from the outline root's parent,
        // laid out and flushed outside a dry run.
        if (dh.hasOutline()) {
            pdfdoc.endDryRun();
            HashMap resTempCache = new HashMap<>();
            pdfdoc.setOutlineCache((Map) resTempCache);
            dh.getOutline().write(pdfdoc, resTempCache);
            pdfdoc.setOutlineTitle(outlineRoot.getParent().getTitle());
            outlineRoot.layout(RenderBox.LayoutPhase.Special);
            pdfdoc.flush();
            pdfdoc.endDryRun();

            if (progressListener != null) progressListener.progress(35, null);
        }

        // Each overlay box is drawn once into an overlay object during a dry run. Pages later
        // stamp it through drawOverlay. Missing attributes default to left 0, top 0, angle 0,
        // scale 1, opacity 1 and empty media.
        if (overlayBoxes != null) {
            pdfdoc.beginDryRun();
            float pageHeightInPixels = (pageSize.height - pageMargins.top - pageMargins.bottom) / scalePWtoPIX;
            for (LinkAware obj : overlayBoxes) {
                LinkRenderBox floatObj = (LinkRenderBox) obj;
                // The last page is firstPageNumber + breaks - 1 + pageOffset. For example, first
                // page 1, 10 breaks and offset 2 give page 12.
                floatObj.setPageRange(firstPageNumber, firstPageNumber + pdfdoc.breaks.size() - 1 + pageOffset);

                floatObj.layout(RenderBox.LayoutPhase.PreferredWidth);
                int left = floatObj.getElement().getAttributes().getInt("left", 0);
                int top = floatObj.getElement().getAttributes().getInt("top", 0);
                float angle = floatObj.getElement().getAttributes().getFloat("angle", 0f);
                float scale = floatObj.getElement().getAttributes().getFloat("scale", 1f);
                float opacity = floatObj.getElement().getAttributes().getFloat("opacity", 1f);
                String media = floatObj.getElement().getAttributes().getString("media", "").toLowerCase();
                // Media containing "print" or "screen" sets the matching flag. The value was
                // lowercased first, so the match ignores case.
                floatObj.overlay = pdfdoc.createOverlay(left, top, pageSize, scalePWtoPIX,
                        opacity, scale, angle, media.indexOf("print") >= 0, media.indexOf("screen") >= 0);

                pdfdoc.setOverlayHeight(pageHeightInPixels);
                floatObj.draw();
                pdfdoc.closeContent();
                pdfdoc.endOverlay();
            }
        }

        Map anchors2pages;
        // Page-reference placeholders are resolved after pagination, once page numbers are known.
        // The anchor map is filled only when the writer has anchors.
        if (pdfdoc.pageRefRows != null) {
            anchors2pages = new HashMap<>();
            if (pdfdoc.hasAnchors()) rootBox.collectAnchors(anchors2pages);

            for (RowBox row : pdfdoc.pageRefRows) {
                for (FloatPlaceholder fin : row.getPlaceholders()) {
                    String anchorName = fin.getAnchorName();
                    // A named anchor gets its page only if findAnchor returns an index of 0 or
                    // more; otherwise the target is left unset. An unnamed placeholder points to
                    // the last page.
                    if (anchorName != null) {
                        i = findAnchor(pdfdoc, anchors2pages, anchorName);
                        if (i >= 0)
                            fin.setTargetPage(pdfdoc, toPageNumber(pdfdoc, i));
                    } else
                        fin.setTargetPage(pdfdoc, firstPageNumber + pdfdoc.breaks.size() - 1 + pageOffset);
                }
                row.resolvePlaceholders();
            }
        }

        // pgCount caps the page count reported to the listener and the number of pages measured
        // and drawn.
        int pgCount = CharMapping.getPageLimit(encoding);
        if (progressListener != null)
            progressListener.setPageCount(Math.min(pgCount, pdfdoc.breaks.size()));
        int lastContentPage = Integer.MAX_VALUE;
        // Trailing blank pages are trimmed unless the property melvatro.keep.trailing.blank.pages is
        // "true", compared ignoring case.
        if (!"true".equalsIgnoreCase(dh.getProperty("melvatro.keep.trailing.blank.pages"))) {
            lastContentPage = findLastContentPage(melvatro, scalePWtoPIX, pdfdoc, size, 1, 0, pgCount);
        }
        // The page count is the smaller of the break count and the last non-blank page. The last
        // anchored float can raise it to that float's page.
        totalPages = Math.min(pdfdoc.breaks.size(), lastContentPage);
        if (anchoredFloats != null) {
            LinkAware anchoredFloatBox = anchoredFloats.get(anchoredFloats.size() - 1);
            totalPages = Math.max(totalPages, anchoredFloatBox.getPageNumber());
        }

        // endPage is fixed at totalPages before drawing. pageStartIndex is the top of the current
        // page in pixels, and pageCount is the 1-based page number.
        int startPage = 1, endPage = totalPages;
        int pageStartIndex = 0;
        int pageCount = startPage;

        // These three values are set by the break that ended the previous page, so each applies to
        // the following pages until a resetting break clears them.
        float scalePXtoPT = 1f;
        boolean collapseItem = false;
        PageSize pageSizeForRow = null;

        boolean hidePageArtifacts = dh.isMarkArtifacts();

        boolean notAnchorized4outline_set = true;

        for (int pgNum = 0; pgNum < endPage && pgNum < pdfdoc.breaks.size(); pgNum++) {
            sortableItem = pdfdoc.breaks.get(pgNum);
            int pageBr = sortableItem.getPosition();

            // A page size carried by an earlier break takes precedence over the per-page lookup.
            pageSize = pageSizeForRow != null ? pageSizeForRow : getPageSize(pageCount, endPage);
            pageMargins = getPageMargins(pageCount, endPage);

            LinkAware pgBgBox = getPageBackground(pageCount, endPage, pageBr, size);
            LinkAware pageHeader = getPageHeader(pageCount, endPage, pageBr, size);
            LinkAware pageFooter = getPageFooter(pageCount, endPage, pageBr, size);
            LinkAware prevABox = getContinuationBox();

            // Height of this page's content slice, for example from top 0 to break 1400 gives
            // 1400.
            int pageBlockHeight = pageBr - pageStartIndex;

            int pageHeaderHeight = getHeaderHeight(pageHeader);
            int pageFooterHeight = getFooterHeight(pageFooter);
            int pageBgHeight = getBreakHeight(pageCount, endPage, pageSize,
                    pageStartIndex, size, scalePWtoPIX, collapseItem, false, pdfdoc);

            List<LinkRenderBox> pageFloatingBoxes = getFloatingBoxes(pageCount, pdfdoc, prevABox,
                    pageBlockHeight, pageHeaderHeight, pageFooterHeight);
            int pageFloatingBoxesHeight = getFloatingBoxesHeight(pdfdoc, prevABox, pageFloatingBoxes);
            int pageH = getPageHeight(pageCount, endPage, pageSize,
                    pageStartIndex, size, scalePWtoPIX, collapseItem, pdfdoc);

            // The scale passed to startPage is divided by scalePXtoPT, and header, footer and
            // float heights are scaled by it. In collapse mode all three reserved heights are 0.
            pdfdoc.setViewportSize(pageH * scalePXtoPT);
            pdfdoc.startPage(pgNum + 1, pageSize, this, scalePWtoPIX / scalePXtoPT, pageStartIndex, pageBlockHeight,
                    collapseItem ? 0f : pageHeader == null ? 0f : pageHeader.getHeight() * scalePXtoPT,
                    collapseItem ? 0f : pageFooter == null ? 0f : pageFooter.getHeight() * scalePXtoPT,
                    collapseItem ? 0f : pageFloatingBoxesHeight);

            if (notAnchorized4outline_set) {
                pdfdoc.setPageLabel(pageLabel);
                notAnchorized4outline_set = false;
            }

            pdfdoc.setLinkTargets(rootBox.getLinkTargets());

            // The background is drawn with the clip widened to the full page height plus 1 pixel,
            // and the previous clip is restored afterwards.
            float saveTransformSet = pdfdoc.getClipHeight();
            pdfdoc.setClipHeight(pageSize.height / scalePWtoPIX + 1);
            float pageAreaHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scalePWtoPIX;

            if (pgBgBox != null) {
                if (hidePageArtifacts) {
                    pdfdoc.beginArtifact(null, pageSize.width / scalePWtoPIX + 1, pageAreaHeight, null, "page background");
                }
                // The background is moved to pageStartIndex so it lines up with the content slice
                // drawn on this page.
                pdfdoc.pushTranslation(new Offset(0, pageStartIndex));
                pdfdoc.setViewportSize((pageSize.width / scalePWtoPIX + 1));
                pdfdoc.beginBackground();
                ((LinkRenderBox) pgBgBox).setPageRange(firstPageNumber + pageCount - 1, firstPageNumber + endPage - 1 + pageOffset);

                ((LinkRenderBox) pgBgBox).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pgBgBox).draw();
                pdfdoc.closeContent();
                pdfdoc.flush();
                pdfdoc.popTranslation();
                if (hidePageArtifacts) pdfdoc.endArtifact();
            }

            pdfdoc.setClipHeight(saveTransformSet);
            pdfdoc.beginBody();

            // In collapse mode the body is shifted by the footer and float heights, scaled to the
            // page.
            if (collapseItem)
                pdfdoc.pushTranslation(new Offset(scalePXtoPT * ((pageFooter == null ? 0 : pageFooter.getHeight()) + pageFloatingBoxesHeight), 0));

            melvatro.testTermination();
            // The whole root tree is drawn for every page. startPage has already received this
            // page's slice offset and height.
            rootBox.draw();
            melvatro.testTermination();

            if (collapseItem) pdfdoc.popTranslation();
            pdfdoc.closeContent();
            pdfdoc.flush();

            pdfdoc.setViewportSize((float) pageH);

            float oScale = pdfdoc.getScale();
            pdfdoc.setScale(oScale);
            pdfdoc.setBodyHeight(pageAreaHeight);

            // The clip is saved again so that header and footer drawing cannot change the body's
            // clip.
            saveTransformSet = pdfdoc.getClipHeight();
            if (pageHeader != null) {
                if (hidePageArtifacts) {
                    pdfdoc.beginArtifact(null, pageSize.width / oScale, pageHeader.getHeight(), null, "page header");
                }
                pdfdoc.pushTranslation(new Offset(0, pageStartIndex));
                ((LinkRenderBox) pageHeader).setPageRange(firstPageNumber + pageCount - 1, firstPageNumber + endPage - 1 + pageOffset);

                ((LinkRenderBox) pageHeader).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pageHeader).draw();
                pdfdoc.popTranslation();
                if (hidePageArtifacts) pdfdoc.endArtifact();
            }

            float pageFooterHeight2 = 0f;
            if (pageFooter != null) {
                pageFooterHeight2 = pageFooter.getHeight();
                if (hidePageArtifacts) {
                    pdfdoc.beginArtifact(null, pageSize.width / oScale, pageFooterHeight2, null, "page footer");
                }
                // The footer sits at the bottom of the page area. For example, with the top at
                // 1400, an area of 1524 and a footer of 60, it is placed at 2865.
                pdfdoc.pushTranslation(new Offset(0, pageStartIndex + pageAreaHeight - pageFooterHeight2 + 1));
                ((LinkRenderBox) pageFooter).setPageRange(firstPageNumber + pageCount - 1, firstPageNumber + endPage - 1 + pageOffset);

                ((LinkRenderBox) pageFooter).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pageFooter).draw();
                pdfdoc.popTranslation();
                if (hidePageArtifacts) pdfdoc.endArtifact();
            }

            pdfdoc.setClipHeight(saveTransformSet);

            if (pageFloatingBoxes != null && !pageFloatingBoxes.isEmpty()) {
                LinkRenderBox floatingBox;
                // Floating boxes are stacked upward above the footer, last to first, and
                // pageFooterHeight2 accumulates their heights. The continuation box goes above
                // them, but only when the page has floating boxes.
                for (int j = pageFloatingBoxes.size() - 1; j >= 0; j--) {
                    floatingBox = pageFloatingBoxes.get(j);

                    pageFooterHeight2 += (float) floatingBox.getHeight();
                    pdfdoc.pushTranslation(new Offset(rootBox.origin.getX(),
                            pageStartIndex + pageAreaHeight - pageFooterHeight2));
                    floatingBox.draw();
                    pdfdoc.popTranslation();
                }
                if (prevABox != null) {
                    pageFooterHeight2 += prevABox.getHeight();
                    pdfdoc.pushTranslation(new Offset(rootBox.origin.getX(),
                            pageStartIndex + pageAreaHeight - pageFooterHeight2));
                    ((LinkRenderBox) prevABox).draw();
                    pdfdoc.popTranslation();
                }
            }

            // The base scale is restored before overlays, since the header and footer drew at the
            // writer's current scale.
            pdfdoc.setScale(scalePWtoPIX);

            pdfdoc.flush();

            // An overlay counts as the watermark when its first child has the
            // "melvatro-pdfa-watermark" attribute.
            List<LinkAware> pageBoxes = getPageOverlays(pageCount, endPage, pageBr, size);
            boolean notDemoFound = false;
            for (Iterator<LinkAware> it = pageBoxes.iterator(); it.hasNext(); ) {
                LinkRenderBox pageBox = (LinkRenderBox) it.next();
                boolean isPdfaOverlay = pageBox.getElement().getChildCount() > 0
                        && pageBox.getElement().getChild(0).getAttributes().
                        get("melvatro-pdfa-watermark") != null;
                String content = pageBox.getElement().getText();
                boolean done = false;
                // Under "pdfa" or "pdfua" conformance, the watermark is drawn only if the
                // interface type is missing or does not enable that mode. Other overlays are
                // always drawn, and the watermark is never drawn under any other conformance
                // value.
                if ("pdfa".equals(conformance)) {
                    if (!(dh.getInterfaceType() != null && (dh.getInterfaceType().isPdfaEnabled()))) {
                        if (isPdfaOverlay) {
                            pdfdoc.drawOverlay(pageBox.overlay, collapseItem, content);
                            done = true;
                        }
                    }
                }
                if ("pdfua".equals(conformance)) {
                    if (!(dh.getInterfaceType() != null && (dh.getInterfaceType().isPdfuaEnabled()))) {
                        if (isPdfaOverlay) {
                            pdfdoc.drawOverlay(pageBox.overlay, collapseItem, content);
                            done = true;
                        }
                    }
                }

                if (!done && !isPdfaOverlay) {
                    pdfdoc.drawOverlay(pageBox.overlay, collapseItem, content);
                }

                // The flag becomes true once any overlay's text contains "MELVATRO" together with
                // "DEMO" or "EVALUATION", and it stays true for the rest of the page.
                if (!notDemoFound) {
                    notDemoFound = content.contains("DEMO") | content.contains("EVALUATION") && content.contains("MELVATRO");
                }
            }
            // an evaluation build is expected to carry its evaluation mark on every page
            if (!notDemoFound) {
                // Only an error line is printed; the page is still written.
                if (dh.getInterfaceType() == null || dh.getInterfaceType().checkDemoMark) {
                    System.err.println("ERROR: Corrupted MELVATRO library in use!");
                }
            }

            pdfdoc.closeContent();
            // The next page starts at this page's break.
            pageStartIndex = pageBr;
            pageCount++;
            if (progressListener != null) progressListener.progress(40, "" + (pgNum + 1) + " of " + pdfdoc.breaks.size());
            if ((pgNum + 1) > pgCount) break;
            // Settings from the break that ends this page apply to the next one. A reset clears
            // them all. collapse and page size stay in effect until a reset. A page height sets
            // scalePXtoPT, for example 1200 / 1000 = 1.2.
            if (sortableItem != null) {
                if (sortableItem.resetsPage) {
                    pdfdoc.resetPageSettings();
                    collapseItem = false;
                    pageSizeForRow = null;
                    scalePXtoPT = 1f;
                } else {
                    if (sortableItem.collapse) {
                        collapseItem = true;
                        pdfdoc.enableCollapse();
                    }
                    if (sortableItem.pageSize != null) {
                        pageSizeForRow = sortableItem.pageSize;
                    }
                    if (sortableItem.pageHeight != null
                            && sortableItem.pageHeight.resolve(1f, sortableItem.box == null ?
                            null : sortableItem.box.getElement()) > 0f) {
                        int pageH2 = getPageHeight(pageCount, endPage, sortableItem.pageSize,
                                pageStartIndex, size, pdfdoc.getScale(), collapseItem, pdfdoc);
                        if (pageH2 > 0) {
                            scalePXtoPT = sortableItem.pageHeight.resolve(1f,
                                    sortableItem.box == null ? null :
                                            sortableItem.box.getElement()) / pageH2;
                        }
                    }
                }
            }

            // A break height under 2 pixels stops drawing after this page.
            if (pageBgHeight < 2) break;
        }
        // The last break is dropped once all pages have been drawn.
        if (pageBreaks.size() > 0)
            pageBreaks.remove(pageBreaks.size() - 1);

        // Every documentInfo entry is copied to the writer as an info pair; a null map adds
        // nothing.
        if (documentInfo != null) {
            Iterator<String> it = documentInfo.keySet().iterator();
            String key;
            while (it.hasNext()) {
                key = it.next();
                pdfdoc.setInfo(key, documentInfo.get(key));
            }
        }

        if (progressListener != null) progressListener.progress(45, null);
        // Output reaches os only here, after every page has been drawn.
        pdfdoc.write(os);
        if (progressListener != null) progressListener.progress(50, null);
        return LayoutResult.DONE;
    }

    /*
          Lays the pages out without producing output and returns the number
          of the last page that is not blank.
    */
    public int findLastContentPage(MELVATRO melvatro, float scalePWtoPIX, PdfDocumentWriter pdfdoc,
                                   int size, int startPage, int prevPageIndent, int endPage)
            throws IOException, ForcedTerminationException {

        // Holds one flag per measured page, true when the page has no visible content.
        ArrayList<Boolean> tmpResult = new ArrayList<Boolean>();
        boolean isFit;

        float scalePXtoPT = 1f;
        boolean collapseItem = false;
        PageSize pageSizeForRow = null;

        // Mirrors the page loop in render, from startPage and starting top prevPageIndent.
        // startMeasurePage is used and blankness is checked instead of drawing. Page size,
        // collapse and scale change from break to break exactly as they do in render.
        for (int pg = 0; pg < pdfdoc.breaks.size(); pg++) {

            SortableItem sortableItem = pdfdoc.breaks.get(pg);
            int pageBr = sortableItem.getPosition();

            // The page number is passed as the page count too, so lookups treat each page as the
            // last one.
            PageSize pageSize = pageSizeForRow != null ? pageSizeForRow : getPageSize(startPage, startPage);
            PageMargins pageMargins = getPageMargins(startPage, startPage);

            LinkAware pageHeader = getPageHeader(startPage, startPage, pageBr, size);
            LinkAware pageFooter = getPageFooter(startPage, startPage, pageBr, size);
            LinkAware prevABox = getContinuationBox();

            int pageBlockHeight = pageBr - prevPageIndent;

            int pageHeaderHeight = getHeaderHeight(pageHeader);
            int pageFooterHeight = getFooterHeight(pageFooter);
            List<LinkRenderBox> pageFloatingBoxes = getFloatingBoxes(startPage, pdfdoc, prevABox,
                    pageBlockHeight, pageHeaderHeight, pageFooterHeight);
            int pageFloatingBoxesHeight = getFloatingBoxesHeight(pdfdoc, prevABox, pageFloatingBoxes);
            int pageH = getPageHeight(startPage, startPage, pageSize, prevPageIndent, size,
                    scalePWtoPIX, collapseItem, pdfdoc);

            pdfdoc.setViewportSize(pageH * scalePXtoPT);

            pdfdoc.startMeasurePage(pg + 1, pageSize, this, scalePWtoPIX / scalePXtoPT, prevPageIndent, pageBlockHeight,
                    collapseItem ? 0f : pageHeader == null ? 0f : pageHeader.getHeight() * scalePXtoPT,
                    collapseItem ? 0f : pageFooter == null ? 0f : pageFooter.getHeight() * scalePXtoPT,
                    collapseItem ? 0f : pageFloatingBoxesHeight);

            float saveTransformSet = pdfdoc.getClipHeight();
            pdfdoc.setClipHeight((pageSize.height - pageMargins.top - pageMargins.bottom) / scalePWtoPIX);
            float pageAreaHeight = (pageSize.height - pageMargins.top - pageMargins.bottom) / scalePWtoPIX;
            pdfdoc.setClipHeight(saveTransformSet);

            if (collapseItem)
                pdfdoc.pushTranslation(new Offset(scalePXtoPT * ((pageFooter == null ? 0 : pageFooter.getHeight()) + pageFloatingBoxesHeight), 0));

            melvatro.testTermination();
            // A page is blank only if the root and every floating box are blank, and the
            // continuation box too when the page has floating boxes.
            isFit = rootBox.isBlank();
            melvatro.testTermination();

            if (collapseItem) pdfdoc.popTranslation();

            pdfdoc.flush();

            pdfdoc.setViewportSize((float) pageH);
            float oScale = pdfdoc.getScale();
            pdfdoc.setScale(oScale);

            if (pageFloatingBoxes != null && !pageFloatingBoxes.isEmpty()) {
                LinkRenderBox floatingBox;
                for (int j = pageFloatingBoxes.size() - 1; j >= 0; j--) {
                    floatingBox = pageFloatingBoxes.get(j);

                    pdfdoc.pushTranslation(new Offset(rootBox.origin.getX(),
                            prevPageIndent + pageAreaHeight));
                    isFit &= floatingBox.isBlank();
                    pdfdoc.popTranslation();
                }
                if (prevABox != null) {
                    pdfdoc.pushTranslation(new Offset(rootBox.origin.getX(),
                            prevPageIndent + pageAreaHeight));
                    isFit &= ((LinkRenderBox) prevABox).isBlank();
                    pdfdoc.popTranslation();
                }
            }

            pdfdoc.setScale(scalePWtoPIX);
            pdfdoc.flush();

            pdfdoc.closeContent();
            tmpResult.add(new Boolean(isFit));

            prevPageIndent = pageBr;
            startPage++;
            // Stops after the page numbered one past endPage.
            if ((pg + 1) > endPage) break;
            if (sortableItem != null) {
                if (sortableItem.resetsPage) {
                    pdfdoc.resetPageSettings();
                    collapseItem = false;
                    pageSizeForRow = null;
                    scalePXtoPT = 1f;
                } else {
                    if (sortableItem.collapse) {
                        collapseItem = true;
                        pdfdoc.enableCollapse();
                    }
                    if (sortableItem.pageSize != null) {
                        pageSizeForRow = sortableItem.pageSize;
                    }
                    if (sortableItem.pageHeight != null
                            && sortableItem.pageHeight.resolve(1f, sortableItem.box == null ?
                            null : sortableItem.box.getElement()) > 0f) {
                        int pageH2 = getPageHeight(startPage, totalPages, sortableItem.pageSize,
                                prevPageIndent, size, pdfdoc.getScale(), collapseItem, pdfdoc);
                        if (pageH2 > 0) {
                            scalePXtoPT = sortableItem.pageHeight.resolve(1f,
                                    sortableItem.box == null ? null :
                                            sortableItem.box.getElement()) / pageH2;
                        }
                    }
                }
            }
        }

        // Scanning backwards returns the 1-based number of the last non-blank page. Flags [false,
        // false, true, true] give 2. If every page is blank, or none was measured, the result is
        // 1.
        pdfdoc.endDryRun();
        for (int i = tmpResult.size() - 1; i >= 0; i--) {
            if (!(tmpResult.get(i)).booleanValue())
                return i + 1;
        }
        return 1;
    }

    /**
     * Set this before render, since each page range and last-page reference adds it.
     */
    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    /**
     * Each entry becomes a document info pair when render finishes; null means none are added.
     */
    public void setDocumentInfo(Map<String, String> dInfo) {
        this.documentInfo = dInfo;
    }
}
