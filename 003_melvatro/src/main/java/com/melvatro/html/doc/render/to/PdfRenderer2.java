/*
 * Drives a PdfRenderer through a whole document in one render call. It lays the root element out
 * once, then repeats the preferred-width pass until it reports DONE. Next it either splits the
 * laid-out height into page entries or, when the top level asks for vertical fitting, keeps one
 * entry and may lower the scale to fit the page body. Finally it draws each entry as a page with
 * background, body, header, footer, floats and overlays, carrying spread and scale state from one
 * entry to the next. The setters only store values that render reads, so they take effect only if
 * called before render.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.AnchorBox;
import com.melvatro.html.doc.render.BaseRenderer;
import com.melvatro.html.doc.render.ElementRender;
import com.melvatro.html.doc.render.LayoutBox;
import com.melvatro.html.doc.render.ListRender;
import com.melvatro.html.doc.render.Renderable;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.util.Limits;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PdfRenderer2 extends DocumentRenderer {


    /**
     * render passes this to setUserPassword; when pageOffsetSet is true and this is null, the
     * string "empty" is used instead.
     */
    private String title;
    /**
     * Passed to setEncryptionLevel only when pageOffsetSet is true, so a stored zero can be told
     * apart from a value that was never set.
     */
    private int pageOffset;
    private boolean pageOffsetSet;
    /**
     * Passed to the PdfRenderer and compared with "pdfa" and "pdfua" when choosing which overlay
     * texts to write.
     */
    private String pdfStandard;
    /**
     * Added to the last page number given to floats, headers, footers and unnamed numbered
     * anchors.
     */
    private int extraPages;
    /**
     * Each key and value pair is registered through addNamedDestination just before saving; null
     * adds none.
     */
    private Map<String, String> metadata;

    /**
     * Applied through setStyleName once, on the first page drawn.
     */
    private String defaultEncoding;

    /**
     * render treats a negative documentWidth as a request to derive the viewport from the page
     * size, and zero as a request to use its width argument.
     */
    public PdfRenderer2(int documentWidth, String descriptor, String pdfStandard, Vector<StatusMessage> messages) {
        viewportWidth = documentWidth;
        source = descriptor;

        this.pdfStandard = pdfStandard;
        statusMessages = messages;

    }


    /**
     * Sets only the viewport width; the second argument is ignored, and source, pdfStandard and
     * statusMessages are left untouched.
     */
    public PdfRenderer2(int documentWidth, int cssContext) {
        this.viewportWidth = documentWidth;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The flag records that a value was given, since render reads the value only when the flag is
     * set.
     */
    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
        pageOffsetSet = true;

    }

    public void setDefaultEncoding(String encoding) {
        defaultEncoding = encoding;
    }

    /**
     * Runs layout, pagination and page drawing in that order, and writes the document to stream
     * through pdf.save at the end; the only value returned is DONE.
     */
    @Override
    public RenderResult render(DocumentContext docContext, MELVATRO toplevel, int width, OutputStream stream) throws IOException {
        Element rootElement = docContext.getRoot();

        // The size and margins of page 1 set the scale used for layout.
        PageSize pageSize = getPageSize(1);
        PageMargins pageMargin = getMargins(1);

        int contentWidth = width;

        int viewportWidth = this.viewportWidth > 0 ? this.viewportWidth : width;
        // Printable width in page units, found as page width minus the left and right margins.
        float viewportWidthMM = pageSize.width - pageMargin.left - pageMargin.right;
        float charSpacing;
        // A negative viewport width is derived: 200 units of printable width gives (int)(200 *
        // 1.35 + 0.5) = 270 pixels at a fixed scale of 1/1.35 units per pixel. The derived width
        // is written back to the field, so a later render takes the other branch.
        if (this.viewportWidth < 0) {
            viewportWidth = (int) (viewportWidthMM * 1.35f + 0.5f);
            this.viewportWidth = viewportWidth;
            // 1 / 1.35
            charSpacing = 0.7407407f;
        } else {
            // Otherwise the scale is units per pixel, so 200 units over an 800 pixel viewport
            // gives 0.25.
            charSpacing = viewportWidthMM / viewportWidth;
        }
        // Body height in pixels: 250 units of body at a scale of 0.25 gives 1000.
        int pageHeightPx = (int) ((pageSize.height - pageMargin.top - pageMargin.bottom) / charSpacing);
        PdfRenderer pdf = new PdfRenderer(toplevel, this, pdfStandard, viewportWidth,
                pageHeightPx, docContext.isTrimText(), docContext.getFontCache(), statusMessages, progress);

        pdf.setCharSpacing(charSpacing);


        // The title field is handed over as the user password before the encryption check below
        // can replace a null one.
        pdf.setUserPassword(title);
        if (pageOffsetSet) {
            pdf.setEncryptionLevel(pageOffset);

            if (title == null) {
                pdf.setUserPassword("empty");
            }
        }
        // This reads the inherited author field; when that field is null, the "author" attribute
        // set below replaces it.
        pdf.setAuthor(author);
        pdf.setDefaultColor(defaultColor);
        pdf.setInitialPageNumber(initialPageNumber);
        pdf.setProgress(progress);
        pdf.setOutputOptions(outputOptions);

        pdf.setElementTreeEnabled(docContext.hasElementTree());
        pdf.setBaseUrl(docContext.getBaseUrl());
        // The document's license object is handed over through setNullString.
        pdf.setNullString(docContext.getLicense());
        // The auto-break flag turns on debug mode and the strict-parsing flag turns on inline
        // mode.
        if (docContext.isAutoBreak())
            pdf.setDebugMode(true);
        if (docContext.isStrictParsing())
            pdf.setInlineMode(true);

        toplevel.testTermination();

        // The local author shadows the field and takes either the field's value or, when the field
        // is null, the "author" attribute, which is passed on only in that case.
        String author = null;
        if (this.author == null) {
            author = docContext.getAttribute("author");
            if (author != null)
                pdf.setAuthor(author);
        } else {
            author = this.author;
        }
        // "description" and "subject" both feed setSubject, so when both exist the "subject"
        // value, set second, wins.
        String description = docContext.getAttribute("description");
        if (description != null)
            pdf.setSubject(description);

        description = docContext.getAttribute("subject");
        if (description != null)
            pdf.setSubject(description);

        description = docContext.getAttribute("keywords");
        if (description != null)
            pdf.setKeywords(description);

        // The whole tree is laid out once with a fresh LayoutContext; the rest of render reads the
        // result through the inherited layout field.
        layout = (BaseRenderer) layoutDocument(rootElement, false,
                null, null, new LayoutContext(), pdf, docContext);
        if (progress != null)
            progress.log(15, null);

        int generatedContentHeight = layout.getOuterHeight();
        int pos = 0;
        // The first section is measured from position 0 over the full content height, and its
        // pixel height becomes the page height used for the width passes.
        int pgHeightPx = measureSection(1, null, pos, generatedContentHeight, charSpacing, false, pdf);
        pdf.setPageHeight(pgHeightPx);
        pdf.setHorizontalMargins(pageMargin.left + pageMargin.right);
        toplevel.testTermination();
        // Any result other than DONE carries the width the content needs; the loop resets the
        // layout and renders again at that width until DONE comes back.
        RenderResult actualSize = layout.render(ElementRender.AlignMode.PreferredWidth, pdf);

        // re-layout until the preferred width settles
        while (actualSize != RenderResult.DONE) {
            if (progress != null)
                progress.log(20, null);
            layout.resetLayout();

            // The reported width becomes the viewport width, which is also applied as the layout's
            // outer width after the loop.
            viewportWidth = (int) actualSize.width;
            pdf.widthChanged = true;
            pdf.setOffset(viewportWidth);
            actualSize = layout.render(ElementRender.AlignMode.PreferredWidth, pdf);
        }
        toplevel.testTermination();
        layout.setOuterWidth(viewportWidth);
        if (progress != null)
            progress.log(25, null);


        RenderCanvas.ContextEntry actualEntry;

        int offs = 0, total = 0;

        // A vertical fit value of 0 selects normal pagination; any other value takes the
        // single-entry branch further down.
        if (toplevel.getFitPageVertically() == 0) {
            pdf.setPaginated(true);
            // Before pagination starts, each entry already collected gets its content height
            // computed, with pending cleared and the current position moved to that entry.
            for (RenderCanvas.ContextEntry firstPge : pdf.entries) {
                layout.getContentHeight(pdf, firstPge);
                pdf.pending = null;
                pdf.currentPosition = firstPge.getPosition();
            }

            // entries now refers to the same list object as pdf.entries, so entries added to
            // either are seen through both.
            entries = pdf.entries;

            // pos is the pixel offset of the next page top and total counts pages visited; the
            // loop ends once pos passes the total height or a finished slice reaches the end.
            while (true) {
                toplevel.testTermination();
                if (pos > layout.getTotalHeight())
                    break;

                total++;
                actualEntry = getEntryAt(pos);
                float factor = 1f;
                int originalHeight;
                int delta;

                // An entry that does not end a spread gets its own measurement and scale when it
                // sets a fit target, sets a page size or starts a spread.
                if (actualEntry != null && !actualEntry.spreadEnd && ((actualEntry.fitSpec != null && actualEntry.fitSpec.getTargetSize() > 0) || (actualEntry.pageSize != null) || actualEntry.spread)) {
                    int originalWidth = measureBlockHeight(total, actualEntry.pageSize, pos, generatedContentHeight, charSpacing, actualEntry.spread, pdf);

                    if (actualEntry.spread) {
                        pdf.beginSpread();
                    }

                    if (originalWidth > 0 && actualEntry.fitSpec != null && actualEntry.fitSpec.getTargetSize() > 0) {
                        // The factor maps the measured width onto the target, so a 400 pixel width
                        // with a target of 300 gives 0.75, and the page height below is multiplied
                        // by the same factor.
                        factor = (float) actualEntry.fitSpec.getTargetSize() / originalWidth;
                    }
                    pdf.setScaledOffset(originalWidth * factor);

                    originalHeight = measureSection(total, actualEntry.pageSize, pos, generatedContentHeight, charSpacing, actualEntry.spread, pdf);
                    // delta is clamped to at least 1, so pos always advances on this path.
                    delta = Math.max(1, computeFitRows(pos, total, (int) (originalHeight * factor)));

                    offs = computeOffset(pdf, total, pos, generatedContentHeight);

                    // When fewer rows fit than the scaled page height, pos moves on by that amount
                    // and the loop tries the next position without rendering, after recording it
                    // in the row fields.
                    if (delta < (int) (originalHeight * factor)) {
                        pos += delta;
                        pdf.rowStart = pos;
                        pdf.rowHeight = delta;
                        continue;
                    }
                    pdf.rowStart = pos;
                    pdf.rowHeight = delta;
                } else {

                    // A spread end is closed on the renderer before the normal, unscaled
                    // measurement.
                    if (actualEntry != null && actualEntry.spreadEnd) {
                        pdf.endSpread();
                        factor = 1f;
                    }
                    pdf.setOffset((int) (measureBlockHeight(total, actualEntry != null ? actualEntry.pageSize : null, pos, generatedContentHeight, charSpacing, false, pdf) * factor));
                    originalHeight = measureSection(total, actualEntry != null ? actualEntry.pageSize : null, pos, generatedContentHeight, charSpacing, false, pdf);
                    delta = computeFitRows(pos, total, (int) (originalHeight * factor));
                    offs = computeOffset(pdf, total, pos, generatedContentHeight);

                    if (delta < (int) (originalHeight * factor)) {
                        pos += delta;
                        continue;
                    }
                    pdf.rowStart = pos;
                    pdf.rowHeight = delta;
                }

                // Pending output is flushed before the continuation renders the slice starting at
                // pos with the scaled page height.
                pdf.flushContent();
                toplevel.testTermination();
                List<RenderCanvas.ContextEntry> nodesList = new ArrayList<>();
                // The continuation puts the entries it could not place into nodesList; DONE means
                // this slice reached the end of the content.
                actualSize = layout.renderContinuation(pdf, nodesList, pos, (int) (originalHeight * factor));

                if (RenderResult.DONE != actualSize) {
                    // The entry the renderer's comparator puts first is added and measured. If it
                    // starts exactly at pos, another entry is added at pos + delta; otherwise
                    // delta becomes the distance to it, so pos 1000 with a break at 1600 gives
                    // delta 600.
                    Collections.sort(nodesList, pdf.comparator);

                    RenderCanvas.ContextEntry firstPge = nodesList.get(0);
                    pdf.entries.add(firstPge);
                    pdf.flushContent();
                    toplevel.testTermination();
                    layout.getContentHeight(pdf, firstPge);
                    pdf.currentPosition = firstPge.getPosition();
                    if (firstPge.getPosition() == pos) {
                        actualEntry = new RenderCanvas.ContextEntry(layout, true, pos + delta);
                        pdf.entries.add(actualEntry);
                    } else {
                        delta = firstPge.getPosition() - pos;
                    }
                } else {
                    // On DONE, pagination stops when this page reaches the total height; otherwise
                    // an entry is added at the next page top.
                    if (layout.getTotalHeight() <= pos + delta) {
                        break;
                    }
                    actualEntry = new RenderCanvas.ContextEntry(layout, true, pos + delta);
                    pdf.entries.add(actualEntry);
                }

                pos += delta;
                pdf.setPaginated(true);
                Collections.sort(nodesList, pdf.comparator);
            }

        } else {
            // For vertical fitting, the top level's height plus the footer offset is compared with
            // the body height. A 500 unit body over 2000 pixels gives 0.25, which replaces
            // charSpacing only when it is smaller.
            int pgHeight = toplevel.getHeight(contentWidth);
            int ofs = computeFooterOffset(pdf);
            pgHeight += ofs;

            int bodyHeight = (int) (pageSize.height - pageMargin.top - pageMargin.bottom);
            float scaledPageBody = (float) bodyHeight / pgHeight;
            if (scaledPageBody < charSpacing) {
                charSpacing = (float) bodyHeight / pgHeight;
            }

            // Collected entries are dropped, so the closing entry added below is the only one, and
            // total becomes 1.
            if (pdf.entries != null) {
                pdf.entries.clear();
            }
            entries = pdf.entries;
            total++;
        }
        pdf.flushContent();
        // A closing entry marks the end of the layout; if the last collected entry sits at the
        // same position (pos + offs), it is removed first so the end is not recorded twice.
        actualEntry = new RenderCanvas.ContextEntry(layout, false);
        if (entries != null && entries.size() > 0) {
            if (actualEntry.getPosition() == pos + offs) {
                entries.remove(entries.size() - 1);
            }
        }
        pdf.addEntry(actualEntry);
        pdf.setPaginated(true);
        pdf.closeDocument();
        entries = pdf.entries;

        if (progress != null)
            progress.log(30, null);
        toplevel.testTermination();
        Limits.getPageLimit(source);
        if (pgHeightPx == 0)
            layout.getTotalHeight();


        // With an element tree, anchors from the root render are collected into a fresh map, which
        // the renderer also holds, and the root render is drawn in Special mode at its content
        // height.
        if (docContext.hasElementTree()) {

            pdf.flushContent();
            HashMap topLevelAnchors = new HashMap();
            pdf.setAnchorMap(topLevelAnchors);
            docContext.getRootRender().collectAnchors(pdf, topLevelAnchors);
            pdf.setOffset(rootRender.getContent().getHeight());
            rootRender.render(ElementRender.AlignMode.Special, pdf);
            pdf.closeGraphicsState();
            pdf.flushContent();
            if (progress != null)
                progress.log(35, null);
        }

        // Each float element gets the first and last page numbers (for example initial 1, 10
        // entries and 2 extra pages give a last page of 12), is laid out, and is drawn on a page
        // of its own between startPage and endPage. Its position, angle, scale, opacity and media
        // flags come from its style, and it keeps the label startPage returns.
        if (floatElements != null) {
            float heightMM = (pageSize.height - pageMargin.top - pageMargin.bottom) / charSpacing;
            for (Renderable rr : floatElements) {
                ((ListRender) rr).setPosition(initialPageNumber, initialPageNumber + pdf.entries.size() - 1 + extraPages);

                ((ListRender) rr).layout(ElementRender.AlignMode.PreferredWidth, pdf);
                int left = rr.getElement().getStyle().getInt("left", 0);
                int top = rr.getElement().getStyle().getInt("top", 0);

                float rotate = rr.getElement().getStyle().getFloat("angle", 0f);
                float scale = rr.getElement().getStyle().getFloat("scale", 1f);
                float opacity = rr.getElement().getStyle().getFloat("opacity", 1f);
                // media is lower-cased, so "Print" and "print" both set the print flag.
                String format = rr.getElement().getStyle().getString("media", "").toLowerCase();
                ((ListRender) rr).label = pdf.startPage(left, top,
                        pageSize, charSpacing, opacity, scale, rotate, format.indexOf("print") >= 0, format.indexOf("screen") >= 0);
                pdf.setTextRise(heightMM);

                ((ListRender) rr).render(pdf);

                pdf.resetTextState();
                pdf.endPage();

            }
        }
        // An anchor box with no target value gets the last page number, and one that names an
        // anchor gets the offset of the page found for it. One whose anchor is not found (index
        // below 0) is not rendered. Each layout box's height is recalculated after its floats.
        if (pdf.layoutBoxes != null) {
            HashMap anchorPages = new HashMap();
            if (pdf.isCollectingAnchors())
                layout.collectAnchors(pdf, anchorPages);
            for (LayoutBox layoutBox : pdf.layoutBoxes) {
                for (AnchorBox atb : layoutBox.getFloats()) {
                    String nested = atb.getOfValue();
                    if (nested == null) {
                        atb.renderNumbered(pdf, initialPageNumber + pdf.entries.size() - 1 + extraPages);
                    } else {
                        int idx = findAnchorPage(pdf, anchorPages, nested);
                        if (idx >= 0) {
                            int pgIndent = getAnchorOffset(pdf, idx);
                            atb.renderNumbered(pdf, pgIndent);
                        }
                    }
                }

                layoutBox.recalculateHeight();
            }
        }
        // State carried across the entry loop: pg is the 1-based page number, from is the previous
        // entry's end position, and the spread fields set by one entry apply from the next page
        // on.
        int pg = 1;
        boolean hasForms = false;
        boolean spreadMode = false;
        int from = 0;
        PageSize spreadPageSize = null;
        float spreadScale = 1f;
        // The page limit caps both the progress total and the drawing loop.
        int pgLimit = Limits.getPageLimit(source);

        if (progress != null)
            progress.setTotal(Math.min(pgLimit, pdf.entries.size()));

        // Each entry ends a page that covers positions from the previous entry's position up to
        // its own.
        for (int cntr = 0; cntr < pdf.entries.size(); cntr++) {
			
			RenderCanvas.ContextEntry realEntry = pdf.entries.get(cntr);
			actualEntry = realEntry;
			
            int to = actualEntry.getPosition();
            // A page size carried over from a spread or sized entry replaces the normal size for
            // page pg.
            PageSize pageSize1 = (spreadPageSize != null) ? spreadPageSize : getPageSize(pg);
            PageMargins pageMargins = getMargins(pg);

            Renderable header = getBackground(pg, to, generatedContentHeight);
            Renderable top = getHeader(pg, to, generatedContentHeight);
            Renderable bottom = getFooter(pg, to, generatedContentHeight);
            Renderable sideBar = getSidebar();
            List floats = getPageFloats(pg, pdf);
            int verticalOffset = computeSidebarWidth(pdf, sideBar, floats);
            int originalHeight = measureBlockHeight(pg, pageSize1, from, generatedContentHeight, charSpacing, spreadMode, pdf);
            pdf.setScaledOffset(originalHeight * spreadScale);
            // Header and footer levels and the sidebar width are scaled and passed as insets, but
            // all three become 0 in spread mode.
            pdf.beginPage(cntr + 1, pageSize1, this, charSpacing / spreadScale, from, to - from,
                    spreadMode ? 0f : (top == null ? 0f : top.getLevel() * spreadScale),
                    spreadMode ? 0f : (bottom == null ? 0f : bottom.getLevel() * spreadScale), spreadMode ? 0f : verticalOffset);

            // hasForms only guards this one-time call.
            if (!hasForms) {
                pdf.setStyleName(defaultEncoding);
                hasForms = true;
            }
            pdf.setNote(layout.getLang());
            // The visible height is switched to this page's body height while the background
            // draws, then restored.
            float tmpHeight = pdf.getVisibleHeight();
            pdf.setVisibleHeight((pageSize1.height - pageMargins.top - pageMargins.bottom) / charSpacing);
            float contentBodyHeight = (pageSize1.height - pageMargins.top - pageMargins.bottom) / charSpacing;

            // background block
            if (header != null) {
                // The background spans the full page width in pixels.
                pdf.drawText(null, pageSize1.width / charSpacing, contentBodyHeight, null, "page background");

                pdf.moveTo(new Cursor(0, from));
                pdf.setScaledOffset(pageSize1.width / charSpacing);
                pdf.beginTextObject();

                ((ListRender) header).setPosition(initialPageNumber + pg - 1, initialPageNumber + pdf.entries.size() - 1 + extraPages);
                ((ListRender) header).layout(ElementRender.AlignMode.Special, pdf);
                ((ListRender) header).render(pdf);
                pdf.resetTextState();
                pdf.closeGraphicsState();
                pdf.endText();
                pdf.resetPageState();

            }
            pdf.setVisibleHeight(tmpHeight);
            pdf.resetGraphicsState();
            // In spread mode the body is shifted along x by the scaled footer level plus the
            // sidebar width.
            if (spreadMode)
                pdf.moveTo(new Cursor(spreadScale * (((bottom == null) ? 0 : bottom.getLevel()) + verticalOffset), 0));
            // body block
            toplevel.testTermination();
            layout.renderStart(pdf);
            toplevel.testTermination();
            if (spreadMode) pdf.endText();
            pdf.resetTextState();
            pdf.closeGraphicsState();
            pdf.setOffset(originalHeight);
            // charSpacing is saved here and restored after the header, footer and floats are drawn
            // at the renderer's current scale.
            float base = charSpacing;
            float pageScale = pdf.getCharSpacing();
            pdf.setScale(pageScale);
            pdf.setTextScale(contentBodyHeight);
            // header block
            if (top != null) {
                pdf.drawText(null, pageSize1.width / pageScale, top.getLevel(), null, "page header");

                pdf.moveTo(new Cursor(0, from));
                ((ListRender) top).setPosition(initialPageNumber + pg - 1, initialPageNumber + pdf.entries.size() - 1 + extraPages);
                ((ListRender) top).layout(ElementRender.AlignMode.Special, pdf);

                ((ListRender) top).render(pdf);
                pdf.endText();
                pdf.resetPageState();
            }

            // footer block
            float footerHeight = 0;
            if (bottom != null) {
                footerHeight = bottom.getLevel();
                pdf.drawText(null, pageSize1.width / pageScale, footerHeight, null, "page footer");

                // The footer starts its own height above the body bottom, plus one pixel, so with
                // from 0, a body of 1000 and a footer of 40 it is placed at 961.
                pdf.moveTo(new Cursor(0, from + contentBodyHeight - footerHeight + 1));
                ((ListRender) bottom).setPosition(initialPageNumber + pg - 1, initialPageNumber + pdf.entries.size() - 1 + extraPages);
                ((ListRender) bottom).layout(ElementRender.AlignMode.Special, pdf);

                ((ListRender) bottom).render(pdf);
                pdf.endText();
                pdf.resetPageState();
            }


            // adding floats, stacked upwards from the footer
            if (floats != null && !floats.isEmpty()) {

                // Floats are stacked from the last one: each adds its level to the running footer
                // height and is drawn just above what is already placed. The sidebar, when
                // present, goes on top, but only when there are floats.
                for (int flt = floats.size() - 1; flt >= 0; flt--) {
                    ListRender listRender = (ListRender) floats.get(flt);

                    footerHeight += (float) listRender.getLevel();
                    pdf.moveTo(new Cursor(layout.offset.getX(), from + contentBodyHeight - footerHeight));
                    listRender.render(pdf);
                    pdf.endText();
                }
                if (sideBar != null) {
                    footerHeight += sideBar.getLevel();
                    pdf.moveTo(new Cursor(layout.offset.getX(), from + contentBodyHeight - footerHeight));
                    ((ListRender) sideBar).render(pdf);
                    pdf.endText();
                }
            }


            charSpacing = base;
            pdf.setScale(charSpacing);
            pdf.closeGraphicsState();

            List overlays = getOverlays(pg, to, generatedContentHeight);
            boolean foundDemo = false;
            // Overlays whose first child has the melvatro-pdfa-watermark property are written only
            // when PDF/A or PDF/UA is requested without a license allowing it; overlays without
            // that property are written for each page.
            for (Renderable watermark : (List<Renderable>) overlays) {
                boolean written = false;
                boolean pdfaWatermark = watermark.getElement().getChildCount() > 0 && watermark.getElement().getChild(0).getStyle().getProperty("melvatro-pdfa-watermark") != null;

                String token = watermark.getElement().getText();

                if ("pdfa".equals(pdfStandard) && (docContext.getLicense() == null || !docContext.getLicense().allowsPdfA()) && pdfaWatermark) {
                    pdf.writeText(((ListRender) watermark).label, spreadMode, token);
                    written = true;
                }

                if ("pdfua".equals(pdfStandard) && (docContext.getLicense() == null || !docContext.getLicense().allowsPdfUa()) && pdfaWatermark) {
                    pdf.writeText(((ListRender) watermark).label, spreadMode, token);
                    written = true;
                }


                if (!written && !pdfaWatermark) {
                    pdf.writeText(((ListRender) watermark).label, spreadMode, token);
                }
                // This is true when any overlay text names MELVATRO together with DEMO or EVALUATION.
                foundDemo |= ((token.contains("DEMO") | token.contains("EVALUATION")) & token.contains("MELVATRO"));

            }


            // When no overlay text matched and the license is absent or a trial, an error line
            // goes to standard error; drawing continues either way.
            if (!foundDemo && (docContext.getLicense() == null || docContext.getLicense().trial)) {
                System.err.println("ERROR: Corrupted MELVATRO library in use!");
            }

            pdf.resetTextState();
            // This page's end position becomes the start of the next page.
            from = to;
            pg++;

            if (progress != null)
                progress.log(40, "" + (cntr + 1) + " of " + pdf.entries.size());

            if (cntr + 1 > pgLimit) {
                break;
            }


            // The entry just drawn sets the state for the pages after it: a spread end clears the
            // mode, size and scale; otherwise a spread start, a page size and a fit target each
            // take effect from the next page.
            if (actualEntry != null) {

                if (actualEntry.spreadEnd) {
                    pdf.endSpread();
                    spreadMode = false;
                    spreadPageSize = null;
                    spreadScale = 1f;
                } else {
                    if (actualEntry.spread) {
                        spreadMode = true;
                        pdf.beginSpread();
                    }

                    if (actualEntry.pageSize != null) {
                        spreadPageSize = actualEntry.pageSize;
                    }

                    if (actualEntry.fitSpec != null && actualEntry.fitSpec.getTargetSize() > 0) {
                        int originalWidth = measureBlockHeight(pg, actualEntry.pageSize, from, generatedContentHeight, pdf.getCharSpacing(), spreadMode, pdf);
                        if (originalWidth > 0) {
                            spreadScale = (float) actualEntry.fitSpec.getTargetSize() / originalWidth;
                        }
                    }
                }
            }

        }

        // remove last page
        entries.remove(entries.size() - 1);


        // Named destinations are added after all pages are drawn and before saving.
        if (metadata != null) {
            for (String key : metadata.keySet()) {
                pdf.addNamedDestination(key, metadata.get(key));
            }
        }
        if (progress != null)
            progress.log(45, null);

        // The document reaches stream only here, after every page is drawn.
        pdf.save(stream);

        if (progress != null)
            progress.log(50, null);


        return RenderResult.DONE;
    }

    /**
     * Read only during render, so it must be set before it.
     */
    public void setExtraPages(int extraPages) {
        this.extraPages = extraPages;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }



}
