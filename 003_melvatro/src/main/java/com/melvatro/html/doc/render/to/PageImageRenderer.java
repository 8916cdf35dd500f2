/*
 * Renders an HtmlDocument into raster page images: it can keep them in memory, write them as PNG
 * files, or only count pages. renderPages builds a render tree and lays it out again and again
 * until it fits a width. It then walks the document height in page-sized slices, collecting
 * PageBreak entries in the BoxRender's breaks list. With the breaks known it runs scripts, lays
 * out floating elements and resolves anchors to page numbers. Last, it paints each page: header,
 * root box, body, footer, floats and watermarks. One BoxRender holds all layout and paint state,
 * so these steps must run in this order.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.AnchorBox;
import com.melvatro.html.doc.render.BaseRenderer;
import com.melvatro.html.doc.render.LayoutBox;
import com.melvatro.html.doc.render.ListRender;
import com.melvatro.html.doc.render.RenderBox.AlignMode;
import com.melvatro.html.doc.render.Renderable;
import com.melvatro.html.doc.render.to.PageFlow.PageBreak;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.util.PageRanges;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
import javax.imageio.stream.ImageOutputStream;

public class PageImageRenderer extends ElementRender {

    /**
     * Pages kept in memory; null when an output directory is given or when only counting, so it is
     * filled only in those other cases.
     */
    public Vector<BufferedImage> images;

    /**
     * When true, renderPages stops after the page breaks are found and sets pageCount instead of
     * painting; it also turns off applyPageBreak on the BoxRender.
     */
    boolean countOnly;
    public int pageCount;

    /**
     * Passed unchanged to the BoxRender built in renderPages.
     */
    private Map idMap;

    /**
     * When non-null, pages are written here as PNG files named from outputPrefix instead of being
     * collected in images.
     */
    private File outputDir;
    private String outputPrefix;

    /**
     * With a null outputDir the pages are collected in images; otherwise they go to files and
     * images stays null.
     */
    public PageImageRenderer(int dpi, int maxPages, String tag,
                             File outputDir, String outputPrefix, Map idMap,
                             Vector<StatusMessage> statusMessages) {
        this.maxPages = maxPages;
        this.dpi = dpi;
        this.tag = tag;
        this.outputDir = outputDir;
        this.outputPrefix = outputPrefix;
        if (outputDir == null) {
            images = new Vector<BufferedImage>();
        }
        this.statusMessages = statusMessages;
        this.idMap = idMap;
    }

    /**
     * Leaves tag, outputDir, idMap and statusMessages null, so pages can only be kept in memory,
     * or counted when countOnly is true.
     */
    public PageImageRenderer(int dpi, int maxPages, boolean countOnly) {
        this.maxPages = maxPages;
        this.dpi = dpi;
        this.countOnly = countOnly;
        if (!countOnly) {
            images = new Vector<BufferedImage>();
        }

    }

    @Override
    public RenderResult renderPages(HtmlDocument doc, MELVATRO melvatro, int mediaWidth,
                                    OutputStream tempFile) throws IOException {
        HtmlElement skeleton = doc.getRootElement();

        // Only the first page's size and margins set up the buffer and the first break search;
        // later pages read their own values inside the loops.
        PageSize pageSize = getPageSize(1);
        
        PageMargins pm = getPageMargins(1);
        // The identity check swaps the default margins for zero margins on the first page only;
        // getPageMargins results for later pages are used as returned.
        if (pm == PageMargins.DEFAULT_PAGE_MARGINS) {
            pm = new PageMargins(0.0F, 0.0F, 0.0F, 0.0F);
        }
        float wr = pageSize.width  - pm.left - pm.right;
        float hr = pageSize.height - pm.top  - pm.bottom;

        melvatro.testTermination();

        int buffW;
        int buffH;

        float scale = 1;
        // Without a media width the buffer is the printable area times 1.35 and scale stays 1. For
        // example, a 600 wide page with zero margins gives buffW (int)(600*1.35+0.5) = 810.
        if (mediaWidth <= 0) {
            buffW = (int) (wr * 1.35f + 0.5f);
            buffH = (int) (hr * 1.35f + 0.5f);
        }
        else {
            // Scale maps the printable width onto mediaWidth. With wr 600 and mediaWidth 405,
            // scale is 405/810 = 0.5. For an 800 high page, buffH is
            // (800/600)*(405/1.35)*1.35+0.5, which gives 540, keeping the page's aspect ratio.
            scale = mediaWidth/ (1.35f  * wr);
            buffW = mediaWidth;
            buffH = (int) (((pageSize.height / pageSize.width) * (mediaWidth/1.35f)) * 1.35f + 0.5f);
        }

        BoxRender initRenderer = new BoxRender(
                melvatro, this,
                buffW, buffH,dpi, idMap, countOnly, statusMessages
        );
        initRenderer.setFirstPageNumber(firstPageNumber);
        initRenderer.setPageTitle(pageTitle);

        initRenderer.setDefaultStyle(defaultStyle);
        initRenderer.setFirstPageNumber(firstPageNumber);
        initRenderer.setProgress(progress);
        initRenderer.setColor(publicColor);
        initRenderer.setHasScripts(doc.hasScripts());
        // Page breaks are only applied while laying out when real pages will be painted.
        initRenderer.applyPageBreak = !countOnly;

        initRenderer.setLayoutMode(doc.getLayoutMode());

        
        rootBox = (BaseRenderer) buildRenderTree(
                skeleton, false, null, null, new RootContext(
                initRenderer.getMaxWidthCache()
                ), initRenderer, doc
        );

        melvatro.testTermination();
        if (progress != null) {
            progress.report(15, null);
        }

        int mr = rootBox.getFullWidth();

        // find page-breaks
        int position = computePageBreaks(1, null, 0, mr, 1f/(scale * 1.35f), false, initRenderer);

        initRenderer.setPosition(position);

        // repeat the layout with the adjusted width until it fits
        RenderResult result = rootBox.layout(AlignMode.PreferredWidth, initRenderer);

        // Each incomplete layout reports the width to try next in result.value. The state is reset
        // and layout repeats until it completes; testTermination on each pass is the only way out
        // of a layout that never completes.
        while (result != RenderResult.COMPLETE) {
            melvatro.testTermination();
            if (progress != null) {
                progress.report(20, null);
            }
            rootBox.resetState();

            int newWidth = (int) result.value;

            initRenderer.widthAdjusted = true;
            initRenderer.setWidth(newWidth);
            result = rootBox.layout(AlignMode.PreferredWidth, initRenderer);
        }

        initRenderer.renderDocument(true);

        if (progress != null) {
            progress.report(25, null);
        }

        // Renders the breaks found so far, recording each one's position as lastBreakPosition
        // before the next is handled.
        for (PageBreak pageBreak : initRenderer.breaks) {
            initRenderer.flushPending();
            melvatro.testTermination();
            rootBox.renderPageBreaks(initRenderer, pageBreak);
            initRenderer.lastBreakPosition = pageBreak.getPosition();
        }

        pageBreaks = initRenderer.breaks;

        // In count mode no slicing or painting happens, and pageCount comes from the context.
        if (countOnly) {
            pageCount = getContext().getPageCount();
            return RenderResult.COMPLETE;
        }

        int sliceStartGlobal = 0;
        int sliceLength = 0;
        int page = 0;
        int endY = 0;
        // Walks the document height one page slice at a time. Each page can have its own size and
        // margins, so the render width is set again for every page before its break position is
        // searched.
        while (sliceStartGlobal <= rootBox.getFullHeight()) {
            melvatro.testTermination();

            page ++;

            pageSize = getPageSize(page);

            pm = getPageMargins(page);
            wr = pageSize.width  - pm.left - pm.right;

            initRenderer.setWidth((int) (wr * scale * 1.35F));

            // find page-breaks
            int sliceBreakPosition = computePageBreaks(page, null, sliceStartGlobal, mr, 1f/(scale * 1.35f), false, initRenderer);

            sliceLength = computeSliceLength(sliceStartGlobal, page, sliceBreakPosition);
            endY = computeBreakOffset(initRenderer, page, sliceStartGlobal, mr);
            // When the computed slice is shorter than the break position, that stretch is skipped
            // without layout and the next page starts after it.
            if (sliceLength < sliceBreakPosition) {
                sliceStartGlobal += sliceLength;
                continue;
            }

            initRenderer.sliceStart = sliceStartGlobal;
            initRenderer.sliceLength = sliceLength;
            initRenderer.flushPending();

            ArrayList<PageBreak> acceptedBreaks = new ArrayList<PageBreak>();
            result = rootBox.layout(initRenderer, acceptedBreaks, sliceStartGlobal, sliceLength);
            // An incomplete layout offered candidate breaks inside the slice. After sorting with
            // breakComparator, the first one becomes this page's break and is rendered.
            if (RenderResult.COMPLETE != result) {
                Collections.sort(acceptedBreaks, initRenderer.breakComparator);

                PageBreak actual = acceptedBreaks.get(0);
                initRenderer.breaks.add(actual);

                initRenderer.flushPending();
                melvatro.testTermination();
                rootBox.renderPageBreaks(initRenderer, actual);

                initRenderer.lastBreakPosition = actual.getPosition();

                // If the chosen break sits at the slice start, moving there would not advance. A
                // forced break is added at the slice end instead, and sliceLength keeps its full
                // value.
                if (actual.getPosition() == sliceStartGlobal) {
                    // we are in the worst case of the overflow
                    // we have to offset page to the oversized
                    // element position.

                    // full page, split
                    actual = new PageBreak(rootBox, true, sliceStartGlobal + sliceLength);
                    initRenderer.breaks.add(actual);
                }
                else {
                    // Otherwise the page ends at the chosen break, so the next slice starts there.
                    sliceLength = actual.getPosition() - sliceStartGlobal;
                }
            }
            else if (rootBox.getFullHeight() > sliceStartGlobal + sliceLength) {
                // full page, split
                PageBreak br = new PageBreak(rootBox, true, sliceStartGlobal + sliceLength);
                initRenderer.breaks.add(br);
            }
            else {
                // The layout completed and the document ends within this slice, so no more pages
                // are needed.
                break;
            }

            sliceStartGlobal += sliceLength;
        }

        initRenderer.flushPending();

        // bottom
        PageBreak lastBreak = new PageBreak(rootBox, false);
        if (pageBreaks != null && pageBreaks.size() > 0 && lastBreak.getPosition() == sliceStartGlobal + endY) {
            pageBreaks.remove(pageBreaks.size() - 1);
        }
        initRenderer.addPageBreak(lastBreak);
        initRenderer.renderDocument(true);

        initRenderer.finishLayout();

        if (progress != null) {
            progress.report(30, null);
        }

        PageRanges.getLastPage(tag);

        if ( position == 0 ) {
            rootBox.getFullHeight();
        }

        // Scripts see every id collected from the laid-out tree. scriptBox is then laid out at its
        // own default width, and graphics state is reset before painting.
        if (doc.hasScripts()) {
            melvatro.testTermination();

            initRenderer.flushPending();
            HashMap ids = new HashMap();
            initRenderer.collectIds(ids);

            doc.getScripts().renderScripts(initRenderer, ids);

            initRenderer.setWidth(scriptBox.getLayoutContext().getDefaultWidth());
            scriptBox.layout(AlignMode.Special, initRenderer);
            initRenderer.resetGraphics();
            initRenderer.flushPending();

            if (progress != null) {
                progress.report(35, null);
            }
        }

        if (floatingElements != null) {
            for (Renderable f : floatingElements) {
                ListRender lr = (ListRender) f;
                lr.layout(AlignMode.PreferredWidth, initRenderer);
            }
        }

        // Clears out earlier PNG files that carry this prefix, so pages left over from a longer
        // run are not mixed with new ones.
        if (outputDir != null) {
            for (File f : outputDir.listFiles()) {
                if (f.getName().startsWith(outputPrefix) && f.getName().endsWith(".png") && !f.isDirectory()) {
                    f.delete();
                }
            }
        }
        
        // Anchors with no target get the last page number, firstPageNumber plus the break count
        // minus one. A target whose page cannot be found (negative result) is left unset. Each
        // box's anchors are cleared once handled.
        if (initRenderer.anchorBoxes != null) {
            HashMap anchorIds = new HashMap();
            if (initRenderer.hasIds()) {
                rootBox.renderIds(initRenderer, anchorIds);
            }
            for (LayoutBox b : initRenderer.anchorBoxes) {
                for (AnchorBox anchor : b.getAnchors()) {
                    String target = anchor.getTarget();
                    if (target == null) {
                        anchor.setPage(initRenderer,
                                (firstPageNumber + initRenderer.breaks.size() - 1));
                        continue;
                    }
                    int pageNo = findAnchorPage(initRenderer, anchorIds, target);
                    if (pageNo < 0) {
                        continue;
                    }
                    anchor.setPage(initRenderer, resolvePage(initRenderer, pageNo));
                }
                b.clearAnchors();
            }
        }

        // Each break closes one page. That page covers buffer rows from offset, the previous
        // break, up to breakOffset. pageCount here is the last page the ranges for tag ask for.
        page = 1;
        int pageCount = PageRanges.getLastPage(tag);
        int offset = 0;
        for (int i = 0; i < initRenderer.breaks.size(); i++) {
            melvatro.testTermination();

            PageBreak currentBreak = initRenderer.breaks.get(i);
            int breakOffset = currentBreak.getPosition();

            pageSize = getPageSize(page);
            pm = getPageMargins(page);

            ListRender headerRender = (ListRender) getHeaderFor(page, breakOffset, mr);
            ListRender bodyRenderer = (ListRender) getBodyFor(page, breakOffset, mr);
            ListRender footerRender = (ListRender) getFooterFor(page, breakOffset, mr);

            ListRender defFloat = (ListRender)getDefaultFloat();
            List floats = getFloatsFor(page, initRenderer);

            int totalFloatHeight = measureFloats(initRenderer, defFloat, floats);

            initRenderer.setWidth(
                    (int) ((pageSize.width - pm.left - pm.right) * scale * 1.35f));
            initRenderer.setPageInfo(
                    i + 1, null, this, scale, offset, breakOffset - offset,
                    bodyRenderer == null ? 0 : bodyRenderer.getContentHeight(),
                    footerRender == null ? 0 : footerRender.getContentHeight(),
                    totalFloatHeight
            );

            // currentY is set to the full page height only while the header lays out, then put
            // back before the root box paints.
            float heightBefore = initRenderer.getCurrentY();

            initRenderer.setCurrentY(pageSize.height * scale * 1.35f);
            float heightEx = (pageSize.height - pm.top - pm.bottom) * scale * 1.35f;

            // The header uses the full page width, margins included, and the printable height
            // heightEx, starting at this page's offset.
            if (headerRender != null) {
                initRenderer.setOffset(new Cursor(0,   offset));
                initRenderer.setWidth(pageSize.width * scale * 1.35f);
                initRenderer.setHeight(heightEx);
                headerRender.setPosition(firstPageNumber + page - 1, firstPageNumber + initRenderer.breaks.size() - 1);
                headerRender.layout(AlignMode.Special, initRenderer);
                headerRender.paint(initRenderer);
                initRenderer.restoreOffset();
                initRenderer.resetGraphics();
                initRenderer.clearClip();
            }

            initRenderer.setCurrentY(heightBefore);
            rootBox.paint(initRenderer);

            initRenderer.setHeight(heightEx);

            if (bodyRenderer != null) {
                initRenderer.setOffset(new Cursor(0, offset));
                bodyRenderer.setPosition(firstPageNumber + page - 1, firstPageNumber + initRenderer.breaks.size() - 1);
                bodyRenderer.layout(AlignMode.Special, initRenderer);
                bodyRenderer.paint(initRenderer);
                initRenderer.clearClip();
            }

            float sheight = 0;
            // The footer sits against the bottom of the printable area: with heightEx 1000 and a
            // 50 high footer it starts at offset + 950.
            if (footerRender != null) {
                sheight = footerRender.getContentHeight();
                initRenderer.setOffset(new Cursor(0, offset + heightEx - sheight));
                footerRender.setPosition(firstPageNumber + page - 1, firstPageNumber + initRenderer.breaks.size() - 1);
                footerRender.layout(AlignMode.Special, initRenderer);
                footerRender.paint(initRenderer);
                initRenderer.clearClip();
            }
            // Floats stack upward above the footer, from last to first. With a 50 footer and
            // floats of 30 then 20, the 20 one starts at offset+930 and the 30 one at offset+900.
            // The default float goes above them, and only when there are floats.
            if (floats != null && !floats.isEmpty()) {
                ListRender r;
                for (int j = floats.size()-1; j >= 0; j--) {
                    r = (ListRender) floats.get(j);
                    sheight += r.getContentHeight();
                    initRenderer.setOffset(new Cursor(rootBox.offset.getLeft(), offset + heightEx - sheight));
                    r.paint(initRenderer);
                    initRenderer.clearClip();
                }
                if (defFloat != null) {
                    sheight += defFloat.getContentHeight();
                    initRenderer.setOffset(new Cursor(rootBox.offset.getLeft(), offset + heightEx - sheight));
                    defFloat.paint(initRenderer);
                    initRenderer.clearClip();
                }
            }
            initRenderer.restoreOffset();

            Renderable wm;

            int missingDemo = 0;

            for (Iterator it = getWatermarksFor(page, breakOffset, mr).iterator(); it.hasNext(); ) {
                wm = (Renderable) it.next();
                // Watermarks marked with melvatro-pdfa-watermark on their first child are not painted
                // here.
                if (wm.getElement().getChildCount() == 0 || wm.getElement().getChild(0).getElement().getAttribute("melvatro-pdfa-watermark") == null) {
                    // Placement attributes read from the element, with 0 as the default and 1 for
                    // opacity. Lengths are scaled by scale*1.35 like the page, and media only
                    // matters for whether it contains "print" or "screen".
                    int left = wm.getElement().getElement().getInt("left", 0);
                    int top = wm.getElement().getElement().getInt("top", 0);
                    float angle = wm.getElement().getElement().getFloat("angle", 0);
                    float ascale = wm.getElement().getElement().getFloat("scale", 0);
                    float opacity = wm.getElement().getElement().getFloat("opacity", 1);
                    String media = wm.getElement().getElement().getString("media", "").toLowerCase();

                    initRenderer.setWidth(pageSize.width * scale * 1.35f);
                    initRenderer.setHeight(heightEx);
                    Cursor ofs = initRenderer.getOffset();
                    // Negating the current offset lets the watermark be placed relative to the
                    // page instead of the scrolled body position.
                    initRenderer.setOffset(new Cursor(-ofs.getX(), -ofs.getY()));
                    initRenderer.setWatermark(
                            left * scale * 1.35f,
                            top * scale * 1.35f,
                            pageSize,
                            ascale * scale * 1.35f,
                            opacity,
                            ascale * scale * 1.35f,
                            angle,
                            media.indexOf("print") >= 0,
                            media.indexOf("screen") >= 0
                    );
                    ((ListRender) wm).paint(initRenderer);
                    initRenderer.clearClip();
                    initRenderer.resetOpacity();
                    initRenderer.restoreOffset();
                    initRenderer.resetGraphics();
                }
                // Marks the page when any watermark text has "MELVATRO" together with "DEMO" or
                // "EVALUATION". If none does and the license is absent or for evaluation, an error
                // is printed, but rendering goes on.
                missingDemo |= (
                        wm.getElement().getText().contains("DEMO") |
                        wm.getElement().getText().contains("EVALUATION")
                ) && wm.getElement().getText().contains("MELVATRO") ? 1 : 0;
            }

            if (missingDemo == 0 &&
                    (
                    doc.getLicense() == null ||
                    doc.getLicense().evaluation

            )) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }
            // The next page starts where this one's break ended.
            offset = breakOffset;

            // Graphics are disposed after each page, once painting ends and before the image is
            // stored or written.
            if (initRenderer.graphics != null) {
                initRenderer.graphics.dispose();
            }


            melvatro.testTermination();

            // Only pages in the ranges for tag are kept, and page advances after the check. A page
            // is encoded to PNG in memory, then written out. The first page is named prefix.png
            // and later ones prefix_i.png, where i is the break index.
            if (PageRanges.contains(page++, tag)) {
                if (outputDir == null) {
                    images.add(initRenderer.bufferedImage);
                }
                else {
                    ImageWriter iw = ImageIO.getImageWritersBySuffix("png").next();
                    ImageWriteParam iwp = iw.getDefaultWriteParam();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
                    try {
                        iw.setOutput(ios);
                        iw.write(null, new IIOImage(initRenderer.bufferedImage, null, null), iwp);
                    } finally {
                        iw.dispose();
                        ios.close();
                    }

                    FileOutputStream fos = new FileOutputStream(
                            new File(outputDir, outputPrefix + (i > 0 ? "_"+i : "") + ".png"));
                    fos.write(baos.toByteArray());
                    fos.flush();
                    fos.close();
                }
            }

            if (progress != null) {
                progress.report(40, "" + (i + 1));
            }

            // Stops once the last requested page has been handled. With pageCount 3, the loop ends
            // after i = 3.
            if (i + 1 >  pageCount) {
                break;
            }
        }
        // Drops the last entry of the shared pageBreaks list once painting is done.
        pageBreaks.remove(pageBreaks.size() - 1);

        if (progress != null) {
            progress.report(50, null);
        }

        return RenderResult.COMPLETE;
    }

}
