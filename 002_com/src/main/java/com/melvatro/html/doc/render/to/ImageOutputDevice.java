/*
 * Renders an HTML document context to raster page images, either collecting them in memory,
 * writing each page as a PNG file into a directory, or only counting the laid-out height. The
 * render method sizes the image from the first page's size and margins, builds the view tree
 * through an ImageRenderer, and repeats preferred-width layout until the layout reports OK. It
 * then walks the content height to record page breaks in the renderer's pageBreaks list, which
 * later steps reuse as page anchors. Once links are resolved and trailing blank pages are trimmed,
 * it paints each page with background, body, header, footer, watermarks and floats, and emits the
 * image.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.Constants;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.BlockView;
import com.melvatro.html.doc.render.DocumentView;
import com.melvatro.html.doc.render.Layout;
import com.melvatro.html.doc.render.LinkGroup;
import com.melvatro.html.doc.render.View;
import com.melvatro.html.doc.render.LinkAction;
import com.melvatro.html.doc.util.Point;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image output device; one instance drives one render call, and the renderer it creates shares the
 * inherited state (margins, logger, flags) it is configured with.
 */
public class ImageOutputDevice extends OutputDevice {

    /**
     * Rendered page images, created only when there is no output directory (first constructor) or
     * when not counting (second constructor); otherwise it stays null.
     */
    public Vector<BufferedImage> images;
    /**
     * When true, render stops after layout and stores the total height in pageCount instead of
     * painting pages.
     */
    boolean countOnly;
    /**
     * Target directory for PNG files; null means pages are kept in images instead.
     */
    private File outputDir;
    /**
     * Name prefix for written PNG files; also used to pick which existing PNGs are deleted before
     * writing.
     */
    private String filePrefix;
    /**
     * Filled only in count-only mode, with the value of rootBlock.getMaxHeight2() rather than a
     * number of pages.
     */
    public  int pageCount;
    /**
     * Passed unchanged to the ImageRenderer.
     */
    private Map attributes;

    /**
     * Constructor for real output; countOnly stays false, so render always paints pages.
     */
    public ImageOutputDevice(int sectionIndex, int currentPage, String title, File outputDir, String filePrefix, Map attributes, Constants.Units modeFunctions, Vector<StatusMessage> statusMessages) {
        this.currentPage  = currentPage;
        this.sectionIndex = sectionIndex;
        this.title = title;
        this.outputDir = outputDir;
        this.filePrefix = filePrefix;
        // Pages go to memory only without a directory; with a directory, images stays null and is
        // never touched.
        if (outputDir == null) this.images = new Vector<BufferedImage>();
        this.statusMessages = statusMessages;
        this.attributes = attributes;
        this.units = modeFunctions;
    }

    /**
     * Constructor without title, directory, attributes or status messages; with countOnly true no
     * image list is made.
     */
    public ImageOutputDevice(int sectionIndex, int currentPage, boolean countOnly, Constants.Units modeFunctions) {
        this.currentPage    = currentPage;
        this.sectionIndex   = sectionIndex;
        this.countOnly      = countOnly;
        if (!countOnly) this.images = new Vector<BufferedImage>();
        this.units          = modeFunctions;
    }

    /**
     * Lays out and paints the document, returning OK once the loops finish or break out. Every
     * testTermination call is a point where the run can be stopped through the MELVATRO instance.
     */
    @Override
    public LineBreakResult render(DocumentContext context, MELVATRO melvatro, int width, OutputStream outStream) throws IOException {
        HtmlElement root = context.getRootElement();
        int imageWidth = width;
        PageSize pageSize = pageSizeAt(1, 1);
        PageMargins pageMargins = marginsAt(1, 1);
        // Only the shared default margins object is replaced by zero margins; any other margin
        // object is used as given.
        if (pageMargins == PageMargins.DEFAULT_PAGE_MARGINS) {
            pageMargins = new PageMargins(0f, 0f, 0f, 0f);
        }
        float pageWidth    = pageSize.width  - pageMargins.left - pageMargins.right;
        float pageHeight   = pageSize.height - pageMargins.top  - pageMargins.bottom;
        float ratio = 1;

        int imageHeight = 0;

        melvatro.testTermination();

        // With no width given, the image takes the printable page size scaled by 1.35, e.g. a
        // 595-wide page with no margins gives (int)(595*1.35+0.5)=803 pixels.
        if (width <= 0) {
            imageWidth  = (int) ((pageWidth  * 1.35f) + 0.5f);
            imageHeight = (int) ((pageHeight * 1.35f) + 0.5f);
        } else {
            // ratio maps the scaled page width onto the requested width, e.g. 1606/(595*1.35)≈2.0;
            // all later page sizes are multiplied by ratio*1.35.
            ratio = (float) imageWidth / (pageWidth * 1.35f);
            // Height follows the full page aspect ratio, not the printable area: 842/595*1606+0.5
            // gives 2273 for a 1606-wide A4 image.
            imageHeight = (int) (pageSize.height / pageSize.width * ((float) imageWidth / 1.35f) * 1.35f + 0.5f);
        }

        // The renderer is stored in the context before the view tree is built so views can reach
        // it; its images flag turns painting on unless only counting.
        ImageRenderer r = new ImageRenderer(melvatro, this, imageWidth, imageHeight, sectionIndex, attributes, countOnly, units, statusMessages);
        context.setRenderer(r);
        r.setDpi(dpi);
        r.setTitle2(documentTitle);
        r.setLeftMargin(leftMargin);
        r.setDpi(dpi);
        r.setLogger(logger);
        r.setFlags(flags);
        r.setPageOffset(context.hasOutline());
        r.images = !countOnly;
        r.setMetadata(context.getMetadata());

        // Builds the DocumentView tree, starting at the renderer's current x position.
        rootBlock = (DocumentView) buildView(root, false, null, null, new RenderContext(r.getX()), r, context);

        melvatro.testTermination();
        if (logger != null) {
            logger.log(15, null);
        }

        int maxHeight = rootBlock.getMaxHeight();

        // The top offset for page 1 is computed with the inverse scale 1/(ratio*1.35) and becomes
        // the starting y.
        int dy = computeTopOffset(1, 1, null, 0, maxHeight, 1 / (ratio * 1.35f), false, false, r);
        r.setY((float) dy);
        LineBreakResult breakDetails = rootBlock.render(Layout.Mode.PreferredWidth);
        int reqWidth_count = 0, reqWidth = (int) breakDetails.requiredWidth;
        // Relayout loop: each failed pass resets the layout and widens the renderer to the width
        // the last pass reported. A width that keeps repeating is counted, and after more than
        // 1000 repeats the loop is left with a log entry.
        while (breakDetails != LineBreakResult.OK) {
            melvatro.testTermination();
            if (logger != null) {
                logger.log(20, null);
            }
            rootBlock.resetLayout();
            int newReqWidth = (int) breakDetails.requiredWidth;
            r.cannotStretch = true;
            r.setWidth((float) newReqWidth);
            breakDetails = rootBlock.render(Layout.Mode.PreferredWidth);
            // The counter grows only while the same required width comes back; any new width
            // resets it and becomes the one to compare against.
            if (breakDetails != LineBreakResult.OK)
                if ((int) breakDetails.requiredWidth == reqWidth) {
                    reqWidth_count++;
                } else {
                    reqWidth_count = 0;
                    reqWidth = (int) breakDetails.requiredWidth;
                }
            if (reqWidth_count > 1000) {
                context.getLogger().log2(16, "panic loop exit IMG1");
                break;
            }
        }

        r.setFirstLine(true);

        context.getDocument().clearTempCache();

        if (logger != null) {
            logger.log(25, null);
        }
        // Page breaks found during layout are invalidated and handed to the root view, and
        // currentBox is moved to each break position in order.
        for (Paginator.PageBreak entry : r.pageBreaks) {
            r.flush();
            melvatro.testTermination();
            entry.invalidate();
            rootBlock.addEntry(entry);
            r.currentBox = entry.getPosition();
        }
        // The break list is shared by reference, so breaks added below also appear in
        // floatElements.
        floatElements = r.pageBreaks;

        int totalHeight = rootBlock.getMaxHeight2();

        // Count-only mode ends here: no page is paginated, painted or written.
        if (this.countOnly) {
            pageCount = totalHeight;
            return LineBreakResult.OK;
        }

        // Pagination loop. y is the top of the current page in layout coordinates, and each pass
        // moves it down by one page height until it passes totalHeight.
        beginPaging();
        int pageIndex = 0;
        int y = 0;
        int threshold_old = 0;
        int watchdog = 0;
        int firstY = y;

        // The watchdog counts the passes that leave y where the last pass started. After 1000
        // such passes the pagination loop gives up.
        while (y <= totalHeight) {
            // The watchdog counts passes that begin at the same y as the pass before.
            if (firstY == y) watchdog++; else watchdog = 0;
            firstY = y;
            if (watchdog > 1000) {
                context.getLogger().log2(16, "panic loop exit IMG2");
                break;
            }

            melvatro.testTermination();
            // Uses a known break position when one exists for this page index; otherwise it uses
            // one page content height below y.
            int threshold = pageIndex >= r.pageBreaks.size()
                    ? r.pageContentHeight + y
                    : r.pageBreaks.get(pageIndex).getPosition();

            pageIndex++;
            PageSize size = pageSizeAt(pageIndex, 0);
            PageMargins margins = marginsAt(pageIndex, 0);
            r.pageSize = size;
            r.pageMargins = margins;
            // Content width for this page, recomputed each time because page size and margins can
            // change from page to page.
            int wi = (int) ((size.width - margins.left - margins.right) * ratio * 1.35f);
            r.setWidth((float) wi);

            BlockView header = (BlockView) headerAt(pageIndex, rowIndex, threshold, maxHeight);
            BlockView footer = (BlockView) footerAt(pageIndex, rowIndex, threshold, maxHeight);
            BlockView watermark = (BlockView) getWhileElement();

            int pageHeight2 = threshold - y;
            int inlineixdth = elementHeight(header);
            int watermarkHeight = bottomElementHeight(footer);
            // subtract the background watermark height from the content height
            int css3WatermarkHeight = watermarksHeight(r, watermark,
                    watermarksAt(pageIndex, r, watermark, pageHeight2, inlineixdth, watermarkHeight));
            // Usable height is the renderer's page content height minus header, footer and
            // background-watermark heights.
            int contentHeight = r.pageContentHeight
                    - inlineixdth
                    - watermarkHeight
                    - css3WatermarkHeight;

            r.setWidth((float) wi);
            // pageBreakHeight decides how far this page reaches. A result shorter than the content
            // height moves y forward without a page setup, so the next pass reads the next page's
            // settings.
            int pageOffset = pageBreakHeight(y, pageIndex, contentHeight);
            threshold_old = layoutFloats(r, pageIndex, 0, y, maxHeight, pageOffset);
            if (pageOffset < contentHeight) {
                y += pageOffset;
                continue;
            }
            r.rowIndex = y;
            r.startRow = pageOffset;
            r.beginPage();
            List<Paginator.PageBreak> floatingElements = new ArrayList<Paginator.PageBreak>();
            // Searches for a break inside [y, y+pageOffset); any candidates are gathered into
            // floatingElements.
            breakDetails = rootBlock.findPageBreaks(floatingElements, y, pageOffset);
            if (LineBreakResult.OK != breakDetails) {
                Collections.sort(floatingElements, r.pageBreakComparator);
                // After sorting with the renderer's comparator, only the first candidate is used
                // as the break for this page.
                Paginator.PageBreak float_ = floatingElements.get(0);
                r.pageBreaks.add(float_);
                r.flush();
                melvatro.testTermination();
                float_.invalidate();
                rootBlock.addEntry(float_);
                r.currentBox = float_.getPosition();
                // A break at the very top of the page would not advance y, so a forced break one
                // full page below is added. Otherwise the page is cut short at the break.
                if (float_.getPosition() == y) {
                    Paginator.PageBreak pageSkip = new Paginator.PageBreak(rootBlock, true, y + pageOffset);
                    r.pageBreaks.add(pageSkip);
                } else {
                    pageOffset = float_.getPosition() - y;
                }
            } else {
                // add a marker entry for when this page has finished rendering.
                if (totalHeight > y + pageOffset) {
                    // A marker break is added only while content remains below this page; when the
                    // page reaches totalHeight the loop ends.
                    Paginator.PageBreak lastEntry = new Paginator.PageBreak(rootBlock, true, y + pageOffset);
                    r.pageBreaks.add(lastEntry);
                    rootBlock.addEntry(lastEntry);
                    r.currentBox = lastEntry.getPosition();
                }

                else
                    break;
            }
            // The advance uses pageOffset, which may have been cut short by a break found above.
            y += pageOffset;
        }

        // Close off final page
        r.flush();
        // Closes the last page; a trailing break list entry at y+threshold_old is removed so it
        // does not start an extra page.
        Paginator.PageBreak lastEntry = new Paginator.PageBreak(rootBlock, false);
        if (
                floatElements != null
                        && floatElements.size() > 0
                        && lastEntry.getPosition() == (y + threshold_old)) {
            floatElements.remove(floatElements.size() - 1); // remove trailing float end marker
        }
        r.setEntry(lastEntry);
        r.setFirstLine(true);
        r.finishPage();

        if (logger != null) {
            logger.log(30, null);
        }

        com.melvatro.util.PageRanges.lastPage(title);
        int renderedWidth = 0;

        int maxPage = Math.max(rootBlock.getMaxHeight2(), rootBlock.getMaxWidth());
        if (dy == 0) {
            int pageLimit = maxPage;
        }
        if (context.hasOutline()) {
            melvatro.testTermination();
            r.flush();
            Map anchors = new HashMap();
            r.collectAnchors(anchors);
            context.getRoot().buildOutline(r, anchors);
            r.setCurrentY(bookmarkView.getBox().getTop());
            bookmarkView.render(Layout.Mode.Special);
            r.resetState();
            r.flush();
            if (logger != null) {
                logger.log(35, null);
            }
        }

        if (forElements != null) {
            for (View vb : forElements) {
                BlockView fe = (BlockView) vb;
                fe.render(Layout.Mode.PreferredWidth);
            }
        }

        // Deletes earlier output with the same prefix, i.e. regular files that start with
        // filePrefix and end in .png, so old pages do not remain beside the new ones.
        if (outputDir != null) {
            for (File file : outputDir.listFiles()) {
                if (file.getName().startsWith(filePrefix) && file.getName().endsWith(".png") && !file.isDirectory()) {
                    file.delete();
                }
            }
        }

        // Update page field for links
        if (r.linkGroups != null) {
            Map map2 = new HashMap();
            // Anchors are gathered only when the renderer reports internal links; map2 then maps
            // anchors for findAnchorPage.
            if (r.hasInternalLinks()) {
                rootBlock.collectAnchors(map2);
            }
            for (LinkGroup group : r.linkGroups) {
                for (LinkAction link : group.getLinks()) {
                    String underlyingURI = link.getTarget();
                    // Links without a target get a page number derived from the break count; links
                    // with a target get the page of their anchor, and are left as they are when
                    // findAnchorPage returns a negative index.
                    if (underlyingURI == null) {
                        link.setPage(r, dpi + r.pageBreaks.size() - 1);
                        continue;
                    }
                    int linkedPageIndex = findAnchorPage(r, map2, underlyingURI);
                    if (linkedPageIndex >= 0) {
                        link.setPage(r, pageNumberFor(r, linkedPageIndex));
                    }
                }
                group.apply();
            }
        }

        int maxPages = com.melvatro.util.PageRanges.lastPage(title);
        int maxBlankPagesIndex = Integer.MAX_VALUE;
        // Trailing blank pages are trimmed unless melvatro.keep.trailing.blank.pages is "true"
        // (any case); any other value or no value gives 1, which means trim.
        int trimTrailingBlankPages = "true".equalsIgnoreCase(context.getProperty("melvatro.keep.trailing.blank.pages")) ? 0 : 1;
        if (trimTrailingBlankPages != 0) {
            maxBlankPagesIndex = lastNonBlankPage(context, melvatro, ratio, r, maxHeight, r.pageBreaks.size());
        }
        // Number of pages to paint: the break count, capped at the last non-blank page, but never
        // below the page index of the last moved element.
        rowIndex = Math.min(r.pageBreaks.size(), maxBlankPagesIndex);
        if (movedElements != null) {
            View vb = movedElements.get(movedElements.size() - 1);
            rowIndex = Math.max(rowIndex, vb.getPageIndex());
        }

        int cr = 1;
        int previousAnchor = 0;
        // Paint loop; cr is the 1-based page number and previousAnchor is the top of the current
        // page in layout coordinates.
        for (int rowCounter = 0; rowCounter < rowIndex; rowCounter++) {
            melvatro.testTermination();

            int currentAnchor;
            // Beyond the recorded breaks, each page is assumed to be one content height below the
            // previous one.
            if (r.pageBreaks.size() < rowCounter + 1) {
                currentAnchor = previousAnchor + r.pageContentHeight;
            } else {
                currentAnchor = r.pageBreaks.get(rowCounter).getPosition();
            }

            PageSize size = pageSizeAt(cr, rowIndex);
            PageMargins margins = marginsAt(cr, rowIndex);

            r.pageSize = size;
            r.pageMargins = margins;
            BlockView bg = (BlockView) backgroundAt(cr, rowIndex, currentAnchor, maxHeight);
            BlockView header = (BlockView) headerAt(cr, rowIndex, currentAnchor, maxHeight);
            BlockView footer = (BlockView) footerAt(cr, rowIndex, currentAnchor, maxHeight);
            BlockView watermark = (BlockView) getWhileElement();
            int pageHeight2 = currentAnchor - previousAnchor;
            int headerHeight = elementHeight(header);
            int footerHeight = bottomElementHeight(footer);

            // subtract the background watermark height from the content height
            List watermarks = watermarksAt(cr, r, watermark, pageHeight2, headerHeight, footerHeight);
            int css3watermarkHeight = watermarksHeight(r, watermark, watermarks);

            // Content height is rounded by adding 0.5; the width on the next line is truncated.
            int contentHeight = (int) ((size.height - margins.top - margins.bottom) * ratio * 1.35f + 0.5f)
                    - headerHeight - footerHeight - css3watermarkHeight;
            int contentWidth = (int) ((size.width - margins.left - margins.right) * ratio * 1.35f);
            r.setWidth((float) contentWidth);

            r.setRowIndex(rowCounter + 1, null, this, ratio, previousAnchor, Math.min(contentHeight, pageHeight2),
                    header == null ? 0.0f : header.getHeight(), footer == null ? 0.0f : footer.getHeight(),
                    css3watermarkHeight);
            float savedY = r.getY();
            // y is moved to the page bottom while the background is drawn, then restored before
            // the body is painted.
            r.setY(size.height * ratio * 1.35f);

            float drawHeight = (size.height - margins.top - margins.bottom) * ratio * 1.35f;

            // The background is drawn across the full page width, margins included, with its
            // origin at the page top.
            if (bg != null) {
                r.setOrigin(new Point(0.0f, previousAnchor));
                r.setWidth(size.width * ratio * 1.35f);
                r.setRowGap(drawHeight);
                bg.setPageNumbers(dpi + cr - 1, dpi + rowIndex - 1);
                bg.render(Layout.Mode.Special);
                bg.paint();
                r.finishInlineBox();

                r.resetState();
                r.resetOrigin();
            }

            // The body is painted at the saved y, so it lies between the background and the header
            // and footer.
            r.setY(savedY);
            rootBlock.paint();

            r.setRowGap(drawHeight);

            if (header != null) {
                r.setOrigin(new Point(0.0f, previousAnchor));
                header.setPageNumbers(dpi + cr - 1, dpi + rowIndex - 1);
                header.render(Layout.Mode.Special);
                header.paint();
                r.resetOrigin();
            }

            float extraHeight = 0;
            if (footer != null) {
                extraHeight = footer.getHeight();
                // The footer sits at the bottom of the drawn area: its top is previousAnchor +
                // drawHeight - footer height.
                r.setOrigin(new Point(0.0f, previousAnchor + drawHeight - extraHeight));
                footer.setPageNumbers(dpi + cr - 1, dpi + rowIndex - 1);
                footer.render(Layout.Mode.Special);
                footer.paint();
                r.resetOrigin();
            }

            if (watermarks != null && !watermarks.isEmpty()) {
                // Watermarks stack upward from above the footer, last element first, each raising
                // extraHeight by its height; the background watermark then goes on top of them.
                for (int i = watermarks.size() - 1; i >= 0; i--) {
                    BlockView watermarkImage = ((BlockView) watermarks.get(i));
                    extraHeight += (float) watermarkImage.getHeight();
                    r.setOrigin(new Point(rootBlock.origin.getX(), previousAnchor + drawHeight - extraHeight));
                    watermarkImage.paint();
                    r.resetOrigin();
                }
                if (watermark != null) {
                    extraHeight += watermark.getHeight();
                    r.setOrigin(new Point(rootBlock.origin.getX(), previousAnchor + drawHeight - extraHeight));
                    watermark.paint();
                    r.resetOrigin();
                }
            }

            r.finishInlineBox();

            List vbList = getFloats(cr, rowIndex, currentAnchor, maxHeight);
            boolean nonSerenPage = false;
            // Each float is painted with the origin negated, which places it relative to the page,
            // and the renderer state is reset after each one.
            for (View vb : ((List<View>) vbList)) {
                // Floats whose first child carries "melvatro-pdfa-watermark" are not painted here.
                // The others are placed using their left, top, angle, scale, opacity and media
                // attributes.
                if (vb.getElement().getChildCount() == 0
                        || vb.getElement().getChild(0).getAttributes().getValue("melvatro-pdfa-watermark") == null) {
                    int insetL = vb.getElement().getAttributes().getInt("left", 0);
                    int insetT = vb.getElement().getAttributes().getInt("top", 0);
                    float angle = vb.getElement().getAttributes().getFloat("angle", 0.0f);
                    float scale = vb.getElement().getAttributes().getFloat("scale", 0.0f);
                    float opacity = vb.getElement().getAttributes().getFloat("opacity", 1.0f);
                    String media = vb.getElement().getAttributes().getString("media", "").toLowerCase();

                    r.setWidth(size.width * ratio * 1.35f);
                    r.setRowGap(drawHeight);
                    Point origin = r.getOrigin();
                    r.setOrigin(new Point(-origin.getX(), -origin.getY()));
                    r.layoutPage(insetL * ratio * 1.35f,
                            insetT * ratio * 1.35f,
                            size,
                            scale * ratio * 1.35f, opacity, scale * ratio * 1.35f,
                            angle, media.indexOf("print") >= 0, media.indexOf("screen") >= 0);

                    ((BlockView) vb).paint();
                    r.resetOrigin();
                    r.endWatermark();
                    r.finishInlineBox();
                    r.resetState();
                }
                nonSerenPage |= vb.getElement().getContent().contains("DEMO")
                        | vb.getElement().getContent().contains("EVALUATION") &&
                        vb.getElement().getContent().contains("MELVATRO");

            }
            if (!nonSerenPage && (context.getLicenseInfo() == null || context.getLicenseInfo().demo)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            previousAnchor = currentAnchor;

            if (r.graphics != null) {
                r.graphics.dispose();
            }

            melvatro.testTermination();
            // cr is incremented here whether or not the page is in the selected ranges; only pages
            // in the ranges are stored or written.
            if (com.melvatro.util.PageRanges.contains(cr++, rowIndex, title)) {

                // In memory mode the renderer's current image is added as it is, with no copy made
                // here.
                if (outputDir == null) images.add(r.image);
                else {
                    // The first PNG writer is used to encode into memory, then the bytes are
                    // written to the file. Writer and stream are released even if encoding fails.
                    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
                    ImageWriteParam writeParam = writer.getDefaultWriteParam();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
                    try {
                        writer.setOutput(ios);
                        writer.write(null, new IIOImage(r.image, null, null), writeParam);
                    } finally {
                        writer.dispose();
                        ios.close();
                    }
                    // The first page keeps the bare prefix; later pages get _ and the 0-based
                    // index, e.g. prefix page gives page.png, page_1.png, page_2.png.
                    FileOutputStream fos = new FileOutputStream(new File(outputDir, filePrefix + (rowCounter > 0 ? "_" + rowCounter : "") + ".png"));
                    fos.write(bos.toByteArray());
                    fos.flush();
                    fos.close();
                }
            }

            if (logger != null) {
                logger.log(40, "" + (rowCounter + 1));
            }
            // Stops once the page counter passes the last page of the selected ranges.
            if (rowCounter + 1 > maxPages) {
                break;
            }
        }
        floatElements.remove(floatElements.size() - 1);

        if (logger != null) {
            logger.log(50, null);
        }

        return LineBreakResult.OK;
    }

    /**
     * Returns the number of pages up to and including the last page that is not blank.
     */
    public int lastNonBlankPage(DocumentContext document, MELVATRO melvatro, float ratio, ImageRenderer r, int maxHeight, int maxPages) throws ForcedTerminationException, IOException, FileNotFoundException {
        // One flag per recorded break is filled in order, with j holding the previous break
        // position as that page's top.
        List<Boolean> pages = new ArrayList<Boolean>();
        for (int y = 0, j = 0, cr = 1;
             y < r.pageBreaks.size();
             y++) {

            melvatro.testTermination();

            // Despite its name, this is the position of the break that ends this page.
            int previousAnchor = r.pageBreaks.get(y).getPosition();
            PageSize size = pageSizeAt(cr, rowIndex);
            PageMargins margins = marginsAt(cr, rowIndex);
            BlockView header = (BlockView) headerAt(cr, rowIndex, previousAnchor, maxHeight);
            BlockView footer = (BlockView) footerAt(cr, rowIndex, previousAnchor, maxHeight);
            BlockView watermark = (BlockView) getWhileElement();
            int pageHeight2 = previousAnchor - j;
            int headerHeight = elementHeight(header);
            int footerHeight = bottomElementHeight(footer);
            int pageHeight =
                    (int) ((size.height - margins.top - margins.bottom) * ratio * 1.35f);
            // subtract the background watermark height from the content height
            List backgrounds = watermarksAt(cr, r, watermark, pageHeight2, headerHeight, footerHeight);
            int css3watermarkHeight = watermarksHeight(r, watermark, backgrounds);

            int pageWidth = (int) ((size.width - margins.left - margins.right) * ratio * 1.35f);
            r.setWidth((float) pageWidth);

            // The page is set up as for painting so that blank checks see the same header, footer
            // and watermark layout.
            r.preparePage(y + 1, null, this, ratio, j, pageHeight2, header == null ? 0.0f : header.getHeight(), footer == null ? 0.0f : footer.getHeight(), css3watermarkHeight);
            r.setY(size.height * ratio * 1.35f);

            float drawHeight = (size.height - margins.top - margins.bottom) * ratio * 1.35f;

            // Starts from the root view's blank test, then ANDs in each background and the
            // watermark, so one non-blank item makes the page count as non-blank.
            boolean pageVisual = rootBlock.isBlank();
            // Painting is switched off so the blank checks below draw nothing, and is switched
            // back on before the page is recorded.
            r.setSkipPainting(true);
            float extraHeight = 0;
            if (backgrounds != null && !backgrounds.isEmpty()) {
                for (int i = backgrounds.size() - 1; i >= 0; i--) {
                    BlockView bg = ((BlockView) backgrounds.get(i));
                    extraHeight += (float) bg.getHeight();
                    r.setOrigin(new Point(rootBlock.origin.getX(), j + drawHeight - extraHeight));
                    // The origin is placed as in the paint loop so that each background's blank
                    // test sees it at its page position.
                    pageVisual &= bg.isBlank();
                    r.resetOrigin();
                }
                if (watermark != null) {
                    extraHeight += watermark.getHeight();
                    r.setOrigin(new Point(rootBlock.origin.getX(), j + drawHeight - extraHeight));
                    pageVisual &= watermark.isBlank();
                    r.resetOrigin();
                }
            }
            r.setSkipPainting(false);
            pages.add(new Boolean(pageVisual));
            // The end of this page becomes the top of the next.
            j = previousAnchor;
            melvatro.testTermination();
            if (y + 1 > maxPages) {
                break;
            }

            // A page whose printable height is under 2 pixels ends the scan.
            if (pageHeight < 2) break;
        }
        r.flush();
        // Scans from the last page backward; the first page that is not blank gives its 1-based
        // number, e.g. flags [false,false,true] return 2.
        for (int j = pages.size() - 1; j >= 0; j--) {
            Boolean vis = pages.get(j);
            if (vis.booleanValue() == false) {
                return j + 1;
            }
        }
        // If every page tested blank, or none was recorded, one page is still kept.
        return 1;
    }

}
