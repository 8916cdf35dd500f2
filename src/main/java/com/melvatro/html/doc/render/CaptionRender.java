package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.DocElement;

/**
 * &lt;caption;&gt; tag handler class
 *
 */
public final class CaptionRender extends BaseRenderBox {

    /**
     * This constructor does no more than just delegated to superclass constructor.
     *
     * @param element the caption element
     */
    public CaptionRender(DocElement element) {
        super(element);
    }

    /**
     * Caption dumps never include geometry, whatever the dump mode.
     */
    @Override
    public StringBuilder toTreeString(int dumpMode, int level) {
        StringBuilder result = indent(level);
        StringBuilder sB = new StringBuilder(result);
        sB.append("<").append(element == null ? "anonymous" : element.getTag());
        sB.append(">\n");
        return sB;
    }

    /**
     * True only for caption-side: bottom; a missing or any other value keeps the caption on top.
     */
    public boolean isCaptionAtBottom() {
        return element.getStyle().getCssName("caption-side") == CssKeyword.bottom;
    }
}
