/*
 * Lays out and paints the marker of one list item around the content that the inherited box
 * renderer handles. Layout picks up a usable list-style-image from the context's image cache and,
 * for numbered styles, builds the marker text from the CSS value or the item's list index, with a
 * period on the side facing the text. Render opens a list-item frame, renders the content, and
 * only if that completes within the page opens a second frame and paints an image, text or shape
 * either outside the box or at the start of its first line. Rendering reads markerText and
 * bulletImage, so the marker only appears after layout has set them. The nested AlphaNumeral and
 * RomanNumeral classes format the ordinal text.
 */
package com.melvatro.html.doc.render;

import com.melvatro.cache.img.ImageSource;
import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.css.BaseCssProcessor;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.elements.ListItemElement;
import com.melvatro.html.doc.render.to.RenderCanvas;
import com.melvatro.html.doc.render.to.RenderOutput;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Cursor;
import com.melvatro.html.parser.TagKind;
import java.awt.RenderingHints;
import java.io.IOException;

public final class ListItemRender extends BoxRender {

    /**
     * Language tag passed with every bullet image drawn.
     */
    private static final String DEFAULT_LANG = "en-US";


    /**
     * Passed twice to drawImage for every bullet image, in both the outside and inside positions.
     */
    private static final String BULLET_IMAGE_KEY = "list bullet image";


    /**
     * Ordinal text including its period, such as "3." or ".3" in right-to-left text; null when
     * there is no text marker.
     */
    public String markerText;
    public ImageSource bulletImage;
    /**
     * Marker id kept across passes by getCachedIndex; -1 until the first non-measuring call
     * assigns one.
     */
    protected int cachedIndex = -1;


    public ListItemRender(Element owner) {
        super(owner);
    }


    /**
     * Prepares the marker before the box layout runs, so render only reads the prepared fields.
     */
    @Override
    public RenderResult layout(AlignMode mode, RenderCanvas out) throws IOException {
        String imageUrl = element == null ? null : element.getCss().getString("list-style-image", null);
        if (imageUrl != null) {
            ImageSource image = element.getContext().getImageCache().getImage(imageUrl);
            // A missing or failed image is ignored, and any image found in an earlier layout stays
            // in place.
            if (image != null && !image.isFailed()) {
                bulletImage = image;
            }
        }
        CssValue listStyleType = element == null ?
                null :
                element.getCss().getProperty("list-style-type");
        // Disc, circle, square and none are shape styles; every other value, including an absent
        // one, takes the numbered path.
        boolean bullets = listStyleType == CssKeyword.DISC ||
                listStyleType == CssKeyword.CIRCLE ||
                listStyleType == CssKeyword.SQUARE ||
                listStyleType == CssKeyword.NONE;
        if (!bullets) {
            int v = element.getCss().getInt("value", -1);
            int listIndex;
            // An explicit value attribute is 1-based, so a value of 3 gives index 2 and the text
            // "3."; a value of 0 gives index -1, which AlphaNumeral and RomanNumeral reject with
            // NumberFormatException.
            if (v >= 0) {
                listIndex = (short) (v - 1);
            } else {
                listIndex = ((ListItemElement) element).getListIndex();
            }
            // Marker text is only built when no image replaces it.
            if (bulletImage == null) {
                // Without a list-style-type the item is numbered in decimal, so index 0 gives "1".
                if (listStyleType == null) {
                    markerText = "" + (listIndex + 1);
                } else {
                    if (listStyleType == CssKeyword.LOWER_ALPHA || listStyleType == CssKeyword.LOWER_LATIN) {
                        // Index 0 gives "a" and index 26 gives "aa".
                        markerText = new AlphaNumeral(listIndex, true).toString();
                    } else if (listStyleType == CssKeyword.UPPER_ALPHA || listStyleType == CssKeyword.UPPER_A) {
                        markerText = new AlphaNumeral(listIndex, false).toString();
                    } else if (listStyleType == CssKeyword.LOWER_ROMAN || listStyleType == CssKeyword.LOWER_I) {
                        // Roman numerals have no zero, so the index is shifted by one: index 3
                        // gives "IV", lowered to "iv". Any keyword not matched here leaves
                        // markerText as it was.
                        markerText = new RomanNumeral(listIndex + 1).toString().toLowerCase();
                    } else if (listStyleType == CssKeyword.UPPER_ROMAN || listStyleType == CssKeyword.UPPER_I) {
                        markerText = new RomanNumeral(listIndex + 1).toString();
                    } else if (listStyleType == CssKeyword.DECIMAL) {
                        markerText = "" + (listIndex + 1);
                    } else if (listStyleType == CssKeyword.NONE) {
                        markerText = null;
                    }
                }
                if (markerText != null) {
                    // The period goes on the side nearest the content: "3." becomes ".3" in
                    // right-to-left layout.
                    if (element.getLayout().isRtl()) {
                        markerText = "." + markerText;
                    } else {
                        markerText = markerText + ".";
                    }
                }
            }
        }
        return super.layout(mode, out);
    }


    @Override
    public RenderResult render(RenderOutput output) throws IOException {
        // Items without an element or a parent are skipped before anything is opened on the
        // output, so nothing needs closing.
        if (element == null || (element != null && element.getParent() == null)) {
            return RenderResult.SKIPPED;
        }
        // Every later return path closes this element with endElement.
        output.beginElement(getElement().getStyleKey(), false);
        // Direction is "rtl" if either this renderer or the element is right-to-left, otherwise
        // null.
        String direction = isRtl() || element.isRtl() ? "rtl" : null;

        if (isPainting(output)) {
            CssValue listStyleType = element == null ?
                    null :
                    element.getCss().getProperty("list-style-type");
            boolean bullets = listStyleType == CssKeyword.DISC ||
                    listStyleType == CssKeyword.CIRCLE ||
                    listStyleType == CssKeyword.SQUARE ||
                    listStyleType == CssKeyword.NONE;
            // First list-item frame, holding the content; the boolean is true for numbered styles.
            output.beginListItem(0, !bullets, null, 0, getBoxY(output), margin, markerOffset, getOffsetY(), direction);
        }
        RenderResult result = super.render(output);
        // If the content did not finish, for example because it broke across a page, the marker is
        // not painted in this pass; only the frame and the element that were opened are closed.
        if (result != RenderResult.COMPLETE) {
            if (isPainting(output)) {
                output.endListItem(null, false);
            }
            output.endElement();
            return result;
        }
        output.setPadding(padding);

        // If the output already holds content and the next pixel row would pass the bottom limit,
        // the item is closed and reported complete without a marker.
        if (!output.isEmpty() && output.getCurrentY() + 1 > output.getBottomLimit()) { //handle list-item boundary
            if (isPainting(output)) {
                output.endListItem(null, false);
            }
            output.endElement();
            return RenderResult.COMPLETE;
        }

        // The cursor locates the content's top-left corner, from which every marker position is
        // measured.
        Cursor cursor = output.getCursor();

        boolean ltr = !element.getLayout().isRtl();
        CssValue listStyleType = element == null ? null : element.getCss().getProperty("list-style-type");
        CssValue listStylePosition = element == null ? null : element.getCss().getProperty("list-style-position");
        boolean bullets = listStyleType == CssKeyword.DISC ||
                listStyleType == CssKeyword.CIRCLE ||
                listStyleType == CssKeyword.SQUARE ||
                listStyleType == CssKeyword.NONE;

        if (isPainting(output)) {
            // Second frame, tagged -2, holds the marker; both frames are closed together at the
            // end of a completed render.
            output.beginListItem(-2, !bullets, null, 0, getBoxY(output), margin, markerOffset, getOffsetY(), direction);
        }

        if (bulletImage != null) {
            // Outside images sit to the left of the box, or past its right edge in right-to-left
            // text.
            if (listStylePosition != CssKeyword.INSIDE) {
                // The image keeps its aspect ratio while its width is capped: a 40x20 image with a
                // maximum of 16 becomes 16x8.
                int height = bulletImage.getHeight();
                int width = bulletImage.getWidth();
                float aspect = 1;
                // A zero height keeps the aspect at 1, which avoids dividing by zero.
                if (height > 0) {
                    aspect = (float) width / height;
                }
                if (width > element.getMaxBulletSize()) {
                    width = (int) (element.getMaxBulletSize());
                    height = (int) (width / aspect);
                }
                // In left-to-right text the image ends 6 pixels plus the border widths left of the
                // cursor; in right-to-left text it starts 6 pixels plus the padding past the box's
                // right edge.
                int imgX = ltr ?
                        (int) (cursor.getX() - 6 - getBorderLeft(margin) - getBorderRight(margin) - width) :
                        (int) (cursor.getX() + getBoxWidth() + 6 + getPaddingLeft(margin) + getPaddingRight(margin));
                // Centres the image on the first line: a line height of 20 and an image height of
                // 8 put it 6 pixels below the cursor.
                int imgY = (int) (cursor.getY() + (element.getLineHeight() - height) / 2f);
                if (bulletImage != null) {
                    output.drawImage(bulletImage, imgX, imgY, width, height, getCachedIndex(output),
                            BULLET_IMAGE_KEY,
                            BULLET_IMAGE_KEY,
                            DEFAULT_LANG, null, isPainting(output));
                }
            }
        } else {
            // The marker frame wraps text or shape markers; markerId stays -1 when not painting,
            // and endMarker is only called when painting.
            int markerId = -1;
            if (isPainting(output)) {
                markerId = output.nextMarkerId();
                output.beginMarker(null, getWidth(), getEndOffset(), markerId, getOffsetY(), direction);
            }
            // Numbered text is drawn here only for the outside position.
            if (!bullets) {
                if (markerText != null) {
                    if (listStylePosition != CssKeyword.INSIDE) {
                        // The ascent places the baseline that far below the cursor's top.
                        int advance = element != null ? (int) element.getFont().getAscent(output.getFontContext()) : 10;
                        int width = (int) element.getFont().getStringWidth(markerText, output.getFontContext());
                        int markSpace = 7 + getBorderLeft(margin) + getBorderRight(margin);
                        output.setFont(element.getFont());
                        // In left-to-right text the text ends markSpace pixels left of the
                        // content: cursor x 100, no borders and a width of 12 give x = 100 - 7 -
                        // 12 = 81.
                        output.drawString(markerText, ltr ? (cursor.getX() - markSpace - width) : (cursor.getX() + getBoxWidth() + markSpace), cursor.getY() + advance);
                    }
                }
            } else {
                if (listStylePosition != CssKeyword.INSIDE) {
                    // Outside shapes are painted here; inside shapes are painted below.
                    paintMarker(output, listStylePosition, cursor, listStyleType);
                }
            }
            if (isPainting(output)) {
                output.endMarker(markerId);
            }
        }

        // Inside markers start on the first line, shifted by text-indent from the box's leading
        // edge.
        if (listStylePosition == CssKeyword.INSIDE) {
            if (bulletImage != null) {
                int height = bulletImage.getHeight();
                int width = bulletImage.getWidth();
                float aspect = 1;
                if (height > 0) {
                    aspect = (float) width / height;
                }
                if (width > element.getMaxBulletSize()) {
                    width = (int) (element.getMaxBulletSize());
                    height = (int) (width / aspect);
                }

                int textIndent = element.getCss().getInt("text-indent", 0);

                // In right-to-left text the image is aligned to the right edge, less one pixel,
                // the borders, its own width and the indent.
                int imgX = ltr ?
                        (int) (cursor.getX() + textIndent) :
                        (int) (cursor.getX() + getBoxWidth() - 1 - getBorderLeft(margin) - getBorderRight(margin) - width - textIndent);
                int imgY = (int) (cursor.getY() + (element.getLineHeight() - height) / 2f);
                if (bulletImage != null) {
                    output.drawImage(bulletImage, imgX, imgY, width, height, getCachedIndex(output), BULLET_IMAGE_KEY, BULLET_IMAGE_KEY, DEFAULT_LANG, null, isPainting(output));
                }
            } else {
                if (bullets) {
                    paintMarker(output, listStylePosition, cursor, listStyleType);
                }
            }
        }

        // The element is closed before the two list-item frames opened earlier.
        output.endElement();
        if (isPainting(output)) {
            output.endListItem(null, false);
            output.endListItem(null, false);
        }
        return result;
    }

    /**
     * Draws the shape chosen by markerIndex beside the first line; a negative type draws nothing.
     */
    private void paintMarker(RenderOutput output, CssValue listStylePosition, Cursor cursor, CssValue listStyleType) {
        int textIndent = element.getCss().getInt("text-indent", 0);
        int type = markerIndex(listStyleType);
        boolean ltr = !element.getLayout().isRtl();
        if (type >= 0) {
            // The cast applies to the line height before the multiply, so a line height of 20
            // gives a top offset of 8.
            int offset = element != null ? (int) element.getLineHeight() * 2 / 5 : 9;
            // The shape's size is a quarter of the font size: 16 gives 4 pixels.
            int diam = (int) (getFontSize() / 4f);
            // Outside shapes sit 10 pixels plus the borders left of the content, or 10 pixels plus
            // the padding past the right edge in right-to-left text; inside shapes are shifted by
            // text-indent.
            int left = ltr ?
                    listStylePosition == CssKeyword.INSIDE ? (int) (cursor.getX() + diam + textIndent) : (int) (cursor.getX() - 10 - getBorderLeft(margin) - getBorderRight(margin) - diam) :
                    listStylePosition == CssKeyword.INSIDE ? (int) (cursor.getX() + getBoxWidth() - diam - textIndent) : (int) (cursor.getX() + getBoxWidth() + 10 + getPaddingLeft(margin) + getPaddingRight(margin));
            switch (type) {
                // Type 0 is a filled circle, drawn with antialiasing, which is then restored to
                // its previous value.
                case 0: {
                    Object oldRenderingHint = output.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    output.fillOval((float) left, (float) (int) (cursor.getY() + offset), (float) diam, (float) diam);
                    output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
                    break;
                }
                case 1: {
                    Object oldRenderingHint = output.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    output.drawOval(left, (int) (cursor.getY() + offset), diam, diam);
                    output.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);
                    break;
                }
                default:
                    if (type > 1) {
                        diam++;
                        // Type 2 and above is a filled square, one pixel larger than the circles.
                        output.fillRect(left, (int) (cursor.getY() + offset), diam, diam);
                    }
            }
        }
    }

    /**
     * Maps a list style to a shape index: 0 filled circle, 1 outlined circle, 2 or more square, -1
     * none.
     */
    private int markerIndex(CssValue listStyleType) {
        int type = -1;
        if (listStyleType == null) {
            // without an explicit type the bullet shape follows the list nesting depth
            ElementRender p = getParent();
            // The walk starts at the parent renderer's element, starts from -1 and adds one for
            // each list-item or marker element, passing through empty ones. A parent list item
            // inside another gives 1, an outlined circle; a parent of any other kind leaves -1 and
            // no shape.
            Element e = p.element;
            while (e != null) {
                TagKind kind = e.getKind();
                if (kind == BaseCssProcessor.EMPTY || kind == BaseCssProcessor.LIST_ITEM || kind == BaseCssProcessor.MARKER) {
                    if (kind == BaseCssProcessor.MARKER ||  kind == BaseCssProcessor.LIST_ITEM) {
                        type++;
                    }
                    e = e.getParent();
                    continue;
                }
                break;
            }
        } else {
            if (listStyleType == CssKeyword.DISC) {
                type = 0;
            } else if (listStyleType == CssKeyword.CIRCLE) {
                type = 1;
            } else if (listStyleType == CssKeyword.SQUARE) {
                type = 2;
            } else if (listStyleType == CssKeyword.NONE) {
                // Any keyword not matched here also yields -1.
                type = -1;
            }
        }
        return type;
    }


    @Override
    public StringBuilder debugString(int flags, int indentLevel) {
        CssValue listStyleType = element == null ? null : element.getCss().getProperty("list-style-type");
        CssValue listStylePosition = element == null ? null : element.getCss().getProperty("list-style-position");
        boolean bullets = listStyleType == CssKeyword.DISC ||
                listStyleType == CssKeyword.CIRCLE ||
                listStyleType == CssKeyword.SQUARE ||
                listStyleType == CssKeyword.NONE;

        // Debug flag 8 adds a marker line before the inherited dump: "|" first when inside, then
        // "%" for an image, "*", "o" or "#" for shapes or the outside text, and a trailing "|"
        // when outside.
        if ((flags & 8) > 0) {
            StringBuilder sb = indent(indentLevel);
            StringBuilder sb1 = new StringBuilder(sb);
            if (listStylePosition == CssKeyword.INSIDE) {
                sb1.append("|");
            }
            if (bulletImage != null) {
                sb1.append("%");
            } else {
                if (bullets) {
                    int type = markerIndex(listStyleType);
                    if (type == 0) {
                        sb1.append('*');
                    } else if (type == 1) {
                        sb1.append('o');
                    } else if (type > 1) {
                        sb1.append('#');
                    }
                } else {
                    if (markerText != null) {
                        if (listStylePosition != CssKeyword.INSIDE) {
                            sb1.append(markerText);
                        }
                    }
                }
            }
            if (listStylePosition == CssKeyword.OUTSIDE) {
                sb1.append("|");
            }
            sb1.append('\n');
            sb1.append(super.debugString(flags, indentLevel));
            return sb1;
        } else {
            return super.debugString(flags, indentLevel);
        }
    }

    /**
     * While measuring, -1 is returned and no id is consumed; the first painting call takes the
     * next marker id and keeps it, so the bullet image keeps the same id from then on.
     */
    public int getCachedIndex(RenderCanvas output) {
        if (output.isMeasuring()) {
            return -1;
        }
        if (cachedIndex < 0) {
            cachedIndex = output.nextMarkerId();
        }
        return cachedIndex;
    }


    /**
     * Formats a 0-based index as letters in a bijective base-26 scheme: 0 is "a", 25 is "z", 26 is
     * "aa".
     */
    public static class AlphaNumeral {

        private final int value;
        private final boolean lowerCase;

        private static final int ALPHABET_SIZE = 'z' - 'a' + 1;

        public AlphaNumeral(final int value, boolean lowerCase) {
            if (value < 0) {
                throw new NumberFormatException("Value of AlphaNumeral must be positive.");
            }
            // The upper bound is 26 cubed, 17576.
            if (value > ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE) {
                throw new NumberFormatException("Maximum number of list items " + (ALPHABET_SIZE * ALPHABET_SIZE * ALPHABET_SIZE) + " is exceeded.");
            }
            this.value = value;
            this.lowerCase = lowerCase;
        }

        @Override
        public String toString() {
            String buffer = "";
            if (value < ALPHABET_SIZE) {
                buffer += (char) ('a' + value);
            } else if (value < ALPHABET_SIZE * ALPHABET_SIZE + ALPHABET_SIZE) {
                int x = value % ALPHABET_SIZE;
                int a = value / ALPHABET_SIZE - 1;
                buffer += (char) ('a' + a);
                buffer += (char) ('a' + x);
            } else {
                int x = value % ALPHABET_SIZE;
                int y = (value / ALPHABET_SIZE - 1) % ALPHABET_SIZE;
                // Three letters start at 702, which gives a = 0, y = 0 and x = 0, so "aaa".
                int a = ((value - ALPHABET_SIZE) / (ALPHABET_SIZE * ALPHABET_SIZE) - 1);
                buffer += (char) ('a' + a);
                buffer += (char) ('a' + y);
                buffer += (char) ('a' + x);
            }
            if (!lowerCase) {
                buffer = buffer.toUpperCase();
            }
            return buffer;
        }
    }


    /**
     * Formats 1 to 3999 as upper-case Roman numerals.
     */
    public static class RomanNumeral {

        private final int value;

        /**
         * The two tables are index-aligned and descending, and include the subtractive pairs such
         * as 900 "CM".
         */
        private static int[] VALUES = new int[]{1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        private static String[] SYMBOLS = new String[]{
                "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"
        };

        public RomanNumeral(final int value) {
            if (value < 1) {
                throw new NumberFormatException("Value of RomanNumeral must be positive.");
            }
            if (value > 3999) {
                throw new NumberFormatException("Maximum number of list items 3999 is exceeded.");
            }
            this.value = value;
        }

        @Override
        public String toString() {
            String result = "";
            int index = 0;
            int currentValue = value;
            // Greedy subtraction: 1994 takes M, CM, XC and IV in turn, giving "MCMXCIV".
            while (index < VALUES.length) {
                while (currentValue >= VALUES[index]) {
                    result += SYMBOLS[index];
                    currentValue -= VALUES[index];
                }
                index++;
            }
            return result;
        }
    }

}
