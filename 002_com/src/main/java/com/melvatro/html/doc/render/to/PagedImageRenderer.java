package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.Document2;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.AnchorRef;
import com.melvatro.html.doc.render.ElementRenderer.WidthPass;
import com.melvatro.html.doc.render.FlexContainer;
import com.melvatro.html.doc.render.LayoutBox;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.RenderObject;
import com.melvatro.html.doc.render.to.Paginator.PageBreak;
import com.melvatro.html.doc.util.Point;
import com.melvatro.util.ColorUtil;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

public class PagedImageRenderer extends BaseRenderer {

    public Vector<BufferedImage> images;
    boolean countOnly;
    private File outputDir;
    private String fileBaseName;
    public int pageCount;
    private Map attributes;

    /**
     * Creates a renderer that writes the pages as PNG files or keeps them in memory.
     *
     * @param resolution the resolution
     * @param quality the quality
     * @param title the title
     * @param outputDir the output dir
     * @param fileBaseName the file base name
     * @param attributes the attributes
     * @param statusMessages the status messages
     */
    public PagedImageRenderer(int resolution, int quality, String title, File outputDir, String fileBaseName, Map attributes, Vector<StatusMessage> statusMessages) {
        this.quality = quality;
        this.resolution = resolution;
        this.title = title;
        this.outputDir = outputDir;
        this.fileBaseName = fileBaseName;
        if (outputDir == null) {
            this.images = new Vector<BufferedImage>();
        }
        this.statusMessages = statusMessages;
        this.attributes = attributes;
    }

    /**
     * Creates a renderer that keeps the pages in memory or only counts them.
     *
     * @param resolution the resolution
     * @param quality the quality
     * @param countOnly the count only
     */
    public PagedImageRenderer(int resolution, int quality, boolean countOnly) {
        this.quality = quality;
        this.resolution = resolution;
        this.countOnly = countOnly;
        if (!countOnly) {
            this.images = new Vector<BufferedImage>();
        }
    }

    @Override
    public RenderResult render(Document2 doc, MELVATRO melvatro, int fixedWidth, OutputStream out) throws IOException {
        BoxElement body = doc.getBody();

        PageSize pageSize = getPageSize(1, 1);
        PageMargins pageMargins = getPageMargins(1, 1);
        // Default margins are swapped for zero margins, so the image covers the whole page. An
        // explicit margin object is kept as is.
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
        if (fixedWidth <= 0) {
            // Without a fixed width the page is sized at 1.35 pixels per point. For example, a 595
            // by 842 point page with zero margins gives 803 by 1137 pixels.
            widthPx = (int) (pageWidth * resolutionCoeff + 0.5f);
            heightPx = (int) (pageHeight * resolutionCoeff + 0.5f);
        }
        else {            
            widthPx = fixedWidth;
            // A fixed width rescales everything, so layout widths and heights below are multiplied
            // by scaler as well. For example, with fixedWidth 1000 and a 595 point content width,
            // scaler is 1000 / 803.25, about 1.245.
            scaler = fixedWidth / (pageWidth * resolutionCoeff);
            // The height follows the page's full aspect ratio. The two 1.35 factors cancel, so an
            // 842 by 595 ratio with fixedWidth 1000 gives 1415 pixels.
            heightPx = (int)(pageSize.height / pageSize.width * (fixedWidth / resolutionCoeff) * resolutionCoeff + 0.5f);
        }
        
        ImageRenderer res = new ImageRenderer(melvatro, this, widthPx, heightPx, resolution, attributes, countOnly, statusMessages);
        doc.setRenderer(res);
        res.applyBaseClip(initialPageNumber);
        res.setPageBackground(pageBackground);
        res.setColor(color);
        res.applyBaseClip(initialPageNumber);
        res.setMelvatro(progressLog);
        res.setTrimBodyWhitespace(trimBodyWhitespace);
        res.setOutlinesEnabled(doc.hasOutlines());

        res.drawEnabled = !countOnly;
        res.setDrawBorders(doc.getStyleFlag());
        layoutRoot = (LayoutBox) layoutElement(body, false, null, null, new Cursor(res.getContentWidth()), res, doc);
        melvatro.testTermination();
        if (progressLog != null) {
            progressLog.logMessage(15, null);
        }
        int documentHeight = layoutRoot.getContentHeightPx();

        // The scale passed in converts pixels back to points. It is the inverse of the pixel
        // factor used for widthPx.
        int baseHeight = layoutPages(1, 1, null, 0, documentHeight, 1f / (scaler * resolutionCoeff), false, false, res);
        res.setBaseHeight(baseHeight);

        RenderResult result = layoutRoot.layout(WidthPass.PreferredWidth);
        int counter = 0;
        // The first requested width is the baseline for spotting a loop that keeps asking for the
        // same width.
        int oldReq = (int) result.value;
        // repeat the preferred-width pass until it settles, with a guard against endless re-layout
        while (result != RenderResult.DONE) {
            melvatro.testTermination();
            if (progressLog != null) {
                progressLog.logMessage(20, null);
            }
            layoutRoot.resetLayout();
            int req = (int) result.value;
            res.relayoutPending = true;
            res.setLayoutWidth(req);
            result = layoutRoot.layout(WidthPass.PreferredWidth);
            if (result != RenderResult.DONE) {
                int newReq = (int) result.value;
                // The counter grows only while consecutive passes request the same width. Any
                // change resets it, so the guard below trips after more than 1000 identical
                // requests.
                if (newReq == oldReq) {
                    counter++;
                } else {
                    oldReq = newReq;
                    counter = 0;
                }
            }
            if (counter > 1000) {
                doc.getLogger().log((short) 16, "panic loop exit IMG1");
                break;
            }
        }
        res.setCollapsible(true);
        doc.getCache().clearTempCache();

        if (progressLog != null) {
            progressLog.logMessage(25, null);
        }
        // Page breaks found during the width passes are applied in order. Each one records its
        // offset as the last break before the next is applied.
        for (PageBreak pageBreak : res.pageBreaks) {
            res.resetPage();
            melvatro.testTermination();
            pageBreak.apply();
            layoutRoot.applyPageBreak(pageBreak);
            res.lastBreakOffset = pageBreak.getOffset();
        }

        pageBreaks = res.pageBreaks;
        int contentHeight = layoutRoot.getContentPageCount();

        // In count-only mode no images are drawn. The page count comes straight from the content
        // page count.
        if (countOnly) {
            pageCount = contentHeight;
            return RenderResult.DONE;
        }

        resetTitleState();
        int idx = 0;
        int offset = 0;
        int lastDelta = 0;
        int loopCount = 0;
        int oldOffset = offset;
        // Second pagination pass. Each step advances offset by the height that fits on one page,
        // after header, footer and bottom floats are subtracted.
        while (offset <= contentHeight) {

            // Counts iterations where offset has not moved. After more than 1000 of these the loop
            // is abandoned with a log entry instead of spinning forever.
            if (oldOffset == offset) {
                loopCount++;
            } else {
                loopCount = 0;
            }
            if (loopCount > 1000) {
                doc.getLogger().log((short) 16, "panic loop exit IMG2");
                break;
            }
            melvatro.testTermination();

            // Known breaks give the page end. Beyond them, the page is assumed to extend one full
            // available height.
            int pageOffset = idx < res.pageBreaks.size() ? res.pageBreaks.get(idx).getOffset() : offset + res.availableHeight;
            idx++;
            PageSize pagesize2 = getPageSize(idx, 0);
            PageMargins pagemargins2 = getPageMargins(idx, 0);
            res.pageSize = pagesize2;
            res.pageMargins = pagemargins2;
            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);
            res.setLayoutWidth(layoutWidth);

            RenderBox headerBox = (RenderBox) getHeaderBox(idx, totalPages, pageOffset, documentHeight);
            RenderBox footerBox = (RenderBox) getFooterBox(idx, totalPages, pageOffset, documentHeight);
            RenderBox bottomBox = (RenderBox) createSpacerBox();

            int pageRange = pageOffset - offset;
            int preHeight = measureTop(headerBox);
            int postHeight = measureBottom(footerBox);
            List floatingBoxes = collectFloatsList(idx, res, bottomBox, pageRange, preHeight, postHeight);
            int floatHeight = computeBottom(res, bottomBox, floatingBoxes);
            int availableHeight = res.availableHeight - preHeight - postHeight - floatHeight;

            res.setLayoutWidth(layoutWidth);

            int delta = computeSlice(offset, idx, availableHeight);

            lastDelta = renderPageSlice(res, idx, 0, offset, documentHeight, delta);

            // A slice shorter than the free height needs no break search here; the loop just moves
            // on by that amount.
            if (delta < availableHeight) {
                offset += delta;
                continue;
            }

            res.startIndex = offset;
            res.pageSpan = delta;
            res.prepareLayout();

            List pageBreakCandidates = new ArrayList();
            // If the content does not fit in the slice, the best candidate after sorting becomes
            // the new break.
            RenderResult res1 = layoutRoot.layoutPaged(pageBreakCandidates, offset, delta);

            if (RenderResult.DONE != res1) {
                Collections.sort(pageBreakCandidates, res.breakComparator);
                PageBreak pb4 = (PageBreak) pageBreakCandidates.get(0);
                res.pageBreaks.add(pb4);
                res.resetPage();
                melvatro.testTermination();
                pb4.apply();
                layoutRoot.applyPageBreak(pb4);
                res.lastBreakOffset = pb4.getOffset();

                // A break at the current offset would not advance the page. A forced break one
                // slice further down is added, and delta stays the full slice.
                if (pb4.getOffset() == offset) {
                    PageBreak mbPage = new PageBreak(layoutRoot, true, offset + delta);
                    res.pageBreaks.add(mbPage);
                } else {
                    delta = pb4.getOffset() - offset;
                }
            } else {
                // Everything fits and the content ends within this slice, so pagination is
                // finished.
                if (contentHeight <= offset + delta) {
                    break;
                } else {
                    PageBreak mbPage = new PageBreak(layoutRoot, true, offset + delta);
                    res.pageBreaks.add(mbPage);
                    layoutRoot.applyPageBreak(mbPage);
                    res.lastBreakOffset = mbPage.getOffset();
                }
            }
            offset += delta;
        }
        res.resetPage();
        PageBreak lastPage = new PageBreak(layoutRoot, false);
        // If the final break coincides with the end just reached, it is dropped so the last page
        // is not counted twice.
        if (pageBreaks != null && pageBreaks.size() > 0 && lastPage.getOffset() == offset + lastDelta) {
            pageBreaks.remove(pageBreaks.size() - 1);
        }
        res.addPageBreak(lastPage);

        res.setCollapsible(true);
        res.finishLayout();
        if (progressLog != null) {
            progressLog.logMessage(30, null);
        }        
        ColorUtil.trimTitle(title);
        int total = 0;
        int range = Math.max(layoutRoot.getContentPageCount(), layoutRoot.getLineCount());
        // A zero base height falls back to the larger of the page count and the line count.
        if (baseHeight == 0) {
            total = range;
        }

        if (doc.hasOutlines()) {
            melvatro.testTermination();
            res.resetPage();
            Map anchors = new HashMap();
            res.collectLinks(anchors);
            doc.getOutlines().collect(res, anchors);
            res.setLayoutWidth(rootRenderer.getContainer().getOutlineTitle());
            rootRenderer.layout(WidthPass.Special);
            res.flushBuffer();
            res.resetPage();
            if (progressLog != null) {
                progressLog.logMessage(35, null);
            }
        }

        if (floatingObjects != null) {
            for (RenderObject obj : floatingObjects) {
                RenderBox box = (RenderBox) obj;
                box.layout(WidthPass.PreferredWidth);
            }
        }

        if (outputDir != null) {
            // Old PNGs sharing the base name are deleted first, so leftovers from a longer earlier
            // run do not stay beside the new pages. listFiles returns null if outputDir is not a
            // readable directory.
            for (File f : outputDir.listFiles()) {
                if (f.getName().startsWith(fileBaseName) && f.getName().endsWith(".png") && !f.isDirectory()) {
                    f.delete();
                }
            }
        }

        if (res.flexContainers != null) {
            Map anchors = new HashMap();
            if (res.isCollectingAnchors()) {
                layoutRoot.collectAnchors(anchors);
            }
            for (Iterator i = res.flexContainers.iterator(); i.hasNext();) {
                FlexContainer container = (FlexContainer) i.next();
                for (Iterator j = container.getAnchorRefs().iterator(); j.hasNext();) {
                    AnchorRef ref = (AnchorRef) j.next();
                    String destination = ref.getName();
                    if (destination == null) {
                        // A reference without a name points to the last page.
                        ref.setPage(res, initialPageNumber + res.pageBreaks.size() - 1);
                    } else {
                        int destPage = findAnchorPage(res, anchors, destination);
                        if (destPage >= 0) {
                            ref.setPage(res, findPageOffset(res, destPage));
                        }
                    }
                }
                container.reflowChildren();
            }
        }

        int totalPageCount = ColorUtil.trimTitle(title);

        int pageMax = Integer.MAX_VALUE;

        // Trailing pages that only hold static content are cut unless the document property asks
        // to keep them.
        if (!"true".equalsIgnoreCase(doc.getStringProperty("melvatro.keep.trailing.blank.pages"))) {
             pageMax = findLastContentPage(doc, melvatro, scaler, res,
                                           documentHeight, res.pageBreaks.size());
        }

        totalPages = Math.min(res.pageBreaks.size(), pageMax);

        // A pending object spanning more pages can extend the page total past the break count.
        if (pendingObjects != null) {
            RenderObject lastBs = pendingObjects.get(pendingObjects.size() - 1);
            totalPages = Math.max(totalPages, lastBs.getPageSpan());
        }


        int currentPageNumber = 1;

        int pageOffset = 0;
        for (int i = 0; i < totalPages; i++) {
            melvatro.testTermination();
            int pageOffset2;
            // Pages beyond the recorded breaks get a synthetic end one available height further
            // on.
            if (res.pageBreaks.size() < i + 1) {
                pageOffset2 = pageOffset + res.availableHeight;
            } else {
                pageOffset2 = res.pageBreaks.get(i).getOffset();
            }
            PageSize pagesize2 = getPageSize(currentPageNumber, totalPages);
            PageMargins pagemargins2 = getPageMargins(currentPageNumber, totalPages);
            res.pageSize = pagesize2;
            res.pageMargins = pagemargins2;

            RenderBox bgBox = (RenderBox) createWatermarkBox(currentPageNumber, totalPages, pageOffset2, documentHeight);
            RenderBox headerBox = (RenderBox) getHeaderBox(currentPageNumber, totalPages, pageOffset2, documentHeight);
            RenderBox footerBox = (RenderBox) getFooterBox(currentPageNumber, totalPages, pageOffset2, documentHeight);
            RenderBox bottomBox = (RenderBox) createSpacerBox();

            int pageRange = pageOffset2 - pageOffset;
            int preHeight = measureTop(headerBox);
            int postHeight = measureBottom(footerBox);
            List floatingBoxes = collectFloatsList(currentPageNumber, res, bottomBox, pageRange, preHeight, postHeight);
            int floatHeight = computeBottom(res, bottomBox, floatingBoxes);
            // The free body height is the page's inner height in pixels, rounded, minus header,
            // footer and bottom floats.
            int availableHeight = (int) ((pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff + 0.5f) - preHeight - postHeight - floatHeight;

            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);
            res.setLayoutWidth(layoutWidth);
            
            res.beginPage(i + 1, null, this, scaler, pageOffset, Math.min(availableHeight, pageRange), 
                    headerBox == null ? 0f : headerBox.getSpacing(),
                    footerBox == null ? 0f : footerBox.getSpacing(), floatHeight);
            
            // The base height is switched to the full page height only while the watermark is
            // drawn, then restored.
            float savedBaseHeight = res.getBaseHeight();
            res.setBaseHeight(pagesize2.height * scaler * resolutionCoeff);
            float bgHeight = (pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff;
            if (bgBox != null) {
                res.translateTo(new Point(0, pageOffset));
                res.setLayoutWidth(pagesize2.width * scaler * resolutionCoeff);
                res.applyBaseClip(bgHeight);
                bgBox.setPageRange(initialPageNumber + currentPageNumber - 1, initialPageNumber + totalPages - 1);
                bgBox.layout(WidthPass.Special);
                bgBox.render();
                res.endSection();
                res.flushBuffer();
                res.endDrawing();
            }
            res.setBaseHeight(savedBaseHeight);
            
            layoutRoot.clearResult();
            res.applyBaseClip(bgHeight);

            if (headerBox != null) {
                res.translateTo(new Point(0, pageOffset));
                headerBox.setPageRange(initialPageNumber + currentPageNumber - 1, initialPageNumber + totalPages - 1);
                headerBox.layout(WidthPass.Special);
                headerBox.render();
                res.endDrawing();
            }
            float offset2 = 0f;
            if (footerBox != null) {
                offset2 = footerBox.getSpacing();
                // The footer is anchored to the bottom of the body area, moved up by its own
                // spacing.
                res.translateTo(new Point(0, pageOffset + bgHeight - offset2));
                footerBox.setPageRange(initialPageNumber + currentPageNumber - 1, initialPageNumber + totalPages - 1);
                footerBox.layout(WidthPass.Special);
                footerBox.render();
                res.endDrawing();
            }

            if (floatingBoxes != null && !floatingBoxes.isEmpty()) {
                // Bottom floats are stacked upward from the footer in reverse order. Each one is
                // placed above the one drawn before it, and the spacer sits on top.
                for (int j = floatingBoxes.size() - 1; j >= 0; j--) {
                    RenderBox rb = (RenderBox) floatingBoxes.get(j);
                    offset2 += rb.getSpacing();
                    res.translateTo(new Point(layoutRoot.contentArea.getX(), pageOffset + bgHeight - offset2));
                    rb.render();
                    res.endDrawing();
                }
                if (bottomBox != null) {
                    offset2 += bottomBox.getSpacing();
                    res.translateTo(new Point(layoutRoot.contentArea.getX(), pageOffset + bgHeight - offset2));
                    bottomBox.render();
                    res.endDrawing();
                }
            }

            res.endSection();

            List floatingObjects = getFloatingObjects(currentPageNumber, totalPages, pageOffset2, documentHeight);
            boolean containsDemo = false;
            for (Iterator iter = floatingObjects.iterator(); iter.hasNext();) {
                RenderObject fobj = (RenderObject) iter.next();
                // Floating objects that carry the PDF/A watermark property on their first child
                // are not drawn into the image.
                if (fobj.getElement().getChildCount() == 0
                        || fobj.getElement().getChild(0).getBody().getProperty("melvatro-pdfa-watermark") == null) {
                    int left2 = fobj.getElement().getBody().getInt("left", 0);
                    int top2 = fobj.getElement().getBody().getInt("top", 0);
                    float angle2 = fobj.getElement().getBody().getFloat("angle", 0f);
                    float scale2 = fobj.getElement().getBody().getFloat("scale", 0f);
                    float opacity2 = fobj.getElement().getBody().getFloat("opacity", 1f);
                    String media2 = fobj.getElement().getBody().getString("media", "").toLowerCase();
                    res.setLayoutWidth(pagesize2.width * scaler * resolutionCoeff);
                    res.applyBaseClip(bgHeight);
                    Point dloc = res.getOffset();
                    // Cancels the current translation, so the rotated transform is placed relative
                    // to the page origin.
                    res.translateTo(new Point(-dloc.getX(), -dloc.getY()));
                    res.setRotatedTransform(left2 * scaler * resolutionCoeff, top2 * scaler * resolutionCoeff, pagesize2, scale2 * scaler * resolutionCoeff, opacity2, scale2 * scaler * resolutionCoeff, angle2,
                            media2.indexOf("print") >= 0, media2.indexOf("screen") >= 0);

                    ((RenderBox) fobj).render();

                    res.endDrawing();
                    res.flushDrawing();
                    res.endSection();
                    res.flushBuffer();
                }
              
                containsDemo |= ((fobj.getElement().getText().contains("DEMO") | fobj.getElement().getText().contains("EVALUATION")) 
                        && fobj.getElement().getText().contains("MELVATRO"));
            }
            if (!containsDemo) {
                if (doc.getLicense() == null || doc.getLicense().invalid) {
                    System.err.println("ERROR: Corrupted MELVATRO library in use!");
                }
            }

            pageOffset = pageOffset2;

            if (res.graphics != null) {
                res.graphics.dispose();
            }

            melvatro.testTermination();
            // The page image is kept only when isLastPage accepts it. A null outputDir keeps it in
            // memory; otherwise it is written as PNG.
            if (ColorUtil.isLastPage(currentPageNumber++, totalPages, title)) {            	
                if (outputDir == null) {
                    images.add(res.image);
                } else {
                    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
                    ImageWriteParam iwp = writer.getDefaultWriteParam();

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    writer.setOutput(ImageIO.createImageOutputStream(buffer));
                    writer.write(null, new IIOImage(res.image, null, null), iwp);
                    writer.dispose();

                    // The first page uses the bare base name and later pages add _1, _2 and so on.
                    FileOutputStream fos = new FileOutputStream(new File(outputDir, fileBaseName + (i > 0 ? "_" + i : "") + ".png"));
                    fos.write(buffer.toByteArray());
                    fos.flush();
                    fos.close();

                }
            }
       
            if (progressLog != null) {
                progressLog.logMessage(40, "" + (i + 1));
            }

            // Stops once more pages are emitted than the count from trimTitle.
            if (i + 1 > totalPageCount) {
                break;
            }
        }

        // Removes the final break added as lastPage before output, so pageBreaks does not end with
        // it.
        pageBreaks.remove(pageBreaks.size() - 1);
        if (progressLog != null) {
            progressLog.logMessage(50, null);
        }

        return RenderResult.DONE;
    }

    /**
     * Measures the bottom floats of each page to find where trailing blank pages start.
     */
    public int findLastContentPage(Document2 doc, MELVATRO melvatro, float scaler, ImageRenderer res, int documentHeight, int count)
            throws ForcedTerminationException, IOException, FileNotFoundException {

        // Must match the 1.35 coefficient in render, or the measured page heights would differ
        // from the rendered ones.
        float resolutionCoeff = 1.35f;
        List pageAbsenceMap = new ArrayList();

	    int currentPageNumber = 1;

	    int pageOffset = 0;
	    for (int i = 0; i < res.pageBreaks.size(); i++) { 

            melvatro.testTermination();
            int pageOffset2 = res.pageBreaks.get(i).getOffset();

            PageSize pagesize2 = getPageSize(currentPageNumber, totalPages);
            PageMargins pagemargins2 = getPageMargins(currentPageNumber, totalPages);

            RenderBox headerBox = (RenderBox) getHeaderBox(currentPageNumber, totalPages, pageOffset2, documentHeight);
            RenderBox footerBox = (RenderBox) getFooterBox(currentPageNumber, totalPages, pageOffset2, documentHeight);
            RenderBox bottomBox = (RenderBox) createSpacerBox();

            int pageRange = pageOffset2 - pageOffset;
            int preHeight = measureTop(headerBox);
            int postHeight = measureBottom(footerBox);
            int bgHeight = (int) ((pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff);

            List floatingBoxes = collectFloatsList(currentPageNumber, res, bottomBox, pageRange, preHeight, postHeight);
            int floatHeight = computeBottom(res, bottomBox, floatingBoxes);
            int layoutWidth = (int) ((pagesize2.width - pagemargins2.left - pagemargins2.right) * scaler * resolutionCoeff);

            res.setLayoutWidth(layoutWidth);
            res.startMeasuredPage(i + 1, null, this, scaler, pageOffset, pageRange,
                    headerBox == null ? 0f : headerBox.getSpacing(),
                    footerBox == null ? 0f : footerBox.getSpacing(), floatHeight);
            res.setBaseHeight(pagesize2.height * scaler * resolutionCoeff);
            float bodyHeight = (pagesize2.height - pagemargins2.top - pagemargins2.bottom) * scaler * resolutionCoeff;
            boolean staticPage = layoutRoot.isStatic();
            res.setMeasuring(true);
            float offset2 = 0f;
            if (floatingBoxes != null && !floatingBoxes.isEmpty()) {
                for (int j = floatingBoxes.size() - 1; j >= 0; j--) {
                    RenderBox rb = (RenderBox) floatingBoxes.get(j);
                    offset2 += rb.getSpacing();
                    res.translateTo(new Point(layoutRoot.contentArea.getX(), pageOffset + bodyHeight - offset2));
                    staticPage |= rb.isStatic();
                    res.endDrawing();
                }
                if (bottomBox != null) {
                    float bottomOffset = offset2 + bottomBox.getSpacing();
                    res.translateTo(new Point(layoutRoot.contentArea.getX(), pageOffset + bodyHeight - bottomOffset));
                    staticPage |= bottomBox.isStatic();
                    // Pages whose layout root or bottom floats report static stay as trailing
                    // pages. The reverse scan below returns just past the last page recorded as
                    // non-static.
                    res.endDrawing();
                }
            }

	        res.setMeasuring(false);
	        pageAbsenceMap.add(staticPage ? Boolean.TRUE : Boolean.FALSE);
	        pageOffset = pageOffset2;
            melvatro.testTermination();	    
	        // Stops once more than count pages are measured, or when the body area scales to under
	        // 2 pixels tall.
	        if (i + 1 > count || bgHeight < 2) {
	            break;
	        }
	    }
        res.resetPage();
	    // Scans from the end and returns a 1-based page count, so index 2 being the last FALSE
	    // entry gives 3. If every recorded page is static, or none was recorded, at least one page
	    // is kept.
	    for (int idx = pageAbsenceMap.size() - 1; idx >= 0; idx--) { 
	        if (Boolean.FALSE.equals((Boolean) pageAbsenceMap.get(idx))) {
                return idx + 1;
	        }
	    }
	    return 1;
    }
}
