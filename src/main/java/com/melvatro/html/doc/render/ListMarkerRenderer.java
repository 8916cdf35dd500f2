/*
 * Computes and draws the marker of a list item. During layout it uses a list-style-image if one
 * loads; otherwise it builds numbered text from list-style-type and the item number, and it gives
 * an empty marker a height. During paint it draws the image, text or bullet shape outside or
 * inside the content according to list-style-position. markerText and markerImage carry the layout
 * result to paint and toTreeString, so layout must run first. Paint wraps its output in a pushed
 * box and, when titles are visible, in list-item tags and a content block that it closes in
 * matching order.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.parser.HtmlElement;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.to.LayoutState;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.util.FloatPoint;
import com.melvatro.html.parser.ElementKind;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.cache.img.ImageLoadException;
import com.melvatro.css.CssKeyword;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.render.to.LineBreakResult;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.io.IOException;

public final class ListMarkerRenderer extends BaseRenderBox {

    /**
     * Converts a number from 1 to 3999 into upper-case Roman numerals; values outside that range
     * throw NumberFormatException at construction.
     */
    public static class RomanNumeral {
        private final int value;

        /**
         * Paired tables ordered largest first, with subtractive pairs such as CM and IV included,
         * so a single greedy pass needs no look-ahead.
         */
        private static int ROMAN_VALUES[] = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private static String ROMAN_SYMBOLS[] = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

        public RomanNumeral(int value) {
            if (value < 1)
                throw new NumberFormatException("Value of RomanNumeral must be positive.");
            if (value > 3999)
                throw new NumberFormatException("Maximum number of list items 3999 is exceeded.");
            this.value = value;
        }

        public String toString() {
            int remainder = value;
            String result = "";
            // Greedy subtraction: 1994 takes M (994 left), CM (94 left), XC (4 left) and IV (0
            // left), giving MCMXCIV.
            for (int i = 0; i < ROMAN_VALUES.length; ++i) {
                while (remainder >= ROMAN_VALUES[i]) {
                    remainder -= ROMAN_VALUES[i];
                    result += ROMAN_SYMBOLS[i];
                }
            }
            return result;
        }
    }

    /**
     * Maps a zero-based index to a letter sequence: indexes 0 to 25 give one letter, the next 676
     * give two letters, and later ones give three.
     */
    public static class AlphaNumeral {
        private final int index;
        private final boolean lowerCase;

        private static final int ALPHABET_SIZE = 26;

        public AlphaNumeral(int index, boolean lowerCase) {
            if (index < 0)
                throw new NumberFormatException("Value of AlphaNumeral must be positive.");
            if (index > (ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE))
                throw new NumberFormatException("Maximum number of list items 17576 is exceeded.");

            this.index = index;
            this.lowerCase = lowerCase;
        }

        public String toString() {
            String result = "";
            if (index < ALPHABET_SIZE) {
                // 97 is 'a' in ASCII, so index 2 gives c.
                result += (char) (97 + index);
            } else {
                // The two-letter range is 26 through 701: index 26 gives i=0 and j=0, so aa; index
                // 701 gives i=25 and j=25, so zz.
                if (index < (ALPHABET_SIZE + ALPHABET_SIZE * ALPHABET_SIZE)) {
                    int j = (index % 26);
                    int i = index / 26 - 1;
                    result += (char) (97 + i);
                    result += (char) (97 + j);
                } else {
                    // The three-letter range starts at 702: k=0, j=(27-1)%26=0 and i=676/676-1=0,
                    // giving aaa.
                    int k = (index % 26);
                    int j = ((index / 26 - 1) % 26);
                    int i = ((index - 26) / (26 * 26)) - 1;
                    result += (char) (97 + i);
                    result += (char) (97 + j);
                    result += (char) (97 + k);
                }
            }
            // Letters are always built in lower case and upper-cased at the end, so both cases
            // share one computation.
            if (!lowerCase)
                result = result.toUpperCase();
            return result;
        }
    }

    /**
     * Fixed language and alternate text passed to drawImageLink for every image marker.
     */
    private static final String language = "en-US";
    private static final String bulletImageText = "list bullet image";

    public ListMarkerRenderer(DocElement e) {
        super(e);
    }

    /**
     * Numbered marker text including its period, set by layout only for non-bullet types when no
     * image was found; paint draws it only when it is non-null.
     */
    public String markerText;
    /**
     * Set by layout only when the cache returns a valid image; when non-null, paint draws it
     * instead of text or a bullet shape.
     */
    public CachedImage markerImage;

    /**
     * Content id shared by every draw of this marker; -1 until resolveContentId allocates one.
     */
    protected int cachedContentId = -1;

    @Override
    public LineBreakResult layout(RenderBox.LayoutPhase phase) throws IOException {
        // A missing or broken image, or an ImageLoadException, leaves markerImage untouched, so the
        // marker falls back to text or a bullet shape.
        if (element != null) {
            String src = element.getStyle().getStringOr("list-style-image", null);
            if (src != null) {
                try {
                    CachedImage image = element.getContext().getFileCache().getImage(src);
                    if (image != null && !image.isInvalid()) {
                        markerImage = image;
                    }
                } catch (ImageLoadException iex) {
                }
            }
        }

        CssValue tType = element == null ? null : element.getStyle().getCssValue("list-style-type");

        // none counts as a bullet type, so no numbered text is built for it, and drawMarker draws
        // nothing for it because its style index is -1.
        boolean isBullet = tType == CssKeyword.disc
                || tType == CssKeyword.circle || tType == CssKeyword.square || tType == CssKeyword.none;

        if (!isBullet) {
            // An explicit value overrides the running list number: value 5 gives itemIndex 4, so
            // decimal shows 5, lower-roman v and lower-alpha e. Without a value, the element must
            // be a ContainerElement for the cast to succeed. Indexes outside the numeral ranges
            // make the numeral constructors throw NumberFormatException out of layout.
            int value = element.getStyle().getInt("value", -1);
            int itemIndex = value >= 0 ? (short) (value - 1)
                    : ((ContainerElement) element).getListNumber();

            if (markerImage == null) {
                if (tType != null) {
                    if (tType == CssKeyword.lowerAlpha || tType == CssKeyword.letterA) {
                        markerText = new AlphaNumeral(itemIndex, true).toString();
                    } else if (tType == CssKeyword.upperAlpha || tType == CssKeyword.letterAUpper) {
                        markerText = new AlphaNumeral(itemIndex, false).toString();
                    } else if (tType == CssKeyword.lowerRoman || tType == CssKeyword.letterI) {
                        markerText = new RomanNumeral(itemIndex + 1).toString().toLowerCase();
                    } else if (tType == CssKeyword.upperRoman || tType == CssKeyword.letterIUpper) {
                        markerText = new RomanNumeral(itemIndex + 1).toString();
                    } else if (tType == CssKeyword.decimal) {
                        markerText = "" + (itemIndex + 1);
                    } else if (tType == CssKeyword.none) {
                        markerText = null;
                    }
                } else {
                    // by default, decimal numbers are used.
                    markerText = ("" + (itemIndex + 1));
                }

                // The period goes before the number for right-to-left elements, so 3 becomes .3
                // there and 3. otherwise.
                if (markerText != null) {
                    if (element.isRtl())
                        markerText = "." + markerText;
                    else
                        markerText += ".";
                }
            }
        }

        LineBreakResult res = super.layout(phase);
        // An empty marker gets a height only when it is last in its parent or followed by a list
        // item. That height is the image height, a quarter of the box font size for bullets (16
        // gives 4), or the style font size for text.
        if (contentHeight == 0 && getParent() != null) {

            RenderBox2 nextSibling = getParent().getNextChildOf(this);
            if (nextSibling == null ||
                    nextSibling.getStyle().getDisplay() == CssKeyword.listItem) {
                if (markerImage != null) {
                    try {
                        int imageHeight = markerImage.getHeight();
                        contentHeight = Math.max(contentHeight, imageHeight);
                    } catch (ImageLoadException iex) {
                    }

                } else if (isBullet) {
                    contentHeight = Math.max(contentHeight, getFontSize() / 4.0F);
                } else {
                    contentHeight = Math.max(contentHeight, getStyle().getFontSize());

                }
            }
            // Runs whenever the marker had zero height and a parent, even when the sibling test
            // left contentHeight at 0; the height is truncated to int.
            updateMarginRightOverride((int) contentHeight);
        }
        return res;
    }

    @Override
    public LineBreakResult paint() throws IOException {

        final PageRenderer out = (PageRenderer) getOutput();
        // With no element or no parent element, there is nothing to draw the marker against, so
        // the marker is skipped.
        if (element == null || element.getParent() == null)
            return LineBreakResult.CONTINUE_FROM;

        LineBreakResult superRes;

        // Every return path below must pop this box again.
        out.setDirection(element.isRtlText(), false);
        out.pushBox(null);

        // The tags are marked right-to-left when either the box or its element is right-to-left,
        // and get null otherwise.
        String bidiAttr = isRtl() || element.isRtl() ? "rtl" : null;

        if (isTitleVisible(out)) {
            CssValue tType = element == null ? null : element.getStyle().getCssValue("list-style-type");
            boolean isBullet = tType == CssKeyword.disc
                    || tType == CssKeyword.circle || tType == CssKeyword.square || tType == CssKeyword.none;
            // First of two tags. Both are closed at the end. The NEW_ROW path closes only this one
            // because the second is not yet open.
            out.drawListItem(0, !isBullet, null, 0, getTitle(out), contentWidth, contentHeight, null, getLanguage(), bidiAttr, false);
        }

        superRes = super.paint();
        out.setStyleContext(element.getContext().getProgressTracker());

        if (!out.isComplete()) {
            // When the output is not complete and the current y has passed the available width,
            // painting ends after the children with NEW_ROW, and no marker is drawn.
            if (out.getCurrentY() + 1 > out.getAvailableWidth()) {

                if (isTitleVisible(out))
                    out.drawBlock(null, false);
                out.popBox();
                return LineBreakResult.NEW_ROW;
            }
        }

        FloatPoint position = out.getPosition();

        boolean rtl = element.isRtl();

        CssValue tType = element == null ? null : element.getStyle().getCssValue("list-style-type");

        CssValue tPos = element == null ? null : element.getStyle().getCssValue("list-style-position");

        boolean isBullet = tType == CssKeyword.disc
                || tType == CssKeyword.circle || tType == CssKeyword.square || tType == CssKeyword.none;

        // The -2 tag opened here is the second of the two that the closing drawBlock pair expects.
        if (isTitleVisible(out))
            out.drawListItem(-2, !isBullet, null, 0,
                    getTitle(out), contentWidth, contentHeight, null, getLanguage(), bidiAttr, false);

        if (markerImage != null) {
            // Outside images sit left of the content for left-to-right text, 6 units plus the left
            // border and padding away, and right of the content, past the right border and
            // padding, for right-to-left text.
            if (tPos != CssKeyword.inside) {

                try {
                    int w = markerImage.getWidth();
                    int h = markerImage.getHeight();
                    float aspectRatio = 1;
                    if (w > 0) aspectRatio = h / (float) w;
                    // Images taller than the maximum image width are scaled down with their aspect
                    // ratio kept. For example, w=40 and h=20 give aspectRatio=0.5; with a limit of 10, h
                    // becomes 10 and w becomes 20.
                    if (h > element.getFontSizeValue()) {
                        // The limit used is the element's font size value: with font size 12, a
                        // 24x24 image becomes 12x12.
                        h = (int) element.getFontSizeValue();
                        w = (int) (h / aspectRatio);
                    }

                    int x = (int) (rtl ? position.getX() + getContentWidth()
                            + 6.0F + getBorderRight(contentWidth) + getPaddingRight(contentWidth)
                            : position.getX() - 6.0F - getBorderLeft(contentWidth) - getPaddingLeft(contentWidth) - w);

                    // Centres the image vertically in the line: line height 20 and h 12 give y =
                    // position y + 4.
                    int y = (int) (position.getY() + (element.getLineHeight() - h) / 2.0F);

                    if (markerImage != null) {
                        // resolveContentId gives every draw of this marker the same id, or -1
                        // inside an artifact.
                        out.drawImageLink(markerImage, x, y, w, h, resolveContentId(out), bulletImageText, bulletImageText, language, null, isTitleVisible(out));
                    }
                } catch (ImageLoadException iex) {
                }
            }
        } else {

            int contentId = -1;
            // When the title is visible, the drawing is wrapped in a content block that setIndent
            // closes with the same id.
            if (isTitleVisible(out)) {
                contentId = out.nextIndex();
                out.drawPositioned(null, getContentWidth(), getResolvedHeight(), contentId, getLanguage(), bidiAttr);
            }

            if (!isBullet) {
                if (markerText != null) {
                    if (tPos != CssKeyword.inside) {
                        // Left-to-right text ends deltaX before the content start; right-to-left
                        // text starts deltaX after the content width, with its baseline at
                        // position y plus the font ascent. Both directions use the left border and
                        // padding in deltaX.
                        int ascent = element != null ? (int) element.getFont().getAscent(out.isActive()) : 10;
                        int w = (int) element.getFont().getStringWidth(markerText, out.isActive());
                        int deltaX = 7 + getBorderLeft(contentWidth) + getPaddingLeft(contentWidth);

                        out.setFont(element.getFont());
                        out.drawText(markerText,
                                (int) (rtl ? position.getX() + getContentWidth() + deltaX : position.getX() - deltaX - w),
                                (int) (position.getY() + ascent)
                        );
                    }
                }
            } else {
                if (tPos != CssKeyword.inside) {
                    drawMarker(out, tPos, position, tType);
                }
            }

            if (isTitleVisible(out))
                out.setIndent(contentId);
        }

        // Inside markers are placed from the content start shifted by text-indent. Only images and
        // bullet shapes are drawn here; numbered text is drawn only in the outside case above.
        if (tPos == CssKeyword.inside) {
            if (markerImage != null) {

                try {
                    int w = markerImage.getWidth();
                    int h = markerImage.getHeight();
                    float aspectRatio = 1;
                    if (w > 0) aspectRatio = h / (float) w;
                    if (h > element.getFontSizeValue()) {
                        h = (int) element.getFontSizeValue();
                        w = (int) (h / aspectRatio);
                    }

                    int indentX = element.getStyle().getInt("text-indent", 0);
                    // For right-to-left, the image ends one unit inside the right of the content,
                    // less the left border, left padding, image width and indent.
                    int x = (int) (rtl ? position.getX() + getContentWidth()
                            - 1.0F
                            - getBorderLeft(contentWidth) - getPaddingLeft(contentWidth) - w - indentX
                            : position.getX() + indentX
                    );

                    int y = (int) (position.getY() + (element.getLineHeight() - h) / 2.0F);

                    if (markerImage != null) {
                        out.drawImageLink(markerImage, x, y, w, h, resolveContentId(out), bulletImageText, bulletImageText, language, null, isTitleVisible(out));
                    }
                } catch (ImageLoadException iex) {
                }
            } else {

                if (isBullet) {
                    drawMarker(out, tPos, position, tType);
                }
            }

        }

        // Pops the box pushed before painting, then closes both list-item tags opened when the
        // title is visible.
        out.popBox();
        if (isTitleVisible(out)) {
            out.drawBlock(null, false);
            out.drawBlock(null, false);
        }

        // The result of painting the children is returned; the marker drawing does not change it.
        return superRes;
    }

    /**
     * Draws a disc, circle or square at the marker top of the line and restores the antialiasing
     * hint and stroke it changes. A style index below 0 draws nothing.
     */
    private void drawMarker(PageRenderer out, CssValue tPos, FloatPoint position, CssValue tType) throws IOException {
        final boolean rtl = element.isRtl();

        int indentX = element.getStyle().getInt("text-indent", 0);
        int markerStyle = markerStyleIndex(tType);
        if (markerStyle >= 0) {

            // The int cast applies to the line height before the integer 2/5 scaling, so line
            // height 20 gives 8.
            int markerTop = element != null ? (int) element.getLineHeight() * 2 / 5 : 9;
            // marker size
            int size = (int) (getFontSize() / 4.0F);
            // Outside markers start 10 units plus border and padding before the content, or after
            // it for right-to-left; inside left-to-right markers start one marker size plus
            // text-indent after the content start.
            int x = rtl ?
                    (tPos == CssKeyword.inside ?
                            (int) (position.getX() + getContentWidth() - size - indentX) :
                            (int) (position.getX() + getContentWidth() + 10.0F
                                    + getBorderRight(contentWidth) + getPaddingRight(contentWidth))) :
                    (tPos == CssKeyword.inside ?
                            (int) (position.getX() + size + indentX) :
                            (int) (position.getX() - 10.0F - getBorderLeft(contentWidth) - getPaddingLeft(contentWidth) - size)
                    );

            // The old line width is restored at the end as a new BasicStroke of that width.
            final float oldWidth = out.getLineWidth();
            out.setStroke(new BasicStroke(1f));

            if (markerStyle == 0) {

                Object oldValue
                        = out.getHint(
                        RenderingHints.KEY_ANTIALIASING);
                out.setHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Disc: a filled size-by-size square at the marker top, drawn with antialiasing
                // on.
                out.fillRectF((float) x,
                        (float) (int) (position.getY() + markerTop),
                        (float) size,
                        (float) size);

                out.setHint(
                        RenderingHints.KEY_ANTIALIASING,
                        oldValue);
            } else if (markerStyle == 1) {
                Object oldValue
                        = out.getHint(
                        RenderingHints.KEY_ANTIALIASING);
                out.setHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                // Circle: drawn with drawLineF from the same origin and size instead of a fill.
                out.drawLineF((float) x,
                        (float) (int) (position.getY() + markerTop),
                        (float) size,
                        (float) size);

                out.setHint(
                        RenderingHints.KEY_ANTIALIASING,
                        oldValue);
            } else if (markerStyle > 1) {
                // Square: one unit larger than the other shapes, filled with integer coordinates
                // and no change to antialiasing; font size 16 gives a 5x5 square.
                size++;
                out.fillRect(x,
                        (int) (position.getY() + markerTop),
                        size,
                        size);
            }

            out.setStroke(new BasicStroke(oldWidth));
        }
    }

    /**
     * The marker adds no baseline offset to its line.
     */
    @Override
    public int getBaselineOffset(LayoutState out) {
        return 0;
    }

    /**
     * Maps list-style-type to a shape index: 0 for disc, 1 for circle, 2 for square, and -1 for
     * none or any other type. With no type, the result is the number of UL and OL elements met
     * minus one, walking back from the parent box's element through previous siblings until a tag
     * other than LI, UL or OL.
     */
    private int markerStyleIndex(CssValue tType) {
        if (tType != null) {
            if (tType == CssKeyword.disc) return 0;
            if (tType == CssKeyword.circle) return 1;
            if (tType == CssKeyword.square) return 2;
            if (tType == CssKeyword.none) return -1;

            return -1;
        } else {
            // no explicit type: the style follows how deeply the list is nested
            int depth = -1;
            DocElement current = getParent().element;
            // Needs a parent box. For example, a parent LI preceded by one UL gives depth 0, a
            // disc; if no UL or OL is met, the result stays -1 and nothing is drawn.
            for (; current != null; current = (DocElement) current.getPreviousSibling()) {
                HtmlElement tag = current.getTag();
                if (tag != ElementKind.LI && tag != ElementKind.UL && tag != ElementKind.OL)
                    return depth;
                if (tag == ElementKind.OL || tag == ElementKind.UL)
                    depth++;
            }
            return depth;
        }
    }

    /**
     * Detail bit 8 adds one line describing the marker before the subtree: | first for inside,
     * then % for an image, *, o or # for disc, circle or square, or the text of an outside
     * numbered marker, and | last for outside. An outside disc prints *|.
     */
    @Override
    public StringBuilder toTreeString(int detail, int indent) {

        CssValue tType = element == null ? null : element.getStyle().getCssValue("list-style-type");
        CssValue tPos = element == null ? null : element.getStyle().getCssValue("list-style-position");
        boolean isBullet = tType == CssKeyword.disc
                || tType == CssKeyword.circle || tType == CssKeyword.square || tType == CssKeyword.none;

        if ((detail & 8) > 0) {

            StringBuilder str = indent(indent);
            StringBuilder str0 = new StringBuilder(str);

            if (tPos == CssKeyword.inside) {
                str0.append("|");
            }

            if (markerImage != null) {
                str0.append('%');
            } else
                if (isBullet) {
                    int s = markerStyleIndex(tType);
                    if (s == 0)
                        str0.append('*');
                    else if (s == 1) {
                        str0.append('o');
                    } else if (s > 1) {
                        str0.append('#');
                    }
                } else if (markerText != null && tPos != CssKeyword.inside)
                    str0.append(markerText);

            if (tPos == CssKeyword.outside) {
                str0.append("|");
            }

            str0.append('\n');
            str0.append(super.toTreeString(detail, indent));
            return str0;
        } else return super.toTreeString(detail, indent);
    }


    /**
     * Allocates an id from the output on first use and reuses it afterwards; inside an artifact it
     * returns -1 without allocating, so a later call outside an artifact still gets an id.
     */
    public int resolveContentId(LayoutState out) {
        if (out.isInArtifact())
            return -1;
        if (cachedContentId < 0)
            cachedContentId = out.nextIndex();
        return cachedContentId;
    }
}
