/*
 * Base node of the layout tree. It wraps one Element, which may be null for an anonymous box, and
 * links to a LayoutBox parent. It gives default answers that subclasses override: zero widths,
 * false flags, empty hooks, and LineBreakResult.OK from every render step. Style queries read the
 * element's document by CSS property name and normalize the results, for example mapping logical
 * float and clear values to left and right. The canvas and length factory come from the element
 * first and otherwise from the parent chain, so an anonymous box must be attached with setParent
 * before those calls.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.AttributeValue;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.BoxStyle.FloatSide;
import com.melvatro.html.doc.elements.ContentElement;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.LayoutState.Placement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.LengthFactory;
import com.melvatro.html.doc.util.SizeSpec;
import com.melvatro.html.parser.ElementType;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class Box {

    /**
     * Assigned only through setParent. getCanvas, getOuterBox, getLevel and getDepth walk upward
     * through it.
     */
    protected LayoutBox parent;
    /**
     * Null marks an anonymous box. getFloat, getTitle, getHeight3, getClear and getLang check for
     * null, but getMinWidth and similar accessors need a non-null element.
     */
    protected Element element;

    /**
     * Tells render which layout pass is running. FixedWidthBox and ListMarkerBox branch on
     * particular phases.
     */
    public static enum LayoutPhase {

        MinWidth,
        MaxWidth,
        ApplyComputed,
        PreferredWidth,
        Special,
        AlignPercentual,
        Stretch,;
    }

    public Box(Element element) {
        this.element = element;
    }

    @Override
    public String toString() {
        // An anonymous box prints as "[null]".
        return "[" + (element != null ? element.getTag() : null) + "]";
    }

    public Element getElement() {
        return element;
    }

    public LayoutBox getParent() {
        return parent;
    }

    public final void setParent(LayoutBox parent) {
        this.parent = parent;
    }

    public boolean isBlock() {
        return false;
    }

    public Box applyFlag(boolean inTable) {
        return this;
    }

    /**
     * A null spec resolves to 0f whatever the base is. Otherwise the spec resolves against base
     * with the element as context.
     */
    protected float resolveLength(final SizeSpec spec, final float base) throws IOException {
        if (spec == null) {
            return 0f;
        }
        return spec.resolve(base, element);
    }

    public final SizeSpec getWidthSpec() throws IOException {
        return element != null ? element.getWidth() : SizeSpec.AUTO;
    }

    public boolean canShowTitle(com.melvatro.html.doc.render.to.LayoutState output) {
        // Overflow on the output suppresses titles before the element's own style is consulted.
        if (output.hasOverflow() == true) {
            return false;
        }
        return element.getOwnStyle().isTitleVisible();
    }

    public String getTitle(com.melvatro.html.doc.render.to.LayoutState output) {
        if (element == null) {
            return null;
        }
        if (canShowTitle(output) == true) {
            String title = element.getDocument().getStringOr("title", null);
            // With no title value, a TEXT node falls back to its own text; any other tag yields
            // null.
            if (title == null && element.getTag() == ElementType.TEXT) {
                title = element.getText();
            }
            return title;
        } else {
            return null;
        }
    }

    public String getLang() {
        if (element == null) {
            return null;
        }
        String lang = element.getDocument().getOwnStringOr("lang", null);
        // The lang value is kept only when LayoutState.isLanguageWord accepts it. Any other value,
        // and a missing one, gives null.
        if (com.melvatro.html.doc.render.to.LayoutState.isLanguageWord(lang) == true) {
            return lang;
        } else {
            return null;
        }
    }

    public SizeSpec getMinWidth() throws IOException {
        return element.getDocument().getLength("min-width");
    }

    public SizeSpec getMaxWidth() throws IOException {
        return element.getDocument().getLength("max-width");
    }

    public SizeSpec getMinHeight() throws IOException {
        return element.getDocument().getLength("min-height");
    }

    public SizeSpec getMaxHeight() throws IOException {
        return element.getDocument().getLength("max-height");
    }

    public float getWidthValue() throws IOException {
        return element.getWidthValue();
    }

    /**
     * Unlike the min/max getters above, this one returns null for an anonymous box instead of
     * reading a document.
     */
    public SizeSpec getHeight3() throws IOException {
        if (element == null) {
            return null;
        }
        return element.getDocument().getLength("height");
    }

    public boolean isInlineEmpty() {
        return false;
    }

    protected boolean isRenderable() {
        // Returns true only for a non-null element that is not a ContentElement, reports itself
        // invisible, and has a null or auto-like display. Every other case is false.
        if (element != null && !(element instanceof ContentElement) && element.isVisible() == false) {
            final CssDisplay display = element.getCss();
            return isAutoValue(display);
        }
        return false;
    }

    /**
     * A null display counts as auto-like, along with AUTO, INITIAL, INHERIT and NONE_VALUE.
     */
    protected static boolean isAutoValue(CssDisplay css) {
        return css == null
                || css == CssDisplay.AUTO
                || css == CssDisplay.INITIAL
                || css == CssDisplay.INHERIT
                || css == CssDisplay.NONE_VALUE;
    }

    public boolean isFloated() {
        FloatSide side = getFloat();
        // Relies on getFloat's normalization, so logical sides already appear as Left or Right
        // here.
        return side == FloatSide.Left || side == FloatSide.Right;
    }

    public boolean isBorderBox() throws IOException {
        return element.getDocument().getCssName("box-sizing") == CssDisplay.BORDER_BOX;
    }

    public FloatSide getFloat() {
        if (element == null) {
            return FloatSide.None;
        }
        // InlineStart maps to Left and InlineEnd to Right. Any other side becomes None, so callers
        // only ever see Left, Right or None.
        FloatSide side = element.getFloatSide();
        if (side == FloatSide.Left || side == FloatSide.Right) {
            return side;
        } else if (side == FloatSide.InlineStart) {
            return FloatSide.Left;
        } else if (side == FloatSide.InlineEnd) {
            return FloatSide.Right;
        } else {
            return FloatSide.None;
        }
    }

    public CssDisplay getClear() throws IOException {
        if (element == null) {
            return null;
        }
        CssDisplay at = element.getDocument().getCssName("clear");
        // FLOAT_LEFT and FLOAT_RIGHT collapse to LEFT and RIGHT. Any other value, including a
        // missing one, yields null.
        if (at == CssDisplay.LEFT || at == CssDisplay.RIGHT || at == CssDisplay.BOTH) {
            return at;
        } else if (at == CssDisplay.FLOAT_LEFT) {
            return CssDisplay.LEFT;
        } else if (at == CssDisplay.FLOAT_RIGHT) {
            return CssDisplay.RIGHT;
        } else {
            return null;
        }
    }

    public float getExtraSpace() {
        return 0;
    }

    public int getBorderWidth() throws IOException {
        return 0;
    }

    /**
     * getAdjustedWidth calls this and this calls computeWidth, so overriding computeWidth changes
     * all three results.
     */
    public int getPreferredWidth(final float avail) throws IOException {
        return computeWidth(avail);
    }

    public int computeWidth(
            float base) throws ForcedTerminationException, IOException {
        return 0;
    }

    public void layout(float avail) throws ForcedTerminationException, IOException {
    }

    public boolean isBreakAt(int height) throws IOException {
        return false;
    }

    public int getAdjustedWidth(float avail) throws IOException {
        return getPreferredWidth(avail);
    }

    /**
     * The indent is ignored here; only base reaches computeWidth.
     */
    protected int computeWidthWithIndent(int indent, float base) throws IOException {
        return computeWidth(base);
    }

    public com.melvatro.html.doc.render.to.LineBreakResult render(LayoutPhase aPhase) throws IOException {
        return com.melvatro.html.doc.render.to.LineBreakResult.OK;
    }

    public com.melvatro.html.doc.render.to.LineBreakResult renderBlock() throws IOException {
        return com.melvatro.html.doc.render.to.LineBreakResult.OK;
    }

    public com.melvatro.html.doc.render.to.LineBreakResult renderChildren(List<Placement> placements,
            int width, int height) throws IOException {
        return com.melvatro.html.doc.render.to.LineBreakResult.OK;
    }

    public boolean isPositioned() throws IOException {
        return false;
    }

    public boolean isCollapsed() {
        return false;
    }

    protected boolean isAnchored() {
        return false;
    }

    public boolean isMarker() {
        return false;
    }

    public StringBuilder describe(int flags, int level) throws IOException {
        // Copies the indent and appends the tag. At level 2, an anonymous box gives four spaces
        // followed by "<anonymous>" and a newline.
        StringBuilder ret = indent(level);
        ret = new StringBuilder(ret);
        ret.append("<").append(element == null ? "anonymous" : element.getTag()).append(">\n");
        return ret;
    }

    protected StringBuilder indent(int level) {
        StringBuilder sb = new StringBuilder();
        // Each level adds two spaces.
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb;
    }

    public void reset() {
    }

    public int getIntAttr() {
        // Casts to DocElement, so it works only when the element is one. hasContent below has the
        // same requirement.
        return ((DocElement) element).getAttrInt();
    }

    public boolean hasContent() {
        return ((DocElement) element).isKeepTogether();
    }

    public int getLevel() throws IOException {
        // Delegates to the parent until the root, which answers 0. This class adds nothing per
        // level, so any count comes from overrides.
        return getParent() != null
                ? getParent().getLevel()
                : 0;
    }

    public int getDepth() throws IOException {
        return getParent() != null
                ? getParent().getDepth()
                : 0;
    }

    public void collectAnchors(Map<String, Box> map) {
    }

    protected void collectAnchor(Map<String, Box> map, Box box) {
        // The canvas must be a PageRenderer for this cast to succeed.
        PageRenderer renderer = (PageRenderer) getCanvas();
        Element elem = box.getElement();
        if (elem == null) {
            return;
        }
        AttributeValue av = elem.getDocument().getCssValue("melvatro-anchor-name");
        // Each of the three names is registered only if the renderer knows that id. A name that
        // repeats an earlier one replaces that entry with the same box.
        if (av != null && renderer.hasId(av.toString()) == true) {
            map.put(av.toString(), box);
        }
        av = elem.getDocument().getCssValue("id");
        if (av != null && renderer.hasId(av.toString()) == true) {
            map.put(av.toString(), box);
        }
        av = elem.getDocument().getCssValue("melvatro-destination-name");
        if (av != null && renderer.hasId(av.toString()) == true) {
            map.put(av.toString(), box);
        }
    }

    public com.melvatro.css.CssDisplay getDisplay() {
        return element == null ? null : element.getCss();
    }

    public LayoutState getCanvas() {
        // The element's own output wins. Otherwise the parent's canvas is used, and a root without
        // output yields null.
        if (element != null) {
            LayoutState canvas = element.getOutput();
            if (canvas != null) {
                return canvas;
            }
        }
        return getParent() == null
                ? null
                : getParent().getCanvas();
    }

    public LengthFactory getOuterBox() {
        // An anonymous box borrows its parent's factory, so it needs a parent.
        return getElement() == null
                ? getParent().getOuterBox()
                : getElement().getFactory();
    }
}
