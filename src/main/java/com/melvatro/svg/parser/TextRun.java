/*
 * Holds one piece of SVG text with its style attributes, a link to the enclosing TextBlock and
 * lazily obtained font metrics. Font family, size, weight, style and colour come from the run's
 * own TextAttributes when set, otherwise from the parent block. The metrics are fetched once from
 * the SvgDocument using those values and then kept for width measurement.
 */
package com.melvatro.svg.parser;

import com.melvatro.html.doc.elements.ContentElement;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.IOException;

public class TextRun {

    /**
     * Leaves style null, yet the font getters and getDescription dereference style, so it must be
     * assigned before they are called.
     */
    public TextRun() {
    }

    public TextRun(final TextAttributes style) {
        this.style = style;
    }

    public void setText(final String text) {
        // Each run of whitespace becomes one space, for example "a \n\t b" becomes "a b"; a null
        // argument throws NullPointerException.
        this.text = text.replaceAll("\\s+", " ").replaceAll("(\\s)\\1", " ");
    }

    public void appendText(String text) {
        // Only the appended piece is normalised, so a trailing space on the stored text and a
        // leading space here join as two spaces.
        text = text.replaceAll("\\s+", " ").replaceAll("(\\s)\\1", " ");
        if (this.text == null) {
            this.text = text;
        } else {
            this.text = this.text + text;
        }
    }

    public String getDescription() {
        return this.style.styleName + ", " + this.style.variant + " " + this.style.color + ": " + this.text;
    }

    public float getTextWidth() {
        if (this.fontMetrics != null && this.text != null) {
            final String text = ContentElement.normalizeWhitespace(this.text, false, true);
            return (float) this.fontMetrics.stringWidth(text);
        }
        return 0.0f;
    }

    public void initFontMetrics(final Style style, final Graphics2D g2, final SvgDocument svgDoc, final boolean skipRender) throws IOException {
        // Only the first call fetches; later calls keep the stored metrics even if style or text
        // has changed, though setFontMetrics can replace them.
        if (this.fontMetrics == null) {
            this.fontMetrics = svgDoc.getFontMetrics(g2, this.getFontFamily(), this.getFontSize(), this.getFontStyle(), this.getFontWeight(), this.text, skipRender);
        }
    }

    public String getFontFamily() {
        if (this.style.fontFamily != null) {
            return this.style.fontFamily;
        }
        // Own value first, then the parent block's, then null; the other font and colour getters
        // follow the same order.
        if (this.parent != null) {
            return this.parent.getFontFamily();
        }
        return null;
    }

    public Float getFontSize() {
        if (this.style.fontSize != null) {
            return this.style.fontSize;
        }
        if (this.parent != null) {
            return this.parent.getFontSize();
        }
        return null;
    }

    public String getFontWeight() {
        if (this.style.fontWeight != null) {
            return this.style.fontWeight;
        }
        if (this.parent != null) {
            return this.parent.getFontWeight();
        }
        return null;
    }

    public String getFontStyle() {
        if (this.style.fontStyle != null) {
            return this.style.fontStyle;
        }
        if (this.parent != null) {
            return this.parent.getFontStyle();
        }
        return null;
    }

    public Color getColor() {
        if (this.style.color != null) {
            return this.style.color;
        }
        if (this.parent != null) {
            return this.parent.getColor();
        }
        return null;
    }

    public FontMetrics getFontMetrics() {
        return this.fontMetrics;
    }

    public void setFontMetrics(final FontMetrics fm) {
        this.fontMetrics = fm;
    }

    public TextBlock parent;
    public String text;
    public TextAttributes style;
    public FontMetrics fontMetrics;
}
