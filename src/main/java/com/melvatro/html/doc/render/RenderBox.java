package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.CssStyle.FloatSide;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LineBreakResult;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The {@code RenderBox} layout nodes wrap a document element and link it to its place
 * in the render tree, keeping the connection between the document model and its rendering.
 */
public abstract
class RenderBox {


    /**
     * Set through setParent; stays null for a root box, and getAbsoluteY, getAbsoluteX and
     * getOutput then stop climbing there.
     */
    protected RenderBox2 parent;
    /**
     * May be null for an anonymous box; most accessors here check for that, but the min/max size
     * getters, getFontSize, isBorderBox and the span methods do not.
     */
    protected DocElement element;
    /**
     * Cache for getContainerWidth; null means not yet looked up, or that the element returned
     * none, in which case the lookup repeats on the next call.
     */
    protected Length containerWidth;


    /**
     * Layout phases passed to {@link #layout(LayoutPhase)}.
     */
    public
    enum LayoutPhase {
        MinWidth,
        MaxWidth,
        ApplyComputed,
        PreferredWidth,
        Special,
        AlignPercentual,
        Stretch
    };



    /**
     * Constructs a {@code RenderBox} instance wrapping the given element.
     *
     * @param element the element to be encapsulated within this {@code RenderBox} instance
     */
    public
    RenderBox(DocElement element) {
        this.element = element;
    }



    @Override
    public
    String toString() {
        return "[" + (element != null ? element.getTag() : "null") + "]";
    }



    public
    DocElement getElement() {
        return element;
    }



    public
    RenderBox2 getParent() {
        return parent;
    }



    public
    void setParent(RenderBox2 parent) {
        this.parent = parent;
    }



    public
    boolean isReplaced() {
        return false;
    }



    public
    RenderBox withLayoutFlag(boolean layoutFlag) {
        return this;
    }



    protected
    float resolveLength(Length len, float limit) {
        // A null length counts as 0 instead of being resolved against the element.
        return len == null ? 0 : len.resolveFloat(limit, element);
    }



    /**
     * Returns the container width of the element, looked up once and then cached.
     * Refer to {@link DocElement#getContainerWidth()}.
     *
     * @return the width of the container in {@link Length} units, or {@link Length#ZERO} if there is none
     */
    public
    Length getContainerWidth() {
        // Looked up only while the cache is null, so a width the element supplies later is picked
        // up, but a non-null one is never refreshed.
        if (containerWidth == null) {
            containerWidth = element == null ? null : element.getWidth();
        }
        // Callers never see null; a missing width comes back as Length.ZERO.
        return containerWidth == null ? Length.ZERO : containerWidth;
    }



    /**
     * Determines whether the title of the current {@code RenderBox} is visible on the specified {@link LayoutState}.
     *
     * <p>The title is not visible if the layout is suppressed; otherwise the element's
     * title flag decides.</p>
     *
     * @param pageLayout the {@link LayoutState} that defines the layout's suppression settings.
     * @return {@code true} if the title is visible; {@code false} otherwise.
     */
    public
    boolean isTitleVisible(LayoutState pageLayout) {

        // A suppressed layout hides every title, whatever the element's own flag says.
        if (pageLayout.suppressed) {
            return false;
        }

        return element.getContext().isTagged();
    }



    /**
     * Retrieves the title of the current {@code RenderBox} associated with the specified {@link LayoutState},
     * considering whether the title is set to be visible.
     *
     * <p>The method performs the following steps:</p>
     * <ol>
     *   <li>Checks if the title is marked as visible using the {@code isTitleVisible(...)} method.</li>
     *   <li>If visible, attempts to retrieve the title from the element's style using the {@code title} attribute.</li>
     *   <li>If the title is not explicitly defined, falls back to the element's text for a specific tag.</li>
     * </ol>
     *
     * <p>The method may return {@code null} if the title is neither explicitly declared nor applicable.</p>
     *
     * @param pageLayout the {@link LayoutState} that determines visibility settings.
     * @return the title as a {@code String}, or {@code null} if the title is not visible or available.
     */
    public
    String getTitle(LayoutState pageLayout) {

        if (element == null) {
            return null;
        }

        if (isTitleVisible(pageLayout)) {

            String title = element.getStyle().getStringOr("title", null);

            // The tag is compared by reference, so this fallback only applies when the tag is that
            // exact ElementKind constant.
            if (title == null && element.getTag() == ElementKind.TITLE) {
                title = element.getText();
            }

            return title;
        }

        return null;
    }



    /**
     * Retrieves the language declaration from the CSS style if available and valid.
     *
     * <p>This method accesses the {@code lang} property from the element's style.
     * If the value is accepted by {@link LayoutState#isLanguageWord(String)}, it is returned.
     * Otherwise, {@code null} is returned.</p>
     *
     * <p>The method returns {@code null} when the element is {@code null}.</p>
     *
     * @return the language as a {@code String}, or {@code null} if not available or not valid.
     */
    public
    String getLanguage() {

        if (element == null) {
            return null;
        }

        // Only a declared lang is read here, and the value is returned only if
        // LayoutState.isLanguageWord accepts it; anything else yields null.
        String lang = element.getStyle().getOwnStringOr("lang", null);

        if (LayoutState.isLanguageWord(lang)) {
            return lang;
        }

        return null;
    }



    public
    Length getMinWidth() {
        return element.getStyle().getLength("min-width");
    }



    public
    Length getMaxWidth() {
        return element.getStyle().getLength("max-width");
    }



    public
    Length getMinHeight() {
        return element.getStyle().getLength("min-height");
    }



    public
    Length getMaxHeight() {
        return element.getStyle().getLength("max-height");
    }



    public
    float getFontSize() {
        return element.getFontSizeValue();
    }



    public
    Length getHeight() {
        return element == null ? null : element.getStyle().getLength("height");
    }



    public
    boolean isCollapsible() {
        return false;
    }



    protected
    boolean hasInlineDisplay() {

        // The body element, an empty element and a missing element never count as inline display,
        // even though a null display value alone would.
        if (element == null || element instanceof ContentElement || element.isRelativelyPositioned()) {
            return false;
        }

        return isInlineDisplay(element.getDisplay());
    }



    protected static
    boolean isInlineDisplay(CssKeyword d) {

        // Returns true for a null display and for the inline-level values inline, inline-block,
        // inline-table and inline-flex; any other display gives false.
        return
          d == null || d == CssKeyword.inlineBlock || d == CssKeyword.inlineTable || d == CssKeyword.inlineFlex || d == CssKeyword.inline;
    }



    public
    boolean isFloated() {

        FloatSide f = getFloatSide();

        return f == FloatSide.Left || f == FloatSide.Right;
    }



    public
    boolean isBorderBox() {

        return element.getStyle().getCssName("box-sizing") == CssKeyword.borderBox;
    }



    /**
     * If the box floats left or right, returns the matching {@link FloatSide};
     * {@code inline-start} maps to left and {@code inline-end} to right.
     * Otherwise returns None.
     *
     * @return {@link FloatSide}
     */
    public
    FloatSide getFloatSide() {

        if (element == null) {
            return FloatSide.None;
        }

        else {

            // Logical float sides are mapped to physical ones, so InlineStart acts as Left and
            // InlineEnd as Right, with no regard to text direction.
            FloatSide f = element.getFloatSide();

            if (f == FloatSide.Left || f == FloatSide.Right) {
                return f;
            }

            if (f == FloatSide.InlineStart) {
                return FloatSide.Left;
            }

            if (f == FloatSide.InlineEnd) {
                return FloatSide.Right;
            }

            return FloatSide.None;
        }
    }



    public
    CssKeyword getClear() {

        if (element == null) {
            return null;
        }

        CssKeyword clear = element.getStyle().getCssName("clear");

        // Only left, right and both pass through unchanged; inline-start and inline-end are mapped
        // to left and right, and any other value, including none, gives null.
        if (clear == CssKeyword.left || clear == CssKeyword.right || clear == CssKeyword.both) {
          return clear;
        }

        if (clear == CssKeyword.inlineStart) {
            return CssKeyword.left;
        }

        if (clear == CssKeyword.inlineEnd) {
            return CssKeyword.right;
        }

        return null;
    }



    /**
     * Returns the layout offset of this box; 0 by default.
     *
     * @return the computed offset
     */
    public
    float getOffset() {
        return 0;
    }



    /**
     * Returns the order of this box; 0 by default.
     *
     * @return the order value.
     */
    public
    int getOrder() {
        return 0;
    }



    /**
     * Calculates the preferred width for this RenderBox; by default the result of {@link #calculateWidth(float)}.
     *
     * @param chosenWidth the width currently chosen for this node.
     * @return the calculated preferred width.
     */
    public
    int getPreferredWidth(float chosenWidth) throws ForcedTerminationException {

        return calculateWidth(chosenWidth);
    }



    /**
     * Calculates the width of this {@code RenderBox} for the chosen width; 0 by default.
     *
     * @param chosenWidth The currently <em>chosen</em> {@code width} for the {@code RenderBox} instance.
     * @return The calculated width for the {@code RenderBox} element.
     * @throws ForcedTerminationException If termination is forced during the width calculation process.
     */
    public
    int calculateWidth(float chosenWidth) throws ForcedTerminationException {

        return 0;
    }



    /**
     * Notifies the box of the width chosen for it; does nothing by default.
     *
     * @param chosenWidth the chosen width
     */
    public
    void applyWidth(float chosenWidth) throws ForcedTerminationException, IOException {
    }



    public
    boolean canBreakAt(int width) {
        return false;
    }



    protected
    int calculateWidthAt(int leftOccupied, float chosenWidth) throws ForcedTerminationException {

        // By default the space already taken on the left is ignored and the plain width
        // calculation is used.
        return calculateWidth(chosenWidth);
    }



    /**
     * Returns the minimal width of this {@code RenderBox}; by default the result of {@link #getPreferredWidth}.
     *
     * @param chosenWidth The <em>chosen</em> width for the {@code RenderBox} element.
     * @return The minimal width of the {@code RenderBox} element.
     * @throws ForcedTerminationException If the termination is forced during the width calculation.
     */
    public
    int getMinimumWidth(float chosenWidth) throws ForcedTerminationException {

        // The minimum width equals the preferred width unless a subclass narrows it.
        return getPreferredWidth(chosenWidth);
    }



    public abstract
    LineBreakResult layout(LayoutPhase phase) throws IOException;



    public
    LineBreakResult paint() throws IOException {
        return LineBreakResult.OK;
    }



    /**
     * Checks this box against the vertical range that starts at rangeStart and spans
     * rangeLength, adding the page breaks it needs to items; does nothing by default.
     *
     * @param items The list that collects the page breaks.
     * @param rangeStart The top of the range.
     * @param rangeLength The height of the range.
     * @return The result of the layout operation.
     * @throws IOException If an I/O error occurs.
     */
    public
    LineBreakResult renderRange(List<Placement> items, int rangeStart, int rangeLength) throws IOException {
        return LineBreakResult.OK;
    }



    /**
     * Checks if a page break is necessary; false by default.
     *
     * @return true signals to the client to break the page.
     */
    public
    boolean needsPageBreak() throws IOException {
        return false;
    }



    public
    boolean isTransparent() {
        return false;
    }



    protected
    boolean allowsSplit() {
        return false;
    }



    public
    boolean isImageLike() {
        return false;
    }



    /** A list container: OL, UL, DL or MENU (the tags the RTF block boxes count as lists). */
    boolean isList() {
        return element != null && (element.getTag() == ElementKind.OL || element.getTag() == ElementKind.UL
                || element.getTag() == ElementKind.DL || element.getTag() == ElementKind.MENU);
    }



    /**
     * The first argument is not used; the output is one line holding the tag, or "anonymous",
     * indented two spaces per level.
     */
    public
    StringBuilder toTreeString(int detail, int indent) {

        StringBuilder tree = indent(indent);

        StringBuilder output = new StringBuilder(tree);

        output.append("<").append(element == null ? "anonymous" : element.getTag()).append(">\n");

        return output;
    }



    protected
    StringBuilder indent(int level) {

        StringBuilder indentation = new StringBuilder();

        for (int i = 0; i < level; i++) {
            indentation.append("  ");
        }

        return indentation;
    }



    public
    void onLayoutEnd() {
    }



    public
    int getSpan() {
        // A box without an element fails here with a NullPointerException.
        return element.getDecorationFlags();
    }



    public
    boolean hasSpan() {
        return element.isVerticalWritingMode();
    }



    public
    int getAbsoluteY() {
        // With no parent the page number is 0; otherwise it is inherited from the nearest
        // ancestor.
        return getParent() == null ? 0 : getParent().getAbsoluteY();
    }



    public
    int getAbsoluteX() {
        return getParent() == null ? 0 : getParent().getAbsoluteX();
    }



    public
    void collectAnchors(Map<String, RenderBox> anchors) {
    }



    protected
    void registerAnchor(Map<String, RenderBox> anchors, RenderBox node) {

        // Assumes the output found by getOutput is a PageRenderer; any other LayoutState makes
        // this cast fail.
        PageRenderer renderer = (PageRenderer)getOutput();

        DocElement nodeElement = node.getElement();

        if (nodeElement == null) {
            return;
        }

        // The same node may be registered under up to three names. An entry that already exists
        // under the same name is replaced, so the last registration wins.
        CssValue cssName = nodeElement.getStyle().getCssName("melvatro-anchor-name");

        if (cssName != null && renderer.acceptsId(cssName.toString())) {
            anchors.put(cssName.toString(), node);
        }

        cssName = nodeElement.getStyle().getCssName("id");

        if (cssName != null && renderer.acceptsId(cssName.toString())) {
            anchors.put(cssName.toString(), node);
        }

        cssName = nodeElement.getStyle().getCssName("melvatro-destination-name");

        if (cssName != null && renderer.acceptsId(cssName.toString())) {
            anchors.put(cssName.toString(), node);
        }
    }



    /**
     * Returns the display value of the element, or {@code null} without an element.
     *
     * @return {@link CssKeyword}
     */
    public
    CssKeyword getDisplay() {
        return element == null ? null : element.getDisplay();
    }



    /**
     * Adaptively retrieves the associated output of this instance.
     * If the element has an output, it is returned directly; otherwise,
     * the method traverses the tree upwards through parent boxes until an output is located.
     *
     * @return The resolved {@link LayoutState} for this instance.
     */
    public
    LayoutState getOutput() {

        if (element != null) {

            LayoutState output = element.getLayoutState();

            if (output != null) {
                return output;
            }
        }

        // Without an output of its own, the box climbs through its ancestors and returns null only
        // if none of them has one.
        return getParent() == null ? null : getParent().getOutput();
    }



}
