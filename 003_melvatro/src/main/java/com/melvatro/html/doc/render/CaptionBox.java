/*
 * Box that describes itself by tag name only and reports whether its caption-side style places it
 * at the bottom.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.Element;

public final class CaptionBox extends BoxRender {

    public CaptionBox(Element e) {
        super(e);
    }

    @Override
    public StringBuilder describe(int detailLevel, final int level) {
        final StringBuilder sb = indent(level);
        StringBuilder sbc = new StringBuilder(sb);
        sbc.append("<").append(element == null ? "anonymous" : element.getTagName());
        sbc.append(">\n");
        return sbc;
    }

    public boolean isCaptionBottom() {
        boolean captionBottom = false;
        // Only the bottom keyword yields true; a missing or any other value leaves the result
        // false.
        CssKeyword val = element.getStyle().getKeyword("caption-side");
        if (val == CssKeyword.BOTTOM) {
            captionBottom = true;
        }
        return captionBottom;
    }

}
