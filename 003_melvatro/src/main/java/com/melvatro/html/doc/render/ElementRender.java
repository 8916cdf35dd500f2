/*
 * Base renderer for one element: it holds the element, its parent renderer and a lazily cached
 * default width, and reads style values such as size limits, float, clear, box-sizing, title,
 * lang, text decoration and anchor names. Layout and painting hooks return neutral defaults (zero
 * sizes, false flags, RenderResult.OK), so subclasses override only what they use, and renderTo is
 * the one abstract step. Both measure and measureRange route to measureContent. Several getters
 * guard against a null element, but the size-limit, font-size, box-sizing and text-decoration
 * readers expect one to be present.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.TextElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.CssLength;
import com.melvatro.html.parser.ParserHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class ElementRender {
    protected Element element;
    protected BaseRenderer parent;
    /**
     * Filled by getSizeCache from the element's default width on first use.
     */
    protected CssLength sizeCache;

    public ElementRender(Element element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return "[" + (element != null ? element.getType() : "null") + "]";
    }

    public Element getElement() {
        return this.element;
    }

    public BaseRenderer getParent() {
        return this.parent;
    }

    public void setParent(BaseRenderer parent) {
        this.parent = parent;
    }

    public boolean isReplaced() {
        return false;
    }

    /**
     * Ignores the flag and returns this so calls can be chained.
     */
    public ElementRender setSplittable(boolean splittable) {
        return this;
    }

    protected float resolveLength(CssLength length, float base) {
        // A missing length counts as 0; otherwise it resolves against base, with the element's
        // font size passed for both font-size arguments.
        if (length == null) {
            return 0.0F;
        }
        return length.resolve(base, getBaseFontSize(), getBaseFontSize());
    }

    public CssLength getSizeCache() {
        // Only the first call reads the element; later calls return the stored value.
        if (this.sizeCache == null) {
            this.sizeCache = this.element.getDefaultWidth();
        }
        return this.sizeCache;
    }

    public boolean canEmitTitle(RenderCanvas renderCanvas) {
        // A suppressed canvas gets no title whatever the element's context allows.
        if (renderCanvas.isSuppressed()) {
            return false;
        }
        return this.element.getContext().isTitleAllowed();
    }

    public String getTitle(RenderCanvas renderCanvas) {
        if (this.element == null) {
            return null;
        }
        if (canEmitTitle(renderCanvas)) {
            String title = this.element.getStyle().getString("title", null);
            // An explicit title style wins; only a TITLE-type element without one falls back to
            // its own text.
            if (title == null && this.element.getType() == ParserHandler.TITLE) {
                title = this.element.getText();
            }
            return title;
        }
        return null;
    }

    public String getLang() {
        if (this.element == null) {
            return null;
        }
        String lang = this.element.getStyle().getStringValue("lang", null);
        // Any value that isValidLanguage rejects is reported as null.
        return RenderCanvas.isValidLanguage(lang) ? lang : null;
    }

    public CssLength getMinWidth() {
        return this.element.getStyle().getLength("min-width");
    }

    public CssLength getMaxWidth() {
        return this.element.getStyle().getLength("max-width");
    }

    public CssLength getMinHeight() {
        return this.element.getStyle().getLength("min-height");
    }

    public CssLength getMaxHeight() {
        return this.element.getStyle().getLength("max-height");
    }

    public float getBaseFontSize() {
        return this.element.getFontSize();
    }

    public CssLength getHeight() {
        if (this.element == null) {
            return null;
        }
        return this.element.getStyle().getLength("height");
    }

    public boolean hasContent() {
        return false;
    }

    protected boolean isInlineLevel() {
        // Text elements are never inline-level here, and a missing display counts as inline, the
        // same rule isInlineDisplay applies to a bare value.
        if (this.element == null || (this.element instanceof TextElement)) {
            return false;
        }
        CssKeyword display = this.element.getDisplay();
        return display == null || display == CssKeyword.INLINE_BLOCK || display == CssKeyword.INLINE_TABLE || display == CssKeyword.RUN_IN || display == CssKeyword.INLINE;
    }

    protected static boolean isInlineDisplay(CssKeyword display) {
        return display == null || display == CssKeyword.INLINE_BLOCK || display == CssKeyword.INLINE_TABLE || display == CssKeyword.RUN_IN || display == CssKeyword.INLINE;
    }

    public boolean isFloating() {
        // True only for the physical sides; getFloat has already mapped inline-start and
        // inline-end onto them.
        CssKeyword cssFloat = getFloat();
        return cssFloat == CssKeyword.LEFT || cssFloat == CssKeyword.RIGHT;
    }

    public boolean isBorderBox() {
        CssKeyword boxSizing = this.element.getStyle().getKeyword("box-sizing");
        return boxSizing == CssKeyword.BORDER_BOX;
    }

    public CssKeyword getFloat() {
        if (this.element == null) {
            return null;
        }
        CssKeyword cssFloat = this.element.getStyle().getKeyword("float");
        // Logical values map to physical sides, inline-start to LEFT and inline-end to RIGHT; any
        // other keyword, or none, gives null.
        if (cssFloat == CssKeyword.LEFT || cssFloat == CssKeyword.RIGHT) {
            return cssFloat;
        }
        if (cssFloat == CssKeyword.INLINE_START) {
            return CssKeyword.LEFT;
        }
        if (cssFloat == CssKeyword.INLINE_END) {
            return CssKeyword.RIGHT;
        }
        return null;
    }

    public CssKeyword getClear() {
        if (this.element == null) {
            return null;
        }
        CssKeyword clear = this.element.getStyle().getKeyword("clear");
        // Same mapping as getFloat, but BOTH is also kept.
        if (clear == CssKeyword.LEFT || clear == CssKeyword.RIGHT || clear == CssKeyword.BOTH) {
            return clear;
        }
        if (clear == CssKeyword.INLINE_START) {
            return CssKeyword.LEFT;
        }
        if (clear == CssKeyword.INLINE_END) {
            return CssKeyword.RIGHT;
        }
        return null;
    }

    public float getContentWidth() {
        return 0.0F;
    }

    public int measure(float width) throws ForcedTerminationException {
        // Routed to measureContent, which returns 0 here, so a subclass overriding measureContent
        // changes measure and measureRange too.
        return measureContent(width);
    }

    public int measureContent(float availableWidth) throws ForcedTerminationException {
        return 0;
    }

    public void layoutAt(float width) throws ForcedTerminationException {
    }

    public boolean canBreakAt(int offset) {
        return false;
    }

    public int measureHeight(float width) throws ForcedTerminationException {
        return 0;
    }

    protected int measureRange(int offset, float availableWidth) throws ForcedTerminationException {
        return measureContent(availableWidth);
    }

    public abstract RenderResult renderTo(AlignMode alignMode, RenderCanvas renderCanvas) throws IOException;

    public RenderResult renderStart(RenderOutput renderOutput) throws IOException {
        return RenderResult.OK;
    }

    public RenderResult renderContinuation(RenderOutput renderOutput, List<RenderCanvas.ContextEntry> list, int totalHeight, int pageHeight) throws IOException {
        return RenderResult.OK;
    }

    public boolean canSplit() {
        return false;
    }

    protected boolean isFixedPosition() {
        return false;
    }

    public boolean isPositioned() {
        return false;
    }

    public StringBuilder describe(int depth, int indent) {
        // Indentation, then the element type in angle brackets, or anonymous when there is no
        // element.
        StringBuilder prefix = indent(indent);
        StringBuilder result = new StringBuilder(prefix);
        result.append("<").append(this.element == null ? "anonymous" : this.element.getType()).append(">\n");
        return result;
    }

    protected StringBuilder indent(int indent) {
        // Two spaces per level; zero or negative levels give an empty builder.
        StringBuilder accumulator = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            accumulator.append("  ");
        }
        return accumulator;
    }

    public void finish() {
    }

    // Bit flags: 1 = underline, 2 = line-through, 4 = overline
    public int getTextDecoration() {
        // The whole text-decoration string is compared with each keyword, so it sets a bit only
        // when it is exactly one keyword, while the per-kind keys set bits independently; for
        // example text-decoration underline plus text-decoration-o overline gives 1 + 4 = 5.
        int decoration = 0;
        String text = this.element.getStyle().getString("text-decoration", null);
        if ("underline".equalsIgnoreCase(this.element.getStyle().getString("text-decoration-u", null)) || "underline".equalsIgnoreCase(text)) {
            decoration++;
        }
        if ("line-through".equalsIgnoreCase(this.element.getStyle().getString("text-decoration-s", null)) || "line-through".equalsIgnoreCase(text)) {
            decoration += 2;
        }
        if ("overline".equalsIgnoreCase(this.element.getStyle().getString("text-decoration-o", null)) || "overline".equalsIgnoreCase(text)) {
            decoration += 4;
        }
        return decoration;
    }

    public int getDepth() {
        // Depth comes from the parent chain; a renderer without a parent reports 0.
        return this.getParent() != null ? this.getParent().getDepth() : 0;
    }

    public void collectAnchors(RenderOutput target, Map<String, ElementRender> map) {
    }

    protected void registerAnchors(RenderOutput target, Map<String, ElementRender> map, ElementRender renderer) {
        Element me = renderer.getElement();
        // Renderers without an element register nothing.
        if (me == null) {
            return;
        }
        // Up to three names map to the same renderer (anchor name, id, destination name), each
        // only if the output accepts it as unique; an equal key put later replaces the earlier
        // entry.
        CssValue name = me.getStyle().getValue("melvatro-anchor-name");
        if (name != null && target.isUniqueName(name.toString())) {
            map.put(name.toString(), renderer);
        }
        CssValue id = me.getStyle().getValue("id");
        if (id != null && target.isUniqueName(id.toString())) {
            map.put(id.toString(), renderer);
        }
        CssValue pdName = me.getStyle().getValue("melvatro-destination-name");
        if (pdName != null && target.isUniqueName(pdName.toString())) {
            map.put(pdName.toString(), renderer);
        }
    }

    public CssKeyword getDisplay() {
        return this.element == null ? null : this.element.getDisplay();
    }

    public enum AlignMode {
        MinWidth,
        PreferredWidth,
        Final,
        Special,
        AlignPercentual,
        Stretch

    }
}
