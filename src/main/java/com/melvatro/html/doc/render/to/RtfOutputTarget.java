/*
 * Lays out a document's body once and writes it as RTF through a single RtfDocumentRenderer that
 * render creates and configures. The constructor arguments and the inherited renderer settings
 * (author, title, logger, properties) feed that writer. Page 1's size and margins fix both the
 * width and the scale from layout pixels to page units. The work runs in a fixed order: metadata,
 * layout, page heights, an optional bookmark pass and header and footer preparation. Two painting
 * passes follow, at depth 1 and depth 2, each ending with the body, and then one write to the
 * stream.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.Constants;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.RgbaColor;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.render.LinkAware;
import com.melvatro.html.doc.render.RenderBox.LayoutPhase;
import com.melvatro.html.doc.render.RenderBox2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Renders a laid-out document as RTF through an RtfDocumentRenderer. The headers and footers found
 * for page 1 and page 2 (first page and later pages) are drawn in two passes around the main
 * content.
 */
public class RtfOutputTarget extends BaseRenderer
{
    /**
     * Handed to the writer unchanged; the second constructor leaves it null.
     */
    private String outputFormat;

    /**
     * The messages vector is kept by reference and later handed to the writer, so it is the
     * caller's own vector.
     */
    public RtfOutputTarget(int pixelWidth, String pageRange, String outputFormat, Vector<StatusMessage> messages)
    {
        this.screenWidth = pixelWidth;
        this.pageRange = pageRange;
        this.outputFormat = outputFormat;
        this.statusMessages = messages;
    }

    /**
     * Only the width is stored; pageRange, outputFormat and statusMessages keep their field
     * defaults.
     */
    public RtfOutputTarget(int pixelWidth, int dpi)
    {
        this.screenWidth = pixelWidth;
    }

    /**
     * Returns OK once the document has been written; an IOException from the stream or the writer
     * propagates to the caller.
     */
    @Override
    public LineBreakResult render(DocumentContext ds, MELVATRO melvatro, int htmlWidth, OutputStream out) throws IOException
    {
        // Termination is checked between stages, here before any layout work starts.
        melvatro.testTermination();
        BoxElement bodyElement = ds.getBodyElement();
        // Only the first page's size and margins set the content width, so the width is the same
        // on every page.
        PageSize pageSize = pageSizeAt(1, 1);
        PageMargins pageMargins = marginsAt(1, 1);
        // The width falls back to htmlWidth when pixelWidth is zero. A negative pixelWidth is replaced
        // just below.
        int width = screenWidth > 0 ? screenWidth : htmlWidth;
        // For example, a 612-wide page with 72 margins on each side leaves 468.
        float printableWidth = pageSize.width - pageMargins.left - pageMargins.right;

        float scaling;
        if(screenWidth < 0)
        {
            // Derives the width from the printable width. For example, printableWidth 500 gives width 675,
            // and 675 * 0.7407407 maps back to about 500.
            width = (int) (printableWidth * 1.35f + .5f);
            // inverse of the 1.35 width factor
            scaling = 0.7407407f;
        }else{
            // Maps the pixel width onto the printable width. For example, printableWidth 500 with pixelWidth
            // 1000 gives 0.5.
            scaling = printableWidth / width;
        }
        // Integer.MAX_VALUE as the height means the writer itself never limits page height.
        RtfDocumentRenderer docWriter = new RtfDocumentRenderer(melvatro, this, out,
                width, Integer.MAX_VALUE, pageSize, pageMargins, outputFormat,
                false, Constants.LogLevel.NORMAL, statusMessages, ds.getLicense(), outputFormat == "rtfwmf",
                ds.getFontCache().fileCache);
        // Registered with the document before layoutElement runs, which receives both ds and this
        // writer.
        ds.setLayoutState(docWriter);
        docWriter.setAuthor(author);
        docWriter.setDocumentTitle(documentTitle);
        docWriter.setInitialPageNumber(this.dpi);
        docWriter.setStyleContext(logger);
        docWriter.setProperties(properties);
        docWriter.setDebug(ds.getBookmarksEnabled());
        docWriter.setBaseUrl(ds.getBaseUrl());

        // Reused for each document property read below; each one is applied only when present.
        String s;
        melvatro.testTermination();
        // The document's author attribute is used only when no author was set on this renderer.
        if (author == null)
        {
            s = ds.getStyleProperty("author");
            if (s != null)
                docWriter.setAuthor(s);
        }

        s = ds.getStyleProperty("description");
        if (s != null)
            docWriter.setAnchorName(s);

        // When both are present, the subject replaces the description as the writer's subject.
        s = ds.getStyleProperty("subject");
        if (s != null)
            docWriter.setAnchorName(s);

        s = ds.getStyleProperty("keywords");
        if (s != null)
            docWriter.setKeywords(s);

        // Builds the render tree for the body with a fresh RendererFactory2, laying out against
        // the writer configured above.
        rootLayout = (RenderBox2) layoutElement(bodyElement, false, null,null,  new RendererFactory2(), docWriter, ds);

        // Progress goes to the logger at fixed steps; every report is skipped when no logger is
        // set.
        if(logger != null)
            logger.report(15, null);

        // Page heights are computed from page 1 using the root box's resolved height and the same
        // scaling as the width, and the result decides below whether the layout is kept.
        int result = computeContentHeight(1, 1, null, 0, rootLayout.getResolvedHeight(),
                scaling, false, true, docWriter);
        if(logger != null)
            logger.report(20, null);

        // The preferred-width phase runs after the page computation and before any painting.
        rootLayout.layout(LayoutPhase.PreferredWidth);

        // A zero result from layoutPages discards the layout that was just computed.
        if (result == 0)
            rootLayout.invalidateLayout();

        if(logger != null)
            logger.report(25, null);

        if(ds.getBookmarksEnabled())
        {
            // The writer is reset before collecting computed styles and again after applying them.
            // This way the later passes start from a reset writer.
            docWriter.sync();
            // Filled first with the writer's page entries and then with the root's anchors, before
            // the bookmark box applies its computed layout.
            Map layoutMap = new HashMap<>();
            docWriter.collectPageMap(layoutMap);
            rootLayout.collectAnchors(layoutMap);
            bookmarksBox.layout(LayoutPhase.ApplyComputed);
            docWriter.sync();

            if(logger != null)
                logger.report(35, null);
        }

        // Page 2 stands for every page after the first; the same box may come back from both
        // lookups.
        LinkAware firstPageHeader = findPageHeader(1, 1, Integer.MAX_VALUE, 0);
        LinkAware pageHeader = findPageHeader(2, 2, Integer.MAX_VALUE, 0);
        LinkAware firstPageFooter = findPageFooter(1, 1, Integer.MAX_VALUE, 0);
        LinkAware pageFooter = findPageFooter(2, 2, Integer.MAX_VALUE, 0);

        // The first-page boxes get 0 and the later-page boxes 1 as the first argument, and each
        // applies its computed layout before it is painted.
        if(firstPageHeader != null)
        {
            firstPageHeader.updatePageFields(0, 0);
            firstPageHeader.layout(LayoutPhase.ApplyComputed);
        }
        if(pageHeader != null)
        {
            pageHeader.updatePageFields(1, 0);
            pageHeader.layout(LayoutPhase.ApplyComputed);
        }

        if(firstPageFooter != null)
        {
            firstPageFooter.updatePageFields(0, 0);
            firstPageFooter.layout(LayoutPhase.ApplyComputed);
        }
        if(pageFooter != null)
        {
            pageFooter.updatePageFields(1, 0);
            pageFooter.layout(LayoutPhase.ApplyComputed);
        }

        docWriter.setHasPendingBreak(true);

        // Depth 1 marks the first pass, which paints the headers, then the footers, then the body.
        docWriter.setDepth(1);
        if(firstPageHeader != null || pageHeader != null)
        {
            // When the first-page and later-page lookups return the same box, only the later-page
            // branch draws it, so it is drawn once per pass.
            if(firstPageHeader != null && firstPageHeader != pageHeader)
            {
                // Headers pair setKeepTogether with finishLine; true marks the first-page header
                // and false the later-page one.
                docWriter.setKeepTogether(true);
                firstPageHeader.paint();
                docWriter.finishLine();
            }

            if(pageHeader != null)
            {
                docWriter.setKeepTogether(false);
                pageHeader.paint();
                docWriter.finishLine();
            }
        }
        if(firstPageFooter != null || pageFooter != null)
        {
            if(firstPageFooter != null && firstPageFooter != pageFooter)
            {
                // Footers use setFirstLine and flushLine the same way the headers use
                // setKeepTogether and finishLine.
                docWriter.setFirstLine(true);
                firstPageFooter.paint();
                docWriter.flushLine();
            }
            if(pageFooter != null)
            {
                docWriter.setFirstLine(false);
                pageFooter.paint();
                docWriter.flushLine();
            }
        }

        melvatro.testTermination();
        // Set after the header and footer painting and right before the body, so the body starts
        // in black.
        docWriter.setColor(RgbaColor.getNamedColor("black"));
        rootLayout.paint();

        melvatro.testTermination();
        // The title page is flagged only when a first-page header or footer distinct from the
        // later pages' one exists.
        docWriter.setTitlePage((firstPageHeader != null && firstPageHeader != pageHeader) ||
                (firstPageFooter != null && firstPageFooter != pageFooter));

        // Depth 2 marks the second pass, which repeats the headers, the footers and the body.
        docWriter.setDepth(2);
        // Pass 2 draws the header boxes as overlays, later-page before first-page, which reverses
        // the order used in pass 1.
        if(firstPageHeader != null || pageHeader != null)
        {
            // Overlay stays on only while the header boxes paint and is cleared before the
            // footers, which set it again themselves.
            docWriter.setOverlay(true);
            if(pageHeader != null)
            {
                docWriter.setKeepTogether(false);
                pageHeader.paint();
                docWriter.finishLine();
            }
            if(firstPageHeader != null && firstPageHeader != pageHeader)
            {
                docWriter.setKeepTogether(true);
                firstPageHeader.paint();
                docWriter.finishLine();
            }
            docWriter.setOverlay(false);
        }

        if(firstPageFooter != null || pageFooter != null)
        {
            docWriter.setOverlay(true);
            // Footers keep the pass-1 order here: first-page before later-page.
            if(firstPageFooter != null && firstPageFooter != pageFooter)
            {
                docWriter.setFirstLine(true);
                firstPageFooter.paint();
                docWriter.flushLine();
            }
            if(pageFooter != null)
            {
                docWriter.setFirstLine(false);
                pageFooter.paint();
                docWriter.flushLine();
            }
            docWriter.setOverlay(false);
        }
        // Black is set again after the overlays and before the second body paint.
        docWriter.setColor(RgbaColor.getNamedColor("black"));

        if(logger != null)
            logger.report(55, null);
        rootLayout.paint();

        if(logger != null)
            logger.report(45, null);
        // The assembled document is written to out once both passes are done.
        docWriter.writeTo(out);

        if(logger != null)
            logger.report(50, null);
        // No other result is returned; failures surface as exceptions.
        return LineBreakResult.OK;
    }
}
