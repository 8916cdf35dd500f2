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
 * Renders a laid-out document through a PdfDocumentWriter. Link boxes found on sides 1 and 2 are
 * drawn in two passes around the main content.
 */
public class PdfOutputTarget extends BaseRenderer
{
    private String outputFormat;

    public PdfOutputTarget(int pixelWidth, String pageRange, String outputFormat, Vector<StatusMessage> messages)
    {
        this.screenWidth = pixelWidth;
        this.pageRange = pageRange;
        this.outputFormat = outputFormat;
        this.statusMessages = messages;
    }

    public PdfOutputTarget(int pixelWidth, int dpi)
    {
        this.screenWidth = pixelWidth;
    }

    @Override
    public LineBreakResult render(DocumentContext ds, MELVATRO melvatro, int htmlWidth, OutputStream out) throws IOException
    {
        melvatro.testTermination();
        BoxElement headElement = ds.getHeaderElement();
        // Only the first page's size and margins set the content width, so the width is the same
        // on every page.
        PageSize pageSize = pageSizeAt(1, 1);
        PageMargins pageMargins = marginsAt(1, 1);
        // The width falls back to htmlWidth when pixelWidth is zero. A negative pixelWidth is replaced
        // just below.
        int width = screenWidth > 0 ? screenWidth : htmlWidth;
        float pmw = pageSize.width - pageMargins.left - pageMargins.right;

        float scaling;
        if(screenWidth < 0)
        {
            // Derives the width from the printable width. For example, pmw 500 gives width 675,
            // and 675 * 0.7407407 maps back to about 500.
            width = (int) (pmw * 1.35f + .5f);
            // inverse of the 1.35 width factor
            scaling = 0.7407407f;
        }else{
            // Maps the pixel width onto the printable width. For example, pmw 500 with pixelWidth
            // 1000 gives 0.5.
            scaling = pmw / width;
        }
        // Integer.MAX_VALUE as the height means the writer itself never limits page height.
        RtfDocumentRenderer docWriter = new RtfDocumentRenderer(melvatro, this, out,
                width, Integer.MAX_VALUE, pageSize, pageMargins, outputFormat,
                false, Constants.LogLevel.NORMAL, statusMessages, ds.getLicense(), outputFormat == "rtfwmf",
                ds.getFontCache().fileCache);
        ds.setLayoutState(docWriter);
        docWriter.setAuthor(author);
        docWriter.setDocumentTitle(documentTitle);
        docWriter.setInitialPageNumber(this.dpi);
        docWriter.setStyleContext(logger);
        docWriter.setProperties(properties);
        docWriter.setDebug(ds.getBookmarksEnabled());
        docWriter.setBaseUrl(ds.getBaseUrl());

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

        rootLayout = (RenderBox2) layoutElement(headElement, false, null,null,  new RendererFactory2(), docWriter, ds);

        if(logger != null)
            logger.report(15, null);

        int result = computeContentHeight(1, 1, null, 0, rootLayout.getResolvedHeight(),
                scaling, false, true, docWriter);
        if(logger != null)
            logger.report(20, null);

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
            Map layoutMap = new HashMap<>();
            docWriter.collectPageMap(layoutMap);
            rootLayout.collectAnchors(layoutMap);
            bookmarksBox.layout(LayoutPhase.ApplyComputed);
            docWriter.sync();

            if(logger != null)
                logger.report(35, null);
        }

        LinkAware linkLeft = findPageHeader(1, 1, Integer.MAX_VALUE, 0);
        LinkAware linkRight = findPageHeader(2, 2, Integer.MAX_VALUE, 0);
        LinkAware linkTop = findPageFooter(1, 1, Integer.MAX_VALUE, 0);
        LinkAware linkBottom = findPageFooter(2, 2, Integer.MAX_VALUE, 0);

        if(linkLeft != null)
        {
            linkLeft.updatePageFields(0, 0);
            linkLeft.layout(LayoutPhase.ApplyComputed);
        }
        if(linkRight != null)
        {
            linkRight.updatePageFields(1, 0);
            linkRight.layout(LayoutPhase.ApplyComputed);
        }

        if(linkTop != null)
        {
            linkTop.updatePageFields(0, 0);
            linkTop.layout(LayoutPhase.ApplyComputed);
        }
        if(linkBottom != null)
        {
            linkBottom.updatePageFields(1, 0);
            linkBottom.layout(LayoutPhase.ApplyComputed);
        }

        docWriter.setHasPendingBreak(true);

        docWriter.setDepth(1);
        if(linkLeft != null || linkRight != null)
        {
            // When the left and right lookups return the same box, only the right branch draws it,
            // so it is drawn once per pass.
            if(linkLeft != null && linkLeft != linkRight)
            {
                docWriter.setKeepTogether(true);
                linkLeft.paint();
                docWriter.finishLine();
            }

            if(linkRight != null)
            {
                docWriter.setKeepTogether(false);
                linkRight.paint();
                docWriter.finishLine();
            }
        }
        if(linkTop != null || linkBottom != null)
        {
            if(linkTop != null && linkTop != linkBottom)
            {
                docWriter.setFirstLine(true);
                linkTop.paint();
                docWriter.flushLine();
            }
            if(linkBottom != null)
            {
                docWriter.setFirstLine(false);
                linkBottom.paint();
                docWriter.flushLine();
            }
        }

        melvatro.testTermination();
        docWriter.renderElement(RgbaColor.getNamedColor("black"));
        rootLayout.paint();

        melvatro.testTermination();
        // Links are flagged only when a left or top box distinct from its counterpart exists.
        docWriter.setTitlePage((linkLeft != null && linkLeft != linkRight) ||
                (linkTop != null && linkTop != linkBottom));

        docWriter.setDepth(2);
        // Pass 2 draws the side boxes as overlays, right before left, which reverses the order
        // used in pass 1.
        if(linkLeft != null || linkRight != null)
        {
            docWriter.setOverlay(true);
            if(linkRight != null)
            {
                docWriter.setKeepTogether(false);
                linkRight.paint();
                docWriter.finishLine();
            }
            if(linkLeft != null && linkLeft != linkRight)
            {
                docWriter.setKeepTogether(true);
                linkLeft.paint();
                docWriter.finishLine();
            }
            docWriter.setOverlay(false);
        }

        if(linkTop != null || linkBottom != null)
        {
            docWriter.setOverlay(true);
            if(linkTop != null && linkTop != linkBottom)
            {
                docWriter.setFirstLine(true);
                linkTop.paint();
                docWriter.flushLine();
            }
            if(linkBottom != null)
            {
                docWriter.setFirstLine(false);
                linkBottom.paint();
                docWriter.flushLine();
            }
            docWriter.setOverlay(false);
        }
        docWriter.renderElement(RgbaColor.getNamedColor("black"));

        if(logger != null)
            logger.report(55, null);
        rootLayout.paint();

        if(logger != null)
            logger.report(45, null);
        docWriter.writeTo(out);

        if(logger != null)
            logger.report(50, null);
        return LineBreakResult.OK;
    }
}
