/*
 * Lays out an HtmlDocument on a canvas sized from the first page, splits the laid-out content into
 * pages, and paints each page into an image. render repeats preferred-width layout until it
 * reports done and numbers the recorded page breaks. It then walks down the content height, adding
 * breaks wherever a range does not fit. After resolving page-number references and trimming
 * trailing blank pages through findLastNonBlankPage, it paints background, body, header, footer,
 * footnotes and watermarks for each page. Each image is kept in pages or written as a PNG into
 * outputDir; in writeToFile mode render stops after numbering the breaks.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.HtmlDocument;
import com.melvatro.html.doc.elements.PageBreakElement;
import com.melvatro.html.doc.render.FloatPlaceholder;
import com.melvatro.html.doc.render.Layouter.LayoutPhase;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.RenderBox2;
import com.melvatro.html.doc.render.RootBox;
import com.melvatro.html.doc.render.RowBox;
import com.melvatro.html.doc.util.Dimension;
import com.melvatro.util.CharMapping;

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
 * Fields such as startPage, endPage, rootBox, totalPages and the listeners are inherited from
 * BaseRenderer, and render both reads and overwrites them, so one instance carries state across a
 * render call.
 */
public class PageImageRenderer extends BaseRenderer {

    /**
     * Created by the first constructor only when outputDir is null, and by the second only when
     * writeToFile is false; otherwise it stays null, and render adds to it only when outputDir is
     * null.
     */
    public Vector<BufferedImage> pages;
    /**
     * When true, render returns right after page numbering without painting, and canvas text
     * wrapping is turned off.
     */
    boolean writeToFile;
    /**
     * When non-null, matching PNG files already in this directory are deleted, and every page
     * image is encoded into it.
     */
    private File outputDir;
    /**
     * File name stem: the first page is prefix.png, and page index i above zero is prefix_i.png.
     */
    private String filePrefix;
    /**
     * Set only on the writeToFile path, where it receives rootBox.getMaxHeight().
     */
    public int pageCount;
    /**
     * Handed unchanged to the RenderCanvas built in render.
     */
    private Map documentInfo;

    /**
     * With a null outputDir the pages are collected in memory; writeToFile keeps its default of
     * false in this constructor.
     */
    public PageImageRenderer(int startPage, int endPage,
                             String sourceName, File outputDir, String filePrefix,
                             Map documentInfo, Vector<StatusMessage> messages) {
        this.endPage = endPage;
        this.startPage = startPage;
        this.sourceName = sourceName;
        this.outputDir = outputDir;
        this.filePrefix = filePrefix;
        if (outputDir == null) {
            pages = new Vector();
        }
        this.messages = messages;
        this.documentInfo = documentInfo;
    }

    /**
     * Sets no output directory, source name, messages or documentInfo, so outputDir stays null and
     * images can only go to pages.
     */
    public PageImageRenderer(int startPage, int endPage, boolean writeToFile) {
        this.endPage = endPage;
        this.startPage = startPage;
        this.writeToFile = writeToFile;
        if (!writeToFile) {
            pages = new Vector();
        }
    }

    /**
     * A width of zero or less derives the pixel width from the first page at scale 1; a positive
     * width fixes it and sets scale to match. Both return points yield LayoutResult.done.
     */
    @Override
    public LayoutResult render(HtmlDocument returning, MELVATRO melvatro, int width, OutputStream os) throws IOException {
        PageBreakElement root = returning.getHeadElement();
        // Page 1's size and margins alone decide the canvas dimensions and the scale used for
        // every later page.
        PageSize pageSize = pageSize(1, 1);
        PageMargins pageMargin = pageMargins(1, 1);
        // This is an identity comparison: only the shared default instance is replaced by zero
        // margins, while an equal-valued separate instance keeps its margins.
        if (pageMargin == PageMargins.DEFAULT_PAGE_MARGINS) {
            pageMargin = new PageMargins(0f, 0f, 0f, 0f);
        }
        float realWidth = pageSize.width - pageMargin.left - pageMargin.right;
        float realHeight = pageSize.height - pageMargin.top - pageMargin.bottom;

        // put an interruption point
        melvatro.testTermination();

        float scale = 1;
        // this is the constant between screen and print resolutions, pt to px.
        float pt2px = 1.35f;
        int height;
        // Example: a usable width of 595 pt gives 595 × 1.35 + 0.5 = 803.75, truncated to 803 px,
        // with scale left at 1.
        if (width <= 0) {
            width = (int) (realWidth * pt2px + 0.5f);
            height = (int) (realHeight * pt2px + 0.5f);
        } else {
            scale = width / (realWidth * pt2px);
            // pt2px cancels out, so the height is the full page's height-to-width ratio times
            // width, with margins ignored: 842/595 × 1200 + 0.5 gives 1698.
            height = (int) (pageSize.height / pageSize.width * (width / pt2px) * pt2px + 0.5f);
        }
        RenderCanvas canvas = new RenderCanvas(melvatro, this, width, height, startPage, documentInfo, writeToFile, messages);
        // The document keeps a reference to this canvas; the calls below configure it before any
        // box is built.
        returning.setCanvas(canvas);
        canvas.setPageOffset(pageOffset);
        canvas.setDefaultFont(defaultFont);
        canvas.setBaseUrl(baseUrl);
        canvas.setPageOffset(pageOffset);
        canvas.setProgress(progressListener);
        canvas.setNoDefaultStyle(fontEncoding);
        canvas.setInitialLayout(returning.hasLayout());
        canvas.wrapText = !writeToFile;
        canvas.setPageBreaks(returning.getBaseUrl());
        // rootBox is the inherited field that every later step lays out, numbers, measures and
        // paints.
        rootBox = (RootBox) pageRenderer(root, false, null, null, new RendererFactory(canvas.getLayout()), canvas, returning);

        // lets check for interrupt
        melvatro.testTermination();
        if (progressListener != null) {
            progressListener.report(15, null);
        }
        // cw is reused as the width for the header, footer, background and watermark boxes on
        // every page.
        int cw = rootBox.getContainerWidth();
        // Passes the reciprocal of the point-to-pixel factor, which is 1/1.35 ≈ 0.74 at scale 1;
        // the result h becomes the canvas height.
        int h = measureContentHeight(1, 1, null, 0, cw, 1f / (scale * pt2px), false, false, canvas);
        canvas.setHeight((float) h);
        // relayout until the preferred width settles
        LayoutResult lr = rootBox.layout(LayoutPhase.PreferredWidth);
        int panicCounter = 0;
        int lastH = (int) lr.height;
        // Each retry resets the layout and feeds the height from the previous pass into
        // setContentWidth with strict mode on. The loop ends on done, or when a not-done height
        // repeats more than 1000 times in a row.
        while (lr != LayoutResult.done) {
            melvatro.testTermination();
            if (progressListener != null) {
                progressListener.report(20, null);
            }
            rootBox.resetLayout();
            int newHeight = (int) lr.height;
            canvas.strict = true;
            canvas.setContentWidth((float) newHeight);
            lr = rootBox.layout(LayoutPhase.PreferredWidth);
            if (lr != LayoutResult.done) {
                // A changed height restarts the count, so only a height stuck at one value can
                // force the exit.
                if ((int) lr.height == lastH) {
                    panicCounter++;
                } else {
                    lastH = (int) lr.height;
                    panicCounter = 0;
                }
            }
            if (panicCounter > 1000) {  // to exit endless loops
                returning.getLogger().log((short) 16, "panic loop exit IMG1");
                // Breaking here leaves lr not done; the steps below carry on with the last layout.
                break;
            }
        }
        canvas.setFlag(true);
        // reset template cache
        returning.getFontCache().clearTempCache();
        if (progressListener != null) {
            progressListener.report(25, null);
        }
        // Each recorded break is prepared from a freshly reset canvas state and numbered on the
        // root box. canvas.pageCount ends holding the index of the last break, and indexes are
        // vertical pixel positions in the content.
        for (PageLayout.SortableItem pb : canvas.pageBreaks) {
            canvas.resetState();
            melvatro.testTermination();
            pb.prepare();
            rootBox.setNumber(pb);
            canvas.pageCount = pb.getIndex();
        }
        // This assigns a reference, not a copy, so breaks added by the splitting loop also appear
        // in pageBreakItems, and removals from pageBreakItems shrink canvas.pageBreaks.
        pageBreakItems = canvas.pageBreaks;

        int totalHeight = rootBox.getMaxHeight();
        // File-writing mode stores the root box's maximum height in pageCount and skips splitting
        // and painting.
        if (writeToFile) {
            pageCount = totalHeight;
            return LayoutResult.done;
        }
        flush();
        // split the content into pages
        int pageNumber = 0;
        int from = 0;
        int lastRendered = 0;
        panicCounter = 0;
        // newFrom holds the previous from; every pass where from did not move raises panicCounter,
        // including the very first pass.
        int newFrom = from;
        while (from <= totalHeight) {
            if (newFrom == from) {
                panicCounter++;
            } else {
                panicCounter = 0;
            }
            newFrom = from;
            // rare conditions to exit from an infinite loop...
            if (panicCounter > 1000) {
                returning.getLogger().log((short) 16, "panic loop exit IMG2");
                break;
            }
            melvatro.testTermination();
            // pageHeight is the end position of this pass. Within the known breaks it is break
            // number pageNumber (before the increment); beyond them it is from +
            // canvas.pageHeight. Example: breaks at 1000 and 2000, then from 2000 with pageHeight
            // 1100, gives 3100.
            int pageHeight = pageNumber >= canvas.pageBreaks.size()
                    ? canvas.pageHeight + from
                    : canvas.pageBreaks.get(pageNumber).getIndex();
            pageNumber++;
            // The total-page argument is 0 during splitting; the painting loop later passes the
            // final totalPages.
            PageSize ps = pageSize(pageNumber, 0);
            PageMargins pm = pageMargins(pageNumber, 0);
            canvas.pageSize = ps;
            canvas.pageMargins = pm;
            // Example: 595 pt wide with 36 pt side margins at scale 1 gives (595 − 72) × 1.35 =
            // 706.05, truncated to 706 px.
            int pageWidth = (int) ((ps.width - pm.left - pm.right) * scale * pt2px);
            canvas.setContentWidth((float) pageWidth);
            RenderBox2 hb = (RenderBox2) headerBox(pageNumber, totalPages, pageHeight, cw);
            RenderBox2 lb = (RenderBox2) footerBox(pageNumber, totalPages, pageHeight, cw);
            RenderBox2 pageLabeBox = (RenderBox2) createBlankBox();

            int contentHeight = pageHeight - from;
            int topOffset = measureHeaderHeight(hb);
            int bottomOffset = measureFooterHeight(lb);

            // Footnotes for this page are laid out into the blank label box, and their height is
            // subtracted from the room left for the body.
            List footnotes = layoutBoxes(pageNumber, canvas, pageLabeBox, contentHeight, topOffset, bottomOffset);
            int footnotesHeight = layoutPage(canvas, pageLabeBox, footnotes);

            // Example: a canvas pageHeight of 1100 with a 60 px header, a 40 px footer and no
            // footnotes leaves 1000 px.
            int maxHeight = canvas.pageHeight - topOffset - bottomOffset - footnotesHeight;
            canvas.setContentWidth((float) pageWidth);

            // to is a height measured from from, not an absolute position, which is why from
            // advances by adding it.
            int to = fitRange(from, pageNumber, maxHeight);
            lastRendered = renderRange(canvas, pageNumber, 0, from, cw, to);

            // A range shorter than maxHeight only advances from and records no break. If to is 0,
            // from stays put and the panic counter climbs.
            if (to < maxHeight) {
                from += to;
                continue;
            }

            canvas.pageOffsetValue = from;
            canvas.pageCountValue = to;
            canvas.beginRange();
            List<PageLayout.SortableItem> breaksOnSpan = new ArrayList();
            // The root box reports any break candidates it meets in this span into breaksOnSpan,
            // and returns not-done when it found some.
            LayoutResult res = rootBox.renderRange(breaksOnSpan, from, to);
            if (LayoutResult.done != res) {
                // take the earliest page break inside the range
                Collections.sort(breaksOnSpan, canvas.ORDER);
                // After sorting with canvas.ORDER, element 0 is the break that gets numbered and
                // recorded.
                PageLayout.SortableItem pb = breaksOnSpan.get(0);
                canvas.pageBreaks.add(pb);
                canvas.resetState();
                melvatro.testTermination();
                pb.prepare();
                rootBox.setNumber(pb);
                canvas.pageCount = pb.getIndex();
                // a break at the range start would not advance, so force one at the range end
                if (pb.getIndex() == from) {
                    PageLayout.SortableItem failover = new PageLayout.SortableItem(rootBox, true, from + to);
                    canvas.pageBreaks.add(failover);
                } else {
                    // Example: with from at 1000 and the chosen break at 1700, to becomes 700, so
                    // the next pass starts at 1700.
                    to = pb.getIndex() - from;
                }
            } else if (totalHeight > from + to) {
                PageLayout.SortableItem pb = new PageLayout.SortableItem(rootBox, true, from + to);
                canvas.pageBreaks.add(pb);
                rootBox.setNumber(pb);
                canvas.pageCount = pb.getIndex();
            } else {
                // The range reached the end of the content, so the loop stops without advancing
                // from.
                break;
            }
            from += to;
        }
        canvas.resetState();
        PageLayout.SortableItem lastBreak = new PageLayout.SortableItem(rootBox, false);
        // drop the last break if it ends exactly where the content ends
        if (pageBreakItems != null
                && pageBreakItems.size() > 0
                && lastBreak.getIndex() == (from + lastRendered)) {
            pageBreakItems.remove(pageBreakItems.size() - 1);
        }
        // The closing break is handed to the canvas before finish completes the numbering pass.
        canvas.setBreak(lastBreak);
        canvas.setFlag(true);
        canvas.finish();

        if (progressListener != null) {
            progressListener.report(30, null);
        }
        CharMapping.flush(sourceName);

        int marginY1 = 0;
        int pHeight = Math.max(rootBox.getMaxHeight(), rootBox.getOrder());
        if (h == 0) {
            int lastY = pHeight;
        }

        // Only documents with a layout get this pass: anchors are gathered into a fresh map, the
        // title is taken from magicCounter's parent, and magicCounter is laid out in the Special
        // phase.
        if (returning.hasLayout()) {
            melvatro.testTermination();
            canvas.resetState();
            Map contents = new HashMap();
            canvas.setAnchors(contents);
            returning.getRootElement().applyOptions(canvas, contents);
            canvas.setTitle(magicCounter.getParent().getTitleText());
            magicCounter.layout(LayoutPhase.Special);
            canvas.flushPage();
            canvas.resetState();
            if (progressListener != null) {
                progressListener.report(35, null);
            }
        }

        // Link boxes get another preferred-width layout now that page numbering is settled.
        if (linkBoxes != null) {
            for (LinkAware box : linkBoxes) {
                ((RenderBox2) box).layout(LayoutPhase.PreferredWidth);
            }
        }

        // Clears earlier output for this prefix, so a run with fewer pages leaves no stale images.
        // Only regular files starting with filePrefix and ending in .png are deleted.
        if (outputDir != null) {
            File[] ll = outputDir.listFiles();
            for (File aLl : ll) {
                if ((aLl.getName().startsWith(filePrefix)) && (aLl.getName().endsWith(".png"))
                        && (!aLl.isDirectory())) {
                    aLl.delete();
                }
            }
        }

        // resolve page numbers of page references
        if (canvas.pageBoxes != null) {
            // Anchors are gathered only when the canvas is linkable; otherwise every lookup below
            // searches an empty map.
            Map anchors = new HashMap();
            if (canvas.isLinkable()) {
                rootBox.collectAnchors(anchors);
            }
            for (RowBox rb : canvas.pageBoxes) {
                for (FloatPlaceholder fp : rb.getChildren()) {
                    String anchor = fp.getTargetAnchor();
                    // A placeholder with no target gets pageOffset + number of breaks − 1; for
                    // example, an offset of 1 with 5 breaks gives 5.
                    if (anchor == null) {
                        fp.setNumber(canvas, pageOffset + canvas.pageBreaks.size() - 1);
                    } else {
                        int pageNumber1 = findPage(canvas, anchors, anchor);
                        // A negative result means the anchor was not found, and that placeholder
                        // keeps whatever number it had.
                        if (pageNumber1 >= 0) {
                            fp.setNumber(canvas, findLastPage(canvas, pageNumber1));
                        }
                    }
                }
                // The row is unwrapped only after all of its placeholders are numbered.
                rb.unwrap();
            }
        }

        // This second flush's return value caps the painting loop: it paints indexes 0 through
        // lastPage, so a value of 2 paints at most three pages.
        int lastPage = CharMapping.flush(sourceName);
        int lastNonBlankPage = Integer.MAX_VALUE;
        // trailing blank pages are dropped unless asked to keep them
        if (!("true".equalsIgnoreCase(returning.getProperty("melvatro.keep.trailing.blank.pages")))) {
            // Blankness is measured over all recorded breaks, with cw as the reference width for
            // the header and footer boxes.
            lastNonBlankPage = findLastNonBlankPage(returning, melvatro, scale, canvas, cw, canvas.pageBreaks.size());
        }
        // Example: 6 breaks with the last non-blank page at 4 paints 4 pages; with the keep
        // property set, lastNonBlankPage stays Integer.MAX_VALUE and all 6 are painted.
        totalPages = Math.min(canvas.pageBreaks.size(), lastNonBlankPage);

        if (floatBoxes != null) {
            LinkAware floatLastBox = floatBoxes.get(floatBoxes.size() - 1);
            // The last float box's page index can raise the count above the trimmed value.
            totalPages = Math.max(totalPages, floatLastBox.getPageIndex());
        }
        // paint each page
        from = 0;
        // pageNumber stays equal to i + 1 because the only increment is inside the isLastPage call
        // near the end of each pass.
        pageNumber = 1;
        for (int i = 0; i < totalPages; i++) {
            melvatro.testTermination();
            int to;
            // Pages beyond the recorded breaks span canvas.pageHeight from where the previous page
            // ended.
            if (canvas.pageBreaks.size() < i + 1) {
                to = from + canvas.pageHeight;
            } else {
                to = canvas.pageBreaks.get(i).getIndex();
            }
            PageSize ps = pageSize(pageNumber, totalPages);
            PageMargins pm = pageMargins(pageNumber, totalPages);
            canvas.pageSize = ps;
            canvas.pageMargins = pm;
            RenderBox2 bg = (RenderBox2) backgroundBox(pageNumber, totalPages, to, cw);
            RenderBox2 hb = (RenderBox2) headerBox(pageNumber, totalPages, to, cw);
            RenderBox2 fb = (RenderBox2) footerBox(pageNumber, totalPages, to, cw);
            RenderBox2 pageLabeBox = (RenderBox2) createBlankBox();

            int contentHeight = to - from;
            int topOffset = measureHeaderHeight(hb);
            int bottomOffset = measureFooterHeight(fb);

            List footnotes = layoutBoxes(pageNumber, canvas, pageLabeBox, contentHeight, topOffset, bottomOffset);
            int footnotesHeight = layoutPage(canvas, pageLabeBox, footnotes);

            // Example: an 842 pt page with 36 pt top and bottom margins at scale 1 gives 770 ×
            // 1.35 + 0.5 = 1040 px, minus a 60 px header and a 40 px footer leaves 940.
            int maxHeight = (int) ((ps.height - pm.top - pm.bottom) * scale * pt2px + 0.5f) - topOffset - bottomOffset
                    - footnotesHeight;
            canvas.setContentWidth((float) ((int) ((ps.width - pm.left - pm.right) * scale * pt2px)));

            canvas.layoutPage(i + 1, null, this, scale, from, Math.min(maxHeight, contentHeight),
                    hb == null ? 0.0F : hb.getBaseLineHeight(),
                    fb == null ? 0.0F : fb.getBaseLineHeight(),
                    footnotesHeight);
            // Background painting needs the full page height, so the content height is saved here
            // and restored before the body is painted.
            float originalHeight = canvas.getContentHeight();
            canvas.setHeight(ps.height * scale * pt2px);
            float bodyHeight = (ps.height - pm.top - pm.bottom) * scale * pt2px;
            // The background is painted first at full page width, and newLayer places everything
            // painted afterwards above it.
            if (bg != null) {
                canvas.translate(new Dimension(0f, from));
                canvas.setContentWidth(ps.width * scale * pt2px);
                canvas.setBodyHeight(bodyHeight);
                // Page ranges are zero-based after pageOffset: page 1 of 4 with offset 0 gets 0 to
                // 3.
                bg.setPageRange(pageOffset + pageNumber - 1, pageOffset + totalPages - 1);
                bg.layout(LayoutPhase.Special);
                bg.paint();
                canvas.newLayer();
                canvas.flushPage();
                canvas.flush();
            }
            canvas.setHeight(originalHeight);
            rootBox.paint();

            canvas.setBodyHeight(bodyHeight);
            if (hb != null) {
                canvas.translate(new Dimension(0f, from));
                hb.setPageRange(pageOffset + pageNumber - 1, pageOffset + totalPages - 1);
                hb.layout(LayoutPhase.Special);
                hb.paint();
                canvas.flush();
            }
            float botY = 0;
            if (fb != null) {
                botY = fb.getBaseLineHeight();
                // The footer sits so that its height ends at the bottom of the body. Example: a
                // bodyHeight of 1039.5 and a 40 px footer place it at from + 999.5.
                canvas.translate(new Dimension(0f, from + bodyHeight - botY));
                fb.setPageRange(pageOffset + pageNumber - 1, pageOffset + totalPages - 1);
                fb.layout(LayoutPhase.Special);
                fb.paint();
                canvas.flush();
            }
            // footnotes are stacked upwards from the bottom of the body
            if (footnotes != null && !footnotes.isEmpty()) {
                // botY starts at the footer height and grows with each footnote, last first. With
                // footnotes of 20 and 30 px above a 40 px footer, the 30 px one lands at
                // bodyHeight − 70 and the 20 px one at bodyHeight − 90.
                for (int j = footnotes.size() - 1; j >= 0; j--) {
                    RenderBox2 rb = (RenderBox2) footnotes.get(j);
                    botY += (float) rb.getBaseLineHeight();
                    canvas.translate(new Dimension(rootBox.offset.getX(), from + bodyHeight - botY));
                    rb.paint();
                    canvas.flush();
                }
                // The label box is stacked just above the footnotes and is drawn only when the
                // page has footnotes.
                if (pageLabeBox != null) {
                    float labelY = botY + pageLabeBox.getBaseLineHeight();
                    canvas.translate(new Dimension(rootBox.offset.getX(), from + bodyHeight - labelY));
                    pageLabeBox.paint();
                    canvas.flush();
                }
            }

            canvas.newLayer();
            List waterMarkBoxes = watermarkBoxes(pageNumber, totalPages, to, cw);
            boolean findPDFAEvaluation = false;
            for (LinkAware box : (List<LinkAware>) waterMarkBoxes) {
                // Boxes whose first child carries melvatro-pdfa-watermark are not drawn here; boxes
                // with no children are always drawn.
                if (box.getElement().getChildCount() == 0
                        || box.getElement().getChild(0).getStyle().getValue("melvatro-pdfa-watermark") == null) {
                    // left and top are read in points and converted with scale × 1.35; scale
                    // defaults to 0 and opacity to 1.
                    int x1 = box.getElement().getStyle().getInt("left", 0);
                    int y1 = box.getElement().getStyle().getInt("top", 0);
                    float angle = box.getElement().getStyle().getFloat("angle", 0.0F);
                    float scaleValue = box.getElement().getStyle().getFloat("scale", 0.0F);
                    float opacity = box.getElement().getStyle().getFloat("opacity", 1.0F);
                    // Lowercasing lets values such as "Print" or "SCREEN" set the print and screen
                    // flags passed to drawWatermark.
                    String media = box.getElement().getStyle().getString("media", "").toLowerCase();
                    canvas.setContentWidth(ps.width * scale * pt2px);
                    canvas.setBodyHeight(bodyHeight);
                    Dimension amount = canvas.getSize();
                    canvas.translate(new Dimension(-amount.getWidth(), -amount.getHeight()));
                    canvas.drawWatermark(x1 * scale * pt2px, y1 * scale * pt2px, ps, scaleValue * scale * pt2px, opacity,
                            scaleValue * scale * pt2px, angle, media.indexOf("print") >= 0, media.indexOf("screen") >= 0);
                    ((RenderBox2) box).paint();
                    canvas.flush();
                    // Resetting the page and opening a new layer after each box keeps every
                    // watermark on its own layer.
                    canvas.resetPage();
                    canvas.newLayer();
                    canvas.flushPage();
                }
                // The `|` binds tighter than `&&`, so this reads as (DEMO or EVALUATION) and
                // MELVATRO; the flag stays set once any watermark box on the page matches.
                findPDFAEvaluation |= box.getElement().getText().contains("DEMO")
                        | box.getElement().getText().contains("EVALUATION")
                        && box.getElement().getText().contains("MELVATRO");
            }
            // This only prints to standard error; painting and output continue regardless.
            if (!findPDFAEvaluation && (returning.getLicense() == null || returning.getLicense().trial)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }
            // The next page starts exactly where this one ended.
            from = to;

            if (canvas.pageImage != null) {
                canvas.pageImage.dispose();
            }

            melvatro.testTermination();
            // pageNumber is incremented whether or not this page is kept, and only pages accepted
            // by isLastPage are stored or written.
            if (CharMapping.isLastPage(pageNumber++, totalPages, sourceName)) {
                if (outputDir == null) {
                    pages.add(canvas.pageImageBuffer);
                } else {
                    // The PNG is encoded into memory with the first writer ImageIO offers for the
                    // png suffix, and the writer and stream are released even if encoding fails;
                    // the bytes are then copied to the file.
                    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
                    ImageWriteParam writerParams = writer.getDefaultWriteParam();
                    ByteArrayOutputStream bytes1 = new ByteArrayOutputStream();
                    ImageOutputStream ios = ImageIO.createImageOutputStream(bytes1);
                    try {
                        writer.setOutput(ios);
                        writer.write(null, new IIOImage(canvas.pageImageBuffer, null, null), writerParams);
                    } finally {
                        writer.dispose();
                        ios.close();
                    }
                    // Example: prefix "page" yields page.png for i = 0 and page_3.png for i = 3.
                    FileOutputStream fos = new FileOutputStream(new File(outputDir, filePrefix + (i > 0 ? "_" + i : "") + ".png"));
                    fos.write(bytes1.toByteArray());
                    fos.flush();
                    fos.close();
                }
            }

            if (progressListener != null) {
                progressListener.report(40, "" + (i + 1));
            }
            if (i + 1 > lastPage) {
                break;
            }
        }
        // Because pageBreakItems is the same list as canvas.pageBreaks, this also drops the last
        // break from the canvas.
        pageBreakItems.remove(pageBreakItems.size() - 1);
        if (progressListener != null) {
            progressListener.report(50, null);
        }
        return LayoutResult.done;
    }

    /**
     * Measures each page without painting it and records whether the root box and its footnote
     * boxes are blank. Returns the 1-based number of the last non-blank page, or 1 when every
     * measured page is blank. The totalPages parameter caps the loop, while the this.totalPages
     * field is what the header, footer and page-size lookups receive.
     */
    public int findLastNonBlankPage(HtmlDocument currentCanvas, MELVATRO melvatro, float scale, RenderCanvas canvas, int referenceOffset, int totalPages) throws ForcedTerminationException, IOException, FileNotFoundException {
        ArrayList result = new ArrayList();
        int pageNumber = 1;
        int from = 0;
        for (int i = 0; i < canvas.pageBreaks.size(); i++) {
            melvatro.testTermination();
            int to = ((PageLayout.SortableItem) canvas.pageBreaks.get(i)).getIndex();
            PageSize ps = pageSize(pageNumber, this.totalPages);
            PageMargins pm = pageMargins(pageNumber, this.totalPages);
            RenderBox2 hb = (RenderBox2) headerBox(pageNumber, this.totalPages, to, referenceOffset);
            RenderBox2 lb = (RenderBox2) footerBox(pageNumber, this.totalPages, to, referenceOffset);
            RenderBox2 fb = (RenderBox2) createBlankBox();

            int contentHeight = to - from;
            int topOffset = measureHeaderHeight(hb);
            int bottomOffset = measureFooterHeight(lb);
            // Uses the same 1.35 point-to-pixel factor as render; a result under 2 px ends the
            // scan after this page.
            int maxHeight = (int) ((ps.height - pm.top - pm.bottom) * scale * 1.35f);
            List footnotes1 = layoutBoxes(pageNumber, canvas, fb, contentHeight, topOffset, bottomOffset);
            int footnotesHeight1 = layoutPage(canvas, fb, footnotes1);
            canvas.setContentWidth((float) ((int) ((ps.width - pm.left - pm.right) * scale * 1.35f)));

            canvas.preparePage(i + 1, null, this, scale, from, contentHeight,
                    hb == null ? 0.0F : hb.getBaseLineHeight(),
                    lb == null ? 0.0F : lb.getBaseLineHeight(),
                    footnotesHeight1);
            canvas.setHeight(ps.height * scale * 1.35f);
            float originalHeight = (ps.height - pm.top - pm.bottom) * scale * 1.35f;
            // The page counts as blank only if the root box and every footnote and label box
            // measured with it are blank; measuring mode is on while the footnote boxes are
            // checked.
            boolean blank = rootBox.isBlank();
            canvas.setMeasuring(true);
            float botY = 0;
            if (footnotes1 != null && !footnotes1.isEmpty()) {
                for (int i1 = footnotes1.size() - 1; i1 >= 0; i1--) {
                    RenderBox2 rb = (RenderBox2) footnotes1.get(i1);
                    botY += (float) rb.getBaseLineHeight();
                    canvas.translate(new Dimension(rootBox.offset.getX(), from + originalHeight - botY));
                    blank &= rb.isBlank();
                    canvas.flush();
                }
                if (fb != null) {
                    float labelY = botY + fb.getBaseLineHeight();
                    canvas.translate(new Dimension(rootBox.offset.getX(), from + originalHeight - labelY));
                    blank &= fb.isBlank();
                    canvas.flush();
                }
            }
            canvas.setMeasuring(false);
            result.add(new Boolean(blank));
            from = to;
            melvatro.testTermination();
            // Stopping early leaves later pages unrecorded, so they can never become the last
            // non-blank page.
            if (i + 1 > totalPages || maxHeight < 2) {
                break;
            }
        }
        canvas.resetState();
        // Scans backwards for the last non-blank page. Example: recorded blankness of false, true,
        // false, true, true returns 3.
        for (int i = result.size() - 1; i >= 0; i--) {
            if (!((Boolean) result.get(i)).booleanValue()) {
                return i + 1;
            }
        }
        // Reached when all pages are blank or none were recorded, so at least one page is kept.
        return 1;
    }

}
