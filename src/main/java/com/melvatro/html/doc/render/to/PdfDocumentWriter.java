/*
 * Lays out a document context and writes it as a PDF through a PdfRenderer. render picks a screen
 * width and zoom from the first page's size and margins, builds and lays out the root box, and
 * widens it until the preferred-width pass reports OK. It then cuts the laid-out height into page
 * slices, recorded as placements in the renderer's entries list. After bookmarks, fixed elements
 * and link page numbers are resolved, findLastNonBlankPage trims trailing blank pages and each
 * page in range is painted: background, body slice, header, footer, floats, separator and
 * watermarks. The setters store fields that render reads, so they take effect only when called
 * before render.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfStandard;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.LinkRenderBox;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.ReferenceBox;
import com.melvatro.html.doc.util.FloatPoint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PdfDocumentWriter extends BaseRenderer {
    /**
     * Handed to the renderer at the start of render; it can be left null, in which case encryption
     * falls back to a fixed string.
     */
    private String password;
    private int encryptionPermissions;
    private int encryptionLevel;
    /**
     * Set only by the second constructor, which the first one calls; the third constructor leaves
     * it null.
     */
    private PdfStandard pdfProfile;
    /**
     * Added only to the total-pages value handed to page fields and references (dpi + page count -
     * 1 + pageOffset), never to the current page number.
     */
    private int pageOffset;
    /**
     * Each entry is passed to addMetadata after all pages are painted, just before the output is
     * written.
     */
    private Map<String, String> metadata;
    /**
     * Handed to the renderer once, before the body of the first written page is painted.
     */
    private String diagnostics;
    /**
     * Set only by the first constructor and compared with "pdfa" and "pdfua" when watermarks are
     * drawn; with the other constructors it stays null, which matches neither.
     */
    private String format;

    /**
     * The form MELVATRO uses: the format is "pdf", "pdfa" or "pdfua".
     */
    public PdfDocumentWriter(int width, String range, String format, Vector<StatusMessage> statusMessages) {
        // standardFor runs as an argument to this(...), before the instance exists, which is why
        // it is static; the format string is stored only once the other constructor returns.
        this(width, range, standardFor(format), Constants.LogLevel.NORMAL, statusMessages);
        this.format = format;
    }

    /**
     * "pdfa" asks for PDF/A-1b (PDF 1.4) and "pdfua" for PDF/UA-1 with PDF/A-2a (PDF 1.7); any
     * other format gives plain PDF 1.7.
     */
    static PdfStandard standardFor(String format) {
        // An IOException while building either standard is caught and ignored, so the method falls
        // through to plain PDF 1.7.
        try {
            if ("pdfa".equals(format)) {
                return new PdfStandard(PdfStandard.PDF_A_1B);
            }
            if ("pdfua".equals(format)) {
                return new PdfStandard(PdfStandard.PDF_A_2A).withStandard(PdfStandard.PDF_UA_1);
            }
        } catch (IOException e) {
        }
        // Reached for null or unknown formats, and whenever building a PDF/A or PDF/UA standard
        // threw.
        return PdfStandard.PDF_1_7;
    }

    /**
     * Sets the geometry, range, profile and logging inputs only; password, encryption,
     * diagnostics, format and metadata keep their defaults until the setters are called.
     */
    public PdfDocumentWriter(int width, String pageRange, PdfStandard profile, Constants.LogLevel logLevel, Vector<StatusMessage> statusMessages) {
        this.screenWidth = width;
        this.pageRange = pageRange;
        this.pdfProfile = profile;
        this.statusMessages = statusMessages;
        this.logLevel = logLevel;
    }

    /**
     * currentPage is not stored, and pageRange, the profile and statusMessages are not set by this
     * constructor.
     */
    public PdfDocumentWriter(int width, int currentPage, Constants.LogLevel logLevel) {
        this.screenWidth = width;
        this.logLevel = logLevel;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Both values are passed to setEncryption in render, and only a positive encryption level makes
     * that call.
     */
    public void setEncryption(int permissions, int level) {
        this.encryptionPermissions = permissions;
        this.encryptionLevel = level;
    }

    /**
     * Encryption with these permission bits at level 2 (RC4, 128 bit), the level merged output is
     * written with.
     */
    public void setPermissionBits(int permissionBits) {
        setEncryption(permissionBits, 2);
    }

    public void setDiagnostics(String diagnostics) {
        this.diagnostics = diagnostics;
    }

    /**
     * Drives the whole conversion: geometry, layout, paging, page-number resolution, painting of
     * every page in range, then writing to out. The layout results only steer the loops inside;
     * the method itself returns OK once writing finishes.
     */
    @Override
    public LineBreakResult render(DocumentContext ctx, MELVATRO melvatro, int htmlWidth, OutputStream out) throws IOException {
        BoxElement root = ctx.getRootElement();
        // Page 1 of a one-page document decides the screen geometry and zoom for the whole run;
        // later pages differ only through page sizes and zooms carried by breaks.
        PageSize pgSpecSize = pageSizeAt(1, 1);
        PageMargins pageMargins = marginsAt(1, 1);

        // A positive screenWidth field is taken as the screen width. Otherwise htmlWidth is used unless the
        // branch below replaces it.
        int screenWidth = this.screenWidth > 0 ? this.screenWidth : htmlWidth;
        // Display width in PDF units, for example a 595-wide page with 50-unit margins on each
        // side gives 495.
        float dispWidth = pgSpecSize.width - pageMargins.left - pageMargins.right;
        // Maps layout units to PDF units; in the else branch a display width of 495 against a
        // screen width of 990 gives 0.5.
        float preferredZoom;
        // A negative screenWidth field selects a fixed 1.35 ratio, with a zoom of 1 / 1.35. For example,
        // 500 units of display width give a screen width of 675.
        if (this.screenWidth < 0) {
            screenWidth = (int) (dispWidth * 1.35f + .5f);
            // Storing the derived width makes the field positive, so a later render on the same
            // writer takes the plain branch and reuses this width.
            this.screenWidth = screenWidth;
            preferredZoom = 0.7407407f;
        } else
            preferredZoom = dispWidth / screenWidth;

        // Printable page height in layout units; with zoom 0.5 a 700-unit printable height gives
        // 1400.
        int screenHeight = (int) ((pgSpecSize.height - pageMargins.top - pageMargins.bottom) / preferredZoom);

        PdfRenderer renderer;

        renderer = new PdfRenderer(melvatro,
                this,
                pdfProfile,
                this.logLevel,
                screenWidth, screenHeight,
                ctx.isPdfFormsEnabled(),
                ctx.getFontCache(),
                this.statusMessages,
                this.logger);

        // The renderer is registered as the context's layout state before layoutElement builds the
        // box tree below.
        ctx.setLayoutState(renderer);
        // the first page's size until the pages begin (image boxes cap their height by its shape)
        renderer.pageSize = pgSpecSize;

        renderer.setZoom(preferredZoom);
        renderer.setPassword(this.password);
        // A positive encryption level turns on encryption. With no password set, the string "empty" is
        // used.
        if (encryptionLevel > 0) {
            renderer.setEncryption(encryptionPermissions, encryptionLevel);
            if (this.password == null)
                renderer.setPassword("empty");
        }
        // The writer's author goes in first; the style property is only consulted further down
        // when this field is null.
        renderer.setAuthor(this.author);
        renderer.setDocumentTitle(this.documentTitle);
        renderer.setInitialPageNumber(this.dpi);
        renderer.setStyleContext(this.logger);
        renderer.setProperties(properties);
        renderer.setDebug(ctx.getBookmarksEnabled());
        renderer.setStyleContext(ctx.getProgressTracker());
        renderer.setBaseUrl(ctx.getBaseUrl());
        renderer.setPdfInfo(ctx.getLicense());

        if (ctx.isOutlinesFromAnchors())
            renderer.setInline(true);
        if (ctx.isOutlinesFromHeadings()) {
            renderer.setBuffering(true);
        }
        melvatro.testTermination();

        // A writer-level author wins; the style property "author" is read only when this.author is
        // null, and nothing is set if it is absent too.
        String author = null;
        if (this.author == null) {
            author = ctx.getStyleProperty("author");
            if (author != null)
                renderer.setAuthor(author);
        } else
            author = this.author;

        // description and subject are both passed to setAnchorName; when both are present, subject
        // is passed last.
        String desc = ctx.getStyleProperty("description");
        if (desc != null)
            renderer.setAnchorName(desc);
        String subject = ctx.getStyleProperty("subject");
        if (subject != null)
            renderer.setAnchorName(subject);
        String keywords = ctx.getStyleProperty("keywords");
        if (keywords != null)
            renderer.setKeywords(keywords);

        // The box tree is built from the root element with this renderer and kept in rootLayout,
        // which the paging, painting and blank-page passes all read.
        this.rootLayout = (RenderBox2) this.layoutElement(root, false, null, null, new RendererFactory(false), renderer, ctx);

        if (logger != null)
            logger.report(15, null);

        // Resolved height of the whole flow in layout units; it is handed to every page geometry
        // helper below as the document height.
        int contentHeight = rootLayout.getResolvedHeight();
        // Page 1's content height, with no page size override, offset 0 and no wrapping, becomes
        // the renderer's starting content height.
        renderer.setContentHeight((float) computeContentHeight(1, 1, null, 0,
                contentHeight, preferredZoom, false, false, renderer));
        renderer.setHorizontalPadding(pageMargins.left + pageMargins.right);

        melvatro.testTermination();

        // widen the layout until the content fits the preferred width
        LineBreakResult result = rootLayout.layout(RenderBox.LayoutPhase.PreferredWidth);
        // lastWidth holds the most recent required width, so the loop can count failing passes
        // that ask for the same width again.
        int lastWidth = (int) result.requiredWidth;
        // Each failing pass invalidates the layout and retries at the width the pass asked for.
        // The counter grows only when consecutive failing passes report the same width and resets
        // when the width changes; at 1001 repeats the loop logs and stops, keeping the last width
        // tried.
        for (int bigStepPanicCntr = 0; result != LineBreakResult.OK; ) {
            if (logger != null) {
                logger.report(20, null);
            }
            rootLayout.invalidateLayout();
            screenWidth = (int) result.requiredWidth;
            renderer.forcedLayout = true;
            renderer.setWidthLimit((float) screenWidth);
            result = rootLayout.layout(RenderBox.LayoutPhase.PreferredWidth);
            if (result != LineBreakResult.OK) {
                if ((int) result.requiredWidth == lastWidth)
                    bigStepPanicCntr++;
                else {
                    lastWidth = (int) result.requiredWidth;
                    bigStepPanicCntr = 0;
                }
            }

            if (bigStepPanicCntr > 1000) {
                ctx.getFontCache().fileCache.log(16, "panic loop exit PDF1");
                break;
            }
        }
        // The font cache's temporary data is cleared once widening has ended.
        ctx.getFontCache().clearTempCache();

        melvatro.testTermination();

        // The final outer width is the last width tried, or the starting screen width when the
        // first pass was already OK.
        rootLayout.setOuterWidth(screenWidth);
        if (logger != null) {
            logger.report(25, null);
        }

        // renderIdx is the top of the current page slice in layout units; elementHeight is set
        // only for breaks that define their own page geometry.
        int pageNum = 0;
        int renderIdx = 0;
        int elementHeight = 0;
        Math.max(rootLayout.getOuterHeight(), rootLayout.getOrder());

        // Footnote state is reset before any break or page count is computed.
        resetFootnotes();

        // Zero means normal paging; any other value takes the single-page branch below.
        if (melvatro.getFitPageVertically() == 0) {
            renderer.setHasPendingBreak(true);
            // apply the already known page breaks, in their order once laid out
            renderer.sortAndMerge(false);
            // Each break collected during layout is invalidated, its pending offset recomputed and
            // lastBreakOffset moved to its position, so every later break sees the offsets set by
            // the earlier ones.
            for (LayoutState.Placement pageBreak : renderer.entries) {
                pageBreak.invalidate();
                rootLayout.getPendingOffset(pageBreak);
                renderer.pendingBox = null;
                renderer.lastBreakOffset = pageBreak.getPosition();
            }

            // pageBreaks now refers to the same list object as renderer.entries, so breaks added
            // below are seen through both names.
            pageBreaks = renderer.entries;

            Math.max(rootLayout.getOuterHeight(), rootLayout.getOrder());
            int bigStepPanicCntr = 0;
            int lastRenderedIdx = renderIdx;
            // Each pass handles the slice starting at renderIdx: a slice cut short by the break
            // limit is skipped with continue, otherwise the range is rendered to find where the
            // page ends, a placement is added and renderIdx advances. Paging ends when renderIdx
            // passes the larger of the root's outer height and order, when an OK slice has nothing
            // below it, or through the panic counter.
            while (true) {
                melvatro.testTermination();
                int contentDimsUp = Math.max(rootLayout.getOuterHeight(), rootLayout.getOrder());
                // The test uses > rather than >=, so a slice starting exactly at the end still
                // gets a pass.
                if (renderIdx > contentDimsUp) {
                    break;
                }
                // The counter grows while renderIdx stays where the last pass started.
                if (lastRenderedIdx == renderIdx) {
                    bigStepPanicCntr++;
                } else
                    bigStepPanicCntr = 0;
                lastRenderedIdx = renderIdx;

                // 1001 consecutive passes starting at the same renderIdx end paging with a log
                // entry.
                if (bigStepPanicCntr > 1000) {
                    ctx.getFontCache().fileCache.log(16, "panic loop exit PDF2");
                    break;
                }

                // pageNum counts passes, including those that only skip ahead with continue, so it
                // can run ahead of the number of pages.
                pageNum++;

                // A null result means the slice uses the standard page geometry.
                LayoutState.Placement pageBreak = findPageBreak(renderIdx);
                float zoomPageRatio = 1;
                int newContentHeight0;
                int newContentHeight;
                // A non-forced break takes this branch when it has positive bounds (resolved
                // against its box's element when it has one), its own page size, or is wrapped.
                if (pageBreak != null && !pageBreak.forced && (pageBreak.bounds != null
                        && pageBreak.bounds.resolveFloat(1f, pageBreak.box == null ? null : pageBreak.box.getElement()) > 0f
                        || pageBreak.pageSize != null || pageBreak.wrapped)) {
                    // the break defines its own page size or zoom
                    int maxContentHeight1 = computePageWidth(pageNum, 0, pageBreak.pageSize, renderIdx, contentHeight, preferredZoom, pageBreak.wrapped, renderer);
                    if (pageBreak.wrapped) {
                        renderer.enablePageZoom();
                    }
                    if (maxContentHeight1 > 0 && pageBreak.bounds != null
                            && pageBreak.bounds.resolveFloat(1f, pageBreak.box == null ? null : pageBreak.box.getElement()) > 0f) {
                        // The ratio scales the slice to the requested bounds, for example bounds
                        // of 600 against a computed 800 give 0.75, shrinking both the width limit
                        // and the slice height by a quarter.
                        zoomPageRatio = pageBreak.bounds.resolveFloat(1f, pageBreak.box == null ? null : pageBreak.box.getElement()) / maxContentHeight1;
                    }
                    renderer.setWidthLimit(maxContentHeight1 * zoomPageRatio);
                    newContentHeight0 = computeContentHeight(pageNum, 0, pageBreak.pageSize, renderIdx, contentHeight, preferredZoom, pageBreak.wrapped, true, renderer);
                    int newContentHeightAdj = (int) (newContentHeight0 * zoomPageRatio);
                    // computeBreakLimit can cut the slice short; Math.max keeps the result at 1 or
                    // more, so a skip always moves renderIdx forward.
                    newContentHeight = Math.max(1, computeBreakLimit(renderIdx, pageNum, newContentHeightAdj));
                    elementHeight = computeElementHeight(renderer, pageNum, 0, renderIdx, contentHeight, newContentHeight);
                    // A cut slice is skipped without rendering: renderIdx moves past it, the
                    // last-break fields record it and the next pass starts there.
                    if (newContentHeight < newContentHeightAdj) {
                        renderIdx += newContentHeight;
                        renderer.lastBreakStart = renderIdx;
                        renderer.lastBreakHeight = newContentHeight;
                        continue;
                    }
                    if (renderer.lastBreakStart == renderIdx && newContentHeight == 0) {
                        break;
                    }
                    renderer.lastBreakStart = renderIdx;
                    renderer.lastBreakHeight = newContentHeight;
                } else {
                    // A forced break drops any page zoom left by an earlier wrapped break.
                    if (pageBreak != null && pageBreak.forced) {
                        renderer.resetPageZoom();
                        zoomPageRatio = 1;
                    }

                    // zoomPageRatio is 1 throughout this branch, so the width is the computed page
                    // width truncated to an int.
                    renderer.setWidthLimit((float) (int) (computePageWidth(pageNum, 0, pageBreak != null ? pageBreak.pageSize : null,
                            renderIdx, contentHeight, preferredZoom, false, renderer) * zoomPageRatio));
                    newContentHeight0 = computeContentHeight(pageNum, 0, pageBreak != null ? pageBreak.pageSize : null, renderIdx, contentHeight, preferredZoom, false, true, renderer);
                    newContentHeight = computeBreakLimit(renderIdx, pageNum, (int) (newContentHeight0 * zoomPageRatio));
                    // When the break limit comes back 0, the heights are computed once more with
                    // the same arguments.
                    if (newContentHeight == 0) {
                        newContentHeight0 = computeContentHeight(pageNum, 0, pageBreak != null ? pageBreak.pageSize : null, renderIdx, contentHeight, preferredZoom, false, true, renderer);
                        newContentHeight = computeBreakLimit(renderIdx, pageNum, (int) (newContentHeight0 * zoomPageRatio));
                    }
                    // Unlike the other branch, a slice skipped here leaves lastBreakStart and
                    // lastBreakHeight unchanged.
                    if (newContentHeight < (int) (newContentHeight0 * zoomPageRatio)) {
                        renderIdx += newContentHeight;
                        continue;
                    }
                    // Ends paging when the previous slice also started here and no height is left.
                    if (renderer.lastBreakStart == renderIdx && newContentHeight == 0) {
                        break;
                    }
                    renderer.lastBreakStart = renderIdx;
                    renderer.lastBreakHeight = newContentHeight;
                }

                renderer.clearPageCache();
                melvatro.testTermination();
                List useBreaks = new ArrayList();
                // The slice is rendered from renderIdx over its full unscaled height times the
                // ratio; when the result is not OK, useBreaks holds the candidate break positions
                // read below.
                result = rootLayout.renderRange(useBreaks, renderIdx, (int) (newContentHeight0 * zoomPageRatio));
                if (LineBreakResult.OK != result) {
                    // take the best of the proposed break positions
                    Collections.sort(useBreaks, renderer.entryOrder);
                    int sizeFit = 0;
                    LayoutState.Placement bestBreak = (LayoutState.Placement) useBreaks.get(sizeFit);
                    // The chosen break joins entries and the renderer is synced before the break's
                    // offset is recomputed.
                    renderer.entries.add(bestBreak);
                    renderer.sync();
                    melvatro.testTermination();
                    bestBreak.invalidate();
                    rootLayout.getPendingOffset(bestBreak);
                    renderer.lastBreakOffset = bestBreak.getPosition();
                    // A break at the slice's own top would leave an empty page, so a forced
                    // placement at renderIdx + newContentHeight is added and the full height kept;
                    // otherwise the page ends at the break, for example a break at 1900 with
                    // renderIdx 1000 gives a 900-high page.
                    if (bestBreak.getPosition() == renderIdx) {// total overflow
                        LayoutState.Placement breakOverflow = new LayoutState.Placement(rootLayout, true, renderIdx
                                + newContentHeight);
                        renderer.entries.add(breakOverflow);
                    } else {
                        newContentHeight = bestBreak.getPosition() - renderIdx;
                    }
                } else if (contentDimsUp > renderIdx + newContentHeight && (!pageBreaks.isEmpty() || rootLayout.getOuterHeight() > renderIdx + newContentHeight)) {
                    // An OK slice with content still below it gets a forced break at its bottom,
                    // provided breaks already exist or the root's outer height reaches past the
                    // slice; otherwise the final else ends paging.
                    LayoutState.Placement lastPageBreak = new LayoutState.Placement(rootLayout, true, renderIdx
                            + newContentHeight);
                    renderer.entries.add(lastPageBreak);
                    rootLayout.getPendingOffset(lastPageBreak);
                    renderer.lastBreakOffset = lastPageBreak.getPosition();
                } else {
                    break;
                }

                // For a chosen break this adds the distance to the break, for a forced one the
                // full slice height.
                renderIdx += newContentHeight;
                renderer.setHasPendingBreak(true);
                Collections.sort(useBreaks, renderer.entryOrder);
            }

        } else {
            // fit the whole document on one page
            int fullHeight = melvatro.getHeight(htmlWidth) + computeBreakOffset(renderer, 1, melvatro.getHeight(htmlWidth));
            int maxContentHeight1 = (int) (pgSpecSize.height - pageMargins.top - pageMargins.bottom);
            // Integer division: the quotient is 0 when the document is taller than the printable
            // height, so any positive zoom is replaced by the ratio, e.g. 700 printable against
            // 1400 gives 0.5. When it fits, the quotient is at least 1 and a zoom below 1 is kept.
            if ((maxContentHeight1 / fullHeight) < preferredZoom)
                preferredZoom = ((float) maxContentHeight1) / fullHeight;
            // Breaks found during layout are cleared so the document forms a single page.
            if (renderer.entries != null)
                renderer.entries.clear();
            pageBreaks = renderer.entries;
            pageNum++;
        }

        renderer.sync();

        // A placement built from rootLayout closes the list; when the last recorded break sits at
        // renderIdx + elementHeight it is removed first, so both do not mark the same position.
        LayoutState.Placement lastPage = new LayoutState.Placement(rootLayout, false);
        if (pageBreaks != null && pageBreaks.size() > 0)
            if (lastPage.getPosition() == renderIdx + elementHeight)
                pageBreaks.remove(pageBreaks.size() - 1);
        renderer.addEntry(lastPage);

        renderer.setHasPendingBreak(true);
        // finishLayout runs only after the closing placement is in entries.
        renderer.finishLayout();

        pageBreaks = renderer.entries;
        // the TOC's page numbers: the page of each heading it links to
        if (ctx.getTocTable() != null) {
            Map<String, String> tocPages = new HashMap<String, String>();
            // The map is filled from the finished entries and then handed to the TOC table as it
            // renders.
            renderer.fillPageNumbers(tocPages);
            ctx.getTocTable().render(renderer, tocPages);
        }
        if (logger != null)
            logger.report(30, null);

        melvatro.testTermination();
        com.melvatro.util.ColorUtil.getMaxPageNumber(this.pageRange);

        Math.max(rootLayout.getOuterHeight(), rootLayout.getOrder());

        if (ctx.getBookmarksEnabled()) {
            renderer.sync();
            Map layoutCache = new HashMap();
            // The page map and the root's anchors are gathered into one map before the bookmarks
            // box is laid out at the root's outer width.
            renderer.collectPageMap(layoutCache);

            rootLayout.collectAnchors(layoutCache);

            renderer.setWidthLimit(rootLayout.getOuterWidth());

            bookmarksBox.layout(RenderBox.LayoutPhase.Special);
            renderer.restoreTransform();
            renderer.sync();

            if (logger != null)
                logger.report(35, null);
        }

        // fixed position elements
        if (watermarks != null) {
            renderer.clearPageCache();

            // Free height in layout units, the printable height divided by the zoom; 700 at zoom
            // 0.5 gives 1400.
            float screenHeightUsed = pgSpecSize.height - pageMargins.top - pageMargins.bottom;
            float screenHeightFree = screenHeightUsed / preferredZoom;

            // Each fixed element gets page fields for the first page (dpi) and the total, is laid
            // out, and its style's left, top, angle, scale, opacity and media set up a watermark;
            // the resulting text content stays on the box for the per-page drawCheckedText calls
            // below.
            for (LinkAware fixedElement : watermarks) {
                ((LinkRenderBox) fixedElement).updatePageFields(
                        dpi, dpi + renderer.entries.size() - 1 + pageOffset);

                ((LinkRenderBox) fixedElement).layout(RenderBox.LayoutPhase.PreferredWidth);

                int layerLeft = fixedElement.getElement().getStyle().getInt("left", 0);
                int layerTop = fixedElement.getElement().getStyle().getInt("top", 0);
                float layerAngle = fixedElement.getElement().getStyle().getFloat("angle", 0f);
                float layerZ = fixedElement.getElement().getStyle().getFloat("scale", 1f);
                float layerOpacity = fixedElement.getElement().getStyle().getFloat("opacity", 1f);
                // media is matched by lower-cased substring, so a value of "Print, Screen" sets
                // both flags.
                String mediaTest = (fixedElement.getElement().getStyle().getStringOr("media", "")).toLowerCase();

                ((LinkRenderBox) fixedElement).textContent = renderer.beginWatermark(
                        layerLeft, layerTop, pgSpecSize, preferredZoom, layerOpacity, layerZ, layerAngle,
                        mediaTest.indexOf("print") >= 0,
                        mediaTest.indexOf("screen") >= 0);

                renderer.setPageHeight(screenHeightFree);
                renderer.setPadding(screenHeightFree);
                ((LinkRenderBox) fixedElement).paint();
                renderer.resetWatermark();
                renderer.restoreTransform();
            }
        }

        // resolve link targets to page numbers
        if (renderer.pendingItems != null) {
            Map layoutSizeCache = new HashMap();
            // Anchors are collected only when the renderer asks for an anchor map; otherwise the
            // lookups below run on an empty map.
            if (renderer.needsAnchorMap())
                rootLayout.collectAnchors(layoutSizeCache);
            for (RowBox renderLine : renderer.pendingItems) {
                for (ReferenceBox bookmark : renderLine.getFloats()) {
                    // A reference without a counter scope gets the last page number; the others
                    // look up their key and get the count of breaks up to the row found. A
                    // negative lookup leaves the number unset.
                    String keyToPage = bookmark.getCounterScope();
                    if (null == keyToPage) {
                        bookmark.setNumber(renderer,
                                dpi + renderer.entries.size() - 1 + pageOffset);
                        continue;
                    }
                    int pageTarget = getRowIndexByKey(renderer, layoutSizeCache, keyToPage);
                    if (pageTarget >= 0) {
                        bookmark.setNumber(renderer, countBreaksUpTo(renderer, pageTarget));
                    }
                }
                // Each line's width is updated only once all its references have numbers.
                renderLine.updateTotalWidth();
            }
        }

        pageNum = 1;
        // The highest page the range allows; it caps both the blank-page search and the painting
        // loop.
        int maxPageNum = com.melvatro.util.ColorUtil.getMaxPageNumber(this.pageRange);
        int startOffset = 0;
        if (logger != null)
            logger.setStepSize(Math.min(maxPageNum, renderer.entries.size()));
        int lastPageIdx = Integer.MAX_VALUE;
        // Unless the property is "true" in any letter case, trailing blank pages are cut:
        // lastPageIdx becomes the 1-based index of the last page that is not blank.
        if (!"true".equalsIgnoreCase(ctx.getProperty("melvatro.keep.trailing.blank.pages"))) {
            lastPageIdx = findLastNonBlankPage(
                    melvatro,
                    preferredZoom,
                    renderer,
                    contentHeight,
                    pageNum,
                    startOffset,
                    maxPageNum);
        }
        // With the property set, lastPageIdx stays at Integer.MAX_VALUE and totalPages is the
        // entry count.
        totalPages = Math.min(renderer.entries.size(), lastPageIdx);

        // The last float element's baseline can raise the page count. When footnotes is not
        // null, it must not be empty.
        if (footnotes != null) {
            LinkAware lastFootnote = footnotes.get(footnotes.size() - 1);
            totalPages = Math.max(totalPages, lastFootnote.getFloatOrder());
        }

        // page preparation
        boolean clameLogo = ctx.markArtifacts();
        // Carried from page to page: pageOffsetCurr is the top of the current slice, while
        // pageZoom, complexPageZoomedCurr and sizeOrigCurr are set at the end of each page from
        // its break and apply to the next one.
        int pageNumCurr = 1, pageOffsetCurr = 0;
        float pageZoom = 1;
        boolean complexPageZoomedCurr = false;
        boolean inlineMode = false;
        PageSize sizeOrigCurr = null;
        // page iteration
        for (int pageRenderIdx = 0; (pageRenderIdx < totalPages) && (pageRenderIdx < renderer.entries.size()); pageRenderIdx++) {
            LayoutState.Placement pageEdgeCurr = (LayoutState.Placement) renderer.entries.get(pageRenderIdx);

            int pageEnd = pageEdgeCurr.getPosition();
            // a page out of the output range is not written, as in the image driver
            if (!com.melvatro.util.ColorUtil.isPageIncluded(pageRenderIdx + 1, totalPages, this.pageRange)) {
                // A skipped page still moves the offset and page number so later pages keep their
                // positions; continue skips the zoom and page size carry-over at the end of the
                // loop.
                pageOffsetCurr = pageEnd;
                pageNumCurr++;
                continue;
            }

            // a page size set by the previous page break wins over the standard one
            PageSize sizeOrigCurrTmp0 = (sizeOrigCurr != null ? sizeOrigCurr : pageSizeAt(pageNumCurr, totalPages));
            PageMargins pageMarginsCurrTmp0 = marginsAt(pageNumCurr, totalPages);
            LinkAware pageBackground = findPageBackground(pageNumCurr, totalPages, pageEnd, contentHeight);
            LinkAware pageHeader = findPageHeader(pageNumCurr, totalPages, pageEnd, contentHeight);
            LinkAware pageFooter = findPageFooter(pageNumCurr, totalPages, pageEnd, contentHeight);
            LinkAware separator = getEndnoteSeparator();

            // Slice height, for example a break at 2400 after one at 1200 gives 1200.
            int contentHeightCurr = pageEnd - pageOffsetCurr;

            int contentOffsetCurrTmp0 = topHeight(pageHeader);
            int bottomHeightCurr = bottomHeight(pageFooter);
            // Used only at the end of the pass, where a value under 2 stops the loop.
            int maxContentHeight1 = computeContentHeight(pageNumCurr, totalPages, sizeOrigCurrTmp0,
                    pageOffsetCurr, contentHeight, preferredZoom, complexPageZoomedCurr, false, renderer);

            // The page's footnotes are gathered first, so their total height, separator included,
            // can be reserved on the page.
            List pageFootnotes = collectFootnotes(pageNumCurr, renderer, separator, contentHeightCurr,
                    contentOffsetCurrTmp0, bottomHeightCurr);
            int totalFloatCurr = sumElementHeights(renderer, separator, pageFootnotes);

            int contentWidthCurr = computePageWidth(pageNumCurr, totalPages, sizeOrigCurrTmp0,
                    pageOffsetCurr, contentHeight, preferredZoom, complexPageZoomedCurr, renderer);
            renderer.setWidthLimit(contentWidthCurr * pageZoom);

            // The zoom passed is divided by pageZoom; on a zoomed page the header, footer and
            // float heights are passed as 0, and the body is shifted by a pushBox further down
            // instead.
            renderer.beginPage(pageRenderIdx + 1, sizeOrigCurrTmp0, this, preferredZoom / pageZoom, pageOffsetCurr,
                    contentHeightCurr, complexPageZoomedCurr ? 0f : pageHeader == null ? 0f
                            : pageHeader.getOwnContentHeight() * pageZoom,
                    complexPageZoomedCurr ? 0f : pageFooter == null ? 0f
                            : (pageFooter.getOwnContentHeight() * pageZoom),
                    complexPageZoomedCurr ? 0f : totalFloatCurr);

            // The zoomed state is read back from the renderer after beginPage and drives the
            // shift, header and footer handling for the rest of this page.
            complexPageZoomedCurr = renderer.zoomed;

            // The diagnostics text is written once, before the first page only.
            if (!inlineMode) {
                renderer.setDiagnostics(this.diagnostics);
                inlineMode = true;
            }

            // The content height is saved here, replaced by the full page height in layout units
            // plus 1 for the background, and put back once the background is done.
            float actualScaledX = renderer.getContentHeight();

            renderer.setContentHeight(sizeOrigCurrTmp0.height / preferredZoom + 1f);

            float pageHeightUsed = sizeOrigCurrTmp0.height - pageMarginsCurrTmp0.top - pageMarginsCurrTmp0.bottom;
            float pageHeightFree = pageHeightUsed / preferredZoom;

            if (null != pageBackground) {
                if (clameLogo) {
                    renderer.beginArtifact(null, sizeOrigCurrTmp0.width / preferredZoom + 1f, pageHeightFree, null,
                            "page background");
                }
                // Pushed at the slice top, so the background paints relative to this page.
                renderer.pushBox(new FloatPoint(0f, pageOffsetCurr)); // local page context
                renderer.setWidthLimit(sizeOrigCurrTmp0.width / preferredZoom + 1f);

                renderer.endInline();
                // the background is laid out and painted down the whole page (as wide as it is
                // high), not in the body's page height and slice
                float bodyPaintLimit = renderer.getAvailableWidth(), bodyPageHeight = renderer.getPageHeight();
                renderer.setPageHeight(renderer.getContentHeight());
                renderer.setAvailableWidth(renderer.getContentHeight());
                ((LinkRenderBox) pageBackground).updatePageFields(dpi + pageNumCurr - 1, dpi
                        + totalPages - 1 + pageOffset);
                ((LinkRenderBox) pageBackground).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pageBackground).paint();
                // The body's paint limit and page height saved above are put back after the
                // background paints.
                renderer.setAvailableWidth(bodyPaintLimit);
                renderer.setPageHeight(bodyPageHeight);
                renderer.resetWatermark();
                renderer.restoreTransform();
                renderer.finishPage();
                renderer.popBox();
                if (clameLogo) {
                    renderer.endArtifact();
                }
            }

            renderer.setContentHeight(actualScaledX);
            // the last page's slice runs down to the page bottom, so positioned boxes below the
            // end of the flow are painted on it
            if (pageRenderIdx == renderer.entries.size() - 1) {
                contentHeightCurr = Math.max(contentHeightCurr, (int) actualScaledX);
                renderer.setAvailableWidth(contentHeightCurr);
            }
            renderer.beginInline();
            // the body paints the boxes that reach into its slice and is clipped to it below;
            // finishPage (after the background or the last page) had turned that off
            renderer.setHasPendingBreak(true);

            // On a zoomed page the root content is shifted by the footer and float heights, scaled
            // by pageZoom, only while rootLayout.paint() runs.
            if (complexPageZoomedCurr) {
                renderer.pushBox(new FloatPoint(pageZoom * ((pageFooter == null ? 0
                        : pageFooter.getOwnContentHeight()) + totalFloatCurr), 0f));
            }

            // main page contents
            melvatro.testTermination();
            // the body is clipped to this page's slice, so content past a break waits for the next page
            renderer.onStart();
            // The whole slice rectangle is filled before the root paints into it.
            renderer.fillRectD(0, 0, contentWidthCurr, contentHeightCurr);
            rootLayout.paint();
            renderer.onEnd();

            melvatro.testTermination();

            if (complexPageZoomedCurr) {
                renderer.popBox();
            }

            renderer.resetWatermark();
            renderer.restoreTransform();
            renderer.finishPage();

            renderer.setWidthLimit((float) contentWidthCurr);
            // preferredZoom is saved here and written back, together with the renderer's scale,
            // after the floats are painted.
            float previousZoom = preferredZoom;
            // The renderer's current scale; page widths for the header and footer artifacts are
            // divided by it.
            float lineBufferX = renderer.getScale();

            renderer.setScale(lineBufferX);
            renderer.setPageHeight(pageHeightFree);
            // out of the body's clip (finishPage above) into the page area inside the margins,
            // header and footer bands included
            renderer.setRowGap(pageHeightFree);

            // Saved before the header and footer paint and restored right after them.
            float pageBufferY = renderer.getContentHeight();
            // page header
            if (pageHeader != null) {
                if (clameLogo) {
                    renderer.beginArtifact(null, sizeOrigCurrTmp0.width / lineBufferX, pageHeader.getOwnContentHeight(), null,
                            "page header");
                }
                // On a zoomed page the header gets the full display width in scaled units, and its
                // transform is restored once it is painted.
                if (complexPageZoomedCurr) {
                    renderer.setWidthLimit(dispWidth / lineBufferX);
                }
                renderer.pushBox(new FloatPoint(0f, pageOffsetCurr)); // local page context
                ((LinkRenderBox) pageHeader).updatePageFields(dpi + pageNumCurr - 1, dpi
                        + totalPages - 1 + pageOffset);
                ((LinkRenderBox) pageHeader).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pageHeader).paint();
                renderer.popBox();
                if (complexPageZoomedCurr) {
                    renderer.restoreTransform();
                }
                if (clameLogo) {
                    renderer.endArtifact();
                }
            }

            // page footer
            float currY2 = 0;

            if (pageFooter != null) {
                currY2 = pageFooter.getOwnContentHeight();
                if (clameLogo) {
                    renderer.beginArtifact(null, sizeOrigCurrTmp0.width
                            / lineBufferX, currY2, null, "page footer");
                }
                if (complexPageZoomedCurr) {
                    renderer.setWidthLimit(dispWidth / lineBufferX);
                }
                // The footer's top sits its own height above the free page bottom, plus 1; with
                // offset 1200, free height 1400 and a 50-high footer that is 2551.
                renderer.pushBox(new FloatPoint(
                        0f,
                        pageOffsetCurr + pageHeightFree - currY2 + 1f));
                ((LinkRenderBox) pageFooter).updatePageFields(dpi + pageNumCurr - 1, dpi
                        + totalPages - 1 + pageOffset);
                ((LinkRenderBox) pageFooter).layout(RenderBox.LayoutPhase.Special);
                ((LinkRenderBox) pageFooter).paint();
                renderer.popBox();
                if (complexPageZoomedCurr) {
                    renderer.restoreTransform();
                }
                if (clameLogo) {
                    renderer.endArtifact();
                }
            }

            renderer.setContentHeight(pageBufferY);

            // floats stacked above the footer
            if (pageFootnotes != null) {
                if (!pageFootnotes.isEmpty()) {
                    // Floats go from last to first, each above the one before, so the first float
                    // ends up highest; with a 50 footer and floats of 30 then 20, the last float
                    // sits 70 above the bottom and the first 100.
                    for (int i = pageFootnotes.size() - 1; i >= 0; i--) {
                        LinkRenderBox floatBox = (LinkRenderBox) pageFootnotes
                                .get(i);
                        currY2 += (float) floatBox.getOwnContentHeight();
                        renderer.pushBox(new FloatPoint(
                                rootLayout.offset.getX(), pageOffsetCurr
                                + pageHeightFree - currY2));
                        floatBox.paint();
                        renderer.popBox();
                    }

                    // The separator is placed directly above the topmost float, and only when the
                    // page has floats.
                    if (separator != null) {
                        float currY1 = currY2
                                + separator.getOwnContentHeight();
                        renderer.pushBox(new FloatPoint(
                                rootLayout.offset.getX(), pageOffsetCurr
                                + pageHeightFree - currY1));
                        ((LinkRenderBox) separator).paint();
                        renderer.popBox();
                    }
                }
            }

            // Zoom and scale are restored before the page is finished and its watermarks drawn.
            preferredZoom = previousZoom;
            renderer.setScale(preferredZoom);

            renderer.restoreTransform();
            renderer.finishPage();

            // fixed position elements and watermarks of the page
            List watermarkInfo = findWatermarks(pageNumCurr, totalPages, pageEnd, contentHeight);

            boolean pinkPageMeet = false;
            for (LinkAware linkElement : (List<LinkAware>) watermarkInfo) {
                boolean pinkPageMeetsError = false;
                // A watermark is flagged when its element's first child carries the
                // melvatro-pdfa-watermark style value.
                boolean pinkPageMeetsChecked = linkElement.getElement().getChildCount() > 0
                        && linkElement.getElement().getChild(0).getStyle()
                        .getStyleValue("melvatro-pdfa-watermark") != null;

                String linkHref = linkElement.getElement().getText();

                // With format "pdfa" and a license that is missing or lacks PDF/A, a flagged
                // watermark is drawn.
                if ("pdfa".equals(format) && (ctx.getLicense() == null || !ctx.getLicense().hasPdfa()) && pinkPageMeetsChecked) {
                    renderer.drawCheckedText(
                            ((LinkRenderBox) linkElement).textContent,
                            complexPageZoomedCurr,
                            linkHref);
                    pinkPageMeetsError = true;
                }

                // The same rule for "pdfua" and the PDF/UA license flag.
                if ("pdfua".equals(format) && (ctx.getLicense() == null || !ctx.getLicense().hasPdfua()) && pinkPageMeetsChecked) {
                    renderer.drawCheckedText(
                            ((LinkRenderBox) linkElement).textContent,
                            complexPageZoomedCurr,
                            linkHref);
                    pinkPageMeetsError = true;
                }

                // Unflagged watermarks are drawn on every written page; flagged ones only through
                // the two checks above.
                if (!pinkPageMeetsError && !pinkPageMeetsChecked) {
                    renderer.drawCheckedText((((LinkRenderBox) linkElement).textContent), complexPageZoomedCurr, linkHref);
                }

                // Because | binds tighter than &&, this reads as (DEMO or EVALUATION) and MELVATRO,
                // so one match on any watermark of the page sets the flag for the whole page.
                pinkPageMeet |= linkHref.contains("DEMO") | linkHref.contains("EVALUATION") && linkHref.contains("MELVATRO");
            }

            // When no watermark on this page matched and the license is missing or invalid, an
            // error line goes to standard error; the page is still written.
            if (!pinkPageMeet && (ctx.getLicense() == null || ctx.getLicense().invalid)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            renderer.resetWatermark();

            // The next slice starts where this one ended.
            pageOffsetCurr = pageEnd;

            pageNumCurr++;
            if (logger != null) {
                logger.report(40, "" + (pageRenderIdx + 1) + " of "
                        + renderer.entries.size());
            }

            // The cap counts entry indexes, including pages skipped by the range.
            if (pageRenderIdx + 1 >= maxPageNum)
                break;

            // page zoom for the next page
            if (pageEdgeCurr != null) {
                // A forced break resets zoom and page size; otherwise a wrapped break turns zoom
                // on, a page size carries over, and positive bounds set pageZoom to bounds over
                // the computed size, e.g. 600 over 800 gives 0.75.
                if (pageEdgeCurr.forced) {
                    renderer.resetPageZoom();
                    complexPageZoomedCurr = false;
                    sizeOrigCurr = null;
                    pageZoom = 1;
                } else {
                    if (pageEdgeCurr.wrapped) {
                        complexPageZoomedCurr = true;
                        renderer.enablePageZoom();
                    }
                    if (pageEdgeCurr.pageSize != null)
                        sizeOrigCurr = pageEdgeCurr.pageSize;
                    if (pageEdgeCurr.bounds != null && (pageEdgeCurr.bounds.resolveFloat(1f, pageEdgeCurr.box == null ? null : pageEdgeCurr.box.getElement()) > 0f)) {
                        int zoomedHeight = computePageWidth(pageNumCurr, totalPages, pageEdgeCurr.pageSize,
                                pageOffsetCurr, contentHeight, renderer.getScale(), complexPageZoomedCurr, renderer);
                        if (zoomedHeight > 0)
                            pageZoom = pageEdgeCurr.bounds.resolveFloat(1f, pageEdgeCurr.box == null ? null : pageEdgeCurr.box.getElement()) / zoomedHeight;
                    }
                }
            }

            // A printable height under 2 stops the loop after this page.
            if (maxContentHeight1 < 2) {
                break;
            }
        }

        if (pageBreaks.size() > 0)
            pageBreaks.remove(pageBreaks.size() - 1);

        // Metadata is added after all pages, so it goes in just before the single write.
        if (metadata != null) {
            for (String key : metadata.keySet())
                renderer.addMetadata(key, metadata.get(key));
        }

        if (logger != null) {
            logger.report(45, null);
        }

        // Everything collected in the renderer is written to out in one call.
        renderer.write(out);

        if (logger != null) {
            logger.report(50, null);
        }

        return LineBreakResult.OK;
    }

    /**
     * Walks the entries with the same geometry and zoom carry-over as the painting loop, but
     * instead of painting it records whether the root, the page's floats and the separator are
     * blank. It returns the 1-based index of the last page that is not blank, or 1 when all are
     * blank or there are none. dispWidth receives the content height and renderIdx the start
     * offset, and pageNum serves as both page number and total in the geometry helpers.
     */
    public int findLastNonBlankPage(MELVATRO melvatro, float zoom, PdfRenderer layouter, int dispWidth, int pageNum, int renderIdx, int maxPageNum) throws IOException, ForcedTerminationException {
        List pagesNonBlank = new ArrayList();

        float pageZoom2 = 1;

        boolean complexPageZoomedOrig = false;
        PageSize sizeOrigCurr = null;
        int pageNum0 = 0;

        // page iteration
        for (pageNum0 = 0; pageNum0 < layouter.entries.size(); pageNum0++) {
            LayoutState.Placement pageEdge = (LayoutState.Placement) layouter.entries.get(pageNum0);

            int pageEnd = pageEdge.getPosition();

            PageSize sizeOrigCurrTmp0 = sizeOrigCurr != null ? sizeOrigCurr
                    : pageSizeAt(pageNum, pageNum);
            PageMargins pageMarginsCurrTmp0 = marginsAt(pageNum,
                    pageNum);

            LinkAware pageHeader = findPageHeader(pageNum, pageNum, pageEnd, dispWidth);
            LinkAware pageFooter = findPageFooter(pageNum, pageNum, pageEnd, dispWidth);
            LinkAware separator = getEndnoteSeparator();

            // Slice height measured from the end of the previous page.
            int contentHeightCurr = pageEnd - renderIdx;

            List pageFootnotes = collectFootnotes(pageNum, layouter, separator,
                    contentHeightCurr, topHeight(pageHeader), bottomHeight(pageFooter));
            int totalFloat = sumElementHeights(layouter, separator,
                    pageFootnotes);

            int contentWidth = computePageWidth(pageNum, pageNum,
                    sizeOrigCurrTmp0, renderIdx, dispWidth, zoom,
                    complexPageZoomedOrig, layouter);
            layouter.setWidthLimit(contentWidth * pageZoom2);

            // resetPage takes the same arguments as beginPage does in render.
            layouter.resetPage(pageNum0 + 1, sizeOrigCurrTmp0, this, zoom
                            / pageZoom2, renderIdx, contentHeightCurr,
                    complexPageZoomedOrig ? 0f : pageHeader == null ? 0f
                            : pageHeader.getOwnContentHeight() * pageZoom2,
                    complexPageZoomedOrig ? 0f : pageFooter == null ? 0f
                            : (pageFooter.getOwnContentHeight() * pageZoom2),
                    complexPageZoomedOrig ? 0f : totalFloat);

            float initScaleX = layouter.getContentHeight();

            // printable area height
            layouter.setContentHeight((sizeOrigCurrTmp0.height
                    - pageMarginsCurrTmp0.top - pageMarginsCurrTmp0.bottom)
                    / zoom);

            float pageHeightUsed = sizeOrigCurrTmp0.height
                    - pageMarginsCurrTmp0.top - pageMarginsCurrTmp0.bottom;
            float pageHeightFree = pageHeightUsed / zoom;

            layouter.setContentHeight(initScaleX);

            if (complexPageZoomedOrig) {
                layouter.pushBox(new FloatPoint(pageZoom2
                        * ((pageFooter == null ? 0
                        : pageFooter.getOwnContentHeight()) + totalFloat), 0f));
            }

            melvatro.testTermination();

            // Starts from the root's blank state; any float or separator that is not blank clears
            // it below.
            boolean pinkPage = rootLayout.isBlank();

            melvatro.testTermination();

            if (complexPageZoomedOrig) {
                layouter.popBox();
            }

            layouter.restoreTransform();

            layouter.setWidthLimit((float) contentWidth);
            float previousZoom = zoom;

            layouter.setScale(layouter.getScale());

            // a page is blank only if its floats are blank as well
            if (pageFootnotes != null) {
                if (!pageFootnotes.isEmpty()) {
                    for (int i = pageFootnotes.size() - 1; i >= 0; i--) {
                        LinkRenderBox floatBox = (LinkRenderBox) pageFootnotes
                                .get(i);
                        layouter.pushBox(new FloatPoint(
                                rootLayout.offset.getX(),
                                renderIdx + pageHeightFree));
                        pinkPage &= floatBox.isBlank();
                        layouter.popBox();
                    }

                    if (separator != null) {
                        layouter.pushBox(new FloatPoint(
                                rootLayout.offset.getX(),
                                renderIdx + pageHeightFree));
                        pinkPage &= ((LinkRenderBox) separator)
                                .isBlank();
                        layouter.popBox();
                    }
                }
            }

            zoom = previousZoom;
            layouter.setScale(zoom);

            layouter.restoreTransform();

            layouter.resetWatermark();

            // The value stored is true for a blank page.
            pagesNonBlank.add(new Boolean(pinkPage));

            // The next slice starts where this one ended.
            renderIdx = pageEnd;

            pageNum++;

            // Breaks once index maxPageNum is done, so up to maxPageNum + 1 pages are checked.
            if (pageNum0 + 1 > maxPageNum)
                break;

            // page zoom for the next page
            if (pageEdge != null) {
                // Same carry-over as in render: a forced break resets zoom and size, a wrapped one
                // enables zoom, and positive bounds set pageZoom2 as bounds over the computed
                // size.
                if (pageEdge.forced) {
                    layouter.resetPageZoom();
                    complexPageZoomedOrig = false;
                    sizeOrigCurr = null;
                    pageZoom2 = 1;
                } else {
                    if (pageEdge.wrapped) {
                        complexPageZoomedOrig = true;
                        layouter.enablePageZoom();
                    }
                    if (pageEdge.pageSize != null)
                        sizeOrigCurr = pageEdge.pageSize;
                    if (pageEdge.bounds != null && pageEdge.bounds.resolveFloat(1f, pageEdge.box == null ? null : pageEdge.box.getElement()) > 0f) {
                        int zoomedHeight = computePageWidth(pageNum, totalPages, pageEdge.pageSize,
                                renderIdx, dispWidth, layouter.getScale(),
                                complexPageZoomedOrig, layouter);
                        if (zoomedHeight > 0)
                            pageZoom2 = pageEdge.bounds.resolveFloat(1f, pageEdge.box == null ? null : pageEdge.box.getElement()) / zoomedHeight;
                    }
                }
            }
        }
        layouter.sync();

        // Scans from the end, so blank flags of [false, false, true, true] return 2.
        for (pageNum0 = pagesNonBlank.size() - 1; pageNum0 >= 0; pageNum0--) {
            if (!((Boolean) pagesNonBlank.get(pageNum0))) {
                return pageNum0 + 1;
            }
        }
        // Reached when every page is blank or there are no entries.
        return 1;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    /**
     * The map is held as given; render reads it only after all pages are painted.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
