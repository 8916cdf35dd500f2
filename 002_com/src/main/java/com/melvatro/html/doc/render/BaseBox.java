/*
 * Lays out and paints one styled element as a box on a PageRenderer, using CSS values read from
 * the element's style. The stored width (baseOffset) and height (rowIndex, returned by
 * getColumnCount) are combined with padding and border widths. paintBox draws layers in a fixed
 * order: background color, background image, link area, then form control. paintBorders builds
 * four-entry edge coordinate arrays and hands them to the side painters or to arc and polygon
 * calls. getBorderRadii and scaleRadii supply the two-row corner radius arrays that both painters
 * use. Each change of color, stroke or antialias hint is undone afterwards, and every
 * drawStyledText has a matching finishInlineBox.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.BmpFormatException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.BorderPoint;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.render.to.Margins;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.PdfRenderer;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BaseBox extends Box {
    /**
     * Added to the sum in getLevel through its Y and in getHeight3 through its X; null counts as
     * zero in both.
     */
    public FloatPoint offset;
    /**
     * Content width of the box. paintBox and paintBorders use it as the width w, getHeight2
     * returns it, and setBaseOffset stores it with the horizontal border widths removed.
     */
    protected float baseOffset;
    /**
     * Content height of the box, read through getColumnCount; paintBox and paintBorders use it as
     * h, and it is the percentage base for background-size-y on boxes that are not markers.
     */
    protected int rowIndex;
    /**
     * Percentage base for resolving all four border widths, and for both background-size axes when
     * the box is a marker.
     */
    protected int containerWidth;
    protected int containerHeight;
    /**
     * Row that holds this box. Its bounds add to getLevel and getHeight3, paintBox takes row width
     * and height from it for text boxes, and createCursorOnPage passes it to the parent's
     * canFollow. getLevel and getHeight3 treat null as zero.
     */
    public Row form;

    public BaseBox(Element el) {
        super(el);
    }

    /**
     * True when the element is visible, empty, or an empty element. createCursorOnPage will not
     * hand a top cursor to the parent while this is true.
     */
    public boolean hasInlineContent() {
        return hasPositionedBox() || isElementEmpty() || isEmptyElement();
    }

    /**
     * True only when a parent exists and that parent is a flex item; paintBox then drops the
     * vertical text shift, and isBlockBreak may break on block display.
     */
    protected boolean isNestedInContainer() {
        return getParent() != null && getParent().isFlexItem();
    }

    /**
     * Requires a non-null, visible element; getLevel and getHeight3 only fetch the canvas box
     * state when this is true.
     */
    public boolean hasPositionedBox() {
        return element != null && element.isVisible();
    }

    public boolean isElementEmpty() {
        return element != null && element.isEmpty();
    }

    public boolean isNewPage() {
        return false;
    }

    /**
     * Gives the same shift as computeVerticalAlign and also moves the canvas by it on Y. Example:
     * content height 15 gives -6 for sub and 5 for super. Any other vertical-align value returns 0
     * and leaves the canvas where it was.
     */
    protected float applyVerticalAlign(LayoutState co) throws IOException {
        float res = 0;
        CssDisplay val = element.getStyle().getCssName("vertical-align");
        if (val == CssDisplay.SUB) {
            res = -getContentHeight() * 2.f / 5;
            co.translateY(new FloatPoint(0, res));
        }
        if (val == CssDisplay.SUPER) {
            res = getContentHeight() / 3.0f;
            co.translateY(new FloatPoint(0, res));
        }
        return res;
    }

    /**
     * Computes the same sub and super shift as applyVerticalAlign but leaves the canvas alone, so
     * paintBox can use it while measuring without moving anything.
     */
    protected float computeVerticalAlign(LayoutState co) throws IOException {
        float res = 0;
        CssDisplay val = element.getStyle().getCssName("vertical-align");
        if (val == CssDisplay.SUB) {
            res = -getContentHeight() * 2f / 5;
        }
        if (val == CssDisplay.SUPER) {
            res = getContentHeight() / 3.0f;
        }
        return res;
    }

    @Override
    public int getLevel() throws IOException {
        // Sums, in order, the row's Y, the offset's Y, the canvas box state's level when the
        // element is visible, and the parent's level. The recursion climbs the parent chain, so
        // getParent must not return null here.
        LayoutState co = getCanvas();

        AbsoluteBox ap = hasPositionedBox() ? co.getBoxState(this) : null;
        return (form != null ? (int) form.bounds.getY() : 0) +
                (offset != null ? (int) offset.getY() : 0) +
                (ap == null ? 0 : ap.getLevel()) +
                getParent().getLevel();
    }

    @Override
    public int getHeight3() throws IOException {
        // Built the same way as getLevel but from row height, offset X and the getHeight3 of the
        // box state and of the parent. It also needs a non-null parent.
        LayoutState co = getCanvas();

        AbsoluteBox ap = hasPositionedBox() ? co.getBoxState(this) : null;
        return (form != null ? (int) form.bounds.getHeight() : 0) +
                (offset != null ? (int) offset.getX() : 0) +
                (ap == null ? 0 : ap.getHeight3()) +
                getParent().getHeight3();
    }

    public void clearState() {
    }

    /**
     * Places nothing and reports OK right away, so a caller walking placements moves past this box
     * at once.
     */
    @Override
    public LineBreakResult renderChildren(List<LayoutState.Placement> list, int start, int size) throws IOException {
        return LineBreakResult.OK;
    }

    /**
     * Casts the canvas to PageRenderer and returns its measure state; any other canvas type raises
     * ClassCastException.
     */
    public int measureContent(LayoutState.Placement pp) throws IOException {
        return ((PageRenderer) getCanvas()).getMeasureState();
    }

    /**
     * Paints the box background, the link area and the form field at the renderer's current offset
     * point. Padding getters return zero in this class, so every padding term below drops out
     * unless an override supplies values.
     */
    protected void paintBox(PageRenderer se) throws IOException {
        // A stopped renderer gets no drawing at all, and no title brackets are opened either.
        if (se.isStopped()) return;
        PageRenderer co = se;
        FloatPoint point = se.newOffsetBox();
        int w = (int) (baseOffset + getPaddingLeft() + getPaddingRight());
        // Height is the smaller of the space left below the point and content height plus vertical
        // padding. Example: getAvailableWidth() 500, point Y 480, padding 0, rowIndex 40 gives
        // min(20, 40) = 20, so a box that reaches the bottom limit is cut there.
        int h = (int) Math.min(se.getAvailableWidth() - (point.getY() - getPaddingTop()), getColumnCount() + getPaddingTop() + getPaddingBottom());
        // Text boxes wholly above Y 2 draw nothing. A non-floated text box is moved up by the row
        // width minus its measured width plus the sub or super shift. In a flex item that shift is
        // zero, and the row's getColumnCount becomes the height.
        if (this instanceof TextBox) {
            if (point.getY() + h < 2) return;
            if (!isFloated()) {
                float pw = ((Renderer) this).measure(se);
                float yy = form.getRowWidth() - pw + computeVerticalAlign(co);
                if (isNestedInContainer()) yy = 0;

                h = form.getColumnCount();
                point = new FloatPoint(point.getX(), point.getY() - yy);
            } else if (h > 0) {
                h++;
            }
            if (w > 0) w++;
        }
        int rr = 0;
        // Takes the cached width back out of w, less one. Example: w 50 with cachedIntWidth 20
        // gives 31. rr stays 0, so the X shifts it is added to change nothing.
        if (this instanceof CachedWidthBox) {
            w -= ((CachedWidthBox) this).cachedIntWidth - 1;
            rr = 0;
        }
        // A marker's height is first extended by the line offset. On a continued canvas it is
        // rebuilt as line offset plus rounded height minus the horizontal margins, which are zero
        // here.
        if (isMarker()) {
            h += co.getLineOffset();
            if (co.isContinued()) {
                h = (int) (co.getLineOffset() +
                        co.getRoundedHeight() - getMarginLeft() - getMarginRight());
            }
        }
        // Read once and reused by every layer below. Each layer that paints wraps its drawing in
        // drawStyledText and finishInlineBox when this is true.
        boolean titleEnabled = canShowTitle((LayoutState) se);
        // Radii are computed for the box one pixel smaller on each axis. The call returns null
        // when no corner has a radius.
        int[][] bor = getBorderRadii(w - 1, h - 1);
        // When h equals the space left, the box was cut at the bottom limit. Both rows then lose
        // their bottom corners (indices 2 and 3), so the cut edge is drawn straight.
        if (bor != null
                && h == se.getAvailableWidth() - (point.getY() - getPaddingTop())) {
            bor[0][2] = 0;
            bor[0][3] = 0;
            if (bor[1] != null) {
                bor[1][2] = 0;
                bor[1][3] = 0;
            }
        }
        // Draws a box carrying the title attribute text when the settings allow titles. This
        // happens only when a title exists and the point lies below Y 0.
        if (element != null && element.getSettings().isTitleEnabled()) {
            String title = element.getStyle().getStringOr("title", null);
            if (title != null && point.getY() > 0) {
                co.drawBox(new Bounds((int) point.getX(), (int) point.getY(), w, h), title);
            }
        }
        Color2 col = element.getStyle().getColor("background-color", (Color2) null);

        // The fill is skipped both for a missing color and for a fully transparent one.
        if (col != null && col.alpha > 0) {
            if (titleEnabled) {
                se.drawStyledText(
                        getTitle((LayoutState) se),
                        baseOffset,
                        h,
                        getLang(),
                        null
                );
            }
            // The renderer color is saved before the fill and restored after it, so text and
            // borders painted later keep the previous color.
            Color2 saved = co.getColor();
            co.renderElement(col);
            // With rounded corners the fill covers the border area too. Each corner radius grows
            // by the smaller half-width of its two sides. Example: left border 4 and top border 2
            // make the top-left radius grow by min(2, 1) = 1.
            if (bor != null) {
                co.setStroke(new BasicStroke(1.0f));
                float bl = getBorderLeft();
                float bt = getBorderTop();
                float br = getBorderRight();
                float bb = getBorderBottom();
                int[][] sr = scaleRadii(bor, bl / 2, bt / 2, br / 2, bb / 2);
                co.fillPolygon(
                        (int) (point.getX() - getPaddingLeft() - bl) + rr,
                        (int) (point.getY() - getPaddingTop() - bt),
                        (int) (w + bl + br), (int) (h + bt + bb), sr[0], sr[1]);
            } else {
                // Square corners fill only the padding box, starting at the point less left and
                // top padding.
                co.fillRect((int) (point.getX() - getPaddingLeft()) + rr, (int) (point.getY() - getPaddingTop()), w, h);
            }
            co.renderElement(saved);
            if (titleEnabled) {
                se.finishInlineBox();
            }
        }

        // The background image layer runs whenever a background-image value exists.
        // paintBackgroundImage returns early itself for NONE or an image that does not load.
        if (element.getStyle().getCssValue("background-image") != null) {
            if (titleEnabled) {
                se.drawStyledText(
                        getTitle((LayoutState) se),
                        baseOffset,
                        h,
                        getLang(),
                        null
                );
            }
            // For rounded boxes the outline goes to fillPolygonD after onStart, and onEnd closes
            // that bracket only after the image is drawn, so the image work sits inside it.
            if (bor != null) {
                co.onStart();
                co.setStroke(new BasicStroke(1.0f));
                int[][] sr = scaleRadii(bor, (float) getBorderLeft() / 2, (float) getBorderTop() / 2, (float) getBorderRight() / 2, (float) getBorderBottom() / 2);
                co.fillPolygonD(
                        (int) (point.getX() - getPaddingLeft()) - getBorderLeft() + rr,
                        (int) (point.getY() - getPaddingTop()) - getBorderTop(),
                        w + getBorderLeft() + getBorderRight(),
                        h + getBorderTop() + getBorderBottom(), sr[0], sr[1]);
            }
            // A BmpFormatException from decoding is caught so the rest of the box (link, form
            // field, borders) still paints.
            try {
                paintBackgroundImage(se, w, h);
            } catch (BmpFormatException x) {
                // an image that cannot be decoded is skipped
            }
            if (bor != null) co.onEnd();
            if (titleEnabled) {
                se.finishInlineBox();
            }
        }
        // A link rectangle is added when the href is a local anchor or links are off in settings,
        // and the box has positive width. Anchor and list elements are left out, and the rectangle
        // covers the padding box.
        AttributeValue av = element.getStyle().getCssValue("href");
        if (
                element != null &&
                        av != null &&
                        (co.isLocalAnchor(av.toString()) || !element.getSettings().isLinkEnabled()) &&
                        w > 0 && element.getTag() != ElementType.ANCHOR &&
                        element.getTag() != ElementType.LIST
        ) {
            co.drawLinkBox(new Bounds(
                    point.getX() - getPaddingLeft(),
                    point.getY() - getPaddingTop(),
                    w,
                    h), av.toString(), co.getBaseUrl(), "label");
        }
        // Runs for INPUT elements and for form control renderers that hold a control. The field
        // face is painted first and the interactive field second.
        if (this.element.getTag() == ElementType.INPUT || this instanceof FormControlRender && ((FormControlRender) this).getControl() != null) {

            // A missing background color is replaced by a fixed gray before the alpha test, so
            // inputs without a background still get a face.
            if (col == null) col = new Color2(0xD9, 0xD9, 0xD9);
            if (col.alpha > 0) {
                if (titleEnabled) {
                    se.drawStyledText(
                            getTitle((LayoutState) se),
                            baseOffset,
                            h,
                            getLang(),
                            null
                    );
                }
                if (bor != null) {
                    Color2 saved = co.getColor();
                    co.renderElement(col);
                    co.setStroke(new BasicStroke(1.0f));
                    int[][] sr = scaleRadii(bor, (float) getBorderLeft() / 2, (float) getBorderTop() / 2, (float) getBorderRight() / 2, (float) getBorderBottom() / 2);
                    co.fillPolygon(
                            (int) (point.getX() - getPaddingLeft()) - getBorderLeft() + rr,
                            (int) (point.getY() - getPaddingTop()) - getBorderTop(),
                            w + getBorderLeft() + getBorderRight(),
                            h + getBorderTop() + getBorderBottom(), sr[0], sr[1]);
                    co.renderElement(saved);

                } else {
                    // Without radii the face is a bevel box. A copy of the color shaded by 32 is
                    // passed with the base color and two points at two fifths of the width, one
                    // above the point by three heights and one below it by one height.
                    Color2 col2 = new Color2(col);
                    col2.setShade(32.0f);
                    co.drawImageBox(
                            new Margins(
                                    new BorderPoint(point.getX() + baseOffset * 2 / 5, point.getY() - 3 * getColumnCount()),
                                    new BorderPoint(point.getX() + baseOffset * 2 / 5, point.getY() + getColumnCount()),
                                    col2, col),
                            (int) (point.getX() - getPaddingLeft()),
                            (int) (point.getY() - getPaddingTop()),
                            w, h);
                }
                if (titleEnabled) {
                    se.finishInlineBox();
                }
            }
            // Fields are emitted only when the renderer allows forms. The nearest FORM ancestor
            // supplies the action and method tokens, which default to "undefined" and "post". When
            // no FORM ancestor exists, the list stays empty.
            if (se.isFormsEnabled()) {
                List<Object> l = new ArrayList<Object>();
                Element e = this.element;
                for (e = e.getParent(); e != null; e = e.getParent()) {
                    if (e.getTag() == ElementType.FORM) break;
                }
                if (e != null) {
                    AttributeValue ac = e.getStyle().getCssValue("action");
                    CssDisplay ad = e.getStyle().getCssName("method");
                    PageRenderer.TextToken actiona = new PageRenderer.TextToken("undefined", null, false);
                    PageRenderer.TextToken actionb = new PageRenderer.TextToken("post", null, false);
                    if (ac != null) {
                        actiona = new PageRenderer.TextToken(ac.toString(), null, false);
                    }
                    if (ad != null) {
                        actionb = new PageRenderer.TextToken(ad.toString(), null, false);
                    }
                    l.add(actiona);
                    l.add(actionb);
                }

                // A readonly value of any kind, even one that isn't a known name, marks the field
                // read-only; drawTable gets this as a boolean.
                CssDisplay cd = this.element.getStyle().getCssName("readonly");
                CssDisplay name = this.element.getStyle().getCssName("name");
                AttributeValue val = this.element.getStyle().getCssValue("value");
                AttributeValue tpval = this.element.getStyle().getCssValue("type");
                Bounds rct = new Bounds(
                        point.getX() - getPaddingLeft(),
                        point.getY() - getPaddingTop(),
                        w,
                        h);
                // Field type code 1 is used unless the type is PASSWORD, which gives 12. The value
                // text is passed through reorderRtl so right-to-left script reaches the field in
                // display order.
                int type = 1;

                if (tpval == CssDisplay.PASSWORD) {
                    type = 12;
                }

                co.drawTable(
                        this.element,
                        type,
                        rct,
                        val == null ? "" : reorderRtl(val.toString()),
                        name != null ? name.toString() : null,
                        false,
                        l,
                        false,
                        cd != null,
                        0,
                        0,
                        (this.element.getSettings().getFontFamily()),
                        this.element == null ? 0 : this.element.getWidthValue(),
                        this.element.getSettings().getFontStyle(),
                        getTitle((LayoutState) co),
                        getLang(),
                        null);
            }
        }
    }

    /**
     * Returns two rows of four radii ordered top-left, top-right, bottom-right, bottom-left, or
     * null when no first-row radius is positive. The second row comes from the "-2" properties and
     * defaults to the first. A corner is zeroed in both rows when either row has zero there.
     * Percentages in both rows resolve against w.
     */
    protected int[][] getBorderRadii(int w, int h) throws IOException {
        boolean any = false;
        int[] br1 = new int[4];
        int[] br2 = new int[4];
        br1[0] = SizeSpec.resolve(element.getStyle().getLength("border-top-left-radius"), w, element);
        br1[1] = SizeSpec.resolve(element.getStyle().getLength("border-top-right-radius"), w, element);
        br1[2] = SizeSpec.resolve(element.getStyle().getLength("border-bottom-right-radius"), w, element);
        br1[3] = SizeSpec.resolve(element.getStyle().getLength("border-bottom-left-radius"), w, element);
        if (br1[0] > 0 ||
                br1[1] > 0 ||
                br1[2] > 0 ||
                br1[3] > 0) {
            any = true;
            br2[0] = SizeSpec.resolve(element.getStyle().getLengthOr("border-top-left-radius-2", br1[0]), w, element);
            br2[1] = SizeSpec.resolve(element.getStyle().getLengthOr("border-top-right-radius-2", br1[1]), w, element);
            br2[2] = SizeSpec.resolve(element.getStyle().getLengthOr("border-bottom-right-radius-2", br1[2]), w, element);
            br2[3] = SizeSpec.resolve(element.getStyle().getLengthOr("border-bottom-left-radius-2", br1[3]), w, element);
            for (int i = 0; i < 4; i++) {
                if (br1[i] == 0 || br2[i] == 0) {
                    br1[i] = 0;
                    br2[i] = 0;
                }
            }
        }

        // scale down radii whose sum exceeds the box side
        if (br1[0] + br1[1] > w) {
            boolean same = false;
            if (br1[0] == br2[0] && br1[1] == br2[1]) {
                same = true;
            }
            // Example: w 100 with top radii 80 and 40 gives factor 100/120, so 66 and 33 after
            // truncation. Math.max keeps the divisor at least 1.
            float f = (float) w / Math.max(1, br1[0] + br1[1]);
            br1[0] = (int) (br1[0] * f);
            br1[1] = (int) (br1[1] * f);
            if (same) {
                br2[0] = br1[0];
                br2[1] = br1[1];
            }
        }
        if (br1[2] + br1[3] > w) {
            boolean same = false;
            if (br1[2] == br2[2] && br1[3] == br2[3]) {
                same = true;
            }
            float f = (float) w / Math.max(1, br1[2] + br1[3]);
            br1[2] = (int) (br1[2] * f);
            br1[3] = (int) (br1[3] * f);
            if (same) {
                br2[2] = br1[2];
                br2[3] = br1[3];
            }
        }

        // The left edge pairs second-row radii 0 and 3 against the height, so tall corner ellipses
        // shrink here the way wide ones did above.
        if (br2[0] + br2[3] > h) {
            boolean same = false;
            if (br1[0] == br2[0] && br1[3] == br2[3]) {
                same = true;
            }
            float f = (float) h / Math.max(1, br2[0] + br2[3]);
            br2[0] = (int) (br2[0] * f);
            br2[3] = (int) (br2[3] * f);
            if (same) {
                br1[0] = br2[0];
                br1[3] = br2[3];
            }
        }
        if (br2[1] + br2[2] > h) {
            boolean same = false;
            if (br1[1] == br2[1] && br1[2] == br2[2]) {
                same = true;
            }
            float f = (float) h / Math.max(1, br2[1] + br2[2]);
            br2[1] = (int) (br2[1] * f);
            br2[2] = (int) (br2[2] * f);
            if (same) {
                br1[1] = br2[1];
                br1[2] = br2[2];
            }
        }
        return any ? new int[][]{br1, br2} : null;
    }

    /**
     * Paints the background image inside a w by h box at the offset point. It returns early when
     * the image value is NONE, the cache call is forced to stop, or the image has no positive
     * size.
     */
    protected void paintBackgroundImage(LayoutState se, int w, int h) throws IOException {

        AttributeValue bgi = element.getStyle().getCssValue("background-image");
        if (bgi == null || bgi == CssDisplay.NONE) return;
        FloatPoint point = se.newOffsetBox();
        boolean auto = false;
        CachedImage ci;
        try {
            ci = element.getSettings().getImageCache().getImage(bgi.toString());
        } catch (ForcedTerminationException x) {
            return;
        }
        if (ci == null || ci.getHeight() <= 0 || ci.getWidth() <= 0) {
            return;
        }
        // Maps background-repeat to four flags. REPEAT sets none of them, and the later tile loop
        // then draws one image. Any value not listed, null included, repeats both ways and sets
        // auto, which skips the position lookup below.
        AttributeValue avb = element.getStyle().getCssValue("background-repeat");
        int background_width = ci.getWidth();
        int background_height = ci.getHeight();
        // Aspect ratio is width over height of the natural image. Example: 400 by 100 gives 4.
        float asp = (float) background_width / (float) background_height;
        boolean rx = false;
        boolean ry = false;
        boolean nx = false;
        boolean ny = false;
        if (avb == CssDisplay.REPEAT_X) {
            rx = true;
        } else if (avb == CssDisplay.REPEAT_Y) {
            ry = true;
        } else if (avb == CssDisplay.NO_REPEAT_X) {
            nx = true;
        } else if (avb == CssDisplay.NO_REPEAT_Y) {
            ny = true;
        } else if (avb == CssDisplay.NO_REPEAT) {
            nx = true;
            ny = true;
        } else if (avb == CssDisplay.REPEAT) {
            // no changes
        } else {
            rx = true;
            ry = true;
            auto = true;
        }
        Object wo = element.getStyle().resolveValue("background-size-x");
        Object ho = element.getStyle().resolveValue("background-size-y");
        // CONTAIN fits the image inside the box keeping its aspect. Example: box 200 by 100 with
        // aspect 4 gives r1 = 400 > 200, so the image becomes 200 by 50.
        if (wo == CssDisplay.CONTAIN ||
                ho == CssDisplay.CONTAIN) {
            float r1 = h * asp;
            float r2 = w / asp;
            if (r1 <= w) {
                background_width = (int) r1;
                background_height = h;
            } else {
                background_width = w;
                background_height = (int) r2;
            }
        } else if (wo == CssDisplay.COVER ||
                ho == CssDisplay.COVER
                ) {
            float r1 = h * asp;
            float r2 = w / asp;
            if (r1 > w) {
                background_width = (int) r1;
                background_height = h;
            } else {
                background_width = w;
                background_height = (int) r2;
            }
        } else {
            // An explicit width resolves against baseOffset, or containerWidth for markers. With
            // height AUTO, the height follows from the aspect: width 200 at aspect 4 gives 50.
            if (wo != null && wo != CssDisplay.AUTO) {
                SizeSpec sw = getElement().toNumber(wo, element.isPercentWidth());
                if (sw != null) {
                    background_width = SizeSpec.resolve(
                            sw,
                            isMarker() ? containerWidth : baseOffset,
                            element
                    );
                    if (ho == CssDisplay.AUTO) {
                        background_height = (int) (background_width / asp);
                    }
                }
            }
            // An explicit height resolves against rowIndex, or containerWidth for markers. With
            // width AUTO, the width follows from the aspect. An explicit width and height together
            // keep both resolved values.
            if (ho != null && ho != CssDisplay.AUTO) {
                SizeSpec sh = getElement().toNumber(ho, element.isPercentWidth());
                if (sh != null) {
                    background_height = SizeSpec.resolve(
                            sh,
                            isMarker() ? (float) containerWidth : rowIndex,
                            element
                    );
                    if (wo == CssDisplay.AUTO) {
                        background_width = (int) (background_height * asp);
                    }
                }
            }
        }
        // position
        int tx = 0;
        int ty = 0;
        if (!auto) {
            // -32768 is the default passed to getInt, so the code can tell when no plain integer
            // position was stored and the named or length value must be resolved.
            tx = element.getStyle().getInt("background-position-x", -32768);
            ty = element.getStyle().getInt("background-position-y", -32768);
            if (tx == -32768) {
                Object ox = element.getStyle().resolveValue("background-position-x");
                if (ox == null) {
                    tx = 0;
                } else if (ox == CssDisplay.LEFT) {
                    tx = 0;
                } else if (ox == CssDisplay.RIGHT || getElement().isRtl()) {
                    tx = w - background_width;
                } else if (ox == CssDisplay.CENTER) {
                    tx = w / 2 - background_width / 2;
                } else {
                    SizeSpec sx = getElement().toNumber(ox, element.isPercentWidth());
                    if (sx != null) {
                        tx = SizeSpec.resolve(
                                sx,
                                w,
                                element
                        );
                    }
                }
            }
            if (ty == -32768) {
                Object ox = element.getStyle().resolveValue("background-position-y");
                if (ox == null) {
                    ty = 0;
                } else if (ox == CssDisplay.TOP) {
                    ty = 0;
                } else if (ox == CssDisplay.BOTTOM) {
                    // BOTTOM aligns the image's bottom to the box bottom. CENTER and CENTER_Y give
                    // h/2 - height/2. Other values resolve as lengths against h.
                    ty = h - background_height;
                } else if (ox == CssDisplay.CENTER || ox == CssDisplay.CENTER_Y) {
                    ty = h / 2 - background_height / 2;
                } else {
                    SizeSpec sx = getElement().toNumber(ox, element.isPercentWidth());
                    if (sx != null) {
                        ty = SizeSpec.resolve(
                                sx,
                                h,
                                element
                        );
                    }
                }
            }
        }
        // For repeating axes the start is moved back one tile at a time until it is zero or less,
        // so tiles also cover the leading edge. Example: start 75 with tile width 50 becomes 25,
        // then -25.
        while (rx && tx > 0) {
            tx -= background_width;
        }
        while (ry && ty > 0) {
            ty -= background_height;
        }
        // A position that stayed at -32768 because its value did not resolve is reset to the box
        // origin.
        if (tx == -32768) {
            tx = 0;
        }
        if (ty == -32768) {
            ty = 0;
        }
        if (!nx && !ny) {
            // On a PdfRenderer a repeating image is handed over in one drawImage call. The call
            // covers the full box on each repeating axis and passes the tile offsets for the
            // renderer to tile with.
            if (se instanceof PdfRenderer && (rx || ry)) {
                PageRenderer co = (PageRenderer) se;
                co.drawImage(
                        ci,
                        (int) point.getX() - getPaddingLeft(),
                        (int) point.getY() - getPaddingTop(),
                        rx ? w : background_width,
                        ry ? h : background_height, tx, ty, -1
                );
            } else {
                PageRenderer co = (PageRenderer) se;
                // Tiling by hand covers w/tile + 2 tiles on each repeating axis and one otherwise.
                // Example: w 200 with tile width 50 gives 6. More than 10000 tiles in all draws
                // none, while the fillRectD outline is still issued.
                co.onStart();
                co.fillRectD((int) (point.getX() - getPaddingLeft()),
                        (int) (point.getY() - getPaddingTop()),
                        w, h);
                int mx = !rx ? 1 : w / background_width + 2;
                int my = !ry ? 1 : h / background_height + 2;
                if (mx * my > 10000) {
                    mx = my = 0; // too many tiles
                }
                for (int x = 0; x < mx; x++) {
                    for (int y = 0; y < my; y++) {
                        if (ci != null) {
                            co.drawImageLink(
                                    ci,
                                    (int) point.getX() - getPaddingLeft() +
                                            background_width * x +
                                            tx,
                                    (int) point.getY() - getPaddingTop() +
                                            background_height * y +
                                            ty,
                                    background_width, background_height, -1, null,
                                    getTitle(se),
                                    getLang(), null, canShowTitle((LayoutState) co));
                        }
                    }

                }
                co.onEnd();
            }
        } else {
            // For no-repeat, both flags stretch the image to the full box. nx alone takes the box
            // width with height w divided by aspect. ny alone takes the box height with width h
            // times aspect. The image is placed at point plus the position, and padding is not
            // subtracted.
            int bw = w;
            int bh = h;
            if (nx && ny) {
                bw = w;
                bh = h;
            } else if (nx) {
                bw = w;
                bh = (int) (w / asp);
            } else if (ny) {
                bh = h;
                bw = (int) (h * asp);
            }
            PageRenderer co = (PageRenderer) se;
            co.onStart();
            co.fillRectD(
                    (int) (point.getX() - getPaddingLeft()),
                    (int) (point.getY() - getPaddingTop()),
                    w + 1, h + 1);
            if (ci != null) {
                co.drawImageLink(
                        ci,
                        (int) point.getX() + tx,
                        (int) point.getY() + ty,
                        bw,
                        bh, -1, null, getTitle(se), getLang(), null,
                        canShowTitle(se));
            }
            co.onEnd();
        }
    }

    /**
     * Paints the four borders of floated or table-anchored boxes in several possible passes chosen
     * by the renderer's borderWidthFilter. Straight edges go through the drawBorder side helpers,
     * rounded edges through arc and polygon calls, and one uniform outline through a single call.
     */
    protected void paintBorders(PageRenderer co) throws IOException {
        String lfc = null;
        String rtc = null;
        String tpc = null;
        String btc = null;
        // An anchored box is cast to TableCellBox, so isAnchored must only be true on table cells.
        // Self-painted cells also read the row's four border styles, which later decide the outer
        // cell edges.
        if (isAnchored()) {
            TableCellBox tb = (TableCellBox) this;
            if (tb.isSelfPainted()) {
                CssStyle tc = tb.getRow().
                        getElement().getStyle();
                lfc = tc.getStringOr("border-left-style", "none");
                rtc = tc.getStringOr("border-right-style", "none");
                tpc = tc.getStringOr("border-top-style", "none");
                btc = tc.getStringOr("border-bottom-style", "none");
            }
        }
        // Only floated boxes on a running renderer (not LabelRenderer), or anchored boxes, get
        // borders. Markers are skipped while the renderer's inlineFlag is set.
        if ((isFloated() && !co.isStopped() && !(this instanceof LabelRenderer)) || isAnchored()) {
            if (isMarker() && co.inlineFlag) {
                return;
            }
            float wxl = getBorderLeft();
            float wxt = getBorderTop();
            float wxr = getBorderRight();
            float wxb = getBorderBottom();
            String lst = element.getStyle().getStringOr("border-left-style", "none");
            String rst = element.getStyle().getStringOr("border-right-style", "none");
            String tst = element.getStyle().getStringOr("border-top-style", "none");
            String bst = element.getStyle().getStringOr("border-bottom-style", "none");

            // When a side's border is set and its style property resolves to a known name, that
            // side's width becomes 1, replacing the resolved width.
            if (element.getBorder().left.isSet() && element.getStyle().getCssName("border-left-style") != null) {
                wxl = 1;
            }
            if (element.getBorder().top.isSet() &&
                    element.getStyle().getCssName("border-top-style") != null) {
                wxt = 1;
            }
            if (element.getBorder().right.isSet() &&
                    element.getStyle().getCssName("border-right-style") != null) {
                wxr = 1;
            }
            if (element.getBorder().bottom.isSet() &&
                    element.getStyle().getCssName("border-bottom-style") != null) {
                wxb = 1;
            }

            // A "none" style zeroes the side's width. A self-painted cell keeps it only at the
            // matching table edge and only when the row gives that side a style other than none.
            if ("none".equals(lst)) {
                if (lfc == null || !isAnchored() || "none".equals(lfc) || !((TableCellBox) this).isLeftmost()) {
                    wxl = 0;
                }
            }
            if ("none".equals(tst)) {
                if (tpc == null || !isAnchored() || "none".equals(tpc) || !((TableCellBox) this).isFirstInRow()) {
                    wxt = 0;
                }
            }
            if ("none".equals(rst)) {
                if (rtc == null || !isAnchored() || "none".equals(rtc) || !((TableCellBox) this).isRightmost()) {
                    wxr = 0;
                }
            }
            if ("none".equals(bst)) {
                if (btc == null || !isAnchored() || "none".equals(btc) || !((TableCellBox) this).isLastInRow()) {
                    wxb = 0;
                }
            }
            boolean bl = false;
            boolean bt = false;
            boolean br = false;
            boolean bb = false;
            // With filter 0, every side width is recorded in pageBreaks and only width-1 sides are
            // chosen. With -1, every positive side is chosen. Under any filter, a side whose width
            // equals the filter value is also chosen, so repeated passes can draw each width group
            // apart.
            if (co.borderWidthFilter == 0.0f) {
                if (co.pageBreaks == null) {
                    co.pageBreaks = new HashSet<Float>();
                }
                co.pageBreaks.add(wxt);
                co.pageBreaks.add(wxb);
                co.pageBreaks.add(wxl);
                co.pageBreaks.add(wxr);
                bl = wxl == 1;
                bt = wxt == 1;
                br = wxr == 1;
                bb = wxb == 1;
            } else if (co.borderWidthFilter == -1.0f) {
                bl = wxl > 0;
                bt = wxt > 0;
                br = wxr > 0;
                bb = wxb > 0;
            }

            if (co.borderWidthFilter == wxl && wxl > 0) {
                bl = true;
            }
            if (co.borderWidthFilter == wxr && wxr > 0) {
                br = true;
            }
            if (co.borderWidthFilter == wxt && wxt > 0) {
                bt = true;
            }
            if (co.borderWidthFilter == wxb && wxb > 0) {
                bb = true;
            }
            // Nothing is saved or changed before this return, so a box with no chosen side leaves
            // the renderer untouched.
            if (!bl && !br && !bt && !bb) {
                return;
            }

            int fbx[] = new int[4];
            int fby[] = new int[4];
            FloatPoint point = co.newOffsetBox();
            int x = (int) point.getX();
            int y = (int) point.getY();
            // Fixed default colors for the light and dark halves of inset and outset borders. The
            // shade color starts as the dark one.
            Color2 lightColor = new Color2(15526360),
                    darkColor = new Color2(11315353);
            Color2 shadeBorder = darkColor;
            int w = (int) baseOffset;
            int h = getColumnCount();

            if (isAnchored()) {
                if (isSelfPainted()) {
                    TableCellBox tcb = (TableCellBox) this;
                    // A self-painted cell at a table edge takes the row's style for an inset side
                    // unless the row's style there is outset.
                    if (!"outset".equals(lfc) && "inset".equals(lst) && tcb.isLeftmost()) {
                        lst = lfc;
                    }
                    if (!"outset".equals(rtc) && "inset".equals(rst) && tcb.isRightmost()) {
                        rst = rtc;
                    }
                    if (!"outset".equals(tpc) && "inset".equals(tst) && tcb.isFirstInRow()) {
                        tst = tpc;
                    }
                    if (!"outset".equals(btc) && "inset".equals(bst) && tcb.isLastInRow()) {
                        bst = btc;
                    }
                }
                // use table row color
                CssStyle rcs = (((TableCellBox) this).getRow().element).getStyle();
                Color2 lc = rcs.getColor2("border-left-color", darkColor);
                Color2 rc = rcs.getColor2("border-right-color", lightColor);
                Color2 tc = rcs.getColor2("border-top-color", darkColor);
                Color2 bc = rcs.getColor2("border-bottom-color", lightColor);
                int rv = (lc.red + rc.red + tc.red + bc.red) / 4;
                int gv = (lc.green + rc.green + tc.green + bc.green) / 4;
                int bv = (lc.blue + rc.blue + tc.blue + bc.blue) / 4;

                shadeBorder = new Color2(rv, gv, bv);
                if (isSelfPainted() ||
                        lc != darkColor ||
                        tc != darkColor ||
                        rc != lightColor ||
                        bc != lightColor
                        ) {
                    darkColor = lightColor = shadeBorder;
                }
                // For a self-painted cell whose top sits within the top border width of the page
                // origin, the top border is dropped.
                if (y < wxt && isSelfPainted()) {
                    bt = false;
                }
            }
            Color2 saved = co.getColor();

            // Markers get the same height extension as in paintBox, but a continued canvas
            // subtracts getBottomOffset instead of the margins.
            if (isMarker()) {
                h += co.getLineOffset();
                if (co.isContinued()) {
                    h = (int) (co.getLineOffset() +
                            co.getRoundedHeight() - getBottomOffset());
                }
            }
            // The fby entries hold outer top, inner top, inner bottom and outer bottom. Example
            // for a non-block box with zero padding: y 10, top border 2, h 30, bottom border 2
            // gives 8, 10, 40, 42. Block boxes either widen by half of each border width plus one,
            // or move inside the table border spacing.
            if (this instanceof BlockBox) {
                if (isSelfPainted()) {
                    w += (wxl + 1) / 2f + (wxr + 1) / 2f;
                    x += wxl / 2f + getPaddingLeft();
                } else {
                    int sp = ((BlockBox) this).getTable().getBorderSpacingX();
                    h -= wxt + wxb;
                    w -= sp * 2;
                    y += wxt;
                    x += wxl + getPaddingLeft();
                }
                fby[0] = (int) (y - wxt);
                fby[1] = y;
                fby[2] = y + h;
                fby[3] = (int) (y + h + wxb);
            } else {
                fby[0] = (int) (y - getPaddingTop() - wxt);
                fby[1] = y - getPaddingTop();
                fby[2] = y + h + getPaddingBottom();
                fby[3] = (int) (y + h + getPaddingBottom() + wxb);
            }

            // The fbx entries hold outer left, inner left, inner right and outer right. Example: x
            // 5, left border 1, w 100, right border 1, zero padding gives 4, 5, 105, 106.
            fbx[0] = (int) (x - getPaddingLeft() - wxl);
            fbx[1] = x - getPaddingLeft();
            fbx[2] = x + w + getPaddingRight();
            fbx[3] = (int) (x + w + getPaddingRight() + wxr);
            // When the outer right edge passes the renderer's base width by less than 6, both
            // right edges move back by that amount. Example: base 600 and outer right 603 move the
            // right edges back by 3.
            float over = fbx[3] - co.getBaseWidth();
            float sub = 0;
            if (over > 0 && over < 6) {
                sub = over;
            }

            fbx[2] = (int) (fbx[2] - sub);
            fbx[3] = (int) (fbx[3] - sub);

            if (fby[0] < 0) {
                fby[0]++;
                fby[1]++;
            }
            // On an incomplete renderer, a box whose top is at or past the available limit, or
            // whose inner bottom is above zero, is left out of this pass.
            if (!co.isComplete() && fby[0] >= co.getAvailableWidth() - 1) {
                return;
            }
            if (!co.isComplete() && fby[2] < 0) {
                return;
            }

            int[][] radii = getBorderRadii(
                    w + getPaddingLeft() + getPaddingRight(),
                    h + getPaddingTop() + getPaddingBottom());
            // A border running past the available limit is cut. When the inner bottom passes it,
            // both bottom edges go to the limit, the bottom border is dropped and the bottom
            // corners flatten. When only the outer bottom passes, the inner bottom stays one
            // border width above the limit.
            if (!co.isComplete() && !isMarker()) {
                if (co.getAvailableWidth() > 0 &&
                        fby[2] > co.getAvailableWidth()) {
                    fby[3] = (int) co.getAvailableWidth();
                    fby[2] = fby[3];
                    bb = false;
                    if (radii != null) {
                        radii[0][2] = 0;
                        radii[0][3] = 0;
                        if (radii[1] != null) {
                            radii[1][2] = 0;
                            radii[1][3] = 0;
                        }
                    }
                } else if (co.getAvailableWidth() > 0 && fby[3] > co.getAvailableWidth()) {
                    fby[3] = (int) co.getAvailableWidth();
                    fby[2] = fby[3] - (int) wxb;
                    if (radii != null) {
                        radii[0][2] = 0;
                        radii[0][3] = 0;
                        if (radii[1] != null) {
                            radii[1][2] = 0;
                            radii[1][3] = 0;
                        }
                    }
                }
            }

            // pickBorderColor gets dark and light swapped into its light and dark slots. Inset
            // therefore gives dark on left and top and light on right and bottom, and outset the
            // reverse. Each side starts from the previous side's pick, and its own border color
            // property overrides it.
            Color2 bc = pickBorderColor(darkColor, lightColor, shadeBorder, "border-left-style", lst),
            bcl = getLeftColor(bc);
            bc = pickBorderColor(darkColor, lightColor, bc, "border-right-style", rst);
            Color2 bcr = getRightColor(bc);
            bc = pickBorderColor(darkColor, lightColor, bc, "border-top-style", tst);
            Color2 bct = getTopColor(bc);
            Color2 bcb = getBottomColor(pickBorderColor(darkColor, lightColor, bc, "border-bottom-style", bst));
            // The antialias hint and the stroke width are saved here and put back after all sides
            // are drawn.
            Object saved2 = co.getHint(RenderingHints.KEY_ANTIALIASING);
            float ww = co.getSectionWidth();
            boolean titleEnabled = canShowTitle((LayoutState) co);
            if (titleEnabled) {
                co.drawStyledText(
                        getTitle((LayoutState) co),
                        baseOffset,
                        h,
                        getLang(),
                        null
                );
            }

            boolean doBoxPainted = false;
            // List markers and tables draw no outline. One uniform outline is drawn only when all
            // four sides are chosen with equal colors, widths and identical style strings
            // (compared by reference), and when the corners are rounded or the style is not
            // double.
            if (this instanceof ListMarkerBox || this instanceof TableBox) {
                // no border painted
            } else if (bl && bt && br && bb &&
                    bcl.equals(bcr) && bcl.equals(bct) && bcl.equals(bcb) &&
                    lst == rst && lst == tst && lst == bst &&
                    wxl == wxr && wxl == wxt && wxl == wxb &&
                    (radii != null || !"double".equals(lst))) {
                if ("dotted".equals(lst)) {
                    co.setHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                }
                if (bcl != null) {
                    co.renderElement(bcl);
                }
                co.setStroke(new BasicStroke(wxl));
                co.setFlags("dotted".equals(lst), "dashed".equals(lst));
                x = fbx[0];
                y = fby[0];
                // A rounded double border is two one-pixel outlines. The inner one has its radii
                // shrunk by half the border widths, and the outer one has them grown by half the
                // widths plus one.
                if (radii != null) {
                    if (!"double".equals(lst)) {
                        co.drawPolygon(fbx[0], fby[0],
                                fbx[2] - x, fby[2] - y, radii[0], radii[1], false);
                    } else {
                        co.setStroke(new BasicStroke(1.f));
                        int[][] b2 = scaleRadii(radii, -(float) wxl / 2, -(float) wxt / 2, -(float) wxr / 2, -(float) wxb / 2);
                        co.drawPolygon(fbx[1], fby[1],
                                fbx[2] - fbx[1], fby[2] - fby[1], b2[0], b2[1], true);
                        b2 = scaleRadii(radii, (float) (wxl + 1) / 2, (float) (wxt + 1) / 2, (float) (wxr + 1) / 2, (float) (wxb + 1) / 2);
                        co.drawPolygon(fbx[0], fby[0],
                                fbx[3] - fbx[0], fby[3] - fby[0], b2[0], b2[1], true);
                    }
                    doBoxPainted = true;
                } else if (!"dotted".equals(lst) && !"dashed".equals(lst)) {
                    co.drawLine(fbx[0], fby[0],
                            fbx[2] - x, fby[2] - y);
                    doBoxPainted = true;
                }
            }
            if (!doBoxPainted) {
                if (bl) {
                    if (radii == null) {
                        co.setStroke(new BasicStroke(1.f));
                        drawBorderLeft(fbx, fby, co, bcl, lst);
                    } else {
                        if (bcl != null) {
                            co.renderElement(bcl);
                        }
                        // The arc mode starts at 4 and becomes 411 less 1 when the top is zero and
                        // less 10 when the bottom is zero. Example: no top border gives 410, no
                        // bottom gives 401, neither gives 400. Modes 4 and 401 start the arc one
                        // pixel lower.
                        int om = 4;
                        if (wxt == 0 || wxb == 0) {
                            om = 411 - (wxt == 0 ? 1 : 0) - (wxb == 0 ? 10 : 0);
                        }
                        if (!"double".equals(lst)) {
                            if ("dotted".equals(lst)) {
                                co.setHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            co.setStroke(new BasicStroke(wxl));
                            co.setFlags("dotted".equals(lst), "dashed".equals(lst));
                            co.drawArc(fbx[0],
                                    fby[0] + (om == 4 || om == 401 ? 1 : 0),
                                    fbx[3] - fbx[0] - (fbx[1] - fbx[0]) / 2 - (fbx[3] - fbx[2]) / 2,
                                    fby[3] - fby[0] - (fby[1] - fby[0]) / 2 - (fby[3] - fby[2]) / 2,
                                    om, (fbx[1] - fbx[0]) / 2, (fby[1] - fby[0]) / 2, radii[0], radii[1], (int) wxt, (int) wxb, "double".equals(lst));
                        } else {
                            // two arcs
                            co.setStroke(new BasicStroke(1.f));
                            int[][] b2 = scaleRadii(radii, -(float) wxl / 2, -(float) wxt / 2, -(float) wxr / 2, -(float) wxb / 2);
                            co.drawArc(fbx[1], fby[1], fbx[2] - fbx[1], fby[2] - fby[1], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                            b2 = scaleRadii(radii, (float) (wxl + 1) / 2, (float) (wxt + 1) / 2, (float) (wxr + 1) / 2, (float) (wxb + 1) / 2);
                            co.drawArc(fbx[0], fby[0], fbx[3] - fbx[0], fby[3] - fby[0], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                        }
                    }
                }

                if (br) {
                    if (radii == null) {
                        co.setStroke(new BasicStroke(1.f));
                        drawBorderRight(fbx, fby, co, bcr, rst);
                    } else {

                        if (bcr != null) {
                            co.renderElement(bcr);
                        }

                        // The right side uses the same scheme as the left from 211, with the roles
                        // of the top and bottom zero tests swapped: no bottom gives 210, no top
                        // gives 201.
                        int om = 2;
                        if (wxt == 0 || wxb == 0) {
                            om = 211 - (wxb == 0 ? 1 : 0) - (wxt == 0 ? 10 : 0);
                        }
                        if (!"double".equals(rst)) {
                            if ("dotted".equals(rst)) {
                                co.setHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            co.setStroke(new BasicStroke(wxr));
                            co.setFlags("dotted".equals(rst), "dashed".equals(rst));
                            co.drawArc(fbx[0],
                                    fby[0],
                                    fbx[3] - fbx[0] - (fbx[1] - fbx[0]) / 2 - (fbx[3] - fbx[2]) / 2,
                                    fby[3] - fby[0] - (fby[1] - fby[0]) / 2 - (fby[3] - fby[2]) / 2,
                                    om, (fbx[1] - fbx[0]) / 2, (fby[1] - fby[0]) / 2, radii[0], radii[1], (int) wxt, (int) wxb, "double".equals(rst));
                        } else {
                            // two arcs
                            co.setStroke(new BasicStroke(1.f));
                            int[][] b2 = scaleRadii(radii, -(float) wxl / 2, -(float) wxt / 2, -(float) wxr / 2, -(float) wxb / 2);
                            co.drawArc(fbx[1], fby[1], fbx[2] - fbx[1], fby[2] - fby[1], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                            b2 = scaleRadii(radii, (float) (wxl + 1) / 2, (float) (wxt + 1) / 2, (float) (wxr + 1) / 2, (float) (wxb + 1) / 2);
                            co.drawArc(fbx[0], fby[0], fbx[3] - fbx[0], fby[3] - fby[0], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                        }

                    }
                }
                if (bt) {
                    if (radii == null) {
                        co.setStroke(new BasicStroke(1.f));
                        drawBorderTop(fbx, fby, co, bct, tst);
                    } else {
                        if (bct != null) {
                            co.renderElement(bct);
                        }

                        // Top and bottom arcs use fixed modes 1 and 3. The top arc passes true for
                        // its double flag even for single styles.
                        int om = 1;
                        if (!"double".equals(tst)) {
                            if ("dotted".equals(tst)) {
                                co.setHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            co.setStroke(new BasicStroke(wxt));
                            co.setFlags("dotted".equals(tst), "dashed".equals(tst));
                            co.drawArc(fbx[0],
                                    fby[0],
                                    fbx[3] - fbx[0] - (fbx[1] - fbx[0]) / 2 - (fbx[3] - fbx[2]) / 2,
                                    fby[3] - fby[0] - (fby[1] - fby[0]) / 2 - (fby[3] - fby[2]) / 2,
                                    om, (fbx[1] - fbx[0]) / 2, (fby[1] - fby[0]) / 2, radii[0], radii[1], (int) wxt, (int) wxb, true);
                        } else {
                            // two arcs
                            co.setStroke(new BasicStroke(1.f));
                            int[][] b2 = scaleRadii(radii, -(float) wxl / 2, -(float) wxt / 2, -(float) wxr / 2, -(float) wxb / 2);
                            co.drawArc(fbx[1], fby[1], fbx[2] - fbx[1], fby[2] - fby[1], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                            b2 = scaleRadii(radii, (float) (wxl + 1) / 2, (float) (wxt + 1) / 2, (float) (wxr + 1) / 2, (float) (wxb + 1) / 2);
                            co.drawArc(fbx[0], fby[0], fbx[3] - fbx[0], fby[3] - fby[0], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, false);
                        }

                    }
                }
                if (bb) {
                    if (radii == null) {
                        co.setStroke(new BasicStroke(1.f));
                        drawBorderBottom(fbx, fby, co, bcb, bst);
                    } else {
                        if (bcb != null) {
                            co.renderElement(bcb);
                        }

                        int om = 3;
                        if (!"double".equals(bst)) {
                            if ("dotted".equals(bst)) {
                                co.setHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            co.setStroke(new BasicStroke(wxb));
                            co.setFlags("dotted".equals(bst), "dashed".equals(bst));
                            co.drawArc(fbx[0],
                                    fby[0],
                                    fbx[3] - fbx[0] - (fbx[1] - fbx[0]) / 2 - (fbx[3] - fbx[2]) / 2,
                                    fby[3] - fby[0] - (fby[1] - fby[0]) / 2 - (fby[3] - fby[2]) / 2,
                                    om, (fbx[1] - fbx[0]) / 2, (fby[1] - fby[0]) / 2, radii[0], radii[1], (int) wxt, (int) wxb, "double".equals(bst));
                        } else {
                            // two arcs
                            co.setStroke(new BasicStroke(1.f));
                            int[][] b2 = scaleRadii(radii, -(float) wxl / 2, -(float) wxt / 2, -(float) wxr / 2, -(float) wxb / 2);
                            co.drawArc(fbx[1], fby[1], fbx[2] - fbx[1], fby[2] - fby[1], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                            b2 = scaleRadii(radii, (float) (wxl + 1) / 2, (float) (wxt + 1) / 2, (float) (wxr + 1) / 2, (float) (wxb + 1) / 2);
                            co.drawArc(fbx[0], fby[0], fbx[3] - fbx[0], fby[3] - fby[0], om, 0, 0,
                                    b2[0], b2[1], (int) wxt, (int) wxb, true);
                        }

                    }
                }
            }
            // Stroke, dash flags, antialias hint and color are restored after painting, and the
            // title bracket is closed if it was opened.
            co.setStroke(new BasicStroke(ww));
            co.setFlags(false, false);
            co.setHint(RenderingHints.KEY_ANTIALIASING, saved2);
            co.renderElement(saved);
            if (titleEnabled) {
                co.finishInlineBox();
            }
        }
    }


    /**
     * Each side color getter reads that side's border color property and falls back to the color
     * given.
     */
    protected Color2 getBottomColor(Color2 dfl) throws IOException {
        return element.getStyle().getColor2("border-bottom-color", dfl);
    }

    protected Color2 getTopColor(Color2 dfl) throws IOException {
        return element.getStyle().getColor2("border-top-color", dfl);
    }

    protected Color2 getRightColor(Color2 dfl) throws IOException {
        return element.getStyle().getColor2("border-right-color", dfl);
    }

    protected Color2 getLeftColor(Color2 dfl) throws IOException {
        return element.getStyle().getColor2("border-left-color", dfl);
    }

    /**
     * Adjusts every non-zero radius in both rows by the two adjacent side values. A negative l
     * picks the larger of each pair (the smaller shrink), otherwise the smaller. Example: radius
     * 10 with left -3 and top -1 becomes 9. Zero radii stay zero, and only l's sign picks the
     * branch.
     */
    protected int[][] scaleRadii(int[][] br, float l, float t, float r, float b) {
        int br2[][] = new int[2][4];
        if (l < 0) {
            br2[0][0] = br[0][0] > 0 ? // radius
                    br[0][0] + (int) Math.max(l, t) : 0;
            br2[0][1] = br[0][1] > 0 ? // radius
                    br[0][1] + (int) Math.max(t, r) : 0;
            br2[0][2] = br[0][2] > 0 ? // radius
                    br[0][2] + (int) Math.max(r, b) : 0;
            br2[0][3] = br[0][3] > 0 ? // radius
                    br[0][3] + (int) Math.max(b, l) : 0;

            br2[1][0] = br[1][0] > 0 ? // radius
                    br[1][0] + (int) Math.max(l, t) : 0;
            br2[1][1] = br[1][1] > 0 ? // radius
                    br[1][1] + (int) Math.max(t, r) : 0;
            br2[1][2] = br[1][2] > 0 ? // radius
                    br[1][2] + (int) Math.max(r, b) : 0;
            br2[1][3] = br[1][3] > 0 ? // radius
                    br[1][3] + (int) Math.max(b, l) : 0;
        } else {
            br2[0][0] = br[0][0] > 0 ? //radius
                    br[0][0] + (int) Math.min(l, t) : 0;
            br2[0][1] = br[0][1] > 0 ? //radius
                    br[0][1] + (int) Math.min(t, r) : 0;
            br2[0][2] = br[0][2] > 0 ? // radius
                    br[0][2] + (int) Math.min(r, b) : 0;
            br2[0][3] = br[0][3] > 0 ? // radius
                    br[0][3] + (int) Math.min(b, l) : 0;

            br2[1][0] = br[1][0] > 0 ? // radius
                    br[1][0] + (int) Math.min(l, t) : 0;
            br2[1][1] = br[1][1] > 0 ? // radius
                    br[1][1] + (int) Math.min(t, r) : 0;
            br2[1][2] = br[1][2] > 0 ? // radius
                    br[1][2] + (int) Math.min(r, b) : 0;
            br2[1][3] = br[1][3] > 0 ? // radius
                    br[1][3] + (int) Math.min(b, l) : 0;
        }
        return br2;
    }


    /**
     * Self-painted boxes keep the incoming color. Otherwise inset and outset swap between the two
     * given colors depending on the side. prop is compared by reference, which matches because
     * callers pass string literals and Java interns them.
     */
    protected Color2 pickBorderColor(Color2 lightColor, Color2 darkColor, Color2 border_color, String prop, String ss) {
        if (isSelfPainted()) {
            return border_color;
        }
        if (prop != "border-left-style"
                && prop != "border-top-style") {

            if ("inset".equalsIgnoreCase(ss)) {
                border_color = darkColor;
            } else if ("outset".equalsIgnoreCase(ss)) {
                border_color = lightColor;
            }
        } else {
            if ("inset".equalsIgnoreCase(ss)) {
                border_color = lightColor;
            } else if ("outset".equalsIgnoreCase(ss)) {
                border_color = darkColor;
            }
        }
        return border_color;
    }

    /**
     * Draw border-left
     */
    protected void drawBorderLeft(int px[], int py[], PageRenderer co, Color2 borderColor, String bst2) throws IOException {
        int ast = getBorderStyleCode(bst2);
        if (borderColor != null) {
            co.renderElement(borderColor);
        }
        if (ast > 0) {
            // For the left side the dash thickness is the border width and the run length is the
            // outer height. The stroke is set thin while filling and restored from the section
            // width afterwards.
            int ww = px[1] - px[0];
            int hh = py[3] - py[0];
            int dshs[] = computeDashPositions(ast, ww, hh, co);
            int w = ww;
            float ws = co.getSectionWidth();
            co.setStroke(new BasicStroke(0.1f));
            // When a dashed border fits only two dashes, each is two fifths of the run long, at
            // the start and at the end.
            if (dshs.length == 2 && ast == 2) {
                int w2 = w * 2;
                int h2 = 2 * hh / 5;
                for (int i = 0; i < dshs.length; i++) {
                    co.fillRect(px[0], dshs[i] + py[0], w, h2);
                }
                co.setStroke(new BasicStroke(ws));
                return;
            }
            for (int i = 0; i < dshs.length; i++) {
                // Dots are antialiased squares of the border width, scaled by 1.01, and the
                // previous hint is restored after each dot.
                if (ast == 1) {
                    Object o = co.getHint(RenderingHints.KEY_ANTIALIASING);
                    co.setHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    co.fillRectF(px[0], dshs[i] + py[0], 1.01f * w, 1.01f * w);
                    co.setHint(RenderingHints.KEY_ANTIALIASING, o);
                } else {
                    // Each dash reaches to the next dash start less one border width of gap, or
                    // two when the width is 1. The last dash is twice the border width long.
                    int h2 = w * 2;
                    if (i + 1 < dshs.length) {

                        h2 = dshs[i + 1] - dshs[i] - w * (w == 1 ? 2 : 1);
                    }
                    co.fillRect(px[0], dshs[i] + py[0], w, h2);
                }
            }
            co.setStroke(new BasicStroke(ws));
        } else {
            int px2[] = new int[4];
            int py2[] = new int[4];
            px2[0] = px[0];
            px2[1] = px[1];
            px2[2] = px[1];
            px2[3] = px[0];
            py2[0] = py[0];
            py2[1] = py[1];
            py2[2] = py[2];
            py2[3] = py[3];
            // A one-pixel-wide border is a single line; solid draws the four-point trapezoid
            // outline. Double draws the outer and inner edge lines.
            if (px[0] + 1 == px[1]) {
                co.drawRectD(px2[0], py2[0], px2[0], py2[2]);
            } else if (ast == 0) {
                co.drawPolyline(px2, py2, 4);
            } else { // double
                co.drawRectD(px2[0], py2[0], px2[0], py2[3]);
                co.drawRectD(px2[1], py2[1], px2[1], py2[2]);
            }
        }
    }

    /**
     * Mirror of drawBorderLeft: the dash thickness comes from the outer and inner right edges, and
     * the trapezoid runs down the outer edge and back up the inner one.
     */
    protected void drawBorderRight(int px[], int py[], PageRenderer co, Color2 borderColor, String bst2) throws IOException {
        int ast = getBorderStyleCode(bst2);
        if (borderColor != null) {
            co.renderElement(borderColor);
        }
        if (ast > 0) {
            int ww = px[3] - px[2];
            int hh = py[3] - py[0];
            int dshs[] = computeDashPositions(ast, ww, hh, co);
            int w = ww;
            float ws = co.getSectionWidth();
            co.setStroke(new BasicStroke(0.1f));
            if (dshs.length == 2 && ast == 2) {
                int w2 = w * 2;
                int h2 = 2 * hh / 5;
                for (int i = 0; i < dshs.length; i++) {
                    co.fillRect(px[2], dshs[i] + py[0], w, h2);
                }
                co.setStroke(new BasicStroke(ws));
                return;
            }
            for (int i = 0; i < dshs.length; i++) {
                if (ast == 1) {
                    Object o = co.getHint(RenderingHints.KEY_ANTIALIASING);
                    co.setHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    co.fillRectF(px[2], dshs[i] + py[0], 1.01f * w, 1.01f * w);
                    co.setHint(RenderingHints.KEY_ANTIALIASING, o);
                } else {
                    int h2 = w * 2;
                    if (i + 1 < dshs.length) {

                        h2 = dshs[i + 1] - dshs[i] - w * (w == 1 ? 2 : 1);
                    }
                    co.fillRect(px[2], dshs[i] + py[0], w, h2);
                }
            }
            co.setStroke(new BasicStroke(ws));
        } else {
            int px2[] = new int[4];
            int py2[] = new int[4];
            px2[0] = px[3];
            px2[1] = px[3];
            px2[2] = px[2];
            px2[3] = px[2];
            py2[0] = py[0];
            py2[1] = py[3];
            py2[2] = py[2];
            py2[3] = py[1];
            if (px[2] + 1 == px[3]) {
                co.drawRectD(px2[3], py2[0], px2[3], py2[2]);
            } else if (ast == 0) {
                co.drawPolyline(px2, py2, 4);
            } else { // double
                co.drawRectD(px2[0], py2[0], px2[1], py2[1]);
                co.drawRectD(px2[2], py2[2], px2[3], py2[3]);
            }
        }
    }

    /**
     * Horizontal form of the side painters: dashes run along X from the outer left edge with the
     * top border width as thickness, and the last dash is one border width long.
     */
    protected void drawBorderTop(int px[], int py[], PageRenderer co, Color2 borderColor, String bst2) throws IOException {
        int ast = getBorderStyleCode(bst2);
        if (borderColor != null) {
            co.renderElement(borderColor);
        }
        if (ast > 0) {
            int ww = py[1] - py[0];
            int hh = px[3] - px[0];
            int dshs[] = computeDashPositions(ast, ww, hh, co);
            int w = ww;
            float ws = co.getSectionWidth();
            co.setStroke(new BasicStroke(0.1f));
            if (dshs.length == 2 && ast == 2) {
                int w2 = w * 2;
                int h2 = 2 * hh / 5;
                for (int i = 0; i < dshs.length; i++) {
                    co.fillRect(dshs[i] + px[0], py[0], h2, w);
                }
                co.setStroke(new BasicStroke(ws));
                return;
            }
            for (int i = 0; i < dshs.length; i++) {
                if (ast == 1) {
                    Object o = co.getHint(RenderingHints.KEY_ANTIALIASING);
                    co.setHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    co.fillRectF(dshs[i] + px[0], py[0], 1.01f * w, 1.01f * w);
                    co.setHint(RenderingHints.KEY_ANTIALIASING, o);
                } else {
                    int h2 = w;
                    if (i + 1 < dshs.length) {

                        h2 = dshs[i + 1] - dshs[i] - w * (w == 1 ? 2 : 1);
                    }
                    co.fillRect(dshs[i] + px[0], py[0], h2, w);
                }
            }
            co.setStroke(new BasicStroke(ws));
        } else {
            int px2[] = new int[4];
            int py2[] = new int[4];
            px2[0] = px[0];
            px2[1] = px[3];
            px2[2] = px[2];
            px2[3] = px[1];
            py2[0] = py[0];
            py2[1] = py[0];
            py2[2] = py[1];
            py2[3] = py[1];
            if (py[0] + 1 == py[1]) {
                co.drawRectD(px2[0], py2[0], px2[2], py2[0]);
            } else if (ast == 0) {
                co.drawPolyline(px2, py2, 4);
            } else { // double
                co.drawRectD(px2[0], py2[0], px2[1], py2[1]);
                co.drawRectD(px2[2], py2[2], px2[3], py2[3]);
            }
        }

    }

    /**
     * Same as the top painter but at the inner bottom edge, with dashes walked from last to first.
     * List elements paint only every second dash counted from the last.
     */
    protected void drawBorderBottom(int px[], int py[], PageRenderer co, Color2 borderColor, String bst2) throws IOException {
        int ast = getBorderStyleCode(bst2);
        if (borderColor != null) {
            co.renderElement(borderColor);
        }
        if (ast > 0) {
            int ww = py[3] - py[2];
            int hh = px[3] - px[0];
            int dshs[] = computeDashPositions(ast, ww, hh, co);
            int w = ww;
            float ws = co.getSectionWidth();
            co.setStroke(new BasicStroke(0.1f));
            if (dshs.length == 2 && ast == 2) {
                int w2 = w * 2;
                int h2 = 2 * hh / 5;
                for (int i = 0; i < dshs.length; i++) {
                    co.fillRect(dshs[i] + px[0], py[2], h2, w);
                }
                co.setStroke(new BasicStroke(ws));
                return;
            }
            boolean alternate = false;

            if (getElement().getTag() == ElementType.LIST) {
                alternate = true;
            }
            int c = 0;
            for (int i = dshs.length - 1; i >= 0; i--, c++) {
                // a list element paints only every second dash
                if (!alternate || (c % 2 == 0)) {
                    if (ast == 1) {
                        Object o = co.getHint(RenderingHints.KEY_ANTIALIASING);
                        co.setHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                        co.fillRectF(dshs[i] + px[0], py[2], 1.01f * w, 1.01f * w);
                        co.setHint(RenderingHints.KEY_ANTIALIASING, o);
                    } else {
                        int h2 = w * 2;
                        if (i + 1 < dshs.length) {
                            h2 = dshs[i + 1] - dshs[i] - w * (w == 1 ? 2 : 1);
                        }
                        co.fillRect(dshs[i] + px[0], py[2], h2, w);
                    }
                }
            }
            co.setStroke(new BasicStroke(ws));
        } else {
            int px2[] = new int[4];
            int py2[] = new int[4];
            px2[0] = px[1];
            px2[1] = px[2];
            px2[2] = px[3];
            px2[3] = px[0];
            py2[0] = py[2];
            py2[1] = py[2];
            py2[2] = py[3];
            py2[3] = py[3];
            if (py[2] + 1 == py[3]) {
                co.drawRectD(px2[3], py2[0], px2[1], py2[0]);
            } else if (ast == 0) {
                co.drawPolyline(px2, py2, 4);
            } else { // double
                co.drawRectD(px2[0], py2[0], px2[1], py2[1]);
                co.drawRectD(px2[2], py2[2], px2[3], py2[3]);
            }
        }
    }


    /**
     * Get border style for stroke to be painted
     */
    protected int getBorderStyleCode(String bst2) {
        if (bst2 != null) {
            if ("dotted".equalsIgnoreCase(bst2)) {
                return 1;
            }
            else if ("dashed".equalsIgnoreCase(bst2)) {
                return 2;
            }
            else if ("double".equalsIgnoreCase(bst2)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Returns dash start offsets along a run of length hh for thickness w, with the last entry at
     * hh minus the dash size. Zero thickness gives an empty array, so nothing is drawn.
     */
    public static int[] computeDashPositions(int ast,
                                             int w,
                                             int hh,
                                             PageRenderer co) {
        if (w == 0) {
            return new int[0];
        }
        int w2;
        // The step is 2.5 widths for dots and 3 for dashes, doubled for one-pixel dashes. Dash
        // size becomes twice the width.
        if (ast == 1) {
            w2 = (5 * w / 2);// dots
        } else {
            w2 = (3 * w); // dashes
        }
        if (w == 1 && ast == 2) {
            w2 *= 2;
        }
        if (ast == 2) {
            w *= 2;
        }
        int n = (hh - w) / w2;
        // With fewer than two steps, dots fall back to two or three fixed positions. Dashes fall
        // back to two positions, at 0 and at the run less two fifths of it.
        if (n < 2) {
            if (ast == 1) {

                if (hh - w * 2 > 1.85f * w) { // three dots
                    return new int[]{0, (hh - w) / 2, hh - w};
                } else {
                    return new int[]{0, hh - w};
                }
            } else { // two dashes
                return new int[]{0, hh - 2 * hh / 5};
            }
        }
        // remaining space spread between the dashes
        int aa = hh - w2 * n - w;
        int sps[] = new int[n + 1];
        int sp = aa / n;
        int ri = aa % n;
        int rx = (int) ((co.classObject() ? 0.5 : Math.random()) * (n - ri));
        int yf = 0;
        for (int i = 0; i <= n; i++) {
            if (i == n) {
                sps[i] = hh - w;
                break;
            }
            sps[i] = i * w2 + yf;
            if (aa > 0) {
                if (aa < sp) {
                    sp = aa;
                }
                yf += sp;
                aa -= sp;
                if (i > rx && ri > 0) {
                    yf++;
                    ri--;
                }
            }
        }
        return sps;
    }

    /**
     * Returns the element's right-to-left flag, and false without an element.
     */
    public boolean isEmpty() {
        return element != null ? element.isRtl() : false;
    }

    /**
     * Text with right-to-left script runs through BidiText twice, first with false and then with
     * true on that result. Other text is returned unchanged.
     */
    public static String reorderBidi(String s) {
        if (FontCache.isRtlScript(s)) {
            String s2 = new BidiText(s, false).getResult();
            s = new BidiText(s2, true).getResult();
        }
        return s;
    }

    /**
     * Runs right-to-left text through BidiText once with true. Form field values take this path in
     * paintBox.
     */
    protected String reorderRtl(String s) {
        if (FontCache.isRtlScript(s)) {
            s = new BidiText(s, true).getResult();
        }
        return s;
    }

    /**
     * Starts a cursor at level 0 with no page size, AUTO bounds and sequence 0.
     */
    public LayoutState.Placement createCursor(boolean top) throws IOException {
        return createCursorOnPage(top, 0, null, false, false, false, SizeSpec.AUTO, 0);
    }

    public LayoutState.Placement createCursorAt(boolean top, int level) throws IOException {
        return createCursorOnPage(top, level, null, false, false, false, SizeSpec.AUTO, 0);
    }

    /**
     * Builds a layout placement for this box or hands off to the parent. Every returned placement
     * carries the wrapped flag, sequence, page size and bounds given, and forced is set only by
     * fixed bounds.
     */
    public LayoutState.Placement createCursorOnPage(boolean top,
                                                    int level,
                                                    PageSize al,
                                                    boolean wrapped,
                                                    boolean portrait,
                                                    boolean landscape,
                                                    SizeSpec bounds,
                                                    int seq) throws IOException {
        LayoutBox par = getParent();
        // The page size is rotated when only portrait is asked and it is taller than wide, or only
        // landscape is asked and it is wider than tall.
        if (al != null && ((!landscape && portrait && al.height > al.width) || (landscape && !portrait && al.height < al.width))) {
            al = al.rotate();
        }
        boolean forced = bounds != null && bounds.isFixed();
        if (isEmptyElement()) {
            LayoutState.Placement ret = new LayoutState.Placement(this, top, level);
            ret.wrapped = wrapped;
            ret.forced = forced;
            ret.sequence = seq;
            ret.pageSize = al;
            ret.bounds = bounds;
            return ret;
        }
        // A top cursor at or above the left margin, whose parent is a non-marker LayoutBox2 that
        // can follow the row, is passed to the parent. The parent gets level max(0, extra width -
        // 1). Example: extra width 0 gives 0. Otherwise the cursor stays on this box.
        if (top && level <= getMarginLeft() && par != null && form != null && !hasInlineContent() &&
                (par instanceof LayoutBox2)) {
            if (par instanceof LayoutBox2 && !par.isMarker() && ((LayoutBox2) par).canFollow(form)) {
                // go lower level
                return par.createCursorOnPage(true, Math.max(0, par.getExtraWidth() - 1),
                        al, wrapped, portrait, landscape, bounds, seq);
            } else {
                LayoutState.Placement ret = new LayoutState.Placement(this, true, level);
                ret.wrapped = wrapped;
                ret.forced = forced;
                ret.sequence = seq;
                ret.pageSize = al;
                ret.bounds = bounds;
                return ret;
            }
        }
        LayoutState.Placement ret = new LayoutState.Placement(this, top, level);
        ret.wrapped = wrapped;
        ret.forced = forced;
        ret.sequence = seq;
        ret.pageSize = al;
        ret.bounds = bounds;
        return ret;
    }

    /**
     * Alignment here counts only the left border width.
     */
    protected int getAlignOffset() throws IOException {
        return getBorderLeft();
    }

    /**
     * Sum of left and right border widths; setBaseOffset subtracts it and getOuterBaseline adds it
     * back.
     */
    public int getHorizontalOffset() throws IOException {
        return getBorderLeft() + getBorderRight();
    }

    protected int getInnerOffset() throws IOException {
        return getHorizontalOffset();
    }

    /**
     * Defaults here report no extra width, bottom offset, child box, layers, overflow or page
     * break, and createCursorOnPage and paintBorders read some of these values.
     */
    public int getExtraWidth() throws IOException {
        return 0;
    }

    protected int getBottomOffset() throws IOException {
        return 0;
    }

    public Box getChildBox(Box k) throws IOException {
        return null;
    }

    public int getInlineOffset() {
        return 0;
    }

    protected LayoutBox getPreviousLayer() {
        return null;
    }

    protected LayoutBox getNextLayer() {
        return null;
    }

    protected boolean hasOverflow() {
        return false;
    }

    protected boolean isPageBreakAllowed() {
        return false;
    }

    /**
     * Only a LayoutBox2 parent counts as a layer; any other parent gives null.
     */
    public LayoutBox getParentLayer() {
        return parent instanceof LayoutBox2 ? (LayoutBox2) parent : null;
    }


    public CssStyle getStyle() {
        return element.getStyle();
    }

    /**
     * Breaks when the parent is a block, or when the box sits in a flex item and its own display
     * is block.
     */
    public boolean isBlockBreak() throws IOException {
        if (getParent2().isBlock()) {
            return true;
        }
        if (isNestedInContainer() && getStyle().getDisplay().isBlock()) {
            return true;
        }
        return false;
    }

    /**
     * True when either a background color or a background-image value is present.
     */
    public boolean hasBackground() {
        if (element.getStyle().getColor2("background-color", null) == null &&
                element.getStyle().getCssValue("background-image") == null) {
            return false;
        }
        return true;
    }


    /**
     * The element is cast to BlockElement, so other element types raise ClassCastException.
     */
    public boolean isSelectable() {
        return ((BlockElement) element).hasBorder();
    }

    public boolean isFloated() {
        return element.isFloating();
    }

    /**
     * Border widths resolve against containerWidth; top and bottom also return 0 when the element
     * is null.
     */
    protected int getBorderLeft() throws IOException {
        return SizeSpec.resolve(element.getBorder().left, containerWidth, element);
    }

    protected int getBorderRight() throws IOException {
        return SizeSpec.resolve(element.getBorder().right, containerWidth, element);
    }

    protected int getBorderTop() throws IOException {
        if (element == null) return 0;
        return SizeSpec.resolve(element.getBorder().top, containerWidth, element);
    }

    protected int getBorderBottom() throws IOException {
        if (element == null) return 0;
        return SizeSpec.resolve(element.getBorder().bottom, containerWidth, element);
    }

    /**
     * Padding and margins are zero at this level, so paint offsets reduce to the point and borders
     * alone.
     */
    protected int getPaddingLeft() throws IOException {
        return 0;
    }

    protected int getPaddingRight() throws IOException {
        return 0;
    }

    protected int getPaddingTop() throws IOException {
        return 0;
    }

    protected int getPaddingBottom() throws IOException {
        return 0;
    }

    protected int getMarginTop() throws IOException {
        return 0;
    }

    protected int getMarginBottom() throws IOException {
        return 0;
    }

    protected int getMarginLeft() throws IOException {
        return 0;
    }

    protected int getMarginRight() throws IOException {
        return 0;
    }

    /**
     * Returns rowIndex, which paintBox and paintBorders use as the content height.
     */
    public int getColumnCount() throws IOException {
        return rowIndex;
    }

    public void setRowIndex(int i) {
        rowIndex = i;
    }

    public boolean isSelfPainted() {
        return false;
    }

    /**
     * Returns the stored width, which getPreferredWidth and computeWidth truncate to int.
     */
    public float getHeight2() throws IOException {
        return baseOffset;
    }

    public float getBaseOffsetChecked() throws ForcedTerminationException, IOException {
        return baseOffset;
    }


    /**
     * Inverse of setBaseOffset. Example: setBaseOffset(100) with borders 2 and 3 stores 95, and
     * this then returns 100.
     */
    public float getOuterBaseline() throws IOException {
        return baseOffset + getBorderLeft() + getBorderRight(); // without paddings
    }

    public void setBaseOffset(int i) throws IOException {
        baseOffset = i - getHorizontalOffset();
    }

    @Override
    public int getPreferredWidth(float available) throws ForcedTerminationException, IOException {
        return (int) getHeight2();
    }

    @Override
    public int computeWidth(float available) throws ForcedTerminationException, IOException {
        return (int) getHeight2();
    }

    public int getMaxHeight2() throws IOException {
        return getColumnCount();
    }

    /**
     * Returns the largest char value rather than any character of content.
     */
    public char getLastChar() {
        return Character.MAX_VALUE;
    }
}
