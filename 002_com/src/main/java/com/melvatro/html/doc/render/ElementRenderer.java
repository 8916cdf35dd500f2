package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.BoxElement2;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.BaseRenderer2;
import com.melvatro.html.doc.render.to.Pagination;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.ElementKind;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Base class of the renderers that lay out and measure a parsed element.
 */
public abstract class ElementRenderer {

    /**
     * Parsed element this renderer works on; may be null for anonymous boxes, which the null
     * checks below handle.
     */
    protected Element node;

    protected LayoutBox container;

    protected Length style;

    /**
     * Passes used when laying out widths; subclasses use the pass to decide whether a repeated
     * layout can be skipped.
     */
    public enum WidthPass {
        MinWidth, MaxWidth,
        ApplyComputed,
        PreferredWidth,
        Special, AlignPercentual,
        Stretch;
    }

    public ElementRenderer(Element node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "[" + (node != null ? node.getKind() : "null") + "]";
    }

    public Element getNode() {
        return node;
    }

    public LayoutBox getContainer() {
        return container;
    }

    public boolean isAbsolutelyPositioned() {
        return false;
    }


    public void setContainer(LayoutBox container) {
        this.container = container;
    }

    /**
     * The base renderer ignores the flag and returns itself.
     *
     * @param collapsible
     * @return this renderer
     */
    public ElementRenderer setCollapsible(boolean collapsible) {
        return this;
    }

    /**
     * Resolves a length against the given container width.
     *
     * @param length         - the length to resolve
     * @param containerWidth
     * @return the resolved value, or 0 if no length is given
     */
    protected float resolveLength(Length length, float containerWidth) {
        if (length == null) {
            return 0;
        }
        return length.resolve(containerWidth, node);
    }

    public Length getStyle() {
        // Created lazily on first call and cached; a renderer with no node never caches and always
        // gets Length.NONE.
        if (style == null && node != null) {
            style = node.createLength();
        }
        return style == null ? Length.NONE : style;
    }

    /**
     * @param pagination - description of the current render dispatch target
     * @return <i>false</i> if the pagination is disabled, otherwise whether the element's document is paged
     */
    public boolean isVisibleFor(Pagination pagination) {
        // Disabled pagination wins over the document's paged flag. Callers must pass a non-null
        // pagination and the node must be set.
        if (pagination.isDisabled()) {
            return false;
        }
        return node.getDocument().isPaged();
    }


    public String getTitle(Pagination pagination) {
        if (node == null) {
            return null;
        }
        if (isVisibleFor(pagination)) {
            // An explicit title takes priority; plain text nodes fall back to their own text only
            // when no title is given.
            String title = node.getStyle().getResolvedString("title", null);
            if (title == null && node.getKind() == ElementKind.TEXT) {
                title = node.getText();
            }
            return title;
        }
        return null;
    }

    public String getLanguage() {
        if (node == null) {
            return null;
        }
        String lang = node.getStyle().getDeclaredString("lang", null);
        // Only a lang value accepted by Pagination is passed on; anything else, including an
        // absent value, yields null.
        if (Pagination.isValidLanguage(lang)) {
            return lang;
        }
        return null;
    }

    /**
     * Returns the <i>min-width</i> of the element. The value is only resolved, the limit is not applied in this
     * passive method.
     *
     * @return The length descriptor
     */
    public Length getMinWidth() {
        return node.getStyle().getLength("min-width");
    }

    /**
     * Returns the <i>max-width</i> of the element. The value is only resolved, the limit is not applied in this
     * passive method.
     *
     * @return The length descriptor
     */
    public Length getMaxWidth() {
        return node.getStyle().getLength("max-width");
    }

    /**
     * Returns the <i>min-height</i> of the element. The value is only resolved, the limit is not applied in this
     * passive method.
     *
     * @return The length descriptor
     */
    public Length getMinHeight() {
        return node.getStyle().getLength("min-height");
    }

    /**
     * Returns the <i>max-height</i> of the element. The value is only resolved, the limit is not applied in this
     * passive method.
     *
     * @return The length descriptor
     */
    public Length getMaxHeight() {
        return node.getStyle().getLength("max-height");
    }

    /**
     * Returns the width measured on the element.
     */
    public float getMeasuredSize() {
        return node.getWidth();
    }

    public Length getHeight() {
        if (node == null) {
            return null;
        }
        return node.getStyle().getLength("height");
    }

    public boolean isEmptyContent() {
        return false;
    }

    protected boolean isSkippedNode() {
        // Text elements and hidden nodes are never skipped; a null display counts as skipped, as
        // isSkippedDisplay shows.
        return node != null && !(node instanceof TextElement) && !node.isHidden() && isSkippedDisplay(node.getDisplay());
    }

    protected static boolean isSkippedDisplay(CssKeyword display) {
        return display == null || display == CssKeyword.inlineBlock || display == CssKeyword.inlineTable || display == CssKeyword.inlineFlex || display == CssKeyword.inline;
    }

    /**
     * @return <i>true</i>, if the resolved float side is <i>left</i> or <i>right</i>.
     */
    public boolean isFloating() {
        // Logical sides are already mapped to left or right by resolveFloat, so only the two
        // physical sides need checking.
        CssStyle.FloatSide cssname = resolveFloat();
        return cssname == CssStyle.FloatSide.Left || cssname == CssStyle.FloatSide.Right;
    }

    /**
     * @return <i>true</i>, if the <em>border-box</em> value is set for <em>box-sizing</em>.
     */
    public boolean isBorderBox() {
        if (node.getStyle().getCssName("box-sizing") == CssKeyword.borderBox) {
            return true;
        }
        return false;
    }

    public CssStyle.FloatSide resolveFloat() {
        if (node == null) {
            return CssStyle.FloatSide.None;
        }
        // Maps inline-start to left and inline-end to right, a left-to-right assumption; any other
        // value, including none, becomes None.
        CssStyle.FloatSide cssname = node.getFloatSide();
        if (cssname == CssStyle.FloatSide.Left || cssname == CssStyle.FloatSide.Right) {
            return cssname;
        }
        if (cssname == CssStyle.FloatSide.InlineStart) {
            return CssStyle.FloatSide.Left;
        }
        if (cssname == CssStyle.FloatSide.InlineEnd) {
            return CssStyle.FloatSide.Right;
        }
        return CssStyle.FloatSide.None;
    }

    public CssKeyword resolveClear() {
        if (node == null) {
            return null;

        }
        // Same logical-to-physical mapping as resolveFloat; a missing or unrecognised clear value
        // returns null rather than a keyword.
        CssKeyword cssname = node.getStyle().getCssName("clear");
        if (cssname == CssKeyword.left || cssname == CssKeyword.right || cssname == CssKeyword.both) {
            return cssname;
        }
        if (cssname == CssKeyword.inlineStart) {
            return CssKeyword.left;
        }
        if (cssname == CssKeyword.inlineEnd) {
            return CssKeyword.right;
        }
        return null;
    }

    public float getAdditionalWidth() {
        return 0;
    }

    public int getLineCount() {
        return 0;
    }

    public int getPreferredHeight(float contextWidth) throws ForcedTerminationException {
        return computeHeight(contextWidth);
    }

    /**
     * Computes the height for the given width; the base renderer has none.
     *
     * @param contextWidth - the available width
     * @return - the computed height
     */
    public int computeHeight(float contextWidth) throws ForcedTerminationException {
        return 0;
    }

    public abstract RenderResult layout(WidthPass widthPass) throws IOException;

    public RenderResult getEmptyResult() throws IOException {
        return RenderResult.EMPTY;
    }

    public RenderResult layoutPaged(List<Pagination.PageBreak> pageBreaks, int pageHeight, int minVisual) throws IOException {
        return RenderResult.EMPTY;
    }

    public boolean canBreakInside() throws IOException {
        return false;
    }

    public boolean isTransparent() {
        return false;
    }

    protected boolean isReplacedElement() {
        return false;
    }

    public boolean isInlineBlock() {
        return false;
    }

    public StringBuilder toTreeString(int level, int indent) {
        StringBuilder topPadding = createIndent(indent);
        StringBuilder treeBuffer = new StringBuilder(topPadding);
        treeBuffer.append("<").append(node == null ? "anonymous" : node.getKind()).append(">\n");
        return treeBuffer;
    }

    protected StringBuilder createIndent(int indent) {
        StringBuilder topPadding = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            topPadding.append("  ");
        }
        return topPadding;
    }

    public void reset() {

    }

    /**
     * @return - the count of the direct children to this element.
     */
    public int getChildCount() {
        // Assumes the node is a BoxElement2; any other element type or a null node fails with an
        // exception here.
        return ((BoxElement2) node).countChildren();
    }

    /**
     * @return - <em>true</em> if the Element is not empty
     */
    public boolean hasContent() {
        return ((BoxElement2) node).hasContent();
    }

    public int getDepth() {
        // With no container the renderer counts as top level, depth 0 and page 0.
        return getContainer() == null ? 0 : getContainer().getDepth();
    }

    public int getPageIndex() {
        return getContainer() == null ? 0 : getContainer().getPageIndex();
    }

    public void setLayoutWidth(float width) throws ForcedTerminationException {
        //NOOP
    }

    public boolean isBreakAt(int position) {
        return false;
    }

    /**
     * Returns the height for the given layout width; by default the preferred height.
     *
     * @param layoutWidth - the width decision is already fixed
     * @return - the actual space alocated by the content
     */
    public int getActualHeight(float layoutWidth) throws ForcedTerminationException {
        return getPreferredHeight(layoutWidth);
    }

    protected int computeHeightAt(int layoutHeight, float layoutWidth) throws ForcedTerminationException {
        return computeHeight(layoutWidth);
    }

    public void collectAnchors(Map<String, ElementRenderer> anchors) {
        //NOP
    }

    protected void registerAnchors(Map<String, ElementRenderer> anchors, ElementRenderer renderer) {
        // The render context is cast to BaseRenderer2 and dereferenced, so it must exist whenever
        // anchors are registered.
        BaseRenderer2 baseRenderer = (BaseRenderer2) getRenderContext();
        Element node = renderer.getNode();
        if (node == null) {
            return;
        }
        // Three names are registered in this order under the same renderer; if two carry the same
        // string, the later put replaces nothing new but overwrites any earlier renderer with that
        // key.
        CssValue cssName = node.getStyle().getCssValue("melvatro-anchor-name");
        if (cssName != null && baseRenderer.acceptsAnchor(cssName.toString())) {
            anchors.put(cssName.toString(), renderer);
        }
        cssName = node.getStyle().getCssValue("id");
        if (cssName != null && baseRenderer.acceptsAnchor(cssName.toString())) {
            anchors.put(cssName.toString(), renderer);
        }
        cssName = node.getStyle().getCssValue("melvatro-destination-name");
        if (cssName != null && baseRenderer.acceptsAnchor(cssName.toString())) {
            anchors.put(cssName.toString(), renderer);
        }
    }

    public CssKeyword getDisplay() {
        return node == null ? null : node.getDisplay();
    }

    public Pagination getRenderContext() {
        // The node's own page has priority; otherwise the lookup walks up through the containers,
        // returning null at the top without one.
        if (node != null) {
            Pagination page = node.getPage();
            if (page != null) {
                return page;
            }
        }
        return getContainer() == null ? null : getContainer().getRenderContext();
    }
}
