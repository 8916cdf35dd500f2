/*
 * Models a block-level box that holds no children and resolves its width, height, border, margin
 * and padding from the computed style on first request. Each getter parses style values through
 * parseLength with isNegativeAllowed(), stores the resulting Length or Edges in a field, and
 * returns that cached object on later calls, so style changes after the first call are not seen
 * unless the field is reset. The child methods make the box a leaf: additions are ignored, and
 * lookups return null, zero or false. isReplaced and hasBorder both rest on getBorder.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssName;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.StyleDeclaration;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.TagInfo;

import java.util.Vector;

public class BlockBox extends CellElement {

    private Length width;
    private Length height;
    /**
     * Protected so subclasses can fill or reset the cached edges; a null field means the edges
     * have not been computed yet.
     */
    protected Edges padding;
    private Edges margin;
    protected CssName css;
    protected Edges border;

    public BlockBox(ContainerNode parent, StyleDeclaration computedStyle, TagInfo tagName, CssName css, DocumentState ctx) {
        super(parent, computedStyle, tagName, ctx);
        this.css = css;
    }

    @Override
    public boolean isBlock() {
        return true;
    }

    @Override
    public DocElement getChild(int childIndex) {
        return null;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Vector getChildren() {
        return null;
    }

    @Override
    public void addChild(DocElement subDoc) {
    }

    @Override
    public Length getWidthValue() {
        // If getLength yields null, the field stays null and the style is queried again on the
        // next call.
        if (width == null) {
            width = getComputedStyle().getLength("width");
        }
        return width;
    }

    public Length getHeight() {
        if (height == null) {
            height = getComputedStyle().getLength("height");
        }
        return height;
    }

    @Override
    public String getTagName() {
        return "";
    }

    @Override
    public boolean isReplaced() {
        // A box counts as replaced exactly when its border is non-empty, the same test hasBorder
        // uses.
        return !getBorder().isEmpty();
    }

    @Override
    public Edges getBorder() {
        // Built once; each edge is parsed from a border width value of the computed style, with
        // isNegativeAllowed() deciding whether negative lengths are accepted.
        if (border == null) {
            border = new Edges();
            border.top = parseLength(getComputedStyle().getValue("border-left-width"), isNegativeAllowed());
            border.bottom = parseLength(getComputedStyle().getValue("border-right-width"), isNegativeAllowed());
            border.right = parseLength(getComputedStyle().getValue("border-top-width"), isNegativeAllowed());
            border.left = parseLength(getComputedStyle().getValue("border-bottom-width"), isNegativeAllowed());
        }
        return border;
    }

    public Edges getMargin() {
        if (margin == null) {
            margin = new Edges();
            // Table cells and paged blocks get zero margins on every side, whatever their style
            // says.
            if (this instanceof TableCell || this instanceof PagedBlockElement) {
                margin.top = Length.ZERO;
                margin.bottom = Length.ZERO;
                margin.right = Length.ZERO;
                margin.left = Length.ZERO;
            } else {
                Object bEnd = getComputedStyle().getValue("margin-block-end");
                Object bStart = getComputedStyle().getValue("margin-block-start");
                Object mLeft = getComputedStyle().getValue("margin-left");
                Object mRight = getComputedStyle().getValue("margin-right");
                // When isHidden() is true, block-start goes to the bottom edge and block-end to
                // the top; otherwise block-start sets top and block-end sets bottom.
                if (bStart != null) {
                    if (isHidden()) {
                        margin.bottom = parseLength(bStart, isNegativeAllowed());
                    } else {
                        margin.top = parseLength(bStart, isNegativeAllowed());
                    }
                }
                if (bEnd != null) {
                    if (isHidden()) {
                        margin.top = parseLength(bEnd, isNegativeAllowed());
                    } else {
                        margin.bottom = parseLength(bEnd, isNegativeAllowed());
                    }
                }
                // Assigned after margin-block-start and -end, so margin-left wins over them.
                if (mLeft != null) {
                    margin.top = parseLength(mLeft, isNegativeAllowed());
                }
                if (mRight != null) {
                    margin.bottom = parseLength(mRight, isNegativeAllowed());
                }
                // Edges still unset after the four optional values are filled from
                // parseLength(null, ...) rather than left null.
                if (margin.top == null) {
                    margin.top = parseLength(null, isNegativeAllowed());
                }
                if (margin.bottom == null) {
                    margin.bottom = parseLength(null, isNegativeAllowed());
                }
                // These two edges are parsed whether or not the style has a value for them.
                margin.right = parseLength(getComputedStyle().getValue("margin-top"), isNegativeAllowed());
                margin.left = parseLength(getComputedStyle().getValue("margin-bottom"), isNegativeAllowed());
            }
        }
        return margin;
    }

    public boolean hasBorder() {
        return !getBorder().isEmpty();
    }

    public Edges getPadding() {
        // Same precedence as getMargin: block-start and block-end are placed according to
        // isHidden(), then padding-left and padding-right overwrite top and bottom.
        if (padding == null) {
            padding = new Edges();
            Object bEnd = getComputedStyle().getValue("padding-block-end");
            Object bStart = getComputedStyle().getValue("padding-block-start");
            Object pLeft = getComputedStyle().getValue("padding-left");
            Object pRight = getComputedStyle().getValue("padding-right");
            if (bStart != null) {
                if (isHidden()) {
                    padding.bottom = parseLength(bStart, isNegativeAllowed());
                } else {
                    padding.top = parseLength(bStart, isNegativeAllowed());
                }
            }
            if (bEnd != null) {
                if (isHidden()) {
                    padding.top = parseLength(bEnd, isNegativeAllowed());
                } else {
                    padding.bottom = parseLength(bEnd, isNegativeAllowed());
                }
            }
            if (pLeft != null) {
                padding.top = parseLength(pLeft, isNegativeAllowed());
            }
            if (pRight != null) {
                padding.bottom = parseLength(pRight, isNegativeAllowed());
            }
            if (padding.top == null) {
                padding.top = parseLength(null, isNegativeAllowed());
            }
            if (padding.bottom == null) {
                padding.bottom = parseLength(null, isNegativeAllowed());
            }
            // Unlike getMargin, these two edges fall back to Length.ZERO before parsing when the
            // style has no value.
            padding.right = parseLength(getComputedStyle().getValueOr("padding-top", Length.ZERO), isNegativeAllowed());
            padding.left = parseLength(getComputedStyle().getValueOr("padding-bottom", Length.ZERO), isNegativeAllowed());
        }
        return padding;
    }
}
