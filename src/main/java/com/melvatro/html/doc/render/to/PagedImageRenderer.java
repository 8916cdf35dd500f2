/*
 * Turns a document body into a series of raster page images, which are kept in memory, written as
 * PNG files to a directory, or, in count-only mode, only measured. render lays out the body
 * through an ImageRenderer layout state and repeats the preferred-width pass until it settles. It
 * then walks down the content height to place page breaks, trims trailing static pages with
 * findLastContentPage, and paints each page in order: background, body slice, header, footer,
 * footnotes and watermarks. findLastContentPage reads the break positions that render stores in
 * the ImageRenderer's entries, so it only gives meaningful results after the break pass has run.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.ReferenceBox;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.util.ColorUtil;
import com.melvatro.util.ImageBytes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
 * Fields such as pageRange, dpi, logger, totalPages, statusMessages and rootLayout are not
 * declared here, so they come from BaseRenderer, along with the page size, margin, header, footer
 * and footnote helpers used below.
 */
public class PagedImageRenderer extends BaseRenderer {

    /**
     * Gets one image per included page when no output directory is given; it stays null in
     * count-only mode and when an output directory is set, so callers must check the mode before
     * reading it.
     */
    public Vector<BufferedImage> images;
    /**
     * Set only by the three-argument constructor; when true, render stops after placing breaks and
     * records only contentHeight.
     */
    boolean countOnly;
    /**
     * When non-null, pages are written here as PNG files, and earlier PNGs matching fileBaseName
     * are deleted first.
     */
    private File outputDir;
    /**
     * Prefix of the written files: zero-based page index 0 gives "base.png", index 1 gives
     * "base_1.png", index 2 gives "base_2.png".
     */
    private String fileBaseName;
    /**
     * Outer height of the laid-out root box in layout pixels; assigned only on the count-only path
     * of render.
     */
    public int contentHeight;
    /**
     * Handed unchanged to the ImageRenderer that render creates.
     */
    private Map attributes;
    /** BufferedImage type of the pages (MELVATRO: 2 png24, 1 png8/tiff, 10 count only) and the HTML width. */
    private int imageType, htmlWidth;

    /**
     * Creates a renderer that writes the pages as PNG files or keeps them in memory.
     *
     * @param imageType the BufferedImage type of the pages
     * @param htmlWidth the HTML width
     * @param pageRange the range of pages to render
     * @param outputDir the output dir
     * @param fileBaseName the file base name
     * @param attributes the attributes
     * @param statusMessages the status messages
     */
    public PagedImageRenderer(int imageType, int htmlWidth, String pageRange, File outputDir, String fileBaseName, Map attributes, Vector<StatusMessage> statusMessages) {
        this.htmlWidth = htmlWidth;
        this.imageType = imageType;
        this.pageRange = pageRange;
        this.outputDir = outputDir;
        this.fileBaseName = fileBaseName;
        // Without an output directory the pages are collected in memory; with one, images stays
        // null and each page goes to a file instead.
        if (outputDir == null) {
            this.images = new Vector<BufferedImage>();
        }
        this.statusMessages = statusMessages;
        this.attributes = attributes;
    }

    /**
     * Creates a renderer that keeps the pages in memory or only counts them.
     *
     * @param imageType the BufferedImage type of the pages
     * @param htmlWidth the HTML width
     * @param countOnly the count only
     */
    public PagedImageRenderer(int imageType, int htmlWidth, boolean countOnly) {
        this.htmlWidth = htmlWidth;
        this.imageType = imageType;
        this.countOnly = countOnly;
        // Count-only mode needs no image list, so images is left null and render returns before
        // any page is painted.
        if (!countOnly) {
            this.images = new Vector<BufferedImage>();
        }
    }

    /**
     * Lays out the body, places page breaks, then paints every page and stores or writes it; both
     * return points give LineBreakResult.OK, and termination requests surface as exceptions from
     * testTermination.
     */
    @Override
    public LineBreakResult render(DocumentContext doc, MELVATRO melvatro, int fixedWidth, OutputStream out) throws IOException {
        BoxElement body = doc.getBodyElement();

        // Size and margins of page 1 fix the pixel size of the image and the layout state for the
        // first pass.
        PageSize pageSize = pageSizeAt(1, 1);
        PageMargins pageMargins = marginsAt(1, 1);
        // The default margins object is detected by identity and replaced with zero margins, so
        // image pages use the whole sheet unless margins were set explicitly.
        if (pageMargins == PageMargins.DEFAULT_PAGE_MARGINS) {
            pageMargins = new PageMargins(0f, 0f, 0f, 0f);
        }
        float pageWidth = pageSize.width - pageMargins.left - pageMargins.right;
        float pageHeight = pageSize.height - pageMargins.top - pageMargins.bottom;
        melvatro.testTermination();
        float resolutionCoeff = 1.35f;
        float scaler = 1f;
        int widthPx;
        int heightPx;
        // Without a fixed width, a 400-unit page width gives (int)(400 * 1.35 + 0.5) = 540 px.
        // With fixedWidth 1080 on a 400 x 600 page with zero margins, scaler = 1080 / 540 = 2.0
        // and heightPx = (int)(600 / 400 * 1080 + 0.5) = 1620, so the height follows the full
        // sheet's aspect ratio.
        if (fixedWidth <= 0) {
            widthPx = (int) (pageWidth * resolutionCoeff + 0.5f);
            heightPx = (int) (pageHeight * resolutionCoeff + 0.5f);
        }
        else {            
            widthPx = fixedWidth;
            scaler = fixedWidth / (pageWidth * resolutionCoeff);
            heightPx = (int)(pageSize.height / pageSize.width * (fixedWidth / resolutionCoeff) * resolutionCoeff + 0.5f);
        }
        
        // This layout state holds the page geometry, the break list (entries) and the drawing
        // surface for the rest of the method; the document keeps it so that boxes can reach it
        // during layout.
        ImageRenderer res = new ImageRenderer(melvatro, this, widthPx, heightPx, imageType, attributes, countOnly, logLevel, statusMessages);
        doc.setLayoutState(res);
        // boxes read the page shape while they lay out, before the first page begins
        res.pageSize = pageSize;
        res.pageMargins = pageMargins;
        res.setInitialPageNumber(dpi);
        res.setAuthor(author);
        res.setDocumentTitle(documentTitle);
        res.setInitialPageNumber(dpi);
        res.setStyleContext(logger);
        res.setProperties(properties);
        res.setDebug(doc.getBookmarksEnabled());

        // In count-only mode the state is told to skip painting, so only layout work is done.
        res.setSkipPainting(countOnly);
        res.setBaseUrl(doc.getBaseUrl());
        // The body element becomes the root box that every later layout, break and paint step
        // works on.
        rootLayout = (RenderBox2) layoutElement(body, false, null, null, new RendererFactory(res.isActive()), res, doc);
        melvatro.testTermination();
        if (logger != null) {
            logger.report(15, null);
        }
        int documentHeight = rootLayout.getResolvedHeight();

        // The document height is converted back by 1 / (scaler * 1.35); with scaler 1 that factor
        // is about 0.741.
        int baseHeight = computeContentHeight(1, 1, null, 0, documentHeight, 1f / (scaler * resolutionCoeff), false, false, res);
        res.setContentHeight(baseHeight);

        // The first preferred-width pass; any result other than OK carries the width the layout
        // asked for.
        LineBreakResult result = rootLayout.layout(LayoutPhase.PreferredWidth);
        int counter = 0;
        int oldReq = (int) result.requiredWidth;
        // repeat the preferred-width pass until it settles, with a guard against endless re-layout
        while (result != LineBreakResult.OK) {
            melvatro.testTermination();
            if (logger != null) {
                logger.report(20, null);
            }
            // Each retry discards the previous layout and limits the width to the width the last
            // result required, with forcedLayout set, before running the pass again.
            rootLayout.invalidateLayout();
            int req = (int) result.requiredWidth;
            res.forcedLayout = true;
            res.setWidthLimit(req);
            result = rootLayout.layout(LayoutPhase.PreferredWidth);
            if (result != LineBreakResult.OK) {
                int newReq = (int) result.requiredWidth;
                // A repeat of the previous required width advances the counter; a different width
                // resets it to zero and becomes the new reference.
                if (newReq == oldReq) {
                    counter++;
                } else {
                    oldReq = newReq;
                    counter = 0;
                }
            }
            if (counter > 1000) {
                doc.getFontCache().fileCache.log((short) 16, "panic loop exit IMG1");
                break;
            }
        }
        // From here on the state treats the layout as having pending breaks, and temporary font
        // data from the width passes is released.
        res.setHasPendingBreak(true);
        doc.getFontCache().clearTempCache();

        if (logger != null) {
            logger.report(25, null);
        }
        // Page breaks found during the width passes are applied in order (sorted once laid out).
        // Each one records its offset as the last break before the next is applied.
        res.sortAndMerge(false);
        for (Placement pageBreak : res.entries) {
            res.sync();
            melvatro.testTermination();
            pageBreak.invalidate();
            rootLayout.getPendingOffset(pageBreak);
            res.lastBreakOffset = pageBreak.getPosition();
        }

        // pageBreaks and res.entries now refer to the same list, so later additions to entries
        // appear in pageBreaks and removals from pageBreaks change entries.
        pageBreaks = res.entries;
        int contentHeight = rootLayout.getOuterHeight();

        // In count-only mode no images are drawn, and only the content height is kept.
        if (countOnly) {
            this.contentHeight = contentHeight;
            return LineBreakResult.OK;
        }

        // Footnotes are reset so that the break walk below collects them afresh for each page.
        resetFootnotes();
        int idx = 0;
        int offset = 0;
        int lastDelta = 0;
        int loopCount = 0;
        int oldOffset = offset;
        // Walks down the content one page at a time, with offset as the top of the current page in
        // layout pixels and idx as the 1-based page number after its increment.
        while (offset <= contentHeight) {

            // Counts iterations in which offset did not move; after more than 1000 of them the
            // walk logs and stops.
            if (oldOffset == offset) {
                loopCount++;
            } else {
                loopCount = 0;
            }
            oldOffset = offset;
            if (loopCount > 1000) {
                doc.getFontCache().fileCache.log((short) 16, "panic loop exit IMG2");
                break;
            }
            melvatro.testTermination();

            // The bottom of this page is the stored break for idx when one exists, otherwise
            // offset plus the state's available extent.
            int pageOffset = idx < res.entries.size() ? res.entries.get(idx).getPosition() : offset + (int) res.getAvailableWidth();
            idx++;
            // The total page count is not known yet, so 0 is passed as the total.
            PageSize pagesize2 = pageSizeAt(idx, 0);
            PageMargins pagemargins2 = marginsAt(idx, 0);
            res.pageSize = pagesize2;
            res.pageMargins = pagemargins2;
            // With a page width of 400, zero margins and scaler 1, the width limit is (int)(400 *
            // 1.35) = 540.
            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);
            res.setWidthLimit(layoutWidth);

            LinkAware headerBox = findPageHeader(idx, totalPages, pageOffset, documentHeight);
            LinkAware footerBox = findPageFooter(idx, totalPages, pageOffset, documentHeight);
            LinkAware separator = getFootnoteSeparator();

            // The slice between the page bottom and offset decides which footnotes belong to this
            // page.
            int pageRange = pageOffset - offset;
            int preHeight = topHeight(headerBox);
            int postHeight = bottomHeight(footerBox);
            List pageFootnotes = collectFootnotes(idx, res, separator, pageRange, preHeight, postHeight);
            int floatHeight = sumElementHeights(res, separator, pageFootnotes);
            // The space left for the body after header, footer and footnote heights: 900 - 40 - 30
            // - 50 = 780, for example.
            int availableHeight = (int) res.getAvailableWidth() - preHeight - postHeight - floatHeight;

            res.setWidthLimit(layoutWidth);

            int delta = computeBreakLimit(offset, idx, availableHeight);

            lastDelta = computeElementHeight(res, idx, 0, offset, documentHeight, delta);

            // A break limit that is smaller than the space left advances offset without recording
            // any break.
            if (delta < availableHeight) {
                offset += delta;
                continue;
            }

            // These fields describe the slice that renderRange inspects, and the page cache is
            // cleared so it does not hold data from the previous slice.
            res.lastBreakStart = offset;
            res.lastBreakHeight = delta;
            res.clearPageCache();

            List pageBreakCandidates = new ArrayList();
            // Any result other than OK means the slice holds content that must break; the possible
            // break points are then in pageBreakCandidates.
            LineBreakResult rangeResult = rootLayout.renderRange(pageBreakCandidates, offset, delta);

            if (LineBreakResult.OK != rangeResult) {
                // The candidates are sorted by the state's entry order, and the first becomes the
                // page break, applied the same way as in the earlier break loop.
                Collections.sort(pageBreakCandidates, res.entryOrder);
                Placement bestBreak = (Placement) pageBreakCandidates.get(0);
                res.entries.add(bestBreak);
                res.sync();
                melvatro.testTermination();
                bestBreak.invalidate();
                rootLayout.getPendingOffset(bestBreak);
                res.lastBreakOffset = bestBreak.getPosition();

                // A break at the current offset would not move the walk, so a forced break is
                // added at offset + delta; otherwise the page is shortened to end at the break,
                // e.g. offset 0, delta 780 and best break 700 give delta 700.
                if (bestBreak.getPosition() == offset) {
                    Placement mbPage = new Placement(rootLayout, true, offset + delta);
                    res.entries.add(mbPage);
                } else {
                    delta = bestBreak.getPosition() - offset;
                }
            } else {
                // If the rest of the content fits in this slice the walk ends; otherwise a forced
                // break is placed at offset + delta and applied at once.
                if (contentHeight <= offset + delta) {
                    break;
                } else {
                    Placement mbPage = new Placement(rootLayout, true, offset + delta);
                    res.entries.add(mbPage);
                    rootLayout.getPendingOffset(mbPage);
                    res.lastBreakOffset = mbPage.getPosition();
                }
            }
            offset += delta;
        }
        res.sync();
        // A placement for the end of the layout; when it falls exactly at the end of the last
        // measured slice, the last recorded break is dropped and this placement is added in its
        // place.
        Placement lastPage = new Placement(rootLayout, false);
        if (pageBreaks != null && pageBreaks.size() > 0 && lastPage.getPosition() == offset + lastDelta) {
            pageBreaks.remove(pageBreaks.size() - 1);
        }
        res.addEntry(lastPage);

        res.setHasPendingBreak(true);
        // All breaks are final here, so page numbers used by the TOC and the page references below
        // are based on this list.
        res.finishLayout();
        // the TOC's page numbers, as in the PDF
        if (doc.getTocTable() != null) {
            Map<String, String> tocPages = new HashMap<String, String>();
            res.fillPageNumbers(tocPages);
            doc.getTocTable().render(res, tocPages);
        }
        if (logger != null) {
            logger.report(30, null);
        }        
        ColorUtil.getMaxPageNumber(this.pageRange);
        int total = 0;
        int range = Math.max(rootLayout.getOuterHeight(), rootLayout.getOrder());
        if (baseHeight == 0) {
            total = range;
        }

        // With bookmarks enabled, the page map and anchors are gathered and the bookmarks box is
        // laid out at the root's outer width.
        if (doc.getBookmarksEnabled()) {
            melvatro.testTermination();
            res.sync();
            Map anchors = new HashMap();
            res.collectPageMap(anchors);
            rootLayout.collectAnchors(anchors);
            res.setWidthLimit(rootLayout.getOuterWidth());
            bookmarksBox.layout(LayoutPhase.Special);
            res.finishPage();
            res.sync();
            if (logger != null) {
                logger.report(35, null);
            }
        }

        // Watermark boxes are laid out once here, before any page is painted.
        if (watermarks != null) {
            for (LinkAware obj : watermarks) {
                RenderBox box = (RenderBox) obj;
                box.layout(LayoutPhase.PreferredWidth);
            }
        }

        // Deletes every non-directory PNG in the output directory whose name starts with the base
        // name, including ones this method does not write, so no page files from an earlier run
        // with more pages remain.
        if (outputDir != null) {
            for (File f : outputDir.listFiles()) {
                if (f.getName().startsWith(fileBaseName) && f.getName().endsWith(".png") && !f.isDirectory()) {
                    f.delete();
                }
            }
        }

        // Page-number references are filled in now that breaks are final; anchors are collected
        // only when the state asks for them.
        if (res.pendingItems != null) {
            Map anchors = new HashMap();
            if (res.needsAnchorMap()) {
                rootLayout.collectAnchors(anchors);
            }
            for (Iterator i = res.pendingItems.iterator(); i.hasNext();) {
                RowBox container = (RowBox) i.next();
                for (Iterator j = container.getFloats().iterator(); j.hasNext();) {
                    ReferenceBox ref = (ReferenceBox) j.next();
                    String destination = ref.getCounterScope();
                    // A reference with no destination gets the last page number: with dpi 1 and 5
                    // entries it gets 1 + 5 - 1 = 5.
                    if (destination == null) {
                        ref.setNumber(res, dpi + res.entries.size() - 1);
                    } else {
                        int destPage = getRowIndexByKey(res, anchors, destination);
                        // A negative page index means the destination was not found, and the
                        // reference keeps its previous number.
                        if (destPage >= 0) {
                            ref.setNumber(res, countBreaksUpTo(res, destPage));
                        }
                    }
                }
                // The row width is recomputed because its numbers may have changed length.
                container.updateTotalWidth();
            }
        }

        int totalPageCount = ColorUtil.getMaxPageNumber(this.pageRange);

        int pageMax = Integer.MAX_VALUE;

        // Unless the property is set to "true" (in any case), the page count is cut to the last
        // page that findLastContentPage finds non-static.
        if (!"true".equalsIgnoreCase(doc.getProperty("melvatro.keep.trailing.blank.pages"))) {
             pageMax = findLastContentPage(doc, melvatro, scaler, res,
                                           documentHeight, res.entries.size());
        }

        totalPages = Math.min(res.entries.size(), pageMax);

        // The last footnote's float order can raise the page count so that the page holding it is
        // still painted.
        if (footnotes != null) {
            LinkAware lastFootnote = footnotes.get(footnotes.size() - 1);
            totalPages = Math.max(totalPages, lastFootnote.getFloatOrder());
        }


        int currentPageNumber = 1;

        int pageOffset = 0;
        // Paint loop: page i (0-based) is page number i + 1, and pageOffset is the top of its
        // slice in layout pixels.
        for (int i = 0; i < totalPages; i++) {
            melvatro.testTermination();
            int pageOffset2;
            // Pages past the stored breaks get a bottom of the previous top plus the state's
            // available extent.
            if (res.entries.size() < i + 1) {
                pageOffset2 = pageOffset + (int) res.getAvailableWidth();
            } else {
                pageOffset2 = res.entries.get(i).getPosition();
            }
            PageSize pagesize2 = pageSizeAt(currentPageNumber, totalPages);
            PageMargins pagemargins2 = marginsAt(currentPageNumber, totalPages);
            res.pageSize = pagesize2;
            res.pageMargins = pagemargins2;

            LinkAware bgBox = findPageBackground(currentPageNumber, totalPages, pageOffset2, documentHeight);
            LinkAware headerBox = findPageHeader(currentPageNumber, totalPages, pageOffset2, documentHeight);
            LinkAware footerBox = findPageFooter(currentPageNumber, totalPages, pageOffset2, documentHeight);
            LinkAware separator = getFootnoteSeparator();

            int pageRange = pageOffset2 - pageOffset;
            int preHeight = topHeight(headerBox);
            int postHeight = bottomHeight(footerBox);
            List pageFootnotes = collectFootnotes(currentPageNumber, res, separator, pageRange, preHeight, postHeight);
            int floatHeight = sumElementHeights(res, separator, pageFootnotes);
            // Body height in pixels, rounded: a 600-unit page with zero margins and scaler 1 gives
            // (int)(810 + 0.5) = 810, and with header 40, footer 30 and footnotes 50 it becomes
            // 690.
            int availableHeight = (int) ((pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff + 0.5f) - preHeight - postHeight - floatHeight;

            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);
            res.setWidthLimit(layoutWidth);
            // the last page's slice runs down to the page bottom, so positioned boxes below the
            // end of the flow are painted on it
            if (i == res.entries.size() - 1)
                pageRange = Math.max(pageRange, availableHeight);
            
            // The body slice passed to the page is capped at the available height, so the slice
            // never overlaps the footer or footnote area.
            res.beginPage(i + 1, pagesize2, this, scaler, pageOffset, Math.min(availableHeight, pageRange), 
                    headerBox == null ? 0f : headerBox.getOwnContentHeight(),
                    footerBox == null ? 0f : footerBox.getOwnContentHeight(), floatHeight);
            
            // The background is laid out against the full sheet height; the saved body height is
            // put back afterwards.
            float savedBaseHeight = res.getContentHeight();
            res.setContentHeight(pagesize2.height * scaler * resolutionCoeff);
            float bgHeight = (pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff;
            // The background is laid out at this page's offset and across the full sheet width,
            // not the width inside the margins.
            if (bgBox != null) {
                res.pushBox(new FloatPoint(0, pageOffset));
                res.setWidthLimit(pagesize2.width * scaler * resolutionCoeff);
                res.setPageHeight(bgHeight);
                res.setRowGap(bgHeight);
                // Page fields are numbered from dpi: with dpi 1, page 3 of 7 shows 3 and 7.
                bgBox.updatePageFields(dpi + currentPageNumber - 1, dpi + totalPages - 1);
                bgBox.layout(LayoutPhase.Special);
                bgBox.paint();
                res.endSection();
                // back to the body's height first: finishPage clips the body to it
                res.setContentHeight(savedBaseHeight);
                res.finishPage();
                res.popBox();
            }
            res.setContentHeight(savedBaseHeight);
            
            res.setPageHeight(bgHeight);
            // the body paints all its boxes and is clipped to this page's slice, so content past a
            // break waits for the next page; finishPage (after the background or the last page) had
            // turned that off
            res.setHasPendingBreak(true);
            // onStart and onEnd bracket the body paint, and the slice is filled before the root
            // box paints into it.
            res.onStart();
            res.fillRectD(0, 0, layoutWidth, pageRange);
            rootLayout.paint();
            res.onEnd();
            res.setRowGap(bgHeight);

            // The header is laid out and painted at the top of this page's slice.
            if (headerBox != null) {
                res.pushBox(new FloatPoint(0, pageOffset));
                headerBox.updatePageFields(dpi + currentPageNumber - 1, dpi + totalPages - 1);
                headerBox.layout(LayoutPhase.Special);
                headerBox.paint();
                res.popBox();
            }
            float offset2 = 0f;
            // The footer's bottom edge lands at pageOffset + bgHeight; offset2 keeps the height
            // used so far, counted up from the page bottom.
            if (footerBox != null) {
                offset2 = footerBox.getOwnContentHeight();
                res.pushBox(new FloatPoint(0, pageOffset + bgHeight - offset2));
                footerBox.updatePageFields(dpi + currentPageNumber - 1, dpi + totalPages - 1);
                footerBox.layout(LayoutPhase.Special);
                footerBox.paint();
                res.popBox();
            }

            // Footnotes stack upward from the footer, last one lowest, with the separator on top:
            // with bgHeight 810, footer 30, footnotes 20 and 25 and separator 5, they land at 755,
            // 735 and 730 below pageOffset.
            if (pageFootnotes != null && !pageFootnotes.isEmpty()) {
                for (int j = pageFootnotes.size() - 1; j >= 0; j--) {
                    LinkAware rb = (LinkAware) pageFootnotes.get(j);
                    offset2 += rb.getOwnContentHeight();
                    res.pushBox(new FloatPoint(rootLayout.offset.getX(), pageOffset + bgHeight - offset2));
                    rb.paint();
                    res.popBox();
                }
                if (separator != null) {
                    offset2 += separator.getOwnContentHeight();
                    res.pushBox(new FloatPoint(rootLayout.offset.getX(), pageOffset + bgHeight - offset2));
                    separator.paint();
                    res.popBox();
                }
            }

            res.endSection();

            // Each watermark without children, or whose first child lacks the
            // melvatro-pdfa-watermark style value, is painted; its position, angle, scale, opacity
            // and media come from its element's style.
            List watermarks = findWatermarks(currentPageNumber, totalPages, pageOffset2, documentHeight);
            boolean containsDemo = false;
            for (Iterator iter = watermarks.iterator(); iter.hasNext();) {
                LinkAware fobj = (LinkAware) iter.next();
                if (fobj.getElement().getChildCount() == 0
                        || fobj.getElement().getChild(0).getStyle().getStyleValue("melvatro-pdfa-watermark") == null) {
                    int left2 = fobj.getElement().getStyle().getInt("left", 0);
                    int top2 = fobj.getElement().getStyle().getInt("top", 0);
                    float angle2 = fobj.getElement().getStyle().getFloat("angle", 0f);
                    float scale2 = fobj.getElement().getStyle().getFloat("scale", 1f);
                    float opacity2 = fobj.getElement().getStyle().getFloat("opacity", 1f);
                    String media2 = fobj.getElement().getStyle().getStringOr("media", "").toLowerCase();
                    res.setWidthLimit(pagesize2.width * scaler * resolutionCoeff);
                    res.setPageHeight(bgHeight);
                    res.setRowGap(bgHeight);
                    FloatPoint dloc = res.getPosition();
                    // The negated current position is pushed before the watermark is drawn, and
                    // the offsets and scale are multiplied by scaler * 1.35 to match the page's
                    // pixel size.
                    res.pushBox(new FloatPoint(-dloc.getX(), -dloc.getY()));
                    res.beginWatermark(left2 * scaler * resolutionCoeff, top2 * scaler * resolutionCoeff, pagesize2, scale2 * scaler * resolutionCoeff, opacity2, scale2 * scaler * resolutionCoeff, angle2,
                            media2.indexOf("print") >= 0, media2.indexOf("screen") >= 0);

                    ((RenderBox) fobj).paint();

                    res.popBox();
                    res.resetWatermark();
                    res.endSection();
                    res.finishPage();
                }
              
                // containsDemo becomes true when a watermark's text holds "MELVATRO" together with
                // "DEMO" or "EVALUATION"; if none does, a missing or invalid license prints an
                // error line.
                containsDemo |= ((fobj.getElement().getText().contains("DEMO") | fobj.getElement().getText().contains("EVALUATION")) 
                        && fobj.getElement().getText().contains("MELVATRO"));
            }
            if (!containsDemo) {
                if (doc.getLicense() == null || doc.getLicense().invalid) {
                    System.err.println("ERROR: Corrupted MELVATRO library in use!");
                }
            }

            // The next page begins where this one ended.
            pageOffset = pageOffset2;

            // The graphics context is released after each page's drawing.
            if (res.graphics != null) {
                res.graphics.dispose();
            }

            melvatro.testTermination();
            // The post-increment moves the page number on even for pages that the range leaves
            // out, so numbering stays aligned with i + 1.
            if (ColorUtil.isPageIncluded(currentPageNumber++, totalPages, this.pageRange)) {            	
                if (outputDir == null) {
                    images.add(res.image);
                } else {
                    // Files are always encoded as png24, whatever imageType the pages were drawn
                    // with.
                    byte[] png = ImageBytes.encode(this, "png24", false, false, res.image);

                    FileOutputStream fos = new FileOutputStream(new File(outputDir, fileBaseName + (i > 0 ? "_" + i : "") + ".png"));
                    fos.write(png);
                    fos.flush();
                    fos.close();

                }
            }
       
            if (logger != null) {
                logger.report(40, "" + (i + 1));
            }

            // Painting stops once the page number passes the highest page the range allows.
            if (i + 1 > totalPageCount) {
                break;
            }
        }

        // The last placement is removed from the list that pageBreaks shares with res.entries.
        pageBreaks.remove(pageBreaks.size() - 1);
        if (logger != null) {
            logger.report(50, null);
        }

        return LineBreakResult.OK;
    }

    /**
     * Measures the bottom floats of each page to find where trailing blank pages start.
     */
    public int findLastContentPage(DocumentContext doc, MELVATRO melvatro, float scaler, ImageRenderer res, int documentHeight, int count)
            throws ForcedTerminationException, IOException, FileNotFoundException {

        // One Boolean per page is kept in page order, where TRUE means the root box and every
        // bottom float reported blank.
        float resolutionCoeff = 1.35f;
        List pageAbsenceMap = new ArrayList();

	    int currentPageNumber = 1;

	    int pageOffset = 0;
	    // Pages are visited in break order, using the same size, margin, header, footer and
	    // footnote lookups as the paint loop, but nothing is painted.
	    for (int i = 0; i < res.entries.size(); i++) { 

            melvatro.testTermination();
            int pageOffset2 = res.entries.get(i).getPosition();

            PageSize pagesize2 = pageSizeAt(currentPageNumber, totalPages);
            PageMargins pagemargins2 = marginsAt(currentPageNumber, totalPages);

            LinkAware headerBox = findPageHeader(currentPageNumber, totalPages, pageOffset2, documentHeight);
            LinkAware footerBox = findPageFooter(currentPageNumber, totalPages, pageOffset2, documentHeight);
            LinkAware separator = getFootnoteSeparator();

            int pageRange = pageOffset2 - pageOffset;
            int preHeight = topHeight(headerBox);
            int postHeight = bottomHeight(footerBox);
            // Truncated body height in pixels; a result below 2 ends the scan after this page.
            int bgHeight = (int) ((pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff);

            List pageFootnotes = collectFootnotes(currentPageNumber, res, separator, pageRange, preHeight, postHeight);
            int floatHeight = sumElementHeights(res, separator, pageFootnotes);
            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);

            res.setWidthLimit(layoutWidth);
            // The page is reset with no page size, only to place the slice and the header, footer
            // and footnote heights for the blank checks.
            res.resetPage(i + 1, null, this, scaler, pageOffset, pageRange,
                    headerBox == null ? 0f : headerBox.getOwnContentHeight(),
                    footerBox == null ? 0f : footerBox.getOwnContentHeight(), floatHeight);
            res.setContentHeight(pagesize2.height * scaler * resolutionCoeff);
            float bodyHeight = (pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff;
            // The page starts as static when the root box reports blank; each footnote and the
            // separator can then only turn it non-static.
            boolean staticPage = rootLayout.isBlank();
            res.clearPageCache();
            float offset2 = 0f;
            if (pageFootnotes != null && !pageFootnotes.isEmpty()) {
                for (int j = pageFootnotes.size() - 1; j >= 0; j--) {
                    LinkAware rb = (LinkAware) pageFootnotes.get(j);
                    offset2 += rb.getOwnContentHeight();
                    res.pushBox(new FloatPoint(rootLayout.offset.getX(), pageOffset + bodyHeight - offset2));
                    staticPage &= ((RenderBox2) rb).isBlank();
                    res.popBox();
                }
                if (separator != null) {
                    float bottomOffset = offset2 + separator.getOwnContentHeight();
                    res.pushBox(new FloatPoint(rootLayout.offset.getX(), pageOffset + bodyHeight - bottomOffset));
                    staticPage &= ((RenderBox2) separator).isBlank();
                    // Pages whose layout root and bottom floats all report static stay as trailing
                    // pages. The reverse scan below returns just past the last page recorded as
                    // non-static.
                    res.popBox();
                }
            }

	        // Each page's result is stored after the state is synced, and the next page starts at
	        // this page's bottom.
	        res.sync();
	        pageAbsenceMap.add(staticPage ? Boolean.TRUE : Boolean.FALSE);
	        pageOffset = pageOffset2;
            melvatro.testTermination();	    
	        if (i + 1 > count || bgHeight < 2) {
	            break;
	        }
	    }
        res.sync();
	    // Scans back from the last page: flags [FALSE, FALSE, TRUE, TRUE] return 2, and a list of
	    // all TRUE, or an empty one, returns 1.
	    for (int idx = pageAbsenceMap.size() - 1; idx >= 0; idx--) { 
	        if (Boolean.FALSE.equals((Boolean) pageAbsenceMap.get(idx))) {
                return idx + 1;
	        }
	    }
	    return 1;
    }
}
