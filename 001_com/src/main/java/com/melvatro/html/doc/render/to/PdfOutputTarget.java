package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.elements.PageBreakElement;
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

    public PdfOutputTarget(int pixelWidth, String fileName, String outputFormat, Vector<StatusMessage> messages)
    {
        this.pixelWidth = pixelWidth;
        this.fileName = fileName;
        this.outputFormat = outputFormat;
        this.statusMessages = messages;
    }

    public PdfOutputTarget(int pixelWidth, int dpi)
    {
        this.pixelWidth = pixelWidth;
    }

    @Override
    public LayoutResult render(DocumentState ds, MELVATRO melvatro, int dpi, OutputStream out) throws IOException
    {
        melvatro.testTermination();
        PageBreakElement headElement = ds.getHeadElement();
        // Only the first page's size and margins set the content width, so the width is the same
        // on every page.
        PageSize pageSize = getPageSize(1, 1);
        PageMargins pageMargins = getPageMargins(1, 1);
        // The width falls back to dpi when pixelWidth is zero. A negative pixelWidth is replaced
        // just below.
        int width = pixelWidth > 0 ? pixelWidth : dpi;
        float pmw = pageSize.width - pageMargins.left - pageMargins.right;

        float scaling;
        if(pixelWidth < 0)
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
        PdfDocumentWriter docWriter = new PdfDocumentWriter(melvatro, this, out,
                width, Integer.MAX_VALUE, pageSize, pageMargins, outputFormat,
                false, statusMessages, ds.getInterfaceType(), outputFormat == "rtfwmf",
                ds.getFileCache());
        ds.setRenderer(docWriter);
        docWriter.setAuthor(author);
        docWriter.setTitle(title);
        docWriter.setCreator(creator);
        docWriter.setProgressListener(progressListener);
        docWriter.setNoDefaultStyle(noDefaultStyle);
        docWriter.setSharedState(ds.hasLayout());
        docWriter.setBaseUrl(ds.getBaseUrl());

        String s;
        melvatro.testTermination();
        // The document's author attribute is used only when no author was set on this renderer.
        if (author == null)
        {
            s = ds.getAttribute("author");
            if (s != null)
                docWriter.setAuthor(s);
        }

        s = ds.getAttribute("description");
        if (s != null)
            docWriter.setSubject(s);

        // When both are present, the subject replaces the description as the writer's subject.
        s = ds.getAttribute("subject");
        if (s != null)
            docWriter.setSubject(s);

        s = ds.getAttribute("keywords");
        if (s != null)
            docWriter.setKeywords(s);

        rootBox = (RenderBox2) buildTree(headElement, false, null,null,  new LayoutItem(), docWriter, ds);

        if(progressListener != null)
            progressListener.report(15, null);

        int result = layoutPages(1, 1, null, 0, rootBox.getPreferredHeight(),
                scaling, false, true, docWriter);
        if(progressListener != null)
            progressListener.report(20, null);

        rootBox.layout(LayoutPhase.PreferredWidth);

        // A zero result from layoutPages discards the layout that was just computed.
        if (result == 0)
            rootBox.resetLayout();

        if(progressListener != null)
            progressListener.report(25, null);

        if(ds.hasLayout())
        {
            // The writer is reset before collecting computed styles and again after applying them.
            // This way the later passes start from a reset writer.
            docWriter.reset();
            Map layoutMap = new HashMap<>();
            docWriter.collectComputed(layoutMap);
            ds.getLayout().applyStyles(docWriter, layoutMap);
            contentBox.layout(LayoutPhase.ApplyComputed);
            docWriter.reset();

            if(progressListener != null)
                progressListener.report(35, null);
        }

        LinkAware linkLeft = findLinkAt(1, 1, Integer.MAX_VALUE, 0);
        LinkAware linkRight = findLinkAt(2, 2, Integer.MAX_VALUE, 0);
        LinkAware linkTop = findLink(1, 1, Integer.MAX_VALUE, 0);
        LinkAware linkBottom = findLink(2, 2, Integer.MAX_VALUE, 0);

        if(linkLeft != null)
        {
            linkLeft.setPosition(0, 0);
            linkLeft.layout(LayoutPhase.ApplyComputed);
        }
        if(linkRight != null)
        {
            linkRight.setPosition(1, 0);
            linkRight.layout(LayoutPhase.ApplyComputed);
        }

        if(linkTop != null)
        {
            linkTop.setPosition(0, 0);
            linkTop.layout(LayoutPhase.ApplyComputed);
        }
        if(linkBottom != null)
        {
            linkBottom.setPosition(1, 0);
            linkBottom.layout(LayoutPhase.ApplyComputed);
        }

        docWriter.setDrawingLinks(true);

        docWriter.setPass(1);
        if(linkLeft != null || linkRight != null)
        {
            // When the left and right lookups return the same box, only the right branch draws it,
            // so it is drawn once per pass.
            if(linkLeft != null && linkLeft != linkRight)
            {
                docWriter.setLeftSide(true);
                linkLeft.render();
                docWriter.endLeftPass();
            }

            if(linkRight != null)
            {
                docWriter.setLeftSide(false);
                linkRight.render();
                docWriter.endLeftPass();
            }
        }
        if(linkTop != null || linkBottom != null)
        {
            if(linkTop != null && linkTop != linkBottom)
            {
                docWriter.setTopSide(true);
                linkTop.render();
                docWriter.endTopPass();
            }
            if(linkBottom != null)
            {
                docWriter.setTopSide(false);
                linkBottom.render();
                docWriter.endTopPass();
            }
        }

        melvatro.testTermination();
        docWriter.setDefaultColor(RgbColor.fromName("black"));
        rootBox.render();

        melvatro.testTermination();
        // Links are flagged only when a left or top box distinct from its counterpart exists.
        docWriter.setHasLinks((linkLeft != null && linkLeft != linkRight) ||
                (linkTop != null && linkTop != linkBottom));

        docWriter.setPass(2);
        // Pass 2 draws the side boxes as overlays, right before left, which reverses the order
        // used in pass 1.
        if(linkLeft != null || linkRight != null)
        {
            docWriter.setOverlay(true);
            if(linkRight != null)
            {
                docWriter.setLeftSide(false);
                linkRight.render();
                docWriter.endLeftPass();
            }
            if(linkLeft != null && linkLeft != linkRight)
            {
                docWriter.setLeftSide(true);
                linkLeft.render();
                docWriter.endLeftPass();
            }
            docWriter.setOverlay(false);
        }

        if(linkTop != null || linkBottom != null)
        {
            docWriter.setOverlay(true);
            if(linkTop != null && linkTop != linkBottom)
            {
                docWriter.setTopSide(true);
                linkTop.render();
                docWriter.endTopPass();
            }
            if(linkBottom != null)
            {
                docWriter.setTopSide(false);
                linkBottom.render();
                docWriter.endTopPass();
            }
            docWriter.setOverlay(false);
        }
        docWriter.setDefaultColor(RgbColor.fromName("black"));

        if(progressListener != null)
            progressListener.report(55, null);
        rootBox.render();

        if(progressListener != null)
            progressListener.report(45, null);
        docWriter.writeTo(out);

        if(progressListener != null)
            progressListener.report(50, null);
        return LayoutResult.DONE;
    }
}
