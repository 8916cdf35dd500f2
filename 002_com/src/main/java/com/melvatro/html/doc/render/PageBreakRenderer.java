/*
 * Models a manual page break in the layout tree. The constructor turns two style lengths into a
 * space-below threshold, and a positive threshold makes the break conditional (breakPending).
 * render, during layout, adds a page cursor entry built from the "pageformat" and "htmlwidth"
 * styles, or a default entry followed by release and finish when the format is none. A conditional
 * break adds no entry there; renderChildren adds a new-page placement later, only when the
 * remaining space is too small, and then clears breakPending. renderBlock, at paint time, switches
 * page format on the canvas and returns a break result only for an unconditional break on a
 * non-splittable canvas.
 */
package com.melvatro.html.doc.render;

import com.melvatro.PageSize;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;

import java.io.IOException;
import java.util.List;

/**
 * Represents manual page breaks in layout tree.
 */
public final class PageBreakRenderer extends LayoutBox implements Renderer {
    /**
     * Threshold in resolved units below which the break moves content to a new page; 0 means an
     * unconditional break.
     */
    private int spaceBelow;
    private boolean breakPending;

    public PageBreakRenderer(final Element element) throws IOException {
        super(element);
        SizeSpec spec = element.getDocument().getLengthOr("if-below-less", 0);
        SizeSpec spec2 = element.getDocument().getLengthOr("ifspacebelowlessthan", 0);
        // The larger of the two properties wins. For example, if-below-less 50 and
        // ifspacebelowlessthan 0 give 50, which makes breakPending true.
        spaceBelow = Math.max(spec.resolve(1f, element), spec2.resolve(1f, element));
        breakPending = spaceBelow > 0;
    }

    @Override
    public Box getChildBox(final Box pbox) {
        return null;
    }

    @Override
    public int getInlineOffset() {
        return 0;
    }


    /**
     * Returns true if it is allowed to place absolutely positioned blocks there.
     *
     * @return
     */
    @Override
    public boolean isPositioned() throws IOException {
        return true;
    }

    @Override
    public char getFirstChar() {
        return ' ';
    }

    /**
     * Renders layout box on page.
     *
     * @throws java.io.IOException
     * @return render result
     */
    @Override
    public LineBreakResult renderBlock() throws IOException {
        PageRenderer canvas = (PageRenderer)getCanvas();
        // On a non-splittable canvas already within 1 unit of the top, a break would only leave an
        // empty page, so nothing is done.
        if (!canvas.isSplittable() && canvas.getTopOffset() <= 1f) {
            return LineBreakResult.OK;
        }

        CssDisplay ps = element.getDocument().getCssName("pageformat");

        // Landscape finishes the page and none releases it. Otherwise, on a splittable canvas,
        // only an unconditional break (spaceBelow 0) starts a new document.
        if (ps == CssDisplay.LANDSCAPE) {
            canvas.onFinish();
        } else if (ps == CssDisplay.NONE) {
            canvas.onRelease();
        } else if (canvas.isSplittable()) {
            if (spaceBelow == 0) {
                canvas.startDocument();
            }
        }
        // A break result of 1 is returned only when the break is unconditional and the canvas is
        // not splittable.
        if (breakPending || canvas.isSplittable()) {
            return LineBreakResult.OK;
        }
        return new LineBreakResult(1, canvas);
    }

    /**
     * Computes layout of the box.
     *
     * @return layout result
     * @throws java.io.IOException
     */
    @Override
    public LineBreakResult render(final LayoutPhase p) throws IOException {
        LayoutState state = getCanvas();
        offset = new FloatPoint(0f, 0f);

        // The own value is lowercased before the substring tests against the CssDisplay names
        // below.
        String pageFormat = element.getDocument().getOwnStringOr("pageformat", "").toLowerCase();
        if (pageFormat.indexOf(CssDisplay.NONE.toString()) < 0
                && element.getDocument().getCssValue("htmlwidth") != CssDisplay.NONE) {
            SizeSpec htmlWidth = element.getDocument().getLength("htmlwidth");

            PageSize pageSize = null;
            // Only the first two comma-separated entries are examined. The first entry that is not
            // an orientation or fixed keyword is passed to PageSize.getInstance. For
            // "landscape,X", X is tried. A parse failure is printed and the next entry is tried,
            // leaving pageSize null if none parses.
            String[] sizes = pageFormat.split(",");
            for (int i = 0; i < Math.min(2, sizes.length); i++) {
                if (sizes[i].indexOf(CssDisplay.LANDSCAPE.toString()) < 0 && sizes[i].indexOf(CssDisplay.PORTRAIT.toString()) < 0 && sizes[i].indexOf(CssDisplay.FIXED.toString()) < 0) {
                    try {
                        pageSize = PageSize.getInstance(sizes[i]);
                        break;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A conditional break adds no entry during layout; renderChildren adds one later if
            // needed.
            if (!breakPending) {
                state.addEntry(
                        createCursorOnPage(
                            true, 0, pageSize,
                            pageFormat.indexOf(CssDisplay.LANDSCAPE.toString()) >= 0,
                            pageFormat.indexOf(CssDisplay.PORTRAIT.toString()) >= 0,
                            pageFormat.indexOf(CssDisplay.FIXED.toString()) >= 0,
                            htmlWidth, spaceBelow
                        )
                );

            }

            // On a non-splittable state, landscape finishes the current page. A percentage
            // htmlwidth finishes the layout, while an absolute one becomes the maximum height.
            if (!state.isSplittable()) {
                if (pageFormat.indexOf(CssDisplay.LANDSCAPE.toString()) >= 0) {
                    state.onFinish();
                }

                if ((htmlWidth != null) && !htmlWidth.isUndefined()) {
                    if (htmlWidth.isPercent()) {
                        state.finishLayout();
                    } else {
                        state.setMaxHeight(htmlWidth.resolve(1f, element));
                    }
                }
            }

        } else {
            // Reached when pageformat contains none or htmlwidth is none: a default cursor is
            // added, then the state is released and the layout finished.
            state.addEntry(
                    createCursorOnPage(
                        true, 0, null,
                        false, false, false,
                        getOuterBox().layout(-1f), spaceBelow
                    )
            );
            state.onRelease();
            state.finishLayout();
        }
        return LineBreakResult.OK;
    }

    @Override
    public int measure(final LayoutState state) {
        return 0;
    }

    @Override
    public int getLevel() throws IOException {
        return form.getLevel();
    }

    @Override
    public int measureContent(final LayoutState.Placement expected) {
        // Reports how many entries the layout state holds, not a size.
        return getCanvas().entryCount();
    }

    @Override
    public float getHeight2() {
        return 0;
    }

    public boolean isSpaceBelowZero() {
        return spaceBelow == 0;
    }


    /**
     * Moves the break to a new page when the space left below is too small.
     */
    @Override
    public LineBreakResult renderChildren(List<LayoutState.Placement> nestedBoxes, final int maxWidth, final int indent) throws IOException {
        LineBreakResult result = LineBreakResult.OK;

        if (breakPending) {
            PageRenderer canvas = (PageRenderer)getCanvas();
            canvas.setPosition(offset);
            // For example, top offset 700, spaceBelow 100, maxWidth 750 and available width 0 give
            // 800 > 750, so the break moves to a new page.
            if (canvas.getTopOffset() + spaceBelow > maxWidth + canvas.getAvailableWidth()) {
                LayoutState.Placement placeHereIfOnNewPage = null;
                // A cursor at the enclosing container's left margin is preferred; otherwise one at
                // 0 on this box is used.
                if (!canvas.isSplittable() && !canvas.isFixed() && spaceBelow > 0 && getParent() != null) {
                    LayoutBox parentBox = getParent().getContainerFor((BaseBox) this);
                    if (parentBox != null) {
                        placeHereIfOnNewPage = parentBox.createCursorAt(true, parentBox.getMarginLeft());
                    }
                }
                if (placeHereIfOnNewPage == null) {
                    placeHereIfOnNewPage = createCursorAt(true, 0);
                }
                // This avoids adding the same placement twice. If it is already present,
                // breakPending stays true and the result stays OK.
                if (!canvas.containsEntry(placeHereIfOnNewPage)) {
                    nestedBoxes.add(placeHereIfOnNewPage);
                    result = new LineBreakResult(1, canvas);
                    breakPending = false;
                }
            }
            canvas.popBox();
        }
        return result;
    }

    public boolean hasSpaceBelow() {
        return spaceBelow > 0;
    }

    /**
     * The break has no width to record.
     */
    @Override
    public void setWidth(float firstLevel) {
    }

    /**
     * Sets the parent row.
     */
    @Override
    public void setForm(final Row pform) {
        this.form = pform;
    }
}
